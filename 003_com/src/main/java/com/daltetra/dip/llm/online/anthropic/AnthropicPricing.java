/*
 * Gives per-1K-token prompt and completion prices for an Anthropic model id by taking the first
 * matching preset from the Anthropic presets configuration. The price is 0.0 when the id is blank
 * or no preset matches, so callers never get an error for an unknown model.
 */
package com.daltetra.dip.llm.online.anthropic;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.connections.AnthropicConnection;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@RoutinelyUsedInExtensionCode
public class AnthropicPricing {
    public static double getAnthropicPromptCostPer1KTokens(String model) {
        return findMatchingPreset(model).map(p -> p.promptCost).orElse(0.0);
    }

    public static double getAnthropicCompletionCostPer1KTokens(String model) {
        return findMatchingPreset(model).map(p -> p.completionCost).orElse(0.0);
    }

    /**
     * The blank check returns empty for null or whitespace ids without consulting the presets.
     */
    private static Optional<AnthropicConnection.AnthropicModelPreset> findMatchingPreset(String model) {
        if (StringUtils.isBlank(model))
            return Optional.empty();

        return AnthropicConnection.AnthropicPresetsConfig.get().findFirstPresetByProviderModelId(model);
    }
}
