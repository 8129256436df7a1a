/*
 * Streams a chat completion from a Databricks serving endpoint through a Responses-style
 * server-sent-event API and turns each event into chunks for a streamed-completion consumer.
 * streamQuery checks the config, looks up the connection and builds the JSON request body once. It
 * then runs attempts, each of which opens a client, rejects non-2xx statuses, signals stream start
 * and hands the response to consumeStreamingResponse. A failed attempt is retried with exponential
 * backoff only while nothing has reached the consumer. Inside one stream, local flags and an id
 * set stop the same text from being emitted twice across delta, done and item-done events.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DatabricksAgentsConnection;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.llm.online.LLMClient;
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

public class DatabricksEndpointExternalAgentExecutor implements ExternalAgentExecutor<DatabricksEndpointExternalAgentConfig> {
    /**
     * Upper bound for the connect timeout. The actual value is the smaller of this and the network
     * timeout, so a 10 s network timeout gives a 10000 ms connect timeout.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 30000;
    /**
     * Used in seconds whenever config.networkTimeoutSec is zero or negative.
     */
    private static final int DEFAULT_NETWORK_TIMEOUT_S = 300;
    /**
     * Counts retries after the first attempt, so 3 allows up to 4 requests in total.
     */
    private static final int DEFAULT_MAX_RETRIES = 3;
    /**
     * Base delay in seconds, doubled on each further retry.
     */
    private static final int DEFAULT_RETRY_DELAY_S = 1;
    private static final DKULogger logger = DKULogger.getLogger("dku.external-agents.databricks");

    /**
     * Throws IllegalArgumentException before any connection lookup or network call when the
     * config, connection name or endpoint name is missing or blank.
     */
    @Override
    public void streamQuery(
        DSSAuthCtx authCtx,
        String contextProjectKey,
        DatabricksEndpointExternalAgentConfig config,
        LLMClient.SingleCompletionQuery query,
        LLMClient.CompletionSettings settings,
        LLMClient.StreamedCompletionResponseConsumer consumer
    ) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("Missing Databricks external agent configuration");
        }
        if (StringUtils.isBlank(config.connectionName)) {
            throw new IllegalArgumentException("Missing Databricks connection name");
        }
        if (StringUtils.isBlank(config.endpointName)) {
            throw new IllegalArgumentException("Missing Databricks endpoint name");
        }

        DatabricksAgentsConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connectionName, DatabricksAgentsConnection.class);
        // Built once outside the loop so every retry sends the identical payload; buildRequestBody
        // throws here, before any request, if no usable message remains.
        JsonObject requestBody = buildRequestBody(config, query, settings);
        int networkTimeoutMs = getNetworkTimeoutMs(config);
        // Only negative values fall back to the defaults; an explicit 0 retries means a single
        // attempt, and a 0 delay means retries follow immediately.
        int maxRetries = config.maxRetries >= 0 ? config.maxRetries : DEFAULT_MAX_RETRIES;
        int retryDelaySeconds = config.retryDelay >= 0 ? config.retryDelay : DEFAULT_RETRY_DELAY_S;

        // Runs attempts 0 to maxRetries inclusive; the loop only ends through the return on
        // success or a throw, because the last attempt always rethrows.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            // Checked before every attempt, so an interrupt set during a previous failure stops
            // the loop instead of sending another request.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Databricks external agent request interrupted");
            }

            // Reset for each attempt; once true, the consumer has seen onStreamStarted and
            // possibly chunks, so a replay would duplicate output.
            boolean streamStarted = false;
            // Both client and response are closed at the end of each attempt, including on
            // failure, before the catch block waits for the backoff.
            try (DatabricksHTTPClient client = connection.getClient(authCtx, Math.min(DEFAULT_CONNECT_TIMEOUT_MS, networkTimeoutMs), networkTimeoutMs);
                 CloseableHttpResponse response = client.streamResponses(requestBody)) {
                // A non-2xx status throws before onStreamStarted, which keeps HTTP errors such as
                // a 503 eligible for retry.
                failIfRequestFailed(config, response);
                consumer.onStreamStarted();
                streamStarted = true;
                LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
                // Stays UNKNOWN when the stream ends without a completed, incomplete or error
                // response event.
                footer.finishReason = LLMClient.FinishReason.UNKNOWN;
                consumeStreamingResponse(response, consumer, footer);
                consumer.onStreamComplete(footer);
                return;
            } catch (Exception e) {
                // An interrupt raised inside the request restores the thread's flag and ends
                // without retry.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
                // Only retry when nothing has been streamed to the consumer yet
                if (Thread.currentThread().isInterrupted() || streamStarted || attempt >= maxRetries) {
                    throw e;
                }

                // Exponential backoff
                long retryDelayMs = retryDelaySeconds * 1000L * (1L << attempt);
                // With retryDelay 1 and attempts 0, 1, 2 failing, the waits are 1000, 2000 and
                // 4000 ms; the log shows attempts counted from 1, such as 1/4.
                logger.warnV(e, "Databricks external agent request failed on attempt %d/%d for endpoint '%s'", attempt + 1, maxRetries + 1, config.endpointName);
                // Sleeps outside the try, so an interrupt during the backoff propagates straight
                // out of streamQuery.
                Thread.sleep(retryDelayMs);
            }
        }
    }

    /**
     * Maps each chat message to a role/content object in the "input" array. Null messages, blank
     * roles and messages whose text is blank are skipped rather than rejected.
     */
    private JsonObject buildRequestBody(DatabricksEndpointExternalAgentConfig config, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings) {
        JsonArray input = new JsonArray();
        for (LLMClient.ChatMessage message : query.messages) {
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
        // Throws when every message was skipped, for example a query whose only message has an
        // empty text.
        if (input.size() == 0) {
            throw new IllegalArgumentException("Databricks external agents require at least one non-empty text message");
        }

        JsonObject requestBody = new JsonObject();
        // The endpoint name is sent as the model field.
        requestBody.addProperty("model", config.endpointName);
        requestBody.add("input", input);
        // Always requests streaming, since consumeStreamingResponse only reads server-sent events.
        requestBody.addProperty("stream", true);
        // max_output_tokens is sent only when the settings carry a value; otherwise the endpoint's
        // own limit applies.
        if (settings != null && settings.maxOutputTokens != null) {
            requestBody.addProperty("max_output_tokens", settings.maxOutputTokens);
        }
        return requestBody;
    }

    /**
     * Returns silently for any status from 200 to 299. Otherwise it reads the whole body and
     * throws an IOException naming the endpoint, status and body, e.g. a 429 with its JSON error
     * text.
     */
    private void failIfRequestFailed(DatabricksEndpointExternalAgentConfig config, CloseableHttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= 200 && statusCode < 300) {
            return;
        }
        String responseBody = readBody(response.getEntity());
        throw new IOException(String.format(
            "Databricks responses API request failed for endpoint '%s' with code '%s' and content %s",
            config.endpointName,
            statusCode,
            responseBody
        ));
    }

    /**
     * Reads events until the decoder returns null or a terminal response event arrives, and fills
     * the caller's footer in place. Error events throw LLMException, and since streaming has
     * already started, streamQuery does not retry them.
     */
    private void consumeStreamingResponse(
        CloseableHttpResponse response,
        LLMClient.StreamedCompletionResponseConsumer consumer,
        LLMClient.StreamedCompletionResponseFooter footer
    ) throws Exception {
        // Ids of output text items already emitted, so later done or item-done events for the same
        // item are not sent again.
        Set<String> seenOutputTextItemIds = new HashSet<>();
        // Once any non-empty text delta has arrived, message text in output_item.done events is
        // suppressed entirely, whatever its id.
        boolean sawOutputTextDelta = false;
        // Makes refusal.done a fallback used only when no refusal delta was streamed.
        boolean sawRefusalDelta = false;
        SSEDecoder decoder = null;
        try {
            decoder = new SSEDecoder(response.getEntity().getContent());
            SSEDecoder.HTTPSSEEvent event;
            while ((event = decoder.next()) != null) {
                // Events lacking either a type or data are skipped before type resolution.
                if (StringUtils.isBlank(event.type) || StringUtils.isBlank(event.data)) {
                    continue;
                }
                // Resolves generic "message" events to the type carried in their JSON payload.
                String eventType = getEffectiveEventType(event);
                if (StringUtils.isBlank(eventType)) {
                    logger.debugV("Ignoring Databricks stream event without effective type. transportType='%s' payload=%s",
                        event.type,
                        event.data
                    );
                    continue;
                }
                switch (eventType) {
                    case "response.output_text.delta":
                        OpenAIResponsesChunk.OutputTextDeltaChunk outputTextDelta =
                            JSON.parse(event.data, OpenAIResponsesChunk.OutputTextDeltaChunk.class);
                        // Empty deltas are dropped, and only non-empty deltas count as streamed
                        // text.
                        if (outputTextDelta != null && StringUtils.isNotEmpty(outputTextDelta.delta)) {
                            sawOutputTextDelta = true;
                            if (StringUtils.isNotBlank(outputTextDelta.id)) {
                                seenOutputTextItemIds.add(outputTextDelta.id);
                            }
                            LLMClient.StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptOutputTextDelta(outputTextDelta);
                            if (!chunk.isEmpty()) {
                                consumer.onStreamChunk(chunk);
                            }
                        }
                        break;
                    // Emits the full text only when its item id was not already streamed. With
                    // deltas for item "a" and then a done event for "a", the done text is skipped,
                    // but a done event without an id is always emitted if its text is non-blank.
                    case "response.output_text.done":
                        OpenAIResponsesChunk.OutputTextDoneChunk outputTextDone =
                            JSON.parse(event.data, OpenAIResponsesChunk.OutputTextDoneChunk.class);
                        if (outputTextDone != null && StringUtils.isNotBlank(outputTextDone.text)
                            && (StringUtils.isBlank(outputTextDone.id) || !seenOutputTextItemIds.contains(outputTextDone.id))) {
                            if (StringUtils.isNotBlank(outputTextDone.id)) {
                                seenOutputTextItemIds.add(outputTextDone.id);
                            }
                            LLMClient.StreamedCompletionResponseChunk chunk = new LLMClient.StreamedCompletionResponseChunk();
                            chunk.text = outputTextDone.text;
                            consumer.onStreamChunk(chunk);
                        }
                        break;
                    // Reasoning summary deltas go through the adapter and are dropped when the
                    // resulting chunk is empty.
                    case "response.reasoning_summary_text.delta":
                        OpenAIResponsesChunk.ReasoningSummaryDeltaChunk reasoningDelta =
                            JSON.parse(event.data, OpenAIResponsesChunk.ReasoningSummaryDeltaChunk.class);
                        LLMClient.StreamedCompletionResponseChunk reasoningChunk = OpenAIResponsesChunkAdapter.adaptReasoningSummaryDelta(reasoningDelta);
                        if (!reasoningChunk.isEmpty()) {
                            consumer.onStreamChunk(reasoningChunk);
                        }
                        break;
                    // Refusal text is forwarded as an ordinary text chunk.
                    case "response.refusal.delta":
                        OpenAIResponsesChunk.RefusalDelta refusalDelta =
                            JSON.parse(event.data, OpenAIResponsesChunk.RefusalDelta.class);
                        if (refusalDelta != null && StringUtils.isNotEmpty(refusalDelta.delta)) {
                            sawRefusalDelta = true;
                            LLMClient.StreamedCompletionResponseChunk chunk = new LLMClient.StreamedCompletionResponseChunk();
                            chunk.text = refusalDelta.delta;
                            consumer.onStreamChunk(chunk);
                        }
                        break;
                    case "response.refusal.done":
                        OpenAIResponsesChunk.RefusalDone refusalDone =
                            JSON.parse(event.data, OpenAIResponsesChunk.RefusalDone.class);
                        if (refusalDone != null && !sawRefusalDelta && StringUtils.isNotBlank(refusalDone.refusal)) {
                            LLMClient.StreamedCompletionResponseChunk chunk = new LLMClient.StreamedCompletionResponseChunk();
                            chunk.text = refusalDone.refusal;
                            consumer.onStreamChunk(chunk);
                        }
                        break;
                    // Only function_call items produce a chunk here; other added item types are
                    // ignored.
                    case "response.output_item.added":
                        OpenAIResponsesChunk.OutputItemAdded item =
                            JSON.parse(event.data, OpenAIResponsesChunk.OutputItemAdded.class);
                        if (item != null && item.item != null && "function_call".equals(item.item.type)) {
                            consumer.onStreamChunk(OpenAIResponsesChunkAdapter.adaptFunctionCall(item));
                        }
                        break;
                    // Every arguments delta is forwarded through the adapter, with no emptiness
                    // check.
                    case "response.function_call_arguments.delta":
                        OpenAIResponsesChunk.FunctionCallArgumentsDelta argumentsDelta =
                            JSON.parse(event.data, OpenAIResponsesChunk.FunctionCallArgumentsDelta.class);
                        consumer.onStreamChunk(OpenAIResponsesChunkAdapter.adaptFunctionCallDelta(argumentsDelta));
                        break;
                    // Last fallback for message text: runs only when no text delta was seen and
                    // the item id was not already emitted. A blank id passes, and each non-blank
                    // output_text part becomes its own chunk.
                    case "response.output_item.done":
                        OpenAIResponsesChunk.OutputItemDone outputItemDone =
                            JSON.parse(event.data, OpenAIResponsesChunk.OutputItemDone.class);
                        if (
                            outputItemDone != null
                                && outputItemDone.item != null
                                && "message".equals(outputItemDone.item.type)
                                && !sawOutputTextDelta
                                && (
                                    !StringUtils.isNotBlank(outputItemDone.item.id)
                                        || !seenOutputTextItemIds.contains(outputItemDone.item.id)
                                )
                                && outputItemDone.item.content != null
                        ) {
                            for (OpenAIResponsesResponse.MessageContentPart contentPart : outputItemDone.item.content) {
                                if ("output_text".equals(contentPart.type) && !StringUtils.isBlank(contentPart.text)) {
                                    if (StringUtils.isNotBlank(outputItemDone.item.id)) {
                                        seenOutputTextItemIds.add(outputItemDone.item.id);
                                    }
                                    LLMClient.StreamedCompletionResponseChunk chunk = new LLMClient.StreamedCompletionResponseChunk();
                                    chunk.text = contentPart.text;
                                    consumer.onStreamChunk(chunk);
                                }
                            }
                        }
                        break;
                    // Terminal events emit any encrypted reasoning first, then throw if the
                    // response carries an error message, and otherwise copy the finish reason and
                    // token counts. Fields are copied into the passed footer because streamQuery
                    // hands that object to onStreamComplete. The method returns even when the
                    // payload does not parse, which leaves the footer at UNKNOWN.
                    case "response.completed":
                    case "response.incomplete":
                    case "response.error":
                        OpenAIResponsesChunk.FinalResponse finalResponse =
                            JSON.parse(event.data, OpenAIResponsesChunk.FinalResponse.class);
                        if (finalResponse != null && finalResponse.response != null) {
                            LLMClient.StreamedCompletionResponseChunk encryptedReasoningChunk =
                                OpenAIResponsesChunkAdapter.adaptEncryptedReasoning(finalResponse);
                            if (!encryptedReasoningChunk.isEmpty()) {
                                consumer.onStreamChunk(encryptedReasoningChunk);
                            }
                            if (finalResponse.response.error != null && StringUtils.isNotBlank(finalResponse.response.error.message)) {
                                throw new LLMClient.LLMException(finalResponse.response.error.message);
                            }
                            LLMClient.StreamedCompletionResponseFooter completedFooter = OpenAIResponsesChunkAdapter.adaptFooter(finalResponse);
                            footer.finishReason = completedFooter.finishReason;
                            footer.promptTokens = completedFooter.promptTokens;
                            footer.completionTokens = completedFooter.completionTokens;
                            footer.totalTokens = completedFooter.totalTokens;
                        }
                        return;
                    // A top-level error event always throws, with the payload's message when
                    // present and a generic message otherwise.
                    case "error":
                        OpenAIResponsesChunk.ResponseError error =
                            JSON.parse(event.data, OpenAIResponsesChunk.ResponseError.class);
                        if (error != null && error.error != null && StringUtils.isNotBlank(error.error.message)) {
                            throw new LLMClient.LLMException(error.error.message);
                        }
                        throw new LLMClient.LLMException("Databricks external agent stream failed");
                    // Unknown types are only logged at debug level, so new event kinds do not
                    // break the stream.
                    default:
                        logger.debugV("Ignoring unsupported Databricks responses API event type '%s' (transportType='%s') payload=%s",
                            eventType,
                            event.type,
                            event.data
                        );
                        break;
                }
            }
        } finally {
            // The decoder is still null if reading the entity content or constructing the decoder
            // threw.
            if (decoder != null) {
                decoder.close();
            }
        }
    }

    /**
     * A null entity yields an empty string; otherwise the body is decoded as UTF-8.
     */
    private String readBody(HttpEntity entity) throws IOException {
        if (entity == null) {
            return "";
        }
        return IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
    }

    // Generic "message" SSE events carry their actual type inside the JSON payload
    private String getEffectiveEventType(SSEDecoder.HTTPSSEEvent event) {
        if (!"message".equals(event.type)) {
            return event.type;
        }
        try {
            JsonElement payload = JSON.parse(event.data, JsonElement.class);
            if (payload != null && payload.isJsonObject()) {
                JsonObject payloadObject = payload.getAsJsonObject();
                if (payloadObject.has("type") && !payloadObject.get("type").isJsonNull()) {
                    // A type that is not a plain value, such as an object, throws here and falls
                    // back to event.type through the catch.
                    return payloadObject.get("type").getAsString();
                }
            }
        } catch (Exception e) {
            logger.debugV(e, "Failed to parse Databricks stream event payload as JSON. transportType='%s'", event.type);
        }
        return event.type;
    }

    /**
     * Zero or negative falls back to 300 s, giving 300000 ms; a configured 60 gives 60000 ms.
     */
    private int getNetworkTimeoutMs(DatabricksEndpointExternalAgentConfig config) {
        int networkTimeoutSeconds = config.networkTimeoutSec > 0 ? config.networkTimeoutSec : DEFAULT_NETWORK_TIMEOUT_S;
        return networkTimeoutSeconds * 1000;
    }
}
