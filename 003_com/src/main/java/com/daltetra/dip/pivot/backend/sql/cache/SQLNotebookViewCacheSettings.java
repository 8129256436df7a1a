/*
 * Holds the settings that decide whether SQL notebooks reuse standalone views, and the timings for
 * cleaning up those views and retrying their creation. fromParams reads each key from Params and
 * falls back to the built-in default when a number is not positive or when the multiplier is not
 * finite or is below 1.0. Per-connection-type enable flags are gathered from keys that share the
 * common prefix. resolveReuseViews picks a flag in a fixed order: the per-type override, then the
 * explicitly set global key, then the built-in default, which is off only for the types in the
 * disabled set. Each with* method returns a copy that changes one component.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Configuration settings for SQL notebook view caching behavior.
 *
 * <p>This record holds configurable parameters that control when and how SQL notebooks
 * reuse standalone views for query execution.</p>
 *
 * <h2>Configuration Keys</h2>
 * <ul>
 *   <li>{@code dku.notebooks.sql.cache.view.enabled} - if true, SQL notebooks should reuse standalone views instead of embedding SQL per query; default: true</li>
 *   <li>{@code dku.notebooks.sql.cache.view.cleanupPeriodMinutes} - unused views cleanup period in minutes; default: 10</li>
 *   <li>{@code dku.notebooks.sql.cache.view.inactivityMinutes} - delay between last usage and view drop, in minutes; default: 10</li>
 *   <li>{@code dku.notebooks.sql.cache.view.cleanupWaitTimeoutMillis} - how long an immediate cleanup request waits for cleanup to finish before returning; default: 30000</li>
 *   <li>{@code dku.notebooks.sql.cache.view.initialRetryDelayMinutes} - initial delay before retrying failed view creation, in minutes; default: 5</li>
 *   <li>{@code dku.notebooks.sql.cache.view.maxRetryDelayMinutes} - maximum delay between repeated view creation retry attempts, in minutes; default: 600</li>
 *   <li>{@code dku.notebooks.sql.cache.view.retryDelayMultiplier} - multiplier used to increase the retry delay after each failed view creation attempt; default: 1.5</li>
 *   <li>{@code dku.notebooks.sql.cache.view.retryTimeoutMinutes} - how long view creation retries continue before giving up, in minutes; default: 60</li>
 *   <li>{@code dku.notebooks.sql.cache.view.dropTimeoutSeconds} - timeout applied to view drop queries, in seconds; default: 60</li>
 *   <li>{@code dku.notebooks.sql.cache.view.connectionType.<connectionType>.enabled} - overrides {@code dku.notebooks.sql.cache.view.enabled}; default: true for every connection type except PostgreSQL</li>
 * </ul>
 *
 */
