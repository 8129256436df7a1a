/*
 * Supplies shared steps for fetching API endpoint activity metrics: choosing which deployments and
 * endpoints of an infrastructure to report on, computing the time window to query, and padding
 * sparse results. getMetricsRequestRange reads the batch frequency from the monitoring settings in
 * its own read transaction, so it must be called with no transaction attached.
 * getDeploymentAndEndpoints yields DeploymentAndEndpoint entries, which the deployment-level
 * fillSparseActivityMetrics turns into deployment, endpoint and time entries. Each time slot, at
 * QUERY_TIME_STEP_SECONDS intervals, gets zero request and error counts when they are absent.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.deploymentinfo.AbstractDeploymentInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base service for fetching API endpoint activity metrics.
 */
public abstract class ActivityMetricsFetchingService {

    private final TransactionService transactionService;
    private final UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;
    private final APIServiceDeploymentsService apiServiceDeploymentsService;

    /**
     * The deployments and scopes paths below are built by appending to this one, so changing it
     * moves all three.
     */
    public static final String ACTIVITY_METRICS_PATH = "run/endpoint-activity-metrics";
    public static final String DEPLOYMENTS_ACTIVITY_METRICS_PATH = ACTIVITY_METRICS_PATH + "/deployments";
    public static final String SCOPES_ACTIVITY_METRICS_PATH = ACTIVITY_METRICS_PATH + "/scopes";
    /**
     * Time between two timesteps in the activity metrics
     */
    public static final int QUERY_TIME_STEP_SECONDS = 60;

    /**
     * Groups a deployment id, its selected endpoint id and its deployment info;
     * getDeploymentAndEndpoints only builds it with non-null info and a non-blank endpoint id.
     */
    protected static class DeploymentAndEndpoint<T extends AbstractDeploymentInfo> {
        public String deploymentId;
        public String endpointId;
        public T deploymentInfo;

        public DeploymentAndEndpoint(String deploymentId, String endpointId, T deploymentInfo) {
            this.deploymentId = deploymentId;
            this.endpointId = endpointId;
            this.deploymentInfo = deploymentInfo;
        }
    }

    protected static class EndpointNotFoundException extends Exception {
        public EndpointNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Example: with endTimeDelayMinutes 5 and a batch frequency of 15, a call at 12:00 gives the
     * range 11:40 to 11:55, returned as (start, end). The IOException comes from reading the
     * settings.
     */
    protected Pair<Instant, Instant> getMetricsRequestRange(int endTimeDelayMinutes)
            throws IOException {
        // the range ends endTimeDelayMinutes before now and spans one batch frequency
        Instant end = Instant.now().minus(endTimeDelayMinutes, ChronoUnit.MINUTES);
        Instant start = end.minus(getSchedulerDefaultBatchFrequency_NT(), ChronoUnit.MINUTES);
        return new Pair<>(start, end);
    }

    @Autowired
    protected ActivityMetricsFetchingService(
            TransactionService transactionService,
            UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO,
            APIServiceDeploymentsService apiServiceDeploymentsService) {
        this.transactionService = transactionService;
        this.unifiedMonitoringSettingsDAO = unifiedMonitoringSettingsDAO;
        this.apiServiceDeploymentsService = apiServiceDeploymentsService;
    }

    /**
     * First asserts that no transaction is attached, then opens a read transaction only to read
     * the settings; try-with-resources closes it on return or on exception.
     */
    protected int getSchedulerDefaultBatchFrequency_NT() throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        try (Transaction t = transactionService.beginRead()) {
            return unifiedMonitoringSettingsDAO.read().endpointsBatchFrequencyInMinutes;
        }
    }

