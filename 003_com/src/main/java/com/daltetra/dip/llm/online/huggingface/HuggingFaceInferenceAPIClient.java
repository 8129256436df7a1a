/*
 * Connects one Hugging Face Inference API model to the LLMClient interface and supports text
 * completion only. The constructor builds a raw client from the API key, the connection's proxy
 * settings and a forceContentLength flag read from the connection properties. completeBatch sends
 * queries one at a time, with each query's messages joined into a single prompt. It fills in
 * estimated token counts and a zero cost, then adds each result to usageData, which getTotalCRU
 * reports. Embedding, reranking and prompt formatting throw IllegalArgumentException.
 */
package com.daltetra.dip.llm.online.huggingface;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.HuggingFaceInferenceAPIConnection;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.shaker.processors.expr.TokenizedText;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class HuggingFaceInferenceAPIClient extends AbstractLLMClient implements LLMClient {

    private HuggingFaceInferenceAPIConnection connection;
    private RawHuggingFaceInferenceAPIClient raw;
    private HuggingFaceInferenceAPIConnection.HFAPIModel model;
    /**
     * Running total for this client instance: every completion adds to it, nothing here resets it,
     * and getTotalCRU copies it out.
     */
    private ComputeResourceUsage.InternalLLMUsageData usageData = new ComputeResourceUsage.LLMUsageData();

    public HuggingFaceInferenceAPIClient(HuggingFaceInferenceAPIConnection connection, LLMModelHandle<HuggingFaceInferenceAPIConnection.HFAPIModel> modelHandle, String apiKey) {
        super(modelHandle.getEnrichedRef());
        // Read from the connection's own properties and false by default; it is passed to the raw
        // client.
        boolean forceContentLength = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties()).getBoolParam("dku.connection.llm.forceContentLength", false);
        this.raw = new RawHuggingFaceInferenceAPIClient(apiKey, connection.getProxySettings(), forceContentLength);
        this.model = modelHandle.getModel();
        this.connection = connection;
    }

    @Override
    public void close() {
        // Closes the underlying raw client; completions cannot be sent after this.
        this.raw.close();
    }

    @Override
    public boolean supportNativeBatch() {
        return false;
    }

    @Override
    public boolean requiresCostLimiting() {
        return false;
    }

    @Override
    public String getProviderId() {
        return "HuggingFaceInferenceAPI";
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }

    @Override
    public int getMaxParallelism() {
        // Fixed limit of two parallel requests, whatever the connection settings are.
        return 2;
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws IOException {
        List<SimpleCompletionResponse> ret = new ArrayList<>();
        // The settings are converted once and reused for every query in the batch.
        CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        for (SingleCompletionQuery query: queries) {
            logger.info("HuggingFace single complete query: "+ JSON.log(query.getSafeForLoggingCopy()));
            long before = System.currentTimeMillis();
            // Only each message's text is used, joined by newlines: the messages "Hi" and "Bye"
            // become "Hi\nBye". An empty message list gives an empty prompt.
            String prompt = query.messages.stream().map(m -> m.getText()).collect(Collectors.joining("\n"));
            SimpleCompletionResponse scr = raw.complete(this.model.getId(), prompt, ccs);
            // Estimate number of tokens
            scr.promptTokens = (int) (2.5F * new TokenizedText(prompt).size());
            scr.completionTokens = (int) (2.5F * new TokenizedText(scr.text).size());
            scr.tokenCountsAreEstimated = true;
            scr.estimatedCost = 0.0;
            // The elapsed time covers the remote call and the token estimation for this query.
            scr.includeInUsageData(this.usageData, System.currentTimeMillis() - before);
            ret.add(scr);
        }
        return ret;
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws IOException {
        // No embedding support; any call fails before the queries are read.
        throw new IllegalArgumentException("Embeddings not supported on this LLM");
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        throw new IllegalArgumentException("Rerankings not supported on this LLM");
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        ComputeResourceUsage cru = new ComputeResourceUsage();
        // The usage is labelled with the caller's ref, not this client's own enriched ref, and is
        // then filled from the running totals.
        cru.setupLLMUsage(usageType, llmRef.connection, llmRef.type.toString(), llmRef.id);
        cru.llmUsage.setFromInternal(this.usageData);
        return cru;
    }


    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        // Always throws, so callers cannot get the formatted prompt from this client.
        throw new java.lang.IllegalArgumentException("Not implemented");
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.huggingface");

}
