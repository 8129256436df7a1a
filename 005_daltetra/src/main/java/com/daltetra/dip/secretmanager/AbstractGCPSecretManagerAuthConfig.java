/*
 * Shared base for GCP Secret Manager auth modes that adds the advanced Google settings: a universe
 * domain, service-account impersonation after the initial authentication, and a WIF token
 * exchange. The protected validateAdvancedGoogleSettings checks that each enabled option has its
 * required values. It leaves disabled options and the universe domain unchecked. The getters
 * override accessors declared on GCPSecretManagerVaultAuthConfig, and the setters are plain
 * assignments.
 */
package com.daltetra.dip.secretmanager;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractGCPSecretManagerAuthConfig extends GCPSecretManagerVaultAuthConfig {
    /**
     * Never validated; any value, null included, is returned as is by the getter.
     */
    private String universeDomain;
    /**
     * The flag and the account name go together: validation fails when the flag is on and the name
     * is blank, and the name is ignored when the flag is off.
     */
    private boolean impersonateServiceAccountAfterInitialAuth;
    private String serviceAccountToImpersonateAfterInitialAuth;
    private boolean performWIFTokenExchange;
    /**
     * Not required by validation even with the WIF exchange on, unlike the token audience and
     * endpoint.
     */
    private String wifPoolProviderIncomingAudience;
    private String wifTokenAudience;
    private String wifTokenEndpoint;

    protected void validateAdvancedGoogleSettings() {
        // Example: flag true with account "  " throws, while flag false with a blank account
        // passes.
        if (impersonateServiceAccountAfterInitialAuth && StringUtils.isBlank(serviceAccountToImpersonateAfterInitialAuth)) {
            throw new IllegalArgumentException("GCP impersonation requires serviceAccountToImpersonateAfterInitialAuth");
        }
        // The audience is checked before the endpoint, so with both blank the message names only
        // the audience.
        if (performWIFTokenExchange) {
            if (StringUtils.isBlank(wifTokenAudience)) {
                throw new IllegalArgumentException("GCP WIF requires wifTokenAudience");
            }
            if (StringUtils.isBlank(wifTokenEndpoint)) {
                throw new IllegalArgumentException("GCP WIF requires wifTokenEndpoint");
            }
        }
    }

    @Override
    public String getUniverseDomain() {
        return universeDomain;
    }

    public void setUniverseDomain(String universeDomain) {
        this.universeDomain = universeDomain;
    }

    @Override
    public boolean isImpersonateServiceAccountAfterInitialAuth() {
        return impersonateServiceAccountAfterInitialAuth;
    }

    public void setImpersonateServiceAccountAfterInitialAuth(boolean impersonateServiceAccountAfterInitialAuth) {
        this.impersonateServiceAccountAfterInitialAuth = impersonateServiceAccountAfterInitialAuth;
    }

    @Override
    public String getServiceAccountToImpersonateAfterInitialAuth() {
        return serviceAccountToImpersonateAfterInitialAuth;
    }

    public void setServiceAccountToImpersonateAfterInitialAuth(
            String serviceAccountToImpersonateAfterInitialAuth) {
        this.serviceAccountToImpersonateAfterInitialAuth = serviceAccountToImpersonateAfterInitialAuth;
    }

    @Override
    public boolean isPerformWIFTokenExchange() {
        return performWIFTokenExchange;
    }

    public void setPerformWIFTokenExchange(boolean performWIFTokenExchange) {
        this.performWIFTokenExchange = performWIFTokenExchange;
    }

    @Override
    public String getWifPoolProviderIncomingAudience() {
        return wifPoolProviderIncomingAudience;
    }

    public void setWifPoolProviderIncomingAudience(String wifPoolProviderIncomingAudience) {
        this.wifPoolProviderIncomingAudience = wifPoolProviderIncomingAudience;
    }

    @Override
    public String getWifTokenAudience() {
        return wifTokenAudience;
    }

    public void setWifTokenAudience(String wifTokenAudience) {
        this.wifTokenAudience = wifTokenAudience;
    }

    @Override
    public String getWifTokenEndpoint() {
        return wifTokenEndpoint;
    }

    public void setWifTokenEndpoint(String wifTokenEndpoint) {
        this.wifTokenEndpoint = wifTokenEndpoint;
    }

}
