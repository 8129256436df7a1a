/*
 * Writes interaction-log rows to a target dataset while indexing the accepted ones in a light-log
 * indexing session, with every operation gated by a publication token. build opens the indexing
 * session first and, if that fails, cancels the dataset writer before rethrowing. appendRow
 * writes, indexes only accepted rows and reports a running count of processed rows to the
 * listener, while appendToolCall feeds the indexing session alone. close checks the token again
 * and takes one of two paths: cancel both the writer and the indexing session and throw
 * InterruptedException, or close the writer and finish indexing. Both paths copy the writer's
 * totals into the shared fetch result.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraToolCallRow;
import com.daltetra.dip.utils.DKULogger;

public final class MiraIndexedInteractionLogsWriter implements AutoCloseable {
  /**
   * The indexing session is started before the writer object exists. On failure the dataset writer
   * is cancelled so it is not left open, and the original exception is rethrown.
   */
  public static MiraIndexedInteractionLogsWriter build(BaseLogFetcher.TargetDatasetWriter datasetWriter,
                                                       MiraLightLogIndexingService lightLogIndexingService,
                                                       Schema schema,
                                                       StreamColumnFactory columnFactory,
                                                       DamDatasetFetchResult fetchResult,
                                                       MiraAgentPublicationGuard.PublicationToken publicationToken,
                                                       InteractionLogProcessedListener interactionLogProcessedListener)
      throws Exception {
    try {
      MiraLightLogIndexingService.InteractionLogsIngestionIndexing ingestionIndexing = lightLogIndexingService
              .startIndexingForInteractionLogsIngestion(schema, columnFactory, fetchResult);
      return new MiraIndexedInteractionLogsWriter(datasetWriter,
                                                  ingestionIndexing,
                                                  fetchResult,
                                                  publicationToken,
                                                  interactionLogProcessedListener);
    }
    catch (Exception e) {
      try {
        datasetWriter.cancel();
      }
      catch (Exception cancelException) {
        // The start-up failure stays the primary exception, and a failure from the cancel is only
        // attached to it.
        e.addSuppressed(cancelException);
      }
      throw e;
    }
  }

  @FunctionalInterface
  public interface InteractionLogProcessedListener {
    /**
     * Receives the running count, which is 1 for the first row and counts rows whether or not they
     * were accepted. An InterruptedException thrown here leaves appendRow after the row has
     * already been written and indexed.
     */
    void onInteractionLogProcessed(long processedCount) throws InterruptedException;
  }

  private final BaseLogFetcher.TargetDatasetWriter datasetWriter;
  private final MiraLightLogIndexingService.InteractionLogsIngestionIndexing ingestionIndexing;
  private final DamDatasetFetchResult fetchResult;
  private final MiraAgentPublicationGuard.PublicationToken publicationToken;
  private final InteractionLogProcessedListener interactionLogProcessedListener;
  /**
   * Rows passed to appendRow so far. It is never reset, so the listener sees 1, 2, 3 and so on
   * over the writer's life.
   */
  private long processedInteractionLogCount;

  private MiraIndexedInteractionLogsWriter(BaseLogFetcher.TargetDatasetWriter datasetWriter,
                                           MiraLightLogIndexingService.InteractionLogsIngestionIndexing ingestionIndexing,
                                           DamDatasetFetchResult fetchResult,
                                           MiraAgentPublicationGuard.PublicationToken publicationToken,
                                           InteractionLogProcessedListener interactionLogProcessedListener) {
    this.datasetWriter = datasetWriter;
    this.ingestionIndexing = ingestionIndexing;
    this.fetchResult = fetchResult;
    this.publicationToken = publicationToken;
    this.interactionLogProcessedListener = interactionLogProcessedListener;
  }

  public boolean appendRow(Row row, MiraInteractionUsage interactionUsage)
      throws InterruptedException {
    // Checked before every write, so once the token is invalid no further row reaches the dataset
    // or the index.
    if (!publicationToken.isValid()) {
      throw new IllegalStateException("DAM telemetry publication was invalidated");
    }
    boolean accepted = datasetWriter.appendRow(row);
    // Only accepted rows are indexed, but the count below still advances for rejected ones. For
    // example, with three rows where the second is rejected, rows 1 and 3 are indexed and the
    // listener gets 1, 2 and 3.
    if (accepted) {
      ingestionIndexing.indexAcceptedInteractionLogRow(row, interactionUsage);
    }
    interactionLogProcessedListener.onInteractionLogProcessed(++processedInteractionLogCount);
    return accepted;
  }

  /**
   * Tool calls bypass the dataset writer and do not advance the processed count.
   */
  public void appendToolCall(MiraToolCallRow row) {
    if (!publicationToken.isValid()) {
      throw new IllegalStateException("DAM telemetry publication was invalidated");
    }
    ingestionIndexing.appendToolCall(row);
  }

  @Override
  public void close() throws Exception {
    // The token is read again here, so an invalidation between the last append and close still
    // leads to the cancel path.
    if (!publicationToken.isValid()) {
      cancelInvalidatedPublication();
    }
    else {
      finishValidPublication();
    }
  }

  /**
   * Attempts both cancels even if the first one fails, keeping the first failure as primary. The
   * fetch result is still refreshed, and the method ends by throwing in every case.
   */
  private void cancelInvalidatedPublication() throws Exception {
    Exception failure = null;
    try {
      datasetWriter.cancel();
    }
    catch (Exception e) {
      failure = e;
    }
    try {
      ingestionIndexing.cancelLightLogIndexing();
    }
    catch (Exception e) {
      failure = addFailure(failure, e);
    }
    finally {
      updateFetchResult();
    }
    // Even when both cancels succeed, close throws InterruptedException, so callers see an
    // invalidated publication as an interruption. Any cleanup failure is attached as suppressed.
    InterruptedException invalidated = new InterruptedException(
            "DAM telemetry publication was invalidated");
    if (failure != null) {
      invalidated.addSuppressed(failure);
    }
    throw invalidated;
  }

  /**
   * Closes the writer first, then hands the writer's failure to the indexing session when
   * finishing it; that failure is null when the write succeeded.
   */
  private void finishValidPublication() throws Exception {
    Exception failure = null;
    try {
      datasetWriter.close();
    }
    catch (Exception e) {
      failure = e;
    }
    try {
      ingestionIndexing.finishLightLogIndexing(failure);
    }
    catch (InterruptedException e) {
      // Restores the thread's interrupt flag before rethrowing. The writer failure, if any, rides
      // along as suppressed.
      Thread.currentThread().interrupt();
      if (failure != null) {
        e.addSuppressed(failure);
      }
      throw e;
    }
    catch (Exception e) {
      // When the dataset write succeeded, an indexing failure is only logged, so close completes
      // normally and the written rows are not reported as failed. Otherwise the indexing failure
      // is attached to the writer's failure.
      if (failure == null) {
        logger.warnV(e, "Failed to finalize MIRA light-log indexing after writing full rows to the target "
                + "dataset");
      }
      else {
        failure.addSuppressed(e);
      }
    }
    finally {
      // Runs whatever the indexing outcome, so the fetch result reflects what the writer actually
      // did.
      updateFetchResult();
    }
    // The writer's failure, not the indexing failure, is what close throws.
    if (failure != null) {
      throw failure;
    }
  }

  /**
   * The first failure becomes primary and any later one is attached as suppressed. For example,
   * null plus e1 gives e1, and e1 plus e2 gives e1 with e2 suppressed.
   */
  private static Exception addFailure(Exception failure, Exception additionalFailure) {
    if (failure == null) {
      return additionalFailure;
    }
    failure.addSuppressed(additionalFailure);
    return failure;
  }

  private void updateFetchResult() {
    // Copies the writer's totals into the shared fetch result, then passes the written count to
    // the indexing session. The light-log fields in the debug line are read from that same fetch
    // result.
    fetchResult.writtenPartitionIds = datasetWriter.getWrittenPartitionIds();
    fetchResult.datasetRowsWrittenCount = datasetWriter.getRowsWritten();
    fetchResult.datasetRowsRejectedCount = datasetWriter.getDatasetRowsRejectedCount();
    ingestionIndexing.updateLightLogIndexingResult(fetchResult.datasetRowsWrittenCount);
    logger.debugV("DAM interaction logs write summary: datasetRowsWrittenCount=%d, "
            + "datasetRowsRejectedCount=%d, lightLogsUpsertedCount=%d, lightLogsNotIndexedCount=%d, "
            + "lightLogsIndexingAvailable=%s, lightLogsIndexCommitted=%s",
                  fetchResult.datasetRowsWrittenCount,
                  fetchResult.datasetRowsRejectedCount,
                  fetchResult.lightLogsUpsertedCount,
                  fetchResult.lightLogsNotIndexedCount,
                  fetchResult.lightLogsIndexingAvailable,
                  fetchResult.lightLogsIndexCommitted);
  }

  private static final DKULogger logger = DKULogger.getLogger("dku.mira.interaction-logs-writer");
}
