/*
 * Computes the token and model usage of one Azure Foundry interaction row from its unified and
 * native trace JSON columns. Total usage is read from the unified trace, falling back to the
 * native one. Per-model usage is read from the native trace, falling back to the unified one. If
 * neither column parses, an empty usage is returned.
 */
package com.daltetra.dip.mira.infras.azure;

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

final class AzureFoundryInteractionUsageExtractor {

    private static final String PROVIDER_ID = "AZURE_FOUNDRY";

    private AzureFoundryInteractionUsageExtractor() {
    }

    static MiraInteractionUsage extract(Row row, StreamColumnFactory columnFactory) {
        JsonObject unifiedTrace = MiraTraceUsageExtractor.parseJsonObjectColumn(
                BaseLogFetcher.DamCommonColumn.UNIFIED_TRACE.key,
                row,
                columnFactory
        );
        JsonObject nativeTrace = MiraTraceUsageExtractor.parseJsonObjectColumn(
                BaseLogFetcher.DamCommonColumn.TRACE.key,
                row,
                columnFactory
        );
        if (nativeTrace == null && unifiedTrace == null) {
            return MiraInteractionUsage.empty();
        }

        List<MiraModelUsage> modelUsages = extractModelUsages(nativeTrace != null ? nativeTrace : unifiedTrace);
        MiraTokenUsage totalUsage = MiraTraceUsageExtractor.extractFromTraceNode(unifiedTrace != null ? unifiedTrace : nativeTrace);
        return new MiraInteractionUsage(totalUsage, modelUsages);
    }

    private static List<MiraModelUsage> extractModelUsages(JsonObject trace) {
        List<JsonObject> modelCalls = selectModelCalls(trace);
        // Per-model usage is all-or-nothing: if any selected model call lacks the cost fields
        // under the listed model keys, no model usages are reported, rather than a partial list.
        if (modelCalls.stream().anyMatch(node -> !MiraTraceUsageExtractor.hasRequiredCostInformation(
                node,
                false,
                "llmModelId",
                "llmModel",
                "llmId",
                "model"
        ))) {
            return List.of();
        }

        return MiraTraceUsageExtractor.aggregateModelUsages(
                modelCalls,
                PROVIDER_ID,
                PROVIDER_ID,
                false,
                "llmModelId",
                "llmModel",
                "llmId",
                "model"
        );
    }

    /**
     * Searches depth-first and prefers descendants. A node counts as a model call only when none
     * of its descendants qualify. For example, an LLM_CALL node whose child is also an LLM_CALL
     * yields only the child. A node without children is checked on its own name or the generic
     * model-call test.
     */
    private static List<JsonObject> selectModelCalls(JsonObject node) {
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

        JsonElement name = node.get("name");
        if ((name != null && name.isJsonPrimitive() && "LLM_CALL".equals(name.getAsString()))
                || MiraTraceUsageExtractor.isGenericModelCall(node)) {
            return List.of(node);
        }
        return List.of();
    }
}
