/*
 * Describes a request for the standard error of the mean of one named column. The result's single
 * value field is assigned directly, since no constructor takes it.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Sem extends Computation.UnivariateComputation {
    public static final String TYPE = "sem";


    public Sem(String column) {
        this.column = column;
    }

    private Sem(){}

    public static class SemResult extends AvailableResult {
        public double value;
    }
}
