/*
 * Decodes the fixed header at the start of a binary cell record into a holder that callers reuse
 * from cell to cell rather than allocating a new one.
 */
package com.daltetra.dip.formats.excel.xssfb;

import com.daltetra.dss.shadelibpoi.org.apache.poi.util.LittleEndian;

public class XSSFBCellHeader {
    public static int length = 8;

    private int rowNum;
    private int colNum;
    private int styleIdx;

    /**
     * The row is not read from the header bytes, so the caller passes its current row; the column
     * comes from an unsigned little-endian 32-bit value, and the 24-bit style index starts four
     * bytes later.
     */
    public static void parse(byte[] data, int offset, int currentRow, XSSFBCellHeader cell) {
        int colNum = XSSFBNumberUtils.castToInt(LittleEndian.getUInt(data, offset));
        int styleIdx = XSSFBNumberUtils.get24BitInt(data, offset + 4);
        cell.reset(currentRow, colNum, styleIdx);
    }

    public void reset(int rowNum, int colNum, int styleIdx) {
        this.rowNum = rowNum;
        this.colNum = colNum;
        this.styleIdx = styleIdx;
    }

    public int getRowNum() {
        return rowNum;
    }

    public int getColNum() {
        return colNum;
    }

    public int getStyleIdx() {
        return styleIdx;
    }
}
