/*
 * Adds a required Y value source to Series1D, so a series holds X and Y values; ScatterChart plots
 * this type.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.series;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import com.google.common.base.Preconditions;

public class Series2D extends Series1D {

    private final XDDFNumericalDataSource<Double> yVals;

    /**
     * X values are checked by Series1D and Y values here; both are required, while labels may be
     * null.
     */
    Series2D(final int id, final ChartTextSource title, final XDDFNumericalDataSource<Double> xVals,
             final XDDFNumericalDataSource<Double> yVals, final XDDFDataSource<String> labels) {
        super(id, title, xVals, labels);
        this.yVals = Preconditions.checkNotNull(yVals);
    }

    /**
     * Returns the numeric Y source through the wider XDDFDataSource type.
     */
    public XDDFDataSource<Double> getYValues() {
        return yVals;
    }

}
