/*
 * Checks core completion settings against what each OpenAI-style connection mode accepts, by
 * dispatching the mode to one of three static validators. Microsoft Foundry and NVIDIA NIM modes
 * are rejected with NotImplementedException instead of being validated.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.utils.NotImplementedException;

/**
 * Holds no instance state; the validators are static and built once at class initialization, with
 * azureLLMValidator declared first because the other two receive it as a constructor argument and
 * static fields initialize in textual order.
 */
public class OpenAITextCompletionSettingsValidator {

    /**
     * A null mode makes the switch throw NullPointerException; the default branch catches enum
     * constants that have no case here.
     */
    public void validate(OpenAIMode mode, CoreCompletionSettings ccs) {
        switch (mode) {
            case OPENAI:
                openAIValidator.validate(ccs);
                break;
            case AZURE_OPENAI:
                azureOpenAIValidator.validate(ccs);
                break;
            case AZURE_AI_FOUNDRY:
                throw new NotImplementedException("Legacy completions API is not available through DSS Microsoft Foundry connections. Please use an Azure OpenAI connection instead.");
            case AZURE_LLM:
                azureLLMValidator.validate(ccs);
                break;
            case NVIDIA_NIM:
                throw new NotImplementedException("NVIDIA NIM does not implement legacy completion support.");
            default:
                throw new IllegalArgumentException(String.format("Unknown mode: %s", mode.name()));
        }
    }

    /**
     * Validator for the Azure LLM (deployment mode)
     */
    private final static CoreCompletionSettingsValidator azureLLMValidator = new CoreCompletionSettingsValidator("Azure LLM")
            .allowMaxTokens()
            .allowTemperature()
            .allowTopP()
            .allowFrequencyPenalty()
            .allowPresencePenalty()
            .allowLogitBias()
            .allowStopSequences();

    /**
     * Validator for OpenAI direct mode
     */
    private final static CoreCompletionSettingsValidator openAIValidator = new CoreCompletionSettingsValidator("OpenAI", azureLLMValidator)
            .allowLogProbs();

    /**
     * Validator for the Azure OpenAI mode
     */
    private final static CoreCompletionSettingsValidator azureOpenAIValidator = new CoreCompletionSettingsValidator("Azure OpenAI", azureLLMValidator)
            .allowLogProbs();
}
