package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

/** A model predicting one of getNumClasses() classes, by index. */
public interface Classifier extends Serializable, Estimator {

    int getNumClasses();

    Try<Integer> predict(Vector features);
}
