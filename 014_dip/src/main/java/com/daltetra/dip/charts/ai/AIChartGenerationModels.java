/*
 * Defines the argument and output shapes used for chart generation: one spec class per supported
 * chart type, built from shared dimension, measure, filter and formatting specs, plus small
 * argument classes for choosing a type and variant, ending the flow and returning suggestions.
 * Fields carry @JsonSchemaDoc text and Jakarta validation constraints, and @Valid marks where
 * validation descends into nested objects and list elements. The static SCHEMAS map ties each
 * SupportedChartType to its spec class, reached through schemaFor. SupportedChartType and
 * SupportedChartVariant convert by exact constant name to ChartType and ChartVariant.
 * isVariantAllowed decides which variant a type may keep, and normalizeVariant falls back to
 * normal otherwise.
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
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Holds static members only: the private constructor prevents instances, and every nested type is
 * static (records and enums implicitly so), so none of them needs an enclosing instance.
 */
public final class AIChartGenerationModels {

    private static final String CUSTOM_AGGREGATION_DOC =
            "Custom aggregation formula using DSS Formula syntax. "
                    + "Use only available dataset columns, wrap column expressions in lowercase aggregate functions, "
                    + "and reference column names containing spaces or special characters with val(\"name\"), strval(\"name\"), or numval(\"name\").";

    /**
     * Private so the holder cannot be instantiated; everything useful here is a nested type or a
     * static method.
     */
    private AIChartGenerationModels() {}

    /**
     * Wraps the spec class for one chart type as returned by schemaFor. It stores the Class object
     * only; no spec instance is created here.
     */
    public record SchemaDefinition(Class<?> schemaClass) {}

    public static final class SetTypeAndVariantArgs {
        @JsonSchemaDoc("The chart type")
        @NotNull
        public SupportedChartType type;
        /**
         * Accepts any SupportedChartVariant constant, including pairings such as donut with lines.
         * The stacked_100 rule in this text mentions multiple series, but isVariantAllowed checks
         * only the chart type, so the series condition is not enforced by the code in this class.
         */
        @JsonSchemaDoc("The variant of the chart. Default value is 'normal'"
                + "'normal': That will be the value most of the time and it's to not alter the chart type."
                + "'stacked_100': is to represent stacked version of the type only valid when 'type' is 'stacked_bars', 'stacked_columns', 'stacked_area', and it requires multiple series (either via 'genericDimension1' or at least two 'genericMeasures')."
                + "'binned_xy_rect': is to represent binned rectangles and it's valid only when type is 'binned_xy'"
                + "'filled_map': Administrative map (filled) only when type is 'admin_map'"
                + "'donut': Donut chart, only when type is 'pie'"
                + "'waterfall': Waterfall chart, only when type is 'grouped_columns'")
        @NotNull
        public SupportedChartVariant variant;
    }

    /**
     * A single unconstrained field, so a null or empty reason passes validation.
     */
    public static final class EndFlowArgs {
        @JsonSchemaDoc("Why chart generation should stop.")
        public String reason;
    }

    /**
     * One suggestion. Category and text are required. type and variant are nullable, and no
     * constraint ties them to the category: a suggestion outside CHART_TYPE_RELATED that still
     * carries a type validates, and so does a CHART_TYPE_RELATED suggestion with no type.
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
     * Constants are lowercase because toChartType and schemaFor convert by exact constant name.
     * Each constant has an entry in SCHEMAS. Renaming one here without renaming its ChartType
     * counterpart makes the conversion throw at runtime rather than fail to compile.
     */
    public enum SupportedChartType {
        @JsonSchemaDoc("Mixed bars and lines chart.") multi_columns_lines,
        @JsonSchemaDoc("Vertical grouped bars chart.") grouped_columns,
        @JsonSchemaDoc("Vertical stacked bars chart.") stacked_columns,
        @JsonSchemaDoc("Horizontal stacked bars chart.") stacked_bars,
        @JsonSchemaDoc("Line chart.") lines,
        @JsonSchemaDoc("Stacked area chart.") stacked_area,
        @JsonSchemaDoc("Pivot table.") pivot_table,
        @JsonSchemaDoc("Pie or donut chart.") pie,
        @JsonSchemaDoc("Scatter plot. Can display in any axes NUMERICAL / ALPHANUM and DATE columns") scatter,
        @JsonSchemaDoc("Scatter plot matrix.") scatter_multiple_pairs,
        @JsonSchemaDoc("Grouped XY chart.") grouped_xy,
        @JsonSchemaDoc("Binned XY chart.") binned_xy,
        @JsonSchemaDoc("2D density chart.") density_2d,
        @JsonSchemaDoc("Grid map.") grid_map,
        @JsonSchemaDoc("Scatter map.") scatter_map,
        @JsonSchemaDoc("Geometry map.") geom_map,
        @JsonSchemaDoc("Administrative map.") admin_map,
        @JsonSchemaDoc("Treemap.") treemap,
        @JsonSchemaDoc("Boxplots.") boxplots,
        @JsonSchemaDoc("KPI chart.") kpi,
        @JsonSchemaDoc("Radar chart.") radar,
        @JsonSchemaDoc("Gauge chart.") gauge,
        @JsonSchemaDoc("Sankey chart.") sankey;

        /**
         * Resolves the ChartType constant with the same name; for example, grouped_columns maps to
         * ChartType.grouped_columns. Enum.valueOf throws IllegalArgumentException if ChartType has
         * no constant spelled exactly the same way.
         */
        public ChartType toChartType() {
            return ChartType.valueOf(name());
        }
    }

    /**
     * Variants a caller may request. normal is the value normalizeVariant falls back to, and it is
     * the only one isVariantAllowed accepts for every chart type.
     */
    public enum SupportedChartVariant {
        normal,
        stacked_100,
        binned_xy_rect,
        filled_map,
        donut,
        /**
         * Accepted by isVariantAllowed only with scatter_multiple_pairs.
         */
        colored,
        waterfall;

        /**
         * Same name-based lookup as toChartType, so each constant here must also exist in
         * ChartVariant; otherwise valueOf throws IllegalArgumentException.
         */
        public ChartVariant toChartVariant() {
            return ChartVariant.valueOf(name());
        }
    }

    /**
     * Used only as the type of LegendChartSpec.legendPlacement; there is no conversion method for
     * it in this class.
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
     * Shares names such as YEAR and HOUR_OF_DAY with DateFilterPartValue, but the two are separate
     * enums and nothing in this class converts one into the other. Adding a constant to one does
     * not extend the other.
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
     * Both fields are nullable and unconstrained, so an empty object validates.
     * maxBinNumberForAutomaticMode is not range-checked: zero or negative values pass.
     */
    public static class DateParamsSpec {
        @JsonSchemaDoc("Maximum number of bins used when mode is AUTOMATIC.")
        @Nullable public Integer maxBinNumberForAutomaticMode;
        @JsonSchemaDoc("Control how to display the timeline or regroup the dates. AUTOMATIC lets the system regroup automatically. YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE and SECOND keep the date in the timeline. HOUR_OF_DAY, DAY_OF_WEEK, DAY_OF_MONTH, MONTH_OF_YEAR, WEEK_OF_YEAR and QUARTER_OF_YEAR regroup values by that date part, ignoring the rest.")
        @Nullable public DateModeValue mode;
    }

    /**
     * Holds the settings for every binning mode side by side. Validation does not check that the
     * field matching the chosen mode is set, so FIXED_SIZE without binSize, or CUSTOM with no
     * customBinValues, still validates.
     */
    public static class NumParamsSpec {
        @JsonSchemaDoc("Binning mode for numerical dimensions.")
        public NumericalAxisParams.@Nullable BinningMode mode;
        @JsonSchemaDoc("What to display for empty bins.")
        public NumericalAxisParams.@Nullable EmptyBinsMode emptyBinsMode;
        @JsonSchemaDoc("Bin size to use when mode is FIXED_SIZE.")
        @Nullable public Double binSize;
        /**
         * No ordering, uniqueness or size check applies, so a list such as [0, 10, 5], a list with
         * duplicates, or an empty list all pass validation.
         */
        @JsonSchemaDoc("Custom bin boundaries to use when mode is CUSTOM.")
        @Nullable public List<Double> customBinValues;
        @JsonSchemaDoc("Number of bins to use when mode is FIXED_NB.")
        @Nullable public Integer nbBins;
        @JsonSchemaDoc("Whether to use nice rounded bounds for the bins.")
        @Nullable public Boolean niceBounds;
    }

    /**
     * Values for DimensionSortingSpec.type. Only AGGREGATION relies on measureIdx.
     */
    public enum SortingTypeValue {
        NATURAL,
        AGGREGATION,
        ORIGINAL
    }

    /**
     * type is the only required field. measureIdx is unbounded, so a negative index, or one past
     * the end of the chart's measure list, is not rejected here.
     */
    public static class DimensionSortingSpec {
        @JsonSchemaDoc("Determines the logic used to sequence dimension values. NATURAL sorts by the dimension natural order, AGGREGATION sorts by a measure result, ORIGINAL keeps the raw dataset order.")
        @NotNull public SortingTypeValue type;
        @JsonSchemaDoc("Measure index used when type is AGGREGATION.")
        @Nullable public Integer measureIdx;
        @JsonSchemaDoc("True if the sorting is ascending, false otherwise.")
        @Nullable public Boolean sortAscending;
    }

    public static class DimensionSpec {
        @JsonSchemaDoc("The column in the dataset that will be used on this dimension.")
        @NotNull public String column;
        /**
         * Typed as AxisDef.Type. ChartFilterSpec instead names its field columnType and uses the
         * narrower FilterColumnTypeValue, so values cannot be copied blindly between the two.
         */
        @JsonSchemaDoc("The type of the column. Use the field named `type`, not `columnType`.")
        @NotNull public AxisDef.Type type;
        @JsonSchemaDoc("If the dimension is a DATE, this controls how the timeline is regrouped or displayed.")
        @Valid @Nullable public DateParamsSpec dateParams;
        @JsonSchemaDoc("The numeric binning options when the dimension is numerical.")
        @Valid @Nullable public NumParamsSpec numParams;
        @JsonSchemaDoc("How this dimension should be sorted.")
        @Valid @Nullable public DimensionSortingSpec sort;
        /**
         * generateOthersCategory and maxValues are independent nullable fields; setting one
         * without the other still validates.
         */
        @JsonSchemaDoc("If true, regroup values after maxValues into an 'other' tick.")
        @Nullable public Boolean generateOthersCategory;
        /**
         * An unconstrained Integer, so zero or negative values pass validation unchanged.
         */
        @JsonSchemaDoc("The number of values that will be displayed according to the sort order.")
        @Nullable public Integer maxValues;
        @JsonSchemaDoc("Whether to force the 'other' category to be displayed last.")
        @Nullable public Boolean forceLastPositionOthers;
        @JsonSchemaDoc("How many ticks to display for binned dimensions.")
        public DimensionDef.@Nullable OneTickPerBin oneTickPerBin;
        @JsonSchemaDoc("The multiplier to apply on displayed values.")
        @Nullable public Multiplier multiplier;
        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable public Integer decimalPlaces;
        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable public DigitGrouping digitGrouping;
        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable public Boolean useParenthesesForNegativeValues;
        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable public Boolean shouldFormatInPercentage;
        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable public Boolean hideTrailingZeros;
        @JsonSchemaDoc("Prefix to apply on the displayed values.")
        @Nullable public String prefix;
        @JsonSchemaDoc("Suffix to apply on the displayed values.")
        @Nullable public String suffix;
        @JsonSchemaDoc("Formatting to apply on the displayed values.")
        @Valid @Nullable public TextFormattingSpec textFormatting;
        @JsonSchemaDoc("Optional display label for this dimension.")
        @Nullable public String displayLabel;
        @Nullable public String isA;
    }

