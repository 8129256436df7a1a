/*
 * Validates a Sort recipe and reports its state as a SortRecipeStatus built from messages on the
 * pre-filter, computed-column, sort and output steps. fastStatusIgnorePartitions does the shared
 * work: it loads params, checks engine-independent rules and the output dataset's ordering
 * settings, then selects an engine and tries SQL generation. It fills a StatusInitializer whose
 * input dataset, dialect and error fields are read afterwards by the caller. getFullStatus_NT
 * builds on it with a dialect-aware filter check, output-schema and override checks, and an
 * execution plan whose failure it tries to trace to the pre-filter. getStatusForConversion_NT
 * reuses the fast status to produce SQL.
 */
package com.daltetra.dip.dataflow.exec.sort;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.SortRecipeService;
import com.daltetra.dip.sql.DummySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Status computer for the Sort recipe.
 */
public class SortRecipeStatusComputer extends VisualSQLRecipeStatusComputer {

    @Autowired private SortRecipeService service;

    /**
     * Any step left null was skipped and contributes no messages, so it can never make the status
     * invalid.
     */
    public static class SortRecipeStatus extends VisualSQLRecipeStatus {
        RecipeStatus.StepStatus preFilter;
        RecipeStatus.StepStatus computedColumns;
        RecipeStatus.StepStatus sort;

        /**
         * Null only when building the base status failed before params were loaded. Callers test
         * this field to stop early.
         */
        SortRecipePayloadParams params;

        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            // Messages are merged in a fixed order: top level, then pre-filter, computed columns
            // and sort when present, then output.
            ret.mergeFrom(topLevelMessages);
            if (preFilter != null) ret.mergeFrom(preFilter);
            if (computedColumns != null) ret.mergeFrom(computedColumns);
            if (sort != null) ret.mergeFrom(sort);
            ret.mergeFrom(output);
            return ret;
        }

