/*
 * Payload parameters for NLP recipes, adding completion settings that start as a default instance.
 */
package com.daltetra.dip.recipes.nlp.common;

public abstract class NLPRecipePayloadParams extends LLMRecipePayloadParams {
    public LLMCompletionSettings completionSettings = new LLMCompletionSettings();

    public NLPRecipePayloadParams() {
    }
}
