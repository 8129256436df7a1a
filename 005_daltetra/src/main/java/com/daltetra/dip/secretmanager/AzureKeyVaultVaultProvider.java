/*
 * Reads secrets from Azure Key Vault for a vault definition. It validates the vault and each
 * secret binding, encrypts the stored credential secrets and adds the vault URL to audit details.
 * resolveSecret and testSecret share getSecret, which builds an HTTP client that honours the proxy
 * settings, builds a credential from the auth config and fetches the secret. A missing remote
 * secret becomes a NotFoundException. Validation is expected to run before fetching, since
 * getSecret does not check the URL or the reference itself.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dss.shadelibazure.com.azure.core.exception.ResourceNotFoundException;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpClient;
import com.daltetra.dss.shadelibazure.com.azure.security.keyvault.secrets.SecretClient;
import com.daltetra.dss.shadelibazure.com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.daltetra.dss.shadelibazure.com.azure.security.keyvault.secrets.models.KeyVaultSecret;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AzureKeyVaultVaultProvider implements DKUVaultProvider<AzureKeyVaultVaultDefinition> {
    /**
     * Injected by Spring and used only by encryptSensitiveFields.
     */
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    @Override
    public DKUVaultType getType() {
        return DKUVaultType.AZURE_KEY_VAULT;
    }

    @Override
    public void validateVaultDefinition(AzureKeyVaultVaultDefinition vault) {
        if (vault == null) {
            throw new IllegalArgumentException("Vault is mandatory");
        }
        if (StringUtils.isBlank(vault.getVaultUrl())) {
            throw new IllegalArgumentException("Azure Key Vault vault requires vaultUrl");
        }
        // Checks that depend on the auth mode are left to the config; for example CLIENT_SECRET
        // requires tenantId, clientId and clientSecret.
        vault.getAuthConfig().validate();
    }

    @Override
    public void validateSecretBinding(AzureKeyVaultVaultDefinition vault, DKUSecret secret) {
        if (secret == null) {
            throw new IllegalArgumentException("Secret is mandatory");
        }
        // Only the remote reference is required; a blank version means the latest version is
        // fetched.
        if (StringUtils.isBlank(secret.getRemoteSecretRef())) {
            throw new IllegalArgumentException("VAULT secret requires remoteSecretRef");
        }
    }

    @Override
    public ResolvedSecretResult resolveSecret(AzureKeyVaultVaultDefinition vault, DKUSecret secret, ProxySettings proxySettings) throws NotFoundException {
        // Returns the value together with the version Azure actually served, which is useful when
        // no version was pinned.
        KeyVaultSecret keyVaultSecret = getSecret(vault, secret, proxySettings);
        return new ResolvedSecretResult(keyVaultSecret.getValue(), keyVaultSecret.getProperties().getVersion());
    }

    @Override
    public SecretTestResult testSecret(AzureKeyVaultVaultDefinition vault, DKUSecret secret, ProxySettings proxySettings) throws NotFoundException {
        KeyVaultSecret keyVaultSecret = getSecret(vault, secret, proxySettings);
        // The test reports only the version, so the secret value is never passed back.
        return new SecretTestResult(keyVaultSecret.getProperties().getVersion());
    }

    @Override
    public void encryptSensitiveFields(AzureKeyVaultVaultDefinition vault, DKUSecretAccessCtx secretAccessCtx) {
        AzureKeyVaultVaultAuthConfig authConfig = vault.getAuthConfig();
        // Only the client-secret and client-certificate modes hold a secret. The value is wrapped,
        // encrypted unless it is already encrypted or empty, then unwrapped and stored back into
        // the same config.
        if (authConfig instanceof AzureClientSecretAuthConfig clientSecretAuthConfig) {
            clientSecretAuthConfig.setClientSecret(SecretString.getSecretOrNull(passwordEncryptionService.encryptIfNotEncryptedOrEmpty(secretAccessCtx, SecretString.buildOrNull(clientSecretAuthConfig.getClientSecret()))));
        } else if (authConfig instanceof AzureClientCertificateAuthConfig clientCertificateAuthConfig) {
            clientCertificateAuthConfig.setPassword(SecretString.getSecretOrNull(passwordEncryptionService.encryptIfNotEncryptedOrEmpty(secretAccessCtx, SecretString.buildOrNull(clientCertificateAuthConfig.getPassword()))));
        }
    }

    @Override
    public void enrichAuditDetails(AzureKeyVaultVaultDefinition vault, JsonObject vaultDetails) {
        // The URL is added only when set, so a blank URL leaves the audit details unchanged.
        if (StringUtils.isNotBlank(vault.getVaultUrl())) {
            vaultDetails.addProperty("url", vault.getVaultUrl());
        }
    }

    private KeyVaultSecret getSecret(AzureKeyVaultVaultDefinition vault, DKUSecret secret, ProxySettings proxySettings) throws NotFoundException {
        try {
            // A new HTTP client and credential are built on every call, so changes to the proxy or
            // auth settings apply right away.
            HttpClient httpClient = AzureProxySupport.getAzureHttpClient(proxySettings);
            SecretClient client = new SecretClientBuilder()
                .vaultUrl(vault.getVaultUrl())
                .credential(vault.getAuthConfig().buildCredential(httpClient))
                .httpClient(httpClient)
                .buildClient();
            // A blank version (null or whitespace) asks Azure for the current version; otherwise
            // the pinned version is requested.
            if (StringUtils.isBlank(secret.getRemoteSecretVersion())) {
                return client.getSecret(secret.getRemoteSecretRef());
            }
            return client.getSecret(secret.getRemoteSecretRef(), secret.getRemoteSecretVersion());
        } catch (ResourceNotFoundException e) {
            // Azure's not-found error becomes the application's NotFoundException, keeping the
            // original as the cause; other Azure errors propagate unchanged.
            throw new NotFoundException(e.getMessage(), e);
        }
    }
}
