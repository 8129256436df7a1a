/*
 * Turns one interaction log row into a usage record. It reads the trace JSON column and takes the
 * leaf model calls, then aggregates them per model under provider VERTEX, keyed by llmModelId. The
 * result is paired with usage read from the whole trace.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.MiraTraceUsageExtractor;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraModelUsage;
import com.google.gson.JsonObject;

import java.util.List;

final class VertexInteractionUsageExtractor {
    private static final String PROVIDER_ID = "VERTEX";

    private VertexInteractionUsageExtractor() {
    }

    static MiraInteractionUsage extract(Row row, StreamColumnFactory columnFactory) {
        JsonObject trace = MiraTraceUsageExtractor.parseJsonObjectColumn(
            BaseInteractionLogHandler.DamCommonColumn.TRACE.key, row, columnFactory);
        // When the trace column yields no JSON object, the row reports empty usage.
        if (trace == null)
            return MiraInteractionUsage.empty();
        List<JsonObject> modelCalls = MiraTraceUsageExtractor.selectLeafModelCalls(trace);
        // All or nothing: if any model call lacks cost information, no model usage is reported.
        if (modelCalls.stream().anyMatch(node ->
            !MiraTraceUsageExtractor.hasRequiredCostInformation(node, false, "llmModelId")))
            modelCalls = List.of();
        List<MiraModelUsage> modelUsages = MiraTraceUsageExtractor.aggregateModelUsages(modelCalls, PROVIDER_ID, PROVIDER_ID,
            false, "llmModelId");
        // Trace-level usage is still reported when the cost check has emptied the model list.
        return new MiraInteractionUsage(MiraTraceUsageExtractor.extractFromTraceNode(trace), modelUsages);
    }
}
