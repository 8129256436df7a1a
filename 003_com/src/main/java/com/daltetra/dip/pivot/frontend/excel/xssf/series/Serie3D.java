/*
 * Adds a required Z numeric source to the X/Y series. Parent constructors check the title, X and Y
 * first, then a null zVals throws NullPointerException. Labels stay optional.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.series;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.google.common.base.Preconditions;

import org.apache.poi.ss.usermodel.charts.ChartDataSource;

public class Serie3D extends Serie2D {

	private final ChartDataSource<? extends Number> zVals;

	Serie3D(int id, ChartTextSource title, ChartDataSource<? extends Number> xVals, ChartDataSource<? extends Number> yVals, ChartDataSource<? extends Number> zVals, ChartDataSource<String> labels) {
		super(id, title, xVals, yVals, labels);

		this.zVals = Preconditions.checkNotNull(zVals);
	}

	public ChartDataSource<? extends Number> getZValues() {
		return zVals;
	}
}
