/*
 * Base for checks that test a single metric, identified by the serialized id in metricId. When
 * autoComputeMetric is set, getMetrics hands that metric back so it can be computed along with the
 * check. A blank metricId fails verifyConfig. Precondition checking is delegated to the inherited
 * helper, which receives the computed metrics.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.dataquality.rules.MetricsBasedDataQualityRule;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class MetricCheck extends Check.AbstractPolyJsonableCheck implements MetricsBasedDataQualityRule {
    public @Nullable String metricId;
    public boolean autoComputeMetric = false;

    public String getMetricId() {
        return metricId;
    }

    @Override
    public List<Metric> getMetrics() {
        // Metric.deserializeMetric is called on every invocation and only when autoComputeMetric
        // is true. Otherwise the list is empty.
        return autoComputeMetric ? Collections.singletonList(Metric.deserializeMetric(metricId)) : Collections.emptyList();
    }

    @Override
    public RuleValidationError verifyConfig(Dataset dataset) {
        // isBlank rejects null, empty and whitespace-only ids. A null return means no validation
        // error.
        if (StringUtils.isBlank(metricId)) {
            return new RuleValidationError("A metric must be selected.");
        }
        return null;
    }

    @Override
    public RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        return checkComputedMetricsPresent(computedMetrics);
    }
}
