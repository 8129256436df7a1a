/*
 * Builds an area chart group directly in the OOXML plot area of an XDDF chart from the Series1D
 * entries collected by BaseChart. Each plot call adds one group, stacked unless setGrouping
 * changed it, then one series element per Series1D carrying its id, solid fill color, title,
 * category labels and values, and finally links the group to the given axes by id. Those axes must
 * already exist in the same plot area, as built by AxisFactory, for the ids to resolve.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.charts;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.Series1D;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartAxis;

import org.openxmlformats.schemas.drawingml.x2006.chart.CTAreaChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTAreaSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTAxDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTGrouping;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTSerTx;
import org.openxmlformats.schemas.drawingml.x2006.chart.STGrouping;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;

public class AreaChart extends BaseChart<Series1D> {

	/**
	 * Read only inside plot, so setGrouping has to be called before plot to take effect.
	 */
	private STGrouping.Enum grouping = STGrouping.STACKED;

	public void setGrouping(STGrouping.Enum grouping) {
		this.grouping = grouping;
	}

	public void plot(XDDFChart chart, XDDFChartAxis... chartAxes) {
		CTPlotArea plotArea = chart.getCTChart().getPlotArea();
		CTAreaChart ctAreaChart = plotArea.addNewAreaChart();
		CTGrouping ctGrouping = ctAreaChart.addNewGrouping();
		ctGrouping.setVal(grouping);
		ctAreaChart.addNewVaryColors().setVal(false);

		for (Series1D series : getSeries()) {
			CTAreaSer areaSer = ctAreaChart.addNewSer();
			// The series id is used as both index and drawing order, so series are drawn in id
			// order, not in the order they were added.
			areaSer.addNewIdx().setVal(series.getId());
			areaSer.addNewOrder().setVal(series.getId());
			CTShapeProperties spPr = areaSer.addNewSpPr();
			CTSolidColorFillProperties scfp = spPr.addNewSolidFill();
			CTSRgbColor rgbColor = scfp.addNewSrgbClr();
			rgbColor.setVal(series.getColor().asByteArray());

			CTSerTx tx = areaSer.addNewTx();
			ChartUtils.buildSerTx(tx, series.getTitle());
	
			CTAxDataSource cats = areaSer.addNewCat();
			ChartUtils.buildAxDataSource(cats, series.getLabels());
			
			CTNumDataSource vals = areaSer.addNewVal();
			ChartUtils.buildNumDataSource(vals, series.getXValues());
		}
	
		for (XDDFChartAxis axis : chartAxes) {
			ctAreaChart.addNewAxId().setVal(axis.getId());
		}
	}
}
