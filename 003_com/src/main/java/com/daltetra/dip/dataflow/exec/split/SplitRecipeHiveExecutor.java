/*
 * Runs a split recipe on Hive as one query covering every output, on top of the SQL-like base
 * executor. runAllSplits wraps the generated SQL in an anonymous Hive runner that reads its
 * pre-queries, execution engine, UDF flag and extra configuration from the recipe's Hive
 * parameters. It then autowires the runner, initializes it and runs it. The per-output path is not
 * used.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.hive.HiveRecipeRunner;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.HiveSQLDialect;

import java.io.IOException;
import java.util.List;

public class SplitRecipeHiveExecutor extends AbstractSplitRecipeSQLlikeExecutor {

    /**
     * Read lazily by the anonymous runner each time it asks for a setting.
     */
    private HiveRecipeMeta.HiveRecipeParams hiveParams;

    public SplitRecipeHiveExecutor(JobActivity activity, SplitRecipePayloadParams params, HiveRecipeMeta.HiveRecipeParams hiveParams, boolean lowerCaseColumns) {
        super(activity, params, lowerCaseColumns, new HiveSQLDialect());
        this.hiveParams = hiveParams;
    }

    /**
     * Empty override: random splitting needs no engine check on Hive.
     */
    @Override
    protected void assertSupportRandom() {
        // random mode is supported, nothing to check
    }

    @Override
    protected void runSplit(String outputDatasetFullId) throws Exception {
        // Throws if ever called, since runAllSplits below replaces the per-output path.
        throw new Error("unreachable");
    }

    @Override
    protected void runAllSplits() throws Exception {
        HiveRecipeRunner runner = new HiveRecipeRunner(activity) {
            @Override
            protected String getSql() throws Exception {
                // Builds the SQL with a new dialect instance on each call, rather than the one
                // passed to super.
                return SplitRecipeHiveExecutor.this.generateSqlForHive(new HiveSQLDialect());
            }

            @Override
            protected String getPreQueries() {
                return SplitRecipeHiveExecutor.this.hiveParams.preQueries;
            }

            @Override
            protected HiveRecipeMeta.HiveExecutionEngine getExecutionEngine() {
                return SplitRecipeHiveExecutor.this.hiveParams.executionEngine;
            }

            @Override
            protected boolean addDkuUdf() {
                return SplitRecipeHiveExecutor.this.hiveParams.addDkuUdf;
            }

            @Override
            protected List<SimpleKeyValue> getExtraConf() throws IOException, DKUSecurityException {
                // Configuration is resolved against the current authentication context and the
                // recipe's project.
                return new HiveConfHelper().getResolvedConf(SplitRecipeHiveExecutor.this.authCtxService.getAuthCtx(), SplitRecipeHiveExecutor.this.recipe.getModel().projectKey, SplitRecipeHiveExecutor.this.hiveParams);
            }

            @Override
            protected boolean canOverrideDatabase() {
                // The runner may not switch to another database.
                return false;
            }
        };
        // Autowired before init, so injected services are present during initialization and the
        // run.
        SpringUtils.getInstance().autowire(runner);
        runner.init();
        run(runner);
    }
}
