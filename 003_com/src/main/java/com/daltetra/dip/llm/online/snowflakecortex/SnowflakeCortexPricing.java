/*
 * Looks up per-1K-token prompt, completion and embedding prices for a Snowflake Cortex model id in
 * the shared preset configuration. Each getter goes through findMatchingPreset and returns 0.0
 * when the id is blank or no preset matches, so an unknown model is priced at zero instead of
 * raising an error.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection.SnowflakeCortexModelPreset;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection.SnowflakeCortexPresetsConfig;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@RoutinelyUsedInExtensionCode
public class SnowflakeCortexPricing {

    public static double getSnowflakeCortexPromptCostPer1KTokens(String snowflakeModelId) {
        return findMatchingPreset(snowflakeModelId)
                .map(p -> p.promptCost)
                .orElse(0.0);
    }

    public static double getSnowflakeCortexCompletionCostPer1KTokens(String snowflakeModelId) {
        return findMatchingPreset(snowflakeModelId)
                .map(p -> p.completionCost)
                .orElse(0.0);
    }

    public static double getSnowflakeCortexEmbeddingCostPer1KTokens(String snowflakeModelId) {
        return findMatchingPreset(snowflakeModelId)
                .map(p -> p.embeddingCost)
                .orElse(0.0);
    }

    /**
     * A null, empty or whitespace-only id returns empty before the configuration is read;
     * otherwise the first preset whose provider model id matches is used.
     */
    private static Optional<SnowflakeCortexModelPreset> findMatchingPreset(String snowflakeModelId) {
        if (StringUtils.isBlank(snowflakeModelId)) return Optional.empty();
        return SnowflakeCortexPresetsConfig.get().findFirstPresetByProviderModelId(snowflakeModelId);
    }
}
