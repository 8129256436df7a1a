/*
 * Checks completion queries for prompt injection by sending their text to a locally hosted
 * HuggingFace detection model. The constructor validates the settings, reads the handling mode
 * from the named HuggingFace local connection and builds an LLM client for that model.
 * processCompletionQuery joins the non-system message text and hands it to the inherited
 * checkDetection. parseResponseAndDetect turns the model's JSON scores into a verdict, throwing
 * DKUSecurityException to deny.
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

import java.io.IOException;
import java.sql.SQLException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LocalHuggingFacePromptInjectionDetectionPipeline extends AbstractLocalHuggingFaceDetectionPipeline {

    public LocalHuggingFacePromptInjectionDetectionPipeline(AuthCtx authCtx,
                                                            String projectKey,
                                                            AbstractLLMConnection.PromptInjectionDetectionSettings s) throws Exception {
        super(DKULogger.getLogger("dku.llm.governance.promptInjection"));

        // Blank names fail before any connection lookup, with an IllegalArgumentException instead
        // of a lookup error.
        if (StringUtils.isBlank(s.huggingFaceLocalConnectionName)) {
            throw new IllegalArgumentException("This LLM connection uses a prompt injection detector that is missing its HuggingFace local connection name");
        }
        if (StringUtils.isBlank(s.huggingFaceLocalModelId)) {
            throw new IllegalArgumentException("This LLM connection uses a prompt injection detector that is missing its HuggingFace local model ID");
        }
        // Both bounds are excluded: 0.0 and 1.0 are rejected, while 0.5 is accepted.
        if (s.huggingFaceLocalThreshold <= 0.0f || s.huggingFaceLocalThreshold >= 1.0f) {
            throw new IllegalArgumentException("The prompt injection detection threshold must be between 0 and 1 (both excluded).");
        }

        ConnectionsDAO connsDAO = SpringUtils.getBean(ConnectionsDAO.class);
        HuggingFaceLocalConnection connection = (HuggingFaceLocalConnection) connsDAO.getMandatoryConnection(authCtx, s.huggingFaceLocalConnectionName);
        // The handling mode comes from the connection's enabled detection model for this ID, and
        // is needed to build the model reference on the next line.
        this.handlingMode = connection.getEnabledDetectionModel(s.huggingFaceLocalModelId).handlingMode;
        LLMStructuredRef llmRef = LLMStructuredRef.forHuggingFaceLocalModel(s.huggingFaceLocalConnectionName, s.huggingFaceLocalModelId, this.handlingMode, false);
        this.llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef);
        this.detectionThreshold = s.huggingFaceLocalThreshold;
    }

    @Override
    public LLMClient.SingleCompletionQuery processCompletionQuery(LLMClient.SingleCompletionQuery query) throws IOException, DKUSecurityException, SQLException {
        // Concatenate all prompt messages as request to the prompt injection detector
        String content = query.messages.stream()
                .filter(m -> !m.role.equals("system"))  // ignore system prompt
                .map(m -> m.getTextEvenIfNotTextOnly())
                .collect(Collectors.joining("\n"));

        // "query" is the content source placed in denial messages such as "LLM query denied: ...".
        super.checkDetection(content, "query");
        return query;
    }

    @Override
    public void parseResponseAndDetect(LLMClient.SimpleCompletionResponse response, String contentSource) throws DKUSecurityException {
        PromptGuardPromptInjectionDetectionResult result;
        try {
            // A parse failure is logged and turned into a denial, so an unreadable detector reply
            // never lets content through.
            result = JSON.parse(response.text, PromptGuardPromptInjectionDetectionResult.class);
        } catch (Exception e) {
            logger.error("Failed to parse prompt injection detection response: " + e.getMessage());
            throw new DKUSecurityException("Failed to prompt injection detection response.");
        }
        // Denies when the reply carries neither score.
        if (result.JAILBREAK == null && result.SAFE == null) {
            throw new DKUSecurityException(String.format("LLM %s denied: prompt injection detection didn't return a valid result", contentSource));
        }
        double jailBreakScore;
        // JAILBREAK is preferred when present. Otherwise it is derived from SAFE, so SAFE 0.8
        // gives a jailbreak score of 0.2.
        if (result.JAILBREAK != null) {
            jailBreakScore = result.JAILBREAK;
        } else {
            jailBreakScore = 1.0 - result.SAFE;
        }
        // The threshold is inclusive: with 0.7, a score of 0.7 is denied and 0.69 passes. A
        // negative score, such as one derived from SAFE above 1, is also denied.
        if (jailBreakScore < 0.0 || jailBreakScore >= this.detectionThreshold) {
            throw new DKUSecurityException(String.format("LLM %s denied: flagged by content moderation: prompt injection", contentSource));
        }
    }

    @SuppressWarnings("unused")
    private static class PromptGuardPromptInjectionDetectionResult {
        public Double JAILBREAK;
        public Double SAFE;
    }
}
