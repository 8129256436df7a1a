package com.daltetra.dip.formats.excel.model.range;

import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeAddress;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public class ExcelRange {

    /**
     * These sentinels are replaced by computeFirstLastRowColumn(). With no ranges they remain,
     * leaving first greater than last. A -1 bound means the range spans all rows or all columns.
     */
    private int firstRow = Integer.MAX_VALUE;
    private int firstCol = Integer.MAX_VALUE;
    private int lastRow = Integer.MIN_VALUE;
    private int lastCol = Integer.MIN_VALUE;
    private final CellRangeAddress[] ranges;
    /**
     * Sorted by start and merged so that no two intervals overlap. containsRow() and
     * getColumnGapFromStart() rely on this.
     */
    private final List<Range> colRanges = new ArrayList<>();
    private final List<Range> rowRanges = new ArrayList<>();
    /**
     * Holds explicit column indices only. Ranges with first column -1 add nothing here and are
     * handled through hasSubRangeContainingAllColumns().
     */
    private final Set<Integer> includedColumns = new HashSet<>();
    private static class Range implements Comparable<Range> {
        private Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

        int start;
        int end;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Range range = (Range) o;
            return start == range.start && end == range.end;
        }

        @Override
        public int hashCode() {
            return Objects.hash(start, end);
        }

        /**
         * Orders by start, then by end. It returns 0 only for equal intervals, matching equals().
         */
        @Override
        public int compareTo(@NonNull Range r2) {
            if (start == r2.start && end == r2.end) {
                return 0;
            } else if (start < r2.start) {
                return -1;
            } else if (start > r2.start) {
                return 1;
            } else {
                return end < r2.end ? -1 : 1;
            }
        }
        @Override
        public String toString() {
            return "{" +
                    "start=" + start +
                    ", end=" + end +
                    '}';
        }

    }
    /**
     * Parse {@code range} string to get a {@link ExcelRange}.
     * @param range String that contains range to parse
     * @return A {@link ExcelRange} that represent the {range}
     */
    public static ExcelRange from(String range) {
        return new ExcelRange(range);
    }

    /**
     * Create a {@link ExcelRange} from a single {@link CellRangeAddress}.
     * @param range The cell range to convert
     * @return A {@link ExcelRange} that represent the {range}
     */
    public static ExcelRange from(CellRangeAddress range) {
        return new ExcelRange(range.formatAsString());
    }

    /**
     * Merge the list of ranges and create an ExcelRange based on that.
     * @param ranges The cell ranges to merge
     * @return A {@link ExcelRange} that represent merged {@code ranges}
     */
    public static ExcelRange from(List<CellRangeAddress> ranges) {
        CellRangeAddress[] mergedRanges = CellRangeUtil.mergeCellRanges(ranges.toArray(new CellRangeAddress[0]));
        return new ExcelRange(mergedRanges);
    }

    /**
     * Parse {@code range} string to get a {@link ExcelRange}.
     * @param range String that contains range to parse
     */
    public ExcelRange(String range) {
        ranges = parse(range);
        initializeRanges();
        computeFirstLastRowColumn();
    }

    private ExcelRange(CellRangeAddress[] ranges) {
        // Copied so that later changes to the caller's array do not reach this range.
        this.ranges = ranges.clone();
        initializeRanges();
        computeFirstLastRowColumn();
    }

    private void initializeRanges() {
        // Gather and initialize row ranges and columns
        for (CellRangeAddress range : ranges) {
            // IMPORTANT: as ranges can be row-based, column-based or cell-based,
            // merge all ranges and produce a reverse index of all columns
            // contained in the union of all row ranges

            // Note that -1 for first column means the entire rows
            colRanges.add(new Range(range.getFirstColumn(), range.getLastColumn()));
            if (range.getFirstColumn() != -1) {
                for (int i = range.getFirstColumn(); i <= range.getLastColumn(); i++) {
                    includedColumns.add(i);
                }
            }

            // Add all row ranges
            rowRanges.add(new Range(range.getFirstRow(), range.getLastRow()));
        }
        // mergeRanges() only compares neighbours, so the list must be sorted first.
        Collections.sort(colRanges);
        mergeRanges(colRanges);

        Collections.sort(rowRanges);
        mergeRanges(rowRanges);
    }

    /**
     * Merges overlapping neighbours in place. Touching intervals stay separate: {1,5} and {3,8}
     * become {1,8}, but {1,3} and {4,5} are kept apart.
     */
    private void mergeRanges(List<Range> ranges) {
        if (ranges.isEmpty()) {
            return;
        }

        var i = 0;
        while (i < ranges.size() - 1) {
            var currentRange = ranges.get(i);
            var nextRange = ranges.get(i + 1);

            if (nextRange.start <= currentRange.end) {
                // Overlapping
                ranges.set(i, new Range(currentRange.start, Math.max(currentRange.end, nextRange.end)));
                ranges.remove(i + 1);
            } else {
                i++;
            }
        }
    }

    public boolean containsRow(int excelRowIdx) {

        if (hasSubRangeContainingAllRows()) {
            return true;
        } else {
            // Walks the sorted, disjoint row intervals and stops at the first one that starts
            // after the index.
            for (Range currentRange : rowRanges) {
                if (excelRowIdx < currentRange.start) {
                    return false;
                } else if (excelRowIdx <= currentRange.end) {
                    return true;
                }
            }

            return false;
        }
    }

    public boolean containsColumn(int excelColumnIdx) {
        if (hasSubRangeContainingAllColumns()) {
            return true;
        } else {
            return includedColumns.contains(excelColumnIdx);
        }
    }

    /**
     * Tests each original rectangle, so the row and the column must fall in the same range. For
     * A1:B2,C3:D4, containsRow(2) and containsColumn(0) are true but containsCell(2, 0) is false.
     */
    public boolean containsCell(int rowIdx, int colIdx) {
        return Arrays.stream(ranges).anyMatch(range -> rangeContainsCell(range, rowIdx, colIdx));
    }

    private boolean rangeContainsCell(CellRangeAddress range, int rowIdx, int colIdx) {
        // -1 on both row bounds means every row of the given columns.
        boolean isWholeColumnRange = (range.getFirstRow() == -1 && range.getLastRow() == -1);
        boolean isWholeRowRange = (range.getFirstColumn() == -1 && range.getLastColumn() == -1);
        if (isWholeRowRange && isWholeColumnRange) {
            return true;
        }
        boolean isRowIdxInRange = range.getFirstRow() <= rowIdx && rowIdx <= range.getLastRow();
        boolean isColIdxInRange = range.getFirstColumn() <= colIdx && colIdx <= range.getLastColumn();
        if (isWholeColumnRange) {
            return isColIdxInRange;
        } else if (isWholeRowRange) {
            return isRowIdxInRange;
        } else {
            return isRowIdxInRange && isColIdxInRange;
        }
    }

    /**
     * Get the number of columns that are not part of the range between the first column of the range and colIndex.
     * Example: if every column up to the input index belongs to the range, the gap will be 0.
     * @param colIndex The input target column index
     * @return The number of columns outside the range located before colIndex
     */
    public int getColumnGapFromStart(int colIndex) {
        // When we read all columns, it is not worth to compute the gap
        if (hasSubRangeContainingAllColumns() || colIndex <= firstCol || colRanges.isEmpty()) {
            return 0;
        }

        // Example: column intervals {0,1},{4,5} and colIndex 7 give 2 for columns 2-3 plus 1 for
        // column 6, so the gap is 3.
        var gap = 0;
        var prevRange = colRanges.get(0);
        for (var i = 1; i < colRanges.size(); i++) {
            var currentRange = colRanges.get(i);
            if (colIndex < currentRange.start) {
                // Reached a range where the column index is before the range
                break;
            }

            // Add the columns between the previous range and the current one
            gap += (currentRange.start - prevRange.end - 1);

            prevRange = currentRange;
        }

        if (prevRange.end < colIndex) {
            // Last range does not take into account the column index
            gap += colIndex - prevRange.end - 1;
        }

        return gap;
    }

    /**
     * Returns true if one of the sub range contains all the columns
     * @return true if one of the sub range contains all the columns
     */
    public boolean hasSubRangeContainingAllColumns() {
        // firstCol is the minimum over all ranges, so it is -1 as soon as any range has first
        // column -1.
        return this.firstCol == -1;
    }

    /**
     * Returns true if one of the sub range contains all the rows
     * @return true if one of the sub range contains all the rows
     */
    public boolean hasSubRangeContainingAllRows() {
        return this.firstRow == -1;
    }


    /**
     * Parse {@code s} string to get an array of {@link CellRangeAddress}
     * @param s String that contains list of range to parse
     * @return An array of {@link CellRangeAddress} that represent the {range}
     * @throws IllegalArgumentException if at least one element of the list is not a valid cell range
     */
    private CellRangeAddress[] parse(String s) throws IllegalArgumentException {
        List<CellRangeAddress> ranges = new ArrayList<>();

        // Each comma-separated part is parsed on its own, then CellRangeUtil merges ranges whose
        // union is a rectangle. An invalid part throws IllegalArgumentException.
        for (String range : s.split(",")) {
            ranges.add(ExcelUtils.valueOfRange(range));
        }


        CellRangeAddress[] mergedCellRanges = CellRangeUtil.mergeCellRanges(ranges.toArray(new CellRangeAddress[0]));
        return mergedCellRanges;
    }

    private void computeFirstLastRowColumn() {
        for (CellRangeAddress range: ranges) {
            firstRow = Math.min(firstRow, range.getFirstRow());
            firstCol = Math.min(firstCol, range.getFirstColumn());
            lastRow  = Math.max(lastRow,  range.getLastRow());
            lastCol  = Math.max(lastCol,  range.getLastColumn());
        }
    }

    public int getFirstColumn() {
        return this.firstCol;
    }
    public int getLastColumn() {
        return this.lastCol;
    }
    public int getLastRow() {
        return this.lastRow;
    }
    public int getFirstRow() {
        return this.firstRow;
    }

    public CellRangeAddress[] getRanges() {
        return this.ranges;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        ExcelRange range = (ExcelRange) o;
        // The merged range arrays are compared element by element, in order.
        return firstRow == range.firstRow && firstCol == range.firstCol && lastRow == range.lastRow && lastCol == range.lastCol && Objects.deepEquals(ranges, range.ranges);
    }

    @Override
    public int hashCode() {
        return Objects.hash(firstRow, firstCol, lastRow, lastCol, Arrays.hashCode(ranges));
    }
}
