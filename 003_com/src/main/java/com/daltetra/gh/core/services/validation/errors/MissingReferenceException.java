package com.daltetra.gh.core.services.validation.errors;

/**
 * A validation failure caused by a reference to an object that does not exist. Callers may
 * tolerate it where a plain ValidationException must propagate.
 */
public class MissingReferenceException extends ValidationException {

    private static final long serialVersionUID = 1L;

    public MissingReferenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
