/*
 * A read-only file system whose cached reads can be dropped for a path or refreshed from a
 * journal.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

public interface CachedReadFS extends ReadOnlyFS {
    public void invalidate(RelFile pathToInvalidate);
    public void updateCache(Journal journal) throws IOException;
}
