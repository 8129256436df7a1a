/*
 * Runs a chat conversation against a named Snowflake agent and streams the reply back as
 * completion chunks. streamQuery checks the config, resolves the agents connection to its
 * underlying Snowflake connection, and works out the database and schema. It then posts the user
 * and assistant messages to the agent's run endpoint and decodes the server-sent events.
 * consumeStreamingResponse turns each event into text chunks, reasoning artifacts, JSON content
 * artifacts or raw event chunks, and finishes with a footer holding token usage and the finish
 * reason. Two per-query sets record what was already streamed, so the final "response" event does
 * not repeat text or reasoning.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SnowflakeAgentsConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.connections.SnowflakeRESTAPIClientFactory;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps no mutable fields; all per-query state lives in local variables passed between the private
 * helpers.
 */
public class SnowflakeExternalAgentExecutor implements ExternalAgentExecutor<SnowflakeExternalAgentConfig> {
    private static final DKULogger logger = DKULogger.getLogger("dku.external-agents.snowflake");
    /**
     * Used when the config gives no positive timeout; 900 seconds becomes 900000 ms in
     * getNetworkTimeoutMs.
     */
    private static final int DEFAULT_NETWORK_TIMEOUT_S = 900;
    /**
     * Compared against types after normalizeSnowflakeType, so a raw type such as
     * "Reasoning-Summary" also matches "reasoning_summary".
     */
    private static final Set<String> REASONING_CONTENT_TYPES = Set.of(
            "reasoning",
            "reasoning_summary",
            "reasoning_summary_text",
            "thinking");
    /**
     * Order matters: extractReasoningText returns the first non-empty field in this order, so
     * "delta" wins over "text" when both are present.
     */
    private static final List<String> REASONING_TEXT_FIELDS = List.of("delta", "text", "summary", "reasoning", "thinking", "content");

