/*
 * Runs AI chart generation as a background future. A caller builds an
 * AIChartGenerationFutureThread with the owner, project, usable columns, existing chart and
 * instruction text, then passes it to startGeneration. startGeneration injects the model service
 * and submits the thread to the future service. When the future runs, compute builds a query
 * object from the thread's fields, calls the model service's generateChart and maps its result
 * into an AIChartGenerationResponse. Exceptions raised on that path are logged and come back as a
 * response with ok false and one user-facing message.
 */
package com.daltetra.dip.charts.ai;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIChartService {
    @Autowired
    private FutureService futureService;
    @Autowired
    private AIChartModelService aiChartModelService;

    /**
     * On success, ok is true, requestId and aborted come from the model service, and messages
     * holds exactly one entry. On failure, only ok false and one message are set.
     */
    @UIModel
    public static class AIChartGenerationResponse {
        public boolean ok;
        public boolean aborted;
        public ChartDef chartDef;
        public String reasoning;
        public String requestId;
        public List<String> messages;
    }

    /**
     * Built fresh for each run by createGenerationQuery, with columns converted to
     * ChartColumnDescriptor. licenseId is null when no license content is known.
     */
    public static class AIChartGenerationQuery {
        public String previousRequestId;

        String licenseId;
        String query;
        List<ChartColumnDescriptor> usableColumns;
        ChartDef existingDef;
        boolean telemetryEnabled;
    }

    /**
     * All inputs are fixed at construction, and compute works only from them and the owner handed
     * to the superclass. aiChartModelService is not set by the constructor and must be injected
     * before the thread runs.
     */
    public static class AIChartGenerationFutureThread extends SimpleFutureThread<AIChartGenerationResponse> {
        private final GeneralSettingsDAO.GeneralSettings generalSettings;
        private final LicenseStatusService.LicensingStatus licensingStatus;
        private final String projectKey;
        private final String previousRequestId;
        private final List<ColumnSummary.UsableColumn> usableColumns;
        private final ChartDef existingDef;
        private final String query;
        private AIChartModelService aiChartModelService;

        public AIChartGenerationFutureThread(AuthCtx owner, LicenseStatusService.LicensingStatus licensingStatus, String projectKey, String previousRequestId, List<ColumnSummary.UsableColumn> usableColumns, ChartDef existingDef, String query, GeneralSettingsDAO.GeneralSettings generalSettings) {
            super(owner);
            this.licensingStatus = licensingStatus;
            this.projectKey = projectKey;
            this.previousRequestId = previousRequestId;
            this.usableColumns = usableColumns;
            this.existingDef = existingDef;
            this.query = query;
            this.generalSettings = generalSettings;
        }

        /**
         * Package-private so startGeneration can inject the Spring-managed service. If it is left
         * unset, the generateChart call fails on a null reference and yields the "Error while
         * generating the chart" response.
         */
        void setAiChartModelService(AIChartModelService aiChartModelService) {
            this.aiChartModelService = aiChartModelService;
        }

        @Override
        protected AIChartGenerationResponse compute() throws Exception {
            // Tags this thread's log lines with the instruction text. The finally block pops the
            // tag so it does not stay on the thread after the computation ends.
            NDC.push("ai-chartgeneration: " + query);
            try {
                AIChartGenerationQuery generationQuery = createGenerationQuery();
                return requestAIServerBackendAndProcessResponseForSqlQuery(generationQuery);
            } catch (Exception e) {
                // Reached when building the query fails, for example when a column type string
                // matches no AxisDef.Type constant. Failures inside the model call are handled in
                // the called method with a different message.
                return handleFailedRequestFromAIServer(e, "Unfortunately, AI was not able to suggest a chart from your instructions. You may want to update them and try again");
            } finally {
                NDC.pop();
            }
        }

        private AIChartGenerationResponse requestAIServerBackendAndProcessResponseForSqlQuery(AIChartGenerationQuery generationQuery) {
            try {
                var resp = aiChartModelService.generateChart(getOwner(), projectKey, generationQuery.usableColumns, generationQuery.query, generationQuery.existingDef);
                var finalResp = new AIChartGenerationResponse();
                finalResp.ok = true;
                finalResp.requestId = resp.requestId();
                finalResp.aborted = resp.aborted();

                // A missing chart definition leaves chartDef null while ok stays true, so ok alone
                // does not mean a chart was produced.
                if (resp.chartDef() != null) {
                    finalResp.chartDef = JSON.parse(resp.chartDef(), ChartDef.class);
                }

                // defaultString turns a null message into an empty string, so on success messages
                // always has one non-null element.
                finalResp.messages = Collections.singletonList(StringUtils.defaultString(resp.message()));
                return finalResp;
            } catch (Exception e) {
                return handleFailedRequestFromAIServer(e, "Error while generating the chart");
            }
        }

        /**
         * Shared failure path: it logs the exception with its stack trace and returns ok false
         * with the given text as the only message. aborted stays false, and chartDef and requestId
         * stay null.
         */
        private AIChartGenerationResponse handleFailedRequestFromAIServer(Exception e, String message) {
            logger.error("Exception while generating AI chart", e);
            var finalResp = new AIChartGenerationResponse();
            finalResp.ok = false;
            finalResp.messages = List.of(message);
            return finalResp;
        }

        /**
         * usableColumns must be non-null. The stream's toList result is unmodifiable. For example,
         * a null licensingStatus or null licenseContent gives a null licenseId.
         */
        private AIChartGenerationQuery createGenerationQuery() {
            var backendQueryBase = new AIChartGenerationQuery();
            backendQueryBase.licenseId = (licensingStatus != null && licensingStatus.licenseContent != null) ? licensingStatus.licenseContent.licenseId : null;
            backendQueryBase.telemetryEnabled = generalSettings.aiDrivenAnalyticsSettings.telemetryEnabled;
            backendQueryBase.query = query;
            backendQueryBase.usableColumns = usableColumns.stream().map(ChartColumnDescriptor::fromUsableColumn).toList();
            backendQueryBase.previousRequestId = previousRequestId;
            backendQueryBase.existingDef = existingDef;
            return backendQueryBase;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("ai_chart_generation", "AI Chart Generation");
        }
    }
    /**
     * The service is injected before runFuture, so the thread already has it when computation
     * starts. The anonymous TypeToken subclass keeps the full generic response type available at
     * runtime.
     */
    public FutureResponse<AIChartGenerationResponse> startGeneration(AIChartGenerationFutureThread futureThread) throws Exception {
        futureThread.setAiChartModelService(aiChartModelService);
        return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<AIChartGenerationResponse>>() {});
    }

    private static final DKULogger logger = DKULogger.getLogger(AIChartService.class);
}
