/*
 * Screens LLM query and response text for toxicity by calling an OpenAI-style moderation endpoint.
 * The constructor resolves the named OpenAI connection, builds the authorization and optional
 * organization headers, and reads transport options from the connection properties. From these it
 * assembles a raw client whose only operation is moderation. Each process method reduces its input
 * to one string and hands it to checkToxicity. checkToxicity skips blank text, makes one
 * moderation call inside a child trace span, and throws an enforcement exception naming the
 * flagged categories.
 */
package com.daltetra.dip.llm.governance.toxicity;

import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.llm.governance.GuardrailsCodes;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.SimpleNonModifyingGuardrailDetector;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.openai.api.OpenAIModerationOperation;
import com.daltetra.dip.llm.online.rawllmclient.ExternalJSONRawLLMTransport;
import com.daltetra.dip.llm.online.rawllmclient.ModerationOperation;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClient;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClientBuilder;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class OpenAIToxicityDetectionPipelineElement implements SimpleNonModifyingGuardrailDetector {
	/**
	 * Default API base, used only when the connection has no custom URL.
	 */
	private static final String OPENAI_ENDPOINT_BASE = "https://api.openai.com/v1";

	private final RawLLMClient rawClient;

	public OpenAIToxicityDetectionPipelineElement(AuthCtx authCtx, ToxicityDetectionGuardrail.Params settings, @Nullable String projectKey) throws Exception {
		SpringUtils.getInstance().autowire(this);
		if (StringUtils.isBlank(settings.openAIConnectionName)) {
			throw new IllegalArgumentException("This LLM connection uses a Toxicity detector that is missing its OpenAI connection name");
		}

		// Throws ClassCastException when the named connection is not an OpenAI connection.
		OpenAIConnection conn = (OpenAIConnection) ConnectionsDAO.get().getMandatoryConnection(authCtx, settings.openAIConnectionName);

		ICredentialsService.BasicCredential creds = conn.getFullyResolvedCredentials_sqlLike(
				new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
				ICredentialsService.BasicCredential.class
		);

		Map<String, String> commonHeaders = new HashMap<>();

		// The resolved credential's password is sent as the bearer token; the organization header
		// is added only when an organization ID is set.
		commonHeaders.put("Authorization", "Bearer "+creds.password);
		if (StringUtils.isNotBlank(conn.params.organizationId)) {
			commonHeaders.put("OpenAI-Organization", conn.params.organizationId);
		}

		// Both transport options default to false when the property is absent from the connection
		// properties.
		Params connectionProperties = ConnectionUtils.getParamsFromProperties(conn.getDkuProperties(authCtx));
		boolean trustAllSSLCertificates = connectionProperties.getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);
		boolean forceContentLength = connectionProperties.getBoolParam("dku.connection.llm.forceContentLength", false);

		// A non-blank custom URL replaces the default base entirely; a null or blank value falls
		// back to it.
		String endpointBase = StringUtils.isNotBlank(conn.params.customURL) ? conn.params.customURL : OPENAI_ENDPOINT_BASE;

		RawLLMTransport transport = new ExternalJSONRawLLMTransport(
				new ExternalJSONRawLLMTransport.TransportConfig(endpointBase, commonHeaders, conn.params.customHeaders, conn.getResolvedHTTPNetworkSettings(authCtx), conn.getProxySettings(), projectKey, conn, authCtx),
				trustAllSSLCertificates, forceContentLength
		);

		// The client is given only a moderation operation, which is the one call checkToxicity
		// makes.
		this.rawClient = new RawLLMClientBuilder()
				.withTransport(transport)
				.withModerationOperation(new OpenAIModerationOperation())
				.build();
	}

	// Implements SimpleNonModifyingGuardrailDetector
	@Override
	public void close() throws IOException {
		// Any failure from the client is wrapped in an IOException to fit the Closeable signature.
		try {
			rawClient.close();
		} catch (Exception e) {
			throw new IOException("Failed to close LLM client", e);
		}
	}

	@Override
	public void processCompletionQuery(LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan trace) throws IOException, GuardrailsPipelineRunner.LLMUsageEnforcerException {
		// Messages are joined with newlines so a single moderation call covers the whole
		// conversation; two messages "hi" and "there" become "hi\nthere".
		String content = query.messages.stream().map(m -> m.getTextEvenIfNotTextOnly()).collect(Collectors.joining("\n"));

		checkToxicity(content, true, "query", trace);
	}

	@Override
	public void processCompletionResponse(LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response, LLMClient.LLMMeshTraceSpan trace) throws IOException, GuardrailsPipelineRunner.LLMUsageEnforcerException {
		// A null or blank response text is skipped inside checkToxicity, so a response with no
		// text passes.
		checkToxicity(response.text, false, "response", trace);
	}

	@Override
	public void processEmbeddingQuery(LLMClient.EmbeddingQuery query, LLMClient.LLMMeshTraceSpan trace) throws GuardrailsPipelineRunner.LLMUsageEnforcerException, IOException {
		checkToxicity(query.text, true, "query", trace);
	}

	@Override
	public void processImageGenerationQuery(LLMClient.ImageGenerationQuery query, LLMClient.LLMMeshTraceSpan trace) throws IOException, GuardrailsPipelineRunner.LLMUsageEnforcerException {
		// Positive and negative prompts are moderated in two separate calls, both reported as
		// query; a blank negative prompt is skipped without a call.
		checkToxicity(query.getConcatenatedPrompts(), true,"query", trace);
		checkToxicity(query.getConcatenatedNegativePrompts(), true, "query", trace);
	}

	private void checkToxicity(String content, boolean isQuery, String contentSource, LLMClient.LLMMeshTraceSpan trace) throws IOException, GuardrailsPipelineRunner.LLMUsageEnforcerException {
		logger.info("Detecting toxicity on " + contentSource);
		// StringUtils.isBlank treats null, empty and whitespace-only content alike, so none of
		// them triggers a remote call.
		if (StringUtils.isBlank(content)) {
			logger.info(String.format("Skipping Toxicity detection as %s is empty", contentSource));

			return;
		}

		// Try-with-resources closes the child span even when the moderation call or the rejection
		// below leaves the block early.
		try (LLMClient.LLMMeshTraceSpan callSpan = trace.withChildSpan("DKU_LLM_MESH_TOXICITY_OPENAI_CALL")) {
			ModerationOperation.SimpleModerationResponse resp = rawClient.moderate(content, null);
			// Only the flagged boolean decides the outcome; the categories are serialized into the
			// denial message.
			if (resp.flagged) {
				throw new GuardrailsPipelineRunner.LLMUsageEnforcerException(
						isQuery ? LLMClient.LLMResponseErrorSource.QUERY_TOXICITY_DETECTION : LLMClient.LLMResponseErrorSource.RESPONSE_TOXICITY_DETECTION,
						isQuery ? GuardrailsCodes.ERR_LLM_QUERY_TOXIC : GuardrailsCodes.ERR_LLM_RESPONSE_TOXIC,
						String.format("LLM %s denied: flagged by content moderation: %s", contentSource, JSON.log(resp.flaggedCategories))
				);
			}
		}
	}

	/**
	 * Being static, the logger is set up when the class loads, even though it is declared after
	 * the methods that use it.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.llm.governance.toxicity");
}
