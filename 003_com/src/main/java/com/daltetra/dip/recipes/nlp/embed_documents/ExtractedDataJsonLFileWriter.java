/*
 * Writes the embed-documents output to three files in a working directory: a JSON Lines file with
 * one object per chunk to add, a matching file of those chunks' UUIDs, and a file of outdated
 * chunk UUIDs to delete. The constructor makes sure each file exists. writeAppend appends one JSON
 * line and one UUID line per chunk, in the same order, and handleOutdatedChunksUuids overwrites
 * the delete list. Each JSON object holds the embed text, serialized multimodal content, user
 * metadata as top-level keys, serialized document info, the source file path when known, and an
 * optional security token.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedData;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedDataWriter;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.MultimodalSingleExtractedChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.SingleExtractedChunk;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

public class ExtractedDataJsonLFileWriter extends ExtractedDataWriter {
    static final String KNOWLEDGE_PROPERTY_NAME = "DKU_GENERATED_EMBEDDING";
    static final String SECURITY_TOKEN_NAME = "DKU_SECURITY_TOKENS";
    static final String MULTIMODAL_PROPERTY_NAME = "DKU_MULTIMODAL_CONTENT";
    static final String METADATA_PROPERTY_NAME = "DKU_DOCUMENT_INFO";
    File toAddChunksContentFile;
    File toAddChunksUuidsFile;
    File toRemoveChunksUuidsFile;

    /**
     * Appending an empty string creates any missing file and keeps existing content, so all three
     * files exist even if no document is written.
     */
    public ExtractedDataJsonLFileWriter(AutoDelete outputDir) throws IOException {
        this.toAddChunksContentFile = new File(outputDir, "to_add_chunks_content.jsonl");
        this.toAddChunksUuidsFile = new File(outputDir, "to_add_chunks_uuids.csv");
        this.toRemoveChunksUuidsFile = new File(outputDir, "to_delete_chunks_uuids.csv");

        FileUtils.write(toAddChunksContentFile, "", StandardCharsets.UTF_8, true);
        FileUtils.write(toAddChunksUuidsFile, "", StandardCharsets.UTF_8, true);
        FileUtils.write(toRemoveChunksUuidsFile, "", StandardCharsets.UTF_8, true);
    }

    /**
     * synchronized serializes calls on this writer, so lines from different documents never
     * interleave. Line k of the content file and line k of the UUID file always describe the same
     * chunk.
     */
    @Override
    protected synchronized void writeAppend(InputRefs.ManagedFolderDocumentRefWithMetadata document, ExtractedData extractedData) throws IOException {
        logger.info(buildMessageLogForDocument(document.documentRef, "Writing " + extractedData.chunks.size() + " chunks to jsonL file."));

        try (
            BufferedWriter bwChunks = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.toAddChunksContentFile, true), StandardCharsets.UTF_8));
            BufferedWriter bwUuids = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.toAddChunksUuidsFile, true), StandardCharsets.UTF_8))
        ) {
            // forEach cannot throw a checked exception, so an IOException is wrapped and leaves
            // writeAppend unchecked; try-with-resources still closes both writers.
            extractedData.chunks.forEach(
            chunk -> {
                try {
                    bwChunks.write(jsonifyChunk(chunk, document.securityToken, document.userMetadata).toString());
                    bwChunks.newLine();

                    bwUuids.write(chunk.uuid);
                    bwUuids.newLine();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * Only multimodal chunks are accepted; any other chunk type throws.
     */
    JsonObject jsonifyChunk(SingleExtractedChunk chunk, String securityToken, Map<String, String> userMetadata) {
        if (chunk instanceof MultimodalSingleExtractedChunk multimodalChunk) {
            JsonObject jsonifiedChunk = new JsonObject();
            jsonifiedChunk.addProperty(KNOWLEDGE_PROPERTY_NAME, multimodalChunk.embedValue);
            jsonifiedChunk.addProperty(MULTIMODAL_PROPERTY_NAME, JSON.json(multimodalChunk.multimodalContent));
            // addProperty replaces an existing key. A user metadata key named like the embedding
            // or multimodal key overwrites it, while the document info, file path and token
            // written after it win over user keys of the same name.
            userMetadata.forEach(jsonifiedChunk::addProperty);
            jsonifiedChunk.addProperty(METADATA_PROPERTY_NAME, JSON.json(multimodalChunk.extractedMetadata));
            if(multimodalChunk.extractedMetadata.sourceFile != null) {
                jsonifiedChunk.addProperty("dku_file_path", multimodalChunk.extractedMetadata.sourceFile.path);
            }
            // A null token leaves the property out rather than writing JSON null.
            if (securityToken != null) {
                jsonifiedChunk.addProperty(SECURITY_TOKEN_NAME, securityToken);
            }
            return jsonifiedChunk;
        } else {
            throw new IllegalArgumentException("Expected MultimodalSingleExtractedChunk for embed_documents recipe");
        }
    }

    /**
     * Overwrites the delete file, because append is false, with one UUID per line in the set's
     * iteration order; an empty set leaves the file empty.
     */
    @Override public void handleOutdatedChunksUuids(Set<String> chunksIdsToDelete) throws IOException {
        FileUtils.writeLines(toRemoveChunksUuidsFile, StandardCharsets.UTF_8.name(), chunksIdsToDelete, "\n", false);
    }
}
