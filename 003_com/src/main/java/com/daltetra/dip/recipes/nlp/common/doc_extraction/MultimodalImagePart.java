/*
 * Multimodal part tagged "images" whose content is a list of image paths.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import java.util.List;

public class MultimodalImagePart extends MultimodalPart {
    List<String> content;

    public MultimodalImagePart(List<String> images) {
        super("images");
        this.content = images;
    }
}
