/*
 * Base class for clients of Azure-hosted models. It turns completion, embedding, image and
 * streaming queries into calls on the raw client that a subclass supplies. Each call is wrapped in
 * the LLMQueryRunner built in the constructor, and its time, tokens and estimated cost are added
 * to one usageData accumulator that getTotalCRU reports. Subclasses decide between the chat API
 * and legacy completion, and supply the id used in requests, the log prefix and the logger. Chat
 * models send message lists, legacy models send one newline-joined prompt string, and streaming
 * works only for chat models.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.utils.ImageGenerationUtils;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Common utils for Azure models (OpenAI, etc)
 */
public abstract class AzureClientBase<M extends AbstractLLMConnection.BaseModel> extends AbstractLLMClient implements LLMClient {

    /**
     * Running totals of computation time, prompt tokens, completion tokens and estimated USD cost
     * across calls made through this instance; nothing here resets it, so getTotalCRU reports the
     * sum since construction.
     */
    private ComputeResourceUsage.InternalLLMUsageData usageData = new ComputeResourceUsage.LLMUsageData();

    protected M model;

    /**
     * Built once in the constructor, with OnlineLLMUtils::isRetryableException passed as the test
     * for retryable failures; every remote call below goes through it.
     */
    protected final LLMQueryRunner queryRunner;

    public AzureClientBase(EnrichedLLMStructuredRef enrichedRef, M model, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) throws DKUSecurityException, IOException {
        super(enrichedRef);
        this.model = model;
        // getProviderId() runs here, before subclass fields are assigned, so an override must not
        // depend on them; AzureOpenAIClient returns a constant.
        this.queryRunner = new LLMQueryRunner(getProviderId(), enrichedRef, model, networkSettings, OnlineLLMUtils::isRetryableException);
    }

    public abstract RawOpenAIClient getRaw();

    public abstract boolean isChatModel();

    public abstract String getLogPrefix();

    /**
     * Identifier passed to chatComplete, complete, embed and generateImage to pick the Azure
     * target.
     */
    public abstract String getAzureModelId();

    @Override
    public boolean supportNativeBatch() {
        return false;
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        if (isChatModel()) {
            // Chat models already have correct formatting
            return chatMessages;
        } else {
            // Formatting using the "prompt" role
            List<ChatMessage> formattedPromptMessages = new ArrayList<>();
            // Legacy path: every message text is joined with newlines into one message with role
            // "prompt", so texts "Hi" and "Bye" become a single message "Hi\nBye"; an empty list
            // yields one message with empty text.
            ChatMessage formattedPrompt = new ChatMessage();
            formattedPrompt.setTextOnly(chatMessages.stream().map(m -> m.getText()).collect(Collectors.joining("\n")));
            formattedPrompt.role = "prompt";
            formattedPromptMessages.add(formattedPrompt);
            return formattedPromptMessages;
        }
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        List<SimpleCompletionResponse> ret = new ArrayList<>();
        for (SingleCompletionQuery query : queries) {
            getLogger().info(getLogPrefix() + " Complete: " + JSON.json(query));
            // The start time is taken per query and before the runner, so the recorded time covers
            // every attempt made for this query.
            long before = System.currentTimeMillis();
            // Settings are converted once per query inside the loop, though they are the same for
            // all queries.
            final CoreCompletionSettings ccs = getCoreCompletionSettings(settings);

            final SimpleCompletionResponse scr = queryRunner.run(() -> {
                if (isChatModel()) {
                    List<ChatMessage> chatMessages = getFormattedPrompt(query.messages); // If chat model, this should do nothing. But if the completion model needs to operate with the v1/chat api, it will format the given prompt messages according to a single "prompt" role object
                    try {
                        return getRaw().chatComplete(getAzureModelId(), chatMessages, ccs, model);
                    } catch(LLMException e) {
                        // An LLMException carries partial usage, which is added before rethrowing
                        // so failed chat calls still count; this runs each time the lambda throws,
                        // with time measured from the query's start.
                        usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - before);
                        usageData.incrementTotalPromptTokens(e.promptTokens);
                        usageData.incrementTotalCompletionTokens(e.completionTokens);
                        usageData.incrementEstimatedCostUSD(e.estimatedCost);
                        throw e;
                    }
                } else {
                    // Legacy models skip getFormattedPrompt and send the joined text as a plain
                    // prompt string with no role.
                    String prompt = query.messages.stream().map(m -> m.getText()).collect(Collectors.joining("\n"));    // TODO: use something smarter, like ";\n" ??
                    return getRaw().complete(getAzureModelId(), prompt, ccs);
                }
            });

            // Cost is recomputed from the response's token counts and overwrites any estimatedCost
            // the raw client set.
            scr.estimatedCost = model.getEstimatedCompletionCost(scr.promptTokens, scr.completionTokens);

            // Reached only when the runner returns a result; for a failure, only the catch block
            // above records usage.
            usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - before);
            usageData.incrementTotalPromptTokens(scr.promptTokens);
            usageData.incrementTotalCompletionTokens(scr.completionTokens);
            usageData.incrementEstimatedCostUSD(scr.estimatedCost);

