/*
 * Runs a pivot recipe on Hive. The base class generates the pivot SQL from the modalities
 * snapshot, and a Hive recipe runner subclass executes it. That runner takes its pre-queries,
 * execution engine, UDF flag and resolved Hive configuration from the Hive params given at
 * construction. The run is wrapped in an abortable task, so an abort request notifies the runner
 * first. The input connection is configured for the dataset's resolved Hive database with the same
 * kind of resolved configuration, and one static Hive dialect serves input, output and SQL
 * generation.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.HiveServer2ConnectionPoolService;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.hive.HiveRecipeRunner;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PivotRecipeHiveExecutor extends AbstractPivotRecipeSQLlikeExecutor {
    
    private static Logger logger = Logger.getLogger("dip.recipe.pivot.hive.executor");
    
    /**
     * Shared by every instance of this executor; input dialect, output dialect and SQL generation
     * all return or use this same object.
     */
    private final static HiveSQLDialect dialect = new HiveSQLDialect();
    
    /**
     * Set once in the constructor and read later by both the inner runner and
     * getInputSQLConnection, so both resolve configuration from the same params.
     */
    private HiveRecipeMeta.HiveRecipeParams hiveParams;
    
    /**
     * Connection pool handed to HiveConfigurator when the input connection is built.
     */
    @Autowired
    protected HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService;
    
    public PivotRecipeHiveExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, JobActivity activity, 
            PivotRecipePayloadParams params, HiveRecipeMeta.HiveRecipeParams hiveParams) {
        super(engine, activity, params);
        this.hiveParams = hiveParams;
    }

    @Override
    protected boolean schemaComparisonIsCaseSensitive() {
        // Hive reports schema comparisons as case-insensitive.
        return false;
    }
    
    @Override
    protected SQLUtils.SQLTable getSQLTable() throws IOException {
        // Resolves the input dataset to a table reference in the Hive dialect, passing the
        // payload's engine params to the resolver.
        return DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDS, getInputDialect(), params.engineParams);
    }

    @Override
    protected SQLDialect getOutputDialect() throws IOException {
        return dialect;
    }
    
    @Override
    protected void execute(final List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities) throws Exception {
        // The runner is created before the abort hook because the hook's callback refers to it,
        // and it must be final for the anonymous class to capture it.
        final HiveRecipeRunner runner = new HiveRecipeRunnerCustom(pivotElementsModalities, activity);
        // Try-with-resources closes the hook whether run() returns or throws, ending the window in
        // which an abort reaches this runner.
        try (AutoCloseable hook = startAbortableTask(new Runnable() {
            public void run() {
                logger.info("Aborting pivoting query");
                runner.notifyBeforeAborting();
            }
        })) {
            // Autowiring comes before init() and run() so that the runner's injected dependencies
            // are set when they are used.
            SpringUtils.getInstance().autowire(runner);
            runner.init();
            runner.run();
        }
    }


    @Override
    protected SQLDialect getInputDialect() throws IOException {
        return dialect;
    }

    @Override
    protected AbstractSQLConnection getInputSQLConnection() throws IOException, DKUSecurityException {
        String inputImpalaDb = HiveSchemaHandler.getResolvedHiveDatabaseFromDataset(inputDS);
        // The conf is resolved for the current auth context and the recipe's project, the same
        // inputs the runner's getExtraConf uses.
        List<SimpleKeyValue> hiveConf = new HiveConfHelper().getResolvedConf(authCtxService.getAuthCtx(), recipe.getModel().projectKey, hiveParams);
        HiveConnection connection = HiveConfigurator.configureConnectionForDatabase(authCtxService.getAuthCtx(), inputImpalaDb, hiveConf, hiveServer2ConnectionPoolService);
        return connection;
    }

    /**
     * Non-static so it can read the enclosing executor's hiveParams, authCtxService and recipe. It
     * holds the modalities so that the SQL is built only when the runner asks for it.
     */
    private class HiveRecipeRunnerCustom extends HiveRecipeRunner{
        
        private List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities;

        public HiveRecipeRunnerCustom(List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities, JobActivity activity) {
            super(activity);
            this.pivotElementsModalities = pivotElementsModalities;
        }

        @Override
        protected String getSql() throws Exception {
            // Builds the pivot SQL through the enclosing executor with the shared Hive dialect,
            // from the modalities captured at construction.
            return PivotRecipeHiveExecutor.this.generateSQL(this.pivotElementsModalities, dialect);
        }

        @Override
        protected String getPreQueries() throws Exception {
            return hiveParams.preQueries;
        }

        @Override
        protected HiveRecipeMeta.HiveExecutionEngine getExecutionEngine() throws Exception {
            return hiveParams.executionEngine;
        }

        @Override
        protected boolean addDkuUdf() throws Exception {
            return hiveParams.addDkuUdf;
        }

        @Override
        protected List<SimpleKeyValue> getExtraConf() throws IOException, DKUSecurityException {
            // Resolves the conf again on every call instead of caching it.
            return new HiveConfHelper().getResolvedConf(PivotRecipeHiveExecutor.this.authCtxService.getAuthCtx(), PivotRecipeHiveExecutor.this.recipe.getModel().projectKey, hiveParams);
        }
        
        @Override
        protected boolean canOverrideDatabase(){
            // Returns false, so the runner keeps the database it was given.
            return false;
        }
    }

}
