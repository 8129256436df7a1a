/*
 * Works out the validation status of a vstack recipe as a VStackRecipeStatus that holds messages
 * for each step. The private fastStatusIgnorePartitions loads the params, prepares the engines,
 * picks an engine and its SQL dialect, resolves the input datasets, computes the output schema
 * and, for query-based engines, generates SQL. It leaves its partial results in a
 * StatusInitializer that the callers read afterwards. getStatusForConversion_NT regenerates the
 * SQL from those results. getFullStatus_NT goes on to check the filters, the columns and the
 * origin column, and to compute an execution plan. fixupStatusOutputInvalid makes a fatal message
 * in any step also show up as a fatal on the output step.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fields used here but not declared, such as recipe, payload, transactionService,
 * visualRecipesService, recipesValidationService and datasetsDAO, come from
 * VisualSQLRecipeStatusComputer.
 */
public class VStackRecipeStatusComputer extends VisualSQLRecipeStatusComputer {
    /**
     * Loads the vstack params from the payload and generates the SQL and output schema that the
     * status checks rely on.
     */
    @Autowired
    private VStackRecipeService service;

    /**
     * selectedColumns is created eagerly, so the checks in getFullStatus_NT can attach fatals to
     * it without a null test; the other step statuses stay null unless their feature is used.
     */
    public static class VStackRecipeStatus extends VisualSQLRecipeStatus {
        RecipeStatus.StepStatus preFilters;
        RecipeStatus.StepStatus selectedColumns = new RecipeStatus.StepStatus();
        RecipeStatus.StepStatus originColumn;
        RecipeStatus.StepStatus postFilter;
        VStackRecipePayloadParams params;
        boolean canDistinct;

        /**
         * Merges the top-level messages with the output step and every step status that is not
         * null, so one list holds all messages of the recipe.
         */
        @Override
        public InfoMessage.InfoMessages gatherAllMessages(){
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            if (output != null) ret.mergeFrom(output);
            if (preFilters != null) ret.mergeFrom(preFilters);
            if (selectedColumns != null) ret.mergeFrom(selectedColumns);
            if(originColumn != null) ret.mergeFrom(originColumn);
            if(postFilter != null) ret.mergeFrom(postFilter);
            return ret;
        }

        /**
         * Rebuilds the merged messages on each call, so a fatal added to any step after an earlier
         * call is still taken into account.
         */
        @Override
        public boolean isInvalid(){
            return gatherAllMessages().anyFatal();
        }
    }

    /**
     * Holds intermediate results of fastStatusIgnorePartitions for the caller; a field stays null
     * when that method returned or failed before setting it. error keeps a SQL generation failure
     * so it can be reported later instead of failing the fast status.
     */
    private static class StatusInitializer {
        List<Dataset> sources;
        SQLDialect dialect;
        Map<String, Dataset> datasetsMap;
        public JobActivity activity;
        public String error;
    }

    public VStackRecipeStatusComputer(SerializedRecipe recipe, String payload){
        super(recipe, payload);
    }

