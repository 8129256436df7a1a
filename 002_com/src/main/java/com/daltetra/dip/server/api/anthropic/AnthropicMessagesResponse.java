/*
 * Defines the Gson-serialized shapes of Anthropic Messages responses: the full message, the error
 * body, and the server-sent stream events with their content block deltas. Each block, event and
 * delta subclass presets its type tag in its constructor. AnthropicStreamingManager sends that tag
 * as the SSE event name, with the JSON of the same object as the data.
 */
package com.daltetra.dip.server.api.anthropic;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class AnthropicMessagesResponse {

	public String id;
	public String type = "message";
	public String role = "assistant";
	public List<ContentBlock> content = new ArrayList<>();
	public String model;

	@SerializedName("stop_reason")
	public @Nullable String stopReason;

	@SerializedName("stop_sequence")
	public @Nullable String stopSequence;

	/**
	 * Created eagerly so callers can set token counts without a null check.
	 */
	public Usage usage = new Usage();

	/**
	 * Block kinds are told apart in the JSON only by this type field, which each subclass
	 * constructor sets.
	 */
	public static abstract class ContentBlock {
		public String type;
	}

	public static class TextBlock extends ContentBlock {
		public String text;

		public TextBlock() {
			this.type = "text";
		}
	}

	public static class ToolUseBlock extends ContentBlock {
		public String id;
		public String name;
		public JsonObject input;

		public ToolUseBlock() {
			this.type = "tool_use";
		}
	}

	public static class ThinkingBlock extends ContentBlock {
		public String thinking;
		public String signature;

		public ThinkingBlock() {
			this.type = "thinking";
		}
	}

	public static class Usage {
		@SerializedName("input_tokens")
		public Integer inputTokens;

		@SerializedName("output_tokens")
		public Integer outputTokens;
	}

	/**
	 * The streaming manager sends this as an "error" event outside the StreamEvent hierarchy.
	 */
	public static class ErrorResponse {
		public String type = "error";
		public Error error;
	}

	public static class Error {
		public String type;
		public String message;
	}

	/**
	 * Anything passed to the streaming manager's send must extend this, because send casts to it
	 * to read the event name.
	 */
	public static abstract class StreamEvent {
		public String type;
	}

	public static class RawMessageStartEvent extends StreamEvent {
		/**
		 * The streaming manager fills in id, model and the input token count, and leaves content
		 * empty.
		 */
		public AnthropicMessagesResponse message;

		public RawMessageStartEvent() {
			this.type = "message_start";
		}
	}

	public static class RawMessageDeltaEvent extends StreamEvent {
		/**
		 * Both are preallocated so the footer and refusal paths can assign stop reason and output
		 * tokens directly.
		 */
		public Delta delta = new Delta();
		public Usage usage = new Usage();

		public RawMessageDeltaEvent() {
			this.type = "message_delta";
		}
	}

	public static class Delta {
		@SerializedName("stop_reason")
		public String stopReason;

		@SerializedName("stop_sequence")
		public String stopSequence;
	}

	public static class RawMessageStopEvent extends StreamEvent {
		public RawMessageStopEvent() {
			this.type = "message_stop";
		}
	}

	public static class RawContentBlockStartEvent extends StreamEvent {
		/**
		 * Start, delta and stop events for the same block share this index.
		 */
		public int index;

		@SerializedName("content_block")
		public ContentBlock contentBlock;

		public RawContentBlockStartEvent() {
			this.type = "content_block_start";
		}
	}

	public static class RawContentBlockDeltaEvent extends StreamEvent {
		public int index;
		public ContentBlockDelta delta;

		public RawContentBlockDeltaEvent() {
			this.type = "content_block_delta";
		}
	}

	public static class RawContentBlockStopEvent extends StreamEvent {
		public int index;

		public RawContentBlockStopEvent() {
			this.type = "content_block_stop";
		}
	}

	/**
	 * The streaming manager sends text_delta into text blocks, thinking_delta and signature_delta
	 * into thinking blocks, and input_json_delta into tool_use blocks.
	 */
	public static abstract class ContentBlockDelta {
		public String type;
	}

	public static class TextDelta extends ContentBlockDelta {
		public String text;

		public TextDelta() {
			this.type = "text_delta";
		}
	}

	public static class InputJsonDelta extends ContentBlockDelta {
		/**
		 * One streamed piece of the tool arguments, which need not be valid JSON on its own.
		 */
		@SerializedName("partial_json")
		public String partialJson;

		public InputJsonDelta() {
			this.type = "input_json_delta";
		}
	}

	public static class ThinkingDelta extends ContentBlockDelta {
		public String thinking;

		public ThinkingDelta() {
			this.type = "thinking_delta";
		}
	}

	public static class SignatureDelta extends ContentBlockDelta {
		public String signature;

		public SignatureDelta() {
			this.type = "signature_delta";
		}
	}
}
