/*
 * Builds per-interaction token and cost usage for Bedrock traces from the row's original trace
 * JSON. extract parses the trace and walks its span tree through selectModelCalls to pick the
 * spans that count as model calls. It then aggregates per-model usage from those spans, while the
 * total usage always comes from the root trace node. isModelCall decides from span attributes
 * which spans qualify.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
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

    private BedrockInteractionUsageExtractor() {
    }

    /**
     * Returns empty usage when the trace column yields no JSON object.
     */
    static MiraInteractionUsage extract(Row row, StreamColumnFactory columnFactory) {
        JsonObject trace = MiraTraceUsageExtractor.parseJsonObjectColumn(
            BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.key, row, columnFactory);
        if (trace == null) {
            return MiraInteractionUsage.empty();
        }

        List<JsonObject> modelCalls = selectModelCalls(trace);
        // All or nothing: if any selected span lacks cost information, per-model usage is dropped
        // entirely rather than reported partially. A span can lack it when it is an uncosted model
        // call with no costed calls below it. The total usage is still computed either way.
        if (modelCalls.stream().anyMatch(node -> !MiraTraceUsageExtractor.hasRequiredCostInformation(node, false, "llmId"))) {
            modelCalls = List.of();
        }

        List<MiraModelUsage> modelUsages = MiraTraceUsageExtractor.aggregateModelUsages(
            modelCalls, PROVIDER_ID, PROVIDER_ID, false, "llmId");
        MiraTokenUsage totalUsage = MiraTraceUsageExtractor.extractFromTraceNode(trace);
        return new MiraInteractionUsage(totalUsage, modelUsages);
    }

    /**
     * Depth-first selection: a costed model call is taken as is and its children are not visited.
     * Otherwise costed calls found below win, and only when none exist does an uncosted model call
     * stand in for its subtree. For example, an LLM span without costs whose two children are
     * costed LLM spans yields those two children.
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
        return isModelCall(node) ? List.of(node) : List.of();
    }

    private static boolean isModelCall(JsonObject node) {
        JsonObject attributes = MiraTraceUsageExtractor.getObject(node, "attributes");
        String operation = MiraTraceUsageExtractor.firstNonBlank(attributes, "gen_ai.operation.name");
        String openInferenceSpanKind = MiraTraceUsageExtractor.firstNonBlank(attributes, "openinference.span.kind");
        // Order matters: an LLM span kind, or AGENT with an llmId, is accepted before the
        // strands-agents provider or a non-chat operation can exclude the span.
        if ("LLM".equalsIgnoreCase(openInferenceSpanKind)) {
            return true;
        }
        if ("AGENT".equalsIgnoreCase(openInferenceSpanKind)
                && StringUtils.isNotBlank(MiraTraceUsageExtractor.firstNonBlank(attributes, "llmId"))) {
            return true;
        }
        if ("strands-agents".equals(MiraTraceUsageExtractor.firstNonBlank(attributes, "llmProvider"))
                || (operation != null && !"chat".equals(operation))) {
            return false;
        }
        if ("chat".equals(operation)) {
            return true;
        }
        // Spans with no operation name and none of the markers above fall back to the generic
        // check.
        return MiraTraceUsageExtractor.isGenericModelCall(node);
    }
}
