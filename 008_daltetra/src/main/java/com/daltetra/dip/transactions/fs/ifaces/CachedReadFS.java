package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * View over a read only FS storage. Can cache the content for optimization.
 */
public interface CachedReadFS extends ReadOnlyFS {

    /**
     * Remove the data for a path and all its children
     */
    void invalidate(RelFile pathToInvalidate);

    /**
     * Update the content of the cache as if the journal was written.
     */
    void updateCache(Journal journal) throws IOException;

    /**
     * Inspecting the content of the FS, for debug only !
     */
    default String inspectionData() {
        StringBuilder sb = new StringBuilder();
        try {
            inspectionData(sb);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return sb.toString();
    }

    /**
     * Same as inspectionData(), written to out.
     */
    void inspectionData(Appendable out) throws IOException;

    /**
     * Dump the content of the FS, for debug only !
     */
    String fullDumpItem(String path);
}
