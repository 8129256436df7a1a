/*
 * Holds the Gson-mapped shape of a non-streaming Anthropic messages reply: content parts, stop
 * information and token usage. PolyJSON picks the concrete ContentPart subclass from each part's
 * "type" value. Web search result content is kept as a raw JsonElement, because it may be an array
 * of results or a non-array value. isError tells the two apart, and the array is parsed into items
 * only on request.
 */
package com.daltetra.dip.llm.online.anthropic.api;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnthropicChatResponse {

    /**
     * The logger is used only to warn when web search items fail to parse.
     */
    private static final Logger log = LoggerFactory.getLogger(AnthropicChatResponse.class); 

    public List<ContentPart> content;
    /**
     * Both stop fields may be absent from the reply and then stay null.
     */
    @SerializedName("stop_reason")
    public @Nullable String stopReason;
    @SerializedName("stop_sequence")
    public @Nullable String stopSequence;
    public Usage usage;

    // The Claude API returns a list of content parts, mapped polymorphically by type
    @PolyJSON({ @Mapping(value = TextPart.class, type = "text"),
                @Mapping(value = ToolUsePart.class, type = "tool_use"),
                @Mapping(value = ThinkingPart.class, type = "thinking"),
                @Mapping(value = ServerToolUsePart.class, type = "server_tool_use"),
                @Mapping(value = WebSearchToolResultPart.class, type = "web_search_tool_result"),
                @Mapping(value = CodeExecutionToolResultPart.class, type = "code_execution_tool_result"), })
    public static abstract class ContentPart {
    }

    public static class TextPart extends ContentPart {
        public String text;
    }

    public static class ThinkingPart extends ContentPart {
        public String thinking;
        public String signature;
        public String type;
    }

    public static class ToolUsePart extends ContentPart {
        public String id;
        public String name;
        public JsonObject input;
    }
    
    public static class ServerToolUsePart extends ContentPart {
        public String id;
        public String name;
        public JsonObject input;
    }
    
    public static class WebSearchToolResultPart extends ContentPart {
        @SerializedName("tool_use_id")
        public String toolUseIid;
        
        /**
         * The content is kept raw, because its shape differs between a result list and an error.
         */
        public JsonElement content;

        /**
         * Null content or any non-array value counts as an error. An empty array is not an error.
         */
        public boolean isError() {
            return content == null || !content.isJsonArray();
        }
        
        /**
         * On a parse failure this logs a warning and returns a new empty list instead of throwing.
         */
        public List<WebSearchToolResultItem> contentAsWebSearchToolResultItems() {
            try {
                return JSON.parse(content, new TypeToken<List<WebSearchToolResultItem>>(){});
            } catch (Exception e) {
                log.warn("Failed to parse web search result items from JSON", e);
                return new ArrayList<>();
            }
        }
    }
    
    public static class WebSearchToolResultItem {
        public String type;
        public String url;
        public String title;
        @SerializedName("encrypted_content")
        public String encryptedContent;
        @SerializedName("page_age")
        public String pageAge;
    }
    
    public static class CodeExecutionToolResultPart extends ContentPart {
        @SerializedName("tool_use_id")
        public String toolUseIid;

        public JsonObject content;
    }
    
    /**
     * The fields are package-private and filled by Gson. Both cache counts may be absent and then
     * stay null.
     */
    public static class Usage {
        @SerializedName("input_tokens")
        Integer inputTokens;

        // Prompt caching token counts
        @SerializedName("cache_creation_input_tokens") @Nullable
        Integer cacheCreationInputTokens;
        @SerializedName("cache_read_input_tokens") @Nullable
        Integer cacheReadInputTokens;

        @SerializedName("output_tokens")
        Integer outputTokens;

        /**
         * This holds one count for each key of the reply's "server_tool_use" object.
         */
        @SerializedName("server_tool_use")
        Map<String, Integer> serverToolUse;
    }
}
