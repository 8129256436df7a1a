/*
 * Gathers what the activity-metrics fetchers need regardless of infrastructure: the time window of
 * one batch, the deployments of an infra that can be monitored, and gap filling of fetched series.
 * getMetricsRequestDateRange reads the batch frequency through getSchedulerBatchFrequency_NT,
 * which opens its own read transaction and so must be reached with no transaction attached.
 * getDeploymentAndEndpoints holds a read transaction only while listing and filters the result
 * after closing it. The two non-private fill overloads walk the nested maps from ActivityMetric,
 * creating missing levels, and hand each endpoint series to one private method that writes zero
 * request counts per minute.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo.FullyManagedDeploymentBasicInfo;
import com.daltetra.dip.apideployer.deploymentinfo.AbstractDeploymentInfo;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetrics;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsByEndpoint;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsByTime;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsForDeployment;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsForEndpoint;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.javax.annotation.Nonnull;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class ActivityMetricsFetchingService {
    /**
     * Common prefix of the deployment and scope metric paths below.
     */
    public static final String ACTIVITY_METRICS_PATH = "run/endpoint-activity-metrics";
    /** Path to per-deployment activity metrics. */
    public static final String DEPLOYMENTS_ACTIVITY_METRICS_PATH = ACTIVITY_METRICS_PATH + "/deployments";
    /**
     * Path to per-scope activity metrics, sibling of the per-deployment path.
     */
    public static final String SCOPES_ACTIVITY_METRICS_PATH = ACTIVITY_METRICS_PATH + "/scopes";

    /**
     * Carries a deployment id, an endpoint id and the deployment info.
     *
     * @param <T> specific deployment info type that depends on the infra type.
     */
    protected static class DeploymentAndEndpoint<T extends AbstractDeploymentInfo> {
        /**
         * Id of the deployment the endpoint belongs to; used as the outer key when gaps are
         * filled.
         */
        public String deploymentId;
        /**
         * Id of the selected Endpoint; never blank in entries built by getDeploymentAndEndpoints,
         * which skips blank ones.
         */
        public String endpointId;
        /**
         * Never null in entries built by getDeploymentAndEndpoints, which skips deployments that
         * were never deployed.
         */
        public T deploymentInfo;

        public DeploymentAndEndpoint(String deploymentId, String endpointId, T deploymentInfo) {
            this.deploymentId = deploymentId;
            this.endpointId = endpointId;
            this.deploymentInfo = deploymentInfo;
        }
    }

    /**
     * Checked exception that carries only a message.
     */
    protected static class EndpointNotFoundException extends Exception {
        public EndpointNotFoundException(String msg) {
            super(msg);
        }
    }

    /**
     * Returns the time span of one scheduler batch, ending endTimeDelayMinutes minutes ago.
     */
    protected Pair<Date, Date> getMetricsRequestDateRange(int endTimeDelayMinutes) throws IOException {
        // The window ends the given number of minutes before now and starts one batch length
        // earlier; e.g. a delay of 5 and a batch frequency of 10 minutes, called at time T, give
        // [T-15min, T-5min].
        Instant endTime = Instant.now().minus(endTimeDelayMinutes, ChronoUnit.MINUTES);
        Date end = Date.from(endTime);
        // The batch frequency is read in its own transaction, so this method must also be called
        // with no transaction attached.
        Date start = Date.from(endTime.minus(getSchedulerBatchFrequency_NT(), ChronoUnit.MINUTES));
        return new Pair<>(start, end);
    }

    /**
     * Injected collaborators, set once in the constructor; the transaction service opens the read
     * transactions used below.
     */
    private final TransactionService transactionService;
    private final UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;
    private final APIServiceDeploymentsService apiServiceDeploymentsService;

    @Autowired
    protected ActivityMetricsFetchingService(TransactionService transactionService, UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO, APIServiceDeploymentsService apiServiceDeploymentsService) {
        this.transactionService = transactionService;
        this.unifiedMonitoringSettingsDAO = unifiedMonitoringSettingsDAO;
        this.apiServiceDeploymentsService = apiServiceDeploymentsService;
    }

    /**
     * Asserts that no transaction is attached to the caller, then opens a read transaction of its
     * own and returns the configured batch length in minutes.
     */
    protected int getSchedulerBatchFrequency_NT() throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        try (Transaction t = transactionService.beginRead()) {
            return unifiedMonitoringSettingsDAO.read().batchFrequencyInMinutes;
        }
    }

    /**
     * Returns the list of deployments with enabled, fully managed and single generation, with an Endpoint selected and
     * that were deployed.
     */
    @Nonnull
    protected <T extends AbstractDeploymentInfo> List<DeploymentAndEndpoint<T>> getDeploymentAndEndpoints(String infraId, AuthCtx authCtx) throws IOException {
        List<DeploymentAndEndpoint<T>> result = new ArrayList<>();
        List<? extends AbstractDeploymentBasicInfo> deployments;
        // The transaction covers only the listing; the filtering below works on the returned
        // objects after it is closed.
        try (Transaction t = transactionService.beginRead()) {
            deployments = apiServiceDeploymentsService.listBasicInfoForInfraUnsafe_Check(infraId, authCtx);
        }

        for (AbstractDeploymentBasicInfo d : deployments) {
            // Because of erasure, the cast is not checked against T at runtime; each listed
            // deployment is handled as fully managed.
            @SuppressWarnings("unchecked")
            FullyManagedDeploymentBasicInfo<T> deployment = (FullyManagedDeploymentBasicInfo<T>) d;
            // The checks run in order and the first failure skips the deployment: disabled ones
            // silently, multi-generation and endpoint-less ones with a warning, never-deployed
            // ones with an info message.
            if (!deployment.enabled) {
                continue;
            } else if (!deployment.generationsMapping.isSingleGeneration()) {
                logger.warn("Won't consider deployment " + deployment.id + ", because it is not single generation.");
                continue;
            }
            String endpointId = deployment.endpointId;
            // Blank covers null, empty and whitespace-only ids.
            if (StringUtils.isBlank(endpointId)) {
                logger.warn("Won't consider deployment " + deployment.id + ", because it does not have a selected Endpoint");
                continue;
            }
            T deploymentInfo = deployment.deploymentInfo;
            if (deploymentInfo == null) {
                logger.info("Won't consider deployment " + deployment.id + ", because it was never deployed.");
            } else {
                result.add(new DeploymentAndEndpoint<>(deployment.id, endpointId, deploymentInfo));
            }
        }
        return result;
    }

    /**
     * Records activity metrics for deploymentAndEndpoints sparsely, for all minutes between firstDataTimestamp and lastDataTimestamp.
     *
     * @param firstDataTimestampSeconds     in seconds since epoch
     * @param lastDataTimestampSeconds      in seconds since epoch
     */
    static <T extends AbstractDeploymentInfo> void fillSparseActivityMetrics(TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint, Collection<DeploymentAndEndpoint<T>> deploymentAndEndpoints,
                                                               long firstDataTimestampSeconds, long lastDataTimestampSeconds) {
        // For each pair, gets or creates the deployment entry and then the endpoint entry inside
        // it, so pairs sharing a deployment id land in one TimeAndMetricsForDeployment and a
        // repeated pair reuses the same series.
        for (DeploymentAndEndpoint<T> deploymentAndEndpoint : deploymentAndEndpoints) {
            TimeAndMetricsForDeployment timeAndMetricsForDeployment = timeAndMetricsByDeploymentAndEndpoint.computeIfAbsent(deploymentAndEndpoint.deploymentId, TimeAndMetricsForDeployment::new);
            TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsForDeployment.timeAndMetricsForEndpoint.computeIfAbsent(deploymentAndEndpoint.endpointId, TimeAndMetricsForEndpoint::new);
            fillSparseActivityMetrics(timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime, firstDataTimestampSeconds, lastDataTimestampSeconds);
        }
    }

    /**
     * Records activity metrics for externalApiEndpointNames sparsely, for all minutes between firstDataTimestampSeconds and lastDataTimestampSeconds.
     *
     * @param firstDataTimestampSeconds     in seconds since epoch
     * @param lastDataTimestampSeconds      in seconds since epoch
     */
    protected static void fillSparseActivityMetrics(TimeAndMetricsByEndpoint timeAndMetricsByEndpoint, Collection<String> externalApiEndpointNames,
                                          long firstDataTimestampSeconds, long lastDataTimestampSeconds) {
        // Same as the deployment overload, with one level fewer: endpoint names are the keys
        // directly.
        for (String endpointName : externalApiEndpointNames) {
            TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsByEndpoint.computeIfAbsent(endpointName, TimeAndMetricsForEndpoint::new);
            fillSparseActivityMetrics(timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime, firstDataTimestampSeconds, lastDataTimestampSeconds);
        }
    }

    /**
     * Ensures that metrics were recorded sparsely for every minute between firstDataTimestamp and lastDataTimestamp.
     *
     * @param firstDataTimestampSeconds         in seconds since epoch
     * @param lastDataTimestampSeconds          in seconds since epoch
     */
    private static void fillSparseActivityMetrics(TimeAndMetricsByTime timeAndMetricsOrderedByTime, long firstDataTimestampSeconds, long lastDataTimestampSeconds) {
        // Step of one minute, in seconds; keys are firstDataTimestampSeconds plus whole multiples
        // of it, so new points align to the first timestamp, not to keys already present.
        final int STEP = 60;
        // Includes lastDataTimestampSeconds only when it falls on a step; e.g. first 1000 and last
        // 1150 give keys 1000, 1060 and 1120. Nothing is added when first exceeds last.
        for (long t = firstDataTimestampSeconds; t <= lastDataTimestampSeconds; t += STEP) {
            // Points already present are kept; only absent ones are created.
            TimeAndMetrics metrics = timeAndMetricsOrderedByTime.computeIfAbsent(t, TimeAndMetrics::new);
            // Only the two request rates default to 0, and values already present are left
            // unchanged; the processing time types stay absent.
            metrics.activityMetricsByType.computeIfAbsent(ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S, ty -> new ActivityMetric(ty, 0));
            metrics.activityMetricsByType.computeIfAbsent(ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S, ty -> new ActivityMetric(ty, 0));
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.activityMetricsFetchingService");
}
