/*
 * Reads Excel workbooks from input streams and turns selected sheets into dataset rows, and
 * supplies the matching output formatter. Config holds the user settings, and META builds the
 * extractor or formatter from a copy of Config whose password has been decrypted. The constructor
 * turns the sheet selection into indices, names, a compiled pattern or 1-based ranges.
 * doExtractStream then, for each chosen sheet, takes column names from a header row, from the
 * schema by position, or as generated placeholders, and emits one row per data row. Optional
 * extras are a leading sheet-name column and an "_iso" column after each date cell.
 * preTreatBeforeSchemaComparison adds or drops the leading schema column when the sheet-name
 * option has been switched on or off.
 */
package com.daltetra.dip.formats.excel;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.KeyValueList;
import com.daltetra.dip.coremodel.ParamsWithEncryptedFields;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.formats.FormatConfigException;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.formats.IFormatConfig;
import com.daltetra.dip.formats.excel.model.ExcelWorkbook;
import com.daltetra.dip.formats.excel.model.range.ExcelRange;
import com.daltetra.dip.formats.excel.model.range.SheetBasedExcelRange;
import com.daltetra.dip.input.formats.ArchiveCapableFormatExtractor;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.formats.SchemaTweakingExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.util.PoiUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.com.google.common.collect.BoundType;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.com.google.common.collect.Range;
import com.daltetra.dss.shadelib.com.google.common.collect.Streams;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.InputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

/**
 * Extractor for one Excel configuration. The sheet selection is parsed once in the constructor and
 * reused for every stream, while the column list and name generator are rebuilt for each sheet.
 */
public class ExcelFormatExtractor extends ArchiveCapableFormatExtractor implements SchemaTweakingExtractor {


    /**
     * Name of the sheet-name column when the schema's first column is not reused for it.
     * calculateSheetsNameColumnName derives a unique variant of it when other columns already
     * exist.
     */
    public static final String SHEETS_COLUMN_DEFAULT = "Sheet Name";
    /**
     * Accepts "lower-upper" with optional spaces and either side empty. For example " 2 - 5 "
     * gives lower "2" and upper "5", and "-3" gives an empty lower and upper "3". A lone "-" also
     * matches, so parseTrueSheetRange has to reject it separately.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("^\\s*(?<lower>\\d*)\\s*-\\s*(?<upper>\\d*)\\s*$");

    /**
     * Picks which Config field drives sheet choice: NAMES reads sheets, PATTERN reads
     * sheetPattern, RANGES reads sheetRanges, and ALL reads none of them.
     */
    public static enum SheetSelectionMode implements Labelled {
        NAMES {
            @Override public String getLabel() {return "Sheet names";}
        }, PATTERN {
            @Override public String getLabel() {return "Sheet regexp pattern";}
        }, RANGES {
            @Override public String getLabel() {return "Sheet ranges";}
        }, ALL {
            @Override public String getLabel() {return "All sheets";}
        }

    }

    /**
     * This and the two enums below are only handed to ExcelOutputFormatter by META.buildFormatter.
     * The extraction code here never reads them.
     */
    public static enum CellOverflowStrategy {
        ERROR, TRIM, NEW_ROW
    }

    public static enum RowOverflowStrategy {
        ERROR, TRIM, NEW_SHEET
    }

    public static enum InvalidCellStrategy {
        ERROR, IGNORE
    }

    /**
     * Typed view of a few keys from the free-form custom property list, handed to
     * ExcelFilesAnalyzer.readWorkbook.
     */
    public static class CustomProperties {
        public static final String XLSX_STREAMING = "xlsx.streaming";
        public static final String XLSX_STREAMING_STRING_TABLE = "xlsx.streaming.sst";
        public static final String XLS_IGNORE_RECORD_LIMIT = "xls.ignoreRecordLimit";

        /**
         * Boxed types so that an absent key (null, empty Optional) stays distinct from an explicit
         * false.
         */
        private Boolean xlsxReadStreaming;
        private String xlsxStreamingSharedStringTable;
        private Boolean xlsIgnoreRecordLimit;

        public CustomProperties() {
        }

        /**
         * Values are trimmed first. Boolean.parseBoolean returns true only for "true" in any case,
         * so a present key with any other text, such as "yes", becomes false rather than absent.
         */
        public CustomProperties(KeyValueList<String, String> customProperties) {
            this.xlsxReadStreaming = KeyValueList.getOptional(customProperties, XLSX_STREAMING).map(String::trim)
                    .map(Boolean::parseBoolean).orElse(null);
            this.xlsxStreamingSharedStringTable = KeyValueList.getOptional(customProperties, XLSX_STREAMING_STRING_TABLE)
                    .map(String::trim).orElse(null);
            this.xlsIgnoreRecordLimit = KeyValueList.getOptional(customProperties, XLS_IGNORE_RECORD_LIMIT)
                    .map(String::trim)
                    .map(Boolean::parseBoolean).orElse(null);
        }

        public Optional<Boolean> getXlsxReadStreaming() {
            return Optional.ofNullable(xlsxReadStreaming);
        }

