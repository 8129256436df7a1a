/*
 * Checks core completion settings against an allow-list chosen by OpenAIMode, and AZURE_OPENAI and
 * AZURE_AI_FOUNDRY share the Azure OpenAI list. The Azure LLM list allows max tokens, temperature,
 * top-p, frequency and presence penalties, logit bias, stop sequences and tools. The other four
 * lists take it as their base and add JSON mode, JSON schema and log probabilities. The name given
 * to each validator labels that provider.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;

@RoutinelyUsedInExtensionCode
public class OpenAIChatCompletionSettingsValidator {

    @RoutinelyUsedInExtensionCode
    public void validate(OpenAIMode mode, CoreCompletionSettings ccs) {
        switch (mode) {
            case OPENAI:
                openAIValidator.validate(ccs);
                break;
            case AZURE_OPENAI:
            case AZURE_AI_FOUNDRY:
                azureOpenAIValidator.validate(ccs);
                break;
            case AZURE_LLM:
                azureLLMValidator.validate(ccs);
                break;
            case NVIDIA_NIM:
                nvidiaNimValidator.validate(ccs);
                break;
            case SNOWFLAKE_CORTEX:
                snowflakeCortexValidator.validate(ccs);
                break;
        }
    }

    /**
     * This list must be declared first, because static initializers run in textual order and the
     * four lists below pass it as their base; declared after them, it would still be null when
     * they are built.
     */
    private static final CoreCompletionSettingsValidator azureLLMValidator = new CoreCompletionSettingsValidator("Azure LLM (chat)")
            .allowMaxTokens()
            .allowTemperature()
            .allowTopP()
            .allowFrequencyPenalty()
            .allowPresencePenalty()
            .allowLogitBias()
            .allowStopSequences()
            .allowTools();

    private static final CoreCompletionSettingsValidator openAIValidator = new CoreCompletionSettingsValidator("OpenAI (chat)", azureLLMValidator)
            .allowJsonMode()
            .allowJsonSchema()
            .allowLogProbs();

    private static final CoreCompletionSettingsValidator azureOpenAIValidator = new CoreCompletionSettingsValidator("Azure OpenAI (chat)", azureLLMValidator)
            .allowJsonMode()
            .allowJsonSchema()
            .allowLogProbs();

    private static final CoreCompletionSettingsValidator nvidiaNimValidator = new CoreCompletionSettingsValidator("NVIDIA NIM (chat)", azureLLMValidator)
            .allowJsonMode()
            .allowJsonSchema()
            .allowLogProbs();

    private static final CoreCompletionSettingsValidator snowflakeCortexValidator = new CoreCompletionSettingsValidator("Snowflake Cortex (chat)", azureLLMValidator)
            .allowJsonMode()
            .allowJsonSchema()
            .allowLogProbs();
}
