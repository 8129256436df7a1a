/*
 * Adds writing to a ReadOnlyFS: deleting files and directories, creating directories, copying and
 * moving, and writing content, bytes, strings, objects and streams. Most writes come in pairs, one
 * of them named NoMkdir; for streams, the docs state that the NoMkdir form needs the parent
 * directory to exist and the other creates it. The default methods build on the abstract ones.
 * deleteFileOrDirectory chooses deleteDirectory or deleteFile from isDirectory and isFile, and
 * writeZip wraps the stream from writeStream in a ZipWriteFS. directoryView is overridden so that
 * a view of a writable FS is writable too.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.ReadWriteFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;

import java.io.IOException;

public interface ReadWriteFS extends ReadOnlyFS {
    public boolean deleteFile(RelFile path) throws IOException;
    public boolean deleteDirectory(RelFile path) throws IOException;
    public boolean makeDirectory(RelFile path) throws IOException;
    public void writeContentUnsafeNoMkdir(RelFile path, FileContent content) throws IOException;
    public <T> void writeObjectNoMkdir(String path, T o) throws IOException;

    public boolean deleteFile(String path) throws IOException;
    public boolean deleteDirectory(String path) throws IOException;
    public boolean makeDirectory(String path) throws IOException;
    public void writeStringUTF8NoMkdir(String path, String content) throws IOException;
    public <T> void writeObjectUnsafeNoMkdir(String path, T o) throws IOException;
    public <T> void writeObjectNoMkdir(RelFile path, T o) throws IOException;

    public <T> void writeObject(RelFile path, T o) throws IOException;
    public <T> void writeObjectUnsafe(RelFile path, T o) throws IOException;
    public <T> void writeObject(String path, T o) throws IOException;
    public <T> void writeObjectUnsafe(String path, T o) throws IOException;

    public void writeStringUTF8(String path, String content) throws IOException;
    public void writeStringUTF8(RelFile folder, String content) throws IOException;
    public void copyFile(RelFile sourceFile, RelFile targetFile) throws IOException;
    public void moveFile(RelFile sourceFile, RelFile targetFile) throws IOException;
    public void copyRelFile(RelFile sourceRelFile, RelFile destinationRelFile) throws IOException;
    public void writeBytes(RelFile path, byte[] bytes) throws IOException;
    public void writeBytes(String path, byte[] bytes) throws IOException;

    public void writeStringUTF8NoMkdir(RelFile path, String s) throws IOException;
    public <T> void writeObjectUnsafeNoMkdir(RelFile path, T o) throws IOException;
    public void writeBytesUnsafeNoMkdir(RelFile path, byte[] bytes) throws IOException;
    /**
     * Takes content that is already compressed, with its compressor and uncompressed length,
     * packed as ReadOnlyFS.CompressedFileData.
     */
    public void writeCompressedBytesUnsafeNoMkdir(RelFile path, ReadOnlyFS.CompressedFileData compressedFileData) throws IOException;

    /**
     * Opens the content of a file for writing; it is written when the stream is closed. The
     * parent directory must exist.
     */
    public RelFileOutputStream writeStreamNoMkdir(RelFile path) throws IOException;
    /**
     * Same as writeStreamNoMkdir, creating the parent directories first.
     */
    public RelFileOutputStream writeStream(RelFile path) throws IOException;
    public RelFileOutputStream writeStream(String path) throws IOException;
    public void moveFile(String sourcePath, String targetPath) throws IOException;

    /**
     * Deletes the file or the directory (with its content) at this path, if any.
     * @return true if something was deleted
     */
    default boolean deleteFileOrDirectory(RelFile path) throws IOException {
        // A directory goes to deleteDirectory, which takes its content with it; a path is tried as
        // a file only once it is known not to be a directory.
        if (isDirectory(path)) {
            return deleteDirectory(path);
        } else if (isFile(path)) {
            return deleteFile(path);
        }
        // Neither a directory nor a file: nothing is deleted, and a missing path gives false
        // rather than an exception.
        return false;
    }

    default boolean deleteFileOrDirectory(String path) throws IOException {
        // The string is parsed with RelFile.fromPath, so both overloads share the RelFile logic.
        return deleteFileOrDirectory(RelFile.fromPath(path));
    }

    /**
     * A zip archive written into this file, creating the parent directories; the file is written
     * when the archive is closed.
     */
    default ZipWriteFS writeZip(RelFile file) throws IOException {
        // Built on writeStream, not writeStreamNoMkdir, which is where the creation of parent
        // directories comes from; the caller must close the returned ZipWriteFS for the file to be
        // written.
        return new ZipWriteFS(writeStream(file));
    }

    /**
     * Narrows the return type to ReadWriteFS so that writes can go through a view; without it, the
     * ReadOnlyFS default would hand back a read-only view.
     */
    @Override
    default ReadWriteFS directoryView(RelFile directory) {
        return new ReadWriteFSBase.ReadWriteDirectoryView(this, directory);
    }

    @Override
    default ReadWriteFS directoryView(String directory) {
        return directoryView(RelFile.fromPath(directory));
    }

}
