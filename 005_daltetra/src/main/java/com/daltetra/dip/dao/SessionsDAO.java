package com.daltetra.dip.dao;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.daltetra.dip.security.auth.SessionRevokedException.Reason;

import java.io.Closeable;
import java.io.IOException;

import org.jspecify.annotations.NonNull;

/**
 * Storage for user sessions, looked up by access token or identity token. Each implementation
 * decides when changes reach its backend; close() releases it.
 */
public interface SessionsDAO extends Closeable {

    /**
     * Persist the session to the backend.
     *
     * @param user
     * @param session
     * @throws IOException
     */
    void addSession(String user, UserSession session) throws IOException;

    /**
     * Remove all active sessions for the user.
     * Reason may be ignored by some SessionDAO implementations.
     *
     * @param user
     */
    void removeExistingSessionsForUser(String user, @NonNull Reason reason) throws IOException;

    /**
     * Remove all active sessions for the user except from the session matching the access token.
     * Reason may be ignored by some SessionDAO implementations.
     *
     * @param user
     */
    void removeExistingSessionsForUserExcept(String user, String accessTokenToKeep, @NonNull Reason reason) throws IOException;

    /**
     * Remove the session.
     *
     * @param accessToken
     * @param reason, may be ignored by some SessionDAO implementations
     */
    void removeSession(String accessToken, @NonNull Reason reason) throws IOException;

    /**
     * Returns the reason why a session was revoked.
     * SessionDAO using a reason cache should store it like the {@link com.daltetra.dip.security.auth.SessionRevocationReasonRegistry}
     *
     * @param accessToken
     * @return {@link Reason#UNKNOWN} if the reason is not in the cache
     */
    @NonNull Reason getSessionRevocationReason(String accessToken);

    /**
     * Get the user associated to the session.
     *
     * @param accessToken
     * @return null if session not found
     */
    UserSession getUserLoginWithSession(String accessToken) throws IOException;

    /**
     * Get the user associated to identityToken.
     *
     * @param identityToken
     * @return null if session not found
     */
    UserSession getUserLoginWithIdentity(String identityToken) throws IOException;

    /**
     * Default is an empty registry, so callers never need a null check.
     */
    default MetricSet getMetrics() {
        return new MetricRegistry();
    }

    /**
     * Implementations holding threads or files override this to stop them and persist their state.
     */
    default void close() {
        // Do nothing by default
    }
}
