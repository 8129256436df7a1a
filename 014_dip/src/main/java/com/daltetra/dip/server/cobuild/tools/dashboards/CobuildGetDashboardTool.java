/*
 * Provides the "get_dashboard" tool, which returns a dashboard's definition plus title, dimension
 * and measure metadata for each chart insight its tiles reference. META declares the tool name,
 * the request type, the READ_DASHBOARDS project privilege and the licensed-profile check, and it
 * builds handler instances. getLifecycleActivities produces the started and completed activity
 * messages. execute checks the privilege, loads the dashboard and the insight metadata inside one
 * read transaction, then builds the definition and trims its theme outside the transaction.
 * getWt1Event reports only a hash of the dashboard id.
 */
package com.daltetra.dip.server.cobuild.tools.dashboards;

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
import com.daltetra.dip.server.cobuild.models.DashboardDefinition;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetDashboardTool extends CobuildTool<CobuildGetDashboardTool.Request, CobuildGetDashboardTool.Result> {

    public static final String TOOL_NAME = "get_dashboard";

    public record Request(
            @JsonSchemaDoc("Id of the dashboard in DSS.")
            @NotBlank
            String dashboardId
    ) { }

    public record Result(
            DashboardDefinition dashboard,
            Map<String, InsightMetadata> insightsMetadata
    ) { }

    public record InsightMetadata(
            String chartTitle,
            List<String> chartDimensions,
            List<String> chartMeasures
    ) { }

    /**
     * The handler is a new instance for each call of buildHandler.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        public String toolName() { return TOOL_NAME; }
        public String description() {
            return "Return the full definition of a dashboard and chart insight metadata keyed by insight id. " +
                    "Use list_dashboards first to get the dashboard id.";
        }
        public Class<Request> requestClass() { return Request.class; }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(licensedProfile -> licensedProfile.mayReadProjectContent);
        }

        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetDashboardTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private InsightsService insightsService;
    @Autowired private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        String displayedName = request.dashboardId;
        try (Transaction tx = transactionService.beginRead()) {
            Dashboard dashboard = dashboardsService.getOrNull(context.projectKey(), request.dashboardId);
            if (dashboard != null && dashboard.getDisplayName() != null) {
                displayedName = dashboard.getDisplayName();
            }
        }

        String activityStartedDescription = translate(context,
                "COBUILD.ACTIVITY.GET_DASHBOARD.STARTED",
                "**Reading** dashboard [%s](DASHBOARD:%s.%s)".formatted(displayedName, context.projectKey(), request.dashboardId()),
                "name", displayedName,
                "dashboard", request.dashboardId(),
                "projectKey", context.projectKey());

        // The completed message is computed from the result, using the definition's metadata name
        // and falling back to the request id.
        return createDescriptionLifecycle(activityStartedDescription, result -> {
            String resultDisplayName = result.dashboard().metadata.name != null ? result.dashboard().metadata.name : request.dashboardId();
            return translate(context,
                    "COBUILD.ACTIVITY.GET_DASHBOARD.COMPLETED",
                    "**Read** dashboard [%s](DASHBOARD:%s.%s)".formatted(resultDisplayName, context.projectKey(), request.dashboardId()),
                    "name", resultDisplayName,
                    "dashboard", request.dashboardId(),
                    "projectKey", context.projectKey());
        });
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String dashboardId = request.dashboardId();

        Dashboard dashboard;
        Map<String, InsightMetadata> insightsMetadata;
        try (Transaction tx = transactionService.beginRead()) {
            // The privilege check runs inside the transaction, before the dashboard is read, so a
            // denied caller gets no data.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            dashboard = dashboardsService.getOrNull(context.projectKey(), dashboardId);
            if (dashboard == null) {
                throw new IllegalArgumentException("Dashboard '" + dashboardId + "' not found in project " + context.projectKey());
            }

            // Metadata is loaded inside the same read transaction as the dashboard, so both
            // reflect the same state.
            insightsMetadata = loadInsightsMetadata(context.projectKey(), dashboard);
        }

        DashboardDefinition dashboardDefinition = new DashboardDefinition(dashboard);
        // The theme is changed on the definition's config, after the definition has been built
        // from the dashboard.
        simplifyTheme(dashboardDefinition.config);

        return new Result(dashboardDefinition, insightsMetadata);
    }

    /**
     * Result keys are insight ids, so an insight shown by several tiles yields one entry,
     * rewritten each time with the same values. Tiles that are not insights, have no insight id,
     * point to a missing insight or hold non-chart parameters are skipped, so the map can be
     * empty.
     */
    private Map<String, InsightMetadata> loadInsightsMetadata(String projectKey, Dashboard dashboard) throws Exception {
        Map<String, InsightMetadata> insightsMetadata = new HashMap<>();
        for (DashboardPage page : dashboard.pages) {
            for (Tile tile : page.getFlattenedTileList()) {
                if (tile.tileType != Tile.TileType.INSIGHT || tile.insightId == null) {
                    continue;
                }

                Insight insight = insightsService.getOrNullUnsafe(projectKey, tile.insightId);
                if (insight == null || !(insight.params instanceof ChartInsightParams chartInsightParams)) {
                    continue;
                }

                // Dimensions and measures are taken from the JSON form of the chart definition,
                // while the title is read directly from its name field.
                CobuildChartDefParser.ChartColumns columns = CobuildChartDefParser.extractChartColumns(JSON.toJsonObject(chartInsightParams.getChartDef()));
                insightsMetadata.put(tile.insightId, new InsightMetadata(
                        chartInsightParams.getChartDef().name,
                        columns.dimensions(),
                        columns.measures()));
            }
        }
        return insightsMetadata;
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the dashboard id is sent, under the key "dashboardh".
        params.addProperty("dashboardh", CobuildToolUtils.dkuHashCode(request.dashboardId()));
        return new CobuildWt1Event("cobuild-dashboard-read", params);
    }

    // Customized themes are kept without their id; stock themes are reduced to id and name
    private static void simplifyTheme(DashboardDefinition.DashboardConfig dashboardConfig) {
        DSSVisualizationTheme theme = dashboardConfig.theme;
        if (theme == null) {
            return;
        }

        if (theme.isCustomized()) {
            // The customized flag stays set, so a theme without its id still reports itself as
            // customized.
            theme.setId(null);
        } else {
            // The replacement is a fresh theme object that carries only id and name, so every
            // other field of a stock theme is dropped.
            DSSVisualizationTheme minimalTheme = new DSSVisualizationTheme();
            minimalTheme.setId(theme.getId());
            minimalTheme.setName(theme.getName());
            dashboardConfig.theme = minimalTheme;
        }
    }
}
