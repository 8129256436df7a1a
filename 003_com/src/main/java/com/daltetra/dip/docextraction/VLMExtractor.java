/*
 * Holds the default page-summary prompt for a vision-language model and plain request holders
 * pairing an image reference with extraction settings. The prompt's single %d is filled with a
 * character limit from RAGEmbeddingRecipeCreator.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipeCreator;

import javax.annotation.Nullable;

public class VLMExtractor {

    private VLMExtractor() {
        // Throwing here also blocks reflective instantiation, so only the static members are
        // usable.
        throw new IllegalStateException("Utility class");
    }

    private static final String VLM_DEFAULT_EXTRACTION_PROMPT = """
        Generate a concise summary, up to %d characters, derived from the screenshot(s) of document page(s) provided.
        Begin with a brief overview and highlight crucial words, facts, or concepts to enhance both semantic and keyword searchability.
        Omit any references to the original source.
        """;

    public static String getVlmDefaultExtractionPrompt(@Nullable Integer maxTokensLimit) {
        // The limit passed in may be null; the character count substituted for %d comes from
        // adaptDefaultChunkSizeCharacters.
        return String.format(
            VLM_DEFAULT_EXTRACTION_PROMPT,
            RAGEmbeddingRecipeCreator.adaptDefaultChunkSizeCharacters(maxTokensLimit));
    }

    public static class VLMExtractorRequest {
        /**
         * Both fields start as fresh objects, so a request from the no-argument constructor can be
         * filled in place.
         */
        public VLMInputs inputs = new VLMInputs();
        public VLMExtractorSettings settings = new VLMExtractorSettings();

        public VLMExtractorRequest() {}

        public VLMExtractorRequest(InputRefs.ImagesRef imagesRef, VLMExtractorSettings settings) {
            this.inputs.imagesRef = imagesRef;
            // Replaces the default settings object, so a null argument leaves settings null.
            this.settings = settings;
        }
    }

    public static class VLMInputs {
        public InputRefs.ImagesRef imagesRef;
    }

    public static class VLMExtractorSettings {
        public int windowSize;
        public int windowOverlap;

        public String llmId;

        public String llmPrompt;

        public boolean aggregateResults = false;

        @Override
        public String toString() {
            // aggregateResults is left out of this text.
            return "windowSize=" + windowSize + ", windowOverlap=" + windowOverlap + ", llmId=" + llmId + ", llmPrompt='" + llmPrompt + '\'';
        }
    }
}
