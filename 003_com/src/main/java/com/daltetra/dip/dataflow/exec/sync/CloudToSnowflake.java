/*
 * Loads files from cloud storage into a Snowflake table with COPY statements run over a single SQL
 * connection. run opens handlers for the blob-like input and the SQL output and lists the input
 * files in chunks of at most 1000. On one connection it then prepares the output table or
 * partition, runs the pre-write statements, the copy and the post-write statements, and commits;
 * any exception triggers a rollback. Files are copied straight into the output table unless
 * partitioning or date columns call for a temp table, which is then inserted into the output
 * through a SELECT that fills partition columns with constants and converts dates. Subclasses
 * supply the root path and the COPY text for their storage, and CopyMode builds the file format
 * options.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.BlobLikeDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * T is the concrete blob handler type that subclasses work with; run casts the handler it builds
 * to T without a check.
 */
public abstract class CloudToSnowflake<T extends BlobLikeDatasetHandler<?>> extends SISORecipeExecutor implements AutoFastPathConnector {

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.cloudtosnowflake");
    /**
     * Passed to the file listing as the chunk size; each chunk of listed paths becomes one COPY
     * statement.
     */
    private static final int MAX_SPECIFIED_FILES_PER_COPY = 1000;

    /**
     * Root location used both for file listing and as the COPY source; a value starting with "@"
     * is treated as a stage path and checked for emptiness before any copy.
     */
    protected abstract String getRootPath(T blobDShandler) throws DKUSecurityException, CodedException, IOException;

    /**
     * Must return executable COPY SQL into destinationTableFullName; specifiedFiles is the empty
     * string when no file chunks were listed, and whatever the implementation leaves in
     * displayableSql is passed to SQLUtils.execute alongside the statement.
     */
    protected abstract String generateCopyStatementFromCloud(String destinationTableFullName,
                                                             String rootPath,
                                                             String specifiedFiles,
                                                             CopyMode mode,
                                                             T blobDShandler,
                                                             boolean appendInsteadOfOverwrite,
                                                             StringBuilder displayableSql) throws IOException, DKUSecurityException;

    @Override
    public List<FlowRunnable> getRunnables() {
        // No separate runnables; all the work happens in run.
        return Lists.newArrayList();
    }

