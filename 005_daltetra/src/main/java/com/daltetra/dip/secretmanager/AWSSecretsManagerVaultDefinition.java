/*
 * Vault definition for AWS Secrets Manager: a region or endpoint plus a polymorphic auth config.
 * The field initialiser, getter and setter all fall back to the environment mode, so the auth
 * config is never returned as null. Reuse of stored secrets is delegated to the auth config only
 * when the original vault is also AWS with the same region or endpoint.
 */
package com.daltetra.dip.secretmanager;

import java.util.Objects;

public class AWSSecretsManagerVaultDefinition extends DKUVaultDefinition {
    private String regionOrEndpoint;
    private AWSSecretsManagerVaultAuthConfig authConfig = new AWSEnvironmentAuthConfig();

    public String getRegionOrEndpoint() {
        return regionOrEndpoint;
    }

    public void setRegionOrEndpoint(String regionOrEndpoint) {
        this.regionOrEndpoint = regionOrEndpoint;
    }

    public AWSSecretsManagerVaultAuthConfig getAuthConfig() {
        // The field can still be null if it is assigned without going through the setter.
        if (authConfig == null) {
            authConfig = new AWSEnvironmentAuthConfig();
        }
        return authConfig;
    }

    public void setAuthConfig(AWSSecretsManagerVaultAuthConfig authConfig) {
        this.authConfig = authConfig == null ? new AWSEnvironmentAuthConfig() : authConfig;
    }

    @Override
    public void reuseStoredSensitiveFieldsFrom(DKUVaultDefinition originalVault) {
        // Objects.equals lets two null regions match. Example: original us-east-1 and new
        // us-west-2 reuse nothing, so blank secrets stay blank.
        if (originalVault instanceof AWSSecretsManagerVaultDefinition originalAwsVault
                && Objects.equals(getRegionOrEndpoint(), originalAwsVault.getRegionOrEndpoint())) {
            getAuthConfig().reuseStoredSensitiveValuesFrom(originalAwsVault.getAuthConfig());
        }
    }

    @Override
    protected void clearSensitiveValues() {
        getAuthConfig().clearSensitiveValues();
    }

}
