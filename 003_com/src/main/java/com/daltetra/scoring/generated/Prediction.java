/*
 * Result holders that generated models return: a single regression value, one value per target, a
 * class label alone, a label with per-class probabilities (as an array or keyed by label), and a
 * cluster label with an optional anomaly score. Fields are final, but arrays are kept as passed,
 * not copied. PClassificationWithMap is built from a PClassification and the class labels, pairing
 * them by index.
 */
package com.daltetra.scoring.generated;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The results that generated models return, serialized as JSON by scoreJsonStream.
 */
public class Prediction {

    /**
     * Private, so the outer class only groups the nested result types and is never created itself.
     */
    private Prediction() {
    }

    public static class Regression implements com.daltetra.scoring.RegressionResult {
        public final double prediction;

        public Regression(double prediction) {
            this.prediction = prediction;
        }

        @Override
        public double getPrediction() {
            return prediction;
        }
    }

    public static class MultiTargetRegression implements com.daltetra.scoring.MultiTargetRegressionResult {
        /**
         * One value per target, held as the same array the caller passed.
         */
        public final double[] predictions;

        public MultiTargetRegression(double[] predictions) {
            this.predictions = predictions;
        }

        @Override
        public double[] getPredictions() {
            return predictions;
        }
    }

    public static class NPClassification implements com.daltetra.scoring.ClassificationResult {
        public final String prediction;

        public NPClassification(String prediction) {
            this.prediction = prediction;
        }

        @Override
        public String getPrediction() {
            return prediction;
        }
    }

    /** Probabilities in the order of the pipeline's classes. */
    public static class PClassification extends NPClassification {
        /**
         * Same order as the classes, and expected to be at least as long as them.
         */
        public final double[] probabilities;

        public PClassification(String prediction, double[] probabilities) {
            super(prediction);
            this.probabilities = probabilities;
        }
    }

    /** Probabilities by class label. */
    public static class PClassificationWithMap extends NPClassification {
        /**
         * A LinkedHashMap keeps insertion order, so the keys follow the order of the classes
         * array.
         */
        public final Map<String, Double> probabilities = new LinkedHashMap<>();

        public PClassificationWithMap(PClassification p, String[] classes) {
            super(p.prediction);
            // With classes ["a", "b"] and probabilities [0.3, 0.7], this gives {a=0.3, b=0.7}. A
            // shorter probabilities array throws ArrayIndexOutOfBoundsException. A repeated label
            // keeps its first position but takes the last probability.
            for (int i = 0; i < classes.length; i++) {
                probabilities.put(classes[i], p.probabilities[i]);
            }
        }
    }

    /** Cluster label, with the anomaly score of models that give one. */
    public static class Clustering {
        public final String cluster;
        /**
         * Boxed so that it can be null for models that give no anomaly score.
         */
        public final Double anomalyScore;

        public Clustering(String cluster, Double anomalyScore) {
            this.cluster = cluster;
            this.anomalyScore = anomalyScore;
        }
    }
}
