/*
 * Holds prediction-interval settings: an on/off switch, a target coverage of 0.95 by default, and
 * an algorithm, LIGHTGBM_REGRESSION by default.
 */
package com.daltetra.dip.analysis.model.prediction;

public class UncertaintyParams {
    public boolean predictionIntervalsEnabled;
    public float predictionIntervalsCoverage = 0.95f;

    public PreTrainPredictionModelingParams.Algorithm algorithm = PreTrainPredictionModelingParams.Algorithm.LIGHTGBM_REGRESSION;

    public boolean isPredictionIntervalEnabled() {
        return this.predictionIntervalsEnabled;
    }
}
