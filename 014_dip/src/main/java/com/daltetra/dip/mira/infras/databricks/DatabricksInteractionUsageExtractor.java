package com.daltetra.dip.mira.infras.databricks;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.MiraTraceUsageExtractor;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraModelUsage;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Derives usage figures (tokens, cost) from the trace attached to a Databricks interaction log entry,
 * building on the shared {@link MiraTraceUsageExtractor}.
 */
final class DatabricksInteractionUsageExtractor {
    private static final String PROVIDER_ID = "DATABRICKS";

    private DatabricksInteractionUsageExtractor() {
    }

    /**
     * Parses the trace once and derives the usage figures. Returns {@link MiraInteractionUsage#empty()}
     * when the row carries no trace.
     */
    static MiraInteractionUsage extract(Row row, StreamColumnFactory columnFactory) {
        // The trace column is parsed once and the parsed object is reused for both the model-call
        // and trace-level figures.
        JsonObject trace = MiraTraceUsageExtractor.parseJsonObjectColumn(BaseInteractionLogHandler.DamCommonColumn.TRACE.key, row, columnFactory);
        if (trace == null) {
            return MiraInteractionUsage.empty();
        }

        List<JsonObject> modelCalls = MiraTraceUsageExtractor.selectLeafModelCalls(trace);
        // Model usages are only exposed when every selected call carries the required cost information.
        if (modelCalls.stream().anyMatch(node -> !MiraTraceUsageExtractor.hasRequiredCostInformation(node, false, "llmModelId"))) {
            modelCalls = List.of();
        }
        // The same provider constant fills both provider arguments.
        List<MiraModelUsage> modelUsages = MiraTraceUsageExtractor.aggregateModelUsages(modelCalls, PROVIDER_ID, PROVIDER_ID, false, "llmModelId");
        return new MiraInteractionUsage(MiraTraceUsageExtractor.extractFromTraceNode(trace), modelUsages);
    }

}
