/*
 * Writes a sheet named "Data" for one pivot axis. Row 0 holds the chart title and row 1 holds the
 * header: the first Y dimension's column name, then one column per generic measure. From row 2
 * down, each label of axis 0 gets one row with one value per aggregation, read from the tensor at
 * the current animation frame. The filtering details and column auto-fit come last.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dip.pivot.frontend.model.ChartDef;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PivotTableDataSheet1DYBuilder extends BaseDataSheetBuilder {
    public static void buildSheet(XSSFWorkbook workbook, ChartDef chartDef,
                                               PivotTableTensorResponse response, int animationFrameIdx) {
        final XSSFSheet sheet = workbook.createSheet("Data");
        final CellStyler styler = new CellStyler(workbook);
        final CellStyle titleStyle = styler.getTitleStyle();
        final CellStyle headerStyle = styler.getHeaderStyle();

        // Chart title
        SheetUtils.writeCell(sheet, 0, 0, chartDef.name).setCellStyle(titleStyle);

        // Series first cell
        SheetUtils.writeCell(sheet, 1, 0, chartDef.yDimension.get(0).column).setCellStyle(headerStyle);

        // Series header
        for (int i = 0; i < chartDef.genericMeasures.size(); i++) {
            String measureName = ChartUtils.getNiceMeasureName(chartDef.genericMeasures.get(i));
            // Only the first measure gets the ratio suffix, so the header matches the percentage
            // format given to column 1 below.
            if (i == 0 && chartDef.genericMeasures.get(i).computeMode == Aggregation.ComputeMode.AVG_RATIO) {
                measureName += " (% to average)";
            }
            Cell cell = SheetUtils.writeCell(sheet, 1, 1 + i, measureName);
            cell.setCellStyle(headerStyle);
        }

        // The coordinate array's length follows the tensor's rank. Without an animation dimension
        // it is one index; with one, index 1 stays fixed at the frame. For example, frame 2 and
        // three labels read [0,2], [1,2] and [2,2].
        int[] coords;
        if (chartDef.animationDimension.isEmpty()) {
            coords = new int[1];
        } else {
            coords = new int[2];
            coords[1] = animationFrameIdx;
        }

        // Series
        for (int i = 0; i < response.axisLabels[0].size(); i++) {
            coords[0] = i;
            final AxisHandler.AxisElt elt = response.axisLabels[0].get(i);
            String label = labelify(elt.label);
            // The last-row flag is true only for the final label, e.g. i == 3 when axis 0 has four
            // labels.
            CellStyle axisStyle = styler.getValueStyle(i == response.axisLabels[0].size() - 1, true);
            SheetUtils.writeCell(sheet, 2 + i, 0, label).setCellStyle(axisStyle);

            // Values
            for (int j = 0; j < response.aggregations.size(); j++) {
                CellStyler.SpecialFormat fmt = CellStyler.SpecialFormat.NONE;
                // Only aggregation 0 can be formatted as a percentage, and it is checked against
                // measure 0, which matches the header suffix.
                if (j == 0 && chartDef.genericMeasures.get(j).computeMode == Aggregation.ComputeMode.AVG_RATIO) {
                    fmt = CellStyler.SpecialFormat.PERCENTAGE;
                }
                CellStyle style = styler.getValueStyle(i == response.axisLabels[0].size() - 1, false, fmt);
                // Row 2 + i and column j + 1 line up with the label in column 0 and the measure
                // header in row 1.
                SheetUtils.writeCell(sheet, 2 + i, j + 1, response.aggregations.get(j).get(coords)).setCellStyle(style);
            }
        }

        appendFilteringDetails(chartDef, sheet);

        SheetUtils.autoFitColumns(sheet);
    }
}
