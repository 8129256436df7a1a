/*
 * Presents LangChain code running in a Python kernel as an LLMClient tied to a saved model. The
 * constructor starts a LangchainServer. Each completion query is flattened into one newline-joined
 * prompt and handled sequentially by that server. Embeddings are refused, and connection and
 * resource usage are reported as null. The server and its kernel live as long as this client, and
 * close releases them.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class LangchainClient implements LLMClient {

    private LangchainServer server;
    private SavedModel savedModel;

    /**
     * If init fails, the server is closed before rethrowing, so a half-started kernel, ticket or
     * link is not left behind. LangchainServer.close tolerates null members, which makes this safe
     * to call at that point.
     */
    public LangchainClient(AuthCtx authCtx, String projectKey, SavedModel sm, String code, CodeEnvSelection codeEnvSelection) throws Exception {
        this.savedModel = sm;
        this.server = new LangchainServer(authCtx, projectKey, code, codeEnvSelection);
        try {
            this.server.init();
        } catch (Exception e) {
            this.server.close();
            throw e;
        }
    }

    @Override
    public void close() {
        server.close();
    }

    /**
     * Returning false signals that there is no native batching; completeBatch loops over the
     * queries itself.
     */
    @Override
    public boolean supportNativeBatch() {
        return false;
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return null;
    }

    /**
     * Parallelism is 1 because every call goes through the single synchronized link of one
     * LangchainServer.
     */
    @Override
    public int getMaxParallelism() {
        return 1;
    }

    /**
     * All messages are collapsed into one message with role "prompt", the same text completeBatch
     * sends. For example, messages "Hi" and "Bye" become a single message "Hi\nBye".
     */
    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        List<ChatMessage> formattedPromptMessages = new ArrayList<>();
        ChatMessage formattedPrompt = new ChatMessage("prompt", chatMessages.stream().map(m -> m.getText()).collect(Collectors.joining("\n")));
        formattedPromptMessages.add(formattedPrompt);
        return formattedPromptMessages;
    }

    /* Always run sequentially here. */
    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries,
            CompletionSettings settings) throws IOException {
        // The completion settings are ignored. One response is returned per query, in query order.
        List<SimpleCompletionResponse> ret = new ArrayList<>();
        for (SingleCompletionQuery query : queries) {
            String prompt = query.messages.stream().map(m -> m.getText()).collect(Collectors.joining("\n"));
            // Each call blocks for a full kernel round trip. An IOException from any query aborts
            // the batch, and earlier results are not returned.
            ret.add(server.process(prompt));
        }
        return ret;
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        return null;
    }

    @Override
    public EnrichedLLMStructuredRef getEnrichedRef() throws IOException, DKUSecurityException {
        // The enriched reference is derived from the saved model, using the server's auth context
        // and project, since this client has no connection.
        return LLMRefEnricherService.getEnrichedLLMRefFromSM(server.authCtx, savedModel, server.projectKey);
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> batch, EmbeddingSettings settings) throws IOException {
        // This fails with an unchecked IllegalArgumentException rather than an IOException.
        throw new IllegalArgumentException("Embeddings not supported on this LLM");
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.langchain");

}
