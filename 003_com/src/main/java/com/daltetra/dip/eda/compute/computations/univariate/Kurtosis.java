/*
 * Describes a kurtosis request on one named column. Its result has no constructor taking a value,
 * so the value field is assigned directly after creation.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Kurtosis extends Computation.UnivariateComputation {

    public static final String TYPE = "kurtosis";

    public Kurtosis(String column) {
        this.column = column;
    }

    private Kurtosis(){}

    public static class KurtosisResult extends AvailableResult {
        public double value;
    }
}
