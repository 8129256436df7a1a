/*
 * Models the JSON of an OpenAI Responses API reply for Gson: the top-level response, its output
 * items, their content, tools, usage and the server-sent stream events. Each @PolyJSON annotation
 * pairs a "type" string with a subclass, so a stream event, output item, content block or tool is
 * read into its matching subclass. The created, in-progress and completed events each embed a
 * whole OpenAIResponseResponse, so one class serves both a finished reply and the snapshots inside
 * a stream. The classes hold public fields and no logic; callers read the fields directly and must
 * expect null for object fields whose keys the JSON leaves out.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.dip.utils.GsonNullableJsonElementTypeAdapterFactory;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class OpenAIResponseResponse {
    public String id;
    public String model; // gpt-4o
    public String status; // "failed", "in_progress", "completed", "incomplete"
    public OpenAIResponseError error; // if status == "failed"
    public OpenAIResponseUsage usage;

    /**
     * Maps the snake_case key; a boxed Long, so an absent timestamp stays null rather than reading
     * as 0.
     */
    @SerializedName("created_at")
    public Long createdAt; // seconds

    /**
     * Output items in the order the reply lists them; each element is a message, function call or
     * reasoning subclass, chosen by the mapping on OpenAIResponseOutput.
     */
    public List<OpenAIResponseOutput> output;

    @SerializedName("incomplete_details")
    public OpenAIIncompleteDetails incompleteDetails; // if status = "incomplete"

    /**
     * Tools echoed back in the reply, each read into the function or custom subclass by its type.
     */
    public List<OpenAIResponseTool> tools;
    
    /**
     * Each mapping ties a stream event's "type" string to its subclass. Delta events carry a
     * fragment of text or arguments, and the matching done event carries the whole value, located
     * by item_id and output_index plus content_index or summary_index, so fragments can be
     * gathered per part.
     */
    @PolyJSON({@Mapping(value = OpenAIResponseCreatedStreamEvent.class, type = "response.created"),
               @Mapping(value = OpenAIResponseInProgressStreamEvent.class, type = "response.in_progress"),
               @Mapping(value = OpenAIResponseContentPartAdded.class, type = "response.content_part.added"),
               @Mapping(value = OpenAIResponseContentPartDone.class, type = "response.content_part.done"),
               @Mapping(value = OpenAIResponseTextDeltaStreamEvent.class, type = "response.output_text.delta"),
               @Mapping(value = OpenAIResponseTextDoneEvent.class, type = "response.output_text.done"),
               @Mapping(value = OpenAIResponseCompletedStreamEvent.class, type = "response.completed"),
               @Mapping(value = OpenAIResponseRefusalDeltaEvent.class, type = "response.refusal.delta"),
               @Mapping(value = OpenAIResponseRefusalDoneEvent.class, type = "response.refusal.done"),
               @Mapping(value = OpenAIResponseReasoningSummaryPartAddedEvent.class, type = "response.reasoning_summary_part.added"),
               @Mapping(value = OpenAIResponseReasoningSummaryPartDoneEvent.class, type = "response.reasoning_summary_part.done"),
               @Mapping(value = OpenAIResponseReasoningSummaryTextDeltaEvent.class, type = "response.reasoning_summary_text.delta"),
               @Mapping(value = OpenAIResponseReasoningSummaryTextDoneEvent.class, type = "response.reasoning_summary_text.done"),
               @Mapping(value = OpenAIResponseReasoningTextDoneEvent.class, type = "response.reasoning_text.done"),
               @Mapping(value = OpenAIResponseReasoningTextDeltaEvent.class, type = "response.reasoning_text.delta"),
               @Mapping(value = OpenAIResponsesOutputItemAddedEvent.class, type = "response.output_item.added"),
               @Mapping(value = OpenAIResponsesOutputItemDoneEvent.class, type = "response.output_item.done"),
               @Mapping(value = OpenAIResponseFunctionCallArgumentsDeltaEvent.class, type = "response.function_call_arguments.delta"),
               @Mapping(value = OpenAIResponseFunctionCallArgumentsDoneEvent.class, type = "response.function_call_arguments.done")})
    public abstract static class OpenAIResponseStreamEvent {
        // Position of the event in the stream; primitive, so it reads 0 if the key is absent.
        public int sequence_number;
    }

    public static class OpenAIResponseCreatedStreamEvent extends OpenAIResponseStreamEvent {
        /**
         * A nested response snapshot, read with this same class.
         */
        public OpenAIResponseResponse response;
    }

    public static class OpenAIResponseInProgressStreamEvent extends OpenAIResponseStreamEvent {
        public OpenAIResponseResponse response;
    }

    /**
     * Signals a new content part at content_index within the output item at output_index; the Done
     * class below has the same fields and carries the finished part.
     */
    public static class OpenAIResponseContentPartAdded extends OpenAIResponseStreamEvent {
        public int content_index;
        public String item_id;
        public int output_index;
        public OpenAIResponsesContentPart part;
    }

    public static class OpenAIResponseContentPartDone extends OpenAIResponseStreamEvent {
        public int content_index;
        public String item_id;
        public int output_index;
        public OpenAIResponsesContentPart part;
    }

    /**
     * A text fragment for the content part located by item_id, output_index and content_index; the
     * indices are int, so a missing one reads as 0, the same as the first position.
     */
    public static class OpenAIResponseTextDeltaStreamEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public String delta;
        public int output_index;
        public int content_index;
    }

    /**
     * Carries the full text of the part that the delta events built up piece by piece.
     */
    public static class OpenAIResponseTextDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public String text;
        public int output_index;
        public int content_index;
    }
    
    /**
     * Reasoning summaries are located by summary_index rather than content_index, and part holds a
     * summary_text part.
     */
    public static class OpenAIResponseReasoningSummaryPartAddedEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public int output_index;
        public int summary_index;
        public OpenAIResponseReasoningSummaryPart part;
    }
    
    public static class OpenAIResponseReasoningSummaryPartDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public int output_index;
        public int summary_index;
        public OpenAIResponseReasoningSummaryPart part;
    }
    
    public static class OpenAIResponseReasoningSummaryTextDeltaEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public int output_index;
        public int summary_index;
        public String delta;
    }
    
    public static class OpenAIResponseReasoningSummaryTextDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public int output_index;
        public int summary_index;
        public String text;
    }
    
    public static class OpenAIResponseReasoningTextDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public String text;
        public String delta;
    }

    public static class OpenAIResponseReasoningTextDeltaEvent extends OpenAIResponseStreamEvent {
        public int output_index;
        public String delta;
    }

    /**
     * Announces an output item at output_index; item is read into the message, function call or
     * reasoning subclass by its own type, and the Done class carries the same fields for the
     * finished item.
     */
    public static class OpenAIResponsesOutputItemAddedEvent extends OpenAIResponseStreamEvent {
        public OpenAIResponseOutput item;
        public int output_index;
    }

    public static class OpenAIResponsesOutputItemDoneEvent extends OpenAIResponseStreamEvent {
        public OpenAIResponseOutput item;
        public int output_index;
    }

    /**
     * Function arguments arrive as fragments of a JSON string; the Done class gives the complete
     * arguments string together with the function name.
     */
    public static class OpenAIResponseFunctionCallArgumentsDeltaEvent extends OpenAIResponseStreamEvent {
        public String delta;
        public String item_id;
        public int output_index;
    }

    public static class OpenAIResponseFunctionCallArgumentsDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public int output_index;
        public String arguments;
        public String name;
    }


    public static abstract class OpenAIResponsesContentPart {}


    public static class OpenAIResponsesContentPartText extends OpenAIResponsesContentPart {
        /**
         * Set at construction, so every instance carries this kind marker when it is written out.
         */
        public final String type = "output_text";
        public String text;
    }
    
    public static class OpenAIResponseReasoningSummaryPart {
        /**
         * The same fixed-marker pattern as the text part, but this class does not extend
         * OpenAIResponsesContentPart.
         */
        public final String type = "summary_text";
        public String text;
    }

    /**
     * Unlike the text events, the indices here are boxed Integer, so a missing index stays null
     * instead of becoming 0.
     */
    public static class OpenAIResponseRefusalDeltaEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public String delta;
        public Integer output_index;
        public Integer content_index;
    }

    public static class OpenAIResponseRefusalDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public Integer content_index;
        public Integer output_index;
        public String refusal;
    }

    public static class OpenAIResponseCompletedStreamEvent extends OpenAIResponseStreamEvent {
        /**
         * Final snapshot of the response, read with this same class.
         */
        public OpenAIResponseResponse response;
    }


    public static class OpenAIResponseError {
        public String code; // invalid_modality, server_error
        public String message;
    }

    public static class OpenAIIncompleteDetails {
        public String reason; // "max_output_tokens" content_filter
    }

    /**
     * Each count is boxed, so a key the JSON omits stays null rather than reading as zero.
     */
    public static class OpenAIResponseUsage {
        @SerializedName("input_tokens") public Integer inputTokens;
        @SerializedName("output_tokens") public Integer outputTokens;
        @SerializedName("total_tokens") public Integer totalTokens;
    }

    /**
     * Output items are chosen by type: message, function_call or reasoning. The id here is the
     * value stream events refer to as item_id.
     */
    @PolyJSON({@Mapping(value = OpenAIResponseMessage.class, type = "message"),
               @Mapping(value = OpenAIResponseOutputFunctionCall.class, type = "function_call"),
               @Mapping(value = OpenAIResponseOutputReasoning.class, type = "reasoning")
            })
    public static abstract class OpenAIResponseOutput {
        public String id;
    }
    
    public static class OpenAIResponseOutputReasoning extends OpenAIResponseOutput {
        public List<OpenAIResponseOutputReasoningSummary> summary;
        public List<OpenAIResponseOutputReasoningContent> content;
        /**
         * Kept as the opaque string received; nothing in this file reads inside it.
         */
        @SerializedName("encrypted_content") public String encryptedContent;
        public String status; // "status": "in_progress | completed | incomplete"
    }
    
    public static class OpenAIResponseOutputReasoningContent {
        public String text;
    }
    
    public static class OpenAIResponseOutputReasoningSummary {
        public String text;
    }

    public static class OpenAIResponseMessage extends OpenAIResponseOutput {
        /**
         * Constant role, the only value this class carries for it.
         */
        public final String role = "assistant";
        public String status; // in_progress, completed, incomplete
        public List<OpenAIResponseContent> content;
    }


    /**
     * Message content is either output text or a refusal, chosen by type.
     */
    @PolyJSON({@Mapping(value = OpenAIResponseOutputText.class, type = "output_text"),
               @Mapping(value = OpenAIResponseOutputRefusal.class, type = "refusal")})
    public static abstract class OpenAIResponseContent {

    }

    public static class OpenAIResponseOutputText extends OpenAIResponseContent {
        public String text;
        public List<OpenAIResponseLogProb> logprobs;
    }

    public static class OpenAIResponseOutputRefusal extends OpenAIResponseContent {
        public String refusal;
    }

    public static class OpenAIResponseOutputFunctionCall extends OpenAIResponseOutput {
        /**
         * call_id is separate from the inherited item id and is the value used to pair the call
         * with its result.
         */
        @SerializedName("call_id") public String callId;
        public String name;
        public String status; // in_progress, completed, incomplete
        public String arguments; // json-parse


    }

    public static class OpenAIResponseLogProb {
        public String token; //the token
        public double logprob; // the log probability of this token.
        public byte @Nullable[] bytes; // The bytes that represent this token, useful for precisely representing strange characters. A null value is returned if there is no bytes representation for the token.
        /**
         * Starts as an empty list, so a reply that omits the key leaves an empty list rather than
         * null when Gson builds the object through its constructor.
         */
        @SerializedName("top_logprobs") public List<OpenAIResponseTopLogProb> topLogprobs = new ArrayList<>(); //If --logprobs is enabled, List of the most likely tokens and their log probability, at this token position. In rare cases, there may be fewer than the number of tokens requested.
    }

    public static class OpenAIResponseTopLogProb {
        public String token; //the token
        public double logprob; // the log probability of this token.
        public byte @Nullable[] bytes; // The bytes that represent this token, useful for precisely representing strange characters. A null value is returned if there is no bytes representation for the token.
    }

    /**
     * Tools are read as function or custom by type; id is shared by both subclasses.
     */
    @PolyJSON({@Mapping(value = OpenAIResponseFunctionTool.class, type = "function"),
               @Mapping(value = OpenAIResponseCustomTool.class, type = "custom")})
    public static abstract class OpenAIResponseTool {
        public String id;
    }

    public static class OpenAIResponseFunctionTool extends OpenAIResponseTool {
        public String name;
        public String description;

        @JsonAdapter(GsonNullableJsonElementTypeAdapterFactory.class)
        public @Nullable String parameters; // the json schema
        /**
         * Defaults to true for any instance built without setting it.
         */
        public boolean strict = true;
    }

    public static class OpenAIResponseCustomTool extends OpenAIResponseTool {
        public String name;
        public String description;
        /**
         * Reuses the input format type from the request model, so request and response describe
         * custom tools the same way.
         */
        public OpenAIResponseRequest.CustomToolInputFormat format;
    }
}
