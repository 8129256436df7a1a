/*
 * Converts a parsed OpenAI completion reply into the client-neutral SimpleCompletionResponse by
 * copying text and token counts from the first choice and usage. Finish reason and log
 * probabilities are translated by shared marshall adapters.
 */
package com.daltetra.dip.llm.online.openai.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.llm.online.marshall.LogProbsResponseAdapter;

public class OpenAICompletionResponseAdapter {

    /**
     * Holds only a static method and is never instantiated.
     */
    private OpenAICompletionResponseAdapter() {
    }

    public static LLMClient.SimpleCompletionResponse adapt(OpenAICompletionResponse response) {
        // A reply without choices has no text to return, so it is rejected rather than producing
        // an empty response.
        if (response.choices == null || response.choices.isEmpty()) {
            throw new IllegalArgumentException("Empty completion response");
        }
        // Any further choices are ignored.
        OpenAICompletionResponse.Choice choice = response.choices.get(0);
        LLMClient.SimpleCompletionResponse resp = new LLMClient.SimpleCompletionResponse();
        resp.text = choice.text;
        resp.finishReason = FinishReasonResponseAdapter.adapt(choice.finishReason);
        resp.promptTokens = response.usage.promptTokens;
        resp.completionTokens = response.usage.completionTokens;
        // Log probabilities are optional in the reply, so resp.logProbs stays unset when absent.
        if (choice.logProbs != null) {
            resp.logProbs = LogProbsResponseAdapter.adapt(choice.logProbs.tokens, choice.logProbs.tokenLogProbs, choice.logProbs.topLogProbs);
        }
        return resp;
    }
}
