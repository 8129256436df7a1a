/*
 * Links one written document to its optional storage path and the UUIDs of the chunks written for
 * it. ExtractedDataWriter.append creates one after writing a document with at least one chunk,
 * once its token and metadata have been cleared.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.docextraction.common.InputRefs;

import java.util.List;

import javax.annotation.Nullable;

public class ProcessedDocumentResources {
        InputRefs.ManagedFolderDocumentRefWithMetadata doc;
        @Nullable String associatedStoragePath;
        List<String> associatedChunksIds;

        public ProcessedDocumentResources(InputRefs.ManagedFolderDocumentRefWithMetadata processedDocument,
                                          @Nullable String associatedStoragePath,
                                          List<String> associatedChunksIds) {
            this.doc = processedDocument;
            this.associatedStoragePath = associatedStoragePath;
            this.associatedChunksIds = associatedChunksIds;
        }
}
