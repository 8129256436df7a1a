/*
 * Holds drift results for evaluated data and derives a drift deviation from the drift model's
 * accuracy interval.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.mec.drift.DriftResult;

public class DataEvaluationMetrics {
    public DriftResult.DriftModelResult.DriftModelAccuracy driftModelAccuracy;
    public DriftResult driftResult;

    public Double getDataDriftDeviation() {
        if (driftModelAccuracy != null && driftModelAccuracy.upper != 0) {
            // The result is the larger distance from value to either bound. For example, value
            // 0.6, lower 0.5 and upper 0.8 give 0.2.
            return Double.max(driftModelAccuracy.upper - driftModelAccuracy.value, driftModelAccuracy.value - driftModelAccuracy.lower);
        }
        return null;
    }
}
