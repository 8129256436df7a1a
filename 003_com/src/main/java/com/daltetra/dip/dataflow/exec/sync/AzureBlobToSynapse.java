/*
 * Loads the files of an Azure Blob Storage dataset into a Synapse, Azure SQL Server data warehouse
 * or Fabric Warehouse table by running SQL on the target database instead of streaming rows. The
 * static setCompatible and getCopyMode check beforehand whether the input format, the Azure
 * authentication and the target connection allow this path; when they do not, they throw
 * AzureBlobToSynapseImpossibleException. After initForAutoFastPath sets the datasets, partition
 * and write mode, run lists the input files, prepares the output table, and passes file locations,
 * one at a time or in batches, to a SynapseLoadSQLBuilder. connectToDatabase runs each built
 * command list, runs the registered teardown statements in reverse, and commits once per list.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FabricWarehouseConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLServerConnection;
import com.daltetra.dip.connections.SynapseConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.FSSubgraphHelper;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.AzureBlobDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SynapseSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fast-path executor. The builder chosen in the constructor is kept for the object's lifetime.
 * inputDS, outputDS, outputPartition, authCtx and the other inherited fields must be set before
 * run is called, for example by initForAutoFastPath.
 */
public class AzureBlobToSynapse extends SISORecipeExecutor implements AutoFastPathConnector {

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    /**
     * Builds the SQL for each load: the Polybase builder when loadParams.usePolybase is true, the
     * COPY builder otherwise. Its identity flags are set again before every build.
     */
    private final SynapseLoadSQLBuilder sqlBuilder;
    /**
     * Never null after construction. When the caller passes null, the Polybase flag comes from the
     * dip.loadToSynapse.usePolybase application parameter, which defaults to false.
     */
    private final SyncRecipeParams.LoadToSynapseParams loadParams;

    public AzureBlobToSynapse(SyncRecipeParams.LoadToSynapseParams loadParams) {
        this.loadParams = (loadParams == null) ? makeDefaultLoadParams() : loadParams;
        this.sqlBuilder =
            this.loadParams.usePolybase ?
                new AzureBlobToSynapseWithPolybase() :
                new AzureBlobToSynapseWithCopy();
    }

    /**
     * Decides whether buildLoadFromTempTable applies the Parquet date conversions. Only a
     * SynapseSQLDialect qualifies, so other SQL Server dialects get plain column copies.
     */
    static boolean isSynapseDialect(SQLDialect dialect) {
        return dialect instanceof SynapseSQLDialect;
    }

    private static SyncRecipeParams.LoadToSynapseParams makeDefaultLoadParams() {
        SyncRecipeParams.LoadToSynapseParams loadParams = new SyncRecipeParams.LoadToSynapseParams();
        loadParams.usePolybase = ApplicationConfigurator.getParams().getBoolParam("dip.loadToSynapse.usePolybase", false);
        return loadParams;
    }

    /**
     * Strategy that turns Azure locations into an ordered SQLCommandList. run calls the list
     * overload when canLoadMultipleFiles is true and the single-location overload otherwise.
     */
    public abstract static class SynapseLoadSQLBuilder {
        /**
         * executeCopy writes both flags from the output connection just before each
         * buildSqlSequence call, so subclasses can read them while building.
         */
        protected boolean useManagedIdentity;
        protected boolean useFabricEntraID;

        abstract SQLCommandList buildSqlSequence(AzureConnection azure, CloudBlobSupport.CopyMode copyMode, SQLDialect dialect, CloudBlobSupport.LocationToLoad abfsLocation, SQLUtils.SQLTable targetTable, AzureBlobToSynapse recipe) throws DKUSecurityException, IOException;

        abstract SQLCommandList buildSqlSequence(AzureConnection azure, CloudBlobSupport.CopyMode copyMode, SQLDialect dialect, List<CloudBlobSupport.LocationToLoad> abfsLocations, SQLUtils.SQLTable targetTable, AzureBlobToSynapse recipe) throws DKUSecurityException, IOException;

        public void setUseManagedIdentity(boolean useManagedIdentity) {
            this.useManagedIdentity = useManagedIdentity;
        }

