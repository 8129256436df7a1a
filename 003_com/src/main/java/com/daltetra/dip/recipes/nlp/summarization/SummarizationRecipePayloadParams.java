/*
 * Payload parameters parsed from the recipe's JSON. The length settings only affect prompts for
 * prompt-driven models, while the token and split settings are passed to the model only when it is
 * not prompt-driven.
 */
package com.daltetra.dip.recipes.nlp.summarization;

import com.daltetra.dip.recipes.nlp.common.NLPRecipePayloadParams;

public class SummarizationRecipePayloadParams extends NLPRecipePayloadParams {
    // Input
    public String inputColumn;
    public String outputLanguage;

    // Prompt-based params
    public boolean controlTargetLength;
    /**
     * Joined with targetLengthUnit into the prompt, e.g. 3 and SENTENCE give "at most 3-sentence
     * long".
     */
    public int targetLength = 3;
    public LengthUnit targetLengthUnit = LengthUnit.SENTENCE;

    // HuggingFace specific params
    public int huggingFaceMinTokens = 50;
    public int huggingFaceMaxTokens = 300;
    public int specialTokensSafetyFactor = 4;
    public int numOverlapTokens = 5;
    public int maxNumSplitLevels = 3;

    public enum LengthUnit {
        WORD, SENTENCE
    }
}
