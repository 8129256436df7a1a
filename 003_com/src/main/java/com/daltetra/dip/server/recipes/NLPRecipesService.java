/*
 * Converts summarization and LLM classification recipe payloads into prompt recipe payloads, and
 * can save the result. createPromptRecipePayload does the core work: it parses the JSON payload
 * into the class that matches the recipe's type string, builds the prompt through the matching
 * runner, resolves the LLM through the enricher service, and copies completion settings and the
 * LLM id. getRecipePrompt keeps only the built prompt. convertNLPRecipeToPromptRecipe retypes the
 * recipe as prompt and saves it with the pretty-printed payload. An unsupported recipe type, an
 * unsupported classification task or a non-prompt-driven LLM throws IllegalArgumentException
 * before anything is saved.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.PromptDef;
import com.daltetra.dip.recipes.nlp.classification.model_provided.NLPLLMModelProvidedClassificationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.classification.model_provided.NLPLLMModelProvidedClassificationRecipeRunner;
import com.daltetra.dip.recipes.nlp.classification.user_provided.NLPLLMUserProvidedClassificationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.classification.user_provided.NLPLLMUserProvidedClassificationRecipeRunner;
import com.daltetra.dip.recipes.nlp.common.NLPRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.prompt.RawQueryOutputMode;
import com.daltetra.dip.recipes.nlp.prompt.RawResponseOutputMode;
import com.daltetra.dip.recipes.nlp.summarization.SummarizationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.summarization.SummarizationRecipeRunner;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NLPRecipesService {
    @Autowired
    private RecipeSaveService recipeSaveService;
    @Autowired
    private LLMRefEnricherService llmRefEnricherService;

    /**
     * Builds the whole payload, including the LLM lookup and the promptability check, and then
     * keeps only the prompt, so this can throw for a non-promptable LLM even though no LLM id is
     * returned.
     */
    public PromptDef getRecipePrompt(AuthCtx authCtx, SerializedRecipe sr, String payload) throws Exception {
        PromptRecipePayloadParams promptRecipePayload = createPromptRecipePayload(authCtx, sr, payload);

        return promptRecipePayload.prompt;
    }

    public PromptRecipePayloadParams createPromptRecipePayload(AuthCtx authCtx, SerializedRecipe sr, String payload) throws Exception {
        PromptRecipePayloadParams promptRecipePayload = new PromptRecipePayloadParams();
        // These two output modes are fixed for every converted recipe, whatever the source payload
        // contains.
        promptRecipePayload.rawQueryOutputMode = RawQueryOutputMode.RAW_WITHOUT_FULL_IMAGES;
        promptRecipePayload.rawResponseOutputMode = RawResponseOutputMode.RAW_WITHOUT_TRACES;

        // The recipe type string decides which payload class the JSON is parsed into; any other
        // type reaches the default branch and throws before any lookup is made.
        switch (sr.type) {
            case "nlp_llm_user_provided_classification": {
                NLPLLMUserProvidedClassificationRecipePayloadParams userProvidedClassificationRecipePayload = JSON.parse(payload, NLPLLMUserProvidedClassificationRecipePayloadParams.class);
                promptRecipePayload.prompt = NLPLLMUserProvidedClassificationRecipeRunner.getPrompt(userProvidedClassificationRecipePayload);
                EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRef(userProvidedClassificationRecipePayload.llmId, authCtx, sr.projectKey);

                convertCommonPayloadParams(userProvidedClassificationRecipePayload, promptRecipePayload, enrichedLLMRef);
                break;
            }
            case "nlp_llm_model_provided_classification": {
                NLPLLMModelProvidedClassificationRecipePayloadParams modelProvidedClassificationRecipePayload = JSON.parse(payload, NLPLLMModelProvidedClassificationRecipePayloadParams.class);
                // Model-provided classification builds its prompt differently for each task; only
                // sentiment and emotion analysis are handled, and every other task throws.
                switch (modelProvidedClassificationRecipePayload.task) {
                    case SENTIMENT_ANALYSIS: {
                        promptRecipePayload.prompt = NLPLLMModelProvidedClassificationRecipeRunner.getSentimentAnalysisPrompt(modelProvidedClassificationRecipePayload);
                        break;
                    }
                    case EMOTION_ANALYSIS: {
                        promptRecipePayload.prompt = NLPLLMModelProvidedClassificationRecipeRunner.getEmotionAnalysisPrompt(modelProvidedClassificationRecipePayload);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid classification task type to convert to prompt recipe: " + modelProvidedClassificationRecipePayload.task);
                }
                EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRef(modelProvidedClassificationRecipePayload.llmId, authCtx, sr.projectKey);

                convertCommonPayloadParams(modelProvidedClassificationRecipePayload, promptRecipePayload, enrichedLLMRef);
                break;
            }
            case "nlp_llm_summarization": {
                SummarizationRecipePayloadParams summarizationRecipePayload = JSON.parse(payload, SummarizationRecipePayloadParams.class);
                // Unlike the classification branches, summarization resolves the LLM before
                // building the prompt, because SummarizationRecipeRunner.getPrompt takes the
                // enriched reference as input.
                EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRef(summarizationRecipePayload.llmId, authCtx, sr.projectKey);
                promptRecipePayload.prompt = SummarizationRecipeRunner.getPrompt(summarizationRecipePayload, enrichedLLMRef);

                convertCommonPayloadParams(summarizationRecipePayload, promptRecipePayload, enrichedLLMRef);
                break;
            }
            default:
                throw new IllegalArgumentException("Only summarization & classification recipes can be converted to prompt recipe");
        }

        return promptRecipePayload;
    }

    /**
     * This changes the caller's recipe object. Its type becomes "prompt" only after the payload
     * has been built, so if the build fails, sr.type stays unchanged and save is never called.
     */
    public void convertNLPRecipeToPromptRecipe(AuthCtx authCtx, SerializedRecipe sr, String payload) throws Exception {
        PromptRecipePayloadParams promptRecipePayload = createPromptRecipePayload(authCtx, sr, payload);

        sr.type = "prompt";
        recipeSaveService.save(authCtx, sr.projectKey, sr, JSON.pretty(promptRecipePayload));
    }

    /**
     * Completion settings are copied before the promptability check, so a rejected LLM leaves a
     * partly filled payload; the exception still reaches every caller, so that payload is never
     * returned or saved.
     */
    private void convertCommonPayloadParams(NLPRecipePayloadParams nlpRecipePayload, PromptRecipePayloadParams promptRecipePayload, EnrichedLLMStructuredRef enrichedLLMRef) {
        promptRecipePayload.completionSettings = nlpRecipePayload.completionSettings;
        if (enrichedLLMRef.promptDriven) {
            promptRecipePayload.llmId = nlpRecipePayload.llmId;
        } else {
            throw new IllegalArgumentException("Cannot convert to prompt recipe: LLM is not promptable");
        }
    }
}
