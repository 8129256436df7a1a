package com.daltetra.dip.license;

/**
 * Thrown when an action needs a feature that the license does not include.
 */
public class LicenseRestrictionException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseRestrictionException(String message) {
        super(message);
    }
}
