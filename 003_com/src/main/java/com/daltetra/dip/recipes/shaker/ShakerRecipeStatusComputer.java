/*
 * Works out a status for each execution engine of a prepare-style recipe whose script is the JSON
 * payload, and picks the engine that will run it. fastStatusIgnorePartitions builds the engine
 * statuses and pre-selects an engine. It then runs every enabled script step through each
 * selectable engine's capability checks, marks engines as ERROR or not optimized, selects again,
 * and for a selected SQL, Hive or Impala engine translates the script into a query.
 * getFullStatus_NT reads the StatusInitializer that this pass fills in, then adds an execution
 * plan and a warning about implicit string-to-temporal casts.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetSparkInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeEngineStatus.WarningLevel;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService.AppConfig;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService.SQLBasedEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.mrimpl.formats.UniversalFileInputFormat;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorMeta.ProcessorCapabilitiesSummary;
import com.daltetra.dip.shaker.sql.AbstractSqlQueryWithSchemaBuilder;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator.ShakerSQLTranslatorContext;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator.TranslatorResult;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The payload passed to the constructor is parsed as a SerializedShakerScript each time a status
 * is computed, so a status always reflects the script sent with the request rather than the stored
 * one.
 */
public class ShakerRecipeStatusComputer extends RecipeStatusComputer {
	
	/**
	 * Supplies the project's variables, which are expanded into the script before capability
	 * checks and before SQL translation.
	 */
	@Autowired private VariablesService variablesService;
	
	/**
	 * Supplies the app config and builds the Spark, SQL, Hive and Impala engine statuses.
	 */
	@Autowired private VisualSQLRecipesBaseService visualSQLRecipesBaseService;
	@Autowired private CDECompatibilityCheckerService cdeCompatibilityCheckerService;
	
	/**
	 * Records, for one script step, whether SQL translation and native Spark were checked and what
	 * the outcome was. A checked flag set with a false outcome means the step was refused, which
	 * is different from a step that was never checked.
	 */
	public static class ScriptStepTranslatability {
		public boolean checkedSql;
		public boolean canSql;
		public String sqlReason;
		public boolean checkedNativeSpark;
		public boolean canNativeSpark;
		public String nativeSparkReason;
		
		public void canSql() {
			checkedSql = true;
			canSql = true;
		}
		public void cannotSql(String reason) {
			checkedSql = true;
			canSql = false;
			sqlReason = reason;
		}
		public void canNativeSpark() {
			checkedNativeSpark = true;
			canNativeSpark = true;
		}
		public void cannotNativeSpark(String reason) {
			checkedNativeSpark = true;
			canNativeSpark = false;
			nativeSparkReason = reason;
		}
	}
	
	/**
	 * Adds one translatability entry per flattened enabled step, in script order, so the entry at
	 * index i describes step i.
	 */
	public static class ShakerRecipeStatus extends VisualSQLRecipeStatus {
		/**
		 * Only top-level messages are merged here, so messages held elsewhere in the base status
		 * are not gathered.
		 */
		@Override
		public InfoMessage.InfoMessages gatherAllMessages() {
			InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
			ret.mergeFrom(topLevelMessages);
			return ret;
		}
		public List<ScriptStepTranslatability> translatabilities = Lists.newArrayList();
	}
	
	/**
	 * Filled by fastStatusIgnorePartitions and read afterwards by getFullStatus_NT. conn and
	 * dialectForQuery are set only for a selected SQL, Hive or Impala engine. sqb stays null when
	 * no query was translated.
	 */
	public static class StatusInitializer {
		public Dataset mainInputDS;
		public AbstractSQLConnection conn;
		public SQLDialect dialectForQuery;
		public SQLQueryWithSchema sqb;
	}

	public ShakerRecipeStatusComputer(SerializedRecipe recipe, String payload) {
		super(recipe, payload);
	}

	/**
	 * Request body for the full status: outputSchema is the schema the frontend expects, and
	 * reallyNeedsExecutionPlan is passed on when deciding whether to compute a plan.
	 */
	static class ShakerRecipeStatusRequest {
		Schema outputSchema;
		boolean reallyNeedsExecutionPlan;
	}

