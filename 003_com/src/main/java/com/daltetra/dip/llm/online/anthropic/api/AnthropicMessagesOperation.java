/*
 * Runs Anthropic Messages completions over a RawLLMTransport, as one blocking request or as a
 * server-sent-event stream. Both paths check the settings against a fixed set of allowed options
 * and the web search rules. They then build a query with AnthropicChatQueryAdapter, hand it to the
 * queryCustomizer and post it to the URL chosen by endpointResolver. The blocking path converts
 * the reply with AnthropicChatResponseAdapter. The streaming path sends each decoded event to a
 * per-stream AnthropicChatChunkResponseAdapter, which turns content events into chunks while
 * gathering web search sources, server tool calls and tool usage. A footer with token counts and
 * cost is built at message_stop.
 */
package com.daltetra.dip.llm.online.anthropic.api;

import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.WebSearchToolUtils;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.marshall.WebSearchToolSettingsValidator;
import com.daltetra.dip.llm.online.rawllmclient.CompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder.HTTPSSEEvent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

public class AnthropicMessagesOperation implements CompletionOperation {

    /**
     * Settings outside this list are rejected by validate before any query is built.
     */
    private static final CoreCompletionSettingsValidator VALIDATOR = new CoreCompletionSettingsValidator("Anthropic Messages")
            .allowMaxTokens()
            .allowTemperature()
            .allowTopP()
            .allowTopK()
            .allowStopSequences()
            .allowTools()
            .allowWebSearchTool();

    /**
     * Receives the model id and a streaming flag, so blocking and streaming calls may go to
     * different URLs.
     */
    private final BiFunction<String, Boolean, String> endpointResolver;
    private final boolean enableWebSearch;

    private final boolean enableAutomaticCaching;
    private final Consumer<AnthropicChatQuery> queryCustomizer;

    public AnthropicMessagesOperation(String endpointUrl, boolean enableWebSearch, boolean enableAutomaticCaching) {
        // Uses the fixed URL for both modes and a customizer that leaves the query unchanged.
        this((modelId, streaming) -> endpointUrl, enableWebSearch, enableAutomaticCaching, query -> {});
    }

    public AnthropicMessagesOperation(BiFunction<String, Boolean, String> endpointResolver,
                                      boolean enableWebSearch,
                                      boolean enableAutomaticCaching,
                                      Consumer<AnthropicChatQuery> queryCustomizer) {
        this.endpointResolver = endpointResolver;
        this.enableWebSearch = enableWebSearch;
        this.enableAutomaticCaching = enableAutomaticCaching;
        this.queryCustomizer = queryCustomizer;
    }

    @Override
    public LLMClient.SimpleCompletionResponse complete(RawLLMTransport transport, LLMModelHandle.Model model, String modelId,
                                                      List<LLMClient.ChatMessage> messages,
                                                      Map<String, String> additionalHeaders,
                                                      CoreCompletionSettings ccs) throws IOException {
        VALIDATOR.validate(ccs);
        WebSearchToolSettingsValidator.validate(ccs, "Anthropic", model, enableWebSearch);
        // The blocking path takes its model id from the modelId argument, whereas the streaming
        // path uses model.getProviderId().
        AnthropicChatQuery query = AnthropicChatQueryAdapter.adaptQuery(modelId, messages, ccs, enableAutomaticCaching);
        // The customizer runs after adaptation, so whatever it changes overrides the adapter's
        // output.
        queryCustomizer.accept(query);

        logger.trace(() -> String.format("Anthropic raw messages query: %s", JSON.prettyLog(query)));

        // false selects the non-streaming endpoint from the resolver.
        AnthropicChatResponse response = transport.post(endpointResolver.apply(modelId, false), additionalHeaders, AnthropicChatResponse.class, query);

        logger.trace(() -> String.format("Anthropic raw messages response: %s", JSON.prettyLog(response)));
        return AnthropicChatResponseAdapter.adapt(response);
    }

