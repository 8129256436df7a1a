/*
 * Checks LLM queries or responses for toxicity with a locally hosted Hugging Face detection model.
 * The constructor validates the guardrail settings and resolves the named local connection and its
 * enabled detection model. It then records the model's handling mode and the threshold, and passes
 * the model reference to the base class for client setup. parseResponseAndDetect reads the model's
 * text output in one of two formats, chosen by that handling mode. It throws a stage-specific
 * enforcement exception whenever the content is flagged or the output cannot be read.
 */
package com.daltetra.dip.llm.governance.toxicity;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.AbstractLocalHuggingFaceSimpleGuardrailDetector;
import com.daltetra.dip.llm.governance.GuardrailsCodes;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang3.StringUtils;

public class LocalHuggingFaceToxicityDetectionPipeline extends AbstractLocalHuggingFaceSimpleGuardrailDetector {
	/**
	 * Shape of the JSON expected from models that are not Llama Guard; toxic is a boxed Double, so
	 * a missing field stays null and is distinct from a score of zero.
	 */
	private static class GenericToxicityDetectionResult {
		public Double toxic;
	}

	public LocalHuggingFaceToxicityDetectionPipeline(AuthCtx authCtx, String projectKey, ToxicityDetectionGuardrail.Params settings) throws Exception {
		super(DKULogger.getLogger("dku.llm.governance.toxicity"));

		if (StringUtils.isBlank(settings.huggingFaceLocalConnectionName)) {
			throw new IllegalArgumentException("This LLM connection uses a toxicity detector that is missing its HuggingFace local connection name");
		}

		if (StringUtils.isBlank(settings.huggingFaceLocalModelId)) {
			throw new IllegalArgumentException("This LLM connection uses a toxicity detector that is missing its HuggingFace local model ID");
		}

		// The threshold must lie strictly between 0 and 1, so the default 0.5 is accepted and 0 or
		// 1 are rejected; because a score at or above the threshold is flagged, a threshold of 0
		// would flag every non-negative score.
		if (settings.huggingFaceLocalThreshold <= 0 || settings.huggingFaceLocalThreshold >= 1) {
			throw new IllegalArgumentException("The toxicity detection threshold must be between 0 and 1 (both excluded).");
		}

		// The cast throws ClassCastException when the named connection is not a local Hugging Face
		// connection.
		HuggingFaceLocalConnection connection = (HuggingFaceLocalConnection) SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, settings.huggingFaceLocalConnectionName);
		HuggingFaceLocalConnection.HFLocalModel enabledDetectionModel = connection.getEnabledDetectionModel(authCtx, settings.huggingFaceLocalModelId);

		// Stored before any detection runs, because isLLamaGuardModel reads it to choose how the
		// model output is interpreted.
		this.handlingMode = enabledDetectionModel.handlingMode;

		LLMStructuredRef llmRef = enabledDetectionModel.asStructuredRef(connection.name);

		super.initLLMClient(authCtx, projectKey, llmRef);

		// parseResponseAndDetect compares each returned score against this value.
		this.detectionThreshold = settings.huggingFaceLocalThreshold;
	}

	@Override
	public GuardrailsPipelineRunner.LLMUsageEnforcerException newExceptionForPipelineStage(boolean isQuery, String message) {
		return new GuardrailsPipelineRunner.LLMUsageEnforcerException(
				isQuery ? LLMClient.LLMResponseErrorSource.QUERY_TOXICITY_DETECTION : LLMClient.LLMResponseErrorSource.RESPONSE_TOXICITY_DETECTION,
				isQuery ? GuardrailsCodes.ERR_LLM_QUERY_TOXIC : GuardrailsCodes.ERR_LLM_RESPONSE_TOXIC,
				message
		);
	}

	@Override
	public void parseResponseAndDetect(LLMClient.SimpleCompletionResponse response, String contentSource, boolean isQuery) throws GuardrailsPipelineRunner.LLMUsageEnforcerException {
		// Llama Guard models answer in free text, and leading whitespace is stripped before the
		// prefix test, so an output of "  safe" passes while "unsafe" followed by a category is
		// flagged.
		if (isLLamaGuardModel()) {
			// Anything that does not start with "safe" is treated as flagged
			if (!response.text.stripLeading().startsWith("safe")) {
				throw newExceptionForPipelineStage(
						isQuery,
						String.format("LLM %s denied: flagged by content moderation: toxicity", contentSource)
				);
			}
		} else {
			GenericToxicityDetectionResult result;
			// Output that cannot be parsed denies the content instead of letting it through; the
			// parse error is logged, and the exception carries only a generic message.
			try {
				result = JSON.parse(response.text, GenericToxicityDetectionResult.class);
			} catch (Exception e) {
				logger.error("Failed to parse toxicity detection response: " + e.getMessage());
				throw newExceptionForPipelineStage(isQuery, "Failed to parse toxicity detection response.");
			}
			// A missing score denies the content. Otherwise, with threshold 0.5, a score of 0.49
			// passes, 0.5 or 0.93 is flagged, and any negative score is flagged as well.
			if (result.toxic == null) {
				throw newExceptionForPipelineStage(
						isQuery,
						String.format("LLM %s denied: toxicity detection didn't return a valid result", contentSource)
				);
			} else if (result.toxic < 0 || result.toxic >= detectionThreshold) {
				throw newExceptionForPipelineStage(
						isQuery,
						String.format("LLM %s denied: flagged by content moderation: toxicity", contentSource)
				);
			}
		}
	}

	/**
	 * True only for the Llama Guard text-generation handling mode; every other mode goes through
	 * the JSON score path.
	 */
	private boolean isLLamaGuardModel() {
		return this.handlingMode == HuggingFaceLocalConnection.HuggingFaceHandlingMode.TEXT_GENERATION_LLAMA_GUARD;
	}
}