    /**
     * Shared aggregated measure; MixMeasureSpec and UnaggregatedMeasureSpec extend it and inherit
     * every field and constraint. column, function and type are required. When function is CUSTOM
     * the formula belongs in customFunction, but no constraint enforces that pairing, so CUSTOM
     * with a null customFunction validates.
     */
    public static class MeasureSpec {
        @JsonSchemaDoc("The dataset column to aggregate. When function is CUSTOM, use a readable label for the custom aggregation.")
        @NotNull public String column;
        @JsonSchemaDoc("The aggregation to perform. Use CUSTOM only for a custom aggregation formula.")
        @NotNull public Aggregation.Function function;
        @JsonSchemaDoc("The type of the column. When function is CUSTOM, set this to CUSTOM.")
        @NotNull public AxisDef.Type type;
        @JsonSchemaDoc("Specifies which axis to display the measure on.")
        @Nullable public DisplayAxis displayAxis;
        @JsonSchemaDoc("Whether the measure is displayed.")
        @Nullable public Boolean displayed;
        @JsonSchemaDoc("Defines how the measure value should be computed or presented.")
        public Aggregation.@Nullable ComputeMode computeMode;
        /**
         * An index rather than a name. It is unbounded here and matters only for compute modes
         * that need a dimension.
         */
        @JsonSchemaDoc("The dimension index used by computeMode when needed.")
        @Nullable public Integer computeModeDim;
        @JsonSchemaDoc("The multiplier to apply on numbers.")
        @Nullable public Multiplier multiplier;
        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable public Integer decimalPlaces;
        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable public DigitGrouping digitGrouping;
        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable public Boolean useParenthesesForNegativeValues;
        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable public Boolean shouldFormatInPercentage;
        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable public Boolean hideTrailingZeros;
        @JsonSchemaDoc("Prefix to apply on the measure.")
        @Nullable public String prefix;
        @JsonSchemaDoc("Suffix to apply on the measure.")
        @Nullable public String suffix;
        @JsonSchemaDoc("Optional display label for this measure.")
        @Nullable public String displayLabel;
        @JsonSchemaDoc(CUSTOM_AGGREGATION_DOC)
        @Nullable public String customFunction;
        @JsonSchemaDoc("Formatting to apply on values.")
        @Valid @Nullable public TextFormattingSpec valueTextFormatting;
        @JsonSchemaDoc("Formatting to apply on labels.")
        @Valid @Nullable public TextFormattingSpec labelTextFormatting;
        @JsonSchemaDoc("Formatting options applied to values shown directly in the chart.")
        @Valid @Nullable public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
        @Nullable public String isA;
    }

    public static class MixMeasureSpec extends MeasureSpec {
        @JsonSchemaDoc("How to display the measure. column is equivalent to bar.")
        @Nullable public DisplayType displayType;
    }

    /**
     * isUnaggregated and uaComputeMode are independent nullable fields. A uaComputeMode set while
     * isUnaggregated is null or false still passes validation.
     */
    public static class UnaggregatedMeasureSpec extends MeasureSpec {
        @JsonSchemaDoc("If true, do not aggregate and use uaComputeMode to return the values.")
        @Nullable public Boolean isUnaggregated;
        @JsonSchemaDoc("When isUnaggregated is true, defines how to compute the returned values.")
        public Aggregation.@Nullable UnaggregatedComputeMode uaComputeMode;
    }

    /**
     * A standalone class, not a MeasureSpec subclass. It repeats the aggregation and
     * number-formatting fields, drops displayAxis, displayed and value formatting, and adds KPI
     * font and label settings. Changes made to MeasureSpec therefore do not reach it and must be
     * copied here by hand.
     */
    public static class KpiMeasureSpec {
        @JsonSchemaDoc("The dataset column to aggregate. When function is CUSTOM, use a readable label for the custom aggregation.")
        @NotNull public String column;
        @JsonSchemaDoc("The aggregation to perform. Use CUSTOM only for a custom aggregation formula.")
        @NotNull public Aggregation.Function function;
        @JsonSchemaDoc("The type of the column. When function is CUSTOM, set this to CUSTOM.")
        @NotNull public AxisDef.Type type;
        @JsonSchemaDoc("Defines how the measure value should be computed or presented.")
        public Aggregation.@Nullable ComputeMode computeMode;
        @JsonSchemaDoc("The dimension index used by computeMode when needed.")
        @Nullable public Integer computeModeDim;
        @JsonSchemaDoc("The multiplier to apply on numbers.")
        @Nullable public Multiplier multiplier;
        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable public Integer decimalPlaces;
        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable public DigitGrouping digitGrouping;
        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable public Boolean useParenthesesForNegativeValues;
        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable public Boolean shouldFormatInPercentage;
        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable public Boolean hideTrailingZeros;
        @JsonSchemaDoc("Prefix to apply on the measure.")
        @Nullable public String prefix;
        @JsonSchemaDoc("Suffix to apply on the measure.")
        @Nullable public String suffix;
        @JsonSchemaDoc("The label to use for the title.")
        @Nullable public String displayLabel;
        @JsonSchemaDoc(CUSTOM_AGGREGATION_DOC)
        @Nullable public String customFunction;
        @JsonSchemaDoc("Font size of the KPI value when fixed sizing is used.")
        @Nullable public Integer kpiValueFontSize;
        /**
         * The size fields are not required by constraint when their mode is chosen: FIXED with a
         * null kpiValueFontSize, or RESPONSIVE with a null responsiveTextAreaFill, both validate.
         */
        @JsonSchemaDoc("When FIXED use kpiValueFontSize, when RESPONSIVE use responsiveTextAreaFill.")
        @Nullable public MeasureFontSizeMode kpiValueFontSizeMode;
        @JsonSchemaDoc("Text alignment used when kpiValueFontSizeMode is FIXED.")
        @Nullable public KpiTextAlignValue kpiTextAlign;
        /**
         * labelFontSize applies regardless of kpiValueFontSizeMode, which controls only the
         * value's size.
         */
        @JsonSchemaDoc("Font size of the label.")
        @Nullable public Integer labelFontSize;
        @JsonSchemaDoc("Where to display the label.")
        @Nullable public KpiLabelPosition labelPosition;
        @JsonSchemaDoc("Define how to format the labels.")
        @Valid @Nullable public TextFormattingSpec labelTextFormatting;
        @JsonSchemaDoc("Used when kpiValueFontSizeMode is RESPONSIVE.")
        @Nullable public Integer responsiveTextAreaFill;
        @JsonSchemaDoc("Whether to display the label.")
        @Nullable public Boolean showDisplayLabel;
        @Nullable public String isA;
    }

    /**
     * Parallels KpiMeasureSpec: the same aggregation fields and font-size switch, but no text
     * alignment or label position, and with showValue and valueTextFormatting added.
     * GaugeChartSpec requires exactly one of these in its list.
     */
    public static class GaugeMeasureSpec {
        @JsonSchemaDoc("The dataset column to aggregate. When function is CUSTOM, use a readable label for the custom aggregation.")
        @NotNull public String column;
        @JsonSchemaDoc("The aggregation to perform. Use CUSTOM only for a custom aggregation formula.")
        @NotNull public Aggregation.Function function;
        @JsonSchemaDoc("The type of the column. When function is CUSTOM, set this to CUSTOM.")
        @NotNull public AxisDef.Type type;
        @JsonSchemaDoc("Defines how the measure value should be computed or presented.")
        public Aggregation.@Nullable ComputeMode computeMode;
        @JsonSchemaDoc("The dimension index used by computeMode when needed.")
        @Nullable public Integer computeModeDim;
        @JsonSchemaDoc("The multiplier to apply on numbers.")
        @Nullable public Multiplier multiplier;
        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable public Integer decimalPlaces;
        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable public DigitGrouping digitGrouping;
        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable public Boolean useParenthesesForNegativeValues;
        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable public Boolean shouldFormatInPercentage;
        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable public Boolean hideTrailingZeros;
        @JsonSchemaDoc("Prefix to apply on the measure.")
        @Nullable public String prefix;
        @JsonSchemaDoc("Suffix to apply on the measure.")
        @Nullable public String suffix;
        @JsonSchemaDoc("The label to use for the title.")
        @Nullable public String displayLabel;
        @JsonSchemaDoc(CUSTOM_AGGREGATION_DOC)
        @Nullable public String customFunction;
        @JsonSchemaDoc("Font size of the value when fixed sizing is used.")
        @Nullable public Integer kpiValueFontSize;
        @JsonSchemaDoc("When FIXED use kpiValueFontSize, when RESPONSIVE use responsiveTextAreaFill.")
        @Nullable public MeasureFontSizeMode kpiValueFontSizeMode;
        @JsonSchemaDoc("Font size of the label.")
        @Nullable public Integer labelFontSize;
        @JsonSchemaDoc("Define how to format the labels.")
        @Valid @Nullable public TextFormattingSpec labelTextFormatting;
        @JsonSchemaDoc("Used when kpiValueFontSizeMode is RESPONSIVE.")
        @Nullable public Integer responsiveTextAreaFill;
        @JsonSchemaDoc("Whether to display the label.")
        @Nullable public Boolean showDisplayLabel;
        @JsonSchemaDoc("Whether to display the value.")
        @Nullable public Boolean showValue;
        @JsonSchemaDoc("Formatting to apply on the displayed value.")
        @Valid @Nullable public TextFormattingSpec valueTextFormatting;
        @Nullable public String isA;
    }

    /**
     * Unaggregated axis used by the scatter specs. Unlike DimensionSpec, dateMode and sortBy are
     * free Strings rather than enums, so any text passes validation, and there is no nested
     * binning or sorting object.
     */
    public static class NADimensionSpec {
        @JsonSchemaDoc("The column in the dataset that will be used on this dimension.")
        @NotNull public String column;
        @JsonSchemaDoc("The type of the column.")
        @NotNull public AxisDef.Type type;
        /**
         * Only the flag is stored; nothing here checks that type is actually numerical when it is
         * true.
         */
        @JsonSchemaDoc("If true, treat a numeric column as alphanumeric.")
        @Nullable public Boolean treatAsAlphanum;
        @JsonSchemaDoc("Date mode used for date columns.")
        @Nullable public String dateMode;
        @JsonSchemaDoc("How values should be sorted.")
        @Nullable public String sortBy;
        @JsonSchemaDoc("Whether the sort is ascending.")
        @Nullable public Boolean sortAscending;
        @JsonSchemaDoc("The multiplier to apply on displayed values.")
        @Nullable public Multiplier multiplier;
        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable public Integer decimalPlaces;
        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable public DigitGrouping digitGrouping;
        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable public Boolean hideTrailingZeros;
        @JsonSchemaDoc("Prefix to apply on the label.")
        @Nullable public String prefix;
        @JsonSchemaDoc("Suffix to apply on the label.")
        @Nullable public String suffix;
        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable public Boolean useParenthesesForNegativeValues;
        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable public Boolean shouldFormatInPercentage;
        @Nullable public String isA;
    }