        public void setUseFabricEntraID(boolean useFabricEntraID) {
            this.useFabricEntraID = useFabricEntraID;
        }

        abstract boolean canLoadMultipleFiles();
    }

    /**
     * Signals that this fast path cannot be used; setCompatible turns it into a non-selectable
     * status instead of a failure.
     */
    public static class AzureBlobToSynapseImpossibleException extends CloudBlobSupport.CloudBlobToSQLImpossibleException {
        private static final long serialVersionUID = 1L;

        AzureBlobToSynapseImpossibleException(String message) {
            super(message);
        }
    }

    /**
     * These accessors let the SQL builders, which receive this recipe as a parameter, read the
     * datasets, output partition, auth context and project key.
     */
    public Dataset getInputDS() {
        return this.inputDS;
    }

    public Dataset getOutputDS() {
        return this.outputDS;
    }

    public Partition getOutputPartition() {
        return this.outputPartition;
    }

    public AuthCtx getAuthCtx() {
        return this.authCtx;
    }

    public String getContextProjectKey() {
        return this.contextProjectKey;
    }

    /**
     * Marks the status selectable first. It then records the rejection reason as non-selectable
     * when the input is not Azure, the output type does not match databaseMeta, a SQL Server
     * output is not flagged as Azure DWH, or getCopyMode refuses the combination. Only
     * AzureBlobToSynapseImpossibleException is converted this way; IOException and
     * DKUSecurityException propagate to the caller.
     */
    public static void setCompatible(DatasetHandler.DatasetMeta<?, ?> databaseMeta, AuthCtx authCtx, Dataset inputDS, Dataset outputDS,
            RecipeEngineStatus status, SyncRecipeParams.LoadToSynapseParams loadParams)
            throws IOException, DKUSecurityException {
        DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
        status.isSelectable = true;
        try {
            if (!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "Azure")) {
                throw new AzureBlobToSynapseImpossibleException("Input dataset is not in Azure Blob Storage");
            }
            // A Fabric target requires a Fabric output, and a Synapse target accepts Synapse or
            // SQL Server outputs. The last branch applies to any SQL Server output, whatever
            // databaseMeta is.
            if (databaseMeta == BuiltinSQLDatasets.FABRIC_WAREHOUSE_META && outputMeta != databaseMeta) {
                throw new AzureBlobToSynapseImpossibleException("Output dataset is not a Fabric Warehouse dataset");
            } else if (databaseMeta == BuiltinSQLDatasets.SYNAPSE_META && outputMeta!= BuiltinSQLDatasets.SYNAPSE_META && outputMeta != BuiltinSQLDatasets.SQLSERVER_META) {
                throw new AzureBlobToSynapseImpossibleException("Output dataset is not a Synapse or SQL Server Warehouse dataset");
            } else if (outputMeta == BuiltinSQLDatasets.SQLSERVER_META && !isAzureDWH(outputDS)) {
                throw new AzureBlobToSynapseImpossibleException("Output dataset is not a SQL Server Warehouse dataset");
            }

            // Called only for its checks; the returned mode is discarded and computed again in
            // run.
            getCopyMode(authCtx, inputDS, outputDS, loadParams);
        } catch (AzureBlobToSynapseImpossibleException e) {
            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    /**
     * Sets every field that run relies on, then calls clearOutputPartitionsIfNeeded last, once
     * writeMode and the partition are in place. The output partition is the same object as the
     * input cloud partition.
     */
    @Override
    public void initForAutoFastPath(AuthCtx authCtx, WarningsContext warnContext,  Dataset cloudDataset, Partition cloudPartition, Dataset synapseDataset, Output.WriteMode writeMode) throws Exception {
        this.outputDS = synapseDataset;
        this.inputDS = cloudDataset;
        this.contextProjectKey = synapseDataset.getProjectKey();
        this.inputPartitions = Lists.newArrayList(cloudPartition);
        this.outputPartition = cloudPartition;
        this.writeMode = writeMode;
        this.authCtx = authCtx;
        this.warnContext = warnContext;

        clearOutputPartitionsIfNeeded();
    }

    @Override
    public void run() throws Exception {
        // try-with-resources closes both handlers. The casts require the output to be a SQL table
        // dataset and the input handler to be an Azure Blob one.
        try (AbstractSQLTableDatasetHandler vti = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, this.outputDS);
             AzureBlobDatasetHandler abdh = (AzureBlobDatasetHandler) new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, this.inputDS)) {

            FilePartitioner.ResolvedFilesFilterResult filterResult = FSSubgraphHelper.getInputFiles(this.inputPartitions, abdh);
            // The connection data supplies the dialect and the connection whose type and params
            // decide autocommit handling and the builder's identity flags.
            SQLConnectionProvider.SQLConnectionData connData = vti.getConnectionData();
            SQLUtils.SQLTable table = vti.getResolvedTable();
            AzureConnection azure = abdh.getConnection();
            CloudBlobSupport.CopyMode copyMode = getCopyMode(authCtx, inputDS, outputDS, loadParams);

            AzureBlobDatasetHandler.HDFSInterface hdfsInterface;
            // CSV loads use the WASB interface, and Parquet and ORC loads use ABFS. Here the
            // choice only changes the fully qualified root path the locations are built from.
            if (copyMode.type == CloudBlobSupport.CopyModeType.CSV) {
                hdfsInterface = AzureBlobDatasetHandler.HDFSInterface.WASB;
            } else {
                hdfsInterface = AzureBlobDatasetHandler.HDFSInterface.ABFS;
            }
            logger.info("Setting HDFS interface of input to " + hdfsInterface + " because format is " + copyMode.type);

            String rootPath = abdh.getFullyQualifiedRootPath(hdfsInterface);
            // With a single-file dataset, each listed path maps to the root path itself.
            boolean isSingleFile = abdh.isSingleFile();

            // One connection serves table preparation and every copy batch. It is closed on
            // success; on any failure it is rolled back and closed before the exception is
            // rethrown.
            SQLConnectionProvider.SQLConnectionWrapper conn = vti.newConnection();
            try {
                // The table is created or cleared and committed before any copy, so the loads
                // insert into a table that already exists.
                prepareOutputTable(conn, vti, connData);

                List<CloudBlobSupport.LocationToLoad> storageLocations = new ArrayList<>();
                // Batch size for builders that accept several files.
                // dku.azure.copyInto.maxFilesPerCopy defaults to 50, so 120 files load as batches
                // of 50, 50 and 20.
                int maxFiles = ApplicationConfigurator.getParams().getIntParam("dku.azure.copyInto.maxFilesPerCopy", 50);
                for (FSPath path : filterResult.getAllPaths()) {
                    String fullPath;
                    // A single-file dataset, or a path of "/" or empty, loads the root path.
                    // Otherwise rootPath and the relative path are joined by plain concatenation,
                    // with no separator added.
                    if(isSingleFile || "/".equals(path.path()) || "".equals(path.path())) {
                        fullPath = rootPath;
                    } else {
                        fullPath = rootPath + path.path();
                    }
                    CloudBlobSupport.LocationToLoad azureBlobStorageLocation = CloudBlobSupport.getAzureBlobStorageLocation(fullPath);
                    if (sqlBuilder.canLoadMultipleFiles()){
                        storageLocations.add(azureBlobStorageLocation);
                        // Flushes as soon as the batch reaches maxFiles. Each flush commits on its
                        // own, so a later failure leaves earlier batches loaded.
                        if (storageLocations.size() >= maxFiles) {
                            executeCopy(conn, vti, connData, table, azure, storageLocations, copyMode);
                            storageLocations.clear();
                        }
                    } else {
                        executeCopy(conn, vti, connData, table, azure, azureBlobStorageLocation, copyMode);
                    }

                }
                // Sends the remainder smaller than maxFiles. Nothing runs here when there were no
                // files or the count was an exact multiple of maxFiles.
                if (!storageLocations.isEmpty()) {
                    executeCopy(conn, vti, connData, table, azure, storageLocations, copyMode);
                }
                conn.close();
            } catch (Exception e) {
                logger.error("Synapse load failed", e);
                SQLUtils.unsafeRollbackAndClose(conn);
                throw e;
            }
        }
    }

    /**
     * Lets the dialect drop and recreate the table or partition according to writeMode. Any
     * messages it reports are joined by newlines into one SQL_CREATE_QUERY_WARNING.
     */
    private void prepareOutputTable(
            SQLConnectionProvider.SQLConnectionWrapper conn, AbstractSQLTableDatasetHandler vti, SQLConnectionProvider.SQLConnectionData connData)
            throws SQLException, DKUSecurityException, Exception {
        SQLDialect dialect = connData.getDialect();
        logger.info("Setup Synapse output partition : " + outputPartition.id());
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        dialect.dropIfNeededAndCreateTableOrPartition(authCtx, connData, conn, outputDS, outputPartition, writeMode, messages);
        if (!messages.isEmpty()) {
            warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
        }
        conn.commit();
    }

    /**
     * Returns no sub-runnables.
     */
    @Override
    public List<FlowRunnable> getRunnables() {
        return Collections.emptyList();
    }

    /**
     * Builds INSERT INTO target (all output columns) SELECT ... FROM temporaryTableName, with one
     * select expression per output column in output-schema order. A column that is a dimension of
     * the output partition gets the partition value as a typed literal; any other column must
     * exist in the input schema. For output columns a and b, where b is a partition dimension with
     * value x, the statement selects a, then the quoted x AS b.
     */
    public SQLCommand buildLoadFromTempTable(SQLDialect dialect, SQLUtils.SQLTable targetTable, String temporaryTableName, CloudBlobSupport.CopyMode copyMode) {
        String quotedTableFullName = dialect.getQuotedTableFullName(targetTable);

        // Input column names, used only to check that each non-partition output column exists in
        // the input.
        Set<String> inputColumnNames = inputDS.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());

        List<String> selectClauseFields = new ArrayList<>();
        List<String> targetColumnFields = new ArrayList<>();
        for (SchemaColumn col : outputDS.getSchema().columns) {
            String quotedColumnName = dialect.quoteIdentifier(col.getName());
            targetColumnFields.add(quotedColumnName);
            if (this.outputPartition != null && this.outputPartition.getDimensionValues().containsKey(col.getName())) {
                DimensionValue dimensionValue = this.outputPartition.getDimensionValues().get(col.getName());
                String dimensionSQLValue = ExpressionUtils.getStringForDimensionValue(dimensionValue, col.getType());
                // The dimension value is quoted with the dialect's date, date-only or
                // naive-datetime literal form to match the column type; any other type is sent as
                // a string literal.
                if (col.getType() == Type.DATE) {
                    selectClauseFields.add(dialect.quoteDate(dimensionSQLValue) + " as " + quotedColumnName);
                } else if (col.getType() == Type.DATEONLY) {
                    selectClauseFields.add(dialect.quoteDateOnly(dimensionSQLValue) + " as " + quotedColumnName);
                } else if (col.getType() == Type.DATETIMENOTZ) {
                    selectClauseFields.add(dialect.quoteDatetimeNoTz(dimensionSQLValue) + " as " + quotedColumnName);
                } else {
                    selectClauseFields.add(dialect.quoteString(dimensionSQLValue) + " as " + quotedColumnName);
                }
            } else if (inputColumnNames.contains(col.getName())) {
                if (col.getType() == Type.DATE) {
                    // The conversion applies only to Synapse Parquet loads whose column
                    // originalType is date_day. A stored 19000 becomes 2022-01-08 at 00:00 with
                    // offset +00:00.
                    if (isSynapseDialect(dialect) && copyMode.type == CloudBlobSupport.CopyModeType.PARQUET
                        && "date_day".equalsIgnoreCase(col.originalType)) {
                        // The column holds a day count since the epoch; convert it like this:
                        //  TODATETIMEOFFSET(DATEADD(DAY, {column}, CAST('1970-01-01' AS DATE)), 0)
                        // to get a timestamp with timezone offset 0
                        String exprDate = String.format("DATEADD(DAY, %s, CAST('1970-01-01' AS DATE))", quotedColumnName);
                        String exprTimestamp = String.format("TODATETIMEOFFSET(%s, 0)", exprDate);
                        selectClauseFields.add(exprTimestamp + " AS " + quotedColumnName);
                    } else {
                        selectClauseFields.add(quotedColumnName);
                    }
                } else if (col.getType() == Type.DATEONLY) {
                    // On Synapse Parquet loads, DATEONLY day counts are converted without an
                    // offset, so 3 becomes 1970-01-04. Unlike DATE, no originalType check is made
                    // here.
                    if (isSynapseDialect(dialect) && copyMode.type == CloudBlobSupport.CopyModeType.PARQUET) {
                        String expr = String.format("DATEADD(DAY, %s, CAST('1970-01-01' AS DATE))", quotedColumnName);
                        selectClauseFields.add(expr + " AS " + quotedColumnName);
                    } else {
                        selectClauseFields.add(quotedColumnName);
                    }
                } else {
                    selectClauseFields.add(quotedColumnName);
                }
            } else {
                // this is potentially a partitioning column, but should have been caught above
                throw new IllegalStateException("Missing column: " + col.getName() + " in input dataset");
            }
        }

        // INSERT INTO {{tableName}} ( {{targetColumns}} ) SELECT {{selectClause}} FROM {{temporaryTableName}}
        String targetColumns = Joiner.on(", ").join(targetColumnFields);
        String selectClause = Joiner.on(", ").join(selectClauseFields);
        // The null log text and null teardown mean this command is logged as its SQL and leaves
        // nothing to undo.
        return new SQLCommand(String.format("INSERT INTO %s ( %s ) SELECT %s FROM %s", quotedTableFullName, targetColumns, selectClause, temporaryTableName), null, null);
    }

    /**
     * Single-location load, used when the builder cannot take several files. The casts require the
     * output connection to be a SQLServerConnection. The identity flags are refreshed from it on
     * every call, before the sequence is built and run.
     */
    private void executeCopy(SQLConnectionProvider.SQLConnectionWrapper conn, AbstractSQLTableDatasetHandler vti,
            SQLConnectionProvider.SQLConnectionData connData, SQLUtils.SQLTable table, AzureConnection azure, CloudBlobSupport.LocationToLoad azureBlobStorageLocation, CloudBlobSupport.CopyMode copyMode)
                    throws Exception {
        SQLDialect dialect = connData.getDialect();
        sqlBuilder.setUseManagedIdentity(((SQLServerConnection) connData.getConnection()).useManagedIdentityForFastPath());
        sqlBuilder.setUseFabricEntraID(((SQLServerConnection) connData.getConnection()).useFabricEntraIDForFastPath());
        SQLCommandList sqlSequence = sqlBuilder.buildSqlSequence(azure, copyMode, dialect, azureBlobStorageLocation, table, this);
        connectToDatabase(conn, vti, connData, dialect, sqlSequence, copyMode);
    }

    /**
     * Batch variant of the single-location load, with the same flag refresh; run calls it with the
     * locations collected so far.
     */
    private void executeCopy(SQLConnectionProvider.SQLConnectionWrapper conn, AbstractSQLTableDatasetHandler vti,
            SQLConnectionProvider.SQLConnectionData connData, SQLUtils.SQLTable table, AzureConnection azure, List<CloudBlobSupport.LocationToLoad> azureBlobStorageLocations, CloudBlobSupport.CopyMode copyMode)
                    throws Exception {
        SQLDialect dialect = connData.getDialect();
        sqlBuilder.setUseManagedIdentity(((SQLServerConnection) connData.getConnection()).useManagedIdentityForFastPath());
        sqlBuilder.setUseFabricEntraID(((SQLServerConnection) connData.getConnection()).useFabricEntraIDForFastPath());
        SQLCommandList sqlSequence = sqlBuilder.buildSqlSequence(azure, copyMode, dialect, azureBlobStorageLocations, table, this);
        connectToDatabase(conn, vti, connData, dialect, sqlSequence, copyMode);
    }


    /**
     * Runs one command sequence and commits it in this order: pre-write statements, the commands
     * in list order, the teardowns of the commands that succeeded in reverse, post-write
     * statements, then a commit. Synapse and FabricWarehouse connections, and connections with
     * autocommitMode, skip the implicit-transaction switching.
     */
    private void connectToDatabase(SQLConnectionProvider.SQLConnectionWrapper conn, AbstractSQLTableDatasetHandler vti, SQLConnectionProvider.SQLConnectionData connData,
            SQLDialect dialect, SQLCommandList sqlSequence, CloudBlobSupport.CopyMode copyMode)
            throws Exception {

        boolean initialAutocommitMode = "Synapse".equals(connData.getConnection().type) || "FabricWarehouse".equals(connData.getConnection().type) || connData.getConnection().getParams().autocommitMode;

        SQLUtils.executePreWriteStatements(connData, conn, outputDS);
        try (Statement statement = conn.createStatement()) {

            // For other connections, implicit transactions are switched off and the open
            // transaction is committed before the sequence. They are switched back on in finally,
            // whether or not the sequence failed.
            if (!initialAutocommitMode) {
                logger.info("Setting auto commit off");
                statement.execute("SET IMPLICIT_TRANSACTIONS OFF; COMMIT TRANSACTION;");
            }

            // teardown statements are run in reverse order of their setup
            LinkedList<SQLCommand> teardownSequence = new LinkedList<>();
            try {
                for (SQLCommand sqlCommand : sqlSequence) {
                    executeStatement(statement, sqlCommand);
                    // A teardown is registered only after its command succeeded. If commands A, B
                    // and C each have a teardown and C fails, teardown runs B then A, and C's own
                    // teardown never runs.
                    if (StringUtils.isNotBlank(sqlCommand.teardownSql)) {
                        teardownSequence.addLast(sqlCommand);
                    }
                }
            } catch (Exception e) {
                logger.error("Copy from external table to target table failed", e);
                // The failure is rethrown, possibly rewrapped as a coded CSV error, and the
                // finally block still runs the teardowns before it propagates.
                throw inspectErrorForDelimiterIssues(e, copyMode);
            } finally {
                while (!teardownSequence.isEmpty()) {
                    SQLCommand sqlCommand = teardownSequence.pollLast();
                    executeTeardownStatement(statement, sqlCommand);
                }

                if (!initialAutocommitMode) {
                    logger.info("Setting auto commit back on");
                    statement.execute("SET IMPLICIT_TRANSACTIONS ON;");
                }
            }
        } catch (Exception e) {
            logger.error("Azure Synapse statement failed", e);
            throw e;
        }

        // Reached only when every command and teardown succeeded.
        logger.info("Committing Azure Synapse transaction");
        SQLUtils.executePostWriteStatements(connData, conn, outputDS);
        conn.commit();
    }

    /**
     * Maps known Synapse loader messages, checked against the exception's causes, to coded errors.
     * Only CSV loads are inspected, and which messages are checked depends on whether quoting is
     * on. The original exception is returned unchanged when nothing matches; otherwise it is kept
     * as the cause of the coded error.
     */
    private Exception inspectErrorForDelimiterIssues(Exception e, CloudBlobSupport.CopyMode copyMode) throws Exception {
        if (copyMode.type == CloudBlobSupport.CopyModeType.CSV) {
            if (!copyMode.useQuoting
                    && ExceptionUtils.hasCauseWithMessageRe(e, ".*HadoopExecutionException.*Too many columns in the line.*")) {
                return new CodedSQLException(SQLCodes.ERR_SYNAPSE_CSV_DELIMITER, "CSV field separator present in the data, quoting is needed", e);
            }
            if (copyMode.useQuoting
                    && ExceptionUtils.hasCauseWithMessageRe(e, ".*HadoopExecutionException.*Could not find a delimiter after string delimiter.*")) {
                return new CodedSQLException(SQLCodes.ERR_SYNAPSE_CSV_DELIMITER, "CSV quoting character present in the data, use a different quoting character", e);
            }
            if (copyMode.useQuoting
                    && ExceptionUtils.hasCauseWithMessageRe(e, ".*HadoopExecutionException.*No closing string delimiter.*")) {
                return new CodedSQLException(SQLCodes.ERR_SYNAPSE_CSV_DELIMITER, "Newline characters present in the data, can't load from CSV", e);
            }
            // The missing hierarchical-namespace failure is recognised only when quoting is
            // enabled.
            if (copyMode.useQuoting
                    && ExceptionUtils.hasCauseWithMessageRe(e, "Not able to validate external location.*\\(409\\) Conflict")) {
                return new CodedSQLException(SQLCodes.ERR_SYNAPSE_CSV_ABFS_NO_HIERARCHICAL_NAMESPACE, "ABFS interface cannot be used because hierarchical namespaces is not enabled on storage account, use WASB", e);
            }
        }

        return e;
    }

    private void executeStatement(Statement statement, SQLCommand sqlCommand) throws SQLException {
        // Logs sqlForLog when it is non-blank, so a command can log different text from the SQL it
        // executes.
        logger.info("sequence Executing SQL: " + StringUtils.defaultIfBlank(sqlCommand.sqlForLog, sqlCommand.sql));
        statement.execute(sqlCommand.sql);
    }

    private void executeTeardownStatement(Statement statement, SQLCommand sqlCommand) throws SQLException {
        logger.info("sequence Executing SQL: " + sqlCommand.teardownSql);
        statement.execute(sqlCommand.teardownSql);
    }

    /**
     * Looks up the dataset's connection with DSSAuthCtx.newNone(). Any failure in the lookup is
     * logged and answered as false, and setCompatible then rejects the output.
     */
    private static boolean isAzureDWH(Dataset outputDS) {
        try {
            ConnectionsDAO connectionsDAO = SpringUtils.getBean(ConnectionsDAO.class);
            DSSConnection conn = connectionsDAO.getConnection(DSSAuthCtx.newNone(), outputDS.getParams().getConnection());
            return isAzureDWH(conn);
        } catch (Exception e) {
            logger.info("Output dataset is not in Azure SQL Server Data Warehouse", e);
            return false;
        }
    }

    /**
     * True only for a SQLServerConnection whose params exist and have azureDWH set.
     */
    private static boolean isAzureDWH(DSSConnection connection) {
        if (!(connection instanceof SQLServerConnection)) {
            return false;
        }
        SQLServerConnection sqlConnection = (SQLServerConnection) connection;
        return sqlConnection.getParams() != null && sqlConnection.getParams().azureDWH;
    }

    /**
     * Validates the Azure connection's authentication for this fast path, then derives the copy
     * mode from the input format. Only OAUTH2_APP and SHARED_KEY authentication are accepted, and
     * only the csv, parquet and orcfile formats.
     */
    private static CloudBlobSupport.CopyMode getCopyMode(AuthCtx authCtx, Dataset inputDS, Dataset outputDS,
            SyncRecipeParams.LoadToSynapseParams loadParams) throws IOException, DKUSecurityException {
        AzureConnection azure = (AzureConnection) new FastPathDatasetTypeStraightener().getMandatoryConnectionUnsafeUnexpanded(authCtx, inputDS, "Azure");

        if (StringUtils.isBlank(azure.params.storageAccount)) {
            throw new AzureBlobToSynapseImpossibleException("Missing storage account name on Azure Blob Storage");
        }
        switch (azure.params.authType) {
        case OAUTH2_APP:
            // PER_USER credentials are only possible when the target is Synapse using Managed Identity or Fabric using Entra ID
            String connectionName = ((AbstractSQLDatasetHandler.AbstractSQLConfig) outputDS.getParams()).connection;
            AbstractSQLConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, connectionName, AbstractSQLConnection.class);
            if (azure.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
                if (connection instanceof FabricWarehouseConnection) {
                    FabricWarehouseConnection fabricConnection = (FabricWarehouseConnection) connection;
                    if (!fabricConnection.useFabricEntraIDForFastPath()) {
                        throw new AzureBlobToSynapseImpossibleException("OAuth2 is not supported in PER_USER mode if Fabric does not use Entra ID for fast path");
                    }
                } else if (connection instanceof SynapseConnection) {
                    SynapseConnection synapseConnection = (SynapseConnection) connection;
                    if (!synapseConnection.useManagedIdentityForFastPath()) {
                        throw new AzureBlobToSynapseImpossibleException("OAuth2 is not supported in PER_USER mode if Synapse does not use Managed Identity for fast path");
                    }
                } else {
                    throw new AzureBlobToSynapseImpossibleException("OAuth2 is not supported in PER_USER mode on Azure Blob Storage.");
                }
            } else {
                // Outside per-user mode, the app secret may be blank only when the target
                // authenticates with its own identity: managed identity for Synapse, or Entra ID
                // for Fabric.
                boolean hasManagedIdentity = connection instanceof SynapseConnection && ((SynapseConnection) connection).useManagedIdentityForFastPath();
                boolean hasEntraID = connection instanceof FabricWarehouseConnection && ((FabricWarehouseConnection) connection).useFabricEntraIDForFastPath();
                if (!(hasManagedIdentity || hasEntraID) && StringUtils.isBlank(azure.params.appSecret)) {
                    throw new AzureBlobToSynapseImpossibleException("Missing app secret for Oauth2 on Azure Blob Storage (the OAuth2 Client can't be public)");
                }
            }
            // Checked for every OAuth2 case. The next check accepts either a token endpoint or a
            // tenant id.
            if (StringUtils.isBlank(azure.params.appId)) {
                throw new AzureBlobToSynapseImpossibleException("Missing app id for Oauth2 on Azure Blob Storage");
            }
            if (StringUtils.isBlank(azure.params.tokenEndpoint) && StringUtils.isBlank(azure.params.tenantId)) {
                throw new AzureBlobToSynapseImpossibleException("Missing token endpoint for Oauth2 on Azure Blob Storage");
            }
            break;
        // Shared-key access needs only a non-blank access key, in addition to the storage account
        // checked above.
        case SHARED_KEY:
            if (StringUtils.isBlank(azure.params.accessKey)) {
                throw new AzureBlobToSynapseImpossibleException("Missing access key for shared access on Azure Blob Storage");
            }
            break;
        default:
            throw new AzureBlobToSynapseImpossibleException(
                    "Authentication on Azure Blob Storage not supported: " + azure.params.authType);
        }

        // The format decides the mode. The CSV mode is built from both datasets, and the Parquet
        // and ORC modes from the input alone. OAuth2 combined with Polybase is refused for Parquet
        // and ORC but not for CSV.
        if ("csv".equals(inputDS.getFormatType())) {
            return CloudBlobSupport.getCsvToSynapse(inputDS, outputDS);
        } else if ("parquet".equals(inputDS.getFormatType())) {
            if (azure.params.authType == AzureConnection.AuthType.OAUTH2_APP && loadParams.usePolybase) {
                throw new AzureBlobToSynapseImpossibleException("OAuth2 for Parquet is not supported with polybase");
            }
            return CloudBlobSupport.getParquetToSynapse(inputDS);
        } else if ("orcfile".equals(inputDS.getFormatType())) {
            if (azure.params.authType == AzureConnection.AuthType.OAUTH2_APP && loadParams.usePolybase) {
                throw new AzureBlobToSynapseImpossibleException("OAuth2 for ORC is not supported with polybase");
            }
            return CloudBlobSupport.getOrcToSynapse(inputDS);
        } else {
            throw new AzureBlobToSynapseImpossibleException("Input file format not supported: " + inputDS.getFormatType());
        }
    }

    /**
     * Ordered list of commands that connectToDatabase runs from first to last.
     */
    protected static class SQLCommandList extends ArrayList<SQLCommand> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * One step of a load. sql is executed, and sqlForLog replaces it in logs when non-blank. A
     * non-blank teardownSql runs after the sequence ends, whether it succeeded or failed, but only
     * if sql itself succeeded.
     */
    protected static class SQLCommand {
        public final String sql;
        public final String sqlForLog;
        public final String teardownSql;

        public SQLCommand(String sql, String sqlForLog, String teardownSql) {
            this.sql = sql;
            this.sqlForLog = sqlForLog;
            this.teardownSql = teardownSql;
        }
    }

    /**
     * Shared static logger, also used by the static isAzureDWH.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.azureblobtosynapse");
}