public record SQLNotebookViewCacheSettings(
        boolean reuseViews,
        boolean reuseViewsConfigured,
        Map<String, Boolean> reuseViewsByConnectionType,
        int cleanupPeriodMinutes,
        int inactivityMinutes,
        int cleanupWaitTimeoutMillis,
        int initialRetryDelayMinutes,
        int maxRetryDelayMinutes,
        double retryDelayMultiplier,
        int retryTimeoutMinutes,
        int dropTimeoutSeconds) {

    private static final DKULogger logger = DKULogger.getLogger("dku.notebooks.sql.pivot.cache.settings");

    /**
     * All keys share this prefix, including the per-connection-type keys that
     * extractConnectionTypeOverrides and connectionTypeFromKey match and cut apart.
     */
    private static final String VIEW_CACHE_KEY_PREFIX = "dku.notebooks.sql.cache.view";
    private static final String REUSE_VIEWS_KEY = VIEW_CACHE_KEY_PREFIX + ".enabled";
    private static final String CLEANUP_PERIOD_MINUTES_KEY = VIEW_CACHE_KEY_PREFIX + ".cleanupPeriodMinutes";
    private static final String INACTIVITY_MINUTES_KEY = VIEW_CACHE_KEY_PREFIX + ".inactivityMinutes";
    private static final String CLEANUP_WAIT_TIMEOUT_MILLIS_KEY = VIEW_CACHE_KEY_PREFIX + ".cleanupWaitTimeoutMillis";
    private static final String INITIAL_RETRY_DELAY_MINUTES_KEY = VIEW_CACHE_KEY_PREFIX + ".initialRetryDelayMinutes";
    private static final String MAX_RETRY_DELAY_MINUTES_KEY = VIEW_CACHE_KEY_PREFIX + ".maxRetryDelayMinutes";
    private static final String RETRY_DELAY_MULTIPLIER_KEY = VIEW_CACHE_KEY_PREFIX + ".retryDelayMultiplier";
    private static final String RETRY_TIMEOUT_MINUTES_KEY = VIEW_CACHE_KEY_PREFIX + ".retryTimeoutMinutes";
    private static final String DROP_TIMEOUT_SECONDS_KEY = VIEW_CACHE_KEY_PREFIX + ".dropTimeoutSeconds";

    private static final boolean DEFAULT_REUSE_VIEWS = true;
    private static final int DEFAULT_CLEANUP_PERIOD_MINUTES = 10;
    private static final int DEFAULT_INACTIVITY_MINUTES = 10;
    private static final int DEFAULT_CLEANUP_WAIT_TIMEOUT_MILLIS = 30_000;
    private static final int DEFAULT_INITIAL_RETRY_DELAY_MINUTES = 5;
    /**
     * 600 minutes, so the growing retry delay is capped at ten hours.
     */
    private static final int DEFAULT_MAX_RETRY_DELAY_MINUTES = 60 * 10;
    private static final double DEFAULT_RETRY_DELAY_MULTIPLIER = 1.5;
    private static final int DEFAULT_RETRY_TIMEOUT_MINUTES = 60;
    private static final int DEFAULT_DROP_TIMEOUT_SECONDS = 60;
    /**
     * Only used when neither a per-type key nor the global key was set, so an explicit setting can
     * still turn caching on for these types.
     */
    private static final Set<String> CONNECTION_TYPES_WITH_DISABLED_CACHING_BY_DEFAULT = Set.of("PostgreSQL");

    /**
     * reuseViewsConfigured is false and there are no overrides, so resolveReuseViews ignores
     * reuseViews here and uses the built-in default: false for "PostgreSQL" and true for any other
     * type or for null.
     */
    public static SQLNotebookViewCacheSettings defaults() {
        return new SQLNotebookViewCacheSettings(
                DEFAULT_REUSE_VIEWS,
                false,
                Map.of(),
                DEFAULT_CLEANUP_PERIOD_MINUTES,
                DEFAULT_INACTIVITY_MINUTES,
                DEFAULT_CLEANUP_WAIT_TIMEOUT_MILLIS,
                DEFAULT_INITIAL_RETRY_DELAY_MINUTES,
                DEFAULT_MAX_RETRY_DELAY_MINUTES,
                DEFAULT_RETRY_DELAY_MULTIPLIER,
                DEFAULT_RETRY_TIMEOUT_MINUTES,
                DEFAULT_DROP_TIMEOUT_SECONDS);
    }

    /**
     * reuseViewsConfigured records whether the global key was present at all, which lets
     * resolveReuseViews tell an explicit true apart from the default true.
     */
    public static SQLNotebookViewCacheSettings fromParams(Params params) {
        SQLNotebookViewCacheSettings settings = new SQLNotebookViewCacheSettings(
                params.getBoolParam(REUSE_VIEWS_KEY, DEFAULT_REUSE_VIEWS),
                params.hasParam(REUSE_VIEWS_KEY),
                extractConnectionTypeOverrides(params),
                getPositiveIntParam(params, CLEANUP_PERIOD_MINUTES_KEY, DEFAULT_CLEANUP_PERIOD_MINUTES),
                getPositiveIntParam(params, INACTIVITY_MINUTES_KEY, DEFAULT_INACTIVITY_MINUTES),
                getPositiveIntParam(params, CLEANUP_WAIT_TIMEOUT_MILLIS_KEY, DEFAULT_CLEANUP_WAIT_TIMEOUT_MILLIS),
                getPositiveIntParam(params, INITIAL_RETRY_DELAY_MINUTES_KEY, DEFAULT_INITIAL_RETRY_DELAY_MINUTES),
                getPositiveIntParam(params, MAX_RETRY_DELAY_MINUTES_KEY, DEFAULT_MAX_RETRY_DELAY_MINUTES),
                getDoubleParamWithMin(params, RETRY_DELAY_MULTIPLIER_KEY, DEFAULT_RETRY_DELAY_MULTIPLIER, 1.0),
                getPositiveIntParam(params, RETRY_TIMEOUT_MINUTES_KEY, DEFAULT_RETRY_TIMEOUT_MINUTES),
                getPositiveIntParam(params, DROP_TIMEOUT_SECONDS_KEY, DEFAULT_DROP_TIMEOUT_SECONDS));

        // Logs the whole record through its generated toString, plus the default-disabled set,
        // which is not a component of the record.
        logger.info("Initialized SQL notebook view cache settings: " + settings +
                ", defaultDisabledConnectionTypes=" + CONNECTION_TYPES_WITH_DISABLED_CACHING_BY_DEFAULT);
        return settings;
    }

    /**
     * The copy has reuseViewsConfigured set to true, so later global lookups on it return the
     * value resolved here, while per-type overrides carried in the map still win for their own
     * types.
     */
    public SQLNotebookViewCacheSettings forConnectionType(String connectionType) {
        return withReuseViews(resolveReuseViews(connectionType));
    }

    /**
     * Example: with only "dku.notebooks.sql.cache.view.enabled=true" set, "PostgreSQL" resolves to
     * true through the global branch. With nothing set, it resolves to false through the built-in
     * default. With "...connectionType.PostgreSQL.enabled=false", it resolves to false whatever
     * the global key says.
     */
    public boolean resolveReuseViews(String connectionType) {
        // A null type never matches an override and goes on to the global or default branch.
        if (connectionType != null && reuseViewsByConnectionType.containsKey(connectionType)) {
            boolean value = reuseViewsByConnectionType.get(connectionType);
            logger.infoV(
                    "Resolved SQL notebook view cache setting for connectionType=%s from specific key %s to %s",
                    connectionType,
                    connectionTypeReuseViewsKey(connectionType),
                    value);
            return value;
        }
        if (reuseViewsConfigured) {
            logger.infoV(
                    "Resolved SQL notebook view cache setting for connectionType=%s from global key %s to %s",
                    connectionType,
                    REUSE_VIEWS_KEY,
                    reuseViews);
            return reuseViews;
        }
        // A null connection type counts as enabled by default.
        boolean value = connectionType == null ||
                !CONNECTION_TYPES_WITH_DISABLED_CACHING_BY_DEFAULT.contains(connectionType);
        logger.infoV("Resolved SQL notebook view cache setting for connectionType=%s from built-in default to %s", connectionType, value);
        return value;
    }

    /**
     * Marks the flag as configured so that the given value beats the built-in default in
     * resolveReuseViews. Per-type overrides still take precedence over it.
     */
    public SQLNotebookViewCacheSettings withReuseViews(boolean reuseViews) {
        return new SQLNotebookViewCacheSettings(
                reuseViews,
                true,
                reuseViewsByConnectionType,
                cleanupPeriodMinutes,
                inactivityMinutes,
                cleanupWaitTimeoutMillis,
                initialRetryDelayMinutes,
                maxRetryDelayMinutes,
                retryDelayMultiplier,
                retryTimeoutMinutes,
                dropTimeoutSeconds);
    }

    /**
     * This and the following with* methods copy every other component unchanged, including
     * reuseViewsConfigured. They do not apply the positivity or minimum checks done in fromParams.
     */
    public SQLNotebookViewCacheSettings withCleanupWaitTimeoutMillis(int cleanupWaitTimeoutMillis) {
        return new SQLNotebookViewCacheSettings(
                reuseViews,
                reuseViewsConfigured,
                reuseViewsByConnectionType,
                cleanupPeriodMinutes,
                inactivityMinutes,
                cleanupWaitTimeoutMillis,
                initialRetryDelayMinutes,
                maxRetryDelayMinutes,
                retryDelayMultiplier,
                retryTimeoutMinutes,
                dropTimeoutSeconds);
    }

    public SQLNotebookViewCacheSettings withInitialRetryDelayMinutes(int initialRetryDelayMinutes) {
        return new SQLNotebookViewCacheSettings(
                reuseViews,
                reuseViewsConfigured,
                reuseViewsByConnectionType,
                cleanupPeriodMinutes,
                inactivityMinutes,
                cleanupWaitTimeoutMillis,
                initialRetryDelayMinutes,
                maxRetryDelayMinutes,
                retryDelayMultiplier,
                retryTimeoutMinutes,
                dropTimeoutSeconds);
    }

    public SQLNotebookViewCacheSettings withMaxRetryDelayMinutes(int maxRetryDelayMinutes) {
        return new SQLNotebookViewCacheSettings(
                reuseViews,
                reuseViewsConfigured,
                reuseViewsByConnectionType,
                cleanupPeriodMinutes,
                inactivityMinutes,
                cleanupWaitTimeoutMillis,
                initialRetryDelayMinutes,
                maxRetryDelayMinutes,
                retryDelayMultiplier,
                retryTimeoutMinutes,
                dropTimeoutSeconds);
    }

    /**
     * Values below 1.0 are accepted here, unlike in fromParams, where the minimum is enforced.
     */
    public SQLNotebookViewCacheSettings withRetryDelayMultiplier(double retryDelayMultiplier) {
        return new SQLNotebookViewCacheSettings(
                reuseViews,
                reuseViewsConfigured,
                reuseViewsByConnectionType,
                cleanupPeriodMinutes,
                inactivityMinutes,
                cleanupWaitTimeoutMillis,
                initialRetryDelayMinutes,
                maxRetryDelayMinutes,
                retryDelayMultiplier,
                retryTimeoutMinutes,
                dropTimeoutSeconds);
    }

    public SQLNotebookViewCacheSettings withRetryTimeoutMinutes(int retryTimeoutMinutes) {
        return new SQLNotebookViewCacheSettings(
                reuseViews,
                reuseViewsConfigured,
                reuseViewsByConnectionType,
                cleanupPeriodMinutes,
                inactivityMinutes,
                cleanupWaitTimeoutMillis,
                initialRetryDelayMinutes,
                maxRetryDelayMinutes,
                retryDelayMultiplier,
                retryTimeoutMinutes,
                dropTimeoutSeconds);
    }

    /**
     * Zero and negative values fall back to the default with a warning. For example,
     * cleanupPeriodMinutes=0 or -5 becomes 10.
     */
    private static int getPositiveIntParam(Params params, String key, int defaultValue) {
        int value = params.getIntParamOrElse(key, defaultValue);
        if (value <= 0) {
            logger.warnV("Invalid SQL notebook view cache setting %s=%s, using default value %s",
                    key,
                    value,
                    defaultValue);
            return defaultValue;
        }
        return value;
    }

    /**
     * Falls back to the default in two cases. The first is when reading the value throws
     * NumberFormatException. The second is when the value is NaN, infinite or below min. For
     * example, retryDelayMultiplier=0.8 with min 1.0 becomes 1.5.
     */
    private static double getDoubleParamWithMin(Params params, String key, double defaultValue, double min) {
        final double value;
        try {
            value = params.getDoubleParam(key, defaultValue);
        } catch (NumberFormatException e) {
            logger.warnV(
                    e,
                    "Invalid SQL notebook view cache setting %s, using default value %s",
                    key,
                    defaultValue);
            return defaultValue;
        }
        if (!Double.isFinite(value) || value < min) {
            logger.warnV("Invalid SQL notebook view cache setting %s=%s, using default value %s",
                    key,
                    value,
                    defaultValue);
            return defaultValue;
        }
        return value;
    }

    /**
     * Scans every parameter name for the per-type pattern, turns each match into a connection type
     * and reads its boolean back through the rebuilt key. Each matching key yields a distinct type
     * because the prefix and suffix are fixed. The result is an unmodifiable map.
     */
    private static Map<String, Boolean> extractConnectionTypeOverrides(Params params) {
        return params.getAll().keySet().stream()
                .filter(key -> key.startsWith(VIEW_CACHE_KEY_PREFIX + ".connectionType."))
                .filter(key -> key.endsWith(".enabled"))
                .map(SQLNotebookViewCacheSettings::connectionTypeFromKey)
                .collect(Collectors.toUnmodifiableMap(
                        connectionType -> connectionType,
                        connectionType -> params.getBoolParam(connectionTypeReuseViewsKey(connectionType), true)));
    }

    /**
     * Rebuilds the key that connectionTypeFromKey takes apart. It is also used in the resolution
     * log so that the log names the exact key that decided the value.
     */
    private static String connectionTypeReuseViewsKey(String connectionType) {
        return VIEW_CACHE_KEY_PREFIX + ".connectionType." + connectionType + ".enabled";
    }

    private static String connectionTypeFromKey(String key) {
        // Strips the fixed prefix and the ".enabled" suffix. For example,
        // "dku.notebooks.sql.cache.view.connectionType.Snowflake.enabled" becomes "Snowflake".
        return key.substring((VIEW_CACHE_KEY_PREFIX + ".connectionType.").length(), key.length() - ".enabled".length());
    }

}