    public static class NADimensionPairSpec {
        @JsonSchemaDoc("Optional id for the pair. DSS can generate it if omitted.")
        @Nullable public String id;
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
     * Raw, unaggregated field used for geometry, color, size, shape, tooltip and boxplot values.
     * Only column and type are required. adminLevel is an unbounded Integer, and dateMode is a
     * free String as in NADimensionSpec.
     */
    public static class UnaggregatedSpec {
        @JsonSchemaDoc("The column name to use.")
        @NotNull public String column;
        @JsonSchemaDoc("The type of the column.")
        @NotNull public AxisDef.Type type;
        @JsonSchemaDoc("Administrative level to display, only used with administrative maps.")
        @Nullable public Integer adminLevel;
        @JsonSchemaDoc("Optional display label for this field.")
        @Nullable public String displayLabel;
        @JsonSchemaDoc("Date mode used for date columns.")
        @Nullable public String dateMode;
        @JsonSchemaDoc("If true, treat a numeric column as alphanumeric.")
        @Nullable public Boolean treatAsAlphanum;
        @JsonSchemaDoc("The multiplier to apply on numbers.")
        @Nullable public Multiplier multiplier;
        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable public Integer decimalPlaces;
        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable public DigitGrouping digitGrouping;
        @JsonSchemaDoc("Whether to hide trailing zeros in numeric formatting.")
        @Nullable public Boolean hideTrailingZeros;
        @JsonSchemaDoc("Prefix to apply on the label.")
        @Nullable public String prefix;
        @JsonSchemaDoc("Suffix to apply on the label.")
        @Nullable public String suffix;
        @JsonSchemaDoc("Whether to use parentheses for negative values.")
        @Nullable public Boolean useParenthesesForNegativeValues;
        @JsonSchemaDoc("Whether to format the values in percentage.")
        @Nullable public Boolean shouldFormatInPercentage;
        @Nullable public String isA;
    }

    /**
     * Adds only an optional aggregation function to the raw field. GeometryLayerSpec holds a list
     * of these.
     */
    public static class GeometrySpec extends UnaggregatedSpec {
        @JsonSchemaDoc("Optional aggregation function used for geometry layers.")
        public Aggregation.@Nullable Function aggregationFunction;
    }

    public static class GeometryLayerSpec {
        @JsonSchemaDoc("Geometry fields that define the layer.")
        @Valid
        @NotNull
        public List<GeometrySpec> geometry;
        @JsonSchemaDoc("Color options applied to the geometry layer.")
        @Valid @Nullable public SingleColorOptionsSpec colorOptions;
        @JsonSchemaDoc("Unaggregated fields used to color the geometry.")
        @Valid
        @Size(max = 1)
        @Nullable public List<UnaggregatedSpec> uaColor;
    }

    /**
     * Shared by many specs for fonts and backgrounds, with no field constrained. fontColor accepts
     * any string, hex or keyword alike, and backgroundColor is kept even when hasBackground is
     * false or null.
     */
    public static class TextFormattingSpec {
        @JsonSchemaDoc("The size of the font.")
        @Nullable public Integer fontSize;
        @JsonSchemaDoc("The hexadecimal code for the font color, or AUTO or MATCH_CHART_COLOR.")
        @Nullable public String fontColor;
        @JsonSchemaDoc("Whether to display a background.")
        @Nullable public Boolean hasBackground;
        @JsonSchemaDoc("The background color to use when hasBackground is true.")
        @Nullable public String backgroundColor;
    }

    /**
     * One nullable flag, so an empty object validates.
     */
    public static class TooltipOptionsSpec {
        @JsonSchemaDoc("Display or not the tooltips.")
        @Nullable public Boolean display;
    }

    /**
     * donutHoleSize is unbounded here. It belongs with the donut variant, which isVariantAllowed
     * accepts only for pie.
     */
    public static class PieOptionsSpec {
        @JsonSchemaDoc("The size of the donut hole.")
        @Nullable public Integer donutHoleSize;
    }

    /**
     * Root of the color-option family. Subclasses add one global color, a map keyed by legend or
     * value ids, or a map keyed by Sankey node ids. transparency is not range-checked, so values
     * outside 0 to 1 pass validation.
     */
    public static class ColorOptionsBaseSpec {
        @JsonSchemaDoc("Controls the opacity of the color as a float between 0 and 1. 0 means completely transparent")
        @Nullable public Double transparency;
    }

    public static class SingleColorOptionsSpec extends ColorOptionsBaseSpec {
        @JsonSchemaDoc("Single global color applied to the chart. Use hexadecimal.")
        @Nullable public String singleColor;
    }

    /**
     * Used by most aggregated chart specs, by treemap, radar and boxplots, and, within a SCALE
     * color group, by the pivot table.
     */
    public static class ColorOptionsSpec extends ColorOptionsBaseSpec {
        /**
         * Worked example of the key rule: two SUM measures on column Sales produce the keys
         * m_Sales_SUM_1 and m_Sales_SUM_2, one per duplicate. Keys are plain map entries with no
         * format check, so a misspelled key still validates.
         */
        @JsonSchemaDoc("Mapping of frontend color ids to custom hex colors. For measure legend entries use m_<column>_<aggregationFunction>_<duplicateIndex>, where duplicateIndex is 1-based among measures with the same column and aggregation function (example: {'m_Phone_COUNTD_1':'#FF0000'} for COUNTD on column Phone). For value entries use v_<value>; binned numeric groups use b_<min>_<max>.")
        @Nullable public Map<String, String> customColors;
    }

    /**
     * Keys pair a node value with its yDimension column, so a value appearing in two steps gets
     * two separate entries; for example, East in steps Region and Zone becomes East_Region and
     * East_Zone. Density2dChartSpec reuses this same type for its colors.
     */
    public static class SankeyColorOptionsSpec extends ColorOptionsBaseSpec {
        @JsonSchemaDoc("Mapping of Sankey node ids to custom hex colors. Keys must be '<node value>_<yDimension column>', because the same node value can appear in several Sankey steps. Example with yDimension columns Product, City, Region: {'Chocolate Chip_Product':'#211924', 'Boston_City':'#7EA0F9', 'East_Region':'#776A37'}.")
        @Nullable public Map<String, String> customColors;
    }

    /**
     * Base for value-label options. LinesValuesInChartDisplayOptionsSpec adds a placement and
     * PieValuesInChartDisplayOptionsSpec adds a pie toggle. spacing is unbounded.
     */
    public static class BaseValuesInChartDisplayOptionsSpec {
        @JsonSchemaDoc("Toggle value visibility. For pie and donut charts use displayPieLabelsOrValues instead.")
        @Nullable public Boolean displayValues;
        @JsonSchemaDoc("How values should be displayed in the chart.")
        public ChartDef.@Nullable ValuesDisplayMode displayMode;
        @JsonSchemaDoc("Strategy used when values overlap.")
        public ChartDef.@Nullable ValuesInChartOverlappingStrategy overlappingStrategy;
        @JsonSchemaDoc("Spacing between displayed values.")
        @Nullable public Integer spacing;
        @JsonSchemaDoc("Formatting to apply on the displayed values.")
        @Valid @Nullable public TextFormattingSpec textFormatting;
    }

    /**
     * Used by LinesChartSpec and StackedAreaChartSpec in place of the base type.
     */
    public static class LinesValuesInChartDisplayOptionsSpec extends BaseValuesInChartDisplayOptionsSpec {
        @JsonSchemaDoc("Where to place the displayed values.")
        public ChartDef.@Nullable ValuesInChartPlacementMode placementMode;
    }

    /**
     * Used only by PieChartSpec. displayValues is inherited alongside this flag, and validation
     * does not stop both from being set.
     */
    public static class PieValuesInChartDisplayOptionsSpec extends BaseValuesInChartDisplayOptionsSpec {
        @JsonSchemaDoc("Controls visibility of labels or values for pie and donut charts.")
        @Nullable public Boolean displayPieLabelsOrValues;
    }

    /**
     * Empty subclass with exactly the fields of SingleColorOptionsSpec. It gives the scatter,
     * scatter-matrix and scatter-map specs their own named type.
     */
    public static class ScatterColorOptionsSpec extends SingleColorOptionsSpec {}

    public enum EditModeValue {
        AUTO,
        MANUAL
    }

    public static class CustomExtentSpec {
        @JsonSchemaDoc("Set to MANUAL to define a manual extent, otherwise use AUTO.")
        @Nullable public EditModeValue editMode;
        @JsonSchemaDoc("Manual lower and upper bounds for the axis extent.")
        @Nullable public List<Double> manualExtent;
    }

    public enum AxisTicksConfigModeValue {
        NUMBER,
        INTERVAL
    }

    /**
     * number is a Double for both modes, so a tick count such as 5 and an interval such as 2.5
     * share one field. No check rejects a fractional count.
     */
    public static class AxisTicksConfigSpec {
        @JsonSchemaDoc("NUMBER uses a count of ticks, INTERVAL uses a fixed interval.")
        @Nullable public AxisTicksConfigModeValue mode;
        @JsonSchemaDoc("Tick count or interval value depending on mode.")
        @Nullable public Double number;
    }

    /**
     * Groups the number display settings that measure and dimension specs carry inline. It is used
     * for axis values, reference lines and gauge targets.
     */
    public static class NumberFormattingSpec {
        @JsonSchemaDoc("Number of decimals to display.")
        @Nullable public Integer decimalPlaces;
        @JsonSchemaDoc("How to group digits in numbers.")
        @Nullable public DigitGrouping digitGrouping;
        @JsonSchemaDoc("Whether to hide trailing zeros.")
        @Nullable public Boolean hideTrailingZeros;
        @JsonSchemaDoc("The multiplier to apply on number.")
        @Nullable public Multiplier multiplier;
        @JsonSchemaDoc("The prefix to put.")
        @Nullable public String prefix;
        @JsonSchemaDoc("Whether to format the value in percentage or not. It's just multiplying the value per 100.")
        @Nullable public Boolean shouldFormatInPercentage;
        @JsonSchemaDoc("The suffix to put.")
        @Nullable public String suffix;
        @JsonSchemaDoc("Whether to use parenthesis or not for negative values.")
        @Nullable public Boolean useParenthesesForNegativeValues;
    }

    public static class AxisValuesFormattingOptionsSpec {
        @JsonSchemaDoc("Formatting to apply on axis tick labels.")
        @Nullable public TextFormattingSpec axisTicksFormatting;
        @JsonSchemaDoc("Formatting to apply on axis numeric values.")
        @Nullable public NumberFormattingSpec numberFormatting;
    }

    /**
     * Two-value line style used by LineFormattingSpec. Radar outlines use the separate
     * LineStyleTypeValue, which names the plain style SOLID and adds DOTTED.
     */
    public enum LineTypeValue {
        DASHED,
        FILLED
    }

    /**
     * Shared by reference lines, gridlines, connected points, regression lines and gauge targets.
     * color takes any string and size is unbounded.
     */
    public static class LineFormattingSpec {
        @JsonSchemaDoc("Hexadecimal code of the color to use.")
        @Nullable public String color;
        @JsonSchemaDoc("Size of the line.")
        @Nullable public Integer size;
        @JsonSchemaDoc("Define the style of the line.")
        @Nullable public LineTypeValue type;
    }

