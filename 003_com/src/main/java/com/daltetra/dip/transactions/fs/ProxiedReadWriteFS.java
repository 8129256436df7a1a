/*
 * Forwards every read-write operation to the file system returned by getDelegateFS, running each
 * call through wrapFSAccess inherited from ProxiedReadOnlyFS. The delegate is looked up inside
 * each lambda, so it is fetched anew on every operation. Methods that return an output stream pass
 * the delegate's stream through wrapFSOutputStream, which subclasses can override and which
 * returns it unchanged by default. String-path and RelFile overloads are forwarded as given,
 * leaving path handling to the delegate.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;

import java.io.IOException;

/**
 * Base class for FS implementation that proxy all accesses to another provided FS
 */
public abstract class ProxiedReadWriteFS extends ProxiedReadOnlyFS implements ReadWriteFS {

    /**
     * Narrows the inherited delegate type to ReadWriteFS so the write methods below can call it;
     * it is called once per forwarded operation.
     */
    @Override
    protected abstract ReadWriteFS getDelegateFS();
    
    /**
     * Hook for the three stream-returning methods; it runs inside wrapFSAccess, so exceptions it
     * throws pass through the same wrapper as the delegate call.
     */
    protected RelFileOutputStream wrapFSOutputStream(RelFileOutputStream os) throws IOException {
        return os;
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        // The delegate's result is returned as is; any extra handling lives in wrapFSAccess.
        return wrapFSAccess(() -> getDelegateFS().deleteFile(file));
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().deleteDirectory(directory));
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().makeDirectory(directory));
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        // Void operations go through the same wrapFSAccess with a lambda that returns nothing;
        // checks such as protection and atomic writes come from the delegate.
        wrapFSAccess(() -> getDelegateFS().writeContentUnsafeNoMkdir(file, content));
    }

    @Override
    public <T> void writeObjectNoMkdir(String path, T obj) throws IOException {
        // The String path is handed over unparsed, so the delegate decides how it maps to a file.
        wrapFSAccess(() -> getDelegateFS().writeObjectNoMkdir(path, obj));
    }

    @Override
    public boolean deleteFile(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().deleteFile(path));
    }

    @Override
    public RelFileOutputStream writeStream(String path) throws IOException {
        // Only opening the stream is wrapped; writes and close on the returned stream go straight
        // to it, outside wrapFSAccess.
        return wrapFSAccess(() -> wrapFSOutputStream(getDelegateFS().writeStream(path)));
    }

    @Override
    public boolean deleteDirectory(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().deleteDirectory(path));
    }

    @Override
    public boolean makeDirectory(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().makeDirectory(path));
    }

    @Override
    public void writeStringUTF8NoMkdir(String path, String content) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeStringUTF8NoMkdir(path, content));
    }

    @Override
    public <T> void writeObjectUnsafeNoMkdir(String path, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObjectUnsafeNoMkdir(path, obj));
    }

    @Override
    public <T> void writeObjectNoMkdir(RelFile file, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObjectNoMkdir(file, obj));
    }

    @Override
    public <T> void writeObject(RelFile file, T obj) throws IOException {
        // The mkdir variant is forwarded as a single call, so parent creation and the write happen
        // inside one wrapFSAccess.
        wrapFSAccess(() -> getDelegateFS().writeObject(file, obj));
    }

    @Override
    public <T> void writeObject(String path, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObject(path, obj));
    }

    @Override
    public <T> void writeObjectUnsafe(RelFile file, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObjectUnsafe(file, obj));
    }

    @Override
    public <T> void writeObjectUnsafe(String path, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObjectUnsafe(path, obj));
    }

    @Override
    public void writeStringUTF8(String path, String str) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeStringUTF8(path, str));
    }

    @Override
    public void writeStringUTF8(RelFile file, String str) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeStringUTF8(file, str));
    }

    @Override
    public void copyFile(RelFile src, RelFile dst) throws IOException {
        // The copy is delegated as one call, so the delegate decides how src is read and dst
        // written.
        wrapFSAccess(() -> getDelegateFS().copyFile(src, dst));
    }

    @Override
    public void moveFile(RelFile src, RelFile dst) throws IOException {
        // A move is forwarded whole rather than split into copy and delete here.
        wrapFSAccess(() -> getDelegateFS().moveFile(src, dst));
    }

    @Override
    public void moveFile(String srcPath, String dstPath) throws IOException {
        wrapFSAccess(() -> getDelegateFS().moveFile(srcPath, dstPath));
    }

    @Override
    public void copyRelFile(RelFile src, RelFile dst) throws IOException {
        wrapFSAccess(() -> getDelegateFS().copyRelFile(src, dst));
    }

    @Override
    public void writeBytes(RelFile file, byte[] bytes) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeBytes(file, bytes));
    }

    @Override
    public void writeBytes(String path, byte[] bytes) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeBytes(path, bytes));
    }

    @Override
    public void writeBytesUnsafeNoMkdir(RelFile file, byte[] bytes) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeBytesUnsafeNoMkdir(file, bytes));
    }

    @Override
    public void writeStringUTF8NoMkdir(RelFile file, String content) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeStringUTF8NoMkdir(file, content));
    }

    @Override
    public <T> void writeObjectUnsafeNoMkdir(RelFile file, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObjectUnsafeNoMkdir(file, obj));
    }

    @Override
    public void writeCompressedBytesUnsafeNoMkdir(RelFile file, ReadOnlyFS.CompressedFileData compressedFileData) throws IOException {
        // Compressed data is passed through untouched; any decompression is the delegate's work.
        wrapFSAccess(() -> getDelegateFS().writeCompressedBytesUnsafeNoMkdir(file, compressedFileData));
    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        // Same wrapping as writeStream; whether parents get created is left to the delegate.
        return wrapFSAccess(() -> wrapFSOutputStream(getDelegateFS().writeStreamNoMkdir(file)));
    }

    @Override
    public RelFileOutputStream writeStream(RelFile file) throws IOException {
        return wrapFSAccess(() -> wrapFSOutputStream(getDelegateFS().writeStream(file)));
    }

}
