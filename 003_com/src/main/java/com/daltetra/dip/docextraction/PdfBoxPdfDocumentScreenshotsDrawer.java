/*
 * Renders the pages of a PDF read from a stream into bitmap images with PDFBox. The constructor
 * loads the document once, using a mixed memory and temp-file cache, and records its page count.
 * drawImage then renders one zero-based page at a time through the shared renderer. close releases
 * the document, so every drawImage call must come before it.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfBoxPdfDocumentScreenshotsDrawer implements IDocumentScreenshotsDrawer {
    private static final String SCREENSHOT_CONVERSION_PDFBOX = "screenshot-conversion-pdfbox";
    /**
     * Read once when the class loads, in megabytes, with 50 as the default; because the field is a
     * long, the byte product below is computed in long arithmetic.
     */
    public static final long PDFBOX_MEMORY_LIMIT_PER_DOCUMENT = ApplicationConfigurator.getParams().getIntParam("dku.docextraction.pdfbox.memoryLimitPerDocumentInMB", 50);

    PDFRenderer pdfRenderer;
    private final int pageNumber;
    PDDocument document;

    private final Screenshotter.ScreenshotterSettings settings;

    public PdfBoxPdfDocumentScreenshotsDrawer(InputStream inputStream, Screenshotter.ScreenshotterSettings settings) {
        this.settings = settings;
        try {
            // Converts megabytes to bytes with decimal units: 50 becomes 50,000,000 bytes held in
            // memory before the cache spills into the temp folder set next.
            MemoryUsageSetting memoryUsageSetting = MemoryUsageSetting.setupMixed(PDFBOX_MEMORY_LIMIT_PER_DOCUMENT * 1000 * 1000);
            memoryUsageSetting.setTempDir(DSSTempUtils.getTempFolderWithSpecificName("docextraction", SCREENSHOT_CONVERSION_PDFBOX));
            document = Loader.loadPDF(new RandomAccessReadBuffer(inputStream), memoryUsageSetting.streamCache);

            pdfRenderer = new PDFRenderer(document);
            pageNumber = document.getNumberOfPages();
        } catch (IOException e) {
            // The constructor declares no checked exceptions, so a load failure is wrapped; in
            // that case the instance is never returned.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getPageCount() {
        return pageNumber;
    }

    /**
     * Each page gets its own scale, from its crop box in points, the target DPI and the
     * per-document memory cap.
     */
    @Override
    public RenderedPage drawImage(int index) throws IOException {
        PDRectangle box = document.getPage(index).getCropBox();
        double scaleForCurrentImage = IDocumentScreenshotsDrawer.getMaximumScalePriorImageDrawing(box.getWidth(), box.getHeight(), settings.pageDPI, settings.maxMemoryPerDocMB);
        BufferedImage img = pdfRenderer.renderImage(index, (float) scaleForCurrentImage);
        // The reported DPI is BASE_DPI times the chosen scale, rounded; for example, a scale of
        // 2.0 reports twice BASE_DPI.
        return new RenderedPage(img, (int) Math.round(BASE_DPI * scaleForCurrentImage));
    }

    @Override
    public void close() throws IOException {
        document.close();
    }
}
