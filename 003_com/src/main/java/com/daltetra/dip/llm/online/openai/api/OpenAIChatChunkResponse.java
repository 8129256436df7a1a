/*
 * One streamed chunk of an OpenAI chat completion. Each choice holds a delta of text, tool-call
 * fragments or a refusal, plus an optional finish reason and log probabilities. Usage appears only
 * when present. Usage and LogProbs types are shared with OpenAIChatResponse.
 */
package com.daltetra.dip.llm.online.openai.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import javax.annotation.Nullable;

public class OpenAIChatChunkResponse {
    public List<Choice> choices;
    
    @Nullable
    public OpenAIChatResponse.Usage usage;
    
    public static class Choice {
        public Delta delta;
        
        @SerializedName("finish_reason")
        @Nullable
        public String finishReason;
        
        @SerializedName("logprobs")
        @Nullable
        public OpenAIChatResponse.LogProbs logProbs;
    }
    
    public static class Delta {
        @Nullable
        public String content;
        
        @SerializedName("tool_calls")
        @Nullable
        public List<PartialToolCall> toolCalls;
        
        @Nullable
        public String refusal;
    }
    
    /**
     * Every field except function is nullable, so a fragment may carry only some of index, id,
     * name and arguments.
     */
    public static class PartialToolCall {
        @Nullable
        public Integer index;
        
        @Nullable
        public String id;
        /**
         * Not marked nullable; the chunk adapter reads its fields without a null check.
         */
        public PartialToolCallFunction function;
    }

    public static class PartialToolCallFunction {
        @Nullable
        public String name;
        
        @Nullable
        public String arguments;
    }
}
