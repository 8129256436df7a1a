/*
 * Scores a feature vector as a linear function, the intercept plus each feature times its
 * coefficient, after checking the vector's size.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

/**
 * intercept + sum of coefficient[i] * feature[i].
 */
public class LinearRegression implements Regressor {
    private static final long serialVersionUID = 0L;

    private final double intercept;
    private final double[] coefficients;

    public LinearRegression(double intercept, double[] coefficients) {
        this.intercept = intercept;
        this.coefficients = coefficients;
    }

    public double getIntercept() {
        return intercept;
    }

    public double[] getCoefficients() {
        return coefficients;
    }

    @Override
    public Try<Double> predict(Vector v) {
        // A vector of another length fails with a message instead of a prediction.
        if (v.size() != coefficients.length) {
            return Try.failure("Expected " + coefficients.length + " features, got " + v.size());
        }
        double ret = intercept;
        // Only active indices are summed, so absent entries of a sparse vector add nothing;
        // intercept 1, coefficients [2, 3] and features [4, 0] give 9.
        for (int i : v.activeIndices()) {
            ret += coefficients[i] * v.get(i);
        }
        return Try.success(ret);
    }
}
