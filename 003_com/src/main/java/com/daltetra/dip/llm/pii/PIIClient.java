/*
 * Contract for asynchronous PII detection over four LLM payload kinds: completion queries,
 * completion responses, embedding queries and image-generation queries. Each overload returns a
 * future of a response that pairs a redacted copy of its input with the entities recognized in it.
 * PIIKernelPool.getClient supplies the implementation.
 */
package com.daltetra.dip.llm.pii;

import com.daltetra.dip.llm.online.LLMClient;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface PIIClient {
    /**
     * The four overloads are chosen at compile time by the static type of the argument.
     */
    CompletableFuture<CompletionQueryPIIDetectionResponse> processAsync(LLMClient.SingleCompletionQuery completionQuery);

    CompletableFuture<CompletionResponsePIIDetectionResponse> processAsync(LLMClient.SimpleCompletionResponseOrError completionResponse);

    CompletableFuture<EmbeddingQueryPIIDetectionResponse> processAsync(LLMClient.EmbeddingQuery embeddingQuery);

    CompletableFuture<ImageGenerationQueryPIIDetectionResponse> processAsync(LLMClient.ImageGenerationQuery imageGenerationQuery);

    /**
     * type is package-private, so only code in this package can set or read it directly.
     */
    class RecognizedEntity {
        String type;
    }

    /**
     * redactedQuery has the same type as the input, so callers can pass it on in place of the
     * original query.
     */
    class CompletionQueryPIIDetectionResponse {
        public LLMClient.SingleCompletionQuery redactedQuery;
        public List<RecognizedEntity> recognizedEntities;
    }

    class CompletionResponsePIIDetectionResponse {
        public LLMClient.SimpleCompletionResponseOrError redactedResponse;
        public List<RecognizedEntity> recognizedEntities;
    }

    class EmbeddingQueryPIIDetectionResponse {
        public LLMClient.EmbeddingQuery redactedQuery;
        public List<RecognizedEntity> recognizedEntities;
    }

    class ImageGenerationQueryPIIDetectionResponse {
        public LLMClient.ImageGenerationQuery redactedQuery;
        public List<RecognizedEntity> recognizedEntities;
    }
}
