/*
 * One chunk with its text to embed, multimodal content and metadata, given a random UUID when
 * built from values. jsonify turns it into the object written as one line of the chunk content
 * file.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

class SingleExtractedChunk {
    static final String KNOWLEDGE_PROPERTY_NAME = "DKU_GENERATED_EMBEDDING";
    static final String SECURITY_TOKEN_NAME = "DKU_SECURITY_TOKENS";
    static final String MULTIMODAL_PROPERTY_NAME = "DKU_MULTIMODAL_CONTENT";
    static final String METADATA_PROPERTY_NAME = "DKU_DOCUMENT_INFO";
    String uuid;
    String embedValue;
    MultimodalPart multimodalPart;
    ExtractedMetadata extractedMetadata;

    /**
     * Leaves every field, including uuid, null.
     */
    SingleExtractedChunk(){
    }
    SingleExtractedChunk(String embedValue, MultimodalPart multimodalPart, ExtractedMetadata extractedMetadata) {
        this.uuid = UUID.randomUUID().toString();
        this.embedValue = embedValue;
        this.multimodalPart = multimodalPart;
        this.extractedMetadata = extractedMetadata;
    }

    /**
     * userMetadata and extractedMetadata must be non-null. A null securityToken only leaves out
     * the token property.
     */
    JsonObject jsonify(String securityToken, Map<String, String> userMetadata) {
        JsonObject jsonifiedChunk = new JsonObject();
        jsonifiedChunk.addProperty(KNOWLEDGE_PROPERTY_NAME, this.embedValue);
        // The multimodal part and, below, the metadata are serialized by JSON.json and stored as
        // string values, not as nested JSON objects.
        jsonifiedChunk.addProperty(MULTIMODAL_PROPERTY_NAME, JSON.json(this.multimodalPart));
        // addProperty replaces an existing member, so a user key equal to DKU_GENERATED_EMBEDDING
        // overwrites the embedded text, while a user key named DKU_DOCUMENT_INFO is itself
        // overwritten by the next line.
        userMetadata.forEach(jsonifiedChunk::addProperty);
        jsonifiedChunk.addProperty(METADATA_PROPERTY_NAME, JSON.json(this.extractedMetadata));
        if (this.extractedMetadata.sourceFile != null) {
            jsonifiedChunk.addProperty("dku_file_path", this.extractedMetadata.sourceFile.path);
        }
        if (securityToken != null) {
            jsonifiedChunk.addProperty(SECURITY_TOKEN_NAME, securityToken);
        }
        return jsonifiedChunk;
    }
}
