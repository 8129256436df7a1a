/*
 * Describes a request to sum a single column with an optional confidence value, and the result it
 * produces: the sum plus upper and lower bounds that may be absent.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

import org.jspecify.annotations.Nullable;

public class Sum extends Computation.UnivariateComputation {

    public static final String TYPE = "sum";

    public @Nullable Double confidence;

    public Sum(String column, Double confidence) {
        this.column = column;
        this.confidence = confidence;
    }

    private Sum() {
    }

    /**
     * Result of the sum; upper and lower are nullable, so readers must null-check them before use.
     */
    public static class SumResult extends AvailableResult {
        public double value;
        public @Nullable Double upper;
        public @Nullable Double lower;
    }

}
