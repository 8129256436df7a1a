/*
 * Describes a request for the latest time in one column, tagged "max_time", whose result returns
 * that time as a string rather than a parsed value.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class MaxTime extends Computation.UnivariateComputation {

    public static final String TYPE = "max_time";

    public MaxTime(String column) {
        this.column = column;
    }

    private MaxTime() {}

    public static class MaxTimeResult extends AvailableResult {
        public MaxTimeResult(String timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * The private constructor leaves timestamp null until it is assigned.
         */
        private MaxTimeResult() {}

        public String timestamp;
    }
}
