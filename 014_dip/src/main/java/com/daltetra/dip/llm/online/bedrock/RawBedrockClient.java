/*
 * Wraps three AWS SDK clients for Bedrock: a control-plane client for fine-tuning jobs, custom
 * models and provisioned throughput, and a synchronous and an asynchronous runtime client for
 * inference. Each inference method gets a marshall from the settings' handling, which turns a
 * payload into a JSON or Converse request. The request is sent with per-request custom headers and
 * an optional guardrail, and the same marshall parses the reply. Streaming methods send through
 * the async client and route events into a chunk handler, which forwards parsed chunks to a
 * consumer and ends with a footer of token counts and cost. Errors raised inside stream callbacks
 * are stored and rethrown after the stream's future returns, and close releases all three clients
 * together.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.bedrock.converse.ConverseAPILLMMarshall;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericChatCompletionLLMMarshall;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericEmbeddingLLMMarshall;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericImageGenerationLLMMarshall;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericLLMHandling;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericRerankingLLMMarshall;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericTextCompletionLLMMarshall;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.AwsRequestOverrideConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.SdkBytes;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.BedrockClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.model.BedrockException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.model.CreateModelCustomizationJobRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.model.CreateModelCustomizationJobResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.model.CreateProvisionedModelThroughputResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.model.FoundationModelSummary;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.model.GetModelCustomizationJobResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.model.GetProvisionedModelThroughputResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.model.ListFoundationModelsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.model.ModelCustomization;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.model.Validator;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.BedrockRuntimeResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamMetadataEvent;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamOutput;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamResponseHandler;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.GuardrailTraceAssessment;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.InvokeModelRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.InvokeModelResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.InvokeModelWithResponseStreamRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.InvokeModelWithResponseStreamResponseHandler;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.model.PayloadPart;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Every field is final and set once in the constructor. The per-stream state (finish reason,
 * stored exception, stream id) lives in handler objects created anew inside each streaming call.
 */
public class RawBedrockClient {

    /**
     * Supplies the bucket name returned by getFineTuningBucketName and the role ARN put on every
     * customization job that fineTuneStart creates.
     */
    private final BedrockConnection.BedrockFineTuningSettings fineTuningSettings;
    /**
     * Control-plane client, used only by the fine-tuning, custom-model and provisioned-throughput
     * methods. It is built with the custom control-plane endpoint and with the custom
     * control-plane headers on every request.
     */
    private final com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.BedrockClient awsClient;
    /**
     * Blocking runtime client, used by executeInvokeRequest for the non-streaming Invoke calls and
     * by chatCompleteConverseAPI.
     */
    private final BedrockRuntimeClient awsRuntimeClient;
    /**
     * Asynchronous runtime client, used only by the two streaming methods, which block on the
     * future it returns.
     */
    private final BedrockRuntimeAsyncClient awsRuntimeAsyncClient;
    /**
     * Handed to every ConverseAPILLMMarshall this class creates, both for plain and for streamed
     * Converse calls.
     */
    private final AuthCtx authCtx;

    public String getFineTuningBucketName() {
        return fineTuningSettings.bucketName;
    }

    /**
     * Each of the three SDK clients gets its own HTTP client builder from the broker, with the
     * query timeout passed for both timeout arguments. Only the control-plane client gets the
     * custom headers at client level. The runtime clients get just the retry strategy, and their
     * headers come from each payload. A null or blank custom URL keeps the SDK's regional
     * endpoint.
     */
    public RawBedrockClient(String region, AwsCredentialsProvider credentialsProvider,
                            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, @NonNull ProxySettings proxySettings,
                            BedrockConnection.BedrockFineTuningSettings fineTuningSettings, AuthCtx authCtx,
                            @Nullable String customControlPlaneURL,
                            @Nullable String customRuntimeURL,
                            Map<String, String> customControlPlaneHeaders) {
        Region awsRegion = Region.of(region);
        // The broker is looked up as a Spring bean, so construction needs the application context
        // to be running.
        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);
        SdkHttpClient.Builder<?> httpClientBuilder = awsClientBrokerService.getHttpClientBuilder(proxySettings, networkSettings.queryTimeoutMS, networkSettings.queryTimeoutMS, false);
        BedrockClientBuilder bedrockClientBuilder = awsClientBrokerService.createBedrockClientBuilder(httpClientBuilder, createClientOverrideConfiguration(networkSettings, customControlPlaneHeaders), awsRegion);
        applyCustomEndpoint(bedrockClientBuilder, customControlPlaneURL);
        awsClient = bedrockClientBuilder.credentialsProvider(credentialsProvider).build();

        // A new builder is requested here rather than reusing the previous one, so the runtime
        // client builds its own HTTP client.
        httpClientBuilder = awsClientBrokerService.getHttpClientBuilder(proxySettings, networkSettings.queryTimeoutMS, networkSettings.queryTimeoutMS, false);
        BedrockRuntimeClientBuilder bedrockRuntimeClientBuilder = awsClientBrokerService.createBedrockRuntimeClientBuilder(httpClientBuilder, AWSClientUtils.createRetryStrategy(networkSettings), awsRegion);
        applyCustomEndpoint(bedrockRuntimeClientBuilder, customRuntimeURL);
        awsRuntimeClient = bedrockRuntimeClientBuilder.credentialsProvider(credentialsProvider).build();

