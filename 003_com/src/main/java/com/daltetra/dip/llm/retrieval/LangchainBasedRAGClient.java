/*
 * Exposes a retrieval-augmented LLM as an LLMClient by delegating to a LangchainBasedRAGServer
 * built in the constructor. The constructor locates the saved model from the LLM reference and
 * places the server's logs under that model version's logs folder. start only initializes the
 * server when it is not alive. Completion calls tag each query with a via entry naming the saved
 * model, then hand it to the server asynchronously. Embedding and reranking throw, and provider,
 * connection and usage lookups return null.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.LLMViaUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class LangchainBasedRAGClient implements LLMClient {
    private final String projectKey;
    private final RAGLLMSettings settings;
    private final LLMStructuredRef llmRef;
    private final LangchainBasedRAGServer server;

    public LangchainBasedRAGClient(
            AuthCtx authCtx,
            LLMStructuredRef llmRef,
            String projectKey,
            RetrievableKnowledge rk,
            RAGLLMSettings settings,
            CompletionSettings completionSettings,
            CodeEnvSelection selection,
            String containerConfName,
            boolean devKernel) throws Exception {
        this.projectKey = projectKey;
        this.llmRef = llmRef;
        this.settings = settings;
        
        // The saved-model location is resolved relative to the project, and its id is used in the
        // log path.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, llmRef.savedModelSmartId);

        // A reference without a version id uses "v1" for the log folder, giving
        // saved_models/<project>/<model id>/versions/v1/logs.
        String version = llmRef.savedModelVersionId != null ? llmRef.savedModelVersionId : "v1";
        File logBaseDir = DKUApp.getFile("saved_models", projectKey, loc.getId(), "versions", version,"logs");

        server = new LangchainBasedRAGServer(authCtx, projectKey, llmRef, rk, settings, completionSettings, selection, containerConfName, logBaseDir, devKernel);
    }

    /**
     * Starting an already-alive server is a no-op, so callers can call this before each use.
     */
    public void start() throws Exception {
        if (!isAlive()) {
            server.init();
        }
    }

    @Override
    public void close() {
        server.close();
    }
    
    public boolean isAlive() {
        return server.isAlive();
    }

    @Override
    public SmartLogTail getKernelLog() {
        return server.getKernelLog();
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
        return null;
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return null;
    }

    /**
     * One parallel request at a time is advertised to callers of this client.
     */
    @Override
    public int getMaxParallelism() {
        return 1;
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws IOException {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, llmRef.savedModelSmartId);
        List<CompletableFuture<SimpleCompletionResponse>> futures = queries.stream()
            .map(q -> {
                q = LLMViaUtils.getQueryWithViaAdded(q, "retrieval-augmented-llm:" + loc.getFullName());
                return server.processAsync(q, settings);
            })
            .collect(Collectors.toList());
        try {
            // Any failure while collecting is rethrown as IOException; an interruption also
            // restores the thread's interrupt flag before rethrowing.
            return DKUCompletableFuture.collectResponses(futures);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for completions", e);
        }
    }

     public CompletableFuture<SimpleCompletionResponse> asyncComplete(SingleCompletionQuery query, CompletionSettings settings) {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, llmRef.savedModelSmartId);
        query = LLMViaUtils.getQueryWithViaAdded(query, "retrieval-augmented-llm:" + loc.getFullName());
        return server.processAsync(query, settings);
    }

    @Override
    public boolean supportsStream() {
        throw new Error("unreachable");
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        throw new Error("unreachable");
    }

    // note: this method doesn't include starting the kernel or waiting for kernel load
    public CompletableFuture<Integer> asyncStreamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, llmRef.savedModelSmartId);
        query = LLMViaUtils.getQueryWithViaAdded(query, "retrieval-augmented-llm:" + loc.getFullName());
        return server.streamProcessAsync(query, settings, consumer);
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        return null;
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws IOException {
        throw new IllegalArgumentException("Embeddings not supported on this LLM");
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        throw new IllegalArgumentException("Reranking not supported on this LLM");
    }

    @Override
    public EnrichedLLMStructuredRef getEnrichedRef() throws Exception {
        // Enrichment uses the auth context and project key stored on the server, not this client's
        // own projectKey field.
        return SpringUtils.getBean(LLMRefEnricherService.class).getEnrichedLLMRefFromRetrievalAugmentedLLM(server.authCtx, server.projectKey, llmRef);
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> messages) {
        return getFormattedPrompt(settings, messages);
    }

    /**
     * Returns a new list and leaves the input unchanged. For [A, B], the first insert at index 1
     * gives [A, context, B], and the second at index 2 gives [A, context, {{rag sources}}, B]. An
     * empty list makes the first index -1, so ArrayList throws IndexOutOfBoundsException.
     */
    public static List<ChatMessage> getFormattedPrompt(RAGLLMSettings settings, List<ChatMessage> messages) {
        List<ChatMessage> newMessages = new ArrayList<>(messages);
        // Insert the context message and the sources placeholder before the last message
        newMessages.add(newMessages.size() - 1, new ChatMessage("system", settings.contextMessage));
        newMessages.add(newMessages.size() - 1, new ChatMessage("user", "{{rag sources}}"));
        return newMessages;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.langchain");

    public String getKernelId() {
        return server.getKernelId();
    }
}
