/*
 * Publishes a chart that is already saved on a dataset into a dashboard as a new chart insight
 * tile. META describes the tool to the framework and builds a new handler. execute does all
 * reading and object building under a read transaction: it checks privileges, loads the dashboard,
 * resolves and applies its theme, finds the saved chart in the dataset's explore settings, and
 * creates a chart insight from it. It then picks or creates the target page and appends a tile,
 * changing the dashboard only in memory. Only the final write transaction persists the insight and
 * the dashboard.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.theming.dao.DSSVisualizationThemeDAO;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPublishDatasetChartToDashboardTool extends CobuildTool<CobuildPublishDatasetChartToDashboardTool.Request, CobuildPublishDatasetChartToDashboardTool.Result> {
    public static final String TOOL_NAME = "publish_dataset_chart_to_dashboard";

    /**
     * Input validated by the jakarta constraints; the two private checks below together require
     * exactly one page selector.
     */
    public record Request(
        @JsonSchemaDoc("Dashboard ID") @NotBlank String dashboardId,
        @JsonSchemaDoc("Dataset name") @NotBlank String datasetName,
        @JsonSchemaDoc("Saved chart ID") @NotBlank String chartId,
        @Nullable @JsonSchemaDoc("Dashboard page index") @Min(0) Integer pageIndex,
        @Nullable @JsonSchemaDoc("New dashboard page name") String newPageName
    ) {
        /**
         * Passes when pageIndex is set or newPageName has non-whitespace text, so pageIndex null
         * with newPageName "  " fails.
         */
        @JsonIgnore
        @AssertTrue(message = "Either 'pageIndex' or 'newPageName' must be provided")
        private boolean hasAtLeastOnePageSelector() {
            return pageIndex != null || !org.apache.commons.lang.StringUtils.isBlank(newPageName);
        }

        /**
         * Fails only when pageIndex is set and newPageName is non-blank; pageIndex 0 with
         * newPageName " " passes both checks.
         */
        @JsonIgnore
        @AssertTrue(message = "'pageIndex' and 'newPageName' are mutually exclusive")
        private boolean hasSinglePageSelector() {
            return pageIndex == null || org.apache.commons.lang.StringUtils.isBlank(newPageName);
        }
    }

    /**
     * chartId here is the trimmed id, while dashboardId and datasetName are echoed exactly as the
     * request gave them.
     */
    public record Result(boolean success, String dashboardId, String insightId,
                         String datasetName, String chartId,
                         String dashboardLinkMarkdown) {}

    /**
     * Static description read by the framework: name, model-facing usage text, request type,
     * required privileges and profile capabilities, and a factory returning a new handler.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        public String toolName() { return "publish_dataset_chart_to_dashboard"; }
        public String description() {
            return """
                    Publish an existing saved dataset chart as a chart insight tile into a dashboard page.
                    Use this when the user wants to add a dataset chart to a dashboard and an existing saved chart from the requested dataset already matches the requested chart/query.
                    Pass the matching saved chart ID, typically selected after inspecting saved charts with get_dataset_charts.
                    Do not use this to generate a new chart from a query; if no matching saved chart exists, use add_chart_insight_to_dashboard instead.
                    Specify either an existing page by index (0-based) or a new page name to create a new page.
                    Returns dashboardLinkMarkdown, the dashboard name already formatted as a standard Markdown link to the target dashboard page. In final replies, use this value verbatim inline as the dashboard name inside a natural sentence; never present it on a separate Link/URL line.
                """;
        }
        public Class<Request> requestClass() { return Request.class; }
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Both privileges are declared here and checked again inside execute.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // A single predicate that needs the licensed profile to both read project content and
            // write dashboards.
            return List.of(p -> p.mayReadProjectContent && p.mayWriteDashboards);
        }
        public CobuildTool<Request, Result> buildHandler() { return new CobuildPublishDatasetChartToDashboardTool(); }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DashboardsService dashboardsService;
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private ExploresService exploresService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private DSSVisualizationThemeDAO themeDAO;
    @Autowired
    private CobuildChartGenerationService chartGenerationService;
    @Autowired
    private CobuildDashboardUtils cobuildDashboardUtils;

    /**
     * The start message is built from the request and the completion message from the returned
     * Result, each with a translation key, a formatted default text and chart/dashboard arguments.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.PUBLISH_DATASET_CHART_TO_DASHBOARD.STARTED", "**Publishing** chart %s to dashboard [%s](DASHBOARD:%s)".formatted(request.chartId(), request.dashboardId(), request.dashboardId()), "chart", request.chartId(), "dashboard", request.dashboardId()),
                result -> translate(context, "COBUILD.ACTIVITY.PUBLISH_DATASET_CHART_TO_DASHBOARD.COMPLETED", "**Published** chart %s to dashboard [%s](DASHBOARD:%s)".formatted(result.chartId(), result.dashboardId(), result.dashboardId()), "chart", result.chartId(), "dashboard", result.dashboardId())
        );
    }

    /**
     * Reports the dashboard as updated and the new insight as created, both in the caller's
     * project.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(
                CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DASHBOARD, result.dashboardId())),
                CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.INSIGHT, result.insightId()))
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Dataset name and dashboard id are sent only as dkuHashCode hashes, not as raw values.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        params.addProperty("dashboardh", CobuildToolUtils.dkuHashCode(result.dashboardId()));
        return new CobuildWt1Event("cobuild-dashboard-publish-dataset", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        Dashboard dashboard;
        DatasetExploreSettings.DatasetChart sourceChart;
        ChartInsightParams params;
        Insight insight;

        // Trimmed once so the chart lookup and the Result use the same id.
        String chartId = request.chartId().trim();

        try (Transaction ignored = transactionService.beginRead()) {
            // Privileges are rechecked against the caller's auth context, one privilege per call.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS});

            // getOrNull gives null for an unknown id, which is turned into an
            // IllegalArgumentException naming the id and project.
            dashboard = dashboardsService.getOrNull(context.projectKey(), request.dashboardId());
            if (dashboard == null) {
                throw new IllegalArgumentException("Dashboard '" + request.dashboardId() + "' not found in project " + context.projectKey());
            }
            // Overwrites key and id on the loaded object with the request values before it is
            // modified and saved.
            dashboard.projectKey = context.projectKey();
            dashboard.id = request.dashboardId();

            // The theme is resolved and applied to the dashboard before the insight is built from
            // that dashboard.
            DSSVisualizationTheme theme = cobuildDashboardUtils.getTheme(dashboard);
            cobuildDashboardUtils.updateDashboardTheme(dashboard, theme);

            DatasetExploreSettings exploreSettings = exploresService.get(context.projectKey(), request.datasetName());
            // Looks the saved chart up by the trimmed id in the dataset's explore settings.
            sourceChart = CobuildDatasetChartUtils.requireDatasetChartById(exploreSettings, request.datasetName(), chartId);

            // Copies the saved chart's definition, engine type, refreshable selection and theme
            // into new chart insight params for this dataset.
            params = cobuildDashboardUtils.createChartInsightParams(
                    request.datasetName(),
                    sourceChart.def,
                    exploreSettings,
                    sourceChart.engineType,
                    sourceChart.refreshableSelection,
                    sourceChart.theme
            );

            // The insight is created inside the read transaction but not saved until the write
            // transaction below.
            insight = cobuildDashboardUtils.createChartInsight(dashboard, context.authCtx(), params);
        }

        // From here the dashboard changes only in memory, outside any transaction; the page is
        // chosen by pageIndex or created from newPageName.
        DashboardPage targetPage = cobuildDashboardUtils.getOrCreateTargetPage(dashboard, request.pageIndex(), request.newPageName());
        // The tile refers to the insight by id, so the insight must be created first; the chart
        // definition is passed along with it.
        Tile tile = cobuildDashboardUtils.createInsightTile(dashboard, insight.id, sourceChart.def);
        cobuildDashboardUtils.addTileToPageBottom(dashboard, targetPage, tile);

        // The insight is saved before the dashboard whose tile points at it, and both go into a
        // single commit made as the logged-in user.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            insightsService.save(insight, true, null);
            dashboardsService.save(dashboard, false);
            t.commit("Cobuild: created chart insight from dataset " + request.datasetName() + " to dashboard " + request.dashboardId());
        }

        // The link shows the dashboard's display name and targets the chosen page through its id.
        return new Result(true, request.dashboardId(), insight.id, request.datasetName(), chartId, CobuildMarkdown.dashboardLinkMarkdown(context.projectKey(), request.dashboardId(), dashboard.getDisplayName(), targetPage.id));
    }

}
