/*
 * Creates a scoring recipe by handing the work to PredictionRecipesHelper instead of building a
 * payload itself. create_NT parses the creation JSON for the output-dataset settings and reads the
 * output, main input and model refs from the serialized recipe. It puts all of these into a
 * ScoringRecipeCreationOptions, autowires a new helper and returns that helper's creation result.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class PredictionScoringRecipeCreator extends SISORecipeCreator {
    public PredictionScoringRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
        throw new Error("Unreachable");
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe sr, JsonObject creationData) throws Exception {
        // These checks run only when the JVM has assertions enabled; otherwise a blank project key
        // or mismatched type is not stopped here.
        assert (StringUtils.isNotBlank(sr.projectKey));
        assert (meta.getType().equals(sr.type));

        // The Gson object is written to a JSON string and parsed back so the generic single-output
        // settings class can be filled from it.
        SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings settings = JSON.parse(JSON.json(creationData),SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings.class);

        PredictionRecipesService.ScoringRecipeCreationOptions srco = new PredictionRecipesService.ScoringRecipeCreationOptions();
        srco.createOutput = settings.createOutputDataset;
        // Only the first element of each list is read, so an empty output list or empty role list
        // throws IndexOutOfBoundsException at its get(0).
        srco.outputDatasetSmartName = sr.getFlatOutputs().get(0).ref;
        srco.outputDatasetCreationSettings = settings.outputDatasetSettings;
        srco.inputDatasetSmartName = sr.getInputsForRole("main").get(0).ref;
        srco.savedModelSmartName = sr.getInputsForRole("model").get(0).ref;

        // The helper is created on each call and gets its injected dependencies only through this
        // autowire call, so it must come before createScoringRecipe_NT.
        PredictionRecipesHelper helper = new PredictionRecipesHelper();
        SpringUtils.getInstance().autowire(helper);
        return helper.createScoringRecipe_NT(authCtx, sr.projectKey, srco);
    }
}
