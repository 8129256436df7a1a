/*
 * Three content variants, each tagged by a fixed type string passed to the shared constructor: a
 * list of image strings, a list of image strings with one caption, and plain text. Fields are
 * package-private and set only in constructors; only Text offers a public getter.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import java.util.List;

public abstract class MultimodalContent {
    // Used to differentiate each subclass
    String type;
    MultimodalContent(String type) {
        this.type = type;
    }
    public static class Image extends MultimodalContent {
        List<String> content;

        public Image(List<String> images) {
            super("images");
            this.content = images;
        }
    }

    public static class CaptionedImage extends MultimodalContent {
        String caption;
        List<String> content;

        public CaptionedImage(String caption, List<String> images) {
            super("captioned_images");
            this.caption = caption;
            this.content = images;
        }
    }

    public static class Text extends MultimodalContent {
        String content;
        public Text(String content) {
            super("text");
            this.content = content;
        }
        public String getContent() {
            return this.content;
        }
    }
}