	/**
	 * A null parsed request is replaced by defaults: no output schema and no forced plan. The fast
	 * status is computed inside a read transaction, and that transaction is closed before any plan
	 * is requested from the database, Hive or Impala.
	 */
	@Override
	public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
		ShakerRecipeStatusRequest req = JSON.parse(requestData, ShakerRecipeStatusRequest.class);
		if (req == null) {
			req = new ShakerRecipeStatusRequest();
		}
		final StatusInitializer init = new StatusInitializer();
		ShakerRecipeStatus status;
		try (Transaction t = transactionService.beginRead()) {
			status = fastStatusIgnorePartitions(authCtx, init);
		}
		
		// An execution plan failure is logged and recorded as a fatal validation message on
		// status.output instead of being thrown, so the status is still returned.
		if (VisualSQLRecipeStatusComputer.needToComputeExecutionPlanBasedOnEngine(status.getSelectedEngineBase(), req.reallyNeedsExecutionPlan)) {
			if ("SQL".equals(status.getSelectedEngineBase().type) && StringUtils.isNotBlank(status.sql)) {
				// No plan is requested when the translated query relies on Snowflake UDFs; the
				// flag is set during SQL translation.
				if (!status.usesSnowflakeUDF) {
					// Try to compute SQL execution plan - if the engine is SQL
					try {
						ExecutionPlanService executionPlanService = SpringUtils.getBean(ExecutionPlanService.class);
						status.executionPlan = executionPlanService.getSqlExecutionPlan(recipe, status.sql, authCtx).call();
					} catch (Exception e) {
						logger.error("Failed to compute execution plan", e);
						logger.info("Query:\n" + status.sql);
						status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan: %s", ExceptionUtils.getMessageWithCauses(e));
					}
				}
			}
			if ("HIVE".equals(status.getSelectedEngineBase().type) && StringUtils.isNotBlank(status.sql)) {
				// The Hive and Impala plan calls need the engine parameters from the recipe
				// params.
				ShakerRecipeParams params = (ShakerRecipeParams) recipe.params;
				try {
					ExecutionPlanService executionPlanService = SpringUtils.getBean(ExecutionPlanService.class);
					status.executionPlan = executionPlanService.getHiveExecutionPlan(recipe, status.sql, authCtx, params.engineParams.hive);
				} catch (Exception e) {
					logger.error("Failed to compute execution plan", e);
					logger.info("Query:\n" + status.sql);
					status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan: %s", ExceptionUtils.getMessageWithCauses(e));
				}
			}
			
			if ("IMPALA".equals(status.getSelectedEngineBase().type) && StringUtils.isNotBlank(status.sql)) {
				ShakerRecipeParams params = (ShakerRecipeParams) recipe.params;
				try {
					ExecutionPlanService executionPlanService = SpringUtils.getBean(ExecutionPlanService.class);
					status.executionPlan = executionPlanService.getImpalaExecutionPlan(recipe, status.sql, authCtx, params.engineParams.impala);
				} catch (Exception e) {
					logger.error("Failed to compute execution plan", e);
					logger.info("Query:\n" + status.sql);
					status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan: %s", ExceptionUtils.getMessageWithCauses(e));
				}
			}
		}
		
		// status.sql and init.sqb are assigned in the same try block, so a non-blank query here
		// implies that sqb is set.
		RecipeEngineStatus selectedEngineBase = status.getSelectedEngineBase();
		
		if (StringUtils.isNotBlank(status.sql) && selectedEngineBase.statusWarnLevel == WarningLevel.OK) {
			Schema outputSchema = null;
			try {
				outputSchema = req.outputSchema;
			} catch (Exception e) {
				logger.warn("No output schema sent from frontend, can't check final casts");
			}
			// Example: the output schema types column d as a date, the translated chain has d as a
			// string, and the dialect cannot cast the DSS format to a temporal type. The engine
			// then becomes WARN with a message naming date and d. Every later match overwrites the
			// message, so the last offending column is the one named.
			if (outputSchema != null && !outputSchema.getColumns().isEmpty()) {
				for (SchemaColumn columnInOutput: outputSchema.getColumns()) {
					if (StringUtils.isEmpty(columnInOutput.getName())) continue;
					SchemaColumn columnInChain = init.sqb.getCurrentColumn(columnInOutput.getName());
					if (columnInChain == null) {
						logger.warn("Could not find column '" + columnInOutput.getName() + "' in query output");
						continue;
					}
					if (columnInChain.getType() == Type.STRING && columnInOutput.getType().isTemporal()
							&& (init.sqb.getDialect() == null || !init.sqb.getDialect().canCastDSSFormatToTemporal())
							) {
						selectedEngineBase.statusWarnLevel = WarningLevel.WARN;
						selectedEngineBase.statusMessage = "Adding implicit cast from string to " + columnInOutput.getType().getName() + " for column '" + columnInOutput.getName() + "'. This might not be supported by the database";
						// Don't break: we will warn only once but will
						// continue the loop in case we have to detect an invalid chain
					}
				}
			}
		}

