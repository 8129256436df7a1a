/*
 * Works out whether a sampling recipe is valid and how it would run: which engines can execute it,
 * which engine is picked, the output schema, the SQL, and, when needed, an execution plan. The
 * private fastStatusIgnorePartitions fills a StatusInitializer with the activity, params,
 * datasets, filter and dialect. getFullStatus_NT and getStatusForConversion_NT then read those
 * values back. Engine statuses are computed twice: first from the saved params, then again after
 * the payload filter is loaded, so that filter translation problems can disable engines. Engine
 * selection applies forbidden engines from configuration, then the user's choice, then
 * preferences, then heuristics based on the kinds of input datasets, and finally falls back to
 * DSS.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetSparkInspector;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.BigQueryRecipeEngineHelper;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.SamplingRecipeService;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Most problems found while computing status are recorded as fatal messages on the output step
 * rather than thrown, so callers get a status object back.
 */
public class SamplingRecipeStatusComputer extends VisualSQLRecipeStatusComputer {
    /**
     * Loads the filter from the request payload and generates the sampling SQL.
     */
    @Autowired private SamplingRecipeService service;
    /**
     * Used only by engine auto-selection, to test whether all inputs are SQL or HDFS datasets.
     */
    @Autowired private VisualSQLRecipesBaseService visualSQLRecipesBaseService;

    /**
     * Adds a filter step to the visual SQL status; messages and validity come from the filter and
     * output steps.
     */
    public static class SamplingRecipeStatus extends VisualSQLRecipeStatus {
        /* Filter phase */
        RecipeStatus.StepStatus filter;

        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            // Top-level messages come first, then filter, then output; a step that was never
            // created stays null and is skipped.
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            if (filter != null) {
                ret.mergeFrom(filter);
            }
            if (output != null) {
                ret.mergeFrom(output);
            }

            return ret;
        }

