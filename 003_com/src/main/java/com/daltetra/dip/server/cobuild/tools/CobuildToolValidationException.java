/*
 * Unchecked exception for invalid tool parameters and for failures while running a tool or
 * serializing its result.
 */
package com.daltetra.dip.server.cobuild.tools;

public class CobuildToolValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CobuildToolValidationException(String message) {
        super(message);
    }

    public CobuildToolValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
