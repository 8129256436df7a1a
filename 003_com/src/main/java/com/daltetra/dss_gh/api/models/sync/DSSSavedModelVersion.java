/*
 * Describes one version of a saved model: its id, creation date kept as a string, name, free-form
 * details and a list of evaluation metrics with their datapoints. The collections start empty so
 * callers can add to them directly, and toString nests each metric object's own toString output.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSSavedModelVersion {
    public String fullModelVersionId;
    public String savedModelVersionCreationDate;
    public String name;
    public Map<String, Object> details = new HashMap<>();
    public List<DSSSavedModelVersionEvaluationMetricDatapoints> evaluationMetrics = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSSavedModelVersion{" +
                "fullModelVersionId='" + fullModelVersionId + '\'' +
                ", savedModelVersionCreationDate='" + savedModelVersionCreationDate + '\'' +
                ", name='" + name + '\'' +
                ", details=" + details +
                ", evaluationMetrics=" + evaluationMetrics +
                '}';
    }
}
