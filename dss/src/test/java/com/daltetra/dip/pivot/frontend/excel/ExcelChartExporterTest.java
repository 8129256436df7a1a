/*
 * Builds chart definitions from JSON and hand-filled pivot responses, passes them to
 * ExcelChartExporter.export, and inspects the workbook it returns: sheet names, the Data sheet's
 * cells and widths, and the chart XML under the Chart sheet's drawing. The cases are a line chart
 * with a constant reference line, a log-scaled left Y axis, a bubble chart colored by a measure
 * with no size measure, and a pivot table with an over-long label. Each response has one axis,
 * whose labels and aggregation tensors are set index by index, so cells can be checked against
 * known numbers.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.DoubleDataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBubbleSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExcelChartExporterTest {

    @Test
    void exportsALineChartWithItsDataSheetAndAConstantReferenceLine() throws Exception {
        // One SUM measure is drawn as a line on the first axis, plus a reference line at the
        // constant 15 on the left Y axis.
        ChartDef chartDef = JSON.parse("{\"name\": \"Sales\", \"type\": \"lines\", \"variant\": \"normal\","
                + "\"genericDimension0\": [{\"column\": \"month\", \"type\": \"ALPHANUM\"}], \"genericDimension1\": [],"
                + "\"animationDimension\": [], \"filters\": [],"
                + "\"genericMeasures\": [{\"column\": \"amount\", \"function\": \"SUM\", \"type\": \"NUMERICAL\","
                + "  \"displayed\": true, \"displayAxis\": \"axis1\", \"displayType\": \"line\"}],"
                + "\"xAxisFormatting\": {}, \"colorOptions\": {\"colorPalette\": \"dku_dss_next\"},"
                + "\"referenceLines\": [{\"sourceType\": \"Constant\", \"constantValue\": 15, \"axis\": {\"type\": \"LEFT_Y_AXIS\"}}]}",
                ChartDef.class);

        PivotTableTensorResponse response = new PivotTableTensorResponse();
        // A raw array, since Java has no generic array creation; slot 0 is the only axis.
        response.axisLabels = new List[]{new ArrayList<AxisElt>()};
        DataTensor<Double> sums = new DoubleDataTensor.Builder().axisLengths(3).build();
        // The third label is the marker that the Data sheet shows as "No value".
        String[] months = {"jan", "feb", "___dku_no_value___"};
        for (int i = 0; i < 3; i++) {
            AxisElt elt = new AxisElt();
            elt.label = months[i];
            response.axisLabels[0].add(elt);
            // The sums are 10, 20 and 30 for slots 0, 1 and 2.
            sums.set(i, 10.0 * (i + 1));
        }
        response.aggregations.add(sums);

        XSSFWorkbook wb = ExcelChartExporter.export(chartDef, response, 0, null);

        // The chart sheet comes first, ahead of the Data sheet.
        assertEquals("Chart", wb.getSheetName(0));
        // POI rows are zero-based: the values sit on sheet rows 3 to 5, so zero-based row 4 is the
        // third month, whose sum is 30.
        assertEquals("No value", wb.getSheet("Data").getRow(4).getCell(0).getStringCellValue());
        assertEquals(30.0, wb.getSheet("Data").getRow(4).getCell(1).getNumericCellValue());

        XSSFChart chart = wb.getSheet("Chart").getDrawingPatriarch().getCharts().get(0);
        CTPlotArea plotArea = chart.getCTChart().getPlotArea();
        // There is one line chart for the reference line and one for the measure.
        assertEquals(2, plotArea.getLineChartList().size());
        // The reference line comes first: a flat series at its value over the three months.
        CTLineSer reference = plotArea.getLineChartArray(0).getSerArray(0);
        // The reference series holds literal numbers, one point per axis label, rather than a
        // sheet reference.
        assertEquals(3, reference.getVal().getNumLit().getPtList().size());
        assertEquals("15.0", reference.getVal().getNumLit().getPtArray(2).getV());
        // Then the measure, read from the data sheet.
        CTLineSer measure = plotArea.getLineChartArray(1).getSerArray(0);
        // The measure's values are read from column B, sheet rows 3 to 5, which are the same cells
        // checked above.
        assertEquals("Data!$B$3:$B$5", measure.getVal().getNumRef().getF());
        // The measure gets index 1 because the reference series took index 0.
        assertEquals(1, measure.getIdx().getVal());
    }

    @Test
    void putsTheLogScaleOfTheLeftYAxisOnTheValueAxis() throws Exception {
        // The same line chart as the first test, without the reference line; its only Y-axis
        // formatting entry, y_left_0, turns log scale on.
        ChartDef chartDef = JSON.parse("{\"name\": \"Sales\", \"type\": \"lines\", \"variant\": \"normal\","
                + "\"genericDimension0\": [{\"column\": \"month\", \"type\": \"ALPHANUM\"}], \"genericDimension1\": [],"
                + "\"animationDimension\": [], \"filters\": [],"
                + "\"genericMeasures\": [{\"column\": \"amount\", \"function\": \"SUM\", \"type\": \"NUMERICAL\","
                + "  \"displayed\": true, \"displayAxis\": \"axis1\", \"displayType\": \"line\"}],"
                + "\"xAxisFormatting\": {}, \"yAxesFormatting\": [{\"id\": \"y_left_0\", \"isLogScale\": true}],"
                + "\"colorOptions\": {\"colorPalette\": \"dku_dss_next\"}}",
                ChartDef.class);

        PivotTableTensorResponse response = new PivotTableTensorResponse();
        response.axisLabels = new List[]{new ArrayList<AxisElt>()};
        DataTensor<Double> sums = new DoubleDataTensor.Builder().axisLengths(2).build();
        for (int i = 0; i < 2; i++) {
            AxisElt elt = new AxisElt();
            elt.label = "m" + i;
            response.axisLabels[0].add(elt);
            sums.set(i, 10.0 * (i + 1));
        }
        response.aggregations.add(sums);

        XSSFWorkbook wb = ExcelChartExporter.export(chartDef, response, 0, null);

        CTPlotArea plotArea = wb.getSheet("Chart").getDrawingPatriarch().getCharts().get(0).getCTChart().getPlotArea();
        // Log scale shows up as a logarithm base of 10 on the first value axis.
        assertEquals(10.0, plotArea.getValAxArray(0).getScaling().getLogBase().getVal());
    }

    @Test
    void exportsABubbleChartColoredByAMeasureWithoutASizeMeasure() throws Exception {
        ChartDef chartDef = JSON.parse("{\"name\": \"Cities\", \"type\": \"grouped_xy\", \"variant\": \"normal\","
                + "\"groupDimension\": [{\"column\": \"city\", \"type\": \"ALPHANUM\"}],"
                + "\"xMeasure\": [{\"column\": \"x\", \"function\": \"SUM\", \"type\": \"NUMERICAL\"}],"
                + "\"yMeasure\": [{\"column\": \"y\", \"function\": \"SUM\", \"type\": \"NUMERICAL\"}],"
                + "\"colorMeasure\": [{\"column\": \"c\", \"function\": \"AVG\", \"type\": \"NUMERICAL\"}],"
                + "\"animationDimension\": [], \"filters\": []}", ChartDef.class);

        PivotTableTensorResponse response = new PivotTableTensorResponse();
        response.axisLabels = new List[]{new ArrayList<AxisElt>()};
        // One count slot per city; each count is set to 1 below.
        response.counts = new LongDataTensor(3);
        for (int k = 0; k < 3; k++) {
            // Three aggregation tensors; the assertions read the third, k = 2, as the color
            // measure in column D.
            response.aggregations.add(new DoubleDataTensor.Builder().axisLengths(3).build());
        }
        String[] cities = {"lyon", "nice", "metz"};
        for (int i = 0; i < 3; i++) {
            AxisElt elt = new AxisElt();
            elt.label = cities[i];
            response.axisLabels[0].add(elt);
            response.counts.tensor[i] = 1;
            // Aggregation k of city i is 10 * (k + 1) + i, so the first tensor holds 10 to 12, the
            // second 20 to 22 and the third 30 to 32.
            for (int k = 0; k < 3; k++) {
                ((DoubleDataTensor) response.aggregations.get(k)).set(i, 10.0 * (k + 1) + i);
            }
        }

        XSSFWorkbook wb = ExcelChartExporter.export(chartDef, response, 0, null);

        // The color values sit in column 3 (D), under their own header.
        assertEquals("Average of c", wb.getSheet("Data").getRow(1).getCell(3).getStringCellValue());
        // Zero-based row 4 is metz, the third city, whose color value is 30 + 2 = 32.
        assertEquals(32.0, wb.getSheet("Data").getRow(4).getCell(3).getNumericCellValue());
        // Data rows 3 to 5, then a blank row, the "Bubble size" header on row 7 and one size per
        // city on rows 8 to 10: each color bin's sizes span those three rows, like x and y.
        CTBubbleSer firstBin = wb.getSheet("Chart").getDrawingPatriarch().getCharts().get(0)
                .getCTChart().getPlotArea().getBubbleChartArray(0).getSerArray(0);
        // The Y values span column C, sheet rows 3 to 5, one row per city.
        assertEquals("Data!$C$3:$C$5", firstBin.getYVal().getNumRef().getF());
        assertEquals("Data!$B$8:$B$10", firstBin.getBubbleSize().getNumRef().getF());
    }

    @Test
    void exportsAPivotTableWithALabelLongerThanAColumnHolds() throws Exception {
        ChartDef chartDef = JSON.parse("{\"name\": \"Notes\", \"type\": \"pivot_table\", \"variant\": \"normal\","
                + "\"xDimension\": [{\"column\": \"note\", \"type\": \"ALPHANUM\"}], \"yDimension\": [],"
                + "\"genericMeasures\": [{\"column\": \"amount\", \"function\": \"SUM\", \"type\": \"NUMERICAL\"}],"
                + "\"animationDimension\": [], \"filters\": []}", ChartDef.class);

        PivotTableTensorResponse response = new PivotTableTensorResponse();
        response.axisLabels = new List[]{new ArrayList<AxisElt>()};
        AxisElt elt = new AxisElt();
        // 300 characters, more than the 255 that a column width can hold.
        elt.label = "n".repeat(300);
        response.axisLabels[0].add(elt);
        response.counts = new LongDataTensor(1);
        response.counts.tensor[0] = 1;
        DataTensor<Double> sums = new DoubleDataTensor.Builder().axisLengths(1).build();
        sums.set(0, 7.0);
        response.aggregations.add(sums);

        XSSFWorkbook wb = ExcelChartExporter.export(chartDef, response, 0, null);

        // The label's column is as wide as a sheet allows: 255 characters.
        assertEquals(255 * 256, wb.getSheet("Data").getColumnWidth(0));
    }
}
