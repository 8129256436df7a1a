/*
 * Binds an incoming Anthropic Messages request with Gson, using custom deserializers to accept the
 * API's shorthand forms. Message content and tool result content go through
 * ContentBlocksDeserializer. It turns a bare string into one text block and picks a block class
 * for each array entry from its type field, with a second choice on source.type for images. The
 * system prompt reuses that parser and flattens text blocks into one string, and tool_choice
 * accepts either a bare string or an object. An unknown block type or image source type fails the
 * whole parse with JsonParseException.
 */
package com.daltetra.dip.server.api.anthropic;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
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

@SuppressWarnings("unused")
public class AnthropicMessagesRequest {

	public String model;

	@SerializedName("max_tokens")
	public Integer maxTokens;

	/**
	 * Accepts either a string or an array of text blocks, but always ends up as a single string;
	 * see SystemDeserializer.
	 */
	@JsonAdapter(SystemDeserializer.class)
	public @Nullable String system;

	/**
	 * Gson builds these objects through their no-arg constructors, so a request without a messages
	 * key keeps this empty list instead of null.
	 */
	public List<Message> messages = new ArrayList<>();

	public @Nullable Boolean stream;
	public @Nullable Double temperature;

	@SerializedName("top_k")
	public @Nullable Integer topK;

	@SerializedName("top_p")
	public @Nullable Double topP;

	@SerializedName("stop_sequences")
	public @Nullable List<String> stopSequences;

	/**
	 * May arrive as a bare string such as "auto" or as an object with type and name; both become a
	 * ToolChoice.
	 */
	@JsonAdapter(ToolChoiceDeserializer.class)
	@SerializedName("tool_choice")
	public @Nullable ToolChoice toolChoice;

	public @Nullable List<Tool> tools;
	public @Nullable Thinking thinking;

	public static class Message {
		public String role;

		/**
		 * With nullSafe = false an explicit JSON null reaches the deserializer, which returns an
		 * empty list, so content is never null after parsing; an absent key keeps the
		 * initializer's empty list.
		 */
		@JsonAdapter(value = ContentBlocksDeserializer.class, nullSafe = false)
		public List<ContentBlock> content = new ArrayList<>();
	}

	/**
	 * Base of the request block kinds; parsing overwrites type with the JSON value, while each
	 * subclass constructor presets it for objects built in code.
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

	/**
	 * Marker for image sources; deserializeImageBlock chooses Base64ImageSource or UrlImageSource
	 * from source.type.
	 */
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
		 * Held as a raw JSON tree so tool arguments of any shape can be carried.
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
		 * With default null safety this adapter would leave a JSON null as a null field, which is
		 * why the tool_result branch of deserializeContentBlocks parses content again.
		 */
		@JsonAdapter(ContentBlocksDeserializer.class)
		public List<ContentBlock> content = new ArrayList<>();

		@SerializedName("is_error")
		public @Nullable Boolean isError;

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

	public static class ToolChoice {
		public String type;
		public @Nullable String name;
	}

	/**
	 * Maps FunctionTool to "function" and WebSearchTool to three web search type names, with
	 * "function" as the default type.
	 */
	@PolyJSON(value = {
			@Mapping(value = FunctionTool.class, type = "function"),
			@Mapping(value = WebSearchTool.class, type = "web_search_20260318",
					typeAliases = {"web_search_20260209", "web_search_20250305"})
	}, defaultType = "function")
	public static abstract class Tool {
	}

	public static class FunctionTool extends Tool {
		public String name;
		public @Nullable String description;

		@SerializedName("input_schema")
		public JsonElement inputSchema;
	}

	public static class WebSearchTool extends Tool {
		public String type;
		public @Nullable String name;

		@SerializedName("max_uses")
		public @Nullable Integer maxUses;

		@SerializedName("allowed_domains")
		public @Nullable List<String> allowedDomains;

		@SerializedName("blocked_domains")
		public @Nullable List<String> blockedDomains;

		@SerializedName("user_location")
		public @Nullable UserLocation userLocation;
	}

	public static class UserLocation {
		public @Nullable String type;
		public @Nullable String city;
		public @Nullable String region;
		public @Nullable String country;
		public @Nullable String timezone;
	}

	public static class Thinking {
		public String type;

		@SerializedName("budget_tokens")
		public @Nullable Integer budgetTokens;
	}