        @Override
        public boolean isInvalid() {
            // A fatal message in any step counts, not only in output. For example, the sort step's
            // "no order column" fatal alone makes the recipe invalid.
            return gatherAllMessages().anyFatal();
        }
    }

    /**
     * Mutable carrier filled during the fast status and read afterwards. The dialect stays null
     * unless a query-based engine was selected and its dialect resolved. The error holds an
     * SQL-generation failure that was not reported to the status.
     */
    private static class StatusInitializer {
        public Dataset inputDS;
        public SQLDialect dialect;
        public JobActivity activity;
        public String error;
    }

    public SortRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public SortRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        return fastStatusIgnorePartitions(authCtx, new StatusInitializer(), true);
    }

    /**
     * Any exception while loading params, the input dataset or the compliance checks becomes one
     * fatal output message. The status is then returned without the ordering warnings or parameter
     * checks.
     */
    private SortRecipeStatus getEngineIndependentBaseStatus(AuthCtx authCtx, StatusInitializer init) throws IOException {
        SortRecipeStatus status = new SortRecipeStatus();
        SortRecipePayloadParams params;

        try {
            FlowRecipe flowRecipe = new FlowRecipe(recipe);

            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(flowRecipe));
            params = service.loadParams(payload, recipe);
            assert params != null;

            status.params = params;
            status.engineParams = params.engineParams;

            // The single source dataset of the sample subgraph is the sort input; later steps read
            // its schema and table.
            init.inputDS = init.activity.getSubgraph().getSingleSourceDataset().getMandatoryUnsafe(datasetsDAO);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        // Readwrite options
        Dataset outputDataset = init.activity.getSubgraph().getSingleTargetDataset().getMandatoryUnsafe(datasetsDAO);
        DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(outputDataset);
        SerializedDataset.ReadWriteOptions rwOptions = outputDataset.getModel().readWriteOptions;
        // These are only warnings, since the recipe can still run. The second warning fires when
        // options are missing, or when order is not preserved and rows are split over more than
        // one bucket. With preserveOrder false and writeBuckets 1, no warning is added.
        if (!meta.supportsOrderPreservation()) {
            status.output.withWarning(RecipeCodes.WARN_RECIPE_SORT_OUTPUT_DS_ORDER_NOT_SUPPORTED, "The output dataset type does not support order preservation, it seems that the sort recipe will be useless. More information available in the doc.");
        } else {
            if (rwOptions == null || (!rwOptions.preserveOrder && rwOptions.writeBuckets > 1)) {
                status.output.withWarning(RecipeCodes.WARN_RECIPE_SORT_OUTPUT_DS_NO_ORDER_SETTING, "The output dataset is not configured to preserve order or the output will be written parallely, it seems that the sort recipe will be useless. More information available in the doc.");
            }
        }

        // Runs only after loading succeeded, so params and the input dataset are set here.
        checkParams(init, params, status);
        return status;
    }

    /**
     * When reportUnknownErrorsToStatus is false, an SQL-generation failure is only stored in
     * init.error. getFullStatus_NT passes false and reports it later as "Unknown error", but only
     * if nothing else made the status invalid.
     */
    private SortRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx, StatusInitializer init, boolean reportUnknownErrorsToStatus) throws IOException {
        SortRecipeStatus status = getEngineIndependentBaseStatus(authCtx, init);
        // A null params means loading failed and the fatal is already recorded. No engine work is
        // attempted.
        if (status.params == null) return status;
        SortRecipePayloadParams params = status.params;
        RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, params.enginesPreferences);

        // Re-initialise engines to check their selectability with the recipe context
        try {
            visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);
            performBasicCDEChecks(status, authCtx);
            // The first selection and adjustment run on the generic engine list.
            // makeRecipeSpecificEnginesStatus may then mark engines as failing. The selection is
            // repeated so that the final choice reflects those errors.
            visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Order in-database, then streaming of rows");
            makeRecipeSpecificEnginesStatus(authCtx, init, status, params);
            visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Order in-database, then streaming of rows");
            // Reporting "No engine selected" only when the status is otherwise valid avoids piling
            // a generic fatal on top of a more specific one.
            if (status.selectedEngine == null && !status.isInvalid()) {
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "No engine selected");
                return status;
            }
        } catch (Exception e) {
            logger.error("Failed to init engine", e);
            // Engine failures add a fatal only when none exists yet, so an earlier, more precise
            // message is kept.
            if (!status.isInvalid()) {
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to init engine: %s", ExceptionUtils.getMessageWithCauses(e));
            }
        }

        // Reaching here with a valid status implies an engine was selected, because the no-engine
        // and exception cases above both add a fatal. SQL is generated only for query-based
        // engines, which also sets init.dialect.
        if (!status.isInvalid() && status.getSelectedSQLBasedEngine().queryBased) {
            try {
                init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());
                status.sql = service.generateSQL(init.activity, init.dialect, params, true);
            } catch (Exception e) {
                logger.info("Failed to generate SQL", e);
                init.error = ExceptionUtils.getMessageWithCauses(e);
                // The failure is always kept in init.error. It becomes a fatal here only for
                // callers that asked for immediate reporting.
                if (reportUnknownErrorsToStatus) {
                    status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to generate SQL: %s", ExceptionUtils.getMessageWithCauses(e));
                }
            }
        }

        if (!status.isInvalid()) {
            // Computed columns are checked only when there are some and the status is still valid.
            // The engine's lowercasing rule is applied to their names.
            if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
                status.computedColumns = new RecipeStatus.StepStatus();
                boolean mustLowercaseColumns = visualRecipesService.mustLowerCaseColumnsNames(params, status.getSelectedSQLBasedEngine());
                visualRecipesService.checkComputedColumns(params.computedColumns, init.inputDS.getSchema(), status.getSelectedSQLBasedEngine(), init.dialect, mustLowercaseColumns, status.computedColumns);
            }
        }

        return status;
    }

    /**
     * Checks that need no engine or dialect. The pre-filter is validated against a dummy dialect
     * with the query-based flag off, and only when filtering or DISTINCT is enabled.
     */
    private void checkParams(StatusInitializer init, SortRecipePayloadParams params, SortRecipeStatus status) {
        // Check the prefilter
        if (params.preFilter != null) {
            if (params.preFilter.enabled || params.preFilter.distinct) {
                status.preFilter = new RecipeStatus.StepStatus();
                visualRecipesService.checkFilter(params.preFilter, init.inputDS, new DummySQLDialect(), status.preFilter, false);
            }
        }

        // check the sort
        status.sort = new RecipeStatus.StepStatus();
        // The sort step is always created, so a missing or empty order list is reported as a fatal
        // on that step.
        if (params.orders == null || params.orders.isEmpty()) {
            status.sort.withFatal(RecipeCodes.ERR_RECIPE_SORT_NO_ORDER, "No order column is set.");
        }
    }

    @Override
    public VisualSQLRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        SortRecipeStatus status;
        StatusInitializer init = new StatusInitializer();

        // SQL is generated even when the status is invalid, using whatever params and dialect the
        // fast status left in init. Only a warning is logged first.
        try (Transaction t = transactionService.beginRead()) {
            status = this.fastStatusIgnorePartitions(authCtx, init, true);
            if (status.isInvalid()) {
                logger.warn("Recipe status is invalid. Try to generate query anyway:");
            }
            status.sql = service.generateSQL(init.activity, init.dialect, status.params, true);
        }
        return status;
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // First check the basic descriptors
        StatusInitializer init = new StatusInitializer();
        SortRecipeStatus status;

        try (Transaction t = transactionService.beginRead()) {
            // The read transaction covers only the fast status. The steps below run after it has
            // closed.
            status = this.fastStatusIgnorePartitions(authCtx, init, false);
            if (status.isInvalid()) {
                // Before returning, this makes sure the output step carries a fatal, so the
                // failure is visible on the output step as well as inside sub-steps.
                fixupStatusOutputInvalid(status);
                return status;
            }
        }
        SortRecipePayloadParams params = status.params;
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();
        Dataset inputDS = init.inputDS;
        SQLDialect dialect = init.dialect;

        // The request controls whether the exact execution plan is required. A simplified plan is
        // enabled only when a request was parsed and exactPlan is false.
        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request = JSON.parse(requestData, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);

        // Check if we must build the exact execution plan or a simpler one
        if (request != null && !request.exactPlan) visualRecipesService.enableSimplifiedExplainPlan(selectedEngine, params);

        // Check the prefilter
        String preFilterSQLExpression = null;
        // Repeats the pre-filter check with the real dialect, so it is skipped when no dialect was
        // resolved for a non-query-based engine. The returned SQL expression is kept to
        // investigate a failed plan later.
        if (dialect != null && params.preFilter != null) {
            if (params.preFilter.enabled || params.preFilter.distinct) {
                status.preFilter = new RecipeStatus.StepStatus();
                preFilterSQLExpression = visualRecipesService.checkFilter(params.preFilter, inputDS, dialect, status.preFilter, selectedEngine.queryBased);
            }
        }

        boolean lowerCaseColumnsNames;
        // Check the output schema
        try {
            // The same lowercasing decision is reused by checkOutputSchema so that both apply one
            // naming rule.
            lowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
            status.outputSchemaBeforeOverride = service.getOutputSchemaBeforeOverride(inputDS, params, lowerCaseColumnsNames);
        } catch (Exception e) {
            logger.error("Failed to compute output schema", e);
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute output schema: %s", ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        // A fatal from the dialect-aware pre-filter check stops processing here before schema
        // overrides and the plan are examined.
        if (status.isInvalid()) {
            fixupStatusOutputInvalid(status);
            return status;
        }

        try {
            // Errors thrown while applying overrides are recorded as a fatal. The status is not
            // returned yet, so the plan step below still runs when needVersion allows.
            checkOutputSchema(status, params, lowerCaseColumnsNames);
        } catch (Exception e) {
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Error computing schema: %s", ExceptionUtils.getMessageWithCauses(e));
        }

        // Try to generate the execution plan
        if (needToComputeExecutionPlan(selectedEngine, status, request)) {
            boolean executionPlanFailed = false;
            String executionPlanErrMsg = null;

            try {
                status.executionPlan = getExecutionPlan(authCtx, inputDS, selectedEngine, status.sql, params.engineParams);
            } catch (ExecutionPlanService.HiveTableNotFound e) {
                logger.error("Failed to compute execution plan", e);
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan, table not found in Hive metastore %s", ExceptionUtils.getMessageWithCauses(e));
            } catch (Exception e) {
                logger.error("Failed to compute execution plan", e);
                logger.info("Query:\n" + status.sql);
                executionPlanFailed = true;
                executionPlanErrMsg = ExceptionUtils.getMessageWithCauses(e);
                // The fatal is added before the investigation, so the output is already invalid
                // even if the investigation throws.
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan: %s", executionPlanErrMsg);
            }

            // Investigation errors are only logged. The fatal above stays as the reported cause.
            if (executionPlanFailed) {
                try {
                    investigateExecutionPlanFailure(status, init, executionPlanErrMsg, authCtx, preFilterSQLExpression);
                } catch (Exception e) {
                    logger.error("Failed to determine execution plan error cause", e);
                }
            }
        }

        // Deal with the local cases (init, sql generation, etc.)
        if (init.error != null) {
            // This is where an SQL-generation failure held back by the fast status is surfaced,
            // and only when no other fatal explains the problem.
            if (!status.isInvalid()) status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Unknown error: %s", init.error);
        }

        fixupStatusOutputInvalid(status);
        return status;
    }

    private void fixupStatusOutputInvalid(VisualSQLRecipeStatus status) {
        // This adds a generic fatal to output only when the status is invalid because of another
        // step. An output step that already has a fatal is left unchanged.
        if (status.isInvalid()) {
            // If the output itself does not contain a fatal message, add a generic one
            if (!status.output.anyFatal()) status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Failed to validate all recipe steps");
        }
    }

    /**
     * Marks engines that cannot run this particular recipe. Engines that are not selectable are
     * skipped. An engine without DISTINCT support gets an error when the pre-filter uses DISTINCT.
     * Each remaining query-based engine must manage a trial SQL generation with its own dialect.
     */
    private void makeRecipeSpecificEnginesStatus(AuthCtx authCtx, StatusInitializer init, SortRecipeStatus status, SortRecipePayloadParams params) throws Exception {
        logger.info("Computing engine status for sort recipe");

        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine : status.getEngines()) {
            // Check if the recipe can run on this engine
            boolean skipCurrentEngine = false;
            if (!engine.isSelectable) {
                skipCurrentEngine = true;
            }

            if (!skipCurrentEngine && !engine.canDistinctSelect && params.preFilter != null && params.preFilter.distinct) {
                RecipeEngineStatus.setErrorStatus("Cannot use DISTINCT in pre-filter", engine);
                skipCurrentEngine = true;
            }

            if (skipCurrentEngine) continue;

            // Non-query-based engines get no SQL trial, so they keep the status given by the
            // generic checks.
            if (!engine.queryBased) continue;

            try {
                SQLDialect dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
                // The generated SQL is discarded. Only whether generation throws matters.
                service.generateSQL(init.activity, dialect, status.params, false);
            } catch (Exception e) {
                // The "DSS" engine type gets a configuration-support message; every other engine
                // gets an SQL-translation message.
                if (engine.type.equals("DSS")) {
                    RecipeEngineStatus.setErrorStatus("Recipe configuration is not supported: " + ExceptionUtils.getMessageWithCauses(e), engine);
                } else {
                    RecipeEngineStatus.setErrorStatus("Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e), engine);
                }
            }
        }
    }

    private void checkOutputSchema(SortRecipeStatus status, SortRecipePayloadParams params, boolean lowerCaseColumnsNames) {
        // Skipped entirely when no schema was computed. In that case neither outputSchema nor the
        // empty-schema check is set.
        if (status.outputSchemaBeforeOverride != null) {
            // Overrides are applied to a new Schema built from the pre-override schema, so
            // outputSchemaBeforeOverride keeps the original names.
            status.outputSchema = new Schema(status.outputSchemaBeforeOverride);

            // Duplicate detection runs only when an override map exists.
            if (params.outputColumnNameOverrides != null) {
                Set<String> usedNames = new HashSet<>();

                for (SchemaColumn sc : status.outputSchema.columns) {
                    String colName = sc.getName();

                    String overrideName = params.outputColumnNameOverrides.get(sc.getName());
                    // check for override if not empty
                    if (StringUtils.isNotBlank(overrideName)) {
                        // Blank overrides are ignored and the column keeps its name. The column is
                        // renamed to the override as written, while the duplicate check uses the
                        // lowercased name.
                        colName = lowerCaseColumnsNames?overrideName.toLowerCase():overrideName;
                        sc.setName(overrideName);
                    }

                    // Names are compared case-insensitively. Example: with columns "A" and "b" and
                    // the override A→"B", the first name becomes "b", so the second column "b" is
                    // reported as a duplicate.
                    colName = colName.toLowerCase();

                    // Blank names are never reported as duplicates. Every occurrence after the
                    // first adds its own fatal.
                    if (StringUtils.isNotBlank(colName) && usedNames.contains(colName)) {
                        status.output.withFatalV(RecipeCodes.ERR_RECIPE_SORT_DUPLICATE_OUTPUT, "Duplicate name: '%s'", colName);
                    }
                    usedNames.add(colName);
                }
            }

            // An empty schema is fatal whether or not overrides were given.
            if (status.outputSchema.columns.isEmpty()) {
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_EMPTY_OUTPUT_SCHEMA, "Empty output schema");
            }
        }
    }

    /**
     * Tries to attribute a failed execution plan to the pre-filter. If it cannot, the raw plan
     * error is added to output as a fatal.
     */
    private void investigateExecutionPlanFailure(SortRecipeStatus status, StatusInitializer init, String executionPlanErrMsg, AuthCtx authCtx, String preFilterSQLExpression) throws Exception {
        // For Hive, no narrower query is tried, and the raw plan error is reported under the
        // plan-computation code.
        if (status.getSelectedSQLBasedEngine().type.equals("HIVE")) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, executionPlanErrMsg);
            return;
        }

        boolean errorOriginFound = false;
        ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
        // The input table is resolved with the engine params so the probe query targets the same
        // table as the recipe SQL.
        SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(init.inputDS, init.dialect, status.params.engineParams);

        if (preFilterSQLExpression != null) {
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.from(table, null);
            qb.where(ef.expr(preFilterSQLExpression));
            // The probe is "SELECT from the input table WHERE pre-filter". If only this fails, the
            // pre-filter is taken to be the origin of the error.
            String sql = qb.toSQL(init.dialect);
            try {
                getExecutionPlan(authCtx, init.inputDS, status.getSelectedSQLBasedEngine(), sql, status.params.engineParams);
            } catch (Exception e) {
                logger.error("Prefilter execution failed:", e);
                logger.error(sql);
                // preFilter is non-null here because a non-null expression is produced only after
                // that step was created. The database error is formatted for the dialect and
                // anchored at position 1, 0.
                status.preFilter.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_GROUPING_INVALID_FILTER, formatDatabaseErrorMsg(e.getMessage(), init.dialect)).withPos(1, 0));
                errorOriginFound = true;
            }
        }

        // No narrower origin was found, so the original plan error goes on output.
        if (!errorOriginFound) status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
    }

    private static final Logger logger = Logger.getLogger("dip.recipe.sort.status.computer");
}
