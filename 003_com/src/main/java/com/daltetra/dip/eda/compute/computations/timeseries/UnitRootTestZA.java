/*
 * Holds the settings of a ZA unit root test on a series column ordered by a time column. They
 * choose a constant, a trend or both, plus an optional lag count. Its result adds nothing to
 * UnitRootTestResult.
 */
package com.daltetra.dip.eda.compute.computations.timeseries;

import org.jspecify.annotations.Nullable;

public class UnitRootTestZA extends UnitRootTest {

    public static final String TYPE = "unit_root_za";

    public RegressionMode regressionMode;
    public @Nullable Integer nLags;

    public enum RegressionMode {
        CONSTANT_ONLY, TREND_ONLY, CONSTANT_WITH_TREND;
    }

    public UnitRootTestZA(String seriesColumn, String timeColumn, RegressionMode regressionMode, @Nullable Integer nLags) {
        this.seriesColumn = seriesColumn;
        this.timeColumn = timeColumn;
        this.regressionMode = regressionMode;
        this.nLags = nLags;
    }

    private UnitRootTestZA() {
    }

    public static class UnitRootTestZAResult extends UnitRootTestResult {
    }
}
