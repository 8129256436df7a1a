/*
 * Turns the raw per-slide files written by the export script into the one file returned to the
 * caller. The raw files sit in one subdirectory of rawExportDirectory per dashboard id and are
 * named like Slide-3.pdf or Slide-3_Part-2.png. The PDF slides of each dashboard are merged into
 * one document, and image slides are renamed after their page titles. Intermediate results go to
 * postProcessDirectory, and the result lands in finalDirectory, either as one moved file or as a
 * zip.
 */
package com.daltetra.dip.dashboards.export.execution;

import com.daltetra.dip.dashboards.export.execution.DashboardEnrichedExport.EnrichedDashboardExportTarget;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.graphicsexport.execution.AlphanumComparator;
import com.daltetra.dip.graphicsexport.execution.GraphicsExportUtils;
import com.daltetra.dip.graphicsexport.execution.PdfMerger;
import com.daltetra.dip.graphicsexport.execution.PdfMerger.PdfSource;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.io.PatternFilenameFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DashboardExportPostProcessor {
    private static DKULogger logger = DKULogger.getLogger("dku.dashboards.export");

    /**
     * Matches slide names such as Slide-1.png or Slide-4_Part-2.pdf, where both numbers are
     * 1-based. listSlides filters with this same pattern, so the files it returns never make
     * getSlideIndex or getPartIndex throw.
     */
    private static final Pattern SLIDE_FILENAME_PATTERN = Pattern.compile("Slide-(?<slideIndex>\\d+)(_Part-(?<partIndex>\\d+))?\\.\\w+");
    /**
     * Cap on sanitized dashboard and page names, applied before the extension is appended.
     */
    private static final int MAX_FILENAME_LENGTH = 100;

    private final DashboardEnrichedExport export;

    private final File finalDirectory;
    private final File rawExportDirectory;
    private final File postProcessDirectory;

    public DashboardExportPostProcessor(DashboardEnrichedExport export, File rawExportDirectory, File postProcessDirectory, File finalDirectory) {
        this.export = export;

        this.rawExportDirectory = rawExportDirectory;
        this.postProcessDirectory = postProcessDirectory;
        this.finalDirectory = finalDirectory;
    }

    /**
     * Only the PDF file type takes the merge path; every other file type goes through the image
     * path.
     */
    public File execute() throws Exception {
        if (ExportFormat.FileType.PDF.equals(export.format.fileType)) {
            return postProcessPdfs();
        }
        return postProcessImages();
    }

    /**
     * Merges each dashboard's slides into one PDF in postProcessDirectory. Several merged PDFs are
     * zipped together, while a single one is moved into finalDirectory under its own name. Expects
     * at least one dashboard target.
     */
    private File postProcessPdfs() throws IOException {
        List<File> postProcessedFiles = new ArrayList<>();
        for (EnrichedDashboardExportTarget dashboardExportItem: export.dashboards) {
            List<PdfSource> sourcePdfs = new ArrayList<>();

            File dashboardDirectory = new File(rawExportDirectory, dashboardExportItem.dashboardId);

            for (File file: listSlides(dashboardDirectory)) {
                // The background color may be null when the page cannot be looked up.
                sourcePdfs.add(new PdfSource(file, getDashboardBackgroundColor(dashboardExportItem, file)));
            }

            // Sorting on file names fixes the page order of the merged document, whatever order
            // the files were listed in.
            Collections.sort(sourcePdfs, new AlphanumPdfSourceComparator());

            logger.debug("Processing " + sourcePdfs.size() + " pages");

            // newUniqueFile keeps two dashboards whose sanitized names collide from writing the
            // same PDF.
            File mergedPdfFile = newUniqueFile(postProcessDirectory, filenameForDashboard(dashboardExportItem) + ".pdf");
            new PdfMerger().merge(sourcePdfs, mergedPdfFile);

            postProcessedFiles.add(mergedPdfFile);
        }

        File finalFile;
        if (postProcessedFiles.size() > 1) {
            finalFile = new File(finalDirectory, filenameForMultipleExportZip(export.projectKey) + ".zip");
            // The zip takes the whole postProcessDirectory, so anything else already in it is
            // archived too.
            ZipUnzipDir.zipDirectory(postProcessDirectory, finalFile);
        } else {
            File singleFile = postProcessedFiles.get(0);
            finalFile = new File(finalDirectory,  singleFile.getName());
            move(singleFile, finalFile);
        }

        return finalFile;
    }

    /**
     * Handles three cases. One dashboard with one slide becomes a single renamed file. One
     * dashboard with several slides becomes a zip of a folder named after it. Several dashboards
     * get one folder each, zipped together under the project key.
     */
    private File postProcessImages() throws IOException {
        final File finalFile;
        if (export.dashboards.size() == 1) {
            EnrichedDashboardExportTarget dashboardExportItem = export.dashboards.get(0);
            File rawDashboardDirectory = new File(rawExportDirectory, dashboardExportItem.dashboardId);
            List<File> rawDashboardFiles = listSlides(rawDashboardDirectory);
            if (rawDashboardFiles.size() == 1) {
                // single file, rename and move
                File dashboardFile = rawDashboardFiles.get(0);
                String extension = GraphicsExportUtils.getFileExtension(dashboardFile.getName());
                finalFile = new File(finalDirectory, filenameForDashboard(dashboardExportItem) + extension);
                move(dashboardFile, finalFile);
            } else {
                // multiple files, zip
                File postProcessDashboardDirectory = createIfMissing(new File(postProcessDirectory, filenameForDashboard(dashboardExportItem)));

                for (File slideFile: listSlides(new File(rawExportDirectory, dashboardExportItem.dashboardId))) {
                    // newUniqueFile separates slides whose page titles sanitize to the same name.
                    move(slideFile, newUniqueFile(postProcessDashboardDirectory, fileNameForSlide(dashboardExportItem, slideFile.getName())));
                }

                finalFile = new File(finalDirectory, filenameForDashboard(dashboardExportItem) + ".zip");
                ZipUnzipDir.zipDirectory(postProcessDashboardDirectory, finalFile);
            }
        } else {
            for (EnrichedDashboardExportTarget dashboardExportItem: export.dashboards) {
                // Folder names go through newUniqueFile because two dashboards can sanitize to the
                // same name.
                File postProcessDashboardDirectory = createIfMissing(newUniqueFile(postProcessDirectory, filenameForDashboard(dashboardExportItem)));
                for (File slideFile: listSlides(new File(rawExportDirectory, dashboardExportItem.dashboardId))) {
                    move(slideFile, newUniqueFile(postProcessDashboardDirectory, fileNameForSlide(dashboardExportItem, slideFile.getName())));
                }
            }

            finalFile = new File(finalDirectory, filenameForMultipleExportZip(export.projectKey) + ".zip");
            ZipUnzipDir.zipDirectory(postProcessDirectory, finalFile);
        }

        return finalFile;
    }

    /**
     * Names an image slide after its page title, keeping the original name when the index is
     * outside the pages or the title is blank. For example, Slide-3_Part-2.png on a dashboard
     * whose third page has a title gives the sanitized title, then _Part-2, then the extension.
     * The part index is 0-based internally, so 1 is added back.
     */
    private String fileNameForSlide(EnrichedDashboardExportTarget dashboardExportItem, String originalFileName) {
        int slideIndex = getSlideIndex(originalFileName);
        if (slideIndex < 0 || slideIndex >= dashboardExportItem.dashboard.pages.size()) {
            return originalFileName;
        }
        DashboardPage dashboardPage = dashboardExportItem.dashboard.pages.get(slideIndex);
        if (StringUtils.isBlank(dashboardPage.title)) {
            return originalFileName;
        }
        Integer partIndex = getPartIndex(originalFileName);
        String partNumber = partIndex == null ? "" : "_Part-" + (partIndex + 1);

        String pageName = GraphicsExportUtils.sanitizeFilename(dashboardPage.title);
        // The part suffix is kept whole and the title is cut instead; with _Part-2 (7 characters),
        // at most 93 title characters remain.
        if (pageName.length() + partNumber.length() > MAX_FILENAME_LENGTH) {
            pageName = pageName.substring(0, MAX_FILENAME_LENGTH - partNumber.length());
        }
        return pageName + partNumber + GraphicsExportUtils.getFileExtension(originalFileName);
    }

    /**
     * A missing dashboard, a missing page list or an out-of-range index logs a warning and yields
     * null rather than failing the export.
     */
    private String getDashboardBackgroundColor(EnrichedDashboardExportTarget target, File file) {
        Dashboard dashboard = target.dashboard;
        int slideIndex = getSlideIndex(file.getName());
        if (dashboard == null || dashboard.pages == null || slideIndex < 0 || slideIndex >= dashboard.pages.size()) {
            logger.warn("Cannot retrieve background color of dashboard " + export.projectKey + "." + target.dashboardId + ".");
            return null;
        }
        return dashboard.pages.get(slideIndex).backgroundColor;
    }

    /**
     * Returns the 0-based page index, so Slide-1.pdf gives 0; a number too large for int makes
     * parseInt throw NumberFormatException.
     */
    private static int getSlideIndex(String fileName) {
        Matcher matcher = SLIDE_FILENAME_PATTERN.matcher(fileName);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid slide filename: " + fileName);
        }
        return Integer.parseInt(matcher.group("slideIndex")) - 1;
    }

    /**
     * Returns null without a _Part suffix, otherwise the 0-based part index, so Slide-2_Part-3.png
     * gives 2.
     */
    private static Integer getPartIndex(String fileName) {
        Matcher matcher = SLIDE_FILENAME_PATTERN.matcher(fileName);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid slide filename: " + fileName);
        }
        String strPartIndex = matcher.group("partIndex");
        if (strPartIndex == null) {
            return null;
        }
        return Integer.parseInt(strPartIndex) - 1;
    }

    /**
     * Files whose whole name does not match SLIDE_FILENAME_PATTERN are ignored.
     */
    private static List<File> listSlides(File dashboardDirectory) {
        return GraphicsExportUtils.listFiles(dashboardDirectory, new PatternFilenameFilter(SLIDE_FILENAME_PATTERN));
    }

    /**
     * Returns a unique file based on {@code (parent, child)}.
     */
    private static File newUniqueFile(File parent, String child) {
        return GraphicsExportUtils.makeUniqueFile(new File(parent, child));
    }

    /**
     * An existing path is returned as is, even when it is a regular file; IOException comes only
     * from a failed mkdirs.
     */
    private static File createIfMissing(File directory) throws IOException {
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Unable to create directory " + directory);
        }
        return directory;
    }

    /**
     * ATOMIC_MOVE makes Files.move throw AtomicMoveNotSupportedException when the move cannot be
     * atomic, for instance across file stores, so the working directories need to share one.
     */
    private static void move(File srcFile, File destFile) throws IOException {
        Files.move(srcFile.toPath(), destFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Callers append an extension or use the result as a folder name.
     */
    private static String filenameForDashboard(EnrichedDashboardExportTarget dashboardExportItem) {
        String result = GraphicsExportUtils.sanitizeFilename(dashboardExportItem.dashboard.name);
        if (result.length() > MAX_FILENAME_LENGTH) {
            result = result.substring(0, MAX_FILENAME_LENGTH);
        }
        return result;
    }

    private static String filenameForMultipleExportZip(String projectKey) {
        return GraphicsExportUtils.sanitizeFilename(projectKey) + "-multiple-dashboards-export";
    }

    private static class AlphanumPdfSourceComparator implements Comparator<PdfSource> {
        private AlphanumComparator alphanumComparator = new AlphanumComparator();
        @Override
        public int compare(PdfSource o1, PdfSource o2) {
            return alphanumComparator.compare(o1.file.getName(), o2.file.getName());
        }
    }


}