        @Override
        public boolean isInvalid() {
            // Only fatal messages on the filter or output step make the status invalid; top-level
            // messages are gathered but not consulted here.
            return (filter != null && filter.anyFatal())
                    || (output != null && output.anyFatal());
        }
    }

    /**
     * Mutable holder filled step by step by fastStatusIgnorePartitions and read by the caller
     * afterwards; any field whose step threw stays null, and error holds the SQL generation
     * failure message.
     */
    static class StatusInitializer {
        public Dataset inputDS;
        public Dataset outputDS;
        public JobActivity activity;
        public SamplingRecipeMeta.SamplingRecipeParams params;
        public FilterDesc filter;
        public SQLDialect dialect;
        public String error;
    }

    public SamplingRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public SamplingRecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) {
        SamplingRecipeStatus status;
        StatusInitializer init = new StatusInitializer();
        try(Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, false, authCtx);
        }

        // An invalid status is returned as is; the filter check and plan would only pile up errors
        // derived from the first one.
        if (status.isInvalid()) {
            return status;
        }

        RecipeEngineStatus engine = status.selectedEngine;
        // Filter problems for the selected engine type and dialect are recorded on the filter
        // step; init.filter is null when the payload was blank.
        visualRecipesService.checkFilterAnyEngine(init.filter, init.inputDS, status.filter, engine.type, init.dialect);

        // A plan is only worth computing when rows are actually dropped: an enabled filter or a
        // sampling method other than FULL. For example, FULL with no filter skips this block, and
        // so does a null selection with no enabled filter.
        if ((init.filter != null && init.filter.enabled) || (init.params.selection != null && init.params.selection.samplingMethod != SamplingParam.SamplingMethod.FULL)) {
            VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request = new VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest();
            // The request is handed to needToComputeExecutionPlan, which decides from the engine
            // and status whether a plan is computed.
            request.reallyNeedsExecutionPlan = false;

            // Only SQL-based engines have a plan; the cast is repeated because the variable keeps
            // the general type.
            if (engine instanceof VisualSQLRecipesBaseService.SQLBasedEngineStatus) {
                if (needToComputeExecutionPlan((VisualSQLRecipesBaseService.SQLBasedEngineStatus) engine, status, request)) {
                    try {
                        status.executionPlan = getExecutionPlan(authCtx, init.inputDS, (VisualSQLRecipesBaseService.SQLBasedEngineStatus) engine, status.sql, init.params.engineParams);
                    } catch (ExecutionPlanService.HiveTableNotFound e) {
                        logger.error("Failed to compute execution plan", e);
                        status.output.withFatalV(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, "Table not found in Hive global metastore: %s", ExceptionUtils.getMessageWithCauses(e));
                    } catch (Exception e) {
                        logger.error("Failed to compute execution plan", e);
                        logger.info("Query: \n" + status.sql);
                        status.output.withFatalV(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, "%s", ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        }

        // The deferred SQL generation error is added only when nothing else already made the
        // status invalid.
        if (init.error != null && !status.isInvalid()) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, init.error);
        }

        return status;
    }

    /**
     * Get the status of the recipe, but do not include either execution plan in the status, and ignore partitioning
     * errors and warnings.
     */
    @Override
    public SamplingRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        // Public entry point: passes true, so SQL generation failures are written directly to the
        // status.
        return fastStatusIgnorePartitions(new StatusInitializer(), true, authCtx);
    }

    /**
     * Two independent try blocks: the dialect and SQL step still runs after a validation failure
     * in the first block, and its own failure is either recorded in init.error or also reported,
     * depending on reportUnknownErrorsToStatus.
     */
    private SamplingRecipeStatus fastStatusIgnorePartitions(StatusInitializer init, boolean reportUnknownErrorsToStatus, AuthCtx authCtx) {
        SamplingRecipeStatus status = new SamplingRecipeStatus();

        try {
            performBasicStructureChecks(status, authCtx);

            // The fake activity supplies the subgraph; the recipe has one input and one output, so
            // index 0 of the sources and of the targets is used.
            init.activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);
            init.params = RecipeRegistry.getParamsAs(init.activity, SamplingRecipeMeta.SamplingRecipeParams.class);
            init.inputDS = ((FlowDataset) init.activity.getSubgraph().getSourceDatasets().get(0)).getMandatory(datasetsDAO);
            init.outputDS = ((FlowDataset) init.activity.getSubgraph().getTargetsDatasets().get(0)).getMandatory(datasetsDAO);
            // Both step statuses are created before any engine work, so later checks have
            // somewhere to record messages.
            status.output = new RecipeStatus.StepStatus();
            status.filter = new RecipeStatus.StepStatus();

            // Engines are first computed from the saved recipe params, before the payload filter is loaded
            SamplingRecipeMeta.SamplingRecipeParams params = (SamplingRecipeMeta.SamplingRecipeParams) this.recipe.params;

            status.engineParams = params.engineParams;
            // First pass: init.filter is still null here, so filter translatability is not tested
            // yet; this pass only serves to pick an engine and a dialect.
            status.engines = getEnginesStatus(authCtx, init);
            status.selectedEngine = selectEngine(authCtx, init.activity, params.engineType, status.engines);

            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Filter in-database then streaming of results");

            // Dialect from the first engine choice; it is recomputed after the final selection.
            init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());

            // A blank payload leaves init.filter null, and the saved filter is not consulted.
            if (StringUtils.isNotBlank(payload)) {
                init.filter = this.service.loadParams(payload, recipe);
            }

            // Second pass with the filter loaded: an untranslatable filter now marks engines as
            // errors, so selection runs again below.
            status.engines = getEnginesStatus(authCtx, init);
            performBasicCDEChecks(status, authCtx);

            // If the user chose an engine that the second pass made unselectable, Validate throws
            // here and the catch below turns that into a fatal message.
            status.selectedEngine = selectEngine(authCtx, init.activity, params.engineType, status.engines);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Filter in-database then streaming of results");

            // The output schema is the input schema unchanged, lowercased when the selected engine
            // lowercases column names.
            status.outputSchema = init.inputDS.getSchema();
            if (status.getSelectedSQLBasedEngine().lowercasesColumnNames) {
                status.outputSchema = SchemaUtils.lowerCase(status.outputSchema);
            }

            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);

            recipesValidationService.checkTargetsAreWritable(init.activity);
        } catch (Exception e) {
            logger.error("Failed to compute recipe status", e);
            // The failure may happen before the output step was created at the top of this block.
            if (status.output == null) {
                status.output = new RecipeStatus.StepStatus();
            }
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // Recomputed because the selected engine may have changed after the filter was loaded;
            // a null dialect leaves status.sql null.
            init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());

            if (init.dialect != null) {
                status.sql = service.generateSQLIgnorePartitions(init.dialect, init.params.selection, init.filter, init.inputDS, init.params.engineParams);
            }
        } catch (Exception e) {
            logger.info("Failed to generate SQL", e);
            // Falls back to toString when the exception has no message, so error is non-null
            // whenever this block is entered.
            init.error = e.getMessage() != null ? e.getMessage() : e.toString();

            if (reportUnknownErrorsToStatus) {
                status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
            }
        }

        return status;
    }

    /**
     * Builds five engine statuses and returns them in the fixed order DSS stream, Hive, Impala,
     * Spark, SQL, after marking the ones that cannot run this recipe.
     */
    public List<RecipeEngineStatus> getEnginesStatus(AuthCtx authCtx, StatusInitializer init) throws Exception {
        List<RecipeEngineStatus> ret = new ArrayList<RecipeEngineStatus>();

        JobActivity activity = init.activity;
        SamplingRecipeMeta.SamplingRecipeParams params = init.params;
        Dataset inputDataset = init.inputDS;
        Dataset outputDataset = init.outputDS;
        FilterDesc filter = init.filter;

        VisualSQLRecipesBaseService.AppConfig appConfig = visualRecipesService.getAppConfig(authCtx, recipe.projectKey);

        VisualSQLRecipesBaseService.SQLBasedEngineStatus stream = visualRecipesService.makeDSSBasedEngineStatus();
        VisualSQLRecipesBaseService.SQLBasedEngineStatus hive = visualRecipesService.makeHiveEngineStatus(authCtx, activity, appConfig);
        VisualSQLRecipesBaseService.SQLBasedEngineStatus impala = visualRecipesService.makeImpalaEngineStatus(authCtx, activity, appConfig);
        VisualSQLRecipesBaseService.SQLBasedEngineStatus spark = visualRecipesService.makeSparkSQLEngineStatus(authCtx, recipe.projectKey);
        VisualSQLRecipesBaseService.SQLBasedEngineStatus sql = visualRecipesService.makeSQLEngineStatus(authCtx, activity);

        // Disable Hive and Impala for BigQuery outputs
        BigQueryRecipeEngineHelper.disableEngineForBigQuery(hive, outputDataset);
        BigQueryRecipeEngineHelper.disableEngineForBigQuery(impala, outputDataset);

        // The SQL engine's dialect decides both whether sampling can run in the database and which
        // dialect the filter is test-translated with.
        SQLDialect sqlDialect = visualRecipesService.getDialect(authCtx, init.activity, sql);

        // Methods other than FULL and HEAD_SEQUENTIAL always rule out Hive, Impala and Spark. SQL
        // stays usable only if the service can sample in the database with these params. The
        // stream engine is never disabled here.
        if (params.selection.samplingMethod != SamplingParam.SamplingMethod.FULL && params.selection.samplingMethod != SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
            RecipeEngineStatus.setErrorStatus("Can't be used with this sampling mode", hive, impala, spark);

            if (!service.canSampleInDatabase(params.selection, sqlDialect)) {
                RecipeEngineStatus.setErrorStatus("Can't be used with this sampling mode and/or sampling params", sql);
            }
        }

        // Append mode on the main output leaves only the stream engine unmarked by this check.
        if (recipe.getSingleOutput("main").appendMode) {
            RecipeEngineStatus.setErrorStatus("Not compatible with append mode", hive, impala, spark, sql);
        }

        boolean sparkTestOnly = false;
        // With no SQL dialect but a selectable Spark engine, the filter is tested against Spark
        // SQL instead, and a failure then marks only Spark.
        if (sqlDialect == null && spark.isSelectable) {
            sqlDialect = new SparkSQLDialect();
            sparkTestOnly = true;
        }
        // The SQL is generated only to see whether it throws; the result is discarded. No test is
        // made when the filter is absent or disabled.
        if (sqlDialect != null && filter != null && filter.enabled) {
            try {
                service.generateSQLIgnorePartitions(sqlDialect, params.selection, filter, inputDataset, init.params.engineParams);
            } catch (Exception e) {
                logger.error("Failed to generate SQL query", e);
                if (sparkTestOnly) {
                    RecipeEngineStatus.setErrorStatus("The filter cannot be translated to Spark SQL", spark);
                } else {
                    RecipeEngineStatus.setErrorStatus("The filter cannot be translated to SQL", hive, impala, spark, sql);
                }
            }
        }

        ret.add(stream);
        ret.add(hive);
        ret.add(impala);
        ret.add(spark);
        ret.add(sql);

        return ret;
    }

    /**
     * Returns the engine to run with; this method also marks forbidden engines in the shared
     * status list.
     */
    private RecipeEngineStatus selectEngine(AuthCtx authCtx, JobActivity activity, String userSelected, List<RecipeEngineStatus> statusList) throws IOException, DKUSecurityException {
        RecipeEnginesPreferenceConfig resolvedPrefs = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, null);
        // Keyed by engine type; a later entry with the same type would replace an earlier one.
        Map<String, RecipeEngineStatus> enginesIndex = new HashMap<>();
        for (RecipeEngineStatus engine : statusList) {
            enginesIndex.put(engine.type, engine);
        }

        // Forbidden engines are marked before the user's choice is checked, so a forbidden user
        // choice fails the Validate below.
        List<String> forbiddenEngines = resolvedPrefs.getEffectiveForbidden(recipe.type);
        for (String forbidden : forbiddenEngines) {
            RecipeEngineStatus engine = enginesIndex.get(forbidden);
            if (engine != null) {
                engine.isSelectable = false;
                engine.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                engine.statusMessage = "Forbidden by configuration";
            }
        }

        if (userSelected != null) {
            logger.info("User selected engine: " + userSelected);
            RecipeEngineStatus selected = RecipeEngineStatus.getByType(statusList, userSelected);
            // Validate.isTrue throws IllegalArgumentException when the chosen engine is not
            // selectable.
            Validate.isTrue(selected.isSelectable);
            return selected;
        }
        // Auto-select

        List<String> userSpecifiedPreference = resolvedPrefs.getEffectivePreference(recipe.type);
        // Preferences naming engines absent from the status list are dropped.
        userSpecifiedPreference = RecipeStatus.filterToActualEngines(userSpecifiedPreference, RecipeStatus.toEngineTypes(statusList));
        logger.info("Applicable user preference: " + JSON.log(userSpecifiedPreference));

        for (String type: userSpecifiedPreference) {
            RecipeEngineStatus res = RecipeStatus.getEngineByType(statusList, type);
            // A preferred engine is taken only if it is selectable and has no warning; one with
            // any warning is skipped.
            if (res.isSelectable && res.statusWarnLevel == RecipeEngineStatus.WarningLevel.OK) {
                logger.info("Using user-prefered engine");
                return res;
            }
        }

        logger.info("No user preference was usable, using heuristic");

        // Each heuristic block below runs only while nothing has been picked, so the first match
        // wins.
        RecipeEngineStatus selectedEngine = null;

        // 1st priority: if all inputs are SQL -> SQL if possible
        if (selectedEngine == null) {
            if (visualSQLRecipesBaseService.areAllInputDatasetsRealSQL(activity)) {
                RecipeEngineStatus sql = enginesIndex.get("SQL");
                if (sql != null && sql.isOK()) {
                    logger.info("SQL is possible and inputs are real SQL, using it");
                    selectedEngine = sql;
                }
            }
        }

        // 2nd priority: if all inputs are hadoop fs, then Hive if possible
        if (selectedEngine == null) {
            if (visualSQLRecipesBaseService.areAllInputDatasetsHDFS(activity)) {
                RecipeEngineStatus hive = enginesIndex.get("HIVE");
                if (hive != null && hive.isOK()) {
                    logger.info("Using Hive because input is HDFS");
                    selectedEngine = hive;
                }
            }
        }

        // 3rd priority: Spark if the inputs can likely be read through the Spark fast path
        if (selectedEngine == null) {
            RecipeEngineStatus spark = enginesIndex.get("SPARK");
            if (spark != null && spark.isOK()) {
                // Spark needs both an OK status and a likely fast-path read of the inputs.
                DatasetSparkInspector.SparkFastPathStatus sparkFPS = ServiceUtils.canLikelySparkFastPathRead(authCtx, activity, datasetsDAO);
                logger.info("Spark fast-path status: " + JSON.log(sparkFPS));

                if (sparkFPS.ok) {
                    logger.info("Using possible Spark because spark-fast-path-able");
                    selectedEngine = spark;
                }
            }
        }


        // Else, pick the first engine not in error, in an order depending on the inputs
        if (selectedEngine == null) {
            logger.info("Heuristics did not find a first-choice engine");
            // Last resort: the order depends on the input kinds, and only the ERROR level rules an
            // engine out here, so engines with warnings can be picked.
            List<String> remainingEnginesToTry = new ArrayList<>();
            if (visualSQLRecipesBaseService.areAllInputDatasetsRealSQL(activity)) {
                remainingEnginesToTry.add("HIVE");
                remainingEnginesToTry.add("SQL");
                remainingEnginesToTry.add("DSS");
                remainingEnginesToTry.add("SPARK");
                remainingEnginesToTry.add("IMPALA");
            } else if (visualSQLRecipesBaseService.areAllInputDatasetsHDFS(activity)) {
                remainingEnginesToTry.add("HIVE");
                remainingEnginesToTry.add("SPARK");
                remainingEnginesToTry.add("IMPALA");
                remainingEnginesToTry.add("DSS");
                remainingEnginesToTry.add("SQL");
            } else {
                remainingEnginesToTry.add("HIVE");
                remainingEnginesToTry.add("DSS");
                remainingEnginesToTry.add("SPARK");
                remainingEnginesToTry.add("IMPALA");
                remainingEnginesToTry.add("SQL");
            }
            for (String type : remainingEnginesToTry) {
                if (enginesIndex.get(type) != null && enginesIndex.get(type).statusWarnLevel != RecipeEngineStatus.WarningLevel.ERROR) {
                    selectedEngine = enginesIndex.get(type);
                    logger.info("Auto-selected recipe engine: " + selectedEngine.type);
                    break;
                }
            }
        }

        // Runs on the heuristic result before the DSS default below is applied.
        ServiceUtils.alterSelectedEngineLabelIfFallbackMayHappen(activity, selectedEngine);

        if (selectedEngine == null) {
            // Default to DSS
            logger.info("No engine could be auto-selected. Select DSS engine.");
            // The DSS entry is used even if its status is in error.
            selectedEngine = enginesIndex.get("DSS");
            assert selectedEngine != null;
        }

        return selectedEngine;
    }

    @Override
    public SamplingRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        SamplingRecipeStatus status;
        StatusInitializer init = new StatusInitializer();
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, true, authCtx);

            if (status.isInvalid()) {
                logger.warn("Recipe status is invalid. Try to generate query anyway:");
            }

            if (init.dialect == null) {
                throw new IllegalArgumentException("No SQL dialect selected");
            }

            status.sql = service.generateSQL(init.activity, init.dialect, init.params.selection, init.filter, init.params.engineParams);
        }

        return status;
    }

    /**
     * Shared by every instance; messages go to the "dku.sampling.status" logger category.
     */
    private static Logger logger = Logger.getLogger("dku.sampling.status");
}
