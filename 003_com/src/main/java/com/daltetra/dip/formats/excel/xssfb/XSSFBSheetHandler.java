/*
 * Streams the records of a binary worksheet; each record is a variable-length id, a
 * variable-length size, then that many bytes. Each parse() call reads records until it meets the
 * header of the following row, which it keeps in pendingRowHeader so that the next call opens with
 * it. Cell records are turned into a value and a formatted text, using the styles table and
 * DataFormatter, and are passed with the current row to the content handler. Callers call parse()
 * repeatedly until it returns true. Once the end record or the end of stream is reached, the ended
 * flag makes later calls read nothing.
 */
package com.daltetra.dip.formats.excel.xssfb;

import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellType;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.DataFormatter;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.FormulaError;
import com.daltetra.dss.shadelibpoi.org.apache.poi.util.LittleEndian;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.binary.XSSFBSharedStringsTable;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.binary.XSSFBUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the rows of a binary worksheet one at a time. Each call to parse() reads the records of
 * one row and hands its cells to the content handler; formula cells are reported with their
 * cached value.
 */
public class XSSFBSheetHandler {

    public interface XSSFBSheetContentHandler {
        void startRow(int rowNum);

        void cell(int rowIndex, int columnIndex, CellType cellType, Object value, XSSFBCellStyle cellStyle, String formattedValue);
    }

    /**
     * Record ids acted on; ids 1 to 11 form the contiguous range of cell records tested in parse.
     */
    private static final int BRT_ROW_HDR = 0;
    private static final int BRT_CELL_BLANK = 1;
    private static final int BRT_CELL_RK = 2;
    private static final int BRT_CELL_ERROR = 3;
    private static final int BRT_CELL_BOOL = 4;
    private static final int BRT_CELL_REAL = 5;
    private static final int BRT_CELL_ST = 6;
    private static final int BRT_CELL_ISST = 7;
    private static final int BRT_FMLA_STRING = 8;
    private static final int BRT_FMLA_NUM = 9;
    private static final int BRT_FMLA_BOOL = 10;
    private static final int BRT_FMLA_ERROR = 11;
    private static final int BRT_END_SHEET_DATA = 146;

    private final InputStream is;
    private final XSSFBStylesTable stylesTable;
    private final XSSFBSharedStringsTable stringsTable;
    private final XSSFBSheetContentHandler handler;
    private final DataFormatter dataFormatter;
    private final boolean use1904Dates;
    /**
     * Reused for every cell, so its contents are valid only while one cell is being handled.
     */
    private final XSSFBCellHeader cellHeader = new XSSFBCellHeader();

    /**
     * -1 until the first row header; cell records seen before it are ignored.
     */
    private int currentRow = -1;
    /**
     * The row header read at the end of the previous call, held so that no record is lost between
     * calls.
     */
    private byte[] pendingRowHeader;
    private boolean ended;

    public XSSFBSheetHandler(InputStream is, XSSFBStylesTable stylesTable, XSSFBSharedStringsTable stringsTable,
                             XSSFBSheetContentHandler handler, DataFormatter dataFormatter, boolean use1904Dates) {
        this.is = is;
        this.stylesTable = stylesTable;
        this.stringsTable = stringsTable;
        this.handler = handler;
        this.dataFormatter = dataFormatter;
        this.use1904Dates = use1904Dates;
    }

    /**
     * Reads the next row: its header and its cells, stopping before the header of the row after.
     * Returns true when no row was left to read.
     */
    public boolean parse() throws IOException {
        // A held header starts this call's row before any new record is read.
        boolean rowStarted = false;
        if (pendingRowHeader != null) {
            startRow(pendingRowHeader);
            pendingRowHeader = null;
            rowStarted = true;
        }
        while (!ended) {
            int id = readRecordId();
            if (id < 0) {
                ended = true;
                break;
            }
            // The payload is read even for records that are ignored, so the stream stays
            // positioned at the next record.
            byte[] data = readRecordData();
            if (id == BRT_END_SHEET_DATA) {
                ended = true;
            } else if (id == BRT_ROW_HDR) {
                // A second header ends this row; the call returns false because a row was read.
                if (rowStarted) {
                    pendingRowHeader = data;
                    return false;
                }
                startRow(data);
                rowStarted = true;
            } else if (id <= BRT_FMLA_ERROR && currentRow >= 0) {
                handleCell(id, data);
            }
        }
        // True only when the call started no row, e.g. when the stream ends right after the last
        // row. A call that reads a final row returns false, and the call after it returns true.
        return !rowStarted;
    }

    private void startRow(byte[] data) {
        // The row index is unsigned 32-bit; castToInt throws rather than wrapping an index above
        // Integer.MAX_VALUE.
        currentRow = XSSFBNumberUtils.castToInt(LittleEndian.getUInt(data, 0));
        handler.startRow(currentRow);
    }

