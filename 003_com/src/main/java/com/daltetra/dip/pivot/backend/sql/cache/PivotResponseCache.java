/*
 * Remembers up to a fixed number of pivot requests with their responses, and finds a stored
 * response by comparing requests through their JSON serialization.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang.StringUtils;

public class PivotResponseCache {
    static class CachedItem {
        public PivotTableResponse resp;
        public PivotTableRequest  req;
    }

    private LRUList<CachedItem> data;

    public PivotResponseCache(int size) {
        this.data = new LRUList<>(size);
    }

    public synchronized void put(PivotTableRequest req, PivotTableResponse resp) {
        CachedItem item = new CachedItem();
        // Both objects are stored as given, so later changes to them change the cached entry.
        item.req = req;
        item.resp = resp;
        data.addAndCollect(item);
    }

    public synchronized CachedItem findExactMatch(PivotTableRequest req) {
        for (CachedItem item : data) {
            // Iteration runs oldest first, so the oldest equal request wins.
            if (equals(item.req, req))
                return item;
        }
        return null;
    }

    /**
     * Requests count as equal only when their JSON strings are identical.
     */
    private static boolean equals(PivotTableRequest r1, PivotTableRequest r2) {
        return StringUtils.equals(JSON.json(r1), JSON.json(r2));
    }
}
