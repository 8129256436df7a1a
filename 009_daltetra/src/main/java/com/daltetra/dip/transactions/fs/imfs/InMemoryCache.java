/*
 * Caches reads of a base ReadOnlyFS in memory: directory listings, file attributes, the set of
 * files whose content was loaded, the file contents, and on-demand MD5 hashes of content. A query
 * is first answered from these caches, which includes deducing that a path is missing when the
 * cached listing of an ancestor does not contain it. Only when the caches cannot tell does it ask
 * the base, and it then remembers the answer. Paths under an externally modifiable root bypass the
 * listing and attribute caches, and their content is reloaded when the base reports a new
 * lastModified. Callers keep the cache current through invalidate and updateCache. The public
 * lookups, invalidate and updateCache are synchronized on the instance, while getHash runs
 * unlocked and takes the lock only to store a hash.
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

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Current invalidation policy is the following:
 *  - evict what you know is not known anymore
 *  - keep information around that is valid forever, except for externally modifiable paths.
 *    For those, listings and attributes come from the base FS, and cached content is only
 *    served if lastModified didn't change since it was loaded.
 */
public class InMemoryCache extends ReadOnlyFSBase implements CachedReadFS {

    /**
     * Thread unsafe caches
     */
    private final TreeMap<RelFile, Set<RelFile>> cachedListings = new TreeMap<RelFile, Set<RelFile>>();
    /**
     * Maps a path to its attributes, either taken from the base or built by updateCache; it never
     * holds the synthetic directory attributes made by getCachedAttributes.
     */
    private final TreeMap<RelFile, RelFileAttribute> cachedAttributes = new TreeMap<RelFile, RelFileAttribute>();
    /**
     * Files whose content has been loaded or written. Sorting lets a ceiling lookup find whether
     * any known file lies under a directory, and lets a tailSet reach all entries under a path.
     */
    private final TreeSet<RelFile> cachedFilePresences = new TreeSet<RelFile>();

    /**
     * Thread safe cache
     */
    private final Cache<RelFile, FileContent> cachedContents = CacheBuilder
            .newBuilder()
            .build();

    /**
     * Can be reassigned by setBaseFS, which leaves every cached entry in place.
     */
    private ReadOnlyFS base;

    /**
     * Roots whose subtrees can change without going through this cache; isExternallyModifiable
     * scans them linearly on every call.
     */
    private final RelFile[] externallyModifiable;

    /**
     * Through ReadOnlyFSBase, the cache builds FileContent with the same factory as the base.
     */
    public InMemoryCache(ReadOnlyFS base, RelFile... externallyModifiable) {
        super(base.getFileContentFactory());
        this.base = base;
        this.externallyModifiable = externallyModifiable;
        initMetrics();
    }

