/*
 * Builds a PDF export in two phases. The write methods only buffer lines, each with its font, size
 * and text. getStream then lays every buffered line onto A4 pages with PDFBox, opening a new page
 * when the baseline falls below the bottom margin, and returns the saved bytes. Wrapping counts
 * characters and does not measure text width.
 */
package com.daltetra.gh.core.services.export.writers;

import com.daltetra.gh.core.services.export.ArtifactExportRow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * The PDF export of an artifact: section titles in bold, then one "name: values" line per item,
 * on as many A4 pages as needed.
 */
public class ArtifactExportPDFWriter implements IArtifactExportWriter {
    /**
     * Sizes are in PDF points; LEADING is the same for every line, so a 13-point title still moves
     * down only 14 points.
     */
    private static final float MARGIN = 50, LEADING = 14, FONT_SIZE = 10, TITLE_SIZE = 13;
    /**
     * The hard cut length of a text line, in chars.
     */
    private static final int MAX_CHARS = 95;

    private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    /**
     * Each entry is {font, Float size, text}, and getStream casts the three slots in that order;
     * the float constants box to Float, which that cast needs.
     */
    private final List<Object[]> lines = new ArrayList<>();

    @Override
    public Config getConfig() {
        return new Config(true, true, true, true);
    }

    @Override
    public void writeSectionHeader(String title) {
        lines.add(new Object[] {bold, TITLE_SIZE, title});
    }

    @Override
    public void writeSectionHeader(String title, String status) {
        writeSectionHeader(title + " (" + status + ")");
    }

    @Override
    public void writeRow(ArtifactExportRow row) {
        // Values are joined with ", " after the name; line breaks inside a value become separate
        // lines in addText.
        addText(row.name + ": " + String.join(", ", row.values));
    }

    @Override
    public void writeAttachments(String kind, List<String> names) {
        addText(kind + ": " + String.join(", ", names));
    }

    private void addText(String text) {
        // Each paragraph is chopped into 95-char pieces, so 200 chars give lines of 95, 95 and 10;
        // the do-while still emits one empty line for an empty paragraph, though split drops
        // trailing empty paragraphs.
        for (String paragraph : text.split("\n")) {
            String rest = paragraph;
            do {
                int cut = Math.min(rest.length(), MAX_CHARS);
                lines.add(new Object[] {font, FONT_SIZE, rest.substring(0, cut)});
                rest = rest.substring(cut);
            } while (!rest.isEmpty());
        }
    }

    /**
     * Characters the standard fonts cannot draw are written as "?".
     */
    private String printable(PDType1Font f, String text) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // The text is tested one UTF-16 char at a time.
            String c = text.substring(i, i + 1);
            try {
                // Called only to see whether the font can encode the char; its output is not used.
                f.encode(c);
                sb.append(c);
            } catch (IllegalArgumentException e) {
                sb.append("?");
            }
        }
        return sb.toString();
    }

    @Override
    public InputStream getStream() {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPageContentStream cs = null;
            float y = 0;
            for (Object[] line : lines) {
                // Opens a page for the first line, and again whenever the baseline has dropped
                // below the bottom margin.
                if (cs == null || y < MARGIN) {
                    // The open text block and the stream of the finished page must be closed
                    // before the next page gets its own stream.
                    if (cs != null) {
                        cs.endText();
                        cs.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    cs.beginText();
                    // On A4, which is about 841.9 points high, the first baseline is about 791.9;
                    // lines are drawn while the baseline is at least 50, so one page holds 53
                    // lines.
                    y = page.getMediaBox().getHeight() - MARGIN;
                    cs.newLineAtOffset(MARGIN, y);
                }
                PDType1Font f = (PDType1Font) line[0];
                // The font is set for every line because titles and text lines alternate between
                // bold and regular.
                cs.setFont(f, (Float) line[1]);
                cs.showText(printable(f, (String) line[2]));
                // The offset is relative to the last line start, so each call moves the baseline
                // down by one LEADING.
                cs.newLineAtOffset(0, -LEADING);
                y -= LEADING;
            }
            // With no buffered lines no page is opened, and a document without pages is saved.
            if (cs != null) {
                cs.endText();
                cs.close();
            }
            // Each call rebuilds the whole PDF from the buffered lines.
            doc.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            // getStream declares no checked exceptions, so PDFBox failures are wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
    }
}
