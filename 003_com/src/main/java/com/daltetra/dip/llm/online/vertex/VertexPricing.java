/*
 * Looks up Vertex AI prices in the preset configuration by provider model ID, using the first
 * matching preset. A blank ID or no match yields 0 for every price kind. Image generation prices
 * are chosen by image size, with a flat per-image price as the fallback.
 */
package com.daltetra.dip.llm.online.vertex;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexModelPreset;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexPresetsConfig;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;

@RoutinelyUsedInExtensionCode
public class VertexPricing {
	private VertexPricing() {}

	
	/**
	 * Cost per 1,000 prompt tokens. If the matched preset's cost is null, Optional.map gives an
	 * empty result, so this also returns 0.0.
	 */
	public static Double getVertexPromptCostPer1kTokens(String vertexModelId) {
		if(StringUtils.isBlank(vertexModelId)){
			return 0.0;
		}
		Optional<VertexModelPreset> matchingPresetModel = VertexPresetsConfig.get().findFirstPresetByProviderModelId(vertexModelId);
		return matchingPresetModel.map(p -> p.promptCost).orElse(0.0);
	}
	
	public static Double getVertexAICompletionCostPer1kTokens(String vertexModelId) {
		if(StringUtils.isBlank(vertexModelId)){
			return 0.0;
		}
		Optional<VertexModelPreset> matchingPresetModel = VertexPresetsConfig.get().findFirstPresetByProviderModelId(vertexModelId);
		return matchingPresetModel.map(p -> p.completionCost).orElse(0.0);
	}
	
	/**
	 * Returns a primitive, so callers never see null even when the lookup falls back.
	 */
	public static double getVertexAIEmbeddingCostPer1KChars(String vertexModelId) {
		if(StringUtils.isBlank(vertexModelId)) {
			return 0;
		}
		Optional<VertexModelPreset> matchingPresetModel = VertexPresetsConfig.get().findFirstPresetByProviderModelId(vertexModelId);
		return matchingPresetModel.map(p -> p.embeddingCost).orElse(0.0);
	}
	
	public static double getVertexAIEmbeddingCostPerImage(String vertexModelId) {
		if(StringUtils.isBlank(vertexModelId)) {
			return 0;
		}
		Optional<VertexModelPreset> matchingPresetModel = VertexPresetsConfig.get().findFirstPresetByProviderModelId(vertexModelId);
		return matchingPresetModel.map(p -> p.imageEmbeddingCost).orElse(0.0);
	}
	
	
	/**
	 * Uses the "1K" size, so this returns the "1K" entry when the preset has one.
	 */
	public static double getVertexAIImageGenerationCostPerImage(String vertexModelId) {
		return getVertexAIImageGenerationCostPerImage(vertexModelId, "1K");
	}
	
	public static double getVertexAIImageGenerationCostPerImage(String vertexModelId, String imageSize) {
		if(StringUtils.isBlank(vertexModelId)) {
			return 0;
		}
		Optional<VertexModelPreset> matchingPresetModel = VertexPresetsConfig.get().findFirstPresetByProviderModelId(vertexModelId);
		return matchingPresetModel.map(p -> {
			// A size missing from the per-size map falls back to the flat price; e.g. costs only
			// for "1K" and a request for "2K" return imageGenerationCost.
			if (p.imageGenerationCosts != null && p.imageGenerationCosts.containsKey(imageSize)) {
				return p.imageGenerationCosts.get(imageSize);
			}
			return p.imageGenerationCost;
		}).orElse(0.0);
	}
}
