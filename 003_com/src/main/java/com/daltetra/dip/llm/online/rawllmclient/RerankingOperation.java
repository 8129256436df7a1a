/*
 * Declares the reranking call a raw client makes through a transport.
 */
package com.daltetra.dip.llm.online.rawllmclient;

import com.daltetra.dip.llm.online.LLMClient;

import java.io.IOException;
import java.util.Map;

public interface RerankingOperation {
    /**
     * Takes the model id, the reranking query and the resolved extra headers, and returns a single
     * reranking response.
     */
    LLMClient.SingleRerankingResponse rerank(RawLLMTransport transport,
                                             String modelId,
                                             LLMClient.RerankingQuery query,
                                             Map<String, String> additionalHeaders
    ) throws IOException;
}
