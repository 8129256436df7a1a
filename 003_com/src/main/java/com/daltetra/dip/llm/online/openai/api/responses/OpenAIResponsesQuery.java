/*
 * Java types that mirror the JSON request body sent to the model endpoint, with @SerializedName
 * mapping camelCase fields to snake_case keys. OpenAIResponsesQueryAdapter creates one query,
 * fills the top-level settings, then replaces input with the converted conversation. The base
 * types Input, Message, MessageContent and ToolSchema declare no fields. Each concrete subclass
 * carries a fixed role or type string that identifies the item kind in the JSON. Tool choice is a
 * marker interface, implemented by a constant enum for the fixed modes and by EnforcedToolChoice
 * for naming one function.
 */
package com.daltetra.dip.llm.online.openai.api.responses;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class OpenAIResponsesQuery {
    @SerializedName("model")
    public String model;

    @SerializedName("store")
    public @Nullable Boolean store;

    /**
     * Ordered conversation items such as messages, function calls, function outputs and reasoning
     * items. The adapter overwrites this initial ArrayList with the result of Stream.toList(),
     * which is unmodifiable, so nothing can be appended to it afterwards.
     */
    @SerializedName("input")
    public List<Input> input = new ArrayList<>();

    /**
     * Names of extra output data to return. The adapter adds logprob, web-search-source and
     * encrypted-reasoning entries, and checks for a duplicate only on the web search entry.
     */
    @SerializedName("include")
    public List<String> include = new ArrayList<>();

    @SerializedName("tools")
    public List<ToolSchema> tools =  new ArrayList<>();

    /**
     * Holds either a ConstantToolChoice constant or an EnforcedToolChoice; it stays null when the
     * settings give no tool choice.
     */
    @SerializedName("tool_choice")
    public @Nullable ToolChoice toolChoice;

    @SerializedName("stream")
    public @Nullable Boolean stream;

    /**
     * The adapter copies only positive maxTokens values and raises any copied value below 16 to
     * 16, so a request for 5 becomes 16.
     */
    @SerializedName("max_output_tokens")
    public @Nullable Integer maxOutputTokens;

    @SerializedName("temperature")
    public @Nullable Double temperature;

    @SerializedName("top_p")
    public @Nullable Double topP;

    @SerializedName("text")
    public @Nullable Text text;

    @SerializedName("top_logprobs")
    public @Nullable Integer topLogProbs;

    /**
     * Created when reasoning summaries are requested, when a non-default effort is chosen, or
     * both. Either summary or effort can therefore be left null.
     */
    public @Nullable Reasoning reasoning;


    public static class Reasoning {
        public String summary;

        public String effort;
    }

    /**
     * The constant names double as the values written for tool_choice; implementing ToolChoice
     * lets them sit in toolChoice next to EnforcedToolChoice.
     */
    public static enum ConstantToolChoice implements ToolChoice {
        none, auto, any, required
    }

    /**
     * Marker type with no members, shared by the enum constants and EnforcedToolChoice.
     */
    public static interface ToolChoice {}

    public static class Text {
        @SerializedName("format")
        public OpenAIResponseFormat responseFormat;
    }

    /**
     * Pairs each format subclass with a type name. The adapter picks text for plain output,
     * json_object for JSON without a schema, and json_schema when a schema is given.
     */
    @PolyJSON({
            @Mapping(type = "text", value = OpenAIResponseFormatText.class),
            @Mapping(type = "json_object", value = OpenAIResponseFormatJSONObject.class),
            @Mapping(type = "json_schema", value = OpenAIResponseFormatJSONSchema.class)
    })
    public static abstract class OpenAIResponseFormat {
    }

    public static class OpenAIResponseFormatText extends OpenAIResponseFormat {
    }

    public static class OpenAIResponseFormatJSONObject extends OpenAIResponseFormat {
    }

    /**
     * The adapter fills name from buildSchemaTitle, schema from the compatibility-enhanced copy,
     * and strict with true unless the settings set it to false.
     */
    public static class OpenAIResponseFormatJSONSchema extends OpenAIResponseFormat {
        public @Nullable String description;
        public String name;
        public JsonObject schema;
        public @Nullable Boolean strict;
    }

    /**
     * Empty base for everything that can appear in the input list; each subclass identifies itself
     * through its own role or type field.
     */
    public static  class Input {

    }

    public static class Message extends Input {

    }

    public static class SystemMessage extends Message {
        public final String role = "system";
        public String content;
    }

    public static class UserMessage extends Message {
        public final String role = "user";
        public String content;
    }

    /**
     * Used instead of UserMessage when a user message is not text-only, so content is a list of
     * text and image parts rather than one string.
     */
    public static class CompositeUserMessage extends Message {
        public final String role = "user";
        public List<MessageContent> content;
    }

    public static class AssistantMessage extends Message {
        public final String role = "assistant";
        public @Nullable String content;
    }

    /**
     * Built by parsing previously stored reasoning JSON back into this class, not field by field,
     * so its shape must match what was stored.
     */
    public static class ReasoningMessage extends Message {
        public final String type = "reasoning";
        @SerializedName("encrypted_content")
        public String encryptedContent;
        public List<ReasoningSummaryMessage> summary = new ArrayList<>();
    }

    public static class ReasoningSummaryMessage extends Message {
        public String type;
        public String text;
    }

    public static class MessageContent {}

    public static class InputTextMessage extends MessageContent {
        public String type = "input_text";
        @SerializedName("text")
        public String text;
    }

    /**
     * imageUrl holds either a remote URL passed through unchanged or a base64 data URL built by
     * the adapter from inline image bytes.
     */
    public static class InputImageMessage extends MessageContent {
        public String type = "input_image";
        @SerializedName("image_url")
        public String imageUrl;
    }

    /**
     * One of these is emitted per function call in an assistant turn; its callId ties it to the
     * ToolCallOuput that carries that call's result.
     */
    public static class ToolCallMessage extends Input {
        public String type = "function_call";
        @SerializedName("call_id")
        public String callId;
        public String name;
        public String arguments;
    }

    public static class ToolCallOuput extends Input {
        public String type = "function_call_output";
        @SerializedName("call_id")
        public String callId;
        public String output;
    }

    public static class ToolSchema {

    }

    /**
     * parameters is the tool definition's schema, passed through without change.
     */
    public static class FunctionToolSchema extends ToolSchema {
        public final String type = "function";
        public String name;
        public String description;
        public JsonElement parameters;
    }

    public static class UserLocation {
        public String type;
        public String country;
        public String city;
        public String region;
        public String timezone;
    }

    public static class WebSearchFilters {
        @SerializedName("allowed_domains")
        public List<String> allowedDomains;
        @SerializedName("blocked_domains")
        public List<String> blockedDomains;
    }

    /**
     * filters and userLocation stay null unless the settings supply domain lists or a non-empty
     * location.
     */
    public static class WebSearchToolSchema extends ToolSchema {
        public final String type = "web_search";
        public String name;
        public WebSearchFilters filters;
        @SerializedName("user_location")
        public UserLocation userLocation;
        @SerializedName("external_web_access")
        public Boolean externalWebAccess;
    }

    // ------------------------
    // Tools
    // ------------------------

    public static class EnforcedToolChoice implements ToolChoice {
        /**
         * Forces the model to call the one function named in functionName; type is fixed to
         * function.
         */
        public final String type = "function";
        @SerializedName("name")
        public String functionName;
    }

    public static class ToolChoiceFunction {
        public String name;
    }

    public static class FunctionTool {
        public final String type = "function";
        public FunctionToolDesc function;
    }

    public static class FunctionToolDesc {
        public String name;
        public @Nullable String description;
        public @Nullable JsonObject parameters;
    }

}
