/*
 * Pulls system metrics for the deployments of an API node infrastructure and stores them in
 * round-robin (RRD) files, one file per deployment, then reads those files back as time series for
 * display. On the pull path, the caller's read permission on the infrastructure is checked inside
 * a short read transaction, and metrics are fetched only if the infrastructure service decides
 * they are needed. Each deployment's sample is then written, and its RRD file is created on the
 * first write. The methods that write or create files assert that no transaction is attached to
 * the thread. The read path returns a NaN-filled series whenever monitoring is off, the file is
 * missing or reading fails.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsDAO;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.deployments.AbstractDeploymentsService;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose four collaborators are injected through the constructor and never
 * reassigned.
 */
@Service
public class ApiDeploymentSystemMonitoringService {
    private final ApiNodeInfrasService apiNodeInfrasService;
    private final TransactionService transactionService;
    private final APIServiceDeploymentsDAO deploymentsDAO;
    private final APIServiceDeploymentsService apiServiceDeploymentsService;

    /**
     * RRD step in seconds, so each archive consolidates interval/STEP primary points per row.
     * Files that already exist keep the step they were created with, because creation is skipped
     * when the file is present.
     */
    public static final int STEP = 1;

    public ApiDeploymentSystemMonitoringService(@Autowired ApiNodeInfrasService apiNodeInfrasService,
                                                @Autowired TransactionService transactionService,
                                                @Autowired APIServiceDeploymentsDAO deploymentsDAO,
                                                @Autowired APIServiceDeploymentsService apiServiceDeploymentsService) {
        this.apiNodeInfrasService = apiNodeInfrasService;
        this.transactionService = transactionService;
        this.deploymentsDAO = deploymentsDAO;
        this.apiServiceDeploymentsService = apiServiceDeploymentsService;
    }

    /**
     * Throws UnauthorizedException when the user lacks read access to the infrastructure. No file
     * is touched when the infrastructure service returns an empty result.
     */
    public void pullAndSaveInfraSystemMetricsIfNeeded_NT(AuthCtx user, @Nonnull String infrastructureId, int connectTimeout,
                                                         int socketTimeout, String overridingConnectionName) throws Exception {
        // getInfraBasicInfo opens its own read transaction, and the RRD writes below must run
        // outside any transaction.
        TransactionContext.assertNoAttachedTransaction();

        AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo infraBasicInfo = getInfraBasicInfo(user, infrastructureId);
        // Checked only when JVM assertions are enabled; otherwise an infrastructure without system
        // metrics still goes on to the fetch.
        assert apiNodeInfrasService.hasSystemMetrics(infraBasicInfo) : String.format("System metrics collection is not available for infrastructures of type %s", infraBasicInfo.getInfraType().toString());

        logger.traceV("Fetching system metrics from infrastructure: %s", infrastructureId);
        SystemMetric.TimeAndMetricsByDeployment infraSystemMetrics = apiNodeInfrasService.getSystemMetricsIfNeeded(user, infrastructureId,
                connectTimeout, socketTimeout, overridingConnectionName);
        if (!infraSystemMetrics.isEmpty()) {
            logger.traceV("Writing pulled system metrics to rrd files.");
            writeInfraSystemMetricsToRrds_NT(infraSystemMetrics, infraBasicInfo.getInfraType());
        }
    }

    /**
     * Writes each deployment independently: a failure for one is logged and the loop moves on, so
     * one bad file does not block the others.
     */
    private void writeInfraSystemMetricsToRrds_NT(SystemMetric.TimeAndMetricsByDeployment timeAndMetricsByDeployment, AbstractDeploymentInfra.InfraType infraType) {
        for (SystemMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment : timeAndMetricsByDeployment.values()) {
            String deploymentId = timeAndMetricsForDeployment.deploymentId;
            File rrdFile = AbstractDeploymentsService.getDeploymentSystemMetricRrd(deploymentId);
            logger.traceV("Writing system metrics for deployment %s to file: %s", deploymentId, rrdFile.getAbsolutePath());
            try {
                writeDeploymentSystemMetricsToRrd_NT(rrdFile, timeAndMetricsForDeployment.timeAndMetrics, infraType);
            } catch (Exception e) {
                logger.errorV(e, "Couldn't write system metrics for deployment %s to file %s", deploymentId, rrdFile.getAbsolutePath());
                // Skips the success trace for the deployment that failed.
                continue;
            }
            logger.traceV("Wrote system metrics for deployment %s to file: %s", deploymentId, rrdFile.getAbsolutePath());
        }
    }

