package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.pivot.backend.sql.queries.EphemeralView;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.SQLNotebooksDataService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.concurrent.TimeUnit;

/**
 * Handles caching of SQL Notebook query results, using an underlying SQL view created from notebook data
 *
 * Cached views MUST be explicitly dropped.
 */
public class SQLNotebookQueryCacheContext extends CacheContext {

    private EphemeralView viewCache;
    /**
     * Number of getOrCreateView calls not yet matched by releaseViewUsage; dropViewIfExists waits
     * for it to reach zero before dropping.
     */
    private int viewUsageCount = 0;

    private static final DKULogger logger = DKULogger.getLogger("dku.notebooks.sql.pivot.cache");

    /**
     * Return the cached underlying view for a SQL notebook or create a new one if no cache is found.
     * This method is thread safe.
     */
    public synchronized EphemeralView getOrCreateView(String sql, SQLNotebooksDataService.QueryFullIdentifier qfi, SQLConnectionProvider.SQLConnectionData sqlConnectionData, AuthCtx authCtx) throws Exception {
        if (viewCache == null) {
            logger.info("Cache miss, creating view for SQL Notebook query: " + JSON.log(qfi));
            try {
                // If creation throws, viewCache stays null and the count is not incremented, so
                // the next call tries to create the view again.
                viewCache = EphemeralView.createViewFromSQLQuery(sql, qfi, sqlConnectionData, authCtx);
            } catch (Exception e) {
                logger.error("Could not create view for SQL Notebook query: " + JSON.log(qfi), e);
                throw e;
            }
        } else {
            logger.info("Cache hit, reuse cached view for SQL Notebook query: " + JSON.log(qfi));
        }
        // Counted on both hit and miss, so every successful call must be paired with one
        // releaseViewUsage.
        viewUsageCount++;
        return viewCache;
    }

    /**
     * This method must be called to signal that a cached view usage ended
     */
    public synchronized void releaseViewUsage() {
        // Ignores extra releases, for example those from callers whose view was already
        // force-dropped and whose count was reset to zero.
        if (viewUsageCount <= 0) return;
        viewUsageCount--;
        if (viewUsageCount <= 0) {
            // Wakes a dropViewIfExists call blocked in wait, which gives up the monitor while
            // waiting.
            this.notifyAll();
        }
    }

    /**
     * Delete the cached view, wait for current usage to end for up to the given timeout
     */
    public synchronized void dropViewIfExists(long usageReleaseTimeout, TimeUnit usageReleaseTimeoutUnit) throws Exception {
        // drop cached view if non-null
        if (viewCache != null) {
            boolean interrupted = false;
            // Fixed deadline, so spurious wakeups and interrupts do not restart the full timeout.
            long deadlineNanos = System.nanoTime() + usageReleaseTimeoutUnit.toNanos(usageReleaseTimeout);
            while (viewUsageCount > 0) {
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0) break;
                // toMillis rounds down, so a sub-millisecond remainder would become wait(0), which
                // waits with no limit; the minimum of 1 prevents that.
                try {
                    // may spuriously wake up, will recheck viewUsageCount
                    this.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(remainingNanos)));
                } catch (InterruptedException e) {
                    // The interrupt is recorded rather than ending the wait early; the flag is
                    // restored after the view is dropped.
                    interrupted = true;
                }
            }
            if (viewUsageCount > 0) {
                logger.warn("Force dropping SQL notebook view while it is still in use after waiting " + usageReleaseTimeout + " " + usageReleaseTimeoutUnit);
            }
            clearCachedView();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Delete the cached view without waiting for current usage to end
     */
    public synchronized void forceDropViewIfExists() throws Exception {
        // drop cached view if non-null
        if (viewCache != null) {
            clearCachedView();
        }
    }

    private void clearCachedView() throws Exception {
        viewCache.dropView();
        viewCache = null;
        // The count is reset because the view is gone; late releases then hit the zero guard.
        viewUsageCount = 0;
    }

}
