package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

/**
 * Keeps the entries whose name has the given extension, by name only.
 */
public class ExtensionFilter implements RelFileFilter {
    private final String dotExtension;

    public ExtensionFilter(String extension) {
        this.dotExtension = "." + extension;
    }

    public static ExtensionFilter json() {
        return new ExtensionFilter("json");
    }

    @Override
    public boolean accept(ReadOnlyFS fs, RelFile file) {
        return file.getLeafName().endsWith(dotExtension);
    }
}
