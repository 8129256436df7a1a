/*
 * Validates a top-N recipe and builds its status: it loads the recipe payload, checks row counts,
 * ordering and retrieved-column settings, picks an execution engine and, for query-based engines,
 * generates SQL. A StatusInitializer is passed through the private steps to carry the input
 * dataset, dialect, job activity, flow recipe and a held-back SQL error between them. The fast
 * path ends after the pre-filter and computed-column checks. The full path runs it inside a read
 * transaction, then adds output schema and column-rename checks and, when needed, an execution
 * plan; if the plan fails, the pre-filter is planned alone to find the cause. Messages collect in
 * per-step StepStatus objects, and any fatal one makes the whole status invalid.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.TopNRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Relies on the inherited recipe, payload and validation, visual-recipe, transaction and datasets
 * services; only the top-N specific checks live here.
 */
public class TopNRecipeStatusComputer extends VisualSQLRecipeStatusComputer {

    /**
     * Injected after construction, so the constructor must not use it; every status method does.
     */
    @Autowired
    private TopNRecipeService service;

    /**
     * Holds one StepStatus per recipe stage plus the loaded params; a stage left null was not
     * checked and adds no messages.
     */
    public static class TopNRecipeStatus extends VisualSQLRecipeStatus {
        RecipeStatus.StepStatus preFilter;
        RecipeStatus.StepStatus computedColumns;
        RecipeStatus.StepStatus topn;
        RecipeStatus.StepStatus retrievedColumns;
        /**
         * Set only once the payload has loaded; when it is null, fastStatusIgnorePartitions
         * returns at once without touching engines.
         */
        TopNRecipePayloadParams params;

        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            // Messages are merged in pipeline order: top-level messages first, then each non-null
            // step, with output last.
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            if (preFilter != null) {
                ret.mergeFrom(preFilter);
            }
            if (computedColumns != null) {
                ret.mergeFrom(computedColumns);
            }
            if (topn != null) {
                ret.mergeFrom(topn);
            }
            if (retrievedColumns != null) {
                ret.mergeFrom(retrievedColumns);
            }
            ret.mergeFrom(output);
            return ret;
        }

