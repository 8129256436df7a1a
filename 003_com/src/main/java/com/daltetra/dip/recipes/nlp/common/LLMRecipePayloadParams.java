/*
 * Recipe payload settings that add the id of the LLM a recipe uses.
 */
package com.daltetra.dip.recipes.nlp.common;

import com.daltetra.dip.recipes.RecipePayloadParams;

public class LLMRecipePayloadParams extends RecipePayloadParams {
    public String llmId;
}
