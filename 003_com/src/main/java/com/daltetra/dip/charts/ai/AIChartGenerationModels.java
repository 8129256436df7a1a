/*
 * Declares the typed argument shapes and chart-specification shapes for AI chart generation, plus
 * the rules that pair chart types with variants. The classes are plain public-field holders that
 * carry JsonSchemaDoc descriptions and Jakarta validation constraints: @NotNull marks required
 * fields, @Size bounds how many elements a list may hold, and @Valid cascades validation into
 * nested objects and list elements. SupportedChartType picks a top-level spec class through the
 * SCHEMAS table, which schemaFor reads. normalizeVariant, isVariantAllowed and allowedVariants
 * decide which ChartVariant a ChartType may use and fall back to normal. The local enums convert
 * to the pivot model's ChartType and ChartVariant by constant name, so the names must stay
 * identical on both sides.
 */
package com.daltetra.dip.charts.ai;

import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.pivot.frontend.model.DigitGrouping;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.DisplayAxis;
import com.daltetra.dip.pivot.frontend.model.DisplayType;
import com.daltetra.dip.pivot.frontend.model.Multiplier;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The nested types fall into four groups: tool-call argument shapes (type and variant, end of
 * flow, intent plans, suggestions), option specs shared across charts, one top-level spec per
 * chart type, and the static lookup and variant helpers at the end. Every member is static, so no
 * enclosing instance is ever needed.
 */
public final class AIChartGenerationModels {

    /**
     * Private and empty, so nothing outside can create an instance; all access goes through the
     * nested types and the static methods.
     */
    private AIChartGenerationModels() {
    }

    /**
     * Wraps the spec class chosen for one chart type. As a record, its equals and hashCode compare
     * the wrapped Class, so two definitions for the same class are equal. Instances are created
     * once in SCHEMAS and schemaFor returns them unchanged.
     */
    public record SchemaDefinition(Class<?> schemaClass) {
    }

    public static final class SetTypeAndVariantArgs {
        @JsonSchemaDoc("The chart type")
        @NotNull
        public SupportedChartType type;

        /**
         * The backslash at the end of each text-block line suppresses the line break, so the whole
         * description becomes a single line. Its stated combinations for stacked_100,
         * binned_xy_rect, filled_map, donut and waterfall are the same ones isVariantAllowed
         * accepts.
         */
        @JsonSchemaDoc("""
                The variant of the chart. Default value is 'normal'\
                'normal': That will be the value most of the time and it's to not alter the chart type.\
                'stacked_100': is to represent stacked version of the type only valid when 'type' is 'stacked_bars', 'stacked_columns', 'stacked_area', and it requires multiple series (either via 'genericDimension1' or at least two 'genericMeasures').\
                'binned_xy_rect': is to represent binned rectangles and it's valid only when type is 'binned_xy'\
                'filled_map': Administrative map (filled) only when type is 'admin_map'\
                'donut': Donut chart, only when type is 'pie'\
                'waterfall': Waterfall chart, only when type is 'grouped_columns'\
                """)
        @NotNull
        public SupportedChartVariant variant;
    }

    public static final class EndFlowArgs {
        @JsonSchemaDoc("Why chart generation should stop.")
        public String reason;
    }

    public static final class ChartIntent {
        @JsonSchemaDoc("A short chart-specific generation objective.")
        @NotNull
        public String prompt;
    }

    public static final class ChartIntentPlan {
        @JsonSchemaDoc("Planned chart generation objectives.")
        @Valid
        @NotNull
        public List<ChartIntent> charts;
        @JsonSchemaDoc("Short summary of the generated plan.")
        @Nullable
        public String message;
    }

    /**
     * Maps the small set of kinds that SimpleValuesChartSpec accepts onto a ChartType and
     * ChartVariant pair. PIE and DONUT share ChartType.pie and differ only in their variant, and
     * BAR resolves to grouped_columns. isVariantAllowed accepts every pair here: normal passes for
     * any type, and donut is permitted with pie.
     */
    public enum SimpleValuesChartKind {
        BAR(ChartType.grouped_columns, ChartVariant.normal),
        LINE(ChartType.lines, ChartVariant.normal),
        PIE(ChartType.pie, ChartVariant.normal),
        DONUT(ChartType.pie, ChartVariant.donut),
        RADAR(ChartType.radar, ChartVariant.normal);

        private final ChartType chartType;
        private final ChartVariant chartVariant;

        SimpleValuesChartKind(ChartType chartType, ChartVariant chartVariant) {
            this.chartType = chartType;
            this.chartVariant = chartVariant;
        }

        public ChartType chartType() {
            return chartType;
        }

        public ChartVariant chartVariant() {
            return chartVariant;
        }

        /**
         * Joins the constant names with a comma and a space in declaration order, giving "BAR,
         * LINE, PIE, DONUT, RADAR". Adding or reordering constants changes this string directly.
         */
        public static String supportedNames() {
            return String.join(", ", Arrays.stream(values()).map(Enum::name).toList());
        }
    }

    /**
     * type is required and limited to the five SimpleValuesChartKind constants. The chosen kind
     * supplies both the chart type and the variant through its accessors, so no separate variant
     * field is needed.
     */
    public static final class SimpleValuesChartSpec {
        @JsonSchemaDoc("Simple chart type compatible with one label column and one numeric value column. If the user asks for an unsupported complex chart, choose BAR.")
        @NotNull
        public SimpleValuesChartKind type;

        @JsonSchemaDoc("Short explanation or summary.")
        @Nullable
        public String message;
    }

    /**
     * type and variant are optional, and their descriptions tie them to a single suggestion
     * category. The constraints do not enforce that link, so a suggestion of another category may
     * still carry them.
     */
    public static final class SuggestionOutput {
        @JsonSchemaDoc("Suggestion category.")
        @NotNull
        public AIChartSuggestionService.Suggestion.SuggestionType suggestionType;

        @JsonSchemaDoc("Suggestion prompt text.")
        @NotNull
        public String suggestion;

        @JsonSchemaDoc("Chart type when suggestionType is CHART_TYPE_RELATED.")
        @Nullable
        public SupportedChartType type;

        @JsonSchemaDoc("Chart variant when suggestionType is CHART_TYPE_RELATED.")
        @Nullable
        public SupportedChartVariant variant;
    }

    public static final class SuggestionsOutput {
        @JsonSchemaDoc("List of chart prompt suggestions.")
        @Valid
        @NotNull
        public List<SuggestionOutput> suggestions;
    }

    /**
     * Lists the chart types that a spec can be produced for, 23 in all, and each has exactly one
     * entry in SCHEMAS. Each name must also exist in ChartType, because toChartType and
     * schemaFor(ChartType) convert by name. A constant added here without a SCHEMAS entry makes
     * schemaFor throw IllegalArgumentException for it.
     */
    public enum SupportedChartType {
        @JsonSchemaDoc("Mixed bars and lines chart.")
        multi_columns_lines,
        @JsonSchemaDoc("Vertical grouped bars chart.")
        grouped_columns,
        @JsonSchemaDoc("Vertical stacked bars chart.")
        stacked_columns,
        @JsonSchemaDoc("Horizontal stacked bars chart.")
        stacked_bars,
        @JsonSchemaDoc("Line chart.")
        lines,
        @JsonSchemaDoc("Stacked area chart.")
        stacked_area,
        @JsonSchemaDoc("Pivot table.")
        pivot_table,
        @JsonSchemaDoc("Pie or donut chart.")
        pie,
        @JsonSchemaDoc("Scatter plot. Can display in any axes NUMERICAL / ALPHANUM and DATE columns")
        scatter,
        @JsonSchemaDoc("Scatter plot matrix.")
        scatter_multiple_pairs,
        @JsonSchemaDoc("Grouped XY chart.")
        grouped_xy,
        @JsonSchemaDoc("Binned XY chart.")
        binned_xy,
        @JsonSchemaDoc("2D density chart.")
        density_2d,
        @JsonSchemaDoc("Grid map.")
        grid_map,
        @JsonSchemaDoc("Scatter map.")
        scatter_map,
        @JsonSchemaDoc("Geometry map.")
        geom_map,
        @JsonSchemaDoc("Administrative map.")
        admin_map,
        @JsonSchemaDoc("Treemap.")
        treemap,
        @JsonSchemaDoc("Boxplots.")
        boxplots,
        @JsonSchemaDoc("KPI chart.")
        kpi,
        @JsonSchemaDoc("Radar chart.")
        radar,
        @JsonSchemaDoc("Gauge chart.")
        gauge,
        @JsonSchemaDoc("Sankey chart.")
        sankey;

        /**
         * Looks up ChartType by this constant's exact name, so lines becomes ChartType.lines.
         * Enum.valueOf throws IllegalArgumentException if ChartType has no constant spelled the
         * same way.
         */
        public ChartType toChartType() {
            return ChartType.valueOf(name());
        }
    }

    /**
     * Mirrors ChartVariant by name for the variants a caller may request. Apart from normal, each
     * constant is accepted by isVariantAllowed only for the chart types listed in its switch. For
     * example, colored is accepted only with scatter_multiple_pairs.
     */
    public enum SupportedChartVariant {
        normal,
        stacked_100,
        binned_xy_rect,
        filled_map,
        donut,
        colored,
        waterfall;

        /**
         * Converts by exact name through Enum.valueOf, so donut maps to ChartVariant.donut. A name
         * that ChartVariant lacks throws IllegalArgumentException.
         */
        public ChartVariant toChartVariant() {
            return ChartVariant.valueOf(name());
        }
    }

    /**
     * Legend positions: SIDEBAR, four corners inside the plot and four sides outside it.
     * LegendChartSpec.legendPlacement holds the chosen value.
     */
    public enum LegendPlacementValue {
        SIDEBAR,
        INNER_TOP_RIGHT,
        INNER_TOP_LEFT,
        INNER_BOTTOM_RIGHT,
        INNER_BOTTOM_LEFT,
        OUTER_TOP,
        OUTER_RIGHT,
        OUTER_BOTTOM,
        OUTER_LEFT
    }

    /**
     * Grouping modes for DateParamsSpec.mode. This enum is separate from DateFilterPartValue. The
     * two share names such as HOUR_OF_DAY and QUARTER_OF_YEAR, but MONTH and WEEK exist only here
     * and INDIVIDUAL exists only there, so a value cannot always be carried from one to the other
     * by name.
     */
    public enum DateModeValue {
        AUTOMATIC,
        YEAR,
        QUARTER,
        MONTH,
        WEEK,
        DAY,
        HOUR,
        MINUTE,
        SECOND,
        HOUR_OF_DAY,
        DAY_OF_WEEK,
        DAY_OF_MONTH,
        MONTH_OF_YEAR,
        WEEK_OF_YEAR,
        QUARTER_OF_YEAR
    }

    /**
     * Both fields are optional. maxBinNumberForAutomaticMode has no range constraint, so zero or a
     * negative count passes validation. Its description ties it to AUTOMATIC mode only.
     */
    public static class DateParamsSpec {
        @JsonSchemaDoc("Maximum number of bins used when mode is AUTOMATIC.")
        @Nullable
        public Integer maxBinNumberForAutomaticMode;

        @JsonSchemaDoc("""
                Control how to display the timeline or regroup the dates. \
                AUTOMATIC lets the system regroup automatically. \
                YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE and SECOND keep the date in the timeline. \
                HOUR_OF_DAY, DAY_OF_WEEK, DAY_OF_MONTH, MONTH_OF_YEAR, WEEK_OF_YEAR and QUARTER_OF_YEAR regroup values by that date part, ignoring the rest.""")
        @Nullable
        public DateModeValue mode;
    }

    /**
     * Only the descriptions pair each parameter with a binning mode: binSize with FIXED_SIZE,
     * nbBins with FIXED_NB, customBinValues with CUSTOM. Every field is nullable and
     * unconstrained, so a spec may set several of them or none. The mode enums come straight from
     * the backend NumericalAxisParams instead of being mirrored locally.
     */
    public static class NumParamsSpec {
        @JsonSchemaDoc("Binning mode for numerical dimensions.")
        @Nullable
        public NumericalAxisParams.BinningMode mode;

        @JsonSchemaDoc("What to display for empty bins.")
        @Nullable
        public NumericalAxisParams.EmptyBinsMode emptyBinsMode;

        @JsonSchemaDoc("Bin size to use when mode is FIXED_SIZE.")
        @Nullable
        public Double binSize;

        @JsonSchemaDoc("Custom bin boundaries to use when mode is CUSTOM.")
        @Nullable
        public List<Double> customBinValues;

        @JsonSchemaDoc("Number of bins to use when mode is FIXED_NB.")
        @Nullable
        public Integer nbBins;

        @JsonSchemaDoc("Whether to use nice rounded bounds for the bins.")
        @Nullable
        public Boolean niceBounds;
    }

    /**
     * Choices for DimensionSortingSpec.type. Only AGGREGATION reads measureIdx.
     */
    public enum SortingTypeValue {
        NATURAL,
        AGGREGATION,
        ORIGINAL
    }

    /**
     * type is the only required field. measureIdx is an Integer index rather than a column name,
     * and nothing here bounds it, so an out-of-range index passes validation. sortAscending may be
     * left null, which is distinct from false at this level.
     */
    public static class DimensionSortingSpec {
        @JsonSchemaDoc("Determines the logic used to sequence dimension values. NATURAL sorts by the dimension natural order, AGGREGATION sorts by a measure result, ORIGINAL keeps the raw dataset order.")
        @NotNull
        public SortingTypeValue type;