    /**
     * Constant names are capitalised words, unlike the other enums here.
     * DynamicMeasureSpec.sourceType uses one of them to select which sibling field should be
     * filled.
     */
    public enum ValueTypeValue {
        @JsonSchemaDoc("Constant numerical value.") Constant,
        @JsonSchemaDoc("A displayed aggregation already present in the chart, where another aggregation is applied on top of its displayed values.") AggregatedColumn,
        @JsonSchemaDoc("A dataset column aggregated directly with the selected function.") DatasetColumn,
        @JsonSchemaDoc("A custom aggregation formula using DSS Formula syntax and lowercase aggregate functions.") CustomAggregation
    }

    /**
     * A column with its type, used on its own as the DatasetColumn source and extended by
     * DynamicValueSpec for AggregatedColumn.
     */
    public static class DynamicValueSourceSpec {
        @JsonSchemaDoc("Dataset column used as the source of the value.")
        @NotNull public String column;
        @JsonSchemaDoc("Type of the source column.")
        @NotNull public AxisDef.Type type;
    }

    /**
     * Adds the function of the displayed aggregation being referenced. percentile is nullable and
     * is not checked against function. ColorGroupBaseSpec.appliedColumns reuses this type to name
     * the measures a color rule targets.
     */
    public static class DynamicValueSpec extends DynamicValueSourceSpec {
        @JsonSchemaDoc("Aggregation function of the displayed aggregation being referenced.")
        @NotNull public Aggregation.Function function;
        @JsonSchemaDoc("Only valid when function is PERCENTILE.")
        @Nullable public Double percentile;
        @JsonSchemaDoc("Optional displayed type for the referenced value.")
        public AxisDef.@Nullable Type displayedType;
    }

    /**
     * All three fields are required. In MeasureSpec, by contrast, customFunction is optional, so
     * once this object is present, validation guarantees it carries a formula.
     */
    public static class DynamicCustomAggregationSpec {
        @JsonSchemaDoc("Readable label for the custom aggregation.")
        @NotNull public String column;
        @JsonSchemaDoc("Displayed type of the custom aggregation.")
        @NotNull public AxisDef.Type type;
        @JsonSchemaDoc(CUSTOM_AGGREGATION_DOC)
        @NotNull public String customFunction;
    }

    /**
     * A tagged union keyed by sourceType: one of aggregatedColumn, datasetColumn,
     * customAggregation or constantValue is meant to be filled, plus aggregation for the two
     * column sources. Only sourceType is required, so Constant with a null constantValue still
     * validates. ReferenceLineSpec, GaugeRangeSpec and GaugeTargetSpec extend it, and
     * GaugeOptionsSpec uses it directly for min and max.
     */
    public static class DynamicMeasureSpec {
        @JsonSchemaDoc("Source used to compute this configurable numeric value.")
        @NotNull public ValueTypeValue sourceType;
        @JsonSchemaDoc("Displayed aggregation to reference when sourceType is AggregatedColumn.")
        @Valid @Nullable public DynamicValueSpec aggregatedColumn;
        @JsonSchemaDoc("Dataset column to aggregate when sourceType is DatasetColumn.")
        @Valid @Nullable public DynamicValueSourceSpec datasetColumn;
        @JsonSchemaDoc("Custom aggregation formula source when sourceType is CustomAggregation.")
        @Valid @Nullable public DynamicCustomAggregationSpec customAggregation;
        @JsonSchemaDoc("Aggregation to apply. Required when sourceType is AggregatedColumn or DatasetColumn.")
        public Aggregation.@Nullable Function aggregation;
        @JsonSchemaDoc("Constant numeric value. Required when sourceType is Constant.")
        @Nullable public Double constantValue;
    }

    /**
     * Includes X_AXIS, which GridlinesAxisTypeValue lacks; the two enums are not interchangeable.
     */
    public enum ReferenceLineAxisValue {
        LEFT_Y_AXIS,
        RIGHT_Y_AXIS,
        X_AXIS,
        CUSTOM_Y_AXIS
    }

    /**
     * axisId is nullable even for CUSTOM_Y_AXIS. Validation does not require it when a custom axis
     * is chosen.
     */
    public static class ReferenceLineAxisInfoSpec {
        @JsonSchemaDoc("Axis on which the reference line will be applied.")
        @NotNull public ReferenceLineAxisValue type;
        @JsonSchemaDoc("Axis id, only useful for custom axes such as scatter multiple pairs.")
        @Nullable public String axisId;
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
        @Nullable public Boolean displayValue;
        @JsonSchemaDoc("Formatting to apply on the line.")
        @Valid @Nullable public LineFormattingSpec lineFormatting;
        @JsonSchemaDoc("Where to position the reference line label.")
        @Nullable public ReferenceLinePositionValue labelPosition;
        @JsonSchemaDoc("Define how to format the value.")
        @Valid @Nullable public TextFormattingSpec valueFormatting;
        @JsonSchemaDoc("Define how to format the numbers.")
        @Valid @Nullable public NumberFormattingSpec numberFormatting;
    }

    /**
     * Has LEFT_AND_RIGHT_Y_AXIS and no X_AXIS, unlike ReferenceLineAxisValue.
     */
    public enum GridlinesAxisTypeValue {
        LEFT_Y_AXIS,
        RIGHT_Y_AXIS,
        LEFT_AND_RIGHT_Y_AXIS,
        CUSTOM_Y_AXIS
    }

    public static class GridlinesAxisSpec {
        @JsonSchemaDoc("On which axis to display the gridline.")
        @NotNull public GridlinesAxisTypeValue type;
        @JsonSchemaDoc("Axis id when using a custom Y axis.")
        @Nullable public String axisId;
    }

    /**
     * One gridline setting. GridlinesOptionsSpec holds one of these for each direction, and both
     * are optional.
     */
    public static class GridlinesOptionSpec {
        @JsonSchemaDoc("Boolean to show or not the gridline.")
        @Nullable public Boolean show;
        @JsonSchemaDoc("Define the axis on which the gridline is displayed.")
        @Valid @Nullable public GridlinesAxisSpec displayAxis;
        @JsonSchemaDoc("Define the formatting to apply on the gridline.")
        @Valid @Nullable public LineFormattingSpec lineFormatting;
    }

    /**
     * vertical and horizontal are independent, so either can be configured without the other.
     */
    public static class GridlinesOptionsSpec {
        @JsonSchemaDoc("Options for the vertical grid line.")
        @Valid @Nullable public GridlinesOptionSpec vertical;
        @JsonSchemaDoc("Options for the horizontal grid line.")
        @Valid @Nullable public GridlinesOptionSpec horizontal;
    }

    /**
     * Shared axis settings. Charts hold one for X and a list for their Y axes. id links a Y-axis
     * entry to a scatter pair and is not checked against any pair.
     */
    public static class AxisFormattingOptionsSpec {
        @JsonSchemaDoc("Represent the title that will be displayed on the axis.")
        @Nullable public String axisTitle;
        @JsonSchemaDoc("Formatting to apply on the title.")
        @Valid @Nullable public TextFormattingSpec axisTitleFormatting;
        @JsonSchemaDoc("Formatting to apply on the values.")
        @Valid @Nullable public AxisValuesFormattingOptionsSpec axisValuesFormatting;
        @JsonSchemaDoc("If you need to manually adjust the visible zone.")
        @Valid @Nullable public CustomExtentSpec customExtent;
        @JsonSchemaDoc("Show or not the axis.")
        @Nullable public Boolean displayAxis;
        @JsonSchemaDoc("Only used for scatter_multiple_pairs, must match the NADimensionPair id.")
        @Nullable public String id;
        @JsonSchemaDoc("Whether to include zero in the axis extent.")
        @Nullable public Boolean includeZero;
        @JsonSchemaDoc("Whether to use a logarithmic scale. Leave unset unless the user explicitly asks for a logarithmic scale.")
        @Nullable public Boolean isLogScale;
        @JsonSchemaDoc("Show or not the axis title.")
        @Nullable public Boolean showAxisTitle;
        @JsonSchemaDoc("Axis tick configuration.")
        @Valid @Nullable public AxisTicksConfigSpec ticksConfig;
    }

    /**
     * NONE is a value of its own, distinct from leaving totalBarDisplayMode null.
     */
    public enum WaterfallTotalBarDisplayModeValue {
        LEFT,
        RIGHT,
        NONE
    }

    /**
     * Appears only on GroupedColumnsChartSpec, matching isVariantAllowed, which accepts waterfall
     * only for grouped_columns. Validation does not require the waterfall variant for these
     * options to be present.
     */
    public static class WaterfallOptionsSpec {
        @JsonSchemaDoc("Define where to display the total bar.")
        @Nullable public WaterfallTotalBarDisplayModeValue totalBarDisplayMode;
        @JsonSchemaDoc("Whether to use the standard semantic waterfall colors.")
        @Nullable public Boolean useSemanticWatertfallColors;
        @JsonSchemaDoc("Label to display for the total bar.")
        @Nullable public String totalBarLabel;
    }

    /**
     * Every mode reads its operands from ColorRuleSpec's String condition values, so numeric
     * comparisons such as GREATER_THAN receive their operand as text.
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
     * The field names are the exact camelCase keys the rule text tells callers to build, so
     * renaming either field changes the expected key.
     */
    public static class ColorRuleCustomColorSpec {
        @JsonSchemaDoc("Background hex color for key customBackgroundColor.")
        @Nullable public String customBackgroundColor;
        @JsonSchemaDoc("Font hex color for key customFontColor.")
        @Nullable public String customFontColor;
    }

    public static class ColorRuleSimpleColorOptionsSpec {
        @JsonSchemaDoc("Custom colors to apply when the rule matches. Build the object with these exact camelCase keys: customBackgroundColor and customFontColor (for example {\"customBackgroundColor\":\"#668DBB\",\"customFontColor\":\"#FFFFFF\"}).")
        @Nullable public ColorRuleCustomColorSpec customColors;
    }

    public static class ColorRuleSpec {
        @JsonSchemaDoc("How colors are applied.")
        public ColorRuleModeValue mode;
        @JsonSchemaDoc("Always use color-rule__custom for custom rules.")
        @Nullable public String styleClass;
        @JsonSchemaDoc("Color configuration applied by this rule.")
        @Nullable public ColorRuleSimpleColorOptionsSpec colorOptions;
        @JsonSchemaDoc("First condition value used by the rule.")
        @Nullable public String conditionValue1;
        @JsonSchemaDoc("Second condition value used by the rule when needed.")
        @Nullable public String conditionValue2;
    }

    /**
     * Chosen once per pivot table, while ColorGroupModeValue is chosen per color group.
     */
    public enum ColorModeValue {
        UNIQUE_SCALE,
        COLOR_GROUPS
    }

    public enum ColorGroupModeValue {
        SCALE,
        RULES
    }

