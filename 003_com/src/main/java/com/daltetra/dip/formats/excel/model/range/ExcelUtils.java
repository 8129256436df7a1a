/*
 * Parses one A1-style range with POI after removing all whitespace, so "A1 : B2" parses like
 * "A1:B2".
 */
package com.daltetra.dip.formats.excel.model.range;

import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeAddress;

public class ExcelUtils {
    public static CellRangeAddress valueOfRange(String range) {
        // Remove all whitespace before parsing
        return CellRangeAddress.valueOf(range.replaceAll("\\s+", ""));
    }
}
