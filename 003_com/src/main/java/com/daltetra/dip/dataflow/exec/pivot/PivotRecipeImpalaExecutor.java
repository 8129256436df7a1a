/*
 * Runs a pivot recipe on Impala. It generates the pivot SQL with the shared Impala dialect and
 * passes it, with the recipe's Impala params and optional pre-query, to an ImpalaExecutor. The
 * executor is autowired and run inside an abortable task whose abort callback notifies it. The
 * input connection targets the schema of the dataset's resolved Hive table reference.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PivotRecipeImpalaExecutor extends AbstractPivotRecipeSQLlikeExecutor {
    
    private static Logger logger = Logger.getLogger("dip.recipe.pivot.impala.executor");
    
    private final static ImpalaSQLDialect dialect = new ImpalaSQLDialect();

    /**
     * Set once at construction; supplies the executor settings and the pre-queries string.
     */
    private ImpalaExecutor.ImpalaExecutorParams impalaParams;
    
    public PivotRecipeImpalaExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, JobActivity activity,
            PivotRecipePayloadParams params, ImpalaExecutor.ImpalaExecutorParams impalaParams) {
        super(engine, activity, params);
        this.impalaParams = impalaParams;
    }

    @Override
    protected boolean schemaComparisonIsCaseSensitive() {
        // Schema comparisons are reported as case-insensitive, as for Hive.
        return false;
    }
    
    @Override
    protected SQLUtils.SQLTable getSQLTable() throws IOException {
        return DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDS, getInputDialect(), params.engineParams);
    }

    @Override
    protected SQLDialect getOutputDialect() throws IOException {
        return dialect;
    }
    
    @Override
    protected void execute(final List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities) throws Exception {
        // The SQL is generated here, before the abort hook exists. A blank or null preQueries
        // string gives null rather than a list. Otherwise the whole string becomes one list
        // element and is not split: for example "SET a=1; SET b=2" stays a single entry.
        final ImpalaExecutor runner = new ImpalaExecutor(
                activity,
                impalaParams,
                generateSQL(pivotElementsModalities, dialect),
                (StringUtils.isNotBlank(impalaParams.preQueries) ? Lists.newArrayList(impalaParams.preQueries) : null),
                null
                );
        // Closing the hook after run() ends, normally or by exception, stops aborts from reaching
        // this executor.
        try (AutoCloseable hook = startAbortableTask(new Runnable() {
            public void run() {
                logger.info("Aborting pivoting query");
                runner.notifyBeforeAborting();
            }
        })) {
            // The executor must be autowired before run(). No separate init() call is made here.
            SpringUtils.getInstance().autowire(runner);
            runner.run();
        }
    }

    @Override
    protected SQLDialect getInputDialect() throws IOException {
        return dialect;
    }

    @Override
    protected AbstractSQLConnection getInputSQLConnection() throws IOException, DKUSecurityException, SQLException {
        // A blank schema becomes null, so the connection is configured without a specific
        // database.
        String inputImpalaDb = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(inputDS).getSchemaNullIfBlank();
        ImpalaConnection connection = ImpalaConfigurator.configureConnectionForDatabase(authCtxService.getAuthCtx(), inputImpalaDb);
        return connection;
    }

}
