/*
 * Holds the settings of an ADF unit root test on a series column ordered by a time column. They
 * choose which constant and trend terms the regression includes, from four modes, plus an optional
 * lag count. Its result adds nothing to UnitRootTestResult.
 */
package com.daltetra.dip.eda.compute.computations.timeseries;

import org.jspecify.annotations.Nullable;

public class UnitRootTestADF extends UnitRootTest {

    public static final String TYPE = "unit_root_adf";

    public RegressionMode regressionMode;
    public @Nullable Integer nLags;

    public enum RegressionMode {
        CONSTANT_ONLY, CONSTANT_WITH_LINEAR_TREND, CONSTANT_WITH_LINEAR_QUADRATIC_TREND, NO_CONSTANT_NO_TREND;
    }

    public UnitRootTestADF(String seriesColumn, String timeColumn, RegressionMode regressionMode, @Nullable Integer nLags) {
        this.seriesColumn = seriesColumn;
        this.timeColumn = timeColumn;
        this.regressionMode = regressionMode;
        this.nLags = nLags;
    }

    private UnitRootTestADF() {
    }

    public static class UnitRootTestADFResult extends UnitRootTestResult {
    }
}
