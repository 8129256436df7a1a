package com.daltetra.scoring.builders;

import com.daltetra.scoring.Observation;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.util.RawObservation;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the observations that pipelines score.
 */
public class ObservationBuilder {

    private ObservationBuilder() {
    }

    /**
     * Normalizes each value (dates) and then coerces it to the type of its feature, so that the
     * observation holds Doubles for numeric features and Strings for the others.
     */
    public static class NormalizingCoercingBuilder implements Observation.Builder {
        private final Coercion coercion;
        private final Normalization normalization;
        private final Map<String, Object> values;

        public NormalizingCoercingBuilder(Coercion coercion, Normalization normalization) {
            this(coercion, normalization, 16);
        }

        public NormalizingCoercingBuilder(Coercion coercion, Normalization normalization, int expectedSize) {
            this.coercion = coercion;
            this.normalization = normalization;
            this.values = new HashMap<>(Math.max(expectedSize, 1) * 2);
        }

        @Override
        public NormalizingCoercingBuilder with(String name, String value) {
            values.put(name, coercion.coerce(name, normalization.normalize(name, value)));
            return this;
        }

        /** A number given for a feature that is not numeric is kept as its text, "3" for 3.0. */
        @Override
        public NormalizingCoercingBuilder with(String name, double value) {
            if (Boolean.FALSE.equals(coercion.isNumeric(name))) {
                boolean integral = value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15;
                values.put(name, integral ? Long.toString((long) value) : Double.toString(value));
            } else {
                values.put(name, value);
            }
            return this;
        }

        @Override
        public RawObservation build() {
            return new RawObservation(values);
        }
    }
}
