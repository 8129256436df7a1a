/*
 * Chooses the prompt-injection detector implementation from the engine named in the settings,
 * building either a local classifier pipeline or an LLM-as-a-judge element and passing the auth
 * context, project key and settings through.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.security.AuthCtx;

public class PromptInjectionDetectionPipelineElementFactory {
    public static IDetectionPipelineElement forEngine(AuthCtx authCtx, String projectKey, AbstractLLMConnection.PromptInjectionDetectionSettings settings) throws Exception {
        switch(settings.engine) {
            case PROMPT_INJECTION_CLASSIFIER:
                return new LocalHuggingFacePromptInjectionDetectionPipeline(authCtx, projectKey, settings);
            case LLM_AS_A_JUDGE:
                return new LLMAsAJudgePromptInjectionDetectionPipelineElement(authCtx, projectKey, settings);
            default:
                // Any engine value without a case above ends here with a generic exception naming
                // that value.
                throw new Exception("Prompt injection detection is not implemented for this engine: " + settings.engine);
        }
    }
}
