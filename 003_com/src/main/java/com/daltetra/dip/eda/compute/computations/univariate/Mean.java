/*
 * Requests the mean of one column with an optional confidence. The result holds the value and two
 * bounds that may be null.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

import org.jspecify.annotations.Nullable;

public class Mean extends Computation.UnivariateComputation {

    public static final String TYPE = "mean";

    public @Nullable Double confidence;

    public Mean(String column, Double confidence) {
        this.column = column;
        this.confidence = confidence;
    }

    private Mean() {
    }

    public static class MeanResult extends AvailableResult {
        public double value;
        /**
         * Both bounds are boxed and nullable, so callers must check each before unboxing.
         */
        public @Nullable Double upper;
        public @Nullable Double lower;
    }
}
