/*
 * Shows one to eight charts in chat, each built from an explicit table of values in the request,
 * with no chart generation context token to acquire or check. execute makes two passes over the
 * charts. The first parses each chartDef, ensures it has an id, and collects every table column
 * the chart does not use, so one validation error can report all failing charts together. The
 * second builds a pivot response from each table, applies chat defaults and passes the prepared
 * charts to display. display defers showing each chart through the display service and returns an
 * id and markdown per chart.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Variant of the chat chart tool that only displays charts built from explicit values,
 * without requiring a chart generation context token.
 */
public class CobuildCreateChatChartButOnlyFromExplicitValuesTool extends CobuildTool<CobuildCreateChatChartButOnlyFromExplicitValuesTool.Request, CobuildCreateChatChartTool.Result> {
    /**
     * Holds only the chart list, 1 to 8 non-null entries, each validated as a ChartRequest. There
     * is no source, dataset name or context token, so every chart must carry its own table.
     */
    public record Request(
            @NotNull
            @Size(min = 1, max = 8)
            List<CobuildCreateChatChartTool.@Valid @NotNull ChartRequest> charts) {}

    public static final String TOOL_NAME = "create_chat_charts_from_explicit_values";

    /**
     * Registers the tool with the framework under TOOL_NAME. It is not project scoped, and
     * buildHandler returns a new handler instance on each call.
     */
    public static final CobuildToolMeta<Request, CobuildCreateChatChartTool.Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Display charts in chart based on explicit values. Provide a complete chartDef for every chart.";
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
        public CobuildTool<Request, CobuildCreateChatChartTool.Result> buildHandler() {
            return new CobuildCreateChatChartButOnlyFromExplicitValuesTool();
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
     * Always shows the single-chart message, whatever the number of charts requested.
     */
    @Override
    public Optional<LifecycleActivities<CobuildCreateChatChartTool.Result>> getLifecycleActivities(ToolExecutionContext context,
                                                                                                   Request request) {
        return createTransientLifecycle(translate(context,
                "COBUILD.ACTIVITY.DISPLAY_CHART_FROM_VALUES_IN_CHAT.STARTED",
                "**Displaying** chart in chat"));
    }

    /**
     * Returns NO_EVENT for every request and result.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request,
                                       CobuildCreateChatChartTool.Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public CobuildCreateChatChartTool.Result execute(ToolExecutionContext context,
                                                     Request request) throws Exception {
        List<CobuildCreateChatChartTool.ValueChart> valueCharts = new ArrayList<>(request.charts().size());
        List<String> unusedColumnErrors = new ArrayList<>();
        for (int i = 0; i < request.charts().size(); i++) {
            var chart = request.charts().get(i);
            // ChartRequest declares table as nullable, so bean validation lets a missing table
            // through and this check enforces it. Throwing here stops the whole request before any
            // chart is displayed.
            if (chart.table() == null) {
                throw new CobuildToolValidationException("table is required when source is VALUES");
            }

            ChartDef chartDef = CobuildChartDefParser.parseChartDef(chart.chartDef());
            CobuildDatasetChartUtils.ensureChartId(chartDef);
            // Unused columns are collected and not thrown right away, so the single error lists
            // problems from every chart, not just the first one found.
            List<String> unusedColumns = CobuildExplicitValuesChartBuilder.unusedTableColumns(chartDef, chart.table());
            if (!unusedColumns.isEmpty()) {
                // Identifies the chart by its position and type; for example, the third chart with
                // type T is reported as charts[2] (T).
                String chartReference = "charts[%d] (%s)".formatted(i, chartDef.type);
                String extraValuesProperty = CobuildExplicitValuesChartBuilder.extraValuesProperty(chartDef.type);
                // A null extra-values property means the chart type cannot show additional
                // columns, so the message says to remove them. Otherwise it names the property
                // where they can be listed.
                unusedColumnErrors.add(extraValuesProperty == null
                        ? "- %s: %s. This chart type does not support extra table columns; choose another chart type or remove them from table.rawDataColumns."
                        .formatted(chartReference, unusedColumns)
                        : "- %s: %s. Add them to `%s` for extra displayed values (ALPHANUM values require OBJECT_MIN or OBJECT_MAX)."
                        .formatted(chartReference, unusedColumns, extraValuesProperty));
            }
            valueCharts.add(new CobuildCreateChatChartTool.ValueChart(chartDef, chart.table(), chart.sqlQuery()));
        }
        // The check runs only after all charts are inspected, and if it fails no chart is built or
        // displayed.
        if (!unusedColumnErrors.isEmpty()) {
            throw new CobuildToolValidationException("Unused explicit-value table columns:\n" + String.join("\n", unusedColumnErrors));
        }

        // Second pass: only reached when every chart passed the column check.
        List<CobuildCreateChatChartTool.PreparedChart> preparedCharts = new ArrayList<>(request.charts().size());
        for (var chart : valueCharts) {
            ChartDef chartDef = chart.chartDef();
            JsonObject pivotResponse = CobuildExplicitValuesChartBuilder.build(chartDef, chart.table());
            // Chat defaults are applied after the build because they take the pivot response as
            // input.
            CobuildChatChartDefaults.enforceChatChartDefaults(chartDef, pivotResponse);
            // The engine type stays null because no dataset engine is involved. The table is
            // converted to JSON and kept as the chart's source table, alongside the optional SQL
            // text.
            preparedCharts.add(new CobuildCreateChatChartTool.PreparedChart(
                    chartDef,
                    pivotResponse,
                    null,
                    chart.sqlQuery(),
                    JSON.toJsonObject(chart.table())));
        }
        // Explicit-value charts are passed as not savable, with no dataset name and no usable
        // columns.
        return display(context, preparedCharts, false, null, null);
    }

    /**
     * Calls deferChartDisplay once per chart, in list order, and pairs each returned id with its
     * markdown. The result list therefore follows the order of the input charts.
     */
    private CobuildCreateChatChartTool.Result display(ToolExecutionContext context, List<CobuildCreateChatChartTool.PreparedChart> charts, boolean savable,
                                                      @Nullable String datasetName,
                                                      @Nullable List<ColumnSummary.UsableColumn> usableColumns) throws Exception {
        List<CobuildCreateChatChartTool.DisplayedChart> displayed = new ArrayList<>(charts.size());
        for (var chart : charts) {
            String chartId = chartDisplayService.deferChartDisplay(context, chart.chartDef(),
                    chart.pivotResponse(), savable, chart.engineType(), chart.sqlQuery(), datasetName, usableColumns,
                    chart.sourceTable());
            displayed.add(new CobuildCreateChatChartTool.DisplayedChart(
                    chartId,
                    CobuildChartChatDisplayService.chartMarkdown(chartId)));
        }
        return new CobuildCreateChatChartTool.Result(displayed);
    }
}
