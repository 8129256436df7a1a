package com.daltetra.dip.connections;

import com.daltetra.dip.llm.ModelAvailability;

import org.jspecify.annotations.NonNull;

/**
 * Preset for one model of an LLM connection, where M is the model type and D the display section
 * type. Costs are in USD; for example, promptCost 3.0 makes 2,000 prompt tokens cost 0.006 USD.
 */
public abstract class LLMModelPreset<M extends AbstractLLMConnection.CustomModel<?>, D> {
    public String id;
    /** Model content. Use {@link #getProviderModelId()} to get the provider id */
    public M model;
    /** User-facing label */
    public String label;

    /** Should this preset be included in default model presets when creating connection */
    public Boolean includeInNewConnections;

    public D displaySection;

    @NonNull
    public ModelAvailability availability = new ModelAvailability();

    /** Prompt cost in USD per 1M tokens */
    public Double promptCost;
    /** Prompt cost in USD per 1M cache read tokens */
    public Double cacheReadInputTokensCost;
    /** Prompt cost in USD per 1M cache write tokens */
    public Double cacheWriteInputTokensCost;
    /** Completion cost (output) in USD per 1M tokens */
    public Double completionCost;
    /** LLMEmbeddingModelPreset only: Embedding cost  in USD per 1M chars */
    public Double embeddingCost;
    /** Only for LLMCompletionModelPreset with isMultimodal true: Embedding cost for an image in USD */
    public Double imageEmbeddingCost;
    /** Only for LLMRerankingModelPreset: Reranking model cost in USD per API request (in addition to prompt token cost) */
    public Double rerankingRequestCost;

    /** Extra info displayed next to the model */
    public String additionalDetails;

    public String getProviderModelId() {
        // Returns null when no model is set.
        return model == null ? null : model.getProviderId();
    }
}
