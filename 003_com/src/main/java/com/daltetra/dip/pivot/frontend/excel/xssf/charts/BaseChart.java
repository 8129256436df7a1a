/*
 * Holds, in insertion order, the series a chart type will draw, leaving the XML to each subclass's
 * plot.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.charts;

import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartAxis;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseChart<SeriesType> {
	
	private final List<SeriesType> series = new ArrayList<>();
	
	public void addSeries(SeriesType series) {
		this.series.add(series);
	}
	
	public List<SeriesType> getSeries() {
		// Guava's copy is immutable and throws on a null element, so null series must not be
		// added.
		return ImmutableList.copyOf(series);
	}
	
	public abstract void plot(XDDFChart chart, XDDFChartAxis... chartAxes);
}
