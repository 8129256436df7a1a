/*
 * Returns the first rows of a dataset as text for a Cobuild request, and only while the
 * administrator allows sample values to be shared. execute resolves the row limit from the request
 * and the admin settings, then builds a head-sampling shaker script. loadPreviewTable obtains a
 * table refresh future for that script inside a read transaction and waits on it under an abort
 * hook tied to its job. The returned table is checked for content and rendered as TSV under a
 * header line. The result also records whether admin limits or truncation shaped the output, and
 * the lifecycle texts resolve the dataset's own project so their links point to it.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildFormattingUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.RefreshTableService;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cobuild tool that retrieves a preview sample of a dataset.
 */
public class CobuildGetDatasetPreviewTool extends CobuildTool<CobuildGetDatasetPreviewTool.Request, CobuildGetDatasetPreviewTool.Result> {
    public static final String TOOL_NAME = "get_dataset_preview";
    /**
     * Passed to resolveSampleLimits as the default row count, used when the request gives no
     * limit.
     */
    private static final int PREVIEW_DEFAULT_ROWS = 20;

// ---------------------------------------------------------------------------
// Injected services
// ---------------------------------------------------------------------------

    @Autowired private TransactionService transactionService;
    @Autowired private RefreshTableService refreshTableService;
    @Autowired private FutureService futureService;
    /**
     * Registers the preview job only while the future is awaited in loadPreviewTable.
     */
    @Autowired private CobuildAbortHooks abortHooks;

// ---------------------------------------------------------------------------
// Data-carrier records
// ---------------------------------------------------------------------------

    public record Request(
            /// The name of the dataset to preview
            @JsonSchemaDoc("The name of the dataset to preview")
            @jakarta.validation.constraints.NotBlank
            String datasetName,

            /// Optional limit on the number of rows to retrieve (capped by administrator settings)
            @JsonSchemaDoc("Number of rows to retrieve (default: 20, max: defined by admin)")
            @jakarta.validation.constraints.Min(1)
            @Nullable Integer limit,

            /// Optional list of column names to include in the response
            @JsonSchemaDoc("Optional list of column names that should be returned in the sample. If missing or empty, all columns will be returned. Use it to view only relevant columns, or to exclude columns with very large values.")
            @Nullable Set<String> columnsToInclude
    ) {}

    /**
     * Marked as containing customer data because result holds sampled cell values from the
     * dataset.
     */
    @ContainsCustomerData
    public record Result(
            /// The preview rendered as text: a header line followed by the sampled rows as TSV
            String result,

            /// Whether the effective limit was reduced by administrator settings
            boolean outputLimitedByAdminSettings,

            /// Columns whose values were truncated because they were too large
            Set<String> columnsWithLargeTruncatedValues,

            /// Whether the output was truncated because the result was way too large
            boolean excessivelyLargeOutputTruncated
            ) {}

// ---------------------------------------------------------------------------
// Tool metadata
// ---------------------------------------------------------------------------

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }

        // The description warns that only a head sample comes back. Counts, extremes and ranks
        // over all rows are meant to come from a recipe instead.
        @Override
        public String description() {
            return "Preview the first rows of a dataset to inspect its content. Returns a limited head sample, not the full dataset. For an exact count, maximum, minimum, or rank across all rows, build a visual recipe that computes the result and inspect its output.";
        }

        @Override public Class<Request> requestClass() { return Request.class; }

        // Reading needs READ_CONF on the project plus a licensed profile whose
        // mayReadProjectContent flag is set.
        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        // The tool is offered only while sample-value sharing is enabled. execute checks the same
        // setting again, so a call is refused if the setting is off at the moment it runs.
        @Override public boolean isAvailable(DSSAuthCtx authCtx) {
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetDatasetPreviewTool();
        }
    };

// ---------------------------------------------------------------------------
// Lifecycle
// ---------------------------------------------------------------------------

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // Resolve the dataset location for the activity translation
        var datasetLoc = resolveSmartItem(context, request.datasetName());
        // The project key and id come from the resolved location, so the DATASET:project.id link
        // names the dataset's own project, which can differ from the context project.
        var datasetProjectKey = datasetLoc.getProjectKey();
        var datasetId = datasetLoc.getId();

        // The completion text has a separate variant, chosen when admin settings reduced the row
        // limit.
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.GET_DATASET_PREVIEW.STARTED", "**Previewing** dataset [%s](DATASET:%s.%s)".formatted(datasetId, datasetProjectKey, datasetId), "dataset", datasetId, "projectKey", datasetProjectKey),
            result -> result.outputLimitedByAdminSettings()
                ? translate(context, "COBUILD.ACTIVITY.GET_DATASET_PREVIEW_LIMITED.COMPLETED", "**Previewed** dataset [%s](DATASET:%s.%s) (output limited by administrator settings)".formatted(datasetId, datasetProjectKey, datasetId), "dataset", datasetId, "projectKey", datasetProjectKey)
                : translate(context, "COBUILD.ACTIVITY.GET_DATASET_PREVIEW.COMPLETED", "**Previewed** dataset [%s](DATASET:%s.%s)".formatted(datasetId, datasetProjectKey, datasetId), "dataset", datasetId, "projectKey", datasetProjectKey)
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Hashes the dataset name exactly as requested, not the resolved project and id.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        return new CobuildWt1Event("cobuild-dataset-preview", params);
    }

