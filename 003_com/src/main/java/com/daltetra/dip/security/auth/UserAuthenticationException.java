package com.daltetra.dip.security.auth;

/**
 * The user could not be authenticated (wrong credentials, no authenticator accepting them...).
 */
public class UserAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserAuthenticationException(String message) {
        super(message);
    }

    public UserAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
