package com.daltetra.gh.core.services.validation.errors;

/**
 * Thrown when an object sent to Govern breaks a validation rule. The message is meant for the
 * user; the UI gets it with the error type UIAPIErrorType.ValidationException.
 */
public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
