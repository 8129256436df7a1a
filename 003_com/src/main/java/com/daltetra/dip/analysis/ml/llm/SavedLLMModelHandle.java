/*
 * Exposes a saved fine-tuned LLM version as an LLMModelHandle. It keeps the structured reference
 * and derives the fine-tuned model once, at construction, from the original model and the
 * version's snippet.
 */
package com.daltetra.dip.analysis.ml.llm;

import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;

public class SavedLLMModelHandle<FM extends LLMModelHandle.Model, OM extends LLMModelHandle.FineTuneableModel<FM>>
		implements LLMModelHandle<FM> {
	protected final LLMStructuredRef llmRef;
	protected final FM fineTunedModel;

	public SavedLLMModelHandle(LLMStructuredRef llmRef, LLMModelSnippetData snippetData, OM originalModel) {
		this.llmRef = llmRef;
		this.fineTunedModel = originalModel.toFineTunedModel(snippetData);
	}

	@Override
	public LLMStructuredRef getRef() {
		return llmRef;
	}

	@Override
	public EnrichedLLMStructuredRef getEnrichedRef() {
		// Builds a new enriched ref on every call. The fine-tuned model's display name fills both
		// name arguments, and its capabilities are loaded after construction.
		var enrichedLLMStructuredRef = new EnrichedLLMStructuredRef(
				llmRef,
				fineTunedModel.getDisplayName(),
				fineTunedModel.getDisplayName(),
				fineTunedModel.getEmbeddingSize(),
				fineTunedModel.getMaxTokensLimit(),
				fineTunedModel.getBaseModelId(),
				fineTunedModel.isOriginalLLMUnreferenced()
		);
		enrichedLLMStructuredRef.loadModelCapabilities(fineTunedModel.getModelCapabilities());
		return enrichedLLMStructuredRef;
	}

	@Override
	public FM getModel() {
		return fineTunedModel;
	}
}
