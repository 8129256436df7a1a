/*
 * Metadata attached to each chunk: its source file, page range and section outline. Gson writes
 * these fields under snake_case names.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocumentPageRange;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class ExtractedMetadata {
    @SerializedName(value = "source_file")
    SourceFile sourceFile;
    @SerializedName(value = "page_range")
    DocumentPageRange pageRange;
    @SerializedName(value = "section_outline")
    List<String> sectionOutline;
}
