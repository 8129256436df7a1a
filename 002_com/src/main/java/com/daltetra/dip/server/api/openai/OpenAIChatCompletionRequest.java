/*
 * Gson data model for an incoming chat-completion request in the OpenAI wire format, with
 * snake_case JSON keys mapped by @SerializedName. Polymorphic parts (messages by role, tools, tool
 * calls, response formats and object-form tool choices) are dispatched by PolyJSON mappings on
 * abstract base classes. Two custom deserializers handle fields the format allows in two shapes:
 * tool_choice as a string mode or an object, and message content as plain text or an array of
 * parts. Most tuning fields are boxed and nullable, so an absent key stays null instead of taking
 * a primitive default.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.dip.utils.GsonNullableJsonElementTypeAdapterFactory;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.com.google.common.reflect.TypeToken;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class OpenAIChatCompletionRequest {
    public String model;
    public List<OpenAIChatCompletionRequestMessage> messages;

    @SerializedName("frequency_penalty")
    public @Nullable
    Double frequencyPenalty;
    @SerializedName("logit_bias")
    public @Nullable Map<Integer, Double> logitBias; // Token to bias mapping
    public @Nullable Boolean logprobs;
    @SerializedName("top_logprobs")
    public @Nullable Integer topLogprobs;

    @SerializedName("max_tokens")
    public @Nullable Integer maxTokens;
    @SerializedName("presence_penalty")
    public @Nullable Double presencePenalty;
    public @Nullable List<String> stop;
    public @Nullable Double temperature;
    @SerializedName("top_p")
    public @Nullable Double topP;

    @SerializedName("response_format")
    public @Nullable
    OpenAIChatCompletionRequestFormat responseFormat;
    public @Nullable List<OpenAIChatCompletionRequestAbstractTool> tools;
    @SerializedName("tool_choice")
    @JsonAdapter(OpenAIChatCompletionRequestToolChoiceDeserializer.class)
    public @Nullable OpenAIChatCompletionRequestToolChoice toolChoice;

    public @Nullable Boolean stream; // If true, return stream
    public @Nullable OpenAIChatCompletionRequestStreamOptions stream_options;

    public @Nullable Integer n; // Number of choices (= completions)

    @SerializedName("reasoning_effort")
    public @Nullable String reasoningEffort;

    public static class OpenAIChatCompletionRequestToolChoiceDeserializer implements JsonDeserializer<OpenAIChatCompletionRequestToolChoice> {

        @Override
        public OpenAIChatCompletionRequestToolChoice deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // Delegating through the context lets the PolyJSON mapping on the abstract class pick
            // the concrete function choice from the object's type.
            if (jsonElement.isJsonObject()) {
                return jsonDeserializationContext.deserialize(jsonElement, OpenAIChatCompletionRequestObjectToolChoice.class);
            }
            String toolChoiceMode = jsonElement.getAsString();
            // Each string mode maps to a field-less marker subclass, so the class alone carries
            // the chosen mode.
            return switch (toolChoiceMode) {
                case "auto" -> new OpenAIChatCompletionRequestAutoToolChoice();
                case "required" -> new OpenAIChatCompletionRequestRequiredToolChoice();
                case "none" -> new OpenAIChatCompletionRequestNoneToolChoice();
                default -> throw new JsonParseException("Unknown tool choice: " + toolChoiceMode);
            };
        }
    }

    // Context (tools and messages)

    public static class OpenAIChatCompletionRequestFunctionToolCall extends OpenAIChatCompletionRequestToolCall {
        public OpenAIChatCompletionRequestFunctionToolCallInfo function;
    }

    public static class OpenAIChatCompletionRequestFunctionToolCallInfo {
        public String name;
        /**
         * Kept as the raw string the client sent, not parsed into JSON.
         */
        public String arguments;
    }

    public static class OpenAIChatCompletionRequestStreamOptions {
        public @Nullable Boolean include_usage;
    }

    /**
     * Only the "function" type is mapped for entries of tools.
     */
    @PolyJSON(value = @Mapping(value = OpenAIChatCompletionRequestFunctionTool.class, type = "function"))
    public static abstract class OpenAIChatCompletionRequestAbstractTool {
    }

    public static class OpenAIChatCompletionRequestFunctionTool extends OpenAIChatCompletionRequestAbstractTool {
        public OpenAIChatCompletionRequestFunctionToolDesc function;
    }

    public static class OpenAIChatCompletionRequestFunctionToolDesc {
        public String name;
        public @Nullable String description;
        @JsonAdapter(GsonNullableJsonElementTypeAdapterFactory.class)
        public @Nullable JsonObject parameters;
    }

    // See: responseFormat
    @PolyJSON({@Mapping(type = "text", value = OpenAIChatCompletionRequestFormatText.class),
            @Mapping(type = "json_object", value = OpenAIChatCompletionRequestFormatJsonObject.class),
            @Mapping(type = "json_schema", value = OpenAIChatCompletionRequestFormatJsonSchema.class)})
    public static abstract class OpenAIChatCompletionRequestFormat {
    }

    public static class OpenAIChatCompletionRequestFormatText extends OpenAIChatCompletionRequestFormat {
    }

    public static class OpenAIChatCompletionRequestFormatJsonObject extends OpenAIChatCompletionRequestFormat {
    }

    /**
     * Maps response_format type "json_schema". jsonSchema starts as an empty SchemaData, so it is
     * non-null even without a json_schema key when Gson builds the object through the no-argument
     * constructor.
     */
    public static class OpenAIChatCompletionRequestFormatJsonSchema extends OpenAIChatCompletionRequestFormat {
        @SerializedName("json_schema")
        public SchemaData jsonSchema = new SchemaData();

        public static class SchemaData {
            public @Nullable String description;
            public String name;
            /**
             * The schema itself is kept as raw JSON and not interpreted here.
             */
            public JsonObject schema;
            public @Nullable Boolean strict;
        }
    }

    /**
     * Discriminates on the message's "role" property, so user, system, tool, assistant and
     * developer each map to their own subclass.
     */
    @PolyJSON(typeProperty = "role",
            value = {
                    @Mapping(value = OpenAIChatCompletionRequestUserMessage.class, type = "user"),
                    @Mapping(value = OpenAIChatCompletionRequestSystemMessage.class, type = "system"),
                    @Mapping(value = OpenAIChatCompletionRequestToolMessage.class, type = "tool"),
                    @Mapping(value = OpenAIChatCompletionRequestAssistantMessage.class, type = "assistant"),
                    @Mapping(value = OpenAIChatCompletionRequestDeveloperMessage.class, type = "developer")
            })
    public static abstract class OpenAIChatCompletionRequestMessage {
    }

    /**
     * The abstract base declares no fields, so every message subclass redeclares content with the
     * same text-or-parts adapter.
     */
    public static class OpenAIChatCompletionRequestUserMessage extends OpenAIChatCompletionRequestMessage {
        @JsonAdapter(OpenAIChatCompletionRequestMessageContentDeserializer.class)
        public OpenAIChatCompletionRequestMessageContent content;
    }

    public static class OpenAIChatCompletionRequestDeveloperMessage extends OpenAIChatCompletionRequestMessage {
        @JsonAdapter(OpenAIChatCompletionRequestMessageContentDeserializer.class)
        public OpenAIChatCompletionRequestMessageContent content;
    }

    public static class OpenAIChatCompletionRequestSystemMessage extends OpenAIChatCompletionRequestMessage {
        @JsonAdapter(OpenAIChatCompletionRequestMessageContentDeserializer.class)
        public OpenAIChatCompletionRequestMessageContent content;
    }

    public static class OpenAIChatCompletionRequestToolMessage extends OpenAIChatCompletionRequestMessage {
        @JsonAdapter(OpenAIChatCompletionRequestMessageContentDeserializer.class)
        public OpenAIChatCompletionRequestMessageContent content;
        /**
         * Refers to the id of the earlier assistant tool call this message answers.
         */
        @SerializedName("tool_call_id")
        public String toolCallId;
    }

    public static class OpenAIChatCompletionRequestAssistantMessage extends OpenAIChatCompletionRequestMessage {
        @JsonAdapter(OpenAIChatCompletionRequestMessageContentDeserializer.class)
        public @Nullable OpenAIChatCompletionRequestMessageContent content;
        @SerializedName("tool_calls")
        public @Nullable List<OpenAIChatCompletionRequestToolCall> toolCalls;
    }

    /**
     * An array becomes a list of typed parts in parts; any other element is read with getAsString
     * into text. Only one of the two fields is set per result, e.g. "hi" gives text = "hi" and
     * parts = null.
     */
    public static class OpenAIChatCompletionRequestMessageContentDeserializer implements JsonDeserializer<OpenAIChatCompletionRequestMessageContent> {
        @Override
        public OpenAIChatCompletionRequestMessageContent deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            OpenAIChatCompletionRequestMessageContent content = new OpenAIChatCompletionRequestMessageContent();
            if (jsonElement.isJsonArray()) {
                // The anonymous TypeToken subclass keeps the generic List element type at runtime;
                // it is Guava's TypeToken from the imported shadelib package, not Gson's.
                content.parts = jsonDeserializationContext.deserialize(jsonElement, new TypeToken<List<OpenAIChatCompletionMessageContentPart>>() {
                }.getType());
            } else {
                content.text = jsonElement.getAsString();
            }
            return content;
        }
    }

    /**
     * Holds either form of content; readers have to check which of text or parts is non-null.
     */
    public static class OpenAIChatCompletionRequestMessageContent {
        public String text;
        public List<OpenAIChatCompletionMessageContentPart> parts;
    }

    public static class OpenAIChatCompletionMessageContentPart {
        /**
         * Part kind such as "text" or "image_url"; text or imageUrl is filled according to it.
         */
        public String type;
        public @Nullable String text;
        @SerializedName("image_url")
        public @Nullable ImageUrl imageUrl; // type="image_url" only
    }

    public static class ImageUrl {
        public String url;
    }

    /**
     * Root of tool_choice values; it has no PolyJSON mapping, so the custom deserializer above
     * picks the subclass.
     */
    public abstract static class OpenAIChatCompletionRequestToolChoice {}

    public static class OpenAIChatCompletionRequestAutoToolChoice extends OpenAIChatCompletionRequestToolChoice {}

    public static class OpenAIChatCompletionRequestNoneToolChoice extends OpenAIChatCompletionRequestToolChoice {}

    public static class OpenAIChatCompletionRequestRequiredToolChoice extends OpenAIChatCompletionRequestToolChoice {}

    /**
     * Object form of tool_choice; only "function" is mapped, naming through its function the
     * single tool to use.
     */
    @PolyJSON(value = @Mapping(type = "function", value = OpenAIChatCompletionRequestFunctionToolChoice.class))
    public static abstract class OpenAIChatCompletionRequestObjectToolChoice extends OpenAIChatCompletionRequestToolChoice {}

    public static class OpenAIChatCompletionRequestFunctionToolChoice extends OpenAIChatCompletionRequestObjectToolChoice {
        public OpenAIChatCompletionRequestFunctionToolChoiceDesc function;
    }

    public static class OpenAIChatCompletionRequestFunctionToolChoiceDesc {
        public String name;
    }

    /**
     * Base for tool calls in assistant history; id sits on the base so every call kind carries it
     * for tool messages to refer to.
     */
    @PolyJSON(value = @Mapping(type = "function", value = OpenAIChatCompletionRequestFunctionToolCall.class))
    public static abstract class OpenAIChatCompletionRequestToolCall {
        public String id;
    }
}
