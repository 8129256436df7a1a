/*
 * Defines a read-only view of a spreadsheet as nested iterables: the workbook yields sheets, a
 * sheet yields rows and a row yields cells, and sheets can also be fetched by position or name.
 * Cells report their coordinates, emptiness and date status, and render their value as text for a
 * target type and time zone; closing releases the workbook.
 */
package com.daltetra.dip.formats.excel.model;

import com.daltetra.dip.datasets.Type;

import java.time.ZoneId;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Common interface wrapping Excel workbook implementations
 */
public interface ExcelWorkbook extends Iterable<ExcelWorkbook.Sheet>, AutoCloseable {

    public interface Sheet extends Iterable<Row> {
        public String getSheetName();
    }

    public interface Row extends Iterable<Cell> {
        public int getRowNum();
    }

    public interface Cell {

        public int getRowIndex();

        public int getColumnIndex();

        public boolean isEmpty();

        public boolean cellContainsDate();

        public String getFormattedValueAsDateISO(ZoneId timezoneId);

        public String getFormattedValue(@Nullable Type dssType, ZoneId timezoneId,
                                        boolean preserveNumberFormatting);
    }

    public int getNumberOfSheets();

    public List<String> listSheetNames();

    public Sheet getSheetAt(int index);

    public Sheet getSheet(String sheetName);

    public int getSheetIndex(String sheetName);

}
