/*
 * Creates a new workbook holding the pivot table data sheet and returns it unwritten.
 * animationFrameIdx picks which animation frame is written, and a null color list turns off
 * conditional coloring.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.FontFormatting;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class PivotTableChartExporter {

    public static XSSFWorkbook export(ChartDef chartDef, PivotTableTensorResponse response, int animationFrameIdx, @Nullable List<FontFormatting> colorMap) throws IOException {
        XSSFWorkbook workbook = new XSSFWorkbook();

        PivotTableDataSheetBuilder.buildMatrixSheet(workbook, chartDef, response, animationFrameIdx, colorMap);

        return workbook;
    }

}
