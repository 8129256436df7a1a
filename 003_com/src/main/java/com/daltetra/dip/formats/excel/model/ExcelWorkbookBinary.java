/*
 * Reads a binary Excel workbook from an open OPC package and exposes it through the ExcelWorkbook
 * sheet, row and cell views. The constructor loads the shared strings and styles once; sheet names
 * are read lazily and cached, while every sheet lookup or iteration walks the package's sheet
 * iterator again and hands the chosen sheet's stream to a SheetImpl. Rows are parsed on demand:
 * RowIterator drives an XSSFBSheetHandler one row per parse call, and RowContentHandler collects
 * the callbacks into RowImpl and CellImpl objects. Cells convert Excel serial numbers to
 * timestamps using the workbook's 1900 or 1904 date system, and close reverts the package and
 * deletes the temporary file.
 */
package com.daltetra.dip.formats.excel.model;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.formats.excel.xssfb.XSSFBCellStyle;
import com.daltetra.dip.formats.excel.xssfb.XSSFBSheetHandler;
import com.daltetra.dip.formats.excel.xssfb.XSSFBStylesTable;
import com.daltetra.dip.formats.excel.xssfb.XSSFBWorkbookReader;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.com.google.common.math.DoubleMath;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.opc.OPCPackage;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.opc.PackagePart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellType;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.DataFormatter;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.DateUtil;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.binary.XSSFBRelation;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.binary.XSSFBSharedStringsTable;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.eventusermodel.XSSFBReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;

public class ExcelWorkbookBinary implements ExcelWorkbook {

    /**
     * Fixed zone for temporal types whose text must not carry the caller's zone offset.
     */
    private static final ZoneId UTC_ZONE_ID = TimeZone.getTimeZone(ZoneOffset.UTC).toZoneId();

    private final XSSFBWorkbookReader workbookReader;
    private final XSSFBStylesTable stylesTable;
    private final XSSFBSharedStringsTable stringsTable;
    /**
     * One formatter shared by every RowIterator of this workbook, passed to each sheet handler to
     * build the cells' display strings.
     */
    private final DataFormatter dataFormatter = new DataFormatter();

    /**
     * Lazily filled by getSheetNames; stays null until the first name, index or count lookup.
     */
    private List<String> sheetNames;

    /**
     * The package and temporary file are owned by this object and released by close, which nulls
     * them so a second close does nothing.
     */
    private OPCPackage pkg;
    private File tmpFile;

    /**
     * Loads the shared strings and styles tables up front, so every sheet parsed later reuses
     * them; any failure reading the package aborts construction.
     */
    public ExcelWorkbookBinary(OPCPackage pkg, File tmpFile) throws IOException, OpenXML4JException, SAXException {
        this.pkg = pkg;
        this.tmpFile = tmpFile;
        this.workbookReader = new XSSFBWorkbookReader(pkg);
        this.stringsTable = new XSSFBSharedStringsTable(pkg);
        this.stylesTable = getXSSFBStylesTable(pkg);
    }

    @Override
    public int getNumberOfSheets() {
        return getSheetNames().size();
    }

    @Override
    public Sheet getSheetAt(int index) {
        try {
            return readSheet(index);
        } catch (IOException | OpenXML4JException e) {
            throw new RuntimeException("Unable to read sheet at index " + index, e);
        }
    }

    @Override
    public int getSheetIndex(String sheetName) {
        // Returns -1 for an unknown name, which getSheet turns into an IllegalArgumentException.
        return getSheetNames().indexOf(sheetName);
    }

    @Override
    public Sheet getSheet(String sheetName) {
        int sheetIndex = getSheetIndex(sheetName);
        if (sheetIndex < 0)
            throw new IllegalArgumentException("Unknown sheet: " + sheetName);
        return getSheetAt(sheetIndex);
    }

    @Override
    public List<String> listSheetNames() {
        // The cached list is wrapped so callers cannot alter the names that index lookups rely on.
        return Collections.unmodifiableList(getSheetNames());
    }

