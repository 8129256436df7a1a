/*
 * Applies a separate linear model per target: the intercept plus the coefficient dot product over
 * the vector's active indices. The constructor deep-copies its inputs, and shape problems are
 * returned as Try failures at prediction time rather than thrown.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;
import java.util.Arrays;

public class MultiTargetLinearRegressor implements MultiTargetRegressor, Serializable {

    private static final long serialVersionUID = 0;

    private final double[] intercept;
    /**
     * coefficients[t][i] is the weight of feature i for target t.
     */
    private final double[][] coefficients;

    public MultiTargetLinearRegressor(final double[] intercept, final double[][] coefficients) {
        this.intercept = Arrays.copyOf(intercept, intercept.length);
        this.coefficients = new double[coefficients.length][];
        for (int i = 0; i < coefficients.length; i++) {
            this.coefficients[i] = Arrays.copyOf(coefficients[i], coefficients[i].length);
        }
    }

    @Override
    public Try<double[]> predict(Vector v) {
        // These shape checks run on every call, in this order, before any arithmetic.
        if (coefficients.length != intercept.length) {
            return Try.failure("Target count mismatch between intercept and coefficients");
        }
        if (coefficients.length == 0) {
            return Try.failure("No target coefficients found");
        }
        // Only the first target's row is compared with the vector size, and rows of other lengths
        // are caught by the per-index check below.
        if (v.size() != coefficients[0].length) {
            return Try.failure("Vector length did not match coefficients length");
        }

        // Copied so that accumulation leaves the stored intercept intact. Example: intercept
        // [1,2], coefficients [[3],[4]] and v=[2] give [7,10].
        double[] prediction = Arrays.copyOf(intercept, intercept.length);

        for (int i : v.activeIndices()) {
            double featureValue = v.get(i);
            for (int targetIndex = 0; targetIndex < coefficients.length; targetIndex++) {
                // A failure here discards the partial sums already accumulated.
                if (i < 0 || i >= coefficients[targetIndex].length) {
                    return Try.failure("Index out of bounds in coefficients");
                }
                prediction[targetIndex] += coefficients[targetIndex][i] * featureValue;
            }
        }

        return Try.success(prediction);
    }
}
