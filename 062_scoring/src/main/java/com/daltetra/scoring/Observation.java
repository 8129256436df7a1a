package com.daltetra.scoring;

import java.util.HashMap;
import java.util.Map;

import com.daltetra.scoring.util.RawObservation;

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

    /**
     * Ready-made builders.
     */
    final class Utils {
        private Utils() {
        }

        /** A builder that keeps each value as it is given. */
        public static RawBuilder rawBuilder() {
            return new RawBuilder();
        }
    }

    /**
     * Collects the values as they are given into a {@link RawObservation}.
     */
    final class RawBuilder implements Builder {
        private final Map<String, Object> values = new HashMap<>();

        @Override
        public RawBuilder with(String name, String value) {
            values.put(name, value);
            return this;
        }

        @Override
        public RawBuilder with(String name, double value) {
            values.put(name, value);
            return this;
        }

        @Override
        public RawObservation build() {
            return new RawObservation(values);
        }
    }
}
