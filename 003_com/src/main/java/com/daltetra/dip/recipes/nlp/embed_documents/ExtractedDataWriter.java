/*
 * Writes extracted chunks to three files in an output directory: a JSONL file of chunk content, a
 * file of chunk UUIDs to add and a file of UUIDs to delete, each holding one value per line. The
 * constructor must run first so that the files exist. append is then called once per document and
 * records a ProcessedDocumentResources entry for it. dumpOutdatedChunksUuids writes the whole
 * deletion list in one call.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ExtractedDataWriter {
    File toAddChunksContentFile;
    File toAddChunksUuidsFile;
    File toRemoveChunksUuidsFile;
    List<ProcessedDocumentResources> processedDocumentResourcesAccumulator = new ArrayList<>();

    public ExtractedDataWriter(AutoDelete outputDir) throws IOException {
        toAddChunksContentFile = new File(outputDir, "to_add_chunks_content.jsonl");
        toAddChunksUuidsFile = new File(outputDir, "to_add_chunks_uuids.csv");
        toRemoveChunksUuidsFile = new File(outputDir, "to_delete_chunks_uuids.csv");
        // Writing an empty string in append mode creates each file if it is absent and leaves any
        // existing content in place.
        FileUtils.write(toAddChunksContentFile, "", "utf8", true);
        FileUtils.write(toAddChunksUuidsFile, "", "utf8", true);
        FileUtils.write(toRemoveChunksUuidsFile, "", "utf8", true);
    }

    /**
     * The method is synchronized, so concurrent documents neither interleave their lines nor add
     * to the ArrayList accumulator at the same time. A document with no chunks writes nothing and
     * is not recorded.
     */
    synchronized void append(InputRefs.ManagedFolderDocumentRefWithMetadata document, ExtractedData extractedData) throws Exception {
        if (!extractedData.chunks.isEmpty()) {
            logger.info(buildMessageLogForDocument(document.documentRef, "Dumping extracted data (" + extractedData.chunks.size() + " chunks) to disk"));
            try (BufferedWriter bwChunks = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.toAddChunksContentFile, true), StandardCharsets.UTF_8));
                 BufferedWriter bwUuids = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.toAddChunksUuidsFile, true), StandardCharsets.UTF_8))) {
                // Every chunk adds one line to each file in the same order, so line n of the
                // content file matches line n of the UUID file across all calls.
                extractedData.chunks.forEach(chunk -> {
                    try {
                        bwChunks.write(chunk.jsonify(document.securityToken, document.userMetadata).toString());
                        bwChunks.newLine();
                        bwUuids.write(chunk.uuid);
                        bwUuids.newLine();
                    } catch (IOException e) {
                        // The lambda cannot throw a checked IOException, so the error is wrapped
                        // in a RuntimeException, which leaves the forEach and the
                        // try-with-resources block.
                        throw new RuntimeException(e);
                    }
                });
            }
            // The token and metadata have already been written into each chunk line; from here on
            // the stored document carries them as null.
            document.userMetadata = null;
            document.securityToken = null;
            processedDocumentResourcesAccumulator.add(new ProcessedDocumentResources(document, extractedData.associatedStoragePath, extractedData.chunks.stream().map(chunk -> chunk.uuid).toList()));
        }
    }

    void dumpOutdatedChunksUuids(Set<String> chunksIdsToDelete) throws IOException {
        // The file is overwritten rather than appended to, one id per line; an empty set leaves
        // the file empty.
        FileUtils.writeLines(toRemoveChunksUuidsFile, "utf8", chunksIdsToDelete, "\n", false);
    }

    public String buildMessageLogForDocument(InputRefs.ManagedFolderDocumentRef documentRef, String message){
        return String.format("[%s] - %s", documentRef.filePath, message);
    }


    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.embed_documents_writer");
}
