/*
 * Changes a parsed ChartDef in place to apply fixed display defaults. enforceSavedChartDefaults
 * applies only transparency and the isA tags on measures, dimensions and unaggregated fields.
 * enforceChatChartDefaults adds gridlines, interval ticks, hidden y-axis lines and ticks, and a
 * sidebar legend. It turns on value labels only when the pivot response shows at most ten values.
 * The helpers skip null lists and null elements, and they create missing option objects instead of
 * failing.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartDef.AxisFormattingOptions;
import com.daltetra.dip.pivot.frontend.model.ChartDef.AxisTicksConfig;
import com.daltetra.dip.pivot.frontend.model.ChartDef.AxisTicksConfig.AxisTicksConfigMode;
import com.daltetra.dip.pivot.frontend.model.ChartDef.ChartLineType;
import com.daltetra.dip.pivot.frontend.model.ChartDef.GaugeOptions;
import com.daltetra.dip.pivot.frontend.model.ChartDef.GeometryLayer;
import com.daltetra.dip.pivot.frontend.model.ChartDef.GridlinesAxis;
import com.daltetra.dip.pivot.frontend.model.ChartDef.GridlinesOption;
import com.daltetra.dip.pivot.frontend.model.ChartDef.GridlinesOptions;
import com.daltetra.dip.pivot.frontend.model.ChartDef.LineFormatting;
import com.daltetra.dip.pivot.frontend.model.ChartDef.NADimensionPair;
import com.daltetra.dip.pivot.frontend.model.ChartDef.ValuesInChartDisplayOptions;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;
import com.daltetra.dip.pivot.frontend.model.MeasureDef.MeasureValuesInChartDisplayOptions;
import com.daltetra.dip.pivot.frontend.model.NADimensionDef;
import com.daltetra.dip.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public final class CobuildChatChartDefaults {
    /**
     * Written only where a transparency is exactly 0.0.
     */
    public static final double DEFAULT_CHART_TRANSPARENCY = 0.75;

    private CobuildChatChartDefaults() {}

    /**
     * The subset used for saved charts: no gridline, tick, axis, label or legend changes.
     */
    public static void enforceSavedChartDefaults(ChartDef chartDef) {
        enforceNonZeroTransparency(chartDef);
        enforceGenericMeasuresIsA(chartDef);
        enforceDimensionsIsA(chartDef);
        enforceUAsIsA(chartDef);
    }

    /**
     * enforceYAxisLineAndTicksHidden runs after enforceAutomaticTicks and may add y_left_0 or
     * y_right_0 entries. It sets interval ticks on every y-axis itself, so new entries get them
     * too. The legend placement is set to SIDEBAR on every call, replacing whatever was there.
     */
    public static void enforceChatChartDefaults(ChartDef chartDef, JsonObject pivotResponse) {
        enforceNonZeroTransparency(chartDef);
        enforceGridlines(chartDef);
        enforceAutomaticTicks(chartDef);
        enforceYAxisLineAndTicksHidden(chartDef);
        enforceGenericMeasuresIsA(chartDef);
        enforceDimensionsIsA(chartDef);
        enforceUAsIsA(chartDef);
        int valueCount = getChartValueCount(pivotResponse);
        int MAX_DISPLAYED_VALUES_IN_CHAT = 10;
        // A count of 10 turns value labels on and 11 does not. When no count can be found the
        // result is Integer.MAX_VALUE, which also leaves labels off.
        if (valueCount <= MAX_DISPLAYED_VALUES_IN_CHAT) {
            enforceValuesInChart(chartDef);
        }
        chartDef.legendPlacement = ChartDef.LegendPlacement.SIDEBAR;
    }

    /**
     * Takes the length of counts.tensor when counts is an object holding a tensor array; a tensor
     * of 4 entries gives 4. Otherwise it takes the length of the first array in axisLabels. If
     * neither applies it returns Integer.MAX_VALUE.
     */
    private static int getChartValueCount(JsonObject pivotResponse) {
        JsonElement countsElement = JsonUtils.getOrNull(pivotResponse, "counts");
        JsonObject counts = countsElement instanceof JsonObject ? (JsonObject) countsElement : null;
        if (counts != null) {
            JsonElement tensorElement = JsonUtils.getOrNull(counts, "tensor");
            if (tensorElement instanceof JsonArray tensor) {
                return tensor.size();
            }
        }
        JsonElement axisLabelsElement = JsonUtils.getOrNull(pivotResponse, "axisLabels");
        JsonArray axisLabels = axisLabelsElement instanceof JsonArray ? (JsonArray) axisLabelsElement : null;
        // Only the first axis's labels are counted; later axes are ignored.
        if (axisLabels != null && !axisLabels.isEmpty() && axisLabels.get(0) instanceof JsonArray firstAxisLabels) {
            return firstAxisLabels.size();
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Tags each non-null generic measure with isA "measure", replacing any value it had.
     */
    private static void enforceGenericMeasuresIsA(ChartDef chartDef) {
        if (chartDef.genericMeasures == null) {
            return;
        }
        for (MeasureDef genericMeasure : chartDef.genericMeasures) {
            if (genericMeasure != null) {
                genericMeasure.isA = "measure";
            }
        }
    }

    /**
     * Tags every listed plain dimension field with "dimension". The hierarchy fields are handled
     * through the dimensions inside each hierarchy.
     */
    private static void enforceDimensionsIsA(ChartDef chartDef) {
        enforceDimensionsIsA(chartDef.genericDimension0);
        enforceDimensionsIsA(chartDef.genericDimension1);
        enforceDimensionsIsA(chartDef.facetDimension);
        enforceDimensionsIsA(chartDef.animationDimension);
        enforceDimensionsIsA(chartDef.xDimension);
        enforceDimensionsIsA(chartDef.yDimension);
        enforceDimensionsIsA(chartDef.groupDimension);
        enforceDimensionsIsA(chartDef.boxplotBreakdownDim);
        enforceHierarchyDimensionsIsA(chartDef.genericHierarchyDimension);
        enforceHierarchyDimensionsIsA(chartDef.yHierarchyDimension);
        enforceHierarchyDimensionsIsA(chartDef.xHierarchyDimension);
        enforceHierarchyDimensionsIsA(chartDef.groupHierarchyDimension);
        enforceHierarchyDimensionsIsA(chartDef.boxplotBreakdownHierarchyDimension);
    }

    private static void enforceDimensionsIsA(@Nullable List<DimensionDef> dimensions) {
        if (dimensions == null) {
            return;
        }
        for (DimensionDef dimension : dimensions) {
            if (dimension != null) {
                dimension.isA = "dimension";
            }
        }
    }

    /**
     * Hierarchies themselves get no isA; only their nested dimensions lists are tagged.
     */
    private static void enforceHierarchyDimensionsIsA(@Nullable List<HierarchyDef> hierarchies) {
        if (hierarchies == null) {
            return;
        }
        for (HierarchyDef hierarchy : hierarchies) {
            if (hierarchy != null) {
                enforceDimensionsIsA(hierarchy.dimensions);
            }
        }
    }

    /**
     * Tags every unaggregated field with "ua". This includes both lists in each uaDimensionPair
     * entry and the geometry and colour lists of each geo layer.
     */
    private static void enforceUAsIsA(ChartDef chartDef) {
        enforceNADimensionsIsA(chartDef.uaXDimension);
        enforceNADimensionsIsA(chartDef.uaYDimension);
        enforceUnaggregatedIsA(chartDef.uaSize);
        enforceUnaggregatedIsA(chartDef.uaColor);
        enforceUnaggregatedIsA(chartDef.uaShape);
        enforceUnaggregatedIsA(chartDef.uaTooltip);
        enforceUnaggregatedIsA(chartDef.geometry);
        enforceUnaggregatedIsA(chartDef.boxplotValue);
        if (chartDef.uaDimensionPair != null) {
            for (NADimensionPair pair : chartDef.uaDimensionPair) {
                if (pair == null) {
                    continue;
                }
                enforceNADimensionsIsA(pair.uaXDimension);
                enforceNADimensionsIsA(pair.uaYDimension);
            }
        }
        if (chartDef.geoLayers != null) {
            for (GeometryLayer geoLayer : chartDef.geoLayers) {
                if (geoLayer == null) {
                    continue;
                }
                enforceUnaggregatedIsA(geoLayer.geometry);
                enforceUnaggregatedIsA(geoLayer.uaColor);
            }
        }
    }

    private static void enforceNADimensionsIsA(@Nullable List<NADimensionDef> dimensions) {
        if (dimensions == null) {
            return;
        }
        for (NADimensionDef dimension : dimensions) {
            if (dimension != null) {
                dimension.isA = "ua";
            }
        }
    }

    /**
     * The wildcard type lets one method tag lists of any ChartDef.Unaggregated subtype.
     */
    private static void enforceUnaggregatedIsA(@Nullable List<? extends ChartDef.Unaggregated> dimensions) {
        if (dimensions == null) {
            return;
        }
        for (ChartDef.Unaggregated dimension : dimensions) {
            if (dimension != null) {
                dimension.isA = "ua";
            }
        }
    }

    /**
     * Only exactly 0.0 is replaced, so 0.1 stays as it is. The chart-level colour options and each
     * geo layer's own colour options are checked separately.
     */
    private static void enforceNonZeroTransparency(ChartDef chartDef) {
        if (chartDef.colorOptions != null && chartDef.colorOptions.transparency == 0.0) {
            chartDef.colorOptions.transparency = DEFAULT_CHART_TRANSPARENCY;
        }
        if (chartDef.geoLayers != null) {
            for (GeometryLayer geoLayer : chartDef.geoLayers) {
                if (geoLayer != null && geoLayer.colorOptions != null && geoLayer.colorOptions.transparency == 0.0) {
                    geoLayer.colorOptions.transparency = DEFAULT_CHART_TRANSPARENCY;
                }
            }
        }
    }

    /**
     * Both gridline option objects are created when missing, even though only one is switched on
     * here. Stacked bars show vertical gridlines; all other types show horizontal ones, with the
     * display axis defaulting to LEFT_Y_AXIS when unset. The show flag of the other orientation is
     * left untouched.
     */
    private static void enforceGridlines(ChartDef chartDef) {
        if (chartDef.gridlinesOptions == null) {
            chartDef.gridlinesOptions = new GridlinesOptions();
        }
        if (chartDef.gridlinesOptions.horizontal == null) {
            chartDef.gridlinesOptions.horizontal = new GridlinesOption();
        }
        if (chartDef.gridlinesOptions.vertical == null) {
            chartDef.gridlinesOptions.vertical = new GridlinesOption();
        }
        if (chartDef.type == ChartType.stacked_bars) {
            chartDef.gridlinesOptions.vertical.show = true;
            ensureLineFormatting(chartDef.gridlinesOptions.vertical);
        } else {
            chartDef.gridlinesOptions.horizontal.show = true;
            if (chartDef.gridlinesOptions.horizontal.displayAxis == null) {
                chartDef.gridlinesOptions.horizontal.displayAxis = new GridlinesAxis();
            }
            if (chartDef.gridlinesOptions.horizontal.displayAxis.type == null) {
                chartDef.gridlinesOptions.horizontal.displayAxis.type = ChartDef.GridlinesAxisType.LEFT_Y_AXIS;
            }
            ensureLineFormatting(chartDef.gridlinesOptions.horizontal);
        }
    }

    /**
     * Sets the chart-level value and pie-label flags, then gives each non-null generic measure its
     * own displayValues flag, creating its options object if needed.
     */
    private static void enforceValuesInChart(ChartDef chartDef) {
        if (chartDef.valuesInChartDisplayOptions == null) {
            chartDef.valuesInChartDisplayOptions = new ValuesInChartDisplayOptions();
        }
        chartDef.valuesInChartDisplayOptions.displayValues = true;
        chartDef.valuesInChartDisplayOptions.displayPieLabelsOrValues = true;
        if (chartDef.genericMeasures == null) {
            return;
        }
        for (MeasureDef genericMeasure : chartDef.genericMeasures) {
            if (genericMeasure == null) {
                continue;
            }
            if (genericMeasure.valuesInChartDisplayOptions == null) {
                genericMeasure.valuesInChartDisplayOptions = new MeasureValuesInChartDisplayOptions();
            }
            genericMeasure.valuesInChartDisplayOptions.displayValues = true;
        }
    }

    /**
     * X and radial formatting are created when absent. Existing y-axis entries are only updated
     * when the list exists; enforceYAxisLineAndTicksHidden creates them later. The gauge axis is
     * handled only when gaugeOptions is already set.
     */
    private static void enforceAutomaticTicks(ChartDef chartDef) {
        if (chartDef.xAxisFormatting == null) {
            chartDef.xAxisFormatting = new AxisFormattingOptions();
        }
        setAutomaticTicks(chartDef.xAxisFormatting);
        if (chartDef.yAxesFormatting != null) {
            for (AxisFormattingOptions axisFormatting : chartDef.yAxesFormatting) {
                setAutomaticTicks(axisFormatting);
            }
        }
        if (chartDef.radialAxisFormatting == null) {
            chartDef.radialAxisFormatting = new AxisFormattingOptions();
        }
        setAutomaticTicks(chartDef.radialAxisFormatting);
        if (chartDef.gaugeOptions != null) {
            if (chartDef.gaugeOptions.axis == null) {
                chartDef.gaugeOptions.axis = new GaugeOptions.Axis();
            }
            setAutomaticTicks(chartDef.gaugeOptions.axis);
        }
    }

    /**
     * Switches to INTERVAL mode and clears the tick number, so any fixed tick count set earlier is
     * discarded.
     */
    private static void setAutomaticTicks(@Nullable AxisFormattingOptions axisFormatting) {
        if (axisFormatting == null) {
            return;
        }
        if (axisFormatting.ticksConfig == null) {
            axisFormatting.ticksConfig = new AxisTicksConfig();
        }
        axisFormatting.ticksConfig.mode = AxisTicksConfigMode.INTERVAL;
        axisFormatting.ticksConfig.number = null;
    }

    /**
     * Same steps as the overload above, applied to a gauge axis.
     */
    private static void setAutomaticTicks(@Nullable GaugeOptions.Axis axisFormatting) {
        if (axisFormatting == null) {
            return;
        }
        if (axisFormatting.ticksConfig == null) {
            axisFormatting.ticksConfig = new AxisTicksConfig();
        }
        axisFormatting.ticksConfig.mode = AxisTicksConfigMode.INTERVAL;
        axisFormatting.ticksConfig.number = null;
    }

    /**
     * After the left and right defaults are in place, every non-null y-axis entry gets interval
     * ticks and has its line and ticks hidden.
     */
    private static void enforceYAxisLineAndTicksHidden(ChartDef chartDef) {
        ensureDefaultYAxesFormatting(chartDef);
        for (AxisFormattingOptions axisFormatting : chartDef.yAxesFormatting) {
            if (axisFormatting == null) {
                continue;
            }
            setAutomaticTicks(axisFormatting);
            axisFormatting.displayLineAndTicks = false;
        }
    }

    /**
     * The list is always replaced by a new ArrayList, so the entries added below go into a fresh
     * list and the original list object is not changed.
     */
    private static void ensureDefaultYAxesFormatting(ChartDef chartDef) {
        String LEFT_Y_AXIS_ID = "y_left_0";
        String RIGHT_Y_AXIS_ID = "y_right_0";
        if (chartDef.yAxesFormatting == null || chartDef.yAxesFormatting.isEmpty()) {
            chartDef.yAxesFormatting = new ArrayList<>();
        } else {
            chartDef.yAxesFormatting = new ArrayList<>(chartDef.yAxesFormatting);
        }
        // The left axis is the first entry whose id is y_left_0 or null. For [{id:null},
        // {id:"y_right_0"}], the first entry is renamed to y_left_0 and nothing is added; an empty
        // list ends up with a new left entry and then a new right one.
        AxisFormattingOptions leftAxisFormatting = chartDef.yAxesFormatting.stream()
                .filter(formatting -> formatting != null
                        && (LEFT_Y_AXIS_ID.equals(formatting.id) || formatting.id == null))
                .findFirst()
                .orElse(null);
        AxisFormattingOptions rightAxisFormatting = chartDef.yAxesFormatting.stream()
                .filter(formatting -> formatting != null && RIGHT_Y_AXIS_ID.equals(formatting.id))
                .findFirst()
                .orElse(null);
        if (leftAxisFormatting == null) {
            AxisFormattingOptions formatting = new AxisFormattingOptions();
            formatting.id = LEFT_Y_AXIS_ID;
            chartDef.yAxesFormatting.add(formatting);
        } else if (leftAxisFormatting.id == null) {
            leftAxisFormatting.id = LEFT_Y_AXIS_ID;
        }
        if (rightAxisFormatting == null) {
            AxisFormattingOptions formatting = new AxisFormattingOptions();
            formatting.id = RIGHT_Y_AXIS_ID;
            chartDef.yAxesFormatting.add(formatting);
        }
    }

    /**
     * Always overwrites type, size and colour, even when the gridline already had its own
     * formatting.
     */
    private static void ensureLineFormatting(GridlinesOption gridlineOption) {
        if (gridlineOption.lineFormatting == null) {
            gridlineOption.lineFormatting = new LineFormatting();
        }
        gridlineOption.lineFormatting.type = ChartLineType.FILLED;
        gridlineOption.lineFormatting.size = 1;
        gridlineOption.lineFormatting.color = "#d9d9d9";
    }
}
