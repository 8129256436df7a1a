/*
 * Result of a classification: the predicted label, per-class probabilities by index, and a
 * partition name.
 */
package com.daltetra.scoring.pipelines;

import java.util.HashMap;
import java.util.Map;

public class ClassificationResult extends Result<String> {
    private final double[] probabilities;
    private final String partition;

    public static class RawResult extends Result.RawResult {
        public final Map<String, Double> probabilities;

        public RawResult(ClassificationResult result, String[] classes) {
            super(result);
            this.probabilities = result.remapProbabilities(classes);
        }
    }

    /**
     * Maps classes[i] to probabilities[i]. More labels than probabilities throws
     * ArrayIndexOutOfBoundsException, extra probabilities are dropped, and a repeated label keeps
     * its last value.
     */
    public Map<String, Double> remapProbabilities(String[] classes) {
        Map<String, Double> res = new HashMap<>();
        for (int i = 0; i < classes.length; i++) {
            res.put(classes[i], probabilities[i]);
        }
        return res;
    }

    public ClassificationResult(String prediction, double[] probabilities, String partition) {
        super(prediction);
        this.probabilities = probabilities;
        this.partition = partition;
    }

    /**
     * Returns the stored array itself, so changes made by callers show in later remaps.
     */
    public double[] getProbabilities() {
        return probabilities;
    }

    public String getPartition() {
        return partition;
    }

}
