/*
 * Describes a one-sample z-test on a single column against a hypothesized mean, using a
 * caller-supplied known standard deviation, an alternative hypothesis and a confidence level,
 * together with the fields its result returns.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;

import org.jspecify.annotations.Nullable;

public class ZTest1Samp extends Computation.UnivariateComputation {
    public static final String TYPE = "ztest_1samp";
    public double hypothesizedMean;
    /**
     * Supplied by the caller rather than taken from the column, as a z-test assumes a known
     * standard deviation.
     */
    public double knownStdDev;
    /**
     * The two-sided default stays only for objects built through the private constructor; the
     * public one always assigns its argument.
     */
    public AlternativeHypothesis alternative = AlternativeHypothesis.TWO_SIDED;
    public double confidenceLevel;

    public ZTest1Samp(String column,
                      double hypothesizedMean,
                      double knownStdDev,
                      AlternativeHypothesis alternative,
                      double confidenceLevel) {
        this.column = column;
        this.knownStdDev = knownStdDev;
        this.hypothesizedMean = hypothesizedMean;
        this.alternative = alternative;
        this.confidenceLevel = confidenceLevel;
    }

    private ZTest1Samp() {}

    /**
     * Same shape as the t-test result but with no degrees of freedom, since a z-test refers to the
     * normal distribution.
     */
    public static class ZTest1SampResult extends AvailableResult {
        public double statistic;
        public double pvalue;
        public double mean;
        public @Nullable Double ciLower;
        public @Nullable Double ciUpper;
    }

}
