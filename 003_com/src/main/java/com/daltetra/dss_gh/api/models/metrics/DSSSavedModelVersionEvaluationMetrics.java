/*
 * Holds the evaluation metrics of one saved model version: the version's identifier and a list of
 * metric datapoint sets. Both fields are public, so callers and serializers fill them directly.
 */
package com.daltetra.dss_gh.api.models.metrics;

import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The evaluation metrics of one saved model version, sent alone when an evaluation runs.
 */
public class DSSSavedModelVersionEvaluationMetrics {
    public DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier;
    /**
     * Starts as an empty list rather than null, so datapoints can be added without a null check,
     * and toString prints [] when none were set.
     */
    public List<DSSSavedModelVersionEvaluationMetricDatapoints> evaluationMetrics = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSSavedModelVersionEvaluationMetrics{" +
                "dssSavedModelVersionIdentifier=" + dssSavedModelVersionIdentifier +
                ", evaluationMetrics=" + evaluationMetrics +
                '}';
    }
}