    /**
     * Shared by all instances and guarded by the InMemoryCache class lock, so the metric set below
     * is registered once per loaded class.
     */
    private static boolean metricsInitialized = false;
    private synchronized void initMetrics() {
        // Counts every construction, before the once-only check.
        DSSMetrics.registry().meter("dku.transactions.fs.cachev2.instances").mark();
        synchronized (InMemoryCache.class) {
            if(metricsInitialized) return;
            metricsInitialized = true;
        }
        // Registered only by the first instance, so these metrics and the gauges below read that
        // instance's caches.
        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet("dku.transactions.fs.cachev2", cachedContents));
        // CachedGauge recomputes at most every five minutes; with three cached files of 600 bytes
        // each it reports 1800 / 1024 = 1.
        DSSMetrics.registry().register("dku.transactions.fs.cachev2.bytesWeightKB", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
            @Override
            public Long loadValue() {
                long total = 0;
                for(Map.Entry<RelFile, FileContent> entry: cachedContents.asMap().entrySet()) {
                    FileContent ce = entry.getValue();
                    // Sums bytes first and converts to KB once, so small files still count.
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

    /**
     * True when any configured root is an ancestor of file as RelFile.isAncestorOf decides; the
     * cost grows with the number of roots.
     */
    private boolean isExternallyModifiable(RelFile file) {
        for(RelFile path: externallyModifiable) {
            if(path.isAncestorOf(file)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // The base is always asked and its answer is not stored, so changes made outside the cache
        // show at once.
        if(isExternallyModifiable(directory)) {
            return base.listFilesUnordered(directory);
        }
        Set<RelFile> listing = cachedListings.get(directory);
        if(listing == null) {
            // Stored as a HashSet for the membership tests of getCachedExists.
            listing = new HashSet<>(base.listFilesUnordered(directory));
            cachedListings.put(directory, listing);
        }
        // A new list on each call, so callers can change it without touching the cached set.
        return new ArrayList<>(listing);
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        if(isExternallyModifiable(file)) {
            RelFileAttribute cachedAttr = cachedAttributes.get(file);
            // Fresh attributes from the base decide whether the cached content is still current.
            RelFileAttribute attr = base.getAttributes(file);
            FileContent content = cachedContents.getIfPresent(file);
            // The file is gone in the base: every cached entry for the path is dropped, and the
            // base read is returned without caching its outcome.
            if(attr == null) {
                invalidate(file);
                return base.readContentUnsafe(file);
            } else if(cachedAttr == null || content == null || attr.getLastModified() != cachedAttr.getLastModified()) {
                // Reloads when nothing was cached yet or the timestamps differ, for example cached
                // 100 against 120 in the base. Reading before invalidate leaves the old entries
                // untouched if the base read throws. invalidate also drops the old hash, and it
                // must run before the puts, since calling it afterwards would remove the new
                // entries.
                content = base.readContentUnsafe(file);
                invalidate(file);
                cachedAttributes.put(file, attr);
                cachedFilePresences.add(file);
                cachedContents.put(file, content);
            }
            return content;
        }

        // Outside externally modifiable roots, loaded content is served until invalidate or
        // updateCache replaces it; no attributes are recorded here.
        FileContent content = cachedContents.getIfPresent(file);
        if(content == null) {
            content = base.readContentUnsafe(file);
            cachedFilePresences.add(file);
            cachedContents.put(file, content);
        }
        return content;
    }

    public synchronized boolean getCanWrite(RelFile file) throws IOException {
        // No idea... assume false for now...
        return false;
    }

    /**
     * Walks up from key and returns the deepest of key and its ancestors whose parent is in files,
     * or null for the root or when none has its parent there. With files = {a} and key a/b/c, the
     * parent a/b is tested and missed, then a/b's parent a is found, so the result is a/b.
     */
    @Nullable
    private static RelFile longestPrefixChild(Set<RelFile> files, RelFile key) {
        if(key.isRoot()) {
            return null;
        }
        do {
            if (files.contains(key.getParent())) {
                return key;
            }
            key = key.getParent();
        } while(!key.isRoot());
        return null;
    }

    /**
     * Gives known attributes, or null when the cache cannot tell. Besides stored attributes, a
     * path counts as a directory when its listing is cached or a loaded file lies strictly under
     * it; these synthetic attributes carry -1 for lastModified and length.
     */
    private RelFileAttribute getCachedAttributes(RelFile file) {
        RelFileAttribute attributes;
        attributes = cachedAttributes.get(file);
        if (attributes != null) {
            return attributes;
        }
        if(cachedListings.containsKey(file)) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
        } else {
            // The smallest loaded file at or after file in sort order; if it lies strictly inside
            // file, file must be a directory. This lookup depends on RelFile sorting a path's
            // descendants right after it, and a loaded file itself is no strict child, so it falls
            // through to null.
            RelFile potentialFileInsideDirectory = cachedFilePresences.ceiling(file);
            if(potentialFileInsideDirectory != null && potentialFileInsideDirectory.isStrictChildOf(file)) {
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
            } else {
                return null;
            }
        }
    }

    @Override
    public synchronized RelFileAttribute getAttributes(RelFile file) throws IOException {
        if(isExternallyModifiable(file)) {
            return base.getAttributes(file);
        }
        // When the cache already knows the file is missing, null is returned without asking the
        // base.
        if(Boolean.FALSE.equals(getCachedExists(file))) {
            return null;
        }
        RelFileAttribute attributes = getCachedAttributes(file);
        if (attributes == null) {
            attributes = base.getAttributes(file);
            if (attributes == null) {
                // Before returning null because the file doesn't exist, look for the closest parent that is a directory
                if(!file.isRoot()) {
                    file = file.getParent();
                }
                // The root itself is never tested; when no lower ancestor is a directory, nothing
                // is cached and null is returned.
                while (!file.isRoot()) {
                    if (isDirectory(file)) {
                        // Cache the listing of this parent, so that the absence of the file is known next time
                        listFilesUnordered(file);
                        // attributes is still null here, so the caller learns that the file is
                        // missing.
                        return attributes;
                    }
                    file = file.getParent();
                }
                // Otherwise it looks like nothing exists, so we can return null anyway
            } else {
                // Attributes from the base are kept with no expiry, since this path is outside the
                // externally modifiable roots.
                cachedAttributes.put(file, attributes);
            }
        }
        return attributes;
    }

    /**
     * Has three answers: true when the path is known to exist, false when a cached listing proves
     * it missing, and null when the cache cannot tell.
     */
    private Boolean getCachedExists(RelFile file) {
        RelFileAttribute attribute = getCachedAttributes(file);
        if(attribute != null) {
            return true;
        }

        if(!file.isRoot()) {
            // For example, when only a's listing is cached and it is {a/x}, a/b/c gives a/b; a/b
            // is not in that listing, so a/b/c cannot exist.
            RelFile longestPrefixChild = longestPrefixChild(cachedListings.keySet(), file);
            if (longestPrefixChild != null) {
                if (!cachedListings.get(longestPrefixChild.getParent()).contains(longestPrefixChild)) {
                    return false;
                }
            }
        }

        if(!file.isRoot()) {
            // When the parent's listing is cached, it settles the question either way.
            Set<RelFile> parentListing = cachedListings.get(file.getParent());
            if(parentListing != null) {
                return parentListing.contains(file);
            }
        }
        return null;
    }

    @Override
    public synchronized boolean exists(RelFile file) throws IOException {
        if(isExternallyModifiable(file)) {
            return base.exists(file);
        }
        Boolean cachedExists = getCachedExists(file);
        // The cache cannot tell, so getAttributes asks the base; for a missing file it also caches
        // an ancestor listing, so the next call can answer from the cache.
        if(cachedExists == null) {
            RelFileAttribute attributes = getAttributes(file);
            return attributes != null;
        }
        return cachedExists;
    }

    @Override
    public synchronized boolean isFile(RelFile file) throws IOException {
        if(isExternallyModifiable(file)) {
            return base.isFile(file);
        }
        if(Boolean.FALSE.equals(getCachedExists(file))) {
            return false;
        }
        // A loaded file is a file; otherwise ReadOnlyFSBase decides.
        return cachedFilePresences.contains(file) || super.isFile(file);
    }

    /**
     * Removes from filesInCache the path and the entries under it, as isAncestorOf decides, and
     * removes the same keys from associatedCacheToClear when one is given; returns how many
     * entries were removed. The walk starts at tailSet and stops at the first entry not under the
     * path, so it relies on descendants sorting right after their ancestor. Removing through a
     * navigableKeySet iterator also removes the entries from the map behind it.
     */
    private int invalidate(NavigableSet<RelFile> filesInCache, RelFile pathToInvalidate, Cache<RelFile,?> associatedCacheToClear) {
        int count = 0;
        Iterator<RelFile> iterator = filesInCache.tailSet(pathToInvalidate).iterator();
        while(iterator.hasNext()) {
            RelFile rf = iterator.next();
            if(!pathToInvalidate.isAncestorOf(rf)) {
                break;
            }
            if(associatedCacheToClear != null) {
                associatedCacheToClear.invalidate(rf);
            }
            iterator.remove();
            count++;
        }
        return count;
    }

    /**
     * MD5 of the content of files, computed on demand and dropped with the content.
     */
    private final Map<RelFile, String> cachedHashes = new ConcurrentHashMap<>();

    /**
     * The MD5 (hex) of the content of a file, kept until the file is invalidated or rewritten.
     * Not synchronized, so hashes of several files can be computed in parallel.
     */
    public String getHash(RelFile file) throws IOException {
        // For externally modifiable paths, reading first reloads changed content and drops its hash.
        FileContent content = isExternallyModifiable(file) ? readContentUnsafe(file) : null;
        // Checked after the reload above, so a hash that the reload dropped is computed again.
        String hash = cachedHashes.get(file);
        if (hash == null) {
            if (content == null) {
                content = readContentUnsafe(file);
            }
            // Hashing runs outside the lock, so hashing a large file does not hold up other cache
            // calls.
            try (InputStream is = content.getAsNewStream()) {
                hash = DigestUtils.md5Hex(is);
            }
            synchronized (this) {
                // Identity check: if the content was replaced or invalidated during hashing, this
                // caller still gets the hash, but it is not stored and so cannot be served for
                // newer content.
                if (cachedContents.getIfPresent(file) == content) {
                    cachedHashes.put(file, hash);
                }
            }
        }
        return hash;
    }

    @Override
    public synchronized void invalidate(RelFile pathToInvalidate) {
        // Hashes are removed by path first, so none can outlive the contents cleared below.
        cachedHashes.keySet().removeIf(pathToInvalidate::isAncestorOf);
        int invalidatedCount = 0;
        // Loaded files under the path, together with their contents.
        invalidatedCount += invalidate(cachedFilePresences, pathToInvalidate, cachedContents);
        // Listings are cleared from the parent down because the parent's listing may name the
        // path, which also drops the listings under the parent's other subdirectories. When
        // getParent gives null, the root is used.
        invalidatedCount += invalidate(cachedListings.navigableKeySet(), MoreObjects.firstNonNull(pathToInvalidate.getParent(), RelFile.root()), null);
        // Attributes of the path and of everything under it.
        invalidatedCount += invalidate(cachedAttributes.navigableKeySet(), pathToInvalidate, null);
        DSSMetrics.registry().meter("dku.transactions.fs.cache.fileInvalidation").mark(invalidatedCount);
    }

    @VisibleForTesting
    synchronized void updateCache(RelFile file, FileContent content) throws IOException {
        // lastModified is the time of this call rather than a time from the base, and the length
        // comes from the content.
        RelFileAttribute attributes = new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, System.currentTimeMillis(), content.getLength());
        cachedContents.put(file, content);
        cachedHashes.remove(file);
        cachedFilePresences.add(file);
        cachedAttributes.put(file, attributes);
        // Only the parent's listing is dropped, since the file may be new in it; listings
        // elsewhere are kept.
        cachedListings.remove(MoreObjects.firstNonNull(file.getParent(), RelFile.root()));
        DSSMetrics.registry().meter("dku.transactions.fs.cache.cacheUpdate").mark();
    }

    @Override
    public synchronized void updateCache(Journal journal) throws IOException {
        // Invalidations run before writes, so content written in the journal is not removed again,
        // for example a file written into a directory that the same journal deleted or created.
        for(RelFile rf: journal.deletedFiles) {
            invalidate(rf);
        }
        for(RelFile rf: journal.deletedDirectories) {
            invalidate(rf);
        }
        for(RelFile rf: journal.createdDirectories) {
            invalidate(rf);
        }
        for(Journal.WrittenFile wf: journal.writtenFiles) {
            // A written file without content is left as it is in the cache.
            if(wf.content != null) updateCache(wf.file, wf.content);
        }
    }

    @Override
    public synchronized boolean isDirectory(RelFile file) throws IOException {
        if(isExternallyModifiable(file)) {
            return base.isDirectory(file);
        }
        if(Boolean.FALSE.equals(getCachedExists(file))) {
            return false;
        }
        // A loaded file is never a directory; otherwise ReadOnlyFSBase decides.
        return !cachedFilePresences.contains(file) && super.isDirectory(file);
    }


    @Override
    public synchronized void inspectionData(Appendable sb) throws IOException {
        // Writes one line per cached content: its full path, a tab, then that content's own
        // inspection data.
        for (Map.Entry<RelFile, FileContent> entry : cachedContents.asMap().entrySet()) {
            sb.append(entry.getKey().getFullPath()).append("\t");
            sb.append(entry.getValue().inspectionData()).append("\n");
        }
    }

    @Override
    public synchronized String fullDumpItem(String path) {
        // Looks only at cached content and never reads the base, so a path that is not cached
        // gives null.
        FileContent content = cachedContents.getIfPresent(RelFile.fromPath(path));
        if (content != null) {
            return content.fullDumpObject();
        }
        return null;
    }
}
