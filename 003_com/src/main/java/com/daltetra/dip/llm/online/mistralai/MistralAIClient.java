/*
 * Adapts a MistralAI connection and model to the generic LLM client interface, covering chat
 * completion (batched or streamed) and text embedding. Each call formats the prompt and runs the
 * request through an LLMQueryRunner, which applies the retry predicate and collects token reports.
 * The HTTP exchange itself is delegated to a RawMistralAIClient. Afterwards, reported token counts
 * are turned into estimated costs and added to the shared usageData. Native batching and reranking
 * are not offered, and close releases the raw client's HTTP resources.
 */
package com.daltetra.dip.llm.online.mistralai;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.MistralAIConnection;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class MistralAIClient extends AbstractLLMClient<MistralAIConnection.MistralAIModel> implements LLMClient {
    private final MistralAIConnection connection;
    private final LLMQueryRunner queryRunner;
    private final RawMistralAIClient raw;
    
    
    public MistralAIClient(AuthCtx authCtx, MistralAIConnection connection, LLMModelHandle<MistralAIConnection.MistralAIModel> modelHandle, String apiKey) {
        super(modelHandle.getEnrichedRef(), modelHandle.getModel());
        this.connection = connection;
        
        // Resolved once and shared: the retry predicate below tests exceptions against these
        // settings, and the raw client takes its HTTP settings from the runner built on them.
        final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
        this.queryRunner = new LLMQueryRunner(getProviderId(),
                                              modelHandle,
                                              networkSettings,
                                              t -> OnlineLLMUtils.isRetryableException(t, networkSettings));
        
        // Optional connection property, false when absent, handed to the raw client as its
        // forceContentLength flag.
        boolean forceContentLength = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx)).getBoolParam("dku.connection.llm.forceContentLength", false);
        this.raw = new RawMistralAIClient(apiKey, queryRunner.getHttpClientNetworkSettings(), connection.getProxySettings(), forceContentLength);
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
        return "MistralAI";
    }
    
    @Override
    public boolean supportsStream() {
        return true;
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }
    
    @Override
    public int getMaxParallelism() {
        return connection.params.maxParallelism;
    }
    
    @Override
    public int getBatchSize(AbstractLLMConnection.QueryType queryType, LLMStructuredRef llmRef) {
        // Embedding requests carry several texts at once: a batch size defined on the model takes
        // precedence, otherwise 10 is used. Every other query type is sized at one query per
        // request.
        switch (queryType) {
        case textEmbedding:
            if (model.getBatchSize().isPresent()) {
                logger.info("Using user defined batch size");
                return model.getBatchSize().getAsInt();
            } else {
                return 10;
            }
            
        default :
            // None for the moment
            return 1;
        }
    }
    
    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        // Called only for its effect on the passed list, since it returns nothing; it runs before
        // system messages are converted.
        LLMChatMessageUtils.preserveOnlyTextToolOutputParts(chatMessages);
        return formatChatMessages(chatMessages);
    }
    
    /**
     * Static and uses no client state; the result is exactly what convertExtraSystemMessageToUser
     * returns.
     */
    public static List<ChatMessage> formatChatMessages(List<ChatMessage> chatMessages) {
        List<ChatMessage> cleanedChatMessages = LLMChatMessageUtils.convertExtraSystemMessageToUser(chatMessages);
        // Nothing more to do
        return cleanedChatMessages;
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        // Settings are converted once and reused for every query in the batch.
        final CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        
        final List<SimpleCompletionResponse> ret = new ArrayList<>();
        // Queries run one after another, each as its own HTTP request, and results are added in
        // input order.
        for (SingleCompletionQuery query: queries) {
            // Timing starts before formatting and before the runner, so the recorded duration
            // covers everything the runner does for this query.
            final long before = System.currentTimeMillis();
            logger.info("Mistral AI single complete query: " + JSON.log(query.getSafeForLoggingCopy()));
            List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
            // Inside the runner, the response's actual token counts are passed to its reporter
            // before the response is returned.
            final SimpleCompletionResponse scr = queryRunner.run(reporter -> {
                SimpleCompletionResponse response = raw.chatComplete(model.getProviderId(), chatMessages, ccs);
                reporter.updateActualTokens(response);
                return response;
            });
            // Cost uses the model's own rates applied to the token counts the response reported.
            scr.estimatedCost = model.getEstimatedCompletionCost(scr.promptTokens, scr.completionTokens);
            scr.includeInUsageData(usageData, System.currentTimeMillis() - before);
            ret.add(scr);
        }
        
        return ret;
    }
    
    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        logger.trace(() -> "Mistral AI completion stream starting: " + JSON.log(query.getSafeForLoggingCopy()));
        
        final CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        
        final Stopwatch stopwatch = Stopwatch.createStarted();
        // The runner's result is ignored; output reaches the caller only through the consumer.
        // Formatting happens inside the runner callback here, unlike in completeBatch.
        queryRunner.run(reporter -> {
            List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
            // The proxy intercepts the footer so that usage data and the reporter receive the
            // final token counts. The elapsed time runs from before the runner started until the
            // footer arrives.
            StreamedCompletionResponseConsumerProxy wrappedConsumer =
                    new StreamedCompletionResponseConsumerProxy(consumer,
                                                                responseFooter -> {
                                                                    StreamedCompletionResponseFooter footer = (StreamedCompletionResponseFooter) responseFooter;
                                                                    footer.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                                                                    reporter.updateActualTokens(footer);
                                                                });
            raw.streamChatComplete(wrappedConsumer, model, chatMessages, ccs);

            return null;
        });
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        final List<SimpleEmbeddingResponse> ret = new ArrayList<>();
        final long before = System.currentTimeMillis();
        // All queries go out in one embedding request, in list order, and responses are matched
        // back by position.
        List<String> batchTexts = queries.stream().map(query -> query.text).collect(Collectors.toList());
        logger.info("Mistral AI Embed sending the following batch : " + JSON.log(batchTexts));
        final List<SimpleEmbeddingResponse> EmbeddingResponses = queryRunner.run(reporter -> {
                        List<SimpleEmbeddingResponse> responses = raw.embed(model.getProviderId(), batchTexts);
                        responses.forEach(reporter::updateActualTokens);
                        return responses;
        });
        // Time is added once for the whole batch, which is why includeInUsageData below is called
        // without a duration.
        usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - before);
        for(SimpleEmbeddingResponse scr : EmbeddingResponses) {
            // Embeddings have no completion part, so the completion token count is passed as zero.
            scr.estimatedCost = model.getEstimatedEmbeddingCost(scr.promptTokens, 0);
            scr.includeInUsageData(usageData);
            ret.add(scr);
        }

        return ret;
    }
    
    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        // Always throws, whatever the queries or settings.
        throw new IllegalArgumentException("Reranking not supported on this LLM");
        
    }
    
    @Override
    public void close() throws Exception {
        this.raw.close();
    }
    
}
