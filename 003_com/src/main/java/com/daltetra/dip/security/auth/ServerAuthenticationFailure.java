package com.daltetra.dip.security.auth;

/**
 * An authenticator or user supplier could not do its work (server unreachable, bad configuration...), whatever the user.
 */
public class ServerAuthenticationFailure extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerAuthenticationFailure(String message) {
        super(message);
    }

    public ServerAuthenticationFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
