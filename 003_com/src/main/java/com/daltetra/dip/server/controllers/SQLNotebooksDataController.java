/*
 * Serves the result set of an SQL notebook query cell over HTTP, with each cell addressed by a
 * QueryFullIdentifier built from the project key, notebook id, cell id and query id. Every
 * endpoint first resolves the caller and checks READ_CONF on the project inside a short read
 * transaction, then does the data work after that transaction has closed. Pivots, column
 * summaries, table chunks, CSV samples, detailed column analyses and expression fixes are computed
 * synchronously and written as JSON or returned as the body. Table refresh instead wraps the work
 * in a RefreshTableFutureThread run through FutureService. The two chart assistant endpoints check
 * a feature gate, compute the column summary, and pass its usable columns to an AI generation
 * future.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.ml.prediction.ModelDataUtilsService;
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
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.SQLNotebooksDataService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SQLNotebooksDataController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private SQLNotebooksDataService sqlNotebooksDataService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private ExpressionFixingService expressionFixingService;

    @Autowired
    private ModelDataUtilsService modelDataUtilsService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private AIChartService aiChartService;

    @Autowired
    private AIChartSuggestionService aiChartSuggestionService;

    @Autowired
    private LicenseStatusService licenseStatusService;


    /**
     * The user resolved inside the transaction is kept in a final local, so it can be passed to
     * the pivot service after the transaction closes. The pivot request string is parsed only
     * after the permission check, so an unauthorized caller fails on the check before any parsing
     * happens.
     */
    @AuditNotNeeded
    @RequestMapping("/api/sql-notebooks/get-pivot-response")
    public void getPivotResponse(HttpServletRequest req, HttpServletResponse resp, @RequestParam String request, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid, @RequestParam SerializedShakerScript.ChartsEngine engineType) throws Exception {
        SQLNotebooksDataService.QueryFullIdentifier queryFullIdentifier = buildQueryFullIdentifier(projectKey, notebookId, cellId, qid);
        final AuthCtx user;
        // The read transaction covers only the user lookup and the permission check. The pivot
        // computation runs after the transaction is closed, so it does not hold the transaction
        // open.
        try(Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, queryFullIdentifier.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        PivotTableRequest pivotTableRequest = JSON.parse(request, PivotTableRequest.class);
        writeJSON(resp, sqlNotebooksDataService.getPivotResponse_NT(user, pivotTableRequest, queryFullIdentifier, engineType));
    }

    /**
     * Uses the same authentication and READ_CONF check as the pivot endpoint, then writes the
     * column summary for the requested charts engine as JSON.
     */
    @AuditInline
    @RequestMapping("/api/sql-notebooks/get-columns-summary")
    public void getColumnsSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid, @RequestParam SerializedShakerScript.ChartsEngine engineType) throws Exception {
        SQLNotebooksDataService.QueryFullIdentifier queryFullIdentifier = buildQueryFullIdentifier(projectKey, notebookId, cellId, qid);
        final AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, queryFullIdentifier.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, sqlNotebooksDataService.getColumnSummary_NT(user, queryFullIdentifier, engineType));
    }

    /**
     * Unlike the other endpoints, the display script is parsed before authentication, so malformed
     * script JSON fails before the permission check. The filters parameter is optional and falls
     * back to an empty string when it is absent.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/sql-notebooks/refresh-table", method = RequestMethod.POST)
    public void refreshTable(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid, @RequestParam String displayScript, @RequestParam(value="filters",required = false, defaultValue = "") String filters) throws Exception {
        SerializedShakerScript sss = JSON.parse(displayScript, SerializedShakerScript.class);
        SQLNotebooksDataService.QueryFullIdentifier queryFullIdentifier = buildQueryFullIdentifier(projectKey, notebookId, cellId, qid);
        final AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, queryFullIdentifier.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // The cast is needed because RefreshTableFutureThread takes a DSSAuthCtx. A user object of
        // any other AuthCtx type would fail here with a ClassCastException.
        RefreshTableFutureThread ft = new RefreshTableFutureThread((DSSAuthCtx)user, queryFullIdentifier, sss, JSON.parse(filters, FilterRequest.class));

        // The anonymous TypeToken subclass captures the full generic type
        // FutureResponse<SerializedMemTableV2>, which erasure would otherwise lose for the JSON
        // layer.
        writeJSON(resp, futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<SerializedMemTableV2>>() {}));
    }

    /**
     * The order of steps is: build the identifier, read the general settings, apply the feature
     * gate, authenticate, compute the column summary, and only then start the AI generation
     * future. Because the gate comes before authentication, a disabled assistant is reported to
     * every caller, whether authenticated or not.
     */
    @AuditedCall(value = {"msgType", "sql-chart-ai-generation"})
    @RequestMapping(value = "/api/sql-notebooks/charts-aigeneration", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AIChartService.AIChartGenerationResponse> generateAIChart(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String notebookId,
            @RequestParam String cellId,
            @RequestParam String qid,
            @RequestParam(required = false) ChartDef chartContext,
            @RequestParam String query,
            @RequestParam SerializedShakerScript.ChartsEngine engineType,
            @RequestParam(required = false) String previousRequestId
            ) throws Exception {

        SQLNotebooksDataService.QueryFullIdentifier queryFullIdentifier = buildQueryFullIdentifier(projectKey, notebookId, cellId, qid);
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();

        // Both the global chartAssistant flag and the CHART_ASSISTANT assistant setting must be
        // on. If either one is off, the request is rejected with an UnauthorizedException whose
        // code is "denied".
        if (!FeatureFlags.isEnabled("chartAssistant") || !generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.CHART_ASSISTANT)) {
            throw new UnauthorizedException("Chart Assistant: Feature is not enabled in your Daltetra instance. Contact your instance administrator.", "denied");
        }

        final AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, queryFullIdentifier.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The column summary is computed synchronously before the future starts. Only its
        // usableColumns are handed to the generator, together with the licensing status, the
        // previous request id, the chart context, the user query and the settings.
        ColumnSummary columnSummary = sqlNotebooksDataService.getColumnSummary_NT(user, queryFullIdentifier, engineType);

        return aiChartService.startGeneration(new AIChartService.AIChartGenerationFutureThread(user, licenseStatusService.getLicensingStatus(), projectKey, previousRequestId, columnSummary.usableColumns, chartContext, query, generalSettings));
    }

    /**
     * Mirrors generateAIChart, with the same gate, check and column summary, but takes no
     * free-text query and is marked UserLocaleAware. Note that the constructor below takes its
     * arguments in a different order from the generation thread.
     */
    @AuditedCall(value = {"msgType", "chart-ai-suggestions"})
    @RequestMapping(value = "/api/sql-notebooks/charts-aisuggestions", method = RequestMethod.POST)
    @ResponseBody
    @UserLocaleAware
    public FutureResponse<AIChartSuggestionService.AIChartSuggestionsResponse> generateAIChartSuggestions(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String notebookId,
            @RequestParam String cellId,
            @RequestParam String qid,
            @RequestParam SerializedShakerScript.ChartsEngine engineType,
            @RequestParam(required = false) ChartDef chartContext,
            @RequestParam(required = false) String previousRequestId
    ) throws Exception {

        SQLNotebooksDataService.QueryFullIdentifier queryFullIdentifier = buildQueryFullIdentifier(projectKey, notebookId, cellId, qid);
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();

        if (!FeatureFlags.isEnabled("chartAssistant") || !generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.CHART_ASSISTANT)) {
            throw new UnauthorizedException("Chart Assistant: Feature is not enabled in your Daltetra instance. Contact your instance administrator.", "denied");
        }

        final AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, queryFullIdentifier.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        ColumnSummary columnSummary = sqlNotebooksDataService.getColumnSummary_NT(user, queryFullIdentifier, engineType);

        return aiChartSuggestionService.startGeneration(new AIChartSuggestionService.AIChartSuggestionsFutureThread(user, licenseStatusService.getLicensingStatus(), projectKey, previousRequestId, columnSummary.usableColumns, chartContext, generalSettings));
    }


    /**
     * Declared as an inner class rather than a static one, so execute can reach the outer
     * controller's sqlNotebooksDataService and logger. The result field stays null until execute
     * completes successfully, so getResult returns null both before completion and after a
     * failure.
     */
    private class RefreshTableFutureThread extends FutureThread<SerializedMemTableV2> {
        private final SQLNotebooksDataService.QueryFullIdentifier qfi;
        private final SerializedShakerScript displayScript;
        private final FilterRequest filterRequest;
        private final FuturePayload futurePayload;
        SerializedMemTableV2 result = null;

        public RefreshTableFutureThread(DSSAuthCtx user, SQLNotebooksDataService.QueryFullIdentifier qfi, SerializedShakerScript sss, FilterRequest filterRequest) {
            super(user);
            this.qfi = qfi;
            this.displayScript = sss;
            this.filterRequest = filterRequest;
            // The payload is built once, in the constructor, and the same instance is returned by
            // every getPayload call.
            this.futurePayload = buildFuturePayload(qfi);
        }

        private FuturePayload buildFuturePayload(SQLNotebooksDataService.QueryFullIdentifier queryIdentifier) {

            FuturePayload fp = new FuturePayload();

            // The target names only the notebook's "Sample" part, with no cell id or query id. As
            // a result, refreshes of different cells in the same notebook report the same target.
            fp.targets.add(DSSFuturePayloadUtils.forSQLNotebook(queryIdentifier.projectKey, queryIdentifier.notebookId).withPart("Sample"));
            fp.action = "refresh_query-result-set";
            fp.displayName = "Refreshing query result set";
            return fp;
        }

        @Override
        public SerializedMemTableV2 getResult() {
            return result;
        }

        @Override
        public FuturePayload getPayload() {
            return this.futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0.0;
        }

        public void execute() throws Exception {
            try {
                // This reruns the display script with the filters against the stored query result
                // on the future's thread, not on the request thread.
                MemScriptRunner.TableWithReport twr = sqlNotebooksDataService.getTableWithReportForQueryResult(qfi, filterRequest, displayScript);

                SerializedMemTableV2 serializedMemTable = new SerializedMemTableV2();
                serializedMemTable.fill(twr, displayScript, 64, Integer.MAX_VALUE);
                // The result is assigned only after fill returns. If any exception is thrown, the
                // field stays null.
                result = serializedMemTable;
            } catch (Exception e) {
                // The exception is logged here and then rethrown unchanged, so the future still
                // sees the failure and its original type.
                logger.error("Failed to get table data", e);
                throw e;
            }
        }
    }

    /**
     * Recomputes the full table with its report on every call, like refreshTable, but
     * synchronously, and serializes only the window of rows and columns the caller requests. Here
     * the filters parameter is required, unlike in refreshTable.
     */
    @AuditNotNeeded
    @RequestMapping("/api/sql-notebooks/get-table-chunk")
    public void getTableChunk(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid, @RequestParam String displayScript, @RequestParam int firstRow, @RequestParam int nbRows, @RequestParam int firstCol, @RequestParam int nbCols, @RequestParam String filters) throws Exception {
        SerializedShakerScript sss = JSON.parse(displayScript, SerializedShakerScript.class);
        SQLNotebooksDataService.QueryFullIdentifier queryFullIdentifier = buildQueryFullIdentifier(projectKey, notebookId, cellId, qid);
        // The user is needed here only for the permission check, so it is not kept after the
        // transaction closes.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, queryFullIdentifier.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        MemScriptRunner.TableWithReport twr = sqlNotebooksDataService.getTableWithReportForQueryResult(queryFullIdentifier, JSON.parse(filters, FilterRequest.class), sss);

        SerializedTableChunk res = new SerializedTableChunk(firstRow, nbRows, firstCol, nbCols);
        // Display options are derived from the same shaker script that produced the table, so the
        // chunk is formatted consistently with it.
        res.fill(twr.table, twr.filters, SerializedTableChunk.DisplayOptions.fromShakerScript(sss));

        writeJSON(resp, res);
    }

    /**
     * The script and the filters are bound by Spring's request parameter conversion instead of by
     * explicit JSON.parse calls.
     */
    @AuditNotNeeded
    @RequestMapping("/api/sql-notebooks/get-sample-as-csv")
    @ResponseBody
    public MemTable.TableString getSampleAsCSV(
            HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid,
            @RequestParam("displayScript") SerializedShakerScript script,
            @RequestParam FilterRequest filters)
            throws Exception {

        SQLNotebooksDataService.QueryFullIdentifier queryFullIdentifier = buildQueryFullIdentifier(projectKey, notebookId, cellId, qid);

        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, queryFullIdentifier.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // After the project permission check, this extra static check must also pass, inside
            // the same transaction, before any table data is read.
            SQLNotebooksDataService.checkCanGetSampleAsCSV();
        }

        MemScriptRunner.TableWithReport tableWithReport = sqlNotebooksDataService.getTableWithReportForQueryResult(queryFullIdentifier, filters, script);

        // The size cap comes from the property
        // dku.exports.maxBytesSQLNotebookCopyResultToClipboard and defaults to 100 * 1024 * 1024 =
        // 104,857,600 when the property is unset. The script's column selection and the report's
        // filters are also applied to the CSV output.
        return tableWithReport.table.toCSV(DKUApp.getProperty("dku.exports.maxBytesSQLNotebookCopyResultToClipboard", 100 * 1024 * 1024), script.columnsSelection, tableWithReport.filters);
    }

    /**
     * Here the data parameter carries the shaker script as JSON. It is parsed only after the
     * permission check, and it is passed with the column name and alphanumMaxResults to the
     * service.
     */
    @AuditNotNeeded
    @RequestMapping("/api/sql-notebooks/detailed-column-analysis")
    public void detailedColumnAnalysis(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid, @RequestParam String data, @RequestParam String column, @RequestParam int alphanumMaxResults) throws Exception {
        SQLNotebooksDataService.QueryFullIdentifier queryFullIdentifier = buildQueryFullIdentifier(projectKey, notebookId, cellId, qid);
        try(Transaction t =  transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, queryFullIdentifier.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        writeJSON(resp, sqlNotebooksDataService.getDetailedColumnAnalysis(queryFullIdentifier, ss, column, alphanumMaxResults));
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/sql-notebooks/fix-expression", method = RequestMethod.POST)
    public void fixExpression(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid,
            @RequestParam String expression,
            @RequestParam String fixName
    ) throws Exception {
        SQLNotebooksDataService.QueryFullIdentifier queryFullIdentifier = buildQueryFullIdentifier(projectKey, notebookId, cellId, qid);
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, queryFullIdentifier.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // The columns factory is built from the query result, which gives the fixer the columns
        // actually available in that result set. The fixed expression string is written back as
        // JSON.
        LinoColumnFactory columnsFactory = sqlNotebooksDataService.getColumnsFactory(queryFullIdentifier);
        String fixedExpression = expressionFixingService.fixExpression(expression, fixName, queryFullIdentifier.projectKey, columnsFactory);
        writeJSON(resp, fixedExpression);
    }

    /**
     * This only groups the four request values into an identifier; it does not validate them.
     */
    private static SQLNotebooksDataService.QueryFullIdentifier buildQueryFullIdentifier(String projectKey, String notebookId, String cellId, String qid) {
        return new SQLNotebooksDataService.QueryFullIdentifier(projectKey, notebookId, cellId, qid);
    }
}
