/*
 * Runs the top-N recipe on Hive. When asked for a runner for an output dataset and role, it
 * creates an inner Hive recipe runner bound to a fake job activity built for that output. The
 * runner gets its SQL from generateSQL with the Hive dialect and its role, and reads its
 * pre-queries, execution engine, UDF flag and extra configuration from the Hive params given at
 * construction. The runner is autowired before it is returned because it is created with new
 * rather than by Spring.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.utils.FakeJobActivityBuilder;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.hive.HiveRecipeRunner;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.HiveSQLDialect;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class TopNRecipeHiveExecutor extends AbstractTopNRecipeSQLlikeMultiRunnerExecutor {

    @Autowired
    protected JobAuthCtxService authCtxService;

    /**
     * One dialect instance is shared by all executors; it is only passed to generateSQL.
     */
    private static final HiveSQLDialect dialect = new HiveSQLDialect();

    private HiveRecipeMeta.HiveRecipeParams hiveParams;

	public TopNRecipeHiveExecutor(JobActivity activity, TopNRecipePayloadParams params, HiveRecipeMeta.HiveRecipeParams hiveParams) {
        super(activity, params);
        this.hiveParams = hiveParams;
    }

	@Override
	protected AbortableRecipeRunner getRunner(final String outputDatasetFullName, final String role) throws Exception {
	    // Each runner gets its own fake activity built for its single output dataset, so several
	    // runners can work from the same job activity.
	    final HiveRecipeRunner runner = new HiveRecipeRunnerCustom(FakeJobActivityBuilder.fakeJobActivity(activity).build(outputDatasetFullName), role);
        SpringUtils.getInstance().autowire(runner);
        return runner;
	}

	/**
	 * The inner class is non-static so its overrides can read the enclosing executor's params,
	 * recipe and auth service.
	 */
	private class HiveRecipeRunnerCustom extends HiveRecipeRunner {
	    private String role;

	    public HiveRecipeRunnerCustom(JobActivity activity, String role) {
	        super(activity);
	        this.role = role;
	    }

        @Override
        protected String getSql() throws Exception {
            // The SQL is generated only when the runner asks for it, not when the runner is
            // created.
            return TopNRecipeHiveExecutor.this.generateSQL(TopNRecipeHiveExecutor.dialect, role);
        }
        @Override
        protected String getPreQueries() throws Exception { return TopNRecipeHiveExecutor.this.hiveParams.preQueries; }
        @Override
        protected HiveRecipeMeta.HiveExecutionEngine getExecutionEngine() throws Exception { return TopNRecipeHiveExecutor.this.hiveParams.executionEngine; }
        @Override
        protected boolean addDkuUdf() throws Exception { return TopNRecipeHiveExecutor.this.hiveParams.addDkuUdf; }
        @Override
        protected List<SimpleKeyValue> getExtraConf() throws IOException, DKUSecurityException {
            // The extra Hive configuration is resolved with the job's auth context and the
            // recipe's project key.
            return new HiveConfHelper().getResolvedConf(TopNRecipeHiveExecutor.this.authCtxService.getAuthCtx(),
                    TopNRecipeHiveExecutor.this.recipe.getModel().projectKey, TopNRecipeHiveExecutor.this.hiveParams);
        }
        @Override
        protected boolean canOverrideDatabase() {return false;}
	}


}
