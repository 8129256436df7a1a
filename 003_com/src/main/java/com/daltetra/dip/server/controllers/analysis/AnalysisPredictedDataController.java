/*
 * Serves the HTTP endpoints behind a model's predicted-data view. They cover refreshing the
 * predicted table as a background future, fetching table chunks, exporting a CSV sample, paging
 * image predictions, column analysis, pivot chart data, chart-assistant requests and expression
 * fixing. Nearly every endpoint follows the same order: parse the model id, open a read
 * transaction only to resolve the user and check project permission, close it, then do the data
 * work. The table endpoints each call predictedDataService.getUncachedFiltered_NT themselves with
 * the script and filters they receive, so chunk and CSV requests never read the table held by a
 * refresh future.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.DeephubImagesDataService;
import com.daltetra.dip.analysis.ml.prediction.PredictedDataService;
import com.daltetra.dip.analysis.ml.prediction.PredictionPivotTablesService;
import com.daltetra.dip.charts.ai.AIChartService;
import com.daltetra.dip.charts.ai.AIChartSuggestionService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.expressions.ExpressionFixingService;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.i18n.UserLocaleAware;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.pivot.backend.dss.aggregators.LinoColumnFactory;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AnalysisPredictedDataController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;


    @Autowired
    private UIAuthService authService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private PredictedDataService predictedDataService;

    @Autowired
    private DeephubImagesDataService deephubImagesDataService;

    @Autowired
    private PredictionPivotTablesService predictionPivotTablesService;

    @Autowired
    private ExpressionFixingService expressionFixingService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private AIChartService aiChartService;

    @Autowired
    private AIChartSuggestionService aiChartSuggestionService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Describes the refresh future to the future service: action "refresh_predicted", a single
     * target built from the model id with the "predicted" part, and a display name. It is public
     * and static, so it needs no controller instance.
     */
    public static FuturePayload buildFuturePayload(FullModelId fmi) {
        FuturePayload fp = new FuturePayload();
        fp.action = "refresh_predicted";
        fp.targets.add(DSSFuturePayloadUtils.forFMI(fmi).withPart("predicted"));
        fp.displayName = "Refreshing predicted values table";
        return fp;
    }

    /**
     * An inner, non-static class, so execute can reach the controller's predictedDataService and
     * logger. It runs under the user given to the constructor. The future service reads getResult
     * and getPayload, and execute fills the result in place.
     */
    class RefreshTableFutureThread extends FutureThread<SerializedMemTableV2> {
        final FullModelId fmi;
        final SerializedShakerScript displayScript;
        final FilterRequest frequest;
        final boolean allowCache;
        final FuturePayload futurePayload;

        /**
         * Created at construction, so getResult never returns null: before execute completes, or
         * if it throws, callers get this empty table.
         */
        SerializedMemTableV2 result = new SerializedMemTableV2();

        public RefreshTableFutureThread(DSSAuthCtx user, boolean allowCache, FullModelId fmi, SerializedShakerScript sss, FilterRequest filterRequest) {
            super(user);
            this.allowCache = allowCache;
            this.fmi = fmi;
            this.displayScript = sss;
            this.frequest = filterRequest;
            // Built once here, so every getPayload call returns the same payload instance for this
            // future.
            this.futurePayload = buildFuturePayload(fmi);
        }

        @Override
        public SerializedMemTableV2 getResult() {
            return result;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        public void execute() throws Exception {
            // Tags log output from this thread with the model id; the finally block pops it on
            // both success and failure, keeping the NDC stack balanced.
            NDC.push("refresh-pml-table: " + fmi);
            try {
                    // Builds the filtered table and its report from the display script and filter
                    // request, then serializes it into result together with the script.
                    MemScriptRunner.TableWithReport twr = predictedDataService.getUncachedFiltered_NT(fmi, displayScript, frequest);
                    result.fill(twr, displayScript, 64, 32);
            } catch(Exception e) {
                // Logs here and rethrows, so the failure still propagates out of execute to
                // whatever runs the future.
                logger.error("Failed to get table data",e);
                throw e;
            } finally {
                NDC.pop();
            }
        }
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/analysis/predicted/refresh-table")
    public void refreshTable(final HttpServletRequest req, final HttpServletResponse resp,
            @RequestParam String fullModelId,
            @RequestParam String displayScript,
            @RequestParam(value = "allowCache", required=false, defaultValue="false") boolean allowCache,
            @RequestParam(value = "filters", required=false, defaultValue = "") String filters)
            throws Exception {

        // Both inputs are parsed before the transaction opens, so a malformed model id or script
        // JSON fails before any user lookup or permission check.
        FullModelId fmi = FullModelId.parse(fullModelId);
        SerializedShakerScript sss = JSON.parse(displayScript, SerializedShakerScript.class);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // Permission is checked on the analysis project key from the model's task location;
            // most other endpoints here use fmi.getProjectKey() instead.
            projectsService.checkPerm(user, fmi.getTaskLoc().analysisProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The cast requires the resolved AuthCtx to be a DSSAuthCtx, or it throws
            // ClassCastException. The filters string is parsed into a FilterRequest here, inside
            // the transaction.
            RefreshTableFutureThread ft = new RefreshTableFutureThread((DSSAuthCtx) user, allowCache, fmi, sss, JSON.parse(filters, FilterRequest.class));
            // The Gson TypeToken carries the generic type FutureResponse<SerializedMemTableV2>,
            // which plain class literals cannot express, to runFuture. The future's response is
            // written back as JSON.
            writeJSON(resp, futureService.runFuture(ft, 2000L, new TypeToken<FutureResponse<SerializedMemTableV2>>(){}));
        }
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/analysis/predicted/get-table-chunk")
    public void getTableChunk(final HttpServletRequest req, final HttpServletResponse resp,
            @RequestParam String fullModelId,
            @RequestParam String displayScript,
            @RequestParam int firstRow,
            @RequestParam int nbRows,
            @RequestParam int firstCol,
            @RequestParam int nbCols,
            @RequestParam String filters
    ) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        SerializedShakerScript sss = JSON.parse(displayScript, SerializedShakerScript.class);

        // This transaction spans only the user lookup and permission check; it closes before the
        // table is computed below.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, fmi.getTaskLoc().analysisProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        MemScriptRunner.TableWithReport twr = predictedDataService.getUncachedFiltered_NT(fmi, sss, JSON.parse(filters, FilterRequest.class));

        // The chunk is the window of nbRows rows starting at firstRow and nbCols columns starting
        // at firstCol. It is filled from the freshly computed table, the filters in its report,
        // and the script's coloring and column selection.
        SerializedTableChunk stc = new SerializedTableChunk(firstRow, nbRows, firstCol, nbCols);
        stc.fill(twr.table, twr.filters, sss.coloring, sss.columnsSelection);
        writeJSON(resp, stc);
    }

    @RequestMapping(value = "/api/analysis/predicted/get-sample-as-csv")
    @ResponseBody
    @AuditNotNeeded
    public MemTable.TableString getSampleAsCSV(HttpServletRequest req, @RequestParam String fullModelId, @RequestParam("displayScript") SerializedShakerScript script, @RequestParam FilterRequest filters) throws Exception {
        FullModelId modelId = FullModelId.parse(fullModelId);

        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, modelId.getTaskLoc().analysisProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // A separate gate for CSV export, checked inside the transaction after the project
            // permission.
            DataService.checkCanGetSampleAsCSV();
        }

        MemScriptRunner.TableWithReport tableWithReport = predictedDataService.getUncachedFiltered_NT(modelId, script, filters);

        // Byte limit for the export, read from a property with a fallback of 100 * 1024 * 1024 =
        // 104,857,600 bytes. It is passed to toCSV with the script's column selection and the
        // report's filters.
        int maxBytes = DKUApp.getProperty("dku.exports.maxBytesCopySampleToClipboard", 100 * 1024 * 1024);
        return tableWithReport.table.toCSV(maxBytes, script.columnsSelection, tableWithReport.filters);
    }

    /**
     * Audited with the model id filled in from the request. Both image endpoints below log under
     * the same msgType.
     */
    @AuditedCall({"msgType", "predicted-refresh-images-feed-data", "fullModelId", "${fullModelId}"})
    @RequestMapping("api/analysis/predicted/refresh-images-data-sample")
    public void refreshPredictedImages(final HttpServletRequest req, final HttpServletResponse resp,
                                 @RequestParam String fullModelId, @RequestParam int nbRows,
                                 @RequestParam(required = false) DeephubImagesDataService.ComputerVisionPredictedFilter filters) throws Exception {

        // Permission here uses the model's own project key. The optional filters may be null and
        // are forwarded unchanged.
        FullModelId fmi = FullModelId.parse(fullModelId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        SerializedMemTableV2 smt = deephubImagesDataService.refreshPredictedImagesDataSample(fmi, filters, nbRows);
        writeJSON(resp, smt);
    }

    @AuditedCall({"msgType", "predicted-refresh-images-feed-data", "fullModelId", "${fullModelId}"})
    @RequestMapping("api/analysis/predicted/get-images-data-chunk")
    public void getPredictedImagesChunk(final HttpServletRequest req, final HttpServletResponse resp,
                                          @RequestParam String fullModelId, @RequestParam int firstRow,
                                          @RequestParam(required = false) Integer nbRows,
                                          @RequestParam(required = false) DeephubImagesDataService.ComputerVisionPredictedFilter filters) throws Exception {

        // nbRows is an optional Integer, so it may reach the images service as null, along with
        // possibly null filters.
        FullModelId fmi = FullModelId.parse(fullModelId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        SerializedTableChunk stc = deephubImagesDataService.getPredictedImagesDataChunk(fmi, firstRow, nbRows, filters);
        writeJSON(resp, stc);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/analysis/predicted/detailed-column-analysis")
    public void detailedColumnAnalysis(final HttpServletRequest req, final HttpServletResponse resp,
            @RequestParam String fullModelId,
            @RequestParam String data,
            @RequestParam String column,
            @RequestParam int alphanumMaxResults)
            throws Exception {

        // The script's contextProjectKey is overwritten with the model's project before the
        // permission checks, so both the script-code check and the column analysis see that
        // project.
        FullModelId fmi = FullModelId.parse(fullModelId);
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        ss.contextProjectKey = fmi.getProjectKey();

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Beyond READ_CONF, the parsed script itself is checked against the user's rights to
            // run script code.
            ShakerUtils.checkScriptCodePermission(user, ss);
        }

        writeJSON(resp, predictedDataService.getDetailedColumnAnalysis(fmi, ss, column, alphanumMaxResults));
    }

    @AuditNotNeeded
    @RequestMapping("/api/analysis/predicted/charts-get-columns-summary")
    public void predictedChartsGetColumnSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId)
            throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        try (Transaction t = transactionService.beginRead()) {
            // Uses the checkPerm overload that takes the request; no user object is resolved in
            // this endpoint.
            projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        ColumnSummary columnSummary = predictionPivotTablesService.getColumnSummary_NT(fmi);
        writeJSON(resp, columnSummary);
    }

    @AuditNotNeeded
    @RequestMapping("/api/analysis/predicted/charts-get-pivot-response")
    public void predictedChartsGetPivotResponse(final HttpServletRequest req, final HttpServletResponse resp,
            @RequestParam String fullModelId,
            @RequestParam String request,
                                                @RequestParam String requestedSampleId)
            throws Exception {

        // Pushed before parsing, so the outer finally pops it even when parsing, the permission
        // check or the pivot computation throws.
        NDC.push("pivot-" + fullModelId);
        try {
            FullModelId fmi = FullModelId.parse(fullModelId);
            AuthCtx user;
            // Permission is checked before the user is fetched, both inside the transaction. The
            // user captured here is passed to the pivot service after the transaction closes.
            try (Transaction t = transactionService.beginRead()) {
                projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                user = authService.getMandatoryUser(req);
            }
            // The pivot request JSON is parsed only after access has been granted.
            PivotTableRequest preq = JSON.parse(request, PivotTableRequest.class);
            writeJSON(resp, predictionPivotTablesService.getResponse_NT(preq, fmi, user));
        } finally {
            NDC.pop();
        }
    }

    @AuditedCall({"msgType", "chart-ai-generation"})
    @RequestMapping(value = "/api/analysis/predicted/charts-aigeneration", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AIChartService.AIChartGenerationResponse> generateAIChart(final HttpServletRequest req,
                                                                     final HttpServletResponse resp,
                                                                     @RequestParam String fullModelId,
                                                                     @RequestParam(required = false) ChartDef chartContext,
                                                                     @RequestParam String query,
                                                                     @RequestParam(required = false) String previousRequestId) throws Exception {

        // Settings are read outside any transaction. The chart assistant needs both the
        // "chartAssistant" feature flag and the assistant enabled in settings; if either is off,
        // the request fails before the model id is parsed. The same settings object is handed to
        // the generation thread below.
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
        if (!FeatureFlags.isEnabled("chartAssistant") || !generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.CHART_ASSISTANT)) {
            throw new UnauthorizedException("Chart Assistant: Feature is not enabled in your Daltetra instance. Contact your instance administrator.", "denied");
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // Only the summary's usable columns are given to the generator, together with the optional
        // chart context and previous request id, both possibly null. The returned FutureResponse
        // is serialized through @ResponseBody.
        ColumnSummary columnSummary = predictionPivotTablesService.getColumnSummary_NT(fmi);
        String projectKey = "";
        return aiChartService.startGeneration(new AIChartService.AIChartGenerationFutureThread(authCtx, licenseStatusService.getLicensingStatus(), projectKey, previousRequestId, columnSummary.usableColumns, chartContext, query, generalSettings));
    }

    @AuditedCall({"msgType", "chart-ai-suggestions"})
    @RequestMapping(value = "/api/analysis/predicted/chart-aisuggestions", method = RequestMethod.POST)
    @ResponseBody
    @UserLocaleAware
    public FutureResponse<AIChartSuggestionService.AIChartSuggestionsResponse> generateAIChartSuggestions(final HttpServletRequest req,
                                                                                 final HttpServletResponse resp,
                                                                                 @RequestParam String fullModelId,
                                                                                 @RequestParam(required = false) ChartDef chartContext,
                                                                                 @RequestParam(required = false) String previousRequestId) throws Exception {

        // Same gate as generateAIChart. This variant takes no user query and builds suggestions
        // from the columns and optional chart context.
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
        if (!FeatureFlags.isEnabled("chartAssistant") || !generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.CHART_ASSISTANT)) {
            throw new UnauthorizedException("Chart Assistant: Feature is not enabled in your Daltetra instance. Contact your instance administrator.", "denied");
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        ColumnSummary columnSummary = predictionPivotTablesService.getColumnSummary_NT(fmi);
        String projectKey = "";
        return aiChartSuggestionService.startGeneration(new AIChartSuggestionService.AIChartSuggestionsFutureThread(authCtx, licenseStatusService.getLicensingStatus(), projectKey, previousRequestId, columnSummary.usableColumns, chartContext, generalSettings));
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/analysis/predicted/fix-expression")
    public void fixExpression(final HttpServletRequest req, final HttpServletResponse resp,
                              String fullModelId, String expression, String fixName) throws Exception {

        FullModelId fmi = FullModelId.parse(fullModelId);
        try (Transaction t = transactionService.beginRead()) {
            // The returned user is not used; the permission check that follows uses the request
            // overload.
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // The columns factory for this model gives the fixing service the columns an expression
        // can refer to. The fixed expression is written back as a JSON string.
        LinoColumnFactory columnsFactory = predictionPivotTablesService.getColumnsFactory(fmi);

        String fixedExpression = expressionFixingService.fixExpression(expression, fixName, fmi.getProjectKey(), columnsFactory);

        writeJSON(resp, fixedExpression);
    }

    /**
     * Shared by the controller and by RefreshTableFutureThread's error logging.
     */
    private final static Logger logger = Logger.getLogger("dku.analysis");
}
