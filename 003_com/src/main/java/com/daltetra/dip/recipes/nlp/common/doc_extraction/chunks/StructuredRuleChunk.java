/*
 * Turns extraction chunks into rule chunks that carry text, heading outline, parent structure and
 * page range. From these it derives a JSON view of the parent structure, a text multimodal part,
 * and metadata with the source file, cleaned headings and page range. buildFromExtractionChunk
 * picks the image subclass when an image ref is present.
 * skipEmptySectionsAndPrependOutlineIfNeeded filters a list first and only then rewrites each kept
 * chunk's text in place, so the filter sees the original text.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks;

import com.daltetra.dip.docextraction.StructuredContent;
import com.daltetra.dip.docextraction.StructuredContentDTO;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.chunks.StructuredExtractionChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocumentPageRange;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedMetadata;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.MultimodalPart;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.MultimodalTextPart;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.SourceFile;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StructuredRuleChunk extends RuleChunk {
    public String text;
    public List<String> outline;
    public StructuredContent parentStructure;
    public StructuredContent.PageRange pageRange;

    public StructuredRuleChunk() {
    }


    /**
     * Assigns references, so outline and parentStructure are the same objects held by the
     * extraction chunk; fullContent becomes text.
     */
    public StructuredRuleChunk(StructuredExtractionChunk chunk) {
        super();

        this.text = chunk.fullContent;
        this.outline = chunk.outline;
        this.parentStructure = chunk.parentStructure;
        this.pageRange = chunk.pageRange;
    }

    /**
     * The choice rests on imageRef alone; a chunk with a caption but no imageRef becomes a plain
     * chunk and its caption is dropped.
     */
    public static StructuredRuleChunk buildFromExtractionChunk(StructuredExtractionChunk chunk) {
        if (chunk.imageRef != null) {
            return new StructuredImageRuleChunk(chunk);
        } else {
            return new StructuredRuleChunk(chunk);
        }
    }

    @Override
    public String getTextValue() {
        return text;
    }

    /**
     * Sets "outline" to every heading but the last, which is the outline of the chunk's parent.
     * Example: ["# A","## B","### C"] gives ["# A","## B"], and one heading or none gives an empty
     * array. With no parent structure the result is an empty string, not an empty object.
     */
    @Override
    public String toJson() {
        if (parentStructure != null) {
            StructuredContentDTO dto = parentStructure.toDTO(true);

            JsonObject obj = JSON.toJsonObject(dto);
            List<String> parentOutline = outline != null && outline.size() > 1 ?
                outline.subList(0, outline.size() - 1) :
                new ArrayList<>();
            obj.add("outline", JSON.toJsonArray(parentOutline));
            return obj.toString();
        } else {
            return "";
        }

    }

    @Override
    public MultimodalPart getMultimodalValue() {
        return new MultimodalTextPart(getTextValue());
    }

    @Override
    public ExtractedMetadata getGeneratedMetadata(InputRefs.ManagedFolderDocumentRef sourceDocument) {
        SourceFile sourceFileMetadata = new SourceFile(
            sourceDocument.managedFolderId,
            sourceDocument.filePath
        );

        ExtractedMetadata metadata = new ExtractedMetadata();
        metadata.sourceFile = sourceFileMetadata;

        List<String> sectionOutline = new ArrayList<>();
        if (outline != null) {
            for (int i = 0; i < outline.size(); i++) {
                String text = outline.get(i);

                // Remove '#' styling characters at both ends of the string,
                // then trailing '=' and '-' left by underlined titles
                String cleanedHeader = StringUtils.stripEnd(
                    StringUtils.stripEnd(
                        StringUtils.strip(text, "#"),
                        "="
                    ),
                    "-"
                );
                // Whitespace is kept, so "## Intro" yields " Intro". Because '=' is stripped
                // before '-', "Intro-=" becomes "Intro" but "Intro=-" stays "Intro=".
                sectionOutline.add(cleanedHeader);
            }
            metadata.sectionOutline = sectionOutline;
        }

        // A page range is only recorded when both bounds are present.
        if (pageRange != null && pageRange.start != null && pageRange.end != null) {
            metadata.pageRange = new DocumentPageRange(pageRange.start, pageRange.end);
        }

        return metadata;
    }

    /**
     * Rewrites text in place and does nothing when outline is null or empty; each call prepends
     * again. With outline ["# A","## B"] and text "body", false gives "## B\nbody" and true gives
     * "# A\n## B\nbody". Blank text is replaced by "", leaving only the headings.
     */
    public void prependOutlineToText(boolean prependFullOutlineToEachChunksPriorSplitting) {
        if (outline != null && !outline.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            if (!prependFullOutlineToEachChunksPriorSplitting) {
                // Add only last header
                builder.append(outline.get(this.outline.size() - 1)).append("\n");
            } else {
                // Add full outline
                outline.forEach(level -> builder.append(level).append("\n"));
            }
            String textPrepended = builder.append(StringUtils.isNotBlank(text) ? text : "").toString();
            this.text = textPrepended;
        }
    }

    public static List<StructuredRuleChunk> skipEmptySectionsAndPrependOutlineIfNeeded(List<StructuredRuleChunk> chunks, boolean prependFullOutline) {
        // Sections with blank text are only dropped when the full outline is prepended
        boolean keepEmptySections = !prependFullOutline;

        // Blank chunks are dropped only in full-outline mode, and this must run before prepending,
        // since after it every chunk's text is non-blank. Stream.toList returns an unmodifiable
        // list, and the kept chunk objects are the caller's, so they are changed in place.
        List<StructuredRuleChunk> filteredChunks = chunks
            .stream()
            .filter(chunk -> keepEmptySections || StringUtils.isNotBlank(chunk.getTextValue()))
            .toList();

        // Prepend outline to each chunk's text
        filteredChunks.forEach(chunk -> {
            chunk.prependOutlineToText(prependFullOutline);
        });


        return filteredChunks;
    }
}
