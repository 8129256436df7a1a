/*
 * Publishes a chart already saved on a dataset as a new chart insight tile on a dashboard page, as
 * one Cobuild tool. META gives the tool's name, description, request type and required privileges,
 * and builds a new handler. execute first reads the dashboard and the saved chart and builds the
 * insight inside a read transaction. It then places a tile on the chosen or new page in memory,
 * and finally saves the insight and the dashboard under one write commit. The returned Result
 * drives the lifecycle messages, the list of changed objects and the analytics event.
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

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handler for one tool call; the autowired services are used only by execute.
 */
public class CobuildPublishDatasetChartToDashboardTool extends CobuildTool<CobuildPublishDatasetChartToDashboardTool.Request, CobuildPublishDatasetChartToDashboardTool.Result> {

    /**
     * Name returned by META.toolName() and used as the tool's identifier.
     */
    public static final String TOOL_NAME = "publish_dataset_chart_to_dashboard";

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
     * Tool input, checked by bean validation before use; pageIndex, when given, must be zero or
     * more.
     */
    public static record Request(
        @JsonSchemaDoc(value = "Dashboard ID")
        @NotBlank String dashboardId,
        
        @JsonSchemaDoc(value = "Dataset name")
        @NotBlank String datasetName,
        
        @JsonSchemaDoc(value = "Saved chart ID")
        @NotBlank String chartId,
        
        @JsonSchemaDoc(value = "Dashboard page index")
        @Min(0) @Nullable Integer pageIndex,
        
        @JsonSchemaDoc(value = "New dashboard page name")
        @Nullable String newPageName
    ) {
        /**
         * Together with hasSinglePageSelector this requires exactly one page selector. For
         * example, pageIndex=2 with newPageName=null passes, while both null fails here.
         */
        @JsonIgnore
        @AssertTrue(message = "Either 'pageIndex' or 'newPageName' must be provided")
        private boolean hasAtLeastOnePageSelector() {
            // A blank newPageName such as "  " counts as absent, so pageIndex=0 with "  " passes
            // both checks.
            return this.pageIndex != null || !StringUtils.isBlank(this.newPageName);
        }

        @JsonIgnore
        @AssertTrue(message = "'pageIndex' and 'newPageName' are mutually exclusive")
        private boolean hasSinglePageSelector() {
            // Fails only when a pageIndex is present and newPageName is not blank.
            return this.pageIndex == null || StringUtils.isBlank(this.newPageName);
        }
    }

    /**
     * Tool output; chartId holds the trimmed id that was actually looked up, and
     * dashboardLinkMarkdown is meant to be quoted verbatim in replies.
     */
    public static record Result(
        boolean success,
        String dashboardId,
        String insightId,
        String datasetName,
        String chartId,
        String dashboardLinkMarkdown
    ) {}

