/*
 * A RelFileFilter whose accept returns true for any input, ignoring both the filesystem and the
 * file.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

/**
 * Keeps every file and directory.
 */
public class AcceptAllFilter implements RelFileFilter {
    @Override
    public boolean accept(ReadOnlyFS fs, RelFile file) {
        return true;
    }
}