// ---------------------------------------------------------------------------
// Execute
// ---------------------------------------------------------------------------

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
            throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
        }

        var datasetName = request.datasetName();
        // limitResolution supplies both the row count used for sampling and the flag reported back
        // as outputLimitedByAdminSettings.
        var limitResolution = CobuildAdminSettingsUtils.resolveSampleLimits(request.limit(), PREVIEW_DEFAULT_ROWS);
        var effectiveLimit = limitResolution.effectiveRows();

        var previewScript = buildPreviewScript(context.projectKey(), effectiveLimit);
        var table = loadPreviewTable(context, datasetName, previewScript);

        // A missing chunk or a table with no columns is treated as an empty or unbuilt dataset. It
        // is reported as a validation error rather than returned as an empty preview.
        if (table.initialChunk == null || table.allColumnNames == null || table.allColumnNames.isEmpty()) {
            throw new CobuildToolValidationException("Dataset '%s' appears to be empty or has not been built yet.".formatted(datasetName));
        }

        // nbRows counts the rows in the sampled chunk, not in the whole dataset, and it is the
        // figure printed in the header line.
        var nbRows = table.initialChunk.nbRows;
        // columnsToInclude is passed through as given. toTsv also reports which columns had
        // truncated values and whether the whole output was cut.
        var toTsvResult = CobuildFormattingUtils.toTsv(nbRows, table, request.columnsToInclude());
        return new Result(
                "Dataset: %s (%d rows shown)\n\n%s".formatted(
                        datasetName,
                        nbRows,
                        toTsvResult.tsv()
                ),
                limitResolution.outputLimitedByAdminSettings(),
                toTsvResult.columnsWithTruncatedValues(),
                toTsvResult.finalOutputTruncated()
                );
    }

// ---------------------------------------------------------------------------
// Private helpers
// ---------------------------------------------------------------------------

    /// Build a shaker script that samples the first [limit] rows of the source dataset.
    private SerializedShakerScript buildPreviewScript(String projectKey, int limit) {
        SerializedShakerScript sss = new SerializedShakerScript();
        sss.origin = SerializedShakerScript.ShakerOrigin.FLOW_PREVIEW;
        sss.contextProjectKey = projectKey;

        DatasetSelectionToMemTable selection = new DatasetSelectionToMemTable();
        // HEAD_SEQUENTIAL sampling with maxRecords set to the limit takes rows from the start in
        // order, so the preview is the dataset's head rather than a random sample.
        selection.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
        selection.maxRecords = limit;
        sss.explorationSampling.selection = selection;
        return sss;
    }

    /// Refresh the preview future and wait for the result.
    private SerializedMemTableV2 loadPreviewTable(
            ToolExecutionContext context,
            String datasetName,
            SerializedShakerScript previewScript) throws Exception {

        var authCtx = context.authCtx();
        var projectKey = context.projectKey();

        // Resolve the dataset location
        var datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName);

        // Get the refresh future
        RefreshTableService.RefreshTableFutureThread ft;
        // The future is only created inside the read transaction. Waiting on it happens after that
        // transaction has closed.
        try (var ignored = transactionService.beginRead()) {
            // The owning project and the context project are passed separately, because
            // resolveSmart can place the dataset in a project other than the context one.
            var datasetProjectKey = datasetLoc.getProjectKey();
            ft = refreshTableService.getRefreshTableFuture(
                    authCtx,
                    datasetProjectKey,
                    projectKey,
                    datasetLoc.getId(),
                    previewScript,
                    true,
                    null,
                    CachingUseCase.PREVIEW,
                    null,
                    null
            );
        }

        // The hook keyed by the job id stays pushed only while the future is awaited. It is
        // released when the block exits, including when an exception is thrown.
        try (var ignored = abortHooks.pushFutureJobHook(ft.jobId)) {
            // runFuture is given 30_000 as its wait bound. A response without a result is treated
            // as a timeout and reported as a validation error.
            FutureResponse<SerializedMemTableV2> futureResp = futureService.runFuture(ft, 30_000, new TypeToken<FutureResponse<SerializedMemTableV2>>(){});
            if (!futureResp.hasResult) {
                throw new CobuildToolValidationException("Preview timed out. The dataset may be too large or slow to sample.");
            }
        return futureResp.result;
        }
    }
}
