/*
 * Computes usage for one interaction log row from the JSON in its ORIGINAL_TRACE column.
 * Trace-level usage is read from the root node. Model usages are aggregated from the leaf model
 * calls, but only when every leaf call carries cost information. If any leaf lacks it, no model
 * usage is reported at all.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.MiraTraceUsageExtractor;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraModelUsage;
import com.google.gson.JsonObject;

import java.util.List;

final class SnowflakeInteractionUsageExtractor {
    /**
     * Passed as both provider arguments when usages are aggregated.
     */
    private static final String PROVIDER_ID = "SNOWFLAKE";

    private SnowflakeInteractionUsageExtractor() {
    }

    static MiraInteractionUsage extract(Row row, StreamColumnFactory cf) {
        JsonObject rootNode = MiraTraceUsageExtractor.parseJsonObjectColumn(
                BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.key,
                row,
                cf
        );
        // A row with no parsable trace object yields empty usage.
        if (rootNode == null) {
            return MiraInteractionUsage.empty();
        }

        List<JsonObject> leafModelCalls = MiraTraceUsageExtractor.selectLeafModelCalls(rootNode);
        // All or nothing: with three leaf calls, if one lacks cost information, the list is
        // emptied and no model usage is aggregated. The same false flag and "llmId" key are passed
        // here and to the aggregation.
        if (leafModelCalls.stream().anyMatch(node -> !MiraTraceUsageExtractor.hasRequiredCostInformation(node, false, "llmId"))) {
            leafModelCalls = List.of();
        }
        List<MiraModelUsage> modelUsages = MiraTraceUsageExtractor.aggregateModelUsages(
                leafModelCalls,
                PROVIDER_ID,
                PROVIDER_ID,
                false,
                "llmId"
        );
        return new MiraInteractionUsage(
                MiraTraceUsageExtractor.extractFromTraceNode(rootNode),
                modelUsages
        );
    }
}
