/*
 * Sends a chat query to an Amazon Bedrock AgentCore agent runtime over a SigV4-signed HTTPS call
 * and relays the reply to a streaming completion consumer. streamQuery checks the config and the
 * connection, builds a JSON body from the chat messages, signs it with the connection's AWS
 * credentials and posts it to the runtime's invocations endpoint. The reply is parsed either as
 * Server-Sent Events or as one buffered body. Each parsed event goes through the flushSsePayload
 * overloads and handleSseEventObject, which stream text deltas at once and record usage in the
 * footer. Final-message or flat-field text waits in a per-call accumulator until the stream ends.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.signer.Aws4Signer;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.signer.params.Aws4SignerParams;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.AbortableInputStream;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.ContentStreamProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.HttpExecuteRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.HttpExecuteResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpFullRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpMethod;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.BedrockAgentCoreControlClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.utils.http.SdkHttpUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance state: every call builds its own request, HTTP client, footer and accumulator.
 */
public class BedrockAgentCoreExternalAgentExecutor implements ExternalAgentExecutor<BedrockAgentCoreExternalAgentConfig> {

    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Accepts both plain JSON and SSE, because the parsing path is chosen afterwards from the
     * response's own Content-Type and, failing that, from the shape of the body.
     */
    private static final String ACCEPT_HEADER = CONTENT_TYPE_JSON + ", text/event-stream";
    /**
     * Signing name used in the SigV4 credential scope; it has to match the service the host
     * belongs to, or the signature is rejected.
     */
    private static final String SERVICE_SIGNING_NAME = "bedrock-agentcore";
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.external-agent.bedrock");

    @Override
    public void streamQuery(DSSAuthCtx authCtx, String contextProjectKey, BedrockAgentCoreExternalAgentConfig config, LLMClient.SingleCompletionQuery query,
            LLMClient.CompletionSettings settings, LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("Missing Bedrock AgentCore external agent configuration");
        }
        if (StringUtils.isBlank(config.connectionName)) {
            throw new IllegalArgumentException("Missing Bedrock connection name");
        }
        if (StringUtils.isBlank(config.agentRuntimeArn)) {
            throw new IllegalArgumentException("Missing Bedrock AgentCore runtime ARN");
        }
        String runtimeIdentifier = config.agentRuntimeArn;

