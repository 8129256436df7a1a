/*
 * Turns Markdown or plain text into a StructuredContent tree of nested sections and text blocks,
 * and flattens such a tree back into a list of text chunks, each tagged with its heading path. The
 * Markdown path parses with flexmark, walks the top-level nodes once, and keeps a stack of open
 * sections so that each heading attaches under the nearest shallower one. Non-heading text is
 * buffered and flushed into the top open section when a heading arrives or the input ends. The
 * request, settings and response classes carry inputs, options and outcomes for callers.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.TextChunk;
import com.daltetra.dip.utils.ExceptionUtils;
import com.vladsch.flexmark.ast.HardLineBreak;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.SoftLineBreak;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StructuredExtractor {
    public static class StructuredExtractorRequest {
        public StructuredExtractorInputs inputs = new StructuredExtractorInputs();
        public StructuredExtractorSettings settings = new StructuredExtractorSettings();

        public StructuredExtractorRequest() {}

        public StructuredExtractorRequest(InputRefs.DocumentRef document, StructuredExtractorSettings structuredSettings) {
            this.inputs.document = document;
            this.settings = structuredSettings;
        }
    }

    public static class StructuredExtractionResponseOrError {
        public boolean ok;
        public StructuredContent content;
        public String errorMessage;

        public static StructuredExtractionResponseOrError fromSuccess(StructuredContent response) {
            StructuredExtractionResponseOrError resp = new StructuredExtractionResponseOrError();
            resp.ok = true;
            resp.content = response;
            return resp;
        }

        /**
         * The failure carries only the message text with its causes; ok is false and content stays
         * null.
         */
        public static StructuredExtractionResponseOrError fromError(Throwable e) {
            StructuredExtractionResponseOrError resp = new StructuredExtractionResponseOrError();
            resp.ok = false;
            resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
            return resp;
        }
    }

    public static class StructuredExtractorInputs {
        public InputRefs.DocumentRef document;
    }

    public static class StructuredExtractorSettings {
        /**
         * With 6, every Markdown heading level (1 to 6) becomes a section; 0 makes
         * runMarkdownStructuredExtraction skip parsing entirely.
         */
        public int maxSectionDepth = 6;

        @Override
        public String toString() {
            return "maxSectionDepth=" + maxSectionDepth;
        }
    }


    public static StructuredContent runMarkdownStructuredExtraction(String rawMarkdown, int maxSectionDepth) {
        // Depth 0 wraps the whole Markdown, unparsed, as one Text under a Document. A negative
        // depth reaches the loop, where every heading level exceeds it, so all headings end up as
        // plain text.
        if (maxSectionDepth == 0) {
            StructuredContent.Document doc = new StructuredContent.Document();
            doc.addChild(new StructuredContent.Text(rawMarkdown));
            return doc;
        }

        Parser parser = Parser.builder().build();
        Node document = parser.parse(rawMarkdown);

        ArrayDeque<StructuredContent.Section> stack = new ArrayDeque<>();
        StructuredContent.Section root = new StructuredContent.Document();
        stack.push(root);
        StringBuilder textItemBuilder = new StringBuilder();

        // Only top-level block nodes are visited, and each non-heading block is taken as its full
        // raw source span, so nested structure such as list items stays inside that text.
        for (Node node : document.getChildren()) {
            if (node instanceof Heading heading) {
                // Headings deeper than the allowed depth are kept as plain text
                if (heading.getLevel() > maxSectionDepth) {
                    textItemBuilder.append(node.getChars().append("\n"));
                    continue;
                }

                // The title is the raw source span of the heading, so the heading markers are part
                // of it.
                StructuredContent.Section currentExtractedSection = new StructuredContent.Section(heading.getLevel(), heading.getChars().toString());
                // If an earlier pop loop emptied the stack, this heading becomes the new stack
                // base and is not attached to any parent.
                if (stack.isEmpty()) {
                    stack.add(currentExtractedSection);
                    continue;
                }

                // Buffered text is flushed before popping so that it belongs to the section that
                // preceded this heading, not to the new one.
                if (!textItemBuilder.isEmpty()) {
                    stack.peek().addChild(new StructuredContent.Text(textItemBuilder.toString()));
                    textItemBuilder.setLength(0);
                }

                // Closes sections at the same or a deeper level. Example: with stack root, H1, H2,
                // H3, a new level-2 heading pops H3 and H2, is added under H1, then pushed.
                while (!stack.isEmpty() && stack.peek().level >= heading.getLevel()) {
                    stack.pop();
                }
                if (!stack.isEmpty()) {
                    stack.peek().addChild(currentExtractedSection);
                }
                stack.push(currentExtractedSection);
            } else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
                textItemBuilder.append("\n");
            } else {
                textItemBuilder.append(node.getChars());
            }
        }
        // Flushes text after the last heading; without this, trailing content would be lost.
        if (!stack.isEmpty() && !textItemBuilder.isEmpty()) {
            stack.peek().addChild(new StructuredContent.Text(textItemBuilder.toString()));
        }

        // The root is returned even if it was popped, since the tree hangs from it.
        return root;
    }

    public static List<TextChunk> getFlatTextChunkListFromStructured(StructuredContent structure) {
        return flattenTreeUsingDFS(structure, Collections.emptyList());
    }

    private static List<TextChunk> flattenTreeUsingDFS(StructuredContent item, List<String> currentOutline) {
        if (item == null) {
            return Collections.emptyList();
        }

        List<String> deeperOutline = currentOutline;

        // The section case has no break: it copies the outline, appends its title, then falls into
        // the document code to walk the children. The copy keeps sibling sections from seeing each
        // other's titles.
        switch (item.getType()) {
            case "text":
                // Leaf items each yield one chunk labelled with the outline of their enclosing
                // sections.
                return Collections.singletonList(TextChunk.build(null, ((StructuredContent.Text) item).text, currentOutline));
            case "image":
                return Collections.singletonList(TextChunk.build(null, ((StructuredContent.Image) item).description, currentOutline));
            case "table":
                return Collections.singletonList(TextChunk.build(null, ((StructuredContent.Table) item).text, currentOutline));
            case "section":
                deeperOutline = new ArrayList<>(currentOutline);
                deeperOutline.add(((StructuredContent.Section) item).title);
            case "document":
                if (item.content == null) {
                    return Collections.emptyList();
                }
                List<TextChunk> list = new ArrayList<>();
                for (StructuredContent child : item.content) {
                    list.addAll(flattenTreeUsingDFS(child, deeperOutline));
                }
                return list;
            // Any other type aborts the whole flattening with an exception.
            default:
                throw new IllegalArgumentException("Unsupported structured content type: " + item.getType());
        }
    }


    /**
     * Plain text gets no section splitting: the whole string becomes one Text under a Document.
     */
    public static StructuredContent runTxtStructuredExtraction(String txt) {
        StructuredContent.Section doc = new StructuredContent.Document();
        StructuredContent.Text textStructuredItem = new StructuredContent.Text(txt);
        doc.addChild(textStructuredItem);
        return doc;
    }
}
