/*
 * Static Azure helpers. They build identity credentials from a client secret, a certificate, a
 * managed identity or the default chain, map environment names to Azure environments, and pick the
 * tags and resource group for created resources. Every credential builder here except the managed
 * identity one calls getAzureEnvironment to aim the credential at that environment's authority
 * host.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.management.AzureEnvironment;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientCertificateCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientSecretCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.identity.DefaultAzureCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.identity.ManagedIdentityCredentialBuilder;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Under this annotation, parameters and return values in the class are non-null unless marked
 * otherwise, so callers must pass a non-null environment string.
 */
@NullMarked
public class AzureUtils {

    public static final String NAME_TAG_KEY = "Name";

    private AzureUtils() {
        // utility class
    }

    /**
     * Adds the resource name under the key "Name" to the given tags and returns the result as a
     * key-to-value map.
     */
    public static Map<String, String> getTagsWithName(String resourceName, CloudTagList tags) {
        return tags.with(NAME_TAG_KEY, resourceName).asMap();
    }

    public static TokenCredential getManagedIdentityCredentials(String managedIdentityId) {
        return new ManagedIdentityCredentialBuilder().resourceId(managedIdentityId).build();
    }

    public static TokenCredential getDefaultManagedIdentityCredentials(String environment) {
        return new DefaultAzureCredentialBuilder().authorityHost(getAzureEnvironment(environment).getActiveDirectoryEndpoint()).build();
    }

    /**
     * domain is the directory tenant id and is passed to tenantId.
     */
    public static TokenCredential getSecretCredentials(String clientId, String domain, String secret, String environment) {
        return new ClientSecretCredentialBuilder()
                .clientId(clientId)
                .clientSecret(secret)
                .tenantId(domain)
                .authorityHost(getAzureEnvironment(environment).getActiveDirectoryEndpoint())
                .build();
    };

    /**
     * certificatePath points to a PEM certificate file; certificatePassword is the password set on
     * that certificate.
     */
    public static TokenCredential getCertificateCredentials(String clientId, String domain, String certificatePath, String certificatePassword, String environment) {
        return new ClientCertificateCredentialBuilder()
                .clientId(clientId)
                .tenantId(domain)
                .pemCertificate(certificatePath)
                .clientCertificatePassword(certificatePassword)
                .authorityHost(getAzureEnvironment(environment).getActiveDirectoryEndpoint())
                .build();
    };

    public static AzureEnvironment getAzureEnvironment(String environment) {
        // Matching ignores case, so "azure_china" selects the China cloud. Any other name,
        // including an empty one, falls back to the global Azure cloud.
        switch (environment.toUpperCase()) {
            case "AZURE_CHINA":
                return AzureEnvironment.AZURE_CHINA;
            case "AZURE_US_GOVERNMENT":
                return AzureEnvironment.AZURE_US_GOVERNMENT;
            default:
                return AzureEnvironment.AZURE;
        }
    }

    public static String getResourceGroupForCreatedResources(VirtualNetwork vn) {
        // A null, empty or whitespace-only name for the created-resources group falls back to the
        // network's own resource group name.
        return StringUtils.defaultIfBlank(vn.getAzureRgNameForCreatedResources(), vn.getAzureRgName());
    }

}
