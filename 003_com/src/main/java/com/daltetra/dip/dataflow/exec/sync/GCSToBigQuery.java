/*
 * Copies files from a Google Cloud Storage dataset into a BigQuery table with BigQuery load jobs,
 * either loading straight into the target or loading into a temporary table and then running an
 * INSERT ... SELECT. The static compatibility checks decide beforehand whether an input/output
 * pair can use this path. run lists the input files as URIs, opens a connection and chooses the
 * direct path or the temporary-table path. The temporary-table path is used for partitioned
 * output, for parquet date types that differ from the output types, and for CSV date-only columns
 * when the connection enables it. The inherited fields read here (inputDS, outputDS, partitions,
 * writeMode, authCtx, warnContext) must be set, for example by initForAutoFastPath, before run is
 * called.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.FSSubgraphHelper;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.GCSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.BigQueryUtils;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.bigquery.BigQueryClient;
import com.daltetra.dip.sql.bigquery.BigQueryException;
import com.daltetra.dip.sql.bigquery.BigQuerySchemaHandler;
import com.daltetra.dip.sql.bigquery.CreateTemporaryTableInfo;
import com.daltetra.dip.sql.bigquery.LoadAvroFromCloudStorageOptions;
import com.daltetra.dip.sql.bigquery.LoadCsvFromCloudStorageOptions;
import com.daltetra.dip.sql.bigquery.LoadFromCloudStorageOptions;
import com.daltetra.dip.sql.bigquery.LoadORCFromCloudStorageOptions;
import com.daltetra.dip.sql.bigquery.LoadParquetFromCloudStorageOptions;
import com.daltetra.dip.sql.bigquery.TableResource;
import com.daltetra.dip.sql.bigquery.WriteDisposition;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serves as a single-input single-output recipe executor and, through initForAutoFastPath, as a
 * connector that can be set up directly from a dataset pair.
 */
public class GCSToBigQuery extends SISORecipeExecutor implements AutoFastPathConnector {
    /**
     * Matches BigQuery "Unable to parse" errors on a slash-separated date value.
     */
    public static final Pattern DATE_ERROR = Pattern
            .compile("^(?=.*\\bUnable to parse\\b)(?=.*\"([0-9]+\\/[0-9]+\\/[0-9]+)\").*$", Pattern.DOTALL | Pattern.MULTILINE);
    
