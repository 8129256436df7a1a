/*
 * Base runner for Impala query recipes. init() checks that there is exactly one output and gets
 * the queries from the subclass. It also substitutes variables in them and rejects LZO-compressed
 * Parquet inputs that Impala cannot read. run() then picks one of two paths. In full-SQL mode, it
 * prepares the target table in the Hive metastore and sends a rewritten query chain straight to
 * Impala. Otherwise it streams results through runRegularToDataset. Both paths end by setting
 * runTerminated and notifying threads waiting on this runner, even on failure.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.hive.HiveQLQueryRecipeUtils;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryLikeRecipeRunner;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses provide the queries, the stream-mode choice and the rewriting of the main query for
 * full-SQL mode.
 */
public abstract class AbstractImpalaRecipeRunner
        extends AbstractSQLQueryLikeRecipeRunner implements FlowRunnable, InitializableAbortableRecipeRunner, RecipeRunnerWithPayload {

    @Autowired protected JobAuthCtxService authCtxService;

    protected RecipeRunnableSubgraph subgraph;
    protected FlowRecipe recipe;
    /**
     * outputDataset is set at the end of init() and used by run() to choose the mode and the
     * full-SQL database.
     */
    protected Dataset outputDataset;
    protected String code;
    protected QueryBunch queryBunch;

    /**
     * The project key is taken from the subgraph's recipe before the fields are set, because the
     * superclass constructor needs it first.
     */
    public AbstractImpalaRecipeRunner(JobActivity activity) {
        super(((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getProjectKey());

        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
    }

    @Override
    public void setPayload(String payload) {
        // Stores the payload text as given, with no parsing or substitution.
        this.code = payload;
    }

    protected abstract QueryBunch getQueryBunch(ImpalaSQLDialect impalaSQLDialect) throws Exception;

    /**
     * Returning true forces stream mode even when the query could run fully in SQL.
     */
    protected abstract boolean getStreamMode();

    @Override
    public synchronized void init() throws Exception {
        if (this.abortNotified) {
            throw new ActivityAbortedException();
        }
        AuthCtx authCtx = authCtxService.getAuthCtx();
        ImpalaSQLDialect impalaSQLDialect = new ImpalaSQLDialect();

        mainConnection = HiveQLQueryRecipeUtils.getMainConnection(authCtxService.getAuthCtx(), subgraph);

        // Throws IllegalArgumentException unless there is exactly one target. The later
        // single-target lookups rely on this.
        Preconditions.checkArgument(subgraph.getTargets().size() == 1, "A Impala query recipe can have only one output");

        // Get the queries
        queryBunch = getQueryBunch(impalaSQLDialect);
        // A missing main query raises an Error rather than an Exception, so catch blocks that
        // handle only Exception do not absorb it.
        if (queryBunch.query == null) {
            throw new Error("Could not find SQL query for " + recipe.getName());
        }

        // process substitution of all queries
        queryBunch.optionalPreQueries = queryBunch.optionalPreQueries.stream()
                .map(q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, recipe.getProjectKey(), subgraph, q, impalaSQLDialect, false))
                .collect(Collectors.toList());
        queryBunch.preQueries = queryBunch.preQueries.stream().map(q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, recipe.getProjectKey(), subgraph, q, impalaSQLDialect, false))
                .collect(Collectors.toList());
        queryBunch.postQueries = queryBunch.postQueries.stream().map(q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, recipe.getProjectKey(), subgraph, q, impalaSQLDialect, false))
                .collect(Collectors.toList());
        // the main query is substituted with the Impala dialect
        queryBunch.query = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtxService.getAuthCtx(), recipe.getProjectKey(), subgraph, queryBunch.query, new ImpalaSQLDialect(), false);

        // Retrieve the datasets
        outputDataset = subgraph.getSingleTargetDataset().getMandatory(datasetsDAO);
        // Only non-Hive datasets in Parquet format are checked, and the first one using LZO
        // compression stops init() with an exception. Hive-backed sources are not examined.
        for (FlowDataset source : subgraph.getSourceDatasets()) {
            Dataset sourceDS = source.getMandatory(datasetsDAO);
            if (!DatasetInspector.isHive(sourceDS) && sourceDS.getFormatType().equals(ParquetFormatMeta.META.getType())) {
                ParquetFormatConfig config = sourceDS.getFormatParamsAs(ParquetFormatConfig.class);
                if (config.parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.LZO) {
                    throw new Exception("Impala cannot read Lzo-compressed parquet files");
                }
            }
        }
    }

    @Override
    public void run() throws Exception {
        try {
            SQLConnectionProvider.SQLConnectionData connData;
            Dataset targetDataset = subgraph.getTargetsDatasets().get(0).getMandatory(datasetsDAO);
            Partition targetPartition = subgraph.getTargetPartition(subgraph.getTargets().get(0));

            // the main connection is not used when running in Impala
            mainConnection = "mainconnectiondoesnotmatterforimpala";
            boolean runInStreamMode = getStreamMode();
            // A null result from runsInSQLMode, together with stream mode not requested, selects
            // full-SQL mode. A non-null result or a true getStreamMode() selects stream mode.
            if (HiveQLQueryRecipeUtils.runsInSQLMode(authCtxService.getAuthCtx(), mainConnection, outputDataset, queryBunch.query) == null && !runInStreamMode) {
                // connect to SQL
                connData = getSqlConnectionData(outputDataset);

                logger.info("Running the Impala query recipe in full-SQL mode");
                runFullSQL(targetDataset, targetPartition, connData);
            } else {
                // connect to SQL
                FlowDataset firstSource = subgraph.getSourceDatasets().get(0);
                Dataset firstSourceDataset = firstSource.getMandatory(datasetsDAO);
                connData = getSqlConnectionData(firstSourceDataset);

                logger.info("Running the Impala query recipe in stream mode");
                runRegular(targetDataset, targetPartition, connData);
            }
        } finally {
            // The flag is set and notifyAll is called under this runner's lock on every exit from
            // run(), normal or exceptional, so any thread waiting on this object wakes.
            synchronized (this) {
                runTerminated = true;
                notifyAll();
            }
        }
    }

    /**
     * Uses the schema of the dataset's resolved Hive table reference, or null when it is blank, as
     * the Impala database for the connection.
     */
    protected SQLConnectionProvider.SQLConnectionData getSqlConnectionData(Dataset outputDataset)
            throws IOException, DKUSecurityException, SQLException {
        String outputImpalaDb = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(outputDataset).getSchemaNullIfBlank();
        ImpalaConnection connection = ImpalaConfigurator.configureConnectionForDatabase(authCtxService.getAuthCtx(), outputImpalaDb);
        return connection.getConnectionData_NT(authCtxService.getAuthCtx(), recipe.getProjectKey());
    }

    /**
     * Prepares the target table before building the query. Substitution runs again after
     * prepareMainQuery, so variables in text added by the rewrite are also expanded.
     */
    private void runFullSQL(Dataset targetDataset, Partition targetPartition, SQLConnectionProvider.SQLConnectionData connData) throws Exception {
        Output.WriteMode writeMode = recipe.getModel().getSingleOutput("main").getWriteMode();

        initializeTargetTable(targetDataset, targetPartition, writeMode);

        String transformedQuery = prepareMainQuery(queryBunch.query, targetDataset, targetPartition);
        transformedQuery = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtxService.getAuthCtx(), recipe.getProjectKey(), subgraph, transformedQuery, new ImpalaSQLDialect(), false);

        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtxService.getAuthCtx(), recipeProjectKey)) {
            // All four query groups go through one call on a single connection. This runner is
            // passed along with them.
            ImpalaRecipeExecutionUtils.executeStatementsChainInImpala(conn, outputDataset, transformedQuery, queryBunch.optionalPreQueries, queryBunch.preQueries, queryBunch.postQueries, this);
        } catch (SQLException e) {
            // Only a SQLException is logged here, and then rethrown unchanged. Other exceptions
            // pass through without this log line.
            logger.error("Query failed");
            throw e;
        }
    }

    protected abstract String prepareMainQuery(String query, Dataset targetDataset, Partition targetPartition) throws IOException;

    /**
     * In OVERWRITE mode, the target partition's files are cleared first. Then its metastore entry
     * is dropped: the partition for partitioned datasets, the whole table otherwise. In every mode
     * the dataset partition is then synchronized into the metastore, so the table exists before
     * Impala writes to it.
     */
    protected void initializeTargetTable(Dataset targetDataset, Partition targetPartition, Output.WriteMode writeMode) throws Exception {
        try (HiveMetastoreSynchronizer sync = HiveMetastoreSynchronizerFactory.getSynchronizer(this.authCtxService.getAuthCtx())) {
            if (writeMode == Output.WriteMode.OVERWRITE) {
                // clear matching actual partitions:
                try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(this.authCtxService.getAuthCtx(), targetDataset)) {
                    // The handler is cast to HDFSDatasetHandler. Its clearPartitions call gets a
                    // one-element list holding only the target partition.
                    handler.clearPartitions(Lists.newArrayList(targetPartition));
                }
                if (targetDataset.getPartitioningSchema().isPartitioned()) {
                    sync.dropPartitionIfExistsNoFail(targetDataset, targetPartition);
                } else {
                    sync.dropTableIfExists(targetDataset);
                }
            }
            sync.synchronizeOneDatasetPartition(
                    targetDataset,
                    targetPartition,
                    false,
                    HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_IMPALA_TARGET,
                    activity.warnContext,
                    false);
        }
    }

    private void runRegular(Dataset targetDataset, Partition targetPartition, SQLConnectionProvider.SQLConnectionData connData) throws Exception {
        // Stream mode hands the whole query bunch to runRegularToDataset, with a
        // variables-expansion iterable built for this project.
        runRegularToDataset(
                authCtxService.getAuthCtx(), targetDataset, targetPartition, connData, queryBunch, new VariablesExpansionLoopItemsIterable(this.authCtxService.getAuthCtx(), this.recipeProjectKey, null));
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.impala");
}
