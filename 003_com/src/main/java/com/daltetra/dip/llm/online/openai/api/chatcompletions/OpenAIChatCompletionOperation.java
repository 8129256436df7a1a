package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.WebSearchToolSettingsValidator;
import com.daltetra.dip.llm.online.openai.OpenAIChatCompletionSettingsValidator;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.llm.online.rawllmclient.CompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Sends chat completion requests, either blocking or streamed, to the configured endpoint. Both
 * paths validate settings first. Both turn a model refusal into a RefusalException that carries
 * token usage when it is known.
 */
public class OpenAIChatCompletionOperation implements CompletionOperation {
    private final static OpenAIChatCompletionSettingsValidator VALIDATOR = new OpenAIChatCompletionSettingsValidator();

    private final OpenAIMode mode;
    private final boolean useMaxCompletionTokens;
    private final String endpoint;
    private final boolean enableWebSearch;

    public OpenAIChatCompletionOperation(OpenAIMode mode, boolean useMaxCompletionTokens, String endpoint, boolean enableWebSearch) {
        this.mode = mode;
        this.useMaxCompletionTokens = useMaxCompletionTokens;
        this.endpoint = endpoint;
        this.enableWebSearch = enableWebSearch;
    }

    @Override
    public LLMClient.SimpleCompletionResponse complete(RawLLMTransport transport, LLMModelHandle.Model model, String modelId, List<LLMClient.ChatMessage> messages, Map<String, String> additionalHeaders, CoreCompletionSettings ccs) throws IOException {
        // Validation runs before the query is built, so unsupported settings fail without any
        // network call.
        VALIDATOR.validate(mode, ccs);
        WebSearchToolSettingsValidator.validate(ccs, "OpenAI", model, enableWebSearch);
        OpenAIChatQuery query = OpenAIChatQueryAdapter.adapt(mode, model, messages, ccs, useMaxCompletionTokens);
        logger.trace(() -> String.format("OpenAI chat completion endpoint (mode: %s): %s", mode.name(), endpoint));
        logger.trace(() -> String.format("OpenAI raw chat completion query (mode: %s): %s",mode.name(), JSON.prettyLog(query)));
        OpenAIChatResponse response = transport.post(
                endpoint,
                additionalHeaders,
                OpenAIChatResponse.class,
                query
        );
        logger.trace(() -> String.format("OpenAI raw chat completion response (mode: %s): %s", mode.name(), JSON.prettyLog(response)));
        // A refusal is thrown instead of returned, so callers never receive a normal response for
        // it. Token counts and the estimated cost are filled in only when the reply reports usage;
        // otherwise they stay at their defaults.
        String refusal = OpenAIChatResponseAdapter.getRefusal(response);
        if (refusal != null) {
            LLMClient.RefusalException refusalException = new LLMClient.RefusalException(refusal);
            if (response.usage != null) {
                refusalException.promptTokens = response.usage.promptTokens;
                refusalException.cacheReadInputTokens = response.usage.getCachedTokens();
                refusalException.cacheWriteInputTokens = response.usage.getCacheWriteTokens();
                refusalException.completionTokens = response.usage.completionTokens;
                refusalException.reasoningTokens = response.usage.getReasoningTokens();
                refusalException.totalTokens = response.usage.totalTokens;
                refusalException.estimatedCost = model.getEstimatedCompletionCost(
                        refusalException.promptTokens,
                        refusalException.completionTokens,
                        refusalException.cacheReadInputTokens,
                        refusalException.cacheWriteInputTokens,
                        refusalException.llmSideToolUse
                );
            }
            throw refusalException;
        }
        return OpenAIChatResponseAdapter.adapt(response);
    }

    @Override
    public void stream(LLMClient.StreamedCompletionResponseConsumer consumer, RawLLMTransport transport, LLMModelHandle.Model model, List<LLMClient.ChatMessage> messages, Map<String, String> additionalHeaders, CoreCompletionSettings ccs) throws Exception {
        VALIDATOR.validate(mode, ccs);
        WebSearchToolSettingsValidator.validate(ccs, "OpenAI", model, enableWebSearch);
        OpenAIChatQuery query = OpenAIChatQueryAdapter.adaptForStreaming(mode, model, messages, ccs, useMaxCompletionTokens);
        logger.trace(() -> String.format("OpenAI chat completion endpoint (mode: %s): %s", mode.name(), endpoint));
        logger.trace(() -> String.format("OpenAI raw chat completion streaming query (mode: %s): %s", mode.name(), JSON.prettyLog(query)));
        // try-with-resources closes the HTTP stream even when decoding or the consumer throws.
        try (InputStream stream = transport.postStream(
                endpoint,
                additionalHeaders,
                query
        )) {
            processStream(new SSEDecoder(stream), consumer, model);
        }
    }

