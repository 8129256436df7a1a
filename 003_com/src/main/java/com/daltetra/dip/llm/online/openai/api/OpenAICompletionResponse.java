/*
 * Gson target for a text completion reply: a list of choices, each holding generated text, a
 * finish reason and optional per-token log probabilities, plus token usage counts. The
 * SerializedName annotations map the reply's snake_case keys onto these camelCase fields.
 */
package com.daltetra.dip.llm.online.openai.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class OpenAICompletionResponse {
    /**
     * Callers read only the first choice.
     */
    public List<Choice> choices;
    public Usage usage;

    public static class Usage {
        @SerializedName("completion_tokens")
        public int completionTokens;

        @SerializedName("prompt_tokens")
        public int promptTokens;

        @SerializedName("total_tokens")
        public int totalTokens;
    }

    public static class Choice {
        public String text;

        @SerializedName("finish_reason")
        public String finishReason;

        /**
         * Null when the reply carries no logprobs object.
         */
        @Nullable
        @SerializedName("logprobs")
        public LogProbs logProbs;
    }

    public static class LogProbs {
        public List<String> tokens;

        @SerializedName("token_logprobs")
        public List<Double> tokenLogProbs;

        /**
         * Each list entry is a map from token to log probability.
         */
        @Nullable
        @SerializedName("top_logprobs")
        public List<Map<String, Double>> topLogProbs;
    }
}
