/*
 * Sets up new Spark-Scala recipes. Initial params are a fresh Spark-Scala params object filled
 * with the project's shared Spark defaults. The initial code is the caller's "script" value when
 * one is given, otherwise the inherited default payload.
 */
package com.daltetra.dip.recipes.code.scala;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class SparkScalaRecipeCreator extends GenericRecipeCreator {

	public SparkScalaRecipeCreator(AuthCtx authCtx, RecipeMeta recipeMeta) {
		super(authCtx, recipeMeta);
	}

    @Override
	protected RecipeParams makeInitialParams(SerializedRecipe sr, JsonObject creationData) {
		SparkScalaRecipeMeta.SparkScalaRecipeParams ret = new SparkScalaRecipeMeta.SparkScalaRecipeParams();
		RecipeCreationUtils.setupAbstractSparkRecipeParams(authCtx, sr.projectKey, ret);
		return ret;
	}

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
        String prefill = data.has("script") ?  data.get("script").getAsString() : null;
        // A missing, empty or whitespace-only script falls through to the parent's default
        // payload, so a blank prefill is never kept as the recipe code.
        if(StringUtils.isNotBlank(prefill)) return prefill;
		return super.makeInitialPayload(recipe, data);
	}
}
