/*
 * Sends one user prompt to an Amazon Bedrock Agent runtime endpoint and hands the answer to a
 * streamed-completion consumer. streamQuery checks the config, reads the region and credentials
 * from the named Bedrock connection, and builds and signs a single SigV4 POST. It then calls
 * executeRequest in a retry loop. executeRequest reads either a JSON body or an AWS event stream
 * and turns each payload into text chunks through handleEventStreamMessage, consumeJsonPayload,
 * handlePayloadObject and addChunkBytes. Failures travel as BedrockAgentRuntimeException, an
 * IOException that carries a retryable flag the loop checks, and any failure after the first chunk
 * reaches the consumer is rethrown as non-retryable.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.BedrockAgentClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.utils.http.SdkHttpUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.eventstream.HeaderValue;
import com.daltetra.dss.shadelibawssk2.software.amazon.eventstream.Message;
import com.daltetra.dss.shadelibawssk2.software.amazon.eventstream.MessageDecoder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class BedrockAgentExternalAgentExecutor implements ExternalAgentExecutor<BedrockAgentExternalAgentConfig> {
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_EVENT_STREAM = "application/vnd.amazon.eventstream";
    private static final String ACCEPT_HEADER = CONTENT_TYPE_JSON + ", " + CONTENT_TYPE_EVENT_STREAM;
    private static final String SERVICE_SIGNING_NAME = "bedrock";
    /**
     * Matches each character outside the allowed set, and getSessionId replaces each match with
     * "-", so "conv id#1" becomes "conv-id-1".
     */
    private static final Pattern BEDROCK_SESSION_ID_ALLOWED_CHARS = Pattern.compile("[^0-9a-zA-Z._:-]");
    /**
     * Non-2xx codes in this set make executeRequest's failure retryable (for example 429), while
     * others such as 400 fail at once.
     */
    private static final Set<Integer> RETRYABLE_STATUS_CODES = Set.of(424, 429, 500, 502, 503, 504);
    /**
     * Entries are lowercase with no dashes or underscores. Event-stream error codes are normalized
     * to this form before lookup, and JSON exception field names are only lowercased.
     */
    private static final Set<String> RETRYABLE_EXCEPTION_NAMES = Set.of(
            "badgatewayexception",
            "dependencyfailedexception",
            "internalserverexception",
            "modelnotreadyexception",
            "throttlingexception"
    );
    /**
     * Session ids longer than this are cut and given a hash suffix in getSessionId.
     */
    private static final int MAX_SESSION_ID_LENGTH = 100;

    /**
     * Each config and connection check comes before any network call, so a missing value fails
     * with IllegalArgumentException and never enters the retry loop, which catches only
     * IOException.
     */
    @Override
    public void streamQuery(
            DSSAuthCtx authCtx,
            String contextProjectKey,
            BedrockAgentExternalAgentConfig config,
            LLMClient.SingleCompletionQuery query,
            LLMClient.CompletionSettings settings,
            LLMClient.StreamedCompletionResponseConsumer consumer
    ) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("Missing Bedrock Agent external agent configuration");
        }
        if (StringUtils.isBlank(config.connectionName)) {
            throw new IllegalArgumentException("Missing Bedrock connection name");
        }
        if (StringUtils.isBlank(config.agentId)) {
            throw new IllegalArgumentException("Missing Bedrock agent ID");
        }
        if (StringUtils.isBlank(config.agentAliasId)) {
            throw new IllegalArgumentException("Missing Bedrock agent alias ID");
        }

        var bedrockConnection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connectionName, BedrockConnection.class);
        String region = bedrockConnection.params == null ? null : StringUtils.trimToNull(bedrockConnection.params.region);
        if (region == null) {
            throw new IllegalArgumentException("Missing Bedrock region on connection " + config.connectionName);
        }
        // This only logs a warning, because the host name is built straight from the region string
        // whatever the SDK metadata lists.
        if (BedrockAgentClient.serviceMetadata().regions().stream().noneMatch(sdkRegion -> region.equals(sdkRegion.id()))) {
            logger.warnV(
                    "Bedrock Agent runtime region '%s' from connection '%s' is not listed as supported by the embedded AWS SDK metadata. The request will still be attempted.",
                    region,
                    config.connectionName
            );
        }

        // buildRequestBody throws here, before any request, when there is no non-blank user
        // message.
        JsonObject requestBody = buildRequestBody(query);
        byte[] payload = JSON.json(requestBody).getBytes(StandardCharsets.UTF_8);
        // The same provider goes into the signed request and into every HttpExecuteRequest, so
        // each retry can read the payload bytes again.
        ContentStreamProvider contentStreamProvider = ContentStreamProvider.fromByteArray(payload);

        String host = String.format("bedrock-agent-runtime.%s.amazonaws.com", region);
        SdkHttpFullRequest unsignedRequest = SdkHttpFullRequest.builder()
                .method(SdkHttpMethod.POST)
                .protocol("https")
                .host(host)
                .encodedPath(String.format("/agents/%s/agentAliases/%s/sessions/%s/text",
                        SdkHttpUtils.urlEncode(config.agentId),
                        SdkHttpUtils.urlEncode(config.agentAliasId),
                        SdkHttpUtils.urlEncode(getSessionId(query))))
                .putHeader("Content-Type", CONTENT_TYPE_JSON)
                .putHeader("Accept", ACCEPT_HEADER)
                .putHeader("Content-Length", Integer.toString(payload.length))
                .contentStreamProvider(contentStreamProvider)
                .build();

        AwsCredentialsProvider credentialsProvider = bedrockConnection.getCredentialsProvider(authCtx);
        // Credentials are resolved and the request is signed once, outside the loop, so every
        // retry sends the same signed request.
        SdkHttpFullRequest signedRequest = Aws4Signer.create().sign(
                unsignedRequest,
                Aws4SignerParams.builder()
                        .awsCredentials(credentialsProvider.resolveCredentials())
                        .signingName(SERVICE_SIGNING_NAME)
                        .signingRegion(Region.of(region))
                        .build()
        );

        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);
        // A positive config.networkTimeoutSec wins and is converted to milliseconds (300 becomes
        // 300000); otherwise the connection's queryTimeoutMS is used. The value is passed for both
        // timeout arguments.
        int queryTimeoutMs = config.networkTimeoutSec > 0 ? config.networkTimeoutSec * 1000 : bedrockConnection.params.networkSettings.queryTimeoutMS;
        // try-with-resources closes the client after success, after the last failed attempt, and
        // on interrupt.
        try (SdkHttpClient httpClient = awsClientBrokerService.getHttpClientBuilder(
                bedrockConnection.getProxySettings(),
                queryTimeoutMs,
                queryTimeoutMs
        ).build()) {
            // A negative setting is clamped to 0, which means one attempt. With maxRetries 2,
            // attempts 0, 1 and 2 run, and the failure at attempt 2 is rethrown because 2 >= 2.
            int maxRetries = Math.max(0, bedrockConnection.params.networkSettings.maxRetries);
            int attempt = 0;
            while (true) {
                try {
                    executeRequest(httpClient, signedRequest, contentStreamProvider, config, consumer);
                    return;
                } catch (IOException e) {
                    // Plain I/O failures are retried; runtime errors only when flagged as transient
                    boolean retryable = !(e instanceof BedrockAgentRuntimeException) || ((BedrockAgentRuntimeException) e).retryable;
                    if (attempt >= maxRetries || !retryable) {
                        throw e;
                    }
                    logger.warnV(
                            e,
                            "Bedrock Agent runtime request failed on attempt %d/%d for agent '%s' alias '%s'; retrying",
                            attempt + 1,
                            maxRetries + 1,
                            config.agentId,
                            config.agentAliasId
                    );
                    try {
                        // The backoff is computed with the 1-based number of the attempt that just
                        // failed.
                        Thread.sleep(OnlineLLMUtils.backoffDelay(bedrockConnection.params.networkSettings, attempt + 1));
                    } catch (InterruptedException interruptedException) {
                        // The interrupt flag is restored before rethrowing, which ends the loop
                        // without another attempt.
                        Thread.currentThread().interrupt();
                        throw interruptedException;
                    }
                    attempt++;
                }
            }
        }
    }

    /**
     * Makes one HTTP call and delivers the whole answer: onStreamStarted once, then the chunks in
     * order, then onStreamComplete with a STOP footer.
     */
    private void executeRequest(
            SdkHttpClient httpClient,
            SdkHttpFullRequest signedRequest,
            ContentStreamProvider contentStreamProvider,
            BedrockAgentExternalAgentConfig config,
            LLMClient.StreamedCompletionResponseConsumer consumer
    ) throws Exception {
        HttpExecuteResponse response = httpClient.prepareRequest(
                HttpExecuteRequest.builder()
                        .request(signedRequest)
                        .contentStreamProvider(contentStreamProvider)
                        .build()
        ).call();
        int statusCode = response.httpResponse().statusCode();
        Optional<AbortableInputStream> responseBody = response.responseBody();

        // The error body is read as text for the message, and the status code alone decides
        // whether the failure is retryable.
        if (statusCode < 200 || statusCode >= 300) {
            String errorBody = readResponseBody(responseBody);
            throw new BedrockAgentRuntimeException(String.format(
                    "Bedrock Agent runtime request failed for agent '%s' alias '%s' with code '%s' and content %s",
                    config.agentId,
                    config.agentAliasId,
                    statusCode,
                    errorBody
            ), RETRYABLE_STATUS_CODES.contains(statusCode));
        }

        LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
        footer.finishReason = LLMClient.FinishReason.STOP;

        // A response with no body still starts and completes the stream, with no chunks. Consumer
        // IOExceptions are wrapped as non-retryable so the loop does not deliver again.
        if (responseBody.isEmpty()) {
            try {
                consumer.onStreamStarted();
                consumer.onStreamComplete(footer);
            } catch (IOException e) {
                throw new BedrockAgentRuntimeException(e.getMessage(), false);
            }
            return;
        }

        // A Content-Type containing "json", in any case, selects the buffered JSON path. Any other
        // type, or a missing header, is decoded as an event stream.
        boolean jsonResponse = response.httpResponse().firstMatchingHeader("Content-Type")
                .map(contentType -> contentType.toLowerCase(Locale.ROOT).contains("json"))
                .orElse(false);
        try (AbortableInputStream body = responseBody.get()) {
            if (jsonResponse) {
                List<LLMClient.StreamedCompletionResponseChunk> chunks = new ArrayList<>();
                // The whole JSON body is parsed before the consumer is called, so a parse error or
                // exception field fails before any output and keeps its retryable flag.
                consumeJsonPayload(IOUtils.toString(body, StandardCharsets.UTF_8), chunks);
                try {
                    consumer.onStreamStarted();
                    for (LLMClient.StreamedCompletionResponseChunk chunk : chunks) {
                        consumer.onStreamChunk(chunk);
                    }
                    consumer.onStreamComplete(footer);
                } catch (IOException e) {
                    throw new BedrockAgentRuntimeException(e.getMessage(), false);
                }
                return;
            }

            // Once output has reached the consumer, failures must not be retried
            boolean streamStarted = false;
            // The decoder keeps bytes across reads, so a frame split over two 8192-byte reads is
            // returned only once it is complete.
            MessageDecoder decoder = new MessageDecoder();
            byte[] buffer = new byte[8192];
            try {
                int read;
                while ((read = body.read(buffer)) != -1) {
                    decoder.feed(buffer, 0, read);
                    for (Message decodedMessage : decoder.getDecodedMessages()) {
                        // Chunks are collected per message before delivery, so an error message
                        // throws before any of its own chunks are sent.
                        List<LLMClient.StreamedCompletionResponseChunk> chunks = new ArrayList<>();
                        try {
                            handleEventStreamMessage(decodedMessage, chunks);
                        } catch (BedrockAgentRuntimeException e) {
                            // Before the first chunk, the exception keeps its own retryable flag;
                            // after it, the exception is downgraded so partial output is never
                            // repeated.
                            throw streamStarted ? new BedrockAgentRuntimeException(e.getMessage(), false) : e;
                        }
                        for (LLMClient.StreamedCompletionResponseChunk chunk : chunks) {
                            if (!streamStarted) {
                                streamStarted = true;
                                consumer.onStreamStarted();
                            }
                            consumer.onStreamChunk(chunk);
                        }
                    }
                }
                // A stream that yields no text chunks still receives onStreamStarted before
                // onStreamComplete.
                if (!streamStarted) {
                    streamStarted = true;
                    consumer.onStreamStarted();
                }
                consumer.onStreamComplete(footer);
            } catch (IOException e) {
                // Before any output, a plain read error or a runtime exception passes through
                // unchanged, so the loop can retry it.
                throw streamStarted ? new BedrockAgentRuntimeException(e.getMessage(), false) : e;
            }
        }
    }

    /**
     * Sends only the last user-role message with non-blank text; earlier turns and other roles are
     * dropped. For user "hi", assistant "hello", user "bye", inputText is "bye". For user "a"
     * followed by user " ", it stays "a".
     */
    private JsonObject buildRequestBody(LLMClient.SingleCompletionQuery query) {
        String latestUserMessage = null;
        if (query != null && query.messages != null) {
            for (int i = 0; i < query.messages.size(); i++) {
                LLMClient.ChatMessage message = query.messages.get(i);
                if (message == null || !"user".equals(message.role)) {
                    continue;
                }
                String content = message.getTextEvenIfNotTextOnly();
                if (StringUtils.isNotBlank(content)) {
                    latestUserMessage = content;
                }
            }
        }
        if (StringUtils.isBlank(latestUserMessage)) {
            throw new IllegalArgumentException("Bedrock external agents require at least one non-empty user message");
        }

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("inputText", latestUserMessage);
        JsonObject streamingConfigurations = new JsonObject();
        // Asks the agent to stream its final response instead of returning it in one piece.
        streamingConfigurations.addProperty("streamFinalResponse", true);
        requestBody.add("streamingConfigurations", streamingConfigurations);
        return requestBody;
    }

    /**
     * A conversationId in the query context always maps to the same session id, so turns share one
     * Bedrock session. A missing, null or blank id gives a new random UUID, and so a new session,
     * on each call.
     */
    private String getSessionId(LLMClient.SingleCompletionQuery query) {
        String conversationId = null;
        if (query != null && query.context != null && query.context.has("conversationId") && !query.context.get("conversationId").isJsonNull()) {
            conversationId = query.context.get("conversationId").getAsString();
        }
        if (StringUtils.isBlank(conversationId)) {
            return UUID.randomUUID().toString();
        }

        // Map the conversation id onto the characters and length accepted for Bedrock session ids
        String normalized = BEDROCK_SESSION_ID_ALLOWED_CHARS.matcher(conversationId.trim()).replaceAll("-");
        // Dashes at either end are stripped, so "#abc#" becomes "-abc-" and then "abc".
        normalized = StringUtils.strip(normalized, "-");
        // Ids shorter than 2 characters after cleaning, such as "x" or "###", become "session-"
        // plus a name-based UUID of the raw id. That is 44 characters, always the same for the
        // same id.
        if (normalized.length() < 2) {
            normalized = "session-" + UUID.nameUUIDFromBytes(conversationId.getBytes(StandardCharsets.UTF_8));
        }
        if (normalized.length() <= MAX_SESSION_ID_LENGTH) {
            return normalized;
        }

        // The suffix is the first 12 hex digits of the name-based UUID. prefixLength is 100 - 12 -
        // 1 = 87, so the result is 87 + 1 + 12 = 100 characters, and long ids that share their
        // first 87 characters still differ.
        String suffix = UUID.nameUUIDFromBytes(conversationId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 12);
        int prefixLength = MAX_SESSION_ID_LENGTH - suffix.length() - 1;
        return normalized.substring(0, prefixLength) + "-" + suffix;
    }

    /**
     * Returns "" when there is no body, and closes the stream after reading it.
     */
    private String readResponseBody(Optional<AbortableInputStream> responseBody) throws IOException {
        if (responseBody.isEmpty()) {
            return "";
        }
        try (AbortableInputStream body = responseBody.get()) {
            return IOUtils.toString(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * "exception" and "error" message types throw; any other message has its payload parsed as
     * JSON chunks.
     */
    private void handleEventStreamMessage(
            Message message,
            List<LLMClient.StreamedCompletionResponseChunk> chunks
    ) throws IOException {
        Map<String, HeaderValue> headers = message.getHeaders();
        String messageType = getHeaderString(headers, ":message-type");
        String eventType = getHeaderString(headers, ":event-type");
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);

        if ("exception".equals(messageType) || "error".equals(messageType)) {
            String errorCode = getHeaderString(headers, ":error-code");
            String errorMessage = getHeaderString(headers, ":error-message");
            // The error code falls back to the event type. A blank code with event type
            // "Throttling_Exception" normalizes to "throttlingexception", which is retryable.
            String effectiveErrorCode = StringUtils.defaultIfBlank(errorCode, eventType);
            boolean retryable = StringUtils.isNotBlank(effectiveErrorCode)
                    && RETRYABLE_EXCEPTION_NAMES.contains(effectiveErrorCode.replace("-", "").replace("_", "").toLowerCase(Locale.ROOT));
            throw new BedrockAgentRuntimeException(String.format(
                    "Bedrock Agent runtime returned %s: %s",
                    StringUtils.defaultIfBlank(effectiveErrorCode, "an exception"),
                    StringUtils.defaultIfBlank(errorMessage, payload)
            ), retryable);
        }

        // Blank payloads, such as those of control frames, add nothing and are not parsed.
        if (StringUtils.isBlank(payload)) {
            return;
        }
        consumeJsonPayload(payload, chunks);
    }

    /**
     * Returns null when the header is absent, which the callers treat as blank.
     */
    private String getHeaderString(Map<String, HeaderValue> headers, String key) {
        HeaderValue header = headers.get(key);
        return header == null ? null : header.getString();
    }

    /**
     * Accepts a JSON null (nothing added), an array (only its object items are handled) or a
     * single object. Other top-level primitives are ignored.
     */
    private void consumeJsonPayload(String payload, List<LLMClient.StreamedCompletionResponseChunk> chunks) throws IOException {
        JsonElement parsed = JSON.parse(payload, JsonElement.class);
        if (parsed == null || parsed.isJsonNull()) {
            return;
        }
        if (parsed.isJsonArray()) {
            for (JsonElement item : parsed.getAsJsonArray()) {
                if (item.isJsonObject()) {
                    handlePayloadObject(item.getAsJsonObject(), chunks);
                }
            }
            return;
        }
        if (parsed.isJsonObject()) {
            handlePayloadObject(parsed.getAsJsonObject(), chunks);
        }
    }

    /**
     * Checks a nested "chunk" object first, then a top-level "bytes" field, then the listed
     * exception fields in order. An object that matches none of these adds nothing.
     */
    private void handlePayloadObject(JsonObject object, List<LLMClient.StreamedCompletionResponseChunk> chunks) throws IOException {
        if (object.has("chunk") && object.get("chunk").isJsonObject()) {
            addChunkBytes(object.getAsJsonObject("chunk"), chunks);
            return;
        }
        if (object.has("bytes")) {
            addChunkBytes(object, chunks);
            return;
        }

        for (String exceptionField : new String[]{
                "accessDeniedException",
                "badGatewayException",
                "conflictException",
                "dependencyFailedException",
                "internalServerException",
                "modelNotReadyException",
                "resourceNotFoundException",
                "serviceQuotaExceededException",
                "throttlingException",
                "validationException"
        }) {
            if (object.has(exceptionField) && !object.get(exceptionField).isJsonNull()) {
                // The camelCase field is only lowercased, so "throttlingException" matches and is
                // retryable, while "validationException" is not.
                boolean retryable = RETRYABLE_EXCEPTION_NAMES.contains(exceptionField.toLowerCase(Locale.ROOT));
                throw new BedrockAgentRuntimeException("Bedrock Agent runtime returned " + exceptionField + ": " + object.get(exceptionField), retryable);
            }
        }
    }

    /**
     * "bytes" holds Base64-encoded UTF-8 text. A missing, null, non-primitive or blank value is
     * ignored, and empty decoded text adds no chunk.
     */
    private void addChunkBytes(JsonObject chunk, List<LLMClient.StreamedCompletionResponseChunk> chunks) {
        if (!chunk.has("bytes") || chunk.get("bytes").isJsonNull() || !chunk.get("bytes").isJsonPrimitive()) {
            return;
        }
        String encodedBytes = chunk.get("bytes").getAsString();
        if (StringUtils.isBlank(encodedBytes)) {
            return;
        }
        // Base64.getDecoder throws IllegalArgumentException on invalid input. That is not an
        // IOException, so the retry loop does not catch it.
        String text = new String(Base64.getDecoder().decode(encodedBytes), StandardCharsets.UTF_8);
        if (StringUtils.isNotEmpty(text)) {
            chunks.add(LLMClient.StreamedCompletionResponseChunk.textContent(text));
        }
    }

    /**
     * Extending IOException lets runtime errors share the retry loop's catch with plain I/O
     * errors, and the loop reads the retryable field directly.
     */
    private static class BedrockAgentRuntimeException extends IOException {
        private final boolean retryable;

        private BedrockAgentRuntimeException(String message, boolean retryable) {
            super(message);
            this.retryable = retryable;
        }
    }

    /**
     * Static, so it is set at class load before any method logs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.external-agent.bedrock");
}
