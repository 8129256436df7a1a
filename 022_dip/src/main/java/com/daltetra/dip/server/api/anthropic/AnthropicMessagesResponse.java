/*
 * Response shapes the server writes back through Gson: a complete message, an error envelope and
 * the event objects used when streaming. Every block, delta and event subclass fixes its "type"
 * discriminator in its constructor, so the serialized JSON always names its own kind and callers
 * only fill the payload fields. The streaming events are named for a message start carrying a full
 * response object, per-block start, delta and stop events tied together by an index, a
 * message-level delta with stop information and usage, and a final stop marker.
 */
package com.daltetra.dip.server.api.anthropic;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class AnthropicMessagesResponse {
    public String id;
    /**
     * Preset so every serialized response carries these values without the caller assigning them.
     */
    public String type = "message";
    public String role = "assistant";
    public List<ContentBlock> content = new ArrayList<>();
    public String model;

    @Nullable
    @SerializedName("stop_reason")
    public String stopReason;

    @Nullable
    @SerializedName("stop_sequence")
    public String stopSequence;

    /**
     * Created up front so callers can assign counts directly; the counts themselves stay null
     * until set.
     */
    public Usage usage = new Usage();

    /**
     * Abstract base for output blocks; Gson writes the fields of the runtime subclass held in the
     * list.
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
        /**
         * Declared as a JsonObject, unlike the request's JsonElement, so tool input written back
         * must be a JSON object.
         */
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
     * Anthropic error envelope.
     *
     * {
     *   "type": "error",
     *   "error": {
     *     "type": "authentication_error",
     *     "message": "..."
     *   }
     * }
     */
    public static class ErrorResponse {
        public String type = "error";
        public Error error;
    }

    public static class Error {
        public String type;
        public String message;
    }

    // Streaming events

    public static abstract class StreamEvent {
        public String type;
    }

    public static class RawMessageStartEvent extends StreamEvent {
        /**
         * Embeds a whole response object, so its id, model, role and usage travel inside the start
         * event.
         */
        public AnthropicMessagesResponse message;

        public RawMessageStartEvent() {
            this.type = "message_start";
        }
    }

    public static class RawMessageDeltaEvent extends StreamEvent {
        /**
         * Both parts are created with the event so callers only assign the stop reason, stop
         * sequence and counts.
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
         * Matches this block's later delta and stop events, which carry the same index value.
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
         * Holds a piece of the tool input as raw text; it is a fragment string, not parsed JSON.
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

    /**
     * Carries the signature for a thinking block as its own delta, separate from the thinking
     * text.
     */
    public static class SignatureDelta extends ContentBlockDelta {
        public String signature;

        public SignatureDelta() {
            this.type = "signature_delta";
        }
    }
}
