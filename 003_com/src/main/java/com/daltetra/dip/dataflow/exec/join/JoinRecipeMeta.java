/*
 * Defines the "join" recipe type: its descriptor with an n-ary input and two optional
 * unmatched-rows outputs, plus factories for its runner, schema computer, creator, status computer
 * and pipeline helper. Its settings live in a JSON payload, and every engine or read-parameter
 * accessor parses that payload into JoinRecipePayloadParams, reads or changes one field and, for
 * setters, returns the re-serialized JSON. getRecipeLineage builds column-level lineage with a
 * JoinRecipeSchemaComputer loaded from the same payload. It links input columns to the main and
 * unmatched outputs through direct relations, selected columns, computed columns and matching
 * conditions. getExpandedMatchingConditions turns chains of equality conditions into every implied
 * column pair.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.pipeline.JoinRecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.datalineage.DataLineageUtils;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.MetaWithContainerizablePayload;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class JoinRecipeMeta extends RecipeMeta implements MetaWithContainerizablePayload {

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return NoParams.class;
    }

    @Override
    public String getType() {
        return "join";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new JoinRecipeRunner(activity);
    }

    @Override
    public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
        return RecipeMeta.OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new JoinRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new JoinRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new JoinRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        return getRecipeDesc("en");
    }


    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);

        RecipeDesc desc = RecipeDesc.newSisoDesc(ts.translateNoContext(lang,"RECIPE.JOIN.NAME", "join"), null);

        RecipeDesc.IORoleDef mainInput = desc.inputRoles.get(0);
        // NARY lets the one input role hold every dataset being joined; the inputs are added or
        // removed from the settings tab rather than as separate roles.
        mainInput.arity = RecipeDesc.IOArity.NARY;
        mainInput.withEditable(true, false);
        mainInput.description = ts.translateNoContext(lang, "RECIPE.JOIN.DESC.INPUT_DATASETS", "Input datasets can be added/removed from the settings tab");

        desc.isMultiEngine = true;

        // The role names come from JoinOutputRole, the same enum getRecipeLineage uses to look up
        // the left and right unmatched outputs.
        RecipeDesc.IORoleDef leftUnmatched = RecipeDesc.IORoleDef.newUnaryDataset(
                JoinOutputRole.UNMATCHED_ROWS_LEFT.name,
                ts.translateNoContext(lang, "RECIPE.JOIN.DESC.UNMATCHED_ROWS_LEFT", "Unmatched rows from left input"));
        leftUnmatched.withEditable(true, false);
        leftUnmatched.description = ts.translateNoContext(lang, "RECIPE.JOIN.DESC.UNMATCHED_ROWS_SETTINGS", "Unmatched outputs can be managed from the settings tab");
        desc.outputRoles.add(leftUnmatched);

        RecipeDesc.IORoleDef rightUnmatched = RecipeDesc.IORoleDef.newUnaryDataset(
                JoinOutputRole.UNMATCHED_ROWS_RIGHT.name,
                ts.translateNoContext(lang, "RECIPE.JOIN.DESC.UNMATCHED_ROWS_RIGHT", "Unmatched rows from right input"));
        rightUnmatched.withEditable(true, false);
        rightUnmatched.description = ts.translateNoContext(lang, "RECIPE.JOIN.DESC.UNMATCHED_ROWS_SETTINGS", "Unmatched outputs can be managed from the settings tab");
        desc.outputRoles.add(rightUnmatched);

        return desc;
    }

    @Override
    public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
        return new RecipeMeta.RecipeCategoryFlags().withVisualSQL().withVisualRecipe();
    }


    @Override
    public boolean hasJsonPayload() {
        return true;
    }


    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
        return params.engineParams.sparkSQL.sparkConfig;
    }


    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
        params.engineParams.sparkSQL.sparkConfig = config;
        return JSON.pretty(params);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
        params.engineType = engine;
        return JSON.pretty(params);
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return JSON.pretty(params);
    }


    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
        return params.engineParams.hive.executionEngine;
    }


    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        return JSON.parse(payload, JoinRecipePayloadParams.class).engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
        params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return JSON.pretty(params);
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        return new JoinRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors,
                                          String payload, AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
        RecipeLineage recipeLineage = new RecipeLineage();
        if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty()) {
            return recipeLineage;
        }

        JoinRecipeSchemaComputer computer = new JoinRecipeSchemaComputer(authCtx, activity);
        // The payload is loaded through the computer's helper and handed back to the computer, so
        // this method and the computer's hasOutput, getOutputFullName, getSchema and alias calls
        // all work from the same params object.
        JoinRecipePayloadParams payloadParams = computer.getHelper().loadParams(payload, computer.getRecipe());
        computer.setParams(payloadParams);
        // The left unmatched output only carries rows of the first virtual input (index 0) and the
        // right one only rows of the second (index 1). The helper returns null when that output is
        // not configured.
        DatasetPairLineage leftUnmatchedDatasetPairLineage = createDatasetPairLineageForUnmatchedDataset(predecessors, successors, computer, payloadParams, JoinOutputRole.UNMATCHED_ROWS_LEFT, 0);
        recipeLineage.addDatasetPairLineage(leftUnmatchedDatasetPairLineage);
        DatasetPairLineage rightUnmatchedDatasetPairLineage = createDatasetPairLineageForUnmatchedDataset(predecessors, successors, computer, payloadParams, JoinOutputRole.UNMATCHED_ROWS_RIGHT, 1);
        recipeLineage.addDatasetPairLineage(rightUnmatchedDatasetPairLineage);

        String mainOutputFullName = computer.getOutputFullName(JoinOutputRole.MAIN);
        SerializedDataset mainOutputDataset = getSerializedDataset(successors.datasetsByFullName, mainOutputFullName);

        // Each virtual input is linked to the main output. Its own computed columns produce
        // relations from the columns they use to the computed column name in the main output.
        payloadParams.virtualInputs.forEach(virtualInput -> {
            SerializedDataset virtualInputDataset = getSerializedDataset(predecessors.datasetsByFullName, virtualInput.name);
            DatasetPairLineage mainOutputLineage = recipeLineage.getOrCreateDatasetPairLineage(virtualInputDataset, mainOutputDataset);
            mainOutputLineage.initializeDirectColumnRelations();

            recipeLineage.setUncertain(recipeLineage.isUncertain()
                    || DataLineageUtils.shouldMarkLineageUncertain(virtualInput.getComputedColumns()));
            Map<String, List<String>> virtualInputUsedColumnsByComputedColumn = DataLineageUtils.getComputedColumnsInputs(virtualInput.getComputedColumns());
            addComputedColumnRelations(virtualInputUsedColumnsByComputedColumn, recipeLineage, virtualInputDataset, mainOutputDataset);

            // The first virtual input's computed columns also flow into the left unmatched output.
            // The match is done by dataset full name against virtualInputs.get(0).
            if (computer.hasOutput(JoinOutputRole.UNMATCHED_ROWS_LEFT)
                    && virtualInputDataset.getFullName().equals(payloadParams.virtualInputs.get(0).name)) {
                SerializedDataset leftOutputDataset = getSerializedDataset(successors.datasetsByFullName,
                        computer.getOutputFullName(JoinOutputRole.UNMATCHED_ROWS_LEFT));
                addComputedColumnRelations(virtualInputUsedColumnsByComputedColumn, recipeLineage, virtualInputDataset, leftOutputDataset);
            }

            // Same as above for the right unmatched output and the second virtual input,
            // virtualInputs.get(1).
            if (computer.hasOutput(JoinOutputRole.UNMATCHED_ROWS_RIGHT)
                    && virtualInputDataset.getFullName().equals(payloadParams.virtualInputs.get(1).name)) {
                SerializedDataset rightOutputDataset = getSerializedDataset(successors.datasetsByFullName,
                        computer.getOutputFullName(JoinOutputRole.UNMATCHED_ROWS_RIGHT));
                addComputedColumnRelations(virtualInputUsedColumnsByComputedColumn, recipeLineage, virtualInputDataset, rightOutputDataset);
            }
        });

        try {
            // The returned schema is discarded. Any failure while computing the main output schema
            // is turned into a coded lineage error here, before the selected-column relations are
            // added.
            computer.getSchema(JoinOutputRole.MAIN);
        } catch (Exception e) {
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Join Recipe: Failed to compute main output schema", e);
        }

        // Each selected column's table index picks its virtual input. For example, a column with
        // table 1, name "id" and alias "right_id" relates input column "id" of the second input to
        // "right_id" in the main output.
        for (ColumnDesc columnDesc : payloadParams.getSelectedColumns()) {
            String inputColumnName = columnDesc.name;
            String inputDatasetName = payloadParams.virtualInputs.get(columnDesc.table).name;
            if (inputDatasetName == null) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED,"Join Recipe: Input dataset name cannot be null");
            }
            SerializedDataset inputDataset = getSerializedDataset(predecessors.datasetsByFullName, inputDatasetName);
            String outputColumnName = columnDesc.alias;
            recipeLineage.addFactorizedColumnRelations(inputColumnName, outputColumnName, inputDataset, mainOutputDataset);
        }

        // These post-join computed columns carry no source dataset, so their used columns are
        // related from every virtual input to the main output.
        recipeLineage.setUncertain(recipeLineage.isUncertain() || DataLineageUtils.shouldMarkLineageUncertain(payloadParams.getComputedColumns()));
        Map<String, List<String>> usedColumnsByComputedColumn = DataLineageUtils.getComputedColumnsInputs(payloadParams.getComputedColumns());
        payloadParams.virtualInputs.forEach(virtualInput -> {
            SerializedDataset virtualInputDataset = getSerializedDataset(predecessors.datasetsByFullName, virtualInput.name);
            addComputedColumnRelations(usedColumnsByComputedColumn, recipeLineage, virtualInputDataset, mainOutputDataset);
        });

        // Lineage is marked uncertain as soon as any join uses custom conditions, whatever the
        // other joins use.
        if (payloadParams.joins.stream().anyMatch(joinDesc -> ConditionsMode.CUSTOM.equals(joinDesc.conditionsMode))) {
            recipeLineage.setUncertain(true);
        }

        // The engine is fetched only when there are conditions to expand, because computing an
        // output column alias needs the selected engine.
        List<ExpandedMatchingCondition> expandedMatchingConditions = getExpandedMatchingConditions(payloadParams);
        if (!expandedMatchingConditions.isEmpty()) {
            VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine;
            try {
                selectedEngine = computer.getEngine();
            } catch (Exception e) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Join Recipe: Failed to get engine", e);
            }
            for (ExpandedMatchingCondition expandedMatchingCondition: expandedMatchingConditions) {
                String inputDatasetName1 = expandedMatchingCondition.inputDataset1,
                        inputDatasetName2 = expandedMatchingCondition.inputDataset2;
                String inputColumn1 = expandedMatchingCondition.column1.name,
                        inputColumn2 = expandedMatchingCondition.column2.name;
                String column1Alias, column2Alias;
                try {
                    // The alias depends on the column, the prefix of the virtual input it comes
                    // from, and the engine.
                    column1Alias = computer.computeColumnAlias(expandedMatchingCondition.column1, expandedMatchingCondition.prefix1, selectedEngine);
                    column2Alias = computer.computeColumnAlias(expandedMatchingCondition.column2, expandedMatchingCondition.prefix2, selectedEngine);
                } catch (Exception e) {
                    throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Join Recipe: Failed to compute column aliases", e);
                }
                SerializedDataset inputDataset1 = getSerializedDataset(predecessors.datasetsByFullName, inputDatasetName1);
                SerializedDataset inputDataset2 = getSerializedDataset(predecessors.datasetsByFullName, inputDatasetName2);

                // Both sides of a matching condition hold equal values, so each input column is
                // related to both output aliases, which gives four relations per condition.
                recipeLineage.addFactorizedColumnRelations(inputColumn1, column1Alias, inputDataset1, mainOutputDataset);
                recipeLineage.addFactorizedColumnRelations(inputColumn2, column1Alias, inputDataset2, mainOutputDataset);

                recipeLineage.addFactorizedColumnRelations(inputColumn1, column2Alias, inputDataset1, mainOutputDataset);
                recipeLineage.addFactorizedColumnRelations(inputColumn2, column2Alias, inputDataset2, mainOutputDataset);
            }
        }

        // Runs after every relation above has been added, so it applies to the complete lineage.
        recipeLineage.keepValidRelations();

        return recipeLineage;
    }

    /**
     * For every computed column, relates each input column it uses, in inputDataset, to the
     * computed column's name in the given output. Callers pass the main output or an unmatched
     * output here. An empty map adds nothing.
     */
    private static void addComputedColumnRelations(Map<String, List<String>> usedColumnsByComputedColumn, RecipeLineage recipeLineage,
                                                   SerializedDataset inputDataset, SerializedDataset mainOutputDataset) {
        usedColumnsByComputedColumn.forEach((computedColumn, usedColumns) -> {
            usedColumns.forEach(usedColumn -> {
                recipeLineage.addFactorizedColumnRelations(usedColumn, computedColumn, inputDataset, mainOutputDataset);
            });
        });
    }

    /**
     * Builds a whole-dataset pair from the virtual input at joinVirtualInputIndex to the output
     * playing joinOutputRole, with direct column relations initialized. Returns null when the
     * recipe has no output in that role.
     */
    private DatasetPairLineage createDatasetPairLineageForUnmatchedDataset(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors, JoinRecipeSchemaComputer computer, JoinRecipePayloadParams payloadParams, JoinOutputRole joinOutputRole, int joinVirtualInputIndex) {
        DatasetPairLineage datasetPairLineage = null;
        if (computer.hasOutput(joinOutputRole)) {
            String inputDatasetName = payloadParams.virtualInputs.get(joinVirtualInputIndex).name;
            String outputDatasetName = computer.getOutputFullName(joinOutputRole);
            SerializedDataset inputDataset = getSerializedDataset(predecessors.datasetsByFullName, inputDatasetName);
            SerializedDataset outputDataset = getSerializedDataset(successors.datasetsByFullName, outputDatasetName);
            datasetPairLineage = new DatasetPairLineage(inputDataset, outputDataset);
            datasetPairLineage.initializeDirectColumnRelations();
        }
        return datasetPairLineage;
    }

    /**
     * Key for the equality groups: a column together with its input dataset name and virtual-input
     * prefix. equals and hashCode use all three fields, so the same column reached through two
     * virtual inputs with different prefixes counts as two distinct columns.
     */
    private static class ColumnDescWithDatasetAndPrefix {
        public ColumnDesc columnDesc;
        public String dataset;
        public String prefix;

        public ColumnDescWithDatasetAndPrefix(ColumnDesc columnDesc, String dataset, String prefix) {
            this.columnDesc = columnDesc;
            this.dataset = dataset;
            this.prefix = prefix;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ColumnDescWithDatasetAndPrefix that = (ColumnDescWithDatasetAndPrefix) o;
            return Objects.equals(columnDesc, that.columnDesc) && Objects.equals(dataset, that.dataset) && Objects.equals(prefix, that.prefix);
        }

        @Override
        public int hashCode() {
            return Objects.hash(columnDesc, dataset, prefix);
        }
    }

    /**
     * One pairwise matching condition, with each side's column, input dataset name and prefix. The
     * prefixes are later passed to computeColumnAlias.
     */
    private static class ExpandedMatchingCondition {
        ColumnDesc column1, column2;
        String inputDataset1, inputDataset2;
        String prefix1, prefix2;
        public ExpandedMatchingCondition(ColumnDesc column1, ColumnDesc column2, String inputDataset1, String inputDataset2, String prefix1, String prefix2) {
            this.column1 = column1;
            this.column2 = column2;
            this.inputDataset1 = inputDataset1;
            this.inputDataset2 = inputDataset2;
            this.prefix1 = prefix1;
            this.prefix2 = prefix2;
        }
    }
    /**
     * Non-equality conditions are copied as they are, in join order. Equality conditions are
     * merged into transitive groups, and each group then yields every unordered pair of its
     * members. For example, A.x = B.y and B.y = C.z form the group {A.x, B.y, C.z}, which gives
     * three pairs: (A.x, B.y), (A.x, C.z) and (B.y, C.z). All the non-equality entries therefore
     * come before the equality pairs in the returned list.
     */
    private List<ExpandedMatchingCondition> getExpandedMatchingConditions(JoinRecipePayloadParams payloadParams) {
        List<ExpandedMatchingCondition> expandedMatchingConditions = new ArrayList<>();
        // maps column to equivalent columns by transitivity
        Map<ColumnDescWithDatasetAndPrefix, Set<ColumnDescWithDatasetAndPrefix>> equalColumnsMap = new HashMap<>();
        for (JoinRecipePayloadParams.JoinDesc joinDesc: payloadParams.joins) {
            // table1 and table2 are indexes into virtualInputs, which give each side's dataset
            // name and prefix.
            String inputDataset1 = payloadParams.virtualInputs.get(joinDesc.table1).name;
            String inputDataset2 = payloadParams.virtualInputs.get(joinDesc.table2).name;
            String prefix1 = payloadParams.virtualInputs.get(joinDesc.table1).prefix;
            String prefix2 = payloadParams.virtualInputs.get(joinDesc.table2).prefix;
            for (JoinRecipePayloadParams.MatchingCondition matchingCondition: joinDesc.on) {
                ColumnDescWithDatasetAndPrefix column1 = new ColumnDescWithDatasetAndPrefix(matchingCondition.column1, inputDataset1, prefix1);
                ColumnDescWithDatasetAndPrefix column2 = new ColumnDescWithDatasetAndPrefix(matchingCondition.column2, inputDataset2, prefix2);
                if (matchingCondition.type.equals(JoinRecipePayloadParams.MatchingType.EQ)) {
                    // Each side is seeded with a singleton group containing itself, so the merge
                    // below always finds a set for both columns.
                    equalColumnsMap.computeIfAbsent(column1, k -> new HashSet<>()).add(column1);
                    equalColumnsMap.computeIfAbsent(column2, k -> new HashSet<>()).add(column2);
                    // Merges the two columns' groups into one set and maps every member of the
                    // merged group to that same set.
                    Set<ColumnDescWithDatasetAndPrefix> mergedColumns = equalColumnsMap.get(column1);
                    // Folds column2's group into column1's set. The loop then points every member,
                    // including all of column2's former group, at this one shared set, so a later
                    // condition touching any member extends the whole group.
                    mergedColumns.addAll(equalColumnsMap.get(column2));
                    for (ColumnDescWithDatasetAndPrefix member : mergedColumns) {
                        equalColumnsMap.put(member, mergedColumns);
                    }
                } else {
                    expandedMatchingConditions.add(new ExpandedMatchingCondition(matchingCondition.column1, matchingCondition.column2, inputDataset1, inputDataset2, prefix1, prefix2));
                }
            }
        }

        // Every member of a group maps to the group's set, so one group usually appears under several keys.
        // Set equality compares contents, so identical groups collapse into one entry. The sets
        // are not modified after this point, which keeps their hash codes stable inside this
        // HashSet.
        Set<Set<ColumnDescWithDatasetAndPrefix>> uniqueEqualColumnsSets = new HashSet<>(equalColumnsMap.values());
        // A group of n members yields n*(n-1)/2 pairs. A condition that equates a column with
        // itself leaves a one-member group and adds no pair.
        for (Set<ColumnDescWithDatasetAndPrefix> equalColumns : uniqueEqualColumnsSets) {
            List<ColumnDescWithDatasetAndPrefix> equalColumnsList = new ArrayList<>(equalColumns);
            for (int i = 0; i < equalColumnsList.size(); i++) {
                for (int j = i + 1; j < equalColumnsList.size(); j++) {
                    ColumnDescWithDatasetAndPrefix column1 = equalColumnsList.get(i);
                    ColumnDescWithDatasetAndPrefix column2 = equalColumnsList.get(j);
                    // Pair order follows the list built from a HashSet, so which column ends up as
                    // column1 and which as column2 is not fixed. The lineage relations built from
                    // these pairs are symmetric, so the order does not affect them.
                    expandedMatchingConditions.add(new ExpandedMatchingCondition(column1.columnDesc, column2.columnDesc, column1.dataset, column2.dataset, column1.prefix, column2.prefix));
                }
            }
        }

        return expandedMatchingConditions;
    }

    @Override
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
        JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
        return params.getContainerSelection();
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        return JoinRecipePayloadParams.class;
    }

    @Override
    public RecipeMeta.VisualRecipeFamily getVisualFamily() {
        return RecipeMeta.VisualRecipeFamily.EXPANDING_SHUFFLING;
    }

    /**
     * Shared instance of this recipe type's metadata.
     */
    public static final JoinRecipeMeta META = new JoinRecipeMeta();

}
