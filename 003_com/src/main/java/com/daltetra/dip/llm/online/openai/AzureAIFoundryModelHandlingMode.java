/*
 * Gives each family of models hosted on Azure AI Foundry a fixed set of request settings: whether
 * max_completion_tokens replaces max_tokens, whether usage is included, whether the Responses API
 * is supported, and the lowest reasoning effort to send.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.dip.llm.online.openai.api.ReasoningEffort;

public enum AzureAIFoundryModelHandlingMode {
    /**
     * Constructor arguments are, in order: modern max tokens, includes usage, supports Responses,
     * lowest reasoning effort. For example, MISTRAL turns all three flags off and uses low.
     */
    DEFAULT(false, true, false, ReasoningEffort.low),
    MISTRAL(false, false, false, ReasoningEffort.low),
    OPENAI_GPT4(true, true, true, ReasoningEffort.minimal),
    OPENAI_GPT5(true, true, true, ReasoningEffort.minimal),
    OPENAI_O_CODEX(true, true, true, ReasoningEffort.low);


    private final boolean usesModernMaxTokens; // max_completion_tokens instead of max_tokens
    private final boolean includesUsage;
    /**
     * The OPENAI_GPT4 and OPENAI_GPT5 constants use minimal, and all other constants use low.
     */
    private final ReasoningEffort lowestReasoningEffort;
    public final boolean supportsResponses;

    private AzureAIFoundryModelHandlingMode(boolean usesModernMaxTokens, boolean includesUsage, boolean supportsResponses, ReasoningEffort lowestReasoningEffort) {
        this.usesModernMaxTokens = usesModernMaxTokens;
        this.includesUsage = includesUsage;
        this.supportsResponses = supportsResponses;
        this.lowestReasoningEffort = lowestReasoningEffort;
    }

    public boolean usesModernMaxTokens() {
        return usesModernMaxTokens;
    }

    public boolean includesUsage() {
        return includesUsage;
    }

    public ReasoningEffort getLowestReasoningEffort() {
        return lowestReasoningEffort;
    }
}
