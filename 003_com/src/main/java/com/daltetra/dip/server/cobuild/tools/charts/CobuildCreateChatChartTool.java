/*
 * Implements the create_chat_chart tool, which shows one to eight temporary charts in chat and
 * returns an id and markdown for each. execute first checks that source and datasetName agree,
 * then sends DATASET requests to a path that queries the dataset and VALUES requests to a path
 * that builds pivot data from the supplied tables. Both paths acquire a context-token lease for
 * their own target action, parse each chartDef, validate it against the lease, make sure it has an
 * id, compute a pivot response and apply chat defaults before handing everything to display.
 * Dataset charts are marked savable and carry the dataset name and its usable columns. Value
 * charts are not savable and carry their table as JSON instead.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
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
    public static final String TOOL_NAME = "create_chat_chart";

    /**
     * Selects the execution path. DATASET needs a datasetName and no per-chart table, while VALUES
     * needs a table on every chart and no datasetName.
     */
    public enum Source {
        DATASET,
        VALUES
    }

    public record Request(
            @NotNull Source source,
            @Nullable String datasetName,
            @NotBlank String contextToken,
            @NotNull @Size(min = 1, max = 8)
            List<@Valid @NotNull ChartRequest> charts
    ) {
        /**
         * JsonIgnore keeps this check out of the serialized request, and AssertTrue lets bean
         * validation apply the same rule. DATASET with a non-blank name passes, and VALUES with a
         * blank or null name passes. DATASET with a blank name fails, VALUES with a name fails,
         * and a null source fails.
         */
        @JsonIgnore
        @AssertTrue(message = "datasetName is required only when source is DATASET")
        private boolean hasValidSource() {
            return source == Source.DATASET
                    ? StringUtils.isNotBlank(datasetName)
                    : source == Source.VALUES && StringUtils.isBlank(datasetName);
        }

        /**
         * execute calls this first, so a wrong source/datasetName pairing surfaces as the tool's
         * own validation exception.
         */
        void validate() {
            if (!hasValidSource()) {
                throw new CobuildToolValidationException(
                        "datasetName is required only when source is DATASET");
            }
        }
    }

    /**
     * chartDef stays raw JSON until each path parses it. Whether table may be present depends on
     * source and is checked in the execution loops, not by annotations.
     */
    public record ChartRequest(
            @JsonSchemaDoc("Complete chart definition") @NotNull ObjectNode chartDef,
            @JsonSchemaDoc("Explicit raw-data table. Required only when source is VALUES")
            @Nullable @Valid ExplicitValuesTable table
    ) {}

    public record ExplicitValuesColumn(
            @JsonSchemaDoc("Stable raw-data column id used by chartDef") @NotBlank String id,
            @JsonSchemaDoc("Optional display label used when chartDef does not provide one") @Nullable String label,
            @JsonSchemaDoc("Raw-data type: ALPHANUM, NUMERICAL, or DATE") @NotNull AxisDef.Type type
    ) {}

    /**
     * The annotations require at least one column and at least one row.
     */
    public record ExplicitValuesTable(
            @JsonSchemaDoc("Ordered raw-data columns") @NotNull @Size(min = 1)
            List<@Valid @NotNull ExplicitValuesColumn> rawDataColumns,
            @JsonSchemaDoc("Non-empty flat rows aligned with rawDataColumns. DATE values must be ISO-8601 strings.")
            @NotNull @Size(min = 1) List<@NotNull List<Object>> rows
    ) {}

    public record Result(List<DisplayedChart> charts) {}

    public record DisplayedChart(String chartId, String chartMarkdown) {}

    /**
     * sourceTable is null for dataset charts and holds the JSON form of the explicit table for
     * value charts.
     */
    private record PreparedChart(ChartDef chartDef, JsonObject pivotResponse, @Nullable JsonObject sourceTable) {}

    /**
     * Holds each parsed chart and its table between the validation pass and the build pass in
     * displayValueCharts.
     */
    private record ValueChart(ChartDef chartDef, ExplicitValuesTable table) {}

    /**
     * Static metadata describing the tool. buildHandler returns a new handler on every call.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Display new temporary charts in chat from a dataset or explicit values. Do not use this to change a chart already displayed in chat; use edit_chat_chart so it creates a new chart with the requested changes. Provide a complete chartDef for every chart.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The caller's licensed profile must allow reading project content.
            return List.of((Predicate<LimitsStatusComputer.LicensedProfile>) p -> p.mayReadProjectContent);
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
     * Dataset requests get a singular message for one chart and a counted one otherwise; for
     * example, three charts use the default "**Displaying** 3 charts in chat". Values requests
     * always use the singular message, whatever the chart count.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context, Request request) {
        if (request.source() == Source.DATASET) {
            int count = request.charts().size();
            return createTransientLifecycle(count == 1
                    ? translate(context,
                    "COBUILD.ACTIVITY.DISPLAY_CHART_FROM_DATASET_IN_CHAT.STARTED",
                    "**Displaying** chart in chat")
                    : translate(context,
                    "COBUILD.ACTIVITY.DISPLAY_CHARTS_FROM_DATASET_IN_CHAT.STARTED",
                    "**Displaying** %d charts in chat".formatted(count),
                    "count", count));
        }
        return createTransientLifecycle(translate(context,
                "COBUILD.ACTIVITY.DISPLAY_CHART_FROM_VALUES_IN_CHAT.STARTED",
                "**Displaying** chart in chat"));
    }

    /**
     * This tool emits no tracking event.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        request.validate();
        return request.source() == Source.DATASET
                ? displayDatasetCharts(context, request)
                : displayValueCharts(context, request);
    }

    /**
     * The token lease is checked against the dataset name before any chart is processed. The
     * dataset execution context is resolved once and reused for every chart. Charts are handled in
     * order, so a table on any chart fails the whole request and discards pivots already computed
     * for earlier charts.
     */
    private Result displayDatasetCharts(ToolExecutionContext context, Request request) throws Exception {
        CobuildChartGenerationContextTokenService.Lease tokenLease = contextTokenService.acquire(
                context,
                request.contextToken(),
                CobuildGetChartGenerationContextTool.TargetAction.DISPLAY_CHART_FROM_DATASET_IN_CHAT);
        tokenLease.validateDataset(request.datasetName());
        var executionContext = chartColumnsResolver.resolveDatasetExecutionContext(
                context.authCtx(), context.projectKey(), request.datasetName());
        List<PreparedChart> preparedCharts = new ArrayList<>(request.charts().size());
        for (ChartRequest chart : request.charts()) {
            if (chart.table() != null) {
                throw new CobuildToolValidationException(
                        "table is only supported when source is VALUES");
            }
            ChartDef chartDef = CobuildChartDefParser.parseChartDef(chart.chartDef());
            tokenLease.validateChartDef(chartDef);
            // Ensures the chart has an id before its pivot is computed and it is displayed.
            CobuildDatasetChartUtils.ensureChartId(chartDef);
            JsonObject pivotResponse = chartDataService.computePivotResponse(
                    context, request.datasetName(), chartDef, executionContext);
            // Defaults are applied after the pivot is computed because they take the pivot
            // response as input.
            CobuildChatChartDefaults.enforceChatChartDefaults(chartDef, pivotResponse);
            preparedCharts.add(new PreparedChart(chartDef, pivotResponse, null));
        }
        // Usable columns are resolved once, after all pivots succeed, and the same list is passed
        // for every chart.
        List<ColumnSummary.UsableColumn> usableColumns = chartColumnsResolver.resolveUsableColumns(
                context.authCtx(), executionContext);
        return display(context, preparedCharts, true, request.datasetName(), usableColumns);
    }

    /**
     * Works in two passes. The first pass parses and validates every chart and collects
     * unused-column messages. The second builds pivot data only when no chart had such errors. A
     * missing table throws at once instead of being collected.
     */
    private Result displayValueCharts(ToolExecutionContext context, Request request) throws Exception {
        CobuildChartGenerationContextTokenService.Lease tokenLease = contextTokenService.acquire(
                context,
                request.contextToken(),
                CobuildGetChartGenerationContextTool.TargetAction.DISPLAY_CHART_FROM_VALUES_IN_CHAT);
        List<ValueChart> valueCharts = new ArrayList<>(request.charts().size());
        List<String> unusedColumnErrors = new ArrayList<>();
        for (int index = 0; index < request.charts().size(); index++) {
            ChartRequest chart = request.charts().get(index);
            if (chart.table() == null) {
                throw new CobuildToolValidationException(
                        "table is required when source is VALUES");
            }
            ChartDef chartDef = CobuildChartDefParser.parseChartDef(chart.chartDef());
            tokenLease.validateChartDef(chartDef);
            CobuildDatasetChartUtils.ensureChartId(chartDef);
            // Collect table columns the chart does not use, so all problems are reported at once
            List<String> unusedColumns = CobuildExplicitValuesChartBuilder.unusedTableColumns(chartDef, chart.table());
            if (!unusedColumns.isEmpty()) {
                // The index is zero-based and followed by the chart type, for example "charts[0]
                // (type)".
                String chartReference = "charts[%d] (%s)".formatted(index, chartDef.type);
                // A null property means the chart type has no slot for extra columns, which
                // selects the first message. Otherwise the message tells the caller which property
                // should receive the extra columns.
                String extraValuesProperty = CobuildExplicitValuesChartBuilder.extraValuesProperty(
                        chartDef.type);
                unusedColumnErrors.add(extraValuesProperty == null
                        ? "- %s: %s. This chart type does not support extra table columns; choose another chart type or remove them from table.rawDataColumns."
                        .formatted(chartReference, unusedColumns)
                        : "- %s: %s. Add them to `%s` for extra displayed values (ALPHANUM values require OBJECT_MIN or OBJECT_MAX)."
                        .formatted(chartReference, unusedColumns, extraValuesProperty));
            }
            valueCharts.add(new ValueChart(chartDef, chart.table()));
        }
        // One exception lists the problems of every chart, one per line, and is thrown before any
        // pivot is built.
        if (!unusedColumnErrors.isEmpty()) {
            throw new CobuildToolValidationException(
                    "Unused explicit-value table columns:\n" + String.join("\n", unusedColumnErrors));
        }
        List<PreparedChart> preparedCharts = new ArrayList<>(request.charts().size());
        for (ValueChart chart : valueCharts) {
            ChartDef chartDef = chart.chartDef();
            // Pivot data comes from the explicit table alone, with no dataset query.
            JsonObject pivotResponse = CobuildExplicitValuesChartBuilder.build(chartDef, chart.table());
            CobuildChatChartDefaults.enforceChatChartDefaults(chartDef, pivotResponse);
            // The table is converted to JSON so it can be passed along as the chart's source
            // table.
            preparedCharts.add(new PreparedChart(chartDef, pivotResponse,
                    JSON.toJsonObject(chart.table())));
        }
        // Value charts are not savable and carry no dataset name or usable columns.
        return display(context, preparedCharts, false, null, null);
    }

    /**
     * Defers the display of each prepared chart and collects the returned chart id with its
     * markdown. The output keeps the order of the input list, so Result matches the order of the
     * requested charts.
     */
    private Result display(ToolExecutionContext context,
                           List<PreparedChart> charts,
                           boolean savable,
                           @Nullable String datasetName,
                           @Nullable List<ColumnSummary.UsableColumn> usableColumns) throws Exception {
        List<DisplayedChart> displayed = new ArrayList<>(charts.size());
        for (PreparedChart chart : charts) {
            String chartId = chartDisplayService.deferChartDisplay(
                    context,
                    chart.chartDef(),
                    chart.pivotResponse(),
                    savable,
                    datasetName,
                    usableColumns,
                    chart.sourceTable());
            displayed.add(new DisplayedChart(chartId, CobuildChartChatDisplayService.chartMarkdown(chartId)));
        }
        return new Result(displayed);
    }
}
