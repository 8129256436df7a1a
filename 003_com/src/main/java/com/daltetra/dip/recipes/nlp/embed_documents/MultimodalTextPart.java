/*
 * Multimodal chunk content holding a single text string, tagged with type "text".
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

class MultimodalTextPart extends MultimodalPart {
    String content;

    MultimodalTextPart(String content) {
        super("text");
        this.content = content;
    }
}
