/*
 * Builds the two kinds of chart title text source: one backed by a sheet cell, one holding a fixed
 * string. Callers should check isReference before asking for a formula, because the plain-text
 * kind throws there.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf;

import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Cell;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Row;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeAddress;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Text sources of chart titles: a cell of a sheet (written as a reference, so the title follows
 * the cell) or a plain string.
 */
public class ChartSources {

    public static ChartTextSource fromCellRange(XSSFSheet sheet, CellRangeAddress range) {
        return new ChartTextSource() {
            // Captured once, when the source is created; renameSheet is the only thing that
            // changes it, so the formula keeps naming the sheet after a rename.
            private String sheetName = sheet.getSheetName();

            @Override
            public boolean isReference() {
                return true;
            }

            @Override
            public String getTextString() {
                // Read when called, not when created, so the text follows whatever the top-left
                // cell of the range holds now; a missing row or cell gives an empty string.
                Row row = sheet.getRow(range.getFirstRow());
                Cell cell = row == null ? null : row.getCell(range.getFirstColumn());
                return cell == null ? "" : cell.toString();
            }

            @Override
            public String getFormulaString() {
                // Absolute reference qualified by the sheet name, in the form the POI range
                // formatter gives, so a title formula does not shift when cells move.
                return range.formatAsString(sheetName, true);
            }

            @Override
            public void renameSheet(String oldName, String newName) {
                if (sheetName.equals(oldName)) {
                    sheetName = newName;
                }
            }
        };
    }

    public static ChartTextSource fromString(String text) {
        return new ChartTextSource() {
            @Override
            public boolean isReference() {
                return false;
            }

            @Override
            public String getTextString() {
                return text;
            }

            @Override
            public String getFormulaString() {
                throw new UnsupportedOperationException("A plain text source has no formula");
            }

            // A fixed string refers to no sheet, so there is nothing to rename.
            @Override
            public void renameSheet(String oldName, String newName) {
            }
        };
    }
}
