package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class OpenAIChatChunkResponse {
    public String id;
    public List<Choice> choices;
    public OpenAIChatResponse.@Nullable Usage usage;

    public static class Choice {
        public Delta delta;
        @SerializedName("finish_reason")
        public @Nullable String finishReason;
        @SerializedName("logprobs")
        public OpenAIChatResponse.@Nullable LogProbs logProbs;
    }

    public static class Delta {
        /**
         * Content fields stay raw JSON elements because they may be a string, a single content
         * part or an array of parts.
         */
        public @Nullable JsonElement reasoning_content;

        public @Nullable JsonElement content;
        @SerializedName("tool_calls")
        public @Nullable List<PartialToolCall> toolCalls;

        public @Nullable String refusal;
    }

    public static class PartialToolCall {
        /**
         * Every field is nullable because a chunk can carry only a fragment of a tool call.
         */
        public @Nullable Integer index;
        public @Nullable String id;
        public PartialToolCallFunction function;
    }

    public static class PartialToolCallFunction {
        public @Nullable String name;
        public @Nullable String arguments;
    }

}
