/*
 * Gson-mapped shape of one streamed chat chunk: each choice carries a delta with new text or tool
 * calls, plus a finish reason that may be absent. The usage and tool-call types are reused from
 * MistralAIChatResponse.
 */
package com.daltetra.dip.llm.online.mistralai.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class MistralAIChatChunkResponse {

    public List<Choice> choices;
    public MistralAIChatResponse.@Nullable Usage usage;

    public static class Choice {
        public Delta delta;
        @SerializedName("finish_reason") @Nullable
        public String finishReason;
    }

    public static class Delta {
        public @Nullable String content;
        @SerializedName("tool_calls")
        public @Nullable List<MistralAIChatResponse.ToolCall> toolCalls;
    }

}
