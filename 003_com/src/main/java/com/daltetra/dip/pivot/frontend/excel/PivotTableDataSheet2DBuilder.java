/*
 * Writes a sheet named "Data" as a matrix of the first aggregation over two axes. Row 0 holds the
 * chart title and row 1 the first measure's name. Row 2 holds the first Y dimension's column name,
 * followed by the axis-0 labels across columns from 1. From row 3 down, each axis-1 label gets a
 * row of values, one per axis-0 label, read at the current animation frame. The filtering details
 * and column auto-fit come last.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dip.pivot.frontend.model.ChartDef;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PivotTableDataSheet2DBuilder extends BaseDataSheet2DBuilder {
    public static void buildMatrixSheet(XSSFWorkbook workbook, ChartDef chartDef, PivotTableTensorResponse response,
                                                     int animationFrameIdx) {
        final XSSFSheet sheet = workbook.createSheet("Data");
        final CellStyler styler = new CellStyler(workbook);
        final CellStyle titleStyle = styler.getTitleStyle();
        final CellStyle subTitleStyle = styler.getSubtitleStyle();
        final CellStyle headerStyle = styler.getHeaderStyle();

        // Chart title
        SheetUtils.writeCell(sheet, 0, 0, chartDef.name).setCellStyle(titleStyle);
        // Series column name
        SheetUtils.writeCell(sheet, 1, 0, ChartUtils.getNiceMeasureName(chartDef.genericMeasures.get(0))).setCellStyle(subTitleStyle);
        // X Axis column name (the actual Y value)
        SheetUtils.writeCell(sheet, 2, 0, chartDef.yDimension.get(0).column).setCellStyle(headerStyle);

        // X axis
        for (int x = 0; x < response.axisLabels[0].size(); x++) {
            final AxisHandler.AxisElt xLabel = response.axisLabels[0].get(x);
            final String label = labelify(xLabel.label);
            SheetUtils.writeCell(sheet, 2, 1 + x, label).setCellStyle(headerStyle);
        }

        // Index 0 is the column (axis 0) and index 1 is the row (axis 1). An animation adds a
        // third index that stays fixed at the frame, so one array is reused for every read, e.g.
        // [x, y, 1] for frame 1.
        int[] coords;
        if (chartDef.animationDimension.isEmpty()) {
            coords = new int[2];
        } else {
            coords = new int[3]; // add an extra dim for slicing by animation
            coords[2] = animationFrameIdx;
        }

        // Y axis and matrix values
        for (int y = 0; y < response.axisLabels[1].size(); y++) {
            coords[1] = y;
            final AxisHandler.AxisElt yLabel = response.axisLabels[1].get(y);
            String label = labelify(yLabel.label);
            CellStyle axisStyle = styler.getValueStyle(y == response.axisLabels[1].size() - 1, true);
            // Rows start at 3 because rows 0 to 2 hold the title, measure name and column header.
            SheetUtils.writeCell(sheet, 3 + y, 0, label).setCellStyle(axisStyle);

            for (int x = 0; x < response.axisLabels[0].size(); x++) {
                coords[0] = x;
                // For value cells the last-element flag follows the last row, as for the row
                // label above.
                CellStyle style = styler.getValueStyle(y == response.axisLabels[1].size() - 1, false);
                // Only aggregation 0 is written. Column 1 + x sits under the axis-0 label written
                // in row 2.
                SheetUtils.writeCell(sheet, 3 + y, 1 + x, response.aggregations.get(0).get(coords)).setCellStyle(style);
            }
        }

        appendFilteringDetails(chartDef, sheet);

        SheetUtils.autoFitColumns(sheet);
    }
}
