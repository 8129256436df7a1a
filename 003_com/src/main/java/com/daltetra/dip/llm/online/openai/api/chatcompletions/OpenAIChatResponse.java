/*
 * Gson-bound shape of a chat completion response body, read by OpenAIChatResponseAdapter. The body
 * holds a list of choices and a usage block. Each choice carries a message, a finish reason and
 * optional log probabilities. The message can hold text, reasoning, tool calls and a refusal. The
 * usage getters flatten the optional detail objects into nullable counts.
 */
package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class OpenAIChatResponse {
	public static class Choice {
		public ChoiceMessage message;
		@SerializedName("finish_reason")
		public String finishReason;
		@SerializedName("logprobs")
		@Nullable public LogProbs logProbs;
	}

	public static class ChoiceMessage {
		public String role;
		public @Nullable JsonElement reasoning_content;
		/**
		 * Kept as a JsonElement rather than a String, so non-string content still parses;
		 * OpenAIChatContentText.extract reduces it to text later.
		 */
		@Nullable public JsonElement content;
		@SerializedName("tool_calls")
		@Nullable public List<ToolCall> toolCalls;
		@Nullable public String refusal;
	}

	public static class LogProbs {
		@Nullable public List<LogProbContent> content;
	}

	public static class LogProbContent {
		public String token;
		/**
		 * A primitive double, so a missing key reads as 0.0 rather than null.
		 */
		@SerializedName("logprob")
		public double logProb;
		@SerializedName("top_logprobs")
		public List<TopLogProbContent> topLogProbs;
	}

	public static class TopLogProbContent {
		public String token;
		@SerializedName("logprob")
		public double logProb;
	}

	public static class ToolCall {
		public String id;
		public ToolCallFunction function;
	}

	public static class ToolCallFunction {
		public String name;
		public String arguments;
	}

	public static class Usage {
		/**
		 * The three totals are primitive ints and default to 0 when absent, unlike the nullable
		 * detail counts below.
		 */
		@SerializedName("prompt_tokens")
		public int promptTokens;
		@SerializedName("completion_tokens")
		public int completionTokens;
		@SerializedName("total_tokens")
		public int totalTokens;
		@SerializedName("prompt_tokens_details")
		@Nullable public PromptTokensDetails promptTokensDetails;
		@SerializedName("completion_tokens_details")
		@Nullable public CompletionTokensDetails completionTokensDetails;

		/**
		 * Returns a boxed Integer, so a missing count stays distinct from zero. With no
		 * prompt_tokens_details the result is null; with details present but no cached_tokens it
		 * is also null.
		 */
		public Integer getCachedTokens() {
			return promptTokensDetails == null ? null : promptTokensDetails.cachedTokens;
		}

		public Integer getCacheWriteTokens() {
			return promptTokensDetails == null ? null : promptTokensDetails.cacheWriteTokens;
		}

		public Integer getReasoningTokens() {
			return completionTokensDetails == null ? null : completionTokensDetails.reasoningTokens;
		}
	}

	public static class PromptTokensDetails {
		@SerializedName("cached_tokens")
		@Nullable public Integer cachedTokens;
		@SerializedName("cache_write_tokens")
		@Nullable public Integer cacheWriteTokens;
	}

	public static class CompletionTokensDetails {
		@SerializedName("reasoning_tokens")
		@Nullable public Integer reasoningTokens;
	}

	public List<Choice> choices;
	public Usage usage;
}
