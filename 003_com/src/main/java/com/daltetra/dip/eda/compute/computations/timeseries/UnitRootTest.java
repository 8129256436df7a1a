package com.daltetra.dip.eda.compute.computations.timeseries;

import com.daltetra.dip.eda.compute.computations.AvailableResult;

/**
 * Base for the unit root tests (ADF, KPSS, ZA).
 */
public abstract class UnitRootTest extends TimeSeriesComputation {

    public static abstract class UnitRootTestResult extends AvailableResult {
        public double pValue;
        public double statistic;
        public int usedLag;
    }
}
