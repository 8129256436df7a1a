/*
 * Wraps a read-only base filesystem with an InMemoryDiff that records writes, moves, deletions and
 * directory creations, and delegates reads and writes to that diff. Each operation on files or
 * directories is synchronized on this instance and first passes the paths it touches to the
 * current ProtectedFiles before the diff sees them. buildJournal exports the recorded changes.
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

/** Implements an in-memory, transactional and copy-on-write filesystem wrapping on read-only wrapped base filesystem */
public class InMemoryFS extends ReadWriteFSBase implements JournalizedFS {

    private final InMemoryDiff diff;
    /**
     * Starts as a default set and can be swapped through setProtectedFiles; since access is
     * synchronized, each operation sees one consistent set.
     */
    private ProtectedFiles protectedFiles = new ProtectedFiles();
    
    /** @param cached if true, the base is wrapped in an InMemoryCache */
    public InMemoryFS(ReadOnlyFS base, boolean cached, FileContentFactory fileContentFactory) {
    	super(fileContentFactory);
        // With cached true, base reads pass through an InMemoryCache before reaching the diff.
        this.diff = new InMemoryDiff(cached ? new InMemoryCache(base) : base, fileContentFactory);
    }

    /** A filesystem held in memory only, starting empty */
    public InMemoryFS() {
        // BlackHoleFS as base, no temp-file storage and no compression.
        this(new BlackHoleFS(), false, FileContentFactory.DEFAULT);
    }

    public InMemoryFS(ReadOnlyFS base, boolean cached) {
    	// Reuses the base's factory, so compression and temp storage match the base filesystem.
    	this(base, cached, base.getFileContentFactory());
    }
    
    @Override
    public FileContentFactory getFileContentFactory() {
        return this.fileContentFactory;
    }
    
    @Override
    public synchronized void setProtectedFiles(ProtectedFiles pf) {
        protectedFiles = pf;
    }

    @Override
    public synchronized Journal buildJournal() throws IOException {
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
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // The directory itself is checked, and protected entries are then removed from the
        // returned list rather than raising an error, so listing a folder that holds protected
        // files still works. This requires the diff to return a modifiable list.
        protectedFiles.assertNotProtected(directory);
        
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
        // Both source and destination are checked before the diff changes anything.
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
