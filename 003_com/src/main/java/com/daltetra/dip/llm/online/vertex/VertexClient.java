/*
 * Adapts a Vertex AI connection and model to the generic LLM client contract, sending chat
 * completion, streaming, embedding and image generation calls through an LLMQueryRunner that
 * applies retries and reports actual token counts. The constructor picks one back end from the
 * model's handling mode. Models in Anthropic mode get a RawLLMClient that speaks the Anthropic
 * messages format over rawPredict endpoints, and all other models get a RawVertexClient. Each
 * completion call checks the mode again to choose the back end and formats the prompt to match it.
 * It then adds the estimated cost and elapsed time to the usageData it shares with the base class.
 */
package com.daltetra.dip.llm.online.vertex;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractLLMConnection.HTTPBasedLLMNetworkSettings;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.VertexAILLMConnection;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexModel;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexModelHandlingMode;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexModelType;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.anthropic.AnthropicClient;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicMessagesOperation;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.rawllmclient.ExternalJSONRawLLMTransport;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClient;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClientBuilder;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.BearerTokenProvider;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GoogleCloudUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelibgcp.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.javanet.NetHttpTransport;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VertexClient extends AbstractLLMClient<VertexModel> implements LLMClient {
	/**
	 * Label key sent on every request so that usage is attributed to a partner solution; its value
	 * is the URN read from the license.
	 */
	private static final String GOOGLE_PARTNER_SOLUTION_LABEL_KEY = "goog-partner-solution";
	/**
	 * License property that may hold the partner solution URN used as that label's value.
	 */
	private static final String PARTNER_SOLUTION_URN_LICENSE_PROPERTY = "partner.google.urn";

	/**
	 * Sent in every Anthropic request body in place of the model field, because the model ID
	 * travels in the URL path instead.
	 */
	private static final String VERTEX_ANTHROPIC_API_VERSION = "vertex-2023-10-16";

	private final VertexAILLMConnection connection;
	private final LLMQueryRunner queryRunner;
	/**
	 * Exactly one of raw and anthropicRaw is non-null, chosen once in the constructor by
	 * isAnthropicModel(); close() handles either being null.
	 */
	private final RawVertexClient raw;
	private final RawLLMClient anthropicRaw;
	private final AuthCtx authCtx;
	
	private static DKULogger logger = DKULogger.getLogger("dku.llm.vertex");

	public VertexClient(AuthCtx authCtx, VertexAILLMConnection connection, GoogleCredential credential, String gcpProject, String projectKey, LLMModelHandle<VertexModel> modelHandle) {
		super(modelHandle.getEnrichedRef(), modelHandle.getModel());
		this.authCtx = authCtx;

		final HTTPBasedLLMNetworkSettings networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
		// The retry predicate captures the same resolved network settings the runner is built
		// with, so status-code retry rules match the runner's own limits.
		this.queryRunner = new LLMQueryRunner(getProviderId(), modelHandle, networkSettings, t -> isRetryableException(t, networkSettings));
		this.connection = connection;

		Params connectionProperties = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx));
		// Read from the connection's properties with a default of false, and handed to whichever
		// transport is built below.
		boolean trustAllSSLCertificates = connectionProperties.getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);

		if (isAnthropicModel()) {
			this.raw = null;
			this.anthropicRaw = createAnthropicRawClient(credential, gcpProject, projectKey, trustAllSSLCertificates);
		} else {
			// The native Vertex client gets the endpoint location, region, custom URL and headers,
			// the partner labels and the web search options in a single construction.
			this.raw = new RawVertexClient(credential, gcpProject, model.getEffectiveEndpointLocation(connection.params), model.getEffectiveRegion(connection.params), 
					connection.getProxySettings(), this.queryRunner.getHttpClientNetworkSettings(),
					connection.params.customURL, connection.params.customHeaders, projectKey, authCtx, connection, trustAllSSLCertificates,
					getGooglePartnerConsumptionTrackingLabels(), connection.params.enableWebSearch, connection.params.webSearchEngine);
			this.anthropicRaw = null;
		}
	}

	private boolean isAnthropicModel() {
		return model.getEffectiveHandlingMode() == VertexModelHandlingMode.ANTHROPIC;
	}

	/**
	 * Builds the Anthropic-mode client: the credential is scoped to cloud-platform, the endpoint
	 * base is computed the same way as for the native client, the labels go into a header, and
	 * each request gets a bearer token from the credential.
	 */
	private RawLLMClient createAnthropicRawClient(GoogleCredential credential, String gcpProject, String projectKey, boolean trustAllSSLCertificates) {
		GoogleCredential scopedCredential = credential.createScoped(Collections.singleton("https://www.googleapis.com/auth/cloud-platform"));
		// Token refresh goes through the proxy only when one is configured; otherwise the
		// credential keeps its own HTTP transport.
		if (connection.getProxySettings() != null && connection.getProxySettings().hasProxy()) {
			NetHttpTransport httpTransport = ProxyUtils.getNetHttpTransport(connection.getProxySettings(), trustAllSSLCertificates);
			scopedCredential = GoogleCloudUtils.setupCredentialsForProxy(scopedCredential, httpTransport);
		}

		String endpointBase = RawVertexClient.buildEndpoint(
				connection.params.customURL,
				gcpProject,
				model.getEffectiveEndpointLocation(connection.params),
				model.getEffectiveRegion(connection.params),
				model.getEffectiveHandlingMode());
		Map<String, String> labels = getGooglePartnerConsumptionTrackingLabels();
		// The label map, e.g. {goog-partner-solution: urn}, is serialized to JSON and then
		// Base64-encoded from its UTF-8 bytes so that it fits in one header value.
		String encodedLabels = Base64.getEncoder().encodeToString(JSON.json(labels).getBytes(StandardCharsets.UTF_8));
		RawLLMTransport transport = new ExternalJSONRawLLMTransport(
				new ExternalJSONRawLLMTransport.TransportConfig(
						endpointBase,
						Map.of("X-Vertex-AI-Labels", encodedLabels),
						connection.params.customHeaders,
						queryRunner.getHttpClientNetworkSettings(),
						connection.getProxySettings(),
						projectKey,
						connection,
						authCtx),
				trustAllSSLCertificates,
				true,
				googleAccessTokenProvider(scopedCredential).asRequestInterceptor());

		return new RawLLMClientBuilder()
				.withTransport(transport)
				.withCompletionOperation(new AnthropicMessagesOperation(
						(modelId, streaming) -> modelId + (streaming ? ":streamRawPredict" : ":rawPredict"),
						false,
						false,
						query -> {
							// Clearing model keeps it out of the JSON body, since the path already
							// names it.
							query.model = null;
							query.anthropicVersion = VERTEX_ANTHROPIC_API_VERSION;
						}))
				.build();
	}

	/**
	 * Refreshes lazily when there is no token, the expiry is unknown, or the expiry falls within
	 * one minute of now; e.g. a token expiring in 30 seconds is refreshed before being returned,
	 * so it cannot lapse during the request.
	 */
	private static BearerTokenProvider googleAccessTokenProvider(GoogleCredential credential) {
		return () -> {
			Long expiry = credential.getExpirationTimeMilliseconds();
			if (credential.getAccessToken() == null || expiry == null || expiry <= System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)) {
				credential.refreshToken();
			}
			return credential.getAccessToken();
		};
	}
	
	private static Map<String, String> getGooglePartnerConsumptionTrackingLabels() {
		LicenseStatusService.LicensingStatus licensingStatus = SpringUtils.getBean(LicenseStatusService.class).getLicensingStatus();
		// Yields null when the license has no content or properties; a non-String property value
		// would fail this cast with ClassCastException.
		String urn = licensingStatus.licenseContent != null && licensingStatus.licenseContent.properties != null
				? (String) licensingStatus.licenseContent.properties.get(PARTNER_SOLUTION_URN_LICENSE_PROPERTY)
				: null;
		// A null, empty or whitespace-only URN falls back to the fixed default URN.
		urn = urn != null && !urn.trim().isEmpty() ? urn : "isol_psn_placeholder_urn";
		// Label values are limited to 63 characters and 128 bytes; e.g. a 50-character URN made of
		// 3-byte UTF-8 characters is 150 bytes and is replaced even though its length passes.
		if (urn.getBytes(StandardCharsets.UTF_8).length > 128 || urn.length() > 63) { //https://docs.cloud.google.com/gemini-enterprise-agent-platform/models/capabilities/add-labels-to-api-calls#requirements-for-labels
			logger.warn("The Vertex AI partner solution URN from the license exceeds the label length limit; using the default URN. See https://docs.cloud.google.com/gemini-enterprise-agent-platform/models/capabilities/add-labels-to-api-calls#requirements-for-labels");
			urn = "isol_psn_placeholder_urn";
		}
		return Map.of(GOOGLE_PARTNER_SOLUTION_LABEL_KEY, urn);
	}

	/**
	 * Vertex HTTP errors are judged by status code, JSON API client errors by the shared helper,
	 * any other IOException is always retried, and anything else is never retried.
	 */
	private static boolean isRetryableException(Throwable t, HTTPBasedLLMNetworkSettings networkSettings) {
		if(t instanceof RawVertexClient.VertexResponseException) { 
			RawVertexClient.VertexResponseException exception = (RawVertexClient.VertexResponseException) t;
			return OnlineLLMUtils.retryRequired(exception.statusCode, networkSettings);
		}
		if(t instanceof ExternalJSONAPIClient.JSONAPIClientException) {
			return OnlineLLMUtils.isRetryableException(t, networkSettings);
		}
		if (t instanceof IOException) { // retry any network error
			return true;
		}
		return false;
	}

	@Override
	public void close() {
		if (raw != null) {
			raw.close();
		}
		if (anthropicRaw != null) {
			anthropicRaw.close();
		}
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
	public String getProviderId() {
		return "VertexAILLM";
	}

	@Override
	public AbstractLLMConnection getConnection() {
		return connection;
	}

	@Override 
	public int getMaxParallelism() {
		return connection.params.maxParallelism;
	}
	
	/**
	 * In Anthropic mode only text tool output parts are kept (changing the passed list) before
	 * Anthropic formatting. Otherwise tool outputs become multi-part user messages, with images
	 * only when the model supports them, and extra system messages become user messages. Adjacent
	 * same-role messages are merged last so that any run created by the earlier conversions is
	 * merged too.
	 */
	@Override
	public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
		if (isAnthropicModel()) {
			LLMChatMessageUtils.preserveOnlyTextToolOutputParts(chatMessages);
			return AnthropicClient.formatChatMessages(chatMessages);
		}

		chatMessages = LLMChatMessageUtils.addToolOutputPartsAsMultiPartUserMessages(authCtx, chatMessages, model.getModelCapabilities().supportsImageInputs);
		chatMessages = LLMChatMessageUtils.convertExtraSystemMessageToUser(chatMessages);
		return LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
	}

	@Override
	public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
		List<SimpleCompletionResponse> ret = new ArrayList<>();
		CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
		for (SingleCompletionQuery query : queries) {
			logger.info("Vertex single complete query: " + JSON.log(query.getSafeForLoggingCopy()));
			// The timer starts before prompt formatting and retries, so the recorded time covers
			// all attempts.
			long before = System.currentTimeMillis();
			List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
			SimpleCompletionResponse scr = queryRunner.run(reporter -> {
				SimpleCompletionResponse response;
				if (isAnthropicModel()) {
					response = anthropicRaw.complete(model, model.getProviderId(), chatMessages, query, ccs);
				} else {
					response = raw.chatComplete(model, chatMessages, ccs, query.context);
				}
				// Reporting actual tokens inside the lambda lets the runner account for each
				// attempt that succeeds.
				reporter.updateActualTokens(response);
				return response;
			});
			// Cost is derived from the token counts of the final response, after the runner
			// returns.
			scr.estimatedCost = model.getEstimatedCompletionCost(scr.promptTokens, scr.completionTokens, null, null, scr.llmSideToolUse);
			scr.includeInUsageData(usageData, System.currentTimeMillis()-before);
			ret.add(scr);
		}
		return ret;
	}

	@Override
	public boolean supportsStream() {
		return true;
	}

	@Override
	public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
		CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
		logger.trace(() -> "Vertex stream complete: " + JSON.log(query.getSafeForLoggingCopy()));
		// Started outside the runner, so elapsed time covers every retry attempt.
		final Stopwatch stopwatch = Stopwatch.createStarted();
		queryRunner.run(reporter -> {
			StreamedCompletionResponseConsumerProxy wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, given0 -> {
				// The callback assumes it is only given the footer; any other type would fail this
				// cast.
				StreamedCompletionResponseFooter footer = (StreamedCompletionResponseFooter) given0;
				footer.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
				reporter.updateActualTokens(footer);
			});
			List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
			try {
				if (isAnthropicModel()) {
					anthropicRaw.stream(wrappedConsumer, model, chatMessages, query, ccs);
				} else {
					raw.streamChatComplete(wrappedConsumer, model, chatMessages, ccs, query.context);
				}
				// Content reaches the caller only through the consumer, so the runner's result is
				// unused.
				return null;
			} catch (LLMException e) {
				e.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
				reporter.updateActualTokens(e);
				throw e;
			}
		});
	}

	@Override
	public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
		if(TextOverflowMode.TRUNCATE.equals(settings.textOverflowMode)) { 
			// Only logs: queries are sent unchanged, so over-long texts fail at the service.
			logger.warn("Truncation for long texts overflow is not supported for VertexAI, defaulting to Failure mode");
		}

		List<SimpleEmbeddingResponse> ret = new ArrayList<>();
		for(EmbeddingQuery query: queries){
			Stopwatch stopwatch = Stopwatch.createStarted();
			logger.info("Vertex Embed: " + JSON.log(query.getSafeForLoggingCopy()));

			SimpleEmbeddingResponse scr = queryRunner.run(reporter -> {
				SimpleEmbeddingResponse response = raw.embed(model, query, settings.context);
				reporter.updateActualTokens(response);
				return response;
			});

			if(model.modelType==VertexModelType.TEXT_IMAGE_EMBEDDING_EXTRACTION_V2) { 
				// Cost of image embeddings is computed differently from text embedding: a per-image price plus text inputs (prompt tokens) at the LLM's embedding price
				scr.estimatedCost = model.getEstimatedEmbeddingCost(scr.promptTokens, (query.hasImage() ? 1 : 0));
			} else { 
				// Text embedding cost is computed from the query itself rather than from the
				// returned token count.
				scr.estimatedCost = model.getVertexEstimatedEmbeddingCost(query);
			}

			// Time is added here on its own because this includeInUsageData overload takes no
			// duration.
			usageData.incrementTotalComputationTimeMS(stopwatch.elapsed(TimeUnit.MILLISECONDS));
			scr.includeInUsageData(usageData);
			ret.add(scr);
		}

		return ret;
	}

	@Override
	public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
		// Always throws, whatever queries are passed, even an empty list.
		throw new IllegalArgumentException("Reranking not supported on this LLM");
	}

	@Override
	public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
		long before = System.currentTimeMillis();
		// Runs through the native Vertex client with the runner's retries but without reporting
		// actual tokens.
		ImageGenerationResponse resp = queryRunner.run(reporter -> raw.generateImage(model, query));
		
		long computationTimeMS = System.currentTimeMillis()-before;
		resp.estimatedCost = model.getEstimatedImageGenerationCost(query, resp.promptTokens, resp.reasoningTokens);
		usageData.incrementTotalComputationTimeMS(computationTimeMS);
		usageData.incrementTotalPromptTokens(resp.promptTokens);
		// Reasoning tokens from image generation are counted as completion tokens in the usage
		// totals.
		usageData.incrementTotalCompletionTokens(resp.reasoningTokens);
		usageData.incrementEstimatedCostUSD(resp.estimatedCost);
		return resp;
	}
}
