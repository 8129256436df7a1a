/*
 * Shows one to eight temporary charts in chat, computed either from a dataset or from explicit
 * value tables, as chosen by the request's source. execute first checks that datasetName agrees
 * with the source, then takes one of two branches. Each branch acquires a context-token lease for
 * its own target action and checks every parsed chartDef against it. The dataset branch resolves
 * one execution context for all charts and computes a pivot response for each. The values branch
 * validates all tables before building any chart. Both branches produce PreparedChart lists for
 * display, which defers each chart's display and returns its id and markdown.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateChatChartTool extends CobuildTool<CobuildCreateChatChartTool.Request, CobuildCreateChatChartTool.Result> {
    /**
     * Selects the branch taken in execute and which request fields may be set: datasetName only
     * with DATASET, and table or sqlQuery only with VALUES.
     */
    public enum Source {
        DATASET,
        VALUES
    }

    /**
     * contextToken must be non-blank for both sources, and charts must hold 1 to 8 non-null,
     * validated entries.
     */
    public record Request(
            @NotNull
            Source source,
            @Nullable
            String datasetName,
            @Nullable
            @JsonSchemaDoc("Project key of the Dataset name.")
            String projectKey,
            @NotBlank
            String contextToken,
            @NotNull
            @Size(min = 1, max = 8)
            List<@Valid @NotNull ChartRequest> charts) {
        /**
         * True for DATASET with a non-blank name and for VALUES with a blank name. For example,
         * DATASET with "sales" gives true, VALUES with "sales" gives false, and a null source
         * gives false because neither comparison matches. JsonIgnore keeps this method out of
         * Jackson's view.
         */
        @JsonIgnore
        @AssertTrue(message = "datasetName is required only when source is DATASET")
        private boolean hasValidSource() {
            return source == Source.DATASET
                    ? StringUtils.isNotBlank(datasetName)
                    : source == Source.VALUES && StringUtils.isBlank(datasetName);
        }

        /**
         * Applies the same rule as a thrown CobuildToolValidationException, and execute calls it
         * before doing anything else.
         */
        void validate() {
            if (!hasValidSource()) {
                throw new CobuildToolValidationException("datasetName is required only when source is DATASET");
            }
        }
    }

    /**
     * The rule that table and sqlQuery go only with VALUES is not in these annotations; the two
     * display methods enforce it per chart.
     */
    public record ChartRequest(
            @JsonSchemaDoc("Complete chart definition")
            @NotNull
            ObjectNode chartDef,
            @JsonSchemaDoc("Explicit raw-data table. Required only when source is VALUES")
            @Nullable
            @Valid
            ExplicitValuesTable table,
            @JsonSchemaDoc("Optional executed SQL that produced the explicit-values table. Never set it when source is DATASET")
            @Nullable
            String sqlQuery) {}

    /**
     * chartDef refers to the column by id, and the label is used only when chartDef supplies none.
     */
    public record ExplicitValuesColumn(
            @NotBlank
            @JsonSchemaDoc("Stable raw-data column id used by chartDef")
            String id,
            @Nullable
            @JsonSchemaDoc("Optional display label used when chartDef does not provide one")
            String label,
            @NotNull
            @JsonSchemaDoc("Raw-data type: ALPHANUM, NUMERICAL, or DATE")
            AxisDef.Type type) {}

    /**
     * Rows are positional: each row's values line up with rawDataColumns by index.
     */
    public record ExplicitValuesTable(
            @NotNull
            @Size(min = 1)
            @JsonSchemaDoc("Ordered raw-data columns")
            List<@Valid @NotNull ExplicitValuesColumn> rawDataColumns,
            @NotNull
            @Size(min = 1)
            @JsonSchemaDoc("Non-empty flat rows; each row is an array of scalar values in rawDataColumns order."
                    + " Example for columns region (ALPHANUM), revenue (NUMERICAL): [[\"Europe\", 1200], [\"Asia\", 950]]."
                    + " DATE values must be ISO-8601 strings.")
            List<@NotNull List<Object>> rows) {}

    public record Result(List<DisplayedChart> charts) {}

    /**
     * A common shape for display. Dataset charts set engineType and leave sqlQuery and sourceTable
     * null; value charts do the opposite.
     */
    public record PreparedChart(ChartDef chartDef, JsonObject pivotResponse,
                                @Nullable SerializedShakerScript.ChartsEngine engineType, @Nullable String sqlQuery,
                                @Nullable JsonObject sourceTable) {}
    /**
     * Carries the parsed chartDef from the values validation pass to the build pass, so each
     * chartDef is parsed only once.
     */
    public record ValueChart(ChartDef chartDef, ExplicitValuesTable table, @Nullable String sqlQuery) {}
    public record DisplayedChart(String chartId, String chartMarkdown) {}

    public static final String TOOL_NAME = "create_chat_chart";

    /**
     * Also requires the READ_CONF project privilege and a licensed profile where
     * mayReadProjectContent is true.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Display new temporary charts in chat from a dataset or explicit values."
                    + " Do not use this to change a chart already displayed in chat; use edit_chat_chart so it creates a new chart with the requested changes."
                    + " Provide a complete chartDef for every chart.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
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
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateChatChartTool();
        }
    };

    @Autowired
    private CobuildChartColumnsResolver chartColumnsResolver;
    @Autowired
    private CobuildChartDataService chartDataService;
    @Autowired
    private CobuildChartChatDisplayService chartDisplayService;
    @Autowired
    private CobuildChartGenerationContextTokenService contextTokenService;

    /**
     * Only the dataset branch depends on the count. With three charts it uses the plural key with
     * count 3 and the default text "**Displaying** 3 charts in chat"; value charts always get the
     * single-chart message.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        if (request.source() == Source.DATASET) {
            int count = request.charts().size();
            return createTransientLifecycle(count == 1
                    ? translate(context, "COBUILD.ACTIVITY.DISPLAY_CHART_FROM_DATASET_IN_CHAT.STARTED",
                    "**Displaying** chart in chat")
                    : translate(context, "COBUILD.ACTIVITY.DISPLAY_CHARTS_FROM_DATASET_IN_CHAT.STARTED",
                    "**Displaying** %d charts in chat".formatted(count), "count", count));
        }
        return createTransientLifecycle(translate(context,
                "COBUILD.ACTIVITY.DISPLAY_CHART_FROM_VALUES_IN_CHAT.STARTED",
                "**Displaying** chart in chat"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Runs before any token is acquired, so a source and datasetName that do not match fail
        // without touching the lease.
        request.validate();
        return request.source() == Source.DATASET
                ? displayDatasetCharts(context, request)
                : displayValueCharts(context, request);
    }

    private Result displayDatasetCharts(ToolExecutionContext context, Request request) throws Exception {
        // Replaces context with a dataset context for projectKey. Every later call in this method
        // uses it, including display.
        context = CobuildDatasetChartUtils.datasetContext(context, request.projectKey());
        // The lease is tied to the dataset display action and must match the requested dataset
        // name before any chart is processed.
        CobuildChartGenerationContextTokenService.Lease tokenLease = contextTokenService.acquire(
                context, request.contextToken(),
                CobuildGetChartGenerationContextTool.TargetAction.DISPLAY_CHART_FROM_DATASET_IN_CHAT);
        tokenLease.validateDataset(request.datasetName());
        // Sampling is turned off when the conversation scope key is a coask project key, and the
        // flag is passed to the resolver.
        boolean noSampling = CobuildConversationScope.isCoaskProjectKey(context.conversationScopeKey());
        // One execution context is resolved and shared by every chart in the request.
        var executionContext = chartColumnsResolver.resolveDatasetExecutionContext(
                context.authCtx(),
                context.projectKey(),
                request.datasetName(),
                noSampling);
        List<PreparedChart> preparedCharts = new ArrayList<>(request.charts().size());
        for (var chart : request.charts()) {
            // These checks throw inside the loop, so earlier charts may already have pivot
            // responses, but none is displayed because display runs only after the loop.
            if (chart.table() != null) {
                throw new CobuildToolValidationException("table is only supported when source is VALUES");
            }
            if (chart.sqlQuery() != null) {
                throw new CobuildToolValidationException("sqlQuery is only supported when source is VALUES");
            }
            ChartDef chartDef = CobuildChartDefParser.parseChartDef(chart.chartDef());
            // Custom measures are resolved before validateChartDef, so the lease checks the
            // definition with its measures resolved.
            CobuildChartCustomMeasureResolver.resolve(chartDef, executionContext.exploreSettings().customMeasures);
            tokenLease.validateChartDef(chartDef);
            CobuildDatasetChartUtils.ensureChartId(chartDef);
            JsonObject pivotResponse = chartDataService.computePivotResponse(
                    context, request.datasetName(), chartDef, executionContext, true);
            CobuildChatChartDefaults.enforceChatChartDefaults(chartDef, pivotResponse);
            // The engine type is taken from the shared execution context's data spec.
            preparedCharts.add(new PreparedChart(chartDef, pivotResponse, executionContext.dataSpec().engineType, null, null));
        }
        // Usable columns are resolved once, after all pivot responses succeed, and passed with the
        // dataset name so dataset charts display as savable.
        var usableColumns = chartColumnsResolver.resolveUsableColumns(context.authCtx(), executionContext);
        return display(context, preparedCharts, true, request.datasetName(), usableColumns);
    }

    private Result displayValueCharts(ToolExecutionContext context, Request request) throws Exception {
        // The lease uses the values display action and needs no dataset context or dataset check.
        CobuildChartGenerationContextTokenService.Lease tokenLease = contextTokenService.acquire(
                context, request.contextToken(),
                CobuildGetChartGenerationContextTool.TargetAction.DISPLAY_CHART_FROM_VALUES_IN_CHAT);
        List<ValueChart> valueCharts = new ArrayList<>(request.charts().size());
        List<String> unusedColumnErrors = new ArrayList<>();
        for (int i = 0; i < request.charts().size(); i++) {
            var chart = request.charts().get(i);
            if (chart.table() == null) {
                throw new CobuildToolValidationException("table is required when source is VALUES");
            }
            ChartDef chartDef = CobuildChartDefParser.parseChartDef(chart.chartDef());
            // Each chart is checked against the lease before its id is ensured and its columns are
            // inspected.
            tokenLease.validateChartDef(chartDef);
            CobuildDatasetChartUtils.ensureChartId(chartDef);
            List<String> unusedColumns = CobuildExplicitValuesChartBuilder.unusedTableColumns(chartDef, chart.table());
            if (!unusedColumns.isEmpty()) {
                String chartReference = "charts[%d] (%s)".formatted(i, chartDef.type);
                String extraValuesProperty = CobuildExplicitValuesChartBuilder.extraValuesProperty(chartDef.type);
                // A null extra-values property means the chart type cannot carry extra columns;
                // otherwise the message names where to list them.
                unusedColumnErrors.add(extraValuesProperty == null
                        ? "- %s: %s. This chart type does not support extra table columns; choose another chart type or remove them from table.rawDataColumns."
                        .formatted(chartReference, unusedColumns)
                        : "- %s: %s. Add them to `%s` for extra displayed values (ALPHANUM values require OBJECT_MIN or OBJECT_MAX)."
                        .formatted(chartReference, unusedColumns, extraValuesProperty));
            }
            valueCharts.add(new ValueChart(chartDef, chart.table(), chart.sqlQuery()));
        }
        // Errors from all charts are reported together, and none of the charts is built or
        // displayed if any has unused columns.
        if (!unusedColumnErrors.isEmpty()) {
            throw new CobuildToolValidationException("Unused explicit-value table columns:\n" + String.join("\n", unusedColumnErrors));
        }
        List<PreparedChart> preparedCharts = new ArrayList<>(request.charts().size());
        for (var chart : valueCharts) {
            ChartDef chartDef = chart.chartDef();
            JsonObject pivotResponse = CobuildExplicitValuesChartBuilder.build(chartDef, chart.table());
            // Defaults are applied after the build because they take the pivot response as input.
            CobuildChatChartDefaults.enforceChatChartDefaults(chartDef, pivotResponse);
            preparedCharts.add(new PreparedChart(
                    chartDef,
                    pivotResponse,
                    null,
                    chart.sqlQuery(),
                    JSON.toJsonObject(chart.table())));
        }
        // Value charts are not savable and carry no dataset name or usable columns.
        return display(context, preparedCharts, false, null, null);
    }

    /**
     * Makes one deferChartDisplay call per chart, in input order, and builds markdown from each
     * returned id. The result list therefore matches the order of the prepared charts.
     */
    private Result display(ToolExecutionContext context, List<PreparedChart> charts, boolean savable,
                           @Nullable String datasetName,
                           @Nullable List<ColumnSummary.UsableColumn> usableColumns) throws Exception {
        List<DisplayedChart> displayed = new ArrayList<>(charts.size());
        for (var chart : charts) {
            String chartId = chartDisplayService.deferChartDisplay(context, chart.chartDef(),
                    chart.pivotResponse(), savable,
                    chart.engineType(),
                    chart.sqlQuery(),
                    datasetName,
                    usableColumns,
                    chart.sourceTable());
            displayed.add(new DisplayedChart(
                    chartId,
                    CobuildChartChatDisplayService.chartMarkdown(chartId)));
        }
        return new Result(displayed);
    }
}
