/*
 * Contract for a guardrail detector with one hook each for completion queries, completion
 * responses (with their query), embedding queries and image-generation queries. Each hook gets the
 * trace span, returns nothing and may throw; callers close the detector when done.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.llm.online.LLMClient;

import java.io.Closeable;

public interface SimpleNonModifyingGuardrailDetector extends Closeable {

    void processCompletionQuery(LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan span) throws Exception;

    void processCompletionResponse(LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response,
                                   LLMClient.LLMMeshTraceSpan span) throws Exception;

    void processEmbeddingQuery(LLMClient.EmbeddingQuery query, LLMClient.LLMMeshTraceSpan span) throws Exception;

    void processImageGenerationQuery(LLMClient.ImageGenerationQuery query, LLMClient.LLMMeshTraceSpan span) throws Exception;

}
