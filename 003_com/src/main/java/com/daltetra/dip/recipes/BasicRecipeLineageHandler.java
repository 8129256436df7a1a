/*
 * Builds column-level lineage from every input dataset of a recipe to every output dataset, taking
 * account of computed columns and renamed output columns. buildBasicRecipeLineage creates one
 * DatasetPairLineage per input and output pair, holding direct relations plus relations from
 * computed-column inputs. handleColumnNameOverrides then rewrites relations for renamed outputs.
 * getBasicValidRecipeLineage chains both steps and then keeps only valid relations.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.datalineage.DataLineageUtils;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public interface BasicRecipeLineageHandler {

    /**
     * Wraps one input and one output into single-entry maps keyed by their full names.
     */
    default RecipeLineage buildBasicRecipeLineage(@Nullable Params params, @NonNull SerializedDataset predecessor, @NonNull SerializedDataset successor) {
        return buildBasicRecipeLineage(params, Map.of(predecessor.getFullName(), predecessor), Map.of(successor.getFullName(), successor));
    }
    default RecipeLineage buildBasicRecipeLineage(@Nullable Params params, @NonNull Map<String, SerializedDataset> predecessorsByFullName, @NonNull Map<String, SerializedDataset> successorsByFullName) {
        RecipeLineage recipeLineage = new RecipeLineage();

        // Without an input or an output there is no pair to describe, so an empty lineage is
        // returned.
        if (predecessorsByFullName.isEmpty() || successorsByFullName.isEmpty()) {
            return recipeLineage;
        }

        // Null params and a null computed-column list both end up as an empty list.
        List<ComputedColumn> computedColumns = Stream.ofNullable(params)
                .flatMap(ps -> Stream.ofNullable(ps.getComputedColumns()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        recipeLineage.setUncertain(DataLineageUtils.shouldMarkLineageUncertain(computedColumns));
        Map<String, List<String>> usedColumnsByComputedColumn = DataLineageUtils.getComputedColumnsInputs(computedColumns);

        // Pairs form the cross product of inputs and outputs: two inputs and one output give two
        // DatasetPairLineage entries, each keyed by the input and output full names.
        predecessorsByFullName.forEach((predecessorFullName, predecessor) -> {
            Schema predecessorSchema = predecessor.getSchema();
            successorsByFullName.forEach((successorFullName, successor) -> {
                Schema successorSchema = successor.getSchema();
                DatasetPairLineage datasetPairLineage = new DatasetPairLineage(predecessorFullName, predecessorSchema, successorFullName, successorSchema);
                datasetPairLineage.initializeDirectColumnRelations();
                // A computed column is linked only to those of its inputs that exist in this
                // input's schema, so a column belonging to another input is not attributed here.
                usedColumnsByComputedColumn.forEach((computedColumn, usedColumns) ->
                        usedColumns.stream()
                                .filter(predecessorSchema::hasColumn)
                                .forEach(usedColumn -> datasetPairLineage.addRelation(usedColumn, computedColumn, false))
                );
                recipeLineage.setDatasetPairLineage(predecessorFullName, successorFullName, datasetPairLineage);
            });
        });

        return recipeLineage;
    }

    default void handleColumnNameOverrides(@Nullable Params params, @NonNull RecipeLineage recipeLineage) {
        // Keeps only overrides whose names are both non-blank and different, and whose original
        // name is an output column of at least one pair. The keys come from a map, so toMap sees
        // no duplicates.
        Map<String, String> outputColumnNameOverrides = Stream.ofNullable(params)
                .flatMap(ps -> Stream.ofNullable(ps.getOutputColumnNameOverrides()))
                .flatMap(map -> map.entrySet().stream())
                .filter(e -> StringUtils.isNotBlank(e.getKey()) && StringUtils.isNotBlank(e.getValue()) && !Objects.equals(e.getKey(), e.getValue()))
                .filter(e -> recipeLineage.getDatasetPairLineages().values().stream().anyMatch(datasetPairLineage -> datasetPairLineage.getOutputColumns().contains(e.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        if (outputColumnNameOverrides.isEmpty()) {
            return;
        }
        recipeLineage.getDatasetPairLineages().values().forEach(datasetPairLineage -> {
            Set<String> outputColumnNames = datasetPairLineage.getOutputColumns();
            Set<String> conflictingNames = new HashSet<>();
            for (Map.Entry<String, String> entry: outputColumnNameOverrides.entrySet())  {
                String originalName = entry.getKey();
                String overriddenName = entry.getValue();
                // If the new name is already an output column, the rename clashes and the lineage
                // is flagged uncertain rather than rewritten. Otherwise the relations on the new
                // name are cleared and rebuilt with addFactorizedColumnRelations from the original
                // name.
                if (outputColumnNames.contains(overriddenName)) {
                    conflictingNames.add(overriddenName);
                    // not advanced enough to handle this case
                    recipeLineage.setUncertain(true);
                } else {
                    datasetPairLineage.removeRelationsOnColumn(overriddenName);
                    datasetPairLineage.addFactorizedColumnRelations(originalName, overriddenName);
                }
                // In both cases the original name leaves the output, so its relations are dropped
                // and the name set is updated.
                datasetPairLineage.removeRelationsOnColumn(originalName);
                outputColumnNames.remove(originalName);
                outputColumnNames.add(overriddenName);
            }
            datasetPairLineage.getOutputColumns().forEach(outputColumn -> {
                // A column named after a clashing name plus any run of underscore-digit suffixes
                // loses its relations. For a clash on price, price and price_1_2 match but
                // price_10 does not.
                if (conflictingNames.stream().anyMatch(conflictColumn -> outputColumn.startsWith(conflictColumn) && outputColumn.substring(conflictColumn.length()).matches("^(_\\d)*$")))
                    datasetPairLineage.removeRelationsOnColumn(outputColumn);
            });
        });
    }

    /**
     * Overrides are applied before keepValidRelations, so the filtering sees the renamed columns.
     */
    default RecipeLineage getBasicValidRecipeLineage(@Nullable Params params, @NonNull Map<String, SerializedDataset> predecessorsByFullName, @NonNull Map<String, SerializedDataset> successorsByFullName) {
        RecipeLineage recipeLineage = buildBasicRecipeLineage(params, predecessorsByFullName, successorsByFullName);
        handleColumnNameOverrides(params, recipeLineage);
        recipeLineage.keepValidRelations();
        return recipeLineage;
    }

    /**
     * Implementers override only what they have. Null returns are tolerated because both readers
     * wrap them in Stream.ofNullable.
     */
    interface Params {
        default @Nullable List<ComputedColumn> getComputedColumns() {
            return Collections.emptyList();
        }
        default @Nullable Map<String, String> getOutputColumnNameOverrides() {
            return Collections.emptyMap();
        }
    }

}
