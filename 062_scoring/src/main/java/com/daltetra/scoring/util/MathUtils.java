package com.daltetra.scoring.util;

/**
 * Numeric helpers for turning model scores into predictions.
 */
public class MathUtils {

    /** Index of the largest value; the first one on ties. */
    public static int argmax(double[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best]) {
                best = i;
            }
        }
        return best;
    }

    public static double sigmoid(double x) {
        return 1. / (1. + Math.exp(-x));
    }

    /** Probabilities proportional to exp(score), computed without overflow. */
    public static double[] softmax(double[] scores) {
        double max = scores[argmax(scores)];
        double[] ret = new double[scores.length];
        double sum = 0.;
        for (int i = 0; i < scores.length; i++) {
            ret[i] = Math.exp(scores[i] - max);
            sum += ret[i];
        }
        for (int i = 0; i < ret.length; i++) {
            ret[i] /= sum;
        }
        return ret;
    }
}