    /**
     * Static descriptor the framework reads to list, authorize and instantiate this tool.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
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

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Same two privileges that execute checks again inside its read transaction.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The user's licensed profile must allow both reading project content and writing
            // dashboards.
            return List.of(profile -> profile.mayReadProjectContent && profile.mayWriteDashboards);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Each call builds a fresh handler instance.
            return new CobuildPublishDatasetChartToDashboardTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The start message is built from the request and the completion message from the Result.
        // Each pairs a translation key with an English fallback and named placeholders for chart,
        // dashboard and project key.
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.PUBLISH_DATASET_CHART_TO_DASHBOARD.STARTED",
                "**Publishing** chart %s to dashboard [%s](DASHBOARD:%s.%s)".formatted(request.chartId(), request.dashboardId(), context.projectKey(), request.dashboardId()),
                "chart", request.chartId(),
                "dashboard", request.dashboardId(),
                "projectKey", context.projectKey()),
            result -> translate(context, "COBUILD.ACTIVITY.PUBLISH_DATASET_CHART_TO_DASHBOARD.COMPLETED",
                "**Published** chart %s to dashboard [%s](DASHBOARD:%s.%s)".formatted(result.chartId(), result.dashboardId(), context.projectKey(), result.dashboardId()),
                "chart", result.chartId(),
                "dashboard", result.dashboardId(),
                "projectKey", context.projectKey())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports the dashboard as updated and the new insight as created, both in the caller's
        // project.
        return List.of(
            CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DASHBOARD, result.dashboardId())),
            CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.INSIGHT, result.insightId()))
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The event carries hashes of the dataset name and dashboard id rather than the raw
        // strings.
        params.addProperty("dataseth", Integer.valueOf(CobuildToolUtils.dkuHashCode(request.datasetName())));
        params.addProperty("dashboardh", Integer.valueOf(CobuildToolUtils.dkuHashCode(result.dashboardId())));
        return new CobuildWt1Event("cobuild-dashboard-publish-dataset", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        Dashboard dashboard;
        DatasetExploreSettings.DatasetChart sourceChart;
        Insight insight;

        // All reads and the insight construction happen inside this read transaction; nothing is
        // written here.
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

            // A missing dashboard stops the call with IllegalArgumentException before any chart
            // lookup.
            dashboard = dashboardsService.getOrNull(context.projectKey(), request.dashboardId());
            if (dashboard == null) {
                throw new IllegalArgumentException("Dashboard '" + request.dashboardId() + "' not found in project " + context.projectKey());
            }
            // Stamps the loaded object with the project key and id from the request, so later code
            // reading these fields sees them.
            dashboard.projectKey = context.projectKey();
            dashboard.id = request.dashboardId();

            // The dashboard's theme is resolved and applied before the insight is created from it.
            DSSVisualizationTheme theme = cobuildDashboardUtils.getTheme(dashboard);
            cobuildDashboardUtils.updateDashboardTheme(dashboard, theme);

            DatasetExploreSettings exploreSettings = exploresService.get(context.projectKey(), request.datasetName());
            // The chart id is trimmed before lookup, so " abc " finds chart "abc"; the Result
            // reports the same trimmed value.
            sourceChart = CobuildDatasetChartUtils.requireDatasetChartById(exploreSettings, request.datasetName(), request.chartId().trim());

            // The insight parameters copy the saved chart's definition, engine type, refreshable
            // selection and theme, together with the dataset's explore settings.
            ChartInsightParams params = cobuildDashboardUtils.createChartInsightParams(
                request.datasetName(), sourceChart.def, exploreSettings, sourceChart.engineType, sourceChart.refreshableSelection, sourceChart.theme);
            insight = cobuildDashboardUtils.createChartInsight(dashboard, context.authCtx(), params);
        }

        // From here until the write block, changes exist only on the in-memory dashboard. A
        // pageIndex selects an existing page, while a newPageName leads to a page being created.
        DashboardPage targetPage = cobuildDashboardUtils.getOrCreateTargetPage(dashboard, request.pageIndex(), request.newPageName());
        // The tile points at insight.id and is sized from the source chart's definition, then
        // appended at the bottom of the target page.
        Tile tile = cobuildDashboardUtils.createInsightTile(dashboard, insight.id, sourceChart.def);
        cobuildDashboardUtils.addTileToPageBottom(dashboard, targetPage, tile);

        // The write runs as the logged-in user. The insight is saved before the dashboard whose
        // new tile refers to it, and both saves go into a single commit.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            insightsService.save(insight, true, null);
            dashboardsService.save(dashboard, false);
            t.commit("created chart insight from dataset " + request.datasetName() + " to dashboard " + request.dashboardId());
        }

        // The link targets the specific page where the tile was placed, using the dashboard's
        // display name as link text.
        return new Result(true, request.dashboardId(), insight.id, request.datasetName(), request.chartId().trim(), CobuildMarkdown.dashboardLinkMarkdown(
            context.projectKey(), request.dashboardId(), dashboard.getDisplayName(), targetPage.id));
    }

}
