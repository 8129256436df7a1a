/*
 * Unloads a Snowflake SQL table into cloud blob storage with a single Snowflake COPY INTO
 * statement, leaving the cloud-specific parts to subclasses. Static checks validate the
 * input/output pair and turn the output's CSV or Parquet settings into a CopyMode, throwing
 * SnowflakeCloudFastpathImpossibleException when the fastpath cannot apply. run() builds the
 * destination URI and opens one connection. It then either copies straight from the input table or
 * first copies rows into a temporary table that filters partitions and rewrites DATE columns.
 * Every statement runs on that connection, which is committed at the end or handed to rollback
 * handling on failure.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.BlobLikeDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/** Abstract Snowflake fastpath code to sync or prepare data for sync */
public abstract class SnowflakeToCloud<T extends BlobLikeDatasetHandler<?>> extends SISORecipeExecutor {

    private final static DKULogger logger = DKULogger.getLogger("dku.recipes.sync.snowflaketoscloud");

    /**
     * Checks run in this order and stop at the first failure: input is Snowflake, output matches
     * msgTargetBlob, input is a SQL table, Parquet integer columns are allowed. The final
     * getCopyMode call is only a validation whose result is discarded. It passes false, so options
     * accepted only for loading into Snowflake (Parquet ZSTD) are rejected here.
     */
    protected static void checkCompatible(Dataset inputDS, Dataset outputDS, String msgTargetBlob) {
        DatasetHandler.DatasetMeta<?, ?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);
        if (inputMeta != BuiltinSQLDatasets.SNOWFLAKE_META) {
            throw new SnowflakeCloudFastpathImpossibleException("Input dataset is not in Snowflake");
        }
        if (!new FastPathDatasetTypeStraightener().isEquivalentTo(outputDS, msgTargetBlob)) {
            throw new SnowflakeCloudFastpathImpossibleException("Output dataset is not in " + msgTargetBlob);
        }
        if (!DatasetInspector.isSQLTable(inputDS)) {
            throw new SnowflakeCloudFastpathImpossibleException("Input dataset is not a SQL table dataset");
        }
        if (!isValidParquetFastPathSchema(inputDS, outputDS)) {
            throw new SnowflakeCloudFastpathImpossibleException(
                    "The output dataset has Parquet format, and contains integer columns, for which direct Snowflake unload is not supported");
        }

