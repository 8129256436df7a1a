/*
 * Carries what the AI gateway returns for one chat call: the model's content, text, reasoning and
 * tool calls, then the finish reason, token and credit accounting, and the provider, model and
 * trace that served it. Every field except the two lists may be null, and the lists start empty.
 */
package com.daltetra.dip.server.cobuild.runtime.gateway;

import com.daltetra.dip.llm.online.LLMClient;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class CobuildGatewayChatResponse {
    public static class TokensUsage {
        public int inputTokens;
        public int cacheReadTokens;
        public int outputTokens;
        public int reasoningTokens;
        public int totalTokens;
    }

    /**
     * The credit figures are doubles, so fractional credits are kept.
     */
    public static class CreditsConsumptionDetails {
        public double totalCredits;
        public double consumedIncludedCredits;
        public double requiredExtraCredits;
        public double actuallyConsumedExtraCredits;
    }

    public @Nullable String requestId;

    public @Nullable JsonElement content;
    public @Nullable String text;
    public List<String> reasoning = new ArrayList<>();
    public List<CobuildGatewayToolCall> toolCalls = new ArrayList<>();

    public @Nullable String finishReason;
    public @Nullable TokensUsage tokensUsage;
    public @Nullable CreditsConsumptionDetails creditsConsumptionDetails;
    public @Nullable Double monthlyExtraCreditsLimitConsumedRatio;

    public @Nullable String provider;
    public @Nullable String model;

    public LLMClient.@Nullable LLMMeshTraceSpan trace;
}
