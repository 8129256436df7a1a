/*
 * Gson-mapped model of one streamed completion chunk. A delta carries plain content, a
 * content_list of text or thinking items, or tool-use fields. Unlike the non-streamed model, input
 * here is a string fragment that the adapter joins across chunks.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowflakeCortexRESTStreamedCompletionChunkResponse {
    public String id;
    public @NonNull String model;
    public @NonNull List<Choice> choices;
    public @Nullable Usage usage;

    public static class Choice {
        public Delta delta;
        public @SerializedName("finish_reason") @Nullable String finishReason;
    }

    public static class Delta {
        public String type;
        public @SerializedName("tool_use_id") String toolUseId;
        public String name;
        public String text;
        public String content;
        /**
         * A partial string of tool arguments, not parsed JSON; the adapter appends these fragments
         * in order.
         */
        public String input;
        /**
         * Empty by default when the chunk omits content_list, which lets the adapter's not-empty
         * check tell the content_list path from the plain content path.
         */
        public @SerializedName("content_list") List<Content> contentList = new ArrayList<>();
    }

    public static class Content {
        public String type;
        public String text;
        public Anthropic anthropic;
    }

    public static class Anthropic {
        public Thinking thinking;
    }

    public static class Thinking {
        public String thinking;
        /**
         * The adapter's thinking state keeps only the last non-blank signature from a stream.
         */
        public String signature;
    }

    public static class Usage {
        public @SerializedName("prompt_tokens") int promptTokens;
        public @SerializedName("completion_tokens") int completionTokens;
        public @SerializedName("cache_read_input_tokens") int cacheReadInputTokens;
        public @SerializedName("cache_write_input_tokens") @Nullable Integer cacheWriteInputTokens;
        public @SerializedName("total_tokens") int totalTokens;
    }
}
