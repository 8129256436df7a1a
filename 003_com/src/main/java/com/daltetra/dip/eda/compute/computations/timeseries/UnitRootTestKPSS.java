/*
 * Holds the settings of a KPSS unit root test on a series column ordered by a time column. They
 * choose between a constant and a constant with trend, plus an optional lag count. Its result adds
 * nothing to UnitRootTestResult.
 */
package com.daltetra.dip.eda.compute.computations.timeseries;

import org.jspecify.annotations.Nullable;

public class UnitRootTestKPSS extends UnitRootTest {

    public static final String TYPE = "unit_root_kpss";

    public RegressionMode regressionMode;
    public @Nullable Integer nLags;

    public enum RegressionMode {
        CONSTANT, CONSTANT_WITH_TREND;
    }

    public UnitRootTestKPSS(String seriesColumn, String timeColumn, RegressionMode regressionMode, @Nullable Integer nLags) {
        this.seriesColumn = seriesColumn;
        this.timeColumn = timeColumn;
        this.regressionMode = regressionMode;
        this.nLags = nLags;
    }

    private UnitRootTestKPSS() {
    }

    public static class UnitRootTestKPSSResult extends UnitRootTestResult {
    }
}
