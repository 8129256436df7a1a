/*
 * Records the changes made to a filesystem in four lists, and replay applies them to another
 * ReadWriteFS in a fixed order: file deletions, directory deletions, directory creations, then
 * file writes. Writes use the no-mkdir path, so their parent directories must already exist or be
 * among the created ones.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/** List of changes in a ReadWriteFS. Order matters. */
public class Journal {
    public static class WrittenFile {
        public final RelFile file;
        public final String md5;
        /**
         * transient excludes the content from serializers that honour the modifier, leaving only
         * path and hash.
         */
        public final transient FileContent content;

        public WrittenFile(RelFile file, FileContent fc) throws IOException {
            this.file = file;
            this.content = fc;
            // The MD5 is computed eagerly by reading a fresh stream over the whole content, so
            // constructing a WrittenFile costs a full read.
            try (InputStream is = fc.getAsNewStream()) {
                this.md5 = DigestUtils.md5Hex(is);
            }
        }
    }

    public List<RelFile> deletedFiles = new ArrayList<>();
    public List<RelFile> deletedDirectories = new ArrayList<>();
    public List<RelFile> createdDirectories = new ArrayList<>();
    public List<WrittenFile> writtenFiles = new ArrayList<>();

    public boolean isEmpty() {
        return deletedFiles.isEmpty() && deletedDirectories.isEmpty() && createdDirectories.isEmpty() && writtenFiles.isEmpty();
    }

    /**
     * Path order here differs from replay order: deleted directories, created directories, deleted
     * files, written files.
     */
    public List<RelFile> toList() {
        List<RelFile> files = new ArrayList<>();
        files.addAll(deletedDirectories);
        files.addAll(createdDirectories);
        files.addAll(deletedFiles);
        for (WrittenFile wf : writtenFiles) {
            files.add(wf.file);
        }
        return files;
    }

    @VisibleForTesting
    public void replay(ReadWriteFS fs) throws IOException {
        for (RelFile rf : deletedFiles) {
            fs.deleteFile(rf);
        }
        for (RelFile rf : deletedDirectories) {
            fs.deleteDirectory(rf);
        }
        for (RelFile rf : createdDirectories) {
            fs.makeDirectory(rf);
        }
        for (Journal.WrittenFile wf : writtenFiles) {
            fs.writeContentUnsafeNoMkdir(wf.file, wf.content);
        }
    }
}
