/*
 * Gson data model for chat-completion results in the OpenAI wire format, covering both a full
 * response and streaming chunks. A full response carries a complete message per choice, while a
 * chunk carries a partial delta per choice. Both share the usage, error, logprob and tool-call
 * types, and tool calls are polymorphic through a PolyJSON mapping on their abstract base.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class OpenAIChatCompletionResponse {
    public String id;
    public List<OpenAIChatCompletionChoice> choices;
    public Long created;
    public String model;
    /**
     * Fixed at "chat.completion" for every full response; the chunk class keeps its own assignable
     * object field instead.
     */
    public final String object = "chat.completion";
    public OpenAIChatCompletionUsage usage;
    public OpenAIChatCompletionError error;

    public static class OpenAIChatCompletionChunkResponse {
        public String id;
        public List<OpenAIChatCompletionChunkResponseChoice> choices;
        public Long created;
        public String model;
        public String object; // Should be "chat.completion.chunk" if not an error
        public @Nullable OpenAIChatCompletionUsage usage;
        public @Nullable OpenAIChatCompletionError error;
    }

    public static class OpenAIChatCompletionChoice {
        @SerializedName("finish_reason")
        public String finishReason;
        /**
         * Tells choices apart when more than one completion is returned.
         */
        public int index;
        public OpenAIChatCompletionMessage message;
        public @Nullable
        OpenAIChatLogProbs logprobs;
    }

    public static class OpenAIChatCompletionChunkResponseChoice {
        @SerializedName("finish_reason")
        public String finishReason; // Could be "stop" or "tool_calls"
        public int index;
        public OpenAIChatCompletionChunkDelta delta;
        public @Nullable
        OpenAIChatLogProbs logprobs;
    }

    // See OpenAIChatCompletionChoice
    public static class OpenAIChatCompletionMessage {
        /**
         * Nullable since a message may carry only toolCalls or a refusal instead of text.
         */
        public @Nullable
        String content;

        public String role;

        @SerializedName("tool_calls")
        public @Nullable
        List<OpenAIChatCompletionAbstractToolCall> toolCalls;

        public @Nullable
        String refusal;
    }

    @PolyJSON(value = @Mapping(value = OpenAIChatCompletionFunctionToolCall.class, type = "function"))
    public static abstract class OpenAIChatCompletionAbstractToolCall {
        public String id;
        public Integer index; // Index of the tool in the list. Only defined in the streaming API
    }

    public static class OpenAIChatCompletionFunctionToolCall extends OpenAIChatCompletionAbstractToolCall {
        public OpenAIChatCompletionFunctionToolCallInfo function;
    }

    public static class OpenAIChatCompletionFunctionToolCallInfo {
        public String name;
        /**
         * Arguments stay a raw JSON string rather than a parsed object.
         */
        public String arguments;
    }

    public static class OpenAIChatCompletionChunkDelta {
        // One of the fields is defined in a given delta. Usually:
        // 1- the first one with the role,
        // 2- the following ones with small parts of the messages or tool calls
        public String content;
        public String role;
        @SerializedName("tool_calls")
        public @Nullable List<OpenAIChatCompletionAbstractToolCall> toolCalls;
        public @Nullable String refusal;
    }

    public static class OpenAIChatLogProbs {
        public List<OpenAIChatLogProbContent> content;
    }

    public static class OpenAIChatLogProbContent {
        public String token;
        public double logprob;
        /**
         * Raw bytes of the token, which Gson writes as a JSON array of numbers; null when absent.
         */
        public byte @Nullable [] bytes;
        @SerializedName("top_logprobs")
        public List<OpenAIChatTopLogProb> topLogprobs = new ArrayList<>();
    }

    public static class OpenAIChatTopLogProb {
        public String token;
        public double logprob;
        public byte @Nullable [] bytes;
    }

    /**
     * Counts are boxed Integers so a missing count stays null rather than becoming 0.
     */
    public static class OpenAIChatCompletionUsage {
        @SerializedName("completion_tokens")
        public Integer completionTokens;
        @SerializedName("prompt_tokens")
        public Integer promptTokens;
        @SerializedName("total_tokens")
        public Integer totalTokens;
    }

    public static class OpenAIChatCompletionError {
        public String message;
    }
}
