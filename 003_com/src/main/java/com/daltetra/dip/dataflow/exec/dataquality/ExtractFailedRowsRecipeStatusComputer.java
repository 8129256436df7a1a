/*
 * Validates a recipe that pulls out the rows failing a dataset's data quality rules, building on
 * the visual SQL status machinery. The fast path loads the payload parameters and the single input
 * and output datasets. It then runs structure and engine checks, probes each query-based engine by
 * generating SQL with its dialect, selects an engine and, when that engine is query-based,
 * generates the SQL. A mutable StatusInitializer carries datasets, activity, dialect and any
 * deferred SQL error from the fast path to the full and conversion paths. The full path adds rule
 * consolidation, output schema checks and an optional execution plan; failures are recorded as
 * messages in the status rather than thrown.
 */
package com.daltetra.dip.dataflow.exec.dataquality;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataquality.DataQualityRule;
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
import com.daltetra.dip.server.recipes.ExtractFailedRowsSchemaGenerator;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The service field is injected by Spring, so status methods rely on the container having wired
 * it; recipe and payload are handed to the superclass constructor and read from there.
 */
public class ExtractFailedRowsRecipeStatusComputer extends VisualSQLRecipeStatusComputer {

    /**
     * Status returned to callers; besides the visual SQL fields it carries the loaded params, a
     * separate step status for rule selection and one descriptor per outcome column for the UI.
     */
    public static class ExtractFailedRowsRecipeStatus extends VisualSQLRecipeStatus {
        /**
         * Stays null on the fast path and is only assigned in getFullStatus_NT, so rule problems
         * can make the status invalid only on the full path.
         */
        RecipeStatus.StepStatus rules; // Info about rule selection/validity (if applicable)

        public ExtractFailedRowsRecipePayloadParams params;

        /**
         * Only top-level, output and rules messages are merged, in that order; output and rules
         * are skipped when null, so a status from the fast path never contains rule messages.
         */
        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            if (output != null) {
                ret.mergeFrom(output);
            }
            if (rules != null) {
                ret.mergeFrom(rules);
            }
            return ret;
        }

        /**
         * Filled only by getFullStatus_NT; on the fast and conversion paths it stays the empty
         * list created here.
         */
        public List<ExtractFailedRowsRecipePayloadParams.UIColumnRuleDesc> consolidatedColumnRules = new ArrayList<>();

