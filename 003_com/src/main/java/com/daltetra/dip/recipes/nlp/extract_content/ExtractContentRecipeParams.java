/*
 * Recipe parameters for content extraction, which only replace the default prompt used when a
 * vision-language model extracts pages.
 */
package com.daltetra.dip.recipes.nlp.extract_content;

import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecipesParams;

public class ExtractContentRecipeParams extends DocExtractionRecipesParams {

    /**
     * The prompt asks for the page text unchanged and formatted as Markdown, with headers and
     * tables kept. It also asks for descriptions of images and charts, and for hyperlinks to be
     * left out.
     */
    @Override
    public String getDefaultVLMExtractionPromptTemplate() {
        return "Extract the information from the screenshot(s) of document page(s) provided at the end, maintaining the original text without alteration. Follow these guidelines:\n" +
                "* Use Markdown to format the text, including headers such as Title, Subtitle, and Main Sections, as well as any tables present in the document.\n"+
                "* Describe any images and charts within the document screenshot(s), as the visual content cannot be directly extracted.\n"+
                "* Exclude any hyperlinks, as they cannot be extracted from an image.\n"+
                "* Ensure the text content remains unchanged.\n"+
                "* Extract all text, including any footers or reference lists.\n";
    }
}
