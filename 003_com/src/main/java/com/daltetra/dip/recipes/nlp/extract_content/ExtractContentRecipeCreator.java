/*
 * Wires the extract-content recipe into recipe creation by supplying its first payload, parameters
 * and output schema. Parameters come from the creation JSON, which is parsed into a small settings
 * holder whose VLM id seeds the default extraction rules. The payload starts as a default
 * ExtractContentRecipePayloadParams. The output dataset schema is taken from the schema computer
 * that the recipe meta builds over a sample subgraph.
 */
package com.daltetra.dip.recipes.nlp.extract_content;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class ExtractContentRecipeCreator extends SingleOutputDatasetRecipeCreator {

    public static DKULogger logger = DKULogger.getLogger(ExtractContentRecipeCreator.class);

    public ExtractContentRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    /**
     * The sample subgraph of the recipe is wrapped in a JobActivity so the schema computer can run
     * outside a real job. The cast holds because ExtractContentRecipeMeta.buildSchemaComputer
     * returns an ExtractContentRecipeSchemaComputer.
     */
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        FlowRecipe fr = new FlowRecipe(recipe);
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
        ExtractContentRecipeSchemaComputer schemaComputer =
                (ExtractContentRecipeSchemaComputer) this.meta.buildSchemaComputer(authCtx, activity);
        outputDataset.setSchema(schemaComputer.getMainOutputSchema(outputDataset));
    }

    /**
     * The roles declared by ExtractContentRecipeMeta are a folder input, a dataset output and a
     * folder output, with no streaming endpoint, so this overload throws an Error if it is called.
     */
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint)
            throws Exception {
        throw new Error("Unreachable");
    }

    /**
     * The recipe and creation data are ignored here. The default payload serialises
     * SMART_OVERWRITE as the update method and false for all three store flags.
     */
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset)
            throws Exception {
        ExtractContentRecipePayloadParams payload = new ExtractContentRecipePayloadParams();
        return JSON.pretty(payload);
    }

    /**
     * Filled by JSON.parse from the creation data, with keys matched to field names as written.
     */
    public static class ExtractContentRecipeCreationSettings {
        public String VLMId;
        public String managedFolderId;
    }

    protected RecipeParams makeInitialParams(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        ExtractContentRecipeCreationSettings creationSettings = JSON.parse(creationData, ExtractContentRecipeCreationSettings.class);
        ExtractContentRecipeParams params = new ExtractContentRecipeParams();

        // If the creation JSON has no VLMId key, the default rules are initialised with a null VLM
        // id.
        params.initializeWithDefaultRules(null, creationSettings.VLMId);
        return params;
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        return super.create_NT(recipe, creationData);
    }
}