        @JsonSchemaDoc("Measure index used when type is AGGREGATION.")
        @Nullable
        public Integer measureIdx;

        @JsonSchemaDoc("True if the sorting is ascending, false otherwise.")
        @Nullable
        public Boolean sortAscending;
    }

    public static class DimensionSpec {
        @JsonSchemaDoc("The column in the dataset that will be used on this dimension.")
        @NotNull
        public String column;

        @JsonSchemaDoc("The type of the column. Use the field named `type`, not `columnType`.")
        @NotNull
        public AxisDef.Type type;

        @JsonSchemaDoc("If the dimension is a DATE, this controls how the timeline is regrouped or displayed.")
        @Valid
        @Nullable
        public DateParamsSpec dateParams;

        @JsonSchemaDoc("The numeric binning options when the dimension is numerical.")
        @Valid
        @Nullable
        public NumParamsSpec numParams;

        @JsonSchemaDoc("How this dimension should be sorted.")
        @Valid
        @Nullable
        public DimensionSortingSpec sort;

        /**
         * generateOthersCategory, maxValues and forceLastPositionOthers work together. maxValues
         * caps the displayed values in sort order, generateOthersCategory folds the rest into one
         * 'other' tick, and forceLastPositionOthers places that tick last. For example, with
         * maxValues 5 and 8 distinct values, 5 are shown and the remaining 3 go into 'other'.
         */
        @JsonSchemaDoc("If true, regroup values after maxValues into an 'other' tick.")
        @Nullable
        public Boolean generateOthersCategory;

        @JsonSchemaDoc("The number of values that will be displayed according to the sort order.")
        @Nullable
        public Integer maxValues;

        @JsonSchemaDoc("Whether to force the 'other' category to be displayed last.")
        @Nullable
        public Boolean forceLastPositionOthers;

        @JsonSchemaDoc("How many ticks to display for binned dimensions.")
        @Nullable
        public DimensionDef.OneTickPerBin oneTickPerBin;

        /**
         * The fields from multiplier through suffix repeat the shape of NumberFormattingSpec
         * inline instead of nesting that type. A new number-formatting option therefore has to be
         * added to each spec that copies these fields: DimensionSpec, MeasureSpec, KpiMeasureSpec,
         * GaugeMeasureSpec, NADimensionSpec and UnaggregatedSpec.
         */
        @JsonSchemaDoc("The multiplier to apply on displayed values.")
        @Nullable
        public Multiplier multiplier;

        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable
        public Integer decimalPlaces;

        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable
        public DigitGrouping digitGrouping;

        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable
        public Boolean useParenthesesForNegativeValues;

        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable
        public Boolean shouldFormatInPercentage;

        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable
        public Boolean hideTrailingZeros;

        @JsonSchemaDoc("Prefix to apply on the displayed values.")
        @Nullable
        public String prefix;

        @JsonSchemaDoc("Suffix to apply on the displayed values.")
        @Nullable
        public String suffix;

        @JsonSchemaDoc("Formatting to apply on the displayed values.")
        @Valid
        @Nullable
        public TextFormattingSpec textFormatting;

        @JsonSchemaDoc("Optional display label for this dimension.")
        @Nullable
        public String displayLabel;

        @Nullable
        public String isA;
    }

    /**
     * Base shape for an aggregated measure. Most chart specs use it directly, and MixMeasureSpec
     * and UnaggregatedMeasureSpec extend it. column, function and type are required and everything
     * else is optional. KpiMeasureSpec and GaugeMeasureSpec copy these fields instead of extending
     * this class, so changes made here do not reach them.
     */
    public static class MeasureSpec {
        @JsonSchemaDoc("The dataset column to aggregate.")
        @NotNull
        public String column;

        @JsonSchemaDoc("The aggregation to perform.")
        @NotNull
        public Aggregation.Function function;

        @JsonSchemaDoc("The type of the column.")
        @NotNull
        public AxisDef.Type type;

        @JsonSchemaDoc("Specifies which axis to display the measure on.")
        @Nullable
        public DisplayAxis displayAxis;

        @JsonSchemaDoc("Whether the measure is displayed.")
        @Nullable
        public Boolean displayed;

        /**
         * computeModeDim is read together with computeMode as an index into the chart's dimensions
         * and is left null when the mode needs none. Nothing here checks that the index exists.
         */
        @JsonSchemaDoc("Defines how the measure value should be computed or presented.")
        @Nullable
        public Aggregation.ComputeMode computeMode;

        @JsonSchemaDoc("The dimension index used by computeMode when needed.")
        @Nullable
        public Integer computeModeDim;

        @JsonSchemaDoc("The multiplier to apply on numbers.")
        @Nullable
        public Multiplier multiplier;

        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable
        public Integer decimalPlaces;

        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable
        public DigitGrouping digitGrouping;

        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable
        public Boolean useParenthesesForNegativeValues;

        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable
        public Boolean shouldFormatInPercentage;

        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable
        public Boolean hideTrailingZeros;

        @JsonSchemaDoc("Prefix to apply on the measure.")
        @Nullable
        public String prefix;

        @JsonSchemaDoc("Suffix to apply on the measure.")
        @Nullable
        public String suffix;

        @JsonSchemaDoc("Optional display label for this measure.")
        @Nullable
        public String displayLabel;

        /**
         * Only meaningful when function is CUSTOM. The constraints neither require it when CUSTOM
         * is chosen nor reject it for other functions.
         */
        @JsonSchemaDoc("Custom aggregation formula, only when function is CUSTOM.")
        @Nullable
        public String customFunction;

        @JsonSchemaDoc("Formatting to apply on values.")
        @Valid
        @Nullable
        public TextFormattingSpec valueTextFormatting;

        @JsonSchemaDoc("Formatting to apply on labels.")
        @Valid
        @Nullable
        public TextFormattingSpec labelTextFormatting;

        /**
         * Uses the base values-in-chart type, so the per-measure options lack the placementMode of
         * the lines variant and the pie label toggle.
         */
        @JsonSchemaDoc("Formatting options applied to values shown directly in the chart.")
        @Valid
        @Nullable
        public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;

        @Nullable
        public String isA;
    }

    /**
     * Adds displayType so that one measure list can mix bars and lines.
     * MultiColumnsLinesChartSpec.genericMeasures uses it as the element type, and it inherits
     * every MeasureSpec field and constraint.
     */
    public static class MixMeasureSpec extends MeasureSpec {
        @JsonSchemaDoc("How to display the measure. column is equivalent to bar.")
        @Nullable
        public DisplayType displayType;
    }

    /**
     * Extends MeasureSpec with a flag and a compute mode for returning values without aggregating
     * them. uaComputeMode is described as applying only when isUnaggregated is true, and both
     * fields stay optional.
     */
    public static class UnaggregatedMeasureSpec extends MeasureSpec {
        @JsonSchemaDoc("If true, do not aggregate and use uaComputeMode to return the values.")
        @Nullable
        public Boolean isUnaggregated;

        @JsonSchemaDoc("When isUnaggregated is true, defines how to compute the returned values.")
        @Nullable
        public Aggregation.UnaggregatedComputeMode uaComputeMode;
    }

    /**
     * Runs parallel to MeasureSpec rather than extending it: the same three required fields and
     * number formatting, plus KPI font sizing and label layout. kpiValueFontSizeMode decides which
     * size field applies: kpiValueFontSize in FIXED mode, responsiveTextAreaFill in RESPONSIVE
     * mode. Both may be set, but only the matching one applies according to the descriptions.
     * There is no display axis, no displayed flag and no value formatting here.
     */
    public static class KpiMeasureSpec {
        @JsonSchemaDoc("The dataset column to aggregate.")
        @NotNull
        public String column;

        @JsonSchemaDoc("The aggregation to perform.")
        @NotNull
        public Aggregation.Function function;

        @JsonSchemaDoc("The type of the column.")
        @NotNull
        public AxisDef.Type type;

        @JsonSchemaDoc("Defines how the measure value should be computed or presented.")
        @Nullable
        public Aggregation.ComputeMode computeMode;

        @JsonSchemaDoc("The dimension index used by computeMode when needed.")
        @Nullable
        public Integer computeModeDim;

        @JsonSchemaDoc("The multiplier to apply on numbers.")
        @Nullable
        public Multiplier multiplier;

        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable
        public Integer decimalPlaces;

        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable
        public DigitGrouping digitGrouping;

        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable
        public Boolean useParenthesesForNegativeValues;

        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable
        public Boolean shouldFormatInPercentage;

        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable
        public Boolean hideTrailingZeros;

        @JsonSchemaDoc("Prefix to apply on the measure.")
        @Nullable
        public String prefix;

        @JsonSchemaDoc("Suffix to apply on the measure.")
        @Nullable
        public String suffix;

        @JsonSchemaDoc("The label to use for the title.")
        @Nullable
        public String displayLabel;

        @JsonSchemaDoc("Custom aggregation formula, only when function is CUSTOM.")
        @Nullable
        public String customFunction;

        @JsonSchemaDoc("Font size of the KPI value when fixed sizing is used.")
        @Nullable
        public Integer kpiValueFontSize;

        @JsonSchemaDoc("When FIXED use kpiValueFontSize, when RESPONSIVE use responsiveTextAreaFill.")
        @Nullable
        public MeasureFontSizeMode kpiValueFontSizeMode;

        /**
         * Alignment applies only with FIXED sizing, so a RESPONSIVE KPI ignores it according to
         * its description.
         */
        @JsonSchemaDoc("Text alignment used when kpiValueFontSizeMode is FIXED.")
        @Nullable
        public KpiTextAlignValue kpiTextAlign;

        @JsonSchemaDoc("Font size of the label.")
        @Nullable
        public Integer labelFontSize;

        @JsonSchemaDoc("Where to display the label.")
        @Nullable
        public KpiLabelPosition labelPosition;

        @JsonSchemaDoc("Define how to format the labels.")
        @Valid
        @Nullable
        public TextFormattingSpec labelTextFormatting;

        @JsonSchemaDoc("Used when kpiValueFontSizeMode is RESPONSIVE.")
        @Nullable
        public Integer responsiveTextAreaFill;

        @JsonSchemaDoc("Whether to display the label.")
        @Nullable
        public Boolean showDisplayLabel;

        @Nullable
        public String isA;
    }

    /**
     * Gauge counterpart of KpiMeasureSpec. It keeps the font-size mode pair but drops kpiTextAlign
     * and labelPosition, and it adds showValue and valueTextFormatting for the gauge value itself.
     * GaugeChartSpec requires exactly one of these.
     */
    public static class GaugeMeasureSpec {
        @JsonSchemaDoc("The dataset column to aggregate.")
        @NotNull
        public String column;

        @JsonSchemaDoc("The aggregation to perform.")
        @NotNull
        public Aggregation.Function function;

        @JsonSchemaDoc("The type of the column.")
        @NotNull
        public AxisDef.Type type;

        @JsonSchemaDoc("Defines how the measure value should be computed or presented.")
        @Nullable
        public Aggregation.ComputeMode computeMode;

        @JsonSchemaDoc("The dimension index used by computeMode when needed.")
        @Nullable
        public Integer computeModeDim;

        @JsonSchemaDoc("The multiplier to apply on numbers.")
        @Nullable
        public Multiplier multiplier;

        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable
        public Integer decimalPlaces;

        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable
        public DigitGrouping digitGrouping;

        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable
        public Boolean useParenthesesForNegativeValues;

        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable
        public Boolean shouldFormatInPercentage;

        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable
        public Boolean hideTrailingZeros;

        @JsonSchemaDoc("Prefix to apply on the measure.")
        @Nullable
        public String prefix;

        @JsonSchemaDoc("Suffix to apply on the measure.")
        @Nullable
        public String suffix;

        @JsonSchemaDoc("The label to use for the title.")
        @Nullable
        public String displayLabel;

        @JsonSchemaDoc("Custom aggregation formula, only when function is CUSTOM.")
        @Nullable
        public String customFunction;

        @JsonSchemaDoc("Font size of the value when fixed sizing is used.")
        @Nullable
        public Integer kpiValueFontSize;

        @JsonSchemaDoc("When FIXED use kpiValueFontSize, when RESPONSIVE use responsiveTextAreaFill.")
        @Nullable
        public MeasureFontSizeMode kpiValueFontSizeMode;

        @JsonSchemaDoc("Font size of the label.")
        @Nullable
        public Integer labelFontSize;

        @JsonSchemaDoc("Define how to format the labels.")
        @Valid
        @Nullable
        public TextFormattingSpec labelTextFormatting;

        @JsonSchemaDoc("Used when kpiValueFontSizeMode is RESPONSIVE.")
        @Nullable
        public Integer responsiveTextAreaFill;

        @JsonSchemaDoc("Whether to display the label.")
        @Nullable
        public Boolean showDisplayLabel;

        @JsonSchemaDoc("Whether to display the value.")
        @Nullable
        public Boolean showValue;

        @JsonSchemaDoc("Formatting to apply on the displayed value.")
        @Valid
        @Nullable
        public TextFormattingSpec valueTextFormatting;

        @Nullable
        public String isA;
    }

