/*
 * Records one use of compute resources (a local process, a Kubernetes job, a Spark-on-Kubernetes
 * job, an SQL connection or an SQL query) and reports its start, updates and completion to the
 * ComputeResourceUsageReportingService bean fetched through SpringUtils. Each setup method sets
 * the type and creates its own data holder. Errors from the bean lookup or the report call are
 * logged as warnings, and an instance built with doNotReport skips reporting entirely. Updates can
 * be throttled by an UpdateChecking interval; completion stamps endTime and clears that throttle,
 * and close() runs completion so try-with-resources ends the record.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class ComputeResourceUsage implements AutoCloseable {
    /**
     * The type indicates which of the five data fields below a setup method has filled.
     */
    public static enum ComputeResourceUsageType {
        SINGLE_K8S_JOB,
        SPARK_K8S_JOB,
        LOCAL_PROCESS,
        SQL_CONNECTION,
        SQL_QUERY
    }

    public static class SingleK8SJobResourceUsageData {
        String k8sClusterId;
        String executionId;
    }

    public static class SparkK8SJobResourceUsageData {
        String k8sClusterId;
        String executionId;
    }

    /**
     * Boxed fields stay null until set, while cpuCurrent and cpuAverageOverPast60Seconds are
     * primitives and default to 0.0.
     */
    public static class LocalProcessResourceUsageData {
        Integer pid;
        String commandName;

        Long cpuSystemTimeMS;
        Long cpuUserTimeMS;
        Long cpuChildrenSystemTimeMS;
        Long cpuChildrenUserTimeMS;

        Long cpuTotalMS;
        double cpuCurrent;
        double cpuAverageOverPast60Seconds;

        Long vmRSSAnonMB;
        Long vmSizeMB;
        Long vmRSSMB;
        Long vmHWMMB;
        Long vmDataMB;

        Long vmSizePeakMB;
        Long vmRSSPeakMB;
        Long vmRSSTotalMBS;

        Long majorFaults;
        Long childrenMajorFaults;
    }

    public static class SQLConnectionUsageData {
        String connection;
        String sparkSQLConnectionUsageId;
    }

    public static class SQLQueryUsageData {
        String connectionUsageId;
        String connection;
        String query;
        String sparkSQLConnectionUsageId;
        Long insertedRowCount;
    }

    public static class UpdateChecking {
        /**
         * Starts at construction, so the first throttled update can go out only after one full
         * interval has passed.
         */
        long lastUpdateInNanoSeconds = System.nanoTime();
        long intervalInNanoSeconds;

        public UpdateChecking(long intervalInMilliSeconds) {
            // Milliseconds to nanoseconds in long arithmetic: 5000 ms gives 5000*1000*1000 =
            // 5,000,000,000 ns.
            this.intervalInNanoSeconds = intervalInMilliSeconds * 1000 * 1000;
        }
    }

    /**
     * Generated once per instance and final, so every report for this record carries the same id.
     */
    public final String id = SecretKeyGenerator.generate(16);
    /**
     * Set at construction in epoch milliseconds, not when reportStartNoFail runs; endTime stays
     * null until markComplete.
     */
    public Long startTime = System.currentTimeMillis();
    public Long endTime;

    public ComputeResourceUsageType type;

    public LocalProcessResourceUsageData localProcess;
    public SingleK8SJobResourceUsageData singleK8SJob;
    public SparkK8SJobResourceUsageData sparkK8SJob;
    public SQLConnectionUsageData sqlConnection;
    public SQLQueryUsageData sqlQuery;

    public ComputeResourceUsageContext context;
    /**
     * transient keeps the flag out of Java serialization.
     */
    private final transient boolean doNotReport;
    private UpdateChecking checking;

    public ComputeResourceUsage() {
        this(false);
    }
    public ComputeResourceUsage(boolean doNotReport) {
        // The context is taken once, at construction, from CurrentComputeResourceUsageContext.
        this.context = CurrentComputeResourceUsageContext.get();
        this.doNotReport = doNotReport;
    }

    public ComputeResourceUsage reportStartNoFail() {
        if (doNotReport) {
            return this;
        }
        // The guard avoids building the JSON string through toString when debug is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting start of CRU:" + this);
        }
        try {
            // The bean is looked up on every report; a lookup failure is caught and logged like a
            // failed report.
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportStart(this);
        } catch(Exception e) {
            logger.warn("Failed to report compute resource usage start: " + this, e);
        }
        return this;
    }

    // Has to be called before reportUpdateNoFailIfNeeded; an already set checking is kept.
    public void setUpdateCheckingIfMissing(UpdateChecking checking) {
        if (this.checking == null) {
            this.checking = checking;
        }
    }

    // report, but only once the checking interval has elapsed since the last update
    public void reportUpdateNoFailIfNeeded() {
        // With no checking set, including after completion clears it, the call logs an error and
        // reports nothing.
        if (checking == null) {
            logger.error("reportUpdateNoFailIfNeeded has been called but no checking interval defined.");
            return;
        }

        long now = System.nanoTime();
        // With a 5 s interval, a call 3 s after the last update does nothing, while one at 6 s
        // reports; exactly equal does not report, since the test is strict. Subtracting nanoTime
        // values keeps the comparison valid across wraparound.
        if (now - checking.lastUpdateInNanoSeconds > checking.intervalInNanoSeconds) {
            // The mark moves before reporting, so a failed report still waits a full interval
            // before the next attempt.
            checking.lastUpdateInNanoSeconds = now;
            reportUpdateNoFail();
        }
    }

    public void updateInsertedRowCountAndCheck(long rowCount) {  // updates the row count and reports only if the interval has elapsed
        // Requires setupSQLQuery to have run first, since sqlQuery is otherwise null.
        sqlQuery.insertedRowCount = rowCount;
        reportUpdateNoFailIfNeeded();
    }

    public void reportCompleteWithRowCount(long rowCount) {
        // The final count is stored before completion so the completion report carries it.
        sqlQuery.insertedRowCount = rowCount;
        reportCompleteNoFail();
    }

    // reports unconditionally; reportUpdateNoFailIfNeeded throttles the updates
    public void reportUpdateNoFail() {
        if (doNotReport) {
            return;
        }
        try {
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportUpdate(this);
        } catch(Exception e) {
            logger.warn("Failed to report compute resource usage update: " + this, e);
        }
    }

    public void markComplete() {
        // Called from reportCompleteNoFail; a second call overwrites endTime.
        this.endTime = System.currentTimeMillis();
    }

    @Override
    public void close() {
        // With doNotReport set, reportCompleteNoFail returns early, so closing leaves endTime
        // null.
        this.reportCompleteNoFail();
    }

    public void reportCompleteNoFail() {
        if (doNotReport) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting completion of CRU:" + this);
        }
        // Clearing checking makes later reportUpdateNoFailIfNeeded calls log an error instead of
        // reporting after completion.
        checking = null;
        try {
            // endTime is set before the bean lookup, so it is stamped even if the lookup or report
            // fails.
            markComplete();
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportComplete(this);
        } catch(Exception e) {
            logger.warn("Failed to report compute resource usage completion: " + this, e);
        }
    }

    public void setupLocalProcess() {
        this.type = ComputeResourceUsageType.LOCAL_PROCESS;
        this.localProcess = new LocalProcessResourceUsageData();
    }

    public void setupSparkK8SJob(String k8sClusterId, String executionId) {
        this.type = ComputeResourceUsageType.SPARK_K8S_JOB;
        this.sparkK8SJob = new SparkK8SJobResourceUsageData();
        this.sparkK8SJob.k8sClusterId = k8sClusterId;
        this.sparkK8SJob.executionId = executionId;
    }

    public void setupSingleK8SJob(String k8sClusterId, String executionId) {
        this.type = ComputeResourceUsageType.SINGLE_K8S_JOB;
        this.singleK8SJob = new SingleK8SJobResourceUsageData();
        this.singleK8SJob.k8sClusterId = k8sClusterId;
        this.singleK8SJob.executionId = executionId;
    }

    public void setupSQLConnection(String connectionName, String sparkSQLConnectionUsageId) {
        this.type = ComputeResourceUsageType.SQL_CONNECTION;
        this.sqlConnection = new SQLConnectionUsageData();
        this.sqlConnection.connection = connectionName;
        this.sqlConnection.sparkSQLConnectionUsageId = sparkSQLConnectionUsageId;
    }

    public void setupSQLQuery(String connectionUsageId, String connectionName, String sparkSQLConnectionUsageId, String query) {
        this.type = ComputeResourceUsageType.SQL_QUERY;
        this.sqlQuery = new SQLQueryUsageData();
        this.sqlQuery.connectionUsageId = connectionUsageId;
        this.sqlQuery.connection = connectionName;
        this.sqlQuery.sparkSQLConnectionUsageId = sparkSQLConnectionUsageId;
        this.sqlQuery.query = query;
    }

    /**
     * Only local-process and single Kubernetes job records have factories; other types are built
     * by calling a setup method on a new instance.
     */
    public static ComputeResourceUsage forLocalProcess() {
        ComputeResourceUsage cru = new ComputeResourceUsage();
        cru.setupLocalProcess();
        return cru;
    }

    public static ComputeResourceUsage forSingleK8SJob(String k8sClusterId, String executionId) {
        ComputeResourceUsage cru = new ComputeResourceUsage();
        cru.setupSingleK8SJob(k8sClusterId, executionId);
        return cru;
    }

    @Override
    public String toString() {
        try {
            // Serializes the whole record, so debug and warning messages carry every field; on
            // failure a fixed placeholder is returned rather than propagating the error.
            return JSON.json(this);
        } catch(Exception e) {
            logger.errorV(e, "Could not serialize compute resource usage to JSON format");
            return "<compute resource usage serialization failed>";
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.resourceusage");
}
