/*
 * Contract for drawing document pages as images, with a render size bounded by a per-document
 * memory budget. The default DPI (144) and memory limit (50 MB) are read from application
 * parameters, and getMaximumScalePriorImageDrawing turns a page size in points into the render
 * scale an implementation should use.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;

public interface IDocumentScreenshotsDrawer extends Closeable {

    DKULogger logger = DKULogger.getLogger("dku.docextraction.drawer");

    int DEFAULT_SCREENSHOT_DPI = DKUApp.getParams().getIntParam("dku.docextraction.pageDPI", 144);
    int DEFAULT_MAX_MEMORY_PER_DOC = DKUApp.getParams().getIntParam("dku.docextraction.memoryLimitPerDocumentInMB", 50);
    int BYTES_PER_PIXEL = 4;
    int BASE_DPI = 72;

    class RenderedPage {
        final BufferedImage image;
        final int renderedDpi;
        RenderedPage(BufferedImage image, int renderedDpi){
            this.image = image;
            this.renderedDpi =renderedDpi;
        }
    }

    RenderedPage drawImage(final int pageIndex) throws IOException;

    int getPageCount();

    /**
     * The scale is DPI/72 and memory is 4 bytes per pixel over (w·s)(h·s), so the largest allowed
     * scale is sqrt(limit·1e6 / (4·w·h)). For a 595×842 point page with a 50 MB limit, this cap is
     * about 4.99 (about 359 DPI), so a 144 DPI request (scale 2) is kept.
     */
    static double getMaximumScalePriorImageDrawing(final float widthPoints, final float heightPoints, final int requestedDPI, final int maxMemoryPerDoc) {
        double scaleForCurrentImage = requestedDPI / (double) BASE_DPI;
        final double maximumScaleToFitMemLimit = Math.sqrt(maxMemoryPerDoc  * 1e6 / (BYTES_PER_PIXEL * (widthPoints * heightPoints)));

        if (scaleForCurrentImage > maximumScaleToFitMemLimit){
            logger.info("Reducing rendering DPI from " + requestedDPI + " to " + (int)(BASE_DPI * maximumScaleToFitMemLimit) + " to limit memory usage (memory limit: " + maxMemoryPerDoc + " MB)");
            scaleForCurrentImage = maximumScaleToFitMemLimit;
        }
        return scaleForCurrentImage;
    }

}
