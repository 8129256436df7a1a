/*
 * Serves file contents of a read-only filesystem from a Guava cache keyed by path, revalidating
 * every read against the file's current modification time and size. A stale or missing entry is
 * re-read from the wrapped filesystem and stored again; listings and attributes go straight
 * through. Applying a Journal invalidates deleted paths and stores written in-memory contents. The
 * constructor also registers process-wide cache metrics once, and meters mark hits, misses and
 * invalidations.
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

/** Caches reads on a read-only filesystem
 * Detects changes in timestamp and file size and invalidates in those cases
 * However, may not detect changes of same size that happened within same timestamp precision
 * Prefer caches that are explicitly invalidated */
public class LegacyCache extends ReadOnlyFSBase implements CachedReadFS {

    private final ReadOnlyFS fs;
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
        Cache<RelFile, CacheEntry> _cache;
        try {
            // No size limit or expiry is set, so entries stay until invalidated or replaced.
            _cache = CacheBuilder.newBuilder().recordStats().build();
        } catch (NoSuchMethodError e) {
            logger.warn("Failed to create cache with stats recording, retrying without: " + ExceptionUtils.getMessageWithCauses(e));
            _cache = CacheBuilder.newBuilder().build();
        }
        this.cache = _cache;
        this.fs = fs;

