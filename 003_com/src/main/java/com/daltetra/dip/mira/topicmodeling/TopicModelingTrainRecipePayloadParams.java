/*
 * Holds the payload fields for a training run: a family ID and the two LLM IDs.
 */
package com.daltetra.dip.mira.topicmodeling;

import com.daltetra.dip.recipes.RecipePayloadParams;

public class TopicModelingTrainRecipePayloadParams extends RecipePayloadParams {
    public String topicModelingFamilyId;
    public String completionLLMId;
    public String embeddingLLMId;
}