    @Override
    public void close() throws IOException {
        if (pkg != null) {
            pkg.revert();
            pkg = null;
        }
        if (tmpFile != null) {
            deleteTemporaryFile(tmpFile);
            tmpFile = null;
        }
    }

    /**
     * getSheetName reports the sheet most recently returned by next, so next must be called before
     * each name is read.
     */
    private List<String> readSheetNames() throws IOException, SAXException, OpenXML4JException {
        XSSFBReader.SheetIterator it = workbookReader.getSheetsIterator();
        List<String> sheetNames = new ArrayList<>();
        while (it.hasNext()) {
            it.next();
            sheetNames.add(it.getSheetName());
        }
        return sheetNames;
    }

    /**
     * Walks the sheets in order, counting from 0; the matching sheet's stream is left open and
     * handed to SheetImpl.
     */
    private SheetImpl readSheet(int index) throws IOException, OpenXML4JException {
        XSSFBReader.SheetIterator it = workbookReader.getSheetsIterator();
        int currIndex = -1;
        while (it.hasNext()) {
            currIndex++;
            InputStream inputStream = it.next();
            if (currIndex == index) {
                return new SheetImpl(it.getSheetName(), inputStream);
            }
            // Skipped sheets' streams are closed here, since only the selected one is used.
            inputStream.close();
        }
        // Reached when index is negative or not below the sheet count.
        return null;
    }

    /**
     * Synchronized so concurrent callers read the names only once; a read failure leaves the cache
     * null, so the next call tries again.
     */
    private synchronized List<String> getSheetNames() {
        if (sheetNames == null) {
            try {
                sheetNames = readSheetNames();
            } catch (IOException | OpenXML4JException | SAXException e) {
                throw new RuntimeException("Unable to list sheets from Excel file", e);
            }
        }
        return sheetNames;
    }

    /**
     * Returns null when the package has no binary styles part; otherwise only the first such part
     * is parsed, and its stream is closed once the table is built.
     */
    private XSSFBStylesTable getXSSFBStylesTable(final OPCPackage pkg) throws IOException {
        List<PackagePart> parts = pkg.getPartsByContentType(XSSFBRelation.STYLES_BINARY.getContentType());
        if (parts.size() == 0) {
            return null;
        }
        try (InputStream is = parts.get(0).getInputStream()) {
            return new XSSFBStylesTable(is);
        }
    }

    /**
     * Any negative double is at most -Double.MIN_VALUE, so this accepts 0.0, -0.0 and every
     * positive value and rejects all negatives.
     */
    private static boolean isValidExcelDate(double value) {
        return value > 0.0 - Double.MIN_VALUE;
    }

    private static void deleteTemporaryFile(File tmpFile) {
        try {
            DKUFileUtils.forceDelete(tmpFile);
        } catch (IOException e) {
            logger.error("Unable to delete temporary file: " + tmpFile.getAbsolutePath(), e);
        }
    }

    private static final Logger logger = Logger.getLogger("dku.format.excel");

