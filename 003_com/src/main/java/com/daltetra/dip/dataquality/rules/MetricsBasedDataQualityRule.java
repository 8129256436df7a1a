/*
 * Contract for rules that depend on metrics: implementers list them in getMetrics, and the default
 * helpers report which expected metric ids are absent from the computed set.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public interface MetricsBasedDataQualityRule {

    List<Metric> getMetrics();

    /**
     * Builds the set of expected ids and removes every computed id; any ids left over are joined
     * into one error. For example, expecting A and B with only A computed yields "...: B". An
     * empty expected list always yields null.
     */
    default @Nullable RuleValidationError checkComputedMetricsPresent(List<Metric> expectedMetrics, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        Set<String> missingMetrics = expectedMetrics.stream().map(Metric::getId).collect(Collectors.toSet());
        missingMetrics.removeAll(computedMetrics.stream().map(metric -> metric.metricId).collect(Collectors.toSet()));
        if (!missingMetrics.isEmpty()) {
            return new RuleValidationError("Some required metrics can't be computed : " + String.join(", ", missingMetrics));
        }
        return null;
    }

    default @Nullable RuleValidationError checkComputedMetricsPresent(List<MetricsComputationService.ValuedMetric> computedMetrics) {
        return checkComputedMetricsPresent(getMetrics(), computedMetrics);
    }

}
