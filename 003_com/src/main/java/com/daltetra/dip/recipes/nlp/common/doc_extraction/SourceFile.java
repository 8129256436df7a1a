/*
 * Pairs a folder reference with a path; Gson writes folderRef under the JSON key folder_ref.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.google.gson.annotations.SerializedName;

public class SourceFile {
    @SerializedName("folder_ref")
    public String folderRef;
    public String path;

    public SourceFile(String folderRef, String path) {
        this.folderRef = folderRef;
        this.path = path;
    }
}
