/*
 * Decides which chart engines can run a chart, given the filter types it uses. A static table maps
 * each filter type to the engines that support it. The engines compatible with a set of filters
 * are those in ALL_ENGINES that every one of those filter types supports. The constructor removes
 * duplicate filter types, computes the compatible engines and checks the requested engine against
 * them. When the engine is absent, it builds a one-message reason naming the first filter type
 * that blocks it. A static check stops class initialization if any filter type lacks a display
 * name.
 */
package com.daltetra.dip.charts.models;

import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.model.SerializedShakerScript;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

final class FilterTypeEngineCompatibility implements ChartEngineCompatibility {

    /**
     * EXPLICIT is limited to LINO_ONLY and AGGREGATION_FILTER to LINO and SQL. Through
     * getOrDefault, a type absent from this map would support no engine.
     */
    private static final Map<ChartFilter.FilterType, List<SerializedShakerScript.ChartsEngine>> COMPATIBLE_ENGINES = Map.of(
            ChartFilter.FilterType.NUMERICAL_FACET, SerializedShakerScript.ChartsEngine.ALL_ENGINES,
            ChartFilter.FilterType.DATE_FACET, SerializedShakerScript.ChartsEngine.ALL_ENGINES,
            ChartFilter.FilterType.INTERACTIVE_DATE_FACET, SerializedShakerScript.ChartsEngine.ALL_ENGINES,
            ChartFilter.FilterType.ALPHANUM_FACET, SerializedShakerScript.ChartsEngine.ALL_ENGINES,
            ChartFilter.FilterType.EXPLICIT, SerializedShakerScript.ChartsEngine.LINO_ONLY,
            ChartFilter.FilterType.ALPHANUM, SerializedShakerScript.ChartsEngine.ALL_ENGINES,
            ChartFilter.FilterType.AGGREGATION_FILTER, List.of(SerializedShakerScript.ChartsEngine.LINO, SerializedShakerScript.ChartsEngine.SQL)
    );

    /**
     * Display names used only when building the incompatibility message.
     */
    private static final Map<ChartFilter.FilterType, String> INCOMPATIBLE_FILTER_NAMES = Map.of(
            ChartFilter.FilterType.NUMERICAL_FACET, "numerical facet",
            ChartFilter.FilterType.DATE_FACET, "date facet",
            ChartFilter.FilterType.INTERACTIVE_DATE_FACET, "interactive date facet",
            ChartFilter.FilterType.ALPHANUM_FACET, "alphanum facet",
            ChartFilter.FilterType.EXPLICIT, "explicit",
            ChartFilter.FilterType.ALPHANUM, "alphanum",
            ChartFilter.FilterType.AGGREGATION_FILTER, "aggregation"
    );

    static {
        // A size check is enough because Map.of rejects duplicate keys: equal sizes mean every
        // enum constant has a name. A new filter type without a name therefore fails at class
        // initialization.
        if (INCOMPATIBLE_FILTER_NAMES.size() != ChartFilter.FilterType.values().length) {
            throw new IllegalStateException("Missing filter type compatibility name");
        }
    }

    private final List<ChartFilter.FilterType> filterTypes;
    private final List<SerializedShakerScript.ChartsEngine> compatibleEngines;
    private final boolean compatible;
    @Nullable
    private final List<String> incompatibilityReason;

    FilterTypeEngineCompatibility(List<ChartFilter.FilterType> filterTypes,
                                  SerializedShakerScript.ChartsEngine engine) {
        Objects.requireNonNull(engine);
        // LinkedHashSet drops duplicates while keeping first-seen order; for example, [ALPHANUM,
        // EXPLICIT, EXPLICIT] becomes [ALPHANUM, EXPLICIT], which fixes which type the reason
        // reports.
        Set<ChartFilter.FilterType> uniqueFilterTypes = new LinkedHashSet<>(Objects.requireNonNull(filterTypes));
        this.filterTypes = List.copyOf(uniqueFilterTypes);
        this.compatibleEngines = getCompatibleEngines(this.filterTypes);
        this.compatible = this.compatibleEngines.contains(engine);
        List<String> reason = null;
        if (!this.compatible) {
            // Report the first filter type that does not support the engine
            for (ChartFilter.FilterType filterType : uniqueFilterTypes) {
                // Example: for [ALPHANUM, AGGREGATION_FILTER] and an engine other than LINO or
                // SQL, ALPHANUM passes but AGGREGATION_FILTER does not, giving "<engine> engine
                // not available with aggregation filters".
                if (!COMPATIBLE_ENGINES.getOrDefault(filterType, List.of()).contains(engine)) {
                    var incompatibleFilterName = INCOMPATIBLE_FILTER_NAMES.get(filterType);
                    reason = List.of(engine.name() + " engine not available with " + incompatibleFilterName + " filters");
                    break;
                }
            }
        }
        // Stays null whenever the engine is compatible.
        this.incompatibilityReason = reason;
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
    public List<SerializedShakerScript.ChartsEngine> getCompatibleEngines() {
        return compatibleEngines;
    }

    /**
     * An empty filter list makes allMatch true for every candidate, so all engines are returned;
     * the result keeps ALL_ENGINES order.
     */
    static List<SerializedShakerScript.ChartsEngine> getCompatibleEngines(List<ChartFilter.FilterType> filterTypes) {
        Set<ChartFilter.FilterType> uniqueFilterTypes = new LinkedHashSet<>(Objects.requireNonNull(filterTypes));
        return SerializedShakerScript.ChartsEngine.ALL_ENGINES.stream()
                .filter(candidate -> uniqueFilterTypes.stream().allMatch(
                        filterType -> COMPATIBLE_ENGINES.getOrDefault(filterType, List.of()).contains(candidate)
                )).toList();
    }
}
