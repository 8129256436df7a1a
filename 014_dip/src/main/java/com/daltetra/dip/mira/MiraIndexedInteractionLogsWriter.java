package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

/**
 * Writes accepted interaction-log rows to the target dataset while indexing their metadata.
 */
public final class MiraIndexedInteractionLogsWriter implements AutoCloseable {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.interaction-logs-writer");

    private final BaseInteractionLogHandler.TargetDatasetWriter datasetWriter;
    private final MiraLightLogIndexingService.InteractionLogsIngestionIndexing ingestionIndexing;
    private final DamDatasetFetchResult fetchResult;
    private final InteractionLogProcessedListener interactionLogProcessedListener;
    /**
     * This counts every row passed to appendRow, accepted or rejected, and is reported to the
     * listener.
     */
    private long processedInteractionLogCount;

    /**
     * Creates a writer that executes one indexed dataset-writing operation.
     *
     * @param datasetWriter target dataset full-row writer
     * @param lightLogIndexingService indexing service
     * @param schema target dataset schema
     * @param columnFactory metadata column factory
     * @param fetchResult mutable ingestion result
     * @param interactionLogProcessedListener listener notified for each processed interaction log
     * @return one indexed writer scoped to one destination dataset write
     * @throws Exception when indexing setup fails
     */
    public static MiraIndexedInteractionLogsWriter build(BaseInteractionLogHandler.TargetDatasetWriter datasetWriter, MiraLightLogIndexingService lightLogIndexingService, Schema schema,
            StreamColumnFactory columnFactory, DamDatasetFetchResult fetchResult,
            InteractionLogProcessedListener interactionLogProcessedListener) throws Exception {
        // If indexing setup fails, the caller never receives a writer to close. The dataset writer
        // is therefore cancelled here. A cancel failure is attached as suppressed, and the
        // original exception is rethrown.
        try {
            MiraLightLogIndexingService.InteractionLogsIngestionIndexing ingestionIndexing = lightLogIndexingService.startIndexingForInteractionLogsIngestion(
                    schema,
                    columnFactory,
                    fetchResult
            );
            return new MiraIndexedInteractionLogsWriter(datasetWriter, ingestionIndexing, fetchResult, interactionLogProcessedListener);
        } catch (Exception exception) {
            try {
                datasetWriter.cancel();
            } catch (Exception cancelException) {
                exception.addSuppressed(cancelException);
            }
            throw exception;
        }
    }

    private MiraIndexedInteractionLogsWriter(BaseInteractionLogHandler.TargetDatasetWriter datasetWriter,
            MiraLightLogIndexingService.InteractionLogsIngestionIndexing ingestionIndexing, DamDatasetFetchResult fetchResult,
            InteractionLogProcessedListener interactionLogProcessedListener) {
        this.datasetWriter = datasetWriter;
        this.ingestionIndexing = ingestionIndexing;
        this.fetchResult = fetchResult;
        this.interactionLogProcessedListener = interactionLogProcessedListener;
    }

    /**
     * Appends one row to the target dataset and indexes it when the dataset accepts it.
     *
     * @param row destination-schema row
     * @param interactionUsage parsed usage values, when available
     * @return {@code true} when the row was written, {@code false} when the dataset rejected it
     */
    public boolean appendRow(Row row, MiraInteractionUsage interactionUsage) throws InterruptedException {
        // Only rows the dataset accepts are indexed. Rejected rows still count as processed.
        boolean accepted = this.datasetWriter.appendRow(row);
        if (accepted) {
            this.ingestionIndexing.indexAcceptedInteractionLogRow(row, interactionUsage);
        }
        // The pre-increment makes the first call report 1. If the listener throws
        // InterruptedException, the row has already been written and indexed.
        this.interactionLogProcessedListener.onInteractionLogProcessed(++this.processedInteractionLogCount);
        return accepted;
    }

    /**
     * Indexes tool calls extracted from one interaction-log unified trace.
     *
     * @param unifiedTrace interaction-log unified trace
     * @param infraId Mira infra id
     * @param agentId Mira agent id
     * @param interactionId interaction id
     */
    public void indexToolCalls(@Nullable JsonObject unifiedTrace, String infraId, String agentId, String interactionId) {
        this.ingestionIndexing.indexToolCalls(unifiedTrace, infraId, agentId, interactionId);
    }

    @Override
    public void close() throws Exception {
        // The dataset writer closes first, and any failure is passed on to finishLightLogIndexing.
        Exception failure = null;
        try {
            this.datasetWriter.close();
        } catch (Exception exception) {
            failure = exception;
        }
        try {
            this.ingestionIndexing.finishLightLogIndexing(failure);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored and the InterruptedException is thrown instead, with
            // any dataset close failure attached as suppressed.
            Thread.currentThread().interrupt();
            if (failure != null) {
                exception.addSuppressed(failure);
            }
            throw exception;
        } catch (Exception exception) {
            // If the dataset closed cleanly, a failure to finish indexing is only logged and close
            // does not throw.
            if (failure == null) {
                logger.warnV(
                        exception,
                        "Failed to finalize MIRA light-log indexing after writing full rows to the target dataset"
                );
            } else {
                failure.addSuppressed(exception);
            }
        } finally {
            // The fetch result is updated on every path, including dataset close failure and
            // interruption.
            updateFetchResult();
        }
        // The dataset close failure is thrown last, after indexing has been finished and the
        // result updated.
        if (failure != null) {
            throw failure;
        }
    }

    private void updateFetchResult() {
        this.fetchResult.writtenPartitionIds = this.datasetWriter.getWrittenPartitionIds();
        this.fetchResult.datasetRowsWrittenCount = this.datasetWriter.getRowsWritten();
        // When no rows were written, lowWatermark is cleared. When rows were written but no
        // earliest time is known, the previous value is kept.
        if (this.datasetWriter.getRowsWritten() == 0L) {
            this.fetchResult.lowWatermark = null;
        } else if (this.datasetWriter.getEarliestWrittenLogTime() != null) {
            this.fetchResult.lowWatermark = this.datasetWriter.getEarliestWrittenLogTime().toEpochMilli();
        }
        this.fetchResult.datasetRowsRejectedCount = this.datasetWriter.getDatasetRowsRejectedCount();
        // Indexing receives the final written count only after the dataset fields above are set.
        this.ingestionIndexing.updateLightLogIndexingResult(this.fetchResult.datasetRowsWrittenCount);

        logger.debugV(
                "Agent Management interaction logs write summary: datasetRowsWrittenCount=%d, datasetRowsRejectedCount=%d, "
                        + "lightLogsUpsertedCount=%d, lightLogsNotIndexedCount=%d, lightLogsIndexingAvailable=%s, lightLogsIndexCommitted=%s",
                this.fetchResult.datasetRowsWrittenCount,
                this.fetchResult.datasetRowsRejectedCount,
                this.fetchResult.lightLogsUpsertedCount,
                this.fetchResult.lightLogsNotIndexedCount,
                this.fetchResult.lightLogsIndexingAvailable,
                this.fetchResult.lightLogsIndexCommitted
        );
    }

    /**
     * Receives progress for one interaction log after it has been handled.
     */
    @FunctionalInterface
    public interface InteractionLogProcessedListener {
        /**
         * Called after one input log has been written or rejected.
         *
         * @param processedInteractionLogCount interaction logs processed by this writer so far
         * @throws InterruptedException when processing is interrupted
         */
        void onInteractionLogProcessed(long processedInteractionLogCount) throws InterruptedException;
    }
}
