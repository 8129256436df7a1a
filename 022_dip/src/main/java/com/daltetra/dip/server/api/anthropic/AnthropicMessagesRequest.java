/*
 * Models an incoming chat messages request for Gson, normalizing the loose input shapes the wire
 * format allows into one Java representation. The system prompt, each message's content and
 * tool_choice may each arrive as a bare string or as a structured value, and field-level
 * deserializers turn both forms into the same typed fields. Content arrays are read element by
 * element, dispatching on each object's "type" member to a concrete ContentBlock subclass. Tool
 * results recurse through the same parser for their nested content, and system arrays reuse it
 * before being flattened to text. Any shape or block type outside these cases is rejected with
 * JsonParseException, failing the whole parse.
 */
package com.daltetra.dip.server.api.anthropic;

import com.daltetra.dip.utils.JSON;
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

import javax.annotation.Nullable;

public class AnthropicMessagesRequest {

    public String model;

    @SerializedName("max_tokens")
    public Integer maxTokens;

    /**
     * Accepts a string or an array of text blocks; an array is flattened to one string, so
     * [{"type":"text","text":"A"},{"type":"text","text":"B"}] becomes "A\n\nB".
     */
    @JsonAdapter(SystemDeserializer.class)
    @Nullable
    public String system;

    /**
     * Starts empty so a request without a messages key yields an empty list rather than null, as
     * long as Gson builds the object through the implicit no-arg constructor.
     */
    public List<Message> messages = new ArrayList<>();

    @Nullable
    public Boolean stream;

    @Nullable
    public Double temperature;

    @Nullable
    @SerializedName("top_k")
    public Integer topK;

    @Nullable
    @SerializedName("top_p")
    public Double topP;

    @Nullable
    @SerializedName("stop_sequences")
    public List<String> stopSequences;

    @JsonAdapter(ToolChoiceDeserializer.class)
    @Nullable
    @SerializedName("tool_choice")
    public ToolChoice toolChoice;

    @Nullable
    public List<Tool> tools;

    @Nullable
    public Thinking thinking;

    public static class Message {
        public String role;

        /**
         * With nullSafe set to false, Gson passes a JSON null to the deserializer instead of
         * skipping it, so "content": null becomes an empty list rather than a null field.
         */
        @JsonAdapter(value = ContentBlocksDeserializer.class, nullSafe = false)
        public List<ContentBlock> content = new ArrayList<>();
    }

    /**
     * Common base for request blocks; the deserializer picks the subclass from the JSON "type",
     * and each subclass constructor presets the matching type string.
     */
    public static class ContentBlock {
        public String type;
    }

    public static class TextBlock extends ContentBlock {
        public String text;

        public TextBlock() {
            this.type = "text";
        }
    }

    public static class ImageBlock extends ContentBlock {
        public ImageSource source;

        public ImageBlock() {
            this.type = "image";
        }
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

    public static class ToolUseBlock extends ContentBlock {
        public String id;
        public String name;
        /**
         * Kept as a raw JsonElement so tool arguments of any shape pass through without a schema.
         */
        public JsonElement input;

        public ToolUseBlock() {
            this.type = "tool_use";
        }
    }

    public static class ToolResultBlock extends ContentBlock {
        @SerializedName("tool_use_id")
        public String toolUseId;

        /**
         * Decoded by this annotation when Gson reads the block, then replaced by the explicit
         * recursive parse in the tool_result branch whenever the key is present. Because
         * JsonObject.has is true for an explicit null, "content": null still ends up as an empty
         * list.
         */
        @JsonAdapter(ContentBlocksDeserializer.class)
        public List<ContentBlock> content = new ArrayList<>();

        @Nullable
        @SerializedName("is_error")
        public Boolean isError;

        public ToolResultBlock() {
            this.type = "tool_result";
        }
    }

    public static class ThinkingBlock extends ContentBlock {
        public String thinking;
        public String signature;

        public ThinkingBlock() {
            this.type = "thinking";
        }
    }

    /**
     * Built either from an object such as {"type":"tool","name":"x"} or from a bare string
     * shorthand, in which case name stays null.
     */
    public static class ToolChoice {
        public String type;

        @Nullable
        public String name;
    }

    public static class Tool {
        public String name;

        @Nullable
        public String description;

        @SerializedName("input_schema")
        public JsonElement inputSchema;
    }

    public static class Thinking {
        public String type;

        @Nullable
        @SerializedName("budget_tokens")
        public Integer budgetTokens;
    }

    public static class ContentBlocksDeserializer implements JsonDeserializer<List<ContentBlock>> {
        @Override
        public List<ContentBlock> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return deserializeContentBlocks(json, context);
        }

