/*
 * Multimodal chunk content holding a list of image strings, tagged with type "images".
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import java.util.List;

class MultimodalImagePart extends MultimodalPart {
    List<String> content;

    MultimodalImagePart(List<String> images) {
        super("images");
        this.content = images;
    }
}
