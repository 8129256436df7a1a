/*
 * Buffers LLM interaction log rows in an expiring cache keyed by logger settings id, and writes
 * them to the configured dataset on a scheduled thread pool. start() creates the pool and a
 * periodic cache cleanup; push() and update() do nothing until it has run. Each buffer is changed
 * under a named lock on its settings id, and each write takes a named lock on the target dataset,
 * so writes to one dataset run one at a time. Any removal from the cache (idle expiry, changed or
 * disabled settings, a gone source, stop) cancels that buffer's periodic flush and queues a final
 * flush. stop() invalidates every buffer before shutting the pool down, then waits up to 30
 * seconds.
 */
package com.daltetra.dip.llm.logging;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.streamwrite.CurrentTimestampTargetPartitionComputer;
import com.daltetra.dip.datasets.streamwrite.StreamWriter;
import com.daltetra.dip.datasets.streamwrite.StreamWriterFactory;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Logs LLM interactions into datasets asynchronously.
 *
 * The logger batches logs in buffers (one per logger settings id), which are flushed based on time and volume.
 */
public class LLMInteractionLogProcessor {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.logging.processor");

    /**
     * Idle time, in seconds, after which an unused buffer expires from the cache and is flushed;
     * 900 s is 15 minutes.
     */
    public static final String IDLE_PROCESSOR_LIFESPAN_SECONDS_CONFIG_KEY = "dku.llm.logging.idleProcessorLifespanSeconds";
    public static final int DEFAULT_PROCESSOR_LIFESPAN_SECONDS = 900;

    private static final String BUFFER_MAX_SIZE_BYTES_CONFIG_KEY = "dku.llm.logging.flushBufferMaxSizeBytes";
    /**
     * Hard cap on buffered bytes: a buffer past 100,000,000 bytes is flushed even when its own
     * flushEveryBytes is 0.
     */
    private static final long DEFAULT_BUFFER_MAX_SIZE_BYTES = 100_000_000;

    public static final String PROCESSOR_THREAD_POOL_SIZE_CONFIG_KEY = "dku.llm.logging.processorThreadPoolSize";
    /**
     * Number of pool threads shared by periodic flushes, size-triggered flushes and the cache
     * cleanup task.
     */
    public static final int DEFAULT_PROCESSOR_THREAD_POOL_SIZE = 5;

    private static final int SHUTDOWN_TIMEOUT_SECONDS = 30;

    private final String className = this.getClass().getSimpleName();

    private final DatasetsDAO datasetsDAO;
    private final SavedModelsDAO savedModelsDAO;
    private final TransactionService transactionService;
    private final AuthCtxCreationService authCtxCreationService;
    private final PermissionsService permissionsService;

    private final RowFactory rf = new StreamRowFactory();
    /**
     * Read once at construction, so a changed parameter applies only to a new processor.
     */
    private final long bufferMaxSizeBytes = DKUApp.getParams().getLongParam(BUFFER_MAX_SIZE_BYTES_CONFIG_KEY, DEFAULT_BUFFER_MAX_SIZE_BYTES);

    /**
     * An entry expires once it has gone unread by get or getIfPresent for the idle lifespan. Guava
     * removes entries lazily during other cache calls or cleanUp(), which is why start() schedules
     * a periodic cleanUp(). The removal listener runs on the thread that causes the removal,
     * including inside log() and update() while the buffer lock is held.
     */
    private final Cache<String, LLMInteractionLogBuffer> bufferCache = CacheBuilder.newBuilder()
            .expireAfterAccess(Duration.ofSeconds(DKUApp.getParams().getIntParam(IDLE_PROCESSOR_LIFESPAN_SECONDS_CONFIG_KEY, DEFAULT_PROCESSOR_LIFESPAN_SECONDS)))
            .removalListener(notification -> {
                // The cast is needed because CacheBuilder.newBuilder() yields Object-typed
                // notifications.
                LLMInteractionLogBuffer buffer = (LLMInteractionLogBuffer) notification.getValue();
                logger.debugV("Buffer %s has been removed from cache because of %s", notification.getKey(), notification.getCause());
                // Cancelled first so the evicted buffer gets no more scheduled flushes after the
                // final one queued below.
                buffer.cancelScheduledFlushFuture();
                flushAsync(buffer);
            })
            .build();

