/*
 * Chat tool that draws a chart from label and value points given in the request and returns
 * markdown that points to it. It checks the points first, then sends only the query to the
 * generation service to choose a chart kind, builds a one-dimension, one-measure chart definition,
 * and builds a pivot response from the points instead of querying a dataset. Chat defaults are
 * applied, and the chart is queued for display with no dataset attached.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.ai.AIChartGenerationModels;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.tools.common.MockPivotResponseBuilder;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateChatChartFromValuesTool extends CobuildTool<CobuildCreateChatChartFromValuesTool.Request, CobuildCreateChatChartFromValuesTool.Result> {
    public static final String TOOL_NAME = "create_chat_chart_from_values";

    public record Request(
        @NotBlank @JsonSchemaDoc("Chart query") String query,
        @NotNull @JsonSchemaDoc("Chart points") List<MockPivotResponseBuilder.Point> points
    ) {
    }

    public record Result(String chartMarkdown, @Nullable String message) {
    }

    /**
     * This metadata overrides no privilege or profile checks, unlike the dataset tool, since no
     * project data is read.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Creates a chat-only chart from explicit label/value points and returns its `chartMarkdown`.
                Include `chartMarkdown` unchanged on its own line in the final answer.
                Do not modify, quote, wrap, explain, inspect, or refer to it; treat it as the chart.
                The chart exists only in the current chat.""";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateChatChartFromValuesTool();
        }
    };

    @Autowired
    private CobuildChartGenerationService chartGenerationService;
    @Autowired
    private CobuildChartChatDisplayService chartDisplayService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.DISPLAY_CHART_FROM_VALUES_IN_CHAT.STARTED", "**Displaying** chart in chat")
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Validation runs before the gateway call, so bad points fail without an AI request.
        List<MockPivotResponseBuilder.Point> points = validateAndNormalizeInputs(request);
        AIChartGenerationModels.SimpleValuesChartSpec spec = chartGenerationService.generateFromValues(
                context,
                request.query()
        );

        // The spec only picks the chart kind; the data always comes from the request's points.
        ChartDef chartDef = buildChartDef(spec);
        JsonObject pivotResponseObject = MockPivotResponseBuilder.buildPivotResponse(points);
        CobuildChatChartDefaults.enforceChatChartDefaults(chartDef, pivotResponseObject);
        // False with no dataset name and no columns marks the chart as not backed by a dataset.
        String chartId = chartDisplayService.deferChartDisplay(context, chartDef, pivotResponseObject, false, null, null);
        // The spec is null-checked here as in buildChartDef, so a missing spec yields no message,
        // not an error.
        return new Result(CobuildChartChatDisplayService.chartMarkdown(chartId), spec == null ? null : spec.message);
    }

    /**
     * Rejects a null or empty list and any point with no label, a blank label, or no value; for
     * example, points ("A", 3) and (" ", 2) fail on the second one. Valid points are copied into
     * new Point records in the same order.
     */
    private static List<MockPivotResponseBuilder.Point> validateAndNormalizeInputs(Request request) {
        List<MockPivotResponseBuilder.Point> points = request.points();
        if (points == null || points.isEmpty()) {
            throw new CobuildToolValidationException("Missing required field: provide non-empty 'points'");
        }
        List<MockPivotResponseBuilder.Point> normalizedPoints = new ArrayList<>(points.size());
        for (MockPivotResponseBuilder.Point point : points) {
            if (point == null || point.label() == null || point.label().isBlank() || point.value() == null) {
                throw new CobuildToolValidationException("Each point must provide a non-empty 'label' and a numeric 'value'");
            }
            normalizedPoints.add(new MockPivotResponseBuilder.Point(point.label(), point.value()));
        }
        return normalizedPoints;
    }

    private static ChartDef buildChartDef(AIChartGenerationModels.SimpleValuesChartSpec spec) {
        // With no spec or no chart type from the gateway, the chart falls back to a bar chart.
        AIChartGenerationModels.SimpleValuesChartKind chartKind = spec != null && spec.type != null
                ? spec.type
                : AIChartGenerationModels.SimpleValuesChartKind.BAR;
        ChartDef chartDef = new ChartDef();
        chartDef.type = chartKind.chartType();
        chartDef.variant = chartKind.chartVariant();
        // The chart has a single dimension and a single measure, one for labels and one for
        // values.
        chartDef.genericDimension0 = List.of(labelDimension());
        chartDef.genericMeasures = List.of(valueMeasure());
        return chartDef;
    }

    /**
     * An alphanumeric dimension on the column named "label", holding the point labels as
     * categories.
     */
    private static DimensionDef labelDimension() {
        DimensionDef dimension = new DimensionDef();
        dimension.column = "label";
        dimension.type = AxisDef.Type.ALPHANUM;
        return dimension;
    }

    /**
     * A numerical measure on the column named "value", aggregated with SUM.
     */
    private static MeasureDef valueMeasure() {
        MeasureDef measure = new MeasureDef();
        measure.column = "value";
        measure.type = AxisDef.Type.NUMERICAL;
        measure.function = Aggregation.Function.SUM;
        return measure;
    }
}
