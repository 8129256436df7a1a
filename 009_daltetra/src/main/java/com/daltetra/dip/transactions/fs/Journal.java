package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Journal of a virtual filesystem commit. This is similar to the recursive diff
 * of two directories, except filenames are kept and content hashes instead of
 * the inode.
 * 
 * The journal is then used as a recipe for replaying and generating the result
 * on the output FS.
 * 
 * Paths are represented as RelFile objects.
 */
public class Journal {
    /**
     * The hash is computed from the content at construction time. The content itself is transient,
     * so a serialised entry keeps only the path and the hash.
     */
    public static class WrittenFile {
        public final RelFile file;
        public final String md5;
        public final transient FileContent content;

        public WrittenFile(RelFile file, FileContent fc) {
            this.file = file;
            this.content = fc;
            this.md5 = DigestUtils.md5Hex(fc.getAsBytes());
        }
    }

    public List<RelFile> deletedFiles = new ArrayList<RelFile>();
    public List<RelFile> deletedDirectories = new ArrayList<RelFile>();
    public List<RelFile> createdDirectories = new ArrayList<RelFile>();
    public List<WrittenFile> writtenFiles = new ArrayList<WrittenFile>();
    
    public boolean isEmpty() {
        return deletedFiles.isEmpty() && 
                deletedDirectories.isEmpty() && 
                createdDirectories.isEmpty() && 
                writtenFiles.isEmpty();
    }
    
    /**
     * Paths are grouped by kind of change, not ordered for replay.
     */
    public List<RelFile> toList() {
        List<RelFile> files = new ArrayList<RelFile>();
        files.addAll(deletedDirectories);
        files.addAll(createdDirectories);
        files.addAll(deletedFiles);
        for (WrittenFile wf : writtenFiles) {
            files.add(wf.file);
        }
        return files;
    }
    
    /** Replay the journal on the given filesystem */ 
    public void replay(ReadWriteFS fs) throws IOException {
        // Steps run in this order: file deletions, directory deletions, directory creations, then
        // writes. With the sorting done by buildJournal, a directory is emptied before it is
        // deleted and exists before files are written into it.
        for (RelFile rf : deletedFiles) {
            fs.deleteFile(rf);
        }
        for (RelFile rf : deletedDirectories) {
            fs.deleteDirectory(rf);
        }
        for (RelFile rf : createdDirectories) {
            fs.makeDirectory(rf);
        }
        for (WrittenFile wf : writtenFiles) {
            fs.writeContentUnsafeNoMkdir(wf.file, wf.content);
        }
    }
}
