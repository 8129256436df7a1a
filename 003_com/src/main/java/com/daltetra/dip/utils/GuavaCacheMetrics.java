package com.daltetra.dip.utils;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.google.common.cache.Cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Gauges on the size and statistics of a Guava cache (built with recordStats() for the
 * statistics to count), named like those of {@link EhcacheMetrics}.
 */
public class GuavaCacheMetrics implements MetricSet {
    private final Map<String, Metric> map = new HashMap<>();

    public static MetricSet cacheMetricsSet(String cacheName, final Cache<?, ?> cache) {
        GuavaCacheMetrics metrics = new GuavaCacheMetrics();
        metrics.map.put(EhcacheMetrics.metricNameFor(cacheName, "entries"), (Gauge<Long>) cache::size);
        metrics.map.put(EhcacheMetrics.metricNameFor(cacheName, "lookupCount"), (Gauge<Long>) () -> cache.stats().requestCount());
        metrics.map.put(EhcacheMetrics.metricNameFor(cacheName, "hitCount"), (Gauge<Long>) () -> cache.stats().hitCount());
        metrics.map.put(EhcacheMetrics.metricNameFor(cacheName, "missCount"), (Gauge<Long>) () -> cache.stats().missCount());
        // A percentage, like the one of EhcacheMetrics
        metrics.map.put(EhcacheMetrics.metricNameFor(cacheName, "hitRate"), (Gauge<Double>) () -> cache.stats().hitRate() * 100);
        metrics.map.put(EhcacheMetrics.metricNameFor(cacheName, "evictionCount"), (Gauge<Long>) () -> cache.stats().evictionCount());
        // Its presence tells the callers that the set of a cache name is already registered
        metrics.map.put(EhcacheMetrics.metricNameFor(cacheName, "loadCount"), (Gauge<Long>) () -> cache.stats().loadCount());
        return metrics;
    }

    @Override
    public Map<String, Metric> getMetrics() {
        return map;
    }
}
