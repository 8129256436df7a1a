/*
 * Adds retrieval-augmented LLM settings, starting from a default instance, to the LLM snippet
 * fields.
 */
package com.daltetra.dip.analysis.model.llm;

import com.daltetra.dip.llm.retrieval.RAGLLMSettings;

public class RetrievalAugmentedLLMSnippetData extends LLMModelSnippetData {
    public RAGLLMSettings ragllmSettings = new RAGLLMSettings();
}
