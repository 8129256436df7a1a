/*
 * Stores and serves per-deployment system metrics kept in RRD files. Each file gets one gauge data
 * source per metric type of the infra type and one average archive per aggregation. Samples arrive
 * by pulling from an infrastructure, after a read-permission check inside a read transaction, or
 * by parsing Graphite payloads. A payload's lines are checked against known metric names and
 * existing deployments, then grouped by deployment, summed per metric type and extended with
 * relative usage ratios. This yields the same per-deployment structure the pull path writes. Reads
 * turn a file back into a timestamp-to-values map, and creation and writes on one file are
 * serialized by a named lock on its absolute path.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric.TimeAndMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric.Type;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra.InfraType;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.deployer.apideployer.monitoring.MetricUtils.INFRA_TYPE_TO_SYSTEM_METRICS;
import static com.daltetra.dip.deployer.apideployer.monitoring.MetricsAggregation.systemMetricsAggregations;
import static com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric.Type.CPU_CAPACITY_IN_MILLICORES;
import static com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES;
import static com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric.Type.CPU_USAGE_RELATIVE;
import static com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric.Type.MEMORY_CAPACITY_IN_MEGABYTES;
import static com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES;
import static com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric.Type.MEMORY_USAGE_RELATIVE;
import static com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService.getDeploymentSystemMetricsBaseDir;
import static com.daltetra.dip.deployer.common.infra.AbstractInfrasService.hasReadPermission;

@Service
public class ApiDeploymentSystemMonitoringService {

    private final ApiNodeInfrasService apiNodeInfrasService;
    private final TransactionService transactionService;
    private final APIServiceDeploymentsDAO apiServiceDeploymentsDAO;
    /**
     * Base step of every RRD file, in seconds. Archive rows hold interval/STEP primary points, so
     * a 300-second aggregation consolidates 300 points per row.
     */
    public static final int STEP = 1;

    public ApiDeploymentSystemMonitoringService(@Autowired ApiNodeInfrasService apiNodeInfrasService,
                                                @Autowired TransactionService transactionService,
                                                @Autowired APIServiceDeploymentsDAO apiServiceDeploymentsDAO) {
        this.apiNodeInfrasService = apiNodeInfrasService;
        this.transactionService = transactionService;
        this.apiServiceDeploymentsDAO = apiServiceDeploymentsDAO;
    }

    /**
     * Retrieve the system metrics of all deployments on an infra, then store them in the RRD file of the corresponding deployment.
     */
    public void pullAndSaveInfraSystemMetricsIfNeeded_NT(AuthCtx user, @NonNull String infrastructureId, int connectTimeout, int socketTimeout, String overridingConnectionName) throws Exception {
        // The permission check opens its own read transaction, and the remote fetch and file
        // writes must run outside any transaction, so the caller must not hold one.
        TransactionContext.assertNoAttachedTransaction();

        // check read access and get the infra info
        AbstractAPIDeploymentInfraBasicInfo infraBasicInfo = getInfraBasicInfo(user, infrastructureId);

        // fetch system metrics data
        logger.traceV("Fetching system metrics from infrastructure: %s", infrastructureId);
        // May come back empty, in which case no file is touched.
        SystemMetric.TimeAndMetricsByDeployment infraSystemMetrics = apiNodeInfrasService.getSystemMetricsIfNeeded(user, infrastructureId, connectTimeout, socketTimeout, overridingConnectionName);

        // write in rrd files
        if (!infraSystemMetrics.isEmpty()) {
            logger.traceV("Writing pulled system metrics to rrd files.");
            // The infra type only matters when a deployment's file does not exist yet: it decides
            // which data sources the new file gets.
            writeInfraSystemMetricsToRrds_NT(infraSystemMetrics, infraBasicInfo.getInfraType());
        }
    }

    private void writeInfraSystemMetricsToRrds_NT(SystemMetric.TimeAndMetricsByDeployment timeAndMetricsByDeployment, InfraType infraType) {
        // Deployments are written one by one, each to its own file named after its deployment id.
        for (SystemMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment : timeAndMetricsByDeployment.values()) {
            // locate the rrd file to write in
            String deploymentId = timeAndMetricsForDeployment.deploymentId;
            File rrdFile = AbstractDeploymentsService.getDeploymentSystemMetricRrd(deploymentId);

            logger.traceV("Writing system metrics for deployment %s to file: %s", deploymentId, rrdFile.getAbsolutePath());
            // A failure for one deployment is logged and skipped, so the remaining deployments are
            // still written; the continue only skips the success trace.
            try {
                writeDeploymentSystemMetricsToRrd_NT(rrdFile, timeAndMetricsForDeployment.timeAndMetrics, infraType);
            } catch (Exception e) {
                logger.errorV(e, "Couldn't write system metrics for deployment %s to file %s", deploymentId, rrdFile.getAbsolutePath());
                continue;
            }
            logger.traceV("Wrote system metrics for deployment %s to file: %s", deploymentId, rrdFile.getAbsolutePath());
        }
    }

    /**
     * Creates the file on first use, then appends a single sample. The existence check here is
     * only a fast path; createSystemMetricsRrdFile checks again under the lock.
     */
    private void writeDeploymentSystemMetricsToRrd_NT(File rrdFile, TimeAndMetrics timeAndMetrics, InfraType infraType) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        if (!rrdFile.exists()) {
            createSystemMetricsRrdFile(rrdFile, infraType);
        }
        // write to RRD
        try (
                AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath());
                RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath())
        ) {
            // The lock is taken before the database is opened, and try-with-resources closes the
            // database before releasing the lock, so a concurrent creator or writer never sees a
            // half-written file.
            MetricUtils.writeRrdSample(rrdDb, timeAndMetrics.timestampInSeconds, timeAndMetrics.systemMetricsByType);
        }
    }

    /**
     * Lets a deployment's file exist before its first sample arrives; it does nothing when the
     * file is already there.
     */
    public void createDeploymentSystemMetricsRrd_NT(String deploymentId, InfraType infraType) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        logger.debugV("Preparing system metrics file for deployment %s", deploymentId);
        File rrdFile = AbstractDeploymentsService.getDeploymentSystemMetricRrd(deploymentId);
        if (!rrdFile.exists()) {
            createSystemMetricsRrdFile(rrdFile, infraType);
        } else {
            logger.debugV("%s already exists, skipping.", rrdFile.getAbsolutePath());
        }
    }

    /**
     * Delete system metrics of a deployment.
     */
    public void deleteSystemMetricsRrd(String deploymentId) throws IOException {
        logger.infoV("Deleting system metrics file for deployment %s", deploymentId);
        // Removes the deployment's whole system-metrics directory, not just the RRD file, so any
        // other files stored there go too.
        File systemMetricsDir = getDeploymentSystemMetricsBaseDir(deploymentId);
        FileUtils.deleteDirectory(systemMetricsDir);
    }

    /**
     * Builds the RRD definition outside the lock, then creates the file under the same named lock
     * the writer uses.
     */
    public static void createSystemMetricsRrdFile(File rrdFile, InfraType infraType) throws DKUSecurityException, IOException {
        // Throws DKUSecurityException when the resolved path would leave the allowed root, before
        // any directory is created.
        PathUtils.ensurePathStaysWithinRoot(rrdFile.getAbsolutePath());
        DKUFileUtils.mkdirsParent(rrdFile);
        RrdDef rrdDef = new RrdDef(rrdFile.getAbsolutePath());
        // After this many seconds without a sample a data source reads as unknown; the default of
        // 10800 seconds comes from the 3-hour comment.
        int heartbeatInSeconds = DKUApp.getParams().getIntParam("dku.deployer.rrdHeartbeatInSeconds", 10800); // 3 hours
        rrdDef.setStep(STEP);
        // rrd4j rejects updates at or before a file's last update time, which starts at the start
        // time. Starting one day back lets samples stamped up to a day in the past be accepted
        // into a fresh file.
        rrdDef.setStartTime(Instant.now().minus(Duration.ofDays(1)).getEpochSecond());
        for (SystemMetric.Type metricType : INFRA_TYPE_TO_SYSTEM_METRICS.get(infraType)) {
            // Gauge = Last known value. Each value is independent of the step, i.e., regardless of the value of STEP,
            // if you're storing a Gauge which never changes in an .rrd (say 5), it will always remain constant (5).
            // This is because we don't do any weighted average, we just consolidate the points like normal.
            // The heartbeat is the max number of seconds spent without value before we consider the value 'undefined'.
            // The min and max value represents the absolute gauge value bounds.
            rrdDef.addDatasource(metricType.getRrdFieldName(), DsType.GAUGE, heartbeatInSeconds, 0, Double.MAX_VALUE);
        }
        double xff = 0.99; // we want all points to be consolidated (ie. average) specifically to create aggregations
        // One AVERAGE archive per aggregation, with rows = duration / interval. For example, a
        // 300-second interval over 86400 seconds gives 300 steps per row and 288 rows; both values
        // are truncated to int.
        for (MetricsAggregation aggregation : systemMetricsAggregations) {
            // steps per row is the aggregation interval divided by the base step
            rrdDef.addArchive(ConsolFun.AVERAGE, xff, (int) (aggregation.getIntervalInSeconds() / STEP), (int) (aggregation.getDurationInSeconds() / aggregation.getIntervalInSeconds()));
        }
        // Another thread may have created the file between the caller's unlocked check and
        // acquiring the lock, so existence is checked again here to avoid overwriting it.
        try (AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath())) {
            if (rrdFile.exists()) {
                logger.debugV("%s already exists, skipping.", rrdFile.getAbsolutePath());
                return;
            }
            // Building the database from the definition writes the file, and closing it at once
            // flushes it. Errors are logged and not rethrown, so callers carry on as if the file
            // existed.
            try (RrdDb rrdDb = RrdDb.of(rrdDef)) {
                logger.infoV("System metrics file created: %s", rrdFile.getAbsolutePath());
            } catch (Exception e) {
                logger.error(String.format("Can't create system metrics file: %s", rrdFile.getAbsolutePath()), e);
            }
        }
    }

    /**
     * Retrieve system metrics of a deployment, with the specified aggregation, in a specified period.
     * Returns, for each timestamp in milliseconds, a map of metric name to value (null when unknown).
     */
    public Map<Long, Map<String, Double>> getEndpointDeploymentSystemMetrics(String deploymentId, AbstractAPIDeploymentInfraBasicInfo infraBasicInfo, Period period, MetricsAggregation aggregation) {
        // Every failure path returns getEmptySystemMetrics for the same period and aggregation, so
        // callers always get the full set of timestamps. The checks run in this order: infra type
        // supports metrics, monitoring is enabled, the file exists, the fetch works, and all
        // expected data sources are present.
        InfraType infraType = infraBasicInfo.getInfraType();

        if (!apiNodeInfrasService.hasSystemMetrics(infraType)) {
            logger.warnV("System metrics collection is not available for infrastructures of type %s", infraType);
            return getEmptySystemMetrics(period, aggregation, infraType);
        }

        File rrdFile = AbstractDeploymentsService.getDeploymentSystemMetricRrd(deploymentId);

        if (!infraBasicInfo.activityMonitoringEnabled) {
            logger.warnV("Cannot fetch system metrics for deployment %s, metrics monitoring is disabled for infra %s", deploymentId, infraBasicInfo.getId());
            return getEmptySystemMetrics(period, aggregation, infraType);
        }
        else if (!rrdFile.exists()) {
            logger.warnV("The system metrics for deployment %s cannot be found", deploymentId);
            return getEmptySystemMetrics(period, aggregation, infraType);
        }
        FetchData fetchData;
        try {
            fetchData = MetricUtils.fetchRrdData(rrdFile, aggregation, ConsolFun.AVERAGE, period);
        } catch (Exception e) {
            logger.warnV(e, "Can't read activity metrics for deployment %s. Ignoring.", deploymentId);
            return getEmptySystemMetrics(period, aggregation, infraType);
        }
        // A file whose data sources do not cover every metric of the current infra type is treated
        // as unusable rather than partially read.
        List<String> fetchDataSources = Arrays.asList(fetchData.getDsNames());
        List<String> missingDataSources = INFRA_TYPE_TO_SYSTEM_METRICS.get(infraBasicInfo.getInfraType()).stream()
                .map(Type::getRrdFieldName)
                .filter(dsName -> !fetchDataSources.contains(dsName))
                .collect(Collectors.toList());
        if (!missingDataSources.isEmpty()) {
            logger.warnV("Missing data sources in RRD file %s for deployment %s: %s", rrdFile.getAbsolutePath(), deploymentId, missingDataSources);
            return getEmptySystemMetrics(period, aggregation, infraType);
        }
        // One column of values per metric type, all aligned on the same timestamp index.
        Map<SystemMetric.Type, double[]> metricsByType = new HashMap<>();
        for (SystemMetric.Type metricType : INFRA_TYPE_TO_SYSTEM_METRICS.get(infraType)) {
            metricsByType.put(metricType, fetchData.getValues(metricType.getRrdFieldName()));
        }
        long[] timestamps = fetchData.getTimestamps();
        Map<Long, Map<String, Double>> metrics = new HashMap<>();
        // Pivots the columns into one map per timestamp.
        for (int i = 0; i < timestamps.length; i++) {
            Map<String, Double> metricsAtTimestamp = new HashMap<>();
            for (SystemMetric.Type metricType : INFRA_TYPE_TO_SYSTEM_METRICS.get(infraType)) {
                double value =  metricsByType.get(metricType)[i];
                // RRD reports unknown samples as NaN; they become null in the result.
                metricsAtTimestamp.put(metricType.getRrdFieldName(), Double.isNaN(value) ? null : value);
            }
            // RRD timestamps are in seconds and the result is keyed in milliseconds, so 60 becomes
            // 60000.
            metrics.put(timestamps[i] * 1000, metricsAtTimestamp);
        }
        return metrics;
    }

    /**
     * Uses the same metric names as a real read, all mapped to null. The single emptyMetrics map
     * instance is shared by every timestamp, so changing one entry changes them all.
     */
    private Map<Long, Map<String, Double>> getEmptySystemMetrics(Period period, MetricsAggregation aggregation, InfraType infraType) {
        Map<String, Double> emptyMetrics = new HashMap<>();
        INFRA_TYPE_TO_SYSTEM_METRICS.get(infraType)
                .forEach(metricType -> emptyMetrics.put(metricType.getRrdFieldName(), null));

        return Arrays.stream(MetricUtils.getTimestampsInPeriod(period, aggregation))
                .boxed()
                .collect(Collectors.toMap(Function.identity(), timestamp -> emptyMetrics));
    }

    /**
     * The settings lookup and permission check run in one read transaction. A denied user gets
     * UnauthorizedException with code "infra-read-denied".
     */
    private AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo getInfraBasicInfo(AuthCtx user, String infrastructureId) throws UnauthorizedException, IOException {
        try(Transaction t = transactionService.beginRead()) {
            AbstractAPIDeploymentInfra infra = apiNodeInfrasService.getSettingsMandatoryUnsafe(infrastructureId);
            if (!hasReadPermission(infra, user)) {
                throw new UnauthorizedException(String.format("User does not have read access to infra %s", infrastructureId), "infra-read-denied");
            }
            return apiNodeInfrasService.basicInfoUnsafe(infra);
        }
    }

    // ------------------
    // Reception endpoint
    // ------------------

    public static class GraphiteLine {
        /**
         * One parsed Graphite line of the form "<deploymentId>.<rrdFieldName> <value>
         * <epochSeconds>". Equality covers all four fields.
         */
        private final @NonNull String deploymentId;
        private final SystemMetric.@NonNull Type metricType;
        private final double metricValue;
        private final long timeInSeconds;

        public GraphiteLine(@NonNull String deploymentId, SystemMetric.@NonNull Type metricType, double metricValue, long timeInSeconds) {
            this.deploymentId = deploymentId;
            this.metricType = metricType;
            this.metricValue = metricValue;
            this.timeInSeconds = timeInSeconds;
        }

        public @NonNull String getDeploymentId() {
            return deploymentId;
        }

        public SystemMetric.@NonNull Type getMetricType() {
            return metricType;
        }

        public double getMetricValue() {
            return metricValue;
        }

        public long getTimeInSeconds() {
            return timeInSeconds;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            GraphiteLine that = (GraphiteLine) o;
            // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0,
            // matching Double.hashCode below.
            return Double.compare(getMetricValue(), that.getMetricValue()) == 0 && getTimeInSeconds() == that.getTimeInSeconds() && getDeploymentId().equals(that.getDeploymentId()) && getMetricType() == that.getMetricType();
        }

        @Override
        public int hashCode() {
            int result = getDeploymentId().hashCode();
            result = 31 * result + getMetricType().hashCode();
            result = 31 * result + Double.hashCode(getMetricValue());
            result = 31 * result + Long.hashCode(getTimeInSeconds());
            return result;
        }
    }

    /**
     * The payload is split on the JVM's line separator. A line that fails any check is logged,
     * without its exception, and dropped, so the result may be shorter than the payload or empty.
     */
    public List<GraphiteLine> parseAndCheckGraphitePayload(@NonNull String graphitePayload) {
        List<GraphiteLine> graphiteLines = new ArrayList<>();
        for (String line : graphitePayload.split(System.lineSeparator())) {
            try {
                graphiteLines.add(parseSingleGraphiteLine(line));
            } catch (Exception e) {
                logger.errorV("Error parsing graphite line: %s", line);
            }
        }
        return graphiteLines;
    }

    @VisibleForTesting
    public GraphiteLine parseSingleGraphiteLine(@NonNull String line) throws IOException {
        // Consecutive spaces yield empty fields and change the count, so only single-space
        // separated lines pass.
        String[] fields = line.split(" ");
        if (fields.length != 3) {
            throw ErrorContext.iaef("Expected 3 fields separated by spaces, got %s", line);
        }
        String metricId = fields[0];
        // Exactly two dot-separated parts are required, so a deployment id containing a dot is
        // rejected.
        String[] metricIdParts = metricId.split("\\.");
        if (metricIdParts.length != 2) {
            throw ErrorContext.iaef("Expected metricId to be 2 fields separated by dot, e.g deploymentId.metricType, got %s", metricId);
        }
        String metricName = metricIdParts[1];
        if (!SystemMetric.Type.byRrdFieldName.containsKey(metricName)) {
            throw ErrorContext.iaef("Metric type is not valid: %s", metricName);
        }
        String deploymentId = metricIdParts[0];
        // A short read transaction is opened per line just for the existence check.
        try(Transaction t = transactionService.beginRead()) {
            if (!apiServiceDeploymentsDAO.exists(deploymentId)) {
                throw ErrorContext.iaef("Deployment %s does not exist", deploymentId);
            }
        }
        // Non-numeric values throw NumberFormatException, which parseAndCheckGraphitePayload
        // catches like any other parse error.
        double metricValue = Double.parseDouble(fields[1]);
        long timestamp = Long.parseLong(fields[2]);
        return new GraphiteLine(deploymentId, SystemMetric.Type.byRrdFieldName.get(metricName), metricValue, timestamp);
    }

    /**
     * Groups lines by deployment and builds one entry per deployment. Every entry is stamped with
     * timestampSeconds, not with the lines' own timestamps. An empty list gives an empty result.
     */
    public static SystemMetric.TimeAndMetricsByDeployment mergeGraphiteLines(List<GraphiteLine> graphiteLines, long timestampSeconds) {
        SystemMetric.TimeAndMetricsByDeployment result = new SystemMetric.TimeAndMetricsByDeployment();
        graphiteLines.stream()
                .collect(Collectors.groupingBy(GraphiteLine::getDeploymentId))
                .forEach((deploymentId, lines) -> {
                    // 1- Compute all the metrics for this deployment
                    Map<SystemMetric.Type, SystemMetric> deploymentMetrics = computeDeploymentMetrics(lines);

                    // 2- Insert them in the map for this deployment
                    SystemMetric.TimeAndMetrics timeAndMetrics = new SystemMetric.TimeAndMetrics(timestampSeconds, deploymentMetrics);
                    SystemMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment = new SystemMetric.TimeAndMetricsForDeployment(deploymentId, timeAndMetrics);
                    result.put(deploymentId, timeAndMetricsForDeployment);
                });
        return result;
    }

    public static Map<SystemMetric.Type, SystemMetric> computeDeploymentMetrics(List<GraphiteLine> linesForDeployment) { //todo also add an aggregator for each metric
        // sum the metrics that appear more than once
        Map<SystemMetric.Type, Double> deploymentMetrics = linesForDeployment.stream()
                .collect(Collectors.groupingBy(GraphiteLine::getMetricType, Collectors.summingDouble(GraphiteLine::getMetricValue)));

        // compute relative metrics
        deploymentMetrics.putAll(getRelativeMetrics(deploymentMetrics));

        return deploymentMetrics.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new SystemMetric(entry.getKey(), entry.getValue())));
    }

    @VisibleForTesting
    public static Map<SystemMetric.Type, Double> getRelativeMetrics(Map<SystemMetric.Type, Double> deploymentMetrics) {
        Map<SystemMetric.Type, Double> result = new HashMap<>();
        if (deploymentMetrics.keySet().containsAll(Set.of(MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES, MEMORY_CAPACITY_IN_MEGABYTES))) {
            result.put(MEMORY_USAGE_RELATIVE, getRelativeMetric(deploymentMetrics.get(MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES), deploymentMetrics.get(MEMORY_CAPACITY_IN_MEGABYTES)));
        }
        if(deploymentMetrics.keySet().containsAll(Set.of(CPU_USAGE_ABSOLUTE_IN_MILLICORES, CPU_CAPACITY_IN_MILLICORES))){
            result.put(CPU_USAGE_RELATIVE, getRelativeMetric(deploymentMetrics.get(CPU_USAGE_ABSOLUTE_IN_MILLICORES), deploymentMetrics.get(CPU_CAPACITY_IN_MILLICORES)));
        }
        return result;
    }

    @VisibleForTesting
    public static Double getRelativeMetric(Double absoluteMetric, Double capacityMetric) {
        if (absoluteMetric == null || capacityMetric == null) {
            return Double.NaN;
        }
        return capacityMetric == 0 ? Double.NaN : absoluteMetric / capacityMetric;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.systemMonitoringService");

}
