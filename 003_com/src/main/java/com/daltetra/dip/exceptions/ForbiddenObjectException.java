package com.daltetra.dip.exceptions;

/**
 * Thrown when an object of another project is used but is not, or no longer, shared with the
 * project that uses it.
 */
public class ForbiddenObjectException extends DKUSecurityException {

    private static final long serialVersionUID = 1L;

    public ForbiddenObjectException(String message) {
        super(message);
    }
}
