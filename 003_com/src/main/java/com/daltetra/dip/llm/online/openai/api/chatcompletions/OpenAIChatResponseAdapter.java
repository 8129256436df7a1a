/*
 * Converts a parsed OpenAIChatResponse into the provider-neutral
 * LLMClient.SimpleCompletionResponse. adapt reads only the first choice and copies its text,
 * finish reason, usage counts, log probabilities, tool calls and reasoning into the result. The
 * private and package-level adapt overloads each convert one element type and are used as method
 * references in streams. getRefusal reads the refusal from the same first choice on its own.
 */
package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

@RoutinelyUsedInExtensionCode
public class OpenAIChatResponseAdapter {

	private OpenAIChatResponseAdapter() {
	}

	@RoutinelyUsedInExtensionCode
	public static @Nullable String getRefusal(OpenAIChatResponse response) {
		// A null or empty choice list yields null instead of an exception.
		if (response.choices != null && !response.choices.isEmpty()) {
			OpenAIChatResponse.Choice choice = response.choices.get(0);
			return choice.message.refusal;
		}
		return null;
	}

	@RoutinelyUsedInExtensionCode
	public static LLMClient.SimpleCompletionResponse adapt(OpenAIChatResponse response) {
		// The check fails before any field is read, so an empty response never produces a
		// half-filled result.
		if (response.choices == null || response.choices.isEmpty()) {
			throw new IllegalArgumentException("Empty chat response");
		}
		// Extra choices are dropped after a warning; for example, three choices log "contains 3
		// choices" and only index 0 is used.
		if (response.choices.size() > 1) {
			logger.warn(String.format("The chat response contains %d choices, only using the first one", response.choices.size()));
		}

		OpenAIChatResponse.Choice choice = response.choices.get(0);
		LLMClient.SimpleCompletionResponse resp = new LLMClient.SimpleCompletionResponse();
		resp.text = OpenAIChatContentText.extract(choice.message.content);
		resp.finishReason = FinishReasonResponseAdapter.adapt(choice.finishReason);
		resp.promptTokens = response.usage.promptTokens;
		// The cache and reasoning counts may be null when the detail objects are absent, while
		// prompt, completion and total counts fall back to 0.
		resp.cacheReadInputTokens = response.usage.getCachedTokens();
		resp.cacheWriteInputTokens = response.usage.getCacheWriteTokens();
		resp.completionTokens = response.usage.completionTokens;
		resp.reasoningTokens = response.usage.getReasoningTokens();
		resp.totalTokens = response.usage.totalTokens;
		// Both the wrapper and its content list must be present; otherwise resp.logProbs is left
		// as the default.
		if (choice.logProbs != null && choice.logProbs.content != null) {
			resp.logProbs = choice.logProbs.content.stream().map(OpenAIChatResponseAdapter::adapt).collect(Collectors.toList());
		}
		// An empty tool call list is handled like an absent one, so resp.toolCalls stays unset
		// rather than becoming an empty list.
		if (choice.message.toolCalls != null && !choice.message.toolCalls.isEmpty()) {
			resp.toolCalls = choice.message.toolCalls.stream().map(OpenAIChatResponseAdapter::adapt).collect(Collectors.toList());
		}
		// Non-null reasoning becomes exactly one REASONING artifact holding one TEXT part.
		// resp.artifacts is only created in this case.
		String reasoning = OpenAIChatContentText.extract(choice.message.reasoning_content);
		if (reasoning != null) {
			resp.artifacts = new ArrayList<>();
			LLMClient.Artifact artifact = new LLMClient.Artifact();
			artifact.type = "REASONING";
			artifact.parts = new ArrayList<>();
			LLMClient.SourceItem reasoningSummary = new LLMClient.SourceItem();
			reasoningSummary.type = "TEXT";
			reasoningSummary.text = reasoning;
			artifact.parts.add(reasoningSummary);
			resp.artifacts.add(artifact);
		}
		return resp;
	}

	/**
	 * Converts one token's log probability together with its alternatives. topLogProbs is streamed
	 * directly, so it must be non-null here.
	 */
	static LLMClient.DetailedLogProb adapt(OpenAIChatResponse.LogProbContent lpc) {
		LLMClient.DetailedLogProb dlp = new LLMClient.DetailedLogProb();
		dlp.token = lpc.token;
		dlp.logProb = lpc.logProb;
		dlp.topLogProbs = lpc.topLogProbs.stream().map(OpenAIChatResponseAdapter::adapt).collect(Collectors.toList());
		return dlp;
	}

	private static LLMClient.SimpleLogProb adapt(OpenAIChatResponse.TopLogProbContent tlpc) {
		LLMClient.SimpleLogProb slp = new LLMClient.SimpleLogProb();
		slp.token = tlpc.token;
		slp.logProb = tlpc.logProb;
		return slp;
	}

	/**
	 * Each tool call becomes a FunctionToolCall whose id is copied and whose name and arguments
	 * are nested in a FunctionToolCallInfo.
	 */
	private static LLMClient.AbstractToolCall adapt(OpenAIChatResponse.ToolCall tc) {
		LLMClient.FunctionToolCallInfo function = new LLMClient.FunctionToolCallInfo();
		function.name = tc.function.name;
		function.arguments = tc.function.arguments;

		LLMClient.FunctionToolCall ftc = new LLMClient.FunctionToolCall();
		ftc.id = tc.id;
		ftc.function = function;
		return ftc;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.llm.openai.api");
}
