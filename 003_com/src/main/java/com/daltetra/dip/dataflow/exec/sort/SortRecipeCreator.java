/*
 * Creates sort recipes. `create_NT` forces the output dataset to preserve row order, then
 * delegates to the single-input, single-output creator. That creator calls back into
 * `makeInitialPayload` for a default payload and `setOutputSchema` to derive the output schema.
 * Schema derivation runs the recipe's schema computer against a sample subgraph built from the
 * recipe.
 */
package com.daltetra.dip.dataflow.exec.sort;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.SortRecipeService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class SortRecipeCreator extends SISORecipeCreator {
    /**
     * Autowired by Spring in the constructor, so it is ready only after construction finishes.
     */
    private SortRecipeService service = new SortRecipeService();

    public SortRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);

        SpringUtils.getInstance().autowire(service);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        FlowRecipe fr = new FlowRecipe(recipe);
        // The activity wraps only a sample subgraph for the recipe, enough for schema computation
        // without a full job.
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));

        // The cast holds because `SortRecipeMeta.buildSchemaComputer` returns a
        // `SortRecipeSchemaComputer`.
        SortRecipeSchemaComputer schemaComputer = (SortRecipeSchemaComputer) meta.buildSchemaComputer(authCtx, activity);
        schemaComputer.setPayload(payload);
        outputDataset.setSchema(schemaComputer.getSchema());
    }


    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
        SortRecipePayloadParams params = new SortRecipePayloadParams();
        // Engine params are first set up for all engines. They are switched to HiveServer when the
        // input is a Hive dataset, then flagged to lower-case the schema for engines that need it.
        RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, params.engineParams);
        RecipeCreationUtils.switchToHiveserverForHiveDataset(inputDataset, params.engineParams);
        params.engineParams.lowerCaseSchemaIfEngineRequiresIt = true;

        return JSON.json(params);
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
    	// Keep order for sort recipes

        SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings settings = JSON.parse(creationData, SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings.class);
        // Creation data may carry no output dataset settings, so defaults are created before the
        // order flag is set.
        if (settings.outputDatasetSettings == null) {
        	settings.outputDatasetSettings = new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
        }
    	settings.outputDatasetSettings.preserveOrder = true;
        // Settings are re-serialised so the parent creator sees `preserveOrder` set to true.
        return super.create_NT(recipe, JSON.toJsonObject(settings));
    }

}
