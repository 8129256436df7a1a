/*
 * Sends a chat query to a Databricks model-serving endpoint through its OpenAI-style responses API
 * and relays the returned server-sent event stream to a completion consumer. streamQuery checks
 * the config, resolves the connection and builds the JSON body once. It then opens a client and
 * posts the body, retrying with growing delays only while nothing has reached the consumer.
 * consumeStreamingResponse decodes each event, resolves its effective type through
 * getEffectiveEventType, converts it to chunks and fills the footer that streamQuery later passes
 * to onStreamComplete. Flags and a set of item ids, kept per stream, stop full-text events from
 * repeating text already sent as deltas.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesChunk;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesChunkAdapter;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesResponse;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance fields. All per-request state lives in locals of streamQuery and
 * consumeStreamingResponse.
 */
public class DatabricksEndpointExternalAgentExecutor implements ExternalAgentExecutor<DatabricksEndpointExternalAgentConfig> {
    /**
     * Upper bound on the connect timeout. streamQuery uses the smaller of this and the network
     * timeout, so a 10-second network timeout also caps connecting at 10000 ms.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 30_000;
    /**
     * Used when networkTimeoutSec is zero or negative, giving 300000 ms.
     */
    private static final int DEFAULT_NETWORK_TIMEOUT_S = 300;
    /**
     * Used when maxRetries is negative. Three retries means up to four attempts in total.
     */
    private static final int DEFAULT_MAX_RETRIES = 3;
    /**
     * Used when retryDelay is negative. A configured zero stays zero and removes the wait between
     * attempts.
     */
    private static final int DEFAULT_RETRY_DELAY_S = 1;
    private static final DKULogger logger = DKULogger.getLogger("dku.external-agents.databricks");

    @Override
    public void streamQuery(DSSAuthCtx authCtx,
                            String contextProjectKey,
                            DatabricksEndpointExternalAgentConfig config,
                            LLMClient.SingleCompletionQuery query,
                            LLMClient.CompletionSettings settings,
                            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        // Validation and body building happen before the retry loop, so their
        // IllegalArgumentExceptions are never retried.
        if (config == null) {
            throw new IllegalArgumentException("Missing Databricks external agent configuration");
        }
        if (StringUtils.isBlank(config.connectionName)) {
            throw new IllegalArgumentException("Missing Databricks connection name");
        }
        if (StringUtils.isBlank(config.endpointName)) {
            throw new IllegalArgumentException("Missing Databricks endpoint name");
        }

        // Looked up once under the caller's auth context. Each attempt below still builds a fresh
        // client from it.
        DatabricksModelDeploymentConnection connection =
            ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connectionName, DatabricksModelDeploymentConnection.class);
        // The same body object is reused by every attempt.
        JsonObject requestBody = buildRequestBody(config, query, settings);

