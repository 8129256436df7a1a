/*
 * Turns the trace column of one log row into an interaction usage record: a total token count
 * taken from the trace root, plus a per-model breakdown built from the model-call spans found in
 * the trace tree. `extract` parses the trace, collects model-call nodes through a recursive walk
 * that prefers the deepest qualifying spans, and then aggregates them under the Bedrock provider
 * id. If any collected node lacks cost information, the whole breakdown is dropped, but the root
 * total is kept.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.MiraTraceUsageExtractor;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraModelUsage;
import com.daltetra.dip.mira.storage.MiraTokenUsage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

final class BedrockInteractionUsageExtractor {
    private static final String PROVIDER_ID = "AWS_BEDROCK";

    private BedrockInteractionUsageExtractor() {}

    /**
     * Returns the empty usage when parsing the trace column yields null, so callers always get a
     * non-null record.
     */
    static MiraInteractionUsage extract(Row row, StreamColumnFactory columnFactory) {
        JsonObject trace = MiraTraceUsageExtractor.parseJsonObjectColumn(BaseLogFetcher.DamCommonColumn.TRACE.key, row, columnFactory);
        if (trace == null) {
            return MiraInteractionUsage.empty();
        }

        List<JsonObject> modelCalls = selectModelCalls(trace);
        // All-or-nothing check: `selectModelCalls` can fall back to nodes without cost
        // information, and a single such node empties the list. The breakdown is then empty rather
        // than partial.
        if (modelCalls.stream().anyMatch(node -> !MiraTraceUsageExtractor.hasRequiredCostInformation(node, false, "llmId"))) {
            modelCalls = List.of();
        }
        List<MiraModelUsage> modelUsages = MiraTraceUsageExtractor.aggregateModelUsages(modelCalls, PROVIDER_ID, PROVIDER_ID, false, "llmId");
        // The total comes from the root node alone, so it does not depend on which spans were
        // selected above.
        MiraTokenUsage totalUsage = MiraTraceUsageExtractor.extractFromTraceNode(trace);
        return new MiraInteractionUsage(totalUsage, modelUsages);
    }

    /**
     * A model call that has cost information is returned as-is and its children are not searched,
     * which keeps nested spans from being counted twice. Otherwise the children's results win. For
     * example, an AGENT span with an llmId but no cost data, holding two costed LLM children,
     * yields the two children. If no descendant qualifies, the node itself is returned only if it
     * is a model call.
     */
    private static List<JsonObject> selectModelCalls(JsonObject node) {
        if (isModelCall(node) && MiraTraceUsageExtractor.hasRequiredCostInformation(node, false, "llmId")) {
            return List.of(node);
        }

        List<JsonObject> descendantModelCalls = new ArrayList<>();
        JsonElement children = node.get("children");
        if (children != null && children.isJsonArray()) {
            for (JsonElement child : children.getAsJsonArray()) {
                if (child != null && child.isJsonObject()) {
                    descendantModelCalls.addAll(selectModelCalls(child.getAsJsonObject()));
                }
            }
        }

        if (!descendantModelCalls.isEmpty()) {
            return descendantModelCalls;
        }
        // The fallback can return a node without cost information, and `extract` then rejects the
        // whole breakdown.
        return isModelCall(node) ? List.of(node) : List.of();
    }

    /**
     * The order of the checks decides the result. An LLM span kind always counts. AGENT counts
     * only with a non-blank llmId. The strands-agents provider is excluded even if its operation
     * is "chat". Any other operation name, such as "embeddings", is rejected. With no operation at
     * all, the generic check decides.
     */
    private static boolean isModelCall(JsonObject node) {
        JsonObject attributes = MiraTraceUsageExtractor.getObject(node, "attributes");
        String operation = MiraTraceUsageExtractor.firstNonBlank(attributes, "gen_ai.operation.name");
        String openInferenceSpanKind = MiraTraceUsageExtractor.firstNonBlank(attributes, "openinference.span.kind");

        if ("LLM".equalsIgnoreCase(openInferenceSpanKind)) {
            return true;
        }
        if ("AGENT".equalsIgnoreCase(openInferenceSpanKind)
                && StringUtils.isNotBlank(MiraTraceUsageExtractor.firstNonBlank(attributes, "llmId"))) {
            return true;
        }
        if ("strands-agents".equals(MiraTraceUsageExtractor.firstNonBlank(attributes, "llmProvider"))) {
            return false;
        }
        if (operation != null && !"chat".equals(operation)) {
            return false;
        }
        if ("chat".equals(operation)) {
            return true;
        }
        return MiraTraceUsageExtractor.isGenericModelCall(node);
    }

}
