package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.CustomAuthSettings;

/**
 * Holds the current settings of the custom user authenticator; subclasses keep them up to date.
 */
public abstract class CustomUserAuthenticatorDelegator {
    protected volatile CustomAuthSettings customAuthSettings;

    public CustomAuthSettings.CustomUserAuthenticatorSettings getAuthenticatorSettings() {
        return customAuthSettings.authenticatorSettings;
    }
}
