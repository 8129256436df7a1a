/*
 * Validates an upsert recipe and builds an UpsertRecipeStatus: it loads the recipe parameters,
 * resolves the single input and output datasets, picks an execution engine, generates the SQL, and
 * checks the pre-filter and computed columns. fastStatusIgnorePartitions is the shared core;
 * getStatusForConversion_NT and getFullStatus_NT each call it inside a read transaction with a
 * fresh StatusInitializer. That initializer carries the activity, the datasets, the dialect and
 * any held-back SQL error from one stage to the next. Fatal messages pile up on the status, and
 * most stages stop as soon as isInvalid reports one.
 */
package com.daltetra.dip.dataflow.exec.upsert;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.UpsertRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Status computer for upsert recipes, layered on the visual SQL status logic of its superclass.
 */
public class UpsertRecipeStatusComputer extends VisualSQLRecipeStatusComputer {
    /**
     * Loads the parameters, generates the SQL and derives the output schema for every status path
     * below.
     */
    @Autowired
    private UpsertRecipeService service;

    /**
     * Adds to the visual SQL status the upsert step results, the SQL mode choices and the parsed
     * parameters.
     */
    public static class UpsertRecipeStatus extends VisualSQLRecipeStatus {
        RecipeStatus.StepStatus preFilter;
        RecipeStatus.StepStatus computedColumns;
        RecipeStatus.StepStatus upsert;

        /**
         * Input query from the generated QueryBunch; getFullStatus_NT computes the execution plan
         * against it.
         */
        String sqlToTest;
        /**
         * Filled by checkUpsertSQLMode. PREPARE_THEN_REPLACE is always added first, then any modes
         * the dialect supports.
         */
        List<UpsertRecipePayloadParams.UpsertSQLMode> possibleModes = new ArrayList<>();
        /**
         * Copied from the dialect's upsert writer when DIRECT mode is offered; otherwise it stays
         * false.
         */
        boolean usesIndex;
        /**
         * Stays null when loading the parameters throws, and fastStatusIgnorePartitions uses that
         * to stop at once.
         */
        UpsertRecipePayloadParams params;

        /**
         * Merges the top-level, output, pre-filter and computed-column messages; the upsert step
         * is not merged, so its messages never affect isInvalid.
         */
        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            if (output != null) {
                ret.mergeFrom(output);
            }
            if (preFilter != null) {
                ret.mergeFrom(preFilter);
            }
            if (computedColumns != null) {
                ret.mergeFrom(computedColumns);
            }
            return ret;
        }

