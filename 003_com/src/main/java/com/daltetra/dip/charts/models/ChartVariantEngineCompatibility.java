/*
 * Decides whether a chart variant can run on a given engine in the same way as the chart type
 * check, but with a per-variant reason that names the failing engine. Two immutable tables drive
 * it: allowed engines per variant and a readable label per variant. Class loading fails if the
 * label table does not hold one entry per ChartVariant constant.
 */
package com.daltetra.dip.charts.models;

import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ChartsEngine;

import java.util.List;
import java.util.Map;

import static java.util.Map.entry;
import static java.util.Objects.requireNonNull;

import javax.annotation.Nullable;

final class ChartVariantEngineCompatibility implements ChartEngineCompatibility {

    /**
     * Only binned_xy_hex is limited to LINO_ONLY; every other listed variant allows ALL_ENGINES.
     * Map.ofEntries throws on a duplicate key.
     */
    private static final Map<ChartVariant, List<ChartsEngine>> COMPATIBLE_ENGINES = Map.ofEntries(
            entry(ChartVariant.normal, ChartsEngine.ALL_ENGINES),
            entry(ChartVariant.stacked_100, ChartsEngine.ALL_ENGINES),
            entry(ChartVariant.binned_xy_rect, ChartsEngine.ALL_ENGINES),
            entry(ChartVariant.binned_xy_hex, ChartsEngine.LINO_ONLY),
            entry(ChartVariant.filled_map, ChartsEngine.ALL_ENGINES),
            entry(ChartVariant.donut, ChartsEngine.ALL_ENGINES),
            entry(ChartVariant.colored, ChartsEngine.ALL_ENGINES),
            entry(ChartVariant.waterfall, ChartsEngine.ALL_ENGINES)
    );

    /**
     * These labels are inserted into the failure message.
     */
    private static final Map<ChartVariant, String> INCOMPATIBLE_VARIANT_NAMES = Map.of(
            ChartVariant.normal, "normal chart variant",
            ChartVariant.stacked_100, "100% stacked chart variant",
            ChartVariant.binned_xy_rect, "rectangular binning",
            ChartVariant.binned_xy_hex, "hexagonal binning",
            ChartVariant.filled_map, "filled map chart variant",
            ChartVariant.donut, "donut chart variant",
            ChartVariant.colored, "colored chart variant",
            ChartVariant.waterfall, "waterfall chart variant"
    );


    static {
        /*
         * We want to make sure that the chart variants are not missing from the incompatibility map.
         */
        if (INCOMPATIBLE_VARIANT_NAMES.size() != ChartVariant.values().length) {
            // Only sizes are compared, so adding a ChartVariant constant without a label makes
            // class initialisation fail here. The engine table is not checked, and a variant
            // missing from it gets an empty engine list.
            throw new IllegalStateException("Missing chart variant compatibility name");
        }
    }

    private final ChartVariant variant;
    private final List<ChartsEngine> compatibleEngines;
    private final boolean compatible;
    @Nullable
    private final List<String> incompatibilityReason;

    ChartVariantEngineCompatibility(ChartVariant variant, ChartsEngine engine) {
        requireNonNull(variant);
        requireNonNull(engine);
        this.variant = variant;
        compatibleEngines = getCompatibleEngines(variant);
        compatible = compatibleEngines.contains(engine);
        // Example: binned_xy_hex with an engine outside LINO_ONLY yields the single reason
        // "<ENGINE> engine not available for hexagonal binning", where ENGINE is that engine's
        // enum name.
        incompatibilityReason = compatible
                ? null
                : List.of(engine.name() + " engine not available for " + INCOMPATIBLE_VARIANT_NAMES.get(variant));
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
     * A null variant throws here; callers that accept null map it to normal first.
     */
    static List<ChartsEngine> getCompatibleEngines(ChartVariant variant) {
        return COMPATIBLE_ENGINES.getOrDefault(requireNonNull(variant), List.of());
    }
}
