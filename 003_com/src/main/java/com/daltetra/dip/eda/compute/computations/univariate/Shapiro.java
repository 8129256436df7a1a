/*
 * Describes a Shapiro normality test request on one named column. The result carries a p-value and
 * a statistic, both public fields assigned after creation.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Shapiro extends Computation.UnivariateComputation {

    public static final String TYPE = "shapiro";


    public Shapiro(String column) {
        this.column = column;
    }

    private Shapiro(){}

    public static class ShapiroResult extends AvailableResult {
        public double pvalue;
        public double statistic;
    }
}
