/*
 * Runs an upsert recipe: init picks an engine from the recipe status and builds one executor for
 * it, and run hands control to that executor. For the SQL, Hive and Impala engines, the upsert
 * queries come from UpsertRecipeService and run straight against the target. For the built-in
 * engine outside a container, and for Spark, TempDatasetBasedExecutor first computes the full
 * merged result into a temporary dataset. That temporary dataset is read from both the source and
 * the current target, and the result is then copied over the target partition. Calls are expected
 * in the order constructor, setPayload, init, then run. notifyBeforeAborting may come at any time
 * and shares the abortNotified flag with init and run.
 */
package com.daltetra.dip.dataflow.exec.upsert;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.Initializable;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.sql.AbstractSQLQueryRecipeRunner;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingNonTransformingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.exec.upsert.UpsertRecipePayloadParams.UpsertSQLMode;
import com.daltetra.dip.dataflow.exec.upsert.UpsertRecipeStatusComputer.UpsertRecipeStatus;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.cassandra.AbstractCassandraDatasetHandler;
import com.daltetra.dip.datasets.custompython.CustomDatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.datasets.fs.FsToFsProviderTransferer;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.SchemaMismatchException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.hive.HiveServer2HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveServer2HiveMetastoreSynchronizer.HiveSchemaCompatibility;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.code.hive.AbstractHiveRecipeRunner;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta.HiveRecipeParams;
import com.daltetra.dip.recipes.code.hive.NonLoopingNonTransformingHiveEngineVisualRecipeRunner;
import com.daltetra.dip.recipes.code.impala.AbstractImpalaRecipeRunner;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor.ImpalaExecutorParams;
import com.daltetra.dip.recipes.code.impala.NonLoopingNonTransformingImpalaEngineVisualRecipeRunner;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor.SparkSQLExecutorParams;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService.SQLBasedEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.UpsertRecipeService;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements both the payload-driven recipe contract and abort handling. The executor field is the
 * only thing run uses, so init must have selected one before run is called.
 */
public class UpsertRecipeRunner implements RecipeRunner, AbortableRecipeRunner, RecipeRunnerWithPayload, FlowRunnable, ContainerizedDSSEngineAble {

    /**
     * Loads the upsert parameters from the payload and generates the upsert or prepare-data SQL
     * for every engine that runs queries.
     */
    @Autowired
    private UpsertRecipeService service;

    /**
     * Returns a container configuration for the built-in engine; a null result means the built-in
     * engine runs in this process.
     */
    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    @Autowired
    protected DatasetsDAO datasetsDAO;
    @Autowired
    protected ConnectionsDAO connectionsDAO;

    @Autowired
    protected VariablesService variablesService;

    @Autowired
    protected VisualSQLRecipesBaseService visualRecipesBaseService;

    @Autowired
    protected JobAuthCtxService authCtxService;

    @Autowired
    protected FutureService futureService;


    /**
     * Null until setPayload is called; every init*Executor method reads it, so setPayload must
     * come before init.
     */
    private UpsertRecipePayloadParams params;

    /**
     * Chosen by setExecutor during init; stays null if no branch of the engine switch matches, and
     * run then throws an Error.
     */
    protected AbortableRecipeRunner executor;

    protected JobActivity activity;

    /**
     * Taken from the activity's subgraph in the constructor, which assumes the subgraph is a
     * RecipeRunnableSubgraph.
     */
    protected FlowRecipe recipe;

    /**
     * Written and read under synchronized(this) in notifyBeforeAborting and run; once true, it
     * stays true for the life of the runner.
     */
    protected boolean abortNotified;

    /**
     * Kept alongside params because the status computer and the container check take the raw
     * payload string, not the parsed params.
     */
    protected String payload;

    /**
     * Signals that the temporary dataset location already holds data, so the run stops before the
     * prepare step can overwrite or mix with it.
     */
    public class NonEmptyTemporaryDatasetException extends Exception {
        NonEmptyTemporaryDatasetException(String message) {
            super(message);
        }
    };

    /**
     * Passed to the container check in initBuiltinExecutor.
     */
    private boolean isRunningInContainer = false;

    /**
     * Holds only recipe properties whose names start with "testHarness."; a value of "true" under
     * "testHarness.failBeforeCopy" makes the temp-based run fail after the prepare step and before
     * the copy.
     */
    private Map<String, String> testProps = new HashMap<>();


    /**
     * This runner does not write directly into a target dataset, it writes into an "intermediate" dataset which is
     * then copied using FS transfer, or using an INSERT SELECT SQL statement, to the target
     *
     */
    private class TempDatasetBasedExecutor implements FlowRunnable, Initializable, EnvironmentStash.AppendModeGetter, InitializableAbortableRecipeRunner {
        /**
         * Built and saved by makeTempTargetDataset; it is a copy of the target with its storage
         * location moved aside, or a managed filesystem dataset when the target is neither file-
         * nor SQL-based.
         */
        private final Dataset tempDS;
        /**
         * Same recipe model, except its main output is the temporary dataset and the real target
         * is an extra main input.
         */
        private final FlowRecipe tempRecipe;
        /**
         * Handed to the prepare executor, so the engine reads source plus target and writes only
         * to the temporary dataset.
         */
        private final JobActivity tempActivity;

