/*
 * Describes a skewness request on one named column. Its result has no constructor taking a value,
 * so the value field is assigned directly after creation.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Skewness extends Computation.UnivariateComputation {

    public static final String TYPE = "skewness";


    public Skewness(String column) {
        this.column = column;
    }

    private Skewness(){}

    public static class SkewnessResult extends AvailableResult {
        public double value;
    }

}
