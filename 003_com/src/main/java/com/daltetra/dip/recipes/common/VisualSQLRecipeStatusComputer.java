package com.daltetra.dip.recipes.common;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Convenience class to avoid repeating code and operations in visual SQL recipes statuses computer
 */
public abstract class VisualSQLRecipeStatusComputer extends RecipeStatusComputer {
	@Autowired
	protected VisualSQLRecipesBaseService visualRecipesService;

	@Autowired
	protected VariablesService variablesService;

	public VisualSQLRecipeStatusComputer(SerializedRecipe recipe, String payload) {
		super(recipe, payload);
	}

	public abstract VisualSQLRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception;

	/**
	 * Do we need to compute the execution plan to have accurate estimation for the
	 * recipe and for further information? This method considers also potential
	 * optimizations based on the recipe status: if the status has no SQL query
	 * (e.g. a simple copy between the input and the output), then we'd always say
	 * "No" for the execution plan.
	 *
	 * The request may be null.
	 */
	protected boolean needToComputeExecutionPlan(VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine, VisualSQLRecipeStatus status, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request) {
		// A status without SQL (for example a plain copy) never needs a plan, whatever the engine.
		if (StringUtils.isBlank(status.sql)) {
			return false;
		}
		return needToComputeExecutionPlan(selectedEngine, request);
	}

	protected boolean needToComputeExecutionPlan(VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request) {
		// Engines that do not run a query have no plan to compute.
		if (!selectedEngine.queryBased) { // not SQL-based
			return false;
		}

		// Spark is excluded even when it is query-based.
		if (selectedEngine.type.equals("SPARK")) { // no execution plan for Spark
			return false;
		}

		// A null request counts as not really needing the plan. The decision then rests only on
		// the engine configuration.
		return needToComputeExecutionPlanBasedOnEngine(selectedEngine, (request != null) && request.reallyNeedsExecutionPlan);
	}

	/**
	 * Do we need to compute the execution plan to have accurate estimation for the
	 * recipe?
	 *
	 * For SQL, Hive and Impala engines, only when configured to always do it or
	 * when it is really needed.
	 */
	public static boolean needToComputeExecutionPlanBasedOnEngine(RecipeEngineStatus selectedEngine, boolean reallyNeedsExecutionPlan) {
		// Each known engine has its own flag, defaulting to false. By default a plan is computed
		// only when the request really needs it.
		if (selectedEngine.type.equals("SQL")) {
			boolean alwaysComputeExecutionPlanForSQL = ApplicationConfigurator.getParams().getBoolParam(
					"dku.recipes.visual.alwaysComputeSQLExecutionPlan", false);
			return alwaysComputeExecutionPlanForSQL || reallyNeedsExecutionPlan;
		} else if (selectedEngine.type.equals("HIVE")) {
			boolean alwaysComputeExecutionPlanForHive = ApplicationConfigurator.getParams().getBoolParam(
					"dku.recipes.visual.alwaysComputeHiveExecutionPlan", false);
			return alwaysComputeExecutionPlanForHive || reallyNeedsExecutionPlan;
		} else if (selectedEngine.type.equals("IMPALA")) {
			boolean alwaysComputeExecutionPlanForImpala = ApplicationConfigurator.getParams().getBoolParam(
					"dku.recipes.visual.alwaysComputeImpalaExecutionPlan", false);
			return alwaysComputeExecutionPlanForImpala || reallyNeedsExecutionPlan;
		} else {
			// For engine types not listed here, the plan is always computed.
			return true; // always do it if unknown
		}
	}

	protected ExecutionPlanService.ExecutionPlan getExecutionPlan(AuthCtx authCtx, List<Dataset> inputDatasets, VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, String sql, VisualSQLRecipeEngineParams engineParams) throws Exception {
		// expand project variables in the SQL before computing the plan
		VariablesContext vc = variablesService.getContext(recipe.getProjectKey());
		// The plan is computed on the SQL after project variables are expanded, so it matches what
		// would run.
		return visualRecipesService.getExecutionPlan(authCtx, engine, recipe, inputDatasets, vc.expand(sql), engineParams);
	}

	protected ExecutionPlanService.ExecutionPlan getExecutionPlan(AuthCtx authCtx, Dataset inputDataset, VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, String sql, VisualSQLRecipeEngineParams engineParams) throws Exception {
		// The single dataset is wrapped in a one-element list to reuse the multi-input overload.
		return getExecutionPlan(authCtx, Lists.newArrayList(inputDataset), engine, sql, engineParams);
	}

	protected String formatDatabaseErrorMsg(String msg, SQLDialect dialect) {
		String ret = msg;
		if (dialect instanceof H2SQLDialect) {
			// For H2, keep only the part of the message before the first ';'
			int index = msg.indexOf(';');
			if (index > 0) ret = msg.substring(0, index);
		}

		return ret;
	}
}
