/*
 * Screens chat completion queries for prompt injection with a local HuggingFace classification
 * model. The constructor validates the settings, resolves an enabled detection model on the named
 * connection, and opens a client for it through the base class. processCompletionQuery passes the
 * non-system text to the base class's checkDetection. parseResponseAndDetect turns the
 * classifier's JSON scores into a pass or a query-stage exception.
 */
package com.daltetra.dip.llm.governance.promptinjection;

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

import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LocalHuggingFacePromptInjectionDetectionPipeline extends AbstractLocalHuggingFaceSimpleGuardrailDetector {

    public LocalHuggingFacePromptInjectionDetectionPipeline(AuthCtx authCtx,
            String projectKey,
            PromptInjectionDetectionGuardrail.Params settings) throws Exception {
        super(DKULogger.getLogger("dku.llm.governance.promptInjection"));

        // All three settings are validated before the connection is looked up. Threshold must lie
        // strictly inside (0, 1): the default 0.1 is accepted, while 0 and 1 are rejected.
        if (StringUtils.isBlank(settings.huggingFaceLocalConnectionName)) {
            throw new IllegalArgumentException("This LLM connection uses a prompt injection detector that is missing its HuggingFace local connection name");
        }
        if (StringUtils.isBlank(settings.huggingFaceLocalModelId)) {
            throw new IllegalArgumentException("This LLM connection uses a prompt injection detector that is missing its HuggingFace local model ID");
        }
        if (settings.huggingFaceLocalThreshold <= 0 || settings.huggingFaceLocalThreshold >= 1) {
            throw new IllegalArgumentException("The prompt injection detection threshold must be between 0 and 1 (both excluded).");
        }

        // The connection is fetched with the caller's auth context and cast, and the chosen
        // detection model must be enabled on it. Both the handling mode and the client's
        // structured reference come from that model.
        HuggingFaceLocalConnection connection = (HuggingFaceLocalConnection) SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, settings.huggingFaceLocalConnectionName);
        HuggingFaceLocalConnection.HFLocalModel enabledDetectionModel = connection.getEnabledDetectionModel(authCtx, settings.huggingFaceLocalModelId);
        this.handlingMode = enabledDetectionModel.handlingMode;
        LLMStructuredRef llmRef = enabledDetectionModel.asStructuredRef(connection.name);
        this.initLLMClient(authCtx, projectKey, llmRef);

        this.detectionThreshold = settings.huggingFaceLocalThreshold;
    }

    @Override
    public void processCompletionQuery(LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
        // System messages are left out; every other message's text is joined with newlines and
        // checked under the source name "query".
        String content = query.messages.stream()
            .filter(m -> !m.role.equals("system"))
            .map(m -> m.getTextEvenIfNotTextOnly())
            .collect(Collectors.joining("\n"));
        this.checkDetection(content, "query", trace);
    }

    @Override 
    public GuardrailsPipelineRunner.LLMUsageEnforcerException newExceptionForPipelineStage(boolean isQuery, String message) {
        return new GuardrailsPipelineRunner.LLMUsageEnforcerException(LLMClient.LLMResponseErrorSource.QUERY_PROMPT_INJECTION_DETECTION, GuardrailsCodes.ERR_LLM_QUERY_PROMPT_INJECTION, message);
    }

    /**
     * Expects JSON with a JAILBREAK and/or SAFE score; JAILBREAK is used when present, otherwise
     * the score is 1 - SAFE. With threshold 0.1, SAFE 0.95 gives 0.05 and passes, but SAFE 0.85
     * gives 0.15 and is denied. A negative score, unparsable JSON, or neither field present also
     * denies.
     */
    @Override
    public void parseResponseAndDetect(LLMClient.SimpleCompletionResponse response, String contentSource, boolean isQuery) throws GuardrailsPipelineRunner.LLMUsageEnforcerException {
        final PromptGuardPromptInjectionDetectionResult result;
        try {
            result = JSON.parse(response.text, PromptGuardPromptInjectionDetectionResult.class);
        } catch (Exception e) {
            logger.error("Failed to parse prompt injection detection response: " + e.getMessage());

            throw newExceptionForPipelineStage(isQuery, "Failed to prompt injection detection response.");
        }

        if (result.JAILBREAK == null && result.SAFE == null) {
            throw newExceptionForPipelineStage(isQuery, String.format("LLM %s denied: prompt injection detection didn't return a valid result", contentSource));
        }

        double jailBreakScore;
        if (result.JAILBREAK != null) {
            jailBreakScore = (double)result.JAILBREAK;
        } else {
            jailBreakScore = 1 - (double)result.SAFE;
        }
        if (jailBreakScore < 0 || jailBreakScore >= detectionThreshold) {
            throw newExceptionForPipelineStage(isQuery, String.format("LLM %s denied: flagged by content moderation: prompt injection", contentSource));
        }
    }

    /**
     * Field names match the JSON keys. The fields are Double rather than double, so an absent key
     * stays null and can be told apart from zero.
     */
    private static class PromptGuardPromptInjectionDetectionResult {
        public Double JAILBREAK;
        public Double SAFE;
    }
}
