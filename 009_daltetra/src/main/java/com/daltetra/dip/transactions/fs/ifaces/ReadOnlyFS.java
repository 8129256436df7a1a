/*
 * Declares the read operations of a file system addressed by RelFile paths, most also offered with
 * an overload that takes a path string. Implementations answer listings, existence, file type,
 * timestamps, lengths and attributes, and hand out content as FileContent, bytes, strings, typed
 * objects or streams. The two default methods build directory views by wrapping this FS in
 * ReadOnlyFSBase.ReadOnlyDirectoryView, and the string form converts its path with
 * RelFile.fromPath before delegating. CompressedFileData is the form in which already compressed
 * content is passed to ReadWriteFS.writeCompressedBytesUnsafeNoMkdir.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.ReadOnlyFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;

import java.io.IOException;
import java.util.List;

public interface ReadOnlyFS {
	public List<RelFile> listFilesUnordered(RelFile directory) throws IOException;
    public FileContent readContentUnsafe(RelFile file) throws IOException;
    public boolean isFile(RelFile file) throws IOException;
    public boolean isDirectory(RelFile directory) throws IOException;
    public long getLastModified(RelFile file) throws IOException;
    public long getLength(RelFile file) throws IOException;
    public List<RelFile> listFiles(String directory) throws IOException;
    public <T> T readObject(RelFile file, Class<T> clazz) throws IOException;
    public <T> T readObject(String file, Class<T> clazz) throws IOException;
    public String readStringUTF8(String file) throws IOException;
    public boolean isFile(String file) throws IOException;
    public boolean isDirectory(String file) throws IOException;
    public <T> T readObjectUnsafe(String file, Class<T> clazz) throws IOException;
    public String dumpTree() throws IOException;
    public List<RelFile> listRecursive(RelFile directory) throws IOException;
    public List<RelFile> listRecursive(String directory) throws IOException;
    public boolean exists(RelFile file) throws IOException;
    /**
     * Declared without public, but interface members are implicitly public, so it is as visible as
     * the others.
     */
    boolean exists(String path) throws IOException;

    public List<RelFile> listFiles(RelFile directory) throws IOException;
    public List<RelFile> listFiles(RelFile directory, RelFileFilter filter) throws IOException;
    public List<RelFile> listFiles(String directory, RelFileFilter filter) throws IOException;

    public long getLastModified(String directory) throws IOException;
    public long getLength(String directory) throws IOException;

    public <T> T readObjectDefault(String file, Class<T> clazz) throws IOException;
    public <T> T readObjectDefault(RelFile file, Class<T> clazz) throws IOException;
    public byte[] readBytes(RelFile file) throws IOException;
    public byte[] readBytes(String file) throws IOException;
    public <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException;
    public byte[] readBytesUnsafe(RelFile rel) throws IOException;
    public String readStringUTF8(RelFile file) throws IOException;

    /**
     * Opens the content of a file; the caller closes the stream.
     */
    public RelFileInputStream readStream(RelFile file) throws IOException;
    public RelFileInputStream readStream(String path) throws IOException;

    /**
     * This FS seen from one of its directories: paths given to the view are relative to it.
     */
    default ReadOnlyFS directoryView(RelFile directory) {
        // Each call builds a new view object; ReadWriteFS overrides both overloads so that views
        // of writable file systems stay writable.
        return new ReadOnlyFSBase.ReadOnlyDirectoryView(this, directory);
    }

    default ReadOnlyFS directoryView(String directory) {
        // Both overloads end in the RelFile one, so an implementation that overrides only that one
        // changes both.
        return directoryView(RelFile.fromPath(directory));
    }

    public <T> T readObjectDefaultUnsafe(String path, Class<T> clazz) throws IOException;
    public <T> T readObjectDefaultUnsafe(RelFile path, Class<T> clazz) throws IOException;

    /**
     * Callers such as InMemoryCache read a null result as the file not existing.
     */
    public RelFileAttribute getAttributes(RelFile rel) throws IOException;

    /**
     * The factory that builds the FileContent this FS hands out and takes in.
     */
    public FileContentFactory getFileContentFactory();

    /**
     * Bytes of a file as compressed by compressor, with the length they have once uncompressed.
     */
    public static class CompressedFileData {
        public final byte[] compressedBytes;
        /**
         * The size the content has once the compressor expands it, known without uncompressing
         * compressedBytes.
         */
        public final long uncompressedLength;
        public final FileContentCompressor compressor;

        /**
         * Stores the array as passed, without copying it, so later changes to that array show
         * through compressedBytes.
         */
        public CompressedFileData(byte[] compressedBytes, long uncompressedLength, FileContentCompressor compressor) {
            this.compressedBytes = compressedBytes;
            this.uncompressedLength = uncompressedLength;
            this.compressor = compressor;
        }
    }
}
