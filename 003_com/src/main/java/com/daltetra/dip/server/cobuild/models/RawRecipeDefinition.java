/*
 * Holds a recipe with its payload parsed as a generic JSON tree, and writes both back as they are,
 * with the payload re-serialized as pretty-printed JSON.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.apache.commons.lang.StringUtils;

public class RawRecipeDefinition implements IRecipeDefinition<IRecipeDefinition.RecipeUpdateContext> {

    public SerializedRecipe recipe;
    public JsonElement payload;

    public RawRecipeDefinition(RecipeWithPayload recipeWithPayload) {
        recipe = recipeWithPayload.recipe;
        // A blank or null payload string becomes a null tree instead of going to the parser.
        payload = StringUtils.isBlank(recipeWithPayload.payload) ? null : JsonParser.parseString(recipeWithPayload.payload);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload rp, RecipeUpdateContext context) {
        // A null tree and a JSON null literal both write back as a null payload.
        String serializedPayload = payload == null || payload.isJsonNull() ? null : JSON.pretty(payload);
        rp.recipe = this.recipe;
        rp.payload = serializedPayload;
    }
}
