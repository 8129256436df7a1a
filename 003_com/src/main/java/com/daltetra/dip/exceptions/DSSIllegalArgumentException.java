package com.daltetra.dip.exceptions;

/**
 * Thrown when a caller passes an invalid argument.
 */
public class DSSIllegalArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public DSSIllegalArgumentException(String message) {
        super(message);
    }

    public DSSIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