    /**
     * The intermediate results are not needed here, so a throwaway initializer is passed in.
     */
    @Override
    public VStackRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        return fastStatusIgnorePartitions(new StatusInitializer(), authCtx);
    }

    /**
     * Recomputes the fast status inside a read transaction, then generates SQL with the resolved
     * dialect; this SQL replaces the one that ignores partitioning, which the fast status stored.
     */
    @Override
    public VisualSQLRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        StatusInitializer init = new StatusInitializer();
        try(Transaction t = transactionService.beginRead()){
            VStackRecipeStatus status = fastStatusIgnorePartitions(init, authCtx);
            // init.dialect stays null when the fast status stopped before resolving a dialect, for
            // example when the params could not be parsed.
            if(init.dialect == null)
                throw ErrorContext.iae("No SQL dialect is selected");
            boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(status.params, status.getSelectedSQLBasedEngine());
            status.sql = service.generateSQL(init.activity, init.dialect, status.params, lowerCase);
            return status;
        }
    }

    /**
     * Only the fast status runs inside the read transaction; the checks after it work on the
     * params, datasets and dialect already loaded into the initializer.
     */
    @Override
    public VStackRecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData){
        StatusInitializer init = new StatusInitializer();
        final VStackRecipeStatus status;
        try(Transaction t = transactionService.beginRead()){
            status = fastStatusIgnorePartitions(init, authCtx);
            // Makes an invalid status also carry a fatal on its output step before the early
            // return below.
            fixupStatusOutputInvalid(status);
        }
        if(status.isInvalid()) return status;
        VStackRecipePayloadParams params = status.params;
        SQLDialect dialect = init.dialect;
        Map<String, Dataset> datasetsMap = init.datasetsMap;

        // When the request asks for no exact plan, the params are changed so that a simplified
        // explain plan is used for the execution plan computed below.
        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request = (VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest) JSON.parse(requestData, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);
        if(request != null && !request.exactPlan){
            visualRecipesService.enableSimplifiedExplainPlan(status.getSelectedSQLBasedEngine(), params);
        }

        // Any exception thrown by the checks below is turned into a fatal on the output step by
        // the catch at the end.
        try {
            // check pre-filters
            boolean queryBased = status.getSelectedSQLBasedEngine().queryBased;
            // DISTINCT is offered only for query-based engines.
            status.canDistinct = queryBased;

            for (int i = 0; i < params.virtualInputs.size(); i++) {
                VStackRecipePayloadParams.InputDesc input = params.virtualInputs.get(i);
                // A pre-filter is checked only when it is enabled or asks for DISTINCT; the first
                // such input creates one StepStatus that every later input shares. DISTINCT on an
                // engine that is not query-based is only a warning here, whereas on the
                // post-filter it is fatal.
                if (input.preFilter != null && (input.preFilter.enabled || input.preFilter.distinct)) {
                    if (status.preFilters == null) status.preFilters = new RecipeStatus.StepStatus();
                    visualRecipesService.checkFilter(input.preFilter, datasetsMap.get(input.name), dialect, status.preFilters, queryBased);
                    if(input.preFilter.distinct && !queryBased){
                        status.preFilters.withWarning(RecipeCodes.ERR_RECIPE_VSTACK_INVALID_FILTER, "Distinct option may not available with these input datasets.");
                    }
                }
            }

            // This check and the following column checks stop at the first problem and return at
            // once, so later checks and the final fixupStatusOutputInvalid do not run. The wording
            // of the message depends on whether the mode is FROM_INDEX or REMAP.
            if (params.selectedColumns == null || params.selectedColumns.isEmpty()) {
                if( params.mode != VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX && params.mode != VStackRecipePayloadParams.SchemaMergeMode.REMAP) {
                    status.selectedColumns.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_NO_COLUMN, "Empty list of selected columns.");
                }else{
                    status.selectedColumns.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_NO_OUTPUT_COLUMN,"No output column");
                }
                return status;
            }

            // Rejects any selected column name that is the empty string or null.
            if (params.selectedColumns.contains("") || params.selectedColumns.contains(null)) {
                status.selectedColumns.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_INVALID_COLUMN,"Column name is empty");
                return status;
            }

            // FROM_INDEX maps output columns by position, so it cannot work without the list of
            // indexes.
            if ((params.selectedColumnsIndexes == null || params.selectedColumnsIndexes.isEmpty()) && params.mode==VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX) {
                status.selectedColumns.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_NO_OUTPUT_COLUMN,"No list of selected columns.");
                return status;
            }

            // The indexes must be distinct and there must be one for each name; indexes [0,2,2]
            // with names [a,b,c] give a set of size 2, and indexes [0,1] with three names give 2
            // against 3, so both are fatal.
            if (params.mode == VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX) {
                Set<Integer> selectedColumnsIndexes = new HashSet<>(params.selectedColumnsIndexes);
                if (selectedColumnsIndexes.size() != params.selectedColumnsIndexes.size() || selectedColumnsIndexes.size() != params.selectedColumns.size()) {
                    status.selectedColumns.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_INCONSISTENT_OUTPUT_COLUMNS,"Selected output columns names and indexes do not match.");
                    return status;
                }
            }

            // In REMAP every input must give exactly one match for each selected column; with 3
            // selected columns, the first input that has 2 entries in columnsMatch is fatal.
            if (params.mode == VStackRecipePayloadParams.SchemaMergeMode.REMAP) {
                int theoreticalSize = params.selectedColumns.size();
                for (VStackRecipePayloadParams.InputDesc virtualInput : params.virtualInputs) {
                    if (virtualInput.columnsMatch.size() != theoreticalSize) {
                        status.selectedColumns.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_COLUMN_MISSMATCH,"Number of target columns do not match number of selected columns.");
                        return status;
                    }
                }
            }

            // Detects duplicate output names in FROM_INDEX and REMAP modes, folding case when the
            // engine needs lower-case names; "Id" and "ID" with lowerCase give a set of size 1
            // against 2, so the check fails.
            if (params.mode == VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX || params.mode == VStackRecipePayloadParams.SchemaMergeMode.REMAP) {
                Set<String> selectedColumns;
                boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(status.params, status.getSelectedSQLBasedEngine());
                if(lowerCase){
                    selectedColumns = new HashSet<>();
                    for(String selectedColumn : params.selectedColumns){
                        selectedColumns.add(selectedColumn.toLowerCase());
                    }
                }else{
                    selectedColumns = new HashSet<>(params.selectedColumns);
                }
                if (selectedColumns.size() != params.selectedColumns.size()) {
                    status.selectedColumns.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_DUPLICATE_OUTPUT_COLUMNS,"Duplicate name in output columns.");
                    return status;
                }
            }

            // A blank or invalid origin name is fatal and ends the checks; a clash with a selected
            // column is fatal too, but the loop only breaks, so the post-filter and plan steps
            // still run.
            if(params.addOriginColumn){
                status.originColumn = new RecipeStatus.StepStatus();
                if(StringUtils.isBlank(params.originColumnName) || !params.isValidColumnName(params.originColumnName)){
                    status.originColumn.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_INVALID_COLUMN, "Invalid origin column name");
                    return status;
                }else{
                    for(String selectedCol : params.selectedColumns){
                        if(params.originColumnName.equals(selectedCol)
                            || (dialect != null && dialect.hasCaseInsensitiveColumns() && params.originColumnName.equalsIgnoreCase(selectedCol))){
                            status.originColumn.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_INVALID_COLUMN, "Invalid origin column name: duplicate");
                            break;
                        }
                    }
                }
            }

            // An enabled post-filter is checked against a dataset built around the computed output
            // schema.
            if(params.postFilter != null){
                if(params.postFilter.enabled) {
                    status.postFilter = new RecipeStatus.StepStatus();
                    visualRecipesService.checkFilter(params.postFilter, new Dataset()
                            .withSchema(status.outputSchema), dialect, status.postFilter, queryBased);
                }else if(params.postFilter.distinct){
                    status.postFilter = new RecipeStatus.StepStatus();
                }
                if(params.postFilter.distinct && !queryBased) {
                    status.postFilter.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_INVALID_FILTER, "Distinct option is not available with the provided input datasets.");
                }
            }

            // The execution plan uses the SQL from the fast status and is skipped when either
            // filter step already has a fatal.
            if (
                needToComputeExecutionPlan(status.getSelectedSQLBasedEngine(), status, request)
                && (status.preFilters == null || !status.preFilters.anyFatal())
                && (status.postFilter == null || !status.postFilter.anyFatal())) {
                try {
                    status.executionPlan = getExecutionPlan(authCtx, init.sources, status.getSelectedSQLBasedEngine(), status.sql, params.engineParams);
                } catch (ExecutionPlanService.HiveTableNotFound e) {
                    logger.error("Failed to compute execution plan", e);
                    status.output.withWarning(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, "Table not found in Hive global metastore: " + ExceptionUtils.getMessageWithCauses(e));
                } catch (Exception e) {
                    logger.error("Failed to compute execution plan", e);
                    logger.info("Query:\n" + status.sql);
                    status.output.withWarning(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
            }

            // The SQL generation error kept by the fast status is reported only if nothing else is
            // fatal; a new output StepStatus replaces the old one, so earlier output messages such
            // as plan warnings are dropped.
            if (init.error != null && !status.isInvalid()) {
                status.output = new RecipeStatus.StepStatus();
                status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, init.error);
            }
        } catch (Exception e) {
            logger.error("Invalid vstack recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }
        // Runs only on the paths that do not return early above.
        fixupStatusOutputInvalid(status);
        return status;
    }

    /**
     * Has two phases: a failure to parse the params returns at once with an inconsistent-recipe
     * fatal, while a later failure gives a validation fatal and keeps whatever the initializer
     * already holds.
     */
    private VStackRecipeStatus fastStatusIgnorePartitions(StatusInitializer init, AuthCtx authCtx) {
        VStackRecipeStatus status = new VStackRecipeStatus();
        try{
            performBasicStructureChecks(status, authCtx);

            FlowRecipe fr = new FlowRecipe(recipe);
            // The job activity built from the recipe's sample subgraph is what engine selection,
            // dialect lookup, dataset lookup and schema computation below all work on.
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));

            status.params = service.loadParams(payload, recipe);
            status.engineParams = status.params.engineParams;
        } catch (Exception e) {
            logger.error("Failed to parse params", e);
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, "Failed to parse params: %s ", ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        try {
            // Runs before engine selection, so the per-engine errors set there are already in the
            // status when selectEngine runs.
            initEngines(authCtx, init, status);

            // Resolves the engine preferences from the recipe's project and type together with
            // those in the params.
            RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, status.params.enginesPreferences);
            visualRecipesService.selectEngine(authCtx, init.activity, status.params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Streaming of rows");

            init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());

            init.sources = new ArrayList<>();
            // Every source dataset of the subgraph is collected; these are the sources given to
            // the execution plan computation.
            for (FlowDataset fd : init.activity.getSubgraph().getSourceDatasets()) {
                init.sources.add(fd.getMandatory(datasetsDAO));
            }

            init.datasetsMap = new HashMap<>();
            // Keyed by input name, so two inputs with the same name share one entry and the later
            // lookup wins.
            for (VStackRecipePayloadParams.InputDesc input : status.params.virtualInputs) {
                init.datasetsMap.put(input.name, ServiceUtils.getDataset(init.activity, datasetsDAO, input.name));
            }

            // Returns before the schema and SQL steps, since those steps cannot produce an origin
            // column without a name.
            if(status.params.addOriginColumn && StringUtils.isBlank(status.params.originColumnName)){
                status.originColumn = new RecipeStatus.StepStatus();
                status.originColumn.withFatal(RecipeCodes.ERR_RECIPE_VSTACK_INVALID_COLUMN, "Origin column name is empty");
                return status;
            }

            VStackRecipeSchemaComputer schemaComputer = new VStackRecipeSchemaComputer(authCtx, init.activity);
            schemaComputer.setParams(status.params);
            status.outputSchema = schemaComputer.getSchema();

            // SQL is generated only for a query-based engine; a failure does not make the fast
            // status fatal but is stored in init.error, with toString used when the exception has
            // no message.
            if( status.getSelectedSQLBasedEngine().queryBased ) {
                try {
                    Schema outputSchema = service.getOutputSchema(init.activity, status.params, false);
                    status.sql = service.generateSQLIgnorePartitioning(init.datasetsMap, outputSchema, status.params, init.dialect);
                } catch (Exception e) {
                    logger.error("Failed to generate SQL query", e);
                    init.error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
            }
            // These checks run last; an exception from them becomes a validation fatal through the
            // catch below.
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);
        }catch(Exception e){
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        return status;
    }

    /**
     * After the shared engine setup, marks each selectable engine with an error when it cannot do
     * DISTINCT but a filter asks for it. For each query-based engine it also tries to generate SQL
     * with lowerCase set to true, and marks the engine with an error if that fails.
     */
    private void initEngines(AuthCtx authCtx, StatusInitializer init, VStackRecipeStatus status) throws Exception {
        visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);

        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine : status.getEngines()) {
            if (!engine.isSelectable) continue;

            if (!engine.canDistinctSelect) {
                for (VStackRecipePayloadParams.InputDesc input : status.params.virtualInputs) {
                    if (input.preFilter != null && input.preFilter.distinct) {
                        RecipeEngineStatus.setErrorStatus("Cannot use DISTINCT in pre-filter", engine);
                    }
                }
                if (status.params.postFilter != null && status.params.postFilter.distinct) {
                    RecipeEngineStatus.setErrorStatus("Cannot use DISTINCT in post-filter", engine);
                }
            }

            if (engine.queryBased) {
                try {
                    SQLDialect dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
                    // This throws an Error rather than an Exception, so the catch below does not
                    // take it, and neither does the catch in fastStatusIgnorePartitions.
                    if (dialect == null) throw new Error("Unexpected: no dialect for engine: " + engine.type);
                    service.generateSQL(init.activity, dialect, status.params, true);
                } catch (Exception e) {
                    // The error message for the engine of type "DSS" says the configuration is not
                    // supported; for any other engine it says the recipe cannot be translated to
                    // SQL.
                    if(engine.type.equals("DSS")){
                        RecipeEngineStatus.setErrorStatus("Recipe configuration is not supported: " + ExceptionUtils.getMessageWithCauses(e), engine);
                    }else{
                        RecipeEngineStatus.setErrorStatus("Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e), engine);
                    }
                }
            }
        }
    }

    /**
     * When some step is fatal but the output step has no fatal, adds a generic fatal to the output
     * step, so the output step shows that the recipe is invalid.
     */
    private void fixupStatusOutputInvalid(VisualSQLRecipeStatus status) {
        if(status.isInvalid() && !status.output.anyFatal()){
            status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Failed to validate all recipe steps");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.vstack.status");
}
