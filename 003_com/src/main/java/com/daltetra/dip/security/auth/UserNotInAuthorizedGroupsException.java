package com.daltetra.dip.security.auth;

/**
 * The user was authenticated but is in none of the groups allowed to log in.
 */
public class UserNotInAuthorizedGroupsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserNotInAuthorizedGroupsException(String message) {
        super(message);
    }
}
