/*
 * Validates a split recipe's configuration and builds its status, with the SQL for each output
 * and, when asked, execution plans. fastStatusIgnorePartitions loads the payload into a
 * StatusInitializer and checks the basic structure and the prefilter syntax. It then picks an
 * engine after marking the engines that cannot run the split mode, computes the output schema and,
 * for query-based runs, generates SQL through SplitRecipeHelper. getFullStatus_NT reuses that
 * state to check each step for the selected mode, requests execution plans and, if they fail,
 * tests each filter alone to find the failing step. Problems are recorded as messages on step
 * statuses, not thrown.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.SplitRecipeService;
import com.daltetra.dip.sql.DummySQLDialect;
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SplitRecipeStatusComputer extends VisualSQLRecipeStatusComputer {

	/**
	 * Pairs one generated query with the output it feeds. On Hive, outputName is null because a
	 * single query serves every output; executionPlan stays null until generateExecutionPlans
	 * fills it.
	 */
	public static class SqlWithExecutionPlan {
		public SqlWithExecutionPlan(String outputName, String sql) {
			this.outputName = outputName;
			this.sql = sql;
			this.executionPlan = null;
		}

		public String outputName;
		public String sql;
		public ExecutionPlanService.ExecutionPlan executionPlan;
	}

	/**
	 * Status with one StepStatus per recipe step; a step stays null when it was not checked, for
	 * example preFilter when no prefilter is configured.
	 */
	public static class SplitRecipeStatus extends VisualSQLRecipeStatus {
		RecipeStatus.StepStatus preFilter;
		RecipeStatus.StepStatus computedColumns;
		RecipeStatus.StepStatus splitting;
		List<SqlWithExecutionPlan> sqlWithExecutionPlanList;
		/**
		 * Starts empty, and getFullStatus_NT uses a non-empty list as the signal to run
		 * investigateExecutionPlanFailure.
		 */
		List<String> executionPlanErrMsgs = new ArrayList<>();

		@Override
		public InfoMessage.InfoMessages gatherAllMessages() {
			// Null steps are skipped, so only the steps that were actually checked add messages.
			InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
			ret.mergeFrom(topLevelMessages);
			if (preFilter != null)
				ret.mergeFrom(preFilter);
			if (computedColumns != null)
				ret.mergeFrom(computedColumns);
			if (splitting != null)
				ret.mergeFrom(splitting);
			if (output != null)
				ret.mergeFrom(output);
			return ret;
		}

		@Override
		public boolean isInvalid() {
			// Recomputed on each call from every step, so a fatal added to any step after an
			// earlier check still makes the status invalid.
			return this.gatherAllMessages().anyFatal();
		}
	}

	@Autowired
	private SplitRecipeService splitService;
	
	// This is different from the payload, because we compute the schemas
	private static class StatusInitializer {
		public SplitRecipePayloadParams params;
		public Dataset inputDS;
        public Schema baseOutputSchema;
		public SQLDialect dialect;
		public JobActivity activity;
		public SplitRecipeHelper helper;
		public boolean lowerCaseColumnsNames = false;
		/**
		 * Message of an SQL generation failure caught in fastStatusIgnorePartitions;
		 * getFullStatus_NT reports it only when no other fatal message exists.
		 */
		public String error;
	}

	public SplitRecipeStatusComputer(SerializedRecipe recipe, String payload) {
		super(recipe, payload);
		// The instance is built with new, so splitService and the other injected fields are only
		// set by this explicit autowire call, which must run before any status method.
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	public VisualSQLRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
		StatusInitializer init = new StatusInitializer();
		SplitRecipeStatus status;
		try (Transaction t = transactionService.beginRead()) {
			// An invalid status only produces a warning here; SQL generation is still attempted so
			// that a conversion gets a query whenever one can be built.
			status = fastStatusIgnorePartitions(init, authCtx);
			if (status.isInvalid()) {
				logger.warn("Recipe status is invalid. Try to generate query anyway:");
			}
			// Passing true generates the queries with partitioning, unlike the query generation
			// done during the fast status.
			this.generateSqlQueries(status, init, true);
			// Only the first entry is used: on Hive it is the single combined query, otherwise the
			// query for the first output. If no query was generated the list is empty and get(0)
			// throws.
			String sql = status.sqlWithExecutionPlanList.get(0).sql;
			status.sql = sql;
		}
		return status;
	}

	@Override
	public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {

		StatusInitializer init = new StatusInitializer();

		SplitRecipeStatus status;
		// The read transaction covers only the fast status; the checks and execution plans that
		// follow run outside it.
		try (Transaction t = transactionService.beginRead()) {
			status = fastStatusIgnorePartitions(init, authCtx);
			if (status.isInvalid()) {
				// Returning early means an invalid fast status never reaches the step checks or
				// the execution plan requests, so selectedEngine is non-null from here on.
				fixupStatusOutputInvalid(status);
				return status;
			}
		}

		SplitRecipePayloadParams params = init.params;
		RecipeEngineStatus engine = status.selectedEngine;
		String prefilterSQLExpression = null;
		List<String> splitFilterSQLExpressions = null;

		VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request = JSON.parse(requestData, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);

		// init.dialect comes from the selected engine and can be null, in which case the prefilter
		// is not checked against SQL here.
		if (init.dialect != null) {
			if (params.hasPrefilter()) {

				status.preFilter = new RecipeStatus.StepStatus();

				// On the DSS engine the filter need not translate fully to SQL; every other engine
				// requires a full translation.
				boolean translateFully = !engine.type.equals("DSS");
				prefilterSQLExpression = visualRecipesService.checkFilter(params.preFilter, init.inputDS, init.dialect, status.preFilter, translateFully);
			}
		}

		if (params.hasComputedColumns()) {
			status.computedColumns = new RecipeStatus.StepStatus();
			visualRecipesService.checkComputedColumns(params.computedColumns, init.inputDS.getSchema(), status.getSelectedSQLBasedEngine(), init.dialect, init.lowerCaseColumnsNames, status.computedColumns);
		}

		// --------------------------------------------------------------------
		// Check split values
		// --------------------------------------------------------------------
		if (params.mode != null) {
			status.splitting = new RecipeStatus.StepStatus();
			if (params.mode == SplitRecipePayloadParams.Mode.VALUES) {

				if (params.valueSplits == null || params.valueSplits.isEmpty()) {
					status.splitting.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "No split defined");
				}

				// isBlank also rejects null or whitespace-only names before the schema lookup. The
				// column may be a computed column as well as an input column.
				if (StringUtils.isBlank(params.column) || !splitService.isColumnInSchemaOrComputedColumns(params.column, params, init.inputDS)) {
					status.splitting.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "Column for splitting not selected");
				}

			} else if (params.mode == SplitRecipePayloadParams.Mode.FILTERS) {

				splitFilterSQLExpressions = new ArrayList<>();
				if (params.filterSplits == null || params.filterSplits.isEmpty()) {
					status.splitting.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "No split defined");
				}

				boolean translateFully = !engine.type.equals("DSS");
				for (SplitRecipePayloadParams.FilterSplitDesc split : params.filterSplits != null ? params.filterSplits : new ArrayList<SplitRecipePayloadParams.FilterSplitDesc>()) {
					// Each split filter is forced to enabled, which changes the loaded params, so
					// that checkFilter validates it even if the payload left it off.
					split.filter.enabled = true;
					// Split filters are checked against the input schema extended with the
					// computed columns, because they may refer to those columns. Each expression
					// is kept in the same order as filterSplits so that failures can later be
					// reported by split index.
					String sqlExpression = visualRecipesService.checkFilter(split.filter, init.helper.getInputDSWithComputedColumnsSchema(init.dialect), init.dialect, status.splitting,
							translateFully);
					splitFilterSQLExpressions.add(sqlExpression);
				}

			} else if (params.mode == SplitRecipePayloadParams.Mode.RANDOM) {

				checkShareSplit(params.randomSplits, status.splitting);
				if (params.seed == null) {
					status.splitting.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "Value of seed is not defined.");
				}
			} else if (params.mode == SplitRecipePayloadParams.Mode.RANDOM_COLUMNS) {

				checkShareSplit(params.randomColumnsSplits, status.splitting);
				if (params.randomColumns == null || params.randomColumns.size() == 0) {
					status.splitting.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "No column selected.");
				} else {
					for (String col : params.randomColumns) {
						checkColumnInSchemaOrComputedColumns(col, params, status.splitting, init.inputDS);
					}
				}
			} else if (params.mode == SplitRecipePayloadParams.Mode.CENTILE) {

				checkShareSplit(params.centileSplits, status.splitting);
				if (params.centileOrders == null || params.centileOrders.size() == 0) {
					status.splitting.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "No column selected for building order.");
				} else {
					for (SplitRecipePayloadParams.Order order : params.centileOrders) {
						String column = order.column;
						checkColumnInSchemaOrComputedColumns(column, params, status.splitting, init.inputDS);
					}
				}
			} else if (params.mode == SplitRecipePayloadParams.Mode.RANGE) {
				if (StringUtils.isBlank(params.column) || !splitService.isColumnInSchemaOrComputedColumns(params.column, params, init.inputDS)) {
					status.splitting.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "Column for sorting not selected");
				}

				checkRangeSplits(params.rangeSplits, status.splitting);
			} else {
				// A mode value outside the handled ones is fatal; a null mode skips the split
				// checks entirely.
				status.splitting.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "No splitting defined.");
			}
		}

		checkOutputSchema(status);

		// --------------------------------------------------------------------
		// Compute execution plan.
		// --------------------------------------------------------------------
		if (!status.isInvalid() && isRecipeQueryBased(params.mode, engine)) {
			generateExecutionPlans(status, init, authCtx, request);

			if (!status.executionPlanErrMsgs.isEmpty()) {
				// error on execution plan computation
				investigateExecutionPlanFailure(status, init, authCtx, prefilterSQLExpression, splitFilterSQLExpressions);
			}
		}

		// A swallowed SQL generation error is reported only when nothing else already made the
		// status invalid, so the more specific messages are not buried.
		if (init.error != null && !status.isInvalid()) {
			status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Unknown error: %s", init.error);
		}

		fixupStatusOutputInvalid(status);
		
		// With no split mode and no errors, the output step is dropped so that no output section
		// is reported.
		if (!status.isInvalid() && params.mode == null) {
			status.output = null;
		}

		return status;
	}

	private void generateExecutionPlans(SplitRecipeStatus status, StatusInitializer init, AuthCtx authCtx, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request) throws Exception {
		// On Hive the plan is built from generateMainQueryForHive without partitioning rather than
		// from the stored query, and it is attached to the single list entry.
		if (status.selectedEngine.type.equals("HIVE")) {
			String mainQuerySql = init.helper.generateMainQueryForHive(init.dialect, false);
			status.sqlWithExecutionPlanList.get(0).executionPlan = getExecutionPlan(authCtx, status, init, mainQuerySql, request);
		} else {
			for (SqlWithExecutionPlan sqlWithExecutionPlan : status.sqlWithExecutionPlanList) {
				sqlWithExecutionPlan.executionPlan = getExecutionPlan(authCtx, status, init, sqlWithExecutionPlan.sql, request);
			}
		}
	}

	/**
	 * Returns null either when needToComputeExecutionPlan declines or when the computation fails.
	 * Failures are not thrown: their messages, with causes, are appended to executionPlanErrMsgs
	 * for the caller to inspect.
	 */
	private ExecutionPlanService.ExecutionPlan getExecutionPlan(AuthCtx authCtx, SplitRecipeStatus status, StatusInitializer init, String sql,
																VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request) {
		ExecutionPlanService.ExecutionPlan executionPlan = null;

		if (needToComputeExecutionPlan((VisualSQLRecipesBaseService.SQLBasedEngineStatus) status.selectedEngine, request)) {
			try {
				// Calls the inherited five-argument overload, which does the actual plan
				// computation for the selected SQL engine.
				executionPlan = getExecutionPlan(authCtx, init.inputDS, (VisualSQLRecipesBaseService.SQLBasedEngineStatus) status.selectedEngine, sql, init.params.engineParams);
			} catch (ExecutionPlanService.HiveTableNotFound e) {
				logger.error("Failed to compute execution plan", e);
				status.executionPlanErrMsgs.add(ExceptionUtils.getMessageWithCauses(e));
			} catch (Exception e) {
				logger.error("Failed to compute execution plan", e);
				logger.info("Query:\n" + sql);
				status.executionPlanErrMsgs.add(ExceptionUtils.getMessageWithCauses(e));
			}
		}
		return executionPlan;
	}

	private void investigateExecutionPlanFailure(SplitRecipeStatus status, StatusInitializer init, AuthCtx authCtx,
												 String preFilterSQLExpression, List<String> splitFilterSQLExpressions) throws Exception {
		// Hive runs one combined query, so there is no per-filter query to test and the collected
		// errors become output fatals as they are.
		if (status.getSelectedSQLBasedEngine().type.equals("HIVE")) {
			// On Hive, report the execution plan errors directly
			for (String executionPlanErrMsg : status.executionPlanErrMsgs) {
				status.output.withFatal(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, executionPlanErrMsg);
			}
			return;
		}

		// The failing step is located by running a plan for each filter expression alone, as
		// SELECT from the resolved input table with that expression as the WHERE clause.
		boolean errorOriginFound = false;	// Is there an error detected when running the queries one by one?
		ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
		// The table used for these standalone queries is resolved from the input dataset, with a
		// Spark SQL fallback, for the current dialect and engine params.
		SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(init.inputDS, init.dialect, init.params.engineParams);

		// Prefilter
		SelectQueryBuilder qb = new SelectQueryBuilder();
		String sql = null;
		// Null when getFullStatus_NT did not check a prefilter, for example when init.dialect was
		// null or no prefilter is configured.
		if (preFilterSQLExpression != null) {
		qb.from(table, null);
		qb.where(ef.expr(preFilterSQLExpression));
		sql = qb.toSQL(init.dialect);

		try {
			getExecutionPlan(authCtx, init.inputDS, status.getSelectedSQLBasedEngine(), sql, init.params.engineParams);
		} catch (Exception e) {
			logger.error("Prefilter execution failed", e);
			logger.error(sql);

			// The error is only attached when a prefilter step exists, but errorOriginFound is set
			// either way, so the generic messages below are then skipped.
			if (status.preFilter != null) {
				status.preFilter.withFatal(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, formatDatabaseErrorMsg(e.getMessage(), init.dialect));
			}

			errorOriginFound = true;
		}
		}

		// Split filters
		if (splitFilterSQLExpressions != null && !splitFilterSQLExpressions.isEmpty()) {

			// Indexes are zero-based and follow filterSplits order, so "Split #0" is the first
			// configured split.
			int index = 0;

			for (String filterSQLExpression : splitFilterSQLExpressions) {
				qb = new SelectQueryBuilder();
				qb.from(table, null);
				qb.where(ef.expr(filterSQLExpression));
				sql = qb.toSQL(init.dialect);

				try {
					getExecutionPlan(authCtx, init.inputDS, status.getSelectedSQLBasedEngine(), sql, init.params.engineParams);
				} catch (Exception e) {

					logger.error("Prefilter execution failed", e);
					logger.error(sql);

					// The database message is passed through formatDatabaseErrorMsg for the
					// dialect before being prefixed with the split index.
					status.splitting.withFatal(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, "Split #" + index + " :" + formatDatabaseErrorMsg(e.getMessage(), init.dialect));

					errorOriginFound = true;
				}
				index++;
			}

		}
		
		// When neither the prefilter nor any split filter fails alone, the failure comes from the
		// combined query, so the original plan errors are reported on the output step.
		if (!errorOriginFound) {
			// Error found on execution plan computation, but all queries tested one by one 
			// seemed fine. Let's return the failure of execution plan computation.
			for (String executionPlanErrMsg : status.executionPlanErrMsgs) {
				status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
			}
		}
	}

	/**
	 * Checks each range split for at least one bound and for consistent bounds. Operators are
	 * matched on exact strings, spacing included. When several conditions set the same bound, the
	 * last one wins. Example: ">= [number]" with 10 and "<  [number]" with 5 gives min 10 and max
	 * 5, which is fatal; equal bounds, such as 10 and 10, pass because only max < min is rejected.
	 */
	private void checkRangeSplits(List<SplitRecipePayloadParams.FilterSplitDesc> rangeSplits, RecipeStatus.StepStatus stepStatus) {
		if (rangeSplits == null || rangeSplits.isEmpty()) {
			stepStatus.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "No split defined");
			return;
		}
		int p = 0;
		for (SplitRecipePayloadParams.FilterSplitDesc split : rangeSplits) {
			// A filter without uiData is treated the same as one with no conditions: the range
			// counts as not set.
			List<FilterDesc.FilterUiCondition> conditions = (split.filter.uiData != null) ? split.filter.uiData.conditions : null;
			if (conditions == null || conditions.isEmpty()) {
				stepStatus.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "Range for split #" + p + " not set.");
			} else {
				Double minValue = null;
				Double maxValue = null;
				for (FilterDesc.FilterUiCondition condition : conditions) {
					if (">  [number]".equals(condition.operator) || ">= [number]".equals(condition.operator)) {
						minValue = condition.num;
					}
					if ("<  [number]".equals(condition.operator) || "<= [number]".equals(condition.operator)) {
						maxValue = condition.num;
					}
				}
				// A range with only one bound is accepted; the order check needs both.
				if (minValue != null && maxValue != null && maxValue < minValue)
					stepStatus.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "Range for split #" + p + " is invalid. Max value must be superior to min value.");
			}
			p++;
		}
	}
	
	/**
	 * Rejects missing or negative shares and a total above 100. Null shares are left out of the
	 * sum. Example: shares 60 and 50 total 110, which is fatal; 60 and 40 total exactly 100, which
	 * passes since only totals greater than 100 fail. The sum is a float, so fractional shares add
	 * up without rounding.
	 */
	private void checkShareSplit(List<SplitRecipePayloadParams.ShareSplitDesc> splits, RecipeStatus.StepStatus stepStatus) {
		if (splits == null || splits.isEmpty()) {
			stepStatus.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "No split defined");
			return;
		}
		int p = 0;
		float totalShare = 0f;
		for (SplitRecipePayloadParams.ShareSplitDesc split : splits) {
			if (split.share == null) {
				stepStatus.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "Share for split #" + p + " not set.");
			} else {
				if (split.share < 0) {
					stepStatus.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "Share for split #" + p + " is negative. All shares must be positive.");
				}
				totalShare += split.share;
			}
			p++;
		}
		if (totalShare > 100) {
			stepStatus.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "Sum of shares is " + totalShare + " %. It must be inferior to 100%.");
		}
	}
	
	private void checkColumnInSchemaOrComputedColumns(String column, SplitRecipePayloadParams params, RecipeStatus.StepStatus stepStatus, Dataset inputDataset) {
		if (!splitService.isColumnInSchemaOrComputedColumns(column, params, inputDataset)) {
			stepStatus.withFatal(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_SPLIT, "Column \"" + column + "\" is not in input dataset schema.");
		}
	}

	/**
	 * Makes sure that whenever any step holds a fatal message, the output step holds one too,
	 * adding a generic error only if output has none of its own.
	 */
	private void fixupStatusOutputInvalid(SplitRecipeStatus status) {
		if (status.isInvalid() && !status.output.anyFatal()) {
			status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Failed to validate all recipe steps");
		}
	}

	private void checkOutputSchema(SplitRecipeStatus status) {
		// A null schema is not flagged here; only a computed schema with zero columns is fatal.
		if (status.outputSchema != null && status.outputSchema.columns.isEmpty()) {
			status.output.withFatal(RecipeCodes.ERR_RECIPE_EMPTY_OUTPUT_SCHEMA, "Empty output schema");
		}
	}

	@Override
	public SplitRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
		return fastStatusIgnorePartitions(new StatusInitializer(), authCtx);
	}

	/**
	 * Status skipping the (costly) execution plan computation.
	 */
	private SplitRecipeStatus fastStatusIgnorePartitions(StatusInitializer init, AuthCtx authCtx) {

		// Every failure below is caught and turned into a message on the status, so callers always
		// get a status back instead of an exception.
		SplitRecipeStatus status = new SplitRecipeStatus();

		// CHECKSTYLE:OFF
		try {

			fillStatusInitializer(init);

			SplitRecipePayloadParams params = init.params;
			status.engineParams = params.engineParams;

			// --------------------------------------------------------------------
			// Basic structure checks
			// --------------------------------------------------------------------
			performBasicStructureChecks(status, authCtx);

			// --------------------------------------------------------------------
			// Check pre-filters syntax
			// --------------------------------------------------------------------
			if (params.preFilter != null && (params.preFilter.enabled || params.preFilter.distinct)) {

				status.preFilter = new RecipeStatus.StepStatus();
				// Checks the prefilter with a dummy dialect and without full translation, so this
				// check does not depend on which engine is picked later.
				visualRecipesService.checkFilter(params.preFilter, init.inputDS, new DummySQLDialect(), status.preFilter, false);
			}

	        RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, params.enginesPreferences);

	        // --------------------------------------------------------------------
			// Initialize engines
			// --------------------------------------------------------------------
			try {
				// Engine selection runs twice: once to get a first choice, and again after
				// makeRecipeSpecificEnginesStatus so that the selection runs over engines that may
				// now carry an error status for this split mode.
				visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);

				visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
				visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Filter each split in-database, then streaming of rows");

				makeRecipeSpecificEnginesStatus(authCtx, init, status, params);

				visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
				visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Filter each split in-database, then streaming of rows");

				// Without an engine no dialect or SQL can be built, so the status is returned
				// here. A fatal message is added only if none exists yet.
				if (status.selectedEngine == null) {
					if (!status.isInvalid()) {
						status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "No engine selected");
					}
					return status;
				}
			} catch (Exception e) {
				logger.error("Failed to init engine", e);
				status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to init engine: %s", ExceptionUtils.getMessageWithCauses(e));
				return status;
			}

			// The dialect may be null for engines without one; later steps check init.dialect for
			// null.
			init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.selectedEngine);

			try {
				init.lowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, status.selectedEngine);
				status.outputSchema = splitService.getOutputSchema(init.inputDS, params, init.lowerCaseColumnsNames);
			} catch (Exception e) {
				logger.error("Failed to compute output schema", e);
				status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute output schema: %s", ExceptionUtils.getMessageWithCauses(e));
				return status;
			}

			// The helper receives the base output schema and the lowercase setting before
			// computeEffectiveConditions runs, and generateSqlQueries depends on the effective
			// conditions it computes.
			if (!status.isInvalid() && isRecipeQueryBased(params.mode, status.selectedEngine)) {
				init.helper.setBaseOutputSchema(init.baseOutputSchema);
				init.helper.setLowerCaseColumns(init.lowerCaseColumnsNames);

				try {
					init.helper.computeEffectiveConditions(init.dialect);
					generateSqlQueries(status, init, false);
				} catch (Exception e) {
					logger.error("Failed to generate SQL query", e);
					// Generation errors are kept in init.error rather than made fatal here, so the
					// fast status stays valid and getFullStatus_NT decides whether to report them.
					init.error = e.getMessage() != null ? e.getMessage() : e.toString();
				}
			}

			// --------------------------------------------------------------------
			// Base validation
			// --------------------------------------------------------------------
			recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
			recipesValidationService.checkTargetsAreWritable(init.activity);

		} catch (Throwable e) {
			status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
		}
		// CHECKSTYLE:ON

		return status;
	}

	private void generateSqlQueries(SplitRecipeStatus status, StatusInitializer init, boolean withPartitioning) throws Exception {
		// The list is rebuilt on each call, so generating again, as getStatusForConversion_NT does
		// with partitioning, replaces the earlier queries.
		status.sqlWithExecutionPlanList = new ArrayList<>();
		if (status.selectedEngine.type.equals("HIVE")) {
			// Hive: a single query for all outputs
			String sql = init.helper.generateSqlForHive(init.dialect, withPartitioning);
			status.sqlWithExecutionPlanList.add(new SqlWithExecutionPlan(null, sql));
		} else {
			// One query per key of effectiveConditions, so this must run after
			// computeEffectiveConditions. Each key is a full dataset id and is resolved to its
			// short id for the output name.
			for (String outputDatasetFullId : init.helper.effectiveConditions.keySet()) {
				String outputName = DatasetLocUtils.DatasetLoc.resolveFull(outputDatasetFullId).getId();
				String sql;
				// Centile mode on MySQL uses its own generator; makeEngineStatusCentileMode allows
				// this dialect for that reason even though it fails the SQL99 check.
				if (init.params.mode == SplitRecipePayloadParams.Mode.CENTILE && init.dialect instanceof MySQLDialect) {
					sql = init.helper.generateSqlForCentileForMysql(init.dialect, outputDatasetFullId, withPartitioning);
				} else {
					sql = init.helper.generateSql(init.dialect, outputDatasetFullId, withPartitioning);
				}
				status.sqlWithExecutionPlanList.add(new SqlWithExecutionPlan(outputName, sql));
			}
		}
	}
	
	private void makeRecipeSpecificEnginesStatus(AuthCtx authCtx, StatusInitializer init, SplitRecipeStatus status, SplitRecipePayloadParams params) throws Exception {
		logger.info("Computing engine status for split recipe");
		
		// Engines that are not selectable are skipped. The mode checks run for every remaining
		// engine, and the SQL translation checks only for query-based SQL engines.
		for (RecipeEngineStatus engine : status.engines) {
			if (!engine.isSelectable) { continue; }
			
			SQLDialect dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
			makeEngineStatusRandomMode(params, engine);
			makeEngineStatusRandomColumnsMode(params, engine);
			makeEngineStatusCentileMode(params, dialect, engine);
			
			if (engine instanceof VisualSQLRecipesBaseService.SQLBasedEngineStatus && ((VisualSQLRecipesBaseService.SQLBasedEngineStatus)engine).queryBased) {
				// The three translation checks only build SQL to see whether it fails. Any
				// exception marks only this engine as unusable, with wording that depends on
				// whether it is DSS.
				try {
					makeEngineStatusFiltersMode(init, params, dialect);
					makeEngineStatusPrefilters(init, params, dialect, engine);		
					makeEngineStatusComputedColumns(init, params, dialect);
				} catch (Exception e) {
					if (engine.type.equals("DSS")) {
						RecipeEngineStatus.setErrorStatus("Recipe configuration is not supported: " + ExceptionUtils.getMessageWithCauses(e), engine);
					} else {
						RecipeEngineStatus.setErrorStatus("Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e), engine);
					}
				}
			}
		}
	}

	private void makeEngineStatusFiltersMode(StatusInitializer init, SplitRecipePayloadParams params, SQLDialect dialect) throws Exception {
		if (params.mode == SplitRecipePayloadParams.Mode.FILTERS) {
			// Check that each split filter can be translated to SQL for this dialect
			for (SplitRecipePayloadParams.FilterSplitDesc split : params.filterSplits) {
				FilterDescUtils.getSQLExpression(split.filter, dialect, init.helper.getInputDSWithComputedColumnsSchema(dialect), true);
			}
		}
	}

	private void makeEngineStatusRandomMode(SplitRecipePayloadParams params, RecipeEngineStatus engine) {
		// Random mode is accepted only on DSS, SPARK and HIVE; every other engine is marked
		// unusable.
		if (params.mode == SplitRecipePayloadParams.Mode.RANDOM 
				&& !engine.type.equals("DSS") 
				&& !engine.type.equals("SPARK")
				&& !engine.type.equals("HIVE")) {
			RecipeEngineStatus.setErrorStatus("Random split is not supported by this engine", engine);
		}
	}
	
	private void makeEngineStatusRandomColumnsMode(SplitRecipePayloadParams params, RecipeEngineStatus engine) {
		if (params.mode == SplitRecipePayloadParams.Mode.RANDOM_COLUMNS 
				&& engine.type.equals("IMPALA")) {
			RecipeEngineStatus.setErrorStatus("Random columns split is not supported by this engine", engine);
		}
	}

	private void makeEngineStatusCentileMode(SplitRecipePayloadParams params, SQLDialect dialect, RecipeEngineStatus engine) {
		if (dialect == null) {
			return ;
		}
		
		// MySQL is accepted even though it fails canSQL99, because generateSqlQueries has a
		// MySQL-specific centile query.
		boolean notSQL99ButSupportCentile = dialect instanceof MySQLDialect;
		
		if (params.mode == SplitRecipePayloadParams.Mode.CENTILE
	    		&& !dialect.canSQL99() && !notSQL99ButSupportCentile) {
			RecipeEngineStatus.setErrorStatus("Centile split recipe has not been implemented yet for this engine", engine);
	    }
	}

	private void makeEngineStatusPrefilters(StatusInitializer init, SplitRecipePayloadParams params, SQLDialect dialect, RecipeEngineStatus engine) throws Exception {		

		// Same rule as in getFullStatus_NT: full translation is required except on DSS.
		boolean translateFully = !engine.type.equals("DSS");
		
		FilterDescUtils.getSQLExpression(params.preFilter, dialect, init.inputDS, translateFully);	
	}

	private void makeEngineStatusComputedColumns(StatusInitializer init, SplitRecipePayloadParams params, SQLDialect dialect) {
		if (params.hasComputedColumns()) {
			for (ComputedColumn cc : params.computedColumns) {
				ExpressionBuilder expr = QueryGenerationUtils.getComputedColumnExpr(cc, dialect, init.inputDS.getSchema());
				// The generated SQL is thrown away; the call only surfaces translation errors for
				// the dialect, which the caller catches.
				expr.toSQL(dialect);
			}
		}
	}
	
	/**
	 * Decides whether the recipe runs as generated SQL. Example: SPARK with RANDOM gives false,
	 * while SPARK with VALUES gives true; DSS or a null mode always give false, as does IMPALA
	 * with RANDOM_COLUMNS.
	 */
	private boolean isRecipeQueryBased(SplitRecipePayloadParams.Mode mode, RecipeEngineStatus engine) {
		boolean isDSS = engine.type.equals("DSS");
		boolean isSparkAndRandom = engine.type.equals("SPARK") && mode == SplitRecipePayloadParams.Mode.RANDOM;
		boolean isImpalaAndRandomColumns = engine.type.equals("IMPALA") && mode == SplitRecipePayloadParams.Mode.RANDOM_COLUMNS;
		return mode != null && !isDSS && !isSparkAndRandom && !isImpalaAndRandomColumns;
	}

	/**
	 * Order matters: params are loaded against the fake activity, the input dataset is the first
	 * source dataset of its subgraph, and the base schema and helper both need params and inputDS.
	 */
	private void fillStatusInitializer(StatusInitializer init) throws Exception {
		init.activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);
		init.params = splitService.loadParams(payload, init.activity, recipe.getProjectKey());
		init.inputDS = ((FlowDataset) init.activity.getSubgraph().getSourceDatasets().get(0)).getMandatory(datasetsDAO);
        init.baseOutputSchema = splitService.getBaseOutputSchema(init.inputDS, init.params);
        init.helper = new SplitRecipeHelper(init.activity, init.inputDS, init.params, recipe.getProjectKey());
	}

	private static final Logger logger = Logger.getLogger("dip.split.status.computer");

}
