/*
 * Immutable pair of a cell's data format index and its matching format string, both fixed at
 * construction with no setters.
 */
package com.daltetra.dip.formats.excel.xssfb;

public class XSSFBCellStyle {
    private final short dataFormat;
    private final String dataFormatString;

    public XSSFBCellStyle(short dataFormat, String dataFormatString) {
        this.dataFormat = dataFormat;
        this.dataFormatString = dataFormatString;
    }

    public short getDataFormat() {
        return dataFormat;
    }

    public String getDataFormatString() {
        return dataFormatString;
    }
}
