/*
 * Wraps a target dataset writer so that each row it accepts is also passed to light-log indexing,
 * and a listener is told the running count of processed logs. One factory takes the dataset write
 * lock and builds the writer from a log handler. The other takes a prebuilt writer and a
 * publication token that can stop the writes. Rows go through appendRow and tool calls through
 * indexToolCalls. close then finishes the dataset write, finishes indexing with any dataset
 * failure, folds counts, partitions and the earliest log time into the shared fetch result, and
 * releases the lock.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.DatasetAccessCoordinationService;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public final class MiraIndexedInteractionLogsWriter implements AutoCloseable {

    private final InteractionLogsDatasetWriter datasetWriter;
    /** Null when built for an older fetcher that does not take the dataset write lock. */
    private final @Nullable AutoCloseableLock datasetWriteLock;
    private final MiraLightLogIndexingService.InteractionLogsIngestionIndexing ingestionIndexing;
    private final DamDatasetFetchResult fetchResult;
    private final InteractionLogProcessedListener interactionLogProcessedListener;
    /** Null when no publication guard applies; else writes stop once it is invalidated. */
    private final MiraAgentPublicationGuard.@Nullable PublicationToken publicationToken;
    /**
     * Starts from the fetch result's written plus rejected counts, so the listener sees a total
     * that also covers rows counted before this writer was built.
     */
    private long processedInteractionLogCount;

    public static MiraIndexedInteractionLogsWriter build(
            AuthCtx authCtx,
            Dataset dataset,
            BaseInteractionLogHandler logHandler,
            DatasetAccessCoordinationService datasetAccessCoordinationService,
            MiraLightLogIndexingService lightLogIndexingService,
            Schema schema,
            StreamColumnFactory columnFactory,
            String sourceId,
            DamDatasetFetchResult fetchResult,
            InteractionLogProcessedListener interactionLogProcessedListener
    ) throws Exception {
        // Checked before anything is acquired, so a failing assertion leaves no lock or writer to
        // release.
        TransactionContext.assertNoAttachedTransaction();
        AutoCloseableLock datasetWriteLock;
        // The progress state is shown only while waiting for the lock. The try-with-resources pops
        // it whether the lock is acquired or the wait is interrupted.
        try (var ignored = FutureProgress.pushAutoCloseableState("Waiting for target dataset access")) {
            datasetWriteLock = datasetAccessCoordinationService.acquireWriteLockInterruptibly(dataset.getModel());
        }
        // Declared outside the try so the catch can cancel a writer that was built before a later
        // step failed.
        BaseInteractionLogHandler.TargetDatasetWriter datasetWriter = null;
        try {
            datasetWriter = logHandler.buildTargetDatasetWriter(authCtx, dataset, columnFactory, sourceId);
            var ingestionIndexing = lightLogIndexingService.startIndexingForInteractionLogsIngestion(schema, columnFactory, fetchResult);
            // No publication token is passed here, so appendRow and close never check for
            // invalidation on writers from this factory.
            return new MiraIndexedInteractionLogsWriter(
                    datasetWriter,
                    datasetWriteLock,
                    ingestionIndexing,
                    fetchResult,
                    null,
                    interactionLogProcessedListener
            );
        } catch (Throwable e) {
            // Cleanup keeps the original error first: a cancel failure is only attached as
            // suppressed, and the lock is closed in the finally even when cancel throws.
            try {
                if (datasetWriter != null) {
                    datasetWriter.cancel();
                }
            } catch (Exception cancelException) {
                e.addSuppressed(cancelException);
            } finally {
                datasetWriteLock.close();
            }
            throw e;
        }
    }

    /**
     * Form used by the older BaseLogFetcher: the dataset writer is already built and no write lock
     * is taken. Once the publication token is invalidated, the writer refuses further writes.
     */
    public static MiraIndexedInteractionLogsWriter build(
            InteractionLogsDatasetWriter datasetWriter,
            MiraLightLogIndexingService lightLogIndexingService,
            Schema schema,
            StreamColumnFactory columnFactory,
            DamDatasetFetchResult fetchResult,
            MiraAgentPublicationGuard.PublicationToken publicationToken,
            InteractionLogProcessedListener interactionLogProcessedListener
    ) throws Exception {
        // If indexing cannot start, the dataset writer is cancelled so it is not left open.
        try {
            var ingestionIndexing = lightLogIndexingService.startIndexingForInteractionLogsIngestion(schema, columnFactory, fetchResult);
            return new MiraIndexedInteractionLogsWriter(
                    datasetWriter,
                    null,
                    ingestionIndexing,
                    fetchResult,
                    publicationToken,
                    interactionLogProcessedListener
            );
        } catch (Exception e) {
            try {
                datasetWriter.cancel();
            } catch (Exception cancelException) {
                e.addSuppressed(cancelException);
            }
            throw e;
        }
    }

    private MiraIndexedInteractionLogsWriter(
            InteractionLogsDatasetWriter datasetWriter,
            @Nullable AutoCloseableLock datasetWriteLock,
            MiraLightLogIndexingService.InteractionLogsIngestionIndexing ingestionIndexing,
            DamDatasetFetchResult fetchResult,
            MiraAgentPublicationGuard.@Nullable PublicationToken publicationToken,
            InteractionLogProcessedListener interactionLogProcessedListener
    ) {
        this.datasetWriter = datasetWriter;
        this.datasetWriteLock = datasetWriteLock;
        this.ingestionIndexing = ingestionIndexing;
        this.fetchResult = fetchResult;
        this.publicationToken = publicationToken;
        this.interactionLogProcessedListener = interactionLogProcessedListener;
        // A null written count is turned into 0 and stored back, so the addition and the zero
        // check in updateFetchResult work on a non-null value.
        fetchResult.datasetRowsWrittenCount = Objects.requireNonNullElse(fetchResult.datasetRowsWrittenCount, 0L);
        // Example: a fetch result with 10 rows written and 2 rejected makes the first appendRow
        // report 13 to the listener.
        this.processedInteractionLogCount = fetchResult.datasetRowsWrittenCount + fetchResult.datasetRowsRejectedCount;
    }

    public boolean appendRow(Row row, MiraInteractionUsage interactionUsage) throws InterruptedException {
        // Checked before every row. Once the token is invalid, the row is neither written nor
        // counted, and the caller gets an IllegalStateException.
        if (publicationToken != null && !publicationToken.isValid()) {
            throw new IllegalStateException("DAM telemetry publication was invalidated");
        }
        boolean accepted = datasetWriter.appendRow(row);
        if (accepted) {
            // Only accepted rows are indexed; rejected rows still count as processed below.
            ingestionIndexing.indexAcceptedInteractionLogRow(row, interactionUsage);
        }
        // The count is incremented before the call, so it includes this row. If the listener
        // throws InterruptedException, the row has already been written and indexed.
        interactionLogProcessedListener.onInteractionLogProcessed(++processedInteractionLogCount);
        return accepted;
    }

    public void indexToolCalls(
            @Nullable JsonObject unifiedTrace,
            String infraId,
            String agentId,
            String interactionId
    ) {
        ingestionIndexing.indexToolCalls(unifiedTrace, infraId, agentId, interactionId);
    }

    /**
     * Lock release sits in the outer finally, so it happens on every path, including the
     * InterruptedException from an invalidated publication.
     */
    @Override
    public void close() throws Exception {
        try {
            // Checked again at close, so an invalidation during writing cancels everything instead
            // of committing.
            if (publicationToken != null && !publicationToken.isValid()) {
                // This call always throws, so the normal close below is skipped, but the outer
                // finally still releases the lock.
                cancelInvalidatedPublication();
            }
            // A dataset close failure is held instead of thrown, so indexing is still finished
            // with it and the fetch result is still updated.
            Exception failure = null;
            try {
                datasetWriter.close();
            } catch (Exception e) {
                failure = e;
            }

            try {
                // Receives the dataset close failure, or null when the dataset writer closed
                // normally.
                ingestionIndexing.finishLightLogIndexing(failure);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the interruption wins over the dataset
                // failure, which rides along as suppressed.
                Thread.currentThread().interrupt();
                if (failure != null) {
                    e.addSuppressed(failure);
                }
                throw e;
            } catch (Exception e) {
                if (failure == null) {
                    // When the dataset rows were written without error, an indexing failure is
                    // only logged, and close goes on normally.
                    logger.warnV(e, "Failed to finalize Agent Management light-log indexing after writing full rows to the target dataset");
                } else {
                    failure.addSuppressed(e);
                }
            } finally {
                // Runs on every outcome of finishing indexing, including interruption, so the
                // fetch result reflects what this writer wrote.
                updateFetchResult();
            }

            if (failure != null) {
                throw failure;
            }
        } finally {
            if (datasetWriteLock != null) {
                datasetWriteLock.close();
            }
        }
    }

    /**
     * Always throws InterruptedException. The dataset write is cancelled and the light-log index
     * is closed without commit; cleanup failures ride along as suppressed.
     */
    private void cancelInvalidatedPublication() throws Exception {
        // An InterruptedException is used as the signal that the publication was invalidated, both
        // to indexing and to the caller of close.
        InterruptedException invalidated = new InterruptedException("DAM telemetry publication was invalidated");
        try {
            datasetWriter.cancel();
        } catch (Exception e) {
            invalidated.addSuppressed(e);
        }
        try {
            // A non-null failure makes the indexing close its writer without committing.
            ingestionIndexing.finishLightLogIndexing(invalidated);
        } catch (Exception e) {
            invalidated.addSuppressed(e);
        } finally {
            // The fetch result is still updated after the cancel, with whatever the writer
            // reports.
            updateFetchResult();
        }
        throw invalidated;
    }

    private void updateFetchResult() {
        // Merges earlier partition ids with this writer's ones, keeping first-seen order and
        // dropping duplicates. Example: ["p1","p2"] plus ["p2","p3"] gives ["p1","p2","p3"].
        Set<String> writtenPartitionIds = new LinkedHashSet<>(fetchResult.writtenPartitionIds);
        writtenPartitionIds.addAll(datasetWriter.getWrittenPartitionIds());
        fetchResult.writtenPartitionIds = List.copyOf(writtenPartitionIds);
        if (datasetWriter.getEarliestWrittenLogTime() != null) {
            long earliestWrittenLogTime = datasetWriter.getEarliestWrittenLogTime().toEpochMilli();
            // The written count is read before this writer's rows are added below. So when no
            // earlier rows were recorded, this writer's earliest time replaces the watermark even
            // if it is later. Example: count 0, watermark 1000, earliest 5000 gives 5000; count 4
            // with the same values keeps 1000.
            if (fetchResult.datasetRowsWrittenCount == 0 || fetchResult.lowWatermark == null || earliestWrittenLogTime < fetchResult.lowWatermark) {
                fetchResult.lowWatermark = earliestWrittenLogTime;
            }
        }
        fetchResult.datasetRowsWrittenCount += datasetWriter.getRowsWritten();
        fetchResult.datasetRowsRejectedCount += datasetWriter.getDatasetRowsRejectedCount();
        // Indexing receives only this writer's written count, not the accumulated total.
        ingestionIndexing.updateLightLogIndexingResult(datasetWriter.getRowsWritten());
        logger.debugV("Agent Management interaction logs write summary: datasetRowsWrittenCount=%d, datasetRowsRejectedCount=%d, lightLogsUpsertedCount=%d, lightLogsNotIndexedCount=%d, lightLogsIndexingAvailable=%s, lightLogsIndexCommitted=%s",
                fetchResult.datasetRowsWrittenCount,
                fetchResult.datasetRowsRejectedCount,
                fetchResult.lightLogsUpsertedCount,
                fetchResult.lightLogsNotIndexedCount,
                fetchResult.lightLogsIndexingAvailable,
                fetchResult.lightLogsIndexCommitted);
    }

    /** What this writer calls on the target dataset writer of a log handler or log fetcher. */
    public interface InteractionLogsDatasetWriter extends AutoCloseable {
        /**
         * The return value decides indexing: only rows for which it returns true are indexed,
         * while every call is counted as processed.
         */
        boolean appendRow(Row row);

        void cancel() throws Exception;

        List<String> getWrittenPartitionIds();

        long getRowsWritten();

        long getDatasetRowsRejectedCount();

        /** Null when unknown, or when no row was written. */
        default @Nullable Instant getEarliestWrittenLogTime() {
            return null;
        }
    }

    @FunctionalInterface
    public interface InteractionLogProcessedListener {
        /**
         * May throw InterruptedException, which propagates out of appendRow after the row has
         * already been handled.
         */
        void onInteractionLogProcessed(long processedCount) throws InterruptedException;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.interaction-logs-writer");
}
