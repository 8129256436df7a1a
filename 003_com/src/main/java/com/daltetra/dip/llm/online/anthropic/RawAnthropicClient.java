/*
 * Sends requests to Anthropic's messages endpoint through a JSON HTTP client that carries the API
 * key and version headers. Both chat methods validate the settings, first with the chat validator
 * and then with the web-search validator, before adapting the query. streamComplete decodes
 * server-sent events: every event feeds the chunk adapter's web-search source collection. Content
 * chunks go to the consumer, and start and delta events fill the footer. After the stream ends, it
 * computes the cost and either attaches sources to the footer or throws with the usage.
 * buildCompleteQuery builds a text-completion body and is not called by either chat method.
 */
package com.daltetra.dip.llm.online.anthropic;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AnthropicConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.WebSearchToolUtils;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatChunkResponseAdapter;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQueryAdapter;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponse;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponseAdapter;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.marshall.WebSearchToolSettingsValidator;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RawAnthropicClient {

    /**
     * Relative endpoints such as "messages" are resolved against this base.
     */
    private static final String DEFAULT_ENDPOINT_BASE = "https://api.anthropic.com/v1";

    /**
     * Sent as the anthropic-version header on every request made by this client.
     */
    private static final String ANTHROPIC_VERSION = "2023-06-01";

    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
    /**
     * Passed to the web-search validator so that web-search settings are checked against whether
     * the connection allows them.
     */
    private final boolean enableWebSearch;
    
    /**
     * Created once in the constructor and shared by all calls; close() shuts it down.
     */
    private ExternalJSONAPIClient client;
    
    public RawAnthropicClient(String apiKey, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, ProxySettings proxySettings, boolean forceContentLength, boolean enableWebSearch) {
        this.networkSettings = networkSettings;
        this.enableWebSearch = enableWebSearch;
        this.client = OnlineLLMUtils.getExternalJSONClientWithRetryStrategy(DEFAULT_ENDPOINT_BASE, null, false, proxySettings, networkSettings);
        client.addHeader("X-API-Key", apiKey);
        client.addHeader("anthropic-version", ANTHROPIC_VERSION);
        // Set only when requested, so otherwise the client's default is left as it is.
        if (forceContentLength) {
        	client.forceContentLength = true;
        }
    }

	public void close() {
		client.close();
	}

	/**
	 * Allows max tokens, temperature, top-k, top-p and stop sequences; the chat validator builds
	 * on it.
	 */
	private static final CoreCompletionSettingsValidator textCompletionValidator = new CoreCompletionSettingsValidator("Anthropic Claude (text)")
			.allowMaxTokens()
			.allowTemperature()
			.allowTopK()
			.allowTopP()
			.allowStopSequences();
	
    /**
     * A field is included only when its setting is non-null, and an empty stop list is left out.
     * maxTokens goes out as max_tokens_to_sample. Example: maxTokens 200 with every other setting
     * null gives {"prompt": ..., "model": ..., "max_tokens_to_sample": 200}.
     */
    public static JsonObject buildCompleteQuery(String model, String prompt, CoreCompletionSettings ccs) {
    	JF.ObjectBuilder ob = JF.obj()
    		.with("prompt", prompt);
    	if (model != null) {
    		ob.with("model", model);
    	}
    	if (ccs.maxTokens != null) {
    		ob.with("max_tokens_to_sample", ccs.maxTokens);
    	}
    	if (ccs.temperature != null) {
    		ob.with("temperature", ccs.temperature);
    	}
    	if (ccs.topK != null) {
    		ob.with("top_k", ccs.topK);
    	}
    	if (ccs.topP != null) {
    		ob.with("top_p", ccs.topP);
    	}
    	if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
    		ob.with("stop_sequences", ccs.stopSequences);
    	}
        JsonObject query = ob.get();
        return query;
    }
    
    /**
     * Builds on textCompletionValidator, which must stay declared above this field: static fields
     * are initialized in textual order, and it would still be null here otherwise.
     */
    private static final CoreCompletionSettingsValidator chatCompletionValidator = new CoreCompletionSettingsValidator("Anthropic Claude (chat)", textCompletionValidator)
			.allowTools()
			.allowWebSearchTool();

	/**
	 * Caching is chosen by the caller here, while streamComplete reads it from the model.
	 */
	public LLMClient.SimpleCompletionResponse chatComplete(AnthropicConnection.AnthropicModel model, List<LLMClient.ChatMessage> messages,
			CoreCompletionSettings ccs, boolean enableAutomaticCaching) throws IOException {

		// Invalid settings throw here, before any network call is made.
		chatCompletionValidator.validate(ccs);

    	WebSearchToolSettingsValidator.validate(ccs, "Anthropic", model, this.enableWebSearch);

		AnthropicChatQuery query = AnthropicChatQueryAdapter.adaptQuery(model.getProviderId(), messages, ccs,
				enableAutomaticCaching);
    	logger.trace(() -> String.format("Anthropic raw chat completion query: %s", JSON.prettyLog(query)));
    	
    	final String endpoint = "messages";
        // A blocking POST bounded by the query timeout. The cost is not computed here, because
        // AnthropicClient does that from the adapted token counts.
        AnthropicChatResponse response = client.postObjectToJSON(endpoint, networkSettings.queryTimeoutMS, AnthropicChatResponse.class, query);
    	logger.trace(() -> String.format("Anthropic raw chat completion response: %s", JSON.prettyLog(response)));
        return AnthropicChatResponseAdapter.adapt(response);
	}

	public void streamComplete(LLMClient.StreamedCompletionResponseConsumer consumer, AnthropicConnection.AnthropicModel model, List<LLMClient.ChatMessage> messages,
			CoreCompletionSettings ccs) throws Exception {

		chatCompletionValidator.validate(ccs);

    	WebSearchToolSettingsValidator.validate(ccs, "Anthropic", model, this.enableWebSearch);

		// Unlike chatComplete, caching comes from model.enableAutomaticCaching.
		AnthropicChatQuery query = AnthropicChatQueryAdapter.adaptForStreaming(model.getProviderId(), messages, ccs, model.enableAutomaticCaching);
    	logger.trace(() -> String.format("Anthropic raw chat streamed completion query: %s", JSON.prettyLog(query)));

        final String endpoint = "messages";
        ExternalJSONAPIClient.EntityAndRequest ear;
        ear = client.postJSONToStreamAndRequest(endpoint, networkSettings.queryTimeoutMS, query);
        // Closed in the finally block, which covers the early return, normal completion and thrown
        // exceptions.
        InputStream content = ear.entity.getContent();
        try {
        SSEDecoder decoder = new SSEDecoder(content);
        // The consumer hears of the start only once the HTTP response has arrived and the decoder
        // exists.
        consumer.onStreamStarted();

        LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
        LLMClient.LLMException llmException = null;
        final AnthropicChatChunkResponseAdapter chunkResponseAdapter = new AnthropicChatChunkResponseAdapter();
        while(true) {
            SSEDecoder.HTTPSSEEvent event = decoder.next();
            // If the stream ends without a message_stop event, the method returns at once: the
            // consumer gets no footer and no onStreamComplete.
            if (event == null) {
                return;
            }
            logger.trace(() -> "Received raw event from Anthropic Client: " + JSON.log(event));
            // Every event's data is parsed as a JSON object before its type is checked.
            final JsonObject jsonObject = JsonParser.parseString(event.data).getAsJsonObject();
            // Sources are gathered from every event before type dispatch, including the stop and
            // error events.
            chunkResponseAdapter.collectWebSearchSources(jsonObject);
            if (event.type.equals("message_stop")) {
                break;
            }
        	// Start and delta events update only the footer and are never forwarded as chunks.
        	if (event.type.equals("message_start") || event.type.equals("message_delta")) {
        		AnthropicChatChunkResponseAdapter.enrichFooter(jsonObject, footer);
	            continue;
	        }
            if (event.type.equals("error")) {
            	// The error text is taken from error.message. The loop stops, and the exception is
            	// thrown only after the usage has been worked out.
            	llmException = new LLMClient.LLMException(jsonObject.get("error").getAsJsonObject().get("message").getAsString());
            	break;
            }
            // All other event types become content chunks, and empty ones are dropped.
            LLMClient.StreamedCompletionResponseChunk chunk = chunkResponseAdapter.adapt(jsonObject);
            if (!chunk.isEmpty()) {
            	consumer.onStreamChunk(chunk);
            }
        }
        // The adapter's tool use replaces the footer's value only when it is non-empty.
        footer.llmSideToolUse = chunkResponseAdapter.getLlmSideToolUse().isEmpty() ? footer.llmSideToolUse : chunkResponseAdapter.getLlmSideToolUse();
        // The total and cost are set only when both counts are known. Example: 100 prompt tokens
        // and 20 completion tokens give totalTokens 120 and a cost from the model's pricing.
        if (footer.completionTokens != null && footer.promptTokens != null) {
            footer.totalTokens = footer.promptTokens + footer.completionTokens;
            footer.estimatedCost = model.getEstimatedCompletionCost(footer.promptTokens, footer.completionTokens,
                    footer.cacheReadInputTokens, footer.cacheWriteInputTokens, footer.llmSideToolUse);
        }
        // The exception carries the same usage as the footer would, with tool use copied rather
        // than shared, and the consumer never receives onStreamComplete.
        if (llmException != null) {
        	llmException.completionTokens = footer.completionTokens;
        	llmException.promptTokens = footer.promptTokens;
        	llmException.totalTokens = footer.totalTokens;
        	llmException.estimatedCost = footer.estimatedCost;
        	llmException.llmSideToolUse = LLMClient.UsageMetadata.copyLlmSideToolUse(footer.llmSideToolUse);
        	throw llmException;
        } else {
            // Sources and tool calls are attached only on success: sources are null when none have
            // a URL, and tool calls are null when empty.
            footer.additionalInformation = WebSearchToolUtils.buildAdditionalInformationFromSourceItems(chunkResponseAdapter.getWebSearchSourceItems());
            footer.llmSideToolCalls = chunkResponseAdapter.getLlmSideToolCalls().isEmpty() ? null : chunkResponseAdapter.getLlmSideToolCalls();
        }
        consumer.onStreamComplete(footer);
        } finally {
            content.close();
        }
	}

	private static DKULogger logger = DKULogger.getLogger("dku.llm.anthropic.client");
}