        @Override
        public boolean isInvalid() {
            // Gathers all messages again on each call, so the answer reflects messages added since
            // any earlier check; callers rely on this by calling it repeatedly as steps add
            // fatals.
            return gatherAllMessages().anyFatal();
        }
    }

    /**
     * Mutable holder filled in order by the private steps and read back by the public methods; a
     * field stays null when the step that sets it failed or did not apply, e.g. dialect stays null
     * unless the selected engine is query-based.
     */
    private static class StatusInitializer {
        public Dataset inputDS;
        public SQLDialect dialect;
        public JobActivity activity;
        public FlowRecipe recipe;
        /**
         * Message of a SQL generation failure that was not reported at once; getFullStatus_NT
         * turns it into a fatal at the very end, and only if nothing more specific failed.
         */
        public String error;
    }

    public TopNRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public TopNRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        // Passes true so a SQL generation failure becomes a fatal output message straight away.
        return fastStatusIgnorePartitions(authCtx, new StatusInitializer(), true);
    }

    /**
     * Steps run in a fixed order: activity and flow recipe, then params, then the single source
     * dataset, then compliance and writability checks. Any exception in them becomes one fatal
     * output message.
     */
    private TopNRecipeStatus getEngineIndependentBaseStatus(AuthCtx authCtx, StatusInitializer init) throws IOException {
        TopNRecipeStatus status = new TopNRecipeStatus();
        TopNRecipePayloadParams params;
        try {
            FlowRecipe flowRecipe = new FlowRecipe(recipe);
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(flowRecipe));
            init.recipe = flowRecipe;
            params = service.loadParams(payload, recipe);
            assert params != null;
            status.params = params;
            status.engineParams = params.engineParams;
            init.inputDS = init.activity.getSubgraph().getSingleSourceDataset().getMandatoryUnsafe(datasetsDAO);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        // Reached only when every loading step succeeded, because checkParams needs init.activity
        // to look up target partitions.
        checkParams(init, params, status);
        return status;
    }

    /**
     * reportUnknownErrorsToStatus chooses whether a SQL generation error becomes a fatal now
     * (true) or is only kept in init.error (false).
     */
    private TopNRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx, StatusInitializer init, boolean reportUnknownErrorsToStatus) throws IOException {
        TopNRecipeStatus status = getEngineIndependentBaseStatus(authCtx, init);
        TopNRecipePayloadParams params = status.params;
        if (params == null) {
            return status;
        }
        // Engine preferences are resolved once from the project key, recipe type and the recipe's
        // own preferences, and both selectEngine calls below use them.
        RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, params.enginesPreferences);
        try {
            visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);
            visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Find top matches in-database, then streaming of rows");
        } catch (Exception e) {
            logger.error("Failed to init engine", e);
            // Adds a fatal only if none is present yet, so an earlier, more precise error is not
            // buried under a second one.
            if (!status.isInvalid()) {
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to init engine: %s", ExceptionUtils.getMessageWithCauses(e));
            }
        }
        if (!status.isInvalid()) {
            try {
                // Engines are selected twice: first from the generic engine statuses, then again
                // after engines that cannot translate this recipe have been marked as errors, so
                // the second pass can move to another engine.
                makeRecipeSpecificEnginesStatus(authCtx, init, status);
                visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
                visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Find top matches in-database, then streaming of rows");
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
            // Only query-based engines get a dialect and generated SQL; for other engines
            // init.dialect stays null, and the later filter checks receive it as null.
            if (status.getSelectedSQLBasedEngine().queryBased) {
                try {
                    init.dialect = this.visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());
                    status.sql = service.generateSQL(init.activity, init.recipe, init.dialect, init.inputDS, params, "main", true);
                } catch (Exception e) {
                    // Logged at info level because, on the full-status path, the error is only
                    // held back and may never be reported.
                    logger.info("Failed to generate SQL", e);
                    init.error = ExceptionUtils.getMessageWithCauses(e);
                    if (reportUnknownErrorsToStatus) {
                        status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to generate SQL: %s", ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        }

        // The pre-filter is checked without full translation here; getFullStatus_NT checks it
        // again with translation and replaces this StepStatus.
        if (!status.isInvalid() && params.preFilter != null && params.preFilter.enabled) {
            status.preFilter = new RecipeStatus.StepStatus();
            this.visualRecipesService.checkFilter(params.preFilter, init.inputDS, init.dialect, status.preFilter, false);
        }
        if (!status.isInvalid() && params.computedColumns != null && !params.computedColumns.isEmpty()) {
            status.computedColumns = new RecipeStatus.StepStatus();
            // Whether column names are lowercased depends on both the params and the selected
            // engine, so it is worked out only after selection.
            boolean mustLowercaseColumns = visualRecipesService.mustLowerCaseColumnsNames(params, status.getSelectedSQLBasedEngine());
            this.visualRecipesService.checkComputedColumns(params.computedColumns, init.inputDS.getSchema(), status.getSelectedSQLBasedEngine(), init.dialect, mustLowercaseColumns,
                    status.computedColumns);
        }
        return status;
    }

    /**
     * Negative counts and a missing order are fatal; both counts at zero is only a warning, since
     * the recipe can still run. For example firstRows 10 and lastRows 0 pass, while firstRows -1
     * fails.
     */
    private void checkParams(StatusInitializer init, TopNRecipePayloadParams params, TopNRecipeStatus status) throws IOException {
        status.topn = new RecipeStatus.StepStatus();
        if (params.firstRows < 0 || params.lastRows < 0) {
            status.topn.withFatal(RecipeCodes.ERR_RECIPE_TOPN_NEGATIVE_ROW_NB, "Top N and Bottom M values cannot be negative.");
        }
        if (params.firstRows == 0 && params.lastRows == 0) {
            status.topn.withWarning(RecipeCodes.WARN_RECIPE_TOPN_ZERO_ROWS, "Both Top N and Bottom M are set to 0, there will be no rows in the main output.");
        }
        if (params.orders == null || params.orders.isEmpty()) {
            status.topn.withFatal(RecipeCodes.ERR_RECIPE_TOPN_NO_ORDER, "At least one order column must be set.");
        }
        // Created every time, even with nothing to report, so gatherAllMessages always includes
        // this step.
        status.retrievedColumns = new RecipeStatus.StepStatus();
        if (params.retrievedColumnsSelectionMode == TopNRecipePayloadParams.RetrievedColumnsSelectionMode.EXPLICIT
                && (params.retrievedColumns == null || params.retrievedColumns.isEmpty())) {
            status.retrievedColumns.withWarning(RecipeCodes.WARN_RECIPE_TOPN_NO_RETRIEVED_COLS, "No column selected to retrieve");
        }
        if (params.retrievedColumnsSelectionMode == TopNRecipePayloadParams.RetrievedColumnsSelectionMode.EXPLICIT) {
            // Partition columns of the main output and, when it exists, the rejects output are
            // merged into one set; the warning lists them joined by "','".
            Set<String> allPartitionColumns = getPartitionColumns(init, params, "main");
            if (service.hasRejectsOutput(recipe)) {
                allPartitionColumns.addAll(getPartitionColumns(init, params, "rejects"));
            }
            if (!allPartitionColumns.isEmpty()) {
                status.retrievedColumns.withWarning(RecipeCodes.WARN_RECIPE_TOPN_PARTITION_DIM_NOT_RETRIEVED, "Some partition columns ('" + StringUtils.join(allPartitionColumns, "','")
                        + "') are chosen not to be retrieved, by default all partition columns will be retrieved anyway.");
            }
        }
    }

    /**
     * Returns the partition dimensions of the output dataset for the role that the explicit
     * retrieved list leaves out. For dimensions {day, country} with retrievedColumns containing
     * day, it returns {country}. It returns an empty set unless the schema must contain partition
     * columns, the target partition is a real partition (neither NP nor all) and the dataset is
     * partitioned.
     */
    private Set<String> getPartitionColumns(StatusInitializer init, TopNRecipePayloadParams params, String role) throws IOException {
        // A new mutable set each time, because checkParams adds the rejects columns into the set
        // returned for main.
        Set<String> allPartitionColumns = Sets.newHashSet();
        Dataset outputDataset = service.getDatasetFromRole(recipe, role);
        if (DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDataset)) {
            Partition part = init.activity.getSubgraph().getTargetPartition(init.activity.getSubgraph().getTargetDataset(outputDataset.getFullName()));
            if (part != null && !part.isNP() && !part.isAll() && outputDataset.getPartitioningSchema().isPartitioned()) {
                PartitioningScheme targetPartitionScheme = outputDataset.getPartitioningSchema();
                for (String col : targetPartitionScheme.getDimensionNames()) {
                    // In ALL mode no dimension is skipped, so every one is returned; checkParams
                    // calls this only in EXPLICIT mode.
                    if (params.retrievedColumnsSelectionMode != TopNRecipePayloadParams.RetrievedColumnsSelectionMode.ALL
                            && params.retrievedColumns != null && params.retrievedColumns.contains(col)) {
                        continue;
                    }
                    allPartitionColumns.add(col);
                }
            }
        }
        return allPartitionColumns;
    }

    @Override
    public VisualSQLRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        StatusInitializer init = new StatusInitializer();
        // The read transaction covers both the status computation and the SQL generation below.
        try (Transaction t = transactionService.beginRead()) {
            TopNRecipeStatus status = fastStatusIgnorePartitions(authCtx, init, true);
            if (status.isInvalid()) {
                logger.warn("Recipe status is invalid. Try to generate query anyway:");
            }
            // SQL is generated again whatever the validity, using whatever init holds, and it
            // replaces any SQL set by the fast path.
            status.sql = service.generateSQL(init.activity, init.recipe, init.dialect, init.inputDS, status.params, "main", true);
            return status;
        }
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        StatusInitializer init = new StatusInitializer();
        TopNRecipeStatus status;
        // Only the fast status runs inside the transaction; the schema and execution plan work
        // below runs after it has closed.
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(authCtx, init, false);
            if (status.isInvalid()) {
                fixupStatusOutputInvalid(status);
                return status;
            }
        }

        // Getting here means the status is valid, which requires a selected engine, so
        // selectedEngine is not null.
        TopNRecipePayloadParams params = status.params;
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();
        Dataset inputDS = init.inputDS;
        SQLDialect dialect = init.dialect;

        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request = JSON.parse(requestData, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);
        // A missing request body yields a null request, and the exact plan is then kept.
        if (request != null && !request.exactPlan) {
            visualRecipesService.enableSimplifiedExplainPlan(selectedEngine, params);
        }

        // Kept so that investigateExecutionPlanFailure can plan the filter on its own; it stays
        // null when there is no enabled pre-filter.
        String preFilterSQLExpression = null;
        if (params.preFilter != null && params.preFilter.enabled) {
            status.preFilter = new RecipeStatus.StepStatus();
            // The filter is translated fully only for query-based engines whose type is not "DSS".
            boolean translateFully = selectedEngine.queryBased && !selectedEngine.type.equals("DSS");
            preFilterSQLExpression = this.visualRecipesService.checkFilter(params.preFilter, inputDS, dialect, status.preFilter, translateFully);
        }

        boolean lowerCaseColumnsNames;
        try {
            lowerCaseColumnsNames = this.visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
            // The schema is computed before the user's column renames; checkOutputSchema applies
            // the renames to a copy.
            status.outputSchemaBeforeOverride = service.getOutputSchemaBeforeOverride(inputDS, params, lowerCaseColumnsNames);
        } catch (Exception e) {
            logger.error("Failed to compute output schema", e);
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute output schema: %s", ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        // Checked again because the pre-filter check above may have added a fatal.
        if (status.isInvalid()) {
            fixupStatusOutputInvalid(status);
            return status;
        }
        checkOutputSchema(status, params, lowerCaseColumnsNames);

        if (needToComputeExecutionPlan(selectedEngine, status, request)) {
            boolean executionPlanFailed = false;
            String executionPlanErrMsg = null;
            try {
                status.executionPlan = getExecutionPlan(authCtx, inputDS, selectedEngine, status.sql, params.engineParams);
            } catch (ExecutionPlanService.HiveTableNotFound e) {
                logger.error("Failed to compute execution plan", e);
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan, table not found in Hive metastore %s",
                        ExceptionUtils.getMessageWithCauses(e));
            } catch (Exception e) {
                logger.error("Failed to compute execution plan", e);
                logger.info("Query:\n" + status.sql);
                executionPlanFailed = true;
                executionPlanErrMsg = ExceptionUtils.getMessageWithCauses(e);
                // Any other planning error adds a generic fatal and triggers the investigation,
                // which may add a more precise message.
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan: %s", executionPlanErrMsg);
            }
            if (executionPlanFailed) {
                try {
                    // Errors during the investigation are only logged, so the status keeps the
                    // messages already added.
                    investigateExecutionPlanFailure(status, init, executionPlanErrMsg, authCtx, preFilterSQLExpression);
                } catch (Exception e) {
                    logger.error("Failed to determe error cause", e);
                }
            }
        }

        // The held-back SQL generation error is reported only when nothing else made the status
        // invalid.
        if (init.error != null && !status.isInvalid()) {
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Unknown error: %s", init.error);
        }
        fixupStatusOutputInvalid(status);
        return status;
    }

    /**
     * If a step holds a fatal but output does not, a generic fatal is added to output so the
     * output section always shows that validation failed.
     */
    private void fixupStatusOutputInvalid(VisualSQLRecipeStatus status) {
        if (status.isInvalid() && !status.output.anyFatal()) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Failed to validate all recipe steps");
        }
    }

    /**
     * Tries SQL generation for each selectable, query-based engine and throws the SQL away; a
     * failure marks that engine with an error status, worded as an unsupported configuration for
     * type "DSS" and as untranslatable SQL otherwise.
     */
    private void makeRecipeSpecificEnginesStatus(AuthCtx authCtx, StatusInitializer init, TopNRecipeStatus status) {
        logger.info("Computing engine status for topn recipe");
        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine : status.getEngines()) {
            if (engine.isSelectable && engine.queryBased) {
                try {
                    SQLDialect dialect = this.visualRecipesService.getDialect(authCtx, init.activity, engine);
                    service.generateSQL(init.activity, init.recipe, dialect, init.inputDS, status.params, "main", false);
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

    /**
     * Applies non-blank renames to a copy of the pre-override schema and flags duplicate names.
     * Example: columns A and b with A renamed to B; both compare as "b", so the second raises a
     * duplicate fatal. The column itself gets the rename as typed, without lowercasing. The
     * duplicate check runs only when an overrides map exists, but an empty schema is always fatal.
     */
    private void checkOutputSchema(TopNRecipeStatus status, TopNRecipePayloadParams params, boolean lowerCaseColumnsNames) {
        if (status.outputSchemaBeforeOverride != null) {
            status.outputSchema = new Schema(status.outputSchemaBeforeOverride);
            if (params.outputColumnNameOverrides != null) {
                HashSet<String> usedNames = new HashSet<>();
                for (SchemaColumn sc : status.outputSchema.columns) {
                    String colName = sc.getName();
                    String overrideName = params.outputColumnNameOverrides.get(sc.getName());
                    if (StringUtils.isNotBlank(overrideName)) {
                        colName = lowerCaseColumnsNames ? overrideName.toLowerCase() : overrideName;
                        sc.setName(overrideName);
                    }
                    // Names are always compared in lower case whatever lowerCaseColumnsNames says,
                    // so names that differ only in case count as duplicates.
                    colName = colName.toLowerCase();
                    if (StringUtils.isNotBlank(colName) && usedNames.contains(colName)) {
                        status.output.withFatal(RecipeCodes.ERR_RECIPE_TOPN_DUPLICATE_OUTPUT, "Duplicate name: '" + colName + "'");
                    }
                    usedNames.add(colName);
                }
            }
            if (status.outputSchema.columns.isEmpty()) {
                status.output.withFatal(RecipeCodes.ERR_RECIPE_EMPTY_OUTPUT_SCHEMA, "Empty output schema");
            }
        }
    }

    /**
     * For Hive the raw planning error is reported as is. For other engines, a query that selects
     * from the input table with only the pre-filter as its WHERE clause is planned; if that fails,
     * the fatal goes on the pre-filter step at position (1, 0) and the generic output message is
     * skipped. status.preFilter is not null here, because getFullStatus_NT sets the filter
     * expression only in the same block that creates it.
     */
    private void investigateExecutionPlanFailure(TopNRecipeStatus status, StatusInitializer init, String executionPlanErrMsg, AuthCtx authCtx, String preFilterSQLExpression)
            throws Exception {
        if (status.selectedEngine.type.equals("HIVE")) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, executionPlanErrMsg);
        } else {
            boolean errorOriginFound = false;
            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(init.inputDS, init.dialect, status.params.engineParams);
            if (preFilterSQLExpression != null) {
                SelectQueryBuilder qb = new SelectQueryBuilder();
                qb.from(table, null);
                qb.where(ef.expr(preFilterSQLExpression));
                String sql = qb.toSQL(init.dialect);
                try {
                    getExecutionPlan(authCtx, init.inputDS, status.getSelectedSQLBasedEngine(), sql, status.params.engineParams);
                } catch (Exception e1) {
                    logger.error("Prefilter execution failed:", e1);
                    logger.error(sql);
                    status.preFilter.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_TOPN_INVALID_FILTER, formatDatabaseErrorMsg(e1.getMessage(), init.dialect)).withPos(1, 0));
                    errorOriginFound = true;
                }
            }
            if (!errorOriginFound) {
                status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
            }
        }
    }

    /**
     * Shared by every instance; it is declared static so the static nested status classes and all
     * methods log under one category.
     */
    private static Logger logger = Logger.getLogger("dip.recipe.topn.status.computer");
}
