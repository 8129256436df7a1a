/*
 * Pairs a saved model with one of its inline versions. Version-level settings are resolved using
 * the model's type, and an LLM reference is built for agent and retrieval-augmented models.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.llm.LLMStructuredRef;

import org.jspecify.annotations.Nullable;

public record SavedModelAndInlineVersion(SavedModel sm, SavedModel.SavedModelInlineVersion version) {
    public SavedModel.AgentSettings getAgentSettings() throws IllegalStateException {
        return version.getAgentSettings(sm.savedModelType);
    }

    public SavedModel.@Nullable LLMInteractionLoggingSelection getInteractionLoggingSelection() {
        return version.getInteractionLoggingSelection(sm.savedModelType);
    }

    /**
     * Combines the model's smart name, relative to `contextProjectKey`, with the version id. Agent
     * is tested before retrieval-augmented LLM. Any other model type throws
     * `IllegalStateException`.
     */
    public LLMStructuredRef getLLMRef(String contextProjectKey) throws IllegalStateException {
        String smartName = sm.getLoc().getSmartName(contextProjectKey);
        if (sm.savedModelType.isAgent()) {
            return LLMStructuredRef.forAgentSavedModelVersion(smartName, version.versionId);
        } else if (sm.savedModelType.isRetrievalAugmentedLlm()) {
            return LLMStructuredRef.forRetrievalAugmentedLLMVersion(smartName, version.versionId);
        } else {
            throw new IllegalStateException("getLLMRef should only be used with agent or retrieval-augmented LLM, used with " + sm.savedModelType + " instead.");
        }
    }
}
