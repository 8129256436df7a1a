/*
 * Builds a Dropwizard Metrics MetricSet of gauges for one Ehcache cache, read from Ehcache's
 * StatisticsService. cacheMetricsSet registers three gauges for each tier found at build time,
 * plus seven cache-wide counters and rates. getMetrics returns that map for registration. Each
 * gauge queries the statistics service again on every read, so values are live, but the set of
 * tiers is fixed when the set is built.
 */
package com.daltetra.dip.utils;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.ehcache.core.spi.service.StatisticsService;

public class EhcacheMetrics implements MetricSet {

    public static final String CACHES_CONFIG_ROOT = "dku.caches";
    /**
     * Filled only by cacheMetricsSet, and returned by getMetrics as this same map.
     */
    private Map<String, Metric> map = new HashMap<>();

    /**
     * Names follow dku.caches.<cacheName>.<statName>; for example, cacheName "users" with stat
     * "hitCount" gives "dku.caches.users.hitCount".
     */
    public static final String metricNameFor(String cacheName, String statName) {
        return CACHES_CONFIG_ROOT + "." + cacheName + "." + statName;
    }

    /**
     * cacheName only shapes the metric names, while ehcacheCacheName is the key used to look up
     * statistics, so the two may differ.
     */
    public static MetricSet cacheMetricsSet(String cacheName, final StatisticsService statisticsService, final String ehcacheCacheName) {
        EhcacheMetrics metrics = new EhcacheMetrics();
        // Tier names are read once here; a tier that appears later gets no gauges.
        Set<String> tierNames = statisticsService.getCacheStatistics(ehcacheCacheName).getTierStatistics().keySet();

        for(final String tierName : tierNames) {
            // A tier "T" gets .tiers.T.entries, .tiers.T.bytes and .tiers.T.puts, and each gauge
            // looks up its tier by name on every read.
            metrics.map.put(metricNameFor(cacheName, "tiers." + tierName + ".entries"), new Gauge<Long>() {
                @Override
                public Long getValue() {
                    return statisticsService.getCacheStatistics(ehcacheCacheName).getTierStatistics().get(tierName).getMappings();
                }
            });
            metrics.map.put(metricNameFor(cacheName, "tiers." + tierName + ".bytes"), new Gauge<Long>() {
                @Override
                public Long getValue() {
                    return statisticsService.getCacheStatistics(ehcacheCacheName).getTierStatistics().get(tierName).getOccupiedByteSize();
                }
            });
            metrics.map.put(metricNameFor(cacheName, "tiers." + tierName + ".puts"), new Gauge<Long>() {
                @Override
                public Long getValue() {
                    return statisticsService.getCacheStatistics(ehcacheCacheName).getTierStatistics().get(tierName).getPuts();
                }
            });
            
        }
        metrics.map.put(metricNameFor(cacheName, "lookupCount"), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return statisticsService.getCacheStatistics(ehcacheCacheName).getCacheGets();
            }
        });
        
        metrics.map.put(metricNameFor(cacheName, "hitCount"), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return statisticsService.getCacheStatistics(ehcacheCacheName).getCacheHits();
            }
        });
        
        metrics.map.put(metricNameFor(cacheName, "missCount"), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return statisticsService.getCacheStatistics(ehcacheCacheName).getCacheMisses();
            }
        });
        
        metrics.map.put(metricNameFor(cacheName, "hitRate"), new Gauge<Double>() {
            @Override
            public Double getValue() {
                // The hit percentage is cast to double to fit Gauge<Double> and is passed on
                // unscaled.
                return (double) statisticsService.getCacheStatistics(ehcacheCacheName).getCacheHitPercentage();
            }
        });
        
        metrics.map.put(metricNameFor(cacheName, "putCount"), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return statisticsService.getCacheStatistics(ehcacheCacheName).getCachePuts();
            }
        });
        
        metrics.map.put(metricNameFor(cacheName, "evictionCount"), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return statisticsService.getCacheStatistics(ehcacheCacheName).getCacheEvictions();
            }
        });
        
        metrics.map.put(metricNameFor(cacheName, "expirationCount"), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return statisticsService.getCacheStatistics(ehcacheCacheName).getCacheExpirations();
            }
        });
        
        return metrics;
    }

    @Override
    public Map<String, Metric> getMetrics() {
        return map;
    }

}
