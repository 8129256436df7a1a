/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.daltetra.dip.security.auth;

public class NotLoggedInException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotLoggedInException(String message) {
        super(message);
    }
}
