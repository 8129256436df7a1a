/*
 * Renders PowerPoint slides to ARGB images with Apache POI, loading the whole presentation once in
 * the constructor and drawing one slide per drawImage call until close releases it.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dss.shadelibpoi.org.apache.poi.xslf.usermodel.XMLSlideShow;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xslf.usermodel.XSLFSlide;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PoiPPTXDocumentScreenshotsDrawer implements IDocumentScreenshotsDrawer{
    List<XSLFSlide> slides;
    Dimension pageSize;
    private final Screenshotter.ScreenshotterSettings settings;
    private final XMLSlideShow ppt;

    public PoiPPTXDocumentScreenshotsDrawer(InputStream inputStream, Screenshotter.ScreenshotterSettings settings) throws IOException {
        this.settings = settings;

        this.ppt = new XMLSlideShow(inputStream);
        this.slides = ppt.getSlides();
        this.pageSize = ppt.getPageSize();
    }

    @Override
    public int getPageCount() {
        return slides.size();
    }


    @Override
    public RenderedPage drawImage(int index) {
        // The scale comes from the page size in points, the target DPI and the memory cap; a
        // 960x540 page at scale 2.0 yields a 1920x1080 image.
        double scaleForCurrentImage = IDocumentScreenshotsDrawer.getMaximumScalePriorImageDrawing(pageSize.width, pageSize.height, settings.pageDPI, settings.maxMemoryPerDocMB);
        BufferedImage img = new BufferedImage((int)(pageSize.width * scaleForCurrentImage),
            (int)(pageSize.height * scaleForCurrentImage),
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = img.createGraphics();

        // render
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_DEFAULT);
        // Scaling the graphics lets the slide draw in points while filling the larger pixel
        // canvas.
        graphics.scale(scaleForCurrentImage, scaleForCurrentImage);
        slides.get(index).draw(graphics);

        graphics.dispose();
        // The reported DPI is 72 points per inch times the scale, so a scale of 2.0 gives 144.
        return new RenderedPage(img, (int) Math.round(72 * scaleForCurrentImage));
    }

    @Override
    public void close() throws IOException {
        ppt.close();
    }
}
