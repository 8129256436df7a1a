/*
 * Builds one-, two- and three-dimensional chart series, giving each a number from a single counter
 * shared by all three kinds. The overloads without labels pass null labels.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.series;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;

import org.apache.poi.ss.usermodel.charts.ChartDataSource;

public class SerieFactory {
    /**
     * Next id to hand out. It starts at 0 unless initIndex sets it.
     */
    int idx = 0;

    public Serie1D build1D(ChartTextSource title, ChartDataSource<? extends Number> values) {
        return build1D(title, values, null);
    }

    public Serie1D build1D(ChartTextSource title, ChartDataSource<? extends Number> values, ChartDataSource<String> labels) {
        return new Serie1D(newId(), title, values, labels);
    }

    /**
     * Returns the current value and then increments it, so starting from 0, successive series get
     * 0, 1, 2.
     */
    private synchronized int newId() {
        return idx ++;
    }

    /**
     * Sets the id that the next built series receives. For example, after initIndex(3), build1D
     * followed by build2D yields ids 3 and 4.
     */
    public void initIndex(int idx) {
        this.idx = idx;
    }

    public Serie2D build2D(ChartTextSource title, ChartDataSource<? extends Number> xVals, ChartDataSource<? extends Number> yVals) {
        return build2D(title, xVals, yVals, null);
    }

    public Serie2D build2D(ChartTextSource title, ChartDataSource<? extends Number> xVals, ChartDataSource<? extends Number> yVals, ChartDataSource<String> labels) {
        return new Serie2D(newId(), title, xVals, yVals, labels);
    }

    public Serie3D build3D(ChartTextSource title, ChartDataSource<? extends Number> xVals, ChartDataSource<? extends Number> yVals, ChartDataSource<? extends Number> zVals) {
        return build3D(title, xVals, yVals, zVals, null);
    }

    public Serie3D build3D(ChartTextSource title, ChartDataSource<? extends Number> xVals, ChartDataSource<? extends Number> yVals, ChartDataSource<? extends Number> zVals, ChartDataSource<String> labels) {
        return new Serie3D(newId(), title, xVals, yVals, zVals, labels);
    }

}
