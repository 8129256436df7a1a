/*
 * Resolves recipe metric settings, falling back to the caller's default flag and to an empty
 * span-type set when llm is null.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.llm.online.LLMClient;

import java.util.Set;

public class RecipeMetricsSettings {
    public DisplayedMetricsSet displayedMetricsState = new DisplayedMetricsSet();
    public RecipeLLMMetricsSettings llm;

    public boolean shouldRecordLLMMetrics(boolean defaultValue) {
        return llm != null ? llm.isEnabled(defaultValue) : defaultValue;
    }

    public Set<LLMClient.TotalUsageSpanType> getEnabledLLMDetailSpanTypes() {
        return llm != null ? llm.getEnabledSpanTypes() : Set.of();
    }
}
