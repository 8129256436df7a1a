/*
 * Parses one markdown text into a content tree at different maximum section depths. The section
 * and text helpers each assert a node's class and return the node typed. At depth 2, headings of
 * levels 1 and 2 become sections while a level-3 heading stays inside text. At depth 0 nothing is
 * split. The last test flattens the depth-0 tree into chunks and checks that the single chunk
 * points back at the document itself.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.docextraction.common.chunks.TextFirstExtractionChunk;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** The structure of a markdown document: headings nest as sections up to a depth, tables keep their cells. */
class DocExtractionUtilsTest {
    /**
     * The text has a paragraph before any heading, two level-1 headings, one level-2 and one
     * level-3 heading, and a two-column table with one row. That lets each nesting rule be hit
     * once.
     */
    private static final String DOC = "Intro\n\n# Fruits\n\nApples.\n\n## Pears\n\n### Kinds\n\nConference.\n\n"
            + "| name | colour |\n|---|---|\n| pear | green |\n\n# Vegetables\n\nLeeks.\n";

    @Test
    void headingsNestUpToTheMaximumDepthAndDeeperOnesStayText() {
        Content doc = DocExtractionUtils.runMarkdownStructuredExtraction(DOC, 2);
        // Blank lines between blocks are not kept: 'Intro\n\n' becomes 'Intro\n'.
        assertEquals("Intro\n", text(doc.content.get(0)));
        Content.Section fruits = section(doc.content.get(1), 1, "# Fruits");
        assertEquals("Apples.\n", text(fruits.content.get(0)));
        Content.Section pears = section(fruits.content.get(1), 2, "## Pears");
        // The level-3 heading is deeper than 2, so its line stays in the text together with the
        // paragraph below it, and the blank line between them is dropped.
        assertEquals("### Kinds\nConference.\n", text(pears.content.get(0)));
        Content.Table table = assertInstanceOf(Content.Table.class, pears.content.get(1));
        assertEquals(List.of("name", "colour"), table.tableContent.headers);
        assertEquals(List.of(List.of("pear", "green")), table.tableContent.values);
        // a heading of the same level closes the open sections
        assertEquals("Leeks.\n", text(section(doc.content.get(2), 1, "# Vegetables").content.get(0)));
        // The three top-level nodes are the intro text and the two level-1 sections.
        assertEquals(3, doc.content.size());
    }

    @Test
    void depthZeroKeepsTheWholeDocumentAsOneText() {
        Content doc = DocExtractionUtils.runMarkdownStructuredExtraction(DOC, 0);
        assertEquals(1, doc.content.size());
        assertEquals(DOC, text(doc.content.get(0)));
    }

    @Test
    void aDocumentFlattenedToDepthZeroKeepsItselfAsTheChunksStructure() {
        Content doc = DocExtractionUtils.runMarkdownStructuredExtraction(DOC, 0);
        // After flattening at depth 0 and merging, the tree yields a single chunk that holds the
        // whole input text unchanged.
        doc.flattenContentDeeperThanMaxSectionDepth(0);
        List<TextFirstExtractionChunk> chunks = doc.flattenTreeAndMergeContinuousSectionContent(false);
        assertEquals(1, chunks.size());
        assertEquals(DOC, chunks.get(0).fullContent);
        assertEquals("document", assertInstanceOf(Content.Document.class, chunks.get(0).parentStructure).getType());
        // The chunk's parent structure must equal the document node itself, not a copy of some
        // section.
        assertEquals(doc, chunks.get(0).parentStructure);
    }

    private static Content.Section section(Content content, int level, String title) {
        Content.Section section = assertInstanceOf(Content.Section.class, content);
        assertEquals(level, section.level);
        assertEquals(title, section.title);
        return section;
    }

    private static String text(Content content) {
        return assertInstanceOf(Content.Text.class, content).text;
    }
}