    /**
     * Dimension shape used for scatter axes. Unlike DimensionSpec, dateMode and sortBy are plain
     * Strings with no enum behind them, so validation accepts any text there. treatAsAlphanum lets
     * a numerical column be handled as categories.
     */
    public static class NADimensionSpec {
        @JsonSchemaDoc("The column in the dataset that will be used on this dimension.")
        @NotNull
        public String column;

        @JsonSchemaDoc("The type of the column.")
        @NotNull
        public AxisDef.Type type;

        @JsonSchemaDoc("If true, treat a numeric column as alphanumeric.")
        @Nullable
        public Boolean treatAsAlphanum;

        @JsonSchemaDoc("Date mode used for date columns.")
        @Nullable
        public String dateMode;

        @JsonSchemaDoc("How values should be sorted.")
        @Nullable
        public String sortBy;

        @JsonSchemaDoc("Whether the sort is ascending.")
        @Nullable
        public Boolean sortAscending;

        @JsonSchemaDoc("The multiplier to apply on displayed values.")
        @Nullable
        public Multiplier multiplier;

        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable
        public Integer decimalPlaces;

        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable
        public DigitGrouping digitGrouping;

        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable
        public Boolean hideTrailingZeros;

        @JsonSchemaDoc("Prefix to apply on the label.")
        @Nullable
        public String prefix;

        @JsonSchemaDoc("Suffix to apply on the label.")
        @Nullable
        public String suffix;

        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable
        public Boolean useParenthesesForNegativeValues;

        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable
        public Boolean shouldFormatInPercentage;

        @Nullable
        public String isA;
    }

    public static class NADimensionPairSpec {
        @JsonSchemaDoc("Optional id for the pair. DSS can generate it if omitted.")
        @Nullable
        public String id;

