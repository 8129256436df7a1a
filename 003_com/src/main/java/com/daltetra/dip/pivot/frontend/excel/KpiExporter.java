/*
 * Creates a new workbook, fills it with the KPI data sheet and returns it unwritten for the caller
 * to save. A null color list turns off conditional coloring.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.FontFormatting;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class KpiExporter {


    public static XSSFWorkbook export(ChartDef chartDef, PivotTableTensorResponse response, @Nullable List<FontFormatting> colorMap) throws IOException {
        XSSFWorkbook workbook = new XSSFWorkbook();
        KpiDataSheetBuilder.buildMatrixSheet(workbook, chartDef, response, colorMap);
        return workbook;
    }

}
