/*
 * Validates an automatic feature generation recipe and builds the status object that reports on
 * it. The private fastStatusIgnorePartitions pass does most of the work: it loads the payload
 * parameters, picks a SQL or Spark engine, and checks the input datasets, relationships, selected
 * columns and I/O constraints; when all three check groups pass it generates the combined SQL.
 * getFullStatus_NT then runs that pass, computes the output schema, warns when the schema has too
 * many columns, and turns any SQL generation failure into a fatal message. A per-call
 * StatusInitializer carries the activity, helper, dialect and error between these stages. Messages
 * accumulate on separate step statuses, which gatherAllMessages merges.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Each check method records fatals on the status it is given and also returns a pass/fail boolean,
 * so callers can both show every problem and decide whether to continue.
 */
public class AutoFeatureGenerationRecipeStatusComputer extends VisualSQLRecipeStatusComputer {

    /**
     * The payload params are stored here by the fast pass, so the check methods that read
     * status.params must run after loadParams.
     */
    public static class AutoFeatureGenerationRecipeStatus extends VisualSQLRecipeStatus {
        AutoFeatureGenerationRecipePayloadParams params;

        /**
         * Each validation area has its own step status. Relationship, dataset, engine and
         * unexpected failures go to dataRelationships. Selected-column problems go to
         * columnsForComputation. Output dataset problems go to the inherited output step.
         */
        RecipeStatus.StepStatus dataRelationships = new RecipeStatus.StepStatus();
        RecipeStatus.StepStatus columnsForComputation = new RecipeStatus.StepStatus();
        RecipeStatus.StepStatus featureTransformations = new RecipeStatus.StepStatus();

        /**
         * Merges the top-level messages, the output step and the three feature-specific steps into
         * one list, so problems recorded on any step reach the caller.
         */
        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            ret.mergeFrom(output);
            ret.mergeFrom(dataRelationships);
            ret.mergeFrom(columnsForComputation);
            ret.mergeFrom(featureTransformations);
            return ret;
        }

        public void setOutputSchema(Schema schema) {
            this.outputSchema = schema;
        }

