/*
 * Keeps a recipe and its raw text payload exactly as received and, on update, puts both back into
 * the target without parsing or converting anything.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.SerializedRecipe;

public class TextPayloadRecipeDefinition implements IRecipeDefinition<IRecipeDefinition.RecipeUpdateContext> {
    public SerializedRecipe recipe;
    public String payload;

    public TextPayloadRecipeDefinition(RecipeWithPayload recipeWithPayload) {
        this.recipe = recipeWithPayload.recipe;
        this.payload = recipeWithPayload.payload;
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload rp, IRecipeDefinition.RecipeUpdateContext context) {
        // Assigns references, so the target then shares this recipe object rather than holding a
        // copy.
        rp.recipe = recipe;
        rp.payload = payload;
    }
}
