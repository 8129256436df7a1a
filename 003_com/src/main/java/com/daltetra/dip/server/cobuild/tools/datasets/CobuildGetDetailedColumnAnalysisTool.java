/*
 * Computes profiling statistics for one column on a head sample of up to 10,000 rows. execute
 * rechecks the admin switch for sending sample values, then prepareAnalysisData resolves the
 * dataset, checks read access, loads the explore script with head sampling forced, fetches the
 * dataset and creates a refresh-table future, all inside one read transaction. The future then
 * runs outside that transaction under an abort hook, and its used sample id, the dataset and the
 * script go to getDetailedColumnAnalysis_NT. The Result serializes as the bare analysis and is
 * marked with @ContainsCustomerData. Lifecycle messages cover start and completion, and the event
 * carries only a hash of the dataset name.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.RefreshTableService;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cobuild tool to provide agents with profiling metrics of dataset columns
 */
public class CobuildGetDetailedColumnAnalysisTool
        extends CobuildTool<CobuildGetDetailedColumnAnalysisTool.Request, CobuildGetDetailedColumnAnalysisTool.Result> {
    public static final String TOOL_NAME = "get_detailed_column_analysis";
    /**
     * Passed as the alphanumeric result cap to the detailed analysis.
     */
    private static final int ALPHANUM_MAX_RESULTS = 50;
    /**
     * Passed to the analysis as its time-period flag, so this tool always sends false.
     */
    private static final boolean FORCE_TIME_PERIOD_ANALYSIS = false;
    /**
     * Declared as Integer so that null can be passed as the column count to the refresh-table
     * future.
     */
    private static final Integer NB_COLS = null;
    @Autowired private RefreshTableService refreshTableService;
    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ExploresService exploresService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DataService dataService;
    @Autowired private ProjectsService projectsService;
    @Autowired private FutureService futureService;
    @Autowired private CobuildAbortHooks abortHooks;

    /**
     * Filled once by prepareAnalysisData; execute reads script, sampleId and dataset from it.
     */
    private static final class DatasetAnalysisData {
        private String projectKey;
        private String datasetName;
        private SerializedShakerScript script;
        private String sampleId;
        private Dataset dataset;
    }

    public record Request(
            @JsonSchemaDoc("Name of the dataset containing the column")
            @NotBlank
            String datasetName,

            @JsonSchemaDoc("Name of the column to analyze")
            @NotBlank
            String columnName
    ) {
    }

    @ContainsCustomerData
    public record Result(
            DataService.ColumnDetailedAnalysis value
    ) {
        @JsonValue
        public DataService.ColumnDetailedAnalysis value() {
            return value;
        }
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        public String toolName() {
            return TOOL_NAME;
        }

        public String description() {
            return """
                    Retrieve detailed statistics about a column of a dataset on a sample of rows (HEAD sample of up to 10,000 rows), including:
                    - basic aggregates (min, max, avg, median etc). For a string, those aggregates are on length.
                    - number and percentage of valid/invalid/unique/empty values
                    - for categorical columns, top values with count, percentage of all rows and cumulative percentage (starting from highest occurrence)
                    - for numerical columns, histogram of the distribution, top values, outliers etc
                    - for array columns, similar but simplified statistics compared to alphanumerical columns
                    """;
        }

        public Class<Request> requestClass() {
            return Request.class;
        }

        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayReadProjectContent);
        }

        // The tool is offered only while the admin setting allows sending sample values.
        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetDetailedColumnAnalysisTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        AnyLoc datasetLoc = resolveSmartItem(context, request.datasetName);
        String datasetProjectKey = datasetLoc.getProjectKey();
        String datasetId = datasetLoc.getId();
        // Both the started and the completed text are built from the request alone; the completion
        // lambda ignores the result.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_DETAILED_COLUMN_ANALYSIS.STARTED",
                        "**Analyzing** column %s of [%s](DATASET:%s.%s)".formatted(request.columnName, datasetId, datasetProjectKey, datasetId), "column", request.columnName, "dataset", datasetId, "projectKey", datasetProjectKey),
                result -> translate(context, "COBUILD.ACTIVITY.GET_DETAILED_COLUMN_ANALYSIS.COMPLETED",
                        "**Analyzed** column %s of [%s](DATASET:%s.%s)".formatted(request.columnName, datasetId, datasetProjectKey, datasetId), "column", request.columnName, "dataset", datasetId, "projectKey", datasetProjectKey));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName));
        return new CobuildWt1Event("cobuild-dataset-column-analysis-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The same setting is checked again here, so a call that reaches execute while sharing is
        // disabled still fails.
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
        }

        DatasetAnalysisData analysisData = prepareAnalysisData(context, request.datasetName);

        // Runs after the read transaction opened in prepareAnalysisData has closed, using the
        // sample id produced by the finished future.
        var detailedColumnAnalysis = dataService.getDetailedColumnAnalysis_NT(
                context.authCtx(), analysisData.sampleId, analysisData.dataset, analysisData.script,
                request.columnName, ALPHANUM_MAX_RESULTS, FORCE_TIME_PERIOD_ANALYSIS);

        return new Result(detailedColumnAnalysis);
    }

    private DatasetAnalysisData prepareAnalysisData(ToolExecutionContext context, String smartDatasetName) throws Exception {
        String contextProjectKey = context.projectKey();
        // The name is resolved against the context project; the resolved project key may differ
        // from the context one.
        AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(contextProjectKey, smartDatasetName);

        DSSAuthCtx authCtx = context.authCtx();
        String projectKey = datasetLoc.getProjectKey();
        String datasetName = datasetLoc.getId();

        SerializedShakerScript script;
        Dataset dataset;
        RefreshTableService.RefreshTableFutureThread ft;
        // The access check comes first, then script, dataset and future creation in the same read
        // transaction. The future is only created here; getSampleId runs it after the transaction
        // closes, so waiting for the sample happens outside the transaction.
        try (var ignored = transactionService.beginRead()) {
            projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, contextProjectKey);
            script = getExploreShakerScript(projectKey, datasetName);
            dataset = datasetAccessService.getMandatory(datasetLoc);
            // The dataset's own project key and the context project key are passed separately,
            // since the two can differ.
            ft = getSampleDataFuture(context, projectKey, contextProjectKey, script, datasetName);
        }

        DatasetAnalysisData analysisData = new DatasetAnalysisData();
        analysisData.projectKey = datasetLoc.getProjectKey();
        analysisData.datasetName = datasetLoc.getId();
        analysisData.script = script;
        // This call blocks until the refresh future reports its final response.
        analysisData.sampleId = getSampleId(ft);
        analysisData.dataset = dataset;
        return analysisData;
    }

    private SerializedShakerScript getExploreShakerScript(String projectKey, String datasetName) throws IOException {
        SerializedShakerScript script = exploresService.get(projectKey, datasetName).script;
        // A script that already has an origin keeps it. A missing origin becomes DATASET_EXPLORE,
        // with the dataset's own project key, not the context key, as its context project.
        if (script.origin == null) {
            script.origin = SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
            script.contextProjectKey = projectKey;
        }
        // Always analyze on a head sample of 10,000 rows
        script.explorationSampling = new SerializedShakerScript.ShakerExplorationSampleSettings()
                .withSelection(DatasetSelectionToMemTable.newHead10K());
        return script;
    }

    private RefreshTableService.RefreshTableFutureThread getSampleDataFuture(ToolExecutionContext context, String projectKey, String contextProjectKey, SerializedShakerScript script, String datasetName) throws Exception {
        // An empty FilterRequest means no row filters are applied to the sample.
        FilterRequest noFilters = new FilterRequest();
        // The explore caching use case is used, with the forced head-sampled script and the
        // nullable column count.
        return refreshTableService.getRefreshTableFuture(context.authCtx(), projectKey, contextProjectKey, datasetName, script, true, NB_COLS, CachingUseCase.EXPLORE, noFilters, null);
    }

    private String getSampleId(RefreshTableService.RefreshTableFutureThread ft) throws Exception {
        // An abort hook keyed on the future's job id stays registered until the wait returns or
        // throws, when try-with-resources removes it.
        try (var ignored = abortHooks.pushFutureJobHook(ft.jobId)) {
            // The anonymous TypeToken subclass keeps the generic type
            // FutureResponse<SerializedMemTableV2>, which a plain class literal would lose.
            FutureResponse<SerializedMemTableV2> futureResponse = futureService.runFuture(ft, 0L, new TypeToken<FutureResponse<SerializedMemTableV2>>() {
            });
            // waitForFinalResponse blocks until the final response, and usedSampleId names the
            // sample the refresh actually produced.
            return futureService.waitForFinalResponse(futureResponse).result.usedSampleId;
        }
    }
}
