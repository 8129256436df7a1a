/*
 * Gson model for the JSON response returned by the model endpoint. It holds the output items,
 * token usage, status, any error and incomplete details. Each output item is one flat class whose
 * relevant fields depend on its type value. Usage offers null-safe getters for the optional token
 * breakdowns.
 */
package com.daltetra.dip.llm.online.openai.api.responses;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class OpenAIResponsesResponse {
    /**
     * Items appear in the order returned and can mix messages, reasoning, web search calls and
     * function calls.
     */
    public List<OutputItem> output;
    public Usage usage;
    public @Nullable String status;
    /**
     * Not marked nullable, but it is only filled when the JSON contains an error object.
     */
    public OpenAIError error;
    @SerializedName("incomplete_details")
    public @Nullable IncompleteDetails incompleteDetails;

    /**
     * A single class covers every item type; the fields that do not apply to an item's type stay
     * null after parsing.
     */
    public static class OutputItem {
        public String id;
        public String type;
        public String status;
        // for type = 'message'
        public String role;
        public List<MessageContentPart> content;
        // for type = 'reasoning'
        @SerializedName("summary")
        public List<MessageContentPart> reasoningSummary;
        @SerializedName("encrypted_content")
        public String encryptedContent;
        // for type 'web_search_call'
        public WebSearchAction action;
        // for type = 'function_call'
        public String call_id;
        public String name;
        /**
         * Kept as a raw JsonElement, so arguments can be read whether they arrive as a JSON string
         * or as structured JSON.
         */
        public JsonElement arguments;
    }

    /**
     * Which of queries, query, url and pattern are filled depends on the action type; sources is
     * present only when requested through the include list.
     */
    public static class WebSearchAction {
        public String type;
        public List<String> queries;
        public String query;
        public String url;
        public String pattern;
        public List<WebSearchSource> sources;
    }

    public static class WebSearchSource {
        public String type;
        public String url;
    }

    /**
     * For output text, text, annotations and logprobs are filled; for a refusal part, refusal is
     * filled instead.
     */
    public static class MessageContentPart {
        public String type;
        public String text;
        public List<Annotation> annotations;
        public String refusal;
        @SerializedName("logprobs")
        public @Nullable List<LogProbContent> logprobs;
    }

    public static class Annotation {
        public String type;
        public String title;
        public String url;
        @SerializedName("start_index")
        public Integer startIndex;
        @SerializedName("end_index")
        public Integer endIndex;
    }

    /**
     * logProb is a primitive double, so a missing value reads as 0.0 rather than null.
     */
    public static class LogProbContent {
        public String token;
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

    /**
     * The counts are primitive ints, so any count absent from the JSON reads as 0. The detail
     * objects can be null.
     */
    public static class Usage {
        @SerializedName("output_tokens")
        public int outputTokens;
        @SerializedName("input_tokens")
        public int inputTokens;
        @SerializedName("total_tokens")
        public int totalTokens;
        @SerializedName("input_tokens_details")
        public @Nullable InputTokensDetails inputTokensDetails;
        @SerializedName("output_tokens_details")
        public @Nullable OutputTokensDetails outputTokensDetails;

        /**
         * These getters return null when the matching details object is absent, and otherwise
         * return its possibly null count.
         */
        public Integer getCachedTokens() {
            return inputTokensDetails == null ? null : inputTokensDetails.cachedTokens;
        }

        public Integer getCacheWriteTokens() {
            return inputTokensDetails == null ? null : inputTokensDetails.cacheWriteTokens;
        }

        public Integer getReasoningTokens() {
            return outputTokensDetails == null ? null : outputTokensDetails.reasoningTokens;
        }
    }

    public static class InputTokensDetails {
        @SerializedName("cached_tokens")
        public @Nullable Integer cachedTokens;
        @SerializedName("cache_write_tokens")
        public @Nullable Integer cacheWriteTokens;
    }

    public static class OutputTokensDetails {
        @SerializedName("reasoning_tokens")
        public @Nullable Integer reasoningTokens;
    }

    public static class OpenAIError {
        public String code;
        public String message;
    }

    public static class IncompleteDetails {
        public String reason;
    }

}
