package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

import java.io.IOException;

/**
 * Keeps the regular files whose name ends with the given suffix ("ipynb", ".py", ".json").
 */
public class FileFilter implements RelFileFilter {
    private final String suffix;

    public FileFilter(String suffix) {
        this.suffix = suffix;
    }

    public static FileFilter json() {
        return new FileFilter(".json");
    }

    @Override
    public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException {
        return file.getLeafName().endsWith(suffix) && fs.isFile(file);
    }
}
