/*
 * Runs AI text generation or transformation as a background future and turns the AI server's reply
 * into a response for the frontend. Each start method fills a query with the text and either a
 * line limit or a transform name, wraps it in a private future thread, and hands it to the future
 * service. When the future runs, compute checks the settings and license, adds the license id and
 * telemetry flag, posts the query to one of two endpoints, and maps the reply. An IO failure
 * becomes a not-ok response instead of an exception.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AITextGenerationService {

    /**
     * Request body sent to the AI server; licenseId and telemetryEnabled are not set by the start
     * methods but filled in later by compute.
     */
    public static abstract class AITextGenerationBackendQueryBase {
        String licenseId;
        String text;
        boolean telemetryEnabled;
    }

    public static class AITextTransformBackendQuery extends AITextGenerationBackendQueryBase {
        String transform;
    }
    
    public static class AITextGenerationBackendQuery extends AITextGenerationBackendQueryBase {
        /**
         * Copied straight from the caller, so it stays null when the caller passes null.
         */
        @Nullable Integer maxLine;
    }

    /**
     * request_id is copied into requestId of the frontend response, and error is appended to its
     * reason.
     */
    public static class AITextGenerationBackendResponse {
        boolean ok;
        String error;

        String text;

        String request_id;
    }

    /**
     * On the paths in compute, reason is set only when ok is false and text only when ok is true.
     */
    public static class AITextGenerationFrontendResponse {
        boolean ok;
        String reason;
        String text;
        String requestId;
    }

    @Autowired
    private FutureService futureService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    public FutureResponse<AITextGenerationFrontendResponse> startTextGeneration(DSSAuthCtx authCtx, String text, @Nullable Integer maxLine)
            throws Exception {

        AITextGenerationBackendQuery query = new AITextGenerationBackendQuery();
        query.text = text;
        query.maxLine = maxLine;

        SimpleFutureThread<AITextGenerationFrontendResponse> futureThread = new AITextGenerationScriptFutureThread(authCtx, query);
        // The anonymous TypeToken subclass keeps the full generic type, which Gson needs to
        // rebuild FutureResponse of this response type.
        return futureService.runFuture(futureThread, 0l, new TypeToken<FutureResponse<AITextGenerationFrontendResponse>>() {
        });
    }

    public FutureResponse<AITextGenerationFrontendResponse> startTextTransformation(DSSAuthCtx authCtx, String text, String transform) throws Exception {
        AITextTransformBackendQuery query = new AITextTransformBackendQuery();
        query.text = text;
        query.transform = transform;

        SimpleFutureThread<AITextGenerationFrontendResponse> futureThread = new AITextGenerationScriptFutureThread(authCtx, query);
        return futureService.runFuture(futureThread, 0l, new TypeToken<FutureResponse<AITextGenerationFrontendResponse>>() {
        });
    }

    /**
     * Inner rather than static, so it can use the enclosing service's licenseStatusService and
     * logger.
     */
    private class AITextGenerationScriptFutureThread extends SimpleFutureThread<AITextGenerationFrontendResponse> {

        private final AITextGenerationBackendQueryBase query;
        private final GeneralSettingsDAO.GeneralSettings generalSettings;

        public AITextGenerationScriptFutureThread(DSSAuthCtx owner, AITextGenerationBackendQueryBase query) {
            super(owner);
            this.query = query;
            // Settings are read once, at construction time in the start method, so compute works
            // from that snapshot.
            this.generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("ai_text_generation", "AI Text Generation");
        }

        @Override
        public AITextGenerationFrontendResponse compute() throws Exception {
            // The logging context carries the query text; the finally block pops it so the context
            // stays balanced on every exit, including thrown exceptions.
            NDC.push("ai-textgeneration: " + query.text);

            try {
                // Both the assistant setting and the feature setting must be enabled, otherwise
                // the future fails before any license check or network call.
                if (!generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.STORIES_ASSISTANT) || !generalSettings.daltetraStoriesSettings.enabled) {
                    throw new IllegalStateException(
                            "Stories AI text generation is not enabled. Please contact an administrator to enable it.");
                }

                LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
                if (ls.community) {
                    throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
                }
                // The license id becomes null when there is no license content, and it is sent as
                // is.
                query.licenseId = ls == null || ls.licenseContent == null ? null : ls.licenseContent.licenseId;
                query.telemetryEnabled = generalSettings.aiDrivenAnalyticsSettings.telemetryEnabled;

                // Try-with-resources closes the client after the call; an IOException from
                // opening, posting or closing is caught below.
                try (InternalAPIClient apiClient = AIFeaturesUtil.getAiServerAPIClient(owner, generalSettings, AIFeaturesUtil.CONNECTION_TIMEOUT,
                        AIFeaturesUtil.SOCKET_TIMEOUT)) {

                    String endpoint;
                    // Transform queries go to the transform endpoint, and every other query goes
                    // to generate.
                    if (query instanceof AITextTransformBackendQuery) {
                        endpoint = "/text2text/transform";
                    } else {
                        endpoint = "/text2text/generate";
                    }
                    AITextGenerationBackendResponse resp = apiClient.postObject(endpoint, AITextGenerationBackendResponse.class, query);
                    logger.info("AI Response: " + JSON.json(resp));

                    AITextGenerationFrontendResponse finalResp = new AITextGenerationFrontendResponse();
                    finalResp.requestId = resp.request_id;
                    if (!resp.ok) {
                        logger.warn("AI was not able to generate that text");
                        // For example, an error of "timeout" gives the reason "AI was not able to
                        // generate that text: timeout".
                        finalResp.reason = "AI was not able to generate that text";
                        if (resp.error != null) {
                            finalResp.reason += ": " + resp.error;
                        }

                        finalResp.ok = false;
                    } else {
                        finalResp.ok = true;
                        finalResp.text = resp.text;
                    }

                    return finalResp;

                } catch (IOException e) {
                    // On this path no requestId is set, because no server reply was read.
                    logger.error("IO exception while getting AI transformation", e);
                    AITextGenerationFrontendResponse finalResp = new AITextGenerationFrontendResponse();
                    finalResp.ok = false;
                    finalResp.reason = "Could not get response from AI service: " + ExceptionUtils.getMessageWithCauses(e);
                    return finalResp;
                }

            } finally {
                NDC.pop();
            }
        }
    }

    /**
     * Static logger, shared by the service and its future threads.
     */
    private static final DKULogger logger = DKULogger.getLogger(AITextGenerationService.class);
}
