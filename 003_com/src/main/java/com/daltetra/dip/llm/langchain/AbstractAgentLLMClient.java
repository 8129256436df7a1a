/*
 * Base for agent clients that answer completion queries through a Python server held in serverAPI,
 * which subclasses prepare in initOnce. getKernelLog, completeBatch and streamComplete call
 * initOnce first. The two completion methods then tag each query with a via marker for this agent
 * version before handing it to the server. Dev mode and maximum parallelism come from the custom
 * properties in the version's agent settings. Embedding and reranking always throw, and close
 * releases the server only if one exists.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.LLMViaUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public abstract class AbstractAgentLLMClient implements LLMClient {

    /**
     * Not assigned in this class. close treats null as nothing to release.
     */
    protected PythonLLMServerAPI serverAPI;

    protected final DSSAuthCtx authCtx;
    protected final SavedModel savedModel;
    protected final SavedModel.SavedModelInlineVersion smiv;

    protected boolean devKernel;
    protected final String projectKey;

    protected AbstractAgentLLMClient(DSSAuthCtx authCtx, String projectKey, SavedModel sm, SavedModel.SavedModelInlineVersion smiv, boolean devKernel) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.savedModel = sm;
        this.smiv = smiv;
        this.devKernel = devKernel;
    }

    /**
     * Runs at the start of every server-facing call, so repeated calls must leave an already
     * prepared serverAPI usable.
     */
    protected abstract void initOnce() throws IOException;

    public boolean isDevMode() {
        // A missing dku.agents.python.devMode property counts as false.
        Params dkuParams = AbstractSQLConnection.CustomDatabaseProperty.toParams(savedModel.getAgentSettings(smiv).dkuProperties);
        return dkuParams.getBoolParam("dku.agents.python.devMode", false);
    }

    @Override
    public SmartLogTail getKernelLog() throws Exception {
        initOnce();
        return serverAPI.getKernelLog();
    }

    @Override
    public void close() {
        // Skips closing when no server was ever set up. An IOException from closing is rethrown
        // unchecked because close declares none.
        if (serverAPI != null) {
            logger.info("Closing PythonLLMClient");
            try {
                serverAPI.close();
            } catch (IOException e) {
                throw new RuntimeException("Failed to close", e);
            }
        }
    }

    @Override
    public boolean supportNativeBatch() {
        return false;
    }

    @Override
    public AbstractLLMConnection<?, ?, ?> getConnection()  {
        return null;
    }

    @Override
    public int getMaxParallelism() {
        Params params = AbstractSQLConnection.CustomDatabaseProperty.toParams(savedModel.getAgentSettings(smiv).dkuProperties);
        // Passes 32 as the fallback when the properties don't set the limit.
        return DSSKernelUtils.getIntParamWithFallback(params, "dku.llm.python.hardMaxRequestsPerKernel", 32);
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        List<ChatMessage> formattedPromptMessages = new ArrayList<>();
        // Collapses all messages into a single message whose text is every getText joined by
        // newlines: messages "a" and "b" become one message "a\nb".
        ChatMessage formattedPrompt = new ChatMessage("prompt", chatMessages.stream().map(m -> m.getText()).collect(Collectors.joining("\n")));
        formattedPromptMessages.add(formattedPrompt);
        return  formattedPromptMessages;
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws IOException {
        initOnce();
        try {
            logger.infoV("Sending %s completion queries, settings: %s", queries.size(), JSON.log(settings));
            // Every query is submitted before any result is awaited, so the queries are in flight
            // together. The futures stay in query order.
            var futures = queries.stream().map(q -> {
                // The marker is "agent:" plus the project key, the model id and the version id.
                // For example, project P, model m1 and version 3 give "agent:P.m1:3".
                q = LLMViaUtils.getQueryWithViaAdded(q, "agent:" + savedModel.projectKey + "." + savedModel.id + ":" + smiv.versionId);
                return serverAPI.processAsync(q, settings);
            }).collect(Collectors.toList());
            List<SimpleCompletionResponse> ret = DKUCompletableFuture.collectResponses(futures);

            logger.infoV("Received %s completion responses", ret.size());
            return ret;
        } catch (Exception e) {
            throw new IOException("Processing failed", e);
        }
    }

    @Override
    public boolean supportsStream() {
        return true;
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        initOnce();
        logger.infoV("Sending stream completion query, settings: %s", JSON.log(settings));

        query = LLMViaUtils.getQueryWithViaAdded(query, "agent:" + savedModel.projectKey + "." + savedModel.id + ":" + smiv.versionId);
        // Blocks until the stream finishes. The Integer the future yields is logged as the number
        // of chunks.
        CompletableFuture<Integer> streamFuture = serverAPI.streamProcessAsync(query, settings, consumer);
        Integer nChunks = DKUCompletableFuture.collectResponse(streamFuture);
        logger.infoV("Fully received streamed completion response with %s chunks", nChunks);
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        return null;
    }

    @Override
    public EnrichedLLMStructuredRef getEnrichedRef() throws Exception {
        // Passes the project key given at construction, which is held apart from the saved model's
        // own projectKey.
        return SpringUtils.getBean(LLMRefEnricherService.class).getEnrichedLLMRefFromAgentSMVersion(authCtx, savedModel, smiv.versionId, projectKey);
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws IOException {
        // Refuses with an unchecked exception, not the declared IOException.
        throw new IllegalArgumentException("Embeddings not supported on this LLM");
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        throw new IllegalArgumentException("Rerankings not supported on this LLM");
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.agent");
}