    @Nullable
    private volatile ScheduledExecutorService scheduledExecutorService;

    /**
     * Read without locking by push() and update(); volatile so they see stop() clearing it.
     */
    private volatile boolean started = false;

    public LLMInteractionLogProcessor(DatasetsDAO datasetsDAO, SavedModelsDAO savedModelsDAO,TransactionService transactionService, AuthCtxCreationService authCtxCreationService, PermissionsService permissionsService) {
        this.datasetsDAO = datasetsDAO;
        this.savedModelsDAO = savedModelsDAO;
        this.transactionService = transactionService;
        this.authCtxCreationService = authCtxCreationService;
        this.permissionsService = permissionsService;
    }

    /**
     * Synchronized with stop() so the pool is never created and torn down at once; a second call
     * returns without creating another pool.
     */
    synchronized
    public void start() {
        if (started) {
            return;
        }

        logger.info("Starting " + className);

        final int CLEANUP_PERIOD_MN = 5;

        logger.debugV(
                "Scheduling periodic cleanup of LLM interaction log buffers cache every %d minutes, starting in %d minutes",
                CLEANUP_PERIOD_MN,
                CLEANUP_PERIOD_MN
        );

        scheduledExecutorService = Executors.newScheduledThreadPool(
                DKUApp.getParams().getIntParam(PROCESSOR_THREAD_POOL_SIZE_CONFIG_KEY, DEFAULT_PROCESSOR_THREAD_POOL_SIZE),
                new ThreadFactoryBuilder().setNameFormat("LLMInteractionLog-flush-%d").build()
        );

        // The catch keeps one failure from ending the task, since a scheduleWithFixedDelay task
        // whose run throws is never run again.
        scheduledExecutorService.scheduleWithFixedDelay(
                () -> {
                    try {
                        bufferCache.cleanUp();
                    } catch (Exception e) {
                        logger.errorV(e, "Error while cleaning up the LLM interaction log buffers cache");
                    }
                },
                CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN, TimeUnit.MINUTES
        );

        // Set last so push() cannot reach a buffer before the pool that flushes it exists.
        started = true;
    }

    /**
     * Rows pushed before start() or after stop() are dropped; errors are logged, not rethrown, so
     * callers are never disturbed by logging.
     */
    public void push(LLMInteractionLogRow row, LLMInteractionLogProcessorSettings loggerSettings) {
        if (!started) {
            return;
        }

        try {
            log(row, loggerSettings);
        } catch (Exception e) {
            logger.warnV(e, "Error while processing row from LLM %s", loggerSettings.id);
        }
    }

    /**
     * Never creates a buffer: it only evicts an existing one when its settings are disabled or
     * differ, and eviction writes the pending rows with the old settings.
     */
    public void update(LLMInteractionLogProcessorSettings loggerSettings) {
        if (!started) {
            return;
        }

        String key = getBufferKey(loggerSettings);
        if (StringUtils.isBlank(key)) {
            logger.warn("Skipping LLM interaction log processing because logger settings id is blank");
            return;
        }

        try (AutoCloseableLock ignored = NamedLock.acquire(getBufferLockName(loggerSettings))) {
            LLMInteractionLogBuffer buffer = bufferCache.getIfPresent(key);
            // An empty branch marks the case where nothing is cached, so no eviction is needed.
            if (buffer == null) {
                // Nothing to flush
            } else if (!loggerSettings.isValidForLogging() || !buffer.settings.hasSameBufferSettings(loggerSettings)) {
                bufferCache.invalidate(key);
            }
        } catch (Exception e) {
            logger.warnV(e, "Error while processing row from LLM %s", loggerSettings.id);
        }
    }

