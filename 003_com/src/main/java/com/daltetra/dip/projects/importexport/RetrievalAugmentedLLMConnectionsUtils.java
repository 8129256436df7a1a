/*
 * Lists and rewrites the LLM references in retrieval-augmented LLM settings: the main llmId, the
 * guardrails pipeline, the RAG-specific guardrails models and the reranking model. All three
 * methods use the same rules: RAG-specific guardrails count only when hasGuardrailsEnabled() is
 * true, and reranking only when it is present and enabled. Because of this, parts that are turned
 * off are neither listed nor remapped, even if they name a model.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.llm.governance.GuardrailsConnectionRemapper;
import com.daltetra.dip.llm.retrieval.RAGLLMSettings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RetrievalAugmentedLLMConnectionsUtils {
    private RetrievalAugmentedLLMConnectionsUtils() {

    }

    /**
     * Returns the set of connections used by the enabled parts; the HashSet keeps one entry for a
     * connection used by several models.
     */
    public static Set<String> listConnections(RAGLLMSettings ragLLMSettings) {
        Set<String> connections = new HashSet<>();
        LLMRemappingUtils.registerConnection(ragLLMSettings.llmId, connections);

        // Guardrails model
        connections.addAll(GuardrailsConnectionRemapper.collectConnections(ragLLMSettings.guardrailsPipelineSettings));
        // Both RAG-specific guardrail models are read only behind this check, so their values are
        // ignored while guardrails are off.
        if (ragLLMSettings.hasGuardrailsEnabled()) {
            LLMRemappingUtils.registerConnection(ragLLMSettings.ragSpecificGuardrails.embeddingModelId, connections);
            LLMRemappingUtils.registerConnection(ragLLMSettings.ragSpecificGuardrails.llmId, connections);
        }
        // The null check comes first, so settings without reranking are not dereferenced.
        if (ragLLMSettings.reranking != null && ragLLMSettings.reranking.enabled) {
            LLMRemappingUtils.registerConnection(ragLLMSettings.reranking.llmId, connections);
        }

        return connections;
    }

    /**
     * Follows the same checks as listConnections, so for the same settings both methods cover the
     * same models.
     */
    public static Set<String> listLLMIds(RAGLLMSettings ragLLMSettings) {
        Set<String> llmIds = new HashSet<>();
        LLMRemappingUtils.registerLLMId(ragLLMSettings.llmId, llmIds);

        // Guardrails model
        llmIds.addAll(GuardrailsConnectionRemapper.collectLLMIds(ragLLMSettings.guardrailsPipelineSettings));
        if (ragLLMSettings.hasGuardrailsEnabled()) {
            LLMRemappingUtils.registerLLMId(ragLLMSettings.ragSpecificGuardrails.embeddingModelId, llmIds);
            LLMRemappingUtils.registerLLMId(ragLLMSettings.ragSpecificGuardrails.llmId, llmIds);
        }
        if (ragLLMSettings.reranking != null && ragLLMSettings.reranking.enabled) {
            LLMRemappingUtils.registerLLMId(ragLLMSettings.reranking.llmId, llmIds);
        }

        return llmIds;
    }

    /**
     * Changes the settings in place: the guardrails pipeline first, then each enabled model id,
     * each only when getNewLLMId finds a replacement.
     */
    public static void remapConnections(RAGLLMSettings ragLLMSettings, Map<String, String> replacements) {
        // Guardrails remapping
        GuardrailsConnectionRemapper.remapConnections(ragLLMSettings.guardrailsPipelineSettings, replacements);

        LLMRemappingUtils.getNewLLMId(ragLLMSettings.llmId, replacements).ifPresent(llmId -> ragLLMSettings.llmId = llmId);
        // Same condition as in the list methods, so only a model that was listed gets remapped.
        if (ragLLMSettings.hasGuardrailsEnabled()) {
            LLMRemappingUtils.getNewLLMId(ragLLMSettings.ragSpecificGuardrails.embeddingModelId, replacements).ifPresent(llmId -> ragLLMSettings.ragSpecificGuardrails.embeddingModelId = llmId);
            LLMRemappingUtils.getNewLLMId(ragLLMSettings.ragSpecificGuardrails.llmId, replacements).ifPresent(llmId -> ragLLMSettings.ragSpecificGuardrails.llmId = llmId);
        }
        if (ragLLMSettings.reranking != null && ragLLMSettings.reranking.enabled) {
            LLMRemappingUtils.getNewLLMId(ragLLMSettings.reranking.llmId, replacements).ifPresent(llmId -> ragLLMSettings.reranking.llmId = llmId);
        }
    }
}
