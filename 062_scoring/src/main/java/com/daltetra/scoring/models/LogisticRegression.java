/*
 * Multi-class linear classifier: decisionFunction computes one score per class from its baseline
 * and coefficient row, probabilities turns those scores into class probabilities according to the
 * chosen policy, and predict takes the class of highest probability. The number of classes is the
 * baseline's length.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

/**
 * Linear classifier: one score t_c = baseline[c] + coefficients[c] . features per class, turned
 * into probabilities by the policy.
 */
public class LogisticRegression implements ProbabilisticClassifier {
    private static final long serialVersionUID = 0L;

    public enum Policy {
        /** sigmoid(t_c) per class, normalized to sum to 1. */
        ONE_VERSUS_ALL,
        /** softmax of the t_c. */
        MULTINOMIAL,
        /** 0.5 * (1 + clip(t_c, -1, 1)); with two classes class 0 is the complement of class 1. */
        MODIFIED_HUBER
    }

    private final Policy policy;
    private final double[] baseline;
    private final double[][] coefficients;

    public LogisticRegression(Policy policy, double[] intercept, double[][] coefficients) {
        // Each class needs one baseline and one coefficient row.
        if (intercept.length != coefficients.length) {
            throw new IllegalArgumentException("Intercept and coefficients had different lengths");
        }
        this.policy = policy;
        this.baseline = intercept;
        this.coefficients = coefficients;
    }

    public Policy getPolicy() {
        return policy;
    }

    public double[] getBaseline() {
        return baseline;
    }

    public double[][] getCoefficients() {
        return coefficients;
    }

    @Override
    public int getNumClasses() {
        return baseline.length;
    }

    @Override
    public Try<double[]> decisionFunction(Vector v) {
        // Cloned so that adding the weighted features doesn't change the stored baseline.
        double[] t = baseline.clone();
        for (int c = 0; c < t.length; c++) {
            for (int i : v.activeIndices()) {
                t[c] += coefficients[c][i] * v.get(i);
            }
        }
        return Try.success(t);
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        double[] t = decisionFunction(v).get();
        switch (policy) {
            case MULTINOMIAL:
                return Try.success(MathUtils.softmax(t));
            case MODIFIED_HUBER: {
                double[] p = new double[t.length];
                for (int c = 0; c < t.length; c++) {
                    // Clipped linear mapping onto [0, 1]: scores -3, 0.4 and 2 give 0, 0.7 and 1.
                    p[c] = 0.5 * (1. + Math.max(-1., Math.min(1., t[c])));
                }
                if (p.length == 2) {
                    // With two classes only class 1's score counts: scores 0.2 and 0.6 give 0.8
                    // for class 1 and 0.2 for class 0.
                    p[0] = 1. - p[1];
                    return Try.success(p);
                }
                // Above two classes the clipped values are rescaled: 0, 0.7 and 1 become 0, about
                // 0.41 and about 0.59.
                return Try.success(normalize(p));
            }
            case ONE_VERSUS_ALL:
            default: {
                double[] p = new double[t.length];
                for (int c = 0; c < t.length; c++) {
                    p[c] = MathUtils.sigmoid(t[c]);
                }
                return Try.success(normalize(p));
            }
        }
    }

    private static double[] normalize(double[] p) {
        double sum = 0.;
        for (double d : p) {
            sum += d;
        }
        for (int c = 0; c < p.length; c++) {
            // When every value is zero there is nothing to scale, so each class gets an equal
            // share.
            p[c] = sum > 0 ? p[c] / sum : 1. / p.length;
        }
        return p;
    }

    @Override
    public Try<Integer> predict(Vector v) {
        // argmax keeps the first class on ties.
        return Try.success(MathUtils.argmax(probabilities(v).get()));
    }
}
