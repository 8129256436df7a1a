/*
 * Serializable model that maps a feature vector to a number, wrapped in a Try.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

/** A model predicting a number. */
public interface Regressor extends Serializable, Estimator {

    Try<Double> predict(Vector features);
}
