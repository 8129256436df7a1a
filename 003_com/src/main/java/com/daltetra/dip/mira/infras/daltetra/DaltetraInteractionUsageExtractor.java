package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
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

final class DaltetraInteractionUsageExtractor {

    private static final String DALTETRA_UNATTRIBUTED_PROVIDER_ID = "DALTETRA_REPORTED";

    private DaltetraInteractionUsageExtractor() {
    }

    static MiraInteractionUsage extract(Row row, StreamColumnFactory cf) {
        String agentType = row.get(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key));
        return switch (agentType == null ? "" : agentType) {
            case "EXTERNAL_AGENT" -> extractExternalUsage(row, cf);
            case "DALTETRA_CODE_AGENT", "DALTETRA_CUSTOM_AGENT", "DALTETRA_VISUAL_AGENT", "DALTETRA_STRUCTURED_AGENT", "DALTETRA_RETRIEVAL_AUGMENTED_LLM" -> extractDaltetraUsage(row, cf);
            default -> MiraInteractionUsage.empty();
        };
    }

    private static MiraInteractionUsage extractExternalUsage(Row row, StreamColumnFactory cf) {
        JsonObject rawOutput = MiraTraceUsageExtractor.parseJsonObjectColumn(LLMInteractionLogColumn.LLM_RAW_OUTPUT.key, row, cf);
        MiraTokenUsage totalUsage = rawOutput == null
                ? MiraTokenUsage.empty()
                : MiraTraceUsageExtractor.extractFromUsageObject(rawOutput.get("totalUsage"));
        return new MiraInteractionUsage(totalUsage, List.of());
    }

    private static MiraInteractionUsage extractDaltetraUsage(Row row, StreamColumnFactory cf) {
        JsonObject rawOutput = MiraTraceUsageExtractor.parseJsonObjectColumn(LLMInteractionLogColumn.LLM_RAW_OUTPUT.key, row, cf);
        JsonObject totalUsageObject = MiraTraceUsageExtractor.getObject(rawOutput, "totalUsage");
        MiraTokenUsage totalUsage = totalUsageObject == null
                ? MiraTokenUsage.empty()
                : MiraTraceUsageExtractor.extractFromUsageObject(totalUsageObject);

        JsonObject trace = MiraTraceUsageExtractor.parseJsonObjectColumn(BaseLogFetcher.DamCommonColumn.TRACE.key, row, cf);
        if (trace == null)
            trace = MiraTraceUsageExtractor.getObject(rawOutput, "trace");

        ModelUsageExtraction extraction = extractModelUsages(trace);
        DaltetraModelFallback modelFallback = extractModelFallback(rawOutput);
        List<MiraModelUsage> modelUsages;
        if (extraction.partial())
            modelUsages = extractReportedUsageFallback(totalUsageObject, null);
        else if (extraction.usages().isEmpty())
            modelUsages = extractReportedUsageFallback(totalUsageObject, modelFallback);
        else
            modelUsages = applyModelFallback(extraction.usages(), modelFallback);

        return new MiraInteractionUsage(
                totalUsage,
                modelUsages,
                extraction.partial() || extraction.usages().isEmpty());
    }

    private static ModelUsageExtraction extractModelUsages(@Nullable JsonObject trace) {
        if (trace == null)
            return ModelUsageExtraction.empty();

        List<JsonObject> modelCalls = selectModelCalls(trace);
        if (modelCalls.stream().anyMatch(node ->
                !MiraTraceUsageExtractor.hasRequiredCostInformation(node, true, "llmModel", "llmId", "model")))
            return new ModelUsageExtraction(List.of(), true);

        return new ModelUsageExtraction(MiraTraceUsageExtractor.aggregateModelUsages(
                modelCalls,
                null,
                DALTETRA_UNATTRIBUTED_PROVIDER_ID,
                true,
                "llmModel",
                "llmId",
                "model"), false);
    }

    private static List<JsonObject> selectModelCalls(JsonObject node) {
        if (MiraTraceUsageExtractor.isGenericModelCall(node)
                && MiraTraceUsageExtractor.hasRequiredCostInformation(node, true, "llmModel", "llmId", "model"))
            return List.of(node);

        List<JsonObject> descendantModelCalls = new ArrayList<>();
        JsonElement children = node.get("children");
        if (children != null && children.isJsonArray()) {
            for (JsonElement child : children.getAsJsonArray()) {
                if (child != null && child.isJsonObject())
                    descendantModelCalls.addAll(selectModelCalls(child.getAsJsonObject()));
            }
        }
        if (!descendantModelCalls.isEmpty())
            return descendantModelCalls;
        return MiraTraceUsageExtractor.isGenericModelCall(node) ? List.of(node) : List.of();
    }

    private static List<MiraModelUsage> extractReportedUsageFallback(@Nullable JsonObject totalUsage, @Nullable DaltetraModelFallback modelFallback) {
        if (totalUsage == null)
            return List.of();

        Double reportedCost = JsonUtils.getAsDoubleOrNull(totalUsage, "estimatedCost");
        if (reportedCost == null)
            return List.of();

        Long inputTokens = JsonUtils.getAsLongOrNull(totalUsage, "promptTokens");
        Long cacheReadInputTokens = MiraTraceUsageExtractor.firstNonNullLong(totalUsage, "cacheReadInputTokens", "cachedTokens");
        Long cacheEligibleInputTokens = MiraTraceUsageExtractor.hasNonNullField(totalUsage, "cacheReadInputTokens", "cachedTokens")
                ? inputTokens
                : null;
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

    private static List<MiraModelUsage> applyModelFallback(List<MiraModelUsage> modelUsages, @Nullable DaltetraModelFallback fallback) {
        if (fallback == null)
            return modelUsages;

        Set<String> knownModelIds = new LinkedHashSet<>();
        for (MiraModelUsage usage : modelUsages) {
            if (StringUtils.isNotBlank(usage.modelId()))
                knownModelIds.add(usage.modelId());
        }
        if (knownModelIds.size() > 1 || knownModelIds.size() == 1 && !knownModelIds.contains(fallback.modelId()))
            return modelUsages;

        Map<String, MiraModelUsage> usagesByKey = new LinkedHashMap<>();
        for (MiraModelUsage usage : modelUsages) {
            String providerId = usage.providerId();
            String modelId = usage.modelId();
            if (StringUtils.isBlank(modelId)) {
                modelId = fallback.modelId();
                if (DALTETRA_UNATTRIBUTED_PROVIDER_ID.equals(providerId))
                    providerId = fallback.providerId();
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
            String key = providerId + "\u0000" + modelId;
            usagesByKey.merge(key, attributedUsage, MiraModelUsage::add);
        }
        return List.copyOf(usagesByKey.values());
    }

    private static @Nullable DaltetraModelFallback extractModelFallback(@Nullable JsonObject rawOutput) {
        JsonObject additionalInformation = MiraTraceUsageExtractor.getObject(rawOutput, "additionalInformation");
        JsonObject trajectory = MiraTraceUsageExtractor.getObject(additionalInformation, "trajectory");
        String llmId = StringUtils.trimToNull(MiraTraceUsageExtractor.firstNonBlank(trajectory, "llmId"));
        if (llmId == null)
            return null;
        int firstSeparator = llmId.indexOf(':');
        int lastSeparator = llmId.lastIndexOf(':');
        String providerId = firstSeparator > 0 ? llmId.substring(0, firstSeparator).toUpperCase(Locale.ROOT) : DALTETRA_UNATTRIBUTED_PROVIDER_ID;
        String modelId = lastSeparator >= 0 && lastSeparator < llmId.length() - 1 ? llmId.substring(lastSeparator + 1) : llmId;
        return StringUtils.isBlank(modelId) ? null : new DaltetraModelFallback(providerId, modelId);
    }

    private record DaltetraModelFallback(String providerId, String modelId) {
    }

    private record ModelUsageExtraction(List<MiraModelUsage> usages, boolean partial) {
        private static ModelUsageExtraction empty() {
            return new ModelUsageExtraction(List.of(), false);
        }
    }
}
