/*
 * Builds a standalone evaluation recipe by copying a serialized recipe's role entries into
 * creation options and passing them to an autowired helper, whose returned id becomes the result.
 * Missing reference inputs or main outputs become null.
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

public class StandaloneEvaluationRecipeCreator extends GenericRecipeCreator {
    public StandaloneEvaluationRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe sr, JsonObject creationData) throws Exception {
        // Checked only when JVM assertions are enabled: the project key must be non-blank and the
        // type must match this creator's meta.
        assert (StringUtils.isNotBlank(sr.projectKey));
        assert (meta.getType().equals(sr.type));

        PredictionRecipesService.StandaloneEvaluationRecipeCreationOptions srco = new PredictionRecipesService.StandaloneEvaluationRecipeCreationOptions();
        // A main input is required, since get(0) throws when that role is empty. Only the first
        // entry is used.
        srco.inputDatasetSmartName = sr.getInputsForRole("main").get(0).ref;
        srco.referenceDatasetSmartName =
            sr.getInputsForRole("reference").isEmpty() ? null : sr.getInputsForRole("reference").get(0).ref;
        List<SerializedRecipe.RecipeOutput> outputEvaluationStore = sr.getOutputsForRole("main");
        srco.evaluationStoreSmartName = outputEvaluationStore.isEmpty() ? null : outputEvaluationStore.get(0).ref;

        PredictionRecipesHelper helper = new PredictionRecipesHelper();
        // The helper is built with new, so its dependencies are filled only by this call, which
        // must come before the helper is used.
        SpringUtils.getInstance().autowire(helper);
        RecipeCreator.CreationResult ret = new RecipeCreator.CreationResult();
        ret.id = helper.createStandaloneEvaluationRecipe_NT(authCtx, sr.projectKey, srco);

        return ret;
    }
}