        // The async runtime client needs an async HTTP client builder, so the synchronous builder
        // above cannot serve it.
        SdkAsyncHttpClient.Builder<?> asyncHttpClientBuilder = awsClientBrokerService.getAsyncHttpClientBuilder(proxySettings, networkSettings.queryTimeoutMS, networkSettings.queryTimeoutMS, false);
        BedrockRuntimeAsyncClientBuilder bedrockRuntimeAsyncClientBuilder = awsClientBrokerService.createBedrockRuntimeAsyncClientBuilder(asyncHttpClientBuilder, AWSClientUtils.createRetryStrategy(networkSettings), awsRegion);
        applyCustomEndpoint(bedrockRuntimeAsyncClientBuilder, customRuntimeURL);
        awsRuntimeAsyncClient = bedrockRuntimeAsyncClientBuilder.credentialsProvider(credentialsProvider).build();

        this.fineTuningSettings = fineTuningSettings;
        this.authCtx = authCtx;
    }

    /**
     * Blank is treated like null: "" or "  " leaves the default endpoint. A non-blank value must
     * parse as a URI, or URI.create throws IllegalArgumentException and construction fails.
     */
    private static void applyCustomEndpoint(AwsClientBuilder<?, ?> builder, @Nullable String customURL) {
        if (StringUtils.isNotBlank(customURL)) {
            builder.endpointOverride(URI.create(customURL));
        }
    }

    /**
     * Starts from the same retry configuration the runtime clients use and adds the control-plane
     * headers on top, so both retry behavior and headers apply to every control-plane request.
     */
    private static ClientOverrideConfiguration createClientOverrideConfiguration(AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
                                                                                 Map<String, String> customHeaders) {
        final ClientOverrideConfiguration.Builder configuration = AWSClientUtils.createRetryStrategy(networkSettings).toBuilder();
        applyCustomHeadersBeforeSigning(configuration, customHeaders);
        return configuration.build();
    }

    /**
     * Client-level variant: each map entry becomes a header on every request made by the built
     * client. An empty map adds nothing, and the map must not be null because forEach is called on
     * it.
     */
    private static void applyCustomHeadersBeforeSigning(ClientOverrideConfiguration.Builder configuration, Map<String, String> customHeaders) {
        customHeaders.forEach(configuration::putHeader);
    }
    /**
     * Request-level variant, called from each runtime request's override configuration. Headers
     * given in a payload therefore reach only that one request, not later ones.
     */
    private static void applyCustomHeadersBeforeSigning(AwsRequestOverrideConfiguration.Builder configuration, Map<String, String> customHeaders) {
        customHeaders.forEach(configuration::putHeader);
    }

    /**
     * Closes the control-plane, sync runtime and async runtime clients in that order. The instance
     * cannot serve requests afterwards.
     */
    public void close() {
        awsClient.close();
        awsRuntimeClient.close();
        awsRuntimeAsyncClient.close();
    }

    /**
     * Per-model request settings read by the inference methods and by the Converse marshall.
     * Handling selects the marshall family, and the guardrail fields are only used when
     * hasGuardrail holds.
     */
    public static class Settings {
        public String modelId;
        public GenericLLMHandling handling;

        public boolean enableAutomaticCaching;
        /**
         * Package-private, unlike its neighbours; outside readers see it only through
         * hasGuardrail.
         */
        boolean useBedrockGuardrail;
        public @Nullable String guardrailIdentifier;
        public @Nullable String guardrailVersion;
        public boolean enableGuardrailTrace;

        public Settings(String modelId, GenericLLMHandling handling, boolean enableAutomaticCaching,
                        boolean useBedrockGuardrail, @Nullable String guardrailIdentifier, @Nullable String guardrailVersion, boolean enableGuardrailTrace) {
            this.modelId = modelId;
            this.handling = handling;
            this.enableAutomaticCaching = enableAutomaticCaching;
            this.useBedrockGuardrail = useBedrockGuardrail;
            this.guardrailIdentifier = guardrailIdentifier;
            this.guardrailVersion = guardrailVersion;
            this.enableGuardrailTrace = enableGuardrailTrace;
        }

        /**
         * All three conditions must hold for a guardrail to be sent. For example, flag true,
         * identifier "g1" and a blank version gives false, and the request goes out with no
         * guardrail.
         */
        public boolean hasGuardrail() {
            return useBedrockGuardrail && StringUtils.isNotBlank(guardrailIdentifier) && StringUtils.isNotBlank(guardrailVersion);
        }
    }

    /**
     * Shared by chat, text, embedding, reranking and image calls. The JSON body is serialized and
     * sent as UTF-8 bytes, the payload headers are attached to this request only, and the
     * guardrail pair is set only when hasGuardrail holds. The call blocks, and SDK exceptions
     * propagate unchanged to the caller.
     */
    private InvokeModelResponse executeInvokeRequest(JsonObject requestBody, Settings settings, Map<String, String> customHeaders) {
        InvokeModelRequest.Builder requestBuilder = InvokeModelRequest
                .builder()
                .body(SdkBytes.fromUtf8String(JSON.json(requestBody)))
                .modelId(settings.modelId);
        requestBuilder.overrideConfiguration(configuration -> applyCustomHeadersBeforeSigning(configuration, customHeaders));
        if (settings.hasGuardrail()) {
            requestBuilder.guardrailIdentifier(settings.guardrailIdentifier).guardrailVersion(settings.guardrailVersion);
        }
        return awsRuntimeClient.invokeModel(requestBuilder.build());
    }

    /**
     * The model's reply body must be a JSON object, since it is parsed straight into a JsonObject.
     */
    private static JsonObject getBodyFromInvokeResponse(InvokeModelResponse response) {
        return JSON.parse(response.body().asUtf8String(), JsonObject.class);
    }

    /**
     * Copies the first value of the input and output token-count response headers into a fresh map
     * for the chat marshall. Both headers must be present, because the value of each list is read
     * without a null check.
     */
    private static Map<String, String> getTokenCountHeaders(BedrockRuntimeResponse response) {
        final Map<String, String> headers = new HashMap<>();
        final Map<String, List<String>> responseHeaders = response.sdkHttpResponse().headers();
        headers.put("X-Amzn-Bedrock-Input-Token-Count", responseHeaders.get("X-Amzn-Bedrock-Input-Token-Count").get(0));
        headers.put("X-Amzn-Bedrock-Output-Token-Count", responseHeaders.get("X-Amzn-Bedrock-Output-Token-Count").get(0));
        return headers;
    }

    /**
     * Lenient counterpart used by embed: it returns null when the input-count header is missing or
     * has no values, instead of failing.
     */
    private static @Nullable String getInputTokenCountHeader(BedrockRuntimeResponse response) {
        final List<String> headers = response.sdkHttpResponse().headers().get("X-Amzn-Bedrock-Input-Token-Count");
        if (headers != null && !headers.isEmpty()) {
            return headers.get(0);
        }
        return null;
    }

    /*
      Invoke API
     */

    public LLMClient.SimpleCompletionResponse chatCompleteInvokeAPI(
            BedrockCompletePayload payload, RawBedrockClient.Settings settings, CoreCompletionSettings ccs) throws IOException {
        // Chat over InvokeModel. The handling-specific marshall builds a model-family JSON body
        // from the messages and model id. After the call, the marshall gets both the token-count
        // headers and the parsed body to build the response.
        GenericChatCompletionLLMMarshall marshall = GenericChatCompletionLLMMarshall.get(settings.handling, null);
        JsonObject requestBody = marshall.prepareChatCompletionQuery(payload.messages(), ccs, settings.modelId);
        logger.trace(() -> String.format("Bedrock raw chat query: %s", JSON.prettyLog(requestBody)));
        InvokeModelResponse response = executeInvokeRequest(requestBody, settings, payload.customHeaders());
        JsonObject responseBody = getBodyFromInvokeResponse(response);
        logger.trace(() -> String.format("Bedrock raw chat response: %s", JSON.prettyLog(responseBody)));
        return marshall.parseChatCompletionResponse(getTokenCountHeaders(response), responseBody);
    }

    /**
     * Text completion over InvokeModel. It uses the payload's prompt rather than its messages, and
     * the parser also receives the prompt. Token-count headers are not read on this path.
     */
    public LLMClient.SimpleCompletionResponse completeInvokeAPI(
            BedrockCompletePayload payload, RawBedrockClient.Settings settings, CoreCompletionSettings ccs) throws IOException {
        GenericTextCompletionLLMMarshall marshall = GenericTextCompletionLLMMarshall.get(settings.handling, null);
        JsonObject requestBody = marshall.prepareTextCompletionQuery(payload.prompt(), ccs);
        logger.infoV("Bedrock raw completion request: %s", JSON.prettyLog(requestBody));
        InvokeModelResponse response = executeInvokeRequest(requestBody, settings, payload.customHeaders());
        JsonObject responseBody = getBodyFromInvokeResponse(response);
        logger.trace(() -> String.format("Bedrock raw completion response: %s", JSON.prettyLog(responseBody)));
        return marshall.parseTextCompletionResponse(responseBody, payload.prompt());
    }

    /*
      Converse API
     */

    public LLMClient.SimpleCompletionResponse chatCompleteConverseAPI(
            BedrockCompletePayload payload, RawBedrockClient.Settings settings, CoreCompletionSettings ccs) {
        // Converse builds a typed request from messages, settings and completion settings, so no
        // JSON body is serialized here. The marshall's request is rebuilt through toBuilder only
        // to attach the payload's headers.
        ConverseAPILLMMarshall marshall = new ConverseAPILLMMarshall(settings.handling, authCtx);
        ConverseRequest request = marshall.prepareChatCompletionQuery(payload.messages(), settings, ccs).toBuilder()
                .overrideConfiguration(config -> applyCustomHeadersBeforeSigning(config, payload.customHeaders())).build();
        logger.trace(() -> String.format("Bedrock Converse raw chat query: %s", JSON.prettyLog(request)));
        ConverseResponse response = awsRuntimeClient.converse(request);
        logger.trace(() -> String.format("Bedrock Converse raw chat response: %s", JSON.prettyLog(response.toString())));
        // Trace logging depends on the settings flag, and logGuardrailTrace then skips it when the
        // response has no guardrail trace.
        if (settings.enableGuardrailTrace) {
            logGuardrailTrace("Bedrock Converse guardrail trace", extractGuardrailTrace(response));
        }
        return marshall.parseChatCompletionResponse(response);
    }

    /*
      Embeddings API
     */

    public LLMClient.SimpleEmbeddingResponse embed(LLMClient.EmbeddingQuery query, RawBedrockClient.Settings settings, Map<String, String> customHeaders) throws IOException, IllegalArgumentException {
        // Embedding over InvokeModel. promptTokens is overwritten from the input-count header when
        // that header exists; otherwise whatever the marshall parsed is kept. A non-numeric header
        // value makes Integer.parseInt throw NumberFormatException.
        final GenericEmbeddingLLMMarshall marshall = GenericEmbeddingLLMMarshall.get(settings.handling, null);
        final JsonObject requestBody = marshall.prepareInputsEmbedding(query);
        final InvokeModelResponse response = executeInvokeRequest(requestBody, settings, customHeaders);
        final JsonObject responseBody = getBodyFromInvokeResponse(response);
        final LLMClient.SimpleEmbeddingResponse ret = marshall.parseEmbeddingResponse(responseBody);
        final String inputTokenCount = getInputTokenCountHeader(response);
        if (inputTokenCount != null) {
            ret.promptTokens = Integer.parseInt(inputTokenCount);
        }
        return ret;
    }

    /*
        Reranking API
     */

    public LLMClient.SingleRerankingResponse rerank(LLMClient.RerankingQuery query, Settings settings, Map<String, String> customHeaders) throws IOException, IllegalArgumentException {
        // Reranking over InvokeModel. The result comes only from the parsed body, and no response
        // headers are read.
        final GenericRerankingLLMMarshall marshall = GenericRerankingLLMMarshall.get(settings.handling, null);
        final JsonObject requestBody = marshall.prepareInputsReranking(query);
        final InvokeModelResponse response = executeInvokeRequest(requestBody, settings, customHeaders);
        final JsonObject responseBody = getBodyFromInvokeResponse(response);
        return marshall.parseRerankingResponse(responseBody);
    }

    /*
     * Image generation API
     */

    public LLMClient.ImageGenerationResponse generateImage(LLMClient.ImageGenerationQuery query, Settings settings, Map<String, String> customHeaders) throws IOException {
        // Unlike the other marshall lookups, this one takes only the handling. The query is passed
        // to the parser again together with the response body.
        GenericImageGenerationLLMMarshall marshall = GenericImageGenerationLLMMarshall.get(settings.handling);
        JsonObject requestBody = marshall.prepareImageGenerationQuery(query);

        if (logger.isTraceEnabled()) {
            logger.trace(() -> "Raw image generation query on model " + settings.modelId + ": " + JSON.log(requestBody));
        }

        InvokeModelResponse response = executeInvokeRequest(requestBody, settings, customHeaders);
        JsonObject responseBody = getBodyFromInvokeResponse(response);

        return marshall.parseImageGenerationResponse(
                responseBody,
                query
        );
    }

    /* ****************************************************************
      Classes for streamed/async parsing and some useful methods for debugging
     ****************************************************************/
    private abstract static class AbstractStreamChunkHandler {
        /**
         * Base of both stream handlers. The constructor calls onStreamStarted at once, so the
         * consumer sees a started stream as soon as a handler exists, even if the request later
         * fails to send.
         */
        final LLMClient.StreamedCompletionResponseConsumer consumer;
        final BedrockConnection.BedrockModel model;
        /**
         * Holds the latest non-null finish reason seen across chunks; buildFooter copies it into
         * the footer.
         */
        LLMClient.FinishReason finishReason;
        /**
         * Holds the first exception raised inside a callback; setChunkParsingException ignores
         * later ones.
         */
        protected Exception hookException;
        /**
         * A random UUID per handler, and so per stream. The Converse handler passes it with every
         * chunk it gives its marshall.
         */
        final String uniqueId;

        protected AbstractStreamChunkHandler(LLMClient.StreamedCompletionResponseConsumer consumer, BedrockConnection.BedrockModel model) throws Exception {
            this.consumer = consumer;
            this.model = model;
            uniqueId = UUID.randomUUID().toString();
            consumer.onStreamStarted();
        }

        protected void consumeChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
            consumer.onStreamChunk(chunk);
        }

        protected void completeStream(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
            logger.info("Footer: " + JSON.log(footer));
            consumer.onStreamComplete(footer);
        }

        /**
         * Any parsed chunk may be null, which yields a footer with just the finish reason. Token
         * counts and cost are filled only when the chunk carries promptTokens. Example: 120 prompt
         * and 30 completion tokens give totalTokens 150, and the model prices those two counts
         * together with the cache read and write counts.
         */
        protected void buildFooter(GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk parsedChunk) throws Exception {
            final LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
            if (finishReason != null) {
                footer.finishReason = finishReason;
            }
            if (parsedChunk != null && parsedChunk.promptTokens != null) {
                footer.promptTokens = parsedChunk.promptTokens;
                footer.cacheReadInputTokens = parsedChunk.cacheReadInputTokens;
                footer.cacheWriteInputTokens = parsedChunk.cacheWriteInputTokens;
                footer.completionTokens = parsedChunk.completionTokens;
                footer.totalTokens = footer.promptTokens + footer.completionTokens;
                footer.estimatedCost = model.getEstimatedCompletionCost(
                        footer.promptTokens, footer.completionTokens, footer.cacheReadInputTokens, footer.cacheWriteInputTokens);
            }
            completeStream(footer);
        }

        /**
         * Keeps only the first failure, so the root cause survives even if later callbacks fail
         * too.
         */
        protected void setChunkParsingException(Exception e) {
            if (hookException == null) {
                hookException = e;
            }
        }

        /**
         * Rethrows the stored original exception. Both streaming methods call it after the
         * stream's future returns, so a callback failure that did not fail the future still
         * reaches the caller.
         */
        public void throwChunkParsingExceptionIfAny() throws Exception {
            if (hookException != null) {
                throw hookException;
            }
        }
    }

    /**
     * Handles InvokeModelWithResponseStream chunks. Whichever constructor is used sets exactly one
     * of the two marshalls, and the other stays null.
     */
    private static class InvokeStreamChunkHandler extends AbstractStreamChunkHandler {
        private final GenericTextCompletionLLMMarshall completionMarshall;
        private final GenericChatCompletionLLMMarshall chatMarshall;

        InvokeStreamChunkHandler(GenericTextCompletionLLMMarshall completionMarshall, LLMClient.StreamedCompletionResponseConsumer consumer, BedrockConnection.BedrockModel model) throws Exception {
            super(consumer, model);
            this.completionMarshall = Objects.requireNonNull(completionMarshall);
            this.chatMarshall = null;
        }

        InvokeStreamChunkHandler(GenericChatCompletionLLMMarshall chatMarshall, LLMClient.StreamedCompletionResponseConsumer consumer, BedrockConnection.BedrockModel model) throws Exception {
            super(consumer, model);
            this.completionMarshall = null;
            this.chatMarshall = Objects.requireNonNull(chatMarshall);
        }

        /**
         * Each payload part's bytes are decoded as UTF-8 and parsed as a JSON object, then handed
         * to whichever marshall is set. Any failure is stored first and then rethrown wrapped, so
         * the SDK's stream also sees the error.
         */
        public void onChunk(PayloadPart response) {
            try {
                final JsonObject chunk = JSON.parse(response.bytes().asUtf8String(), JsonObject.class);
                logger.trace(() -> String.format("Bedrock Invoke raw streamed response chunk: %s", JSON.prettyLog(chunk)));
                GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk parsedChunk = null;
                if (chatMarshall != null) {
                    parsedChunk = chatMarshall.parseChatCompletionChunk(chunk);
                } else {
                    assert (completionMarshall != null);
                    parsedChunk = completionMarshall.parseTextCompletionChunk(chunk);
                }
                // A chunk without a finish reason keeps the one recorded by an earlier chunk.
                if (parsedChunk.finishReason != null) {
                    this.finishReason = parsedChunk.finishReason;
                }
                // Chunks that parse to nothing are not forwarded to the consumer, but they can
                // still end the stream below.
                if (!parsedChunk.chunk.isEmpty()) {
                    this.consumeChunk(parsedChunk.chunk);
                }
                // The footer, and with it onStreamComplete, is produced on the raw chunk whose
                // "type" is "message_stop", or, for families whose chunks have no "type", on the
                // last chunk, the one that carries Bedrock's invocation metrics.
                if (chunk.has("type") ? chunk.get("type").getAsString().equals("message_stop")
                        : chunk.has("amazon-bedrock-invocationMetrics")) {
                    buildFooter(parsedChunk);
                }
            } catch (Exception e) {
                this.setChunkParsingException(e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The model's handling decides between chat and completion. The input that family needs
     * (messages or prompt) must be non-null, or IllegalArgumentException is thrown before the
     * handler exists, so the consumer is never started. The call then blocks until the stream ends
     * or fails.
     */
    public void streamCompleteInvokeAPI(LLMClient.StreamedCompletionResponseConsumer consumer,
                                        BedrockConnection.BedrockModel model,
                                        BedrockCompletePayload payload,
                                        RawBedrockClient.Settings settings,
                                        CoreCompletionSettings ccs) throws Exception {
        final JsonObject requestBody;
        final InvokeStreamChunkHandler chunkHandler;
        if (settings.handling.isChatModel) {
            if (payload.messages() == null) {
                throw new IllegalArgumentException("The provided messages must not be null for chat models");
            }
            final GenericChatCompletionLLMMarshall chatMarshall = GenericChatCompletionLLMMarshall.get(settings.handling, null);
            requestBody = chatMarshall.prepareChatCompletionQuery(payload.messages(), ccs, settings.modelId);
            logger.trace(() -> String.format("Bedrock raw chat streaming query: %s", JSON.prettyLog(requestBody)));
            chunkHandler = new InvokeStreamChunkHandler(chatMarshall, consumer, model);
        } else {
            if (payload.prompt() == null) {
                throw new IllegalArgumentException("The provided prompt must not be null for completion models");
            }
            final GenericTextCompletionLLMMarshall completionMarshall = GenericTextCompletionLLMMarshall.get(settings.handling, null);
            requestBody = completionMarshall.prepareTextCompletionQuery(payload.prompt(), ccs);
            logger.trace(() -> String.format("Bedrock raw completion streaming query: %s", JSON.prettyLog(requestBody)));
            chunkHandler = new InvokeStreamChunkHandler(completionMarshall, consumer, model);
        }

        // Mirrors executeInvokeRequest, with the same body encoding, per-request headers and
        // guardrail rule, because the streaming call needs its own request type.
        InvokeModelWithResponseStreamRequest.Builder requestBuilder = InvokeModelWithResponseStreamRequest.builder()
                .body(SdkBytes.fromUtf8String(JSON.json(requestBody)))
                .modelId(settings.modelId);

        requestBuilder.overrideConfiguration(configuration -> applyCustomHeadersBeforeSigning(configuration, payload.customHeaders()));
        if (settings.hasGuardrail()) {
            requestBuilder.guardrailIdentifier(settings.guardrailIdentifier).guardrailVersion(settings.guardrailVersion);
        }

        // Only chunk events are subscribed; the visitor routes each one to the handler's onChunk.
        final InvokeModelWithResponseStreamResponseHandler responseStreamHandler = InvokeModelWithResponseStreamResponseHandler.builder()
                .subscriber(InvokeModelWithResponseStreamResponseHandler.Visitor.builder()
                        .onChunk(chunkHandler::onChunk)
                        .build())
                .build();

        try {
            // get blocks the caller until the async stream completes or fails.
            awsRuntimeAsyncClient.invokeModelWithResponseStream(requestBuilder.build(), responseStreamHandler).get();
            chunkHandler.throwChunkParsingExceptionIfAny();
        } catch (Exception e) {
            logger.error(String.format("Can't call invoke streaming '%s': %s", settings.modelId, e.getMessage()));
            // The failure is logged with the model id and message. An ExecutionException is
            // unwrapped so the caller gets the underlying SDK or callback exception instead of the
            // future's wrapper.
            if (e instanceof ExecutionException) {
                throw (Exception) e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * Handles ConverseStream events. Content and control events go through onDefaultChunk, and
     * only the metadata event builds the footer. A stream that ends without a metadata event
     * therefore never calls onStreamComplete.
     */
    private static class ConverseStreamChunkHandler extends AbstractStreamChunkHandler {
        ConverseAPILLMMarshall marshall;
        private final boolean enableGuardrailTrace;

        public ConverseStreamChunkHandler(ConverseAPILLMMarshall marshall, LLMClient.StreamedCompletionResponseConsumer consumer, BedrockConnection.BedrockModel model, boolean enableGuardrailTrace) throws Exception {
            super(consumer, model);
            this.marshall = marshall;
            this.enableGuardrailTrace = enableGuardrailTrace;
        }

        /**
         * Receives every event type the visitor does not route to onMetadata. Each event is parsed
         * with this stream's uniqueId, its finish reason is recorded, and any non-empty chunk is
         * forwarded.
         */
        public void onDefaultChunk(ConverseStreamOutput chunk) {
            try {
                logger.trace(() -> String.format("Bedrock Converse raw streamed response chunk: %s", JSON.prettyLog(chunk)));
                final GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk parsedChunk = marshall.parseChatCompletionChunk(chunk, uniqueId);
                if (parsedChunk.finishReason != null) {
                    this.finishReason = parsedChunk.finishReason;
                }
                if (!parsedChunk.chunk.isEmpty()) {
                    consumeChunk(parsedChunk.chunk);
                }
            } catch (Exception e) {
                setChunkParsingException(e);
                throw new RuntimeException(e);
            }
        }

        /**
         * The metadata event carries usage and the optional guardrail trace. The trace is logged
         * before the footer is built from the chunk the marshall parses out of this event.
         */
        public void onMetadataChunk(ConverseStreamMetadataEvent chunk) {
            try {
                if (enableGuardrailTrace) {
                    logGuardrailTrace("Bedrock Converse stream guardrail trace", extractGuardrailTrace(chunk));
                }
                final GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk parsedChunk = marshall.parseChatCompletionChunk(chunk, uniqueId);
                buildFooter(parsedChunk);
            } catch (Exception e) {
                setChunkParsingException(e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns null when the response has no trace or its trace has no guardrail part.
     */
    private static @Nullable GuardrailTraceAssessment extractGuardrailTrace(ConverseResponse response) {
        return response.trace() == null ? null : response.trace().guardrail();
    }

    /**
     * Same as the response variant, applied to a stream metadata event.
     */
    private static @Nullable GuardrailTraceAssessment extractGuardrailTrace(ConverseStreamMetadataEvent chunk) {
        return chunk.trace() == null ? null : chunk.trace().guardrail();
    }

    /**
     * Returns early when there is nothing to log or info logging is off, so the JSON rendering is
     * not computed.
     */
    private static void logGuardrailTrace(String label, @Nullable GuardrailTraceAssessment guardrailTrace) {
        if (guardrailTrace == null || !logger.isInfoEnabled()) {
            return;
        }
        logger.info(label + ": " + JSON.log(guardrailTrace));
    }

    /**
     * Streamed Converse follows the same pattern as the Invoke stream. The marshall builds the
     * typed request, headers are attached per request, and the handler is created before the call
     * is sent, so the consumer starts first. The method then blocks on the future and rethrows any
     * stored callback error.
     */
    public void streamCompleteConverseAPI(LLMClient.StreamedCompletionResponseConsumer consumer,
                                          BedrockConnection.BedrockModel model,
                                          BedrockCompletePayload payload,
                                          RawBedrockClient.Settings settings,
                                          CoreCompletionSettings ccs) throws Exception {
        ConverseAPILLMMarshall marshall = new ConverseAPILLMMarshall(settings.handling, authCtx);
        ConverseStreamRequest request = marshall.prepareChatCompletionStreamingQuery(payload.messages(), settings, ccs).toBuilder()
                .overrideConfiguration(config -> applyCustomHeadersBeforeSigning(config, payload.customHeaders()))
                .build();

        final ConverseStreamChunkHandler chunkHandler = new ConverseStreamChunkHandler(marshall, consumer, model, settings.enableGuardrailTrace);
        final ConverseStreamResponseHandler streamHandler = ConverseStreamResponseHandler.builder()
                .subscriber(ConverseStreamResponseHandler.Visitor.builder()
                        .onDefault(chunkHandler::onDefaultChunk)
                        .onMetadata(chunkHandler::onMetadataChunk)
                        .build())
                .build();

        try {
            awsRuntimeAsyncClient.converseStream(request, streamHandler).get();
            chunkHandler.throwChunkParsingExceptionIfAny();
        } catch (Exception e) {
            logger.error(String.format("Can't call converse streaming with model '%s': %s", settings.modelId, e.getMessage()));
            if (e instanceof ExecutionException) {
                throw (Exception) e.getCause();
            } else {
                throw e;
            }
        }
    }

    /*
        Finetuning operations
     */
    public String fineTuneStart(String baseModelIdentifier, String customModelName, String jobName,
                            String trainingDatasetURI, Optional<String> validationDatasetURI, String outputDataURI,
                            FineTuningRecipePayloadParams.FineTuningHyperparameters hyperparameters, boolean useDefaults) {
        // Starts a customization job using the connection's role ARN and the given S3 URIs for
        // training data and output, and returns the new job's ARN.
        logger.debug("fineTuneStart: " + baseModelIdentifier + " " + customModelName);

        CreateModelCustomizationJobRequest.Builder requestBuilder = CreateModelCustomizationJobRequest.builder()
                .roleArn(fineTuningSettings.roleARN)
                .baseModelIdentifier(baseModelIdentifier)
                .customModelName(customModelName)
                .jobName(jobName)
                .trainingDataConfig(tdc -> tdc.s3Uri(trainingDatasetURI))
                .outputDataConfig(odc -> odc.s3Uri(outputDataURI));

        // A hyperparameter map is always set, and it stays empty when useDefaults is true.
        // Otherwise only non-null values are added, as strings. Example: 3 epochs, no batch size
        // and multiplier 0.5 give {"epochCount":"3","learningRate":"0.5"}. remoteHyperparameters
        // must be non-null when useDefaults is false.
        Map<String, String> hp = new HashMap<>();
        if (!useDefaults) {
            if (hyperparameters.nbEpochs != null) {
                hp.put("epochCount", hyperparameters.nbEpochs.toString());
            }
            if (hyperparameters.remoteHyperparameters.batchSize != null) {
                hp.put("batchSize", hyperparameters.remoteHyperparameters.batchSize.toString());
            }
            if (hyperparameters.remoteHyperparameters.learningRateMultiplier != null) {
                hp.put("learningRate", hyperparameters.remoteHyperparameters.learningRateMultiplier.toString());
            }
        }
        requestBuilder.hyperParameters(hp);

        // Validation config is added only when a URI is given, and then as a single validator.
        if (validationDatasetURI.isPresent()) {
            Validator v = Validator.builder().s3Uri(validationDatasetURI.get()).build();
            requestBuilder.validationDataConfig(vdc -> vdc.validators(v));
        }

        CreateModelCustomizationJobRequest request = requestBuilder.build();

        logger.debug("fineTuneStart raw request: " + request);

        CreateModelCustomizationJobResponse response = awsClient.createModelCustomizationJob(request);
        return response.jobArn();
    }

    /**
     * Copies selected job fields into a Gson object. A field the SDK returns as null ends up as
     * JSON null, because addProperty stores null strings as JsonNull. Hyperparameters and output
     * config are converted by the project's JSON helper.
     */
    public JsonObject fineTuneGet(String ftJobId) throws IOException {
        logger.debug("fineTuneGet: " + ftJobId);

        GetModelCustomizationJobResponse response = awsClient.getModelCustomizationJob(request -> request.jobIdentifier(ftJobId));
        JsonObject responseObj = new JsonObject();
        responseObj.addProperty("jobName", response.jobName());
        responseObj.addProperty("status", response.statusAsString());
        responseObj.addProperty("failureMessage", response.failureMessage());
        responseObj.addProperty("outputModelArn", response.outputModelArn());
        responseObj.addProperty("outputModelName", response.outputModelName());
        responseObj.add("hyperParameters", JSON.toJsonObject(response.hyperParameters()));
        responseObj.add("outputDataConfig", JSON.toJsonObject(response.outputDataConfig()));
        return responseObj;
    }

    /**
     * Asks the control plane to stop the job; any SDK exception propagates unchanged.
     */
    public void fineTuneCancel(String ftJobId) {
        logger.debug("fineTuneCancel: " + ftJobId);
        awsClient.stopModelCustomizationJob(request -> request.jobIdentifier(ftJobId));
    }

    /**
     * Any Bedrock error is logged with the model id and then rethrown, so the caller still sees
     * the failure.
     */
    public void deleteFinetunedModel(String ftModelId) {
        logger.debug("deleteFinetunedModel: " + ftModelId);
        try {
            awsClient.deleteCustomModel(request -> request.modelIdentifier(ftModelId));
        } catch (BedrockException e) {
            logger.error("Could not delete finetuned model: " + ftModelId, e);
            throw e;
        }
    }

    /**
     * Only models that support the fine-tuning customization type are requested, and their
     * summaries are converted to a JSON array.
     */
    public JsonArray listFoundationModelsForFineTuning() {
        logger.debug("listFoundationModelsForFineTuning");

        ListFoundationModelsResponse response = awsClient.listFoundationModels(request -> request.byCustomizationType(ModelCustomization.FINE_TUNING));
        List<FoundationModelSummary> summaries = response.modelSummaries();

        return JSON.toJsonArray(summaries);
    }

    /**
     * Plain holder for a provisioned throughput. Times, durations and the status are kept as
     * strings, and the two int unit fields stay 0 when the response lacks them.
     */
    public static class BedrockProvisionedThroughput {
        public String commitmentDuration;
        public String commitmentExpirationTime;
        public String creationTime;
        public String desiredModelArn;
        public int desiredModelUnits;
        public String failureMessage;
        public String foundationModelArn;
        public String lastModifiedTime;
        public String modelArn;
        public int modelUnits;
        public String provisionedModelArn;
        public String provisionedModelName;
        public String status;
    }

    /**
     * A 404 is read as "not found": it is logged as a warning and returns an empty Optional. Any
     * other Bedrock error is logged and rethrown. Each nullable field is converted only when
     * present, so absent strings stay null.
     */
    public Optional<BedrockProvisionedThroughput> getProvisionedThroughput_NT(String provisionedModelId) {
        try {
            final GetProvisionedModelThroughputResponse response = awsClient.getProvisionedModelThroughput(request -> request.provisionedModelId(provisionedModelId));
            final BedrockProvisionedThroughput parsedResponse = new BedrockProvisionedThroughput();
            if (response.commitmentDuration() != null) {
                parsedResponse.commitmentDuration = response.commitmentDuration().toString();
            }
            if (response.commitmentExpirationTime() != null) {
                parsedResponse.commitmentExpirationTime = response.commitmentExpirationTime().toString();
            }
            if (response.creationTime() != null) {
                parsedResponse.creationTime = response.creationTime().toString();
            }
            parsedResponse.desiredModelArn = response.desiredModelArn();
            // Unboxed only when non-null, so an absent count leaves the default 0 instead of
            // throwing.
            if (response.desiredModelUnits() != null) {
                parsedResponse.desiredModelUnits = response.desiredModelUnits();
            }
            parsedResponse.failureMessage = response.failureMessage();
            parsedResponse.foundationModelArn = response.foundationModelArn();
            if (response.lastModifiedTime() != null) {
                parsedResponse.lastModifiedTime = response.lastModifiedTime().toString();
            }
            parsedResponse.modelArn = response.modelArn();
            if (response.modelUnits() != null) {
                parsedResponse.modelUnits = response.modelUnits();
            }
            parsedResponse.provisionedModelArn = response.provisionedModelArn();
            parsedResponse.provisionedModelName = response.provisionedModelName();
            if (response.status() != null) {
                parsedResponse.status = response.status().toString();
            }
            return Optional.of(parsedResponse);
        } catch (BedrockException e) {
            if (e.statusCode() == 404) {
                logger.warn("Provisioned throughput " + provisionedModelId + " not found. Ignoring it.");
                return Optional.empty();
            } else {
                logger.error("Could not get provisioned throughput " + provisionedModelId, e);
                throw e;
            }
        }
    }

    /**
     * Provisions exactly one model unit. The first argument becomes the provisioned model name and
     * the second is the model to provision. Returns the ARN from the response.
     */
    public String createProvisionedThroughput_NT(String provisionedModelId, String fineTunedModelId) {
        final CreateProvisionedModelThroughputResponse response = awsClient.createProvisionedModelThroughput(request -> request.modelId(fineTunedModelId).modelUnits(1).provisionedModelName(provisionedModelId));
        return response.provisionedModelArn();
    }

    /**
     * A 404 only logs a warning, so deleting an already absent throughput returns normally. Other
     * errors are logged and rethrown.
     */
    public void deleteProvisionedThroughput_NT(String provisionedModelId) {
        try {
            awsClient.deleteProvisionedModelThroughput(request -> request.provisionedModelId(provisionedModelId));
        } catch (BedrockException e) {
            if (e.statusCode() == 404) {
                logger.warn("Provisioned throughput " + provisionedModelId + " not found. Ignoring it.");
            } else {
                logger.error("Could not delete provisioned throughput " + provisionedModelId, e);
                throw e;
            }
        }
    }

    /**
     * Static and shared by the outer class and the static nested handlers. Although declared last,
     * it is initialized when the class loads, before any method can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.bedrock.client"); // NO-SONAR
    private static final int MAX_JSON_SAMPLE_LOG_LENGTH = 120;
}
