package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jspecify.annotations.Nullable;

/**
 * Plain field model. Only the fields listed in equals and hashCode define identity.
 */
@UIModel
public class MeasureDef {
    public String column;
    public Aggregation.Function function;
    public AxisDef.Type type;
    public boolean displayed;
    public String isA;
    public DisplayAxis displayAxis = DisplayAxis.axis1;
    public DisplayType displayType;
    /** whether the measure is unaggregated */
    public boolean isUnaggregated = false;
    /**
     * Defaults to STACK but may be set to null.
     */
    public Aggregation.@Nullable UnaggregatedComputeMode uaComputeMode = Aggregation.UnaggregatedComputeMode.STACK;
    public Aggregation.ComputeMode computeMode;
    public int computeModeDim;
    public Multiplier multiplier;

    /** maximum decimal places to display */
    public @Nullable Integer decimalPlaces;

    /** should the value be displayed with space between pack of thousands */
    public DigitGrouping digitGrouping;

    /** should negative value be displayed with parentheses */
    public boolean useParenthesesForNegativeValues;

    /** should the value be formatted as percentage */
    public boolean shouldFormatInPercentage;

    /** should the trailing zeros be removed */
    public @Nullable Boolean hideTrailingZeros;

    /** prefix displayed just before the value */
    public String prefix;

    /** suffix displayed just after the value */
    public String suffix;

    /** Should the value of this measure be displayed in the chart */
    public @Nullable Boolean showValue;

    /** Label that will be displayed in the legend */
    public @Nullable String displayLabel;

    /** Should the measure label be displayed in the chart */
    public @Nullable Boolean showDisplayLabel;

    /** Position of the label */
    public @Nullable LabelPosition labelPosition;

    /** Font size that will be used for label */
    public @Nullable Integer labelFontSize;

    /** Function pasted by the user */
    public @Nullable String customFunction;
    public @Nullable TensorType inferredType;

    /**
     * Both percentile fields take part in equals and hashCode, so measures differing only in
     * percentile are distinct.
     */
    public double percentile;
    public boolean isCustomPercentile;

    /**
     * Each instance gets its own text formatting object and additional measure list, so defaults
     * are never shared between measures.
     */
    public static class MeasureValuesInChartDisplayOptions {
        public boolean displayValues;
        public ChartDef.TextFormattingOptions textFormatting = new ChartDef.TextFormattingOptions();
        public boolean addDetails;
        public @Nullable List<MeasureDef> additionalMeasures = new ArrayList<>();
        public ChartDef.@Nullable ValuesInChartPlacementMode placementMode = ChartDef.ValuesInChartPlacementMode.AUTO;
        public @Nullable Integer spacing;
    }

    /**
     * Mode picks the comparison made between a measure value and value.
     */
    public static class ColorRule {
        // The values of the measure you want to apply the rule on.
        public Mode mode;
        public double value;
        // The css class you want to apply when this rule is true.
        public String styleClass;
        public ChartDef.ColorOptions colorOptions = new ChartDef.ColorOptions();

        public static enum Mode {
            LOWER_THAN,
            LOWER_OR_EQUAL_THAN,
            GREATER_THAN,
            GREATER_OR_EQUAL_THAN
        }
    }

    @UIModel
    public static enum TextAlign {
        LEFT, RIGHT, CENTER
    }

    @UIModel
    public static enum FontSizeMode {
        RESPONSIVE, FIXED
    }

    /* BEGIN KPI Chart settings */
    public @Nullable TextAlign kpiTextAlign = TextAlign.CENTER;
    public @Nullable FontSizeMode kpiValueFontSizeMode;
    public @Nullable Integer kpiValueFontSize;
    /**
     * Percentage of the vertical space that should be filled (height)
     * Used to define the size of the KPI title and value
     */
    public int responsiveTextAreaFill;

    public ChartDef.@Nullable TextFormattingOptions valueTextFormatting = new ChartDef.TextFormattingOptions();
    public ChartDef.@Nullable TextFormattingOptions labelTextFormatting = new ChartDef.TextFormattingOptions(15);

    public @Nullable MeasureValuesInChartDisplayOptions valuesInChartDisplayOptions;

    /* END KPI Chart settings */

    @Deprecated
    public List<ColorRule> colorRules = new ArrayList<>();

    /**
     * Compares only column, function, type, displayed, isA, displayAxis, percentile,
     * isCustomPercentile and displayType. Formatting, labels, KPI settings and color rules are
     * ignored, so two measures that differ only in display are equal. Any field added here must
     * also go into hashCode. Primitives are boxed, so percentile uses Double.equals: NaN equals
     * NaN, while 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MeasureDef) {
            MeasureDef m = (MeasureDef) obj;
            return Objects.equals(m.column, this.column)
                    && Objects.equals(m.function, this.function)
                    && Objects.equals(m.type, this.type)
                    && Objects.equals(m.displayed, this.displayed)
                    && Objects.equals(m.isA, this.isA)
                    && Objects.equals(m.displayAxis, this.displayAxis)
                    && Objects.equals(m.percentile, this.percentile)
                    && Objects.equals(m.isCustomPercentile, this.isCustomPercentile)
                    && Objects.equals(m.displayType, this.displayType);
        }
        return false;
    }

    /**
     * Uses exactly the fields compared in equals. The order differs, which does not matter, but
     * both field sets must stay identical.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(column)
                .append(function)
                .append(type)
                .append(displayed)
                .append(isA)
                .append(displayAxis)
                .append(displayType)
                .append(percentile)
                .append(isCustomPercentile)
                .toHashCode();
    }
}
