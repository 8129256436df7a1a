/*
 * Turns one interaction log row into total token usage and per-model usage. The AGENT_TYPE column
 * chooses the path. External agents read only totalUsage from the LLM_RAW_OUTPUT JSON. Daltetra
 * agents also walk the trace, taken from the TRACE column or else from rawOutput.trace, to collect
 * model calls and aggregate them per model. They fall back to one entry built from the reported
 * totalUsage when the trace has no model calls or some call lacks cost information. An llmId under
 * additionalInformation.trajectory supplies a provider and model for usage that would otherwise be
 * unattributed.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.infras.MiraTraceUsageExtractor;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraModelUsage;
import com.daltetra.dip.mira.storage.MiraTokenUsage;
import com.daltetra.dip.util.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Turns one interaction log row into token and cost usage. Only the listed Daltetra agent types and
 * EXTERNAL_AGENT produce usage. Any other type, including a missing AGENT_TYPE, gives empty usage.
 */
final class DaltetraInteractionUsageExtractor {
    /**
     * Provider placed on usage that cannot be tied to a provider; applyModelFallback swaps it for
     * the fallback provider only on entries whose model ID was blank.
     */
    private static final String DALTETRA_UNATTRIBUTED_PROVIDER_ID = "DALTETRA_REPORTED";

    /**
     * Static helpers only; the class is never instantiated.
     */
    private DaltetraInteractionUsageExtractor() {
    }

    static MiraInteractionUsage extract(Row row, StreamColumnFactory factory) {
        String agentType = row.get(factory.column(LLMInteractionLogColumn.AGENT_TYPE.key));
        // A null agent type is mapped to "" because a switch on a null String throws
        // NullPointerException; "" then falls to the default and yields empty usage.
        return switch (agentType == null ? "" : agentType) {
            case "DALTETRA_CODE_AGENT",
                    "DALTETRA_CUSTOM_AGENT",
                    "DALTETRA_VISUAL_AGENT",
                    "DALTETRA_STRUCTURED_AGENT",
                    "DALTETRA_RETRIEVAL_AUGMENTED_LLM" -> extractDaltetraUsage(row, factory);
            case "EXTERNAL_AGENT" -> extractExternalUsage(row, factory);
            default -> MiraInteractionUsage.empty();
        };
    }

    private static MiraInteractionUsage extractExternalUsage(Row row, StreamColumnFactory factory) {
        // When LLM_RAW_OUTPUT does not parse to an object, total usage is empty; the per-model
        // list is always empty for external agents.
        JsonObject rawOutput = MiraTraceUsageExtractor.parseJsonObjectColumn(
                LLMInteractionLogColumn.LLM_RAW_OUTPUT.key,
                row,
                factory);
        MiraTokenUsage totalUsage = rawOutput == null ? MiraTokenUsage.empty()
                : MiraTraceUsageExtractor.extractFromUsageObject(rawOutput.get("totalUsage"));
        return new MiraInteractionUsage(
                totalUsage,
                List.of());
    }

    private static MiraInteractionUsage extractDaltetraUsage(Row row, StreamColumnFactory factory) {
        JsonObject rawOutput = MiraTraceUsageExtractor.parseJsonObjectColumn(
                LLMInteractionLogColumn.LLM_RAW_OUTPUT.key,
                row,
                factory);
        // The raw totalUsage object is kept as well as the parsed total, because the reported
        // fallback reads its individual fields.
        JsonObject totalUsageObject = MiraTraceUsageExtractor.getObject(rawOutput, "totalUsage");
        MiraTokenUsage totalUsage = totalUsageObject == null ? MiraTokenUsage.empty()
                : MiraTraceUsageExtractor.extractFromUsageObject(totalUsageObject);

        JsonObject trace = MiraTraceUsageExtractor.parseJsonObjectColumn(
                LLMInteractionLogColumn.TRACE.key,
                row,
                factory);
        // The TRACE column wins; the trace inside the raw output is used only when the column
        // gives no object.
        if (trace == null) {
            trace = MiraTraceUsageExtractor.getObject(rawOutput, "trace");
        }
        ModelUsageExtraction modelUsageExtraction = extractModelUsages(trace);
        DaltetraModelFallback modelFallback = extractModelFallback(rawOutput);
        List<MiraModelUsage> modelUsages;
        // Three cases. With a partial trace, the reported total is used with no fallback model, so
        // it stays unattributed even when an llmId is known. With no model calls, the reported
        // total is attributed to the fallback model. Otherwise the trace usages are kept and
        // unattributed entries are attached to the fallback.
        if (modelUsageExtraction.partial()) {
            modelUsages = extractReportedUsageFallback(totalUsageObject, null);
        } else if (modelUsageExtraction.usages().isEmpty()) {
            // No model usage in the trace: use the reported total instead
            modelUsages = extractReportedUsageFallback(totalUsageObject, modelFallback);
        } else {
            modelUsages = applyModelFallback(modelUsageExtraction.usages(), modelFallback);
        }
        // The third argument is true exactly when the model usages came from the reported total,
        // either because the trace was partial or because it had no model calls.
        return new MiraInteractionUsage(
                totalUsage,
                modelUsages,
                modelUsageExtraction.partial() || modelUsageExtraction.usages().isEmpty());
    }

