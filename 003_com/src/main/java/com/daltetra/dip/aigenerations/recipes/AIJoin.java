/*
 * Turns a generated join description into join recipe payload JSON. validate checks and rewrites
 * params.join_conditions, and generateRecipeMetaPayload then calls enrichParams to turn the
 * remaining conditions into numbered virtual inputs and join descriptors, which Gson serializes.
 * Both passes use the same rule: a condition is usable only when both of its datasets appear,
 * under their smart names, in the supplied datasets list. Both also take conditions in list order,
 * and each later condition must hang off a dataset linked by an earlier one. enrichParams fills
 * the virtualInputs field, which the payload step reads afterwards, so it must run before that
 * field is used.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AIJoin extends AIRecipe {
    public static final String type = "join";

    /**
     * validate replaces join_conditions and input_datasets in place, so every later read,
     * including enrichParams, sees the filtered lists.
     */
    public Params params;

    public static class Params extends AIRecipeParams {
        public List<JoinCondition> join_conditions;
    }

    public static class JoinKey {
        public String column_left;
        public String column_right;

    }
    public static class JoinCondition {

        public String dataset_left;
        public String dataset_right;
        public List<JoinKey> join_keys;
        public String join_type;

        /**
         * A condition is kept only when both dataset names are present and differ; a self-join
         * such as A with A is dropped by validate's filter rather than reported.
         */
        public boolean isValidCondition() {
            return dataset_left != null && dataset_right != null && !dataset_right.equals(dataset_left);
        }
    }
    /**
     * Dataset names in virtual-input order, position i being table index i in the payload; null
     * until enrichParams runs.
     */
    private List<String> virtualInputs;

    @Override
    public List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey) {

        List<CreationMessage> creationMessages = new ArrayList<>();
        // A missing list is rejected before filtering, since calling stream() on null would throw
        // a NullPointerException.
        if (params.join_conditions == null ) {
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE, "Join requires at least two distinct input datasets to work");
        }

        // Reassigning params.join_conditions removes invalid conditions for all later steps, so
        // their datasets never become inputs.
        params.join_conditions = params.join_conditions.stream()
                                    .filter(JoinCondition::isValidCondition)
                                    .collect(Collectors.toList());

        // Names are gathered into a set, so each dataset appears once, and input_datasets follows
        // set iteration order rather than condition order.
        Set<String> joinConditionDatasetNames = params.join_conditions.stream()
                .flatMap(joinCond -> Stream.of(joinCond.dataset_left, joinCond.dataset_right))
                .collect(Collectors.toSet());

        // input datasets are inferred from the join conditions, which need to have two different datasets
        params.input_datasets = new ArrayList<>(joinConditionDatasetNames);
        // getValidDatasetNames checks the inferred names against the supplied datasets and the
        // project key; the check below needs at least two of them.
        List<String> validDatasets = AIRecipeParams.getValidDatasetNames(datasets,
                params.input_datasets, contextProjectKey);

        // This also guarantees that join_conditions is non-empty.
        if (validDatasets.size() < 2) {
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE, "Join requires at least two distinct input datasets to work");
        }

        params.checkSingleOutputDataset("join");
        for (JoinCondition joinCondition: params.join_conditions) {
            // Type names are compared exactly and case-sensitively, so "inner" or a null type
            // aborts the creation with an error rather than a warning; this also keeps
            // getJoinType's switch from ever seeing null.
            if (joinCondition.join_type == null || !(joinCondition.join_type.equals("INNER") ||
                    joinCondition.join_type.equals("LEFT") || joinCondition.join_type.equals("RIGHT")
                    || joinCondition.join_type.equals("FULL") || joinCondition.join_type.equals("CROSS"))
            ) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE,
                        String.format("The type of the join suggested %s is not supported by the feature, " +
                        "supported type of join are: INNER, RIGHT, LEFT, FULL & CROSS", joinCondition.join_type));
            }
        }

        // Context datasets that no valid condition names only produce warnings; they are never
        // added as inputs.
        List<String> contextDatasetNames = datasets.stream().map(d -> d.getSmartName(contextProjectKey)).collect(Collectors.toList());
        Set<String> validDatasetsSet = new HashSet<>(validDatasets);
        for (String contextDatasetName: contextDatasetNames) {
            if (!validDatasetsSet.contains(contextDatasetName)) {
                creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING, String.format("Dataset %s part of the context will not" +
                        " be part of the join inputs datasets", contextDatasetName)));
            }
        }

        // Keys are smart names resolved against contextProjectKey, the same naming the join
        // conditions are matched against.
        Map<String, Set<String>> datasetToColumnNames = getDatasetNameToSchemaColumn(datasets, contextProjectKey);

        // Records unknown dataset names so that each one is warned about once, however many
        // conditions mention it.
        Set<String> datasetNameNotExisting = new HashSet<>();
        // Datasets reachable through the chain of accepted conditions; once seeded, the first
        // usable condition always passes the linkage test below.
        Set<String> leftDatasetJoinPossibility = new HashSet<>();

        // later conditions must chain from datasets already linked, starting with the first usable condition's datasets
        for (JoinCondition joinCondition: params.join_conditions) {
            if (datasetToColumnNames.containsKey(joinCondition.dataset_left)
                    && datasetToColumnNames.containsKey(joinCondition.dataset_right)) {
                leftDatasetJoinPossibility.add(joinCondition.dataset_left);
                leftDatasetJoinPossibility.add(joinCondition.dataset_right);
                break;
            }
        }

        for (JoinCondition joinCondition: params.join_conditions) {

            // Set.add returns false for a name already recorded, which suppresses the repeated
            // warning.
            if (!datasetToColumnNames.containsKey(joinCondition.dataset_left) &&
                    datasetNameNotExisting.add(joinCondition.dataset_left)) {
                creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING, String.format("The dataset %s is not" +
                        " part of the selected datasets", joinCondition.dataset_left)));

            }

            if (!datasetToColumnNames.containsKey(joinCondition.dataset_right) &&
                    datasetNameNotExisting.add(joinCondition.dataset_right)) {
                creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING, String.format("The dataset %s is not" +
                        " part of the selected datasets", joinCondition.dataset_right)));
            }

            if (datasetToColumnNames.containsKey(joinCondition.dataset_left)
                    && datasetToColumnNames.containsKey(joinCondition.dataset_right)) {
                // A null key list counts as empty; each left column is checked against
                // dataset_left's schema and each right column against dataset_right's.
                for (JoinKey joinKey: joinCondition.join_keys == null ? List.<JoinKey>of() : joinCondition.join_keys) {
                    if (!(datasetToColumnNames.get(joinCondition.dataset_left).contains(joinKey.column_left)
                            && datasetToColumnNames.get(joinCondition.dataset_right).contains(joinKey.column_right))) {
                        creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING,
                                String.format("Specified column does not exist for" +
                                        " the join condition on: %s and %s", joinKey.column_left, joinKey.column_right)));
                    }
                }
            }

            // Only the left side must already be linked. With A-B, B-C, D-E, C-A: A and B are
            // seeded, B-C passes and adds C, D-E is skipped because neither D nor E is in the
            // selection, and C-A passes because C is linked.
            if (datasetToColumnNames.containsKey(joinCondition.dataset_left) && !leftDatasetJoinPossibility.contains(joinCondition.dataset_left)) {
                creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING,
                        String.format("The join condition on dataset (%s) with " +
                                "dataset (%s) will be skipped because dataset (%s) is not linked with previous join conditions." +
                                " Consider creating multiple join recipes instead.", joinCondition.dataset_left,
                                joinCondition.dataset_right, joinCondition.dataset_left)));
            } else{
                // This branch also runs when dataset_left is absent from the selection, adding
                // both names to the linked set.
                leftDatasetJoinPossibility.add(joinCondition.dataset_left);
                leftDatasetJoinPossibility.add(joinCondition.dataset_right);
            }
        }

        // Only warnings are returned; hard failures are thrown above instead.
        return creationMessages;

    }

    /**
     * Collectors.toMap throws IllegalStateException if two datasets resolve to the same smart
     * name; each value holds the dataset's column names, used only for membership checks.
     */
    private Map<String, Set<String>> getDatasetNameToSchemaColumn(List<Dataset> datasets, String contextProjectKey) {
        return datasets.stream()
                .collect(Collectors.toMap(d -> d.getSmartName(contextProjectKey),
                        d -> d.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet())));
    }

    @Override
    public AIMetaCreation generateRecipeMetaPayload(RecipeGenerationContext recipeGenerationContext) {
        AIMetaCreation metaCreation = new AIMetaCreation();
        // validate runs first because it filters join_conditions and can throw; enrichParams
        // relies on that filtered list and on each join_type being one of the five accepted names.
        metaCreation.messages = validate(recipeGenerationContext.datasets,
                recipeGenerationContext.contextProjectKey);

        JoinRecipePayloadParams joinRecipePayloadParams = new JoinRecipePayloadParams();
        enrichParams(joinRecipePayloadParams, recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey);
        // Read after enrichParams, so it lists only the inputs actually created, which can be
        // fewer than params.input_datasets when conditions are skipped.
        metaCreation.datasetInputNames = virtualInputs;
        metaCreation.datasetOutputNames = List.of(params.output_dataset);
        metaCreation.payload = new Gson().toJson(joinRecipePayloadParams);
        return metaCreation;
    }

    /**
     * Walks the conditions once and ignores any whose datasets are not both in the selection. The
     * first usable condition creates inputs 0 and 1; a later one is used only if its left dataset
     * already has an index, reusing the right dataset's index when known or creating the next one.
     * Example with A-B, B-C, C-A, D-E: A=0, B=1, join 0-1; C=2, join 1-2; join 2-0 with no new
     * input; D-E skipped; virtualInputs ends as [A, B, C].
     */
    public void enrichParams(JoinRecipePayloadParams recipeParams, List<Dataset> datasets, String contextProjectKey){
        Map<String, Set<String>> datasetToColumnNames = getDatasetNameToSchemaColumn(datasets, contextProjectKey);
        Map<String, Integer> datasetNameToIndex = new HashMap<>();
        virtualInputs = new ArrayList<>();
        // -1 means no input exists yet; afterwards it holds the highest index handed out.
        int lastVirtualInputCreatedIndex = -1;
        for (JoinCondition joinCondition: params.join_conditions) {
            if (datasetToColumnNames.containsKey(joinCondition.dataset_left)
                    && datasetToColumnNames.containsKey(joinCondition.dataset_right)) {
                if (lastVirtualInputCreatedIndex == -1) {
                    lastVirtualInputCreatedIndex++;
                    virtualInputs.add(joinCondition.dataset_left);
                    addVirtualJoinInput(recipeParams, lastVirtualInputCreatedIndex);
                    datasetNameToIndex.put(joinCondition.dataset_left, lastVirtualInputCreatedIndex);

                    lastVirtualInputCreatedIndex++;
                    virtualInputs.add(joinCondition.dataset_right);
                    addVirtualJoinInput(recipeParams, lastVirtualInputCreatedIndex);
                    datasetNameToIndex.put(joinCondition.dataset_right, lastVirtualInputCreatedIndex);

                    addJoinCondition(recipeParams, 0, 1, joinCondition.join_type,
                            joinCondition.join_keys, datasetToColumnNames, joinCondition.dataset_left, joinCondition.dataset_right);
                } else if (datasetNameToIndex.containsKey(joinCondition.dataset_left)) {
                    int indexLeft = datasetNameToIndex.get(joinCondition.dataset_left);
                    // Placeholder; both branches below overwrite it.
                    int indexRight = 0;
                    if (datasetNameToIndex.containsKey(joinCondition.dataset_right)) {
                        indexRight = datasetNameToIndex.get(joinCondition.dataset_right);
                    } else{
                        lastVirtualInputCreatedIndex ++;
                        virtualInputs.add(joinCondition.dataset_right);
                        datasetNameToIndex.put(joinCondition.dataset_right, lastVirtualInputCreatedIndex);
                        indexRight = lastVirtualInputCreatedIndex;
                        addVirtualJoinInput(recipeParams, indexRight);
                    }
                    addJoinCondition(recipeParams, indexLeft, indexRight, joinCondition.join_type, joinCondition.join_keys,
                            datasetToColumnNames, joinCondition.dataset_left, joinCondition.dataset_right);
                }
            }

        }
    }

    /**
     * The index names the input by its position in virtualInputs; inputs are appended in the same
     * order as those names, so the two lists stay aligned.
     */
    private void addVirtualJoinInput(JoinRecipePayloadParams recipeParams, int index) {
        var inputDesc = JoinRecipePayloadParams.InputDesc.ofTable(index);
        inputDesc.outputColumnsSelectionMode = JoinInputDescBase.OutputColumnsSelectionMode.AUTO_NON_CONFLICTING;
        recipeParams.virtualInputs.add(inputDesc);
    }

    private void addJoinCondition(JoinRecipePayloadParams recipeParams, int indexLeft, int indexRight,
                                  String joinType, List<JoinKey> joinKeys,
                                  Map<String, Set<String>> datasetToColumnNames,
                                  String datasetLeft, String datasetRight){
        // Each kept key pair becomes an EQ condition, and the pairs are combined with AND.
        var joinDesc = JoinRecipePayloadParams.JoinDesc.of(indexLeft, getJoinType(joinType), indexRight, ConditionsMode.AND);
        for (JoinKey joinKey: joinKeys == null ? List.<JoinKey>of() : joinKeys) {
            JoinRecipePayloadParams.MatchingCondition mc = new JoinRecipePayloadParams.MatchingCondition();
            // Callers pass only dataset names present in the map, so get never returns null here.
            // Key pairs naming a column missing from either schema are dropped silently, since
            // validate already warned about them; if none remain, the descriptor is still added
            // with an empty on list.
            if (datasetToColumnNames.get(datasetLeft).contains(joinKey.column_left) &&
                    datasetToColumnNames.get(datasetRight).contains(joinKey.column_right)) {
                mc.column1 = new ColumnDesc(indexLeft, joinKey.column_left);
                mc.column2 = new ColumnDesc(indexRight, joinKey.column_right);
                mc.type = JoinRecipePayloadParams.MatchingType.EQ;
                joinDesc.on.add(mc);
            }
        }
        recipeParams.joins.add(joinDesc);
    }

    /**
     * The INNER default is reachable only for names validate rejects; a null name would make the
     * switch throw NullPointerException.
     */
    private static JoinType getJoinType(String joinType) {
        return switch (joinType) {
            case "INNER" -> JoinType.INNER;
            case "LEFT" -> JoinType.LEFT;
            case "RIGHT" -> JoinType.RIGHT;
            case "FULL" -> JoinType.FULL;
            case "CROSS" -> JoinType.CROSS;
            default -> JoinType.INNER;
        };
    }

}
