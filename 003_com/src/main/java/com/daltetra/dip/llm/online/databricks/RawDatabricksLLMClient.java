/*
 * Thin HTTP client for Databricks serving endpoints. Every call posts JSON to an invocations path
 * under the base URI, with a bearer token header set once in the constructor. Chat requests are
 * validated, built by DatabricksChatQueryAdapter, and their responses converted by the OpenAI chat
 * adapters. Streaming reads server-sent events and ends with a footer holding the last usage and
 * finish reason it saw. Embeddings use small private mapping classes.
 */
package com.daltetra.dip.llm.online.databricks;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.DatabricksLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatChunkResponse;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatChunkResponseAdapter;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatResponse;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatResponseAdapter;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RawDatabricksLLMClient {

    /**
     * The %s is filled with the model provider id. For example, "my-endpoint" gives
     * serving-endpoints/my-endpoint/invocations, relative to the base URI.
     */
    private static final String ENDPOINT_FORMAT = "serving-endpoints/%s/invocations";
    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
    private final ExternalJSONAPIClient client;

    public RawDatabricksLLMClient(String baseURI, String authToken, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, ProxySettings proxySettings, boolean forceContentLength) {
        this.networkSettings = networkSettings;
        String authHeaderValue = "Bearer " + authToken;
        // The builder callback adds a retry strategy for HTTP 429 responses, driven by the same
        // network settings.
        this.client = OnlineLLMUtils.getExternalJSONClientWithBuilderCallback(baseURI, null, false, proxySettings, networkSettings, customBuilder -> OnlineLLMUtils.add429RetryStrategy(customBuilder, networkSettings));
        // Set once here, so every later request carries the bearer token.
        client.addHeader("Authorization", authHeaderValue);
        if (forceContentLength) {
            client.forceContentLength = true;
        }
    }

    public void close() {
        this.client.close();
    }

    /**
     * Field names in these private classes mirror the JSON keys. A missing integer usage field
     * reads as 0.
     */
    private static class RawEmbeddingQuery {
        String input;
    }

    private static class RawEmbeddingResponse {
        List<RawEmbeddingObject> data = new ArrayList<>();
        RawUsageResponse usage;
    }

    private static class RawEmbeddingObject {
        double[] embedding;
    }

    private static class RawUsageResponse {
        int completion_tokens;
        int prompt_tokens;
        int total_tokens;
    }

    /**
     * Both chat methods check the settings against this list before building a request: max
     * tokens, temperature, top K, top P, tools and stop sequences.
     */
    private static final CoreCompletionSettingsValidator chatCompletionValidator = new CoreCompletionSettingsValidator("Databricks (chat)")
            .allowMaxTokens().allowTemperature().allowTopK().allowTopP().allowTools().allowStopSequences();

    public LLMClient.SimpleCompletionResponse chatComplete(DatabricksLLMConnection.DatabricksLLMModel model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) throws IOException {
        chatCompletionValidator.validate(ccs);
        DatabricksChatQuery rawChatQuery = DatabricksChatQueryAdapter.adapt(model, messages, ccs);
        String endpoint = String.format(ENDPOINT_FORMAT, model.getProviderId());
        logger.trace(() -> "Raw Databricks LLM chat completion query: " + JSON.log(rawChatQuery));
        OpenAIChatResponse rawChatResponse = client.postObjectToJSON(endpoint, networkSettings.queryTimeoutMS, OpenAIChatResponse.class, rawChatQuery);
        logger.trace(() -> "Raw Databricks LLM chat completion response: " + JSON.log(rawChatResponse));

        // A null or empty choices list raises IOException instead of being passed to the response
        // adapter.
        if (rawChatResponse.choices == null || rawChatResponse.choices.size() == 0) {
            throw new IOException("Databricks LLM did not respond with valid chat completion");
        }
        return OpenAIChatResponseAdapter.adapt(rawChatResponse);
    }

    public void streamChatComplete(DatabricksLLMConnection.DatabricksLLMModel model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs, LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        chatCompletionValidator.validate(ccs);
        DatabricksChatQuery rawChatQuery = DatabricksChatQueryAdapter.adapt(model, messages, ccs);
        // Streaming is the only path that sets stream. In chatComplete it stays null.
        rawChatQuery.stream = true;
        String endpoint = String.format(ENDPOINT_FORMAT, model.getProviderId());
        logger.trace(() -> "Raw Databricks LLM chat streaming query: " + JSON.log(rawChatQuery));
        ExternalJSONAPIClient.EntityAndRequest ear = client.postJSONToStreamAndRequest(endpoint, networkSettings.queryTimeoutMS, rawChatQuery);
        InputStream content = ear.entity.getContent();
        SSEDecoder decoder = new SSEDecoder(content);
        OpenAIChatResponse.Usage usage = null;
        LLMClient.FinishReason finishReason = null;
        // The response stream is closed in finally even if the consumer or parsing throws. In that
        // case no footer is sent.
        try {
            consumer.onStreamStarted();
            while (true) {
                SSEDecoder.HTTPSSEEvent event = decoder.next();
                logger.trace(() -> "Received raw event from Databricks: " + JSON.log(event));
                // The loop stops on end of input (a null event or null data) or on the literal
                // [DONE] marker.
                if (event == null || event.data == null) {
                    logger.info("End of Databricks stream");
                    break;
                }
                if (event.data.equals("[DONE]")) {
                    logger.info("Received explicit end marker from Databricks stream");
                    break;
                }
                OpenAIChatChunkResponse response = JSON.parse(event.data, OpenAIChatChunkResponse.class);
                logger.trace(() -> "Raw Databricks streamed chat completion response chunk: " + JSON.prettyLog(response));
                // Usage is read before the choices check, so a chunk with usage but no choices
                // still counts. A later usage replaces an earlier one.
                if (response.usage != null) {
                    usage = response.usage;
                }
                // A null or empty choices list is skipped.
                if (response.choices == null || response.choices.isEmpty()) {
                    continue;
                }
                LLMClient.FinishReason reason = OpenAIChatChunkResponseAdapter.extractFinishReason(response);
                // Only a non-null finish reason replaces the stored one, so the last reason seen
                // wins.
                if (reason != null) {
                    finishReason = reason;
                }
                LLMClient.StreamedCompletionResponseChunk chunk = OpenAIChatChunkResponseAdapter.adapt(response);
                // Empty chunks are dropped instead of being forwarded to the consumer.
                if (!chunk.isEmpty()) {
                    consumer.onStreamChunk(chunk);
                }
            }
        } finally {
            content.close();
        }
        // The footer is built only after the stream ends normally. Its token fields stay unset
        // when no chunk carried usage.
        LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
        if (usage != null) {
            footer.promptTokens = usage.promptTokens;
            footer.completionTokens = usage.completionTokens;
            footer.totalTokens = usage.totalTokens;
        }
        if (finishReason != null) {
            footer.finishReason = finishReason;
        }
        consumer.onStreamComplete(footer);
    }

    public LLMClient.SimpleEmbeddingResponse embed(String model, String text) throws IOException {
        String endpoint = String.format(ENDPOINT_FORMAT, model);
        RawEmbeddingQuery rawEmbedQuery = new RawEmbeddingQuery();
        rawEmbedQuery.input = text;

        logger.trace(() -> "Raw Databricks LLM embedding query: " + JSON.log(rawEmbedQuery));
        RawEmbeddingResponse rawEmbedResponse = client.postObjectToJSON(endpoint, networkSettings.queryTimeoutMS, RawEmbeddingResponse.class, rawEmbedQuery);
        logger.trace(() -> "Raw Databricks LLM embedding response: " + JSON.log(rawEmbedResponse));

        // One input text is sent, so exactly one embedding item is expected. Zero or several items
        // raise IOException.
        if (rawEmbedResponse.data.size() != 1) {
            throw new IOException("Databricks did not respond with valid embeddings");
        }
        LLMClient.SimpleEmbeddingResponse ret = new LLMClient.SimpleEmbeddingResponse();
        ret.embedding = rawEmbedResponse.data.get(0).embedding;
        // The response's total_tokens value is reported as the prompt token count.
        ret.promptTokens = rawEmbedResponse.usage.total_tokens;
        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.databricks-llm.client");
}