        @JsonSchemaDoc("Dimension to use on X.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<NADimensionSpec> uaXDimension;

        @JsonSchemaDoc("Dimension to use on Y.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<NADimensionSpec> uaYDimension;
    }

    /**
     * A single field used by maps, by scatter color, size and shape, by boxplot values and by
     * tooltips. adminLevel applies only to administrative maps, and dateMode is a free String, as
     * in NADimensionSpec.
     */
    public static class UnaggregatedSpec {
        @JsonSchemaDoc("The column name to use.")
        @NotNull
        public String column;

        @JsonSchemaDoc("The type of the column.")
        @NotNull
        public AxisDef.Type type;

        @JsonSchemaDoc("Administrative level to display, only used with administrative maps.")
        @Nullable
        public Integer adminLevel;

        @JsonSchemaDoc("Optional display label for this field.")
        @Nullable
        public String displayLabel;

        @JsonSchemaDoc("Date mode used for date columns.")
        @Nullable
        public String dateMode;

        @JsonSchemaDoc("If true, treat a numeric column as alphanumeric.")
        @Nullable
        public Boolean treatAsAlphanum;

        @JsonSchemaDoc("The multiplier to apply on numbers.")
        @Nullable
        public Multiplier multiplier;

        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable
        public Integer decimalPlaces;

        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable
        public DigitGrouping digitGrouping;

        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable
        public Boolean hideTrailingZeros;

        @JsonSchemaDoc("Prefix to apply on the label.")
        @Nullable
        public String prefix;

        @JsonSchemaDoc("Suffix to apply on the label.")
        @Nullable
        public String suffix;

        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable
        public Boolean useParenthesesForNegativeValues;

        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable
        public Boolean shouldFormatInPercentage;

        @Nullable
        public String isA;
    }

    /**
     * Adds an optional aggregation function to an UnaggregatedSpec. GeometryLayerSpec.geometry
     * holds these, while its uaColor uses the plain UnaggregatedSpec.
     */
    public static class GeometrySpec extends UnaggregatedSpec {
        @JsonSchemaDoc("Optional aggregation function used for geometry layers.")
        @Nullable
        public Aggregation.Function aggregationFunction;
    }

    /**
     * One layer of a geometry map. geometry is required but has no size bound, so an empty list
     * passes validation. uaColor allows at most one field and may be omitted.
     */
    public static class GeometryLayerSpec {
        @JsonSchemaDoc("Geometry fields that define the layer.")
        @Valid
        @NotNull
        public List<GeometrySpec> geometry;

        @JsonSchemaDoc("Color options applied to the geometry layer.")
        @Valid
        @Nullable
        public SingleColorOptionsSpec colorOptions;

        @JsonSchemaDoc("Unaggregated fields used to color the geometry.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<UnaggregatedSpec> uaColor;
    }

    /**
     * Shared text style for axes, legends, values, pivot headers and labels. No field has a
     * pattern or range check, so any string is accepted for fontColor and backgroundColor at
     * validation time. backgroundColor only matters when hasBackground is true.
     */
    public static class TextFormattingSpec {
        @JsonSchemaDoc("The size of the font.")
        @Nullable
        public Integer fontSize;

        @JsonSchemaDoc("The hexadecimal code for the font color, or AUTO or MATCH_CHART_COLOR.")
        @Nullable
        public String fontColor;

        @JsonSchemaDoc("Whether to display a background.")
        @Nullable
        public Boolean hasBackground;

        @JsonSchemaDoc("The background color to use when hasBackground is true.")
        @Nullable
        public String backgroundColor;
    }

    public static class TooltipOptionsSpec {
        @JsonSchemaDoc("Display or not the tooltips.")
        @Nullable
        public Boolean display;
    }

    /**
     * Only matters for the donut variant, which isVariantAllowed permits for pie alone.
     * PieChartSpec is the only spec that holds this type.
     */
    public static class PieOptionsSpec {
        @JsonSchemaDoc("The size of the donut hole.")
        @Nullable
        public Integer donutHoleSize;
    }

    /**
     * The 0 to 1 range of transparency is stated only in the description, not enforced by an
     * annotation, so a value such as 1.5 passes validation.
     */
    public static class ColorOptionsBaseSpec {
        @JsonSchemaDoc("Controls the opacity of the color as a float between 0 and 1. 0 means completely transparent")
        @Nullable
        public Double transparency;
    }

    /**
     * Adds one hex color for the whole chart. ScatterColorOptionsSpec extends it, and the gauge,
     * admin map, grid map, geometry layer, grouped XY, binned XY and lift specs use it directly.
     */
    public static class SingleColorOptionsSpec extends ColorOptionsBaseSpec {
        @JsonSchemaDoc("Single global color applied to the chart. Use hexadecimal.")
        @Nullable
        public String singleColor;
    }

    /**
     * A worked key under the stated rule: two measures that both apply COUNTD to column Phone get
     * m_Phone_COUNTD_1 and m_Phone_COUNTD_2, while a different function on Phone starts again at
     * index 1. Key names are not checked, so an unknown key passes validation.
     */
    public static class ColorOptionsSpec extends ColorOptionsBaseSpec {
        @JsonSchemaDoc("Mapping of frontend color ids to custom hex colors. For measure legend entries use m_<column>_<aggregationFunction>_<duplicateIndex>, where duplicateIndex is 1-based among measures with the same column and aggregation function (example: {'m_Phone_COUNTD_1':'#FF0000'} for COUNTD on column Phone). For value entries use v_<value>; binned numeric groups use b_<min>_<max>.")
        @Nullable
        public Map<String, String> customColors;
    }

    /**
     * A node value such as East may appear in more than one step, so the key joins value and step
     * column: East under Region is East_Region and East under City is East_City.
     * Density2dChartSpec.colorOptions also uses this type.
     */
    public static class SankeyColorOptionsSpec extends ColorOptionsBaseSpec {
        @JsonSchemaDoc("Mapping of Sankey node ids to custom hex colors. Keys must be '<node value>_<yDimension column>', because the same node value can appear in several Sankey steps. Example with yDimension columns Product, City, Region: {'Chocolate Chip_Product':'#211924', 'Boston_City':'#7EA0F9', 'East_Region':'#776A37'}.")
        @Nullable
        public Map<String, String> customColors;
    }

    /**
     * Base options for values drawn inside a chart. The lines variant extends it with a placement
     * and the pie variant with a label toggle. The displayValues description directs pie and donut
     * charts to displayPieLabelsOrValues, which exists only on PieValuesInChartDisplayOptionsSpec.
     */
    public static class BaseValuesInChartDisplayOptionsSpec {
        @JsonSchemaDoc("Toggle value visibility. For pie and donut charts use displayPieLabelsOrValues instead.")
        @Nullable
        public Boolean displayValues;

        @JsonSchemaDoc("How values should be displayed in the chart.")
        @Nullable
        public ChartDef.ValuesDisplayMode displayMode;

        @JsonSchemaDoc("Strategy used when values overlap.")
        @Nullable
        public ChartDef.ValuesInChartOverlappingStrategy overlappingStrategy;

        @JsonSchemaDoc("Spacing between displayed values.")
        @Nullable
        public Integer spacing;

        @JsonSchemaDoc("Formatting to apply on the displayed values.")
        @Valid
        @Nullable
        public TextFormattingSpec textFormatting;
    }

    /**
     * Used by LinesChartSpec and StackedAreaChartSpec. The other standard charts use the base type
     * and so have no placementMode.
     */
    public static class LinesValuesInChartDisplayOptionsSpec extends BaseValuesInChartDisplayOptionsSpec {
        @JsonSchemaDoc("Where to place the displayed values.")
        @Nullable
        public ChartDef.ValuesInChartPlacementMode placementMode;
    }

    /**
     * Used only by PieChartSpec.valuesInChartDisplayOptions.
     */
    public static class PieValuesInChartDisplayOptionsSpec extends BaseValuesInChartDisplayOptionsSpec {
        @JsonSchemaDoc("Controls visibility of labels or values for pie and donut charts.")
        @Nullable
        public Boolean displayPieLabelsOrValues;
    }

    /**
     * Adds no fields to SingleColorOptionsSpec. It is a distinct type with the same fields, used
     * by ScatterChartSpec, ScatterMultiplePairsChartSpec and ScatterMapChartSpec.
     */
    public static class ScatterColorOptionsSpec extends SingleColorOptionsSpec {
    }

    public enum EditModeValue {
        AUTO,
        MANUAL
    }

    public static class CustomExtentSpec {
        @JsonSchemaDoc("Set to MANUAL to define a manual extent, otherwise use AUTO.")
        @Nullable
        public EditModeValue editMode;

        @JsonSchemaDoc("Manual lower and upper bounds for the axis extent.")
        @Nullable
        public List<Double> manualExtent;
    }

    public enum AxisTicksConfigModeValue {
        NUMBER,
        INTERVAL
    }

    /**
     * number is a Double, so one field serves both modes: with NUMBER, 5.0 asks for five ticks,
     * and with INTERVAL, 5.0 places ticks 5 units apart.
     */
    public static class AxisTicksConfigSpec {
        @JsonSchemaDoc("NUMBER uses a count of ticks, INTERVAL uses a fixed interval.")
        @Nullable
        public AxisTicksConfigModeValue mode;

        @JsonSchemaDoc("Tick count or interval value depending on mode.")
        @Nullable
        public Double number;
    }

    /**
     * Reusable number-format block nested in AxisValuesFormattingOptionsSpec, ReferenceLineSpec
     * and GaugeTargetSpec. Because percentage formatting multiplies by 100, a value of 0.25 shows
     * as 25 when shouldFormatInPercentage is true.
     */
    public static class NumberFormattingSpec {
        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable
        public Integer decimalPlaces;

        @JsonSchemaDoc("How to group the digits of the numbers.")
        @Nullable
        public DigitGrouping digitGrouping;

        @JsonSchemaDoc("Whether to hide trailing zeros.")
        @Nullable
        public Boolean hideTrailingZeros;

        @JsonSchemaDoc("The multiplier to apply on number.")
        @Nullable
        public Multiplier multiplier;

        @JsonSchemaDoc("The prefix to put.")
        @Nullable
        public String prefix;

        @JsonSchemaDoc("Whether to format the value in percentage or not. It's just multiplying the value per 100.")
        @Nullable
        public Boolean shouldFormatInPercentage;

        @JsonSchemaDoc("The suffix to put.")
        @Nullable
        public String suffix;

        @JsonSchemaDoc("Whether to use parenthesis or not for negative values.")
        @Nullable
        public Boolean useParenthesesForNegativeValues;
    }

    public static class AxisValuesFormattingOptionsSpec {
        @JsonSchemaDoc("Formatting to apply on axis tick labels.")
        @Nullable
        public TextFormattingSpec axisTicksFormatting;

        @JsonSchemaDoc("Formatting to apply on axis numeric values.")
        @Nullable
        public NumberFormattingSpec numberFormatting;
    }

    /**
     * Line style for LineFormattingSpec. Radar polygons use the separate LineStyleTypeValue, so
     * DASHED exists in both enums but FILLED exists only here.
     */
    public enum LineTypeValue {
        DASHED,
        FILLED
    }

    /**
     * Shared by reference lines, gridlines, connected scatter points, regression lines and gauge
     * targets. size is an Integer, unlike the Double width of RadarLineStyleSpec.
     */
    public static class LineFormattingSpec {
        @JsonSchemaDoc("Hexadecimal code of the color to use.")
        @Nullable
        public String color;

        @JsonSchemaDoc("Size of the line.")
        @Nullable
        public Integer size;

        @JsonSchemaDoc("Define the style of the line.")
        @Nullable
        public LineTypeValue type;
    }

    /**
     * Chooses which field of DynamicMeasureSpec supplies the number: Constant uses constantValue,
     * AggregatedColumn uses aggregatedColumn, and DatasetColumn uses datasetColumn. The last two
     * also need aggregation.
     */
    public enum ValueTypeValue {
        @JsonSchemaDoc("Constant numerical value.") Constant,
        @JsonSchemaDoc("A displayed aggregation already present in the chart, where another aggregation is applied on top of its displayed values.") AggregatedColumn,
        @JsonSchemaDoc("A dataset column aggregated directly with the selected function.") DatasetColumn,
        CustomAggregation
    }

    public static class DynamicValueSourceSpec {
        @JsonSchemaDoc("Dataset column used as the source of the value.")
        @NotNull
        public String column;

        @JsonSchemaDoc("Type of the source column.")
        @NotNull
        public AxisDef.Type type;
    }

    /**
     * Identifies an already displayed aggregation by column plus function. percentile only matters
     * with PERCENTILE. ColorGroupBaseSpec.appliedColumns also uses this type as its element type.
     */
    public static class DynamicValueSpec extends DynamicValueSourceSpec {
        @JsonSchemaDoc("Aggregation function of the displayed aggregation being referenced.")
        @NotNull
        public Aggregation.Function function;

        @JsonSchemaDoc("Only valid when function is PERCENTILE.")
        @Nullable
        public Double percentile;

        @JsonSchemaDoc("Optional displayed type for the referenced value.")
        @Nullable
        public AxisDef.Type displayedType;
    }

    /**
     * Configurable number used for reference lines, gauge bounds, gauge ranges and gauge targets.
     * Only sourceType is required. Which of the other fields must be present depends on it, and
     * that rule exists only in the descriptions. For example, a fixed value of 100 is sourceType
     * Constant with constantValue 100.0 and every other field null.
     */
    public static class DynamicMeasureSpec {
        @JsonSchemaDoc("Source used to compute this configurable numeric value.")
        @NotNull
        public ValueTypeValue sourceType;

        /**
         * With AggregatedColumn, two functions are in play: aggregatedColumn.function names the
         * displayed aggregation being referenced, and aggregation is applied on top of its
         * displayed values.
         */
        @JsonSchemaDoc("Displayed aggregation to reference when sourceType is AggregatedColumn.")
        @Valid
        @Nullable
        public DynamicValueSpec aggregatedColumn;

        @JsonSchemaDoc("Dataset column to aggregate when sourceType is DatasetColumn.")
        @Valid
        @Nullable
        public DynamicValueSourceSpec datasetColumn;

        @JsonSchemaDoc("Aggregation to apply. Required when sourceType is AggregatedColumn or DatasetColumn.")
        @Nullable
        public Aggregation.Function aggregation;

        @JsonSchemaDoc("Constant numeric value. Required when sourceType is Constant.")
        @Nullable
        public Double constantValue;
    }

    /**
     * Axis choices for a reference line. CUSTOM_Y_AXIS relies on ReferenceLineAxisInfoSpec.axisId
     * to name the axis.
     */
    public enum ReferenceLineAxisValue {
        LEFT_Y_AXIS,
        RIGHT_Y_AXIS,
        X_AXIS,
        CUSTOM_Y_AXIS
    }

    public static class ReferenceLineAxisInfoSpec {
        @JsonSchemaDoc("Axis on which the reference line will be applied.")
        @NotNull
        public ReferenceLineAxisValue type;

        @JsonSchemaDoc("Axis id, only useful for custom axes such as scatter multiple pairs.")
        @Nullable
        public String axisId;
    }

    public enum ReferenceLinePositionValue {
        INSIDE_START_TOP,
        INSIDE_END_TOP,
        INSIDE_START_BOTTOM,
        INSIDE_END_BOTTOM
    }

    public static class ReferenceLineSpec extends DynamicMeasureSpec {
        @JsonSchemaDoc("Axis on which the reference line will be applied.")
        @Valid
        @NotNull
        public ReferenceLineAxisInfoSpec axis;

        @JsonSchemaDoc("Property to hide or display the reference line value.")
        @Nullable
        public Boolean displayValue;

        @JsonSchemaDoc("Formatting to apply on the line.")
        @Valid
        @Nullable
        public LineFormattingSpec lineFormatting;

        @JsonSchemaDoc("Where to position the reference line label.")
        @Nullable
        public ReferenceLinePositionValue labelPosition;

        @JsonSchemaDoc("Define how to format the value.")
        @Valid
        @Nullable
        public TextFormattingSpec valueFormatting;

        @JsonSchemaDoc("Define how to format the numbers.")
        @Valid
        @Nullable
        public NumberFormattingSpec numberFormatting;
    }

    /**
     * Unlike ReferenceLineAxisValue, this enum has no X axis choice and adds the combined
     * LEFT_AND_RIGHT_Y_AXIS. GridlinesAxisSpec.axisId is only described for CUSTOM_Y_AXIS.
     */
    public enum GridlinesAxisTypeValue {
        LEFT_Y_AXIS,
        RIGHT_Y_AXIS,
        LEFT_AND_RIGHT_Y_AXIS,
        CUSTOM_Y_AXIS
    }

    public static class GridlinesAxisSpec {
        @JsonSchemaDoc("On which axis to display the gridline.")
        @NotNull
        public GridlinesAxisTypeValue type;

        @JsonSchemaDoc("Axis id when using a custom Y axis.")
        @Nullable
        public String axisId;
    }

    public static class GridlinesOptionSpec {
        @JsonSchemaDoc("Boolean to show or not the gridline.")
        @Nullable
        public Boolean show;

        @JsonSchemaDoc("Define the axis on which the gridline is displayed.")
        @Valid
        @Nullable
        public GridlinesAxisSpec displayAxis;

        @JsonSchemaDoc("Define the formatting to apply on the gridline.")
        @Valid
        @Nullable
        public LineFormattingSpec lineFormatting;
    }

    /**
     * The vertical and horizontal options are independent, and either may be missing.
     */
    public static class GridlinesOptionsSpec {
        @JsonSchemaDoc("Options for the vertical grid line.")
        @Valid
        @Nullable
        public GridlinesOptionSpec vertical;

        @JsonSchemaDoc("Options for the horizontal grid line.")
        @Valid
        @Nullable
        public GridlinesOptionSpec horizontal;
    }

    /**
     * Per-axis formatting. Standard, XY and boxplot specs hold one entry for X and a list for Y,
     * so each Y axis gets its own entry. id is described only for scatter_multiple_pairs, where it
     * links the entry to a pair. includeZero and isLogScale are separate Boolean flags.
     */
    public static class AxisFormattingOptionsSpec {
        @JsonSchemaDoc("Represent the title that will be displayed on the axis.")
        @Nullable
        public String axisTitle;

        @JsonSchemaDoc("Formatting to apply on the title.")
        @Valid
        @Nullable
        public TextFormattingSpec axisTitleFormatting;

        @JsonSchemaDoc("Formatting to apply on the values.")
        @Valid
        @Nullable
        public AxisValuesFormattingOptionsSpec axisValuesFormatting;

        @JsonSchemaDoc("If you need to manually adjust the visible zone.")
        @Valid
        @Nullable
        public CustomExtentSpec customExtent;

        @JsonSchemaDoc("Show or not the axis.")
        @Nullable
        public Boolean displayAxis;

        @JsonSchemaDoc("Only used for scatter_multiple_pairs, must match the NADimensionPair id.")
        @Nullable
        public String id;

        @JsonSchemaDoc("Whether to include zero in the axis extent.")
        @Nullable
        public Boolean includeZero;

        @JsonSchemaDoc("Whether to use a logarithmic scale. Leave unset unless the user explicitly asks for a logarithmic scale.")
        @Nullable
        public Boolean isLogScale;

        @JsonSchemaDoc("Show or not the axis title.")
        @Nullable
        public Boolean showAxisTitle;

        @JsonSchemaDoc("Axis tick configuration.")
        @Valid
        @Nullable
        public AxisTicksConfigSpec ticksConfig;
    }

    /**
     * Position of the total bar in a waterfall; NONE omits it. WaterfallOptionsSpec is held only
     * by GroupedColumnsChartSpec, which matches isVariantAllowed permitting waterfall only for
     * grouped_columns.
     */
    public enum WaterfallTotalBarDisplayModeValue {
        LEFT,
        RIGHT,
        NONE
    }

    public static class WaterfallOptionsSpec {
        @JsonSchemaDoc("Define where to display the total bar.")
        @Nullable
        public WaterfallTotalBarDisplayModeValue totalBarDisplayMode;

        @JsonSchemaDoc("Whether to use the standard semantic waterfall colors.")
        @Nullable
        public Boolean useSemanticWatertfallColors;

        @JsonSchemaDoc("Label to display for the total bar.")
        @Nullable
        public String totalBarLabel;
    }

    /**
     * Condition that a ColorRuleSpec applies. Numeric comparisons, text matching such as CONTAINS
     * and REGEX, and range checks such as BETWEEN all share the same two String condition fields.
     */
    public enum ColorRuleModeValue {
        LOWER_THAN,
        LOWER_OR_EQUAL_THAN,
        GREATER_THAN,
        GREATER_OR_EQUAL_THAN,
        DEFINED,
        NOT_DEFINED,
        EQUAL,
        NOT_EQUAL,
        BETWEEN,
        NOT_BETWEEN,
        CONTAINS,
        CONTAINS_INSENSITIVE,
        NOT_CONTAINS,
        NOT_CONTAINS_INSENSITIVE,
        REGEX
    }

    /**
     * Both colors are optional, so a rule may change only the background or only the font color.
     */
    public static class ColorRuleCustomColorSpec {
        @JsonSchemaDoc("Background hex color for key customBackgroundColor.")
        @Nullable
        public String customBackgroundColor;

        @JsonSchemaDoc("Font hex color for key customFontColor.")
        @Nullable
        public String customFontColor;
    }

    public static class ColorRuleSimpleColorOptionsSpec {
        @JsonSchemaDoc("Custom colors to apply when the rule matches. Build the object with these exact camelCase keys: customBackgroundColor and customFontColor (for example {\"customBackgroundColor\":\"#668DBB\",\"customFontColor\":\"#FFFFFF\"}).")
        @Nullable
        public ColorRuleCustomColorSpec customColors;
    }

    public static class ColorRuleSpec {
        @JsonSchemaDoc("How colors are applied.")
        public ColorRuleModeValue mode;

        @JsonSchemaDoc("Always use color-rule__custom for custom rules.")
        @Nullable
        public String styleClass;

        @JsonSchemaDoc("Color configuration applied by this rule.")
        @Nullable
        public ColorRuleSimpleColorOptionsSpec colorOptions;

        @JsonSchemaDoc("First condition value used by the rule.")
        @Nullable
        public String conditionValue1;

        @JsonSchemaDoc("Second condition value used by the rule when needed.")
        @Nullable
        public String conditionValue2;
    }

    /**
     * Top-level coloring choice held by PivotTableChartSpec.colorMode.
     */
    public enum ColorModeValue {
        UNIQUE_SCALE,
        COLOR_GROUPS
    }

    /**
     * Per-group mode. SCALE uses ColorGroupSpec.colorOptions and RULES uses the inherited rules
     * list.
     */
    public enum ColorGroupModeValue {
        SCALE,
        RULES
    }

    public static class ColorGroupBaseSpec {
        @JsonSchemaDoc("Rules applied to the group when using RULES mode.")
        @Valid
        @Nullable
        public List<ColorRuleSpec> rules;

        @JsonSchemaDoc("Columns representing the measures in the definition that these rules apply to.")
        @Valid
        @Nullable
        public List<DynamicValueSpec> appliedColumns;

        @JsonSchemaDoc("Measure used as reference for coloring.")
        @Valid
        @Nullable
        public List<MeasureSpec> colorMeasure;
    }

    /**
     * Adds the mode and the palette for SCALE mode. With RULES, the inherited rules list drives
     * the coloring and colorOptions is only described for SCALE.
     */
    public static class ColorGroupSpec extends ColorGroupBaseSpec {
        @JsonSchemaDoc("Use SCALE for palette-based coloring or RULES for condition-based coloring.")
        @Nullable
        public ColorGroupModeValue colorGroupMode;

        @JsonSchemaDoc("Only used in SCALE mode.")
        @Nullable
        public ColorOptionsSpec colorOptions;
    }

    /**
     * The KPI variant has no colorOptions, so only rules can color a KPI. colorGroupMode is still
     * a field, but its description fixes it to RULES.
     */
    public static class KpiColorGroupSpec extends ColorGroupBaseSpec {
        @JsonSchemaDoc("KPI color groups always use RULES mode.")
        @Nullable
        public ColorGroupModeValue colorGroupMode;
    }

    public enum PivotTableMeasureDisplayModeValue {
        ROWS,
        COLUMNS
    }

    public static class PivotTableDisplaySubTotalsSpec {
        @JsonSchemaDoc("Display row subtotals.")
        @Nullable
        public Boolean rows;

        @JsonSchemaDoc("Display column subtotals.")
        @Nullable
        public Boolean columns;
    }

    public static class PivotTableDisplayGrandTotalsSpec {
        @JsonSchemaDoc("Display row grand totals.")
        @Nullable
        public Boolean rows;

        @JsonSchemaDoc("Display column grand totals.")
        @Nullable
        public Boolean columns;
    }

    /**
     * Totals are split into subtotals and grand totals, each with independent row and column
     * flags. Either nested object may be absent.
     */
    public static class PivotTableDisplayTotalsSpec {
        @JsonSchemaDoc("Define on which axis to display subtotals.")
        @Valid
        @Nullable
        public PivotTableDisplaySubTotalsSpec subTotals;

        @JsonSchemaDoc("Define on which axis to display grand totals.")
        @Valid
        @Nullable
        public PivotTableDisplayGrandTotalsSpec grandTotal;
    }

    /**
     * Rows and columns are configured separately. Main headers are the dimension names and
     * subheaders are the dimension values, and each has a show flag and a TextFormattingSpec.
     * freezeRowHeaders has no column counterpart.
     */
    public static class PivotTableFormattingSpec {
        @JsonSchemaDoc("Show or not the values of row dimensions.")
        @Nullable
        public Boolean showRowHeaders;

        @JsonSchemaDoc("Show or not the row dimension names.")
        @Nullable
        public Boolean showRowMainHeaders;

        @JsonSchemaDoc("Formatting to apply on the row dimension names.")
        @Valid
        @Nullable
        public TextFormattingSpec rowMainHeaders;

        @JsonSchemaDoc("Formatting to apply on the row dimension values.")
        @Valid
        @Nullable
        public TextFormattingSpec rowSubheaders;

        @JsonSchemaDoc("Always keep the row headers visible when scrolling.")
        @Nullable
        public Boolean freezeRowHeaders;

        @JsonSchemaDoc("Show or not the values of column dimensions.")
        @Nullable
        public Boolean showColumnHeaders;

        @JsonSchemaDoc("Show or not the column dimension names.")
        @Nullable
        public Boolean showColumnMainHeaders;

        @JsonSchemaDoc("Formatting to apply on the column dimension names.")
        @Valid
        @Nullable
        public TextFormattingSpec columnMainHeaders;

        @JsonSchemaDoc("Formatting to apply on the column dimension values.")
        @Valid
        @Nullable
        public TextFormattingSpec columnSubheaders;

        @JsonSchemaDoc("Formatting to apply on the values.")
        @Valid
        @Nullable
        public TextFormattingSpec values;
    }

    /**
     * The Boolean fields are nullable, so null is distinct from false at this level.
     * measureDisplayMode picks whether measures are laid out along rows or along columns.
     */
    public static class PivotTableOptionsSpec {
        @JsonSchemaDoc("Replace empty values by 0 or NA.")
        @Nullable
        public Boolean displayEmptyValues;

        @JsonSchemaDoc("Display or not the pivot sidebar.")
        @Nullable
        public Boolean showSidebar;

        @JsonSchemaDoc("Whether to display measures on rows or columns.")
        @Nullable
        public PivotTableMeasureDisplayModeValue measureDisplayMode;

        @JsonSchemaDoc("Control the options to display totals.")
        @Valid
        @Nullable
        public PivotTableDisplayTotalsSpec displayTotals;

        @JsonSchemaDoc("Formatting to apply on the table.")
        @Valid
        @Nullable
        public PivotTableFormattingSpec tableFormatting;

        @JsonSchemaDoc("Default expand state of rows.")
        @Nullable
        public Boolean areRowsExpandedByDefault;

        @JsonSchemaDoc("Default expand state of columns.")
        @Nullable
        public Boolean areColumnExpandedByDefault;
    }

    /**
     * Used by ConnectPointsOptionsSpec.splitBy to choose whether the connecting lines follow the
     * color split or the shape split of the points.
     */
    public enum SplitByValue {
        COLOR,
        SHAPE
    }

    public static class ConnectPointsOptionsSpec {
        @JsonSchemaDoc("Connect the points with a line.")
        @Nullable
        public Boolean enabled;

        @JsonSchemaDoc("Formatting applied to the connecting line.")
        @Valid
        @Nullable
        public LineFormattingSpec lineFormatting;

        @JsonSchemaDoc("When points are split, connect by COLOR or SHAPE.")
        @Nullable
        public SplitByValue splitBy;
    }

    public enum RegressionLinePositionValue {
        INSIDE_START,
        INSIDE_END
    }

    public enum RegressionTypeValue {
        LINEAR,
        POLYNOMIAL,
        EXPONENTIAL,
        LOGARITHMIC
    }

    /**
     * type selects the fitted curve. show controls whether the line appears at all and
     * displayFormula adds its equation, while lineFormatting and textFormatting style the line and
     * its label independently.
     */
    public static class RegressionSpec {
        @JsonSchemaDoc("Show or hide the regression line.")
        @Nullable
        public Boolean show;

        @JsonSchemaDoc("Display the formula of the regression.")
        @Nullable
        public Boolean displayFormula;

        @JsonSchemaDoc("Type of regression to compute.")
        @Nullable
        public RegressionTypeValue type;

        @JsonSchemaDoc("Where to position the regression label.")
        @Nullable
        public RegressionLinePositionValue labelPosition;

        @JsonSchemaDoc("Formatting applied to the regression line.")
        @Valid
        @Nullable
        public LineFormattingSpec lineFormatting;

        @JsonSchemaDoc("Formatting applied to the regression label.")
        @Valid
        @Nullable
        public TextFormattingSpec textFormatting;
    }

    /**
     * Scatter-only options shared by ScatterChartSpec and ScatterMultiplePairsChartSpec.
     * equalScales and identityLine only apply when both axes have the same type. numberOfRecords
     * has no bound here, so zero or a negative cap passes validation.
     */
    public static class ScatterOptionsSpec {
        @JsonSchemaDoc("Force axes to use the same scales when both axes have the same type.")
        @Nullable
        public Boolean equalScales;

        @JsonSchemaDoc("Show the y=x identity line when both axes have the same type.")
        @Nullable
        public Boolean identityLine;

        @JsonSchemaDoc("Connect the points with a line.")
        @Valid
        @Nullable
        public ConnectPointsOptionsSpec connectPoints;

        @JsonSchemaDoc("Special options to degrade quality to optimize rendering.")
        @Nullable
        public Boolean optimizeRendering;

        @JsonSchemaDoc("Options to configure the line that shows the trend in the data.")
        @Valid
        @Nullable
        public RegressionSpec regression;

        @JsonSchemaDoc("Max number of points to retrieve.")
        @Nullable
        public Integer numberOfRecords;
    }

    /**
     * Held by MapChartSpec and DensityHeatMapChartSpec. tilesLayer is a free String, so any name
     * is accepted at validation time.
     */
    public static class MapOptionsSpec {
        @JsonSchemaDoc("Which map background to use, for example cartodb-dark or cartodb-positron.")
        @Nullable
        public String tilesLayer;

        @JsonSchemaDoc("Whether to lock the square grid on maps that support it.")
        @Nullable
        public Boolean lockSquareGrid;
    }

    /**
     * Cell size in degrees, used only by GridMapChartSpec. For example, gridLonDeg 0.5 with
     * gridLatDeg 0.25 gives cells half a degree wide and a quarter degree tall.
     */
    public static class MapGridOptionsSpec {
        @JsonSchemaDoc("Longitude size of each grid cell in degrees.")
        @Nullable
        public Double gridLonDeg;

        @JsonSchemaDoc("Latitude size of each grid cell in degrees.")
        @Nullable
        public Double gridLatDeg;
    }

    /**
     * Decides, through RadarOptionsSpec.polygonsSource, whether each radar polygon comes from a
     * measure or from a dimension value.
     */
    public enum PolygonSourcesValue {
        MEASURES,
        DIMENSIONS
    }

    public enum LineStyleTypeValue {
        SOLID,
        DASHED,
        DOTTED
    }

    /**
     * width is a Double, unlike LineFormattingSpec.size, so a radar line can have a fractional
     * width.
     */
    public static class RadarLineStyleSpec {
        @JsonSchemaDoc("Width of the polygon line.")
        @Nullable
        public Double width;

        @JsonSchemaDoc("Style of the polygon line.")
        @Nullable
        public LineStyleTypeValue type;
    }

    public static class RadarOptionsSpec {
        @JsonSchemaDoc("If the polygon is filled or not.")
        @Nullable
        public Boolean filled;

        @JsonSchemaDoc("Whether to use dimensions or measures for the polygons.")
        @Nullable
        public PolygonSourcesValue polygonsSource;

        @JsonSchemaDoc("Polygon line style.")
        @Valid
        @Nullable
        public RadarLineStyleSpec lineStyle;
    }

    public enum BubbleShapeValue {
        EMPTY_CIRCLE,
        FILLED_CIRCLE
    }

    /**
     * Default radius and shape for bubbles. Used by the scatter, scatter matrix, grouped XY, admin
     * map and scatter map specs.
     */
    public static class BubblesOptionsSpec {
        @JsonSchemaDoc("Default radius of bubbles.")
        @Nullable
        public Integer defaultRadius;

        @JsonSchemaDoc("Default bubble shape.")
        @Nullable
        public BubbleShapeValue singleShape;
    }

    public enum LinkColorVariantValue {
        SOURCE,
        GRADIENT,
        TARGET
    }

    /**
     * The 0 to 1 range of curveness is only described, not enforced. nodeLabelFormatting styles
     * the node labels separately from the values-in-chart options of SankeyChartSpec.
     */
    public static class SankeyOptionsSpec {
        @JsonSchemaDoc("Curveness of the sankey links between 0 and 1.")
        @Nullable
        public Double curveness;

        @JsonSchemaDoc("Define how the links will be colored.")
        @Nullable
        public LinkColorVariantValue linkColorVariant;

        @JsonSchemaDoc("Formatting to apply on the node labels.")
        @Valid
        @Nullable
        public TextFormattingSpec nodeLabelFormatting;
    }

    /**
     * customRanges switches the axis coloring to GaugeOptionsSpec.ranges. thickness is a Double
     * percentage with no bound enforced here, where 100 means a filled circle.
     */
    public static class GaugeAxisSpec {
        @JsonSchemaDoc("Tick configuration of the gauge axis.")
        @Valid
        @Nullable
        public AxisTicksConfigSpec ticksConfig;

        @JsonSchemaDoc("Formatting applied to gauge axis values.")
        @Valid
        @Nullable
        public AxisValuesFormattingOptionsSpec axisValuesFormatting;

        @JsonSchemaDoc("Axis thickness in percentage, where 100 is a filled circle.")
        @Nullable
        public Double thickness;

        @JsonSchemaDoc("Whether to use ranges to color the axis.")
        @Nullable
        public Boolean customRanges;
    }

    /**
     * A colored band on the gauge axis. The inherited DynamicMeasureSpec supplies its value and
     * color its hex code, and the band is only described as used when GaugeAxisSpec.customRanges
     * is true.
     */
    public static class GaugeRangeSpec extends DynamicMeasureSpec {
        @JsonSchemaDoc("Hexadecimal color used for the range.")
        @Nullable
        public String color;
    }

    /**
     * Target marker on the gauge axis. The inherited value places it, and displayValue,
     * valueFormatting and numberFormatting control the printed number.
     */
    public static class GaugeTargetSpec extends DynamicMeasureSpec {
        @JsonSchemaDoc("Formatting to apply on the target number.")
        @Valid
        @Nullable
        public NumberFormattingSpec numberFormatting;

        @JsonSchemaDoc("Formatting to apply on the target line.")
        @Valid
        @Nullable
        public LineFormattingSpec lineFormatting;

        @JsonSchemaDoc("Whether to display the target value.")
        @Nullable
        public Boolean displayValue;

        @JsonSchemaDoc("Formatting for the target value when displayValue is true.")
        @Valid
        @Nullable
        public TextFormattingSpec valueFormatting;
    }

    public static class GaugeOptionsSpec {
        @JsonSchemaDoc("Minimum of the gauge.")
        @Valid
        @Nullable
        public DynamicMeasureSpec min;

        @JsonSchemaDoc("Maximum of the gauge.")
        @Valid
        @Nullable
        public DynamicMeasureSpec max;

        @JsonSchemaDoc("List of target/reference line objects on the gauge axis.")
        @Valid
        @Nullable
        public List<GaugeTargetSpec> targets;

        @JsonSchemaDoc("Ranges used to define axis colors when axis.customRanges is true.")
        @Valid
        @Nullable
        public List<GaugeRangeSpec> ranges;

        @JsonSchemaDoc("Gauge axis configuration.")
        @Valid
        @Nullable
        public GaugeAxisSpec axis;
    }

    /**
     * ChartFilterSpec.columnType uses this local three-value enum, not the AxisDef.Type that
     * dimensions and measures use.
     */
    public enum FilterColumnTypeValue {
        ALPHANUM,
        NUMERICAL,
        DATE
    }

    /**
     * Filter family. AGGREGATION_FILTER goes with ChartFilterSpec.aggregationFilterOptions, and
     * the other three go with the facet and value fields of ChartFilterSpec.
     */
    public enum FilterTypeValue {
        ALPHANUM,
        DATE_FACET,
        NUMERICAL_FACET,
        @JsonSchemaDoc("Use when filtering chart data based on aggregated values, such as sum, average, count, top N, or least N. Do not use for raw column facet filters.")
        AGGREGATION_FILTER
    }

    public enum FilterSelectionTypeValue {
        CUSTOM,
        RANGE_OF_VALUES,
        MULTI_SELECT
    }

    /**
     * A single constant, so a facetSorting that is present can only be NATURAL_ORDER_ASC.
     */
    public enum FacetSortingValue {
        NATURAL_ORDER_ASC
    }

    /**
     * AlphanumCustomOptionsSpec combines one MatchingModeValue with one NormalizationModeValue,
     * for example SUBSTRING with LOWERCASE.
     */
    public enum MatchingModeValue {
        FULL_STRING,
        SUBSTRING,
        PATTERN
    }

    public enum NormalizationModeValue {
        EXACT,
        LOWERCASE,
        NORMALIZED
    }

    /**
     * Time unit for RELATIVE and PART date filters, as stated in the
     * ChartFilterSpec.dateFilterPart description. INDIVIDUAL exists only in this enum.
     */
    public enum DateFilterPartValue {
        HOUR_OF_DAY,
        DAY_OF_WEEK,
        DAY_OF_MONTH,
        MONTH_OF_YEAR,
        WEEK_OF_YEAR,
        QUARTER_OF_YEAR,
        YEAR,
        INDIVIDUAL
    }

    /**
     * The ChartFilterSpec.dateFilterType description describes each choice: RANGE for specific
     * dates, RELATIVE for periods relative to the current date, PART for selecting date parts.
     */
    public enum DateFilterTypeValue {
        RANGE,
        RELATIVE,
        PART
    }

    public static class AlphanumCustomOptionsSpec {
        @JsonSchemaDoc("Matching mode used for text filtering.")
        @Nullable
        public MatchingModeValue matchingMode;

        @JsonSchemaDoc("Normalization mode used for text filtering.")
        @Nullable
        public NormalizationModeValue normalizationMode;
    }

    /**
     * last and next count completed units of the chosen dateFilterPart before and after today.
     * They are Integers with no lower bound here, and all four fields are optional.
     */
    public static class DateRelativeOptionSpec {
        @JsonSchemaDoc("Number of completed time units before today to include.")
        @Nullable
        public Integer last;

        @JsonSchemaDoc("Number of completed time units after today to include.")
        @Nullable
        public Integer next;

        @JsonSchemaDoc("Whether the range should end at the present moment.")
        @Nullable
        public Boolean isUntilNow;

        @JsonSchemaDoc("Whether the current time unit of today should be included.")
        @Nullable
        public Boolean containsCurrentDatePart;
    }

    /**
     * column may be null only for a count of records, yet type and function stay required even in
     * that case.
     */
    public static class AggregationFilterAggregationSpec {
        @JsonSchemaDoc("Column to aggregate. Leave null only for COUNT of records.")
        @Nullable
        public String column;

        @JsonSchemaDoc("Type of the aggregated column.")
        @NotNull
        public AxisDef.Type type;

        @JsonSchemaDoc("Aggregation function used by the filter.")
        @NotNull
        public Aggregation.Function function;

        @JsonSchemaDoc("Custom aggregation formula, only when function is CUSTOM.")
        @Nullable
        public String customFunction;

        @JsonSchemaDoc("How the aggregation value is computed or presented.")
        @Nullable
        public Aggregation.ComputeMode computeMode;

        @JsonSchemaDoc("Dimension index used by computeMode when needed.")
        @Nullable
        public Integer computeModeDim;

        @JsonSchemaDoc("Percentile value, only when function is PERCENTILE.")
        @Nullable
        public Double percentile;
    }

    /**
     * Indexes refer to the chart's axes by position. An empty constraintAxisIndexes filters each
     * aggregated cell on its own. A null or empty partitionAxisIndexes gives one global ranking,
     * while listing an axis index ranks separately within each value of that axis.
     */
    public static class AggregationFilterAxesDefSpec {
        @JsonSchemaDoc("Axis indexes constrained by CONSTRAINT mode. Use [] to filter each aggregated cell independently.")
        @Nullable
        public List<Integer> constraintAxisIndexes;

        @JsonSchemaDoc("Axis index used to rank values in TOP_LEAST mode.")
        @Nullable
        public Integer rankingAxisIdx;

        @JsonSchemaDoc("Axis indexes used to partition rankings in TOP_LEAST mode. Use null or [] for a global ranking.")
        @Nullable
        public List<Integer> partitionAxisIndexes;
    }

    /**
     * For example, a BETWEEN constraint for values from 10 to 20 sets value1 to 10.0 and value2 to
     * 20.0. The requirements in the descriptions are not annotations, so missing values pass
     * validation here.
     */
    public static class AggregationConstraintExpressionSpec {
        @JsonSchemaDoc("Comparison operator applied to the aggregated value.")
        @Nullable
        public ChartFilter.AggregationConstraintOperator operator;

        @JsonSchemaDoc("First comparison value. Required for operators other than DEFINED and NOT_DEFINED.")
        @Nullable
        public Double value1;

        @JsonSchemaDoc("Second comparison value. Required for BETWEEN and NOT_BETWEEN.")
        @Nullable
        public Double value2;
    }

    /**
     * Both fields are required when topLeast is present. limit has no minimum, so 0 or a negative
     * count passes validation. With limit 3, the three highest or lowest aggregated values are
     * kept.
     */
    public static class AggregationTopLeastSpec {
        @JsonSchemaDoc("Whether to keep the highest or lowest aggregated values.")
        @NotNull
        public ChartFilter.AggregationTopLeastType type;

        @JsonSchemaDoc("Number of ranked values to keep.")
        @NotNull
        public Integer limit;
    }

    /**
     * aggregation is the only required field. mode selects whether constraints or topLeast is
     * read, so the other may stay null.
     */
    public static class AggregationFilterOptionsSpec {
        @JsonSchemaDoc("Aggregation filter mode: CONSTRAINT filters by comparisons, TOP_LEAST keeps top or least aggregated values.")
        @Nullable
        public ChartFilter.AggregationFilterMode mode;

        @JsonSchemaDoc("Aggregation whose result is filtered.")
        @Valid
        @NotNull
        public AggregationFilterAggregationSpec aggregation;

        @JsonSchemaDoc("Axes used by the aggregation filter.")
        @Valid
        @Nullable
        public AggregationFilterAxesDefSpec axesDef;

        @JsonSchemaDoc("Constraint expressions used when mode is CONSTRAINT.")
        @Valid
        @Nullable
        public List<AggregationConstraintExpressionSpec> constraints;

        @JsonSchemaDoc("Top/least ranking options used when mode is TOP_LEAST.")
        @Valid
        @Nullable
        public AggregationTopLeastSpec topLeast;
    }

    public static class ChartFilterSpec {
        @JsonSchemaDoc("The column name to be used to filter.")
        @NotNull
        public String column;

        @JsonSchemaDoc("The filter column type. Use `columnType` here, not `type`.")
        @NotNull
        public FilterColumnTypeValue columnType;

        @JsonSchemaDoc("If the filter is active or not.")
        @Nullable
        public Boolean active;

        @JsonSchemaDoc("The custom name we want to set for the filter.")
        @Nullable
        public String label;

        @Nullable
        public String isA;

        @JsonSchemaDoc("Filter family for this filter.")
        @Nullable
        public FilterTypeValue filterType;

        @JsonSchemaDoc("How the filter selects values.")
        @Nullable
        public FilterSelectionTypeValue filterSelectionType;

        /**
         * Keys are column values as text, each mapped to a Boolean flag. excludeOtherValues
         * decides what happens to values absent from the map.
         */
        @JsonSchemaDoc("List the values to keep.")
        @Nullable
        public Map<String, Boolean> selectedValues;

        @JsonSchemaDoc("If true, values not explicitly selected are excluded.")
        @Nullable
        public Boolean excludeOtherValues;

        @JsonSchemaDoc("Custom options for alphanumeric filters.")
        @Valid
        @Nullable
        public AlphanumCustomOptionsSpec customOptions;

        @JsonSchemaDoc("Natural sorting used for date facet filters.")
        @Nullable
        public FacetSortingValue facetSorting;

        @JsonSchemaDoc("If dateFilterType is RELATIVE or PART, define the time unit.")
        @Nullable
        public DateFilterPartValue dateFilterPart;

        @JsonSchemaDoc("Use RELATIVE for current-date-relative filters, RANGE for specific date ranges, PART for date-part selection.")
        @Nullable
        public DateFilterTypeValue dateFilterType;

        @JsonSchemaDoc("Relative date options when dateFilterType is RELATIVE.")
        @Valid
        @Nullable
        public DateRelativeOptionSpec dateFilterOption;

        @JsonSchemaDoc("Lower boundary value for filtering.")
        @Nullable
        public String minValue;

        @JsonSchemaDoc("Upper boundary value for filtering.")
        @Nullable
        public String maxValue;

        @JsonSchemaDoc("IANA timezone name used to interpret date values.")
        @Nullable
        public String timezone;

        @JsonSchemaDoc("Aggregation filter configuration. Required when filterType is AGGREGATION_FILTER.")
        @Valid
        @Nullable
        public AggregationFilterOptionsSpec aggregationFilterOptions;
    }

    public enum MeasureFontSizeMode {
        RESPONSIVE,
        FIXED
    }

    /**
     * Read by KpiMeasureSpec only in FIXED sizing mode.
     */
    public enum KpiTextAlignValue {
        LEFT,
        RIGHT,
        CENTER
    }

    public enum KpiLabelPosition {
        TOP,
        BOTTOM
    }

    /**
     * Private abstract root of every top-level chart spec, giving each chart optional filters and
     * the message field. Code outside this class cannot name it, but the public spec classes
     * inherit its public fields.
     */
    private static abstract class BaseChartSpec {
        @JsonSchemaDoc("Optional chart filters.")
        @Valid
        @Nullable
        public List<ChartFilterSpec> filters;

        @JsonSchemaDoc("Describe the action that you have performed")
        @Nullable
        public String message;
    }

    /**
     * Adds legend placement and legend text style. The KPI, gauge, pivot, sankey, density 2d and
     * density heat map specs extend BaseChartSpec directly and so have no legend fields.
     */
    private static abstract class LegendChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("Where to put the legends.")
        @Nullable
        public LegendPlacementValue legendPlacement;

        @JsonSchemaDoc("How to format the legends.")
        @Valid
        @Nullable
        public TextFormattingSpec legendFormatting;
    }

    /**
     * Common shape of the six bar, column, line and area charts: one required primary dimension,
     * at most one each of the grouping, facet and animation dimensions, plus reference lines,
     * tooltips, axes, gridlines and colors. genericMeasures lives in each subclass, where its
     * element type and the values-in-chart type vary. A change to measures therefore has to be
     * repeated in every subclass.
     */
    private static abstract class StandardAggregationChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("Primary aggregation dimension.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> genericDimension0;

        @JsonSchemaDoc("Secondary grouping dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> genericDimension1;

        @JsonSchemaDoc("Create one subchart for each value in this dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> facetDimension;

        @JsonSchemaDoc("Create an animation with one frame per value in this dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> animationDimension;

        @JsonSchemaDoc("Reference lines used as comparison or context.")
        @Valid
        @Nullable
        public List<ReferenceLineSpec> referenceLines;

        @JsonSchemaDoc("Extra measures shown in the tooltip.")
        @Valid
        @Nullable
        public List<MeasureSpec> tooltipMeasures;

        @JsonSchemaDoc("Options for the tooltips.")
        @Valid
        @Nullable
        public TooltipOptionsSpec tooltipOptions;

        @JsonSchemaDoc("Formatting to apply on the X axis.")
        @Valid
        @Nullable
        public AxisFormattingOptionsSpec xAxisFormatting;

        /**
         * One entry per Y axis, and the list is unbounded here.
         */
        @JsonSchemaDoc("Formatting to apply on the Y axes.")
        @Valid
        @Nullable
        public List<AxisFormattingOptionsSpec> yAxesFormatting;

        @JsonSchemaDoc("Options for vertical and horizontal grid lines.")
        @Valid
        @Nullable
        public GridlinesOptionsSpec gridlinesOptions;

        @JsonSchemaDoc("Color options applied to measures or dimension values.")
        @Valid
        @Nullable
        public ColorOptionsSpec colorOptions;
    }

    /**
     * Mixed chart where each MixMeasureSpec chooses its own displayType, and smoothing and
     * strokeWidth describe the lines. genericMeasures is required but may be empty.
     */
    public static final class MultiColumnsLinesChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MixMeasureSpec> genericMeasures;

        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Nullable
        public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;

        @JsonSchemaDoc("Represent line smoothing.")
        @Nullable
        public Boolean smoothing;

        @JsonSchemaDoc("Represent the width of the line.")
        @Nullable
        public Integer strokeWidth;
    }

    /**
     * Has the same fields as the stacked specs plus waterfallOptions. SimpleValuesChartKind.BAR
     * also resolves to this chart type.
     */
    public static final class GroupedColumnsChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;

        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Nullable
        public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;

        @JsonSchemaDoc("Waterfall related options, mainly where to place the total.")
        @Nullable
        public WaterfallOptionsSpec waterfallOptions;
    }

    /**
     * StackedColumnsChartSpec and StackedBarsChartSpec declare identical fields. They differ only
     * in the SCHEMAS key that selects them, and both chart types accept stacked_100.
     */
    public static final class StackedColumnsChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;

        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Nullable
        public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
    }

    public static final class StackedBarsChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;

        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Nullable
        public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
    }

