/*
 * Defines the closeable contract for sending a guardrail query to a Python server and getting a
 * response back asynchronously, plus the Query and Response payloads. A Query carries the
 * guardrail context and the completion, embedding or image-generation query or response being
 * checked. A Response can carry query and response verdicts, replacement queries or responses, and
 * a trace span to add.
 */
package com.daltetra.dip.llm.governance.custom;

import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.online.LLMClient;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;

public interface PythonGuardrailServerAPI extends Closeable {

    class Query {
        GuardrailRunner.GuardrailContext context;
        // If the input is a completion query
        LLMClient.SingleCompletionQuery completionQuery;
        LLMClient.SimpleCompletionResponseOrError completionResponse;
        LLMClient.EmbeddingQuery embeddingQuery;
        LLMClient.SimpleEmbeddingResponseOrError embeddingResponse;
        LLMClient.ImageGenerationQuery imageGenerationQuery;
        LLMClient.ImageGenerationResponseOrError imageGenerationResponse;
        String bypassToken;
    }

    class Response {
        GuardrailRunner.GuardrailContext context;
        GuardrailRunner.QueryGuardrailResponse queryGuardrailResponse;
        GuardrailRunner.ResponseGuardrailResponse responseGuardrailResponse;
        // Used to modify or replace the queries/responses/embedding/image-gen queries from the LLM
        LLMClient.SingleCompletionQuery completionQuery;
        LLMClient.SimpleCompletionResponseOrError completionResponse;
        LLMClient.EmbeddingQuery embeddingQuery;
        LLMClient.SimpleEmbeddingResponseOrError embeddingResponse;

        LLMClient.ImageGenerationQuery imageGenerationQuery;
        LLMClient.ImageGenerationResponseOrError imageGenerationResponse;

        // Spans and traces to add
        LLMClient.LLMMeshTraceSpan trace;

    }

    /**
     * Implemented by PythonGuardrailServer itself and by the pool's per-key facade, which hands
     * the call to a pooled server.
     */
    CompletableFuture<Response> processAsync(Query query) throws Exception;
}
