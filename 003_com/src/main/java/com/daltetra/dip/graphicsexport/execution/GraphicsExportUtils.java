/*
 * Static file helpers for export. They pick a file name not yet on disk, map text to a limited
 * filename character set, take a file's extension, and list a directory as an immutable list.
 */
package com.daltetra.dip.graphicsexport.execution;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import org.springframework.util.StringUtils;

public class GraphicsExportUtils {
    public static File makeUniqueFile(File file) {
        Preconditions.checkNotNull(file, "file cannot be null");

        if (file.exists()) {
            String fileName = file.getName();
            // The extension keeps its dot. If "chart.png" exists, the loop tries "chart-1.png",
            // then "chart-2.png", and so on until a name is free.
            int extensionIndex = fileName.lastIndexOf('.');
            String baseName;
            String extension;
            if (extensionIndex >= 0) {
                baseName = fileName.substring(0, extensionIndex);
                extension = fileName.substring(extensionIndex);
            } else {
                baseName = fileName;
                extension = "";
            }

            File newFile;
            int i = 1;
            do {
                newFile = new File(file.getParentFile(), baseName + "-" + i + extension);
                i++;
            } while (newFile.exists());

            return newFile;
        } else {
            return file;
        }
    }

    public static String sanitizeFilename(String str) {
        if (str == null) {
            return null;
        }

        // Spaces become hyphens, and any character other than a letter, digit, hyphen, underscore
        // or dot becomes an underscore. Trailing underscores are then removed, so "My chart?"
        // becomes "My-chart".
        return StringUtils.trimTrailingCharacter(str
                .replace(" ", "-")
                .replaceAll("[^A-Za-z0-9\\-_\\.]", "_"), '_'
        );
    }

    public static String getFileExtension(String filename) {
        if (filename == null) {
            return null;
        }

        // The result includes the dot and covers only the last segment, so "a.tar.gz" gives ".gz".
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex < 0) {
            return "";
        }

        return filename.substring(dotIndex);
    }

    public static List<File> listFiles(File directory, FilenameFilter filter) {
        // File.listFiles returns null when the path is not a readable directory, and that null
        // becomes an empty list.
        return toImmutableList(directory.listFiles(filter));
    }

    private GraphicsExportUtils() {
    }

    private static List<File> toImmutableList(File[] files) {
        if (files == null) {
            return ImmutableList.of();
        }

        return ImmutableList.copyOf(files);
    }
}