    /**
     * Turns the compatibility check into the recipe engine status: selectable when the check
     * passes, otherwise non-selectable with the check's message at ERROR level.
     */
    public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status, SerializedRecipe.RecipeOutput recipeOutput) {
        CompatibilityCheck compatibilityCheck = isCompatible(inputDS, outputDS, recipeOutput);
        if (compatibilityCheck.isOk()) {
            status.isSelectable = true;
        } else {
            status.markAsNonSelectable(compatibilityCheck.errorMessage, RecipeEngineStatus.WarningLevel.ERROR);
        }
    }
    
    /**
     * Returns an empty list because all the work happens inside run and no separate flow runnables
     * are scheduled.
     */
    @Override
    public List<FlowRunnable> getRunnables() {
        return Lists.newArrayList();
    }

    @Override
    public void run() throws Exception {
        // The resolved output params give the BigQuery project (catalog), dataset (schema) and
        // table used to address the load target.
        AbstractSQLDatasetHandler.AbstractSQLConfig outputConfig = outputDS
                .getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(outputDS.getProjectKey());
        BigQueryClient.TableRef outputTable = new BigQueryClient.TableRef(outputConfig.catalog, outputConfig.schema, outputConfig.table);

        // Both handlers are closed by try-with-resources when run ends, even if the load throws;
        // the input handler is built through the fast-path type straightener, so an input that
        // only counts as GCS-equivalent still yields a GCSDatasetHandler.
        try (AbstractSQLTableDatasetHandler vti = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx,
                outputDS);
                GCSDatasetHandler gcsdh = (GCSDatasetHandler) new FastPathDatasetTypeStraightener()
                        .getDatasetHandler(authCtx, inputDS)) {

            SQLConnectionProvider.SQLConnectionData connData = vti.getConnectionData();
            FilePartitioner.ResolvedFilesFilterResult filterResult = FSSubgraphHelper.getInputFiles(inputPartitions, gcsdh);
            List<String> sourceUris = buildSourceUris(gcsdh, filterResult);

            SQLConnectionProvider.SQLConnectionWrapper conn = vti.newConnection();
            try {
                // Counts as partitioned only when the output dataset is partitioned and a concrete
                // partition was given; a null, ALL or NP partition is loaded as one
                // non-partitioned table.
                boolean partitioned = outputDS.getPartitioningSchema().isPartitioned() && outputPartition != null
                        && !outputPartition.isAll() && !outputPartition.isNP();
                if (partitioned) {
                    loadPartitionedData(connData, conn, sourceUris, outputTable, outputPartition);
                } else {
                    loadNonPartitionedData(connData, conn, sourceUris, outputTable);
                }
                // The connection is closed explicitly on success; on any failure it is rolled back
                // and closed instead, and the original exception is rethrown after logging.
                conn.close();
            } catch (Exception e) {
                logger.error("BigQuery load failed", e);
                SQLUtils.unsafeRollbackAndClose(conn);
                throw e;
            }
        }
    }

    /**
     * Picks between a direct load and a temporary-table load for non-partitioned output; formats
     * other than parquet and csv always load directly.
     */
    private void loadNonPartitionedData(SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn,
            List<String> sourceUris, BigQueryClient.TableRef outputTable) throws Exception {
        boolean needsTempTable = false;
        if ("parquet".equals(inputDS.getFormatType())) {
            // Only columns present in both schemas are compared, so an input column missing from
            // the output never forces the temporary table; the first mismatch is enough to decide.
            for (SchemaColumn sc : inputDS.getSchema().getColumns()) {
                SchemaColumn outputSc = outputDS.getSchema().getColumn(sc.getName());
                if (outputSc != null && parquetTypeNeedsTempTable(sc, outputSc.getType())) {
                    needsTempTable = true;
                    break;
                }
            }
        } else if ("csv".equals(inputDS.getFormatType())) {
            // Date-only columns in CSV may hold slash-separated dates, which are parsed
            // when copying from a temporary table
            boolean supportsDatesWithSlash = conn.getConnectionData().getConnection().getParams().useTempTableForSlashDatesInCsv;
            // Both conditions are needed: the dataset must have a date-only column and the
            // connection flag must enable the slash-date handling.
            needsTempTable = FastpathUtils.datasetHasDateOnlyColumn(inputDS) && supportsDatesWithSlash;
        }

        if (needsTempTable) {
            // This will drop and recreate the table if needed
            loadWithTempTable(connData, conn, sourceUris, outputTable, Partition.newNP());
        } else {
            loadNonPartitionedDirectly(connData, conn, sourceUris, outputTable);
        }
    }

    /**
     * Returns true if the parquet input type of the column does not match the
     * output type, so that the load has to go through a temporary table.
     */
    private boolean parquetTypeNeedsTempTable(SchemaColumn sc, Type outputType) {
        if ("date_day".equalsIgnoreCase(sc.originalType) && outputType != Type.DATEONLY) {
            return true;
        }
        if ("date_milli".equalsIgnoreCase(sc.originalType) && outputType != Type.DATE) {
            return true;
        }
        if ("date_micro".equalsIgnoreCase(sc.originalType) && outputType != Type.DATE) {
            return true;
        }
        return false;
    }

    /**
     * Loads the files straight into the target table: APPEND keeps the table and appends rows,
     * while any other write mode drops and recreates the table first and keeps the write
     * disposition that buildLoadOptions set.
     */
    private void loadNonPartitionedDirectly(SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn,
            List<String> sourceUris, BigQueryClient.TableRef outputTable) throws Exception {
        BigQuerySQLDialect dialect = (BigQuerySQLDialect) connData.getDialect();
        BigQueryClient restClient = ((SQLConnectionProvider.BigQuerySQLConnectionData) connData).getRestClient(authCtx);

        LoadFromCloudStorageOptions options = buildLoadOptions(inputDS);

        if (writeMode == Output.WriteMode.APPEND) {
            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            // Creates the table only when absent; any messages from the dialect are reported as
            // warnings rather than failing the load.
            dialect.createTableIfNeeded(authCtx, connData, conn, outputDS, false, messages);
            if (!messages.isEmpty()) {
                warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
            }

            options.writeDisposition = WriteDisposition.WRITE_APPEND;
        } else {
            logger.info(String.format("Clearing BigQuery output partition %s", outputPartition));

            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            dialect.dropAndRecreateTableOrPartition(authCtx, connData, conn, outputDS, Partition.newNP(), true,
                    messages);
            if (!messages.isEmpty()) {
                warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
            }
        }

        // Pre-write statements run after the table exists and before the load job, and post-write
        // statements only after the load succeeded.
        SQLUtils.executePreWriteStatements(connData, conn, outputDS);

        logger.info(
                String.format("Loading GCS files into BigQuery with writeDisposition=%s", options.writeDisposition));
        loadBigQuery(restClient, outputTable, sourceUris, options);

        SQLUtils.executePostWriteStatements(connData, conn, outputDS);
    }

    /**
     * Runs the load job synchronously; a BigQuery failure that matches DATE_ERROR is turned into
     * the SQLException built by checkDateFormatError, otherwise the original exception is rethrown
     * unchanged.
     */
    private void loadBigQuery(BigQueryClient restClient, BigQueryClient.TableRef outputTable, List<String> sourceUris,
            LoadFromCloudStorageOptions options) throws Exception {
        try {
            restClient.loadFromCloudStorageSync(outputTable, sourceUris, options);
        } catch (BigQueryException exc) {
            SQLException sqlExc = FastpathUtils.checkDateFormatError(exc, DATE_ERROR, "BigQuery");
            throw sqlExc != null ? sqlExc : exc;
        }
    }

    /**
     * Partitioned output always goes through a temporary table, since the partition column values
     * are filled in by the INSERT ... SELECT rather than by the load job.
     */
    private void loadPartitionedData(SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, List<String> sourceUris,
            BigQueryClient.TableRef outputTable, Partition outputPartition) throws Exception {
        loadWithTempTable(connData, conn, sourceUris, outputTable, outputPartition);
    }

    /**
     * Loads the files into a fresh temporary table, then prepares the target table or partition
     * and copies rows over with INSERT ... SELECT; the temporary table is deleted in every case.
     */
    private void loadWithTempTable(SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, List<String> sourceUris,
            BigQueryClient.TableRef outputTable, Partition outputPartition) throws Exception {
        BigQuerySQLDialect dialect = (BigQuerySQLDialect) connData.getDialect();
        BigQueryClient restClient = ((SQLConnectionProvider.BigQuerySQLConnectionData) connData).getRestClient(authCtx);

        LoadFromCloudStorageOptions options = buildLoadOptions(inputDS);

        // Create temporary table
        CreateTemporaryTableInfo temporaryTableInfo = new CreateTemporaryTableInfo();
        boolean inputIsCsv = "csv".equals(inputDS.getFormatType());
        // The temporary schema is a copy of the input schema, so adjusting it for CSV leaves the
        // dataset's own schema untouched; the adjusted copy is later passed to
        // executeInsertSelectSql to decide per-column conversions.
        Schema temporaryTableSchema = inputDS.getSchema().getCopy();
        if (inputIsCsv) {
            FastpathUtils.adjustTemporaryTableSchemaForCsvInput(temporaryTableSchema);
        }
        temporaryTableInfo.schema = BigQuerySchemaHandler.createBigQuerySchema(temporaryTableSchema);

        // Temporary tables expire after 2 days
        temporaryTableInfo.expirationTime = DateTime.now().plusHours(48).getMillis();

        TableResource temporaryTable = restClient.createTemporaryTable(outputTable.getDatasetRef(), temporaryTableInfo);
        String temporaryTableId = temporaryTable.tableReference.tableId;
        // The temporary table is created in the same project and dataset as the target, so the
        // INSERT ... SELECT can address both with the same project and dataset ids.
        BigQueryClient.TableRef temporaryTableRef = new BigQueryClient.TableRef(outputTable.projectId, outputTable.datasetId, temporaryTableId);

        try {
            // Load into temporary table
            logger.info(String.format("Loading GCS files into temporary BigQuery table %s", temporaryTableId));
            // The files are loaded before the target is dropped or created, so a failing load job
            // leaves the target table as it was.
            loadBigQuery(restClient, temporaryTableRef, sourceUris, options);

            logger.info(String.format("Creating BigQuery table %s if needed.", outputTable));

            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            // Receives the write mode and partition, so the dialect decides whether to drop and
            // recreate the table, only the partition, or neither.
            dialect.dropIfNeededAndCreateTableOrPartition(authCtx, connData, conn, outputDS, outputPartition, writeMode,
                    messages);
            if (!messages.isEmpty()) {
                warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
            }

            SQLUtils.executePreWriteStatements(connData, conn, outputDS);

            // Check that the output table partitioning matches the dataset partitioning
            AbstractSQLDatasetHandler.AbstractSQLConfig outputConfig = outputDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class)
                    .getResolved(outputDS.getProjectKey());
            // Runs after the table or partition has been created, so the check sees the real table
            // layout against the dataset's partitioning schema.
            BigQueryUtils.checkPartitioningConsistency(authCtx, connData.getConnection(), outputConfig,
                    outputDS.getPartitioningSchema());

            logger.info("Loading target BigQuery table from INSERT SELECT");
            String sql = executeInsertSelectSql(dialect, outputTable.projectId, outputTable.datasetId, temporaryTableId,
                    outputTable.tableId, outputPartition, temporaryTableSchema);
            // The generated INSERT reads only from the temporary table, whose rows all came from
            // this run's files.
            SQLUtils.safeExec(conn, sql, true);

            SQLUtils.executePostWriteStatements(connData, conn, outputDS);
        } finally {
            // Delete temporary table
            try {
                // A failure to delete is only logged, so it never hides an exception thrown by the
                // load or insert above.
                restClient.deleteTableIfExist(temporaryTableRef);
            } catch (BigQueryException e) {
                logger.warn(String.format("Unable to delete temporary BigQuery table %s", temporaryTableRef), e);
            }
        }

    }

    /**
     * Fills the fields that run reads from a cloud dataset, a BigQuery dataset and a single
     * partition, used both as the only input partition and as the output partition.
     */
    @Override
    public void initForAutoFastPath(AuthCtx authCtx, WarningsContext warnContext, Dataset cloudDataset,
            Partition cloudPartition, Dataset bigqueryDataset, Output.WriteMode writeMode) throws Exception {
        this.outputDS = bigqueryDataset;
        this.inputDS = cloudDataset;

        this.contextProjectKey = bigqueryDataset.getProjectKey();
        this.inputPartitions = Lists.newArrayList(cloudPartition);

        this.outputPartition = cloudPartition;
        this.writeMode = writeMode;
        this.authCtx = authCtx;
        this.warnContext = warnContext;

        // Called last, after every field above has been assigned.
        clearOutputPartitionsIfNeeded();
    }

    /**
     * Builds a typed SQL literal by casting the string constant to the output type and rendering
     * it in BigQuery syntax.
     */
    private String castConstant(Type t, String constant, BigQuerySQLDialect dialect) {
        return new ExpressionBuilder.ExpressionBuilderFactory().cst(constant).cast(t).toSQL(dialect);
    }

    /**
     * Same as castConstant but for a column reference, used when the temporary table holds a
     * column in a type that differs from the output.
     */
    private String castColumn(Type t, String column, BigQuerySQLDialect dialect) {
        return new ExpressionBuilder.ExpressionBuilderFactory().col(column).cast(t).toSQL(dialect);
    }

    private static List<String> quoteColumnNames(List<String> columnNames, BigQuerySQLDialect dialect) {
        return columnNames.stream().map(dialect::quoteIdentifier).collect(Collectors.toList());
    }

    /**
     * Builds the SQL rather than executing it, despite the name; the SELECT list follows the
     * output schema order, so input columns absent from the output are dropped and every output
     * column must come either from the partition or from the input.
     */
    private String executeInsertSelectSql(BigQuerySQLDialect dialect, String projectId, String datasetId,
            String temporaryTableId, String targetTableId, Partition partition, Schema temporaryTableSchema) {
        List<String> inputColumnNames = getColumnNames(inputDS);
        List<String> outputColumnNames = getColumnNames(outputDS);
        List<String> selectColumnNames = new ArrayList<String>();

        for (String columnName : outputColumnNames) {
            Type outputType = outputDS.getSchema().getColumn(columnName).getType();

            // A partition dimension wins over an input column of the same name, so the stored
            // value always equals the partition being written.
            if (partition != null && !partition.isNP() && partition.getDimensionValues().containsKey(columnName)) {
                // column is partition column: fill it with the partition identifier value,
                // cast to the output type
                String constant = ExpressionUtils.getStringForDimensionValue(partition.getDimensionValues().get(columnName), outputType);
                selectColumnNames.add(castConstant(outputType, constant, dialect) + " AS " + dialect.quoteIdentifier(columnName));
            } else if (inputColumnNames.contains(columnName)) {
                SchemaColumn sc = inputDS.getSchema().getColumn(columnName);
                boolean castToOutputType = false;

                // External parquet columns are cast only when their original date type disagrees
                // with the output type; managed parquet columns are cast only when the output type
                // is DATETIMENOTZ.
                if ("parquet".equals(inputDS.getFormatType()) && !inputDS.isManaged()
                        && parquetTypeNeedsTempTable(sc, outputType)) {
                    castToOutputType = true;
                }
                if ("parquet".equals(inputDS.getFormatType()) && inputDS.isManaged()) {
                    castToOutputType = outputType == Type.DATETIMENOTZ;
                }

                SchemaColumn temporaryTableColumn = temporaryTableSchema.getColumn(columnName);
                if (temporaryTableColumn == null) {
                    throw new IllegalStateException("Missing column: " + columnName + " in input dataset");
                }
                if (castToOutputType) {
                    logger.info("Need to cast " + columnName + " as " + outputType);
                    selectColumnNames.add(castColumn(outputType, columnName, dialect) + " AS " + dialect.quoteIdentifier(columnName));
                } else {
                    // Handles date strings kept as STRING in the temporary table: a value like
                    // 2021/03/04 goes through PARSE_DATE with year/month/day, while 2021-03-04
                    // goes through DATE; the doubled percent signs are format escapes that become
                    // single ones.
                    if (outputType == Type.DATEONLY && temporaryTableColumn.getType() == Type.STRING) {
                        selectColumnNames.add(String.format(
                                "CASE WHEN CONTAINS_SUBSTR(%1$s, '/') THEN PARSE_DATE('%%Y/%%m/%%d', %1$s) ELSE DATE(%1$s) END AS %1$s",
                                dialect.quoteIdentifier(columnName)));
                    } else {
                        selectColumnNames.add(dialect.quoteIdentifier(columnName));
                    }
                }
            } else {
                throw new IllegalStateException("Missing column: " + columnName + " in input dataset");
            }
        }

        // Produces INSERT target (quoted output columns) SELECT expressions FROM temporary table,
        // with the two lists in the same order so each expression lands in its column.
        return "INSERT " + dialect.getQuotedTableFullName(projectId, datasetId, targetTableId) + " ("
                + Joiner.on(",").join(quoteColumnNames(outputColumnNames, dialect)) + ")\nSELECT "
                + Joiner.on(",").join(selectColumnNames) + "\nFROM "
                + dialect.getQuotedTableFullName(projectId, datasetId, temporaryTableId);
    }

    /**
     * Chooses load options by input format; CSV is checked again here and rejected with
     * IllegalStateException, and any format other than csv, avro, orcfile or parquet throws as
     * well.
     */
    private LoadFromCloudStorageOptions buildLoadOptions(Dataset dataset) {
        switch (dataset.getFormatType()) {
            case "csv": {
                CSVFormatConfig config = dataset.getFormatParamsAs(CSVFormatConfig.class);
                CompatibilityCheck check = isCsvSupported(config);
                if (!check.isOk()) {
                    throw new IllegalStateException(check.errorMessage);
                }

                LoadCsvFromCloudStorageOptions options = new LoadCsvFromCloudStorageOptions();
                // Autodetection is off so the temporary or target table schema, not BigQuery's
                // guess, defines the columns.
                options.autodetect = false;
                options.fieldDelimiter = config.getSeparatorChar();
                options.quote = config.getQuoteChar();
                // Quoted newlines are allowed for every style except NO_ESCAPE_NO_QUOTE.
                options.allowQuotedNewlines = config.style != CSVFormatConfig.CSVStyle.NO_ESCAPE_NO_QUOTE;
                // All rows before the data are skipped: for example two rows before the header, a
                // parsed header and one row after it give 2 + 1 + 1 = 4.
                options.skipLeadingRows = config.skipRowsAfterHeader + config.skipRowsBeforeHeader
                        + (config.parseHeaderRow ? 1 : 0);
                return options;
            }
            case "avro":
                return new LoadAvroFromCloudStorageOptions();
            case "orcfile":
                return new LoadORCFromCloudStorageOptions();
            case "parquet":
                return new LoadParquetFromCloudStorageOptions();
            default:
                throw new IllegalStateException("Unhandled dataset format type: " + dataset.getFormatType());
        }
    }

    private List<String> buildSourceUris(GCSDatasetHandler gcsDatasetHandler, FilePartitioner.ResolvedFilesFilterResult filterResult)
            throws IOException, DKUSecurityException, CodedException {
        // A trailing slash is removed from the root so that joining it with a path beginning with
        // a slash does not produce a double slash.
        String rootPath = gcsDatasetHandler.getProviderRootPath();
        if (rootPath.endsWith("/"))
            rootPath = rootPath.substring(0, rootPath.length() - 1);

        List<String> sourceUris = new ArrayList<String>();
        // Each file selected by the partition filter becomes one source URI; an empty selection
        // yields an empty list.
        for (FSPath fsPath : filterResult.getAllPaths()) {
            String uri = rootPath + fsPath.path();
            logger.debug("Adding file to sourceUris: " + uri);
            sourceUris.add(uri);
        }

        return sourceUris;
    }

    /**
     * Returns names in schema order; executeInsertSelectSql relies on that order for the output
     * column list.
     */
    private static ImmutableList<String> getColumnNames(Dataset dataset) {
        return FluentIterable.from(dataset.getSchema().getColumns()).transform(new Function<SchemaColumn, String>() {
            @Override
            public String apply(SchemaColumn input) {
                return input.getName();
            }
        }).toList();
    }

    /**
     * A null errorMessage means the check passed, and unsupported rejects a null message, so a
     * failed check can never look like a pass.
     */
    private static class CompatibilityCheck {
        public String errorMessage;

        public static CompatibilityCheck ok() {
            return new CompatibilityCheck();
        }

        public static CompatibilityCheck unsupported(String errorMessage) {
            CompatibilityCheck result = new CompatibilityCheck();
            result.errorMessage = Preconditions.checkNotNull(errorMessage);
            return result;
        }

        public boolean isOk() {
            return errorMessage == null;
        }
    }

    /**
     * Checks in order that the input counts as GCS, that the output uses the BigQuery handler, and
     * that the input format can be loaded; the first failing check supplies the message.
     */
    private static CompatibilityCheck isCompatible(Dataset inputDS, Dataset outputDS, SerializedRecipe.RecipeOutput recipeOutput) {
        if (!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "GCS")) {
            return CompatibilityCheck.unsupported("Input dataset is not in Google Cloud Storage");
        }

        DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
        if (outputMeta != BuiltinSQLDatasets.BIGQUERY_META) {
            return CompatibilityCheck.unsupported("Output dataset is not in Google BigQuery");
        }

        switch (inputDS.getFormatType()) {
            case "csv": {
                CSVFormatConfig csvFormatConfig = inputDS.getFormatParamsAs(CSVFormatConfig.class);
                return isCsvSupported(csvFormatConfig);
            }

            case "avro":
                return CompatibilityCheck.ok();

            case "orcfile":
                return CompatibilityCheck.ok();

            case "parquet":
                return CompatibilityCheck.ok();

            default:
                return CompatibilityCheck.unsupported("Input format not supported: " + inputDS.getFormatType());
        }
    }
    
    /**
     * Requires a UTF-8 charset, a supported quoting style and a non-null ASCII separator, and
     * returns the first failing condition.
     */
    private static CompatibilityCheck isCsvSupported(CSVFormatConfig config) {
        if (!StringUtils.isUtf8(config.charset)) {
            return CompatibilityCheck.unsupported("Input charset not supported: " + config.charset);
        }
        
        switch (config.style) {
            // If the quote check passes, control falls through into the next case's break and
            // continues to the separator check; for example a double quote (code 34) passes, while
            // a null character or a code above 127 is rejected.
            case EXCEL: {
                // The quoting character must be a non-null ASCII character
                if (config.getQuoteChar() == '\0' || config.getQuoteChar() > 127) {
                    return CompatibilityCheck.unsupported(
                            "Input quoting character not supported: '" + config.getQuoteChar() + "'");
                }

            }
            case NO_ESCAPE_NO_QUOTE: {
                // Nothing more to check for this style
                break;
            }
            case UNIX: {
                return CompatibilityCheck.unsupported(
                        "Unix quoting style not supported by Google BigQuery loader.");
            }
            case ESCAPE_ONLY_NO_QUOTE: {
                return CompatibilityCheck.unsupported(
                        "Escape style not supported by Google BigQuery loader.");
            }
            default: {
                return CompatibilityCheck.unsupported("Unexpected CSVStyle: " + config.style);
            }
        }
        
        char separatorChar = config.getSeparatorChar();
        // The separator must be a single non-null ASCII character, code 1 to 127; a separator such
        // as a tab (code 9) passes.
        if (separatorChar == '\0' || separatorChar > 127) {
            return CompatibilityCheck.unsupported("input separator not supported: '" + config.getSeparatorStr() + "'");
        }

        return CompatibilityCheck.ok();
    }
    
    /**
     * One shared logger for the class, used by the static checks as well as the instance methods.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sync.gcstobigquery");
}
