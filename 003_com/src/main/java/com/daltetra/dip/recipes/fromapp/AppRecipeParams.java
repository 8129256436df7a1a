/*
 * Adds a JSON variables object, initially empty rather than null, and a keep-instance flag,
 * default false, to recipe parameters.
 */
package com.daltetra.dip.recipes.fromapp;

import com.daltetra.dip.recipes.RecipeParams;
import com.google.gson.JsonObject;

public class AppRecipeParams extends RecipeParams {
    public JsonObject variables = new JsonObject();
    public boolean keepInstance = false;
}
