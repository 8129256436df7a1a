/*
 * Builds an Excel workbook with a scatter chart that plots the first aggregation on the horizontal
 * axis against the second on the vertical axis, one point per axis element.
 * StdAggrDataSheet1DBuilder writes the data sheet, and a new "Chart" sheet holds the chart. A
 * second series, a straight reference line from the first data point to the last, reads from a
 * small formula table appended under the data on the same sheet. The chart sheet is then moved to
 * the front and made active, so the workbook opens on the chart.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.color.Color;
import com.daltetra.dip.pivot.frontend.color.DiscretePalette;
import com.daltetra.dip.pivot.frontend.color.PaletteFactory;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartSources;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.axes.AxisFactory;
import com.daltetra.dip.pivot.frontend.excel.xssf.axes.ValueAxis;
import com.daltetra.dip.pivot.frontend.excel.xssf.charts.ScatterChart;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.Serie2D;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.SerieFactory;
import com.daltetra.dip.pivot.frontend.model.ChartDef;

import java.io.IOException;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.charts.AxisPosition;
import org.apache.poi.ss.usermodel.charts.ChartAxis;
import org.apache.poi.ss.usermodel.charts.ChartDataSource;
import org.apache.poi.ss.usermodel.charts.DataSources;
import org.apache.poi.ss.usermodel.charts.LegendPosition;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.charts.XSSFChartLegend;
import org.openxmlformats.schemas.drawingml.x2006.chart.STMarkerStyle;

/**
 * Has no state; the static export creates and returns a new workbook on each call.
 */
public class DiminishingReturnsExporter {

