/*
 * Authenticates to Azure Key Vault with the host's Azure managed identity. The config holds an
 * optional resource id that chooses which identity to use, and it has no secret.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpClient;
import com.daltetra.dss.shadelibazure.com.azure.identity.ManagedIdentityCredentialBuilder;

import org.apache.commons.lang3.StringUtils;

public class AzureManagedIdentityAuthConfig extends AzureKeyVaultVaultAuthConfig {
    private String managedIdentityResourceId;

    @Override
    public AzureKeyVaultAuthMode getType() {
        return AzureKeyVaultAuthMode.MANAGED_IDENTITY;
    }

    /**
     * Every field is optional, so there is nothing to reject.
     */
    @Override
    public void validate() {
    }

    @Override
    public TokenCredential buildCredential(HttpClient httpClient) {
        ManagedIdentityCredentialBuilder builder = new ManagedIdentityCredentialBuilder().httpClient(httpClient);
        // A blank id leaves the builder on its default identity.
        if (StringUtils.isNotBlank(managedIdentityResourceId)) {
            builder.resourceId(managedIdentityResourceId);
        }
        return builder.build();
    }

    public String getManagedIdentityResourceId() {
        return managedIdentityResourceId;
    }

    public void setManagedIdentityResourceId(String managedIdentityResourceId) {
        this.managedIdentityResourceId = managedIdentityResourceId;
    }
}
