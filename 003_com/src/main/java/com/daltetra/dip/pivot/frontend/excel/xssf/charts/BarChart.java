/*
 * Builds a vertical column bar chart group in the OOXML plot area of an XDDF chart from the
 * Series1D entries held by BaseChart. Each plot call adds one group with its direction, grouping
 * and overlap, then one series element per Series1D with id, solid fill, title, category labels
 * and values, and finally references to the given axes by id. Grouping defaults to clustered and
 * is read only when plot runs.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.charts;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.Series1D;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartAxis;

import org.openxmlformats.schemas.drawingml.x2006.chart.CTAxDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarDir;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarGrouping;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTSerTx;
import org.openxmlformats.schemas.drawingml.x2006.chart.STBarDir;
import org.openxmlformats.schemas.drawingml.x2006.chart.STBarGrouping;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;

public class BarChart extends BaseChart<Series1D> {

	private STBarGrouping.Enum grouping = STBarGrouping.CLUSTERED;

	public void setGrouping(STBarGrouping.Enum grouping) {
		this.grouping = grouping;
	}

	public void plot(XDDFChart chart, XDDFChartAxis... chartAxes) {
		CTPlotArea plotArea = chart.getCTChart().getPlotArea();
		CTBarChart ctBarChart = plotArea.addNewBarChart();
		ctBarChart.addNewVaryColors().setVal(false);
        CTBarDir dir = ctBarChart.addNewBarDir();
        dir.setVal(STBarDir.COL);
        CTBarGrouping ctgr = ctBarChart.addNewGrouping();
        ctgr.setVal(grouping);
        // Overlap is a percentage: 100 places every series of a category in the same column so
        // stacked and percent-stacked values pile up, while 0 sets them side by side.
        if (grouping == STBarGrouping.PERCENT_STACKED || grouping == STBarGrouping.STACKED) {
        		ctBarChart.addNewOverlap().setVal((byte) 100);
        } else {
        		ctBarChart.addNewOverlap().setVal((byte) 0);
        }
		
		for (Series1D series : getSeries()) {
			CTBarSer barSer = ctBarChart.addNewSer();
			// Index and order both come from the series id, so ids need to be distinct within the
			// group for each series to be addressed and ordered separately.
			barSer.addNewIdx().setVal(series.getId());
			barSer.addNewOrder().setVal(series.getId());
			CTShapeProperties spPr = barSer.addNewSpPr();
			CTSolidColorFillProperties scfp = spPr.addNewSolidFill();
			CTSRgbColor rgbColor = scfp.addNewSrgbClr();
			rgbColor.setVal(series.getColor().asByteArray());

			CTSerTx tx = barSer.addNewTx();
			ChartUtils.buildSerTx(tx, series.getTitle());

			CTAxDataSource cats = barSer.addNewCat();
			ChartUtils.buildAxDataSource(cats, series.getLabels());

			CTNumDataSource vals = barSer.addNewVal();
			ChartUtils.buildNumDataSource(vals, series.getXValues());
		}

		for (XDDFChartAxis axis : chartAxes) {
			ctBarChart.addNewAxId().setVal(axis.getId());
		}
	}
}
