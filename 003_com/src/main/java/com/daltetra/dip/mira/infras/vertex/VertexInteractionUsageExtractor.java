/*
 * Builds the usage record of one Vertex interaction row from its unified trace JSON column. A
 * trace column that parses to null gives an empty usage. Otherwise, trace-level usage is combined
 * with per-model usage aggregated from the trace's leaf model calls under the VERTEX provider id.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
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
        var trace = MiraTraceUsageExtractor.parseJsonObjectColumn(BaseLogFetcher.DamCommonColumn.UNIFIED_TRACE.key, row, columnFactory);
        if (trace == null) {
            return MiraInteractionUsage.empty();
        }

        List<JsonObject> modelCalls = MiraTraceUsageExtractor.selectLeafModelCalls(trace);
        // Without cost information on every model call, no model usage is reported
        if (modelCalls.stream().anyMatch(node -> !MiraTraceUsageExtractor.hasRequiredCostInformation(node, false, "llmModelId"))) {
            modelCalls = List.of();
        }

        List<MiraModelUsage> modelUsages = MiraTraceUsageExtractor.aggregateModelUsages(
                modelCalls,
                PROVIDER_ID,
                PROVIDER_ID,
                false,
                "llmModelId");

        // Trace-level usage is still returned when the model usages were dropped above.
        return new MiraInteractionUsage(MiraTraceUsageExtractor.extractFromTraceNode(trace), modelUsages);
    }
}
