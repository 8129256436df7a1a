/*
 * Creates the single-input, single-output conversation KPI recipe. When the output schema is set,
 * the JSON payload is parsed and validated, and the output gets the fixed schema plus the input's
 * partitioning if there is any. The initial payload comes from the initialization parameters, or
 * from default parameters when none is supplied.
 */
package com.daltetra.dip.mira.conversationkpi;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ConversationBusinessKPIRecipeCreator extends SISORecipeCreator {
    public ConversationBusinessKPIRecipeCreator(AuthCtx authCtx, RecipeMeta recipeMeta) {
        super(authCtx, recipeMeta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset output) throws Exception {
        // validate throws IllegalArgumentException before any schema is set if the platform or
        // agent is blank or thread count is below 1.
        ConversationBusinessKPIRecipePayloadParams params = JSON.parse(payload, ConversationBusinessKPIRecipePayloadParams.class);
        params.validate();
        output.setSchema(ConversationBusinessKPIRecipeSchemaComputer.computeOutputSchema());
        Dataset input = getInputDataset(recipe);
        // Partitioning is copied only from a partitioned input, so a non-partitioned input leaves
        // the output's partitioning untouched.
        if (input.getPartitioningSchema().isPartitioned()) {
            ManagedDatasetsHelper.copyPartitioning(null, input, output);
        }
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset input, Dataset output, JsonObject initializationParams) {
        // The output is always written in overwrite mode, matching updateImplicitIOBeforeSave in
        // the recipe meta.
        recipe.getSingleOutput("main").appendMode = false;
        JsonElement payload = initializationParams.get("initialPayload");
        // Default parameters leave infraName and agentId null, so a default payload fails validate
        // until both are filled in.
        return payload == null ? JSON.pretty(new ConversationBusinessKPIRecipePayloadParams()) : JSON.pretty(payload);
    }
}
