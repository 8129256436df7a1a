/*
 * Talks to the Salesforce Agentforce agent API over JSON HTTP: it opens a session for an agent,
 * then streams the reply to one text message as server-sent events. The constructor fixes the org
 * endpoint, bearer token and timeouts that every request reuses. streamAgent takes the
 * conversation id that createConversation returns. Each event is parsed and forwarded to the
 * caller's consumer, and an end-of-turn event also sets the footer's finish reason. HTTP failures
 * become a SalesforceAgentAPIException that carries the status code and a sanitized URL with a
 * truncated body.
 */
package com.daltetra.dip.mira.infras.salesforce;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.escape.CharEscapers;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class SalesforceAgentAPIClient extends ExternalJSONAPIClient {
    /**
     * Minimum connect and read timeouts; smaller configured values are raised to these.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 10_000;
    /** Maximum number of characters of the response body included in an {@link IOException}. */
    private static final int MAX_LOGGED_RESPONSE_BODY_CHARS = 4_000;
    /**
     * Every request path is relative to this fixed host, and asInvokeException rebuilds the full
     * URL from it for error messages.
     */
    private static final String AGENT_API_BASE_URL = "https://api.salesforce.com";
    /**
     * The %s is filled with the URI-path-escaped agent id.
     */
    private static final String CREATE_SESSION_PATH_TEMPLATE = "einstein/ai-agent/v1/agents/%s/sessions";
    /**
     * The %s is filled with the URI-path-escaped conversation id.
     */
    private static final String SEND_STREAMING_MESSAGE_PATH_TEMPLATE = "einstein/ai-agent/v1/sessions/%s/messages/stream";
    /**
     * Normalized org URL, sent only inside the session payload's instanceConfig and never used as
     * the request host.
     */
    private final String orgEndpoint;
    private final int connectTimeoutMillis;
    private final int socketTimeoutMillis;

    public SalesforceAgentAPIClient(
        String orgEndpoint,
        ProxySettings proxySettings,
        String accessToken,
        boolean trustAllSSLCertificates,
        int connectTimeoutMs,
        int socketTimeoutMs
    ) {
        // Requests go to the fixed API host; the org URL is checked and kept separately below.
        super(AGENT_API_BASE_URL, null, trustAllSSLCertificates, proxySettings);
        if (StringUtils.isBlank(orgEndpoint)) {
            throw ErrorContext.iae("Missing Salesforce org URL");
        }
        if (StringUtils.isBlank(accessToken)) {
            throw ErrorContext.iae("Missing Salesforce access token");
        }
        this.orgEndpoint = SalesforceHttpClient.normalizeBaseUrl(orgEndpoint);
        // Example: a configured 3000 ms becomes 10000 ms, while 30000 ms is kept as is.
        this.connectTimeoutMillis = Math.max(connectTimeoutMs, DEFAULT_CONNECT_TIMEOUT_MILLIS);
        this.socketTimeoutMillis = Math.max(socketTimeoutMs, DEFAULT_READ_TIMEOUT_MILLIS);
        // These headers go on every request; streamAgent overrides Accept for its streaming call.
        addHeader("Authorization", "Bearer " + accessToken);
        addHeader("Accept", "application/json");
    }

    /**
     * Posts a session request carrying the caller's external session key, the org endpoint and a
     * request for text chunks, then returns the sessionId from the response.
     */
    public SalesforceConversation createConversation(String agentId, UUID externalSessionKey) throws IOException {
        if (StringUtils.isBlank(agentId)) {
            throw ErrorContext.iae("Missing Agentforce agent id");
        }
        if (externalSessionKey == null) {
            throw ErrorContext.iae("Missing Agentforce external session key");
        }
        final JsonObject payload = new JsonObject();
        payload.addProperty("externalSessionKey", externalSessionKey.toString());
        {
            final JsonObject instanceConfig = new JsonObject();
            instanceConfig.addProperty("endpoint", orgEndpoint);
            payload.add("instanceConfig", instanceConfig);
        }
        {
            final JsonObject streamingCapabilities = new JsonObject();
            final JsonArray chunkTypes = new JsonArray();
            // Only text chunks are requested; handleStreamingEvent forwards these as plain text
            // content.
            chunkTypes.add("Text");
            streamingCapabilities.add("chunkTypes", chunkTypes);
            payload.add("streamingCapabilities", streamingCapabilities);
        }

        // Escaping keeps characters such as slashes in the id from changing the request path.
        final String path = String.format(CREATE_SESSION_PATH_TEMPLATE, CharEscapers.escapeUriPath(agentId));
        try {
            final JsonObject conversationJsonObject = postObjectToJSON(path, connectTimeoutMillis, socketTimeoutMillis, JsonObject.class, payload);
            return mapToConversation(agentId, conversationJsonObject);
        } catch (JSONAPIClientException e) {
            // HTTP errors are rethrown with the status code kept and a truncated body.
            throw asInvokeException(e, path);
        }
    }

    /**
     * Sends one text message, then reads events until the decoder returns null, handing each event
     * to handleStreamingEvent. All five arguments are checked before any request is made.
     */
    public void streamAgent(
        String conversationId,
        long sequenceId,
        String text,
        LLMClient.StreamedCompletionResponseConsumer consumer,
        LLMClient.StreamedCompletionResponseFooter footer
    ) throws Exception {
        if (StringUtils.isBlank(conversationId)) {
            throw ErrorContext.iae("Missing Agentforce conversation id");
        }
        if (sequenceId < 0) {
            throw ErrorContext.iae("Message sequenceId must be >= 0");
        }
        if (StringUtils.isBlank(text)) {
            throw ErrorContext.iae("Missing Agentforce message text");
        }
        if (consumer == null) {
            throw ErrorContext.iae("Missing Agentforce stream consumer");
        }
        if (footer == null) {
            throw ErrorContext.iae("Missing Agentforce stream footer");
        }

        final JsonObject payload = new JsonObject();
        {
            final JsonObject message = new JsonObject();
            message.addProperty("sequenceId", sequenceId);
            message.addProperty("type", "Text");
            message.addProperty("text", text);
            payload.add("message", message);
        }

        final String path = String.format(SEND_STREAMING_MESSAGE_PATH_TEMPLATE, CharEscapers.escapeUriPath(conversationId));
        final EntityAndRequest entityAndRequest;
        try {
            // This request asks for an event stream instead of the default JSON Accept header.
            entityAndRequest = postJSONToStreamAndRequest(path, Map.of("Accept", "text/event-stream"), connectTimeoutMillis, socketTimeoutMillis, payload);
        } catch (JSONAPIClientException e) {
            // Only errors raised while opening the request are wrapped this way; errors while
            // reading are handled below.
            throw asInvokeException(e, path);
        }
        try {
            final SSEDecoder decoder = new SSEDecoder(entityAndRequest.entity.getContent());
            try {
                SSEDecoder.HTTPSSEEvent event;
                while ((event = decoder.next()) != null) {
                    handleStreamingEvent(event, consumer, footer);
                }
            } finally {
                // Closes the decoder before the outer finally consumes the entity, even when an
                // event handler throws.
                decoder.close();
            }
        } catch (Exception e) {
            // Every failure during reading, including failure events raised by
            // handleStreamingEvent, becomes a plain Exception naming the conversation, so callers
            // see SalesforceAgentAPIException only for request-level errors.
            throw new Exception(String.format("Failed to respond in conversation %s.", conversationId), e);
        } finally {
            // Always drains the response entity, on success and on failure alike.
            EntityUtils.consume(entityAndRequest.entity);
        }
    }

    /**
     * Blank events are skipped. A missing data object, message or message type aborts the stream
     * by throwing.
     */
    private void handleStreamingEvent(SSEDecoder.HTTPSSEEvent event, LLMClient.StreamedCompletionResponseConsumer consumer, LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
        if (event == null || StringUtils.isBlank(event.data)) {
            return;
        }
        final JsonObject data = JSON.parse(event.data, JsonObject.class);
        if (data == null) {
            throw new Exception("No data found.");
        }
        final JsonObject message = JsonUtils.getAsJsonObjectOrNull(data, "message");
        if (message == null) {
            throw new Exception("No message found in the data.");
        }
        final String messageType = JsonUtils.getOrNullStr(message, "type");
        if (messageType == null) {
            throw new Exception("No message type found in the message.");
        }
        switch (messageType) {
            // These message types end the stream, with the whole message JSON in the error text.
            case "Failure", "ValidationFailureChunk", "Error" -> throw new Exception(String.format("Streaming failed. Reference: %s", JSON.json(message)));
            // A text chunk with a blank message is dropped without any output.
            case "TextChunk" -> {
                final String messageText = JsonUtils.getOrNullStr(message, "message");
                if (StringUtils.isNotBlank(messageText)) {
                    consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.textContent(messageText));
                }
                // Text chunks are only forwarded as text content, not as events
                return;
            }
            // EndOfTurn sets STOP and then falls through, so it is also forwarded as an event.
            case "EndOfTurn" -> footer.finishReason = LLMClient.FinishReason.STOP;
        }
        // Every other type, including unknown ones, becomes an event named from its type, for
        // example "agentforce_EndOfTurn".
        consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.event("agentforce_" + messageType, message));
    }

    /**
     * A blank sessionId throws IllegalStateException rather than IOException, so a caller that
     * catches only IOException will not catch it.
     */
    private SalesforceConversation mapToConversation(String agentId, JsonObject conversationJsonObject) {
        final String conversationId = JsonUtils.getOrNullStr(conversationJsonObject, "sessionId");
        if (StringUtils.isBlank(conversationId)) {
            throw new IllegalStateException(
                String.format("Salesforce Agentforce session response did not contain a session id for agent %s", agentId)
            );
        }
        return new SalesforceConversation(conversationId);
    }

    /**
     * The id is later used as a path segment by streamAgent.
     */
    public record SalesforceConversation(String conversationId) {}

    private SalesforceAgentAPIException asInvokeException(JSONAPIClientException exception, String path) {
        final String requestUrl = AGENT_API_BASE_URL + "/" + path;
        // Strips credentials and query parameters from the URL, passing no extra keys.
        final String sanitizedUri = UrlRedactionUtils.sanitizeUrlCredentialsAndParams(requestUrl, Map.of());
        String responseText = exception.responseText;
        // Example: a 5000-character body keeps its first 4000 characters, followed by "...
        // [truncated]".
        if (exception.responseText != null && exception.responseText.length() > MAX_LOGGED_RESPONSE_BODY_CHARS) {
            responseText = exception.responseText.substring(0, MAX_LOGGED_RESPONSE_BODY_CHARS) + "... [truncated]";
        }
        final IOException cause = ErrorContext.ioef(
            "Salesforce Agentforce request failed with HTTP %d for %s: %s",
            exception.httpCode,
            sanitizedUri,
            responseText
        );
        // The status code is kept as a field, so callers can branch on it without parsing the
        // message.
        return new SalesforceAgentAPIException(exception.httpCode, cause);
    }

    /**
     * Extends IOException, so it is covered by the IOException declared on createConversation. The
     * message is copied from the cause.
     */
    public static class SalesforceAgentAPIException extends IOException {
        public final int httpCode;
        public SalesforceAgentAPIException(int httpCode, IOException cause) {
            super(cause.getMessage(), cause);
            this.httpCode = httpCode;
        }
    }
}
