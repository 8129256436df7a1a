package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

import java.io.IOException;

/**
 * Keeps directories, optionally only those holding a given file.
 */
public class DirectoryFilter implements RelFileFilter {
    /** Path of the file to look for, relative to the directory; null to keep every directory */
    private final String containedFile;

    private DirectoryFilter(String containedFile) {
        this.containedFile = containedFile;
    }

    public static DirectoryFilter all() {
        return new DirectoryFilter(null);
    }

    public static DirectoryFilter containingFile(String relativePath) {
        return new DirectoryFilter(relativePath);
    }

    @Override
    public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException {
        if (!fs.isDirectory(file)) {
            return false;
        }
        return containedFile == null || fs.isFile(file.appendPath(containedFile));
    }
}
