/*
 * Sends chat completions, streamed completions and embedding requests to an NVIDIA NIM model
 * endpoint, and records token usage, cost and timing for each call. The constructor validates the
 * model and builds two objects. One is an LLMQueryRunner whose retry test is
 * OpenAIClient.isRetryableException. The other is a RawLLMClient whose HTTP transport carries the
 * model URL, an optional bearer header, the connection's custom headers and its proxy. Each
 * completion call formats its messages with getFormattedPrompt, runs the raw call inside
 * queryRunner.run, and feeds token counts to the run's reporter and to the inherited usageData.
 * Reranking is refused, and close releases the raw client.
 */
package com.daltetra.dip.llm.online.nvidia;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.NvidiaNimConnection;
import com.daltetra.dip.connections.NvidiaNimConnection.NvidiaNimModel;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.OpenAIClient;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.llm.online.openai.api.OpenAIEmbeddingOperation;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatCompletionOperation;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesOperation;
import com.daltetra.dip.llm.online.rawllmclient.CompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.ExternalJSONRawLLMTransport;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClient;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClientBuilder;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.security.AuthCtx;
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

public class NvidiaNimClient extends AbstractLLMClient<NvidiaNimModel> implements LLMClient {

    private final NvidiaNimConnection connection;

    /**
     * Wraps every provider call so that retries follow the OpenAI retryable-error rule applied to
     * the resolved network settings, and gives each call a reporter for actual token counts.
     */
    private final LLMQueryRunner queryRunner;

    /**
     * One HTTP client serves completion, streaming and embedding; its completion format is fixed
     * from model.api when it is built.
     */
    private final RawLLMClient rawLLMClient;

