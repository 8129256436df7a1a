/*
 * Decides whether a PDF in a managed folder is mostly scanned images by sampling a few pages from
 * the middle of the document. isDocumentScanned resolves the folder, loads the file into PDFBox
 * and hands it to isPdfScanned. That method counts a sampled page as scanned when its extracted
 * text is short and drawn images cover most of its media box. The document is called scanned when
 * more than half of the sampled pages qualify. Any failure to resolve or read the document is
 * logged and yields false.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.time.StopWatch;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Matrix;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to check whether pdf is scanned or not (by detecting if text or images are on the page)
 */
@Service
public class ScannedPDFDetectionService {

    /**
     * Defaults used when the scannedPDFDetection parameters are absent: sample three pages, treat
     * up to 50 trimmed characters as no real text, and require images to cover more than 85% of
     * the page.
     */
    public static final int DEFAULT_PAGE_LIMIT = 3;
    public static final int DEFAULT_TEXT_THRESHOLD = 50;
    public static final double DEFAULT_IMAGE_COVERAGE_THRESHOLD = 0.85d;

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.scanner_detector");

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    /**
     * Returns the zero-based indices of nPages consecutive pages centred in the document, or every
     * page when there are no more than nPages. Example: 10 pages with 3 requested gives a start of
     * (10-3)/2 = 3 and pages 3, 4, 5; with 2 pages the result is 0, 1.
     */
    private static List<Integer> getMiddlePageNumbers(int nPages, int totalPages) {
        List<Integer> pageNumbers = new ArrayList<>();

        if (totalPages <= nPages) {
            for (int i = 0; i < totalPages; i++) {
                pageNumbers.add(i);
            }
            return pageNumbers;
        }

        int startIndex = (totalPages - nPages) / 2;
        int endPage = startIndex + nPages;

        for (int i = startIndex; i < endPage; i++) {
            pageNumbers.add(i);
        }

        return pageNumbers;
    }

    /**
     * A page counts toward the sample total even when it is skipped for having text, so text-rich
     * pages lower the scanned ratio.
     */
    private static boolean isPdfScanned(PDDocument document, int pageLimit, int textThreshold, double imageCoverageThreshold) throws IOException {
        int scannedPagesCount = 0;
        int totalPagesCount = 0;
        int totalPages = document.getNumberOfPages();
        List<Integer> pagesToCheck = getMiddlePageNumbers(pageLimit, totalPages);
        PDFTextStripper textStripper = new PDFTextStripper();
        for (int pageIndex : pagesToCheck) {
            totalPagesCount++;
            PDPage page = document.getPage(pageIndex);

            // Check text
            textStripper.setStartPage(pageIndex + 1); // getText works with 1-based physical page numbering
            textStripper.setEndPage(pageIndex + 1);
            String textContent = textStripper.getText(document);
            int textLen = textContent.trim().length();
            // The test is strictly greater, so exactly 50 characters still counts as too little
            // text.
            boolean textLengthOverThreshold = textLen > textThreshold;
            logger.debugV("Found %d characters on page %d, which is %s than the threshold (%d)",
                    textLen, pageIndex, textLengthOverThreshold? "more": "less", textThreshold);

            if (textLengthOverThreshold) {
                // There is a text so we skip this page
                continue;
            }

            // Compute images coverage.
            PDRectangle mediaBox = page.getMediaBox();
            double pageArea = mediaBox.getWidth() * mediaBox.getHeight();

            // A fresh engine per page keeps the image area from accumulating across pages.
            ImageAreaStreamEngine engine = new ImageAreaStreamEngine(page);
            engine.processPage(page);

            double totalImageArea = engine.getTotalImageArea();

            // Overlapping or off-page images are all summed, so coverage can exceed 1.0.
            double imageCoverage = totalImageArea / pageArea;
            boolean coverageOverThreshold = imageCoverageThreshold < imageCoverage;

            logger.debugV("Images cover %.0f%% of page %d, which is %s than the threshold (%.0f%%)",
                    imageCoverage * 100, pageIndex, coverageOverThreshold? "more": "less", imageCoverageThreshold * 100);

            if (coverageOverThreshold) {
                scannedPagesCount++;
            }
        }

        if (totalPagesCount == 0) {
            return false;
        }

        // Strict majority: 2 of 3 scanned gives 2 > 1.5, which is true; 1 of 2 gives 1 > 1.0,
        // which is false. An empty sample is caught above and returns false.
        return scannedPagesCount > (totalPagesCount / 2.0);
    }


