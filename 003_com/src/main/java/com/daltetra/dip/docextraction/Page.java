/*
 * Draws one page of a document through the drawer and remembers the resolution the drawer reports,
 * which callers read afterwards.
 */
package com.daltetra.dip.docextraction;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class Page {
    final IDocumentScreenshotsDrawer document;
    final int index;
    final int pageNumber;
    /**
     * The resolution the page was last drawn at, 0 until it is drawn.
     */
    private int renderedDpi;

    public Page(IDocumentScreenshotsDrawer document, int index) {
        this.document = document;
        this.index = index;
        // One-based: index 0 gives page number 1.
        this.pageNumber = index + 1;
    }

    public BufferedImage draw() throws IOException {
        try {
            IDocumentScreenshotsDrawer.RenderedPage rendered = document.drawImage(index);
            // Set only after a successful draw, so a failed draw keeps the earlier value.
            renderedDpi = rendered.renderedDpi;
            return rendered.image;
        } catch (Throwable e) {
            // Any failure, Errors included, is wrapped in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public int getRenderedDpi() {
        return renderedDpi;
    }
}
