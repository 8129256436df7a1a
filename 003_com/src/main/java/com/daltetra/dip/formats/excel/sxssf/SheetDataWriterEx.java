/*
 * Extends the streaming sheet writer so that string cells stop going to the shared strings table
 * once that table holds the configured number of distinct strings. After that point, each string
 * cell is written directly as an inline string element. Null cells, non-string cells and strings
 * written while the table is still under its bound all go through the parent writer unchanged.
 */
package com.daltetra.dip.formats.excel.sxssf;

import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Cell;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellType;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellReference;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.model.SharedStringsTable;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.streaming.SheetDataWriter;

import java.io.IOException;

/**
 * Sheet data writer that puts strings in the shared strings table until it holds
 * sharedStringsTableMaxSize distinct strings; later string cells are written inline, so the table
 * (kept in memory) stops growing. A negative size means no bound.
 */
public class SheetDataWriterEx extends SheetDataWriter {
    /**
     * The same table given to the parent; its unique count decides, cell by cell, which path is
     * taken.
     */
    private final SharedStringsTable sharedStringsTable;
    private final long sharedStringsTableMaxSize;

    public SheetDataWriterEx(SharedStringsTable sharedStringsTable, long sharedStringsTableMaxSize) throws IOException {
        super(sharedStringsTable);
        this.sharedStringsTable = sharedStringsTable;
        this.sharedStringsTableMaxSize = sharedStringsTableMaxSize;
    }

    @Override
    public void writeCell(int columnIndex, Cell cell) throws IOException {
        // Example: with a bound of 1000, string cells go to the parent while getUniqueCount() is 0
        // to 999 and are inlined from 1000 on. A bound of 0 inlines every string; a negative bound
        // inlines none.
        if (cell == null || cell.getCellType() != CellType.STRING || sharedStringsTableMaxSize < 0
                || sharedStringsTable.getUniqueCount() < sharedStringsTableMaxSize) {
            super.writeCell(columnIndex, cell);
            return;
        }
        String value = cell.getStringCellValue();
        // The reference, such as "B3", is built from the cell's row index and the column index
        // passed in.
        _out.write("<c r=\"" + new CellReference(cell.getRowIndex(), columnIndex).formatAsString() + "\"");
        // The mask reads the short style index as unsigned; the attribute is written only when it
        // differs from the default 0.
        int styleIndex = cell.getCellStyle() == null ? 0 : (cell.getCellStyle().getIndex() & 0xffff);
        if (styleIndex != 0) {
            _out.write(" s=\"" + styleIndex + "\"");
        }
        _out.write(" t=\"inlineStr\"><is><t");
        // Leading or trailing whitespace needs xml:space="preserve", or XML readers may drop it;
        // an empty string skips the check.
        if (!value.isEmpty() && (Character.isWhitespace(value.charAt(0)) || Character.isWhitespace(value.charAt(value.length() - 1)))) {
            _out.write(" xml:space=\"preserve\"");
        }
        _out.write(">");
        outputEscapedString(value);
        _out.write("</t></is></c>");
    }
}
