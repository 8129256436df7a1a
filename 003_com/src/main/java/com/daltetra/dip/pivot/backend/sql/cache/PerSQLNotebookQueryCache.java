/*
 * Maps each SQL notebook query identifier to a context holding its view provider, and makes sure a
 * provider's views get cleaned up when its entry leaves the cache. Entries expire after a period
 * without access or when more than 200 are held, and a single daemon thread both runs periodic
 * cache maintenance and carries the graceful cleanups and retries of every CachedViewProvider
 * built here. Removing an entry triggers the provider's cleanup strategy; destroy switches that
 * strategy to immediate mode before stopping the thread.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.server.services.SQLNotebooksDataService;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PerSQLNotebookQueryCache {

    private static final DKULogger logger = DKULogger.getLogger("dku.notebooks.sql.pivot.cache");
    private final SQLNotebookViewCacheSettings settings;
    private final Cache<SQLNotebooksDataService.QueryFullIdentifier, SQLNotebookQueryContext> cache;

    private final ScheduledExecutorService cleanupExecutor;
    /**
     * Read by removal callbacks that can run on the maintenance thread, hence volatile; once set,
     * every later cleanup is immediate.
     */
    private volatile boolean destroying = false;

    public PerSQLNotebookQueryCache(SQLNotebookViewCacheSettings settings) {
        this(
                Ticker.systemTicker(),
                settings
        );
    }

    /**
     * Cache of SQL Notebook query contexts and their view providers
     * @param ticker for tests
     */
    @VisibleForTesting
    PerSQLNotebookQueryCache(Ticker ticker,
                             SQLNotebookViewCacheSettings settings) {
        logger.info("Building SQL notebook query cache with base settings: " + settings);
        this.settings = settings;
        this.cleanupExecutor = DKUExecutors
                .newNamedSingleDaemonThreadExecutor("sql-notebook-query-cache-cleanup");
        // Guava evicts expired entries only during cache operations or cleanUp, and the removal
        // listener runs synchronously on whichever thread triggers the eviction.
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(200)
                .expireAfterAccess(settings.inactivityMinutes(), TimeUnit.MINUTES)
                .ticker(ticker)
                .removalListener(this::onRemoval)
                .build();

        // Periodic cleanUp lets idle entries expire and release their views even when no requests
        // arrive.
        cleanupExecutor.scheduleWithFixedDelay(cache::cleanUp, settings.cleanupPeriodMinutes(), settings.cleanupPeriodMinutes(), TimeUnit.MINUTES);
    }

    private SQLNotebookQueryContext buildQueryContext(String connectionType) {
        SQLNotebookViewCacheSettings effectiveSettings = settings.forConnectionType(connectionType);
        // The per-connection-type settings decide whether views are reused across requests or
        // built per request.
        final ViewProvider viewProvider = effectiveSettings.reuseViews()
                ? new CachedViewProvider(effectiveSettings, cleanupExecutor)
                : new TransientViewProvider();
        logger.infoV("Initializing SQL notebook query context for connectionType=%s with reuseViews=%s and provider=%s",
                connectionType, effectiveSettings.reuseViews(), viewProvider.getClass().getSimpleName());
        return new SQLNotebookQueryContext(viewProvider);
    }

    public SQLNotebookQueryContext getContextFor(SQLNotebooksDataService.QueryFullIdentifier qfi, SQLConnectionProvider.SQLConnectionData sqlConnectionData) {
        // Resolved before the lookup, so a call without a connection type throws even when an
        // entry already exists.
        String connectionType = getConnectionType(sqlConnectionData);
        // A new context, and with it a new provider, is built only when the identifier has no
        // entry yet.
        return cache.asMap().computeIfAbsent(qfi, ignored -> buildQueryContext(connectionType));
    }

    @VisibleForTesting
    void clearInactiveViews() {
        logger.infoV("Clearing temporary views created in sql notebooks not accessed in the last %d minutes.", settings.inactivityMinutes());
        cache.cleanUp();
    }

    private void clearAllViews() {
        logger.info("Clearing all temporary views created in sql notebooks.");
        cache.cleanUp();
        // Entries still present are cleaned but stay in the map.
        cache.asMap().values().forEach(this::cleanup);
    }

    public synchronized void destroy() {
        // Set before shutdownNow because graceful cleanup submits to the executor, which rejects
        // work after shutdown; immediate cleanup drops views on this thread instead.
        destroying = true;
        // shutdownNow also discards any cleanup retries still scheduled.
        cleanupExecutor.shutdownNow();
        clearAllViews();
    }

    private void onRemoval(RemovalNotification<SQLNotebooksDataService.QueryFullIdentifier, SQLNotebookQueryContext> notification) {
        // A null value is skipped since there is no provider to clean.
        if (notification.getValue() != null) {
            logger.infoV("Removing SQL notebook query cache context for %s", JSON.log(notification.getKey()));
            cleanup(notification.getValue());
        }
    }

    private void cleanup(SQLNotebookQueryContext cacheContext) {
        cacheContext.getViewProvider().getCleanupStrategy().ifPresent(cleanupStrategy ->
                cleanupStrategy.cleanup(destroying
                        ? ViewProvider.ViewCleanupStrategy.CleanupMode.IMMEDIATE
                        : ViewProvider.ViewCleanupStrategy.CleanupMode.GRACEFUL)
        );
    }

    private static String getConnectionType(SQLConnectionProvider.SQLConnectionData sqlConnectionData) {
        if (sqlConnectionData != null && sqlConnectionData.getConnection() != null) {
            return sqlConnectionData.getConnection().getType();
        }
        throw new IllegalArgumentException("SQL notebook query cache requires SQLConnectionData with a connection type");
    }
}
