/*
 * Describes an Azure Key Vault vault: its URL plus an authentication config that is never null.
 * Carrying a stored secret over and clearing secrets are both handed to that auth config.
 */
package com.daltetra.dip.secretmanager;

public class AzureKeyVaultVaultDefinition extends DKUVaultDefinition {
    private String vaultUrl;
    /**
     * Environment auth is the default when nothing else is configured.
     */
    private AzureKeyVaultVaultAuthConfig authConfig = new AzureEnvironmentAuthConfig();

    public String getVaultUrl() {
        return vaultUrl;
    }

    public void setVaultUrl(String vaultUrl) {
        this.vaultUrl = vaultUrl;
    }

    public AzureKeyVaultVaultAuthConfig getAuthConfig() {
        // Fills in a null field on read as well, covering instances whose field was set to null
        // without going through the setter.
        if (authConfig == null) {
            authConfig = new AzureEnvironmentAuthConfig();
        }
        return authConfig;
    }

    public void setAuthConfig(AzureKeyVaultVaultAuthConfig authConfig) {
        this.authConfig = authConfig == null ? new AzureEnvironmentAuthConfig() : authConfig;
    }

    @Override
    public void reuseStoredSensitiveFieldsFrom(DKUVaultDefinition originalVault) {
        // A vault of another kind has no Azure auth config to copy from, so nothing is reused.
        if (originalVault instanceof AzureKeyVaultVaultDefinition originalAzureVault) {
            getAuthConfig().reuseStoredSensitiveValueFrom(originalAzureVault.getAuthConfig());
        }
    }

    @Override
    protected void clearSensitiveValues() {
        getAuthConfig().clearSensitiveValues();
    }
}
