/*
 * Keeps recent drift results in memory, so a repeated request with the same parameters, model ids
 * and thresholds can skip recomputation. The cache is bounded in size and drops entries left
 * unused for a set time. Both limits come from application params, read once at construction, with
 * defaults of 50 entries and 60 minutes. Cache statistics are recorded and registered as metrics
 * under the cache name. DriftService calls get before computing and put after, and runs cleanUp on
 * a schedule.
 */
package com.daltetra.dip.mec.drift;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.Params;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class DriftResultCachingService {
    private static final String CACHE_NAME = "dku.ml.mec.drift.results";
    /**
     * Both config keys embed CACHE_NAME, so renaming the cache also renames the keys that
     * configure it.
     */
    public static final String MAX_SIZE_CONFIG_KEY = "dku.caches." + CACHE_NAME + ".maxSize";
    public static final String EXPIRATION_AFTER_ACCESS_MINUTES_CONFIG_KEY = "dku.caches." + CACHE_NAME + ".expireAfterAccessMn";
    private static final int RESULT_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES = 60;
    private static final int RESULT_CACHE_DEFAULT_MAX_SIZE = 50;

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.mec.drift");
    /**
     * Caching object for computation results. One item per computation run.
     */
    private final Cache<DriftResultCacheKey, DriftResult> cache;

    public DriftResultCachingService() {
        Params p = DKUApp.getParams();
        long maxSize = p.getLongParam(MAX_SIZE_CONFIG_KEY, RESULT_CACHE_DEFAULT_MAX_SIZE);
        long expireAfterAccessMn = p.getLongParam(EXPIRATION_AFTER_ACCESS_MINUTES_CONFIG_KEY, RESULT_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES);
        logger.infoV("Init computation results cache with maxSize %d and expireAfterAccessMn %d", maxSize, expireAfterAccessMn);
        // recordStats turns on Guava's hit and miss counting; without it those counts stay zero.
        // maximumSize evicts once the entry count would exceed the limit. expireAfterAccess counts
        // from the last read or write of an entry.
        this.cache = CacheBuilder.newBuilder()
                .recordStats()
                .maximumSize(maxSize)
                .expireAfterAccess(expireAfterAccessMn, TimeUnit.MINUTES)
                .build();
        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet(CACHE_NAME, cache));
    }

    /**
     * Two keys match only when all five parts match; DriftService passes the model ids in their
     * toString form. The DriftParams object is held, not copied, so its fields must stay unchanged
     * while the entry lives, or the changed hash would no longer find it.
     */
    public static class DriftResultCacheKey {
        public DriftParams driftParams;
        public String referenceMeLikeId;
        public String currentModelLikeId;
        double referenceThreshold;
        double currentThreshold;

        public DriftResultCacheKey(DriftParams driftParams, String referenceMeLikeId, String currentModelLikeId, double referenceThreshold, double currentThreshold) {
            this.driftParams = driftParams;
            this.referenceMeLikeId = referenceMeLikeId;
            this.currentModelLikeId = currentModelLikeId;
            this.referenceThreshold = referenceThreshold;
            this.currentThreshold = currentThreshold;
        }

        @Override
        public int hashCode() {
            return Objects.hash(driftParams, referenceMeLikeId, currentModelLikeId, referenceThreshold, currentThreshold);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DriftResultCacheKey that = (DriftResultCacheKey) o;
            // Double.compare agrees with the boxed hash used in hashCode, so NaN thresholds match
            // each other, while 0.0 and -0.0 count as different.
            return Double.compare(that.referenceThreshold, referenceThreshold) == 0 &&
                   Double.compare(that.currentThreshold, currentThreshold) == 0 &&
                   Objects.equals(driftParams, that.driftParams) &&
                   Objects.equals(referenceMeLikeId, that.referenceMeLikeId) &&
                   Objects.equals(currentModelLikeId, that.currentModelLikeId);
        }
    }

    public DriftResult get(DriftParams driftParams, String referenceMeLikeId, String currentModelLikeId,
                           double referenceThreshold, double currentThreshold) {
        // Returns null on a miss or after expiry. A hit counts as an access and restarts that
        // entry's expiry clock.
        return cache.getIfPresent(new DriftResultCacheKey(driftParams, referenceMeLikeId, currentModelLikeId,
                referenceThreshold, currentThreshold));
    }

    public void put(DriftParams driftParams, String referenceMeLikeId, String currentModelLikeId,
                    double referenceThreshold, double currentThreshold, DriftResult DriftResult) {
        // Replaces any result already stored under an equal key.
        cache.put(new DriftResultCacheKey(driftParams, referenceMeLikeId, currentModelLikeId,
                referenceThreshold, currentThreshold), DriftResult);
    }

    public void cleanUp() {
        // Runs Guava's pending maintenance, such as removing expired entries, which otherwise
        // happens only alongside reads and writes.
        cache.cleanUp();
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
