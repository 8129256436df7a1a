/*
 * Adapts an Apache POI Workbook to the ExcelWorkbook interface by wrapping each POI sheet, row and
 * cell in a small inner adapter, built fresh on every lookup or iteration step. The cell adapters
 * turn values into strings and emptiness checks. They resolve formula cells through their cached
 * result type and choose a date, integer, decimal or text rendering from the requested type,
 * timezone and formatting flag. Closing releases the POI workbook and then deletes the temporary
 * file handed to the constructor.
 */
package com.daltetra.dip.formats.excel.model;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.com.google.common.math.DoubleMath;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibpoi.com.github.pjfanning.xlsx.exceptions.NotSupportedException;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellType;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.DataFormatter;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.DateUtil;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Workbook;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Simple wrapper around {@link Workbook}
 */
public class ExcelWorkbookClassic implements ExcelWorkbook {
    /**
     * Fixed UTC zone used for DATEONLY and timezone-less renderings, so the wall-clock value
     * stored in the cell is turned into an instant without any offset shift.
     */
    private static final ZoneId UTC_ZONE_ID = TimeZone.getTimeZone(ZoneOffset.UTC).toZoneId();

    /**
     * One formatter shared by every cell of this workbook; the English locale keeps formatted
     * numbers and dates independent of the JVM default locale.
     */
    private final DataFormatter formatter = new DataFormatter(Locale.ENGLISH);

    private final Workbook workbook;
    /**
     * Not final because close() clears it; it may be null, in which case nothing is deleted.
     */
    private File tmpFile;

    /**
     * The workbook takes ownership of tmpFile: it is deleted when this object is closed, not when
     * the caller finishes with it.
     */
    public ExcelWorkbookClassic(Workbook workbook, File tmpFile) {
        this.workbook = workbook;
        this.tmpFile = tmpFile;
    }

    @Override
    public void close() throws IOException {
        // A failing workbook close is only logged so that the temporary file is still deleted
        // below; neither step rethrows.
        try {
            workbook.close();
        } catch (IOException io) {
            logger.error("Unable to properly close workbook for " + tmpFile, io);
        }

        // Clearing the field after deletion makes a second close() skip the delete.
        if (tmpFile != null) {
            deleteTemporaryFile(tmpFile);
            tmpFile = null;
        }
    }

    @Override
    public int getNumberOfSheets() {
        return workbook.getNumberOfSheets();
    }

    @Override
    public Sheet getSheetAt(int index) {
        return new SheetImpl(workbook.getSheetAt(index));
    }

    @Override
    public int getSheetIndex(String sheetName) {
        // Passes through POI's lookup, which gives -1 when no sheet has that name.
        return workbook.getSheetIndex(sheetName);
    }

    @Override
    public Sheet getSheet(String sheetName) {
        return new SheetImpl(workbook.getSheet(sheetName));
    }

