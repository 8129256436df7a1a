/*
 * Base for writers that persist ExtractedData and keep a record of what they wrote. Subclasses
 * supply writeAppend and handleOutdatedChunksUuids. writeAppendAndAccumulate is synchronized, so
 * concurrent callers write and append to the accumulator one at a time.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.docextraction.common.AssetsStoragePaths;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class ExtractedDataWriter {

    public static final DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.doc_extraction_writer");
    /**
     * Holds one entry per document that produced chunks, with its asset paths, chunk uuids and
     * status.
     */
    public List<ProcessedDocumentResources> processedDocumentResourcesAccumulator = new ArrayList<>();

    protected abstract void writeAppend(InputRefs.ManagedFolderDocumentRefWithMetadata document, ExtractedData extractedData) throws Exception;

    /**
     * Documents with no chunks are neither written nor recorded. The user metadata and security
     * token are cleared on the caller's document object only after writeAppend has used them.
     */
    public synchronized void writeAppendAndAccumulate(InputRefs.ManagedFolderDocumentRefWithMetadata document, ExtractedData extractedData) throws Exception {
        if (!extractedData.chunks.isEmpty()) {
            this.writeAppend(document, extractedData);

            // Cleanup the document before storing it in the accumulator
            document.userMetadata = null;
            document.securityToken = null;

            processedDocumentResourcesAccumulator.add(new ProcessedDocumentResources(document, new AssetsStoragePaths(extractedData.assetsStoragePaths),
                    extractedData.chunks.stream().map(chunk -> chunk.uuid).toList(), extractedData.status));
        }
    }

    public abstract void handleOutdatedChunksUuids(Set<String> outdatedChunksUuids) throws Exception;

    /**
     * Example: file path docs/a.pdf and message "failed" give "[docs/a.pdf] - failed".
     */
    public String buildMessageLogForDocument(InputRefs.ManagedFolderDocumentRef documentRef, String message) {
        return String.format("[%s] - %s", documentRef.filePath, message);
    }
}
