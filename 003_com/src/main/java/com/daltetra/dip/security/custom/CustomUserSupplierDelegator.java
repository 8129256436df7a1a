package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.CustomAuthSettings;

/**
 * Holds the current settings of the custom user supplier; subclasses keep them up to date.
 */
public abstract class CustomUserSupplierDelegator {
    protected volatile CustomAuthSettings customAuthSettings;

    public CustomAuthSettings.CustomUserSupplierSettings getUserSupplierSettings() {
        return customAuthSettings.userSupplierSettings;
    }
}
