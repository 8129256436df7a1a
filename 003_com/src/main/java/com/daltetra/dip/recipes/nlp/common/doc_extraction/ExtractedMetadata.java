/*
 * Metadata for an extracted chunk, serialized by Gson under the keys source_file, page_range and
 * section_outline.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExtractedMetadata {
    @SerializedName("source_file")
    public SourceFile sourceFile;
    @SerializedName("page_range")
    public DocumentPageRange pageRange;
    @SerializedName("section_outline")
    public List<String> sectionOutline;
}
