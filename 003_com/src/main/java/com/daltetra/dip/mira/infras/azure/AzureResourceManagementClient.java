/*
 * Reads Azure Resource Manager listings: subscriptions, Cognitive Services accounts in a
 * subscription, projects and model deployments of an account, and connections of a project. Each
 * list method builds its first URL from the trimmed endpoint, a resource path and a fixed
 * api-version. It then follows nextLink pages through the inherited execRequest until no link is
 * left, collecting each page's items in order. The nested public classes are the JSON shapes the
 * pages are read into.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AzureAIFoundryDAMConnection;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AzureResourceManagementClient extends AbstractAzureFoundryHttpClient {

    /**
     * Each resource family pins its own api-version, and the connections listing reuses
     * PROJECTS_API_VERSION.
     */
    private static final String SUBSCRIPTIONS_API_VERSION = "2022-12-01";
    private static final String ACCOUNTS_API_VERSION = "2025-06-01";
    private static final String PROJECTS_API_VERSION = "2025-06-01";
    private static final String DEPLOYMENTS_API_VERSION = "2024-10-01";
    /**
     * Stored without one trailing slash, so appending "/subscriptions" gives a single slash when
     * the configured endpoint ends in one.
     */
    private final String resourceManagerEndpoint;

    public AzureResourceManagementClient(
            ProxySettings proxySettings,
            TokenCredential credential,
            String resourceManagerEndpoint,
            Map<String, String> customHeaders,
            boolean trustAllSSLCertificates
    ) {
        // The token scope is the endpoint as given followed by /.default, the scope form Azure
        // uses to request a token for a whole resource.
        super(proxySettings, credential, resourceManagerEndpoint + "/.default", customHeaders, trustAllSSLCertificates);
        this.resourceManagerEndpoint = StringUtils.removeEnd(resourceManagerEndpoint, "/");
    }

    /**
     * The two connection types supply the same five settings; the credential and headers are
     * resolved for the given auth context.
     */
    public AzureResourceManagementClient(MicrosoftFoundryAgentsConnection connection, AuthCtx authCtx) {
        this(connection.getProxySettings(), connection.getTokenCredential(authCtx), connection.getEffectiveResourceManagerEndpoint(),
                connection.getResolvedCustomHeaders(authCtx), connection.params.trustAnySSLCertificate);
    }

    public AzureResourceManagementClient(AzureAIFoundryDAMConnection connection, AuthCtx authCtx) {
        this(
                connection.getProxySettings(),
                connection.getTokenCredential(authCtx),
                connection.getEffectiveResourceManagerEndpoint(),
                connection.getResolvedCustomHeaders(authCtx),
                connection.params.trustAnySSLCertificate
        );
    }

    /**
     * Follows nextLink until it is blank or a page comes back null. For example, pages of 100 and
     * 20 subscriptions give 120. A page with a null value list adds nothing, but its nextLink is
     * still followed.
     */
    public List<Subscription> listSubscriptions() throws IOException {
        String nextUrl = String.format(
                "%s/subscriptions?api-version=%s",
                resourceManagerEndpoint,
                SUBSCRIPTIONS_API_VERSION
        );
        List<Subscription> subscriptions = new ArrayList<>();
        while (StringUtils.isNotBlank(nextUrl)) {
            SubscriptionPage page = execRequest(new HttpGet(nextUrl), new TypeToken<SubscriptionPage>() {});
            if (page != null && page.value != null) {
                subscriptions.addAll(page.value);
            }
            // A null page has no link, so it ends the loop.
            nextUrl = page == null ? null : page.nextLink;
        }
        return subscriptions;
    }

    /**
     * The path has no resource group segment, so the listing covers every Cognitive Services
     * account in the subscription.
     */
    public List<FoundryAccount> listAccounts(String subscriptionId) throws IOException {
        String nextUrl = String.format(
                "%s/subscriptions/%s/providers/Microsoft.CognitiveServices/accounts?api-version=%s",
                resourceManagerEndpoint,
                subscriptionId,
                ACCOUNTS_API_VERSION
        );
        List<FoundryAccount> accounts = new ArrayList<>();
        while (StringUtils.isNotBlank(nextUrl)) {
            AccountPage page = execRequest(new HttpGet(nextUrl), new TypeToken<AccountPage>() {});
            if (page != null && page.value != null) {
                accounts.addAll(page.value);
            }
            nextUrl = page == null ? null : page.nextLink;
        }
        return accounts;
    }

    /**
     * The account reference supplies the subscription, resource group and account name for the
     * path; paging works as in listSubscriptions.
     */
    public List<FoundryProject> listProjects(AzureFoundryAccountRef accountRef) throws IOException {
        String nextUrl = String.format(
                "%s/subscriptions/%s/resourceGroups/%s/providers/Microsoft.CognitiveServices/accounts/%s/projects?api-version=%s",
                resourceManagerEndpoint,
                accountRef.subscriptionId,
                accountRef.resourceGroupName,
                accountRef.resourceFoundryName,
                PROJECTS_API_VERSION
        );
        List<FoundryProject> projects = new ArrayList<>();
        while (StringUtils.isNotBlank(nextUrl)) {
            ProjectPage page = execRequest(new HttpGet(nextUrl), new TypeToken<ProjectPage>() {});
            if (page != null && page.value != null) {
                projects.addAll(page.value);
            }
            nextUrl = page == null ? null : page.nextLink;
        }
        return projects;
    }

    /**
     * Same path and paging as listProjects, but on the deployments collection with its own
     * api-version.
     */
    public List<ModelDeployment> listModelDeployments(AzureFoundryAccountRef accountRef) throws IOException {
        String nextUrl = String.format(
                "%s/subscriptions/%s/resourceGroups/%s/providers/Microsoft.CognitiveServices/accounts/%s/deployments?api-version=%s",
                resourceManagerEndpoint,
                accountRef.subscriptionId,
                accountRef.resourceGroupName,
                accountRef.resourceFoundryName,
                DEPLOYMENTS_API_VERSION
        );
        List<ModelDeployment> deployments = new ArrayList<>();
        while (StringUtils.isNotBlank(nextUrl)) {
            ModelDeploymentPage page = execRequest(new HttpGet(nextUrl), new TypeToken<ModelDeploymentPage>() {});
            if (page != null && page.value != null) {
                deployments.addAll(page.value);
            }
            nextUrl = page == null ? null : page.nextLink;
        }
        return deployments;
    }

    /**
     * projectName() is already cut to its last segment by AzureFoundryProjectRef, so a reference
     * built from "accounts/a/projects/p" puts only "p" in the URL.
     */
    public List<ProjectConnection> listConnections(AzureFoundryProjectRef projectRef) throws IOException {
        String nextUrl = String.format(
                "%s/subscriptions/%s/resourceGroups/%s/providers/Microsoft.CognitiveServices/accounts/%s/projects/%s/connections?api-version=%s",
                resourceManagerEndpoint,
                projectRef.subscriptionId(),
                projectRef.resourceGroupName(),
                projectRef.resourceFoundryName(),
                projectRef.projectName(),
                PROJECTS_API_VERSION
        );
        List<ProjectConnection> connections = new ArrayList<>();
        while (StringUtils.isNotBlank(nextUrl)) {
            ConnectionPage page = execRequest(new HttpGet(nextUrl), new TypeToken<ConnectionPage>() {});
            // A page may carry items under data or under value. A non-empty data list wins, and
            // value is read only when data is null or empty, so items are never taken from both
            // lists of one page.
            if (page != null) {
                if (page.data != null && !page.data.isEmpty()) {
                    connections.addAll(page.data);
                } else if (page.value != null) {
                    connections.addAll(page.value);
                }
            }
            nextUrl = page == null ? null : page.nextLink;
        }
        return connections;
    }

    @Override
    protected IOException buildRequestFailure(String requestUri, int statusCode, String body) {
        return new IOException(String.format(
                "Azure resource management request failed for %s with HTTP %d and body %s",
                requestUri,
                statusCode,
                body
        ));
    }

    /**
     * List fields default to empty, so with Gson a page missing the key still yields an empty
     * list. An explicit JSON null still gives null, which the list methods check for.
     */
    public static class SubscriptionPage {
        public String nextLink;
        public List<Subscription> value = Collections.emptyList();
    }

    public static class Subscription {
        public String id;
        public String subscriptionId;
        public String displayName;
        public String state;
        public String tenantId;
    }

    public static class AccountPage {
        public String nextLink;
        public List<FoundryAccount> value = Collections.emptyList();
    }

    public static class FoundryAccount {
        public String id;
        public String name;
        public String type;
        public String kind;
        /**
         * Null when the listing item has no properties object.
         */
        public FoundryAccountProperties properties;
    }

    public static class FoundryAccountProperties {
        public Boolean allowProjectManagement;
        public String defaultProject;
    }

    public static class ProjectPage {
        public String nextLink;
        public List<FoundryProject> value = Collections.emptyList();
    }

    public static class FoundryProject {
        public String id;
        public String name;
        public String type;
    }

    public static class ModelDeploymentPage {
        public String nextLink;
        public List<ModelDeployment> value = Collections.emptyList();
    }

    public static class ModelDeployment {
        public String id;
        public String name;
        public String type;
        public ModelDeploymentProperties properties;
    }

    public static class ModelDeploymentProperties {
        public String provisioningState;
        public ModelDeploymentModel model;
    }

    public static class ModelDeploymentModel {
        public String format;
        public String name;
        public String version;
        public String publisher;
    }

    /**
     * Unlike the other pages, this one can hold items under data as well as value; listConnections
     * prefers data.
     */
    public static class ConnectionPage {
        public String nextLink;
        public List<ProjectConnection> data = Collections.emptyList();
        public List<ProjectConnection> value = Collections.emptyList();
    }

    public static class ProjectConnection {
        public String id;
        public String name;
        public String type;
        public ConnectionProperties properties;
    }

    public static class ConnectionProperties {
        public String category;
        public String target;
        /**
         * A primitive boolean, so a missing isDefault reads as false rather than null.
         */
        public boolean isDefault;
    }
}
