/*
 * Gson-mapped request body for a chat-completions call, filled in by OpenAIChatQueryAdapter and
 * the payload adapters. The top-level settings are nullable and stay null unless the adapter
 * copies a value in. Messages, content parts and tool choices are modelled as marker interfaces.
 * Each concrete class carries a final constant role or type field that Gson writes out, so the
 * JSON shows which variant it is. The response format is a polymorphic hierarchy whose subclasses
 * are bound to their type names through PolyJSON mappings.
 */
package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class OpenAIChatQuery {
    /**
     * Holds already-flattened messages of mixed concrete types. Gson serialises each element by
     * its runtime class.
     */
    public List<Message> messages;
    public @Nullable String model;
    public @Nullable Boolean stream;
    /**
     * The adapter sets only one of maxCompletionTokens and maxTokens, chosen by its
     * useMaxCompletionToken flag.
     */
    @SerializedName("max_completion_tokens")
    public @Nullable Integer maxCompletionTokens;
    @SerializedName("max_tokens")
    public @Nullable Integer maxTokens;
    public @Nullable Double temperature;
    @SerializedName("top_p")
    public @Nullable Double topP;
    public @Nullable List<String> stop;
    @SerializedName("frequency_penalty")
    public @Nullable Double frequencyPenalty;
    @SerializedName("presence_penalty")
    public @Nullable Double presencePenalty;
    /**
     * Keys are token ids converted to strings, because JSON object keys must be strings.
     */
    @SerializedName("logit_bias")
    public @Nullable Map<String, Double> logitBias;
    /**
     * The adapter rejects topLogProbs unless this flag is Boolean.TRUE.
     */
    @SerializedName("logprobs")
    public @Nullable Boolean logProbs;
    @SerializedName("response_format")
    public @Nullable OpenAIResponseFormat responseFormat;
    @SerializedName("top_logprobs")
    public @Nullable Integer topLogProbs;
    @SerializedName("tool_choice")
    public @Nullable ToolChoice toolChoice;
    public @Nullable List<FunctionTool> tools;
    /**
     * Holds either a ReasoningEffort constant name or a custom string passed through unchanged.
     */
    @SerializedName("reasoning_effort")
    public @Nullable String reasoningEffort;
    @SerializedName("stream_options")
    public @Nullable StreamOptions streamOptions;
    
    public static class StreamOptions {
        @SerializedName("include_usage")
        public Boolean includeUsage;
    }
    
    /**
     * Marker type for the message variants. Each implementation fixes its own role value.
     */
    public interface Message {
    }
    
    public static class SystemMessage implements Message {
        public final String role = "system";
        public String content;
    }
    
    public static class UserMessage implements Message {
        public final String role = "user";
        public String content;
    }
    
    /**
     * Shares the user role with UserMessage, but its content is an array of parts instead of a
     * string.
     */
    public static class CompositeUserMessage implements Message {
        public final String role = "user";
        public List<MessageContentPart> content;
    }
    
    public static class AssistantMessage implements Message {
        public final String role = "assistant";
        /**
         * Nullable so that an assistant turn consisting only of tool calls can omit its text.
         */
        public @Nullable String content;
        @SerializedName("tool_calls")
        public @Nullable List<ToolCall> toolCalls;
    }

    public static class ToolMessage implements Message {
        public final String role = "tool";
        public String content;
        @SerializedName("tool_call_id")
        public String toolCallId;
    }
    
    public interface MessageContentPart {
    }
    
    public static class TextContentPart implements MessageContentPart {
        public final String type = "text";
        public String text;
    }
    
    public static class ImageContentPart implements MessageContentPart {
        public final String type = "image_url";
        @SerializedName("image_url")
        public ImageURL imageUrl;
    }
    
    public static class ImageURL {
        /**
         * Holds either a remote image URL or a data URL that embeds base64 image bytes.
         */
        public String url;
    }

    public static class ToolCall {
        public final String type = "function";
        public String id;
        public ToolCallFunction function;
    }

    public static class ToolCallFunction {
        public String name;
        /**
         * The function arguments as a JSON-encoded string, not a nested object. An empty source
         * string is sent as {}.
         */
        public String arguments;
    }

    public interface ToolChoice {
    }

    /**
     * Constant names are lowercase because Gson writes the enum name directly as the tool_choice
     * value.
     */
    public enum ConstantToolChoice implements ToolChoice {
        none,
        auto,
        // Used instead of 'required' for Azure LLM
        any,
        required
    }
    
    public static class EnforcedToolChoice implements ToolChoice {
        public final String type = "function";
        public ToolChoiceFunction function;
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
        /**
         * JSON schema describing the function parameters. It is passed through unchanged from the
         * generic tool.
         */
        public @Nullable JsonObject parameters;
    }
    
    /**
     * The type discriminator for each subclass is given by these mappings, since the subclasses
     * declare no type field of their own.
     */
    @PolyJSON({
            @Mapping(type = "text", value = OpenAIResponseFormatText.class),
            @Mapping(type = "json_object", value = OpenAIResponseFormatJSONObject.class),
            @Mapping(type = "json_schema", value = OpenAIResponseFormatJSONSchema.class)
    })
    public abstract static class OpenAIResponseFormat{
    }
    
    public static class OpenAIResponseFormatText extends OpenAIResponseFormat {
        
    }
    
    public static class OpenAIResponseFormatJSONObject extends OpenAIResponseFormat {
    }
    
    public static class OpenAIResponseFormatJSONSchema extends OpenAIResponseFormat {
        @SerializedName("json_schema")
        public SchemaData jsonSchema;
        
        /**
         * The nested SchemaData is created up front, so the adapter can assign its fields directly
         * without a null check.
         */
        public OpenAIResponseFormatJSONSchema() {
            this.jsonSchema = new SchemaData();
        }
    }
    
    public static class SchemaData {
        public @Nullable String description;
        /**
         * The adapter always fills this in, taking a sanitised schema title or falling back to
         * JSON.
         */
        public String name;
        public JsonObject schema;
        public @Nullable Boolean strict;
    }
}
