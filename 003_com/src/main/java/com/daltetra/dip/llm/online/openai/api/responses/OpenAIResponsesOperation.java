/*
 * Implements CompletionOperation against a Responses API endpoint in blocking and streaming modes.
 * Both modes first validate the settings against the core allowlist and the web-search rules. They
 * then build a query through OpenAIResponsesQueryAdapter and copy the constructor's store flag
 * into it. complete posts once and turns a refusal or error into an exception that carries usage
 * and estimated cost. stream reads SSE events in processStream, which keeps refusal text and
 * web-search timestamps across events and builds the footer on a terminal event. Every failure
 * path throws before onStreamComplete, so the consumer receives onStreamComplete only on success.
 */
package com.daltetra.dip.llm.online.openai.api.responses;

import com.daltetra.dip.llm.LLMModelHandle.Model;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.LLMException;
import com.daltetra.dip.llm.online.LLMClient.RefusalException;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.marshall.WebSearchToolSettingsValidator;
import com.daltetra.dip.llm.online.rawllmclient.CompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class OpenAIResponsesOperation implements CompletionOperation {
    protected static final DKULogger logger = DKULogger.getLogger("dku.llm.client.openai.responses");

    /**
     * The completion settings this operation accepts. validate(ccs) is the first step of both
     * complete and stream, so it runs before any query is built or sent.
     */
    private static final CoreCompletionSettingsValidator VALIDATOR = new CoreCompletionSettingsValidator("OpenAI responses")
            .allowMaxTokens()
            .allowTemperature()
            .allowTopP()
            .allowLogProbs()
            .allowTools()
            .allowWebSearchTool()
            .allowJsonMode()
            .allowJsonSchema();

    /**
     * The event types processStream dispatches on. getResponsesStreamedEventType checks an event
     * against this set twice, first by its SSE name and then by its payload type. "response.error"
     * is parsed as a FinalResponse and ends with a footer, while "error" is parsed as a
     * ResponseError and ends with an LLMException.
     */
    private static final Set<String> RESPONSE_STREAM_EVENT_TYPES = Set.of(
        "response.output_item.added",
        "response.web_search_call.in_progress",
        "response.web_search_call.completed",
        "response.function_call_arguments.delta",
        "response.output_text.delta",
        "response.reasoning_summary_text.delta",
        "response.refusal.delta",
        "response.completed",
        "response.incomplete",
        "response.error",
        "error"
    );

    private final String endpointUrl;
    private final boolean enableWebSearch;
    /**
     * Copied unchanged, including null, into the store field of every query sent by this instance.
     */
    private final @Nullable Boolean storeResponses;

    public OpenAIResponsesOperation(String endpointUrl, boolean enableWebSearch, @Nullable Boolean storeResponses) {
        this.endpointUrl = endpointUrl;
        this.enableWebSearch = enableWebSearch;
        this.storeResponses = storeResponses;
    }

    @Override
    public LLMClient.SimpleCompletionResponse complete(
            RawLLMTransport transport,
            Model model,
            String modelId,
            List<ChatMessage> messages,
            Map<String, String> additionalHeaders,
            CoreCompletionSettings ccs) throws IOException {
        VALIDATOR.validate(ccs);
        WebSearchToolSettingsValidator.validate(ccs, "OpenAI", model, enableWebSearch);

        // The blocking query receives modelId; the streaming query built by adaptForStreaming does
        // not.
        OpenAIResponsesQuery query = OpenAIResponsesQueryAdapter.adapt(modelId, model, messages, ccs);
        query.store = storeResponses;
        logger.trace(() -> String.format("OpenAI raw responses query: %s", JSON.prettyLog(query)));
        OpenAIResponsesResponse response = transport.post(endpointUrl, additionalHeaders, OpenAIResponsesResponse.class, query);
        logger.trace(() -> String.format("OpenAI raw chat completion response: %s", JSON.prettyLog(response)));

        LLMException llmException = null;
        // The refusal is checked before the error, so a response carrying both becomes a
        // RefusalException.
        String refusal = OpenAIResponsesResponseAdapter.getRefusal(response);
        if (refusal != null) {
            llmException = new RefusalException(refusal);
        } else if (response.error != null) {
            llmException = new LLMException(response.error.message);
        }

        if (llmException != null) {
            // Usage is copied onto the exception so a caller can still account tokens and cost for
            // a failed call. Without usage, the exception carries no counts and no estimated cost.
            if (response.usage != null) {
                llmException.promptTokens = response.usage.inputTokens;
                llmException.cacheReadInputTokens = response.usage.getCachedTokens();
                llmException.cacheWriteInputTokens = response.usage.getCacheWriteTokens();
                llmException.completionTokens = response.usage.outputTokens;
                llmException.reasoningTokens = response.usage.getReasoningTokens();
                llmException.totalTokens = response.usage.totalTokens;
                llmException.llmSideToolUse = OpenAIResponsesResponseAdapter.adaptLlmSideToolUse(response);
                llmException.estimatedCost = model.getEstimatedCompletionCost(llmException.promptTokens, llmException.completionTokens,
                        llmException.cacheReadInputTokens, llmException.cacheWriteInputTokens, llmException.llmSideToolUse);
            }
            throw llmException;
        }

        return OpenAIResponsesResponseAdapter.adapt(response);
    }

    @Override
    public void stream(
            StreamedCompletionResponseConsumer consumer,
            RawLLMTransport transport,
            Model model,
            List<ChatMessage> messages,
            Map<String, String> additionalHeaders,
            CoreCompletionSettings ccs) throws Exception {
        VALIDATOR.validate(ccs);
        WebSearchToolSettingsValidator.validate(ccs, "OpenAI", model, enableWebSearch);

        OpenAIResponsesQuery query = OpenAIResponsesQueryAdapter.adaptForStreaming(model, messages, ccs);
        query.store = storeResponses;
        logger.trace(() -> String.format("OpenAI raw responses streaming query: %s", JSON.prettyLog(query)));

        // try-with-resources closes the HTTP stream even when processStream throws partway
        // through.
        try (InputStream stream = transport.postStream(endpointUrl, additionalHeaders, query)) {
            processStream(new SSEDecoder(stream), consumer, model);
        }
    }

    /**
     * Three things end the loop: the end of the stream, a terminal response event, or an "error"
     * event. On end of stream it throws without calling onStreamComplete: a collected refusal as a
     * RefusalException, otherwise an LLMException.
     */
    void processStream(SSEDecoder decoder, StreamedCompletionResponseConsumer consumer, Model model) throws Exception {
        consumer.onStreamStarted();
        // Each of these stays null until its event occurs: refusalBuilder until the first refusal
        // delta, footer until a terminal response event, and llmException until an "error" event.
        StringBuilder refusalBuilder = null;
        StreamedCompletionResponseFooter footer = null;
        LLMException llmException = null;
        // Both maps are keyed by web-search item id and are read by applyWebSearchTimings once the
        // footer exists.
        Map<String, Long> webSearchStartedAtMs = new HashMap<>();
        Map<String, Long> webSearchEndedAtMs = new HashMap<>();

        while (true) {
            SSEDecoder.HTTPSSEEvent event = decoder.next();
            if (event == null) {
                if (refusalBuilder != null) {
                    throw new RefusalException(refusalBuilder.toString());
                }
                throw new LLMException("OpenAI responses stream ended before a terminal event");
            }

            logger.trace(() -> "Received raw event from OpenAI responses API: " + JSON.log(event));

            String eventType = getResponsesStreamedEventType(event);

            if ("response.output_item.added".equals(eventType)) {
                OpenAIResponsesChunk.OutputItemAdded item = JSON.parse(event.data, OpenAIResponsesChunk.OutputItemAdded.class);
                // Only function_call items produce a chunk; other added items are ignored.
                if (item.item.type.equals("function_call")) {
                    StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptFunctionCall(item);
                    consumer.onStreamChunk(chunk);
                }
            } else if ("response.web_search_call.in_progress".equals(eventType)) {
                OpenAIResponsesChunk.WebSearchCallEvent search = JSON.parse(event.data, OpenAIResponsesChunk.WebSearchCallEvent.class);
                if (search.itemId != null) {
                    // putIfAbsent keeps the earliest in_progress time if the event repeats, while
                    // the completed handler's put keeps the latest completed time.
                    webSearchStartedAtMs.putIfAbsent(search.itemId, System.currentTimeMillis());
                }
            } else if ("response.web_search_call.completed".equals(eventType)) {
                OpenAIResponsesChunk.WebSearchCallEvent search = JSON.parse(event.data, OpenAIResponsesChunk.WebSearchCallEvent.class);
                if (search.itemId != null) {
                    webSearchEndedAtMs.put(search.itemId, System.currentTimeMillis());
                }
            } else if ("response.function_call_arguments.delta".equals(eventType)) {
                OpenAIResponsesChunk.FunctionCallArgumentsDelta argumentsDelta = JSON.parse(event.data, OpenAIResponsesChunk.FunctionCallArgumentsDelta.class);
                // Argument deltas are forwarded without an isEmpty check, unlike text and
                // reasoning deltas.
                StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptFunctionCallDelta(argumentsDelta);
                consumer.onStreamChunk(chunk);
            } else if ("response.output_text.delta".equals(eventType)) {
                OpenAIResponsesChunk.OutputTextDeltaChunk response = JSON.parse(event.data, OpenAIResponsesChunk.OutputTextDeltaChunk.class);
                logger.trace(() -> String.format("OpenAI raw streamed responses response chunk: %s", JSON.prettyLog(response)));

                StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptOutputTextDelta(response);
                if (!chunk.isEmpty()) {
                    consumer.onStreamChunk(chunk);
                }
            } else if ("response.reasoning_summary_text.delta".equals(eventType)) {
                OpenAIResponsesChunk.ReasoningSummaryDeltaChunk response = JSON.parse(event.data, OpenAIResponsesChunk.ReasoningSummaryDeltaChunk.class);
                logger.trace(() -> String.format("OpenAI raw streamed responses response chunk: %s", JSON.prettyLog(response)));

                StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptReasoningSummaryDelta(response);
                if (!chunk.isEmpty()) {
                    consumer.onStreamChunk(chunk);
                }
            } else if ("response.refusal.delta".equals(eventType)) {
                OpenAIResponsesChunk.RefusalDelta refusalDelta = JSON.parse(event.data, OpenAIResponsesChunk.RefusalDelta.class);
                if (refusalBuilder == null) {
                    refusalBuilder = new StringBuilder();
                }
                refusalBuilder.append(refusalDelta.delta);

            } else if ("response.completed".equals(eventType)
                    || "response.incomplete".equals(eventType)
                    || "response.error".equals(eventType)) {
                OpenAIResponsesChunk.FinalResponse response = JSON.parse(event.data, OpenAIResponsesChunk.FinalResponse.class);

                // The encrypted-reasoning chunk is sent before the footer is built, which makes it
                // the last chunk the consumer sees.
                StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptEncryptedReasoning(response);
                if (!chunk.isEmpty()) {
                    consumer.onStreamChunk(chunk);
                }

                footer = OpenAIResponsesChunkAdapter.adaptFooter(response, eventType);
                // Timings are attached before the cost estimate. The cost is computed only from
                // the footer's token counts and llmSideToolUse.
                applyWebSearchTimings(footer, webSearchStartedAtMs, webSearchEndedAtMs);
                footer.estimatedCost = model.getEstimatedCompletionCost(footer.promptTokens, footer.completionTokens,
                                                footer.cacheReadInputTokens, footer.cacheWriteInputTokens, footer.llmSideToolUse);

                break;
            } else if ("error".equals(eventType)) {
                OpenAIResponsesChunk.ResponseError error = JSON.parse(event.data, OpenAIResponsesChunk.ResponseError.class);
                // The footer is still null on this path, so the thrown exception carries a null
                // streamed footer.
                llmException = new LLMException(error.error.message);
                break;
            }
        }

        // After a terminal event llmException is null and this call does nothing. A refusal seen
        // during the stream is then thrown with the footer attached, so its usage and cost
        // survive.
        buildAndThrowLlmException(footer, llmException);
        if (refusalBuilder != null) {
            RefusalException refusalException = new RefusalException(refusalBuilder.toString());
            refusalException.withStreamedFooter(footer);
            throw refusalException;
        }
        // Reached only after a terminal response event when no refusal was collected.
        consumer.onStreamComplete(footer);
    }

    @Override
    public void applyWebSearchTimings(StreamedCompletionResponseFooter footer, Map<String, Long> searchStartedAtMs, Map<String, Long> searchEndedAtMs) {
        if (footer.llmSideToolCalls == null) {
            return;
        }
        for (LLMClient.LlmSideToolCall call : footer.llmSideToolCalls) {
            if (call.providerCallId != null) {
                call.startedAtMs = searchStartedAtMs.get(call.providerCallId);
                call.endedAtMs = searchEndedAtMs.get(call.providerCallId);
            }
        }
    }

    /**
     * Does nothing when llmException is null; otherwise it attaches the footer, which may be null,
     * and throws.
     */
    private void buildAndThrowLlmException(StreamedCompletionResponseFooter footer, LLMException llmException) {
        if (llmException != null) {
            llmException.withStreamedFooter(footer);
            throw llmException;
        }
    }

    /**
     * Resolves the type in a fixed order: a recognised SSE event name first, then a recognised
     * type inside the JSON payload, then the raw event name, which the loop ignores. For example,
     * event name "message" with data {"type":"response.output_text.delta"} returns the text-delta
     * type. Parse failures are logged at debug and swallowed, so one unreadable payload is skipped
     * instead of ending the stream.
     */
    private String getResponsesStreamedEventType(SSEDecoder.HTTPSSEEvent event) {
        if (RESPONSE_STREAM_EVENT_TYPES.contains(event.type)) {
            return event.type;
        }
        try {
            OpenAIResponsesChunk.EventData item = JSON.parse(event.data, OpenAIResponsesChunk.EventData.class);
            if (item != null && RESPONSE_STREAM_EVENT_TYPES.contains(item.type)) {
                return item.type;
            }
        } catch (Exception e) {
            logger.debug("Could not parse OpenAI responses streamed event type from payload", e);
        }
        return event.type;
    }
}
