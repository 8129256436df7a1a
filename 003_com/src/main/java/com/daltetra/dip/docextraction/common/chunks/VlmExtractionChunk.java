/*
 * Represents a chunk extracted with a VLM as one of two subclasses that differ only in their type
 * tag for polymorphic JSON. The static factory picks the subclass from the window size, then fills
 * the page range and the image paths.
 */
package com.daltetra.dip.docextraction.common.chunks;

import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocumentPageRange;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A chunk extracted from one or more pages (using VLM only).
 */

@PolyJSON({
        // Each mapping ties a subclass to its TYPE string, "page" or "pages", for polymorphic
        // JSON.
        @Mapping(value = VlmExtractionChunk.PageChunk.class, type = VlmExtractionChunk.PageChunk.TYPE),
        @Mapping(value = VlmExtractionChunk.MultiPagesChunk.class, type = VlmExtractionChunk.MultiPagesChunk.TYPE)
})
abstract  public class VlmExtractionChunk {
    public String promptOutput;

    public DocumentPageRange pageRange;

    public static class PageChunk extends VlmExtractionChunk {
        protected static final String TYPE = "page";
    }

    public static class MultiPagesChunk extends VlmExtractionChunk {
        protected static final String TYPE = "pages";
    }

    public List<String> images;

    public static VlmExtractionChunk build(int windowSize, int pageStart, int pageEnd, @Nullable List<String> imagePaths) {
        VlmExtractionChunk chunk;
        // Only a window size of exactly 1 gives a PageChunk; any other value, including 0 or a
        // negative one, gives a MultiPagesChunk. The page bounds are stored as given and are not
        // checked against the window size.
        if (windowSize == 1) {
            chunk = new PageChunk();
        } else {
            chunk = new MultiPagesChunk();
        }

        chunk.pageRange = new DocumentPageRange(pageStart, pageEnd);
        // imagePaths is stored as is, so images is null when no paths are passed.
        chunk.images = imagePaths;

        return chunk;
    }
}
