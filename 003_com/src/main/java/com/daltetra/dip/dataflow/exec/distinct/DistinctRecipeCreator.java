/*
 * Builds the starting JSON payload for a new distinct recipe, and adjusts the payload that the
 * grouping parent uses to derive the output schema. makeInitialPayload prepares engine settings
 * and turns each input column into a grouping key, except output partition dimensions that the
 * output forbids in its schema. setOutputSchema passes the parent a copy of the payload in which
 * both filters have their distinct flag cleared.
 */
package com.daltetra.dip.dataflow.exec.distinct;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeCreator;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.Set;

public class DistinctRecipeCreator extends GroupingRecipeCreator {
    public DistinctRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        // the input payload can have the distinct property on the pre/post-filters
        // whereas the output schema should always be distinct=false
        super.setOutputSchema(recipe, DistinctRecipeMeta.filterPayload(payload), outputDataset);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset input, Dataset output, JsonObject data) {
        DistinctRecipePayloadParams payload = new DistinctRecipePayloadParams();
        payload.engineParams.lowerCaseSchemaIfEngineRequiresIt = true;
        RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, payload.engineParams);
        // Runs after the generic engine setup, so the Hive-specific change is applied to the
        // engine params already prepared for the project.
        RecipeCreationUtils.switchToHiveserverForHiveDataset(input, payload.engineParams);
        Schema schema = input.getSchema();
        // With no input schema, the payload is returned with engine settings only and an empty key
        // list.
        if (schema != null) {
            // Automatically select all columns except the ones that are partitioning columns in the output
            // and are forbidden in its schema
            Set<String> excludedFromInput = Sets.newHashSet();
            // Both checks are needed, so an unpartitioned output excludes nothing. Example: the
            // output is partitioned on "day" and forbids partition columns, and the input has id,
            // day and value; the keys become id and value.
            if (output.getPartitioningSchema() != null && output.getPartitioningSchema().isPartitioned()) {
                if (DatasetInspector.arePartitioningColumnsForbiddenInSchema(output)) {
                    excludedFromInput.addAll(output.getPartitioningSchema().getDimensionNames());
                }
            }
            // Keys follow the input schema order, and only the column name is filled in, so the
            // key type stays null.
            for (SchemaColumn c : schema.getColumns()) {
                if (!excludedFromInput.contains(c.getName())) {
                    DistinctRecipePayloadParams.GroupingKey key = new DistinctRecipePayloadParams.GroupingKey();
                    key.column = c.getName();
                    payload.keys.add(key);
                } else {
                    // A skipped partition column marks the payload as not selecting every column.
                    payload.selectAllColumns = false;
                }
            }
        }
        return JSON.json(payload);
    }
}
