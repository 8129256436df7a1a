/*
 * Reads base64-encoded key material from an Azure Key Vault. init parses the JSON parameters,
 * picks a credential with getCredential and builds one SecretClient for the vault named by
 * kevaultName. fetchSecretBytes reuses that client for every lookup, so init must be called first.
 * Each fetched secret value is base64-decoded into the returned bytes.
 */
package com.daltetra.dip.security.secretsstorage;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientCertificateCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientSecretCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.identity.ManagedIdentityCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.azure.security.keyvault.secrets.SecretClient;
import com.daltetra.dss.shadelibazure.com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.daltetra.dss.shadelibazure.com.azure.security.keyvault.secrets.models.KeyVaultSecret;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.util.Base64;

public class AzureKeyvaultSecretFetcher implements SecretsFetcher {

    /**
     * Populated from the fetcher's JSON parameters; clientId and domain (used as the tenant id)
     * are read only by the client-secret and client-certificate modes.
     */
    static class Settings {
        String clientId;
        String domain;
        String clientSecret;
        String certificatePath;
        String password;
        String managedIdentityId;
        String kevaultName;
        String secretName;
    }

    private SecretClient secretClient; // Reuse client to make repeated calls
    private static final DKULogger logger = DKULogger.getLogger("dku.security.encryption.azurekeyvault");

    @Override
    public void init(String fetcherParams) throws Exception {
        Settings settings = JSON.parse(fetcherParams, Settings.class);
        // The vault URI is formed from kevaultName under the Azure Key Vault host, so a missing
        // name produces a URI containing "null" rather than failing here.
        String keyvaultUri = "https://" + settings.kevaultName + ".vault.azure.net";
        TokenCredential credential = getCredential(settings);
        this.secretClient = new SecretClientBuilder().vaultUrl(keyvaultUri).credential(credential).buildClient();
    }

    /**
     * Modes are tried in a fixed order: managedIdentityId, then clientSecret, then
     * certificatePath. An empty string counts as absent, so setting both a secret and a
     * certificate path silently uses the secret; with none set, init fails with
     * IllegalStateException.
     */
    private TokenCredential getCredential(Settings settings) throws IOException {
        if (StringUtils.isNotEmpty(settings.managedIdentityId)) {
            logger.info("Using Managed Identity authentication.");
            return new ManagedIdentityCredentialBuilder().resourceId(settings.managedIdentityId).build();
        } else if (StringUtils.isNotEmpty(settings.clientSecret)) {
            logger.info("Using Client Secret authentication.");
            return new ClientSecretCredentialBuilder().clientId(settings.clientId)
                                                      .tenantId(settings.domain)
                                                      .clientSecret(settings.clientSecret)
                                                      .build();
        } else if (StringUtils.isNotEmpty(settings.certificatePath)) {
            logger.info("Using Client Certificate authentication.");
            // certificatePath points to a PFX file, which is opened with password.
            return new ClientCertificateCredentialBuilder().clientId(settings.clientId)
                                                           .tenantId(settings.domain)
                                                           .pfxCertificate(settings.certificatePath)
                                                           .clientCertificatePassword(settings.password)
                                                           .build();
        } else {
            logger.error("No valid authentication method provided.");
            throw new IllegalStateException(
                    "No valid authentication method provided. Please provide either Managed Identity ID, Client Secret, or Client Certificate.");
        }
    }

    @Override
    public byte[] fetchSecretBytes(String secretName) {
        long startTime = System.currentTimeMillis();
        KeyVaultSecret secret = this.secretClient.getSecret(secretName);
        long endTime = System.currentTimeMillis();
        logger.infoV("Acquired secret in %d ms", (endTime - startTime));
        // The vault holds the key as base64 text, which is decoded here into raw bytes.
        return Base64.decodeBase64(secret.getValue());
    }
}
