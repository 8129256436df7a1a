/*
 * Describes a request for the earliest time in one column, tagged "min_time", whose result returns
 * that time as a string rather than a parsed value.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class MinTime extends Computation.UnivariateComputation {

    public static final String TYPE = "min_time";

    public MinTime(String column) {
        this.column = column;
    }

    private MinTime() {}

    public static class MinTimeResult extends AvailableResult {
        public MinTimeResult(String timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * The private constructor leaves timestamp null until it is assigned.
         */
        private MinTimeResult() {}

        public String timestamp;
    }
}
