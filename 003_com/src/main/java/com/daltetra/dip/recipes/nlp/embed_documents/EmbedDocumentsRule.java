/*
 * Holds the settings of one embedding rule: a file filter that selects the documents the rule
 * applies to, the extractor to run, the UI-level extractor settings, the chunk sizes and the
 * multimodal content to store. The three-argument constructor builds a filter that matches any of
 * the given file extensions and derives chunk sizes from the embedding model. The nested UI
 * settings classes turn themselves into extractor settings through toVLMExtractorSettings and
 * toStructuredExtractorSettings.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.docextraction.StructuredExtractor;
import com.daltetra.dip.docextraction.VLMExtractor;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipeCreator;
import com.daltetra.dip.utils.DKULogger;

import javax.annotation.Nullable;

public class EmbedDocumentsRule {

    public FilterDesc filter;
    /**
     * The no-argument constructor leaves filter, both extractor settings and splittingSettings
     * null, so only this default and reExtractUnmodifiedDocuments are set.
     */
    public ActionToPerform actionToPerform = ActionToPerform.VLM;
    public UiVLMExtractorSettings vlmSettings;
    public UIStructuredExtractorSettings structuredSettings;
    public SplittingSettings splittingSettings;
    public MultimodalContentType storeInMultimodalColumn;
    public boolean reExtractUnmodifiedDocuments = false;

    public EmbedDocumentsRule() {}

    /**
     * Leaves vlmSettings and structuredSettings null; only the filter, the action and the
     * splitting sizes are filled in.
     */
    public EmbedDocumentsRule(ActionToPerform extractor, String[] supportedFileExtensions, @Nullable EnrichedLLMStructuredRef embeddingModelRef) {
        this.actionToPerform = extractor;
        this.filter = new FilterDesc();
        filter.enabled = true;
        filter.uiData = new FilterDesc.FilterUiData();
        // With mode "||" a file passes when any one condition holds, so extensions {"pdf", "docx"}
        // accept both report.PDF and notes.docx.
        filter.uiData.mode = "||";
        for (String file_ext: supportedFileExtensions) {
            FilterDesc.FilterUiCondition extension_condition = new FilterDesc.FilterUiCondition();
            // The comparison ignores case, so listing one spelling of each extension is enough.
            extension_condition.operator = FilterDesc.FilterUiOperator.EQUALS_CASE_INSENSITIVE_STRING.getRepr();
            extension_condition.input = "file extension";
            extension_condition.string = file_ext;
            extension_condition.col = "file name";
            filter.uiData.conditions.add(extension_condition);
        }
        this.splittingSettings = new SplittingSettings(embeddingModelRef);
    }

    public enum ActionToPerform {
        DONOTEXTRACT,
        VLM,
        STRUCTURED
    }

    public enum MultimodalContentType {
        PROMPT_OUTPUT,
        CHUNKED_PROMPT_OUTPUT,
        FULL_CONTENT,
        IMAGES
    }

    /**
     * This is a non-static inner class, so each instance is tied to an enclosing rule.
     */
    public class SplittingSettings {
        public int chunkSizeCharacters;
        public int chunkOverlapCharacters;

        SplittingSettings(@Nullable EnrichedLLMStructuredRef ref) {
            // A null model reference passes a null token limit, which leaves the choice of default
            // size to adaptDefaultChunkSizeCharacters.
            this.chunkSizeCharacters = RAGEmbeddingRecipeCreator.adaptDefaultChunkSizeCharacters(ref != null ? ref.maxTokensLimit : null);
            // The overlap is derived from the chunk size, so the chunk size has to be set first.
            this.chunkOverlapCharacters = RAGEmbeddingRecipeCreator.adaptDefaultOverlapCharacters(this.chunkSizeCharacters);
        }
    }

    public enum SplitUnit {
        PAGE,
        CUSTOM
    }

    public static class UiVLMExtractorSettings {
        public SplitUnit splitUnit = SplitUnit.PAGE;
        public int customNbPages = 1;
        public int customPagesOverlap = 0;
        public String llmId;
        public boolean useCustomPrompt = false;
        /**
         * This default is computed with no token limit; the two-argument constructor replaces it
         * with a prompt adapted to the embedding model's limit.
         */
        public String customPrompt = VLMExtractor.getVlmDefaultExtractionPrompt(null);

        public UiVLMExtractorSettings() {}

        public UiVLMExtractorSettings(String llmId, @Nullable EnrichedLLMStructuredRef embeddingLLM) {
            this.llmId = llmId;
            this.customPrompt = VLMExtractor.getVlmDefaultExtractionPrompt(embeddingLLM != null ? embeddingLLM.maxTokensLimit: null);
        }

        public VLMExtractor.VLMExtractorSettings toVLMExtractorSettings(EnrichedLLMStructuredRef embeddingModelRef) {
            VLMExtractor.VLMExtractorSettings settings = new VLMExtractor.VLMExtractorSettings();
            settings.llmId = this.llmId;
            // For CUSTOM, the overlap is capped at one page less than the window, so every window
            // moves forward by at least one page. For example, 3 pages with an overlap of 5 gives
            // a window of 3 and an overlap of 2, and 1 page gives an overlap of 0.
            if (this.splitUnit.equals(SplitUnit.CUSTOM)) {
                settings.windowSize = this.customNbPages;
                settings.windowOverlap = Math.min(this.customPagesOverlap, this.customNbPages - 1);
            } else if (this.splitUnit.equals(SplitUnit.PAGE)) {
                settings.windowSize = 1;
                settings.windowOverlap = 0;
            }
            // embeddingModelRef is only read when useCustomPrompt is false, and in that case it
            // must be non-null.
            settings.llmPrompt = this.useCustomPrompt ? this.customPrompt : VLMExtractor.getVlmDefaultExtractionPrompt(embeddingModelRef.maxTokensLimit);
            return settings;
        }
    }

    public static class UIStructuredExtractorSettings {
        /**
         * This SplitUnit is the nested enum declared below, which hides the outer SplitUnit inside
         * this class.
         */
        public SplitUnit splitUnit = SplitUnit.SECTION;
        public Integer maxSectionDepth = 6;
        public StructuredExtractor.ImageHandlingMode imageHandlingMode = StructuredExtractor.ImageHandlingMode.IGNORE;
        public StructuredExtractor.OCRSettings.OCREngine ocrEngine = StructuredExtractor.OCRSettings.OCREngine.AUTO;
        public String ocrLanguages = "en";

        public enum SplitUnit {
            DOCUMENT,
            SECTION
        }



        public StructuredExtractor.StructuredExtractorSettings toStructuredExtractorSettings() {
            StructuredExtractor.StructuredExtractorSettings settings = new StructuredExtractor.StructuredExtractorSettings();
            settings.imageHandlingMode = this.imageHandlingMode;
            // OCR settings are filled in only for the OCR image mode; in any other mode the new
            // settings object keeps its own ocrSettings.
            if (this.imageHandlingMode == StructuredExtractor.ImageHandlingMode.OCR) {
                settings.ocrSettings = new StructuredExtractor.OCRSettings();
                settings.ocrSettings.ocrEngine = this.ocrEngine;
                settings.ocrSettings.ocrLanguages = this.ocrLanguages;
            }
            // DOCUMENT is expressed as a section depth of 0. SECTION passes maxSectionDepth
            // through, so with the defaults the depth is 6.
            if (this.splitUnit.equals(SplitUnit.DOCUMENT)) {
                settings.maxSectionDepth = 0;
            } else {
                settings.maxSectionDepth = this.maxSectionDepth;
            }
            return settings;
        }
    }

    public static final DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.embed_documents.embedDocumentsRule");
}
