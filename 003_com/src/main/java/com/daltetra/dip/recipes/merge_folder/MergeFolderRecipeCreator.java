/*
 * Checks a recipe's shape before creation: the "main" role needs at least one input and exactly
 * one output, and only then is creation handed to the generic creator unchanged.
 */
package com.daltetra.dip.recipes.merge_folder;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.List;

public class MergeFolderRecipeCreator extends GenericRecipeCreator {
    public MergeFolderRecipeCreator(AuthCtx authCtx, RecipeMeta meta, boolean allowPrefilledParams) {
        super(authCtx, meta, allowPrefilledParams);
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
        // A recipe with no main input fails here with IllegalArgumentException; the message starts
        // with the recipe type.
        Preconditions.checkArgument(inputs.size() >= 1, meta.getType() + " recipes require at least one input");
        List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
        // Zero or two main outputs both fail; only exactly one passes.
        Preconditions.checkArgument(outputs.size() == 1, meta.getType() + " recipes require one output");

        return super.create_NT(recipe, creationData);
    }
}
