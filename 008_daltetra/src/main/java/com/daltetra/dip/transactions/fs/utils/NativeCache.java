/*
 * Gives a writable view of one disk folder: attribute, listing and content reads are answered by a
 * LegacyCache built over a NativeFS, while deletes, directory creation and writes go straight to
 * that NativeFS and then invalidate the touched path in the cache. Every overridden method is
 * synchronized on the CachedReadWriteFS instance, so a read cannot slip between a write and its
 * invalidation.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.LegacyCache;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.ReadWriteFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A folder on disk, read through a cache, outside of any transaction: for files that one service
 * owns and rereads often.
 */
public class NativeCache {
    private NativeCache() {
    }

    /**
     * Each call makes its own NativeFS and cache, so two views built over the same root do not see
     * each other's invalidations.
     */
    public static CachedReadWriteFS build(File root) throws IOException {
        return new CachedReadWriteFS(new NativeFS(root));
    }

    /**
     * Reads go through the cache; writes go to disk at once, and drop what the cache held for the
     * path.
     */
    public static class CachedReadWriteFS extends ReadWriteFSBase {
        private final NativeFS nativeFS;
        private final CachedReadFS cache;

        CachedReadWriteFS(NativeFS nativeFS) {
            this.nativeFS = nativeFS;
            this.cache = new LegacyCache(nativeFS);
        }

        @Override
        public synchronized RelFileAttribute getAttributes(RelFile file) throws IOException {
            // The cache learns of changes only through the invalidate calls in the write methods
            // below; changes made to the folder by anything else are not signalled to it.
            return cache.getAttributes(file);
        }

        @Override
        public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
            return cache.listFilesUnordered(directory);
        }

        @Override
        public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
            return cache.readContentUnsafe(file);
        }

        @Override
        public synchronized RelFileInputStream readStream(RelFile file) throws IOException {
            return cache.readStream(file);
        }

        @Override
        public synchronized boolean deleteFile(RelFile file) throws IOException {
            // Invalidating in finally means a delete that throws part way still drops the cached
            // entry, rather than leaving a stale one behind.
            try {
                return nativeFS.deleteFile(file);
            } finally {
                cache.invalidate(file);
            }
        }

        @Override
        public synchronized boolean deleteDirectory(RelFile directory) throws IOException {
            try {
                return nativeFS.deleteDirectory(directory);
            } finally {
                cache.invalidate(directory);
            }
        }

        /**
         * The directory path is invalidated whatever the outcome: true, false or an exception.
         */
        @Override
        public synchronized boolean makeDirectory(RelFile directory) throws IOException {
            try {
                return nativeFS.makeDirectory(directory);
            } finally {
                cache.invalidate(directory);
            }
        }

        @Override
        public synchronized void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
            try {
                // Only the file's own path is invalidated; no directory is created here.
                nativeFS.writeContentUnsafeNoMkdir(file, content);
            } finally {
                cache.invalidate(file);
            }
        }

    }
}
