/*
 * Contract for models that map one feature vector to a single anomaly score.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.linalg.Vector;

public interface AnomalyScorer {

    double anomalyScore(Vector v);

}
