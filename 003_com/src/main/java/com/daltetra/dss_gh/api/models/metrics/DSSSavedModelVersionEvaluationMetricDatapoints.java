/*
 * Holds the datapoints recorded for one evaluation metric of a saved model version, tagged with
 * the metric id and whether the metric is custom. The static build method sets only those two
 * fields and leaves datapoints as the empty list created with the object, for callers to fill.
 */
package com.daltetra.dss_gh.api.models.metrics;

import java.util.ArrayList;
import java.util.List;

public class DSSSavedModelVersionEvaluationMetricDatapoints {
    public String metricId;
    /** Whether the metric is a custom metric rather than a built-in one */
    public boolean isCustom;
    public List<DSSMetricDatapoint> datapoints = new ArrayList<>();

    /**
     * Factory used instead of a constructor; the datapoints list starts empty.
     */
    public static DSSSavedModelVersionEvaluationMetricDatapoints build(String metricId, boolean isCustom) {
        DSSSavedModelVersionEvaluationMetricDatapoints ret = new DSSSavedModelVersionEvaluationMetricDatapoints();
        ret.metricId = metricId;
        ret.isCustom = isCustom;
        return ret;
    }

    @Override
    public String toString() {
        return "DSSSavedModelVersionEvaluationMetricDatapoints{" +
                "metricId='" + metricId + '\'' +
                ", isCustom=" + isCustom +
                ", datapoints=" + datapoints +
                '}';
    }
}
