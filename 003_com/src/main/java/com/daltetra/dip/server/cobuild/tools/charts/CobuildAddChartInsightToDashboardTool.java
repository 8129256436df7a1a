/*
 * Generates one chart from a dataset through a natural-language query and adds it to a dashboard
 * page as a chart insight tile. The execute method first checks privileges and loads the dashboard
 * and the dataset's explore settings inside a read transaction. It then generates the chart with
 * no transaction open and builds the insight under a second read transaction. Next it edits the
 * in-memory dashboard to pick or create the page and append the tile. Finally it saves the insight
 * and the dashboard in one write transaction. META describes the tool to callers, while
 * getUpdatedObjects and getWt1Event report what a successful run changed.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.ai.AIChartGatewayService;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildAddChartInsightToDashboardTool
    extends CobuildTool<
        CobuildAddChartInsightToDashboardTool.Request,
        CobuildAddChartInsightToDashboardTool.Result> {

  public static final String TOOL_NAME = "add_chart_insight_to_dashboard";

  public record Request(
      @JsonSchemaDoc("Id of the dashboard.") @NotBlank String dashboardId,
      @JsonSchemaDoc("Name of the dataset to use for creating the insight.") @NotBlank
          String datasetName,
      @JsonSchemaDoc(
              "Natural-language chart request used to generate a chart from the dataset when no"
                  + " matching saved chart exists.")
          @NotBlank
          String query,
      @JsonSchemaDoc(
              "0-based index of the existing page to add the tile to. Mutually exclusive with"
                  + " newPageName.")
          @Nullable @Min(0)
          Integer pageIndex,
      @JsonSchemaDoc(
              "Name of a new page to create and add the tile to. Mutually exclusive with"
                  + " pageIndex.")
          @Nullable
          String newPageName) {
    @JsonIgnore
    @AssertTrue(message = "Either 'pageIndex' or 'newPageName' must be provided")
    private boolean hasAtLeastOnePageSelector() {
      return pageIndex != null || !StringUtils.isBlank(newPageName);
    }

    /**
     * Passes unless both selectors are present; pageIndex 0 together with newPageName "Sales"
     * fails. Combined with the check above, a valid request has exactly one page selector.
     */
    @JsonIgnore
    @AssertTrue(message = "'pageIndex' and 'newPageName' are mutually exclusive")
    private boolean hasSinglePageSelector() {
      return pageIndex == null || StringUtils.isBlank(newPageName);
    }
  }

  /**
   * The message field carries the chart generator's message, which may be null;
   * dashboardLinkMarkdown is meant to be quoted inline by the caller, as the description explains.
   */
  public record Result(
      boolean success,
      String dashboardId,
      String insightId,
      String datasetName,
      String dashboardLinkMarkdown,
      @Nullable String message) {}

  /**
   * Static metadata for the tool: the description steers callers toward
   * publish_dataset_chart_to_dashboard when a saved chart already matches, and buildHandler
   * returns a fresh handler instance on each call.
   */
  public static CobuildToolMeta<Request, Result> META =
      new CobuildToolMeta<>() {
        @Override
        public String toolName() {
          return TOOL_NAME;
        }

        @Override
        public String description() {
          return """
                Generate a new chart from a dataset query and add it as a chart insight tile to a dashboard page.
                Use this when the user wants to add a dataset chart to a dashboard and no existing saved dataset chart matches the requested chart/query.
                Do not use this when a matching saved dataset chart already exists; use publish_dataset_chart_to_dashboard with the matching chartId instead.
                Specify either an existing page by index (0-based) or a new page name to create a new page.
                Returns dashboardLinkMarkdown, the dashboard name already formatted as a standard Markdown link to the target dashboard page. In final replies, use this value verbatim inline as the dashboard name inside a natural sentence; never present it on a separate Link/URL line.
            """;
        }

        @Override
        public Class<Request> requestClass() {
          return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
          // These are the same two project privileges that execute checks again before it reads
          // anything.
          return List.of(
              Privileges.ProjectLevelPrivilegeType.READ_CONF,
              Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
          // The licensed profile must allow both reading project content and writing dashboards;
          // either one alone is rejected.
          return List.of(p -> p.mayReadProjectContent && p.mayWriteDashboards);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
          return new CobuildAddChartInsightToDashboardTool();
        }
      };

  @Override
  public String activityDescription(ToolExecutionContext context, Request request) {
    return "Creating a chart insight for dashboard %s".formatted(request.dashboardId());
  }

  @Override
  public List<CobuildTaggableObjectChange> getUpdatedObjects(
      ToolExecutionContext context, Result result) {
    // Reports the dashboard as updated and the new insight as created, using the ids from the
    // Result, so it depends on execute having returned a non-null insightId.
    return List.of(
        CobuildTaggableObjectChange.updated(
            new TaggableObjectsService.TaggableObjectRef(
                context.projectKey(), ITaggingService.TaggableType.DASHBOARD, result.dashboardId())),
        CobuildTaggableObjectChange.created(
            new TaggableObjectsService.TaggableObjectRef(
                context.projectKey(), ITaggingService.TaggableType.INSIGHT, result.insightId())));
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    var params = new JsonObject();
    // Only a hash of the dataset name goes into the tracking event, not the name itself.
    params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
    return new CobuildWt1Event("cobuild-dashboard-add-chart-insight-add", params);
  }

  @Autowired private TransactionService transactionService;
  @Autowired private CobuildChartGenerationService chartGenerationService;
  @Autowired private DashboardsService dashboardsService;
  @Autowired private InsightsService insightsService;
  @Autowired private ExploresService exploresService;
  @Autowired private IPermissionsService permissionsService;
  @Autowired private CobuildDashboardUtils cobuildDashboardUtils;

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    // Declared outside the try blocks so the loaded objects stay usable after the read transaction
    // closes.
    Dashboard dashboard;
    DatasetExploreSettings exploreSettings;

    try (Transaction t = transactionService.beginRead()) {
      // The privileges are enforced here even though META lists them, so a direct call to execute
      // is checked as well.
      permissionsService.checkProjectPrivileges(
          context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
      permissionsService.checkProjectPrivileges(
          context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

      dashboard = dashboardsService.getOrNull(context.projectKey(), request.dashboardId());
      if (dashboard == null) {
        throw new IllegalArgumentException(
            "Dashboard '"
                + request.dashboardId()
                + "' not found in project "
                + context.projectKey());
      }
      // The loaded object's projectKey and id are overwritten with the request values, so the
      // later save and the Markdown link refer to the same dashboard.
      dashboard.projectKey = context.projectKey();
      dashboard.id = request.dashboardId();

      // The theme is resolved and applied to the in-memory dashboard, so it is persisted along
      // with the new tile.
      DSSVisualizationTheme theme = cobuildDashboardUtils.getTheme(dashboard);
      cobuildDashboardUtils.updateDashboardTheme(dashboard, theme);

      // The explore settings are captured now because they are needed to build the insight
      // parameters after this transaction ends.
      exploreSettings = exploresService.get(context.projectKey(), request.datasetName());
    }

    // Chart generation runs with no transaction open and asks for a single chart (count 1).
    AIChartGatewayService.GeneratedCharts generated =
        chartGenerationService.generateFromDataset(
            context, request.datasetName(), request.query(), 1, List.of());
    // Only the first parsed definition is used, which matches the single chart requested above.
    List<ChartDef> chartDefs = CobuildDatasetChartUtils.parseGeneratedCharts(generated, "No valid chart definitions");
    ChartDef chartDef = chartDefs.get(0);
    // Defaults and a chart id are applied before the definition is used, because both the insight
    // parameters and the tile take this same chartDef.
    CobuildChatChartDefaults.enforceSavedChartDefaults(chartDef);
    CobuildDatasetChartUtils.ensureChartId(chartDef);

    Insight insight;
    // The insight is only built here; nothing is persisted until the write transaction below.
    try (Transaction t = transactionService.beginRead()) {
      ChartInsightParams params =
          cobuildDashboardUtils.createChartInsightParams(
              request.datasetName(), chartDef, exploreSettings, null, null, null);
      insight = cobuildDashboardUtils.createChartInsight(dashboard, context.authCtx(), params);
    }

    // The page is resolved against the in-memory dashboard; validation guarantees that exactly one
    // of pageIndex or newPageName is set.
    DashboardPage targetPage =
        cobuildDashboardUtils.getOrCreateTargetPage(
            dashboard, request.pageIndex(), request.newPageName());

    // The tile references insight.id, so the insight has to be created before this step.
    Tile tile = cobuildDashboardUtils.createInsightTile(dashboard, insight.id, chartDef);
    cobuildDashboardUtils.addTileToPageBottom(dashboard, targetPage, tile);

    // Both saves share one write transaction run as the logged-in user, and the insight is saved
    // before the dashboard that references it.
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
      insightsService.save(insight, true, null);
      dashboardsService.save(dashboard, false);
      t.commit(
          "Cobuild: created chart insight from dataset "
              + request.datasetName()
              + " to dashboard "
              + request.dashboardId());
    }

    // Success is always true on this path; failures surface as exceptions instead of a false
    // result.
    return new Result(
        true,
        request.dashboardId(),
        insight.id,
        request.datasetName(),
        CobuildMarkdown.dashboardLinkMarkdown(
            dashboard.projectKey, dashboard.id, dashboard.getDisplayName(), targetPage.id),
        generated.message());
  }
}