        @Override
        public boolean isInvalid() {
            // True as soon as any merged message is fatal; warnings alone never make the status
            // invalid.
            return gatherAllMessages().anyFatal();
        };
    }

    /**
     * Mutable holder that fastStatusIgnorePartitions fills while it runs. Callers read its
     * datasets, dialect and error after it returns, so they must pass in a new instance and keep a
     * reference to it.
     */
    public static class StatusInitializer {
        public Dataset inputDS;
        public Dataset outputDS;
        public SQLDialect dialect;
        public JobActivity activity;
        /**
         * Message of an SQL generation failure. It is always recorded here, even when it is not
         * put on the status at once.
         */
        public String error;
    }

    public UpsertRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public UpsertRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        // Uses a throwaway initializer and reports SQL generation errors straight to the status.
        return fastStatusIgnorePartitions(new StatusInitializer(), true, authCtx);
    }

    /**
     * Loads the parameters, activity and datasets, then runs the compliance and writability
     * checks. Any exception turns into one INCONSISTENT_RECIPE fatal, and the status is returned
     * without an upsert step.
     */
    private UpsertRecipeStatus getEngineIndependentBaseStatus(AuthCtx authCtx, StatusInitializer init) {
        final UpsertRecipeStatus status = new UpsertRecipeStatus() ;
        final UpsertRecipePayloadParams params;
        try {
            // The activity is built on a sample subgraph of this recipe; engine init, engine
            // selection and the dialect lookup all use it later.
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));
            params = service.loadParams(payload, recipe);
            assert (params != null);
            status.params = params;
            status.engineParams = params.engineParams;
            // The upsert expects exactly one source and one target dataset; resolution failures
            // land in the catch below.
            init.inputDS = init.activity.getSubgraph().getSingleSourceDataset().getMandatoryUnsafe(datasetsDAO);
            init.outputDS = init.activity.getSubgraph().getSingleTargetDataset().getMandatoryUnsafe(datasetsDAO);
            // Runs after the datasets are resolved, so its failures use the same fatal code as a
            // load failure.
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);
        } catch(Exception e) {
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        /* Base step status */
        status.upsert = new RecipeStatus.StepStatus();
        // A missing or empty key list only adds a warning, because the recipe can still run with a
        // single output record.
        if (params.keys == null || params.keys.size() == 0) {
            handleNoKey(status.upsert);
        }

        return status;
    }

    /**
     * Ordered pipeline: base status, structure checks, engine init and selection, upsert-specific
     * engine checks, reselection, then SQL generation and the step checks. When
     * reportUnknownErrorsToStatus is false, SQL generation failures go only to init.error and are
     * not put on the status.
     */
    public UpsertRecipeStatus fastStatusIgnorePartitions(StatusInitializer init, boolean reportUnknownErrorsToStatus, AuthCtx authCtx) throws IOException, DKUSecurityException {
        final UpsertRecipeStatus status = getEngineIndependentBaseStatus(authCtx, init);
        final UpsertRecipePayloadParams params = status.params;
        // Returns early only when the parameters never loaded. A later load failure leaves params
        // set, and its fatal is caught by the isInvalid check after engine init.
        if (params == null) { return status; }
        // The resolved engine preferences are computed once and used for both engine selections.
        RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, status.params.enginesPreferences);

        try {
            performBasicStructureChecks(status, authCtx);
            visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);
            performBasicCDEChecks(status, authCtx);
            visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Join in database, then streaming of upserted data");
        } catch (Exception e) {
            /* If the basic structure checks catch an error, don't let them mask actual reporting
            of errors by simple transformation steps */
            logger.error("Failed to init engine", e);
            // Adds the generic fatal only when no fatal exists yet, so an earlier, more specific
            // message stays the one shown.
            if (!status.isInvalid()) {
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to init engine: %s", ExceptionUtils.getMessageWithCauses(e));
            }
        }
        if (status.isInvalid()) { return status; }

        /*
         * Engine specific statuses
         */

        try {
            // Marks engines that cannot run this upsert, based on the first selection. The second
            // selectEngine call then reflects those marks.
            makeRecipeSpecificEnginesStatus(authCtx, init, status, params);
            visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Aggregation in-database, then streaming of aggregates");
            // A missing engine is fatal; the generic message is added only if no other fatal
            // already explains it.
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
        // Only query-based engines get a dialect and generated SQL. For the others init.dialect
        // stays null, which changes the filter checks below and skips the pre-filter block in
        // getFullStatus_NT.
        if (status.getSelectedSQLBasedEngine().queryBased)
        {
            try {
                init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());
                // Must come after the dialect is set, because the mode check reads the dialect's
                // writers.
                checkUpsertSQLMode(init, status);
                final QueryBunch queryBunch = service.generateSQLIgnorePartitions(init.dialect, params, status.selectedEngine.type, init.inputDS, init.outputDS, true);
                // Joins the pre-queries, the main query and the post-queries with ";\n". For
                // example, pre [A], query B and post [C] give "A;\nB;\nC".
                status.sql = Stream.concat(Stream.concat(queryBunch.preQueries.stream(),
                            Stream.of(queryBunch.query)),
                            queryBunch.postQueries.stream())
                    .collect(Collectors.joining(";\n"));
                status.sqlToTest = queryBunch.inputQuery;
                // Needs status.upsert, which is set whenever the parameters loaded.
                checkPartitionKeyUsedAsUpsert(init, status);

            } catch (Exception e) {
                // Logged at info level only; the error text is kept in init.error so
                // getFullStatus_NT can report it later.
                logger.info("Failed to generate SQL", e);
                init.error = ExceptionUtils.getMessageWithCauses(e);
                if (reportUnknownErrorsToStatus) {
                    status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to generate SQL: %s", ExceptionUtils.getMessageWithCauses(e));
                }
            }
        }
        if (status.isInvalid()) { return status; }

        // The fast path checks the filter only when it is enabled; the full status also checks it
        // when only distinct is set.
        if (params.preFilter != null && params.preFilter.enabled) {
            status.preFilter = new RecipeStatus.StepStatus();
            visualRecipesService.checkFilter(params.preFilter, init.inputDS, init.dialect, status.preFilter, false);
        }

        // Skipped once anything is fatal, so computed-column errors never hide earlier causes.
        if (!status.isInvalid() && params.computedColumns != null && !params.computedColumns.isEmpty()) {
            status.computedColumns = new RecipeStatus.StepStatus();
            boolean mustLowercaseColumns = visualRecipesService.mustLowerCaseColumnsNames(params, status.getSelectedSQLBasedEngine());
            visualRecipesService.checkComputedColumns(params.computedColumns, init.inputDS.getSchema(), status.getSelectedSQLBasedEngine(), init.dialect, mustLowercaseColumns, status.computedColumns);
        }

        return status;
    }

    /**
     * Unlike the other paths, this one goes on to generate SQL even when the status is invalid. It
     * relies on the selected engine and dialect left in init.
     */
    @Override
    public UpsertRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        StatusInitializer init = new StatusInitializer();
        UpsertRecipeStatus status;
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, true, authCtx);
            if (status.isInvalid()) {
                logger.warn("Recipe status is invalid. Try to generate query anyway:");
            }
            // Replaces status.sql with the activity-aware generateSQL output, joined the same way
            // as in the fast path.
            QueryBunch queryBunch = service.generateSQL(init.activity, init.dialect, status.params, status.selectedEngine.type, true);
            status.sql = Stream.concat(Stream.concat(queryBunch.preQueries.stream(), Stream.of(queryBunch.query)), queryBunch.postQueries.stream())
                    .collect(Collectors.joining(";\n"));
        }
        return status;
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws IOException, DKUSecurityException {
        final StatusInitializer init = new StatusInitializer();
        final UpsertRecipeStatus status;
        // The read transaction covers only the fast status; everything after it runs outside the
        // transaction.
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, false, authCtx);
            if (status.isInvalid()) {
                fixupStatusOutputInvalid(status);
                return status;
            }
        }

        UpsertRecipePayloadParams params = status.params;
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();
        Dataset inputDS = init.inputDS;
        SQLDialect dialect = init.dialect;

        /* Use a simplified explain plan unless an exact plan is requested */
        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request =
                JSON.parse(requestData, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);
        // A null request leaves the engine unchanged, just as an exact plan request does.
        if (request != null && !request.exactPlan) {
            visualRecipesService.enableSimplifiedExplainPlan(selectedEngine, params);
        }

        String preFilterSQLExpression = null;
        // Also runs when only distinct is set. The SQL expression it returns is reused to locate
        // the step behind an execution plan failure.
        if (dialect != null && params.preFilter != null && (params.preFilter.enabled || params.preFilter.distinct)) {
            status.preFilter = new RecipeStatus.StepStatus();
            // The filter is fully translated to SQL only for query-based engines other than the
            // "DSS" engine type.
            boolean translateFully = selectedEngine.queryBased && !selectedEngine.type.equals("DSS");
            preFilterSQLExpression = visualRecipesService.checkFilter(params.preFilter, inputDS, dialect, status.preFilter, translateFully);
        }

        boolean lowerCaseColumnsNames;
        try {
            lowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
            // The identifier length limit is passed only when a dialect exists; otherwise null is
            // passed.
            status.outputSchemaBeforeOverride = service.getOutputSchemaBeforeOverride(inputDS, params, lowerCaseColumnsNames,
                dialect == null ? null : dialect.getIdentifiersMaxLength());
        } catch (Exception e) {
            logger.error("Failed to compute output schema", e);
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute output schema: %s", ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        final String postFilterSQLExpression = null;
        if (status.isInvalid()) { fixupStatusOutputInvalid(status); return status; }

        // Runs only when the status is still valid after the schema was derived.
        checkOutputSchema(status, params, lowerCaseColumnsNames);

        /*
         * CDE successful, compute and augment with execution plan
         */
        if (needToComputeExecutionPlan(selectedEngine, status, request)) {
            boolean executionPlanFailed = false;
            String executionPlanErrMsg = null;
            try {
                status.executionPlan = getExecutionPlan(authCtx, inputDS, selectedEngine, status.sqlToTest, params.engineParams);
            } catch (ExecutionPlanService.HiveTableNotFound e) {
                logger.error("Failed to compute execution plan", e);
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan, table not found in Hive metastore %s", ExceptionUtils.getMessageWithCauses(e));
                // It doesn't make sense to look or report anything anymore
            } catch (Exception e) {
                logger.error("Failed to compute execution plan", e);
                logger.info("Query:\n"+status.sqlToTest);
                // Any other failure gets a fatal and then an investigation, which may add a more
                // precise message on a step.
                executionPlanFailed = true;
                executionPlanErrMsg = e.getMessage();
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan: %s", ExceptionUtils.getMessageWithCauses(e));
            }

            if (executionPlanFailed) {
                try {
                    investigateExecutionPlanFailure(status, init, executionPlanErrMsg, authCtx, preFilterSQLExpression, postFilterSQLExpression);
                } catch (Exception e) {
                    logger.error("Failed to determine error cause", e);
                }
            }
        }

        // Reports the SQL generation error held back during the fast status, but only when no
        // other fatal already explains the failure.
        if (init.error != null && !status.isInvalid()) {
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Unknown error: %s", init.error);
        }

        fixupStatusOutputInvalid(status);
        return status;
    }

    /**
     * When a fatal sits only on a step such as the pre-filter, this adds a generic fatal to
     * output, so output always carries one whenever the status is invalid.
     */
    private void fixupStatusOutputInvalid(VisualSQLRecipeStatus status) {
        if (status.isInvalid() && ! status.output.anyFatal()) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Failed to validate all recipe steps");
        }
    }

    private void makeRecipeSpecificEnginesStatus(AuthCtx authCtx, UpsertRecipeStatusComputer.StatusInitializer init, UpsertRecipeStatus status, UpsertRecipePayloadParams params) throws Exception {
        /* Compute each engine capabilities */
        logger.infoV("Computing engine status for upsert recipe");
        // Only engines that are still selectable are checked; each failed check marks that engine
        // and moves to the next.
        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine : status.getEngines()) {
            if (!engine.isSelectable) continue;
            if (!engine.canDistinctSelect && params.preFilter != null && params.preFilter.distinct) {
                RecipeEngineStatus.setErrorStatus("Cannot use DISTINCT in pre-filter", engine);
                continue;
            }
            // The plain SQL engine needs both datasets on the same connection. StringUtils.equals
            // is null-safe, so two null connections count as equal.
            if ("SQL".equals(engine.type) &&
                !StringUtils.equals(init.inputDS.getParams().getConnection(), init.outputDS.getParams().getConnection())) {
                engine.markAsNonSelectable("Cannot run upsert SQL cross-connections", RecipeEngineStatus.WarningLevel.ERROR);
                continue;
            }
            // A trial SQL generation runs only for the query-based engine whose type matches the
            // first selection.
            if (!engine.queryBased || status.selectedEngine == null || !status.selectedEngine.type.equals(engine.type)) {
                continue;
            }
            try {
                SQLDialect dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
                // The generated SQL is thrown away; the call only checks that the recipe can be
                // translated for this engine's dialect.
                service.generateSQLIgnorePartitions(dialect, status.params, status.selectedEngine.type, init.inputDS, init.outputDS, false);
            } catch (Exception e) {
                RecipeEngineStatus.setErrorStatus("Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e), engine);
            }
        }

    }

    /**
     * Copies the derived schema into outputSchema. An empty column list is fatal, and a null
     * derived schema leaves outputSchema unset.
     */
    private void checkOutputSchema(UpsertRecipeStatus status, UpsertRecipePayloadParams params, boolean lowerCaseColumnsNames) {
        try {
            if (status.outputSchemaBeforeOverride != null) {
                status.outputSchema = new Schema(status.outputSchemaBeforeOverride);
                if (status.outputSchema.columns.size() == 0) {
                    status.output.withFatalV(RecipeCodes.ERR_RECIPE_EMPTY_OUTPUT_SCHEMA, "Empty output schema");
                }
            }
        } catch (Exception e) {
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Error computing schema: %s", ExceptionUtils.getMessageWithCauses(e));
        }
    }

    private void investigateExecutionPlanFailure(UpsertRecipeStatus status, UpsertRecipeStatusComputer.StatusInitializer init, String executionPlanErrMsg, AuthCtx authCtx, String preFilterSQLExpression, String postFilterSQLExpression) throws Exception {
        // Hive errors are reported as they are under the plan-failure code, with no attempt to
        // locate the step that caused them.
        if (status.getSelectedSQLBasedEngine().type.equals("HIVE")) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, executionPlanErrMsg);
            return;
        }
        boolean errorOriginFound = false;

        ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
        SQLUtils.SQLTable table;
        // In H2 mode the table is named only by the dataset's full name; otherwise it is resolved
        // from the dialect and engine params.
        if (VisualSQLRecipesBaseService.SQLBasedEngineStatus.isH2Mode(status.getSelectedSQLBasedEngine())) {
            table = new SQLUtils.SQLTable(null, null, init.inputDS.getFullName(), false);
        } else {
            table = DatasetUtils.getResolvedTableWithSparkSQLFallback(init.inputDS, init.dialect,
                status.params.engineParams);
        }

        // Check keys
        if (status.params.keys != null && status.params.keys.size() > 0) {
            // Each key with no column gets a fatal positioned at (k, 0) on the upsert step. It
            // does not set errorOriginFound, so the generic output message is still added.
            for (int k = 0; k < status.params.keys.size(); k++) {
                UpsertRecipePayloadParams.UpsertKey key = status.params.keys.get(k);
                if (key.column == null) {
                    status.upsert.addMessage(InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_UPSERT_INVALID_KEY, "Upsert key without column").withPos(k, 0));
                }
            }
        }

        // Non-null only when getFullStatus_NT created status.preFilter, so that step exists here.
        // The filter is explained alone against the input table to see whether it causes the
        // failure.
        if (preFilterSQLExpression != null) {
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.from(table, null);
            qb.where(ef.expr(preFilterSQLExpression));
            String sql = qb.toSQL(init.dialect);

            try {
                getExecutionPlan(authCtx, init.inputDS, status.getSelectedSQLBasedEngine(), sql, status.params.engineParams);
            } catch (Exception e) {
                logger.error("Prefilter execution failed:", e); logger.error(sql);
                // The database error is formatted for the dialect and placed on the pre-filter
                // step at position (1, 0).
                status.preFilter.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_UPSERT_INVALID_FILTER, formatDatabaseErrorMsg(e.getMessage(), init.dialect)).withPos(1, 0));
                errorOriginFound = true;
            }
        }

        // When no step could be blamed, the raw plan error goes to output.
        if (!errorOriginFound) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
        }
    }

    /**
     * Warns once for each upsert key whose column is a partition dimension of the output dataset.
     * For example, dimensions [country, day] and keys [id, day] give one warning, for "day";
     * duplicate keys give duplicate warnings.
     */
    private void checkPartitionKeyUsedAsUpsert(UpsertRecipeStatusComputer.StatusInitializer init, UpsertRecipeStatus status) {
        PartitioningScheme partitionScheme = init.outputDS.getPartitioningSchema();
        if (partitionScheme != null && status.params.keys != null) {
            List<String> partitionKeys = partitionScheme.getDimensionNames();
            for (UpsertRecipePayloadParams.UpsertKey upsertKey : status.params.keys) {
                if (partitionKeys.contains(upsertKey.column)) {
                    handlePartitionUsedAsUpsertKey(status.upsert, upsertKey.column);
                }
            }
        }
    }

    /**
     * Selects the appropriate way of performing an upsert and checks whether
     * the database supports it.
     * Default is PREPARE_THEN_REPLACE
     * @param init StatusInitializer
     * @param status UpsertRecipeStatus to fill with the retrieved write information
     */
    private void checkUpsertSQLMode(UpsertRecipeStatusComputer.StatusInitializer init, UpsertRecipeStatus status) {
        // Falls back to "SQL" when no engine is selected; the engine looked up by type may be
        // null. Errors are set only for the plain SQL engine. For example, on different
        // connections a chosen UPDATE_THEN_INSERT leaves only [PREPARE_THEN_REPLACE] and produces
        // "UPDATE_THEN_INSERT upsert mode not possible".
        String selectedEngineType = status.selectedEngine != null ? status.selectedEngine.type : "SQL";
        RecipeEngineStatus selectedEngine = status.engines.stream()
                .filter(e -> selectedEngineType.equals(e.type)).findFirst().orElse(null);
        status.possibleModes.add(UpsertRecipePayloadParams.UpsertSQLMode.PREPARE_THEN_REPLACE);
        if ("SQL".equals(selectedEngineType)) {
            // Update-based modes are only offered when input and output share the same connection
            if (StringUtils.equals(init.inputDS.getParams().getConnection(), init.outputDS.getParams().getConnection())) {
                // init.dialect is set just before this method is called.
                if (init.dialect.getUpdateSelectWriter() != null) {
                    status.possibleModes.add(UpsertRecipePayloadParams.UpsertSQLMode.UPDATE_THEN_INSERT);
                }

                SQLDialect.UpsertWriter upsertWriter = init.dialect.getUpsertWriter();
                if (upsertWriter != null) {
                    status.possibleModes.add(UpsertRecipePayloadParams.UpsertSQLMode.DIRECT);
                    status.usesIndex = upsertWriter.usesIndex();
                }
            }

            // DIRECT with an index-based writer, USE_EXISTING index mode and a blank index name
            // has no index to use, so the engine is marked in error.
            if (status.possibleModes.contains(status.params.upsertSQLMode)
                    && status.params.upsertSQLMode == UpsertRecipePayloadParams.UpsertSQLMode.DIRECT
                    && status.usesIndex
                    && status.params.upsertIndexMode == UpsertRecipePayloadParams.UpsertIndexMode.USE_EXISTING
                    && StringUtils.isBlank(status.params.upsertIndexName)
            ) {
                RecipeEngineStatus.setErrorStatus("An index is needed for direct insert", selectedEngine);
            }

            if (!status.possibleModes.contains(status.params.upsertSQLMode)) {
                RecipeEngineStatus.setErrorStatus(status.params.upsertSQLMode.toString() + " upsert mode not possible", selectedEngine);
            }
        }

    }

    /**
     * Adds only a warning, because the upsert still runs and partitioning may later overwrite
     * rows.
     */
    protected void handlePartitionUsedAsUpsertKey(RecipeStatus.StepStatus stepStatus, String col) {
        stepStatus.withWarning(RecipeCodes.WARN_RECIPE_UPSERT_PARTITION_USED_AS_KEY, "\"" + col + "\" is a partition column. Be aware that the partitioning mechanism might override the output of this recipe.");
    }

    /**
     * Adds a warning, not a fatal, so a recipe with no keys stays valid.
     */
    protected void handleNoKey(RecipeStatus.StepStatus stepStatus) {
        stepStatus.withWarning(RecipeCodes.WARN_RECIPE_UPSERT_NO_KEY, "No selected upsert key, output dataset will have a single record.");
    }

    /**
     * Shared by all of the methods above; failures are logged here before being turned into status
     * messages.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.upsert.status");
}
