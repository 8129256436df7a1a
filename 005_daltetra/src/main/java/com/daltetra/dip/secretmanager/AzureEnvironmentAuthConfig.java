/*
 * Authenticates to Azure Key Vault with the Azure library's default credential chain, which reads
 * the process environment rather than any stored secret. The only setting is an optional authority
 * host, and it holds no sensitive value.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpClient;
import com.daltetra.dss.shadelibazure.com.azure.identity.DefaultAzureCredentialBuilder;

import org.apache.commons.lang3.StringUtils;

public class AzureEnvironmentAuthConfig extends AzureKeyVaultVaultAuthConfig {
    private String authorityHost;

    @Override
    public AzureKeyVaultAuthMode getType() {
        return AzureKeyVaultAuthMode.ENVIRONMENT;
    }

    /**
     * Nothing to check, since every field is optional.
     */
    @Override
    public void validate() {
    }

    @Override
    public TokenCredential buildCredential(HttpClient httpClient) {
        DefaultAzureCredentialBuilder builder = new DefaultAzureCredentialBuilder().httpClient(httpClient);
        // A blank host leaves the chain on its default authority.
        if (StringUtils.isNotBlank(authorityHost)) {
            builder.authorityHost(authorityHost);
        }
        return builder.build();
    }

    public String getAuthorityHost() {
        return authorityHost;
    }

    public void setAuthorityHost(String authorityHost) {
        this.authorityHost = authorityHost;
    }
}
