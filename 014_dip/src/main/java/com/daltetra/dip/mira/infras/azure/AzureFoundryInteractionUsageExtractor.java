/*
 * Computes the total token usage and per-model usage of one written interaction row from its JSON
 * trace columns. extract parses the unified and the original trace, takes total usage from the
 * unified one and model usage from the original one, each falling back to the other when it is
 * absent. Model calls are found by a depth-first search that keeps the deepest matches, and cost
 * information is all-or-nothing across those calls.
 */
package com.daltetra.dip.mira.infras.azure;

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

final class AzureFoundryInteractionUsageExtractor {
    /**
     * Passed as both provider arguments of aggregateModelUsages.
     */
    private static final String PROVIDER_ID = "AZURE_FOUNDRY";

    private AzureFoundryInteractionUsageExtractor() {
    }

    static MiraInteractionUsage extract(Row row, StreamColumnFactory columnFactory) {
        JsonObject unifiedTrace = MiraTraceUsageExtractor.parseJsonObjectColumn(BaseInteractionLogHandler.DamCommonColumn.TRACE.key, row, columnFactory);
        JsonObject nativeTrace = MiraTraceUsageExtractor.parseJsonObjectColumn(BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.key, row, columnFactory);
        // Either trace alone is enough to compute usage; only when both are absent is the result
        // empty.
        if (nativeTrace == null && unifiedTrace == null) {
            return MiraInteractionUsage.empty();
        }
        // Model usage comes from the original Azure Foundry trace, falling back to the unified trace
        // only when no native trace payload exists.
        List<MiraModelUsage> modelUsages = extractModelUsages(nativeTrace != null ? nativeTrace : unifiedTrace);
        // Total usage prefers the unified trace, the reverse of the model-usage choice above.
        MiraTokenUsage totalUsage = MiraTraceUsageExtractor.extractFromTraceNode(unifiedTrace != null ? unifiedTrace : nativeTrace);
        return new MiraInteractionUsage(totalUsage, modelUsages);
    }

    private static List<MiraModelUsage> extractModelUsages(JsonObject trace) {
        List<JsonObject> modelCalls = selectModelCalls(trace);
        // The same four model-id keys go to the cost check and to the aggregation; an empty list
        // of model calls passes this check and is handed to the aggregation.
        if (modelCalls.stream().anyMatch(node -> !MiraTraceUsageExtractor.hasRequiredCostInformation(node, false, "llmModelId", "llmModel", "llmId", "model"))) {
            // Some model call lacks cost information: report no model usage at all.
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
     * Returns the deepest model calls under node: if any descendant qualifies, node itself is
     * ignored even when named LLM_CALL, so an LLM_CALL wrapping another LLM_CALL counts once, as
     * the inner one. A node qualifies by the name LLM_CALL or by isGenericModelCall; non-object
     * children and a missing or non-array children field are skipped.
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
        if ((name != null && name.isJsonPrimitive() && "LLM_CALL".equals(name.getAsString())) ||
            MiraTraceUsageExtractor.isGenericModelCall(node)) {
            return List.of(node);
        }
        return List.of();
    }
}
