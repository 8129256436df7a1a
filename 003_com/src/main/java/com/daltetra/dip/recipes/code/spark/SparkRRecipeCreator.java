/*
 * Creates SparkR recipes whose initial payload is a script from the creation data, when one is
 * given, and whose params are set up as an abstract Spark recipe for the recipe's project.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

/**
 * Creates SparkR recipes whose payload is the raw script text.
 */
public class SparkRRecipeCreator extends GenericRecipeCreator {
    public SparkRRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
        // A missing "script" key and a blank script are treated alike: both fall back to the
        // parent's default payload.
        String prefill = data.has("script") ? data.get("script").getAsString() : null;
        if (StringUtils.isNotBlank(prefill)) {
            return prefill;
        } else {
            return super.makeInitialPayload(recipe, data);
        }
    }

    @Override
    protected RecipeParams makeInitialParams(SerializedRecipe sr, JsonObject creationData) {
        SparkRRecipeMeta.SparkRRecipeParams ret = new SparkRRecipeMeta.SparkRRecipeParams();
        // Fills the Spark-side settings from the project key and the caller's auth context.
        RecipeCreationUtils.setupAbstractSparkRecipeParams(authCtx, sr.projectKey, ret);
        return ret;
    }
}
