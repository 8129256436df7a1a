/*
 * Base of multimodal parts; each subclass passes its own type tag.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

public abstract class MultimodalPart {
    String type;

    MultimodalPart(String type) {
        this.type = type;
    }
}