    /**
     * Never throws. Resolution errors and any exception while reading or parsing are logged and
     * reported as not scanned.
     */
    public boolean isDocumentScanned(AuthCtx authCtx,
                                     String projectKey,
                                     Params params,
                                     InputRefs.ManagedFolderDocumentRefWithMetadata document) {
        int pageLimit = params.getIntParam("scannedPDFDetection.pageLimit", DEFAULT_PAGE_LIMIT);
        int textThreshold = params.getIntParam("scannedPDFDetection.textThreshold", DEFAULT_TEXT_THRESHOLD);
        double imageCoverageThreshold = params.getDoubleParam("scannedPDFDetection.imageCoverageThreshold", DEFAULT_IMAGE_COVERAGE_THRESHOLD);

        final ManagedFolder mf;
        try {
            final AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, document.documentRef.managedFolderRef);
            mf = managedFolderDAO.getMandatoryUnsafe(managedFolderLoc);
        } catch (IOException e1) {
            logger.errorV("[%s] Could not read document", document.documentRef.filePath);
            return false;
        }

        logger.info("[" + document.documentRef.filePath + "] Checking if document is scanned");
        // The timing log in finally covers only the read and the analysis; the early return above
        // happens before the watch starts.
        StopWatch watch = StopWatch.createStarted();
        try (final ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
            handler.getProvider();
            EnrichedInputStream docStream = handler.getInputStream(document.documentRef.filePath);
            // The whole stream is buffered in memory for PDFBox. Resources close in reverse order:
            // the document first, then the stream, then the handler.
            try(InputStream inputStream = docStream.rawStream(); PDDocument pdDocument = Loader.loadPDF(new RandomAccessReadBuffer(inputStream))) {
                boolean isScanned = isPdfScanned(pdDocument, pageLimit, textThreshold, imageCoverageThreshold);
                logger.infoV("[%s] Document detected as %s", document.documentRef.filePath, isScanned? "scanned": "not scanned");
                return isScanned;
            }
        } catch (Exception e) {
            logger.errorV("[%s] Error while determining if document is scanned", document.documentRef.filePath);
            return false;
        } finally {
            watch.stop();
            logger.info("[" + document.documentRef.filePath + "] Finished scan check in " + watch.getDuration().toMillis() + " ms");
        }
    }

    /**
     * Only image drawing matters here; path and clipping operators are accepted and ignored so
     * that the page can be walked without rendering it.
     */
    private static class ImageAreaStreamEngine extends PDFGraphicsStreamEngine {

        private double totalImageArea = 0;
        /**
         * Updated by the path operators because the engine asks for the current point when
         * processing some of them.
         */
        private Point2D currentPoint = new Point2D.Float(0, 0);

        public ImageAreaStreamEngine(PDPage page) {
            super(page);
        }

        @Override
        public void drawImage(PDImage pdImage) throws IOException {
            // An image is painted into the unit square that the current transformation matrix maps
            // onto the page, so the matrix's x and y scaling factors give its size in points. For
            // example, a 200 by 100 point image adds 20,000.
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            float displayedWidth = ctm.getScalingFactorX();    // in points
            float displayedHeight = ctm.getScalingFactorY();   // in points
            totalImageArea += displayedWidth * displayedHeight;
        }

        // stubs for some methods needed to process graphics from the page
        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) throws IOException {}

        @Override
        public void clip(int windingRule) throws IOException {}

        @Override
        public void moveTo(float x, float y) throws IOException {
            currentPoint = new Point2D.Float(x, y);
        }

        @Override
        public void lineTo(float x, float y) throws IOException {
            currentPoint = new Point2D.Float(x, y);
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException {
            currentPoint = new Point2D.Float(x3, y3);
        }

        @Override
        public Point2D getCurrentPoint() throws IOException {
            return currentPoint;
        }

        @Override
        public void closePath() throws IOException {}

        @Override
        public void endPath() throws IOException {}

        @Override
        public void strokePath() throws IOException {}

        @Override
        public void fillPath(int windingRule) throws IOException {}

        @Override
        public void fillAndStrokePath(int windingRule) throws IOException {}

        @Override
        public void shadingFill(COSName cosName) throws IOException {}

        public double getTotalImageArea() {
            return totalImageArea;
        }
    }
}
