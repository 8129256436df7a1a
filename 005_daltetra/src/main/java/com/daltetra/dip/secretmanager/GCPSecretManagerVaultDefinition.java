/*
 * Vault settings for Secret Manager: the target project, an optional PSC endpoint id or endpoint,
 * and the auth config. The auth config is never null, because both the getter and the setter fall
 * back to environment auth.
 */
package com.daltetra.dip.secretmanager;

import java.util.Objects;

public class GCPSecretManagerVaultDefinition extends DKUVaultDefinition {

    private String projectId;
    private String pscEndpointId;
    private String endpoint;
    private GCPSecretManagerVaultAuthConfig authConfig = new GCPEnvironmentAuthConfig();

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getPscEndpointId() {
        return pscEndpointId;
    }

    public void setPscEndpointId(String pscEndpointId) {
        this.pscEndpointId = pscEndpointId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public GCPSecretManagerVaultAuthConfig getAuthConfig() {
        if (authConfig == null) {
            authConfig = new GCPEnvironmentAuthConfig();
        }
        return authConfig;
    }

    public void setAuthConfig(GCPSecretManagerVaultAuthConfig authConfig) {
        this.authConfig = authConfig == null ? new GCPEnvironmentAuthConfig() : authConfig;
    }

    @Override
    public void reuseStoredSensitiveFieldsFrom(DKUVaultDefinition originalVault) {
        // Stored credentials are copied only when the project, PSC id and endpoint all match the
        // original, with two nulls counting as equal. A vault pointed at a different target must
        // therefore be given its secret again. The auth config then also checks that the mode is
        // unchanged.
        if (originalVault instanceof GCPSecretManagerVaultDefinition originalGcpVault
            && Objects.equals(getProjectId(), originalGcpVault.getProjectId())
            && Objects.equals(getPscEndpointId(), originalGcpVault.getPscEndpointId())
            && Objects.equals(getEndpoint(), originalGcpVault.getEndpoint())) {
            getAuthConfig().reuseStoredSensitiveValueFrom(originalGcpVault.getAuthConfig());
        }
    }

    @Override
    protected void clearSensitiveValues() {
        getAuthConfig().clearSensitiveValues();
    }
}
