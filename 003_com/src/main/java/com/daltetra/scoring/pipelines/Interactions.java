/*
 * Runs each interaction in list order on the same observation, reading input features and writing
 * derived ones back. The three kinds are: a numeric product with optional rescaling, a numeric
 * value split by category level, and a 1 indicator for a pair of category levels. An interaction
 * writes nothing when its inputs are missing or the level is not listed, so those features stay
 * unrecorded.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;
import java.util.List;

/**
 * Features built from pairs of features.
 */
public class Interactions implements Processor {
    private static final long serialVersionUID = 0L;

    public final List<Interaction> interactions;

    public Interactions(List<Interaction> interactions) {
        this.interactions = interactions;
    }

    public abstract static class Interaction implements Serializable {
        private static final long serialVersionUID = 0L;

        /**
         * Package-private, so callers outside this package reach it only through
         * Interactions.process.
         */
        abstract void process(RawObservation data);
    }

    /** column_1 * column_2, then (product - shift) * invScale when rescaled. */
    public static class NumericalNumericalInteraction extends Interaction {
        private static final long serialVersionUID = 0L;
        public String column_1;
        public String column_2;
        public boolean rescale;
        public double shift;
        public double invScale;
        public String outName;

        @Override
        void process(RawObservation data) {
            Double a = data.getAsDouble(column_1);
            Double b = data.getAsDouble(column_2);
            // Either factor missing leaves the feature unrecorded rather than zero.
            if (a == null || b == null) {
                return;
            }
            double v = a * b;
            // With a = 2, b = 3, shift = 1 and invScale = 0.5, the result is (6 - 1) * 0.5 = 2.5.
            // Without rescaling it is 6.
            data.put(outName, rescale ? (v - shift) * invScale : v);
        }
    }

    /** For each level of cat, the value of num when cat has that level ("N/A" when missing). */
    public static class NumericalCategoricalInteraction extends Interaction {
        private static final long serialVersionUID = 0L;
        public String cat;
        public String num;
        public List<String> values;

        public String outName(String value) {
            return "interaction:" + cat + ":" + num + ":" + value;
        }

        @Override
        void process(RawObservation data) {
            String c = data.getAsString(cat);
            if (c == null) {
                // Mapping a missing category to "N/A" lets a listed "N/A" level carry the number
                // for rows that have no category.
                c = "N/A";
            }
            Double n = data.getAsDouble(num);
            // A level not in values writes nothing. The contains check is a linear search of the
            // list.
            if (n != null && values.contains(c)) {
                data.put(outName(c), n);
            }
        }
    }

    /** 1 for the pair of levels that column_1 and column_2 hold ("N/A" when missing). */
    public static class CategoricalCategoricalInteraction extends Interaction {
        private static final long serialVersionUID = 0L;
        public String column_1;
        public String column_2;
        public List<StringPair> values;

        public static class StringPair implements Serializable {
            private static final long serialVersionUID = 0L;
            public String a;
            public String b;
        }

        public String outName(StringPair p) {
            return "interaction:" + column_1 + ":" + column_2 + ":" + p.a + ":" + p.b;
        }

        @Override
        void process(RawObservation data) {
            String a = data.getAsString(column_1);
            String b = data.getAsString(column_2);
            // Missing levels become "N/A", so pairs that involve a missing value can be listed
            // too.
            a = a == null ? "N/A" : a;
            b = b == null ? "N/A" : b;
            // Does not stop at the first match. A repeated pair writes the same feature again,
            // with the same value.
            for (StringPair p : values) {
                if (a.equals(p.a) && b.equals(p.b)) {
                    data.put(outName(p), 1.0);
                }
            }
        }
    }

    @Override
    public void process(RawObservation data) {
        for (Interaction interaction : interactions) {
            interaction.process(data);
        }
    }
}
