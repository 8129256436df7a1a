/*
 * Turns text-first extraction chunks into rule chunks. Each rule chunk exposes a text value, a
 * JSON form of its parent structure, a multimodal value, and metadata pointing back to the source
 * document. Raw keeps the chunk's text and structure as they are. Structured also keeps the
 * heading outline, can put outline lines in front of its text, and emits cleaned outline levels in
 * its metadata. Structured.buildFromExtractionChunk picks the Image subclass when the chunk has an
 * image reference. Prefixing the outline changes the text in place, so running it twice on one
 * chunk adds the headings twice.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks;

import com.daltetra.dip.docextraction.Content;
import com.daltetra.dip.docextraction.StructuredContentDTO;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.chunks.TextFirstExtractionChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocumentPageRange;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedMetadata;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.MultimodalContent;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.SourceFile;
import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class RuleChunk {

    /**
     * This one Gson is built once and shared by every toJson call here. Gson instances are
     * thread-safe, so concurrent calls can share it.
     */
    private static final Gson STRUCTURED_CONTENT_GSON = JSON.createGsonBuilder().create();

    /**
     * Returns a tree instead of a string so Structured can add its outline property before
     * printing. getAsJsonObject throws if the DTO does not serialise to a JSON object.
     */
    private static JsonObject toStructuredJsonObject(final StructuredContentDTO structuredContent) {
        return STRUCTURED_CONTENT_GSON.toJsonTree(structuredContent).getAsJsonObject();
    }

    public abstract String getTextValue();

    public abstract String toJson();

    /**
     * Subclasses here return text or image content, while the VLM document chunk returns null.
     */
    public abstract @Nullable MultimodalContent getMultimodalValue();

    /**
     * Builds metadata naming the given document's managed folder and file path, plus whatever page
     * or outline data the chunk holds.
     */
    public abstract ExtractedMetadata getGeneratedMetadata(InputRefs.ManagedFolderDocumentRef sourceDocument);

    public static class Raw extends RuleChunk {

        public String text;
        public Content parentStructure;
        public Content.PageRange pageRange;

        public Raw() {}

        /**
         * Copies references only, so the structure and page range objects are shared with the
         * source chunk.
         */
        public Raw(TextFirstExtractionChunk chunk) {
            this.text = chunk.fullContent;
            this.parentStructure = chunk.parentStructure;
            this.pageRange = chunk.pageRange;
        }

        public static Raw buildFromExtractionChunk(TextFirstExtractionChunk chunk) {
            return new Raw(chunk);
        }

        @Override
        public String getTextValue() {
            return text;
        }

        @Override
        public String toJson() {
            // A chunk with no parent structure gives the empty string rather than a JSON object,
            // so callers must accept output that is not JSON.
            if (parentStructure != null) {
                final JsonObject obj = toStructuredJsonObject(parentStructure.toDTO(true));
                return obj.toString();
            } else {
                return "";
            }
        }

        @Override
        public MultimodalContent.Text getMultimodalValue() {
            return new MultimodalContent.Text(getTextValue());
        }

        @Override
        public ExtractedMetadata getGeneratedMetadata(final InputRefs.ManagedFolderDocumentRef sourceDocument) {
            final SourceFile sourceFileMetadata = new SourceFile(sourceDocument.managedFolderRef, sourceDocument.filePath);
            final ExtractedMetadata metadata = new ExtractedMetadata();
            metadata.sourceFile = sourceFileMetadata;
            // The page range is set only when both ends are known; if either end is null,
            // metadata.pageRange stays unset.
            if (pageRange != null && pageRange.start != null && pageRange.end != null) {
                metadata.pageRange = new DocumentPageRange(pageRange.start, pageRange.end);
            }
            return metadata;
        }
    }

    public static class Structured extends RuleChunk {

        public String text;
        public List<String> outline;
        public Content parentStructure;
        public Content.PageRange pageRange;

        public Structured() {}

        public Structured(TextFirstExtractionChunk chunk) {
            this.text = chunk.fullContent;
            this.outline = chunk.outline;
            this.parentStructure = chunk.parentStructure;
            this.pageRange = chunk.pageRange;
        }

        public static Structured buildFromExtractionChunk(TextFirstExtractionChunk chunk) {
            // The image reference decides the subclass. Chunks that have one become Image, so
            // getMultimodalValue can return the picture instead of the text.
            if(chunk.imageRef != null) {
                return new Image(chunk);
            } else {
                return new Structured(chunk);
            }
        }

        @Override
        public String getTextValue() {
            return text;
        }

        @Override
        public String toJson() {
            if (parentStructure != null) {
                final JsonObject obj = toStructuredJsonObject(parentStructure.toDTO(true));
                // Drops the last outline level and keeps the levels above it. For example, ["# A",
                // "## B", "### C"] gives ["# A", "## B"], and an outline with one or no entries
                // gives an empty array.
                final List<String> parentOutline = (outline != null && outline.size() > 1) ?
                    outline.subList(0, outline.size() - 1) : new ArrayList<>();
                obj.add("outline", JSON.toJsonArray(parentOutline));
                return obj.toString();
            } else {
                return "";
            }
        }

        @Override
        public MultimodalContent getMultimodalValue() {
            return new MultimodalContent.Text(getTextValue());
        }

        @Override
        public ExtractedMetadata getGeneratedMetadata(final InputRefs.ManagedFolderDocumentRef sourceDocument) {
            final SourceFile sourceFileMetadata = new SourceFile(sourceDocument.managedFolderRef, sourceDocument.filePath);
            final ExtractedMetadata metadata = new ExtractedMetadata();
            metadata.sourceFile = sourceFileMetadata;
            if (outline != null) {
                // Cleans each level by stripping '#' from both ends, then trailing '=', then
                // trailing '-', then trimming. For example, "## Intro ##" becomes "Intro". The
                // order matters: "Title -=" becomes "Title", but "Title =-" becomes "Title =".
                metadata.sectionOutline = outline.stream().map(s -> StringUtils.stripEnd(StringUtils.stripEnd(StringUtils.strip(s, "#"), "="), "-").trim()).toList();
            }
            if (pageRange != null && pageRange.start != null && pageRange.end != null) {
                metadata.pageRange = new DocumentPageRange(pageRange.start, pageRange.end);
            }
            return metadata;
        }

        /**
         * With the flag false, only the last outline level is put in front of the text; with it
         * true, every level is, each on its own line. For outline ["# A", "## B"] and text "body",
         * this gives "## B\nbody" or "# A\n## B\nbody". Blank text is replaced by nothing, and a
         * null or empty outline leaves the text unchanged.
         */
        public void prependOutlineToText(final boolean prependFullOutlineToEachChunksPriorSplitting) {
            if (outline != null && !outline.isEmpty()) {
                final StringBuilder builder = new StringBuilder();
                if (!prependFullOutlineToEachChunksPriorSplitting) {
                    builder.append(outline.get(outline.size() - 1)).append("\n");
                } else {
                    outline.forEach(level -> builder.append(level).append("\n"));
                }
                this.text = builder.append(StringUtils.isNotBlank(this.text) ? this.text : "").toString();
            }
        }

        public static List<Structured> skipEmptySectionsAndPrependOutlineIfNeeded(final List<Structured> chunks, final boolean prependFullOutline) {
            // Blank chunks are dropped only when the full outline is prepended. Otherwise they are
            // kept, and their text becomes just the last outline level.
            final boolean keepEmptySections = !prependFullOutline;
            // Stream.toList returns an unmodifiable list. The chunks in it are the caller's own
            // objects, and they are changed in place.
            final List<Structured> filteredChunks = chunks.stream().filter(chunk -> keepEmptySections || StringUtils.isNotBlank(chunk.getTextValue())).toList();
            filteredChunks.forEach(chunk -> chunk.prependOutlineToText(prependFullOutline));
            return filteredChunks;
        }

        public static class Image extends Structured {
            public String caption;
            public InputRefs.SingleImageRef imageRef;

            public Image() {}

            public Image(TextFirstExtractionChunk chunk) {
                super(chunk);
                caption = chunk.caption;
                imageRef = chunk.imageRef;
            }

            @Override
            public MultimodalContent getMultimodalValue() {
                // Only a managed-folder image reference with a non-blank path yields image
                // content. Any other reference type, or a blank path, falls back to the inherited
                // text value.
                if (imageRef != null
                    && imageRef instanceof InputRefs.SingleManagedFolderImageRef mfRef
                    && !StringUtils.isBlank(mfRef.path)) {
                    // A non-empty caption is paired with the single image path; a null or empty
                    // caption gives a plain image.
                    if (caption != null && !caption.isEmpty()) {
                        return new MultimodalContent.CaptionedImage(caption, Collections.singletonList(mfRef.path));
                    } else {
                        return new MultimodalContent.Image(Collections.singletonList(mfRef.path));
                    }
                } else {
                    return super.getMultimodalValue();
                }
            }


        }
    }
}
