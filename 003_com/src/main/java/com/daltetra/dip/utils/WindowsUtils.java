package com.daltetra.dip.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;
import java.util.stream.Stream;

/**
 * Helpers for Windows file systems.
 */
public class WindowsUtils {

    /** Clears the read-only attribute of the file and, for a folder, of everything in it */
    public static void recursivelyRemoveReadOnlyFlag(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                DosFileAttributeView view = Files.getFileAttributeView(p, DosFileAttributeView.class);
                if (view != null && view.readAttributes().isReadOnly()) {
                    view.setReadOnly(false);
                }
            }
        }
    }
}
