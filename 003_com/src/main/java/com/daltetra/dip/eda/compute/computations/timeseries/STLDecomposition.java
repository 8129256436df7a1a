/*
 * Describes a decomposition of a series column ordered by a time column, driven by an
 * STLDecompositionParams object. The result holds time labels and observed, trend, seasonal and
 * residual arrays. It also holds the period and the two smoother sizes in guessedParams.
 */
package com.daltetra.dip.eda.compute.computations.timeseries;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.STLDecompositionParams;
import com.daltetra.dip.utils.ImmutableValueObject;

public class STLDecomposition extends TimeSeriesComputation {

    public static final String TYPE = "stl_decomposition";

    public enum DecompositionType {
        MULTIPLICATIVE, ADDITIVE;
    }

    public enum DegreeMode {
        CONSTANT, CONSTANT_WITH_TREND;
    }

    /**
     * Set only by the public constructor; this class offers no getter for it.
     */
    private STLDecompositionParams params;

    public STLDecomposition(String seriesColumn, String timeColumn, STLDecompositionParams params) {
        this.seriesColumn = seriesColumn;
        this.timeColumn = timeColumn;
        this.params = params;
    }

    private STLDecomposition() {
    }

    public static class STLDecompositionResult extends AvailableResult {
        public String[] time;
        public double[] observed;
        public double[] trend;
        public double[] seasonal;
        public double[] resid;

        public STLGuessedParams guessedParams;

        /**
         * Assumes every time label is as long as the first one and charges 2 bytes per char. For
         * example, 100 labels of 10 chars and 100 values in each of the four arrays give 32 +
         * 400*8 + 2*1000 = 5232. An empty time array skips reading the first label.
         */
        @Override
        public int getEstimatedMemoryUsageBytes() {
            int nChars = 0;
            if (time.length > 0) {
                nChars = time.length * time[0].length();
            }
            int nDoubles = observed.length + trend.length + seasonal.length + resid.length;
            return 32 + nDoubles * Double.BYTES + 2 * nChars;
        }

        public static class STLGuessedParams extends ImmutableValueObject {
            public int period;
            public int trendSmoother;
            public int lowPassSmoother;
        }
    }
}
