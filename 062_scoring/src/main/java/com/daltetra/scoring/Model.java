package com.daltetra.scoring;

/**
 * A trained model scoring observations into results of type T.
 */
public interface Model<T> {

    /** A builder for the observations this model scores. */
    Observation.Builder observationBuilder();

    Try<T> predict(Observation o);
}
