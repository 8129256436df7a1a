/*
 * Not-logged-in exception that also records why the session was revoked, given at construction and
 * read back through getReason.
 */
package com.daltetra.dip.security.auth;

import org.jspecify.annotations.NonNull;

public class SessionRevokedException extends NotLoggedInException {
    
    /**
     * Declared non-null in the constructor and getter, though the constructor does not check it.
     */
    private final Reason reason;
    
    public SessionRevokedException(String message, @NonNull Reason reason) {
        super(message);
        this.reason = reason;
    }
    
    public @NonNull Reason getReason() {
        return reason;
    }
    
    public enum Reason {
        USER_DISABLED,
        USER_DELETED,
        SESSION_EXPIRED,
        SESSION_REPLACED,
        LOGGED_OUT,
        INTERNAL_SESSION_CLOSED,
        UNKNOWN
    }
}
