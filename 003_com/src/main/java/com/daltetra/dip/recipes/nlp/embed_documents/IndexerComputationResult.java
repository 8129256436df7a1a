/*
 * Sorts input documents against the documents already known to the vector store and derives the
 * sets to process and to delete. Each input document goes through addIndexedDocument, then
 * markAsDone is called, and only after that do the two getters work; before it they throw
 * IllegalStateException. Which known documents get deleted depends on the update method.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class IndexerComputationResult {

    long indexTime;
    private boolean isDone = false;
    Set<InputRefs.ManagedFolderDocumentRefWithMetadata> newDocs = new HashSet<>(); // Does not exist in VDB
    Set<InputRefs.ManagedFolderDocumentRefWithMetadata> knownDocs; // Exist in VDB
    Set<InputRefs.ManagedFolderDocumentRefWithMetadata> knownToReprocessDocs = new HashSet<>(); // Exist in VDB, to modify
    /**
     * Known documents classified as keep are never returned for processing, but OVERWRITE still
     * deletes them because it deletes every known document.
     */
    Set<InputRefs.ManagedFolderDocumentRefWithMetadata> knownToKeepDocs = new HashSet<>();
    Set<InputRefs.ManagedFolderDocumentRefWithMetadata> knownRemovedOrModifiedDocs; // Exist in VDB, to remove
    EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod updateMethod;
    boolean shouldDeduplicate;

    public IndexerComputationResult(EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod updateMethod, Set<InputRefs.ManagedFolderDocumentRefWithMetadata> knownDocs) {
        this.indexTime = System.currentTimeMillis();
        this.knownDocs = knownDocs;
        // Starts as every known document; each known document that is classified as reprocess or
        // keep is removed. What is left are the known documents that matched no input document.
        this.knownRemovedOrModifiedDocs = new HashSet<>(knownDocs);
        // Deduplication follows the update method's isSmart flag.
        this.shouldDeduplicate = updateMethod.isSmart;
        this.updateMethod = updateMethod;
    }

    public synchronized void markAsDone() {
        this.isDone = true;
    }

    public synchronized boolean isMarkedAsDone() {
        return this.isDone;
    }

    public void addIndexedDocument(EmbedDocumentsIndexer.SingleDocumentIndexerResult documentIndexerResult, InputRefs.ManagedFolderDocumentRefWithMetadata inputDocument) {
        // The three checks are independent; a result matching none of them leaves every set
        // unchanged.
        if (documentIndexerResult.equals(EmbedDocumentsIndexer.SingleDocumentIndexerResult.IS_NEW)) {
            this.newDocs.add(inputDocument);
        }
        if (documentIndexerResult.equals(EmbedDocumentsIndexer.SingleDocumentIndexerResult.IS_KNOWN_TO_REPROCESS)) {
            this.knownToReprocessDocs.add(inputDocument);
            this.knownRemovedOrModifiedDocs.remove(inputDocument);
        }
        if (documentIndexerResult.equals(EmbedDocumentsIndexer.SingleDocumentIndexerResult.IS_KNOWN_TO_KEEP)) {
            this.knownToKeepDocs.add(inputDocument);
            this.knownRemovedOrModifiedDocs.remove(inputDocument);
        }
    }

    public Set<InputRefs.ManagedFolderDocumentRefWithMetadata> getDocumentsToProcess() {
        if (!this.isMarkedAsDone()) {
            throw new IllegalStateException("Indexer is not done yet, wait until all documents have been indexed");
        }
        // A fresh set is returned, so callers can change it without touching this result; a
        // document in both sets appears once.
        Set<InputRefs.ManagedFolderDocumentRefWithMetadata> documentsToProcess = new HashSet<>();

        documentsToProcess.addAll(newDocs);
        documentsToProcess.addAll(knownToReprocessDocs);
        return documentsToProcess;
    }

    public Set<InputRefs.ManagedFolderDocumentRefWithMetadata> getDocumentsToDelete() {
        if (!this.isMarkedAsDone()) {
            throw new IllegalStateException("Indexer is not done yet, wait until all documents have been indexed");
        }
        Set<InputRefs.ManagedFolderDocumentRefWithMetadata> documentsToDelete = new HashSet<>();
        // OVERWRITE deletes every known document, SMART_OVERWRITE deletes the known documents that
        // were not matched, and no other method adds anything in this step.
        if (this.updateMethod.equals(EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.OVERWRITE)) {
            documentsToDelete.addAll(knownDocs);
        } else if (this.updateMethod.equals(EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.SMART_OVERWRITE)) {
            documentsToDelete.addAll(knownRemovedOrModifiedDocs);
        }
        // Smart methods also delete the stored chunks of reprocessed documents, since those
        // documents are embedded again.
        if (this.updateMethod.isSmart) {
            documentsToDelete.addAll(knownToReprocessDocs);
            if (this.updateMethod.equals(EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.SMART_APPEND)) {
                // Under SMART_APPEND, an unmatched known entry is deleted only when its file path
                // is also held by a reprocessed or kept document. For example, with two known
                // entries for a.pdf where the current one is kept, the stale entry is deleted,
                // while an unmatched entry for a path that no longer exists stays.
                Set<String> knownKeptPaths = knownToReprocessDocs.stream().map(doc -> doc.documentRef.filePath).collect(Collectors.toSet());
                knownKeptPaths.addAll(knownToKeepDocs.stream().map(doc -> doc.documentRef.filePath).collect(Collectors.toSet()));
                Set<InputRefs.ManagedFolderDocumentRefWithMetadata> removedOrModifiedDocs = new HashSet<>(knownRemovedOrModifiedDocs);
                Set<InputRefs.ManagedFolderDocumentRefWithMetadata> oldModifiedVersions = removedOrModifiedDocs.stream().filter(doc ->
                        knownKeptPaths.contains(doc.documentRef.filePath)
                ).collect(Collectors.toSet());
                documentsToDelete.addAll(oldModifiedVersions);
            }
        }
        return documentsToDelete;
    }
}
