/*
 * Computes the validation status of a window recipe. It loads the recipe's params and checks
 * windows, aggregations, filters, computed columns and the output schema. It then picks an
 * execution engine and, for query-based engines, generates SQL. The fast path fills a
 * StatusInitializer with the datasets, dialect and SQL-generation error, and later steps read from
 * it. The full status runs the fast path inside a read transaction, then re-checks filters against
 * the computed output schema and may request an execution plan. If that plan fails, pieces of the
 * query are explained one at a time so that the error lands on the step that caused it.
 */
package com.daltetra.dip.dataflow.exec.window;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.WindowRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WindowRecipeStatusComputer extends VisualSQLRecipeStatusComputer {
    /**
     * Injected by Spring; loads params, generates SQL and derives the output schema for this
     * computer.
     */
    @Autowired
    private WindowRecipeService service;

    /**
     * Holds one StepStatus per recipe step; a step field stays null until that step is actually
     * checked, so every reader must tolerate null steps.
     */
    public static class WindowRecipeStatus extends VisualSQLRecipeStatus {
        RecipeStatus.StepStatus inputs;
        RecipeStatus.StepStatus preFilter;
        RecipeStatus.StepStatus computedColumns;
        RecipeStatus.StepStatus windows;
        RecipeStatus.StepStatus values;
        RecipeStatus.StepStatus customValues;
        RecipeStatus.StepStatus postFilter;
        /**
         * Set to true by checkWindowsAndAggregations when ordered aggregations are present;
         * nothing in this class resets it to false.
         */
        boolean aggregationsRequireOrder;
        WindowRecipePayloadParams params;

        /**
         * Builds a fresh collection on each call: top-level messages first, then output, then each
         * step that was created, skipping null ones.
         */
        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(this.topLevelMessages);
            if (output != null) ret.mergeFrom(output);
            if (inputs != null) ret.mergeFrom(inputs);
            if (preFilter != null) ret.mergeFrom(preFilter);
            if (computedColumns != null) ret.mergeFrom(computedColumns);
            if (windows != null) ret.mergeFrom(windows);
            if (values != null) ret.mergeFrom(values);
            if (customValues != null) ret.mergeFrom(customValues);
            if (postFilter != null) ret.mergeFrom(postFilter);
            return ret;
        }

        /**
         * Overrides the parent so that fatals in any step count, not only output; it re-merges
         * every message on each call, so it sees messages added since the previous call.
         */
        @Override
        public boolean isInvalid() {
            return gatherAllMessages().anyFatal();
        }
    }

    // Helper struct used for communicating bits of temporary status between sub-functions
    private static class StatusInitializer {
        /**
         * Set in getEngineIndependentBaseStatus; stays null if an exception is thrown before the
         * dataset lookup.
         */
        public Dataset inputDS;
        public Dataset outputDS;
        /**
         * Assigned only when the selected engine is query-based and getDialect succeeds; otherwise
         * null, and null is then passed on to the filter and computed-column checks.
         */
        public SQLDialect dialect;
        public JobActivity activity;
        /**
         * Message of a failed SQL generation; getFullStatus_NT turns it into an output fatal only
         * when nothing else is fatal.
         */
        public String error;
    }

    /**
     * Only stores the recipe and payload through the parent; nothing is parsed until a status
     * method runs.
     */
    public WindowRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    /**
     * Uses a fresh initializer and asks for SQL-generation errors to be reported as fatals; unlike
     * the _NT methods, it opens no transaction here.
     */
    @Override
    public WindowRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        return fastStatusIgnorePartitions(new StatusInitializer(), true, authCtx);
    }

    /**
     * Runs the checks that do not depend on an engine. Any exception while loading params,
     * resolving datasets or checking compliance becomes a single output fatal and returns early;
     * status.params is then set only if loadParams itself returned.
     */
    private WindowRecipeStatus getEngineIndependentBaseStatus(AuthCtx authCtx, StatusInitializer init) {
        WindowRecipeStatus status = new WindowRecipeStatus();
        WindowRecipePayloadParams params;

        try {
            // The activity wraps the sample subgraph of this recipe, and its subgraph supplies the
            // single source and single target datasets used below.
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));

            params = service.loadParams(payload, recipe);
            assert(params != null);
            status.params = params;
            // Copies engineParams onto the status so that engine selection and execution-plan
            // calls can read them from the status.
            status.engineParams = params.engineParams;

            // Lookup failures for either dataset are caught below and turned into an output fatal.
            init.inputDS = init.activity.getSubgraph().getSingleSourceDataset().getMandatoryUnsafe(datasetsDAO);
            init.outputDS = init.activity.getSubgraph().getSingleTargetDataset().getMandatoryUnsafe(datasetsDAO);

            // Safeguard if input/output change
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);

            recipesValidationService.checkTargetsAreWritable(init.activity);
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        // The windows and aggregations are checked against the input schema extended with the
        // computed columns.
        checkWindowsAndAggregations(status, params, init.inputDS.getSchema());

        // Called with lowercase=false because no engine is chosen yet; getFullStatus_NT calls it
        // again with the selected engine's lowercase rule.
        checkOutputSchema(status, params, false);

        return status;
    }

    /**
     * Flow: base checks, first engine selection, then a second selection after unusable engines
     * are marked, then SQL generation, then the filter and computed-column checks. When
     * reportUnknownErrorsToStatus is false, a SQL-generation failure is only kept in init.error,
     * so getFullStatus_NT can first look for a more specific cause. Returns early when params
     * could not be loaded.
     */
    public WindowRecipeStatus fastStatusIgnorePartitions(StatusInitializer init, boolean reportUnknownErrorsToStatus, AuthCtx authCtx) {
        WindowRecipeStatus status = getEngineIndependentBaseStatus(authCtx, init);
        WindowRecipePayloadParams params = status.params;
        if (params == null) return status;
        // The engine preference is resolved from the project, the recipe type and the recipe's own
        // preferences, and is reused by both selectEngine calls.
        RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, params.enginesPreferences);

        try {
            performBasicStructureChecks(status, authCtx);
            visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);
            visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);

            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Compute windows in-database, then streaming of rows");
        } catch (Exception e) {
            logger.error("Failed to init engine", e);
            // Adds the generic fatal only if no fatal is already recorded, so an earlier specific
            // error is not doubled by a vague one.
            if (!status.isInvalid()) {
                status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
            }
        }

        if (!status.isInvalid()) {
            try {
                // Marks engines that cannot run this configuration as errored, then selects again
                // so that the choice skips them; if nothing remains selectable, the fatal below
                // ends validation.
                makeRecipeSpecificEnginesStatus(authCtx, init, status, params);
                visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
                visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Compute windows in-database, then streaming of rows");
                if (status.selectedEngine == null) {
                    if (!status.isInvalid()) {
                        status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "No engine selected");
                    }
                    return status;
                }
            } catch (Exception e) {
                logger.error("Failed to init engine", e);
                status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                return status;
            }

            // Only query-based engines get a dialect and SQL here; for other engines init.dialect
            // stays null and status.sql is not set by this method.
            if (status.getSelectedSQLBasedEngine().queryBased) {
                try {
                    init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());
                    status.sql = service.generateSQLIgnorePartitions(init.dialect, params, init.inputDS, init.outputDS, true);
                } catch (Exception e) {
                    logger.info("Failed to generate SQL", e);
                    // getMessage can be null, so toString is the fallback and the error text is
                    // never null once set.
                    init.error = e.getMessage() != null ? e.getMessage() : e.toString();
                    if (reportUnknownErrorsToStatus) {
                        status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        }

        // Here the pre-filter is checked only when enabled; getFullStatus_NT also checks it when
        // only distinct is set.
        if (!status.isInvalid() && params.preFilter != null && params.preFilter.enabled) {
            status.preFilter = new RecipeStatus.StepStatus();
            visualRecipesService.checkFilter(params.preFilter, init.inputDS, init.dialect, status.preFilter, false);
        }

        if (!status.isInvalid() && params.computedColumns != null && !params.computedColumns.isEmpty()) {
            status.computedColumns = new RecipeStatus.StepStatus();
            // Computed columns are validated with the selected engine's lowercase rule and dialect
            // against the raw input schema.
            boolean mustLowercaseColumns = visualRecipesService.mustLowerCaseColumnsNames(params, status.getSelectedSQLBasedEngine());
            visualRecipesService.checkComputedColumns(params.computedColumns, init.inputDS.getSchema(), status.getSelectedSQLBasedEngine(), init.dialect, mustLowercaseColumns, status.computedColumns);
        }


        // The post-filter is checked with no dataset, since the output schema is not computed at
        // this stage, and unlike the two checks above it runs even when the status is already
        // invalid.
        if (params.postFilter != null && params.postFilter.enabled) {
            status.postFilter = new RecipeStatus.StepStatus();
            visualRecipesService.checkFilter(params.postFilter, null, init.dialect, status.postFilter, false);
        }
        return status;
    }

    /**
     * Makes sure an invalid status also carries a fatal on the output step, so a step-only fatal
     * (for example a bad custom aggregation) still shows a failure on output.
     */
    private void fixupStatusOutputInvalid(VisualSQLRecipeStatus status) {
        if (status.isInvalid() && !status.output.anyFatal()) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Failed to validate all recipe steps");
        }
    }

    /**
     * Generates partition-aware SQL even when validation failed, so a conversion can proceed;
     * exceptions from generateSQL propagate to the caller, and try-with-resources closes the read
     * transaction either way.
     */
    @Override
    public WindowRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        StatusInitializer init = new StatusInitializer();
        try (Transaction t = transactionService.beginRead()) {
            WindowRecipeStatus status = fastStatusIgnorePartitions(init, true, authCtx);
            if (status.isInvalid()) {
                logger.warn("Recipe status is invalid. Try to generate query anyway:");
            }
            // Relies on init.activity and init.dialect filled by the fast path; the dialect is
            // null when the selected engine is not query-based.
            status.sql = service.generateSQL(init.activity, init.dialect, status.params, true);
            return status;
        }
    }

    /**
     * Only the fast path runs inside the read transaction. The rest adds filter checks against the
     * computed output schema, renames and checks output columns, and may explain the query.
     * Failures go to specific steps where possible, and init.error is reported last only when
     * nothing more specific was found.
     */
    @Override
    public WindowRecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) {
        StatusInitializer init = new StatusInitializer();
        WindowRecipeStatus status;

        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, false, authCtx);
            fixupStatusOutputInvalid(status);
        }

        // An invalid fast status is returned as is; fixupStatusOutputInvalid has already put a
        // fatal on output.
        if (status.isInvalid()) return status;

        WindowRecipePayloadParams params = status.params;
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();

        if (selectedEngine == null) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "No available engine can run this recipe");
            return status;
        }

        // A null request keeps the default plan mode; only an explicit exactPlan=false switches to
        // the simplified explain plan.
        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request = JSON.parse(requestData, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);
        if (request != null && !request.exactPlan) {
            visualRecipesService.enableSimplifiedExplainPlan(status.getSelectedSQLBasedEngine(), params);
        }

        // Validation steps

        Dataset inputDS = init.inputDS;
        SQLDialect dialect = init.dialect;

        String preFilterSQLExpression = null; // This is used later (if output SQL analysis fails) to check whether it is the root cause of the error
        // Checked when either enabled or distinct is set; the returned SQL expression is kept for
        // isolating the pre-filter if the full query later fails.
        if (params.preFilter != null && (params.preFilter.enabled || params.preFilter.distinct)) {
            status.preFilter = new RecipeStatus.StepStatus();
            preFilterSQLExpression = visualRecipesService.checkFilter(params.preFilter, inputDS, dialect, status.preFilter, selectedEngine.queryBased);
        }

        boolean lowerCaseColumnsNames;
        try {
            // The output schema is derived from the input dataset, params, the lowercase rule and
            // the dialect; a failure here ends validation with an output fatal.
            lowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
            status.outputSchemaBeforeOverride = service.getOutputSchemaBeforeOverride(inputDS, params, lowerCaseColumnsNames, dialect);
        } catch (Exception e) {
            logger.error("Failed to compute output schema", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute output schema: " + ExceptionUtils.getMessageWithCauses(e));
            return status;
        }


        String postFilterSQLExpression = null;
        // The post-filter applies to rows after windowing, so it is checked against a dataset
        // carrying only the computed output schema, before renames.
        if (status.outputSchemaBeforeOverride != null) {
            if (params.postFilter != null && (params.postFilter.enabled || params.postFilter.distinct)) {
                status.postFilter = new RecipeStatus.StepStatus();
                postFilterSQLExpression = visualRecipesService.checkFilter(params.postFilter, new Dataset().withSchema(status.outputSchemaBeforeOverride), dialect, status.postFilter, selectedEngine.queryBased);
            }
        }

        // Re-run with the selected engine's lowercase rule, this time with
        // outputSchemaBeforeOverride available, so the renamed outputSchema and its duplicate
        // checks are produced.
        checkOutputSchema(status, params, lowerCaseColumnsNames);

        if (needToComputeExecutionPlan(selectedEngine, status, request)) {
            boolean executionPlanFailed = false;
            String executionPlanErrMsg = null;
            try {
                status.executionPlan = getExecutionPlan(authCtx, inputDS, selectedEngine, status.sql, params.engineParams);
            } catch (ExecutionPlanService.HiveTableNotFound e) {
                logger.error("Failed to compute execution plan", e);
                status.output.withWarning(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED,
                        "Table not found in Hive global metastore. " + ExceptionUtils.getMessageWithCauses(e));
                // 'executionPlanFailed' is false on purpose
            } catch (Exception e) {
                // Other failures add a warning and keep the message; the investigation below may
                // then add a fatal on the step it blames.
                logger.error("Failed to compute execution plan", e);
                logger.info("Query:\n" + status.sql);
                executionPlanFailed = true;
                executionPlanErrMsg = e.getMessage();
                status.output.withWarning(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
            }

            if (executionPlanFailed) {
                try {
                    // This analysis only runs when the SQL has already failed
                    investigateExecutionPlanFailure(status, init, executionPlanErrMsg, authCtx, preFilterSQLExpression, postFilterSQLExpression);
                } catch (Exception e) {
                    logger.error("Failed to determe error cause", e);
                    // Ignore: we already report the original error
                }
            }
        }

        // Engines that are not query-based cannot run custom aggregations. status.customValues is
        // non-null only when checkWindowsAndAggregations met a value with no column, so the fatal
        // is added only in that case.
        if (!selectedEngine.queryBased && params.values != null && params.values.size() > 0) {
            if (status.customValues != null) { // Only when custom aggregations are defined
                status.customValues.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_CUSTOM_AGGR, "The selected engine cannot handle custom aggregations").withPos(0, 0));
            }
        }

        // Replaces the output step with a fresh one holding only this error, which drops any
        // warnings already on output, such as execution-plan warnings.
        if (init.error != null && !status.isInvalid()) {
            // We could not generate the query. But all other parts are valid.
            // We treat it as an unknown error.
            status.output = new RecipeStatus.StepStatus();
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, init.error);
        }

        fixupStatusOutputInvalid(status);

        return status;
    }


    /**
     * Marks each selectable engine that cannot run this configuration, recording at most one error
     * per engine thanks to the continue after each setErrorStatus. DISTINCT support is checked
     * before SQL support. Query-based engines are tested by actually generating SQL in their own
     * dialect; the error wording differs for the engine typed "DSS".
     */
    private void makeRecipeSpecificEnginesStatus(AuthCtx authCtx, StatusInitializer init, WindowRecipeStatus status, WindowRecipePayloadParams params) throws Exception {
        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine : status.getEngines()) {
            if (!engine.isSelectable) continue;

            if (!engine.canDistinctSelect) {
                if (params.preFilter != null && params.preFilter.distinct) {
                    RecipeEngineStatus.setErrorStatus("Cannot use DISTINCT in pre-filter", engine);
                    continue;
                }
                if (params.postFilter != null && params.postFilter.distinct) {
                    RecipeEngineStatus.setErrorStatus("Cannot use DISTINCT in post-filter", engine);
                    continue;
                }
            }

            if (engine.queryBased) {
                if (!engine.canAnalyticalFunctions) {
                    RecipeEngineStatus.setErrorStatus("Recipe cannot be translated to SQL: window functions not available", engine);
                    continue;
                }
                try {
                    SQLDialect dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
                    service.generateSQLIgnorePartitions(dialect, status.params, init.inputDS, init.outputDS, false);
                } catch (Exception e) {
                    if (engine.type.equals("DSS")) {
                        RecipeEngineStatus.setErrorStatus("Recipe configuration is not supported: " + ExceptionUtils.getMessageWithCauses(e), engine);
                        continue;
                    } else {
                        RecipeEngineStatus.setErrorStatus("Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e), engine);
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Copies the pre-override schema and renames columns through outputColumnNameOverrides, keyed
     * by the original name; blank overrides are ignored. Duplicates are detected
     * case-insensitively whatever the lowercase flag, which only changes the name written.
     * Example: columns "A" and "b" with override A→"B" give "b" twice, so "Duplicate name: 'b'" is
     * fatal. Duplicates are checked only when the override map is non-null; an empty schema is
     * always fatal.
     */
    private void checkOutputSchema(WindowRecipeStatus status, WindowRecipePayloadParams params, boolean lowerCaseColumnsNames) {
        if (status.outputSchemaBeforeOverride != null) {
            status.outputSchema = new Schema(status.outputSchemaBeforeOverride);

            if (params.outputColumnNameOverrides != null) {
                HashSet<String> usedNames = new HashSet<>();
                for (SchemaColumn sc : status.outputSchema.columns) {
                    String colName = sc.getName();
                    String overrideName = params.outputColumnNameOverrides.get(sc.getName());

                    if (StringUtils.isNotBlank(overrideName)) {
                        colName = overrideName;
                        if (lowerCaseColumnsNames) {
                            overrideName = overrideName.toLowerCase();
                        }
                        sc.setName(overrideName);
                    }

                    colName = colName.toLowerCase();
                    // Blank names are never reported as duplicates, though they are still added to
                    // the set.
                    if (StringUtils.isNotBlank(colName) && usedNames.contains(colName)) {
                        status.output.withFatal(RecipeCodes.ERR_RECIPE_WINDOW_DUPLICATE_OUTPUT,"Duplicate name: '" + colName + "'");
                    }
                    usedNames.add(colName);
                }
            }

            if (status.outputSchema.columns.size() == 0) {
                status.output.withFatal(RecipeCodes.ERR_RECIPE_EMPTY_OUTPUT_SCHEMA, "Empty output schema");
            }
        }
    }



    /**
     * Always creates the windows and values steps, so both are non-null afterwards.
     * params.computedColumns is iterated without a null check, so it must be non-null here. The
     * schema is deep-copied so that adding computed columns does not change the input dataset's
     * schema.
     */
    private void checkWindowsAndAggregations(WindowRecipeStatus status, WindowRecipePayloadParams params, Schema inputSchema) {
        status.windows = new RecipeStatus.StepStatus();
        status.values = new RecipeStatus.StepStatus();

        Schema inputSchemaWithComputed = (Schema) JSON.deepCopy(inputSchema);
        for (ComputedColumn computed : params.computedColumns) {
            inputSchemaWithComputed.addColumn(computed.name, Type.forName(computed.type));
        }

        // A recipe with no window is fatal, but the aggregation checks below still run.
        if (params.windows == null || params.windows.size() == 0) {
            status.windows.withFatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_WINDOWS, "No window defined.");
        } else {
            // Check the frame limits of each window
            for (WindowRecipePayloadParams.WindowDesc window : params.windows) {
                // Frame checks apply only to windows with limits enabled: a frame needs ordering,
                // and RANGE mode additionally needs exactly one order column that exists (computed
                // columns included) and is numeric or DATE.
                if (window.enableLimits) {
                    if (window.orders == null || window.orders.size() == 0) {
                        status.windows.withFatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_WINDOWS, "Window frame requires the window to be ordered");
                    } else if (window.windowLimitMode == WindowRecipePayloadParams.WindowLimitMode.RANGE) {
                        if (window.orders.size() != 1) {
                            status.windows.withFatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_WINDOWS, "Value range mode requires the windows to be ordered by exactly one column");
                        } else {
                            String orderColumnName = window.orders.get(0).column;
                            if (StringUtils.isBlank(orderColumnName)) {
                                status.windows.withFatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_WINDOWS, "Empty order columns");
                            } else {
                                SchemaColumn orderColumn = inputSchemaWithComputed.getColumn(orderColumnName);
                                if (orderColumn == null) {
                                    status.windows.withFatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_WINDOWS, "Column '" + orderColumnName + "' is not in input dataset schema.");
                                } else {
                                    if (!orderColumn.getType().isNumeric() && orderColumn.getType() != Type.DATE) {
                                        status.windows.withFatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_WINDOWS, "In value range mode, order column should be a number or a date. \nColumn '" + orderColumnName + "' is of type " + orderColumn.getType());
                                    }
                                }
                            }
                        }
                    }

                    // Example: precedingRows 3 and followingRows -5 sum to -2, so the frame would
                    // hold no row and is fatal; 0 and 0 sum to 0, which leaves the current row
                    // only and passes.
                    if ((window.windowLimitMode == WindowRecipePayloadParams.WindowLimitMode.ROWS) && window.limitPreceding && window.limitFollowing) {
                        if (window.precedingRows + window.followingRows < 0) { // +1 for current row
                            status.windows.withFatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_WINDOWS, "When limiting the window frame on both preceding rows and following rows, the limits must allow at least one row to be in the window");
                        }
                    }
                }
            }
        }

        // Ordered aggregations over an unordered window produce a warning, not a fatal.
        if (params.hasOrderedAggregations()) {
            status.aggregationsRequireOrder = true;
            if (params.hasUnorderedWindow()) {
                status.windows.withWarning(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_AGGR,"Selected aggregations require ordering but some windows are not ordered.");
            }
        }

        if (params.hasNonTrivialAggregation()) {
            try {
                // Called only to see whether the ntile setting parses; the result is discarded.
                params.getNtileValues();
            } catch (Exception e) {
                logger.error("Failed to parse Ntile values", e);
                status.values.withFatalV(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_AGGR, "Ntile values must be comma-separated positive integers: %s", ExceptionUtils.getMessageWithCauses(e));
            }

            if (params.values != null && params.values.size() > 0) {
                // Check custom aggregations
                Set<String> usedNames = new HashSet<>();

                // First pass: gathers the column names of values with any aggregation, so that a
                // custom name cannot reuse an output already produced by a column.
                for (WindowRecipePayloadParams.WindowValue val : params.values) {
                    if (val.column != null && val.hasAnyAggr(false)) {
                        usedNames.add(val.column);
                    }
                }
                // Custom values are those with no column. The name is added to the set after the
                // check, so the first use of a name passes and later ones fail. Example: column
                // "x" with an aggregation, then custom "x", "y", "y" flags positions 1 and 3. This
                // comparison is case-sensitive, unlike checkOutputSchema.
                for (int i = 0; i < params.values.size(); i++) {
                    WindowRecipePayloadParams.WindowValue val = params.values.get(i);
                    if (val.column == null) {
                        if (status.customValues == null) status.customValues = new RecipeStatus.StepStatus();
                        if (StringUtils.isBlank(val.customName)) {
                            status.customValues.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_CUSTOM_AGGR, "Empty name").withPos(i, 0));
                        } else if (usedNames.contains(val.customName)) {
                            status.customValues.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_CUSTOM_AGGR, "Duplicate name").withPos(i, 0));
                        }
                        usedNames.add(val.customName);
                    }
                }

                // Each value whose lead or lag offsets fail to parse adds its own fatal; the
                // parsed offsets are not kept.
                for (WindowRecipePayloadParams.WindowValue val : params.values) {
                    try {
                        if (val.lead) val.getLeadValues();
                        if (val.lag) val.getLagValues();
                    } catch (Exception e) {
                        logger.error("Failed to parse Lead/lad values", e);
                        status.values.withFatalV(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_AGGR, "Lead/Lag values must be comma-separated positive integers: %s", ExceptionUtils.getMessageWithCauses(e));
                    }
                }

                boolean minMaxOnString = false;
                // Warns at most once: the loop stops at the first min or max on a STRING column of
                // the extended schema.
                for (WindowRecipePayloadParams.WindowValue val : params.values) {
                    if (val.min || val.max) {
                        if (StringUtils.isNotBlank(val.column) && inputSchemaWithComputed.getColumn(val.column) != null
                                && inputSchemaWithComputed.getColumn(val.column).getType() == Type.STRING) {
                            minMaxOnString = true;
                            break;
                        }
                    }
                }
                if (minMaxOnString) {
                    status.values.withWarning(RecipeCodes.WARN_RECIPE_WINDOW_MIN_MAX, "Min/Max value on 'String' type uses alphabetical order");
                }
            }

        } else {
            // With no aggregation at all, the ntile, custom, lead/lag and min/max checks are all
            // skipped.
            status.values.withWarning(RecipeCodes.WARN_RECIPE_WINDOW_NO_AGGREGATION, "You specified no aggregation.");
        }
    }

    /**
     * Runs only after the full query failed to explain. On Hive the error is reported as is. On
     * other engines it explains, one at a time, each custom aggregation, then the pre-filter
     * alone, then the query without the post-filter, and blames any part that fails alone.
     * status.preFilter and status.postFilter are non-null whenever their expression arguments are,
     * since both are set together in getFullStatus_NT.
     */
    private void investigateExecutionPlanFailure(WindowRecipeStatus status, StatusInitializer init, String executionPlanErrMsg, AuthCtx authCtx, String preFilterSQLExpression, String postFilterSQLExpression) throws Exception {
        if (status.selectedEngine.type.equals("HIVE")) {
            // On Hive, report the original error as is
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
        } else {
            boolean errorOriginFound = false;
            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            // The resolved input table, with a Spark SQL fallback, serves as the FROM clause of
            // every probe query.
            SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(init.inputDS, init.dialect, status.params.engineParams);
            WindowRecipePayloadParams params = status.params;
            SQLDialect dialect = init.dialect;
            Dataset inputDS = init.inputDS;
            Dataset outputDS = init.outputDS;

            // Check custom aggregations
            if (params.values != null && params.values.size() > 0) {
                Schema inputSchema = init.inputDS.getSchema();
                // Custom aggregations are probed only when the input schema has columns.
                if (inputSchema != null && inputSchema.columns.size() > 0) {
                    for (int i = 0; i < params.values.size(); i++) {
                        WindowRecipePayloadParams.WindowValue value = params.values.get(i);
                        if (value.column == null) {
                            if (StringUtils.isBlank(value.customName)) {
                                status.customValues.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_CUSTOM_AGGR, "Empty name").withPos(i, 0));
                            } else if (StringUtils.isBlank(value.customExpr)) {
                                status.customValues.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_CUSTOM_AGGR, "Empty expression").withPos(i, 0));
                            } else {
                                String sql = null;
                                try {
                                    SelectQueryBuilder qb = new SelectQueryBuilder();
                                    // Builds a query that selects only this custom expression,
                                    // with "$window" bound to a new QueryAst.Window, from the
                                    // input table.
                                    qb.select(ef.expr(value.customExpr, "$window", new QueryAst.Window()));
                                    qb.from(table, null);
                                    sql = qb.toSQL(init.dialect);
                                    logger.info("Check custom aggregation " + value.customName);
                                    logger.info(sql);
                                    getExecutionPlan(authCtx, init.inputDS, status.getSelectedSQLBasedEngine(), sql, params.engineParams);
                                } catch (Exception e2) {
                                    logger.info("window value test failed:");
                                    logger.info(sql);
                                    // The database error is formatted for the dialect and pinned
                                    // to this value's index i.
                                    status.customValues.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_CUSTOM_AGGR, formatDatabaseErrorMsg(e2.getMessage(), dialect)).withPos(i, 0));
                                    errorOriginFound = true;
                                }
                            }
                        }
                    }
                }
            }

            // Check whether the prefilter alone fails
            if (preFilterSQLExpression != null) {
                // Probe SELECT … FROM input WHERE pre-filter; a failure is attached to the
                // pre-filter at position (1, 0).
                SelectQueryBuilder qb = new SelectQueryBuilder();
                qb.from(table, null);
                qb.where(ef.expr(preFilterSQLExpression));
                String sql = qb.toSQL(dialect);
                try {
                    getExecutionPlan(authCtx, inputDS, status.getSelectedSQLBasedEngine(), sql, params.engineParams);
                } catch (Exception e2) {
                    logger.error("Prefilter execution failed", e2);
                    logger.error(sql);
                    status.preFilter.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_FILTER, formatDatabaseErrorMsg(e2.getMessage(), dialect)).withPos(1, 0));
                    errorOriginFound = true;
                }
            }

            // If the query without the postfilter works, blame the postfilter
            if (postFilterSQLExpression != null) {
                try {
                    // Deep-copies the params so that the real params keep their post-filter. If
                    // the query without it explains, the original error is blamed on the
                    // post-filter; if the probe also fails, nothing is recorded.
                    WindowRecipePayloadParams params2 = JSON.deepCopy(params);
                    params2.postFilter = null;
                    String sql = service.generateSQLIgnorePartitions(dialect, params2, inputDS, outputDS, false);
                    getExecutionPlan(authCtx, inputDS, status.getSelectedSQLBasedEngine(), sql, params.engineParams);
                    status.postFilter.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_WINDOW_INVALID_FILTER, formatDatabaseErrorMsg(executionPlanErrMsg, dialect)).withPos(1, 0));
                    errorOriginFound = true;
                } catch (Exception ignored) {
                }
            }
            // When no probe isolates the cause, the original plan error becomes the output fatal.
            if (!errorOriginFound) {
                status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
            }
        }
    }

    /**
     * Static logger shared by all instances and used by every status path in this class.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.window.status");
}
