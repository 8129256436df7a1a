/*
 * Declares the batch embedding call a raw client makes through a transport.
 */
package com.daltetra.dip.llm.online.rawllmclient;

import com.daltetra.dip.llm.online.LLMClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface EmbeddingOperation {
    /**
     * Takes a batch of texts and returns a list of responses.
     */
    List<LLMClient.SimpleEmbeddingResponse> embed(RawLLMTransport transport, String model, List<String> batchTexts,
                 Map<String, String> additionalHeaders) throws IOException;
}
