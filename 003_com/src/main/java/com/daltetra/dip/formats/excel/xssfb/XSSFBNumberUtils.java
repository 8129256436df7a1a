package com.daltetra.dip.formats.excel.xssfb;

/**
 * Number helpers for reading binary workbook records.
 */
public class XSSFBNumberUtils {

    /** Narrows a long to an int, failing rather than wrapping when it does not fit. */
    public static int castToInt(long val) {
        if (val < Integer.MIN_VALUE || val > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Value " + val + " does not fit in an int");
        }
        return (int) val;
    }

    /** The unsigned little-endian 24-bit integer at offset. */
    public static int get24BitInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8) | ((data[offset + 2] & 0xff) << 16);
    }
}
