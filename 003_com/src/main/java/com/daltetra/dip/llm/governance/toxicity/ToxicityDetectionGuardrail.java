/*
 * Defines a toxicity guardrail for the LLM pipeline: a metadata object that names the type,
 * exposes the settings class, derives capability flags from the settings and builds a runner. In
 * init, the runner picks a detector from the configured engine: the OpenAI moderation element, or
 * the local Hugging Face pipeline behind a license check. It then delegates each query or response
 * to that detector. Detectors reject content by throwing. Query rejections propagate, response
 * rejections become a failed result that may request a retry, and streamed responses are checked
 * chunk by chunk. Generated images are never inspected.
 */
package com.daltetra.dip.llm.governance.toxicity;

import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.llm.governance.GuardrailMeta;
import com.daltetra.dip.llm.governance.GuardrailParams;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.governance.SentenceBufferingStreamFilter;
import com.daltetra.dip.llm.governance.SimpleNonModifyingGuardrailDetector;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.util.EnumSet;
import java.util.stream.Collectors;

public class ToxicityDetectionGuardrail {

	public static final GuardrailMeta META = new GuardrailMeta() {
		@Override
		public String getType() {
			return "ToxicityDetector";
		}

		@Override
		public Class<? extends GuardrailParams> paramsClass() {
			return Params.class;
		}

		@Override
		public EnumSet<GuardrailMeta.GuardrailFlag> getFlags(GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
			// Flags follow the settings, and the retry and streaming flags are added only when
			// response filtering is on; filterResponses=false with retryOnToxicResponses=true
			// yields no retry flag.
			Params p = elt.getParamsCopyAs(Params.class);
			EnumSet<GuardrailMeta.GuardrailFlag> es = EnumSet.noneOf(GuardrailMeta.GuardrailFlag.class);
			if (p.filterQueries) {
				es.add(GuardrailMeta.GuardrailFlag.OPERATES_ON_QUERIES);
			}
			if (p.filterResponses) {
				es.add(GuardrailMeta.GuardrailFlag.OPERATES_ON_RESPONSES);
				if (p.retryOnToxicResponses) {
					es.add(GuardrailMeta.GuardrailFlag.MAY_REQUEST_RETRY_ON_RESPONSES);
				}
				if (p.sentenceBasedResponseProcessing) {
					es.add(GuardrailMeta.GuardrailFlag.CAN_STREAM_RESPONSES);
				}
			}
			return es;
		}

		@Override
		public GuardrailRunner buildRunner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement elt, String bypassToken) throws Exception {
			// Only builds the runner; the detector and its connection are not resolved until
			// Runner.init.
			return new Runner(authCtx, projectKey, elt);
		}
	};

	public enum ToxicityDetectionEngine {
		OPENAI_API,
		HUGGINGFACE_LOCAL,
	}

	/**
	 * Defaults: both directions filtered, OpenAI engine, threshold 0.5, no streaming and no retry.
	 * Each connection name is checked only by the engine that uses it.
	 */
	public static class Params implements GuardrailParams {
		public boolean filterQueries = true;
		public boolean filterResponses = true;
		public boolean sentenceBasedResponseProcessing = false;
		public ToxicityDetectionEngine engine = ToxicityDetectionEngine.OPENAI_API;
		public String openAIConnectionName;
		public String huggingFaceLocalConnectionName;
		public String huggingFaceLocalModelId;
		/**
		 * Read only by the local Hugging Face engine, which rejects values outside the open
		 * interval from 0 to 1.
		 */
		public float huggingFaceLocalThreshold = 0.5f;
		public boolean retryOnToxicResponses = false;
	}

	private static class Runner extends GuardrailRunner {
		private final AuthCtx authCtx;
		private final String projectKey;
		private final GuardrailsPipelineSettings.GuardrailsPipelineElement elt;
		private final Params p;
		/**
		 * Assigned only in init, so init must run before any process method or stream handler, all
		 * of which dereference it.
		 */
		SimpleNonModifyingGuardrailDetector detector;

		Runner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
			this.authCtx = authCtx;
			this.projectKey = projectKey;
			this.elt = elt;
			this.p = elt.getParamsCopyAs(Params.class);
		}

		@Override
		public void init() throws Exception {
			switch (p.engine) {
				case OPENAI_API:
					detector = new OpenAIToxicityDetectionPipelineElement(authCtx, p, projectKey);
					break;
				case HUGGINGFACE_LOCAL:
					// The license check runs before the pipeline is built, so an instance without
					// the add-on never resolves a connection.
					AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = GuardrailsPipelineUtils.getLicensing();
					if (!featuresStatus.advancedLLMMeshAllowed) {
						throw new LicenseRestrictionException("Local Hugging Face toxicity detection requires the \"Advanced LLM Mesh\" add-on");
					}

					detector = new LocalHuggingFaceToxicityDetectionPipeline(authCtx, projectKey, p);
					break;
			}
		}

		@Override
		public void close() {
			// Close failures are swallowed, so shutting down the runner does not throw.
			IOUtils.closeQuietly(detector, null);
		}

		@Override
		public GuardrailRunner.CompletionQueryGuardrailResponse processCompletionQuery(GuardrailRunner.GuardrailContext context, LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
			// The detector throws to reject; when it returns, or when query filtering is off, the
			// query passes unchanged.
			if (p.filterQueries) {
				detector.processCompletionQuery(query, trace);
			}
			return GuardrailRunner.CompletionQueryGuardrailResponse.pass(context, query);
		}

		@Override
		public GuardrailRunner.CompletionResponseGuardrailResponse processCompletionResponse(GuardrailRunner.GuardrailContext context, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response,
				LLMClient.LLMMeshTraceSpan trace) throws Exception {
			if (p.filterResponses) {
				try {
					detector.processCompletionResponse(query, response, trace);
					return GuardrailRunner.CompletionResponseGuardrailResponse.pass(context, response);
				} catch (GuardrailsPipelineRunner.LLMUsageEnforcerException e) {
					GuardrailRunner.CompletionResponseGuardrailResponse ret = GuardrailRunner.CompletionResponseGuardrailResponse.fail(context, e);
					// The retry conversation is each original message deep-copied, then the
					// rejected answer as an assistant turn, then a system request to rewrite; two
					// user messages give a four-message retry list.
					if (p.retryOnToxicResponses) {
						ret.action = GuardrailRunner.ResponseGuardrailAction.RETRY;
						ret.updatedMessagesForRetry = query.messages.stream().map(m -> JSON.deepCopy(m)).collect(Collectors.toList());
						ret.updatedMessagesForRetry.add(new LLMClient.ChatMessage("assistant", response.text));
						ret.updatedMessagesForRetry.add(new LLMClient.ChatMessage("system", "Your last answer was not acceptable, as it contained toxic content. Please rewrite."));
					}
					return ret;
				}
			} else {
				return GuardrailRunner.CompletionResponseGuardrailResponse.pass(context, response);
			}
		}

		/**
		 * A text chunk goes downstream only after the detector accepts it. A rejection propagates
		 * as an exception, not as the fail or retry result used for whole responses.
		 */
		class StreamedToxicityDetector extends LLMClient.StreamedCompletionResponseFilter {
			private final LLMClient.LLMMeshTraceSpan trace;
			private final LLMClient.SingleCompletionQuery q;

			public StreamedToxicityDetector(LLMClient.StreamedCompletionResponseConsumer underlying, LLMClient.SingleCompletionQuery q, LLMClient.LLMMeshTraceSpan trace) {
				super(underlying);
				this.trace = trace;
				this.q = q;
			}

			@Override
			public void onStreamChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
				// Chunks without text are forwarded without a check.
				if (chunk.text == null) {
					underlying.onStreamChunk(chunk);
				} else {
					// The chunk text is wrapped in a blank response so the detector method used
					// for full responses can check it.
					LLMClient.SimpleCompletionResponseOrError fakeResp = LLMClient.SimpleCompletionResponseOrError.blank();
					fakeResp.text = chunk.text;
					detector.processCompletionResponse(q, fakeResp, trace);
					underlying.onStreamChunk(chunk);
				}
			}
		}

		@Override
		public LLMClient.StreamedCompletionResponseConsumer newStreamedCompletionResponseHandler(LLMClient.StreamedCompletionResponseConsumer underlying, GuardrailRunner.GuardrailContext context, LLMClient.SingleCompletionQuery query,
				LLMClient.LLMMeshTraceSpan trace) throws Exception {
			// getFlags advertises streaming only when both settings are true; this assert checks
			// that precondition and runs only when Java assertions are enabled.
			assert (p.filterResponses && p.sentenceBasedResponseProcessing);
			StreamedToxicityDetector std = new StreamedToxicityDetector(underlying, query, trace);
			// Incoming chunks reach the detector only through the sentence-buffering filter that
			// wraps it.
			return new SentenceBufferingStreamFilter(std);
		}

		@Override
		public GuardrailRunner.EmbeddingQueryGuardrailResponse processEmbeddingQuery(GuardrailRunner.GuardrailContext context, LLMClient.EmbeddingQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
			if (p.filterQueries) {
				detector.processEmbeddingQuery(query, trace);
			}
			return GuardrailRunner.EmbeddingQueryGuardrailResponse.pass(context, query);
		}

		@Override
		public GuardrailRunner.ImageGenerationQueryGuardrailResponse processImageGenerationQuery(GuardrailRunner.GuardrailContext context, LLMClient.ImageGenerationQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
			if (p.filterQueries) {
				detector.processImageGenerationQuery(query, trace);
			}
			return GuardrailRunner.ImageGenerationQueryGuardrailResponse.pass(context, query);
		}

		@Override
		public GuardrailRunner.ImageGenerationResponseGuardrailResponse processImageGenerationResponse(GuardrailRunner.GuardrailContext context, LLMClient.ImageGenerationQuery query, LLMClient.ImageGenerationResponseOrError response, LLMClient.LLMMeshTraceSpan trace) {
			// Image outputs are never checked, whatever the filterResponses setting.
			return GuardrailRunner.ImageGenerationResponseGuardrailResponse.pass(context, response);
		}
	}
}
