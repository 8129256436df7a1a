/*
 * Runs a pivot on a SQL database. The input table is read through the input dataset's SQL
 * connection, and the pivot query is generated for the given modalities by the inherited
 * generateSQL. The query runs through a NonLoopingSQLEngineVisualRecipeRunner that is registered
 * as an abortable task, so an abort reaches the running query.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class PivotRecipeSQLExecutor extends AbstractPivotRecipeSQLlikeExecutor {

    public PivotRecipeSQLExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, JobActivity activity, PivotRecipePayloadParams params) {
        super(engine, activity, params);
    }

    @Override
    protected SQLUtils.SQLTable getSQLTable() throws IOException, SQLException, DKUSecurityException {
        // Resolves the input dataset to a SQL table using the input connection's dialect, and uses
        // the engine params for the Spark SQL fallback.
        return DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDS, getInputDialect(), params.engineParams);
    }


    @Override
    protected void execute(final List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities) throws Exception {

        // The query is produced only when the runner asks for it, using the dialect of the
        // connection the runner opened.
        NonLoopingSQLEngineVisualRecipeRunner sqlRunner = new NonLoopingSQLEngineVisualRecipeRunner(this.activity) {
            @Override
            protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws IOException, SQLException, DKUSecurityException {
                return new QueryBunch(generateSQL(pivotElementsModalities, conn.getDialect()));
            }
        };

        // The abort hook is active only while init and run execute. Try-with-resources releases it
        // after success or failure, and an abort in between calls the runner's
        // notifyBeforeAborting.
        try (AutoCloseable hook = this.startAbortableTask(new Runnable() {
            @Override
            public void run() {
                logger.info("Aborting pivoting query");
                sqlRunner.notifyBeforeAborting();
            }
        })) {
            sqlRunner.init();
            sqlRunner.run();
        }
    }

    @Override
    protected SQLDialect getInputDialect() throws IOException, SQLException, DKUSecurityException {
        return getInputSQLConnection().getDialect();
    }

    @Override
    protected SQLDialect getOutputDialect() throws IOException, SQLException, DKUSecurityException {
        SQLDialect dialect;
        // A dialect exists only for SQL or Hive outputs. Any other output gets null.
        if (DatasetInspector.isSQLOrHive(outputDS)) {
            dialect = SQLConnectionProvider.getConnectionDialect(this.authCtxService.getAuthCtx(), outputDS.serialize());

        } else {
            dialect = null;
        }
        return dialect;
    }

    @Override
    protected AbstractSQLConnection getInputSQLConnection() throws IOException, SQLException, DKUSecurityException {
        // The connection name is looked up from the input dataset first, and then the connection
        // is opened with the job's auth context.
        String inputDSConnection = DatasetInspector.getSQLConnectionNameForSQLAbleDatasetOrHive(this.authCtxService.getAuthCtx(), inputDS);
        return SQLConnectionProvider.getDSSConnection(this.authCtxService.getAuthCtx(), inputDSConnection);
    }

    private static Logger logger = Logger.getLogger("dip.recipe.pivot.sql.executor");
}
