/*
 * Describes a standard deviation request on one named column. Its result has no constructor taking
 * a value, so the value field is assigned directly after creation.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class StdDev extends Computation.UnivariateComputation {


    public static final String TYPE = "std_dev";

    public StdDev(String column) {
        this.column = column;
    }

    private StdDev(){}

    public static class  StdDevResult extends AvailableResult{
        public double value;
    }
}