        DSSMetrics.registry().meter("dku.transactions.fs.cache.instances").mark();
        // Registration happens once per registry, so only the instance that first gets here has
        // its cache reported by these metrics and the size gauge.
        if (!DSSMetrics.registry().getNames().contains("dku.caches.dku.transactions.fs.cache.loadCount")) {
            DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet("dku.transactions.fs.cache", cache));
            // Recomputed at most every 5 minutes. Bytes are summed and converted to KB once at the end.
            DSSMetrics.registry().register("dku.transactions.fs.cache.bytesWeightKB", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    // Sums getInMemoryLength of every entry and divides once, so for example three
                    // entries of 600 bytes give 1800 / 1024 = 1 KB rather than 0.
                    long total = 0;
                    for (Map.Entry<RelFile, CacheEntry> entry : LegacyCache.this.cache.asMap().entrySet()) {
                        CacheEntry ce = entry.getValue();
                        if (ce != null && ce.content != null) {
                            total += ce.content.getInMemoryLength();
                        }
                    }
                    return total / 1024;
                }
            });
        }
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // directories and their contents are not cached
        return fs.listFilesUnordered(directory);
    }
    
    @Override
    public FileContentFactory getFileContentFactory() {
        return fs.getFileContentFactory();
    }

    private CacheEntry getFromCache(RelFile file) throws IOException {
        CacheEntry entry = cache.getIfPresent(file);
        // For NativeFS this reads size and time at once and throws if the path is not a regular
        // file; otherwise the values are fetched lazily when asked for.
        DkuBasicFileAttributes fileAttributes = new DkuBasicFileAttributes(fs, file);
        if (entry == null) {
            DSSMetrics.registry().meter("dku.transactions.fs.cache.fullMiss").mark();
        }
        // An entry counts as fresh only if both the timestamp and the in-memory length match the
        // file. Example: cached at time 1000 with 50 bytes, the file now reports 1000 and 60
        // bytes, so it is re-read.
        if (entry != null && entry.lastModified == fileAttributes.getLastModified() && entry.content.getInMemoryLength() == fileAttributes.getSize()) {
            DSSMetrics.registry().meter("dku.transactions.fs.cache.realHit").mark();
            return entry;
        } else {
            // This branch also runs for full misses, so the staleHit meter counts every reload,
            // not just outdated entries.
            DSSMetrics.registry().meter("dku.transactions.fs.cache.staleHit").mark();
            // The timestamp is taken before the read, so a change during the read leaves an older
            // stored time and causes a later reload.
            long lastModified = fileAttributes.getLastModified();
            FileContent content = fs.readContentUnsafe(file);
            entry = new CacheEntry(content, lastModified);
            cache.put(file, entry);
            return entry;
        }
    }

    @Override
    public void invalidate(RelFile file) {
        // Collect the matching keys first, then invalidate them
        List<RelFile> toInvalidate = new ArrayList<>();
        // Every key for which file.isAncestorOf returns true is dropped, so invalidating a
        // directory also clears cached files beneath it.
        for (RelFile rf : cache.asMap().keySet()) {
            if (file.isAncestorOf(rf)) {
                toInvalidate.add(rf);
            }
        }
        DSSMetrics.registry().meter("dku.transactions.fs.cache.fileInvalidation").mark(toInvalidate.size());
        cache.invalidateAll(toInvalidate);
    }

    private void updateCache(RelFile file, FileContent content) throws IOException {
        // Content that may live outside memory is not cached, and any older entry for the path is
        // dropped.
        if (content.isPossiblyNotStoredInMemory()) {
            cache.invalidate(file);
        } else {
            // The timestamp comes from the wrapped filesystem at this moment, and the entry is
            // treated as fresh later only if the file still reports it.
            long lastModified = new DkuBasicFileAttributes(fs, file).getLastModified();
            CacheEntry entry = new CacheEntry(content, lastModified);
            DSSMetrics.registry().meter("dku.transactions.fs.cache.cacheUpdate").mark();
            cache.put(file, entry);
        }
    }

    @Override
    public void updateCache(Journal journal) throws IOException {
        // Created directories get no handling here, since directories are never cached, and writes
        // with null content are skipped.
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
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        return fs.getAttributes(file);
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        return getFromCache(file).content;
    }
    
    /** File size and modification time, read at once on NativeFS and lazily on other filesystems */
    private static class DkuBasicFileAttributes {
        /**
         * -1 marks a value not yet read; a filesystem that returns -1 is queried again on each
         * call.
         */
        private static final int NOT_SET = -1;
        private final ReadOnlyFS fs;
        private final RelFile file;
        private long lastModified;
        private long size;

        public DkuBasicFileAttributes(ReadOnlyFS fs, RelFile file) throws IOException {
            this.fs = fs;
            this.file = file;
            if (fs instanceof NativeFS) {
                BasicFileAttributes fileAttributes = ((NativeFS)fs).getAttributesForCache(file);
                if (!fileAttributes.isRegularFile()) {
                    throw new IOException("File "+file+" is not a file");
                }
                this.size = fileAttributes.size();
                this.lastModified = fileAttributes.lastModifiedTime().toMillis();
            } else {
                this.size = NOT_SET;
                this.lastModified = NOT_SET;
            }
        }

        public long getLastModified() throws IOException {
            if (lastModified == NOT_SET) {
                lastModified = fs.getLastModified(file);
            }
            return lastModified;
        }

        public long getSize() throws IOException {
            if (size == NOT_SET) {
                size = fs.getLength(file);
            }
            return size;
        }
    }

    @Override
    public void inspectionData(Appendable sb) throws IOException {
        // Writes one line per entry: the full path, a tab, then the content's inspection data or
        // no_content.
        for (Map.Entry<RelFile, CacheEntry> entry : cache.asMap().entrySet()) {
            CacheEntry ce = entry.getValue();
            sb.append(entry.getKey().getFullPath()).append("\t");
            if (ce != null && ce.content != null) {
                sb.append(ce.content.inspectionData()).append("\n");
            } else {
                sb.append("no_content\n");
            }
        }
    }

    @Override
    public String fullDumpItem(String path) {
        // Looks up without loading or revalidating, returning null when the path is absent or has
        // no content.
        CacheEntry ce = cache.getIfPresent(RelFile.fromPath(path));
        if (ce != null && ce.content != null) {
            return ce.content.fullDumpObject();
        } else {
            return null;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.transactions.readfs");
}
