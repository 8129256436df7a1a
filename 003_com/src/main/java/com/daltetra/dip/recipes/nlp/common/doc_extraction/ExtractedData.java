/*
 * Holds the chunks extracted from one source document by one extraction engine, together with
 * asset storage paths and an OK or PARTIAL status. Chunks are appended either from split text
 * values through createChunks or from rule chunks through createFromRuleChunks.
 * ExtractedDataWriter later writes the data and records each chunk's uuid.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.docextraction.common.AssetsStoragePaths;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.MultimodalSingleExtractedChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.RuleChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.SingleExtractedChunk;

import java.util.ArrayList;
import java.util.List;

public class ExtractedData {
    public enum ExtractedDataStatus {
        OK,
        PARTIAL
    }

    public enum ExtractorEngine {
        RAW("raw"),
        STRUCTURED("structured"),
        VLM("vlm");

        public String displayName;

        ExtractorEngine(String displayName) {
            this.displayName = displayName;
        }
    }

    public List<SingleExtractedChunk> chunks = new ArrayList<>();
    public AssetsStoragePaths assetsStoragePaths = new AssetsStoragePaths();
    public ExtractorEngine extractorEngine;
    public InputRefs.ManagedFolderDocumentRef sourceDocument;
    /**
     * Starts as OK, and nothing in this class changes it.
     */
    public ExtractedDataStatus status = ExtractedDataStatus.OK;

    public ExtractedData(ExtractorEngine extractorEngine, InputRefs.ManagedFolderDocumentRef document) {
        this.extractorEngine = extractorEngine;
        this.sourceDocument = document;
    }

    /**
     * Adds one chunk per non-empty value, each sharing the template chunk's metadata and json.
     * When the flag is set and the template holds Text content, each chunk gets a Text of its own
     * value; otherwise the template's content is reused. For example, ["a", "", "b"] adds two
     * chunks.
     */
    public void createChunks(List<String> embedValues, MultimodalSingleExtractedChunk chunk, boolean useEmbedValuesAsMultimodal) {
        MultimodalContent multimodalContent = chunk.multimodalContent;
        for (String embedValue : embedValues) {
            if (!embedValue.isEmpty()) {
                if (useEmbedValuesAsMultimodal && chunk.multimodalContent instanceof MultimodalContent.Text) {
                    multimodalContent = new MultimodalContent.Text(embedValue);
                }
                this.chunks.add(new MultimodalSingleExtractedChunk(embedValue, multimodalContent, chunk.extractedMetadata, chunk.json));
            }
        }
    }

    /**
     * Each chunk's metadata is generated against this object's sourceDocument, so that field must
     * be set first.
     */
    void createFromRuleChunks(List<RuleChunk> chunks) {
        for (RuleChunk chunk : chunks) {
            this.chunks.add(new MultimodalSingleExtractedChunk(chunk.getTextValue(), chunk.getMultimodalValue(), chunk.getGeneratedMetadata(sourceDocument), chunk.toJson()));
        }
    }
}
