/*
 * Builds an evaluation recipe from a serialized recipe. It maps the recipe's input and output
 * roles into creation options and hands them to a prediction recipes helper. The "main" and
 * "model" inputs are required, while the "main", "metrics" and "evaluationStore" outputs are
 * optional and become null when absent.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EvaluationRecipeCreator extends GenericRecipeCreator {

    public EvaluationRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe sr, JsonObject creationData) throws Exception {
        // These checks run only when JVM assertions are enabled.
        assert StringUtils.isNotBlank(sr.projectKey);
        assert meta.getType().equals(sr.type);

        PredictionRecipesService.EvaluationRecipeCreationOptions srco = new PredictionRecipesService.EvaluationRecipeCreationOptions();
        // Only the first entry of each role is used, and an empty input role fails here.
        srco.inputDatasetSmartName = sr.getInputsForRole("main").get(0).ref;
        srco.savedModelSmartName = sr.getInputsForRole("model").get(0).ref;
        List<SerializedRecipe.RecipeOutput> outputMain = sr.getOutputsForRole("main");
        srco.scoredDatasetSmartName = outputMain.isEmpty() ? null : outputMain.get(0).ref;
        List<SerializedRecipe.RecipeOutput> outputMetrics = sr.getOutputsForRole("metrics");
        srco.metricsDatasetSmartName = outputMetrics.isEmpty() ? null : outputMetrics.get(0).ref;
        List<SerializedRecipe.RecipeOutput> outputEvaluationStore = sr.getOutputsForRole("evaluationStore");
        srco.evaluationStoreSmartName = outputEvaluationStore.isEmpty() ? null : outputEvaluationStore.get(0).ref;

        PredictionRecipesHelper helper = new PredictionRecipesHelper();
        // The helper is created with new, so autowiring must fill its dependencies before the call
        // below.
        SpringUtils.getInstance().autowire(helper);

        RecipeCreator.CreationResult ret = new RecipeCreator.CreationResult();
        // The helper returns the new recipe's id.
        ret.id = helper.createEvaluationRecipe_NT(authCtx, sr.projectKey, sr.name, srco);
        return ret;
    }
}
