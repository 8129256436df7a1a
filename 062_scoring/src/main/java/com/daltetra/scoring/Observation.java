package com.daltetra.scoring;

/**
 * One record to score, built value by value through a {@link Builder}.
 */
public interface Observation {

    /**
     * Collects the values of one record by column name.
     */
    interface Builder {
        Builder with(String name, String value);

        Builder with(String name, double value);

        Observation build();
    }
}
