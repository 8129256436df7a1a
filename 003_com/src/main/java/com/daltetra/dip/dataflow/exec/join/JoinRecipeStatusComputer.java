/*
 * Validates a join recipe and gathers its errors and warnings into a status object with one block
 * per step (pre-filters, input computed columns, join, selected columns, post-join computed
 * columns, post-filter). fastStatusIgnorePartitions runs the cheap checks: it loads the payload,
 * checks and selects engines, gets the SQL dialect and generates SQL for the main output and for
 * any unmatched-rows outputs. It leaves that working state in a StatusInitializer, which
 * getFullStatus_NT and getStatusForConversion_NT read afterwards. getFullStatus_NT then runs the
 * deeper checks one after another and requests execution plans from the selected engine. When the
 * main plan fails, it replans smaller queries to find which step caused the failure.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnsStepStatus;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.Duplicate;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipeStatus;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeStatusUtils;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.Type;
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
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Predicate;

/**
 * Recipe and payload come from the superclass. Each status method builds a new JoinRecipeStatus
 * and StatusInitializer, so one call leaves no state behind for the next.
 */
public class JoinRecipeStatusComputer extends VisualSQLRecipeStatusComputer {

    /**
     * The payload may be the exact string "{}", in which case fastStatusIgnorePartitions loads the
     * payload stored for this recipe, if there is one.
     */
    public JoinRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    /**
     * Uses a throwaway StatusInitializer, so the helper, dialect and sources built during the
     * checks are dropped and only the status reaches the caller.
     */
    @Override
    public JoinRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        return fastStatusIgnorePartitions(new StatusInitializer(), authCtx);
    }

    /**
     * One instance per unmatched-rows output. sql is filled only when the recipe has outputs for
     * that role. executionPlan is filled only by getFullStatus_NT. schema is filled only when the
     * schema computer reports that output. Any field not filled stays null.
     */
    public static class UnmatchedOutputStatus {
        public String sql;
        public ExecutionPlanService.ExecutionPlan executionPlan;
        public Schema schema;
    }

    /**
     * join and selectedColumns always exist. preFilters, inputComputedColumns, computedColumns and
     * postFilter stay null until a check or a hash-join warning creates them.
     */
    public static class JoinRecipeStatus extends VisualSQLRecipeStatus implements JoinLikeRecipeStatus {

        /**
         * getFullStatus_NT checks post-join computed columns against this schema, not against
         * outputSchema.
         */
        public Schema outputSchemaWithoutComputedColumns;

        RecipeStatus.StepStatus preFilters;
        RecipeStatus.StepStatus inputComputedColumns;
        RecipeStatus.StepStatus join = new RecipeStatus.StepStatus();
        ColumnsStepStatus selectedColumns = new ColumnsStepStatus();
        ColumnsStepStatus computedColumns;
        RecipeStatus.StepStatus postFilter;

        UnmatchedOutputStatus leftUnmatchedStatus = new UnmatchedOutputStatus();
        UnmatchedOutputStatus rightUnmatchedStatus = new UnmatchedOutputStatus();

        /**
         * Set by fastStatusIgnorePartitions from the parsed payload. If loading fails before that
         * point it stays null and a fatal join message is already recorded.
         */
        JoinRecipePayloadParams params;

        /**
         * Builds a new collection on each call, merging top-level messages, the output block and
         * then each step block in recipe order.
         */
        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            ret.mergeFrom(output);
            ret.mergeFrom(preFilters);
            ret.mergeFrom(inputComputedColumns);
            ret.mergeFrom(join);
            ret.mergeFrom(selectedColumns);
            ret.mergeFrom(computedColumns);
            ret.mergeFrom(postFilter);
            return ret;
        }

        /**
         * Rebuilds the merged messages every time. getFullStatus_NT calls it between steps, so a
         * fatal from any block stops the later guarded checks.
         */
        @Override
        public boolean isInvalid() {
            return gatherAllMessages().anyFatal();
        }

        @Override
        public void setOutputSchema(Schema schema) {
            this.outputSchema = schema;
        }

        @Override
        public ColumnsStepStatus getSelectedColumns() {
            return selectedColumns;
        }

        /**
         * A JoinRecipeSchemaComputer is built from the activity and the given payload. It supplies
         * the main schema, each unmatched schema the computer reports, and the main schema without
         * computed columns.
         */
        @Override
        public void initOutputSchema(AuthCtx authCtx, JobActivity activity, String payload) throws Exception {
            JoinRecipeSchemaComputer schemaComputer = new JoinRecipeSchemaComputer(authCtx, activity);
            schemaComputer.setPayload(payload);

            setOutputSchema(schemaComputer.getSchema(JoinOutputRole.MAIN));
            if (schemaComputer.hasOutput(JoinOutputRole.UNMATCHED_ROWS_LEFT)) {
                leftUnmatchedStatus.schema = schemaComputer.getSchema(JoinOutputRole.UNMATCHED_ROWS_LEFT);
            }
            if (schemaComputer.hasOutput(JoinOutputRole.UNMATCHED_ROWS_RIGHT)) {
                rightUnmatchedStatus.schema = schemaComputer.getSchema(JoinOutputRole.UNMATCHED_ROWS_RIGHT);
            }
            this.outputSchemaWithoutComputedColumns = schemaComputer.getMainSchemaWithoutComputedColumns();
        }
    }

    /**
     * Filled step by step by fastStatusIgnorePartitions. If that method returns early, later
     * fields stay null. error holds a deferred SQL-generation message, which getFullStatus_NT
     * turns into a fatal only when nothing else failed.
     */
    private static class StatusInitializer {
        JoinRecipeHelper helper;
        List<Dataset> sources;
        SQLDialect dialect;
        public JobActivity activity;
        public String error;
    }

    @Override
    public JoinRecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) {
        // Used only for the output schema validation step below.
        JoinLikeStatusUtils joinLikeStatusUtils = new JoinLikeStatusUtils(authCtx, transactionService);

        StatusInitializer init = new StatusInitializer();

        JoinRecipeStatus status;
        // Only the fast status runs inside the read transaction. Everything after this block,
        // including plan requests and SQL regeneration, runs after it is closed.
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, authCtx);
        }
        // A failed fast status may have left the initializer partly empty, with a null helper,
        // dialect or sources, so none of the later steps can run.
        if (status.isInvalid()) return status;

        JoinRecipePayloadParams params = status.params;

        SQLDialect dialect = init.dialect;
        JoinRecipeHelper helper = init.helper;
        List<Dataset> sources = init.sources;
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();

        // Without a selected engine there is nothing to plan against, so the method returns with a
        // single output fatal.
        if (status.selectedEngine == null) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "No available engine can run this recipe");
            return status;
        }

        // True only when the payload asks for it and the engine lowercases names. For example, a
        // payload flag of true with an engine that keeps case gives false. Aliases must be set up
        // with this flag before any SQL below is generated.
        boolean lowerCaseColumnsNames = params.engineParams.lowerCaseSchemaIfEngineRequiresIt && status.getSelectedSQLBasedEngine().lowercasesColumnNames();
        helper.initAliases(params, lowerCaseColumnsNames);

        // Only a request that is present and has exactPlan false switches to the simplified
        // explain plan. A null request keeps the default.
        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request = JSON.parse(requestData, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);
        if (request != null && !request.exactPlan ) {
            visualRecipesService.enableSimplifiedExplainPlan(selectedEngine, params);
        }

        // Replaced by checkVirtualInputs with one entry per virtual input. If that check threw,
        // control goes to the outer catch, so the replay loop below never reads this empty list.
        List<String> preFilterSQLExpressions = new ArrayList<>(params.virtualInputs.size());
        String postFilterSQLExpression = null;

        // Any exception escaping the checks below ends up as one output fatal carrying the
        // exception's messages and causes.
        try {
            // Each step runs only while the status is still valid, so the first fatal skips the
            // rest. Hash-join warnings, plans and the column-name check run regardless.
            if (!status.isInvalid()) {
                preFilterSQLExpressions = checkVirtualInputs(init, status, helper);
            }

            if (!status.isInvalid()) {
                basicJoinsCheck(status, helper.datasetsMap);
            }

            if (!status.isInvalid()) {
                checkLargeOutput(status, helper);
            }

            if (!status.isInvalid()) {
                // A null dialect counts as case-sensitive for the schema validation.
                joinLikeStatusUtils.validateOutputSchema(status, params, dialect != null && dialect.hasCaseInsensitiveColumns(), payload, init.activity);
            }

            // The block is created only when post-join computed columns exist. Those columns are
            // checked against the schema without computed columns.
            if (!status.isInvalid() && (params.computedColumns != null && !params.computedColumns.isEmpty())) {
                status.computedColumns = new ColumnsStepStatus();
                boolean engineMustLowerColumnNames = visualRecipesService.mustLowerCaseColumnsNames(params,selectedEngine);
                visualRecipesService.checkComputedColumns(params.computedColumns, status.outputSchemaWithoutComputedColumns, selectedEngine, dialect, engineMustLowerColumnNames, status.computedColumns);
            }

            // An enabled post-filter is turned into a SQL expression against the full output
            // schema. Only the engine type "DSS" asks for a partial translation. A disabled filter
            // with distinct set still gets an empty block.
            if (!status.isInvalid() && params.postFilter != null) {
                if (params.postFilter.enabled) {
                    status.postFilter = new RecipeStatus.StepStatus();
                    boolean translateFully = !status.selectedEngine.type.equals("DSS");
                    postFilterSQLExpression = visualRecipesService.checkFilter(params.postFilter, new Dataset().withSchema(status.outputSchema), dialect, status.postFilter, translateFully);
                } else if (params.postFilter.distinct) {
                    status.postFilter = new RecipeStatus.StepStatus();
                }
            }

            // Runs even if earlier steps produced fatals, since it only adds warnings.
            addHashJoinCompatibilityWarnings(status, selectedEngine);

            /*
             * Now the hard part: SQL queries validation
             */
            boolean executionPlanFailed = false;
            // executionPlanErrMsg keeps the raw message of the main plan failure. The culprit
            // search below reuses it when it blames a step.
            String executionPlanErrMsg = null;
            boolean errorOriginFound = false;
            // Plans are requested only for SQL-based engines, and only when
            // needToComputeExecutionPlan agrees for this request.
            if (status.selectedEngine instanceof VisualSQLRecipesBaseService.SQLBasedEngineStatus) {
                if (needToComputeExecutionPlan((VisualSQLRecipesBaseService.SQLBasedEngineStatus) status.selectedEngine, status,request)) {
                    try {
                        status.executionPlan = getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(),
                            status.sql, params.engineParams);
                    } catch (ExecutionPlanService.HiveTableNotFound e) {
                        // A missing table is reported only as a warning. It does not set
                        // executionPlanFailed, so no culprit search follows.
                        logger.error("Failed to compute execution plan", e);
                        status.output.withWarning(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, "Table not found in Hive global metastore:" + ExceptionUtils.getMessageWithCauses(e));
                    } catch (Exception e) {
                        logger.error("Failed to compute execution plan", e);
                        logger.info("Query:\n" + status.sql);
                        executionPlanErrMsg = e.getMessage();
                        executionPlanFailed = true;
                        status.output.withWarning(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                    }

                    // Plan failures for the unmatched-rows queries are only logged and add no
                    // status message.
                    if (!recipe.getOutputsForRole(JoinOutputRole.UNMATCHED_ROWS_LEFT.name).isEmpty()) {
                        try {
                            status.leftUnmatchedStatus.executionPlan = getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(), status.leftUnmatchedStatus.sql, params.engineParams);
                        } catch (Exception e) {
                            logger.error("Failed to compute execution plan for left unmatched output", e);
                            logger.info("Query:\n" + status.leftUnmatchedStatus.sql);
                        }
                    }
                    if (!recipe.getOutputsForRole(JoinOutputRole.UNMATCHED_ROWS_RIGHT.name).isEmpty()) {
                        try {
                            status.rightUnmatchedStatus.executionPlan = getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(), status.rightUnmatchedStatus.sql, params.engineParams);
                        } catch (Exception e) {
                            logger.error("Failed to compute execution plan for right unmatched output", e);
                            logger.info("Query:\n" + status.rightUnmatchedStatus.sql);
                        }
                    }
                }
            }

            // Runs whatever the validity of the status, so name warnings always appear.
            checkForInvalidCharactersInSelectedColumns(status, params);

            // The SQL-generation error deferred by fastStatusIgnorePartitions becomes fatal only
            // when no other fatal explains the failure.
            if (init.error != null && !status.isInvalid()) {
                status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, init.error);
            }

            // For the engine type "HIVE", a failed main plan is fatal at once with the raw
            // message, and no culprit search is made. For other engines the search runs through
            // pre-filters, input computed columns, post-join computed columns and the post-filter,
            // each stage only if the earlier ones found nothing.
            if (executionPlanFailed && status.selectedEngine.type.equals("HIVE")) {
                status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
            } else if (executionPlanFailed) {
                ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
                /*
                 * Check all virtual inputs (check pre-filters, computed columns)
                 */
                logger.info("Check pre-filters");
                // Index i matches params.virtualInputs because checkVirtualInputs adds exactly one
                // entry per input, with null where there is no active filter. A non-null entry
                // only comes from the branch that creates status.preFilters. Every failing
                // pre-filter is flagged, not just the first.
                for (int i = 0; i < preFilterSQLExpressions.size(); i++) {
                    String filterSQLExpression = preFilterSQLExpressions.get(i);
                    if (filterSQLExpression != null) {
                        JoinRecipePayloadParams.InputDesc input = params.virtualInputs.get(i);
                        SelectQueryBuilder qb = new SelectQueryBuilder();
                        SQLUtils.SQLTable table = helper.sqlTablesMap.get(input.name);
                        qb.from(table, null);
                        qb.where(ef.expr(filterSQLExpression));

                        String sql = qb.toSQL(dialect);
                        try {
                            getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(), sql, params.engineParams);
                        } catch (Exception e) {
                            logger.error("Pre-filter " + i + " invalid", e);
                            // The position carries the input index in the first coordinate and 0
                            // in the second.
                            status.preFilters.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_FILTER, ExceptionUtils.getMessageWithCauses(e)).withPos(i, 0));
                            errorOriginFound = true;
                        }
                    }
                }

                // Input computed columns are searched only when no pre-filter was found to be at
                // fault.
                if (!errorOriginFound) {
                    errorOriginFound = explainVirtualInputsFailed(init, status, helper, authCtx);
                }

                /*
                 * Check post-join computed-columns
                 */
                if (params.computedColumns != null && !errorOriginFound) {
                    // Each post-join computed column is planned on its own, over a query with no
                    // filters.
                    errorOriginFound = explainPostJoinComputedColumns(init, status, helper, authCtx, sources, lowerCaseColumnsNames, executionPlanErrMsg);

                }

                /*
                 * Check post-filter
                 */
                if (postFilterSQLExpression != null && !errorOriginFound) {
                    logger.info("Check post-filter");
                    // Plans the join with every filter removed. If this plan throws, the exception
                    // goes to the outer catch and becomes an output fatal. Only when it succeeds
                    // is the post-filter given the fatal. status.postFilter is non-null here
                    // because a non-null expression only comes from the branch that created it.
                    JoinRecipePayloadParams params2 = (JoinRecipePayloadParams) JSON.deepCopy(params);
                    for (JoinRecipePayloadParams.InputDesc input : params2.virtualInputs) {
                        input.preFilter = null;
                    }
                    params2.postFilter = null;

                    String sql = helper.generateSQLIgnorePartitioning_NT(authCtx, init.activity, dialect, params2, lowerCaseColumnsNames, JoinOutputRole.MAIN);
                    getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(), sql, params.engineParams);
                    // The message is the main plan's error formatted for the dialect, not a result
                    // of the plan just computed.
                    status.postFilter.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_FILTER, formatDatabaseErrorMsg(executionPlanErrMsg, dialect));
                    logger.info("Post-filter invalid");

                    errorOriginFound = true;
                }
                // Nothing found to blame, so the raw main-plan error goes on the output block.
                if (!errorOriginFound) {
                    status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
                }
            }
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        // A step block may hold a fatal while the output block holds none. This guarantees the
        // output block also reports failure in that case.
        if (status.isInvalid() && !status.output.anyFatal()) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR,"Some recipe steps did not validate");
        }

        return status;
    }

    /**
     * isHashJoinRequested reads this property from the recipe's properties and needs the value to
     * be exactly "true".
     */
    private static final String HASH_JOIN_ENABLED_PROPERTY = "dku.recipe.join.hash.enabled";

    /**
     * Builds one joiner per virtual input, with the input's name in the prefix. The empty value ""
     * makes an input with no bad aliases have length 0, so it is skipped. For example, under
     * "SPARK", input "a" with aliases "x y" and "z," gives a warning ending " In a you should
     * rename the column: x y; z,".
     */
    private void checkForInvalidCharactersInSelectedColumns(JoinRecipeStatus status, JoinRecipePayloadParams params) {
        StringJoiner[] stringJoiners = new StringJoiner[params.virtualInputs.size()];
        for (int i = 0; i < stringJoiners.length; i ++) {
            stringJoiners[i] = new StringJoiner("; "," In " + params.virtualInputs.get(i).name +" you should rename the column: ","");
            stringJoiners[i] = stringJoiners[i].setEmptyValue("");
        }

        // Any engine type other than "SPARK" uses the H2 rule and the H2 message.
        Predicate<ColumnDesc> isInvalid;
        if (status.selectedEngine.type.equals("SPARK")) {
            isInvalid = (ColumnDesc columnDesc) -> isColumnNameInvalidForSPARK(columnDesc.alias);
        } else {
            isInvalid = (ColumnDesc columnDesc) -> isColumnNameInvalidForH2(columnDesc.alias);
        }

        // columnDesc.table indexes the joiner array, so it must be a valid virtual input index.
        params.getSelectedColumns().stream()
                .filter(isInvalid)
                .forEach((ColumnDesc columnDesc) -> stringJoiners[columnDesc.table].add(columnDesc.alias));

        // Each input with a bad alias adds its own warning to the selected-columns block.
        for (StringJoiner stringJoiner : stringJoiners) {
            if (stringJoiner.length() != 0) {
                if (status.selectedEngine.type.equals("SPARK")) {
                    status.selectedColumns.withWarning(
                            RecipeCodes.WARN_RECIPE_JOIN_INVALID_CHAR,
                            "One or more output columns contains one or more of these characters \" ,;{}()\\n\\t='\" which are not supported by some SPARK engine." + stringJoiner);
                } else {
                    status.selectedColumns.withWarning(
                            RecipeCodes.WARN_RECIPE_JOIN_INVALID_CHAR,
                            "Column names can not contain comma, quotation mark, leading or trailing white spaces with DSS engine (when using H2)." + stringJoiner);
                }

            }
        }
    }

    /**
     * Rejects a comma, a single quote, or leading or trailing whitespace. For example, " id" trims
     * to "id", the lengths differ (3 vs 2), so the name is invalid.
     */
    private boolean isColumnNameInvalidForH2(String columnName) {
        return columnName.contains(",") || columnName.contains("'") || columnName.trim().length() != columnName.length();
    }

    /**
     * The regex must match the whole name. It does when any space, comma, semicolon, brace,
     * parenthesis, tab, newline, equals sign or single quote appears, as in "first name".
     */
    private boolean isColumnNameInvalidForSPARK(String columnName) {
        return columnName.matches(".*[ ,;{}()\\t\\n=']+.*");
    }

    /**
     * Plans each input computed column alone, as a SELECT * over its input table with that one
     * column added. j advances only after a successful plan. The first failure is recorded and
     * returns true at once, so later columns and inputs go unchecked. The block exists already
     * because checkVirtualInputs creates it for every input with computed columns.
     */
    private boolean explainVirtualInputsFailed(StatusInitializer init, JoinRecipeStatus status, JoinRecipeHelper helper, AuthCtx authCtx) {
        SQLDialect dialect = init.dialect;
        List<Dataset> sources = init.sources;
        JoinRecipePayloadParams params = status.params;

        logger.info("Check input computed-columns");
        for (int i = 0; i < params.virtualInputs.size(); i++) {
            JoinRecipePayloadParams.InputDesc inputDesc = params.virtualInputs.get(i);
            if (inputDesc.computedColumns != null) {
                int j = 0;
                while (j < inputDesc.computedColumns.size()) {
                    ComputedColumn compCol = inputDesc.computedColumns.get(j);
                    SelectQueryBuilder qb = new SelectQueryBuilder();
                    SQLUtils.SQLTable table = helper.sqlTablesMap.get(inputDesc.name);
                    qb.from(table, null);
                    qb.select("*");
                    qb = QueryGenerationUtils.computedColumns(qb, Lists.newArrayList(compCol), dialect, helper.datasetsMap.get(inputDesc.name).getSchema());
                    String sql = qb.toSQL(dialect);

                    try {
                        getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(), sql, params.engineParams);
                        j++;
                    } catch (Exception e) {
                        logger.error("Input computed-column " + j + " from input " + i + " is invalid", e);
                        // Only the input index goes in the position. The column index j appears
                        // only in the log.
                        status.inputComputedColumns.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_INPUT_COMPUTED, ExceptionUtils.getMessageWithCauses(e)).withPos(i, 0));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Works on a deep copy with every filter removed, so that failures come only from the join and
     * computed columns. Returns whether any single computed column failed to plan.
     */
    private boolean explainPostJoinComputedColumns(StatusInitializer init, JoinRecipeStatus status, JoinRecipeHelper helper, AuthCtx authCtx,
        List<Dataset> sources, boolean lowerCaseColumnsNames, String executionPlanErrMsg) {

        SQLDialect dialect = init.dialect;
        JoinRecipePayloadParams params = status.params;

        logger.info("Check computed columns");
        boolean errorFound = false;

        // create a copy of the parameters without pre-filters and post-filter
        JoinRecipePayloadParams params2 = (JoinRecipePayloadParams) JSON.deepCopy(params);
        // The deep copy keeps params, which the caller still reads, unchanged.
        params2.postFilter = null;
        for (JoinRecipePayloadParams.InputDesc input : params2.virtualInputs) {
            input.preFilter = null;
        }

        // If the base query without computed columns fails to plan, control goes to the outer
        // catch and the method returns false with nothing recorded, so the caller moves on to the
        // post-filter and the generic message.
        try {
            // generate a query without the computed columns
            params2.computedColumns = null;
            // This base plan must succeed before any computed column is tried on its own.
            String sql = helper.generateSQLIgnorePartitioning_NT(authCtx, init.activity, dialect, params2, lowerCaseColumnsNames, JoinOutputRole.MAIN);
            getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(), sql, params.engineParams);

            // get back the computed column, generate a query with *only one* computed column and check the execution plan
            List<ComputedColumn> ccparams = params.computedColumns;
            // Null entries are skipped. Every failing column is flagged at its index i, not just
            // the first.
            for (int i = 0; i < ccparams.size(); i++) {
                ComputedColumn ccp = ccparams.get(i);
                if (ccp != null) {
                    params2.computedColumns = Lists.newArrayList(ccp);
                    try {
                        sql = helper.generateSQLIgnorePartitioning_NT(authCtx, init.activity, dialect, params2, lowerCaseColumnsNames, JoinOutputRole.MAIN);
                        getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(), sql, params.engineParams);
                    } catch (Exception e) {
                        logger.error("Invalid computed column", e);
                        // The message is the main plan's error formatted for the dialect, not this
                        // column's own exception.
                        status.computedColumns.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_COMPUTED, formatDatabaseErrorMsg(executionPlanErrMsg, dialect)).withPos(i, 0));
                        errorFound = true;
                    }

                }
            }
        } catch (Exception e) {
        }
        return errorFound;
    }

    /**
     * Returns exactly one entry per virtual input, in order: checkFilter's expression when the
     * pre-filter is enabled or distinct, otherwise null. Messages first go into a scratch status.
     * Only the first fatal of a pre-filter is copied, and every computed-column message is copied
     * when the scratch status has its error flag set.
     */
    private List<String> checkVirtualInputs(StatusInitializer init, JoinRecipeStatus status, JoinRecipeHelper helper) throws Exception {

        JoinRecipePayloadParams params = status.params;
        SQLDialect dialect = init.dialect;
        Map<String, Dataset> datasetsMap = helper.datasetsMap;
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();

        List<String> preFilterSQLExpressions = new ArrayList<>();
        for (int i = 0; i < params.virtualInputs.size(); i++) {
            JoinRecipePayloadParams.InputDesc input = params.virtualInputs.get(i);
            FilterDesc filterDesc = input.preFilter;
            String filterExpression = null;
            List<ComputedColumn> computedColumns = input.computedColumns;

            if (filterDesc != null) {
                // The preFilters block is created lazily, the first time any input has an active
                // filter.
                if (filterDesc.enabled || filterDesc.distinct) {
                    if (status.preFilters == null) {
                        status.preFilters = new RecipeStatus.StepStatus();
                    }
                    RecipeStatus.StepStatus fakeStatus = new RecipeStatus.StepStatus();
                    Dataset dataset = datasetsMap.get(input.name);
                    // Pre-filters ask for a full translation only on a query-based engine whose
                    // type is not "DSS". The post-filter's rule looks at the type alone.
                    boolean translateFully = status.getSelectedSQLBasedEngine().queryBased && !status.getSelectedSQLBasedEngine().type.equals("DSS");
                    filterExpression = visualRecipesService.checkFilter(filterDesc, dataset, dialect, fakeStatus, translateFully);
                    // Pre-filter messages are placed at (input index, 0).
                    if (fakeStatus.anyFatal()) {
                        status.preFilters.addMessage(fakeStatus.firstFatal().withPos(i, 0));
                    }
                }
            }

            preFilterSQLExpressions.add(filterExpression);

            // Each input's computed columns are checked against that input dataset's own schema.
            if (computedColumns != null && !computedColumns.isEmpty()) {
                if (status.inputComputedColumns == null) {
                    status.inputComputedColumns = new RecipeStatus.StepStatus();
                }
                RecipeStatus.StepStatus fakeStatus = new RecipeStatus.StepStatus();
                Dataset dataset = datasetsMap.get(input.name);
                boolean engineMustLowerColumnNames = visualRecipesService.mustLowerCaseColumnsNames(params,selectedEngine);
                visualRecipesService.checkComputedColumns(computedColumns, dataset.getSchema(), selectedEngine, dialect, engineMustLowerColumnNames, fakeStatus);
                // Computed-column messages keep their own line as the first coordinate, with the
                // input index as the second, unlike the pre-filter placement.
                if (fakeStatus.error) {
                    for (InfoMessage im : fakeStatus.messages) {
                        status.inputComputedColumns.addMessage(im.withPos(im.line, i));
                    }
                }
            }
        }
        return preFilterSQLExpressions;
    }

    /**
     * Warnings are added only when the recipe property asks for hash join and the selected
     * engine's type is "DSS". Reasons tied to a section go to that section's block. Reasons
     * without a section become join warnings only for the codes picked by shouldWarnAtSaveTime,
     * and any other reason is dropped.
     */
    void addHashJoinCompatibilityWarnings(JoinRecipeStatus status, VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine) {
        if (!isHashJoinRequested() || selectedEngine == null || !"DSS".equals(selectedEngine.type)) {
            return;
        }
        HashJoinEligibilityChecker.HashJoinEligibility eligibility = HashJoinEligibilityChecker.evaluate(true, status.params, recipe, null);
        for (HashJoinEligibilityChecker.HashJoinIneligibilityReason reason : eligibility.reasons()) {
            if (reason.section() != null) {
                addSectionHashJoinWarning(status, reason);
                continue;
            }
            if (shouldWarnAtSaveTime(reason.code())) {
                status.join.addMessage(InfoMessage.warning(RecipeCodes.WARN_RECIPE_JOIN_HASH_FALLBACK,
                        "Hash join cannot be used: " + reason.message() + "; the recipe will fall back to H2 at runtime"));
            }
        }
    }

    /**
     * The target block is created if missing. Input computed columns and pre-filters are placed at
     * the reason's index. Post-join computed columns are placed at index + 1, so index 0 is shown
     * at 1. Post-filter warnings get no position, and other sections add nothing.
     */
    private void addSectionHashJoinWarning(JoinRecipeStatus status, HashJoinEligibilityChecker.HashJoinIneligibilityReason reason) {
        InfoMessage warning = InfoMessage.warning(RecipeCodes.WARN_RECIPE_JOIN_HASH_FALLBACK,
            toSectionWarningMessage(reason));
        HashJoinEligibilityChecker.HashJoinIneligibilityReasonSection section = reason.section();
        if (section == HashJoinEligibilityChecker.HashJoinIneligibilityReasonSection.INPUT_COMPUTED_COLUMNS) {
            if (status.inputComputedColumns == null) {
                status.inputComputedColumns = new RecipeStatus.StepStatus();
            }
            status.inputComputedColumns.addMessage(warning.withPos(reason.index(), 0));
        } else if (section == HashJoinEligibilityChecker.HashJoinIneligibilityReasonSection.PRE_FILTERS) {
            if (status.preFilters == null) {
                status.preFilters = new RecipeStatus.StepStatus();
            }
            status.preFilters.addMessage(warning.withPos(reason.index(), 0));
        } else if (section == HashJoinEligibilityChecker.HashJoinIneligibilityReasonSection.COMPUTED_COLUMNS) {
            if (status.computedColumns == null) {
                status.computedColumns = new ColumnsStepStatus();
            }
            status.computedColumns.addMessage(warning.withPos(reason.index() + 1, 0));
        } else if (section == HashJoinEligibilityChecker.HashJoinIneligibilityReasonSection.POST_FILTER) {
            if (status.postFilter == null) {
                status.postFilter = new RecipeStatus.StepStatus();
            }
            status.postFilter.addMessage(warning);
        }
    }

    /**
     * The two computed-column codes embed the reason's message, the two SQL filter codes use fixed
     * text, and every other code gets the generic wording. Every message ends with the same
     * fallback note.
     */
    private String toSectionWarningMessage(HashJoinEligibilityChecker.HashJoinIneligibilityReason reason) {
        switch (reason.code()) {
            case NON_GREL_INPUT_COMPUTED_COLUMN:
                return "Hash join cannot use " + reason.message() + "; the recipe will fall back to H2 at runtime";
            case NON_GREL_POST_COMPUTED_COLUMN:
                return "Hash join cannot use " + reason.message() + "; the recipe will fall back to H2 at runtime";
            case SQL_PRE_FILTER:
                return "Hash join cannot use a SQL pre-filter; the recipe will fall back to H2 at runtime";
            case SQL_POST_FILTER:
                return "Hash join cannot use a SQL post-filter; the recipe will fall back to H2 at runtime";
            default:
                return "Hash join cannot be used: " + reason.message() + "; the recipe will fall back to H2 at runtime";
        }
    }

    /**
     * Only an unsupported join type, a non-equi join or an unsupported output role warrant a
     * join-level warning.
     */
    private boolean shouldWarnAtSaveTime(HashJoinEligibilityChecker.HashJoinIneligibilityReasonCode code) {
        return code == HashJoinEligibilityChecker.HashJoinIneligibilityReasonCode.UNSUPPORTED_JOIN_TYPE
            || code == HashJoinEligibilityChecker.HashJoinIneligibilityReasonCode.NON_EQUI_JOIN
            || code == HashJoinEligibilityChecker.HashJoinIneligibilityReasonCode.UNSUPPORTED_OUTPUT_ROLE;
    }

    /**
     * A null property list means not requested. The match is case-sensitive, so "TRUE" does not
     * count.
     */
    private boolean isHashJoinRequested() {
        if (recipe.dkuProperties == null) {
            return false;
        }
        return recipe.dkuProperties.stream()
            .anyMatch(cp -> HASH_JOIN_ENABLED_PROPERTY.equals(cp.name)
                && "true".equals(cp.value));
    }

    /**
     * An unmatched-rows output needs exactly one join. Only then is that join's type checked
     * against each unmatched role, so joins.get(0) is never read when the list is empty. Each join
     * then needs both datasets and both schemas to be found. Any cross join adds one warning.
     */
    void basicJoinsCheck(JoinRecipeStatus status, Map<String, Dataset> datasetsMap) {
        JoinRecipePayloadParams params = status.params;
        boolean hasLeftUnmatchedOutput = !recipe.getOutputsForRole(JoinOutputRole.UNMATCHED_ROWS_LEFT.name).isEmpty();
        boolean hasRightUnmatchedOutput = !recipe.getOutputsForRole(JoinOutputRole.UNMATCHED_ROWS_RIGHT.name).isEmpty();

        // For example, a left unmatched output with two joins gets this fatal, and the type check
        // is skipped.
        if ((hasLeftUnmatchedOutput || hasRightUnmatchedOutput) && params.joins.size() != 1) {
            status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Unmatched output only supports a single join");
        } else {
            if (hasLeftUnmatchedOutput && !JoinOutputRole.UNMATCHED_ROWS_LEFT.isCompatibleWithJoinType(params.joins.get(0).type)) {
                status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Left unmatched output used with incompatible join type " + params.joins.get(0).type);
            }
            if (hasRightUnmatchedOutput && !JoinOutputRole.UNMATCHED_ROWS_RIGHT.isCompatibleWithJoinType(params.joins.get(0).type)) {
                status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Right unmatched output used with incompatible join type " + params.joins.get(0).type);
            }
        }

        boolean usedCrossJoin = false;
        for(JoinRecipePayloadParams.JoinDesc join : params.joins) {
            JoinRecipePayloadParams.InputDesc input1 = params.virtualInputs.get(join.table1);
            JoinRecipePayloadParams.InputDesc input2 = params.virtualInputs.get(join.table2);
            usedCrossJoin = usedCrossJoin || (join.type == JoinType.CROSS);

            Dataset ds1 = datasetsMap.get(input1.name);
            Dataset ds2 = datasetsMap.get(input2.name);
            if(ds1 == null) {
                status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve dataset " + input1.name);
            }
            if(ds2 == null) {
                status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve dataset " + input2.name);
            }
            if (ds1 != null && ds2 != null) {
                Schema schema1 = ds1.getSchema();
                Schema schema2 = ds2.getSchema();
                if(schema1 == null) {
                    status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve schema from dataset " + input1.name);
                }
                if(schema2 == null) {
                    status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve schema from dataset " + input2.name);
                }
            }
        }

        // One warning, however many cross joins appear.
        if(usedCrossJoin) {
            status.join.withWarning(RecipeCodes.WARN_RECIPE_JOIN_EXPENSIVE, "Cross join may result in a very large output");
        }
    }

    /**
     * Each condition of each join is type-checked against both input schemas. Joins missing a
     * dataset were already reported by basicJoinsCheck and are skipped. One warning is added if
     * any join relies only on inequality conditions.
     */
    void checkLargeOutput(JoinRecipeStatus status, JoinRecipeHelper helper) {

        boolean joinMayGenerateNSquareRows = false;
        for(JoinRecipePayloadParams.JoinDesc join : status.params.joins) {
            boolean oneOfTheJoinConditionsIsEq = oneOfTheJoinConditionsIsEq(join);

            JoinRecipePayloadParams.InputDesc input1 = status.params.virtualInputs.get(join.table1);
            JoinRecipePayloadParams.InputDesc input2 = status.params.virtualInputs.get(join.table2);

            Dataset ds1 = helper.datasetsMap.get(input1.name);
            Dataset ds2 = helper.datasetsMap.get(input2.name);

            if (ds1 == null || ds2 == null) {
                continue;
            }

            Schema schema1 = ds1.getSchema();
            Schema schema2 = ds2.getSchema();

            for(JoinRecipePayloadParams.MatchingCondition condition : join.getJoinConditions()) {
                if(schema1 == null || schema2 == null) {
                    // can happen if there was a previous error, already notified
                    continue;
                }
                // checkJoinWithSchema is called before the ||, so every condition is still
                // type-checked after the flag is already true.
                joinMayGenerateNSquareRows = checkJoinWithSchema(status, input1, schema1, input2, schema2, condition, oneOfTheJoinConditionsIsEq) || joinMayGenerateNSquareRows;
            }
        }
        // For example, a join with only an LT condition triggers the warning, while one with LT
        // and EQ does not.
        if(joinMayGenerateNSquareRows) {
            status.join.withWarning(RecipeCodes.WARN_RECIPE_JOIN_EXPENSIVE, "Joining with condition 'INFERIOR', 'SUPERIOR' or 'DIFFERENT' may result in a very large output");
        }
    }

    /**
     * True as soon as any condition of the join has type EQ.
     */
    private boolean oneOfTheJoinConditionsIsEq(JoinRecipePayloadParams.JoinDesc join) {
        return join.getJoinConditions().stream()
                .map(condition -> condition.type)
                .anyMatch(matchingType -> Objects.equals(matchingType, JoinRecipePayloadParams.MatchingType.EQ));
    }

    /**
     * Resolves both columns through JoinLikeStatusUtils, which reports lookup problems into the
     * join block. A type mismatch is fatal unless auto cast is enabled, and that fatal does not
     * change the return value. Returns true only for LTE, LT, GTE, GT or NE when the join has no
     * EQ condition.
     */
    @VisibleForTesting
    boolean checkJoinWithSchema(JoinRecipeStatus status, JoinRecipePayloadParams.InputDesc input1, Schema schema1, JoinRecipePayloadParams.InputDesc input2, Schema schema2, JoinRecipePayloadParams.MatchingCondition condition, boolean oneOfTheJoinConditionsIsEq) {
        JoinRecipePayloadParams params = status.params;
        SchemaColumn sc1 = JoinLikeStatusUtils.getSchemaColumn(input1, schema1, condition.column1.name, status.join);
        SchemaColumn sc2= JoinLikeStatusUtils.getSchemaColumn(input2, schema2, condition.column2.name, status.join);
        // With a column missing, the condition is neither type-checked nor counted as a
        // large-output case.
        if(sc1 == null || sc2 == null) {
            // can happen if there is a previous error, already notified
            return false;
        }
        Type type1 = sc1.getType();
        Type type2 = sc2.getType();

        if(!params.enableAutoCastInJoinConditions && JoinRecipePayloadParams.incompatibleTypesForJoinCondition(type1, type2)) {
            status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot join columns '" + condition.column1.name + "' (" + type1 + ") and '" + condition.column2.name + "' (" + type2 + "). Fix the input dataset types (recommended) or enable auto cast");
        }
        return (condition.type == JoinRecipePayloadParams.MatchingType.LTE
            || condition.type == JoinRecipePayloadParams.MatchingType.LT
            || condition.type == JoinRecipePayloadParams.MatchingType.GTE
            || condition.type == JoinRecipePayloadParams.MatchingType.GT
            || condition.type == JoinRecipePayloadParams.MatchingType.NE)
            && !oneOfTheJoinConditionsIsEq;
    }

    /**
     * Runs the fast status and then generates the main output's SQL with generateSQL, the variant
     * that does not ignore partitioning, all inside one read transaction. Here the lowercase
     * decision comes from mustLowerCaseColumnsNames.
     */
    @Override
    public JoinRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        StatusInitializer init = new StatusInitializer();
        JoinRecipeStatus status;
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, authCtx);
            boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(status.params,status.getSelectedSQLBasedEngine());
            status.sql = init.helper.generateSQL(authCtx, init.activity, init.dialect, status.params, lowerCase, JoinOutputRole.MAIN);
        }
        return status;
    }

    /**
     * The first phase loads and validates the payload. Any exception there is a fatal join message
     * and returns with the initializer mostly empty. The second phase loads sources, resolves
     * engines, validates joins and generates SQL. A SQL-generation failure there is kept in
     * init.error instead of becoming a fatal.
     */
    private JoinRecipeStatus fastStatusIgnorePartitions(StatusInitializer init, AuthCtx authCtx) {
        JoinRecipeStatus status = new JoinRecipeStatus();

        try {
            performBasicStructureChecks(status, authCtx);
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));

            init.helper = new JoinRecipeHelper();
            String dynamicPayload = null;
            // Only the exact string "{}" triggers the lookup of the stored payload.
            if (payload.equals("{}")) {
                // Empty payload: fetch the stored one from the recipes DAO, if any
                RecipesDAO recipesDAO = SpringUtils.getBean(RecipesDAO.class);
                dynamicPayload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            }
            // The stored payload wins when one exists. Otherwise the given payload is parsed.
            status.params = init.helper.loadParams(dynamicPayload != null ? dynamicPayload : payload, recipe);
            status.engineParams = status.params.engineParams;
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.join.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        // Source datasets are resolved once here, for later use in plan requests and engine
        // warnings.
        try {
            init.sources = new ArrayList<>();
            for (FlowDataset fd : init.activity.getSubgraph().getSourceDatasets()) {
                init.sources.add(fd.getMandatoryUnsafe(datasetsDAO));
            }

            // checkEngines runs before selectEngine, so each candidate engine's status is set
            // before the choice is made. checkEngine then runs again on the selected engine with
            // engineIsSelected true, which turns its problems into fatal join messages.
            visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);
            checkEngines(authCtx, status, status.params, init);
            RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, status.params.enginesPreferences);
            visualRecipesService.selectEngine(authCtx, init.activity, status.params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Join in-database, then streaming of matches");
            checkEngine(authCtx, status.getSelectedSQLBasedEngine(), status, status.params, true, init);
            init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());

            try {
                // A join validation failure returns before SQL generation, so status.sql stays
                // null.
                status.params.validateJoins();
            } catch (Exception e) {
                logger.error("Invalid join params", e);
                status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, ExceptionUtils.getMessageWithCauses(e));
                return status;
            }

            try {
                // Columns are treated as case-insensitive when names are lowercased or the dialect
                // ignores case. The built-in flag is true only for the engine type "DSS".
                boolean lowerCaseColumnsNames = status.params.engineParams.lowerCaseSchemaIfEngineRequiresIt && status.getSelectedSQLBasedEngine().lowercasesColumnNames();
                boolean caseInsensitive = lowerCaseColumnsNames || (init.dialect != null && init.dialect.hasCaseInsensitiveColumns());

                boolean builtinEngine = status.selectedEngine != null && "DSS".equals(status.selectedEngine.type);
                init.helper.initInputDatasets(init.activity, status.params, builtinEngine, init.dialect, caseInsensitive);

                // SQL is generated for an unmatched-rows role only when the recipe has outputs for
                // that role.
                status.sql = init.helper.generateSQLIgnorePartitioning(authCtx, init.activity, init.dialect, status.params, lowerCaseColumnsNames, JoinOutputRole.MAIN);
                if (!recipe.getOutputsForRole(JoinOutputRole.UNMATCHED_ROWS_LEFT.name).isEmpty()) {
                    status.leftUnmatchedStatus.sql = init.helper.generateSQLIgnorePartitioning(authCtx, init.activity, init.dialect, status.params, lowerCaseColumnsNames, JoinOutputRole.UNMATCHED_ROWS_LEFT);
                }
                if (!recipe.getOutputsForRole(JoinOutputRole.UNMATCHED_ROWS_RIGHT.name).isEmpty()) {
                    status.rightUnmatchedStatus.sql = init.helper.generateSQLIgnorePartitioning(authCtx, init.activity, init.dialect, status.params, lowerCaseColumnsNames, JoinOutputRole.UNMATCHED_ROWS_RIGHT);
                }
            } catch (Exception e) {
                logger.error("Failed to generate SQL query", e);
                // Falls back to toString when the exception has no message, so init.error is never
                // null once it is set.
                init.error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.join.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        return status;
    }

    /**
     * Each engine is checked with engineIsSelected false, which marks engine statuses only and
     * adds no recipe fatal. performBasicCDEChecks runs after all engines.
     */
    private void checkEngines(AuthCtx authCtx, JoinRecipeStatus status, JoinRecipePayloadParams params, StatusInitializer init) throws IOException, DKUSecurityException {
        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine : status.getEngines()) {
            checkEngine(authCtx, engine, status, params, false, init);
        }
        performBasicCDEChecks(status, authCtx);
    }

    /**
     * Only selectable engines are checked. A failed dialect lookup marks the engine as errored and
     * leaves dialect null, which skips every check below that needs it. Each rule sets an error on
     * the engine, and when the engine is the selected one it also adds a fatal to the join block.
     */
    private void checkEngine(AuthCtx authCtx, VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, JoinRecipeStatus status, JoinRecipePayloadParams params,
                             boolean engineIsSelected, StatusInitializer init) {
        if (engine.isSelectable) {
            if (engine.type.equals("DSS")) {
                VisualSQLRecipesBaseService.h2ModeOn(engine, false, null, null);
                if (engineIsSelected) {
                    JoinLikeStatusUtils.warnIfExpectedEngineIsNotSelectable(init.sources, status.getEngines(), status.join);
                }
           }
            SQLDialect dialect = null;
            if (engine.queryBased) {
                try {
                    dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
                } catch (Exception e) {
                    RecipeEngineStatus.setErrorStatus("Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e),engine);
                }
            }
            // An engine without non-equi support gets an error for every condition that is not EQ.
            // Otherwise, a dialect that declares explicit supported types has each condition's
            // type tested.
            if (!engine.canNonEquiJoin) {
                for (JoinRecipePayloadParams.JoinDesc join : params.joins) {
                    for (JoinRecipePayloadParams.MatchingCondition condition : join.getJoinConditions()) {
                        if (condition.type != JoinRecipePayloadParams.MatchingType.EQ) {
                            String msg = "can only join with equality conditions";
                            engine.setStatus(msg, RecipeEngineStatus.WarningLevel.ERROR);
                            if (engineIsSelected) {
                                status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, msg);
                            }
                        }
                    }
                }
            } else if (engine.queryBased && dialect != null && dialect.useExplicitSupportedJoinMatchingTypes()) {
                for (JoinRecipePayloadParams.JoinDesc join : params.joins) {
                    for (JoinRecipePayloadParams.MatchingCondition condition : join.getJoinConditions()) {
                        if (!dialect.supportsJoinMatchingType(condition.type)) {
                            String msg = "cannot run joins with "+condition.type.getDisplayName().toLowerCase()+" conditions";
                            engine.setStatus(msg, RecipeEngineStatus.WarningLevel.ERROR);
                            if (engineIsSelected) {
                                status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, msg);
                            }
                        }
                    }
                }
            }
            // For the engine type "IMPALA", a FULL join in OR mode needs exactly one condition,
            // and it must be EQ. In AND mode it needs at least one EQ. For example, AND with [LT,
            // EQ] passes, while OR with [EQ, EQ] fails.
            if ("IMPALA".equals(engine.type)) {
                for (JoinRecipePayloadParams.JoinDesc join : params.joins) {
                    if (join.type == JoinType.FULL) {
                        if (join.conditionsMode == ConditionsMode.OR) {
                            if (join.getJoinConditions().size() != 1 || join.getJoinConditions().get(0).type != JoinRecipePayloadParams.MatchingType.EQ) {
                                String msg = "can only FULL OUTER join in OR mode with only one equalitiy condition";
                                engine.setStatus(msg, RecipeEngineStatus.WarningLevel.ERROR);
                                if (engineIsSelected) {
                                    status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, msg);
                                }
                            }
                        } else if (join.conditionsMode == ConditionsMode.AND) {
                            boolean hasEq = false;
                            for (JoinRecipePayloadParams.MatchingCondition condition : join.getJoinConditions()) {
                                if (condition.type == JoinRecipePayloadParams.MatchingType.EQ) {
                                    hasEq = true;
                                    break;
                                }
                            }
                            if (!hasEq) {
                                String msg = "can only FULL OUTER join in AND mode with at least one equality condition";
                                engine.setStatus(msg, RecipeEngineStatus.WarningLevel.ERROR);
                                if (engineIsSelected) {
                                    status.join.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, msg);
                                }
                            }
                        }
                    }
                }
            }

            // The shared full-outer and match-deduplication rules apply to every selectable
            // engine.
            JoinLikeStatusUtils.checkFullOuterJoinSupport(engine, engineIsSelected, params.joins, status.join);
            JoinLikeStatusUtils.checkJoinMatchDeduplication(engine, engineIsSelected, status.join, params.joins);

           // Translates the active pre-filters and the post-filter only to see whether that
           // throws, and the results are discarded. The error text says "not supported" for "DSS"
           // and "cannot be translated to SQL" for other engines.
           if (engine.queryBased && dialect != null) {
                try {
                    boolean translateFully = !engine.type.equals("DSS");

                    for (JoinRecipePayloadParams.InputDesc virtualInput : params.virtualInputs) {
                        if (virtualInput.preFilter != null && virtualInput.preFilter.enabled) {
                            FilterDescUtils.getSQLExpression(virtualInput.preFilter, dialect, null, translateFully);
                        }
                    }

                    if (params.postFilter != null && params.postFilter.enabled) {
                        FilterDescUtils.getSQLExpression(params.postFilter, dialect, null, translateFully);
                    }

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
     * Compares each pair of aliases (i, j) with i < j once and reports each equal pair with both
     * tables and names. When caseInsensitive is set, both aliases are lowercased first. For
     * example, aliases "Id", "id" and "ID" give three duplicates: (0,1), (0,2) and (1,2). A list
     * with fewer than two columns gives an empty result.
     */
    public static List<Duplicate> getDuplicateColumns(List<ColumnDesc> selectedColumns, boolean caseInsensitive) {
        List<Duplicate> duplicates = new ArrayList<>();
        for (int i = 0; i < selectedColumns.size(); i++) {
            ColumnDesc col1 = selectedColumns.get(i);
            String colAlias = col1.alias;
            if (caseInsensitive) {
                colAlias = colAlias.toLowerCase();
            }
            for (int j = i + 1; j < selectedColumns.size(); j++) {
                ColumnDesc col2 = selectedColumns.get(j);
                String otherColAlias = col2.alias;
                if (caseInsensitive) {
                    otherColAlias = otherColAlias.toLowerCase();
                }
                if (otherColAlias.equals(colAlias)) {
                    duplicates.add(new Duplicate(col1.table, col1.name, col2.table, col2.name));
                }
            }
        }
        return duplicates;
    }

	/**
	 * Static, so every method above can use it, even though it is declared at the end of the
	 * class.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.recipes.join.status");

}
