/*
 * Reads base64-encoded key material from Google Cloud Secret Manager by adapting JSON parameters
 * to the GCPSecretManagerVaultDefinition used by GCPSecretManagerSecretResolver. init parses
 * Settings, builds the vault definition with its auth config and creates ProxySettings.
 * fetchSecretBytes then wraps each secret name in a DKUSecret, resolves it through the resolver
 * and base64-decodes the value. All three instance fields are set in init and read on every fetch.
 */
package com.daltetra.dip.security.secretsstorage;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.secretmanager.AbstractGCPSecretManagerAuthConfig;
import com.daltetra.dip.secretmanager.DKUSecret;
import com.daltetra.dip.secretmanager.GCPEnvironmentAuthConfig;
import com.daltetra.dip.secretmanager.GCPKeypairAuthConfig;
import com.daltetra.dip.secretmanager.GCPSecretManagerAuthMode;
import com.daltetra.dip.secretmanager.GCPSecretManagerSecretResolver;
import com.daltetra.dip.secretmanager.GCPSecretManagerVaultDefinition;
import com.daltetra.dip.utils.JSON;

import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

public class GCPSecretFetcher implements SecretsFetcher {

    /**
     * Filled from the fetcher's JSON parameters; appSecretContent and serviceAccountEmail matter
     * only in KEYPAIR mode, while the fields below apply to both modes.
     */
    static class Settings {
        private String projectId;
        private String authType;
        private String appSecretContent;
        private String serviceAccountEmail;
        // Advanced Settings fields.
        private String universeDomain;
        private boolean impersonateServiceAccountAfterInitialAuth;
        private String serviceAccountToImpersonateAfterInitialAuth;
        private boolean performWIFTokenExchange;
        private String wifPoolProviderIncomingAudience;
        private String wifTokenAudience;
        private String wifTokenEndpoint;
    }

    private Settings settings;
    private GCPSecretManagerVaultDefinition vaultDefinition;
    private ProxySettings proxySettings;

    @Override
    public void init(String parms) throws Exception {
        // settings must be assigned before buildVaultDefinition runs, because
        // applyAdvancedGoogleSettings reads this field rather than its argument.
        this.settings = JSON.parse(parms, Settings.class);
        vaultDefinition = buildVaultDefinition(settings);
        this.proxySettings = new ProxySettings();
    }

    @Override
    public byte[] fetchSecretBytes(String secretName) throws Exception {
        try {
            // The secret name is passed as the remote secret reference; a null extracted value
            // means nothing was found for it.
            String secretValue = GCPSecretManagerSecretResolver.extractSecretValue(GCPSecretManagerSecretResolver.getSecret(vaultDefinition, buildSecret(secretName), proxySettings));
            if( secretValue == null ) {
                throw new Exception( "No secret found for project '" + settings.projectId  + "' and secret name '" + secretName + "'");
            }
            return Base64.getDecoder().decode( secretValue );
        } catch (Exception e) {
            // Every failure, including the not-found case above and invalid base64 rejected by the
            // decoder, is rethrown with this prefix and the original as its cause. A not-found
            // error therefore reads "Error fetching secret bytes: No secret found ...".
            throw new Exception( "Error fetching secret bytes: " + e.getMessage(), e  );
        }
    }

    private GCPSecretManagerVaultDefinition buildVaultDefinition(Settings settings) {
        GCPSecretManagerVaultDefinition vault = new GCPSecretManagerVaultDefinition();
        vault.setProjectId(settings.projectId);

        // Anything other than a case-insensitive match of KEYPAIR, including a null or misspelled
        // authType, falls back to ENVIRONMENT.
        GCPSecretManagerAuthMode authMode = parseAuthMode(settings.authType);
        switch (authMode) {
            case KEYPAIR:
                GCPKeypairAuthConfig keypairAuthConfig = new GCPKeypairAuthConfig();
                keypairAuthConfig.setAppSecretContent(settings.appSecretContent);
                keypairAuthConfig.setServiceAccountEmail(settings.serviceAccountEmail);
                applyAdvancedGoogleSettings(keypairAuthConfig);
                vault.setAuthConfig(keypairAuthConfig);
                break;
            case ENVIRONMENT:
            default:
                GCPEnvironmentAuthConfig environmentAuthConfig = new GCPEnvironmentAuthConfig();
                applyAdvancedGoogleSettings(environmentAuthConfig);
                vault.setAuthConfig(environmentAuthConfig);
                break;
        }
        return vault;
    }

    /**
     * Both auth configs receive the same universe-domain, impersonation and WIF options, copied
     * unchanged from settings.
     */
    private void applyAdvancedGoogleSettings(AbstractGCPSecretManagerAuthConfig authConfig) {
        authConfig.setUniverseDomain(settings.universeDomain);
        authConfig.setImpersonateServiceAccountAfterInitialAuth(settings.impersonateServiceAccountAfterInitialAuth);
        authConfig.setServiceAccountToImpersonateAfterInitialAuth(settings.serviceAccountToImpersonateAfterInitialAuth);
        authConfig.setPerformWIFTokenExchange(settings.performWIFTokenExchange);
        authConfig.setWifPoolProviderIncomingAudience(settings.wifPoolProviderIncomingAudience);
        authConfig.setWifTokenAudience(settings.wifTokenAudience);
        authConfig.setWifTokenEndpoint(settings.wifTokenEndpoint);
    }

    private GCPSecretManagerAuthMode parseAuthMode(String authType) {
        if (StringUtils.equalsIgnoreCase(authType, GCPSecretManagerAuthMode.KEYPAIR.name())) {
            return GCPSecretManagerAuthMode.KEYPAIR;
        } else {
            return GCPSecretManagerAuthMode.ENVIRONMENT;
        }
    }

    private DKUSecret buildSecret(String secretName) {
        DKUSecret secret = new DKUSecret();
        secret.setRemoteSecretRef(secretName);
        return secret;
    }
}
