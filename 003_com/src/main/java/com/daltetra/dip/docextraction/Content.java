/*
 * Models extracted document content as a tree of polymorphic nodes (document, section, slide,
 * text, image, table) that can be serialized by a type tag, compared by value and copied. Sections
 * can first collapse sub-sections deeper than a maximum depth into single text nodes, keeping a
 * deep snapshot of the collapsing section in collapsedSubTree. The tree is then flattened into
 * TextFirstExtractionChunk items: within each section, runs of non-section children merge into one
 * text chunk labelled with the outline of enclosing titles, and sub-sections recurse. Call
 * flattenContentDeeperThanMaxSectionDepth before flattening if snapshots are wanted, because
 * flattening reads collapsedSubTree. toDTO turns the tree into StructuredContentDTO objects.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.chunks.TextFirstExtractionChunk;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Each type string here matches what the mapped subclass returns from getType, which toDTO and the
 * flattening code also test against.
 */
@PolyJSON({
	@Mapping(type = "document", value = Content.Document.class),
	@Mapping(type = "section", value = Content.Section.class),
	@Mapping(type = "slide"  , value = Content.Slide.class),
	@Mapping(type = "text"   , value = Content.Text.class),
	@Mapping(type = "image"  , value = Content.Image.class),
	@Mapping(type = "table"  , value = Content.Table.class),
})
public abstract class Content {
    // Copied by copyPageFields and compared in equals and hashCode; nothing else here reads it.
    public List<Integer> pages;
    // Child nodes in document order; null means no children, and addChild creates the list on
    // first use.
    public List<Content> content;
    // May be null, or non-null with null bounds; merged runs and flattened sections widen it via
    // PageRange.mergeWith.
    public PageRange pageRange;
    // Set only by Section.flattenContentDeeperThanMaxSectionDepth on the section whose level
    // equals the maximum depth; it is left out of equals, hashCode and all copies.
    public Content collapsedSubTree;

    // Walks the children in order and groups each run of non-section items into one new Text whose
    // page range covers the run; Section items, and Image items when the flag is set, end a run
    // and pass through unchanged. Example: [Text "a", Text "b\n", Section S, Table "t"] gives
    // [Text "a\nb\n", S, Text "t"]. With the flag off, images join the run as their description
    // text.
    protected static List<Content> mergeNonSectionItems(List<Content> content, boolean useSeparatedChunksForImages) {
        List<Content> res = new ArrayList<>();
        List<String> textToMerge = new ArrayList<>();
        // A run with no page ranges still yields a non-null PageRange whose start and end stay
        // null.
        PageRange currentPageRange = new PageRange();
        for (Content item : content) {
            if (item instanceof Section || (useSeparatedChunksForImages && item instanceof Image)) {
                if (!textToMerge.isEmpty()) {
                    Text text = new Text(String.join("", textToMerge));
                    text.pageRange = currentPageRange;
                    // A fresh range is needed because the previous object now belongs to the
                    // emitted Text, and merging the next run into it would change that Text.
                    currentPageRange = new PageRange();
                    res.add(text);
                    textToMerge.clear();
                }
                res.add(item);
            } else {
                if (item.pageRange != null) {
                    currentPageRange.mergeWith(item.pageRange);
                }
                // A newline is put in front only when the previous piece does not already end with
                // one, so pieces are never glued onto the same line and no blank line is doubled.
                if (!textToMerge.isEmpty() && !textToMerge.get(textToMerge.size() - 1).endsWith("\n")) {
                    textToMerge.add("\n" + item.toText());
                } else {
                    textToMerge.add(item.toText());
                }
            }
        }
        // Flushes the final run, which no section or image closed.
        if (!textToMerge.isEmpty()) {
            Text text = new Text(String.join("", textToMerge));
            text.pageRange = currentPageRange;
            res.add(text);
        }
        return res;
    }

