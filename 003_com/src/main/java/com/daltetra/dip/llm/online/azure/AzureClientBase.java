/*
 * Provides the shared request flow for Azure-hosted model clients. Completion, embedding, image
 * generation, reranking and streamed completion each wrap a call to the subclass's raw client in
 * the query runner, then add elapsed time, token counts and estimated cost to the inherited usage
 * data. Subclasses supply the raw client, the model id, the log prefix, the chat-API flag and the
 * image pricing mode. The chat flag decides both how prompts are formatted and whether streaming
 * is allowed at all. The query runner is built once, in the constructor, and every request goes
 * through it.
 */
package com.daltetra.dip.llm.online.azure;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.OpenAIImageHandling;
import com.daltetra.dip.llm.online.openai.OpenAIPricing;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClient;
import com.daltetra.dip.llm.utils.ImageGenerationUtils;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Implementation of an LLMClient querying an azure LLM endpoint model.
 */
public abstract class AzureClientBase<M extends AbstractLLMConnection.BaseModel> extends AbstractLLMClient<M> implements LLMClient {

    protected abstract DKULogger getLogger();

    protected final LLMQueryRunner queryRunner;

    protected final AuthCtx authCtx;

    /**
     * getProviderId() runs here before the subclass constructor body, so an override must not
     * depend on subclass fields; the runner's retry test hands each thrown exception, with these
     * network settings, to OnlineLLMUtils.
     */
    public AzureClientBase(AuthCtx authCtx, EnrichedLLMStructuredRef enrichedRef, M model, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) throws DKUSecurityException, IOException {
        super(enrichedRef, model);
        this.authCtx = authCtx;
        this.queryRunner = new LLMQueryRunner(getProviderId(), enrichedRef, model, networkSettings, (t) -> OnlineLLMUtils.isRetryableException(t, networkSettings));
    }

    public abstract RawLLMClient getRaw();

    public abstract boolean isChatModel();

    public abstract String getLogPrefix();

    public abstract String getAzureModelId();

    public abstract OpenAIImageHandling getImageHandlingMode();

