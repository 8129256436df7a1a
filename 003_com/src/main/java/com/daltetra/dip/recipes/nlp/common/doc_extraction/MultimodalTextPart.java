/*
 * Multimodal part tagged "text" whose content is one string.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

public class MultimodalTextPart extends MultimodalPart {
    String content;

    public MultimodalTextPart(String content) {
        super("text");
        this.content = content;
    }
}
