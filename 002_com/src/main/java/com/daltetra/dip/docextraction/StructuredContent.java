/*
 * Models extracted document content as a tree of typed nodes (document, section, slide, text,
 * image and table), where the PolyJSON mapping ties each type string to its subclass for
 * polymorphic JSON. Every node holds page information and an optional child list; subclasses
 * supply their own fields through equalsFields, toText and cloneWithoutChildren, which the base
 * class combines into equality, hashing, deep copies and shallow partial copies. toDTO walks the
 * tree recursively, turning each node into its StructuredContentDTO counterpart, with a flag that
 * changes how image references and page lists are exported.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Each type string here matches the value its mapped subclass returns from getType, which toDTO
 * also switches on.
 */
@PolyJSON({
        @Mapping(type = "document", value = StructuredContent.Document.class),
        @Mapping(type = "section", value = StructuredContent.Section.class),
        @Mapping(type = "slide", value = StructuredContent.Slide.class),
        @Mapping(type = "text", value = StructuredContent.Text.class),
        @Mapping(type = "image", value = StructuredContent.Image.class),
        @Mapping(type = "table", value = StructuredContent.Table.class)
})
public abstract class StructuredContent {
    // Returns a fixed tag per subclass; hashCode includes it and toDTO selects the DTO kind by it.
    abstract public String getType();

    /** Pages that contain this content. */
    public List<Integer> pages;

    /** Range of pages covered by this content */
    public PageRange pageRange;

    /** Child elements */
    public List<StructuredContent> content;

