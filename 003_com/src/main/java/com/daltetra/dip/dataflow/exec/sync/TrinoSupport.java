/*
 * Decides whether a file-based dataset can be exchanged with Trino directly, and if so describes
 * its file format as Trino table properties. setCompatible rejects partitionings that don't map to
 * folders and file-selection filters, then calls getCopyMode only for its checks. getCopyMode
 * turns a CSV, Parquet or ORC format configuration into a CopyMode, or throws
 * TrinoCloudFastpathImpossibleException with the reason. CopyMode.generateFormatOptions renders
 * that mode as a comma-separated key=value list with SQL-quoted values, and createTemporaryTable
 * picks the catalog and schema for a temporary table.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.TrinoConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class TrinoSupport {
    private final static DKULogger logger = DKULogger.getLogger("dku.recipes.sync.trino");

    /**
     * Unchecked exception carrying the reason the fast path can't be used. It extends
     * IllegalArgumentException, so handlers that catch that type also catch it.
     */
    public static class TrinoCloudFastpathImpossibleException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        TrinoCloudFastpathImpossibleException(String message) {
            super(message);
        }
    }

    /**
     * Checks that the Trino fast path can be used between this blob-like dataset and Trino,
     * or throws an exception explaining why it can't
     */
    public static void setCompatible(AuthCtx authCtx, Dataset blobLikeDS, Dataset trinoDS, RecipeEngineStatus status, boolean fromCloudToTrino)
            throws IOException, DKUSecurityException {

        // Only a partitioned scheme is checked; a null or unpartitioned scheme passes on to the
        // file-selection check.
        if (blobLikeDS.getPartitioningSchema() != null && blobLikeDS.getPartitioningSchema().isPartitioned()) {
            if (!FilePartitioner.isSchemeRepresentableAsFolder(blobLikeDS.getPartitioningSchema())) {
                throw new TrinoCloudFastpathImpossibleException("Partitions of the input dataset don't map to folders");
            }
        }
        AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig p = blobLikeDS.getParamsAs(AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig.class);

        if (p.filesSelectionRules.mode != FilesSelectionRules.Mode.ALL) {
            throw new TrinoCloudFastpathImpossibleException("Input dataset is filtering data files");
        }

        // The returned mode is discarded; the call is made only so that it throws when the format
        // can't be mapped.
        getCopyMode(blobLikeDS);
    }

    /**
     * Mutable description of the file format. The csv fields use char 0 or count 0 to mean unset,
     * and only the CSV and TEXTFILE types read them.
     */
    public static class CopyMode {
        enum CopyModeType {
            CSV, TEXTFILE, ORC, PARQUET
        }
        public CopyModeType type;
        public char csvSeparator;
        public char csvQuote;
        public char csvEscape;
        public int csvSkipHeaderLineCount;


        /**
         * Printable ASCII other than the single quote becomes a plain SQL literal such as ','.
         * Anything else, including the quote itself, tab or characters above 126, becomes a
         * four-hex-digit Unicode escape literal, for example U&'\0009' for tab and U&'\0027' for
         * the quote.
         */
        public static String quotedChar(char c) {
            if (c >= ' ' && c < 127 && c != '\'') {
                return "'" + Character.toString(c) + "'";
            } else {
                return String.format("U&'\\%04x'", (int) c);
            }
        }

        /**
         * Characters go through quotedChar, strings are wrapped in single quotes without escaping,
         * and other values such as the header count are written bare, for example
         * skip_header_line_count=1.
         */
        public static String quotedObject(Object o) {
            if (o instanceof Character) {
                return quotedChar((Character) o);
            } else if (o instanceof String) {
                return "'" + o + "'";
            } else {
                return "" + o;
            }
        }

        /**
         * Properties are collected in a HashMap, so the order of the emitted pairs is unspecified.
         * For example, a UNIX-style CSV with a comma separator, a double-quote quote, no escape
         * and one header line yields format='CSV', csv_separator=',', csv_quote='"' and
         * skip_header_line_count=1, in some order.
         */
        public String generateFormatOptions() {
            logger.info(String.format("Generating options for CopyMode: %s", this));
            Map<String, Object> props = new HashMap<>();
            if (CopyModeType.CSV.equals(type)) {
                props.put("format", "CSV");
                props.put("csv_separator", csvSeparator);
                // Optional properties are added only when set: a zero count or a zero char counts
                // as absent, while the separator is always emitted.
                if (csvSkipHeaderLineCount > 0)
                    props.put("skip_header_line_count", csvSkipHeaderLineCount);
                if (csvQuote != 0)
                    props.put("csv_quote", csvQuote);
                if (csvEscape != 0)
                    props.put("csv_escape", csvEscape);
            } else if (CopyModeType.TEXTFILE.equals(type)) {
                props.put("format", "TEXTFILE");
                // TEXTFILE always emits an empty null_format and maps the escape to the
                // field-separator escape; no quote property is ever emitted for it.
                props.put("null_format", "");
                props.put("textfile_field_separator", csvSeparator);
                if (csvSkipHeaderLineCount > 0)
                    props.put("skip_header_line_count", csvSkipHeaderLineCount);
                if (csvEscape != 0)
                    props.put("textfile_field_separator_escape", csvEscape);
            } else if (CopyModeType.PARQUET.equals(type)) {
                props.put("format", "PARQUET");
            } else if (CopyModeType.ORC.equals(type)) {
                props.put("format", "ORC");
            } else {
                // A null type also ends up here.
                throw new UnsupportedOperationException("Unsupported copy mode for Snowflake: " + type);
            }
            return props.entrySet().stream()
                    .map(e -> e.getKey() + "=" + quotedObject(e.getValue()))
                    .collect(Collectors.joining(", "));
        }

        @Override
        public String toString() {
            return "CopyMode{" +
                    "type=" + type +
                    ", csvQuote=" + csvQuote +
                    ", csvEscape=" + csvEscape +
                    ", csvSeparator=" + csvSeparator +
                    ", csvSkipHeaderLineCount=" + csvSkipHeaderLineCount +
                    '}';
        }
    }

    /**
     * Returns a Trino mode corresponding to the source DSS dataset, or throws an exception explaining
     * why this dataset can't be processed with Trino
     */
    protected static CopyMode getCopyMode(Dataset ds) {
        final String dsFullName = ds.getFullName();
        if ("csv".equals(ds.getFormatType())) {
            CSVFormatConfig config = ds.getFormatParamsAs(CSVFormatConfig.class);

            // CSV must be UTF-8 and use a separator between 1 and 0xFF, so tab or semicolon
            // passes, while a zero separator or a character above 0xFF throws.
            if (!StringUtils.isUtf8(config.charset)) {
                throw new TrinoCloudFastpathImpossibleException(
                        String.format("charset not supported: %s for dataset: %s", config.charset, dsFullName));
            }

            if (config.getSeparatorChar() == 0 || config.getSeparatorChar() > 0xFF) {
                throw new TrinoCloudFastpathImpossibleException(
                        String.format("separator not supported: '%s' for dataset: %s", config.getSeparatorStr(), dsFullName));
            }

            CopyMode mode = new CopyMode();
            mode.csvSeparator = config.getSeparatorChar();
            // The quoting style picks the type. UNIX keeps both quote and escape as CSV,
            // ESCAPE_ONLY_NO_QUOTE keeps only the escape as TEXTFILE, and NO_ESCAPE_NO_QUOTE keeps
            // neither. EXCEL throws through ErrorContext rather than the fast-path exception.
            switch (config.style) {
                case EXCEL:
                    throw ErrorContext.iaef("CSV quoting style %s is not supported", config.style);

                case UNIX:
                    mode.type = CopyMode.CopyModeType.CSV;
                    mode.csvEscape = config.getEscapeChar();
                    mode.csvQuote = config.getQuoteChar();
                    break;

                case ESCAPE_ONLY_NO_QUOTE:
                    mode.type = CopyMode.CopyModeType.TEXTFILE;
                    mode.csvEscape = config.getEscapeChar();
                    break;

                case NO_ESCAPE_NO_QUOTE:
                    mode.type = CopyMode.CopyModeType.TEXTFILE;
                    break;

                default:
                    throw new TrinoCloudFastpathImpossibleException(
                            String.format("format not supported: %s for dataset: %s", ds.getFormatType(), dsFullName));
            }
            // Every skipped line counts as a header line. For example, two rows before the header,
            // one after and a parsed header row give 4.
            mode.csvSkipHeaderLineCount = config.skipRowsAfterHeader + config.skipRowsBeforeHeader;
            if (config.parseHeaderRow) {
                mode.csvSkipHeaderLineCount++;
            }
            return mode;
        } else if ("parquet".equals(ds.getFormatType())) {
            CopyMode mode = new CopyMode();
            mode.type = CopyMode.CopyModeType.PARQUET;

            ParquetFormatConfig config = ds.getFormatParamsAs(ParquetFormatConfig.class);
            // Parquet is accepted only with these five compressions and ORC only with the three
            // listed below; any other compression throws.
            switch (config.parquetCompressionMethod) {
                case UNCOMPRESSED:
                case SNAPPY:
                case GZIP:
                case LZO:
                case ZSTD:
                    return mode;
                default:
                    throw new TrinoCloudFastpathImpossibleException(
                            String.format("Unsupported compression type %s for parquet files", config.parquetCompressionMethod));
            }
        } else if ("orcfile".equals(ds.getFormatType())) {
            CopyMode mode = new CopyMode();
            mode.type = CopyMode.CopyModeType.ORC;

            ORCFileFormatConfig config = ds.getFormatParamsAs(ORCFileFormatConfig.class);
            switch (config.compressionMethod) {
                case NONE:
                case SNAPPY:
                case ZLIB:
                    return mode;
                default:
                    throw new TrinoCloudFastpathImpossibleException(
                            String.format("Unsupported compression type %s for orc files", config.compressionMethod));
            }
        }
        // Any format type other than csv, parquet and orcfile ends here.
        throw new TrinoCloudFastpathImpossibleException(
                String.format("format not supported: %s for dataset: %s", ds.getFormatType(), dsFullName));
    }

    /**
     * Builds a SQLTable to be used in Trino temporary table creation
     *
     * The catalog and schema are by default those of the source table, and can be overridden
     * with the connection's auto fast path catalog and schema. A blank schema falls back to "default".
     */
    public static SQLUtils.SQLTable createTemporaryTable(SQLUtils.SQLTable sourceTable, String tableName, TrinoConnection trinoConnection) {
        // For example, a source in catalog hive with a blank schema, on a connection with no
        // fast-path overrides, gives (hive, default, tableName). A non-blank autoFastPathCatalog
        // or autoFastPathSchema replaces the corresponding source value.
        String catalog = sourceTable.getCatalog();
        String schema = sourceTable.getSchemaNullIfBlank();

        // The cast requires the connection's params to be TrinoConnection.Params.
        TrinoConnection.Params connectionParams = (TrinoConnection.Params) trinoConnection.getParams();
        if(org.apache.commons.lang.StringUtils.isNotBlank(connectionParams.autoFastPathCatalog)) {
            catalog = connectionParams.autoFastPathCatalog;
        }
        if(org.apache.commons.lang.StringUtils.isNotBlank(connectionParams.autoFastPathSchema)) {
            schema = connectionParams.autoFastPathSchema;
        }
        if(org.apache.commons.lang.StringUtils.isBlank(schema)) {
            schema = "default";
        }
        return new SQLUtils.SQLTable(catalog, schema, tableName);
    }
}
