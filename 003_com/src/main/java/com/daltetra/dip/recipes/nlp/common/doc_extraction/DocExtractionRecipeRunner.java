/*
 * Provides the static driver of a document extraction run. It lists every file in the input folder
 * across the subgraph's source partitions, wrapping each one in a document reference with empty
 * metadata. It then passes the documents one at a time, in listing order, to the processor's
 * handleLoadedDocument. Finally it calls onExtractionEnd, which waits for all the asynchronous
 * work.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface DocExtractionRecipeRunner {
    /**
     * Interface fields are implicitly static final, so every caller shares this one logger.
     */
    DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.doc_extraction_common");

    String ROLE_IMAGES = "images";

    /**
     * Builds one entry per listed item in every source partition. The handler is closed by
     * try-with-resources even if listing throws.
     */
    static List<InputRefs.ManagedFolderDocumentRefWithMetadata> listFolderContent(
            String recipeProjectKey,
            ManagedFolder folder,
            FlowComputable input,
            AuthCtx authCtx,
            JobActivity activity
    ) throws IOException, CodedException, DKUSecurityException {
        RunnableSubgraph subgraph = activity.getSubgraph();
        List<InputRefs.ManagedFolderDocumentRefWithMetadata> filesInFolder = new ArrayList<>();
        // The built handler is cast to ManagedFolderHandler, so the folder must produce that type.
        try (ManagedFolderHandler inputHandler = (ManagedFolderHandler) folder.buildHandler(authCtx)) {
            List<Partition> sources = subgraph.getSourcePartitions(input);
            for (Partition source : sources) {
                ManagedFolderHandler.ManagedFolderListing sourceFiles = inputHandler.listFS(source, true, false);
                logger.info("listing partition " + source.toString());
                for (ManagedFolderHandler.ManagedFolderListingItem item : sourceFiles.items){
                    // TODO : retrieve metadata
                    filesInFolder.add(new InputRefs.ManagedFolderDocumentRefWithMetadata(
                            new InputRefs.ManagedFolderDocumentRef(
                                    folder.getSmartName(recipeProjectKey),
                                    item.toPath()
                            ),
                            null,
                            new HashMap<>()));
                }
            }
        }
        logger.info("Done listing folder: \n" + filesInFolder.stream().map(doc->doc.documentRef.filePath).toList());
        return filesInFolder;
    }

    /**
     * Listing finishes completely before any document is handled. Because onExtractionEnd follows
     * the loop, a failure inside handleLoadedDocument skips it, and the processor's pools are then
     * not shut down.
     */
    static void indexAndProcessDocumentsInFolder(
            String recipeProjectKey,
            ManagedFolder inputFolder,
            FlowComputable folderAsFlowComputable,
            DocExtractionProcessor documentProcessor,
            IndexerComputationResult indexerResult,
            DocExtractionIndexer indexer,
            ExtractedDataWriter extractedDataWriter,
            AuthCtx authCtx,
            JobActivity activity
    ) throws Exception {
        List<InputRefs.ManagedFolderDocumentRefWithMetadata> inputDocuments = listFolderContent(recipeProjectKey, inputFolder, folderAsFlowComputable, authCtx, activity);

        for (InputRefs.ManagedFolderDocumentRefWithMetadata document : inputDocuments) {
            documentProcessor.handleLoadedDocument(document, indexer, indexerResult, extractedDataWriter);
        }
        documentProcessor.onExtractionEnd(indexer, indexerResult);

        logger.info("Done loading input files: " + inputDocuments.stream().map(doc->doc.documentRef.filePath).toList());
    }
}
