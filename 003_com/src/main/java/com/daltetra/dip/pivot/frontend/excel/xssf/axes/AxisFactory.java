/*
 * Creates value and category axes inside one XSSF chart's plot area; each call adds a new axis,
 * whose id the chart classes' plot methods then reference.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.axes;

import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisPosition;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFChart;

public class AxisFactory {
	
	private final XSSFChart chart; 
	
	public AxisFactory(XSSFChart chart) {
		this.chart = chart;
	}
	
	public XDDFValueAxis buildValueAxis(AxisPosition position) {
		return new XDDFValueAxis(chart.getCTChart().getPlotArea(), position);
	}

	public synchronized XDDFCategoryAxis buildCategoryAxis(AxisPosition position) {
		return new XDDFCategoryAxis(chart.getCTChart().getPlotArea(), position);
	}
}
