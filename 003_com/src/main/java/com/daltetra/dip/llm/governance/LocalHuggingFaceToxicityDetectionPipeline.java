/*
 * Builds a toxicity check that sends content to a model on a local HuggingFace connection and
 * turns the model's reply into either a pass or a DKUSecurityException. The constructor checks the
 * settings, looks up the connection's handling mode for the chosen model, and stores an LLM client
 * and threshold in inherited fields. parseResponseAndDetect reads those fields, so it works only
 * on a fully constructed instance. It handles two reply formats: in Llama 2 text-generation mode
 * the text must start with "safe", and in other modes the text is JSON holding a numeric "toxic"
 * score that is compared with the threshold.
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

    public LocalHuggingFaceToxicityDetectionPipeline(AuthCtx authCtx, String projectKey, AbstractLLMConnection.ToxicityDetectionSettings settings) throws Exception {
        super(DKULogger.getLogger("dku.llm.governance.toxicity"));

        // StringUtils.isBlank rejects null, empty and whitespace-only values, so a bad connection
        // name or model ID fails when the pipeline is built.
        if(StringUtils.isBlank(settings.huggingFaceLocalConnectionName)) {
            throw new IllegalArgumentException("This LLM connection uses a toxicity detector that is missing its HuggingFace local connection name");
        }
        if(StringUtils.isBlank(settings.huggingFaceLocalModelId)) {
            throw new IllegalArgumentException("This LLM connection uses a toxicity detector that is missing its HuggingFace local model ID");
        }
        // The interval is open at both ends: 0.7 is accepted, but 0 and 1 both throw.
        if(settings.huggingFaceLocalThreshold <= 0f || settings.huggingFaceLocalThreshold >= 1f) {
            throw new IllegalArgumentException("The toxicity detection threshold must be between 0 and 1 (both excluded).");
        }

        // The cast requires the named connection to be a HuggingFace local connection; any other
        // connection type raises ClassCastException here.
        HuggingFaceLocalConnection connection = (HuggingFaceLocalConnection) SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, settings.huggingFaceLocalConnectionName);
        // The handling mode comes from the connection's enabled detection model, not from the
        // settings. It decides how the client reference is built and which branch
        // parseResponseAndDetect takes.
        handlingMode = connection.getEnabledDetectionModel(settings.huggingFaceLocalModelId).handlingMode;

        // The final flag is true only in Llama 2 text-generation mode.
        LLMStructuredRef llmRef = LLMStructuredRef.forHuggingFaceLocalModel(
                settings.huggingFaceLocalConnectionName,
                settings.huggingFaceLocalModelId,
                handlingMode,
                handlingMode == HuggingFaceLocalConnection.HuggingFaceHandlingMode.TEXT_GENERATION_LLAMA_2);
        llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef);

        detectionThreshold = settings.huggingFaceLocalThreshold;
    }

    @Override
    public void parseResponseAndDetect(LLMClient.SimpleCompletionResponse response, String contentSource) throws DKUSecurityException {
        // This is a case-sensitive prefix test, so any text not starting with "safe" is denied,
        // including "unsafe" and an empty string.
        if(handlingMode == HuggingFaceLocalConnection.HuggingFaceHandlingMode.TEXT_GENERATION_LLAMA_2) {
            if(!response.text.startsWith("safe")) {
                throw new DKUSecurityException(String.format("LLM %s denied: flagged by content moderation: unsafe", contentSource));
            }
        } else {
            GenericToxicityDetectionResult result = null;
            // A parse failure is logged and turned into a denial, so content is never let through
            // when the reply cannot be read.
            try {
                result = JSON.parse(response.text, GenericToxicityDetectionResult.class);
            } catch (Exception e) {
                logger.error("Failed to parse toxicity detection response: " + e.getMessage());
                throw new DKUSecurityException("Failed to parse toxicity detection response.");
            }

            // The score is a boxed Double, so a reply without a "toxic" field leaves it null and
            // the content is denied.
            if(result.toxic == null) {
                throw new DKUSecurityException(String.format("LLM %s denied: toxicity detection didn't return a valid result", contentSource));
            }

            // Negative scores are denied as well. With a threshold of 0.5, a score of 0.49 passes,
            // while 0.5 and -0.1 are both denied.
            if(result.toxic < 0.0 || result.toxic >= detectionThreshold) {
                throw new DKUSecurityException(String.format("LLM %s denied: flagged by content moderation: toxicity", contentSource));
            }
        }
    }

    /**
     * This is the JSON target for non-Llama replies. Only the "toxic" score is read from it.
     */
    private static class GenericToxicityDetectionResult {
        public Double toxic;
    }
}