    /**
     * LinesChartSpec and StackedAreaChartSpec have the same fields and use the lines
     * values-in-chart type with placementMode. stacked_area also accepts stacked_100, while
     * isVariantAllowed allows lines only normal.
     */
    public static final class LinesChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;

        @JsonSchemaDoc("Will be used to define where to display the label.")
        @Nullable
        public LinesValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;

        @JsonSchemaDoc("Represent line smoothing.")
        @Nullable
        public Boolean smoothing;

        @JsonSchemaDoc("Represent the width of the line.")
        @Nullable
        public Integer strokeWidth;
    }

    public static final class StackedAreaChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;

        @JsonSchemaDoc("Will be used to define where to display the label.")
        @Nullable
        public LinesValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;

        @JsonSchemaDoc("Represent line smoothing.")
        @Nullable
        public Boolean smoothing;

        @JsonSchemaDoc("Represent the width of the line.")
        @Nullable
        public Integer strokeWidth;
    }

    /**
     * Pie and donut share this spec: exactly one dimension for the slices and exactly one measure
     * for their size, with optional facet and animation dimensions. It extends LegendChartSpec, so
     * it has no axes, gridlines, reference lines or second grouping dimension.
     * pieOptions.donutHoleSize only matters when normalizeVariant keeps the donut variant.
     */
    public static final class PieChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("The sections or slices of the chart.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> genericDimension0;

        @JsonSchemaDoc("The aggregation to show.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<MeasureSpec> genericMeasures;

        @JsonSchemaDoc("Create one subchart for each value in this dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> facetDimension;

        @JsonSchemaDoc("Create an animation with one frame per value in this dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> animationDimension;

        @JsonSchemaDoc("Extra measures shown in the tooltip.")
        @Valid
        @Nullable
        public List<MeasureSpec> tooltipMeasures;

        @JsonSchemaDoc("Options for the tooltips.")
        @Valid
        @Nullable
        public TooltipOptionsSpec tooltipOptions;

        @JsonSchemaDoc("Options specific to pie and donut charts, including donut hole size.")
        @Valid
        @Nullable
        public PieOptionsSpec pieOptions;

        @JsonSchemaDoc("Will be used to define where to display the label.")
        @Valid
        @Nullable
        public PieValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;

        @JsonSchemaDoc("Colors used to paint the sections.")
        @Valid
        @Nullable
        public ColorOptionsSpec colorOptions;
    }

    public static final class PivotTableChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("Dimensions displayed on columns.")
        @Valid
        @Nullable
        public List<DimensionSpec> xDimension;

        @JsonSchemaDoc("Dimensions displayed on rows.")
        @Valid
        @Nullable
        public List<DimensionSpec> yDimension;

        @JsonSchemaDoc("Measures displayed in the pivot table.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;

        @JsonSchemaDoc("Options specific to pivot table rendering.")
        @Valid
        @Nullable
        public PivotTableOptionsSpec pivotTableOptions;

        @JsonSchemaDoc("Options for the tooltips.")
        @Valid
        @Nullable
        public TooltipOptionsSpec tooltipOptions;

        @JsonSchemaDoc("How colors are applied in the pivot table.")
        @Nullable
        public ColorModeValue colorMode;

        @JsonSchemaDoc("Rules used to color the chart.")
        @Valid
        @Nullable
        public List<ColorGroupSpec> colorGroups;

        @JsonSchemaDoc("Measure used to drive colorization.")
        @Valid
        @Nullable
        public List<MeasureSpec> colorMeasure;
    }

    /**
     * Private base for the scatter, scatter matrix, grouped XY, binned XY and lift specs. It holds
     * legend, tooltip, axis and gridline options but no data fields, so each subclass declares its
     * own axis data.
     */
    private static abstract class XYChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("Options for the tooltips.")
        @Valid
        @Nullable
        public TooltipOptionsSpec tooltipOptions;

        @JsonSchemaDoc("Formatting to apply on the X axis.")
        @Valid
        @Nullable
        public AxisFormattingOptionsSpec xAxisFormatting;

        @JsonSchemaDoc("Formatting to apply on the Y axes.")
        @Valid
        @Nullable
        public List<AxisFormattingOptionsSpec> yAxesFormatting;

        @JsonSchemaDoc("Options for vertical and horizontal grid lines.")
        @Valid
        @Nullable
        public GridlinesOptionsSpec gridlinesOptions;
    }

    /**
     * Each axis takes exactly one NADimensionSpec. uaColor, uaSize and uaShape each take at most
     * one UnaggregatedSpec, and uaTooltip takes any number. scatterOptions.numberOfRecords caps
     * how many points are retrieved.
     */
    public static final class ScatterChartSpec extends XYChartSpec {
        @JsonSchemaDoc("The X dimension.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<NADimensionSpec> uaXDimension;

        @JsonSchemaDoc("The Y dimension.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<NADimensionSpec> uaYDimension;

        @JsonSchemaDoc("To define a different color for each value.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<UnaggregatedSpec> uaColor;

        @JsonSchemaDoc("To define the size based on the value.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<UnaggregatedSpec> uaSize;

        @JsonSchemaDoc("To define a different shape for each value.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<UnaggregatedSpec> uaShape;

        @JsonSchemaDoc("Contains options specific to scatter charts like regression or connected points.")
        @Valid
        @Nullable
        public ScatterOptionsSpec scatterOptions;

        @JsonSchemaDoc("Reference lines used as comparison or context.")
        @Valid
        @Nullable
        public List<ReferenceLineSpec> referenceLines;

        @JsonSchemaDoc("Extra tooltip fields to display.")
        @Valid
        @Nullable
        public List<UnaggregatedSpec> uaTooltip;

        @JsonSchemaDoc("Field to be used to set the size and shape.")
        @Valid
        @Nullable
        public BubblesOptionsSpec bubblesOptions;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public ScatterColorOptionsSpec colorOptions;
    }

    /**
     * uaDimensionPair is required but has no size bound, and each pair holds one X and one Y. Axis
     * formatting entries target a pair through AxisFormattingOptionsSpec.id. This is the only
     * chart type that accepts the colored variant.
     */
    public static final class ScatterMultiplePairsChartSpec extends XYChartSpec {
        @JsonSchemaDoc("The list of pairs to use. Each uaYDimension should have the same column type.")
        @Valid
        @NotNull
        public List<NADimensionPairSpec> uaDimensionPair;

        @JsonSchemaDoc("Reference lines used as comparison or context.")
        @Valid
        @Nullable
        public List<ReferenceLineSpec> referenceLines;

        @JsonSchemaDoc("Contains options specific to scatter charts like regression or connected points.")
        @Valid
        @Nullable
        public ScatterOptionsSpec scatterOptions;

        @JsonSchemaDoc("Extra tooltip fields to display.")
        @Valid
        @Nullable
        public List<UnaggregatedSpec> uaTooltip;

        @JsonSchemaDoc("Field to be used to set the size and shape.")
        @Valid
        @Nullable
        public BubblesOptionsSpec bubblesOptions;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public ScatterColorOptionsSpec colorOptions;
    }

    /**
     * Exactly one group dimension and exactly one X and one Y measure, with optional single color
     * and size measures. LiftChartSpec repeats the three required fields without the color
     * measure, size measure or bubble options.
     */
    public static final class GroupedXYChartSpec extends XYChartSpec {
        @JsonSchemaDoc("The dimension used to define the groups.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> groupDimension;

        @JsonSchemaDoc("Measure used on the X axis.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<MeasureSpec> xMeasure;

        @JsonSchemaDoc("Measure used on the Y axis.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<MeasureSpec> yMeasure;

        @JsonSchemaDoc("Measure used to color the groups.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<MeasureSpec> colorMeasure;

        @JsonSchemaDoc("Measure used to size the groups.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<MeasureSpec> sizeMeasure;

        @JsonSchemaDoc("Create an animation with one frame per value in this dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> animationDimension;

        @JsonSchemaDoc("Create one subchart for each value in this dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> facetDimension;

        @JsonSchemaDoc("Field to be used to set the size and shape.")
        @Valid
        @Nullable
        public BubblesOptionsSpec bubblesOptions;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public SingleColorOptionsSpec colorOptions;
    }

    /**
     * Both axes are aggregated DimensionSpecs, each holding exactly one entry, and the color and
     * size measures are optional single entries. binned_xy_rect is the only variant besides normal
     * allowed for this chart type.
     */
    public static final class BinnedXYChartSpec extends XYChartSpec {
        @JsonSchemaDoc("Dimension used on the X axis.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> xDimension;

        @JsonSchemaDoc("Dimension used on the Y axis.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> yDimension;

        @JsonSchemaDoc("Measure used to color each bin.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<MeasureSpec> colorMeasure;

        @JsonSchemaDoc("Measure used to size each bin.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<MeasureSpec> sizeMeasure;

        @JsonSchemaDoc("Create one subchart for each value in this dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> facetDimension;

        @JsonSchemaDoc("Create an animation with one frame per value in this dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> animationDimension;

        @JsonSchemaDoc("Extra measures shown in the tooltip.")
        @Valid
        @Nullable
        public List<MeasureSpec> tooltipMeasures;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public SingleColorOptionsSpec colorOptions;
    }

    /**
     * Takes exactly one X and one Y dimension, plus filters, message and colors. It extends
     * BaseChartSpec directly, so it has no legend or tooltip fields.
     */
    public static final class Density2dChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("Dimension used on the X axis.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> xDimension;

        @JsonSchemaDoc("Dimension used on the Y axis.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> yDimension;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public SankeyColorOptionsSpec colorOptions;
    }

    /**
     * yDimension is a required but unbounded list of hierarchy levels, so an empty list still
     * passes validation. Exactly one measure sizes the rectangles and at most one colors them.
     */
    public static final class TreemapChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("Hierarchy dimensions used to define the treemap groups.")
        @Valid
        @NotNull
        public List<DimensionSpec> yDimension;

        @JsonSchemaDoc("Measure used to color the treemap.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<MeasureSpec> colorMeasure;

        @JsonSchemaDoc("Measures used to size the treemap.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<MeasureSpec> genericMeasures;

        @JsonSchemaDoc("Options for the tooltips.")
        @Valid
        @Nullable
        public TooltipOptionsSpec tooltipOptions;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public ColorOptionsSpec colorOptions;
    }

    /**
     * Exactly one dimension around the radar and any number of measures.
     * RadarOptionsSpec.polygonsSource decides whether the polygons follow measures or dimension
     * values, and SimpleValuesChartKind.RADAR maps to this chart type with the normal variant.
     */
    public static final class RadarChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("The main dimension used around the radar.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> genericDimension0;

        @JsonSchemaDoc("Measures displayed on the radar.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;

        @JsonSchemaDoc("Options for the tooltips.")
        @Valid
        @Nullable
        public TooltipOptionsSpec tooltipOptions;

        @JsonSchemaDoc("Options specific to radar charts.")
        @Valid
        @Nullable
        public RadarOptionsSpec radarOptions;

        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Valid
        @Nullable
        public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public ColorOptionsSpec colorOptions;
    }

    /**
     * genericMeasures is required but unbounded, so a KPI may show several measures. colorGroups
     * use KpiColorGroupSpec, which offers rules only.
     */
    public static final class KpiChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("What will be displayed in the KPI.")
        @Valid
        @NotNull
        public List<KpiMeasureSpec> genericMeasures;

        @JsonSchemaDoc("Used to color the chart. Add measures and rules to color them.")
        @Valid
        @Nullable
        public List<KpiColorGroupSpec> colorGroups;
    }

    /**
     * Exactly one gauge measure. Bounds, targets, ranges and axis layout live in gaugeOptions,
     * whose min and max accept constants or aggregations.
     */
    public static final class GaugeChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("What will be displayed in the gauge.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<GaugeMeasureSpec> genericMeasures;

        @JsonSchemaDoc("Options specific to gauge charts.")
        @Valid
        @Nullable
        public GaugeOptionsSpec gaugeOptions;

        @JsonSchemaDoc("Color options applied to the gauge.")
        @Valid
        @Nullable
        public SingleColorOptionsSpec colorOptions;
    }

    public static final class SankeyChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("Dimensions used to define the flow steps.")
        @Valid
        @NotNull
        @Size(min = 2)
        public List<DimensionSpec> yDimension;

        @JsonSchemaDoc("Measures used to define the flow magnitude.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<MeasureSpec> genericMeasures;

        @JsonSchemaDoc("Options for the tooltips.")
        @Valid
        @Nullable
        public TooltipOptionsSpec tooltipOptions;

        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Valid
        @Nullable
        public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;

        @JsonSchemaDoc("Options specific to sankey charts.")
        @Valid
        @Nullable
        public SankeyOptionsSpec sankeyOptions;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public SankeyColorOptionsSpec colorOptions;
    }

    /**
     * Private base for the admin, geometry, grid and scatter maps, adding map background options
     * and tooltips to the legend fields. DensityHeatMapChartSpec declares the same two fields
     * itself because it extends BaseChartSpec.
     */
    private static abstract class MapChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("Map configuration options.")
        @Valid
        @Nullable
        public MapOptionsSpec mapOptions;

        @JsonSchemaDoc("Options for the tooltips.")
        @Valid
        @Nullable
        public TooltipOptionsSpec tooltipOptions;
    }

    /**
     * Exactly one geometry field, and UnaggregatedSpec.adminLevel on it is only used with this map
     * type. The color and size measures are optional single entries, and filled_map is the only
     * variant besides normal for admin_map.
     */
    public static final class AdminMapChartSpec extends MapChartSpec {
        @JsonSchemaDoc("Geometry fields used to locate each item on the map.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<UnaggregatedSpec> geometry;

        @JsonSchemaDoc("Measure used to color the map.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<MeasureSpec> colorMeasure;

        @JsonSchemaDoc("Measure used to size bubbles on the map.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<MeasureSpec> sizeMeasure;

        @JsonSchemaDoc("Extra measures shown in the tooltip.")
        @Valid
        @Nullable
        public List<MeasureSpec> tooltipMeasures;

        @JsonSchemaDoc("Field to be used to set the size and shape.")
        @Valid
        @Nullable
        public BubblesOptionsSpec bubblesOptions;

        @JsonSchemaDoc("Color options applied to the map.")
        @Valid
        @Nullable
        public SingleColorOptionsSpec colorOptions;
    }

    /**
     * geoLayers is required but unbounded, and each layer brings its own geometry fields and
     * colors. strokeWidth and fillOpacity apply to the whole map, and the 0 to 1 range of
     * fillOpacity is not enforced here.
     */
    public static final class GeomMapChartSpec extends MapChartSpec {
        @JsonSchemaDoc("Geometry layers used to render the map.")
        @Valid
        @NotNull
        public List<GeometryLayerSpec> geoLayers;

        @JsonSchemaDoc("Extra tooltip fields to display.")
        @Valid
        @Nullable
        public List<UnaggregatedSpec> uaTooltip;

        @JsonSchemaDoc("Represent the width of the stroke.")
        @Nullable
        public Integer strokeWidth;

        @JsonSchemaDoc("Controls the fill opacity between 0 and 1.")
        @Nullable
        public Double fillOpacity;
    }

    /**
     * Exactly one geometry field. mapGridOptions sets the cell size, with an optional single color
     * measure and any number of tooltip measures.
     */
    public static final class GridMapChartSpec extends MapChartSpec {
        @JsonSchemaDoc("Geometry fields used to locate each item on the map.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<UnaggregatedSpec> geometry;

        @JsonSchemaDoc("Measure used to color the grid.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<MeasureSpec> colorMeasure;

        @JsonSchemaDoc("Extra measures shown in the tooltip.")
        @Valid
        @Nullable
        public List<MeasureSpec> tooltipMeasures;

        @JsonSchemaDoc("Grid-specific map options.")
        @Valid
        @Nullable
        public MapGridOptionsSpec mapGridOptions;

        @JsonSchemaDoc("Color options applied to the map.")
        @Valid
        @Nullable
        public SingleColorOptionsSpec colorOptions;
    }

    /**
     * Point map with exactly one geometry field and at most one color field and one size field.
     * Unlike the other map specs it is not final, so it can be subclassed.
     */
    public static class ScatterMapChartSpec extends MapChartSpec {
        @JsonSchemaDoc("Geometry fields used to locate each item on the map.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<UnaggregatedSpec> geometry;

        @JsonSchemaDoc("Extra tooltip fields to display.")
        @Valid
        @Nullable
        public List<UnaggregatedSpec> uaTooltip;

        @JsonSchemaDoc("To define a different color for each value.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<UnaggregatedSpec> uaColor;

        @JsonSchemaDoc("To define the size based on the value.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<UnaggregatedSpec> uaSize;

        @JsonSchemaDoc("Field to be used to set the size and shape.")
        @Valid
        @Nullable
        public BubblesOptionsSpec bubblesOptions;

        @JsonSchemaDoc("Color options applied to the map.")
        @Valid
        @Nullable
        public ScatterColorOptionsSpec colorOptions;
    }

    /**
     * Extends BaseChartSpec directly and redeclares mapOptions and tooltipOptions, so it has no
     * legend fields. It takes exactly one geometry field and at most one size field.
     */
    public static final class DensityHeatMapChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("Geometry fields used to locate each item on the map.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<UnaggregatedSpec> geometry;

        @JsonSchemaDoc("Extra tooltip fields to display.")
        @Valid
        @Nullable
        public List<UnaggregatedSpec> uaTooltip;

        @JsonSchemaDoc("Unaggregated field used to size the density points.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<UnaggregatedSpec> uaSize;

        @JsonSchemaDoc("Map configuration options.")
        @Valid
        @Nullable
        public MapOptionsSpec mapOptions;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public ColorOptionsSpec colorOptions;

        @JsonSchemaDoc("Options for the tooltips.")
        @Valid
        @Nullable
        public TooltipOptionsSpec tooltipOptions;
    }

    /**
     * Exactly one breakdown dimension and exactly one value field, and genericDimension1 may
     * optionally split each box. The axis, gridline, color and tooltip fields are declared here
     * directly, because the class extends LegendChartSpec rather than XYChartSpec.
     */
    public static final class BoxplotsChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("Main breakdown dimension used to create the boxplots.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> boxplotBreakdownDim;

        @JsonSchemaDoc("Secondary grouping dimension used to split each boxplot.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> genericDimension1;

        @JsonSchemaDoc("Unaggregated values used to compute the boxplots.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<UnaggregatedSpec> boxplotValue;

        @JsonSchemaDoc("Formatting to apply on the X axis.")
        @Valid
        @Nullable
        public AxisFormattingOptionsSpec xAxisFormatting;

        @JsonSchemaDoc("Formatting to apply on the Y axes.")
        @Valid
        @Nullable
        public List<AxisFormattingOptionsSpec> yAxesFormatting;

        @JsonSchemaDoc("Options for vertical and horizontal grid lines.")
        @Valid
        @Nullable
        public GridlinesOptionsSpec gridlinesOptions;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public ColorOptionsSpec colorOptions;

        @JsonSchemaDoc("Options for the tooltips.")
        @Valid
        @Nullable
        public TooltipOptionsSpec tooltipOptions;
    }

    /**
     * Has the same three required fields as GroupedXYChartSpec, with optional facet and animation
     * dimensions and a single chart color.
     */
    public static final class LiftChartSpec extends XYChartSpec {
        @JsonSchemaDoc("The dimension used to define the groups.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> groupDimension;

        @JsonSchemaDoc("Measure used on the X axis.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<MeasureSpec> xMeasure;

        @JsonSchemaDoc("Measure used on the Y axis.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<MeasureSpec> yMeasure;

        @JsonSchemaDoc("Create one subchart for each value in this dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> facetDimension;

        @JsonSchemaDoc("Create an animation with one frame per value in this dimension.")
        @Valid
        @Nullable
        @Size(max = 1)
        public List<DimensionSpec> animationDimension;

        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid
        @Nullable
        public SingleColorOptionsSpec colorOptions;
    }

    /**
     * Each SupportedChartType constant appears exactly once, 23 entries in all. Map.ofEntries
     * builds an unmodifiable map and throws if a key repeats or a key or value is null, so a
     * duplicated entry makes class initialization fail as soon as this class loads.
     */
    private static final Map<SupportedChartType, SchemaDefinition> SCHEMAS = Map.ofEntries(
            Map.entry(SupportedChartType.multi_columns_lines, new SchemaDefinition(MultiColumnsLinesChartSpec.class)),
            Map.entry(SupportedChartType.grouped_columns, new SchemaDefinition(GroupedColumnsChartSpec.class)),
            Map.entry(SupportedChartType.stacked_columns, new SchemaDefinition(StackedColumnsChartSpec.class)),
            Map.entry(SupportedChartType.stacked_bars, new SchemaDefinition(StackedBarsChartSpec.class)),
            Map.entry(SupportedChartType.lines, new SchemaDefinition(LinesChartSpec.class)),
            Map.entry(SupportedChartType.stacked_area, new SchemaDefinition(StackedAreaChartSpec.class)),
            Map.entry(SupportedChartType.pivot_table, new SchemaDefinition(PivotTableChartSpec.class)),
            Map.entry(SupportedChartType.pie, new SchemaDefinition(PieChartSpec.class)),
            Map.entry(SupportedChartType.scatter, new SchemaDefinition(ScatterChartSpec.class)),
            Map.entry(SupportedChartType.scatter_multiple_pairs, new SchemaDefinition(ScatterMultiplePairsChartSpec.class)),
            Map.entry(SupportedChartType.grouped_xy, new SchemaDefinition(GroupedXYChartSpec.class)),
            Map.entry(SupportedChartType.binned_xy, new SchemaDefinition(BinnedXYChartSpec.class)),
            Map.entry(SupportedChartType.density_2d, new SchemaDefinition(Density2dChartSpec.class)),
            Map.entry(SupportedChartType.grid_map, new SchemaDefinition(GridMapChartSpec.class)),
            Map.entry(SupportedChartType.scatter_map, new SchemaDefinition(ScatterMapChartSpec.class)),
            Map.entry(SupportedChartType.geom_map, new SchemaDefinition(GeomMapChartSpec.class)),
            Map.entry(SupportedChartType.admin_map, new SchemaDefinition(AdminMapChartSpec.class)),
            Map.entry(SupportedChartType.treemap, new SchemaDefinition(TreemapChartSpec.class)),
            Map.entry(SupportedChartType.boxplots, new SchemaDefinition(BoxplotsChartSpec.class)),
            Map.entry(SupportedChartType.kpi, new SchemaDefinition(KpiChartSpec.class)),
            Map.entry(SupportedChartType.radar, new SchemaDefinition(RadarChartSpec.class)),
            Map.entry(SupportedChartType.gauge, new SchemaDefinition(GaugeChartSpec.class)),
            Map.entry(SupportedChartType.sankey, new SchemaDefinition(SankeyChartSpec.class))
    );

    /**
     * Returns the names as an unmodifiable list in declaration order, starting with
     * multi_columns_lines and ending with sankey; reordering the enum reorders this list.
     */
    public static List<String> supportedChartTypeNames() {
        return Arrays.stream(SupportedChartType.values()).map(Enum::name).toList();
    }

    /**
     * Returns, in this order: normal, stacked_100, binned_xy_rect, filled_map, donut, colored,
     * waterfall.
     */
    public static List<String> supportedChartVariantNames() {
        return Arrays.stream(SupportedChartVariant.values()).map(Enum::name).toList();
    }

    /**
     * Bridges from the pivot model's ChartType by name. A null type fails with
     * NullPointerException at type.name(). A ChartType whose name has no SupportedChartType
     * constant throws IllegalArgumentException from valueOf before the table is read.
     */
    public static SchemaDefinition schemaFor(ChartType type) {
        return schemaFor(SupportedChartType.valueOf(type.name()));
    }

    /**
     * Reads SCHEMAS. Since every current constant has an entry, the exception only fires for a
     * constant added without one. For example, scatter returns the definition wrapping
     * ScatterChartSpec.class.
     */
    public static SchemaDefinition schemaFor(SupportedChartType type) {
        SchemaDefinition schema = SCHEMAS.get(type);
        if (schema == null) {
            throw new IllegalArgumentException("Unsupported chart type: " + type);
        }
        return schema;
    }

    /**
     * Converts the requested variant to ChartVariant, keeping null as null, and then delegates to
     * the ChartVariant overload. For example, (pie, donut) stays donut, while (lines, donut) falls
     * back to normal.
     */
    public static ChartVariant normalizeVariant(ChartType type, @Nullable SupportedChartVariant variant) {
        return normalizeVariant(type, variant == null ? null : variant.toChartVariant());
    }

    /**
     * Never returns null: a missing variant and a disallowed variant both become normal. The null
     * check has to come first, because the switch in isVariantAllowed would throw
     * NullPointerException on a null variant.
     */
    public static ChartVariant normalizeVariant(ChartType type, @Nullable ChartVariant variant) {
        if (variant == null) {
            return ChartVariant.normal;
        }
        return isVariantAllowed(type, variant) ? variant : ChartVariant.normal;
    }

    /**
     * normal is accepted for every type, even a null type, before the switch runs. Every other
     * variant is tied to specific types; stacked_100 with stacked_columns gives true, but with
     * grouped_columns it gives false. The default branch rejects any ChartVariant constant not
     * named in the switch for every type, and a null variant reaches the switch and throws
     * NullPointerException.
     */
    public static boolean isVariantAllowed(ChartType type, ChartVariant variant) {
        if (variant == ChartVariant.normal) {
            return true;
        }
        return switch (variant) {
            case stacked_100 -> type == ChartType.stacked_bars || type == ChartType.stacked_columns || type == ChartType.stacked_area;
            case binned_xy_rect -> type == ChartType.binned_xy;
            case filled_map -> type == ChartType.admin_map;
            case donut -> type == ChartType.pie;
            case colored -> type == ChartType.scatter_multiple_pairs;
            case waterfall -> type == ChartType.grouped_columns;
            default -> false;
        };
    }

    /**
     * Walks every ChartVariant in declaration order and keeps the ones isVariantAllowed accepts,
     * so the result always contains normal. pie yields normal and donut, stacked_area yields
     * normal and stacked_100, and lines yields only normal. The returned list is unmodifiable.
     */
    public static List<ChartVariant> allowedVariants(ChartType type) {
        return Arrays.stream(ChartVariant.values())
                .filter(variant -> isVariantAllowed(type, variant))
                .toList();
    }
}
