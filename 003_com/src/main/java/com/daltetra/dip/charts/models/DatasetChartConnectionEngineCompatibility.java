/*
 * Combines a dataset chart's engine check with a connection's engine check, so both must pass.
 * Reasons from the two are joined with the chart reasons first, and the allowed engines are those
 * present in both lists, in the chart's order.
 */
package com.daltetra.dip.charts.models;

import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ChartsEngine;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import static java.util.Objects.requireNonNull;

import javax.annotation.Nullable;

public final class DatasetChartConnectionEngineCompatibility implements ChartEngineCompatibility {

    private final DatasetChartEngineCompatibility chartCompatibility;
    private final ConnectionEngineCompatibility connectionCompatibility;

    public DatasetChartConnectionEngineCompatibility(DatasetChartEngineCompatibility chartCompatibility,
                                                     ConnectionEngineCompatibility connectionCompatibility) {
        this.chartCompatibility = requireNonNull(chartCompatibility);
        this.connectionCompatibility = requireNonNull(connectionCompatibility);
    }

    @Override public boolean isCompatible() {
        return chartCompatibility.isCompatible() && connectionCompatibility.isCompatible();
    }

    @Override
    @Nullable
    public List<String> getIncompatibilityReason() {
        // A null from either side is dropped, and an empty merged list is reported as null, so
        // callers see null exactly when neither side gives a reason.
        List<String> reasons = Stream.of(chartCompatibility.getIncompatibilityReason(), connectionCompatibility.getIncompatibilityReason())
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .toList();
        return reasons.isEmpty() ? null : reasons;
    }

    @Override
    public List<ChartsEngine> getCompatibleEngines() {
        // The method reference evaluates connectionCompatibility.getCompatibleEngines() once,
        // before filtering starts; order and any repeats come from the chart list.
        return chartCompatibility.getCompatibleEngines()
                .stream()
                .filter(connectionCompatibility.getCompatibleEngines()::contains)
                .toList();
    }
}
