/*
 * Models extracted document content as a tree of typed nodes, where each node can hold ordered
 * child nodes and may record the pages it covers, both as a page list and as a start/end page
 * range. The base class supplies recursive equality, hashing and deep copy, and these rely on each
 * subclass for its type name, text, field comparison and childless clone. toDTO walks the same
 * tree to build a parallel StructuredContentDTO tree. copyWithImmediateNonSectionChildren builds a
 * one-level view. Copies give each node its own page list and range but share image references.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Each type name here is the same string the matching subclass returns from getType, and toDTO
 * switches on those same strings, so a new kind of node needs an entry in both places.
 */
@PolyJSON({
        @Mapping(type = "document", value = StructuredContent.Document.class),
        @Mapping(type = "section", value = StructuredContent.Section.class),
        @Mapping(type = "text", value = StructuredContent.Text.class),
        @Mapping(type = "image", value = StructuredContent.Image.class),
        @Mapping(type = "table", value = StructuredContent.Table.class)
})
public abstract class StructuredContent {

    public List<Integer> pages;
    // Child nodes in order; null means no children, and equals and deepCopy keep null and an empty
    // list as different states.
    public List<StructuredContent> content;
    public PageRange pageRange;
    public StructuredContent collapsedSubTree;

    public abstract String getType();

    protected abstract String toText();

    protected abstract StructuredContent cloneWithoutChildren(); // copy fields, but not children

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
         * Widens this range so it also covers the other one, and a null bound on either side never
         * narrows anything. Example: this 3..5 merged with 2..null gives 2..5, and a range with a
         * null start merged with 4..6 takes start 4.
         */
        public void mergeWith(PageRange otherPageRange) {
            if (otherPageRange == null) {
                return;
            }
            if (otherPageRange.start != null) {
                if (start != null) {
                    this.start = Math.min(start, otherPageRange.start);
                } else {
                    start = otherPageRange.start;
                }
            }
            if (otherPageRange.end != null) {
                if (end != null) {
                    end = Math.max(end, otherPageRange.end);
                } else {
                    end = otherPageRange.end;
                }
            }
        }

        /**
         * Two ranges are equal when both bounds match, which includes both being null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PageRange)) return false;
            PageRange otherPageRange = (PageRange) o;
            return Objects.equals(start, otherPageRange.start) && Objects.equals(end, otherPageRange.end);
        }

        @Override
        public int hashCode() {
            return Objects.hash(start, end);
        }
    }

    public static class Section extends StructuredContent {
        public Integer level;
        public String title;

        @Override
        public String getType() {
            return "section";
        }

        public Section() {
        }

        public Section(Integer level, String title) {
            this.level = level;
            this.title = title;
        }

        /**
         * The base equals calls this only after checking that the classes match and that children
         * and page fields are equal, so only the Section's own title and level are compared here.
         */
        @Override
        protected boolean equalsFields(StructuredContent otherContent) {
            if (otherContent instanceof Section) {
                Section otherSection = (Section) otherContent;
                return Objects.equals(otherSection.title, title)
                        && Objects.equals(otherSection.level, level);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), level, title);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        protected String toText() {
            return title;
        }

