/*
 * Requests a one-sample sign test of one column against a hypothesized median. The result holds a
 * p-value and counts of values smaller than, larger than and equal to that median.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;

public class SignTest1Samp extends Computation.UnivariateComputation {

    public static final String TYPE = "sign_test_1samp";

    public double hypothesizedMedian;
    /**
     * Defaults to TWO_SIDED, and no constructor takes another value, so changing it means
     * assigning this public field.
     */
    public AlternativeHypothesis alternative = AlternativeHypothesis.TWO_SIDED;

    public SignTest1Samp(String column, double hypothesizedMedian) {
        this.column = column;
        this.hypothesizedMedian = hypothesizedMedian;
    }

    private SignTest1Samp() {
    }

    public static class SignTest1SampResult extends AvailableResult {
        public double pvalue;
        public long nbSmaller;
        public long nbLarger;
        public long nbEqual;
    }
}
