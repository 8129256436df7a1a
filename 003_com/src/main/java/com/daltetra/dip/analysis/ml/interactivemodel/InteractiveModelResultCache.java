/*
 * Keeps interactive scoring results keyed by the triple of model id, computation params and input
 * record, in a Guava cache that is bounded in size and expires entries after access. The size and
 * expiry limits are read from the app params once, at construction, and the cache's statistics are
 * registered in the metrics registry. Lookups match a stored key only when all three parts are
 * equal, so the same record scored with other params is a separate entry.
 */
package com.daltetra.dip.analysis.ml.interactivemodel;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.Tuple3;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class InteractiveModelResultCache {
    public static final String CACHE_NAME = "dku.ml.interactivemodel.result";

    /**
     * Both keys share the cache name, so the limits can be tuned per cache from the app params.
     */
    public static final String MAX_SIZE_CONFIG_KEY = "dku.caches." + CACHE_NAME + ".maxSize";
    public static final String EXPIRATION_AFTER_ACCESS_MINUTES_CONFIG_KEY = "dku.caches." + CACHE_NAME + ".expireAfterAccessMn";

    /** Default expiration time of a computation result (in minutes). Equals to 1h */
    private static final int RESULT_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES = 60;

    /** Default maximal number of results that are stored in cache. Default is 50 */
    private static final int RESULT_CACHE_DEFAULT_MAX_SIZE = 50;

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.interactivemodel");

    /**
     * Gson's JsonObject compares members by content, so two records with the same fields and
     * values hit the same entry.
     */
    private final Cache<Tuple3<FullModelId, InteractiveModelParams.ComputationParams, JsonObject>, CachedValue> cache;

    public InteractiveModelResultCache() {
        Params p = DKUApp.getParams();
        long maxSize = p.getLongParam(MAX_SIZE_CONFIG_KEY, (long)RESULT_CACHE_DEFAULT_MAX_SIZE);
        long expireAfterAccessMn = p.getLongParam(EXPIRATION_AFTER_ACCESS_MINUTES_CONFIG_KEY, (long)RESULT_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES);
        logger.infoV("Init computation results cache with maxSize %d and expireAfterAccessMn %d", maxSize, expireAfterAccessMn);
        // recordStats is needed for the registered metrics to report hit and miss counts. Each
        // read or write resets an entry's expiry timer, and the oldest entries are evicted once
        // maxSize is exceeded.
        cache = CacheBuilder.newBuilder()
            .recordStats()
            .maximumSize(maxSize)
            .expireAfterAccess(expireAfterAccessMn, TimeUnit.MINUTES)
            .build();
        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet(CACHE_NAME, cache));
    }

    /**
     * Guava caches reject null values, so the wrapper lets a null result be stored and still tells
     * a miss (null returned) apart from a cached null.
     */
    public static class CachedValue {
        final InteractiveModelResponse.InteractiveModelResult value;
        CachedValue(InteractiveModelResponse.InteractiveModelResult value) {
            this.value = value;
        }
    }

    public void put(FullModelId fmi, InteractiveModelParams.ComputationParams computationParams, JsonObject record, InteractiveModelResponse.InteractiveModelResult result) {
        cache.put(new Tuple3<>(fmi, computationParams, record), new CachedValue(result));
    }

    public CachedValue get(FullModelId fmi, InteractiveModelParams.ComputationParams params, JsonObject record) {
        // Returns null on a miss or after the entry has expired.
        return cache.getIfPresent(new Tuple3<>(fmi, params, record));
    }

    public void invalidateForModel(FullModelId fmi) {
        Set<Tuple3<FullModelId, InteractiveModelParams.ComputationParams, JsonObject>> filteredKeys = new HashSet<>();
        // Matching keys are first collected from the map view and only then invalidated, rather
        // than removed while the view is being iterated; keys added after the scan stay.
        for(Tuple3<FullModelId, InteractiveModelParams.ComputationParams, JsonObject> key: cache.asMap().keySet()) {
            if (key._1.equals(fmi)) {
                filteredKeys.add(key);
            }
        }
        cache.invalidateAll(filteredKeys);
    }

    @VisibleForTesting
    public long getCacheSize() {
        // Guava reports this size as approximate: it can still count expired entries that have not
        // been cleaned up.
        return cache.size();
    }
}
