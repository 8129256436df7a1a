/*
 * Stores statistics per column name behind soft references, so the garbage collector can reclaim
 * them under memory pressure, and rebuilds a stats object only when every requested column is
 * still present. Both public methods synchronize on the cache because the backing map is not
 * thread-safe.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColumnStatsCache {

    private final LRUMap<String, SoftReference<BasicStatsBuilder.ColStats>> data;

    @SuppressWarnings("serial")
    private class LRUMap<K, T> extends LinkedHashMap<K, T> {
        private final int maxCapacity;

        LRUMap(int maxCapacity) {
            this.maxCapacity = maxCapacity;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, T> eldest) {
            // Checked after each insertion, so with a capacity of 3 adding a third entry removes
            // the oldest and leaves two.
            return size() >= maxCapacity;
        }
    }

    public ColumnStatsCache(int size) {
        data = new LRUMap<>(size);
    }

    public synchronized void put(BasicStatsBuilder.BasicStats stats) {
        // Stats from a later put replace earlier ones for the same column name.
        for(Map.Entry<String, BasicStatsBuilder.ColStats> e : stats.columnStats.entrySet()) {
            data.put(e.getKey(), new SoftReference<>(e.getValue()));
        }
    }

    public synchronized BasicStatsBuilder.BasicStats get(List<String> columns) {
        BasicStatsBuilder.BasicStats basicStats = new BasicStatsBuilder.BasicStats();
        basicStats.columnStats = new HashMap<>();

        for(String column: columns) {
            SoftReference<BasicStatsBuilder.ColStats> colStatsSoftReference = data.get(column);
            if(colStatsSoftReference == null) {
                // Any missing or reclaimed column makes the whole lookup a miss rather than a
                // partial result.
                return null;
            }

            BasicStatsBuilder.ColStats colStats = colStatsSoftReference.get();
            // The soft reference may have been cleared by the garbage collector
            if(colStats == null) {
                return null;
            }
            basicStats.columnStats.put(column, colStats);
        }

        // An empty column list also counts as a miss.
        if (basicStats.columnStats.isEmpty()) return null;
        return basicStats;
    }
}
