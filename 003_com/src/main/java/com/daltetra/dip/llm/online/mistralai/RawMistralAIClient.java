/*
 * Speaks HTTP to the MistralAI REST API for chat completions, streamed chat completions and
 * embeddings. One ExternalJSONAPIClient, built with a retry strategy and carrying the bearer key
 * header, serves every call. Each call validates settings, adapts messages into Mistral query
 * objects, posts to a fixed path under the base URL, and converts the reply into the generic
 * LLMClient response types. Streaming reads server-sent events until the stream ends, forwards
 * non-empty chunks, then reports a footer with the usage and finish reason seen; close shuts the
 * shared HTTP client.
 */
package com.daltetra.dip.llm.online.mistralai;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.MistralAIConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.mistralai.api.MistralAIChatChunkResponse;
import com.daltetra.dip.llm.online.mistralai.api.MistralAIChatChunkResponseAdapter;
import com.daltetra.dip.llm.online.mistralai.api.MistralAIChatQuery;
import com.daltetra.dip.llm.online.mistralai.api.MistralAIChatQueryAdapter;
import com.daltetra.dip.llm.online.mistralai.api.MistralAIChatResponse;
import com.daltetra.dip.llm.online.mistralai.api.MistralAIChatResponseAdapter;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RawMistralAIClient {


    /**
     * Every request path is appended to this base, which is fixed here and not taken from the
     * connection.
     */
    private static final String DEFAULT_ENDPOINT_BASE = "https://api.mistral.ai/v1";

    /**
     * Kept for queryTimeoutMS, which every request passes as its timeout.
     */
    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
    private final ExternalJSONAPIClient client;

    public RawMistralAIClient(String apiKey,
                              AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
                              ProxySettings proxySettings,
                              boolean forceContentLength) {
        this.networkSettings = networkSettings;
        client = OnlineLLMUtils.getExternalJSONClientWithRetryStrategy(DEFAULT_ENDPOINT_BASE,
                                                                       null,
                                                                       false,
                                                                       proxySettings,
                                                                       networkSettings);
        // Set once at construction, so all requests carry the same key.
        client.addHeader("Authorization", "Bearer " + apiKey);

        // Only ever switched on; when false, the client's own setting is left untouched.
        if (forceContentLength)
            client.forceContentLength = true;
    }

    public void close() {
        client.close();
    }

    /**
     * Field names follow the JSON keys of the embeddings response so they can be filled directly
     * when parsed.
     */
    private static class RawUsageResponse {
        int prompt_tokens;
        int total_tokens;
    }

    private static class RawEmbeddingQuery {
        String model;
        List<String> input;
    }

    private static class RawEmbeddingResponse {
        List<RawEmbeddingObject> data = new ArrayList<>();

        RawUsageResponse usage;
    }

    private static class RawEmbeddingObject {
        double[] embedding;

    }

    /**
     * Shared by both chat paths; only max tokens, temperature, top-p, JSON mode and tools are
     * allowed for this provider.
     */
    private static final CoreCompletionSettingsValidator chatCompletionValidator =
        new CoreCompletionSettingsValidator("MistralAI (chat)").allowMaxTokens().allowTemperature().allowTopP().allowJsonMode().allowTools();

    public void streamChatComplete(LLMClient.StreamedCompletionResponseConsumer consumer,
                                   MistralAIConnection.MistralAIModel model,
                                   List<LLMClient.ChatMessage> messages,
                                   CoreCompletionSettings ccs) throws Exception {
        // Validation runs before the query is built or posted.
        chatCompletionValidator.validate(ccs);

        // Built with adaptForStream rather than adapt. The model object is taken instead of its id
        // because its rates price the footer.
        MistralAIChatQuery query = MistralAIChatQueryAdapter.adaptForStream(model.getProviderId(), messages, ccs);
        logger.trace(() -> String.format("MistralAI raw chat completion streaming query: %s", JSON.prettyLog(query)));

        final ExternalJSONAPIClient.EntityAndRequest ear =
            client.postJSONToStreamAndRequest("/chat/completions", networkSettings.queryTimeoutMS, query);
        final InputStream content = ear.entity.getContent();
        // Both start null and are only overwritten by non-null values, so each ends as the last
        // value any chunk carried.
        MistralAIChatResponse.Usage usage = null;
        LLMClient.FinishReason finishReason = null;
        try {
            final SSEDecoder decoder = new SSEDecoder(content);
            // The consumer is told the stream started only after the response body is open and the
            // decoder exists.
            consumer.onStreamStarted();

            while (true) {
                final SSEDecoder.HTTPSSEEvent event = decoder.next();
                logger.trace(() -> "Received raw event from MistralAI: " + JSON.log(event));
                // A missing event or one without data means the body ended without the [DONE]
                // marker; both exits fall through to building the footer.
                if (event == null || event.data == null) {
                    logger.info("End of MistralAI stream");
                    break;
                } else if (event.data.equals("[DONE]")) {
                    logger.info("Received explicit end marker from MistralAI stream");
                    break;
                } else {
                    MistralAIChatChunkResponse response = JSON.parse(event.data, MistralAIChatChunkResponse.class);
                    logger.trace(() -> String.format("MistralAI raw streamed chat completion response chunk: %s", JSON.prettyLog(response)));
                    // Usage is captured before the empty-choices check, so a chunk holding only
                    // usage still counts.
                    if (response.usage != null) {
                        usage = response.usage;
                    }
                    // A null or empty choices list is skipped.
                    if (response.choices == null || response.choices.isEmpty()) {
                        // Skip chunks that carry no choice
                        continue;
                    }
                    // A finish reason may appear on any chunk; the latest non-null one is kept for
                    // the footer.
                    LLMClient.FinishReason reason = MistralAIChatChunkResponseAdapter.extractFinishReason(response);
                    if (reason != null) {
                        finishReason = reason;
                    }
                    LLMClient.StreamedCompletionResponseChunk chunk = MistralAIChatChunkResponseAdapter.adapt(response);
                    // Chunks that adapt to nothing are dropped rather than forwarded.
                    if (!chunk.isEmpty()) {
                        consumer.onStreamChunk(chunk);
                    }
                }
            }
        } finally {
            // Closed on every exit, including exceptions from parsing or from the consumer; those
            // exceptions skip the footer entirely.
            content.close();
        }
        LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
        // Without usage, the footer keeps its default token counts and gets no cost.
        if (usage != null) {
            footer.completionTokens = usage.completionTokens;
            footer.promptTokens = usage.promptTokens;
            footer.totalTokens = usage.totalTokens;
            footer.estimatedCost = model.getEstimatedCompletionCost(footer.promptTokens , footer.completionTokens);
        }
        if (finishReason != null) {
            footer.finishReason = finishReason;
        }

        consumer.onStreamComplete(footer);
    }

    /**
     * Blocking variant: one POST to the same path, returning the whole reply at once.
     */
    public LLMClient.SimpleCompletionResponse chatComplete(String model,
                                                 List<LLMClient.ChatMessage> messages,
                                                 CoreCompletionSettings ccs) throws IOException {
        chatCompletionValidator.validate(ccs);

        MistralAIChatQuery query = MistralAIChatQueryAdapter.adapt(model, messages, ccs);
        logger.trace(() -> String.format("MistralAI raw chat completion query: %s", JSON.prettyLog(query)));
        MistralAIChatResponse response = client.postObjectToJSON("/chat/completions", networkSettings.queryTimeoutMS, MistralAIChatResponse.class, query);
        logger.trace(() -> String.format("MistralAI raw chat completion response: %s", JSON.prettyLog(response)));

        return MistralAIChatResponseAdapter.adapt(response);
    }

    public List<LLMClient.SimpleEmbeddingResponse> embed(String model, List<String> input) throws IOException {

        RawEmbeddingQuery rawEmbedQuery = new RawEmbeddingQuery();
        rawEmbedQuery.model = model;
        rawEmbedQuery.input = input;

        logger.trace(() -> "Raw Mistral AI embedding query: " + JSON.log(rawEmbedQuery));
        RawEmbeddingResponse rawEmbedResponse = client.postObjectToJSON("/embeddings", networkSettings.queryTimeoutMS, RawEmbeddingResponse.class, rawEmbedQuery);

        logger.trace(() -> "Raw Mistral AI embedding response: " + JSON.log(rawEmbedResponse));

        // Each input must get exactly one embedding, copied by position. With empty input and
        // empty data, the loop below never runs, so the division inside it is never reached.
        if (rawEmbedResponse.data.size() != input.size()) {
            throw new IOException("Mistral AI did not respond with valid embeddings");
        }

        List<LLMClient.SimpleEmbeddingResponse> batchResponses = new ArrayList<>();
        // Each result's promptTokens is total_tokens divided by the input count using integer
        // division, so 25 tokens over 3 inputs gives 8 each and the remainder of 1 is dropped.
        for (RawEmbeddingObject singleResult: rawEmbedResponse.data) {
            LLMClient.SimpleEmbeddingResponse singleResponse = new LLMClient.SimpleEmbeddingResponse();
            singleResponse.embedding = singleResult.embedding;
            // Usage is reported for the whole batch, spread it evenly over the inputs
            singleResponse.promptTokens = rawEmbedResponse.usage.total_tokens / input.size();
            batchResponses.add(singleResponse);
        }

        return batchResponses;
    }

    /**
     * Although declared last, it is static, so it is initialized when the class loads, before any
     * method here can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.mistralai.client");
}
