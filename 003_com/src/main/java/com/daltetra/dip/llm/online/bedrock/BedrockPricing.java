/*
 * Looks up per-model Bedrock prices for cost estimates. Token, embedding and reranking prices come
 * from the first connection preset whose provider model id matches. A blank model or one with no
 * matching preset yields 0.0. Image generation instead uses a fixed per-image price for two model
 * ids and 0.0 for any other.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.llm.online.LLMClient;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

@RoutinelyUsedInExtensionCode
public class BedrockPricing {

    // Currently, image generation pricing is not defined in presets and rely on hard-coded values.
    private static final String STABILITYAI_STABLE_IMAGE_CORE_V11_ID = "stability.stable-image-core-v1:1";
    private static final String STABILITYAI_STABLE_IMAGE_ULTRA_V11_ID = "stability.stable-image-ultra-v1:1";

    /**
     * Returns empty for a null, empty or whitespace-only id without consulting the preset config.
     */
    private static Optional<BedrockConnection.BedrockModelPreset> findMatchingPreset(String model) {
        if (StringUtils.isBlank(model)) {
            return Optional.empty();
        }

        // When several presets share a provider model id, only the first one found is used.
        return BedrockConnection.BedrockPresetsConfig.get().findFirstPresetByProviderModelId(model);
    }

    /**
     * The returned value is a price per 1,000 prompt tokens. For example, 2,500 tokens at 0.003
     * would cost 0.0075.
     */
    public static double getBedrockPromptCostPer1KTokens(String model) {
        return findMatchingPreset(model).map(p -> p.promptCost).orElse(0.0);
    }

    public static double getBedrockCompletionCostPer1KTokens(String model) {
        return findMatchingPreset(model).map(p -> p.completionCost).orElse(0.0);
    }

    public static double getBedrockEmbeddingCostPer1KTokens(String model) {
        return findMatchingPreset(model).map(p -> p.embeddingCost).orElse(0.0);
    }

    public static double getBedrockEmbeddingCostPerImage(String model) {
        return findMatchingPreset(model).map(p -> p.imageEmbeddingCost).orElse(0.0);
    }

    public static double getBedrockRerankingRequestCost(String model) {
        return findMatchingPreset(model).map(p -> p.rerankingRequestCost).orElse(0.0);
    }

    /**
     * Matching is exact and case-sensitive. The core model returns 0.04, the ultra model returns
     * 0.14, and any other id, including one with a different version suffix, returns 0.0.
     */
    public static double getBedrockImageGenerationCost(String model, LLMClient.@Nullable ImageGenerationQuery query) {
        if (StringUtils.isBlank(model)) {
            return 0.0;
        }

        if (model.equals(STABILITYAI_STABLE_IMAGE_CORE_V11_ID)) {
            return 0.04;
        }

        if (model.equals(STABILITYAI_STABLE_IMAGE_ULTRA_V11_ID)) {
            return 0.14;
        }

        return 0.0;
    }
}
