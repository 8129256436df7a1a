package com.daltetra.dip.eda.compute.computations.timeseries;

import com.daltetra.dip.eda.compute.computations.Computation;

/**
 * Base for computations over one series column ordered by one time column.
 */
public abstract class TimeSeriesComputation extends Computation {
    public String seriesColumn;
    public String timeColumn;
}
