/*
 * Protects an in-memory overlay filesystem whose work is all done by an InMemoryDiff built over
 * the base. Each operation first checks its paths against the protected set and then forwards the
 * call, and directory listings also have protected entries filtered out. Optionally the base is
 * wrapped in an InMemoryCache, so repeated reads of it come from memory. Every public method is
 * synchronized, so calls on one instance run one at a time.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class InMemoryFS2 extends ReadWriteFSBase implements JournalizedFS {
    /**
     * Holds the changes and answers all reads, falling back to the base for anything untouched.
     */
    private final InMemoryDiff diff;
    /**
     * Starts empty, so nothing is protected until setProtectedFiles is called.
     */
    private ProtectedFiles protectedFiles = new ProtectedFiles();
    
    /**
     * Create a new in-memory filesystem overlaying a base filesystem.
     * @param cached whether reads from the base filesystem go through an in-memory cache
     */
    public InMemoryFS2(ReadOnlyFS base, boolean cached) {
        diff = new InMemoryDiff(cached ? new InMemoryCache(base) : base);
    }
    
    @Override
    public synchronized void setProtectedFiles(ProtectedFiles pf) {
        this.protectedFiles = pf;
    }
    
    @Override
    public synchronized Journal buildJournal() {
        // Not checked against the protected set; the journal covers whatever the diff recorded.
        return diff.buildJournal();
    }

    @Override
    public synchronized boolean deleteFile(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.deleteFile(file);
    }

    @Override
    public synchronized boolean deleteDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        return diff.deleteDirectory(directory);
    }

    @Override
    public synchronized boolean makeDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        return diff.makeDirectory(directory);
    }

    @Override
    public synchronized void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        protectedFiles.assertNotProtected(file);
        diff.writeContentUnsafeNoMkdir(file, content);
    }

    @Override
    public synchronized void setWritable(RelFile file, boolean canWrite) throws IOException {
        protectedFiles.assertNotProtected(file);
        diff.setWritable(file, canWrite);
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        // The diff can return protected entries, so they are removed from the list it returns
        // before it is passed on; a listing made only of protected entries ends up empty.
        List<RelFile> files = diff.listFilesUnordered(directory);
        Iterator<RelFile> filesIterator = files.iterator();
        while (filesIterator.hasNext()) {
            RelFile file = filesIterator.next();
            if (protectedFiles.isProtected(file)) {
                filesIterator.remove();
            }
        }
        return files;
    }

    @Override
    public synchronized void moveFile(RelFile src, RelFile dst) throws IOException {
        protectedFiles.assertNotProtected(src);
        protectedFiles.assertNotProtected(dst);
        diff.moveFile(src, dst);
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.readContentUnsafe(file);
    }

    @Override
    public synchronized boolean getCanWrite(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.getCanWrite(file);
    }

    @Override
    public synchronized RelFileAttribute getAttributes(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.getAttributes(file);
    }
    
    @VisibleForTesting
    public synchronized void checkInvariants() {
        // Forwards to the diff's own consistency checks, for tests.
        diff.checkInvariants();
    }
}
