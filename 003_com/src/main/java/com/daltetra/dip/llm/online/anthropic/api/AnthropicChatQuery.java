/*
 * Request body for a chat completion call, made of plain fields that Gson turns into JSON.
 * SerializedName maps camelCase fields to snake_case member names, and each variant class fixes
 * its own type string. The interfaces and the abstract Tool class let one field or list hold any
 * of their variants, such as a text part next to a tool_use part in one message.
 */
package com.daltetra.dip.llm.online.anthropic.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class AnthropicChatQuery {
    public String model;
    @SerializedName("anthropic_version")
    public @Nullable String anthropicVersion;
    public String system;
    public List<Message> messages;
    @SerializedName("cache_control")
    public @Nullable CacheControl cacheControl;
    public @Nullable Boolean stream;
    @SerializedName("max_tokens")
    public @Nullable Integer maxTokens;
    public @Nullable Double temperature;
    @SerializedName("top_k")
    public @Nullable Integer topK;
    @SerializedName("top_p")
    public @Nullable Double topP;
    @SerializedName("stop_sequences")
    public @Nullable List<String> stopSequences;
    @SerializedName("tool_choice")
    public @Nullable ToolChoice toolChoice;
    public @Nullable List<Tool> tools;
    public @Nullable Thinking thinking;
    @SerializedName("output_config")
    public @Nullable OutputConfig outputConfig;

    /**
     * Variants differ by their fixed type value. Only ThinkingEnabled adds a token budget, and
     * only ThinkingAdaptive adds a display value.
     */
    public interface Thinking { }

    public static class OutputConfig {
        public String effort;
    }

    public static class ThinkingDisabled implements Thinking {
        public String type = "disabled";
    }

    public static class ThinkingBetweenTools implements Thinking {
        public String type = "between_tools";
    }

    public static class ThinkingEnabled implements Thinking {
        public String type = "enabled";
        @SerializedName("budget_tokens")
        public @Nullable Integer budgetTokens;
    }

    public static class ThinkingAdaptive implements Thinking {
        public String type = "adaptive";
        public String display = "summarized";
    }

    public enum MessageRole {
        user,
        assistant,
    }

    public static class Message {
        public MessageRole role;
        public List<MessagePart> content;
    }

    public interface MessagePart {}

    /**
     * Carries just its type string, which defaults to ephemeral.
     */
    public static class CacheControl {
        public String type = "ephemeral";
    }

    public static class TextMessagePart implements MessagePart {
        public final String type = "text";
        public String text;
    }

    public static class ImageMessagePart implements MessagePart {
        public final String type = "image";
        public ImageSource source;
    }

    public interface ImageSource {
    }

    public static class Base64ImageSource implements ImageSource {
        public String type = "base64";
        @SerializedName("media_type")
        public String mediaType;
        public String data;
    }

    public static class UrlImageSource implements ImageSource {
        public String type = "url";
        public String url;
    }

    /**
     * AnthropicChatChunkResponseAdapter builds this from a signature alone, so thinking defaults
     * to an empty string rather than null.
     */
    public static class ThinkingMessagePart implements MessagePart {
        public final String type = "thinking";
        public String thinking = "";
        public String signature;
    }

    /**
     * input holds the call arguments as a JSON object, whereas ToolResultMessagePart returns the
     * result as a plain string.
     */
    public static class ToolUseMessagePart implements MessagePart {
        public final String type = "tool_use";
        public String id;
        public String name;
        public JsonObject input;
    }

    public static class ToolResultMessagePart implements MessagePart {
        public final String type = "tool_result";
        @SerializedName("tool_use_id")
        public String toolUseId;
        public String content;
    }

    public enum ToolChoiceType {
        auto,
        any,
        tool,
    }

    /**
     * name is nullable, so it is optional for every choice type as declared.
     */
    public static class ToolChoice {
        public ToolChoiceType type;
        public @Nullable String name;
    }

    public static abstract class Tool {
    }

    /**
     * input_schema is passed through as a ready JSON object rather than built from fields.
     */
    public static class FunctionTool extends Tool {
        public String name;
        @Nullable
        public String description;
        @SerializedName("input_schema")
        public JsonObject inputSchema;
    }

    /**
     * type and name are final with fixed values. Only the limits and location below vary, and each
     * of them is nullable.
     */
    public static class WebSearchTool extends Tool {
        public final String type = "web_search_20260318";
        public final String name = "web_search";
        @SerializedName("max_uses")
        @Nullable
        public Integer maxUses;
        @SerializedName("allowed_domains")
        @Nullable
        public List<String> allowedDomains;
        @SerializedName("blocked_domains")
        @Nullable
        public List<String> blockedDomains;
        @SerializedName("user_location")
        @Nullable
        public UserLocation userLocation;
    }

    /**
     * Every member is nullable, so a location can give just a country, for example.
     */
    public static class UserLocation {
        public @Nullable String type;
        public @Nullable String city;
        public @Nullable String region;
        public @Nullable String country;
        public @Nullable String timezone;
    }
}
