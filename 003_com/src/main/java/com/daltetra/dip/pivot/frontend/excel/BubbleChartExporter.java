/*
 * Builds a workbook holding a bubble chart for one animation frame of a pivot response.
 * GroupedXYDataSheet1DBuilder first writes the data sheet; the first two aggregations feed x and
 * y. Bubble size comes from the third aggregation, or from a written column of constant 1s when no
 * size measure is set. Helper columns are written below the data table, starting at rowOffset and
 * tracked by nextAvailableColumn. Without a color measure a single orange series is plotted; with
 * one, color values are split into equal-width bins, each a gray series whose sizes are kept only
 * for points in that bin by IF formulas.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.color.Color;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.axes.AxisFactory;
import com.daltetra.dip.pivot.frontend.excel.xssf.charts.BubbleChart;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.Series3D;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.SeriesFactory;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeAddress;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellReference;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisPosition;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BubbleChartExporter {

    /**
     * Creates a fresh workbook on each call and returns it with the chart sheet at index 0 and
     * active.
     */
    public static XSSFWorkbook export(ChartDef chartDef, PivotTableTensorResponse response, int animationFrameIdx) {

        SeriesFactory seriesFactory = new SeriesFactory();

        XSSFWorkbook workbook = new XSSFWorkbook();

        CellStyler styler = new CellStyler(workbook);
        CellStyle headerStyle = styler.getHeaderStyle();


        StdAggrDataSheet1DBuilder.DataSheet1DRef dataSheetRef = GroupedXYDataSheet1DBuilder.buildSheet(workbook, chartDef, response, animationFrameIdx);

        XSSFSheet dataSheet = dataSheetRef.getSheet();

        // Helper columns start two rows below the data sheet's last row, leaving one blank row,
        // and run left to right from column 0; nextAvailableColumn holds the next free column.
        int rowOffset = dataSheet.getLastRowNum()+2;
        XSSFSheet chartSheet = workbook.createSheet("Chart");


        XSSFChart poiChart = ChartUtils.createChart(chartSheet);
        ChartUtils.setChartTitle(poiChart, dataSheetRef.getTitleSource());

        AxisFactory axisFactory = new AxisFactory(poiChart);
        XDDFValueAxis leftAxis = axisFactory.buildValueAxis(AxisPosition.LEFT);
        XDDFValueAxis bottomAxis = axisFactory.buildValueAxis(AxisPosition.BOTTOM);
        ChartUtils.crossAxes(bottomAxis, leftAxis);

        BubbleChart chart = new BubbleChart();
        ChartTextSource titleSource = dataSheetRef.getTitleSource();
        XDDFDataSource<String> labelsSource = dataSheetRef.getAxisSource();

        int nextAvailableColumn = 0;
        final CellRangeAddress zSerieSourceRange;
        // With a size measure, aggregation index 2 follows x (0) and y (1), so its existing range
        // on the data sheet is used directly.
        if (chartDef.sizeMeasure.size() > 0) { // Bubble size
            int sizeSerieIdx = 2;
            zSerieSourceRange = dataSheetRef.getAggregationSourceRange(sizeSerieIdx);
        } else { // # points
            // Without a size measure every bubble gets size 1, written one row per label point
            // under a "Bubble size" header, so all bubbles share one size.
            SheetUtils.writeCell(dataSheet, rowOffset, nextAvailableColumn, "Bubble size").setCellStyle(headerStyle);
            for (int i = 0; i < labelsSource.getPointCount(); i++) {
                CellStyle style = styler.getValueStyle(i == labelsSource.getPointCount() - 1, false);
                SheetUtils.writeCell(dataSheet, 1 + i + rowOffset, nextAvailableColumn, 1d).setCellStyle(style);
            }
            // Covers exactly the rows just written; e.g. rowOffset 12 and 5 points give rows 13 to
            // 17 in column 0, which shifts any color-bin columns one to the right.
            zSerieSourceRange = new CellRangeAddress(rowOffset + 1, rowOffset + labelsSource.getPointCount(), nextAvailableColumn, nextAvailableColumn);
            nextAvailableColumn++;
        }

        XDDFNumericalDataSource<Double> xSerieSource = dataSheetRef.getAggregationSource(0);
        // Each value axis is bounded by its own series' data range plus padding, via
        // fitAxisLimitsToData.
        fitAxisLimitsToData(xSerieSource, bottomAxis);

        XDDFNumericalDataSource<Double> ySerieSource = dataSheetRef.getAggregationSource(1);
        fitAxisLimitsToData(ySerieSource, leftAxis);


        if (chartDef.colorMeasure.size() == 0) {
            // adding main serie
            XDDFNumericalDataSource<Double> zSerieSource = XDDFDataSourcesFactory.fromNumericCellRange(dataSheet, zSerieSourceRange);
            Series3D mainSeries = seriesFactory.build3D(titleSource, xSerieSource, ySerieSource, zSerieSource, labelsSource);
            mainSeries.setColor(Color.fromRGB(245.0, 160.0, 17.0));
            chart.addSeries(mainSeries);
        } else {

            // getting source of color measure
            int colorSeriesIdx = chartDef.sizeMeasure.size() > 0 ? 3 : 2;
            // generating some extra series for coloring
            String colorSeriesTitle = dataSheetRef.getAggregationTitleSource(colorSeriesIdx).getTextString();
            CellRangeAddress colorSeriesSourceRange = dataSheetRef.getAggregationSourceRange(colorSeriesIdx);
            XSSFSheet colorSeriesSourceSheet = dataSheetRef.getSheet();

            // Collapsed to 1 below when every color value is equal, since a zero step would give
            // every bin the same bounds.
            int nbBins = 20;

            double minVal = Double.POSITIVE_INFINITY;
            double maxVal = Double.NEGATIVE_INFINITY;

            // computing min and max values to compute bin limits
            for (int row = colorSeriesSourceRange.getFirstRow(); row <= colorSeriesSourceRange.getLastRow(); row++) {
                Double val = SheetUtils.readNumCell(colorSeriesSourceSheet, row, colorSeriesSourceRange.getFirstColumn());
                if (val != null) {
                    minVal = Math.min(val, minVal);
                    maxVal = Math.max(val, maxVal);
                }
            }

            if (minVal == maxVal) {
                nbBins = 1;
            }

            // Equal-width bins: e.g. colors from 0 to 100 give step 5, so bin 3 covers 15 to 20.
            double step = (maxVal - minVal) / nbBins;

            // creating each serie
            for (int i = 0; i < nbBins; i++) {
                double binStart = minVal + step * i; // >= binStart
                double binEnd = minVal + step * (i + 1); // < binEnd (<= for the last bin)
                boolean isFirst = i == 0;
                boolean isLast = i == nbBins - 1;

                // The last bin's end is pinned to maxVal so floating-point error in minVal + step
                // * nbBins cannot leave the maximum outside every bin.
                if (isFirst) {
                    binStart = minVal;
                } else if (isLast) {
                    binEnd = maxVal;
                }

                // writing header cell
                SheetUtils.writeCell(dataSheet, rowOffset, nextAvailableColumn, binStart + " < " + colorSeriesTitle + " < " + binEnd).setCellStyle(headerStyle);

                // Row k of the color range is paired with row k of the size range, so both ranges
                // must start on the same point and run in the same order.
                for (int k = 0; k < zSerieSourceRange.getNumberOfCells(); k++) {
                    CellReference colorCellRef = new CellReference(colorSeriesSourceRange.getFirstRow() + k, colorSeriesSourceRange.getFirstColumn());
                    String colorCellAbsoluteRef = colorCellRef.formatAsString();

                    CellReference sizeCellRef = new CellReference(zSerieSourceRange.getFirstRow() + k, zSerieSourceRange.getFirstColumn());
                    String sizeCellAbsoluteRef = sizeCellRef.formatAsString();

                    // Yields the bubble size when the color value lies in the bin and empty text
                    // otherwise, so each point is sized in at most one bin's series. For bin
                    // 15..20, with the color in C5 and the size in D5, this gives
                    // IF(AND(C5>=15.0,C5<20.0),D5,""). The last bin uses <= so the maximum is
                    // included.
                    String formula = "IF(AND(" + colorCellAbsoluteRef + ">=" + binStart + "," + colorCellAbsoluteRef + (isLast ? "<=" : "<") + binEnd + ")," + sizeCellAbsoluteRef + ",\"\")";

                    CellStyle style = styler.getValueStyle(k == zSerieSourceRange.getNumberOfCells() - 1, false);
                    SheetUtils.writeFormula(dataSheet, rowOffset + k + 1, nextAvailableColumn, formula).setCellStyle(style);
                }

                // All bin series reuse the same x, y and label sources; only this formula column
                // differs as their z values.
                CellRangeAddress thisRange = new CellRangeAddress(rowOffset + 1, rowOffset + zSerieSourceRange.getNumberOfCells(), nextAvailableColumn, nextAvailableColumn);

                XDDFNumericalDataSource<Double> zSerieSource = XDDFDataSourcesFactory.fromNumericCellRange(dataSheet, thisRange);

                Series3D partialSerie = seriesFactory.build3D(titleSource, xSerieSource, ySerieSource, zSerieSource, labelsSource);

                // Shades go from light to dark as the bin rises: ratio (i+1)/nbBins gives gray 237
                // for the first of 20 bins and 0 (black) for the last, and a single bin is black.
                double ratio = 1 + i;
                ratio /= nbBins;
                int gray = (int) ((1 - ratio) * 250); // light gray -> black
                partialSerie.setColor(Color.fromRGB(gray, gray, gray));
                chart.addSeries(partialSerie);

                nextAvailableColumn++;
            }
        }
        // Series are attached to the POI chart only here, after all of them have been added.
        chart.plot(poiChart, bottomAxis, leftAxis);

        // Puts the chart sheet first and makes it the sheet shown when the file is opened.
        workbook.setSheetOrder("Chart", 0);
        workbook.setActiveSheet(0);
        return workbook;
    }

    /**
     * Sets the axis bounds to the data's min and max, widened by 5% of their range on each side
     * and skipping null and NaN points. For example, values 10 to 50 give range 40 and an axis
     * from 8 to 52; when all values are equal, both bounds equal that value.
     */
    private static void fitAxisLimitsToData(XDDFDataSource<Double> data, XDDFValueAxis axis) {
        double xMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < data.getPointCount(); i++) {
            Double v = data.getPointAt(i);
            if (v == null || Double.isNaN(v)) {
                continue;
            }
            xMax = Math.max(v, xMax);
            xMin = Math.min(v, xMin);
        }

        double range = xMax - xMin;
        axis.setMaximum(xMax + range * 0.05);
        axis.setMinimum(xMin - range * 0.05);
    }

    /**
     * The private constructor prevents instantiation, since the class only offers static methods.
     */
    private BubbleChartExporter() { }
}
