/*
 * Derives the usage for one Snowflake interaction from a row's trace column. The trace JSON is
 * parsed from the row, and a missing or unparseable trace gives an empty usage. Otherwise the leaf
 * model calls are picked out and checked for cost information, then aggregated into per-model
 * usage under the Snowflake provider ID. Interaction-level usage is always read from the trace
 * root, so it is reported even when the per-model list comes out empty.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.MiraTraceUsageExtractor;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraModelUsage;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Usage extraction for Snowflake traces.
 *
 * <p>If any leaf model call lacks the required cost information, no model usage is reported.
 */
final class SnowflakeInteractionUsageExtractor {
    private static final String PROVIDER_ID = "SNOWFLAKE";

    private SnowflakeInteractionUsageExtractor() {}

    static MiraInteractionUsage extract(Row row, StreamColumnFactory columnFactory) {
        JsonObject root = MiraTraceUsageExtractor.parseJsonObjectColumn(BaseLogFetcher.DamCommonColumn.TRACE.key, row, columnFactory);
        // A null root covers both an absent trace column and one that does not parse to a JSON
        // object.
        if (root == null) {
            return MiraInteractionUsage.empty();
        }

        List<JsonObject> leafModelCalls = MiraTraceUsageExtractor.selectLeafModelCalls(root);
        if (leafModelCalls.stream().anyMatch(node -> !MiraTraceUsageExtractor.hasRequiredCostInformation(node, false, "llmId"))) {
            leafModelCalls = List.of();
        }
        // The aggregator is still called when the list was cleared, so the models list comes out
        // of the same code path in both cases.
        List<MiraModelUsage> models = MiraTraceUsageExtractor.aggregateModelUsages(leafModelCalls, PROVIDER_ID, PROVIDER_ID, false, "llmId");
        // Root-level usage does not depend on the cost check above, so it survives even when every
        // model call was discarded.
        return new MiraInteractionUsage(MiraTraceUsageExtractor.extractFromTraceNode(root), models);
    }
}
