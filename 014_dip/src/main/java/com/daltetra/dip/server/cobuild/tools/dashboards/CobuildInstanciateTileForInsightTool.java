/*
 * Builds an in-memory dashboard Tile for an existing article, chart or dataset-table insight,
 * without modifying or saving the dashboard. execute hands the request to newTile, which loads the
 * insight and the dashboard in one read transaction, checks that the stored insight type matches
 * the requested one, and resolves the dashboard theme. It then dispatches on the type to a
 * per-type builder that sets the insight id, a visible title, the grid box and the theme. The
 * returned unsavedTile is meant to be inserted by a later patch_dashboard call, and every lookup
 * or type failure surfaces as an IllegalArgumentException.
 */
package com.daltetra.dip.server.cobuild.tools.dashboards;

import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.article.ArticleInsightMeta;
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

/**
 * Stateless apart from the injected services: every value needed for a tile comes from the
 * Request, and nothing is written back to the project.
 */
public class CobuildInstanciateTileForInsightTool extends CobuildTool<CobuildInstanciateTileForInsightTool.Request, CobuildInstanciateTileForInsightTool.Result> {

    public static final String TOOL_NAME = "instanciate_tile_for_insight";

    /**
     * The constraints require all four box integers to be present; left and top must be at least
     * 0, and width and height at least 3 grid units, so a 3x3 box at 0,0 is the smallest accepted.
     */
    @SuppressWarnings("unused")
    public record Request(
        @JsonSchemaDoc("ID of the existing insight for which to instantiate the unsaved Tile.")
        @NotBlank
        String insightId,
        @JsonSchemaDoc("Type of the existing insight. Supported values are `article`, `chart`, and `dataset_table`.")
        @NotBlank
        String insightType,
        @JsonSchemaDoc("ID of the dashboard that will receive the returned unsaved Tile in a later patch_dashboard call.")
        @NotBlank
        String dashboardId,
        @JsonSchemaDoc("Meaningful title to display on the returned unsaved Tile.")
        @NotBlank
        String tileTitle,
        @JsonSchemaDoc("Left position to set on the returned unsaved Tile's grid box before inserting it with patch_dashboard.")
        @NotNull
        @Min(0)
        Integer tileBoxLeft,
        @JsonSchemaDoc("Top position to set on the returned unsaved Tile's grid box before inserting it with patch_dashboard.")
        @NotNull
        @Min(0)
        Integer tileBoxTop,
        @JsonSchemaDoc("Width to set on the returned unsaved Tile's grid box before inserting it with patch_dashboard.")
        @NotNull
        @Min(3)
        Integer tileBoxWidth,
        @JsonSchemaDoc("Height to set on the returned unsaved Tile's grid box before inserting it with patch_dashboard.")
        @NotNull
        @Min(3)
        Integer tileBoxHeight
    ) {}

    /**
     * success is always true when a Result is returned, because every failure path throws instead;
     * dashboardId is echoed from the request so the caller knows which dashboard to patch.
     */
    public record Result(
        boolean success,
        String dashboardId,
        Tile unsavedTile
    ) {}

