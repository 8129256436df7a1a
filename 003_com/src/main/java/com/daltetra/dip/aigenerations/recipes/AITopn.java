/*
 * Converts top-N parameters into a top-N recipe payload. generateRecipeMetaPayload calls validate,
 * which fills defaults (all columns, whole dataset, zero row counts) and records warnings for a
 * missing ordering, row counts, grouping or retrieved columns. It then calls enrichParams, which
 * copies the counts and flags and builds the ordering, grouping and retrieved-column lists,
 * keeping only names in the input schema. The payload is then serialized with Gson. validate must
 * come first, because enrichParams calls equals on both modes.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage.Level.WARNING;
import static java.util.stream.Collectors.toList;

public class AITopn extends AIRecipe {
    /**
     * Recipe type string passed to the dataset-count checks in validate.
     */
    public static final String type = "topn";

    /**
     * DATASET_GROUP makes enrichParams fill recipeParams.keys from row_column_group.
     */
    public static enum RowSelectionMode { WHOLE_DATASET, DATASET_GROUP }

    /**
     * ALL_COLUMNS maps to RetrievedColumnsSelectionMode.ALL and SUBSET_OF_COLUMNS maps to
     * EXPLICIT.
     */
    public static enum RetreiveColumnMode { ALL_COLUMNS, SUBSET_OF_COLUMNS }

    /**
     * Every Boolean flag left null counts as false in enrichParams.
     */
    public static class Params extends AIRecipeParams {
        public Integer number_first_rows;
        public Integer number_last_rows;
        public List<OrderingColumn> ordering_columns;
        public RowSelectionMode row_selection_mode;
        public List<String> row_column_group;

        public Boolean count_row;

        public Boolean include_rank;
        public Boolean include_dense_rank;
        public Boolean include_row_number;

        public RetreiveColumnMode retrieve_column_mode;
        public List<String> retrieved_columns;
    }

    public Params params;

    /**
     * Requires one input and one output dataset, then restores defaults so that enrichParams can
     * rely on non-null modes and counts. Problems are returned as warnings and never end
     * processing.
     */
    @Override
    public List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey) {
        List<CreationMessage> creationMessages = new ArrayList<>();
        params.checkSingleInputDataset(datasets, type, contextProjectKey);
        params.checkSingleOutputDataset(type);

        if (params.retrieve_column_mode == null) {
            params.retrieve_column_mode = RetreiveColumnMode.ALL_COLUMNS;
        }

        if (params.row_selection_mode == null) {
            params.row_selection_mode = RowSelectionMode.WHOLE_DATASET;
        }

        // Zero means no rows are taken from that end; the warning below fires only when both ends
        // are zero.
        if (params.number_first_rows == null) {
            params.number_first_rows = 0;
        }

        if (params.number_last_rows == null) {
            params.number_last_rows = 0;
        }

        if (params.ordering_columns == null || params.ordering_columns.isEmpty()) {
            creationMessages.add(new CreationMessage(WARNING, "Unable to determine which column(s) to use to order your dataset"));
        }

        if (params.number_first_rows == 0 && params.number_last_rows == 0) {
            creationMessages.add(new CreationMessage(WARNING, "Unable to determine what number of top / last rows you want to fetch"));
        }

        if (params.row_selection_mode.equals(RowSelectionMode.DATASET_GROUP) && (params.row_column_group == null || params.row_column_group.isEmpty())) {
            creationMessages.add(new CreationMessage(WARNING, "Unable to determine which column(s) to use to group the rows of your dataset"));
        }

        if (params.retrieve_column_mode.equals(RetreiveColumnMode.SUBSET_OF_COLUMNS) && (params.retrieved_columns == null || params.retrieved_columns.isEmpty())) {
            creationMessages.add(new CreationMessage(WARNING, "Unable to determine which column(s) needs to be retrieved as part of the output dataset"));
        }

        return creationMessages;
    }

    /**
     * Warnings go into messages but do not stop payload creation.
     */
    @Override
    public AIMetaCreation generateRecipeMetaPayload(RecipeGenerationContext recipeGenerationContext) {
        AIMetaCreation metaCreation = new AIMetaCreation();
        metaCreation.messages = this.validate(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey);

        TopNRecipePayloadParams topNRecipePayloadParams = new TopNRecipePayloadParams();
        this.enrichParams(recipeGenerationContext.datasets, topNRecipePayloadParams, recipeGenerationContext.contextProjectKey);

        metaCreation.datasetInputNames = List.of(params.input_dataset);
        metaCreation.datasetOutputNames = List.of(params.output_dataset);
        metaCreation.payload = new Gson().toJson(topNRecipePayloadParams);

        return metaCreation;
    }

    /**
     * Column lists are filtered against the input schema and keep their input order. Entries that
     * name unknown columns are dropped without a warning.
     */
    public void enrichParams(List<Dataset> datasets, TopNRecipePayloadParams recipeParams, String contextProjectKey) {
        Params params = this.params;
        Dataset dataset = Params.getDataset(datasets, this.params.input_dataset, contextProjectKey);
        Set<String> validColumnNames = dataset.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
        recipeParams.firstRows = this.params.number_first_rows;
        recipeParams.lastRows = this.params.number_last_rows;

        recipeParams.orders = this.params.ordering_columns == null ? Collections.emptyList()
                : this.params.ordering_columns.stream().filter(oc -> validColumnNames.contains(oc.column)).map(oc -> {
           TopNRecipePayloadParams.Order ret = new TopNRecipePayloadParams.Order();
           ret.column = oc.column;
           // Descending unless asc is explicitly true, so asc null sorts descending.
           ret.desc = oc.asc == null || !oc.asc;
           return ret;
        }).collect(toList());

        // keys is set only for DATASET_GROUP; with WHOLE_DATASET it is left untouched.
        if (this.params.row_selection_mode.equals(RowSelectionMode.DATASET_GROUP)) {
            recipeParams.keys = this.params.row_column_group == null ? Collections.emptyList()
                    : this.params.row_column_group.stream().filter(validColumnNames::contains).collect(toList());
        }

        // A null flag counts as false, so only an explicit true enables each output column.
        recipeParams.denseRank = this.params.include_dense_rank != null && this.params.include_dense_rank;
        recipeParams.duplicateCount = this.params.count_row != null && this.params.count_row;
        recipeParams.rank = this.params.include_rank != null && this.params.include_rank;
        recipeParams.rowNumber = this.params.include_row_number != null && this.params.include_row_number;

        // With SUBSET_OF_COLUMNS and no valid names, the mode is still EXPLICIT, with an empty
        // retrievedColumns list.
        if (this.params.retrieve_column_mode.equals(RetreiveColumnMode.ALL_COLUMNS)) {
            recipeParams.retrievedColumnsSelectionMode = TopNRecipePayloadParams.RetrievedColumnsSelectionMode.ALL;
        } else {
            recipeParams.retrievedColumnsSelectionMode = TopNRecipePayloadParams.RetrievedColumnsSelectionMode.EXPLICIT;
            recipeParams.retrievedColumns = this.params.retrieved_columns == null ? Collections.emptyList()
                : this.params.retrieved_columns.stream().filter(validColumnNames::contains).collect(toList());
        }
    }
}