    /**
     * Lists the infrastructure's deployments inside a read transaction, then filters them outside
     * it, keeping list order. Disabled ones are skipped silently; ones that are not single
     * generation or have a blank endpoint id are skipped with a warning; never-deployed ones (null
     * deployment info) are skipped with an info log. An empty list gives an empty result.
     */
    protected <T extends AbstractDeploymentInfo> @NonNull List<DeploymentAndEndpoint<T>> getDeploymentAndEndpoints(String infraId, AuthCtx authCtx) throws IOException {
        List<DeploymentAndEndpoint<T>> result = new ArrayList<>();
        List<? extends AbstractDeploymentBasicInfo> deployments;

        try (Transaction t = transactionService.beginRead()) {
            deployments = apiServiceDeploymentsService.listBasicInfoForInfraUnsafe_Check(infraId, authCtx);
        }
        for (AbstractDeploymentBasicInfo d : deployments) {
            // Each listed deployment is treated as fully managed with info type T; a deployment of
            // another class makes this cast throw ClassCastException.
            @SuppressWarnings("unchecked")
            AbstractDeploymentBasicInfo.FullyManagedDeploymentBasicInfo<T> deployment =
                    (AbstractDeploymentBasicInfo.FullyManagedDeploymentBasicInfo<T>) d;
            if (!deployment.enabled) {
                continue;
            }
            if (!deployment.generationsMapping.isSingleGeneration()) {
                logger.warn("Won't consider deployment " + deployment.id + ", because it is not single generation.");
                continue;
            }
            String endpointId = deployment.endpointId;
            // isBlank also rejects null and whitespace-only ids.
            if (StringUtils.isBlank(endpointId)) {
                logger.warn("Won't consider deployment " + deployment.id + ", because it does not have a selected Endpoint");
                continue;
            }

            T deploymentInfo = deployment.deploymentInfo;
            if (deploymentInfo != null) {
                result.add(new DeploymentAndEndpoint<>(deployment.id, endpointId, deploymentInfo));
            } else {
                logger.info(
                        "Won't consider deployment " + deployment.id + ", because it was never deployed.");
            }
        }

        return result;
    }

    /**
     * computeIfAbsent creates missing deployment and endpoint entries, so a pair with no recorded
     * data still appears with zero-count slots. Entries already present keep their data, and a
     * repeated pair just refills the same series.
     */
    static <T extends AbstractDeploymentInfo> void fillSparseActivityMetrics(
            ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint,
            Collection<DeploymentAndEndpoint<T>> deploymentAndEndpoints,
            long firstDataTimestampSeconds,
            long lastDataTimestampSeconds) {

        for (DeploymentAndEndpoint<T> deploymentAndEndpoint : deploymentAndEndpoints) {
            ActivityMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment = timeAndMetricsByDeploymentAndEndpoint.computeIfAbsent(deploymentAndEndpoint.deploymentId, ActivityMetric.TimeAndMetricsForDeployment::new);
            ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint =
                    timeAndMetricsForDeployment.timeAndMetricsForEndpoint.computeIfAbsent(deploymentAndEndpoint.endpointId, ActivityMetric.TimeAndMetricsForEndpoint::new);

            fillSparseActivityMetrics(timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime, firstDataTimestampSeconds, lastDataTimestampSeconds);
        }
    }

    /**
     * Same padding for endpoints keyed by name, with no deployment level; the name becomes the
     * endpointId of any entry created.
     */
    protected static void fillSparseActivityMetrics(
                                                            ActivityMetric.TimeAndMetricsByEndpoint timeAndMetricsByEndpoint,
                                                            Collection<String> externalApiEndpointNames,
                                                            long firstDataTimestampSeconds,
                                                            long lastDataTimestampSeconds) {

        for (String endpointName : externalApiEndpointNames) {
            ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint =
                    timeAndMetricsByEndpoint.computeIfAbsent(endpointName, ActivityMetric.TimeAndMetricsForEndpoint::new);

            fillSparseActivityMetrics(timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime, firstDataTimestampSeconds, lastDataTimestampSeconds);
        }
    }

    /**
     * Walks from the first timestamp to the last, inclusive, in 60-second steps: first 1000 and
     * last 1180 give slots 1000, 1060, 1120 and 1180, and last 1200 still stops at 1180. If first
     * exceeds last, nothing is added. Existing keys off this grid stay beside the new ones, and
     * only request and error counts are defaulted; other metric types stay absent.
     */
    private static void fillSparseActivityMetrics(ActivityMetric.TimeAndMetricsByTime timeAndMetricsOrderedByTime, long firstDataTimestampSeconds, long lastDataTimestampSeconds) {
        for (long t = firstDataTimestampSeconds; t <= lastDataTimestampSeconds; t += QUERY_TIME_STEP_SECONDS) {
            // A new slot takes the map key as its timestampInSeconds.
            ActivityMetric.TimeAndMetrics metrics = timeAndMetricsOrderedByTime.computeIfAbsent(t, ActivityMetric.TimeAndMetrics::new);

            // Missing request and error counts default to zero
            metrics.activityMetricsByType.computeIfAbsent(ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S, ty -> new ActivityMetric(ty, 0));
            metrics.activityMetricsByType.computeIfAbsent(ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S, ty -> new ActivityMetric(ty, 0));
        }
    }


    /**
     * Used by getDeploymentAndEndpoints to report skipped deployments.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.activityMetricsFetchingService");
}
