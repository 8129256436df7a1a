/*
 * Turns a chart query plus explicit label/value points into a chart shown in the chat. execute
 * validates and copies the points, asks the chart generation service for a spec based on the
 * query, and builds a ChartDef with one label dimension and one summed value measure. It then
 * builds a mock pivot response from the points and applies the chat chart defaults to both
 * objects. Finally it defers the chart's display and returns a Markdown marker for the chart id,
 * together with the spec's message. The two services are Spring-injected fields that execute
 * depends on.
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

public class CobuildDisplayChartFromValuesInChatTool extends CobuildTool<CobuildDisplayChartFromValuesInChatTool.Request, CobuildDisplayChartFromValuesInChatTool.Result> {
    public static final String TOOL_NAME = "display_chart_from_values_in_chat";

    public record Request(@JsonSchemaDoc("Chart query") @NotBlank String query, @JsonSchemaDoc("Chart points") @NotNull List<MockPivotResponseBuilder.Point> points) {}

    public record Result(String chartMarkdown, @Nullable String message) {}

    /**
     * Supplies the tool's name, description and request class; each buildHandler call creates a
     * new handler instance.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Generate and display a simple chart from explicit label/value points. Returns " +
                "chartMarkdown, an opaque Markdown marker for the generated chart; " +
                "insert it verbatim on its own line in the final reply where the chart belongs.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildDisplayChartFromValuesInChatTool();
        }
    };

    @Autowired
    private CobuildChartGenerationService chartGenerationService;

    @Autowired
    private CobuildChartChatDisplayService chartDisplayService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The activity is transient and shows a translated "displaying chart" message.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.DISPLAY_CHART_FROM_VALUES_IN_CHAT.STARTED", "**Displaying** chart in chat"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // This tool sends no analytics event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Validation runs before the generation service is called, so bad points fail without a
        // generation request.
        var points = validateAndNormalizeInputs(request);

        // The spec may be null; both buildChartDef and the Result below handle that case.
        var spec = chartGenerationService.generateFromValues(context, request.query());
        var chartDef = buildChartDef(spec);
        var pivotResponseObject = MockPivotResponseBuilder.buildPivotResponse(points);
        CobuildChatChartDefaults.enforceChatChartDefaults(chartDef, pivotResponseObject);
        var chartId = chartDisplayService.deferChartDisplay(context, chartDef, pivotResponseObject, false, null, null);
        // The message is null when no spec came back, while the chart still renders with the
        // default kind.
        return new Result(CobuildChartChatDisplayService.chartMarkdown(chartId), spec == null ? null : spec.message);
    }

    /**
     * Rejects a null or empty list, and any point that is null, has a blank label or has no value.
     * For example, [("A", 3), ("", 2)] throws on the second point. Valid points are rebuilt into a
     * new list sized to the input.
     */
    private static List<MockPivotResponseBuilder.Point> validateAndNormalizeInputs(Request request) {
        var points = request.points();
        if (points == null || points.isEmpty()) {
            throw new CobuildToolValidationException("Missing required field: provide non-empty 'points'");
        }
        var normalizedPoints = new ArrayList<MockPivotResponseBuilder.Point>(points.size());
        for (var point : points) {
            if (point == null || point.label() == null || point.label().isBlank() || point.value() == null) {
                throw new CobuildToolValidationException("Each point must provide a non-empty 'label' and a numeric 'value'");
            }
            normalizedPoints.add(new MockPivotResponseBuilder.Point(point.label(), point.value()));
        }
        return normalizedPoints;
    }

    private static ChartDef buildChartDef(AIChartGenerationModels.SimpleValuesChartSpec spec) {
        // A missing spec or a spec without a type falls back to a bar chart, so a chart is always
        // built.
        var chartKind = spec != null && spec.type != null
            ? spec.type
            : AIChartGenerationModels.SimpleValuesChartKind.BAR;

        var chartDef = new ChartDef();
        // The chart type and variant both come from the chosen kind.
        chartDef.type = chartKind.chartType();
        chartDef.variant = chartKind.chartVariant();
        // Uses a single dimension and a single measure, which read the columns named label and
        // value.
        chartDef.genericDimension0 = List.of(labelDimension());
        chartDef.genericMeasures = List.of(valueMeasure());
        return chartDef;
    }

    private static DimensionDef labelDimension() {
        var labelDimension = new DimensionDef();
        labelDimension.column = "label";
        labelDimension.type = AxisDef.Type.ALPHANUM;
        return labelDimension;
    }

    private static MeasureDef valueMeasure() {
        var valueMeasure = new MeasureDef();
        valueMeasure.column = "value";
        valueMeasure.type = AxisDef.Type.NUMERICAL;
        // The measure aggregates the numeric value column with SUM.
        valueMeasure.function = Aggregation.Function.SUM;
        return valueMeasure;
    }
}
