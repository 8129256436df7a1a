/*
 * Creates list-folder-contents recipes that read one main input and write one dataset. Creation
 * checks the input and output counts, then hands over to the single-output superclass. The output
 * schema comes from running the recipe's schema computer over a sample subgraph of the flow, so
 * the dataset's columns follow the recipe's parameters. Streaming-endpoint outputs are refused.
 */
package com.daltetra.dip.dataflow.exec.lsfolder;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.List;

public class ListFolderContentsRecipeCreator extends SingleOutputDatasetRecipeCreator {

    public ListFolderContentsRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        // The sample subgraph is wrapped in a job activity, which is what the meta's schema
        // computer is built from; the cast throws ClassCastException if the meta builds another
        // computer type.
        FlowRecipe fr = new FlowRecipe(recipe);
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
        ListFolderContentsRecipeSchemaComputer schemaComputer = (ListFolderContentsRecipeSchemaComputer) meta.buildSchemaComputer(authCtx, activity);
        outputDataset.setSchema(schemaComputer.getSchema());
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint endpoint) throws Exception {
        // Throwing Error instead of setting a schema makes any attempt to give this recipe a
        // streaming output abort creation.
        throw new Error("Unreachable");
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset) throws Exception {
        // Recipes currently don't have a payload
        return "";
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        logger.info("RUN CREATE_NT:");
        // Both checks throw IllegalArgumentException naming the recipe type, so a recipe with zero
        // or several main inputs or outputs is rejected before super.create_NT runs.
        List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
        Preconditions.checkArgument(inputs.size() == 1, meta.getType() + " recipes require one input");

        List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
        Preconditions.checkArgument(outputs.size() == 1, meta.getType() + " recipes require one output");

        return super.create_NT(recipe, creationData);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.list_folder_contents.creator");
}
