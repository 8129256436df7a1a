/*
 * Describes a request for a two-sample Kolmogorov–Smirnov test on one column, carrying a Grouping
 * alongside the column. The result returns the test's p-value and statistic as doubles.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.grouping.Grouping;

public class KsTest2Samp extends Computation.UnivariateComputation {

    public static final String TYPE = "ks_test_2samp";

    public KsTest2Samp(String column, Grouping grouping) {
        this.column = column;
        this.grouping = grouping;
    }

    private KsTest2Samp() {}

    public Grouping grouping;

    public static class KsTest2SampResult extends AvailableResult {
        public double pvalue;
        public double statistic;
    }
}
