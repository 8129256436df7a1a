/*
 * Serves a head sample of a dataset to a cobuild caller as tab-separated text. execute re-checks
 * the admin switch for sharing sample values, resolves the row count from the request and admin
 * settings, and builds a sampling script that asks for the first rows in order. It then obtains a
 * table refresh future inside a read transaction and waits for it while an abort hook is
 * registered. The in-memory table it returns is rendered to TSV, limited to the requested columns,
 * and the Result carries flags for admin limiting, per-column truncation and overall output
 * truncation. META declares the name, the read privilege and the profile capability, and returns a
 * new handler instance.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.futures.FutureAborter;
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
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tool that provides a preview of a dataset's content.
 * Returns the first N rows as a formatted table.
 */
public class CobuildGetDatasetPreviewTool extends CobuildTool<CobuildGetDatasetPreviewTool.Request, CobuildGetDatasetPreviewTool.Result> {
  /**
   * Returned by META.toolName, so this string is the name callers use to invoke the tool.
   */
  public static final String TOOL_NAME = "get_dataset_preview";
  /**
   * Passed to resolveSampleLimits as the fallback row count, matching the default of 20 stated in
   * the request schema text.
   */
  private static final int PREVIEW_DEFAULT_ROWS = 20;

  @Autowired
  private TransactionService transactionService;
  @Autowired
  private RefreshTableService refreshTableService;
  @Autowired
  private FutureService futureService;
  /**
   * Used only in loadPreviewTable, where the preview future's job id is registered while the wait
   * is in progress.
   */
  @Autowired
  private CobuildAbortHooks abortHooks;

  /**
   * limit may be null and must be at least 1 when present; columnsToInclude is passed unchanged to
   * the TSV formatter, and null or empty means all columns.
   */
  public record Request(
    @JsonSchemaDoc("The name of the dataset to preview") @NotBlank String datasetName,
    @JsonSchemaDoc("Number of rows to retrieve (default: 20, max: defined by admin)") @Min(1) @Nullable Integer limit,
    @JsonSchemaDoc("Optional list of column names that should be returned in the sample. If missing or empty, all columns will be returned. Use it to view only relevant columns, or to exclude columns with very large values.")
    @Nullable Set<String> columnsToInclude
  ) {}

  /**
   * Flagged as customer data because result holds actual cell values read from the dataset.
   */
  @ContainsCustomerData
  public record Result(
    String result,
    boolean outputLimitedByAdminSettings,
    Set<String> columnsWithLargeTruncatedValues,
    boolean excessivelyLargeOutputTruncated) {
  }

  public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
    @Override
    public String toolName() {
      return TOOL_NAME;
    }

    @Override
    public String description() {
      return "Preview the first rows of a dataset to inspect its content. "
        + "Returns a limited head sample, not the full dataset. "
        + "For an exact count, maximum, minimum, or rank across all rows, "
        + "build a visual recipe that computes the result and inspect its output.";
    }

    @Override
    public Class<Request> requestClass() {
      return Request.class;
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
      return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
      return List.of(profile -> profile.mayReadProjectContent);
    }

    // execute repeats this check, so the call still fails if the setting is off at the moment it
    // runs.
    @Override
    public boolean isAvailable(DSSAuthCtx authCtx) {
      // Check if sending samples is enabled in admin settings
      return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
    }

