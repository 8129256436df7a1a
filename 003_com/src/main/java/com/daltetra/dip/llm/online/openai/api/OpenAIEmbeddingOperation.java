/*
 * Sends one batch of texts to an embedding endpoint through the supplied transport and turns the
 * reply into one response per text. The request carries the texts and the model name. The reply
 * must hold exactly as many results as there were texts, and each result gets its vector plus an
 * equal share of the batch's total token usage. The nested classes mirror the reply's JSON shape
 * so the transport can deserialize it.
 */
package com.daltetra.dip.llm.online.openai.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.rawllmclient.EmbeddingOperation;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OpenAIEmbeddingOperation implements EmbeddingOperation {

    /**
     * Path posted to on every call; fixed at construction, so one instance serves one endpoint.
     */
    final private String endpoint;

    public OpenAIEmbeddingOperation(final String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public List<LLMClient.SimpleEmbeddingResponse> embed(RawLLMTransport transport, String model, List<String> batchTexts, Map<String, String> additionalHeaders) throws IOException {

        JF.ObjectBuilder ob = JF.obj()
                .with("input", batchTexts)
                .with("model", model);

        logger.trace(() -> "Raw OpenAI embedding query: " + JSON.log(ob.get()));

        final OpenAIEmbeddingResponse rcr = transport.post(endpoint, additionalHeaders, OpenAIEmbeddingResponse.class, ob.get());
        logger.trace(() -> "Raw OpenAI embedding response: " + JSON.log(rcr));

        // Results are matched to inputs by position, so a count mismatch is rejected rather than
        // risking misaligned vectors.
        if (rcr.data.size() != batchTexts.size()) {
            throw new IOException("OpenAI did not respond with valid embeddings");
        }

        List<LLMClient.SimpleEmbeddingResponse> batchResponses = new ArrayList<>();

        for (OpenAIEmbeddingResult singleResult: rcr.data) {
            LLMClient.SimpleEmbeddingResponse singleResponse = new LLMClient.SimpleEmbeddingResponse();

            singleResponse.embedding = singleResult.embedding;
            // Integer division: 10 total tokens over 3 texts gives 3 each, and the remainder of 1
            // is not attributed to any text.
            singleResponse.promptTokens = rcr.usage.total_tokens / batchTexts.size();

            batchResponses.add(singleResponse);
        }

        return batchResponses;
    }

    private static class RawUsageResponse {
        int total_tokens;
    }

    private static class OpenAIEmbeddingResponse {
        List<OpenAIEmbeddingResult> data = new ArrayList<>();
        RawUsageResponse usage;
    }

    private static class OpenAIEmbeddingResult {
        double embedding[];
    }

    protected final static DKULogger logger = DKULogger.getLogger("dku.llm.openai.embedding");
}
