/*
 * Exports a stacked chart to Excel as two sheets. It first builds the one-dimension data sheet,
 * then adds a "Chart" sheet with a native chart whose series point at that sheet's cells, so Excel
 * reads the plotted values from the workbook. The chart kind comes from the chart type (stacked
 * columns or stacked area) and the variant (plain stacking or 100% stacking). Each measure becomes
 * one series colored by its palette index. The chart sheet is then moved to the front and made
 * active.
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
import com.daltetra.dip.pivot.frontend.excel.xssf.series.Series1D;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.SeriesFactory;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisPosition;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.LegendPosition;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.openxmlformats.schemas.drawingml.x2006.chart.STBarGrouping;
import org.openxmlformats.schemas.drawingml.x2006.chart.STGrouping;

public class Stacked1DExporter {
    public static XSSFWorkbook export(ChartDef chartDef, PivotTableTensorResponse response, int animationFrameIdx) {
        SeriesFactory seriesFactory = new SeriesFactory();

        XSSFWorkbook workbook = new XSSFWorkbook();

        // Must run before any series is built, because every source below is a cell range on this
        // sheet.
        StdAggrDataSheet1DBuilder.DataSheet1DRef dataSheetRef = StdAggrDataSheet1DBuilder.buildSheet(workbook, chartDef, response, animationFrameIdx);

        DiscretePalette palette = PaletteFactory.buildIndexedPalette(chartDef.colorOptions.colorPalette);

        XSSFSheet chartSheet = workbook.createSheet("Chart");
        XSSFChart poiChart = ChartUtils.createChart(chartSheet);
        ChartUtils.setChartTitle(poiChart, dataSheetRef.getTitleSource());

        AxisFactory axisFactory = new AxisFactory(poiChart);
        XDDFValueAxis leftAxis = axisFactory.buildValueAxis(AxisPosition.LEFT);
        // BETWEEN makes the value axis cross between categories, so categories sit between tick
        // marks rather than on them.
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
        if(ChartUtils.isValueAxisLogScale(chartDef, false)) {
            // Base 10 is used whenever the chart definition asks for a logarithmic value axis.
            leftAxis.setLogBase(10.0);
        }
        XDDFCategoryAxis bottomAxis = axisFactory.buildCategoryAxis(AxisPosition.BOTTOM);
        ChartUtils.crossAxes(leftAxis, bottomAxis);

        BaseChart<Series1D> chart;
        // Only the two stacked types are handled. Any other type throws, so callers must send only
        // stacked charts here.
        switch (chartDef.type) {
            case stacked_columns:
                BarChart barChart1D = new BarChart();
                switch (chartDef.variant) {
                    case normal:
                        // normal piles the series on top of each other, and stacked_100 scales
                        // each category's stack to 100%. Any other variant cannot be exported and
                        // throws.
                        barChart1D.setGrouping(STBarGrouping.STACKED);
                        break;
                    case stacked_100:
                        barChart1D.setGrouping(STBarGrouping.PERCENT_STACKED);
                        break;
                    default:
                        throw new UnsupportedOperation("Excel chart export is not possible when the variant is " + chartDef.variant);
                }
                chart = barChart1D;
                break;
            case stacked_area:
                AreaChart areaChart1D = new AreaChart();
                // Same variant mapping as for columns, using the area chart's grouping enum.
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
            default:
                throw new RuntimeException("Unreachable");
        }

        // One series per measure. getAggregationTitleSource throws for an index at or past
        // response.aggregations.size(), so the measure count must not exceed the aggregation
        // count.
        for (int i = 0; i < chartDef.genericMeasures.size(); i++) {
            Series1D series = seriesFactory.build1D(
                    dataSheetRef.getAggregationTitleSource(i),
                    dataSheetRef.getAggregationSource(i),
                    dataSheetRef.getAxisSource());

            // Colors follow measure order: measure i gets the palette's i-th color.
            series.setColor(palette.apply(i));
            series.setSmoothed(chartDef.smoothing);
            chart.addSeries(series);
        }

        // The legend is set up before plotting, at the right and not overlapping the plot area.
        XDDFChartLegend legend = poiChart.getOrAddLegend();
        legend.setPosition(LegendPosition.RIGHT);
        ChartUtils.setOverlay(legend, false);
        // Plotting comes last, once every series is added, so all of them are drawn against the
        // two crossed axes.
        chart.plot(poiChart, bottomAxis, leftAxis);

        // The chart sheet was created second; moving it to index 0 and activating index 0 makes
        // the file open on the chart, with the data sheet second.
        workbook.setSheetOrder(chartSheet.getSheetName(), 0);
        workbook.setActiveSheet(0);

        return workbook;
    }
}
