/*
 * Sends each supported kind of LLM request through one shared transport. Each public method checks
 * that its operation was supplied, and throws if not. It then resolves extra headers from the
 * request's context with the transport and hands the transport, the arguments and those headers to
 * the operation. Operations hold no transport of their own, so closing this client closes the one
 * transport they all use. Instances are built with RawLLMClientBuilder, since the constructor is
 * package-private.
 */
package com.daltetra.dip.llm.online.rawllmclient;

import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class RawLLMClient {
    private final RawLLMTransport transport;
    private final CompletionOperation completionOperation;
    private final RerankingOperation rerankingOperation;
    private final ImageGenerationOperation imageGenerationOperation;
    private final ModerationOperation moderationOperation;
    private final EmbeddingOperation embeddingOperation;

    /**
     * Only the transport is required by the builder; any operation may be null, and calling its
     * method then throws UnsupportedOperationException.
     */
    RawLLMClient(RawLLMTransport transport,
                 CompletionOperation completionOperation,
                 @Nullable RerankingOperation rerankingOperation,
                 @Nullable ImageGenerationOperation imageGenerationOperation,
                 @Nullable ModerationOperation moderationOperation,
                 @Nullable EmbeddingOperation embeddingOperation) {
        this.transport = transport;
        this.completionOperation = completionOperation;
        this.rerankingOperation = rerankingOperation;
        this.imageGenerationOperation = imageGenerationOperation;
        this.moderationOperation = moderationOperation;
        this.embeddingOperation = embeddingOperation;
    }

    /**
     * Of the query, only its context is used, to resolve headers; model, model id, messages and
     * settings go to the operation unchanged.
     */
    public LLMClient.SimpleCompletionResponse complete(LLMModelHandle.Model model,
                                                       String modelId,
                                                       List<LLMClient.ChatMessage> messages,
                                                       LLMClient.SingleCompletionQuery scq,
                                                       CoreCompletionSettings coreConfig) throws IOException {
        checkOperationExists(completionOperation, "Completion");
        // Headers are resolved again on every call, so changes to variables take effect on the
        // next request.
        Map<String, String> additionalHeaders = transport.resolveHeaders(scq.context);
        return completionOperation.complete(transport, model, modelId, messages, additionalHeaders, coreConfig);
    }

    /**
     * Follows the same check and header steps as complete, but passes no model id and sends output
     * to the consumer.
     */
    public void stream(LLMClient.StreamedCompletionResponseConsumer responseConsumer,
                       LLMModelHandle.Model model,
                       List<LLMClient.ChatMessage> messages,
                       LLMClient.SingleCompletionQuery scq,
                       CoreCompletionSettings coreConfig) throws Exception {
        checkOperationExists(completionOperation, "Completion");
        Map<String, String> additionalHeaders = transport.resolveHeaders(scq.context);
        completionOperation.stream(responseConsumer, transport, model, messages, additionalHeaders, coreConfig);
    }

    /**
     * Here the context is passed in directly, not read from a query object.
     */
    public LLMClient.SingleRerankingResponse rerank(String modelId,
                                                    LLMClient.RerankingQuery query,
                                                    JsonObject context) throws IOException {
        checkOperationExists(rerankingOperation, "Reranking");
        Map<String, String> additionalHeaders = transport.resolveHeaders(context);
        return rerankingOperation.rerank(transport, modelId, query, additionalHeaders);
    }

    /**
     * Headers come from the context carried by the image query.
     */
    public LLMClient.ImageGenerationResponse generateImage(String model,
                                                           LLMClient.ImageGenerationQuery imageSpecs) throws Exception {
        checkOperationExists(imageGenerationOperation, "Image generation");
        Map<String, String> additionalHeaders = transport.resolveHeaders(imageSpecs.context);
        return imageGenerationOperation.generateImage(transport, model, imageSpecs, additionalHeaders);
    }

    public ModerationOperation.SimpleModerationResponse moderate(String text, JsonObject context) throws IOException {
        checkOperationExists(moderationOperation, "Moderation");
        Map<String, String> additionalHeaders = transport.resolveHeaders(context);
        return moderationOperation.moderate(transport, text, additionalHeaders);
    }

    public List<LLMClient.SimpleEmbeddingResponse> embed(String model, List<String> batchTexts, JsonObject context) throws IOException {
        checkOperationExists(embeddingOperation, "Embedding");
        Map<String, String> additionalHeaders = transport.resolveHeaders(context);
        return embeddingOperation.embed(transport, model, batchTexts, additionalHeaders);
    }

    /**
     * Closes the shared transport, after which every operation on this client fails at the
     * transport.
     */
    public void close() {
        this.transport.close();
    }

    /**
     * The message starts with the operation's display name, for example "Reranking is not
     * supported by this raw LLM client".
     */
    private void checkOperationExists(Object operation, String opName) {
        if (operation == null) {
            throw new UnsupportedOperationException(opName + " is not supported by this raw LLM client");
        }
    }
}
