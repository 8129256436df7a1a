/*
 * Turns one stored log row into a MiraInteractionUsage, reading the unified trace column and
 * aggregating the usage of its leaf model calls under the DATABRICKS provider. A row without a
 * parsable trace yields empty usage.
 */
package com.daltetra.dip.mira.infras.databricks;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.MiraTraceUsageExtractor;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraModelUsage;
import com.google.gson.JsonObject;

import java.util.List;

final class DatabricksInteractionUsageExtractor {

    private static final String PROVIDER_ID = "DATABRICKS";

    private DatabricksInteractionUsageExtractor() {}

    static MiraInteractionUsage extract(Row row, StreamColumnFactory columnFactory) {
        JsonObject trace = MiraTraceUsageExtractor.parseJsonObjectColumn(BaseLogFetcher.DamCommonColumn.UNIFIED_TRACE.key, row, columnFactory);
        if (trace == null) {
            return MiraInteractionUsage.empty();
        }

        List<JsonObject> modelCalls = MiraTraceUsageExtractor.selectLeafModelCalls(trace);
        // This is all-or-nothing. If one of three leaf calls lacks cost information, no model
        // usage is reported at all, while trace-level usage is still extracted below.
        if (modelCalls.stream()
                .anyMatch(node -> !MiraTraceUsageExtractor.hasRequiredCostInformation(node, false, "llmModelId"))) {
            modelCalls = List.of();
        }
        List<MiraModelUsage> modelUsages = MiraTraceUsageExtractor.aggregateModelUsages(modelCalls, PROVIDER_ID, PROVIDER_ID, false, "llmModelId");
        return new MiraInteractionUsage(MiraTraceUsageExtractor.extractFromTraceNode(trace), modelUsages);
    }
}
