/*
 * Rows pushed for a logger settings id are collected in a per-id buffer held in an access-expiring
 * cache and written to that settings' dataset by tasks on one shared scheduled thread pool. A
 * flush is queued when the buffer reports full, when a byte threshold is crossed, on a per-buffer
 * fixed-delay schedule, or whenever the cache entry is removed. start() must run before push() or
 * update() do anything, and stop() evicts every buffer so that each gets a final flush before the
 * pool drains. A per-id named lock serializes buffer state changes, while flushes take a write
 * lock on the target dataset.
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
import com.daltetra.dip.datasets.DatasetAccessCoordinationService;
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

import org.jspecify.annotations.Nullable;

/**
 * Receives LLM interaction log rows, batches them, and flushes them to their destination datasets
 */
public class LLMInteractionLogProcessor {
    /**
     * Read once in the constructor and used as the cache's expire-after-access time, so a buffer
     * that gets no push for this long is evicted and flushed; the default is 900 seconds.
     */
    public static final String IDLE_PROCESSOR_LIFESPAN_SECONDS_CONFIG_KEY = "dku.llm.logging.idleProcessorLifespanSeconds";
    public static final int DEFAULT_PROCESSOR_LIFESPAN_SECONDS = 15 * 60; // 15 minutes
    /** maximal memory use for each buffer before a flush is triggered */
    private static final String BUFFER_MAX_SIZE_BYTES_CONFIG_KEY = "dku.llm.logging.flushBufferMaxSizeBytes";
    /**
     * Default of 100,000,000 bytes, compared with the byte count returned by offer(); it still
     * applies when a settings' own flushEveryBytes is 0.
     */
    private static final long DEFAULT_BUFFER_MAX_SIZE_BYTES = 100 * 1000 * 1000;
    /**
     * One pool runs the cache cleanup task, every per-buffer periodic flush and every triggered
     * flush, so this size caps how many of them run at once.
     */
    public static final String PROCESSOR_THREAD_POOL_SIZE_CONFIG_KEY = "dku.llm.logging.processorThreadPoolSize";
    public static final int DEFAULT_PROCESSOR_THREAD_POOL_SIZE = 5;
    /**
     * Longest time stop() waits for queued flushes before discarding what remains.
     */
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 30;
    /**
     * Lock names are this prefix plus the settings id, so settings id "abc" locks on
     * "llm.logging.processor.bufferState.abc" and different ids never block each other.
     */
    private static final String BUFFER_STATE_LOCK_PREFIX = "llm.logging.processor.bufferState.";

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.logging.processor");
    private final String className = getClass().getSimpleName();

    private final DatasetsDAO datasetsDAO;
    private final SavedModelsDAO savedModelsDAO;
    private final TransactionService transactionService;
    private final AuthCtxCreationService authCtxCreationService;
    private final PermissionsService permissionsService;
    private final DatasetAccessCoordinationService datasetAccessCoordinationService;
    /**
     * Shared by every convertToRow() call.
     */
    private final RowFactory rf = new StreamRowFactory();

    private final long bufferMaxSizeBytes;

    /** Cache buffers by id. Expired buffers will be automatically flushed before eviction. */
    private final Cache<String, LLMInteractionLogBuffer> bufferCache;

    /**
     * Null before start() and after stop(); volatile so flushAsync() and startPeriodicFlushing()
     * see a pool that stop() has cleared.
     */
    private volatile @Nullable ScheduledExecutorService scheduledExecutorService;

    /**
     * Gate for push() and update(); set last in start() and first in stop().
     */
    private volatile boolean started;