        int networkTimeoutMs = getNetworkTimeoutMs(config);
        // Zero is a valid setting meaning a single attempt and no retry.
        int maxRetries = config.maxRetries >= 0 ? config.maxRetries : DEFAULT_MAX_RETRIES;
        int retryDelaySeconds = config.retryDelay >= 0 ? config.retryDelay : DEFAULT_RETRY_DELAY_S;
        // attempt runs from 0 to maxRetries, so the loop makes maxRetries + 1 attempts. It ends
        // either by returning on success or by rethrowing from the catch.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            boolean streamStarted = false;
            // Client and response are closed by try-with-resources after every attempt, successful
            // or not, before any backoff sleep.
            try (DatabricksHTTPClient client = connection.getClient(
                authCtx,
                Math.min(DEFAULT_CONNECT_TIMEOUT_MS, networkTimeoutMs),
                networkTimeoutMs);
                 CloseableHttpResponse response = client.streamResponses(requestBody)) {
                // A non-2xx status throws here, before onStreamStarted, so HTTP error statuses
                // stay retryable.
                failIfRequestFailed(config, response);

                consumer.onStreamStarted();
                // Set only after onStreamStarted returns, so an exception from onStreamStarted
                // itself is still retried. Any later failure, including one thrown by the
                // consumer, is rethrown at once.
                streamStarted = true;

                // Starts as UNKNOWN and keeps that reason if the stream ends without a
                // response.completed, response.incomplete or response.error event.
                // consumeStreamingResponse overwrites its fields in place.
                StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
                footer.finishReason = LLMClient.FinishReason.UNKNOWN;
                consumeStreamingResponse(response, consumer, footer);
                consumer.onStreamComplete(footer);
                // Returning from inside the try closes the response and client before streamQuery
                // exits.
                return;
            } catch (Exception e) {
                // Only retry when nothing has been streamed to the consumer yet
                if (streamStarted || attempt >= maxRetries) {
                    throw e;
                }
                // Exponential backoff between attempts
                long retryDelayMs = retryDelaySeconds * 1000L * (1L << attempt);
                // The wait doubles per failed attempt. With retryDelay 1 the waits are 1000, 2000
                // and 4000 ms before attempts 2, 3 and 4; with retryDelay 0 the retries follow at
                // once.
                logger.warnV(e,
                    "Databricks external agent request failed on attempt %d/%d for endpoint '%s'",
                    attempt + 1,
                    maxRetries + 1,
                    config.endpointName);
                // Blocks the calling thread. An interrupt here leaves streamQuery as an
                // InterruptedException.
                Thread.sleep(retryDelayMs);
            }
        }
    }

    /**
     * Builds the body as {model: endpointName, input: [{role, content}, ...], stream: true},
     * adding max_output_tokens when set. Only the text returned by getTextEvenIfNotTextOnly is
     * sent for each message.
     */
    private JsonObject buildRequestBody(DatabricksEndpointExternalAgentConfig config,
                                        LLMClient.SingleCompletionQuery query,
                                        LLMClient.CompletionSettings settings) {
        JsonArray input = new JsonArray();
        for (LLMClient.ChatMessage message : query.messages) {
            // Null messages, messages without a role and messages with blank text are dropped
            // rather than sent as empty items. Roles are passed through unchanged.
            if (message == null || StringUtils.isBlank(message.role)) {
                continue;
            }
            String content = message.getTextEvenIfNotTextOnly();
            if (StringUtils.isBlank(content)) {
                continue;
            }
            JsonObject messageJson = new JsonObject();
            messageJson.addProperty("role", message.role);
            messageJson.addProperty("content", content);
            input.add(messageJson);
        }
        // Reached when the message list is empty or every message was dropped above.
        if (input.size() == 0) {
            throw new IllegalArgumentException("Databricks external agents require at least one non-empty text message");
        }

        JsonObject requestBody = new JsonObject();
        // The Databricks endpoint name is sent as the model.
        requestBody.addProperty("model", config.endpointName);
        requestBody.add("input", input);
        requestBody.addProperty("stream", true);
        // Null settings or a null maxOutputTokens leave the field out entirely.
        if (settings != null && settings.maxOutputTokens != null) {
            requestBody.addProperty("max_output_tokens", settings.maxOutputTokens);
        }
        return requestBody;
    }

    /**
     * Accepts any 2xx status. Otherwise it reads the body as UTF-8 and throws an IOException
     * naming the endpoint, the code and the body, which streamQuery treats as retryable because
     * the stream has not started.
     */
    private void failIfRequestFailed(DatabricksEndpointExternalAgentConfig config, CloseableHttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= 200 && statusCode < 300) {
            return;
        }
        String responseBody = readBody(response.getEntity());
        throw new IOException(String.format("Databricks responses API request failed for endpoint '%s' with code '%s' and content %s",
            config.endpointName,
            statusCode,
            responseBody));
    }

    /**
     * Reads SSE events until the decoder returns null or a terminal event arrives, sending chunks
     * to the consumer and writing the finish reason and token counts into the caller's footer.
     * Three pieces of state keep text from being sent twice: the ids of output-text items already
     * emitted, whether any output-text delta was seen, and whether any refusal delta was seen.
     */
    private void consumeStreamingResponse(CloseableHttpResponse response,
                                          LLMClient.StreamedCompletionResponseConsumer consumer,
                                          LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
        Set<String> seenOutputTextItemIds = new HashSet<>();
        boolean sawOutputTextDelta = false;
        boolean sawRefusalDelta = false;
        SSEDecoder decoder = null;
        try {
            // The decoder is closed in the finally block whether the loop ends normally, by return
            // or by an exception.
            decoder = new SSEDecoder(response.getEntity().getContent());
            while (true) {
                SSEDecoder.HTTPSSEEvent event = decoder.next();
                // A null event marks the end of the stream. Leaving here without a terminal event
                // keeps the footer as streamQuery set it.
                if (event == null) {
                    break;
                }
                // Events missing a type or data are skipped before any JSON parsing.
                if (StringUtils.isBlank(event.type) || StringUtils.isBlank(event.data)) {
                    continue;
                }

                // Generic message events resolve to the type inside their payload; any other
                // transport type is used as is.
                String eventType = getEffectiveEventType(event);
                if (StringUtils.isBlank(eventType)) {
                    logger.debugV(
                        "Ignoring Databricks stream event without effective type. transportType='%s' payload=%s",
                        event.type,
                        event.data);
                    continue;
                }

                switch (eventType) {
                    // Only function_call items are forwarded. Other added items produce no chunk
                    // here.
                    case "response.output_item.added":
                        OpenAIResponsesChunk.OutputItemAdded item =
                            JSON.parse(event.data, OpenAIResponsesChunk.OutputItemAdded.class);
                        if (item != null && item.item != null && "function_call".equals(item.item.type)) {
                            consumer.onStreamChunk(OpenAIResponsesChunkAdapter.adaptFunctionCall(item));
                        }
                        break;
                    case "response.function_call_arguments.delta":
                        OpenAIResponsesChunk.FunctionCallArgumentsDelta argumentsDelta =
                            JSON.parse(event.data, OpenAIResponsesChunk.FunctionCallArgumentsDelta.class);
                        consumer.onStreamChunk(OpenAIResponsesChunkAdapter.adaptFunctionCallDelta(argumentsDelta));
                        break;
                    case "response.output_text.delta":
                        OpenAIResponsesChunk.OutputTextDeltaChunk outputTextDelta =
                            JSON.parse(event.data, OpenAIResponsesChunk.OutputTextDeltaChunk.class);
                        // Empty deltas are ignored and do not count as seen, but whitespace-only
                        // deltas do count.
                        if (outputTextDelta != null && StringUtils.isNotEmpty(outputTextDelta.delta)) {
                            sawOutputTextDelta = true;
                            // Records the item id so that a later output_text.done for the same
                            // item is not sent again as full text.
                            if (StringUtils.isNotBlank(outputTextDelta.id)) {
                                seenOutputTextItemIds.add(outputTextDelta.id);
                            }
                            StreamedCompletionResponseChunk chunk =
                                OpenAIResponsesChunkAdapter.adaptOutputTextDelta(outputTextDelta);
                            // The adapter may return an empty chunk, which is not sent.
                            if (!chunk.isEmpty()) {
                                consumer.onStreamChunk(chunk);
                            }
                        }
                        break;
                    case "response.output_text.done":
                        OpenAIResponsesChunk.OutputTextDoneChunk outputTextDone =
                            JSON.parse(event.data, OpenAIResponsesChunk.OutputTextDoneChunk.class);
                        // Sends the full text only when no delta was recorded for this item's id.
                        // For example, deltas "Hel" and "lo" for id m1 put m1 in the set, so the
                        // done event carrying "Hello" for m1 is skipped.
                        if (outputTextDone != null
                            && StringUtils.isNotBlank(outputTextDone.text)
                            && (StringUtils.isBlank(outputTextDone.id) || !seenOutputTextItemIds.contains(outputTextDone.id))) {
                            // Marking the id here also stops the output_item.done fallback from
                            // repeating this text.
                            if (StringUtils.isNotBlank(outputTextDone.id)) {
                                seenOutputTextItemIds.add(outputTextDone.id);
                            }
                            StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
                            chunk.text = outputTextDone.text;
                            consumer.onStreamChunk(chunk);
                        }
                        break;
                    case "response.reasoning_summary_text.delta":
                        OpenAIResponsesChunk.ReasoningSummaryDeltaChunk reasoningDelta =
                            JSON.parse(event.data, OpenAIResponsesChunk.ReasoningSummaryDeltaChunk.class);
                        // Reasoning summary text goes through the adapter and is dropped when the
                        // resulting chunk is empty.
                        StreamedCompletionResponseChunk chunk =
                            OpenAIResponsesChunkAdapter.adaptReasoningSummaryDelta(reasoningDelta);
                        if (!chunk.isEmpty()) {
                            consumer.onStreamChunk(chunk);
                        }
                        break;
                    case "response.refusal.delta":
                        OpenAIResponsesChunk.RefusalDelta refusalDelta =
                            JSON.parse(event.data, OpenAIResponsesChunk.RefusalDelta.class);
                        // Refusal text is sent as ordinary text chunks. A non-empty delta sets the
                        // flag that response.refusal.done checks.
                        if (refusalDelta != null && StringUtils.isNotEmpty(refusalDelta.delta)) {
                            sawRefusalDelta = true;
                            StreamedCompletionResponseChunk refusalChunk = new StreamedCompletionResponseChunk();
                            refusalChunk.text = refusalDelta.delta;
                            consumer.onStreamChunk(refusalChunk);
                        }
                        break;
                    case "response.refusal.done":
                        OpenAIResponsesChunk.RefusalDone refusalDone =
                            JSON.parse(event.data, OpenAIResponsesChunk.RefusalDone.class);
                        // The full refusal is sent only when no refusal delta came before it, so
                        // the refusal appears once.
                        if (refusalDone != null && !sawRefusalDelta && StringUtils.isNotBlank(refusalDone.refusal)) {
                            StreamedCompletionResponseChunk refusalChunk = new StreamedCompletionResponseChunk();
                            refusalChunk.text = refusalDone.refusal;
                            consumer.onStreamChunk(refusalChunk);
                        }
                        break;
                    case "response.output_item.done":
                        OpenAIResponsesChunk.OutputItemDone outputItemDone =
                            JSON.parse(event.data, OpenAIResponsesChunk.OutputItemDone.class);
                        // Last-resort path for streams that deliver text only as a completed
                        // message item. Its parts are sent only if no output-text delta was seen
                        // anywhere in this stream and the item's id was not already emitted by an
                        // output_text.done.
                        if (outputItemDone != null
                            && outputItemDone.item != null
                            && "message".equals(outputItemDone.item.type)
                            && !sawOutputTextDelta
                            && (!StringUtils.isNotBlank(outputItemDone.item.id)
                                || !seenOutputTextItemIds.contains(outputItemDone.item.id))
                            && outputItemDone.item.content != null) {
                            // Each output_text part with non-blank text becomes its own chunk, in
                            // list order. Other part types are skipped.
                            for (OpenAIResponsesResponse.MessageContentPart contentPart : outputItemDone.item.content) {
                                if ("output_text".equals(contentPart.type) && !StringUtils.isBlank(contentPart.text)) {
                                    if (StringUtils.isNotBlank(outputItemDone.item.id)) {
                                        seenOutputTextItemIds.add(outputItemDone.item.id);
                                    }
                                    StreamedCompletionResponseChunk fallbackChunk = new StreamedCompletionResponseChunk();
                                    fallbackChunk.text = contentPart.text;
                                    consumer.onStreamChunk(fallbackChunk);
                                }
                            }
                        }
                        break;
                    case "response.completed":
                    case "response.incomplete":
                    case "response.error":
                        // All three terminal types share this handling, and the return below stops
                        // reading even if more events follow.
                        OpenAIResponsesChunk.FinalResponse finalResponse =
                            JSON.parse(event.data, OpenAIResponsesChunk.FinalResponse.class);
                        if (finalResponse != null && finalResponse.response != null) {
                            StreamedCompletionResponseChunk nativePartsChunk =
                                OpenAIResponsesChunkAdapter.adaptEncryptedReasoning(finalResponse);
                            if (!nativePartsChunk.isEmpty()) {
                                consumer.onStreamChunk(nativePartsChunk);
                            }
                            if (finalResponse.response.error != null && StringUtils.isNotBlank(finalResponse.response.error.message)) {
                                // Because onStreamStarted has already run, streamQuery rethrows
                                // this error without retrying.
                                throw new LLMClient.LLMException(finalResponse.response.error.message);
                            }
                            StreamedCompletionResponseFooter completedFooter =
                                OpenAIResponsesChunkAdapter.adaptFooter(finalResponse);
                            // Fields are copied into the caller's footer instead of replacing it,
                            // because streamQuery passes that same instance to onStreamComplete.
                            footer.finishReason = completedFooter.finishReason;
                            footer.promptTokens = completedFooter.promptTokens;
                            footer.completionTokens = completedFooter.completionTokens;
                            footer.totalTokens = completedFooter.totalTokens;
                        }
                        // A terminal event whose payload lacks a response leaves the footer
                        // untouched but still ends the stream.
                        return;
                    case "error":
                        // A top-level error event always throws. It uses the payload's message
                        // when present and a generic message otherwise.
                        OpenAIResponsesChunk.ResponseError error =
                            JSON.parse(event.data, OpenAIResponsesChunk.ResponseError.class);
                        if (error != null && error.error != null && StringUtils.isNotBlank(error.error.message)) {
                            throw new LLMClient.LLMException(error.error.message);
                        }
                        throw new LLMClient.LLMException("Databricks external agent stream failed");
                    default:
                        // Unknown types are logged at debug level and skipped. This includes
                        // message events whose payload could not be parsed.
                        logger.debugV(
                            "Ignoring unsupported Databricks responses API event type '%s' (transportType='%s') payload=%s",
                            eventType,
                            event.type,
                            event.data);
                        break;
                }
            }
        } finally {
            if (decoder != null) {
                decoder.close();
            }
        }
    }

    /**
     * A missing entity yields an empty string, so failIfRequestFailed can still build its error
     * message.
     */
    private String readBody(HttpEntity entity) throws IOException {
        if (entity == null) {
            return "";
        }
        return IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the SSE event name unless it is the generic message name; in that case the payload's
     * top-level type string wins. For example, event message with data
     * {"type":"response.output_text.delta",...} is routed as response.output_text.delta. A missing
     * or null type, a non-object payload or a parse failure falls back to message.
     */
    private String getEffectiveEventType(SSEDecoder.HTTPSSEEvent event) {
        if (!"message".equals(event.type)) {
            return event.type;
        }
        // Generic "message" events may carry their actual type in the JSON payload
        try {
            JsonElement payload = JSON.parse(event.data, JsonElement.class);
            if (payload != null && payload.isJsonObject()) {
                JsonObject payloadObject = payload.getAsJsonObject();
                if (payloadObject.has("type") && !payloadObject.get("type").isJsonNull()) {
                    return payloadObject.get("type").getAsString();
                }
            }
        } catch (Exception e) {
            logger.debugV(e,
                "Failed to parse Databricks stream event payload as JSON. transportType='%s'",
                event.type);
        }
        return event.type;
    }

    private int getNetworkTimeoutMs(DatabricksEndpointExternalAgentConfig config) {
        // A non-positive networkTimeoutSec falls back to 300 seconds. A setting of 60 gives 60000
        // ms.
        int networkTimeoutSeconds = config.networkTimeoutSec > 0 ? config.networkTimeoutSec : DEFAULT_NETWORK_TIMEOUT_S;
        return networkTimeoutSeconds * 1000;
    }
}
