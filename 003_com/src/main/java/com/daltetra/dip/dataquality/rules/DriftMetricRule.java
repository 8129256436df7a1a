/*
 * Single-metric drift rule on a configured metric id, which getMetricId returns as is, possibly
 * null.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.metrics.Metric;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class DriftMetricRule extends AbstractSingleMetricDriftRule {

    public static final String TYPE = "DriftMetricRule";

    public  @Nullable String metricId;

    public boolean autoComputeMetric = false;

    @Override
    public String getMetricId() {
        return metricId;
    }

    public boolean autoComputeMetric() {
        return autoComputeMetric;
    }

    /**
     * Returns the chosen metric only when autoComputeMetric is set and metricId is present;
     * otherwise it returns an empty list, so nothing is requested.
     */
    @Override
    public List<Metric> getMetrics() {
        if (metricId == null || !autoComputeMetric)
            return Collections.emptyList();
        else
            return List.of(Metric.deserializeMetric(metricId));
    }
}
