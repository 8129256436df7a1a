/*
 * Holds how text is split into chunks for embedding: by character count with overlap, or not at
 * all.
 */
package com.daltetra.dip.recipes.nlp.common;

public class LLMEmbeddingSettings {
    public DocumentSplittingMode documentSplittingMode = DocumentSplittingMode.CHARACTERS_BASED;

    public int chunkSizeCharacters;
    public int chunkOverlapCharacters;

    public enum DocumentSplittingMode {
        CHARACTERS_BASED,
        NONE
    }

}
