/*
 * Translates a frontend chart definition into the backend pivot request that fetches its data.
 * compute picks one builder per chart family, and each builder creates the matching request
 * subclass and sets its RequestType. Builders turn dimensions into axes through toAxis, which
 * fills in binning and sort/prune defaults, and turn measures into aggregations whose ids are
 * positional ("0", "1"), "tooltip_i", "size", "color" or "color_i". Chart filters are copied into
 * row filters, and post-prune limits cap how many values an axis or the whole result may hold.
 * Some charts also attach side requests for reference lines or gauge bounds, each built as a KPI
 * request from a partial copy of the chart definition. Default values are written back into the
 * caller's DimensionDef objects and their params, so those objects change after a build.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisDefPair;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.daltetra.dip.pivot.backend.model.GeometryColumn;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.model.SideResponseKey;
import com.daltetra.dip.pivot.backend.model.SimpleAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.pivot.backend.model.boxplots.PTBoxplotsRequest;
import com.daltetra.dip.pivot.backend.model.density.PT2DDensityRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrAdminRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapRawGeometryRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapScatterRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterRequest;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.DisplayType;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;
import com.daltetra.dip.pivot.frontend.model.NADimensionDef;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class ChartRequestBuilder {
    private ChartRequestBuilder() {}

    /**
     * Entry point: dispatches on chart type and returns whatever the chosen builder built. Several
     * types share one builder, for example scatter_map and density_heat_map. pivot_table may yield
     * a SimpleAggregatedRequest instead of a tensor request. Any type not listed, including a null
     * type, throws a checked Exception that names the type. The builders throw RuntimeException
     * when a required field is missing or when both members of a mutually exclusive pair of fields
     * are set.
     */
    public static PivotTableRequest compute(
        ChartDef chartDef
    ) throws Exception {
        PivotTableRequest request;
        switch (chartDef.type) {
            case grouped_columns:
            case stacked_columns:
            case stacked_bars:
            case lines:
            case stacked_area:
            case pie:
            case radar:
            case multi_columns_lines:
                request = computeStandardAggregated(chartDef);
                break;
            case pivot_table:
                request = computePivotTable(chartDef);
                break;
            case sankey:
            case treemap:
                request = computeHierarchical(chartDef);
                break;
            case binned_xy:
                request = computeBinnedXY(chartDef);
                break;
            case grouped_xy:
                request = computeGroupedXY(chartDef);
                break;
            case scatter:
                request = computeScatter(chartDef);
                break;
            case scatter_multiple_pairs:
                request = computeScatterMultiplePairs(chartDef);
                break;
            case admin_map:
                request = computeAdminMap(chartDef);
                break;
            case grid_map:
                request = computeGridMap(chartDef);
                break;
            case scatter_map:
            case density_heat_map:
                request = computeScatterMap(chartDef);
                break;
            case geom_map:
                request = computeGeometryMap(chartDef);
                break;
            case boxplots:
                request = computeBoxplots(chartDef);
                break;
            case density_2d:
                request = computeDensity2D(chartDef);
                break;
            case kpi:
                request = computeKpi(chartDef);
                break;
            case gauge:
                request = computeGauge(chartDef);
                break;
            case lift:
                request = computeLift(chartDef);
                break;
            default:
                throw new Exception("Unsupported chart type for dataset-backed chat display: '" + chartDef.type + "'");
        }
        return request;
    }

    /**
     * Builds the N-dimensional aggregated request shared by column, bar, line, area, pie, radar
     * and mixed column/line charts. Axis order is fixed: main dimension, then the secondary
     * genericDimension1, then facet and animation. When the main dimension is absent the secondary
     * one becomes axis 0. Measure aggregations come first with ids "0".."n-1", then tooltips, then
     * the extra measures for totals and values shown in the chart.
     */
    private static PivotTableTensorRequest computeStandardAggregated(ChartDef chartDef) {
        PivotTableTensorRequest request = new PivotTableTensorRequest();
        request.type = PivotTableRequest.RequestType.AGGREGATED_ND;

        // A mixed column/line chart keeps its secondary dimension only if at least one measure is
        // drawn as columns. Otherwise a reduced copy without it is used. That copy carries only
        // the fields set in withoutSecondaryDimension, so options such as stackedColumnsOptions,
        // linesZoomOptions and reference lines are absent from every step below in that case.
        ChartDef requestChartDef = (chartDef.type == ChartType.multi_columns_lines && !shouldTakeColorDimensionInAccount(chartDef))
            ? withoutSecondaryDimension(chartDef)
            : chartDef;

        List<AxisDef> axes = new ArrayList<>();
        DimensionDef mainDimension = getMainDimension(requestChartDef);
        if (mainDimension != null) {
            // Passing true marks this as the main dimension, which changes the default bin counts
            // and disables sorting for date axes.
            axes.add(toAxis(mainDimension, requestChartDef, true));
            if (requestChartDef.type != ChartType.stacked_bars) {
                // Caps axis 0 at 10000 distinct values for every type except stacked_bars. The
                // limit only targets index 0, which holds the main dimension here because it was
                // just added first.
                request.postPruneLimits.add(limit(10000, new int[] {0}, "Too many elements in axis: %d, limit %d"));
            }
        }
        // Only the first entry of genericDimension1 is used; any further entries are ignored.
        if (has(requestChartDef.genericDimension1)) {
            axes.add(toAxis(requestChartDef.genericDimension1.get(0), requestChartDef, false));
        }

        addStandardSubchartsAndAnimation(requestChartDef, request, axes);

        // Measures are checked only after the axes are built, so a request that fails here has
        // already written axis defaults into the dimension objects.
        if (!has(requestChartDef.genericMeasures)) {
            throw new RuntimeException("Invalid 'chartDef': missing required field 'genericMeasures'");
        }

        request.axes = axes.toArray(new AxisDef[0]);
        request.counts = true;
        // True only for a mixed column/line chart that keeps a secondary dimension and has both a
        // line measure and a column measure.
        request.computeSubTotals = shouldComputeSubTotals(requestChartDef);
        // Global cap with no axes to check and no message template, applied to the whole result.
        request.postPruneLimits.add(limit(100000, null, null));
        request.aggregations.addAll(toAggregations(requestChartDef.genericMeasures));
        request.aggregations.addAll(toTooltipAggregations(requestChartDef.tooltipMeasures));
        request.aggregations.addAll(toTotalsAggregations(requestChartDef));
        request.aggregations.addAll(toValuesInChartAggregations(requestChartDef));
        // Chart filters are copied before the zoom filter below, so the zoom range is always the
        // last filter in the list.
        request.filters = toFilters(requestChartDef, request.type);

        // The zoom range is applied only to a line chart whose main dimension is a date in
        // automatic binning. It also needs a displayInterval of exactly two values. A null
        // dateParams counts as automatic because toAxis then works on a fresh params object and
        // does not store it back on the dimension.
        if (requestChartDef.type == ChartType.lines
            && mainDimension != null
            && mainDimension.type == AxisDef.Type.DATE
            && (mainDimension.dateParams == null || mainDimension.dateParams.mode == DateAxisParams.BinningMode.AUTOMATIC)
            && requestChartDef.linesZoomOptions.displayInterval != null
            && requestChartDef.linesZoomOptions.displayInterval.length == 2
        ) {
            RowFilter zoomFilter = new RowFilter();
            zoomFilter.filterType = ChartFilter.FilterType.INTERACTIVE_DATE_FACET;
            zoomFilter.column = mainDimension.column;
            zoomFilter.columnType = AxisDef.Type.DATE;
            zoomFilter.dateFilterType = ChartFilter.DateFilterType.RANGE;
            // Bounds are rounded to the nearest whole number before being widened to double; for
            // example an interval of [1.6, 8.4] becomes 2.0 and 8.0.
            zoomFilter.minValue = (double)Math.round(requestChartDef.linesZoomOptions.displayInterval[0]);
            zoomFilter.maxValue = (double)Math.round(requestChartDef.linesZoomOptions.displayInterval[1]);
            request.filters.add(zoomFilter);
        }

        // Adds reference-line side requests, if any are resolvable, under REFERENCE_LINES.
        addSideRequests(requestChartDef, request);
        return request;
    }

    /**
     * A pivot table with no row or column dimension of either kind has nothing to break down by.
     * It becomes a single aggregated row built like a KPI, filters included. Otherwise it uses the
     * hierarchical tensor builder.
     */
    private static PivotTableRequest computePivotTable(ChartDef chartDef) {
        if (!has(chartDef.xDimension) && !has(chartDef.xHierarchyDimension) && !has(chartDef.yDimension) && !has(chartDef.yHierarchyDimension)) {
            return computeKpi(chartDef);
        }
        return computeHierarchical(chartDef);
    }

    /**
     * Builds the tensor request for pivot tables, sankey and treemap charts. X axes come before Y
     * axes. A hierarchy contributes only the current level of its first entry, while a plain
     * dimension list contributes every entry in order. For example, x=[A, B] and y=[C] give axes
     * A, B, C. No axis is treated as main, so the secondary bin defaults apply.
     */
    private static PivotTableTensorRequest computeHierarchical(ChartDef chartDef) {
        PivotTableTensorRequest request = new PivotTableTensorRequest();
        request.type = PivotTableRequest.RequestType.AGGREGATED_ND;

        // Each side may be given either as plain dimensions or as a hierarchy, never both.
        if (has(chartDef.xDimension) && has(chartDef.xHierarchyDimension)) {
            throw new RuntimeException("Invalid 'chartDef': cannot include both 'xDimension' and 'xHierarchyDimension'");
        }
        if (has(chartDef.yDimension) && has(chartDef.yHierarchyDimension)) {
            throw new RuntimeException("Invalid 'chartDef': cannot include both 'yDimension' and 'yHierarchyDimension'");
        }

        List<AxisDef> axes = new ArrayList<>();
        if (has(chartDef.xHierarchyDimension)) {
            axes.add(toAxis(chartDef.xHierarchyDimension.get(0).getCurrentDimension(), chartDef, false));
        } else if (has(chartDef.xDimension)) {
            for (DimensionDef dimension : chartDef.xDimension) {
                axes.add(toAxis(dimension, chartDef, false));
            }
        }
        if (has(chartDef.yHierarchyDimension)) {
            axes.add(toAxis(chartDef.yHierarchyDimension.get(0).getCurrentDimension(), chartDef, false));
        } else if (has(chartDef.yDimension)) {
            for (DimensionDef dimension : chartDef.yDimension) {
                axes.add(toAxis(dimension, chartDef, false));
            }
        }

        request.axes = axes.toArray(new AxisDef[0]);
        request.aggregations.addAll(toAggregations(chartDef.genericMeasures));
        request.aggregations.addAll(toTooltipAggregations(chartDef.tooltipMeasures));
        // Colour comes either from one shared "color" measure or from per-group "color_i"
        // measures, as chosen in toColorAggregations.
        request.aggregations.addAll(toColorAggregations(chartDef));
        request.filters = toFilters(chartDef, request.type);
        request.counts = true;
        // Subtotals are always requested here, unlike in computeStandardAggregated, where they
        // depend on the chart's measures.
        request.computeSubTotals = true;
        // The global cap here is 200000, twice the one used by the other tensor builders.
        request.postPruneLimits.add(limit(200000, null, null));
        return request;
    }

    /**
     * Builds an aggregated XY chart: one point per group value, positioned by the X measure (id
     * "0") and the Y measure (id "1"). Optional size and colour measures are added as well. The
     * group dimension is required unless a group hierarchy is given, and both X and Y measures are
     * required.
     */
    private static PivotTableTensorRequest computeGroupedXY(ChartDef chartDef) {
        PivotTableTensorRequest request = new PivotTableTensorRequest();
        request.type = PivotTableRequest.RequestType.AGGREGATED_ND;
        request.postPruneLimits.add(limit(100000, null, null));

        List<AxisDef> axes = new ArrayList<>();
        axes.add(toAxis(getGroupDimension(chartDef), chartDef, false));
        addStandardSubchartsAndAnimation(chartDef, request, axes);

        request.axes = axes.toArray(new AxisDef[0]);
        request.aggregations.add(toAggregation(getOnly(chartDef.xMeasure, "xMeasure"), "0"));
        request.aggregations.add(toAggregation(getOnly(chartDef.yMeasure, "yMeasure"), "1"));
        // Only the first size or colour measure is used; further entries are ignored.
        if (has(chartDef.sizeMeasure)) {
            request.aggregations.add(toAggregation(chartDef.sizeMeasure.get(0), "size"));
        }
        if (has(chartDef.colorMeasure)) {
            request.aggregations.add(toAggregation(chartDef.colorMeasure.get(0), "color"));
        }
        request.filters = toFilters(chartDef, request.type);
        return request;
    }

    /**
     * Builds a binned XY heat map whose two axes are the X and Y dimensions. Neither axis counts
     * as main, so numerical axes default to 10 bins and automatic date axes to at most 10 bins
     * under the binned_xy rules. Each side accepts a plain dimension or a hierarchy, but not both.
     * No generic measures are read, only the optional size, colour and tooltip measures.
     */
    private static PivotTableTensorRequest computeBinnedXY(ChartDef chartDef) {
        PivotTableTensorRequest request = new PivotTableTensorRequest();
        request.type = PivotTableRequest.RequestType.AGGREGATED_ND;
        request.postPruneLimits.add(limit(100000, null, null));

        if (has(chartDef.xDimension) && has(chartDef.xHierarchyDimension)) {
            throw new RuntimeException("Invalid 'chartDef': cannot include both 'xDimension' and 'xHierarchyDimension'");
        }
        if (has(chartDef.yDimension) && has(chartDef.yHierarchyDimension)) {
            throw new RuntimeException("Invalid 'chartDef': cannot include both 'yDimension' and 'yHierarchyDimension'");
        }

        DimensionDef xDimension = has(chartDef.xHierarchyDimension)
            ? chartDef.xHierarchyDimension.get(0).getCurrentDimension()
            : getOnly(chartDef.xDimension, "xDimension");
        DimensionDef yDimension = has(chartDef.yHierarchyDimension)
            ? chartDef.yHierarchyDimension.get(0).getCurrentDimension()
            : getOnly(chartDef.yDimension, "yDimension");

        List<AxisDef> axes = new ArrayList<>();
        axes.add(toAxis(xDimension, chartDef, false));
        axes.add(toAxis(yDimension, chartDef, false));
        addStandardSubchartsAndAnimation(chartDef, request, axes);

        request.axes = axes.toArray(new AxisDef[0]);
        if (has(chartDef.sizeMeasure)) {
            request.aggregations.add(toAggregation(chartDef.sizeMeasure.get(0), "size"));
        }
        if (has(chartDef.colorMeasure)) {
            request.aggregations.add(toAggregation(chartDef.colorMeasure.get(0), "color"));
        }
        request.aggregations.addAll(toTooltipAggregations(chartDef.tooltipMeasures));
        request.filters = toFilters(chartDef, request.type);
        return request;
    }

    /**
     * Builds a lift request: one group axis plus facet and animation axes, with X and Y measures
     * as aggregations "0" and "1". The overall cap is 10000 rather than 100000. diminishingReturns
     * is switched on only in this builder.
     */
    private static PivotTableTensorRequest computeLift(ChartDef chartDef) {
        PivotTableTensorRequest request = new PivotTableTensorRequest();
        request.type = PivotTableRequest.RequestType.AGGREGATED_ND;
        request.postPruneLimits.add(limit(10000, null, null));

        List<AxisDef> axes = new ArrayList<>();
        axes.add(toAxis(getGroupDimension(chartDef), chartDef, false));
        addStandardSubchartsAndAnimation(chartDef, request, axes);
        request.axes = axes.toArray(new AxisDef[0]);
        request.aggregations.add(toAggregation(getOnly(chartDef.xMeasure, "xMeasure"), "0"));
        request.aggregations.add(toAggregation(getOnly(chartDef.yMeasure, "yMeasure"), "1"));
        request.filters = toFilters(chartDef, request.type);
        request.diminishingReturns = true;
        return request;
    }

    /**
     * Builds an unaggregated scatter request: X and Y come from the single uaXDimension and
     * uaYDimension entries, and optional size, colour, shape and tooltip columns are added as
     * extra columns. Shape is always sent as ALPHANUM, whatever its declared type.
     */
    private static PTScatterRequest computeScatter(ChartDef chartDef) {
        PTScatterRequest request = new PTScatterRequest();
        request.type = PivotTableRequest.RequestType.SCATTER_NON_AGGREGATED;
        // Defaults to 1000000 rows when scatterOptions is absent or its numberOfRecords is not
        // positive.
        request.maxRows = getScatterMaxRows(chartDef);
        request.xAxis = toScatterAxis(getOnly(chartDef.uaXDimension, "uaXDimension"));
        request.yAxis = toScatterAxis(getOnly(chartDef.uaYDimension, "uaYDimension"));
        if (has(chartDef.uaSize)) {
            request.columns.add(toUnaggregated(chartDef.uaSize.get(0), "size", null));
        }
        if (has(chartDef.uaColor)) {
            request.columns.add(toUnaggregated(chartDef.uaColor.get(0), "color", null));
        }
        if (has(chartDef.uaShape)) {
            request.columns.add(toUnaggregated(chartDef.uaShape.get(0), "shape", AxisDef.Type.ALPHANUM));
        }
        // Tooltip columns get ids from their position, tooltip_0, tooltip_1 and so on, which the
        // response uses to tell them apart.
        for (int i = 0; i < chartDef.uaTooltip.size(); i++) {
            request.columns.add(toUnaggregated(chartDef.uaTooltip.get(i), "tooltip_" + i, null));
        }
        request.filters = toFilters(chartDef, request.type);
        addSideRequests(chartDef, request);
        return request;
    }

    /**
     * Builds a scatter request with several X/Y pairs. A pair without its own X borrows one
     * through getPairUaXDimension. A pair that still lacks an X, or lacks a Y, is skipped without
     * error. For example, with pairs (a, b) and (none, c), the second pair borrows a and yields
     * (a, c). If two pairs were fully defined, the second pair would be dropped instead.
     */
    private static PTScatterMultiplePairsRequest computeScatterMultiplePairs(ChartDef chartDef) {
        PTScatterMultiplePairsRequest request = new PTScatterMultiplePairsRequest();
        request.type = PivotTableRequest.RequestType.SCATTER_MULTIPLE_PAIRS_NON_AGGREGATED;
        request.maxRows = getScatterMultiplePairsMaxRows(chartDef);
        if (chartDef.uaDimensionPair != null) {
            for (ChartDef.NADimensionPair pair : chartDef.uaDimensionPair) {
                List<NADimensionDef> pairXAxis = getPairUaXDimension(chartDef.uaDimensionPair, pair);
                if (has(pairXAxis) && has(pair.uaYDimension)) {
                    AxisDefPair axisPair = new AxisDefPair();
                    axisPair.xAxis = toScatterAxis(pairXAxis.get(0));
                    axisPair.yAxis = toScatterAxis(pair.uaYDimension.get(0));
                    request.axisPairs.add(axisPair);
                }
            }
        }
        for (int i = 0; i < chartDef.uaTooltip.size(); i++) {
            request.columns.add(toUnaggregated(chartDef.uaTooltip.get(i), "tooltip_" + i, null));
        }
        request.filters = toFilters(chartDef, request.type);
        addSideRequests(chartDef, request);
        return request;
    }

    /**
     * Builds a map aggregated by administrative regions of the single geometry column, with
     * optional colour and size measures plus tooltips. Region counts are always requested.
     */
    private static PTMapAggrAdminRequest computeAdminMap(ChartDef chartDef) {
        PTMapAggrAdminRequest request = new PTMapAggrAdminRequest();
        request.type = PivotTableRequest.RequestType.AGGREGATED_GEO_ADMIN;

        ChartDef.Unaggregated geometry = getOnly(chartDef.geometry, "geometry");
        request.geoColumn = geometry.column;
        // An admin level of 0 or below falls back to level 2, so an unset level never reaches the
        // backend.
        request.adminLevel = geometry.adminLevel > 0 ? geometry.adminLevel : 2;
        // Regions are drawn filled only for the filled_map variant; every other variant gives
        // false.
        request.filled = chartDef.variant == ChartVariant.filled_map;
        if (has(chartDef.colorMeasure)) {
            request.aggregations.add(toAggregation(chartDef.colorMeasure.get(0), "color"));
        }
        if (has(chartDef.sizeMeasure)) {
            request.aggregations.add(toAggregation(chartDef.sizeMeasure.get(0), "size"));
        }
        request.aggregations.addAll(toTooltipAggregations(chartDef.tooltipMeasures));
        request.counts = true;
        request.filters = toFilters(chartDef, request.type);
        return request;
    }

    /**
     * Builds a map aggregated on a longitude/latitude grid. The cell radius in each direction
     * falls back to 0.5 degrees when mapGridOptions is absent or the value is not positive.
     */
    private static PTMapAggrGridRequest computeGridMap(ChartDef chartDef) {
        PTMapAggrGridRequest request = new PTMapAggrGridRequest();
        request.type = PivotTableRequest.RequestType.AGGREGATED_GEO_GRID;
        request.geoColumn = getOnly(chartDef.geometry, "geometry").column;
        request.lonRadiusDeg = getGridLonRadius(chartDef);
        request.latRadiusDeg = getGridLatRadius(chartDef);
        if (has(chartDef.colorMeasure)) {
            request.aggregations.add(toAggregation(chartDef.colorMeasure.get(0), "color"));
        }
        if (has(chartDef.sizeMeasure)) {
            request.aggregations.add(toAggregation(chartDef.sizeMeasure.get(0), "size"));
        }
        request.aggregations.addAll(toTooltipAggregations(chartDef.tooltipMeasures));
        request.counts = true;
        request.filters = toFilters(chartDef, request.type);
        return request;
    }

    /**
     * Builds the point request shared by scatter maps and density heat maps. Rows are capped at a
     * fixed 100000, unlike plain scatter, which reads its cap from the chart options.
     */
    private static PTMapScatterRequest computeScatterMap(ChartDef chartDef) {
        PTMapScatterRequest request = new PTMapScatterRequest();
        request.type = PivotTableRequest.RequestType.MAP_SCATTER_NON_AGGREGATED;
        request.maxRows = 100000;
        request.geoColumn = getOnly(chartDef.geometry, "geometry").column;
        if (has(chartDef.uaSize)) {
            request.columns.add(toUnaggregated(chartDef.uaSize.get(0), "size", null));
        }
        if (has(chartDef.uaColor)) {
            request.columns.add(toUnaggregated(chartDef.uaColor.get(0), "color", null));
        }
        for (int i = 0; i < chartDef.uaTooltip.size(); i++) {
            request.columns.add(toUnaggregated(chartDef.uaTooltip.get(i), "tooltip_" + i, null));
        }
        request.filters = toFilters(chartDef, request.type);
        return request;
    }

    /**
     * Builds a raw geometry request with one geometry column per displayable layer and an optional
     * colour column per layer. Tooltip columns are shared by all layers.
     */
    private static PTMapRawGeometryRequest computeGeometryMap(ChartDef chartDef) {
        PTMapRawGeometryRequest request = new PTMapRawGeometryRequest();
        request.type = PivotTableRequest.RequestType.RAW_GEOMETRY;
        request.geoColumns = new ArrayList<>();
        List<ChartDef.GeometryLayer> displayableLayers = getDisplayableGeometryLayers(chartDef.geoLayers);
        // layerIndex counts only displayable layers, so colour ids follow that filtered order.
        // With layers [blank, L1], L1's colour gets id color_0, not color_1.
        for (int layerIndex = 0; layerIndex < displayableLayers.size(); layerIndex++) {
            ChartDef.GeometryLayer layer = displayableLayers.get(layerIndex);
            if (has(layer.geometry)) {
                ChartDef.Geometry geometry = layer.geometry.get(0);
                GeometryColumn geoColumn = new GeometryColumn();
                geoColumn.column = geometry.column;
                geoColumn.aggregationFunction = geometry.aggregationFunction;
                request.geoColumns.add(geoColumn);
                if (hasDisplayableUaColor(layer)) {
                    request.columns.add(toUnaggregated(layer.uaColor.get(0), "color_" + layerIndex, null));
                }
            }
        }
        for (int i = 0; i < chartDef.uaTooltip.size(); i++) {
            request.columns.add(toUnaggregated(chartDef.uaTooltip.get(i), "tooltip_" + i, null));
        }
        request.filters = toFilters(chartDef, request.type);
        return request;
    }

    /**
     * Builds a box plot request for the single boxplotValue column, sent with a null id. Breakdown
     * axes are optional.
     */
    private static PTBoxplotsRequest computeBoxplots(ChartDef chartDef) {
        PTBoxplotsRequest request = new PTBoxplotsRequest();
        request.type = PivotTableRequest.RequestType.BOXPLOTS;
        List<AxisDef> axes = new ArrayList<>();
        DimensionDef breakdownDimension = getBreakdownDimension(chartDef);
        if (breakdownDimension != null) {
            axes.add(toAxis(breakdownDimension, chartDef, false));
        }
        // The secondary dimension is used only under a breakdown dimension. The request therefore
        // has zero, one or two axes, and genericDimension1 alone never forms an axis.
        if (breakdownDimension != null && has(chartDef.genericDimension1)) {
            axes.add(toAxis(chartDef.genericDimension1.get(0), chartDef, false));
        }
        request.axes = axes.toArray(new AxisDef[0]);
        request.column = toUnaggregated(getOnly(chartDef.boxplotValue, "boxplotValue"), null, null);
        request.filters = toFilters(chartDef, request.type);
        return request;
    }

    /**
     * Builds a 2D density request from just the X and Y column names. No binning, sorting or
     * aggregation settings are sent, only filters.
     */
    private static PT2DDensityRequest computeDensity2D(ChartDef chartDef) {
        PT2DDensityRequest request = new PT2DDensityRequest();
        request.type = PivotTableRequest.RequestType.DENSITY_2D;
        request.xColumn = getOnly(chartDef.xDimension, "xDimension").column;
        request.yColumn = getOnly(chartDef.yDimension, "yDimension").column;
        request.filters = toFilters(chartDef, request.type);
        return request;
    }

    /**
     * KPI with filters, including aggregation filters; used for kpi charts and for pivot tables
     * without dimensions.
     */
    private static SimpleAggregatedRequest computeKpi(ChartDef chartDef) {
        return computeKpi(chartDef, true, true);
    }

    private static SimpleAggregatedRequest computeKpi(ChartDef chartDef, boolean withFilters) {
        return computeKpi(chartDef, withFilters, true);
    }

    /**
     * Builds a single-row aggregated request with no axes. The aggregations are the generic
     * measures, then tooltips, colour groups, totals and in-chart values. When withFilters is
     * false the filters field is not assigned at all. When includeAggregationFilters is false,
     * AGGREGATION_FILTER entries are dropped. Side requests use both switches.
     */
    private static SimpleAggregatedRequest computeKpi(ChartDef chartDef, boolean withFilters, boolean includeAggregationFilters) {
        SimpleAggregatedRequest request = new SimpleAggregatedRequest();
        request.type = PivotTableRequest.RequestType.NO_PIVOT_AGGREGATED;
        request.counts = true;
        request.aggregations.addAll(toAggregations(chartDef.genericMeasures));
        request.aggregations.addAll(toTooltipAggregations(chartDef.tooltipMeasures));
        request.aggregations.addAll(toColorGroupAggregations(chartDef));
        request.aggregations.addAll(toTotalsAggregations(chartDef));
        request.aggregations.addAll(toValuesInChartAggregations(chartDef));
        if (withFilters) {
            request.filters = toFilters(chartDef, request.type, includeAggregationFilters);
        }
        return request;
    }

    /**
     * Builds a gauge request: like the KPI, but without colour-group aggregations and without
     * assigning side requests through addSideRequests. Instead it attaches gauge min, max, target
     * and range side requests.
     */
    private static SimpleAggregatedRequest computeGauge(ChartDef chartDef) {
        SimpleAggregatedRequest request = new SimpleAggregatedRequest();
        request.type = PivotTableRequest.RequestType.NO_PIVOT_AGGREGATED;
        request.counts = true;
        request.aggregations.addAll(toAggregations(chartDef.genericMeasures));
        request.aggregations.addAll(toTooltipAggregations(chartDef.tooltipMeasures));
        request.aggregations.addAll(toTotalsAggregations(chartDef));
        request.aggregations.addAll(toValuesInChartAggregations(chartDef));
        request.filters = toFilters(chartDef, request.type);
        addGaugeSideRequests(chartDef, request);
        return request;
    }

    /**
     * Appends the first facet and the first animation dimension after the axes already built. Each
     * gets a limit that targets its own index. For example, with main and secondary axes present,
     * the facet lands at index 2 with a 200-subchart cap and the animation at index 3 with a
     * 1000-step cap.
     */
    private static void addStandardSubchartsAndAnimation(ChartDef chartDef, PivotTableAggregatedRequest request, List<AxisDef> axes) {
        if (has(chartDef.facetDimension)) {
            axes.add(toAxis(chartDef.facetDimension.get(0), chartDef, false));
            request.postPruneLimits.add(limit(200, new int[] {axes.size() - 1}, "Too many subcharts: %d, limit %d"));
        }
        if (has(chartDef.animationDimension)) {
            axes.add(toAxis(chartDef.animationDimension.get(0), chartDef, false));
            request.postPruneLimits.add(limit(1000, new int[] {axes.size() - 1}, "Too many animation steps: %d, limit %d"));
        }
    }

    /**
     * Returns the current level of the first hierarchy entry, else the first plain dimension, else
     * null. Setting both kinds throws.
     */
    private static @Nullable DimensionDef getMainDimension(ChartDef chartDef) {
        if (has(chartDef.genericDimension0) && has(chartDef.genericHierarchyDimension)) {
            throw new RuntimeException("Invalid 'chartDef': cannot include both 'genericDimension0' and 'genericHierarchyDimension'");
        }
        if (has(chartDef.genericHierarchyDimension)) {
            return chartDef.genericHierarchyDimension.get(0).getCurrentDimension();
        }
        return has(chartDef.genericDimension0) ? chartDef.genericDimension0.get(0) : null;
    }

    /**
     * Like getMainDimension, but a group dimension is required, so the absence of both kinds
     * throws instead of returning null.
     */
    private static DimensionDef getGroupDimension(ChartDef chartDef) {
        if (has(chartDef.groupDimension) && has(chartDef.groupHierarchyDimension)) {
            throw new RuntimeException("Invalid 'chartDef': cannot include both 'groupDimension' and 'groupHierarchyDimension'");
        }
        if (has(chartDef.groupHierarchyDimension)) {
            return chartDef.groupHierarchyDimension.get(0).getCurrentDimension();
        }
        return getOnly(chartDef.groupDimension, "groupDimension");
    }

    /**
     * Optional breakdown for box plots; returns null when neither kind is set and throws when both
     * are.
     */
    private static @Nullable DimensionDef getBreakdownDimension(ChartDef chartDef) {
        if (has(chartDef.boxplotBreakdownDim) && has(chartDef.boxplotBreakdownHierarchyDimension)) {
            throw new RuntimeException("Invalid 'chartDef': cannot include both 'boxplotBreakdownDim' and 'boxplotBreakdownHierarchyDimension'");
        }
        if (has(chartDef.boxplotBreakdownHierarchyDimension)) {
            return chartDef.boxplotBreakdownHierarchyDimension.get(0).getCurrentDimension();
        }
        return has(chartDef.boxplotBreakdownDim) ? chartDef.boxplotBreakdownDim.get(0) : null;
    }

    /**
     * Copies the dimension into an axis and normalizes its binning. A numerical or date dimension
     * whose mode is TREAT_AS_ALPHANUM becomes an ALPHANUM axis and sends no binning params. The
     * sort/prune settings are still derived from the original dimension, whose type stays
     * unchanged. Other types are copied without params.
     */
    private static AxisDef toAxis(DimensionDef dimension, ChartDef chartDef, boolean isMainDimension) {
        AxisDef axis = new AxisDef();
        axis.column = dimension.column;
        axis.type = dimension.type;
        axis.name = dimension.name;
        axis.isRBND = dimension.isRBND;
        if (axis.type == AxisDef.Type.NUMERICAL) {
            // May return the dimension's own params object, so the defaults filled in there are
            // also written into the caller's dimension.
            NumericalAxisParams numParams = normalizeNumericalAxisParams(dimension, chartDef, isMainDimension);
            if (numParams.mode == null) {
                numParams.mode = NumericalAxisParams.BinningMode.FIXED_NB;
            }
            if (numParams.mode != NumericalAxisParams.BinningMode.TREAT_AS_ALPHANUM) {
                axis.numParams = numParams;
            } else {
                axis.type = AxisDef.Type.ALPHANUM;
            }
        } else if (axis.type == AxisDef.Type.DATE) {
            DateAxisParams dateParams = normalizeDateAxisParams(dimension, chartDef, isMainDimension);
            if (dateParams.mode == null) {
                dateParams.mode = DateAxisParams.BinningMode.AUTOMATIC;
            }
            if (dateParams.mode != DateAxisParams.BinningMode.TREAT_AS_ALPHANUM) {
                axis.dateParams = dateParams;
            } else {
                axis.type = AxisDef.Type.ALPHANUM;
            }
        }
        axis.sortPrune = toSortPrune(dimension, chartDef, isMainDimension);
        return axis;
    }

    /**
     * Fills numerical binning defaults, reusing the dimension's params object when it has one. A
     * FIXED_NB mode without params, or with zero or negative bins, gets the chart-specific count:
     * for example 10 for a main grouped_columns axis, 5 for a secondary one, and 30 for a line
     * chart. A FIXED_SIZE mode with a non-positive size gets 100. A missing emptyBinsMode becomes
     * ZEROS.
     */
    private static NumericalAxisParams normalizeNumericalAxisParams(DimensionDef dimension, ChartDef chartDef, boolean isMainDimension) {
        NumericalAxisParams numParams = dimension.numParams == null ? new NumericalAxisParams() : dimension.numParams;
        if (numParams.mode == null) {
            numParams.mode = NumericalAxisParams.BinningMode.FIXED_NB;
        }
        if (numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB && (dimension.numParams == null || numParams.nbBins <= 0)) {
            numParams.nbBins = getNumericalBinNumber(chartDef.type, isMainDimension);
        }
        if (numParams.mode == NumericalAxisParams.BinningMode.FIXED_SIZE && numParams.binSize <= 0) {
            numParams.binSize = 100;
        }
        if (numParams.emptyBinsMode == null) {
            numParams.emptyBinsMode = NumericalAxisParams.EmptyBinsMode.ZEROS;
        }
        return numParams;
    }

    /**
     * Fills date binning defaults, reusing the dimension's params object when present. In
     * AUTOMATIC mode the maximum bin count is always replaced by the chart-specific value, for
     * example 1000 for a main line axis, even if the dimension already carried its own.
     */
    private static DateAxisParams normalizeDateAxisParams(DimensionDef dimension, ChartDef chartDef, boolean isMainDimension) {
        DateAxisParams dateParams = dimension.dateParams == null ? new DateAxisParams() : dimension.dateParams;
        if (dateParams.mode == null) {
            dateParams.mode = DateAxisParams.BinningMode.AUTOMATIC;
        }
        if (dateParams.mode == DateAxisParams.BinningMode.AUTOMATIC) {
            dateParams.maxBinNumberForAutomaticMode = getAutomaticMaxBinNumber(chartDef.type, isMainDimension);
        }
        return dateParams;
    }

    /**
     * Default numerical bin count by chart type. Only grouped, stacked column and stacked bar
     * charts distinguish main from secondary axes.
     */
    private static int getNumericalBinNumber(ChartType chartType, boolean isMainDimension) {
        switch (chartType) {
            case grouped_columns:
            case stacked_columns:
            case stacked_bars:
                return isMainDimension ? 10 : 5;
            case binned_xy:
                return 10;
            default:
                return 30;
        }
    }

    /**
     * Upper bound on automatic date bins. Line and area main axes allow far more bins (1000) than
     * any other case, while binned_xy uses 10 on both axes.
     */
    private static int getAutomaticMaxBinNumber(ChartType chartType, boolean isMainDimension) {
        switch (chartType) {
            case grouped_columns:
            case stacked_columns:
            case stacked_bars:
                return isMainDimension ? 30 : 5;
            case lines:
            case stacked_area:
                return isMainDimension ? 1000 : 10;
            case pie:
            case multi_columns_lines:
                return isMainDimension ? 30 : 10;
            case binned_xy:
                return 10;
            default:
                return 30;
        }
    }

    /**
     * Builds an axis for unaggregated scatter data, whose dimension carries its type as a string.
     * valueOf throws on any name that is not an AxisDef.Type constant, and so do the sortBy and
     * dateMode parses.
     */
    private static AxisDef toScatterAxis(NADimensionDef dimension) {
        AxisDef axis = new AxisDef();
        axis.column = dimension.column;
        axis.type = AxisDef.Type.valueOf(dimension.type);
        if (dimension.treatAsAlphanum && axis.type == AxisDef.Type.NUMERICAL) {
            axis.type = AxisDef.Type.ALPHANUM;
        }
        if (axis.type == AxisDef.Type.ALPHANUM) {
            axis.sortPrune = new AxisSortPrune();
            // Without an explicit sort, categories are ordered by count, descending. Any explicit
            // sort type is applied ascending.
            axis.sortPrune.sortType = dimension.sortBy == null ? AxisSortPrune.SortType.COUNT : AxisSortPrune.SortType.valueOf(dimension.sortBy);
            axis.sortPrune.sortAscending = axis.sortPrune.sortType != AxisSortPrune.SortType.COUNT;
        } else if (axis.type == AxisDef.Type.DATE) {
            // A date axis without an explicit mode uses RANGE.
            axis.dateMode = Unaggregated.DateMode.valueOf(dimension.dateMode == null ? "RANGE" : dimension.dateMode);
        }
        return axis;
    }

    /**
     * Reads the dimension's JSON sort object and its pruning settings into an AxisSortPrune. It
     * falls back to a plain NATURAL ascending sort when no sort type is given or when sorting is
     * not allowed for this axis. Sorting by aggregation or by count is descending unless
     * sortAscending is true. A missing measureIdx becomes -1.
     */
    private static AxisSortPrune toSortPrune(DimensionDef dimension, ChartDef chartDef, boolean isMainDimension) {
        AxisSortPrune sortPrune = new AxisSortPrune();
        JsonObject sort = dimension.sort;
        if (sort != null && sort.has("type")) {
            sortPrune.sortType = AxisSortPrune.SortType.valueOf(sort.get("type").getAsString());
            switch (sortPrune.sortType) {
                case AGGREGATION:
                    sortPrune.aggregationSortId = sort.has("measureIdx") ? sort.get("measureIdx").getAsInt() : -1;
                    sortPrune.sortAscending = sort.has("sortAscending") && sort.get("sortAscending").getAsBoolean();
                    break;
                case COUNT:
                    sortPrune.sortAscending = sort.has("sortAscending") && sort.get("sortAscending").getAsBoolean();
                    break;
                case CUSTOM:
                    sortPrune.sortAscending = true;
                    sortPrune.customSortingValues = dimension.customSortingValues;
                    break;
                case NATURAL:
                case ORIGINAL:
                    sortPrune.sortAscending = true;
                    break;
                default:
                    break;
            }
        } else {
            sortPrune.sortType = AxisSortPrune.SortType.NATURAL;
            sortPrune.sortAscending = true;
        }
        // Starts as true when requested or when no value cap is set (maxValues of 0 or less). The
        // pruning step below may overwrite it.
        sortPrune.generateOthersCategory = dimension.generateOthersCategory || dimension.maxValues <= 0;
        if (dimension.filters != null && !dimension.filters.isEmpty()) {
            // Serializing to JSON and parsing back converts the dimension's filters into backend
            // MeasureFilter objects.
            AxisSortPrune.MeasureFilter[] filters = JSON.parse(
                JSON.json(dimension.filters),
                AxisSortPrune.MeasureFilter[].class
            );
            if (filters != null) {
                sortPrune.filters.addAll(Arrays.asList(filters));
            }
        }
        // When sorting is not supported, everything computed above is discarded, including filters
        // and the others category, and a bare NATURAL ascending sort is returned.
        if (!supportsSorting(dimension, chartDef, isMainDimension)) {
            sortPrune = new AxisSortPrune();
            sortPrune.sortType = AxisSortPrune.SortType.NATURAL;
            sortPrune.sortAscending = true;
            return sortPrune;
        }
        // Only prunable axes get a value cap. With no cap set, the type default is written back
        // into the dimension along with generateOthersCategory=true. For example, an ALPHANUM
        // dimension with maxValues 0 ends up capped at 20 with an others category. Binned
        // numerical and date axes leave maxValues unset.
        if (axisHasPrunableValues(dimension)) {
            if (dimension.maxValues <= 0) {
                dimension.maxValues = getDefaultMaxValues(dimension);
                dimension.generateOthersCategory = true;
            }
            sortPrune.maxValues = dimension.maxValues;
            sortPrune.generateOthersCategory = dimension.generateOthersCategory;
        }
        return sortPrune;
    }

    /**
     * An axis is prunable when its values are individual categories: every ALPHANUM axis, and a
     * NUMERICAL axis only when its own params explicitly set NONE or TREAT_AS_ALPHANUM. A
     * numerical dimension without params therefore counts as binned.
     */
    static boolean axisHasPrunableValues(DimensionDef dimension) {
        if (dimension.type == AxisDef.Type.ALPHANUM) {
            return true;
        }
        return dimension.type == AxisDef.Type.NUMERICAL
            && dimension.numParams != null
            && (dimension.numParams.mode == NumericalAxisParams.BinningMode.NONE
                || dimension.numParams.mode == NumericalAxisParams.BinningMode.TREAT_AS_ALPHANUM);
    }

    /**
     * Copies a measure into an aggregation under the given id. A missing computeMode becomes
     * NORMAL and a missing unaggregated compute mode becomes STACK; every other field is copied as
     * is, nulls included.
     */
    private static Aggregation toAggregation(MeasureDef measure, String id) {
        Aggregation aggregation = new Aggregation();
        aggregation.id = id;
        aggregation.column = measure.column;
        aggregation.type = measure.type;
        aggregation.function = measure.function;
        aggregation.computeMode = measure.computeMode == null ? Aggregation.ComputeMode.NORMAL : measure.computeMode;
        aggregation.computeModeDim = measure.computeModeDim;
        aggregation.customFunction = measure.customFunction;
        aggregation.percentile = measure.percentile;
        aggregation.isUnaggregated = measure.isUnaggregated;
        aggregation.uaComputeMode = measure.uaComputeMode == null
            ? Aggregation.UnaggregatedComputeMode.STACK
            : measure.uaComputeMode;
        return aggregation;
    }

    /**
     * Ids come from list position, "0", "1" and so on; a null list gives an empty result.
     */
    private static List<Aggregation> toAggregations(@Nullable List<MeasureDef> measures) {
        List<Aggregation> aggregations = new ArrayList<>();
        if (measures == null) return aggregations;
        for (int i = 0; i < measures.size(); i++) {
            aggregations.add(toAggregation(measures.get(i), Integer.toString(i)));
        }
        return aggregations;
    }

    /**
     * Same as toAggregations, but ids are prefixed, tooltip_0, tooltip_1 and so on.
     */
    private static List<Aggregation> toTooltipAggregations(@Nullable List<MeasureDef> measures) {
        List<Aggregation> aggregations = new ArrayList<>();
        if (measures == null) return aggregations;
        for (int i = 0; i < measures.size(); i++) {
            aggregations.add(toAggregation(measures.get(i), "tooltip_" + i));
        }
        return aggregations;
    }

    /**
     * Extra measures for stacked-column totals, with positional ids starting at "0". Any missing
     * level of the options chain gives an empty list.
     */
    private static List<Aggregation> toTotalsAggregations(ChartDef chartDef) {
        if (chartDef.stackedColumnsOptions == null
            || chartDef.stackedColumnsOptions.totalsInChartDisplayOptions == null
            || chartDef.stackedColumnsOptions.totalsInChartDisplayOptions.additionalMeasures == null) {
            return new ArrayList<>();
        }
        return toAggregations(chartDef.stackedColumnsOptions.totalsInChartDisplayOptions.additionalMeasures);
    }

    /**
     * Collects every generic measure's extra in-chart measures. Each measure's list is numbered on
     * its own from "0".
     */
    private static List<Aggregation> toValuesInChartAggregations(ChartDef chartDef) {
        List<Aggregation> aggregations = new ArrayList<>();
        if (chartDef.genericMeasures == null) return aggregations;
        for (MeasureDef measure : chartDef.genericMeasures) {
            if (measure.valuesInChartDisplayOptions != null && measure.valuesInChartDisplayOptions.additionalMeasures != null) {
                aggregations.addAll(toAggregations(measure.valuesInChartDisplayOptions.additionalMeasures));
            }
        }
        return aggregations;
    }

    /**
     * A single shared "color" aggregation is used when a colour measure exists and the chart uses
     * one colour scale. Otherwise the per-group colour measures are used, which yields nothing
     * when there are no colour groups.
     */
    private static List<Aggregation> toColorAggregations(ChartDef chartDef) {
        List<Aggregation> aggregations = new ArrayList<>();
        if (has(chartDef.colorMeasure) && shouldUseUniqueScaleColor(chartDef)) {
            aggregations.add(toAggregation(chartDef.colorMeasure.get(0), "color"));
        } else {
            aggregations.addAll(toColorGroupAggregations(chartDef));
        }
        return aggregations;
    }

    /**
     * Ids follow the array index, so a null group or one without a colour measure leaves a gap.
     * For example, groups [g0, null, g2] give color_0 and color_2.
     */
    private static List<Aggregation> toColorGroupAggregations(ChartDef chartDef) {
        List<Aggregation> aggregations = new ArrayList<>();
        if (chartDef.colorGroups == null) return aggregations;
        for (int i = 0; i < chartDef.colorGroups.length; i++) {
            ChartDef.ColorGroup group = chartDef.colorGroups[i];
            if (group != null && has(group.colorMeasure)) {
                aggregations.add(toAggregation(group.colorMeasure.get(0), "color_" + i));
            }
        }
        return aggregations;
    }

    /**
     * Builds an unaggregated column. forcedType, when given, replaces the declared type before the
     * alphanumeric and date rules run. treatAsAlphanum changes only NUMERICAL to ALPHANUM. A DATE
     * column without an explicit mode gets RANGE.
     */
    private static Unaggregated toUnaggregated(
        ChartDef.Unaggregated column,
        @Nullable String id,
        AxisDef.@Nullable Type forcedType
    ) {
        Unaggregated unaggregated = new Unaggregated();
        unaggregated.id = id;
        unaggregated.column = column.column;
        unaggregated.type = forcedType != null ? forcedType : column.type;
        if (column.treatAsAlphanum && unaggregated.type == AxisDef.Type.NUMERICAL) {
            unaggregated.type = AxisDef.Type.ALPHANUM;
        } else if (unaggregated.type == AxisDef.Type.DATE) {
            unaggregated.dateMode = Unaggregated.DateMode.valueOf(column.dateMode == null ? "RANGE" : column.dateMode);
        }
        return unaggregated;
    }

    /**
     * Keeps aggregation filters wherever the request type supports them.
     */
    private static List<RowFilter> toFilters(ChartDef chartDef, PivotTableRequest.RequestType requestType) {
        return toFilters(chartDef, requestType, true);
    }

    /**
     * Copies chart filters into row filters field by field. Aggregation filters are skipped when
     * they are switched off or when the request type cannot evaluate them. A null or empty filter
     * list gives a new empty list.
     */
    private static List<RowFilter> toFilters(ChartDef chartDef, PivotTableRequest.RequestType requestType, boolean includeAggregationFilters) {
        if (chartDef.filters == null || chartDef.filters.isEmpty()) {
            return new ArrayList<>();
        }
        List<RowFilter> result = new ArrayList<>(chartDef.filters.size());
        for (ChartFilter chartFilter : chartDef.filters) {
            if (chartFilter.filterType == ChartFilter.FilterType.AGGREGATION_FILTER
                && (!includeAggregationFilters || !supportsAggregationFilters(requestType))) {
                continue;
            }
            RowFilter rowFilter = new RowFilter();
            rowFilter.filterType = chartFilter.filterType;
            rowFilter.column = chartFilter.column;
            rowFilter.columnType = chartFilter.columnType;
            rowFilter.dateFilterType = chartFilter.dateFilterType;
            rowFilter.dateFilterPart = chartFilter.dateFilterPart;
            rowFilter.dateFilterOption = chartFilter.dateFilterOption;
            rowFilter.customOptions = chartFilter.customOptions;
            rowFilter.active = chartFilter.active;
            rowFilter.minValue = chartFilter.minValue;
            rowFilter.maxValue = chartFilter.maxValue;
            rowFilter.timezone = chartFilter.timezone;
            // Selected and excluded values are maps on the chart side; only their keys are sent,
            // as lists. A null map stays null.
            rowFilter.selectedValues = chartFilter.selectedValues == null ? null : new ArrayList<>(chartFilter.selectedValues.keySet());
            rowFilter.excludedValues = chartFilter.excludedValues == null ? null : new ArrayList<>(chartFilter.excludedValues.keySet());
            // A null explicitExclude is treated as false.
            rowFilter.explicitExclude = chartFilter.explicitExclude != null && chartFilter.explicitExclude;
            rowFilter.explicitConditions = chartFilter.explicitConditions;
            rowFilter.isAGlobalFilter = chartFilter.isAGlobalFilter;
            rowFilter.excludeOtherValues = chartFilter.excludeOtherValues;
            rowFilter.allValuesInSample = chartFilter.allValuesInSample;
            rowFilter.useMinimalUi = chartFilter.useMinimalUi;
            rowFilter.includeEmptyValues = chartFilter.includeEmptyValues;
            rowFilter.facetSorting = chartFilter.facetSorting;
            result.add(rowFilter);
        }
        return result;
    }

    /**
     * Row cap for plain scatter: 1000000 unless scatterOptions sets a positive number of records.
     */
    private static int getScatterMaxRows(ChartDef chartDef) {
        return (chartDef.scatterOptions == null || chartDef.scatterOptions.numberOfRecords <= 0)
            ? 1000000
            : (int)chartDef.scatterOptions.numberOfRecords;
    }

    /**
     * Same rule as getScatterMaxRows, read from the multiple-pairs options.
     */
    private static int getScatterMultiplePairsMaxRows(ChartDef chartDef) {
        return (chartDef.scatterMPOptions == null || chartDef.scatterMPOptions.numberOfRecords <= 0)
            ? 1000000
            : (int)chartDef.scatterMPOptions.numberOfRecords;
    }

    /**
     * Grid cell radius in degrees of longitude; 0.5 unless a positive value is configured.
     */
    private static double getGridLonRadius(ChartDef chartDef) {
        return (chartDef.mapGridOptions == null || chartDef.mapGridOptions.gridLonDeg <= 0)
            ? 0.5
            : chartDef.mapGridOptions.gridLonDeg;
    }

    /**
     * Grid cell radius in degrees of latitude, with the same 0.5 fallback.
     */
    private static double getGridLatRadius(ChartDef chartDef) {
        return (chartDef.mapGridOptions == null || chartDef.mapGridOptions.gridLatDeg <= 0)
            ? 0.5
            : chartDef.mapGridOptions.gridLatDeg;
    }

    /**
     * Default value cap written into prunable dimensions: 100 for numerical, 20 for alphanumeric.
     * Other types return null, which must not be unboxed into an int.
     */
    static Integer getDefaultMaxValues(DimensionDef dimension) {
        switch (dimension.type) {
            case NUMERICAL:
                return 100;
            case ALPHANUM:
                return 20;
            default:
                return null;
        }
    }

    /**
     * Sorting is switched off only for a date main dimension outside pivot tables, so that dates
     * keep their natural order along the main axis. A null dimension also disables it.
     */
    private static boolean supportsSorting(DimensionDef dimension, ChartDef chartDef, boolean isMainDimension) {
        if (dimension == null) return false;
        return !(isMainDimension && dimension.type == AxisDef.Type.DATE && chartDef.type != ChartType.pivot_table);
    }

    /**
     * Request types whose backend evaluates aggregation filters. For the scatter, map scatter, raw
     * geometry and 2D density requests, such filters are dropped.
     */
    private static boolean supportsAggregationFilters(PivotTableRequest.RequestType requestType) {
        switch (requestType) {
            case AGGREGATED_ND:
            case NO_PIVOT_AGGREGATED:
            case AGGREGATED_GEO_ADMIN:
            case AGGREGATED_GEO_GRID:
            case BOXPLOTS:
                return true;
            default:
                return false;
        }
    }

    /**
     * One shared colour scale is used unless the chart is a pivot table or KPI whose colour mode
     * is COLOR_GROUPS.
     */
    private static boolean shouldUseUniqueScaleColor(ChartDef chartDef) {
        return !canHaveConditionalFormatting(chartDef.type)
            || chartDef.colorMode != ChartDef.ColorMode.COLOR_GROUPS;
    }

    /**
     * Only pivot tables and KPIs can use per-group conditional colouring.
     */
    private static boolean canHaveConditionalFormatting(ChartType chartType) {
        return chartType == ChartType.pivot_table || chartType == ChartType.kpi;
    }

    /**
     * True when a mixed column/line chart has a secondary dimension and at least one column
     * measure. In that case the secondary dimension is kept.
     */
    private static boolean shouldTakeColorDimensionInAccount(ChartDef chartDef) {
        return chartDef.type == ChartType.multi_columns_lines
            && has(chartDef.genericDimension1)
            && chartDef.genericMeasures != null
            && chartDef.genericMeasures.stream().anyMatch(measure -> measure.displayType == DisplayType.column);
    }

    /**
     * Stops as soon as both a line measure and a column measure have been seen. For example,
     * [line, line, column] returns true at the third measure, while [line, line] returns false.
     */
    private static boolean shouldComputeSubTotals(ChartDef chartDef) {
        if (chartDef.type != ChartType.multi_columns_lines || !has(chartDef.genericDimension1) || chartDef.genericMeasures == null) {
            return false;
        }
        boolean lineMeasureFound = false;
        boolean columnMeasureFound = false;
        for (MeasureDef measure : chartDef.genericMeasures) {
            if (measure.displayType == DisplayType.line) {
                lineMeasureFound = true;
            }
            if (measure.displayType == DisplayType.column) {
                columnMeasureFound = true;
            }
            if (lineMeasureFound && columnMeasureFound) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the X dimension to use for a pair. An empty list means none is usable, and the
     * caller then skips the pair.
     */
    private static List<NADimensionDef> getPairUaXDimension(
        @Nullable List<ChartDef.NADimensionPair> pairs,
        ChartDef.@Nullable NADimensionPair pair
    ) {
        if (pairs == null || pair == null) return List.of();
        if (has(pair.uaXDimension)) return pair.uaXDimension;
        // Without its own X dimension, a pair borrows the one of the only fully defined pair, if there is exactly one
        List<ChartDef.NADimensionPair> fullyDefinedPairs = pairs.stream()
            .filter(candidate -> has(candidate.uaXDimension) && has(candidate.uaYDimension))
            .toList();
        return fullyDefinedPairs.size() == 1 ? fullyDefinedPairs.get(0).uaXDimension : List.of();
    }

    /**
     * Keeps layers whose first geometry has a non-blank column name, in their original order. A
     * null or empty input gives an immutable empty list.
     */
    private static List<ChartDef.GeometryLayer> getDisplayableGeometryLayers(@Nullable List<ChartDef.GeometryLayer> geoLayers) {
        if (geoLayers == null || geoLayers.isEmpty()) return List.of();
        List<ChartDef.GeometryLayer> displayable = new ArrayList<>();
        for (int i = 0; i < geoLayers.size(); i++) {
            ChartDef.GeometryLayer layer = geoLayers.get(i);
            if (has(layer.geometry)
                && layer.geometry.get(0).column != null
                && !layer.geometry.get(0).column.isBlank()) {
                displayable.add(layer);
            }
        }
        return displayable;
    }

    /**
     * A layer colour counts only when its first entry names a non-blank column.
     */
    private static boolean hasDisplayableUaColor(ChartDef.GeometryLayer layer) {
        return has(layer.uaColor)
            && layer.uaColor.get(0).column != null
            && !layer.uaColor.get(0).column.isBlank();
    }

    /**
     * Reference lines become side requests stored under REFERENCE_LINES; nothing is added when
     * none resolve.
     */
    private static void addSideRequests(ChartDef chartDef, PivotTableRequest request) {
        putSideRequests(request, SideResponseKey.REFERENCE_LINES, resolvedDynamicMeasures(chartDef.referenceLines), chartDef);
    }

    /**
     * Each gauge option that resolves adds its own side-request entry. min and max are single
     * measures, while targets and ranges are collections. Without gaugeOptions nothing is added.
     */
    private static void addGaugeSideRequests(ChartDef chartDef, PivotTableRequest request) {
        if (chartDef.gaugeOptions == null) {
            return;
        }
        putSideRequests(request, SideResponseKey.GAUGE_MIN, resolvedDynamicMeasures(chartDef.gaugeOptions.min), chartDef);
        putSideRequests(request, SideResponseKey.GAUGE_MAX, resolvedDynamicMeasures(chartDef.gaugeOptions.max), chartDef);
        putSideRequests(request, SideResponseKey.GAUGE_TARGETS, resolvedDynamicMeasures(chartDef.gaugeOptions.targets), chartDef);
        putSideRequests(request, SideResponseKey.GAUGE_RANGES, resolvedDynamicMeasures(chartDef.gaugeOptions.ranges), chartDef);
    }

    /**
     * Splits the resolved measures by whether they ignore the chart's filters and builds one KPI
     * side request per non-empty group. Neither group gets aggregation filters, and the second
     * gets no filters at all. For example, lines [r1, r2 ignoring filters, r3] give two requests:
     * r1 and r3 with ids "0" and "1", then r2 with id "0". The key is set only when a request
     * exists.
     */
    private static void putSideRequests(
        PivotTableRequest request,
        SideResponseKey key,
        List<ResolvedDynamicMeasure> resolvedMeasures,
        ChartDef chartDef
    ) {
        if (resolvedMeasures.isEmpty()) {
            return;
        }
        List<MeasureDef> withFilters = resolvedMeasures.stream()
            .filter(measure -> !measure.ignoreExistingFilters)
            .map(measure -> measure.measure)
            .toList();
        List<MeasureDef> withoutFilters = resolvedMeasures.stream()
            .filter(measure -> measure.ignoreExistingFilters)
            .map(measure -> measure.measure)
            .toList();

        List<PivotTableRequest> sideRequests = new ArrayList<>();
        if (!withFilters.isEmpty()) {
            sideRequests.add(computeKpi(copyForSideRequest(chartDef, withFilters), true, false));
        }
        if (!withoutFilters.isEmpty()) {
            sideRequests.add(computeKpi(copyForSideRequest(chartDef, withoutFilters), false, false));
        }
        if (!sideRequests.isEmpty()) {
            request.sideRequests.put(key, sideRequests);
        }
    }

    /**
     * Builds a minimal chart for a side request, carrying the source's type, tooltips, colour
     * groups, stacked-column options and filters. The copy holds the same list and option objects
     * as the source rather than duplicates. The side KPI therefore also requests the chart's
     * tooltip, colour-group and totals aggregations next to the given measures.
     */
    private static ChartDef copyForSideRequest(ChartDef source, List<MeasureDef> measures) {
        ChartDef copy = new ChartDef();
        copy.type = source.type;
        copy.genericMeasures = measures;
        copy.tooltipMeasures = source.tooltipMeasures;
        copy.colorGroups = source.colorGroups;
        copy.stackedColumnsOptions = source.stackedColumnsOptions;
        copy.filters = source.filters;
        return copy;
    }

    /**
     * Single-measure form; null gives an empty list.
     */
    private static List<ResolvedDynamicMeasure> resolvedDynamicMeasures(
        ChartDef.@Nullable DynamicMeasure dynamicMeasure
    ) {
        return dynamicMeasure == null ? List.of() : resolvedDynamicMeasures(List.of(dynamicMeasure));
    }

    /**
     * Resolves each entry and silently drops the ones that cannot be resolved. A null list gives
     * an empty result.
     */
    private static List<ResolvedDynamicMeasure> resolvedDynamicMeasures(
        @Nullable List<? extends ChartDef.DynamicMeasure> dynamicMeasures
    ) {
        if (dynamicMeasures == null) {
            return List.of();
        }
        List<ResolvedDynamicMeasure> result = new ArrayList<>();
        for (ChartDef.DynamicMeasure dynamicMeasure : dynamicMeasures) {
            ResolvedDynamicMeasure resolved = resolveDynamicMeasure(dynamicMeasure);
            if (resolved != null) {
                result.add(resolved);
            }
        }
        return result;
    }

    /**
     * Array form, delegating to the list form.
     */
    private static List<ResolvedDynamicMeasure> resolvedDynamicMeasures(
        ChartDef.DynamicMeasure @Nullable [] dynamicMeasures
    ) {
        if (dynamicMeasures == null) {
            return List.of();
        }
        return resolvedDynamicMeasures(List.of(dynamicMeasures));
    }

    /**
     * Turns a dynamic measure into a MeasureDef by reading its JSON form. The nested object
     * matching sourceType must give a non-null column and type, otherwise null is returned. A
     * custom aggregation becomes function CUSTOM with the formula read from customFunction,
     * falling back to function. A dataset column takes its function from the top-level aggregation
     * name, or null when absent. An unknown type or aggregation name makes valueOf throw.
     */
    private static @Nullable ResolvedDynamicMeasure resolveDynamicMeasure(
        ChartDef.@Nullable DynamicMeasure dynamicMeasure
    ) {
        if (dynamicMeasure == null || dynamicMeasure.sourceType == null) {
            return null;
        }
        // Going through JSON lets the nested source objects be read by key without depending on
        // their Java classes.
        JsonObject measureJson = JSON.toJsonElement(dynamicMeasure).getAsJsonObject();
        JsonObject source = switch (dynamicMeasure.sourceType) {
            case DatasetColumn -> measureJson.getAsJsonObject("datasetColumn");
            case CustomAggregation -> measureJson.getAsJsonObject("customAggregation");
            default -> null;
        };
        if (source == null) {
            return null;
        }

        JsonElement column = source.get("column");
        JsonElement type = source.get("type");
        if (column == null || column.isJsonNull() || type == null || type.isJsonNull()) {
            return null;
        }

        MeasureDef measure = new MeasureDef();
        measure.column = column.getAsString();
        measure.type = AxisDef.Type.valueOf(type.getAsString());
        if (dynamicMeasure.sourceType == ChartDef.ValueType.CustomAggregation) {
            measure.function = Aggregation.Function.CUSTOM;
            JsonElement customFunction = source.has("customFunction") ? source.get("customFunction") : source.get("function");
            if (customFunction != null && !customFunction.isJsonNull()) {
                measure.customFunction = customFunction.getAsString();
            }
        } else {
            measure.function = measureJson.has("aggregation") && !measureJson.get("aggregation").isJsonNull()
                ? Aggregation.Function.valueOf(measureJson.get("aggregation").getAsString())
                : null;
        }
        // percentile is read from the top level of the measure, not from the nested source object.
        if (measureJson.has("percentile") && !measureJson.get("percentile").isJsonNull()) {
            measure.percentile = measureJson.get("percentile").getAsDouble();
        }
        return new ResolvedDynamicMeasure(measure, dynamicMeasure.ignoreExistingFilters);
    }

    /**
     * Pairs a resolved measure with its flag saying whether the chart's filters should be skipped
     * when computing it.
     */
    private record ResolvedDynamicMeasure(MeasureDef measure, boolean ignoreExistingFilters) {}

    /**
     * Copies the chart for a mixed column/line chart without its secondary dimension.
     * genericDimension1 becomes an empty list, so has() reports it as absent. Only the fields set
     * here are carried over.
     */
    private static ChartDef withoutSecondaryDimension(ChartDef chartDef) {
        ChartDef updated = new ChartDef();
        updated.type = chartDef.type;
        updated.variant = chartDef.variant;
        updated.genericDimension0 = chartDef.genericDimension0;
        updated.genericDimension1 = new ArrayList<>();
        updated.facetDimension = chartDef.facetDimension;
        updated.animationDimension = chartDef.animationDimension;
        updated.genericMeasures = chartDef.genericMeasures;
        updated.tooltipMeasures = chartDef.tooltipMeasures;
        updated.filters = chartDef.filters;
        return updated;
    }

    /**
     * Builds a post-prune limit. A null axesToCheck together with a null template marks a global
     * cap on the whole result instead of a cap on particular axes.
     */
    private static PivotTableAggregatedRequest.PostPruneLimit limit(int value, int @Nullable [] axesToCheck, @Nullable String template) {
        PivotTableAggregatedRequest.PostPruneLimit limit = new PivotTableAggregatedRequest.PostPruneLimit();
        limit.limit = value;
        limit.axesToCheck = axesToCheck;
        limit.template = template;
        return limit;
    }

    /**
     * Returns the first element of a required list field; any further elements are ignored. A null
     * or empty list throws with the field's name.
     */
    private static <T> T getOnly(@Nullable List<T> values, String fieldName) {
        if (!has(values)) {
            throw new RuntimeException("Invalid 'chartDef': missing required field '" + fieldName + "'");
        }
        return values.get(0);
    }

    /**
     * True only for a non-null, non-empty list; used throughout as the test for whether a field is
     * set.
     */
    private static boolean has(@Nullable List<?> values) {
        return values != null && !values.isEmpty();
    }
}