    /**
     * Write data to an RRD database
     */
    private void writeDeploymentSystemMetricsToRrd_NT(File rrdFile, SystemMetric.TimeAndMetrics timeAndMetrics, AbstractDeploymentInfra.InfraType infraType) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        // Creates the file lazily on the first sample for a deployment, using the data sources of
        // the given infrastructure type.
        if (!rrdFile.exists()) {
            createSystemMetricsRrdFile(rrdFile, infraType);
        }
        // Stores one sample at the pulled timestamp (in seconds), with values keyed by metric
        // type.
        MetricUtils.writeRrdSample(rrdFile, timeAndMetrics.timestampInSeconds, timeAndMetrics.systemMetricsByType);
    }

    /**
     * Idempotent: an existing file is left untouched, so later changes to data sources or archives
     * never reach files created earlier.
     */
    public void createDeploymentSystemMetricsRrd_NT(String deploymentId, AbstractDeploymentInfra.InfraType infraType) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        logger.debugV("Preparing system metrics file for deployment %s", deploymentId);
        File rrdFile = AbstractDeploymentsService.getDeploymentSystemMetricRrd(deploymentId);
        if (!rrdFile.exists()) {
            // no existing file; creating one
            createSystemMetricsRrdFile(rrdFile, infraType);
        } else {
            // rrd file already exists, do nothing
            logger.debugV("%s already exists, skipping.", rrdFile.getAbsolutePath());
        }
    }

    /**
     * Removes the whole per-deployment metrics directory, not just the RRD file.
     */
    public void deleteSystemMetricsRrd(String deploymentId) throws IOException {
        logger.infoV("Deleting system metrics file for deployment %s", deploymentId);
        File systemMetricsDir = AbstractDeploymentsService.getDeploymentSystemMetricsBaseDir(deploymentId);
        FileUtils.deleteDirectory(systemMetricsDir);
    }

    /**
     * Create the system metrics RRD file of a deployment
     */
    public static void createSystemMetricsRrdFile(File rrdFile, AbstractDeploymentInfra.InfraType infraType) throws DKUSecurityException, IOException {
        // Rejects paths outside the allowed root before any directory is created.
        PathUtils.ensurePathStaysWithinRoot(rrdFile.getAbsolutePath());
        DKUFileUtils.mkdirsParent(rrdFile);

        RrdDef rrdDef = new RrdDef(rrdFile.getAbsolutePath());

        // If no sample has been written within the heartbeat (3h by default), then we don't draw anything in the graph
        int heartbeatInSeconds = DKUApp.getParams().getIntParam("dku.deployer.rrdHeartbeatInSeconds", 10800);
        rrdDef.setStep(STEP);
        // RRD rejects updates at or before the last update time, and the start time acts as the
        // initial one. Starting a day back lets samples with timestamps from the past day be
        // accepted.
        rrdDef.setStartTime(Instant.now().minus(Duration.ofDays(1)).getEpochSecond()); // start 1 day ago

        // Declare data sources (metrics) in the rrd file.
        for (SystemMetric.Type metricType: MetricUtils.INFRA_TYPE_TO_SYSTEM_METRICS.get(infraType)) {
            // GAUGE stores each value as given rather than as a rate. Values outside [0,
            // Double.MAX_VALUE], such as negatives, are stored as unknown.
            rrdDef.addDatasource(
                    metricType.getRrdFieldName(),
                    DsType.GAUGE,
                    heartbeatInSeconds,
                    0.0,
                    Double.MAX_VALUE
            );
        }

        // Declare archives which aggregate in time various metrics
        double xff = 0.99; // XFiles factor: within an aggregation slot, up to 99% of data can be missing
        // Steps per row = interval / STEP and rows = duration / interval. For example, a 60 s
        // interval kept for 86400 s gives 60 steps per row and 1440 rows. The cast applies to the
        // interval before the division.
        for (MetricsAggregation aggregation: MetricsAggregation.systemMetricsAggregations) {
            rrdDef.addArchive(ConsolFun.AVERAGE, xff, (int)aggregation.getIntervalInSeconds() / STEP, (int)(aggregation.getDurationInSeconds() / aggregation.getIntervalInSeconds()));
        }

        // The named lock on the absolute path serializes file creation for the same path. RrdDb.of
        // creates the file from the definition, and it is closed at once. A creation failure is
        // only logged, so a caller that goes on to write will see its own error there.
        try (AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath())) {
            try (RrdDb rrdDb = RrdDb.of(rrdDef)) {
                logger.infoV("System metrics file created: %s", rrdFile.getAbsolutePath());
            } catch (Exception e) {
                logger.error(String.format("Can't create system metrics file: %s", rrdFile.getAbsolutePath()), e);
            }
        }
    }

    /**
     * Returns one entry per fetched timestamp with eight metric values. The three early returns
     * give NaN rows over the same period and aggregation, so callers always receive a series of
     * the same shape.
     */
    public List<ApiEndpointDeploymentActivityAndSystemMetrics.SystemMetricsAtTimestamp> getKubernetesDeploymentSystemMetrics(
            String deploymentId,
            AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo infraBasicInfo,
            Period period,
            MetricsAggregation aggregation
    ) {
        File rrdFile = AbstractDeploymentsService.getDeploymentSystemMetricRrd(deploymentId);
        FetchData fetchData;

        // Checked before the file, so a disabled infrastructure yields empty rows even when a file
        // exists.
        if (!infraBasicInfo.activityMonitoringEnabled) {
            logger.warnV("Cannot fetch system metrics for deployment %s, metrics monitoring is disabled for infra %s",
                    deploymentId, infraBasicInfo.getId());
            return getEmptySystemMetrics(period, aggregation);
        }

        if (!rrdFile.exists()) {
            logger.warnV("The system metrics for deployment %s cannot be found",
                    deploymentId);
            return getEmptySystemMetrics(period, aggregation);
        }

        // Any read error, not just a missing file, degrades to empty rows with a warning.
        try {
            fetchData = MetricUtils.fetchRrdData(rrdFile, aggregation, ConsolFun.AVERAGE, period);
        } catch (Exception e) {
            logger.warnV(e, "Can't read activity metrics for deployment %s. Ignoring.", deploymentId);
            return getEmptySystemMetrics(period, aggregation);
        }

        // Each value array below is read by data source name and is aligned by index with these
        // timestamps.
        long[] timestamps = fetchData.getTimestamps();
        double[] cpuUsageAbsoluteInMillicores = fetchData.getValues(SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES.getRrdFieldName());
        double[] cpuUsageRelative = fetchData.getValues(SystemMetric.Type.CPU_USAGE_RELATIVE.getRrdFieldName());
        double[] memoryUsageAbsoluteInMegabytes = fetchData.getValues(SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES.getRrdFieldName());
        double[] memoryUsageRelative = fetchData.getValues(SystemMetric.Type.MEMORY_USAGE_RELATIVE.getRrdFieldName());
        double[] clusterCpuCapacityInMillicores = fetchData.getValues(SystemMetric.Type.CPU_CAPACITY_IN_MILLICORES.getRrdFieldName());
        double[] clusterMemoryCapacityInMegabytes = fetchData.getValues(SystemMetric.Type.MEMORY_CAPACITY_IN_MEGABYTES.getRrdFieldName());
        double[] nodeCount = fetchData.getValues(SystemMetric.Type.NODE_COUNT.getRrdFieldName());
        double[] podCount = fetchData.getValues(SystemMetric.Type.POD_COUNT.getRrdFieldName());

        // Builds one object per index i from the parallel arrays. For example, a timestamp of 120
        // s becomes 120000 ms.
        return IntStream.range(0, timestamps.length)
                .mapToObj(i -> new ApiEndpointDeploymentActivityAndSystemMetrics.SystemMetricsAtTimestamp(
                        timestamps[i] * 1000, // Saved in seconds, display in milliseconds
                        cpuUsageAbsoluteInMillicores[i],
                        cpuUsageRelative[i],
                        memoryUsageAbsoluteInMegabytes[i],
                        memoryUsageRelative[i],
                        clusterCpuCapacityInMillicores[i],
                        clusterMemoryCapacityInMegabytes[i],
                        nodeCount[i],
                        podCount[i]
                ))
                .collect(Collectors.toList());
    }

    /**
     * Supplies one row per timestamp that MetricUtils computes for the period, with NaN standing
     * for no data, as unknown RRD values do.
     */
    private List<ApiEndpointDeploymentActivityAndSystemMetrics.SystemMetricsAtTimestamp> getEmptySystemMetrics(Period period, MetricsAggregation aggregation) {
        return Arrays.stream(
                MetricUtils.getTimestampsInPeriod(period, aggregation))
                .mapToObj((timestamp) -> new ApiEndpointDeploymentActivityAndSystemMetrics.SystemMetricsAtTimestamp(
                            timestamp * 1000, // Saved in seconds, display in milliseconds
                            Double.NaN,
                            Double.NaN,
                            Double.NaN,
                            Double.NaN,
                            Double.NaN,
                            Double.NaN,
                            Double.NaN,
                            Double.NaN
                    ))
                .collect(Collectors.toList());
    }

    /**
     * The read transaction is closed whether this returns or throws. Basic info is built only
     * after the permission check passes, and inside the same transaction.
     */
    private AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo getInfraBasicInfo(AuthCtx user, String infrastructureId) throws UnauthorizedException, java.io.IOException {
        try (Transaction t = transactionService.beginRead()) {
            AbstractAPIDeploymentInfra infra = apiNodeInfrasService.getSettingsMandatoryUnsafe(infrastructureId);
            if (AbstractInfrasService.hasReadPermission(infra, user)) {
                return apiNodeInfrasService.basicInfoUnsafe(infra);
            } else {
                throw new UnauthorizedException(String.format("User does not have read access to infra %s", infrastructureId), "infra-read-denied");
            }
        }
    }

    /**
     * Shared by the static file-creation method and the instance methods, so it must be static.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.systemMonitoringService");
}
