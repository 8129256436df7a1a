/*
 * Azure Key Vault auth mode that signs in with a PFX client certificate read from a file path.
 * validate requires the tenant, client ID and certificate path. buildCredential builds an Azure
 * Identity credential on the given HTTP client and adds the certificate password and authority
 * host only when they are set. The password is the single sensitive value, exposed to the base
 * class through getSensitiveValue and setSensitiveValue, with the trimmed authority host as its
 * reuse scope.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpClient;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientCertificateCredentialBuilder;

import org.apache.commons.lang3.StringUtils;

public class AzureClientCertificateAuthConfig extends AzureKeyVaultVaultAuthConfig {
    private String tenantId;
    private String clientId;
    private String certificatePath;
    /**
     * Optional: a blank password is never handed to the builder.
     */
    private SecretString password;
    private String authorityHost;

    @Override
    public AzureKeyVaultAuthMode getType() {
        return AzureKeyVaultAuthMode.CLIENT_CERTIFICATE;
    }

    @Override
    public void validate() {
        if (StringUtils.isBlank(tenantId) || StringUtils.isBlank(clientId) || StringUtils.isBlank(certificatePath)) {
            throw new IllegalArgumentException(
                    "Azure CLIENT_CERTIFICATE auth requires tenantId, clientId and certificatePath");
        }
    }

    @Override
    public TokenCredential buildCredential(HttpClient httpClient) {
        // Looked up from the Spring context on every call, so a Spring context must be available
        // whenever a credential is built.
        PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
        // The certificate path is only checked for being non-blank by validate; whether the file
        // exists and parses is left to the Azure library.
        ClientCertificateCredentialBuilder builder = new ClientCertificateCredentialBuilder()
                .tenantId(tenantId)
                .clientId(clientId)
                .pfxCertificate(certificatePath)
                .httpClient(httpClient);
        if (StringUtils.isNotBlank(getPassword())) {
            // The stored password may be encrypted with the config key, so it is decrypted before
            // it reaches the builder.
            builder.clientCertificatePassword(passwordEncryptionService.ensureDecryptedWithConfigKey(getPassword()));
        }
        if (StringUtils.isNotBlank(authorityHost)) {
            // Set only when given; a blank authority host leaves the Azure library's default host
            // in place.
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

    public String getCertificatePath() {
        return certificatePath;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }

    public String getPassword() {
        return SecretString.getSecretOrNull(password);
    }

    public void setPassword(String password) {
        this.password = SecretString.buildOrNull(password);
    }

    public String getAuthorityHost() {
        return authorityHost;
    }

    public void setAuthorityHost(String authorityHost) {
        this.authorityHost = authorityHost;
    }

    @Override
    protected String getSensitiveValue() {
        return getPassword();
    }

    @Override
    protected void setSensitiveValue(String value) {
        setPassword(value);
    }

    @Override
    protected String getSensitiveValueReuseScope() {
        // Normalised with trimToEmpty: null, "" and "  " all give "", and " host " gives "host".
        return StringUtils.trimToEmpty(authorityHost);
    }
}
