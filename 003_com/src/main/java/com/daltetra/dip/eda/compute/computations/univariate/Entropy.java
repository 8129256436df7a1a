/*
 * Describes a request for the entropy of one column, tagged "entropy", whose result carries a
 * single double that is set directly on its public field.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Entropy extends Computation.UnivariateComputation {
    public static final String TYPE = "entropy";

    public Entropy(String column) {
        this.column = column;
    }

    private Entropy(){}

    public static class EntropyResult extends AvailableResult {
        public double value;
    }
}
