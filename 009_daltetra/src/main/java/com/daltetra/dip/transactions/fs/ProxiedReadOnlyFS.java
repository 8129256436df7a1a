/*
 * Forwards each ReadOnlyFS method it overrides to the FS returned by getDelegateFS, running every
 * one of them except getFileContentFactory inside wrapFSAccess. A subclass can therefore add a
 * check, a lock or bookkeeping around all reads by overriding that single method. Because
 * getDelegateFS is called inside each wrapped lambda, the lookup itself falls under the same check
 * or lock, and a swapped delegate is picked up by the next call. readStream also passes the opened
 * stream through wrapFSInputStream within the same wrapped call.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;

import java.io.IOException;
import java.util.List;

/**
 * Base class for FS implementation that proxy all read accesses to another provided FS. Every call
 * goes through wrapFSAccess, where subclasses check that they are still usable, take locks, etc.
 */
public abstract class ProxiedReadOnlyFS implements ReadOnlyFS {

    /**
     * A call to the delegate FS that gives a result.
     */
    @FunctionalInterface
    protected interface WrappedMethodCall<T> {
        /**
         * Only IOException may escape, which is what the read methods declare, so wrapFSAccess can
         * rethrow it without wrapping.
         */
        T call() throws IOException;
    }

    /**
     * A call to the delegate FS that gives no result.
     */
    @FunctionalInterface
    protected interface WrappedVoidMethodCall {
        /**
         * Turned into a WrappedMethodCall that returns null by the final wrapFSAccess overload
         * below.
         */
        void call() throws IOException;
    }

    /**
     * The FS that the calls go to. May change from a call to the next.
     */
    protected abstract ReadOnlyFS getDelegateFS();

    /**
     * Not run through wrapFSAccess, so it asks whatever delegate is current with no subclass check
     * or lock around it.
     */
    @Override
    public FileContentFactory getFileContentFactory() {
        return getDelegateFS().getFileContentFactory();
    }

    /**
     * Runs one call to the delegate; the default just runs it.
     */
    protected <T> T wrapFSAccess(WrappedMethodCall<T> r) throws IOException {
        // An override that never calls r.call() leaves the delegate untouched, and whatever it
        // returns becomes the read method's result; an exception thrown here reaches the caller of
        // that method.
        return r.call();
    }

    /**
     * Runs a call without result through the same wrapFSAccess as the others.
     */
    protected final void wrapFSAccess(WrappedVoidMethodCall r) throws IOException {
        // The lambda block returns a value, so Java picks the WrappedMethodCall overload and this
        // method does not call itself; being final, it cannot be made to skip the generic hook.
        wrapFSAccess(() -> {
            r.call();
            return null;
        });
    }

    /**
     * Hook for wrapping streams returned by the delegate; the default returns the stream as is.
     */
    protected RelFileInputStream wrapFSInputStream(RelFileInputStream is) throws IOException {
        // Runs inside the wrapFSAccess of readStream, just after the delegate opened the stream.
        return is;
    }

    @Override
    public RelFileInputStream readStream(RelFile file) throws IOException {
        // Only the opening happens inside wrapFSAccess; bytes read later from the returned stream
        // go straight to the delegate's stream unless wrapFSInputStream wrapped it.
        return wrapFSAccess(() -> wrapFSInputStream(getDelegateFS().readStream(file)));
    }

    @Override
    public RelFileInputStream readStream(String path) throws IOException {
        // String paths are handed on as they are, so the delegate does all path parsing.
        return wrapFSAccess(() -> wrapFSInputStream(getDelegateFS().readStream(path)));
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // The delegate's list is returned itself; no copy is made here.
        return wrapFSAccess(() -> getDelegateFS().listFilesUnordered(directory));
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readContentUnsafe(file));
    }

    @Override
    public boolean isFile(RelFile file) throws IOException {
        // isFile, isDirectory and exists each make a separate wrapped access, so a check followed
        // by a read spans two wrapped calls, and the delegate may change between them.
        return wrapFSAccess(() -> getDelegateFS().isFile(file));
    }

    @Override
    public boolean isDirectory(RelFile directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().isDirectory(directory));
    }

    @Override
    public long getLastModified(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().getLastModified(file));
    }

    @Override
    public long getLength(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().getLength(file));
    }

    @Override
    public List<RelFile> listFiles(String directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listFiles(directory));
    }

    @Override
    public <T> T readObject(RelFile file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObject(file, clazz));
    }

    @Override
    public <T> T readObject(String file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObject(file, clazz));
    }

    @Override
    public String readStringUTF8(String file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readStringUTF8(file));
    }

    @Override
    public boolean isFile(String file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().isFile(file));
    }

    @Override
    public boolean isDirectory(String file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().isDirectory(file));
    }

    @Override
    public <T> T readObjectUnsafe(String file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObjectUnsafe(file, clazz));
    }

    /**
     * The whole dump runs as one wrapped call, so any lock a subclass takes is held for the full
     * walk of the tree.
     */
    @Override
    public String dumpTree() throws IOException {
        return wrapFSAccess(() -> getDelegateFS().dumpTree());
    }

    @Override
    public List<RelFile> listRecursive(RelFile directory) throws IOException {
        // Like dumpTree, the full recursive listing is one wrapped access, not one access per
        // directory.
        return wrapFSAccess(() -> getDelegateFS().listRecursive(directory));
    }

    @Override
    public List<RelFile> listRecursive(String directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listRecursive(directory));
    }

    @Override
    public boolean exists(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().exists(file));
    }

    @Override
    public boolean exists(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().exists(path));
    }

    @Override
    public List<RelFile> listFiles(RelFile directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listFiles(directory));
    }

    @Override
    public List<RelFile> listFiles(RelFile directory, RelFileFilter filter) throws IOException {
        // The filter goes to the delegate unchanged; if the delegate calls it during the listing,
        // that happens while this wrapped call is still running.
        return wrapFSAccess(() -> getDelegateFS().listFiles(directory, filter));
    }

    @Override
    public List<RelFile> listFiles(String directory, RelFileFilter filter) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listFiles(directory, filter));
    }

    @Override
    public long getLastModified(String directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().getLastModified(directory));
    }

    @Override
    public long getLength(String directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().getLength(directory));
    }

    @Override
    public <T> T readObjectDefault(String file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObjectDefault(file, clazz));
    }

    @Override
    public <T> T readObjectDefault(RelFile file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObjectDefault(file, clazz));
    }

    @Override
    public byte[] readBytes(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readBytes(file));
    }

    @Override
    public byte[] readBytes(String file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readBytes(file));
    }

    @Override
    public <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException {
        // Unsafe variants are forwarded like the others; this class adds no check of its own to
        // any call.
        return wrapFSAccess(() -> getDelegateFS().readObjectUnsafe(file, clazz));
    }

    @Override
    public byte[] readBytesUnsafe(RelFile rel) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readBytesUnsafe(rel));
    }

    @Override
    public String readStringUTF8(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readStringUTF8(file));
    }

    @Override
    public <T> T readObjectDefaultUnsafe(String path, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObjectDefaultUnsafe(path, clazz));
    }

    @Override
    public <T> T readObjectDefaultUnsafe(RelFile path, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObjectDefaultUnsafe(path, clazz));
    }

    @Override
    public RelFileAttribute getAttributes(RelFile rel) throws IOException {
        // A delegate such as ZipReadFS returns null for a path it does not have, and that null is
        // passed through unchanged.
        return wrapFSAccess(() -> getDelegateFS().getAttributes(rel));
    }
}