    /**
     * Common part of a color group: the rules, the measures they apply to, and a reference
     * measure. Every list is nullable and unbounded. ColorGroupSpec adds a mode and scale colors;
     * KpiColorGroupSpec adds only a mode.
     */
    public static class ColorGroupBaseSpec {
        @JsonSchemaDoc("Rules applied to the group when using RULES mode.")
        @Valid @Nullable public List<ColorRuleSpec> rules;
        @JsonSchemaDoc("Columns representing the measures in the definition that these rules apply to.")
        @Valid @Nullable public List<DynamicValueSpec> appliedColumns;
        @JsonSchemaDoc("Measure used as reference for coloring.")
        @Valid @Nullable public List<MeasureSpec> colorMeasure;
    }

    public static class ColorGroupSpec extends ColorGroupBaseSpec {
        @JsonSchemaDoc("Use SCALE for palette-based coloring or RULES for condition-based coloring.")
        @Nullable public ColorGroupModeValue colorGroupMode;
        @JsonSchemaDoc("Only used in SCALE mode.")
        @Nullable public ColorOptionsSpec colorOptions;
    }

    /**
     * colorGroupMode uses the shared enum, so SCALE can still be sent; only the attached text
     * steers callers to RULES.
     */
    public static class KpiColorGroupSpec extends ColorGroupBaseSpec {
        @JsonSchemaDoc("KPI color groups always use RULES mode.")
        @Nullable public ColorGroupModeValue colorGroupMode;
    }

    public enum PivotTableMeasureDisplayModeValue {
        ROWS,
        COLUMNS
    }

    /**
     * Subtotal flags per axis. PivotTableDisplayGrandTotalsSpec has the same two fields for grand
     * totals.
     */
    public static class PivotTableDisplaySubTotalsSpec {
        @JsonSchemaDoc("Display row subtotals.")
        @Nullable public Boolean rows;
        @JsonSchemaDoc("Display column subtotals.")
        @Nullable public Boolean columns;
    }

    public static class PivotTableDisplayGrandTotalsSpec {
        @JsonSchemaDoc("Display row grand totals.")
        @Nullable public Boolean rows;
        @JsonSchemaDoc("Display column grand totals.")
        @Nullable public Boolean columns;
    }

    /**
     * Subtotals and grand totals are separate nested objects, each with independent rows and
     * columns flags.
     */
    public static class PivotTableDisplayTotalsSpec {
        @JsonSchemaDoc("Define on which axis to display subtotals.")
        @Valid @Nullable public PivotTableDisplaySubTotalsSpec subTotals;
        @JsonSchemaDoc("Define on which axis to display grand totals.")
        @Valid @Nullable public PivotTableDisplayGrandTotalsSpec grandTotal;
    }

    /**
     * Row and column header settings are mirrored pairs. Each show flag is separate from its
     * formatting, so formatting may be set while the headers themselves are hidden.
     */
    public static class PivotTableFormattingSpec {
        @JsonSchemaDoc("Show or not the values of row dimensions.")
        @Nullable public Boolean showRowHeaders;
        @JsonSchemaDoc("Show or not the row dimension names.")
        @Nullable public Boolean showRowMainHeaders;
        @JsonSchemaDoc("Formatting to apply on the row dimension names.")
        @Valid @Nullable public TextFormattingSpec rowMainHeaders;
        @JsonSchemaDoc("Formatting to apply on the row dimension values.")
        @Valid @Nullable public TextFormattingSpec rowSubheaders;
        @JsonSchemaDoc("Always keep the row headers visible when scrolling.")
        @Nullable public Boolean freezeRowHeaders;
        @JsonSchemaDoc("Show or not the values of column dimensions.")
        @Nullable public Boolean showColumnHeaders;
        @JsonSchemaDoc("Show or not the column dimension names.")
        @Nullable public Boolean showColumnMainHeaders;
        @JsonSchemaDoc("Formatting to apply on the column dimension names.")
        @Valid @Nullable public TextFormattingSpec columnMainHeaders;
        @JsonSchemaDoc("Formatting to apply on the column dimension values.")
        @Valid @Nullable public TextFormattingSpec columnSubheaders;
        @JsonSchemaDoc("Formatting to apply on the values.")
        @Valid @Nullable public TextFormattingSpec values;
    }

    /**
     * Whole-table options. The expand defaults for rows and columns are separate nullable flags.
     */
    public static class PivotTableOptionsSpec {
        @JsonSchemaDoc("Replace empty values by 0 or NA.")
        @Nullable public Boolean displayEmptyValues;
        @JsonSchemaDoc("Display or not the pivot sidebar.")
        @Nullable public Boolean showSidebar;
        @JsonSchemaDoc("Whether to display measures on rows or columns.")
        @Nullable public PivotTableMeasureDisplayModeValue measureDisplayMode;
        @JsonSchemaDoc("Control the options to display totals.")
        @Valid @Nullable public PivotTableDisplayTotalsSpec displayTotals;
        @JsonSchemaDoc("Formatting to apply on the table.")
        @Valid @Nullable public PivotTableFormattingSpec tableFormatting;
        @JsonSchemaDoc("Default expand state of rows.")
        @Nullable public Boolean areRowsExpandedByDefault;
        @JsonSchemaDoc("Default expand state of columns.")
        @Nullable public Boolean areColumnExpandedByDefault;
    }

    public enum SplitByValue {
        COLOR,
        SHAPE
    }

    /**
     * splitBy only matters when points are split by color or shape. Validation does not tie it to
     * enabled.
     */
    public static class ConnectPointsOptionsSpec {
        @JsonSchemaDoc("Connect the points with a line.")
        @Nullable public Boolean enabled;
        @JsonSchemaDoc("Formatting applied to the connecting line.")
        @Valid @Nullable public LineFormattingSpec lineFormatting;
        @JsonSchemaDoc("When points are split, connect by COLOR or SHAPE.")
        @Nullable public SplitByValue splitBy;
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
     * show, displayFormula and type are independent. A type set while show is false still
     * validates.
     */
    public static class RegressionSpec {
        @JsonSchemaDoc("Show or hide the regression line.")
        @Nullable public Boolean show;
        @JsonSchemaDoc("Display the formula of the regression.")
        @Nullable public Boolean displayFormula;
        @JsonSchemaDoc("Type of regression to compute.")
        @Nullable public RegressionTypeValue type;
        @JsonSchemaDoc("Where to position the regression label.")
        @Nullable public RegressionLinePositionValue labelPosition;
        @JsonSchemaDoc("Formatting applied to the regression line.")
        @Valid @Nullable public LineFormattingSpec lineFormatting;
        @JsonSchemaDoc("Formatting applied to the regression label.")
        @Valid @Nullable public TextFormattingSpec textFormatting;
    }

    /**
     * numberOfRecords is an unbounded Integer, so zero or negative limits are not rejected here.
     */
    public static class ScatterOptionsSpec {
        @JsonSchemaDoc("Force axes to use the same scales when both axes have the same type.")
        @Nullable public Boolean equalScales;
        @JsonSchemaDoc("Show the y=x identity line when both axes have the same type.")
        @Nullable public Boolean identityLine;
        @JsonSchemaDoc("Connect the points with a line.")
        @Valid @Nullable public ConnectPointsOptionsSpec connectPoints;
        @JsonSchemaDoc("Special options to degrade quality to optimize rendering.")
        @Nullable public Boolean optimizeRendering;
        @JsonSchemaDoc("Options to configure the line that shows the trend in the data.")
        @Valid @Nullable public RegressionSpec regression;
        @JsonSchemaDoc("Max number of points to retrieve.")
        @Nullable public Integer numberOfRecords;
    }

    /**
     * tilesLayer is a free String, so any layer name passes validation.
     */
    public static class MapOptionsSpec {
        @JsonSchemaDoc("Which map background to use, for example cartodb-dark or cartodb-positron.")
        @Nullable public String tilesLayer;
        @JsonSchemaDoc("Whether to lock the square grid on maps that support it.")
        @Nullable public Boolean lockSquareGrid;
    }

    /**
     * Cell sizes in degrees with no range check; zero or negative sizes pass validation.
     */
    public static class MapGridOptionsSpec {
        @JsonSchemaDoc("Longitude size of each grid cell in degrees.")
        @Nullable public Double gridLonDeg;
        @JsonSchemaDoc("Latitude size of each grid cell in degrees.")
        @Nullable public Double gridLatDeg;
    }

    public enum PolygonSourcesValue {
        MEASURES,
        DIMENSIONS
    }

    public enum LineStyleTypeValue {
        SOLID,
        DASHED,
        DOTTED
    }

    public static class RadarLineStyleSpec {
        @JsonSchemaDoc("Width of the polygon line.")
        @Nullable public Double width;
        @JsonSchemaDoc("Style of the polygon line.")
        @Nullable public LineStyleTypeValue type;
    }

    /**
     * polygonsSource chooses whether the polygons come from dimensions or from measures. filled
     * and lineStyle apply either way.
     */
    public static class RadarOptionsSpec {
        @JsonSchemaDoc("If the polygon is filled or not.")
        @Nullable public Boolean filled;
        @JsonSchemaDoc("Whether to use dimensions or measures for the polygons.")
        @Nullable public PolygonSourcesValue polygonsSource;
        @JsonSchemaDoc("Polygon line style.")
        @Valid @Nullable public RadarLineStyleSpec lineStyle;
    }

    public enum BubbleShapeValue {
        EMPTY_CIRCLE,
        FILLED_CIRCLE
    }

    /**
     * defaultRadius is unbounded.
     */
    public static class BubblesOptionsSpec {
        @JsonSchemaDoc("Default radius of bubbles.")
        @Nullable public Integer defaultRadius;
        @JsonSchemaDoc("Default bubble shape.")
        @Nullable public BubbleShapeValue singleShape;
    }

    public enum LinkColorVariantValue {
        SOURCE,
        GRADIENT,
        TARGET
    }

    /**
     * curveness is not range-checked, so values outside 0 to 1 pass validation.
     */
    public static class SankeyOptionsSpec {
        @JsonSchemaDoc("Curveness of the sankey links between 0 and 1.")
        @Nullable public Double curveness;
        @JsonSchemaDoc("Define how the links will be colored.")
        @Nullable public LinkColorVariantValue linkColorVariant;
        @JsonSchemaDoc("Formatting to apply on the node labels.")
        @Valid @Nullable public TextFormattingSpec nodeLabelFormatting;
    }

    /**
     * thickness is unbounded. customRanges is the switch that GaugeOptionsSpec.ranges refers to,
     * but the two are not linked by any constraint.
     */
    public static class GaugeAxisSpec {
        @JsonSchemaDoc("Tick configuration of the gauge axis.")
        @Valid @Nullable public AxisTicksConfigSpec ticksConfig;
        @JsonSchemaDoc("Formatting applied to gauge axis values.")
        @Valid @Nullable public AxisValuesFormattingOptionsSpec axisValuesFormatting;
        @JsonSchemaDoc("Axis thickness in percentage, where 100 is a filled circle.")
        @Nullable public Double thickness;
        @JsonSchemaDoc("Whether to use ranges to color the axis.")
        @Nullable public Boolean customRanges;
    }

    /**
     * A gauge range built on the shared dynamic value source, with a free-string color.
     */
    public static class GaugeRangeSpec extends DynamicMeasureSpec {
        @JsonSchemaDoc("Hexadecimal color used for the range.")
        @Nullable public String color;
    }