    public LLMInteractionLogProcessor(DatasetsDAO datasetsDAO, SavedModelsDAO savedModelsDAO, TransactionService transactionService,
                                      AuthCtxCreationService authCtxCreationService, PermissionsService permissionsService,
                                      DatasetAccessCoordinationService datasetAccessCoordinationService) {
        this.bufferMaxSizeBytes = DKUApp.getParams().getLongParam(BUFFER_MAX_SIZE_BYTES_CONFIG_KEY,
                DEFAULT_BUFFER_MAX_SIZE_BYTES);
        // Guava runs removal listeners on the thread doing the cache operation, so this can run
        // while log() or update() hold the named lock, and it fires for explicit invalidation,
        // invalidateAll() and expiry alike.
        this.bufferCache = CacheBuilder.newBuilder()
                .expireAfterAccess(Duration.ofSeconds(DKUApp.getParams().getIntParam(IDLE_PROCESSOR_LIFESPAN_SECONDS_CONFIG_KEY, DEFAULT_PROCESSOR_LIFESPAN_SECONDS)))
                .removalListener(processorListener -> {
                    var buffer = (LLMInteractionLogBuffer) processorListener.getValue();
                    logger.debugV("Buffer %s has been removed from cache because of %s", processorListener.getKey(), processorListener.getCause());
                    // Cancelling first stops the evicted buffer's periodic task from flushing a
                    // buffer that is no longer reachable through the cache.
                    buffer.cancelScheduledFlushFuture();
                    // If the pool is null or shut down, flushAsync() does nothing and the evicted
                    // buffer's rows are not written.
                    flushAsync(buffer);
                })
                .build();

        this.datasetsDAO = datasetsDAO;
        this.savedModelsDAO = savedModelsDAO;
        this.transactionService = transactionService;
        this.authCtxCreationService = authCtxCreationService;
        this.permissionsService = permissionsService;
        this.datasetAccessCoordinationService = datasetAccessCoordinationService;
    }

