/*
 * Fixed per-mode traits for Azure AI Foundry models, passed to the constructor in this order:
 * modern max tokens, usage inclusion, the OpenAI flag and the lowest reasoning effort. Only the
 * OPENAI_ modes set isOpenAI, and in AzureAIFoundryClient that flag selects the URL template, the
 * API version, the chat path and whether model.api is honored.
 */
package com.daltetra.dip.llm.online.azure;

import com.daltetra.dip.llm.online.openai.api.ReasoningEffort;

public enum AzureAIFoundryModelHandlingMode {
	DEFAULT(false, true, false, ReasoningEffort.low),
	CLAUDE(false, true, false, null),
	MISTRAL(false, false, false, ReasoningEffort.low),
	OPENAI_GPT4(true, true, true, ReasoningEffort.minimal),
	OPENAI_GPT5(true, true, true, ReasoningEffort.minimal),
	OPENAI_GPT5_POST_51(true, true, true, ReasoningEffort.none),
	OPENAI_GPT6(true, true, true, ReasoningEffort.low),
	OPENAI_O_CODEX(true, true, true, ReasoningEffort.low),
	;

	private final boolean usesModernMaxTokens;
	private final boolean includesUsage;
	private final boolean isOpenAI;

	/**
	 * Null for CLAUDE; every other mode names a level.
	 */
	private final ReasoningEffort lowestReasoningEffort;

	private AzureAIFoundryModelHandlingMode(boolean usesModernMaxTokens, boolean includesUsage, boolean isOpenAI, ReasoningEffort lowestReasoningEffort) {
		this.usesModernMaxTokens = usesModernMaxTokens;
		this.includesUsage = includesUsage;
		this.isOpenAI = isOpenAI;
		this.lowestReasoningEffort = lowestReasoningEffort;
	}

	public boolean usesModernMaxTokens() { return usesModernMaxTokens; }
	public boolean includesUsage() { return includesUsage; }
	public boolean isOpenAI() { return isOpenAI; }
	public ReasoningEffort getLowestReasoningEffort() { return lowestReasoningEffort; }
}