    /**
     * All steps run under the buffer's named lock, so an offer cannot interleave with a settings
     * swap or invalidateBufferIfCurrent for the same id.
     */
    private void log(LLMInteractionLogRow row, LLMInteractionLogProcessorSettings loggerSettings) throws ExecutionException {
        String key = getBufferKey(loggerSettings);
        try (AutoCloseableLock ignored = NamedLock.acquire(getBufferLockName(loggerSettings))) {
            // We only need a buffer if logging is enabled
            if (!loggerSettings.isValidForLogging()) {
                // Rows already buffered are still written, because invalidation triggers the
                // removal listener's final flush.
                bufferCache.invalidate(key);
                return;
            }

            LLMInteractionLogBuffer buffer = getOrCreateBuffer(loggerSettings);

            // Has new config?
            if (!buffer.settings.hasSameBufferSettings(loggerSettings)) {
                logger.debugV("Invalidating LLM Interaction Log buffer %s because settings have changed", buffer.settingsId);
                bufferCache.invalidate(key);
                // The old buffer is flushed by the listener to its own dataset, and the new row
                // goes into a fresh buffer with the new settings.
                buffer = getOrCreateBuffer(loggerSettings);
            }

            long byteCountAfter = buffer.offer(row);

            // Triggers are tried in order and at most one flush is queued. Example:
            // flushEveryBytes 1000 and 1200 bytes after the offer queue a flush on the second
            // branch; with flushEveryBytes 0 that branch is skipped and only the 100,000,000 byte
            // cap applies. The buffer stays cached, and rows offered before the pool thread drains
            // it are written in the same batch.
            if (buffer.isFull()) {
                logger.debugV("Flushing buffer %s (queue full)", buffer.settingsId);
                flushAsync(buffer);
            } else if (loggerSettings.flushEveryBytes > 0 && byteCountAfter > loggerSettings.flushEveryBytes) {
                logger.debugV("Flushing buffer %s (flushEveryBytes reached)", buffer.settingsId);
                flushAsync(buffer);
            } else if (byteCountAfter > bufferMaxSizeBytes) {
                logger.debugV("Flushing buffer %s (flushBufferMaxSizeBytes reached)", buffer.settingsId);
                flushAsync(buffer);
            }
        }
    }

    /**
     * Guava runs the loader at most once per absent key, so periodic flushing starts once per new
     * buffer; a failing loader surfaces as ExecutionException. Each get also counts as an access
     * and resets idle expiry.
     */
    private LLMInteractionLogBuffer getOrCreateBuffer(LLMInteractionLogProcessorSettings loggerSettings) throws ExecutionException {
        String key = getBufferKey(loggerSettings);
        return bufferCache.get(key, () -> {
            LLMInteractionLogBuffer newBuffer = new LLMInteractionLogBuffer(loggerSettings);
            startPeriodicFlushing(newBuffer);
            logger.debugV("New LLM Interaction Log buffer %s has been added to cache", key);
            return newBuffer;
        });
    }

    /**
     * Returns the buffer key for the given logger settings: the settings id.
     */
    private static String getBufferKey(LLMInteractionLogProcessorSettings loggerSettings) {
        return loggerSettings.id;
    }

