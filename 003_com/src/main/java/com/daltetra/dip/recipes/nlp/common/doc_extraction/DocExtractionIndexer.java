/*
 * Decides, for each input document, whether it is new, must be reprocessed or can be kept, using
 * the extractions already recorded, and then drives the record manager through cleanup.
 * `startIndexing` snapshots the known documents into an `IndexerComputationResult`. That object is
 * the mutable state passed to every later call. `indexDocument` runs once per input and
 * `markKnownDocumentToReprocess` can demote a kept document. `stopIndexing` closes classification.
 * `getChunksIdsToDelete` and `updateRecordManagerAndCleanOutdatedStoredAssets` then use the result
 * to remove stale chunks, records and asset directories.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.docextraction.DocExtractionUtils;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DocExtractionIndexer {

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.doc_extraction_indexer");

    EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod updateMethod;
    DocExtractionRecordManager recordManager;
    /**
     * When true, a document whose stored extraction is PARTIAL is reprocessed even under a smart
     * update method.
     */
    boolean reExtractPartialDocuments;


    public DocExtractionIndexer(EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod updateMethod, DocExtractionRecordManager recordManager) {
        // Partial extractions are kept by default.
        this(updateMethod, recordManager, false);
    }

    public DocExtractionIndexer(EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod updateMethod, DocExtractionRecordManager recordManager, boolean reExtractPartialDocuments) {
        this.updateMethod = updateMethod;
        this.recordManager = recordManager;
        this.reExtractPartialDocuments = reExtractPartialDocuments;
    }

    public IndexerComputationResult startIndexing() {
        logger.info("Indexing documents from the input folder with updateMethod=" + updateMethod);
        // The known documents are listed once here, and every `indexDocument` call compares
        // against this snapshot.
        return new IndexerComputationResult(updateMethod, recordManager.listKnownDocuments());
    }

    public SingleDocumentIndexerResult indexDocument(InputRefs.ManagedFolderDocumentRefWithMetadata inputDocument, IndexerComputationResult indexerResult) {
        // Candidates are found by file path only. Whether a candidate is the same version is
        // decided next by the document's own `equals`.
        Set<InputRefs.ManagedFolderDocumentRefWithMetadata> knownDocsWithSamePath = indexerResult.knownDocs.stream()
                .filter(doc -> doc.documentRef.filePath.equals(inputDocument.documentRef.filePath)).collect(Collectors.toSet());
        SingleDocumentIndexerResult documentIndexerResult;
        // With no path match the document is new. A smart method with an equal known document
        // keeps it, unless partial re-extraction applies. Anything else reprocesses: for example,
        // a non-smart method with an identical document, or a known path with a different version.
        if (knownDocsWithSamePath.isEmpty()) {
            // Document is new and has never been processed
            documentIndexerResult = SingleDocumentIndexerResult.IS_NEW;
        } else if (updateMethod.isSmart && knownDocsWithSamePath.contains(inputDocument)) {
            // There is already an extraction for the same document version
            InputRefs.ManagedFolderDocumentRefWithMetadata sameDocumentVersion = knownDocsWithSamePath.stream().filter(inputDocument::equals).findFirst().orElseThrow(() -> new IllegalStateException("Document found by contains() was not found by stream lookup"));

            if (reExtractPartialDocuments &&
                ExtractedData.ExtractedDataStatus.PARTIAL.equals(sameDocumentVersion.extractionStatus)) {
                logger.info(DocExtractionUtils.buildMessageLogForDocument(inputDocument.documentRef.filePath, "Re-extracting document that only has partial extractions"));
                documentIndexerResult = SingleDocumentIndexerResult.IS_KNOWN_TO_REPROCESS;
            } else {
                //TODO: maybe log something to let user know?
                documentIndexerResult = SingleDocumentIndexerResult.IS_KNOWN_TO_KEEP;
            }
        } else {
            // There is already an extraction for the same file path but it is for an outdated version
            documentIndexerResult = SingleDocumentIndexerResult.IS_KNOWN_TO_REPROCESS;
        }
        // Records the classification in the shared result so later phases can build the process
        // and delete sets.
        indexerResult.addIndexedDocument(documentIndexerResult, inputDocument);
        return documentIndexerResult;
    }

    public void markKnownDocumentToReprocess(InputRefs.ManagedFolderDocumentRefWithMetadata inputDocument, IndexerComputationResult indexerResult) {

        // Only documents currently in the keep set are moved. For any other document `remove`
        // returns false and nothing changes.
        if (indexerResult.knownToKeepDocs.remove(inputDocument)) {
            indexerResult.addIndexedDocument(SingleDocumentIndexerResult.IS_KNOWN_TO_REPROCESS, inputDocument);
        }

    }

    public void stopIndexing(IndexerComputationResult indexerResult) {
        // Kept documents and this run's index time go to the record manager, so the existing
        // entries of documents that will not be re-extracted can be refreshed.
        recordManager.refreshExistingChunksFromDocuments(indexerResult.knownToKeepDocs, indexerResult.indexTime);
        if (indexerResult.shouldDeduplicate) {
            recordManager.flagDuplicatedChunksToRemove();
        }
        // The result is marked done before its delete and process sets are read for the summary.
        indexerResult.markAsDone();
        // Counts paths to delete that are not also being processed. For example, delete {a, b} and
        // process {b} give "to remove=1".
        Set<String> deletedNotReprocessed = indexerResult.getDocumentsToDelete().stream().map(doc -> doc.documentRef.filePath).collect(Collectors.toSet());
        deletedNotReprocessed.removeAll(indexerResult.getDocumentsToProcess().stream().map(doc -> doc.documentRef.filePath).collect(Collectors.toSet()));
        logger.info("Finished indexing documents (new=" + indexerResult.newDocs.size() + ", to reprocess=" + indexerResult.knownToReprocessDocs.size() + ", to skip=" + indexerResult.knownToKeepDocs.size() + ", to remove=" + deletedNotReprocessed.size() + ")" );
    }

    public Set<String> getChunksIdsToDelete(IndexerComputationResult indexerResult) {
        logger.info("Listing outdated chunks ids to delete from KB");
        // Chunk ids of documents to delete, plus the record manager's duplicated chunk ids when
        // deduplication is on.
        Set<String> chunksToDelete = recordManager.listExistingChunksFromDocuments(indexerResult.getDocumentsToDelete(), indexerResult.indexTime);
        if (indexerResult.shouldDeduplicate) {
            chunksToDelete.addAll(recordManager.listDuplicatedChunksToDelete());
        }
        return chunksToDelete;
    }

    /**
     * An empty set does nothing, and a null folder only logs a warning. Otherwise each directory
     * is deleted, then its ancestors are removed while they are empty. For "x/y/z", "x/y" is
     * deleted if now empty, then "x" if empty, stopping at a blank parent or a non-empty
     * directory.
     */
    public void cleanStoredAssets(Set<String> assetsDirectories, ManagedFolder managedFolder, AuthCtx authCtx) throws Exception {
        if (assetsDirectories.isEmpty()) {
            logger.info("No outdated assets directories found, skipping output managed folder cleaning");
        } else if (managedFolder == null) {
            logger.warn("Found outdated asset references but no output managed folder is configured; skipping asset cleanup");

        } else {

            logger.info("Found outdated assets directories to clean from output managed folder:" + assetsDirectories);

            logger.info("Start cleaning outdated assets paths from output managed folder");
            try (ManagedFolderHandler outputFolderHandler = managedFolder.buildHandler(authCtx)) {
                assetsDirectories.forEach(dir -> {
                    try {
                        logger.info("Deleting outdated assets directory: " + dir);
                        outputFolderHandler.deleteDirectory(dir);
                        String parentPath = PathUtils.getParent(dir);
                        while (!StringUtils.isBlank(parentPath) && outputFolderHandler.browseDirectory(parentPath).children.isEmpty()) {
                            logger.info("Also deleting its parent dir which is empty " + parentPath);
                            outputFolderHandler.deleteDirectory(parentPath);
                            parentPath = PathUtils.getParent(parentPath);
                        }
                    } catch (IOException | DKUSecurityException | CodedException e) {
                        logger.error("Error deleting outdated assets directory: " + dir + " - skipping", e);
                    }
                });
            }
            logger.info("Done cleaning outdated assets paths from disk");
        }
    }

    private void cleanOutdatedStoredAssets(Set<InputRefs.ManagedFolderDocumentRefWithMetadata> documentsToDelete, long indexingTime, ManagedFolder managedFolderIdFromKB, AuthCtx authCtx) throws Exception {
        cleanStoredAssets(recordManager.listOutdatedStorageDirs(documentsToDelete, indexingTime), managedFolderIdFromKB, authCtx);
    }

    /**
     * Order matters here. New chunks are recorded first. Outdated asset directories are then
     * listed from the record manager before `deleteExistingChunksFromDocuments` removes those
     * documents' records. Duplicates are removed last, only when deduplication is on.
     */
    public void updateRecordManagerAndCleanOutdatedStoredAssets(IndexerComputationResult indexerResult, List<ProcessedDocumentResources> processedChunksIdsAccumulator, ManagedFolder managedFolderIdFromKB, AuthCtx authCtx, String runID) throws Exception {
        Set<InputRefs.ManagedFolderDocumentRefWithMetadata> documentsToDelete = indexerResult.getDocumentsToDelete();
        recordManager.ensureInitialized();
        recordManager.addNewChunksFromDocuments(processedChunksIdsAccumulator, indexerResult.indexTime, runID);
        cleanOutdatedStoredAssets(documentsToDelete, indexerResult.indexTime, managedFolderIdFromKB, authCtx);
        recordManager.deleteExistingChunksFromDocuments(documentsToDelete, indexerResult.indexTime);
        if (indexerResult.shouldDeduplicate) {
            recordManager.removeDuplicatedChunks();
        }

    }


    /**
     * The classification returned by `indexDocument` and stored in the shared result.
     */
    public enum SingleDocumentIndexerResult {
        IS_NEW,
        IS_KNOWN_TO_REPROCESS,
        IS_KNOWN_TO_KEEP
    }
}