        /**
         * Builds a schema computer from the same activity and payload the status was computed for,
         * and stores the resulting schema. Exceptions from schema computation are passed to the
         * caller.
         */
        public void initOutputSchema(AuthCtx authCtx, JobActivity activity, String payload) throws Exception {
            AutoFeatureGenerationRecipeSchemaComputer schemaComputer = new AutoFeatureGenerationRecipeSchemaComputer(authCtx, activity);
            schemaComputer.setPayload(payload);
            setOutputSchema(schemaComputer.getSchema());
        }
    }

    /**
     * Holds state for one status computation. The fast pass fills it, and getFullStatus_NT reads
     * it afterwards. A fresh instance is used for each call, so nothing is shared between
     * requests.
     */
    private static class StatusInitializer {
        AutoFeatureGenerationRecipeHelper helper;
        List<Dataset> sources;

        SQLDialect dialect;
        public JobActivity activity;
        /**
         * Set only when SQL generation fails after all checks have passed. The fast pass does not
         * put it on the status; getFullStatus_NT later turns it into a fatal output message.
         */
        public String error;
    }

    public AutoFeatureGenerationRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    /**
     * Returns only the fast-pass status. It computes no output schema, applies no column-count
     * warning and does not turn init.error into a message.
     */
    @Override
    public VisualSQLRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {

        // STEP 1: Create the initializer, and perform a weak check to make sure that the recipe is a correct structure and to set the general status flags
        StatusInitializer init = new StatusInitializer();
        AutoFeatureGenerationRecipeStatus status;
        // The read transaction covers only the fast pass. It is closed before the result is
        // returned.
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, authCtx);
        }
        return status;

    }

    /**
     * Opens its own read transaction because getFullStatus_NT calls this after the fast-pass
     * transaction has already closed.
     */
    public void validateOutputSchema(AutoFeatureGenerationRecipeStatus status, String payload,
                                     JobActivity activity,
                                     AuthCtx authCtx) throws Exception {
        // STEP 2: Validate the schema of the output dataset
        try (Transaction t = transactionService.beginRead()) {
            status.initOutputSchema(authCtx, activity, payload);
        }
    }

    /**
     * Runs in this order: fast pass, early exit if the status is invalid or has no engine, output
     * schema and column-count warning, then promotion of any SQL generation error. Failures during
     * these later steps become fatal output messages rather than exceptions.
     */
    @Override
    public AutoFeatureGenerationRecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // STEP 1: Create the initializer, and perform a weak check to make sure that the recipe is a correct structure and to set the general status flags
        StatusInitializer init = new StatusInitializer();
        AutoFeatureGenerationRecipeStatus status;
        // The initializer is passed in so that its activity and error remain available after the
        // fast pass returns.
        try (Transaction t = transactionService.beginRead()) {
            status = fastStatusIgnorePartitions(init, authCtx);
        }

        // STEP 2: Normal case, do the rest of the checks
        if (status.isInvalid()) {
            // This check looks only at the output step. Fatals recorded on dataRelationships or
            // columnsForComputation do not stop the generic output fatal from being added.
            if (!status.output.anyFatal()) {
                // Make sure we return some error as having all non-fatal might result in problems - this scenario should never happen normally.
                status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Some recipe steps did not validate");
            }
            return status;
        }
        // The fast pass returns early without a selected engine only when engine selection fails.
        // Stopping here avoids computing a schema for a recipe that cannot run.
        if (status.selectedEngine == null) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "No available engine can run this recipe");
            return status;
        }
        try {
            // Uses init.activity from the fast pass, so the output schema is computed from the
            // same sample subgraph that was validated.
            validateOutputSchema(status, payload, init.activity, authCtx);
            // The configured parameter overrides the default of 1000. The comparison below is
            // strict: with the default, 1000 columns give no warning and 1001 columns do.
            int outputColumnsSizeWarnLimit = ApplicationConfigurator.getParams().getIntParam(
                "dku.recipes.autoFeatureGeneration.outputColumnsSizeWarningLimit",
                    OUTPUT_COLUMNS_SIZE_WARN_LIMIT);
            if(status.outputSchema.getColumns().size() > outputColumnsSizeWarnLimit) {
                status.output.withWarning(RecipeCodes.WARN_RECIPE_GENERATE_FEATURES_MANY_COLUMNS, String.format(
                        "This recipe will generate an output dataset with " +
                                "over %d columns, which may trigger memory or database limit errors. To reduce the " +
                                "number of generated columns, you can remove some input datasets, select fewer columns " +
                                "for computation, or select fewer feature transformations.",
                        outputColumnsSizeWarnLimit));
            }
            // A SQL generation failure is only reported at this point, after the output schema
            // step has succeeded. If schema computation throws first, the catch below records that
            // message instead.
            if (init.error != null) {
                status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, init.error);
            }
        } catch (Exception e) {
            // Any exception from schema computation or from the configuration lookup is logged and
            // reported as a single fatal that includes the messages of its causes.
            logger.error("Invalid recipe", e);
            status.output.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }
        if (status.isInvalid()) {
            if (!status.output.anyFatal()) {
                // Make sure that we return some error as having all non-fatal might result in problems - this scenario should never happen normally.
                status.output.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Some recipe steps did not validate");
            }
        }

        return status;
    }

    /**
     * Iterates by index because the position i names the time-index label in messages. Missing
     * datasets, missing schemas and bad time-index columns all become dataRelationships fatals.
     * The return value reflects every fatal on that step, including ones recorded before this
     * call.
     */
    boolean checkInputDatasets(AutoFeatureGenerationRecipeStatus status,
                               Map<String, Dataset> datasetMap,
                               AutoFeatureGenerationRecipePayloadParams params) {
        for(int i = 0; i < params.virtualInputs.size(); i++) {
            AutoFeatureGenerationRecipePayloadParams.InputDesc inputDataset = params.virtualInputs.get(i);
            // A name missing from the map is reported here. The later checks skip null datasets,
            // so each missing dataset is reported once in this method.
            Dataset dataset = datasetMap.get(inputDataset.name);
            if (dataset == null) {
                status.dataRelationships.withFatal(
                        RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS,
                        "Cannot retrieve dataset " + inputDataset.name);
            } else {

                /*
                  At this point, we know that the dataset exist, we can check columns:
                  - the time index column must belong to the corresponding dataset
                  - its type must be compatible with the time index (temporal type)
                 */
                Schema schema = dataset.getSchema();
                // A dataset without a schema is reported here. The join-key, I/O and
                // selected-column checks skip such datasets silently.
                if(schema == null) {
                    status.dataRelationships.withFatal(
                            RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS,
                            "Cannot retrieve schema from dataset " + inputDataset.name);
                } else if(inputDataset.timeIndexColumn != null && !inputDataset.timeIndexColumn.isEmpty()) {
                    // The time index is optional: a null or empty column name skips both the
                    // existence check and the type check.
                    SchemaColumn schemaColumn = schema.getColumn(inputDataset.timeIndexColumn);
                    // The label comes from the input's position. For example, the third input (i =
                    // 2) gets the label for index 2 in the message.
                    String timeIndexLabel = AutoFeatureGenerationRecipeHelper.getTimeIndexLabel(i);
                    if (schemaColumn == null) {
                        status.dataRelationships.withFatal(
                                RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS,
                                "The " + timeIndexLabel + " '" + inputDataset.timeIndexColumn + "' does not belong to the dataset '" + inputDataset.name + "'");
                    } else if (!schemaColumn.getType().isTemporal()) {
                        status.dataRelationships.withFatal(
                                RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS,
                                "The " + timeIndexLabel + " '" + inputDataset.timeIndexColumn + "' is not of type datetime with tz, date only or datetime no tz, but '" + schemaColumn.getTypeString() + "'");
                    }
                }

            }
        }
        // The result reads the whole step, so fatals recorded earlier on dataRelationships also
        // make this return false.
        return !status.dataRelationships.anyFatal();
    }

    /**
     * Checks the output dataset against the output step, then each declared input against
     * dataRelationships, all with the same Spark availability flag. It returns false if either
     * step has any fatal.
     */
    public boolean checkIOCharacteristics(
            AutoFeatureGenerationRecipeStatus status,
            Map<String, Dataset> datasetMap,
            JobActivity activity
    ) throws IOException {
        AutoFeatureGenerationRecipePayloadParams params = status.params;
        // When no output dataset is found, outputDatasetName stays null and the same-as-output
        // check for inputs is skipped.
        Dataset outputDataset = visualRecipesService.getOutputDataset(activity);
        String outputDatasetName = null;
        // Computed from status.engines, so this method must run after getEnginesStatus and engine
        // selection have filled them.
        boolean isSparkSelectable = isSparkSelectable(status);

        // check output params
        if (outputDataset != null) {
            // The full name is kept so each input can be compared with the output.
            outputDatasetName = outputDataset.getFullName();
            runIOChecks(status.output, outputDataset, outputDatasetName, true, isSparkSelectable);
        }

        // check relationship params
        for(int i = 0; i < params.virtualInputs.size(); i++) {
            AutoFeatureGenerationRecipePayloadParams.InputDesc inputDataset = params.virtualInputs.get(i);
            Dataset dataset = datasetMap.get(inputDataset.name);
            // A dataset missing from the map is passed as null; runIOChecks ignores it because
            // checkInputDatasets has already reported it.
            runIOChecks(status.dataRelationships, dataset, outputDatasetName, false, isSparkSelectable);
        }
        // Both steps are read in full, so relationship fatals recorded by the earlier checks also
        // make this return false.
        return !status.dataRelationships.anyFatal() && !status.output.anyFatal();
    }

    /**
     * The error code depends on the role of the dataset, so output problems and input problems
     * land under different codes. The checks are independent, so one dataset can receive several
     * fatals, for example both non-SQL and partitioned.
     */
    private void runIOChecks(RecipeStatus.StepStatus stepStatus, Dataset dataset,
                                String outputDatasetName, boolean isOutputDataset, boolean isSparkSelectable) {
        RecipeCodes errorCode;
        if(isOutputDataset) {
            errorCode = RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_OUTPUT_PARAMS;
        } else {
            errorCode = RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS;
        }
        // Datasets that are null or have no schema are skipped, because the relationship checks
        // already report them.
        if (dataset != null && dataset.getSchema() != null) {
            // non-SQL datasets are only accepted when Spark can be selected
            if (!isSparkSelectable && ! DatasetInspector.isSQL(dataset)) {
                // When Spark is selectable, non-SQL datasets pass this check. For example, a
                // non-SQL input with only the SQL engine selectable is fatal, but the same input
                // passes once Spark is selectable.
                stepStatus.withFatal(errorCode,
                        "The dataset '" + dataset.getName() + "' is not an SQL dataset");
            }
            // Partitioned datasets are rejected whatever the engine.
            if(dataset.getModel() != null && dataset.getModel().isPartitioned()) {
                stepStatus.withFatal(errorCode,
                        "The dataset '" + dataset.getName() + "' is partitioned");
            }
            // This applies only to inputs. The output is compared with its own name, which would
            // always match.
            if(!isOutputDataset && outputDatasetName != null) {
                if(Objects.equals(dataset.getFullName(), outputDatasetName)) {
                    stepStatus.withFatal(errorCode,
                            "The dataset '" + dataset.getName() + "' is the same as the output dataset");
                }
            }
        }
    }

    /**
     * table1 and table2 are positions in virtualInputs, not dataset names. Each matching condition
     * is checked on both sides, and the type compatibility test runs only when both columns exist.
     */
    public boolean checkJoinKeys(AutoFeatureGenerationRecipeStatus status, Map<String, Dataset> datasetMap, AutoFeatureGenerationRecipePayloadParams params) {
        for(AutoFeatureGenerationRecipePayloadParams.RelationshipDesc relationshipDesc: params.relationships) {
            // List.get throws for a position outside virtualInputs. Such an exception is caught by
            // the fast pass and reported as a validation failure.
            AutoFeatureGenerationRecipePayloadParams.InputDesc input1 = params.virtualInputs.get(relationshipDesc.table1);
            AutoFeatureGenerationRecipePayloadParams.InputDesc input2 = params.virtualInputs.get(relationshipDesc.table2);
            Dataset dataset1 = datasetMap.get(input1.name);
            Dataset dataset2 = datasetMap.get(input2.name);
            // Each condition can add up to two missing-column fatals, or one type fatal. For
            // example, if column1 exists but column2 does not, one fatal is added and the type
            // comparison is skipped.
            for(JoinRecipePayloadParams.MatchingCondition condition: relationshipDesc.on) {
                // Missing datasets or schemas are skipped here, because checkInputDatasets reports
                // them.
                if (dataset1 != null && dataset1.getSchema() != null) {
                    SchemaColumn schemaColumn = dataset1.getSchema().getColumn(condition.column1.name);
                    if(schemaColumn == null) {
                        status.dataRelationships.withFatal(
                                RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS,
                                "The relationship column '" + condition.column1.name + "' does not belong to the dataset '" + input1.name + "'");
                    }
                }
                if (dataset2 != null && dataset2.getSchema() != null) {
                    SchemaColumn schemaColumn = dataset2.getSchema().getColumn(condition.column2.name);
                    if(schemaColumn == null) {
                        status.dataRelationships.withFatal(
                                RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS,
                                "The relationship column '" + condition.column2.name + "' does not belong to the dataset '" + input2.name + "'");
                    }
                }
                // The columns are looked up again here so that the type test runs only when both
                // sides are fully resolvable.
                if (dataset1 != null && dataset1.getSchema() != null && dataset2 != null && dataset2.getSchema() != null) {
                    SchemaColumn sc1 = dataset1.getSchema().getColumn(condition.column1.name);
                    SchemaColumn sc2 = dataset2.getSchema().getColumn(condition.column2.name);
                    // The compatibility rule comes from the join recipe, so relationships accept
                    // the same column pairs that a join condition would.
                    if (sc1 != null && sc2 != null) {
                        Type type1 = sc1.getType();
                        Type type2 = sc2.getType();
                        if(JoinRecipePayloadParams.incompatibleTypesForJoinCondition(type1, type2)) {
                            status.dataRelationships.withFatal(
                                    RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS,
                                    "Cannot join columns '" + condition.column1.name + "' (" + type1 + ") and '" + condition.column2.name + "' (" + type2 + "). Fix the input dataset types.");
                        }
                    }
                }
            }
        }
        return !status.dataRelationships.anyFatal();
    }

    /**
     * Both checks are assigned to locals before they are combined, so the join keys are checked
     * even when the input datasets fail, and all problems are reported together.
     */
    public boolean checkRelationships(AutoFeatureGenerationRecipeStatus status, Map<String, Dataset> datasetMap) {
        AutoFeatureGenerationRecipePayloadParams params = status.params;
        // checkInputDatasets runs first and reports missing datasets and schemas. checkJoinKeys
        // then skips those datasets instead of reporting them again.
        boolean checkInputDatasets = checkInputDatasets(status, datasetMap, params);
        boolean checkJoinKeys = checkJoinKeys(status, datasetMap, params);
        return checkInputDatasets && checkJoinKeys;
    }

    /**
     * Requires a non-blank name and a variable type. checkSelectedColumns relies on this before it
     * switches on variableType, which would throw if the type were null.
     */
    private boolean isValidColumn(AutoFeatureGenerationRecipePayloadParams.Column column) {
        return column != null && ! StringUtils.isBlank(column.name) && column.variableType != null;
    }

    /**
     * Maps each variable type to the storage types it accepts. The schema column must be non-null.
     */
    public static boolean checkVariableTypeMatchesStorageType(AutoFeatureGenerationRecipePayloadParams.Column column, SchemaColumn schemaColumn) {
        Type storageType = schemaColumn.getType();
        // Worked cases: NUMERIC accepts a BIGINT column, TEXT accepts only STRING (so TEXT on INT
        // returns false), and DATE accepts DATE, DATEONLY or DATETIMENOTZ.
        switch(column.variableType) {
            case NUMERIC:
                return Arrays.asList(Type.INT, Type.DOUBLE, Type.FLOAT, Type.BIGINT, Type.SMALLINT, Type.TINYINT).contains(storageType);
            case CATEGORY:
                // CATEGORY is the broadest type: numeric, string, boolean, temporal, geographic
                // and complex storage types all match.
                return Arrays.asList(Type.INT, Type.DOUBLE, Type.FLOAT, Type.BIGINT, Type.SMALLINT, Type.TINYINT, Type.STRING, Type.BOOLEAN,
                        Type.DATE, Type.DATEONLY, Type.DATETIMENOTZ, Type.GEOPOINT, Type.GEOMETRY, Type.ARRAY, Type.MAP,
                        Type.OBJECT).contains(storageType);
            case TEXT:
                return storageType == Type.STRING;
            case DATE:
                return Arrays.asList(Type.DATE, Type.DATEONLY, Type.DATETIMENOTZ).contains(storageType);
            // Any variable type not listed above matches no storage type, so the caller reports it
            // as a mismatch.
            default:
                return false;
        }
    }

    /**
     * Validates every selected column of every resolvable input and records fatals on
     * columnsForComputation. If there are no selections at all, it adds a single "no columns
     * selected" fatal.
     */
    public boolean checkSelectedColumns(AutoFeatureGenerationRecipeStatus status,
                                        Map<String, Dataset> datasetMap) {
        boolean anyColumnsSelected = false;
        AutoFeatureGenerationRecipePayloadParams params = status.params;
        for(AutoFeatureGenerationRecipePayloadParams.InputDesc inputDataset: params.virtualInputs) {
            Dataset dataset = datasetMap.get(inputDataset.name);
            // Missing datasets and schemas are skipped, because the relationship checks report
            // them. Their selections therefore do not count towards anyColumnsSelected.
            if(dataset == null) continue;
            Schema schema = dataset.getSchema();
            if(schema == null) continue;

            // Each column gets at most one fatal. The tests run in order: null entry, invalid
            // column, column missing from the schema, then type mismatch.
            for(AutoFeatureGenerationRecipePayloadParams.Column selectedColumn: inputDataset.getSelectedColumns()) {
                // Set for every entry, including null or invalid ones. A list holding only bad
                // entries therefore produces their own fatals, not the "no columns selected"
                // fatal.
                anyColumnsSelected = true;
                if(selectedColumn == null) {
                    status.columnsForComputation.withFatal(
                            RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_SELECTED_COLUMNS_PARAMS,
                            "There is an empty column in the selected columns");
                } else if(!isValidColumn(selectedColumn)) {
                    status.columnsForComputation.withFatal(
                            RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_SELECTED_COLUMNS_PARAMS,
                            "The column '" + selectedColumn.name + "' is invalid '");
                } else if(schema.getColumn(selectedColumn.name) == null) {
                    status.columnsForComputation.withFatal(
                            RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_SELECTED_COLUMNS_PARAMS,
                            "The column '" + selectedColumn.name + "'" + " does not belong to the dataset '" + inputDataset.name + "'");
                } else if(!checkVariableTypeMatchesStorageType(selectedColumn, schema.getColumn(selectedColumn.name))) {
                    status.columnsForComputation.withFatal(
                            RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_SELECTED_COLUMNS_PARAMS,
                            "The column '" + selectedColumn.name + "'" + " has a type '" + selectedColumn.variableType.toString() +
                            "' that does not match the storage type '" + schema.getColumn(selectedColumn.name).getTypeString() + "'");
                }
            }
        }
        // This also fires when every input is missing or has no schema, since no selections were
        // looked at.
        if(!anyColumnsSelected) {
            status.columnsForComputation.withFatal(
                    RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_SELECTED_COLUMNS_PARAMS,
                    "There are no columns selected for computation");
        }

        // The result reads the whole step, so any fatal added above makes this return false.
        return !status.columnsForComputation.anyFatal();
    }

    /**
     * Public entry point for the fast pass. It uses a throwaway initializer, so callers get only
     * the status and lose the activity and any SQL generation error.
     */
    @Override
    public AutoFeatureGenerationRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        return fastStatusIgnorePartitions(new StatusInitializer(), authCtx);
    }

    /**
     * True only when some engine has type "SPARK" and is selectable. Here that is the second
     * engine built by getEnginesStatus.
     */
    private static boolean isSparkSelectable(AutoFeatureGenerationRecipeStatus status){
        return status.engines.stream().anyMatch(engine -> Objects.equals(engine.type, "SPARK") && engine.isSelectable);
    }

    /**
     * Order matters: params must be loaded before engine selection, engines before the Spark check
     * in the I/O checks, the dialect before the helper and SQL generation, and the helper's
     * datasets before the checks. Any exception in this sequence becomes a validation-failed fatal
     * on dataRelationships, and the partly filled status is returned.
     */
    private AutoFeatureGenerationRecipeStatus fastStatusIgnorePartitions(StatusInitializer init,
                                                                         AuthCtx authCtx) {
        AutoFeatureGenerationRecipeStatus status = new AutoFeatureGenerationRecipeStatus();
        try {
            // Structural problems are recorded on the status and do not stop the remaining steps,
            // unless an exception is thrown.
            performBasicStructureChecks(status, authCtx);

            // Validation works on a sample subgraph built from this recipe. The resulting activity
            // is reused for permissions, engines, dialect, datasets and output checks.
            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));
            init.helper = new AutoFeatureGenerationRecipeHelper();
            // The loaded params provide the engine parameters, engine preferences, requested
            // engine type, inputs, relationships and selected columns used by every later step.
            status.params = AutoFeatureGenerationRecipeHelper.loadParams(payload, recipe);
            status.engineParams = status.params.engineParams;
            // Permissions
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);
            init.sources = new ArrayList<>();
            // getMandatoryUnsafe is used to load every source dataset. A failure goes to the outer
            // catch and becomes a fatal.
            for(FlowDataset fd : init.activity.getSubgraph().getSourceDatasets()) {
                init.sources.add(fd.getMandatoryUnsafe(datasetsDAO));
            }
            // Engine statuses must be on the status before selectEngine and before the Spark check
            // in checkIOCharacteristics.
            status.engines = getEnginesStatus(authCtx, init.activity);
            // Resolves engine preferences from the project key, the recipe type and the recipe's
            // own preferences before the engine is chosen.
            RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils()
                .getResolvedPreferenceConfig(recipe.projectKey, recipe.type, status.params.enginesPreferences);
            visualRecipesService.selectEngine(authCtx, init.activity, status.params.engineType, status, recipe.type, repc, false);
            // With no engine, SQL cannot be generated and the checks are skipped. The early return
            // reports this on dataRelationships, and getFullStatus_NT also adds its own no-engine
            // output fatal.
            if (status.selectedEngine == null) {
                status.dataRelationships.withFatal(RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS,
                        "Could not select an engine that fits the input datasets. Enable Spark or use SQL tables as input datasets.");
                return status;
            }
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Generation of aggregates in database, then streaming of results");

            // The dialect follows the selected engine. The helper uses it for both input
            // resolution and query generation.
            init.dialect = visualRecipesService.getDialect(authCtx, init.activity, status.getSelectedEngineBase());
            // Parameter validation runs before datasets are resolved. If it fails, the method
            // returns with one relationship fatal and none of the detailed checks run.
            try {
                status.params.validate();
            }
            catch (Exception e) {
                logger.error("Invalid relationships params", e);
                status.dataRelationships.withFatal(
                        RecipeCodes.ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS,
                        ExceptionUtils.getMessageWithCauses(e));
                return status;
            }
            // Fills helper.datasetsMap, which is the map of datasets that the three checks look up
            // by input name.
            init.helper.initInputDatasets(init.activity, status.params, init.dialect);

            // All three check groups are assigned to locals, so each runs and records its messages
            // even when an earlier one fails.
            boolean checkRelationships = checkRelationships(status, init.helper.datasetsMap);
            boolean checkSelectedColumns = checkSelectedColumns(status, init.helper.datasetsMap);
            boolean checkIOCharacteristics = checkIOCharacteristics(status, init.helper.datasetsMap, init.activity);
            // SQL is generated only when every check passes, so a status with validation fatals
            // has no SQL.
            if(checkRelationships && checkSelectedColumns && checkIOCharacteristics) {
                try {
                    AutoFeatureGenerationRecipeHelper.SqlQueryCollection sqlQueryCollection = init.helper.generateSqlQueries(
                            authCtx, init.activity, init.dialect, status.params);
                    // The separate queries are combined into one string on the status.
                    status.sql = sqlQueryCollection.combineQueries();
                } catch (Exception e) {
                    logger.error("Failed to generate SQL query", e);
                    // The message is not put on the status here. When the exception message is
                    // null, the exception's string form is used instead.
                    init.error = Objects.toString(e.getMessage(), e.toString());
                }
            }
        } catch (Exception e) {
            // Exceptions raised by permission checks, dataset loading, engine selection or the
            // checks themselves all end up here as a single validation-failed fatal.
            logger.error("Invalid recipe", e);
            status.dataRelationships.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }
        return status;
    }

    /**
     * Always returns two entries, SQL first and Spark second. Both are built for this activity and
     * project.
     */
    private List<RecipeEngineStatus> getEnginesStatus(AuthCtx authCtx, JobActivity activity) throws Exception {
        List<RecipeEngineStatus> ret = new ArrayList<>();

        visualRecipesService.getAppConfig(authCtx, recipe.projectKey);

        VisualSQLRecipesBaseService.SQLBasedEngineStatus sql = visualRecipesService.makeSQLEngineStatus(authCtx, activity);
        VisualSQLRecipesBaseService.SQLBasedEngineStatus spark = visualRecipesService.makeSparkSQLEngineStatus(authCtx, recipe.projectKey);

        // Selection and the Spark check both work on this list, so its order is the order in which
        // the engines are presented.
        ret.add(sql);
        ret.add(spark);

        return ret;

    }

    /**
     * A dedicated logger name keeps the validation and SQL generation errors of this recipe
     * separate from other logs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.autofeaturegeneration.status");
    /**
     * The default maximum number of output columns before a warning. The application parameter
     * read in getFullStatus_NT can override it.
     */
    public static final int OUTPUT_COLUMNS_SIZE_WARN_LIMIT = 1000;
}
