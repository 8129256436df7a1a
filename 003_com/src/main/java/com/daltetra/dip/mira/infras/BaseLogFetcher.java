/*
 * Base for fetchers that read LLM interaction logs from an infrastructure and write them into a
 * target dataset, while recording how far fetching got for each pair of infrastructure name and
 * agent id. Subclasses implement fetchAndWrite and usage extraction, and get their writer from
 * buildMiraIndexedInteractionLogsWriter. That method validates the target, opens a handler and
 * stream writer, and wraps them so written rows are also indexed. getStableTimeWindow computes the
 * next window from the stored state, and updateState persists its end. Every state write first
 * checks the publication token, so setPublicationToken must be called before any state is written.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.streamwrite.RowColumnTargetPartitionComputer;
import com.daltetra.dip.datasets.streamwrite.StreamWriter;
import com.daltetra.dip.datasets.streamwrite.StreamWriterFactory;
import com.daltetra.dip.datasets.streamwrite.TargetPartitionComputer;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraAgentPublicationGuard;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraLightLogIndexingService;
import com.daltetra.dip.mira.MiraLogFetchStateDAO;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base implementation for fetching LLM interaction logs
 */
public abstract class BaseLogFetcher  {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.log-fetch");

    /**
     * One result object per fetcher instance: getFetchResult returns it and it is passed to every
     * indexed writer built here, so all writers of this fetcher report into the same object.
     */
    private final DamDatasetFetchResult fetchResult = new DamDatasetFetchResult();
    /**
     * Unset until setPublicationToken is called, and passed as-is into each indexed writer.
     * writeFetchState calls isValid on it, so it must be set before any window or state method
     * writes.
     */
    private MiraAgentPublicationGuard.PublicationToken publicationToken;
    /**
     * Defaults to a listener that does nothing, so writers can be built without a listener ever
     * being set.
     */
    private MiraIndexedInteractionLogsWriter.InteractionLogProcessedListener interactionLogProcessedListener = interactionLog -> {};

    /**
     * These fields are filled only by Spring injection, so concrete fetchers must be obtained as
     * Spring beans before any writer or state method is used.
     */
    @Autowired protected DatasetDeletionService datasetDeletionService;
    @Autowired protected MiraLogFetchStateDAO logFetchStateDAO;
    @Autowired protected MiraLightLogIndexingService lightLogIndexingService;

    public abstract Schema getSchemaTemplate();

    /** The schema conforms to the mode indicated here */
    public abstract AbstractMiraInfra.LogFetchSchemaMode getSchemaMode();

    /** Fetches the logs and writes them into the DAM dataset. */
    public abstract DamDatasetFetchResult fetchAndWrite() throws Exception;

