/*
 * Writes a one-sheet KPI report. The report has a title row, then one row per aggregation with the
 * measure name in the first column and its single value in the second, then the filtering details
 * and auto-fitted columns. Optional per-measure color rules are first turned into workbook colors.
 * Each value cell's style is then copied and recolored when a rule gives a color. A SheetReference
 * holds the running row cursor that each value write moves forward.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.FontFormatting;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.FillPatternType;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFCellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFColor;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFFont;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class KpiDataSheetBuilder extends BaseDataSheet2DBuilder {

    /**
     * Reads each tensor at coordinate 0 only, as every aggregation is taken to be a single value.
     * When colorMaps is non-null and non-empty, both mapping lists are read with get(i) for every
     * aggregation index, so they must hold an entry for each aggregation.
     */
    public static void buildMatrixSheet(XSSFWorkbook workbook, ChartDef chartDef, final PivotTableTensorResponse response, @Nullable List<FontFormatting> colorMaps) {

        // POI rejects a second sheet with the same name, so the workbook passed in must not
        // already contain a "Data" sheet.
        XSSFSheet sheet = workbook.createSheet("Data");
        CellStyler styler = new CellStyler(workbook);
        SheetReference sheetRef = new SheetReference(sheet, styler, 0, 0);
        List<Map<String, XSSFColor>> backgroundColorMapping = null;
        List<Map<String, XSSFColor>> fontColorMapping = null;
        // With no color maps both lists stay null, and the null checks in the loop below then skip
        // all recoloring.
        if(colorMaps != null && !colorMaps.isEmpty()) {
            backgroundColorMapping = new ArrayList<>();
            fontColorMapping = new ArrayList<>();
            for(int measureIndex = 0; measureIndex < colorMaps.size(); measureIndex++) {
                FontFormatting.getColorMapping(workbook, measureIndex, colorMaps.get(measureIndex).getBackgroundColorMap(), backgroundColorMapping);
                FontFormatting.getColorMapping(workbook, measureIndex, colorMaps.get(measureIndex).getFontColorMap(), fontColorMapping);
            }
        }

        // global title
        SheetUtils.writeCell(sheet, sheetRef.row++, sheetRef.column, chartDef.name).setCellStyle(styler.getTitleStyle());
        for(int i = 0; i < response.aggregations.size(); i++) {
            DataTensor<?> tensor = response.aggregations.get(i);
            // Starts from the shared subtitle style, which the measure-name cell also uses.
            XSSFCellStyle cellStyle = (XSSFCellStyle)styler.getSubtitleStyle();
            if(fontColorMapping != null && !fontColorMapping.get(i).isEmpty()){
                // Tensor.get(0) can be ignored because we are on a 0d tensor
                XSSFColor color = FontFormatting.getColor(i, tensor, fontColorMapping);
                // Copies before changing the font so the shared subtitle style, and every other
                // cell using it, is left untouched.
                cellStyle = cellStyle.copy();
                XSSFFont font = sheetRef.styler.getValueFont(color);
                cellStyle.setFont(font);
            }
            if(backgroundColorMapping != null && !backgroundColorMapping.get(i).isEmpty()){
                // Tensor.get(0) can be ignored because we are on a 0d tensor
                XSSFColor color = FontFormatting.getColor(i, tensor, backgroundColorMapping);
                // The background is applied only when a rule actually resolved a color for this
                // value; otherwise the cell keeps its plain fill.
                if(color != null) {
                    cellStyle = cellStyle.copy();
                    cellStyle.setFillForegroundColor(color); // bg color
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                }
            }
            // We need to write the title and its value on the same row.
            SheetUtils.writeCell(sheet, sheetRef.row, sheetRef.column, ChartUtils.getNiceMeasureName(chartDef.genericMeasures.get(i))).setCellStyle(styler.getSubtitleStyle());
            if(tensor.type == TensorType.NUMERICAL) {
                SheetUtils.writeCell(sheet, sheetRef.row++, sheetRef.column + 1, tensor.getAsDouble(0)).setCellStyle(cellStyle);
            } else if(tensor.type == TensorType.ALPHANUM) {
                SheetUtils.writeCell(sheet, sheetRef.row++, sheetRef.column + 1, (String)tensor.get(0)).setCellStyle(cellStyle);
            } else if (tensor.type == TensorType.DATE) {
                // Date values get a date-type format set on their style before the DateTime is
                // written.
                sheetRef.styler.setStyleFormat(cellStyle, tensor.type);
                SheetUtils.writeCell(sheet, sheetRef.row++, sheetRef.column + 1, (DateTime)tensor.get(0,true)).setCellStyle(cellStyle);
            } else {
                throw new RuntimeException("Only numerical and alphanumeric values can be written on a sheet.");
            }
        }
        appendFilteringDetails(chartDef, sheet);
        SheetUtils.autoFitColumns(sheet);
    }

    /**
     * Mutable write cursor shared by the loop: row starts at 0 and grows by one per written row,
     * and column stays at its starting value.
     */
    private static class SheetReference {
        public XSSFSheet sheet;
        public CellStyler styler;
        public int row;
        public int column;

        public SheetReference(XSSFSheet sheet, CellStyler styler, int row, int column) {
            this.sheet = sheet;
            this.styler = styler;
            this.row = row;
            this.column = column;
        }
    }
}
