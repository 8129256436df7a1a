/*
 * Serves the HTTP endpoints for model comparisons: it lists comparable items for a project,
 * returns their details, and serves a filtered sample table built from a set of model evaluations
 * as a schema, a background refresh, row/column chunks, CSV text or a per-column analysis. Every
 * endpoint first parses its ids or script, then opens a read transaction only long enough to
 * identify the user and check permissions, and does the heavy work after that transaction has
 * closed. The refresh endpoint runs RefreshTableFutureThread through the future service. The
 * chunk, CSV and analysis endpoints each call the sample data service themselves and do not read a
 * stored refresh result.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.ModelComparisonSampleDataService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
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
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ModelComparisonsController extends DIPInternalControllerBase {

    @Autowired
    private ModelComparisonsService modelComparisonsService;
    @Autowired

    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ModelComparisonSampleDataService modelComparisonSampleDataService;

    @Autowired
    private FutureService futureService;

    /**
     * Response body of browseComparableItems. infoMessages is handed to the service so it can add
     * messages while listing, and comparableModelItems is replaced by the service's returned list.
     */
    public static class BrowseableComparables {
        public List<ModelComparisonsService.ComparableModelItem> comparableModelItems = Lists.newArrayList();
        public InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
    }

    /**
     * Upper bound passed to the listing service when the property below is not set, so with no
     * configuration at most 1000 is requested.
     */
    public static final int DEFAULT_MAX_COMPARABLE_LIST_LENGTH = 1000;
    public static final String DKU_MAX_COMPARABLE_LIST_LENGTH = "dku.max.comparable_list.length";

    @AuditedCall({"msgType", "modelcomparisons-browse-comparables", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/modelcomparisons/browse-comparables", method = RequestMethod.GET)
    public @ResponseBody BrowseableComparables browseComparableItems(HttpServletRequest req,
                                                                     @RequestParam String projectKey,
                                                                     @RequestParam(required = false) ModelComparisonsService.MELikesSource source,
                                                                     @RequestParam(required = false) ModelComparison.ModelTaskType modelTaskType,
                                                                     @RequestParam(required = false) List<String> versions) throws Exception {
        // The transaction only covers the user lookup and the READ_CONF check. A failed check
        // throws before any listing starts, and the listing itself runs after the transaction has
        // closed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        BrowseableComparables ret = new BrowseableComparables();

        int maxComparables = DKUApp.getProperty(DKU_MAX_COMPARABLE_LIST_LENGTH, DEFAULT_MAX_COMPARABLE_LIST_LENGTH);

        // A missing source is passed on as null, not as an empty list. A given source is wrapped
        // in a one-element immutable list.
        ret.comparableModelItems = modelComparisonsService.listFilteredComparableItems(projectKey,
                source == null ? null : ImmutableList.of(source),
                modelTaskType, true, versions,
                ret.infoMessages, maxComparables);

        return ret;
    }

    @AuditedCall({"msgType", "modelcomparisons-get-models-details", "fullIds", "${fullIds}"})
    @RequestMapping(value = "/api/modelcomparisons/get-details", method = RequestMethod.POST)
    public @ResponseBody List<ModelComparisonsService.AbstractComparableItemDetails> getModelDetails(
            HttpServletRequest req,
            @RequestParam List<String> fullIds) throws Exception {
        // Ids are parsed before any permission check, so a malformed id fails the request before
        // the user is looked up.
        final List<ModelLikeId> modelLikeIds = fullIds.stream().map(fullId -> ModelLikeId.parse(fullId, null)).collect(Collectors.toList());

        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            for (ModelLikeId modelLikeId : modelLikeIds) {
                // Doctor models are checked as saved models and every other model-like type as a
                // model evaluation store. Each id is checked in turn, so the first id the user
                // cannot read aborts the whole request.
                final ITaggingService.TaggableType taggableType = modelLikeId.getModelLikeType() == ModelLikeId.ModelLikeType.DOCTOR_MODEL
                        ? ITaggingService.TaggableType.SAVED_MODEL : ITaggingService.TaggableType.MODEL_EVALUATION_STORE;
                // The project key is passed both as the owning project of the referenced store and
                // as the project in whose context the dashboard read permission is checked.
                final SmartObjectRef smartObjectRef = SmartObjectRef.fromResolved(taggableType, modelLikeId.getProjectKey(), modelLikeId.getUnderlyingStore().id, modelLikeId.getProjectKey());
                projectsService.failIfNoDashboardReadPermission(authCtx, smartObjectRef, modelLikeId.getProjectKey()) ;
            }
        }

        // Details are fetched only after every id has passed its check and the read transaction is
        // closed.
        return modelComparisonsService.getComparableItemDetails_NT(modelLikeIds);
    }

    /**
     * Describes the refresh job to the future service: a fixed action name and display name, with
     * one target that points at the "sample" part of the given model evaluations. The thread's
     * constructor calls it once per refresh.
     */
    public static FuturePayload buildFuturePayload(List<FullModelEvaluationId> fmeIds) {
        FuturePayload fp = new FuturePayload();
        fp.action = "refresh_model_comparison_sample";
        fp.targets.add(DSSFuturePayloadUtils.forFMEs(fmeIds).withPart("sample"));
        fp.displayName = "Refreshing model comparison sample values table";
        return fp;
    }

    /**
     * Two renderings of the same filtered table, returned together as the future's result so the
     * client can show either one.
     */
    static class ModelComparisonSampleResult {
        // Table with only first selected columns
        final SerializedMemTableV2 tableWithSelectedColumns = new SerializedMemTableV2();
        // Table with all columns
        final SerializedMemTableV2 fullTable = new SerializedMemTableV2();
    }

    /**
     * Chunk counterpart of ModelComparisonSampleResult. Both chunks cover the same rows, but one
     * uses the requested column window and the other all initial columns.
     */
    static class ModelComparisonChunkResult {
        // Table with only first selected columns
        SerializedTableChunk chunkWithSelectedColumns;

        // Table with all columns
        SerializedTableChunk fullChunk;
    }

    /**
     * Inner class so execute can reach the controller's sample data service and logger. getResult
     * hands back the result object that execute fills in place.
     */
    class RefreshTableFutureThread extends FutureThread<ModelComparisonSampleResult> {
        final String projectKey;
        final String modelComparisonId;
        final List<FullModelEvaluationId> fmeIds;
        final SerializedShakerScript displayScript;
        final FilterRequest frequest;
        final FuturePayload futurePayload;
        ModelComparisonSampleResult result = new ModelComparisonSampleResult();

        public RefreshTableFutureThread(DSSAuthCtx user, String projectKey, String modelComparisonId, List<FullModelEvaluationId> fmeIds, SerializedShakerScript sss, FilterRequest filterRequest) {
            super(user);
            this.projectKey = projectKey;
            this.modelComparisonId = modelComparisonId;
            this.fmeIds = fmeIds;
            this.displayScript = sss;
            this.frequest = filterRequest;
            this.futurePayload = buildFuturePayload(fmeIds);
        }

        @Override
        public ModelComparisonSampleResult getResult() {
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

        @Override
        public void execute() throws Exception {
            // The full id list goes into the log line, while the diagnostic context gets only its
            // MD5 hex digest, so the context stays the same length however many ids are compared.
            final String fmeIdsJoined = fmeIds.stream().map(FullModelEvaluationId::toString).collect(Collectors.joining(", "));
            NDC.push("refresh-sample-table: " + modelComparisonId + ", model evaluations :" +
                DigestUtils.md5Hex(fmeIdsJoined));
            logger.info("FME Ids : " + fmeIdsJoined);
            try {
                // Builds the filtered table once. Both renderings below are produced from this one
                // table.
                MemScriptRunner.TableWithReport twr = modelComparisonSampleDataService.getUncachedFiltered_NT(projectKey, modelComparisonId, fmeIds, displayScript, frequest);
                // The first fill uses the script's own column selection, so it must run before the
                // mode is changed on the next line.
                result.tableWithSelectedColumns.fill(twr, displayScript, 64, 32);
                // This changes the shared displayScript object itself. Every later use of it in
                // this thread sees mode ALL, and the second fill passes Integer.MAX_VALUE where
                // the first passed 32.
                displayScript.columnsSelection.mode = SerializedShakerScript.DisplayedColumnsMode.ALL;
                result.fullTable.fill(twr, displayScript, 64, Integer.MAX_VALUE);
            } catch (Exception e) {
                logger.error("Failed to get table data", e);
                throw e;
            } finally {
                // Popped in finally so the diagnostic context stack is unwound whether the fill
                // succeeds or throws.
                NDC.pop();
            }
        }
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/modelcomparisons/llm/sample/get-schema", method = RequestMethod.POST)
    public @ResponseBody Schema getSampleSchema(HttpServletRequest req,
                                                @RequestParam String projectKey,
                                                @RequestParam List<String> fmeIds) throws Exception {
        // Parsing happens before the permission check, so a malformed id fails first. The schema
        // is computed after the transaction closes.
        final List<FullModelEvaluationId> parsedFmes = fmeIds.stream().map(FullModelEvaluationId::parse).collect(Collectors.toList());
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return modelComparisonSampleDataService.getSampleSchema(parsedFmes);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/modelcomparisons/llm/sample/refresh-table", method = RequestMethod.POST)
    public void refreshTable(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String modelComparisonId,
            @RequestParam List<String> fmeIds,
            @RequestParam String displayScript,
            @RequestParam(value = "filters", required = false, defaultValue = "") String filters
    ) throws Exception {
        final List<FullModelEvaluationId> parsedFmeIds = fmeIds.stream().map(FullModelEvaluationId::parse).collect(Collectors.toList());
        // The script must be parsed before the transaction, because checkScriptCodePermission
        // below inspects it.
        SerializedShakerScript sss = JSON.parse(displayScript, SerializedShakerScript.class);
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Besides project READ_CONF, the user must be allowed to run whatever code the display
            // script contains.
            ShakerUtils.checkScriptCodePermission(user, sss);
        }

        // The cast requires the authenticated user to be a DSSAuthCtx, and a non-matching context
        // fails here with a ClassCastException. The filters string is parsed at this point, after
        // the permission checks.
        RefreshTableFutureThread ft = new RefreshTableFutureThread((DSSAuthCtx) user, projectKey, modelComparisonId, parsedFmeIds, sss, JSON.parse(filters, FilterRequest.class));
        // The TypeToken keeps the generic FutureResponse<ModelComparisonSampleResult> type for
        // serialization. The response is written directly, not through @ResponseBody.
        writeJSON(resp, futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<ModelComparisonSampleResult>>() {}));
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/modelcomparisons/llm/sample/get-table-chunk")
    public void getTableChunk(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String modelComparisonId,
                              @RequestParam List<String> fmeIds,
                              @RequestParam String displayScript,
                              @RequestParam int firstRow,
                              @RequestParam int nbRows,
                              @RequestParam int firstCol,
                              @RequestParam int nbCols,
                              @RequestParam String filters) throws Exception {
        final List<FullModelEvaluationId> parsedFmeIds = fmeIds.stream().map(FullModelEvaluationId::parse).collect(Collectors.toList());
        SerializedShakerScript sss = JSON.parse(displayScript, SerializedShakerScript.class);

        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx user = authService.getMandatoryUser(req);
            // Same READ_CONF level as the other endpoints, but checked through projectsService
            // rather than permissionsService.
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ShakerUtils.checkScriptCodePermission(user, sss);
        }

        ModelComparisonChunkResult result = new ModelComparisonChunkResult();
        // The filtered table is rebuilt from the request's inputs on every chunk request, and does
        // not reuse what a refresh future produced.
        final MemScriptRunner.TableWithReport twr = modelComparisonSampleDataService.getUncachedFiltered_NT(projectKey, modelComparisonId, parsedFmeIds, sss, JSON.parse(filters, FilterRequest.class));

        // The first chunk uses the caller's row and column window and the script's own column
        // selection.
        result.chunkWithSelectedColumns = new SerializedTableChunk(firstRow, nbRows, firstCol, nbCols);
        result.chunkWithSelectedColumns.fill(twr.table, twr.filters, sss.coloring, sss.columnsSelection);

        // The script is reused for the full chunk, so its selection list is cleared and its mode
        // set to ALL only after the first chunk is filled. For example, with firstRow=100 and
        // nbRows=50, both chunks cover rows 100 to 149, but this one spans columns 0 to
        // initialCols-1.
        sss.columnsSelection.list = null;
        sss.columnsSelection.mode = SerializedShakerScript.DisplayedColumnsMode.ALL;
        result.fullChunk = new SerializedTableChunk(firstRow, nbRows, 0, twr.initialCols);
        result.fullChunk.fill(twr.table, twr.filters, sss.coloring, sss.columnsSelection);

        writeJSON(resp, result);
    }

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping(value = "/api/modelcomparisons/llm/sample/get-sample-as-csv")
    public MemTable.TableString getSampleAsCSV(HttpServletRequest req,
                                               @RequestParam String projectKey,
                                               @RequestParam String modelComparisonId,
                                               @RequestParam List<String> fmeIds,
                                               @RequestParam("displayScript") SerializedShakerScript script,
                                               @RequestParam FilterRequest filters) throws Exception {
        // toList returns an unmodifiable list, which is enough because the ids are only read.
        final List<FullModelEvaluationId> parsedFmeIds = fmeIds.stream()
                .map(FullModelEvaluationId::parse)
                .toList();

        try (Transaction ignored = transactionService.beginRead()) {
            final AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // An extra gate specific to CSV export, on top of the READ_CONF check, run inside the
            // same transaction.
            DataService.checkCanGetSampleAsCSV();
        }

        MemScriptRunner.TableWithReport tableWithReport =
                modelComparisonSampleDataService.getUncachedFiltered_NT(
                        projectKey,
                        modelComparisonId,
                        parsedFmeIds,
                        script,
                        filters
                );

        // The CSV is capped in bytes by a property, 104857600 (100 × 1024 × 1024) by default. It
        // applies the script's column selection and the table's filters.
        return tableWithReport.table.toCSV(
                DKUApp.getProperty("dku.exports.maxBytesCopySampleToClipboard", 104857600),
                script.columnsSelection,
                tableWithReport.filters
        );
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/modelcomparisons/llm/sample/detailed-column-analysis")
    public void detailedColumnAnalysis(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String projectKey,
                                          @RequestParam String modelComparisonId,
                                          @RequestParam List<String> fmeIds,
                                          @RequestParam String data,
                                          @RequestParam String column,
                                          @RequestParam int alphanumMaxResults) throws Exception {
        final List<FullModelEvaluationId> parsedFmeIds = fmeIds.stream().map(FullModelEvaluationId::parse).collect(Collectors.toList());
        // The request parameter named data carries the serialized script that shapes the analysed
        // sample.
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);

        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }

        // The analysis is limited to the given column. alphanumMaxResults is passed through to the
        // service unchanged, and the result is written as JSON.
        writeJSON(resp, modelComparisonSampleDataService.getDetailedColumnAnalysis(projectKey, modelComparisonId, parsedFmeIds, ss, column, alphanumMaxResults));
    }
}
