/*
 * Describes the JSON body of a Snowflake Cortex REST completion request as plain Gson-serialisable
 * classes, with @SerializedName giving the snake_case wire names. A request holds the model, an
 * ordered list of role-tagged messages, sampling limits, optional structured-output format, tool
 * definitions, tool choice and provider-specific reasoning options. Messages carry either a plain
 * content string or a content_list of typed parts. The PolyJSON mapping on ContentPart ties each
 * type string to its subclass, and every subclass constructor sets that same string. Callers fill
 * in the public fields and pass the object to the serializer.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowflakeCompletionRESTQuery {

    /**
     * toolSpec is created up front so callers can set its fields directly without a null check.
     */
    public static class FunctionTool {
        @SerializedName("tool_spec")
        public FunctionToolDesc toolSpec = new FunctionToolDesc();
    }

    public static class FunctionToolDesc {
        public String type;
        public String name;
        public @Nullable String description;
        @SerializedName("input_schema")
        public @Nullable JsonObject inputSchema;
    }


    /**
     * Lower-case constants, so the enum names serialise unchanged as the type value of
     * tool_choice.
     */
    public enum ToolChoiceType {
        auto,
        required,
        tool
    }

    /**
     * When type is tool, name lists the tool names the model may call.
     */
    public static class ToolChoice {
        public ToolChoiceType type;
        public List<String> name;
    }

    public static class ResponseFormat {
        /**
         * Fixed to json; only the optional schema varies between requests.
         */
        public final String type = "json";
        public @Nullable JsonObject schema;
    }

    public @NonNull String model;
    public List<Message> messages;
    @SerializedName("max_tokens")
    public @Nullable Integer maxTokens;
    public @Nullable Double temperature;
    @SerializedName("top_p")
    public @Nullable Double topP;
    @SerializedName("response_format")
    public @Nullable ResponseFormat responseFormat;
    /**
     * Defaults to a non-streamed request unless a caller sets it.
     */
    public boolean stream = false;
    @SerializedName("tool_choice")
    public @Nullable ToolChoice toolChoice;
    public @Nullable List<FunctionTool> tools;

    /**
     * Provider-specific option blocks; only the one matching the model's provider is expected to
     * be set, and both stay null otherwise.
     */
    public @Nullable OpenAIOptions openai;
    public @Nullable AnthropicOptions anthropic;

    public static class OpenAIOptions {
        public Reasoning reasoning;
    }
    public static class Reasoning {
        public String effort;
    }

    public static class AnthropicOptions {
        public Thinking thinking;
    }
    public static class Thinking {
        @SerializedName("budget_tokens")
        public Integer budgetTokens;
    }

    /**
     * The role is fixed by each subclass constructor, so callers never set it by hand.
     */
    public static abstract class Message {
        public String role;
        protected Message(String role) {
            this.role = role;
        }
    }

    /**
     * Marks a content part for prompt caching; the type defaults to ephemeral.
     */
    public static class CacheControl {
        public String type = "ephemeral";
    }

    public static class SystemMessage extends Message {
        public String content;
        public SystemMessage() {
            super("system");
        }
    }

    public static class UserMessage extends Message {
        public String content;
        public UserMessage() {
            super("user");
        }
    }

    /**
     * Same user role as UserMessage, but sends typed parts such as text and images through
     * content_list instead of a single content string.
     */
    public static class CompositeUserMessage extends Message {
        @SerializedName("content_list")
        public @Nullable List<UserContentPart> contentList;

        public CompositeUserMessage() {
            super("user");
        }
    }

    /**
     * Tool results go back to the model as a user-role message whose content_list holds only
     * tool_results parts.
     */
    public static class ToolMessage extends Message {
        @SerializedName("content_list")
        public List<ToolResultWrapper> contentList;
        public ToolMessage() {
            super("user");
        }
    }

    /**
     * An assistant turn may carry plain content, typed parts such as tool_use or Anthropic
     * thinking, or both, so that earlier tool calls and reasoning can be replayed.
     */
    public static class AssistantMessage extends Message {
        public @Nullable String content;
        @SerializedName("content_list")
        public @Nullable List<ContentPart> contentList;
        public AssistantMessage() {
            super("assistant");
        }
    }


    /**
     * Each type string maps to one subclass, and each subclass passes that same string to this
     * constructor, so the serialised type field and the concrete class always agree.
     */
    @PolyJSON({
            @Mapping(type = "text", value = TextContentPart.class),
            @Mapping(type = "image", value = ImageContentPart.class),
            @Mapping(type = "anthropic", value = AnthropicContentPart.class),
            @Mapping(type = "tool_use", value = ToolUseWrapper.class),
            @Mapping(type = "tool_results", value = ToolResultWrapper.class)
    })
    public static abstract class ContentPart {
        public String type;
        @SerializedName("cache_control")
        public @Nullable CacheControl cacheControl;
        protected ContentPart(String type) {
            this.type = type;
        }
    }

    public static abstract class UserContentPart extends ContentPart {
        protected UserContentPart(String type) {
            super(type);
        }
    }

    public static class TextContentPart extends UserContentPart {
        public String text;
        public TextContentPart() {
            super("text");
        }
    }

    public static class ImageContentPart extends UserContentPart {
        public ImageContentDetails details;
        public ImageContentPart() {
            super("image");
        }
    }

    /**
     * Image bytes are sent inline as base64 text, with contentType giving the media type of the
     * image.
     */
    public static class ImageContentDetails {
        public String type = "base64";
        public String content;
        @SerializedName("content_type")
        public String contentType;
    }

    public static class AnthropicContentPart extends ContentPart {
        public AnthropicContent anthropic;
        public AnthropicContentPart() {
            super("anthropic");
        }
    }
    public static class AnthropicContent {
        public AnthropicThinking thinking;
    }
    public static class AnthropicThinking {
        /**
         * Defaults to an empty string so the field is present even when only a signature is
         * carried.
         */
        public String thinking = "";
        public String signature;
    }

    public static class ToolUseWrapper extends ContentPart {
        public ToolUseWrapper() {
            super("tool_use");
        }
        @SerializedName("tool_use")
        public ToolUse toolUse = new ToolUse();
    }

    public static class ToolUse {
        @SerializedName("tool_use_id")
        public String toolUseId;
        public String name;
        public JsonObject input;
    }

    public static class ToolResultWrapper extends ContentPart {
        @SerializedName("tool_results")
        public ToolResult result;
        public ToolResultWrapper() {
            super("tool_results");
        }
    }

    public static class ToolResult {
        @SerializedName("tool_use_id")
        public String toolUseId;
        public String name;
        /**
         * Starts empty so callers can append text entries directly.
         */
        public List<ToolResultContent> content = new ArrayList<>();
    }

    public static class ToolResultContent {
        public String type = "text";
        public String text;
    }

}
