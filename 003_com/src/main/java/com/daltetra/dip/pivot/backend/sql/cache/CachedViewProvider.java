/*
 * Keeps at most one database view alive per provider and hands out counted handles to it, creating
 * the view on the first request and reusing it until a cleanup drops it. Access to the view, the
 * usage count and the identifier goes through this object's monitor, and dropViewIfExists waits on
 * that monitor until closing handles bring the count to zero or a deadline passes. Graceful
 * cleanup runs on the shared executor and, if the drop throws, reschedules itself with the
 * back-off delays; immediate cleanup drops the view on the caller's thread without waiting for
 * handles. A successful drop resets the view, count and back-off together.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.pivot.backend.sql.queries.EphemeralView;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.SQLNotebooksDataService;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CachedViewProvider implements ViewProvider, ViewProvider.ViewCleanupStrategy {

    private static final DKULogger logger = DKULogger.getLogger("dku.notebooks.sql.pivot.view.cache");

    private final long cleanupWaitTimeoutMillis;
    private final int dropTimeoutSeconds;

    private final ScheduledExecutorService cleanupExecutor;
    private final BackOffStrategy.BackOffNoException cleanupRetryBackOff;

    // State of the last view created
    private EphemeralView viewCache;
    private SQLNotebooksDataService.QueryFullIdentifier cachedQueryFullIdentifier;

    // Number of open handles to the said view
    private int viewUsageCount = 0;

    /**
     * Minute settings are converted to milliseconds for the back-off, so 2 minutes becomes 120000
     * ms; Math.toIntExact throws ArithmeticException for anything above Integer.MAX_VALUE
     * milliseconds, roughly 35791 minutes.
     */
    public CachedViewProvider(SQLNotebookViewCacheSettings settings, ScheduledExecutorService cleanupExecutor) {
        this(
                settings,
                cleanupExecutor,
                BackOffStrategy.expBackOff(
                        Math.toIntExact(TimeUnit.MINUTES.toMillis(settings.initialRetryDelayMinutes())),
                        Math.toIntExact(TimeUnit.MINUTES.toMillis(settings.maxRetryDelayMinutes())),
                        settings.retryDelayMultiplier(),
                        Math.toIntExact(TimeUnit.MINUTES.toMillis(settings.retryTimeoutMinutes()))
                ).buildNoException()
        );
    }

    /**
     * Lets a back-off be injected so retry delays can be controlled directly.
     */
    @VisibleForTesting
    CachedViewProvider(SQLNotebookViewCacheSettings settings,
                       ScheduledExecutorService cleanupExecutor,
                       BackOffStrategy.BackOffNoException cleanupRetryBackOff) {
        this.cleanupWaitTimeoutMillis = settings.cleanupWaitTimeoutMillis();
        this.dropTimeoutSeconds = settings.dropTimeoutSeconds();
        this.cleanupExecutor = cleanupExecutor;
        this.cleanupRetryBackOff = cleanupRetryBackOff;
    }

    /**
     * On a miss the count is raised only if creation succeeds, so a failed creation leaves the
     * provider empty and the next call tries again; on a hit the cached view is returned whatever
     * sql or qfi is passed.
     */
    @Override
    public synchronized ViewHandle getViewHandle(String sql, SQLNotebooksDataService.QueryFullIdentifier qfi, SQLConnectionProvider.SQLConnectionData sqlConnectionData, AuthCtx authCtx) throws Exception {
        if (viewCache == null) {
            logger.info("Cache miss, creating view for SQL Notebook query: " + JSON.log(qfi));
            try {
                viewCache = EphemeralView.createViewFromSQLQuery(sql, qfi, sqlConnectionData, authCtx);
                cachedQueryFullIdentifier = qfi;
            } catch (Exception e) {
                logger.error("Could not create view for SQL Notebook query: " + JSON.log(qfi), e);
                throw e;
            }
        } else {
            logger.info("Cache hit, reuse cached view for SQL Notebook query: " + JSON.log(qfi));
        }
        viewUsageCount++;
        final EphemeralView handleView = viewCache;
        return new ViewHandle() {
            private boolean closed = false;
            @Override
            public EphemeralView getView() {
                return viewCache;
            }
            @Override
            public void close() throws Exception {
                synchronized (CachedViewProvider.this) {
                    // A handle whose view was already dropped or replaced releases nothing,
                    // because clearCachedView already set the count to zero; the closed flag makes
                    // repeated close calls have no effect.
                    if (closed || viewCache != handleView) {
                        closed = true;
                        return;
                    }
                    closed = true;
                    releaseViewUsage();
                }
            }
        };
    }

    @Override
    public Optional<ViewCleanupStrategy> getCleanupStrategy() {
        return Optional.of(this);
    }

    private synchronized void releaseViewUsage() {
        // Keeps the count from going negative.
        if (viewUsageCount <= 0) {
            return;
        }
        viewUsageCount--;
        if (viewUsageCount <= 0) {
            // Wakes any dropViewIfExists call waiting on this monitor for the last handle to
            // close.
            this.notifyAll();
        }
    }

    @Override
    public void cleanup(CleanupMode mode) {
        switch (mode) {
            case IMMEDIATE:
                forceCleanup();
                break;
            case GRACEFUL:
                submitGracefulCleanup();
                break;
        }
    }

    private void submitGracefulCleanup() {
        try {
            // A rejected submission is only logged, and the view then stays cached.
            cleanupExecutor.submit(this::gracefullyCleanupNow);
        } catch (RejectedExecutionException e) {
            logger.warn("Failed to submit SQL notebook view cleanup task: " + JSON.log(cachedQueryFullIdentifier), e);
        }
    }

    private void gracefullyCleanupNow() {
        logger.info("Clearing view associated with SQL notebook query: " + JSON.log(cachedQueryFullIdentifier));
        try {
            dropViewIfExists(cleanupWaitTimeoutMillis, TimeUnit.MILLISECONDS);
            logger.info("Successfully cleared view associated with SQL notebook query: " + JSON.log(cachedQueryFullIdentifier));
        } catch (Exception e) {
            logger.error("Failed clearing view associated with SQL notebook query: " + JSON.log(cachedQueryFullIdentifier), e);
            // Only a throwing drop is retried; reaching the wait deadline with handles still open
            // still drops the view.
            scheduleCleanupRetry();
        }
    }

    private void forceCleanup() {
        logger.info("Force clearing view associated with SQL notebook query: " + JSON.log(cachedQueryFullIdentifier));
        try {
            forceDropViewIfExists();
            logger.info("Successfully force cleared view associated with SQL notebook query: " + JSON.log(cachedQueryFullIdentifier));
        } catch (Exception e) {
            logger.error("Failed force clearing view associated with SQL notebook query: " + JSON.log(cachedQueryFullIdentifier), e);
        }
    }

    private void scheduleCleanupRetry() {
        // Each call advances the back-off, so delays grow by the multiplier up to the maximum
        // until the retry timeout is reached.
        long retryDelayMillis = cleanupRetryBackOff.nextBackOffMillis();
        // -1 means the back-off gave up
        if (retryDelayMillis == -1L) {
            logger.error("Abandoning cleanup for SQL notebook view after timeout: " + JSON.log(cachedQueryFullIdentifier));
            return;
        }

        try {
            logger.info("Scheduling cleanup retry of SQL notebook view for qfi: " + JSON.log(cachedQueryFullIdentifier) + " with delay: " + retryDelayMillis + "(ms)");
            cleanupExecutor.schedule(
                    this::gracefullyCleanupNow,
                    retryDelayMillis,
                    TimeUnit.MILLISECONDS
            );
        } catch (RejectedExecutionException e) {
            logger.warn("Failed to schedule retry for SQL notebook view cleanup: " + JSON.log(cachedQueryFullIdentifier), e);
        }
    }

    private synchronized void dropViewIfExists(long usageReleaseTimeout, TimeUnit usageReleaseTimeoutUnit) throws Exception {
        if (viewCache == null) {
            return;
        }
        boolean interrupted = false;
        final EphemeralView view = viewCache;
        // Based on nanoTime so wall-clock changes do not move the deadline.
        long deadlineNanos = System.nanoTime() + usageReleaseTimeoutUnit.toNanos(usageReleaseTimeout);
        // wait releases the monitor, letting close and releaseViewUsage run and lower the count;
        // the loop also stops if another drop replaced the view.
        while (viewCache == view && viewUsageCount > 0) {
            long remainingNanos = deadlineNanos - System.nanoTime();
            if (remainingNanos <= 0) {
                break;
            }
            try {
                // Rounds up to at least 1 ms because wait(0) would block with no timeout; for
                // example 400000 ns left converts to 0 ms and becomes 1.
                this.wait(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos)));
            } catch (InterruptedException e) {
                // The interrupt is remembered and the wait resumed, so the drop still happens
                // before the flag is restored.
                interrupted = true;
            }
        }

        if (viewCache != view) {
            // Another cleanup already dropped the view this call was waiting for.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return;
        }

        if (viewUsageCount > 0) {
            logger.warn("Force dropping SQL notebook view while it is still in use after waiting " + usageReleaseTimeout + " " + usageReleaseTimeoutUnit);
        }

        clearCachedView(dropTimeoutSeconds);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void forceDropViewIfExists() throws Exception {
        if (viewCache == null) {
            return;
        }
        // Drops without waiting for open handles.
        clearCachedView(0);
    }

    /**
     * Called only while holding the monitor. State is cleared only after dropView returns, so a
     * throwing drop keeps the view cached for the next retry; resetting the back-off makes a later
     * cleanup cycle start from the initial delay.
     */
    private void clearCachedView(int timeoutSeconds) throws Exception {
        viewCache.dropView(timeoutSeconds);
        viewCache = null;
        cachedQueryFullIdentifier = null;
        viewUsageCount = 0;
        cleanupRetryBackOff.reset();
    }

}
