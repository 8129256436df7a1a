/*
 * Creates join recipes: it turns virtual-input creation settings into a join payload, and it
 * derives the output dataset's schema from a payload. makeInitialPayload parses the request data
 * and lets the injected creation service fill a JoinRecipePayloadParams, which it returns as JSON.
 * setOutputSchema runs the recipe's schema computer over a sample subgraph and stores the
 * main-role schema on the output dataset. Copying goes through the base class with the join
 * payload type.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.common.creation.VirtualInputsRecipeCreationSettings;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.exec.joinlike.VirtualInputBasedRecipeCreationService;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.VirtualInputsSingleOutputRecipeCreatorBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class JoinRecipeCreator extends VirtualInputsSingleOutputRecipeCreatorBase {
    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.join.creator");

    @Autowired
    VirtualInputBasedRecipeCreationService creationService;

    public JoinRecipeCreator(AuthCtx authCtx, RecipeMeta meta){
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception{
        FlowRecipe fr = new FlowRecipe(recipe);
        // The schema is computed against a sample subgraph of the flow built around this recipe.
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
        // The cast needs meta to build a JoinRecipeSchemaComputer; any other computer type throws
        // ClassCastException.
        JoinRecipeSchemaComputer schemaComputer = (JoinRecipeSchemaComputer) meta.buildSchemaComputer(authCtx, activity);
        schemaComputer.setPayload(payload);
        outputDataset.setSchema(schemaComputer.getSchema(JoinOutputRole.MAIN));
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        // Error is not an Exception subclass, so callers that catch Exception do not stop it.
        throw new Error("Unreachable");
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe sr, JsonObject data, Dataset outputDataset) throws IOException {
        VirtualInputsRecipeCreationSettings settings = JSON.parse(data, VirtualInputsRecipeCreationSettings.class);
        JoinRecipePayloadParams params = new JoinRecipePayloadParams();
        creationService.initializeJoinLikePayload(params, settings, authCtx, sr, outputDataset);
        return JSON.json(params);
    }


    @Override
    public RecipeCreator.CreationResult copy_NT(String newProjectKey, SerializedRecipe.SerializedRecipeAndPayload sourceRap, JsonObject data) throws Exception {

        // The payload class tells the base copy which type to read the source payload as.
        return super.copy_NT(newProjectKey, sourceRap, data, JoinRecipePayloadParams.class);
    }
}
