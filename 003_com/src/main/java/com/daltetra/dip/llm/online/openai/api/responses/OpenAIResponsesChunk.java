/*
 * Gson data classes that mirror the JSON payloads of streamed Responses API events.
 * OpenAIResponsesOperation.processStream parses each event's data field into one of these nested
 * classes and passes it to OpenAIResponsesChunkAdapter. @SerializedName maps snake_case keys to
 * camelCase fields. Fields without it, such as call_id, must match the JSON key exactly. The
 * preset type values are field initializers, so they remain when the payload omits type and are
 * overwritten when it is present.
 */
package com.daltetra.dip.llm.online.openai.api.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class OpenAIResponsesChunk {
    /**
     * Parsed only to read type from the payload when the SSE event name is not a recognised event
     * type.
     */
    public static class EventData {
        public String type;
    }
    /**
     * The item id keys the web-search start and end timestamp maps kept across events.
     */
    public static class WebSearchCallEvent {
        @SerializedName("item_id")
        public String itemId;
    }
    public static class OutputItemAdded {
        public String type = "response.output_item.added";
        public Item item;
        @SerializedName("output_index")
        public Integer outputIndex;
    }

    public static class Item {
        public String type;

        public String call_id;
        public String arguments;
        public String name;
    }
    
    public static class OutputTextDeltaChunk {
        public String type = "response.output_text.delta";
        @SerializedName("item_id")
        public @Nullable String id;
        public String delta;
        public @Nullable List<OpenAIResponsesResponse.LogProbContent> logprobs;
    }

    public static class OutputTextDoneChunk {
        public String type = "response.output_text.done";
        @SerializedName("item_id")
        public @Nullable String id;
        public String text;
    }

    /**
     * The adapter uses id as the artifact id and summaryIndex as the part index. outputIndex is
     * not read there.
     */
    public static class ReasoningSummaryDeltaChunk {
        public String type = "response.reasoning_summary_text.delta";
        @SerializedName("item_id")
        public @Nullable String id;
        public String delta;
        @SerializedName("output_index")
        public Integer outputIndex;
        @SerializedName("summary_index")
        public Integer summaryIndex;
    }

    public static class FunctionCallArgumentsDelta {
        public String type = "response.function_call_arguments.delta";
        @SerializedName("output_index")
        public Integer outputIndex;
        public String delta;
    }

    /**
     * type has no preset value because this one class is parsed for "response.completed",
     * "response.incomplete" and "response.error" events alike.
     */
    public static class FinalResponse {
        public String type;
        public OpenAIResponsesResponse response;
    }

    public static class RefusalDelta {
        public String type = "response.refusal.delta";
        @SerializedName("item_id")
        public @Nullable String id;
        public String delta;
    }

    public static class RefusalDone {
        public String type = "response.refusal.done";
        @SerializedName("item_id")
        public @Nullable String id;
        public String refusal;
    }

    public static class OutputItemDone {
        public String type = "response.output_item.done";
        public OpenAIResponsesResponse.OutputItem item;
        @SerializedName("output_index")
        public Integer outputIndex;
    }

    /**
     * Payload of the top-level "error" event; only error.message is read when the exception is
     * built.
     */
    public static class ResponseError {
        public String type = "error";
        public Error error;
    }

    public static class Error {
        public String type;
        public String code;
        public String message;
    }
}
