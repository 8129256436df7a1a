package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

/** A classifier that also gives a score and a probability for each class. */
public interface ProbabilisticClassifier extends Classifier {

    /** The raw score of each class, before it is turned into probabilities. */
    Try<double[]> decisionFunction(Vector features);

    /** The probability of each class; they sum to 1. */
    Try<double[]> probabilities(Vector features);
}
