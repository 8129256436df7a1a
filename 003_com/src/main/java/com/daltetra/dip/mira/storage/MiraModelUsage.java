package com.daltetra.dip.mira.storage;

import com.daltetra.dip.utils.DKUMathsUtils;

import org.jspecify.annotations.Nullable;

/**
 * Token usage and reported cost of the calls of one interaction to one model. Counts are null
 * when unknown. Input tokens include the cached ones; regularInputTokens are the input tokens
 * billed at the plain input rate, that is without those read from or written to the cache.
 * reportedCostFallback tells that the usage stands for a whole interaction whose model calls
 * could not be told apart, so that only its reported cost is meaningful.
 */
public record MiraModelUsage(String providerId,
                             @Nullable String modelId,
                             @Nullable Long inputTokens,
                             @Nullable Long outputTokens,
                             @Nullable Long cacheReadInputTokens,
                             @Nullable Long cacheEligibleInputTokens,
                             @Nullable Long cacheWriteInputTokens,
                             @Nullable Double reportedCost,
                             long regularInputTokens,
                             boolean reportedCostFallback) {

    public static MiraModelUsage fromSpan(String providerId, @Nullable String modelId, @Nullable Long inputTokens,
                                          @Nullable Long outputTokens, @Nullable Long cacheReadInputTokens,
                                          @Nullable Long cacheEligibleInputTokens, @Nullable Long cacheWriteInputTokens,
                                          @Nullable Double reportedCost, boolean reportedCostFallback) {
        long regular = Math.max(0L, valueOrZero(inputTokens) - valueOrZero(cacheReadInputTokens) - valueOrZero(cacheWriteInputTokens));
        return new MiraModelUsage(providerId, modelId, inputTokens, outputTokens, cacheReadInputTokens,
                cacheEligibleInputTokens, cacheWriteInputTokens, reportedCost, regular, reportedCostFallback);
    }

    private static long valueOrZero(@Nullable Long v) {
        return v == null ? 0L : v;
    }

    public boolean hasUsageOrCost() {
        return inputTokens != null || outputTokens != null || cacheReadInputTokens != null
                || cacheWriteInputTokens != null || reportedCost != null;
    }

    /**
     * The usage of both, for the provider and model of this one: counts and costs are summed, a
     * null one counting as unknown only when both are.
     */
    public MiraModelUsage add(MiraModelUsage other) {
        Double cost = reportedCost == null ? other.reportedCost
                : other.reportedCost == null ? reportedCost : reportedCost + other.reportedCost;
        return new MiraModelUsage(providerId, modelId,
                DKUMathsUtils.sumNullableLongs(inputTokens, other.inputTokens),
                DKUMathsUtils.sumNullableLongs(outputTokens, other.outputTokens),
                DKUMathsUtils.sumNullableLongs(cacheReadInputTokens, other.cacheReadInputTokens),
                DKUMathsUtils.sumNullableLongs(cacheEligibleInputTokens, other.cacheEligibleInputTokens),
                DKUMathsUtils.sumNullableLongs(cacheWriteInputTokens, other.cacheWriteInputTokens),
                cost,
                regularInputTokens + other.regularInputTokens,
                reportedCostFallback || other.reportedCostFallback);
    }
}
