package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.input.formats.CompressibleFormatParams;
import com.daltetra.dip.utils.Params;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.beans.Transient;
import java.io.Serializable;
import java.util.List;

public class CSVFormatConfig extends CompressibleFormatParams implements Serializable {
    private static final long serialVersionUID = -1L;

    public static CSVFormatConfig getStandardTabUNIXFormat() {
        CSVFormatConfig ret = new CSVFormatConfig();
        ret.style = CSVStyle.UNIX;
        ret.separator = "\t";
        ret.quoteChar = "\"";
        ret.escapeChar = "\\";
        ret.parseHeaderRow = false;
        return ret;
    }

    public static CSVFormatConfig getStandardTabExcelFormat() {
        CSVFormatConfig ret = new CSVFormatConfig();
        ret.style = CSVStyle.EXCEL;
        ret.separator = "\t";
        ret.quoteChar = "\"";
        ret.parseHeaderRow = false;
        return ret;
    }

    public enum CSVStyle {
        UNIX("unix"),
        EXCEL("excel"),
        ESCAPE_ONLY_NO_QUOTE("escape_only_no_quote"),
        NO_ESCAPE_NO_QUOTE("no_escape_no_quote");

        private String name;

        public String toString() {
            return name;
        }

        private CSVStyle(String name) {
            this.name = name;
        }
    }

    public enum DateSerializationFormat {
        ISO,
        ISO_STRICT,
        ISO_FORCED_UTC,
        HIVE
    }

    public static final int DEFAULT_MAX_ROW_CHARS = 100_000_000;
    public static final int DEFAULT_CELL_CHARS_WARN_THRESHOLD = 500_000;

    public String charset = "utf8";
    public CSVStyle style;

    private String separator;

    private String quoteChar = "\"";

    private String escapeChar = "\\";

    private Integer maxRowChars = null;

    public String arrayItemSeparator;

    public String mapKeySeparator;

    public DateSerializationFormat dateSerializationFormat = DateSerializationFormat.ISO;

    public enum CSVComplexTypeSerialization {
        hive,
        delimited,
        json
    }

    public CSVComplexTypeSerialization arrayMapFormat = CSVComplexTypeSerialization.json;

    public List<String> hiveSeparators = Lists.newArrayList("\u0002","\u0003","\u0004","\u0005","\u0006","\u0007","\u0008");

    public int skipRowsBeforeHeader;
    public boolean parseHeaderRow;
    public int skipRowsAfterHeader;

    // Hint from auto-detection only
    public int probableNumberOfRecords;

    public boolean normalizeBooleans;
    public boolean normalizeDoubles = true;

    public Boolean skipVerifyOnRead;
    public Boolean skipVerifyOnWrite;

    public enum ReadAdditionalColumnsBehavior {
        INSERT_IN_DATA_SILENT,
        INSERT_IN_DATA_WARNING,
        DISCARD_SILENT,
        DISCARD_WARNING,
        ERROR;
    }

    public enum ReadMissingColumnsBehavior {
        DISCARD_SILENT,
        DISCARD_WARNING,
        ERROR;
    }

    public ReadAdditionalColumnsBehavior readAdditionalColumnsBehavior = ReadAdditionalColumnsBehavior.INSERT_IN_DATA_WARNING;
    public ReadMissingColumnsBehavior readMissingColumnsBehavior = ReadMissingColumnsBehavior.DISCARD_SILENT;
    public StorageTypeVerifier.DataTypeMismatchBehavior readDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.DISCARD_WARNING;
    public StorageTypeVerifier.DataTypeMismatchBehavior writeDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.DISCARD_WARNING;

    public enum FileReadFailureBehavior {
        FAIL,
        WARN_AND_CONTINUE
    }
    public FileReadFailureBehavior fileReadFailureBehavior = FileReadFailureBehavior.FAIL;

    public void setSeparatorStr(String separator) {
        this.separator = separator;
    }

    public void setEscapeStr(String s) {
        this.escapeChar = s;
    }

    public void setQuoteStr(String s) {
        this.quoteChar = s;
    }

    @Transient
    public String getSeparatorStr() {
        return separator;
    }

    @Transient
    public char getSeparatorChar() {
        Preconditions.checkNotNull(separator, "separator is not specified");
        return Params.getAsChar(separator);
    }

    @Transient
    public char getQuoteChar() {
        Preconditions.checkNotNull(quoteChar, "quoteChar is not specified");
        return Params.getAsChar(quoteChar);
    }

    @Transient
    public char getEscapeChar() {
        Preconditions.checkNotNull(escapeChar, "escapeChar is not specified");
        return Params.getAsChar(escapeChar);
    }

    @Transient
    public char getArrayItemSeparatorChar() {
        Preconditions.checkNotNull(arrayItemSeparator, "arrayItemSeparator is not specified");
        return Params.getAsChar(arrayItemSeparator);
    }

    @Transient
    public char getMapKeySeparatorChar() {
        Preconditions.checkNotNull(mapKeySeparator, "mapKeySeparator is not specified");
        return Params.getAsChar(mapKeySeparator);
    }

    public Integer getMaxRowChars() {
        return maxRowChars;
    }

    public void setMaxRowChars(int maxRowChars) {
        this.maxRowChars = maxRowChars;
    }
}
