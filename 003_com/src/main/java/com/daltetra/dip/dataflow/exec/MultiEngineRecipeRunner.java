/*
 * Base for visual recipes that can execute on one of several engines. init() takes the object lock
 * and refuses to start if an abort was already signalled. It optionally runs pre-run schema
 * propagation, keeping any updated payload, then picks the engine from the recipe status.
 * setExecutor builds the matching runner, which gets its SQL from the subclass's generateSQL in
 * that engine's dialect, autowires it and stores it in executor. run() delegates to that executor.
 * notifyBeforeAborting forwards the abort using the same lock. An abort that arrives during init
 * therefore waits and then reaches the newly set executor, while one that arrives earlier makes
 * init throw.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.hive.HiveRecipeRunner;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.PrestoSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class MultiEngineRecipeRunner extends VisualRecipeRunner implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload, FlowRunnable {

	@Autowired
	protected VisualSQLRecipesBaseService visualRecipesBaseService;
	/**
	 * Null until init selects an engine. It stays null if the engine type matches no case, which
	 * makes run() fail.
	 */
	protected AbortableRecipeRunner executor;
	/**
	 * Set once by notifyBeforeAborting and checked at the start of init.
	 */
	protected boolean abortNotified;

	/**
	 * Called immediately during init for Impala and Spark. For Hive and SQL it is called from the
	 * overridden getters, whenever those runners ask for their SQL.
	 */
	protected abstract String generateSQL(SQLDialect dialect) throws Exception;
	protected abstract void initBuiltinExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engineStatus) throws Exception;

	public MultiEngineRecipeRunner(JobActivity activity) {
		super(activity);
	}

	/**
	 * Override this if your subclass already propagates the schemas during
	 * preparation
	 */
	protected boolean preRunSchemaPropagationAlreadyDone() {
		return false;
	}

	@Override
	public synchronized void init() throws Exception {
		if (abortNotified) {
			throw new ActivityAbortedException();
		}
		if (!preRunSchemaPropagationAlreadyDone()) {
			// Skipped when a subclass already propagates schemas during preparation.
			SerializedRecipe.SerializedRecipeAndPayload srp = new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();

			// A null result means the recipe was not changed, so the current payload is kept.
			if(srp != null && srp.payload != null) {
				setPayload(srp.payload);
			}
		}

		VisualSQLRecipeStatus recipeStatus = getRecipeStatus();
		setExecutor(recipeStatus);
	}

	protected void setExecutor(VisualSQLRecipeStatus status) throws Exception {
		VisualSQLRecipesBaseService.SQLBasedEngineStatus engineToUse = getEngineToUse(status);
		// There is no default branch: an unknown type leaves executor null. The engine type is
		// recorded on the activity summary before each runner is built, so it is set even if
		// building fails.
		switch (engineToUse.type) {
		case "SQL":
			JobContext.getCurrentActivitySummary().engineType = "SQL";
			initSqlExecutor();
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

	protected void initHiveExecutor(final HiveRecipeMeta.HiveRecipeParams hParams) throws Exception {
		// This anonymous subclass ties the Hive runner to this recipe. SQL comes from generateSQL
		// with the Hive dialect, the other settings come from hParams, and the database cannot be
		// overridden.
		HiveRecipeRunner hiveRunner = new HiveRecipeRunner(activity) {

			@Override
			protected String getSql() throws Exception {
				return MultiEngineRecipeRunner.this.generateSQL(new HiveSQLDialect());
			}

			@Override
			protected String getPreQueries() throws Exception {
				return hParams.preQueries;
			}

			@Override
			protected HiveRecipeMeta.HiveExecutionEngine getExecutionEngine() throws Exception {
				return hParams.executionEngine;
			}

			@Override
			protected boolean addDkuUdf() throws Exception {
				return hParams.addDkuUdf;
			}

			@Override
			protected List<SimpleKeyValue> getExtraConf() throws IOException, DKUSecurityException {
				// The extra Hive configuration is resolved for this recipe's project under the
				// current authentication context.
				return new HiveConfHelper().getResolvedConf(MultiEngineRecipeRunner.this.authCtxService.getAuthCtx(), MultiEngineRecipeRunner.this.recipe.getProjectKey(), hParams);
			}

			@Override
			protected boolean canOverrideDatabase() {
				return false;
			}

		};

		// Autowiring happens before init so injected services are available while the runner
		// initializes.
		SpringUtils.getInstance().autowire(hiveRunner);
		hiveRunner.init();
		executor = hiveRunner;
	}
	
	protected void initImpalaExecutor(ImpalaExecutor.ImpalaExecutorParams impalaParams) throws Exception {
		List<String> preQueries = null;
		// Blank pre-queries leave the list null.
		if(!StringUtils.isBlank(impalaParams.preQueries)) {
			// Split the pre-queries on semicolons, following the Impala dialect's rules
			Splitter splitter = new Splitter(new ImpalaSQLDialect().getSemicolonExclusionPortionFinders());
			// The splitter uses the Impala dialect's exclusion finders, so semicolons inside
			// excluded portions do not split a query.
			preQueries = Lists.newArrayList(splitter.split(impalaParams.preQueries));
		}

		ImpalaExecutor impalaExecutor = new ImpalaExecutor(activity, impalaParams, generateSQL(new ImpalaSQLDialect()), preQueries, null);

		SpringUtils.getInstance().autowire(impalaExecutor);
		
		executor = impalaExecutor;
	}

	protected void initSparkExecutor(SparkSQLExecutor.SparkSQLExecutorParams sparkParams) throws Exception {
		SparkSQLExecutor sparkExecutor = new SparkSQLExecutor(activity, sparkParams, generateSQL(new SparkSQLDialect()));
		SpringUtils.getInstance().autowire(sparkExecutor);
		sparkExecutor.init();
		executor = sparkExecutor;
	}

	protected void initSqlExecutor() throws Exception {
		NonLoopingSQLEngineVisualRecipeRunner sqlRunner = new NonLoopingSQLEngineVisualRecipeRunner(activity) {
			@Override
			protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
				// SQL is generated in the connection's own dialect, so it follows the target
				// database rather than a fixed dialect.
				return new QueryBunch(MultiEngineRecipeRunner.this.generateSQL(conn.getDialect()));
			}
		};

		SpringUtils.getInstance().autowire(sqlRunner);
		sqlRunner.init();
		executor = sqlRunner;
	}

	@Override
	public void notifyBeforeAborting() {
		AbortableRecipeRunner abortableRunner;
		// Only the flag and a snapshot of the executor are handled under the lock. The executor's
		// own abort call runs after the lock is released. A second notification returns early, so
		// the abort is forwarded at most once.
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
		// Relies on init having run first, since executor is only assigned there.
		if (executor != null) {
			final Stopwatch recipeRunDuration = Stopwatch.createStarted();
			logger.info("Selected executor: " + executor.getClass().getName());
			executor.run();
			logger.info("Recipe run time: " + recipeRunDuration.elapsed(TimeUnit.SECONDS) + " s");
			return;
		}
		throw new Error("Recipe could not run, no runner selected");

	}

	/**
	 * Decides whether the source partition filter goes into the WHERE clause. Presto and any
	 * unlisted dialect get true; Hive gets true unless it runs as HIVECLI_LOCAL; Spark follows
	 * useGlobalMetastore. engineParams.hive and engineParams.sparkSQL are read only for their own
	 * dialects.
	 */
	public static boolean shouldSpecifySourcePartitionInWhereClause(SQLDialect dialect, VisualSQLRecipeEngineParams engineParams) {
		if (dialect instanceof PrestoSQLDialect) {
			return true;
		} else if (dialect instanceof HiveSQLDialect) {
			return engineParams.hive.executionEngine != HiveRecipeMeta.HiveExecutionEngine.HIVECLI_LOCAL;
		} else if (dialect instanceof SparkSQLDialect) {
			return engineParams.sparkSQL.useGlobalMetastore;
		} else {
			return true;
		}
	}

	static Logger logger = Logger.getLogger("dku.recipe.visual");
}
