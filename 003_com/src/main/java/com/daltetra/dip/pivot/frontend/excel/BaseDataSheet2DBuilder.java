/*
 * Writes a two-dimensional pivot response into a sheet as a matrix. Each label of the second axis
 * becomes a header at (2, 1 + y). Each first-axis element x then takes index 3 + x, with its label
 * at 0 and the values of the first aggregation at 1 + y.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;

public abstract class BaseDataSheet2DBuilder extends BaseDataSheetBuilder {


    protected static void fill(XSSFSheet sheet, PivotTableTensorResponse response, CellStyler styler, CellStyle headerStyle, int animationFrameIdx) {
        // Write the y labels as headers

        for (int y = 0; y < response.axisLabels[1].size(); y++) {
            AxisElt yLabel = response.axisLabels[1].get(y);
            String label = ChartUtils.labelify(yLabel.label);
            SheetUtils.writeCell(sheet, 2, 1 + y, label).setCellStyle(headerStyle);
        }

        int [] coords;
        // A negative frame index means the tensor is read with two coordinates; otherwise a third
        // coordinate pins every read to that frame.
        if (animationFrameIdx < 0) {
            coords = new int[2];
        } else {
            coords = new int[3];
            coords[2] = animationFrameIdx;
        }

        // Write x labels and cells
        for (int x = 0; x < response.axisLabels[0].size(); x++) {
            coords[0] = x;
            AxisElt xLabel =  response.axisLabels[0].get(x);
            String label = ChartUtils.labelify(xLabel.label);
            // The boolean flags the last first-axis element so the styler can give it its own
            // style; the second argument is true for label cells and false for value cells.
            CellStyle axisStyle = styler.getValueStyle((x == response.axisLabels[0].size() - 1), true);
            SheetUtils.writeCell(sheet, 3 + x, 0, label).setCellStyle(axisStyle);
            for (int y = 0; y < response.axisLabels[1].size(); y++) {
                coords[1] = y;
                CellStyle style = styler.getValueStyle((x == response.axisLabels[0].size() - 1), false);
                SheetUtils.writeCell(sheet, 3 + x, 1 + y, response.aggregations.get(0).getAsDouble(coords)).setCellStyle(style);
            }
        }
    }

}
