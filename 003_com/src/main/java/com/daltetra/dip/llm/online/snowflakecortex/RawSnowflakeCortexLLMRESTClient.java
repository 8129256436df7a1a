/*
 * Implements the raw Cortex client over the Snowflake REST API. The constructor builds a JSON
 * client rooted at the Cortex base path, with retry strategies, and every call posts to the
 * complete or embed endpoint using one query timeout. Plain completion validates the settings,
 * adapts the messages into a query and adapts the reply back. Streaming reads server-sent events
 * and folds each chunk into a pending chunk through an adapter that also tracks Anthropic thinking
 * state. It emits ready chunks, then a memory fragment, then a footer with usage and cost.
 * Embedding turns each returned vector into one response.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.connections.SnowflakeRESTAPIClientFactory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RawSnowflakeCortexLLMRESTClient extends AbstractRawSnowflakeCortexLLMClient {
    final ExternalJSONAPIClient client;
    final int queryTimeoutMs;

    /**
     * Both completion paths check the settings against this list before they build a query.
     */
    final static CoreCompletionSettingsValidator completionValidator = new CoreCompletionSettingsValidator("Snowflake Cortex (REST API)")
            .allowMaxTokens()
            .allowTemperature()
            .allowTopP()
            .allowJsonMode()
            .allowJsonSchema()
            .allowTools();

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.snowflakecortex-llm.client");

    public static final String BASE_PATH = "/api/v2/cortex";

    public static final String COMPLETE_PATH = "/inference:complete";
    public static final String EMBED_PATH = "/inference:embed";

    /**
     * Request body for the embed endpoint: the texts of one batch and the model name.
     */
    public static class SnowflakeCortexEmbeddingsRESTQuery {
        public List<String> text;
        public String model;
    }

    public static class SnowflakeCortexRESTEmbeddingsResponse {
        public String model;

        @SerializedName("data")
        public List<Embedding> embeddings;

        public Usage usage;

        public static class Embedding {
            /**
             * Only the first row of this array is read when the responses are built.
             */
            public double[][] embedding;
        }

        public static class Usage {
            @SerializedName("prompt_tokens")
            public int promptTokens;
            @SerializedName("completion_tokens")
            public int completionTokens;
            @SerializedName("total_tokens")
            public int totalTokens;
        }
    }

    public RawSnowflakeCortexLLMRESTClient(AuthCtx authCtx, SnowflakeConnection connection, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) throws UnauthorizedException {
        // The Accept header lists both JSON and event-stream because one client serves both
        // non-streamed and streamed completion. A 429 retry strategy is added through the builder
        // hook.
        client = SnowflakeRESTAPIClientFactory.build(authCtx, connection, BASE_PATH, "application/json, text/event-stream",
                OnlineLLMUtils.getLLMResponseRetryStrategy(networkSettings),
                builder -> OnlineLLMUtils.add429RetryStrategy(builder, networkSettings));
        // This timeout is passed to every post made by this client.
        queryTimeoutMs = networkSettings.queryTimeoutMS;
    }

    @Override
    public LLMClient.SimpleCompletionResponse chatComplete(SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) throws IOException, SQLException, DKUSecurityException, InterruptedException {
        completionValidator.validate(ccs);
        SnowflakeCompletionRESTQuery query = SnowflakeCompletionRESTQueryAdapter.adapt(model, messages, ccs);

        logger.trace(() -> String.format("Snowflake Cortex REST raw completion non streamed query: %s", JSON.prettyLog(query)));
        // A failure is logged together with the query at error level and then rethrown, so the
        // caller still sees the original exception.
        try {
            SnowflakeCortexRESTCompletionNonStreamedResponse response = client.postObjectToJSON(COMPLETE_PATH, queryTimeoutMs,
                    SnowflakeCortexRESTCompletionNonStreamedResponse.class, query);
            logger.trace(() -> String.format("Snowflake Cortex REST raw completion non streamed response: %s", JSON.prettyLog(response)));

            return SnowflakeCompletionRESTResponseAdapter.adapt(response);
        } catch (Exception e) {
            logger.errorV(e, "Error while executing Snowflake Cortex REST raw completion non streamed query: %s",
                    JSON.prettyLog(query));
            throw e;
        }
    }

    @Override
    public void streamChatComplete(LLMClient.StreamedCompletionResponseConsumer consumer, SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel model,
            List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) throws Exception {
        completionValidator.validate(ccs);
        SnowflakeCompletionRESTQuery query = SnowflakeCompletionRESTQueryAdapter.adaptForStreaming(model, messages, ccs);

        logger.trace(() -> String.format("Snowflake Cortex REST raw completion streaming query: %s", JSON.prettyLog(query)));
        LLMClient.FinishReason finishReason = null;

        try {
            ExternalJSONAPIClient.EntityAndRequest ear = client.postJSONToStreamAndRequest(COMPLETE_PATH, queryTimeoutMs, query);
            // Try-with-resources closes the event stream whether the loop ends normally or throws.
            try (InputStream content = ear.entity.getContent()) {
            SSEDecoder decoder = new SSEDecoder(content);

            // The consumer hears that the stream has started only after the request has succeeded
            // and the body is open, and before any chunk arrives.
            consumer.onStreamStarted();

            SnowflakeCortexRESTStreamedCompletionChunkResponse.Usage usage = null;

            LLMClient.StreamedCompletionResponseChunk chunk = new LLMClient.StreamedCompletionResponseChunk();
            final SnowflakeCortexRESTChunkResponseAdapter.AnthropicThinkingState anthropicThinkingState = new SnowflakeCortexRESTChunkResponseAdapter.AnthropicThinkingState();
            while (true) {
                SSEDecoder.HTTPSSEEvent event = decoder.next();
                logger.trace(() -> "Received raw event from Snowflake Cortex: " + JSON.log(event));

                // A missing event, or an event without data, is the end of input.
                if (event == null || event.data == null) {
                    logger.info("End of Snowflake Cortex stream");
                    break;
                } else {
                    SnowflakeCortexRESTStreamedCompletionChunkResponse response = JSON.parse(event.data,
                            SnowflakeCortexRESTStreamedCompletionChunkResponse.class);
                    logger.trace(() -> String.format("Snowflake Cortex streamed chat completion response chunk: %s",
                            JSON.prettyLog(response)));
                    // Usage is overwritten by every parsed chunk, including usage-only chunks. The
                    // footer therefore reflects the last chunk read, and that value may be null.
                    usage = response.usage;


                    if (response.choices.isEmpty()) {
                        // a chunk without choices only carries usage
                        continue;
                    } else if (response.choices.size() > 1) {
                        // The warning is logged and the chunk still goes on to the adapter below.
                        logger.warn("Received unexpected response with multiple choices. Only the first one will be processed.");
                    } else if (response.choices.size() == 1
                            && response.choices.get(0).delta.contentList.isEmpty()
                            && StringUtils.isEmpty(response.choices.get(0).delta.content)
                            && !StringUtils.equals(response.choices.get(0).delta.type, "tool_use")) {
                        // A single choice with no content list, empty content and a type other
                        // than tool_use marks the end. The pending chunk is flushed and set to
                        // null, which is why the check after the loop tests for null.
                        if (!chunk.isEmpty()) {
                            consumer.onStreamChunk(chunk);
                            chunk = null;
                        }
                        logger.info("End of Snowflake Cortex stream");
                        break;
                    }

                    // The adapter returns the next pending chunk, an optional chunk that is ready
                    // to emit and an optional finish reason.
                    SnowflakeCortexRESTChunkResponseAdapter.ReadyAndCurrentChunks state = SnowflakeCortexRESTChunkResponseAdapter
                            .adapt(response, chunk, anthropicThinkingState);
                    chunk = state.currentChunk;

                    // Only the first finish reason seen is kept, even if later chunks report
                    // another.
                    if (finishReason == null && state.finishReason != null) {
                        finishReason = state.finishReason;
                    }
                    if (state.readyChunk != null) {
                        consumer.onStreamChunk(state.readyChunk);
                    }
                }
            }

            // Anything still pending when the loop exits is flushed here, unless the end-marker
            // branch has already flushed it.
            if (chunk != null && !chunk.isEmpty()) {
                consumer.onStreamChunk(chunk);
            }

            // The thinking memory fragment is sent as a separate chunk after all content chunks
            // and before the footer.
            final LLMClient.MemoryFragment memoryFragment = anthropicThinkingState.buildMemoryFragment();
            if (memoryFragment != null) {
                // end of stream, add final memory fragment
                final LLMClient.StreamedCompletionResponseChunk memoryFragmentChunk = new LLMClient.StreamedCompletionResponseChunk();
                memoryFragmentChunk.memoryFragment = memoryFragment;
                consumer.onStreamChunk(memoryFragmentChunk);
            }

            // A footer is always sent. Without usage it carries no token counts, cost or finish
            // reason.
            LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
            if (usage != null) {
                footer.cacheReadInputTokens = usage.cacheReadInputTokens;
                footer.cacheWriteInputTokens = usage.cacheWriteInputTokens;
                footer.completionTokens = usage.completionTokens;
                // Prompt tokens include cache reads and writes. For example, 100 prompt, 20 read
                // and 5 written give 125, and the cost is estimated from that total.
                footer.promptTokens = DKUtils.safeAdd(usage.promptTokens, usage.cacheReadInputTokens, usage.cacheWriteInputTokens);
                footer.totalTokens = usage.totalTokens;
                footer.estimatedCost = model.getEstimatedCompletionCost(footer.promptTokens, usage.completionTokens,
                        footer.cacheReadInputTokens, footer.cacheWriteInputTokens);
                footer.finishReason = finishReason;
            }
            consumer.onStreamComplete(footer);
            }
        } catch (Exception e) {
            logger.errorV(e, "Error while executing Snowflake Cortex REST raw completion streamed query: %s",
                    JSON.prettyLog(query));
            throw e;
        }
    }

    public List<LLMClient.SimpleEmbeddingResponse> embed(String model, Integer dimensions, List<String> batchTexts) throws IOException, SQLException, DKUSecurityException, InterruptedException {
        SnowflakeCortexEmbeddingsRESTQuery query = new SnowflakeCortexEmbeddingsRESTQuery();
        query.model = model;
        query.text = batchTexts;

        logger.trace(() -> String.format("Snowflake Cortex REST embedding query: %s", JSON.prettyLog(query)));

        SnowflakeCortexRESTEmbeddingsResponse response = client.postObjectToJSON(EMBED_PATH, queryTimeoutMs,
                SnowflakeCortexRESTEmbeddingsResponse.class, query);

        // A null or empty embeddings list is treated as an invalid reply and fails with
        // IOException.
        if (CollectionUtils.isEmpty(response.embeddings)) {
            throw new IOException("Snowflake Cortex did not respond with valid embeddings");
        }

        logger.trace(() -> String.format("Snowflake Cortex REST raw embedding response: %s", JSON.prettyLog(response)));

        List<LLMClient.SimpleEmbeddingResponse> batchResponses = new ArrayList<>();
        // One response is built per returned embedding, in the returned order. The count is not
        // checked against the number of texts sent.
        for (SnowflakeCortexRESTEmbeddingsResponse.Embedding embedding : response.embeddings) {
            LLMClient.SimpleEmbeddingResponse singleResponse = new LLMClient.SimpleEmbeddingResponse();
            singleResponse.embedding = embedding.embedding[0];
            // Total usage is split evenly with integer division, so 10 tokens over 3 texts gives 3
            // per text.
            singleResponse.promptTokens = response.usage.totalTokens / batchTexts.size();

            batchResponses.add(singleResponse);
        }

        return batchResponses;
    }

    @Override
    public void close() {
        client.close();
    }
}
