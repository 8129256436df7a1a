/*
 * Collects request activity of Databricks serving endpoints, either for every deployment on an API
 * deployer infrastructure or for every endpoint of an external monitoring scope. Both public entry
 * points resolve a Databricks connection, build an HTTP client from it, then hand the endpoint
 * list to a private collector that runs one GetEndpointMonitoringMetrics task per endpoint on a
 * short-lived thread pool. Each collector merges the per-endpoint time series into a map keyed by
 * endpoint, nested under deployment for infrastructures, before passing it through
 * mapAverageToTotal. Callers must hold no attached transaction, and a failure on one endpoint
 * drops only that endpoint.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.DatabricksDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/**
 * Fetches the activity metrics of Databricks serving endpoints, endpoint by endpoint and in parallel,
 * and maps them to DSS activity metrics (see {@code DatabricksMetricTypeMap}):
 * - request_count_total is mapped to the number of requests per second
 * - request_5xx_count_total is mapped to the number of requests in error per second
 * The other Databricks metrics are ignored.
 */
@Service
public class DatabricksActivityMetricsFetchingService extends ActivityMetricsFetchingService {

    /**
     * Spring injects the three services, which are only forwarded to the superclass; this class
     * keeps no instance state of its own.
     */
    public DatabricksActivityMetricsFetchingService(TransactionService transactionService,
                                                    UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO,
                                                    APIServiceDeploymentsService apiServiceDeploymentsService) {
        super(transactionService, unifiedMonitoringSettingsDAO, apiServiceDeploymentsService);
    }

