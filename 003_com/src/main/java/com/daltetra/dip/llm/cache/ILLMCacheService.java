/*
 * Contract for looking up and storing LLM responses of three kinds (completion, embedding and
 * reranking), each identified by caller, LLM id, context project, query and settings.
 */
package com.daltetra.dip.llm.cache;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;

public interface ILLMCacheService {
    /**
     * In the backend implementation, cacheHit is true only when result holds a cached value.
     * cacheIneligibilityReason is non-null only when caching was refused for this caller and LLM.
     */
    class QueryCacheResult<TResult> {
        public boolean cacheHit;
        public String cacheIneligibilityReason;
        public TResult result;
    }

    /**
     * A put is found by a later get only when both use the same LLM id, project, query and
     * settings. The caller matters only through the eligibility check, not the key.
     */
    QueryCacheResult<LLMClient.SimpleCompletionResponseOrError> get(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings);
    void put(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, LLMClient.SimpleCompletionResponseOrError result);
    QueryCacheResult<LLMClient.SimpleEmbeddingResponseOrError> get(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.EmbeddingQuery query, LLMClient.EmbeddingSettings settings);
    void put(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.EmbeddingQuery query, LLMClient.EmbeddingSettings settings, LLMClient.SimpleEmbeddingResponseOrError result);
    QueryCacheResult<LLMClient.SingleRerankingResponseOrError> get(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.RerankingQuery query, LLMClient.RerankingSettings settings);
    void put(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.RerankingQuery query, LLMClient.RerankingSettings settings, LLMClient.SingleRerankingResponseOrError result);

}
