/*
 * Creates fuzzy join recipes on top of the shared virtual-input base class. On creation, the
 * request JSON is parsed into virtual-input settings, and the injected creation service fills a
 * fresh FuzzyJoinRecipePayloadParams from them, which is then serialized as the initial payload.
 * Copying defers to the base copy, passing the fuzzy join payload class so the source payload is
 * read as that type. The output dataset's schema comes from running the meta's schema computer
 * over a sample subgraph of the recipe.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin;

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

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class FuzzyJoinRecipeCreator extends VirtualInputsSingleOutputRecipeCreatorBase {

    /**
     * Field injection fills this only after construction, so the constructor cannot use it.
     */
    @Autowired
    VirtualInputBasedRecipeCreationService creationService;

    public FuzzyJoinRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe sr, JsonObject data, Dataset outputDataset) throws IOException {
        final VirtualInputsRecipeCreationSettings settings = JSON.parse(data, VirtualInputsRecipeCreationSettings.class);
        final FuzzyJoinRecipePayloadParams params = new FuzzyJoinRecipePayloadParams();
        creationService.initializeJoinLikePayload(params, settings, authCtx, sr, outputDataset);
        return JSON.json(params);
    }

    @Override
    public RecipeCreator.CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData) throws Exception {
        return super.copy_NT(projectKey, source, copyData, FuzzyJoinRecipePayloadParams.class);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        FlowRecipe fr = new FlowRecipe(recipe);
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
        // The cast requires this recipe's meta to build a FuzzyJoinRecipeSchemaComputer; any other
        // type throws ClassCastException.
        FuzzyJoinRecipeSchemaComputer schemaComputer = (FuzzyJoinRecipeSchemaComputer) meta.buildSchemaComputer(authCtx, activity);
        // setPayload is called before getSchema so the computer works on this recipe's payload.
        schemaComputer.setPayload(payload);
        outputDataset.setSchema(schemaComputer.getSchema());
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        // This creator only writes to a dataset, so this streaming overload throws an Error if it
        // is ever called.
        throw new Error("Unreachable");
    }
}
