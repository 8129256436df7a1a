package com.daltetra.dip.security.auth;

/**
 * The user source does not know the user.
 */
public class UserNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String message) {
        super(message);
    }
}
