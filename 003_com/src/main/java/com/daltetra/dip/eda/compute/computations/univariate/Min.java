/*
 * Describes a request for the minimum of one named column. The result carries that number in a
 * public field, filled through its constructor or assigned directly.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Min extends Computation.UnivariateComputation {
    public static final String TYPE = "min";


    public Min(String column) {
        this.column = column;
    }

    /**
     * Being private, this constructor is not open to outside callers, so they must go through the
     * constructor that names a column.
     */
    private Min(){}

    public static class MinResult extends AvailableResult {
        public double value;

        private MinResult() {}

        public MinResult(double value) {
            this.value = value;
        }
    }
}
