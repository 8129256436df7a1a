/*
 * Document-extraction params whose default vision-model extraction prompt is the summary template
 * from ContentExtractor.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecipesParams;

public class EmbedDocumentsRecipeParams extends DocExtractionRecipesParams {
    @Override
    public String getDefaultVLMExtractionPromptTemplate() {
        return ContentExtractor.VLM_SUMMARY_EXTRACTION_PROMPT_TEMPLATE;
    }
}
