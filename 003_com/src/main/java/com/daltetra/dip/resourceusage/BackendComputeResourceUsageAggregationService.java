/*
 * Accumulates per-day totals of completed SQL query, SQL connection and LLM usage reports,
 * bucketed by connection or model type, and keeps them in a JSON cache file. init loads the stored
 * aggregation, starts a scheduled flusher that prunes old days and writes to disk, and subscribes
 * to the to-aggregate topic, whose handler dispatches on the usage type. Each aggregate method
 * resolves its bucket key outside the lock, then under this instance's monitor fetches or creates
 * today's bucket, records hashed login and project identities and adds to the counters. After
 * init, data is read and changed only while holding that monitor, and getData hands out a deep
 * copy.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.NativeCache;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; the instance itself is the lock that guards data and every nested day, bucket
 * and counter map.
 */
@Service
public class BackendComputeResourceUsageAggregationService {
    
    @Autowired
    PubSubService pubSubService;
    
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionsService;
    
    /**
     * Persisted location of the aggregation, relative to the global caches folder of the
     * filesystem built in init.
     */
    private static final RelFile dataFile = new RelFile(RelFile.global("caches"), "cru-aggregation.json");
    
    /**
     * Built in init only when aggregation is enabled; stays null otherwise.
     */
    private ReadWriteFS cache;
    
    /**
     * Whole in-memory aggregation, written to dataFile by the flusher; guarded by this instance's
     * monitor once init has returned.
     */
    private ComputeResourceUsageAggregation data;
    
    private static DKULogger logger = DKULogger.getLogger("dku.cru.aggregation");
    
    @PostConstruct
    public void init() throws IOException {
        // When disabled, nothing is loaded, scheduled or subscribed, so cache and data both stay
        // null.
        if (!DKUApp.getParams().getBoolParam("dku.usageReporting.cruAggregation.enabled", true)) {
            return;
        }
        cache = NativeCache.build(ApplicationConfigurator.getBaseFolderF());
        
        // A null result or any read exception starts from an empty aggregation instead of failing
        // startup, so a damaged file loses history but not the service.
        try {
            data = cache.readObjectDefault(dataFile, ComputeResourceUsageAggregation.class);
            if (data == null) {
                data = new ComputeResourceUsageAggregation();
            }
        } catch (Exception e) {
            data = new ComputeResourceUsageAggregation();
        }
        
        // First run one minute after startup, then every flushIntervalMinutes minutes (default 1),
        // on a single named daemon-less thread.
        Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("cru-aggregation-flusher-%d").build())
            .scheduleAtFixedRate(() -> {
                logger.debug("Flushing CRU");
                // Holding the monitor keeps aggregators from changing the maps while days are
                // pruned and while the object is serialized.
                synchronized (this) {
                    // Delete out-of-date days
                    long minDate = System.currentTimeMillis() - DKUApp.getParams().getLongParam("dku.usageReporting.cruAggregation.maxDays", 180L) * 86400 * 1000;
                    
                    // minDate is now minus maxDays in milliseconds; the default 180 gives
                    // 180*86400*1000 = 15,552,000,000 ms, computed in long arithmetic because the
                    // parameter is a long.
                    List<String> daysToDelete = new ArrayList<>();
                    for (String day : data.days.keySet()) {
                        // Day keys are YYYY-MM-DD strings; midnight UTC of that day is compared
                        // with minDate, so a day is pruned once its start falls outside the
                        // window.
                        long dayDate = DKUDateUtils.parseISOUTC(day + "T00:00:00.000Z");
                        if (dayDate < minDate) {
                            logger.debug("Pruning aggregation for day: " + day);
                            daysToDelete.add(day);
                        }
                    }
                    // Removal happens after the loop because removing from the key set while
                    // iterating it would throw ConcurrentModificationException.
                    for (String dayToDelete : daysToDelete) {
                        data.days.remove(dayToDelete);
                    }
                    
                    // Flush to disk
                    try {
                        // A write failure is only logged; the in-memory data is kept and written
                        // again on the next tick.
                        cache.writeObject(dataFile, data);
                    } catch (IOException e) {
                        logger.warn("Failed to flush CRU aggregation data", e);
                    }
                }
            }, 1, DKUApp.getParams().getIntParam("dku.usageReporting.cruAggregation.flushIntervalMinutes", 1), TimeUnit.MINUTES);
        
