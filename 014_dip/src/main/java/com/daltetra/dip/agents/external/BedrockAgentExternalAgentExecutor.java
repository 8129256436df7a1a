/*
 * Sends the latest user message to an Amazon Bedrock agent alias as a SigV4-signed HTTPS POST and
 * relays the reply to a streaming consumer as text chunks. streamQuery validates the config and
 * builds the body and session path once. It then loops over attempts, signing the request and
 * calling executeRequest on each pass. executeRequest reads either a whole JSON body or an AWS
 * event stream, turning base64 "bytes" fields into chunks through handleEventStreamMessage,
 * consumeJsonPayload, handlePayloadObject and addChunkBytes. Failures surface as
 * BedrockAgentRuntimeException with a retry flag, and once the consumer has seen the stream start,
 * a failure is marked non-retryable so output is not replayed.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockAgentsConnection;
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

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.external-agent.bedrock");
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_EVENT_STREAM = "application/vnd.amazon.eventstream";
    private static final String ACCEPT_HEADER = CONTENT_TYPE_JSON + ", " + CONTENT_TYPE_EVENT_STREAM;
    private static final String SERVICE_SIGNING_NAME = "bedrock";
    /**
     * Negated class: it matches each character other than ASCII letters, digits, '.', '_', ':' and
     * '-', and getSessionId replaces each match with '-'.
     */
    private static final Pattern BEDROCK_SESSION_ID_ALLOWED_CHARS = Pattern.compile("[^0-9a-zA-Z._:-]");
    /**
     * These HTTP statuses are treated as retryable regardless of what OnlineLLMUtils.retryRequired
     * decides for the network settings.
     */
    private static final Set<Integer> RETRYABLE_STATUS_CODES = Set.of(424, 429, 500, 502, 503, 504);
    /**
     * Entries are lowercase with no separators. Error codes are normalized the same way before
     * lookup, so "throttling_exception" and "ThrottlingException" both match.
     */
    private static final Set<String> RETRYABLE_EXCEPTION_NAMES = Set.of(
        "badgatewayexception",
        "dependencyfailedexception",
        "internalserverexception",
        "modelnotreadyexception",
        "throttlingexception"
    );
    /**
     * Upper bound on the session id; longer ids are cut to fit and given a hash suffix.
     */
    private static final int MAX_SESSION_ID_LENGTH = 100;

    private final BedrockAgentsConnection connection;
    /**
     * Supplies the default timeout, the retry count, the status retry rule and the backoff used
     * between attempts.
     */
    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;

    public BedrockAgentExternalAgentExecutor(BedrockAgentsConnection connection, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        this.connection = connection;
        this.networkSettings = networkSettings;
    }

    @Override
    public void streamQuery(
        DSSAuthCtx authCtx,
        String contextProjectKey,
        BedrockAgentExternalAgentConfig config,
        LLMClient.SingleCompletionQuery query,
        LLMClient.CompletionSettings settings,
        LLMClient.StreamedCompletionResponseConsumer consumer
    ) throws Exception {
        // These checks throw IllegalArgumentException, which is not an IOException, so they fail
        // at once with no retry.
        if (config == null) throw new IllegalArgumentException("Missing Bedrock Agents Classic external agent configuration");
        if (StringUtils.isBlank(config.connectionName)) throw new IllegalArgumentException("Missing Bedrock connection name");
        if (StringUtils.isBlank(config.agentId)) throw new IllegalArgumentException("Missing Bedrock Agents Classic agent ID");
        if (StringUtils.isBlank(config.agentAliasId)) throw new IllegalArgumentException("Missing Bedrock Agents Classic agent alias ID");

        // A connection without params yields a null region and fails here, which also guards the
        // later read of params.trustAnySSLCertificate.
        final String region = connection.params == null ? null : StringUtils.trimToNull(connection.params.region);
        if (region == null) throw new IllegalArgumentException("Missing Bedrock region on connection " + config.connectionName);

        // Only logs; the region is still used in the host name and as the signing region below.
        final boolean regionSupported = BedrockAgentClient.serviceMetadata().regions().stream()
            .anyMatch(sdkRegion -> region.equals(sdkRegion.id()));
        if (!regionSupported) {
            logger.warnV(
                "Bedrock Agents Classic runtime region '%s' from connection '%s' is not listed as supported by the embedded AWS SDK metadata. The request will still be attempted.",
                region,
                config.connectionName
            );
        }

        // The body, its bytes and the request are built once and reused by every attempt.
        // Content-Length comes from the same UTF-8 byte array, so it matches what is sent.
        final JsonObject requestBody = buildRequestBody(query);
        final byte[] payload = JSON.json(requestBody).getBytes(StandardCharsets.UTF_8);
        final ContentStreamProvider contentStreamProvider = ContentStreamProvider.fromByteArray(payload);
        final String host = String.format("bedrock-agent-runtime.%s.amazonaws.com", region);
        // The session id is computed once here, so when getSessionId falls back to a random UUID,
        // all retries still share one session. Path segments are URL-encoded.
        final SdkHttpFullRequest unsignedRequest = SdkHttpFullRequest.builder()
            .method(SdkHttpMethod.POST)
            .protocol("https")
            .host(host)
            .encodedPath(String.format(
                "/agents/%s/agentAliases/%s/sessions/%s/text",
                SdkHttpUtils.urlEncode(config.agentId),
                SdkHttpUtils.urlEncode(config.agentAliasId),
                SdkHttpUtils.urlEncode(getSessionId(query))
            ))
            .putHeader("Content-Type", CONTENT_TYPE_JSON)
            .putHeader("Accept", ACCEPT_HEADER)
            .putHeader("Content-Length", Integer.toString(payload.length))
            .contentStreamProvider(contentStreamProvider)
            .build();

        final AwsCredentialsProvider credentialsProvider = connection.getCredentialsProvider(authCtx);
        final AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);
        // A positive per-agent timeout in seconds overrides the connection default: 300 becomes
        // 300000 ms, while 0 or less falls back to networkSettings.queryTimeoutMS. The same value
        // is passed for both timeout arguments.
        final int queryTimeoutMs = config.networkTimeoutSec > 0 ? config.networkTimeoutSec * 1000 : networkSettings.queryTimeoutMS;
        // Try-with-resources closes the HTTP client after the last attempt, whether it returns or
        // throws.
        try (SdkHttpClient httpClient = awsClientBrokerService.getHttpClientBuilder(
            connection.getProxySettings(),
            queryTimeoutMs,
            queryTimeoutMs,
            connection.params.trustAnySSLCertificate
        ).build()) {
            // A negative retry count clamps to zero. Attempts total maxRetries + 1, so 3 gives
            // four tries.
            final int maxRetries = Math.max(0, networkSettings.maxRetries);
            for (int attempt = 0; attempt <= maxRetries; attempt++) {
                // Checked before each try so an interrupted thread stops without sending another
                // request.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Bedrock Agents Classic runtime request interrupted");
                }
                try {
                    // Signing happens inside the loop, so each attempt resolves credentials again
                    // and gets a fresh signature.
                    final SdkHttpFullRequest signedRequest = Aws4Signer.create().sign(
                        unsignedRequest,
                        Aws4SignerParams.builder()
                            .awsCredentials(credentialsProvider.resolveCredentials())
                            .signingName(SERVICE_SIGNING_NAME)
                            .signingRegion(Region.of(region))
                            .build()
                    );
                    executeRequest(httpClient, signedRequest, contentStreamProvider, config, networkSettings, consumer);
                    return;
                } catch (IOException t) {
                    // An I/O failure on an interrupted thread is reported as an interruption
                    // instead of being retried.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Bedrock Agents Classic runtime request interrupted");
                    }

                    // Plain I/O errors, such as connection failures, count as retryable; a
                    // BedrockAgentRuntimeException carries its own decision.
                    final boolean retryable = t instanceof BedrockAgentRuntimeException runtimeException
                        ? runtimeException.retryable
                        : true;
                    if (attempt < maxRetries && retryable) {
                        logger.warnV(
                            t,
                            "Bedrock Agents Classic runtime request failed on attempt %d/%d for agent '%s' alias '%s'; retrying",
                            attempt + 1,
                            maxRetries + 1,
                            config.agentId,
                            config.agentAliasId
                        );
                        try {
                            // OnlineLLMUtils computes the backoff from the settings and the
                            // 1-based number of the failed attempt. An interrupted sleep restores
                            // the interrupt flag before rethrowing.
                            Thread.sleep(OnlineLLMUtils.backoffDelay(networkSettings, attempt + 1));
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            throw ie;
                        }
                    } else {
                        // On the last attempt or a non-retryable error, the original exception
                        // propagates unchanged.
                        throw t;
                    }
                }
            }
            throw new IOException("Bedrock Agents Classic runtime request failed without a response");
        }
    }

    /**
     * Sends one signed request and feeds the outcome to the consumer. It returns normally only
     * after onStreamComplete. HTTP errors and service exceptions are thrown as
     * BedrockAgentRuntimeException.
     */
    private void executeRequest(
        SdkHttpClient httpClient,
        SdkHttpFullRequest signedRequest,
        ContentStreamProvider contentStreamProvider,
        BedrockAgentExternalAgentConfig config,
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
        LLMClient.StreamedCompletionResponseConsumer consumer
    ) throws Exception {
        // The content stream provider is passed again so the body bytes are written for this
        // attempt.
        final HttpExecuteResponse response = httpClient.prepareRequest(
            HttpExecuteRequest.builder()
                .request(signedRequest)
                .contentStreamProvider(contentStreamProvider)
                .build()
        ).call();
        final int statusCode = response.httpResponse().statusCode();
        final Optional<AbortableInputStream> responseBody = response.responseBody();

        // Every 2xx path ends with onStreamComplete and a footer whose finish reason is STOP.
        if (statusCode >= 200 && statusCode < 300) {
            final LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
            footer.finishReason = LLMClient.FinishReason.STOP;
            // A success with no body still gives the consumer a start and a completion, just with
            // no chunks. Consumer failures are marked non-retryable because the consumer has
            // already been called.
            if (responseBody.isEmpty()) {
                try {
                    consumer.onStreamStarted();
                    consumer.onStreamComplete(footer);
                } catch (IOException e) {
                    throw new BedrockAgentRuntimeException(e.getMessage(), false);
                }
                return;
            }

            // A Content-Type containing "json", in any case, selects whole-body JSON parsing; any
            // other or missing type is read as an event stream.
            final boolean jsonResponse = response.httpResponse()
                .firstMatchingHeader("Content-Type")
                .map(contentType -> contentType.toLowerCase(Locale.ROOT).contains("json"))
                .orElse(false);
            try (final AbortableInputStream body = responseBody.get()) {
                if (jsonResponse) {
                    // All chunks are parsed before the consumer sees any, so a malformed or
                    // exception payload fails before delivery and keeps its own retry flag.
                    final List<LLMClient.StreamedCompletionResponseChunk> chunks = new ArrayList<>();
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

                // Becomes true at the first onStreamStarted. From then on, every failure is
                // rethrown as non-retryable so a retry cannot resend chunks the consumer already
                // received.
                boolean streamStarted = false;
                // The decoder is fed after every read, so a message split across 8 KiB reads is
                // decoded once its bytes are complete.
                final MessageDecoder decoder = new MessageDecoder();
                final byte[] buffer = new byte[8192];
                int read;

                try {
                    while ((read = body.read(buffer)) != -1) {
                        decoder.feed(buffer, 0, read);
                        for (Message decodedMessage : decoder.getDecodedMessages()) {
                            // Each message's chunks are gathered first, so an exception message
                            // delivers no partial output.
                            final List<LLMClient.StreamedCompletionResponseChunk> chunks = new ArrayList<>();
                            try {
                                handleEventStreamMessage(decodedMessage, chunks);
                            } catch (BedrockAgentRuntimeException e) {
                                // Before any output, a service exception keeps its own retry flag;
                                // after output has started, retry is disabled.
                                throw streamStarted ? new BedrockAgentRuntimeException(e.getMessage(), false) : e;
                            }
                            for (LLMClient.StreamedCompletionResponseChunk chunk : chunks) {
                                // The start is signalled lazily, just before the first chunk, so
                                // messages without text do not start the stream.
                                if (!streamStarted) {
                                    streamStarted = true;
                                    consumer.onStreamStarted();
                                }
                                consumer.onStreamChunk(chunk);
                            }
                        }
                    }
                    // A stream that produced no text chunks still gets a start before completion.
                    if (!streamStarted) {
                        streamStarted = true;
                        consumer.onStreamStarted();
                    }
                    consumer.onStreamComplete(footer);
                } catch (IOException e) {
                    throw streamStarted ? new BedrockAgentRuntimeException(e.getMessage(), false) : e;
                }
            }
            return;
        }

        // For a non-2xx status, the body is read as text for the error message. For example, 429
        // is retryable through the fixed set, while 400 is retried only if
        // OnlineLLMUtils.retryRequired accepts it.
        final String errorBody = readResponseBody(responseBody);
        final boolean retryable = RETRYABLE_STATUS_CODES.contains(statusCode)
            || OnlineLLMUtils.retryRequired(statusCode, networkSettings);
        throw new BedrockAgentRuntimeException(
            String.format(
                "Bedrock Agents Classic runtime request failed for agent '%s' alias '%s' with code '%s' and content %s",
                config.agentId,
                config.agentAliasId,
                statusCode,
                errorBody
            ),
            retryable
        );
    }

    /**
     * Sends only the text of the last user message that is not blank; later ones replace earlier
     * ones and other roles are skipped. For user "hi", assistant "ok", user "  ", inputText is
     * "hi".
     */
    private JsonObject buildRequestBody(LLMClient.SingleCompletionQuery query) {
        String latestUserMessage = null;
        if (query != null && query.messages != null) {
            for (int i = 0; i < query.messages.size(); i++) {
                LLMClient.ChatMessage message = query.messages.get(i);
                if (message == null) continue;
                if ("user".equals(message.role)) {
                    final String content = message.getTextEvenIfNotTextOnly();
                    if (StringUtils.isNotBlank(content)) {
                        latestUserMessage = content;
                    }
                }
            }
        }
        // Having no usable user message throws before any request is built, so nothing is retried.
        if (StringUtils.isBlank(latestUserMessage)) {
            throw new IllegalArgumentException("Bedrock Agents Classic external agents require at least one non-empty user message");
        }

        final JsonObject requestBody = new JsonObject();
        requestBody.addProperty("inputText", latestUserMessage);

        final JsonObject streamingConfigurations = new JsonObject();
        // Asks the service to stream the final response.
        streamingConfigurations.addProperty("streamFinalResponse", true);
        requestBody.add("streamingConfigurations", streamingConfigurations);
        return requestBody;
    }

    /**
     * Derives a Bedrock session id from context.conversationId, so one conversation maps to one
     * stable id. With no id, a new random UUID is used on each call.
     */
    private String getSessionId(LLMClient.SingleCompletionQuery query) {
        String conversationId = null;
        if (query != null && query.context != null && query.context.has("conversationId") && !query.context.get("conversationId").isJsonNull()) {
            conversationId = query.context.get("conversationId").getAsString();
        }

        if (StringUtils.isBlank(conversationId)) {
            return UUID.randomUUID().toString();
        }

        // Trims the id, replaces each disallowed character with '-', then strips leading and
        // trailing dashes; for example, " chat#42 " becomes "chat-42".
        String normalized = BEDROCK_SESSION_ID_ALLOWED_CHARS.matcher(conversationId.trim()).replaceAll("-");
        normalized = StringUtils.strip(normalized, "-");
        // An id left shorter than two characters, such as "#", which strips to "", becomes
        // "session-" plus a name-based UUID of the original id, so it stays the same per
        // conversation.
        if (normalized.length() < 2) {
            normalized = "session-" + UUID.nameUUIDFromBytes(conversationId.getBytes(StandardCharsets.UTF_8));
        }
        if (normalized.length() <= MAX_SESSION_ID_LENGTH) {
            return normalized;
        }

        // A too-long id keeps its first 87 characters, then '-' and 12 hex characters of a
        // name-based UUID of the whole original id, giving exactly 100. The suffix helps separate
        // long ids that share a prefix.
        final String suffix = UUID.nameUUIDFromBytes(conversationId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 12);
        final int prefixLength = MAX_SESSION_ID_LENGTH - suffix.length() - 1;
        return normalized.substring(0, prefixLength) + "-" + suffix;
    }

    /**
     * Returns "" when there is no body, so the error message still formats.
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
     * Exception and error messages throw, blank payloads add nothing, and any other payload is
     * parsed as JSON for text chunks.
     */
    private void handleEventStreamMessage(Message message, List<LLMClient.StreamedCompletionResponseChunk> chunks) throws IOException {
        final Map<String, HeaderValue> headers = message.getHeaders();
        final String messageType = getHeaderString(headers, ":message-type");
        final String eventType = getHeaderString(headers, ":event-type");
        final String payload = new String(message.getPayload(), StandardCharsets.UTF_8);

        if ("exception".equals(messageType) || "error".equals(messageType)) {
            final String errorCode = getHeaderString(headers, ":error-code");
            final String errorMessage = getHeaderString(headers, ":error-message");
            // The error-code header wins, and without it the event type names the error. After
            // normalizing, "throttlingException" is retryable and "validationException" is not.
            // The error-message header is preferred over the raw payload.
            final String effectiveErrorCode = StringUtils.defaultIfBlank(errorCode, eventType);
            final boolean retryable = StringUtils.isNotBlank(effectiveErrorCode)
                && RETRYABLE_EXCEPTION_NAMES.contains(effectiveErrorCode.replace("-", "").replace("_", "").toLowerCase(Locale.ROOT));
            throw new BedrockAgentRuntimeException(
                String.format("Bedrock Agents Classic runtime returned %s: %s", StringUtils.defaultIfBlank(effectiveErrorCode, "an exception"), StringUtils.defaultIfBlank(errorMessage, payload)),
                retryable
            );
        }

        if (StringUtils.isBlank(payload)) {
            return;
        }

        consumeJsonPayload(payload, chunks);
    }

    /**
     * Returns null when the header is absent.
     */
    private String getHeaderString(Map<String, HeaderValue> headers, String key) {
        final HeaderValue header = headers.get(key);
        return header == null ? null : header.getString();
    }

    /**
     * Accepts a single object or an array of objects; JSON null, primitives and non-object array
     * items add nothing.
     */
    private void consumeJsonPayload(String payload, List<LLMClient.StreamedCompletionResponseChunk> chunks) throws IOException {
        final JsonElement parsed = JSON.parse(payload, JsonElement.class);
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
     * Text arrives either wrapped as {"chunk": {"bytes": ...}} or as a bare object with "bytes".
     * Otherwise, the first non-null exception field in the list throws, and objects with none of
     * these fields are ignored.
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

        for (String exceptionField : new String[] {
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
                // Lowercased field names are matched against the retry set: "throttlingException"
                // retries, "accessDeniedException" does not.
                final boolean retryable = RETRYABLE_EXCEPTION_NAMES.contains(exceptionField.toLowerCase(Locale.ROOT));
                throw new BedrockAgentRuntimeException("Bedrock Agents Classic runtime returned " + exceptionField + ": " + object.get(exceptionField), retryable);
            }
        }
    }

    private void addChunkBytes(JsonObject chunk, List<LLMClient.StreamedCompletionResponseChunk> chunks) {
        // A missing, null or non-primitive "bytes" value, or a blank string, adds no chunk.
        if (!chunk.has("bytes") || chunk.get("bytes").isJsonNull() || !chunk.get("bytes").isJsonPrimitive()) {
            return;
        }
        final String encodedBytes = chunk.get("bytes").getAsString();
        if (StringUtils.isBlank(encodedBytes)) {
            return;
        }

        // Bytes are Base64-encoded UTF-8. Invalid Base64 throws IllegalArgumentException, which
        // the retry loop does not catch. Empty text is dropped.
        final String text = new String(Base64.getDecoder().decode(encodedBytes), StandardCharsets.UTF_8);
        if (StringUtils.isNotEmpty(text)) {
            chunks.add(LLMClient.StreamedCompletionResponseChunk.textContent(text));
        }
    }

    /**
     * Extends IOException so the retry loop in streamQuery catches it; its flag decides whether
     * another attempt is made.
     */
    private static class BedrockAgentRuntimeException extends IOException {
        private final boolean retryable;

        private BedrockAgentRuntimeException(String message, boolean retryable) {
            super(message);
            this.retryable = retryable;
        }
    }
}
