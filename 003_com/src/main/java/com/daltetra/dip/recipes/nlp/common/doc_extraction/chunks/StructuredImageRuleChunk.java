/*
 * Rule chunk for an image. It copies caption and imageRef from the extraction chunk on top of the
 * text, outline, structure and page fields set by the parent constructor. Its multimodal value is
 * the image path when one is usable, and the parent's text part otherwise.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.chunks.StructuredExtractionChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.MultimodalImagePart;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.MultimodalPart;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class StructuredImageRuleChunk extends StructuredRuleChunk {
    public String caption;
    public InputRefs.SingleImageRef imageRef;

    public StructuredImageRuleChunk() {
    }


    public StructuredImageRuleChunk(StructuredExtractionChunk chunk) {
        super(chunk);

        this.caption = chunk.caption;
        this.imageRef = chunk.imageRef;
    }

    @Override
    public MultimodalPart getMultimodalValue() {
        // Falls back to text when the ref is not a managed-folder ref or its path is blank, so an
        // image part never carries a blank path.
        if (imageRef != null && imageRef instanceof InputRefs.SingleManagedFolderImageRef mfRef && !StringUtils.isBlank(mfRef.path)) {
            return new MultimodalImagePart(Collections.singletonList(mfRef.path));
        } else {
            return super.getMultimodalValue();
        }
    }
}