        @Override
        protected StructuredContent cloneWithoutChildren() {
            StructuredContent clone = new Section(level, title);
            copyPageFields(this, clone);
            return clone;
        }
    }

    // Root node of the tree; it reuses the Section title and level fields but reports type
    // document.
    public static class Document extends Section {
        @Override
        public String getType() {
            return "document";
        }

        /**
         * A Section built with the no-argument constructor keeps a null level, but a Document
         * starts at level 0.
         */
        public Document() {
            level = 0;
        }

        @Override
        protected boolean equalsFields(StructuredContent otherContent) {
            if (otherContent instanceof Document) {
                Document otherDocument = (Document) otherContent;
                return Objects.equals(otherDocument.level, level)
                        && Objects.equals(otherDocument.title, title);
            }
            return false;
        }

        /**
         * Delegates to the Section hash, which already folds in level and title on top of the
         * type, pages, range and children.
         */
        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        protected StructuredContent cloneWithoutChildren() {
            Document clone = new Document();
            clone.level = level;
            clone.title = title;
            copyPageFields(this, clone);
            return clone;
        }
    }

    public static class Image extends StructuredContent {

        public InputRefs.SingleImageRef imageRef;

        public String mimeType;
        public String description;
        public Integer resolution;
        public Long height;
        public Long width;
        public String caption;

        @Override
        public String getType() {
            return "image";
        }

        /**
         * imageRef is not compared here, and hashCode leaves it out too, so equality depends only
         * on the metadata fields below.
         */
        @Override
        protected boolean equalsFields(StructuredContent otherContent) {
            if (otherContent instanceof Image) {
                Image otherImage = (Image) otherContent;
                return Objects.equals(otherImage.mimeType, mimeType)
                        && Objects.equals(otherImage.description, description)
                        && Objects.equals(otherImage.resolution, resolution)
                        && Objects.equals(otherImage.height, height)
                        && Objects.equals(otherImage.width, width)
                        && Objects.equals(otherImage.caption, caption);
            }
            return false;
        }

        @Override
        public String toText() {
            return description;
        }

        @Override
        protected StructuredContent cloneWithoutChildren() {
            Image clone = new Image();
            // The clone shares the same imageRef object; only the reference is copied.
            clone.imageRef = imageRef;
            clone.mimeType = mimeType;
            clone.description = description;
            clone.resolution = resolution;
            clone.height = height;
            clone.width = width;
            clone.caption = caption;
            copyPageFields(this, clone);
            return clone;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), mimeType, description, resolution, height, width, caption);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }
    }

    public static class Text extends StructuredContent {
        public String text;

        @Override
        public String getType() {
            return "text";
        }

        public Text() {
        }

        public Text(String text) {
            this.text = text;
        }

        @Override
        public String toText() {
            return text;
        }

        @Override
        public StructuredContent cloneWithoutChildren() {
            StructuredContent clone = new Text(text);
            copyPageFields(this, clone);
            return clone;
        }

        @Override
        protected boolean equalsFields(StructuredContent otherContent) {
            if (otherContent instanceof Text) {
                Text otherText = (Text) otherContent;
                return Objects.equals(otherText.text, text);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), text);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }
    }

    // Holds a table as a single text value; it has only the no-argument constructor, so text is
    // set after construction, as cloneWithoutChildren does.
    public static class Table extends StructuredContent {
        public String text;

        @Override
        public String getType() {
            return "table";
        }

        @Override
        public String toText() {
            return text;
        }

        @Override
        public StructuredContent cloneWithoutChildren() {
            StructuredContent clone = new Table();
            ((Table) clone).text = text;
            copyPageFields(this, clone);
            return clone;
        }

        @Override
        protected boolean equalsFields(StructuredContent otherContent) {
            if (otherContent instanceof Table) {
                Table otherTable = (Table) otherContent;
                return Objects.equals(otherTable.text, text);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), text);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }
    }

    // Requires the exact same runtime class, so a Document never equals a Section even when their
    // fields match; children are compared in order through their own equals, which makes the check
    // recursive over the whole subtree.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StructuredContent that = (StructuredContent) o;
        return Objects.equals(content, that.content) && Objects.equals(pages, that.pages) && Objects.equals(pageRange, that.pageRange) && equalsFields(that);
    }

    protected abstract boolean equalsFields(StructuredContent that);

    // Rebuilds the subtree by cloning each node through cloneWithoutChildren and copying its
    // children recursively, so the result shares no child lists or page lists with the source. A
    // null content stays null, and an empty list becomes a new empty list.
    protected StructuredContent deepCopy() {
        StructuredContent result = cloneWithoutChildren();

        if (content != null) {
            result.content = new ArrayList<>();
            for (StructuredContent child : content) {
                result.content.add(child.deepCopy());
            }
        }
        return result;
    }

    // Combines type, pages and range, then folds in each child hash in order, so reordering
    // children changes the hash. With children a and b and first hash h, the result is 31 * (31 *
    // h + hash(a)) + hash(b). Subclasses mix their own fields on top of this value.
    @Override
    public int hashCode() {
        int result = Objects.hash(getType(), pages, pageRange);

        if (content != null) {
            for (StructuredContent child : content) {
                result = 31 * result + Objects.hashCode(child);
            }
        }
        
        return result;
    }

    // Gives the destination its own PageRange and page list, so a later change to the clone's
    // range or pages, such as mergeWith, does not reach the source. Null fields on the source stay
    // null on the destination.
    private static void copyPageFields(StructuredContent source, StructuredContent dest) {
        if (source.pageRange != null) {
            dest.pageRange = new PageRange();
            dest.pageRange.start = source.pageRange.start;
            dest.pageRange.end = source.pageRange.end;
        }
        if (source.pages != null) {
            dest.pages = new ArrayList<>(source.pages);
        }
    }

    // Copies this node and one level of children, dropping every Section child, which includes
    // Documents because Document extends Section; the kept children lose their own children. When
    // content is null or empty the result has null content, but when every child is a Section the
    // result gets an empty list.
    public StructuredContent copyWithImmediateNonSectionChildren() {
        StructuredContent result = cloneWithoutChildren();

        if (content != null && !content.isEmpty()) {
            result.content = new ArrayList<>();
            for (StructuredContent child : content) {
                if (!(child instanceof Section)) {
                    result.content.add(child.cloneWithoutChildren());
                }
            }
        }
        return result;
    }

    // Creates the child list on first use, so a node built without children can take children
    // without setup.
    public void addChild(StructuredContent child) {
        if (this.content == null) {
            this.content = new ArrayList<>();
        }
        this.content.add(child);
    }

    // Converts this subtree to DTOs by switching on getType; a type string missing from the switch
    // throws IllegalArgumentException. With forExtractContentRecipe set, the page list is dropped
    // and an image carries a managed folder path instead of its reference.
    public StructuredContentDTO toDTO(boolean forExtractContentRecipe) {
        StructuredContentDTO result;
        switch (this.getType()) {
            case "document":
                // The document DTO is built without arguments, so the Document's title and level
                // are not carried over.
                result = new StructuredContentDTO.Document();
                break;
            case "section":
                result = new StructuredContentDTO.Section(((Section) this).level, this.toText());
                break;
            case "text":
                result = new StructuredContentDTO.Text(this.toText());
                break;
            case "table":
                result = new StructuredContentDTO.Table(this.toText());
                break;
            case "image":
                Image image = ((Image) this);
                result = new StructuredContentDTO.Image(image.mimeType, image.description, image.resolution, image.height, image.width, image.caption);
                // Only a managed folder image reference yields a path; for any other kind of
                // reference the DTO image field is left unset.
                if (forExtractContentRecipe) {
                    if (image.imageRef instanceof InputRefs.SingleManagedFolderImageRef) {
                        ((StructuredContentDTO.Image) result).image = ((InputRefs.SingleManagedFolderImageRef) image.imageRef).path;
                    } // else nothing we can do
                } else {
                    ((StructuredContentDTO.Image) result).imageRef = image.imageRef;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown StructuredContent type: " + this.getClass().getName());
        }

        // The DTO is given the same PageRange object; the range is not copied.
        result.pageRange = this.pageRange;
        if (!forExtractContentRecipe) {
            result.pages = this.pages;
        }
        if (this.content != null) {
            result.content = new ArrayList<>();

            // Children are converted recursively with the same flag; Stream.toList returns an
            // unmodifiable list, so the DTO's child list cannot be added to afterward.
            result.content = content.stream()
                    .map(subContent -> subContent.toDTO(forExtractContentRecipe))
                    .toList();
        }
        return result;
    }
}