    @Override
    public boolean supportNativeBatch() {
        return false;
    }


    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        // Tool-output parts are turned into user messages first, so the join below for completion
        // models also picks up their text.
        chatMessages = LLMChatMessageUtils.addToolOutputPartsAsMultiPartUserMessages(authCtx, chatMessages, isChatModel());
        if (!isChatModel()) {
            // Legacy completion models take a single prompt made of all the message texts
            List<ChatMessage> formattedPromptMessages = new ArrayList<>();
            ChatMessage formattedPrompt = new ChatMessage();
            // Example: messages with texts "Hi" and "Bye" become one message with text "Hi\nBye"
            // and role "prompt".
            formattedPrompt.setTextOnly(chatMessages.stream().map(m -> m.getText()).collect(Collectors.joining("\n")));
            formattedPrompt.role = "prompt";
            formattedPromptMessages.add(formattedPrompt);
            return formattedPromptMessages;
        } else {
            return chatMessages;
        }
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        // Queries are handled sequentially
        List<SimpleCompletionResponse> ret = new ArrayList<>();
        for (SingleCompletionQuery q : queries) {
            // Only the safe-for-logging copy of the query is logged, never the raw query.
            getLogger().info("%s single complete query to model '%s': %s".formatted(getLogPrefix(), model.id, JSON.log(q.getSafeForLoggingCopy())));
            // The start time is taken per query, outside the runner call, so the recorded duration
            // covers the whole runner call for that query.
            long before = System.currentTimeMillis();
            CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
            SimpleCompletionResponse scr = queryRunner.run(reporter -> {
                SimpleCompletionResponse s;
                if (isChatModel()) {
                    // chat model : use chat completions API
                    List<ChatMessage> chatMessages = getFormattedPrompt(q.messages);
                    try {
                        s = getRaw().complete(model, this.getAzureModelId(), chatMessages, q, ccs);
                    } catch (LLMException e) {
                        // On failure, the elapsed time and whatever usage the exception carries
                        // are still recorded, and the reporter gets the actual tokens before the
                        // exception is rethrown to the runner.
                        e.includeInUsageData(usageData, System.currentTimeMillis() - before);
                        reporter.updateActualTokens(e);
                        throw e;
                    }
                } else {
                    // legacy completion model : messages are passed as they are
                    s = getRaw().complete(model, this.getAzureModelId(), q.messages, q, ccs);
                }
                // Update actual tokens
                reporter.updateActualTokens(s);
                return s;
            });

            // compute estimated cost and include usage data
            scr.estimatedCost = model.getEstimatedCompletionCost(scr.promptTokens, scr.completionTokens, scr.cacheReadInputTokens, scr.cacheWriteInputTokens, scr.llmSideToolUse);
            // Cost is computed from the final response's token counts, including cache read and
            // write tokens and LLM-side tool use, then recorded together with this query's elapsed
            // time.
            scr.includeInUsageData(usageData, System.currentTimeMillis() - before);
            ret.add(scr);
        }
        return ret;
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> batchQueries, EmbeddingSettings settings) throws Exception {
        List<SimpleEmbeddingResponse> ret = new ArrayList<>();
        // All texts of the batch go out in a single embed call, keeping the order of the input
        // queries.
        List<String> batchTexts = batchQueries.stream().map(q -> q.text).collect(Collectors.toList());

        getLogger().info(getLogPrefix() + " Embed sending the following batch : " + JSON.log(batchTexts));
        long before = System.currentTimeMillis();
        // Query
        List<SimpleEmbeddingResponse> EmbeddingResponses = queryRunner.run(reporter -> {
            List<SimpleEmbeddingResponse> responses = getRaw().embed(
                    this.getAzureModelId(),
                    batchTexts,
                    settings.context
            );
            responses.forEach(reporter::updateActualTokens);
            return responses;
        });

        // Time is added to usage data once for the whole batch; each response below is then
        // included without a duration.
        usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - before);
        // Estimate the cost of each response and include it in usage data

        for (SimpleEmbeddingResponse scr : EmbeddingResponses) {
            // Zero is passed as the second token count, so only prompt tokens drive the embedding
            // cost.
            scr.estimatedCost = model.getEstimatedEmbeddingCost(scr.promptTokens, 0);
            scr.includeInUsageData(usageData);
            ret.add(scr);
        }
        return ret;
    }

    @Override
    public LLMClient.ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
        // Query
        long before = System.currentTimeMillis();
        // The response carries no token-based cost; it is priced below from the query alone.
        ImageGenerationResponse  resp = queryRunner.run(reporter -> getRaw().generateImage(this.getAzureModelId(), query));
        usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - before);

        // Compute count rated estimated costs
        String size = ImageGenerationUtils.getWxHString(query, 1024, 1024);
        // Cost is looked up from the image handling mode, the number of images, the WxH size
        // string (built with 1024 given for both dimensions) and the quality, then added straight
        // to usage data.
        resp.estimatedCost = OpenAIPricing.getOpenAIEstimatedImageGenerationCost(this.getImageHandlingMode(), query.nbImagesToGenerate, size, query.quality);
        usageData.incrementEstimatedCostUSD(resp.estimatedCost);
        return resp;
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        List<SingleRerankingResponse> ret = new ArrayList<>();
        for (RerankingQuery rq : queries) {
            // A fresh stopwatch per query keeps each reranking duration separate.
            Stopwatch stopwatch = Stopwatch.createStarted();
            logger.info("Azure Rerank: " + JSON.log(rq));
            final SingleRerankingResponse srr = queryRunner.run(reporter -> getRaw().rerank(this.getAzureModelId(), rq, settings.context));
            srr.estimatedCost = model.getEstimatedRerankingCost(rq, srr);
            usageData.incrementTotalComputationTimeMS(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            srr.includeInUsageData(usageData);
            ret.add(srr);
        }
        return ret;
    }

    @Override
    public void streamComplete(SingleCompletionQuery q, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        // Core settings are derived once, before the chat check, so the same values are used on
        // every runner call.
        CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        getLogger().trace(() -> getLogPrefix() + " streamed complete: " + JSON.log(q.getSafeForLoggingCopy()));

        Stopwatch stopwatch = Stopwatch.createStarted();
        if (this.isChatModel()) {
            queryRunner.run(reporter -> {
                // The proxy forwards output to the caller's consumer; its callback casts the final
                // item to a footer and records usage and actual tokens from it.
                StreamedCompletionResponseConsumerProxy wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, (r) -> {
                    StreamedCompletionResponseFooter ccf = (StreamedCompletionResponseFooter) r;
                    ccf.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    reporter.updateActualTokens(ccf);
                });
                List<ChatMessage> chatMessages = getFormattedPrompt(q.messages);
                try {
                    getRaw().stream(wrappedConsumer, this.model, chatMessages, q, ccs);
                } catch (LLMException e) {
                    e.includeInUsageData(usageData,  stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    reporter.updateActualTokens(e);
                    throw e;
                }
                // Nothing is returned because the output has already been pushed to the consumer.
                return null;
            });
        } else {
            // Legacy completion endpoints don't support streaming
            throw new IllegalArgumentException("Streaming not supported on legacy-completion " + getLogPrefix()
                    + " endpoints");
        }
    }

    @Override
    public boolean supportsStream() {
        return true;
    }

    @Override
    public int getBatchSize(AbstractLLMConnection.QueryType queryType, LLMStructuredRef llmRef) {
        // Example: a textEmbedding query with no user batch size gets 10 texts per call; every
        // other query type gets 1.
        switch (queryType) {
        case textEmbedding:
            if (model.getBatchSize().isPresent()) {
                logger.info("Using user defined batch size");
                return model.getBatchSize().getAsInt();
            }
            return 10;
        default:
            return 1;
        }
    }

    @Override
    public void close() {
        // Closing delegates to the raw client, which owns the transport.
        getRaw().close();
    }
}
