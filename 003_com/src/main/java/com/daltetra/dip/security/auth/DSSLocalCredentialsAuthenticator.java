/*
 * Local-user link of the authenticator chain. Its fixed settings make it LOCAL, always enabled,
 * first in order and open to every group. authenticate checks the password against the users file
 * inside a read transaction and returns the LOCAL identity of the login. A failed read of the file
 * is raised as ServerAuthenticationFailure and a wrong password as UserAuthenticationException, so
 * callers can tell a broken server from bad credentials.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Authenticates the users of the DSS users file (source LOCAL) by the password stored for them.
 */
@Service
public class DSSLocalCredentialsAuthenticator implements UserCredentialsAuthenticator {

    @Autowired
    private DkuUsersService usersService;
    @Autowired
    private TransactionService transactionService;

    /**
     * Built once and returned by every call, and nothing here changes it.
     */
    private final UserAuthenticatorSettings settings = new UserAuthenticatorSettings() {
        @Override public UserSourceType getUserSourceType() { return UserSourceType.LOCAL; }
        @Override public boolean isEnabled() { return true; }
        @Override public boolean isAuthenticationEnabled() { return true; }
        // Tried first: local users are always there
        @Override public Integer getOrder() { return 0; }
        // Empty, so local users need no group membership to log in.
        @Override public Set<String> getAuthorizedGroups() { return Set.of(); }
    };

    @Override
    public UserAuthenticatorSettings getAuthenticatorSettings() {
        return settings;
    }

    @Override
    public UserIdentity authenticate(String login, String password) throws UserAuthenticationException, ServerAuthenticationFailure {
        boolean passwordOK;
        // Try-with-resources closes the read transaction before the result is used, even when
        // checkPassword throws.
        try (Transaction t = transactionService.beginRead()) {
            passwordOK = usersService.checkPassword(login, password);
        } catch (IOException | CodedException e) {
            throw new ServerAuthenticationFailure("Failed to read the users file", e);
        }
        if (!passwordOK) {
            throw new UserAuthenticationException("Invalid login or password for local user '" + login + "'");
        }
        // The identity carries only the source and login, with no attributes read here.
        return new UserIdentity(UserSourceType.LOCAL, login);
    }
}
