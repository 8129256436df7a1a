/*
 * Keeps persistent, disk-backed Ehcache stores of LLM completion, embedding and reranking
 * responses so that a repeated identical request can be answered from cache. After construction,
 * init records the product version and cache directories, then builds three persistent cache
 * managers that share one statistics service; if that fails it deletes all three directories and
 * tries once more, and only then registers metrics and a shutdown hook that closes the managers.
 * Each public get/put goes to a typed LlmResponseCache, which resolves the LLM reference and its
 * connection, refuses to cache when there is no connection or the caller cannot freely use it, and
 * otherwise keys the entry by a SHA-256 over version, location, query and settings.
 */
package com.daltetra.dip.llm.cache;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUEhcacheSerializer;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.EhcacheMetrics;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.codec.binary.Hex;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.Function;

import org.ehcache.Cache;
import org.ehcache.PersistentCacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.core.internal.statistics.DefaultStatisticsService;
import org.ehcache.core.spi.service.StatisticsService;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.impl.config.store.disk.OffHeapDiskStoreConfiguration;
import org.ehcache.spi.serialization.Serializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendLLMCacheService implements ILLMCacheService {

    /**
     * Used only to open a read transaction while the LLM's governing connection is looked up.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Per-kind defaults, each of which can be overridden by a dku.llm.cache.<name>.<setting>
     * parameter. Completions expire 1440 minutes (24 h) after being written (time to live).
     * Embeddings and rerankings expire after 44640 minutes (31 days) without access (time to
     * idle). Default disk budgets are 1000 MB and 2000 MB respectively.
     */
    private enum CacheType {
        COMPLETION("completion", 1000, 24 * 60, ExpiryPolicyBuilder::timeToLiveExpiration),
        EMBEDDINGS("embeddings", 2000, 31 * 24 * 60, ExpiryPolicyBuilder::timeToIdleExpiration),
        RERANKING("reranking", 2000, 31 * 24 * 60, ExpiryPolicyBuilder::timeToIdleExpiration);

        /**
         * Serves both as the directory name under caches/llms and as the middle segment of the
         * parameter names.
         */
        private final String name;
        /**
         * These defaults are the same for every kind: 10 heap entries, 20 MB off-heap and, below,
         * 2 disk segments.
         */
        private final int defaultOnHeapCachedEntries = 10;
        private final int defaultOffHeapCachedMB = 20;
        private final int defaultDiskCachedMB;
        private final int defaultDiskCacheSegments = 2;
        private final int defaultCacheExpirationMinutes;

        /**
         * Turns the configured duration into the Ehcache expiry policy for this kind, either time
         * to live or time to idle.
         */
        private final Function<Duration, ExpiryPolicy<Object, Object>> expiryPolicyBuilder;

        CacheType(String name, int defaultDiskCachedMB, int cacheExpirationMinutes, Function<Duration, ExpiryPolicy<Object, Object>> expiryPolicyBuilder) {
            this.name = name;
            this.defaultDiskCachedMB = defaultDiskCachedMB;
            this.defaultCacheExpirationMinutes = cacheExpirationMinutes;
            this.expiryPolicyBuilder = expiryPolicyBuilder;
        }
    }

    /**
     * One typed cache per request kind; each is assigned in initCaches.
     */
    private LlmResponseCache<LLMClient.SingleCompletionQuery, LLMClient.CompletionSettings, LLMClient.SimpleCompletionResponseOrError> llmCompletionCache;
    private LlmResponseCache<LLMClient.EmbeddingQuery, LLMClient.EmbeddingSettings, LLMClient.SimpleEmbeddingResponseOrError> embeddingsExtractionCache;
    private LlmResponseCache<LLMClient.RerankingQuery, LLMClient.RerankingSettings, LLMClient.SingleRerankingResponseOrError> rerankingCache;

    /**
     * Mixed into every key, so a different version produces different keys and earlier entries are
     * no longer matched.
     */
    private DKUApp.DSSVersion dssVersion;
    private PersistentCacheManager completionCacheManager;
    private PersistentCacheManager embeddingsCacheManager;
    private PersistentCacheManager rerankingCacheManager;
    private File completionCacheDir;
    private File embeddingsCacheDir;
    private File rerankingCacheDir;
    /**
     * Shared by all three managers; the metrics registered in init read from it by Ehcache cache
     * name.
     */
    private StatisticsService statisticsService;

    /**
     * The managers are reset to null first so that closeCacheManager, on failure, only closes
     * managers built by this attempt. Each manager persists to caches/llms/<kind>.
     */
    @VisibleForTesting
    void initCaches() throws IOException {
        logger.info("Initializing completion LLM cache in " + completionCacheDir);
        logger.info("Initializing embeddings LLM cache in " + embeddingsCacheDir);
        logger.info("Initializing reranking LLM cache in " + rerankingCacheDir);

        completionCacheManager = null;
        embeddingsCacheManager = null;
        rerankingCacheManager = null;

        // A fresh statistics service is created on each attempt, so a retry does not reuse the one
        // tied to the managers that were closed.
        statisticsService = new DefaultStatisticsService();

        try {
            completionCacheManager = (PersistentCacheManager) CacheManagerBuilder.newCacheManagerBuilder()
                    .using(statisticsService)
                    .with(CacheManagerBuilder.persistence(DKUApp.getFile("caches", "llms", CacheType.COMPLETION.name))).build();
            embeddingsCacheManager = (PersistentCacheManager) CacheManagerBuilder.newCacheManagerBuilder()
                    .using(statisticsService)
                    .with(CacheManagerBuilder.persistence(DKUApp.getFile("caches", "llms", CacheType.EMBEDDINGS.name))).build();
            rerankingCacheManager = (PersistentCacheManager) CacheManagerBuilder.newCacheManagerBuilder()
                    .using(statisticsService)
                    .with(CacheManagerBuilder.persistence(DKUApp.getFile("caches", "llms", CacheType.RERANKING.name))).build();

            // createCache needs an initialized manager, so all three are initialized before any
            // cache is created.
            completionCacheManager.init();
            embeddingsCacheManager.init();
            rerankingCacheManager.init();

            // Keys are strings and values go through DKUEhcacheSerializer, which lets them be
            // written to the off-heap and disk tiers.
            llmCompletionCache = new LlmResponseCache<>(
                    completionCacheManager.createCache(
                            llmCompletionEhcacheCacheName,
                            buildCacheConfiguration(
                                    LLMClient.SimpleCompletionResponseOrError.class,
                                    new DKUEhcacheSerializer<>(LLMClient.SimpleCompletionResponseOrError.class),
                                    CacheType.COMPLETION
                            )
                    )
            );
            embeddingsExtractionCache = new LlmResponseCache<>(
                    embeddingsCacheManager.createCache(
                            embeddingsExtractionEhcacheCacheName,
                            buildCacheConfiguration(
                                    LLMClient.SimpleEmbeddingResponseOrError.class,
                                    new DKUEhcacheSerializer<>(LLMClient.SimpleEmbeddingResponseOrError.class),
                                    CacheType.EMBEDDINGS
                            )
                    )
            );
            rerankingCache = new LlmResponseCache<>(
                    rerankingCacheManager.createCache(
                            rerankingEhcacheCacheName,
                            buildCacheConfiguration(
                                    LLMClient.SingleRerankingResponseOrError.class,
                                    new DKUEhcacheSerializer<>(LLMClient.SingleRerankingResponseOrError.class),
                                    CacheType.RERANKING
                            )
                    )
            );
        } catch (Exception e) {
            // Closes whatever managers were built and rethrows, so init can wipe the directories
            // and retry.
            logger.error("Failed to initialize LLM caches", e);
            this.closeCacheManager();
            throw e;
        }
    }

    /**
     * Must finish before any get/put, because the typed caches are assigned here.
     */
    @PostConstruct
    public void init() throws IOException {
        dssVersion = DKUApp.getDSSVersion();
        completionCacheDir = DKUApp.getFile("caches", "llms", CacheType.COMPLETION.name);
        embeddingsCacheDir = DKUApp.getFile("caches", "llms", CacheType.EMBEDDINGS.name);
        rerankingCacheDir = DKUApp.getFile("caches", "llms", CacheType.RERANKING.name);

        try {
            this.initCaches();
        } catch (Exception e) {
            // Any failure leads to deleting all three directories, including ones that opened
            // fine, and retrying once. A second failure escapes init.
            logger.error("Clearing all cache data", e);
            if (completionCacheDir.exists()) {
                DKUFileUtils.forceDelete(completionCacheDir);
            }
            if (embeddingsCacheDir.exists()) {
                DKUFileUtils.forceDelete(embeddingsCacheDir);
            }
            if (rerankingCacheDir.exists()) {
                DKUFileUtils.forceDelete(rerankingCacheDir);
            }
            this.initCaches();
        }

        // Metric groups are named llmCompletions, embeddingsExtractions and reranking, and each
        // reads the statistics of its Ehcache cache by name.
        DSSMetrics.registry().registerAll(EhcacheMetrics.cacheMetricsSet("llmCompletions", statisticsService, llmCompletionEhcacheCacheName));
        DSSMetrics.registry().registerAll(EhcacheMetrics.cacheMetricsSet("embeddingsExtractions", statisticsService, embeddingsExtractionEhcacheCacheName));
        DSSMetrics.registry().registerAll(EhcacheMetrics.cacheMetricsSet("reranking", statisticsService, rerankingEhcacheCacheName));

        // Closes the managers when the JVM exits, which lets Ehcache shut its persistent disk
        // stores down.
        Runtime.getRuntime().addShutdownHook(new Thread(this::closeCacheManager));
    }

    /**
     * Each manager is set to null after closing, so a second call, for example the shutdown hook
     * after a failed init, does nothing for it.
     */
    @VisibleForTesting
    void closeCacheManager() {
        if (completionCacheManager != null) {
            logger.info("Shutting down persistent completion LLM cache");
            completionCacheManager.close();
            completionCacheManager = null;
        }
        if (embeddingsCacheManager != null) {
            logger.info("Shutting down persistent embeddings LLM cache");
            embeddingsCacheManager.close();
            embeddingsCacheManager = null;
        }
        if (rerankingCacheManager != null) {
            logger.info("Shutting down persistent reranking LLM cache");
            rerankingCacheManager.close();
            rerankingCacheManager = null;
        }
    }

    /**
     * Reads five integer parameters, each falling back to the kind's default. For example, for
     * embeddings "dku.llm.cache.embeddings.diskCachedMB" defaults to 2000.
     */
    private static <TResult> CacheConfiguration<String, TResult> buildCacheConfiguration(Class<TResult> valueClass, Serializer<TResult> valueSerializer, CacheType cacheType) {
        int onHeapCachedEntries =
                DKUApp.getParams().getIntParam("dku.llm.cache." + cacheType.name + ".onHeapCachedEntries", cacheType.defaultOnHeapCachedEntries);
        int offHeapCachedMB =
                DKUApp.getParams().getIntParam("dku.llm.cache." + cacheType.name + ".offHeapCachedMB", cacheType.defaultOffHeapCachedMB);
        int diskCachedMB =
                DKUApp.getParams().getIntParam("dku.llm.cache." + cacheType.name + ".diskCachedMB", cacheType.defaultDiskCachedMB);
        int diskCacheSegments =
                DKUApp.getParams().getIntParam("dku.llm.cache." + cacheType.name + ".diskCacheSegments", cacheType.defaultDiskCacheSegments);
        int cacheExpirationMinutes =
                DKUApp.getParams().getIntParam("dku.llm.cache." + cacheType.name + ".cacheExpirationMinutes", cacheType.defaultCacheExpirationMinutes);

        // Three tiers: heap counted in entries, off-heap in MB, and a disk tier in MB whose true
        // flag makes it persist across restarts. The expiry and the segment count come from the
        // values read above.
        var cacheConfiguration = CacheConfigurationBuilder.newCacheConfigurationBuilder(
                String.class,
                valueClass,
                ResourcePoolsBuilder.heap(onHeapCachedEntries)
                        .offheap(offHeapCachedMB, MemoryUnit.MB)
                        .disk(diskCachedMB, MemoryUnit.MB, true)
        )
                .withExpiry(cacheType.expiryPolicyBuilder.apply(Duration.ofMinutes(cacheExpirationMinutes)))
                .withService(new OffHeapDiskStoreConfiguration(diskCacheSegments))
                .withValueSerializer(valueSerializer);
        return cacheConfiguration.build();
    }

    /**
     * Digests the version, location, query and settings in that order, each through
     * JSON.updateDigest. A change in any of them gives another key. The result is the 32-byte hash
     * as 64 hex characters.
     */
    private <TQuery, TSettings> String queryCacheKey(ResolvedCacheLocationInfo locationInfo, TQuery query, TSettings settings) {
        MessageDigest digester = DigestUtils.getSha256Digest();
        JSON.updateDigest(digester, dssVersion);
        JSON.updateDigest(digester, locationInfo.getCacheKeyRepresentation());
        JSON.updateDigest(digester, query);
        JSON.updateDigest(digester, settings);
        return Hex.encodeHexString(digester.digest());
    }

    /**
     * Filled in by resolveCacheLocationInfo and read by the eligibility check and the key builder.
     */
    static class ResolvedCacheLocationInfo {
        String contextProjectKey;
        LLMStructuredRef enrichedLLMRef;
        AbstractLLMConnection<?, ?, ?> connection;

        // Project-bound LLMs also include the project key in the cache key
        private Object getCacheKeyRepresentation() {
            return enrichedLLMRef.isProjectBound()
                    ? new Object[] { contextProjectKey, enrichedLLMRef, connection }
                    : new Object[] { enrichedLLMRef, connection };
        }
    }

    /**
     * Returns null when caching is allowed, otherwise a reason. get hands the reason back to its
     * caller, while put only logs it at debug level.
     */
    private String getCacheUsageIneligibilityReason(
            AbstractLLMConnection<?, ?, ?> connection,
            AuthCtx authCtx
    ) {
        if (connection == null) {
            return "No connection associated to LLM";
        } else if (!connection.isFreelyUsableBy(authCtx)) {
            return "Connection usage denied";
        }
        return null;
    }

    /**
     * Decodes llmId, then looks up the connection that governs it for this caller and project
     * inside a YOLO-isolation read transaction, which try-with-resources closes. Exceptions
     * propagate to LlmResponseCache, which catches them.
     */
    private ResolvedCacheLocationInfo resolveCacheLocationInfo(AuthCtx authCtx, String llmId, String contextProjectKey) throws IOException, DKUSecurityException {
        ResolvedCacheLocationInfo ret = new ResolvedCacheLocationInfo();
        ret.contextProjectKey = contextProjectKey;
        ret.enrichedLLMRef = LLMStructuredRef.decodeId(llmId);
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            ret.connection = LLMClientFactory.getFinalConnectionForGovernance(authCtx, contextProjectKey, ret.enrichedLLMRef);
        }
        return ret;
    }

    /**
     * The six overrides are chosen by query type and delegate to the matching typed cache.
     */
    @Override
    public QueryCacheResult<LLMClient.SimpleCompletionResponseOrError> get(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings) {
        return llmCompletionCache.get(authCtx, llmId, contextProjectKey, query, settings);
    }

    @Override
    public void put(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, LLMClient.SimpleCompletionResponseOrError result) {
        llmCompletionCache.put(authCtx, llmId, contextProjectKey, query, settings, result);
    }

    @Override
    public QueryCacheResult<LLMClient.SimpleEmbeddingResponseOrError> get(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.EmbeddingQuery query, LLMClient.EmbeddingSettings settings) {
        return embeddingsExtractionCache.get(authCtx, llmId, contextProjectKey, query, settings);
    }

    @Override
    public void put(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.EmbeddingQuery query, LLMClient.EmbeddingSettings settings, LLMClient.SimpleEmbeddingResponseOrError result) {
        embeddingsExtractionCache.put(authCtx, llmId, contextProjectKey, query, settings, result);
    }

    @Override
    public QueryCacheResult<LLMClient.SingleRerankingResponseOrError> get(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.RerankingQuery query, LLMClient.RerankingSettings settings) {
        return rerankingCache.get(authCtx, llmId, contextProjectKey, query, settings);
    }

    @Override
    public void put(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.RerankingQuery query, LLMClient.RerankingSettings settings, LLMClient.SingleRerankingResponseOrError result) {
        rerankingCache.put(authCtx, llmId, contextProjectKey, query, settings, result);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.cache");
    /**
     * The names given to createCache, also used to look up each cache's statistics for the
     * metrics.
     */
    private static final String llmCompletionEhcacheCacheName = "llmCompletion";
    private static final String embeddingsExtractionEhcacheCacheName = "embeddingsExtraction";
    private static final String rerankingEhcacheCacheName = "reranking";

    /**
     * An inner, non-static class so that it can use the enclosing service's lookup, eligibility
     * and key methods, and through them dssVersion.
     */
    private class LlmResponseCache<TQuery, TSettings, TResult> {
        private final Cache<String, TResult> cache;

        LlmResponseCache(Cache<String, TResult> cache) {
            this.cache = cache;
        }

        /**
         * Returns one of four outcomes. When ineligible, the reason is set and cacheHit is false.
         * On a miss, cacheHit is false and result is null. On a hit, cacheHit is true and the
         * value is returned. On any exception, an empty result with no reason is returned, so a
         * failure looks like a miss.
         */
        private QueryCacheResult<TResult> get(AuthCtx authCtx, String llmId, String contextProjectKey, TQuery query, TSettings settings) {
            try {
                ResolvedCacheLocationInfo locationInfo = resolveCacheLocationInfo(authCtx, llmId, contextProjectKey);
                QueryCacheResult<TResult> ret = new QueryCacheResult<>();
                String cacheIneligibilityReason = getCacheUsageIneligibilityReason(locationInfo.connection, authCtx);
                if (cacheIneligibilityReason != null) {
                    ret.cacheIneligibilityReason = cacheIneligibilityReason;
                    ret.cacheHit = false;
                    return ret;
                }
                // Ehcache returns null both for an absent key and for an expired entry.
                TResult cachedResponse = this.cache.get(queryCacheKey(locationInfo, query, settings));
                if (cachedResponse != null) {
                    ret.cacheHit = true;
                    ret.result = cachedResponse;
                }
                return ret;
            } catch (Exception e) {
                logger.warn("Failed to lookup LLM response in cache", e);
                return new QueryCacheResult<>();
            }
        }

        /**
         * Applies the same eligibility check as get, so nothing is stored for a connection the
         * caller cannot freely use. Any exception, including the one Ehcache throws for a null
         * result, is logged and swallowed so that the caller carries on.
         */
        private void put(AuthCtx authCtx, String llmId, String contextProjectKey, TQuery query, TSettings settings, TResult result){
            try {
                ResolvedCacheLocationInfo locationInfo = resolveCacheLocationInfo(authCtx, llmId, contextProjectKey);
                String cacheIneligibilityReason =  getCacheUsageIneligibilityReason(locationInfo.connection, authCtx);
                if (cacheIneligibilityReason != null) {
                    logger.debug("Not caching, not eligible: " + cacheIneligibilityReason);
                    return;
                }
                this.cache.put(queryCacheKey(locationInfo, query, settings), result);
            } catch (Exception e) {
                logger.warn("Failed to put LLM response in cache", e);
            }
        }
    }
}
