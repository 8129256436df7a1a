package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

/**
 * Regressors predicting several numeric targets from one feature vector.
 */
public interface MultiTargetRegressor extends Serializable, Estimator {

    /**
     * Returns the regression values for all configured targets.
     */
    Try<double[]> predict(Vector features);

}
