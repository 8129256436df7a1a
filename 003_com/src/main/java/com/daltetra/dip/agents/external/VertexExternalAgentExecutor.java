/*
 * Sends a chat query to a Vertex AI reasoning engine over HTTP and relays the streamed reply to a
 * completion consumer. streamQuery validates the config and resolves the named connection's Google
 * credentials and proxy. For ADK agents it first makes sure that a session derived from the
 * conversation id exists. It then posts a framework-specific JSON body and reads the response as
 * server-sent events or bare JSON lines. Each event becomes text chunks, and its token usage is
 * summed into one footer that the consumer receives after onStreamStarted and the chunks.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.agents.external.VertexExternalAgentConfig.VertexAgentFramework;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.AbstractHttpContent;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.GenericUrl;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequest;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpResponse;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpResponseException;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.dss.shadelibgcp.com.google.auth.http.HttpCredentialsAdapter;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * No per-query state is kept in instance fields; everything a call needs is passed from method to
 * method, and the only field is the static logger.
 */
public class VertexExternalAgentExecutor implements ExternalAgentExecutor<VertexExternalAgentConfig> {

    /**
     * OAuth scope that is attached only when the credentials report that they need scoping before
     * use.
     */
    private static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
    /**
     * Upper bound for derived session ids; getSessionId cuts longer ids down to exactly this many
     * characters.
     */
    private static final int MAX_SESSION_ID_LENGTH = 63;

