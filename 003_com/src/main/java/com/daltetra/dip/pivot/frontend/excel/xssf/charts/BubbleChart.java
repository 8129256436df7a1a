/*
 * Builds a bubble chart group in the OOXML plot area of an XDDF chart from the Series3D entries
 * held by BaseChart. For each series, plot writes the id, a solid fill with an outline in a
 * derived color, the title, the x values as an axis data source, and the y values and bubble sizes
 * as number sources, then references the given axes by id.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.charts;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.Series3D;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartAxis;

import org.openxmlformats.schemas.drawingml.x2006.chart.CTAxDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBubbleChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBubbleSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTSerTx;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;

public class BubbleChart extends BaseChart<Series3D> {

	public void plot(XDDFChart chart, XDDFChartAxis... chartAxes) {
		CTPlotArea plotArea = chart.getCTChart().getPlotArea();
		CTBubbleChart ctBubbleChart = plotArea.addNewBubbleChart();
		// bubbleScale is a percentage of the default bubble size, so every bubble is drawn at 10
		// percent of it.
		ctBubbleChart.addNewBubbleScale().setVal(10);
		
		for (Series3D series : getSeries()) {
			CTBubbleSer bubbleSer = ctBubbleChart.addNewSer();
			bubbleSer.addNewIdx().setVal(series.getId());
			bubbleSer.addNewOrder().setVal(series.getId());
			CTShapeProperties spPr = bubbleSer.addNewSpPr();
			CTSolidColorFillProperties scfp = spPr.addNewSolidFill();
			CTSRgbColor rgbColor = scfp.addNewSrgbClr();
			rgbColor.setVal(series.getColor().asByteArray());
			// The outline color is not the fill color but one derived from its bytes by
			// ChartUtils.computeDualColor; the outline's joins are rounded.
			CTLineProperties ln = spPr.addNewLn();
			CTSolidColorFillProperties solidFill = ln.addNewSolidFill();
			CTSRgbColor fillCol = solidFill.addNewSrgbClr();
			fillCol.setVal(ChartUtils.computeDualColor(series.getColor().asByteArray()));
			ln.addNewRound();

			CTSerTx tx = bubbleSer.addNewTx();
			ChartUtils.buildSerTx(tx, series.getTitle());

			// X values use an axis data source, like category labels in the other charts, while y
			// and size use number sources; points pair up by position across the three lists.
			CTAxDataSource xs = bubbleSer.addNewXVal();
			ChartUtils.buildAxDataSource(xs, series.getXValues());

			CTNumDataSource ys = bubbleSer.addNewYVal();
			ChartUtils.buildNumDataSource(ys, series.getYValues());

			CTNumDataSource zs = bubbleSer.addNewBubbleSize();
			ChartUtils.buildNumDataSource(zs, series.getZValues());
		}
		
		for (XDDFChartAxis axis : chartAxes) {
			ctBubbleChart.addNewAxId().setVal(axis.getId());
		}
	}
}