    /**
     * Reads SSE events until the stream ends or the [DONE] marker arrives, and forwards each
     * non-empty chunk. onStreamStarted is always called first, and onStreamComplete is called only
     * when no refusal text was seen.
     */
    private void processStream(SSEDecoder decoder, LLMClient.StreamedCompletionResponseConsumer consumer, LLMModelHandle.Model model) throws Exception {
        consumer.onStreamStarted();
        OpenAIChatResponse.Usage usage = null;
        LLMClient.FinishReason finishReason = null;
        StringBuilder refusalBuilder = null;
        while (true) {
            SSEDecoder.HTTPSSEEvent event = decoder.next();
            logger.trace(() -> "Received raw event from OpenAI chat completions API : " + JSON.log(event));
            // A null event or null data ends the loop the same way as [DONE], so a stream that
            // closes without the marker still completes normally.
            if (event == null || event.data == null) {
                logger.info("End of OpenAI stream");
                break;
            }
            if (event.data.equals("[DONE]")) {
                logger.info("Received explicit end marker from OpenAI stream");
                break;
            }
            OpenAIChatChunkResponse response = JSON.parse(event.data, OpenAIChatChunkResponse.class);
            logger.trace(() -> String.format("OpenAI raw streamed chat completion response chunk (mode: %s): %s", mode.name(), JSON.prettyLog(response)));
            // Usage is taken from the latest chunk that carries it. It is read before the
            // empty-choices skip below, so a usage-only chunk still counts.
            if (response.usage != null) {
                usage = response.usage;
            }
            if (response.choices == null || response.choices.isEmpty()) {
                // no choice in this chunk, nothing more to extract
                continue;
            }
            // The last non-null finish reason wins.
            LLMClient.FinishReason reason = OpenAIChatChunkResponseAdapter.extractFinishReason(response);
            if (reason != null) {
                finishReason = reason;
            }
            // Refusal text can be split across chunks; the pieces are concatenated in arrival
            // order.
            String refusalChunk = OpenAIChatChunkResponseAdapter.getRefusal(response);
            if (refusalChunk != null) {
                if (refusalBuilder == null) {
                    refusalBuilder = new StringBuilder();
                }
                refusalBuilder.append(refusalChunk);
            }
            // Once any refusal text has arrived, later chunks are no longer forwarded. Chunks sent
            // before that point have already reached the consumer.
            if (refusalBuilder == null) {
                LLMClient.StreamedCompletionResponseChunk chunk = OpenAIChatChunkResponseAdapter.adapt(response);
                if (!chunk.isEmpty()) {
                    consumer.onStreamChunk(chunk);
                }
            }
        }
        // A refusal replaces the footer: onStreamComplete is skipped, and the exception carries
        // usage when usage was seen.
        if (refusalBuilder != null) {
            LLMClient.RefusalException refusalException = new LLMClient.RefusalException(refusalBuilder.toString());
            if (usage != null) {
                refusalException.promptTokens = usage.promptTokens;
                refusalException.cacheReadInputTokens = usage.getCachedTokens();
                refusalException.cacheWriteInputTokens = usage.getCacheWriteTokens();
                refusalException.completionTokens = usage.completionTokens;
                refusalException.reasoningTokens = usage.getReasoningTokens();
                refusalException.totalTokens = usage.totalTokens;
                refusalException.estimatedCost = model.getEstimatedCompletionCost(
                        refusalException.promptTokens,
                        refusalException.completionTokens,
                        refusalException.cacheReadInputTokens,
                        refusalException.cacheWriteInputTokens
                );
            }
            throw refusalException;
        }
        // Footer token fields and cost stay at their defaults when no chunk reported usage.
        LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
        if (usage != null) {
            footer.promptTokens = usage.promptTokens;
            footer.cacheReadInputTokens = usage.getCachedTokens();
            footer.cacheWriteInputTokens = usage.getCacheWriteTokens();
            footer.completionTokens = usage.completionTokens;
            footer.reasoningTokens = usage.getReasoningTokens();
            footer.totalTokens = usage.totalTokens;
            footer.estimatedCost = model.getEstimatedCompletionCost(
                    footer.promptTokens,
                    footer.completionTokens,
                    footer.cacheReadInputTokens,
                    footer.cacheWriteInputTokens
            );
        }
        if (finishReason != null) {
            footer.finishReason = finishReason;
        }
        consumer.onStreamComplete(footer);
    }

    protected final static DKULogger logger = DKULogger.getLogger("dku.llm.client.openai.chatcompletion");
}
