/*
 * Gives the assistant the pivot data behind a chart, from one of three sources: a chart artifact
 * saved in the conversation UI store, a saved chart insight, or a chart saved in a dataset's
 * explore settings. Artifacts already hold a pivot response, while insights and dataset charts are
 * computed through CobuildChartDataService against an execution context built from the dataset's
 * source context. When an insight is read inside a dashboard, the page filters whose columns match
 * the dataset are appended to the chart definition before computing. Every branch ends in
 * toResult, which trims the response to the admin preview sample size and attaches a sampling
 * warning.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightTileParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartToolOutputCleaner;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildReadChartDataTool extends CobuildTool<CobuildChartReadRequest, CobuildReadChartDataTool.Result> {

    public static final String TOOL_NAME = "read_chart_data";

    /**
     * Value handed back to the assistant; pivotResponse is the cleaned response, and
     * samplingWarning is non-null only in the conditions checked by samplingWarning.
     */
    @ContainsCustomerData
    public record Result(
            @Nullable String datasetName,
            JsonObject pivotResponse,
            @Nullable @JsonSchemaDoc("Warning that must be communicated to the user when the chart is based on sampled data.")
            String samplingWarning
    ) {
    }

    /**
     * Everything computeInsightSnapshot learns about an insight; execute reads only datasetName
     * and pivotResponse. The dashboard fields stay null when no dashboardId is given, and
     * samplingWarning here is computed on the uncleaned pivot response, unlike the one in Result.
     */
    record InsightSnapshot(
            String datasetName,
            String insightName,
            ChartDef chartDef,
            JsonObject pivotResponse,
            @Nullable String dashboardId,
            @Nullable String dashboardName,
            @Nullable String pageId,
            @Nullable String tileId,
            @Nullable DSSVisualizationTheme insightTheme,
            @Nullable DSSVisualizationTheme dashboardTheme,
            @Nullable String samplingWarning
    ) {
    }

    /**
     * Tool metadata: callers need the READ_CONF project privilege and a licensed profile that may
     * read project content, and buildHandler returns a new instance on each call.
     */
    public static final CobuildToolMeta<CobuildChartReadRequest, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Get the pivot response for a chat chart, saved dataset chart, or dashboard chart insight. "
                    + "Provide only the chatChartId embedded in chartMarkdown for a chart displayed in chat, datasetName and chartId for a dataset chart, or insightId for a chart insight. "
                    + "When reading an insight in a dashboard, also provide dashboardId to apply its page filters. "
                    + "The results might include a samplingWarning that must be communicated to the user. "
                    + "Value collections exceeding the administrator's maximum dataset sample size are summarized.";
        }

        @Override
        public Class<CobuildChartReadRequest> requestClass() {
            return CobuildChartReadRequest.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<CobuildChartReadRequest, Result> buildHandler() {
            return new CobuildReadChartDataTool();
        }
    };

    @Autowired
    private CobuildChartColumnsResolver chartColumnsResolver;

    @Autowired
    private CobuildChartDataService chartDataService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private DashboardsService dashboardsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, CobuildChartReadRequest request) {
        // Activity label uses the translation key with an English fallback, substituting the
        // request's target into both.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.GET_CHART_DATA.STARTED",
                "**Getting** chart data for %s".formatted(request.target()), "target", request.target()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, CobuildChartReadRequest request, Result result) {
        // The analytics event identifies the request only through the hashed target, not its raw
        // identifiers.
        return new CobuildWt1Event("cobuild-chart-pivot-response", CobuildChartReadUtils.hashedTarget(request));
    }

    @Override
    public Result execute(ToolExecutionContext context, CobuildChartReadRequest request) throws Exception {
        // After validation the branches are tried in a fixed order (chat chart, then insight, then
        // dataset chart), so a request that fits several is served by the first.
        request.validate();
        // Read once and passed to every toResult call, so all three sources are capped by the same
        // admin setting.
        int maximumSampleSize = CobuildAdminSettingsUtils.getMaxPreviewSampleRows(context);
        if (request.hasChatChart()) {
            String chatChartId = request.chatChartId().trim();
            JsonObject chartContent = CobuildChartReadUtils.getChatChartArtifact(
                    conversationUIStoreService, context, chatChartId);
            // A missing key yields null and fails the instanceof test, so both an absent and a
            // non-object pivotResponse end in a validation error.
            if (!(chartContent.get("pivotResponse") instanceof JsonObject pivotResponse)) {
                throw new CobuildToolValidationException("Chat chart has no pivot response: " + chatChartId);
            }
            // An artifact without datasetName produces a Result whose datasetName is null.
            String datasetName = chartContent.has("datasetName") ? chartContent.get("datasetName").getAsString() : null;
            return toResult(context, datasetName, pivotResponse, maximumSampleSize);
        }
        if (request.hasInsight()) {
            // Only the insight path uses dashboardId; the dataset and chat chart paths never read
            // it.
            InsightSnapshot snapshot = computeInsightSnapshot(context, request.insightId(), request.dashboardId());
            return toResult(context, snapshot.datasetName(), snapshot.pivotResponse(), maximumSampleSize);
        }

        String datasetName = request.datasetName().trim();
        // The smart name may carry its own project, which is why datasetLoc's project key rather
        // than the context's is used for the lookups below.
        AnyLoc datasetLoc = AnyLoc.resolveSmart(context.projectKey(), datasetName);
        // The read transaction covers only the access check; column resolution below runs after it
        // has closed.
        try (var ignored = transactionService.beginRead()) {
            projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), datasetLoc, context.projectKey());
        }

        CobuildChartColumnsResolver.DatasetSourceContext sourceContext =
                chartColumnsResolver.resolveDatasetSourceContext(context.authCtx(), datasetLoc.getProjectKey(), datasetLoc.getId());
        // Looks up the saved chart by its trimmed id among the dataset's explore settings.
        DatasetExploreSettings.DatasetChart chart = CobuildDatasetChartUtils.requireDatasetChartById(
                sourceContext.exploreSettings(), datasetLoc.getId(), request.chartId().trim());
        ChartDef chartDef = chart.def;
        // The execution context takes the engine type and selection flags from the saved chart
        // itself.
        CobuildChartColumnsResolver.DatasetExecutionContext executionContext = sourceContext.createExecutionContext(
                chart.engineType, chart.copySelectionFromScript, chart.refreshableSelection);
        JsonObject pivotResponse = chartDataService.computePivotResponse(context, datasetName, chartDef, executionContext);
        return toResult(context, datasetName, pivotResponse, maximumSampleSize);
    }

    /**
     * Resolves the insight (with its permission check) and builds an execution context from its
     * params. When a dashboard is given, it also finds the page and tile showing the insight,
     * takes over the tile title and theme choice, and merges page filters into the chart
     * definition. Only then is the pivot computed, so the dashboard filters shape the returned
     * data.
     */
    InsightSnapshot computeInsightSnapshot(ToolExecutionContext context, String requestedInsightId, @Nullable String requestedDashboardId) throws Exception {
        String insightId = requestedInsightId.trim();
        // A blank or whitespace dashboardId becomes null and is treated the same as no dashboard.
        String dashboardId = StringUtils.trimToNull(requestedDashboardId);
        CobuildChartReadUtils.ChartInsight chartInsight = CobuildChartReadUtils.requireChartInsight(
                transactionService,
                permissionsService,
                insightsService,
                context,
                insightId
        );
        ChartInsightParams chartParams = chartInsight.params();
        String datasetName = chartParams.datasetSmartName;
        AnyLoc datasetLoc = AnyLoc.resolveSmart(context.projectKey(), datasetName);
        CobuildChartColumnsResolver.DatasetSourceContext sourceContext =
                chartColumnsResolver.resolveDatasetSourceContext(context.authCtx(), datasetLoc.getProjectKey(), datasetLoc.getId());
        ChartDef chartDef = chartParams.getChartDef();
        // Insights always pass false for copySelectionFromScript, whereas dataset charts pass
        // their own stored flag.
        CobuildChartColumnsResolver.DatasetExecutionContext executionContext = sourceContext.createExecutionContext(
                chartParams.getEngineType(), false, chartParams.getRefreshableSelection());

        String insightName = chartInsight.insight().name;
        String dashboardName = null;
        String pageId = null;
        String tileId = null;
        DSSVisualizationTheme dashboardTheme = null;
        if (dashboardId != null) {
            Dashboard dashboard;
            try (var ignored = transactionService.beginRead()) {
                // A missing dashboard comes back as null here and is reported below as a
                // validation error naming the project.
                dashboard = dashboardsService.getOrNull(context.projectKey(), dashboardId);
            }
            if (dashboard == null) {
                throw new CobuildToolValidationException("Dashboard ID not found in project '"
                        + context.projectKey() + "': " + dashboardId);
            }
            // If the insight appears on several pages the first page wins, and a dashboard that
            // does not show the insight is rejected.
            DashboardPage page = dashboard.pages.stream()
                    .filter(p -> p.getFlattenedTileList().stream().anyMatch(tile -> insightId.equals(tile.insightId)))
                    .findFirst()
                    .orElseThrow(() -> new CobuildToolValidationException("Insight ID '"
                            + insightId + "' is not present in dashboard '" + dashboardId + "'"));
            // This cannot throw, because the page was chosen for containing a tile with this
            // insight id; the first such tile on the page is used.
            Tile tile = page.getFlattenedTileList().stream()
                    .filter(candidate -> insightId.equals(candidate.insightId))
                    .findFirst()
                    .orElseThrow();
            String tileTitle = tile.titleOptions == null ? null : tile.titleOptions.title;
            dashboardName = dashboard.name;
            // A blank page id falls back to the page's position, for example the third page
            // becomes "2".
            pageId = StringUtils.defaultIfBlank(page.id, Integer.toString(dashboard.pages.indexOf(page)));
            tileId = tile.id;
            // A non-blank tile title replaces the insight's own name; a missing titleOptions or a
            // blank title keeps the insight name.
            insightName = StringUtils.defaultIfBlank(tileTitle, insightName);
            // The dashboard theme is recorded unless the tile is a chart insight tile that
            // explicitly asks for the insight's own theme.
            if (dashboard.theme != null && (!(tile.tileParams instanceof ChartInsightTileParams params) || !params.useInsightTheme)) {
                dashboardTheme = dashboard.theme;
            }
            if (page.filters != null && !page.filters.isEmpty()) {
                // The chart's filters are copied into a new list (null treated as empty) before
                // the matching page filters are appended, so the previous list object is not
                // mutated.
                List<ChartFilter> filters = new ArrayList<>(chartDef.filters == null ? List.of() : chartDef.filters);
                filters.addAll(matchingDashboardFilters(context, executionContext, page.filters));
                chartDef.filters = filters;
            }
        }

        JsonObject pivotResponse = chartDataService.computePivotResponse(context, datasetName, chartDef, executionContext);
        return new InsightSnapshot(
                datasetName,
                insightName,
                chartDef,
                pivotResponse,
                dashboardId,
                dashboardName,
                pageId,
                tileId,
                chartParams.getTheme(),
                dashboardTheme,
                samplingWarning(context, pivotResponse));
    }

    /**
     * Keeps the page filters that are non-null and not useMinimalUi, then maps each dataset
     * column, excluding blank and CUSTOM-type ones, under a key that is lowercased when names are
     * case-insensitive; for duplicate keys the first column wins. Each filter is deep-copied
     * before matching, because matching rewrites column names, which leaves the dashboard's own
     * filters unchanged.
     */
    private List<ChartFilter> matchingDashboardFilters(
            ToolExecutionContext context,
            CobuildChartColumnsResolver.DatasetExecutionContext executionContext,
            List<ChartFilter> pageFilters) throws Exception {
        List<ChartFilter> filters = pageFilters.stream()
                .filter(filter -> filter != null && !filter.useMinimalUi)
                .toList();
        if (filters.isEmpty()) {
            return filters;
        }
        boolean caseInsensitive = chartColumnsResolver.hasCaseInsensitiveColumnNames(executionContext.dataset());
        Map<String, ColumnSummary.UsableColumn> columns = new HashMap<>();
        for (ColumnSummary.UsableColumn column : chartColumnsResolver.resolveUsableColumns(context.authCtx(), executionContext)) {
            if (column != null && StringUtils.isNotBlank(column.column) && !AxisDef.Type.CUSTOM.name().equals(column.type)) {
                columns.putIfAbsent(columnKey(column.column, caseInsensitive), column);
            }
        }
        return filters.stream()
                .map(filter -> (ChartFilter) JSON.deepCopy(filter))
                .filter(filter -> matchesDashboardFilter(filter, columns, caseInsensitive))
                .toList();
    }

    /**
     * Returns true when every column the filter refers to exists in the dataset with a compatible
     * type, rewriting each column name to the dataset's spelling. For example, a filter on
     * "region" against a case-insensitive dataset holding "Region" is kept with its column set to
     * "Region". Conditions rewritten before a failing one do not matter, since the whole copy is
     * then dropped.
     */
    private static boolean matchesDashboardFilter(
            ChartFilter filter,
            Map<String, ColumnSummary.UsableColumn> columns,
            boolean caseInsensitive) {
        if (filter.filterType == ChartFilter.FilterType.EXPLICIT) {
            // A null condition list drops the filter, but an empty list skips the loop and the
            // filter is kept.
            if (filter.explicitConditions == null) {
                return false;
            }
            for (ChartFilter.ExplicitCondition condition : filter.explicitConditions) {
                String column = condition == null
                        ? null
                        : matchingColumn(columns, condition.column, condition.columnType, caseInsensitive, true);
                if (column == null) {
                    return false;
                }
                condition.column = column;
            }
        } else {
            String column = matchingColumn(columns, filter.column, filter.columnType, caseInsensitive, false);
            if (column == null) {
                return false;
            }
            filter.column = column;
        }
        return true;
    }

    /**
     * The type must match the column's type exactly, except that an explicit condition typed
     * ALPHANUM may also match a NUMERICAL column. It returns the column's actual name, or null
     * when the name or type is missing or nothing matches.
     */
    private static String matchingColumn(
            Map<String, ColumnSummary.UsableColumn> columns,
            String name,
            AxisDef.Type type,
            boolean caseInsensitive,
            boolean explicit) {
        if (name == null || type == null) {
            return null;
        }
        ColumnSummary.UsableColumn column = columns.get(columnKey(name, caseInsensitive));
        return column != null && (type.name().equals(column.type)
                || (explicit && type == AxisDef.Type.ALPHANUM && AxisDef.Type.NUMERICAL.name().equals(column.type)))
                ? column.column : null;
    }

    private static String columnKey(String column, boolean caseInsensitive) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so keys are
        // built the same way everywhere.
        return caseInsensitive ? column.toLowerCase(Locale.ROOT) : column;
    }

    private static Result toResult(
            ToolExecutionContext context, String datasetName, JsonObject pivotResponse, int maximumSampleSize) {
        // The warning is computed on the cleaned response, so it reflects only the sampleMetadata
        // that survives cleaning.
        JsonObject cleanedPivotResponse = CobuildChartToolOutputCleaner.cleanPivotResponse(pivotResponse, maximumSampleSize);
        return new Result(datasetName, cleanedPivotResponse, samplingWarning(context, cleanedPivotResponse));
    }

    @Nullable
    static String samplingWarning(ToolExecutionContext context, JsonObject pivotResponse) {
        if (!CobuildConversationScope.isCoaskProjectKey(context.conversationScopeKey())
                || !pivotResponse.has("engine")
                || !PivotTableResponse.PivotEngine.LINO.name().equals(pivotResponse.get("engine").getAsString())) {
            return null;
        }
        if (pivotResponse.get("sampleMetadata") instanceof JsonObject sampleMetadata
                && sampleMetadata.has("sampleIsWholeDataset")
                && !sampleMetadata.get("sampleIsWholeDataset").getAsBoolean()) {
            return "This chart is based on sampled data and may not represent the full dataset.";
        }
        return null;
    }
}