    @Override
    public void streamQuery(DSSAuthCtx authCtx, String contextProjectKey, VertexExternalAgentConfig config,
            SingleCompletionQuery query,
            CompletionSettings settings,
            StreamedCompletionResponseConsumer consumer) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("Missing Vertex external agent configuration");
        }
        if (StringUtils.isBlank(config.connectionName)) {
            throw new IllegalArgumentException("Missing Vertex connection name");
        }
        if (StringUtils.isBlank(config.region)) {
            throw new IllegalArgumentException("Missing Vertex region");
        }
        // The resource name is null unless project, region and engine id are all non-blank, so
        // this check catches a missing project or engine id.
        if (StringUtils.isBlank(getReasoningEngineResourceName(config))) {
            throw new IllegalArgumentException("Missing Vertex project, region, or reasoning engine ID");
        }
        VertexAIModelDeploymentConnection connection =
                ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connectionName, VertexAIModelDeploymentConnection.class);
        GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        if (credentials.createScopedRequired()) {
            credentials = credentials.createScoped(new String[]{CLOUD_PLATFORM_SCOPE});
        }
        NetHttpTransport transport = ProxyUtils.getNetHttpTransport(connection.getProxySettings());
        // Every request built from this factory, including the session lookups and creation, is
        // signed with these credentials and goes through the connection's proxy transport.
        HttpRequestFactory requestFactory = transport.createRequestFactory(new HttpCredentialsAdapter(credentials));
        GenericUrl url = new GenericUrl(String.format(
                "https://%s-aiplatform.googleapis.com/v1/%s:streamQuery?alt=sse",
                config.region,
                getReasoningEngineResourceName(config)));
        url.put("alt", "sse");
        String conversationId = ExternalAgentQueryUtils.getConversationId(query);
        String userId = ExternalAgentQueryUtils.getUserId(authCtx, query);
        // The session id depends only on the conversation id, so queries in the same conversation
        // map to the same ADK session; with no conversation id it is null and no session is used.
        String sessionId = getSessionId(conversationId);
        // Only ADK agents need the session to exist before the query; LangChain agents receive the
        // message history in the body instead.
        if (config.framework == VertexAgentFramework.ADK && sessionId != null) {
            ensureSessionExists(requestFactory, config, sessionId, userId);
        }
        JsonObject body = buildRequestBody(config, query, userId, sessionId);
        logger.infoV("Streaming Vertex external agent query to %s", getReasoningEngineResourceName(config));
        HttpRequest request = requestFactory.buildPostRequest(url, new JsonHttpContent(body));
        // Example: networkTimeoutSec = 10 gives 10000 ms for both connect and read; 120 gives a
        // 30000 ms connect cap and a 120000 ms read; 0 gives 30000 ms connect and a read timeout
        // of 0.
        int networkTimeoutMs = config.networkTimeoutSec > 0 ? config.networkTimeoutSec * 1000 : 0;
        request.setConnectTimeout(networkTimeoutMs > 0 ? Math.min(30000, networkTimeoutMs) : 30000);
        request.setReadTimeout(networkTimeoutMs);
        HttpResponse response = null;
        // Starts as STOP; any event carrying finish_reason overwrites it, and token counts from
        // events are summed into this footer while streaming.
        StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
        footer.finishReason = FinishReason.STOP;
        try {
            response = request.execute();
            if (!response.isSuccessStatusCode()) {
                // The body is read before the exception is built so the server's error text
                // travels inside it; onStreamStarted is then never called.
                String responseBody = response.parseAsString();
                throw toHttpException(response, responseBody);
            }
            consumer.onStreamStarted();
            consumeStreamingResponse(config, response, consumer, footer);
        } finally {
            if (response != null) {
                response.disconnect();
            }
        }
        // Reached only when nothing was thrown, so the consumer sees completion only after a
        // successful stream, with the final finish reason and usage totals.
        consumer.onStreamComplete(footer);
    }

    /**
     * Example shapes: ADK produces
     * {"class_method":"async_stream_query","input":{"user_id":…,"session_id":…,"message":…}}, with
     * user_id and session_id left out when absent. LangChain produces
     * {"input":{"input":{"input":[messages]}}}.
     */
    private JsonObject buildRequestBody(VertexExternalAgentConfig config, SingleCompletionQuery query, @Nullable String userId, @Nullable String sessionId) {
        JsonObject body = new JsonObject();
        JsonObject input = new JsonObject();
        if (config.framework == VertexAgentFramework.ADK) {
            body.addProperty("class_method", "async_stream_query");
            if (StringUtils.isNotBlank(userId)) {
                input.addProperty("user_id", userId);
            }
            if (sessionId != null) {
                input.addProperty("session_id", sessionId);
            }
            // ADK sends only the latest user message, not the conversation history.
            input.addProperty("message", ExternalAgentQueryUtils.getLatestUserMessage(query, "Vertex ADK agents require a non-empty user message"));
        } else {
            JsonObject nestedInput = new JsonObject();
            nestedInput.add("input", buildLangchainMessages(query));
            input.add("input", nestedInput);
        }
        body.add("input", input);
        return body;
    }

    /**
     * Keeps only user, assistant and system messages with non-blank text, preserving their order.
     * Example: [system "Be brief", tool "x", user "Hi"] becomes [{role:system,type:text,text:"Be
     * brief"},{role:user,type:text,text:"Hi"}].
     */
    private JsonArray buildLangchainMessages(SingleCompletionQuery query) {
        JsonArray agentMessages = new JsonArray();
        for (ChatMessage message : query.messages) {
            if (message == null || message.role == null) {
                continue;
            }
            if (!(("user".equals(message.role)) || ("assistant".equals(message.role)) || ("system".equals(message.role)))) {
                continue;
            }
            // Messages that are not text-only still contribute whatever text they carry; a message
            // whose text is blank is dropped entirely.
            String text = message.getTextEvenIfNotTextOnly();
            if (StringUtils.isBlank(text)) {
                continue;
            }
            JsonObject agentMessage = new JsonObject();
            agentMessage.addProperty("role", message.role);
            agentMessage.addProperty("type", "text");
            agentMessage.addProperty("text", text);
            agentMessages.add(agentMessage);
        }
        return agentMessages;
    }

    /**
     * An event may hold one JSON value or an array of them; each array element is handled as if it
     * were its own event, and a JSON null is ignored.
     */
    private void handleSseEvent(VertexExternalAgentConfig config, String eventData, StreamedCompletionResponseConsumer consumer, StreamedCompletionResponseFooter footer) throws Exception {
        JsonElement parsed = JSON.parse(eventData, JsonElement.class);
        if (parsed == null || parsed.isJsonNull()) {
            return;
        }
        JsonArray items = parsed.isJsonArray() ? parsed.getAsJsonArray() : null;
        if (items != null) {
            for (JsonElement item : items) {
                handleParsedEvent(config, item, consumer, footer);
            }
        } else {
            handleParsedEvent(config, parsed, consumer, footer);
        }
    }

    /**
     * Reads the response as server-sent events; lines that are not SSE fields are handled as standalone payloads.
     */
    private void consumeStreamingResponse(VertexExternalAgentConfig config, HttpResponse response, StreamedCompletionResponseConsumer consumer, StreamedCompletionResponseFooter footer) throws Exception {
        // Lines are decoded as UTF-8 and handled one at a time, so chunks reach the consumer as
        // soon as each event is complete rather than after the whole body arrives.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getContent(), StandardCharsets.UTF_8))) {
            StringBuilder ssePayload = new StringBuilder();
            boolean insideSseEvent = false;
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line ends an SSE event: its accumulated data is dispatched, and a [DONE]
                // payload stops reading immediately.
                if (line.isEmpty()) {
                    if (insideSseEvent && flushStreamingPayload(config, ssePayload, consumer, footer)) {
                        return;
                    }
                    ssePayload.setLength(0);
                    insideSseEvent = false;
                    continue;
                }
                // SSE comment lines, often used as keep-alives, carry no data.
                if (line.startsWith(":")) {
                    continue;
                }
                if (line.startsWith("data:")) {
                    insideSseEvent = true;
                    // Several data lines in one event are joined with newlines before parsing, so
                    // a JSON value split across lines is parsed as one.
                    appendSseDataLine(ssePayload, line.substring("data:".length()));
                    continue;
                }
                // These fields only mark that an event has begun; their values are not used.
                if (line.startsWith("event:") || line.startsWith("id:") || line.startsWith("retry:")) {
                    insideSseEvent = true;
                    continue;
                }
                // A line that is not an SSE field ends any pending event, and the line itself is
                // then parsed as a standalone JSON payload; this supports servers that stream
                // newline-delimited JSON without SSE framing.
                if (insideSseEvent && flushStreamingPayload(config, ssePayload, consumer, footer)) {
                    return;
                }
                ssePayload.setLength(0);
                insideSseEvent = false;
                if (flushStreamingPayload(config, line, consumer, footer)) {
                    return;
                }
            }
            // Dispatches data still buffered when the stream ends without a closing blank line.
            flushStreamingPayload(config, ssePayload, consumer, footer);
        }
    }

    /**
     * Drops one leading space after "data:" and adds a newline between data lines. Example: "data:
     * {\"a\":" then "data: 1}" buffers "{\"a\":\n1}".
     */
    private void appendSseDataLine(StringBuilder ssePayload, String dataLine) {
        String normalized = StringUtils.removeStart(dataLine, " ");
        if (ssePayload.length() > 0) {
            ssePayload.append('\n');
        }
        ssePayload.append(normalized);
    }

    /**
     * Clears the buffer before dispatching, so a payload is never handled twice even if handling
     * throws; an empty buffer returns false without doing anything.
     */
    private boolean flushStreamingPayload(VertexExternalAgentConfig config, StringBuilder payload, StreamedCompletionResponseConsumer consumer, StreamedCompletionResponseFooter footer) throws Exception {
        if (payload.length() == 0) {
            return false;
        }
        String eventData = payload.toString();
        payload.setLength(0);
        return flushStreamingPayload(config, eventData, consumer, footer);
    }

    /**
     * Returns true only for the literal [DONE] marker, which tells the caller to stop reading;
     * blank payloads are skipped and everything else is parsed.
     */
    private boolean flushStreamingPayload(VertexExternalAgentConfig config, String eventData, StreamedCompletionResponseConsumer consumer, StreamedCompletionResponseFooter footer) throws Exception {
        if (StringUtils.isBlank(eventData)) {
            return false;
        }
        if ("[DONE]".equals(eventData)) {
            return true;
        }
        handleSseEvent(config, eventData, consumer, footer);
        return false;
    }

    /**
     * Non-object items are ignored.
     */
    private void handleParsedEvent(VertexExternalAgentConfig config, JsonElement item, StreamedCompletionResponseConsumer consumer, StreamedCompletionResponseFooter footer) throws Exception {
        if (!item.isJsonObject()) {
            return;
        }
        JsonObject obj = item.getAsJsonObject();
        // Usage and finish reason are read before any text, so events that carry only metadata
        // still count.
        accumulateUsage(obj, footer);
        if (config.framework == VertexAgentFramework.ADK) {
            // ADK events normally carry text in content.parts; each part's text is emitted in
            // order, and a top-level text field is used only when there are no parts.
            JsonObject content = obj.has("content") && obj.get("content").isJsonObject() ? obj.getAsJsonObject("content") : null;
            JsonArray parts = content != null && content.has("parts") && content.get("parts").isJsonArray()
                    ? content.getAsJsonArray("parts")
                    : null;
            if (parts != null) {
                for (JsonElement partElt : parts) {
                    if (!partElt.isJsonObject()) {
                        continue;
                    }
                    JsonObject part = partElt.getAsJsonObject();
                    if (part.has("text") && !part.get("text").isJsonNull()) {
                        emitText(part.get("text").getAsString(), consumer);
                    }
                }
            } else if (obj.has("text") && !obj.get("text").isJsonNull()) {
                emitText(obj.get("text").getAsString(), consumer);
            }
        } else if (obj.has("output") && !obj.get("output").isJsonNull()) {
            JsonElement output = obj.get("output");
            // A string output is emitted as-is; an object or array output is serialized back to
            // JSON text, e.g. {"output":{"answer":"x"}} emits {"answer":"x"}.
            emitText(output.isJsonPrimitive() ? output.getAsString() : JSON.json(output), consumer);
        }
    }

    /**
     * The finish reason is overwritten by the latest event that has one, while token counts add up
     * across events. Completion tokens count candidate and thought tokens together. Example:
     * events with prompt 10, candidates 5, thoughts 2, then candidates 3 end with prompt 10,
     * completion 10, total unset.
     */
    private void accumulateUsage(JsonObject obj, StreamedCompletionResponseFooter footer) {
        if (obj.has("finish_reason") && !obj.get("finish_reason").isJsonNull()) {
            footer.finishReason = FinishReasonResponseAdapter.adapt(obj.get("finish_reason").getAsString());
        }
        if (!obj.has("usage_metadata") || !obj.get("usage_metadata").isJsonObject()) {
            return;
        }
        JsonObject usage = obj.getAsJsonObject("usage_metadata");
        footer.promptTokens = safeAdd(footer.promptTokens, getInteger(usage, "prompt_token_count"));
        footer.completionTokens = safeAdd(
                footer.completionTokens,
                safeAdd(getInteger(usage, "candidates_token_count"), getInteger(usage, "thoughts_token_count")));
        footer.totalTokens = safeAdd(footer.totalTokens, getInteger(usage, "total_token_count"));
    }

    /**
     * Null means the key is absent or JSON null, so callers can tell "not reported" apart from
     * zero.
     */
    private @Nullable Integer getInteger(JsonObject obj, String key) {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return null;
        }
        return obj.get(key).getAsInt();
    }

    /**
     * Null stands for "not reported": null plus null stays null, null plus 4 gives 4, and 3 plus 4
     * gives 7. A footer count therefore stays null until some event reports that count.
     */
    private @Nullable Integer safeAdd(@Nullable Integer left, @Nullable Integer right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return left + right;
    }

    private void emitText(String text, StreamedCompletionResponseConsumer consumer) throws Exception {
        // Empty chunks never reach the consumer. Whitespace-only chunks are relayed.
        if (StringUtils.isEmpty(text)) {
            return;
        }
        consumer.onStreamChunk(StreamedCompletionResponseChunk.textContent(text));
    }

    /**
     * Example: project p1, region us-central1 and engine 42 give
     * projects/p1/locations/us-central1/reasoningEngines/42.
     */
    private String getReasoningEngineResourceName(VertexExternalAgentConfig config) {
        if (StringUtils.isBlank(config.projectId) || StringUtils.isBlank(config.reasoningEngineId) || StringUtils.isBlank(config.region)) {
            return null;
        }
        return String.format("projects/%s/locations/%s/reasoningEngines/%s", config.projectId, config.region, config.reasoningEngineId);
    }

    /**
     * Derives a session id from the conversation id; ids that are too long are truncated and
     * suffixed with a hash of the original conversation id.
     */
    private @Nullable String getSessionId(@Nullable String conversationId) {
        if (StringUtils.isBlank(conversationId)) {
            return null;
        }
        // Lowercases, turns each character outside a-z, 0-9 and hyphen into a hyphen, and
        // collapses runs of hyphens. Example: "Conv_ABC  123" becomes "conv-abc-123"; an id made
        // only of symbols falls back to "conversation".
        String normalized = conversationId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-").replaceAll("-+", "-");
        normalized = StringUtils.strip(normalized, "-");
        if (StringUtils.isBlank(normalized)) {
            normalized = "conversation";
        }
        if (normalized.length() <= MAX_SESSION_ID_LENGTH) {
            return normalized;
        }
        // The suffix is the first 12 hex digits of a name-based UUID of the raw conversation id,
        // so the same id always gives the same session id and differing long ids that share a
        // prefix are still told apart.
        String suffix = UUID.nameUUIDFromBytes(conversationId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 12);
        // 63 - 12 - 1 = 50 prefix characters, plus a hyphen and the 12-character suffix, totals
        // exactly 63.
        int prefixLength = MAX_SESSION_ID_LENGTH - suffix.length() - 1;
        return normalized.substring(0, prefixLength) + "-" + suffix;
    }

    /**
     * Order matters: check, then create, then poll. Creation may not be visible at once, and the
     * query must not be sent before the session can be read back.
     */
    private void ensureSessionExists(HttpRequestFactory requestFactory, VertexExternalAgentConfig config, String sessionId, String userId) throws Exception {
        if (sessionExists(requestFactory, config, sessionId)) {
            return;
        }
        createSession(requestFactory, config, sessionId, userId);
        waitUntilSessionExists(requestFactory, config, sessionId);
    }

    private boolean sessionExists(HttpRequestFactory requestFactory, VertexExternalAgentConfig config, String sessionId) throws Exception {
        GenericUrl url = new GenericUrl(String.format(
                "https://%s-aiplatform.googleapis.com/v1beta1/%s/sessions/%s",
                config.region,
                getReasoningEngineResourceName(config),
                sessionId));
        HttpRequest request = requestFactory.buildGetRequest(url);
        // Error statuses are returned instead of thrown, so a 404 can be read as "no session yet".
        request.setThrowExceptionOnExecuteError(false);
        HttpResponse response = null;
        try {
            response = request.execute();
            if (response.isSuccessStatusCode()) {
                return true;
            }
            // Any failure other than 404, such as a permission error, is raised with the response
            // body rather than treated as a missing session.
            if (response.getStatusCode() != 404) {
                throw toHttpException(response, response.parseAsString());
            }
            return false;
        } finally {
            if (response != null) {
                response.disconnect();
            }
        }
    }

    private void createSession(HttpRequestFactory requestFactory, VertexExternalAgentConfig config, String sessionId, String userId) throws Exception {
        GenericUrl url = new GenericUrl(String.format(
                "https://%s-aiplatform.googleapis.com/v1beta1/%s/sessions",
                config.region,
                getReasoningEngineResourceName(config)));
        // The caller-chosen id is passed as a query parameter, so the session gets the derived id
        // instead of one assigned by the server.
        url.put("sessionId", sessionId);
        JsonObject body = new JsonObject();
        body.addProperty("userId", userId);
        HttpRequest request = requestFactory.buildPostRequest(url, new JsonHttpContent(body));
        request.setThrowExceptionOnExecuteError(false);
        HttpResponse response = null;
        try {
            response = request.execute();
            // A 409 conflict is accepted, since it means the session already exists, for example
            // when created by a concurrent query in the same conversation.
            if (!response.isSuccessStatusCode() && response.getStatusCode() != 409) {
                throw toHttpException(response, response.parseAsString());
            }
        } finally {
            if (response != null) {
                response.disconnect();
            }
        }
    }

    private void waitUntilSessionExists(HttpRequestFactory requestFactory, VertexExternalAgentConfig config, String sessionId) throws Exception {
        // Polls up to 10 times with 200 ms sleeps in between, so it waits about 2 seconds before
        // giving up.
        for (int i = 0; i < 10; i++) {
            if (sessionExists(requestFactory, config, sessionId)) {
                return;
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("Vertex session creation did not complete for session_id=" + sessionId);
    }

    /**
     * Wraps the status, message and headers, and puts the raw body under responseBody in the
     * exception content as JSON, e.g. {"responseBody":"..."}.
     */
    private HttpResponseException toHttpException(HttpResponse response, String responseBody) {
        Map<String, Object> details = new HashMap<>();
        details.put("responseBody", responseBody);
        return new HttpResponseException.Builder(response.getStatusCode(), response.getStatusMessage(), response.getHeaders())
                .setContent(JSON.json(details))
                .build();
    }

    /**
     * Request body that is serialized to JSON once, at construction, and written as UTF-8 bytes
     * each time the request is sent.
     */
    private static class JsonHttpContent extends AbstractHttpContent {

        private final String data;

        private JsonHttpContent(Object data) {
            super("application/json; charset=UTF-8");
            this.data = new Gson().toJson(data);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.external-agent.vertex");
}
