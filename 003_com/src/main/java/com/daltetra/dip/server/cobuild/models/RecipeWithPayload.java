/*
 * Pairs a stored recipe with its payload string, which is the unit that definitions read from and
 * write back into.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.SerializedRecipe;

public class RecipeWithPayload {
    public SerializedRecipe recipe;
    public String payload;

    public RecipeWithPayload(SerializedRecipe recipe, String payload) {
        this.recipe = recipe;
        this.payload = payload;
    }
}
