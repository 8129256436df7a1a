package com.daltetra.scoring.models;

/**
 * A trained model scoring feature vectors.
 */
public interface Estimator {

    /**
     * Whether the model was trained on features in double precision; models trained on floats
     * (some tree libraries) need the features rounded to floats first.
     */
    default boolean expectsProcessedFeaturesAsDoubles() {
        return true;
    }
}
