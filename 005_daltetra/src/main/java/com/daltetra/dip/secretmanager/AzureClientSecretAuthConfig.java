/*
 * Holds the tenant, client id, client secret and optional authority host used to sign in to Azure
 * Key Vault as a service principal, and turns them into an Azure identity credential. The secret
 * is kept wrapped in a SecretString and only unwrapped through its getter. buildCredential runs
 * the secret through the password encryption service before passing it on, so a stored encrypted
 * value is decrypted first. The protected sensitive-value hooks hand the secret to the base class,
 * which can copy a stored secret into an edited config that left it blank.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpClient;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientSecretCredentialBuilder;

import org.apache.commons.lang3.StringUtils;

public class AzureClientSecretAuthConfig extends AzureKeyVaultVaultAuthConfig {
    private String tenantId;
    private String clientId;
    private SecretString clientSecret;
    private String authorityHost;

    @Override
    public AzureKeyVaultAuthMode getType() {
        return AzureKeyVaultAuthMode.CLIENT_SECRET;
    }

    @Override
    public void validate() {
        // The secret is read through its getter, so an unset wrapper counts as null and fails this
        // check the same way an empty secret does.
        if (StringUtils.isBlank(tenantId) || StringUtils.isBlank(clientId) || StringUtils.isBlank(getClientSecret())) {
            throw new IllegalArgumentException("Azure CLIENT_SECRET auth requires tenantId, clientId and clientSecret");
        }
    }

    @Override
    public TokenCredential buildCredential(HttpClient httpClient) {
        // The service is looked up from the Spring context on each call, so this method needs a
        // running application context.
        PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
        // ensureDecryptedWithConfigKey is applied because encryptSensitiveFields in the provider
        // may have stored the secret in encrypted form.
        ClientSecretCredentialBuilder builder = new ClientSecretCredentialBuilder()
            .tenantId(tenantId)
            .clientId(clientId)
            .clientSecret(passwordEncryptionService.ensureDecryptedWithConfigKey(getClientSecret()))
            .httpClient(httpClient);
        // A blank host leaves the builder's default authority in place.
        if (StringUtils.isNotBlank(authorityHost)) {
            builder.authorityHost(authorityHost);
        }
        return builder.build();
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        // Unwraps the stored SecretString, giving null when no secret was set.
        return SecretString.getSecretOrNull(clientSecret);
    }

    public void setClientSecret(String clientSecret) {
        // Wraps the raw value; buildOrNull keeps a null input as a null field.
        this.clientSecret = SecretString.buildOrNull(clientSecret);
    }

    public String getAuthorityHost() {
        return authorityHost;
    }

    public void setAuthorityHost(String authorityHost) {
        this.authorityHost = authorityHost;
    }

    @Override
    protected String getSensitiveValue() {
        return getClientSecret();
    }

    @Override
    protected void setSensitiveValue(String value) {
        setClientSecret(value);
    }

    @Override
    protected String getSensitiveValueReuseScope() {
        // Null and blank hosts both trim to "", so two configs without a host share a scope and
        // can reuse each other's secret, while any difference in host blocks reuse.
        return StringUtils.trimToEmpty(authorityHost);
    }
}
