/*
 * Base recipe description for EDA recipes. It ties them to EDARecipeParams, to a JSON payload
 * whose parsing each subclass supplies, to statically computable output schemas, and to
 * EDARecipeStatusComputer for status checks.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;

public abstract class EDARecipeMeta extends RecipeMeta {
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return EDARecipeParams.class;
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    public abstract RecipePayloadParams parsePayload(String payload);

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        return new EDARecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags();
    }
}
