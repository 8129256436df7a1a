/*
 * Gson-bound shape of a legacy text completion response. It holds choices of plain text, with a
 * finish reason and optional log probabilities, plus a usage block.
 */
package com.daltetra.dip.llm.online.openai.api.completions;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class OpenAICompletionResponse {
	/**
	 * Carries only the three totals, with no cache or reasoning details.
	 */
	public static class Usage {
		@SerializedName("prompt_tokens")
		public int promptTokens;
		@SerializedName("completion_tokens")
		public int completionTokens;
		@SerializedName("total_tokens")
		public int totalTokens;
	}

	/**
	 * The token list, the log probability list and the top alternatives map are indexed by token
	 * position and are passed together to LogProbsResponseAdapter.
	 */
	public static class LogProbs {
		public List<String> tokens;
		@SerializedName("token_logprobs")
		public List<Double> tokenLogProbs;
		@SerializedName("top_logprobs")
		public @Nullable List<Map<String, Double>> topLogProbs;
	}

	public static class Choice {
		public String text;
		@SerializedName("finish_reason")
		public String finishReason;
		@SerializedName("logprobs")
		public @Nullable LogProbs logProbs;
	}

	public List<Choice> choices;
	public Usage usage;
}
