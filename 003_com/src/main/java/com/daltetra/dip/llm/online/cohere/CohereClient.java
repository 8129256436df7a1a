/*
 * Adapts the generic LLM client contract to Cohere chat completions. The constructor resolves the
 * connection's HTTP network settings, builds a query runner whose retry test uses those settings,
 * and hands the runner's HTTP settings, proxy and a content-length flag to a RawCohereClient.
 * completeBatch sends the queries one at a time: it formats each prompt, runs the raw chat call
 * through the runner, then adds a locally estimated cost and records usage. Embedding and
 * reranking calls always throw, and close releases the raw HTTP client.
 */
package com.daltetra.dip.llm.online.cohere;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.CohereConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CohereClient extends AbstractLLMClient<CohereConnection.CohereModel> implements LLMClient {
    private final CohereConnection connection;
    private final LLMQueryRunner queryRunner;

    private final RawCohereClient raw;

    public CohereClient(AuthCtx authCtx, CohereConnection connection, LLMModelHandle<CohereConnection.CohereModel> modelHandle, String apiKey) {
        super(modelHandle.getEnrichedRef(), modelHandle.getModel());
        this.connection = connection;

        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
        // Retry decisions use the same resolved network settings that configure the HTTP client,
        // so timeouts and retries come from one source.
        this.queryRunner = new LLMQueryRunner(getProviderId(), modelHandle, networkSettings, t -> OnlineLLMUtils.isRetryableException(t, networkSettings));

        // Optional connection property, false unless set, that makes the raw client send an
        // explicit Content-Length.
        boolean forceContentLength = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx)).getBoolParam("dku.connection.llm.forceContentLength", false);

        raw = new RawCohereClient(apiKey, queryRunner.getHttpClientNetworkSettings(), connection.getProxySettings(), forceContentLength);
    }

    @Override
    public void close() {
        raw.close();
    }

    @Override
    public boolean supportNativeBatch() {
        // Each query costs its own HTTP call in completeBatch's loop.
        return false;
    }

    @Override
    public boolean requiresCostLimiting() {
        // Cost is computed on this side from token counts, because the responses carry no price.
        return true;
    }

    @Override
    public String getProviderId() {
        return "Cohere";
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return this.connection;
    }

    @Override
    public int getMaxParallelism() {
        return connection.params.maxParallelism;
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        // Keep only text parts, multimodal content is not supported by this provider
        LLMChatMessageUtils.preserveOnlyTextToolOutputParts(chatMessages);
        // Text filtering runs before role normalization, so the collapse step only sees text
        // parts.
        return formatChatMessages(chatMessages);
    }

    /**
     * Conversion comes first so that a system message turned into a user message next to another
     * user message is merged by the collapse step.
     */
    public static List<ChatMessage> formatChatMessages(List<ChatMessage> chatMessages) {
        // End result is User / Assistant / User / ...
        chatMessages = LLMChatMessageUtils.convertExtraSystemMessageToUser(chatMessages);
        return LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings cs) throws Exception {
        List<SimpleCompletionResponse> ret = new ArrayList<>();
        // Settings are converted once and shared by every query in the batch.
        CoreCompletionSettings ccs = getCoreCompletionSettings(cs);
        for (SingleCompletionQuery query : queries) {
            // Elapsed time covers formatting and the whole runner call, including any retries.
            long before = System.currentTimeMillis();
            // The text-only filtering works on the query's own message list before the formatted
            // copy is built.
            List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
            // The runner may call this lambda again on retry; the reporter receives the token
            // counts actually billed.
            SimpleCompletionResponse scr = queryRunner.run((reporter) -> {
                SimpleCompletionResponse response = raw.chatComplete(chatMessages, ccs);
                reporter.updateActualTokens(response);
                return response;
            });
            // The Cohere API does not report estimated cost
            scr.estimatedCost = model.getEstimatedCompletionCost(scr.promptTokens, scr.completionTokens);
            // Adds this response's tokens, cost and latency to the client's shared usage totals.
            scr.includeInUsageData(this.usageData, System.currentTimeMillis() - before);
            ret.add(scr);
        }
        return ret;
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws IOException {
        // Throws IllegalArgumentException even though the signature declares IOException.
        throw new IllegalArgumentException("Embeddings not supported on this LLM");
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings rerankingSettings) throws Exception {
        throw new IllegalArgumentException("Reranking not supported on this LLM");
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.cohere");
}
