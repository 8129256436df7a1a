/*
 * CompletionOperation for the legacy text completions endpoint, bound to one mode and endpoint per
 * instance. complete validates the settings, joins the chat messages into one prompt and builds
 * the query. It then posts the query through the given transport and adapts the typed response.
 * stream always throws, so callers must use complete for this operation.
 */
package com.daltetra.dip.llm.online.openai.api.completions;

import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.llm.online.openai.OpenAITextCompletionSettingsValidator;
import com.daltetra.dip.llm.online.rawllmclient.CompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OpenAITextCompletionOperation implements CompletionOperation {
	public OpenAITextCompletionOperation(OpenAIMode mode, String endpoint) {
		this.mode = mode;
		this.endpoint = endpoint;
	}

	@Override
	public LLMClient.SimpleCompletionResponse complete(
			RawLLMTransport transport,
			LLMModelHandle.Model model,
			String modelId,
			List<LLMClient.ChatMessage> messages,
			Map<String, String> additionalHeaders,
			CoreCompletionSettings ccs) throws IOException {
		// Validation runs first, so invalid settings fail before any query is built or sent.
		VALIDATOR.validate(mode, ccs);
		// Roles are dropped and texts are joined with newlines; for example, messages "Hi" and
		// "Bye" give the prompt "Hi\nBye".
		String prompt = messages.stream().map(LLMClient.ChatMessage::getText).collect(Collectors.joining("\n"));
		OpenAICompletionQuery query = OpenAICompletionQueryAdapter.adapt(mode, modelId, prompt, ccs);
		// The log messages are passed as lambdas, so the pretty-printed JSON is built inside the
		// logger call rather than up front.
		logger.trace(() -> String.format("OpenAI completion endpoint (mode: %s): %s", mode.name(), endpoint));
		logger.trace(() -> String.format("OpenAI raw completion query (mode: %s): %s", mode.name(), JSON.prettyLog(query)));
		// The transport deserializes the body into OpenAICompletionResponse. modelId reaches the
		// request only through query.model, which is set in OPENAI mode alone.
		OpenAICompletionResponse response = transport.post(endpoint, additionalHeaders, OpenAICompletionResponse.class, query);
		logger.trace(() -> String.format("OpenAI raw completion response (mode: %s): %s", mode.name(), JSON.prettyLog(response)));
		return OpenAICompletionResponseAdapter.adapt(response);
	}

	@Override
	public void stream(
			LLMClient.StreamedCompletionResponseConsumer consumer,
			RawLLMTransport transport,
			LLMModelHandle.Model model,
			List<LLMClient.ChatMessage> messages,
			Map<String, String> additionalHeaders,
			CoreCompletionSettings ccs) throws Exception {
		throw new UnsupportedOperationException("Legacy completion does not support streaming.");
	}

	/**
	 * A single validator instance is shared by all operations.
	 */
	private static final OpenAITextCompletionSettingsValidator VALIDATOR = new OpenAITextCompletionSettingsValidator();
	private final OpenAIMode mode;
	private final String endpoint;

	protected static final DKULogger logger = DKULogger.getLogger("dku.llm.client.openai.textcompletion");
}
