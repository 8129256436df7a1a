/*
 * Mutates a ChartDef in place so that it carries a fixed set of defaults, and returns nothing.
 * enforceSavedChartDefaults does three things: it replaces zero transparency, stamps the isA
 * discriminator on every measure, unaggregated field and dimension, and fills in missing dimension
 * sort and value limits. enforceChatChartDefaults runs that first and then imposes chat
 * presentation: gridlines, automatic ticks, hidden Y axis lines, visible axis titles, disabled
 * zoom, values drawn in the chart and legend placement. The order of these calls matters because
 * later steps read objects that earlier steps create. enforceChartRenderingDiscriminators sets
 * only the isA values and leaves the dimension defaults untouched.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;
import com.daltetra.dip.pivot.frontend.model.NADimensionDef;
import com.daltetra.dip.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class CobuildChatChartDefaults {

  /**
   * Substituted only where a transparency is exactly 0, both on the chart's colour options and on
   * each geometry layer's colour options.
   */
  public static final double DEFAULT_CHART_TRANSPARENCY = 0.75;

  private CobuildChatChartDefaults() {
  }

  /**
   * Transparency and discriminators run before the dimension pass. The dimension pass materializes
   * sort and maxValues defaults because it is given true.
   */
  public static void enforceSavedChartDefaults(ChartDef chartDef) {
    enforceNonZeroTransparency(chartDef);
    enforceNonDimensionRenderingDiscriminators(chartDef);
    enforceDimensions(chartDef, true);
  }

  /**
   * pivotResponse is read only to count the values the chart will show; every other decision comes
   * from chartDef itself.
   */
  public static void enforceChatChartDefaults(ChartDef chartDef, JsonObject pivotResponse) {
    // A palette literally named "default" is cleared to null. Any other palette name, and the rest
    // of colorOptions, are left unchanged.
    if (chartDef.colorOptions != null && "default".equals(chartDef.colorOptions.colorPalette)) {
      chartDef.colorOptions.colorPalette = null;
    }
    enforceSavedChartDefaults(chartDef);
    enforceGridlines(chartDef);
    enforceAutomaticTicks(chartDef);
    // This creates the left and right Y axis formatting entries. enforceAxisTitlesVisible, on the
    // next line, loops over that list without a null check, so the two calls must stay in this
    // order.
    enforceYAxisLineAndTicksHidden(chartDef);
    // Also dereferences xAxisFormatting without a null check; it relies on enforceAutomaticTicks
    // above having created that object.
    enforceAxisTitlesVisible(chartDef);
    enforceLineZoomDisabled(chartDef);
    enforceScatterZoomDisabled(chartDef);
    enforceIgnoreEmptyBins(chartDef);
    // The threshold is inclusive: 10 values still turn values on, while 11 do not unless the chart
    // is a treemap. When the response carries no usable count, getChartValueCount returns
    // Integer.MAX_VALUE, so only treemaps get values.
    final int MAX_DISPLAYED_VALUES_IN_CHAT = 10;
    // Values are shown in the chart only when there are few of them, and always for treemaps
    if (getChartValueCount(pivotResponse) <= MAX_DISPLAYED_VALUES_IN_CHAT || chartDef.type == ChartType.treemap) {
      enforceValuesInChart(chartDef);
    }
    // Runs after the previous step so that it formats both the values just switched on and any
    // that were already on in the incoming definition.
    enforceValuesInChartFormatting(chartDef);
    enforceChatLegendPlacement(chartDef);
  }

  /**
   * Overwrites any legend placement already set. Each clause marks a chart whose colours carry
   * meaning, and any one of them puts the legend at OUTER_BOTTOM. For example, a bar chart with
   * one generic measure and no colour or shape field gets SIDEBAR, while adding a second generic
   * measure gives a count of 2, which is greater than 1 and so gives OUTER_BOTTOM. For geo maps,
   * the chart counts as multi-coloured when it has more than one layer or when any non-null layer
   * has a colour field.
   */
  public static void enforceChatLegendPlacement(ChartDef chartDef) {
    boolean multipleColors =
        size(chartDef.genericMeasures) > 1 || chartDef.variant == ChartVariant.waterfall || size(chartDef.genericDimension1) > 0 || size(chartDef.uaColor) > 0 ||
        size(chartDef.uaShape) > 0 || size(chartDef.colorMeasure) > 0 || chartDef.type == ChartType.pie || chartDef.type == ChartType.treemap ||
        (chartDef.type == ChartType.radar && chartDef.radarOptions != null && chartDef.radarOptions.polygonsSource == ChartDef.PolygonSources.DIMENSIONS) ||
        (chartDef.type == ChartType.scatter_multiple_pairs && size(chartDef.uaDimensionPair) > 1) ||
        (chartDef.type == ChartType.geom_map && (
            size(chartDef.geoLayers) > 1 ||
            (chartDef.geoLayers != null && chartDef.geoLayers.stream().anyMatch(layer -> layer != null && size(layer.uaColor) > 0)))
        );
    chartDef.legendPlacement = multipleColors ? ChartDef.LegendPlacement.OUTER_BOTTOM : ChartDef.LegendPlacement.SIDEBAR;
  }

  /**
   * A null list counts as empty, so the conditions above need no separate null checks.
   */
  private static int size(@Nullable List<?> items) {
    return items == null ? 0 : items.size();
  }

  /**
   * Sets only the isA discriminators. It is called with false, so sort, maxValues and the others
   * category stay as they are.
   */
  public static void enforceChartRenderingDiscriminators(ChartDef chartDef) {
    enforceNonDimensionRenderingDiscriminators(chartDef);
    enforceDimensions(chartDef, false);
  }

  private static void enforceNonDimensionRenderingDiscriminators(ChartDef chartDef) {
    enforceMeasuresIsA(chartDef);
    enforceUAsIsA(chartDef);
  }

  /**
   * The result comes from the first source that exists: the length of the "tensor" array inside
   * the "counts" object, otherwise the length of the first entry in "axisLabels". If "counts" is
   * not an object or "tensor" is not an array, it falls through to the axis labels. For example, a
   * tensor of 12 elements returns 12. When neither source exists it returns Integer.MAX_VALUE,
   * which keeps values hidden for anything other than a treemap.
   */
  private static int getChartValueCount(JsonObject pivotResponse) {
    JsonElement countsElement = JsonUtils.getOrNull(pivotResponse, "counts");
    JsonObject counts = countsElement instanceof JsonObject countsObject ? countsObject : null;
    if (counts != null) {
      if (JsonUtils.getOrNull(counts, "tensor") instanceof JsonArray tensor) {
        return tensor.size();
      }
    }
    JsonElement axisLabelsElement = JsonUtils.getOrNull(pivotResponse, "axisLabels");
    JsonArray axisLabels = axisLabelsElement instanceof JsonArray axisLabelsArray ? axisLabelsArray : null;
    if (axisLabels != null && !axisLabels.isEmpty() && axisLabels.get(0) instanceof JsonArray firstAxisLabels) {
      return firstAxisLabels.size();
    }
    return Integer.MAX_VALUE;
  }

  // Measures

  private static void enforceMeasuresIsA(ChartDef chartDef) {
    enforceMeasuresIsA(chartDef.genericMeasures);
    enforceMeasuresIsA(chartDef.xMeasure);
    enforceMeasuresIsA(chartDef.yMeasure);
    enforceMeasuresIsA(chartDef.colorMeasure);
    enforceMeasuresIsA(chartDef.sizeMeasure);
    enforceMeasuresIsA(chartDef.tooltipMeasures);
    if (chartDef.colorGroups != null) {
      for (ChartDef.ColorGroup colorGroup : chartDef.colorGroups) {
        if (colorGroup != null) {
          enforceMeasuresIsA(colorGroup.colorMeasure);
        }
      }
    }
    if (chartDef.stackedColumnsOptions != null && chartDef.stackedColumnsOptions.totalsInChartDisplayOptions != null) {
      enforceMeasuresIsA(chartDef.stackedColumnsOptions.totalsInChartDisplayOptions.additionalMeasures);
    }
  }

  /**
   * Recurses through each measure's additional measures for values in the chart, so measures
   * nested at any depth also get "measure". Null lists and null entries are skipped.
   */
  private static void enforceMeasuresIsA(@Nullable List<MeasureDef> measures) {
    if (measures == null) {
      return;
    }
    for (MeasureDef measure : measures) {
      if (measure == null) {
        continue;
      }
      measure.isA = "measure";
      if (measure.valuesInChartDisplayOptions != null) {
        enforceMeasuresIsA(measure.valuesInChartDisplayOptions.additionalMeasures);
      }
    }
  }

  // Dimensions

  private static void enforceDimensions(ChartDef chartDef, boolean materializeDefaults) {
    enforceDimensions(chartDef.genericDimension0, materializeDefaults);
    enforceDimensions(chartDef.genericDimension1, materializeDefaults);
    enforceDimensions(chartDef.facetDimension, materializeDefaults);
    enforceDimensions(chartDef.animationDimension, materializeDefaults);
    enforceDimensions(chartDef.xDimension, materializeDefaults);
    enforceDimensions(chartDef.yDimension, materializeDefaults);
    enforceDimensions(chartDef.groupDimension, materializeDefaults);
    enforceDimensions(chartDef.boxplotBreakdownDim, materializeDefaults);
    enforceHierarchyDimensions(chartDef.genericHierarchyDimension, materializeDefaults);
    enforceHierarchyDimensions(chartDef.yHierarchyDimension, materializeDefaults);
    enforceHierarchyDimensions(chartDef.xHierarchyDimension, materializeDefaults);
    enforceHierarchyDimensions(chartDef.groupHierarchyDimension, materializeDefaults);
    enforceHierarchyDimensions(chartDef.boxplotBreakdownHierarchyDimension, materializeDefaults);
  }

  private static void enforceDimensions(@Nullable List<DimensionDef> dimensions, boolean materializeDefaults) {
    if (dimensions == null) {
      return;
    }
    for (DimensionDef dimension : dimensions) {
      if (dimension == null) {
        continue;
      }
      // Defaults are filled in only on the saved-chart path; the rendering path passes false and
      // only sets isA.
      if (materializeDefaults) {
        materializeDimensionDefaults(dimension);
      }
      dimension.isA = "dimension";
    }
  }

  private static void enforceHierarchyDimensions(@Nullable List<HierarchyDef> hierarchies, boolean materializeDefaults) {
    if (hierarchies == null) {
      return;
    }
    for (HierarchyDef hierarchy : hierarchies) {
      if (hierarchy == null) {
        continue;
      }
      enforceDimensions(hierarchy.dimensions, materializeDefaults);
    }
  }

  private static void materializeDimensionDefaults(DimensionDef dimension) {
    // The whole sort object is replaced, so a sort that exists but has no "type" loses any other
    // properties it held. A sort that already has a type is kept untouched.
    if (dimension.sort == null || !dimension.sort.has("type")) {
      // Default to an ascending natural sort
      dimension.sort = new JsonObject();
      dimension.sort.addProperty("type", "NATURAL");
      dimension.sort.addProperty("sortAscending", true);
    }
    // A maxValues of zero or below is treated as unset. It is replaced only when
    // ChartRequestBuilder.axisHasPrunableValues returns true, and in that case the generated
    // others category is switched on together with the limit.
    if (dimension.maxValues <= 0 && ChartRequestBuilder.axisHasPrunableValues(dimension)) {
      dimension.maxValues = ChartRequestBuilder.getDefaultMaxValues(dimension);
      dimension.generateOthersCategory = true;
    }
  }

  /**
   * Every unaggregated field gets "ua", including the X/Y dimensions inside each dimension pair
   * and the geometry and colour fields of each geo layer. Null pairs and null layers are skipped.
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
      for (ChartDef.NADimensionPair pair : chartDef.uaDimensionPair) {
        if (pair == null) {
          continue;
        }
        enforceNADimensionsIsA(pair.uaXDimension);
        enforceNADimensionsIsA(pair.uaYDimension);
      }
    }
    if (chartDef.geoLayers != null) {
      for (ChartDef.GeometryLayer geoLayer : chartDef.geoLayers) {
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
   * Takes a wildcard list so that any list whose element type extends ChartDef.Unaggregated can be
   * passed.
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

  // Transparency

  private static void enforceNonZeroTransparency(ChartDef chartDef) {
    // The comparison is exact, so a small non-zero value such as 0.01 is kept as it is.
    if (chartDef.colorOptions != null && chartDef.colorOptions.transparency == 0.) {
      chartDef.colorOptions.transparency = DEFAULT_CHART_TRANSPARENCY;
    }
    if (chartDef.geoLayers != null) {
      for (ChartDef.GeometryLayer geoLayer : chartDef.geoLayers) {
        if (geoLayer != null && geoLayer.colorOptions != null && geoLayer.colorOptions.transparency == 0.) {
          geoLayer.colorOptions.transparency = DEFAULT_CHART_TRANSPARENCY;
        }
      }
    }
  }

  /**
   * Applies only to genericDimension1; the other dimension slots keep their ignoreEmptyBins
   * setting.
   */
  private static void enforceIgnoreEmptyBins(ChartDef chartDef) {
    if (chartDef.genericDimension1 != null) {
      for (DimensionDef dimension : chartDef.genericDimension1) {
        if (dimension != null) {
          dimension.ignoreEmptyBins = true;
        }
      }
    }
  }

  // Zoom options

  private static void enforceLineZoomDisabled(ChartDef chartDef) {
    if (chartDef.linesZoomOptions == null) {
      chartDef.linesZoomOptions = new ChartDef.LinesZoomOptions();
    }
    chartDef.linesZoomOptions.enabled = false;
    chartDef.linesZoomOptions.displayBrush = false;
  }

  /**
   * Same pattern as the line zoom: the options object is created if needed, then enabled is forced
   * false.
   */
  private static void enforceScatterZoomDisabled(ChartDef chartDef) {
    if (chartDef.scatterZoomOptions == null) {
      chartDef.scatterZoomOptions = new ChartDef.ScatterZoomOptions();
    }
    chartDef.scatterZoomOptions.enabled = false;
  }

  // Gridlines

  private static void enforceGridlines(ChartDef chartDef) {
    // Both gridline orientations are created if missing, although only one of them is switched on
    // below.
    if (chartDef.gridlinesOptions == null) {
      chartDef.gridlinesOptions = new ChartDef.GridlinesOptions();
    }
    if (chartDef.gridlinesOptions.horizontal == null) {
      chartDef.gridlinesOptions.horizontal = new ChartDef.GridlinesOption();
    }
    if (chartDef.gridlinesOptions.vertical == null) {
      chartDef.gridlinesOptions.vertical = new ChartDef.GridlinesOption();
    }

    // Stacked bars get vertical gridlines, and every other type gets horizontal ones. The show
    // flag of the other orientation is not touched, so a value already set on it stays.
    if (chartDef.type == ChartType.stacked_bars) {
      chartDef.gridlinesOptions.vertical.show = true;
      ensureLineFormatting(chartDef.gridlinesOptions.vertical);
    } else {
      chartDef.gridlinesOptions.horizontal.show = true;
      // The horizontal gridlines follow the left Y axis unless an axis type was already chosen.
      if (chartDef.gridlinesOptions.horizontal.displayAxis == null) {
        chartDef.gridlinesOptions.horizontal.displayAxis = new ChartDef.GridlinesAxis();
      }
      if (chartDef.gridlinesOptions.horizontal.displayAxis.type == null) {
        chartDef.gridlinesOptions.horizontal.displayAxis.type = ChartDef.GridlinesAxisType.LEFT_Y_AXIS;
      }
      ensureLineFormatting(chartDef.gridlinesOptions.horizontal);
    }
  }

  // Values in chart

  private static void enforceValuesInChart(ChartDef chartDef) {
    // Switches values on at two levels: the chart-wide flags and the flag on each non-null generic
    // measure, creating option objects where they are missing.
    if (chartDef.valuesInChartDisplayOptions == null) {
      chartDef.valuesInChartDisplayOptions = new ChartDef.ValuesInChartDisplayOptions();
    }
    chartDef.valuesInChartDisplayOptions.displayValues = true;
    chartDef.valuesInChartDisplayOptions.displayPieLabelsOrValues = true; // for treemaps & donuts
    if (chartDef.genericMeasures == null) {
      return;
    }
    for (MeasureDef genericMeasure : chartDef.genericMeasures) {
      if (genericMeasure == null) {
        continue;
      }
      if (genericMeasure.valuesInChartDisplayOptions == null) {
        genericMeasure.valuesInChartDisplayOptions = new MeasureDef.MeasureValuesInChartDisplayOptions();
      }
      genericMeasure.valuesInChartDisplayOptions.displayValues = true;
    }
  }

  private static void enforceValuesInChartFormatting(ChartDef chartDef) {
    // Chart-level text formatting is applied when either chart-wide flag is true, so pie-style
    // labels are also covered.
    if (chartDef.valuesInChartDisplayOptions != null && (chartDef.valuesInChartDisplayOptions.displayValues || chartDef.valuesInChartDisplayOptions.displayPieLabelsOrValues)) {
      chartDef.valuesInChartDisplayOptions.overlappingStrategy = ChartDef.ValuesInChartOverlappingStrategy.AUTO;
      chartDef.valuesInChartDisplayOptions.textFormatting = enforceValueTextFormatting(chartDef.valuesInChartDisplayOptions.textFormatting);
    }
    if (chartDef.genericMeasures != null) {
      for (MeasureDef measure : chartDef.genericMeasures) {
        // Per-measure formatting is applied only to measures whose own displayValues is true;
        // measures with values off keep their formatting.
        if (measure != null
            && measure.valuesInChartDisplayOptions != null
            && measure.valuesInChartDisplayOptions.displayValues
        ) {
          measure.valuesInChartDisplayOptions.textFormatting = enforceValueTextFormatting(measure.valuesInChartDisplayOptions.textFormatting);
        }
      }
    }
  }

  /**
   * Reuses the given object when there is one, otherwise creates a new one. It overwrites size,
   * font colour and background on every call, whatever values they held before.
   */
  private static ChartDef.TextFormattingOptions enforceValueTextFormatting(ChartDef.@Nullable TextFormattingOptions formatting) {
    if (formatting == null) {
      formatting = new ChartDef.TextFormattingOptions();
    }
    formatting.fontSize = 11;
    formatting.fontColor = "#000000";
    formatting.hasBackground = true;
    formatting.backgroundColor = "#FFFFFF80";
    return formatting;
  }

  // Ticks

  private static void enforceAutomaticTicks(ChartDef chartDef) {
    // The X axis and radial axis formatting are always created. Existing Y axes are each set to
    // automatic ticks, and the gauge axis only when gauge options already exist.
    if (chartDef.xAxisFormatting == null) {
      chartDef.xAxisFormatting = new ChartDef.AxisFormattingOptions();
    }
    setAutomaticTicks(chartDef.xAxisFormatting);
    if (chartDef.yAxesFormatting != null) {
      for (ChartDef.AxisFormattingOptions axisFormatting : chartDef.yAxesFormatting) {
        setAutomaticTicks(axisFormatting);
      }
    }
    if (chartDef.radialAxisFormatting == null) {
      chartDef.radialAxisFormatting = new ChartDef.AxisFormattingOptions();
    }
    setAutomaticTicks(chartDef.radialAxisFormatting);
    if (chartDef.gaugeOptions != null) {
      if (chartDef.gaugeOptions.axis == null) {
        chartDef.gaugeOptions.axis = new ChartDef.GaugeOptions.Axis();
      }
      setAutomaticTicks(chartDef.gaugeOptions.axis);
    }
  }

  /**
   * Automatic ticks here means INTERVAL mode with no fixed tick count; a null entry is skipped.
   */
  private static void setAutomaticTicks(ChartDef.@Nullable AxisFormattingOptions axisFormatting) {
    if (axisFormatting == null) {
      return;
    }
    if (axisFormatting.ticksConfig == null) {
      axisFormatting.ticksConfig = new ChartDef.AxisTicksConfig();
    }
    axisFormatting.ticksConfig.mode = ChartDef.AxisTicksConfig.AxisTicksConfigMode.INTERVAL;
    axisFormatting.ticksConfig.number = null;
  }

  /**
   * Duplicates the logic above because the gauge axis is a different type from
   * AxisFormattingOptions.
   */
  private static void setAutomaticTicks(ChartDef.GaugeOptions.@Nullable Axis axisFormatting) {
    if (axisFormatting == null) {
      return;
    }
    if (axisFormatting.ticksConfig == null) {
      axisFormatting.ticksConfig = new ChartDef.AxisTicksConfig();
    }
    axisFormatting.ticksConfig.mode = ChartDef.AxisTicksConfig.AxisTicksConfigMode.INTERVAL;
    axisFormatting.ticksConfig.number = null;
  }

  /**
   * The list is guaranteed non-null after the next call, so the loop below cannot fail on a
   * missing list.
   */
  private static void enforceYAxisLineAndTicksHidden(ChartDef chartDef) {
    ensureDefaultYAxesFormatting(chartDef);
    for (ChartDef.AxisFormattingOptions axisFormatting : chartDef.yAxesFormatting) {
      if (axisFormatting == null) {
        continue;
      }
      setAutomaticTicks(axisFormatting);
      axisFormatting.displayLineAndTicks = false;
    }
  }

  private static void enforceAxisTitlesVisible(ChartDef chartDef) {
    chartDef.xAxisFormatting.showAxisTitle = true;
    for (ChartDef.AxisFormattingOptions axisFormatting : chartDef.yAxesFormatting) {
      if (axisFormatting == null) {
        continue;
      }
      axisFormatting.showAxisTitle = true;
    }
  }

  /**
   * Both the left and the right Y axis end up with a formatting entry.
   */
  private static void ensureDefaultYAxesFormatting(ChartDef chartDef) {
    // Make sure both the left and the right Y axes have a formatting entry
    final String LEFT_Y_AXIS_ID = "y_left_0";
    final String RIGHT_Y_AXIS_ID = "y_right_0";
    // Existing entries are copied into a new ArrayList, so entries added below never change the
    // list object the definition held before the call.
    if (chartDef.yAxesFormatting == null || chartDef.yAxesFormatting.isEmpty()) {
      chartDef.yAxesFormatting = new ArrayList<>();
    } else {
      chartDef.yAxesFormatting = new ArrayList<>(chartDef.yAxesFormatting);
    }
    // An entry with no id is also taken as the left axis, and the first match wins. For example, [
    // {id null} ] becomes [ {id y_left_0}, {id y_right_0} ]: the existing entry is given the left
    // id and a new right entry is appended.
    ChartDef.AxisFormattingOptions leftAxisFormatting = chartDef.yAxesFormatting.stream()
        .filter(formatting -> formatting != null && (LEFT_Y_AXIS_ID.equals(formatting.id) || formatting.id == null))
        .findFirst().orElse(null);
    ChartDef.AxisFormattingOptions rightAxisFormatting = chartDef.yAxesFormatting.stream()
        .filter(formatting -> formatting != null && RIGHT_Y_AXIS_ID.equals(formatting.id))
        .findFirst().orElse(null);
    if (leftAxisFormatting == null) {
      leftAxisFormatting = new ChartDef.AxisFormattingOptions();
      leftAxisFormatting.id = LEFT_Y_AXIS_ID;
      chartDef.yAxesFormatting.add(leftAxisFormatting);
    } else if (leftAxisFormatting.id == null) {
      leftAxisFormatting.id = LEFT_Y_AXIS_ID;
    }
    if (rightAxisFormatting == null) {
      rightAxisFormatting = new ChartDef.AxisFormattingOptions();
      rightAxisFormatting.id = RIGHT_Y_AXIS_ID;
      chartDef.yAxesFormatting.add(rightAxisFormatting);
    }
  }

  // Line formatting

  private static void ensureLineFormatting(ChartDef.GridlinesOption gridlineOption) {
    if (gridlineOption.lineFormatting == null) {
      gridlineOption.lineFormatting = new ChartDef.LineFormatting();
    }
    gridlineOption.lineFormatting.type = ChartDef.ChartLineType.FILLED;
    gridlineOption.lineFormatting.size = 1;
    gridlineOption.lineFormatting.color = "#d9d9d9";
  }
}
