/*
 * Time-series computation of type "durbin_watson" over one series column ordered by one time
 * column; its result holds a single statistic.
 */
package com.daltetra.dip.eda.compute.computations.timeseries;

import com.daltetra.dip.eda.compute.computations.AvailableResult;

public class DurbinWatson extends TimeSeriesComputation {

    public static final String TYPE = "durbin_watson";

    /**
     * Both columns go into the fields inherited from TimeSeriesComputation.
     */
    public DurbinWatson(String seriesColumn, String timeColumn) {
        this.seriesColumn = seriesColumn;
        this.timeColumn = timeColumn;
    }

    private DurbinWatson() {
    }

    public static class DurbinWatsonResult extends AvailableResult {
        public double statistic;
    }
}
