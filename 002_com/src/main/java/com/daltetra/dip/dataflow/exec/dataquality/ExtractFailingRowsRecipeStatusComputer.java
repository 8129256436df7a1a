/*
 * Computes the validation status of a recipe that extracts failing rows, reusing the visual SQL
 * status machinery. getEngineIndependentBaseStatus loads the payload params, resolves the single
 * input and output datasets from the recipe's sample subgraph and runs compliance and writability
 * checks. fastStatusIgnorePartitions then initialises and selects engines, test-generates SQL for
 * each candidate engine and generates SQL for the chosen query-based engine. getFullStatus_NT adds
 * the output schema and, when needed, an execution plan. A StatusInitializer carries the activity,
 * datasets, dialect and any deferred SQL error between these steps, so fastStatusIgnorePartitions
 * must fill it before the later steps read it.
 */
package com.daltetra.dip.dataflow.exec.dataquality;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.ExtractFailedRowsRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public class ExtractFailingRowsRecipeStatusComputer extends VisualSQLRecipeStatusComputer {
    /**
     * Loads the payload params and produces both SQL variants and the output schema used by every
     * status path below.
     */
    @Autowired
    private ExtractFailedRowsRecipeService service;

    /**
     * Status type returned by every path here; it carries the loaded params so later steps need
     * not reload the payload.
     */
    public static class ExtractFailingRowsRecipeStatus extends VisualSQLRecipeStatus {

        /**
         * Set only when loading the params succeeds; it stays null if the subgraph lookup or the
         * load throws first.
         */
        ExtractFailedRowsRecipePayloadParams params;

        /**
         * Only topLevelMessages and output are merged, so messages held elsewhere in the status
         * never count toward isInvalid().
         */
        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            ret.mergeFrom(output);
            return ret;
        }

        @Override
        public boolean isInvalid() {
            // Recomputes the merge on each call, so a fatal added to output at any point makes the
            // status invalid from then on.
            return gatherAllMessages().anyFatal();
        }
    }

    /**
     * Mutable scratch state shared by reference: dialect is set only for a query-based selected
     * engine whose dialect lookup succeeded, and error only when SQL generation failed.
     */
    public static class StatusInitializer {
        public Dataset inputDS;
        public Dataset outputDS;
        public SQLDialect dialect;
        public JobActivity activity;
        public String error; // error raised while generating the query
    }

    public ExtractFailingRowsRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    /**
     * Never throws: every failure inside the try becomes a fatal on output, which makes the
     * caller's isInvalid() check return early.
     */
    private ExtractFailingRowsRecipeStatus getEngineIndependentBaseStatus(AuthCtx authCtx, StatusInitializer init) {
        ExtractFailingRowsRecipeStatus status = new ExtractFailingRowsRecipeStatus();
        // fast checks that don't depend on the engine
        try {
            // Get the sample subgraph of the recipe
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));

            // load the payload params
            ExtractFailedRowsRecipePayloadParams params = service.loadParams(payload, recipe);
            // Params are also copied onto the status so the engine services can read engineParams
            // directly.
            status.params = params;
            status.engineParams = params.engineParams;

            // get the input and output datasets from the subgraph
            init.inputDS = init.activity.getSubgraph().getSingleSourceDataset().getMandatoryUnsafe(datasetsDAO);
            init.outputDS = init.activity.getSubgraph().getSingleTargetDataset().getMandatoryUnsafe(datasetsDAO);
            // This needs the subgraph
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            // this needs the subgraph
            recipesValidationService.checkTargetsAreWritable(init.activity);

            // Objects.equals treats two null schemas as equal; a mismatch only warns, so the
            // recipe stays valid.
            if (!Objects.equals(init.inputDS.getPartitioningSchema(), init.outputDS.getPartitioningSchema())) {
                String warningDetails = "Partitioning scheme mismatch between input and output datasets. "
                        + "This may produce invalid results ";
                logger.warn(warningDetails);
                status.output.withWarning(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, warningDetails);
            }
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, ExceptionUtils.getMessageWithCauses(e));
        }
        return status;
    }

    public ExtractFailingRowsRecipeStatus fastStatusIgnorePartitions(StatusInitializer init,
            boolean reportUnknownErrorsToStatus, AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Fills init as a side effect; the callers read init.activity, init.inputDS and
        // init.dialect afterwards.
        ExtractFailingRowsRecipeStatus status = getEngineIndependentBaseStatus(authCtx, init);
        if (status.isInvalid()) {
            return status;
        }

        ExtractFailedRowsRecipePayloadParams params = status.params;
        // Resolved once and reused by both engine selection passes below.
        RecipeEnginesPreferenceConfig repc =
                new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, params.enginesPreferences);

        // first iteration just to set recipe to invalid, if installation is not compatible with some engines
        try {
            // First pass: engines must exist (initEngines) before the CDE checks and selection can
            // inspect them, so the order matters.
            performBasicStructureChecks(status, authCtx);
            visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);
            performBasicCDEChecks(status, authCtx);
            visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type,
                    repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status,
                    "Compute failed rows in-database, then streaming of rows");
        } catch (Exception e) {
            logger.error("Failed to init engine", e);
            // Adds a fatal only if none is present yet, so an error already recorded by the checks
            // stays the reported cause.
            if (!status.isInvalid()) {
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to init engine: %s",
                        ExceptionUtils.getMessageWithCauses(e));
            }
        }
        
        if (!status.isInvalid()) {
            try {
                // Marks engines whose SQL cannot be generated as errored; selection is re-run so a
                // different engine can be picked.
                makeRecipeSpecificEnginesStatus(authCtx, init, status, params);
                visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
                visualRecipesService.adjustEngineStatus(authCtx, init.activity, status,
                        "Compute failed rows in-database, then streaming of rows");
                // A valid status can still end with no engine, for example when the probe errored
                // every candidate; this becomes a fatal here.
                if (status.selectedEngine == null) {
                    if (!status.isInvalid()) {
                        status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "No engine selected");
                    }
                    return status;
                }
            } catch (Exception e) {
                logger.error("Failed to init engine", e);
                // Unlike the first pass, this fatal is added even if the status is already
                // invalid.
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to init engine: %s",
                        ExceptionUtils.getMessageWithCauses(e));
                return status;
            }

            // Non-null here, because the null-engine case returned above; non-query-based engines
            // keep sql and init.dialect unset.
            if (status.getSelectedSQLBasedEngine().queryBased) { // only query-based engines need the SQL
                try {
                    init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());
                    status.sql = service.generateSQLIgnorePartitions(init.dialect, params, init.inputDS, init.outputDS);
                } catch (Exception e) {
                    logger.info("Failed to generate SQL", e);
                    // Stored so getFullStatus_NT, which passes false, can still report the error
                    // after the schema and plan steps.
                    init.error = ExceptionUtils.getMessageWithCauses(e);
                    if (reportUnknownErrorsToStatus) { // unknown errors become fatal only when requested
                        status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to generate SQL: %s",
                                ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        }
        return status;
    }

    @Override
    public ExtractFailingRowsRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        StatusInitializer init = new StatusInitializer();
        ExtractFailingRowsRecipeStatus status;
        // The read transaction spans both status computation and final SQL generation and closes
        // when the try block ends.
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, true, authCtx);
            if (status.isInvalid()) {
                logger.warn("Recipe status is invalid. Try to generate query anyway:");
            }
            // Replaces the partition-ignoring SQL with generateSQL, and runs even for an invalid
            // status, so init.activity, init.dialect or status.params may still be null.
            status.sql = service.generateSQL(init.activity, init.dialect, status.params);

        }
        return status;
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws IOException, DKUSecurityException {
        StatusInitializer init = new StatusInitializer();
        ExtractFailingRowsRecipeStatus status;
        try (Transaction t = transactionService.beginRead()) {
            // Passing false defers SQL generation errors into init.error instead of making the
            // status fatal at once.
            status = fastStatusIgnorePartitions(init, false, authCtx);
            if (status.isInvalid()) {
                // Ensures output holds a fatal even when the only fatal sits in topLevelMessages.
                fixupStatusOutputInvalid(status);
                return status;
            }
        }

        // From here on the work runs outside the read transaction opened above.
        ExtractFailedRowsRecipePayloadParams params = status.params;

        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();

        Dataset inputDS = init.inputDS;
        SQLDialect dialect = init.dialect;

        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request =
                (VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest) JSON.parse(requestData,
                        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);

        // A null request (null parse result) keeps the exact plan; only an explicit
        // exactPlan=false enables the simplified explain.
        if (request != null && !request.exactPlan) {
            visualRecipesService.enableSimplifiedExplainPlan(selectedEngine, params);
        }

        // compute output schema
        try {
            boolean lowerCaseColumnsNames =
                    visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
            // The identifier length limit is passed only when a dialect is known, so a
            // non-query-based engine gets null here.
            status.outputSchemaBeforeOverride = service.getOutputSchemaBeforeOverride(inputDS, params,
                    lowerCaseColumnsNames, dialect == null ? null : Integer.valueOf(dialect.getIdentifiersMaxLength()),
                    selectedEngine != null && selectedEngine.queryBased);
            // No override step runs, so the final schema is exactly the computed one.
            status.outputSchema = status.outputSchemaBeforeOverride;
        } catch (Exception e) {
            logger.error("Failed to compute output schema", e);
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute output schema: %s",
                    ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        if (status.isInvalid()) {
            fixupStatusOutputInvalid(status);
            return status;
        }

        if (needToComputeExecutionPlan(selectedEngine, status, request)) {
            String executionPlanErrMsg = null;
            boolean executionPlanFailed = false;
            try {
                status.executionPlan = getExecutionPlan(authCtx, inputDS, selectedEngine, status.sql,
                        params.engineParams);
            } catch (ExecutionPlanService.HiveTableNotFound e) {
                logger.error("Failed to compute execution plan", e);
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                        "Failed to compute execution plan, table not found in Hive metastore %s",
                        ExceptionUtils.getMessageWithCauses(e));
            } catch (Exception e) {
                logger.error("Failed to compute execution plan", e);
                logger.info("Query:\n" + status.sql);
                executionPlanFailed = true;
                // The raw message is kept for investigateExecutionPlanFailure, which adds a second
                // fatal on top of the one added below.
                executionPlanErrMsg = e.getMessage();
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan: %s",
                        ExceptionUtils.getMessageWithCauses(e));
            }

            if (executionPlanFailed) {
                try {
                    investigateExecutionPlanFailure(status, init, executionPlanErrMsg, authCtx);
                } catch (Exception e) {
                    // A failure while investigating is only logged; the fatal added in the catch
                    // above remains.
                    logger.error("Failed to determe error cause", e);
                }
            }
        }
        // Example: SQL generation threw, init.error was set with reporting off, and the schema and
        // plan steps added no fatal, so "Unknown error: …" becomes the status fatal here.
        if (init.error != null && !status.isInvalid()) // errors reported earlier take precedence over this one
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Unknown error: %s", init.error);
        fixupStatusOutputInvalid(status);
        return status;
    }

    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        // A fresh initializer and reporting on mean SQL generation errors become fatal
        // immediately, since nothing later would report init.error.
        return fastStatusIgnorePartitions(new StatusInitializer(), true, authCtx);
    }

    /**
     * Example: a fatal recorded only in topLevelMessages makes isInvalid() true while
     * output.anyFatal() is false, so a generic fatal is added to output.
     */
    private void fixupStatusOutputInvalid(VisualSQLRecipeStatus status) {
        if (status.isInvalid() && !status.output.anyFatal()) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Failed to validate all recipe steps");
        }
    }

    /**
     * For each selectable query-based engine, SQL is generated with that engine's dialect and
     * discarded; failure only flags that engine, it never fails the whole status.
     */
    private void makeRecipeSpecificEnginesStatus(AuthCtx authCtx, StatusInitializer init,
            ExtractFailingRowsRecipeStatus status, ExtractFailedRowsRecipePayloadParams params) throws Exception {
        logger.infoV("Computing engine status for grouping recipe");
        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine : status.getEngines()) {
            if (!engine.isSelectable || !engine.queryBased)
                continue;
            try {
                SQLDialect dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
                // just to check that the query won't fail
                service.generateSQLIgnorePartitions(dialect, status.params, init.inputDS, init.outputDS);
            } catch (Exception e) {
                // The "DSS" engine type gets a configuration message; every other type is reported
                // as untranslatable to SQL.
                if (engine.type.equals("DSS")) {
                    RecipeEngineStatus.setErrorStatus(
                            "Recipe configuration is not supported: " + ExceptionUtils.getMessageWithCauses(e), engine);
                } else {
                    RecipeEngineStatus.setErrorStatus("Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e),
                            engine);
                }
            }
        }
    }

    private void investigateExecutionPlanFailure(ExtractFailingRowsRecipeStatus status, StatusInitializer init,
            String executionPlanErrMsg, AuthCtx authCtx) {
        // In many cases it is hard to find out what went wrong, because
        // we're trying to reverse-engineer the logic of the DB engines.
        final String type = status.getSelectedSQLBasedEngine().type;
        // For Hive the raw message is reported under the plan-computation code instead of the
        // generic validation code.
        if (type.equals("HIVE")) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, executionPlanErrMsg);
            return;
        }

        // Nothing sets this to true, so every non-Hive engine reaches the raw-message fatal below.
        boolean errorOriginFound = false;

        // No specific origin found: report the raw error message
        if (!errorOriginFound) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
        }
    }


    /**
     * Shared by every method of this computer, including the nested flow of the status paths.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.dataquality.status");
}