    /**
     * A gauge target line. Its value comes from the inherited dynamic source, and its formatting
     * follows ReferenceLineSpec's pattern.
     */
    public static class GaugeTargetSpec extends DynamicMeasureSpec {
        @JsonSchemaDoc("Formatting to apply on the target number.")
        @Valid @Nullable public NumberFormattingSpec numberFormatting;
        @JsonSchemaDoc("Formatting to apply on the target line.")
        @Valid @Nullable public LineFormattingSpec lineFormatting;
        @JsonSchemaDoc("Whether to display the target value.")
        @Nullable public Boolean displayValue;
        @JsonSchemaDoc("Formatting for the target value when displayValue is true.")
        @Valid @Nullable public TextFormattingSpec valueFormatting;
    }

    /**
     * min and max are full dynamic values, so a bound can be a constant, a column aggregation or a
     * custom formula. targets and ranges are unbounded lists validated element by element.
     */
    public static class GaugeOptionsSpec {
        @JsonSchemaDoc("Minimum of the gauge.")
        @Valid @Nullable public DynamicMeasureSpec min;
        @JsonSchemaDoc("Maximum of the gauge.")
        @Valid @Nullable public DynamicMeasureSpec max;
        @JsonSchemaDoc("List of target/reference line objects on the gauge axis.")
        @Valid @Nullable public List<GaugeTargetSpec> targets;
        @JsonSchemaDoc("Ranges used to define axis colors when axis.customRanges is true.")
        @Valid @Nullable public List<GaugeRangeSpec> ranges;
        @JsonSchemaDoc("Gauge axis configuration.")
        @Valid @Nullable public GaugeAxisSpec axis;
    }

    /**
     * Three column types for filters. ChartFilterSpec.columnType uses this rather than
     * AxisDef.Type.
     */
    public enum FilterColumnTypeValue {
        ALPHANUM,
        NUMERICAL,
        DATE
    }

    /**
     * Filter family. AGGREGATION_FILTER is the one that expects
     * ChartFilterSpec.aggregationFilterOptions.
     */
    public enum FilterTypeValue {
        ALPHANUM,
        DATE_FACET,
        NUMERICAL_FACET,
        @JsonSchemaDoc("Use when filtering chart data based on aggregated values, such as sum, average, count, top N, or least N. Do not use for raw column facet filters.") AGGREGATION_FILTER
    }

    public enum FilterSelectionTypeValue {
        CUSTOM,
        RANGE_OF_VALUES,
        MULTI_SELECT
    }

    /**
     * A single constant, so facetSorting can only be NATURAL_ORDER_ASC or null.
     */
    public enum FacetSortingValue {
        NATURAL_ORDER_ASC
    }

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
     * Includes INDIVIDUAL, which DateModeValue lacks, and has no MONTH, WEEK or DAY constants.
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

    public enum DateFilterTypeValue {
        RANGE,
        RELATIVE,
        PART
    }

    public static class AlphanumCustomOptionsSpec {
        @JsonSchemaDoc("Matching mode used for text filtering.")
        @Nullable public MatchingModeValue matchingMode;
        @JsonSchemaDoc("Normalization mode used for text filtering.")
        @Nullable public NormalizationModeValue normalizationMode;
    }

    /**
     * The time unit comes from ChartFilterSpec.dateFilterPart. last and next are unbounded
     * Integers, and nothing requires either one.
     */
    public static class DateRelativeOptionSpec {
        @JsonSchemaDoc("Number of completed time units before today to include.")
        @Nullable public Integer last;
        @JsonSchemaDoc("Number of completed time units after today to include.")
        @Nullable public Integer next;
        @JsonSchemaDoc("Whether the range should end at the present moment.")
        @Nullable public Boolean isUntilNow;
        @JsonSchemaDoc("Whether the current time unit of today should be included.")
        @Nullable public Boolean containsCurrentDatePart;
    }

    /**
     * column is the one nullable column field among the aggregation specs in this class, which
     * lets COUNT of records be expressed. type and function stay required.
     */
    public static class AggregationFilterAggregationSpec {
        @JsonSchemaDoc("Column to aggregate. Leave null only for COUNT of records. When function is CUSTOM, use a readable label for the custom aggregation.")
        @Nullable public String column;
        @JsonSchemaDoc("Type of the aggregated column. When function is CUSTOM, set this to CUSTOM.")
        @NotNull public AxisDef.Type type;
        @JsonSchemaDoc("Aggregation function used by the filter. Use CUSTOM only for a custom aggregation formula.")
        @NotNull public Aggregation.Function function;
        @JsonSchemaDoc(CUSTOM_AGGREGATION_DOC)
        @Nullable public String customFunction;
        @JsonSchemaDoc("How the aggregation value is computed or presented.")
        public Aggregation.@Nullable ComputeMode computeMode;
        @JsonSchemaDoc("Dimension index used by computeMode when needed.")
        @Nullable public Integer computeModeDim;
        @JsonSchemaDoc("Percentile value, only when function is PERCENTILE.")
        @Nullable public Double percentile;
    }

    /**
     * Both lists hold axis indexes with no bound, ordering or uniqueness check. rankingAxisIdx is
     * likewise unbounded.
     */
    public static class AggregationFilterAxesDefSpec {
        @JsonSchemaDoc("Axis indexes constrained by CONSTRAINT mode. Use [] to filter each aggregated cell independently.")
        @Nullable public List<Integer> constraintAxisIndexes;
        @JsonSchemaDoc("Axis index used to rank values in TOP_LEAST mode.")
        @Nullable public Integer rankingAxisIdx;
        @JsonSchemaDoc("Axis indexes used to partition rankings in TOP_LEAST mode. Use null or [] for a global ranking.")
        @Nullable public List<Integer> partitionAxisIndexes;
    }

    /**
     * operator and both values are nullable. The requirements stated for value1 and value2 are not
     * enforced by any constraint.
     */
    public static class AggregationConstraintExpressionSpec {
        @JsonSchemaDoc("Comparison operator applied to the aggregated value.")
        public ChartFilter.@Nullable AggregationConstraintOperator operator;
        @JsonSchemaDoc("First comparison value. Required for operators other than DEFINED and NOT_DEFINED.")
        @Nullable public Double value1;
        @JsonSchemaDoc("Second comparison value. Required for BETWEEN and NOT_BETWEEN.")
        @Nullable public Double value2;
    }

    /**
     * limit is required but unbounded, so zero or negative limits pass validation.
     */
    public static class AggregationTopLeastSpec {
        @JsonSchemaDoc("Whether to keep the highest or lowest aggregated values.")
        @NotNull public ChartFilter.AggregationTopLeastType type;
        @JsonSchemaDoc("Number of ranked values to keep.")
        @NotNull public Integer limit;
    }

    public static class AggregationFilterOptionsSpec {
        @JsonSchemaDoc("Aggregation filter mode: CONSTRAINT filters by comparisons, TOP_LEAST keeps top or least aggregated values.")
        public ChartFilter.@Nullable AggregationFilterMode mode;
        @JsonSchemaDoc("Aggregation whose result is filtered.")
        @Valid
        @NotNull
        public AggregationFilterAggregationSpec aggregation;
        @JsonSchemaDoc("Axes used by the aggregation filter.")
        @Valid @Nullable public AggregationFilterAxesDefSpec axesDef;
        @JsonSchemaDoc("Constraint expressions used when mode is CONSTRAINT.")
        @Valid @Nullable public List<AggregationConstraintExpressionSpec> constraints;
        @JsonSchemaDoc("Top/least ranking options used when mode is TOP_LEAST.")
        @Valid @Nullable public AggregationTopLeastSpec topLeast;
    }

    public static class ChartFilterSpec {
        @JsonSchemaDoc("The column name to be used to filter.")
        @NotNull public String column;
        @JsonSchemaDoc("The filter column type. Use `columnType` here, not `type`.")
        @NotNull public FilterColumnTypeValue columnType;
        @JsonSchemaDoc("If the filter is active or not.")
        @Nullable public Boolean active;
        @JsonSchemaDoc("The custom name we want to set for the filter.")
        @Nullable public String label;
        @Nullable public String isA;
        @JsonSchemaDoc("Filter family for this filter.")
        @Nullable public FilterTypeValue filterType;
        @JsonSchemaDoc("How the filter selects values.")
        @Nullable public FilterSelectionTypeValue filterSelectionType;
        /**
         * Maps each value to a flag. Keys are plain strings, even for numeric or date columns.
         */
        @JsonSchemaDoc("List the values to keep.")
        @Nullable public Map<String, Boolean> selectedValues;
        @JsonSchemaDoc("If true, values not explicitly selected are excluded.")
        @Nullable public Boolean excludeOtherValues;
        @JsonSchemaDoc("Custom options for alphanumeric filters.")
        @Valid @Nullable public AlphanumCustomOptionsSpec customOptions;
        @JsonSchemaDoc("Natural sorting used for date facet filters.")
        @Nullable public FacetSortingValue facetSorting;
        @JsonSchemaDoc("If dateFilterType is RELATIVE or PART, define the time unit.")
        @Nullable public DateFilterPartValue dateFilterPart;
        @JsonSchemaDoc("Use RELATIVE for current-date-relative filters, RANGE for specific date ranges, PART for date-part selection.")
        @Nullable public DateFilterTypeValue dateFilterType;
        @JsonSchemaDoc("Relative date options when dateFilterType is RELATIVE.")
        @Valid @Nullable public DateRelativeOptionSpec dateFilterOption;
        /**
         * Bounds are Strings for numeric and date filters alike, so 10 and 2.5 travel as text. No
         * check compares minValue against maxValue.
         */
        @JsonSchemaDoc("Lower boundary value for filtering.")
        @Nullable public String minValue;
        @JsonSchemaDoc("Upper boundary value for filtering.")
        @Nullable public String maxValue;
        /**
         * A free String; the timezone name is not checked here.
         */
        @JsonSchemaDoc("IANA timezone name used to interpret date values.")
        @Nullable public String timezone;
        @JsonSchemaDoc("Aggregation filter configuration. Required when filterType is AGGREGATION_FILTER.")
        @Valid @Nullable public AggregationFilterOptionsSpec aggregationFilterOptions;
    }

    /**
     * Shared by KpiMeasureSpec and GaugeMeasureSpec to choose between fixed and responsive value
     * sizing.
     */
    public enum MeasureFontSizeMode {
        RESPONSIVE,
        FIXED
    }

    public enum KpiTextAlignValue {
        LEFT,
        RIGHT,
        CENTER
    }

    public enum KpiLabelPosition {
        TOP,
        BOTTOM
    }

    private static abstract class BaseChartSpec {
        @JsonSchemaDoc("Concise, descriptive chart name based on the selected dimensions and measures.")
        @NotBlank public String name;
        @JsonSchemaDoc("Optional chart filters.")
        @Valid @Nullable public List<ChartFilterSpec> filters;
        @JsonSchemaDoc("Describe the action that you have performed")
        @Nullable public String message;
    }

    /**
     * Adds legend placement and formatting. Charts that extend BaseChartSpec directly, such as
     * pivot, KPI, gauge, Sankey and density specs, have no legend fields.
     */
    private static abstract class LegendChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("Where to put the legends.")
        @Nullable public LegendPlacementValue legendPlacement;
        @JsonSchemaDoc("How to format the legends.")
        @Valid @Nullable public TextFormattingSpec legendFormatting;
    }

