/*
 * Keeps the contents of files read from a wrapped read-only filesystem in memory, keyed by
 * relative path, with no size limit or expiry. Every content read goes through getFromCache, which
 * asks the wrapped filesystem for the file's current last-modified time and size and reuses the
 * stored content only when both still match. Otherwise it reads the file again and replaces the
 * entry. Listings and attributes always pass straight through. updateCache(Journal) keeps entries
 * current after writes by dropping deleted paths and storing written content. Public methods share
 * the cache under the instance lock, and each step marks a metrics meter.
 */
package com.daltetra.dip.transactions.fs;

import com.codahale.metrics.CachedGauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Perform a full cache in memory of all files
 *
 * <p>
 * On each read, the file attributes are read from the underlying filesystem. When the file hasn't changed, the
 * in-memory content is returned; otherwise the content is read again and the cache is updated.
 * </p>
 *
 * <p>
 *     A cached entry is valid if the lastModified() and the size() are the same as the original ones.
 * </p>
 */
public class LegacyCache extends ReadOnlyFSBase implements CachedReadFS {
    /**
     * Wrapped filesystem: the source of all contents, listings and attributes.
     */
    private final ReadOnlyFS fs;

    /**
     * Each entry holds the content and the last-modified time seen when it was stored. The size is
     * not stored: it is compared through the content's length.
     */
    private final Cache<RelFile, CacheEntry> cache;

    private static final class CacheEntry {
        public final long lastModified;
        public final FileContent content;

        public CacheEntry(FileContent content, long lastModified) {
            this.lastModified = lastModified;
            this.content = content;
        }
    }