	/**
	 * SystemDeserializer calls the static helper below directly, so system prompts follow the same
	 * block rules as message content.
	 */
	public static class ContentBlocksDeserializer implements JsonDeserializer<List<ContentBlock>> {
		@Override
		public List<ContentBlock> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			return deserializeContentBlocks(json, context);
		}

		private static List<ContentBlock> deserializeContentBlocks(JsonElement json,
				JsonDeserializationContext context) throws JsonParseException {
			List<ContentBlock> blocks = new ArrayList<>();
			// Null input gives an empty list, never null.
			if (json == null || json.isJsonNull()) {
				return blocks;
			}

			// A plain string is shorthand for a single text block
			if (json.isJsonPrimitive()) {
				// getAsString also accepts a number or boolean, so content 42 becomes a text block
				// "42".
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
				// Each element must be an object with a type string; the switch picks the concrete
				// class, and any other type aborts the whole parse.
				String blockType = object.get("type").getAsString();
				switch (blockType) {
					case "text" -> blocks.add(context.deserialize(object, TextBlock.class));
					case "image" -> blocks.add(deserializeImageBlock(object));
					case "tool_use" -> blocks.add(context.deserialize(object, ToolUseBlock.class));
					case "tool_result" -> {
						// Parsing content again after the reflective pass turns {"content": null}
						// into an empty list instead of a null field; nested strings and arrays
						// follow the same rules.
						ToolResultBlock toolResultBlock = context.deserialize(object, ToolResultBlock.class);
						if (object.has("content")) {
							toolResultBlock.content = deserializeContentBlocks(object.get("content"), context);
						}
						blocks.add(toolResultBlock);
					}
					case "thinking" -> blocks.add(context.deserialize(object, ThinkingBlock.class));
					default -> throw new JsonParseException("Unsupported content block type: " + blockType);
				}
			}
			return blocks;
		}

		private static ImageBlock deserializeImageBlock(JsonObject object) {
			ImageBlock imageBlock = new ImageBlock();
			// source.type picks the class; for example, a source with type url becomes a
			// UrlImageSource.
			JsonObject sourceObject = object.getAsJsonObject("source");
			if (sourceObject == null || sourceObject.get("type") == null) {
				throw new JsonParseException("Image block requires source.type");
			}
			String sourceType = sourceObject.get("type").getAsString();
			if ("base64".equals(sourceType)) {
				imageBlock.source = JSON.parse(sourceObject, Base64ImageSource.class);
			} else if ("url".equals(sourceType)) {
				imageBlock.source = JSON.parse(sourceObject, UrlImageSource.class);
			} else {
				throw new JsonParseException("Unsupported image source type: " + sourceType);
			}
			return imageBlock;
		}
	}

	/**
	 * A bare string sets only type, so "auto" gives type auto with a null name.
	 */
	public static class ToolChoiceDeserializer implements JsonDeserializer<ToolChoice> {
		@Override
		public ToolChoice deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			if (json == null || json.isJsonNull()) {
				return null;
			}
			if (json.isJsonPrimitive()) {
				ToolChoice toolChoice = new ToolChoice();
				toolChoice.type = json.getAsString();
				return toolChoice;
			}
			// This does not recurse: the adapter is attached to the field, not to the ToolChoice
			// class, so the context parses the object reflectively.
			return context.deserialize(json, ToolChoice.class);
		}
	}

	public static class SystemDeserializer implements JsonDeserializer<String> {
		@Override
		public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			if (json == null || json.isJsonNull()) {
				return null;
			}
			if (json.isJsonPrimitive()) {
				return json.getAsString();
			}
			if (!json.isJsonArray()) {
				throw new JsonParseException("Expected string or array for system prompt");
			}
			// Text blocks are joined with blank lines into a single prompt
			List<ContentBlock> blocks = ContentBlocksDeserializer.deserializeContentBlocks(json, context);
			// Example: two text blocks "A" and "B" give "A", a blank line, then "B"; an empty
			// array gives an empty string.
			StringBuilder sb = new StringBuilder();
			for (ContentBlock block : blocks) {
				if (block instanceof TextBlock textBlock) {
					if (sb.length() > 0) {
						sb.append("\n\n");
					}
					sb.append(textBlock.text);
				} else {
					// An image, tool or thinking block in the system prompt rejects the request
					// rather than being dropped.
					throw new JsonParseException("Only text system blocks are supported");
				}
			}
			return sb.toString();
		}
	}
}
