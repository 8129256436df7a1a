/*
 * Builds an OpenAICompletionQuery from a prompt and CoreCompletionSettings. Only settings that are
 * set are copied. adaptModel decides from the connection mode whether a model name is sent, or
 * whether the request is refused. Using topLogProbs without logProbs is rejected.
 */
package com.daltetra.dip.llm.online.openai.api.completions;

import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.HashMap;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class OpenAICompletionQueryAdapter {
	private OpenAICompletionQueryAdapter() {
	}

	public static OpenAICompletionQuery adapt(OpenAIMode mode, String model, String prompt, CoreCompletionSettings ccs) {
		OpenAICompletionQuery query = new OpenAICompletionQuery();

		query.prompt = prompt;
		query.model = adaptModel(mode, model);

		if (ccs.maxTokens != null) {
			query.maxTokens = ccs.maxTokens;
		}

		// Only this exact model name gets a default of 1024 tokens, and only when no limit was
		// given.
		if (ccs.maxTokens == null && model.equals("gpt-3.5-turbo-instruct")) {
			query.maxTokens = 1024;
		}
		if (ccs.temperature != null) {
			query.temperature = ccs.temperature;
		}
		if (ccs.topP != null) {
			query.topP = ccs.topP;
		}
		if (ccs.frequencyPenalty != null) {
			query.frequencyPenalty = ccs.frequencyPenalty;
		}
		if (ccs.presencePenalty != null) {
			query.presencePenalty = ccs.presencePenalty;
		}
		// An empty map is treated as absent. Token ids become string keys, so an id of 42 is sent
		// as "42".
		if (ccs.logitBias != null && !ccs.logitBias.isEmpty()) {
			query.logitBias = new HashMap<>();
			ccs.logitBias.forEach((tokenId, bias) -> query.logitBias.put(tokenId.toString(), bias));
		}
		// With logProbs true and topLogProbs 5, 5 is sent; with topLogProbs null, 0 is sent. With
		// logProbs false or null, setting topLogProbs throws.
		if (ccs.logProbs == Boolean.TRUE) {
			query.logProbs = Objects.requireNonNullElse(ccs.topLogProbs, 0);
		} else if (ccs.topLogProbs != null) {
			throw new IllegalArgumentException("Setting 'topLogProbs' requires 'logProbs' to be enabled");
		}
		// An empty stop list leaves stop null.
		if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
			query.stop = ccs.stopSequences;
		}

		return query;
	}

	/**
	 * Azure OpenAI and Azure LLM modes send no model name. Foundry and NVIDIA NIM throw
	 * NotImplementedException. OPENAI passes the name through. Any other mode throws
	 * IllegalArgumentException.
	 */
	private static @Nullable String adaptModel(OpenAIMode mode, String model) {
		return switch (mode) {
			case AZURE_OPENAI, AZURE_LLM -> null;
			case AZURE_AI_FOUNDRY -> throw new NotImplementedException("Legacy completions API is not available through DSS Microsoft Foundry connections. Please use an Azure OpenAI connection instead.");
			case OPENAI -> model;
			case NVIDIA_NIM -> throw new NotImplementedException("OpenAI completion API is not supported on NVIDIA NIM.");
			default -> throw new IllegalArgumentException(String.format("Unknown mode: %s", mode.name()));
		};
	}
}