    public LegacyCache(ReadOnlyFS fs) {
        Cache<RelFile, CacheEntry> cache1;
        try {
            // NoSuchMethodError is raised when the CacheBuilder class loaded at run time has no
            // recordStats method. The cache is then built without statistics recording, and
            // construction still succeeds.
            cache1 = CacheBuilder.newBuilder().recordStats().build();
        } catch (NoSuchMethodError e) {
            logger.warn("Failed to create cache with stats recording, retrying without: " + ExceptionUtils.getMessageWithCauses(e));
            cache1 = CacheBuilder.newBuilder().build();
        }
        cache = cache1;
        this.fs = fs;
        // Counts LegacyCache instances created over the process lifetime.
        DSSMetrics.registry().meter("dku.transactions.fs.cache.instances").mark();
        // Registration is skipped when the registry already holds this name. The gauge registered
        // below captures the cache of the instance that registers it, not the caches of later
        // instances.
        if (!DSSMetrics.registry().getNames().contains("dku.caches.dku.transactions.fs.cache.loadCount")) {
            DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet("dku.transactions.fs.cache", cache));
            // The value is recomputed at most every 5 minutes. Bytes are summed and converted to KB
            // once at the end: 1500 and 900 bytes give 2400 / 1024 = 2.
            DSSMetrics.registry().register("dku.transactions.fs.cache.bytesWeightKB", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    long total = 0;
                    for (Map.Entry<RelFile, CacheEntry> entry : cache.asMap().entrySet()) {
                        CacheEntry ce = entry.getValue();
                        // Entries are only created from journal or disk content, but a missing
                        // value is still skipped rather than counted.
                        if (ce != null && ce.content != null) {
                            total += ce.content.getLength();
                        }
                    }

                    return total / 1024;
                }
            });
        }
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        return fs.listFilesUnordered(directory);
    }

    /**
     * Results come from two sources: the stored entry, and a fresh read of the attributes, which
     * happens on every call, including hits. Example: an entry stored with time 1000 and length 42
     * is a hit while the file still reports 1000 and 42. If the file now reports 1000 and 50, the
     * file is read again and the entry is replaced.
     */
    private synchronized CacheEntry getFromCache(RelFile file) throws IOException {
        CacheEntry entry = cache.getIfPresent(file);
        DkuBasicFileAttributes fileAttributes = new DkuBasicFileAttributes(fs, file);
        if (entry == null) {
            DSSMetrics.registry().meter("dku.transactions.fs.cache.fullMiss").mark();
        }
        if (entry != null && entry.lastModified == fileAttributes.getLastModified() &&
                entry.content.getLength() == fileAttributes.getSize()) {
            DSSMetrics.registry().meter("dku.transactions.fs.cache.realHit").mark();
            return entry;
        }

        // Reached both when no entry existed and when the entry was outdated, so this meter also
        // includes the full misses counted above.
        DSSMetrics.registry().meter("dku.transactions.fs.cache.staleHit").mark();

        // Otherwise we create a new entry
        long lastModified = fileAttributes.getLastModified();
        // A failing read propagates the exception before the put, so the previous entry, if any,
        // stays in the cache.
        FileContent content = fs.readContentUnsafe(file);
        entry = new CacheEntry(content, lastModified);
        cache.put(file, entry);
        return entry;
    }

    /**
     * The cost is linear in the number of cached entries. Keys are gathered first and removed
     * afterwards, so the map view is not modified while it is being iterated. The meter is marked
     * with the count, which can be zero.
     */
    @Override
    public synchronized void invalidate(RelFile file) {
        // Scan all cached keys so that every cached descendant of the file is invalidated too
        List<RelFile> toInvalidate = new ArrayList<>();
        for(RelFile rf : cache.asMap().keySet()) {
            if (file.isAncestorOf(rf)) {
                toInvalidate.add(rf);
            }
        }
        DSSMetrics.registry().meter("dku.transactions.fs.cache.fileInvalidation").mark(toInvalidate.size());
        cache.invalidateAll(toInvalidate);
    }

    /**
     * Stores content taken from a journal without reading it back. The time is read from the
     * wrapped filesystem now, so the file must already be written there. On a NativeFS, a path
     * that is not a regular file throws here.
     */
    private void updateCache(RelFile file, FileContent content) throws IOException {
        long lastModified = new DkuBasicFileAttributes(fs, file).getLastModified();
        CacheEntry entry = new CacheEntry(content, lastModified);
        DSSMetrics.registry().meter("dku.transactions.fs.cache.cacheUpdate").mark();
        cache.put(file, entry);
    }

    /**
     * Deletions are applied before writes, so a path that is both deleted and written in one
     * journal ends up cached with its written content. Written entries without content keep their
     * old cache entry, which the next read checks against the file's time and size.
     */
    @Override
    public synchronized void updateCache(Journal journal) throws IOException {
        for (RelFile rf : journal.deletedFiles) {
            invalidate(rf);
        }
        for (RelFile rf : journal.deletedDirectories) {
            invalidate(rf);
        }
        for (Journal.WrittenFile wf : journal.writtenFiles) {
            if (wf.content != null) {
                updateCache(wf.file, wf.content);
            }
        }
    }

    @Override
    public synchronized <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException {
        return getFromCache(file).content.getAsObject(clazz);
    }

    @Override
    public synchronized String readStringUTF8(RelFile file) throws IOException {
        return getFromCache(file).content.getAsString();
    }

    @Override
    public synchronized RelFileAttribute getAttributes(RelFile file) throws IOException {
        // Attributes are not cached
        return fs.getAttributes(file);
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        return getFromCache(file).content;
    }

    /**
     * Always true, for any path; the wrapped filesystem is not consulted.
     */
    @Override
    public boolean getCanWrite(RelFile file) throws IOException {
        return true;
    }

    // Reads the {lastModified, size}
    private static class DkuBasicFileAttributes {

        private static final int NOT_SET = -1;

        private final ReadOnlyFS fs;
        private final RelFile file;

        private long lastModified;
        private long size;

        public DkuBasicFileAttributes(ReadOnlyFS fs, RelFile file) throws IOException {
            this.fs = fs;
            this.file = file;

            // A NativeFS gives both values in one attributes call, read eagerly. Any other
            // filesystem has each value fetched on first use through its getLastModified or
            // getLength.
            if (fs instanceof NativeFS) {
                BasicFileAttributes fileAttributes = ((NativeFS) fs).getAttributesForCache(file);

                // Validate it
                if (!fileAttributes.isRegularFile()) {
                    // Directories and other non-regular paths are rejected here, before any
                    // content read.
                    throw new IOException("File " + file + " is not a file");
                }

                this.size = fileAttributes.size();
                this.lastModified = fileAttributes.lastModifiedTime().toMillis();
            } else {
                this.size = NOT_SET;
                this.lastModified = NOT_SET;
            }
        }

        public long getLastModified() throws IOException {
            if (this.lastModified == NOT_SET) {
                this.lastModified = fs.getLastModified(file);
            }

            return lastModified;
        }

        public long getSize() throws IOException {
            if (this.size == NOT_SET) {
                this.size = fs.getLength(file);
            }

            return size;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.transactions.readfs");

}