    // This field takes no part in equals, hashCode, deepCopy or any clone, so copies never carry
    // it.
    public StructuredContent collapsedSubTree;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        StructuredContent other = (StructuredContent) obj;
        // Equality requires the same runtime class, element-by-element equal child lists
        // (recursing through each child's equals), equal page data, and the subclass fields
        // checked by equalsFields.
        return Objects.equals(content, other.content)
                && Objects.equals(pages, other.pages)
                && Objects.equals(pageRange, other.pageRange)
                && equalsFields(other);
    }

    // Copies this node through cloneWithoutChildren and recurses into each child, giving a tree of
    // new nodes and lists; values a clone shares by reference, such as an image's imageRef, stay
    // shared.
    protected StructuredContent deepCopy() {
        StructuredContent copy = cloneWithoutChildren();

        // A null child list stays null in the copy instead of becoming empty, which keeps the copy
        // equal to the original, since Objects.equals treats null and an empty list as different.
        if (this.content != null) {
            copy.content = new ArrayList<>();
            for (StructuredContent child : this.content) {
                copy.content.add(child.deepCopy());
            }
        }

        return copy;
    }

    @Override
    public int hashCode() {
        // Including getType separates node kinds that share page data. Children are folded in
        // order: with base hash h and children a then b the result is 31*(31*h + a.hashCode()) +
        // b.hashCode(), so reordering children changes the hash.
        int hash = Objects.hash(getType(), pages, pageRange);
        if (content != null) {
            for (StructuredContent child : content) {
                hash = 31 * hash + Objects.hashCode(child);
            }
        }
        return hash;
    }

    // Compares only subclass fields; implementations still check the other object with instanceof,
    // after equals has already matched the runtime class.
    protected abstract boolean equalsFields(StructuredContent other);

    /**
     * Should return the concatenated text contained in this element.
     */
    protected abstract @NotNull String toText();

    // Should create a clone of this element without its children
    protected abstract StructuredContent cloneWithoutChildren();

    // Gives the target its own PageRange object and its own pages list, so later changes to the
    // target, such as mergeWith, leave the source unchanged; null fields stay null on the target.
    private static void copyPageFields(StructuredContent from, StructuredContent to) {
        if (from.pageRange != null) {
            to.pageRange = new PageRange();
            to.pageRange.start = from.pageRange.start;
            to.pageRange.end = from.pageRange.end;
        }
        if (from.pages != null) {
            to.pages = new ArrayList<>(from.pages);
        }
    }

    /**
     * Returns a copy containing:
     * <ul>
     * <li> The current node with all its fields
     * <li> All the child nodes that are not sections
     * </ul>
     */
    public StructuredContent copyWithImmediateNonSectionChildren() {
        StructuredContent copy = cloneWithoutChildren();
        // With no children the clone is returned with content left null, since
        // cloneWithoutChildren attaches no child list.
        if (content == null || content.isEmpty()) {
            return copy;
        }
        copy.content = new ArrayList<>();
        for (StructuredContent child : content) {
            // Slide and Document extend Section, so they are dropped here too; kept children are
            // cloned without their own children, so no grandchildren are copied.
            if (!(child instanceof Section)) {
                // Copy only the immediate children if they are not sections
                copy.content.add(child.cloneWithoutChildren());
            }
        }
        return copy;
    }

    // The child list is created on the first add, so a node that never gets a child keeps content
    // null.
    public void addChild(StructuredContent child) {
        if (content == null) {
            content = new ArrayList<>();
        }
        content.add(child);
    }

    // Either bound may be null; mergeWith treats a null bound as absent rather than as a limit.
    public static class PageRange {
        public Integer start;
        public Integer end;

        public PageRange() {}

        public PageRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Widens this range to cover both: merging 2-4 into 3-5 gives 2-5. A null bound on one
         * side takes the other side's value, and a null argument changes nothing.
         */
        public void mergeWith(PageRange other) {
            if (other == null) {
                return;
            }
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
            if (this == o)
                return true;
            // instanceof rather than a class match means a PageRange subclass instance with the
            // same bounds also compares equal.
            if (!(o instanceof PageRange))
                return false;
            PageRange otherPageRange = (PageRange) o;
            return Objects.equals(start, otherPageRange.start) && Objects.equals(end, otherPageRange.end);
        }

        @Override
        public int hashCode() {
            return Objects.hash(start, end);
        }
    }

    public static class Section extends StructuredContent {
        @Override
        public String getType() {
            return "section";
        }

        /** 0 is the root node of the document */
        public Integer level;
        public String title;

        public Section() {}

        public Section(Integer level, String title) {
            this.level = level;
            this.title = title;
        }

        @Override
        protected boolean equalsFields(StructuredContent other) {
            if (!(other instanceof Section otherSection))
                return false;
            return Objects.equals(otherSection.title, title)
                    && Objects.equals(otherSection.level, level);
        }

        /**
         * Adds level and title to the base hash, the same fields equalsFields compares, so equal
         * sections hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), level, title);
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        /**
         * A section's text is its title, or an empty string when the title is null, to keep the
         * NotNull contract.
         */
        @Override
        protected @NotNull String toText() {
            return title == null ? "" : title;
        }

        @Override
        protected StructuredContent cloneWithoutChildren() {
            Section section = new Section(level, title);
            copyPageFields(this, section);
            return section;
        }
    }

    // Inherits Section's fields, hashCode and equals; it differs only in its type tag, the class
    // required by equalsFields, and the class of its clone.
    public static class Slide extends Section {

        @Override
        public String getType() {
            return "slide";
        }

        public Slide() {}

        public Slide(Integer level, String title) {
            this.level = level;
            this.title = title;
        }

        @Override
        protected boolean equalsFields(StructuredContent other) {
            if (!(other instanceof Slide otherSlide))
                return false;
            return Objects.equals(otherSlide.title, title)
                    && Objects.equals(otherSlide.level, level);
        }

        @Override
        protected StructuredContent cloneWithoutChildren() {
            Slide slide = new Slide(level, title);
            copyPageFields(this, slide);
            return slide;
        }
    }


    // Root node whose constructor sets level to 0; cloneWithoutChildren copies level after
    // construction, so a changed level survives cloning.
    public static class Document extends Section {
        @Override
        public String getType() {
            return "document";
        }

        public Document() {
            this.level = 0;
        }

        @Override
        protected boolean equalsFields(StructuredContent other) {
            if (!(other instanceof Document otherDocument))
                return false;
            return Objects.equals(otherDocument.level, level)
                    && Objects.equals(otherDocument.title, title);
        }

        @Override
        protected StructuredContent cloneWithoutChildren() {
            Document document = new Document();
            document.level = level;
            document.title = title;
            copyPageFields(this, document);
            return document;
        }
    }

    public static class Image extends StructuredContent {
        @Override
        public String getType() {
            return "image";
        }

        /**
         * Neither equalsFields nor hashCode looks at imageRef, and cloneWithoutChildren passes the
         * same reference object to the clone.
         */
        public InputRefs.SingleImageRef imageRef;
        public String mimeType;
        public String description;
        public Integer resolution;
        public Long height;
        public Long width;
        public String caption;
        /**
         * classificationData is left out of equalsFields, hashCode and cloneWithoutChildren, so it
         * never affects equality and clones do not carry it.
         */
        public ImageClassificationData classificationData;

        public static class ImageClassificationData {
            public String className;
            /**
             * A primitive double, so an unset confidence reads as 0.0.
             */
            public double confidence;
        }

        @Override
        protected boolean equalsFields(StructuredContent other) {
            if (!(other instanceof Image otherImage))
                return false;
            return Objects.equals(otherImage.mimeType, mimeType)
                    && Objects.equals(otherImage.description, description)
                    && Objects.equals(otherImage.resolution, resolution)
                    && Objects.equals(otherImage.height, height)
                    && Objects.equals(otherImage.width, width)
                    && Objects.equals(otherImage.caption, caption);
        }

        @Override
        public @NotNull String toText() {
            return description == null ? "" : description;
        }

        @Override
        protected StructuredContent cloneWithoutChildren() {
            Image image = new Image();
            image.imageRef = imageRef;
            image.mimeType = mimeType;
            image.description = description;
            image.resolution = resolution;
            image.height = height;
            image.width = width;
            image.caption = caption;
            copyPageFields(this, image);
            return image;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(),
                    mimeType,
                    description,
                    resolution,
                    height,
                    width,
                    caption);
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
    }

    // Leaf node for running text; its text field is its whole toText result and its only subclass
    // field in equality and hashing.
    public static class Text extends StructuredContent {
        @Override
        public String getType() {
            return "text";
        }

        public String text;

        public Text() {}

        public Text(String text) {
            this.text = text;
        }

        @Override
        public @NotNull String toText() {
            return text == null ? "" : text;
        }

        @Override
        public StructuredContent cloneWithoutChildren() {
            // The clone shares the immutable String and gets its own page fields through
            // copyPageFields.
            Text clone = new Text(text);
            copyPageFields(this, clone);
            return clone;
        }

        @Override
        protected boolean equalsFields(StructuredContent other) {
            if (!(other instanceof Text otherText))
                return false;
            return Objects.equals(otherText.text, text);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), text);
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
    }

    // Holds the table only as text, which toText returns and equalsFields and hashCode compare.
    public static class Table extends StructuredContent {
        @Override
        public String getType() {
            return "table";
        }

        public String text;

        @Override
        public @NotNull String toText() {
            return text == null ? "" : text;
        }

        @Override
        public StructuredContent cloneWithoutChildren() {
            Table table = new Table();
            table.text = text;
            copyPageFields(this, table);
            return table;
        }

        @Override
        protected boolean equalsFields(StructuredContent other) {
            if (!(other instanceof Table otherTable))
                return false;
            return Objects.equals(otherTable.text, text);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), text);
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
    }

    public StructuredContentDTO toDTO(boolean forExtractContentRecipe) {
        StructuredContentDTO dto;
        // The switch keys on getType rather than on class, so Slide and Document, though both are
        // Sections, get their own DTO kinds; section and slide DTOs take toText, meaning the title
        // or an empty string.
        switch (getType()) {
            case "document": {
                // The document DTO is built with no level or title from this node.
                dto = new StructuredContentDTO.Document();
                break;
            }
            case "section": {
                dto = new StructuredContentDTO.Section(((Section) this).level, toText());
                break;
            }
            case "slide": {
                dto = new StructuredContentDTO.Slide(((Slide) this).level, toText());
                break;
            }
            case "text": {
                dto = new StructuredContentDTO.Text(toText());
                break;
            }
            case "table": {
                dto = new StructuredContentDTO.Table(toText());
                break;
            }
            case "image": {
                Image image = (Image) this;
                dto = new StructuredContentDTO.Image(
                        image.mimeType,
                        image.description,
                        image.resolution,
                        image.height,
                        image.width,
                        image.caption
                );
                // For the extract-content recipe only an image stored in a managed folder is
                // exported, as its path in the image field; other reference kinds leave image
                // unset. Otherwise the whole imageRef is passed through unchanged.
                if (forExtractContentRecipe) {
                    if (image.imageRef instanceof InputRefs.SingleManagedFolderImageRef ref) {
                        ((StructuredContentDTO.Image) dto).image = ref.path;
                    }
                } else {
                    ((StructuredContentDTO.Image) dto).imageRef = image.imageRef;
                }
                break;
            }
            default:
                // Reached only by a node whose getType returns a tag not listed in this switch.
                throw new IllegalArgumentException("Unknown StructuredContent type: " + getClass().getName());
        }
        // pageRange is shared by reference with the DTO rather than copied; pages are omitted for
        // the recipe export.
        dto.pageRange = pageRange;
        if (!forExtractContentRecipe) {
            dto.pages = pages;
        }
        // A null child list stays null in the DTO; children are converted with the same flag as
        // their parent.
        if (content != null) {
            dto.content = new ArrayList<>();
            // Stream.toList returns an unmodifiable list, so dto.content cannot be added to
            // afterwards.
            dto.content = content.stream()
                    .map(c -> c.toDTO(forExtractContentRecipe))
                    .toList();
        }

        return dto;
    }
}
