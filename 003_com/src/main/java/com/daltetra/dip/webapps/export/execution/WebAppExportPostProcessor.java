/*
 * Moves the screenshot made for one web app out of the raw export directory into the final
 * directory, renaming it after the web app's display name. execute is the only entry point. It
 * finds the PNG whose name matches the web app id, builds the target name and moves the file.
 * Because the move takes the raw file away, a second call finds nothing and throws the same
 * IOException as a missing screenshot.
 */
package com.daltetra.dip.webapps.export.execution;

import com.daltetra.dip.graphicsexport.execution.GraphicsExportUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class WebAppExportPostProcessor {

    private final WebAppEnrichedExport export;
    private final File rawExportDirectory;
    private final File finalDirectory;

    public WebAppExportPostProcessor(WebAppEnrichedExport export, File rawExportDirectory, File finalDirectory) {
        this.export = export;
        this.rawExportDirectory = rawExportDirectory;
        this.finalDirectory = finalDirectory;
    }

    public File execute() throws IOException {

        // Only an exact name of "<webAppId>.png" matches, so for id "abc" the file "abc.png"
        // matches but "abc.jpg" or "abc.PNG" does not.
        List<File> rawFiles = GraphicsExportUtils.listFiles(
                rawExportDirectory,
                (dir, name) -> name.equals(export.webAppId + ".png")
        );
        if (rawFiles.isEmpty()) {
            throw new IOException("No screenshot file generated for webapp " + export.webAppId);
        }

        // If several files are listed, the first one is used and any others stay in place.
        File rawFile = rawFiles.get(0);

        // The target name is the sanitized web app name plus the raw file's extension, so the web
        // app id no longer appears in it.
        File finalFile = new File(
                finalDirectory,
                GraphicsExportUtils.sanitizeFilename(export.webApp.name) + GraphicsExportUtils.getFileExtension(rawFile.getName())
        );

        // With ATOMIC_MOVE, Files.move throws AtomicMoveNotSupportedException instead of copying
        // when the move can't be atomic, for example across file systems.
        Files.move(rawFile.toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE);

        return finalFile;
    }
}