        /**
         * Recomputed on every call by merging all messages, so adding any fatal to output or rules
         * immediately makes later isInvalid checks return true.
         */
        @Override
        public boolean isInvalid() {
            return gatherAllMessages().anyFatal();
        }
    }

    @Autowired
    private ExtractFailedRowsRecipeService service;

    public ExtractFailedRowsRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    /**
     * Any exception during loading or checking becomes a single fatal
     * ERR_RECIPE_INCONSISTENT_RECIPE in output and the partially filled status is returned, so
     * callers test isInvalid instead of catching. On success, init holds the activity and both
     * datasets.
     */
    private ExtractFailedRowsRecipeStatus getEngineIndependentBaseStatus(AuthCtx authCtx, StatusInitializer init) {
        ExtractFailedRowsRecipeStatus status = new ExtractFailedRowsRecipeStatus();
        try {
            // The activity is stored in init first because engine initialisation, dialect lookup
            // and SQL generation later in the fast path all reuse it.
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));
            ExtractFailedRowsRecipePayloadParams params = service.loadParams(payload, recipe);
            status.params = params;
            status.engineParams = params.engineParams;

            // If either dataset cannot be resolved, the exception is caught below and the recipe
            // is reported as inconsistent instead of failing the request.
            init.inputDS = init.activity.getSubgraph().getSingleSourceDataset().getMandatoryUnsafe(datasetsDAO);
            init.outputDS = init.activity.getSubgraph().getSingleTargetDataset().getMandatoryUnsafe(datasetsDAO);

            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);

            // Objects.equals treats two null partitioning schemas as equal, so only differing
            // schemas produce the warning; the mismatch never makes the status invalid.
            if (!Objects.equals(init.inputDS.getPartitioningSchema(), init.outputDS.getPartitioningSchema())) {
                String warningDetails = "Partitioning scheme mismatch between input and output datasets. " +
                        "This may produce invalid results ";
                logger.warn(warningDetails);
                status.output.withWarning(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, warningDetails);
            }

            return status;
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, ExceptionUtils.getMessageWithCauses(e));
            return status;
        }
    }

    /**
     * Fields are filled step by step and may remain null when a step fails or is skipped; dialect,
     * for example, is set only when the selected engine is query-based and the lookup succeeds.
     */
    public static class StatusInitializer {
        public Dataset inputDS;
        public Dataset outputDS;
        public SQLDialect dialect;
        public JobActivity activity;
        /**
         * Holds the message of a SQL generation failure; getFullStatus_NT turns it into an
         * "Unknown error" fatal only if nothing else has already made the status invalid.
         */
        public String error;
    }

    /**
     * When reportUnknownErrorsToStatus is true, a SQL generation failure becomes a fatal in
     * output; when false it is only stored in init.error for the caller to decide. Other problems
     * are recorded in the status regardless of the flag.
     */
    public ExtractFailedRowsRecipeStatus fastStatusIgnorePartitions(StatusInitializer init,
                                                              boolean reportUnknownErrorsToStatus,
                                                              AuthCtx authCtx) throws IOException, DKUSecurityException {

        // Errors found along the way are stored in the status rather than thrown

        ExtractFailedRowsRecipeStatus status = getEngineIndependentBaseStatus(authCtx, init);

        // Don't waste time on more checks: recipe is invalid
        if (status.isInvalid()) {
            // Returning here leaves init with whatever the base status managed to fill, and no
            // engine is initialised or selected.
            return status;
        }

        ExtractFailedRowsRecipePayloadParams params = status.params;
        // Engine preferences are resolved once and reused by both selectEngine calls so the two
        // selections follow the same rules.
        RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey,
                recipe.type, params.enginesPreferences);

        try {
            // Order matters: engines must be initialised before CDE checks and selection, and
            // adjustEngineStatus runs on the engine just chosen.
            performBasicStructureChecks(status, authCtx);

            visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);

            performBasicCDEChecks(status, authCtx);
            visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Compute failed rows in-database, then streaming of rows");
        } catch (Exception e) {
            logger.error("Failed to init engine", e);
            // A fatal is added only when none exists yet, so a check that already failed keeps its
            // own, more specific message.
            if (!status.isInvalid()) {
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to init engine: %s", ExceptionUtils.getMessageWithCauses(e));
            }
        }

        if (!status.isInvalid()) { // still valid -> continue
            try {
                // Engines that fail to produce SQL are marked as errors, and selection is run
                // again afterwards so it sees these error states.
                makeRecipeSpecificEnginesStatus(authCtx, init, status, params);

                visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
                visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Compute failed rows in-database, then streaming of rows");

                // With no engine after reselection there is nothing to run; the generic fatal is
                // added only when no more specific fatal is already present.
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

            // Only query-based engines get a dialect and SQL here; for other engines init.dialect
            // and status.sql stay unset.
            if (status.getSelectedSQLBasedEngine().queryBased) {
                try {
                    init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());
                    status.sql = service.generateSQLIgnorePartitions(init.dialect, params, init.inputDS, init.outputDS);
                } catch (Exception e){
                    // Logged at info level because the failure is surfaced through init.error or
                    // the status, depending on reportUnknownErrorsToStatus.
                    logger.info("Failed to generate SQL", e);
                    init.error = ExceptionUtils.getMessageWithCauses(e);
                    if (reportUnknownErrorsToStatus) {
                        status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to generate SQL: %s", ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        }

        return status;
    }

    /**
     * Runs the fast path with error reporting enabled, then always regenerates SQL from the
     * activity, dialect and params, even for an invalid status; an exception from that last call
     * propagates to the caller.
     */
    @Override
    public ExtractFailedRowsRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        StatusInitializer init = new StatusInitializer();
        ExtractFailedRowsRecipeStatus status;
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, true, authCtx);
            if (status.isInvalid()){
                // even if invalid, still generate the query
                logger.warn("Recipe status is invalid. Try to generate query anyway:");
            }
            // Overwrites any SQL set by the fast path; init.dialect is null when the selected
            // engine is not query-based or the fast path ended early.
            status.sql = service.generateSQL(init.activity, init.dialect, status.params);
        }
        return status;
    }

    /**
     * The fast checks run inside a read transaction; rule consolidation, schema and execution plan
     * work happen after it closes, using the datasets already loaded into init.
     */
    @Override
    public ExtractFailedRowsRecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws IOException, DKUSecurityException {
        StatusInitializer init = new StatusInitializer();
        ExtractFailedRowsRecipeStatus status;

        try (Transaction t = transactionService.beginRead()) {

            // Passing false defers SQL generation failures to init.error, so they surface later
            // only if no other fatal explains the invalid status.
            status = fastStatusIgnorePartitions(init, false, authCtx);
            if (status.isInvalid()) {
                fixupStatusOutputInvalid(status);
                return status;
            }
        }

        // Don't recompute stuff done above
        ExtractFailedRowsRecipePayloadParams params = status.params;
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();
        Dataset inputDS = init.inputDS;
        SQLDialect dialect = init.dialect;

        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request = JSON.parse(requestData, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);
        // When the request is absent, the plan mode is left unchanged; only an explicit
        // exactPlan=false switches to the simplified explain plan.
        if (request != null && !request.exactPlan) {
            visualRecipesService.enableSimplifiedExplainPlan(selectedEngine, params);
        }

        boolean lowerCaseColumnsNames;
        try {
            lowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
            // Without a dialect no identifier length limit is passed to rule consolidation or
            // schema computation.
            Integer identifierMaxLength = dialect == null ? null : dialect.getIdentifiersMaxLength();
            status.rules = new RecipeStatus.StepStatus();
            // isSql is true only when a selected engine exists and is query-based, and it is
            // passed to rule validity checks; rule problems go to status.rules, not output.
            status.consolidatedColumnRules = consolidateColumnRules(params, init.inputDS, identifierMaxLength, status.rules, selectedEngine != null && selectedEngine.queryBased);
            // Adds a warning when no descriptor is selected, including when the dataset has no
            // rules at all.
            updateRulesStepStatus(status.rules, status.consolidatedColumnRules);

            status.outputSchemaBeforeOverride = service.getOutputSchemaBeforeOverride(inputDS, params, lowerCaseColumnsNames, identifierMaxLength);

        } catch (Exception e) {
            logger.error("Failed to compute output schema", e);
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute output schema: %s",
                    ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        // A fatal added to status.rules for a selected invalid rule makes the status invalid here,
        // so schema checks are skipped.
        if (status.isInvalid()) {
            fixupStatusOutputInvalid(status);
            return status;
        } else {
            checkOutputSchema(status, params, lowerCaseColumnsNames);
        }

        // Whether to compute a plan is decided by the inherited needToComputeExecutionPlan from
        // the engine, status and request.
        if (needToComputeExecutionPlan(selectedEngine, status, request)) {
            boolean executionPlanFailed = false;
            String executionPlanErrMsg = null;
            try {
                status.executionPlan = getExecutionPlan(authCtx, inputDS, selectedEngine, status.sql, params.engineParams);
            } catch (ExecutionPlanService.HiveTableNotFound e) {
                logger.error("Failed to compute execution plan", e);
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                        "Failed to compute execution plan, table not found in Hive metastore %s", ExceptionUtils.getMessageWithCauses(e));

            } catch (Exception e) {
                logger.error("Failed to compute execution plan", e);
                logger.info("Query:\n" + status.sql);
                // Only the top-level exception message is kept for the investigation, while the
                // fatal below includes the whole cause chain.
                executionPlanFailed = true;
                executionPlanErrMsg = e.getMessage();
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan: %s",
                        ExceptionUtils.getMessageWithCauses(e));
            }

            if (executionPlanFailed) {
                // Failures while investigating are only logged so they cannot replace the plan
                // failure already recorded.
                try {
                    investigateExecutionPlanFailure(status, init, executionPlanErrMsg, authCtx);
                } catch (Exception e) {
                    logger.error("Failed to determe error cause", e);
                }
            }
        }

        // The deferred SQL error is reported only when nothing else is fatal, so a more specific
        // fatal is not joined by this generic one.
        if (init.error != null && !status.isInvalid()) {
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Unknown error: %s", init.error);
        }

        // Catch-all: ensure an invalid status carries a fatal output message
        fixupStatusOutputInvalid(status);

        return status;
    }

    /**
     * Public fast entry point: a fresh initializer is used and SQL generation failures are
     * reported into the status.
     */
    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        return fastStatusIgnorePartitions(new StatusInitializer(), true, authCtx);
    }

    /**
     * Covers a status made invalid only by top-level or rules messages: output then gains a
     * generic fatal so it always carries one when the status is invalid.
     */
    private void fixupStatusOutputInvalid( VisualSQLRecipeStatus status) {
        if (status.isInvalid() && !status.output.anyFatal()) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Failed to validate all recipe steps");
        }
    }

    /**
     * Probes every selectable, query-based engine by generating SQL with its own dialect; the SQL
     * is discarded, and only a failure matters, which marks that engine with an error status.
     */
    private void makeRecipeSpecificEnginesStatus(AuthCtx authCtx,
                                                 StatusInitializer init,
                                                 ExtractFailedRowsRecipeStatus status,
                                                 ExtractFailedRowsRecipePayloadParams params) throws Exception {
        logger.infoV("Computing engine status for extract failed rows recipe");

        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine: status.getEngines()) {
            if (engine.isSelectable && engine.queryBased) {
                try {
                    SQLDialect dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
                    service.generateSQLIgnorePartitions(dialect, status.params, init.inputDS, init.outputDS);
                }  catch (Exception e) {
                    // One engine type gets a "configuration is not supported" message; every other
                    // failing engine gets "cannot be translated to SQL".
                    if( engine.type.equals("DSS")) {
                        RecipeEngineStatus.setErrorStatus("Recipe configuration is not supported: " + ExceptionUtils.getMessageWithCauses(e), engine);
                    } else {
                        RecipeEngineStatus.setErrorStatus("Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e), engine);
                    }
                }
            }
        }
    }

    /**
     * Sets detailsSeverity and details on desc and, only for selected descriptors, adds a warning
     * or fatal to stepStatus. With a null stepStatus it returns before touching desc. Example: a
     * selected INCOMPATIBLE_RULE gets WARNING plus a step warning; an unselected
     * INVALID_RULE_CONFIG gets ERROR severity and details but no step message.
     */
    private static void updateRuleColumnStatus(RecipeStatus.@Nullable StepStatus stepStatus,
                                               ExtractFailedRowsRecipePayloadParams.UIColumnRuleDesc desc,
                                               ExtractFailedRowsSchemaGenerator.RuleValidityType ruleValidityType,
                                               String invalidRuleMessage) {

        if (stepStatus == null) {
            return;
        }
        ExtractFailedRowsRecipePayloadParams.DETAILS_SEVERITY severity  = switch (ruleValidityType) {
            case WHOLE_DATASET_RULE_COMPUTATION_SCOPE,
                 INCOMPATIBLE_RULE-> {
                yield ExtractFailedRowsRecipePayloadParams.DETAILS_SEVERITY.WARNING;
            }
            case RULE_NOT_SUPPORTED_BY_SELECTED_ENGINE,
                 INVALID_RULE_CONFIG -> {
                yield ExtractFailedRowsRecipePayloadParams.DETAILS_SEVERITY.ERROR;
            }
            case VALID -> {
                // only a selected column of a disabled rule gets an info notice
                yield desc.isSelected && desc.isUnderlyingRuleDisabled? ExtractFailedRowsRecipePayloadParams.DETAILS_SEVERITY.INFO: null;
            }
        };
        desc.detailsSeverity = severity;

        // Details are set whether or not the descriptor is selected; a VALID rule gets a text only
        // when it is selected and disabled.
        String details = switch (ruleValidityType) {
            case WHOLE_DATASET_RULE_COMPUTATION_SCOPE-> "Rule computation scope is the whole partitioned dataset";
            case INCOMPATIBLE_RULE -> "Rule type is incompatible with row-level extraction. See <a href=\"https://docs.example/dss/latest/other_recipes/extract-failed-rows.html#supported-data-quality-rules\" target=\"_blank\">supported rules</a>.";
            case RULE_NOT_SUPPORTED_BY_SELECTED_ENGINE -> "Rule is not supported by selected engine";
            case INVALID_RULE_CONFIG -> "Rule configuration is invalid: " + invalidRuleMessage;
            case VALID ->
                desc.isSelected && desc.isUnderlyingRuleDisabled? "Rule will produce a column with EMPTY values because the rule is disabled" : null;
        };
        desc.details = details;

        if (desc.isSelected) {
            String selectedMessage =  switch (ruleValidityType) {
                case WHOLE_DATASET_RULE_COMPUTATION_SCOPE-> "Computation scope of " + desc.buildNameForDetails(false, true) +
                        " is the whole partitioned dataset";
                case INCOMPATIBLE_RULE -> "Type of " + desc.buildNameForDetails(false, true) +
                        " is incompatible with row-level extraction";
                case RULE_NOT_SUPPORTED_BY_SELECTED_ENGINE -> desc.buildNameForDetails(true, true) +
                        " is  not supported by selected engine";
                case INVALID_RULE_CONFIG -> "Configuration of " + desc.buildNameForDetails(false, true) +
                        " is invalid: " + invalidRuleMessage;
                case VALID-> null;
            };

            // For VALID the message is null, and severity is INFO or null, so neither branch below
            // adds a message.
            String message = selectedMessage;

            if (desc.detailsSeverity == ExtractFailedRowsRecipePayloadParams.DETAILS_SEVERITY.WARNING) {
                stepStatus.withWarning(RecipeCodes.WARN_RECIPE_EXTRACT_FAILED_ROWS_INCOMPATIBLE_RULE_SELECTED, message);
            } else if (desc.detailsSeverity == ExtractFailedRowsRecipePayloadParams.DETAILS_SEVERITY.ERROR) {
                // A fatal in the rules step makes the whole status invalid through
                // gatherAllMessages, which stops getFullStatus_NT before schema checks.
                stepStatus.withFatal(RecipeCodes.ERR_RECIPE_EXTRACT_FAILED_ROWS_INVALID_RULE_SELECTED, message);
            }
        }
    }

    /**
     * Only warns: an empty output is allowed, and noneMatch is also true for an empty list.
     */
    private void updateRulesStepStatus(RecipeStatus.StepStatus stepStatus,
                                       List<ExtractFailedRowsRecipePayloadParams.UIColumnRuleDesc> consolidatedColumnRules) {

        if (consolidatedColumnRules.stream().noneMatch(desc -> desc.isSelected)) {
            stepStatus.withWarning(RecipeCodes.WARN_RECIPE_EXTRACT_FAILED_ROWS_NO_RULES_SELECTED,
                    "The output dataset will be empty");
        }
    }

    /**
     * Consolidates the column selection from the recipe parameters with the rules of the dataset rule set, one
     * descriptor per outcome column (a rule may generate several outcome columns), or one per rule without outcome column.
     *
     * Rule statuses are only updated when a step status is provided (not NULL).
     * */
    public static List<ExtractFailedRowsRecipePayloadParams.UIColumnRuleDesc> consolidateColumnRules(ExtractFailedRowsRecipePayloadParams params,
                                                                                                     Dataset dataset,
                                                                                                     Integer identifierMaxLength,
                                                                                                     RecipeStatus.@Nullable StepStatus stepStatus,
                                                                                                     boolean isSql) {
        // 1. Compilation of existing rules into outcome columns
        List<DataQualityRule> datasetRules = dataset.getModel().getDataQualityRuleSet().getRules();
        // Validity is computed for every dataset rule; isSql is passed along and can change which
        // rules count as supported.
        ExtractFailedRowsSchemaGenerator.RulesValidityDetails rulesValidityDetails = ExtractFailedRowsSchemaGenerator.getRulesValidityDetails(datasetRules, dataset, isSql);

        List<DataQualityRule> supportedRules = ExtractFailedRowsSchemaGenerator.getSupportedRules(datasetRules);
        // Only rules that are both supported and whose validity type is marked isSupported get
        // outcome columns; the others appear later as descriptors without one.
        List<DataQualityRule> supportedValidRules = supportedRules.stream().filter(supportedRule -> rulesValidityDetails.getRuleValidityType(supportedRule.getId()).isSupported).toList();

        ExtractFailedRowsSchemaGenerator.OutcomeColumnsDetails outcomeColumnsDetails =
                ExtractFailedRowsSchemaGenerator.generateOutcomeColumnDetails(identifierMaxLength, new Schema(dataset.getSchema()), supportedValidRules, colName -> true);

        // Keys are (ruleId, ruleColumn) pairs; Collectors.toMap throws IllegalStateException if
        // params.columnRules holds the same pair twice.
        Map<ExtractFailedRowsSchemaGenerator.OutcomeColumnKey, ExtractFailedRowsRecipePayloadParams.ColumnRuleDesc>
                existingColumnRulesByOutcomeColumnKey = params.columnRules.stream().collect(Collectors.toMap(
                        desc -> new ExtractFailedRowsSchemaGenerator.OutcomeColumnKey(desc.ruleId, desc.ruleColumn),
                        Function.identity()));

        // Groups outcome column keys by rule id, so each rule can then emit one descriptor per
        // outcome column.
        Map<String, List<ExtractFailedRowsSchemaGenerator.OutcomeColumnKey>> outcomeColumnKeysByRuleId = new HashMap<>();
        outcomeColumnsDetails.outcomeColumns.forEach((outcomeColumnKey, outcomeColumnName) -> {
            String outcomeRuleId = outcomeColumnKey.ruleId;
            outcomeColumnKeysByRuleId
                    .computeIfAbsent(outcomeRuleId, x -> new ArrayList<>())
                    .add(outcomeColumnKey);
        });

        List<ExtractFailedRowsRecipePayloadParams.UIColumnRuleDesc> consolidatedColumnRules = new ArrayList<>();

        // 2. Conversion to flat uiColumnRuleDescs
        for (DataQualityRule rule : datasetRules) {
            String ruleId = rule.getId();
            List<ExtractFailedRowsSchemaGenerator.OutcomeColumnKey> outcomeColumnKeys = outcomeColumnKeysByRuleId.get(ruleId);

            ExtractFailedRowsSchemaGenerator.RuleValidityType ruleValidityType = rulesValidityDetails.getRuleValidityType(ruleId);
            // Null when the rule has no validation error; it is then used only for
            // INVALID_RULE_CONFIG messages.
            String invalidRuleMessage = Optional.ofNullable(rulesValidityDetails.getRuleValidationError(ruleId)).map(Throwable::getMessage).orElse(null);

            if (outcomeColumnKeys == null || outcomeColumnKeys.isEmpty()) {
                // rule has no outcome column: register it unselected for UI
                ExtractFailedRowsRecipePayloadParams.UIColumnRuleDesc uiDesc = new ExtractFailedRowsRecipePayloadParams.UIColumnRuleDesc();
                uiDesc.ruleId = ruleId;
                uiDesc.ruleDisplayedName = rule.getDisplayName();
                uiDesc.ruleColumn = null;
                uiDesc.outcomeColumn = null;
                uiDesc.isSelected = false;
                uiDesc.isSupported = ruleValidityType.isSupported;
                uiDesc.isUnderlyingRuleDisabled = !rule.enabled;
                updateRuleColumnStatus(stepStatus, uiDesc, ruleValidityType, invalidRuleMessage);
                consolidatedColumnRules.add(uiDesc);

            } else {
                for (ExtractFailedRowsSchemaGenerator.OutcomeColumnKey outcomeColumnKey : outcomeColumnKeys) {
                    ExtractFailedRowsRecipePayloadParams.UIColumnRuleDesc uiDesc = new ExtractFailedRowsRecipePayloadParams.UIColumnRuleDesc();
                    uiDesc.ruleId = ruleId;
                    uiDesc.ruleDisplayedName = rule.getDisplayName();
                    uiDesc.ruleColumn = outcomeColumnKey.ruleColumn;
                    uiDesc.outcomeColumn = outcomeColumnsDetails.outcomeColumns.get(outcomeColumnKey);
                    // Without explicit selection, every outcome column is selected. With it, only
                    // columns whose saved descriptor has isSelected are selected. Example: a newly
                    // added rule column with no saved entry defaults to false.
                    uiDesc.isSelected = !params.explicitColumnSelection ||
                            Optional.ofNullable(existingColumnRulesByOutcomeColumnKey.get(outcomeColumnKey))
                                    .map(desc -> desc.isSelected).orElse(false);
                    uiDesc.isSupported = ruleValidityType.isSupported;
                    uiDesc.isUnderlyingRuleDisabled = !rule.enabled;
                    updateRuleColumnStatus(stepStatus, uiDesc, ruleValidityType, invalidRuleMessage);
                    consolidatedColumnRules.add(uiDesc);
                }
            }
        }

        return consolidatedColumnRules;
    }

    /**
     * Applies name overrides to a schema built from the pre-override schema, lowercasing overrides
     * when required, then reports case-insensitive duplicates and an empty schema as fatals; any
     * exception becomes a fatal too.
     */
    private void checkOutputSchema(ExtractFailedRowsRecipeStatus status,
                                   ExtractFailedRowsRecipePayloadParams params,
                                   boolean lowerCaseColumnsNames) {
        try {
            if (status.outputSchemaBeforeOverride != null) {
                status.outputSchema = new Schema(status.outputSchemaBeforeOverride);

                if (params.outputColumnNameOverrides != null) {
                    HashSet<String> usedNames = new HashSet<>();
                    for (SchemaColumn sc : status.outputSchema.columns) {
                        String colName = sc.getName();
                        // The override map is keyed by the column's name before overriding.
                        String overrideName = params.outputColumnNameOverrides.get(sc.getName());
                        if (StringUtils.isNotBlank(overrideName)) {
                            colName = overrideName;
                            if (lowerCaseColumnsNames) {
                                overrideName = overrideName.toLowerCase();
                            }
                            sc.setName(overrideName);
                        }

                        // Duplicates are compared in lower case whatever lowerCaseColumnsNames
                        // says. Example: an override "Id" beside an existing column "id" yields
                        // "Duplicate name: 'id'".
                        colName = colName.toLowerCase();

                        if (StringUtils.isNotBlank(colName) && usedNames.contains(colName)) {
                            status.output.withFatalV(RecipeCodes.ERR_RECIPE_EXTRACT_FAILED_ROWS_DUPLICATE_OUTPUT,
                                    "Duplicate name: '" + colName + "'");
                        }

                        // Every repeat after the first occurrence adds its own fatal, so three
                        // equal names give two messages.
                        usedNames.add(colName);
                    }
                }

                // Checked even when there are no overrides, for instance when no rule column was
                // selected and the schema has no columns.
                if (status.outputSchema.columns.isEmpty()) {
                    status.output.withFatalV(RecipeCodes.ERR_RECIPE_EMPTY_OUTPUT_SCHEMA,
                            "Empty output schema");
                }
            }

        } catch (Exception e) {
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                    "Error computing schema: %s", ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Best effort reporting of the cause of an execution plan failure.
     */
    private void investigateExecutionPlanFailure(ExtractFailedRowsRecipeStatus status,
                                                 StatusInitializer init,
                                                 String executionPlanErrMsg,
                                                 AuthCtx authCtx) {
        // For Hive the raw plan error is added as ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED;
        // for other engines it is added as ERR_RECIPE_VALIDATION_FAILED. Either way it sits
        // alongside the fatal already added by getFullStatus_NT.
        if ( status.getSelectedSQLBasedEngine().type.equals("HIVE")) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, executionPlanErrMsg);
            return;
        }
        boolean errorOriginFound = false;

        if (!errorOriginFound) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
        }
    }

    /**
     * A single static logger is shared by all instances and by the static helpers above.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.dataquality.status");

}
