/*
 * Computes the validation status of a fuzzy join recipe in two passes. fastStatusIgnorePartitions
 * runs the structure and engine checks, registers the single in-memory engine, loads and validates
 * the join params and prepares the input datasets. It records any failure on the join step instead
 * of throwing. getFullStatus_NT runs that pass inside a read transaction and returns early if it
 * is already invalid. Otherwise it reuses the helper and activity that StatusInitializer carries
 * over, and adds the join, output-schema and selected-column checks. FuzzyJoinRecipeStatus
 * collects messages per step and derives its validity from the merged messages.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin;

import static com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams.DistanceType.GEO;
import static com.daltetra.dip.recipes.consistency.RecipeCodes.ERR_RECIPE_GENERIC_ERROR;
import static com.daltetra.dip.recipes.consistency.RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN;
import static com.daltetra.dip.recipes.consistency.RecipeCodes.ERR_RECIPE_JOIN_INVALID_SELECTED;
import static com.daltetra.dip.recipes.consistency.RecipeCodes.ERR_RECIPE_VALIDATION_FAILED;
import static com.daltetra.dip.recipes.consistency.RecipeCodes.WARN_RECIPE_JOIN_EXPENSIVE;
import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams.DistanceType;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams.JoinDesc;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams.MatchingCondition;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnsStepStatus;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipeStatus;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeStatusUtils;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

public class FuzzyJoinRecipeStatusComputer extends RecipeStatusComputer {

    public static class FuzzyJoinEngineStatus extends RecipeEngineStatus {
        /**
         * Starts true for every engine created here. Nothing in this class changes it.
         */
        public boolean canFullOuterJoin = true;

        public FuzzyJoinEngineStatus() {
        }

        public FuzzyJoinEngineStatus(String type, String typeLabel, String variant, String variantLabel, String label) {
            super(type, typeLabel, variant, variantLabel, label);
        }
    }

    public static class FuzzyJoinRecipeStatus extends RecipeStatus implements JoinLikeRecipeStatus {
        /**
         * inputColumns starts null and gatherAllMessages skips it then. The other steps start out
         * empty, so messages can be added without a null check.
         */
        Schema outputSchema;
        StepStatus inputColumns;
        StepStatus join = new StepStatus();

        ColumnsStepStatus selectedColumns = new ColumnsStepStatus();
        StepStatus fuzzyJoinAdditionalSettings = new StepStatus();

        FuzzyJoinRecipePayloadParams params;

        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            if (output != null) ret.mergeFrom(output);
            if (inputColumns != null) ret.mergeFrom(inputColumns);
            if (join != null) ret.mergeFrom(join);
            if (selectedColumns != null) ret.mergeFrom(selectedColumns);
            if (fuzzyJoinAdditionalSettings != null) ret.mergeFrom(fuzzyJoinAdditionalSettings);
            return ret;
        }

        @Override public boolean isInvalid() {
            // Re-merges every step on each call, so it reflects messages added since the last
            // call.
            return gatherAllMessages().error;
        }

        @Override
        public void setOutputSchema(Schema schema) {
            this.outputSchema = schema;
        }

        @Override
        public ColumnsStepStatus getSelectedColumns() {
            return selectedColumns;
        }

        @Override
        public void initOutputSchema(AuthCtx authCtx, JobActivity activity, String payload) throws Exception {
            FuzzyJoinRecipeSchemaComputer schemaComputer = new FuzzyJoinRecipeSchemaComputer(authCtx, activity);
            schemaComputer.setPayload(payload);
            setOutputSchema(schemaComputer.getSchema());
        }
    }

    /**
     * Passes state from the fast pass to the full pass. When error is non-null and nothing else
     * failed, it becomes a fatal on the output step.
     */
    private static class StatusInitializer {
        FuzzyJoinRecipeHelper helper;
        public JobActivity activity;
        public String error;
    }

    public FuzzyJoinRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public FuzzyJoinRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        return fastStatusIgnorePartitions(new StatusInitializer(), authCtx);
    }

    @Override
    public FuzzyJoinRecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) {
        JoinLikeStatusUtils joinLikeStatusUtils = new JoinLikeStatusUtils(authCtx, transactionService);

        StatusInitializer init = new StatusInitializer();

        FuzzyJoinRecipeStatus status;
        // Only the fast pass runs inside the read transaction. The additional checks below run
        // after it has closed.
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, authCtx);
        }
        // An invalid fast pass may have stopped before init.helper or status.params was set, so
        // returning here keeps the code below from dereferencing them.
        if (status.isInvalid()) return status;

        FuzzyJoinRecipePayloadParams params = status.params;
        FuzzyJoinRecipeHelper helper = init.helper;
        helper.initAliases(params);

        // Additional checks -----

        status.fuzzyJoinAdditionalSettings = new RecipeStatus.StepStatus();
        try {
            checkJoins(status, helper);
            joinLikeStatusUtils.validateOutputSchema(status, params, false, payload, init.activity);
            // This inner try files selected-column failures under selectedColumns. Failures from
            // checkJoins or validateOutputSchema go to the output step instead.
            try {
                checkSelectedColumns(status, params);
            } catch (Exception e) {
                logger.error("Invalid selected columns", e);
                status.selectedColumns.withFatalV(ERR_RECIPE_JOIN_INVALID_SELECTED, "%s", getMessageWithCauses(e));
            }
            if (init.error != null && !status.isInvalid()) {
                status.output.withFatal(ERR_RECIPE_VALIDATION_FAILED, init.error);
            }
        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.output.withFatal(ERR_RECIPE_VALIDATION_FAILED, getMessageWithCauses(e));
        }
        // Makes sure the output step carries an error whenever any step failed. For example, a
        // single bad join condition also marks the output with a generic error.
        if (status.isInvalid() && !status.output.error) {
            status.output.withFatal(ERR_RECIPE_GENERIC_ERROR, "Some recipe steps did not validate");
        }

        return status;
    }

    /**
     * Reads datasets from the helper's datasetsMap by input name, so initInputDatasets must have
     * run first. A missing dataset or schema is fatal for that join, and its conditions are then
     * not checked.
     */
    void checkJoins(FuzzyJoinRecipeStatus status, FuzzyJoinRecipeHelper helper) {
        FuzzyJoinRecipePayloadParams params = status.params;
        if (params.debugMode) {
            status.fuzzyJoinAdditionalSettings.withWarningV(WARN_RECIPE_JOIN_EXPENSIVE, "Debug mode causes slow execution and large output");
        }
        for (JoinDesc join : params.joins) {
            boolean hasNonEqualsJoins = false;

            JoinInputDescBase input1 = params.virtualInputs.get(join.table1);
            JoinInputDescBase input2 = params.virtualInputs.get(join.table2);

            Dataset ds1 = helper.datasetsMap.get(input1.name);
            Dataset ds2 = helper.datasetsMap.get(input2.name);

            if (ds1 == null) status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve dataset " + input1.name);
            if (ds2 == null) status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve dataset " + input2.name);

            if (ds1 != null && ds2 != null) {
                Schema schema1 = ds1.getSchema();
                if (schema1 == null) status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve schema from dataset " + input1.name);
                Schema schema2 = ds2.getSchema();
                if (schema2 == null) status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve schema from dataset " + input2.name);
                if (schema1 != null && schema2 != null) {
                    for (MatchingCondition condition : join.on) {
                        // A null distance type also counts as non-exact, so it suppresses the
                        // equality warning below. checkJoinWithSchema reports it as fatal.
                        if (!hasNonEqualsJoins && condition.fuzzyMatchDesc.distanceType != DistanceType.EXACT) {
                            hasNonEqualsJoins = true;
                        }
                        checkJoinWithSchema(status, input1, schema1, input2, schema2, condition);
                    }
                }
            }

            // Also fires when the conditions were never checked, or when join.on is empty, because
            // the flag is then still false.
            if (!hasNonEqualsJoins) {
                status.join.withWarningV(ERR_RECIPE_JOIN_INVALID_JOIN, "All matching conditions are set to strict equality. Consider using regular join recipe that is more efficient in this case.");
            }
        }
    }

    void checkJoinWithSchema(FuzzyJoinRecipeStatus status, JoinInputDescBase input1, Schema schema1,
                             JoinInputDescBase input2, Schema schema2, MatchingCondition condition) {
        SchemaColumn sc1 = null, sc2 = null;

        // Reported, but checking goes on, so column problems in the same condition are also
        // listed.
        if (condition.fuzzyMatchDesc.distanceType == null) {
            status.join.withFatalV(ERR_RECIPE_JOIN_INVALID_JOIN, "No distance type is selected between columns \"%s\" and \"%s\"", condition.column1.name, condition.column2.name);
        }

        try {
            // Names are resolved against both the schema and the computed columns of the input. An
            // unknown name is fatal and leaves the column null, which skips the type checks.
            sc1 = ExpressionUtils.getSchemaColumn(condition.column1.name, schema1, input1.computedColumns);
        } catch (IllegalArgumentException e) {
            status.join.withFatalV(ERR_RECIPE_JOIN_INVALID_JOIN, "Dataset %s has no column %s: %s", input1.name, condition.column1.name, getMessageWithCauses(e));
        }
        try {
            sc2 = ExpressionUtils.getSchemaColumn(condition.column2.name, schema2, input2.computedColumns);
        } catch (IllegalArgumentException e) {
            status.join.withFatalV(ERR_RECIPE_JOIN_INVALID_JOIN, "Dataset %s has no column %s: %s", input2.name, condition.column2.name, getMessageWithCauses(e));
        }
        if (sc1 != null && sc2 != null) {
            Type type1 = sc1.getType();
            Type type2 = sc2.getType();
            boolean bothTypesAreNumeric = type1.isNumeric() && type2.isNumeric();
            // A type mismatch is only a warning, and two different numeric types raise nothing.
            // GEO distance, by contrast, is fatal for each side that is not a geopoint. GEO.equals
            // is safe when the distance type is null.
            if (type1 != type2 && !bothTypesAreNumeric) {
                status.join.withWarningV(ERR_RECIPE_JOIN_INVALID_JOIN, String.format("Incompatible column types: %s (%s) and %s (%s).", condition.column1.name, type1, condition.column2.name, type2));
            }
            if (GEO.equals(condition.fuzzyMatchDesc.distanceType)) {
                String messageTemplate = "Column '%s' (%s) needs to be of Geopoint type in order to use Geospatial distance";
                if (type1 != Type.GEOPOINT) {
                    status.join.withFatalV(ERR_RECIPE_JOIN_INVALID_JOIN, String.format(messageTemplate, condition.column1.name, type1));
                }
                if (type2 != Type.GEOPOINT) {
                    status.join.withFatalV(ERR_RECIPE_JOIN_INVALID_JOIN, String.format(messageTemplate, condition.column2.name, type2));
                }
            }
        }
    }

    private void checkSelectedColumns(FuzzyJoinRecipeStatus status, FuzzyJoinRecipePayloadParams params) {
        // May throw. The caller then records the message as a fatal on selectedColumns.
        params.validateSelectedColumns();
        if (!status.selectedColumns.error) {
            // Counts selected columns per input, indexed by cd.table. With three inputs and
            // columns picked only from tables 0 and 2, the counts are [n, 0, m] and one warning is
            // added at position (1, 0). A table index outside virtualInputs throws, and the caller
            // catches it.
            int[] aliasSelectedColumnsCounts = new int[params.virtualInputs.size()];
            for (ColumnDesc cd : params.getSelectedColumns()) {
                aliasSelectedColumnsCounts[cd.table]++;
            }
            for (int i = 0; i < params.virtualInputs.size(); i++) {
                if (aliasSelectedColumnsCounts[i] == 0) {
                    status.selectedColumns.addMessage(InfoMessage.warning(ERR_RECIPE_JOIN_INVALID_SELECTED, "Dataset with no selected column").withPos(i, 0));
                }
            }
        }
    }

    /**
     * Run all quick checks and read dataset schemas, but do not go fetch partition information
     */
    private FuzzyJoinRecipeStatus fastStatusIgnorePartitions(StatusInitializer init, AuthCtx authCtx) {
        // The checks run in this order: activity and helper first, then compliance and writable
        // targets, structure checks, the engine, and finally the params. Every exception ends up
        // as a fatal on the join step, and nothing propagates to the caller.
        FuzzyJoinRecipeStatus status = new FuzzyJoinRecipeStatus();
        try {
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));
            init.helper = new FuzzyJoinRecipeHelper();

            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);
            performBasicStructureChecks(status, authCtx);

            // The only engine offered: in-memory, selectable and preselected, after its CDE
            // checks.
            FuzzyJoinEngineStatus dss = new FuzzyJoinEngineStatus("DSS", "DSS", "MEMORY", "In-memory", "DSS");
            dss.isSelectable = true;
            status.engines.add(dss);
            performBasicCDEChecks(dss, authCtx);
            status.selectedEngine = dss;

            try {
                // A params failure returns before initInputDatasets, so datasetsMap stays unfilled
                // and the status is already invalid.
                loadParams(init.helper, status);
            } catch (Exception e) {
                logger.error("Invalid join params", e);
                status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, getMessageWithCauses(e));
                return status;
            }
            init.helper.initInputDatasets(init.activity, status.params);

        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.join.withFatal(ERR_RECIPE_VALIDATION_FAILED, getMessageWithCauses(e));
        }
        return status;
    }

    private void loadParams(FuzzyJoinRecipeHelper helper, FuzzyJoinRecipeStatus status) throws Exception {
        String dynamicPayload = null;
        // Only the exact string "{}" triggers the lookup. If no payload is stored, the method
        // falls back to "{}".
        if ("{}".equals(payload)) {
            // Empty payload: fall back to the payload stored for the recipe
            RecipesDAO recipesDAO = SpringUtils.getBean(RecipesDAO.class);
            dynamicPayload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
        }
        status.params = helper.loadParams(dynamicPayload != null ? dynamicPayload : payload, recipe);
        // A join validation failure propagates to fastStatusIgnorePartitions, which reports it on
        // the join step.
        status.params.validateJoins();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.fuzzyjoin.status");
}