    /**
     * Synchronized with stop() and a no-op when already started; each start creates a new pool
     * because stop() discards the old one.
     */
    public synchronized void start() {
        if (this.started) {
            return;
        }
        logger.info("Starting " + className);

        // The cache only expires entries on normal usage. This flushes pending buffers
        // after LIFESPAN inactivity when there are no more usage of the cache after this period.
        final int CLEANUP_PERIOD_MN = 5;
        logger.debugV("Scheduling periodic cleanup of LLM interaction log buffers cache every %d minutes, starting in %d minutes",
                CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN);
        scheduledExecutorService = Executors.newScheduledThreadPool(
                DKUApp.getParams().getIntParam(PROCESSOR_THREAD_POOL_SIZE_CONFIG_KEY, DEFAULT_PROCESSOR_THREAD_POOL_SIZE),
                new ThreadFactoryBuilder().setNameFormat("LLMInteractionLog-flush-%d").build());
        // The exception is caught because a scheduleWithFixedDelay task that throws is never run
        // again.
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            try {
                bufferCache.cleanUp();
            } catch (Exception e) {
                logger.errorV(e, "Error while cleaning up the LLM interaction log buffers cache");
            }
        }, CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN, TimeUnit.MINUTES);

        this.started = true;
    }

    /**
     * Rows are silently dropped before start() or after stop(); any failure is logged and never
     * reaches the caller.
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
     * Only acts on a buffer that already exists and never creates one; evicting it through the
     * cache makes the removal listener flush its rows with the old settings.
     */
    public void update(LLMInteractionLogProcessorSettings loggerSettings) {
        if (!started) {
            return;
        }

        String key = getBufferKey(loggerSettings);
        // A blank id is refused here before any lock is taken.
        if (StringUtils.isBlank(key)) {
            logger.warn("Skipping LLM interaction log processing because logger settings id is blank");
            return;
        }
        // Same lock as log(), so an eviction here cannot interleave with a row being offered to
        // the same buffer.
        try (var ignored = NamedLock.acquire(getBufferStateLockName(loggerSettings))) {
            var buffer = bufferCache.getIfPresent(key);
            if (buffer == null) {
                return;
            }
            if (!loggerSettings.isValidForLogging() || !buffer.settings.hasSameBufferSettings(loggerSettings)) {
                bufferCache.invalidate(key);
            }
        } catch (Exception e) {
            logger.warnV(e, "Error while processing row from LLM %s", loggerSettings.id);
        }
    }

    /**
     * Runs entirely under the per-id lock, so validity check, buffer replacement, offer and flush
     * decision happen as one step for that id.
     */
    private void log(LLMInteractionLogRow row, LLMInteractionLogProcessorSettings loggerSettings) throws ExecutionException {
        String key = getBufferKey(loggerSettings);
        try (var ignored = NamedLock.acquire(getBufferStateLockName(loggerSettings))) {
            if (!loggerSettings.isValidForLogging()) {
                // Settings no longer valid for logging: evict the buffer
                bufferCache.invalidate(key);
                return;
            }
            // The cached buffer may have been created from earlier settings for the same id, hence
            // the comparison below.
            LLMInteractionLogBuffer buffer = getOrCreateBuffer(loggerSettings);
            if (!buffer.settings.hasSameBufferSettings(loggerSettings)) {
                // The logger settings have changed, invalidate the buffer
                // and create a new one with the new settings
                logger.debugV("Invalidating LLM Interaction Log buffer %s because settings have changed", buffer.settingsId);
                // Invalidation flushes the old rows through the removal listener using the old
                // buffer's settings, so they reach the old destination before the new buffer takes
                // new rows.
                bufferCache.invalidate(key);
                buffer = getOrCreateBuffer(loggerSettings);
            }

            // offer() returns the buffer's byte count including this row, which the thresholds
            // below compare against.
            long byteCountAfter = buffer.offer(row);
            // At most one branch fires per row, in this order. With flushEveryBytes 1,000,000 and
            // a count of 1,200,000 the second branch flushes; with flushEveryBytes 0 and a count
            // of 150,000,000 only the third applies. The buffer stays cached and the queued flush
            // drains it later.
            if (buffer.isFull()) {
                logger.debugV("Flushing buffer %s (queue full)", buffer.settingsId);
                flushAsync(buffer);
            } else if (loggerSettings.flushEveryBytes > 0L && byteCountAfter > loggerSettings.flushEveryBytes) {
                logger.debugV("Flushing buffer %s (flushEveryBytes reached)", buffer.settingsId);
                flushAsync(buffer);
            } else if (byteCountAfter > bufferMaxSizeBytes) {
                logger.debugV("Flushing buffer %s (flushBufferMaxSizeBytes reached)", buffer.settingsId);
                flushAsync(buffer);
            }
        }
    }

    /**
     * Guava runs the loader only when the key is absent and at most once per key, so periodic
     * flushing is scheduled only for a freshly created buffer; loader failures arrive wrapped in
     * ExecutionException.
     */
    private LLMInteractionLogBuffer getOrCreateBuffer(LLMInteractionLogProcessorSettings loggerSettings) throws ExecutionException {
        var key = getBufferKey(loggerSettings);
        return bufferCache.get(key, () -> {
            var newBuffer = new LLMInteractionLogBuffer(loggerSettings);
            startPeriodicFlushing(newBuffer);
            logger.debugV("New LLM Interaction Log buffer %s has been added to cache", key);
            return newBuffer;
        });
    }

    private static String getBufferKey(LLMInteractionLogProcessorSettings loggerSettings) {
        return loggerSettings.id;
    }

    private static String getBufferStateLockName(LLMInteractionLogProcessorSettings loggerSettings) {
        return BUFFER_STATE_LOCK_PREFIX + getBufferKey(loggerSettings);
    }

    /**
     * started is cleared first so new rows stop arriving before the buffers are evicted.
     */
    public synchronized void stop() {
        if (!started || scheduledExecutorService == null) {
            return;
        }
        logger.info("Stopping " + className);
        started = false;

        try {
            // Each evicted buffer queues a flush through the removal listener while the pool still
            // accepts work; shutdown() then lets those queued flushes run, while a
            // ScheduledThreadPoolExecutor by default cancels its delayed periodic tasks on
            // shutdown.
            bufferCache.invalidateAll();
            scheduledExecutorService.shutdown();

            boolean hasFinished = scheduledExecutorService.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // now normally the flush periodic scheduled tasks have been finished.
            if (!hasFinished) {
                logger.warnV("[Shutdown] Could not finish to flush the buffers before timeout of %d seconds", SHUTDOWN_TIMEOUT_SECONDS);

                // shutdownNow() returns the queued tasks that never started; those buffers are
                // already out of the cache, so their rows are not written.
                var unfinishedTasks = scheduledExecutorService.shutdownNow();

                logger.warnV("[Shutdown] %d tasks have been discarded", unfinishedTasks.size());
            }
        } catch (InterruptedException e) {
            logger.warn("[Shutdown] Could not finish to flush the buffers because of interruption", e);
            scheduledExecutorService.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared so callers can still see
            // it.
            Thread.currentThread().interrupt();
        } finally {
            // Cleared in finally whatever the outcome, letting a later start() build a fresh pool
            // and making flushAsync() refuse work.
            scheduledExecutorService = null;
            logger.info(className + " stopped");
        }
    }

    /**
     * Returns at once; the flush itself runs on a pool thread.
     */
    private void flushAsync(LLMInteractionLogBuffer buffer) {
        // Flush requests arriving after shutdown are silently dropped. The executor is read once
        // since stop() may shut it down or clear it concurrently.
        ScheduledExecutorService executor = scheduledExecutorService;
        if (executor == null || executor.isShutdown()) {
            return;
        }
        try {
            // The pool can still shut down between the check and this call, which is why rejection
            // is caught as well.
            executor.execute(() -> flush(buffer));
        } catch (RejectedExecutionException e) {
            logger.debugV("Skipping async flush of buffer %s because the executor is shut down", buffer.settingsId);
        }
    }

    /**
     * Errors are logged and not rethrown. A failure before the buffer is drained, such as a
     * missing user or a failed permission check, leaves the rows buffered for the next flush.
     */
    private void flush(LLMInteractionLogBuffer buffer) {
        if (buffer.isEmpty()) {
            return;
        }
        // The write lock on the dataset location serializes flushes from every buffer aimed at the
        // same dataset; acquiring it interruptibly lets shutdownNow() stop a thread that is still
        // waiting.
        try (var ignoredLock = datasetAccessCoordinationService.acquireWriteLockByLocInterruptibly(buffer.settings.datasetLoc)) {
            logger.debugV("Flushing buffer %s to dataset %s", buffer.settingsId, buffer.settings.datasetLoc);
            flushOrError(buffer);
        } catch (Exception e) {
            logger.errorV(e, "Error during flushing buffer %s", buffer.settingsId);
            return;
        }

        logger.debugV("Flush of buffer %s complete", buffer.settingsId);
    }

    private void flushOrError(LLMInteractionLogBuffer buffer) throws Exception {
        // Checked again because another flush of the same buffer may have drained it while this
        // one waited for the dataset lock.
        if (buffer.isEmpty()) {
            return;
        }

        LLMInteractionLogProcessorSettings settings  = buffer.settings;
        if (StringUtils.isEmpty(settings.writeLogsAsUser)) {
            throw ErrorContext.icef("No user defined to write LLM interaction logs in settings %s.", settings.id);
        }

        SerializedDataset sd;
        AuthCtx authCtx;
        // The dataset definition, the auth context of the configured user and the WRITE_DATA check
        // are all read in one read transaction; a privilege failure throws and aborts the flush
        // before any row is drained.
        try (Transaction ignored = transactionService.beginRead()) {
            sd = datasetsDAO.getMandatoryUnsafe(settings.datasetLoc);
            authCtx = authCtxCreationService.create(settings.writeLogsAsUser);
            permissionsService.checkDatasetPrivileges(authCtx, settings.datasetLoc, Privileges.DatasetLevelPrivilegeType.WRITE_DATA);
        }
        Dataset dataset = Dataset.fromSerializedUnsafe(sd);

        String sourceId = getClass().getSimpleName();
        // Try-with-resources closes the writer before the handler; the writer computes target
        // partitions from the current timestamp in UTC.
        try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset);
             StreamWriter streamWriter = StreamWriterFactory.build(authCtx, handler, sourceId, 0, CurrentTimestampTargetPartitionComputer.ComputationTimezone.UTC)) {

            ColumnFactory cf = new StreamColumnFactory();
            streamWriter.setColumnFactory(cf);
            String interactionIdColumnName = LLMInteractionLogColumn.INTERACTION_ID.key;
            // The legacy "message_id" column is used only when the schema has it and lacks the
            // interaction id column; a dataset with no schema keeps the current name.
            if (
                    dataset.getSchema() != null
                    && dataset.getSchema().hasColumn("message_id")
                    && !dataset.getSchema().hasColumn(LLMInteractionLogColumn.INTERACTION_ID.key)) {
                // Compatibility with old schema
                interactionIdColumnName = "message_id";
            }

            int rowsInError = 0;
            // drain() empties the buffer, so a row that fails conversion or append is counted and
            // not retried.
            List<LLMInteractionLogRow> rowsToWrite = buffer.drain();
            for (LLMInteractionLogRow logRow : rowsToWrite) {
                try {

                    Row row = convertToRow(logRow, cf, interactionIdColumnName);
                    streamWriter.append(row);
                } catch (Exception e) {
                    logger.debug("Error during writing of row", e);
                    rowsInError += 1;
                }
            }

            if (rowsInError > 0) {
                logger.warnV("Could not write %d rows due to errors.", rowsInError);
            }
        }
    }

    /**
     * Each field goes under its column key, except the interaction id, which goes under the column
     * chosen in flushOrError(); the log time is the moment of the flush, not of the interaction.
     */
    private Row convertToRow(LLMInteractionLogRow obj, ColumnFactory cf, String interactionIdColumnName) {
        var logTime = System.currentTimeMillis();
        var ret = rf.row()
                .with(cf, LLMInteractionLogColumn.BEGIN_TIME.key, obj.beginTime)
                .with(cf, LLMInteractionLogColumn.END_TIME.key, obj.endTime)
                .with(cf, LLMInteractionLogColumn.INPUT_MESSAGES.key, obj.inputMessages)
                .with(cf, LLMInteractionLogColumn.RESPONSE.key, obj.response)
                .with(cf, LLMInteractionLogColumn.STATUS.key, obj.status)
                .with(cf, LLMInteractionLogColumn.TRAJECTORY.key, obj.trajectory)
                .with(cf, LLMInteractionLogColumn.TRACE.key, obj.trace)
                .with(cf, LLMInteractionLogColumn.ERROR_RESPONSE.key, obj.errorMessage)
                .with(cf, LLMInteractionLogColumn.CONVERSATION_ID.key, obj.conversationId)
                .with(cf, LLMInteractionLogColumn.PARENT_CONVERSATION_ID.key, obj.parentConversationId)
                .with(cf, interactionIdColumnName, obj.messageId)
                .with(cf, LLMInteractionLogColumn.PARENT_MESSAGE_ID.key, obj.parentMessageId)
                .with(cf, LLMInteractionLogColumn.AUTH_IDENTIFIER.key, obj.authIdentifier)
                .with(cf, LLMInteractionLogColumn.AUTH_SOURCE.key, obj.authSource)
                .with(cf, LLMInteractionLogColumn.USER.key, obj.user)
                .with(cf, LLMInteractionLogColumn.CRU_CONTEXT.key, obj.cruContext)
                .with(cf, LLMInteractionLogColumn.CALLER_PROJECT_KEY.key, obj.callerProjectKey)
                .with(cf, LLMInteractionLogColumn.LLM_RAW_QUERY.key, obj.llmRawQuery)
                .with(cf, LLMInteractionLogColumn.LLM_RAW_OUTPUT.key, obj.llmRawResponse)
                .with(cf, LLMInteractionLogColumn.AGENT_ID.key, obj.agentId)
                .with(cf, LLMInteractionLogColumn.AGENT_VERSION.key, obj.agentVersion)
                .with(cf, LLMInteractionLogColumn.AGENT_TYPE.key, obj.agentType)
                .with(cf, LLMInteractionLogColumn.LOG_TIME.key, DKUDateUtils.isoFormatUTC(logTime));
        // A missing duration is written as an explicit null; otherwise the value is written as a
        // long.
        if (obj.durationMs == null) {
            ret.with(cf, LLMInteractionLogColumn.DURATION.key, null);
        } else {
            ret.with(cf, LLMInteractionLogColumn.DURATION.key, (long) obj.durationMs);
        }
        return ret;
    }

    /**
     * Called from the cache loader, so it runs only for new buffers; nothing is scheduled when
     * flushEveryS is zero or negative or when no pool exists.
     */
    private void startPeriodicFlushing(LLMInteractionLogBuffer buffer) {
        LLMInteractionLogProcessorSettings settings = buffer.settings;
        if (settings.flushEveryS <= 0L || scheduledExecutorService == null) {
            return;
        }

        // Each tick first checks that the buffer's source still exists; when it does not, the
        // buffer is evicted, which flushes it through the removal listener, and this tick writes
        // nothing.
        var scheduledFlushFuture = scheduledExecutorService.scheduleWithFixedDelay(() -> {
            if (mustInvalidateBufferBecauseSourceIsGone(buffer)) {
                invalidateBufferIfCurrent(buffer, "source agent, version, or project no longer exists");
                return;
            }

            logger.debugV("Performing periodic flush for buffer %s", buffer.settingsId);
            flush(buffer);
        }, settings.flushEveryS, settings.flushEveryS, TimeUnit.SECONDS);

        // Kept on the buffer so the removal listener can cancel this task when the buffer leaves
        // the cache.
        buffer.setScheduledFlushFuture(scheduledFlushFuture);
    }

    /**
     * Only settings with both an agent location and a non-blank agent version are checked; a
     * missing saved model or a missing version means the source is gone.
     */
    private boolean mustInvalidateBufferBecauseSourceIsGone(LLMInteractionLogBuffer buffer) {
        var settings = buffer.settings;
        if (settings.agentLoc == null || StringUtils.isBlank(settings.agentVersion)) {
            return false;
        }

        try (var ignored = transactionService.beginRead()) {
            var sm = savedModelsDAO.getOrNullUnsafe(settings.agentLoc);
            return sm == null || sm.getVersion(settings.agentVersion).isEmpty();
        } catch (Exception e) {
            logger.warnV(e, "Failed to check source existence for buffer %s. Keeping periodic flushing enabled.", buffer.settingsId);
            // A failed lookup counts as the source still existing, so periodic flushing goes on.
            return false;
        }
    }

    /**
     * Takes the same named lock as log(), and the identity check stops a periodic task left over
     * from a replaced buffer from evicting the buffer that took its place.
     */
    private void invalidateBufferIfCurrent(LLMInteractionLogBuffer buffer, String reason) {
        var key = buffer.settingsId;
        try (var ignored = NamedLock.acquire(getBufferStateLockName(buffer.settings))) {
            var current = bufferCache.getIfPresent(key);
            if (current != buffer) {
                return;
            }

            logger.infoV("Invalidating LLM interaction log buffer %s because %s", key, reason);
            bufferCache.invalidate(key);
        } catch (Exception e) {
            logger.warnV(e, "Failed to invalidate stale LLM interaction log buffer %s", key);
        }
    }
}
