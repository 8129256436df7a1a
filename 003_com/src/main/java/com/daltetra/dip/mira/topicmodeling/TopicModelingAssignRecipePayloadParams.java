/*
 * Payload for the assign recipe; it declares no fields of its own.
 */
package com.daltetra.dip.mira.topicmodeling;

import com.daltetra.dip.recipes.RecipePayloadParams;

public class TopicModelingAssignRecipePayloadParams extends RecipePayloadParams {
}
