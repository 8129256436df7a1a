/*
 * Checks text for toxicity with a locally hosted HuggingFace model, configured and built the same
 * way as the prompt injection detector: settings are validated, the handling mode is read from the
 * named connection and an LLM client is created. parseResponseAndDetect handles two reply formats,
 * chosen by that handling mode. In Llama Guard generation mode the reply is plain text that must
 * begin with "safe". Otherwise it must be JSON with a "toxic" score below the threshold. Any other
 * outcome throws DKUSecurityException.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang3.StringUtils;

public class LocalHuggingFaceToxicityDetectionPipeline extends AbstractLocalHuggingFaceDetectionPipeline {
    public LocalHuggingFaceToxicityDetectionPipeline(AuthCtx authCtx,
                                                     String projectKey,
                                                     AbstractLLMConnection.ToxicityDetectionSettings s) throws Exception {
        super(DKULogger.getLogger("dku.llm.governance.toxicity"));

        if (StringUtils.isBlank(s.huggingFaceLocalConnectionName)) {
            throw new IllegalArgumentException("This LLM connection uses a toxicity detector that is missing its HuggingFace local connection name");
        }
        if (StringUtils.isBlank(s.huggingFaceLocalModelId)) {
            throw new IllegalArgumentException("This LLM connection uses a toxicity detector that is missing its HuggingFace local model ID");
        }
        // Both bounds are excluded, so 0.0 and 1.0 are rejected.
        if (s.huggingFaceLocalThreshold <= 0.0f || s.huggingFaceLocalThreshold >= 1.0f) {
            throw new IllegalArgumentException("The toxicity detection threshold must be between 0 and 1 (both excluded).");
        }

        ConnectionsDAO connsDAO = SpringUtils.getBean(ConnectionsDAO.class);
        HuggingFaceLocalConnection connection = (HuggingFaceLocalConnection) connsDAO.getMandatoryConnection(authCtx, s.huggingFaceLocalConnectionName);
        // handlingMode must be assigned before the next line, because isLLamaGuardModel reads it
        // to build the model reference.
        this.handlingMode = connection.getEnabledDetectionModel(s.huggingFaceLocalModelId).handlingMode;
        LLMStructuredRef llmRef = LLMStructuredRef.forHuggingFaceLocalModel(s.huggingFaceLocalConnectionName, s.huggingFaceLocalModelId, this.handlingMode, isLLamaGuardModel());
        this.llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef);
        this.detectionThreshold = s.huggingFaceLocalThreshold;
    }

    @Override
    public void parseResponseAndDetect(LLMClient.SimpleCompletionResponse response, String contentSource) throws DKUSecurityException {
        if (isLLamaGuardModel()) {
            // Leading whitespace is ignored and the match is case-sensitive. "  safe" passes,
            // while "unsafe\nS1" is denied.
            if (!response.text.stripLeading().startsWith("safe")) {
                throw new DKUSecurityException(String.format("LLM %s denied: flagged by content moderation: toxicity", contentSource));
            }   
        } else {
            GenericToxicityDetectionResult result;
            try {
                // A parse failure is logged and turned into a denial rather than a pass.
                result = JSON.parse(response.text, GenericToxicityDetectionResult.class);
            } catch (Exception e) {
                logger.error("Failed to parse toxicity detection response: " + e.getMessage());
                throw new DKUSecurityException("Failed to parse toxicity detection response.");
            }
            // A reply with no "toxic" key is denied.
            if (result.toxic == null) {
                throw new DKUSecurityException(String.format("LLM %s denied: toxicity detection didn't return a valid result", contentSource));
            }
            // The threshold is inclusive: with 0.5, a score of 0.5 is denied and 0.49 passes. A
            // negative score is also denied.
            if (result.toxic < 0.0 || result.toxic >= this.detectionThreshold) {
                throw new DKUSecurityException(String.format("LLM %s denied: flagged by content moderation: toxicity", contentSource));
            }
        }
    }

    /**
     * True only for the TEXT_GENERATION_LLAMA_GUARD handling mode. Every other mode uses the JSON
     * score path.
     */
    private boolean isLLamaGuardModel() {
        return this.handlingMode == HuggingFaceLocalConnection.HuggingFaceHandlingMode.TEXT_GENERATION_LLAMA_GUARD;
    }

    @SuppressWarnings("unused")
    private static class GenericToxicityDetectionResult {
        public Double toxic;
    }
}
