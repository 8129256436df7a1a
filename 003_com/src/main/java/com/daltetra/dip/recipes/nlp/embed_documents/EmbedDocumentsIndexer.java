/*
 * Decides, for one indexing run, which input-folder documents to embed, keep or drop, and keeps
 * the chunk records and screenshot folders in step with that decision. indexDocuments compares the
 * input documents with those the record manager already knows and returns an
 * IndexerComputationResult, which the other two public methods then consume. indexDocuments also
 * refreshes kept chunks and flags duplicates. getChunksIdsToDelete lists the chunk ids to drop.
 * updateRecordManagerAndCleanOutdatedScreenshots then writes new chunks, removes outdated ones and
 * deletes screenshot directories left empty.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.docextraction.common.InputRefs.ManagedFolderDocumentRef;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class EmbedDocumentsIndexer  {

    /**
     * Smart mode can skip unchanged documents, and APPEND mode keeps older chunks of reprocessed
     * paths.
     */
    EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod updateMethod;
    /**
     * Shared by every method here: it holds the known documents and their chunk records across the
     * indexing, listing and update steps.
     */
    EmbedDocumentsRecordManager recordManager;

    public EmbedDocumentsIndexer(EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod updateMethod,
            EmbedDocumentsRecordManager recordManager) {
        this.updateMethod = updateMethod;
        this.recordManager = recordManager;
    }

    public IndexerComputationResult indexDocuments(Map<ManagedFolderDocumentRef, EmbedDocumentsRule> inputDocumentsRuleAssignments) {
        logger.info("Indexing " + inputDocumentsRuleAssignments.size() + " documents from the input folder with updateMethod=" + updateMethod);

        Set<ManagedFolderDocumentRef> newDocs = new HashSet<>();
        Set<ManagedFolderDocumentRef> knownToReprocessDocs = new HashSet<>();
        Set<ManagedFolderDocumentRef> knownToKeepDocs = new HashSet<>();
        Set<ManagedFolderDocumentRef> knownDocs = recordManager.listKnownDocuments();

        for(ManagedFolderDocumentRef inputDocument: inputDocumentsRuleAssignments.keySet()){
            // Matching is by filePath only, so a known reference with the same path but different
            // other fields still counts as "known".
            Set<ManagedFolderDocumentRef> knownDocsWithSamePath = knownDocs.stream()
                    .filter((ManagedFolderDocumentRef doc) -> doc.filePath.equals(inputDocument.filePath))
                    .collect(Collectors.toSet());
            if (knownDocsWithSamePath.isEmpty()) {
                // default: process new documents
                newDocs.add(inputDocument);
            } else {
                // default: reprocess existing documents
                EmbedDocumentsRule ruleToApply = inputDocumentsRuleAssignments.get(inputDocument);
                // Kept only when the exact same reference is known, not just the same path; e.g.
                // in smart mode a path known only under another reference falls to the reprocess
                // branch.
                if(updateMethod.isSmart && !ruleToApply.reExtractUnmodifiedDocuments && knownDocsWithSamePath.contains(inputDocument)){
                    knownToKeepDocs.add(inputDocument);
                }
                else {
                    knownToReprocessDocs.add(inputDocument);
                    if(updateMethod.equals(EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.APPEND)) {
                        // In APPEND mode the previous versions at this path are kept alongside the
                        // reprocessed one rather than replaced.
                        knownToKeepDocs.addAll(knownDocsWithSamePath);
                    }
                }
            }
        }

        // Removed documents are known references absent from the inputs, compared by whole
        // reference, so a reprocessed path's previous reference can also land here.
        Set<ManagedFolderDocumentRef> knownRemovedDocs = new HashSet<>(knownDocs);
        // only keep deleted docs (i.e. docs that were indexed in a previous run but no longer present in the source folder)
        knownRemovedDocs.removeAll(inputDocumentsRuleAssignments.keySet());
        IndexerComputationResult indexingResult = new IndexerComputationResult(updateMethod, inputDocumentsRuleAssignments, newDocs, knownDocs, knownToReprocessDocs, knownToKeepDocs, knownRemovedDocs);

        // E.g. 10 input documents of which 3 must be processed gives 7 skipped.
        int nbSkippedDocuments = inputDocumentsRuleAssignments.keySet().size() - indexingResult.getDocumentsToProcess().size();
        Set<String> deletedNotReprocessed = indexingResult.getDocumentsToDelete().stream().map(doc -> doc.filePath).collect(Collectors.toSet());
        // Drops paths that are also being reprocessed, so the logged removal count covers only
        // documents that really left the folder.
        deletedNotReprocessed.removeAll(indexingResult.getDocumentsToProcess().stream().map(doc -> doc.filePath).collect(Collectors.toSet()));

        logger.info("Finished indexing documents (new="+newDocs.size()+", to reprocess="+knownToReprocessDocs.size()+", to skip=" + nbSkippedDocuments + ", to remove=" + deletedNotReprocessed.size() + ")");

        // Kept documents get their existing chunks stamped with this run's index time.
        recordManager.refreshExistingChunksFromDocuments(knownToKeepDocs, indexingResult.indexTime);

        // Flag duplicated chunks for removal
        if(indexingResult.shouldDeduplicate){
            recordManager.flagDuplicatedChunksToRemove();
        }

        return indexingResult;
    }


    public Set<String> getChunksIdsToDelete(IndexerComputationResult indexerResult) {

        logger.info("Listing outdated chunks ids to delete from KB");

        // The returned set is also extended with duplicate ids, so it mixes both kinds of
        // deletion.
        Set<String> chunksToDelete = recordManager.listExistingChunksFromDocuments(indexerResult.getDocumentsToDelete(), indexerResult.indexTime);

        // Also add duplicates to delete
        if(indexerResult.shouldDeduplicate){
            chunksToDelete.addAll(recordManager.listDuplicatedChunksToDelete());
        }

        return chunksToDelete;
    }

    private void cleanOutdatedScreenshots(Set<ManagedFolderDocumentRef> documentsToDelete, long indexingTime, ManagedFolder managedFolderIdFromKB
            , AuthCtx authCtx) throws Exception {

        // A blank path stops the parent climb; deleting a directory can leave its parent empty, so
        // ancestors are checked upward.
        Set<String> outdatedScreenshotsDirs = recordManager.listOutdatedStorageDirs(documentsToDelete, indexingTime);
        if(outdatedScreenshotsDirs.isEmpty()){
            logger.info("No outdated screenshots directories found, skipping output managed folder cleaning");
            return;

        }
        logger.info("Found outdated screenshots directories to clean from output managed folder:" + outdatedScreenshotsDirs);

        logger.info("Start cleaning outdated screenshots paths from output managed folder");
        // The handler is closed when all directories have been handled, even if one fails.
        try (ManagedFolderHandler outputFolderHandler = (ManagedFolderHandler) managedFolderIdFromKB.buildHandler(authCtx)) {
            outdatedScreenshotsDirs.forEach(dir -> {
                try {
                    logger.info("Deleting outdated screenshot directory: "+dir);
                    outputFolderHandler.deleteDirectory(dir);
                    // Also to remove parent dir if empty
                    String parentPath = PathUtils.getParent(dir);
                    while (!StringUtils.isBlank(parentPath) && outputFolderHandler.browseDirectory(parentPath).children.isEmpty()) {
                        logger.info("Also deleting its parent dir which is empty " +parentPath );
                        outputFolderHandler.deleteDirectory(parentPath);
                        parentPath = PathUtils.getParent(parentPath);
                    }
                } catch (IOException | DKUSecurityException | CodedException e) {
                    // A failure on one directory is logged and the loop moves on to the next, so
                    // cleaning is best effort.
                    logger.error("Error deleting outdated screenshot directory: "+dir+" - skipping", e);
                }
            });
        }
        logger.info("Done cleaning outdated screenshots paths from disk");
    }


    public void updateRecordManagerAndCleanOutdatedScreenshots(IndexerComputationResult indexerResult, List<ProcessedDocumentResources> processedChunksIdsAccumulator,ManagedFolder managedFolderIdFromKB
        , AuthCtx authCtx, String runID) throws Exception {

        Set<ManagedFolderDocumentRef> documentsToDelete = indexerResult.getDocumentsToDelete();

        // The record manager must be initialized before any chunk is added or removed.
        recordManager.ensureInitialized();
        // New chunks are added to the database before the outdated ones are deleted
        recordManager.addNewChunksFromDocuments(processedChunksIdsAccumulator, indexerResult.indexTime, runID);
        // Outdated screenshot directories are listed from the record manager before
        // deleteExistingChunksFromDocuments runs on the same documents and index time.
        cleanOutdatedScreenshots(documentsToDelete, indexerResult.indexTime, managedFolderIdFromKB, authCtx);
        recordManager.deleteExistingChunksFromDocuments(documentsToDelete, indexerResult.indexTime);

        // Finally, delete duplicated chunks
        if(indexerResult.shouldDeduplicate){
            // Acts on the duplicates flagged earlier by indexDocuments in the same run.
            recordManager.removeDuplicatedChunks();
        }

    }


    /**
     * Static logger shared by all instances, used for progress and per-directory errors.
     */
    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp." + "embed_documents_indexer");
}
