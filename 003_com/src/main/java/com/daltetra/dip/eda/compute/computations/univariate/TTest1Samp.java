/*
 * Describes a one-sample t-test on a single column against a hypothesized mean, with an
 * alternative hypothesis and confidence level, together with the result fields the test returns.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;

import org.jspecify.annotations.Nullable;

public class TTest1Samp extends Computation.UnivariateComputation {
    public static final String TYPE = "ttest_1samp";
    public double hypothesizedMean;
    /**
     * The two-sided default stays only for objects built through the private no-argument
     * constructor; the public constructor always overwrites it with its argument.
     */
    public AlternativeHypothesis alternative = AlternativeHypothesis.TWO_SIDED;
    public double confidenceLevel;

    public TTest1Samp(String column,
                      double hypothesizedMean,
                      AlternativeHypothesis alternative,
                      double confidenceLevel) {
        this.column = column;
        this.hypothesizedMean = hypothesizedMean;
        this.alternative = alternative;
        this.confidenceLevel = confidenceLevel;
    }

    private TTest1Samp() {
    }


    /**
     * Holds the test statistic, p-value, sample mean and degrees of freedom, plus confidence
     * interval bounds that may be null.
     */
    public static class TTest1SampResult extends AvailableResult {
        public double statistic;
        public double pvalue;
        public double mean;
        public @Nullable Double ciLower;
        public @Nullable Double ciUpper;
        public int dof;
    }
}
