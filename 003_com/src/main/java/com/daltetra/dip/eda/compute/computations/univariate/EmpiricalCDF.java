/*
 * Describes a request for the empirical cumulative distribution of one column, tagged
 * "empirical_cdf", whose result holds two double arrays, xvals and probs.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class EmpiricalCDF extends Computation.UnivariateComputation {

    public static final String TYPE = "empirical_cdf";

    public EmpiricalCDF(String column) {
        this.column = column;
    }

    private EmpiricalCDF() {}

    public static class EmpiricalCDFResult extends AvailableResult {

        public double[] xvals;
        public double[] probs;

        @Override
        public int getEstimatedMemoryUsageBytes() {
            // The estimate is 8 bytes plus 3 * 8 plus 8 per double across both arrays. For
            // example, 100 x values and 100 probabilities give 8 + 24 + 1600 = 1632 bytes. Either
            // array being null throws NullPointerException.
            int nDoubles = xvals.length + probs.length;
            return 8 + 3 * 8 + 8 * nDoubles;
        }
    }
}
