/*
 * Maps each sample id and dataset full name pair to its own CacheContext, held in a Guava cache of
 * at most ten entries with soft values. Invalidation removes keys by matching the part after the
 * ### separator.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Iterator;

public class PerDatasetCache {
    private Cache<String, CacheContext>       cache = CacheBuilder.newBuilder().maximumSize(10).softValues().build();

    public synchronized void invalidateDataset(String fullDatasetName) {
        for (Iterator<String> it = cache.asMap().keySet().iterator(); it.hasNext();) {
            // Removing through the asMap key view deletes the entry from the cache itself.
            if (it.next().endsWith("###" + fullDatasetName))
                it.remove();
        }
    }

    public synchronized void invalidateProject(String projectKey) {
        for (Iterator<String> it = cache.asMap().keySet().iterator(); it.hasNext();) {
            // Matches full names that start with the project key followed by a dot.
            if (it.next().contains("###" + projectKey + "."))
                it.remove();
        }
    }

    public synchronized CacheContext getFor(String sampleId, String fullName) {
        String key = sampleId + "###" + fullName;
        CacheContext ctx = cache.getIfPresent(key);
        // Synchronized, so concurrent callers for one key share a single context.
        if (ctx == null) {
            ctx = new CacheContext();
            cache.put(key, ctx);
        }
        return ctx;
    }
}