    private void handleCell(int id, byte[] data) throws IOException {
        XSSFBCellHeader.parse(data, 0, currentRow, cellHeader);
        // Null when there is no styles table or the index is out of range, and numbers then use
        // "General".
        XSSFBCellStyle style = stylesTable == null ? null : stylesTable.getCellStyle(cellHeader.getStyleIdx());
        // The type-specific payload follows the fixed cell header.
        int offset = XSSFBCellHeader.length;
        switch (id) {
            case BRT_CELL_BLANK:
                emit(CellType.BLANK, null, style, "");
                break;
            case BRT_CELL_RK:
                emitNumber(rkNumber(LittleEndian.getInt(data, offset)), style);
                break;
            case BRT_CELL_REAL:
            case BRT_FMLA_NUM:
                emitNumber(LittleEndian.getDouble(data, offset), style);
                break;
            case BRT_CELL_BOOL:
            case BRT_FMLA_BOOL: {
                boolean b = data[offset] != 0;
                emit(CellType.BOOLEAN, b, style, b ? "TRUE" : "FALSE");
                break;
            }
            case BRT_CELL_ERROR:
            case BRT_FMLA_ERROR: {
                String text;
                try {
                    // forInt throws on codes it does not know, which then become "#ERROR".
                    text = FormulaError.forInt(data[offset]).getString();
                } catch (IllegalArgumentException e) {
                    text = "#ERROR";
                }
                emit(CellType.ERROR, text, style, text);
                break;
            }
            case BRT_CELL_ST:
            case BRT_FMLA_STRING: {
                StringBuilder sb = new StringBuilder();
                XSSFBUtils.readXLWideString(data, offset, sb);
                emit(CellType.STRING, sb.toString(), style, sb.toString());
                break;
            }
            case BRT_CELL_ISST: {
                int idx = XSSFBNumberUtils.castToInt(LittleEndian.getUInt(data, offset));
                String s = stringsTable.getItemAt(idx).getString();
                emit(CellType.STRING, s, style, s);
                break;
            }
            default:
                break;
        }
    }

    private void emitNumber(double d, XSSFBCellStyle style) {
        // The workbook's own format string is used when the style has one, and "General" (index 0)
        // otherwise, in either date system.
        String formatted = style == null || style.getDataFormatString() == null
                ? dataFormatter.formatRawCellContents(d, 0, "General", use1904Dates)
                : dataFormatter.formatRawCellContents(d, style.getDataFormat(), style.getDataFormatString(), use1904Dates);
        emit(CellType.NUMERIC, d, style, formatted);
    }

    private void emit(CellType type, Object value, XSSFBCellStyle style, String formatted) {
        handler.cell(currentRow, cellHeader.getColNum(), type, value, style, formatted);
    }

    /** An RK number: a 30-bit integer or the high bits of a double, optionally divided by 100. */
    private static double rkNumber(int rk) {
        double d;
        // Example: rk 402 has bit 1 set, so it gives 402 >> 2 = 100; rk 403 also has bit 0 set,
        // giving 1.0. Otherwise the 30 high bits become a double's upper word: 0x3FF00000 gives
        // 1.0.
        if ((rk & 0x02) != 0) {
            d = rk >> 2;
        } else {
            d = Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
        }
        return (rk & 0x01) != 0 ? d / 100 : d;
    }

    /** A record type: one or two bytes of 7 bits, low first; -1 at the end of the stream. */
    private int readRecordId() throws IOException {
        // Only a missing first byte is a clean end; a missing second byte throws. Example: bytes
        // 0x92 0x01 give 0x12 | (1 << 7) = 146, the end-of-sheet-data id.
        int b0 = is.read();
        if (b0 < 0) {
            return -1;
        }
        if ((b0 & 0x80) == 0) {
            return b0;
        }
        int b1 = readByte();
        return (b0 & 0x7F) | ((b1 & 0x7F) << 7);
    }

    /** A record length (up to four bytes of 7 bits, low first), then that many bytes. */
    private byte[] readRecordData() throws IOException {
        // Each byte adds 7 bits, and a clear top bit stops the loop. Example: 0x85 0x01 gives 5 |
        // (1 << 7) = 133.
        int length = 0;
        for (int i = 0; i < 4; i++) {
            int b = readByte();
            length |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                break;
            }
        }
        byte[] data = new byte[length];
        int read = 0;
        // read may return fewer bytes than asked, so it loops until the record is complete.
        while (read < length) {
            int n = is.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("Truncated record in binary worksheet");
            }
            read += n;
        }
        return data;
    }

    private int readByte() throws IOException {
        int b = is.read();
        if (b < 0) {
            throw new IOException("Truncated record in binary worksheet");
        }
        return b;
    }
}
