/*
 * Decides whether a chart type can run on a given chart engine. A fixed table maps each listed
 * chart type to its allowed engine list. The constructor looks up the type, records whether the
 * requested engine is in that list, and stores one fixed reason when it is not.
 * DatasetChartEngineCompatibility also calls the static lookup directly to compute allowed engines
 * without a target engine.
 */
package com.daltetra.dip.charts.models;

import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ChartsEngine;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static java.util.Objects.requireNonNull;

import javax.annotation.Nullable;

final class ChartTypeEngineCompatibility implements ChartEngineCompatibility {

    /**
     * The same message is used for every failing chart type; it names neither the engine nor the
     * chart type.
     */
    private static final String DEFAULT_INCOMPATIBILITY_REASON = "In-database engine not available for this chart type";
    /**
     * Built once when the class loads and read-only afterwards.
     */
    private static final Map<ChartType, List<ChartsEngine>> COMPATIBLE_ENGINES = createCompatibleEngines();

    private final ChartType chartType;
    private final List<ChartsEngine> compatibleEngines;
    private final boolean compatible;
    @Nullable
    private final List<String> incompatibilityReason;

    /**
     * Seven types get LINO_ONLY: density_2d, grid_map, scatter_map, geom_map, admin_map, boxplots
     * and webapp; every other listed type gets ALL_ENGINES. A ChartType left out of this table is
     * not an error: the lookup yields an empty list, so that type fails for every engine.
     */
    private static Map<ChartType, List<ChartsEngine>> createCompatibleEngines() {
        Map<ChartType, List<ChartsEngine>> compatibleEngines = new EnumMap<>(ChartType.class);

        compatibleEngines.put(ChartType.multi_columns_lines, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.grouped_columns, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.stacked_columns, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.stacked_bars, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.lines, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.stacked_area, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.pivot_table, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.pie, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.scatter, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.scatter_multiple_pairs, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.grouped_xy, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.binned_xy, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.heatmap, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.density_2d, ChartsEngine.LINO_ONLY);
        compatibleEngines.put(ChartType.timeseries, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.grid_map, ChartsEngine.LINO_ONLY);
        compatibleEngines.put(ChartType.scatter_map, ChartsEngine.LINO_ONLY);
        compatibleEngines.put(ChartType.density_heat_map, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.geom_map, ChartsEngine.LINO_ONLY);
        compatibleEngines.put(ChartType.grouped_scatter_map, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.admin_map, ChartsEngine.LINO_ONLY);
        compatibleEngines.put(ChartType.heatmap_map, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.treemap, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.lift, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.boxplots, ChartsEngine.LINO_ONLY);
        compatibleEngines.put(ChartType.distribution, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.kpi, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.numerical_heatmap, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.radar, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.gauge, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.sankey, ChartsEngine.ALL_ENGINES);
        compatibleEngines.put(ChartType.webapp, ChartsEngine.LINO_ONLY);

        // The unmodifiable wrapper makes later put calls throw, so the shared table cannot change
        // after initialisation.
        return Collections.unmodifiableMap(compatibleEngines);
    }

    /**
     * Compatibility is fixed at construction. Example: boxplots with an engine outside LINO_ONLY
     * gives compatible false and the default reason, while pie with an engine in ALL_ENGINES gives
     * compatible true and a null reason.
     */
    ChartTypeEngineCompatibility(ChartType chartType, ChartsEngine engine) {
        requireNonNull(chartType);
        requireNonNull(engine);

        this.chartType = chartType;
        compatibleEngines = getCompatibleEngines(chartType);
        compatible = compatibleEngines.contains(engine);
        incompatibilityReason = compatible ? null : List.of(DEFAULT_INCOMPATIBILITY_REASON);
    }

    @Override
    public boolean isCompatible() {
        return compatible;
    }

    @Override
    @Nullable
    public List<String> getIncompatibilityReason() {
        return incompatibilityReason;
    }

    @Override
    public List<ChartsEngine> getCompatibleEngines() {
        return compatibleEngines;
    }

    /**
     * Unknown types get an empty immutable list rather than null, so callers can call contains on
     * the result; a null type throws NullPointerException.
     */
    static List<ChartsEngine> getCompatibleEngines(ChartType type) {
        return COMPATIBLE_ENGINES.getOrDefault(requireNonNull(type), List.of());
    }
}
