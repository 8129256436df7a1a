/*
 * Mutable record of one LLM call for operational metrics: timing in epoch millis, a success flag,
 * and token counts that stay null when the response reports none.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.dip.util.AnyLoc;

import org.jspecify.annotations.Nullable;

public class AgentOperationalMetricsEvent {
    public AnyLoc savedModelLoc;
    public long startedAtMs;
    public long endedAtMs;
    public @Nullable Long durationMs;
    public boolean success;
    public @Nullable Integer promptTokens;
    public @Nullable Integer cacheReadInputTokens;
    public @Nullable Integer cacheWriteInputTokens;
    public @Nullable Integer completionTokens;
    public @Nullable Integer reasoningTokens;
    public @Nullable Integer totalTokens;
}
