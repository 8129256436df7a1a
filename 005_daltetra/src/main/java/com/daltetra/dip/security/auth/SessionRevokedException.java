package com.daltetra.dip.security.auth;

import org.jspecify.annotations.NonNull;

/**
 * Exception indicating that a session has been revoked.
 */
public class SessionRevokedException extends NotLoggedInException {

    /**
     * Enum representing the reason of the session's termination.
     */
    public enum Reason {
        /**
         * USER_DISABLED and USER_DELETED are kept for the extended retention time in
         * SessionRevocationReasonRegistry.
         */
        USER_DISABLED,          // User disabled
        USER_DELETED,           // User deleted
        PASSWORD_CHANGED,       // Password changed
        SESSION_EXPIRED,        // Session expired
        SESSION_REPLACED,       // Session replaced by another one
        LOGGED_OUT,             // Standard logout action
        INTERNAL_SESSION_CLOSED, // Internal code closed this session explicitly
        /**
         * Returned by getOrUnknown when the registry has nothing for the token.
         */
        UNKNOWN,                // No recorded reason
    }

    // The reason of session revocation
    private final Reason reason;

    /**
     * Handlers of NotLoggedInException also catch this exception. The reason is declared non-null
     * but is not checked here.
     */
    public SessionRevokedException(String message, @NonNull Reason reason) {
        super(message);
        this.reason = reason;
    }

    public @NonNull Reason getReason(){
        return this.reason;
    }
}