        getCopyMode(outputDS, false);
    }

    /**
     * Maps a dataset's format settings to a CopyMode, throwing for any charset, separator, quote,
     * escape, style, compression or format it cannot express. cloudToSnowflake is true when
     * loading into Snowflake and false when unloading from it; it only changes the Parquet ZSTD
     * case.
     */
    protected static CloudToSnowflake.CopyMode getCopyMode(Dataset ds, boolean cloudToSnowflake) {
        String dsFullName = ds.getFullName();
        if ("csv".equals(ds.getFormatType())) {
            CSVFormatConfig config = ds.getFormatParamsAs(CSVFormatConfig.class);
            if (!StringUtils.isUtf8(config.charset)) {
                throw new SnowflakeCloudFastpathImpossibleException(String.format("charset not supported: %s for dataset: %s",
                        config.charset, dsFullName));
            }
            // Separators must be a single character from 1 to 255; the NUL character and anything
            // above U+00FF are rejected.
            if (config.getSeparatorChar() == '\000' || config.getSeparatorChar() > 'ÿ') {
                throw new SnowflakeCloudFastpathImpossibleException(String.format("separator not supported: '%s' for dataset: %s",
                        config.getSeparatorStr(), dsFullName));
            }

            CloudToSnowflake.CopyMode mode = new CloudToSnowflake.CopyMode();
            mode.type = CloudToSnowflake.CopyMode.CopyModeType.CSV;
            mode.delimiter = config.getSeparatorChar();

            // EXCEL keeps the quote character with no escaping, and UNIX sets both escaping and
            // the quote. ESCAPE_ONLY_NO_QUOTE escapes without quoting, and NO_ESCAPE_NO_QUOTE
            // leaves both unset. The escaping styles accept only a backslash as escape character.
            switch (config.style) {
                case EXCEL:
                    if (config.getQuoteChar() == '\000' || config.getQuoteChar() > 'ÿ') {
                        throw new SnowflakeCloudFastpathImpossibleException(String.format("quoting character not supported: '%s' for dataset: %s",
                                new Object[] { Character.valueOf(config.getQuoteChar()), dsFullName }));
                    }
                    mode.quote = config.getQuoteChar();
                    break;
                case UNIX:
                    if (config.getEscapeChar() != '\\') {
                        throw new SnowflakeCloudFastpathImpossibleException("output escape character not supported: '" + config
                                .getEscapeChar() + "'");
                    }
                    mode.escape = true;
                    mode.quote = config.getQuoteChar();
                    break;
                case ESCAPE_ONLY_NO_QUOTE:
                    if (config.getEscapeChar() != '\\') {
                        throw new SnowflakeCloudFastpathImpossibleException(String.format("escape character not supported: '%s' for dataset: %s",
                                        new Object[] { Character.valueOf(config.getEscapeChar()), dsFullName }));
                    }

                    mode.escape = true;
                    break;
                case NO_ESCAPE_NO_QUOTE:
                    break;
                default:
                    throw new SnowflakeCloudFastpathImpossibleException(String.format("format not supported: %s for dataset: %s",
                                    new Object[] { ds.getFormatType(), dsFullName }));
            }

            // Counts every line before the data: for example 2 rows skipped before the header, a
            // parsed header row and 1 row skipped after it give ignoreHeader = 4.
            mode.ignoreHeader = config.skipRowsAfterHeader + config.skipRowsBeforeHeader;
            if (config.parseHeaderRow) {
                mode.ignoreHeader++;
            }

            // A blank or null compression setting becomes the empty string, so csvCompression is
            // never null.
            mode.csvCompression = org.apache.commons.lang.StringUtils.defaultIfBlank(config.compress, "");

            return mode;
        } else if ("parquet".equals(ds.getFormatType())) {
            CloudToSnowflake.CopyMode mode = new CloudToSnowflake.CopyMode();
            mode.type = CloudToSnowflake.CopyMode.CopyModeType.PARQUET;

            ParquetFormatConfig config = ds.getFormatParamsAs(ParquetFormatConfig.class);
            switch (config.parquetCompressionMethod) {
                case UNCOMPRESSED:
                case LZO:
                case SNAPPY:
                    mode.parquetCompressionMethod = config.parquetCompressionMethod;
                    break;
                // ZSTD is accepted only when loading into Snowflake; on unload the fastpath is
                // refused.
                case ZSTD:
                    if (cloudToSnowflake) {
                        mode.parquetCompressionMethod = config.parquetCompressionMethod;
                        break;
                    } else {
                        throw new SnowflakeCloudFastpathImpossibleException("Zstd compression is not supported when unloading to a Parquet dataset");
                    }
                default:
                    throw new SnowflakeCloudFastpathImpossibleException(String.format("Unsupported compression type %s for parquet files", config.parquetCompressionMethod));
            }

            return mode;
        }
        throw new SnowflakeCloudFastpathImpossibleException(String.format("format not supported: %s for dataset: %s",
                        new Object[] { ds.getFormatType(), dsFullName }));
    }

    /**
     * Returns false only when the output model declares Parquet and the input schema has an
     * integer column other than BIGINT. A missing output model, a non-Parquet output, or a missing
     * input model or schema all return true.
     */
    public static boolean isValidParquetFastPathSchema(Dataset inputDS, Dataset outputDS) {
        if (outputDS.getModel() != null && "parquet".equals(outputDS.getModel().formatType)) {
            if (inputDS.getModel() == null || inputDS.getModel().getSchema() == null) {
                return true;
            }

            for (SchemaColumn column : inputDS.getModel().getSchema().columns) {
                Type type = column.getType();
                if (type.isInteger() && type != Type.BIGINT) {
                    return false;
                }
            }

            return true;
        }
        return true;
    }

    /**
     * Unload settings given by the sync recipe; only maxFileSize is read in this class.
     */
    protected final SyncRecipeParams.UnloadToCloudParams unloadToCloudParams;

    protected SnowflakeToCloud(SyncRecipeParams.UnloadToCloudParams unloadToCloudParams) {
        this.unloadToCloudParams = unloadToCloudParams;
    }

    /**
     * Prefix for temporary table names; a UUID with hyphens removed is appended to it.
     */
    protected abstract String getTemporaryTablePrefix();

    @Override
    public List<FlowRunnable> getRunnables() {
        // No separate runnables are scheduled; the whole unload happens inside run().
        return Lists.newArrayList();
    }

    @Override
    public void run() throws Exception {
        // Computed before any handler or connection is opened, so an unsupported output format
        // fails without touching Snowflake.
        CloudToSnowflake.CopyMode mode = getCopyMode(outputDS, false);
        // Both handlers are closed by try-with-resources after the connection work; the output
        // handler is cast unchecked to the subclass's handler type.
        try (AbstractSQLTableDatasetHandler dsh = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, inputDS);
             T blobDSHandler = (T) new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, outputDS)) {
            SQLConnectionProvider.SQLConnectionData connData = dsh.getConnectionData();
            SQLUtils.SQLTable inputTable = dsh.getResolvedTable();
            String destinationUri = createDestinationUri(blobDSHandler);

            // One connection carries the temporary table creation, the INSERT SELECT and the COPY
            // INTO, so they share a single commit.
            SQLConnectionProvider.SQLConnectionWrapper connWrapper = dsh.newConnection();
            try {
                if (FastpathUtils.hasInputPartitions(this.inputPartitions)) {
                    unloadPartitionedData(connData, connWrapper, destinationUri, blobDSHandler, mode, inputTable);
                } else {
                    unloadNonPartitionedData(connData, connWrapper, destinationUri, blobDSHandler, mode, inputTable);
                }
                connWrapper.commit();
                connWrapper.close();
            } catch (Exception e) {
                logger.error("Snowflake unload failed", e);
                SQLUtils.unsafeRollbackAndClose(connWrapper);

                throw e;
            }
        }
    }

    private void unloadPartitionedData(SQLConnectionProvider.SQLConnectionData connData,
                                       SQLConnectionProvider.SQLConnectionWrapper connWrapper,
                                       String destinationUri,
                                       T blobDSHandler,
                                       CloudToSnowflake.CopyMode mode,
                                       SQLUtils.SQLTable inputTable)
            throws SQLException, IOException, DKUSecurityException {
         // Partitioned input always goes through a temporary table, because the partition filter
         // is applied in the INSERT SELECT that fills it.
         createAndExtractTemporaryData(connData, connWrapper, destinationUri, blobDSHandler, mode, inputTable, true);
    }

    private void unloadNonPartitionedData(SQLConnectionProvider.SQLConnectionData connData,
                                          SQLConnectionProvider.SQLConnectionWrapper connWrapper,
                                          String destinationUri,
                                          T blobDSHandler,
                                          CloudToSnowflake.CopyMode mode,
                                          SQLUtils.SQLTable inputTable)
            throws SQLException, IOException, DKUSecurityException {

        // If any input column has a timestamp type, rows are first copied into a temporary table
        // whose SELECT rewrites DATE columns to text. Otherwise COPY INTO reads the input table
        // directly.
        if (containsTimestampColumn(inputDS)) {
           createAndExtractTemporaryData(connData, connWrapper, destinationUri, blobDSHandler, mode, inputTable, false);
        } else {// No timestamp column: unload directly from the input table
            SnowflakeSQLDialect dialect = (SnowflakeSQLDialect) connData.getDialect();
            performUnloadingJob(connWrapper, destinationUri, blobDSHandler, mode, dialect.getQuotedTableFullName(inputTable));
        }
    }

    private void createAndExtractTemporaryData(SQLConnectionProvider.SQLConnectionData connData,
                                               SQLConnectionProvider.SQLConnectionWrapper connWrapper,
                                               String destinationUri,
                                               T blobDSHandler,
                                               CloudToSnowflake.CopyMode mode, SQLUtils.SQLTable inputTable,
                                               boolean isPartitionTable)
            throws SQLException, IOException, DKUSecurityException {
        // Steps must run in order on the same connection: create the temporary table, fill it,
        // then unload from it.
        SnowflakeSQLDialect dialect = (SnowflakeSQLDialect) connData.getDialect();
        SnowflakeConnection connection = (SnowflakeConnection) connWrapper.getConnectionData().getConnection();
        Schema temporaryTableSchema = FastpathUtils.getTemporaryTableSchemaForCloudSync(inputDS, outputDS);
        // For example prefix "synctogcs" gives "synctogcs" followed by 32 hex digits, so
        // concurrent runs get distinct table names.
        String tempTableName = getTemporaryTablePrefix() + UUID.randomUUID().toString().replaceAll("-", "");
        // The deep copy lets the table, catalog and schema be redirected to the temporary table
        // without changing inputDS, whose own settings are still read later for the INSERT SELECT
        // source.
        Dataset temporaryDS = JSON.deepCopy(inputDS);
        AbstractSQLDatasetHandler.AbstractSQLConfig config = temporaryDS
                .getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        config.table = tempTableName;
        // The temporary table is placed in the database and schema returned by SnowflakeSupport
        // for the resolved input table, with "default" passed as the schema fallback.
        config.catalog = SnowflakeSupport.getDatabase(inputTable, connection, null);
        config.schema = SnowflakeSupport.getSchema(inputTable, connection, "default");
        String temporaryTableId = createTemporaryTable(connWrapper, temporaryDS, tempTableName, temporaryTableSchema, dialect);
        fillTemporaryTable(connWrapper, dialect, config, inputTable.getTable(), temporaryTableSchema, isPartitionTable);
        // The COPY INTO source is the fully quoted name of the temporary table, built from the
        // temporary config's catalog and schema.
        performUnloadingJob(connWrapper, destinationUri, blobDSHandler, mode,
                dialect.getQuotedTableFullName(config.catalog, config.schema, temporaryTableId));
    }

    private void fillTemporaryTable(SQLConnectionProvider.SQLConnectionWrapper conn,
                                    SnowflakeSQLDialect dialect,
                                    AbstractSQLDatasetHandler.AbstractSQLConfig config,
                                    String inputTableId,
                                    Schema temporaryTableSchema,
                                    boolean isPartitionTable)
            throws SQLException {
        logger.info("Filling temporary Snowflake table from INSERT SELECT");
        String sql = createInsertSelectSqlRequest(dialect, config, inputTableId,
                temporaryTableSchema, isPartitionTable);
        // Runs the INSERT SELECT built by createInsertSelectSqlRequest through SQLUtils.safeExec;
        // its final argument is true.
        SQLUtils.safeExec(conn, sql, true);
    }

    /**
     * Builds the COPY INTO target from the subclass root URI, adds the output partition folder
     * when the output is partitioned, and always returns a URI ending with "/".
     */
    private String createDestinationUri(T blobDSHandler) throws IOException, DKUSecurityException, CodedException {
        StringBuilder filePath = new StringBuilder(createDestinationRootUri(blobDSHandler));
        PartitioningScheme scheme = this.outputPartition.getScheme();
        if ((null != scheme) && (scheme.isPartitioned())) {
            // Drops the root's last character before the partition folder path is appended; the
            // check below then adds a trailing slash if the result lacks one.
            filePath.setLength(filePath.length() - 1);
            filePath.append(FilePartitioner.computePartitionRelPathAsFolder(this.outputPartition, scheme));
        }

        if (!filePath.toString().endsWith("/")) {
            filePath.append("/");
        }

        return filePath.toString();
    }

    protected abstract String createDestinationRootUri(T blobDSHandler) throws IOException, DKUSecurityException, CodedException;

    @VisibleForTesting
    boolean containsTimestampColumn(Dataset dataset) {
        return dataset.getSchema().columns
                .stream()
                .anyMatch(schemaColumn -> schemaColumn.getType().isTimestamp());
    }

    /**
     * Runs the CREATE statement produced by the dialect and returns the given name unchanged,
     * which callers then use as the table identifier.
     */
    private String createTemporaryTable(SQLConnectionProvider.SQLConnectionWrapper connWrapper,
                                        Dataset temporaryDS, String tempTableName,
                                        Schema temporaryTableSchema, SnowflakeSQLDialect dialect)
            throws SQLException {
        String createTempTableStatement =
                dialect.generateTempTableStatementSQL(tempTableName, temporaryDS, temporaryTableSchema, true);
        logger.info("Create temporary Snowflake table: " + createTempTableStatement);
        try(Statement stmt = connWrapper.createStatement()){
            stmt.execute(createTempTableStatement);
        }
        return tempTableName;
    }

    /**
     * Produces three lines, or four for partitioned input: "INSERT INTO <temp table>", "SELECT
     * <column list>", "FROM <input table>" and optionally "WHERE <partition filter>". The FROM
     * uses the input dataset's catalog and schema with the resolved table name. The WHERE is built
     * from the input partitioning scheme and the requested inputPartitions.
     */
    private String createInsertSelectSqlRequest(SnowflakeSQLDialect dialect,
                                                AbstractSQLDatasetHandler.AbstractSQLConfig tempConfig,
                                                String sourceTableId,
                                                Schema temporaryTableSchema, boolean isPartitionTable) {
        AbstractSQLDatasetHandler.AbstractSQLConfig config = this.inputDS
                .getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        StringBuilder request = new StringBuilder();
        request.append("INSERT INTO ")
                .append(dialect.getQuotedTableFullName(tempConfig.catalog, tempConfig.schema, tempConfig.table));
        request.append("\n");
        request.append("SELECT ").append(String.join(",", getColumnNamesAndReplaceDates(this.inputDS, temporaryTableSchema, dialect)));
        request.append("\n");
        request.append("FROM ").append(dialect.getQuotedTableFullName(config.catalog, config.schema, sourceTableId));
        if(isPartitionTable){
            request.append("\n");
            ExpressionBuilder partitionFilterExpression = ExpressionUtils
                    .getPartitionFilterClause(inputDS.getPartitioningSchema(), inputDS, inputPartitions, dialect);
            request.append("WHERE ").append(partitionFilterExpression.toSQL(dialect));
        }
        return request.toString();
    }

    /**
     * Builds one select item per column of the temporary table schema, not of the input schema.
     * For example, a column x becomes "x" as "x", while a DATE column d is filled into both %s
     * slots of the replacement template, giving an expression over "d" aliased as "d".
     */
    private List<String> getColumnNamesAndReplaceDates(Dataset inputDS, Schema temporaryTableSchema,
                                                      final SnowflakeSQLDialect dialect) {
        // The assumed time zone comes from the input dataset's SQL config and is only used for
        // unmanaged columns without time zone information.
        String assumedTz = inputDS.
                getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class)
                .getAssumedJavaTzForUnknownTz();

        return temporaryTableSchema.getColumns()
                .stream()
                .map(input -> {
                    String quotedName = dialect.quoteIdentifier(input.getName());
                    return input.getType() == Type.DATE ?
                    String.format(getDateReplacementQueryTemplate(assumedTz, input.originalType, inputDS.isManaged()),
                            quotedName, quotedName)
                      : dialect.quoteIdentifier(input.getName()) + " as " + quotedName;
                })
                .collect(Collectors.toList());
    }

    /**
     * True only for original Snowflake types TIMESTAMPTZ or TIMESTAMPLTZ, compared
     * case-insensitively; a null type returns false.
     */
    private boolean hasTimeZoneInformation(String originalType) {
        return originalType != null &&
                (originalType.equalsIgnoreCase("TIMESTAMPTZ") || originalType.equalsIgnoreCase("TIMESTAMPLTZ"));
    }

    /**
     * Dates of unmanaged datasets without time zone information are converted from the assumed time zone to UTC.
     */
    protected String getDateReplacementQueryTemplate(String assumedTz,
                                                     String originalType, boolean isManaged) {
        // Managed datasets and time-zone-aware columns use the two-argument CONVERT_TIMEZONE,
        // which converts the stored instant to UTC. The others use the three-argument form,
        // reading the value as local time in assumedTz. Both then format the result as text with
        // milliseconds and a trailing Z.
        if(isManaged || hasTimeZoneInformation(originalType)) {
            return "TO_VARCHAR(CONVERT_TIMEZONE('UTC', %s), 'YYYY-MM-DDTHH24:MI:SS.FF3Z') as %s";
        }

        return "TO_VARCHAR(CONVERT_TIMEZONE('" + assumedTz + "', 'UTC', %s), 'YYYY-MM-DDTHH24:MI:SS.FF3Z') as %s";
    }

    protected String getFileControlParameters() {
        // A zero or negative maxFileSize adds no clause; for example 16777216 yields
        // "MAX_FILE_SIZE = 16777216".
        return unloadToCloudParams.maxFileSize > 0L ? String.format("MAX_FILE_SIZE = %s", unloadToCloudParams.maxFileSize) : "";
    }

    private void performUnloadingJob(SQLConnectionProvider.SQLConnectionWrapper connWrapper,
                                     String destinationUri,
                                     T blobDSHandler,
                                     CloudToSnowflake.CopyMode mode,
                                     String inputTableFullName) throws SQLException, IOException, DKUSecurityException {
        // The displayable SQL is filled by the subclass while it generates the statement and is
        // passed separately to SQLUtils.safeExec next to the executed text.
        logger.info("Copying from " + inputTableFullName + " table to cloud path: " + destinationUri);
        StringBuilder displayableSql = new StringBuilder();
        String copyStatement = generateCopyStatementToCloud(inputTableFullName, destinationUri, mode,
                blobDSHandler, displayableSql);
        try {
            SQLUtils.safeExec(connWrapper, copyStatement, displayableSql.toString(), true);
        } catch (SQLException e) {
            // The sanitized exception replaces the original when FastpathUtils returns one; a null
            // result rethrows the original SQLException.
            SQLException newException = FastpathUtils.sanitizeSnowflakeExceptions(e);
            throw (null != newException) ? newException : e;
        }
    }

    /**
     * Subclasses return the COPY INTO statement for their cloud and must also append to
     * displayableSql the text that may be shown.
     */
    protected abstract String generateCopyStatementToCloud(String tableFullName,
                                                           String destinationUri, CloudToSnowflake.CopyMode mode,
                                                           T blobDSHandler,
                                                           StringBuilder displayableSql) throws IOException, DKUSecurityException;

    /**
     * Unchecked, so validation helpers can throw it without declaring it; setCompatible catches it
     * to mark the engine as not selectable.
     */
    public static class SnowflakeCloudFastpathImpossibleException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        SnowflakeCloudFastpathImpossibleException(String msg) {
            super(msg);
        }
    }
}
