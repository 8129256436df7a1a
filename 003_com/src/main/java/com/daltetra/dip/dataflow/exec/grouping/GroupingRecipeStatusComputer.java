/*
 * Computes the validation status of a grouping recipe. It loads the payload, checks grouping keys
 * and aggregated values, picks an execution engine, generates SQL and records warnings and fatal
 * errors in separate step statuses, which are merged whenever validity is asked.
 * fastStatusIgnorePartitions is the core pass; getStatusForConversion_NT and getFullStatus_NT run
 * it inside a read transaction and then add SQL, output-schema checks with name overrides and an
 * execution plan. A StatusInitializer is filled during the core pass and read by the later steps,
 * so the core pass must run first. When the execution plan fails, the recipe's pieces are
 * explained one by one to find which step caused it.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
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
import com.daltetra.dip.server.recipes.GroupingRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Status computer for grouping recipes; every public entry point goes through
 * fastStatusIgnorePartitions, which builds the engine-independent status first and stops as soon
 * as any step holds a fatal message.
 */
public class GroupingRecipeStatusComputer extends VisualSQLRecipeStatusComputer  {
    /**
     * Loads the payload params and generates SQL and output schemas for the recipe; used in every
     * pass below.
     */
    @Autowired
    private GroupingRecipeService service;
    
    /**
     * Status split into one StepStatus per recipe step, so messages can be shown next to the step
     * that raised them; a step left null was not checked.
     */
    public static class GroupingRecipeStatus extends VisualSQLRecipeStatus {
        public RecipeStatus.StepStatus preFilter;
        public RecipeStatus.StepStatus computedColumns;
        public RecipeStatus.StepStatus group;
        /**
         * Created lazily, only when the payload has at least one custom value (a value with a null
         * column).
         */
        RecipeStatus.StepStatus customValues;
        public RecipeStatus.StepStatus postFilter;
        
        /**
         * Parsed payload, set by getEngineIndependentBaseStatus once loading succeeds; stays null
         * when loading failed, and callers return before reading it in that case.
         */
        GroupingRecipePayloadParams params;
        
        /**
         * Merges top-level, output and every non-null step status into one list; steps that were
         * never created are skipped rather than treated as empty.
         */
        @Override public InfoMessage.InfoMessages gatherAllMessages() {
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
            if (group != null) {
                ret.mergeFrom(group);
            }
            if (customValues != null) {
                ret.mergeFrom(customValues);
            }
            if (postFilter != null) {
                ret.mergeFrom(postFilter);
            }
            return ret;
        }
        
        /**
         * Invalid means at least one fatal message in any step, so a warning alone (such as no
         * grouping key) never makes the recipe invalid.
         */
        @Override public boolean isInvalid() {
            return gatherAllMessages().anyFatal();            
        }
    }
    
    /**
     * Mutable context shared between the core pass and its callers: the source and target
     * datasets, the job activity, the dialect of the selected query-based engine (null when no SQL
     * was generated) and the message of a swallowed SQL generation error.
     */
    public static class StatusInitializer {
        public Dataset inputDS;
        public Dataset outputDS;
        public SQLDialect dialect;
        public JobActivity activity;
        public String error;        
    }
    
