/*
 * Converts a generated pivot description for a single input dataset into pivot recipe payload
 * JSON. validate checks the single input and output and warns about gaps. It also writes defaults
 * into params: pivot mode ALL, row identifier mode EXPLICIT and empty aggregation lists.
 * enrichParams relies on those defaults, which is why generateRecipeMetaPayload calls validate
 * first. enrichParams then maps params onto one PivotElement plus the recipe's identifier and
 * other-column settings, discarding each column name missing from the input schema, and merging
 * several aggregations on one column into a single GroupingValue with one flag per function.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.pivot.PivotElement;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AIPivot extends AIRecipe {
    public static final String type = "pivot";

    /**
     * validate writes its defaults back into these params, so later reads see the filled values.
     */
    public Params params;

    public static class Params extends AIRecipeParams {
        public PivotedMode pivoted_values;
        public List<String> pivoted_columns;
        public Integer pivoted_values_threshold;
        public RowIdentifierMode row_identifier_mode;
        public List<String> row_identifier_columns;
        public List<Aggregation> pivoted_value_aggregations;
        public List<Aggregation> original_column_aggregations;
    }

    public enum PivotedMode {
        ALL, // corresponding to NO_LIMIT
        MOST_FREQUENT, // corresponding to TOP_N
        OCCURRING_MORE_THAN // corresponding to AT_LEAST_N_OCC
    }

    public enum RowIdentifierMode {
        ALL_OTHERS, // Corresponding to ALL_BUT_USED IdentifierColumnsSelection
        EXPLICIT // Corresponding to EXPLICIT IdentifierColumnsSelection
    }

    @Override
    public List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey) {
        List<CreationMessage> creationMessages = new ArrayList<>();
        params.checkSingleInputDataset(datasets, "pivot", contextProjectKey);
        params.checkSingleOutputDataset("pivot");

        // Missing pivot columns only warn; enrichParams then leaves the pivot's keyColumns
        // untouched.
        if (params.pivoted_columns == null || params.pivoted_columns.isEmpty()) {
            creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING, "We were unable " +
                    "to determine which column(s) to use as pivot"));

        }

        if (params.pivoted_values == null) {
            params.pivoted_values = PivotedMode.ALL;
        }

        // ALL ignores the threshold, so only the two limited modes warn when it is missing; the 20
        // in the message matches the fallback used in enrichParams.
        if ((params.pivoted_values.equals(PivotedMode.MOST_FREQUENT)
                || params.pivoted_values.equals(PivotedMode.OCCURRING_MORE_THAN))
                && params.pivoted_values_threshold == null) {
            creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING, "We were unable " +
                    "to determine the threshold value on the pivoted column(s). Default value will be 20."));
        }

        if (params.row_identifier_mode == null) {
            params.row_identifier_mode = RowIdentifierMode.EXPLICIT;
        }

        if (params.pivoted_value_aggregations == null) {
            params.pivoted_value_aggregations = new ArrayList<>();
        }

        if (params.original_column_aggregations == null) {
            params.original_column_aggregations = new ArrayList<>();
        }

        // Only EXPLICIT needs named identifier columns; ALL_OTHERS needs none, so it is not
        // checked.
        if (params.row_identifier_mode.equals(RowIdentifierMode.EXPLICIT) &&
                (params.row_identifier_columns == null || params.row_identifier_columns.isEmpty())) {
            creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING, "We were unable " +
                    "to determine the row identifiers column(s), the output dataset will have a single row."));
        }

        // The input dataset is looked up again by name so aggregation columns can be checked
        // against its schema, with any findings added to the same message list.
        Dataset dataset = AIRecipeParams.getDataset(datasets, params.input_dataset, contextProjectKey);

        validateAggregationFunctions(creationMessages, params.original_column_aggregations, dataset, false);
        validateAggregationFunctions(creationMessages, params.pivoted_value_aggregations, dataset, false);
        return creationMessages;
    }

    @Override
    public AIMetaCreation generateRecipeMetaPayload(RecipeGenerationContext recipeGenerationContext) {
        AIMetaCreation metaCreation = new AIMetaCreation();
        metaCreation.messages = validate(recipeGenerationContext.datasets,
                recipeGenerationContext.contextProjectKey);

        PivotRecipePayloadParams pivotRecipePayloadParams = new PivotRecipePayloadParams();
        enrichParams(pivotRecipePayloadParams, recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey);

        metaCreation.datasetInputNames = List.of(params.input_dataset);
        metaCreation.datasetOutputNames = List.of(params.output_dataset);
        metaCreation.payload = new Gson().toJson(pivotRecipePayloadParams);
        return metaCreation;
    }

    /**
     * Assumes validate has run: pivoted_values, row_identifier_mode and pivoted_value_aggregations
     * are dereferenced without null checks.
     */
    public void enrichParams(PivotRecipePayloadParams recipeParams, List<Dataset> datasets, String contextProjectKey){
        Dataset dataset = AIRecipeParams.getDataset(datasets, params.input_dataset, contextProjectKey);
        Set<String> validColumnName = dataset.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException if the schema holds two columns with the
        // same name.
        Map<String, SchemaColumn> columnNameToSchemaColumn = dataset.getSchema().columns.stream()
                .collect(Collectors.toMap(SchemaColumn::getName, sc -> sc));

        PivotElement pivot = new PivotElement();

        // Example: MOST_FREQUENT with threshold 5 gives TOP_N with topnLimit 5;
        // OCCURRING_MORE_THAN with no threshold gives AT_LEAST_N_OCC with minOccLimit 20.
        if (params.pivoted_values.equals(PivotedMode.ALL)) {
            pivot.valueLimit = PivotElement.PivotValueLimit.NO_LIMIT;

        } else if (params.pivoted_values.equals(PivotedMode.MOST_FREQUENT)) {
            pivot.valueLimit = PivotElement.PivotValueLimit.TOP_N;
            pivot.topnLimit = params.pivoted_values_threshold == null ?
                    20 : params.pivoted_values_threshold;
        } else {
            pivot.valueLimit = PivotElement.PivotValueLimit.AT_LEAST_N_OCC;
            pivot.minOccLimit = params.pivoted_values_threshold == null ?
                    20 : params.pivoted_values_threshold;
        }

        // Unknown names are dropped, so if all are unknown keyColumns becomes an empty list, while
        // a null or empty input list leaves it at its initial value.
        if (params.pivoted_columns != null && !params.pivoted_columns.isEmpty()) {
            pivot.keyColumns = params.pivoted_columns.stream()
                    .filter(validColumnName::contains)
                    .collect(Collectors.toList());
        }

        recipeParams.identifierColumnsSelection = params.row_identifier_mode.equals(RowIdentifierMode.EXPLICIT) ?
                PivotRecipePayloadParams.IdentifierColumnsSelection.EXPLICIT
                : PivotRecipePayloadParams.IdentifierColumnsSelection.ALL_BUT_USED;

        // For ALL_BUT_USED explicitIdentifiers is not set; for EXPLICIT a null list becomes empty
        // and names missing from the schema are removed.
        if (recipeParams.identifierColumnsSelection.equals(PivotRecipePayloadParams.IdentifierColumnsSelection.EXPLICIT)) {
            recipeParams.explicitIdentifiers = params.row_identifier_columns == null ? Collections.emptyList() :
                    params.row_identifier_columns.stream().filter(validColumnName::contains) // valid filtering
                            .collect(Collectors.toList());
        }

        // With no pivoted-value aggregations the pivot falls back to a global count; the same
        // fallback applies below when every aggregation names an unknown column.
        if (params.pivoted_value_aggregations.isEmpty()) {
            pivot.globalCount = true;
        } else {
            Map<String, GroupingRecipePayloadParams.GroupingValue> columnNameToPivotAggregation = new HashMap<>();
            for (Aggregation agg: params.pivoted_value_aggregations) {
                if (!validColumnName.contains(agg.column)) {
                    continue;
                }
                // Merges by column: [price SUM, price MAX, qty AVG] yields two GroupingValues,
                // price with sum and max set and qty with avg set. getOrDefault builds a new
                // GroupingValue on each call, but it is used only when the column has none yet.
                var gv = columnNameToPivotAggregation.getOrDefault(
                        agg.column,
                        new GroupingRecipePayloadParams.GroupingValue(agg.column,
                                false, false, false, false, false, false, false, false, null));
                gv.type = columnNameToSchemaColumn.get(agg.column).getTypeString();
                addAggregationFunctionToGroupingValue(gv, agg.function);
                columnNameToPivotAggregation.put(gv.column, gv);
            }
            if (columnNameToPivotAggregation.isEmpty()) {
                pivot.globalCount = true;
            } else {
                // Order follows HashMap iteration, not the order in which the aggregations were
                // listed.
                pivot.valueColumns = new ArrayList<>(columnNameToPivotAggregation.values());
            }
        }

        // If every listed column is unknown, otherColumns is set to an empty list rather than left
        // unset.
        if (params.original_column_aggregations != null && !params.original_column_aggregations.isEmpty()) {
            Map<String, GroupingRecipePayloadParams.GroupingValue> columnNameToAggregation = new HashMap<>();
            for (Aggregation agg: params.original_column_aggregations) {
                if (!validColumnName.contains(agg.column)) {
                    continue;
                }
                var gv = columnNameToAggregation.getOrDefault(
                        agg.column,
                        new GroupingRecipePayloadParams.GroupingValue(agg.column,
                                false, false, false, false, false, false, false, false, null));
                addAggregationFunctionToGroupingValue(gv, agg.function);
                gv.type = columnNameToSchemaColumn.get(agg.column).getTypeString();
                columnNameToAggregation.put(gv.column, gv);
            }
            recipeParams.otherColumns = new ArrayList<>(columnNameToAggregation.values());
        }

        recipeParams.pivots.add(pivot);
    }

    /**
     * Names must match exactly, including case; a null or unrecognised name sets no flag, yet the
     * caller still stores the GroupingValue for that column.
     */
    private void addAggregationFunctionToGroupingValue(GroupingRecipePayloadParams.GroupingValue gv, String function) {
        if (function == null) {
            return;
        }
        if (function.equals("MAX")) {
            gv.max = true;
        } else if (function.equals("STD_DEV")) {
            gv.stddev = true;
        } else if (function.equals("CONCAT_DISTINCT")) {
            gv.concatDistinct = true;
        } else if (function.equals("CONCAT")) {
            gv.concat = true;
        } else if (function.equals("COUNT")) {
            gv.count = true;
        } else if (function.equals("COUNT_DISTINCT")) {
            gv.countDistinct = true;
        } else if (function.equals("FIRST")) {
            gv.first = true;
        } else if (function.equals("LAST")) {
            gv.last = true;
        } else if (function.equals("SUM")) {
            gv.sum = true;
        } else if (function.equals("MIN")) {
            gv.min = true;
        } else if (function.equals("AVG")) {
            gv.avg = true;
        }
    }


}
