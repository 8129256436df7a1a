/*
 * Cobuild tool that asks the AI chart gateway for one chart from a dataset and a natural-language
 * query, stores it as a chart insight, and places it as a tile on an existing or new dashboard
 * page. META describes the tool to the model and declares the privileges and license capabilities
 * it needs. execute works in order: check permissions and load the dashboard and explore settings
 * in a read transaction, generate the chart outside any transaction, build the insight in a second
 * read transaction, change the dashboard object, then save insight and dashboard in one write
 * transaction. The result drives the lifecycle messages, the changed-object list and the tracking
 * event.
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
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildAddChartInsightToDashboardTool extends CobuildTool<CobuildAddChartInsightToDashboardTool.Request, CobuildAddChartInsightToDashboardTool.Result> {

    /**
     * Name the model uses to call this tool; META.toolName returns it.
     */
    public static final String TOOL_NAME = "add_chart_insight_to_dashboard";

    @Autowired private TransactionService transactionService;
    @Autowired private CobuildChartGenerationService chartGenerationService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private InsightsService insightsService;
    @Autowired private ExploresService exploresService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private CobuildDashboardUtils cobuildDashboardUtils;

    /**
     * Arguments sent by the model. Exactly one page selector must be given, as checked by the two
     * validation methods below; a blank newPageName counts as absent.
     */
    public record Request(
        @JsonSchemaDoc("Id of the dashboard.")
        @NotBlank String dashboardId,
        @JsonSchemaDoc("Name of the dataset to use for creating the insight.")
        @NotBlank String datasetName,
        @JsonSchemaDoc("Natural-language chart request used to generate a chart from the dataset when no matching saved chart exists.")
        @NotBlank String query,
        @Nullable @JsonSchemaDoc("0-based index of the existing page to add the tile to. Mutually exclusive with newPageName.")
        @Min(0) Integer pageIndex,
        @Nullable
        @JsonSchemaDoc("Name of a new page to create and add the tile to. Mutually exclusive with pageIndex.")
        String newPageName
    ) {
        /**
         * Fails only when pageIndex is null and newPageName is null or blank.
         */
        @AssertTrue(message = "Either 'pageIndex' or 'newPageName' must be provided")
        @JsonIgnore
        private boolean hasAtLeastOnePageSelector() {
            return pageIndex != null || !StringUtils.isBlank(newPageName);
        }

        /**
         * Fails only when both are given, such as pageIndex 0 with newPageName "Sales"; with the
         * previous check, this leaves exactly one selector.
         */
        @AssertTrue(message = "'pageIndex' and 'newPageName' are mutually exclusive")
        @JsonIgnore
        private boolean hasSinglePageSelector() {
            return pageIndex == null || StringUtils.isBlank(newPageName);
        }
    }

    /**
     * execute builds this only with success true, because failures leave as exceptions. message
     * carries the gateway's message from generation and may be null.
     */
    public record Result(boolean success, String dashboardId, String insightId, String datasetName, String dashboardLinkMarkdown, @Nullable String message) {}

    /**
     * Static descriptor of the tool; buildHandler returns a new instance on each call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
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
            // Declared here and checked again at the start of execute against the context's auth.
            return List.of(
                Privileges.ProjectLevelPrivilegeType.READ_CONF,
                Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS
            );
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The license profile must allow both reading project content and writing dashboards.
            return List.of(
                profile -> profile.mayReadProjectContent && profile.mayWriteDashboards
            );
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildAddChartInsightToDashboardTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext ctx, Request request) {
        // The start message uses only the request's dashboard id; the completion message also uses
        // the new insight id from the result.
        return createDescriptionLifecycle(
            translate(ctx, "COBUILD.ACTIVITY.ADD_CHART_INSIGHT_TO_DASHBOARD.STARTED",
                "**Creating** a chart insight for dashboard %s".formatted(request.dashboardId()),
                "dashboard", request.dashboardId()),
            result -> translate(ctx, "COBUILD.ACTIVITY.ADD_CHART_INSIGHT_TO_DASHBOARD.COMPLETED",
                "**Created** chart insight %s for dashboard %s".formatted(result.insightId(), result.dashboardId()),
                "insight", result.insightId(), "dashboard", result.dashboardId())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext ctx, Result result) {
        // Marks the dashboard as updated and the insight as created, both in the context's
        // project.
        return List.of(
            CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(ctx.projectKey(), ITaggingService.TaggableType.DASHBOARD, result.dashboardId())),
            CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(ctx.projectKey(), ITaggingService.TaggableType.INSIGHT, result.insightId()))
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the dataset name goes into the event, not the name itself.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        return new CobuildWt1Event("cobuild-dashboard-add-chart-insight-add", params);
    }

    @Override
    public Result execute(ToolExecutionContext ctx, Request request) throws Exception {
        Dashboard dashboard;
        DatasetExploreSettings exploreSettings;
        // Both privileges are checked before any data is read, and an unknown dashboard id throws
        // before generation starts.
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(ctx.authCtx(), ctx.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            permissionsService.checkProjectPrivileges(ctx.authCtx(), ctx.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            dashboard = dashboardsService.getOrNull(ctx.projectKey(), request.dashboardId());
            if (dashboard == null) {
                throw new IllegalArgumentException("Dashboard '" + request.dashboardId() + "' not found in project " + ctx.projectKey());
            }
            // Sets the project key and id on the loaded object; the saves and the markdown link
            // later read them from it.
            dashboard.projectKey = ctx.projectKey();
            dashboard.id = request.dashboardId();
            // Resolves the dashboard's theme and applies it to this same object, which is saved
            // further down.
            DSSVisualizationTheme theme = cobuildDashboardUtils.getTheme(dashboard);
            cobuildDashboardUtils.updateDashboardTheme(dashboard, theme);
            exploreSettings = exploresService.get(ctx.projectKey(), request.datasetName());
        }

        // Generate chart from the dataset (outside transaction).
        AIChartGatewayService.GeneratedCharts generated = chartGenerationService.generateFromDataset(ctx, request.datasetName(), request.query(), 1, List.of());
        List<ChartDef> chartDefs = CobuildDatasetChartUtils.parseGeneratedCharts(generated, "No valid chart definitions");

        // Only the first parsed chart is used.
        ChartDef chartDef = chartDefs.get(0);
        // Saved-chart defaults and a chart id are set before the chart goes into both the insight
        // params and the tile.
        CobuildChatChartDefaults.enforceSavedChartDefaults(chartDef);
        CobuildDatasetChartUtils.ensureChartId(chartDef);

        Insight insight;
        // Builds the insight from the generated chart and the explore settings read earlier; its
        // save happens only in the write transaction below.
        try (Transaction t = transactionService.beginRead()) {
            ChartInsightParams params = cobuildDashboardUtils.createChartInsightParams(request.datasetName(), chartDef, exploreSettings, null, null, null);
            insight = cobuildDashboardUtils.createChartInsight(dashboard, ctx.authCtx(), params);
        }

        // Exactly one of pageIndex and newPageName is set, as the request validation requires.
        DashboardPage targetPage = cobuildDashboardUtils.getOrCreateTargetPage(dashboard, request.pageIndex(), request.newPageName());
        // The tile refers to the insight by the id of the insight object saved below.
        Tile tile = cobuildDashboardUtils.createInsightTile(dashboard, insight.id, chartDef);
        cobuildDashboardUtils.addTileToPageBottom(dashboard, targetPage, tile);

        // Runs as the logged-in user; the insight is saved before the dashboard whose tile points
        // at it, and both go in under one commit message.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(ctx.authCtx())) {
            insightsService.save(insight, true, null);
            dashboardsService.save(dashboard, false);
            t.commit("Cobuild: created chart insight from dataset " + request.datasetName() + " to dashboard " + request.dashboardId());
        }

        // The link points at the page that received the tile and shows the dashboard's display
        // name.
        return new Result(true, request.dashboardId(), insight.id, request.datasetName(),
            CobuildMarkdown.dashboardLinkMarkdown(dashboard.projectKey, dashboard.id, dashboard.getDisplayName(), targetPage.id),
            generated.message());
    }
}