    /**
     * The payload is the serialized grouping params; it is parsed later by service.loadParams, not
     * here.
     */
    public GroupingRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }
    
    @Override
    public GroupingRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        // Uses a fresh initializer and reports SQL generation failures directly into the status,
        // since no caller reads the initializer afterwards.
        return fastStatusIgnorePartitions(new StatusInitializer(), true, authCtx);
    }
    
    /**
     * Only adds a warning: grouping with no key is valid and yields aggregates over the whole
     * dataset.
     */
    protected void handleNoKey(RecipeStatus.StepStatus stepStatus) {
        stepStatus
        .withWarning(RecipeCodes.WARN_RECIPE_GROUPING_NO_KEY, "No selected grouping key, aggregations will be computed on the whole dataset.");    
    }
    
    /**
     * Only warns, because the output dataset is partitioned on the same column used as grouping
     * key.
     */
    protected void handlePartitionUsedAsGroupKey(RecipeStatus.StepStatus stepStatus, String col) {
        stepStatus
        .withWarning(RecipeCodes.WARN_RECIPE_GROUPING_PARTITION_USED_AS_KEY, "\""+col+"\" is a partition column. Be aware that the partitioning mechanism might override the output of this recipe.");    
    }
    
    /**
     * First validation stage, done before any engine is known: loads params, resolves the single
     * source and target datasets, checks compliance and writability, then inspects keys and
     * aggregations. Any exception while loading becomes a fatal inconsistent-recipe message on
     * output, and the method returns early so no later step reads a null params.
     */
    private GroupingRecipeStatus getEngineIndependentBaseStatus(AuthCtx authCtx, StatusInitializer init) {
        GroupingRecipeStatus status = new GroupingRecipeStatus();
        GroupingRecipePayloadParams params;
        try {
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));
            params = service.loadParams(payload, recipe, status);
            // loadParams may record problems in the status instead of throwing; if they are fatal,
            // there is nothing valid to check further.
            if (status.isInvalid()) {
                return status;
            }
            assert(params != null);
            status.params = params;
            status.engineParams = params.engineParams;            
            // The sample subgraph must have exactly one source and one target; both datasets are
            // kept in init for later SQL generation and schema checks.
            init.inputDS = init.activity.getSubgraph().getSingleSourceDataset().getMandatoryUnsafe(datasetsDAO);
            init.outputDS = init.activity.getSubgraph().getSingleTargetDataset().getMandatoryUnsafe(datasetsDAO);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, ExceptionUtils.getMessageWithCauses(e));
            return status;
        }
        status.group = new RecipeStatus.StepStatus();
        // Keys are resolved against the input schema, so a configured key whose column cannot be
        // resolved counts as no key here.
        if (params.getResolvedGroupingKeys(init.inputDS.getSchema()).isEmpty()) {
            handleNoKey(status.group);
        }
        // A global count alone is enough to count as an aggregation, even when no value is
        // aggregated.
        boolean hasAggr = params.globalCount;
        if(params.values != null && !params.values.isEmpty()) {
        	// Collects the input columns that carry an aggregation; custom names are then checked
        	// against these and against each other.
        	Set<String> usedNames = new HashSet<>();
        	for (GroupingRecipePayloadParams.GroupingValue val : params.values) {
        		if(val.column != null && val.hasAnyAggr()) {
        			hasAggr = true;
        			// custom val have null column
        			usedNames.add(val.column);
        		}
        	}
        	// detect duplicate custom names
        	for(int i=0; i < params.values.size(); i++) {
        		GroupingRecipePayloadParams.GroupingValue val = params.values.get(i);
        		if(val.column == null) { // custom
        			// A custom value is an aggregation expression by itself, so it counts even
        			// without a column.
        			hasAggr = true;
        			if(status.customValues == null) {
        				status.customValues = new RecipeStatus.StepStatus();
        			}
        			if(StringUtils.isBlank(val.customName)) {
                        status.customValues.addMessage(InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_GROUPING_INVALID_CUSTOM_VALUE, "empty name").withPos(i, 0));
        			} else if(usedNames.contains(val.customName)) {
                        status.customValues.addMessage(InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_GROUPING_INVALID_CUSTOM_VALUE, "duplicate name").withPos(i, 0));        				        				
        			}
        			// Added after the check so the first occurrence of a name passes and only
        			// later repeats are reported.
        			usedNames.add(val.customName);
        		}
        	}
        	// One warning is enough for all values, hence the break at the first string column
        	// with min or max.
        	boolean minMaxOnString = false;
        	for (GroupingRecipePayloadParams.GroupingValue val : params.values) {
        		// The column must exist in the input schema before its type is read; an unknown
        		// column is silently skipped here.
        		if ( (val.min || val.max) && StringUtils.isNotBlank(val.column) && 
        				init.inputDS.getSchema().getColumn(val.column)!=null && 
        				init.inputDS.getSchema().getColumn(val.column).getType() == Type.STRING) {
        			minMaxOnString = true;
        			break;
        		}
        	}
        	if(minMaxOnString) {
        
        		 status	.group.withWarning(RecipeCodes.WARN_RECIPE_GROUPING_MIN_MAX, "Min/Max value on 'String' type uses alphabetical order");
        	}
        } 
        
        // Values are configured but none aggregates anything, e.g. a column listed with no
        // aggregation ticked and no global count.
        if (!hasAggr && !params.values.isEmpty()) {
            status.group.withWarning(RecipeCodes.WARN_RECIPE_GROUPING_NO_AGGREGATION, "You specified no aggregation.");
        }
        return status;

    }
    
    /**
     * Core pass: engine-independent checks, engine initialization and selection, per-engine
     * feasibility, SQL generation for the chosen query-based engine, then filter and
     * computed-column checks. With reportUnknownErrorsToStatus false, a SQL generation failure is
     * kept only in init.error so the caller can report it after its own, more precise, checks.
     */
    public GroupingRecipeStatus fastStatusIgnorePartitions(StatusInitializer init, boolean reportUnknownErrorsToStatus, AuthCtx authCtx) throws IOException, DKUSecurityException {
        GroupingRecipeStatus status = getEngineIndependentBaseStatus(authCtx, init);
        if (status.isInvalid()) {
            return status;
        }
        
        GroupingRecipePayloadParams params = status.params;
        
        // Merges project-level engine preferences with the recipe's own for the selection calls
        // below.
        RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey,  recipe.type, params.enginesPreferences);
        /* Compute engine independent status */
        
        try {
            performBasicStructureChecks(status, authCtx); 
            // Engines must be initialized before any selection; the basic CDE checks run between
            // the two.
            visualRecipesService.initEngines(authCtx, init.activity, status, recipe.projectKey);
            
            performBasicCDEChecks(status, authCtx); 
            
            visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Aggregation in-database, then streaming of aggregates");
            
        } catch (Exception e) {
            logger.error("Failed to init engine", e);
            if (!status.isInvalid()) {
                // An exception raised after a fatal was already recorded is not reported again,
                // keeping the first cause visible.
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to init engine: %s", ExceptionUtils.getMessageWithCauses(e));
            }
        }
        
        
        
        
        if (!status.isInvalid()) {
        
            /* Compute engine specific status for all engines */
            try {
                // Marks engines that cannot run this recipe, so the selection is redone afterwards
                // with that knowledge; the first selection only covered generic engine checks.
                makeRecipeSpecificEnginesStatus(authCtx, init, status, params);
            
                visualRecipesService.selectEngine(authCtx, init.activity, params.engineType, status, recipe.type, repc);
                visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Aggregation in-database, then streaming of aggregates");
            
                if (status.selectedEngine == null) {
                    if (! status.isInvalid()) {
                        // Every engine was ruled out; a fatal is added only when no earlier
                        // message explains why.
                        status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "No engine selected");
                    }
                    return status;
                }
            } catch (Exception e) {
                logger.error("Failed to init engine", e);
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to init engine: %s", ExceptionUtils.getMessageWithCauses(e));
                return status;
            }
            
            
              
            
            
            // Only query-based engines get a dialect and SQL; for other engines init.dialect stays
            // null, which later filter checks accept.
            if (status.getSelectedSQLBasedEngine().queryBased) {
                try {
                    init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedSQLBasedEngine());
                    // The DSS engine runs the query in H2 mode, so SQL generation is told to
                    // target it.
                    boolean h2Mode = status.getSelectedSQLBasedEngine() != null &&  "DSS".equals(status.getSelectedSQLBasedEngine().type);
                    status.sql = service.generateSQLIgnorePartitions(init.dialect, h2Mode, params, init.inputDS, init.outputDS, true);
                    // Runs only after SQL generation succeeded, since both rely on the resolved
                    // grouping keys.
                    checkPartitionKeyUsedAsGrouping(init, status);
                } catch (Exception e) {
                    logger.info("Failed to generate SQL", e);
                    init.error = ExceptionUtils.getMessageWithCauses(e);
                    if (reportUnknownErrorsToStatus) {
                        status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to generate SQL: %s", ExceptionUtils.getMessageWithCauses(e));
                    }
                    
                }
            }
        }
        
        
        // Each step is checked only while the status is still valid, so one fatal stops the later
        // steps from adding noise.
        if (!status.isInvalid() && params.preFilter != null && params.preFilter.enabled) {
            status.preFilter = new RecipeStatus.StepStatus();
            visualRecipesService.checkFilter(params.preFilter, init.inputDS, init.dialect, status.preFilter, false);
        }
        
        
        if (!status.isInvalid() && params.computedColumns != null && !params.computedColumns.isEmpty()) {
            status.computedColumns = new RecipeStatus.StepStatus();
            // Computed columns are checked against the input schema with the case rules of the
            // selected engine.
            boolean mustLowercaseColumns = visualRecipesService.mustLowerCaseColumnsNames(params, status.getSelectedSQLBasedEngine());
            visualRecipesService.checkComputedColumns(params.computedColumns, init.inputDS.getSchema(), status.getSelectedSQLBasedEngine(), init.dialect, mustLowercaseColumns, status.computedColumns);
        }
        
        
        if (!status.isInvalid() &&  params.postFilter != null && params.postFilter.enabled) {
            status.postFilter = new RecipeStatus.StepStatus();
            // No dataset is given for the post-filter because the output schema is not computed at
            // this point; getFullStatus_NT rechecks it against that schema.
            visualRecipesService.checkFilter(params.postFilter, null, init.dialect, status.postFilter, false);
        }
        
        return status;
    }
        
    
    /**
     * Warns for each resolved grouping key whose column is also a partition dimension of the
     * output. Example: output partitioned by "day" and grouped on "day" gives one warning on the
     * group step. Unpartitioned outputs are skipped.
     */
    private void checkPartitionKeyUsedAsGrouping(StatusInitializer init, GroupingRecipeStatus status) {
        PartitioningScheme partitionScheme = init.outputDS.getPartitioningSchema();
        if (partitionScheme != null) {
            List<String> partitionKeys = partitionScheme.getDimensionNames();
            for (GroupingRecipePayloadParams.GroupingKey groupKey: status.params.getResolvedGroupingKeys(init.inputDS.getSchema())) {
                if (partitionKeys.contains(groupKey.column)) {
                    handlePartitionUsedAsGroupKey(status.group, groupKey.column);
                }
            }
        }
     }

    @Override
    public GroupingRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        StatusInitializer init = new StatusInitializer();
        GroupingRecipeStatus status;
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, true, authCtx);
            if (status.isInvalid()) {
                logger.warn("Recipe status is invalid. Try to generate query anyway:");
            }
            status.sql = service.generateSQL(init.activity, init.dialect, false, status.params, true);
        }
        return status;
    }
    
    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws IOException, DKUSecurityException {
        StatusInitializer init = new StatusInitializer();
        GroupingRecipeStatus status;
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, false, authCtx);
            if (status.isInvalid()) {
                // Guarantees the output step carries a fatal message whenever some other step made
                // the status invalid.
                fixupStatusOutputInvalid(status);
                return status;
            }
        }
        
        GroupingRecipePayloadParams params = status.params;
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();
        Dataset inputDS = init.inputDS;
        SQLDialect dialect = init.dialect;
        
        VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest request = JSON.parse(requestData, VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest.class);
        // Without a request, or when an exact plan is asked for, the full explain is kept.
        if (request != null && !request.exactPlan) {
            visualRecipesService.enableSimplifiedExplainPlan(selectedEngine, params);
        }
        
        /* Check prefilter */
        String preFilterSQLExpression = null;
        // A filter is also checked when it is disabled but uses DISTINCT, since DISTINCT still
        // changes the query. The returned SQL expression is kept to test the filter alone if the
        // plan later fails.
        if (dialect != null && params.preFilter != null && (params.preFilter.enabled || params.preFilter.distinct)) {
            status.preFilter  = new RecipeStatus.StepStatus();
            // Non-DSS query-based engines need the full filter translated to SQL; the DSS engine
            // does not.
            boolean translateFully = selectedEngine.queryBased && !selectedEngine.type.equals("DSS");
            preFilterSQLExpression = visualRecipesService.checkFilter(params.preFilter, inputDS, dialect, status.preFilter, translateFully);
        }
        
        boolean lowerCaseColumnsNames;
        
        try {
            lowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
            // The output schema depends on the column-case rule, the dialect's identifier length
            // limit (none without a dialect) and whether multiple-mode values become a native
            // array for this engine and output.
            status.outputSchemaBeforeOverride = service.getOutputSchemaBeforeOverride(
            		inputDS, 
            		params, 
            		lowerCaseColumnsNames, 
            		dialect== null?null:dialect.getIdentifiersMaxLength(), 
            		GroupingRecipeService.shouldUseNativeArrayForMultipleMode(selectedEngine.type, init.outputDS));
        } catch (Exception e) {
            logger.error("Failed to compute output schema", e);
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute output schema: %s", ExceptionUtils.getMessageWithCauses(e));
            return status;
        }
        
        /* Check postfilter */
        String postFilterSQLExpression = null;
        // The post-filter runs on grouped rows, so it is checked against a dataset holding the
        // computed output schema, before name overrides.
        if (dialect != null && status.outputSchemaBeforeOverride != null && params.postFilter != null && (params.postFilter.enabled || params.postFilter.distinct)) {
            status.postFilter  = new RecipeStatus.StepStatus();
            boolean translateFully = selectedEngine.queryBased && !selectedEngine.type.equals("DSS");
            postFilterSQLExpression = visualRecipesService.checkFilter(params.postFilter, new Dataset().withSchema(status.outputSchemaBeforeOverride), dialect, status.postFilter, translateFully);
        }
        
        if (status.isInvalid()) {
            fixupStatusOutputInvalid(status);
            return status;
        }
        
        // Applied only once the recipe is known valid; it may still add fatal messages itself.
        checkOutputSchema(status, params, lowerCaseColumnsNames);
        
        /*Compute execution plan */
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
                // Other failures keep the raw message so investigateExecutionPlanFailure can
                // attribute it to a specific step.
                executionPlanFailed = true;
                executionPlanErrMsg = e.getMessage();
                status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute execution plan: %s", ExceptionUtils.getMessageWithCauses(e));
            }
            
            if (executionPlanFailed) {
                try {
                    investigateExecutionPlanFailure(status, init, executionPlanErrMsg, authCtx, preFilterSQLExpression, postFilterSQLExpression);
                } catch (Exception e) {
                    // A failure while searching for the cause is only logged; the plan failure
                    // itself is already recorded above.
                    logger.error("Failed to determe error cause", e);
                }
            }
            
        }
        
        
        // Reports a SQL generation failure kept aside by the core pass, only when no other fatal
        // already explains it.
        if (init.error != null && !status.isInvalid()) {
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Unknown error: %s", init.error);
        }
        
        fixupStatusOutputInvalid(status);
        return status;
    }



    /**
     * Keeps the rule that an invalid status always has a fatal at output level. Example: a fatal
     * only in the pre-filter step adds a generic output error; if output already has one, nothing
     * is added.
     */
    private void fixupStatusOutputInvalid(VisualSQLRecipeStatus status) {
        if (status.isInvalid() && !status.output.anyFatal()) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Failed to validate all recipe steps");
        }
    }
    
    /**
     * For each selectable engine, sets an error status when that engine cannot run this recipe;
     * error-free engines stay eligible for the second selection.
     */
    private void makeRecipeSpecificEnginesStatus(AuthCtx authCtx, StatusInitializer init, GroupingRecipeStatus status, GroupingRecipePayloadParams params) throws Exception {
        logger.infoV("Computing engine status for grouping recipe");
        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine: status.getEngines()) {
            if (!engine.isSelectable) continue;

            boolean forceH2 = false;
            // A test property forces H2 mode for the DSS engine; if it appears several times, the
            // last value wins.
            for (AbstractSQLConnection.CustomDatabaseProperty prop: recipe.dkuProperties) {
                if ("dku.test.useH2".equals(prop.name)) {
                    forceH2 = "true".equals(prop.value);
                }
            }
            
            
            // Features the DSS engine only supports through H2 switch it to H2 mode before the SQL
            // trial below.
            if (engine.type.equals("DSS") && (forceH2 || dssEngineNeedsH2(params))) {
                VisualSQLRecipesBaseService.h2ModeOn(engine, false, null, null);
            }
            
            // The first DISTINCT problem rules the engine out and skips the remaining checks for
            // it.
            if (!engine.canDistinctSelect) {
                if (params.preFilter != null && params.preFilter.distinct) {
                    RecipeEngineStatus.setErrorStatus("Cannot use DISTINCT in pre-filter", engine);
                    continue;
                } else if (params.postFilter != null && params.postFilter.distinct) {
                    RecipeEngineStatus.setErrorStatus("Cannot use DISTINCT in post-filter", engine);
                    continue;
                }
            }
            
            // A trial SQL generation: failure rules out the engine, with wording that depends on
            // whether it is the DSS engine.
            if (engine.queryBased) {
	            try {
	                SQLDialect dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
	                boolean h2Mode = engine != null && "DSS".equals(engine.type);
	                service.generateSQLIgnorePartitions(dialect, h2Mode, status.params, init.inputDS, init.outputDS, false);
	            } catch (Exception e) {
	            	if (engine.type.equals("DSS")) {
	            		RecipeEngineStatus.setErrorStatus("Recipe configuration is not supported: " + ExceptionUtils.getMessageWithCauses(e), engine);
	            	} else {
	            		RecipeEngineStatus.setErrorStatus("Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e), engine);
	            	}
	            }
	                        
            }
            // Median is rejected on the DSS engine even after a successful SQL trial.
            if (engine.type.equals("DSS")) {
            	for(GroupingRecipePayloadParams.GroupingValue gv : params.values) {
            		if(gv.median) {
            			RecipeEngineStatus.setErrorStatus("Median is not supported by DSS engine", engine);
            		}
            	}
            }
        }
    }
    
    /**
     * The DSS engine needs H2 when any part of the recipe is written in SQL or uses DISTINCT:
     * custom aggregation expressions, SQL-language or DISTINCT filters, or SQL computed columns.
     */
    private boolean dssEngineNeedsH2(GroupingRecipePayloadParams params) {
        // custom aggregations (no column) need H2
        for (GroupingRecipePayloadParams.GroupingValue val : params.values) {
            if (val.column == null) {
                return true;
            }
        }
        
        if (params.preFilter != null && (params.preFilter.distinct || params.preFilter.getExpressionLanguage() == FilterDesc.ExpressionLanguage.SQL)) {
            return true;
        }
        
        if (params.postFilter != null && (params.postFilter.distinct || params.postFilter.getExpressionLanguage() == FilterDesc.ExpressionLanguage.SQL)) {
            return true;
        }
        
        if (params.computedColumns != null) {
            for (ComputedColumn computedColumn: params.computedColumns) {
                if (computedColumn.mode == ComputedColumn.Mode.SQL) {
                    return true;
                }
            }
        }
        
        return false;     
    }
    
    /**
     * Builds outputSchema as a copy of the schema before overrides, renaming columns that have a
     * non-blank override and lowercasing the new name when the engine requires it. Duplicates are
     * detected without regard to case: overrides "Total" and "total" give one fatal. An empty
     * resulting schema is fatal too.
     */
    private void checkOutputSchema(GroupingRecipeStatus status, GroupingRecipePayloadParams params, boolean lowerCaseColumnsNames) {
        try {
            if (status.outputSchemaBeforeOverride != null) {
                status.outputSchema = new Schema(status.outputSchemaBeforeOverride);
                if(params.outputColumnNameOverrides != null) {
                	HashSet<String> usedNames = new HashSet<>();
                	for(SchemaColumn sc : status.outputSchema.columns) {
                		String colName = sc.getName();
                		String overrideName = params.outputColumnNameOverrides.get(sc.getName());
                		if(StringUtils.isNotBlank(overrideName)) {
                			colName = overrideName;
                			if(lowerCaseColumnsNames) {
                				overrideName = overrideName.toLowerCase();
                			}
                			sc.setName(overrideName);
                		} 
                		// Lowercased only for comparison; columns without override keep their name
                		// in the schema.
                		colName = colName.toLowerCase();
						if (StringUtils.isNotBlank(colName) && usedNames.contains(colName)) {
							status.output.withFatalV(RecipeCodes.ERR_RECIPE_GROUPING_DUPLICATE_OUTPUT,
									"Duplicate name: '" + colName + "'");
                		}
                		usedNames.add(colName);
                	}
                }
                if(status.outputSchema.columns.size() == 0) {
                    status.output.withFatalV(RecipeCodes.ERR_RECIPE_EMPTY_OUTPUT_SCHEMA, "Empty output schema");
                }
            }
        } catch (Exception e) {
            status.output.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Error computing schema: %s", ExceptionUtils.getMessageWithCauses(e));
        }
    }

 
    // Tries the parts of the recipe separately to locate the cause of a failed execution plan
    private void investigateExecutionPlanFailure(GroupingRecipeStatus status,StatusInitializer init, String  executionPlanErrMsg, AuthCtx authCtx, 
            String preFilterSQLExpression, String postFilterSQLExpression) throws Exception {
    	// Hive plan errors are reported as they are, without testing the pieces.
    	if (status.getSelectedSQLBasedEngine().type.equals("HIVE")) {
    		status.output.withFatal(RecipeCodes.ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, executionPlanErrMsg);
    		return;
    	}
    	
        
        boolean errorOriginFound = false;
        ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
        
        boolean isH2Mode = VisualSQLRecipesBaseService.SQLBasedEngineStatus.isH2Mode(status.getSelectedSQLBasedEngine());
        
        // H2 mode queries the dataset by its full name; other engines use the resolved input
        // table.
        SQLUtils.SQLTable table;
        if (isH2Mode) {
            table = new SQLUtils.SQLTable(null, null, init.inputDS.getFullName(), false);
        } else {
            // use input table
            table = DatasetUtils.getResolvedTableWithSparkSQLFallback(init.inputDS, init.dialect, status.params.engineParams);
        }
        
    	// A resolved key with no column is reported at its index in the group step.
    	List<GroupingRecipePayloadParams.GroupingKey> resolvedGroupingKeys = status.params.getResolvedGroupingKeys(init.inputDS.getSchema());
    	// 1: check grouping keys
    	if(!resolvedGroupingKeys.isEmpty()) {
    		for(int k = 0; k < resolvedGroupingKeys.size(); k++) {
    			GroupingRecipePayloadParams.GroupingKey key = resolvedGroupingKeys.get(k);
    			if(key.column == null) {
        			status.group.addMessage(InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_GROUPING_INVALID_KEY, "Grouping key without column")
        					 .withPos(k, 0));    				
    			}
    		}
    	}
    	// 2: check extra custom values
    	if(status.params.values != null && !status.params.values.isEmpty()) {
    	    // Each custom expression is tested in a query of its own, grouped by the first input
    	    // column so the aggregate is valid SQL; the first column is used only because every
    	    // non-empty schema has one.
    	    Schema inputSchema = init.inputDS.getSchema();
            if (inputSchema != null && !inputSchema.columns.isEmpty()) {
                String firstColumn = inputSchema.columns.get(0).getName();
                for(int i=0; i<status.params.values.size(); i++) {
                    GroupingRecipePayloadParams.GroupingValue value = status.params.values.get(i);
                    if(value.column == null) {
                        if(StringUtils.isBlank(value.customName)) {
                            status.customValues.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_GROUPING_INVALID_CUSTOM_VALUE, "Empty name").withPos(i, 0));
                        } else if(StringUtils.isBlank(value.customExpr)) {
                            status.customValues.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_GROUPING_INVALID_CUSTOM_VALUE, "Empty expression").withPos(i, 0));
                        } else {
                            String sql = null;
                            try {
                                SelectQueryBuilder qb = new SelectQueryBuilder();
                                // Example of the query built: select the custom expression from
                                // the input table, grouped by the first column.
                                qb.select(ef.expr(value.customExpr));
                                qb.from(table, null);
                                qb.group(ef.col(firstColumn));
                                sql = qb.toSQL(init.dialect);
                                logger.info("Check custom aggregation "+value.customName);
                                logger.info(sql);
                                getExecutionPlan(authCtx, init.inputDS, status.getSelectedSQLBasedEngine(), sql, status.params.engineParams);
                            } catch (Exception e) {
                                logger.info("grouping value test failed:");
                                logger.info(sql);
                                status.customValues.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_GROUPING_INVALID_CUSTOM_VALUE, formatDatabaseErrorMsg(e.getMessage(), init.dialect)).withPos(i, 0));
                                errorOriginFound = true;
                            }
                        }
                    }
                }
            }
    	}

        // 3: check prefilter
        if (preFilterSQLExpression != null) {
            // The pre-filter is tested as a plain WHERE on the input table, without grouping.
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.from(table, null);
            qb.where(ef.expr(preFilterSQLExpression));
            String sql = qb.toSQL(init.dialect);
            try {
                getExecutionPlan(authCtx, init.inputDS, status.getSelectedSQLBasedEngine(), sql, status.params.engineParams);
            } catch (Exception e) {
                logger.error("Prefilter execution failed:", e);
                logger.error(sql);
                status.preFilter.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_GROUPING_INVALID_FILTER, formatDatabaseErrorMsg(e.getMessage(), init.dialect)).withPos(1, 0));
                errorOriginFound = true;
            }
        }
        
        
        // 4: check postfilter
        if (postFilterSQLExpression != null) {
            try {
                // Works on a deep copy so the status params keep their post-filter. If the query
                // without post-filter plans fine, the post-filter is blamed with the original
                // error; if it still fails, the exception is dropped and the post-filter is not
                // blamed.
                GroupingRecipePayloadParams params = (GroupingRecipePayloadParams) JSON.deepCopy(status.params);
                params.postFilter = null;
                String sql = service.generateSQLIgnorePartitions(init.dialect, isH2Mode, params, init.inputDS, init.outputDS, false);
                getExecutionPlan(authCtx, init.inputDS, status.getSelectedSQLBasedEngine(), sql, status.params.engineParams);
                
                status.postFilter.addMessage(InfoMessage.fatal(RecipeCodes.ERR_RECIPE_GROUPING_INVALID_FILTER, formatDatabaseErrorMsg(executionPlanErrMsg, init.dialect)).withPos(1, 0));
                errorOriginFound = true;
            } catch (Exception e) {
            }
            
        }
        
        if (!errorOriginFound) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
        }
    }
    
    
    /**
     * Shared by all status computers of this class; SQL that fails to plan is logged at info
     * level.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.grouping.status");
}