    // Builds a new PageRange and a new pages list rather than sharing them, because mergeWith and
    // Section.flattenToText mutate ranges in place.
    private static void copyPageFields(Content from, Content to) {
        if (from.pageRange != null) {
            to.pageRange = new PageRange();
            to.pageRange.start = from.pageRange.start;
            to.pageRange.end = from.pageRange.end;
        }
        if (from.pages != null) {
            to.pages = new ArrayList<>(from.pages);
        }
    }

    // Leaf version: appends the text and a newline unless the text is blank, so empty leaves add
    // nothing, and returns this node's own range, which may be null.
    protected PageRange flattenToText(StringBuilder content) {
        if (StringUtils.isNotBlank(toText())) {
            content.append(toText()).append("\n");
        }
        return pageRange;
    }

    // Leaves have no sub-sections to collapse; Section overrides this.
    public void flattenContentDeeperThanMaxSectionDepth(int maxSectionDepth) {
        // nothing to do
    }

    // Leaf version, reached when flattening starts at a non-section node: one chunk with the
    // node's text, the given outline and no subtree. Image overrides it.
    protected List<TextFirstExtractionChunk> flattenTreeAndMergeContinuousSectionContent(List<String> outline, boolean useSeparatedChunksForImages) {
        return Collections.singletonList(TextFirstExtractionChunk.build(toText(), outline, null, pageRange));
    }

    // Public entry point; the outline starts empty and grows with each section title on the way
    // down.
    public List<TextFirstExtractionChunk> flattenTreeAndMergeContinuousSectionContent(boolean useSeparatedChunksForImages) {
        return flattenTreeAndMergeContinuousSectionContent(Collections.emptyList(), useSeparatedChunksForImages);
    }

    public abstract String getType();

