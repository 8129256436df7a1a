/*
 * Aggregates the chart type, filter type and chart variant checks for one chart and one engine.
 * The constructor builds the three checks eagerly; compatibility needs all three to pass, and
 * reasons are gathered from each in that order. A static method computes the engines that all
 * three lookups allow without needing a target engine.
 */
package com.daltetra.dip.charts.models;

import com.daltetra.dip.pivot.frontend.model.ChartFilter.FilterType;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ChartsEngine;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import static java.util.Objects.requireNonNull;

import javax.annotation.Nullable;

public final class DatasetChartEngineCompatibility {

    private final ChartType chartType;
    private final List<FilterType> filterTypes;
    private final ChartVariant variant;
    private final List<ChartEngineCompatibility> compatibilities;

    public DatasetChartEngineCompatibility(ChartType chartType, List<FilterType> filterTypes,
                                           @Nullable ChartVariant variant, ChartsEngine engine) {
        requireNonNull(chartType);
        requireNonNull(filterTypes);
        requireNonNull(engine);

        this.chartType = chartType;
        // List.copyOf takes an immutable snapshot, so later changes to the caller's list do not
        // affect the checks; it throws if any element is null.
        this.filterTypes = List.copyOf(filterTypes);
        // A missing variant is checked as normal.
        this.variant = Objects.requireNonNullElse(variant, ChartVariant.normal);
        compatibilities = List.of(
                new ChartTypeEngineCompatibility(this.chartType, engine),
                new FilterTypeEngineCompatibility(this.filterTypes, engine),
                new ChartVariantEngineCompatibility(this.variant, engine)
        );
    }

    public boolean isCompatible() {
        return compatibilities.stream().allMatch(ChartEngineCompatibility::isCompatible);
    }

    public List<String> getIncompatibilityReason() {
        var reasons = compatibilities.stream()
                .map(ChartEngineCompatibility::getIncompatibilityReason)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .toList();
        // Returns null rather than an empty list when every check passes.
        return reasons.isEmpty() ? null : reasons;
    }

    /**
     * The result does not depend on the engine given to the constructor; it is recomputed from the
     * static lookups.
     */
    public List<ChartsEngine> getCompatibleEngines() {
        return getCompatibleEngines(chartType, filterTypes, variant);
    }

    public static List<ChartsEngine> getCompatibleEngines(ChartType type, List<FilterType> filterTypes,
                                                          @Nullable ChartVariant variant) {
        requireNonNull(type);
        requireNonNull(filterTypes);
        var chartVariant = Objects.requireNonNullElse(variant, ChartVariant.normal);
        // Keeps the order of ALL_ENGINES and only the engines that all three tables allow.
        // Example: a pie chart with the binned_xy_hex variant keeps only engines in both
        // ALL_ENGINES and LINO_ONLY that also pass the filter-type check.
        return ChartsEngine.ALL_ENGINES.stream()
                .filter(engine -> ChartTypeEngineCompatibility.getCompatibleEngines(type).contains(engine))
                .filter(engine -> FilterTypeEngineCompatibility.getCompatibleEngines(filterTypes).contains(engine))
                .filter(engine -> ChartVariantEngineCompatibility.getCompatibleEngines(chartVariant).contains(engine))
                .toList();
    }
}
