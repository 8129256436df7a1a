/*
 * Runs AI chart suggestion requests as background futures, following the same flow as chart
 * generation but without instruction text. A caller constructs an AIChartSuggestionsFutureThread
 * with the owner, project, usable columns and existing chart. It then passes the thread to
 * startGeneration, which injects the model service and submits it to the future service. When run,
 * compute builds a suggestions query, takes the language from the current Spring locale, asks the
 * model service for suggestions and wraps them in an AIChartSuggestionsResponse. Failures are
 * logged and reported as a response where only ok false is set.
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
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AIChartSuggestionService {
    @Autowired
    private FutureService futureService;
    @Autowired
    private AIChartModelService aiChartModelService;

    /**
     * Instances are taken as returned by generateSuggestions and placed unchanged in the response
     * list.
     */
    public static class Suggestion {
        public static enum SuggestionType {
            DEFAULT,
            CHART_TYPE_RELATED,
            FILTER,
            FORMATTING
        }

        public SuggestionType suggestionType;
        public ChartType type;
        public ChartVariant variant;
        public String suggestion;
    }

    /**
     * aborted is true exactly when the model service returned an empty suggestion list. A failed
     * response carries only ok false, with suggestions and requestId null and no message text.
     */
    @UIModel
    public static class AIChartSuggestionsResponse {
        public boolean ok;
        public boolean aborted;

        public String reasoning;
        public List<Suggestion> suggestions;
        public String requestId;
    }

    /**
     * locale starts as "en" and is replaced by the current locale's language code only when a
     * locale is available.
     */
    public static class AIChartSuggestionsQuery {
        public String previousRequestId;

        String licenseId;
        List<ChartColumnDescriptor> usableColumns;
        ChartDef existingDef;
        boolean telemetryEnabled;
        String locale = "en";
    }

    /**
     * Inputs are fixed at construction. The model service must be injected through
     * setAiChartModelService before the thread runs, or the call in
     * requestAIServerBackendSuggestions fails and yields ok false.
     */
    public static class AIChartSuggestionsFutureThread extends SimpleFutureThread<AIChartSuggestionsResponse> {
        private final GeneralSettingsDAO.GeneralSettings generalSettings;
        private final LicenseStatusService.LicensingStatus licensingStatus;
        private final String projectKey;
        private final String previousRequestId;
        private final List<ColumnSummary.UsableColumn> usableColumns;
        private final ChartDef existingDef;
        private AIChartModelService aiChartModelService;

        public AIChartSuggestionsFutureThread(AuthCtx owner, LicenseStatusService.LicensingStatus licensingStatus, String projectKey, String previousRequestId, List<ColumnSummary.UsableColumn> usableColumns, ChartDef existingDef, GeneralSettingsDAO.GeneralSettings generalSettings) {
            super(owner);
            this.licensingStatus = licensingStatus;
            this.projectKey = projectKey;
            this.previousRequestId = previousRequestId;
            this.usableColumns = usableColumns;
            this.existingDef = existingDef;
            this.generalSettings = generalSettings;
        }

        void setAiChartModelService(AIChartModelService aiChartModelService) {
            this.aiChartModelService = aiChartModelService;
        }

        @Override
        protected AIChartSuggestionsResponse compute() throws Exception {
            // Uses a fixed label because there is no query text. The finally block pops it so the
            // tag does not stay on the thread.
            NDC.push("ai-chartsuggestions");
            try {
                AIChartSuggestionsQuery suggestionsQuery = createSuggestionsQuery();
                return requestAIServerBackendSuggestions(suggestionsQuery);
            } catch (Exception e) {
                // Catches failures while building the query, such as a column type string that
                // matches no AxisDef.Type constant. Unlike the generation path, the failed
                // response carries no message.
                logger.error("Exception while generating AI chart suggestions", e);
                var finalResp = new AIChartSuggestionsResponse();
                finalResp.ok = false;
                return finalResp;
            } finally {
                NDC.pop();
            }
        }

        private AIChartSuggestionsResponse requestAIServerBackendSuggestions(AIChartSuggestionsQuery suggestionsQuery) {
            // Reads Spring's thread-bound locale for the thread running this method. A missing
            // context, or a context without a locale, keeps the default "en".
            LocaleContext localeContext = LocaleContextHolder.getLocaleContext();
            Locale locale = localeContext != null ? localeContext.getLocale() : null;
            try {
                if (locale != null) {
                    // getLanguage keeps only the language part, so a French-France locale gives
                    // "fr".
                    suggestionsQuery.locale = locale.getLanguage();
                }

                var resp = aiChartModelService.generateSuggestions(getOwner(), projectKey, suggestionsQuery.usableColumns, suggestionsQuery.existingDef, suggestionsQuery.locale);
                var finalResp = new AIChartSuggestionsResponse();
                finalResp.ok = true;
                finalResp.requestId = resp.requestId();
                // An empty list is reported as aborted while ok stays true. A null list would
                // throw here and end in the catch below.
                finalResp.aborted = resp.suggestions().isEmpty();
                finalResp.suggestions = resp.suggestions();
                return finalResp;
            } catch (Exception e) {
                // Covers failures from the model call or from reading its result. aborted,
                // requestId and suggestions keep their defaults.
                logger.error("Exception while generating AI chart suggestions", e);
                var finalResp = new AIChartSuggestionsResponse();
                finalResp.ok = false;
                return finalResp;
            }
        }

        /**
         * licenseId is null when there is no license content, and columns become an unmodifiable
         * descriptor list. locale is left at its default here and filled in later by
         * requestAIServerBackendSuggestions.
         */
        private AIChartSuggestionsQuery createSuggestionsQuery() {
            var backendQueryBase = new AIChartSuggestionsQuery();
            backendQueryBase.licenseId = (licensingStatus != null && licensingStatus.licenseContent != null) ? licensingStatus.licenseContent.licenseId : null;
            backendQueryBase.telemetryEnabled = generalSettings.aiDrivenAnalyticsSettings.telemetryEnabled;
            backendQueryBase.usableColumns = usableColumns.stream().map(ChartColumnDescriptor::fromUsableColumn).toList();
            backendQueryBase.previousRequestId = previousRequestId;
            backendQueryBase.existingDef = existingDef;
            return backendQueryBase;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("ai_chart_suggestions", "AI Chart Suggestions");
        }
    }
    /**
     * Injection must come before runFuture so the thread has the service when computation starts.
     * The TypeToken subclass preserves the generic response type at runtime.
     */
    public FutureResponse<AIChartSuggestionsResponse> startGeneration(AIChartSuggestionsFutureThread futureThread) throws Exception {
        futureThread.setAiChartModelService(aiChartModelService);
        return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<AIChartSuggestionsResponse>>() {});
    }

    private static final DKULogger logger = DKULogger.getLogger(AIChartSuggestionService.class);
}
