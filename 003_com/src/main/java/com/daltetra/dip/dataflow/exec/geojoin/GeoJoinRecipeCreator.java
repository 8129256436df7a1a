/*
 * Creates geo-join recipes through the shared virtual-input, single-output creator base. A new
 * recipe's payload is built by having the creation service fill an empty
 * GeoJoinRecipePayloadParams from the request settings, and is then serialized to JSON. The output
 * dataset's schema comes from the recipe's schema computer, run on a sample subgraph with that
 * payload. Copying hands the params class to the base so the payload is read as geo-join params.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.common.creation.VirtualInputsRecipeCreationSettings;
import com.daltetra.dip.dataflow.exec.joinlike.VirtualInputBasedRecipeCreationService;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.VirtualInputsSingleOutputRecipeCreatorBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.springframework.beans.factory.annotation.Autowired;

public class GeoJoinRecipeCreator extends VirtualInputsSingleOutputRecipeCreatorBase {

    @Autowired
    VirtualInputBasedRecipeCreationService creationService;

    public GeoJoinRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        FlowRecipe fr = new FlowRecipe(recipe);
        // The schema computer is built against a job activity that wraps this recipe's sample
        // subgraph.
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
        // The cast requires the meta to build a GeoJoinRecipeSchemaComputer; any other type throws
        // ClassCastException.
        GeoJoinRecipeSchemaComputer schemaComputer = (GeoJoinRecipeSchemaComputer) meta.buildSchemaComputer(authCtx, activity);
        schemaComputer.setPayload(payload);
        
        outputDataset.setSchema(schemaComputer.getSchema());
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        // Streaming endpoint outputs are never used for this recipe
        throw new Error("Unreachable");
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe sr, JsonObject data, Dataset outputDataset) throws Exception {
        VirtualInputsRecipeCreationSettings settings = JSON.parse(data, VirtualInputsRecipeCreationSettings.class);

        GeoJoinRecipePayloadParams params = new GeoJoinRecipePayloadParams();

        // The service fills params in place, so the JSON returned is whatever state the service
        // leaves in params.
        creationService.initializeJoinLikePayload(params, settings, authCtx, sr, outputDataset);

        return JSON.json(params);
    }

    @Override
    public RecipeCreator.CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData) throws Exception {
        return super.copy_NT(projectKey, source, copyData, GeoJoinRecipePayloadParams.class);
    }
}
