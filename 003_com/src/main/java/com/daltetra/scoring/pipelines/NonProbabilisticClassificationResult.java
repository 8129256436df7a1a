package com.daltetra.scoring.pipelines;

/**
 * Predicted label of a classifier that gives no probabilities.
 */
public class NonProbabilisticClassificationResult extends Result<String> {

    public static class RawResult extends Result.RawResult {
        public RawResult(NonProbabilisticClassificationResult result) {
            super(result);
        }
    }

    public NonProbabilisticClassificationResult(String prediction) {
        super(prediction);
    }
}
