/*
 * Sends a chat query to a Bedrock AgentCore agent and relays the reply to a streaming consumer,
 * taking one of two paths depending on the configured kind. For Runtime agents it builds a
 * SigV4-signed HTTPS POST that carries only the latest user message and sends it in a manual retry
 * loop. It then parses the reply either as server-sent events or as one buffered payload, pulling
 * text out of several JSON shapes. For Harness agents it converts the conversation into Harness
 * messages and calls the async SDK client, whose visitor forwards text deltas and fills the
 * footer's finish reason and token usage. A per-response accumulator holds back streamed text so
 * that final-message or fallback text is emitted only when nothing was streamed, and a Runtime
 * success with no text becomes an error.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection.HTTPBasedLLMNetworkSettings;
import com.daltetra.dip.connections.BedrockAgentsConnection;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.utils.AWSClientUtils;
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.BedrockAgentCoreAsyncClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model.HarnessContentBlock;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model.HarnessConversationRole;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model.HarnessMessage;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model.HarnessStopReason;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model.InvokeHarnessRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.model.InvokeHarnessResponseHandler;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.BedrockAgentCoreControlClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.utils.http.SdkHttpUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/** Executes queries against Bedrock AgentCore Runtime and Harness agents. */
public class BedrockAgentCoreExternalAgentExecutor implements ExternalAgentExecutor<BedrockAgentCoreExternalAgentConfig> {

    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String ACCEPT_HEADER = "application/json, text/event-stream";
    private static final String SERVICE_SIGNING_NAME = "bedrock-agentcore";
    /**
     * These codes are always retried on the Runtime path; any other status is retried only when
     * OnlineLLMUtils.retryRequired accepts it for the current network settings.
     */
    private static final Set<Integer> RETRYABLE_STATUS_CODES = Set.of(424, 429, 500, 502, 503, 504);

    /**
     * The connection supplies the region, credentials, proxy and SSL settings; the network
     * settings supply the default timeout, the retry count and the backoff.
     */
    private final BedrockAgentsConnection connection;
    private final HTTPBasedLLMNetworkSettings networkSettings;

    /**
     * Both collaborators are kept for the executor's lifetime and are read again on every query;
     * no per-query state lives in fields.
     */
    public BedrockAgentCoreExternalAgentExecutor(BedrockAgentsConnection connection, HTTPBasedLLMNetworkSettings networkSettings) {
        this.connection = connection;
        this.networkSettings = networkSettings;
    }

