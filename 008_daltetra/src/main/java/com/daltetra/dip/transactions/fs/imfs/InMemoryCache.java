/*
 * Caches a read-only file system in memory: listings, attributes, file presence and file contents
 * are filled lazily from the base on first lookup and then answered from memory. Every public
 * method is synchronized on the instance, so the four structures always change together.
 * Existence, file and directory checks first ask getCachedExists, which can answer from cached
 * listings without touching the base. Callers keep the cache coherent by calling invalidate for
 * changed paths or updateCache with a journal, which invalidates first and then stores the written
 * contents. Metrics for the content cache and the structure sizes are registered once per class.
 */
package com.daltetra.dip.transactions.fs.imfs;

import com.codahale.metrics.CachedGauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.fs.ConcreteRelFileAttribute;
import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.ReadOnlyFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class InMemoryCache extends ReadOnlyFSBase implements CachedReadFS {

    /**
     * Maps a directory to the set of its direct children, as last listed from the base or left
     * after invalidation; a missing key means the listing is unknown, not empty.
     */
    private final TreeMap<RelFile, Set<RelFile>> cachedListings = new TreeMap<>();
    private final TreeMap<RelFile, RelFileAttribute> cachedAttributes = new TreeMap<>();
    /**
     * Paths known to be files because their content was read or written; getCachedAttributes uses
     * these to infer that their ancestors are directories.
     */
    private final TreeSet<RelFile> cachedFilePresences = new TreeSet<>();
    /**
     * No size or expiry is set on the builder, so entries stay until invalidate removes them.
     */
    private final Cache<RelFile, FileContent> cachedContents = CacheBuilder.newBuilder().build();

    private ReadOnlyFS base;

    public InMemoryCache(ReadOnlyFS base) {
        this.base = base;
        initMetrics();
    }

    private static boolean metricsInitialized = false;

    /**
     * The instance meter is marked for every construction, but the static flag under the class
     * lock lets only the first instance register the gauges; a second registration under the same
     * name would be rejected by the registry.
     */
    private synchronized void initMetrics() {
        DSSMetrics.registry().meter("dku.transactions.fs.cachev2.instances").mark();
        synchronized (InMemoryCache.class) {
            if (metricsInitialized) {
                return;
            }
            metricsInitialized = true;
        }
        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet("dku.transactions.fs.cachev2", cachedContents));
        // The gauges recompute at most every five minutes, so reading them does not walk the cache
        // on each poll.
        DSSMetrics.registry().register("dku.transactions.fs.cachev2.bytesWeightKB", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
            @Override
            public Long loadValue() {
                long total = 0;
                for (Map.Entry<RelFile, FileContent> entry : cachedContents.asMap().entrySet()) {
                    FileContent ce = entry.getValue();
                    // Bytes are summed and converted to KB once: three files of 1500 bytes give 4.
                    total += ce.getLength();
                }
                return total / 1024;
            }
        });
        DSSMetrics.registry().register("dku.transactions.fs.cachev2.nbListings", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
            @Override
            public Long loadValue() {
                return (long) cachedListings.size();
            }
        });
        DSSMetrics.registry().register("dku.transactions.fs.cachev2.nbAttributes", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
            @Override
            public Long loadValue() {
                return (long) cachedAttributes.size();
            }
        });
        DSSMetrics.registry().register("dku.transactions.fs.cachev2.nbFilePresences", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
            @Override
            public Long loadValue() {
                return (long) cachedFilePresences.size();
            }
        });
    }

    @VisibleForTesting
    synchronized void setBaseFS(ReadOnlyFS base) {
        this.base = base;
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // On a miss the base listing is stored as a HashSet, and a new list is returned each time
        // so callers cannot alter the cached set.
        Set<RelFile> listing = cachedListings.get(directory);
        if (listing == null) {
            listing = new HashSet<>(base.listFilesUnordered(directory));
            cachedListings.put(directory, listing);
        }
        return new ArrayList<>(listing);
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        // A hit never reaches the base; a miss also records the path in cachedFilePresences so
        // isFile and directory inference can use it.
        FileContent content = cachedContents.getIfPresent(file);
        if (content == null) {
            content = base.readContentUnsafe(file);
            cachedFilePresences.add(file);
            cachedContents.put(file, content);
        }
        return content;
    }

    @Override
    public synchronized boolean getCanWrite(RelFile file) throws IOException {
        // The cache is a read-only view, so writing is reported as impossible for every path.
        return false;
    }

    @Nullable
    private static RelFile longestPrefixChild(Set<RelFile> files, RelFile key) {
        if (key.isRoot()) {
            return null;
        }
        do {
            if (files.contains(key.getParent())) {
                return key;
            }
            key = key.getParent();
        } while (!key.isRoot());
        return null;
    }

    /**
     * Answers from memory only, returning null when nothing is known. Besides stored attributes, a
     * path is reported a directory when it has a cached listing or a cached file below it.
     */
    private RelFileAttribute getCachedAttributes(final RelFile file) {
        RelFileAttribute attributes = cachedAttributes.get(file);
        if (attributes != null) {
            return attributes;
        }
        
        if (cachedListings.containsKey(file)) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
        } else {
            // a cached file strictly below "file" means "file" is a directory
            final RelFile potentialFileInsideDirectory = cachedFilePresences.ceiling(file);
            if (potentialFileInsideDirectory != null && potentialFileInsideDirectory.isStrictChildOf(file)) {
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
            }
        }
        return null;
    }

    @Override
    public synchronized RelFileAttribute getAttributes(RelFile file) throws IOException {
        // A known absence returns null without a base call.
        if (Boolean.FALSE.equals(getCachedExists(file))) {
            return null;
        }
        RelFileAttribute attributes = getCachedAttributes(file);
        if (attributes == null) {
            attributes = base.getAttributes(file);
            if (attributes == null) {
                // not found: perform a listFilesUnordered of the first parent
                // that is a directory, so that later lookups under it are answered from the cache.
                if (!file.isRoot()) {
                    // Starting from the parent, the first ancestor that is a directory is listed,
                    // so later lookups of siblings or of the missing path are answered by
                    // getCachedExists.
                    file = file.getParent();
                }
                while (!file.isRoot()) {
                    if (isDirectory(file)) {
                        this.listFilesUnordered(file);
                        return attributes;
                    }
                    // do not use exists, it would cause recursion.
                    // so we are fine with not actually checking everything, simply walk up parents.
                    file = file.getParent();
                }
                return attributes;
            }
            // Only found attributes are stored; absence is remembered through the parent listing
            // instead.
            cachedAttributes.put(file, attributes);
        }
        return attributes;
    }

    /**
     * TRUE or FALSE when existence is known from the cache, null when still unknown.
     */
    private Boolean getCachedExists(RelFile file) {
        // Steps run from strongest evidence to weakest: cached attributes, then a missing link in
        // an ancestor listing, then the direct parent listing.
        RelFileAttribute attribute = getCachedAttributes(file);
        if (attribute != null) {
            return true;
        }
        
        if (!file.isRoot()) {
            // Is "file" under a path missing from a cached listing ? then it does not exist
            RelFile longestPrefixChild = longestPrefixChild(cachedListings.keySet(), file);
            // Example: for "a/b/c" with "a" listed without "a/b", the prefix child is "a/b", so
            // "a/b/c" cannot exist.
            if (longestPrefixChild != null && !cachedListings.get(longestPrefixChild.getParent()).contains(longestPrefixChild)) {
                return false; // file, prefix of longestPrefixChild and longestPrefixChild does not exist -> false
            }
        }

        if (!file.isRoot()) {
            Set<RelFile> parentListing = cachedListings.get(file.getParent());
            if (parentListing != null) {
                return parentListing.contains(file);
            }
        }
        return null;
    }

    @Override
    public synchronized boolean exists(RelFile file) throws IOException {
        Boolean cachedExists = getCachedExists(file);
        if (cachedExists == null) {
            // fallback
            RelFileAttribute attributes = getAttributes(file);
            return attributes != null;
        } else {
            return cachedExists;
        }
    }

    @Override
    public synchronized boolean isFile(RelFile file) throws IOException {
        if (Boolean.FALSE.equals(getCachedExists(file))) {
            return false;
        }
        // A recorded file presence avoids the base-class check, which goes through getAttributes.
        return cachedFilePresences.contains(file) || super.isFile(file);
    }

    @Override
    public synchronized boolean isDirectory(RelFile file) throws IOException {
        if (Boolean.FALSE.equals(getCachedExists(file))) {
            return false;
        }
        // A path whose content was cached is a file, so it is ruled out as a directory without
        // further lookup.
        return !cachedFilePresences.contains(file) && super.isDirectory(file);
    }

    /**
     * Removes pathToInvalidate and the following entries for which it isAncestorOf, stopping at
     * the first that is not; this relies on a subtree being contiguous in the sorted set. Entries
     * are removed through the iterator so the view stays valid, and associatedCacheToClear, when
     * given, drops the same keys. Returns how many entries were removed.
     */
    private int invalidate(final NavigableSet<RelFile> filesInCache, final RelFile pathToInvalidate,
            final Cache<RelFile, ?> associatedCacheToClear) {
        int count = 0;
        for (Iterator<RelFile> iterator = filesInCache.tailSet(pathToInvalidate).iterator(); iterator.hasNext();) {
            RelFile rf = iterator.next();
            if (!pathToInvalidate.isAncestorOf(rf)) {
                break;
            }
            if (associatedCacheToClear != null) {
                associatedCacheToClear.invalidate(rf); // invalidate the cachedContents
            }
            iterator.remove();
            count++;
        }
        return count;
    }

    @Override
    public synchronized void invalidate(RelFile pathToInvalidate) {
        // invalidate files and directories in sub-tree
        int invalidatedCount = 0;
        invalidatedCount += invalidate(cachedFilePresences, pathToInvalidate, cachedContents);
        // Listings are cleared from the parent down, since adding or removing the path changes the
        // parent's listing; this also drops sibling listings under that parent. A null parent
        // falls back to root.
        invalidatedCount += invalidate(cachedListings.navigableKeySet(), MoreObjects.firstNonNull(pathToInvalidate.getParent(), RelFile.root()), null);
        invalidatedCount += invalidate(cachedAttributes.navigableKeySet(), pathToInvalidate, null);
        DSSMetrics.registry().meter("dku.transactions.fs.cache.fileInvalidation").mark(invalidatedCount);
    }

    @VisibleForTesting
    synchronized void updateCache(RelFile file, FileContent content) throws IOException {
        // The modification time is the moment of caching, not a time read from the base.
        ConcreteRelFileAttribute attributes = new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, System.currentTimeMillis(), content.getLength());
        cachedContents.put(file, content);
        cachedFilePresences.add(file);
        cachedAttributes.put(file, attributes);
        // The parent listing is dropped rather than patched, so the next listing of it is read
        // from the base and includes the new file.
        cachedListings.remove(MoreObjects.firstNonNull(file.getParent(), RelFile.root()));
        DSSMetrics.registry().meter("dku.transactions.fs.cache.cacheUpdate").mark();
    }

    /**
     * Invalidations run before the writes, so invalidating a deleted or created directory cannot
     * wipe contents written by the same journal. Written files without content are not stored.
     */
    @Override
    public synchronized void updateCache(Journal journal) throws IOException {
        // Invalidate stuff in order
        for (RelFile rf : journal.deletedFiles) {
            invalidate(rf);
        }
        for (RelFile rf : journal.deletedDirectories) {
            invalidate(rf);
        }
        for (RelFile rf : journal.createdDirectories) {
            invalidate(rf);
        }
        // Then, update files
        for (Journal.WrittenFile wf : journal.writtenFiles) {
            if (wf.content != null) {
                updateCache(wf.file, wf.content);
            }
        }
    }

    @Override
    public synchronized String inspectionData() {
        StringBuilder sb = new StringBuilder();
        // Lists only cached contents, one line each: the full path, a tab, then the content's own
        // inspection data.
        for (Map.Entry<RelFile, FileContent> entry : cachedContents.asMap().entrySet()) {
            sb.append(entry.getKey().getFullPath()).append("\t");
            sb.append(entry.getValue().inspectionData()).append("\n");
        }
        return sb.toString();
    }

    @Override
    public synchronized String fullDumpItem(String path) {
        // Only the content cache is consulted; null means the path's content is not cached,
        // whether or not it exists in the base.
        FileContent content = cachedContents.getIfPresent(RelFile.fromPath(path));
        if (content != null) {
            return content.fullDumpObject();
        }
        return null;
    }

}