    @Override
    public void streamQuery(DSSAuthCtx authCtx, String contextProjectKey, SnowflakeExternalAgentConfig config,
            LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings,
            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        // All validation happens before any connection lookup or network call, so a bad config
        // fails fast with a clear message.
        if (config == null)
            throw new IllegalArgumentException("Missing Snowflake external agent configuration");
        if (StringUtils.isBlank(config.connectionName))
            throw new IllegalArgumentException("Missing Snowflake Agents connection name");
        if (StringUtils.isBlank(config.agentName))
            throw new IllegalArgumentException("Missing Snowflake agent name");

        // Two-level lookup: the agents connection names a Snowflake connection, and the REST
        // client is built from that second connection.
        SnowflakeAgentsConnection agentsConnection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx,
                config.connectionName, SnowflakeAgentsConnection.class);
        SnowflakeConnection snowflakeConnection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx,
                agentsConnection.params.snowflakeConnection, SnowflakeConnection.class);
        // The agents connection's proxy choice replaces the Snowflake connection's before the
        // client is built from it.
        snowflakeConnection.useGlobalProxy = agentsConnection.useGlobalProxy;

        // The request body is built before the client is opened, so a conversation with no usable
        // message fails without any HTTP traffic.
        SnowflakeAgentRef agentRef = resolveAgentRef(authCtx, contextProjectKey, snowflakeConnection, config);
        JsonObject requestBody = buildRequestBody(query);

        logger.infoV("Streaming Snowflake external agent query to %s.%s.%s",
                agentRef.databaseName(), agentRef.schemaName(), agentRef.agentName());

        // Accepts both SSE and JSON responses; the no-op retry strategy means a failed POST is not
        // sent a second time.
        try (ExternalJSONAPIClient client = SnowflakeRESTAPIClientFactory.build(
                authCtx,
                snowflakeConnection,
                null,
                "text/event-stream, application/json",
                new ExternalJSONAPIClient.NoOpResponseRetryStrategy(),
                null)) {
            // Declared outside the inner try so the finally block can release whatever was opened
            // before a failure.
            ExternalJSONAPIClient.EntityAndRequest ear = null;
            SSEDecoder decoder = null;
            try {
                ear = client.postJSONToStreamAndRequest(buildRunPath(agentRef), getNetworkTimeoutMs(config), requestBody);
                if (ear == null || ear.entity == null) {
                    throw new IOException("Snowflake external agent returned an empty streaming response");
                }

                // onStreamStarted is called only once a response entity exists, so the consumer
                // never sees a start for a request that failed to connect.
                decoder = new SSEDecoder(ear.entity.getContent());
                consumer.onStreamStarted();
                consumeStreamingResponse(decoder, consumer);
            } finally {
                // The decoder is closed first, and a close failure is only logged, so it cannot
                // hide an exception thrown while consuming the stream.
                if (decoder != null) {
                    try {
                        decoder.close();
                    } catch (IOException e) {
                        logger.debugV(e, "Failed to close Snowflake external agent SSE stream");
                    }
                }
                // Draining the entity after the decoder is closed lets the HTTP client release the
                // connection even when the stream was left part-read.
                if (ear != null && ear.entity != null) {
                    EntityUtils.consumeQuietly(ear.entity);
                }
            }
        }
    }

    /**
     * Values set on the agent config take priority over the connection's resolved "db" and
     * "defaultSchema" parameters. A blank config value also falls back: databaseName "  " with
     * connection db "SALES" gives "SALES". If neither source has a value, it throws, naming the
     * connection.
     */
    private SnowflakeAgentRef resolveAgentRef(DSSAuthCtx authCtx, String contextProjectKey,
            SnowflakeConnection snowflakeConnection, SnowflakeExternalAgentConfig config) throws IOException {
        JsonObject resolvedConnectionParams = snowflakeConnection.getResolvedParams(authCtx, contextProjectKey);
        String databaseName = StringUtils.defaultIfBlank(config.databaseName,
                JsonUtils.getOrNullStr(resolvedConnectionParams, "db"));
        String schemaName = StringUtils.defaultIfBlank(config.schemaName,
                JsonUtils.getOrNullStr(resolvedConnectionParams, "defaultSchema"));

        if (StringUtils.isBlank(databaseName)) {
            throw new IllegalArgumentException("Missing Snowflake database name. Set it on the external agent or on connection " + snowflakeConnection.name);
        }
        if (StringUtils.isBlank(schemaName)) {
            throw new IllegalArgumentException("Missing Snowflake schema name. Set it on the external agent or as the default schema on connection " + snowflakeConnection.name);
        }

        return new SnowflakeAgentRef(databaseName, schemaName, config.agentName);
    }

    /**
     * Keeps only user and assistant messages; null messages, other roles such as system, and
     * messages with blank text are skipped. For example, [system "Be brief", user "Hi"] becomes
     * one message {role:"user", content:[{type:"text", text:"Hi"}]}.
     */
    private JsonObject buildRequestBody(LLMClient.SingleCompletionQuery query) {
        JsonArray messages = new JsonArray();
        if (query != null && query.messages != null) {
            for (LLMClient.ChatMessage message : query.messages) {
                if (message == null || !("user".equals(message.role) || "assistant".equals(message.role))) {
                    continue;
                }

                // The text is read even from messages that are not text-only, and only that text
                // reaches the agent.
                String text = message.getTextEvenIfNotTextOnly();
                if (StringUtils.isBlank(text)) {
                    continue;
                }

                JsonObject textContent = new JsonObject();
                textContent.addProperty("type", "text");
                textContent.addProperty("text", text);

                JsonArray content = new JsonArray();
                content.add(textContent);

                JsonObject snowflakeMessage = new JsonObject();
                snowflakeMessage.addProperty("role", message.role);
                snowflakeMessage.add("content", content);
                messages.add(snowflakeMessage);
            }
        }

        // Throws when filtering left nothing, for example a conversation holding only a system
        // prompt.
        if (messages.size() == 0) {
            throw new IllegalArgumentException(
                    "Snowflake external agents require at least one non-empty user or assistant message");
        }

        JsonObject body = new JsonObject();
        body.add("messages", messages);
        // Asks the agent for a streamed reply, which consumeStreamingResponse reads as server-sent
        // events.
        body.addProperty("stream", true);
        return body;
    }

    /**
     * URLEncoder encodes spaces as "+", which would be taken literally in a path segment, so they
     * become "%20". Database "MY DB", schema "PUBLIC" and agent "BOT" give
     * "api/v2/databases/MY%20DB/schemas/PUBLIC/agents/BOT:run". The ":run" suffix is added after
     * encoding, so its colon is not escaped.
     */
    private String buildRunPath(SnowflakeAgentRef agentRef) {
        String databaseName = URLEncoder.encode(agentRef.databaseName(), StandardCharsets.UTF_8).replace("+", "%20");
        String schemaName = URLEncoder.encode(agentRef.schemaName(), StandardCharsets.UTF_8).replace("+", "%20");
        String agentName = URLEncoder.encode(agentRef.agentName(), StandardCharsets.UTF_8).replace("+", "%20");
        return String.format("api/v2/databases/%s/schemas/%s/agents/%s:run", databaseName, schemaName, agentName);
    }

    /**
     * Reads events until the terminal "response" event or the end of the stream. The footer starts
     * as STOP, so a stream that ends without a "response" event still completes normally, with no
     * usage figures.
     */
    private void consumeStreamingResponse(SSEDecoder decoder, LLMClient.StreamedCompletionResponseConsumer consumer)
            throws Exception {
        LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
        footer.finishReason = LLMClient.FinishReason.STOP;
        // Track what was already streamed so the final "response" event does not emit it twice
        Set<Integer> emittedTextContentIndexes = new HashSet<>();
        // Holds keys of the form "content:<type>:<index>", "streamed:<type>" and "streamed:*";
        // they are written by emitSnowflakeStreamEvent and read by emitFinalContentIfNeeded.
        Set<String> emittedReasoningContentKeys = new HashSet<>();

        SSEDecoder.HTTPSSEEvent event;
        while ((event = decoder.next()) != null) {
            // Events with a blank type or blank data carry nothing to forward and are skipped.
            if (StringUtils.isBlank(event.type) || StringUtils.isBlank(event.data)) {
                continue;
            }

            switch (event.type) {
                // Prefers the "delta" field and falls back to "text". The content_index is
                // recorded only once text was actually emitted, so a later full-text event for
                // that index is suppressed.
                case "response.text.delta" -> {
                    JsonObject eventData = JSON.parse(event.data, JsonObject.class);
                    String text = JsonUtils.getOrNullStr(eventData, "delta");
                    if (StringUtils.isEmpty(text)) {
                        text = JsonUtils.getOrNullStr(eventData, "text");
                    }
                    if (StringUtils.isNotEmpty(text)) {
                        emitText(text, consumer);
                        JsonElement contentIndex = eventData.get("content_index");
                        if (contentIndex != null && !contentIndex.isJsonNull()) {
                            emittedTextContentIndexes.add(contentIndex.getAsInt());
                        }
                    }
                }
                // Full text for one content index, sent only if deltas have not already streamed
                // that index. With no content_index it is always emitted. Blank text is dropped
                // here, while deltas drop only empty text.
                case "response.text" -> {
                    JsonObject eventData = JSON.parse(event.data, JsonObject.class);
                    JsonElement contentIndex = eventData.get("content_index");
                    Integer index = contentIndex != null && !contentIndex.isJsonNull() ? contentIndex.getAsInt() : null;
                    if (index == null || !emittedTextContentIndexes.contains(index)) {
                        String text = JsonUtils.getOrNullStr(eventData, "text");
                        if (StringUtils.isNotBlank(text)) {
                            emitText(text, consumer);
                            if (index != null) {
                                emittedTextContentIndexes.add(index);
                            }
                        }
                    }
                }
                // Terminal event: usage and status go into the footer, any content not yet
                // streamed is emitted, and the method returns without reading later events.
                case "response" -> {
                    JsonObject response = JSON.parse(event.data, JsonObject.class);
                    accumulateUsage(response, footer);
                    handleFinalStatus(response, footer);
                    emitFinalContentIfNeeded(response, emittedTextContentIndexes, emittedReasoningContentKeys, consumer);
                    consumer.onStreamComplete(footer);
                    return;
                }
                // An error event ends the stream with an exception, and onStreamComplete is not
                // called.
                case "error" -> {
                    JsonObject eventData = JSON.parse(event.data, JsonObject.class);
                    throw new LLMClient.LLMException(StringUtils.defaultIfBlank(extractErrorMessage(eventData),
                            "Snowflake external agent stream failed"));
                }
                case "response.status", "response.warning", "tool_use", "tool_results" -> {
                    emitSnowflakeStreamEvent(event.type, event.data, emittedReasoningContentKeys, consumer);
                }
                // Unknown types are forwarded like the known ones, so a type such as
                // "response.thinking.delta" still reaches the reasoning handling in
                // emitSnowflakeStreamEvent.
                default -> {
                    logger.debugV("Forwarding unsupported Snowflake external agent event type '%s': %s",
                            event.type,
                            event.data);
                    emitSnowflakeStreamEvent(event.type, event.data, emittedReasoningContentKeys, consumer);
                }
            }
        }

        consumer.onStreamComplete(footer);
    }

    /**
     * Matches the status case-insensitively. Success statuses keep STOP, "incomplete" maps to
     * LENGTH, failure statuses throw, and any other status gives UNKNOWN. A blank status leaves
     * the footer unchanged. A failure with no message reads, for example, "...failed with status
     * CANCELLED".
     */
    private void handleFinalStatus(JsonObject response, LLMClient.StreamedCompletionResponseFooter footer) {
        String status = JsonUtils.getOrNullStr(response, "status");
        if (StringUtils.isBlank(status)) {
            return;
        }

        switch (status.toLowerCase(Locale.ROOT)) {
            case "completed", "complete", "success", "succeeded" -> footer.finishReason = LLMClient.FinishReason.STOP;
            case "incomplete" -> footer.finishReason = LLMClient.FinishReason.LENGTH;
            case "failed", "error", "canceled", "cancelled" -> throw new LLMClient.LLMException(StringUtils.defaultIfBlank(
                    extractErrorMessage(response), "Snowflake external agent request failed with status " + status));
            default -> footer.finishReason = LLMClient.FinishReason.UNKNOWN;
        }
    }

    /**
     * Tries a top-level "message", then "error.message", then "error" as a plain string. For
     * example, {"error":{"message":"quota"}} gives "quota". An "error" object without a message
     * gives null, and callers then use their own default text.
     */
    private String extractErrorMessage(JsonObject eventData) {
        String message = JsonUtils.getOrNullStr(eventData, "message");
        if (StringUtils.isNotBlank(message)) {
            return message;
        }
        JsonObject error = JsonUtils.getAsJsonObjectOrNull(eventData, "error");
        if (error != null) {
            return JsonUtils.getOrNullStr(error, "message");
        }
        return JsonUtils.getOrNullStr(eventData, "error");
    }

    /**
     * Walks the final content array by position, treating position i as the content index recorded
     * from the streamed events. Items that are not objects become a JSON artifact typed "content"
     * plus a content event.
     */
    private void emitFinalContentIfNeeded(JsonObject response, Set<Integer> emittedTextContentIndexes,
            Set<String> emittedReasoningContentKeys, LLMClient.StreamedCompletionResponseConsumer consumer)
            throws Exception {
        JsonArray content = JsonUtils.getAsJsonArrayOrNull(response, "content");
        if (content == null) {
            return;
        }

        for (int i = 0; i < content.size(); i++) {
            JsonElement contentItem = content.get(i);
            if (!contentItem.isJsonObject()) {
                emitSnowflakeContentArtifact(i, contentItem, "content", consumer);
                emitSnowflakeContentEvent(i, contentItem, consumer);
                continue;
            }

            JsonObject contentObject = contentItem.getAsJsonObject();
            String contentType = StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(contentObject, "type"), "content");
            // Text items are emitted only if their index was not already streamed. A missing
            // "text" yields null, which emitText skips.
            if ("text".equals(contentType)) {
                if (!emittedTextContentIndexes.contains(i)) {
                    emitText(JsonUtils.getOrNullStr(contentObject, "text"), consumer);
                    emittedTextContentIndexes.add(i);
                }

                // Forward the raw item only when it carries more than plain text
                if (contentObject.entrySet().stream()
                        .anyMatch(entry -> !"type".equals(entry.getKey()) && !"text".equals(entry.getKey()))) {
                    emitSnowflakeContentEvent(i, contentObject, consumer);
                }
                continue;
            }

            // A reasoning item is emitted as an artifact only if nothing covers it yet: not this
            // index, not any streamed reasoning of this type, and not any streamed reasoning at
            // all. The raw item is still forwarded as a content event in every case.
            if (isReasoningContent(contentType, contentObject)) {
                String normalizedContentType = normalizeSnowflakeType(contentType);
                // Every summary variant is grouped under one type. "reasoning_summary_text"
                // becomes "reasoning_summary", with artifact id "snowflake-reasoning_summary" and
                // key "content:reasoning_summary:2" at index 2.
                String reasoningContentType = normalizedContentType.contains("reasoning_summary") ? "reasoning_summary" : normalizedContentType;
                String contentKey = "content:" + reasoningContentType + ":" + i;
                if (!emittedReasoningContentKeys.contains(contentKey)
                        && !emittedReasoningContentKeys.contains("streamed:" + reasoningContentType)
                        && !emittedReasoningContentKeys.contains("streamed:*")) {
                    emitSnowflakeReasoningArtifact("snowflake-" + reasoningContentType, i,
                            extractReasoningText(contentObject), reasoningContentType, consumer);
                    emittedReasoningContentKeys.add(contentKey);
                }
                emitSnowflakeContentEvent(i, contentObject, consumer);
                continue;
            }

            // Any other item type, for example tool output, is forwarded both as a JSON artifact
            // and as a content event.
            emitSnowflakeContentArtifact(i, contentObject, contentType, consumer);
            emitSnowflakeContentEvent(i, contentObject, consumer);
        }
    }

    /**
     * Forwards one stream event as a generic event chunk and, for reasoning deltas, also as a
     * reasoning artifact. "reasoning_summary" is checked before "reasoning" because it contains
     * that word as well. For example, "response.reasoning_summary.delta" normalizes to
     * "response_reasoning_summary_delta", which ends with "_delta", so it produces a reasoning
     * artifact.
     */
    private void emitSnowflakeStreamEvent(String snowflakeEventType, String eventData,
            Set<String> emittedReasoningContentKeys, LLMClient.StreamedCompletionResponseConsumer consumer)
            throws Exception {
        JsonElement payload = parseEventPayload(eventData);
        String normalizedEventType = normalizeSnowflakeType(snowflakeEventType);
        String reasoningContentType = null;
        if (normalizedEventType.contains("reasoning_summary")) {
            reasoningContentType = "reasoning_summary";
        } else if (normalizedEventType.contains("thinking")) {
            reasoningContentType = "thinking";
        } else if (normalizedEventType.contains("reasoning")) {
            reasoningContentType = "reasoning";
        }

        if (reasoningContentType != null && (normalizedEventType.endsWith("_delta") || "delta".equals(normalizedEventType))) {
            // Takes the index from content_index, summary_index or index, in that order, and falls
            // back to 0. A payload that is not an object is used as its JSON text.
            Integer contentIndex = payload.isJsonObject()
                    ? getFirstInteger(payload.getAsJsonObject(), "content_index", "summary_index", "index")
                    : null;
            String text = payload.isJsonObject() ? extractReasoningText(payload.getAsJsonObject()) : JSON.json(payload);
            if (StringUtils.isNotEmpty(text)) {
                Integer sourceItemIndex = contentIndex == null ? 0 : contentIndex;
                emitSnowflakeReasoningArtifact("snowflake-" + reasoningContentType, sourceItemIndex, text,
                        reasoningContentType, consumer);
                // Marks reasoning as streamed, both overall and for this type and index, so the
                // final "response" event does not emit reasoning again.
                emittedReasoningContentKeys.add("streamed:*");
                emittedReasoningContentKeys.add("streamed:" + reasoningContentType);
                emittedReasoningContentKeys.add("content:" + reasoningContentType + ":" + sourceItemIndex);
            }
        }

        // Every event reaching this method is forwarded with its raw type and parsed payload, even
        // when it also produced a reasoning artifact.
        JsonObject dssEventData = new JsonObject();
        dssEventData.addProperty("snowflakeEventType", snowflakeEventType);
        dssEventData.add("payload", payload);
        consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.event(
                toSnowflakeEventKind(snowflakeEventType), dssEventData));
    }

    /**
     * The event is marked with a "response.content" type that this method creates itself, plus the
     * item's position. This keeps final content items apart from streamed events.
     */
    private void emitSnowflakeContentEvent(int contentIndex, JsonElement contentItem,
            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        JsonObject eventData = new JsonObject();
        eventData.addProperty("snowflakeEventType", "response.content");
        eventData.addProperty("contentIndex", contentIndex);
        eventData.add("payload", JSON.deepCopy(contentItem));
        consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.event("SNOWFLAKE_RESPONSE_CONTENT", eventData));
    }

    /**
     * Stores the item's JSON as UTF-8 bytes in Base64 inline data. In the filename, each run of
     * characters outside A-Za-z0-9._- becomes "-". For example, index 2 with type "chart spec"
     * gives "snowflake-content-2-chart-spec.json". The id depends only on the index.
     */
    private void emitSnowflakeContentArtifact(int contentIndex, JsonElement contentItem, String contentType,
            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        LLMClient.SourceItem artifactPart = new LLMClient.SourceItem();
        artifactPart.type = "DATA_INLINE";
        artifactPart.index = contentIndex;
        artifactPart.filename = String.format("snowflake-content-%d-%s.json", contentIndex,
                contentType.replaceAll("[^A-Za-z0-9._-]+", "-"));
        artifactPart.mimeType = "application/json";
        artifactPart.dataBase64 = Base64.getEncoder()
                .encodeToString(JSON.json(contentItem).getBytes(StandardCharsets.UTF_8));
        artifactPart.customData = new JsonObject();
        artifactPart.customData.addProperty("snowflakeContentType", contentType);
        artifactPart.customData.addProperty("contentIndex", contentIndex);

        LLMClient.Artifact artifact = new LLMClient.Artifact();
        artifact.id = "snowflake-content-" + contentIndex;
        artifact.type = "DATA_INLINE";
        artifact.name = "Snowflake " + contentType;
        artifact.parts = List.of(artifactPart);

        LLMClient.StreamedCompletionResponseChunk chunk = new LLMClient.StreamedCompletionResponseChunk();
        chunk.artifacts = List.of(artifact);
        consumer.onStreamChunk(chunk);
    }

    /**
     * Empty text produces no chunk. The artifact id comes from the caller, so every chunk of one
     * reasoning type shares an id such as "snowflake-thinking", and only the index and text
     * differ.
     */
    private void emitSnowflakeReasoningArtifact(String artifactId, Integer contentIndex, String text, String contentType,
            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        if (StringUtils.isEmpty(text)) {
            return;
        }

        LLMClient.SourceItem sourceItem = new LLMClient.SourceItem();
        sourceItem.type = "TEXT";
        sourceItem.index = contentIndex;
        sourceItem.text = text;
        sourceItem.customData = new JsonObject();
        sourceItem.customData.addProperty("snowflakeContentType", contentType);

        LLMClient.Artifact artifact = new LLMClient.Artifact();
        artifact.id = artifactId;
        artifact.type = "REASONING";
        artifact.parts = List.of(sourceItem);

        LLMClient.StreamedCompletionResponseChunk chunk = new LLMClient.StreamedCompletionResponseChunk();
        chunk.artifacts = List.of(artifact);
        consumer.onStreamChunk(chunk);
    }

    /**
     * An item counts as reasoning when its normalized type is listed or when it has a "reasoning"
     * field, whatever its type.
     */
    private boolean isReasoningContent(String contentType, JsonObject contentObject) {
        String normalizedType = normalizeSnowflakeType(contentType);
        if (REASONING_CONTENT_TYPES.contains(normalizedType)) {
            return true;
        }
        return contentObject.has("reasoning");
    }

    /**
     * Recurses into object-valued fields and returns the first non-empty string found. If a listed
     * field held an empty string, that empty string is returned in place of the raw-JSON fallback.
     * For example, {"delta":""} gives "", which the callers then skip. The final fallback
     * serializes the whole object, so some text is always shown.
     */
    private String extractReasoningText(JsonObject object) {
        String emptyText = null;
        for (String fieldName : REASONING_TEXT_FIELDS) {
            JsonElement fieldValue = object.get(fieldName);
            if (fieldValue == null || fieldValue.isJsonNull()) {
                continue;
            }
            if (fieldValue.isJsonObject()) {
                String nestedText = extractReasoningText(fieldValue.getAsJsonObject());
                if (StringUtils.isNotEmpty(nestedText)) {
                    return nestedText;
                }
            }
            String value = JsonUtils.getOrNullStr(object, fieldName);
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
            emptyText = value;
        }
        if (emptyText != null) {
            return emptyText;
        }

        JsonObject nestedObject = JsonUtils.getAsJsonObjectOrNull(object, "reasoning");
        if (nestedObject != null) {
            String nestedText = extractReasoningText(nestedObject);
            if (StringUtils.isNotEmpty(nestedText)) {
                return nestedText;
            }
        }

        // Fall back to the raw JSON when no text field is found
        return JSON.json(object);
    }

    /**
     * Accepts only JSON numbers, so a string value such as "3" is passed over in favour of the
     * next field name.
     */
    private Integer getFirstInteger(JsonObject object, String... fieldNames) {
        for (String fieldName : fieldNames) {
            JsonElement value = object.get(fieldName);
            if (value != null && !value.isJsonNull() && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                return value.getAsInt();
            }
        }
        return null;
    }

    /**
     * Unparseable data falls back to JSON.toJsonElement on the raw string instead of failing the
     * stream, so the event is still forwarded.
     */
    private JsonElement parseEventPayload(String eventData) {
        try {
            return JSON.parse(eventData, JsonElement.class);
        } catch (Exception e) {
            logger.debugV(e, "Failed to parse Snowflake external agent event payload as JSON");
            return JSON.toJsonElement(eventData);
        }
    }

    /**
     * Lower-cases the type, turns each run of non-alphanumeric characters into "_", and trims one
     * underscore from each end. For example, "response.text.delta" gives "response_text_delta" and
     * "-Thinking-" gives "thinking". A null input gives an empty string.
     */
    private String normalizeSnowflakeType(String snowflakeType) {
        return StringUtils.defaultString(snowflakeType).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_|_$", "");
    }

    /**
     * For example, "response.status" gives the kind "SNOWFLAKE_RESPONSE_STATUS".
     */
    private String toSnowflakeEventKind(String snowflakeEventType) {
        return "SNOWFLAKE_" + normalizeSnowflakeType(snowflakeEventType).toUpperCase(Locale.ROOT);
    }

    /**
     * Sums input and output totals over every entry in metadata.usage.tokens_consumed. For
     * example, entries with input 100 and 50 and output 20 and 30 give prompt 150, completion 50
     * and total 200. With no such array, the footer's token fields are left unchanged.
     */
    private void accumulateUsage(JsonObject response, LLMClient.StreamedCompletionResponseFooter footer) {
        JsonArray tokensConsumed = JsonUtils.getAsJsonArrayOrNull(response, "metadata", "usage", "tokens_consumed");
        if (tokensConsumed == null) {
            return;
        }

        int promptTokens = 0;
        int completionTokens = 0;
        for (JsonElement tokenUsageElement : tokensConsumed) {
            if (!tokenUsageElement.isJsonObject()) {
                continue;
            }
            JsonObject tokenUsage = tokenUsageElement.getAsJsonObject();
            JsonObject inputTokens = JsonUtils.getAsJsonObjectOrNull(tokenUsage, "input_tokens");
            JsonObject outputTokens = JsonUtils.getAsJsonObjectOrNull(tokenUsage, "output_tokens");
            JsonElement inputTotal = inputTokens == null ? null : inputTokens.get("total");
            JsonElement outputTotal = outputTokens == null ? null : outputTokens.get("total");
            if (inputTotal != null && !inputTotal.isJsonNull()) {
                promptTokens += inputTotal.getAsInt();
            }
            if (outputTotal != null && !outputTotal.isJsonNull()) {
                completionTokens += outputTotal.getAsInt();
            }
        }

        footer.promptTokens = promptTokens;
        footer.completionTokens = completionTokens;
        footer.totalTokens = promptTokens + completionTokens;
    }

    /**
     * Empty text is never sent as a chunk; whitespace-only text is.
     */
    private void emitText(String text, LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        if (StringUtils.isNotEmpty(text)) {
            consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.textContent(text));
        }
    }

    private int getNetworkTimeoutMs(SnowflakeExternalAgentConfig config) {
        // Zero or a negative value means the default is used; 60 seconds becomes 60000 ms.
        int networkTimeoutSeconds = config.networkTimeoutSec > 0 ? config.networkTimeoutSec : DEFAULT_NETWORK_TIMEOUT_S;
        return networkTimeoutSeconds * 1000;
    }

    /**
     * Holds the three raw, unencoded name parts; buildRunPath encodes them.
     */
    private record SnowflakeAgentRef(String databaseName, String schemaName, String agentName) {
    }
}
