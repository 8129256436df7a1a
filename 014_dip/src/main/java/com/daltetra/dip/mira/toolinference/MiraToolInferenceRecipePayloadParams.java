/*
 * Holds the recipe payload: a history window of 30 days by default and an optional infra and agent
 * pair.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.recipes.RecipePayloadParams;

public class MiraToolInferenceRecipePayloadParams extends RecipePayloadParams {
    public int historyDays = 30;
    public String infraName;
    public String agentId;
}