        // Events reach this topic from the reporting service's reportComplete, one per completed
        // usage.
        pubSubService.subscribe("compute-resource-usage-to-aggregate", event -> {
            ComputeResourceUsageToAggregateEvent evt = (ComputeResourceUsageToAggregateEvent) event;
            logger.trace(() -> "Aggregate: " + JSON.log(evt.cru));
            
            // A missing context is replaced by an UNKNOWN-typed one, so the per-context-type maps
            // always get a key and registerLoginAndProject falls back to its placeholders.
            ComputeResourceUsageContext safeCtx = evt.cru.context;
            if (safeCtx == null) {
                safeCtx = new ComputeResourceUsageContext();
                safeCtx.type = ComputeResourceUsageContext.ComputeResourceUsageContextType.UNKNOWN;
            }
            
            // Usages with a null type, or any type other than these three, are ignored.
            if (evt.cru.type != null) {
                switch (evt.cru.type) {
                case SQL_QUERY :
                    aggregateSQLQuery(evt.cru, safeCtx); break;
                case SQL_CONNECTION :
                    aggregateSQLConnection(evt.cru, safeCtx); break;
                case LLM_USAGE :
                    aggregateLLMUsage(evt.cru, safeCtx); break;
                default:
                    break;
                }
            }
        });
    }
    
    /**
     * Counts one query into today's bucket for the connection's type, plus its duration and
     * fetched rows when they pass the checks below; a usage without sqlQuery data is dropped.
     */
    private void aggregateSQLQuery(ComputeResourceUsage cru, ComputeResourceUsageContext safeContext) throws IOException {
        ComputeResourceUsage.SQLQueryUsageData squd = cru.sqlQuery;
        if (squd == null) {
            return;
        }
        
        // The connection lookup opens a read transaction, so it runs before taking the monitor
        // rather than inside it.
        String type = getSQLType(squd.connection);
        
        synchronized (this) {
            SQLTypeResourceConsumption typeConsumption = getSQLByType(type);
            registerLoginAndProject(typeConsumption, cru, safeContext);
            
            typeConsumption.totalQueries += 1;
            inc(typeConsumption.queriesPerContextType, safeContext.type, 1L);

            // Duration is kept only when strictly positive and under seven days (604,800,000 ms):
            // start 1000 and end 4000 add 3000 ms, while end at or before start adds no time but
            // the query is still counted.
            if (cru.endTime - cru.startTime > 0 && cru.endTime - cru.startTime < 7 * 86400 * 1000) {
                typeConsumption.totalQueriesTimeMS += (cru.endTime - cru.startTime);
                inc(typeConsumption.queriesTimePerContextType, safeContext.type, cru.endTime - cru.startTime);
            }
            
            // Null or non-positive row counts are skipped; the count itself was already recorded
            // above.
            if (squd.fetchedRowCount != null && squd.fetchedRowCount > 0) {
                typeConsumption.totalFetchedRows += squd.fetchedRowCount;
                inc(typeConsumption.fetchedRowsPerContextType, safeContext.type, squd.fetchedRowCount);
            }
        }
    }
    
    /**
     * Counts one connection into today's bucket for the connection's type, with the same duration
     * filter as queries; a usage without sqlConnection data is dropped.
     */
    private void aggregateSQLConnection(ComputeResourceUsage cru, ComputeResourceUsageContext safeContext) throws IOException {
        ComputeResourceUsage.SQLConnectionUsageData scud = cru.sqlConnection;
        if (scud == null) {
            return;
        }
        
        String type = getSQLType(scud.connection);
        
        synchronized (this) {
            SQLTypeResourceConsumption typeConsumption = getSQLByType(type);
            registerLoginAndProject(typeConsumption, cru, safeContext);
            
            typeConsumption.totalConnections += 1;
            inc(typeConsumption.connectionsPerContextType, safeContext.type, 1L);

            if (cru.endTime - cru.startTime > 0 && cru.endTime - cru.startTime < 7 * 86400 * 1000) {
                typeConsumption.totalConnectionsTimeMS += (cru.endTime - cru.startTime);
                inc(typeConsumption.connectionTimePerContextType, safeContext.type, cru.endTime - cru.startTime);
            }
        }
    }
    
    /**
     * Aggregates one LLM usage report into today's bucket for the connection's detailed model
     * type; the report is dropped when it has no llmUsage data or its connection can't be resolved
     * as an LLM connection.
     */
    private void aggregateLLMUsage(ComputeResourceUsage cru, ComputeResourceUsageContext safeContext) throws IOException {
        ComputeResourceUsage.LLMUsageData lud = cru.llmUsage;
        if (lud == null) {
            return;
        }
        String mainType = lud.llmType;
        Map<String, DSSConnection> conns = new HashMap<>();
        // Connections are listed in a read transaction; an IOException leaves the map empty, so
        // the lookup below finds nothing and the report is dropped.
        try (Transaction t = transactionsService.beginRead()){
            conns = connectionsDAO.listUnsafe();
        } catch (IOException e) {
            // ignore
        }
        DSSConnection conn = conns.get(lud.connection);
        // The bucket key comes from the connection for the given llmId, so different models on one
        // connection can land in separate buckets.
        if (conn != null && conn instanceof AbstractLLMConnection) {
            AbstractLLMConnection llmConn = (AbstractLLMConnection) conn;
            String detailedTypeForAggregation = llmConn.getModelDetailedTypeForCRUAggregation(lud.llmId);
            synchronized (this) {
                LLMTypeResourceConsumption typeConsumption = getLLMByType(detailedTypeForAggregation);
                registerLoginAndProject(typeConsumption, cru, safeContext);
                
                // Counts reports, one per usage, while totalCompletionQueries below adds the
                // number of queries each report carries.
                typeConsumption.totalCompletionReports += 1;
                
                typeConsumption.totalCompletionQueries += lud.totalQueries;
                inc(typeConsumption.completionQueriesPerContextType, safeContext.type, lud.totalQueries);

                typeConsumption.totalCompletionCacheHits += lud.cacheHitQueries;
                inc(typeConsumption.completionCacheHitsPerContextType, safeContext.type, lud.cacheHitQueries);

                typeConsumption.totalCompletionCacheMisses += lud.cacheMissQueries;
                inc(typeConsumption.completionCacheMissesPerContextType, safeContext.type, lud.cacheMissQueries);

                typeConsumption.totalCompletionPromptTokens += lud.getTotalPromptTokens();
                inc(typeConsumption.completionsPromptTokensPerContextType, safeContext.type, lud.getTotalPromptTokens());

                typeConsumption.totalCompletionCacheReadInputTokens += lud.getTotalCacheReadInputTokens();
                inc(typeConsumption.completionsCacheReadInputTokensPerContextType, safeContext.type, lud.getTotalCacheReadInputTokens());

                typeConsumption.totalCompletionCacheWriteInputTokens+= lud.getTotalCacheWriteInputTokens();
                inc(typeConsumption.completionsCacheWriteInputTokensPerContextType, safeContext.type, lud.getTotalCacheWriteInputTokens());

                typeConsumption.totalCompletionCompletionTokens += lud.getTotalCompletionTokens();
                inc(typeConsumption.completionsCompletionTokensPerContextType, safeContext.type, lud.getTotalCompletionTokens());

                // Cost is a double, so this call uses the Double overload of inc and a
                // Double-valued map.
                typeConsumption.totalCompletionCostUSD += lud.getEstimatedCostUSD();
                inc(typeConsumption.completionCostUSDPerContextType, safeContext.type, lud.getEstimatedCostUSD());

                typeConsumption.totalCompletionComputationTimeMS += lud.getTotalComputationTimeMS();
                inc(typeConsumption.completionComputationTimeMSPerContextType, safeContext.type, lud.getTotalComputationTimeMS());
            }
        }
    }
    
    /**
     * The copy is taken under the lock, so callers can read or serialize it while aggregation
     * keeps changing data.
     */
    public ComputeResourceUsageAggregation getData() {
        synchronized (this) {
            return JSON.deepCopy(data);
        }
    }

    /**
     * Root of the persisted payload; its fields are what the cache file and getData carry.
     */
    public static class ComputeResourceUsageAggregation {
        /**
         * Version of this payload schema.
         */
        String version = "1";
        
        /**
         * Map from day to day data.
         */
        Map<String, ComputeResourceUsageAggregationDay> days = new HashMap<>();
    }
    
    /**
     * Buckets for one day, keyed by SQL connection type (unknown_sql when unresolved) and by LLM
     * detailed model type.
     */
    static class ComputeResourceUsageAggregationDay {
        Map<String, SQLTypeResourceConsumption> sqlByType = new HashMap<>();
        Map<String, LLMTypeResourceConsumption> llmByType = new HashMap<>();
    }
    
    /**
     * Sets of hashed identities, so a repeated login or project counts once per bucket; each set
     * grows with every distinct value seen that day.
     */
    static class WithDistinctLoginsAndProjects {
        Set<String> distinctLoginHs = new HashSet<>();
        /**
         * Login hash replaced by the hash of the DKUOnBehalfOf allocation tag when that tag is
         * present.
         */
        Set<String> distinctLoginWithOnBehalfHs = new HashSet<>();
        Set<String> distinctProjectHs = new HashSet<>();
    }
    
    /**
     * Each total and its per-context-type map are updated together, so a total equals the sum of
     * its map's values.
     */
    static class SQLTypeResourceConsumption extends WithDistinctLoginsAndProjects {
        public long totalConnections;
        public Map<String, Long> connectionsPerContextType = new HashMap<>();
        public long totalQueries;
        public Map<String, Long> queriesPerContextType = new HashMap<>();
        public long totalConnectionsTimeMS;
        public Map<String, Long> connectionTimePerContextType = new HashMap<>();
        public long totalQueriesTimeMS;
        public Map<String, Long> queriesTimePerContextType = new HashMap<>();
        public long totalFetchedRows;
        public Map<String, Long> fetchedRowsPerContextType = new HashMap<>();
    }
    
    /**
     * Same pairing of totals and per-context-type maps as the SQL bucket, with cost held as a
     * double.
     */
    static class LLMTypeResourceConsumption extends WithDistinctLoginsAndProjects {

        public long totalCompletionReports;
        
        public long totalCompletionQueries;
        public Map<String, Long> completionQueriesPerContextType = new HashMap<>();

        public long totalCompletionCacheHits;
        public Map<String, Long> completionCacheHitsPerContextType = new HashMap<>();

        public long totalCompletionCacheMisses;
        public Map<String, Long> completionCacheMissesPerContextType = new HashMap<>();

        public long totalCompletionPromptTokens;
        public Map<String, Long> completionsPromptTokensPerContextType = new HashMap<>();

        public long totalCompletionCacheReadInputTokens;
        public Map<String, Long> completionsCacheReadInputTokensPerContextType = new HashMap<>();

        public long totalCompletionCacheWriteInputTokens;
        public Map<String, Long> completionsCacheWriteInputTokensPerContextType = new HashMap<>();

        public long totalCompletionCompletionTokens;
        public Map<String, Long> completionsCompletionTokensPerContextType = new HashMap<>();

        public double totalCompletionCostUSD;
        public Map<String, Double> completionCostUSDPerContextType = new HashMap<>();
        
        public long totalCompletionComputationTimeMS;
        public Map<String, Long> completionComputationTimeMSPerContextType = new HashMap<>();

    }
    
    /**
     * Logins are lower-cased with the English locale before MD5 hashing, so ADMIN and admin give
     * the same hash; project keys are hashed as-is, and missing values are stored as plain
     * placeholders.
     */
    private void registerLoginAndProject(WithDistinctLoginsAndProjects ret, ComputeResourceUsage cru, ComputeResourceUsageContext safeContext) {
        String loginH = safeContext.authIdentifier != null ? DigestUtils.md5Hex(safeContext.authIdentifier.toLowerCase(Locale.ENGLISH)) : "unknown_user";
        String projectKeyH = safeContext.projectKey != null ? DigestUtils.md5Hex(safeContext.projectKey) : "unknown_project";
        // Defaults to the login hash, so without an on-behalf tag both login sets receive the same
        // value.
        String onBehalfOfH = loginH;
        
        JsonObject allocationTags = cru.getAllocationTags();
        if (allocationTags != null) {
            String onBehalfOf = JsonUtils.getStringMemberOrNull(allocationTags, "DKUOnBehalfOf");
            if (onBehalfOf != null) {
                onBehalfOfH = DigestUtils.md5Hex(onBehalfOf.toLowerCase(Locale.ENGLISH));
            }
        }
        
        ret.distinctLoginHs.add(loginH);
        ret.distinctLoginWithOnBehalfHs.add(onBehalfOfH);
        ret.distinctProjectHs.add(projectKeyH);
    }
    
    /**
     * Lists all connections on each call; an IOException or an unknown name yields unknown_sql,
     * otherwise the connection's type string.
     */
    private String getSQLType(String connectionName) {
        Map<String, DSSConnection> conns = new HashMap<>();
        try (Transaction t = transactionsService.beginRead()){
            conns = connectionsDAO.listUnsafe();
        } catch (IOException e) {
            // ignore
        }
        DSSConnection conn = conns.get(connectionName);
        return conn == null ? "unknown_sql" : conn.type;
    }
    
    /**
     * Caller must hold the monitor (checked only when assertions are on); creates today's entry
     * for the type on first use.
     */
    private SQLTypeResourceConsumption getSQLByType(String type) {
        assert Thread.holdsLock(this);
        
        ComputeResourceUsageAggregationDay dayData = getCurrentDay();
        
        SQLTypeResourceConsumption typeConsumption = dayData.sqlByType.get(type);
        if (typeConsumption == null) {
            typeConsumption = new SQLTypeResourceConsumption();
            dayData.sqlByType.put(type, typeConsumption);
        }
        return typeConsumption;
    }
    
    /**
     * Same contract as getSQLByType, over the LLM buckets of today.
     */
    private LLMTypeResourceConsumption getLLMByType(String type) {
        assert Thread.holdsLock(this);
        
        ComputeResourceUsageAggregationDay dayData = getCurrentDay();
        
        LLMTypeResourceConsumption typeConsumption = dayData.llmByType.get(type);
        if (typeConsumption == null) {
            typeConsumption = new LLMTypeResourceConsumption();
            dayData.llmByType.put(type, typeConsumption);
        }
        return typeConsumption;
    }
    
    /**
     * The key is the date part of the isoFormatLocalNow timestamp, so every call on the same date
     * reuses one bucket and the first call of a new date creates it.
     */
    private ComputeResourceUsageAggregationDay getCurrentDay() {
        assert Thread.holdsLock(this);
        
        String day = DKUDateUtils.isoFormatLocalNow().substring(0, 10); // Format YYYY-MM-DD
        ComputeResourceUsageAggregationDay dayData = data.days.get(day);
        if (dayData == null) {
            dayData = new ComputeResourceUsageAggregationDay();
            data.days.put(day, dayData);
        }
        return dayData;
    }
    
    /**
     * Keys by the enum's toString; a missing key starts from 0, so an existing 5 plus 3 stores 8.
     */
    private static void inc(Map<String, Long> map, Enum<?> key, Long incValue) {
        Long prev = map.get(key.toString());
        if (prev == null) {
            prev = 0L;
        }
        map.put(key.toString(), prev + incValue);
    }

    /**
     * Double variant used for cost maps, with the same start-from-zero rule.
     */
    private static void inc(Map<String, Double> map, Enum<?> key, Double incValue) {
        Double prev = map.get(key.toString());
        if (prev == null) {
            prev = 0d;
        }
        map.put(key.toString(), prev + incValue);
    }
    
}
