/*
 * Describes a request for the maximum of one named column. The result carries that number in a
 * public field, filled through its constructor or assigned directly.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Max extends Computation.UnivariateComputation {

    public static final String TYPE = "max";


    public Max(String column) {
        this.column = column;
    }

    /**
     * Being private, this constructor is not open to outside callers, so they must go through the
     * constructor that names a column.
     */
    private Max(){}

    public static class MaxResult extends AvailableResult {
        public double value;

        private MaxResult() {}

        public MaxResult(double value) {
            this.value = value;
        }
    }
}
