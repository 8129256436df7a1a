/*
 * Holds at most one view, created on the first getOrCreateView call, and counts how many callers
 * are still using it. Every method locks this object, so creation, counting and dropping never
 * overlap. dropViewIfExists blocks until that count falls to zero, then drops the view. Each
 * successful getOrCreateView must be matched by exactly one releaseViewUsage; otherwise
 * dropViewIfExists waits forever.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.pivot.backend.sql.queries.EphemeralView;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.SQLNotebooksDataService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/**
 * A cache context used to store a previously created view, so that it can be
 * reused instead of being recreated for every query.
 */
public class SQLNotebookQueryCacheContext extends CacheContext {
    private EphemeralView viewCache;
    private int viewUsageCount = 0;

    private static final DKULogger logger = DKULogger.getLogger("dku.notebooks.sql.pivot.cache");


    /**
     * On a cache hit the arguments are only logged, so the cached view is returned even if sql
     * differs from the query that created it. If creation throws, the count is not incremented and
     * viewCache stays null, so the next call tries again.
     */
    public synchronized EphemeralView getOrCreateView(
            String sql,
            SQLNotebooksDataService.QueryFullIdentifier qfi,
            SQLConnectionProvider.SQLConnectionData sqlConnectionData,
            AuthCtx authCtx) throws Exception {
        if(viewCache == null) {
            logger.info("Cache miss, creating view for SQL Notebook query: " + JSON.log(qfi));
            try {
                viewCache = EphemeralView.createViewFromSQLQuery(sql, qfi, sqlConnectionData, authCtx);
            } catch (Exception e) {
                logger.error("Could not create view for SQL Notebook query: " + JSON.log(qfi), e);
                throw e;
            }
        } else {
            logger.info("Cache hit, reuse cached view for SQL Notebook query: " + JSON.log(qfi));
        }
        ++viewUsageCount;
        return viewCache;
    }

    public synchronized void releaseViewUsage() {
        // Extra release calls are ignored, so the count never goes negative.
        if(viewUsageCount <= 0) return;
        --viewUsageCount;
        if(viewUsageCount <= 0) {
            // Wakes any thread blocked in dropViewIfExists so it can recheck the count.
            notifyAll();
        }
    }

    public synchronized void dropViewIfExists() throws Exception {
        if(viewCache != null) {
            boolean interrupted = false;
            while (viewUsageCount > 0) {
                try {
                    // wait() releases the monitor, which lets releaseViewUsage run; the loop
                    // rechecks the count after every wake-up, including spurious ones.
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt does not abort the drop; it is remembered and restored on the
                    // thread once the view is dropped.
                    interrupted = true;
                }
            }
            clearCachedView();
            if(interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * If dropView throws, viewCache keeps the old view and the exception reaches the caller of
     * dropViewIfExists.
     */
    private void clearCachedView() throws Exception {
        viewCache.dropView();
        viewCache = null;
        viewUsageCount = 0;
    }
}
