/*
 * Builds an Excel workbook holding one chart for a two-dimensional pivot result. The data is first
 * written to a data sheet, and then a "Chart" sheet is added whose series point at that sheet. The
 * side of the value axis follows the first generic measure, and the chart type and variant choose
 * between a clustered, stacked or percent-stacked bar plot, a stacked area plot, or a line plot.
 * Reference lines are drawn only for grouped columns and lines, and their count sets the starting
 * index of the series factory. Series are added before the chart is plotted, and the Chart sheet
 * is moved first before the workbook is returned.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.color.DiscretePalette;
import com.daltetra.dip.pivot.frontend.color.PaletteFactory;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.axes.AxisFactory;
import com.daltetra.dip.pivot.frontend.excel.xssf.charts.AreaChart;
import com.daltetra.dip.pivot.frontend.excel.xssf.charts.BarChart;
import com.daltetra.dip.pivot.frontend.excel.xssf.charts.BaseChart;
import com.daltetra.dip.pivot.frontend.excel.xssf.charts.LineChart;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.Series1D;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.SeriesFactory;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.DisplayAxis;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisOrientation;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisPosition;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.LegendPosition;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;

import org.openxmlformats.schemas.drawingml.x2006.chart.STBarGrouping;
import org.openxmlformats.schemas.drawingml.x2006.chart.STGrouping;

public class AreaBarLine2DExporter {

    /**
     * animationFrameIdx is passed unchanged to the data sheet builder, which selects the frame of
     * the tensor to write; the returned workbook is new and owned by the caller.
     */
    public static XSSFWorkbook export(ChartDef chartDef, PivotTableTensorResponse response, int animationFrameIdx) throws IOException {
        // Series colours come from this indexed palette by series position, so series i always
        // gets palette.apply(i).
        DiscretePalette palette = PaletteFactory.buildIndexedPalette(chartDef.colorOptions.colorPalette);
        SeriesFactory serieFactory = new SeriesFactory();

        XSSFWorkbook wb = new XSSFWorkbook();
        // The data sheet is created before the Chart sheet, so it sits first until the reorder at
        // the end.
        StdAggrDataSheet2DBuilder.DataSheet2DRef dataSheetRef = StdAggrDataSheet2DBuilder.buildMatrixSheet(wb, chartDef, response, animationFrameIdx);

        XSSFSheet chartSheet = wb.createSheet("Chart");

        XSSFChart poiChart = ChartUtils.createChart(chartSheet);
        AxisFactory axisFactory = new AxisFactory(poiChart);

        // Chart settings
        BaseChart<Series1D> chart; // handler for the actual plot

        // Only the first generic measure decides the value axis side; an empty list makes get(0)
        // throw IndexOutOfBoundsException before any chart is built.
        MeasureDef firstMeasureDef = chartDef.genericMeasures.get(0);
        // A null first measure, or one whose display axis is not axis1 (for example axis2), gives
        // RIGHT; only axis1 gives LEFT.
        AxisPosition axisPosition = firstMeasureDef == null || !DisplayAxis.axis1.equals(firstMeasureDef.displayAxis) ?
                AxisPosition.RIGHT : AxisPosition.LEFT;

        XDDFValueAxis valueAxis = axisFactory.buildValueAxis(axisPosition);
        valueAxis.setOrientation(AxisOrientation.MIN_MAX);
        valueAxis.setCrossBetween(AxisCrossBetween.BETWEEN); // good default for area, bar or line charts
        if (axisPosition == AxisPosition.RIGHT) {
            // A right-hand value axis crosses the category axis at its maximum, which places it on
            // the far side of the plot.
            valueAxis.setCrosses(AxisCrosses.MAX);
        }
        valueAxis.setTitle(com.daltetra.dip.pivot.frontend.ChartUtils.getNiceMeasureName(firstMeasureDef, false));
        // The boolean tells the helper which axis's log-scale setting to read (true for the right
        // axis); log scales use base 10.
        if (ChartUtils.isValueAxisLogScale(chartDef, axisPosition == AxisPosition.RIGHT)) {
            valueAxis.setLogBase(10.0d);
        }

        // Bottom axis deals with dimensions.
        // It is initially visible only when the value axis is on the left.
        XDDFCategoryAxis bottomAxis = axisFactory.buildCategoryAxis(AxisPosition.BOTTOM);
        // A category axis next to a right-hand value axis starts hidden. It is forced visible
        // before the series are added and stays visible afterwards.
        bottomAxis.setVisible(axisPosition == AxisPosition.LEFT);
        bottomAxis.setTitle(com.daltetra.dip.pivot.frontend.ChartUtils.getNiceDimensionName(ChartUtils.getGenericDimension(chartDef), false));

        // Each axis must be crossed with the other before plotting, or the chart has no valid axis
        // pair.
        ChartUtils.crossAxes(valueAxis, bottomAxis);

        // Stays 0 for stacked columns and stacked area, since those cases draw no reference lines.
        int drawnReferenceLines = 0;

        // Stacked types accept only the normal and stacked_100 variants, and any other variant
        // throws UnsupportedOperation. Chart types other than the four listed throw a
        // RuntimeException.
        switch (chartDef.type) {
            case grouped_columns:
                BarChart barChart1D = new BarChart();
                barChart1D.setGrouping(STBarGrouping.CLUSTERED);
                chart = barChart1D;
                drawnReferenceLines = ChartUtils.drawReferenceLines(response, dataSheetRef.getSheet(), poiChart, chartDef);
                break;
            case stacked_columns:
                BarChart stackedBarChart1D = new BarChart();
                switch (chartDef.variant) {
                    case normal:
                        stackedBarChart1D.setGrouping(STBarGrouping.STACKED);
                        break;
                    case stacked_100:
                        stackedBarChart1D.setGrouping(STBarGrouping.PERCENT_STACKED);
                        break;
                    default:
                        throw new UnsupportedOperation("Excel chart export is not possible when the variant is " + chartDef.variant);
                }
                chart = stackedBarChart1D;
                break;
            case stacked_area:
                AreaChart areaChart1D = new AreaChart();
                switch (chartDef.variant) {
                    case normal:
                        areaChart1D.setGrouping(STGrouping.STACKED);
                        break;
                    case stacked_100:
                        areaChart1D.setGrouping(STGrouping.PERCENT_STACKED);
                        break;
                    default:
                        throw new UnsupportedOperation("Excel chart export is not possible when the variant is " + chartDef.variant);
                }
                chart = areaChart1D;
                break;
            case lines:
                chart = new LineChart();
                drawnReferenceLines = ChartUtils.drawReferenceLines(response, dataSheetRef.getSheet(), poiChart, chartDef);
                break;
            default:
                throw new RuntimeException("Unreachable");
        }

        // Starting the factory index at the number of reference lines keeps new series from
        // reusing the indices those lines already took.
        serieFactory.initIndex(drawnReferenceLines);

        ChartUtils.drawGridLines(poiChart, chartDef);

        // To access the bottom axis for line charts, we must made it visible
        // Since it is created before adding any series.
        bottomAxis.setVisible(true);
        // Every series shares the data sheet's x-axis source, and its loop index i sets both its
        // colour and its marker. For example, the third series gets palette.apply(2) and marker 2.
        for (int i = 0; i < dataSheetRef.getSerieCount(); i++) {
            Series1D series = serieFactory.build1D(dataSheetRef.getSerieTitleSource(i), dataSheetRef.getSerieSource(i), dataSheetRef.getXAxisSource());
            series.setColor(palette.apply(i));
            series.setSmoothed(chartDef.smoothing);
            series.setMarker(i);
            chart.addSeries(series);
        }

        XDDFChartLegend legend = poiChart.getOrAddLegend();
        legend.setPosition(LegendPosition.RIGHT);
        // The legend is drawn beside the plot rather than over it.
        ChartUtils.setOverlay(legend, false);
        // plot + update axis + legend if required
        chart.plot(poiChart, bottomAxis, valueAxis);

        // The sheets must be reordered before setActiveSheet(0), so that index 0 refers to the
        // Chart sheet and not the data sheet.
        wb.setSheetOrder("Chart", 0);
        wb.setActiveSheet(0);

        return wb;
    }

}