    @Override
    public List<String> listSheetNames() {
        // Names come back in workbook order, index 0 first.
        int numberOfSheets = workbook.getNumberOfSheets();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < numberOfSheets; i++) {
            result.add(workbook.getSheetAt(i).getSheetName());
        }
        return result;
    }

    @Override
    public @NonNull Iterator<Sheet> iterator() {
        // Iteration is lazy over POI's sheet iterator; remove() is not overridden, so the Iterator
        // default throws UnsupportedOperationException.
        Iterator<com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Sheet> it = workbook.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Sheet next() {
                return new SheetImpl(it.next());
            }
        };
    }

    /**
     * Deletion errors are logged rather than thrown, so close() always finishes.
     */
    private static void deleteTemporaryFile(File tmpFile) {
        try {
            DKUFileUtils.forceDelete(tmpFile);
        } catch (IOException e) {
            logger.error("Unable to delete temporary file: " + tmpFile.getAbsolutePath(), e);
        }
    }

    private class SheetImpl implements Sheet {
        private final com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Sheet sheet;

        public SheetImpl(com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Sheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public @NonNull Iterator<Row> iterator() {
            // Rows are only those POI's iterator yields, so gaps are possible; callers must use
            // getRowNum() instead of counting iterations.
            Iterator<com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Row> it = sheet.iterator();
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public ExcelWorkbook.Row next() {
                    return new RowImpl(it.next());
                }
            };
        }

        @Override
        public String getSheetName() {
            return sheet.getSheetName();
        }
    }

    private class RowImpl implements Row {
        private final com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Row row;

        public RowImpl(com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Row row) {
            this.row = row;
        }

        @Override
        public int getRowNum() {
            return row.getRowNum();
        }

        @Override
        public @NonNull Iterator<Cell> iterator() {
            // As with rows, the cells yielded can skip column positions, so getColumnIndex() is
            // the reliable position.
            Iterator<com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Cell> it = row.iterator();
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public ExcelWorkbook.Cell next() {
                    return new CellImpl(it.next());
                }
            };
        }
    }

    /**
     * Non-static inner class so every cell reads through the enclosing workbook's shared
     * formatter.
     */
    private class CellImpl implements Cell {
        private final com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Cell cell;

        public CellImpl(com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Cell cell) {
            this.cell = cell;
        }

        @Override
        public int getRowIndex() {
            return cell.getRowIndex();
        }

        @Override
        public int getColumnIndex() {
            return cell.getColumnIndex();
        }

        @Override
        public String getFormattedValueAsDateISO(ZoneId timezoneId) {
            // The cell's local date-time is fixed to an instant in timezoneId before ISO
            // formatting; see getTimestampCellValue.
            return DKUtils.isoFormatReadableByDateFormat(getTimestampCellValue(timezoneId));
        }

        @Override
        public boolean cellContainsDate() {
            // Uses the resolved value type, so a formula whose cached result is a date-formatted
            // number also counts as a date.
            return getCellValueType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell);
        }

        @Override
        public String getFormattedValue(@Nullable Type dssType, ZoneId timezoneId, boolean preserveNumberFormatting) {
            // Formula cells are dispatched on their cached result type, so the FORMULA branch
            // below is hit only when that cached type is itself FORMULA.
            switch (getCellValueType()) {
                case BOOLEAN:
                    Boolean boolValue = getBooleanCellValue();
                    // A null value only comes from the text fallback in getBooleanCellValue when
                    // the text is blank.
                    return boolValue == null ? "" : String.valueOf(boolValue);
                case NUMERIC:
                    // Reads the raw type here because getCellValueType has already replaced
                    // FORMULA by the cached result type.
                    boolean isFormula = cell.getCellType() == CellType.FORMULA;
                    // With formatting preserved, the text is what the cell's own number format
                    // displays; formula cells skip this and follow the date or number rules below.
                    if (preserveNumberFormatting && !isFormula) {
                        return formatter.formatCellValue(cell);
                    } else if (DateUtil.isCellDateFormatted(cell)) {
                        if (dssType != null && dssType.isTemporal()) {
                            if (dssType == Type.DATE) {
                                // interpret in the requested timezone
                                return DKUtils.isoFormatReadableByDateFormat(getTimestampCellValue(timezoneId));
                            } else if (dssType == Type.DATEONLY) {
                                // always interpret as UTC just for the date
                                return DKUtils.isoFormatReadableByDateFormat(getTimestampCellValue(UTC_ZONE_ID))
                                        // return only the date portion
                                        .substring(0, 10);
                            } else {
                                // no timezone
                                return DKUtils.isoFormatReadableByDatetimeNoTzFormat(getTimestampCellValue(UTC_ZONE_ID));
                            }
                        } else if (isFormula) {
                            // For formula cells the cell's date format is built explicitly and
                            // applied to the date value.
                            return formatter.createFormat(cell).format(cell.getDateCellValue());
                        } else {
                            return formatter.formatCellValue(cell);
                        }
                    } else {
                        // Whole numbers print without a fraction: 3.0 gives "3", 2.5 stays "2.5",
                        // while 1e20 is beyond long range and prints as "1.0E20". The upper bound
                        // is strict because Long.MAX_VALUE as a double rounds up to 2^63, which
                        // Math.round would clamp.
                        double d = cell.getNumericCellValue();
                        if (DoubleMath.isMathematicalInteger(d) && d >= Long.MIN_VALUE && d < Long.MAX_VALUE) {
                            return String.valueOf(Math.round(d)); // round to nearest long to format the number as a long and not a double
                        } else {
                            return String.valueOf(d);
                        }
                    }
                case STRING:
                    String v = cell.getStringCellValue();
                    // Empty text becomes null, the same result as BLANK, so missing text has one
                    // representation.
                    return StringUtils.isEmpty(v) ? null : v;
                case BLANK:
                case ERROR:
                    return null;
                case FORMULA:
                    // Reached only when even the cached result type reports FORMULA.
                    logger.error("Unexpected unresolved formula cell");
                    return null;
                default:
                    logger.info("Unknown Excel cell type: " + cell.getCellType());
                    return null;
            }
        }

        @Override
        public boolean isEmpty() {
            // Follows the same case split as getFormattedValue, but BOOLEAN always counts as
            // non-empty, even when its text fallback is blank.
            CellType cellValueType = getCellValueType();
            switch (cellValueType) {
                case BOOLEAN:
                case NUMERIC:
                    return false;

                case STRING:
                    return StringUtils.isEmpty(cell.getStringCellValue());

                case BLANK:
                case ERROR:
                    return true;

                case FORMULA:
                    logger.error("Unexpected unresolved formula cell");
                    return true;

                default:
                    logger.debug("Unknown Excel cell type: " + cellValueType);
                    return true;
            }
        }

        private long getTimestampCellValue(ZoneId timezoneId) {
            // POI converts the stored serial date into a zone-less wall-clock time; the zone
            // argument decides which instant it denotes. For example, midnight read in UTC+2 is
            // two hours earlier than midnight read in UTC.
            LocalDateTime date = cell.getLocalDateTimeCellValue();
            return date.atZone(timezoneId).toInstant().toEpochMilli();
        }

        private CellType getCellValueType() {
            CellType cellType = cell.getCellType();
            // Formula cells report the type of their last computed value; nothing is recalculated
            // here.
            return cellType == CellType.FORMULA ? cell.getCachedFormulaResultType() : cellType;
        }

        private Boolean getBooleanCellValue() {
            try {
                // If the boolean read throws NotSupportedException, the cell text is parsed
                // instead: blank gives null, "0" false, "1" true, and any other text goes through
                // Boolean.parseBoolean, so "TRUE" in any case is true and "yes" is false.
                return cell.getBooleanCellValue();
            } catch (NotSupportedException e) {
                String v = cell.getStringCellValue();

                if (StringUtils.isBlank(v))
                    return null;

                if ("0".equals(v))
                    return false;
                else if ("1".equals(v))
                    return true;
                else
                    return Boolean.parseBoolean(v);
            }
        }

    }

    /**
     * Static, so the constructor, close() and every inner adapter can log through it even though
     * it is declared last.
     */
    private static final Logger logger = Logger.getLogger("dku.format.excel");

}
