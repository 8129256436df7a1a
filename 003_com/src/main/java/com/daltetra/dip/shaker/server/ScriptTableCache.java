/*
 * Keeps in memory the tables produced by running a script over a dataset or a streaming endpoint,
 * in a Guava cache bounded by approximate memory and by idle time. Keys hash the serialized input
 * and the script with MD5 and append the requested sample id, with an optional user prefix. Each
 * put first drops earlier entries for the same input and user identifier, so that pair keeps a
 * single table however many scripts or samples are tried on it. Puts, gets and removals are
 * synchronized on the instance, and the nested calls from put work because Java monitors are
 * reentrant. Metrics report hits, misses, put sizes, cached rows and cached memory.
 */
package com.daltetra.dip.shaker.server;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Gauge;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.SafeGsonWrapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.cache.Weigher;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public class ScriptTableCache {
    private final Cache<String, CacheEntry> cache;
    /**
     * When true, keys carry a "u=<identifier>--" prefix, so users never read each other's tables.
     * When false, users with the same input, script and sample share one entry. The per-user
     * removal that put runs filters on the stored identifier in both modes.
     */
    private final boolean perUserCaches;

    private static class CacheWeigher implements Weigher<String, CacheEntry> {
        @Override
        public int weigh(String key, CacheEntry ce) {
            // Entries without a table weigh nothing and never count toward the weight limit.
            if (ce == null || ce.table == null || ce.table.table == null) return 0;
            // Bytes are divided by 1000 and truncated, so the weight is roughly KB: 2,500,000
            // bytes weighs 2500, and anything under 1000 bytes weighs 0. Guava computes the weight
            // once, at insertion.
            return (int) (ce.table.table.approximateMemUsage() / 1000L);
        }
    }

    /**
     * A dataset put sets only inputDataset and a streaming put sets only inputStreamingEndpoint,
     * so each entry matches exactly one of the two per-input removals.
     */
    private static class CacheEntry {
        String inputStreamingEndpoint;
        String inputDataset;

        String projectKey;
        String authCtxIdentifier;
        String scriptData;
        MemScriptRunner.TableWithReport table;
    }

    public ScriptTableCache() {
        Params p = ApplicationConfigurator.getParams();
        this.perUserCaches = p.getBoolParam("dku.security.perUserCaches.tableMemoryCache.enabled", false);
        
        RemovalListener<String, CacheEntry> debugEvictionListener = new RemovalListener<String, CacheEntry>() {
            @Override
            public void onRemoval(RemovalNotification<String, CacheEntry> n) {
                if (n.wasEvicted()) {
                    RemovalCause cause = n.getCause();
                    cause.name();
                    logger.debug("Shaker MemoryCache: eviction for " + n.getValue().inputDataset + ", evicted due to " + n.getCause() + " key=" + n.getKey());
                }
            }
        };
        
        // With the weigher, the default 200000 limit is about 200 MB of approximate table memory.
        // Concurrency level 1 keeps a single segment, so that limit and the least-recently-used
        // eviction apply to the whole cache rather than being split between segments. The default
        // idle expiry is 900 s, or 15 minutes.
        this.cache = CacheBuilder.newBuilder()
                .recordStats()
                .weigher(new CacheWeigher()) 
                .maximumWeight(p.getLongParam("dku.caches.shaker.memtable.maxWeightKB", 200000))
                .concurrencyLevel(1)
                .expireAfterAccess(p.getLongParam("dku.caches.shaker.memtable.expireAfterAccessS", 900), TimeUnit.SECONDS)
                .removalListener(debugEvictionListener).build();

        // These statistics depend on recordStats() above; without it every count would read zero.
        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet("shaker.memtable", cache));
        // Recomputed on every read by walking all entries, skipping those without a table.
        DSSMetrics.registry().register("dku.caches.shaker.memtable.cachedRows", new Gauge<Long>() {
            @Override
            public Long getValue() {
                long v = 0;
                for (Map.Entry<String, CacheEntry> e: cache.asMap().entrySet()) {
                    CacheEntry ce = e.getValue();
                    if (ce == null || ce.table == null || ce.table.table == null) continue;
                    v += ce.table.table.rows.size();
                }
                return v;
            }
        });

        // Unlike the row gauge, this value is computed at most once every five minutes and served
        // from memory in between, so a reading can lag the cache by up to that long.
        DSSMetrics.registry().register("dku.caches.shaker.memtable.cachedMem", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
            @Override
            public Long loadValue() {
                long v = 0;
                for (Map.Entry<String, CacheEntry> e: cache.asMap().entrySet()) {
                                CacheEntry ce = e.getValue();
                                if (ce == null || ce.table == null || ce.table.table == null) continue;
                                v += ce.table.table.approximateMemUsage();
                }
                return v;
            }
        });
    }

    public void removeForDatasetForUser(AuthCtx user, String projectKey, String datasetName) {
        removeForDataset(user, projectKey, datasetName);
    }

    public void removeForDatasetForAllUsers(String projectKey, String datasetName) {
        // A null context disables the user filter in removeForDataset, removing the dataset's
        // entries for every user.
        removeForDataset(null, projectKey, datasetName);
    }

    /**
     * Keys are first gathered and then invalidated in one call, instead of removing entries while
     * iterating the map view. An entry matches when its stored inputDataset equals projectKey +
     * "." + datasetName, e.g. "P" and "orders" give "P.orders". Streaming entries have a null
     * inputDataset and never match.
     */
    private synchronized void removeForDataset(@Nullable AuthCtx authCtx, String projectKey, String datasetName) {
        List<String> toClear = new ArrayList<>();
        for (Map.Entry<String, CacheEntry> e: cache.asMap().entrySet()) {
            CacheEntry ce = e.getValue();
            if (ce == null) continue;
            if (!Objects.equals(ce.inputDataset, projectKey + "." + datasetName)) continue;
            if (authCtx != null && !Objects.equals(ce.authCtxIdentifier, authCtx.getIdentifier())) continue;
            logger.debug("Shaker MemoryCache: removing previous cache entry for dataset " + projectKey + "." + datasetName + (authCtx == null ? "" : (" for user " + authCtx.getIdentifier())));
            toClear.add(e.getKey());
        }
        cache.invalidateAll(toClear);
    } 

    public void removeForStreamingEndpointForUser(AuthCtx user, String projectKey, String streamingEndpointId) {
        removeForStreamingEndpoint(user, projectKey, streamingEndpointId);
    }

    public void removeForStreamingEndpointForAllUsers(String projectKey, String streamingEndpointId) {
        removeForStreamingEndpoint(null, projectKey, streamingEndpointId);
    } 

    /**
     * Same matching as removeForDataset, applied to the stored endpoint full id; a null authCtx
     * removes the entry for every user.
     */
    public synchronized void removeForStreamingEndpoint(@Nullable AuthCtx authCtx, String projectKey, String streamingEndpointId) {
        List<String> toClear = new ArrayList<>();
        for (Map.Entry<String, CacheEntry> e: cache.asMap().entrySet()) {
            CacheEntry ce = e.getValue();
            if (ce == null || (!Objects.equals(ce.inputStreamingEndpoint, projectKey + "." + streamingEndpointId)) ||
                    (authCtx != null && !Objects.equals(ce.authCtxIdentifier, authCtx.getIdentifier()))) {
                continue;
            }
            logger.debug("Shaker MemoryCache: removing previous cache entry for streaming endpoint " + projectKey + "." + streamingEndpointId + (authCtx == null ? "" : (" for user " + authCtx.getIdentifier())));        
            toClear.add(e.getKey());
        }
        cache.invalidateAll(toClear);
    } 

    /**
     * Matches on the stored project key alone, so dataset and streaming entries of every user in
     * the project are all dropped.
     */
    public synchronized void removeForProjectForAllUsers(String projectKey) {
        List<String> toClear = new ArrayList<>();
        for (Map.Entry<String, CacheEntry> e: cache.asMap().entrySet()) {
            CacheEntry ce = e.getValue();
            if (ce == null || (!Objects.equals(ce.projectKey, projectKey))) continue;
            logger.debug("Shaker MemoryCache: removing previous cache entry for " + projectKey);        
            toClear.add(e.getKey());
        }
        cache.invalidateAll(toClear);
    } 

    public synchronized void removeAll() {
        cache.invalidateAll();
    }

    /**
     * The key is built before the removal runs, and the new entry goes in after it. A null table
     * is still stored: it weighs 0, and a later get counts it as a hit yet returns null, just like
     * a miss.
     */
    public synchronized void put(AuthCtx authCtx, Dataset dataset, SerializedShakerScript script, String requestedSampleId, MemScriptRunner.TableWithReport table) {
        final String cacheKey = cacheKey(authCtx, dataset, script, requestedSampleId);
        DSSMetrics.registry().meter("dku.caches.shaker.memtable.put").mark();
        // The size histograms are updated only when there is a row list to measure; the put meter
        // counts every call.
        if (table != null && table.table != null && table.table.rows != null) {
            DSSMetrics.registry().histogram("dku.caches.shaker.memtable.putRows").update(table.table.rows.size());
            DSSMetrics.registry().histogram("dku.caches.shaker.memtable.putMem").update(table.table.approximateMemUsage());
        }

        // First, we have to get rid of previous entry for this dataset, to keep separate entries per dataset even
        // if multiple variations of shaker scripts or different sample configs are requested against a single dataset.
        removeForDatasetForUser(authCtx, dataset.getProjectKey(), dataset.getName());

        CacheEntry entry = new CacheEntry();
        // authCtx is dereferenced here and in the removal, so it must not be null, even when
        // per-user caches are off.
        entry.authCtxIdentifier = authCtx.getIdentifier();
        entry.projectKey = dataset.getProjectKey();
        entry.inputDataset = dataset.getFullName();
        entry.scriptData = JSON.pretty(script);
        entry.table = table;

        // A separate weigher instance is built only to print the weight this entry will have in
        // the cache.
        logger.debug("Shaker MemoryCache put on dataset " + dataset.getFullName() + " key=" + cacheKey + " weight=" + new CacheWeigher().weigh(cacheKey, entry));
        cache.put(cacheKey, entry);
    }

    public synchronized void put(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, SerializedShakerScript script, String requestedSampleId, MemScriptRunner.TableWithReport table) {
        final String cacheKey = cacheKey(authCtx, streamingEndpoint, script, requestedSampleId);
        DSSMetrics.registry().meter("dku.caches.shaker.memtable.put").mark();
        if (table != null && table.table != null && table.table.rows != null) {
            DSSMetrics.registry().histogram("dku.caches.shaker.memtable.putRows").update(table.table.rows.size());
            DSSMetrics.registry().histogram("dku.caches.shaker.memtable.putMem").update(table.table.approximateMemUsage());
        }

        // First, we have to get rid of previous entry for this streaming endpoint, to keep separate entries per endpoint even
        // if multiple variations of shaker scripts or different sample configs are requested against a single endpoint.
        removeForStreamingEndpointForUser(authCtx, streamingEndpoint.getProjectKey(), streamingEndpoint.getId());

        CacheEntry entry = new CacheEntry();
        entry.authCtxIdentifier = authCtx.getIdentifier();
        entry.projectKey = streamingEndpoint.getProjectKey();
        entry.inputStreamingEndpoint = streamingEndpoint.getFullId();
        entry.scriptData = JSON.pretty(script);
        entry.table = table;

        cache.put(cacheKey, entry);
        logger.debug("Shaker MemoryCache put on streaming endpoint " + streamingEndpoint.getFullId() + " key=" + cacheKey);
    }

    /**
     * getIfPresent also counts as an access, so a hit restarts the entry's idle-expiry timer.
     * Misses are counted under cacheMissFull and return null.
     */
    public synchronized MemScriptRunner.TableWithReport get(AuthCtx authCtx, Dataset dataset, SerializedShakerScript dataView, String requestedSampleId) {
        final String cacheKey = cacheKey(authCtx, dataset, dataView, requestedSampleId);
        CacheEntry ce = cache.getIfPresent(cacheKey);
        DSSMetrics.registry().meter("dku.caches.shaker.memtable.get").mark();
        logger.debug("Shaker MemoryCache get on dataset " + dataset.getFullName() + " key=" + cacheKey + ": " + (ce== null ? "miss" : "hit"));
        if (ce != null) {
            DSSMetrics.registry().meter("dku.caches.shaker.memtable.cacheHit").mark();
            return ce.table;
        } else {
            DSSMetrics.registry().meter("dku.caches.shaker.memtable.cacheMissFull").mark();
            return null;
        }
    }

    public synchronized MemScriptRunner.TableWithReport get(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, SerializedShakerScript dataView, String requestedSampleId) {
        final String cacheKey = cacheKey(authCtx, streamingEndpoint, dataView, requestedSampleId);
        CacheEntry ce = cache.getIfPresent(cacheKey);
        DSSMetrics.registry().meter("dku.caches.shaker.memtable.get").mark();
        logger.debug("Shaker MemoryCache get on streaming endpoint " + streamingEndpoint.getFullId() + " key=" + cacheKey + ": " + (ce== null ? "miss" : "hit"));
        if (ce != null) {
            DSSMetrics.registry().meter("dku.caches.shaker.memtable.cacheHit").mark();
            return ce.table;
        } else {
            DSSMetrics.registry().meter("dku.caches.shaker.memtable.cacheMissFull").mark();
            return null;
        }
    } 

    /**
     * Produces "[u=<id>--]ds=<32 hex>--scr=<32 hex>--samp=<sample id>". Any change to the
     * dataset's serialized settings or to the script yields a new key. Entries under the old key
     * are then no longer reachable, but they stay in memory until the next put for that dataset
     * and user, an explicit removal, or expiry. A null sample id appears as "samp=null".
     */
    private String cacheKey(AuthCtx authCtx, Dataset dataset, SerializedShakerScript script, String requestedSampleId) {
        SerializedDataset sd = dataset.serialize();
        sd.setAllFieldsToNonRawMode(); // we do this because the key can also be logged so do not have passwords in there
        String r = "ds=" + DigestUtils.md5Hex(JSON.json(sd))
        + "--scr=" + DigestUtils.md5Hex(jsonWithOrderedMaps(script))
        + "--samp=" + requestedSampleId;
        if (perUserCaches) {
            r = "u=" + authCtx.getIdentifier() + "--" + r;
        }
        return r;
    }

    /**
     * Same key layout as the dataset variant, but it hashes the whole endpoint JSON, serialized
     * from a deep copy.
     */
    private String cacheKey(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, SerializedShakerScript script, String requestedSampleId) {
        final StreamingEndpoint se = JSON.deepCopy(streamingEndpoint);
        String r = "ds=" + DigestUtils.md5Hex(JSON.json(se))
        + "--scr=" + DigestUtils.md5Hex(jsonWithOrderedMaps(script))
        + "--samp=" + requestedSampleId;
        if (perUserCaches) {
            r = "u=" + authCtx.getIdentifier() + "--" + r;
        }
        return r;
    }

    /**
     * Map keys are serialized in sorted order, so scripts whose maps hold the same pairs in
     * different iteration orders, such as {b:1,a:2} and {a:2,b:1}, give the same JSON and the same
     * MD5.
     */
    private final SafeGsonWrapper gsonWithOrderedMaps = createGsonWithOrderedMaps();

    private String jsonWithOrderedMaps(Object o) {
        if (o == null) return null;
        return gsonWithOrderedMaps.toJson(o);
    }

    private static SafeGsonWrapper createGsonWithOrderedMaps() {
        return new SafeGsonWrapper(
                JSON.createGsonBuilder().registerTypeAdapter(Map.class, new MapSerializer()));
    }

    @SuppressWarnings("rawtypes")
    private static class MapSerializer implements JsonSerializer<Map> {
        @SuppressWarnings({ "unchecked" })
        @Override
        public JsonElement serialize(Map src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            // Orders keys by their toString() text, with null first. Keys whose text is equal
            // count as one in the TreeSet, so for an Integer 1 and a String "1" only the first one
            // added is kept.
            Set<Object> keys = new TreeSet<Object>(new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (o1 == null) {
                        return (o2 == null) ? 0 : -1;
                    }
                    if (o2 == null) return 1;
                    return o1.toString().compareTo(o2.toString());
                }
            });
            keys.addAll(src.keySet());
            for (Object key : keys) {
                // A null key was kept in the set but is left out of the output, so its value never
                // reaches the hash.
                if (key != null)
                    result.add(key.toString(), context.serialize(src.get(key)));
            }
            return result;
        }
    }

    /**
     * The logger name is fixed rather than taken from the class, so the debug lines above are
     * enabled under "dku.shaker.cache".
     */
    private static final Logger logger = Logger.getLogger("dku.shaker.cache");
}