    @Override
    public void streamQuery(DSSAuthCtx authCtx, String contextProjectKey, BedrockAgentCoreExternalAgentConfig config,
            SingleCompletionQuery query, CompletionSettings completionSettings,
            StreamedCompletionResponseConsumer consumer) throws Exception {

        // All configuration checks run before any network call, so a bad config fails fast with an
        // IllegalArgumentException naming the missing value.
        if (config == null) {
            throw new IllegalArgumentException("Missing Bedrock AgentCore external agent configuration");
        }
        if (StringUtils.isBlank(config.connectionName)) {
            throw new IllegalArgumentException("Missing Bedrock connection name");
        }
        if (config.agentCoreKind == null) {
            throw new IllegalArgumentException("Missing Bedrock AgentCore kind");
        }

        // Harness agents need only their ARN, because their endpoint name is optional; Runtime
        // agents need both the ARN and the endpoint name, because the endpoint name becomes the
        // required qualifier query parameter.
        boolean invokeHarness = config.agentCoreKind == BedrockAgentCoreExternalAgentConfig.AgentCoreKind.HARNESS;
        if (invokeHarness && StringUtils.isBlank(config.harnessArn)) {
            throw new IllegalArgumentException("Missing Bedrock AgentCore Harness ARN");
        }
        if (!invokeHarness && StringUtils.isBlank(config.agentRuntimeArn)) {
            throw new IllegalArgumentException("Missing Bedrock AgentCore Runtime ARN");
        }
        if (!invokeHarness && StringUtils.isBlank(config.agentRuntimeEndpointName)) {
            throw new IllegalArgumentException("Missing Bedrock AgentCore Runtime endpoint name");
        }

        // The region is trimmed, so a blank region counts as missing and is rejected rather than
        // producing a malformed host name.
        String region = connection.params == null ? null : StringUtils.trimToNull(connection.params.region);
        if (region == null) {
            throw new IllegalArgumentException("Missing Bedrock region on connection " + config.connectionName);
        }
        // Region support is only checked against the SDK's control-client metadata, and a miss
        // just logs a warning, so regions unknown to the bundled SDK can still be tried.
        boolean regionMetadataSupported = BedrockAgentCoreControlClient.serviceMetadata().regions().stream().anyMatch(sdkRegion -> region.equals(sdkRegion.id()));
        if (!regionMetadataSupported) {
            logger.warnV("Bedrock AgentCore runtime region '%s' from connection '%s' is not listed as supported by the embedded AWS SDK metadata. The request will still be attempted.",
 region, config.connectionName);
        }

        // A positive per-agent timeout in seconds overrides the connection default; for example,
        // 30 becomes 30000 ms, while 0 or a negative value falls back to
        // networkSettings.queryTimeoutMS.
        int queryTimeoutMs = config.networkTimeoutSec > 0 ? config.networkTimeoutSec * 1000 : networkSettings.queryTimeoutMS;
        // The Harness path returns here, so everything below applies only to Runtime agents.
        if (invokeHarness) {
            streamHarness(authCtx, config, query, consumer, connection, networkSettings, region, queryTimeoutMs);
            return;
        }

        String runtimeIdentifier = config.agentRuntimeArn;
        // Only the latest user message is sent, as the "prompt" field; the earlier turns are not
        // sent on this path.
        String latestUserMessage = ExternalAgentQueryUtils.getLatestUserMessage(query, "Bedrock AgentCore external agents require at least one non-empty user message");
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("prompt", latestUserMessage);
        // The payload is encoded once, and Content-Length uses its byte count, so non-ASCII
        // prompts are measured correctly (one "é" counts as two bytes).
        byte[] payload = JSON.json(requestBody).getBytes(StandardCharsets.UTF_8);
        // The same provider is attached to every attempt, so each retry re-sends the same bytes.
        ContentStreamProvider contentStreamProvider = ContentStreamProvider.fromByteArray(payload);

        // The endpoint host is derived from the region; for example, region us-east-1 gives
        // bedrock-agentcore.us-east-1.amazonaws.com.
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
        // The raw variant is used because the value is already encoded here and must not be
        // encoded a second time.
        unsignedRequestBuilder.putRawQueryParameter("qualifier", SdkHttpUtils.urlEncode(config.agentRuntimeEndpointName));

        // A blank conversation id gives a fresh random session on every call; otherwise a
        // name-based UUID is derived from the id's UTF-8 bytes, so repeated turns of one
        // conversation reuse the same runtime session.
        String conversationId = ExternalAgentQueryUtils.getConversationId(query);
        String runtimeSessionId = StringUtils.isBlank(conversationId)
                ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes(conversationId.getBytes(StandardCharsets.UTF_8)).toString();
        unsignedRequestBuilder.putHeader("X-Amzn-Bedrock-AgentCore-Runtime-Session-Id", runtimeSessionId);
        // The user id header is added only when forwarding is enabled and a non-blank id is found.
        if (config.forwardDssUserId) {
            String userId = ExternalAgentQueryUtils.getUserId(authCtx, query);
            if (StringUtils.isNotBlank(userId)) {
                unsignedRequestBuilder.putHeader("X-Amzn-Bedrock-AgentCore-Runtime-User-Id", userId);
            }
        }

        // The provider is fetched once, but credentials are resolved inside every attempt, so each
        // signature uses the provider's current credentials.
        AwsCredentialsProvider credentialsProvider = connection.getCredentialsProvider(authCtx);
        SdkHttpFullRequest unsignedRequest = unsignedRequestBuilder.build();

        // The HTTP client is built per query, with queryTimeoutMs passed for both timeout
        // arguments; try-with-resources closes it whether the loop ends by returning or by
        // throwing.
        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);
        try (SdkHttpClient httpClient = awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(),
                queryTimeoutMs, queryTimeoutMs, connection.params.trustAnySSLCertificate).build()) {
            // A negative retry count is clamped to zero, so there are maxRetries + 1 attempts in
            // all; with maxRetries 2, attempts 0, 1 and 2 run and the third failure is thrown.
            int maxRetries = Math.max(0, networkSettings.maxRetries);
            // The loop has no exit condition of its own; it ends only by a successful return or by
            // a thrown exception.
            for (int attempt = 0; ; attempt++) {
                // The interrupt check runs before each attempt, so a cancelled query does not send
                // another request.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Bedrock AgentCore runtime request interrupted");
                }

                // failure carries the cause of a retried attempt into the warning log below; it
                // stays null on success.
                IOException failure = null;
                HttpExecuteResponse response = null;
                try {
                    // The request is re-signed on every attempt because a SigV4 signature includes
                    // a timestamp, so reusing an old signature on a later retry could be rejected.
                    SdkHttpFullRequest signedRequest = Aws4Signer.create().sign(unsignedRequest, Aws4SignerParams.builder()
                            .awsCredentials(credentialsProvider.resolveCredentials())
                            .signingName(SERVICE_SIGNING_NAME)
                            .signingRegion(Region.of(region))
                            .build());
                    // The content provider is passed to the execute request as well as to the
                    // signed request, so the body can be streamed on each call.
                    response = httpClient.prepareRequest(HttpExecuteRequest.builder()
                            .request(signedRequest)
                            .contentStreamProvider(contentStreamProvider)
                            .build()).call();
                } catch (IOException e) {
                    // A transport-level I/O failure is rethrown only on the last attempt; on
                    // earlier attempts it is kept and the loop falls through to the backoff.
                    if (attempt >= maxRetries) {
                        throw e;
                    }
                    failure = e;
                }

                if (response != null) {
                    int statusCode = response.httpResponse().statusCode();
                    // Any 2xx status counts as success; once past this check the response is
                    // consumed and never retried.
                    if (statusCode >= 200 && statusCode < 300) {
                        int statusCodeForEmptyResponse = response.httpResponse().statusCode();
                        Optional<AbortableInputStream> responseBody = response.responseBody();
                        // The stream is marked as started before the body is read, so an
                        // empty-text failure below is reported after onStreamStarted has already
                        // been called.
                        consumer.onStreamStarted();
                        StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
                        // The Runtime path never changes STOP; only token counts may be filled in
                        // from metadata events while the body is parsed.
                        footer.finishReason = FinishReason.STOP;
                        // A new accumulator is created for each successful response, so no
                        // held-back text or fallback from another query can leak in.
                        BedrockAgentCoreResponseAccumulator accumulator = new BedrockAgentCoreResponseAccumulator();
                        if (responseBody.isPresent()) {
                            try (AbortableInputStream body = responseBody.get()) {
                                // Errors thrown while parsing, such as a runtime error event,
                                // propagate directly out of the loop and are not retried.
                                consumeResponseBody(response, body, consumer, footer, accumulator);
                            }
                        }
                        // A 2xx response that produced no chunk is an error; the message names the
                        // runtime, the endpoint, the status and the Content-Type, using
                        // "<missing>" when that header is absent.
                        if (!accumulator.emittedText) {
                            String contentType = response.httpResponse().firstMatchingHeader("Content-Type").orElse("<missing>");
                            throw new IOException(String.format(
                                    "Bedrock AgentCore runtime '%s', endpoint '%s', returned HTTP %s with no textual response (Content-Type: %s)",
                                    runtimeIdentifier, config.agentRuntimeEndpointName, statusCodeForEmptyResponse, contentType));
                        }
                        // onStreamComplete is reached only after at least one text chunk has been
                        // emitted.
                        consumer.onStreamComplete(footer);
                        return;
                    }

                    // For a non-2xx status, the body is read into the error message; if reading it
                    // fails, that IOException becomes the cause of the wrapped failure.
                    String errorBody = "";
                    try {
                        errorBody = readResponseBody(response.responseBody());
                    } catch (IOException e) {
                        failure = e;
                    }
                    failure = new IOException(String.format("Bedrock AgentCore runtime request failed for '%s' with code '%s' and content %s",
                            runtimeIdentifier, statusCode, errorBody), failure);
                    // The error is thrown on the last attempt or when the status is not retryable;
                    // for example, a 400 with retryRequired false fails at once, while a 503 on
                    // attempt 0 of 2 is retried.
                    if (attempt >= maxRetries || (!RETRYABLE_STATUS_CODES.contains(statusCode)
                            && !OnlineLLMUtils.retryRequired(statusCode, networkSettings))) {
                        throw failure;
                    }
                }

                // The interrupt flag is checked again so that a query cancelled during the attempt
                // is not logged and delayed for nothing.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Bedrock AgentCore runtime request interrupted");
                }
                // Attempt numbers are logged 1-based against the total; for example, attempt 0
                // with maxRetries 2 logs as 1/3.
                logger.warnV(failure, "Bedrock AgentCore runtime request failed on attempt %d/%d for '%s'; retrying",
                        attempt + 1, maxRetries + 1, runtimeIdentifier);
                try {
                    // Backoff takes the 1-based retry number, so the first retry uses the delay
                    // that OnlineLLMUtils computes for retry 1.
                    Thread.sleep(OnlineLLMUtils.backoffDelay(networkSettings, attempt + 1));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before rethrowing, because catching
                    // InterruptedException clears it and callers higher up may check it.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * Unlike the Runtime path, this sends the whole filtered conversation history. It relies on
     * the SDK client's own retry strategy instead of a manual loop, and it blocks until the async
     * invocation completes or times out.
     */
    private void streamHarness(DSSAuthCtx authCtx, BedrockAgentCoreExternalAgentConfig config,
            SingleCompletionQuery query, StreamedCompletionResponseConsumer consumer,
            BedrockAgentsConnection connection, HTTPBasedLLMNetworkSettings networkSettings,
            String region, int queryTimeoutMs) throws Exception {

        List<HarnessMessage> messages = new ArrayList<>();
        // A null query or message list leaves the list empty, which then fails the user-message
        // check below.
        if (query != null && query.messages != null) {
            for (ChatMessage message : query.messages) {
                // Null messages and messages without a role are skipped; roles are compared
                // case-sensitively, so only exact "user" and "assistant" are kept, and roles such
                // as "system" or "tool" are dropped.
                if (message == null || StringUtils.isBlank(message.role)) {
                    continue;
                }
                String content = message.getTextEvenIfNotTextOnly();
                // Messages whose text is blank are dropped, so a turn that carries no text
                // contributes nothing.
                if (StringUtils.isBlank(content)) {
                    continue;
                }
                HarnessConversationRole role;
                if ("user".equals(message.role)) {
                    role = HarnessConversationRole.USER;
                } else if ("assistant".equals(message.role)) {
                    role = HarnessConversationRole.ASSISTANT;
                } else {
                    continue;
                }
                messages.add(HarnessMessage.builder()
                        .role(role)
                        .content(HarnessContentBlock.fromText(content))
                        .build());
            }
        }
        // The check runs after filtering, so a conversation made only of assistant turns, or of
        // user turns with blank text, is rejected.
        if (messages.stream().noneMatch(message -> message.role() == HarnessConversationRole.USER)) {
            throw new IllegalArgumentException("Bedrock AgentCore Harness external agents require at least one non-empty user message");
        }

        // The same session-id derivation as the Runtime path is used, so a given conversation id
        // maps to the same UUID on both paths.
        String conversationId = ExternalAgentQueryUtils.getConversationId(query);
        String runtimeSessionId = StringUtils.isBlank(conversationId)
                ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes(conversationId.getBytes(StandardCharsets.UTF_8)).toString();

        InvokeHarnessRequest.Builder request = InvokeHarnessRequest.builder()
                .harnessArn(config.harnessArn)
                .messages(messages)
                .runtimeSessionId(runtimeSessionId);
        // The endpoint qualifier is optional here; when blank it is omitted and the service's
        // default applies.
        if (StringUtils.isNotBlank(config.harnessEndpointName)) {
            request.qualifier(config.harnessEndpointName);
        }
        if (config.forwardDssUserId) {
            String userId = ExternalAgentQueryUtils.getUserId(authCtx, query);
            if (StringUtils.isNotBlank(userId)) {
                request.runtimeUserId(userId);
            }
        }

        // The footer is shared with the visitor callbacks, which fill it in, and it is later
        // passed to onStreamComplete; it is set only by events that arrive.
        StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
        // compareAndSet makes sure onStreamStarted is called at most once, even if onResponse
        // fires more than once.
        AtomicBoolean streamStarted = new AtomicBoolean();
        InvokeHarnessResponseHandler.Visitor visitor = InvokeHarnessResponseHandler.Visitor.builder()
                .onContentBlockDelta(event -> {
                    // Deltas are forwarded immediately with no hold-back, unlike the Runtime SSE
                    // path; null or empty delta text is ignored. Checked exceptions from the
                    // consumer are wrapped in the unchecked CompletionException because the
                    // callback cannot throw them.
                    if (event.delta() != null && StringUtils.isNotEmpty(event.delta().text())) {
                        try {
                            consumer.onStreamChunk(StreamedCompletionResponseChunk.textContent(event.delta().text()));
                        } catch (Exception e) {
                            throw new CompletionException(e);
                        }
                    }
                })
                .onMessageStop(event -> {
                    HarnessStopReason stopReason = event.stopReason();
                    // The four limit reasons map to LENGTH, content filtering maps to
                    // CONTENT_FILTER, and tool use or tool result maps to TOOL_CALLS; any other
                    // reason, including null, maps to STOP. If several message stops arrive, the
                    // last one wins.
                    if (stopReason == HarnessStopReason.MAX_TOKENS
                            || stopReason == HarnessStopReason.MODEL_CONTEXT_WINDOW_EXCEEDED
                            || stopReason == HarnessStopReason.MAX_OUTPUT_TOKENS_EXCEEDED
                            || stopReason == HarnessStopReason.MAX_ITERATIONS_EXCEEDED) {
                        footer.finishReason = FinishReason.LENGTH;
                    } else if (stopReason == HarnessStopReason.CONTENT_FILTERED) {
                        footer.finishReason = FinishReason.CONTENT_FILTER;
                    } else if (stopReason == HarnessStopReason.TOOL_USE || stopReason == HarnessStopReason.TOOL_RESULT) {
                        footer.finishReason = FinishReason.TOOL_CALLS;
                    } else {
                        footer.finishReason = FinishReason.STOP;
                    }
                })
                .onMetadata(event -> {
                    // Usage includes cache read and write counts, which the Runtime path does not
                    // fill; a later metadata event overwrites earlier values.
                    if (event.usage() != null) {
                        footer.promptTokens = event.usage().inputTokens();
                        footer.completionTokens = event.usage().outputTokens();
                        footer.totalTokens = event.usage().totalTokens();
                        footer.cacheReadInputTokens = event.usage().cacheReadInputTokens();
                        footer.cacheWriteInputTokens = event.usage().cacheWriteInputTokens();
                    }
                })
                .build();
        InvokeHarnessResponseHandler responseHandler = InvokeHarnessResponseHandler.builder()
                .onResponse(response -> {
                    if (streamStarted.compareAndSet(false, true)) {
                        try {
                            consumer.onStreamStarted();
                        } catch (Exception e) {
                            throw new CompletionException(e);
                        }
                    }
                })
                .subscriber(visitor)
                .onComplete(() -> {
                    try {
                        // Completion is signalled from the SDK's completion callback, so the
                        // footer holds whatever stop reason and usage arrived before the stream
                        // ended.
                        consumer.onStreamComplete(footer);
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                })
                .onError(error -> logger.warnV(error, "Bedrock AgentCore Harness invocation failed for %s", config.harnessArn))
                .build();

        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);
        // The async client is built per query with an SDK retry strategy taken from the network
        // settings, and try-with-resources closes it once the call ends.
        try (BedrockAgentCoreAsyncClient client = awsClientBrokerService.createBedrockAgentCoreAsyncClientBuilder(
                awsClientBrokerService.getAsyncHttpClientBuilder(connection.getProxySettings(), queryTimeoutMs, queryTimeoutMs, connection.params.trustAnySSLCertificate),
                AWSClientUtils.createRetryStrategy(networkSettings), Region.of(region))
                .credentialsProvider(connection.getCredentialsProvider(authCtx))
                .build()) {
            try {
                // The timeout bounds the whole invocation, streaming included, not just connection
                // setup.
                client.invokeHarness(request.build(), responseHandler).get(queryTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                // The cause is unwrapped so callers see the underlying exception, such as an
                // IOException; a cause that is not an Exception, or no cause at all, leaves the
                // ExecutionException to be thrown.
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw e;
            } catch (TimeoutException e) {
                // A timeout is rethrown as an IOException naming the Harness ARN, so callers
                // handle it like other I/O failures.
                throw new IOException("Bedrock AgentCore Harness invocation timed out for " + config.harnessArn, e);
            }
        }
    }

    /**
     * Reads the whole error body as UTF-8 and closes the stream; an absent body yields "", so the
     * error message still formats.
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
     * A body declared as an event stream is parsed line by line as it arrives; any other body is
     * read fully first and then inspected for SSE content.
     */
    private void consumeResponseBody(HttpExecuteResponse response, AbortableInputStream body,
            StreamedCompletionResponseConsumer consumer, StreamedCompletionResponseFooter footer,
            BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        if (isSseResponse(response)) {
            consumeSseResponse(new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8)), consumer, footer, accumulator);
        } else {
            consumeBufferedResponse(IOUtils.toString(body, StandardCharsets.UTF_8), consumer, footer, accumulator);
        }
    }

    /**
     * The match is case-insensitive and uses contains, so values with parameters such as a charset
     * still count as SSE; a missing header counts as not SSE.
     */
    private boolean isSseResponse(HttpExecuteResponse response) {
        return response.httpResponse().firstMatchingHeader("Content-Type")
                .map(contentType -> contentType.toLowerCase(Locale.ROOT).contains("text/event-stream"))
                .orElse(false);
    }

    private void consumeBufferedResponse(String responseBody, StreamedCompletionResponseConsumer consumer,
            StreamedCompletionResponseFooter footer, BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        // A blank body emits nothing, which leads the caller to report a response with no text.
        if (StringUtils.isBlank(responseBody)) {
            return;
        }
        // A body without an SSE Content-Type can still carry SSE content; it is detected by its
        // data: lines and parsed the same way.
        if (looksLikeSseResponse(responseBody)) {
            String normalizedBody = responseBody.replace("\r\n", "\n").replace('\r', '\n');
            consumeSseResponse(new BufferedReader(new StringReader(normalizedBody)), consumer, footer, accumulator);
        } else {
            emitNonSseResponse(responseBody, consumer, accumulator);
        }
    }

    /**
     * The body counts as SSE if, after trimming, it starts with "data:", or if any line after a
     * newline or carriage return starts with it; for example, "{}\ndata: x" matches.
     */
    private boolean looksLikeSseResponse(String responseBody) {
        return StringUtils.trimToEmpty(responseBody).startsWith("data:")
                || responseBody.contains("\ndata:")
                || responseBody.contains("\rdata:");
    }

    /**
     * Parses server-sent events leniently. A blank line ends an event, lines starting with ':' are
     * comments, data lines are joined with '\n', and event, id and retry lines only mark that an
     * event is open. Any other line is handled as a standalone payload, which also covers
     * newline-delimited JSON. A "[DONE]" payload ends parsing early, but held-back and fallback
     * text is still emitted.
     */
    private void consumeSseResponse(BufferedReader reader, StreamedCompletionResponseConsumer consumer,
            StreamedCompletionResponseFooter footer, BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        StringBuilder ssePayload = new StringBuilder();
        boolean insideSseEvent = false;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                // An event ends at a blank line; if its payload is "[DONE]", parsing stops after
                // flushing the held-back text.
                if (insideSseEvent && flushSsePayload(ssePayload, consumer, footer, accumulator)) {
                    accumulator.emitFallbackIfNeeded(consumer);
                    return;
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
                // Only one leading space is removed, as in the SSE format; for example, "data:  x"
                // keeps " x".
                String dataLine = StringUtils.removeStart(line.substring("data:".length()), " ");
                // Several data lines in one event are joined with '\n'; for example, "data: a"
                // then "data: b" gives "a\nb".
                if (ssePayload.length() > 0) {
                    ssePayload.append('\n');
                }
                ssePayload.append(dataLine);
                continue;
            }
            if (line.startsWith("event:") || line.startsWith("id:") || line.startsWith("retry:")) {
                insideSseEvent = true;
                continue;
            }
            // A line that is not an SSE field first flushes any open event, so its data is not
            // merged with the line.
            if (insideSseEvent && flushSsePayload(ssePayload, consumer, footer, accumulator)) {
                accumulator.emitFallbackIfNeeded(consumer);
                return;
            }
            ssePayload.setLength(0);
            insideSseEvent = false;
            // The line itself is then treated as a complete payload, so a bare "[DONE]" or JSON
            // line is handled too.
            if (flushSsePayload(line, consumer, footer, accumulator)) {
                accumulator.emitFallbackIfNeeded(consumer);
                return;
            }
        }
        // At end of input the last event is flushed even without a trailing blank line; its
        // "[DONE]" result is ignored because reading has already ended.
        flushSsePayload(ssePayload, consumer, footer, accumulator);
        accumulator.emitFallbackIfNeeded(consumer);
    }

    /**
     * Empties the builder before handling, so the same payload cannot be processed twice, and
     * returns true only for a "[DONE]" payload.
     */
    private boolean flushSsePayload(StringBuilder payload, StreamedCompletionResponseConsumer consumer,
            StreamedCompletionResponseFooter footer, BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        if (payload.length() == 0) {
            return false;
        }
        String eventData = payload.toString();
        payload.setLength(0);
        return flushSsePayload(eventData, consumer, footer, accumulator);
    }

    /**
     * Blank data is ignored, and only the exact string "[DONE]" signals the end; any other data is
     * parsed as an event.
     */
    private boolean flushSsePayload(String eventData, StreamedCompletionResponseConsumer consumer,
            StreamedCompletionResponseFooter footer, BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        if (StringUtils.isBlank(eventData)) {
            return false;
        }
        if ("[DONE]".equals(eventData)) {
            return true;
        }
        handleSseEventData(eventData, consumer, footer, accumulator);
        return false;
    }

    private void handleSseEventData(String eventData, StreamedCompletionResponseConsumer consumer,
            StreamedCompletionResponseFooter footer, BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        // Only a parse failure is caught, so malformed JSON is skipped while errors in handling an
        // event, such as the IOException for an error event, still propagate.
        JsonElement parsed;
        try {
            parsed = JSON.parse(eventData, JsonElement.class);
        } catch (RuntimeException ignored) {
            // Event data that is not valid JSON is skipped.
            return;
        }
        // A JSON null is ignored, a JSON primitive is emitted as text (for example, "\"Hi\"" emits
        // Hi), and arrays are ignored.
        if (parsed == null || parsed.isJsonNull()) {
            return;
        }
        if (parsed.isJsonPrimitive()) {
            accumulator.emitFrameworkText(parsed.getAsString(), consumer);
            return;
        }
        if (!parsed.isJsonObject()) {
            return;
        }
        JsonObject object = parsed.getAsJsonObject();
        handleSseEventObject(object, consumer, footer, accumulator);
    }

    /**
     * The checks run in a fixed order and each match returns: an error field throws, a string data
     * or event field is emitted as text, an event object supplies deltas or usage, a message
     * object supplies final text, and otherwise the first non-blank known string field becomes the
     * fallback.
     */
    private void handleSseEventObject(JsonObject object, StreamedCompletionResponseConsumer consumer,
            StreamedCompletionResponseFooter footer, BedrockAgentCoreResponseAccumulator accumulator) throws Exception {
        // Any non-null error value aborts the stream; a non-string error is serialized back to
        // JSON for the message.
        if (object.has("error") && !object.get("error").isJsonNull()) {
            String runtimeError = object.get("error").isJsonPrimitive() ? object.get("error").getAsString() : JSON.json(object.get("error"));
            throw new IOException("Bedrock AgentCore runtime returned an error event: " + runtimeError);
        }

        // A string data field takes precedence over a string event field, so an object with both
        // emits only data.
        if (object.has("data") && !object.get("data").isJsonNull() && object.get("data").isJsonPrimitive()) {
            accumulator.emitFrameworkText(object.get("data").getAsString(), consumer);
            return;
        }
        if (object.has("event") && !object.get("event").isJsonNull() && object.get("event").isJsonPrimitive()) {
            accumulator.emitFrameworkText(object.get("event").getAsString(), consumer);
            return;
        }

        if (object.has("event") && object.get("event").isJsonObject()) {
            JsonObject event = object.getAsJsonObject("event");
            // Each new delta first emits the previously held delta, so the most recent delta is
            // always held back; it is later either emitted or dropped as a duplicate of a
            // framework text.
            if (event.has("contentBlockDelta") && event.get("contentBlockDelta").isJsonObject()) {
                JsonObject contentBlockDelta = event.getAsJsonObject("contentBlockDelta");
                if (contentBlockDelta.has("delta") && contentBlockDelta.get("delta").isJsonObject()) {
                    JsonObject delta = contentBlockDelta.getAsJsonObject("delta");
                    if (delta.has("text") && !delta.get("text").isJsonNull() && delta.get("text").isJsonPrimitive()) {
                        String text = delta.get("text").getAsString();
                        if (text != null && !text.isEmpty()) {
                            if (accumulator.pendingRawEventText != null) {
                                accumulator.emitText(accumulator.pendingRawEventText, consumer);
                            }
                            accumulator.pendingRawEventText = text;
                        }
                    }
                }
            } else if (event.has("metadata") && event.get("metadata").isJsonObject()) {
                // Metadata is checked only when the event has no delta object; usage values go
                // into the footer, and no text is emitted.
                accumulateUsage(event.getAsJsonObject("metadata"), footer);
            }
            return;
        }

        if (object.has("message") && object.get("message").isJsonObject()) {
            JsonObject message = object.getAsJsonObject("message");
            // All text parts of a message object are concatenated into the final message text,
            // which is emitted only if nothing else was emitted by the end.
            if (message.has("content") && message.get("content").isJsonArray()) {
                for (JsonElement contentElement : message.getAsJsonArray("content")) {
                    if (contentElement.isJsonObject()) {
                        JsonObject content = contentElement.getAsJsonObject();
                        if (content.has("text") && !content.get("text").isJsonNull() && content.get("text").isJsonPrimitive()) {
                            String text = content.get("text").getAsString();
                            if (text != null && !text.isEmpty()) {
                                accumulator.finalMessageText.append(text);
                            }
                        }
                    }
                }
            }
            return;
        }

        // The first non-blank string field in this order wins, and it replaces any earlier
        // fallback; for example, {"output":"a","text":"b"} sets the fallback to "b".
        for (String field : new String[] {"text", "output", "response", "answer", "message", "content", "result"}) {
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
     * Only the three basic token counts are read here; absent or null fields keep their earlier
     * values.
     */
    private void accumulateUsage(JsonObject metadata, StreamedCompletionResponseFooter footer) {
        if (metadata.has("usage") && metadata.get("usage").isJsonObject()) {
            JsonObject usage = metadata.getAsJsonObject("usage");
            // getAsInt throws on non-numeric values, and the error reaches the caller.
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
    }

    /**
     * A null or blank extracted text emits nothing, so the caller then reports the response as
     * having no text.
     */
    private void emitNonSseResponse(String responseBody, StreamedCompletionResponseConsumer consumer,
            BedrockAgentCoreResponseAccumulator accumulator)
            throws Exception {
        String text = extractNonSseResponseText(responseBody);

        if (StringUtils.isNotBlank(text)) {
            accumulator.emitText(text, consumer);
        }
    }

    /**
     * Text that JSON.parse cannot parse is returned whole as the reply. A JSON null or array gives
     * null, a primitive gives its string form (for example, 42 gives "42"), an error field throws,
     * and otherwise the first non-blank known string field is returned.
     */
    @Nullable
    static String extractNonSseResponseText(String responseBody) throws IOException {
        JsonElement parsed;
        try {
            parsed = JSON.parse(responseBody, JsonElement.class);
        } catch (RuntimeException ignored) {
            return responseBody;
        }
        if (parsed == null || parsed.isJsonNull()) {
            return null;
        }
        if (parsed.isJsonPrimitive()) {
            return parsed.getAsString();
        }
        if (!parsed.isJsonObject()) {
            return null;
        }

        JsonObject object = parsed.getAsJsonObject();
        if (object.has("error") && !object.get("error").isJsonNull()) {
            String runtimeError = object.get("error").isJsonPrimitive() ? object.get("error").getAsString() : JSON.json(object.get("error"));
            throw new IOException("Bedrock AgentCore runtime returned an error response: " + runtimeError);
        }

        for (String field : new String[] {"text", "output", "response", "answer", "message", "content", "result"}) {
            if (object.has(field) && !object.get(field).isJsonNull() && object.get(field).isJsonPrimitive()) {
                String text = object.get(field).getAsString();
                if (StringUtils.isNotBlank(text)) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Holds per-response emission state shared by the SSE and buffered parsers; a held-back delta
     * and the fallbacks are resolved only by emitFallbackIfNeeded.
     */
    private static class BedrockAgentCoreResponseAccumulator {
        /**
         * Set by every emission, so the final-message and fallback texts are skipped once any text
         * has gone out, and the caller can detect an empty response.
         */
        private boolean emittedText;
        /**
         * The latest streamed delta, kept back so that a framework text repeating it is not sent
         * twice.
         */
        private String pendingRawEventText;
        /**
         * The last non-blank string field seen in an unrecognized object, emitted only if nothing
         * else was.
         */
        private String fallbackText;
        /**
         * Concatenated text from message objects; it takes precedence over fallbackText.
         */
        private final StringBuilder finalMessageText = new StringBuilder();

        /**
         * The held-back delta is flushed first, and because that sets emittedText, a response with
         * any delta never emits the final message or the fallback. With no deltas, the final
         * message text is preferred, and the fallback is used only when there is no final message
         * text.
         */
        private void emitFallbackIfNeeded(StreamedCompletionResponseConsumer consumer) throws Exception {
            if (pendingRawEventText != null) {
                emitText(pendingRawEventText, consumer);
                pendingRawEventText = null;
            }
            if (!emittedText && finalMessageText.length() > 0) {
                emitText(finalMessageText.toString(), consumer);
            } else if (!emittedText && StringUtils.isNotBlank(fallbackText)) {
                emitText(fallbackText, consumer);
            }
        }

        /**
         * Empty text is ignored. A held-back delta equal to this text is dropped as a duplicate;
         * otherwise it is emitted first. For example, with "lo" held back, the text "lo" is
         * emitted once, while "!" emits "lo" and then "!".
         */
        private void emitFrameworkText(String text, StreamedCompletionResponseConsumer consumer) throws Exception {
            if (StringUtils.isEmpty(text)) {
                return;
            }
            if (pendingRawEventText != null) {
                if (!pendingRawEventText.equals(text)) {
                    emitText(pendingRawEventText, consumer);
                }
                pendingRawEventText = null;
            }
            emitText(text, consumer);
        }

        /**
         * The flag is set before calling the consumer, so it counts as emitted even if the
         * consumer throws.
         */
        private void emitText(String text, StreamedCompletionResponseConsumer consumer) throws Exception {
            emittedText = true;
            consumer.onStreamChunk(StreamedCompletionResponseChunk.textContent(text));
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.external-agent.bedrock");

}