        public Optional<String> getXlsxStreamingSharedStringTable() {
            return Optional.ofNullable(xlsxStreamingSharedStringTable);
        }

        public Optional<Boolean> getXlsIgnoreRecordLimit() {
            return Optional.ofNullable(xlsIgnoreRecordLimit);
        }

    }

    /**
     * Format parameters, serialised through their public fields. The password may be held
     * encrypted and is decrypted only on copies made by META.
     */
    public static class Config implements FormatParams, ParamsWithEncryptedFields, IFormatConfig  {
        public String password;
        public boolean preserveNumberFormatting;
        public boolean parseDatesToISO;
        public String assumedTz;
        public int skipRowsBeforeHeader;
        public boolean parseHeaderRow;
        public int skipRowsAfterHeader;
        public boolean sheetsToColumn;
        /**
         * When set, the extractor constructor refuses a null password.
         */
        public boolean passwordRequired;

        public Config() {
        }

        /**
         * Shallow copy. Assigning the customProperties reference means the copy shares the same
         * list object, which is enough because only the password is replaced after copying.
         */
        public Config(Config that) {
            this.password = that.password;
            this.preserveNumberFormatting = that.preserveNumberFormatting;
            this.parseDatesToISO          = that.parseDatesToISO;
            this.assumedTz                = that.assumedTz;
            this.skipRowsBeforeHeader     = that.skipRowsBeforeHeader;
            this.parseHeaderRow           = that.parseHeaderRow;
            this.skipRowsAfterHeader      = that.skipRowsAfterHeader;
            this.sheetsToColumn           = that.sheetsToColumn;
            this.passwordRequired         = that.passwordRequired;
            this.rowOverflowStrategy      = that.rowOverflowStrategy;
            this.cellOverflowStrategy     = that.cellOverflowStrategy;
            this.invalidCellStrategy      = that.invalidCellStrategy;
            this.outputSheetName          = that.outputSheetName;
            this.applyColoring            = that.applyColoring;
            this.sheetsToColumnOld        = that.sheetsToColumnOld;
            this.sheetSelectionMode       = that.sheetSelectionMode;
            this.sheets                   = that.sheets;
            this.sheetPattern             = that.sheetPattern;
            this.sheetRanges              = that.sheetRanges;
            this.cellRange                = that.cellRange;
            this.customProperties         = that.customProperties;
        }

        /**
         * Defaults for writing: overflowing rows go to a new sheet, while overflowing or invalid
         * cells raise errors.
         */
        public RowOverflowStrategy rowOverflowStrategy = RowOverflowStrategy.NEW_SHEET;
        public CellOverflowStrategy cellOverflowStrategy = CellOverflowStrategy.ERROR;
        public InvalidCellStrategy invalidCellStrategy = InvalidCellStrategy.ERROR;
        public String outputSheetName;
        public boolean applyColoring = false;

        /**
         * Earlier value of sheetsToColumn, or null when none is known. The three methods below
         * compare it with the current value.
         */
        @JSON.FileTransient
        public Boolean sheetsToColumnOld;

        @Override
        public boolean getApplyColoring() {return applyColoring;}


        /**
         * Switched from false to true gives addSheetsColumn. Switched from true to false gives
         * removeSheetsColumn. When sheetsToColumn is on and the old value is null or true, the
         * schema's first column is taken to already be the sheet column. For example, old=null and
         * new=true selects the reuse case only.
         */
        public boolean addSheetsColumn() {return sheetsToColumnOld != null && !sheetsToColumnOld && sheetsToColumn;}
        public boolean removeSheetsColumn() {return sheetsToColumnOld != null && sheetsToColumnOld && !sheetsToColumn;}
        public boolean useExistingFirstColumnForSheets() {return (sheetsToColumnOld == null || sheetsToColumnOld) && sheetsToColumn;}

        /**
         * The default of NAMES with no sheets text is resolved in the constructor through the "0"
         * default handed to Params.getFromCSVIntList.
         */
        public SheetSelectionMode sheetSelectionMode = SheetSelectionMode.NAMES;
        /**
         * For NAMES mode: either "*" followed by newline-separated sheet names, or comma-separated
         * zero-based sheet indices.
         */
        public String sheets;
        public String sheetPattern;
        /**
         * For RANGES mode: comma-separated 1-based indices or ranges such as "1,3-5,7-".
         */
        public String sheetRanges;
        /**
         * Excel-style range such as "A1:C3". When set, it overrides the row-skip settings in
         * doExtractStream.
         */
        public String cellRange;

        public KeyValueList<String, String> customProperties;

