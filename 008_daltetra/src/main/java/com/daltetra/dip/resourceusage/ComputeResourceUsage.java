/*
 * Records one use of compute resources, such as a local process, a Kubernetes job, a SQL
 * connection or a SQL query, tagged with the usage context of the creating thread. A setup method
 * or factory sets the type and fills the matching data holder. The report methods then pass the
 * whole object to the Spring-managed reporting service at start, on updates and at completion.
 * Exceptions raised while reporting are logged as warnings rather than thrown.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class ComputeResourceUsage {
    
    /**
     * Each setup method sets this together with the one data holder that matches it.
     */
    public enum ComputeResourceUsageType {
        SINGLE_K8S_JOB,
        SPARK_K8S_JOB,
        LOCAL_PROCESS,
        SQL_CONNECTION,
        SQL_QUERY
    }
    
    /**
     * Fields are package-private and are filled here by the setup methods.
     */
    public static class SingleK8SJobResourceUsageData {
        String k8sClusterId;
        String executionId;
    }
    
    public static class SparkK8SJobResourceUsageData {
        String k8sClusterId;
        String executionId;
    }

    /**
     * Counters are boxed, so an unmeasured value stays null; the exception is cpuCurrent, a
     * primitive that defaults to 0.
     */
    public static class LocalProcessResourceUsageData {
        Integer pid;
        String commandName;
        
        Long cpuUserTimeMS;
        Long cpuSystemTimeMS;
        Long cpuChildrenUserTimeMS;
        Long cpuChildrenSystemTimeMS;
        
        Long cpuTotalMS;
        double cpuCurrent;
        
        Long vmSizeMB;
        Long vmRSSMB;
        Long vmHWMMB;
        Long vmRSSAnonMB;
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
        String sparkSQLConnectionUsageId;
        String query;
    }
    
    /**
     * Generated once per instance by SecretKeyGenerator with argument 16, so every report for this
     * object carries the same id.
     */
    public final String id = SecretKeyGenerator.generate(16);
    public ComputeResourceUsageContext context;
    public ComputeResourceUsageType type;
    /**
     * Captured at construction, not when reportStartNoFail runs; endTime stays null until
     * markComplete.
     */
    public Long startTime = System.currentTimeMillis();
    public Long endTime;
    

    public LocalProcessResourceUsageData localProcess;
    public SingleK8SJobResourceUsageData singleK8SJob;
    public SparkK8SJobResourceUsageData sparkK8SJob;

    public SQLConnectionUsageData sqlConnection;
    public SQLQueryUsageData sqlQuery;
    

    /**
     * Looks up the reporting bean on every call; a failed lookup or a failed report is only
     * logged. Returns this so a factory result can be started in one expression, for example
     * forLocalProcess().reportStartNoFail().
     */
    public ComputeResourceUsage reportStartNoFail() {
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting start of CRU:" + JSON.json(this));
        }
        try {
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportStart(this);
        } catch (Exception e) {
            logger.warn("Failed to report compute resource usage start: " + JSON.json(this), e);
        }
        return this;
    }
    
    /**
     * Unlike start and completion, it writes no debug log and leaves endTime untouched, so it can
     * be called repeatedly while the usage runs.
     */
    public void reportUpdateNoFail() {
        try {
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportUpdate(this);
        } catch (Exception e) {
            logger.warn("Failed to report compute resource usage update: " + JSON.json(this), e);
        }
    }
    
    public void markComplete() {
        this.endTime = System.currentTimeMillis();
    }
    
    public void reportCompleteNoFail() {
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting completion of CRU:" + JSON.json(this));
        }
        try {
            // Set before the bean lookup, so endTime is recorded even when reporting then fails.
            markComplete();
            ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
            cruReporting.reportComplete(this);
        } catch (Exception e) {
            logger.warn("Failed to report compute resource usage completion: " + JSON.json(this), e);
        }
    }
    
    
    
    
    /**
     * Takes the calling thread's context at construction; it is null if neither that thread nor
     * the thread that created it set one.
     */
    public ComputeResourceUsage() {
        this.context = CurrentComputeResourceUsageContext.get();
    }
    
    /**
     * Setup methods overwrite type but do not clear a holder left by an earlier setup call on the
     * same object.
     */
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
     * Runs the constructor and then the setup, so the context comes from the thread calling this
     * factory.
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
    
    
    private static DKULogger logger = DKULogger.getLogger("dku.resourceusage");

}