    /**
     * Describes the tool to the cobuild framework: its name, the description shown to the caller,
     * the request class, the privileges and profile capabilities checked before running, the
     * permission group and a factory for handlers.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                    Create an in-memory Tile object for an existing insight, with tile parameters and grid box initialized.
                    This tool does not modify or save the dashboard. Insert the returned unsavedTile with patch_dashboard.
                    Supported insightType values are `article`, `chart`, and `dataset_table`.
                    """;
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Both read and dashboard-write project privileges are required, mirroring the two
            // profile flags checked just below.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // A single predicate that needs both capabilities together, so a profile that can read
            // project content but not write dashboards is rejected.
            return List.of(u -> u.mayReadProjectContent && u.mayWriteDashboards);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request input) {
            // The permission group does not depend on the request, so a null input gets the same
            // definition.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }


        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Each call creates a fresh handler instance rather than reusing one.
            return new CobuildInstanciateTileForInsightTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private DashboardsService dashboardsService;

    @Autowired
    private CobuildDashboardUtils cobuildDashboardUtils;

    public CobuildInstanciateTileForInsightTool() {
    }

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The started and completed messages carry the same links: for project P and insight i1
        // the insight link reads [i1](INSIGHT:P.i1). The named arguments are supplied alongside
        // the English fallback text for the translation keys.
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.INSTANTIATE_INSIGHT_TILE.STARTED",
                        "**Preparing** tile for insight [%s](INSIGHT:%s.%s) in dashboard [%s](DASHBOARD:%s.%s)".formatted(
                                request.insightId(), context.projectKey(), request.insightId(),
                                request.dashboardId(), context.projectKey(), request.dashboardId()
                        ),
                        "insight", request.insightId(),
                        "dashboard", request.dashboardId(),
                        "projectKey", context.projectKey()
                ),
                ignored -> translate(context,
                        "COBUILD.ACTIVITY.INSTANTIATE_INSIGHT_TILE.COMPLETED",
                        "**Prepared** tile for insight [%s](INSIGHT:%s.%s) in dashboard [%s](DASHBOARD:%s.%s)".formatted(
                                request.insightId(), context.projectKey(), request.insightId(),
                                request.dashboardId(), context.projectKey(), request.dashboardId()
                        ),
                        "insight", request.insightId(),
                        "dashboard", request.dashboardId(),
                        "projectKey", context.projectKey()
                )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // This tool emits no telemetry event.
        return null;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The Integer box fields are unboxed into newTile's int parameters, so a null value would
        // throw NullPointerException; the @NotNull constraints on Request are what keep them
        // present.
        Tile tile = newTile(
                context,
                request.insightId(),
                request.insightType(),
                request.dashboardId(),
                request.tileTitle(),
                request.tileBoxLeft(),
                request.tileBoxTop(),
                request.tileBoxWidth(),
                request.tileBoxHeight()
        );

        return new Result(
                true,
                request.dashboardId(),
                tile
        );
    }

    /**
     * Validates the references and builds the tile. The requested type must equal the insight's
     * stored type before the switch below picks a builder, so the request cannot build a tile of
     * another kind for the same insight.
     */
    private Tile newTile(
        ToolExecutionContext context,
        String insightId,
        String insightType,
        String dashboardId,
        String tileTitle,
        int tileBoxLeft,
        int tileBoxTop,
        int tileBoxWidth,
        int tileBoxHeight
    ) throws Exception {
        Insight insight;
        Dashboard dashboard;
        // The lookups and theme resolution share one read transaction, which closes before any
        // tile is built; the builders work only on the objects already loaded here.
        try (Transaction ignored = transactionService.beginRead()) {
            insight = insightsService.getOrNull(context.projectKey(), insightId);
            if (insight == null) {
                throw new IllegalArgumentException("Insight '" + insightId + "' not found in project " + context.projectKey());
            }
            // Exact, case-sensitive comparison: for a chart insight, an insightType of Chart is
            // rejected here, before the switch is reached.
            if (!insightType.equals(insight.type)) {
                throw new IllegalArgumentException("Insight '" + insightId + "' has type '" + insight.type + "', not '" + insightType + "'");
            }

            dashboard = dashboardsService.getOrNull(context.projectKey(), dashboardId);
            if (dashboard == null) {
                throw new IllegalArgumentException("Dashboard '" + dashboardId + "' not found in project " + context.projectKey());
            }

            // Resolve the dashboard theme so new tiles can be styled with it
            DSSVisualizationTheme theme = cobuildDashboardUtils.getTheme(dashboard);
            // Runs before the builders, which read dashboard.theme when styling the tile; the
            // dashboard object is changed only in memory and is not saved.
            cobuildDashboardUtils.updateDashboardTheme(dashboard, theme);
        }

        // Because insightType already equals the stored type, the default branch is reached only
        // when the insight exists but has a type other than the three supported ones.
        return switch (insightType) {
            case "article" -> newArticleInsight(dashboard, insightId, tileTitle, tileBoxLeft, tileBoxTop, tileBoxWidth, tileBoxHeight);
            case "chart" -> newChartInsight(insight, dashboard, insightId, tileTitle, tileBoxLeft, tileBoxTop, tileBoxWidth, tileBoxHeight);
            case "dataset_table" -> newDatasetInsight(dashboard, insightId, tileTitle, tileBoxLeft, tileBoxTop, tileBoxWidth, tileBoxHeight);
            default -> throw new IllegalArgumentException("Unsupported insight type '" + insightType + "'. Supported values are 'article', 'chart', and 'dataset_table'");
        };
    }

