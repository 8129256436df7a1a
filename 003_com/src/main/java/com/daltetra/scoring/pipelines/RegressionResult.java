package com.daltetra.scoring.pipelines;

public class RegressionResult extends Result<Double> {
    /**
     * Carries only the prediction value from the result it wraps.
     */
    public static class RawResult extends Result.RawResult {
        public RawResult(RegressionResult result) {
            super(result);
        }
    }

    public RegressionResult(Double prediction) {
        super(prediction);
    }
}
