/*
 * Writes a scatter chart into the plot area of an XDDF chart by building the DrawingML chart XML
 * directly. plot adds one scatterChart element, then one scatter series for each Series2D from
 * getSeries(), in list order. Each series gets its id, color, marker, title, X and Y data sources
 * and smoothing flag. Titles and data sources are filled through ChartUtils helpers. Last, the
 * chart is bound to every axis passed in, by axis id.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf.charts;

import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.Series2D;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartAxis;

import org.openxmlformats.schemas.drawingml.x2006.chart.CTAxDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTMarker;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTScatterChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTScatterSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTSerTx;
import org.openxmlformats.schemas.drawingml.x2006.chart.STMarkerStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;

public class  ScatterChart extends BaseChart<Series2D> {



    @Override
    public void plot(final XDDFChart chart, final XDDFChartAxis ... chartAxes) {

        CTPlotArea plotArea = chart.getCTChart().getPlotArea();
        // Each call appends a new scatterChart element, so calling plot twice on the same chart
        // gives two scatter groups in one plot area.
        CTScatterChart ctScatterChart = plotArea.addNewScatterChart();

        // varyColors false gives one color per series rather than one per data point; the color
        // comes from the shape properties set below.
        ctScatterChart.addNewVaryColors().setVal(false);

        for (Series2D series : getSeries()) {

            CTScatterSer scatterSer = ctScatterChart.addNewSer();
            // Both idx and order take the series id, so series order follows the ids SeriesFactory
            // hands out; ids 3 and 4 become idx and order 3 and 4.
            scatterSer.addNewIdx().setVal(series.getId());
            scatterSer.addNewOrder().setVal(series.getId());

            // Marker colors
            CTShapeProperties spPr =  scatterSer.addNewSpPr();
            CTSolidColorFillProperties scfp = spPr.addNewSolidFill();
            CTSRgbColor rgbColor = scfp.addNewSrgbClr();

            // The series fill uses the series color bytes, and the line below reuses the same
            // bytes, so fill and line always match.
            rgbColor.setVal(series.getColor().asByteArray());
            CTMarker ctMarker = scatterSer.addNewMarker();
            // For any marker other than NONE the marker is size 4, has no fill, and gets an
            // outline in the color ChartUtils.computeDarkenColor returns for the series color.
            if (series.getMarker() != STMarkerStyle.NONE) {
                ctMarker.addNewSize().setVal((short) 4);
                ctMarker.addNewSymbol().setVal(series.getMarker());
                CTShapeProperties markerSpPr = ctMarker.addNewSpPr();
                markerSpPr.addNewNoFill();
                markerSpPr.addNewLn().addNewSolidFill().addNewSrgbClr().setVal(ChartUtils.computeDarkenColor(series.getColor().asByteArray()));
            } else {
                // With NONE the symbol is still written, with no size or shape properties, so no
                // markers are drawn.
                ctMarker.addNewSymbol().setVal(STMarkerStyle.NONE);
            }

            // Line Color
            CTLineProperties ln = spPr.addNewLn();
            CTSolidColorFillProperties solidFill = ln.addNewSolidFill();
            CTSRgbColor fillCol = solidFill.addNewSrgbClr();
            fillCol.setVal(series.getColor().asByteArray());

            // The round element in line properties selects round line joins in DrawingML.
            ln.addNewRound();

            CTSerTx tx = scatterSer.addNewTx();
            ChartUtils.buildSerTx(tx, series.getTitle());

            CTAxDataSource cats = scatterSer.addNewXVal();
            // X values are written as an axis data source, although Series2D holds them as a
            // numeric source.
            ChartUtils.buildAxDataSource(cats, series.getXValues());

            CTNumDataSource vals = scatterSer.addNewYVal();
            ChartUtils.buildNumDataSource(vals, series.getYValues());

            // Smoothing is set per series from isSmoothed, which is false unless setSmoothed was
            // called.
            scatterSer.addNewSmooth().setVal(series.isSmoothed());

        }

        // Adds one axId per axis argument, in argument order; with no axes the chart gets no axis
        // ids.
        for (XDDFChartAxis axis : chartAxes) {
            ctScatterChart.addNewAxId().setVal(axis.getId());
        }
    }

}
