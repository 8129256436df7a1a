package com.daltetra.dip.security.auth;

/**
 * The settings of the custom authentication modules, kept in the general settings: a custom user
 * authenticator and a custom user supplier, each off until enabled.
 */
public class CustomAuthSettings {
    public CustomUserAuthenticatorSettings authenticatorSettings = new CustomUserAuthenticatorSettings();
    public CustomUserSupplierSettings userSupplierSettings = new CustomUserSupplierSettings();

    public static class CustomUserAuthenticatorSettings {
        public boolean authenticationEnabled;

        public boolean isAuthenticationEnabled() {
            return authenticationEnabled;
        }
    }

    public static class CustomUserSupplierSettings {
        public boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }
}
