package com.daltetra.dip.security.auth;

/**
 * Checks a login and password against a user source.
 */
public interface UserCredentialsAuthenticator {
    UserAuthenticatorSettings getAuthenticatorSettings();

    /**
     * The identity of the user, when the source accepts the credentials.
     */
    UserIdentity authenticate(String login, String password) throws UserAuthenticationException, UserNotFoundException, ServerAuthenticationFailure;
}
