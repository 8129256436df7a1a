/*
 * Caches interactive model computation payloads in memory, keyed by the pair of a full model id
 * and its computation params, with size and idle expiry read from the application params when the
 * service is built. put and get store and look up by that pair. invalidateForModel clears every
 * entry for one model without needing to know its params. Hit and miss statistics are recorded and
 * registered as metrics under the cache name.
 */
package com.daltetra.dip.analysis.ml.interactivemodel;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/**
 * A service to cache the results of interactive model computations, per model and computation params
 */
@Service
public class InteractiveModelResultCachingService {

    public static final String CACHE_NAME = "dku.ml.interactivemodel.result";
    public static final String MAX_SIZE_CONFIG_KEY = "dku.caches."+CACHE_NAME+".maxSize";
    public static final String EXPIRATION_AFTER_ACCESS_MINUTES_CONFIG_KEY = "dku.caches."+CACHE_NAME+".expireAfterAccessMn";
    private static final int RESULT_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES = 60;
    private static final int RESULT_CACHE_DEFAULT_MAX_SIZE = 50;

    /**
     * get finds an entry only when its key pair is equal to the one given to put, so the equality
     * of Pair and ComputationParams decides what counts as the same computation.
     */
    private final Cache<Pair<FullModelId, InteractiveModelParams.ComputationParams>, InteractiveModelResponse.InteractiveModelResponsePayload> cache;

    public InteractiveModelResultCachingService() {
        Params p = DKUApp.getParams();
        // With the defaults, at most 50 payloads are kept, and an entry that is neither read nor
        // written for 60 minutes is dropped; each access restarts its timer.
        long maxSize = p.getLongParam(MAX_SIZE_CONFIG_KEY, RESULT_CACHE_DEFAULT_MAX_SIZE);
        long expireAfterAccessMn = p.getLongParam(EXPIRATION_AFTER_ACCESS_MINUTES_CONFIG_KEY, RESULT_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES);
        logger.infoV("Init computation results cache with maxSize %d and expireAfterAccessMn %d", maxSize, expireAfterAccessMn);
        this.cache = CacheBuilder.newBuilder()
                .recordStats()
                .maximumSize(maxSize)
                .expireAfterAccess(expireAfterAccessMn, TimeUnit.MINUTES)
                .build();
        DSSMetrics.registry().registerAll(
            GuavaCacheMetrics.cacheMetricsSet(CACHE_NAME, cache)
        );
    }

    public void put(FullModelId fmi, InteractiveModelParams.ComputationParams computationParams, InteractiveModelResponse.InteractiveModelResponsePayload payload) {
        cache.put(new Pair<>(fmi, computationParams), payload);
    }

    public InteractiveModelResponse.InteractiveModelResponsePayload get(FullModelId fmi, InteractiveModelParams.ComputationParams computationParams) {
        // Returns null on a miss or after eviction or expiry, so callers must be ready to compute
        // the result again.
        return cache.getIfPresent(new Pair<>(fmi, computationParams));
    }

    public void invalidateForModel(FullModelId fmi) {
        // Matching keys are gathered into a separate set first, so the live key view is not
        // changed while it is being iterated; the scan is linear in the number of entries.
        Set<Pair<FullModelId, InteractiveModelParams.ComputationParams>> filteredKeys = new HashSet<>();
        for (Pair<FullModelId, InteractiveModelParams.ComputationParams> key : cache.asMap().keySet()) {
            if (key.first.equals(fmi)) {
                filteredKeys.add(key);
            }
        }
        cache.invalidateAll(filteredKeys);
    }

    @VisibleForTesting
    public long getCacheSize() {
        // Guava reports this size as approximate, so it may include entries that are pending
        // eviction.
        return cache.size();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.interactivemodel");
}
