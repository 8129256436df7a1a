package com.daltetra.dip.offload;

import com.daltetra.dip.DKUApp;

import java.time.Duration;

final class OffloadUsageProtection {
    static final String RECENT_USAGE_PROTECTION_SECONDS_PROPERTY = "dku.offload.recentUsageProtectionSeconds";

    /**
     * Default window of 24 * 60 * 60 = 86400 seconds, i.e. one day.
     */
    static final int DEFAULT_RECENT_USAGE_PROTECTION_SECONDS = 24 * 60 * 60;

    /**
     * Freshness margin applied to running-job usage caching so a cached "last model usage" cannot make
     * a model appear older than the grace period than the database would while it is used by a running
     * job.
     */
    private static final Duration RUNNING_USAGE_CACHE_SAFETY_MARGIN = Duration.ofMinutes(1);

    private OffloadUsageProtection() {
    }

    /**
     * The property is read again on every call. A negative value throws, and zero gives an empty
     * window.
     */
    static Duration recentUsageProtectionWindow() {
        int seconds = DKUApp.getParams().getIntParam(RECENT_USAGE_PROTECTION_SECONDS_PROPERTY,
                DEFAULT_RECENT_USAGE_PROTECTION_SECONDS);
        if (seconds < 0) {
            throw new IllegalArgumentException("Model offload recent-usage protection seconds must be non-negative");
        }
        return Duration.ofSeconds(seconds);
    }

    /**
     * The TTL is the window minus one minute, e.g. 86400 s gives 86340 s. Windows of one minute or
     * less give a zero TTL.
     */
    static Duration runningUsageCacheTtl() {
        Duration protectionWindow = recentUsageProtectionWindow();
        return protectionWindow.compareTo(RUNNING_USAGE_CACHE_SAFETY_MARGIN) > 0
                ? protectionWindow.minus(RUNNING_USAGE_CACHE_SAFETY_MARGIN)
                : Duration.ZERO;
    }

}