    @Override
    public void run() throws Exception {
        // The copy mode is derived from the input dataset before any handler or connection is
        // opened.
        CopyMode mode = SnowflakeToCloud.getCopyMode(inputDS, true);
        // Both handlers are closed by try-with-resources after the connection work, even when the
        // load fails.
        try (AbstractSQLTableDatasetHandler dsh = ((AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, outputDS));
             T blobDShandler = (T) new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, inputDS)) {
            // Files are listed before the connection is opened, so a listing failure never leaves
            // a transaction to roll back.
            CloudFileListingSupport.InputFSPaths inputFSPaths = CloudFileListingSupport.createInputFSPaths(blobDShandler, getRootPath(blobDShandler), inputDS, inputPartitions, authCtx, MAX_SPECIFIED_FILES_PER_COPY);
            SQLConnectionProvider.SQLConnectionData connData = dsh.getConnectionData();
            SQLUtils.SQLTable outputTable = dsh.getResolvedTable();
            SnowflakeSQLDialect dialect = ((SnowflakeSQLDialect)connData.getDialect());
            // Only APPEND keeps existing rows; this flag reaches generateCopyStatementFromCloud as
            // appendInsteadOfOverwrite.
            boolean isAppendMode = writeMode == Output.WriteMode.APPEND;
            
            // The connection is not a try resource: it is closed explicitly after commit, or
            // rolled back and closed in the catch block.
            SQLConnectionProvider.SQLConnectionWrapper connWrapper= dsh.newConnection();
            try {
                InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
                // Table creation or partition clearing runs on the same connection before the
                // copy; any messages it produces are reported as one warning, joined by newlines.
                dialect.dropIfNeededAndCreateTableOrPartition(authCtx, connData, connWrapper, outputDS, outputPartition, writeMode, messages);
    
                if (!messages.isEmpty()) {
                    warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
                }

                SQLUtils.executePreWriteStatements(connData, connWrapper, outputDS);
                executeCopy(connData, connWrapper, inputFSPaths, blobDShandler, mode, outputDS, outputTable, isAppendMode);
                SQLUtils.executePostWriteStatements(connData, connWrapper, outputDS);

                // Commit follows the post-write statements, so pre-write, copy and post-write work
                // is committed together.
                connWrapper.commit();
                connWrapper.close();
            } catch (Exception e) {
                logger.error("Snowflake load failed", e);
                // Roll back and close, then rethrow the original exception so the caller sees the
                // real cause.
                SQLUtils.unsafeRollbackAndClose(connWrapper);
                throw e;
            }
        }
    }

    /**
     * True only for DATE columns whose original type is one of the three parquet date encodings;
     * the same three values are converted in getSelectColumnNames.
     */
    private boolean hasOriginalDateType(SchemaColumn sc) {
        return sc.getType() == Type.DATE && (sc.hasOriginalType("date_day") || sc.hasOriginalType("date_milli") || sc.hasOriginalType("date_micro"));
    }

    private boolean needsIntermediateTable(CopyMode mode, boolean supportsDatesWithSlash) {
        // Counts only a specific partition: a null, ALL or NP partition, or an unpartitioned
        // output dataset, allows a direct copy.
        boolean hasPartition = this.outputPartition != null && !this.outputPartition.isAll() && !this.outputPartition.isNP() && this.outputDS.getPartitioningSchema().isPartitioned();
        // Parquet date columns need the temp table so that getSelectColumnNames can convert them
        // into timestamps with a UTC offset.
        boolean hasParquetDateColumn = mode.type == CopyMode.CopyModeType.PARQUET && this.inputDS.getSchema().columns.stream().anyMatch(this::hasOriginalDateType);
        // CSV date-only columns go through the temp table only when the connection flag is set, so
        // that slash dates can be parsed there.
        boolean hasCsvDateOnlyColumn = mode.type == CopyMode.CopyModeType.CSV && FastpathUtils.datasetHasDateOnlyColumn(this.inputDS) && supportsDatesWithSlash;

        return hasPartition || hasParquetDateColumn || hasCsvDateOnlyColumn;
    }

    private void executeCopy(SQLConnectionProvider.SQLConnectionData connData, 
    	SQLConnectionProvider.SQLConnectionWrapper connWrapper,
    	CloudFileListingSupport.InputFSPaths inputFSPaths,
    	T blobDShandler,
    	CopyMode mode, 
    	Dataset outputDS, 
    	SQLUtils.SQLTable outputTable, 
    	boolean appendInsteadOfOverwrite) throws SQLException, IOException, DKUSecurityException {


    	SnowflakeSQLDialect dialect = (SnowflakeSQLDialect) connData.getDialect();
    	String outputTableFullName = dialect.getQuotedTableFullName(outputTable);

        try(Statement stmt = connWrapper.createStatement()) {

            // Connection parameter that turns on the temp-table path for CSV date-only columns.
            final boolean supportsDatesWithSlash = connWrapper.getConnectionData().getConnection().getParams().useTempTableForSlashDatesInCsv;

            // Copy into a temp table first, then insert from it into the output table
            if(needsIntermediateTable(mode, supportsDatesWithSlash)) {
                // The temp table name is derived from the output table name and partition.
                final String tempTableName = SQLUtils.generateSqlTempTableName(outputTable.getTable(), outputPartition, dialect);
                final Schema temporaryTableSchema = FastpathUtils.getTemporaryTableSchemaForDBSync(inputDS, outputDS);

                if (mode.type == CopyMode.CopyModeType.CSV) {
                    // CSV input needs an adjusted temp schema; getSelectColumnNames converts
                    // DATEONLY columns that end up as STRING there.
                    FastpathUtils.adjustTemporaryTableSchemaForCsvInput(temporaryTableSchema);
                }

                final SnowflakeConnection connection = (SnowflakeConnection) connWrapper.getConnectionData().getConnection();
                // Deep copy so that pointing the table, catalog and schema at the temp table
                // leaves outputDS unchanged.
                final Dataset temporaryDS = (Dataset) JSON.deepCopy(outputDS);
                final AbstractSQLDatasetHandler.AbstractSQLConfig config = temporaryDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
                config.table = tempTableName;
                config.catalog = SnowflakeSupport.getDatabase(outputTable, connection, null);
                // Database and schema come from the output table or the connection, with "default"
                // as the schema fallback, so the temp table is created next to the output table.
                config.schema = SnowflakeSupport.getSchema(outputTable, connection, "default");
                final String tempTableFullName = dialect.getQuotedTableFullName(config.catalog, config.schema, tempTableName);
                final String createTempTableStatement = dialect.generateTempTableStatementSQL(tempTableName, temporaryDS, temporaryTableSchema, false);
                final String insertFromTempTableStatement = getInsertFromTempTable(outputTableFullName, tempTableFullName, temporaryTableSchema);

                logger.info("Creating temp table :" + createTempTableStatement);
                SQLUtils.execute(connWrapper, stmt, createTempTableStatement, false);

                logger.info("Copying "+inputFSPaths.chunkedFilePaths.size()+" file path chunk(s) to temp table");
                // The COPY targets the temp table; its rows reach the output table only through
                // the INSERT below.
                executeCopyStatement(connWrapper, inputFSPaths, blobDShandler, mode, appendInsteadOfOverwrite, stmt, tempTableFullName);

                logger.info("Inserting from temp table: " + insertFromTempTableStatement);
                SQLUtils.execute(connWrapper, stmt, insertFromTempTableStatement, false);
            } else {
                executeCopyStatement(connWrapper, inputFSPaths, blobDShandler, mode, appendInsteadOfOverwrite, stmt, outputTableFullName);
            }

            // Holds the result of the last statement run on stmt: the INSERT on the temp-table
            // path, or the last COPY chunk on the direct path.
            ResultSet rs = stmt.getResultSet();
            if (rs != null){
                ResultSetMetaData rsmd = rs.getMetaData();
                logger.info("Copy command returned statement");

                // Read only the 10 first rows
                int i = 0;
                // The counter is checked only after rs.next() succeeds and is incremented each
                // time, so rows with i = 0..9 are logged and the loop stops when i reaches 10; at
                // most 10 rows are logged.
                while (rs.next() && (i++)<10) {
                    StringBuilder rsRawRow = new StringBuilder();
                    for (int j = 1; j <= rsmd.getColumnCount(); j++) {
                        // JDBC columns are 1-based; a SQL NULL is appended as the text "null".
                        rsRawRow.append(rs.getString(j)).append(" ");
                    }
                    logger.info(rsRawRow);
                }
                rs.close();
            } else {
                logger.info("Copy statement returned no value");
            }
        }
    }

    /**
     * Runs a LIST statement on the stage location and fails if it returns no files.
     * The check can be disabled with the "dku.snowflake.fastpath.emptyStageLocationLoadCheck" property;
     * if the LIST statement itself fails, only a warning is logged.
     */
    private void emptyStagePathSanityCheck(String inputRootPath, Statement stmt, String connectionName) throws SQLException {
        // The check is on by default and is skipped entirely when the property is false.
        if (!DKUApp.getProperty("dku.snowflake.fastpath.emptyStageLocationLoadCheck", true)) {
            return;
        }

        logger.infoV("Checking if '%s' contains files", inputRootPath);
        ResultSet resultSet = null;
        boolean checkFailed = false;
        try {
            // LIST runs on the shared statement, so its result replaces whatever result stmt held
            // before.
            stmt.execute("LIST " + inputRootPath);
            resultSet = stmt.getResultSet();
            // A missing result set or zero rows means the location is empty, and the load is
            // stopped below.
            if (resultSet == null ||  !resultSet.next()) {
                checkFailed = true;
            }
        } catch (Exception e) {
            // An error from LIST leaves checkFailed false, so the load goes on after logging the
            // warning.
            logger.warn(String.format("Unable to check if '%s' actually contains any data", inputRootPath));
        }
        if (resultSet != null) {
            resultSet.close();
        }
        if (checkFailed) {
            throw new IllegalArgumentException(String.format(
                "Unable to load '%s' into Snowflake, the location contains no files. " +
                "Is the external stage path correct in the '%s' connection settings?", inputRootPath, connectionName));
        }
    }

    /**
     * Runs every COPY for one destination table on the shared statement and returns once all of
     * them have succeeded; the first failing chunk stops the loop.
     */
    private void executeCopyStatement(SQLConnectionProvider.SQLConnectionWrapper connWrapper, CloudFileListingSupport.InputFSPaths inputFSPaths, T blobDShandler, CopyMode mode, boolean appendInsteadOfOverwrite, Statement stmt, String destinationTableFullName) throws IOException, DKUSecurityException, SQLException {
        StringBuilder displayableSql = new StringBuilder();

        if (mode.type == CopyMode.CopyModeType.PARQUET) {
            try {
                // Parquet loads set the session timezone to UTC first; if this fails only a
                // warning is logged and the load continues.
                stmt.execute("ALTER SESSION SET TIMEZONE = 'UTC'");
            } catch (Exception e) {
                logger.warn("Unable to force timezone to UTC before loading parquet, date types may be shifted");
            }
        }

        if (inputFSPaths.rootPath.startsWith("@")) {
            // Stage path: fail early if the location contains no files
            emptyStagePathSanityCheck(inputFSPaths.rootPath, stmt, blobDShandler.getConnection().name);
        }

        try {
            // With no listed chunks, one COPY covers the whole root path and no file list is
            // given.
            if (inputFSPaths.chunkedFilePaths.isEmpty()) {
                final String copyStatement = generateCopyStatementFromCloud(
                        destinationTableFullName,
                        inputFSPaths.rootPath,
                        "",
                        mode,
                        blobDShandler,
                        appendInsteadOfOverwrite,
                        displayableSql);
                SQLUtils.execute(connWrapper, stmt, copyStatement, displayableSql.toString(), true, true);
            } else {
                // One COPY per chunk; for example, if the listing splits 2500 files into chunks of
                // 1000, 1000 and 500, three COPY statements run in turn.
                for (List<String> filePaths : inputFSPaths.chunkedFilePaths) {
                    final String copyStatement = generateCopyStatementFromCloud(
                            destinationTableFullName,
                            inputFSPaths.rootPath,
                            CloudFileListingSupport.createSpecifiedFilesList(filePaths),
                            mode,
                            blobDShandler,
                            appendInsteadOfOverwrite,
                            displayableSql
                    );
                    SQLUtils.execute(connWrapper, stmt, copyStatement, displayableSql.toString(), true, true);
                }
            }
        } catch (SQLException exc) {
            // The sanitized exception is thrown when one is returned, otherwise the original is
            // rethrown unchanged.
            SQLException sqlExc = FastpathUtils.sanitizeSnowflakeExceptions(exc);
            throw sqlExc != null ? sqlExc : exc;
        }
    }

    private String getInsertFromTempTable(String outputTable, String tempTable, Schema temporaryTableSchema) {
        // The SELECT list follows the output schema order, so the INSERT relies on column position
        // rather than naming target columns.
        return String.format("INSERT INTO %s SELECT %s FROM %s", outputTable, getSelectColumnNames(temporaryTableSchema), tempTable);
    }

    private String getSelectColumnNames(Schema temporaryTableSchema) {
        final List<SchemaColumn> inputColumnNames = this.inputDS.getSchema().columns;

        List<String> selectColumnNamesL = new ArrayList<>();
        // Every output column must be either a partition dimension or an input column, otherwise
        // an IllegalStateException ends the load.
        for (SchemaColumn col: this.outputDS.getSchema().columns) {

            // Partition dimension columns are filled with the partition's constant value rather
            // than read from the temp table.
            if(this.outputPartition != null && this.outputPartition.getDimensionValues().containsKey(col.getName())) {
                if (col.getType().isTemporal()) {
                    // Temporal dimension values are cast to DATE for DATEONLY, TIMESTAMP_NTZ for
                    // DATETIMENOTZ and TIMESTAMP_TZ for any other temporal type.
                    String dateValue = ExpressionUtils.getStringForDimensionValue(outputPartition.getDimensionValues().get(col.getName()), col.getType());
                    String sqlType;
                    if (col.getType() == Type.DATEONLY) {
                        sqlType = "DATE";
                    } else if (col.getType() == Type.DATETIMENOTZ) {
                        sqlType = "TIMESTAMP_NTZ";
                    } else {
                        sqlType = "TIMESTAMP_TZ";
                    }
                    // Casting across timezones would be problematic
                    selectColumnNamesL.add("'" + dateValue + "'::" + sqlType + " as \"" + col.getName() + "\"");
                } else {
                    // Non-temporal dimension values are inserted as quoted string literals.
                    selectColumnNamesL.add("'" + FastpathUtils.getPartitionValue(col.getName(), this.outputPartition) + "' as \"" + col.getName() + "\"");
                }
            } else if (FastpathUtils.containsColumn(inputColumnNames, col.getName())) {
                SchemaColumn temporaryTableColumn = temporaryTableSchema.getColumn(col.getName());
                if (temporaryTableColumn == null) {
                    // The column exists in the input schema but not in the temp schema built from
                    // it.
                    throw new IllegalStateException("Missing column: " + col.getName() + " in input dataset");
                }
                if (col.getType() == Type.DATE && ("date_day".equals(col.originalType) || "date_milli".equals(col.originalType) || "date_micro".equals(col.originalType))) {
                    // A parquet date is read as a timestamp without zone and then given a +00:00
                    // offset, so it is stored as UTC in a TIMESTAMP_TZ.
                    selectColumnNamesL.add("TO_TIMESTAMP_TZ(TO_TIMESTAMP_NTZ(\"" + col.getName() + "\") || ' +00:00')");
                }
                else if (col.getType() == Type.DATEONLY && temporaryTableColumn.getType() == Type.STRING) {
                    // Values containing a slash are parsed with the YYYY/MM/DD format; any other
                    // value is passed through unchanged, so both date-only formats load into the
                    // same column.
                    String caseToSupportBothDateOnlyFormats = String.format("CASE WHEN CONTAINS(\"%1$s\", \'/\') THEN TO_DATE(\"%1$s\", \'YYYY/MM/DD\') ELSE \"%1$s\" END AS \"%1$s\"", col.getName());
                    selectColumnNamesL.add(caseToSupportBothDateOnlyFormats);
                } else {
                    selectColumnNamesL.add("\"" + col.getName() + "\"");
                }
            } else {
                throw new IllegalStateException("Missing column: " + col.getName() + " in input dataset");
            }
        }
        // Joined with commas and no spaces into the SELECT list.
        return String.join(",", selectColumnNamesL);
    }

    /**
     * File format settings for COPY in both directions: into Snowflake and out of it to cloud
     * storage.
     */
    public static class CopyMode {
        /**
         * A delimiter or quote of char 0 means unset and leaves the matching option out.
         */
        public char delimiter;
        public CopyModeType type;
        public char quote;
        public boolean escape;
        ParquetFormatConfig.CompressionMethod parquetCompressionMethod;
        String csvCompression;
        /**
         * Zero leaves SKIP_HEADER out; any other value is written as the number of lines to skip.
         */
        public int ignoreHeader;

        enum CopyModeType {CSV, PARQUET}

        /**
         * Escapes a character for a single-quoted option value: tab becomes \t, control
         * characters, code 127 and above, and the single quote become a three-digit octal escape,
         * and everything else is kept as is. For example, a single quote (39) gives \047 and a
         * character with code 233 gives \351.
         */
        public static String quoteChar(char c) {
            if (c == '\t') return "\\t";
            else if (c < ' ' || c >= 127 || c == '\'') return String.format("\\%03o", (int) c);
            else return Character.toString(c);
        }

        /**
         * @param forSfToCloud true when unloading from Snowflake to cloud storage, false when loading into Snowflake
         */
        public String generateFormatOptions(boolean forSfToCloud) {
            logger.info(String.format("Generating options for CopyMode: %s", this));
            if (CopyModeType.CSV.equals(type)) {
                // NULL_IF=() is an empty list, so no string value is turned into NULL.
                String opt = " TYPE=csv NULL_IF=()";
                if (delimiter != 0) opt += " FIELD_DELIMITER='" + quoteChar(delimiter) + "'";
                if (ignoreHeader != 0) opt += " SKIP_HEADER=" + ignoreHeader;
                if (quote != 0) {
                    opt += " FIELD_OPTIONALLY_ENCLOSED_BY='" + quoteChar(quote) + "'";
                }
                // Without escaping, unenclosed fields use no escape character; with it, the Java
                // literal writes '\\' into the SQL, which is a single backslash in the SQL string.
                if (!escape) {
                    opt += " ESCAPE_UNENCLOSED_FIELD=NONE";
                } else {
                    opt += " ESCAPE='\\\\'";
                }
                // CSV compression is set only when unloading; loads leave it out, and only "gz"
                // turns on GZIP.
                if (forSfToCloud) {
                    if ("gz".equals(csvCompression)) {
                        opt += " COMPRESSION=GZIP";
                    } else {
                        opt += " COMPRESSION=NONE";
                    }
                }
                return opt;
            } else if (CopyModeType.PARQUET.equals(type)){
                String opt = " TYPE=PARQUET";
                // Compression options differ between loading into and unloading from Snowflake
                if (ParquetFormatConfig.CompressionMethod.UNCOMPRESSED.equals(parquetCompressionMethod)) {
                    opt += " COMPRESSION=NONE";
                } else {
                    if (forSfToCloud) {
                        if (ParquetFormatConfig.CompressionMethod.SNAPPY.equals(parquetCompressionMethod)) {
                            opt += " COMPRESSION=SNAPPY";
                        } else if (ParquetFormatConfig.CompressionMethod.LZO.equals(parquetCompressionMethod)) {
                            opt += " COMPRESSION=LZO";
                        } else {
                            opt += " COMPRESSION=AUTO";
                        }
                    } else {
                        opt += " COMPRESSION=AUTO";
                    }
                }
                return opt;
            }
            // Reached for any other type, including a null type, since neither equals check
            // matches null.
            throw new UnsupportedOperationException("Unsupported copy mode for Snowflake: " + this.type);
        }

        public String generateSnowflakeParquetLogicalTypes(){
            // Only parquet gets USE_LOGICAL_TYPE; CSV gets an empty string.
            return CopyModeType.PARQUET.equals(type) ? "USE_LOGICAL_TYPE=true" : "";
        }

        public String generateToSnowflakeCommonOptions(){
            // For parquet loads, only files ending in parquet are matched and columns are matched
            // by name, ignoring case.
            return (CopyModeType.PARQUET.equals(type) ? " PATTERN='.*.parquet' MATCH_BY_COLUMN_NAME=CASE_INSENSITIVE" : "");
        }

        public String generateFromSnowflakeCommonOptions(){
            // For parquet unloads, HEADER = TRUE is added; CSV gets an empty string.
            return (CopyModeType.PARQUET.equals(type) ? " HEADER = TRUE" : "");
        }

        @Override
        public String toString() {
            // Used in the log line written by generateFormatOptions; csvCompression is not
            // included.
            return "CopyMode{delimiter=" + delimiter +
                    ", type=" + type +
                    ", quote=" + quote +
                    ", escape=" + escape +
                    ", ignoreHeader=" + ignoreHeader +
                    ", parquetCompressionMethod=" + parquetCompressionMethod +
                    '}';
        }
    }

    /**
     * Fills the fields that run reads, so run can be used without a recipe; the one cloud
     * partition serves as both the input partition and the output partition.
     */
    @Override
    public void initForAutoFastPath(AuthCtx authCtx,
                                    WarningsContext warnContext,
                                    Dataset cloudDataset,
                                    Partition cloudPartition,
                                    Dataset snowflakeDataset,
                                    Output.WriteMode writeMode) throws Exception {
        this.outputDS = snowflakeDataset;
        this.inputDS = cloudDataset;
        this.contextProjectKey = snowflakeDataset.getProjectKey();

        this.inputPartitions = Lists.newArrayList(cloudPartition);
        this.outputPartition = cloudPartition;

        this.writeMode = writeMode;
        this.authCtx = authCtx;
        this.warnContext = warnContext;
        // Called last, after the datasets, partitions and write mode have been set.
        clearOutputPartitionsIfNeeded();
    }
}
