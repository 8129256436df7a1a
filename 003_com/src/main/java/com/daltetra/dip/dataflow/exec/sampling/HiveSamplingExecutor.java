/*
 * Runs sampling as a Hive query: init builds an anonymous Hive recipe runner whose SQL comes from
 * the shared generator with the Hive dialect and whose settings come from the recipe params. The
 * runner is stored in the base class field, autowired, then initialised; the base class run then
 * executes it and forwards aborts to it.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.sql.SQLGenerator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.hive.HiveRecipeRunner;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;

public class HiveSamplingExecutor extends SQLBasedSamplingExecutor {
    /**
     * Supplies the pre-queries, execution engine, UDF flag and extra configuration to the runner.
     */
    private HiveRecipeMeta.HiveRecipeParams params;

    public HiveSamplingExecutor(SQLGenerator sqlGenerator, HiveRecipeMeta.HiveRecipeParams params) {
        super(sqlGenerator);
        this.params = params;
    }
    
    @Override
    public void init(final JobActivity activity, Output.WriteMode writeMode) throws Exception {
        super.init(activity, writeMode);
        HiveRecipeRunner hiveRunner = new HiveRecipeRunner(activity) {
            @Override
            protected String getSql() throws Exception {
                // SQL is generated each time the runner asks for it, from the generator given to
                // the constructor.
                return sqlGenerator.generateSQL(new HiveSQLDialect());
            }
            @Override
            protected String getPreQueries() throws Exception {
                return params.preQueries;
            }
            @Override
            protected HiveRecipeMeta.HiveExecutionEngine getExecutionEngine() throws Exception {
                return params.executionEngine;
            }
            @Override
            protected boolean addDkuUdf() throws Exception {
                return params.addDkuUdf;
            }
            @Override
            protected List<SimpleKeyValue> getExtraConf() throws IOException, DKUSecurityException {
                logger.info("Resolving sampling extra conf");
                // Extra conf is resolved against the project of the recipe behind this activity;
                // the cast requires the activity's subgraph to be a recipe subgraph.
                SerializedRecipe sr = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getModel();
                return new HiveConfHelper().getResolvedConf(authCtx, sr.projectKey, params);
            }              
            @Override
            protected boolean canOverrideDatabase() {
                // Sampling queries declare that the database may not be overridden.
                return false;
            }
        };
        // Assigned before autowiring and init, so an abort notified during init already reaches
        // this runner.
        runner = hiveRunner;
        // Autowiring comes first so injected dependencies are in place before init runs.
        SpringUtils.getInstance().autowire(runner);
        hiveRunner.init();
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sampling.hive");
}
