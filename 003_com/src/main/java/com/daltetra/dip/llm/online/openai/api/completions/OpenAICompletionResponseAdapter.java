/*
 * Turns a legacy completion response into LLMClient.SimpleCompletionResponse. It takes the first
 * choice's text, finish reason and log probabilities, plus the prompt and completion token counts.
 */
package com.daltetra.dip.llm.online.openai.api.completions;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.llm.online.marshall.LogProbsResponseAdapter;

public class OpenAICompletionResponseAdapter {
	private OpenAICompletionResponseAdapter() {
	}

	public static LLMClient.SimpleCompletionResponse adapt(OpenAICompletionResponse response) {
		// Extra choices are ignored silently here, with no warning.
		if (response.choices == null || response.choices.isEmpty()) {
			throw new IllegalArgumentException("Empty completion response");
		}

		OpenAICompletionResponse.Choice choice = response.choices.get(0);
		LLMClient.SimpleCompletionResponse resp = new LLMClient.SimpleCompletionResponse();
		resp.text = choice.text;
		resp.finishReason = FinishReasonResponseAdapter.adapt(choice.finishReason);
		// totalTokens and the cache and reasoning counts are not copied.
		resp.promptTokens = response.usage.promptTokens;
		resp.completionTokens = response.usage.completionTokens;
		// The three log probability lists are handed over unchanged.
		if (choice.logProbs != null) {
			resp.logProbs = LogProbsResponseAdapter.adapt(choice.logProbs.tokens, choice.logProbs.tokenLogProbs, choice.logProbs.topLogProbs);
		}
		return resp;
	}
}