    /**
     * Returns a map from DSS deployment id to DSS endpoint id to time series for one Databricks
     * infrastructure. Security and I/O failures while resolving deployments, connection or client,
     * and a missing connection, all yield an empty None result instead of an exception;
     * InterruptedException and other exceptions propagate. Both timeouts go straight to the HTTP
     * client.
     */
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getInfraActivityMetrics_NT(AuthCtx authCtx, DatabricksAPIDeploymentInfra infra, String overridingConnectionName, int connectTimeout, int socketTimeout) throws Exception {
        // Must be called with no transaction attached to the current thread; this check enforces
        // it before any network work starts.
        TransactionContext.assertNoAttachedTransaction();
        // An overriding connection name wins over the infrastructure's own auth connection, e.g.
        // override "conn-b" with authConnection "conn-a" queries "conn-b".
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        String displayedUsedConnection = overridingConnectionName != null ? overridingConnectionName : infra.getDisplayedConnectionName();
        logger.infoV("Getting activity metrics from Databricks for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
        try {
            List<DeploymentAndEndpoint<DatabricksDeploymentInfo>> deployments = getDeploymentAndEndpoints(infra.id, authCtx);

            logger.infoV("Will fetch activity metrics from Databricks for at least %d dss endpoints for infrastructure %s using connection %s", deployments.size(), infra.id, displayedUsedConnection);
            DatabricksModelDeploymentConnection connection = (DatabricksModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, usedConnection);
            // A null connection means none was found for the name; the caller gets an empty None
            // result instead of an error.
            if(null == connection) {
                logger.errorV("Failed to fetch activity metrics from Databricks for infrastructure %s using connection %s because connection is empty or not found", infra.id, displayedUsedConnection);
                return new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint.None();
            }
            DatabricksHTTPClient client = connection.getClient(authCtx, connectTimeout, socketTimeout);
            return getDeploymentEndpointsActivityMetricsFromCloudMonitoring(client, deployments);
        } catch(DKUSecurityException|IOException e) {
            logger.errorV(e, "Failed to fetch activity metrics from Databricks for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
            return new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint.None();
        }
    }

    /**
     * Same flow as the infrastructure variant, but the endpoint list and the connection both come
     * from an external endpoints scope, and the result is keyed by Databricks endpoint name only.
     */
    public ActivityMetric.TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(AuthCtx authCtx, UnifiedMonitoringExternalEndpointsScope.Databricks externalEndpointsScope, int connectTimeout, int socketTimeout) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        logger.infoV("Getting activity metrics from Databricks for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);
        try {
            List<MonitoredExternalApiEndpoint> endpoints = externalEndpointsScope.listEndpoints(authCtx);
            logger.infoV("Will fetch activity metrics for %d external endpoints for scope %s using connection %s", endpoints.size(), externalEndpointsScope.name, externalEndpointsScope.connectionName);
            DatabricksModelDeploymentConnection connection = (DatabricksModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, externalEndpointsScope.connectionName);
            if(null == connection) {
                logger.errorV("Failed to fetch activity metrics from Databricks for scope %s using connection %s because connection is empty or not found", externalEndpointsScope.name, externalEndpointsScope.connectionName);
                return new ActivityMetric.TimeAndMetricsByEndpoint.None();
            }
            DatabricksHTTPClient client = connection.getClient(authCtx, connectTimeout, socketTimeout);
            return getExternalEndpointsActivityMetricsFromCloudMonitoring(client, endpoints);
        } catch(DKUSecurityException|IOException e) {
            logger.errorV(e, "Failed to fetch activity metrics from Databricks for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);
            return new ActivityMetric.TimeAndMetricsByEndpoint.None();
        }
    }

    /**
     * Constant names must match the Databricks metric names exactly, since the parser in
     * GetEndpointMonitoringMetrics resolves each line with valueOf and skips names absent here. A
     * null metricType marks a metric that is recognised but discarded. The aggregation period
     * turns per-minute counts into per-second rates.
     */
    public enum DatabricksMetricTypeMap {
        /**
         * Has a period but no DSS type, so the parser drops it before any conversion happens.
         */
        request_4xx_count_total(null, SECONDS_IN_MINUTE),
        /**
         * Example: a value of 120 becomes 120 / 60 = 2.0 requests per second.
         */
        request_count_total(ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S, SECONDS_IN_MINUTE),
        request_5xx_count_total(ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S, SECONDS_IN_MINUTE),
        cpu_usage_percentage(null, null),
        mem_usage_percentage(null, null),
        request_latency_ms_sum(null, null),
        request_latency_ms_count(null, null),
        request_latency_ms_bucket(null, null),
        provisioned_concurrent_requests_total(null, null);

        public final ActivityMetric.Type metricType;
        final private Integer aggregationPeriodInSeconds;

        DatabricksMetricTypeMap(ActivityMetric.Type metricType, Integer aggregationPeriodInSeconds) {
            this.metricType = metricType;
            this.aggregationPeriodInSeconds = aggregationPeriodInSeconds;
        }

        /**
         * Divides by the aggregation period when one is set, e.g. 30 errors becomes 0.5 per
         * second; with no period the value passes through unchanged.
         */
        public double convertValueToDSSMetrics(double value) {
            if (aggregationPeriodInSeconds == null) {
                return value;
            }
            return value / aggregationPeriodInSeconds;
        }
    }

    /**
     * Runs one fetch task per external endpoint, waits for all of them up to the configured
     * timeout, then keys each returned series by endpoint name. Endpoints whose task failed, timed
     * out or was cancelled are left out of the map. Two endpoints with the same name share one map
     * entry, and the later future in list order overwrites the earlier series.
     */
    private ActivityMetric.TimeAndMetricsByEndpoint getExternalEndpointsActivityMetricsFromCloudMonitoring(DatabricksHTTPClient client, List<MonitoredExternalApiEndpoint> endpoints) throws InterruptedException {
        ActivityMetric.TimeAndMetricsByEndpoint timeAndMetricsByEndpoint = new ActivityMetric.TimeAndMetricsByEndpoint();
        // A fresh pool per call, sized by the threadCount parameter (default 5); with 12
        // endpoints, at most 5 requests run at once and the rest queue.
        ExecutorService es = Executors.newFixedThreadPool(DKUApp.getParams().getIntParam(DATABRICKS_ACTIVITY_METRICS_FETCHING_SERVICE_THREAD_COUNT, 5),
                new ThreadFactoryBuilder().setNameFormat("getExternalEndpointsActivityMetricsFromCloudMonitoring-%d").build());
        try {
            // call Databricks API endpoint by endpoint (using future / task to run them in parallel)
            List<GetEndpointMonitoringMetrics<ScopeAndEndpoint>> tasks = new ArrayList<>(endpoints.size());
            for (MonitoredExternalApiEndpoint endpoint : endpoints) {
                ScopeAndEndpoint scopeAndEndpoint = new ScopeAndEndpoint(endpoint.externalEndpointsScope.name, endpoint.endpointName);
                tasks.add(new GetEndpointMonitoringMetrics<>(client, scopeAndEndpoint));
            }
            List<Future<Pair<ScopeAndEndpoint, ActivityMetric.TimeAndMetricsByTime>>> futures;
            try {
                Stopwatch stopwatch = Stopwatch.createStarted();
                // invokeAll blocks until every task is done or the timeout (default 120 seconds)
                // elapses; tasks unfinished by then are cancelled, and their futures throw
                // CancellationException below.
                futures = es.invokeAll(tasks,
                        DKUApp.getParams().getIntParam(DATABRICKS_ACTIVITY_METRICS_FETCHING_SERVICE_SCOPE_TIMEOUT_SECONDS, 120),
                        TimeUnit.SECONDS);
                logger.debugV("Retrieved metrics from %d databricks endpoints in %d milliseconds", endpoints.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that catching cleared, so callers further up still
                // see the interruption, then rethrows.
                Thread.currentThread().interrupt();
                logger.errorV(ie, "Collection of metrics of endpoints of a Databricks scope was interrupted");
                throw ie;
            }

            // Futures come back in task order and are all done, so get() does not block here.
            for (Future<Pair<ScopeAndEndpoint, ActivityMetric.TimeAndMetricsByTime>> future : futures) {
                try {
                    ScopeAndEndpoint scopeAndEndpoint = future.get().first;
                    ActivityMetric.TimeAndMetricsByTime timeAndMetricsOrderedByTime = future.get().second;
                    // The holder for an endpoint is built from its name on first sight and reused
                    // afterwards.
                    ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsByEndpoint.computeIfAbsent(scopeAndEndpoint.endpointName, ActivityMetric.TimeAndMetricsForEndpoint::new);
                    timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime = timeAndMetricsOrderedByTime;
                } catch (InterruptedException | ExecutionException | CancellationException e) {
                    // A failed or cancelled task costs only its own endpoint; the loop carries on
                    // with the others.
                    logger.warn("At least one future did not complete while retrieving metrics of databricks endpoints", e);
                }
            }

            // The merged map goes through mapAverageToTotal, and that result, not the local map,
            // is returned.
            var withTotalMetrics = ApiEndpointActivityMonitoringService.mapAverageToTotal(timeAndMetricsByEndpoint);

            return withTotalMetrics;
        } finally {
            // Runs on success and failure alike, releasing the pool's threads and interrupting any
            // task still running.
            es.shutdownNow();
        }
    }

    /**
     * Infrastructure counterpart of the method above: results nest by DSS deployment id, then DSS
     * endpoint id, while the Databricks endpoint name is what gets queried.
     */
    private ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getDeploymentEndpointsActivityMetricsFromCloudMonitoring(DatabricksHTTPClient client, List<DeploymentAndEndpoint<DatabricksDeploymentInfo>> deploymentAndEndpoints) throws InterruptedException {
        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint = new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint();
        ExecutorService es = Executors.newFixedThreadPool(DKUApp.getParams().getIntParam(DATABRICKS_ACTIVITY_METRICS_FETCHING_SERVICE_THREAD_COUNT, 5),
                new ThreadFactoryBuilder().setNameFormat("getDeploymentEndpointsActivityMetricsFromCloudMonitoring-%d").build());
        try {
            // call Databricks API endpoint by endpoint (using future / task to run them in parallel)
            List<GetEndpointMonitoringMetrics<DeploymentAndEndpointIdAndName>> tasks = new ArrayList<>(deploymentAndEndpoints.size());
            for (DeploymentAndEndpoint<DatabricksDeploymentInfo> endpoint : deploymentAndEndpoints) {
                String endpointName = endpoint.deploymentInfo.dbxEndpointName;
                // Deployments with no Databricks endpoint name get no task, so they are absent
                // from the result rather than present with empty series.
                if (endpointName != null) {
                    DeploymentAndEndpointIdAndName endpointIdAndName = new DeploymentAndEndpointIdAndName(endpoint.deploymentId, endpoint.endpointId, endpointName);
                    tasks.add(new GetEndpointMonitoringMetrics<>(client, endpointIdAndName));
                }
            }
            List<Future<Pair<DeploymentAndEndpointIdAndName, ActivityMetric.TimeAndMetricsByTime>>> futures;
            try {
                Stopwatch stopwatch = Stopwatch.createStarted();
                futures = es.invokeAll(tasks,
                        DKUApp.getParams().getIntParam(DATABRICKS_ACTIVITY_METRICS_FETCHING_SERVICE_SCOPE_TIMEOUT_SECONDS, 120),
                        TimeUnit.SECONDS);
                logger.debugV("Retrieved metrics from %d databricks endpoints in %d milliseconds", futures.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                logger.errorV(ie, "Collection of metrics of endpoints of a Databricks infrastructure was interrupted");
                throw ie;
            }

            for (Future<Pair<DeploymentAndEndpointIdAndName, ActivityMetric.TimeAndMetricsByTime>> future : futures) {
                try {
                    DeploymentAndEndpointIdAndName deploymentAndEndpoint = future.get().first;
                    ActivityMetric.TimeAndMetricsByTime timeAndMetricsOrderedByTime = future.get().second;
                    // Two-level lookup: the deployment holder is created on first use, then the
                    // endpoint holder inside it, so several endpoints of one deployment share a
                    // holder.
                    ActivityMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment = timeAndMetricsByDeploymentAndEndpoint.computeIfAbsent(deploymentAndEndpoint.dssDeploymentId, ActivityMetric.TimeAndMetricsForDeployment::new);
                    ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsForDeployment.timeAndMetricsForEndpoint.computeIfAbsent(deploymentAndEndpoint.dssEndpointId, ActivityMetric.TimeAndMetricsForEndpoint::new);
                    timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime = timeAndMetricsOrderedByTime;
                } catch (InterruptedException | ExecutionException | CancellationException e) {
                    logger.warn("At least one future did not complete while retrieving metrics of databricks endpoints", e);
                }
            }

            var withTotalMetrics = ApiEndpointActivityMonitoringService.mapAverageToTotal(timeAndMetricsByDeploymentAndEndpoint);

            return withTotalMetrics;
        } finally {
            es.shutdownNow();
        }
    }


    /**
     * Same logger name as GetEndpointMonitoringMetrics, so both classes log under one category.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.databricksActivityMetricsFetchingService");
    /**
     * Aggregation period assigned to the request count metrics; dividing by it converts their
     * values into per-second rates.
     */
    private static final int SECONDS_IN_MINUTE = 60;

    /**
     * Parameter key for the pool size of each collector call, read on every call with a default of
     * 5.
     */
    public static final String DATABRICKS_ACTIVITY_METRICS_FETCHING_SERVICE_THREAD_COUNT = "dku.databricksActivityMetricsFetchingService.threadCount";
    /**
     * Parameter key for the invokeAll timeout in seconds, default 120, applied to the whole batch
     * of endpoints rather than to each one.
     */
    public static final String DATABRICKS_ACTIVITY_METRICS_FETCHING_SERVICE_SCOPE_TIMEOUT_SECONDS = "dku.databricksActivityMetricsFetchingService.scopeTimeoutSeconds";
}
