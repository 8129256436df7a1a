/*
 * Processors that read numeric input features from a RawObservation and write derived component
 * values back into the same observation. PCA multiplies the feature vector by a rotation matrix
 * whose rows are input features and whose columns are components, writing "principal_component:j".
 * In dense mode it can first subtract a shift and afterwards divide by each component's standard
 * deviation. ICA does the same multiplication with a mixing matrix and mean shift, writing
 * "independent_component:j". Drop leaves the observation untouched.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder for the feature selection and dimensionality reduction {@link Processor}s.
 */
public class FeatureSelection {

    private FeatureSelection() {
    }

    public static class PCA implements Processor {
        private static final long serialVersionUID = 1L;

        private final boolean sparse;
        private final double[][] rot;
        private final double[] explainedStandardDeviations;
        private final double[] shift;
        private final String[] inputFeatures;
        private final Map<String, Integer> inputFeaturesMapping;

        public PCA(boolean sparse, double[][] rot, double[] explainedVariance, double[] shift, String[] inputFeatures) {
            this.sparse = sparse;
            this.rot = rot;
            if (explainedVariance != null) {
                // Variances are converted to standard deviations once, at construction. For
                // example, a variance of 4 is stored as 2.
                this.explainedStandardDeviations = new double[explainedVariance.length];
                for (int i = 0; i < explainedStandardDeviations.length; i++) {
                    explainedStandardDeviations[i] = Math.sqrt(explainedVariance[i]);
                }
            } else {
                this.explainedStandardDeviations = null;
            }
            this.shift = shift;
            this.inputFeatures = inputFeatures;
            this.inputFeaturesMapping = new HashMap<>();
            // The map gives each feature name its row in rot. If a name is duplicated, the later
            // index wins.
            for (int i = 0; i < inputFeatures.length; i++) {
                this.inputFeaturesMapping.put(inputFeatures[i], i);
            }
        }

        public static String name(int i) {
            return "principal_component:" + i;
        }

        private void processSparse(RawObservation data) {
            // rot[0].length is the number of components, so rot needs at least one row.
            for (int j = 0; j < rot[0].length; j++) {
                double d = 0.0;
                // Only keys present in the observation that are also input features contribute. An
                // absent feature adds nothing to the sum, and no shift or scaling is applied on
                // this path.
                for (String s : data.keys()) {
                    Integer i = inputFeaturesMapping.get(s);
                    if (i != null)
                        d += data.getAsDouble(s) * rot[i][j];
                }
                data.put(name(j), d);
            }
        }

        public void processDense(RawObservation data) {
            double[] v = new double[inputFeatures.length];
            for (int i = 0; i < inputFeatures.length; i++) {
                Double d = data.getAsDouble(inputFeatures[i]);
                // A missing feature counts as 0.0 before the shift is applied. For example, a
                // missing value with shift 3 becomes -3.
                v[i] = (d == null) ? 0.0 : d;
                if (shift != null)
                    v[i] -= shift[i];
            }
            for (int j = 0; j < rot[0].length; j++) {
                double d = 0.0;
                for (int i = 0; i < v.length; i++) {
                    d += v[i] * rot[i][j];
                }
                // Each projected value is divided by its component's standard deviation. For
                // example, a projection of 6 with a standard deviation of 2 is written as 3.
                if (explainedStandardDeviations != null)
                    d /= explainedStandardDeviations[j];
                data.put(name(j), d);
            }
        }

        @Override
        public void process(RawObservation data) {
            if (sparse)
                processSparse(data);
            else
                processDense(data);
        }
    }

    public static class ICA implements Processor {
        private static final long serialVersionUID = 1L;
        private final double[][] mixing;
        private final double[] shift;
        private final String[] inputFeatures;

        public ICA(double[][] mixing, double[] means, String[] inputFeatures) {
            this.mixing = mixing;
            this.shift = means;
            this.inputFeatures = inputFeatures;
        }

        public static String name(int j) {
            return "independent_component:" + j;
        }

        @Override
        public void process(RawObservation data) {
            double[] v = new double[inputFeatures.length];
            for (int i = 0; i < inputFeatures.length; i++) {
                Double d = data.getAsDouble(inputFeatures[i]);
                // A missing feature becomes 0.0, and the shift array holds the means given to the
                // constructor.
                v[i] = (d == null) ? 0.0 : d;
                if (shift != null)
                    v[i] -= shift[i];
            }
            for (int j = 0; j < mixing[0].length; j++) {
                double d = 0.0;
                for (int i = 0; i < v.length; i++) {
                    d += v[i] * mixing[i][j];
                }
                data.put(name(j), d);
            }
        }
    }

    public static class Drop implements Processor {
        private static final long serialVersionUID = 1L;

        @Override
        public void process(RawObservation data) {
            // No-op
        }
    }

}
