/*
 * Holds the payload settings for model-provided classification. Field initializers set the
 * defaults (sentiment analysis task, FIRST output mode) that the creator serializes when no
 * initial payload is supplied.
 */
package com.daltetra.dip.recipes.nlp.classification.model_provided;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.recipes.nlp.common.NLPRecipePayloadParams;

public class NLPLLMModelProvidedClassificationRecipePayloadParams extends NLPRecipePayloadParams {

    public Task task = Task.SENTIMENT_ANALYSIS;

    public String inputColumn;

    public String lang;

    public LLMClient.CompletionSettings.ClassificationOutputMode outputMode = LLMClient.CompletionSettings.ClassificationOutputMode.FIRST;

    public enum Task {
        SENTIMENT_ANALYSIS, EMOTION_ANALYSIS, OTHER
    }
}
