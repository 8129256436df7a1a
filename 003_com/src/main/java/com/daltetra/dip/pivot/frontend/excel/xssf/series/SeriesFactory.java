/*
 * Creates Series1D, Series2D and Series3D objects and gives each the next id from one counter. The
 * counter starts at 0 unless initIndex sets it, so series built by one factory get consecutive ids
 * in build order.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.series;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;

public class SeriesFactory {

    /**
     * Next id to hand out; each build call uses it and then increments it.
     */
    private int idx = 0;

    /**
     * Resets the counter; the next built series gets exactly this id, and repeated values are not
     * prevented.
     */
    public void initIndex(final int idx) {
        this.idx = idx;
    }

    public Series1D build1D(final ChartTextSource title, XDDFNumericalDataSource<Double> values,
                            final XDDFDataSource<String> labels) {
        return new Series1D(newId(), title, values, labels);
    }

    public Series2D build2D(final ChartTextSource title, final XDDFNumericalDataSource<Double> xVals,
            final XDDFNumericalDataSource<Double> yVals, final XDDFDataSource<String> labels) {
        return new Series2D(newId(), title, xVals, yVals, labels);
    }

    public Series3D build3D(final ChartTextSource title, final XDDFNumericalDataSource<Double> xVals,
            final XDDFNumericalDataSource<Double> yVals, final XDDFNumericalDataSource<Double> zVals,
            final XDDFDataSource<String> labels) {
        return new Series3D(newId(), title, xVals, yVals, zVals, labels);
    }

    /**
     * Synchronized so concurrent builds never share an id; initIndex is not synchronized, though.
     */
    private synchronized int newId() {
        return idx++;
    }
}
