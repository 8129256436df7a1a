/*
 * Ties a structured reference, an enriched reference and a model description together, where the
 * nested Model interface supplies prices, limits, capabilities, validity and availability. Its
 * default cost estimates multiply each price by its count and skip any term whose price or count
 * is null, so a model with no pricing costs zero. The five-argument completion estimate calls the
 * four-argument one and then adds the side-tool cost. FineTuneableModel lets a model derive a
 * fine-tuned variant from snippet data.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.util.DevAsserts;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public interface LLMModelHandle<M extends LLMModelHandle.Model> {
    LLMStructuredRef getRef();

    EnrichedLLMStructuredRef getEnrichedRef();
    
    M getModel();

    /**
     * Represents an instance of a model
     */
    interface Model {

        default boolean canBeFineTuned() {
            return false;
        }

        Double getPromptCost(); // Per 1000 tokens
        Double getCompletionCost();  // Per 1000 tokens
        Double getTextEmbeddingCost();  // Per 1000 tokens
        Double getImageEmbeddingCost();  // Per image
        Double getRerankingRequestCost();  // Per 1000 requests
        Double getRerankingTokenCost();
        Double getRerankingDocumentCost();

        default boolean canBeBlockedByCostLimiting() {
            return true;
        }

        /**
         * Null here means no embedding size is declared.
         */
        default Integer getEmbeddingSize() {
            return null;
        }

        /**
         * Null here means no token limit is declared.
         */
        default Integer getMaxTokensLimit() {
            return null;
        }

        boolean canBeUsedForPurpose(AbstractLLMConnection.@NonNull LLMUsagePurpose purpose);
        
        String getId();

        /**
         * Falls back to the model id, so only models whose provider id differs need to override
         * it.
         */
        default String getProviderId() {
            return getId();
        }

        String getDisplayName();        

        default Optional<String> getInvalidityReason() {
            return Optional.empty();
        }

        /**
         * Validity comes only from getInvalidityReason, so overriding that one method changes
         * both.
         */
        default boolean isValid() {
            return getInvalidityReason().isEmpty();
        }

        default double getEstimatedCompletionCost(Integer promptTokens, Integer completionTokens) {
            return getEstimatedCompletionCost(promptTokens, completionTokens, null, null);
        }
        /**
         * Only prompt and completion tokens are priced, so any cache token count must arrive null.
         * For example, a prompt price of 0.5 with 2000 tokens and a completion price of 1.5 with
         * 400 tokens gives 1.0 + 0.6 = 1.6.
         */
        default double getEstimatedCompletionCost(Integer promptTokens, Integer completionTokens, Integer cacheReadInputTokens, Integer cacheWriteInputTokens) {
            DevAsserts.assertTrue(cacheReadInputTokens == null, "cachedReadInputTokens is not null -> getEstimatedCompletionCost should be overriden");
            DevAsserts.assertTrue(cacheWriteInputTokens == null, "cacheWriteInputTokens is not null -> getEstimatedCompletionCost should be overriden");

            Double promptCost = getPromptCost();
            Double completionCost = getCompletionCost();

            double totalCost = 0d;
            // The Double price times the Integer count is computed as a double before dividing by
            // 1000, so small counts are not truncated to zero.
            if (promptCost != null && promptTokens != null) totalCost += promptCost * promptTokens / 1000;
            if (completionCost != null && completionTokens != null) totalCost += completionCost * completionTokens / 1000;

            return totalCost;
        }

        default double getEstimatedCompletionCost(Integer promptTokens, Integer completionTokens, Integer cacheReadInputTokens, Integer cacheWriteInputTokens, Map<String, LLMClient.UsageMetadata.LlmSideToolUsage> llmSideToolUse) {
            return getEstimatedCompletionCost(promptTokens, completionTokens, cacheReadInputTokens, cacheWriteInputTokens) + getLlmSideToolsCost(llmSideToolUse);
        }

        default double getEstimatedEmbeddingCost(Integer promptTokens, int nb_images) {
            Double textCost = getTextEmbeddingCost();
            Double imgCost = getImageEmbeddingCost();
            double totalCost = 0d;
            if (textCost != null && promptTokens != null) totalCost += textCost * promptTokens / 1000;
            // Images are priced per image whether or not text tokens were given, and zero images
            // add nothing.
            if (imgCost != null) totalCost += imgCost * nb_images;
            return totalCost;
        }

        /**
         * With no pricing known, it logs a warning and counts the generation as free.
         */
        default double getEstimatedImageGenerationCost(LLMClient.ImageGenerationQuery query) {
            LLMClient.logger.warn("Unknown pricing for model: " + query.llmId);
            return 0d;
        }

        /**
         * Only the per-request price enters this default, charged as one thousandth of it, so 2.0
         * per 1000 requests gives 0.002.
         */
        default double getEstimatedRerankingCost(LLMClient.RerankingQuery rerankingQuery, LLMClient.SingleRerankingResponse response) {
            double totalCost = 0d;
            Double costPer1kRequests = getRerankingRequestCost();
            if (costPer1kRequests != null) totalCost += costPer1kRequests / 1000;
            return totalCost;
        }

        AbstractLLMConnection.ModelCapabilities getModelCapabilities();

        boolean isEnabled();

        default ModelAvailability getAvailability() {
            return new ModelAvailability();
        }

        default boolean isAvailable() {
            // Every status except RETIRED counts as available.
            return getAvailability().status != ModelAvailability.AvailabilityStatus.RETIRED;
        }

        OptionalInt getBatchSize();

        default String getBaseModelId() {
            return null;
        }

        /**
         * Mean the original LLM is not anymore referenced in Daltetra "settings" (either not enabled or removed)
         */
        default boolean isOriginalLLMUnreferenced() {
            return false;
        }

        default boolean supportsWebSearch() {
            return false;
        }

        /**
         * Accepts a null map and prices side tools at zero unless overridden.
         */
        default double getLlmSideToolsCost(
            @Nullable Map<String, LLMClient.UsageMetadata.LlmSideToolUsage> llmSideToolUse
        ) {
            return 0d;
        }
    }

    interface FineTuneableModel<FM extends Model> extends Model {
        FM toFineTunedModel(LLMModelSnippetData snippetData);
    }
}
