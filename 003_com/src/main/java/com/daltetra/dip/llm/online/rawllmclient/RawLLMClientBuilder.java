/*
 * Gathers a transport and any subset of operations, then builds a RawLLMClient. Each setter
 * replaces the earlier value and returns the builder so calls can chain. Only the transport is
 * required. Operations left unset stay null, and the client rejects their calls at run time.
 */
package com.daltetra.dip.llm.online.rawllmclient;

import java.util.Objects;

public class RawLLMClientBuilder {
    private RawLLMTransport transport;
    private CompletionOperation completionOperation;
    private RerankingOperation rerankingOperation;
    private ImageGenerationOperation imageGenerationOperation;
    private ModerationOperation moderationOperation;
    private EmbeddingOperation embeddingOperation;

    public RawLLMClientBuilder withTransport(RawLLMTransport transport) {
        this.transport = transport;
        return this;
    }

    public RawLLMClientBuilder withCompletionOperation(CompletionOperation completionOperation) {
        this.completionOperation = completionOperation;
        return this;
    }

    public RawLLMClientBuilder withRerankingOperation(RerankingOperation rerankingOperation) {
        this.rerankingOperation = rerankingOperation;
        return this;
    }

    public RawLLMClientBuilder withImageGenerationOperation(ImageGenerationOperation imageGenerationOperation) {
        this.imageGenerationOperation = imageGenerationOperation;
        return this;
    }

    public RawLLMClientBuilder withModerationOperation(ModerationOperation moderationOperation) {
        this.moderationOperation = moderationOperation;
        return this;
    }

    public RawLLMClientBuilder withEmbeddingOperation(EmbeddingOperation embeddingOperation) {
        this.embeddingOperation = embeddingOperation;
        return this;
    }

    /**
     * Throws NullPointerException with the message "transport" if none was set. Calling build more
     * than once gives clients that share the same transport and operation objects, so closing one
     * closes the transport for all.
     */
    public RawLLMClient build() {
        return new RawLLMClient(
                Objects.requireNonNull(transport, "transport"),
                completionOperation, rerankingOperation, imageGenerationOperation, moderationOperation, embeddingOperation
        );
    }
}
