/*
 * Looks up per-model prompt, completion and embedding rates from the MistralAI presets config,
 * matching on the provider model id. Every getter returns 0 when the model id is null or blank or
 * when no preset matches, so unknown models price at zero instead of failing. The class has only
 * static methods and a private constructor.
 */
package com.daltetra.dip.llm.online.mistralai;

import com.daltetra.dip.connections.MistralAIConnection;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class MistralAIPricing {
    private MistralAIPricing() {}

    public static double getMistralAIPromptCostPer1kTokens(String model) {
        Optional<MistralAIConnection.MistralAIModelPreset> preset = findMatchingPreset(model);
        return preset.map(p -> p.promptCost).orElse(0d);
    }


    public static double getMistralAICompletionCostPer1kTokens(String model) {
        Optional<MistralAIConnection.MistralAIModelPreset> preset = findMatchingPreset(model);
        return preset.map(p -> p.completionCost).orElse(0d);
    }

    public static double getMistralAIEmbeddingCostPer1kTokens(String model) {
        Optional<MistralAIConnection.MistralAIModelPreset> preset = findMatchingPreset(model);
        return preset.map(p -> p.embeddingCost).orElse(0d);
    }

    private static Optional<MistralAIConnection.MistralAIModelPreset> findMatchingPreset(String model) {
        if (StringUtils.isBlank(model)) {
            return Optional.empty();
        }
        // When several presets share the id, the first one found is used.
        return MistralAIConnection.MistralAIPresetsConfig.get().findFirstPresetByProviderModelId(model);
    }
}
