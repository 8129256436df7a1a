/*
 * Gson-bound data classes for a chat completion JSON reply, read as a tree from choices down to
 * message, tool calls and token log probabilities, plus token usage. Snake_case JSON keys map to
 * camelCase fields through SerializedName, while unannotated fields match by name.
 */
package com.daltetra.dip.llm.online.openai.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import javax.annotation.Nullable;

public class OpenAIChatResponse {

    public List<Choice> choices;
    public Usage usage;

    public static class Choice {

        /**
         * Kept as the raw string, with no enum checking.
         */
        @SerializedName("finish_reason")
        public String finishReason;
        public ChoiceMessage message;
        
        /**
         * Null when the JSON has no logprobs key, so callers must check before reading.
         */
        @Nullable
        @SerializedName("logprobs")
        public LogProbs logProbs;
        
    }

    public static class ChoiceMessage {
        
        public String role;
        
        /**
         * Content and toolCalls may each be null, so check both.
         */
        @Nullable
        public String content;
        
        @Nullable
        @SerializedName("tool_calls")
        public List<ToolCall> toolCalls;
    }
    
    public static class LogProbs {

        @Nullable
        public List<LogProbContent> content;

    }

    public static class LogProbContent {
        
        public String token;
        
        /**
         * If the key is absent, this primitive keeps its default of 0.0.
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
        /**
         * Kept as the unparsed string.
         */
        public String arguments;

    }

    public static class Usage {

        @SerializedName("completion_tokens")
        public int completionTokens;

        @SerializedName("prompt_tokens")
        public int promptTokens;

        /**
         * Read as sent, not summed from the two counts above.
         */
        @SerializedName("total_tokens")
        public int totalTokens;

    }

}
