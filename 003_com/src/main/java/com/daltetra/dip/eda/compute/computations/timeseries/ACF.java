/*
 * Holds the settings of an ACF request on a series column ordered by a time column: alpha, an
 * adjusted flag and an optional lag count. Its result adds nothing to CorrelationFunctionResult.
 */
package com.daltetra.dip.eda.compute.computations.timeseries;

import org.jspecify.annotations.Nullable;

public class ACF extends CorrelationFunction {

    public static final String TYPE = "acf";

    public double alpha;
    public boolean adjusted;
    public @Nullable Integer nLags;

    public ACF(String seriesColumn, String timeColumn, double alpha, boolean adjusted, @Nullable Integer nLags) {
        this.seriesColumn = seriesColumn;
        this.timeColumn = timeColumn;
        this.alpha = alpha;
        this.adjusted = adjusted;
        this.nLags = nLags;
    }

    private ACF() {
    }

    public static class ACFResult extends CorrelationFunctionResult {
    }
}
