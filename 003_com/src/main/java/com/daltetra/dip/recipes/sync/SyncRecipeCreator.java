/*
 * Creates sync recipes with one input and one output. The output schema is copied from the input
 * dataset, whether the output is a dataset or a streaming endpoint. Initial params choose the
 * schema mode from the creation data and set up engine parameters, and the initial payload is
 * always empty.
 */
package com.daltetra.dip.recipes.sync;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeParams;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.google.gson.JsonObject;

import java.io.IOException;

public class SyncRecipeCreator extends SISORecipeCreator {

    public SyncRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        // Copies the input schema through the managed-datasets helper.
        ManagedDatasetsHelper.copySchema(authCtx, getInputDataset(recipe).getSchema(), outputDataset);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        // Assigns the schema object returned by the input dataset directly to the endpoint,
        // without the helper used for datasets.
        outputStreamingEndpoint.schema = getInputDataset(recipe).getSchema();
    }

    @Override
    protected SyncRecipeParams makeInitialParams(SerializedRecipe recipe, JsonObject data) throws IOException {
        SyncRecipeParams params = new SyncRecipeParams();
        // Only the exact name FREE_SCHEMA_NAME_BASED selects the free mode. For example,
        // {"schemaMode":"FREE_SCHEMA_NAME_BASED"} gives free mode, while a missing key,
        // "STRICT_SYNC" or any other string gives STRICT_SYNC.
        params.schemaMode = data.has("schemaMode")
                && SyncRecipeParams.SchemaMode.FREE_SCHEMA_NAME_BASED.name().equals(data.get("schemaMode").getAsString())
                ? SyncRecipeParams.SchemaMode.FREE_SCHEMA_NAME_BASED : SyncRecipeParams.SchemaMode.STRICT_SYNC;
        // Generic engine setup runs first; the Hive-specific switch, which depends on the input
        // dataset, and the Redshift flag are then applied to the initialised engine params.
        RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, params.engineParams);
        RecipeCreationUtils.switchToHiveserverForHiveDataset(getInputDataset(recipe), params.engineParams);
        params.engineParams.setRedShiftParams(true);
        return params;
    }

    /**
     * Sync recipes carry no code, so the payload starts empty for dataset outputs and, below, for
     * streaming endpoint outputs alike.
     */
    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
        return "";
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, StreamingEndpoint outputStreamingEndpoint, JsonObject data) {
        return "";
    }

}
