package com.daltetra.dip.exceptions;

/**
 * An unexpected internal failure, that is a bug rather than a problem of the user's input or
 * settings.
 */
public class DSSInternalErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DSSInternalErrorException(String message) {
        super(message);
    }

    public DSSInternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
