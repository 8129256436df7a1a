/*
 * Lets result types expose their metrics as a name-to-value map, with a shared helper that merges
 * successful custom-metric results into such a map.
 */
package com.daltetra.dip.analysis.model;

import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.CustomMetricSuccess;

import java.util.Arrays;
import java.util.Map;

public interface MetricMapProvider {
    Map<String, Double> getMetricMap(boolean includeStdDev);

    /**
     * Writes into metricMap and returns it; a null results array leaves the map unchanged. Failed
     * results are skipped, and successful ones are cast to CustomMetricSuccess.
     */
    static Map<String, Double> addCustomMetricsToMetricMap(CustomMetricResult[] customMetricsResults, Map<String, Double> metricMap, boolean includeStdDev) {
        if (customMetricsResults != null) {
            Arrays.stream(customMetricsResults)
                    .filter(cr -> cr.didSucceed)
                    .map(CustomMetricSuccess.class::cast)
                    .forEach(cm -> {
                        // A custom metric sharing a name with an existing entry overwrites it, and
                        // a later result wins over an earlier one.
                        metricMap.put(cm.metric.name, cm.value);
                        if (includeStdDev) {
                            // The deviation key is the metric name with "std" appended, e.g. "auc"
                            // gives "aucstd".
                            metricMap.put(cm.metric.name + "std", cm.valuestd);
                        }
                    });

        }
        return metricMap;
    }
}