		return status;
	}

	/**
	 * Returns only the fast status, inside a read transaction, with no execution plan and no cast
	 * check.
	 */
	public VisualSQLRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			return fastStatusIgnorePartitions(authCtx);
		}
	}

	@Override
	public ShakerRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
		return fastStatusIgnorePartitions(authCtx, new StatusInitializer());
	}
		
	/**
	 * The main input is the first input with role main and must exist. The sql, hive, impala,
	 * spark and stream engine statuses are dereferenced without null checks, so this relies on the
	 * engine list containing each of those types.
	 */
	private ShakerRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx, StatusInitializer init) throws Exception {
		ShakerRecipeStatus status = new ShakerRecipeStatus();
		
		JobActivity activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);
		ShakerRecipeParams params = (ShakerRecipeParams) recipe.params;

		status.engines = createEnginesStatus(authCtx, activity);
		// Pre-selection lets the per-step loop know which SQL-based engine is current when it
		// records translatabilities. The engine is selected again after the checks, because they
		// can downgrade engines to ERROR.
		status.selectedEngine = selectEngine(authCtx, activity, params.engineType, status.engines);
		logger.debug("Pre-selected engine: " + status.selectedEngine.type);
		
		performBasicStructureChecks(status, authCtx);
		performBasicCDEChecks(status, authCtx);
		recipesValidationService.checkTargetsAreWritable(activity);
		
		AnyLoc inputLoc = recipe.getInputsForRole("main").get(0).getLoc(recipe.projectKey);
		SerializedDataset mainInputDataset = datasetsDAO.getMandatoryUnsafe(inputLoc);
		init.mainInputDS = Dataset.fromSerialized(inputLoc.getFullName(), mainInputDataset);
		
		SQLBasedEngineStatus sql = null;
		SQLBasedEngineStatus hive = null;
		SQLBasedEngineStatus impala = null;
		SQLBasedEngineStatus spark = null;
		RecipeEngineStatus stream = null;
		// Looks engines up by their type string. The casts require the SQL, HIVE, IMPALA and SPARK
		// entries to be SQLBasedEngineStatus instances.
		for (RecipeEngineStatus engine: status.engines) {
			if (engine.type.equals("DSS")) stream = engine;
			if (engine.type.equals("SQL")) sql = (SQLBasedEngineStatus) engine;
			if (engine.type.equals("HIVE")) hive = (SQLBasedEngineStatus) engine;
			if (engine.type.equals("IMPALA")) impala = (SQLBasedEngineStatus) engine;
			if (engine.type.equals("SPARK")) spark = (SQLBasedEngineStatus) engine;
		}
		
		AbstractSQLConnection connForSQL = null;
		// A lookup failure is swallowed and connForSQL stays null. connForSQL is only dereferenced
		// for its dialect when the SQL engine is selectable.
		try {
			connForSQL = DatasetInspector.getDSSConnectionForSQLAbleDatasetOrHive(authCtx, init.mainInputDS);
		} catch (Exception e) {
			// The input may not have a connection
		}
		// The Hive and Impala connections are built fresh and are not derived from the input
		// dataset.
		HiveConnection connForHive = new HiveConnection(null);
		ImpalaConnection connForImpala = new ImpalaConnection();
		
		SQLDialect dialectForSql = sql.isSelectable ? connForSQL.getDialect() : null;
		SQLDialect dialectForHive = new HiveSQLDialect();
		SQLDialect dialectForImpala = new ImpalaSQLDialect();
		SQLDialect dialectForSpark = new SparkSQLDialect();
		// The H2 dialect stands for the DSS stream engine in its capability check.
		SQLDialect dialectForStream = new H2SQLDialect();
		
		spark.label = "Spark";
		
		VariablesContext vc = variablesService.getForProject(recipe.getProjectKey());
		
		logger.info("Updating translatability");
		// Variables are expanded before flattening, so capability checks see the resolved step
		// parameters.
		SerializedShakerScript rawSss = JSON.parse(payload, SerializedShakerScript.class);
		SerializedShakerScript sss = rawSss.expandedDeepCopy(vc);
		
        List<ProcessorScriptStep> processors = AbstractSqlQueryWithSchemaBuilder.getFlattenedEnabledProcessorsList(sss);
        for (ProcessorScriptStep pss : processors) {
        	ScriptStepTranslatability translatability = new ScriptStepTranslatability();
        	ProcessorMeta<?, ?> meta = BaseProcessorsFactory.getMeta(pss);
        	
        	// Steps that are skipped still add an empty translatability entry below, which keeps
        	// one entry per listed step.
        	if (pss.disabled) {
        		// Disabled processors are not checked
        	} else {
	        	// Check SQL
        		if (sql.isSelectable) {
		        	// The SQL check receives the real input connection; the Hive, Impala and Spark
		        	// checks pass no connection.
		        	ProcessorCapabilitiesSummary capabilities = meta.getCapabilities(pss.params, pss.designTimeReport, dialectForSql, connForSQL, init.mainInputDS);
					// Only the currently selected SQL-based engine writes into the step's
					// translatability. Any selectable engine that fails becomes ERROR, and the
					// guard keeps the first failure. Example: step B fails and then step C fails,
					// so the message names B.
					if (sql == status.getSelectedSQLBasedEngine()) {
						if (capabilities.can(ProcessorCapabilities.SQL_TRANSLATABLE)) {
							translatability.canSql();
						} else {
							translatability.cannotSql(capabilities.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE));
						}
					}
					
					if (!capabilities.can(ProcessorCapabilities.SQL_TRANSLATABLE)) {
						if (sql.statusWarnLevel != WarningLevel.ERROR) {
							sql.statusWarnLevel = WarningLevel.ERROR;
							sql.statusMessage = "Not supported settings for '" + pss.type + "' processor";
							if (StringUtils.isNotBlank(capabilities.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE))) {
								sql.statusMessage += ": " + capabilities.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE);
							}
						}
					}
        		}
				
				// Check Hive
        		if (hive.isSelectable) {
					ProcessorCapabilitiesSummary capabilities = meta.getCapabilities(pss.params, pss.designTimeReport, dialectForHive, null, init.mainInputDS);
					if (hive == status.getSelectedSQLBasedEngine()) {
						if (capabilities.can(ProcessorCapabilities.SQL_TRANSLATABLE)) {
							translatability.canSql();
						} else {
							translatability.cannotSql(capabilities.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE));
						}
					}
	        		
	        		if (!capabilities.can(ProcessorCapabilities.SQL_TRANSLATABLE)) {
	        			if (hive.statusWarnLevel != WarningLevel.ERROR) {
							hive.statusWarnLevel = WarningLevel.ERROR;
							hive.statusMessage = "Not supported settings for '" + pss.type + "' processor";
							if (StringUtils.isNotBlank(capabilities.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE))) {
								hive.statusMessage += ": " + capabilities.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE);
							}
	        			}
	        		}
        		}
				
				// Check Impala
        		if (impala.isSelectable) {
        			ProcessorCapabilitiesSummary capabilities = meta.getCapabilities(pss.params, pss.designTimeReport, dialectForImpala, null, init.mainInputDS);
					if (impala == status.getSelectedSQLBasedEngine()) {
						if (capabilities.can(ProcessorCapabilities.SQL_TRANSLATABLE)) {
							translatability.canSql();
						} else {
							translatability.cannotSql(capabilities.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE));
						}
					}
					
	        		if (!capabilities.can(ProcessorCapabilities.SQL_TRANSLATABLE)) {
	        			if (impala.statusWarnLevel != WarningLevel.ERROR) {
							impala.statusWarnLevel = WarningLevel.ERROR;
							impala.statusMessage = "Not supported settings for '" + pss.type + "' processor";
							if (StringUtils.isNotBlank(capabilities.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE))) {
								impala.statusMessage += ": " + capabilities.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE);
							}
	        			}
	        		}
        		}

				// Check Spark
        		if (spark.isSelectable) {
		        	ProcessorCapabilitiesSummary capabilities = meta.getCapabilities(pss.params, pss.designTimeReport, dialectForSpark, null, init.mainInputDS);
					// Branches are tried in order. A step with no Spark implementation makes the
					// engine ERROR. If native processors are disabled in the recipe, the step is
					// marked not native. If the engine itself lacks native processors, only the
					// label is reset. Otherwise the native implementation check runs.
					if (capabilities.can(ProcessorCapabilities.NO_SPARK_IMPL) && spark.statusWarnLevel != WarningLevel.ERROR) {
						spark.label = "Spark";
						spark.statusWarnLevel = WarningLevel.ERROR;
						spark.statusMessage = "Processor " + pss.type + " is not available in Spark";
					} else if (!params.engineParams.spark.useNativeProcessors) {
						translatability.cannotNativeSpark("Optimized implementation disabled in recipe settings");
						spark.label = "Spark";
						spark.notOptimizedBecauseMessage = "Optimized implementation disabled in recipe settings";
					} else if (!spark.useNativeProcessors) {
						spark.label = "Spark";
					} else {
						if (spark == status.getSelectedSQLBasedEngine()) {
							if (capabilities.can(ProcessorCapabilities.NATIVE_SPARK_IMPL)) {
								translatability.canNativeSpark();
							} else {
								translatability.cannotNativeSpark(capabilities.reasonForInability(ProcessorCapabilities.NATIVE_SPARK_IMPL));
							}
						}
						
		        		if (!capabilities.can(ProcessorCapabilities.NATIVE_SPARK_IMPL)) {
		        			// Once the engine is not ERROR, a step without a native implementation
		        			// keeps Spark selectable but labels it Regular. Each such step
		        			// rewrites the reason, so the last failing step is the one named.
		        			if (spark.statusWarnLevel != WarningLevel.ERROR && spark.statusWarnLevel != WarningLevel.ERROR) {
								spark.label = "Spark (Regular)";
								spark.notOptimizedBecauseMessage = "Not supported settings for '" + pss.type + "' processor";
								if (StringUtils.isNotBlank(capabilities.reasonForInability(ProcessorCapabilities.NATIVE_SPARK_IMPL))) {
									spark.notOptimizedBecauseMessage += ": " + capabilities.reasonForInability(ProcessorCapabilities.NATIVE_SPARK_IMPL);
								}
		        			}
		        		}
					}
        		}

				// There is no first-failure guard here, so each step without a stream
				// implementation overwrites the message and the last one is reported.
				if (stream.isSelectable) {
		        	ProcessorCapabilitiesSummary capabilities = meta.getCapabilities(pss.params, pss.designTimeReport, dialectForStream);
					if (capabilities.can(ProcessorCapabilities.NO_STREAM_IMPL)) {
						stream.statusWarnLevel = WarningLevel.ERROR;
						stream.statusMessage = "Processor " + pss.type + " is not available in DSS engine";
					}
				}
        	}
        	
        	status.translatabilities.add(translatability);
        }
    	
		// SQL is recommended whenever it is still selectable and the step checks did not set it to
		// ERROR.
		if (sql != null && sql.isSelectable && sql.statusWarnLevel != WarningLevel.ERROR) {
			sql.recommended = true;
		}
		
		if (spark.isSelectable && "Spark (Optimized)".equals(spark.label) && !params.engineParams.spark.useNativeProcessors && spark.statusWarnLevel == WarningLevel.OK) {
			spark.label = "Spark (Regular)";
			spark.notOptimizedBecauseMessage = "Optimized implementation disabled in recipe settings";
		}
		
		// Recompute selection
		RecipeEngineStatus selectedEngineBase = status.getSelectedEngineBase();
		logger.debug("Before reselection, selectedEngine was "+(selectedEngineBase == null ? null : selectedEngineBase.type));
		status.selectedEngine = selectEngine(authCtx, activity, params.engineType, status.engines);
		selectedEngineBase = status.getSelectedEngineBase();
		
		// When Spark, DSS or MapReduce is selected, the connection and dialect stay null, and no
		// query is translated below.
		init.conn = null;
		init.dialectForQuery = null;
		if (sql == status.getSelectedSQLBasedEngine()) {
			init.conn = connForSQL;
			init.dialectForQuery = dialectForSql;
		} else if (hive == status.getSelectedSQLBasedEngine()) {
			init.conn = connForHive;
			init.dialectForQuery = dialectForHive;
		} else if (impala == status.getSelectedSQLBasedEngine()) {
			init.conn = connForImpala;
			init.dialectForQuery = dialectForImpala;
		}
		
		logger.info("After reselection, selectedEngine is " + selectedEngineBase.type);
		if (logger.isTraceEnabled()) {
			logger.trace("SQL status " + JSON.log(sql));
		}
		if (sql.isSelectable && sql.statusWarnLevel == WarningLevel.OK) {
			logger.debug("SQL is selectable");
			// When full SQL is not possible, only the preparation is pushed down and the results
			// are streamed, so the SQL engine's labels are rewritten to say so.
			if (!ServiceUtils.canFullSQL(authCtx, activity, datasetsDAO).canUse()) {
				logger.debug("Cannot Full SQL");
				sql.label = "Partially in-database";
				sql.variantLabel = "Prepare push-down, then streaming of results";
				sql.description = "Prepare push-down, then streaming of results";
			} else {
				logger.debug("Can Full SQL");
			}
		}
		
		// The slow Redshift write warning is dropped when the SQL engine is selected.
		if (selectedEngineBase.type.equals("SQL")) {
			status.topLevelMessages = status.topLevelMessages.withoutCode(RecipeCodes.WARN_RECIPE_SLOW_WRITE_TO_REDSHIFT);
		}

		// Compute SQL
		if (init.dialectForQuery != null && selectedEngineBase.statusWarnLevel != WarningLevel.ERROR) {
			SerializedShakerScript rawSss1 = JSON.parse(payload, SerializedShakerScript.class);
			SerializedShakerScript sss1 = rawSss1.expandedDeepCopy(vc);
			
			try {
				// The input table is resolved with a Spark SQL fallback, and the translator
				// receives the flattened enabled steps, the input schema and the chosen
				// connection.
				SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(init.mainInputDS, init.dialectForQuery, null);
				TranslatorResult translationResult = new ShakerSQLTranslator().translate(authCtx, recipe.projectKey, AbstractSqlQueryWithSchemaBuilder.getFlattenedEnabledProcessorsList(sss1), init.mainInputDS.getSchema(), table, init.conn, ShakerSQLTranslatorContext.RECIPE_STATUS_COMPUTE, init.mainInputDS, null, null);
				init.sqb = translationResult.translated;
				status.sql = init.sqb.toSQL(init.dialectForQuery);
				// getFullStatus_NT uses this flag to skip the execution plan.
				status.usesSnowflakeUDF = translationResult.snowflakeUDFs.size() > 0;
			} catch (Exception e) {
				// A failed translation marks every selectable SQL, Hive and Impala engine ERROR
				// with the same message. status.sql then stays null, so getFullStatus_NT computes
				// no plan and runs no cast check.
				logger.info("Failed to generate SQL", e);
				if (sql.isSelectable) {
					sql.statusWarnLevel = WarningLevel.ERROR;
					sql.statusMessage = "Failed to generate SQL: " + ExceptionUtils.getMessageWithCauses(e); 
				}
				if (hive.isSelectable) {
					hive.statusWarnLevel = WarningLevel.ERROR;
					hive.statusMessage = "Failed to generate SQL: " + ExceptionUtils.getMessageWithCauses(e); 
				}
				if (impala.isSelectable) {
					impala.statusWarnLevel = WarningLevel.ERROR;
					impala.statusMessage = "Failed to generate SQL: " + ExceptionUtils.getMessageWithCauses(e); 
				}
			}
		}
		
		return status;
	}

	/**
	 * Builds the engines in a fixed order: DSS stream, MapReduce, Spark, SQL, Hive, Impala.
	 * selectEngine's last fallback loop takes the first selectable OK engine in this order. The
	 * main input and output are the first datasets with role main, and each must exist.
	 */
	private List<RecipeEngineStatus> createEnginesStatus(AuthCtx authCtx, JobActivity activity) throws Exception {
		AnyLoc inputLoc = recipe.getInputsForRole("main").get(0).getLoc(recipe.projectKey);
		AnyLoc outputLoc = recipe.getOutputsForRole("main").get(0).getLoc(recipe.projectKey);
		SerializedDataset mainInputDataset = datasetsDAO.getMandatoryUnsafe(inputLoc);
		SerializedDataset mainOutputDataset = datasetsDAO.getMandatoryUnsafe(outputLoc);
		getOutputDataset(activity);
		
		AppConfig appConfig = visualSQLRecipesBaseService.getAppConfig(authCtx, recipe.projectKey);

		List<RecipeEngineStatus> ret = new ArrayList<>();
		
		// Only the stream engine is made selectable unconditionally here; the selection logic
		// falls back to it.
		RecipeEngineStatus stream = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS");
		stream.isSelectable = true;
		ret.add(stream);
		
		// The MapReduce checks run in order and the first failing reason is used. When every check
		// passes, the engine is still set to WARN, so the OK-only selection paths skip it and only
		// a user selection returns it.
		RecipeEngineStatus mr = new RecipeEngineStatus("HADOOP_MAPREDUCE", "Hadoop MapReduce", null, null, "Hadoop MapReduce");
		mr.canEngineAppend = false;
		if (!HadoopLoader.hadoopEnabled()) {
			mr.markAsNonSelectable("Hadoop not installed", WarningLevel.ERROR);
		} else if (!DatasetInspector.canHDFS(mainInputDataset)) {
			mr.markAsNonSelectable("The input dataset " + mainInputDataset.getFullName() + " is not stored on HDFS", WarningLevel.ERROR);
		} else if (UniversalFileInputFormat.getFormatAdapter(mainInputDataset.getFormatParams()) == null) {
			mr.markAsNonSelectable("The format of the input dataset " + mainInputDataset.getFullName() + " cannot be used on Hadoop (" + mainInputDataset.formatType + ")", WarningLevel.ERROR);
		} else if (!DatasetInspector.canHDFS(mainOutputDataset)) {
			mr.markAsNonSelectable("The output dataset is not stored on HDFS", WarningLevel.ERROR);
		} else {
			mr.isSelectable = true;
			mr.setStatus("(deprecated)", WarningLevel.WARN);
		}
		ret.add(mr);
		
		SQLBasedEngineStatus spark = visualSQLRecipesBaseService.makeSparkSQLEngineStatus(authCtx, recipe.projectKey, "SPARK_NATIVE", "Spark Native");
		ret.add(spark);
		
		SQLBasedEngineStatus sql = visualSQLRecipesBaseService.makeSQLEngineStatus(authCtx, activity);
		ret.add(sql);
		
		SQLBasedEngineStatus hive = visualSQLRecipesBaseService.makeHiveEngineStatus(authCtx, activity, appConfig);
		// Hive is never recommended, whatever makeHiveEngineStatus set.
		hive.recommended = false; // On your responsibility
		ret.add(hive);
		
		SQLBasedEngineStatus impala = visualSQLRecipesBaseService.makeImpalaEngineStatus(authCtx, activity, appConfig);
		ret.add(impala);
		
		// With redispatch partitioning, the Spark, MapReduce and SQL engines get an error status.
		if (recipe.redispatchPartitioning) {
			RecipeEngineStatus.setErrorStatus("Not available with redispatch partitioning", spark, mr, sql);
		}

		return ret;
	}

	/**
	 * Returns the first target dataset of the activity's subgraph, or null when it has none.
	 */
	private Dataset getOutputDataset(JobActivity activity) throws IOException {
		List<FlowDataset> targetsDatasets = activity.getSubgraph().getTargetsDatasets();
		if(targetsDatasets != null && !targetsDatasets.isEmpty()) {
			return targetsDatasets.get(0).getMandatory(datasetsDAO);
		}
		return null;
	}
	
	/**
	 * Selection order: apply forbidden engines, then the user's explicit choice, then configured
	 * preferences, then the SQL and Spark heuristics, then DSS, then the first selectable OK
	 * engine, and finally DSS regardless of its status.
	 */
	private RecipeEngineStatus selectEngine(AuthCtx authCtx, JobActivity activity, String userSelected, List<RecipeEngineStatus> statusList) throws IOException, DKUSecurityException {
		logger.info("Start select engine");
		RecipeEnginesPreferenceConfig resolvedPrefs = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, null);
		// Disable some engines by settings
		List<String> forbiddenEngines = resolvedPrefs.getEffectiveForbidden(recipe.type);
		// Forbidden engines are marked before the user check, so a forbidden engine the user chose
		// is still returned but carries an ERROR status.
		for (String forbidden: forbiddenEngines) {
			for (RecipeEngineStatus engine: statusList) {
				if (engine.type.equals(forbidden)) {
					engine.isSelectable = false;
					engine.statusWarnLevel = WarningLevel.ERROR;
					engine.statusMessage = "Forbidden by configuration";
				}
			}
		}

		if (userSelected != null) {
			logger.info("User selected " + userSelected);
			return RecipeEngineStatus.getByType(statusList, userSelected);
		}
		
		// Preferences are filtered to engine types that exist in the list. Example: with a
		// preference of HIVE then SQL, where HIVE is WARN and SQL is OK, SQL is returned.
		List<String> userSpecifiedPreference = resolvedPrefs.getEffectivePreference(recipe.type);
		userSpecifiedPreference = RecipeStatus.filterToActualEngines(userSpecifiedPreference, RecipeStatus.toEngineTypes(statusList));
		if (logger.isTraceEnabled()) {
			logger.trace("Applicable user preference: " + JSON.log(userSpecifiedPreference));
		}
		if (userSpecifiedPreference.size() > 0) {
			for (String type : userSpecifiedPreference) {
				RecipeEngineStatus res = RecipeStatus.getEngineByType(statusList, type);
				if (res.isSelectable) {
					if (res.statusWarnLevel == WarningLevel.OK) {
						logger.info("Using user-preferred engine: " + type);
						return res;
					}
				}
			}
		}
		
		logger.trace("No user preference was usable, using heuristic");
		
		RecipeEngineStatus dss = RecipeEngineStatus.getByType(statusList, "DSS");
		RecipeEngineStatus sql = RecipeEngineStatus.getByType(statusList, "SQL");
		RecipeEngineStatus spark = RecipeEngineStatus.getByType(statusList, "SPARK");
		
		logger.infoV("Engines OK: dss=%s sql=%s spark=%s", dss.isOK(), sql.isOK(), spark.isOK());
		
		// SQL is chosen by the heuristic only when it is OK, full SQL is possible and every main
		// input is a SQL dataset.
		if (sql.isOK()) {
			if (ServiceUtils.canFullSQL(authCtx, activity, datasetsDAO).canUse()) {
				if (areAllMainInputDatasetsRealSQL(activity)) {
					logger.info("Using possible SQL because full-SQL-able");
					return sql;
				}
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.traceV("Not using SQL because fullSQL=%s areAllInputDatasetsRealSQL=%s",
					ServiceUtils.canFullSQL(authCtx, activity, datasetsDAO).canUse(),
					areAllMainInputDatasetsRealSQL(activity));
		}
		
		// Spark is chosen when a fast-path read is likely; its label may be adjusted to warn that
		// a fallback can happen.
		if (spark.isOK()) {
			DatasetSparkInspector.SparkFastPathStatus sparkFPS = ServiceUtils.canLikelySparkFastPathRead(authCtx, activity, datasetsDAO);
			logger.trace(() -> "Spark fast-path status: " + JSON.log(sparkFPS));
			if (sparkFPS.ok) {
				logger.info("Using possible Spark because spark-fast-path-able");
				ServiceUtils.alterSelectedEngineLabelIfFallbackMayHappen(activity, spark);
				return spark;
			}
		}

		logger.trace("No engine selected by heuristic, taking what we can");
		
		// DSS comes before the generic loop, so it wins over any other OK engine that the
		// heuristics did not choose.
		if (dss.isSelectable && dss.statusWarnLevel == WarningLevel.OK) {
			return dss;
		}
		
		for (RecipeEngineStatus res : statusList) {
			if (res.isSelectable && res.statusWarnLevel == WarningLevel.OK) {
				ServiceUtils.alterSelectedEngineLabelIfFallbackMayHappen(activity, res);
				return res;
			}
		}

		return dss;
	}
	
	/**
	 * The engine comes from fastStatusIgnorePartitions, which selects using the recipe's own
	 * engineType setting.
	 */
	public RecipeEngineStatus selectEngine(AuthCtx authCtx, String userSelected, JobActivity activity) throws Exception {
		ShakerRecipeStatus status = fastStatusIgnorePartitions(authCtx);
		return status.selectedEngine;
	}
	
	
	/**
	 * Only sources that are datasets with role main or no role are checked, and any non-SQL one
	 * makes the result false. Sources with other roles and non-dataset sources are ignored, and a
	 * subgraph with no sources gives true.
	 */
	private boolean areAllMainInputDatasetsRealSQL(JobActivity activity) throws IOException {
	    for (FlowComputable.FlowComputableWithRole computableWithRole : activity.getSubgraph().getSourcesWithRoles()) {
            if (computableWithRole.computable instanceof FlowDataset && (computableWithRole.role == null || computableWithRole.role.equals("main"))) {
                FlowDataset fdsource = (FlowDataset) computableWithRole.computable;
                Dataset dataset = fdsource.getMandatory(datasetsDAO);
                if(!DatasetInspector.isSQL(dataset)) {
                    return false;
                }
            }
        }
		return true;
	}

	/**
	 * Shared by all status computations of this class.
	 */
	private static DKULogger logger = DKULogger.getLogger("dip.shaker.status.computer");

}
