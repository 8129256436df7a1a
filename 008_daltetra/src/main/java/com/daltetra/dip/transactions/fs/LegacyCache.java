/*
 * Wraps a read-only filesystem and keeps each file's FileContent in a Guava cache keyed by
 * RelFile. Reads are served from the cache while the file's last-modified time and size still
 * match what the wrapped filesystem reports. Content reads go through getFromCache, which fetches
 * attributes through DkuBasicFileAttributes, reuses a matching entry, and otherwise rereads the
 * file and stores the new entry. A Journal passed to updateCache drops entries under deleted paths
 * and stores written contents, while listings and attributes go straight to the wrapped
 * filesystem.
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

public class LegacyCache extends ReadOnlyFSBase implements CachedReadFS {
    private final ReadOnlyFS fs;

    /**
     * Built with no maximum size or expiry, so entries stay until invalidate removes them or a
     * newer entry replaces them.
     */
    private final Cache<RelFile, CacheEntry> cache;

    /**
     * Pairs the content with the file's modification time as read when the entry was made. The
     * size used in freshness checks comes from content.getLength().
     */
    private static final class CacheEntry {

        public final long lastModified;
        public final FileContent content;

        public CacheEntry(FileContent content, long lastModified) {
            this.lastModified = lastModified;
            this.content = content;
        }
    }

    public LegacyCache(ReadOnlyFS fs) {
        // The NoSuchMethodError catching is needed when the guava version is too old (we downgrade the cache to a
        // non-stat recording version in that case).
        Cache<RelFile, CacheEntry> _cache;
        try {
            // recordStats feeds the hit and miss figures exported by GuavaCacheMetrics. The
            // fallback cache works the same but reports no statistics.
            _cache = CacheBuilder.newBuilder().recordStats().build();
        } catch (NoSuchMethodError e) {
            logger.warn("Failed to create cache with stats recording, retrying without: "
                    + ExceptionUtils.getMessageWithCauses(e));
            _cache = CacheBuilder.newBuilder().build();
        }
        this.cache = _cache;

        this.fs = fs;
        DSSMetrics.registry().meter("dku.transactions.fs.cache.instances").mark();
        // Only an instance whose registry lacks the load-count gauge registers the metric set.
        // Later instances skip it, so the registered gauges keep reading the cache of the instance
        // that registered them.
        if (!DSSMetrics.registry().getNames().contains("dku.caches.dku.transactions.fs.cache.loadCount")) {
            DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet("dku.transactions.fs.cache", cache));
            DSSMetrics.registry().register("dku.transactions.fs.cache.bytesWeightKB",
                    new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                        @Override
                        public Long loadValue() {
                            long total = 0;
                            // we don't necessarily hold the lock here, so it's not 100% accurate but we do a best
                            // effort
                            for (Map.Entry<RelFile, CacheEntry> entry : cache.asMap().entrySet()) {
                                CacheEntry ce = entry.getValue();
                                if (ce != null && ce.content != null) {
                                    // Bytes are summed and converted to KB once at the end. getLength may
                                    // also serialize an object-only entry to bytes and keep them.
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
     * An entry is fresh only if both its stored modification time and its content length equal the
     * file's current values. For example, an entry cached at time 1000 with 42 bytes is returned
     * when the file reports 1000 and 42, but is reread when it reports 1000 and 43. The staleHit
     * meter is marked for a full miss as well as for an outdated entry.
     */
    private synchronized CacheEntry getFromCache(RelFile file) throws IOException {
        CacheEntry entry = cache.getIfPresent(file);
        // For a NativeFS this runs one stat immediately and throws IOException if the path is not
        // a regular file. For other filesystems each value is fetched lazily when first asked for.
        DkuBasicFileAttributes fileAttributes = new DkuBasicFileAttributes(fs, file);

        if (entry == null)
            DSSMetrics.registry().meter("dku.transactions.fs.cache.fullMiss").mark();

        if (entry != null && entry.lastModified == fileAttributes.getLastModified()
                && entry.content.getLength() == fileAttributes.getSize()) {
            DSSMetrics.registry().meter("dku.transactions.fs.cache.realHit").mark();
            return entry;
        } else {
            DSSMetrics.registry().meter("dku.transactions.fs.cache.staleHit").mark();
            // The timestamp is taken before the content is read. If the file changes between the
            // two steps, the entry holds the older time, and the next check rereads the file.
            long lastModified = fileAttributes.getLastModified();
            FileContent content = fs.readContentUnsafe(file);
            entry = new CacheEntry(content, lastModified);
            cache.put(file, entry);
            return entry;
        }
    }

    @Override
    public synchronized void invalidate(RelFile file) {
        // Matching keys are collected first and removed afterwards, so the map's key set is not
        // modified while it is being iterated.
        List<RelFile> toInvalidate = new ArrayList<RelFile>();
        for (RelFile rf : cache.asMap().keySet()) {
            if (file.isAncestorOf(rf))
                toInvalidate.add(rf);
        }
        DSSMetrics.registry().meter("dku.transactions.fs.cache.fileInvalidation").mark(toInvalidate.size());
        cache.invalidateAll(toInvalidate);
    }

    /**
     * Runs only under the lock of the synchronized updateCache(Journal). The file's current
     * modification time is stored with the written content, so the next read counts as a real hit
     * as long as the length also matches.
     */
    private void updateCache(RelFile file, FileContent content) throws IOException {
        long lastModified = new DkuBasicFileAttributes(fs, file).getLastModified();
        CacheEntry entry = new CacheEntry(content, lastModified);
        DSSMetrics.registry().meter("dku.transactions.fs.cache.cacheUpdate").mark();
        cache.put(file, entry);
    }

    @Override
    public synchronized void updateCache(Journal journal) throws IOException {
        // Deletions run before writes. A file written inside a directory deleted in the same
        // journal is therefore cached again, and the directory invalidation does not drop it.
        for (RelFile rf : journal.deletedFiles)
            invalidate(rf);
        for (RelFile rf : journal.deletedDirectories)
            invalidate(rf);
        for (Journal.WrittenFile wf : journal.writtenFiles) {
            // A written file with no content keeps any older entry, which the attribute check in
            // getFromCache then validates on the next read.
            if (wf.content != null) {
                updateCache(wf.file, wf.content);
            }
        }
    }

    @Override
    public synchronized <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException {
        // When the class matches, the object returned is the one held inside the cached content,
        // so changing it changes what later readers of this file get.
        return getFromCache(file).content.getAsObject(clazz);
    }

    @Override
    public synchronized String readStringUTF8(RelFile file) throws IOException {
        return getFromCache(file).content.getAsString();
    }

    @Override
    public synchronized RelFileAttribute getAttributes(RelFile file) throws IOException {
        return fs.getAttributes(file);
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        return getFromCache(file).content;
    }
    
    @Override
    public boolean getCanWrite(RelFile file) throws IOException {
        // Reports every file as writable without asking the wrapped filesystem.
        return true;
    }
    
    private static class DkuBasicFileAttributes {
        /**
         * -1 marks a value that has not been fetched yet. Each getter asks the filesystem at most
         * once and then keeps the value.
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
                BasicFileAttributes fileAttributes = ((NativeFS) fs).getAttributesForCache(file);
                // Files.readAttributes follows symlinks, so a link to a regular file passes, while
                // a directory fails here.
                if (!fileAttributes.isRegularFile())
                    throw new IOException("File " + file + " is not a file");

                size = fileAttributes.size();
                lastModified = fileAttributes.lastModifiedTime().toMillis();
            } else {
                size = NOT_SET;
                lastModified = NOT_SET;
            }
        }

        public long getLastModified() throws IOException {
            if (this.lastModified == NOT_SET) {
                this.lastModified = this.fs.getLastModified(this.file);
            }
            return this.lastModified;
        }

        public long getSize() throws IOException {
            if (this.size == NOT_SET) {
                this.size = this.fs.getLength(this.file);
            }
            return this.size;
        }
    }

    @Override
    public synchronized String inspectionData() {
        StringBuilder sb = new StringBuilder();
        // Writes one line per entry: the full path, a tab, then either the content's own
        // inspection data or no_content.
        for (Map.Entry<RelFile, CacheEntry> entry : cache.asMap().entrySet()) {
            CacheEntry ce = entry.getValue();
            sb.append(entry.getKey().getFullPath() + "\t");
            if (ce != null && ce.content != null) {
                sb.append(ce.content.inspectionData() + "\n");
            } else {
                sb.append("no_content\n");
            }
        }
        return sb.toString();
    }

    @Override
    public synchronized String fullDumpItem(String path) {
        // Looks up the entry as it is in the cache, without checking freshness against the
        // filesystem. Returns null when nothing is cached for the path.
        CacheEntry ce = cache.getIfPresent(RelFile.fromPath(path));
        if (ce != null && ce.content != null) {
            return ce.content.fullDumpObject();
        }
        return null;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.transactions.readfs");
}
