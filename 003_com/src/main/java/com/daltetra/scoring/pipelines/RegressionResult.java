/*
 * Holds a numeric prediction together with optional interval bounds. The nested RawResult keeps
 * only the base prediction and drops the interval.
 */
package com.daltetra.scoring.pipelines;

import java.util.Optional;

public class RegressionResult extends Result<Double> {
    public static class RawResult extends Result.RawResult {
        public RawResult(RegressionResult result) {
            super(result);
        }
    }

    /**
     * Bounds around the prediction, from the pipeline's prediction interval model.
     */
    public static class PredictionInterval {
        public final double lower;
        public final double upper;

        public PredictionInterval(double lower, double upper) {
            this.lower = lower;
            this.upper = upper;
        }
    }

    /**
     * This is null when no interval model was used. getPredictionInterval wraps it so callers
     * never see the null.
     */
    private final PredictionInterval predictionInterval;

    /**
     * A null prediction makes the result count as declined through Result.isDeclined.
     */
    public RegressionResult(Double prediction) {
        this(prediction, null);
    }

    public RegressionResult(Double prediction, PredictionInterval predictionInterval) {
        super(prediction);
        this.predictionInterval = predictionInterval;
    }

    public Optional<PredictionInterval> getPredictionInterval() {
        return Optional.ofNullable(predictionInterval);
    }
}