    /**
     * Shared shape for the six bar, line and area specs: exactly one primary dimension, at most
     * one each of secondary, facet and animation dimension, plus axes, reference lines, tooltips
     * and colors. Each subclass declares its own genericMeasures, so the element type can differ;
     * only the mixed chart uses MixMeasureSpec.
     */
    private static abstract class StandardAggregationChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("Primary aggregation dimension.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<DimensionSpec> genericDimension0;
        @JsonSchemaDoc("Secondary grouping dimension.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> genericDimension1;
        @JsonSchemaDoc("Create one subchart for each value in this dimension.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> facetDimension;
        @JsonSchemaDoc("Create an animation with one frame per value in this dimension.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> animationDimension;
        @JsonSchemaDoc("Reference lines used as comparison or context.")
        @Valid @Nullable public List<ReferenceLineSpec> referenceLines;
        @JsonSchemaDoc("Extra measures shown in the tooltip.")
        @Valid @Nullable public List<MeasureSpec> tooltipMeasures;
        @JsonSchemaDoc("Options for the tooltips.")
        @Valid @Nullable public TooltipOptionsSpec tooltipOptions;
        @JsonSchemaDoc("Formatting to apply on the X axis.")
        @Valid @Nullable public AxisFormattingOptionsSpec xAxisFormatting;
        @JsonSchemaDoc("Formatting to apply on the Y axes.")
        @Valid @Nullable public List<AxisFormattingOptionsSpec> yAxesFormatting;
        @JsonSchemaDoc("Options for vertical and horizontal grid lines.")
        @Valid @Nullable public GridlinesOptionsSpec gridlinesOptions;
        @JsonSchemaDoc("Color options applied to measures or dimension values.")
        @Valid @Nullable public ColorOptionsSpec colorOptions;
    }

    public static final class MultiColumnsLinesChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MixMeasureSpec> genericMeasures;
        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Nullable public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
        @JsonSchemaDoc("Represent line smoothing.")
        @Nullable public Boolean smoothing;
        @JsonSchemaDoc("Represent the width of the line.")
        @Nullable public Integer strokeWidth;
    }

    /**
     * The only chart spec with waterfallOptions, which pairs with the waterfall variant allowed
     * for grouped_columns.
     */
    public static final class GroupedColumnsChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;
        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Nullable public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
        @JsonSchemaDoc("Waterfall related options, mainly where to place the total.")
        @Nullable public WaterfallOptionsSpec waterfallOptions;
    }

    public static final class StackedColumnsChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;
        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Nullable public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
    }

    public static final class StackedBarsChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;
        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Nullable public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
    }