    /**
     * The steps run in this order because the transport needs queryRunner's HTTP client network
     * settings. The model check comes before any transport exists, so an invalid model throws
     * IllegalArgumentException before a raw client is built.
     */
    public NvidiaNimClient(NvidiaNimConnection nimConnection, LLMModelHandle<NvidiaNimModel> modelHandle, @Nullable String projectKey, AuthCtx authCtx) {
        super(modelHandle.getEnrichedRef(), modelHandle.getModel());
        this.connection = nimConnection;

        final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
        this.queryRunner = new LLMQueryRunner(getProviderId(), modelHandle, networkSettings, t -> OpenAIClient.isRetryableException(t, networkSettings));

        // A present invalidity reason aborts construction, with the reason appended to the
        // exception message.
        model.getInvalidityReason().ifPresent(reason -> {
            throw new IllegalArgumentException("Model parameters are invalid: " + reason);
        });

        // Both flags default to false when the connection's properties leave them out.
        final Params connectionProperties = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx));
        final boolean trustAllSSLCertificates = connectionProperties.getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);
        final boolean forceContentLength = connectionProperties.getBoolParam("dku.connection.llm.forceContentLength", false);

        // The transport gets the connection's API key as a bearer header, its custom headers,
        // proxy, project key and auth context, so every request made through rawLLMClient shares
        // them.
        final RawLLMTransport transport = new ExternalJSONRawLLMTransport(
                new ExternalJSONRawLLMTransport.TransportConfig(model.url, createBearerHeaders(connection.params.apiKey), connection.params.customHeaders, queryRunner.getHttpClientNetworkSettings(), connection.getProxySettings(), projectKey, connection, authCtx),
                trustAllSSLCertificates,
                forceContentLength
        );
        this.rawLLMClient = new RawLLMClientBuilder()
                .withTransport(transport)
                .withCompletionOperation(createCompletionOperation())
                .withEmbeddingOperation(new OpenAIEmbeddingOperation( ENDPOINT_EMBEDDINGS))
                .build();
    }

    /**
     * Embeddings use this path under model.url whatever chat API the model is set to.
     */
    private static final String ENDPOINT_EMBEDDINGS = "/v1/embeddings";

    /**
     * Picks the chat wire format from model.api: Chat Completions in NVIDIA NIM mode on
     * /v1/chat/completions, or the Responses API on /v1/responses.
     */
    private CompletionOperation createCompletionOperation() {
        if (model.api == NvidiaNimConnection.NimApi.OPENAI_V1_CHAT_COMPLETIONS) {
            return new OpenAIChatCompletionOperation(OpenAIMode.NVIDIA_NIM, false,"/v1/chat/completions", false);
        } else if (model.api == NvidiaNimConnection.NimApi.OPENAI_V1_RESPONSES) {
            return new OpenAIResponsesOperation("/v1/responses", false, null);
        }
        return null;
    }

    /**
     * Returns a new map holding only the Authorization header. A null, empty or whitespace-only
     * key gives an empty map, so requests are sent with no Authorization header.
     */
    private static Map<String, String> createBearerHeaders(String apiKey) {
        Map<String, String> commonHeaders = new HashMap<>();
        if(StringUtils.isNotBlank(apiKey)){
            commonHeaders.put("Authorization", "Bearer " + apiKey);
        } else {
            logger.debugV("No key specified, not adding Authorization header");
        }
        return commonHeaders;
    }

    @Override
    public boolean supportsStream() {
        return true;
    }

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
        return "NVIDIA-NIM";
    }

    @Override
    public NvidiaNimConnection getConnection() {
        return connection;
    }

    /**
     * The parallelism limit comes straight from the connection's parameters.
     */
    @Override
    public int getMaxParallelism() {
        return connection.params.maxParallelism;
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        final List<LLMClient.SimpleCompletionResponse> ret = new ArrayList<>();
        CoreCompletionSettings ccs = getCoreCompletionSettings(settings);

        for (var query : queries) {
            logger.info("NVIDIA NIM single complete query: " + JSON.log(query.getSafeForLoggingCopy()));
            // The start time is taken outside the runner, so the measured time includes any
            // retries.
            final long start = System.currentTimeMillis();

            final LLMClient.SimpleCompletionResponse scr = queryRunner.run(reporter -> {
                List<LLMClient.ChatMessage> chatMessages = getFormattedPrompt(query.messages);
                LLMClient.SimpleCompletionResponse response;
                try {
                    response = rawLLMClient.complete(model, model.getId(), chatMessages, query, ccs);
                } catch (LLMClient.LLMException e) {
                    // A failed attempt still adds its time and tokens to usageData and to the
                    // reporter before it rethrows, which lets the runner decide whether to retry.
                    e.includeInUsageData(usageData, System.currentTimeMillis() - start);
                    reporter.updateActualTokens(e);
                    throw e;
                }
                // Cost is computed from the token counts that the provider reported.
                response.estimatedCost = model.getEstimatedCompletionCost(response.promptTokens, response.completionTokens);
                reporter.updateActualTokens(response);
                return response;
            });

            // The successful response adds its usage once, timed from the first attempt.
            scr.includeInUsageData(usageData, System.currentTimeMillis() - start);
            ret.add(scr);
        }
        return ret;
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        logger.trace(() -> "NVIDIA NIM streamed complete: " + JSON.log(query.getSafeForLoggingCopy()));

        // The stopwatch starts outside the runner, so the elapsed time covers retries.
        final Stopwatch stopwatch = Stopwatch.createStarted();

        queryRunner.run(reporter -> {
            final StreamedCompletionResponseConsumer wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, response -> {
                final StreamedCompletionResponseFooter footer = (StreamedCompletionResponseFooter) response;
                footer.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                reporter.updateActualTokens(footer);
            });
            List<LLMClient.ChatMessage> chatMessages = getFormattedPrompt(query.messages);

            try {
                rawLLMClient.stream(wrappedConsumer, model, chatMessages, query, ccs);
                // Nothing is returned, because all output reaches the caller through the consumer.
                return null;
            } catch (LLMClient.LLMException e) {
                e.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                reporter.updateActualTokens(e);
                throw e;
            }
        });
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        if (TextOverflowMode.TRUNCATE.equals(settings.textOverflowMode)) {
            logger.warn("Truncation for long texts overflow is not supported yet for OpenAI API (under NVIDIA NIM), defaulting to Failure mode");
        }

        List<SimpleEmbeddingResponse> ret = new ArrayList<>();
        final long start = System.currentTimeMillis();
        List<String> batchTexts = queries.stream().map(query -> query.text).collect(Collectors.toList());
        logger.info("NVIDIA NIM Embed sending the following batch : " + JSON.log(batchTexts));
        List<SimpleEmbeddingResponse> embeddingResponses = queryRunner.run(reporter -> {
            List<SimpleEmbeddingResponse> responses = rawLLMClient.embed(model.id, batchTexts, settings.context);
            responses.forEach(reporter::updateActualTokens);
            return responses;
        });
        usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - start);

        for (var scr: embeddingResponses) {
            // Embedding cost counts prompt tokens only and passes zero completion tokens.
            scr.estimatedCost = model.getEstimatedEmbeddingCost(scr.promptTokens, 0);
            scr.includeInUsageData(usageData);
            ret.add(scr);
        }
        return ret;
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        throw new IllegalArgumentException("Rerankings not supported on this LLM");
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        LLMChatMessageUtils.preserveOnlyTextToolOutputParts(chatMessages); // to allow prompts with tool call getting passed over to providers not supporting them

        if (!model.supportsSystemPrompts) {
            chatMessages = LLMChatMessageUtils.convertMessageRole(chatMessages, "system", "user");
        }

        if (!model.supportsImageInputs && chatMessages.stream().anyMatch(m -> !m.isTextOnly())) {
            throw new UnsupportedOperationException(String.format("The model '%s' with id '%s' does not support image inputs.",
                    model.getDisplayName(), model.getId()));
        }

        return chatMessages;
    }

    @Override
    public void close() throws Exception {
        rawLLMClient.close();
    }

}