        /**
         * Shared by message content, tool results and SystemDeserializer; it is reachable from the
         * sibling nested class because private members are visible throughout the enclosing
         * top-level class.
         */
        private static List<ContentBlock> deserializeContentBlocks(JsonElement json, JsonDeserializationContext context) throws JsonParseException {
            List<ContentBlock> blocks = new ArrayList<>();

            // Absent or null content yields an empty list, never null.
            if (json == null || json.isJsonNull()) {
                return blocks;
            }

            // Any primitive becomes a single text block via getAsString, so "hi" gives
            // [TextBlock{text="hi"}]. A number or boolean is taken as its string form.
            if (json.isJsonPrimitive()) {
                TextBlock textBlock = new TextBlock();
                textBlock.text = json.getAsString();
                blocks.add(textBlock);
                return blocks;
            }

            if (!json.isJsonArray()) {
                throw new JsonParseException("Expected string or array for content");
            }

            for (JsonElement element : json.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    throw new JsonParseException("Expected content block object");
                }
                JsonObject object = element.getAsJsonObject();
                // The block's "type" member selects the subclass; the chosen class's fields are
                // then filled from the same object.
                String blockType = object.get("type").getAsString();
                switch (blockType) {
                    case "text":
                        blocks.add(context.deserialize(object, TextBlock.class));
                        break;
                    case "image":
                        // Images are built by hand because source is declared as an interface,
                        // which Gson cannot instantiate; the concrete source class is chosen from
                        // source.type.
                        blocks.add(deserializeImageBlock(object));
                        break;
                    case "tool_use":
                        blocks.add(context.deserialize(object, ToolUseBlock.class));
                        break;
                    case "tool_result":
                        // The tool_result block is first read reflectively, then its content is
                        // parsed again through this method. This lets a nested string or array be
                        // handled and nested block types be dispatched.
                        ToolResultBlock toolResultBlock = context.deserialize(object, ToolResultBlock.class);
                        if (object.has("content")) {
                            toolResultBlock.content = deserializeContentBlocks(object.get("content"), context);
                        }
                        blocks.add(toolResultBlock);
                        break;
                    case "thinking":
                        blocks.add(context.deserialize(object, ThinkingBlock.class));
                        break;
                    default:
                        // One unknown block type rejects the entire content array and therefore
                        // the request.
                        throw new JsonParseException("Unsupported content block type: " + blockType);
                }
            }

            return blocks;
        }

        private static ImageBlock deserializeImageBlock(JsonObject object) {
            ImageBlock imageBlock = new ImageBlock();
            JsonObject sourceObject = object.getAsJsonObject("source");
            if (sourceObject == null || sourceObject.get("type") == null) {
                throw new JsonParseException("Image block requires source.type");
            }

            String sourceType = sourceObject.get("type").getAsString();
            if ("base64".equals(sourceType)) {
                // Both source kinds are decoded with the project's JSON helper into the class
                // matching source.type. The preset type field then holds the same value as the
                // JSON.
                imageBlock.source = JSON.parse(sourceObject, Base64ImageSource.class);
            } else if ("url".equals(sourceType)) {
                imageBlock.source = JSON.parse(sourceObject, UrlImageSource.class);
            } else {
                throw new JsonParseException("Unsupported image source type: " + sourceType);
            }
            return imageBlock;
        }

    }

    public static class ToolChoiceDeserializer implements JsonDeserializer<ToolChoice> {
        @Override
        public ToolChoice deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (json.isJsonPrimitive()) {
                ToolChoice toolChoice = new ToolChoice();
                toolChoice.type = json.getAsString();
                return toolChoice;
            }
            // No recursion occurs here, because the adapter is attached to the field rather than
            // to the ToolChoice class, so Gson reads the object reflectively.
            return context.deserialize(json, ToolChoice.class);
        }
    }

    public static class SystemDeserializer implements JsonDeserializer<String> {
        @Override
        public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (json.isJsonPrimitive()) {
                return json.getAsString();
            }
            if (!json.isJsonArray()) {
                throw new JsonParseException("Expected string or array for system prompt");
            }
            // Array elements must be content-block objects, and only text blocks are then
            // accepted; an image or tool block fails the parse.
            List<ContentBlock> blocks = ContentBlocksDeserializer.deserializeContentBlocks(json, context);
            StringBuilder sb = new StringBuilder();
            for (ContentBlock block : blocks) {
                if (block instanceof TextBlock) {
                    // The blank-line separator goes only between blocks, so one block adds none
                    // and an empty array yields "" rather than null.
                    if (sb.length() > 0) {
                        sb.append("\n\n");
                    }
                    sb.append(((TextBlock) block).text);
                } else {
                    throw new JsonParseException("Only text system blocks are supported");
                }
            }
            return sb.toString();
        }
    }
}
