/*
 * Lists Azure subscriptions, Cognitive Services accounts, their projects and their model
 * deployments through the Azure Resource Manager REST API, decoding JSON pages into the plain data
 * classes below. Each list method builds a first URL from the trimmed endpoint and a fixed
 * api-version. It then calls the inherited execRequest with a GET and a type token, appending each
 * page's value and following nextLink until it is blank. The base class receives the credential,
 * custom headers, proxy and certificate settings and optional timeouts. This class supplies only
 * URLs, page types and the failure message.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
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
     * Each resource type is pinned to its own api-version, placed only in the first-page URL;
     * later pages use nextLink exactly as returned.
     */
    private static final String SUBSCRIPTIONS_API_VERSION = "2022-12-01";
    private static final String ACCOUNTS_API_VERSION = "2025-06-01";
    private static final String PROJECTS_API_VERSION = "2025-06-01";
    private static final String DEPLOYMENTS_API_VERSION = "2024-10-01";
    /**
     * Endpoint with one trailing slash removed, so paths built as endpoint plus "/subscriptions"
     * do not get a double slash.
     */
    private final String resourceManagerEndpoint;

    public AzureResourceManagementClient(
        ProxySettings proxySettings,
        TokenCredential credential,
        String resourceManagerEndpoint,
        Map<String, String> customHeaders,
        boolean trustAllSSLCertificates
    ) {
        // The base class receives the untrimmed endpoint with "/.default" appended, while request
        // URLs use the trimmed field assigned below.
        super(
            proxySettings,
            credential,
            resourceManagerEndpoint + "/.default",
            customHeaders,
            trustAllSSLCertificates
        );
        this.resourceManagerEndpoint = StringUtils.removeEnd(resourceManagerEndpoint, "/");
    }

    public AzureResourceManagementClient(MicrosoftFoundryAgentsConnection connection, AuthCtx authCtx) {
        this(
            connection.getProxySettings(),
            connection.getTokenCredential(authCtx),
            connection.getEffectiveResourceManagerEndpoint(),
            connection.getResolvedCustomHeaders(authCtx),
            connection.params.trustAnySSLCertificate
        );
    }
    
    /**
     * Same inputs as the five-argument constructor, plus timeout settings passed through to the
     * base class.
     */
    public AzureResourceManagementClient(MicrosoftFoundryAgentsConnection connection, AuthCtx authCtx, MiraInfraWithConnection.TimeoutSettings timeouts) {
        super(
            connection.getProxySettings(),
            connection.getTokenCredential(authCtx),
            connection.getEffectiveResourceManagerEndpoint() + "/.default",
            connection.getResolvedCustomHeaders(authCtx),
            connection.params.trustAnySSLCertificate,
            timeouts
        );
        this.resourceManagerEndpoint = StringUtils.removeEnd(connection.getEffectiveResourceManagerEndpoint(), "/");
    }

    /**
     * Example: if the first page returns two subscriptions and a nextLink, that link is fetched
     * next. A page with a null or blank nextLink, or a null page, ends the loop and returns
     * everything collected so far.
     */
    public List<Subscription> listSubscriptions() throws IOException {
        String nextUrl = String.format("%s/subscriptions?api-version=%s", resourceManagerEndpoint, SUBSCRIPTIONS_API_VERSION);
        List<Subscription> subscriptions = new ArrayList<>();
        while (StringUtils.isNotBlank(nextUrl)) {
            SubscriptionPage page = execRequest(new HttpGet(nextUrl), new TypeToken<SubscriptionPage>() {});
            // Covers a page decoded with value set to null, which the empty-list default does not
            // prevent.
            if (page != null && page.value != null) {
                subscriptions.addAll(page.value);
            }
            nextUrl = page == null ? null : page.nextLink;
        }
        return subscriptions;
    }

    /**
     * Lists accounts across the whole subscription using the same nextLink loop; subscriptionId is
     * inserted into the path unchecked.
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
     * Builds the path from the reference's subscription, resource group and account name; none of
     * these are validated or URL-encoded here.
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
     * Same paging loop as listProjects, but against the account's deployments collection with its
     * own api-version.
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
     * Builds rather than throws the exception for a non-successful response, putting the full URI,
     * HTTP status and raw body into the message.
     */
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
     * Page shape shared by the list endpoints: the items are in value, and nextLink points to the
     * following page when there is one.
     */
    public static class SubscriptionPage {
        public String nextLink;
        public List<Subscription> value = Collections.emptyList();
    }

    public static class AccountPage {
        public String nextLink;
        public List<FoundryAccount> value = Collections.emptyList();
    }

    public static class ProjectPage {
        public String nextLink;
        public List<FoundryProject> value = Collections.emptyList();
    }

    public static class ModelDeploymentPage {
        public String nextLink;
        public List<ModelDeployment> value = Collections.emptyList();
    }

    public static class Subscription {
        public String id;
        public String subscriptionId;
        public String displayName;
        public String state;
        public String tenantId;
    }

    public static class FoundryAccount {
        public String id;
        public String name;
        public String type;
        public String kind;
        /**
         * Null when the response omits properties, so callers must check before reading
         * defaultProject or allowProjectManagement.
         */
        public FoundryAccountProperties properties;
    }

    public static class FoundryAccountProperties {
        /**
         * Boxed so that an absent flag stays null instead of defaulting to false.
         */
        public Boolean allowProjectManagement;
        public String defaultProject;
    }

    public static class FoundryProject {
        public String id;
        public String name;
        public String type;
    }

    public static class ModelDeployment {
        public String id;
        public String name;
        public String type;
        /**
         * Null when the response omits properties; when present, its model field names the model
         * the deployment serves.
         */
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
}
