/*
 * Copies, syncs and measures trees of files between file-system abstractions. The static
 * recursiveCopy overloads and the RecursiveCopy builder both end in recursiveCopyInternal, which
 * walks the source tree depth-first and hands each file to a CopyMethod. RecursiveSync walks its
 * own way, copying what the source has and deleting destination entries the source lacks. Both
 * builders take their source, destination, filter, copy method and parallelism from
 * RecursiveOperation. from and to must be called before run, since both file systems start null.
 * calculateSize walks a tree on its own and sums file lengths.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache;

import com.daltetra.dip.transactions.fs.utils.copy.CopyMethod;
import com.daltetra.dip.transactions.fs.utils.copy.ParallelStreamCopyMethod;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FSUtils {
    /**
     * Visits srcFile and, if it is a directory, each of its children in listing order. With
     * simulate set, nothing is written; the walk only checks for file/directory clashes and for
     * missing sources. A child's destination is looked up only when its parent directory already
     * existed in the destination, since a directory that was absent or just created can hold no
     * clashing children.
     */
    private static void recursiveCopyInternal(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile, boolean simulate,
                                              boolean checkDestinationExistence, RelFileFilter filter, CopyMethod copyMethod)
            throws IOException {
        // A rejected entry is skipped together with everything below it, because the recursion
        // stops here.
        if (!filter.accept(srcFS, srcFile)) {
            return;
        }

        // dstAttr is null both when lookup is off and when the destination is absent; the clash
        // checks below treat the two cases alike.
        RelFileAttribute dstAttr = checkDestinationExistence ? dstFS.getAttributes(dstFile) : null;

        if (srcFS.isDirectory(srcFile)) {
            if (dstAttr != null && dstAttr.getFileType() == RelFileAttribute.FileType.FILE) {
                throw new IOException("Unable to create directory " + dstFile
                        + ", because it already exists as a file");
            }
            if (!simulate) {
                dstFS.makeDirectory(dstFile);
            }

            for (RelFile srf : srcFS.listFilesUnordered(srcFile)) {
                RelFile drf = dstFile.append(srf.getLeafName());
                // This passes dstAttr != null, not checkDestinationExistence. E.g. copying a/ into
                // an absent b/ looks b up once and then none of b's children.
                recursiveCopyInternal(srcFS, srf, dstFS, drf, simulate, dstAttr != null, filter, copyMethod);
            }
        } else if (srcFS.isFile(srcFile)) {
            if (dstAttr != null && dstAttr.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                throw new IOException("Unable to create/truncate file " + dstFile
                        + ", because it already exists as a directory");
            }
            if (!simulate) {
                copyMethod.copyFile(srcFS, srcFile, dstFS, dstFile);
            }
        } else {
            // Reached when the path is neither a directory nor a file, e.g. a starting path that
            // does not exist in the source.
            throw new IOException(srcFile + " doesn't exist in source");
        }
    }

    /**
     * Always uses COPY_COMPRESSED_BYTES_REF on one thread. Without the dry run, a clash found
     * partway through leaves the entries visited before it already written.
     */
    public static void recursiveCopy(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile,
                                     RelFileFilter filter, boolean performADryRunFirst) throws IOException {
        if (performADryRunFirst) {
            recursiveCopyInternal(srcFS, srcFile, dstFS, dstFile, true, true, filter, COPY_COMPRESSED_BYTES_REF);
        }
        recursiveCopyInternal(srcFS, srcFile, dstFS, dstFile, false, true, filter, COPY_COMPRESSED_BYTES_REF);
    }

    public static void recursiveCopy(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile,
                                     boolean performADryRunFirst) throws IOException {
        // Accepts every entry and keeps the caller's dry-run choice.
        FSUtils.recursiveCopy(srcFS, srcFile, dstFS, dstFile, (fs, file) -> true, performADryRunFirst);
    }

    public static void recursiveCopy(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile) throws IOException {
        // Defaults to a dry run first, with no filtering.
        recursiveCopy(srcFS, srcFile, dstFS, dstFile, true);
    }

    public static void recursiveCopy(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile, RelFileFilter filter) throws IOException {
        // Does a dry run first, with the given filter.
        recursiveCopy(srcFS, srcFile, dstFS, dstFile, filter, true);
    }

    /**
     * Hands the file content over as it is held, without reading or writing bytes.
     */
    public static final CopyMethod COPY_COMPRESSED_BYTES_REF =
            (srcFS, srcFile, dstFS, dstFile) -> dstFS.writeContentUnsafeNoMkdir(dstFile, srcFS.readContentUnsafe(srcFile));

    /**
     * Streams the bytes, without holding the whole file in memory when both sides can stream.
     */
    public static final CopyMethod COPY_STREAM = (srcFS, srcFile, dstFS, dstFile) -> {
        // The try block closes both streams, the output first, also when the copy throws.
        try (InputStream in = srcFS.readStream(srcFile);
             OutputStream out = dstFS.writeStreamNoMkdir(dstFile)) {
            // copyLarge counts bytes in a long, so files over 2 GB are copied whole.
            IOUtils.copyLarge(in, out);
        }
    };

    /**
     * What a sync does with a file that is already in the target.
     */
    public enum OverwriteMode {
        /** Write it again */
        ALWAYS,
        /** Leave it when its content is the same as the source's, so that it is not seen as changed */
        SKIP_UNLESS_HASH_CHANGED
    }

    /**
     * Returns a new builder; its from and to must be set before run.
     */
    public static RecursiveCopy newRecursiveCopy() {
        return new RecursiveCopy();
    }

    public static RecursiveSync newRecursiveSync() {
        return new RecursiveSync();
    }

    /**
     * Total length of the files at or below root; a directory that the filter rejects is skipped
     * with all it holds.
     */
    public static long calculateSize(ReadOnlyFS fs, RelFile root) throws IOException {
        return calculateSize(fs, root, new AcceptAllFilter());
    }

    /**
     * Returns 0 for a path the filter rejects or that getAttributes reports absent. A directory
     * adds only its children's sizes, not its own length. E.g. a directory holding files of 10 and
     * 32 bytes and a rejected 100-byte file gives 42.
     */
    public static long calculateSize(ReadOnlyFS fs, RelFile root, RelFileFilter filter) throws IOException {
        if (!filter.accept(fs, root)) {
            return 0;
        }
        RelFileAttribute attributes = fs.getAttributes(root);
        // A missing root yields 0 rather than an error, unlike the copy and sync walks.
        if (attributes == null) {
            return 0;
        }
        if (attributes.getFileType() == RelFileAttribute.FileType.FILE) {
            return attributes.getLength();
        }
        long size = 0;
        for (RelFile child : fs.listFilesUnordered(root)) {
            size += calculateSize(fs, child, filter);
        }
        return size;
    }

    /**
     * Settings shared by copies and syncs: where from, where to, which files, how.
     */
    @SuppressWarnings("unchecked")
    private abstract static class RecursiveOperation<T extends RecursiveOperation<T>> {
        /**
         * Null until from is called; run dereferences it.
         */
        protected ReadOnlyFS srcFS;
        protected RelFile srcFile = RelFile.root();
        /**
         * Null until to is called; run dereferences it.
         */
        protected ReadWriteFS dstFS;
        protected RelFile dstFile = RelFile.root();
        protected RelFileFilter filter = new AcceptAllFilter();
        /**
         * Ignored when parallelism is above 1.
         */
        protected CopyMethod copyMethod = COPY_COMPRESSED_BYTES_REF;
        /**
         * Values of 1 or less keep copyMethod; only values above 1 switch to the parallel
         * streaming method.
         */
        protected int parallelism = 1;

        public T from(ReadOnlyFS fs) {
            return from(fs, RelFile.root());
        }

        public T from(ReadOnlyFS fs, RelFile file) {
            this.srcFS = fs;
            this.srcFile = file;
            // The unchecked cast holds because each subclass binds T to itself, so chained calls
            // return RecursiveCopy or RecursiveSync.
            return (T) this;
        }

        public T from(ReadOnlyFS fs, String path) {
            return from(fs, RelFile.fromPath(path));
        }

        /**
         * Copies from a folder on disk.
         */
        public T from(File directory) throws IOException {
            // Wraps the directory in a NativeFS and copies from its root; building it can throw
            // IOException.
            return from(NativeFS.from(directory).build());
        }

        public T to(ReadWriteFS fs) {
            return to(fs, RelFile.root());
        }

        public T to(ReadWriteFS fs, RelFile file) {
            this.dstFS = fs;
            this.dstFile = file;
            return (T) this;
        }

        public T to(ReadWriteFS fs, String path) {
            return to(fs, RelFile.fromPath(path));
        }

        public T filter(RelFileFilter filter) {
            this.filter = filter;
            return (T) this;
        }

        public T copyMethod(CopyMethod copyMethod) {
            this.copyMethod = copyMethod;
            return (T) this;
        }

        /**
         * With more than one thread, files are streamed in parallel; this replaces the copy method.
         */
        public T parallelism(int parallelism) {
            this.parallelism = parallelism;
            return (T) this;
        }

        /**
         * Runs the operation with the copy method it is set to, and waits for all copies.
         */
        protected void runWithCopyMethod(RecursiveWalk walk) throws IOException {
            // E.g. parallelism 4 builds the parallel method with 4, 16 and 65536. A new instance
            // is built on each call, so each sync retry gets a fresh one.
            CopyMethod method = parallelism > 1
                    ? new ParallelStreamCopyMethod(parallelism, 4 * parallelism, 64 * 1024)
                    : copyMethod;
            // close is called on whichever method ran, including a caller-supplied copyMethod,
            // even when the walk throws.
            try (CopyMethod toClose = method) {
                walk.run(method);
            }
        }

        /**
         * Lets each operation pass its walk as a lambda that receives the chosen method.
         */
        protected interface RecursiveWalk {
            void run(CopyMethod method) throws IOException;
        }
    }

    /**
     * Copies a file or a folder with all it holds into another FS, over what is there.
     */
    public static class RecursiveCopy extends RecursiveOperation<RecursiveCopy> {
        /**
         * Because the default is true, run walks the tree twice unless this is turned off.
         */
        private boolean dryRun = true;

        /**
         * Whether to walk the whole tree first without writing, so that a conflict fails before
         * anything is written (the default).
         */
        public RecursiveCopy dryRun(boolean dryRun) {
            this.dryRun = dryRun;
            return this;
        }

        public void run() throws IOException {
            if (dryRun) {
                // The dry pass is handed copyMethod but never calls it, since simulate skips every
                // write. The real pass below gets the method that runWithCopyMethod chose.
                recursiveCopyInternal(srcFS, srcFile, dstFS, dstFile, true, true, filter, copyMethod);
            }
            runWithCopyMethod(method -> recursiveCopyInternal(srcFS, srcFile, dstFS, dstFile, false, true, filter, method));
        }
    }

    /**
     * Makes a folder of another FS the same as the source: copies what is in the source and
     * deletes what is not. The filter applies on both sides.
     */
    public static class RecursiveSync extends RecursiveOperation<RecursiveSync> {
        /**
         * With ALWAYS, every source file is written again on each sync.
         */
        private OverwriteMode overwriteMode = OverwriteMode.ALWAYS;
        /**
         * 0 means one attempt only, and a negative value also gives one attempt. E.g. 2 allows up
         * to three runs.
         */
        private int maxRetry = 0;

        public RecursiveSync overwriteMode(OverwriteMode overwriteMode) {
            this.overwriteMode = overwriteMode;
            return this;
        }

        /**
         * How many more times to run the whole sync when it fails.
         */
        public RecursiveSync maxRetry(int maxRetry) {
            this.maxRetry = maxRetry;
            return this;
        }

        public void run() throws IOException {
            // Each retry restarts the sync from the top. Files already copied are written again
            // unless SKIP_UNLESS_HASH_CHANGED finds them equal.
            for (int attempt = 0; ; attempt++) {
                try {
                    runWithCopyMethod(method -> sync(srcFile, dstFile, method));
                    return;
                } catch (IOException e) {
                    if (attempt >= maxRetry) {
                        // The last failure is rethrown; earlier ones are only logged.
                        throw e;
                    }
                    logger.warn("Sync of " + srcFile + " to " + dstFile + " failed, retrying", e);
                }
            }
        }

        /**
         * There is no dry run here. A destination entry of the wrong type is deleted instead of
         * raising a clash, and a missing source throws.
         */
        private void sync(RelFile src, RelFile dst, CopyMethod method) throws IOException {
            // A rejected source entry is left alone. Its name is still added to names by the
            // caller, so its destination counterpart is not deleted either.
            if (!filter.accept(srcFS, src)) {
                return;
            }
            RelFileAttribute srcAttr = srcFS.getAttributes(src);
            if (srcAttr == null) {
                throw new IOException(src + " doesn't exist in source");
            }
            RelFileAttribute dstAttr = dstFS.getAttributes(dst);
            if (srcAttr.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                if (dstAttr != null && dstAttr.getFileType() == RelFileAttribute.FileType.FILE) {
                    dstFS.deleteFile(dst);
                }
                dstFS.makeDirectory(dst);
                // Collects the leaf names of every source child, filtered or not; the cleanup
                // below keeps destination entries that have these names.
                Set<String> names = new HashSet<>();
                for (RelFile child : srcFS.listFilesUnordered(src)) {
                    names.add(child.getLeafName());
                    sync(child, dst.append(child.getLeafName()), method);
                }
                // Runs after the children are synced, so the listing already includes the copied
                // entries; their names are in the set, so they stay.
                for (RelFile child : dstFS.listFilesUnordered(dst)) {
                    // The filter is also asked about the destination entry, so entries it rejects
                    // are never deleted.
                    if (!names.contains(child.getLeafName()) && filter.accept(dstFS, child)) {
                        if (dstFS.isDirectory(child)) {
                            dstFS.deleteDirectory(child);
                        } else {
                            dstFS.deleteFile(child);
                        }
                    }
                }
            } else {
                if (dstAttr != null && dstAttr.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                    // A directory in the way is deleted, and the file is then copied in its place.
                    dstFS.deleteDirectory(dst);
                } else if (dstAttr != null && overwriteMode == OverwriteMode.SKIP_UNLESS_HASH_CHANGED
                        && dstAttr.getLength() == srcAttr.getLength()
                        && hashOf(srcFS, src).equals(hashOf(dstFS, dst))) {
                    // A file is skipped only when both lengths and hashes match. Length is
                    // compared first, so the hashing, which reads whole contents, runs only for
                    // same-size files.
                    return;
                }
                // Reached when the destination is absent, was a directory just deleted, or
                // differs; under ALWAYS, also when it is equal.
                method.copyFile(srcFS, src, dstFS, dst);
            }
        }
    }

    /**
     * MD5 of a file's content; an InMemoryCache gives the hash it keeps.
     */
    private static String hashOf(ReadOnlyFS fs, RelFile file) throws IOException {
        // An InMemoryCache returns its kept hash without reading the content. Other file systems
        // read the content through a new stream and hash it with md5Hex, which gives lowercase
        // hex.
        if (fs instanceof InMemoryCache) {
            return ((InMemoryCache) fs).getHash(file);
        }
        try (InputStream is = fs.readContentUnsafe(file).getAsNewStream()) {
            return DigestUtils.md5Hex(is);
        }
    }

    /**
     * Used for the retry warnings in RecursiveSync.run.
     */
    private static final Logger logger = Logger.getLogger("dku.transactions.fsutils");
}
