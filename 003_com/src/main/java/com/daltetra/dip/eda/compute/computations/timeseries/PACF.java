/*
 * Holds the settings of a PACF request on a series column ordered by a time column: alpha, one of
 * four estimation methods and an optional lag count. Its result adds nothing to
 * CorrelationFunctionResult.
 */
package com.daltetra.dip.eda.compute.computations.timeseries;

import org.jspecify.annotations.Nullable;

public class PACF extends CorrelationFunction {

    public static final String TYPE = "pacf";

    public double alpha;
    public Method method;
    public @Nullable Integer nLags;

    public PACF(String seriesColumn, String timeColumn, double alpha, Method method, @Nullable Integer nLags) {
        this.seriesColumn = seriesColumn;
        this.timeColumn = timeColumn;
        this.method = method;
        this.alpha = alpha;
        this.nLags = nLags;
    }

    public enum Method {
        YULE_WALKER, OLS, OLS_UNBIASED, LEVINSON_DURBIN;
    }

    private PACF() {
    }

    public static class PACFResult extends CorrelationFunctionResult {
    }
}
