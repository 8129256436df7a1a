/*
 * Moves raw export files named like "chart.png", ".txt" or ".json" from the raw export directory
 * into the post-processing directory, then zips that directory into export.zip in the final
 * directory and returns the zip.
 */
package com.daltetra.dip.graphicsexport.charts.execution;

import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.graphicsexport.execution.GraphicsExportUtils;
import com.google.common.io.PatternFilenameFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Pattern;

public class DomElementExportPostProcessor {
    private static final Pattern FILENAME_PATTERN = Pattern.compile("(?<chartId>.+)\\.(png|txt|json)");

    private final File finalDirectory;

    private final File rawExportDirectory;

    private final File postProcessDirectory;

    public DomElementExportPostProcessor(File rawExportDirectory, File postProcessDirectory, final File finalDirectory) {
        this.rawExportDirectory = rawExportDirectory;
        this.postProcessDirectory = postProcessDirectory;
        this.finalDirectory = finalDirectory;
    }

    public File execute() throws IOException {
        return postProcessFiles();
    }

    private File postProcessFiles() throws IOException {
        for (File f : listFiles(rawExportDirectory)) {
            // Keeps each file's name; the atomic move fails rather than copying when both
            // directories cannot be moved between atomically.
            move(f, new File(postProcessDirectory, f.getName()));
        }

        // The archive name is fixed, so every run targets the same path.
        File finalFile = new File(finalDirectory, "export.zip");

        // The archive holds everything in the post-processing directory, not only the files just
        // moved.
        ZipUnzipDir.zipDirectory(postProcessDirectory, finalFile);

        return finalFile;
    }

    private static List<File> listFiles(File directory) {
        // The whole name must match, so "a.png.bak" is skipped.
        return GraphicsExportUtils.listFiles(directory, new PatternFilenameFilter(FILENAME_PATTERN));
    }
    
    private static void move(File srcFile, File destFile) throws IOException {
        Files.move(srcFile.toPath(), destFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
    

}