    /**
     * A missing trace gives an empty, non-partial result, so the caller takes the reported-total
     * path with the fallback model.
     */
    private static ModelUsageExtraction extractModelUsages(@Nullable JsonObject trace) {
        if (trace == null) {
            return ModelUsageExtraction.empty();
        }
        List<JsonObject> modelCalls = selectModelCalls(trace);
        // allMatch on an empty list is true, so a trace with no model calls is not partial. A
        // single call without cost information marks the whole trace partial, and nothing is
        // aggregated.
        boolean hasCompleteModelTelemetry = modelCalls.stream()
                .allMatch(node -> MiraTraceUsageExtractor.hasRequiredCostInformation(node, true, "llmModel", "llmId", "model"));
        if (!hasCompleteModelTelemetry) {
            return new ModelUsageExtraction(List.of(), true);
        }
        // The calls are aggregated with the same field names that the completeness check uses, and
        // with DALTETRA_REPORTED as the provider for calls without one.
        List<MiraModelUsage> modelUsages = MiraTraceUsageExtractor.aggregateModelUsages(
                modelCalls,
                null,
                DALTETRA_UNATTRIBUTED_PROVIDER_ID,
                true,
                "llmModel",
                "llmId",
                "model");
        return new ModelUsageExtraction(modelUsages, false);
    }

    /**
     * Depth-first walk. A model call that already carries cost information is returned on its own
     * and its children are not visited.
     */
    private static List<JsonObject> selectModelCalls(JsonObject node) {
        if (MiraTraceUsageExtractor.isGenericModelCall(node)
                && MiraTraceUsageExtractor.hasRequiredCostInformation(node, true, "llmModel", "llmId", "model")) {
            return List.of(node);
        }
        List<JsonObject> descendantModelCalls = new ArrayList<>();
        JsonElement childrenElement = node.get("children");
        // A missing or non-array children field and any non-object entries are skipped.
        if (childrenElement != null && childrenElement.isJsonArray()) {
            for (JsonElement childElement : childrenElement.getAsJsonArray()) {
                if (childElement != null && childElement.isJsonObject()) {
                    descendantModelCalls.addAll(selectModelCalls(childElement.getAsJsonObject()));
                }
            }
        }
        if (!descendantModelCalls.isEmpty()) {
            // Model calls found below this node take precedence over the node itself
            return descendantModelCalls;
        }
        // A model call without cost information and with no model-call descendants is still
        // returned, so the completeness check in extractModelUsages catches it and marks the trace
        // partial.
        return MiraTraceUsageExtractor.isGenericModelCall(node) ? List.of(node) : List.of();
    }

    /**
     * Builds a single usage entry from the reported {@code totalUsage}, attributed to the given fallback model
     * if any, otherwise left unattributed. Returns an empty list when no estimated cost is reported.
     */
    private static List<MiraModelUsage> extractReportedUsageFallback(
            @Nullable JsonObject totalUsage,
            @Nullable DaltetraModelFallback modelFallback) {
        // No totalUsage, or no estimatedCost in it, gives no model entry even when token counts
        // are present.
        if (totalUsage == null) {
            return List.of();
        }
        Double reportedCost = JsonUtils.getAsDoubleOrNull(totalUsage, "estimatedCost");
        if (reportedCost == null) {
            return List.of();
        }
        Long inputTokens = JsonUtils.getAsLongOrNull(totalUsage, "promptTokens");
        // Looked up under cacheReadInputTokens, then cachedTokens.
        Long cacheReadInputTokens = MiraTraceUsageExtractor.firstNonNullLong(
                totalUsage,
                "cacheReadInputTokens",
                "cachedTokens");
        // The whole prompt count is treated as cache-eligible, but only when either cache field is
        // present. Example: promptTokens 100 and cachedTokens 40 give 40 cache-read and 100
        // cache-eligible tokens, while no cache field leaves both null.
        Long cacheEligibleInputTokens = MiraTraceUsageExtractor.hasNonNullField(
                totalUsage,
                "cacheReadInputTokens",
                "cachedTokens") ? inputTokens : null;
        // The final true marks this entry as built from the reported cost.
        return List.of(MiraModelUsage.fromSpan(
                modelFallback == null ? DALTETRA_UNATTRIBUTED_PROVIDER_ID : modelFallback.providerId(),
                modelFallback == null ? null : modelFallback.modelId(),
                inputTokens,
                JsonUtils.getAsLongOrNull(totalUsage, "completionTokens"),
                cacheReadInputTokens,
                cacheEligibleInputTokens,
                JsonUtils.getAsLongOrNull(totalUsage, "cacheWriteInputTokens"),
                reportedCost,
                true));
    }

