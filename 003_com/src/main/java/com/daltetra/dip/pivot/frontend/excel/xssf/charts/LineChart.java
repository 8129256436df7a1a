/*
 * Builds a line chart group in the OOXML plot area of an XDDF chart from the Series1D entries held
 * by BaseChart. For each series, plot writes the id, marker settings, line fill and stroke in the
 * series color, title, category labels, values and smoothing flag, then references the given axes
 * by id. The marker is a per-series choice: a chosen style gets a small hollow marker outlined in
 * a darker shade, while NONE writes an explicit no-marker symbol.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.charts;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.Series1D;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartAxis;

import org.openxmlformats.schemas.drawingml.x2006.chart.CTAxDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTMarker;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTSerTx;
import org.openxmlformats.schemas.drawingml.x2006.chart.STMarkerStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;

public class LineChart extends BaseChart<Series1D> {

    public void plot(XDDFChart chart, XDDFChartAxis... chartAxes) {
        CTPlotArea plotArea = chart.getCTChart().getPlotArea();
        CTLineChart ctLineChart = plotArea.addNewLineChart();
        ctLineChart.addNewVaryColors().setVal(false);

        for (Series1D series : getSeries()) {
            CTLineSer lineSer = ctLineChart.addNewSer();
            lineSer.addNewIdx().setVal(series.getId());
            lineSer.addNewOrder().setVal(series.getId());

            // A marker element is added for every series, so NONE is stated explicitly rather than
            // left to the viewer's default.
            CTMarker ctMarker = lineSer.addNewMarker();
            if (series.getMarker() != STMarkerStyle.NONE) {
                // Marker size is in points; the marker has no fill, and its outline color comes
                // from ChartUtils.computeDarkenColor applied to the series color bytes.
                ctMarker.addNewSize().setVal((short) 4);
                ctMarker.addNewSymbol().setVal(series.getMarker());

                CTShapeProperties markerSpPr = ctMarker.addNewSpPr();
                markerSpPr.addNewNoFill();
                CTSRgbColor markerColor = markerSpPr.addNewLn().addNewSolidFill().addNewSrgbClr();
                markerColor.setVal(ChartUtils.computeDarkenColor(series.getColor().asByteArray()));
            } else {
                ctMarker.addNewSymbol().setVal(STMarkerStyle.NONE);
            }

            CTShapeProperties spPr = lineSer.addNewSpPr();

            CTSolidColorFillProperties scfp = spPr.addNewSolidFill();
            CTSRgbColor rgbColor = scfp.addNewSrgbClr();
            rgbColor.setVal(series.getColor().asByteArray());

            // The line itself is drawn by this stroke, which uses the same series color as the
            // fill above and has rounded joins.
            CTLineProperties ln = spPr.addNewLn();
            CTSolidColorFillProperties solidFill = ln.addNewSolidFill();
            CTSRgbColor fillCol = solidFill.addNewSrgbClr();
            fillCol.setVal(series.getColor().asByteArray());
            ln.addNewRound();

            CTSerTx tx = lineSer.addNewTx();
            ChartUtils.buildSerTx(tx, series.getTitle());

            CTAxDataSource cats = lineSer.addNewCat();
            ChartUtils.buildAxDataSource(cats, series.getLabels());

            CTNumDataSource vals = lineSer.addNewVal();
            ChartUtils.buildNumDataSource(vals, series.getXValues());

            // Smoothing is written per series from isSmoothed, so lines in one group can differ
            // between curved and straight.
            lineSer.addNewSmooth().setVal(series.isSmoothed());
        }

        for (XDDFChartAxis axis : chartAxes) {
            ctLineChart.addNewAxId().setVal(axis.getId());
        }
    }
}
