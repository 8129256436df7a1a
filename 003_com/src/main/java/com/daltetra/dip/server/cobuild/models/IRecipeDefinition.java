package com.daltetra.dip.server.cobuild.models;

/**
 * Implemented by definitions that write themselves back into a recipe payload; T carries the extra
 * update inputs.
 */
public interface IRecipeDefinition<T extends IRecipeDefinition.RecipeUpdateContext> {
    /**
     * Updates the objects current state into the recipe. Any errors is exceptions
     */
    void updateWithDefinition(RecipeWithPayload recipeWithPayload, T context);

    class RecipeUpdateContext {

        public String projectKey;
    }
}
