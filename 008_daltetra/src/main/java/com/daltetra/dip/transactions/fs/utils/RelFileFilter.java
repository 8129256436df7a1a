package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

import java.io.IOException;

/**
 * Chooses which files of a ReadOnlyFS a listing or a copy keeps.
 */
public interface RelFileFilter {
    public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException;

    /** Accepts a file only when both filters accept it; other is not asked when this one refuses */
    default RelFileFilter and(RelFileFilter other) {
        return (fs, file) -> accept(fs, file) && other.accept(fs, file);
    }
}
