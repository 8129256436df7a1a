/*
 * Completion client for an agent whose calls go to an external agent type. That type's meta is
 * looked up in a registry when the client is built. Streaming passes the query, tagged with this
 * agent version's via marker, straight to the meta with the version's config. Batch completion
 * reuses streaming one query at a time and builds each response from a consumer whose emitter
 * discards everything. Embedding and reranking are refused, and close has nothing to release.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.agents.external.ExternalAgentMeta;
import com.daltetra.dip.agents.external.ExternalAgentsRegistry;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.LLMViaUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.utils.IStreamingChunkEmitter;
import com.daltetra.dip.llm.utils.StreamingConsumer;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.Params;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExternalAgentLLMClient implements LLMClient {

    private final DSSAuthCtx authCtx;
    private final String projectKey;
    private final SavedModel savedModel;
    private final SavedModel.SavedModelInlineVersion smiv;
    /**
     * Looked up once from the version's external agent type, so every query on this client uses
     * the same meta.
     */
    private final ExternalAgentMeta<?> meta;

    public ExternalAgentLLMClient(DSSAuthCtx authCtx, String projectKey, SavedModel savedModel,
                                  SavedModel.SavedModelInlineVersion smiv) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.savedModel = savedModel;
        this.smiv = smiv;
        this.meta = ExternalAgentsRegistry.getMeta(smiv.externalAgentSettings.externalAgentType);
    }


    @Override
    public boolean supportNativeBatch() {
        return false;
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws IOException {
        try {
            List<SimpleCompletionResponse> responses = new ArrayList<>();
            // Queries run one after another, not in parallel, and responses keep query order. The
            // first failure ends the batch and discards the responses gathered so far.
            for (SingleCompletionQuery query : queries) {
                // Each query gets a new consumer so results don't mix. The no-op emitter forwards
                // nothing, so the response is only read back from the consumer after streaming
                // ends.
                StreamingConsumer consumer = new StreamingConsumer(new NoopEmitter());
                streamComplete(query, settings, consumer);
                responses.add(consumer.buildSimpleCompletionResponseOrErrorFromSuccess());
            }
            return responses;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("External agent query failed", e);
        }
    }

    @Override
    public boolean supportsStream() {
        return true;
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        // Uses the same marker form as the Python agent base, for example "agent:P.m1:3".
        SingleCompletionQuery queryWithVia = LLMViaUtils.getQueryWithViaAdded(query, "agent:" + savedModel.projectKey + "." + savedModel.id + ":" + smiv.versionId);
        meta.streamQuery(authCtx, projectKey, smiv.externalAgentSettings.config, queryWithVia, settings, consumer);
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        return null;
    }

    @Override
    public EnrichedLLMStructuredRef getEnrichedRef() throws Exception {
        return SpringUtils.getBean(LLMRefEnricherService.class).getEnrichedLLMRefFromAgentSMVersion(authCtx, savedModel, smiv.versionId, projectKey);
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        // Returns the messages as given, unlike the Python agent base, which merges them into one.
        return chatMessages;
    }

    @Override
    public AbstractLLMConnection<?, ?, ?> getConnection() {
        return null;
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) {
        throw new IllegalArgumentException("Embeddings not supported on this external agent");
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) {
        throw new IllegalArgumentException("Reranking not supported on this external agent");
    }

    @Override
    public int getMaxParallelism() {
        Params params = AbstractSQLConnection.CustomDatabaseProperty.toParams(savedModel.getAgentSettings(smiv).dkuProperties);
        // Reads the same property, with the same fallback of 32, as the Python agent base.
        return DSSKernelUtils.getIntParamWithFallback(params, "dku.llm.python.hardMaxRequestsPerKernel", 32);
    }

    @Override
    public boolean requiresCostLimiting() {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public String getProviderId() {
        // For example, external agent type "x" gives "external-agent:x".
        return "external-agent:" + smiv.externalAgentSettings.externalAgentType;
    }

    /**
     * Emitter that drops every chunk and footer and never reports an interruption. It is used only
     * for batch completion, where the consumer's own result is all that is read.
     */
    private static class NoopEmitter implements IStreamingChunkEmitter {
        @Override
        public void initSuccess() {
        }

        @Override
        public void emitCompletionChunk(StreamedCompletionResponseChunk chunk) {
        }

        @Override
        public void emitCompletionFooter(StreamedCompletionResponseFooter footer) {
        }

        @Override
        public void emitEmulateStreamingInfoChunk(String info) {
        }

        /**
         * The callback is ignored, so nothing is closed on interruption.
         */
        @Override
        public void setInterruptCallback(AutoCloseable closeable) {
        }

        @Override
        public boolean isInterrupted() {
            return false;
        }
    }
}
