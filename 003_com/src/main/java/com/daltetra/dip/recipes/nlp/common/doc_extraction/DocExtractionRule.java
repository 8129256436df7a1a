/*
 * Describes one custom extraction rule: a filter choosing which documents it applies to, the
 * action to perform, settings for each action, chunk splitting settings and the content stored in
 * the multimodal column. The no-argument constructor leaves the filter and settings null. The two
 * other constructors build ready-made rules: one matches a given list of extensions, the other
 * matches image files or scanned PDFs. Both derive chunk sizes from the embedding model's token
 * limit, and the status computer reads actionToPerform and the per-action settings when validating
 * custom rules.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipeCreator;
import com.daltetra.dip.utils.DKULogger;

import org.jspecify.annotations.Nullable;

public class DocExtractionRule {

    public static final DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.embed_documents.embedDocumentsRule");

    /**
     * Leaves filter and all settings null, while actionToPerform still defaults to VLM and
     * reExtractUnmodifiedDocuments to false.
     */
    public DocExtractionRule() {
    }

    /**
     * Builds one case-insensitive equality condition per extension, joined by the "||" mode. For
     * example, {"pdf", "docx"} yields two alternatives, extension pdf or extension docx. An empty
     * array yields a filter with no conditions.
     */
    public DocExtractionRule(ActionToPerform extractor, String[] supportedFileExtensions, @Nullable EnrichedLLMStructuredRef embeddingModelRef) {
        actionToPerform = extractor;

        filter = new FilterDesc();
        filter.enabled = true;
        filter.uiData = new FilterDesc.FilterUiData();
        filter.uiData.mode = "||";

        for (String file_ext : supportedFileExtensions) {
            FilterDesc.FilterUiCondition extension_condition = new FilterDesc.FilterUiCondition();
            extension_condition.operator = FilterDesc.FilterUiOperator.EQUALS_CASE_INSENSITIVE_STRING.getRepr();
            // Each condition compares the "file extension" input of the "file name" column with
            // one extension string.
            extension_condition.input = "file extension";
            extension_condition.string = file_ext;
            extension_condition.col = "file name";
            filter.uiData.conditions.add(extension_condition);
        }
        splittingSettings = new SplittingSettings(embeddingModelRef);
    }

    /**
     * Matches png, jpg or jpeg files, or PDFs flagged as scanned. For example, photo.JPG and a
     * scanned report.pdf match, but a PDF that is not scanned does not.
     */
    public DocExtractionRule(ActionToPerform extractor, @Nullable EnrichedLLMStructuredRef embeddingModelRef) {
        actionToPerform = extractor;

        filter = new FilterDesc();
        filter.enabled = true;
        filter.uiData = new FilterDesc.FilterUiData();
        filter.uiData.mode = "||";

        filter.enabled = true;
        filter.uiData = new FilterDesc.FilterUiData();
        filter.uiData.mode = "||";

        for (String file_ext : new String[]{"png", "jpg", "jpeg"}) {
            FilterDesc.FilterUiCondition extension_condition = new FilterDesc.FilterUiCondition();
            extension_condition.operator = FilterDesc.FilterUiOperator.EQUALS_CASE_INSENSITIVE_STRING.getRepr();
            extension_condition.input = "file extension";
            extension_condition.string = file_ext;
            extension_condition.col = "file name";
            filter.uiData.conditions.add(extension_condition);
        }

        // Nested filter whose "&&" mode requires both the pdf extension and the is-scanned flag.
        FilterDesc scannedFilter = new FilterDesc();
        scannedFilter.enabled = true;
        scannedFilter.uiData = new FilterDesc.FilterUiData();
        scannedFilter.uiData.mode = "&&";

        FilterDesc.FilterUiCondition pdf_condition = new FilterDesc.FilterUiCondition();
        pdf_condition.operator = FilterDesc.FilterUiOperator.EQUALS_CASE_INSENSITIVE_STRING.getRepr();
        pdf_condition.input = "file extension";
        pdf_condition.string = "pdf";
        pdf_condition.col = "file name";
        scannedFilter.uiData.conditions.add(pdf_condition);

        FilterDesc.FilterUiCondition is_scanned_condition = new FilterDesc.FilterUiCondition();
        // The IS_TRUE condition sets only an operator and input, with no column or comparison
        // string.
        is_scanned_condition.operator = FilterDesc.FilterUiOperator.IS_TRUE.getRepr();
        is_scanned_condition.input = "is scanned";
        scannedFilter.uiData.conditions.add(is_scanned_condition);

        // Wraps the scanned-PDF filter as a sub-condition and adds it as one more alternative to
        // the outer filter.
        FilterDesc.FilterUiCondition scanned_condition = new FilterDesc.FilterUiCondition();
        scanned_condition.subCondition = scannedFilter;
        filter.uiData.conditions.add(scanned_condition);

        splittingSettings = new SplittingSettings(embeddingModelRef);
    }

    public enum MultimodalContentType {
        PROMPT_OUTPUT,
        CHUNKED_PROMPT_OUTPUT,
        FULL_CONTENT,
        IMAGES,
        MIXED
    }

    public FilterDesc filter;

    /**
     * The status computer requires that not every rule is DONOTEXTRACT, that VLM rules have a
     * usable vlmSettings.llmId, and that STRUCTURED rules have the structured-extraction code
     * environment.
     */
    public enum ActionToPerform {
        DONOTEXTRACT,
        VLM,
        STRUCTURED,
        RAW
    }

    public ActionToPerform actionToPerform = ActionToPerform.VLM;

    /**
     * Only the settings matching actionToPerform are read by the status checks: vlmSettings for
     * VLM and structuredSettings for STRUCTURED.
     */
    public UiExtractorSettings.VLM vlmSettings;
    public UiExtractorSettings.Structured structuredSettings;
    public UiExtractorSettings.Raw rawSettings;

    /**
     * The chunk size adapts to the model's maxTokensLimit, and a null ref passes null. The overlap
     * is then derived from that chunk size, so it must be computed second.
     */
    public static class SplittingSettings {
        public SplittingSettings(@Nullable EnrichedLLMStructuredRef ref) {
            chunkSizeCharacters = RAGEmbeddingRecipeCreator.adaptDefaultChunkSizeCharacters(ref == null ? null : ref.maxTokensLimit);
            chunkOverlapCharacters = RAGEmbeddingRecipeCreator.adaptDefaultOverlapCharacters(chunkSizeCharacters);
        }

        public int chunkSizeCharacters;
        public int chunkOverlapCharacters;
    }

    /**
     * Null when built by the no-argument constructor.
     */
    public @Nullable SplittingSettings splittingSettings;
    public MultimodalContentType storeInMultimodalColumn;
    public boolean reExtractUnmodifiedDocuments = false;
}
