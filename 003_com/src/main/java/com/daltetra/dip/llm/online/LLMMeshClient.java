/*
 * Describes a client that runs batches of completion, embedding and reranking queries, each
 * returning one response or error per query. It also exposes the accumulated usage, compute
 * resource usage, the enriched model reference and the underlying connection. It is AutoCloseable,
 * so callers are expected to close it, for example with try-with-resources.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;

import java.util.List;

public interface LLMMeshClient extends AutoCloseable {
    List<LLMClient.SimpleCompletionResponseOrError> completeQueries(List<LLMClient.SingleCompletionQuery> queries, LLMClient.CompletionSettings settings) throws Exception;
    List<LLMClient.SimpleEmbeddingResponseOrError> embedQueries(List<LLMClient.EmbeddingQuery> queries, LLMClient.EmbeddingSettings settings) throws Exception;
    List<LLMClient.SingleRerankingResponseOrError> rerankQueries(List<LLMClient.RerankingQuery> queries, LLMClient.RerankingSettings settings) throws Exception;

    LLMClient.TotalUsage getTotalUsage();

    ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType);

    EnrichedLLMStructuredRef getEnrichedRef();

    AbstractLLMConnection getConnection();

    /**
     * Delegates the image audit folder check to the connection. It does nothing when the client
     * has no connection.
     */
    default void throwIfBadImageAuditFolder() {
        AbstractLLMConnection connection = getConnection();
        if (connection != null) {
            connection.throwIfBadImageAuditFolder();
        }
    }
}
