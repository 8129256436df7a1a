/*
 * Adds a required numeric value source and an optional label source to the base series. The
 * package-private constructor rejects null values but accepts null labels, which hasLabels then
 * reports as false.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.series;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.google.common.base.Preconditions;

import org.apache.poi.ss.usermodel.charts.ChartDataSource;

public class Serie1D extends BaseSerie {

	private final ChartDataSource<? extends Number> xVals;

	/**
	 * The field may be null, so callers should check hasLabels first.
	 */
	private final ChartDataSource<?> labels;

	Serie1D(int id, ChartTextSource title, ChartDataSource<? extends Number> values, ChartDataSource<String> labels) {
		super(id, title);

		this.xVals = Preconditions.checkNotNull(values);
		this.labels = labels;
	}

	public ChartDataSource<? extends Number> getXValues() {
		return xVals;
	}

	public ChartDataSource<?> getLabels() {
		return labels;
	}

	public boolean hasLabels() {
		return labels != null;
	}
}
