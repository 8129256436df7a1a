/*
 * Spring service that starts AI explanations of a chart as futures. startExplain wraps the chart
 * data in a query and hands an inner future thread to the FutureService. When run, the thread
 * checks the settings and license, adds the license id and telemetry flag to the query, posts it
 * to the AI server's explain-chart endpoint and maps the backend's reply to a frontend response.
 * Unlike the shared explain thread, only IO failures are turned into a response; other exceptions
 * leave compute().
 */
package com.daltetra.dip.aiexplanations.chart;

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
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIChartExplanationService {
    private static final DKULogger logger = DKULogger.getLogger(AIChartExplanationService.class);

    @Autowired private FutureService futureService;
    @Autowired private LicenseStatusService licenseStatusService;

    /**
     * Only data is set by startExplain; licenseId and telemetryEnabled are filled in by the thread
     * just before the request is posted.
     */
    public static class AIExplainChartBackendQuery {
        String licenseId;
        JsonObject data;
        boolean telemetryEnabled;
    }

    public static class AIExplainChartBackendResponse {
        boolean ok;
        String error;
        String insights;
        String request_id;
    }

    public static class AIExplainChartFrontendResponse {
        boolean ok;
        String reason;
        String insights;
        String requestId;
    }

    public FutureResponse<AIExplainChartFrontendResponse> startExplain(DSSAuthCtx authCtx, JsonObject data) throws Exception {
        AIExplainChartBackendQuery query = new AIExplainChartBackendQuery();
        query.data = data;
        // Created as an inner instance so the thread can reach this service's
        // licenseStatusService.
        SimpleFutureThread<AIExplainChartFrontendResponse> futureThread = this.new AIExplainChartFutureThread(authCtx, query);
        // The anonymous TypeToken keeps the generic response type, which would otherwise be lost
        // to erasure.
        return this.futureService.runFuture(futureThread, 0L, new TypeToken<FutureResponse<AIExplainChartFrontendResponse>>() {});
    }

    private class AIExplainChartFutureThread extends SimpleFutureThread<AIExplainChartFrontendResponse> {
        private final AIExplainChartBackendQuery query;
        private final GeneralSettingsDAO.GeneralSettings generalSettings;

        public AIExplainChartFutureThread(DSSAuthCtx owner, AIExplainChartBackendQuery query) {
            super(owner);
            this.query = query;
            // Settings are read when the future is created, so the checks in compute use the
            // values from that moment.
            this.generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("ai_explain_chart", "AI Explain Chart");
        }

        @Override
        public AIExplainChartFrontendResponse compute() throws Exception {
            // The whole chart data is rendered into the logging context for every log line of this
            // computation.
            NDC.push("ai-explainchart: " +  this.query.data.toString());
            try {
                // All three must hold: the stories assistant is enabled, sending sample values is
                // allowed and stories are enabled; failing any one throws out of compute, with the
                // context still popped in finally.
                if (!this.generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.STORIES_ASSISTANT) || !this.generalSettings.aiDrivenAnalyticsSettings.sendSampleValues || !this.generalSettings.daltetraStoriesSettings.enabled) {
                    throw new IllegalStateException("Stories AI Explain Chart is not enabled");
                }

                LicenseStatusService.LicensingStatus ls = AIChartExplanationService.this.licenseStatusService.getLicensingStatus();
                if (ls.community) {
                    throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
                }

                // Left null when there is no license content, and the query is still sent.
                this.query.licenseId = (ls != null && ls.licenseContent != null) ? ls.licenseContent.licenseId : null;
                this.query.telemetryEnabled = this.generalSettings.aiDrivenAnalyticsSettings.telemetryEnabled;

                // The client is closed by try-with-resources after the request, on success or
                // failure.
                try (InternalAPIClient apiClient = AIFeaturesUtil.getAiServerAPIClient(this.owner, this.generalSettings, AIFeaturesUtil.CONNECTION_TIMEOUT, AIFeaturesUtil.SOCKET_TIMEOUT)) {
                    AIExplainChartBackendResponse resp = apiClient.postObject("/explain-stuff/explain-chart", AIExplainChartBackendResponse.class, query);

                    logger.info("AI Response: " +  JSON.log(resp));

                    AIExplainChartFrontendResponse finalResp = new AIExplainChartFrontendResponse();
                    // Copied before the ok check, so failed responses also carry the backend
                    // request id.
                    finalResp.requestId = resp.request_id;
                    if (!resp.ok) {
                        logger.warn("AI was not able to explain that chart");
                        finalResp.reason = "AI was not able to explain that chart";
                        if (resp.error != null) {
                            finalResp.reason = finalResp.reason + ": " + resp.error;
                        }
                        finalResp.ok = false;
                        return finalResp;
                    }

                    finalResp.ok = true;
                    finalResp.insights = resp.insights;
                    return finalResp;
                } catch (IOException e) {
                    logger.error("IO exception while getting AI explain chart",e);
                    AIExplainChartFrontendResponse finalResp = new AIExplainChartFrontendResponse();
                    finalResp.ok = false;
                    finalResp.reason = "Could not get response from AI service: " + ExceptionUtils.getMessageWithCauses(e);
                    return finalResp;
                }
            } finally {
                NDC.pop();
            }
        }
    }
}
