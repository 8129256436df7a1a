/*
 * Shared base of the autocorrelation computations, whose result type carries a coefficient array
 * and a two-dimensional array of confidence intervals for subclass results.
 */
package com.daltetra.dip.eda.compute.computations.timeseries;

import com.daltetra.dip.eda.compute.computations.AvailableResult;

/**
 * Base for the autocorrelation functions (ACF, PACF).
 */
public abstract class CorrelationFunction extends TimeSeriesComputation {

    public static abstract class CorrelationFunctionResult extends AvailableResult {
        public double[] coefficients;
        public double[][] confidenceIntervals;
    }
}