        @Override
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
            // Writes the result back into password. The secret context records this format's type
            // and the "Password" field name.
            password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).fileFormat(META.getType()).field("Password").build(), password);
        }

        @Override
        public void decryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
            // Same context as encryptFields, but built for decryption with hidden visibility.
            password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(authCtx).fileFormat(META.getType()).field("Password").build(), password);
        }

        @Override
        public boolean validate() throws FormatConfigException {
            if (cellRange != null) {
                try {
                    SheetBasedExcelRange.from(cellRange);
                } catch (IllegalArgumentException e) {
                    throw new FormatConfigException("Invalid cell range: " + e.getMessage());
                }
            }
            return true;
        }
    }


    /**
     * Registry entry for the "excel" type. build and buildFormatter both work on a decrypted copy,
     * so the params object passed in keeps its stored password value.
     */
    public static final FormatMeta<ExcelFormatExtractor, Config> META = new FormatMeta<ExcelFormatExtractor, Config>() {
        @Override
        public String getType() {return "excel";}
        @Override
        public String getLabel() {return "Excel";}
        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_VARIABLE_COLUMNS;
        }

        // Parameter descriptors with translated labels, falling back to the English text given in
        // each call.
        public ParamDesc[] getParams() {
            return new ParamDesc[] {
                    ParamDesc.intP("skipRowsBeforeHeader",translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.SKIP_FIRST_LINES.LABEL", "Skip first lines"), null),
                    ParamDesc.booleanP("parseHeaderRow", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.PARSE_NEXT_LINE_AS_HEADERS.LABEL", "Parse next line as column headers"), null),
                    ParamDesc.intP("skipRowsAfterHeader", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.SKIP_NEXT_LINES.LABEL", "Skip next lines"), null),
                    ParamDesc.booleanP("preserveNumberFormatting",translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.PRESERVE_NUMBERS_FORMATTING.LABEL", "Preserve numbers formatting"), null),
                    ParamDesc.booleanP("parseDatesToISO", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.PARSE_DATES_TO_ISO.LABEL", "Parse dates to ISO"),
                            translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.PARSE_DATES_TO_ISO.DESCRIPTION", "This option will generate new columns with the suffix \"_iso\". It is strongly advised not to rename the generated ISO columns of the dataset.")),
                    ParamDesc.timezone("assumedTz", translate("FORMATS.AlteryxDBFormatConfig.assumedTz", "Assumed time zone"), translate("FORMATS.AlteryxDBFormatConfig.assumedTz.TOOLTIP", "When reading Date or Date/Time fields as DSS datetime with tz, timezone to assign to this timezone-less data.")),
                    ParamDesc.booleanP("removeThousandsSeparators", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.REMOVE_THOUSANDS_SEPARATORS.LABEL", "Remove thousands separators"), null),
                    ParamDesc.booleanP("sheetsToColumn", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.SHEETS_TO_COLUMN.LABEL", "Add the sheet name as an output column"), null),
                    ParamDesc.password("password", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.PASSWORD.LABEL", "Password"), translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.PASSWORD.DESCRIPTION", "Password to decrypt the Excel file")),
                    ParamDesc.advancedSelect("sheetSelectionMode", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.SHEET_SELECTION_MODE.LABEL", "Sheet selection mode"), null, SheetSelectionMode.class),
                    ParamDesc.string("sheets", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.SHEETS.LABEL", "Sheet selection"), null),
                    ParamDesc.string("sheetPattern", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.SHEET_PATTERN.LABEL", "Sheet RegExp Pattern"), null),
                    ParamDesc.string("sheetRange", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.SHEET_RANGE.LABEL", "Sheet Ranges"), null),
                    ParamDesc.string("cellRange", translate("DATASET_FORMAT_TYPE.EXCEL.PARAMS.CELL_RANGE.LABEL", "Cell Range"), "Excel like range: 'A1:C3'. Note: filling this field will disable the Skip first and next lines options.")
            };
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return Config.class;
        }

        @Override
        public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
            Config c = (Config)params;
            Config decryptedConfig = new Config(c);
            decryptedConfig.decryptFields(authCtx, SpringUtils.getBean(PasswordEncryptionService.class));
            return new ExcelFormatExtractor(decryptedConfig);
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
            Config c = (Config) params;
            Config decryptedConfig = new Config(c);
            decryptedConfig.decryptFields(authCtx, SpringUtils.getBean(PasswordEncryptionService.class));
            return new ExcelOutputFormatter(decryptedConfig.rowOverflowStrategy,
                    decryptedConfig.cellOverflowStrategy, decryptedConfig.invalidCellStrategy,
                    decryptedConfig.outputSheetName, decryptedConfig.password);
        }
    };

    /**
     * Holds String names or Integer indices depending on how NAMES mode was parsed. It is null in
     * the other modes.
     */
    private List<?> sheets = null;
    /**
     * Set only in PATTERN mode.
     */
    private Pattern compiledSheetPattern = null;
    /**
     * Set only in RANGES mode, and non-empty once the constructor returns.
     */
    private List<Range<Integer>> sheetRangeList = null;

    private final Config config;
    /**
     * Zone used to interpret timezone-less Excel dates. With a blank assumedTz it is the JVM
     * default. An unrecognised ID yields GMT, as TimeZone.getTimeZone does.
     */
    private final ZoneId timezoneId;

    /**
     * Fails early on a missing POI setup, a missing required password, or the record-limit
     * property set to the empty string. It then parses the sheet selection for the configured
     * mode, so that bad selections fail here rather than while reading a stream.
     */
    public ExcelFormatExtractor(Config config) {
        Preconditions.checkState(PoiUtils.isInitialized(), "POI not initialized");
        if (config.passwordRequired && config.password == null) {
            throw new IllegalStateException("Password is required to read this Excel file");
        }
        if ("".equals(KeyValueList.get(config.customProperties, CustomProperties.XLS_IGNORE_RECORD_LIMIT))) {
            throw new IllegalStateException(String.format("This Excel file is corrupted or too large. If you trust it, set custom property %s to true or contact support to remove this protection.", CustomProperties.XLS_IGNORE_RECORD_LIMIT));
        }
        this.config = config;
        // Resolved once here and shared by value formatting and ISO date conversion.
        this.timezoneId = StringUtils.isBlank(config.assumedTz) ? TimeZone.getDefault().toZoneId() : TimeZone.getTimeZone(config.assumedTz).toZoneId();

        switch (config.sheetSelectionMode) {
            case NAMES:
                // "*Sales\nCosts" gives the names ["Sales", "Costs"]. Indices such as "0,2" are
                // zero-based and are used directly with getSheetAt later.
                if(this.config.sheets != null && this.config.sheets.startsWith("*")) {
                    //  matching names instead of indices
                    this.sheets = Lists.newArrayList(this.config.sheets.substring(1).split("\n"));
                } else{
                    // list of index
                    this.sheets = Params.getFromCSVIntList(this.config.sheets, "0", ",");
                }
                break;
            case PATTERN:
                // A null or empty pattern is rejected, and the pattern is compiled once so each
                // stream only runs find() against sheet names.
                if (Strings.isNullOrEmpty(this.config.sheetPattern)) {
                    throw new IllegalArgumentException("Sheet matching pattern is absent");
                }
                try {
                    this.compiledSheetPattern = Pattern.compile(this.config.sheetPattern);
                } catch (PatternSyntaxException e) {
                    throw new IllegalArgumentException("Sheet matching regex pattern is invalid: " + this.config.sheetPattern);
                }
                break;
            case RANGES:
                if (Strings.isNullOrEmpty(this.config.sheetRanges)) {
                    throw new IllegalArgumentException("Index/ranges list is absent");
                }
                // Pieces that are empty strings are dropped. ",," splits to nothing and therefore
                // hits the empty-list error below.
                this.sheetRangeList = parseSheetRanges(this.config.sheetRanges);
                if (sheetRangeList.isEmpty()) {
                    throw new IllegalArgumentException("Index/ranges list is empty: " + this.config.sheetRanges);
                }
                break;
            case ALL:
                break;
            default:
                // Not reached with the four current modes. An unknown mode would only be logged
                // here, and listSheetsToImport would then import no sheets.
                logger.warn(String.format("unknown sheet selection mode %s", this.config.sheetSelectionMode));

        }
    }

    /**
     * String.split discards trailing empty pieces, and middle empty pieces map to null and are
     * filtered out. For example, "1,,3" gives [1..1] and [3..3].
     */
    private static List<Range<Integer>> parseSheetRanges(final String sheetRanges) {
        String[] ranges = sheetRanges.split(",");
        return Arrays.stream(ranges)
                .map(ExcelFormatExtractor::parseSheetRange)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Single numbers must be at least 1 and become a one-element closed range, so "3" gives
     * [3..3]. Any text containing "-" goes to parseTrueSheetRange. "-2" is therefore read as "up
     * to 2", not as a negative index. Numbers too large for int raise NumberFormatException, which
     * is reported as unparsable.
     */
    private static Range<Integer> parseSheetRange(final String rangeString) {
        if (Strings.isNullOrEmpty(rangeString)) {
            return null;
        }
        try {
            if (rangeString.contains("-")) {
                return parseTrueSheetRange(rangeString);
            } else {
                int valueInt = Integer.parseInt(rangeString.trim());
                if (valueInt <= 0) {
                    throw new IllegalArgumentException("Sheet indices/ranges are not valid - 0 or negative value: " + rangeString);
                }
                return Range.closed(valueInt, valueInt);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Sheet indices/ranges are not parsable: " + rangeString);
        }
    }

    /**
     * Examples: "2-4" gives [2..4], "3-" gives [3..+∞) and "-2" gives (-∞..2]. Text such as "a-b"
     * fails the pattern, and " - " passes the pattern but ends with both bounds null.
     */
    private static Range<Integer> parseTrueSheetRange(String rangeString) throws NumberFormatException {
        Integer lowerInt = null;
        Integer upperInt = null;

        Matcher rangeMatcher = RANGE_PATTERN.matcher(rangeString);
        // The length check rejects a lone "-", which the pattern alone would accept with two empty
        // groups.
        if (!rangeMatcher.matches() || rangeString.length() <= 1) {
            throw new IllegalArgumentException("Sheet indices/ranges are invalid: " + rangeString);
        }

        String lower = rangeMatcher.group("lower");
        if (!lower.isEmpty()) {
            lowerInt = Integer.parseInt(lower);
        }
        String upper = rangeMatcher.group("upper");
        if (!upper.isEmpty()) {
            upperInt = Integer.parseInt(upper);
        }

        // Indices are 1-based, so 0 on either side is an error.
        if ((lowerInt != null && lowerInt == 0) || (upperInt != null && upperInt == 0)) {
            throw new IllegalArgumentException("Sheet indices/ranges are invalid - range containing 0: " + rangeString);
        }

        if (lowerInt != null && upperInt != null && lowerInt > upperInt) {
            throw new IllegalArgumentException("Sheet indices/ranges are invalid - range inverted: " + rangeString);
        }

        if (lowerInt == null && upperInt == null) {
            throw new IllegalArgumentException("Sheet indices/ranges are invalid: " + rangeString);
        }

        if (lowerInt == null) {
            return Range.upTo(upperInt, BoundType.CLOSED);
        }

        if (upperInt == null) {
            return Range.downTo(lowerInt, BoundType.CLOSED);
        }

        return Range.closed(lowerInt, upperInt);
    }

    @Override
    public void setLimit(ExtractionLimit limit) {
        // In case of multiple streams, a stream should not bother about the number of records from previous streaming -- it should just care about number of records of its own.
        this.limit = new ExtractionLimit(limit.maxRecords);
    }

    @Override
    protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput out,
                                      ColumnFactory cf, RowFactory rf, ArchiveCapableObserver observer) throws Exception {

        long streamRecords = 0;
        InputStream is = isn.getInputStream();
        if (logger.isInfoEnabled()) {
            // The logged config is a copy with the password masked.
            logger.info(String.format("Excel starting to process one stream: %s", JSON.log(redactedConfig())));
        }

        Column sheetNameCol = null;
        // Created before any header column so that moveAtStart places it first in the output.
        if (config.sheetsToColumn) {
            sheetNameCol = createSheetNamesColumnAtStart(cf);
        }

        SheetBasedExcelRange configRange = null;
        // Parsed on each call. validate has already checked that the text parses.
        if (this.config.cellRange != null) {
            configRange = SheetBasedExcelRange.from(config.cellRange);
        }
        // File column positions line up with this list, which leaves out the reused sheet column
        // and "_iso" columns.
        List<String> schemaColumnsForFileColumns = getSchemaColumnsForFileColumns();

        // try-with-resources closes the workbook on exceptions and on the early return false. In
        // that case observer.onEnd is not called.
        try (ExcelWorkbook wb = ExcelFilesAnalyzer.readWorkbook(is, this.config.password, new CustomProperties(this.config.customProperties))){

            for (ExcelWorkbook.Sheet sheet : listSheetsToImport(wb)) {
                // When no sub-range applies to this sheet, range is null and the skip settings
                // below are used instead.
                ExcelRange range = configRange != null ? configRange.getRange(sheet.getSheetName()) : null;

                // Header row & data rows

                List<Column> columns = new ArrayList<>();
                // Created per sheet, together with the column list, so name generation and column
                // positions start afresh for each sheet.
                StringTransmogrifier columnTransmogrifier = new StringTransmogrifier();

                int firstDataRow = 0;
                if (config.parseHeaderRow) {
                    firstDataRow = 1;
                }

                // Without a range, for example skipRowsBeforeHeader=2, skipRowsAfterHeader=1 and a
                // header row: the header is row 2, and firstDataRow is 1+1+2=4, so rows 0, 1 and 3
                // are skipped. Without a header row, firstDataRow is 3.
                int headerRowId;
                if (range != null) {
                    int firstRow = range.getFirstRow();
                    // A first row of -1 is treated as row 0. With a range the header is the
                    // range's first row and the skip settings are ignored.
                    if (firstRow == -1) {
                        firstRow = 0;
                    }
                    headerRowId = firstRow;
                    firstDataRow += firstRow;
                } else {
                    headerRowId = this.config.skipRowsBeforeHeader;
                    firstDataRow += this.config.skipRowsAfterHeader + this.config.skipRowsBeforeHeader;
                }

                for (ExcelWorkbook.Row excelRow : sheet) {
                    int excelRowIdx = excelRow.getRowNum();
                    // Rows before the header are only skipped here when a header is parsed.
                    // Otherwise the firstDataRow check below covers them.
                    if (config.parseHeaderRow && excelRowIdx < headerRowId) {
                        logger.trace(() -> String.format("Skipping row before header %d", excelRowIdx));
                        continue;
                    }
                    if (config.parseHeaderRow && excelRowIdx == headerRowId) {
                        // Replaces the column list. If the sheet has no row at headerRowId,
                        // columns stays empty and getValuesFromRow creates every column.
                        columns = getHeaderFromRow(excelRow, cf, sheetNameCol, columnTransmogrifier, schemaColumnsForFileColumns, range);
                        continue;
                    }

                    if (excelRowIdx < firstDataRow) {
                        logger.trace(() -> String.format("Skipping row before data %d", excelRowIdx));
                        continue;
                    }

                    if (range != null && !range.containsRow(excelRowIdx)) {
                        logger.trace(() -> String.format("Skipping row %d outside of range [%d:%d]", excelRowIdx,
                                range.getFirstRow(), range.getLastRow()));
                        continue;
                    }

                    // Checked before the row is built, so a reached limit stops without emitting
                    // an extra row.
                    if (!observer.checkLimit(streamRecords)) return false;

                    Row dipRow = getValuesFromRow(columns, excelRow, cf, rf, columnTransmogrifier, schemaColumnsForFileColumns, range);
                    if (sheetNameCol != null) dipRow.put(sheetNameCol, sheet.getSheetName());
                    isn.fillRowContext(dipRow.getRowContext());
                    // One-based position of the row within this stream, not within the sheet.
                    dipRow.getRowContext().sourceRecord = streamRecords + 1;
                    out.emitRow(dipRow);
                    streamRecords++;
                    // Progress is reported every 500 emitted rows.
                    if (streamRecords % 500 == 0) observer.onInterval(streamRecords);
                }
            }
        }
        observer.onEnd(streamRecords);
        return true;
    }

    /**
     * Uses the schema's first column name when that column is reused for sheets, otherwise the
     * default name. A clash with a header name is handled later in getHeaderFromRow.
     */
    private Column createSheetNamesColumnAtStart(ColumnFactory cf) {
        String sheetsColumnName = SHEETS_COLUMN_DEFAULT;
        if (this.schema != null && !this.schema.getColumns().isEmpty() && config.useExistingFirstColumnForSheets()) {
            SchemaColumn firstColumn = this.schema.getColumns().get(0);
            if (firstColumn != null) {
                sheetsColumnName = firstColumn.getName();
            }
        }
        Column sheetNameCol = cf.column(sheetsColumnName);
        cf.moveAtStart(sheetsColumnName);
        return sheetNameCol;
    }

    /**
     * Fills the next position with the schema name at that index if there is one, otherwise with
     * "col_" plus the position. For example, with two schema names and three existing columns the
     * new column is named from "col_3" through the transmogrifier.
     */
    private void addColumnForAbsentHeading(List<Column> columns, ColumnFactory cf, List<String> schemaColumns, StringTransmogrifier columnTransmogrifier) {
        if (columns.size() < schemaColumns.size()) {
            columns.add(cf.column(schemaColumns.get(columns.size())));
        } else {
            columns.add(cf.column(columnTransmogrifier.transmogrify("col_" + columns.size())));
        }
    }

    /**
     * Builds the sheet's column list from one row, placing each header cell at its output
     * position. Skipped positions and blank cells become placeholder columns.
     */
    private List<Column> getHeaderFromRow(ExcelWorkbook.Row excelRow,
                                          ColumnFactory cf, Column sheetNamesColumn,
                                          StringTransmogrifier columnTransmogrifier, List<String> schemaColumns, ExcelRange range) {
        List<Column> columns = new ArrayList<>();
        logger.debug(String.format("Parsing header row: %d", excelRow.getRowNum()));
        for (ExcelWorkbook.Cell excelCell : excelRow) {
            if (range != null && !range.containsColumn(excelCell.getColumnIndex())) {
                logger.trace(() -> String.format("Skipping header cell (%d, %d)", excelCell.getRowIndex(), excelCell.getColumnIndex()));
                continue;
            }
            // No schema column is passed, so header text is read without a type hint.
            String cellValue = getCellValue(excelCell, null);
            int colIndex = excelCell.getColumnIndex();
            if (range != null) {
                colIndex = toOutputColIdx(range, colIndex);
            }
            // For example, when the first header cell is in column C (index 2), two placeholder
            // columns are added for indices 0 and 1 first.
            if (columns.size() < colIndex) {
                int gapSize = colIndex - columns.size();
                while (columns.size() < colIndex) {
                    addColumnForAbsentHeading(columns, cf, schemaColumns, columnTransmogrifier);
                }
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("%d columns added for gap before header row from index 0 to %d", gapSize, excelCell.getColumnIndex()));
                }
            }

            if (StringUtils.isBlank(cellValue)) {
                addColumnForAbsentHeading(columns, cf, schemaColumns, columnTransmogrifier);
            } else {
                cellValue = cellValue.trim(); // trimming header names
                // A schema name at the same position that differs from the header text is used in
                // place of the header, which keeps column names from the schema.
                if (colIndex < schemaColumns.size()) {
                    if (!schemaColumns.get(colIndex).equals(cellValue) && !schemaColumns.get(colIndex).endsWith("_iso")) {
                        columns.add(cf.column(schemaColumns.get(colIndex)));
                        continue;
                    }
                }
                String colNameToInsert = columnTransmogrifier.transmogrify(cellValue);
                // When a header produces the sheet column's name, the sheet column is renamed with
                // a further transmogrify call on its own name, and the header keeps the name.
                if (sheetNamesColumn != null && colNameToInsert.equals(sheetNamesColumn.getName())) {
                    String newSheetColumnName = columnTransmogrifier.transmogrify(sheetNamesColumn.getName());
                    sheetNamesColumn.setName(newSheetColumnName);
                }
                columns.add(cf.column(colNameToInsert));
            }
        }
        return columns;
    }

    /**
     * Example: with the sheet column reused and the schema [Sheet Name, a, a_iso, b], the result
     * is [a, b]. Index 0 and generated ISO columns have no counterpart in the file.
     */
    private List<String> getSchemaColumnsForFileColumns() {
        List<String> schemaColumns = new ArrayList<>();
        if (this.schema != null) {
            for (int i = 0; i < this.schema.getColumns().size(); i++) {
                if (i == 0 && config.useExistingFirstColumnForSheets()) continue;
                SchemaColumn col = this.schema.getColumns().get(i);
                if (!col.getName().endsWith("_iso")) {
                    schemaColumns.add(col.getName());
                }
            }
        }
        return schemaColumns;
    }

    /**
     * Every existing column name is fed to a fresh transmogrifier before the default name, so the
     * default is checked against all of them.
     */
    private static String calculateSheetsNameColumnName(Schema schema) {
        if (schema != null) {
            // Unique name for the new sheets column, given the existing columns
            StringTransmogrifier sheetColumnTransmogrifier = new StringTransmogrifier();
            for (SchemaColumn col : schema.getColumns()) {
                sheetColumnTransmogrifier.transmogrify(col.getName());
            }
            return sheetColumnTransmogrifier.transmogrify(ExcelFormatExtractor.SHEETS_COLUMN_DEFAULT);
        } else {
            return ExcelFormatExtractor.SHEETS_COLUMN_DEFAULT;
        }
    }

    /**
     * Returns a row holding the cells that fall in the range, each under its output column. The
     * shared columns list is extended in place when a cell lies beyond it. A row outside the range
     * comes back empty.
     */
    private Row getValuesFromRow(List<Column> columns, ExcelWorkbook.Row excelRow,
                                 ColumnFactory cf, RowFactory rf,
                                 StringTransmogrifier columnTransmogrifier, List<String> schemaColumns, ExcelRange range) {
        Row dipRow = rf.row();
        if (range != null && !range.containsRow(excelRow.getRowNum())) {
            logger.trace(() -> String.format("Skipping whole row number %d because because no range includes it", excelRow.getRowNum()));
            return dipRow;
        }
        for (ExcelWorkbook.Cell excelCell : excelRow) {
            if (range != null && !range.containsColumn(excelCell.getColumnIndex())) {
                logger.trace(() -> String.format("Skipping cell (%d, %d) because cell does not exist in range", excelCell.getRowIndex(), excelCell.getColumnIndex()));
                continue;
            }
            if (range != null && !range.containsCell(excelCell.getRowIndex(), excelCell.getColumnIndex())) {
                logger.trace(() -> String.format("Skipping cell (%d, %d) outside of range", excelCell.getRowIndex(), excelCell.getColumnIndex()));
                continue;
            }
            int colIndex = excelCell.getColumnIndex();
            if (range != null) {
                colIndex = toOutputColIdx(range, colIndex);
            }
            // For example, 2 known columns and a cell at output index 4 give gapSize 3, which adds
            // indices 2, 3 and 4. When the index is already known, gapSize is zero or less and
            // nothing is added.
            int gapSize = colIndex - columns.size() + 1;
            for (int i = 0; i < gapSize; i++) {
                addColumnForAbsentHeading(columns, cf, schemaColumns, columnTransmogrifier);
            }
            logger.trace(() -> String.format("%d columns added to fill the gap when parsing cell (%d, %d)",
                    gapSize, excelCell.getRowIndex(), excelCell.getColumnIndex()));

            Column dipCol = columns.get(colIndex);
            // The schema column, looked up by name, gives the type hint used to format the value.
            SchemaColumn sc = this.schema == null ? null : this.schema.getColumn(dipCol.getName());
            String dipVal = getCellValue(excelCell, sc);
            // Null values are left out of the row rather than stored.
            if (dipVal != null)  dipRow.put(dipCol, dipVal);
            if (config.parseDatesToISO && excelCell.cellContainsDate()) {
                // The ISO column is placed right after its source column, and
                // getSchemaColumnsForFileColumns drops such "_iso" names so they do not shift file
                // positions.
                Column isoCol = cf.columnAfter(dipCol.getName(), dipCol.getName() + "_iso");
                dipRow.put(isoCol, excelCell.getFormattedValueAsDateISO(timezoneId));
            }
        }
        return dipRow;
    }

    /**
     * Compute column index in the output DSS dataset based on column index in the original sheet that are shifted by
     * use of Excel range.
     * @param range Excel range
     * @param sourceSheetColIdx Column index in the original sheet
     * @return Column index to be saved in output DSS dataset
     */
    private int toOutputColIdx(ExcelRange range, int sourceSheetColIdx) {
        // With a sub-range covering all columns, sheet indices are kept. Otherwise the index is
        // shifted by the first column and by getColumnGapFromStart. For example, with first column
        // C (2) and a gap of 0, sheet column D (3) becomes output column 1.
        if (range.hasSubRangeContainingAllColumns()) {
            return sourceSheetColIdx;
        }
        int columnGap = range.getColumnGapFromStart(sourceSheetColIdx);
        int outputColIdx = sourceSheetColIdx;
        outputColIdx -= range.getFirstColumn();
        outputColIdx -= columnGap;
        return outputColIdx;
    }

    private String getCellValue(ExcelWorkbook.Cell cell, SchemaColumn sc) {
        // A null cell gives null, which getValuesFromRow leaves unstored.
        if (cell == null) return null;

        Type dssType = sc == null ? null : sc.getType();
        return cell.getFormattedValue(dssType, timezoneId, config.preserveNumberFormatting);
    }

    /**
     * Returns the sheets for the configured mode. PATTERN and ALL keep workbook order, RANGES
     * gives ascending index order, and NAMES keeps the order of the user's list.
     */
    private List<ExcelWorkbook.Sheet> listSheetsToImport(ExcelWorkbook wb) {
        switch (config.sheetSelectionMode) {
            case NAMES:
                return listSheetsForNamesMode(wb);
            case PATTERN:
                if (compiledSheetPattern != null) {
                    // find() matches anywhere in the name, so "Sales" selects "Q1 Sales". Anchors
                    // are needed for an exact match.
                    return Streams.stream(wb)
                            .filter(sheet -> compiledSheetPattern.matcher(sheet.getSheetName()).find())
                            .collect(Collectors.toList());
                } else {
                    return Collections.emptyList();
                }
            case RANGES:
                return listSheetsForRanges(wb);
            case ALL:
                return Streams.stream(wb).collect(Collectors.toList());
            default:
                logger.error(String.format("Unknown sheet selection mode %s - no sheets will be included", config.sheetSelectionMode));
                return Collections.emptyList();
        }
    }

    /**
     * Ranges are 1-based and clamped to [1, number of sheets], then shifted to zero-based indices.
     * The TreeSet removes overlaps and sorts them. With 4 sheets, "3-,1-2" gives {2,3} and {0,1},
     * so all four sheets in order. "6-" gives start 5 and end 3, which selects nothing.
     */
    private List<ExcelWorkbook.Sheet> listSheetsForRanges(ExcelWorkbook wb) {
        if (sheetRangeList == null) {
            return Collections.emptyList();
        }
        final Set<Integer> sortedSheetsIndexSet = new TreeSet<>();
        for (Range<Integer> range : sheetRangeList) {
            int lowerBound = range.hasLowerBound() && range.lowerEndpoint() > 0 ? range.lowerEndpoint() : 1;
            int upperBound = range.hasUpperBound() && range.upperEndpoint() <= wb.getNumberOfSheets() ? range.upperEndpoint() : wb.getNumberOfSheets();
            int start = lowerBound - 1;
            int end = upperBound - 1;
            for (int i = start; i <= end; i++) {
                sortedSheetsIndexSet.add(i);
            }
        }

        return sortedSheetsIndexSet.stream()
                .map(wb::getSheetAt)
                .collect(Collectors.toList());
    }

    /**
     * Missing names and out-of-range indices are logged and skipped. Entries are not
     * de-duplicated, so a sheet listed twice is imported twice.
     */
    private List<ExcelWorkbook.Sheet> listSheetsForNamesMode(ExcelWorkbook wb) {
        List<ExcelWorkbook.Sheet> sheetsSelected = new ArrayList<>();
        if (sheets == null) {
            logger.warn("Sheets variable unexpectedly null");
            return sheetsSelected;
        }
        for (Object item : sheets) {
            if (item instanceof String sheetName) {
                int sheetIndex = wb.getSheetIndex(sheetName);
                if (sheetIndex < 0) {
                    logger.warn(String.format("Unable to find sheet '%s'. Skipping it.", sheetName));
                } else {
                    sheetsSelected.add(wb.getSheet(sheetName));
                }
            } else if (item instanceof Integer) {
                int sheetIndex = (Integer)item;
                if (sheetIndex < 0 || sheetIndex >= wb.getNumberOfSheets()) {
                    logger.warn(String.format("Unable to find sheet at index '%d'. Skipping it.", sheetIndex));
                } else {
                    sheetsSelected.add(wb.getSheetAt(sheetIndex));
                }
            }
        }
        return sheetsSelected;
    }

    @Override
    public Schema preTreatBeforeSchemaComparison(Schema userModifiedSchema) {
        Schema schemaToReturn = userModifiedSchema;
        if (config.addSheetsColumn()) {
            String newSheetColumnName = calculateSheetsNameColumnName(userModifiedSchema);
            schemaToReturn = new Schema(userModifiedSchema);
            SchemaColumn sheetNamesColumn = new SchemaColumn(newSheetColumnName, Type.STRING);
            schemaToReturn.columns.add(0, sheetNamesColumn);
        }
        if (config.removeSheetsColumn()) {
            schemaToReturn = new Schema(userModifiedSchema);
            schemaToReturn.columns.remove(0);
        }
        return schemaToReturn;
    }

    private Config redactedConfig() {
        // The copy leaves out the password, and the mask is set only when a password exists, so a
        // null password stays null in logs.
        Config redactedConfig = JSON.deepCopyExcept(config, "password");
        if (config.password != null) {
            redactedConfig.password = "********";
        }
        return redactedConfig;
    }

    /**
     * Shared by all instances and used for progress, skipped-row traces and sheet selection
     * warnings.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.format.excel");
}
