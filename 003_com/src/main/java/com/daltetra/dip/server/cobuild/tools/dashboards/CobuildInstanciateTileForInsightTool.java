/*
 * Builds an unsaved Tile for an existing chart or dataset-table insight, to be inserted into a
 * dashboard later with patch_dashboard; nothing here writes the dashboard or the insight. execute
 * hands the request to newTile, which loads the insight and the dashboard in one read transaction,
 * rejects a type mismatch, and resolves a theme on the loaded dashboard. It then picks a chart or
 * dataset builder from insightType. Both builders take their grid box from newTileBoxBuilder and
 * apply dashboard.theme to the finished tile. META supplies the tool's name, description, request
 * class, required privileges and profile capabilities, and builds a new handler.
 */
package com.daltetra.dip.server.cobuild.tools.dashboards;

import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightMeta;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightTileParams;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightMeta;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildDashboardUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildInstanciateTileForInsightTool extends CobuildTool<CobuildInstanciateTileForInsightTool.Request, CobuildInstanciateTileForInsightTool.Result> {

    public static final String TOOL_NAME = "instanciate_tile_for_insight";

    public record Request(
        @JsonSchemaDoc("ID of the existing insight for which to instantiate the unsaved Tile.")
        @NotBlank String insightId,

        @JsonSchemaDoc("Type of the existing insight. Supported values are `chart` and `dataset_table`.")
        @NotBlank String insightType,

        @JsonSchemaDoc("ID of the dashboard that will receive the returned unsaved Tile in a later patch_dashboard call.")
        @NotBlank String dashboardId,

        @JsonSchemaDoc("Meaningful title to display on the returned unsaved Tile.")
        @NotBlank String tileTitle,

        @JsonSchemaDoc("Left position to set on the returned unsaved Tile's grid box before inserting it with patch_dashboard.")
        @NotNull @Min(0) Integer tileBoxLeft,

        @JsonSchemaDoc("Top position to set on the returned unsaved Tile's grid box before inserting it with patch_dashboard.")
        @NotNull @Min(0) Integer tileBoxTop,

        @JsonSchemaDoc("Width to set on the returned unsaved Tile's grid box before inserting it with patch_dashboard.")
        @NotNull @Min(3) Integer tileBoxWidth,

        @JsonSchemaDoc("Height to set on the returned unsaved Tile's grid box before inserting it with patch_dashboard.")
        @NotNull @Min(3) Integer tileBoxHeight
    ) {
    }

    /**
     * When execute returns a Result, success is true. Every failure path in newTile throws instead
     * of returning success false.
     */
    public record Result(
        boolean success,
        String dashboardId,
        Tile unsavedTile
    ) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() {
            return """
                    Create an in-memory Tile object for an existing insight, with tile parameters and grid box initialized.
                    This tool does not modify or save the dashboard. Insert the returned unsavedTile with patch_dashboard.
                    Supported insightType values are `chart` and `dataset_table`.
                    """;
        }
        @Override public Class<Request> requestClass() { return Request.class; }
        // Both READ_CONF and WRITE_DASHBOARDS are required. The profile predicate below asks for
        // the matching pair: read project content and write dashboards.
        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }
        @Override public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() { return List.of(
                lp -> lp.mayReadProjectContent && lp.mayWriteDashboards
        ); }
        // The request is ignored here, so every request, including a null one, maps to the same
        // "edit_project" permission group.
        @Override public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) { return CobuildPermissionGroups.definitionForGroup("edit_project"); }
        @Override public CobuildTool<Request, Result> buildHandler() { return new CobuildInstanciateTileForInsightTool(); }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private InsightsService insightsService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private CobuildDashboardUtils cobuildDashboardUtils;

    /**
     * The started and completed messages use the same fallback text, with links to the insight and
     * the dashboard built from projectKey and each id. The completed callback does not read the
     * result.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.INSTANTIATE_INSIGHT_TILE.STARTED",
                        """
                        **Preparing** tile for insight [%s](INSIGHT:%s.%s) in dashboard [%s](DASHBOARD:%s.%s)""".formatted(request.insightId(), context.projectKey(), request.insightId(), request.dashboardId(), context.projectKey(), request.dashboardId()),
                        "insight", request.insightId(), "dashboard",
                        request.dashboardId(), "projectKey", context.projectKey()),
                result -> translate(context, "COBUILD.ACTIVITY.INSTANTIATE_INSIGHT_TILE.COMPLETED",
                        """
                        **Prepared** tile for insight [%s](INSIGHT:%s.%s) in dashboard [%s](DASHBOARD:%s.%s)""".formatted(request.insightId(), context.projectKey(), request.insightId(), request.dashboardId(), context.projectKey(), request.dashboardId()),
                        "insight", request.insightId(), "dashboard",
                        request.dashboardId(), "projectKey", context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return null;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The boxed Integers are unboxed here. Validation has already guaranteed that they are
        // non-null.
        Tile tile = newTile(context, request.insightId(), request.insightType(), request.dashboardId(), request.tileTitle(),
                request.tileBoxLeft(), request.tileBoxTop(), request.tileBoxWidth(), request.tileBoxHeight());

        return new Result(true, request.dashboardId(), tile);
    }

    private Tile newTile(ToolExecutionContext context, String insightId, String insightType, String dashboardId,
                         String tileTitle, int tileBoxLeft, int tileBoxTop, int tileBoxWidth, int tileBoxHeight) throws Exception {
        Insight insight;
        Dashboard dashboard;
        // The transaction covers only the lookups and the theme resolution. The loaded insight and
        // dashboard objects are used after it closes to build the tile.
        try (Transaction ignored = transactionService.beginRead()) {
            insight = insightsService.getOrNull(context.projectKey(), insightId);
            if (insight == null) {
                throw new IllegalArgumentException("Insight '" + insightId + "' not found in project " + context.projectKey());
            }
            // The comparison is exact and case-sensitive. For example, a request typed "chart"
            // against an insight whose type is "dataset_table" fails here, before the switch. The
            // switch's default therefore fires only when the stored type matches the request but
            // is neither supported value.
            if (!insightType.equals(insight.type)) {
                throw new IllegalArgumentException("Insight '" + insightId + "' has type '" + insight.type + "', not '" + insightType + "'");
            }

            dashboard = dashboardsService.getOrNull(context.projectKey(), dashboardId);
            if (dashboard == null) {
                throw new IllegalArgumentException("Dashboard '" + dashboardId + "' not found in project " + context.projectKey());
            }

            // Both builders later pass dashboard.theme to applyThemeToTile, so theme resolution on
            // the loaded dashboard must run first. No save call follows; the dashboard stays in
            // memory only.
            DSSVisualizationTheme theme = cobuildDashboardUtils.getTheme(dashboard);
            cobuildDashboardUtils.updateDashboardTheme(dashboard, theme);
        }

        return switch (insightType) {
            case "chart" -> newChartInsight(insight, dashboard, insightId, tileTitle, tileBoxLeft, tileBoxTop, tileBoxWidth, tileBoxHeight);
            // Only the chart builder needs the loaded insight, to read its chart definition. The
            // dataset builder receives just the insight id.
            case "dataset_table" -> newDatasetInsight(dashboard, insightId, tileTitle, tileBoxLeft, tileBoxTop, tileBoxWidth, tileBoxHeight);
            default -> throw new IllegalArgumentException(
                    "Unsupported insight type '" + insightType + "'. Supported values are 'chart' and 'dataset_table'");
        };
    }

    /**
     * The only chart-specific tile parameter is the legend placement, copied as the enum
     * constant's name from the insight's ChartDef. When that placement is null, the builder is
     * left without one.
     */
    private Tile newChartInsight(Insight insight, Dashboard dashboard, String insightId, String tileTitle,
                                 int tileBoxLeft, int tileBoxTop, int tileBoxWidth, int tileBoxHeight) {
        ChartInsightTileParams.Builder tileParams = new ChartInsightTileParams.Builder();
        ChartInsightParams chartInsightParams = insight.getParamsAs(ChartInsightParams.class);
        ChartDef chartDef = chartInsightParams.getChartDef();
        if (chartDef.legendPlacement != null) {
            tileParams.legendPlacement(chartDef.legendPlacement.name());
        }

        // The title is always shown and set from the request. The grid box comes straight from the
        // request's four values, with no clamping against the dashboard's layout.
        Tile tile = ChartInsightMeta.META.createTileBuilder()
                .params(tileParams.build())
                .insightId(insightId)
                .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                        .titleOptionsBuilder(new Tile.TitleOptions.Builder()
                                .showTitle(Tile.TitleOptions.DisplayTitleMode.YES)
                                .title(tileTitle))
                        .boxBuilder(newTileBoxBuilder(tileBoxLeft, tileBoxTop, tileBoxWidth, tileBoxHeight)))
                .build();
        cobuildDashboardUtils.applyThemeToTile(tile, dashboard.theme);
        return tile;
    }

    private Tile newDatasetInsight(Dashboard dashboard, String insightId, String tileTitle,
                                   int tileBoxLeft, int tileBoxTop, int tileBoxWidth, int tileBoxHeight) {
        // Unlike the chart tile, this tile gets no type-specific params and sets autoLoad to true.
        Tile tile = DatasetTableInsightMeta.META.createTileBuilder()
                .insightId(insightId)
                .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                        .autoLoad(true)
                        .titleOptionsBuilder(new Tile.TitleOptions.Builder()
                                .showTitle(Tile.TitleOptions.DisplayTitleMode.YES)
                                .title(tileTitle))
                        .boxBuilder(newTileBoxBuilder(tileBoxLeft, tileBoxTop, tileBoxWidth, tileBoxHeight)))
                .build();
        cobuildDashboardUtils.applyThemeToTile(tile, dashboard.theme);
        return tile;
    }

    /**
     * Returns a builder rather than a built Box because boxBuilder takes a builder. For example,
     * (0, 4, 6, 3) gives a box at left 0, top 4, six wide and three high.
     */
    private static Tile.Box.Builder newTileBoxBuilder(int tileBoxLeft, int tileBoxTop, int tileBoxWidth, int tileBoxHeight) {
        return new Tile.Box.Builder()
                .left(tileBoxLeft)
                .top(tileBoxTop)
                .width(tileBoxWidth)
                .height(tileBoxHeight);
    }
}
