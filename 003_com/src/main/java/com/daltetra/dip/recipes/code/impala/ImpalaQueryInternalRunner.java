/*
 * Runs an Impala SQL query into an output dataset. It takes one of two paths: a full-SQL path,
 * where Impala writes the target table itself, or a streaming path that connects through the first
 * source dataset's database. execute builds a QueryBunch, substitutes variables in the main query,
 * strips trailing semicolons and then picks a branch. The full-SQL branch goes through
 * runFullSQLWithOW, which clears the target partition, drops and re-registers the Hive table or
 * partition, prefixes an insert fragment and passes the statement chain to
 * ImpalaRecipeExecutionUtils. Whatever the outcome, execute marks the run terminated and wakes any
 * thread waiting on this object.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.code.hive.HiveQLQueryRecipeUtils;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryInternalRunner;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class ImpalaQueryInternalRunner extends AbstractSQLQueryInternalRunner {

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sql");

    /**
     * Supplies the AuthCtx for every substitution, connection, metastore and file-handler call
     * below; as an injected field it is only filled once Spring autowires this instance.
     */
    @Autowired
    private JobAuthCtxService authCtxService;

    /**
     * overwriteTargetSchema is kept by the parent and read in runFullSQLWithOW to decide whether
     * the output schema is rewritten before the query runs.
     */
    public ImpalaQueryInternalRunner(JobActivity activity, boolean overwriteTargetSchema) {
        super(activity, overwriteTargetSchema);
    }

    public void execute(DatasetLocUtils.DatasetLoc outputDatasetLoc, 
                        String initialQuery,
            List<String> preQueries, List<String> postQueries,
            boolean forceStreamMode) throws Exception
    {

        QueryBunch queryBunch = new QueryBunch();
        queryBunch.query = initialQuery;
        queryBunch.preQueries = preQueries;
        queryBunch.postQueries = postQueries;

        // mock
        mainConnection = "mainconnectiondoesnotmatterforimpala";

        Dataset outputDataset = datasetAccessService.getMandatory(outputDatasetLoc);

        // Only the main query goes through variable substitution and comment stripping here; the
        // pre and post lists keep their text apart from the semicolon stripping below.
        queryBunch.query = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtxService.getAuthCtx(), outputDataset.getProjectKey(), subgraph,
                queryBunch.query, new ImpalaSQLDialect(), false);

        // Each statement loses one trailing semicolon so that every entry is later sent on its own
        // without its terminator.
        queryBunch.query = stripEndSemicolon(queryBunch.query);
        queryBunch.optionalPreQueries = queryBunch.optionalPreQueries.stream().map(this::stripEndSemicolon).collect(Collectors.toList());
        queryBunch.preQueries = queryBunch.preQueries.stream().map(this::stripEndSemicolon).collect(Collectors.toList());
        queryBunch.postQueries = queryBunch.postQueries.stream().map(this::stripEndSemicolon).collect(Collectors.toList());

        try {

            // The partition written is the one the subgraph assigns to its first target, which
            // must be a FlowComputable for the cast to succeed.
            Partition targetPartition = subgraph.getTargetPartition((FlowComputable) subgraph.getTargets().get(0));

            // A null result from runsInSQLMode means nothing blocks full SQL; forceStreamMode set
            // to true always sends the run down the streaming branch, whatever that check says.
            if (!forceStreamMode && HiveQLQueryRecipeUtils.runsInSQLMode(authCtxService.getAuthCtx(), mainConnection, outputDataset, queryBunch.query) == null) {
                /* Full SQL mode, we don't have to use FS...  */
                logger.info("Running the Impala query fragment in full-SQL mode");
                // The full-SQL path opens its connection on the Impala database of the output
                // dataset; a blank schema is passed on as null.
                String outputImpalaDb = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(outputDataset).getSchemaNullIfBlank();
                ImpalaConnection connection = ImpalaConfigurator.configureConnectionForDatabase(authCtxService.getAuthCtx(), outputImpalaDb);
                SQLConnectionProvider.SQLConnectionData connData = connection.getConnectionData_NT(authCtxService.getAuthCtx(), recipeProjectKey);
                runFullSQLWithOW(outputDataset, targetPartition, connData, queryBunch);
            } else {
                //no go we need to stream
                FlowDataset firstSource = (FlowDataset) this.subgraph.getSourceDatasets().get(0);
                Dataset firstSourceDataset = firstSource.getMandatory(datasetsDAO);

                String outputImpalaDb = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(firstSourceDataset).getSchemaNullIfBlank();
                ImpalaConnection connection = ImpalaConfigurator.configureConnectionForDatabase(authCtxService.getAuthCtx(), outputImpalaDb);
                SQLConnectionProvider.SQLConnectionData connData = connection.getConnectionData_NT(authCtxService.getAuthCtx(), recipeProjectKey);
                runRegularToDatasetWithOW(authCtxService.getAuthCtx(), outputDataset,targetPartition, connData, queryBunch);
            }
        } finally {
            // Runs on success and on failure, so threads waiting on this runner's monitor are
            // always released once execute ends.
            synchronized(this) {
                runTerminated = true;
                this.notifyAll();
            }
        }
    }

    /**
     * Trims only for the test, then cuts at the last semicolon, so trailing whitespace goes too:
     * "SELECT 1; \n" becomes "SELECT 1", while "a;;" becomes "a;" because only one semicolon is
     * removed.
     */
    private String stripEndSemicolon(String sqlQuery) {
        if(sqlQuery.trim().endsWith(";")) {
            return sqlQuery.substring(0, sqlQuery.lastIndexOf(';'));
        }
        return sqlQuery;
    }

    /* We know that the full query is going to run in SQL with the dataset as output, do the usual things with moving files etc */
    private void runFullSQLWithOW(Dataset outputDataset, Partition targetPartition, SQLConnectionProvider.SQLConnectionData connData, QueryBunch queryBunch)
            throws Exception {
        // The connection is closed when this block ends, after the whole statement chain has run
        // or failed.
        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtxService.getAuthCtx(), recipeProjectKey)) {

            // The schema overwrite happens before any files or metastore entries are touched, on
            // the same connection used for the query.
            if (overwriteTargetSchema) {
                handleSchemaOverwrite(outputDataset, connData, conn, queryBunch, true);
            }

            /* Cleanup enough so that the following is not going to throw errors :
                - DROP TABLE IF EXISTS
                - DROP PARTITION IF EXISTS
            */

            try (HiveMetastoreSynchronizer sync = HiveMetastoreSynchronizerFactory.getSynchronizer(authCtxService.getAuthCtx())) {

                //DO NOT DELETE ALL FILES, WE ONLY DELETE CORRESPONDING PARTITION HERE
                try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDataset)) {
                    // Clearing only the target partition's files, then dropping the matching
                    // partition or table, leaves an empty target, so the APPEND insert below ends
                    // up replacing its content.
                    handler.clearPartitions(Lists.newArrayList(targetPartition));
                }

                if (outputDataset.getPartitioningSchema().isPartitioned()) {
                    // Drop the partition
                    sync.dropPartitionIfExistsNoFail(outputDataset, targetPartition);
                } else {
                    // Drop the table
                    sync.dropTableIfExists(outputDataset);
                }
                // Preliminary synchronization, just to make the table exist
                sync.synchronizeOneDatasetPartition(
                    outputDataset, targetPartition, false,
                    HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_IMPALA_TARGET,
                    activity.warnContext, false);
            }

            // Add "insert into ..."
            String transformedQuery = HiveQLQueryRecipeUtils.insertOverwriteFragment(
                outputDataset, targetPartition,
                Output.WriteMode.APPEND, true) + "\n" + queryBunch.query;

            // A second substitution pass runs over the combined insert fragment and query, this
            // time with the connection's own dialect.
            transformedQuery = SQLQueryRecipeUtils.substituteAllAndStripComments(
                authCtxService.getAuthCtx(), outputDataset.getProjectKey(), subgraph,
                transformedQuery, connData.getDialect(), false);

            // And run
            ImpalaRecipeExecutionUtils.executeStatementsChainInImpala(conn, outputDataset, transformedQuery, queryBunch.optionalPreQueries, queryBunch.preQueries, queryBunch.postQueries, this);
        } catch(SQLException e) {
            // Only SQL errors are logged here before rethrowing; other exceptions propagate
            // without this log line.
            logger.error("Query failed");
            throw e;
        }
    }

    /**
     * Schema computation is delegated to the static helper on ImpalaQueryRecipeTester, so
     * validation and execution use the same logic.
     */
    @Override
    protected RecipeSchemaService.RecipeSchemaAutoupdateResult getSchemaResult(AuthCtx authCtx, Dataset targetDataset, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, String sqlQuery) throws Exception {
        return ImpalaQueryRecipeTester.getSchemaResult_NT(authCtx, targetDataset, connData, conn, sqlQuery);
    }

    // Should not be used
    @Override
    public void run() throws Exception {
        throw new Error();
    }
}