            ret.add(scr);
        }
        return ret;
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        List<SimpleEmbeddingResponse> ret = new ArrayList<>();
        List<String> batchTexts = queries.stream().map(query -> query.text).collect(Collectors.toList());
        getLogger().info(getLogPrefix() + " Embed sending the following batch : " + JSON.json(batchTexts));
        final long before = System.currentTimeMillis();
        List<SimpleEmbeddingResponse> EmbeddingResponses = queryRunner.run(() -> getRaw().embed(getAzureModelId(), batchTexts));
        // Time is recorded once for the whole batch, not per text.
        usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - before);

        for (SimpleEmbeddingResponse scr : EmbeddingResponses) {
            // Embeddings have no completion tokens, so 0 is passed; cost and prompt tokens are
            // added per returned response.
            scr.estimatedCost = model.getEstimatedEmbeddingCost(scr.promptTokens, 0);
            usageData.incrementTotalPromptTokens(scr.promptTokens);
            usageData.incrementEstimatedCostUSD(scr.estimatedCost);
            ret.add(scr);
        }
        return ret;
    }

    @Override
    public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
        final long before = System.currentTimeMillis();
        final ImageGenerationResponse resp = queryRunner.run(() -> getRaw().generateImage(getAzureModelId(), query));
        usageData.incrementTotalComputationTimeMS(System.currentTimeMillis() - before);
        // Cost is chosen per image from size and quality, then multiplied by the image count;
        // getWxHString is given 1024 by 1024 as its defaults.
        double perImageCost = 0;
        String size = ImageGenerationUtils.getWxHString(query, 1024, 1024);
        if ("1024x1024".equals(size)) {
            if (ImageGenerationUtils.isHighQualitySynonym(query.quality)) {
                perImageCost = 0.080;
            } else {
                perImageCost = 0.040;
            }
        } else {
            if (ImageGenerationUtils.isHighQualitySynonym(query.quality)) {
                perImageCost = 0.120;
            } else {
                perImageCost = 0.080;
            }
        }
        // A null image count counts as one image; three high-quality images at a size other than
        // 1024x1024 give 3 × 0.120 = 0.36.
        resp.estimatedCost = perImageCost * (query.nbImagesToGenerate == null ? 1 : query.nbImagesToGenerate.intValue());

        // Only cost is added here; images record no tokens, and time was added above.
        usageData.incrementEstimatedCostUSD(resp.estimatedCost);
        return resp;
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        ComputeResourceUsage cru = new ComputeResourceUsage();
        cru.setupLLMUsage(usageType, llmRef.connection, llmRef.type.toString(), llmRef.id);
        // A snapshot of the accumulated usageData, labelled with the usage type and the
        // reference's connection, type and id.
        cru.llmUsage.setFromInternal(usageData);
        return cru;
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        CoreCompletionSettings ccs = getCoreCompletionSettings(settings);

        getLogger().info(getLogPrefix() + " streamed complete: " + JSON.json(query));
        Stopwatch stopwatch = Stopwatch.createStarted();

        // The proxy hands the stream to the caller's consumer; the callback receives the footer
        // and adds its tokens and cost plus the time elapsed since the stopwatch started.
        StreamedCompletionResponseConsumerProxy wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, footer -> {
            usageData.incrementTotalPromptTokens(footer.promptTokens);
            usageData.incrementTotalCompletionTokens(footer.completionTokens);
            usageData.incrementTotalComputationTimeMS(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            usageData.incrementEstimatedCostUSD(footer.estimatedCost);
        });

        if (isChatModel()) {
            // Formatting happens once, outside the runner, so every attempt sends the same list.
            List<ChatMessage> chatMessages = getFormattedPrompt(query.messages); // If chat model, this should do nothing. But if the completion model needs to operate with the v1/chat api, it will format the given prompt messages according to a single "prompt" role object

            queryRunner.run(() -> {
                try {
                    getRaw().streamChatComplete(wrappedConsumer, model, chatMessages, ccs);
                    return null;
                } catch(LLMException e) {
                    // Usage from an LLMException is recorded before rethrowing; a failed stream
                    // that never reaches the footer is counted only here.
                    usageData.incrementTotalComputationTimeMS(stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    usageData.incrementTotalPromptTokens(e.promptTokens);
                    usageData.incrementTotalCompletionTokens(e.completionTokens);
                    usageData.incrementEstimatedCostUSD(e.estimatedCost);
                    throw e;
                }
            });
        } else {
            // Thrown after logging but before any request is sent.
            throw new IllegalArgumentException("Streaming not supported on legacy-completion " + getLogPrefix() + " endpoints");
        }
    }

    @Override
    public boolean supportsStream() {
        return true;
    }

    @Override
    public int getBatchSize(AbstractLLMConnection.QueryType queryType, LLMStructuredRef llmRef) {
        // Only embedding requests are grouped; every other query type uses batches of one, which
        // fits completeBatch sending one request per query.
        switch (queryType) {
        case textEmbedding:
            // If the user has defined a batch size in its model settings, we take it. Otherwise, we default to 10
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
    public void close() {
        // Closing delegates to the raw client from getRaw(), so it must be set by then.
        getRaw().close();
    }

    protected abstract DKULogger getLogger();

}
