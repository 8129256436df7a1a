/*
 * Implements the write half of a relative-path file system on top of a few primitives that this
 * class does not implement: writeContentUnsafeNoMkdir, makeDirectory, deleteFile and
 * deleteDirectory on a RelFile. String-path overloads turn the path into a RelFile and call the
 * RelFile version. The versions without "NoMkdir" first create the parent directory. Every write
 * turns its input into a FileContent through the FileContentFactory and passes it to
 * writeContentUnsafeNoMkdir. Most public methods synchronize on the instance, and nested calls
 * take the same lock again.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.List;

public abstract class ReadWriteFSBase extends ReadOnlyFSBase implements ReadWriteFS {

    protected ReadWriteFSBase() {
        super();
    }

    protected ReadWriteFSBase(FileContentFactory fileContentFactory) {
        super(fileContentFactory);
    }

    @Override
    synchronized public <T> void  writeObjectNoMkdir(String path, T obj) throws IOException {
        // RelFile.fromPath splits on '/', drops empty and "." elements and resolves "..", so
        // "a/./b/../c" becomes a/c. A path that climbs above the root, such as "../x", throws
        // IllegalArgumentException before anything is written.
        writeObjectNoMkdir(RelFile.fromPath(path), obj);
    }
    @Override
    synchronized public boolean deleteFile(String path) throws IOException {
        return deleteFile(RelFile.fromPath(path));
    }
    @Override
    synchronized public boolean deleteDirectory(String path) throws IOException {
        return deleteDirectory(RelFile.fromPath(path));
    }
    @Override
    synchronized public boolean makeDirectory(String path) throws IOException {
        return makeDirectory(RelFile.fromPath(path));
    }
    @Override
    synchronized public void writeStringUTF8NoMkdir(String path, String content) throws IOException {
        writeStringUTF8NoMkdir(RelFile.fromPath(path), content);
    }
    @Override
    synchronized public <T> void writeObjectUnsafeNoMkdir(String path, T obj) throws IOException {
        writeObjectUnsafeNoMkdir(RelFile.fromPath(path), obj);
    }
    @Override
    synchronized public <T> void writeObjectNoMkdir(RelFile file, T obj) throws IOException {
        // This serializes the object to pretty-printed JSON text and stores that text as string
        // content. writeObjectUnsafeNoMkdir instead passes the object itself to fromObject.
        writeContentUnsafeNoMkdir(file, getFileContentFactory().fromString(JSON.prettyAsFile(obj)));
    }
    @Override
    synchronized public <T> void writeObject(RelFile file, T obj) throws IOException {
        // getParent is null only for the root. A one-element path such as "f" has the root as its
        // parent, so makeDirectory is called on the root.
        if (file.getParent() != null) {
            makeDirectory(file.getParent());
        }
        writeObjectNoMkdir(file, obj);
    }
    @Override
    synchronized public <T> void writeObjectUnsafe(RelFile file, T obj) throws IOException {
        if (file.getParent() != null) {
            makeDirectory(file.getParent());
        }
        writeObjectUnsafeNoMkdir(file, obj);
    }
    @Override
    synchronized public <T> void writeObject(String path, T obj) throws IOException {
        writeObject(RelFile.fromPath(path), obj);
    }
    @Override
    synchronized public <T> void writeObjectUnsafe(String path, T obj) throws IOException {
        writeObjectUnsafe(RelFile.fromPath(path), obj);
    }
    @Override
    synchronized public void  writeStringUTF8(String path, String str) throws IOException {
        writeStringUTF8(RelFile.fromPath(path), str);
    }
    @Override
    synchronized public void  writeStringUTF8(RelFile file, String str) throws IOException {
        if (file.getParent() != null) {
            makeDirectory(file.getParent());
        }
        writeStringUTF8NoMkdir(file, str);
    }
    @Override
    synchronized public void copyFile(RelFile src, RelFile dst) throws IOException{
        // Only the source is checked for being a file, so copying a directory through copyFile
        // throws here rather than copying part of it.
        if (!isFile(src)) {
            throw new IOException(src + " is not a file");
        }
        if (dst.isRoot()) {
            throw new IOException("/ is not a valid destination filename");
        }
        // The parent is created before the equality test below, so copying a file onto itself
        // still calls makeDirectory.
        if (dst.getParent() != null) {
            makeDirectory(dst.getParent());
        }
        // Copying a file onto itself writes nothing.
        if (!src.equals(dst)) {
            writeContentUnsafeNoMkdir(dst, readContentUnsafe(src));
        }
    }
    @Override
    synchronized public void copyRelFile(RelFile orig, RelFile copy) throws IOException {
        if (isFile(orig)) {
            copyFile(orig,copy);
        } else {
            // Without this check, copying /a into /a/b would list b inside a and copy into itself
            // without end.
            if (copy.isStrictChildOf(orig)) {
                throw new IOException("Cannot copy '" + orig + "' to '" + copy + "' because cannot copy directory in subdirectory");
            }
            makeDirectory(copy);
            for(RelFile o : listFiles(orig)) {
                // Each child keeps its leaf name under the new directory, so /a/x copied to /c
                // becomes /c/x, recursing into subdirectories.
                RelFile c = new RelFile(copy, o.getLeafName());
                copyRelFile(o, c);
            }
        }
    }
    @Override
    synchronized public void moveFile(RelFile src, RelFile dst) throws IOException {
        if (src == null) {
            throw new IOException("src is null");
        }
        if (dst == null) {
            throw new IOException("dst is null");
        }
        // Returning here matters: copyFile would write nothing for an equal path, and deleteFile
        // would then remove the only copy.
        if (src.equals(dst)) {
            return;
        }
        if (dst.isStrictChildOf(src)) {
            throw new IOException("Cannot move '" + src + "' to '" + dst + "' because cannot copy directory in subdirectory");
        }
        // The move is a copy followed by a delete, so it moves a single file only. A directory
        // source fails in copyFile, and if the delete throws, both copies remain.
        copyFile(src, dst);
        deleteFile(src);
    }
    @Override
    synchronized public void writeBytes(RelFile file, byte[] bytes) throws IOException {
        if (file.getParent() != null) {
            makeDirectory(file.getParent());
        }
        writeBytesUnsafeNoMkdir(file, bytes);
    }
    @Override
    synchronized public void writeBytes(String path, byte[] bytes) throws IOException{
        writeBytes(RelFile.fromPath(path),bytes);
    }
    @Override
    synchronized public void writeStringUTF8NoMkdir(RelFile file, String content) throws IOException {
        writeContentUnsafeNoMkdir(file, getFileContentFactory().fromString(content));
    }
    @Override
    synchronized public <T> void writeObjectUnsafeNoMkdir(RelFile file, T obj) throws IOException {
        writeContentUnsafeNoMkdir(file, getFileContentFactory().fromObject(obj));
    }
    @Override
    synchronized public void writeBytesUnsafeNoMkdir(RelFile file, byte[] bytes) throws IOException {
        writeContentUnsafeNoMkdir(file, getFileContentFactory().fromUncompressedBytes(bytes));
    }
    @Override
    synchronized public void writeCompressedBytesUnsafeNoMkdir(RelFile file, ReadOnlyFS.CompressedFileData data) throws IOException {
        // The factory receives the compressed bytes together with their uncompressed length and
        // the compressor.
        writeContentUnsafeNoMkdir(file, getFileContentFactory().fromCompressedBytes(data.compressedBytes, data.uncompressedLength, data.compressor));
    }

    /**
     * The content is built by the FileContentFactory and written when the stream is closed.
     */
    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        // This method is not synchronized. The callback runs when the caller closes the stream,
        // after writeStream has already released its lock, and writes to the path captured here.
        return new RelFileOutputStream(file, getFileContentFactory().fromOutputStream(content -> writeContentUnsafeNoMkdir(file, content)));
    }
    @Override
    synchronized public RelFileOutputStream writeStream(RelFile file) throws IOException {
        if (file.getParent() != null) {
            makeDirectory(file.getParent());
        }
        return writeStreamNoMkdir(file);
    }
    @Override
    synchronized public RelFileOutputStream writeStream(String path) throws IOException {
        return writeStream(RelFile.fromPath(path));
    }
    @Override
    synchronized public void moveFile(String srcPath, String dstPath) throws IOException {
        moveFile(RelFile.fromPath(srcPath), RelFile.fromPath(dstPath));
    }

    /**
     * A directory of another FS, seen as the root of its own, for reading and writing.
     */
    public static class ReadWriteDirectoryView extends ReadWriteFSBase {
        /**
         * Writes, deletes and directory changes go to base with paths translated into the chosen
         * directory.
         */
        private final ReadWriteFS base;
        /**
         * Reads are delegated to this reader, and its toBase maps a path of this view to the
         * matching path in base.
         */
        private final ReadOnlyDirectoryView reader;

        public ReadWriteDirectoryView(ReadWriteFS base, RelFile directory) {
            // Sharing the base's factory means content built by the inherited write helpers
            // matches what base itself would build.
            super(base.getFileContentFactory());
            this.base = base;
            this.reader = new ReadOnlyDirectoryView(base, directory);
        }

        @Override
        public RelFileAttribute getAttributes(RelFile file) throws IOException {
            return reader.getAttributes(file);
        }

        @Override
        public List<RelFile> listFilesUnordered(RelFile dir) throws IOException {
            return reader.listFilesUnordered(dir);
        }

        @Override
        public FileContent readContentUnsafe(RelFile file) throws IOException {
            return reader.readContentUnsafe(file);
        }

        @Override
        public RelFileInputStream readStream(RelFile file) throws IOException {
            return reader.readStream(file);
        }

        @Override
        public boolean deleteFile(RelFile file) throws IOException {
            // These overrides are not synchronized and take no lock of their own. Any locking
            // comes from base.
            return base.deleteFile(reader.toBase(file));
        }

        @Override
        public boolean deleteDirectory(RelFile dir) throws IOException {
            return base.deleteDirectory(reader.toBase(dir));
        }

        @Override
        public boolean makeDirectory(RelFile dir) throws IOException {
            return base.makeDirectory(reader.toBase(dir));
        }

        @Override
        public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
            // All inherited write helpers of the view end here, so they reach base under the
            // translated path.
            base.writeContentUnsafeNoMkdir(reader.toBase(file), content);
        }

        @Override
        public void moveFile(RelFile src, RelFile dst) throws IOException {
            // The move is passed to base as a single call with both paths translated, rather than
            // the inherited copy-then-delete going through the view.
            base.moveFile(reader.toBase(src), reader.toBase(dst));
        }

        @Override
        public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
            // The base's stream does the writing, and the wrapper carries the view-relative file.
            return new RelFileOutputStream(file, base.writeStreamNoMkdir(reader.toBase(file)));
        }
    }
}
