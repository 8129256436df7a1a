package com.daltetra.dss_gh.api.models.metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the datapoints of one metric. The list starts empty rather than null.
 */
public class DSSSavedModelVersionEvaluationMetricDatapoints {
    public String metricId;
    public List<DSSMetricDatapoint> datapoints = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSSavedModelVersionEvaluationMetricDatapoints{" +
                "metricId='" + metricId + '\'' +
                ", datapoints=" + datapoints +
                '}';
    }
}
