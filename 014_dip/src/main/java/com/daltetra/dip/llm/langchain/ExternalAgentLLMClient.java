/*
 * Adapts an external agent configured on a saved model version to the LLMClient interface. The
 * constructor looks up the agent's meta by the version's external agent type, and streamComplete
 * tags each query with a "via" marker for this agent and version before handing it, with the
 * version's config, connection and network settings, to that meta. completeBatch has no separate
 * path: it runs every query through streamComplete, one after another, and builds one response per
 * query from a StreamingConsumer fed by a silent emitter. Embedding and reranking are refused, and
 * batch parallelism comes from the agent's custom properties.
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
    private final ExternalAgentMeta<?> meta;
    private final AbstractLLMConnection<?, ?, ?> connection;
    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;

    public ExternalAgentLLMClient(DSSAuthCtx authCtx, String projectKey, SavedModel savedModel, SavedModel.SavedModelInlineVersion smiv, AbstractLLMConnection<?, ?, ?> connection, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.savedModel = savedModel;
        this.smiv = smiv;
        // Resolved once here from this version's external agent type; every streamComplete call
        // reuses the same meta.
        this.meta = ExternalAgentsRegistry.getMeta(smiv.externalAgentSettings.externalAgentType);
        this.connection = connection;
        this.networkSettings = networkSettings;
    }

    @Override
    public boolean supportNativeBatch() {
        // No native batching is reported; completeBatch below emulates it by running the queries
        // one at a time.
        return false;
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> requests, CompletionSettings settings) throws IOException {
        // Queries run in request order, so the response at index i belongs to request i; a failure
        // on any query aborts the batch and drops the responses already built.
        try {
            List<SimpleCompletionResponse> completionResponses = new ArrayList<>();
            for (SingleCompletionQuery query: requests) {
                // Each query gets a fresh consumer so responses never mix; the NoopEmitter
                // discards streamed chunks and the response is built from the consumer once
                // streaming returns.
                StreamingConsumer consumer = new StreamingConsumer(new NoopEmitter());
                streamComplete(query, settings, consumer);
                completionResponses.add(consumer.buildSimpleCompletionResponseOrErrorFromSuccess());
            }
            return completionResponses;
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
        // The tag reads "agent:<projectKey>.<id>:<versionId>", e.g. project P, model m1, version
        // v2 gives "agent:P.m1:v2"; it uses the saved model's own project key, while the
        // projectKey field is what goes to streamQuery.
        SingleCompletionQuery queryWithVia = LLMViaUtils.getQueryWithViaAdded(query, "agent:" + this.savedModel.projectKey + "." + this.savedModel.id + ":" + this.smiv.versionId);
        meta.streamQuery(authCtx, projectKey, smiv.externalAgentSettings.config, connection, networkSettings, queryWithVia, settings, consumer);
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        return null;
    }

    @Override
    public EnrichedLLMStructuredRef getEnrichedRef() throws Exception {
        // The enriched ref is resolved on each call through the Spring bean, from the saved model,
        // this version id and the project key.
        return SpringUtils.getBean(LLMRefEnricherService.class).getEnrichedLLMRefFromAgentSMVersion(authCtx, savedModel, smiv.versionId, projectKey);
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        return chatMessages;
    }

    @Override
    public AbstractLLMConnection<?, ?, ?> getConnection() {
        return null;
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> batch, EmbeddingSettings settings) {
        throw new IllegalArgumentException("Embeddings not supported on this external agent");
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> batch, RerankingSettings settings) {
        throw new IllegalArgumentException("Reranking not supported on this external agent");
    }

    @Override
    public int getMaxParallelism() {
        // Parallelism is read from the custom properties in this version's agent settings under
        // dku.externalAgents.defaultBatchParallelism, with 8 as the fallback.
        final List<AbstractSQLConnection.CustomDatabaseProperty> propertiesList =  this.savedModel.getAgentSettings(this.smiv).dkuProperties;
        final Params properties = AbstractSQLConnection.CustomDatabaseProperty.toParams(propertiesList);
        return DSSKernelUtils.getIntParamWithFallback(properties, "dku.externalAgents.defaultBatchParallelism", 8);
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
        // The id is built from the agent type, e.g. type "x" gives "external-agent:x".
        return "external-agent:" + smiv.externalAgentSettings.externalAgentType;
    }


    /**
     * Emitter that drops every chunk and footer, ignores the interrupt callback and never reports
     * interruption, letting completeBatch reuse the streaming path without emitting anything.
     */
    private static class NoopEmitter implements IStreamingChunkEmitter {

        @Override
        public void initSuccess() {

        }

        @Override
        public void emitCompletionChunk(StreamedCompletionResponseChunk streamedCompletionResponseChunk) {

        }

        @Override
        public void emitCompletionFooter(StreamedCompletionResponseFooter streamedCompletionResponseFooter) {

        }

        @Override
        public void emitEmulateStreamingInfoChunk(String s) {

        }

        @Override
        public void setInterruptCallback(AutoCloseable autoCloseable) {

        }

        @Override
        public boolean isInterrupted() {
            return false;
        }
    }
}
