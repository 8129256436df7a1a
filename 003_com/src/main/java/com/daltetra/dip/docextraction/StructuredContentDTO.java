/*
 * Models extracted content as a tree of nodes that serialise polymorphically. @PolyJSON maps each
 * type tag to a subclass, and each subclass's getType returns the same tag. Every node may hold
 * child nodes in content and a page range. Document and Slide extend Section and share its level
 * and title; Text, Image and Table carry text, image data or table data.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@PolyJSON({@Mapping(type = "document", value = StructuredContentDTO.Document.class),
        @Mapping(type = "section", value = StructuredContentDTO.Section.class),
        @Mapping(type = "text", value = StructuredContentDTO.Text.class),
        @Mapping(type = "slide", value = StructuredContentDTO.Slide.class),
        @Mapping(type = "image", value = StructuredContentDTO.Image.class),
        @Mapping(type = "table", value = StructuredContentDTO.Table.class)})
@PartOfPublicAPI
abstract public class StructuredContentDTO {
    // Child nodes in order; null unless set, since there is no initializer.
    public List<StructuredContentDTO> content;
    public Content.PageRange pageRange;

    // Each subclass returns the same string it is mapped under in the @PolyJSON annotation above.
    abstract public String getType();

    public static class Section extends StructuredContentDTO {
        public Integer level;
        public String title;

        public String getType() {
            return "section";
        }

        public Section() {
        }

        public Section(Integer level, String title) {
            this.level = level;
            this.title = title;
        }
    }

    // Inherits level and title from Section; the no-argument constructor leaves both null.
    public static class Slide extends StructuredContentDTO.Section {
        public String getType() {
            return "slide";
        }

        public Slide() {
        }

        public Slide(Integer level, String title) {
            this.level = level;
            this.title = title;
        }
    }

    public static class Document extends StructuredContentDTO.Section {
        public String getType() {
            return "document";
        }

        /**
         * A document node is always created at level 0, with a null title.
         */
        public Document() {
            this.level = 0;
        }
    }

    public static class Image extends StructuredContentDTO {
        /**
         * An image can be pointed to through imageRef or carried in image. Neither constructor
         * sets either field, so the caller fills whichever one applies.
         */
        public InputRefs.SingleImageRef imageRef;

        public String image;
        public String mimeType;
        public String description;
        public Integer resolution;
        public Long height;
        public Long width;
        public String caption;

        public String getType() {
            return "image";
        }

        public Image() {
        }

        public Image(String mimeType, String description, Integer resolution, Long height, Long width, String caption) {
            this.mimeType = mimeType;
            this.description = description;
            this.resolution = resolution;
            this.height = height;
            this.width = width;
            this.caption = caption;
        }
    }

    public static class Text extends StructuredContentDTO {
        public String text;

        public String getType() {
            return "text";
        }

        public Text() {
        }

        public Text(String text) {
            this.text = text;
        }
    }

    public static class Table extends StructuredContentDTO {
        public String text;
        /**
         * These two fields use snake_case names in JSON, while every other field keeps its Java
         * name.
         */
        @SerializedName("table_id")
        public String tableId;
        @SerializedName("table_content")
        public TableContent tableContent;

        @Override
        public String getType() {
            return "table";
        }

        public Table() {
        }

        public Table(String text) {
            this.text = text;
        }

        /**
         * A null table leaves text, tableId and tableContent all null. Otherwise the headers and
         * values lists are passed into the new TableContent by reference, so later changes to
         * those lists show up in both objects.
         */
        public Table(Content.Table table) {
            this.text = table == null ? null : table.toText();
            if(table != null) {
                this.tableId = table.tableId;
                this.tableContent = table.tableContent == null ? null : new TableContent(table.tableContent.headers, table.tableContent.values, table.tableContent.caption);
            }
        }
    }

    static public class TableContent {
        public List<String> headers;
        public List<List<String>> values;
        public String caption;

        public TableContent() {
        }

        public TableContent(List<String> headers, List<List<String>> values, String caption) {
            this.headers = headers;
            this.values = values;
            this.caption = caption;
        }
    }
}
