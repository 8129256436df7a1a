/*
 * Defines the shared logic for loading files from a cloud blob dataset into a Databricks table
 * using COPY INTO. Concrete subclasses supply the storage root, the credential setup and the
 * credential SQL fragment. executeCopy lists the input files and opens a statement, and
 * executeCopyStatement then picks one of two loading routes. The direct route runs COPY INTO
 * straight into the destination table. The other route loads into a freshly created temporary
 * table and then moves the rows with INSERT ... SELECT. initForAutoFastPath or the recipe
 * framework must fill the inherited fields inputDS, outputDS, outputPartition and authCtx before
 * any of these methods run.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.dataflow.exec.sync.CloudBlobSupport.CopyMode;
import com.daltetra.dip.dataflow.exec.sync.CloudBlobSupport.CopyModeType;
import com.daltetra.dip.dataflow.exec.sync.CloudFileListingSupport.InputFSPaths;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.BlobLikeDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class CloudToDatabricks<T extends BlobLikeDatasetHandler<?>> extends SISORecipeExecutor implements AutoFastPathConnector {
    /**
     * Matches error messages that contain "The value", a single-quoted value made of three
     * slash-separated digit groups, and "cannot be cast". DOTALL lets the lookaheads search across
     * line breaks in multi-line driver messages. It is passed to
     * FastpathUtils.checkDateFormatError when a COPY INTO fails.
     */
    public static final Pattern DATE_ERROR =
            Pattern.compile("^(?=.*\\bThe value\\b)(?=.*'([0-9]+\\/[0-9]+\\/[0-9]+)')(?=.*\\bcannot be cast\\b).*$", Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Passed to CloudFileListingSupport.createInputFSPaths as the limit on how many file paths go
     * into a single FILES list.
     */
    private static final int MAX_SPECIFIED_FILES_PER_COPY = 1000;

    @Override
    public List<FlowRunnable> getRunnables() {
        // The copy runs through executeCopy rather than through flow runnables, so there is
        // nothing to schedule here.
        return Collections.emptyList();
    }

    /**
     * Pairs the SQL that is executed with the text that is logged or shown. This lets a credential
     * fragment differ between the two.
     */
    public static class DisplayableSQLChunk {
        public String sql;
        public String displayedSql;

        /**
         * With this constructor the same text is both run and displayed.
         */
        public DisplayableSQLChunk(String sql) {
            this.sql = sql;
            this.displayedSql = sql;
        }

        public DisplayableSQLChunk(String sql, String displayedSql) {
            this.sql = sql;
            this.displayedSql = displayedSql;
        }
    }

    /**
     * Drops and recreates the target table or partition as the dialect decides from writeMode.
     * Messages from the dialect become a single SQL_CREATE_QUERY_WARNING.
     */
    protected void prepareOutputTable(SQLConnectionProvider.SQLConnectionWrapper connection, SQLConnectionProvider.SQLConnectionData connData) throws Exception {
        SQLDialect dialect = connData.getDialect();

        try {
            logger.info("Setup Databricks output partition : " + outputPartition.id());

            InfoMessages messages = new InfoMessages();
            dialect.dropIfNeededAndCreateTableOrPartition(authCtx, connData, connection, this.outputDS, this.outputPartition, writeMode, messages);
            if (!messages.isEmpty()) {
                warnContext.addWarning(WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
            }
        } catch (Exception ex) {
            logger.error("Databricks table setup failed", ex);
            // The exception is logged and then rethrown unchanged, so callers still see the setup
            // failure.
            throw ex;
        }
    }

    /**
     * Temporal and floating-point columns are cast explicitly when loaded with COPY INTO
     * @param sc The schemaColumn to cast
     */
    private boolean shouldCast(SchemaColumn sc) {
        return sc.getType().isTemporal() || sc.getType().isFloatingPoint();
    }

    /**
     * Generate the column list of the SELECT used in COPY INTO, casting
     * columns if needed and filling partition columns with their values
     */
    protected String generateColumnNames(Dataset ds, SQLDialect dialect, boolean isCsv) {
        StringBuilder sb = new StringBuilder();
        int i=0;
        // Output columns missing from this set are treated as partition columns and filled from
        // outputPartition instead of from the files.
        Set<String> inputColumnNames = inputDS.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
        for (SchemaColumn col : ds.getSchema().getColumns()) {
            if (!sb.isEmpty()) sb.append(", ");
            String quotedColumnName = dialect.quoteIdentifier(col.getName());
            // In CSV mode every non-STRING column is cast from the raw field. For other formats,
            // only temporal and floating-point columns are cast, as shouldCast decides.
            boolean shouldCast = isCsv ?
                    col.getType() != Type.STRING :
                    shouldCast(col);
            if (inputColumnNames.contains(col.getName())) {
                // CSV fields are positional. The counter advances only for columns present in the
                // input, so output columns a, p (partition), b become _c0 AS a, a literal for p,
                // and _c1 AS b. This relies on the file column order matching the output schema
                // order for those columns.
                String csvColumnName = isCsv ?
                        "_c" + i++ :
                        col.getName();
                if (shouldCast) {
                    csvColumnName = String.format("CAST(%s as %s)", csvColumnName, dialect.getSQLType(col, ds).sqlDecl);
                }
                sb.append(csvColumnName).append(" AS ").append(quotedColumnName);
            } else {
                // A column that comes neither from the input nor from a partition dimension cannot
                // be filled, so the statement is not built.
                DimensionValue dv = outputPartition.getDimensionValues().get(col.getName());
                if (dv == null) {
                    throw new IllegalStateException("Missing partition value: " + col.getName() + " in partition: " + outputPartition);
                }
                String value;
                // Temporal dimension values are formatted for the column type. All other values
                // come from FastpathUtils.getPartitionValue.
                if (col.getType().isTemporal()) {
                    value = ExpressionUtils.getStringForDimensionValue(outputPartition.getDimensionValues().get(col.getName()), col.getType());
                } else {
                    value = FastpathUtils.getPartitionValue(col.getName(), outputPartition);
                }
                // The partition value becomes a quoted string literal cast to the column's SQL
                // type, so each loaded row gets the same constant.
                String columnExpr = String.format("CAST(%s as %s)", dialect.quoteString(value), dialect.getSQLType(col, ds).sqlDecl);
                sb.append(columnExpr).append(" AS ").append(quotedColumnName);
            }
        }
        return sb.toString();
    }

    /**
     * csv, parquet, orcfile and avro are accepted here. Any other format type raises
     * CloudBlobToSQLImpossibleException.
     */
    protected static CopyMode getCopyMode(Dataset inputDS) throws IOException, DKUSecurityException {
        return getCopyMode_internal(inputDS, false);
    }

    /**
     * Same as getCopyMode, except that parquet and orcfile are rejected as well, leaving only csv
     * and avro.
     */
    protected static CopyMode getCopyModeNoHadoop(Dataset inputDS) throws IOException, DKUSecurityException {
        return getCopyMode_internal(inputDS, true);
    }

    private static CopyMode getCopyMode_internal(Dataset inputDS, boolean noHadoop) throws IOException, DKUSecurityException {
        switch (inputDS.getFormatType()) {
            case "csv":
                return CloudBlobSupport.getCsvToDatabricks(inputDS, false);
            case "parquet":
                if (noHadoop) {
                    throw new CloudBlobSupport.CloudBlobToSQLImpossibleException("Input file format not supported: " + inputDS.getFormatType());
                }
                return CloudBlobSupport.getParquetToDatabricks(inputDS);
            case "orcfile":
                if (noHadoop) {
                    throw new CloudBlobSupport.CloudBlobToSQLImpossibleException("Input file format not supported: " + inputDS.getFormatType());
                }
                return CloudBlobSupport.getOrcToDatabricks(inputDS);
            case "avro":
                return CloudBlobSupport.getAvroToDatabricks(inputDS);
            default:
                throw new CloudBlobSupport.CloudBlobToSQLImpossibleException("Input file format not supported: " + inputDS.getFormatType());
        }
    }

    /**
     * Builds the INSERT ... SELECT that moves rows from the temporary table into the destination,
     * in the destination schema's column order.
     */
    protected String generateInsertFromTempTableStatement(Dataset outputDS, String destinationTableFullName, String temporaryTableFullName,
                                                          Schema temporaryTableSchema, SQLDialect dialect, int skipRows) {
        Set<String> inputColumnNames = inputDS.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
        List<String> selectClauseFields = new ArrayList<>();
        for (SchemaColumn col : outputDS.getSchema().columns) {
            String quotedColumnName = dialect.quoteIdentifier(col.getName());
            // Partition columns take a quoted string literal. Unlike generateColumnNames, no CAST
            // is added here.
            if (outputPartition != null && outputPartition.getDimensionValues().containsKey(col.getName())) {
                if (col.getType().isTemporal()) {
                    String dimensionValue = ExpressionUtils.getStringForDimensionValue(outputPartition.getDimensionValues().get(col.getName()), col.getType());
                    selectClauseFields.add(dialect.quoteString(dimensionValue) + " AS " + quotedColumnName);
                } else {
                    String dimensionValue = FastpathUtils.getPartitionValue(col.getName(), outputPartition);
                    selectClauseFields.add(dialect.quoteString(dimensionValue) + " AS " + quotedColumnName);
                }
            } else {
                if (inputColumnNames.contains(col.getName())) {
                    SchemaColumn temporaryTableColumn = temporaryTableSchema.getColumn(col.getName());
                    if (temporaryTableColumn == null) {
                        // The column exists in the input schema but not in the temporary table
                        // schema, so it cannot be selected.
                        throw new IllegalStateException("Missing column: " + col.getName() + " in input dataset");
                    }
                    // A date column that was loaded as a string may hold values with slashes.
                    // Those are parsed with the yyyy/MM/dd pattern, and any other value is passed
                    // through under the same column name.
                    if (col.getType() == Type.DATEONLY && temporaryTableColumn.getType() == Type.STRING) {
                        String caseToSupportBothDateOnlyFormats = String.format("CASE WHEN CONTAINS(%1$s, '/') THEN TO_DATE(%1$s, 'yyyy/MM/dd') ELSE %1$s END AS %1$s", quotedColumnName);
                        selectClauseFields.add(caseToSupportBothDateOnlyFormats);
                    } else {
                        selectClauseFields.add(quotedColumnName);
                    }
                } else {
                    // Non-partition output columns must exist in the input dataset. Otherwise the
                    // transfer stops with an IllegalStateException.
                    throw new IllegalStateException("Missing column: " + col.getName() + " in input dataset");
                }
            }
        }
        String selectClause = Joiner.on(", ").join(selectClauseFields);
        String selectSQL;
        // Drops leading rows by generated id. With skipRows = 1, the row with id 0 is dropped and
        // rows with id >= 1 are kept. The CSV header rows are skipped per file by the load, so the
        // caller passes 0 here.
        if (skipRows > 0) {
            selectSQL = String.format(
                    "SELECT %s FROM (" +
                            "SELECT monotonically_increasing_id() AS dku_fake_id_for_skip_rows, %s " +
                            "FROM %s" +
                            ") WHERE dku_fake_id_for_skip_rows >= %s",
                    selectClause,
                    selectClause,
                    temporaryTableFullName,
                    skipRows
            );
        } else {
            selectSQL = String.format("SELECT %s FROM %s", selectClause, temporaryTableFullName);
        }
        // Produces INSERT INTO destination SELECT ..., or the wrapped form that filters by
        // generated id when skipRows is positive.
        return String.format("INSERT INTO %s %s", destinationTableFullName, selectSQL);
    }


    /**
     * Returns the credential clause placed after the file path in COPY INTO. Its displayedSql is
     * used only in the logged form of the command.
     */
    abstract DisplayableSQLChunk getCredentials(T blobHandler, SQLConnectionProvider.SQLConnectionData connData) throws DKUSecurityException, IOException;

    private void executeCopyStatementFromCloud(
            Statement stmt,
            Dataset outputDS,
            SQLUtils.SQLTable outputTable,
            String inputRootPath,
            String specifiedFilePaths,
            CopyMode mode,
            T blobDShandler,
            boolean append,
            SQLConnectionProvider.SQLConnectionWrapper connWrapper
    ) throws DKUSecurityException, IOException, SQLException {
        // Credentials are fetched again for each COPY statement, so each chunk of files gets its
        // own call.
        DisplayableSQLChunk credentials = getCredentials(blobDShandler, connWrapper.getConnectionData());
        SQLDialect dialect = connWrapper.getDialect();
        String outputTableFullName = dialect.getQuotedTableFullName(outputTable);
        boolean isCSV = mode.type == CopyModeType.CSV;
        // When explicit paths are given, the command limits the load to that FILES list. When they
        // are blank, the command covers every file under the root path.
        String files = StringUtils.isNotBlank(specifiedFilePaths) ? " FILES = (" + specifiedFilePaths + ")" : "";
        boolean hasParquetDateOrDoubleColumn = mode.type == CopyModeType.PARQUET &&
                inputDS.getSchema().columns.stream().filter(sc -> this.shouldCast(sc)).findAny().isPresent();
        // A SELECT wrapper is needed to map CSV positional fields or to cast Parquet temporal and
        // floating-point columns. Otherwise the path is read directly and the column list stays
        // empty.
        boolean useSelect = isCSV || hasParquetDateOrDoubleColumn;
        String from = useSelect ? "( SELECT %s FROM '%s' %s )" : " %s '%s' %s ";
        // A path such as a'b becomes a\'b so that it stays inside the single-quoted literal.
        inputRootPath = inputRootPath.replace("'","\\'"); //escaping the quotes in the path, in case there is one
        // Appending adds 'force' = 'true' to COPY_OPTIONS. In Databricks COPY INTO, this loads
        // files again even if they were loaded before.
        String forceCopy = append ? ", 'force' = 'true'" : "";
        String copyQueryPattern = "COPY INTO %s FROM " + from + " FILEFORMAT = %s  %s  %s  COPY_OPTIONS ('mergeSchema' = 'true' %s)";
        String columnNames = useSelect ? generateColumnNames(outputDS, dialect, isCSV) : "";
        String format = DatabricksSupport.generateFormat(mode);
        String formatOptions = DatabricksSupport.generateFormatOption(mode);
        if (isCSV && mode.ignoreHeader > 0) {
            // Every file starts with its own header rows, so they are skipped per file.
            formatOptions += (formatOptions.isEmpty() ? "" : ",") + " 'skipRows'='" + mode.ignoreHeader + "'";
        }
        if (StringUtils.isNotBlank(formatOptions)) {
            formatOptions = "FORMAT_OPTIONS ( " + formatOptions + " )";
        }
        // Pattern arguments in order: table, column list, path, credentials, file format, FILES
        // clause, format options, force option. With useSelect false, the empty column list fills
        // the first slot of the plain form.
        String cmd = String.format(copyQueryPattern, outputTableFullName, columnNames, inputRootPath, credentials.sql, format, files, formatOptions, forceCopy);
        // The same command is built a second time with the displayable credentials, for logging.
        String displayCmd = String.format(copyQueryPattern, outputTableFullName, columnNames, inputRootPath, credentials.displayedSql, format, files, formatOptions, forceCopy);
        try {
            SQLUtils.execute(connWrapper, stmt, cmd, displayCmd, true, true);
        } catch (SQLException exc) {
            // A CSV load that cannot resolve _c0 is taken as input with no columns, such as empty
            // files. It is logged and ignored rather than failing the copy.
            if (isCSV && exc.getMessage() != null && exc.getMessage().contains("[UNRESOLVED_COLUMN.WITHOUT_SUGGESTION]") && exc.getMessage().contains("_c0")) {
                logger.info("Skipping error in COPY INTO statement as it looks like empty CSV files");
            } else {
                // A date cast failure matching DATE_ERROR is replaced by the exception built by
                // checkDateFormatError. Any other failure is rethrown as it was.
                SQLException sqlExc = FastpathUtils.checkDateFormatError(exc, DATE_ERROR, "Databricks");
                throw sqlExc != null ? sqlExc : exc;
            }

        }
    }

    /**
     * Loads the files into a freshly created table, then INSERT ... SELECT into the destination.
     * The SELECT fills partition columns and converts slash dates. The
     * temporary dataset is a deep copy, so changes to its schema and params leave outputDS as it
     * was.
     */
    protected void loadWithTempTable(
            InputFSPaths inputFSPaths,
            T blobDShandler,
            CopyMode mode,
            Statement stmt,
            Dataset outputDS,
            SQLUtils.SQLTable destinationTable,
            SQLConnectionProvider.SQLConnectionWrapper connWrapper,
            boolean appendInsteadOfOverwrite
    ) throws IOException, DKUSecurityException, SQLException {
        // The deep copy lets the schema and params be changed for the temporary table without
        // touching outputDS.
        Dataset temporaryDS = (Dataset) JSON.deepCopy(outputDS);
        if (mode.type == CopyModeType.CSV) {
            FastpathUtils.adjustTemporaryTableSchemaForCsvInput(temporaryDS.getSchema());
        }
        DatabricksConnection connection = (DatabricksConnection) connWrapper.getConnectionData().getConnection();
        // A random ten-character suffix keeps concurrent loads from colliding on the temporary
        // table name.
        String temporaryTableName = "temp_load_" + SecretKeyGenerator.generate(10);
        AbstractSQLConfig config = temporaryDS.getParamsAs(AbstractSQLConfig.class);
        config.table = temporaryTableName;
        // The temporary table is placed in the destination's catalog and schema. The fallback
        // names main and default are passed to DatabricksSupport for resolution.
        config.catalog = DatabricksSupport.getCatalog(destinationTable, connection, "main");
        config.schema = DatabricksSupport.getSchema(destinationTable, connection, "default");
        // Auto creation with an empty custom statement makes the dialect generate the CREATE TABLE
        // from the copied schema.
        config.tableCreationMode = "auto";
        config.customCreateStatement = "";
        SQLDialect dialect = connWrapper.getDialect();
        String creationSQL = dialect.getCreateTableStatementSQL(connWrapper.getConnectionData().getConnection(), temporaryDS, new InfoMessages(), false);
        logger.info("Create temp table with: \n" + creationSQL);
        stmt.execute(creationSQL);
        SQLUtils.SQLTable tempTable = new SQLUtils.SQLTable(config.catalog, config.schema, temporaryTableName);
        try {
            logger.info("Loading into temporary table ...");
            // Files are always copied into the new temporary table without force. The
            // appendInsteadOfOverwrite argument does not reach this COPY.
            copyInputFSPaths(inputFSPaths, blobDShandler, mode, stmt, connWrapper, temporaryDS, tempTable, false);
            logger.info("Temporary table loaded.");
            // skipRows is 0 because header rows were already skipped per file during the load.
            String insertIntoSQL = generateInsertFromTempTableStatement(outputDS, dialect.getQuotedTableFullName(destinationTable), dialect.getQuotedTableFullName(tempTable), temporaryDS.getSchema(), dialect, 0);
            logger.info("Transfer to target table with:\n" + insertIntoSQL);
            stmt.execute(insertIntoSQL);
        } finally {
            // The temporary table is dropped even after a failed load or insert, unless
            // dip.databricks.fastpath.keepTempTable is set to true.
            if (!ApplicationConfigurator.getParams().getBoolParam("dip.databricks.fastpath.keepTempTable", false)) {
                String dropSQL = String.format("DROP TABLE %s", dialect.getQuotedTableFullName(tempTable));
                logger.info("Drop temp table with: \n" + dropSQL);
                try {
                    stmt.execute(dropSQL);
                } catch (Exception e) {
                    // A failed drop is only logged, so it cannot replace an exception already
                    // thrown by the load or insert.
                    logger.warn("Failed to drop temporary table", e);
                }
            }
        }
    }

    private void copyInputFSPaths(InputFSPaths inputFSPaths, T blobDShandler, CopyMode mode, Statement stmt,
                                  SQLConnectionProvider.SQLConnectionWrapper connWrapper, Dataset outputDS,
                                  SQLUtils.SQLTable outputTable, boolean appendInsteadOfOverwrite)
            throws DKUSecurityException, IOException, SQLException {
        // Chunked listing issues one COPY per chunk, each restricted to that chunk's files.
        // Otherwise a single COPY covers the whole root path.
        if (inputFSPaths.useChunkedFilePaths) {
            for (List<String> filePaths : inputFSPaths.chunkedFilePaths) {
                this.executeCopyStatementFromCloud(stmt, outputDS, outputTable, inputFSPaths.rootPath, CloudFileListingSupport.createSpecifiedFilesList(filePaths),
                        mode, blobDShandler, appendInsteadOfOverwrite, connWrapper);
            }
        } else {
            this.executeCopyStatementFromCloud(stmt, outputDS, outputTable, inputFSPaths.rootPath, "",
                    mode, blobDShandler, appendInsteadOfOverwrite, connWrapper);
        }
    }

    /**
     * Prepares storage access on the given statement. executeCopy calls it before any COPY runs on
     * that statement.
     */
    abstract void setUpCredentials(T blobHandler, SQLConnectionProvider.SQLConnectionData connData, Statement stmt) throws SQLException, DKUSecurityException, IOException ;

    /**
     * Returns the storage root that file paths are listed under and that COPY INTO reads from.
     */
    abstract String getRoot(T blobHandler) throws CodedException, IOException, DKUSecurityException;

    protected void executeCopy(
            SQLConnectionProvider.SQLConnectionData connData,
            SQLConnectionProvider.SQLConnectionWrapper connWrapper,
            T blobHandler,
            CopyMode mode,
            Dataset outputDS,
            SQLUtils.SQLTable outputTable,
            boolean appendInsteadOfOverwrite
    ) throws Exception {
        String rootPath = getRoot(blobHandler);

        // Files are listed for the input partitions before a statement is opened, so listing
        // errors occur before any SQL runs.
        InputFSPaths inputFSPaths = CloudFileListingSupport.createInputFSPaths(blobHandler, rootPath, inputDS, inputPartitions, authCtx, MAX_SPECIFIED_FILES_PER_COPY);

        // The statement is closed after all COPY and INSERT commands finish, including those that
        // use a temporary table.
        try (Statement stmt = connWrapper.createStatement()) {
            setUpCredentials(blobHandler, connData, stmt);

            executeCopyStatement(inputFSPaths,
                    blobHandler,
                    mode,
                    appendInsteadOfOverwrite,
                    stmt,
                    outputDS,
                    outputTable,
                    connWrapper
            );
        }
    }

    /**
     * Reads the executor's outputDS field rather than a parameter. It returns true when headers
     * must be skipped, or when slash dates are enabled and a date-only column exists.
     */
    private boolean needsTempTableForCsvInputDataset(int ignoreHeader, boolean supportsDatesWithSlash) {
        // Header rows are skipped by the load into the temporary table, and dates with slashes converted in the final SELECT from it
        return ignoreHeader > 0 ||
                (supportsDatesWithSlash && FastpathUtils.datasetHasDateOnlyColumn(outputDS));
    }

    protected void executeCopyStatement(
            InputFSPaths inputFSPaths,
            T blobHandler,
            CopyMode mode,
            boolean appendInsteadOfOverwrite,
            Statement stmt,
            Dataset outputDS,
            SQLUtils.SQLTable destinationTable,
            SQLConnectionProvider.SQLConnectionWrapper connWrapper) throws IOException, DKUSecurityException, SQLException {
        // This is a connection-level setting that controls whether date-only columns alone send
        // CSV input through a temporary table.
        boolean supportsDatesWithSlash = connWrapper.getConnectionData().getConnection().getParams().useTempTableForSlashDatesInCsv;
        // Partitioned outputs always use a temporary table, whatever the format. CSV input needing
        // header skipping or slash-date conversion uses one too. All other cases copy directly.
        if (outputDS.getPartitioningSchema().isPartitioned()) {
            loadWithTempTable(inputFSPaths, blobHandler, mode, stmt, outputDS, destinationTable, connWrapper, appendInsteadOfOverwrite);
        } else if (mode.type == CopyModeType.CSV && this.needsTempTableForCsvInputDataset(mode.ignoreHeader, supportsDatesWithSlash)) {
            loadWithTempTable(inputFSPaths, blobHandler, mode, stmt, outputDS, destinationTable, connWrapper, appendInsteadOfOverwrite);
        } else {
            copyInputFSPaths(inputFSPaths, blobHandler, mode, stmt, connWrapper, outputDS, destinationTable, appendInsteadOfOverwrite);
        }
    }

    @Override
    public void initForAutoFastPath(
            AuthCtx authCtx,
            WarningsContext warnContext,
            Dataset cloudDataset,
            Partition cloudPartition,
            Dataset dataset,
            Output.WriteMode writeMode
    ) throws Exception {
        this.outputDS = dataset;
        this.inputDS = cloudDataset;
        this.contextProjectKey = dataset.getProjectKey();
        // The single cloud partition serves both as the only input partition and as the output
        // partition.
        this.inputPartitions = Lists.newArrayList(cloudPartition);
        this.outputPartition = cloudPartition;
        this.writeMode = writeMode;
        this.authCtx = authCtx;
        this.warnContext = warnContext;
        // This is called last because it relies on the output dataset, partition and write mode
        // set just above.
        this.clearOutputPartitionsIfNeeded();
    }

    /**
     * Shared by all instances and subclasses. It logs table setup, the SQL run, and the temporary
     * table steps.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.cloudtodatabricks");
}
