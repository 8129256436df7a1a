/*
 * Runs a SQL recipe's query and streams its result rows into a target dataset partition,
 * optionally rewriting the dataset schema first. Subclasses supply the schema check through
 * getSchemaResult, which handleSchemaOverwrite calls and applies. runRegularToDatasetWithOW opens
 * one connection and runs the steps in order: pre-queries, optional schema overwrite, the main
 * query with row-by-row emission, post-queries, then a commit when the dialect supports it.
 */
package com.daltetra.dip.recipes.code.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base runner for SQL query recipes that stream their results into a dataset
 */
public abstract class AbstractSQLQueryInternalRunner extends AbstractSQLQueryLikeRecipeRunner {

    /**
     * Filled by the SpringUtils autowire call in the constructor and used only to persist an
     * overridden schema.
     */
    @Autowired
    protected DatasetWritingService datasetWritingService;

    protected RecipeRunnableSubgraph subgraph;
    protected boolean overwriteTargetSchema;

    /**
     * The activity's subgraph must be a RecipeRunnableSubgraph; both the super call and the
     * subgraph field cast it, so any other subgraph type fails with ClassCastException.
     */
    public AbstractSQLQueryInternalRunner(JobActivity activity, boolean overwriteTargetSchema) {
        super(((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getProjectKey());
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.overwriteTargetSchema = overwriteTargetSchema;
    }

    @Override
    public void run() throws Exception {
        throw new Error();
    }

    /**
     * Returns the result that handleSchemaOverwrite inspects: its totalIncompatibilities count and
     * the newSchema of its first computable.
     */
    protected abstract RecipeSchemaService.RecipeSchemaAutoupdateResult getSchemaResult(AuthCtx authCtx,
            Dataset targetDataset, SQLConnectionProvider.SQLConnectionData connData,
            SQLConnectionProvider.SQLConnectionWrapper conn, String checkedQuery) throws Exception;

    /**
     * When addPreAndPostQueries is true, the checked text is one script in which every query is
     * followed by a line separator, a semicolon and another line separator. For example, with
     * pre-queries ["SET a"], query "SELECT 1", no post-queries and a "\n" separator, the script is
     * "SET a\n;\nSELECT 1\n;\n".
     */
    protected void handleSchemaOverwrite(Dataset targetDataset, SQLConnectionProvider.SQLConnectionData connData,
            SQLConnectionProvider.SQLConnectionWrapper conn, QueryBunch queryBunch, boolean addPreAndPostQueries)
            throws Exception {
        logger.info("Checking output schema");
        String checkedQuery;
        if (addPreAndPostQueries) {
            StringBuilder script = new StringBuilder();
            String eol = System.getProperty("line.separator");
            for (String query : queryBunch.preQueries) {
                script.append(query);
                script.append(eol).append(";").append(eol);
            }
            script.append(queryBunch.query);
            script.append(eol).append(";").append(eol);
            for (String query : queryBunch.postQueries) {
                script.append(query);
                script.append(eol).append(";").append(eol);
            }
            checkedQuery = script.toString();
        } else {
            checkedQuery = queryBunch.query;
        }

        try {
            RecipeSchemaService.RecipeSchemaAutoupdateResult schemaResult = getSchemaResult(
                    TransactionContext.retrieveWrite().getUser(), targetDataset, connData, conn, checkedQuery);

            // The schema is replaced only when incompatibilities were found. The new schema is
            // written, propagated and also set on the in-memory dataset, so callers that read
            // targetDataset.getSchema() afterwards see the new columns.
            if (schemaResult.totalIncompatibilities > 0) {
                logger.info("Overriding the schema of the dataset");
                datasetWritingService.writeDatasetSchema(TransactionContext.retrieveWrite().getUser(),
                        targetDataset.getDatasetLoc(), schemaResult.computables.get(0).newSchema, false, null);
                KernelSession.propagateSchemaToJekOrBackend(targetDataset.getFullName(),
                        schemaResult.computables.get(0).newSchema);
                targetDataset.setSchema(schemaResult.computables.get(0).newSchema);
            }
        } catch (AbstractSQLQueryRecipeTester.FatalPartitioningError e) {
            throw new IllegalArgumentException(e.describe());
        }
    }

    /**
     * Target columns come from the dataset schema rather than from the result metadata, so a
     * schema overwrite must happen before that schema is read.
     */
    protected void runRegularToDatasetWithOW(final AuthCtx authCtx, final Dataset targetDataset,
            final Partition targetPartition, final SQLConnectionProvider.SQLConnectionData connData,
            final QueryBunch queryBunch) throws Exception {
        logger.info("Running as regular stream mode");

        final ColumnFactory cf = new StreamColumnFactory();
        final RowFactory rf = new StreamRowFactory();
        // Non-SQL targets assume UTC. SQL targets use their configured zone id, or the JVM default
        // zone when the id is null or empty. An unknown id makes DateTimeZone.forID throw.
        DateTimeZone assumedTz = DateTimeZone.UTC;
        if (DatasetInspector.isSQL(targetDataset)) {
            String timezoneId = targetDataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class)
                    .getResolved(targetDataset.getProjectKey()).getAssumedJavaTzForUnknownTz();
            if (timezoneId != null && timezoneId.length() > 0) {
                assumedTz = DateTimeZone.forID(timezoneId);
            } else {
                assumedTz = DateTimeZone.getDefault();
            }
        }

        // The connection is closed by try-with-resources whether the run succeeds or fails. Each
        // pre-query runs in order on its own short-lived statement before the main query.
        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtx,
                recipeProjectKey)) {
            for (String query : queryBunch.preQueries) {
                try (Statement stmt = conn.createStatement()) {
                    executeCancellableStatement(conn, stmt, query);
                }
            }

            try (Statement stmt = SQLUtils.getProperlyStreamableStatement(connData, conn)) {
                // False is passed, so only the main query is checked here, because the pre-queries
                // have already run on this connection.
                if (overwriteTargetSchema) {
                    handleSchemaOverwrite(targetDataset, connData, conn, queryBunch, false);
                }
                ProcessorOutput out = SQLQueryRecipeUtils.buildProcessorOutput(authCtx, targetDataset, targetPartition,
                        activity, cf, rf);

                executeCancellableStatement(conn, stmt, queryBunch.query);

                ResultSet rs = stmt.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                List<Column> columns = new ArrayList<>();
                List<SchemaColumn> schemaColumns = new ArrayList<>();
                // Columns are matched by position to the target schema. Each SchemaColumn is
                // copied, so the dataset's own schema is not altered.
                for (SchemaColumn sc : targetDataset.getSchema().getColumns()) {
                    columns.add(cf.column(sc.getName()));
                    // The timestamp-without-zone-as-date setting is kept only for datasets that
                    // are not managed and is otherwise cleared on the copy.
                    schemaColumns.add(
                            new SchemaColumn(sc).withTimestampNoTzAsDate(
                                    sc.timestampNoTzAsDate && !targetDataset.isManaged()));
                }

                logger.info("Starting to emit output data");
                int rows = 0;
                while (rs.next()) {
                    // The abort flag is checked before each row. Aborting throws and skips
                    // lastRowEmitted, the post-queries and the commit.
                    if (abortNotified) {
                        throw new ActivityAbortedException();
                    }
                    SQLQueryRecipeUtils.streamSingleRow(connData, columns, schemaColumns, rs, meta, rf, out,
                            assumedTz, true);

                    rows++;
                    // Progress is logged every 10000 rows, for example at 10000, 20000 and 30000.
                    if (rows % 10000 == 0) {
                        logger.infoV("Emitted %d rows", rows);
                    }
                }

                // Signals end of stream once all rows are emitted.
                out.lastRowEmitted();
            } catch (Exception e) {
                logger.error("Query failed", e);
                throw e;
            }

            // Post-queries run only after the streaming statement has closed successfully, each on
            // a new statement.
            for (String query : queryBunch.postQueries) {
                try (Statement stmt = conn.createStatement()) {
                    executeCancellableStatement(conn, stmt, query);
                }
            }
            // Dialects without transaction support get no explicit commit.
            if (connData.getDialect().supportsCommitAndRollback()) {
                conn.commit();
            }

        } catch (Exception e) {
            logger.error("Query failed", e);
            throw e;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sql");

}