    /**
     * Attaches model-unattributed usages to the fallback model. Does nothing when the usages name several
     * distinct model IDs, or a single one that differs from the fallback model.
     */
    private static List<MiraModelUsage> applyModelFallback(
            List<MiraModelUsage> modelUsages,
            @Nullable DaltetraModelFallback fallback) {
        // Without a fallback model, the usages are returned unchanged.
        if (fallback == null) {
            return modelUsages;
        }
        Set<String> knownModelIds = new LinkedHashSet<>();
        for (MiraModelUsage usage : modelUsages) {
            if (StringUtils.isNotBlank(usage.modelId())) {
                knownModelIds.add(usage.modelId());
            }
        }
        // Example with fallback model m1: known IDs {} or {m1} go on to attribution, while {m2} or
        // {m1, m2} are returned as they are.
        if (knownModelIds.size() > 1 || knownModelIds.size() == 1 && !knownModelIds.contains(fallback.modelId())) {
            return modelUsages;
        }
        Map<String, MiraModelUsage> usagesByKey = new LinkedHashMap<>();
        for (MiraModelUsage usage : modelUsages) {
            String providerId = usage.providerId();
            String modelId = usage.modelId();
            // Only blank model IDs are replaced. The provider changes only if it was
            // DALTETRA_REPORTED, so a provider the trace did name is kept.
            if (StringUtils.isBlank(modelId)) {
                modelId = fallback.modelId();
                if (DALTETRA_UNATTRIBUTED_PROVIDER_ID.equals(providerId)) {
                    providerId = fallback.providerId();
                }
            }
            MiraModelUsage attributedUsage = new MiraModelUsage(
                    providerId,
                    modelId,
                    usage.inputTokens(),
                    usage.outputTokens(),
                    usage.cacheReadInputTokens(),
                    usage.cacheEligibleInputTokens(),
                    usage.cacheWriteInputTokens(),
                    usage.reportedCost(),
                    usage.regularInputTokens(),
                    usage.reportedCostFallback());
            // The NUL separator keeps provider and model apart in the key. merge adds an entry
            // that now reads m1 into an existing m1 entry with the same provider, and
            // LinkedHashMap keeps first-seen order.
            String key = providerId + "\0" + modelId;
            usagesByKey.merge(key, attributedUsage, MiraModelUsage::add);
        }
        return List.copyOf(usagesByKey.values());
    }

    private static @Nullable DaltetraModelFallback extractModelFallback(@Nullable JsonObject rawOutput) {
        JsonObject additionalInformation = MiraTraceUsageExtractor.getObject(rawOutput, "additionalInformation");
        JsonObject trajectory = MiraTraceUsageExtractor.getObject(additionalInformation, "trajectory");
        // A missing or blank llmId gives no fallback, and unattributed usage then stays under
        // DALTETRA_REPORTED.
        String llmId = StringUtils.trimToNull(MiraTraceUsageExtractor.firstNonBlank(
                trajectory,
                "llmId"));
        if (llmId == null) {
            return null;
        }
        int firstSeparator = llmId.indexOf(':');
        int lastSeparator = llmId.lastIndexOf(':');
        // Example: "abc:conn:m1" gives provider ABC and model m1. "m1" gives provider
        // DALTETRA_REPORTED and model m1. ":m1" has its separator at index 0, so the provider stays
        // unattributed.
        String providerId = firstSeparator > 0
                ? llmId.substring(0, firstSeparator).toUpperCase(Locale.ROOT)
                : DALTETRA_UNATTRIBUTED_PROVIDER_ID;
        // The model is the text after the last colon. A colon at the very end keeps the whole
        // llmId, so "abc:" gives provider ABC and model "abc:".
        String modelId = lastSeparator >= 0 && lastSeparator < llmId.length() - 1
                ? llmId.substring(lastSeparator + 1)
                : llmId;
        // A blank model part gives no fallback at all.
        return StringUtils.isBlank(modelId) ? null : new DaltetraModelFallback(providerId, modelId);
    }

    private record DaltetraModelFallback(String providerId, String modelId) {
    }

    /**
     * partial is true when at least one selected model call lacked the required cost information.
     */
    private record ModelUsageExtraction(List<MiraModelUsage> usages, boolean partial) {
        private static ModelUsageExtraction empty() {
            return new ModelUsageExtraction(List.of(), false);
        }
    }
}
