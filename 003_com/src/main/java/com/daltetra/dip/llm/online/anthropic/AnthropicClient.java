/*
 * Implements LLMClient for Anthropic chat models. The constructor builds an LLMQueryRunner, whose
 * retry decision comes from the connection's network settings, and a RawAnthropicClient that sends
 * the HTTP requests. Each completion goes through getFormattedPrompt, so tool messages become user
 * messages and adjacent same-role messages are merged. The request then runs inside the query
 * runner, which reports actual tokens. Usage time is added to the shared usageData. Embedding and
 * reranking are rejected outright.
 */
package com.daltetra.dip.llm.online.anthropic;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AnthropicConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AnthropicClient extends AbstractLLMClient<AnthropicConnection.AnthropicModel> implements LLMClient {

	/**
	 * Kept for getConnection and for reading maxParallelism from its params.
	 */
	private final AnthropicConnection connection;

	/**
	 * Every completion request runs inside this runner, which handles retries and token reporting.
	 */
	private final LLMQueryRunner queryRunner;
	private final RawAnthropicClient raw;
	private static DKULogger logger = DKULogger.getLogger("dku.llm.anthropic");

	public AnthropicClient(AuthCtx authCtx, AnthropicConnection connection, LLMModelHandle<AnthropicConnection.AnthropicModel> modelHandle, String apiKey) {
		super(modelHandle.getEnrichedRef(), modelHandle.getModel());

		AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
		// The retry predicate: OnlineLLMUtils decides, from the same network settings, whether a
		// failure is worth another attempt.
		queryRunner = new LLMQueryRunner(getProviderId(), modelHandle, networkSettings, t -> {
			return OnlineLLMUtils.isRetryableException(t, networkSettings);
		});

		// Read from the connection's properties and false when unset; RawAnthropicClient forces
		// Content-Length on its requests only when this is true.
		boolean forceContentLength = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx)).getBoolParam("dku.connection.llm.forceContentLength", false);
		// The raw client takes its HTTP settings from the query runner, so both share the same
		// timeouts. The connection's enableWebSearch flag goes down so web-search settings can be
		// checked before a request is sent.
		raw = new RawAnthropicClient(apiKey, queryRunner.getHttpClientNetworkSettings(), connection.getProxySettings(), forceContentLength, connection.params.enableWebSearch);

		this.connection = connection;
	}

	@Override
	public void close() {
		raw.close();
	}

	@Override
	public boolean supportNativeBatch() {
		return false;
	}

	@Override
	public boolean requiresCostLimiting() {
		return true;
	}

	@Override
	public boolean supportsStream() {
		return true;
	}

	@Override
	public String getProviderId() {
		return "Anthropic";
	}

	@Override
	public AbstractLLMConnection getConnection() {
		return connection;
	}

	@Override
	public int getMaxParallelism() {
		return connection.params.maxParallelism;
	}

	@Override
	public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
		LLMChatMessageUtils.preserveOnlyTextToolOutputParts(chatMessages);
		return formatChatMessages(chatMessages);
	}

	/**
	 * Roles are converted before collapsing so a tool output next to a user message merges into
	 * one user turn. Example: [user, tool, assistant] becomes [user, user, assistant], then [user,
	 * assistant]. Collapsing first would leave the tool and user messages apart.
	 */
	public static List<ChatMessage> formatChatMessages(List<ChatMessage> chatMessages) {
		chatMessages = LLMChatMessageUtils.convertMessageRole(chatMessages, "tool", "user");
		return LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
	}

	/**
	 * Builds a flat "Human:/Assistant:" text prompt. System messages become Human turns, and roles
	 * other than system, user and assistant are left out. The result always ends with an open
	 * "Assistant: " turn for the model to continue. Example: [system "S", user "U"] gives
	 * "\n\nHuman: S\n\nHuman: U\n\nAssistant: ".
	 */
	public static String getFormattedPromptContent(List<ChatMessage> chatMessages) {
        StringBuilder sb = new StringBuilder();
        for (ChatMessage message : chatMessages) {
        	if ("system".equals(message.role)) {
        		sb.append("\n\nHuman: ");
        		sb.append(message.getText());
        	} else if ("user".equals(message.role)) {
        		sb.append("\n\nHuman: ");
        		sb.append(message.getText());
        	} else if ("assistant".equals(message.role)) {
        		sb.append("\n\nAssistant: ");
        		sb.append(message.getText());
        	}
        }
        sb.append("\n\nAssistant: ");
        return sb.toString();
    }

	@Override
	public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
		CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
		List<SimpleCompletionResponse> ret = new ArrayList<>();

		for (SingleCompletionQuery query : queries) {
			// Started before run, so the elapsed time includes any retries made by the runner.
			Stopwatch stopwatch = Stopwatch.createStarted();
			SimpleCompletionResponse scr = queryRunner.run((reporter) -> {
				List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
				SimpleCompletionResponse response = raw.chatComplete(model, chatMessages, ccs, model.enableAutomaticCaching);
				response.estimatedCost = model.getEstimatedCompletionCost(response.promptTokens, response.completionTokens,
                		response.cacheReadInputTokens, response.cacheWriteInputTokens, response.llmSideToolUse);
				reporter.updateActualTokens(response);
				return response;
			});
			// Usage is recorded only after a successful run; if a query throws, the rest of the
			// batch is not sent.
			scr.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
			ret.add(scr);
		}
		return ret;
	}


	@Override
	public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
		CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
		queryRunner.run((reporter) -> {
			Stopwatch stopwatch = Stopwatch.createStarted();
			// This callback fires when the stream's footer is delivered to the consumer, and it
			// adds the footer's usage to usageData.
			StreamedCompletionResponseConsumerProxy wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, (footerArg) -> {
				StreamedCompletionResponseFooter footer = footerArg;
				footer.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
				reporter.updateActualTokens(footer);
			});
			List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
			try {
				raw.streamComplete(wrappedConsumer, model, chatMessages, ccs);
			} catch (LLMException e) {
				e.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
				reporter.updateActualTokens(e);
				throw e;
			}
			return null;
		});
	}

	@Override
	public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws IOException {
		throw new IllegalArgumentException("Embeddings not supported on this LLM");
	}

	@Override
	public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
		throw new IllegalArgumentException("Reranking not supported on this LLM");
	}
}
