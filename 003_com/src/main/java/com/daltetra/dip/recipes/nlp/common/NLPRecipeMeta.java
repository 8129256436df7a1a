/*
 * Keeps an NLP recipe's implicit "model" input in step with the LLM chosen in its payload each
 * time the recipe is saved. The payload's LLM id is decoded. For fine-tuned saved-model, agent and
 * retrieval-augmented references the recipe gets the referenced saved model as its "model" input,
 * and every other type has that role cleared. Decode failures are logged rather than thrown.
 */
package com.daltetra.dip.recipes.nlp.common;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.utils.DKULogger;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class NLPRecipeMeta<P extends NLPRecipePayloadParams> extends LLMRecipeMeta<P> {
    private static final String ROLE_INPUT_MODEL = "model";

    protected NLPRecipeMeta(Class<P> paramsClass) {
        super(paramsClass);
    }

    @Override
    public void updateImplicitIOBeforeSave(String projectKey, SerializedRecipe sr, @Nullable String payload) {
        final NLPRecipePayloadParams payloadParams = loadPayload(payload);

        // With no payload, or a blank LLM id, any existing "model" inputs are left untouched.
        if (payloadParams == null || StringUtils.isBlank(payloadParams.llmId)) {
            return;
        }

        try {
            LLMStructuredRef ref = LLMStructuredRef.decodeId(payloadParams.llmId);

            switch (ref.type) {
                case SAVED_MODEL_FINETUNED_AZURE_OPENAI:
                case SAVED_MODEL_FINETUNED_BEDROCK:
                case SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER:
                case SAVED_MODEL_FINETUNED_OPENAI:
                case SAVED_MODEL_FINETUNED_VERTEX:
                case SAVED_MODEL_AGENT:
                case RETRIEVAL_AUGMENTED:
                    // The "model" role is cleared and refilled with exactly one input. If the
                    // reference has no saved model id, the existing inputs are left as they are.
                    if (ref.savedModelSmartId != null) {
                        sr.clearInputsForRole(ROLE_INPUT_MODEL);
                        sr.addInput(ROLE_INPUT_MODEL, ref.savedModelSmartId);
                    }
                    break;
                default:
                    // Types that do not reference a saved model never keep a "model" input.
                    sr.clearInputsForRole(ROLE_INPUT_MODEL);
            }
        } catch (Exception e) {
            // Any failure, including decoding the id, only logs a warning, so the save itself
            // still goes ahead.
            logger.warn("Failed to update implicit input on NLP recipe", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.nlp");
}
