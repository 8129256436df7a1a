/*
 * Defines the prompt injection guardrail: its registration metadata, its settings, and the runner
 * the guardrail pipeline calls. META builds a Runner per pipeline element. Runner.init checks the
 * license and then builds one detector, classifier or judge LLM, according to Params.engine.
 * Completion queries go through that detector, which blocks by throwing; otherwise the query
 * passes unchanged. Completion responses and embedding queries always pass, and image generation
 * queries pass once the detector's hook returns.
 */
package com.daltetra.dip.llm.governance.promptinjection;

import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.llm.governance.GuardrailMeta;
import com.daltetra.dip.llm.governance.GuardrailParams;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.governance.SimpleNonModifyingGuardrailDetector;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.util.EnumSet;

public class PromptInjectionDetectionGuardrail {

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.guardrails.promptinjection");
    /**
     * Registers the guardrail under type "PromptInjectionDetector". Its only flag,
     * OPERATES_ON_QUERIES, is what the streamed-response handler below relies on to stay unused.
     */
    public static final GuardrailMeta META = new GuardrailMeta() {
        @Override
        public String getType() { return "PromptInjectionDetector"; }

        @Override
        public Class<? extends GuardrailParams> paramsClass() {
            return Params.class;
        }

        @Override
        public EnumSet<GuardrailFlag> getFlags(GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
            return EnumSet.of(GuardrailFlag.OPERATES_ON_QUERIES);
        }

        @Override
        public GuardrailRunner buildRunner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement elt, String bypassToken) throws Exception {
            return new Runner(authCtx, projectKey, elt);
        }
    };

    /**
     * Selects which detector class Runner.init builds: the local classifier or the judge LLM.
     */
    public enum PromptDetectionEngine {
        PROMPT_INJECTION_CLASSIFIER,
        LLM_AS_A_JUDGE
    }

    /**
     * Chooses the judge's instruction: a fixed general prompt, one that embeds the query's system
     * prompt, or a user-supplied template.
     */
    public enum LLMAsAJudgeMode {
        GENERAL_DETECTION,
        DETECTION_AGAINST_SYSTEM_PROMPT,
        CUSTOM
    }


    /**
     * Defaults are the classifier engine, general judge mode, and a threshold of 0.1. Which string
     * fields are required depends on the engine: connection name and model ID for the classifier,
     * and LLM ID (plus a custom prompt in CUSTOM mode) for the judge.
     */
    public static class Params implements GuardrailParams {
        public PromptDetectionEngine engine = PromptDetectionEngine.PROMPT_INJECTION_CLASSIFIER;

        public LLMAsAJudgeMode llmAsAJudgeMode = LLMAsAJudgeMode.GENERAL_DETECTION;

        public String huggingFaceLocalConnectionName;
        public String huggingFaceLocalModelId;
        public String genericTextCompletionLlmId;
        public String customPromptForInjectionDetection;
        public float huggingFaceLocalThreshold = 0.1f;
    }

    /**
     * The constructor only copies settings and autowires; the detector is created in init, so init
     * must run before any process call.
     */
    private static class Runner extends GuardrailRunner {
        private final AuthCtx authCtx;
        private final String projectKey;
        private final GuardrailsPipelineSettings.GuardrailsPipelineElement elt;
        private final Params params;
        SimpleNonModifyingGuardrailDetector detector;

        Runner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.elt = elt;
            params = elt.getParamsCopyAs(Params.class);
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void init() throws Exception {
            // The license is checked before any detector is built, so no client is opened when the
            // add-on is missing.
            AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = GuardrailsPipelineUtils.getLicensing();
            if (!featuresStatus.advancedLLMMeshAllowed) {
                throw new LicenseRestrictionException("Prompt Injection detection requires the \"Advanced LLM Mesh\" add-on");
            }
            // The engine decides which detector constructor validates the settings and opens its
            // model client.
            switch (params.engine) {
                case PROMPT_INJECTION_CLASSIFIER:
                    detector = new LocalHuggingFacePromptInjectionDetectionPipeline(authCtx, projectKey, params);
                    break;
                case LLM_AS_A_JUDGE:
                    detector = new LLMAsAJudgePromptInjectionDetectionPipelineElement(authCtx, projectKey, params);
                    break;
            }
        }

        @Override
        public void close() {
            IOUtils.closeQuietly(detector, null);
        }

        /**
         * The detector blocks by throwing; if it returns, the query passes unchanged.
         */
        @Override
        public CompletionQueryGuardrailResponse processCompletionQuery(GuardrailContext context, LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            detector.processCompletionQuery(query, trace);
            return CompletionQueryGuardrailResponse.pass(context, query);
        }

        /**
         * Completion responses are never inspected by this guardrail.
         */
        @Override
        public CompletionResponseGuardrailResponse processCompletionResponse(GuardrailContext context, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            return CompletionResponseGuardrailResponse.pass(context, response);
        }

        @Override
        public LLMClient.StreamedCompletionResponseConsumer newStreamedCompletionResponseHandler(LLMClient.StreamedCompletionResponseConsumer underlying, GuardrailContext context, LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            // Not reachable since the guardrail has flag "operatesOnQueries"
            throw new Error("unreachable");
        }

        /**
         * Embedding queries pass without consulting the detector.
         */
        @Override
        public EmbeddingQueryGuardrailResponse processEmbeddingQuery(GuardrailContext context, LLMClient.EmbeddingQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            return EmbeddingQueryGuardrailResponse.pass(context, query);
        }

        /**
         * Image queries go through the detector's hook before passing; for the LLM-as-a-judge
         * detector that hook does nothing.
         */
        @Override
        public ImageGenerationQueryGuardrailResponse processImageGenerationQuery(GuardrailContext context, LLMClient.ImageGenerationQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            detector.processImageGenerationQuery(query, trace);
            return ImageGenerationQueryGuardrailResponse.pass(context, query);
        }

        @Override
        public ImageGenerationResponseGuardrailResponse processImageGenerationResponse(GuardrailContext context, LLMClient.ImageGenerationQuery query, LLMClient.ImageGenerationResponseOrError response, LLMClient.LLMMeshTraceSpan trace) {
            return ImageGenerationResponseGuardrailResponse.pass(context, response);
        }
    }
}