    /**
     * Synchronized with start(); returns at once when not started.
     */
    synchronized
    public void stop() {
        if (!started || scheduledExecutorService == null) {
            return;
        }

        logger.info("Stopping " + className);
        // Cleared first so push() and update() stop touching buffers while they are being flushed.
        started = false;

        try {
            // Stop the cleanup task and flush all buffers async
            bufferCache.invalidateAll();
            // The order matters: invalidateAll has already queued a final flush per buffer while
            // the pool still accepted tasks, and shutdown() lets those queued tasks run while
            // periodic tasks stop by default.
            scheduledExecutorService.shutdown();
            // Wait for async flushing to complete
            boolean hasFinished = scheduledExecutorService.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!hasFinished) {
                logger.warnV("[Shutdown] Could not finish to flush the buffers before timeout of %d seconds", SHUTDOWN_TIMEOUT_SECONDS);
                // shutdownNow interrupts running flushes, and flush() waits for its dataset lock
                // interruptibly, so a thread waiting there gives up.
                List<Runnable> unfinishedTasks = scheduledExecutorService.shutdownNow();
                logger.warnV("[Shutdown] %d tasks have been discarded", unfinishedTasks.size());
            }
        } catch (InterruptedException e) {
            logger.warn("[Shutdown] Could not finish to flush the buffers because of interruption", e);
            scheduledExecutorService.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, for the calling thread's
            // owner.
            Thread.currentThread().interrupt();
        } finally {
            // Cleared even on failure, so later evictions queue nothing and new buffers schedule
            // no periodic flush.
            scheduledExecutorService = null;
            logger.info(className + " stopped");
        }
    }

    /**
     * Flush the buffer using the flushing thread pool.
     */
    private void flushAsync(LLMInteractionLogBuffer buffer) {
        // Skipping instead of submitting avoids the RejectedExecutionException a shut-down
        // executor would throw. The executor is read once since stop() may clear it concurrently.
        ScheduledExecutorService executor = scheduledExecutorService;
        if (executor != null && !executor.isShutdown()) {
            try {
                executor.execute(() -> flush(buffer));
            } catch (RejectedExecutionException e) {
                logger.debugV("Skipping async flush of buffer %s because the executor is shut down", buffer.settingsId);
            }
        }
    }

    /**
     * The dataset lock makes periodic and size-triggered flushes of one buffer, and flushes of
     * buffers sharing a dataset, run one at a time. Errors are logged and not rethrown, so a
     * periodic task keeps its schedule after a failed write.
     */
    private void flush(LLMInteractionLogBuffer buffer) {
        String lockName = getDatasetLockName(buffer.settings.datasetLoc);
        try (AutoCloseableLock ignored = NamedLock.acquireInterruptibly(lockName)) {
            logger.debugV("Flushing buffer %s to dataset %s", buffer.settingsId, buffer.settings.datasetLoc);
            flushOrError(buffer);
        } catch (Exception e) {
            logger.errorV(e, "Error during flushing buffer %s", buffer.settingsId);
        }
        logger.debugV("Flush of buffer %s complete", buffer.settingsId);
    }

    private static String getBufferLockName(LLMInteractionLogProcessorSettings settings) {
        String key = getBufferKey(settings);
        // The separate prefixes keep buffer locks and dataset locks in different name spaces even
        // if an id equals a dataset name.
        return "llm.logging.processor.buffer." + key;
    }

    private static String getDatasetLockName(DatasetLocUtils.DatasetLoc loc) {
        return "llm.logging.processor.dataset." + loc.getFullName();
    }

    private void flushOrError(LLMInteractionLogBuffer buffer) throws Exception {
        // An empty buffer returns before any dataset, user or permission lookup.
        if (buffer.isEmpty()) {
            return;
        }

        final LLMInteractionLogProcessorSettings settings = buffer.settings;

        if (StringUtils.isEmpty(settings.writeLogsAsUser)) {
            throw ErrorContext.icef("No user defined to write LLM interaction logs in settings %s.", settings.id);
        }

        SerializedDataset sd;
        AuthCtx authCtx;
        // The dataset, the writing user's auth context and the WRITE_DATA check are resolved in
        // one read transaction, closed before the write starts.
        try (Transaction ignored = transactionService.beginRead()) {
            sd = datasetsDAO.getMandatoryUnsafe(settings.datasetLoc);
            authCtx = authCtxCreationService.create(settings.writeLogsAsUser);
            permissionsService.checkDatasetPrivileges(authCtx, settings.datasetLoc, Privileges.DatasetLevelPrivilegeType.WRITE_DATA);
        }
        Dataset dataset = Dataset.fromSerializedUnsafe(sd);
        String sourceId = this.getClass().getSimpleName();

        // The handler and writer are built for the configured user, and both are closed when the
        // block exits, the writer first.
        try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset);
             StreamWriter streamWriter = StreamWriterFactory.build(
                     authCtx,
                     handler,
                     sourceId,
                     0,
                     CurrentTimestampTargetPartitionComputer.ComputationTimezone.UTC)) {
            ColumnFactory cf = new StreamColumnFactory();
            streamWriter.setColumnFactory(cf);

            int rowsInError = 0;
            // Draining happens only after the handler and writer were built, so if building them
            // throws, the rows stay buffered for the next flush.
            List<LLMInteractionLogRow> rowsToWrite = buffer.drain();
            for (LLMInteractionLogRow logRow : rowsToWrite) {
                // A row that fails to convert or append is counted and skipped, not retried, since
                // it was already drained.
                try {
                    Row row = convertToRow(logRow, cf);
                    streamWriter.append(row);
                } catch(Exception e) {
                    logger.debug("Error during writing of row", e);
                    rowsInError++;
                }
            }

            if (rowsInError > 0) {
                logger.warnV("Could not write %d rows due to errors.", rowsInError);
            }
        }
    }

    /**
     * Every column is written, even null ones, so each row has the same shape; the log time is
     * taken when the row is converted, not when the interaction happened.
     */
    private Row convertToRow(LLMInteractionLogRow interactionRow, ColumnFactory cf) {
        final long logTime = System.currentTimeMillis();

        Row ret = rf.row()
                .with(cf, LLMInteractionLogColumn.BEGIN_TIME.key, interactionRow.beginTime)
                .with(cf, LLMInteractionLogColumn.END_TIME.key, interactionRow.endTime)
                .with(cf, LLMInteractionLogColumn.INPUT_MESSAGES.key, interactionRow.inputMessages)
                .with(cf, LLMInteractionLogColumn.RESPONSE.key, interactionRow.response)
                .with(cf, LLMInteractionLogColumn.STATUS.key, interactionRow.status)
                .with(cf, LLMInteractionLogColumn.TRAJECTORY.key, interactionRow.trajectory)
                .with(cf, LLMInteractionLogColumn.TRACE.key, interactionRow.trace)
                .with(cf, LLMInteractionLogColumn.ERROR_RESPONSE.key, interactionRow.errorMessage)
                .with(cf, LLMInteractionLogColumn.CONVERSATION_ID.key, interactionRow.conversationId)
                .with(cf, LLMInteractionLogColumn.PARENT_CONVERSATION_ID.key, interactionRow.parentConversationId)
                .with(cf, LLMInteractionLogColumn.MESSAGE_ID.key, interactionRow.messageId)
                .with(cf, LLMInteractionLogColumn.PARENT_MESSAGE_ID.key, interactionRow.parentMessageId)
                .with(cf, LLMInteractionLogColumn.AUTH_IDENTIFIER.key, interactionRow.authIdentifier)
                .with(cf, LLMInteractionLogColumn.AUTH_SOURCE.key, interactionRow.authSource)
                .with(cf, LLMInteractionLogColumn.USER.key, interactionRow.user)
                .with(cf, LLMInteractionLogColumn.CRU_CONTEXT.key, interactionRow.cruContext)
                .with(cf, LLMInteractionLogColumn.CALLER_PROJECT_KEY.key, interactionRow.callerProjectKey)
                .with(cf, LLMInteractionLogColumn.LLM_RAW_QUERY.key, interactionRow.llmRawQuery)
                .with(cf, LLMInteractionLogColumn.LLM_RAW_OUTPUT.key, interactionRow.llmRawResponse)
                .with(cf, LLMInteractionLogColumn.AGENT_ID.key, interactionRow.agentId)
                .with(cf, LLMInteractionLogColumn.AGENT_VERSION.key, interactionRow.agentVersion)
                .with(cf, LLMInteractionLogColumn.AGENT_TYPE.key, interactionRow.agentType)
                .with(cf, LLMInteractionLogColumn.LOG_TIME.key, DKUDateUtils.isoFormatUTC(logTime));

        // durationMs is boxed, so the null case is written explicitly instead of unboxing, which
        // would throw.
        if (interactionRow.durationMs == null) {
            ret.with(cf, LLMInteractionLogColumn.DURATION.key, null);
        } else {
            ret.with(cf, LLMInteractionLogColumn.DURATION.key, interactionRow.durationMs.longValue());
        }
        return ret;
    }

    /**
     * Runs inside the cache loader, so only new buffers schedule it; with flushEveryS 0 or no
     * pool, the buffer is written only on size triggers or eviction. With a fixed delay,
     * flushEveryS 60 and a 5 s write, runs start about 65 s apart.
     */
    private void startPeriodicFlushing(LLMInteractionLogBuffer buffer) {
        LLMInteractionLogProcessorSettings settings = buffer.settings;
        if (settings.flushEveryS > 0 && scheduledExecutorService != null) {
            // Flush the buffer to the dataset every "flushEveryS" seconds.
            ScheduledFuture<?> scheduledFlushFuture = scheduledExecutorService.scheduleWithFixedDelay(
                    () -> {
                        // The source is rechecked on every tick; invalidation fires the listener,
                        // which cancels this future and queues the final flush.
                        if (mustInvalidateBufferBecauseSourceIsGone(buffer)) {
                            invalidateBufferIfCurrent(buffer, "source agent, version, or project no longer exists");
                            return;
                        }

                        logger.debugV("Performing periodic flush for buffer %s", buffer.settingsId);
                        flush(buffer);
                    },
                    settings.flushEveryS, settings.flushEveryS, TimeUnit.SECONDS
            );
            // Kept on the buffer so the removal listener can cancel it.
            buffer.setScheduledFlushFuture(scheduledFlushFuture);
        }
    }

    /**
     * Only buffers with both an agent location and a non-blank version are checked. A missing
     * saved model or version means the source is gone. A failed lookup returns false, so a
     * transient error never stops logging.
     */
    private boolean mustInvalidateBufferBecauseSourceIsGone(LLMInteractionLogBuffer buffer) {
        LLMInteractionLogProcessorSettings settings = buffer.settings;
        if (settings.agentLoc == null || StringUtils.isBlank(settings.agentVersion)) {
            return false;
        }

        try (Transaction ignored = transactionService.beginRead()) {
            SavedModel sm = savedModelsDAO.getOrNullUnsafe(settings.agentLoc);
            return sm == null || sm.getVersion(settings.agentVersion).isEmpty();
        } catch (Exception e) {
            logger.warnV(e, "Failed to check source existence for buffer %s. Keeping periodic flushing enabled.", buffer.settingsId);
            return false;
        }
    }

    /**
     * The identity check matters because the id may by now map to a newer buffer made after a
     * settings change, and that buffer must not be evicted by a stale periodic task; the buffer
     * lock keeps log() from swapping buffers meanwhile.
     */
    private void invalidateBufferIfCurrent(LLMInteractionLogBuffer buffer, String reason) {
        String key = buffer.settingsId;
        try (AutoCloseableLock ignored = NamedLock.acquire(getBufferLockName(buffer.settings))) {
            LLMInteractionLogBuffer current = bufferCache.getIfPresent(key);
            if (current == buffer) {
                logger.infoV("Invalidating LLM interaction log buffer %s because %s", key, reason);
                bufferCache.invalidate(key);
            }
        } catch (Exception e) {
            logger.warnV(e, "Failed to invalidate stale LLM interaction log buffer %s", key);
        }
    }
}
