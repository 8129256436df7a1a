/*
 * Runs one reranking call: it picks the marshall for the configured mode, builds the request,
 * posts it through the given transport to the marshall's endpoint with the extra headers, and
 * parses the reply.
 */
package com.daltetra.dip.llm.online.azure;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.openai.OpenAIRerankingHandlingMode;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.llm.online.rawllmclient.RerankingOperation;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

public class AzureAIFoundryRerankingOperation implements RerankingOperation {
    private final OpenAIRerankingHandlingMode handlingMode;

    public AzureAIFoundryRerankingOperation(OpenAIRerankingHandlingMode handlingMode) {
        this.handlingMode = handlingMode;
    }

    @Override
    public LLMClient.SingleRerankingResponse rerank(RawLLMTransport transport, String modelId, LLMClient.RerankingQuery query, Map<String, String> additionalHeaders) throws IOException {
        // The marshall is looked up on every call, so a null or unsupported mode fails here with
        // an Error on the first rerank, not when the operation is built.
        AzureAIFoundryRerankingLLMMarshall marshall = AzureAIFoundryRerankingLLMMarshall.get(handlingMode);
        JsonObject requestBody = marshall.prepareInputsReranking(modelId, query);
        JsonObject responseBody = transport.post(marshall.getRerankingEndpoint(), additionalHeaders, JsonObject.class, requestBody);
        return marshall.parseRerankingResponse(responseBody);
    }
}
