package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

/** A model able to produce cluster assignments **/
public interface Clusterer extends Serializable, Estimator {

    /** Returns a cluster assignment for the given features **/
    Try<Integer> predict(Vector features);
}
