/*
 * Chooses an exporter from the chart type and passes it the tensor response and the animation
 * frame, returning the workbook that exporter builds. A second overload writes that workbook to
 * the caller's stream and then closes the workbook.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.FontFormatting;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Exports a tensor and its chart definition into an Excel file.
 */
class ExcelChartExporter {
    static XSSFWorkbook export(ChartDef chartDef, PivotTableTensorResponse response, int animationFrameIdx, @Nullable List<FontFormatting> colorMap) throws IOException {
        switch (chartDef.type) {
            case grouped_columns:
            case lines:
                // An empty genericDimension1 means one grouping dimension, which goes to the 1D
                // exporter; otherwise the 2D exporter builds the workbook.
                if (chartDef.genericDimension1.isEmpty()) {
                    return BarLine1DExporter.export(chartDef, response, animationFrameIdx);
                } else {
                    return AreaBarLine2DExporter.export(chartDef, response, animationFrameIdx);
                }
            // Stacked charts with a second dimension go to the same 2D exporter as grouped columns
            // and lines.
            case stacked_columns:
            case stacked_area:
                if (chartDef.genericDimension1.isEmpty()) {
                    return Stacked1DExporter.export(chartDef, response, animationFrameIdx);
                } else {
                    return AreaBarLine2DExporter.export(chartDef, response, animationFrameIdx);
                }
            // Only the pivot table and KPI exporters receive the color map, which may be null.
            case pivot_table:
                return PivotTableChartExporter.export(chartDef, response, animationFrameIdx, colorMap);
            case grouped_xy:
                return BubbleChartExporter.export(chartDef, response, animationFrameIdx);
            case kpi:
                return KpiExporter.export(chartDef, response, colorMap);
            // Any other chart type is rejected with the exception built by ErrorContext.iae, with
            // the type in the message.
            default:
                throw ErrorContext.iae("It is not possible to export this kind of chart (" + chartDef.type + ")");
        }
    }

    static void export(ChartDef chartDef, PivotTableTensorResponse response, int animationFrameIdx, @Nullable List<FontFormatting> colorMap, OutputStream outputStream) throws IOException {
            // Try-with-resources closes the workbook after writing, even when writing throws; the
            // output stream stays open for the caller.
            try (XSSFWorkbook export = export(chartDef, response, animationFrameIdx, colorMap)) {
                export.write(outputStream);
            }
    }
}
