/*
 * Read-write filesystem that records changes in an InMemoryDiff layered over a read-only base, and
 * can build a journal of them. Each access method first checks its paths against the current
 * ProtectedFiles set and then delegates to the diff; listings also drop protected entries. These
 * methods and the swap of the protected set all synchronize on the instance, so one operation runs
 * at a time.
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

    private final InMemoryDiff diff;
    /**
     * Starts as a new ProtectedFiles and is replaced whole by setProtectedFiles; the swap applies
     * from the next call.
     */
    private ProtectedFiles protectedFiles = new ProtectedFiles();

    public InMemoryFS2(ReadOnlyFS base, boolean cached, FileContentFactory fileContentFactory) {
        super(fileContentFactory);
        // With cached set, base reads go through an InMemoryCache wrapper; otherwise the diff
        // reads the base directly.
        this.diff = new InMemoryDiff(cached ? new InMemoryCache(base) : base, fileContentFactory);
    }

    public InMemoryFS2(ReadOnlyFS base, boolean cached) {
        // Reuses the base's own content factory.
        this(base, cached, base.getFileContentFactory());
    }

    @Override
    public FileContentFactory getFileContentFactory() {
        return fileContentFactory;
    }

    /**
     * Immediately sets the list of protected files.
     */
    @Override
    synchronized public void setProtectedFiles(ProtectedFiles newProtectedFiles) {
        protectedFiles = newProtectedFiles;
    }

    @Override
    public synchronized Journal buildJournal() throws IOException {
        return diff.buildJournal();
    }

    @Override
    public synchronized boolean deleteFile(RelFile file) throws IOException {
        // The check runs before the diff is touched, so a rejected path leaves the diff unchanged.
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
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        // Protected children are removed from the returned list in place, so callers never see
        // them.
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
        // Both ends are checked, so a file can be moved neither out of nor into a protected
        // location.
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
    public synchronized RelFileAttribute getAttributes(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.getAttributes(file);
    }

    @VisibleForTesting
    public synchronized void checkInvariants() {
        diff.checkInvariants();
    }
}
