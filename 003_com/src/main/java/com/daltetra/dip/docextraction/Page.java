package com.daltetra.dip.docextraction;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class Page {
    final IDocumentScreenshotsDrawer document;
    final int index;
    /**
     * The 1-based page number is derived from the 0-based index.
     */
    final int page_number;

    public Page(IDocumentScreenshotsDrawer document, int index) {
        this.document = document;
        this.index = index;
        this.page_number = index + 1;
    }

    public BufferedImage draw() throws IOException {
        // Any Throwable, errors included, is rethrown unchecked, so callers never see the declared
        // IOException directly.
        try {
            return document.drawImage(index);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
