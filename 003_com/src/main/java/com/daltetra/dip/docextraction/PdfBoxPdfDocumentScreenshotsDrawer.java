package com.daltetra.dip.docextraction;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfBoxPdfDocumentScreenshotsDrawer implements IDocumentScreenshotsDrawer {
    private static final String SCREENSHOT_CONVERSION_PDFBOX = "screenshot-conversion-pdfbox";
    /**
     * The limit is in megabytes and defaults to 50.
     */
    public static final long PDFBOX_MEMORY_LIMIT_PER_DOCUMENT = ApplicationConfigurator.getParams().getIntParam("dku.docextraction.pdfbox.memoryLimitPerDocumentInMB", 50);

    PDFRenderer pdfRenderer;
    private final int pageNumber;
    PDDocument document;

    private final int scale;

    /**
     * The document is parsed eagerly. IO failures surface as unchecked exceptions from the
     * constructor.
     */
    public PdfBoxPdfDocumentScreenshotsDrawer(InputStream inputStream, int scale) {
        this.scale = scale;
        try {
            // The limit converts with decimal megabytes: 50 gives 50,000,000 bytes held in memory
            // before PDFBox spills to the temp folder.
            MemoryUsageSetting memoryUsageSetting = MemoryUsageSetting.setupMixed(PDFBOX_MEMORY_LIMIT_PER_DOCUMENT * 1000 * 1000);
            memoryUsageSetting.setTempDir(DSSTempUtils.getTempFolderWithSpecifiName("docextraction", SCREENSHOT_CONVERSION_PDFBOX));
            document = PDDocument.load(inputStream, memoryUsageSetting);

            pdfRenderer = new PDFRenderer(document);
            // The page count is read once at load time.
            pageNumber = document.getNumberOfPages();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getPageCount() {
        return pageNumber;
    }

    @Override
    public BufferedImage drawImage(int index) throws IOException {
        return pdfRenderer.renderImage(index, scale);
    }

    @Override
    public void close() throws IOException {
        document.close();
    }
}
