package com.daltetra.dip.metrics;

import com.daltetra.dip.llm.online.LLMClient;

import java.util.Set;

public class RecipeLLMMetricsSettings {
    public Boolean enabled;
    public Set<LLMClient.TotalUsageSpanType> enabledSpanTypes;

    /**
     * A null enabled means unset, so the caller's default applies; an explicit value overrides the
     * default in either direction.
     */
    public boolean isEnabled(boolean defaultValue) {
        return enabled != null ? enabled : defaultValue;
    }

    public Set<LLMClient.TotalUsageSpanType> getEnabledSpanTypes() {
        // Memo: empty set is not any span type, it's a zero span type
        return enabledSpanTypes != null ? enabledSpanTypes : Set.of();
    }
}
