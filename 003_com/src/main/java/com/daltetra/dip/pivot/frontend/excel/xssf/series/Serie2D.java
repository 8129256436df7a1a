/*
 * Adds a required Y numeric source. The id, title, X values and labels are passed up to Serie1D,
 * which checks them before a null yVals is rejected here.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.series;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.google.common.base.Preconditions;

import org.apache.poi.ss.usermodel.charts.ChartDataSource;

public class Serie2D extends Serie1D {

	private final ChartDataSource<? extends Number> yVals;

	Serie2D(int id, ChartTextSource title, ChartDataSource<? extends Number> xVals, ChartDataSource<? extends Number> yVals, ChartDataSource<String> labels) {
		super(id, title, xVals, labels);

		this.yVals = Preconditions.checkNotNull(yVals);
	}

	public ChartDataSource<? extends Number> getYValues() {
		return yVals;
	}
}
