package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.ArchiveCapableFormatExtractor;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.stream.LineReader;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.BoundedBufferedLineReader;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.BOMInputStream;
import com.google.common.annotations.VisibleForTesting;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CSVFormatExtractor extends ArchiveCapableFormatExtractor {

    public static final String TYPE = "csv";

    public static class CSVFormatMeta extends FormatMeta<CSVFormatExtractor, CSVFormatConfig> {

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getLabel() {
            return translate("DATASET_FORMAT_TYPE.CSV.LABEL", "Separated values (CSV, TSV, ...)");
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_VARIABLE_COLUMNS;
        }

        @Override
        public ParamDesc[] getParams() {
            return new ParamDesc[] {
                ParamDesc.advancedSelect("style", translate("DATASET_FORMAT_TYPE.CSV.PARAMS.QUOTING_STYLE.LABEL", "Quoting style"),
                        translate("DATASET_FORMAT_TYPE.CSV.PARAMS.QUOTING_STYLE.DESCRIPTION", "How quoting and escaping is handled"),
                        new String[] {"excel","unix", "escape_only_no_quote", "no_escape_no_quote"},
                        new String[] {"Excel style","Unix style", "Escaping only", "No escaping nor quoting"}),
                new ParamDesc("separator", "char")
                        .withLabel(translate("DATASET_FORMAT_TYPE.CSV.PARAMS.SEPARATOR.LABEL", "Separator"))
                        .withTooltip(translate("DATASET_FORMAT_TYPE.CSV.PARAMS.SEPARATOR.DESCRIPTION", "Can be a single character, or a Unicode escape sequence like \\u0001")),
                new ParamDesc("quoteChar", "char").withMandatory(false).withCanBeEmpty(true)
                        .withLabel(translate("DATASET_FORMAT_TYPE.CSV.PARAMS.QUOTING_CHARACTER.LABEL", "Quoting character"))
                        .withTooltip(translate("DATASET_FORMAT_TYPE.CSV.PARAMS.QUOTING_CHARACTER.DESCRIPTION", "Character to enclose cells containing the separator. Can be a single character, or a Unicode escape sequence like \\u0001")),
                new ParamDesc("escapeChar", "char").withMandatory(false).withCanBeEmpty(true)
                        .withLabel(translate("DATASET_FORMAT_TYPE.CSV.PARAMS.ESCAPE_CHARACTER.LABEL", "Escape character"))
                        .withTooltip(translate("DATASET_FORMAT_TYPE.CSV.PARAMS.ESCAPE_CHARACTER.DESCRIPTION", "Character to escape special characters in cells. Can be a single character, or a Unicode escape sequence like \\u0001")),
                ParamDesc.intP("skipRowsBeforeHeader", translate("DATASET_FORMAT_TYPE.CSV.PARAMS.SKIP_FIRST_LINES","Skip first lines"), null),
                ParamDesc.booleanP("parseHeaderRow", translate("DATASET_FORMAT_TYPE.CSV.PARAMS.PARSE_NEXT_LINE_AS_HEADER","Parse next line as column headers"), null),
                ParamDesc.intP("skipRowsAfterHeader", translate("DATASET_FORMAT_TYPE.CSV.PARAMS.SKIP_NEXT_LINES","Skip next lines"), null),
                new ParamDesc("charset", "charset")
                        .withMandatory(false)
                        .withLabel(translate("DATASET_FORMAT_TYPE.CSV.PARAMS.CHARSET","Charset"))
                        .withTooltip("Ex: utf-8, utf-16, windows-1252"),
                ParamDesc.simpleSelect("arrayMapFormat", translate("DATASET_FORMAT_TYPE.CSV.PARAMS.ARRAY_MAP_FORMAT.LABEL","arrayMapFormat"),
                                       translate("DATASET_FORMAT_TYPE.CSV.PARAMS.ARRAY_MAP_FORMAT.DESCRIPTION","Format for map and array inside a column"),
                                       "json", "delimited", "hive"),
                new ParamDesc("arrayItemSeparator", "char").withMandatory(false),
                new ParamDesc("mapKeySeparator", "char").withMandatory(false),
                ParamDesc.simpleSelect("dateSerializationFormat",
                                       translate("DATASET_FORMAT_TYPE.CSV.PARAMS.DATE_SERIALIZATION_FORMAT.LABEL","Date serialization format"),
                                       "", "ISO", "HIVE", "ISO_FORCED_UTC")
                        .withDefaultValue("ISO"),
                FormatFactory.getStandardCompressionMethods(translationService,lang),
                ParamDesc.advancedSelect("readDataTypeMismatchBehavior",
                                    translate("DATASET_FORMAT_TYPE.CSV.PARAMS.BAD_DATA_TYPE_BEHAVIOUR.READ.LABEL", "Bad data type behavior (read)"),
                                    translate("DATASET_FORMAT_TYPE.CSV.PARAMS.BAD_DATA_TYPE_BEHAVIOUR.READ.DESCRIPTION", "How to react when reading data and a value not matching the storage type is  encountered"),
                                    StorageTypeVerifier.DataTypeMismatchBehavior.valueNames(),
                                    StorageTypeVerifier.DataTypeMismatchBehavior.labels(translationService, lang)),
                ParamDesc.advancedSelect("writeDataTypeMismatchBehavior",
                                    translate("DATASET_FORMAT_TYPE.CSV.PARAMS.BAD_DATA_TYPE_BEHAVIOUR.WRITE.LABEL", "Bad data type behavior (write)"),
                                    translate("DATASET_FORMAT_TYPE.CSV.PARAMS.BAD_DATA_TYPE_BEHAVIOUR.WRITE.DESCRIPTION", "How to react when writing data and a value not matching the storage type is  encountered"),
                                    StorageTypeVerifier.DataTypeMismatchBehavior.valueNames(),
                                    StorageTypeVerifier.DataTypeMismatchBehavior.labels(translationService, lang)),
                ParamDesc.booleanP("normalizeBooleans",
                                   translate("DATASET_FORMAT_TYPE.CSV.PARAMS.NORMALIZE_BOOLEANS.LABEL","Normalize booleans"),
                                   translate("DATASET_FORMAT_TYPE.CSV.PARAMS.NORMALIZE_BOOLEANS.DESCRIPTION","Normalize all possible boolean values (0, 1, yes, no, ...) to 'true' and 'false'")),
                ParamDesc.booleanP("normalizeDoubles",
                                   translate("DATASET_FORMAT_TYPE.CSV.PARAMS.NORMALIZE_FLOATS.LABEL","Normalize floats & doubles"),
                                   translate("DATASET_FORMAT_TYPE.CSV.PARAMS.NORMALIZE_FLOATS.DESCRIPTION","Normalize floating point values (force '42' to '42.0')")),
                ParamDesc.advancedSelect("readAdditionalColumnsBehavior",
                                         translate("DATASET_FORMAT_TYPE.CSV.PARAMS.READ_ADDITIONAL_COLUMNS_BEHAVIOUR.LABEL", "Add. columns behavior (read)"),
                                         translate("DATASET_FORMAT_TYPE.CSV.PARAMS.READ_ADDITIONAL_COLUMNS_BEHAVIOUR.DESCRIPTION", "How to react when reading data and additional columns are encountered"),
                                         new String[] {
                                             "INSERT_IN_DATA_SILENT",
                                             "INSERT_IN_DATA_WARNING",
                                             "DISCARD_SILENT",
                                             "DISCARD_WARNING",
                                             "ERROR"},
                                         new String[] {
                                             translate("DATASET_FORMAT_TYPE.CSV.PARAMS.READ_ADDITIONAL_COLUMNS_BEHAVIOUR.INSERT_IN_DATA_SILENT", "Insert in data (silent)"),
                                             translate("DATASET_FORMAT_TYPE.CSV.PARAMS.READ_ADDITIONAL_COLUMNS_BEHAVIOUR.INSERT_IN_DATA_WARNING", "Insert in data (and warn)"),
                                             translate("DATASET_FORMAT_TYPE.CSV.PARAMS.READ_ADDITIONAL_COLUMNS_BEHAVIOUR.DISCARD_SILENT", "Discard (silent)"),
                                             translate("DATASET_FORMAT_TYPE.CSV.PARAMS.READ_ADDITIONAL_COLUMNS_BEHAVIOUR.DISCARD_WARNING", "Discard (and warn)"),
                                             translate("DATASET_FORMAT_TYPE.CSV.PARAMS.READ_ADDITIONAL_COLUMNS_BEHAVIOUR.ERROR", "Error")}),
                ParamDesc.advancedSelect("fileReadFailureBehavior",
                                         translate("DATASET_FORMAT_TYPE.CSV.PARAMS.FILE_READ_FAILURE_BEHAVIOUR.LABEL", "File read failure behavior"),
                                         translate("DATASET_FORMAT_TYPE.CSV.PARAMS.FILE_READ_FAILURE_BEHAVIOUR.DESCRIPTION", "How to react when reading data fails for the whole file"),
                                         new String[] {
                                             "FAIL",
                                             "WARN_AND_CONTINUE",
                                             },
                                         new String[] {
                                             translate("DATASET_FORMAT_TYPE.CSV.PARAMS.FILE_READ_FAILURE_BEHAVIOUR.FAIL", "Fail"),
                                             translate("DATASET_FORMAT_TYPE.CSV.PARAMS.FILE_READ_FAILURE_BEHAVIOUR.WARN_AND_CONTINUE", "Emit a warning and continue with the next file (if any)"),
                                         }
                ),
                ParamDesc.intP("maxRowChars",
                               translate("DATASET_FORMAT_TYPE.CSV.PARAMS.MAX_ROW_CHARS.LABEL","Maximum characters per row"),
                               translate("DATASET_FORMAT_TYPE.CSV.PARAMS.MAX_ROW_CHARS.DESCRIPTION","Will fail if row length exceeds this value. 0 means no limit."))
                    .withCanBeEmpty(true).withMandatory(false).withMaxI(Integer.MAX_VALUE)
                
            };
        }
        @Override
        public Class<? extends FormatParams> paramsClass() {
            return CSVFormatConfig.class;
        }

        @Override
        public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
            return new CSVFormatExtractor((CSVFormatConfig) params);
        }
        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params)  {
            return new CSVOutputFormatter((CSVFormatConfig) params);
        }
    }

    public final static CSVFormatMeta META = new CSVFormatMeta();

    private static com.daltetra.dip.utils.DKULogger logger = com.daltetra.dip.utils.DKULogger.getLogger("dku.format.csv");


    private final CSVFormatConfig conf;

    /* Lazy-created upon first stream */
    private CSVDeserializer deserializer;

    private final StorageTypeVerifier storageTypeVerifier;

    private int cellsCharWarnThreshold;

    public CSVFormatExtractor(CSVFormatConfig conf) {
        if (conf.style == null || conf.getSeparatorStr() == null) {
            throw new IllegalArgumentException("Missing parameters for CSV");
        }
        this.conf = conf;
        if (Boolean.TRUE.equals(conf.skipVerifyOnRead)) {
            this.storageTypeVerifier = null;
        } else {
            this.storageTypeVerifier = new StorageTypeVerifier();
        }
        if (DKUApp.isConfigured())
            cellsCharWarnThreshold = DKUApp.getParams().getIntParam("dku.input.formats.csv.cellCharsWarnThreshold", 500000);
        else
            cellsCharWarnThreshold = 500000;
    }

    @Override
    protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput out, ColumnFactory cf, RowFactory rf, ArchiveCapableObserver observer) throws Exception {
        InputStream is = isn.getInputStream();
        if (deserializer == null) {
            assert warnContext != null;
            deserializer = new CSVDeserializer(conf, warnContext, rc);
        }
        if (StringUtils.isUtf8(conf.charset)) {
            is = new BOMInputStream(is);
        }

        BoundedBufferedLineReader bufferedReader = new BoundedBufferedLineReader(new InputStreamReader(is, conf.charset), conf.getMaxRowChars());
        CSVParser parser = null;
        switch (conf.style) {
            case ESCAPE_ONLY_NO_QUOTE:
                parser = new EscapingOnlyCSVParser(bufferedReader, conf);
                break;
            case EXCEL:
                parser = new RFC4180CSVParser(bufferedReader, conf);
                break;
            case UNIX:
                // The UNIX-style parser reads directly from a non-buffered reader
                parser = new UNIXStyleCSVParser(new InputStreamReader(is, conf.charset), conf);
                break;
            case NO_ESCAPE_NO_QUOTE:
                parser = new NoEscapeNoQuoteCSVParser(bufferedReader, conf.getSeparatorChar(), conf.getMaxRowChars());
                break;
        }
        try {
            try {
                return doExtractStream(isn, parser, out, cf, rf, observer);
            } catch (EOFException e) {
                if (ExceptionUtils.hasCauseWithMessage(e, "Unexpected end of ZLIB input stream")) {
                    throw new CodedIOException(DatasetCodes.ERR_DATASET_TRUNCATED_COMPRESSED_DATA, "Failed to read file " + isn.getFilename(), e);
                } else {
                    throw new IOException("Failed to read file " + isn.getFilename(), e);
                }
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
                throw e;
            } catch (IOException e) {
                throw new IOException("Failed to read file " + isn.getFilename(), e);
            }
        } catch (IOException e) {
            switch (conf.fileReadFailureBehavior) {
                case FAIL:
                    throw e;
                case WARN_AND_CONTINUE:
                    warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_DATA, ExceptionUtils.getMessageWithCauses(e), logger);
                    return true;
            }
            throw new Error("unreachable");
        }
    }


    public boolean doExtractStream(InputStreamWithContextInfo isn, LineReader rd, ProcessorOutput out, ColumnFactory cf, RowFactory rf, ArchiveCapableObserver observer) throws Exception {
        CSVParser parser = null;
        switch (conf.style) {
            case ESCAPE_ONLY_NO_QUOTE:
                parser = new EscapingOnlyCSVParser(rd, conf);
                break;
            case EXCEL:
                parser = new RFC4180CSVParser(rd, conf);
                break;
            case UNIX:
                throw new IllegalArgumentException("Unix CSV format not supported for complex input formats");
            case NO_ESCAPE_NO_QUOTE:
                parser = new NoEscapeNoQuoteCSVParser(rd, conf.getSeparatorChar(), conf.getMaxRowChars());
                break;
        }
        return doExtractStream(isn, parser, out, cf, rf, observer);
    }


    protected boolean doExtractStream(InputStreamWithContextInfo isn, CSVParser parser, ProcessorOutput out, ColumnFactory cf, RowFactory rf, ArchiveCapableObserver observer) throws Exception {

        int expectedColumnCount = schema == null ? 0 : schema.getColumns().size();
        setExpectedColumnCount(parser, expectedColumnCount);

		List<Column> columns = new ArrayList<>(expectedColumnCount);
		if (schema != null) {
		    for (SchemaColumn col : schema.getColumns()) {
                columns.add(cf.column(col.getName()));
            }
        }

        // Lines read from the file so far
        long fileLines = 0;
        // Current position in the output
        long emittedLines = 0;
        long nintern = 0;

        List<String> line = new ArrayList<>(expectedColumnCount);
        while(parser.next(line)) {
            rc.setLine(fileLines + 1);
            if (!observer.checkLimit(emittedLines)) return false;
            if (fileLines < conf.skipRowsBeforeHeader) {
                // NOOP
            } else if (fileLines == conf.skipRowsBeforeHeader && conf.parseHeaderRow) {
                List<String> columnNamesFromHeader = fixDuplicateColumnNames(extractColumnNamesFromHeader(line));
                int colIdx = 0;
                for(String ch : columnNamesFromHeader) {
                    if (columns.size() <= colIdx) {

                        if (schema == null) {
                            columns.add(cf.column(ch));
                        } else if (colIdx < schema.getColumns().size()) {
                            columns.add(cf.column(ch));
                        } else if (colIdx >= schema.getColumns().size()) {
                            switch (conf.readAdditionalColumnsBehavior) {
                                case DISCARD_SILENT:
                                    break;
                                case DISCARD_WARNING:
                                    warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_EXTRA_COLUMNS, rc.describe() + "Unexpected column found in header:" + ch, logger);
                                    break;
                                case ERROR:
                                    throw ErrorContext.iae(rc.describe() + "Unexpected column found in header: " + ch);
                                case INSERT_IN_DATA_SILENT:
                                    columns.add(cf.column(ch));
                                    break;
                                case INSERT_IN_DATA_WARNING:
                                    warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_EXTRA_COLUMNS, rc.describe() + "Unexpected column found in header:" + ch, logger);
                                    columns.add(cf.column(ch));
                                    break;
                            }
                        }

                        cf.column(ch);
                    }
                    colIdx++;
                }
                setExpectedColumnCount(parser, columns.size());
            } else if (fileLines < conf.skipRowsBeforeHeader + conf.skipRowsAfterHeader + (conf.parseHeaderRow ? 1 : 0)) {
                // NOOP
            } else {
                if (columns.size() > 0 && line.size() > columns.size()) {
                    switch (conf.readAdditionalColumnsBehavior) {
                        case DISCARD_SILENT:
                            break;
                        case DISCARD_WARNING:
                        case INSERT_IN_DATA_WARNING:
                            warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_EXTRA_COLUMNS, rc.describe() + "Unexpected extra columns (expected=" + columns.size() + " read=" + line.size() + ")", logger);
                            break;
                        case ERROR:    
                            throw ErrorContext.iae(rc.describe() + "Unexpected column found in line: (expected=" + columns.size() + " read=" + line.size() + ")");
                        case INSERT_IN_DATA_SILENT:
                            break;
                        
                    }
                }

                if (line.size() > columns.size()) {
                    boolean shouldAdd = schema == null ||
                        conf.readAdditionalColumnsBehavior == CSVFormatConfig.ReadAdditionalColumnsBehavior.INSERT_IN_DATA_SILENT ||
                        conf.readAdditionalColumnsBehavior == CSVFormatConfig.ReadAdditionalColumnsBehavior.INSERT_IN_DATA_WARNING;

                    if (shouldAdd) {
                        for (int i = columns.size(); i < line.size(); i++) {
                            String name = null;
                            if (getSchema() != null && getSchema().getColumns().size() > i) {
                                name = getSchema().getColumns().get(i).getName();
                            } else {
                                name = "col_" + i;
                            }
                            Column cd = cf.column(name);
                            columns.add(cd);
                        }
                        setExpectedColumnCount(parser, columns.size());
                    }
                }

                Row r = rf.row();
                if(isn != null) {
                	isn.fillRowContext(r.getRowContext());
                	r.getRowContext().sourceRecord = emittedLines + 1;
                }
                for (int i = 0; i < line.size() && i < columns.size(); i++) {
                    String s = line.get(i).trim();

                    if (cellsCharWarnThreshold > 0 && s.length() > cellsCharWarnThreshold) {
                        warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_VERY_LONG, "Unusually large column (quoting issue ?) : >>>>>>" + s.substring(0, Math.min(cellsCharWarnThreshold, 500)) + "<<<<<<", logger);
                    }

                    boolean nullString = false;
                    if (s.equals("null")) {
                        s = "null";
                        nullString = true;
                        nintern++;
                    } else if (s.equals("NULL")) {
                        s = "NULL";
                        nullString = true;
                        nintern++;
                    } else if (s.equals("\\N")) {
                        s = "\\N";
                        nullString = true;
                        nintern++;
                    } else if (s.equals("true")) {
                        s = "true";
                        nintern++;
                    } else if (s.equals("false")) {
                        s = "false";
                        nintern++;
                    } else if (s.equals("Y")) {
                        s = "Y";
                        nintern++;
                    } else if (s.equals("N")) {
                        s = "N";
                        nintern++;
                    } else if (s.equals("0")) {
                        s = "0";
                        nintern++;
                    }

                    if (!nullString && schema != null && i < schema.getColumns().size()) {
                        SchemaColumn sc = schema.getColumns().get(i);
                        if (!sc.getType().isPrimitive()) {
                            s = deserializer.parseComplex(s, sc);
                        } else {
                            if (sc.getType() == Type.DATE) {
                                s = deserializer.parseDate(s, sc);
                            } else if (sc.getType() == Type.BOOLEAN) {
                                s = deserializer.parseBoolean(s, sc);
                            } else if (sc.getType() == Type.FLOAT || sc.getType() == Type.DOUBLE) {
                                s = deserializer.parseDouble(s, sc);
                            }
                        }
                    }
                    if (schema != null && i < schema.getColumns().size() && storageTypeVerifier != null) {
                        s = storageTypeVerifier.verify(s, schema.getColumns().get(i), conf.readDataTypeMismatchBehavior, warnContext, rc);
                    }

                    r.put(columns.get(i), s);
                }
                emittedLines ++;
                out.emitRow(r);
            }
            fileLines++;

            if (emittedLines % 500 == 0) {
                observer.onInterval(emittedLines);
            }
            if (emittedLines > 0 && emittedLines % 100000 == 0) {
                Runtime runtime = Runtime.getRuntime();
                double p = (double) runtime.totalMemory() / (double) runtime.maxMemory() * 100.0;

                logger.info("CSV Emitted " + emittedLines + " lines from file, " + columns.size() + " columns - interned: " + nintern + " MEM: " + p +"%");
            }
        }
        observer.onEnd(emittedLines);
        return true;
    }

    private static void setExpectedColumnCount(CSVParser parser, int expectedColumnCount) {
        if (parser instanceof UNIXStyleCSVParser) {
            ((UNIXStyleCSVParser) parser).setExpectedColumnCount(expectedColumnCount);
        }
    }

    @VisibleForTesting
    static List<String> fixDuplicateColumnNames(List<String> columnNames) {
		Set<String> result = new LinkedHashSet<>();

		Map<String, Integer> originalNamesIndexes = columnNames.stream()
				.collect(Collectors.toMap(colName -> colName, colName -> 2, (first, second) -> first));

		for (String originalColumnName : columnNames) {
			String columnName = originalColumnName;
			int index = originalNamesIndexes.get(originalColumnName);

            while (result.contains(columnName)) {
				columnName = originalColumnName + "_" + index++;
				while (originalNamesIndexes.containsKey(columnName)) {
					columnName = originalColumnName + "_" + index++;
				}
			}
			originalNamesIndexes.put(originalColumnName, index);

            result.add(columnName);
        }
		return new ArrayList<>(result);
	}

    private List<String> extractColumnNamesFromHeader(List<String> line) {
        List<String> result = new ArrayList<>();
        for(int i = 0; i < line.size(); i++){
            String header = line.get(i);
            header = org.apache.commons.lang.StringUtils.defaultIfBlank(header, "").trim();
            if (i == 0 && header.startsWith("#")) {
                header = header.substring(1);
            }
            if (schema != null && i < schema.getColumns().size()) {
                header = schema.getColumns().get(i).getName();
            } else if (header.isEmpty()) {
                header = "col_" + i;
            }
            result.add(header);
        }
    	return result;
    }
}
