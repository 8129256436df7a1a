/*
 * Wraps chunks from VLM extraction as rule chunks: one per page (PageChunk), one per group of
 * pages (MultiPagesChunk), or a whole document (DocumentChunk) built from a list of those.
 * PrimitiveChunk.buildFromExtractionChunk shifts each incoming page range by the previous
 * pagination end, then picks the subtype from the chunk's class. Every subtype reports a type tag,
 * which toJson adds to its output. A DocumentChunk's content list is written through
 * PrimitiveChunkAdapter, which tags each element the same way. For primitive chunks, image paths
 * decide whether the content is images or text.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.chunks.VlmExtractionChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocumentPageRange;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedMetadata;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.MultimodalContent;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.SourceFile;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public abstract class VlmRuleChunk extends RuleChunk {


    public abstract static class PrimitiveChunk extends VlmRuleChunk {
        public String text;

        /**
         * Changes the incoming chunk: its page range is shifted by lastPaginationEnd before
         * anything is copied. With pages 1–3 and lastPaginationEnd 10, the range becomes 11–13 on
         * both the source chunk and the result, and a second call on the same chunk would shift it
         * again. Any chunk that is not a VlmExtractionChunk.MultiPagesChunk becomes a PageChunk.
         */
        public static PrimitiveChunk buildFromExtractionChunk(VlmExtractionChunk chunk, int lastPaginationEnd) {
            chunk.pageRange.start = chunk.pageRange.start + lastPaginationEnd;
            chunk.pageRange.end = chunk.pageRange.end + lastPaginationEnd;
            if(chunk instanceof VlmExtractionChunk.MultiPagesChunk) {
                return new MultiPagesChunk(chunk);
            } else {
                return new PageChunk(chunk);
            }
        }

        @Override
        public String getTextValue() {
            return text;
        }

        protected abstract List<String> getImagePaths();

        /**
         * Any image path wins over the text: a null or empty list gives text content, otherwise
         * all paths go into one Image.
         */
        @Override
        public MultimodalContent getMultimodalValue() {
            List<String> imagePaths = getImagePaths();
            if (imagePaths == null || imagePaths.isEmpty()) {
                return new MultimodalContent.Text(getTextValue());
            } else {
                return new MultimodalContent.Image(imagePaths);
            }
        }

        /**
         * Serialises each list element as its concrete subtype, chosen by its type tag, and adds a
         * type property to it.
         */
        static class PrimitiveChunkAdapter implements JSON.Adapter<List<? extends PrimitiveChunk>> {
            @Override
            public List<? extends PrimitiveChunk> deserialize(JsonElement jsonElement,
                                                              Type type,
                                                              JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                return null;
            }

            @Override
            public JsonElement serialize(List<? extends PrimitiveChunk> primitiveChunks,
                                         Type type,
                                         JsonSerializationContext jsonSerializationContext) {

                final JsonArray serializedChunks = new JsonArray();
                for (PrimitiveChunk primitiveChunk : primitiveChunks) {
                    final String chunkType = primitiveChunk.getType();
                    final JsonObject jsonChunk;
                    // Dispatch is on the tag, not on instanceof. A chunk reporting any tag other
                    // than "page" or "pages" stops the whole serialisation with a
                    // JsonParseException.
                    if ("page".equals(chunkType)) {
                        jsonChunk = JSON.toJsonObject((PageChunk) primitiveChunk);
                    } else if ("pages".equals(chunkType)) {
                        jsonChunk = JSON.toJsonObject((MultiPagesChunk) primitiveChunk);
                    } else {
                        throw new JsonParseException("Unknown Primitive chunk type: " +chunkType);
                    }
                    // The tag is added after serialising, so each array entry records which
                    // subtype produced it.
                    jsonChunk.addProperty("type", chunkType);
                    serializedChunks.add(jsonChunk);
                }
                return serializedChunks;
            }
        }
    }

    public static class PageChunk extends PrimitiveChunk {
        /**
         * The adapter and toJson write this tag, and the adapter uses it to choose the cast.
         */
        protected static final String TYPE = "page";

        public int pageNumber;
        public String image;

        public PageChunk() {}

        PageChunk(final VlmExtractionChunk chunk) {
            // Keeps only the start page and the first image. With no images, image stays null and
            // the chunk falls back to text content.
            this.pageNumber = chunk.pageRange.start;
            this.image = (chunk.images == null || chunk.images.isEmpty()) ? null : chunk.images.get(0);
            this.text = chunk.promptOutput;
        }

        @Override
        protected String getType() {
            return TYPE;
        }

        @Override
        protected List<String> getImagePaths() {
            return image == null ? new ArrayList<>() : List.of(image);
        }

        @Override
        public ExtractedMetadata getGeneratedMetadata(final InputRefs.ManagedFolderDocumentRef sourceDocument) {
            final ExtractedMetadata metadata = new ExtractedMetadata();
            metadata.sourceFile = new SourceFile(sourceDocument.managedFolderRef, sourceDocument.filePath);
            // A single page gives a range whose start and end are both pageNumber.
            metadata.pageRange = new DocumentPageRange(pageNumber, pageNumber);
            return metadata;
        }
    }

    public static class MultiPagesChunk extends PrimitiveChunk {
        protected static final String TYPE = "pages";

        /**
         * DocumentChunk reads this range's end when the chunk is last in its list.
         */
        DocumentPageRange pageRange;
        public List<String> images;

        public MultiPagesChunk() {}

        MultiPagesChunk(final VlmExtractionChunk chunk) {
            // Shares the page range object and the image list with the source chunk rather than
            // copying them.
            this.pageRange = chunk.pageRange;
            this.images = chunk.images;
            this.text = chunk.promptOutput;
        }

        @Override
        protected String getType() {
            return TYPE;
        }

        @Override
        protected List<String> getImagePaths() {
            // Returns the stored list itself when present, so changes made through it reach this
            // chunk.
            return images == null ? new ArrayList<>() : images;
        }

        @Override
        public ExtractedMetadata getGeneratedMetadata(final InputRefs.ManagedFolderDocumentRef sourceDocument) {
            final ExtractedMetadata metadata = new ExtractedMetadata();
            metadata.sourceFile = new SourceFile(sourceDocument.managedFolderRef, sourceDocument.filePath);
            // When built through buildFromExtractionChunk, this range is already shifted by the
            // previous pagination end.
            metadata.pageRange = this.pageRange;
            return metadata;
        }
    }

    public static class DocumentChunk extends VlmRuleChunk {
        protected static final String TYPE = "document";

        DocumentPageRange pageRange;
        /**
         * Serialised through PrimitiveChunkAdapter so that each element carries its own type tag.
         */
        @JsonAdapter(PrimitiveChunk.PrimitiveChunkAdapter.class)
        List<? extends PrimitiveChunk> content;

        public DocumentChunk(List<? extends PrimitiveChunk> primitiveChunks) {
            this.content = primitiveChunks;
            // The range always starts at page 1 and ends at the last chunk's end page, so the list
            // must be in page order. A last PageChunk for page 7 gives 1–7, and a last
            // MultiPagesChunk covering 8–9 gives 1–9. A null or empty list leaves pageRange null.
            if (primitiveChunks != null && !primitiveChunks.isEmpty()) {
                final PrimitiveChunk lastChunk = primitiveChunks.get(primitiveChunks.size() - 1);
                this.pageRange = new DocumentPageRange(1, lastChunk instanceof PageChunk p ? p.pageNumber : ((MultiPagesChunk) lastChunk).pageRange.end);
            }
        }

        public DocumentChunk() {}

        @Override
        public String getTextValue() {
            // Joins each primitive chunk's text with newlines in list order. content must be
            // non-null, which the no-arg constructor does not ensure.
            return content.stream().map(pageChunk -> pageChunk.getTextValue()).collect(Collectors.joining("\n"));
        }

        @Override
        public @Nullable MultimodalContent getMultimodalValue() {
            // Always returns null, so callers must handle a document chunk that has no multimodal
            // value.
            return null;
        }

        @Override
        public ExtractedMetadata getGeneratedMetadata(final InputRefs.ManagedFolderDocumentRef sourceDocument) {
            final ExtractedMetadata metadata = new ExtractedMetadata();
            metadata.sourceFile = new SourceFile(sourceDocument.managedFolderRef, sourceDocument.filePath);
            metadata.pageRange = this.pageRange;
            return metadata;
        }

        @Override
        protected String getType() {
            return TYPE;
        }
    }


    /**
     * Each concrete subclass supplies this tag, and both toJson and PrimitiveChunkAdapter write it
     * as the "type" property.
     */
    protected abstract String getType();

    @Override
    public String toJson() {
        // Serialises this object's fields through the project's JSON helper, then adds the tag so
        // the output shows which subclass produced it.
        final JsonObject asJsonObject = JSON.toJsonObject(this);
        asJsonObject.addProperty("type", getType());
        return asJsonObject.toString();
    }
}
