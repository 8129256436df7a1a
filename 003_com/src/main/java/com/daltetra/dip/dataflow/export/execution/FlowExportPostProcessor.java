/*
 * Turns the files an export script left in a raw directory into one final file in the final
 * directory. PDF exports have every matching part merged, in alphanumeric name order, into a
 * single PDF that is then moved to the final directory. Image exports with exactly one part are
 * renamed; otherwise the parts are moved into a project-named sub-directory of the post-process
 * directory under 1-based part names, and that directory is zipped. Subclasses change only the
 * suffix and the raw filename pattern, which drives both the file selection and the part-index
 * parsing.
 */
package com.daltetra.dip.dataflow.export.execution;

import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.graphicsexport.execution.AlphanumComparator;
import com.daltetra.dip.graphicsexport.execution.GraphicsExportUtils;
import com.daltetra.dip.graphicsexport.execution.PdfMerger;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.google.common.io.PatternFilenameFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlowExportPostProcessor {
    /**
     * The cap covers the sanitized project name plus the suffix and any part number, but not the
     * file extension.
     */
    private static final int MAX_FILENAME_LENGTH = 100;

    protected final FlowEnrichedExport export;
    private final File finalDirectory;
    private final File rawExportDirectory;
    private final File postProcessDirectory;

    public FlowExportPostProcessor(FlowEnrichedExport export, File rawExportDirectory, File postProcessDirectory, File finalDirectory) {
        this.export = export;
        this.rawExportDirectory = rawExportDirectory;
        this.postProcessDirectory = postProcessDirectory;
        this.finalDirectory = finalDirectory;
    }

    public File execute() throws Exception {
        // Every file type other than PDF takes the image path.
        if(ExportFormat.FileType.PDF.equals(export.format.fileType)) {
            return postProcessPdfs();
        } else {
            return postProcessImages();
        }
    }

    protected String getSuffix() {
        return "-flow";
    }

    protected Pattern getFilenamePattern() {
        return Pattern.compile("Flow(_Part-(?<xIndex>\\d+)-(?<yIndex>\\d+))?\\.\\w+");
    }

    private File postProcessPdfs() throws IOException {
        // Merge all part PDFs into a single PDF
        List<PdfMerger.PdfSource> sourcePdfs = new ArrayList<>();
        for(File file : listParts(rawExportDirectory)) {
            sourcePdfs.add(new PdfMerger.PdfSource(file, null));
        }
        // Sort the parts by file name
        sourcePdfs.sort(new AlphanumPdfSourceComparator());

        File mergedPdfFile = newUniqueFile(postProcessDirectory, filenameForFlow(export.projectKey) + ".pdf");
        new PdfMerger().merge(sourcePdfs, mergedPdfFile);
        // Just rename
        File finalFile = new File(finalDirectory, mergedPdfFile.getName());
        // The final file keeps the name chosen in the post-process directory, so any change made
        // by makeUniqueFile carries over.
        move(mergedPdfFile, finalFile);
        return finalFile;
    }

    private File postProcessImages() throws IOException {
        File finalFile;
        List<File> rawDashboardFiles = listParts(rawExportDirectory);
        // Only exactly one part is renamed; an empty list also takes the zip branch.
        if(rawDashboardFiles.size() == 1) {
            File dashboardFile = rawDashboardFiles.get(0);
            String extension = GraphicsExportUtils.getFileExtension(dashboardFile.getName());
            // Just rename the file
            finalFile = new File(finalDirectory, filenameForFlow(export.projectKey) + extension);
            move(dashboardFile, finalFile);
        } else {
            // Put all the images files into a zip
            File postProcessDashboardDirectory = createIfMissing(new File(postProcessDirectory, filenameForFlow(export.projectKey)));
            for(File partFile : listParts(rawExportDirectory)) {
                // Each part moves into the zip directory under its 1-based name built by
                // fileNameForPart.
                move(partFile, newUniqueFile(postProcessDashboardDirectory, fileNameForPart(partFile.getName())));
            }

            finalFile = new File(finalDirectory, filenameForFlow(export.projectKey) + ".zip");
            // The zip and its source directory share the same base name from filenameForFlow.
            ZipUnzipDir.zipDirectory(postProcessDashboardDirectory, finalFile);
        }
        return finalFile;
    }

    /** Builds the output file name of a part, with 1-based part numbers. */
    protected String fileNameForPart(final String originalFileName) {
        int[] partIndex = getPartIndex(originalFileName);

        // The two indices are swapped and shifted: Flow_Part-0-2.png gives xIndex 0 and yIndex 2,
        // so partNumber becomes _Part-3-1.
        String partNumber = partIndex == null
                ? ""
                : "_Part-" + (partIndex[1] + 1) + "-" + (partIndex[0] + 1);

        String projectName = GraphicsExportUtils.sanitizeFilename(export.projectKey);
        // With suffix -flow (5 characters) and _Part-3-1 (9 characters), the project name is
        // truncated to 86 characters.
        if (projectName.length() + partNumber.length() + getSuffix().length() > MAX_FILENAME_LENGTH) {
            projectName = projectName.substring(0, MAX_FILENAME_LENGTH - partNumber.length() - getSuffix().length());
        }
        // For example, if sanitizing leaves MYPROJ unchanged, the result is MYPROJ-flow_Part-3-1
        // followed by the original extension.
        return projectName + getSuffix() + partNumber + GraphicsExportUtils.getFileExtension(originalFileName);
    }

    /** @return null if the file name has no part indices. Indices are 0 based. */
    protected int[] getPartIndex(String fileName) {
        // matches() requires the whole name to fit the pattern, not just a prefix.
        Matcher matcher = getFilenamePattern().matcher(fileName);
        if(!matcher.matches()) {
            // Names returned by listParts already passed the same full-match pattern, so only
            // names from other sources can reach this exception.
            throw new IllegalArgumentException("Invalid flow filename: " + fileName);
        }
        String xIndexStr = matcher.group("xIndex");
        String yIndexStr = matcher.group("yIndex");

        // Both groups sit inside one optional group, so they are either both present or both null;
        // digit runs too large for an int make parseInt throw NumberFormatException.
        return ((xIndexStr != null) && (yIndexStr != null))
            ? new int[] {Integer.parseInt(xIndexStr), Integer.parseInt(yIndexStr)}
            : null;
    }

    private List<File> listParts(File dashboardDirectory) {
        // Guava's PatternFilenameFilter accepts a name only when the whole name matches the
        // pattern.
        return GraphicsExportUtils.listFiles(dashboardDirectory, new PatternFilenameFilter(getFilenamePattern()));
    }

    private static File newUniqueFile(File parent, String child) {
        return GraphicsExportUtils.makeUniqueFile(new File(parent, child));
    }

    private static File createIfMissing(File directory) throws IOException {
        // An existing directory is reused as is; the IOException is thrown only when it is missing
        // and mkdirs fails.
        if(! directory.exists() && ! directory.mkdirs()) {
            throw new IOException("Unable to create directory " + directory);
        }
        return directory;
    }

    private static void move(File srcFile, File destFile) throws IOException {
        // ATOMIC_MOVE makes the move all-or-nothing; where the file system cannot do that,
        // Files.move throws AtomicMoveNotSupportedException instead of falling back to a copy.
        Files.move(srcFile.toPath(), destFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    protected String filenameForFlow(String projectKey) {
        String project = GraphicsExportUtils.sanitizeFilename(projectKey);
        // With the -flow suffix, sanitized project names longer than 95 characters are cut to 95,
        // so the result never exceeds 100.
        if (project.length() + getSuffix().length() > MAX_FILENAME_LENGTH) {
            project = project.substring(0, MAX_FILENAME_LENGTH - getSuffix().length());
        }
        return project + getSuffix();
    }

    /** Sorts PDF sources by file name, comparing numbers numerically. */
    private static class AlphanumPdfSourceComparator implements Comparator<PdfMerger.PdfSource> {
        private AlphanumComparator alphanumComparator = new AlphanumComparator();

        @Override
        public int compare(PdfMerger.PdfSource o1, PdfMerger.PdfSource o2) {
            return alphanumComparator.compare(o1.file.getName(), o2.file.getName());
        }
    }
}
