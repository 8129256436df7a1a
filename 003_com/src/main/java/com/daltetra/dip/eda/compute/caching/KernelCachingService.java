/*
 * Caches one computation runner per sample id so the Python kernel behind it can be reused across
 * requests. Entries expire after a configurable time without access. A removal listener closes
 * every runner that leaves the cache, whether it expired, was invalidated or was replaced. The get
 * method reuses a cached runner only while it is alive and otherwise stores a freshly built one in
 * its place.
 */
package com.daltetra.dip.eda.compute.caching;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.engine.LazyRunner;
import com.daltetra.dip.eda.compute.engine.SmoothlyClosableComputationRunner;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.Params;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class KernelCachingService {

    public static final String CACHE_NAME = "eda.kernels";
    private static final int KERNEL_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES = 10;
    public static final String KERNEL_CACHE_EXPIRATION_MINUTES_CONFIG_KEY = "dku.caches."+CACHE_NAME+".expirationMn";
    /**
     * Values are the shared runners handed out by get; the cache owns them and closes them on
     * removal.
     */
    private final Cache<String, SmoothlyClosableComputationRunner> kernelCache;

    public KernelCachingService() {
        Params p = ApplicationConfigurator.getParams();

        long kernelCacheExpirationTimeMn = p.getLongParam(KERNEL_CACHE_EXPIRATION_MINUTES_CONFIG_KEY, KERNEL_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES);

        logger.infoV("Init kernel cache with expirationMn %d", kernelCacheExpirationTimeMn);

        // The removal listener runs on every removal cause, including replacement by put, so
        // replacing a dead runner also closes it. A failed close is logged and does not propagate.
        kernelCache = CacheBuilder.newBuilder()
                .expireAfterAccess(kernelCacheExpirationTimeMn, TimeUnit.MINUTES)
                .recordStats()
                .removalListener(
                            (RemovalNotification<String, SmoothlyClosableComputationRunner> notification) -> {
                                try {
                                    notification.getValue().close();
                                } catch (Exception e) {
                                    logger.error("Failed to remove kernel", e);
                                }
                            })
                .build();

        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet(CACHE_NAME, kernelCache));
    }

    /**
     * Synchronized so that concurrent callers for the same sample id cannot each create and cache
     * their own runner.
     */
    public synchronized SmoothlyClosableComputationRunner get(String sampleId, Callable<ComputationRunner> runnerBuilder) {
        SmoothlyClosableComputationRunner runner = kernelCache.getIfPresent(sampleId);

        // A cached runner that is no longer alive is treated like a miss and replaced.
        if (runner != null && runner.isAlive()) {
            logger.infoV("Reusing runner cached for sample id %s", sampleId);
        } else {
            logger.infoV("No existing computation runner found in cache for sample id %s, creating one and caching it", sampleId);
            // The builder is handed to a LazyRunner rather than called here, so nothing from
            // runnerBuilder runs inside this method.
            LazyRunner lazyRunner = new LazyRunner(runnerBuilder);
            runner = new SmoothlyClosableComputationRunner(lazyRunner);
            // Putting over an existing dead entry replaces it, which triggers the removal listener
            // to close the old runner.
            kernelCache.put(sampleId, runner);
        }

        return runner;
    }

    public ImmutableMap<String, SmoothlyClosableComputationRunner> getAllPresent(Iterable<?> keys) {
        return kernelCache.getAllPresent(keys);
    }

    public void invalidate(Object key) {
        kernelCache.invalidate(key);
    }

    public void invalidateAll(Iterable<?> keys) {
        kernelCache.invalidateAll(keys);
    }

    public void invalidateAll() {
        kernelCache.invalidateAll();
    }

    public long size() {
        return kernelCache.size();
    }

    public CacheStats stats() {
        return kernelCache.stats();
    }

    public ConcurrentMap<String, SmoothlyClosableComputationRunner> asMap() {
        return kernelCache.asMap();
    }

    /**
     * Runs Guava's pending expiry and eviction work, which calls the removal listener for expired
     * runners; ComputeService calls this periodically.
     */
    public void cleanUp() {
        kernelCache.cleanUp();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.eda.compute.cache");
}
