package com.daltetra.dip.formats.excel.model.range;

import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SheetBasedExcelRange {
    private Map<String, List<CellRangeAddress>> perSheet;
    private List<CellRangeAddress> allSheets;

    private SheetBasedExcelRange(Map<String, List<CellRangeAddress>> perSheet, List<CellRangeAddress> allSheets) {
        this.perSheet = perSheet;
        this.allSheets = allSheets;
    }

    /**
     * Parse {@code s} string into ranges grouped per sheet name, plus ranges that apply to all sheets.
     * @param s String that contains list of range to parse
     * @return A {@link SheetBasedExcelRange} that represent the {range}
     * @throws IllegalArgumentException if at least one element of the list is not a valid cell range
     */
    public static SheetBasedExcelRange from(String s) {
        // Parts without "!" apply to every sheet. A part like Sheet1!A1:B2 applies only to the
        // sheet named before "!", which is trimmed and matched case-sensitively.
        String[] ranges = s.split(",");
        Map<String, List<CellRangeAddress>> perSheet = new HashMap<>();
        List<CellRangeAddress> allSheets = new ArrayList<>();


        for (String rawRange : ranges) {
            // Fails early if the raw range cannot be parsed
            ExcelUtils.valueOfRange(rawRange);
            // Only the text between the first and second "!" is used as the range; anything after
            // a second "!" is ignored.
            if (rawRange.split("!").length > 1) {
                String sheetName = rawRange.split("!")[0].trim();
                List<CellRangeAddress> sheetRanges = perSheet.computeIfAbsent(sheetName, k -> new ArrayList<>());
                // If an exception occurs here, the range has a parsing error and there is no point in continuing parsing
                sheetRanges.add(ExcelUtils.valueOfRange(rawRange.split("!")[1]));
            } else {
                allSheets.add(ExcelUtils.valueOfRange(rawRange));
            }
        }

        return new SheetBasedExcelRange(perSheet, allSheets);
    }

    /**
     * A sheet gets its own ranges plus the all-sheets ranges, merged together. A sheet without its
     * own ranges gets only the all-sheets ones.
     */
    public ExcelRange getRange(String sheetName) {
        if (perSheet.isEmpty()) {
            return ExcelRange.from(allSheets);
        } else {
            return ExcelRange.from(
                    // If no range specified for sheetName, use all sheets range
                    Stream.concat(
                                    perSheet.getOrDefault(sheetName, new ArrayList<>()).stream(),
                                    allSheets.stream())
                            .collect(Collectors.toList())
            );
        }

    }
}
