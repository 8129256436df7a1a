/*
 * Request body for an OpenAI-style chat completion, written as public fields. SerializedName maps
 * Java names to snake_case keys. Messages and content parts are marker interfaces, and their
 * classes carry a constant role or type field that serializes with every instance. The tool choice
 * is either a constant enum or an object forcing one function. The response format is a
 * polymorphic type tied to type names through PolyJSON.
 */
package com.daltetra.dip.llm.online.openai.api;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class OpenAIChatQuery {
    @Nullable
    public String model;

    public List<Message> messages;

    @Nullable
    public Double temperature;

    @SerializedName("top_p")
    @Nullable
    public Double topP;

    @Nullable
    public List<String> stop;

    /**
     * max_completion_tokens and max_tokens are separate keys; setting one leaves the other null.
     */
    @SerializedName("max_completion_tokens")
    @Nullable
    public Integer maxCompletionTokens;

    @SerializedName("max_tokens")
    @Nullable
    public Integer maxTokens;

    @SerializedName("frequency_penalty")
    @Nullable
    public Double frequencyPenalty;

    @SerializedName("presence_penalty")
    @Nullable
    public Double presencePenalty;

    @SerializedName("logit_bias")
    @Nullable
    public Map<String, Double> logitBias;

    @SerializedName("logprobs")
    @Nullable
    public Boolean logProbs;

    /**
     * Sent next to the logprobs flag, which asks for log probabilities.
     */
    @SerializedName("top_logprobs")
    @Nullable
    public Integer topLogProbs;

    @Nullable
    public Boolean stream;

    @SerializedName("response_format")
    @Nullable
    public OpenAIResponseFormat responseFormat;

    @SerializedName("tool_choice")
    @Nullable
    public ToolChoice toolChoice;

    @Nullable
    public List<FunctionTool> tools;
    
    /**
     * Serialized as stream_options with include_usage; it can be left null.
     */
    @SerializedName("stream_options")
    @Nullable
    public StreamOptions streamOptions;

    public static class StreamOptions {
        @SerializedName("include_usage")
        public Boolean includeUsage;
    }

    // region messages
    public interface Message {
    }

    public static class SystemMessage implements Message {
        /**
         * The final field is initialized inline, so every instance serializes with role "system"
         * without the caller setting it.
         */
        public final String role = "system";
        public String content;
    }

    public static class UserMessage implements Message {
        public final String role = "user";
        public String content;
    }
    
    /**
     * Same "user" role as UserMessage, but content is a list of text or image parts instead of one
     * string.
     */
    public static class CompositeUserMessage implements Message {
        public final String role = "user";
        public List<MessageContentPart> content;
    }

    public static class AssistantMessage implements Message {
        public final String role = "assistant";
        /**
         * Nullable, so an assistant turn can carry only toolCalls.
         */
        @Nullable
        public String content;
        
        @SerializedName("tool_calls")
        @Nullable
        public List<ToolCall> toolCalls;
    }
    
    public static class ToolMessage implements Message {
        public final String role = "tool";
        public String content;
        
        /**
         * Links this tool output to the matching ToolCall id from an earlier assistant message.
         */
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

        /**
         * The URL is nested as an object under image_url, not given as a bare string.
         */
        @SerializedName("image_url")
        public ImageURL imageUrl;
    }

    public static class ImageURL {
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
         * Arguments are held as a string, whereas FunctionToolDesc.parameters is a JsonObject.
         */
        public String arguments;
    }
    
    // endregion messages

    public interface ToolChoice {
    }

    /**
     * The constants serialize as bare lowercase strings. EnforcedToolChoice serializes as an
     * object naming one function.
     */
    public static enum ConstantToolChoice implements ToolChoice {
        none, auto, any, required;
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
        @Nullable
        public String description;
        @Nullable
        public JsonObject parameters;
    }

    // region response format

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
    
    public static class OpenAIResponseFormatJSONSchema extends OpenAIResponseFormat {
        @SerializedName("json_schema")
        public SchemaData jsonSchema = new SchemaData();
        
        public static class SchemaData {
            @Nullable
            public String description;
            
            public String name;
            /**
             * The schema itself is kept as raw JSON.
             */
            public JsonObject schema;
            
            @Nullable
            public Boolean strict;
        }
    }
    // endregion response format
}
