/*
 * Gson-mapped model of a non-streamed completion response. Each choice holds a message whose text
 * is either in content or in content_list items, and an item may carry text, thinking with a
 * signature, or a tool use with raw JSON input. Usage counts are primitives, so missing fields
 * read as 0, except cache write tokens, which stay null when absent.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class SnowflakeCortexRESTCompletionNonStreamedResponse {

    public String id;
    public String model;
    public List<Choice> choices;
    public Usage usage;

    public static class Choice {
        public Message message;
        public @SerializedName("finish_reason") String finishReason;
        public int index;
    }

    public static class Message {
        public String role;
        public String content;
        /**
         * Stays an empty list when the JSON omits content_list, because the implicit no-argument
         * constructor runs this initializer.
         */
        public @SerializedName("content_list") List<ContentListItem> contentList = new ArrayList<>();
    }

    public static class ContentListItem {
        public String type;
        public String text;
        public Anthropic anthropic;
        public @SerializedName("tool_use") ToolUse toolUse;
    }

    public static class Anthropic {
        public Thinking thinking;
    }

    public static class Thinking {
        public String thinking;
        public String signature;
    }

    public static class ToolUse {
        public @SerializedName("tool_use_id") String toolUseId;
        public String name;
        /**
         * Kept as a JsonElement so the tool input is accepted in any JSON shape without being
         * parsed.
         */
        public JsonElement input;
    }

    public static class Usage {
        public @SerializedName("prompt_tokens") int promptTokens;
        public @SerializedName("completion_tokens") int completionTokens;
        public @SerializedName("cache_read_input_tokens") int cacheReadInputTokens;
        public @SerializedName("cache_write_input_tokens") @Nullable Integer cacheWriteInputTokens;
        public @SerializedName("total_tokens") int totalTokens;
    }
}
