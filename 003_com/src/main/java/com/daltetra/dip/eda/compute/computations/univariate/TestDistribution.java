/*
 * Describes a request to check how well one column matches an already fitted distribution, plus
 * the nested value types of its result. The result groups statistical tests (an optional
 * Kolmogorov-Smirnov test and likelihood criteria) with plot data (an optional PMF, an optional
 * PDF and Q-Q plot arrays). The result estimates its own memory footprint from the lengths of
 * those plot arrays.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.distributions.Distribution;
import com.daltetra.dip.utils.ImmutableValueObject;

import org.jspecify.annotations.Nullable;

public class TestDistribution extends Computation.UnivariateComputation {

    public static final String TYPE = "test_distribution";

    public Distribution.FittedDistribution distribution;

    public TestDistribution(String column, Distribution.FittedDistribution distribution) {
        this.column = column;
        this.distribution = distribution;
    }

    private TestDistribution() {}

    public static class KolmogorovSmirnovTestResult extends ImmutableValueObject {
        public double statistic;
        public double pvalue;
    }

    public static class LikelihoodTestsResult extends ImmutableValueObject {
        public @Nullable Double ll;
        public @Nullable Double bic;
        public @Nullable Double aic;
        public @Nullable Double aicc;
    }

    public static class ProbabilityDensityFunction extends ImmutableValueObject {
        public double[] xvals;
        public double[] probs;
    }

    /**
     * Unlike the PDF, the x values are longs, giving discrete points for a mass function.
     */
    public static class ProbabilityMassFunction  extends ImmutableValueObject {
        public long[] xvals;
        public double[] probs;
    }

    public static class StatTests extends ImmutableValueObject {
        public @Nullable KolmogorovSmirnovTestResult ks;
        public LikelihoodTestsResult ll;
    }

    /**
     * These arrays are package-private, unlike the public fields of the sibling value types.
     */
    public static class QQPlotData extends ImmutableValueObject {
        double[] theoretical;
        double[] empirical;
        double[] percentile;
    }

    public static class PlotData extends ImmutableValueObject {
        public @Nullable ProbabilityMassFunction pmf;
        public @Nullable ProbabilityDensityFunction pdf;
        public QQPlotData qq;
    }

    public static class TestDistributionResult extends AvailableResult {
        public StatTests test;
        public PlotData plot;

        /**
         * Counts every plot array element as 8 bytes, including PMF longs, plus a fixed 32; e.g.
         * three Q-Q arrays of 100 and a PDF of two 50-element arrays give 400 elements, so 32 +
         * 3200 = 3232. The test results are not counted.
         */
        @Override
        public int getEstimatedMemoryUsageBytes() {
            // Assumes plot and plot.qq are non-null, since only pmf and pdf are null-checked
            // below.
            int nDoubles = plot.qq.empirical.length + plot.qq.percentile.length + plot.qq.theoretical.length;

            if (plot.pmf != null) {
                nDoubles += plot.pmf.probs.length + plot.pmf.xvals.length;
            }


            if (plot.pdf != null) {
                nDoubles += plot.pdf.probs.length + plot.pdf.xvals.length;
            }

            return 32 + 8 * nDoubles;
        }
    }
}