    @Override
    public @NonNull Iterator<Sheet> iterator() {
        final XSSFBReader.SheetIterator it;
        try {
            it = this.workbookReader.getSheetsIterator();
        } catch (IOException | InvalidFormatException | RuntimeException e) {
            throw new RuntimeException("Unable to read Excel file", e);
        }
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Sheet next() {
                InputStream inputStream = it.next();
                String sheetName = it.getSheetName();
                return new SheetImpl(sheetName, inputStream);
            }
        };
    }

    /**
     * Holds the open stream of one sheet; rows are parsed from it only when iterator is called.
     */
    private class SheetImpl implements Sheet {

        private final String sheetName;
        private final InputStream inputStream;

        public SheetImpl(String sheetName, InputStream inputStream) {
            this.sheetName = sheetName;
            this.inputStream = inputStream;
        }

        @Override
        public String getSheetName() {
            return sheetName;
        }

        @Override
        public @NonNull Iterator<Row> iterator() {
            return new RowIterator(inputStream);
        }
    }

    /**
     * A row filled cell by cell by RowContentHandler during parsing; cells keep the order in which
     * the handler reported them.
     */
    private static class RowImpl implements Row {
        private final int rowNum;
        private final List<Cell> cells = new ArrayList<>();

        public RowImpl(int rowNum) {
            this.rowNum = rowNum;
        }

        @Override
        public int getRowNum() {
            return rowNum;
        }

        public void add(Cell cell) {
            cells.add(cell);
        }

        @Override
        public @NonNull Iterator<Cell> iterator() {
            return cells.iterator();
        }
    }

    /**
     * Immutable snapshot of one parsed cell: the raw value, the style that decides whether it is a
     * date, and the display string built by the shared DataFormatter.
     */
    private class CellImpl implements Cell {
        private final int rowIndex;
        private final int columnIndex;
        private final CellType cellType;
        private final Object value;
        private final XSSFBCellStyle cellStyle;
        private final String formattedValue;

        private CellImpl(int rowIndex, int columnIndex, CellType cellType, Object value, XSSFBCellStyle cellStyle, String formattedValue) {

            this.rowIndex = rowIndex;
            this.columnIndex = columnIndex;
            this.cellType = cellType;
            this.value = value;
            this.cellStyle = cellStyle;
            this.formattedValue = formattedValue;
        }

        @Override
        public int getRowIndex() {
            return rowIndex;
        }

        @Override
        public int getColumnIndex() {
            return columnIndex;
        }

        @Override
        public String getFormattedValueAsDateISO(ZoneId timezoneId) {
            if (cellType == CellType.NUMERIC && value != null) {
                long ts = getTimestamp((Double) value, timezoneId);
                return DKUtils.isoFormatReadableByDateFormat(ts);
            }
            return null;
        }

        @Override
        public boolean cellContainsDate() {
            if (cellType == CellType.NUMERIC && cellStyle != null) {
                double d = (Double) value;
                return isValidExcelDate(d) && DateUtil.isADateFormat(cellStyle.getDataFormat(), cellStyle.getDataFormatString());
            }

            return false;
        }

        @Override
        public boolean isEmpty() {
            switch (cellType) {
                case BLANK:
                case ERROR:
                    return true;
                case BOOLEAN:
                case NUMERIC:
                    return false;
                case STRING:
                    return StringUtils.isEmpty(formattedValue);
                default:
                    logger.info("Unknown Excel cell type: " + cellType);
                    return true;
            }
        }

        @Override
        public String getFormattedValue(@Nullable Type dssType, ZoneId timezoneId,
                                        boolean preserveNumberFormatting) {
            switch (cellType) {
                case BLANK:
                case ERROR:
                    return null;
                case BOOLEAN:
                    return String.valueOf((boolean) value);
                case NUMERIC:
                    if (preserveNumberFormatting) {
                        // Important: this is *not* the real value in that case, but the string
                        // corresponding to the cell display.
                        // Use it with care and rarely.
                        return formattedValue;
                    }
                    double d = (Double) value;
                    // Date-styled numbers are rendered by the target type: DATE uses the caller's
                    // zone, DATEONLY and other temporal types use UTC, and a null or non-temporal
                    // type keeps the displayed text.
                    if (cellContainsDate()) {
                        if (dssType != null && dssType.isTemporal()) {
                            if (dssType == Type.DATE) {
                                return DKUtils.isoFormatReadableByDateFormat(getTimestamp(d, timezoneId));
                            } else if (dssType == Type.DATEONLY) {
                                // The first ten characters of the ISO string are the yyyy-MM-dd
                                // part; UTC means no zone offset is applied when the cell's local
                                // date-time becomes an instant.
                                return DKUtils.isoFormatReadableByDateFormat(getTimestamp(d, UTC_ZONE_ID)).substring(0, 10);
                            } else {
                                return DKUtils.isoFormatReadableByDatetimeNoTzFormat(getTimestamp(d, UTC_ZONE_ID));
                            }
                        } else {
                            return formattedValue;
                        }
                    }
                    // Whole numbers print without a fraction, so 3.0 gives "3" while 3.5 gives
                    // "3.5"; the bounds keep Math.round within long range, and the upper bound is
                    // strict because Long.MAX_VALUE as a double equals 2^63, just outside it.
                    if (DoubleMath.isMathematicalInteger(d) && d >= Long.MIN_VALUE && d < Long.MAX_VALUE) {
                        return String.valueOf(Math.round(d));
                    }
                    return String.valueOf(d);
                case STRING:
                    // An empty string cell is reported as null, the same as a blank cell.
                    return StringUtils.isEmpty(formattedValue) ? null : formattedValue;
                default:
                    logger.info("Unexpected Excel cell type: " + cellType);
                    return null;
            }
        }
    }

    /**
     * Keeps one parsed row ahead: hasNext is true while rowHandler holds a row, and next returns
     * that row after parsing the following one.
     */
    private class RowIterator implements Iterator<Row> {
        private final RowContentHandler rowHandler = new RowContentHandler();
        private final XSSFBSheetHandler sheetHandler;
        private boolean eof;

        public RowIterator(InputStream inputStream) {
            this.sheetHandler =
                    new XSSFBSheetHandler(inputStream, stylesTable, stringsTable, rowHandler, dataFormatter, workbookReader.use1904Dates);
            try {
                // Parsing the first row here is what makes hasNext meaningful before the first
                // next call.
                this.eof = sheetHandler.parse();
            } catch (IOException e) {
                throw new RuntimeException("Unable to read Excel row.", e);
            }
        }

        @Override
        public boolean hasNext() {
            return rowHandler.row != null;
        }

        @Override
        public Row next() {
            if (rowHandler.row == null) {
                throw new NoSuchElementException("No more rows in Excel sheet");
            }
            // The reference is taken before parsing, because parse calls startRow, which replaces
            // rowHandler.row with a new RowImpl.
            Row currentRow = rowHandler.row;
            try {
                this.eof = sheetHandler.parse();
            } catch (IOException e) {
                throw new RuntimeException("Unable to read Excel row.", e);
            }
            // Once parse reports the end of the sheet, the row is cleared so hasNext becomes
            // false.
            if (eof) {
                rowHandler.row = null;
            }
            return currentRow;
        }
    }

    /**
     * Receives the sheet handler's callbacks and builds the current row; its row field is the
     * state shared with RowIterator.
     */
    private class RowContentHandler implements XSSFBSheetHandler.XSSFBSheetContentHandler {
        public RowImpl row;

        @Override
        public void startRow(int rowNum) {
            // Starting a row replaces the previous RowImpl, so cells reported afterwards go to the
            // new row.
            row = new RowImpl(rowNum);
        }

        @Override
        public void cell(int rowIndex, int columnIndex, CellType cellType, Object value,
                         XSSFBCellStyle cellStyle, String formattedValue) {
            // A cell reported before any startRow has no row to join and is rejected.
            if (row == null) {
                throw new IllegalStateException("row has not been created yet");
            }
            row.add(new CellImpl(rowIndex, columnIndex, cellType, value, cellStyle, formattedValue));
        }
    }

    /**
     * Turns an Excel serial day number into a local date-time using the workbook's 1900 or 1904
     * date system, then into epoch milliseconds in the given zone; for example, 1.5 in the 1900
     * system is 1900-01-01 at 12:00.
     */
    private long getTimestamp(double d, ZoneId timezoneId) {
        return DateUtil.getLocalDateTime(d, this.workbookReader.use1904Dates).atZone(timezoneId).toInstant().toEpochMilli();
    }
}
