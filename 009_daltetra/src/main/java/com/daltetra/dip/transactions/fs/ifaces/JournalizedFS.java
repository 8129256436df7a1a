package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.ProtectedFiles;

import java.io.IOException;

/**
 * A writable layer that keeps its changes apart from the files under it, and can list them as a
 * Journal to be written on commit.
 */
public interface JournalizedFS extends ReadWriteFS {
    public Journal buildJournal() throws IOException;

    /**
     * Files that writes through this layer must not touch.
     */
    public void setProtectedFiles(ProtectedFiles protectedFiles);
}
