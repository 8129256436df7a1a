/*
 * Estimates usage cost for OpenAI and Azure OpenAI connections. The token cost methods find the
 * first configured preset whose provider model id matches the given model and read one of its cost
 * fields, returning 0.0 when no preset matches. The Azure variants return 0.0 for a blank model
 * without looking at presets, and the Azure embedding lookup falls back to the OpenAI presets.
 * Image generation cost comes from a fixed per-image table, chosen by image handling, by whether
 * the size is exactly 1024x1024 and by the quality synonym, then multiplied by the number of
 * images.
 */
package com.daltetra.dip.llm.online.openai;

import static com.daltetra.dip.llm.utils.ImageGenerationUtils.isHighQualitySynonym;
import static com.daltetra.dip.llm.utils.ImageGenerationUtils.isLowQualitySynonym;
import static com.daltetra.dip.llm.utils.ImageGenerationUtils.isStandardQualitySynonym;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.connections.AzureOpenAIConnection;
import com.daltetra.dip.connections.OpenAIConnection;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

@RoutinelyUsedInExtensionCode
public class OpenAIPricing {

    /**
     * Returns the matching preset's promptCost; an unmatched model and a preset priced at zero
     * both give 0.0, so callers cannot tell them apart.
     */
    public static double getOpenAIPromptCostPer1KTokens(String model) {
        Optional<OpenAIConnection.OpenAIModelPreset> matchingPresetModel = OpenAIConnection.OpenAIPresetsConfig.get().findFirstPresetByProviderModelId(model);
        return matchingPresetModel.map(p -> p.promptCost).orElse(0.0);
    }

    /**
     * Same lookup as the prompt cost, reading completionCost instead.
     */
    public static double getOpenAICompletionCostPer1KTokens(String model) {
        Optional<OpenAIConnection.OpenAIModelPreset> matchingPresetModel = OpenAIConnection.OpenAIPresetsConfig.get().findFirstPresetByProviderModelId(model);
        return matchingPresetModel.map(p -> p.completionCost).orElse(0.0);
    }

    /**
     * Same lookup reading embeddingCost; the Azure embedding method also calls this as its
     * fallback.
     */
    public static double getOpenAIEmbeddingCostPer1KTokens(String model) {
        Optional<OpenAIConnection.OpenAIModelPreset> matchingPresetModel = OpenAIConnection.OpenAIPresetsConfig.get().findFirstPresetByProviderModelId(model);
        return matchingPresetModel.map(p -> p.embeddingCost).orElse(0.0);
    }

    /**
     * A blank model (null, empty or whitespace only) returns 0.0 before the Azure preset lookup;
     * otherwise the first matching Azure preset's promptCost is returned, or 0.0 if none matches.
     */
    public static double getAzureOpenAIPromptCostPer1KTokens(String model) {
        if (StringUtils.isBlank(model))
            return 0.0;
        Optional<AzureOpenAIConnection.AzureOpenAIModelPreset> matchingPresetModel = AzureOpenAIConnection.AzureOpenAIPresetsConfig.get().findFirstPresetByProviderModelId(model);
        return matchingPresetModel.map(p -> p.promptCost).orElse(0.0);
    }

    /**
     * Same blank guard and Azure lookup as the prompt cost, reading completionCost.
     */
    public static double getAzureOpenAICompletionCostPer1KTokens(String model) {
        if (StringUtils.isBlank(model))
            return 0.0;
        Optional<AzureOpenAIConnection.AzureOpenAIModelPreset> matchingPresetModel = AzureOpenAIConnection.AzureOpenAIPresetsConfig.get().findFirstPresetByProviderModelId(model);
        return matchingPresetModel.map(p -> p.completionCost).orElse(0.0);
    }

    public static double getAzureOpenAIEmbeddingCostPer1KTokens(String model) {
        if (StringUtils.isBlank(model))
            return 0.0;
        Optional<AzureOpenAIConnection.AzureOpenAIModelPreset> matchingPresetModel = AzureOpenAIConnection.AzureOpenAIPresetsConfig.get().findFirstPresetByProviderModelId(model);
        // orElseGet runs the OpenAI lookup only when the Azure lookup yields no value, so an Azure
        // match takes precedence.
        return matchingPresetModel
                .map(p -> p.embeddingCost)
                .orElseGet(() -> getOpenAIEmbeddingCostPer1KTokens(model) // fall back to the OpenAI presets
                );
    }