    /**
     * Article tiles get autoLoad enabled and a title shown with the requested text.
     */
    private Tile newArticleInsight(Dashboard dashboard, String insightId, String tileTitle, int tileBoxLeft, int tileBoxTop, int tileBoxWidth, int tileBoxHeight) {
        Tile tile = ArticleInsightMeta.META.createTileBuilder()
                .insightId(insightId)
                .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                        .autoLoad(true)
                        .titleOptionsBuilder(new Tile.TitleOptions.Builder()
                                .showTitle(Tile.TitleOptions.DisplayTitleMode.YES)
                                .title(tileTitle)
                        )
                        .boxBuilder(newTileBoxBuilder(tileBoxLeft, tileBoxTop, tileBoxWidth, tileBoxHeight))
                )
                .build();
        cobuildDashboardUtils.applyThemeToTile(tile, dashboard.theme);
        return tile;
    }

    /**
     * Unlike the article and dataset builders, this one does not set autoLoad; instead it seeds
     * chart-specific tile params from the insight's own chart definition.
     */
    private Tile newChartInsight(Insight insight, Dashboard dashboard, String insightId, String tileTitle, int tileBoxLeft, int tileBoxTop, int tileBoxWidth, int tileBoxHeight) {
        ChartInsightTileParams.Builder tileParams = new ChartInsightTileParams.Builder();
        ChartInsightParams chartInsightParams = insight.getParamsAs(ChartInsightParams.class);
        ChartDef chartDef = chartInsightParams.getChartDef();
        // A chart definition without a legend placement leaves the tile parameter unset; otherwise
        // the enum constant's name is stored as a string.
        if (chartDef.legendPlacement != null) {
            tileParams.legendPlacement(chartDef.legendPlacement.name());
        }

        Tile tile = ChartInsightMeta.META.createTileBuilder()
                .params(tileParams.build())
                .insightId(insightId)
                .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                        .titleOptionsBuilder(new Tile.TitleOptions.Builder()
                                .showTitle(Tile.TitleOptions.DisplayTitleMode.YES)
                                .title(tileTitle)
                        )
                        .boxBuilder(newTileBoxBuilder(tileBoxLeft, tileBoxTop, tileBoxWidth, tileBoxHeight))
                )
                .build();
        cobuildDashboardUtils.applyThemeToTile(tile, dashboard.theme);
        return tile;
    }

    /**
     * Same shape as the article builder, with autoLoad enabled, but built from the dataset-table
     * insight metadata.
     */
    private Tile newDatasetInsight(Dashboard dashboard, String insightId, String tileTitle, int tileBoxLeft, int tileBoxTop, int tileBoxWidth, int tileBoxHeight) {
        Tile tile = DatasetTableInsightMeta.META.createTileBuilder()
                .insightId(insightId)
                .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                        .autoLoad(true)
                        .titleOptionsBuilder(new Tile.TitleOptions.Builder()
                                .showTitle(Tile.TitleOptions.DisplayTitleMode.YES)
                                .title(tileTitle)
                        )
                        .boxBuilder(newTileBoxBuilder(tileBoxLeft, tileBoxTop, tileBoxWidth, tileBoxHeight))
                )
                .build();
        cobuildDashboardUtils.applyThemeToTile(tile, dashboard.theme);
        return tile;
    }

    /**
     * Shared by all three builders, so each tile type gets its grid box from the request values in
     * the same way.
     */
    private static Tile.Box.Builder newTileBoxBuilder(int tileBoxLeft, int tileBoxTop, int tileBoxWidth, int tileBoxHeight) {
        return new Tile.Box.Builder()
                .left(tileBoxLeft)
                .top(tileBoxTop)
                .width(tileBoxWidth)
                .height(tileBoxHeight);
    }
}
