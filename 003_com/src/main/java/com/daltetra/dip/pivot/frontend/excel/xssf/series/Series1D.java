/*
 * A series with one numeric value source and optional category labels, built on BaseSeries.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.series;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import com.google.common.base.Preconditions;

public class Series1D extends BaseSeries {

    private final XDDFNumericalDataSource<Double> xVals;
    private final XDDFDataSource<?> labels;

    /**
     * Package-private, so instances come from SeriesFactory; values must not be null, labels may
     * be.
     */
    Series1D(final int id, final ChartTextSource title, final XDDFNumericalDataSource<Double> values, final XDDFDataSource<String> labels) {
        super(id, title);
        this.xVals = Preconditions.checkNotNull(values);
        this.labels = labels;
    }

    public XDDFNumericalDataSource<Double> getXValues() {
        return xVals;
    }


    /**
     * Returns null when no labels were given; check hasLabels first.
     */
    public XDDFDataSource<?> getLabels() {
        return labels;
    }


    public boolean hasLabels() {
        return labels != null;
    }

}
