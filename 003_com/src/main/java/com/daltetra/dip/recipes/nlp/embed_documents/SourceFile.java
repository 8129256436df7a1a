/*
 * Identifies a chunk's source document by folder id and path; the path also fills dku_file_path in
 * the chunk JSON.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.google.gson.annotations.SerializedName;

class SourceFile {
    @SerializedName(value = "folder_full_id")
    String folderFullId;
    String path;

    SourceFile(String folderFullId, String path) {
        this.folderFullId = folderFullId;
        this.path = path;
    }
}
