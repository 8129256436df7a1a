/*
 * Holds EDA computation results in a process-wide cache keyed by sample id plus computation. Its
 * size is bounded by the results' estimated memory, and entries expire after a period without
 * access; both limits come from configuration with defaults. Runners see the cache through
 * per-sample views that supply the sample id on lookup and store. The cache's statistics are
 * registered with the application metrics.
 */
package com.daltetra.dip.eda.compute.caching;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.Params;
import com.google.common.cache.AbstractCache;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class ComputeResultCachingService {
    /** Name of the cache. Corresponds to the "dku.caches.[cacheName]" configuration for all cache
     * settings */
    public static final String CACHE_NAME = "eda.results";

    /** Config key for the overall weight of the cache */
    public static final String MAX_WEIGHT_BYTES_CONFIG_KEY = "dku.caches." + CACHE_NAME + ".maxWeightBytes";

    /** Config key for expiration time (since last access) (minutes) */
    public static final String EXPIRATION_AFTER_ACCESS_MINUTES_CONFIG_KEY = "dku.caches." + CACHE_NAME + ".expireAfterAccessMn";

    /**
     * Composite cache key. Cache hits depend on the equality it inherits from
     * ImmutableValueObject, covering both the sample id and the computation.
     */
    public static final class Key extends ImmutableValueObject {
        final String sampleId;
        final Computation computation;

        public Key(final String sampleId, final Computation computation) {
            this.sampleId = sampleId;
            this.computation = computation;
        }
    }

    private static class CacheWeigher implements Weigher<Key, ComputationResult> {
        /**
         * Weight is the result's estimated size in bytes, which ties the maximumWeight limit to
         * approximate memory use.
         */
        public int weigh(Key key, ComputationResult result) {
            return result.getEstimatedMemoryUsageBytes();
        }
    }

    private static final int RESULT_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES = 60;
    /**
     * 200,000,000 bytes, about 200 MB, when no maximum weight is configured.
     */
    private static final int RESULT_CACHE_DEFAULT_MAX_WEIGHT_IN_BYTES = 200_000_000;

    public final Cache<Key, ComputationResult> resultCache;

    public ComputeResultCachingService() {
        Params p = DKUApp.getParams();

        long maxWeightBytes = p.getLongParam(MAX_WEIGHT_BYTES_CONFIG_KEY, RESULT_CACHE_DEFAULT_MAX_WEIGHT_IN_BYTES);
        long expireAfterAccessMn = p.getLongParam(EXPIRATION_AFTER_ACCESS_MINUTES_CONFIG_KEY, RESULT_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES);

        logger.infoV("Init computation results cache with maxWeightBytes %d and expireAfterAccessMn %d", maxWeightBytes, expireAfterAccessMn);

        // When the summed weights exceed maxWeightBytes, entries are evicted. Separately, an entry
        // expires once expireAfterAccessMn minutes pass with no read or write of it.
        resultCache = CacheBuilder.newBuilder()
                .recordStats()
                .weigher(new CacheWeigher())
                .maximumWeight(maxWeightBytes)
                .expireAfterAccess(expireAfterAccessMn, TimeUnit.MINUTES)
                .build();

        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet(CACHE_NAME, resultCache));
    }

    /**
     * Keys are first collected and only then invalidated, so the cache map is not modified while
     * it is iterated. A null sampleId matches keys whose sample id is null.
     */
    public synchronized void removeForSampleId(String sampleId) {
        List<Key> toClear = new ArrayList<>();
        for (Map.Entry<Key, ComputationResult> entry: resultCache.asMap().entrySet()) {
            Key key = entry.getKey();
            if (StringUtils.equals(key.sampleId, sampleId)) {
                toClear.add(key);
            }
        }

        resultCache.invalidateAll(toClear);
    }

    /**
     * Only getIfPresent and put are overridden. The other AbstractCache operations, such as
     * invalidate, size or asMap, throw UnsupportedOperationException on this view.
     */
    public class SampleIdWrappedCache extends AbstractCache<Computation, ComputationResult> {
        public SampleIdWrappedCache(final String sampleId) {
            this.sampleId = sampleId;
        }

        @Override
        public @Nullable ComputationResult getIfPresent(Object key) {
            // The cast means a key that is not a Computation throws ClassCastException instead of
            // missing.
            return resultCache.getIfPresent(new Key(sampleId, (Computation)key));
        }

        @Override
        public void put(Computation computation, ComputationResult computationResult) {
            resultCache.put(new Key(sampleId, computation), computationResult);
        }

        final String sampleId;
    }

    /**
     * A new lightweight view is made on each call; all views share the one underlying cache, so
     * results stored through one view are visible through another for the same sample id.
     */
    public SampleIdWrappedCache get(String sampleId) {
        return new SampleIdWrappedCache(sampleId);
    }

    /**
     * Discards all entries in the cache.
     */
    public void invalidateAll() {
        resultCache.invalidateAll();
    }

    public void cleanUp() {
        resultCache.cleanUp();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.eda.compute.cache");
}