        /**
         * The prepare step; it shadows the outer executor field and must be set through
         * setPrepareExecutor before init or run.
         */
        private InitializableAbortableRecipeRunner executor;
        /**
         * Picked in the constructor from the real target's params type, so it matches the kind of
         * temporary dataset makeTempTargetDataset produced for that target.
         */
        private InitializableAbortableRecipeRunner copier;


        /**
         * The constructor has side effects, in this order: it saves the temporary dataset, it may
         * create an empty target, it may fail on an incompatible SQL target schema, it fails if
         * the temporary location is not empty, and then it picks the copier.
         */
        TempDatasetBasedExecutor() throws Exception {
            // Make fake recipe and subgraph that will read from the source AND from the target and write to the temp dataset
            FlowDataset inputFD = activity.getSubgraph().getSingleSourceDataset();
            // The subgraph is assumed to have exactly one source and one target.
            FlowDataset outputFD = activity.getSubgraph().getSingleTargetDataset();
            Dataset realTargetDS = outputFD.getMandatory(datasetsDAO);
            tempDS = makeTempTargetDataset();
            // The model is obtained through JSON.deepCopy, then its main output is pointed at the
            // temporary dataset. The target is added as a second main input so the engine can
            // merge the existing target rows with the source rows.
            SerializedRecipe tempSR = (SerializedRecipe) JSON.deepCopy(recipe.getModel());
            tempSR.getSingleOutput("main").ref = tempDS.getName();
            tempSR.addInput("main", outputFD.getFullName());
            tempRecipe = new FlowRecipe(tempSR);
            FlowDataset tempFD = new FlowDataset(tempDS);
            RecipeRunnableSubgraph tempSubgraph = new RecipeRunnableSubgraph(tempRecipe);
            tempSubgraph.addSource_NoRole(inputFD);
            tempSubgraph.addSource_NoRole(outputFD);
            tempSubgraph.addTarget_NoRole(tempFD);
            // The target is registered as a source read at the very partition that will be
            // written. For example, a target partition p1 means the prepare step reads target p1
            // and writes temporary p1.
            Map<String, List<Partition>> sourcePartitions = activity.getSubgraph().getSourcePartitions();
            Partition targetPartition = activity.getSubgraph().getTargetPartition(outputFD);
            sourcePartitions.put(outputFD.getFullName(), Lists.newArrayList(targetPartition));
            tempSubgraph.setSourcePartitions(sourcePartitions);
            // The temporary dataset is keyed by its full id and written at the same partition as
            // the real target.
            tempSubgraph.getTargetPartitions().put(tempFD.getFullId(), targetPartition);
            tempActivity = new JobActivity(tempSubgraph);

            // Now, make sure that the target exists, is compatible, etc.
            try (DatasetHandler dh = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), realTargetDS)) {
                Partition p = activity.getSubgraph().getTargetPartition(outputFD);
                // A target that is not ready is created by writing zero rows. SQL tables,
                // Cassandra and custom datasets use OVERWRITE (the SQL handler then drops to zero
                // rows); every other handler uses APPEND.
                if (!dh.getReadiness(p, null).isReady()) {
                    // Create the output with standard settings
                    WriteMode writeMode = WriteMode.APPEND;
                    if (dh instanceof AbstractSQLTableDatasetHandler) {
                        writeMode = WriteMode.OVERWRITE; // Tell SQL dh to drop (0 rows)
                    } else if (dh instanceof AbstractCassandraDatasetHandler) {
                        writeMode = WriteMode.OVERWRITE;
                    } else if (dh instanceof CustomDatasetHandler) {
                        writeMode = WriteMode.OVERWRITE;
                    }
                    DatasetUtils.performWriteOfZeroRows(dh, p, new WarningsContext(), writeMode);
                } else if (dh instanceof AbstractSQLDatasetHandler) { // If it is, check that the existing table schema is compatible
                    AbstractSQLDatasetHandler.AbstractSQLConfig config = realTargetDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(recipe.getProjectKey());
                    AbstractSQLDatasetHandler sqlDH = (AbstractSQLDatasetHandler) dh;
                    SQLConnectionData connData = sqlDH.makeConnData();
                    try (SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtxService.getAuthCtx(), recipe.getProjectKey())) {
                        // Only a SchemaMismatchException from this check changes the flow. A
                        // mismatch is fatal when the target is partitioned or
                        // noDropOnSchemaMismatch is set; otherwise it is ignored here and the run
                        // goes on.
                        SchemaReader.isManagedSchemaCompatible(realTargetDS.getSchema(), realTargetDS, conn, config.catalog, config.schema, config.table, connData);
                    } catch (SchemaMismatchException e) {
                        if (realTargetDS.getPartitioningSchema() != null && realTargetDS.getPartitioningSchema().isPartitioned()) {
                            throw new SQLException("Cannot write to table (partitioned), table already exists but with an incompatible schema: " + e.getMessage(), e);
                        } else if (config.noDropOnSchemaMismatch) {
                            throw new SQLException("Cannot write to table, table already exists but with an incompatible schema: " + e.getMessage(), e);
                        }
                    }
                }
            }

            // The temporary location must start empty. For file datasets this means no non-empty
            // path; for SQL tables it means the table does not exist. Other handler types are not
            // checked.
            try (DatasetHandler dh = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), tempDS)) {
                if (dh instanceof AbstractFSDatasetHandler) {
                    AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler) dh;
                    if (fsdh.getFirstNonEmptyPath() != null) {
                        throw new NonEmptyTemporaryDatasetException("Temporary location is not empty; it may contain remnants of a previous failed or aborted run. " +
                                "Check if data needs to be salvaged from " 
                                + tempDS.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).path 
                                + " in connection " 
                                + tempDS.getParams().getConnection());
                    }
                } else if (dh instanceof AbstractSQLTableDatasetHandler) {
                    AbstractSQLTableDatasetHandler sqldh = (AbstractSQLTableDatasetHandler) dh;
                    AbstractSQLDatasetHandler.AbstractSQLConfig rawAbstractConfig = sqldh.getResolvedAbstractConfig();
                    try (SQLConnectionWrapper conn = sqldh.newConnection()) {
                        // Expands only the catalog, table and schema fields, allowing variables
                        // that stay unresolved, so the existence check uses the actual table name
                        // at this moment.
                        AbstractSQLDatasetHandler.AbstractSQLConfig configWithJITResolvedTableLoc = 
                                (AbstractSQLDatasetHandler.AbstractSQLConfig) VariablesUtils.expandObjectFieldsAllowUnresolved(recipe.getProjectKey(), rawAbstractConfig, "catalog", "table", "schema");
                        SQLDialect dialect = sqldh.getDialect();
                        SQLTable table = new SQLTable(configWithJITResolvedTableLoc.catalog, configWithJITResolvedTableLoc.schema, configWithJITResolvedTableLoc.table);
                        // Table existence is tested through the dialect with a blank schema passed
                        // as null.
                        if (dialect.tableExists(authCtxService.getAuthCtx(), sqldh.getConnectionData(), conn, table.getCatalog(), table.getSchemaNullIfBlank(), table.getTable(), recipe.getProjectKey())) {
                            throw new NonEmptyTemporaryDatasetException("Temporary location is not empty; it may contain remnants of a previous failed or aborted run. " +
                                    "Check if data needs to be salvaged from " 
                                    + dialect.getQuotedTableFullName(table)
                                    + " in connection "
                                    + tempDS.getParams().getConnection());
                        }
                    } catch (NonEmptyTemporaryDatasetException e) {
                        // This rethrow keeps the non-empty signal from being caught by the broad
                        // handler that follows. That handler logs any other failure during the
                        // check and treats the table as absent.
                        throw e;
                    } catch (Exception e) {
                        //Unable to check for temp table existence, assuming it doesn't exist.
                        logger.warn("Unable to check for temporary table existence, assuming it doesn't exist", e);
                    }
                }
            }

            // Picks the copy strategy from the real target's params: file-to-file transfer for
            // file targets, a SQL SELECT from the temporary table for SQL targets, and a row
            // stream for everything else.
            if (realTargetDS.getParams() instanceof AbstractFSDatasetHandler.AbstractFSConfig) {

                // The file copier needs no setup, and it ignores abort requests once the transfer
                // has started.
                copier = new InitializableAbortableRecipeRunner() {

                    @Override
                    public void init() throws Exception {
                    }

                    @Override
                    public void notifyBeforeAborting() {
                    }

                    @Override
                    public void run() throws Exception {
                        try (
                                AbstractFSDatasetHandler realDh = (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), realTargetDS);
                                AbstractFSDatasetHandler tempDh = (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), tempDS);
                        ) {
                            FSProvider realProvider = realDh.getProvider();
                            FSProvider tempProvider = tempDh.getProvider();
                            String targetPath;
                            // A partitioned target copies only the folder of its partition. For
                            // example, partition p1 maps to the relative folder computed by
                            // FilePartitioner; an unpartitioned target uses the root path "".
                            if (realTargetDS.getPartitioningSchema().isPartitioned()) {
                                targetPath = FilePartitioner.computePartitionRelPathAsFolder(targetPartition, realTargetDS.getPartitioningSchema());
                            } else {
                                targetPath = "";
                            }
                            // The target partition is cleared first, then the same relative path
                            // is moved from the temporary provider. Finally the temporary data and
                            // its structure are removed, which leaves the temporary location empty
                            // for the next run's check.
                            realDh.clearPartitions(Lists.newArrayList(targetPartition));
                            String sourcePath = targetPath; // FS to FS -> temp to target at same partition
                            new FsToFsProviderTransferer(tempProvider, realProvider).transfer(sourcePath, targetPath);
                            tempDh.clearAllDataAndStructure();
                        }
                    }
                };
            } else if (realTargetDS.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {

                // for SQL tables, the easiest way is to just push the full query as an insert
                copier = new NonLoopingSQLEngineVisualRecipeRunner(activity) {

                    @Override
                    protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
                        QueryBunch queryBunch = new QueryBunch();
                        SQLDialect dialect = conn.getDialect();
                        // The temporary table name is resolved with a Spark SQL fallback driven by
                        // the engine params.
                        SQLUtils.SQLTable tempTable = DatasetUtils.getResolvedTableWithSparkSQLFallback(tempDS, dialect, params.engineParams);
                        queryBunch.query = String.format("SELECT * FROM %s", dialect.getQuotedTableFullName(tempTable));
                        queryBunch.postQueries.add(String.format("DROP TABLE %s", dialect.getQuotedTableFullName(tempTable)));
                        return queryBunch;
                    }

                    @Override
                    protected String detectMainConnection() throws Exception {
                        return tempDS.getParams().getConnection();
                    }

                    @Override
                    protected void initializeTargetTable(AuthCtx authCtx, SQLConnectionData connData, SQLDialect dialect, SQLConnectionWrapper conn, Partition targetPartition, Dataset outputDataset, FlowRecipe recipe, InfoMessages messages) throws Exception {
                        // OVERWRITE is used because the temporary table already holds the full
                        // merged result for this partition, so the target's old rows are replaced,
                        // not appended to.
                        WriteMode wm = WriteMode.OVERWRITE;
                        dialect.prepareTableForWriting(authCtx, connData, conn, wm, outputDataset, targetPartition, false, messages);
                    }
                };
            } else  {
                // Fallback copier that streams rows from the filesystem temporary dataset into
                // whatever handler the target uses.
                copier = new InitializableAbortableRecipeRunner() {

                    // Kept so that notifyBeforeAborting can cancel a stream that is in progress;
                    // it stays null until run reaches the streamer.
                    ProcessorOutput out = null;

                    @Override
                    public void init() throws Exception {
                    }

                    @Override
                    public void notifyBeforeAborting() {
                        // Before run has created the output there is nothing to cancel; a failure
                        // to cancel is logged and not rethrown.
                        if (out != null) {
                            try {
                                out.cancel();
                            } catch (Exception e) {
                                logger.error("Failed to abort copy", e);
                            }
                        }
                    }

                    @Override
                    public void run() throws Exception {
                        StreamColumnFactory cf = new StreamColumnFactory();
                        StreamRowFactory rf = new StreamRowFactory();
                        WarningsContext warningsContext = new WarningsContext();
                        // OVERWRITE is the default. If the handler does not clear on output, the
                        // target partition (or all data when unpartitioned) is cleared here and
                        // the write switches to APPEND, so the result is a replacement either way.
                        WriteMode writeMode = WriteMode.OVERWRITE;
                        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), realTargetDS)) {
                            if (!dh.outputHandlesClear()) {
                                if (realTargetDS.getPartitioningSchema() != null && realTargetDS.getPartitioningSchema().isPartitioned()) {
                                    dh.clearPartitions(Lists.newArrayList(targetPartition));
                                } else {
                                    dh.clearAllData();
                                }
                                writeMode = WriteMode.APPEND;
                            }
                        }
                        // Writes into the real target at the target partition, with bucketing
                        // chosen automatically.
                        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtxService.getAuthCtx(), realTargetDS, targetPartition, cf, warningsContext, writeMode);
                        out = streamer.getAsOutput();
                        // Reads the whole temporary dataset; no sampling or filtering is applied.
                        StreamableDatasetSelection selection = StreamableDatasetSelection.full();
                        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtxService.getAuthCtx(), tempDS, out, cf, rf);
                        pusher.setWarningsContext(warningsContext);
                        pusher.setDatasetSelection(selection);
                        pusher.push();
                        // Marks the end of the stream once the pusher has sent every row.
                        out.lastRowEmitted();
                        // The cast holds because this branch only runs for targets whose temporary
                        // dataset is the managed filesystem dataset built by
                        // makeTempTargetDataset.
                        try (AbstractFSDatasetHandler tempDh = (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), tempDS)) {
                            tempDh.clearAllDataAndStructure();
                        }
                    }
                };
            }
        }

        /**
         * Must be called after construction and before init, since init, run and abort all
         * dereference the prepare executor.
         */
        void setPrepareExecutor(InitializableAbortableRecipeRunner executor) {
            this.executor = executor;
        }

        /**
         * Forwards the abort to both steps, because either one may be the step currently running.
         */
        @Override
        public void notifyBeforeAborting() {
            executor.notifyBeforeAborting();
            copier.notifyBeforeAborting();
        }

        @Override
        public boolean isAppendMode(String computableRef) {
            return false; // we are always writing from empty to a temporary table...
        }

        @Override
        public void run() throws Exception {
            logger.info("Computing result data and storing in temp location");
            executor.run();
            // Test hook: it stops the run with the merged data still in the temporary location,
            // and the next run's emptiness check then refuses to start.
            if ("true".equals(testProps.get("testHarness.failBeforeCopy"))) {
                throw new Exception("Data was prepared, bailing out before copy");
            }
            logger.info("Complete data is ready, starting copy to target");
            copier.run();
            logger.info("Copy done");
        }

        @Override
        public void init() throws Exception {
            executor.init();
            copier.init();
        }

    }

    /**
     * Calls initStatus on the activity and gathers the test-harness properties; a null property
     * name is treated as empty, so it never matches the prefix.
     */
    public UpsertRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        activity.initStatus();
        for (CustomDatabaseProperty prop : recipe.getModel().dkuProperties) {
            if (StringUtils.defaultIfEmpty(prop.name, "").startsWith("testHarness.")) {
                testProps.put(prop.name, prop.value);
            }
        }
    }

    /**
     * Reparses params from the payload each time it is called; init calls it again when schema
     * propagation returns a new payload.
     */
    @Override
    public void setPayload(String payload) {
        logger.info("SET PAYLOAD: " + payload);
        this.payload = payload;
        this.params = service.loadParams(payload, recipe.getModel());
    }

    @Override
    public void setIsRunningInContainer() {
        this.isRunningInContainer = true;
    }

    @Override
    public void init() throws Exception {
        if (abortNotified) {
            throw new ActivityAbortedException();
        }

        SerializedRecipe.SerializedRecipeAndPayload srp = new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        // A null result or a null payload means the input schemas did not change, so the current
        // params stay in use.
        if (srp != null && srp.payload != null) {
            // Input schemas changed, must update recipe payload
            setPayload(srp.payload);
        }

        RecipeMeta meta = RecipeRegistry.getMeta(recipe.getModel().type);
        RecipeStatusComputer computer = meta.buildStatusComputer(recipe.getModel(), payload);
        // The status is computed without partitions and cast to the upsert-specific status, which
        // carries the selected engine, the possible SQL modes and the engine params.
        UpsertRecipeStatus recipeStatus = (UpsertRecipeStatus) computer.fastStatusIgnorePartitions(authCtxService.getAuthCtx());

        setExecutor(recipeStatus);
    }

    /**
     * Records the chosen engine on the activity summary and builds its executor. An engine type
     * outside SQL, HIVE, IMPALA, SPARK and DSS leaves the executor null.
     */
    protected void setExecutor(final UpsertRecipeStatus status) throws Exception {
        final SQLBasedEngineStatus engineToUse = status.getSelectedSQLBasedEngine();
        // A missing engine, or one marked not selectable, stops init before any dataset is
        // touched.
        if (engineToUse == null || !engineToUse.isSelectable) {
            throw new Exception("No allowed engine could be selected");
        }

        logger.info("Selected engine type: " + engineToUse.type);
        switch (engineToUse.type) {

            case "SQL":
                JobContext.getCurrentActivitySummary().engineType = "SQL";
                initSqlExecutor(status.possibleModes);
                break;

            case "HIVE":
                JobContext.getCurrentActivitySummary().engineType = "HIVE";
                initHiveExecutor(status.engineParams.hive);
                break;

            case "IMPALA":
                JobContext.getCurrentActivitySummary().engineType = "IMPALA";
                initImpalaExecutor(status.engineParams.impala);
                break;

            case "SPARK":
                JobContext.getCurrentActivitySummary().engineType = "SPARK";
                initSparkExecutor(status.engineParams.sparkSQL);
                break;

            case "DSS":
                JobContext.getCurrentActivitySummary().engineType = "DSS";
                initBuiltinExecutor(engineToUse);
                break;
        }
    }

    /**
     * Runs in a container when the check returns a config. Otherwise the built-in upsert runner is
     * wrapped in the temporary-dataset flow, and it runs on the temporary activity rather than the
     * real one.
     */
    private void initBuiltinExecutor(SQLBasedEngineStatus engineToUse) throws Exception {
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext,
                params.engineParams.containerSelection, recipe.getModel(), payload);

        if (containerConfig != null) {
            logger.info("Run in container");
            ContainerizedStreamEngineExecutor containerizedRunner = new ContainerizedStreamEngineExecutor(recipe, activity, containerConfig);
            containerizedRunner.init();
            this.executor = containerizedRunner;
        } else {
            // Building this object already saves the temporary dataset and may create the target;
            // see its constructor.
            TempDatasetBasedExecutor tempDatasetBasedExecutor = new TempDatasetBasedExecutor();
            JobActivity tempActivity = tempDatasetBasedExecutor.tempActivity;
            UpsertRecipeBuiltinRunner dssRunner = new UpsertRecipeBuiltinRunner(tempActivity, params);
            tempDatasetBasedExecutor.setPrepareExecutor(dssRunner);
            // Initialises the built-in runner and then the copier chosen for the target.
            tempDatasetBasedExecutor.init();
            this.executor = tempDatasetBasedExecutor;
        }
    }

    /**
     * DIRECT mode is rejected; the other modes run the generated Hive queries directly against the
     * real target.
     */
    protected void initHiveExecutor(final HiveRecipeParams hiveParams) throws Exception {
        if (params.upsertSQLMode == UpsertSQLMode.DIRECT) {
            throw new UnsupportedOperationException("Upsert mode " + params.upsertSQLMode + " is not possible with Hive engine");
        }        
        AbstractHiveRecipeRunner sqlRunner = new NonLoopingNonTransformingHiveEngineVisualRecipeRunner(activity) {
            @Override
            protected QueryBunch getQueryBunch(HiveSQLDialect dialect) throws Exception {
                // Builds a new HiveSQLDialect instead of using the dialect argument, and passes
                // "HIVE" as the engine name to the SQL generator.
                return service.generateSQL(activity, new HiveSQLDialect(), params, "HIVE", false);
            }

            // Existing data is never removed here. The table is created when it is missing or its
            // status is unknown, an incompatible schema fails the run, and a matching partitioned
            // table gets the target partition added.
            @Override
            protected void initializeTargetTable(Dataset targetDataset, Partition targetPartition, WriteMode writeMode) throws Exception {
                HiveServer2HiveMetastoreSynchronizer synchronizer = new HiveServer2HiveMetastoreSynchronizer(authCtxService.getAuthCtx());
                HiveSchemaCompatibility compatibility = synchronizer.isExistingSchemaCompatible(targetDataset);
                // Note that here, we do not remove the existing data
                if (compatibility == null || compatibility.unknown || !compatibility.tableExists) {
                    logger.info("Target table doesn't exist yet, creating it");
                    synchronizer.synchronizeOneDatasetPartition(targetDataset, targetPartition, false, SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_HS2_TARGET,
                        activity.warnContext,
                        false); // Create the table but do not fail if schema mismatch
                } else if (!compatibility.schemaCompatible) {
                    throw new Exception("Cannot write to table, table already exists but with an incompatible schema.");
                } else {
                    logger.info("Table exists, and schema matches");
                    if (targetDataset.getPartitioningSchema() != null && targetDataset.getPartitioningSchema().isPartitioned()) {
                        synchronizer.synchronizeOneDatasetPartition(targetDataset, targetPartition, false, SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_HS2_TARGET,
                            activity.warnContext,
                            false); // Add partition if needed
                    }
                }
            }
        };
        // The anonymous runner is created with new, not by Spring, so its injected fields are
        // filled in here before init uses them.
        SpringUtils.getInstance().autowire(sqlRunner);
        ((InitializableAbortableRecipeRunner) sqlRunner).init();
        executor = sqlRunner;
    }

    protected void initImpalaExecutor(final ImpalaExecutorParams impalaParams) throws Exception {
        // Only PREPARE_THEN_REPLACE is accepted with Impala.
        if (params.upsertSQLMode != UpsertSQLMode.PREPARE_THEN_REPLACE) {
            throw new UnsupportedOperationException("Upsert mode " + params.upsertSQLMode + " is not possible with Impala engine");
        }        

        AbstractImpalaRecipeRunner sqlRunner = new NonLoopingNonTransformingImpalaEngineVisualRecipeRunner(activity) {
            @Override
            protected QueryBunch getQueryBunch(ImpalaSQLDialect dialect) throws Exception {
                return service.generateSQL(activity, new ImpalaSQLDialect(), params, "IMPALA", false);
            }

            @Override
            protected String prepareMainQuery(String mainQuery, Dataset targetDataset, Partition targetPartition) throws IOException {
                // Returns the generated query unchanged, so the upsert SQL from the service runs
                // exactly as produced.
                return mainQuery;
            }

            // Follows the same create, reject or add-partition rules as the Hive version, but
            // reports the Impala write reason to the synchronizer.
            @Override
            protected void initializeTargetTable(Dataset targetDataset, Partition targetPartition, WriteMode writeMode) throws Exception {
                HiveServer2HiveMetastoreSynchronizer synchronizer = new HiveServer2HiveMetastoreSynchronizer(authCtxService.getAuthCtx());
                HiveSchemaCompatibility compatibility = synchronizer.isExistingSchemaCompatible(targetDataset);
                // Note that here, we do not remove the existing data
                if (compatibility == null || compatibility.unknown || !compatibility.tableExists) {
                    logger.info("Target table doesn't exist yet, creating it");
                    synchronizer.synchronizeOneDatasetPartition(targetDataset, targetPartition, false, SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_IMPALA_TARGET,
                        activity.warnContext,
                        false); // Create the table but do not fail if schema mismatch
                } else if (!compatibility.schemaCompatible) {
                    throw new Exception("Cannot write to table, table already exists but with an incompatible schema.");
                } else {
                    logger.info("Table exists, and schema matches");
                    if (targetDataset.getPartitioningSchema() != null && targetDataset.getPartitioningSchema().isPartitioned()) {
                        synchronizer.synchronizeOneDatasetPartition(targetDataset, targetPartition, false, SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_IMPALA_TARGET,
                            activity.warnContext,
                            false); // Add partition if needed
                    }
                }
            }
        };

        SpringUtils.getInstance().autowire(sqlRunner);
        sqlRunner.init();
        executor = sqlRunner;
    }

    /**
     * Spark writes the prepared data into the temporary dataset, and the chosen copier then moves
     * it to the target. The temporary executor's constructor has already run its target and
     * temporary-location checks before the metastore step below.
     */
    protected void initSparkExecutor(final SparkSQLExecutorParams sparkParams) throws Exception {
        TempDatasetBasedExecutor tempDatasetBasedExecutor = new TempDatasetBasedExecutor();

        //initializeTargetTable
        FlowDataset target = activity.getSubgraph().getSingleTargetDataset();
        Partition targetPartition = activity.getSubgraph().getTargetPartition(target);
        Dataset targetDataset = target.getMandatory(datasetsDAO);

        // Only an HDFS metastore target with the global metastore enabled gets its Hive table
        // prepared; for any other target this step is skipped.
        if (BuiltinFSDatasets.HDFS_META.getType().equals(targetDataset.getType()) && params.engineParams.sparkSQL.useGlobalMetastore) {
            try (HiveMetastoreSynchronizer sync = HiveMetastoreSynchronizerFactory.getSynchronizer(authCtxService.getAuthCtx())) {
                // Only a HiveServer2 synchronizer can check and create the table here; any other
                // synchronizer is closed without doing anything.
                if (sync instanceof HiveServer2HiveMetastoreSynchronizer) {
                    HiveServer2HiveMetastoreSynchronizer synchronizer = (HiveServer2HiveMetastoreSynchronizer) sync;

                    HiveSchemaCompatibility compatibility = synchronizer.isExistingSchemaCompatible(targetDataset);
                    // Note that here, we do not remove the existing data
                    if (compatibility == null || compatibility.unknown || !compatibility.tableExists) {
                        logger.info("Target table doesn't exist yet, creating it");
                        synchronizer.synchronizeOneDatasetPartition(targetDataset, targetPartition, false, SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_HS2_TARGET,
                                activity.warnContext,
                                false); // Create the table but do not fail if schema mismatch
                    } else if (!compatibility.schemaCompatible) {
                        throw new Exception("Cannot write to table, table already exists but with an incompatible schema.");
                    } else {
                        logger.info("Table exists, and schema matches");
                        if (targetDataset.getPartitioningSchema() != null && targetDataset.getPartitioningSchema().isPartitioned()) {
                            synchronizer.synchronizeOneDatasetPartition(targetDataset, targetPartition, false, SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_HS2_TARGET,
                                    activity.warnContext,
                                    false); // Add partition if needed
                        }
                    }
                }
            }
        }

        JobActivity tempActivity = tempDatasetBasedExecutor.tempActivity;
        // Generates the prepare-data SQL rather than the upsert SQL, because its output is the
        // full merged result for the temporary dataset.
        String sql = service.generatePrepareDataSQL(activity, new SparkSQLDialect(), params, "SPARK", false);
        // Built on the temporary activity, so the Spark query writes into the temporary dataset.
        final SparkSQLExecutor sparkExecutor = new SparkSQLExecutor(tempActivity, sparkParams, sql);
        // Autowired before init, just like the other hand-built runners.
        SpringUtils.getInstance().autowire(sparkExecutor);
        tempDatasetBasedExecutor.setPrepareExecutor(sparkExecutor);
        tempDatasetBasedExecutor.init();
        executor = tempDatasetBasedExecutor;
    }

    /**
     * Builds the temporary dataset next to the target and saves it. Its name is the target name,
     * an underscore and the target partition id; for example, target "orders" in project PROJ with
     * partition p1 becomes "PROJ.orders_p1".
     */
    private Dataset makeTempTargetDataset() throws IOException, DKUSecurityException {
        FlowDataset target = activity.getSubgraph().getSingleTargetDataset();
        Partition targetPartition = activity.getSubgraph().getTargetPartition(target);
        Dataset targetDS = target.getMandatory(datasetsDAO);
        String tempName = String.format("%s_%s", targetDS.getName(), targetPartition.id());
        String tempFullName = String.format("%s.%s", targetDS.getProjectKey(), tempName);
        // Start from a copy of the target dataset
        Dataset tempDS = Dataset.fromSerialized(tempFullName, targetDS.serialize());
        // The full name is set explicitly on the copy, after it is built from the target's
        // serialized form.
        tempDS.setFullName(tempFullName);
        // A file target keeps its connection and format; only its path gets the temporary suffix.
        // For example, both "/data/orders/" and "/data/orders" with partition p1 become
        // "/data/orders_dskupstmp_p1/".
        if (tempDS.getParams() instanceof AbstractFSDatasetHandler.AbstractFSConfig) {
            AbstractFSDatasetHandler.AbstractFSConfig config = (AbstractFSDatasetHandler.AbstractFSConfig) tempDS.getParams();
            String subdir = "_dskupstmp_" + targetPartition.id();
            if (config.path.endsWith("/")) {
                config.path = config.path.substring(0, config.path.length() - 1) + subdir + "/";
            } else {
                config.path += subdir + "/";
            }
            // For HDFS, the Hive table name gets the same suffix, starting from the target name
            // when no Hive table name is set.
            if (config instanceof HDFSDatasetHandler.Config) {
                HDFSDatasetHandler.Config hdfsConfig = (HDFSDatasetHandler.Config) config;
                hdfsConfig.hiveTableName = StringUtils.defaultIfBlank(hdfsConfig.hiveTableName, targetDS.getName()) + "_dskupstmp_" + targetPartition.id(); 
            }
        } else if (tempDS.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
            AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) tempDS.getParams();
            String subtbl = "_dskupstmp_" + targetPartition.id();
            // A SQL target keeps its connection and gets a table named after the target table plus
            // the suffix, e.g. "orders" becomes "orders_dskupstmp_p1".
            String table = config.table + subtbl;
            // Need to "shorten"
            try (AbstractSQLDatasetHandler dh = (AbstractSQLDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), tempDS)) {
                SQLDialect dialect = dh.getDialect();
                // When the dialect limits identifier length, the variables in the name are
                // expanded first and the name is then shortened to that limit while keeping it
                // unique. With no limit, the name is kept unexpanded.
                if (dialect.getIdentifiersMaxLength() > 0) {
                    VariablesContext vc = variablesService.getForProject(recipe.getProjectKey());
                    String expandedTable = vc.expand(table);
                    table = StringTransmogrifier.shortenKeepUnicity(expandedTable, dialect.getIdentifiersMaxLength());
                }
            }
            config.table = table;
        } else {
            // Any other target gets a new managed Filesystem dataset on the connection string set
            // below, holding the target's schema.
            FilesystemDatasetConfig config = new FilesystemDatasetConfig();
            config.path =  "_dskupstmp_" + targetPartition.id();
            config.connection = "@virtual(job-tmp):na";
            tempDS = new Dataset();
            tempDS.setFullName(tempFullName);
            tempDS.setManaged(true); 
            tempDS.setType("Filesystem");
            tempDS.setParams(config);
            tempDS.setSchema(targetDS.getSchema());
            // Copy partitioning
            PartitioningScheme scheme = targetDS.getPartitioningSchema();
            // Partitioning is copied in a file-like form only when the target is partitioned, so
            // the temporary dataset can be written at the same partition.
            if (scheme != null && scheme.isPartitioned()) {
                tempDS.setPartitioningScheme(ManagedDatasetsHelper.copyToFSLikePartitioning(scheme));    
            }
            ManagedDatasetsHelper.setStandardCSVExcel(tempDS);
            // Written as CSV with gzip compression.
            tempDS.getFormatParamsAs(CSVFormatConfig.class).compress = "gz";
        }
        // Saved so that handlers and the sub-runners can resolve the temporary dataset by its
        // name.
        datasetsDAO.save(tempDS.serialize());
        return tempDS;
    }

    
    
    protected void initSqlExecutor(List<UpsertSQLMode> possibleModes) throws Exception {
        // Sanity check it is indeed possible
        if (!possibleModes.contains(params.upsertSQLMode)) {
            // Fails when the configured mode is not among the modes that the status computation
            // allowed.
            throw new UnsupportedOperationException("Upsert mode " + params.upsertSQLMode + " is not possible");
        }
        switch(params.upsertSQLMode) {
        // All three allowed modes share the same runner; the chosen mode only shapes the SQL that
        // the service generates.
        case UPDATE_THEN_INSERT:
        case DIRECT:
        case PREPARE_THEN_REPLACE:
            AbstractSQLQueryRecipeRunner sqlRunner = new NonLoopingNonTransformingSQLEngineVisualRecipeRunner(activity) {
                @Override
                protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
                    // The SQL is generated for the dialect of the connection actually in use.
                    return service.generateSQL(activity, conn.getDialect(), params, "SQL", false);
                }

                @Override
                protected void initializeTargetTable(AuthCtx authCtx, SQLConnectionData connData, SQLDialect dialect, SQLConnectionWrapper conn, Partition targetPartition, Dataset outputDataset, FlowRecipe recipe, InfoMessages messages) throws Exception {
                    // APPEND prepares the target without dropping it, so existing rows survive for
                    // the upsert queries to update.
                    WriteMode wm = WriteMode.APPEND;
                    dialect.prepareTableForWriting(authCtx, connData, conn, wm, outputDataset, targetPartition, false, messages);
                }
            };
            SpringUtils.getInstance().autowire(sqlRunner);
            ((InitializableAbortableRecipeRunner) sqlRunner).init();
            executor = sqlRunner;
            return;
        default:
            // Marks the switch as exhaustive over the modes listed above.
            throw new Error("Unreachable");
        }
    }

    /**
     * Idempotent: only the first call sets the flag. The executor is captured under the lock and
     * notified outside it. If abort comes before init has set an executor, only the flag is set,
     * and init or run then throws ActivityAbortedException.
     */
    @Override
    public void notifyBeforeAborting() {
        AbortableRecipeRunner abortableRunner = null;
        synchronized (this) {
            if (abortNotified) {
                return;
            }
            abortNotified = true;
            abortableRunner = executor;
        }
        if (abortableRunner != null) {
            abortableRunner.notifyBeforeAborting();
        }
    }

    @Override
    public void run() throws Exception {
        // Checked under the same lock that notifyBeforeAborting uses, so an abort recorded before
        // this point stops the run before any work.
        synchronized (this) {
            if (abortNotified) {
                throw new ActivityAbortedException();
            }
        }
        if (executor != null) {
            // The run duration is logged in whole seconds, as Stopwatch.elapsed truncates to the
            // requested unit.
            Stopwatch recipeRunDuration = Stopwatch.createStarted();
            logger.info("Selected executor: " + executor.getClass().getName());

            executor.run();

            logger.info("Recipe run time: " + recipeRunDuration.elapsed(TimeUnit.SECONDS) + " s");
        } else {
            // Reached when init was skipped or the engine type matched no case in setExecutor.
            throw new Error("Recipe could not run, no runner selected");
        }
    }

    /**
     * Shared by the outer runner and the copier classes nested inside it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.upsert");

}
