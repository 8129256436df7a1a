/*
 * Adapts the raw client to the generic LLM client interface and supports only image generation;
 * completion, embedding, prompt formatting and reranking all throw. The constructor resolves
 * network settings for the auth context and builds a query runner that retries using the
 * OnlineLLMUtils rule. It then creates the raw client with the connection's key, proxy and
 * content-length property. generateImages runs the raw call through the runner, times it, attaches
 * the model's estimated cost and records both in usage data. close releases the raw client.
 */
package com.daltetra.dip.llm.online.stabilityai;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.StabilityAIConnection;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;

public class StabilityAIClient extends AbstractLLMClient<StabilityAIConnection.StabilityAIModel> implements LLMClient {

    private final StabilityAIConnection connection;
    private final LLMQueryRunner queryRunner;
    private final RawStabilityAIClient raw;

    public StabilityAIClient(AuthCtx authCtx, StabilityAIConnection connection, LLMModelHandle<StabilityAIConnection.StabilityAIModel> modelHandle) {
        super(modelHandle.getEnrichedRef(), modelHandle.getModel());
        this.connection = connection;
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
        // The retry predicate uses the resolved network settings to decide which failures are
        // retried.
        queryRunner = new LLMQueryRunner(getProviderId(), modelHandle, networkSettings,
                t -> OnlineLLMUtils.isRetryableException(t, networkSettings));
        // Read from the connection's properties and defaults to false when the property is absent.
        boolean forceContentLength = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx)).getBoolParam(
                "dku.connection.llm.forceContentLength", false);
        // The raw client takes the network settings from the runner, not the resolved settings
        // directly.
        raw = new RawStabilityAIClient(connection.params.apiKey, queryRunner.getHttpClientNetworkSettings(), connection.getProxySettings(), forceContentLength);
    }

    @Override
    public void close() {
        raw.close();
    }

    @Override
    public boolean supportNativeBatch() {
        return false;
    }

    @Override
    public boolean requiresCostLimiting() {
        // Calls count against cost limits, and generateImages supplies an estimated cost for each
        // call.
        return true;
    }

    @Override
    public String getProviderId() {
        return "StabilityAI";
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }

    @Override
    public int getMaxParallelism() {
        // The parallelism limit comes straight from the connection parameters.
        return connection.params.maxParallelism;
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        throw new IllegalArgumentException("not on stabilityai");
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws IOException {
        throw new IllegalArgumentException("not on stabilityai");
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws IOException {
        throw new IllegalArgumentException("not on stabilityai");
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        throw new IllegalArgumentException("Rerankings not supported on this LLM");
    }


    @Override
    public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
        // The measured wall-clock time spans the whole runner call.
        long before = System.currentTimeMillis();
        ImageGenerationResponse resp = queryRunner.run(reporter -> {
            return raw.generateImages(model.getId(), query);
        });
        long computeTimeMS = System.currentTimeMillis() - before;

        // The cost is estimated from the query by the model, not read from the service reply.
        resp.estimatedCost = model.getEstimatedImageGenerationCost(query);


        // Time and cost are added to this client's running usage totals after each successful
        // call.
        usageData.incrementTotalComputationTimeMS(computeTimeMS);
        usageData.incrementEstimatedCostUSD(resp.estimatedCost);
        return resp;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.stabilityai");

}
