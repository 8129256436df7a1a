/*
 * Groups the chunks extracted from one document with an optional storage path; createChunks pairs
 * the entries at each index into one chunk.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import java.util.ArrayList;
import java.util.List;

class ExtractedData {
    List<SingleExtractedChunk> chunks = new ArrayList<>();
    String associatedStoragePath;

    void createChunks(List<String> embedValues,
                      List<MultimodalPart> multiPartsValues,
                      List<ExtractedMetadata> metadataValues) {
        assert embedValues.size() == multiPartsValues.size();

        // metadataValues is read at the same index, so it needs at least as many entries as
        // embedValues.
        for (int i = 0; i < embedValues.size(); i++) {
            chunks.add(new SingleExtractedChunk(embedValues.get(i), multiPartsValues.get(i), metadataValues.get(i)));
        }
    }
}