        // Resolved as the calling user, so the credentials and proxy settings used below are those
        // this auth context is allowed to use for the named connection.
        BedrockConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connectionName, BedrockConnection.class);
        // A connection with null params yields a null region and throws just below, so later uses
        // of connection.params can rely on it being non-null.
        String region = connection.params == null ? null : StringUtils.trimToNull(connection.params.region);
        if (region == null) {
            throw new IllegalArgumentException("Missing Bedrock region on connection " + config.connectionName);
        }
        // Only a warning: a region missing from the bundled SDK metadata may still be served, so
        // the call goes ahead.
        if (BedrockAgentCoreControlClient.serviceMetadata().regions().stream().noneMatch(sdkRegion -> region.equals(sdkRegion.id()))) {
            logger.warnV("Bedrock AgentCore runtime region '%s' from connection '%s' is not listed as supported by the embedded AWS SDK metadata. The request will still be attempted.",
                    region, config.connectionName);
        }

        JsonArray messages = new JsonArray();
        String latestUserMessage = null;
        // Messages with a null or blank role, or with blank text, are dropped from the forwarded
        // history. latestUserMessage ends up as the last kept user message in order: for user
        // "hi", assistant "hello", user "bye", the prompt is "bye" and all three go into messages.
        if (query != null && query.messages != null) {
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
                messages.add(messageJson);
                if ("user".equals(message.role)) {
                    latestUserMessage = content;
                }
            }
        }
        if (StringUtils.isBlank(latestUserMessage)) {
            throw new IllegalArgumentException("Bedrock AgentCore external agents require at least one non-empty user message");
        }

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("prompt", latestUserMessage);
        requestBody.add("messages", messages);

        // The same byte array feeds the signer, the Content-Length header and the request body, so
        // all three describe identical bytes.
        byte[] payload = JSON.json(requestBody).getBytes(StandardCharsets.UTF_8);
        // One provider is set on the request that gets signed and passed again at execution, since
        // the executed request carries its content separately from the signed request.
        ContentStreamProvider contentStreamProvider = ContentStreamProvider.fromByteArray(payload);
        String host = String.format("bedrock-agentcore.%s.amazonaws.com", region);

        SdkHttpFullRequest.Builder unsignedRequestBuilder = SdkHttpFullRequest.builder()
                .method(SdkHttpMethod.POST)
                .protocol("https")
                .host(host)
                .encodedPath("/runtimes/" + SdkHttpUtils.urlEncode(runtimeIdentifier) + "/invocations")
                .putHeader("Content-Type", CONTENT_TYPE_JSON)
                .putHeader("Accept", ACCEPT_HEADER)
                .putHeader("Content-Length", Integer.toString(payload.length))
                .contentStreamProvider(contentStreamProvider);

        // With no conversation id each call gets a fresh random session id, so the runtime sees
        // every such turn as a new session.
        String conversationId = ExternalAgentQueryUtils.getConversationId(query);
        // Derive a stable, ASCII-safe session id from the conversation id.
        String runtimeSessionId = StringUtils.isBlank(conversationId)
                ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes(conversationId.getBytes(StandardCharsets.UTF_8)).toString();
        // Added before signing so the header is covered by the signature; a header put on the
        // request after it is signed would not be.
        unsignedRequestBuilder.putHeader("X-Amzn-Bedrock-AgentCore-Runtime-Session-Id", runtimeSessionId);

        String userId = ExternalAgentQueryUtils.getUserId(authCtx, query);
        if (StringUtils.isNotBlank(userId)) {
            unsignedRequestBuilder.putHeader("X-Amzn-Bedrock-AgentCore-Runtime-User-Id", userId);
        }

        // Sign the request with SigV4 using the connection's credentials.
        AwsCredentialsProvider credentialsProvider = connection.getCredentialsProvider(authCtx);
        // Credentials are resolved once per call, and the signature covers the method, host, path,
        // headers added so far and the payload.
        SdkHttpFullRequest signedRequest = Aws4Signer.create().sign(
                unsignedRequestBuilder.build(),
                Aws4SignerParams.builder()
                        .awsCredentials(credentialsProvider.resolveCredentials())
                        .signingName(SERVICE_SIGNING_NAME)
                        .signingRegion(Region.of(region))
                        .build());

        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);
        // A positive per-agent timeout in seconds wins, e.g. 30 becomes 30000 ms. Zero or negative
        // falls back to the connection's query timeout, which is already in milliseconds.
        int queryTimeoutMs = config.networkTimeoutSec > 0 ? config.networkTimeoutSec * 1000 : connection.params.networkSettings.queryTimeoutMS;
        // The client is built per call with the connection's proxy settings and closed by
        // try-with-resources only after the whole body has been consumed.
        try (SdkHttpClient httpClient = awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(), queryTimeoutMs, queryTimeoutMs).build()) {
            HttpExecuteResponse response = httpClient
                    .prepareRequest(HttpExecuteRequest.builder()
                            .request(signedRequest)
                            .contentStreamProvider(contentStreamProvider)
                            .build())
                    .call();

            int statusCode = response.httpResponse().statusCode();
            Optional<AbortableInputStream> responseBody = response.responseBody();
            // On a non-2xx status the body is read whole into the exception message.
            // onStreamStarted has not been called yet, so the consumer sees no partial stream.
            if (statusCode < 200 || statusCode >= 300) {
                throw new IOException(String.format(
                        "Bedrock AgentCore runtime request failed for '%s' with code '%s' and content %s",
                        runtimeIdentifier,
                        statusCode,
                        readResponseBody(responseBody)));
            }

            consumer.onStreamStarted();
            LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
            // STOP is the only finish reason this executor reports. Token counts stay unset unless
            // a metadata event fills them in during parsing.
            footer.finishReason = LLMClient.FinishReason.STOP;

            BedrockAgentCoreResponseAccumulator accumulator = new BedrockAgentCoreResponseAccumulator();
            // With no body the consumer still gets a start and a completion, with no chunks
            // between.
            if (responseBody.isPresent()) {
                try (AbortableInputStream body = responseBody.get()) {
                    consumeResponseBody(response, body, consumer, footer, accumulator);
                }
            }
            consumer.onStreamComplete(footer);
        }
    }

    /**
     * Returns "" when there is no body, so the error message above can always be formatted.
     */
    private String readResponseBody(Optional<AbortableInputStream> responseBody) throws IOException {
        if (responseBody.isEmpty()) {
            return "";
        }
        try (AbortableInputStream body = responseBody.get()) {
            return IOUtils.toString(body, StandardCharsets.UTF_8);
        }
    }

    private void consumeResponseBody(HttpExecuteResponse response,
            AbortableInputStream body,
            LLMClient.StreamedCompletionResponseConsumer consumer,
            LLMClient.StreamedCompletionResponseFooter footer,
            BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        // A text/event-stream Content-Type means the body is parsed line by line as it arrives;
        // anything else is read whole into memory first.
        if (isSseResponse(response)) {
            consumeSseResponse(new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8)), consumer, footer, accumulator);
        } else {
            consumeBufferedResponse(IOUtils.toString(body, StandardCharsets.UTF_8), consumer, footer, accumulator);
        }
    }

    /**
     * Matching is case-insensitive and by substring, so "Text/Event-Stream; charset=utf-8" counts
     * as SSE.
     */
    private boolean isSseResponse(HttpExecuteResponse response) {
        return response.httpResponse().firstMatchingHeader("Content-Type")
                .map(contentType -> contentType.toLowerCase(Locale.ROOT).contains("text/event-stream"))
                .orElse(false);
    }

    /**
     * An empty or whitespace-only body emits nothing, and the consumer simply completes.
     */
    private void consumeBufferedResponse(String responseBody,
            LLMClient.StreamedCompletionResponseConsumer consumer,
            LLMClient.StreamedCompletionResponseFooter footer,
            BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        if (StringUtils.isBlank(responseBody)) {
            return;
        }
        if (looksLikeSseResponse(responseBody)) {
            // Converts CRLF and lone CR into LF before the body is split into lines.
            String normalizedBody = responseBody.replace("\r\n", "\n").replace('\r', '\n');
            consumeSseResponse(new BufferedReader(new StringReader(normalizedBody)), consumer, footer, accumulator);
        } else {
            emitNonSseResponse(responseBody, consumer, accumulator);
        }
    }

    /**
     * Example: "  data: {...}" matches after trimming, and "{...}\ndata: x" matches through the
     * embedded newline check.
     */
    private boolean looksLikeSseResponse(String responseBody) {
        // Detects SSE data frames in bodies that were not served with an SSE Content-Type.
        return StringUtils.trimToEmpty(responseBody).startsWith("data:")
                || responseBody.contains("\ndata:")
                || responseBody.contains("\rdata:");
    }

    /**
     * A blank line ends an event. Consecutive data lines join with "\n", so "data: hello" then
     * "data: world" gives "hello\nworld". Lines starting with ":" are comments. Any other
     * unrecognised line first closes the pending event and is then handled as a payload of its
     * own, which covers bodies made of bare JSON lines.
     */
    private void consumeSseResponse(BufferedReader reader,
            LLMClient.StreamedCompletionResponseConsumer consumer,
            LLMClient.StreamedCompletionResponseFooter footer,
            BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        StringBuilder ssePayload = new StringBuilder();
        String line;
        boolean insideSseEvent = false;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                // A true result means "[DONE]" was seen, so reading stops and the rest of the
                // stream is ignored.
                if (insideSseEvent && flushSsePayload(ssePayload, consumer, footer, accumulator)) {
                    break;
                }
                ssePayload.setLength(0);
                insideSseEvent = false;
                continue;
            }
            if (line.startsWith(":")) {
                continue;
            }
            if (line.startsWith("data:")) {
                insideSseEvent = true;
                // Only one leading space is stripped, so "data:  x" yields " x".
                String dataLine = StringUtils.removeStart(line.substring("data:".length()), " ");
                if (ssePayload.length() > 0) {
                    ssePayload.append('\n');
                }
                ssePayload.append(dataLine);
                continue;
            }
            if (line.startsWith("event:") || line.startsWith("id:") || line.startsWith("retry:")) {
                // These fields carry no text but mark an event as open, so the next blank line
                // flushes whatever data has gathered.
                insideSseEvent = true;
                continue;
            }

            if (insideSseEvent && flushSsePayload(ssePayload, consumer, footer, accumulator)) {
                break;
            }
            ssePayload.setLength(0);
            insideSseEvent = false;

            if (flushSsePayload(line, consumer, footer, accumulator)) {
                break;
            }
        }
        // Flushes a final event that was not followed by a blank line. After a "[DONE]" break the
        // buffer is already empty, so this does nothing. The buffered final text or fallback is
        // emitted only here, after all events.
        flushSsePayload(ssePayload, consumer, footer, accumulator);
        accumulator.emitFallbackIfNeeded(consumer);
    }

    /**
     * Clears the caller's buffer before delegating, so it is empty afterwards whatever the result.
     */
    private boolean flushSsePayload(StringBuilder payload,
            LLMClient.StreamedCompletionResponseConsumer consumer,
            LLMClient.StreamedCompletionResponseFooter footer,
            BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        if (payload.length() == 0) {
            return false;
        }
        String eventData = payload.toString();
        payload.setLength(0);
        return flushSsePayload(eventData, consumer, footer, accumulator);
    }

    private boolean flushSsePayload(String eventData,
            LLMClient.StreamedCompletionResponseConsumer consumer,
            LLMClient.StreamedCompletionResponseFooter footer,
            BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        if (StringUtils.isBlank(eventData)) {
            return false;
        }
        // "[DONE]" must be the whole payload; it ends the stream without being parsed or emitted.
        if ("[DONE]".equals(eventData)) {
            return true;
        }
        handleSseEventData(eventData, consumer, footer, accumulator);
        return false;
    }

    private void handleSseEventData(String eventData,
            LLMClient.StreamedCompletionResponseConsumer consumer,
            LLMClient.StreamedCompletionResponseFooter footer,
            BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        JsonElement parsed;
        try {
            // A parse failure, or any JSON that is not an object, such as an array or a bare
            // string, is dropped without ending the stream.
            parsed = JSON.parse(eventData, JsonElement.class);
        } catch (RuntimeException e) {
            // Ignore malformed/non-JSON SSE fragments.
            return;
        }
        if (parsed == null || parsed.isJsonNull() || !parsed.isJsonObject()) {
            return;
        }
        handleSseEventObject(parsed.getAsJsonObject(), consumer, footer, accumulator);
    }

    /**
     * Three shapes are tried in order, and only the first that matches is handled.
     * {"event":{"contentBlockDelta":{"delta":{"text":"Hi"}}}} streams "Hi" at once.
     * {"message":{"content":[{"text":"A"},{"text":"B"}]}} appends "AB" to the final text, which
     * waits until the end. {"output":"done"} becomes the fallback text.
     */
    private void handleSseEventObject(JsonObject object,
            LLMClient.StreamedCompletionResponseConsumer consumer,
            LLMClient.StreamedCompletionResponseFooter footer,
            BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        if (object.has("event") && object.get("event").isJsonObject()) {
            JsonObject event = object.getAsJsonObject("event");
            if (event.has("contentBlockDelta") && event.get("contentBlockDelta").isJsonObject()) {
                JsonObject contentBlockDelta = event.getAsJsonObject("contentBlockDelta");
                if (contentBlockDelta.has("delta") && contentBlockDelta.get("delta").isJsonObject()) {
                    JsonObject delta = contentBlockDelta.getAsJsonObject("delta");
                    if (delta.has("text") && !delta.get("text").isJsonNull() && delta.get("text").isJsonPrimitive()) {
                        String text = delta.get("text").getAsString();
                        if (text != null && !text.isEmpty()) {
                            accumulator.emittedText = true;
                            consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.textContent(text));
                        }
                    }
                }
            } else if (event.has("metadata") && event.get("metadata").isJsonObject()) {
                // An event object holding neither contentBlockDelta nor metadata is ignored,
                // because the method returns after this branch anyway.
                accumulateUsage(event.getAsJsonObject("metadata"), footer);
            }
            return;
        }

        if (object.has("message") && object.get("message").isJsonObject()) {
            JsonObject message = object.getAsJsonObject("message");
            if (message.has("content") && message.get("content").isJsonArray()) {
                for (JsonElement contentElement : message.getAsJsonArray("content")) {
                    if (!contentElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject content = contentElement.getAsJsonObject();
                    if (content.has("text") && !content.get("text").isJsonNull() && content.get("text").isJsonPrimitive()) {
                        String text = content.get("text").getAsString();
                        if (text != null && !text.isEmpty()) {
                            // Text from several message events is concatenated, not replaced.
                            accumulator.finalMessageText.append(text);
                        }
                    }
                }
            }
            return;
        }

        // Fields are tried in this order, so {"output":"x","text":"y"} keeps "y". A "message"
        // field is only reached here when it is a primitive, since an object was handled above. A
        // later event overwrites an earlier fallback.
        for (String field : new String[] { "text", "output", "response", "answer", "message", "content" }) {
            if (object.has(field) && !object.get(field).isJsonNull() && object.get(field).isJsonPrimitive()) {
                String text = object.get(field).getAsString();
                if (StringUtils.isNotBlank(text)) {
                    accumulator.fallbackText = text;
                    return;
                }
            }
        }
    }

    /**
     * Each count present in the usage object overwrites the footer's value, so the last metadata
     * event wins. An absent or null count leaves the earlier value in place.
     */
    private void accumulateUsage(JsonObject metadata, LLMClient.StreamedCompletionResponseFooter footer) {
        if (!metadata.has("usage") || !metadata.get("usage").isJsonObject()) {
            return;
        }
        JsonObject usage = metadata.getAsJsonObject("usage");
        if (usage.has("inputTokens") && !usage.get("inputTokens").isJsonNull()) {
            footer.promptTokens = usage.get("inputTokens").getAsInt();
        }
        if (usage.has("outputTokens") && !usage.get("outputTokens").isJsonNull()) {
            footer.completionTokens = usage.get("outputTokens").getAsInt();
        }
        if (usage.has("totalTokens") && !usage.get("totalTokens").isJsonNull()) {
            footer.totalTokens = usage.get("totalTokens").getAsInt();
        }
    }

    /**
     * Emits at most one chunk. A JSON string body yields its unquoted value and an object yields
     * its first primitive field from the list. An array, an object with no such field, or a body
     * that is not JSON is emitted as the raw text.
     */
    private void emitNonSseResponse(String responseBody,
            LLMClient.StreamedCompletionResponseConsumer consumer,
            BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        String text = responseBody;
        try {
            JsonElement parsed = JSON.parse(responseBody, JsonElement.class);
            if (parsed != null && !parsed.isJsonNull()) {
                if (parsed.isJsonPrimitive()) {
                    text = parsed.getAsString();
                } else if (parsed.isJsonObject()) {
                    JsonObject object = parsed.getAsJsonObject();
                    for (String field : new String[] { "text", "output", "response", "answer", "message", "content" }) {
                        if (object.has(field) && !object.get(field).isJsonNull() && object.get(field).isJsonPrimitive()) {
                            text = object.get(field).getAsString();
                            break;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Not JSON: emit the raw body.
        }
        if (StringUtils.isNotBlank(text)) {
            consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.textContent(text));
        }
    }

    /**
     * Collects per-call parse state for the SSE path. Precedence at the end is streamed deltas,
     * then final message text, then fallback text.
     */
    private static class BedrockAgentCoreResponseAccumulator {
        private boolean emittedText;
        private String fallbackText;
        private final StringBuilder finalMessageText = new StringBuilder();

        /**
         * Both branches require that no delta was streamed, so a reply sent as deltas and then
         * repeated as a final message is not emitted twice.
         */
        private void emitFallbackIfNeeded(LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
            if (!emittedText && finalMessageText.length() > 0) {
                consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.textContent(finalMessageText.toString()));
            } else if (!emittedText && StringUtils.isNotBlank(fallbackText)) {
                consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.textContent(fallbackText));
            }
        }
    }
}
