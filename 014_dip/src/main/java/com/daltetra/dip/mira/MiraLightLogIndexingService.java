/*
 * Feeds interaction-log rows into a light-log index writer that records one usage row per log row
 * and a set of tool-call rows per interaction. There are two paths. During ingestion, accepted
 * rows are appended as they stream past; any index failure other than an interrupt disables
 * indexing but leaves the dataset write untouched. The rebuild path streams a retained dataset,
 * filtered to one infra and a set of agents, into a fresh writer and commits only after the push
 * completes. An ingestion run must call start, then the per-row index calls, then finish exactly
 * once; the nested state object tracks whether the writer still needs closing.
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
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.FetcherToolUtils;
import com.daltetra.dip.mira.infras.MiraTraceUsageExtractor;
import com.daltetra.dip.mira.storage.LightInteractionLogsIndexWriter;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraLightLogIndexingService {

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.light-log-indexing");

    public void indexAcceptedInteractionLogRows(@NonNull Schema schema, @NonNull StreamColumnFactory columnFactory,
            @NonNull Iterable<Row> rows) throws Exception {
        // Delegates with empty pricing maps, so every row gets a null default provider and an
        // empty configured-provider list.
        indexAcceptedInteractionLogRows(schema, columnFactory, rows, Map.of(), Map.of());
    }

    /**
     * Appends each row's usage and tool calls in order. The finally block hands any loop failure
     * to the finisher, so the index is committed only when every row went through without an
     * exception.
     */
    public void indexAcceptedInteractionLogRows(@NonNull Schema schema, @NonNull StreamColumnFactory columnFactory,
            @NonNull Iterable<Row> rows,
            @NonNull Map<String, String> defaultPricingProvidersByAgentKey,
            @NonNull Map<String, List<String>> configuredPricingProvidersByAgentKey) throws Exception {
        DamDatasetFetchResult result = new DamDatasetFetchResult();
        InteractionLogsIngestionIndexing indexing = startIndexingForInteractionLogsIngestion(
            schema, columnFactory, result
        );

        // Resolved once before the loop and reused for every row's tool-call lookup.
        Column infraIdColumn = columnFactory.column(BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key);
        Column agentIdColumn = columnFactory.column(LLMInteractionLogColumn.AGENT_ID.key);
        Column interactionIdColumn = columnFactory.column(LLMInteractionLogColumn.INTERACTION_ID.key);
        Column unifiedTraceColumn = columnFactory.column(BaseInteractionLogHandler.DamCommonColumn.TRACE.key);

        // Captured before rethrowing so the finally block can skip the commit. The caller still
        // receives the original exception, possibly with a finisher failure attached as
        // suppressed.
        Exception failure = null;
        try {
            for (Row row : rows) {
                // Pricing is looked up by the platform-name/agent-id key. An agent missing from
                // the configured map falls back to an empty list, and one missing from the default
                // map yields null.
                indexing.indexAcceptedInteractionLogRow(
                    row,
                    MiraTraceUsageExtractor.extractInteractionUsageFromTraceColumnsWithDefaultProvider(
                        row,
                        columnFactory,
                        defaultPricingProvidersByAgentKey.get(agentKey(row, columnFactory)),
                        configuredPricingProvidersByAgentKey.getOrDefault(agentKey(row, columnFactory), List.of()),
                        BaseInteractionLogHandler.DamCommonColumn.TRACE.key,
                        BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.key
                    )
                );
                // Runs after the usage append for the same row. A malformed trace only skips this
                // row's tool calls.
                indexToolCallsFromAcceptedRow(indexing, row, infraIdColumn, agentIdColumn, interactionIdColumn, unifiedTraceColumn);
            }
        } catch (Exception e) {
            failure = e;
            throw e;
        } finally {
            // Runs on success and on failure, so the writer is closed on every exit from the loop.
            indexing.finishLightLogIndexing(failure);
        }
    }

    /**
     * Tool-call indexing for the ingestion path. All four values are trimmed, and a blank one
     * counts as missing.
     */
    private static void indexToolCallsFromAcceptedRow(
        @NonNull InteractionLogsIngestionIndexing indexing,
        @NonNull Row row,
        @NonNull Column infraIdColumn,
        @NonNull Column agentIdColumn,
        @NonNull Column interactionIdColumn,
        @NonNull Column unifiedTraceColumn
    ) {
        String infraId = StringUtils.trimToNull(row.get(infraIdColumn));
        String agentId = StringUtils.trimToNull(row.get(agentIdColumn));
        String interactionId = StringUtils.trimToNull(row.get(interactionIdColumn));
        String unifiedTraceJson = StringUtils.trimToNull(row.get(unifiedTraceColumn));
        // For example, an agent id of "  " trims to null, so the row gets no tool-call rows but
        // keeps its usage row.
        if (infraId == null || agentId == null || interactionId == null || unifiedTraceJson == null) {
            return;
        }
        try {
            // A null parse result is ignored inside indexToolCalls. Write failures there disable
            // indexing rather than reaching the catch below.
            indexing.indexToolCalls(MiraUnifiedTraceUtils.parseRootObject(unifiedTraceJson), infraId, agentId, interactionId);
        } catch (RuntimeException e) {
            logger.warnV(
                e,
                "Skipping malformed unified trace while indexing accepted MIRA interaction row for %s/%s",
                infraId,
                agentId
            );
        }
    }

    /** Builds a lookup key from infra name and agent id, separated by a NUL character. */
    public static String agentKey(String infraName, String agentId) {
        // Null parts become empty strings. agentKey("p1", "a1") gives "p1\0a1" and agentKey(null,
        // "a1") gives "\0a1", so a null and an empty infra name produce the same key.
        return StringUtils.defaultString(infraName) + "\0" + StringUtils.defaultString(agentId);
    }

    /**
     * Unlike the tool-call path, values are used untrimmed, so a padded agent id will not match a
     * map key built from the trimmed id.
     */
    private static String agentKey(Row row, StreamColumnFactory columnFactory) {
        return agentKey(
            row.get(columnFactory.column(BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key)),
            row.get(columnFactory.column(LLMInteractionLogColumn.AGENT_ID.key))
        );
    }

    /**
     * Writer construction failures other than an interrupt are only logged. The returned object
     * then holds a null writer and turns every later index call into a no-op.
     */
    @NonNull
    InteractionLogsIngestionIndexing startIndexingForInteractionLogsIngestion(@NonNull Schema schema, @NonNull StreamColumnFactory columnFactory,
            @NonNull DamDatasetFetchResult result) throws Exception {
        LightInteractionLogsIndexWriter indexWriter = null;
        try {
            indexWriter = LightInteractionLogsIndexWriter.build(schema, columnFactory);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing so callers further up still see the
            // cancellation.
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            logger.warnV(
                e,
                "MIRA light-log indexing is disabled for this fetch because of an error during SQLite index writer initialization"
            );
        }
        return new InteractionLogsIngestionIndexing(indexWriter, result);
    }

    /**
     * Logs whenever the committed flag is not TRUE, which includes when it was never set and is
     * still null.
     */
    public void logIndexingOutcomeAfterInteractionLogsIngestion(
        @NonNull String infraName,
        @NonNull String agentId,
        @NonNull DamDatasetFetchResult result
    ) {
        // Boolean.TRUE.equals treats null as not committed without risking an unboxing
        // NullPointerException.
        if (!Boolean.TRUE.equals(result.lightLogsIndexCommitted)) {
            logger.infoV(
                "MIRA light-log indexing was not committed for %s/%s; dynamic metrics will use the previously committed LIGHT_LOGS rows",
                infraName,
                agentId
            );
        }
    }

    /**
     * Per-ingestion state shared by the row, tool-call, finish and result calls. The writer is
     * either absent from the start, active, disabled after a failure, or finalized.
     */
    static final class InteractionLogsIngestionIndexing {
        private final @Nullable LightInteractionLogsIndexWriter indexWriter;
        private final DamDatasetFetchResult result;
        /**
         * True only while a live writer still has to be closed. Both the disable path and finish
         * clear it, so the writer is closed at most once.
         */
        private boolean shouldFinalizeIndexWriter;
        /**
         * Once set it is never cleared, so every later append and tool-call call is skipped.
         */
        private boolean indexingDisabled;

        private InteractionLogsIngestionIndexing(@Nullable LightInteractionLogsIndexWriter indexWriter,
                @NonNull DamDatasetFetchResult result) {
            this.indexWriter = indexWriter;
            this.result = result;
            this.shouldFinalizeIndexWriter = indexWriter != null;
        }

        void indexAcceptedInteractionLogRow(@NonNull Row row, @NonNull MiraInteractionUsage interactionUsage)
                throws InterruptedException {
            // A missing writer and a disabled writer are treated alike, and the row is silently
            // skipped.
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
                disableLightLogIndex(e);
            }
        }

        /**
         * Replaces the tool-call rows stored for this interaction with those built from its trace.
         * A null trace leaves existing rows as they are.
         */
        void indexToolCalls(@Nullable JsonObject unifiedTrace, String infraId, String agentId, String interactionId) {
            if (indexWriter == null || indexingDisabled || unifiedTrace == null) {
                return;
            }
            try {
                indexWriter.replaceToolCalls(
                    infraId, agentId, interactionId,
                    FetcherToolUtils.buildToolCallRows(unifiedTrace, infraId, agentId, interactionId)
                );
            } catch (Exception e) {
                disableLightLogIndex(e);
            }
        }

        /**
         * Commits only when the dataset write succeeded and indexing was never disabled. Otherwise
         * the writer is closed without a commit.
         */
        void finishLightLogIndexing(@Nullable Exception interactionLogsDatasetWriteFailure) throws InterruptedException {
            try {
                if (shouldFinalizeIndexWriter && indexWriter != null) {
                    // try-with-resources closes the writer after the optional commit, even when
                    // commit throws.
                    try (var writer = indexWriter) {
                        if (interactionLogsDatasetWriteFailure == null && !indexingDisabled) {
                            writer.commit();
                        }
                    } finally {
                        // Cleared in finally so a second finish call does nothing, even if commit
                        // or close failed.
                        shouldFinalizeIndexWriter = false;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("MIRA light-log indexing finalization was interrupted; propagating cancellation to the interaction-log fetch", e);
                throw e;
            } catch (Exception e) {
                // A successful dataset write is not failed by an index commit error, which is only
                // logged. When the dataset already failed, the index error rides along on that
                // exception as suppressed.
                if (interactionLogsDatasetWriteFailure == null) {
                    logger.warnV(
                        e,
                        "Failed to commit MIRA light-log index after writing full rows to the target dataset"
                    );
                } else {
                    interactionLogsDatasetWriteFailure.addSuppressed(e);
                }
            }
        }

        /**
         * Without a writer, or after an append failure disabled indexing, every row written to the
         * dataset counts as not indexed. For example, 120 written rows give upserted 0 and
         * not-indexed 120.
         */
        void updateLightLogIndexingResult(long datasetRowsWritten) {
            // With a live writer, the counts and the committed flag are read from the writer at
            // call time. Calling this before finish can therefore report an uncommitted index.
            if (indexWriter == null || indexingDisabled) {
                result.lightLogsUpsertedCount = 0L;
                result.lightLogsNotIndexedCount = datasetRowsWritten;
                result.lightLogsIndexingAvailable = false;
                result.lightLogsIndexCommitted = false;
            } else {
                result.lightLogsUpsertedCount = indexWriter.getUpsertedCount();
                result.lightLogsNotIndexedCount = indexWriter.getNotIndexedCount();
                result.lightLogsIndexingAvailable = true;
                result.lightLogsIndexCommitted = indexWriter.isIndexCommitted();
            }
        }

        /**
         * Sets the flag first so calls made after a failed close are still skipped.
         */
        private void disableLightLogIndex(Exception e) {
            indexingDisabled = true;
            logger.warnV(
                e,
                "Disabling MIRA light-log indexing after append failure; full interaction-log rows will continue to be written to the target dataset"
            );
            try {
                if (indexWriter != null) {
                    // Closed without a commit, so rows appended earlier in this run are not kept
                    // in the index.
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
     * Rebuilds the index for the given agents from rows already stored in the dataset. An empty
     * handler map returns before the schema is read, and a missing schema or required column fails
     * fast.
     */
    public void rebuildFromInteractionLogsDataset(
        @NonNull AuthCtx authCtx,
        @NonNull Dataset dataset,
        @NonNull String infraName,
        @NonNull Map<String, BaseInteractionLogHandler> handlersByAgentId
    ) throws Exception {
        var agentIds = handlersByAgentId.keySet();
        if (agentIds.isEmpty()) {
            return;
        }
        Schema schema = dataset.getSchema();
        if (schema == null) {
            throw new IllegalArgumentException("Cannot rebuild MIRA indexes from dataset " + dataset.getDatasetLoc() + " because it has no schema");
        }
        requireColumn(schema, dataset, BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key);
        requireColumn(schema, dataset, LLMInteractionLogColumn.AGENT_ID.key);
        // Required by this check along with the two filter columns.
        requireColumn(schema, dataset, LLMInteractionLogColumn.BEGIN_TIME.key);
        StreamColumnFactory columnFactory = new StreamColumnFactory(schema);
        try (var indexWriter = LightInteractionLogsIndexWriter.build(schema, columnFactory)) {
            // Rows flow through the filtered selection into the output sink, which appends them to
            // the writer. The push result tells whether streaming ran to the end.
            boolean completed = UniversalSingleThreadPusher.push(
                authCtx,
                dataset,
                buildSelectedAgentsSelection(infraName, agentIds),
                new RetainedDatasetIndexingOutput(indexWriter, schema, columnFactory, infraName, handlersByAgentId),
                columnFactory,
                new StreamRowFactory()
            );
            // An incomplete push throws before commit, so try-with-resources closes the writer
            // without a commit.
            if (!completed) {
                throw new InterruptedException("MIRA retained-dataset index rebuild was interrupted");
            }
            indexWriter.commit();
            logger.infoV(
                "Rebuilt %d MIRA light-log rows for %s/%s from retained dataset %s",
                indexWriter.getUpsertedCount(),
                infraName,
                agentIds,
                dataset.getDatasetLoc()
            );
        } catch (DataStoreIOException e) {
            // A dataset whose storage root does not exist yet has no rows, so the rebuild ends
            // quietly with nothing committed.
            if (e.getCode() == FSProviderCodes.ERR_FSPROVIDER_ROOT_PATH_DOES_NOT_EXIST) {
                logger.debugV(
                    "Retained dataset %s has not been written yet; there are no rows from which to rebuild MIRA indexes",
                    dataset.getDatasetLoc()
                );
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
            throw new IllegalArgumentException(
                "Cannot rebuild MIRA indexes from dataset " + dataset.getDatasetLoc() + " because column " + columnName + " is missing"
            );
        }
    }

    /**
     * Example: infra "p1" with agents {"a", "b"} gives the platform column equal to "p1" && (the
     * agent column equal to "a" || the agent column equal to "b"). The order of the OR terms
     * follows the set's iteration order, which does not change which rows match.
     */
    private static StreamableDatasetSelection buildSelectedAgentsSelection(String infraName, Set<String> agentIds) {
        StreamableDatasetSelection selection = StreamableDatasetSelection.full();
        var agentFilter = String.join(" || ", agentIds.stream()
                .map(agentId -> getStringEqualityExpression(LLMInteractionLogColumn.AGENT_ID.key, agentId))
                .toList());
        selection.filter = FilterDesc.grelFilter(
            getStringEqualityExpression(BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key, infraName)
                + " && (" + agentFilter + ")"
        );
        return selection;
    }

    private static String getStringEqualityExpression(String columnName, String expectedValue) {
        // The expected value goes through FilterDescUtils quoting, while the column name is
        // inserted between single quotes as given.
        return "strval('" + columnName + "') == " + FilterDescUtils.getGrelQuotedString(expectedValue);
    }

    /**
     * Push target for the rebuild. It re-checks each row's infra and agent against the handler map
     * before indexing, in addition to the selection filter.
     */
    private static final class RetainedDatasetIndexingOutput extends SinkProcessorOutput {
        private final LightInteractionLogsIndexWriter indexWriter;
        private final String infraName;
        private final Map<String, BaseInteractionLogHandler> handlersByAgentId;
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
            Map<String, BaseInteractionLogHandler> handlersByAgentId
        ) {
            this.indexWriter = indexWriter;
            this.infraName = infraName;
            this.handlersByAgentId = handlersByAgentId;
            this.columnFactory = columnFactory;
            this.infraIdColumn = columnFactory.column(BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key);
            this.agentIdColumn = columnFactory.column(LLMInteractionLogColumn.AGENT_ID.key);
            // Interaction id and trace columns are optional. Without either of them, rows still
            // get usage rows but no tool calls.
            this.interactionIdColumn = schema.hasColumn(LLMInteractionLogColumn.INTERACTION_ID.key)
                ? columnFactory.column(LLMInteractionLogColumn.INTERACTION_ID.key) : null;
            this.unifiedTraceColumn = schema.hasColumn(BaseInteractionLogHandler.DamCommonColumn.TRACE.key)
                ? columnFactory.column(BaseInteractionLogHandler.DamCommonColumn.TRACE.key) : null;
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // Null and deleted rows are dropped before any column is read.
            if (row == null || row.isDeleted()) {
                return;
            }
            String rowInfraName = StringUtils.trimToNull(row.get(infraIdColumn));
            String rowAgentId = StringUtils.trimToNull(row.get(agentIdColumn));
            // The infra name is compared after trimming. Rows for another infra, or with a blank
            // agent id, are dropped.
            if (!infraName.equals(rowInfraName) || rowAgentId == null) {
                return;
            }
            // Agents without a handler are skipped even if the filter let their rows through.
            BaseInteractionLogHandler handler = handlersByAgentId.get(rowAgentId);
            if (handler == null) {
                return;
            }
            // Usage comes from the agent's own handler rather than from the pricing-aware trace
            // extractor. An append failure here propagates and aborts the rebuild.
            indexWriter.appendRow(row, handler.extractInteractionUsage(row, columnFactory));
            indexToolCalls(row, rowAgentId);
        }

        /**
         * Same tool-call replacement as ingestion, but it uses the caller's infra name instead of
         * the row's own trimmed value.
         */
        private void indexToolCalls(Row row, String agentId) throws Exception {
            if (interactionIdColumn == null || unifiedTraceColumn == null) {
                return;
            }
            String interactionId = StringUtils.trimToNull(row.get(interactionIdColumn));
            String unifiedTraceJson = StringUtils.trimToNull(row.get(unifiedTraceColumn));
            if (interactionId == null || unifiedTraceJson == null) {
                return;
            }
            try {
                JsonObject unifiedTrace = MiraUnifiedTraceUtils.parseRootObject(unifiedTraceJson);
                // A null parse result leaves this interaction's existing tool-call rows untouched.
                if (unifiedTrace != null) {
                    indexWriter.replaceToolCalls(
                        infraName, agentId, interactionId,
                        FetcherToolUtils.buildToolCallRows(unifiedTrace, infraName, agentId, interactionId)
                    );
                }
            } catch (RuntimeException e) {
                logger.warnV(
                    e,
                    "Skipping malformed unified trace while rebuilding MIRA indexes for %s/%s",
                    infraName,
                    agentId
                );
            }
        }
    }
}
