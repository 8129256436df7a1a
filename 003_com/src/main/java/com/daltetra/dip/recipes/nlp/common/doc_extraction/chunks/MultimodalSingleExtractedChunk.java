/*
 * Holds one extracted chunk in four forms under a fresh random UUID: a string to embed, its
 * multimodal content, the metadata tying it to its source, and a JSON string. The constructor
 * takes the JSON as its last argument but stores it in json.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks;

import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedMetadata;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.MultimodalContent;

public class MultimodalSingleExtractedChunk extends SingleExtractedChunk {
    public String json;
    public String embedValue;
    public MultimodalContent multimodalContent;
    public ExtractedMetadata extractedMetadata;

    /**
     * This package-private no-arg constructor leaves every field null, uuid included.
     */
    MultimodalSingleExtractedChunk() {}

    public MultimodalSingleExtractedChunk(String embedValue, MultimodalContent multimodalContent,
                                          ExtractedMetadata extractedMetadata, String outputJson) {
        this.uuid = newUuid();
        this.json = outputJson;
        this.embedValue = embedValue;
        this.multimodalContent = multimodalContent;
        this.extractedMetadata = extractedMetadata;
    }
}
