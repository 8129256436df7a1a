/*
 * Wraps an OpenAI model behind the common LLM client interface. The constructor reads connection
 * properties and network settings, builds a retrying query runner, then builds a JSON transport
 * with auth headers, and plugs completion, image and embedding operations into a raw client that
 * all requests go through. Completion, streaming, embedding and image calls each run inside the
 * query runner, which uses isRetryableException as its retry rule, and each records its usage in
 * the shared usageData. Chat prompts are reshaped by getFormattedPrompt according to the model's
 * type and reordering options. The fine-tuning operation shares the same transport and is handed
 * out to OpenAIFineTuningClient.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.LLMRateLimitingRunnerService;
import com.daltetra.dip.llm.online.RemoteFineTuningClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.api.OpenAIEmbeddingOperation;
import com.daltetra.dip.llm.online.openai.api.OpenAIFineTuningOperation;
import com.daltetra.dip.llm.online.openai.api.OpenAIImageGenerationOperation;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatCompletionOperation;
import com.daltetra.dip.llm.online.openai.api.completions.OpenAITextCompletionOperation;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesOperation;
import com.daltetra.dip.llm.online.rawllmclient.CompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.ExternalJSONRawLLMTransport;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClient;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClientBuilder;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class OpenAIClient extends AbstractLLMClient<OpenAIConnection.OpenAIModel> implements LLMClient {

    /**
     * Default base URL, used only when the connection has no non-blank custom URL.
     */
    private static final String OPENAI_ENDPOINT_BASE = "https://api.openai.com/v1";
    private final OpenAIConnection connection;
    private final LLMQueryRunner queryRunner;
    private final RawLLMClient rawLLMClient;
    private final OpenAIFineTuningOperation fineTuningOperation;
    private final AuthCtx authCtx;

    /**
     * Treats an HTTP 500 whose body contains the quoted phrase "Something went wrong" as a
     * transient provider error worth retrying. Any other throwable, including other 500s, falls
     * through to the generic rule, which also receives the network settings.
     */
    public static boolean isRetryableException(Throwable t, AbstractLLMConnection.@Nullable HTTPBasedLLMNetworkSettings networkSettings) {
        if ((t instanceof ExternalJSONAPIClient.JSONAPIClientException exception)) {
            // The null check on responseText means a 500 without a body is not matched here and
            // goes to the generic rule instead.
            if (exception.httpCode == 500 && exception.responseText != null && exception.responseText.contains("\"Something went wrong\"")) {
                return true;
            }
        }
        return OnlineLLMUtils.isRetryableException(t, networkSettings);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.openai");

    public OpenAIClient(
            OpenAIConnection connection,
            LLMModelHandle<OpenAIConnection.OpenAIModel> modelHandle,
            String apiKey,
            @Nullable String projectKey,
            AuthCtx authCtx
    ) {
        // model comes from the superclass, given modelHandle.getModel() here, and
        // createCompletionOperation reads it below, so this call must come first.
        super(modelHandle.getEnrichedRef(), modelHandle.getModel());

        this.connection = connection;

        // Optional settings from the connection's properties
        Params connectionProperties = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx));
        // All three flags default to false when the property is absent; storeResponse only matters
        // for the Responses API operation.
        boolean trustAllSSLCertificates = connectionProperties.getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);
        boolean forceContentLength = connectionProperties.getBoolParam("dku.connection.llm.forceContentLength", false);
        boolean storeResponse =  connectionProperties.getBoolParam("dku.connection.llm.openai.store", false);

        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);

        // Built before the transport because the transport takes its HTTP client settings from
        // queryRunner; the lambda captures the same networkSettings, so the runner and the retry
        // rule agree.
        queryRunner = new LLMQueryRunner(getProviderId(),
                modelHandle,
                networkSettings,
                t -> isRetryableException(t, networkSettings)
        );

        // Must be set before createCompletionOperation runs below, since the chat completions
        // branch passes this field to useMaxCompletionToken.
        this.authCtx = authCtx;

        Map<String, String> commonHeaders = new HashMap<>();
        // Every request carries the key as a bearer token; the organization header is added only
        // when the organization id is neither null nor blank.
        commonHeaders.put("Authorization", "Bearer " + apiKey);
        if(StringUtils.isNotBlank(connection.params.organizationId)) {
            commonHeaders.put("OpenAI-Organization", connection.params.organizationId);
        }
        // A blank custom URL counts as unset.
        String endpointBase = StringUtils.isNotBlank(connection.params.customURL) ? connection.params.customURL : OPENAI_ENDPOINT_BASE;

        RawLLMTransport transport = new ExternalJSONRawLLMTransport(
                new ExternalJSONRawLLMTransport.TransportConfig(endpointBase,
                        commonHeaders, connection.params.customHeaders, queryRunner.getHttpClientNetworkSettings(),
                        connection.getProxySettings(), projectKey, connection, authCtx), trustAllSSLCertificates, forceContentLength);

        // Fine-tuning is not registered on the raw client; it gets its own operation over this
        // same transport, so its calls share headers, proxy and SSL settings.
        rawLLMClient = new RawLLMClientBuilder()
                .withTransport(transport)
                .withCompletionOperation(createCompletionOperation(storeResponse))
                .withImageGenerationOperation(new OpenAIImageGenerationOperation(model.imageHandlingMode,true, "images/generations"))
                .withEmbeddingOperation(new OpenAIEmbeddingOperation("embeddings"))
                .build();
        fineTuningOperation = new OpenAIFineTuningOperation(transport);
    }

    /**
     * Picks the wire API. Non-chat models use legacy text completions. Chat models marked for the
     * Responses API use responses with the web-search and store flags. All other chat models use
     * chat completions, which also asks the connection whether to use the max completion token
     * setting.
     */
    private CompletionOperation createCompletionOperation(boolean storeResponse) {
        if(!model.isChatModel()) {
            return new OpenAITextCompletionOperation(OpenAIMode.OPENAI, "completions");
        }
        if(model.api == OpenAIChatAPI.RESPONSES) {
            return new OpenAIResponsesOperation("responses", connection.params.enableWebSearch, storeResponse);
        }
        return new OpenAIChatCompletionOperation(OpenAIMode.OPENAI, connection.useMaxCompletionToken(authCtx), "chat/completions", connection.params.enableWebSearch);
    }

    @Override
    public void close() {
        rawLLMClient.close();
    }

    /**
     * No provider-side batching; completeBatch sends queries one by one.
     */
    @Override
    public boolean supportNativeBatch() {
        return false;
    }

    @Override
    public boolean requiresCostLimiting() {
        return true;
    }

    @Override
    public String getProviderId() {
        return "OpenAI";
    }

    /**
     * Read straight from the connection parameters, with no default or bound applied here.
     */
    @Override
    public int getMaxParallelism() {
        return connection.params.maxParallelism;
    }

    /**
     * Embedding requests default to 10 texts per batch unless the model defines its own size, e.g.
     * a model batch size of 50 returns 50. Every other query type, completions included, uses 1,
     * and llmRef is not consulted.
     */
    @Override
    public int getBatchSize(AbstractLLMConnection.QueryType queryType, LLMStructuredRef llmRef) {
        switch (queryType) {
            case textEmbedding:
                if(model.getBatchSize().isPresent()) {
                    logger.info("Using user defined batch size");
                    return model.getBatchSize().getAsInt();
                }
                return 10;
            default:
                return 1;
        }
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }

    OpenAIFineTuningOperation getFineTuningOperation() {
        return fineTuningOperation;
    }

    public OpenAIConnection.OpenAIModel getModel() {
        return model;
    }

    /**
     * Applies rewrites in a fixed order, each pass seeing the result of the previous one. System
     * roles become user for models without system prompts. Tool outputs become multi-part user
     * messages, with images only for chat models that accept image input. Then the optional
     * reordering passes run. Chat models get the list back. Legacy completion models get one
     * message of role prompt that joins all texts with newlines, e.g. system "A" and user "B"
     * become "A\nB".
     */
    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        if (model.modelType == OpenAIConnection.OpenAIModelType.COMPLETION_CHAT_NO_SYSTEM_PROMPT) {
            chatMessages = LLMChatMessageUtils.convertMessageRole(chatMessages, "system", "user");
        }

        chatMessages = LLMChatMessageUtils.addToolOutputPartsAsMultiPartUserMessages(
                authCtx, chatMessages, model.getModelCapabilities().supportsImageInputs && model.isChatModel());

        if(model.messageReordering.enabled) {
            // An option counts only when its map value is exactly TRUE; a missing or null entry
            // leaves the messages unchanged.
            if(Boolean.TRUE.equals(model.messageReordering.options.get(OpenAIConnection.MessageReorderingConfig.Option.SYSTEM_MESSAGES_AT_START_ONLY))) {
                chatMessages = LLMChatMessageUtils.convertExtraSystemMessageToUser(chatMessages);
            }
            if(Boolean.TRUE.equals(model.messageReordering.options.get(OpenAIConnection.MessageReorderingConfig.Option.COLLAPSE_ADJACENT_SAME_ROLE_MESSAGES))) {
                chatMessages = LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
            }
        }

        if (model.isChatModel()) {
            return chatMessages;
        }

        // Legacy completion OpenAI models
        List<ChatMessage> formattedPromptMessages = new ArrayList<>();
        ChatMessage formattedPrompt = new ChatMessage();
        formattedPrompt.setTextOnly(chatMessages.stream().map(m -> m.getText()).collect(Collectors.joining("\n")));
        formattedPrompt.role = "prompt";
        formattedPromptMessages.add(formattedPrompt);
        return formattedPromptMessages;
    }

    /**
     * Sends queries sequentially, each inside its own queryRunner.run so retries apply per query,
     * and keeps input order in the result list. Timing starts before the run, so the recorded time
     * includes any retries.
     */
    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        List<SimpleCompletionResponse> ret = new ArrayList<>();
        for (SingleCompletionQuery query : queries) {
            logger.info("OpenAI single complete query: " + JSON.log(query.getSafeForLoggingCopy()));
            long before = System.currentTimeMillis();
            CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
            SimpleCompletionResponse scr = queryRunner.run(reporter -> {
                SimpleCompletionResponse response = null;

                // Only chat models get their prompt reformatted and a failing LLMException
                // recorded; legacy models send query.messages as given.
                if (model.isChatModel()) {
                    List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
                    try {
                        response = rawLLMClient.complete(model, model.getProviderId(), chatMessages, query, ccs);
                    } catch (LLMException e) {
                        // Records the failed attempt's time and tokens so usage and the runner's
                        // token accounting stay accurate even when no response arrives.
                        e.includeInUsageData(usageData, System.currentTimeMillis() - before);
                        reporter.updateActualTokens(e);
                        throw e;
                    }
                } else {
                    response = rawLLMClient.complete(model, model.getProviderId(), query.messages, query, ccs);
                }
                // Cost is computed from the token counts the response reports, including cache
                // reads, cache writes and provider-side tool use.
                response.estimatedCost = model.getEstimatedCompletionCost(response.promptTokens, response.completionTokens, response.cacheReadInputTokens,
                        response.cacheWriteInputTokens, response.llmSideToolUse);
                reporter.updateActualTokens(response);
                return response;
            });
            // Added after run returns, so only the final successful response of each query is
            // counted here.
            scr.includeInUsageData(usageData, System.currentTimeMillis() - before);
            ret.add(scr);
        }
        return ret;
    }

    /**
     * Only chat models can stream; legacy models get an IllegalArgumentException before any
     * request is sent. The prompt is formatted once, outside the runner, so retries reuse it.
     */
    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        logger.trace(() -> "OpenAI streamed complete: " + JSON.log(query.getSafeForLoggingCopy()));
        var stopwatch = Stopwatch.createStarted();
        if (model.isChatModel()) {
            List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
            queryRunner.run(reporter -> {
                // The proxy hands the footer to this callback, which records usage with the
                // stopwatch time and reports actual tokens; the cast assumes only footers reach
                // the callback.
                StreamedCompletionResponseConsumerProxy wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, given -> {
                    StreamedCompletionResponseFooter footer = (StreamedCompletionResponseFooter) given;
                    footer.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    reporter.updateActualTokens(footer);
                });
                try {
                    rawLLMClient.stream(wrappedConsumer, model, chatMessages, query, ccs);
                    // Results reach the caller through the consumer, so the runner's return value
                    // is unused.
                    return null;
                } catch (LLMException e) {
                    e.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    reporter.updateActualTokens(e);
                    throw e;
                }
            });
        } else {
            throw new IllegalArgumentException("Streaming not supported on legacy-completion OpenAI endpoints");
        }

    }

    /**
     * Sends all queries as one request in query order. A TRUNCATE overflow mode only logs a
     * warning; nothing in the request changes.
     */
    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        if (TextOverflowMode.TRUNCATE.equals(settings.textOverflowMode)) {
            logger.warn("Truncation for long texts overflow is not supported yet for OpenAI, defaulting to Failure mode");
        }

        List<SimpleEmbeddingResponse> ret = new ArrayList<>();
        long before = System.currentTimeMillis();
        List<String> batchTexts = queries.stream().map(query -> query.text).collect(Collectors.toList());
        logger.info("OpenAI Embed sending the following batch : " + JSON.log(batchTexts));
        // Once responses come back, computation time is added. Each response then gets an
        // embedding cost from its prompt tokens, with zero as the second argument, is counted in
        // usage and token reporting, and is appended to ret, which the method returns instead of
        // run's result.
        queryRunner.run(reporter -> {
            List<SimpleEmbeddingResponse> responses = rawLLMClient.embed(model.getProviderId(), batchTexts, settings.context);
            usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - before);
            for (SimpleEmbeddingResponse scr : responses) {
                scr.estimatedCost = model.getEstimatedEmbeddingCost(scr.promptTokens, 0);
                scr.includeInUsageData(usageData);
                reporter.updateActualTokens(scr);
                ret.add(scr);
            }
            return responses;
        });
        return ret;
    }

    /**
     * Reranking is never available through this client; every call throws.
     */
    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings)
            throws Exception {
        throw new IllegalArgumentException("Reranking not supported on this LLM");
    }

    /**
     * Cost is estimated from the query, not the response, and time and cost are added to usage
     * only after the runner succeeds, so a failure adds nothing.
     */
    @Override
    public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
        long before = System.currentTimeMillis();
        ImageGenerationResponse resp = queryRunner.run(reporter -> rawLLMClient.generateImage(model.getProviderId(), query));
        long computationTimeMS = System.currentTimeMillis() - before;
        resp.estimatedCost =  model.getEstimatedImageGenerationCost(query);
        usageData.incrementTotalComputationTimeMS(computationTimeMS);
        usageData.incrementEstimatedCostUSD(resp.estimatedCost);
        return resp;
    }

    @Override
    public boolean supportsStream() {
        return true;
    }

    /**
     * Each call returns a new fine-tuning client bound to this client and so to its shared
     * fine-tuning operation.
     */
    @Override
    public RemoteFineTuningClient newFineTuningClient() {
        return new OpenAIFineTuningClient(this);
    }

    /**
     * Fills in the model's default reasoning effort only when includeReasoning is true and the
     * caller gave no effort; a null includeReasoning or an explicit effort leaves ccs as is.
     * CUSTOM also copies the model's custom effort value.
     */
    @Override
    protected CoreCompletionSettings coreCompletionSettingsPostProcessing(CoreCompletionSettings ccs) {
        if(ccs.includeReasoning != null && ccs.includeReasoning) {
            if(ccs.reasoningEffort == null && model.reasoningEffort != null) {
                switch(model.reasoningEffort) {
                    case OFF -> ccs.reasoningEffort = LLMClient.ReasoningEffort.OFF;
                    case STANDARD -> ccs.reasoningEffort = LLMClient.ReasoningEffort.STANDARD;
                    case CUSTOM -> {
                        ccs.reasoningEffort = LLMClient.ReasoningEffort.CUSTOM;
                        ccs.customReasoningEffort = model.customReasoningEffort;
                    }
                }
            }
        }
        return ccs;
    }
}
