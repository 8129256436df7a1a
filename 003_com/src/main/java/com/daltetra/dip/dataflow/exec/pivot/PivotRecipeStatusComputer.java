/*
 * Computes the status of a pivot recipe: it validates the parameters, picks an execution engine
 * and, when modalities from an earlier run are available, derives the output schema and the SQL
 * query. The private fastStatusIgnorePartitions is the shared core. It runs engine-independent
 * parameter checks, then engine selection and engine-specific checks, and returns datasets,
 * dialect, activity and any dialect error through a StatusInitializer. The full status then checks
 * execution plans, narrowing a failure down to the input, prefilter or a computed column. Messages
 * collect in the step statuses of PivotRecipeStatus, and any fatal one makes the status invalid.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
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
import com.daltetra.dip.server.recipes.PivotRecipeService;
import com.daltetra.dip.sql.DummySQLDialect;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLAggregateAbility;
import com.daltetra.dip.sql.SQLAggregateType;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PivotRecipeStatusComputer extends VisualSQLRecipeStatusComputer {
    /**
     * Loads the recipe's pivot parameters from the payload in getEngineIndependentBaseStatus.
     */
    @Autowired
    private PivotRecipeService service;

    /* *********************************************************
     *  Public definitions
     * *********************************************************/

    public static class PivotRecipeStatus extends VisualSQLRecipeStatus {
        /**
         * Per-step message holders. Each is null until a check creates it; pivot is always created
         * by checkParamsNoColumns, and the others only when their step is in use.
         */
        RecipeStatus.StepStatus preFilter;
        RecipeStatus.StepStatus computedColumns;
        RecipeStatus.StepStatus otherColumns;
        RecipeStatus.StepStatus pivot;

        /**
         * Parameters as loaded from the payload; callers that build SQL work on a deep copy so the
         * status keeps what was loaded.
         */
        PivotRecipePayloadParams params;
        Schema computedColumnsStageSchema;
        Schema pivotStageSchema;
        /**
         * One list of pivoted modalities per pivot element, taken from the last run's snapshot
         * even if it no longer matches the current settings.
         */
        List<List<PivotedModality>> pivotModalities;
        List<String> identifiers;
        /**
         * True when the snapshot's engine type differs from the selected engine's non-blank type.
         */
        boolean modalitiesComputedOnDifferentEngine;
        /**
         * Set when no up-to-date modalities exist, so no output schema or SQL could be produced.
         */
        String sqlWarning;

        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            // Merges top-level messages, then each step that exists, then the output step, so one
            // collection holds everything the recipe reports.
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(this.topLevelMessages);
            if (this.preFilter != null) {
                ret.mergeFrom(this.preFilter);
            }
            if (this.computedColumns != null) {
                ret.mergeFrom(this.computedColumns);
            }
            if (this.otherColumns != null) {
                ret.mergeFrom(this.otherColumns);
            }
            if (this.pivot != null) {
                ret.mergeFrom(this.pivot);
            }
            ret.mergeFrom(this.output);
            return ret;
        }

        @Override
        public boolean isInvalid() {
            // Invalid means at least one fatal message in any step, not just the output.
            InfoMessage.InfoMessages msg = gatherAllMessages();
            return msg.anyFatal();
        }
    }


    /* *********************************************************
     *  Private definitions
     * *********************************************************/

    private static class StatusInitializer {
        /**
         * Carries values produced during the fast status back to the caller, which needs the
         * datasets and dialect to build queries without resolving them again.
         */
        public Dataset inputDS;
        public Dataset outputDS;
        public SQLDialect dialect;
        public JobActivity activity;
        /**
         * Dialect-resolution error recorded when it was not put on the status; getFullStatus_NT
         * reports it at the end if nothing else failed.
         */
        public String error;
    }

    /**
     * Callback that executionPlanFails invokes on failure, letting each caller attach the error to
     * the step under test.
     */
    private interface ReportExecutionPlanFailure {
        void handle(Exception e);
    }

    /* *********************************************************
     *  Init
     * *********************************************************/

    public PivotRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }


    /* *********************************************************
     *  Status entry points
     * *********************************************************/

     @Override
     public PivotRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
         // Public fast path: dialect failures are reported straight to the status output.
         return fastStatusIgnorePartitions(authCtx, new StatusInitializer(), true);
     }

    /**
     * Status used for conversion: validates the recipe and generates the SQL query
     * from previously computed modalities.
     */
    @Override
    public VisualSQLRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        // Runs the fast status in a read transaction, then builds the full pivot query from the
        // modalities stored on the output schema. It goes on even with an invalid status, because
        // the status object is returned as is, but throws when no snapshot exists.
        final StatusInitializer init = new StatusInitializer();
        PivotRecipeStatus status;
        try (Transaction t = transactionService.beginRead()){
            status = fastStatusIgnorePartitions(authCtx, init, true);

            /* Assess validity. Full status object will be passed as is because it is the richest object we
             * can produce at this step */
            if (status.isInvalid()) {
                logger.warn("Recipe status is invalid. Attempting to generate query anyway");
            }

            // Deep copy so that building the identifiers and the query does not touch the params
            // held on the returned status.
            PivotRecipePayloadParams params = JSON.deepCopy(status.params);
            Dataset inputDS = init.inputDS;
            Dataset outputDS = init.outputDS;
            SQLDialect dialect = init.dialect;

            /* Rely on modalities computed when applying the recipe. If there were none, the fast-forward conversion
             * cannot be performed. */
            PivotElementsModalitiesSnapshot pivotElementsModalities =
                    PivotRecipeSchemaComputer.retrievePivotElementsModalities(params, init.outputDS.getSchema());
            if (pivotElementsModalities == null) {
                throw new Exception("Cannot generate query if no modalities have been computed");
            }
            List<String> identifiers = params.buildIdentifierList(inputDS.getSchema());
            SQLUtils.SQLTable sqlTable = DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDS, dialect, params.engineParams);
            PivotSQLGenerator sqlGenerator = new PivotSQLGenerator(params, inputDS, sqlTable, outputDS);
            // The final true forces output column name override, unlike the full-status path,
            // which passes false.
            SelectQueryBuilder pivotQuery = sqlGenerator.generateQuery(identifiers,
                                                                       pivotElementsModalities.pivotElementsModalities,
                                                                       dialect, true);
            status.sql = pivotQuery.toSQL(dialect);
        }

        return status;
    }

    /**
     * Full status method
     */
    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // Runs the fast status in a read transaction, then outside it checks SQL, validates
        // aggregations, and derives schemas and SQL from previous modalities. Dialect errors go to
        // init.error and reach the output only when nothing else made the status invalid.
        final StatusInitializer init = new StatusInitializer();

        PivotRecipeStatus status;
        try (Transaction t = transactionService.beginRead()){
            // Passing false keeps a dialect failure out of the status here; it is reported at the
            // end only if the status is otherwise valid.
            status = fastStatusIgnorePartitions(authCtx, init, false);
        }

        // An invalid status stops here but still gets schemas built from the raw input, so the
        // editor has something to display.
        if (status.isInvalid()) {
            // "naive approach" schemas, computed even on invalid status
            status.computedColumnsStageSchema = init.inputDS.getSchema();
            status.pivotStageSchema = new PivotSchemaGenerator(status.params).generateForPivotStage(init.inputDS.getSchema());
            fixupStatusOutputInvalid(status);
            return status;
        }

        // Deep copy used for SQL generation and schema building; status.params stays as loaded and
        // still feeds the execution-plan calls through its engineParams.
        PivotRecipePayloadParams params = JSON.deepCopy(status.params);

        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();

        Dataset inputDS = init.inputDS;
        Dataset outputDS = init.outputDS;
        SQLDialect dialect = init.dialect;

        status.identifiers = params.buildIdentifierList(inputDS.getSchema());
        status.computedColumnsStageSchema = inputDS.getSchema();

        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request =
                JSON.parse(requestData, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);
        // A missing request, or one that asks for an exact plan, leaves the plan settings
        // unchanged; only an explicit non-exact request turns on the simplified explain plan,
        // applied to status.params.
        if (request != null && !request.exactPlan) {
            visualRecipesService.enableSimplifiedExplainPlan(selectedEngine, status.params);
        }

        // check engine-dependent errors
        if (dialect != null && needToComputeExecutionPlan(status.getSelectedSQLBasedEngine(), status, request)) {
            // Only runs with a dialect, which fastStatusIgnorePartitions sets for query-based
            // engines alone.
            checkSQL(authCtx, status, params, inputDS, outputDS, dialect);
        }

        // status schema
        status.pivotStageSchema = new PivotSchemaGenerator(params).generateForPivotStage(init.inputDS.getSchema());

        try {
            // retrieve modalities of a previous run
            PivotElementsModalitiesSnapshot pivotElementsModalities =
                    PivotRecipeSchemaComputer.retrievePivotElementsModalities(params, init.outputDS.getSchema());
            // The loose snapshot only feeds the displayed modalities and the engine-mismatch flag;
            // schema and SQL below rely on the strict snapshot.
            if (pivotElementsModalities != null) {
                status.pivotModalities = Lists.newArrayList();
                for (PivotElementsModalitiesSnapshot.PivotElementsModalities modalities : pivotElementsModalities.pivotElementsModalities) {
                    status.pivotModalities.add(modalities.pivotedModalities);
                }
                // With a blank engine type the mismatch flag keeps its default of false.
                if (StringUtils.isNotBlank(selectedEngine.type)) {
                    status.modalitiesComputedOnDifferentEngine = !selectedEngine.type.equals(pivotElementsModalities.engineType);
                }
            }

            // validate pivot value aggregations
            validatePivotValueAggregationsAgainstEngine(params, status, selectedEngine);

            // regular status
            PivotElementsModalitiesSnapshot pivotElementsModalitiesStrict =
                    PivotRecipeSchemaComputer.getPivotElementsModalitiesIfUptodate(params, init.outputDS.getSchema());

            // Generating schema
            if (params.schemaComputation == PivotRecipePayloadParams.SchemaComputation.ONLY_IF_NO_METADATA &&
                    pivotElementsModalitiesStrict != null) {
                // output schema
                boolean lowercaseColumns = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
                // Lower-casing follows the selected engine, and modality-derived column names are
                // limited to the dialect's maximum length.
                status.outputSchema = new PivotSchemaGenerator(params).generate(init.inputDS.getSchema(),
                        status.identifiers, pivotElementsModalitiesStrict.pivotElementsModalities,
                        params.getModalityMaxLength(dialect), lowercaseColumns);
                status.outputSchema.metadata = JSON.toJsonObject(pivotElementsModalitiesStrict);
            }


            // Generate SQL
            if (pivotElementsModalitiesStrict != null && !status.isInvalid() && status.getSelectedSQLBasedEngine().queryBased && dialect != null) {
                // Renames modalities that would clash or exceed the dialect's identifier length.
                // The snapshot is mutated in place, before generateSQL reads it.
                SchemaUtils.SchemalessSafeColumnIdentifierSuffixer safeColumnIdentifierSuffixer = new SchemaUtils.SchemalessSafeColumnIdentifierSuffixer(params.getModalityMaxLength(dialect));
                for (PivotElementsModalitiesSnapshot.PivotElementsModalities pivotElementsModality : pivotElementsModalitiesStrict.pivotElementsModalities) {
                    pivotElementsModality.applySafeSuffixing(safeColumnIdentifierSuffixer);
                }
                // SQL is generated only for a valid status on a query-based engine with a dialect;
                // failures there become warnings, not fatals.
                generateSQL(authCtx, status, params, inputDS, outputDS, dialect, status.identifiers, pivotElementsModalitiesStrict, false, request);
            } else if (pivotElementsModalitiesStrict == null) {
                status.sqlWarning = "Could not get modalities from a previous run that match the current settings";
            }

        } catch (IllegalArgumentException e) {
            logger.error("Failed to validate", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, ExceptionUtils.getMessageWithCauses(e));
        } catch (Exception e) {
            logger.error("Failed to validate", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Unknown error:" + ExceptionUtils.getMessageWithCauses(e));
        }

        // Reports the dialect error held back earlier, but only if no other fatal already explains
        // the invalid status.
        if (init.error != null && !status.isInvalid()) {
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Unknown error: %s", init.error);
        }

        // Ensures an invalid status also carries a fatal on the output step.
        fixupStatusOutputInvalid(status);
        return status;
    }

    /**
     * Adds a warning on the pivot step, and marks the engine with a warning, for each aggregate
     * the selected engine cannot apply to a value column's type. Null inputs, no pivots or an
     * engine without aggregabilities make it a no-op. For example, AVG on a STRING column warns
     * when the engine has no AVG entry or its AVG entry rejects STRING. status.pivot must already
     * exist.
     */
    @VisibleForTesting
    protected static void validatePivotValueAggregationsAgainstEngine(PivotRecipePayloadParams pivotRecipePayloadParams, PivotRecipeStatus status, VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine) {
        if (pivotRecipePayloadParams == null || status == null || selectedEngine == null) {
            return;
        }

        if (pivotRecipePayloadParams.pivots == null || selectedEngine.aggregabilities == null) {
            return;
        }

        for (PivotElement pivotElement : pivotRecipePayloadParams.pivots) {
            if (pivotElement.valueColumns == null) {
                // Nothing to do
                continue;
            }

            for (GroupingRecipePayloadParams.GroupingValue valueColumn : pivotElement.valueColumns) {
                if (valueColumn.type == null) {
                    // Schema has not been set properly probably... This will be checked by other stages.
                    continue;
                }

                // One value column can carry several aggregates, each checked on its own.
                for (SQLAggregateType aggregate : valueColumn.getUsedAggregateTypes()) {
                    // COUNT is never checked against the engine
                    if (SQLAggregateType.COUNT == aggregate) continue;

                    SQLAggregateAbility ability = findAbility(selectedEngine.aggregabilities, aggregate);
                    // A missing entry for an aggregate counts as unsupported, the same as an entry
                    // that rejects the column type.
                    if (ability == null || !ability.supportsType(valueColumn.getType())) {
                        String msg = String.format("Aggregation %s cannot be applied to column '%s' of type %s (engine: %s)",
                                                   aggregate.name(), valueColumn.column, valueColumn.type,
                                                   selectedEngine.type);

                        status.pivot.addMessage(InfoMessage.warning(RecipeCodes.WARN_RECIPE_UNSUPPORTED_AGGREGATION, msg));
                        // Only the engine's status becomes a warning; the recipe stays valid.
                        RecipeEngineStatus.setWarningStatus("Unsupported aggregations", selectedEngine);
                    }
                }
            }
        }
    }

    /**
     * Null-safe map lookup; returns null for a null map, a null aggregate or an aggregate the
     * engine does not list.
     */
    @VisibleForTesting
    protected static SQLAggregateAbility findAbility(Map<SQLAggregateType, SQLAggregateAbility> aggregabilities, SQLAggregateType agg) {
        if (aggregabilities == null || agg == null) {
            return null;
        }

        return aggregabilities.get(agg);
    }

    /* *********************************************************
     *  SQL -related. "Allowed" failure when computed
     *  columns are malformed.
     * *********************************************************/

    private void generateSQL(AuthCtx authCtx, final PivotRecipeStatus status, PivotRecipePayloadParams params,
                             Dataset inputDS, Dataset outputDS, SQLDialect dialect, List<String> identifiers,
                             PivotElementsModalitiesSnapshot pivotElementsModalitiesStrict,
                             boolean forceOutputColumnNameOverride, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request) throws IOException {
        // Builds the full pivot query from strict modalities and stores it on the status, then
        // optionally computes its execution plan. Any failure here becomes a warning, so a
        // malformed computed column does not invalidate the status.
        SQLUtils.SQLTable sqlTable = DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDS, dialect, params.engineParams);
        try {
            PivotSQLGenerator sqlGenerator = new PivotSQLGenerator(params, inputDS, sqlTable, outputDS);
            SelectQueryBuilder pivotQuery = sqlGenerator.generateQuery(identifiers, pivotElementsModalitiesStrict.pivotElementsModalities,
                                                                             dialect,
                                                                             forceOutputColumnNameOverride);
            status.sql = pivotQuery.toSQL(dialect);
            // The plan uses status.params.engineParams, which may carry the simplified-plan
            // setting applied in getFullStatus_NT.
            if (needToComputeExecutionPlan(status.getSelectedSQLBasedEngine(), status, request)) {
                status.executionPlan = getExecutionPlan(authCtx, Lists.newArrayList(inputDS),
                        status.getSelectedSQLBasedEngine(), status.sql, status.params.engineParams);
            }
        } catch (ExecutionPlanService.HiveTableNotFound e) {
            logger.error("Failed to compute full execution plan", e);
            status.output.withWarning(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED,
                    "Table not found in Hive global metastore:" + ExceptionUtils.getMessageWithCauses(e));
        } catch (Exception e) {
            logger.error("Failed to compute full execution plan", e);
            status.output.withWarning(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED,
                    ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Explains the pivot-stage query. On a plain failure it retries with parts removed to find the
     * culprit: first the bare input, then input plus prefilter, then each computed column alone.
     * The first isolated failure becomes a fatal on the matching step, and the search stops there.
     */
    private void checkSQL(AuthCtx authCtx,
                          final PivotRecipeStatus status,
                          PivotRecipePayloadParams params,
                          Dataset inputDS, Dataset outputDS, SQLDialect dialect) throws IOException {

        SQLUtils.SQLTable sqlTable = DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDS, dialect, params.engineParams);


        // compute pivot SQL query on pivot columns only in order to be mass-error-tolerant.
        // if the globallly pivot stage fails, then we'll iterate through filters/computed col.
        //
        // this assumes that the input dataset is correct (otherwise all bets are off anyway).
        boolean executionPlanFailed = false;
        String executionPlanErrMsg = null;
        try {
            PivotSQLGenerator sqlGenerator = new PivotSQLGenerator(params, inputDS, sqlTable, outputDS);
            SelectQueryBuilder pivotStageQuery = sqlGenerator.generateQueryForPivot(dialect).selectQueryBuilder;
            String sql = pivotStageQuery.toSQL(dialect);

            getExecutionPlan(authCtx, Lists.newArrayList(inputDS), status.getSelectedSQLBasedEngine(),
                    sql, status.params.engineParams);
        } catch (ExecutionPlanService.HiveTableNotFound e) {
            logger.error("Failed to compute execution plan", e);
            status.output.withWarning(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED,
                    "Table not found in Hive global metastore:" + ExceptionUtils.getMessageWithCauses(e));
        } catch (Exception e) {
            logger.error("Failed to compute execution plan", e);
            executionPlanFailed = true;
            executionPlanErrMsg = ExceptionUtils.getMessageWithCauses(e);

            status.output.withWarning(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED,
                    ExceptionUtils.getMessageWithCauses(e));
        }

        // On Hive the first failure is escalated to a fatal on the output and the search is
        // skipped, so the warning and the fatal both appear.
        if (executionPlanFailed && status.selectedEngine.type.equals("HIVE")) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
            executionPlanFailed = false;
        }


        // Initial attempt failed but we may be able to generate a simple query, so let's try.
        // First try: bypass prefilters and computed columns
        PivotRecipePayloadParams params2 = JSON.deepCopy(params);
        if (executionPlanFailed) {
            // Empty filter and no computed columns: this tests whether the input dataset alone can
            // be queried.
            params2.preFilter = new FilterDesc();
            params2.computedColumns = Lists.newArrayList();
            if (executionPlanFails(params2, inputDS, outputDS, sqlTable, dialect, status.getSelectedSQLBasedEngine(),
                    authCtx, new ReportExecutionPlanFailure() {
                        @Override
                        public void handle(Exception e) {
                            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                                    "Cannot select from input dataset : " +
                                            ExceptionUtils.getMessageWithCauses(e));
                        }
                    })) {

                // the input itself cannot be queried, already reported
                executionPlanFailed = false;
            }

        }

        // test the prefilter alone
        if (executionPlanFailed && (params.preFilter.enabled || params.preFilter.distinct)) {
            params2.preFilter = JSON.deepCopy(params.preFilter);
            if (executionPlanFails(params2, inputDS, outputDS, sqlTable, dialect, status.getSelectedSQLBasedEngine(),
                    authCtx, new ReportExecutionPlanFailure() {
                        @Override
                        public void handle(Exception e) {
                            status.preFilter.withFatal(RecipeCodes.ERR_RECIPE_PIVOT_INVALID_FILTER,
                                    ExceptionUtils.getMessageWithCauses(e));
                        }
                    })) {

                // the prefilter is the problem
                executionPlanFailed = false;
            }
        }

        // here we can test individual computed columns.
        // with Hive, this never happens since the first failure is already reported on the output.
        if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
            int computedColumnIndex = 0;
            for (ComputedColumn computedColumn : params.computedColumns) {
                // Once a failure is attributed the flag is false, so later columns are skipped and
                // at most one column is reported.
                if (executionPlanFailed) {
                    params2.computedColumns = Lists.newArrayList(computedColumn);
                    final int currentComputedColumnIndex = computedColumnIndex;

                    if (executionPlanFails(params2, inputDS, outputDS, sqlTable, dialect,
                            status.getSelectedSQLBasedEngine(),
                            authCtx, new ReportExecutionPlanFailure() {
                                @Override
                                public void handle(Exception e) {
                                    status.computedColumns.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_PIVOT_INVALID_COMPUTED,
                                            ExceptionUtils.getMessageWithCauses(e)).withPos(currentComputedColumnIndex, 0));
                                }
                            })) {

                        // computed columns is the problem
                        executionPlanFailed = false;
                    }
                }
                // The index advances even for skipped columns, so message positions always match
                // the column's place in the list.
                computedColumnIndex++;
            }
        }

    }

    /**
     * Explains the pivot-stage query for the given params. On failure it calls report and returns
     * true; on success it returns false. Errors raised while generating the SQL occur before the
     * try block and reach the caller.
     */
    private boolean executionPlanFails(PivotRecipePayloadParams params, Dataset inputDS, Dataset outputDS,
                                       SQLUtils.SQLTable sqlTable, SQLDialect dialect, VisualSQLRecipesBaseService.SQLBasedEngineStatus engineStatus,
                                       AuthCtx authCtx, ReportExecutionPlanFailure report) {
        PivotSQLGenerator sqlGenerator = new PivotSQLGenerator(params, inputDS, sqlTable, outputDS);
        SelectQueryBuilder pivotStageQuery = sqlGenerator.generateQueryForPivot(dialect).selectQueryBuilder;
        String sql = pivotStageQuery.toSQL(dialect);

        try {
            getExecutionPlan(authCtx, Lists.newArrayList(inputDS), engineStatus,
                    sql, params.engineParams);
            return false;
        } catch (Exception e) {
            logger.error("Failed to compute execution plan for :\n" + sql, e);
            report.handle(e);
            return true;
        }
    }

    /**
     * Any fatal in another step, with a clean output step, adds a generic fatal to the output, so
     * the output alone reflects the invalid status.
     */
    private void fixupStatusOutputInvalid(VisualSQLRecipeStatus status) {
        if (status.isInvalid() && !status.output.anyFatal()) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Failed to validate all recipe steps");
        }
    }

    /* *********************************************************
     *  Full private status methods
     * *********************************************************/

    /**
     * Basic parameter validation. Selected engine state is undefined on return.
     */
    private PivotRecipeStatus getEngineIndependentBaseStatus(AuthCtx authCtx, final StatusInitializer init) throws IOException {
        // Loads params and the single input and output datasets from a sample subgraph, then
        // checks recipe compliance and target writability. Any failure in that block returns early
        // with one fatal and no step statuses. Otherwise it runs the parameter checks that need no
        // engine.
        PivotRecipeStatus status = new PivotRecipeStatus();

        PivotRecipePayloadParams params;
        try {
            FlowRecipe flowRecipe = new FlowRecipe(recipe);
            // init.activity and the datasets are stored for later stages, which reuse them for
            // engine and dialect resolution.
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(flowRecipe));
            params = service.loadParams(payload, recipe);
            assert params != null;
            status.params = params;
            status.engineParams = params.engineParams;
            init.inputDS = init.activity.getSubgraph().getSingleSourceDataset().getMandatoryUnsafe(datasetsDAO);
            init.outputDS = init.activity.getSubgraph().getSingleTargetDataset().getMandatoryUnsafe(datasetsDAO);

            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        checkParamsNoColumns(params, status);

        if (params.preFilter != null) {
            if (params.preFilter.enabled || params.preFilter.distinct) {
                // Checked against a dummy dialect because no engine is chosen yet;
                // fastStatusIgnorePartitions re-checks an enabled filter with the real dialect.
                status.preFilter = new RecipeStatus.StepStatus();
                visualRecipesService.checkFilter(params.preFilter, init.inputDS, new DummySQLDialect(), status.preFilter, false);
            }
        }

        if (init.inputDS != null) {
            // Must run after checkParamsNoColumns, which creates the pivot and other-columns steps
            // this check writes into.
            checkParamsStageConsistency(params, status, init.inputDS.getSchema());
        }

        return status;
    }

    /**
     * Every referenced column must be an input column or a computed column name. Unknown
     * identifiers and other columns go to their step; unknown key and value columns are tagged
     * with their pivot index. Requires status.pivot, and status.otherColumns when other columns
     * exist.
     */
    public static void checkParamsStageConsistency(PivotRecipePayloadParams params, PivotRecipeStatus status, Schema schema) throws IOException {
        // check columns referred to exist
        Set<String> columns = Sets.newHashSet();
        for (SchemaColumn column : schema.getColumns()) {
            columns.add(column.getName());
        }
        for (ComputedColumn column : params.computedColumns) {
            columns.add(column.name);
        }

        for (String key : params.explicitIdentifiers) {
            if (!columns.contains(key)) {
                status.pivot.withFatal(RecipeCodes.ERR_RECIPE_PIVOT_UNKNOWN_COLUMN, "Unknown column '" + key + "' in the identifiers");
            }
        }

        int pivotIndex = 0;
        for (PivotElement pivot : params.pivots) {
            for (String key : pivot.keyColumns) {
                if (!columns.contains(key)) {
                    status.pivot.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_PIVOT_UNKNOWN_COLUMN, "Unknown column '" + key + "' in the keys").withPos(pivotIndex, 0));
                }
            }
            for (GroupingRecipePayloadParams.GroupingValue valueColumn : pivot.valueColumns) {
                if (!columns.contains(valueColumn.column)) {
                    status.pivot.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_PIVOT_UNKNOWN_COLUMN, "Unknown column '" + valueColumn.column + "' in the aggregates").withPos(pivotIndex, 0));
                }
            }
            pivotIndex++;
        }

        for (GroupingRecipePayloadParams.GroupingValue valueColumn : params.otherColumns) {
            if (!columns.contains(valueColumn.column)) {
                status.otherColumns.withFatal(RecipeCodes.ERR_RECIPE_PIVOT_UNKNOWN_COLUMN, "Unknown column '" + valueColumn.column + "' in the other columns");
            }
        }
    }

    /**
     * The computed-columns step is created only when there are computed columns, so an empty list
     * leaves it null.
     */
    public static void checkParamsColumns(PivotRecipePayloadParams params, PivotRecipeStatus status, SQLDialect dialect) {
        if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
            status.computedColumns = new RecipeStatus.StepStatus();
            VisualSQLRecipesBaseService.basicCheckComputedColumns(params.computedColumns, status.computedColumns, dialect);
        }
    }

    /**
     * Always creates the pivot step, then checks custom aggregates, that there is at least one
     * pivot, and each pivot's structure. The other-columns step is only created here; its messages
     * are added by later checks.
     */
    public static void checkParamsNoColumns(PivotRecipePayloadParams params, PivotRecipeStatus status) {
        status.pivot = new RecipeStatus.StepStatus();

        // check custom aggregates
        if (params.customAggregates != null && params.customAggregates.size() > 0) {
            Set<String> customAggregatesNames = Sets.newHashSet();
            for (CustomAggregateDefinition customAggregate : params.customAggregates) {
                if (StringUtils.isBlank(customAggregate.name)) {
                    status.pivot.withFatal(RecipeCodes.ERR_RECIPE_PIVOT_INVALID_AGGREGATE, "Custom aggregate lacks a name");
                } else {
                    // Reports each repeat, so three aggregates named "x" give two duplicate
                    // fatals.
                    if (customAggregatesNames.contains(customAggregate.name)) {
                        status.pivot.withFatal(RecipeCodes.ERR_RECIPE_PIVOT_INVALID_AGGREGATE, "Duplicate custom aggregate '" + customAggregate.name + "'");
                    }
                    customAggregatesNames.add(customAggregate.name);
                }

                // An aggregate with a blank name is still checked for a missing expression.
                if (StringUtils.isBlank(customAggregate.expression)) {
                    status.pivot.withFatal(RecipeCodes.ERR_RECIPE_PIVOT_INVALID_AGGREGATE, "Custom aggregate '" + customAggregate.name + "' lacks an expression");
                }
            }
        }

        if (params.pivots == null || params.pivots.isEmpty()) {
            status.pivot.withFatal(RecipeCodes.ERR_RECIPE_PIVOT_NO_PIVOT, "No pivot defined.");
        } else {
            int pivotIndex = 0;
            for (PivotElement pivot : params.pivots) {
                checkParamsPivot(status, pivotIndex, pivot, params.customAggregates);
                pivotIndex++;
            }
        }

        // check other aggregates
        if (params.otherColumns != null && params.otherColumns.size() > 0) {
            status.otherColumns = new RecipeStatus.StepStatus();
        }

    }

    /**
     * Checks one pivot element: it needs keys; it needs value columns unless it has a global
     * count; custom aggregates must be defined; first/last needs an ordering column; derived
     * aggregate names must be unique. Every message is tagged with pivotIndex.
     */
    private static void checkParamsPivot(PivotRecipeStatus status, int pivotIndex, PivotElement pivot,
                                         List<CustomAggregateDefinition> customAggregates) {
        if (pivot.keyColumns == null || pivot.keyColumns.isEmpty()) {
            status.pivot.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_PIVOT_NO_KEY, "No key defined for pivot.").withPos(pivotIndex, 0));
        }
        if (!pivot.globalCount && (pivot.valueColumns == null || pivot.valueColumns.isEmpty())) {
            status.pivot.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_PIVOT_NO_AGG, "No aggregation defined.").withPos(pivotIndex, 0));
        }

        Set<String> aggregates = Sets.newHashSet();
        for (GroupingRecipePayloadParams.GroupingValue valueColumn : pivot.valueColumns) {
            if (StringUtils.isNotBlank(valueColumn.customAggr)) {
                CustomAggregateDefinition found = null;
                // Only whether some definition matches by name matters here; when several match,
                // the last one is kept.
                for (CustomAggregateDefinition aggregate : customAggregates) {
                    if (valueColumn.customAggr.equals(aggregate.name)) {
                        found = aggregate;
                    }
                }
                if (found == null) {
                    status.pivot.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_PIVOT_MISSING_CUSTOM_AGGREGATE, "Custom aggregate" + valueColumn.customAggr + " is used on column " + valueColumn.column + " but not defined").withPos(pivotIndex, 0));
                }
            }

            if ((valueColumn.first || valueColumn.last) && StringUtils.isBlank(valueColumn.orderColumn)) {
                status.pivot.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_GROUPING_MISSING_ORDERING,
                        "First/Last aggregate on " + valueColumn.column + " without ordering column").withPos(pivotIndex, 0));
            }

            // Derived names are computed with a placeholder STRING type, empty grouping params and
            // no length limit, so only name clashes are detected, not type-specific ones.
            SchemaColumn inputColumn = new SchemaColumn(valueColumn.column, Type.STRING);
            GroupingRecipePayloadParams fakeParams = new GroupingRecipePayloadParams();
            for (SchemaColumn aggregate : valueColumn.getDerivedColumns(fakeParams, inputColumn.getType(), new SchemaUtils.SchemalessSafeColumnIdentifierSuffixer(null))) {
                // The name set is local to this call, so duplicates are found within one pivot
                // only, not across pivots.
                if (aggregates.contains(aggregate.getName())) {
                    status.pivot.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_PIVOT_DUPLICATE_AGGREGATE,
                            "Duplicate aggregate " + aggregate.getName()).withPos(pivotIndex, 0));
                }
                aggregates.add(aggregate.getName());
            }
        }
    }

    /**
     * Warns for each explicit identifier that is also a partition dimension of the output dataset;
     * unpartitioned outputs are skipped.
     */
    private void checkPartitionKeyUsedAsGrouping(final StatusInitializer init, PivotRecipeStatus status) {
        PartitioningScheme partitionScheme = init.outputDS.getPartitioningSchema();
        if (partitionScheme != null) {
            List<String> partitionKeys = partitionScheme.getDimensionNames();

            for (String groupKey : status.params.explicitIdentifiers) {
                if (partitionKeys.contains(groupKey)) {
                    status.pivot.withWarning(RecipeCodes.WARN_RECIPE_PIVOT_PARTITION_USED_AS_ROW_IDENTIFIER,
                            "\"" + groupKey + "\" is a partition column. Be aware that the partitioning mechanism" +
                                    " might override the output of this recipe.");
                }
            }
        }
    }

    /**
     * Shared core of every status. Runs the base checks, initialises engines and selects one, then
     * applies engine-specific checks. When reportUnknownErrorsToStatus is false, a dialect failure
     * goes only to init.error.
     */
    private PivotRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx, final StatusInitializer init, boolean reportUnknownErrorsToStatus) throws IOException {
        PivotRecipeStatus status = getEngineIndependentBaseStatus(authCtx, init);
        PivotRecipePayloadParams params = status.params;
        // Engine preferences are resolved once from project, recipe type and recipe settings, then
        // used for both selections below.
        RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, params.enginesPreferences);
        try {
            visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);
            performBasicCDEChecks(status, authCtx);
            visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Aggregate in-database then streaming of pivoted data");
        } catch (Exception e) {
            logger.error("Failed to init engine", e);
            // The init error is added only if nothing fatal is there yet, so an earlier validation
            // error stays the main message.
            if (!status.isInvalid()) {
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to init engine: %s", ExceptionUtils.getMessageWithCauses(e));
            }
        }

        if (!status.isInvalid()) {
            try {
                // Marks engines that cannot translate the filter or computed columns, then selects
                // again so that choice takes those errors into account.
                makeRecipeSpecificEngineStatus(authCtx, init, status, params);
                visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
                visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Aggregate in-database then streaming of pivoted data");

                // A status with no engine cannot go further, so this returns early.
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

            // Query-based engines get a dialect, SQL-aware column checks and the partition
            // warning. Other engines get checks for features they cannot run: SQL-mode computed
            // columns and custom aggregates.
            if (status.getSelectedSQLBasedEngine().queryBased) {
                try {
                    init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());
                    checkParamsColumns(params, status, init.dialect);
                    checkPartitionKeyUsedAsGrouping(init, status);
                } catch (Exception e) {
                    logger.info("Failed to get SQL dialect", e);
                    // Always kept in init.error so getFullStatus_NT can report it later even when
                    // it is not put on the status here.
                    init.error = ExceptionUtils.getMessageWithCauses(e);
                    if (reportUnknownErrorsToStatus) {
                        status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to infer SQL dialect: %s", ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            } else {
                for (ComputedColumn computedColumn : params.computedColumns) {
                    if (computedColumn.mode == ComputedColumn.Mode.SQL) {
                        if (status.computedColumns == null) {
                            status.computedColumns = new RecipeStatus.StepStatus();
                        }
                        status.computedColumns.withFatal(RecipeCodes.ERR_RECIPE_PIVOT_INVALID_COMPUTED,
                                "Cannot use SQL expression '" + computedColumn.expr + "' in DSS engine");
                    }
                }

                int pivotIndex = 0;
                for (PivotElement pivot : params.pivots) {
                    for (GroupingRecipePayloadParams.GroupingValue valueColumn : pivot.valueColumns) {
                        if (StringUtils.isNotBlank(valueColumn.customAggr)) {
                            status.pivot.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_PIVOT_INVALID_AGGREGATE,
                                    "Cannot use custom aggregates in DSS engine").withPos(pivotIndex, 0));
                        }
                    }
                    pivotIndex++;
                }
            }
        }

        if (params.preFilter != null) {
            // Only an enabled filter with a dialect is re-checked. This replaces the step built
            // with the dummy dialect; a distinct-only filter keeps that earlier step.
            if (params.preFilter.enabled && init.dialect != null) {
                status.preFilter = new RecipeStatus.StepStatus();
                visualRecipesService.checkFilter(params.preFilter, init.inputDS, init.dialect, status.preFilter, true);
            }
        }

        // Runs for every engine, but only acts for a PostgreSQL dialect.
        checkParamOtherColumns(init, status, params);

        if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
            // A fresh step is built and filled with the engine-aware checks, which use the input
            // schema, the selected engine, the dialect (null for non-query engines) and
            // lower-casing rules.
            status.computedColumns = new RecipeStatus.StepStatus();
            boolean mustLowercaseColumns = visualRecipesService.mustLowerCaseColumnsNames(params,
                    status.getSelectedSQLBasedEngine());
            visualRecipesService.checkComputedColumns(params.computedColumns, init.inputDS.getSchema(), (VisualSQLRecipesBaseService.SQLBasedEngineStatus) status.selectedEngine, init.dialect, mustLowercaseColumns, status.computedColumns);
        }

        return status;
    }

    /**
     * For a PostgreSQL dialect, a first/last other column must order by a column produced by the
     * pivot part: an explicit identifier, another other column or a pivot key. Example: "price"
     * first ordered by "date" with identifiers ["id"] and keys ["country"] gives a fatal, since
     * "date" is none of those.
     */
    private void checkParamOtherColumns(StatusInitializer init, PivotRecipeStatus status, PivotRecipePayloadParams params) {
        if (init.dialect instanceof PostgreSQLDialect && params.otherColumns != null && params.otherColumns.size() > 0) {
            // Take all possible columns coming from the "pivot" part of the recipe
            Set<String> availableColumnsForOrdering = Sets.newHashSet();
            if (params.explicitIdentifiers != null) {
                availableColumnsForOrdering.addAll(params.explicitIdentifiers);
            }
            for (GroupingRecipePayloadParams.GroupingValue other : params.otherColumns) {
                if (other != null) {
                    availableColumnsForOrdering.add(other.column);
                }
            }
            if (params.pivots != null) {
                for (PivotElement pivotElement : params.pivots) {
                    if (pivotElement != null && pivotElement.keyColumns != null) {
                        availableColumnsForOrdering.addAll(pivotElement.keyColumns);
                    }
                }
            }
            // Among the "other metrics", check if any "orderColumn" is missing from the "pivot" part
            for (GroupingRecipePayloadParams.GroupingValue other : params.otherColumns) {
                // Null entries and entries without an ordering column are skipped.
                if (other == null || other.orderColumn == null) continue;
                if ((other.first || other.last) && !availableColumnsForOrdering.contains(other.orderColumn)) {
                    status.otherColumns.withFatal(RecipeCodes.ERR_RECIPE_PIVOT_UNKNOWN_COLUMN,
                        "Ordering column \"" + other.orderColumn + "\" not included. Add it or choose another ordering column.");
                }
            }
        }
    }

    /**
     * For each selectable query-based engine, translates the prefilter and every computed column
     * to SQL only to see whether that succeeds; the generated text is discarded. A failure marks
     * that engine with an error. An exception while getting the dialect happens outside the try
     * and reaches the caller.
     */
    private void makeRecipeSpecificEngineStatus(AuthCtx authCtx, StatusInitializer init, PivotRecipeStatus status,
                                                PivotRecipePayloadParams params) throws Exception {
        logger.info("Computing engine status for pivot recipe");
        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine : status.getEngines()) {
            if (!engine.isSelectable || !engine.queryBased) {
                continue;
            }

            SQLDialect dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
            try {
                FilterDescUtils.getSQLExpression(params.preFilter, dialect, init.inputDS, true);
                if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
                    for (ComputedColumn cc : params.computedColumns) {
                        ExpressionBuilder expr = QueryGenerationUtils.getComputedColumnExpr(cc, dialect, init.inputDS.getSchema());
                        expr.toSQL(dialect);
                    }
                }
            } catch (Exception e) {
                // The error wording depends on the engine type: DSS gets an
                // unsupported-configuration message, others a translation-to-SQL message.
                if (engine.type.equals("DSS")) {
                    RecipeEngineStatus.setErrorStatus(
                        "Recipe configuration is not supported: " + ExceptionUtils.getMessageWithCauses(e), engine);
                } else {
                    RecipeEngineStatus.setErrorStatus(
                        "Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e), engine);
                }
            }
        }
    }

    /**
     * Shared by the instance methods and the static validation helpers.
     */
    private static final Logger logger = Logger.getLogger("dip.recipe.pivot.status.computer");
}
