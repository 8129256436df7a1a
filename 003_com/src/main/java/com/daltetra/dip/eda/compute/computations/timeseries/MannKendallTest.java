/*
 * Describes a trend test on a series column ordered by a time column at level alpha. Its result
 * holds a statistic, a p-value, a three-way Trend verdict, tau, score and variance.
 */
package com.daltetra.dip.eda.compute.computations.timeseries;

import com.daltetra.dip.eda.compute.computations.AvailableResult;

import org.jspecify.annotations.Nullable;

public class MannKendallTest extends TimeSeriesComputation {

    public static final String TYPE = "mann_kendall";

    public double alpha;

    public MannKendallTest(String seriesColumn, String timeColumn, double alpha) {
        this.seriesColumn = seriesColumn;
        this.timeColumn = timeColumn;
        this.alpha = alpha;
    }

    private MannKendallTest() {
    }

    public enum Trend {
        DECREASING, INCREASING, NO_TREND;
    }

    public static class MannKendallTestResult extends AvailableResult {
        public double statistic;
        public double pValue;
        public Trend trend;
        public double tau;
        public double score;
        public double variance;
        /**
         * Slope and intercept are nullable, so a result may come without them; readers must check
         * both before unboxing.
         */
        public @Nullable Double slope;
        public @Nullable Double intercept;
    }
}
