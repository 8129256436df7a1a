/*
 * Models the JSON body of a response-generation request as Gson-bound fields, so a single Gson
 * call turns a request into this object tree. Fields whose JSON can take more than one shape carry
 * @JsonAdapter deserializers. The input, message content and function-call output fields accept
 * either a plain string, wrapped in a RawStr class, or an array of typed items. tool_choice
 * accepts either a mode string or an object. Arrays go back to the deserialization context, where
 * the @PolyJSON mappings on the abstract item classes pick a subclass from each object's "type"
 * value; input items lacking "type" get one inferred from their keys and added to a copy before
 * that dispatch.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.dip.utils.GsonNullableJsonElementTypeAdapterFactory;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.com.google.common.reflect.TypeToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class OpenAIResponseRequest {

    public String model;

    /**
     * Filled only by the custom deserializer below. It ends up as either an
     * OpenAIResponseRequestRawStr or an OpenAIResponseInputListParam, or the parse fails with an
     * exception.
     */
    @JsonAdapter(OpenAIResponseInputParamDeserializer.class)
    public OpenAIResponseInputParam input;
    public List<String> include;
    public @Nullable String instructions;
    /**
     * Boxed Integer rather than int, so a key absent from the JSON stays null and can be told
     * apart from an explicit zero; the same holds for max_output_tokens below.
     */
    @SerializedName("top_logprobs")
    public Integer topLogprobs;
    @SerializedName("max_output_tokens")
    public Integer maxOutputTokens;
    public @Nullable OpenAIResponseTextConfigParam text;

    @SerializedName("previous_response_id")
    public @Nullable String previousResponseId;

    public @Nullable List<OpenAIResponseInputToolParam> tools;
    /**
     * A bare string becomes one of three mode objects and a JSON object becomes a function choice,
     * as decided by the deserializer further down.
     */
    @SerializedName("tool_choice")
    @JsonAdapter(OpenAIResponseInputToolChoiceParamDeserializer.class)
    public @Nullable OpenAIResponseInputToolChoiceParam toolChoice;

    public @Nullable Double temperature;
    @SerializedName("top_p")
    public Double topP;
    public @Nullable Boolean stream;
    @SerializedName("stream_options")
    public @Nullable OpenAIResponseStreamOptions streamOptions;
    public @Nullable OpenAIResponseInputContentReasoningParam reasoning;

    // Request input objects

    public static class OpenAIResponseInputParamDeserializer implements JsonDeserializer<OpenAIResponseInputParam> {
        /**
         * Arrays become a list whose items each pass through the item deserializer in order, so
         * one bad item fails the whole request. Any other element is read as a string: Gson's
         * getAsString turns a number such as 42 into "42" but throws on a JSON object.
         */
        @Override
        public OpenAIResponseInputParam deserialize(JsonElement jsonElement,
                                                    Type typeOfT,
                                                    JsonDeserializationContext context) throws JsonParseException {
            if (jsonElement.isJsonArray()) {
                OpenAIResponseInputListParam openAIResponseInputListParam = new OpenAIResponseInputListParam();
                JsonArray inputArray = jsonElement.getAsJsonArray();

                // Presized to the array length; items are appended as they are read, so the list
                // keeps the client's order.
                openAIResponseInputListParam.input = new ArrayList<>(inputArray.size());
                for (JsonElement inputElement : inputArray) {
                    openAIResponseInputListParam.input.add(deserializeOpenAIResponseObjectInputParam(inputElement, context));
                }

                return openAIResponseInputListParam;
            } else {
                String input = jsonElement.getAsString();
                return new OpenAIResponseRequestRawStr(input);
            }
        }

        private static OpenAIResponseObjectInputParam deserializeOpenAIResponseObjectInputParam(JsonElement jsonElement,
                                                                                                JsonDeserializationContext context) {
            if (!jsonElement.isJsonObject()) {
                throw new JsonParseException("Expected object item in input array but got: " + jsonElement);
            }

            JsonObject object = jsonElement.getAsJsonObject();
            JsonElement typeElement = object.get("type");
            // An explicit "type": null is treated the same as a missing key, so both fall back to
            // inference from the other fields.
            if (typeElement == null || typeElement.isJsonNull()) {
                return deserializeOpenAIResponseObjectInputParamWithoutType(jsonElement, object, context);
            }

            return context.deserialize(jsonElement, OpenAIResponseObjectInputParam.class);
        }

        // Infers the item type from the fields present when "type" is missing
        private static OpenAIResponseObjectInputParam deserializeOpenAIResponseObjectInputParamWithoutType(JsonElement jsonElement,
                                                                                                           JsonObject object,
                                                                                                           JsonDeserializationContext context) {
            // Checked first because a call output also carries call_id.
            // {"call_id":"c1","output":"ok"} becomes function_call_output, while
            // {"call_id":"c1","name":"f"} fails this test and matches the next one.
            if (object.has("output") && object.has("call_id")) {
                return deserializeWithInferredType(object, "function_call_output", context);
            }
            if (object.has("call_id") && (object.has("name") || object.has("arguments"))) {
                return deserializeWithInferredType(object, "function_call", context);
            }
            // Runs before the message test, so an item holding both summary and role is read as
            // reasoning, not as a message.
            if (object.has("encrypted_content") || object.has("summary")) {
                return deserializeWithInferredType(object, "reasoning", context);
            }
            // Last rule before failing. {"call_id":"c1"} alone matches none of the four tests,
            // since it lacks output, name, arguments, role and content, and is rejected below with
            // its key set in the message.
            if (object.has("role") || object.has("content")) {
                return deserializeWithInferredType(object, "message", context);
            }

            throw new JsonParseException("Missing field 'type' and unable to infer input item kind from fields: " + object.keySet());
        }

        private static OpenAIResponseObjectInputParam deserializeWithInferredType(JsonObject source,
                                                                                  String inferredType,
                                                                                  JsonDeserializationContext context) {
            // The inferred type is added to a deep copy, so the element still inside the caller's
            // input array is left unchanged. The copy is then dispatched exactly as if the client
            // had sent that type.
            JsonObject withType = source.deepCopy();
            withType.addProperty("type", inferredType);
            return context.deserialize(withType, OpenAIResponseObjectInputParam.class);
        }
    }

    /**
     * Declares no members; the string form and the item-list form differ only by subclass.
     */
    public abstract static class OpenAIResponseInputParam {
    }

    /**
     * Holds the input when the request sent a single string instead of an item array.
     */
    public static class OpenAIResponseRequestRawStr extends OpenAIResponseInputParam {
        public OpenAIResponseRequestRawStr(String input) {
            this.input = input;
        }
        public String input;
    }

    /**
     * Items are stored in request order; this class is filled only by the deserializer's array
     * branch.
     */
    public static class OpenAIResponseInputListParam extends OpenAIResponseInputParam {
        public List<OpenAIResponseObjectInputParam> input;
    }
    
    /**
     * Selects the subclass from the item's "type" value. The four values are also the only ones
     * the inference above can produce, so every inferred item has a mapping.
     */
    @PolyJSON({
        @Mapping(value = OpenAIResponseInputRequestMessage.class, type = "message"),
        @Mapping(value = OpenAIResponseInputFunctionCallOutput.class, type = "function_call_output"),
        @Mapping(value = OpenAIResponseInputFunctionCall.class, type = "function_call"),
        @Mapping(value = OpenAIResponseInputReasoningItem.class, type = "reasoning"),
    })
    public static abstract class OpenAIResponseObjectInputParam {
    }

    /**
     * Also the type inferred for an untyped item that has call_id together with name or arguments
     * but no output.
     */
    public static class OpenAIResponseInputFunctionCall extends OpenAIResponseObjectInputParam {
        @SerializedName("call_id")
        public String callId;
        public String name;
        public String arguments;

        public String id;
        public String status;
    }

    /**
     * Also the type inferred for untyped items that carry encrypted_content or summary.
     */
    public static class OpenAIResponseInputReasoningItem extends OpenAIResponseObjectInputParam {
        public String id;
        public List<OpenAIResponseInputReasoningItemContent> content;
        public List<OpenAIResponseInputReasoningItemSummary> summary;
        @SerializedName("encrypted_content")
        public String encryptedContent;
        public String status;
    }

    public static class OpenAIResponseInputReasoningItemSummary {
        public String text;
        /**
         * A compile-time constant, so every summary entry carries summary_text when serialised
         * without any code setting it; the content class below does the same with reasoning_text.
         */
        public final String type = "summary_text";
    }

    public static class OpenAIResponseInputReasoningItemContent {
        public String text;
        public final String type = "reasoning_text";
    }


    /**
     * Also the fallback type for untyped items that have role or content and match no earlier
     * inference rule.
     */
    public static class OpenAIResponseInputRequestMessage extends OpenAIResponseObjectInputParam {
        /**
         * A string here becomes OpenAIResponseInputContentRawStrParam and an array becomes
         * OpenAIResponseInputContentListParam.
         */
        @JsonAdapter(OpenAIResponseInputContentParamDeserializer.class)
        public OpenAIResponseInputContentParam content;
        public String role;
        public String status;
    }

    /**
     * Also the type inferred for untyped items that have both output and call_id.
     */
    public static class OpenAIResponseInputFunctionCallOutput extends OpenAIResponseObjectInputParam {
        @SerializedName("call_id")
        public String callId;
        /**
         * Like message content, this takes either a plain string or an array of typed content
         * objects.
         */
        @JsonAdapter(OpenAIResponseInputFunctionCallContentOutputDeserializer.class)
        public OpenAIResponseInputFunctionCallContentOutput output;
        public String status;
        public String id;
    }

    public abstract static class OpenAIResponseInputFunctionCallContentOutput {
    }

    public static class OpenAIResponseInputFunctionCallContentOutputDeserializer implements JsonDeserializer<OpenAIResponseInputFunctionCallContentOutput> {
        @Override
        public OpenAIResponseInputFunctionCallContentOutput deserialize(JsonElement jsonElement,
                                                                        Type typeOfT,
                                                                        JsonDeserializationContext context) throws JsonParseException {
            // An array is handed to the context as a list of content objects, each dispatched on
            // its "type" to one of the four content subclasses. Anything else is kept as its
            // string form.
            if (jsonElement.isJsonArray()) {
                OpenAIResponseInputFunctionCallOutputListParam listParam = new OpenAIResponseInputFunctionCallOutputListParam();
                listParam.content = context.deserialize(jsonElement, new TypeToken<List<OpenAIResponseInputContentObjectParam>>() {}.getType());
                return listParam;
            } else {
                String content = jsonElement.getAsString();
                return new OpenAIResponseInputFunctionCallOutputRawStr(content);
            }
        }
    }

    public static class OpenAIResponseInputFunctionCallOutputRawStr extends OpenAIResponseInputFunctionCallContentOutput {
        public OpenAIResponseInputFunctionCallOutputRawStr(String content) {
            this.content = content;
        }
        public String content;
    }

    public static class OpenAIResponseInputFunctionCallOutputListParam extends OpenAIResponseInputFunctionCallContentOutput {
        public List<OpenAIResponseInputContentObjectParam> content;
    }

    public static abstract class OpenAIResponseInputContentParam {
    }

    public static class OpenAIResponseInputContentRawStrParam extends OpenAIResponseInputContentParam {
        public OpenAIResponseInputContentRawStrParam(String content) {
            this.content = content;
        }
        public String content;
    }

    public static class OpenAIResponseInputContentListParam extends OpenAIResponseInputContentParam {
        public List<OpenAIResponseInputContentObjectParam> content;
    }

    public static class OpenAIResponseInputContentParamDeserializer implements JsonDeserializer<OpenAIResponseInputContentParam> {
        /**
         * Same split as the function-call-output deserializer, but the results are wrapped in the
         * content-param classes used by message items.
         */
        @Override
        public OpenAIResponseInputContentParam deserialize(JsonElement jsonElement,
                                                           Type typeOfT,
                                                           JsonDeserializationContext context) throws JsonParseException {
            if (jsonElement.isJsonArray()) {
                OpenAIResponseInputContentListParam openAIResponseObjectInputListParam = new OpenAIResponseInputContentListParam();
                openAIResponseObjectInputListParam.content = context.deserialize(jsonElement, new TypeToken<List<OpenAIResponseInputContentObjectParam>>() {}.getType());
                return openAIResponseObjectInputListParam;
            } else {
                String content = jsonElement.getAsString();
                return new OpenAIResponseInputContentRawStrParam(content);
            }
        }
    }

    /**
     * Each content object is typed by its "type" value; for example
     * {"type":"input_text","text":"hi"} becomes OpenAIResponseInputContentTextParam. Because this
     * class extends OpenAIResponseInputContentParam, a list entry is also a valid content value in
     * Java.
     */
    @PolyJSON({
            @Mapping(value = OpenAIResponseInputContentTextParam.class, type = "input_text"),
            @Mapping(value = OpenAIResponseInputContentImageParam.class, type = "input_image"),
            @Mapping(value = OpenAIResponseInputContentFileParam.class, type = "input_file"),
            @Mapping(value = OpenAIResponseInputContentOutputTextParam.class, type = "output_text"),

            // ResponseInputImageUrlParam / ResponseInputImageFileParam not supproted
    })
    public static abstract class OpenAIResponseInputContentObjectParam extends OpenAIResponseInputContentParam {
    }

    public static class OpenAIResponseInputContentTextParam extends OpenAIResponseInputContentObjectParam {
        public String text;
    }

    /**
     * Has the same single text field as input_text but is a separate class, so the two kinds stay
     * distinguishable after parsing.
     */
    public static class OpenAIResponseInputContentOutputTextParam extends OpenAIResponseInputContentObjectParam {
        public String text;
    }

    /**
     * A file may be referenced through file_data, file_id or file_url, each mapped to its own
     * field.
     */
    public static class OpenAIResponseInputContentFileParam extends OpenAIResponseInputContentObjectParam {
        @SerializedName("file_data")
        public String fileData;
        @SerializedName("file_id")
        public String fileID;
        @SerializedName("file_url")
        public String fileURL;
        public String filename;
    }

    public static class OpenAIResponseInputContentImageParam extends OpenAIResponseInputContentObjectParam {
        public String input;
        public String detail;
        @SerializedName("file_id")
        public String fileID;
        @SerializedName("image_url")
        public String imageURL;
    }
    
    /**
     * web_search_preview is listed as an alias, so both values parse into
     * OpenAIResponseInputWebSearchToolParam.
     */
    @PolyJSON({
        @Mapping(value = OpenAIResponseInputFunctionToolParam.class, type = "function"),
        @Mapping(value = OpenAIResponseInputCustomToolParam.class, type = "custom"),
        @Mapping(value = OpenAIResponseInputWebSearchToolParam.class, type = "web_search", typeAliases = "web_search_preview"),
        @Mapping(value = OpenAIResponseInputNamespaceToolParam.class, type = "namespace"),
        @Mapping(value = OpenAIResponseInputImageGenerationToolParam.class, type = "image_generation"),
    })
    public static abstract class OpenAIResponseInputToolParam {
    }

    public static class OpenAIResponseInputFunctionToolParam extends OpenAIResponseInputToolParam {
        public String name;
        /**
         * Kept as a raw JsonObject, so the parameter schema is carried as-is rather than bound to
         * Java types.
         */
        @JsonAdapter(GsonNullableJsonElementTypeAdapterFactory.class)
        public @Nullable JsonObject parameters;
        /**
         * Initialised to true. When the object is built through its no-argument constructor, a
         * request that omits strict leaves it true.
         */
        public boolean strict = true;

        public @Nullable String description;
    }

    public static class OpenAIResponseInputCustomToolParam extends OpenAIResponseInputToolParam {
        public String name;
        public @Nullable String description;
        public CustomToolInputFormat format;
    }

    public static class OpenAIResponseInputWebSearchToolParam extends OpenAIResponseInputToolParam {
        public @Nullable OpenAIResponseInputWebSearchFilters filters;
        @SerializedName("search_context_size")
        public @Nullable String searchContextSize;
        @SerializedName("return_token_budget")
        public @Nullable String returnTokenBudget;
        @SerializedName("user_location")
        public @Nullable OpenAIResponseInputUserLocation userLocation;
    }

    public static class OpenAIResponseInputWebSearchFilters {
        @SerializedName("allowed_domains")
        public @Nullable List<String> allowedDomains;
        @SerializedName("blocked_domains")
        public @Nullable List<String> blockedDomains;
    }

    public static class OpenAIResponseInputUserLocation {
        public @Nullable String type;
        public @Nullable String city;
        public @Nullable String region;
        public @Nullable String country;
        public @Nullable String timezone;
    }

    public static class OpenAIResponseInputNamespaceToolParam extends OpenAIResponseInputToolParam {
        public String type;
        public @Nullable String name;
        public @Nullable String description;
    }
    

    public static class OpenAIResponseInputImageGenerationToolParam extends OpenAIResponseInputToolParam {
        public String type;
        public @Nullable String name;
        public @Nullable String description;
    }
    
    @PolyJSON({
        @Mapping(value = CustomToolInputTextFormat.class, type = "text"),
        @Mapping(value = CustomToolInputGrammarFormat.class, type = "grammar"),
    })
    public static abstract class CustomToolInputFormat {
    }

    public static class CustomToolInputTextFormat extends CustomToolInputFormat {
    }

    public static class CustomToolInputGrammarFormat extends CustomToolInputFormat {
        public String syntax;
        public String definition;
    }
    

    public static class OpenAIResponseInputToolChoiceParamDeserializer implements JsonDeserializer<OpenAIResponseInputToolChoiceParam> {
        /**
         * Objects go through OpenAIResponseInputObjectToolChoiceParam, whose only mapping is
         * function, so {"type":"function","name":"f"} yields
         * OpenAIResponseInputFunctionToolChoice. Every other element is read as a mode string.
         */
        @Override
        public OpenAIResponseInputToolChoiceParam deserialize(JsonElement jsonElement,
                                                              Type type,
                                                              JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            if (jsonElement.isJsonObject()) {
                return jsonDeserializationContext.deserialize(jsonElement, OpenAIResponseInputObjectToolChoiceParam.class);
            } else {
                String toolChoiceMode = jsonElement.getAsString();
                // Java's string switch compares with equals, so matching is case-sensitive: "AUTO"
                // falls to the default and throws. A JSON true reads as "true" and is rejected the
                // same way.
                switch (toolChoiceMode) {
                    case "auto":
                        return new OpenAIChatResponseInputAutoToolChoice();
                    case "required":
                        return new OpenAIChatResponseInputRequiredToolChoice();
                    case "none":
                        return new OpenAIChatResponseInputNoneToolChoice();
                    default:
                        throw new JsonParseException("Unknown tool choice: " + toolChoiceMode);
                }
            }
        }
    }
    /**
     * Mode choices carry no data; the subclass alone records which of auto, none or required was
     * asked for.
     */
    public abstract static class OpenAIResponseInputToolChoiceParam {}
    public static class OpenAIChatResponseInputAutoToolChoice extends OpenAIResponseInputToolChoiceParam {}
    public static class OpenAIChatResponseInputNoneToolChoice extends OpenAIResponseInputToolChoiceParam {}
    public static class OpenAIChatResponseInputRequiredToolChoice extends OpenAIResponseInputToolChoiceParam {}
    @PolyJSON(@Mapping(value = OpenAIResponseInputFunctionToolChoice.class, type = "function"))
    public abstract static class OpenAIResponseInputObjectToolChoiceParam extends OpenAIResponseInputToolChoiceParam {}
    public static class OpenAIResponseInputFunctionToolChoice extends OpenAIResponseInputObjectToolChoiceParam {
        public String name;
    }

    public static class OpenAIResponseInputContentReasoningParam {
        public String effort;
        public String summary;
    }

    /**
     * format selects one of three output formats by its "type". Only json_schema carries data: a
     * name, the schema, and optional strict and description.
     */
    public static class OpenAIResponseTextConfigParam {
        public OpenAIResponseFormatTextConfigParam format;
        public @Nullable String verbosity;
    }

    @PolyJSON({
        @Mapping(value = OpenAIResponseFormatText.class, type = "text"),
        @Mapping(value = OpenAIResponseFormatTextJSONSchemaConfigParam.class, type = "json_schema"),
        @Mapping(value = OpenAIResponseFormatJSONObject.class, type = "json_object"),
    })
    public static abstract class OpenAIResponseFormatTextConfigParam {
    }

    public static class OpenAIResponseFormatText extends OpenAIResponseFormatTextConfigParam {
    }

    public static class OpenAIResponseFormatTextJSONSchemaConfigParam extends OpenAIResponseFormatTextConfigParam {
        public String name;
        /**
         * The schema is kept as a raw JsonObject rather than mapped to Java classes, so its
         * content passes through unchanged.
         */
        public JsonObject schema;
        public @Nullable Boolean strict;
        public @Nullable String description;
    }

    public static class OpenAIResponseFormatJSONObject extends OpenAIResponseFormatTextConfigParam {
    }

    public static class OpenAIResponseStreamOptions {
        @SerializedName("include_obfuscation")
        public Boolean includeObfuscation;
    }
}
