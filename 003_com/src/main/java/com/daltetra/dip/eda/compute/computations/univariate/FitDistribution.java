/*
 * Requests that a Distribution be fitted to one column, with a test flag. The result holds the
 * fitted distribution and an optional test result.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.distributions.Distribution;

import org.jspecify.annotations.Nullable;

public class FitDistribution extends Computation.UnivariateComputation {

    public static final String TYPE = "fit_distribution";

    public boolean test;
    public Distribution distribution;

    public FitDistribution(String column, Distribution distribution, boolean test) {
        this.column = column;
        this.distribution = distribution;
        this.test = test;
    }

    private FitDistribution() {
    }

    public static class FitDistributionResult extends AvailableResult {
        public Distribution.FittedDistribution fit;
        public TestDistribution.@Nullable TestDistributionResult test;

        /**
         * The fixed 32 bytes cover this result. The test result's own estimate is added only when
         * it is present, since test may be null.
         */
        @Override
        public int getEstimatedMemoryUsageBytes() {
            if (test == null) {
                return 32;
            }
            return 32 + test.getEstimatedMemoryUsageBytes();
        }
    }
}