    @Override
    public CobuildTool<Request, Result> buildHandler() {
      return new CobuildGetDatasetPreviewTool();
    }
  };

  @Override
  public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
    // The project key comes from the resolved location rather than the context, so the link in the
    // activity text points at the dataset's own project.
    AnyLoc datasetLoc = resolveSmartItem(context, request.datasetName());
    String datasetProjectKey = datasetLoc.getProjectKey();
    String datasetId = datasetLoc.getId();

    // The completion function picks the "limited" message whenever the result reports that admin
    // settings reduced the row count, and the plain message otherwise.
    return createDescriptionLifecycle(translate(context, "COBUILD.ACTIVITY.GET_DATASET_PREVIEW.STARTED",
      "**Previewing** dataset [%s](DATASET:%s.%s)".formatted(datasetId, datasetProjectKey, datasetId),
      "dataset", datasetId, "projectKey", datasetProjectKey),
      result -> result.outputLimitedByAdminSettings() ?
        translate(context, "COBUILD.ACTIVITY.GET_DATASET_PREVIEW_LIMITED.COMPLETED",
          "**Previewed** dataset [%s](DATASET:%s.%s) (output limited by administrator settings)".formatted(datasetId, datasetProjectKey, datasetId),
          "dataset", datasetId, "projectKey", datasetProjectKey) :
        translate(context, "COBUILD.ACTIVITY.GET_DATASET_PREVIEW.COMPLETED",
          "**Previewed** dataset [%s](DATASET:%s.%s)".formatted(datasetId, datasetProjectKey, datasetId),
          "dataset", datasetId, "projectKey", datasetProjectKey));
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    JsonObject params = new JsonObject();
    // Only a hash of the requested name goes into the event, under the key dataseth.
    params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
    return new CobuildWt1Event("cobuild-dataset-preview", params);
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    if (!CobuildAdminSettingsUtils.isSendSampleValuesEnabled()) {
      throw new CobuildToolValidationException("Sample values sharing is disabled by your administrator.");
    }
    String datasetName = request.datasetName();
    // The resolution supplies both the row count actually used and the flag that is copied into
    // Result.outputLimitedByAdminSettings.
    CobuildAdminSettingsUtils.SampleLimitResolution limitResolution =
      CobuildAdminSettingsUtils.resolveSampleLimits(context, request.limit(), PREVIEW_DEFAULT_ROWS);
    int effectiveLimit = limitResolution.effectiveRows();

    // The script's context project is always the caller's project, even when the dataset lives in
    // another project.
    SerializedShakerScript previewScript = buildPreviewScript(context.projectKey(), effectiveLimit);
    SerializedMemTableV2 table = loadPreviewTable(context, datasetName, previewScript);

    // A missing chunk or an empty column list is reported as empty or unbuilt, but a table that
    // has columns and zero rows passes and yields "0 rows shown".
    if (table.initialChunk == null || table.allColumnNames == null || table.allColumnNames.isEmpty()) {
      throw new CobuildToolValidationException("Dataset '%s' appears to be empty or has not been built yet.".formatted(datasetName));
    }

    // This is the number of rows actually returned, which can be below effectiveLimit; a 7-row
    // dataset with a limit of 20 reports "7 rows shown".
    int nbRows = table.initialChunk.nbRows;
    CobuildFormattingUtils.ToTsvResult toTsvResult = CobuildFormattingUtils.toTsv(
      nbRows,
      table,
      request.columnsToInclude());

    // Example: for dataset orders with 20 rows, the text starts "Dataset: orders (20 rows shown)",
    // then a blank line, then the TSV.
    return new Result(
      "Dataset: %s (%d rows shown)\n\n%s".formatted(datasetName, nbRows, toTsvResult.tsv()),
      limitResolution.outputLimitedByAdminSettings(),
      toTsvResult.columnsWithTruncatedValues(),
      toTsvResult.finalOutputTruncated());
  }

  /**
   * HEAD_SEQUENTIAL with maxRecords set to the limit asks for the first rows in storage order. No
   * other processing is set on the script here.
   */
  private SerializedShakerScript buildPreviewScript(String projectKey, int limit) {
    SerializedShakerScript script = new SerializedShakerScript();
    script.origin = SerializedShakerScript.ShakerOrigin.FLOW_PREVIEW;
    script.contextProjectKey = projectKey;

    DatasetSelectionToMemTable selection = new DatasetSelectionToMemTable();
    selection.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
    selection.maxRecords = limit;
    script.explorationSampling.selection = selection;

    return script;
  }

  private SerializedMemTableV2 loadPreviewTable(
      ToolExecutionContext context,
      String datasetName,
      SerializedShakerScript previewScript) throws Exception {
    DSSAuthCtx authCtx = context.authCtx();
    String projectKey = context.projectKey();

    RefreshTableService.RefreshTableFutureThread future;
    // Resolved again from the context project key, so the dataset's own project and the context
    // project are passed separately below.
    AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName);
    // The read transaction covers only the creation of the future. The wait below runs after the
    // transaction has closed.
    try (Transaction ignored = transactionService.beginRead()) {
      future = refreshTableService.getRefreshTableFuture(
          authCtx,
          datasetLoc.getProjectKey(),
          projectKey,
          datasetLoc.getId(),
          previewScript,
          true,
          null,
          CachingUseCase.PREVIEW,
          null,
          null);
    }

    // The hook stays registered only for the duration of this try block, so an abort during the
    // wait targets this future's job id.
    try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushFutureJobHook(future.jobId)) {
      // The wait is bounded by 30000L. If no result arrives within that bound, hasResult is false.
      FutureResponse<SerializedMemTableV2> futureResp = futureService.runFuture(
          future,
          30000L,
          new TypeToken<FutureResponse<SerializedMemTableV2>>() {
          });
      // A future that did not finish in time becomes a validation error, and no partial table is
      // returned.
      if (!futureResp.hasResult) {
        throw new CobuildToolValidationException("Preview timed out. The dataset may be too large or slow to sample.");
      }
      return futureResp.result;
    }
  }
}
