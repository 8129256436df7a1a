/*
 * Sets up and copies vertical-stack recipes that write to a single output dataset, building on the
 * virtual-input creator base class. makeInitialPayload builds the first payload from the creation
 * settings: virtual inputs come from the shared creation service, and then stacking defaults are
 * filled in. setOutputSchema turns a recipe and its payload into the output dataset's schema,
 * using the schema computer that the recipe metadata builds over a sample subgraph. Copying hands
 * the payload class to the base class.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.common.creation.VirtualInputsRecipeCreationSettings;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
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

import org.springframework.beans.factory.annotation.Autowired;

public class VStackRecipeCreator extends VirtualInputsSingleOutputRecipeCreatorBase
{

    @Autowired
    VirtualInputBasedRecipeCreationService creationService;

    public VStackRecipeCreator(AuthCtx authCtx, RecipeMeta meta){
        super(authCtx, meta);
    }
    
    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        FlowRecipe fr = new FlowRecipe(recipe);
        // The schema computer works on a sample subgraph of this recipe, wrapped as a job
        // activity, rather than on a real run.
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
        // The cast assumes the vstack recipe metadata always builds a VStackRecipeSchemaComputer;
        // any other computer type fails here with ClassCastException.
        VStackRecipeSchemaComputer schemaComputer = (VStackRecipeSchemaComputer) meta.buildSchemaComputer(authCtx, activity);
        // The payload has to be set before getSchema, because the schema depends on the merge mode
        // and columns it carries.
        schemaComputer.setPayload(payload);

        outputDataset.setSchema(schemaComputer.getSchema());
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        // This recipe type supports only dataset outputs, so the streaming-endpoint variant throws
        // an Error instead of computing a schema.
        throw new Error("Unreachable");
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe sr, JsonObject data, Dataset outputDataset) throws Exception{

        VirtualInputsRecipeCreationSettings settings = JSON.parse(data, VirtualInputsRecipeCreationSettings.class);

        VStackRecipePayloadParams params = new VStackRecipePayloadParams();
        creationService.initializeVirtualInputPayload(params, settings, authCtx, sr, outputDataset);

        // Each virtual input gets its own new FilterDesc as its pre-filter.
        for (VStackRecipePayloadParams.InputDesc virtualInput : params.getVirtualInputs()) {
            virtualInput.preFilter = new FilterDesc();
        }
        // The defaults are: stack by union of input schemas, with no origin column. The origin
        // column name is still preset, because getOutputSchema rejects a blank name once
        // addOriginColumn is switched on.
        params.mode = VStackRecipePayloadParams.SchemaMergeMode.UNION;
        params.addOriginColumn = false;
        params.originColumnName = "original_dataset";
        params.postFilter = new FilterDesc();

        return JSON.json(params);
    }

    @Override
    public RecipeCreator.CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData) throws Exception {
        // The payload class is passed so the base copy can parse the source payload into typed
        // params.
        return super.copy_NT(projectKey, source, copyData, VStackRecipePayloadParams.class);
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.vstack.creator");
}
