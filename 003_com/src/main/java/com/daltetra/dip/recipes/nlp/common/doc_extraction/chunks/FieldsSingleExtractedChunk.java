/*
 * Carries one VLM field-extraction result from FieldsExtractor.ResponseOrError, and gives it a
 * fresh random UUID when the public constructor builds it.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks;

import com.daltetra.dip.docextraction.FieldsExtractor;

public class FieldsSingleExtractedChunk extends SingleExtractedChunk {

    public FieldsExtractor.ResponseOrError.VLM extractionResult;

    /**
     * This package-private no-arg constructor leaves both uuid and extractionResult null.
     */
    FieldsSingleExtractedChunk() {}

    public FieldsSingleExtractedChunk(FieldsExtractor.ResponseOrError.VLM extractionResult) {
        this.uuid = newUuid();
        this.extractionResult = extractionResult;
    }
}
