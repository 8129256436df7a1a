/*
 * Groups, for one processed document, its reference, the paths where its extracted assets are
 * stored, the IDs of the chunks made from it and its extraction status. The constructor keeps each
 * argument exactly as passed, including the chunk ID list itself, and every field stays public and
 * mutable.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.docextraction.common.AssetsStoragePaths;
import com.daltetra.dip.docextraction.common.InputRefs.ManagedFolderDocumentRefWithMetadata;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedData.ExtractedDataStatus;

import java.util.List;

public class ProcessedDocumentResources {
    public ManagedFolderDocumentRefWithMetadata doc;
    public AssetsStoragePaths assetsStoragePaths;
    public List<String> associatedChunksIds;
    public ExtractedDataStatus extractionStatus;

    public ProcessedDocumentResources(
        ManagedFolderDocumentRefWithMetadata processedDocument,
        AssetsStoragePaths assetsStoragePaths,
        List<String> associatedChunksIds,
        ExtractedDataStatus extractionStatus
    ) {
        this.doc = processedDocument;
        this.assetsStoragePaths = assetsStoragePaths;
        this.associatedChunksIds = associatedChunksIds;
        this.extractionStatus = extractionStatus;
    }
}