    // Equal only for the same runtime class with equal children lists, pages and page range, plus
    // subclass fields via equalsFields; collapsedSubTree is not compared.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Content else_ = (Content) o;
        return Objects.equals(this.content, else_.content) &&
                Objects.equals(this.pages, else_.pages) &&
                Objects.equals(this.pageRange, else_.pageRange) &&
                equalsFields(else_);
    }

    // Rebuilds the whole subtree by cloning each node without children and then copying the
    // children recursively; collapsedSubTree is not carried over.
    protected Content deepCopy() {
        Content copy = cloneWithoutChildren();
        if (content != null) {
            copy.content = new ArrayList<>();
            for (Content child : content) {
                copy.content.add(child.deepCopy());
            }
        }
        return copy;
    }

    @Override
    public int hashCode() {
        // Uses getType instead of the class, which stays consistent with equals because equal
        // objects share a class and so a type.
        int result = Objects.hash(getType(), pages, pageRange);
        if (content != null) {
            // Folds each child in with the factor 31, so child order changes the hash just as it
            // changes list equality.
            for (Content child : content) {
                result = 31 * result + Objects.hashCode(child);
            }
        }
        return result;
    }

    protected abstract boolean equalsFields(Content else_);

    protected abstract @NonNull String toText();

    protected abstract Content cloneWithoutChildren();

    // One-level copy used as chunk context: sub-section children are dropped and every other child
    // is cloned without its own children. Example: [Text, Section, Image] gives a copy holding
    // [Text clone, Image clone]. A node with a null or empty list gets a copy whose content is
    // null.
    public Content copyWithImmediateNonSectionChildren() {
        Content copy = cloneWithoutChildren();
        if (content == null || content.isEmpty()) {
            return copy;
        }
        copy.content = new ArrayList<>();
        for (Content child : content) {
            if (!(child instanceof Section)) {
                copy.content.add(child.cloneWithoutChildren());
            }
        }
        return copy;
    }

    public void addChild(Content child) {
        if (this.content == null) {
            this.content = new ArrayList<>();
        }
        this.content.add(child);
    }

    // Dispatches on the getType string, so any subclass whose type is not listed here throws
    // IllegalArgumentException. Section and Slide carry their title as text, and Document carries
    // neither title nor level.
    public StructuredContentDTO toDTO(boolean forExtractContentRecipe) {
        StructuredContentDTO res;
        switch (getType()) {
            case "document":
                res = new StructuredContentDTO.Document();
                break;
            case "section":
                res = new StructuredContentDTO.Section(((Section)this).level, toText());
                break;
            case "slide":
                res = new StructuredContentDTO.Slide(((Slide)this).level, toText());
                break;
            case "text":
                res = new StructuredContentDTO.Text(toText());
                break;
            case "table":
                res = new StructuredContentDTO.Table((Table) this);
                break;
            case "image":
                Image thisImage = (Image) this;
                res = new StructuredContentDTO.Image(
                        thisImage.mimeType,
                        thisImage.description,
                        thisImage.resolution,
                        thisImage.height,
                        thisImage.width,
                        thisImage.caption
                );
                // In recipe mode only a managed-folder image reference is turned into its path;
                // any other reference kind leaves both image and imageRef unset.
                if (forExtractContentRecipe) {
                    if (thisImage.imageRef instanceof InputRefs.SingleManagedFolderImageRef) {
                        ((StructuredContentDTO.Image) res).image = ((InputRefs.SingleManagedFolderImageRef) thisImage.imageRef).path;
                    }
                } else {
                    ((StructuredContentDTO.Image) res).imageRef = thisImage.imageRef;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown StructuredContent type: " + this.getClass().getName());
        }
        // The page range object is shared with the DTO, not copied.
        res.pageRange = this.pageRange;
        if (this.content != null) {
            res.content = new ArrayList<>();
            // Children convert recursively in order; Stream.toList yields an unmodifiable list.
            res.content = content.stream().map(c -> c.toDTO(forExtractContentRecipe)).toList();
        }
        return res;
    }

    // Root node: a level-0 Section whose title joins the outline but which never gets the
    // standalone empty chunk that plain sections holding only sub-sections receive.
    public static class Document extends Section {
        public Document() {
            super();
            this.level = 0;
        }

        @Override
        public String getType() {
            return "document";
        }

        @Override
        protected boolean equalsFields(Content else_) {
            if (else_ instanceof Document) {
                Document elseDoc = (Document) else_;
                return Objects.equals(elseDoc.level, this.level) &&
                        Objects.equals(elseDoc.title, this.title);
            }
            return false;
        }

        @Override
        protected Content cloneWithoutChildren() {
            Document copy = new Document();
            copy.level = this.level;
            copy.title = this.title;
            copyPageFields(this, copy);
            return copy;
        }
    }

    // A Section whose title never joins the outline and which never gets the standalone empty
    // chunk; the no-argument constructor leaves level null.
    public static class Slide extends Section {
        public Slide() {
            super();
        }

        public Slide(Integer level, String title) {
            super();
            this.level = level;
            this.title = title;
        }

        @Override
        public String getType() {
            return "slide";
        }

        @Override
        protected boolean equalsFields(Content else_) {
            if (else_ instanceof Slide) {
                Slide elseDoc = (Slide) else_;
                return Objects.equals(elseDoc.title, this.title) &&
                        Objects.equals(elseDoc.level, this.level);
            }
            return false;
        }

        @Override
        protected Content cloneWithoutChildren() {
            Slide copy = new Slide(this.level, this.title);
            copyPageFields(this, copy);
            return copy;
        }
    }

    // Heading node: level is its depth, with Document at 0, and title is both its text and its
    // outline entry.
    public static class Section extends Content {
        public Integer level;
        public String title;

        public Section() {
            super();
        }

        public Section(Integer level, String title) {
            super();
            this.level = level;
            this.title = title;
        }

        @Override
        public String getType() {
            return "section";
        }

        /**
         * Collapses every child section whose level exceeds maxSectionDepth into one Text holding
         * the flattened title and text of that sub-tree, and recurses into all other children;
         * null children are dropped. Example: with depth 2, a level-3 child "B" holding Text "x"
         * becomes Text "B\nx\n".
         */
        @Override
        public void flattenContentDeeperThanMaxSectionDepth(int maxSectionDepth) {
            List<Content> processedContent = new ArrayList<>();
            if (level != null && level == maxSectionDepth) {
                // The snapshot is taken before the loop changes any children, so it keeps the
                // deeper sections in their unflattened form.
                collapsedSubTree = deepCopy();
            }
            if (content == null) {
                return;
            }
            for (Content subItem : content) {
                // Only levels strictly above the maximum are flattened; a child section with a
                // null level is recursed into instead.
                if (subItem instanceof Section subSection && subSection.level != null && subSection.level > maxSectionDepth) {
                    // replace the whole sub-tree of this collapsed section with a text item (i.e: flatten it)
                    StringBuilder sb = new StringBuilder();
                    PageRange pageRange = subItem.flattenToText(sb);
                    Text flattenedText = new Text(sb.toString());
                    flattenedText.pageRange = pageRange;
                    // and replace the whole sub-tree with just that one element
                    processedContent.add(flattenedText);
                } else {
                    if (subItem != null) {
                        // process the sub-tree recursively
                        subItem.flattenContentDeeperThanMaxSectionDepth(maxSectionDepth);
                        processedContent.add(subItem);
                    }
                }
            }
            // Replaces the list instead of editing it, so anyone holding the old list still sees
            // the unflattened children.
            content = processedContent;
        }

        /**
         * Emits one chunk per merged text run and per separated image, each labelled with the
         * outline so far, and recurses into sub-sections with this title appended. Example:
         * Section "A" with [Text "x", Section "B" with [Text "y"]] gives chunks ("x", [A]) and
         * ("y", [A, B]).
         */
        @Override
        protected List<TextFirstExtractionChunk> flattenTreeAndMergeContinuousSectionContent(List<String> outline, boolean useSeparatedChunksForImages) {
            // A copy, so titles added here never leak into sibling sections that share the
            // parent's list.
            List<String> newOutline = new ArrayList<>(outline);
            if (!Objects.equals(getType(), "slide") && title != null) {
                newOutline.add(title);
            }
            if (content != null && !content.isEmpty()) {
                ArrayList<TextFirstExtractionChunk> res = new ArrayList<>();
                List<Content> mainContent = mergeNonSectionItems(content, useSeparatedChunksForImages);
                // A plain section that holds only sub-sections would otherwise yield no chunk of
                // its own, so it gets one with empty text to keep its place in the outline.
                if (!Objects.equals(getType(), "document") &&
                        !Objects.equals(getType(), "slide") &&
                        mainContent.stream().allMatch(c -> c instanceof Section)) {
                    // a section holding only subsections still gets its own chunk
                    res.add(TextFirstExtractionChunk.build("", newOutline, copyWithImmediateNonSectionChildren(), pageRange));
                }
                for (Content subDoc : mainContent) {
                    if (subDoc instanceof Text) {
                        Text textItem = (Text) subDoc;
                        // The collapsed snapshot replaces the shallow copy only for text chunks;
                        // image chunks always get the shallow copy.
                        if (collapsedSubTree != null) {
                            res.add(TextFirstExtractionChunk.build((textItem).toText(), newOutline, collapsedSubTree, textItem.pageRange));
                        } else {
                            res.add(TextFirstExtractionChunk.build(textItem.toText(), newOutline, copyWithImmediateNonSectionChildren(), textItem.pageRange));
                        }
                    } else if (subDoc instanceof Image) {
                        // Images reach this branch only when useSeparatedChunksForImages is set;
                        // otherwise they were merged into text runs.
                        Image imageItem = (Image) subDoc;
                        res.add(TextFirstExtractionChunk.buildForImage(
                                imageItem.toText(),
                                newOutline,
                                copyWithImmediateNonSectionChildren(),
                                imageItem.pageRange,
                                imageItem.caption,
                                imageItem.imageRef));
                    }

                    // Tables never reach this loop by themselves, because the merge step turns
                    // them into text, so only Text, Image and Section items are seen.
                    if (subDoc instanceof Section) {
                        // Recursively process subsections
                        Section sectionItem = (Section) subDoc;
                        res.addAll(sectionItem.flattenTreeAndMergeContinuousSectionContent(newOutline, useSeparatedChunksForImages));
                    }
                }
                return res;
            } else {
                // empty section, check if it has a title
                if (StringUtils.isNotBlank(this.title)) {
                    // A titled but empty section still yields one empty-text chunk so its heading
                    // appears in the output; an untitled one yields nothing.
                    return Collections.singletonList(TextFirstExtractionChunk.build("", newOutline, cloneWithoutChildren(), pageRange));
                } else {
                    return Collections.emptyList();
                }
            }
        }

        @Override
        protected Content cloneWithoutChildren() {
            Section copy = new Section(this.level, this.title);
            copyPageFields(this, copy);
            return copy;
        }

        @Override
        protected @NonNull String toText() {
            return title == null ? "" : title;
        }

        @Override
        protected boolean equalsFields(Content else_) {
            if (else_ instanceof Section) {
                Section elseDoc = (Section) else_;
                return Objects.equals(elseDoc.title, this.title) &&
                        Objects.equals(elseDoc.level, this.level);
            }
            return false;
        }

        /**
         * Adds level and title to the base hash; equals defers to the base, which compares them
         * through equalsFields.
         */
        @Override
        public int hashCode() {
            return Objects.hash(
                    super.hashCode(),
                    level,
                    title
            );
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        /**
         * Unlike the leaf version this always writes a title line, even an empty one, then writes
         * the children in order and widens this section's own pageRange with each child's range,
         * changing the field.
         */
        protected PageRange flattenToText(StringBuilder content) {
            content.append(toText()).append("\n");
            if (this.content != null) {
                for (Content subItem : this.content) {
                    PageRange pageRange = subItem.flattenToText(content);
                    if (this.pageRange == null) {
                        this.pageRange = pageRange;
                    } else {
                        this.pageRange.mergeWith(pageRange);
                    }
                }
            }
            return pageRange;
        }
    }

    // Plain text leaf; a null text counts as "" in toText.
    public static class Text extends Content {
        public String text;

        public Text() {
        }

        public Text(String text) {
            super();
            this.text = text;
        }

        @Override
        public String getType() {
            return "text";
        }

        @Override
        public @NonNull String toText() {
            return text == null ? "" : text;
        }

        @Override
        public Content cloneWithoutChildren() {
            Content copy = new Text(this.text);
            copyPageFields(this, copy);
            return copy;
        }

        @Override
        protected boolean equalsFields(Content else_) {
            if (else_ instanceof Text) {
                Text elseDoc = (Text) else_;
                return Objects.equals(elseDoc.text, this.text);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    super.hashCode(),
                    text
            );
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }
    }

    public static class Image extends Content {
        /**
         * Not part of equals or hashCode; cloneWithoutChildren copies the reference, so clones
         * share it.
         */
        public InputRefs.SingleImageRef imageRef;
        public String mimeType;
        public String description;
        public Integer resolution;
        public Long height;
        public Long width;
        public String caption;
        /**
         * Not compared by equals or included in hashCode, and cloneWithoutChildren leaves it null
         * on the copy.
         */
        public ImageClassificationData classificationData;

        public static class ImageClassificationData {
            public String className;
            public double confidence;
        }

        @Override
        public String getType() {
            return "image";
        }

        @Override
        protected boolean equalsFields(Content else_) {
            if (else_ instanceof Image) {
                Image elseDoc = (Image) else_;
                return Objects.equals(elseDoc.mimeType, this.mimeType) &&
                        Objects.equals(elseDoc.description, this.description) &&
                        Objects.equals(elseDoc.resolution, this.resolution) &&
                        Objects.equals(elseDoc.height, this.height) &&
                        Objects.equals(elseDoc.width, this.width) &&
                        Objects.equals(elseDoc.caption, this.caption);
            } else {
                return false;
            }
        }

        /**
         * The description is what becomes the chunk text and the merged text for this image.
         */
        @Override
        public @NonNull String toText() {
            return description == null ? "" : description;
        }

        @Override
        protected Content cloneWithoutChildren() {
            Image copy = new Image();
            copy.imageRef = this.imageRef;
            copy.mimeType = this.mimeType;
            copy.description = this.description;
            copy.resolution = this.resolution;
            copy.height = this.height;
            copy.width = this.width;
            copy.caption = this.caption;
            copyPageFields(this, copy);
            return copy;
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(
                    super.hashCode(),
                    mimeType,
                    description,
                    resolution,
                    height,
                    width,
                    caption
            );
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        /**
         * An image flattened by itself yields one image chunk holding a clone of itself, its
         * caption and its reference.
         */
        @Override
        protected List<TextFirstExtractionChunk> flattenTreeAndMergeContinuousSectionContent(List<String> outline, boolean useSeparatedChunksForImages) {
            return Collections.singletonList(TextFirstExtractionChunk.buildForImage(toText(), outline, cloneWithoutChildren(), pageRange, caption, imageRef));
        }
    }

    // text is the form merged into chunks; tableContent keeps the structured rows, and the JSON
    // names come from the Gson SerializedName annotations.
    public static class Table extends Content {
        public String text;
        @SerializedName("table_id")
        public String tableId;
        @SerializedName("table_content")
        public TableContent tableContent;

        @Override
        public String getType() {
            return "table";
        }

        @Override
        public @NonNull String toText() {
            return text == null ? "" : text;
        }

        /**
         * Copies the headers and each row into new lists, keeping null rows, so changing a clone's
         * cells never changes the original; the cell strings themselves are shared.
         */
        @Override
        public Content cloneWithoutChildren() {
            Table copy = new Table();
            copy.text = this.text;
            copy.tableId = this.tableId;
            if (this.tableContent != null) {
                TableContent tableClone = new TableContent();
                tableClone.headers = this.tableContent.headers == null ? null : new ArrayList<>(this.tableContent.headers);
                if (this.tableContent.values != null) {
                    List<List<String>> valuesClone = new ArrayList<>();
                    for (List<String> row : this.tableContent.values) {
                        valuesClone.add(row == null ? null : new ArrayList<>(row));
                    }
                    tableClone.values = valuesClone;
                }
                tableClone.caption = this.tableContent.caption;
                copy.tableContent = tableClone;
            }
            copyPageFields(this, copy);
            return copy;
        }

        @Override
        protected boolean equalsFields(Content else_) {
            if (else_ instanceof Table) {
                Table elseDoc = (Table) else_;
                return Objects.equals(elseDoc.text, this.text) &&
                        Objects.equals(elseDoc.tableId, this.tableId) &&
                        Objects.equals(elseDoc.tableContent, this.tableContent);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    super.hashCode(),
                    text,
                    tableId,
                    tableContent
            );
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }
    }

    // Inclusive page bounds, either of which may be null when unknown.
    public static class PageRange {
        public Integer start;
        public Integer end;

        public PageRange() {
        }

        public PageRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Widens this range in place to cover both, ignoring null bounds on either side. Example:
         * [3, 5] merged with [1, null] becomes [1, 5]; a null argument changes nothing.
         */
        public void mergeWith(PageRange other) {
                if (other == null) return;
                if (other.start != null) {
                    if (this.start != null) {
                        this.start = Math.min(this.start, other.start);
                    } else {
                        this.start = other.start;
                    }
                }
                if (other.end != null) {
                    if (this.end != null) {
                        this.end = Math.max(this.end, other.end);
                    } else {
                        this.end = other.end;
                    }
                }
            }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PageRange that)) return false;
            return Objects.equals(start, that.start) && Objects.equals(end, that.end);
        }

        @Override
        public int hashCode() {
            return Objects.hash(start, end);
        }
    }

    // Structured table body; its value equality is what Table.equalsFields and Table.hashCode rely
    // on.
    public static class TableContent {
        public List<String> headers;
        public List<List<String>> values;
        public String caption;

        @Override
        public int hashCode() {
            return Objects.hash(headers, values, caption);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TableContent that)) return false;
            return Objects.equals(headers, that.headers) && Objects.equals(values, that.values) && Objects.equals(caption, that.caption);
        }
    }
}