    /**
     * Picks a per-image cost from a fixed table and multiplies it by the image count. A null or
     * unlisted imageHandling leaves the cost at 0.0, and any size other than the exact string
     * 1024x1024, including null, takes the other-size price. Example: GPT_IMAGE_1 at 1536x1024
     * with high quality for 3 images gives 0.250 * 3 = 0.75.
     */
    public static double getOpenAIEstimatedImageGenerationCost(@Nullable OpenAIImageHandling imageHandling, Integer nbImagesToGenerate, String size, String quality) {
        double perImageCost = 0.0;
        // DALL_E_3 only separates high quality from everything else; standard, low and
        // unrecognized qualities all take the lower price.
        if (OpenAIImageHandling.DALL_E_3.equals(imageHandling)) {
            if ("1024x1024".equals(size)) {
                if (isHighQualitySynonym(quality)) {
                    perImageCost = 0.08;
                } else {
                    perImageCost = 0.04;
                }
            } else {
                if (isHighQualitySynonym(quality)) {
                    perImageCost = 0.12;
                } else {
                    perImageCost = 0.08;
                }
            }
        } else if (OpenAIImageHandling.GPT_IMAGE_1.equals(imageHandling)) {
            // For GPT_IMAGE_1 and each later model, the high, standard and low synonyms are tested
            // in that order, and an unrecognized quality is priced the same as standard.
            if ("1024x1024".equals(size)) {
                if (isHighQualitySynonym(quality)) {
                    perImageCost = 0.167;
                } else if (isStandardQualitySynonym(quality)) {
                    perImageCost = 0.042;
                } else if (isLowQualitySynonym(quality)) {
                    perImageCost = 0.011;
                } else {
                    // Default if not recognised
                    perImageCost = 0.042;
                }
            } else { // any other size is the same cost
                if (isHighQualitySynonym(quality)) {
                    perImageCost = 0.250;
                } else if (isStandardQualitySynonym(quality)) {
                    perImageCost = 0.063;
                } else if (isLowQualitySynonym(quality)) {
                    perImageCost = 0.016;
                } else {
                    // Default if not recognised
                    perImageCost = 0.063;
                }
            }
        } else if (OpenAIImageHandling.GPT_IMAGE_1_MINI.equals(imageHandling)) {
            if ("1024x1024".equals(size)) {
                if (isHighQualitySynonym(quality)) {
                    perImageCost = 0.036;
                } else if (isStandardQualitySynonym(quality)) {
                    perImageCost = 0.011;
                } else if (isLowQualitySynonym(quality)) {
                    perImageCost = 0.005;
                } else {
                    // Default if not recognised
                    perImageCost = 0.011;
                }
            } else { // any other size is the same cost
                if (isHighQualitySynonym(quality)) {
                    perImageCost = 0.052;
                } else if (isStandardQualitySynonym(quality)) {
                    perImageCost = 0.015;
                } else if (isLowQualitySynonym(quality)) {
                    perImageCost = 0.006;
                } else {
                    // Default if not recognised
                    perImageCost = 0.015;
                }
            }
        } else if (OpenAIImageHandling.GPT_IMAGE_15.equals(imageHandling)) {
            if ("1024x1024".equals(size)) {
                if (isHighQualitySynonym(quality)) {
                    perImageCost = 0.133;
                } else if (isStandardQualitySynonym(quality)) {
                    perImageCost = 0.034;
                } else if (isLowQualitySynonym(quality)) {
                    perImageCost = 0.009;
                } else {
                    // Default if not recognised
                    perImageCost = 0.034;
                }
            } else { // any other size is the same cost
                if (isHighQualitySynonym(quality)) {
                    perImageCost = 0.200;
                } else if (isStandardQualitySynonym(quality)) {
                    perImageCost = 0.050;
                } else if (isLowQualitySynonym(quality)) {
                    perImageCost = 0.013;
                } else {
                    // Default if not recognised
                    perImageCost = 0.050;
                }
            }
        } else if (OpenAIImageHandling.GPT_IMAGE_2.equals(imageHandling)) {
            if ("1024x1024".equals(size)) {
                if (isHighQualitySynonym(quality)) {
                    perImageCost = 0.211;
                } else if (isStandardQualitySynonym(quality)) {
                    perImageCost = 0.053;
                } else if (isLowQualitySynonym(quality)) {
                    perImageCost = 0.006;
                } else {
                    // Default if not recognised
                    perImageCost = 0.053;
                }
            } else { // any other size is the same cost
                if (isHighQualitySynonym(quality)) {
                    perImageCost = 0.165;
                } else if (isStandardQualitySynonym(quality)) {
                    perImageCost = 0.041;
                } else if (isLowQualitySynonym(quality)) {
                    perImageCost = 0.005;
                } else {
                    // Default if not recognised
                    perImageCost = 0.041;
                }
            }
        }
        // A null count is treated as one image; a count of zero gives 0.0 and a negative count
        // gives a negative cost.
        return perImageCost * (nbImagesToGenerate == null ? 1 : nbImagesToGenerate);
    }
}
