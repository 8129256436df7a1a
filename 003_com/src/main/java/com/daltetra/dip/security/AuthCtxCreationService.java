/*
 * Turns a user identifier into an AuthCtx by looking the user up through UsersDAO and building a
 * login context with DSSAuthCtx.forUserLogin. create does the lookup and needs a transaction
 * already in place. create_autoTxn supplies one when none is attached. createOrNull wraps create
 * for callers that want null instead of an exception.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Creates an AuthCtx from a user identifier; global and project API keys are rejected. */
@Service
public class AuthCtxCreationService {

    @Autowired
    private UsersDAO usersDAO;

    /**
     * Reuses the thread's attached transaction when there is one. Otherwise it opens a read
     * transaction only for the lookup, and try-with-resources closes it once create returns or
     * throws.
     */
    public AuthCtx create_autoTxn(String identifier) throws DKUSecurityException {
        if (TransactionContext.hasAttachedTransaction()) {
            return create(identifier);
        } else {
            TransactionService ts = SpringUtils.getBean(TransactionService.class);
            try (Transaction t = ts.beginRead()) {
                return create(identifier);
            }
        }
    }

    public AuthCtx create(String identifier) throws DKUSecurityException {
        // The prefix check runs before any DAO access, so such identifiers never reach the user
        // lookup. A null identifier fails here with a NullPointerException, not a
        // DKUSecurityException.
        if (identifier.startsWith("api:")) {
            throw new DKUSecurityException("Unable to create AuthCtx from global or project API key: " + identifier + ". You must use a personal API key.");
        }
        try {
            UsersDAO.User u = usersDAO.getOrNullUnsafe(identifier);
            if (u == null) {
                throw new DKUSecurityException("Unknown AuthCtx identifier: " + identifier);
            }
            AuthCtx authCtx = DSSAuthCtx.forUserLogin(u);
            return authCtx;
        } catch (IOException e) {
            throw new DKUSecurityException("Failed to create an AuthCtx from identifier: " + identifier, e);
        }
    }

    public AuthCtx createOrNull(String identifier) {
        try {
            return create(identifier);
        } catch (Exception e) {
            return null;
        }
    }
}
