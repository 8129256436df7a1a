/*
 * Holds performance for a classification model that has only custom metric results. getMetricMap
 * starts from an empty map, so its output is only what MetricMapProvider adds from those results.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.MetricMapProvider;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;

import java.util.HashMap;
import java.util.Map;

public class OtherClassificationModelPerf extends PredictionModelPerf {

    /**
     * A non-static inner class, so each instance belongs to an enclosing perf object, which is why
     * the constructor is what creates it.
     */
    public class OtherClassificationModelMetrics {
        public CustomMetricResult[] customMetricsResults;
    }

    public OtherClassificationModelMetrics metrics;

    public OtherClassificationModelPerf() {
        super();
        metrics = new OtherClassificationModelMetrics();
    }


    @Override
    public Map<String, Double> getMetricMap(boolean withStdMetrics) {
        Map<String, Double> metricMap = new HashMap<>();

        return MetricMapProvider.addCustomMetricsToMetricMap(metrics.customMetricsResults, metricMap, withStdMetrics);
    }
}
