/*
 * Streams table rows into an Excel 2007 (xlsx) workbook through POI's streaming SXSSF model, so
 * large exports need not be held fully in memory. The setters for schema, coloring, in-memory
 * table and warnings context must run before header(), which builds the per-column HeaderColumn
 * list, resolves coloring groups and opens the first sheet with its header row. format() then
 * writes each input row as one row, or as several when long values spill over, and footer() sizes
 * the columns and writes the workbook, encrypting it when a password is set; cancel() only
 * discards it. All row writes go through newRow(), which shares the rownum counter and current
 * sheet with initializeSheet() and applies the row overflow strategy, while cell styles are shared
 * through a cache keyed by data type and color.
 */
package com.daltetra.dip.formats.excel;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.datasets.ColoringDefinition.ColoringGroup;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.formats.TableColoringHelper;
import com.daltetra.dip.formats.excel.ExcelFormatExtractor.CellOverflowStrategy;
import com.daltetra.dip.formats.excel.ExcelFormatExtractor.InvalidCellStrategy;
import com.daltetra.dip.formats.excel.ExcelFormatExtractor.RowOverflowStrategy;
import com.daltetra.dip.formats.excel.sxssf.SXSSFWorkbookEx;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.server.TableColoringService;
import com.daltetra.dip.util.PoiUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInstant;
import com.daltetra.dss.shadelibpoi.org.apache.commons.compress.archivers.zip.Zip64Mode;
import com.daltetra.dss.shadelibpoi.org.apache.poi.hssf.util.HSSFColor;
import com.daltetra.dss.shadelibpoi.org.apache.poi.poifs.crypt.EncryptionInfo;
import com.daltetra.dss.shadelibpoi.org.apache.poi.poifs.crypt.EncryptionMode;
import com.daltetra.dss.shadelibpoi.org.apache.poi.poifs.crypt.Encryptor;
import com.daltetra.dss.shadelibpoi.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.SpreadsheetVersion;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Cell;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.FillPatternType;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Font;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.HorizontalAlignment;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.streaming.SXSSFRow;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.streaming.SXSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFCellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFColor;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFFont;
import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ExcelOutputFormatter implements OutputFormatter {
    /**
     * Row limit of one sheet, which is 1,048,576 for this version; newRow() compares rownum
     * against it, and the header row counts toward it.
     */
    private static final int MAX_ROWS = SpreadsheetVersion.EXCEL2007.getMaxRows();
    /**
     * Longest text a cell may hold (32,767 characters for this version); longer values are split,
     * trimmed or rejected according to cellOverflowStrategy.
     */
    private static final int MAX_CELL_TEXT_LENGTH = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

    private final RowOverflowStrategy rowOverflowStrategy;
    private final CellOverflowStrategy cellOverflowStrategy;
    private final InvalidCellStrategy invalidCellStrategy;
    private final @Nullable String outputSheetName;

    private final SXSSFWorkbookEx wb;
    private final @Nullable String password;
    /**
     * Sheet currently being written; initializeSheet() replaces it when the NEW_SHEET row overflow
     * strategy starts another sheet, and footer() sets column widths only on this last sheet.
     */
    private SXSSFSheet sh;
    private final List<HeaderColumn> headerColumns = new ArrayList<>();
    /**
     * Index of the next row to create in the current sheet; initializeSheet() resets it to 0, so
     * the header row takes index 0 and the first data row index 1.
     */
    private int rownum;
    private Schema outputSchema;
    private TableColoring coloring;
    private final DKUFormulaUtils dkuFormulaUtils = new DKUFormulaUtils();
    /**
     * Styles already created, keyed by data type and color format, so that cells with the same
     * spec share one workbook style instead of each cell adding a new one.
     */
    private final Map<CellStyleSpec, XSSFCellStyle> cellStyles = new HashMap<>();

    /**
     * Collects bad-number and bad-date warnings; setWarningsContext() can swap in a shared
     * instance.
     */
    protected WarningsContext warningsContext = new WarningsContext();

    /**
     * Lets TableColoringHelper build this class's ColorFormat, so its text and background colors
     * come out already decoded to XSSFColor.
     */
    private final TableColoringHelper.ColorFormatFactory<XSSFColor> colorFormatFactory = ColorFormat::new;
    /**
     * Filled once in header(), and only when the coloring has groups; the value is whatever group
     * ColoringDefinition finds for that column, which may be null.
     */
    private final Map<String, ColoringGroup> columnNameToColoringGroups = new HashMap<>();

    /**
     * Looked up from the Spring context in the constructor and passed only to the coloring-group
     * overload of computeCellColorFormat().
     */
    private final transient TableColoringService coloringService;
    /**
     * Stays null unless setMemTable() receives a MemTable, and is passed as is to group-based
     * color computation.
     */
    private MemTable table;

    /**
     * Fails on every overflow or invalid value, with no sheet name and no password.
     */
    public ExcelOutputFormatter() {
        this(RowOverflowStrategy.ERROR, CellOverflowStrategy.ERROR, InvalidCellStrategy.ERROR);
    }

    public ExcelOutputFormatter(@Nullable String outputSheetName, @Nullable String password) {
        this(RowOverflowStrategy.ERROR, CellOverflowStrategy.ERROR, InvalidCellStrategy.ERROR, outputSheetName, password);
    }

    /**
     * Any null strategy here is replaced with a default in the main constructor.
     */
    public ExcelOutputFormatter(
            RowOverflowStrategy rowOverflowStrategy,
            CellOverflowStrategy cellOverflowStrategy,
            InvalidCellStrategy invalidCellStrategy) {
        this(rowOverflowStrategy, cellOverflowStrategy, invalidCellStrategy, null, null);
    }


    public ExcelOutputFormatter(
            RowOverflowStrategy rowOverflowStrategy,
            CellOverflowStrategy cellOverflowStrategy,
            InvalidCellStrategy invalidCellStrategy,
            @Nullable String outputSheetName,
            @Nullable String password) {
        // Throws IllegalStateException when POI has not been initialized, before any workbook is
        // built.
        Preconditions.checkState(PoiUtils.isInitialized(), "POI not initialized");
        // The shared strings table use and its size limit come from application properties,
        // defaulting to enabled and 1,000,000.
        boolean useSharedStringsTable = DKUApp.getProperty("dku.excel.exporter.useSharedStringTable", true);
        long sharedStringsTableMaxSize = DKUApp.getProperty("dku.excel.exporter.sharedStringTableMaxSize", 1000000L);
        this.wb = new SXSSFWorkbookEx(null, 100, true, useSharedStringsTable, sharedStringsTableMaxSize);
        this.coloringService = SpringUtils.getBean(TableColoringService.class);
        // A null row strategy defaults to NEW_SHEET, while null cell and invalid-cell strategies
        // default to ERROR.
        this.rowOverflowStrategy = rowOverflowStrategy != null ? rowOverflowStrategy : RowOverflowStrategy.NEW_SHEET;
        this.cellOverflowStrategy = cellOverflowStrategy != null ? cellOverflowStrategy : CellOverflowStrategy.ERROR;
        this.invalidCellStrategy = invalidCellStrategy != null ? invalidCellStrategy : InvalidCellStrategy.ERROR;
        this.outputSheetName = outputSheetName;
        this.password = password;
        // AsNeeded lets the zip writer switch to Zip64 records only when the archive grows past
        // the classic zip limits.
        wb.setZip64Mode(Zip64Mode.AsNeeded);
    }

    @Override
    public void setOutputSchema(Schema schema) {
        outputSchema = schema;
    }


    @Override
    public void setColoring(TableColoring coloring) {
        this.coloring = coloring;
    }

    /**
     * Any other object is ignored, leaving the previously set table, or null, in place.
     */
    @Override
    public void setMemTable(Object table) {
        if (table instanceof MemTable) {
            this.table = (MemTable)table;
        }
    }

    @Override
    public void header(ColumnFactory cf, OutputStream os) throws IOException {
        // Without a schema every column is written as plain text; with one, the schema decides
        // column order and which columns get numeric, date or date-only handling.
        if (outputSchema == null) {
            for (Column c : cf.columns()) {
                headerColumns.add(new HeaderColumn(c, false, false, false));
            }
        } else {
            for (SchemaColumn schemaColumn : outputSchema.getColumns()) {
                String name = schemaColumn.getName();
                Type columnType = schemaColumn.getType();
                headerColumns.add(new HeaderColumn(cf.column(name), columnType.isNumeric(), columnType.isTemporal(), columnType == Type.DATEONLY));
            }
        }

        // Resolving each column's coloring group here avoids repeating the lookup for every row in
        // format().
        if (coloring != null && !coloring.coloringGroups.isEmpty()) {
            for (HeaderColumn c : headerColumns) {
                columnNameToColoringGroups.put(
                    c.column.getName(),
                    ColoringDefinition.findAppliedColoringGroup(coloring.coloringGroups, c.column.getName())
                );
            }
        }

        logger.info("Starting Excel write");
        initializeSheet();
        logger.info("Excel writer initialized with " + headerColumns.size() + " columns");
    }

    @Override
    public void format(Row row, ColumnFactory cf, OutputStream os) throws IOException {
        com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Row r = newRow();
        // A null row means the TRIM row strategy has hit the sheet limit, so this input row is
        // dropped.
        if (r == null) {
            return;
        }

        Map<Integer, String> overflowValues = new HashMap<>();

        ColorFormat colorFormat = null;
        // With single-column rules, one format is computed per row (with a null value) and applied
        // to every cell of that row.
        if (coloring != null && coloring.scheme == ColoringDefinition.TableColoringScheme.SINGLE_COLUMN_RULES) {
            colorFormat = computeCellColorFormat(row, coloring.singleColumn, null, cf);
        }
        // Per-row cache so a coloring group is evaluated once per row rather than once per column
        // it covers.
        Map<ColoringGroup, ColorFormat> cachedBasedOnAnotherColumnColorFormats = new HashMap<>();

        for (int colIndex = 0; colIndex < headerColumns.size(); colIndex++) {
            HeaderColumn c = headerColumns.get(colIndex);

            String value = row.get(c.column);
            if (coloring != null) {
                if (coloring.scheme == ColoringDefinition.TableColoringScheme.INDIVIDUAL_COLUMNS_RULES) {
                    colorFormat = computeCellColorFormat(row, c.column.getName(), value, cf);
                } else if (coloring.scheme == ColoringDefinition.TableColoringScheme.COLORING_GROUPS) {
                    ColoringGroup coloringGroup = columnNameToColoringGroups.get(c.column.getName());
                    if (coloringGroup != null && (
                        coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.RULES
                        || coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.COLOR_SCALE)) {
                        // A column targeted by its own group reads a cached format if one exists,
                        // but stores its result only when the group's scope is
                        // ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN.
                        if (coloringGroup.isBasedOnTargetedColumn(c.column.getName())) {
                            if (cachedBasedOnAnotherColumnColorFormats.containsKey(coloringGroup)) {
                                colorFormat = cachedBasedOnAnotherColumnColorFormats.get(coloringGroup);
                            } else {
                                colorFormat = computeCellColorFormat(row, c.column.getName(), value, cf, coloringGroup);
                                if (coloringGroup.scope == ColoringDefinition.ColoringGroupScope.ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN) {
                                    cachedBasedOnAnotherColumnColorFormats.put(coloringGroup, colorFormat);
                                }
                            }
                        } else if (coloringGroup.isBasedOnAnotherColumn(c.column.getName())) {
                            if (cachedBasedOnAnotherColumnColorFormats.containsKey(coloringGroup)) {
                                colorFormat = cachedBasedOnAnotherColumnColorFormats.get(coloringGroup);
                            } else {
                                colorFormat = computeCellColorFormat(
                                    row,
                                    coloringGroup.basedOnColumnName,
                                    row.get(cf.getColumn(coloringGroup.basedOnColumnName)),
                                    cf,
                                    coloringGroup);
                                cachedBasedOnAnotherColumnColorFormats.put(coloringGroup, colorFormat);
                            }
                        }
                    }
                }
            }
            // Null and empty values create no cell, unless a background color needs an empty cell
            // to carry it.
            if (value != null && !value.isEmpty()) {
                Cell cell = r.createCell(colIndex);
                // With NEW_ROW, a 70,000 character value keeps 32,767 characters here and queues
                // the remaining 37,233 for the continuation rows below.
                if (value.length() > MAX_CELL_TEXT_LENGTH) {
                    if (cellOverflowStrategy == CellOverflowStrategy.NEW_ROW) {
                        overflowValues.put(colIndex, value.substring(MAX_CELL_TEXT_LENGTH));
                        value = value.substring(0, MAX_CELL_TEXT_LENGTH);
                    } else if (cellOverflowStrategy == CellOverflowStrategy.TRIM) {
                        value = value.substring(0, MAX_CELL_TEXT_LENGTH);
                    } else {
                        String errorMsg = String.format("Excel files cannot contain cells"
                                + " with more than %d characters"
                                + " but this dataset contains a %d characters value."
                                + " Select a different \"Cell overflow strategy\" to export"
                                + " this dataset as an Excel file",
                            MAX_CELL_TEXT_LENGTH,
                            value.length());
                        throw new ApplicativeException("Excel file format limitation", errorMsg);
                    }
                }
                // Numeric columns fall back to text when NumberUtils rejects the value; any
                // exception while writing a cell throws unless the strategy is IGNORE, in which
                // case the cell is left as it is and only a warning is logged.
                try {
                    if (c.temporal) {
                        setCellValueAsDate(cell, value, colorFormat, c.dateOnly);
                    } else if (c.numeric && NumberUtils.isNumber(value)) {
                        setCellValueAsDouble(cell, value, colorFormat);
                    } else {
                        cell.setCellValue(value);
                        setCellStyle(cell, colorFormat);
                    }
                } catch (Exception e) {
                    if (invalidCellStrategy != InvalidCellStrategy.IGNORE) {
                        String errorMsg = "This dataset contains a value that cannot be written as an Excel cell: "
                            + value
                            + " Select a different \"Invalid cell strategy\" to export this dataset as an Excel file";
                        throw new ApplicativeException("Invalid Excel cell", errorMsg);
                    } else {
                        logger.warn("Could not export value " + value + ". Cell will be empty", e);
                    }
                }
                // Width statistics use the possibly shortened value, and footer() turns them into
                // column widths.
                c.maxChars = Math.max(c.maxChars, value.length());
                c.totalChars += value.length();
            } else if (colorFormat != null && colorFormat.backgroundColor != null && colorFormat.backgroundColor.getRGB() != null) {
                // value is null but there is a color, we need to create an empty Cell because in Excel colors are
                // applied to Cells, not to Rows or Columns
                setCellStyle(r.createCell(colIndex), colorFormat);
            }

            if (coloring != null && coloring.scheme == ColoringDefinition.TableColoringScheme.COLORING_GROUPS) {
                // do not propagate the colorFormat from other ColoringGroups (if any) into the subsequent Columns
                // of a ColoringGroups-based coloring scheme
                colorFormat = null;
            }
        }
        // Progress is logged when the row index within the current sheet is a multiple of 5000.
        if (rownum % 5000 == 0) {
            logger.info("Written " + rownum + " lines");
        }

        // Each pass writes one more row of leftover text; the 37,233 characters queued above
        // become a row of 32,767 and then a row of 4,466, after which the map is empty.
        while (!overflowValues.isEmpty()) {
            r = newRow();
            // If the TRIM row limit is reached here, the rest of the leftover text is dropped.
            if (r == null) {
                return;
            }

            // Continuation cells are created for every column, but only columns with leftover text
            // get a value; these values are plain text with no style or color.
            for (int colIndex = 0; colIndex < headerColumns.size(); colIndex++) {
                HeaderColumn c = headerColumns.get(colIndex);
                Cell cell = r.createCell(colIndex);
                String value = overflowValues.remove(colIndex);
                if (value != null && !value.isEmpty()) {
                    if (value.length() > MAX_CELL_TEXT_LENGTH) {
                        String strippedValue = value.substring(0, MAX_CELL_TEXT_LENGTH);
                        String overflowValue = value.substring(MAX_CELL_TEXT_LENGTH);
                        overflowValues.put(colIndex, overflowValue);
                        value = strippedValue;
                    }
                    cell.setCellValue(value);
                    c.maxChars = Math.max(c.maxChars, value.length());
                    c.totalChars += value.length();
                }
            }
            if (rownum % 5000 == 0) {
                logger.info("Written " + rownum + " lines");
            }
        }
    }

    private void initializeSheet() {
        // Resetting rownum first means the header row is created at index 0, so newRow() cannot
        // hit the overflow branch again from here.
        rownum = 0;
        // Sheets are numbered from one more than the number that already exist, so the first call
        // asks for name number 1.
        sh = wb.createSheet(computeSheetName(1 + wb.getNumberOfSheets()));
        sh.setDisplayZeros(true);

        // Bold white text on a fixed RGB fill, centered, is used only for header cells.
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());

        XSSFCellStyle columnHeaderStyle = (XSSFCellStyle) wb.createCellStyle();
        columnHeaderStyle.setFont(font);
        columnHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
        columnHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        columnHeaderStyle.setFillForegroundColor(new XSSFColor(new Color(42, 177, 172), new DefaultIndexedColorMap()));

        com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Row r = newRow();
        if (r != null) {
            int colnum = 0;
            for (HeaderColumn c : headerColumns) {
                Cell cell = r.createCell(colnum);
                cell.setCellValue(c.column.getName());
                cell.setCellStyle(columnHeaderStyle);
                // Per-column width statistics restart at the header text length for each new
                // sheet.
                c.totalChars = c.maxChars = c.column.getName().length();
                colnum++;
            }
        }
    }

    /**
     * With outputSheetName "Data" the sheets are named "Data", "Data2", "Data3"; with a blank name
     * they are "Sheet1", "Sheet2".
     */
    private @NonNull String computeSheetName(int sheetIndex) {
        if (StringUtils.isNotBlank(outputSheetName)) {
            return sheetIndex == 1 ? outputSheetName : outputSheetName + sheetIndex;
        } else {
            return "Sheet" + sheetIndex;
        }
    }

    /**
     * At the limit, TRIM returns null, NEW_SHEET opens a sheet with its own header row and creates
     * the data row at index 1, and any other strategy throws.
     */
    private com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Row newRow() {
        if (rownum >= MAX_ROWS) {
            switch (rowOverflowStrategy) {
                case TRIM:
                    return null;
                case NEW_SHEET:
                    logger.warn("Written " + rownum + " lines which is above the limit for an Excel sheet. Creating a new sheet.");
                    initializeSheet();
                    break;
                default:
                    String errorMsg = String.format("Excel files cannot contain more than %d rows per sheet"
                            + " but this dataset export has more rows than this limit."
                            + " Select a different \"Row overflow strategy\""
                            + " to export this dataset as an Excel file.",
                        MAX_ROWS);
                    throw new ApplicativeException("Excel file format limitation", errorMsg);
            }
        }
        SXSSFRow row = sh.createRow(rownum);
        rownum++;
        return row;
    }

    /**
     * Whole values such as 42.0 get the "0" integer format, while 4.5 keeps the default number
     * display; a parse failure (NumberFormatException is an IllegalArgumentException) records a
     * warning and writes the text instead.
     */
    private void setCellValueAsDouble(Cell cell, String value, ColorFormat colorFormat) {
        try {
            final double d = Double.parseDouble(value);
            cell.setCellValue(d);
            if (DoubleMath.isMathematicalInteger(d)) {
                setCellStyle(cell, colorFormat, DataType.INTEGER);
            } else {
                setCellStyle(cell, colorFormat);
            }
        } catch (IllegalArgumentException e) {
            warningsContext.addWarning(WarningType.OUTPUT_DATA_BAD_DOUBLE, value + " is not a valid number", logger);
            cell.setCellValue(value);
            setCellStyle(cell, colorFormat);
        }
    }

    /**
     * Cutoff below which values are written as text instead of Excel dates.
     */
    private static final ReadableInstant JAN_1_1900 = new DateTime(1900, 1, 1, 0, 0, DateTimeZone.UTC);

    /**
     * The parsed instant is converted to UTC, and toLocalDateTime().toDate() builds a Date with
     * those same fields in the JVM default zone, so the cell shows the UTC wall-clock time;
     * unparseable values record a warning and are written as text.
     */
    private void setCellValueAsDate(Cell cell, String value, ColorFormat colorFormat, boolean dateOnly) {
        try {
            DateTime dateTime = dkuFormulaUtils.asDate(value).toDateTime(DateTimeZone.UTC);
            if (dateTime.isBefore(JAN_1_1900)) {
                // Dates before Jan 1, 1900 are not written as Excel dates:
                // as a fallback we put the raw value in the Excel cell
                cell.setCellValue(value);
                setCellStyle(cell, colorFormat);
            } else {
                Date date = dateTime.toLocalDateTime().toDate();
                cell.setCellValue(date);
                setCellStyle(cell, colorFormat, dateOnly? DataType.DATEONLY : DataType.DATE);
            }
        } catch (IllegalArgumentException e) {
            warningsContext.addWarning(WarningType.OUTPUT_DATA_BAD_DATE, value + " is not a valid date", logger);
            cell.setCellValue(value);
            setCellStyle(cell, colorFormat);
        }
    }

    /**
     * Widths come from the statistics of the last sheet only, and are applied to that sheet.
     */
    @Override
    public void footer(ColumnFactory cf, OutputStream os) throws IOException {
        int ci = 0;
        for (HeaderColumn c : headerColumns) {
            // rownum includes the header row; for example a total of 300 characters with rownum 9
            // gives ceil(300 / 10) = 30.
            long avgChars = (long) Math.ceil((double) c.totalChars / (rownum + 1));
            long maxChars = Math.min(c.maxChars, 45);

            assert avgChars > 0;

            int ncharsToShow;
            // Columns whose longest value (capped at 45) is more than twice the average get the
            // midpoint: max 40 and average 10 give (40 + 10) / 2 = 25; max 45 and average 30 keep
            // 45.
            if ((double) maxChars / avgChars > 2) {
                ncharsToShow = (int) ((maxChars + avgChars) / 2);
            } else {
                ncharsToShow = (int) maxChars;
            }
            ncharsToShow = Math.max(ncharsToShow, c.column.getName().length());
            // POI column widths are in 1/256ths of a character, so 27 chars becomes 6912. A sheet
            // column holds at most 255 characters.
            sh.setColumnWidth(ci++, Math.min(ncharsToShow, 255) * 256);
        }
        logger.debug("Write excel footer");
        // Without a password the package goes straight to the stream; dispose() then deletes the
        // streaming workbook's temporary files.
        if (StringUtils.isBlank(password)) {
            wb.write(os);
            wb.dispose();
        } else {
            // With a password the xlsx package is written through a standard-mode encryptor into a
            // POIFS container, which is then written to the stream; any failure is rethrown as an
            // IOException.
            try (POIFSFileSystem fs = new POIFSFileSystem()) {
                EncryptionInfo info = new EncryptionInfo(EncryptionMode.standard);
                Encryptor encryptor = info.getEncryptor();
                encryptor.confirmPassword(password);

                // Closing the encrypted data stream at the end of this block finishes the
                // encrypted package before the container is written out.
                try (OutputStream encryptedOutputStream = encryptor.getDataStream(fs)) {
                    wb.write(encryptedOutputStream);
                    wb.dispose();
                }
                fs.writeFilesystem(os);
            } catch (Exception e) {
                throw new IOException("Unable to save password-protected Excel file. Try again without a password.", e);
            }
        }
        logger.debug("Done writing excel footer");
    }

    @Override
    public void cancel(OutputStream os) throws Exception {
        try {
            wb.dispose();
        } catch (Exception e) {
            logger.error("Unable to close workbook", e);
        }
    }

    @Override
    public void setWarningsContext(WarningsContext warningsContext) {
        this.warningsContext = warningsContext;
    }


    /**
     * One entry per output column: the column to read from each row, type flags chosen in
     * header(), and the longest and total character counts used by footer().
     */
    private static class HeaderColumn {
        int totalChars;
        int maxChars;
        Column column;
        boolean numeric;
        boolean temporal;
        boolean dateOnly;

        HeaderColumn(Column column, boolean numeric, boolean temporal, boolean dateOnly) {
            this.column = column;
            this.numeric = numeric;
            this.temporal = temporal;
            this.dateOnly = dateOnly;
        }
    }

    private void setCellStyle(Cell cell, @Nullable ColorFormat colorFormat) {
        setCellStyle(cell, colorFormat, null);
    }

    /**
     * When both arguments are null the cell keeps the workbook's default style.
     */
    private void setCellStyle(Cell cell, @Nullable ColorFormat colorFormat, @Nullable DataType dataType) {
        if (dataType != null || colorFormat != null) {
            cell.setCellStyle(cellStyle(dataType, colorFormat));
        }
    }

    /**
     * Decodes the coloring's color strings into XSSFColor for the shared coloring helper.
     */
    private static class ColorFormat extends TableColoringHelper.ColorFormat<XSSFColor> {
        /**
         * Accepts rgb(r, g, b) and rgba(r, g, b, a) with optional spaces; channels must be
         * unsigned integers and alpha digits or dots.
         */
        private static final Pattern RGBA_PATTERN = Pattern.compile(
            "rgba?\\(\\s*(?<red>[0-9]+)\\s*,\\s*(?<green>[0-9]+)\\s*,\\s*(?<blue>[0-9]+)\\s*(,\\s*(?<alpha>[0-9.]+)\\s*)?\\)");

        public ColorFormat(String textColor, String backgroundColor) {
            super(decodeColor(textColor), decodeColor(backgroundColor));
        }

        /**
         * Hex strings starting with "#" or "0x" go through Color.decode; other strings must match
         * the rgb/rgba pattern, and blank or non-matching input gives null.
         */
        private static XSSFColor decodeColor(String textColor) {
            try {
                if (!StringUtils.isNotBlank(textColor)) {
                    return null;
                } else if (textColor.startsWith("#") || textColor.startsWith("0x")) {
                    return new XSSFColor(Color.decode(textColor), new DefaultIndexedColorMap());
                } else {
                    // handle the case of rgb/rgba colours
                    Matcher matcher = RGBA_PATTERN.matcher(textColor);
                    if (!matcher.matches()) return null;

                    int r = Integer.parseInt(matcher.group("red"));
                    int g = Integer.parseInt(matcher.group("green"));
                    int b = Integer.parseInt(matcher.group("blue"));
                    String alpha = matcher.group("alpha");
                    // Blends with white: rgba(0, 0, 255, 0.5) gives r = g = 255 - round(127.5) =
                    // 127 and b = 255.
                    if (alpha != null && !"1".equals(alpha)) {
                        // we pre-compose the alpha channel with white background
                        double p = Double.parseDouble(alpha);
                        r = 255 - (int)Math.round(p * (255 - r));
                        g = 255 - (int)Math.round(p * (255 - g));
                        b = 255 - (int)Math.round(p * (255 - b));
                    }
                    return new XSSFColor(new Color(r, g, b), new DefaultIndexedColorMap());
                }
            } catch (RuntimeException e) {
                // just log and return null -> colors not applied to the cell
                logger.error("Unable to decode color: " + textColor, e);
            }

            return null;
        }
    }

    /**
     * Used for the single-column and individual-column schemes, which need no coloring group,
     * service or table.
     */
    private ColorFormat computeCellColorFormat(
        Row row,
        String columnName,
        String value,
        ColumnFactory cf
    ) {
        return (ColorFormat) TableColoringHelper.computeCellColorFormat(
            row,
            columnName,
            value,
            cf,
            coloring,
            colorFormatFactory,
            null,
            null,
            null
        );
    }

    /**
     * Used for coloring groups, passing the group plus the coloring service and in-memory table to
     * the helper.
     */
    private ColorFormat computeCellColorFormat(
        Row row,
        String columnName,
        String value,
        ColumnFactory cf,
        ColoringGroup coloringGroup
    ) {
        return (ColorFormat) TableColoringHelper.computeCellColorFormat(
            row,
            columnName,
            value,
            cf,
            coloring,
            colorFormatFactory,
            coloringGroup,
            coloringService,
            this.table
        );
    }

    /** Cell data formats; styles are cached per data type and color to keep their number low */
    private enum DataType {
        INTEGER,
        DATE,
        DATEONLY
    }

    /**
     * Cache key for cellStyles; data types compare by identity and color formats through their
     * equals(), so a null spec part matches only another null.
     */
    private static class CellStyleSpec {
        private final DataType dataType;
        private final ColorFormat colorFormat;

        public CellStyleSpec(DataType dataType, ColorFormat colorFormat) {
            this.dataType = dataType;
            this.colorFormat = colorFormat;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CellStyleSpec that = (CellStyleSpec) o;
            return dataType == that.dataType &&
                    Objects.equals(colorFormat, that.colorFormat);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, colorFormat);
        }
    }

    /**
     * On a cache miss a new style gets the data format for its type, a solid fill for a background
     * color and a new font for a text color; each is created once per distinct spec.
     */
    private CellStyle cellStyle(@Nullable DataType dataType, @Nullable ColorFormat colorFormat) {
        CellStyleSpec spec = new CellStyleSpec(dataType, colorFormat);
        XSSFCellStyle style = cellStyles.get(spec);
        if (style == null) {
            style = (XSSFCellStyle) wb.createCellStyle();
            if (spec.dataType != null) {
                switch (spec.dataType) {
                    case INTEGER:
                        style.setDataFormat(wb.createDataFormat().getFormat("0"));
                        break;
                    case DATE:
                        style.setDataFormat(wb.createDataFormat().getFormat("yyyy-MM-dd HH:mm:ss.000"));
                        break;
                    case DATEONLY:
                        style.setDataFormat(wb.createDataFormat().getFormat("yyyy-MM-dd"));
                        break;
                    default:
                        break;
                }
            }
            if (spec.colorFormat != null) {
                if (spec.colorFormat.backgroundColor != null) {
                    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    style.setFillForegroundColor(spec.colorFormat.backgroundColor);
                }
                if (spec.colorFormat.textColor != null) {
                    XSSFFont font = (XSSFFont) wb.createFont();
                    font.setColor(spec.colorFormat.textColor);
                    style.setFont(font);
                }
            }
            cellStyles.put(spec, style);
        }
        return style;
    }

    /**
     * All messages of this class, including the progress and overflow warnings, go to the
     * "dku.output.excel" logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.output.excel");
}