    @Override
    public void stream(LLMClient.StreamedCompletionResponseConsumer consumer, RawLLMTransport transport,
                       LLMModelHandle.Model model,
                       List<LLMClient.ChatMessage> messages,
                       Map<String, String> additionalHeaders,
                       CoreCompletionSettings ccs) throws Exception {
        VALIDATOR.validate(ccs);
        WebSearchToolSettingsValidator.validate(ccs, "Anthropic", model, enableWebSearch);
        AnthropicChatQuery query = AnthropicChatQueryAdapter.adaptForStreaming(model.getProviderId(), messages, ccs, enableAutomaticCaching);
        queryCustomizer.accept(query);

        logger.trace(() -> String.format("Anthropic raw messages streaming query: %s", JSON.prettyLog(query)));

        // try-with-resources closes the HTTP stream on every exit, including the exception thrown
        // after an error event.
        try (InputStream stream = transport.postStream(endpointResolver.apply(model.getProviderId(), true), additionalHeaders, query)) {
            SSEDecoder decoder = new SSEDecoder(stream);
            processStream(decoder, consumer, model);
        }
    }

    private void processStream(SSEDecoder decoder, LLMClient.StreamedCompletionResponseConsumer consumer, LLMModelHandle.Model model) throws Exception {
        consumer.onStreamStarted();

        StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
        LLMClient.LLMException llmException = null;
        // A fresh adapter per stream holds state gathered across events, such as sources and tool
        // calls; it must not be shared between streams.
        AnthropicChatChunkResponseAdapter chunkResponseAdapter = new AnthropicChatChunkResponseAdapter();

        while (true) {
            HTTPSSEEvent event = decoder.next();
            // Returning here skips onStreamComplete, so the consumer sees a start and chunks but
            // no footer.
            if (event == null) {
                // Stream ended without a message_stop event: no footer is sent
                return;
            }
            logger.trace(() -> "Received raw event from OpenAI Client anthropic API: " + JSON.log(event));

            JsonObject jsonObject = JsonParser.parseString(event.data).getAsJsonObject();
            // Sources are gathered from every event before dispatching on type, so stop, error and
            // footer events are inspected too.
            chunkResponseAdapter.collectWebSearchSources(jsonObject);
            if (event.type.equals("message_stop")) {
                break;
            } else if (event.type.equals("message_start") || event.type.equals("message_delta")) {
                // message_start and message_delta carry usage and stop data only; they update the
                // footer and are not forwarded as chunks.
                AnthropicChatChunkResponseAdapter.enrichFooter(jsonObject, footer);
                continue;
            } else if (event.type.equals("error")) {
                // The error text is read from error.message in the event payload, and the loop
                // stops at once.
                llmException = new LLMClient.LLMException(jsonObject.get("error").getAsJsonObject().get("message").getAsString());
                break;
            }

            // All other event types, such as content block events, become chunks for the consumer.
            StreamedCompletionResponseChunk chunk = chunkResponseAdapter.adapt(jsonObject);
            consumer.onStreamChunk(chunk);
        }

        // The adapter's tool usage is preferred when it has any entries; otherwise the value set
        // by enrichFooter is kept.
        footer.llmSideToolUse = chunkResponseAdapter.getLlmSideToolUse().isEmpty() ? footer.llmSideToolUse : chunkResponseAdapter.getLlmSideToolUse();
        // This throws before totals, cost and sources are filled in, so the footer attached to the
        // exception carries only the counts gathered so far, and onStreamComplete is not called.
        buildAndThrowLlmException(footer, llmException);
        footer.totalTokens = footer.promptTokens + footer.completionTokens;
        // Cost is priced from plain and cached input counts separately, plus server tool usage.
        footer.estimatedCost = model.getEstimatedCompletionCost(footer.promptTokens, footer.completionTokens, footer.cacheReadInputTokens, footer.cacheWriteInputTokens, footer.llmSideToolUse);
        footer.additionalInformation = WebSearchToolUtils.buildAdditionalInformationFromSourceItems(chunkResponseAdapter.getWebSearchSourceItems());
        // An empty call list is reported as null, matching the blocking adapter.
        footer.llmSideToolCalls = chunkResponseAdapter.getLlmSideToolCalls().isEmpty() ? null : chunkResponseAdapter.getLlmSideToolCalls();
        consumer.onStreamComplete(footer);
    }

    private void buildAndThrowLlmException(StreamedCompletionResponseFooter footer, @javax.annotation.Nullable LLMClient.LLMException llmException) {
        if (llmException != null) {
            llmException.withStreamedFooter(footer);
            throw llmException;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.client.anthropic.messages");
}
