/*
 * Writes the "Data" sheet for a one-dimensional chart in a transposed layout. The chart name and
 * the x dimension name sit in the top row, each axis element becomes a column from column 2
 * onward, and each aggregation becomes a row from row 1 downward with its measure name in column
 * 1. When the chart is animated, values are read for the requested frame. Filtering details are
 * appended last and the columns auto-fitted.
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

public class PivotTableDataSheet1DXBuilder extends BaseDataSheetBuilder {

    public static void buildSheet(XSSFWorkbook workbook,
                                  ChartDef chartDef,
                                  PivotTableTensorResponse response,
                                  int animationFrameIdx) {

        XSSFSheet sheet = workbook.createSheet("Data");
        CellStyler styler = new CellStyler(workbook);
        CellStyle titleStyle = styler.getTitleStyle();
        CellStyle headerStyle = styler.getHeaderStyle();

        SheetUtils.writeCell(sheet, 0, 0, chartDef.name).setCellStyle(titleStyle);

        // first, the x dimension name
        SheetUtils.writeCell(sheet, 0, 1, chartDef.xDimension.get(0).column).setCellStyle(headerStyle);

        // then, measure names
        for (int i = 0; i < chartDef.genericMeasures.size(); i++) {
            String measureName = ChartUtils.getNiceMeasureName(chartDef.genericMeasures.get(i));
            // Only the first measure gets the ratio suffix, matching the percentage format applied
            // to the first value row below.
            if (i == 0 && chartDef.genericMeasures.get(i).computeMode == Aggregation.ComputeMode.AVG_RATIO) {
                measureName = measureName + " (% to average)";
            }
            Cell cell = SheetUtils.writeCell(sheet, 1 + i, 1, measureName);
            cell.setCellStyle(headerStyle);
        }

        int[] coords;
        // Tensor coordinates are [x index] without animation and [x index, frame] with it; e.g.
        // frame 3 and element 5 read get([5, 3]).
        if (chartDef.animationDimension.isEmpty()) {
            // no animation
            coords = new int[1];
        } else {
            coords = new int[2];
            coords[1] = animationFrameIdx;
        }

        for (int i = 0; i < response.axisLabels[0].size(); i++) {
            coords[0] = i;
            AxisHandler.AxisElt elt = response.axisLabels[0].get(i);
            String label = labelify(elt.label);

            // The first flag is true only for the last axis column; the second marks a label
            // rather than a value cell.
            CellStyle axisStyle = styler.getValueStyle(i == response.axisLabels[0].size() - 1, true);
            SheetUtils.writeCell(sheet, 0, 2 + i, label).setCellStyle(axisStyle);

            for (int j = 0; j < response.aggregations.size(); j++) {
                CellStyler.SpecialFormat fmt = CellStyler.SpecialFormat.NONE;
                if (j == 0 && chartDef.genericMeasures.get(j).computeMode == Aggregation.ComputeMode.AVG_RATIO) {
                    fmt = CellStyler.SpecialFormat.PERCENTAGE;
                }
                CellStyle style = styler.getValueStyle(i == response.axisLabels[0].size() - 1, false, fmt);
                // Row j + 1 lines up with the measure name written in that row's column 1.
                SheetUtils.writeCell(sheet, j + 1, 2 + i, response.aggregations.get(j).get(coords)).setCellStyle(style);
            }
        }

        appendFilteringDetails(chartDef, sheet);

        // Runs after the filtering details are appended so their widths count too.
        SheetUtils.autoFitColumns(sheet);
    }
}