    /** Build the canonical DAM usage payload for one indexed row from its source representation. */
    protected abstract MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory);

    /** Public bridge so MiraIndexedInteractionLogsWriter can reuse the fetcher-specific extraction. */
    public final MiraInteractionUsage extractInteractionUsageForIndexing(Row row,
                                                                         StreamColumnFactory columnFactory) {
        // Thin final delegate that exposes the protected extraction without letting subclasses
        // change the bridge itself.
        return extractInteractionUsage(row, columnFactory);
    }

    /**
     * No-op by default; subclasses override it and throw to reject a configuration.
     */
    public void validateConfiguration() throws Exception {}

    public DamDatasetFetchResult getFetchResult() {
        return this.fetchResult;
    }

    public final void setInteractionLogProcessedListener(
            MiraIndexedInteractionLogsWriter.InteractionLogProcessedListener interactionLogProcessedListener) {
        this.interactionLogProcessedListener = interactionLogProcessedListener;
    }

    /**
     * Creates the shared row writer used by all concrete fetchers.
     *
     * The returned writer validates the target dataset, creates the configured SQL or filesystem writer,
     * and wraps it with MiraIndexedInteractionLogsWriter so persisted LLM interaction logs are also
     * indexed.
     */
    protected final MiraIndexedInteractionLogsWriter buildMiraIndexedInteractionLogsWriter(AuthCtx authCtx,
                                                                                           Dataset targetDataset,
                                                                                           Schema targetSchema,
                                                                                           StreamColumnFactory targetColumnFactory,
                                                                                           String sourceId) throws Exception {
        // The low-level writer is built first, which also performs target validation. It is then
        // wrapped together with the shared fetch result, publication token and listener held by
        // this fetcher.
        return MiraIndexedInteractionLogsWriter.build(
                buildTargetDatasetWriter(authCtx, targetDataset, targetColumnFactory, sourceId),
                lightLogIndexingService,
                targetSchema,
                targetColumnFactory,
                getFetchResult(),
                publicationToken,
                interactionLogProcessedListener);
    }

    /**
     * Owns the low-level target-dataset write lifecycle shared by the infra fetchers.
     *
     * The wrapper validates partitioning, opens the dataset handler, creates either a
     * partitioned or non-partitioned stream writer with this infra's expected schema mode, and wraps
     * everything in one AutoCloseable returned to callers.
     */
    protected final TargetDatasetWriter buildTargetDatasetWriter(AuthCtx authCtx,
                                                                 Dataset targetDataset,
                                                                 StreamColumnFactory targetColumnFactory,
                                                                 String sourceId) throws Exception {
        // Partitioning is checked before the handler is opened, so an unsupported scheme fails
        // without any resource to release.
        validateTargetDatasetPartitioning(targetDataset);
        DatasetHandler targetHandler = DatasetHandlerFactory.build(authCtx, targetDataset);
        // From here the handler is open and has no owner yet. Any failure before
        // TargetDatasetWriter takes it over must close it here.
        try {
            validateTargetDatasetHandler(targetDataset, targetHandler);
            // Partitioned targets get a partition computer so rows are sharded on append.
            TargetPartitionComputer partitionComputer = null;
            PartitioningScheme partitioningSchema = targetDataset.getPartitioningSchema();
            // Only a partitioned scheme gets a partition computer. It reads the column named by
            // the schema mode and interprets times in UTC. The assignment inside the argument
            // keeps a reference so TargetDatasetWriter can record partition ids; for unpartitioned
            // targets the computer stays null.
            StreamWriter streamWriter = partitioningSchema != null && partitioningSchema.isPartitioned()
                    ? StreamWriterFactory.build(authCtx,
                            targetHandler,
                            sourceId,
                            0,
                            partitionComputer = new RowColumnTargetPartitionComputer(
                                    partitioningSchema,
                                    getSchemaMode().getPartitionValueColumnName(),
                                    ZoneOffset.UTC,
                                    targetColumnFactory))
                    : StreamWriterFactory.build(authCtx,
                            targetHandler,
                            sourceId,
                            0);
            // appendRow uses this column factory to look up the agent id and begin time columns
            // when it logs a rejected row.
            streamWriter.setColumnFactory(targetColumnFactory);
            return new TargetDatasetWriter(targetDataset,
                    datasetDeletionService,
                    targetHandler,
                    streamWriter,
                    partitionComputer);
        } catch (Exception e) {
            // A failure while closing is attached as suppressed, so the exception that caused the
            // cleanup is the one that propagates.
            try {
                targetHandler.close();
            } catch (IOException closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }
    }

    /**
     * Runs the same two checks as writer construction without writing anything. The handler is
     * opened only for the type check and closed by try-with-resources.
     */
    public static void validateTargetDataset(@NonNull AuthCtx authCtx, @NonNull Dataset targetDataset) throws Exception {
        validateTargetDatasetPartitioning(targetDataset);
        try (DatasetHandler targetHandler = DatasetHandlerFactory.build(authCtx, targetDataset)) {
            validateTargetDatasetHandler(targetDataset, targetHandler);
        }
    }

    /**
     * When the helper finds no single time dimension, the target is accepted only if it is not
     * partitioned at all. When it finds one, the period must be DAY or MONTH. For example, an
     * unpartitioned target passes, a single DAY dimension passes, and a single dimension with any
     * other period is rejected.
     */
    private static void validateTargetDatasetPartitioning(@NonNull Dataset targetDataset) {
        PartitioningScheme partitioningScheme = targetDataset.getPartitioningSchema();

        // we currently only support partitioning in target dataset with a single time dimension with Day or Month
        TimeDimension singlePartitioningTimeDim = InteractionLoggingDatasetHelper.getPartitioningTimeDimension(partitioningScheme);
        if (singlePartitioningTimeDim == null) {
            if (partitioningScheme != null && partitioningScheme.isPartitioned()) {
                throw ErrorContext.iaef(
                        "Unsupported DAM target dataset partitioning for %s: only single time dimensions are supported.",
                        targetDataset.getDatasetLoc());
            }
        } else if (singlePartitioningTimeDim.mappedPeriod != TimeDimension.Period.DAY &&
                singlePartitioningTimeDim.mappedPeriod != TimeDimension.Period.MONTH) {
            throw ErrorContext.iaef(
                    "Unsupported DAM target dataset partitioning for %s: only NONE, DAY and MONTH are supported.",
                    targetDataset.getDatasetLoc());
        }
    }

    private static void validateTargetDatasetHandler(@NonNull Dataset targetDataset,
                                                     @NonNull DatasetHandler targetHandler) {
        // Any other handler type is rejected, whatever its partitioning.
        if (!(targetHandler instanceof AbstractFSDatasetHandler) && !(targetHandler instanceof AbstractSQLTableDatasetHandler)) {
            throw ErrorContext.iaef("DAM log fetch target dataset %s must be filesystem-based or SQL.",
                    targetDataset.getDatasetLoc());
        }
    }

    /**
     * Lower-cases the text, then replaces each run of characters outside a-z, 0-9, dot, underscore
     * and hyphen with one underscore. Example: infraName "My Infra" and agentId "Agent#1" give
     * "mira-log-fetch-my_infra-agent_1".
     */
    protected final String buildTargetDatasetWriterSourceId(String infraName, String agentId) {
        return ("mira-log-fetch-" + infraName + "-" + agentId)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "_");
    }

    /** Token checked before persisting fetch state, so that an invalidated publication writes no state */
    public void setPublicationToken(MiraAgentPublicationGuard.PublicationToken token) {
        publicationToken = token;
    }

    // -------------------------------------------------------------
    // Compute time windows (needed by the concrete fetchers)

    protected @Nullable StableTimeWindow getStableTimeWindow(AbstractMiraInfra infra, String agentId) throws Exception {
        // Yields an empty LastFetchedState when nothing is stored for this infra and agent, which
        // marks a first fetch.
        LastFetchedState lastFetchedState = readStableTimeWindowState(infra, agentId);

        // Captured once, so the window end and the recorded fetch time derive from the same
        // instant.
        Instant fetchTimeRequest = Instant.now();

        // stability delay for span and interaction
        Instant interactionAndSpanStableEnd = fetchTimeRequest.minus(infra.getTraceStabilityDelayMinutes(), ChronoUnit.MINUTES);

        // when there is no lastFetchState, we want to fetch a window of [now - stability delay - initialLookback, now - stability delay]
        // so:
        // * interactionStableStart = now - stability delay - lookback
        // * spanStableStart=interactonStableStart - stability delay
        boolean continuesPreviousFetch = lastFetchedState.lastTraceRequestTime != null &&
                !lastFetchedState.lastTraceRequestTime.isEmpty();
        // A continued fetch starts exactly at the previous window end stored by updateState, so
        // consecutive windows meet without gap or overlap. Example of a first fetch: a 10 minute
        // delay, 7 day lookback and now at 12:00 give an end of 11:50 and a start at 11:50 seven
        // days earlier.
        Instant interactionStableStart = continuesPreviousFetch
                ? OffsetDateTime.parse(lastFetchedState.lastTraceRequestTime).toInstant()
                : interactionAndSpanStableEnd.minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS);

        // Covers an empty window (start equal to end) and an inverted one, such as a stored end
        // later than the new end. The state is rewritten to the new end, which can move it
        // backwards, and null tells the caller there is nothing to fetch.
        if (!interactionStableStart.isBefore(interactionAndSpanStableEnd)) {
            writeFetchState(new LastFetchedState(
                    DKUDateUtils.toIsoInstant(interactionAndSpanStableEnd),
                    DKUDateUtils.toIsoInstant(fetchTimeRequest)),
                    infra.name, agentId);
            return null;
        }

        // The span window starts one more stability delay earlier. In the example above, that is
        // 11:40 seven days back.
        Instant spanStableStart = interactionStableStart.minus(infra.getTraceStabilityDelayMinutes(), ChronoUnit.MINUTES);

        StableTimeWindow stw = new StableTimeWindow(
                fetchTimeRequest,
                interactionAndSpanStableEnd,
                interactionStableStart,
                spanStableStart);

        logger.infoV("Computed stable time window for infra=%s, agent=%s: " +
                "continuesPreviousFetch=%s initialLookbackDays=%d " +
                "fetchTimeRequest=%s, lastTraceRequestTime=%s lastFetchedAt=%s interactionAndSpanStableEnd=%s, interactionStableStart=%s, spanStableStart=%s",
                infra.name,
                agentId,
                continuesPreviousFetch,
                infra.getInitialLookbackDays(),
                stw.fetchTimeRequest(),
                lastFetchedState.lastTraceRequestTime,
                lastFetchedState.fetchedAt,
                stw.interactionAndSpanStableEnd(),
                stw.interactionStableStart(),
                stw.spanStableStart());

        return stw;
    }

    /**
     * Protected so subclasses can override the state read; by default it uses the generic reader
     * with LastFetchedState and an empty default.
     */
    protected LastFetchedState readStableTimeWindowState(AbstractMiraInfra infra, String agentId) throws Exception {
        return readFetchState(
                infra.name,
                agentId,
                LastFetchedState.class,
                LastFetchedState::new);
    }

    public record StableTimeWindow(
            Instant fetchTimeRequest,
            Instant interactionAndSpanStableEnd, // = end of trace fetching window AND start of span fetching window
            Instant interactionStableStart,      // = start of trace fetching window
            Instant spanStableStart              // = start of trace-dependent span fetching window
    ) {}

    /**
     * Stores the window end, which becomes the next window start, and the window's fetch time as
     * fetchedAt. Until this runs, a repeated call recomputes a window from the old start.
     */
    protected void updateState(StableTimeWindow stableTimeWindow, String infrastructureName, String agentId) throws Exception {
        writeFetchState(new LastFetchedState(
                DKUDateUtils.toIsoInstant(stableTimeWindow.interactionAndSpanStableEnd()),
                DKUDateUtils.toIsoInstant(stableTimeWindow.fetchTimeRequest())),
                infrastructureName, agentId);
    }

    /** Helper class to store and read last fetched state for a given
     * pair (infrastructure name, agent id)
     */
    public static class LastFetchedState extends LogFetchState {
        public static final String TYPE = "stable-time-window";
        /**
         * ISO instant text written through DKUDateUtils.toIsoInstant and read back with
         * OffsetDateTime.parse; null or empty means no previous fetch.
         */
        public String lastTraceRequestTime;
        public String fetchedAt;

        /**
         * Used when a window is recorded: the first argument is the next start, the second the
         * fetch time.
         */
        public LastFetchedState(String lastTraceRequestTime, String fetchedAt) {
            this.lastTraceRequestTime = lastTraceRequestTime;
            this.fetchedAt = fetchedAt;
        }

        public LastFetchedState() {
            // needed for serialization
        }
    }

    /**
     * Every state write goes through this check, so once the token is invalid nothing is saved and
     * the caller gets an InterruptedException.
     */
    protected void writeFetchState(LogFetchState fetchState, String infrastructureName, String agentId) throws Exception {
        // An invalidated publication must not persist any fetch state.
        if (!publicationToken.isValid()) {
            throw new InterruptedException("DAM telemetry publication was invalidated");
        }
        logger.debugV("Persisting DAM log fetch state %s for %s/%s", fetchState.getClass().getSimpleName(), infrastructureName, agentId);
        // One state per infrastructure name and agent id pair; saving replaces whatever state is
        // stored for that pair.
        logFetchStateDAO.save(infrastructureName, agentId, fetchState);
        logger.debugV("Persisted DAM log fetch state %s for %s/%s", fetchState.getClass().getSimpleName(), infrastructureName, agentId);
    }

    protected <T extends LogFetchState> T readFetchState(String infrastructureName,
                                                         String agentId,
                                                         Class<T> stateClass,
                                                         Supplier<T> defaultValueSupplier) throws Exception {
        // A missing state yields the caller's default. A stored state of another LogFetchState
        // subclass makes Class.cast throw ClassCastException.
        LogFetchState stored = logFetchStateDAO.getOrNull(infrastructureName, agentId);
        if (stored == null) {
            return defaultValueSupplier.get();
        }
        return stateClass.cast(stored);
    }

    /**
     * Each constant pairs a target column key with its column type.
     */
    public enum DamCommonColumn {
        INFRA_ID("infra_id", Type.STRING),  // infrastructure id
        LOG_TIME("dam_log_time", Type.DATE),
        // original trace
        TRACE("trace", Type.STRING),
        // unified trace, kept in its own column instead of "trace"
        UNIFIED_TRACE("unified_trace", Type.STRING);

        public final String key;
        public final Type type;

        DamCommonColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    /**
     * Small AutoCloseable wrapper around the chosen DatasetHandler + StreamWriter.
     * This centralizes the lifecycle:
     * 1. close stream writer first so buffered rows are flushed
     * 2. close dataset handler second
     * 3. ensure one partial failure does not prevent the other close call
     */
    public static final class TargetDatasetWriter implements MiraIndexedInteractionLogsWriter.InteractionLogsDatasetWriter {
        private final Dataset dataset;
        private final DatasetDeletionService datasetDeletionService;
        private final DatasetHandler datasetHandler;
        private final StreamWriter streamWriter;
        private final @Nullable TargetPartitionComputer targetPartitionComputer;
        /**
         * Distinct partition ids in the order each was first written.
         */
        private final Set<String> writtenPartitionIds = new LinkedHashSet<>();
        /**
         * Counts only rows whose append succeeded; close uses it to decide whether to clear
         * dataset caches.
         */
        private long rowsWritten;
        private long datasetRowsRejectedCount;

        private TargetDatasetWriter(Dataset dataset,
                                    DatasetDeletionService datasetDeletionService,
                                    DatasetHandler datasetHandler,
                                    StreamWriter streamWriter,
                                    @Nullable TargetPartitionComputer targetPartitionComputer) {
            this.dataset = dataset;
            this.datasetDeletionService = datasetDeletionService;
            this.datasetHandler = datasetHandler;
            this.streamWriter = streamWriter;
            this.targetPartitionComputer = targetPartitionComputer;
        }

        public boolean appendRow(Row row) {
            try {
                // The partition is computed before the append, so a row whose partition cannot be
                // computed is rejected without being written. Its id is recorded only after the
                // append succeeds.
                String partitionId = targetPartitionComputer != null ? targetPartitionComputer.compute(row) : null;
                streamWriter.append(row);
                if (partitionId != null) {
                    writtenPartitionIds.add(partitionId);
                }
                rowsWritten++;
                return true;
            } catch (Exception e) {
                // Any exception rejects just this row: it is counted, logged with its agent id and
                // begin time, and reported as false so the caller can continue with the next row.
                datasetRowsRejectedCount++;
                // the row is rejected and logged instead of failing the whole write
                logger.warnV(e, "Rejecting row for dataset %s (rejected=%d, (agent_id=%s, begin_time=%s)): %s",
                        dataset.getDatasetLoc(), datasetRowsRejectedCount,
                        row.get(streamWriter.getColumnFactory().column(LLMInteractionLogColumn.AGENT_ID.key), "n/a"),
                        row.get(streamWriter.getColumnFactory().column(LLMInteractionLogColumn.BEGIN_TIME.key), "n/a"),
                        e.getLocalizedMessage());
                return false;
            }
        }

        public long getDatasetRowsRejectedCount() {
            return datasetRowsRejectedCount;
        }

        /** Cancel the stream writer, then close the dataset handler (if it fails, the first Exception is thrown) */
        public void cancel() throws Exception {
            Exception streamWriterException = null;

            try {
                // The handler is closed even when cancel fails. If both steps fail, the cancel
                // exception is thrown with the close exception suppressed.
                streamWriter.cancel();
            } catch (Exception e) {
                streamWriterException = e;
            }

            try {
                datasetHandler.close();
            } catch (IOException e) {
                if (streamWriterException == null) {
                    streamWriterException = e;
                } else {
                    streamWriterException.addSuppressed(e);
                }
            }

            if (streamWriterException != null) {
                throw streamWriterException;
            }
        }

        @Override
        public void close() throws Exception {
            Exception streamWriterException = null;

            try {
                // Closing the stream writer before the handler lets it flush buffered rows while
                // the handler is still open.
                streamWriter.close();
            } catch (Exception e) {
                streamWriterException = e;
            }

            try {
                datasetHandler.close();
            } catch (IOException e) {
                if (streamWriterException == null) {
                    streamWriterException = e;
                } else {
                    streamWriterException.addSuppressed(e);
                }
            }

            if (streamWriterException != null) {
                throw streamWriterException;
            }

            // Caches are cleared only after both closes succeed and at least one row was written.
            // A failed clear is logged, not thrown, because the rows are already persisted.
            if (rowsWritten > 0) {
                try {
                    datasetDeletionService.clearCache_NT(dataset);
                } catch (Exception e) {
                    logger.warnV(e, "Failed to clear DAM dataset caches/samples for %s after writing %d rows", dataset.getDatasetLoc(), rowsWritten);
                }
            }
        }

        public List<String> getWrittenPartitionIds() {
            // Returns an unmodifiable copy in first-write order, so callers cannot change the
            // writer's set.
            return List.copyOf(writtenPartitionIds);
        }

        public long getRowsWritten() {
            return rowsWritten;
        }
    }
}
