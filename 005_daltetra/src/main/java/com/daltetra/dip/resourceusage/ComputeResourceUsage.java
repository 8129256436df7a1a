/*
 * Describes one unit of compute resource use, such as a local process, a Kubernetes job, a SQL
 * connection or query, or an LLM call, and reports its lifecycle to
 * ComputeResourceUsageReportingService, which it fetches from the Spring context. A caller creates
 * an instance, which records the current usage context and the start time, calls one setup method
 * to set the type and fill the matching data object, then reports the start, any throttled or
 * direct updates, and finally the completion through close or reportCompleteNoFail, which stamps
 * the end and total times. Every report catches and logs its own failures and never throws, and
 * doNotReport turns all three reports into no-ops. The LLM counters are synchronized so that
 * several threads can add tokens, cost and tool requests to one instance.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.resourceusage.k8s.IK8SContainerLimits;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

@PartOfPublicAPI
public class ComputeResourceUsage implements AutoCloseable {
    /**
     * Says which data field is in use; each setup method sets it together with its own data
     * object.
     */
    @PartOfPublicAPI
    public enum ComputeResourceUsageType {
        SINGLE_K8S_JOB,
        SPARK_K8S_JOB,
        LOCAL_PROCESS,
        SQL_CONNECTION,
        SQL_QUERY,
        LLM_USAGE,
        CONTAINERIZED_PROCESS,
    }
    
    @PartOfPublicAPI
    public static class SingleK8SJobResourceUsageData {
        String k8sClusterId;
        String executionId;
        Double cpuRequest;
        Double cpuLimit;
        Integer memoryRequestMB;
        Integer memoryLimitMB;
        String containerConfigName;
    }
    
    @PartOfPublicAPI
    public static class SparkK8SJobResourceUsageData 
    {
        String k8sClusterId;
        String executionId;
        String sparkConfigName;
    }
    
    @PartOfPublicAPI
    public static class LocalProcessResourceUsageData 
    {
        Integer pid;
        String commandName;
        
        Long cpuUserTimeMS;
        Long cpuSystemTimeMS;
        Long cpuChildrenUserTimeMS;
        Long cpuChildrenSystemTimeMS;
        Long cpuTotalMS;
        
        volatile double cpuCurrent;
        double cpuAverageOverPast60Seconds;
        
        Long vmSizeMB;
        volatile Long vmRSSMB;
        Long vmHWMMB;
        Long vmRSSAnonMB;
        Long vmDataMB;
        
        Long vmSizePeakMB;
        Long vmRSSPeakMB;
        Long vmRSSTotalMBS;
        
        Long majorFaults;
        Long childrenMajorFaults;
    }
    
    @PartOfPublicAPI
    public static class SQLConnectionUsageData 
    {
        String connection;
        String sparkSQLConnectionUsageId;
    }

    @PartOfPublicAPI
    public static class SQLQueryUsageData 
    {
        String connectionUsageId;
        String connection;
        String query;
        String sparkSQLConnectionUsageId;
        public Long fetchedRowCount;
        Long insertedRowCount;
        public Long statementExecutionTime;
    }

    @PartOfPublicAPI
    public enum LLMUsageType {
        COMPLETION,
        TEXT_EMBEDDING_EXTRACTION,
        IMAGE_EMBEDDING_EXTRACTION,
        MULTIMODAL_EMBEDDING_EXTRACTION,
        IMAGE_GENERATION,
        RERANKING,
    }

    @PartOfPublicAPI
    public static class InternalLLMUsageData
    {
        public long totalPromptTokens;
        public long totalCompletionTokens;
        // Input tokens read from the cache
        private long totalCacheReadInputTokens;
        // Input tokens written to the cache
        private long totalCacheWriteInputTokens;
        public long totalComputationTimeMS;
        public double estimatedCostUSD;

        @PartOfPublicAPI
        public static class InternalLlmSideToolUsage {
            public Integer requests;
            
            public InternalLlmSideToolUsage() {}
            
            public InternalLlmSideToolUsage(Integer requests) {
                this.requests = requests;
            }
        }

        public Map<String, InternalLlmSideToolUsage> llmSideToolUse;
        
        public synchronized void incrementTotalComputationTimeMS(Long computationTimeMS) {
            if (computationTimeMS != null) {
                this.totalComputationTimeMS += computationTimeMS;
            }
        }

        public synchronized void incrementTotalPromptTokens(Integer promptTokens) {
            if (promptTokens != null) {
                this.totalPromptTokens += promptTokens;
            }
        }

        public synchronized void incrementTotalCompletionTokens(Integer completionTokens) {
            if (completionTokens != null) {
                this.totalCompletionTokens += completionTokens;
            }
        }

        public synchronized void incrementTotalCacheReadInputTokens(Integer cacheReadInputTokens) {
            if (cacheReadInputTokens != null) {
                this.totalCacheReadInputTokens += cacheReadInputTokens;
            }
        }

        public synchronized void incrementTotalCacheWriteInputTokens(Integer cacheWriteInputTokens) {
            if (cacheWriteInputTokens != null) {
                this.totalCacheWriteInputTokens += cacheWriteInputTokens;
            }
        }

        public synchronized void incrementEstimatedCostUSD(Double costUSD) {
            if (costUSD != null) {
                this.estimatedCostUSD += costUSD;
            }
        }

        /**
         * A null source gives null and an empty source gives a new empty map. Otherwise every
         * entry is rebuilt as a new InternalLlmSideToolUsage, so the copy shares no mutable values
         * with the source, and a null value becomes an entry whose requests are null.
         */
        public static Map<String, InternalLlmSideToolUsage> copyLlmSideToolUse(Map<String, InternalLlmSideToolUsage> source) {
            if (source == null || source.isEmpty()) {
                return source == null ? null : new HashMap<>();
            }
            Map<String, InternalLlmSideToolUsage> copy = new HashMap<>();
            for (Map.Entry<String, InternalLlmSideToolUsage> entry : source.entrySet()) {
                Integer requests = entry.getValue() == null ? null : entry.getValue().requests;
                copy.put(entry.getKey(), new InternalLlmSideToolUsage(requests));
            }
            return copy;
        }

        /**
         * Not synchronized; the caller must hold whatever lock guards the map. A null amount
         * returns before any entry is created. Otherwise a missing entry is created, and null
         * existing requests are replaced rather than added to: with {"search": 2}, adding 3 gives
         * 5, and adding 3 to a new tool gives 3.
         */
        public static void incrementRequests(Map<String, InternalLlmSideToolUsage> llmSideToolUse,
                String toolName, Integer requests) {
            if (requests == null) {
                return;
            }
            InternalLlmSideToolUsage usage = llmSideToolUse.computeIfAbsent(toolName, k -> new InternalLlmSideToolUsage());
            usage.requests = usage.requests == null ? requests : usage.requests + requests;
        }

        /**
         * Merges another tool map into this one, creating it on first use. Entries whose value or
         * requests are null add nothing and create no entry, because incrementRequests returns
         * before computeIfAbsent.
         */
        public synchronized void incrementLlmSideToolUse(Map<String, InternalLlmSideToolUsage> llmSideToolUse) {
            if (llmSideToolUse == null || llmSideToolUse.isEmpty()) {
                return;
            }
            if (this.llmSideToolUse == null) {
                this.llmSideToolUse = new HashMap<String, InternalLlmSideToolUsage>();
            }
            for (Map.Entry<String, InternalLlmSideToolUsage> entry : llmSideToolUse.entrySet()) {
                Integer additionalRequests = entry.getValue() == null ? null : entry.getValue().requests;
                incrementRequests(this.llmSideToolUse, entry.getKey(), additionalRequests);
            }
        }

        public synchronized long getTotalPromptTokens() {
            return totalPromptTokens;
        }

        public synchronized long getTotalCompletionTokens() {
            return totalCompletionTokens;
        }

        public synchronized long getTotalCacheReadInputTokens() {
            return totalCacheReadInputTokens;
        }

        public synchronized long getTotalCacheWriteInputTokens() {
            return totalCacheWriteInputTokens;
        }

        /**
         * Package-private because the cache fields are private; setFromInternal in the subclass
         * uses these setters to write them.
         */
        synchronized void setTotalCacheReadInputTokens(long totalCacheReadInputTokens) {
            this.totalCacheReadInputTokens = totalCacheReadInputTokens;
        }

        synchronized void setTotalCacheWriteInputTokens(long totalCacheWriteInputTokens) {
            this.totalCacheWriteInputTokens = totalCacheWriteInputTokens;
        }

        public synchronized long getTotalComputationTimeMS() {
            return totalComputationTimeMS;
        }

        public synchronized double getEstimatedCostUSD() {
            return estimatedCostUSD;
        }
    }

    @RoutinelyUsedInExtensionCode
    @PartOfPublicAPI
    public static class LLMUsageData extends InternalLLMUsageData
    {
        public String connection;
        public String llmId;
        public String llmModel;
        public String llmType;
        public LLMUsageType usageType;
        public long totalQueries;
        public long cacheHitQueries;
        public long cacheMissQueries;

        /**
         * Copies the totals from i while locking this. Each getter locks i separately, so the
         * copied values form one consistent snapshot only if i is not being changed at the time.
         * The query counters and identity fields are left as they are, and the tool map is
         * deep-copied.
         */
        public synchronized void setFromInternal(InternalLLMUsageData i) {
            this.totalPromptTokens = i.getTotalPromptTokens();
            this.totalCompletionTokens = i.getTotalCompletionTokens();
            this.setTotalCacheReadInputTokens(i.getTotalCacheReadInputTokens());
            this.setTotalCacheWriteInputTokens(i.getTotalCacheWriteInputTokens());
            this.totalComputationTimeMS = i.getTotalComputationTimeMS();
            this.estimatedCostUSD = i.getEstimatedCostUSD();
            this.llmSideToolUse = InternalLLMUsageData.copyLlmSideToolUse(i.llmSideToolUse);
        }

        public synchronized void incrementTotalQueries() {
            this.totalQueries += 1;
        }

        public synchronized void incrementCacheHitQueries() {
            this.cacheHitQueries += 1;
        }

        public synchronized void incrementCacheMissQueries() {
            this.cacheMissQueries += 1;
        }

        public synchronized long getTotalQueries() {
            return totalQueries;
        }

        public synchronized long getCacheHitQueries() {
            return cacheHitQueries;
        }

        public synchronized long getCacheMissQueries() {
            return cacheMissQueries;
        }

    }

    /**
     * Generated once when the instance is built and never changed, so every report for this usage
     * carries the same id.
     */
    public final String id = SecretKeyGenerator.generate(16);
    
    /**
     * Wall-clock time at construction, not at reportStartNoFail; markComplete measures totalTime
     * from it.
     */
    public Long startTime = System.currentTimeMillis();
    public Long endTime;
    public Long totalTime;

    public LocalProcessResourceUsageData localProcess;
    public SingleK8SJobResourceUsageData singleK8SJob;
    public SparkK8SJobResourceUsageData sparkK8SJob;
    public SQLConnectionUsageData sqlConnection;
    public SQLQueryUsageData sqlQuery;
    public LLMUsageData llmUsage;
    
    public ComputeResourceUsageType type;
    /**
     * Taken from CurrentComputeResourceUsageContext in the constructor, so it is the context in
     * effect when the object is created, not when it is reported.
     */
    public ComputeResourceUsageContext context;
    
    // Do not serialize
    private final transient boolean doNotReport;

    public ComputeResourceUsage() {
        this(false);
    }
    
    public ComputeResourceUsage(boolean doNotReport) {
        this.context = CurrentComputeResourceUsageContext.get();
        this.doNotReport = doNotReport;
    }
    
    /**
     * Returns this so it can be chained, for example forLocalProcess().reportStartNoFail(). The
     * service bean is looked up on each call, and any exception, including a failed lookup, is
     * logged as a warning.
     */
    public ComputeResourceUsage reportStartNoFail() {
        if (doNotReport) {
            return this;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting start of CRU:" + this); 
        }
        try {
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportStart(this);
        } catch (Exception e) {
            logger.warn("Failed to report compute resource usage start: " + this, e);
        }
        return this;
    }

    /**
     * Throttle state for reportUpdateNoFailIfNeeded. The interval is stored in nanoseconds, so
     * 5000 ms becomes 5_000_000_000 ns. lastUpdate starts at construction, so the first update is
     * due one full interval later.
     */
    public static class UpdateChecking {

        public UpdateChecking(long intervalInMilliSeconds) {
            this.intervalInNanoSeconds = intervalInMilliSeconds * 1_000_000; 
        }

        long lastUpdateInNanoSeconds = System.nanoTime();
        long intervalInNanoSeconds;
    }

    private UpdateChecking checking;

    /**
     * The first object set wins and later calls are ignored until reportCompleteNoFail clears it.
     */
    public void setUpdateCheckingIfMissing(UpdateChecking checking) {
        if (this.checking == null) {
            this.checking = checking;
        }
    }
    
    /**
     * Reports only when strictly more than one interval has passed since the last report. With a
     * 1000 ms interval, a call 0.5 s after construction is skipped, and a call at 1.2 s reports
     * and restarts the count. It uses System.nanoTime, so changes to the wall clock do not affect
     * it.
     */
    public void reportUpdateNoFailIfNeeded() {
        if (checking == null) {
            logger.error("reportUpdateNoFailIfNeeded has been called but no checking interval defined.");
            return;
        }
        long now = System.nanoTime();
        if (now - checking.lastUpdateInNanoSeconds > checking.intervalInNanoSeconds) {
            checking.lastUpdateInNanoSeconds = now;
            reportUpdateNoFail();
        }
    }
    
    /**
     * Needs setupSQLQuery to have run first, since it writes to sqlQuery directly.
     */
    public void updateInsertedRowCountAndCheck(long rowCount) {
        sqlQuery.insertedRowCount = rowCount;
        reportUpdateNoFailIfNeeded();
    }
    
    /**
     * Stores the final count before completion so that the completion report includes it.
     */
    public void reportCompleteWithRowCount(long rowCount) {
        sqlQuery.insertedRowCount = rowCount;
        reportCompleteNoFail();
    }
    
    /**
     * Reports on every call, without the throttle; only doNotReport stops it.
     */
    public void reportUpdateNoFail() {
        if (doNotReport) {
            return;
        }
        try {
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportUpdate(this);
        } catch (Exception e) {
            logger.warn("Failed to report compute resource usage update: " + this, e);
        }
    }

    /**
     * totalTime is in milliseconds, for example a start of 1000 and an end of 1750 give 750. It is
     * left unset if startTime was set to null.
     */
    public void markComplete() {
        this.endTime = System.currentTimeMillis();
        if (startTime != null) {
            this.totalTime = endTime - startTime;
        }
    }
    
    /**
     * Lets the object be used with try-with-resources, so completion is reported when the block
     * exits, even by an exception.
     */
    @Override
    public void close() {
        reportCompleteNoFail();
    }
    
    public void reportCompleteNoFail() {
        if (doNotReport) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting completion of CRU:" + this);
        }
        // From here on reportUpdateNoFailIfNeeded logs an error instead of reporting, unless
        // setUpdateCheckingIfMissing sets a new interval.
        checking = null;
        try {
            // Inside the try, so endTime and totalTime are set before the service sees the object.
            // Each call sets them again, so calling close after an explicit completion moves
            // endTime forward.
            markComplete();
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportComplete(this);
        } catch (Exception e) {
            logger.warn("Failed to report compute resource usage completion: " + this, e);
        }
    }

    /**
     * Like every setup method, this sets only its own data object and leaves the others as they
     * are; after two setup calls both objects stay filled and type names the last one.
     */
    public void setupLocalProcess()
    {
        this.type = ComputeResourceUsageType.LOCAL_PROCESS;
        this.localProcess = new LocalProcessResourceUsageData();
    }

    public void setupSparkK8SJob(String k8sClusterId, String executionId, String sparkConfigName)
    {
        this.type = ComputeResourceUsageType.SPARK_K8S_JOB;
        this.sparkK8SJob = new SparkK8SJobResourceUsageData();
        this.sparkK8SJob.k8sClusterId = k8sClusterId;
        this.sparkK8SJob.executionId = executionId;
        this.sparkK8SJob.sparkConfigName = sparkConfigName;
    }
    
    public void setupSingleK8SJob(String k8sClusterId, String executionId, Double cpuRequest, Double cpuLimit, Integer memoryRequestMB, Integer memoryLimitMB, String containerConfigName) {
        this.type = ComputeResourceUsageType.SINGLE_K8S_JOB;
        this.singleK8SJob = new SingleK8SJobResourceUsageData();
        this.singleK8SJob.k8sClusterId = k8sClusterId;
        this.singleK8SJob.executionId = executionId;
        this.singleK8SJob.cpuRequest = cpuRequest;
        this.singleK8SJob.cpuLimit = cpuLimit;
        this.singleK8SJob.memoryRequestMB = memoryRequestMB;
        this.singleK8SJob.memoryLimitMB = memoryLimitMB;
        this.singleK8SJob.containerConfigName = containerConfigName;
    }
    
    public void setupSQLConnection(String connectionName, String sparkSQLConnectionUsageId)
    {
        this.type = ComputeResourceUsageType.SQL_CONNECTION;
        this.sqlConnection = new SQLConnectionUsageData();
        this.sqlConnection.connection = connectionName;
        this.sqlConnection.sparkSQLConnectionUsageId = sparkSQLConnectionUsageId;
    }

    public void setupSQLQuery(String connectionUsageId, String connectionName, String sparkSQLConnectionUsageId, String query)
    {
        this.type = ComputeResourceUsageType.SQL_QUERY;
        this.sqlQuery = new SQLQueryUsageData();
        this.sqlQuery.connectionUsageId = connectionUsageId;
        this.sqlQuery.connection = connectionName;
        this.sqlQuery.sparkSQLConnectionUsageId = sparkSQLConnectionUsageId;
        this.sqlQuery.query = query;
    }

    /**
     * Passes null for both llmId and llmModel.
     */
    @Deprecated(forRemoval = true)
    public void setupLLMUsage(LLMUsageType usageType, String connectionName, String llmType) {
        this.setupLLMUsage(usageType, connectionName, llmType, null);
    }

    public void setupLLMUsage(LLMUsageType usageType, String connectionName, String llmType, String llmId) {
        this.setupLLMUsage(usageType, connectionName, llmType, llmId, null);
    }

    /**
     * Builds a new LLMUsageData, so calling it again resets every counter to zero.
     */
    public void setupLLMUsage(LLMUsageType usageType, String connectionName, String llmType, String llmId, String llmModel)
    {
        this.type = ComputeResourceUsageType.LLM_USAGE;
        this.llmUsage = new LLMUsageData();
        this.llmUsage.usageType = usageType;
        this.llmUsage.connection = connectionName;
        this.llmUsage.llmType = llmType;
        this.llmUsage.llmId = llmId;
        this.llmUsage.llmModel = llmModel;
    }
    
    private JsonObject allocationTags;

    /**
     * Creates the tag object on first use, so getAllocationTags returns null until a tag is added.
     * Adding a key that already exists replaces its earlier value.
     */
    public ComputeResourceUsage withAllocationTag(String key, JsonElement value) {
        if (allocationTags == null) {
            allocationTags = new JsonObject();
        }
        allocationTags.add(key, value);
        return this;
    }

    public ComputeResourceUsage withAllocationTag(String key, String value) {
        return withAllocationTag(key, new JsonPrimitive(value));
    }

    public JsonObject getAllocationTags() {
        return allocationTags;
    }

    /**
     * Only sets the usage up; the caller must still call reportStartNoFail.
     */
    public static ComputeResourceUsage forLocalProcess() {
        ComputeResourceUsage cru = new ComputeResourceUsage();
        cru.setupLocalProcess();
        return cru;
    }
    
    /**
     * Copies the requests and limits out of limits at call time, so later changes to limits do not
     * reach this usage.
     */
    public static ComputeResourceUsage forSingleK8SJob(String k8sClusterId, String executionId, IK8SContainerLimits limits, String containerConfigName) {
        ComputeResourceUsage cru = new ComputeResourceUsage();
        cru.setupSingleK8SJob(k8sClusterId, executionId, limits.getCpuRequest(), limits.getCpuLimit(), limits.getMemRequestMB(), limits.getMemLimitMB(), containerConfigName);
        return cru;
    }
    
    /**
     * Used in the debug and warning log lines. If serialization fails it returns a fixed marker,
     * so building a log message never throws.
     */
    @Override
    public String toString() {
        try {
            return JSON.json(this);
        } catch (Exception e) {
            logger.errorV(e, "Could not serialize compute resource usage to JSON format");
            return "<compute resource usage serialization failed>";
        }
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.resourceusage");

    /**
     * Same as the longer overload but leaves the CPU, memory and container config fields null.
     */
    public void setupSingleK8SJob(String k8sClusterId, String executionId) {
        this.type = ComputeResourceUsageType.SINGLE_K8S_JOB;
        this.singleK8SJob = new SingleK8SJobResourceUsageData();
        this.singleK8SJob.k8sClusterId = k8sClusterId;
        this.singleK8SJob.executionId = executionId;
    }

    public static ComputeResourceUsage forSingleK8SJob(String k8sClusterId, String executionId) {
        ComputeResourceUsage cru = new ComputeResourceUsage();
        cru.setupSingleK8SJob(k8sClusterId, executionId);
        return cru;
    }

}