    /**
     * Uses the lines-specific value options with placementMode; the column and bar specs use the
     * base type.
     */
    public static final class LinesChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;
        @JsonSchemaDoc("Will be used to define where to display the label.")
        @Nullable public LinesValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
        @JsonSchemaDoc("Represent line smoothing.")
        @Nullable public Boolean smoothing;
        @JsonSchemaDoc("Represent the width of the line.")
        @Nullable public Integer strokeWidth;
    }

    public static final class StackedAreaChartSpec extends StandardAggregationChartSpec {
        @JsonSchemaDoc("Measures to aggregate and display.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;
        @JsonSchemaDoc("Will be used to define where to display the label.")
        @Nullable public LinesValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
        @JsonSchemaDoc("Represent line smoothing.")
        @Nullable public Boolean smoothing;
        @JsonSchemaDoc("Represent the width of the line.")
        @Nullable public Integer strokeWidth;
    }

    /**
     * Extends LegendChartSpec directly rather than the standard aggregation base. It takes exactly
     * one slice dimension and exactly one measure, with no secondary dimension, axes or reference
     * lines.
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
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> facetDimension;
        @JsonSchemaDoc("Create an animation with one frame per value in this dimension.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> animationDimension;
        @JsonSchemaDoc("Extra measures shown in the tooltip.")
        @Valid @Nullable public List<MeasureSpec> tooltipMeasures;
        @JsonSchemaDoc("Options for the tooltips.")
        @Valid @Nullable public TooltipOptionsSpec tooltipOptions;
        @JsonSchemaDoc("Options specific to pie and donut charts, including donut hole size.")
        @Valid @Nullable public PieOptionsSpec pieOptions;
        @JsonSchemaDoc("Will be used to define where to display the label.")
        @Valid @Nullable public PieValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
        @JsonSchemaDoc("Colors used to paint the sections.")
        @Valid @Nullable public ColorOptionsSpec colorOptions;
    }

    /**
     * Both dimension lists are nullable and unbounded, so a table with only measures, or with
     * several nested row dimensions, validates. colorMode, colorGroups and colorMeasure are
     * independent fields that no constraint ties together.
     */
    public static final class PivotTableChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("Dimensions displayed on columns.")
        @Valid @Nullable public List<DimensionSpec> xDimension;
        @JsonSchemaDoc("Dimensions displayed on rows.")
        @Valid @Nullable public List<DimensionSpec> yDimension;
        @JsonSchemaDoc("Measures displayed in the pivot table.")
        @Valid
        @NotNull
        public List<MeasureSpec> genericMeasures;
        @JsonSchemaDoc("Options specific to pivot table rendering.")
        @Valid @Nullable public PivotTableOptionsSpec pivotTableOptions;
        @JsonSchemaDoc("Options for the tooltips.")
        @Valid @Nullable public TooltipOptionsSpec tooltipOptions;
        @JsonSchemaDoc("How colors are applied in the pivot table.")
        @Nullable public ColorModeValue colorMode;
        @JsonSchemaDoc("Rules used to color the chart.")
        @Valid @Nullable public List<ColorGroupSpec> colorGroups;
        @JsonSchemaDoc("Measure used to drive colorization.")
        @Valid @Nullable public List<MeasureSpec> colorMeasure;
    }

    /**
     * Adds tooltips, axes and gridlines to the legend base for the XY-style specs.
     */
    private static abstract class XYChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("Options for the tooltips.")
        @Valid @Nullable public TooltipOptionsSpec tooltipOptions;
        @JsonSchemaDoc("Formatting to apply on the X axis.")
        @Valid @Nullable public AxisFormattingOptionsSpec xAxisFormatting;
        @JsonSchemaDoc("Formatting to apply on the Y axes.")
        @Valid @Nullable public List<AxisFormattingOptionsSpec> yAxesFormatting;
        @JsonSchemaDoc("Options for vertical and horizontal grid lines.")
        @Valid @Nullable public GridlinesOptionsSpec gridlinesOptions;
    }

    /**
     * Built from unaggregated parts: NADimensionSpec axes, each exactly one, and UnaggregatedSpec
     * color, size and shape fields, each absent or exactly one.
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
        @Valid @Size(max = 1) @Nullable public List<UnaggregatedSpec> uaColor;
        @JsonSchemaDoc("To define the size based on the value.")
        @Valid @Size(max = 1) @Nullable public List<UnaggregatedSpec> uaSize;
        @JsonSchemaDoc("To define a different shape for each value.")
        @Valid @Size(max = 1) @Nullable public List<UnaggregatedSpec> uaShape;
        @JsonSchemaDoc("Contains options specific to scatter charts like regression or connected points.")
        @Valid @Nullable public ScatterOptionsSpec scatterOptions;
        @JsonSchemaDoc("Reference lines used as comparison or context.")
        @Valid @Nullable public List<ReferenceLineSpec> referenceLines;
        @JsonSchemaDoc("Extra tooltip fields to display.")
        @Valid @Nullable public List<UnaggregatedSpec> uaTooltip;
        @JsonSchemaDoc("Field to be used to set the size and shape.")
        @Valid @Nullable public BubblesOptionsSpec bubblesOptions;
        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid @Nullable public ScatterColorOptionsSpec colorOptions;
    }

    public static final class ScatterMultiplePairsChartSpec extends XYChartSpec {
        @JsonSchemaDoc("The list of pairs to use. Each uaYDimension should have the same column type.")
        @Valid
        @NotNull
        public List<NADimensionPairSpec> uaDimensionPair;
        @JsonSchemaDoc("Reference lines used as comparison or context.")
        @Valid @Nullable public List<ReferenceLineSpec> referenceLines;
        @JsonSchemaDoc("Contains options specific to scatter charts like regression or connected points.")
        @Valid @Nullable public ScatterOptionsSpec scatterOptions;
        @JsonSchemaDoc("Extra tooltip fields to display.")
        @Valid @Nullable public List<UnaggregatedSpec> uaTooltip;
        @JsonSchemaDoc("Field to be used to set the size and shape.")
        @Valid @Nullable public BubblesOptionsSpec bubblesOptions;
        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid @Nullable public ScatterColorOptionsSpec colorOptions;
    }

    /**
     * Requires exactly one group dimension, one X measure and one Y measure. Color and size
     * measures are optional single entries.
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
        @Valid @Size(max = 1) @Nullable public List<MeasureSpec> colorMeasure;
        @JsonSchemaDoc("Measure used to size the groups.")
        @Valid @Size(max = 1) @Nullable public List<MeasureSpec> sizeMeasure;
        @JsonSchemaDoc("Create an animation with one frame per value in this dimension.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> animationDimension;
        @JsonSchemaDoc("Create one subchart for each value in this dimension.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> facetDimension;
        @JsonSchemaDoc("Field to be used to set the size and shape.")
        @Valid @Nullable public BubblesOptionsSpec bubblesOptions;
        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid @Nullable public SingleColorOptionsSpec colorOptions;
    }

    /**
     * Both axes are aggregated DimensionSpec lists holding exactly one entry each. The rectangle
     * form corresponds to the binned_xy_rect variant, the only variant isVariantAllowed accepts
     * for binned_xy besides normal.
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
        @Valid @Size(max = 1) @Nullable public List<MeasureSpec> colorMeasure;
        @JsonSchemaDoc("Measure used to size each bin.")
        @Valid @Size(max = 1) @Nullable public List<MeasureSpec> sizeMeasure;
        @JsonSchemaDoc("Create one subchart for each value in this dimension.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> facetDimension;
        @JsonSchemaDoc("Create an animation with one frame per value in this dimension.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> animationDimension;
        @JsonSchemaDoc("Extra measures shown in the tooltip.")
        @Valid @Nullable public List<MeasureSpec> tooltipMeasures;
        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid @Nullable public SingleColorOptionsSpec colorOptions;
    }

    /**
     * Extends BaseChartSpec directly, so it has no legend fields, and its colors use the Sankey
     * color type.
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
        @Valid @Nullable public SankeyColorOptionsSpec colorOptions;
    }

    public static final class TreemapChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("Hierarchy dimensions used to define the treemap groups.")
        @Valid
        @NotNull
        public List<DimensionSpec> yDimension;
        @JsonSchemaDoc("Measure used to color the treemap.")
        @Valid @Size(max = 1) @Nullable public List<MeasureSpec> colorMeasure;
        @JsonSchemaDoc("Measures used to size the treemap.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<MeasureSpec> genericMeasures;
        @JsonSchemaDoc("Options for the tooltips.")
        @Valid @Nullable public TooltipOptionsSpec tooltipOptions;
        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid @Nullable public ColorOptionsSpec colorOptions;
    }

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
        @Valid @Nullable public TooltipOptionsSpec tooltipOptions;
        @JsonSchemaDoc("Options specific to radar charts.")
        @Valid @Nullable public RadarOptionsSpec radarOptions;
        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Valid @Nullable public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid @Nullable public ColorOptionsSpec colorOptions;
    }

    public static final class KpiChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("What will be displayed in the KPI.")
        @Valid
        @NotNull
        public List<KpiMeasureSpec> genericMeasures;
        @JsonSchemaDoc("Used to color the chart. Add measures and rules to color them.")
        @Valid @Nullable public List<KpiColorGroupSpec> colorGroups;
    }

    /**
     * Exactly one gauge measure. All gauge-specific settings live in gaugeOptions.
     */
    public static final class GaugeChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("What will be displayed in the gauge.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<GaugeMeasureSpec> genericMeasures;
        @JsonSchemaDoc("Options specific to gauge charts.")
        @Valid @Nullable public GaugeOptionsSpec gaugeOptions;
        @JsonSchemaDoc("Color options applied to the gauge.")
        @Valid @Nullable public SingleColorOptionsSpec colorOptions;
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
        @Valid @Nullable public TooltipOptionsSpec tooltipOptions;
        @JsonSchemaDoc("Options related to values displayed directly in the chart.")
        @Valid @Nullable public BaseValuesInChartDisplayOptionsSpec valuesInChartDisplayOptions;
        @JsonSchemaDoc("Options specific to sankey charts.")
        @Valid @Nullable public SankeyOptionsSpec sankeyOptions;
        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid @Nullable public SankeyColorOptionsSpec colorOptions;
    }

    /**
     * Adds map options and tooltips to the legend base for the admin, geometry, grid and scatter
     * map specs.
     */
    private static abstract class MapChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("Map configuration options.")
        @Valid @Nullable public MapOptionsSpec mapOptions;
        @JsonSchemaDoc("Options for the tooltips.")
        @Valid @Nullable public TooltipOptionsSpec tooltipOptions;
    }

    /**
     * Exactly one geometry field, with optional single color and size measures.
     */
    public static final class AdminMapChartSpec extends MapChartSpec {
        @JsonSchemaDoc("Geometry fields used to locate each item on the map.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<UnaggregatedSpec> geometry;
        @JsonSchemaDoc("Measure used to color the map.")
        @Valid @Size(max = 1) @Nullable public List<MeasureSpec> colorMeasure;
        @JsonSchemaDoc("Measure used to size bubbles on the map.")
        @Valid @Size(max = 1) @Nullable public List<MeasureSpec> sizeMeasure;
        @JsonSchemaDoc("Extra measures shown in the tooltip.")
        @Valid @Nullable public List<MeasureSpec> tooltipMeasures;
        @JsonSchemaDoc("Field to be used to set the size and shape.")
        @Valid @Nullable public BubblesOptionsSpec bubblesOptions;
        @JsonSchemaDoc("Color options applied to the map.")
        @Valid @Nullable public SingleColorOptionsSpec colorOptions;
    }

    public static final class GeomMapChartSpec extends MapChartSpec {
        @JsonSchemaDoc("Geometry layers used to render the map.")
        @Valid
        @NotNull
        public List<GeometryLayerSpec> geoLayers;
        @JsonSchemaDoc("Extra tooltip fields to display.")
        @Valid @Nullable public List<UnaggregatedSpec> uaTooltip;
        @JsonSchemaDoc("Represent the width of the stroke.")
        @Nullable public Integer strokeWidth;
        @JsonSchemaDoc("Controls the fill opacity between 0 and 1.")
        @Nullable public Double fillOpacity;
    }

    /**
     * Exactly one geometry field and at most one color measure. Cell sizing comes from
     * mapGridOptions.
     */
    public static final class GridMapChartSpec extends MapChartSpec {
        @JsonSchemaDoc("Geometry fields used to locate each item on the map.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<UnaggregatedSpec> geometry;
        @JsonSchemaDoc("Measure used to color the grid.")
        @Valid @Size(max = 1) @Nullable public List<MeasureSpec> colorMeasure;
        @JsonSchemaDoc("Extra measures shown in the tooltip.")
        @Valid @Nullable public List<MeasureSpec> tooltipMeasures;
        @JsonSchemaDoc("Grid-specific map options.")
        @Valid @Nullable public MapGridOptionsSpec mapGridOptions;
        @JsonSchemaDoc("Color options applied to the map.")
        @Valid @Nullable public SingleColorOptionsSpec colorOptions;
    }

    /**
     * Declared public but not final, unlike the other concrete chart specs, so it can be
     * subclassed.
     */
    public static class ScatterMapChartSpec extends MapChartSpec {
        @JsonSchemaDoc("Geometry fields used to locate each item on the map.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<UnaggregatedSpec> geometry;
        @JsonSchemaDoc("Extra tooltip fields to display.")
        @Valid @Nullable public List<UnaggregatedSpec> uaTooltip;
        @JsonSchemaDoc("To define a different color for each value.")
        @Valid @Size(max = 1) @Nullable public List<UnaggregatedSpec> uaColor;
        @JsonSchemaDoc("To define the size based on the value.")
        @Valid @Size(max = 1) @Nullable public List<UnaggregatedSpec> uaSize;
        @JsonSchemaDoc("Field to be used to set the size and shape.")
        @Valid @Nullable public BubblesOptionsSpec bubblesOptions;
        @JsonSchemaDoc("Color options applied to the map.")
        @Valid @Nullable public ScatterColorOptionsSpec colorOptions;
    }

    /**
     * Extends BaseChartSpec directly, so unlike the other map specs it has no legend fields, and
     * it declares its own mapOptions and tooltips.
     */
    public static final class DensityHeatMapChartSpec extends BaseChartSpec {
        @JsonSchemaDoc("Geometry fields used to locate each item on the map.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<UnaggregatedSpec> geometry;
        @JsonSchemaDoc("Extra tooltip fields to display.")
        @Valid @Nullable public List<UnaggregatedSpec> uaTooltip;
        @JsonSchemaDoc("Unaggregated field used to size the density points.")
        @Valid @Size(max = 1) @Nullable public List<UnaggregatedSpec> uaSize;
        @JsonSchemaDoc("Map configuration options.")
        @Valid @Nullable public MapOptionsSpec mapOptions;
        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid @Nullable public ColorOptionsSpec colorOptions;
        @JsonSchemaDoc("Options for the tooltips.")
        @Valid @Nullable public TooltipOptionsSpec tooltipOptions;
    }

    /**
     * boxplotValue is an unaggregated field holding exactly one entry. The breakdown and color
     * dimensions are each absent or single.
     */
    public static final class BoxplotsChartSpec extends LegendChartSpec {
        @JsonSchemaDoc("Optional dimension that splits the main measure into separate boxplots.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> boxplotBreakdownDim;
        @JsonSchemaDoc("Optional dimension that splits each boxplot by color.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> genericDimension1;
        @JsonSchemaDoc("Main measure whose distribution is represented by the boxplots.")
        @Valid
        @NotNull
        @Size(min = 1, max = 1)
        public List<UnaggregatedSpec> boxplotValue;
        @JsonSchemaDoc("Formatting to apply on the X axis.")
        @Valid @Nullable public AxisFormattingOptionsSpec xAxisFormatting;
        @JsonSchemaDoc("Formatting to apply on the Y axes.")
        @Valid @Nullable public List<AxisFormattingOptionsSpec> yAxesFormatting;
        @JsonSchemaDoc("Options for vertical and horizontal grid lines.")
        @Valid @Nullable public GridlinesOptionsSpec gridlinesOptions;
        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid @Nullable public ColorOptionsSpec colorOptions;
        @JsonSchemaDoc("Options for the tooltips.")
        @Valid @Nullable public TooltipOptionsSpec tooltipOptions;
    }

    /**
     * Requires the same group dimension and X/Y measure trio as GroupedXYChartSpec, without its
     * color, size and bubble options.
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
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> facetDimension;
        @JsonSchemaDoc("Create an animation with one frame per value in this dimension.")
        @Valid @Size(max = 1) @Nullable public List<DimensionSpec> animationDimension;
        @JsonSchemaDoc("Color options applied to the chart.")
        @Valid @Nullable public SingleColorOptionsSpec colorOptions;
    }

    /**
     * One entry per SupportedChartType constant, 23 in all. Map.ofEntries builds an unmodifiable
     * map and throws during class initialization if a key repeats, so a duplicated line fails as
     * soon as the class loads. A new enum constant added without an entry here makes schemaFor
     * throw IllegalArgumentException for that type.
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
     * Names come out in declaration order, starting with multi_columns_lines. Stream.toList
     * returns an unmodifiable list, so callers cannot add to it.
     */
    public static List<String> supportedChartTypeNames() {
        return Arrays.stream(SupportedChartType.values()).map(Enum::name).toList();
    }

    /**
     * Same as above for variants, in declaration order starting with normal.
     */
    public static List<String> supportedChartVariantNames() {
        return Arrays.stream(SupportedChartVariant.values()).map(Enum::name).toList();
    }

    /**
     * Walks every ChartVariant constant, not just those in SupportedChartVariant, and keeps the
     * ones isVariantAllowed accepts. The result follows ChartVariant order and always includes
     * normal. For example, stacked_area yields normal and stacked_100, and lines yields only
     * normal.
     */
    public static List<ChartVariant> allowedVariants(ChartType type) {
        return Arrays.stream(ChartVariant.values())
                .filter(variant -> isVariantAllowed(type, variant))
                .toList();
    }

    /**
     * Converts by name first. A ChartType with no same-named SupportedChartType constant makes
     * valueOf throw IllegalArgumentException before SCHEMAS is consulted, and a null type throws
     * NullPointerException at name().
     */
    public static SchemaDefinition schemaFor(ChartType type) {
        return schemaFor(SupportedChartType.valueOf(type.name()));
    }

    public static SchemaDefinition schemaFor(SupportedChartType type) {
        // Maps built by Map.ofEntries reject null lookups, so a null type throws
        // NullPointerException here instead of reaching the check below.
        SchemaDefinition schema = SCHEMAS.get(type);
        // Catches any key that has no entry in SCHEMAS.
        if (schema == null) {
            throw new IllegalArgumentException("Unsupported chart type: " + type);
        }
        return schema;
    }

    public static ChartVariant normalizeVariant(ChartType type, @Nullable SupportedChartVariant variant) {
        // A null request stays null through the conversion, so the other overload turns it into
        // normal. Otherwise toChartVariant maps the constant by name.
        return normalizeVariant(type, variant == null ? null : variant.toChartVariant());
    }

    /**
     * Never returns null, and a disallowed pairing falls back rather than throwing. For example,
     * pie with donut returns donut, lines with donut returns normal, and any type with null
     * returns normal.
     */
    public static ChartVariant normalizeVariant(ChartType type, @Nullable ChartVariant variant) {
        if (variant == null) {
            return ChartVariant.normal;
        }
        return isVariantAllowed(type, variant) ? variant : ChartVariant.normal;
    }

    /**
     * normal is accepted for every type before the switch. Each other variant is tied to the
     * listed types, and stacked_100 is the only one accepted for three. Only the type is compared,
     * never series counts. A ChartVariant constant without a case falls to default and is
     * rejected. A null variant fails the normal test, then throws NullPointerException at the
     * switch.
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
}