    // note that we ignore response.limitContingency for this chart type.
    public static XSSFWorkbook export(ChartDef chartDef, PivotTableTensorResponse response, int animationFrameIdx) throws IOException {
        SerieFactory serieFactory = new SerieFactory();

        XSSFWorkbook workbook = new XSSFWorkbook();
        CellStyler styler = new CellStyler(workbook);
        CellStyle headerStyle = styler.getHeaderStyle();

        // Writes the data sheet and returns references to its title, axis labels and aggregation
        // ranges; in this method index 0 selects the x aggregation and index 1 the y aggregation.
        StdAggrDataSheet1DBuilder.DataSheet1DRef dataSheetRef = StdAggrDataSheet1DBuilder.buildSheet(workbook, chartDef, response, animationFrameIdx);
        XSSFSheet dataSheet = dataSheetRef.getSheet();

        // getLastRowNum is zero-based, so adding 2 leaves one empty row between the data and the
        // reference table; e.g. data ending at row index 10 puts the reference header at row 12
        // and leaves row 11 blank.
        int rowOffset = dataSheet.getLastRowNum() + 2;
        XSSFSheet chartSheet = workbook.createSheet("Chart");
        XSSFChart poiChart = ChartUtils.createChart(chartSheet);

        ChartUtils.setChartTitle(poiChart, dataSheetRef.getTitleSource());

        AxisFactory axisFactory = new AxisFactory(poiChart);
        // Axis titles follow the series data: the left (y) axis takes the title of aggregation 1
        // and the bottom (x) axis the title of aggregation 0.
        ValueAxis leftAxis = axisFactory.buildValueAxis(AxisPosition.LEFT);
        leftAxis.setTitle(dataSheetRef.getAggregationTitleSource(1));
        ValueAxis bottomAxis = axisFactory.buildValueAxis(AxisPosition.BOTTOM);
        bottomAxis.setTitle(dataSheetRef.getAggregationTitleSource(0));
        ChartUtils.crossAxes(leftAxis, bottomAxis);

        ScatterChart chart = new ScatterChart();

        ChartTextSource serieTitleSource = dataSheetRef.getTitleSource();
        ChartDataSource<Number> xValues = dataSheetRef.getAggregationSource(0);
        CellRangeAddress xRange = dataSheetRef.getAggregationSourceRange(0);
        ChartDataSource<Number> yValues = dataSheetRef.getAggregationSource(1);
        CellRangeAddress yRange = dataSheetRef.getAggregationSourceRange(1);
        ChartDataSource<String> labels = dataSheetRef.getAxisSource();
        // The main series uses aggregation 0 for x and aggregation 1 for y, shares the chart title
        // and carries the axis element names as labels.
        Serie2D mainSerie= serieFactory.build2D(serieTitleSource, xValues, yValues, labels);
        DiscretePalette palette = PaletteFactory.buildIndexedPalette(chartDef.colorOptions.colorPalette);
        // Takes the first color of the configured indexed palette; smoothing follows the chart
        // definition and is set only on this series.
        mainSerie.setColor(palette.apply(0));
        mainSerie.setMarker(STMarkerStyle.DIAMOND);
        mainSerie.setSmoothed(chartDef.smoothing);
        chart.addSerie(mainSerie);

        // add reference line, below the data:
        // "Reference line"    x title    y title
        // Start               first x    first y
        // End                 last x     last y

        SheetUtils.writeCell(dataSheet, rowOffset, 0, "Reference line").setCellStyle(headerStyle);
        // The header cells are formulas built from the same title sources as the axes, so the
        // table headings match the axis titles.
        SheetUtils.writeFormula(dataSheet, rowOffset, 1, dataSheetRef.getAggregationTitleSource(0).getFormulaString()).setCellStyle(headerStyle);
        SheetUtils.writeFormula(dataSheet, rowOffset, 2, dataSheetRef.getAggregationTitleSource(1).getFormulaString()).setCellStyle(headerStyle);
        SheetUtils.writeCell(dataSheet, rowOffset + 1, 0, "Start").setCellStyle(styler.getValueStyle(false, true));
        // Start takes the first cell of each aggregation range and End takes the last, as formulas
        // without a sheet name, so they resolve on the data sheet where they are written; with
        // only these two points the reference series is a straight segment from the first data
        // point to the last.
        SheetUtils.writeFormula(dataSheet, rowOffset + 1, 1, new CellReference(xRange.getFirstRow(), xRange.getFirstColumn()).formatAsString()).setCellStyle(styler.getValueStyle(false, false));
        SheetUtils.writeFormula(dataSheet, rowOffset + 1, 2, new CellReference(yRange.getFirstRow(), yRange.getFirstColumn()).formatAsString()).setCellStyle(styler.getValueStyle(false, false));
        SheetUtils.writeCell(dataSheet, rowOffset + 2, 0, "End").setCellStyle(styler.getValueStyle(true, true));
        SheetUtils.writeFormula(dataSheet, rowOffset + 2, 1, new CellReference(xRange.getLastRow(), xRange.getLastColumn()).formatAsString()).setCellStyle(styler.getValueStyle(true, false));
        SheetUtils.writeFormula(dataSheet, rowOffset + 2, 2, new CellReference(yRange.getLastRow(), yRange.getLastColumn()).formatAsString()).setCellStyle(styler.getValueStyle(true, false));

        // The sources cover exactly the table written above: the title from the header cell in
        // column 0, and x and y from the two rows below it in columns 1 and 2.
        ChartTextSource refTitleSource = ChartSources.fromCellRange(dataSheet, new CellRangeAddress(rowOffset, rowOffset, 0, 0));
        ChartDataSource<Number> refSourceX = DataSources.fromNumericCellRange(dataSheet, new CellRangeAddress(rowOffset + 1, rowOffset + 2, 1, 1));
        ChartDataSource<Number> refSourceY = DataSources.fromNumericCellRange(dataSheet, new CellRangeAddress(rowOffset + 1, rowOffset + 2, 2, 2));

        Serie2D refSerie = serieFactory.build2D(refTitleSource, refSourceX, refSourceY);
        // Gets a fixed gray, with equal RGB components, and no marker or smoothing is set here,
        // which sets it apart from the palette-colored main series.
        refSerie.setColor(Color.fromRGB(40.0, 40.0, 40.0));
        chart.addSerie(refSerie);

        XSSFChartLegend legend = poiChart.getOrCreateLegend();
        legend.setPosition(LegendPosition.RIGHT);
        ChartUtils.setOverlay(legend, false);

        // Runs after the reference table is written so its columns are sized too.
        SheetUtils.autoFitColumns(dataSheet);

        // The chart is drawn only here, after both series have been added, against the bottom and
        // left value axes.
        poiChart.plot(chart, new ChartAxis[] {bottomAxis, leftAxis});

        // The chart sheet was created after the data sheet; moving it to index 0 and then
        // activating index 0 makes the workbook open on the chart.
        workbook.setSheetOrder("Chart", 0);
        workbook.setActiveSheet(0);
        return workbook;
    }
}
