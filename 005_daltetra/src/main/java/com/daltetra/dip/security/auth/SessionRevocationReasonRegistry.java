package com.daltetra.dip.security.auth;

import com.daltetra.dip.DKUApp;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Simple in-memory store that remembers the reason of the session's invalidation for a given access token.
 */
public final class SessionRevocationReasonRegistry {

    // An arbitrary ceiling on the number of tracked tokens to avoid unbounded memory growth
    private static final int DEFAULT_MAX_SIZE = 10000;

    /**
     * Default amount of time to keep a token in the registry if there is a revocation event reason associated to it
     */
    private static final int DEFAULT_RETENTION_MINUTES = 30;

    /**
     * Extended amount of time to keep a token in the registry, used for disabled/deleted users.
     */
    private static final int DEFAULT_EXTENDED_RETENTION_MINUTES = 120;

    // Allow values to be overridden from the instance params.
    private static final int MAX_SIZE = DKUApp.getParams().getIntParam("dku.security.sessionRevocationReasonRegistry.maxSize", DEFAULT_MAX_SIZE);
    /**
     * These params are read once, when the class is initialised. Later changes to them are not
     * seen.
     */
    private static final int RETENTION_MINUTES = DKUApp.getParams().getIntParam("dku.security.sessionRevocationReasonRegistry.retentionMinutes", DEFAULT_RETENTION_MINUTES);
    private static final int EXTENDED_RETENTION_MINUTES = DKUApp.getParams().getIntParam("dku.security.sessionRevocationReasonRegistry.extendedRetentionMinutes", DEFAULT_EXTENDED_RETENTION_MINUTES);

    // Reasons that are kept for the extended retention time
    private static final Set<SessionRevokedException.Reason> EXTENDED_TTL_ELIGIBLE_REASONS = EnumSet.of(
            SessionRevokedException.Reason.USER_DISABLED,
            SessionRevokedException.Reason.USER_DELETED
    );

    /*
     * The reasons are tracked separately by TTL, one cache per retention time.
     * A reason lookup traverses both caches, starting with the extended TTL.
     */
    private static final Cache<String, SessionRevokedException.Reason> DEFAULT_TTL_REASONS = CacheBuilder.newBuilder()
            .maximumSize(MAX_SIZE)
            .expireAfterWrite(RETENTION_MINUTES, TimeUnit.MINUTES)
            .build();

    /**
     * Each cache is capped on its own, so up to twice MAX_SIZE tokens can be tracked at once.
     */
    private static final Cache<String, SessionRevokedException.Reason> EXTENDED_TTL_REASONS = CacheBuilder.newBuilder()
            .maximumSize(MAX_SIZE)
            .expireAfterWrite(EXTENDED_RETENTION_MINUTES, TimeUnit.MINUTES)
            .build();

    /**
     * Static-only holder.
     */
    private SessionRevocationReasonRegistry() {
    }

    /**
     * Null tokens or reasons are ignored. Marking again replaces the reason and restarts its
     * retention time, because expiry counts from the last write.
     */
    public static void mark(String accessToken, SessionRevokedException.Reason reason) {
        if (accessToken == null || reason == null) {
            return;
        }

        // Store the reason in the appropriate cache and make sure an old reason entry is cleared out if the TTL must change from default to extended (or the reverse).
        if (EXTENDED_TTL_ELIGIBLE_REASONS.contains(reason)) {
            // The other cache is cleared first because get() prefers the extended cache. Without
            // this, a token marked USER_DISABLED and then LOGGED_OUT would still report
            // USER_DISABLED for up to 120 minutes.
            DEFAULT_TTL_REASONS.invalidate(accessToken);
            EXTENDED_TTL_REASONS.put(accessToken, reason);
        } else {
            EXTENDED_TTL_REASONS.invalidate(accessToken);
            DEFAULT_TTL_REASONS.put(accessToken, reason);
        }
    }

    /**
     * Returns null for a null token, or when the token was never marked, has expired, or was
     * evicted by the size cap.
     */
    public static SessionRevokedException.Reason get(String accessToken) {
        if (accessToken == null) {
            return null;
        }

        // If the extended TTL has an entry, return that reason.
        // mark() clears the other cache, so a token is not expected in both caches.
        SessionRevokedException.Reason reason = EXTENDED_TTL_REASONS.getIfPresent(accessToken);
        if (reason != null) {
            return reason;
        }

        // If we find an entry with the shorter TTL, return that.
        return DEFAULT_TTL_REASONS.getIfPresent(accessToken);
    }

    /**
     * Never returns null, so the result can go straight into a SessionRevokedException.
     */
    public static SessionRevokedException.Reason getOrUnknown(String accessToken) {
        SessionRevokedException.Reason reason = get(accessToken);
        return reason == null ? SessionRevokedException.Reason.UNKNOWN : reason;
    }
}
