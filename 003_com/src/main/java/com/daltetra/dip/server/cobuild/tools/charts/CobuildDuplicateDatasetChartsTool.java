/*
 * Duplicates saved charts of a dataset, matched by ID, and appends each copy to the end of that
 * dataset's chart list. META declares the tool's name, request type, required privilege and
 * profile capabilities, and permission group. execute normalizes the IDs, opens a write
 * transaction, checks WRITE_CONF and resolves the source chart defs through requireChartDefsByIds.
 * It then builds one copy per source with a new ID and a "Copy of" name, saves, commits and
 * finally notifies run-state listeners. getLifecycleActivities and getWt1Event only build display
 * text and a telemetry event from the request and the Result.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildDuplicateDatasetChartsTool
    extends CobuildTool<CobuildDuplicateDatasetChartsTool.Request, CobuildDuplicateDatasetChartsTool.Result> {

  public static final String TOOL_NAME = "duplicate_dataset_charts";

  /**
   * The validation annotations require a non-blank dataset name and a non-empty list of non-blank
   * chart IDs.
   */
  public static record Request(@JsonSchemaDoc("Dataset name") @NotBlank String datasetName,
      @JsonSchemaDoc("Saved chart IDs") @NotNull @Size(min = 1) List<@NotBlank String> chartIds) {
  }

  public static record Result(String datasetName, List<DuplicatedChart> charts) {
  }

  /**
   * chartIndex is the copy's position in the chart list, sourceChartId is the ID it was copied
   * from, and chartId is the newly assigned ID.
   */
  public static record DuplicatedChart(int chartIndex, String sourceChartId, String chartId,
      @Nullable String chartName) {
  }

  @Autowired
  private TransactionService transactionService;

  @Autowired
  private ExploresService exploresService;

  @Autowired
  private IPermissionsService permissionsService;

  @Autowired
  private CobuildRunStateUpdateNotifier runStateUpdateNotifier;

  public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
    @Override
    public String toolName() {
      return TOOL_NAME;
    }

    @Override
    public String description() {
      return "Duplicate saved dataset charts by ID.";
    }

    @Override
    public Class<Request> requestClass() {
      return Request.class;
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
      return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
      // Unlike the delete tool, this requires both read and write access to project content.
      return List.of(profile -> profile.mayReadProjectContent && profile.mayWriteProjectContent);
    }

    @Override
    public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
      return CobuildPermissionGroups.definitionForGroup("edit_project");
    }

    @Override
    public CobuildTool<Request, Result> buildHandler() {
      return new CobuildDuplicateDatasetChartsTool();
    }
  };

  @Override
  public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
    // Counts the raw request list, not the normalized list that execute uses.
    final int count = request.chartIds().size();
    final String activityStartedDescription;
    if (count == 1) {
      activityStartedDescription = translate(context, "COBUILD.ACTIVITY.DUPLICATE_DATASET_CHARTS_SINGLE.STARTED",
          "**Duplicating** chart");
    } else {
      activityStartedDescription = translate(context, "COBUILD.ACTIVITY.DUPLICATE_DATASET_CHARTS_MULTI.STARTED",
          "**Duplicating** " + count + " charts", "count", count);
    }
    return createDescriptionLifecycle(activityStartedDescription, res -> {
      final int duplicatedCount = res.charts().size();
      // The single-copy message shows the copy's new ID, not the source ID.
      if (duplicatedCount == 1) {
        return translate(context, "COBUILD.ACTIVITY.DUPLICATE_DATASET_CHARTS_SINGLE.COMPLETED",
            "**Duplicated** chart as %s in dataset %s".formatted(res.charts().get(0).chartId(), res.datasetName()),
            "chart", res.charts().get(0).chartId(),
            "dataset", res.datasetName(),
            "projectKey", context.projectKey());
      }
      return translate(context, "COBUILD.ACTIVITY.DUPLICATE_DATASET_CHARTS_MULTI.COMPLETED",
          "**Duplicated** %d charts in dataset %s".formatted(duplicatedCount, res.datasetName()),
          "count", duplicatedCount,
          "dataset", res.datasetName(),
          "projectKey", context.projectKey());
    });
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    JsonObject params = new JsonObject();
    // Only the hashed dataset name is sent; no item count is included.
    params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.datasetName));
    return new CobuildWt1Event("cobuild-chart-duplicate", params);
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    // Normalized before the transaction opens; the normalized list drives the source lookup.
    List<String> chartIds = CobuildDatasetChartUtils.normalizeChartIds(request.chartIds());
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
      permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

      DatasetExploreSettings exploreSettings = exploresService.get(context.projectKey(), request.datasetName());
      // Each def returned here yields exactly one copy, appended in the order the list gives.
      List<ChartDef> sourceChartDefs = CobuildDatasetChartUtils.requireChartDefsByIds(exploreSettings, request.datasetName(), chartIds);

      List<DuplicatedChart> duplicates = new ArrayList<>(sourceChartDefs.size());
      for (ChartDef source : sourceChartDefs) {
        ChartDef duplicate = CobuildDatasetChartUtils.copyChartDef(source);
        // The ID is captured before it is cleared below, because the result must report which
        // chart was copied.
        String sourceId = duplicate.id;
        // Clear the copied id so that a fresh one gets assigned
        duplicate.id = null;
        CobuildDatasetChartUtils.ensureChartId(duplicate);

        // Only a non-blank name gets the prefix and is flagged as user-edited, so "Sales" becomes
        // "Copy of Sales", while an unnamed chart keeps its name and flag unchanged.
        if (StringUtils.isNotBlank(duplicate.name)) {
          duplicate.name = "Copy of " + duplicate.name;
          duplicate.userEditedName = true;
        }

        // The new list entry is given only its def here.
        DatasetExploreSettings.DatasetChart chart = new DatasetExploreSettings.DatasetChart();
        chart.def = duplicate;
        exploreSettings.charts.add(chart);
        // The index is read right after add, so it is the copy's last position; with 4 existing
        // charts, the first copy gets 4 and the second gets 5.
        DuplicatedChart duplicatedChart = new DuplicatedChart(
            exploreSettings.charts.size() - 1,
            sourceId,
            duplicate.id,
            duplicate.name);
        duplicates.add(duplicatedChart);
      }

      // Save and commit come before the notification, so a commit that throws sends no
      // notification.
      exploresService.save(context.projectKey(), request.datasetName(), exploreSettings);
      t.commit("duplicated %d chart(s) on dataset %s".formatted(duplicates.size(), request.datasetName()));
      runStateUpdateNotifier.notifyChartMutation(context, TOOL_NAME, request.datasetName(),
          duplicates.stream().map(DuplicatedChart::chartId).toList());
      return new Result(request.datasetName(), duplicates);
    }
  }
}
