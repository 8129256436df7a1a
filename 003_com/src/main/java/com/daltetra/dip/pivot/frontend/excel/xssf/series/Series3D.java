/*
 * Adds a required Z value source to Series2D, for series that carry three value sources.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.series;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import com.google.common.base.Preconditions;

public class Series3D extends Series2D {

    private final XDDFNumericalDataSource<Double> zVals;

    Series3D(final int id, final ChartTextSource title, final XDDFNumericalDataSource<Double> xVals,
            final XDDFNumericalDataSource<Double> yVals, final XDDFNumericalDataSource<Double> zVals,
            final XDDFDataSource<String> labels) {
        // X and Y checks happen in the parent constructors before zVals is checked; a null zVals
        // throws after they pass.
        super(id, title, xVals, yVals, labels);
        this.zVals = Preconditions.checkNotNull(zVals);
    }

    /**
     * Returns the Z source typed as a plain XDDFDataSource.
     */
    public XDDFDataSource<Double> getZValues() {
        return zVals;
    }

}
