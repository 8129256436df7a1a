/*
 * Chooses the toxicity detector implementation from the engine in the settings. OpenAI moderation
 * needs no project key. Local Hugging Face detection is built only when the caller reports the
 * Advanced LLM Mesh add-on, and otherwise fails with a license error.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.security.AuthCtx;

public class ToxicityDetectionPipelineElementFactory {
    public static IDetectionPipelineElement forEngine(
            AuthCtx authCtx,
            String projectKey,
            AbstractLLMConnection.ToxicityDetectionSettings settings,
            boolean hasAdvancedLLMMesh)
            throws Exception {
        switch(settings.engine) {
            case OPENAI_API:
                return new OpenAIToxicityDetectionPipelineElement(authCtx, settings);
            case HUGGINGFACE_LOCAL:
                // The license check runs before construction, so no local pipeline is created
                // without the add-on.
                if (!hasAdvancedLLMMesh) {
                    throw new LicenseRestrictionException("Local Hugging Face toxicity detection requires the \"Advanced LLM Mesh\" addon");
                }
                return new LocalHuggingFaceToxicityDetectionPipeline(authCtx, projectKey, settings);
            default:
                // Any engine value without a case above fails with a generic exception naming it.
                throw new Exception("Toxicity detection is not implemented for this engine: " + settings.engine);
        }
    }
}
