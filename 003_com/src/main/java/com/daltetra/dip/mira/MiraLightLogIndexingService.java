/*
 * Maintains a light interaction-log index next to interaction-log ingestion, in two ways. During a
 * fetch, startIndexingForInteractionLogsIngestion wraps an optional index writer in a handle. That
 * handle receives accepted rows and tool calls, is then finished (committing only if nothing
 * failed) or cancelled, and finally copies its counts into the shared DamDatasetFetchResult, which
 * the outcome logger reads. Indexing failures on that path switch indexing off instead of failing
 * the fetch; only interruption escapes. rebuildFromInteractionLogsDataset instead replays a
 * retained dataset, filtered to one infra and a set of agents, through a sink that appends each
 * matching row and its tool calls before one final commit.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.FetcherToolUtils;
import com.daltetra.dip.mira.storage.LightInteractionLogsIndexWriter;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraToolCallRow;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraLightLogIndexingService {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.light-log-indexing");

    /**
     * Builds the writer for one fetch. Any build failure other than interruption is logged and
     * produces a handle with a null writer, so the fetch goes on with indexing off. Interruption
     * sets the thread flag again and is rethrown.
     */
    @NonNull
    InteractionLogsIngestionIndexing startIndexingForInteractionLogsIngestion(
            @NonNull Schema schema,
            @NonNull StreamColumnFactory columnFactory,
            @NonNull DamDatasetFetchResult result) throws Exception {
        LightInteractionLogsIndexWriter indexWriter = null;
        try {
            indexWriter = LightInteractionLogsIndexWriter.build(schema, columnFactory);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            logger.warnV(e, "MIRA light-log indexing is disabled for this fetch because of an error during SQLite index writer initialization");
        }
        return new InteractionLogsIngestionIndexing(indexWriter, result);
    }

    /**
     * Only logs, it never throws. A null committed flag counts as not committed, because
     * Boolean.TRUE.equals(null) is false.
     */
    public void logIndexingOutcomeAfterInteractionLogsIngestion(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull DamDatasetFetchResult result) {
        if (!Boolean.TRUE.equals(result.lightLogsIndexCommitted)) {
            logger.infoV(
                    "MIRA light-log indexing was not committed for %s/%s; dynamic metrics will use the previously committed LIGHT_LOGS rows",
                    infraName, agentId);
        }
    }

    /**
     * Per-fetch indexing handle around a possibly null writer. It keeps the writer from being
     * closed twice across finish, cancel and the disable path, and fills in the counts on the
     * shared result.
     */
    static final class InteractionLogsIngestionIndexing {
        private final @Nullable LightInteractionLogsIndexWriter indexWriter;
        private final DamDatasetFetchResult result;
        /**
         * True while the writer still has to be closed. Finish, cancel and disableLightLogIndex
         * each clear it, so a later finish or cancel does nothing.
         */
        private boolean shouldFinalizeIndexWriter;
        /**
         * Once set, it stays set for this handle: later appends are skipped, commit is skipped and
         * the result reports indexing as unavailable.
         */
        private boolean indexingDisabled;

        private InteractionLogsIngestionIndexing(
                @Nullable LightInteractionLogsIndexWriter indexWriter,
                @NonNull DamDatasetFetchResult result) {
            this.indexWriter = indexWriter;
            this.result = result;
            this.shouldFinalizeIndexWriter = indexWriter != null;
        }

        void indexAcceptedInteractionLogRow(
                @NonNull Row row,
                @NonNull MiraInteractionUsage interactionUsage)
                throws InterruptedException {
            // Skips the append without error when build failed or an earlier append disabled
            // indexing.
            if (indexWriter == null || indexingDisabled) {
                return;
            }
            try {
                indexWriter.appendRow(row, interactionUsage);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("MIRA light-log indexing was interrupted; propagating cancellation to the interaction-log fetch", e);
                throw e;
            } catch (Exception e) {
                // Any other failure turns indexing off for the rest of the fetch and is not
                // propagated, so the caller's handling of this row continues.
                disableLightLogIndex(e);
            }
        }

        /**
         * Unlike indexAcceptedInteractionLogRow, every exception here is caught and disables
         * indexing; nothing reaches the caller.
         */
        void appendToolCall(@NonNull MiraToolCallRow row) {
            if (indexWriter == null || indexingDisabled) {
                return;
            }
            try {
                indexWriter.appendToolCall(row);
            } catch (Exception e) {
                disableLightLogIndex(e);
            }
        }

        /**
         * Closes the writer if it still needs finalizing. It commits first only when the dataset
         * write succeeded and indexing was never disabled; otherwise it closes without committing.
         */
        void finishLightLogIndexing(@Nullable Exception interactionLogsDatasetWriteFailure)
                throws InterruptedException {
            try {
                if (shouldFinalizeIndexWriter && indexWriter != null) {
                    // try-with-resources on the existing variable closes the writer after the
                    // commit attempt, even when commit throws. The finally clears the flag even
                    // when close throws.
                    try (indexWriter) {
                        if (interactionLogsDatasetWriteFailure == null && !indexingDisabled) {
                            indexWriter.commit();
                        }
                    } finally {
                        shouldFinalizeIndexWriter = false;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("MIRA light-log indexing finalization was interrupted; propagating cancellation to the interaction-log fetch", e);
                throw e;
            } catch (Exception e) {
                // Commit and close failures never propagate from here. After a successful dataset
                // write they are only logged; after a failed write they are attached as suppressed
                // to that failure, so whoever handles it sees both.
                if (interactionLogsDatasetWriteFailure == null) {
                    logger.warnV(e, "Failed to commit MIRA light-log index after writing full rows to the target dataset");
                } else {
                    interactionLogsDatasetWriteFailure.addSuppressed(e);
                }
            }
        }

        /**
         * Closes without committing. Unlike finish, it lets close failures propagate, and the
         * finally still clears the flag.
         */
        void cancelLightLogIndexing() throws Exception {
            if (!shouldFinalizeIndexWriter || indexWriter == null) {
                return;
            }
            try {
                indexWriter.close();
            } finally {
                shouldFinalizeIndexWriter = false;
            }
        }

        /**
         * With no writer, or after an append failure disabled indexing, every dataset row written
         * counts as not indexed. For example, 120 rows
         * written gives 0 upserted and 120 not indexed.
         */
        void updateLightLogIndexingResult(long datasetRowsWritten) {
            if (indexWriter == null || indexingDisabled) {
                result.lightLogsUpsertedCount = 0L;
                result.lightLogsNotIndexedCount = datasetRowsWritten;
                result.lightLogsIndexingAvailable = false;
                result.lightLogsIndexCommitted = false;
                return;
            }
            // Otherwise the counts and the committed flag are read from the writer, so the values
            // depend on whether this runs before or after finishLightLogIndexing.
            result.lightLogsUpsertedCount = indexWriter.getUpsertedCount();
            result.lightLogsNotIndexedCount = indexWriter.getNotIndexedCount();
            result.lightLogsIndexingAvailable = true;
            result.lightLogsIndexCommitted = indexWriter.isIndexCommitted();
        }

        private void disableLightLogIndex(Exception e) {
            // Set before closing, so later appends are skipped even if close throws. A close
            // failure is only logged, and clearing the flag keeps finish and cancel from closing
            // the writer again.
            indexingDisabled = true;
            logger.warnV(e, "Disabling MIRA light-log indexing after append failure; full interaction-log rows will continue to be written to the target dataset");
            try {
                if (indexWriter != null) {
                    indexWriter.close();
                }
            } catch (Exception closeException) {
                logger.warn("Could not rollback and close MIRA light-log index writer after append failure", closeException);
            } finally {
                shouldFinalizeIndexWriter = false;
            }
        }
    }

    /**
     * Rebuilds with a fresh writer and commits once at the end. An empty agent map does nothing. A
     * missing schema or a missing infra, agent or begin-time column fails with
     * IllegalArgumentException before any read. A dataset whose root path does not exist yet is
     * skipped quietly, and other storage errors propagate.
     */
    public void rebuildFromInteractionLogsDataset(
            @NonNull AuthCtx authCtx,
            @NonNull Dataset dataset,
            @NonNull String infraName,
            @NonNull Map<String, BaseLogFetcher> logFetchersByAgentId) throws Exception {
        Set<String> agentIds = logFetchersByAgentId.keySet();
        if (agentIds.isEmpty()) {
            return;
        }

        Schema schema = dataset.getSchema();
        if (schema == null) {
            throw new IllegalArgumentException("Cannot rebuild MIRA indexes from dataset " + dataset.getDatasetLoc() + " because it has no schema");
        }
        requireColumn(schema, dataset, BaseLogFetcher.DamCommonColumn.INFRA_ID.key);
        requireColumn(schema, dataset, LLMInteractionLogColumn.AGENT_ID.key);
        requireColumn(schema, dataset, LLMInteractionLogColumn.BEGIN_TIME.key);

        var columnFactory = new StreamColumnFactory(schema);
        // The writer is closed on every exit. Commit runs only after a completed push, so a
        // failing or interrupted push closes the writer without committing.
        try (LightInteractionLogsIndexWriter indexWriter = LightInteractionLogsIndexWriter.build(schema, columnFactory)) {
            var completed = UniversalSingleThreadPusher.push(
                    authCtx,
                    dataset,
                    buildSelectedAgentsSelection(infraName, agentIds),
                    new RetainedDatasetIndexingOutput(indexWriter, schema, columnFactory, infraName, logFetchersByAgentId),
                    columnFactory,
                    new StreamRowFactory());
            if (!completed) {
                // A false return from the pusher becomes an InterruptedException. The catch below
                // sets the thread interrupt flag for it before rethrowing.
                throw new InterruptedException("MIRA retained-dataset index rebuild was interrupted");
            }
            indexWriter.commit();
            logger.infoV(
                    "Rebuilt %d MIRA light-log rows for %s/%s from retained dataset %s",
                    indexWriter.getUpsertedCount(),
                    infraName,
                    agentIds,
                    dataset.getDatasetLoc());
        } catch (DataStoreIOException e) {
            if (e.getCode() == FSProviderCodes.ERR_FSPROVIDER_ROOT_PATH_DOES_NOT_EXIST) {
                logger.debugV(
                        "Retained dataset %s has not been written yet; there are no rows from which to rebuild MIRA indexes",
                        dataset.getDatasetLoc());
                return;
            }
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    private static void requireColumn(Schema schema, Dataset dataset, String columnName) {
        if (!schema.hasColumn(columnName)) {
            throw new IllegalArgumentException("Cannot rebuild MIRA indexes from dataset "
                    + dataset.getDatasetLoc() + " because column " + columnName + " is missing");
        }
    }

    /**
     * For agents a and b this yields strval('<infra column>') == <quoted infra> && (strval('<agent
     * column>') == <quoted a> || strval('<agent column>') == <quoted b>). The agent set is
     * non-empty here because the caller returns early on empty, so the group in parentheses is
     * never empty.
     */
    private static StreamableDatasetSelection buildSelectedAgentsSelection(
            String infraName,
            Set<String> agentIds) {
        StreamableDatasetSelection selection = StreamableDatasetSelection.full();
        String agentFilter = agentIds.stream()
                .map(agentId -> getStringEqualityExpression(LLMInteractionLogColumn.AGENT_ID.key, agentId))
                .collect(java.util.stream.Collectors.joining(" || "));
        selection.filter = FilterDesc.grelFilter(
                getStringEqualityExpression(BaseLogFetcher.DamCommonColumn.INFRA_ID.key, infraName)
                        + " && (" + agentFilter + ")");
        return selection;
    }

    private static String getStringEqualityExpression(String columnName, String expectedValue) {
        // The expected value is quoted by FilterDescUtils.getGrelQuotedString, while the column
        // name is placed between single quotes as is.
        return "strval('" + columnName + "') == " + FilterDescUtils.getGrelQuotedString(expectedValue);
    }

    /**
     * Sink that receives each pushed row. It checks the infra and agent again on the row itself
     * and indexes only rows whose agent has a fetcher. Tool calls are indexed only when the schema
     * has both the interaction id and the unified trace columns.
     */
    private static final class RetainedDatasetIndexingOutput extends SinkProcessorOutput {
        private final LightInteractionLogsIndexWriter indexWriter;
        private final String infraName;
        private final Map<String, BaseLogFetcher> logFetchersByAgentId;
        private final StreamColumnFactory columnFactory;
        private final Column infraIdColumn;
        private final Column agentIdColumn;
        private final @Nullable Column interactionIdColumn;
        private final @Nullable Column unifiedTraceColumn;

        private RetainedDatasetIndexingOutput(
                LightInteractionLogsIndexWriter indexWriter,
                Schema schema,
                StreamColumnFactory columnFactory,
                String infraName,
                Map<String, BaseLogFetcher> logFetchersByAgentId) {
            this.indexWriter = indexWriter;
            this.infraName = infraName;
            this.logFetchersByAgentId = logFetchersByAgentId;
            this.columnFactory = columnFactory;
            this.infraIdColumn = columnFactory.column(BaseLogFetcher.DamCommonColumn.INFRA_ID.key);
            this.agentIdColumn = columnFactory.column(LLMInteractionLogColumn.AGENT_ID.key);
            this.interactionIdColumn = schema.hasColumn(LLMInteractionLogColumn.INTERACTION_ID.key)
                    ? columnFactory.column(LLMInteractionLogColumn.INTERACTION_ID.key)
                    : null;
            this.unifiedTraceColumn = schema.hasColumn(BaseLogFetcher.DamCommonColumn.UNIFIED_TRACE.key)
                    ? columnFactory.column(BaseLogFetcher.DamCommonColumn.UNIFIED_TRACE.key)
                    : null;
        }

        @Override
        public void emitRow(Row row) throws Exception {
            if (row == null || row.isDeleted()) {
                return;
            }
            // Values are trimmed and blanks become null, so ' x ' matches an infraName of x, and a
            // blank agent id drops the row.
            String rowInfraName = StringUtils.trimToNull(row.get(infraIdColumn));
            String rowAgentId = StringUtils.trimToNull(row.get(agentIdColumn));
            if (!infraName.equals(rowInfraName) || rowAgentId == null) {
                return;
            }
            BaseLogFetcher logFetcher = logFetchersByAgentId.get(rowAgentId);
            // A row whose agent has no fetcher in the map is dropped, even though it passed the
            // dataset filter.
            if (logFetcher == null) {
                return;
            }
            // Append failures here are not caught, so they leave emitRow and the rebuild skips its
            // commit.
            indexWriter.appendRow(row, logFetcher.extractInteractionUsageForIndexing(row, columnFactory));
            appendToolCalls(row, rowAgentId);
        }

        private void appendToolCalls(Row row, String agentId) throws Exception {
            // Without either optional column there is no trace to read, so the row gets no tool
            // calls.
            if (interactionIdColumn == null || unifiedTraceColumn == null) {
                return;
            }
            String interactionId = StringUtils.trimToNull(row.get(interactionIdColumn));
            String unifiedTraceJson = StringUtils.trimToNull(row.get(unifiedTraceColumn));
            if (interactionId == null || unifiedTraceJson == null) {
                return;
            }
            // Only RuntimeException is caught. A bad trace skips this row's remaining tool calls,
            // possibly after some were already appended, while checked exceptions from
            // appendToolCall still propagate.
            try {
                JsonObject unifiedTrace = MiraUnifiedTraceUtils.parseRootObject(unifiedTraceJson);
                for (MiraToolCallRow toolCallRow : FetcherToolUtils.buildToolCallRows(unifiedTrace, infraName, agentId, interactionId)) {
                    indexWriter.appendToolCall(toolCallRow);
                }
            } catch (RuntimeException e) {
                logger.warnV(e, "Skipping malformed unified trace while rebuilding MIRA indexes for %s/%s", infraName, agentId);
            }
        }
    }
}
