/*
 * Describes a variance request on one named column. Its result has no constructor taking a value,
 * so the value field is assigned directly after creation.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Variance extends Computation.UnivariateComputation {

    public static final String TYPE = "variance";

    public Variance(String column) {
        this.column = column;
    }

    private Variance(){}

    public static class VarianceResult extends AvailableResult {
        public double value;
    }
}
