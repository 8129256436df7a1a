/*
 * Sorts the documents seen during an indexing pass into new, known-to-reprocess and known-to-keep
 * sets, then derives which documents to process and which stored ones to delete for the chosen
 * vector store update method. The constructor takes the previously known documents and seeds
 * knownRemovedOrModifiedDocs with a copy of them. Each addIndexedDocument call with a known
 * outcome strips that document from the copy, so whatever remains was not matched in this pass.
 * Callers must call markAsDone after the last addIndexedDocument, because every getter throws
 * IllegalStateException before that.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.docextraction.common.InputRefs.ManagedFolderDocumentRefWithMetadata;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionIndexer.SingleDocumentIndexerResult;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class IndexerComputationResult {
    /**
     * Wall-clock milliseconds taken at construction, not at markAsDone; getIndexTime returns this
     * value.
     */
    long indexTime;

    private boolean isDone = false;
    Set<ManagedFolderDocumentRefWithMetadata> newDocs = new HashSet<>();
    Set<ManagedFolderDocumentRefWithMetadata> knownDocs;
    Set<ManagedFolderDocumentRefWithMetadata> knownToReprocessDocs = new HashSet<>();
    Set<ManagedFolderDocumentRefWithMetadata> knownToKeepDocs = new HashSet<>();
    Set<ManagedFolderDocumentRefWithMetadata> knownRemovedOrModifiedDocs;
    VectorStoreUpdateMethod updateMethod;
    public boolean shouldDeduplicate;

    public IndexerComputationResult(VectorStoreUpdateMethod updateMethod, Set<ManagedFolderDocumentRefWithMetadata> knownDocs) {
        indexTime = System.currentTimeMillis();
        this.knownDocs = knownDocs;
        // A separate set, so the removals in addIndexedDocument leave knownDocs, and thus
        // getNbKnownDocuments, unchanged.
        this.knownRemovedOrModifiedDocs = new HashSet<>(knownDocs);
        this.shouldDeduplicate = updateMethod.isSmart;
        this.updateMethod = updateMethod;
    }

    public synchronized void markAsDone() {
        this.isDone = true;
    }

    public synchronized boolean isMarkedAsDone() {
        return this.isDone;
    }

    /**
     * Any result other than the three compared constants adds the document to no set. Removing it
     * from knownRemovedOrModifiedDocs only succeeds when the input reference equals the stored
     * known one.
     */
    public void addIndexedDocument(SingleDocumentIndexerResult documentIndexerResult, ManagedFolderDocumentRefWithMetadata inputDocument) {
        if (documentIndexerResult.equals(SingleDocumentIndexerResult.IS_NEW)) {
            newDocs.add(inputDocument);
        }
        if (documentIndexerResult.equals(SingleDocumentIndexerResult.IS_KNOWN_TO_REPROCESS)) {
            knownToReprocessDocs.add(inputDocument);
            knownRemovedOrModifiedDocs.remove(inputDocument);
        }
        if (documentIndexerResult.equals(SingleDocumentIndexerResult.IS_KNOWN_TO_KEEP)) {
            knownToKeepDocs.add(inputDocument);
            knownRemovedOrModifiedDocs.remove(inputDocument);
        }
    }

    public Set<ManagedFolderDocumentRefWithMetadata> getDocumentsToProcess() {
        if (!this.isMarkedAsDone()) {
            throw new IllegalStateException("Indexer is not done yet, wait until all documents have been indexed");
        }
        Set<ManagedFolderDocumentRefWithMetadata> documentsToProcess = new HashSet<>();
        documentsToProcess.addAll(newDocs);
        documentsToProcess.addAll(knownToReprocessDocs);
        return documentsToProcess;
    }

    public int getNbKnownDocuments() {
        if (!this.isMarkedAsDone()) {
            throw new IllegalStateException("Indexer is not done yet, wait until all documents have been indexed");
        }
        return this.knownDocs.size();
    }

    public Set<ManagedFolderDocumentRefWithMetadata> getDocumentsToDelete() {
        if (!this.isMarkedAsDone()) {
            throw new IllegalStateException("Indexer is not done yet, wait until all documents have been indexed");
        }
        Set<ManagedFolderDocumentRefWithMetadata> documentsToDelete = new HashSet<>();
        // OVERWRITE deletes every known document whatever the pass found. SMART_OVERWRITE deletes
        // only the known ones that were not matched in this pass. Any other method starts from an
        // empty set.
        if (updateMethod.equals(VectorStoreUpdateMethod.OVERWRITE)) {
            documentsToDelete.addAll(this.knownDocs);
        } else if (updateMethod.equals(VectorStoreUpdateMethod.SMART_OVERWRITE)) {
            documentsToDelete.addAll(this.knownRemovedOrModifiedDocs);
        }

        if (updateMethod.isSmart) {
            // Smart methods also delete every known-to-reprocess document, since
            // getDocumentsToProcess sends it through processing again.
            documentsToDelete.addAll(this.knownToReprocessDocs);
            // In case we reprocess only modified documents, we filter out old versions
            if (updateMethod.equals(VectorStoreUpdateMethod.SMART_APPEND)) {
                Set<String> knownKeptPaths = knownToReprocessDocs.stream()
                    .map(doc -> doc.documentRef.filePath)
                    .collect(Collectors.toSet());

                knownKeptPaths.addAll(
                    this.knownToKeepDocs.stream()
                        .map(doc -> doc.documentRef.filePath)
                        .collect(Collectors.toSet())
                );

                Set<ManagedFolderDocumentRefWithMetadata> removedOrModifiedDocs = new HashSet<>(this.knownRemovedOrModifiedDocs);
                // Example: a known reference with path X is left unmatched while another reference
                // with path X was reprocessed or kept, so the unmatched one is deleted. Unmatched
                // references whose path was not seen again stay in the store under SMART_APPEND.
                Set<ManagedFolderDocumentRefWithMetadata> oldModifiedVersions = removedOrModifiedDocs.stream()
                    .filter(doc -> knownKeptPaths.contains(doc.documentRef.filePath))
                    .collect(Collectors.toSet());
                 documentsToDelete.addAll(oldModifiedVersions);
            }
        }
        return documentsToDelete;
    }

    public long getIndexTime() {
        if (!this.isMarkedAsDone()) {
            throw new IllegalStateException("Indexer is not done yet, wait until all documents have been indexed");
        }
        return this.indexTime;
    }
}
