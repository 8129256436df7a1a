/*
 * Fetches per-endpoint activity metrics for a Databricks external endpoints scope, querying the
 * endpoints in parallel. getScopeActivityMetrics_NT lists the scope's endpoints, turns its
 * connection into an HTTP client, and passes both to a private fan-out that runs one
 * GetEndpointMonitoringMetrics task per endpoint on a short-lived thread pool. Results are merged
 * into one map keyed by endpoint name; endpoints with no data, with a failure or still running at
 * the timeout are left out. Security, I/O and URI failures of the whole call become the None
 * marker instead of an exception.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsByEndpoint;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsForEndpoint;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope.Databricks;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class DatabricksActivityMetricsFetchingService extends ActivityMetricsFetchingService {

    public DatabricksActivityMetricsFetchingService(TransactionService transactionService, UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO,
                                                    APIServiceDeploymentsService apiServiceDeploymentsService) {
        super(transactionService, unifiedMonitoringSettingsDAO, apiServiceDeploymentsService);
    }

    /**
     * Retrieves telemetry for all {@link MonitoredExternalApiEndpoint}s associated to an {@link UnifiedMonitoringExternalEndpointsScope}.
     */
    public TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(AuthCtx authCtx, Databricks externalEndpointsScope, int connectTimeout, int socketTimeout) throws Exception {
        // Fails fast if a transaction is attached to the calling thread.
        TransactionContext.assertNoAttachedTransaction();

        logger.infoV("Getting activity metrics from Databricks for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);
        try {
            // Retrieve each endpoint of the scope
            List<MonitoredExternalApiEndpoint> endpoints = externalEndpointsScope.listEndpoints(authCtx);
            logger.infoV("Will fetch activity metrics for %d external endpoints for scope %s using connection %s", endpoints.size(), externalEndpointsScope.name, externalEndpointsScope.connectionName);
            // The connection is resolved with the caller's auth context and cast to the Databricks
            // type; the client applies the given connect and socket timeouts to its HTTP calls.
            DatabricksModelDeploymentConnection connection = (DatabricksModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, externalEndpointsScope.connectionName);
            DatabricksHTTPClient client = connection.getClient(authCtx, connectTimeout, socketTimeout);
            return getExternalEndpointsActivityMetricsFromCloudMonitoring(client, endpoints);

        } catch (DKUSecurityException | IOException | URISyntaxException e) {
            logger.errorV(e, "Failed to fetch activity metrics from Databricks for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);
            // Returns the None subclass rather than an empty map, so a failed fetch can be told
            // apart from a scope with no data; InterruptedException and other exceptions are not
            // caught and propagate.
            return new TimeAndMetricsByEndpoint.None();
        }
    }

    /**
     * The metric names returned by Databricks, mapped to their {@link ActivityMetric.Type}.
     */
    enum DatabricksMetricTypeMap {
        /**
         * Constant names must equal the Databricks metric names exactly, because lines are looked
         * up with valueOf; names mapped to null are recognized but dropped, and names absent here
         * are skipped as unknown.
         */
        request_4xx_count_total(null),
        /**
         * Only these two names feed activity metrics: total requests, and 5xx responses as errors;
         * 4xx responses are not counted as errors.
         */
        request_count_total(ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S),
        request_5xx_count_total(ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S),
        cpu_usage_percentage(null),
        mem_usage_percentage(null),
        provisioned_concurrent_requests_total(null)
        ;
        public final ActivityMetric.Type metricType;

        DatabricksMetricTypeMap(ActivityMetric.Type metricType) {
            this.metricType = metricType;
        }
    }

    private TimeAndMetricsByEndpoint getExternalEndpointsActivityMetricsFromCloudMonitoring(DatabricksHTTPClient client, List<MonitoredExternalApiEndpoint> endpoints) throws IOException, URISyntaxException, InterruptedException {
        TimeAndMetricsByEndpoint timeAndMetricsByEndpoint = new TimeAndMetricsByEndpoint();
        // A new pool is created per call, sized by the thread count setting with a default of 5,
        // and shut down before returning.
        ExecutorService es = Executors.newFixedThreadPool(DKUApp.getParams().getIntParam("dku.databricksActivityMetricsFetchingService.threadCount", 5));
        List<GetEndpointMonitoringMetrics> tasks = new ArrayList<>(endpoints.size());
        for (MonitoredExternalApiEndpoint endpoint : endpoints) {
            tasks.add(new GetEndpointMonitoringMetrics(client, endpoint));
        }
        List<Future<TimeAndMetricsForEndpoint>> futures;
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            // invokeAll blocks until all tasks finish or the scope timeout, default 120 seconds,
            // elapses; tasks still running then are cancelled. The limit covers the whole scope,
            // not each endpoint.
            futures = es.invokeAll(
                    tasks,
                    DKUApp.getParams().getIntParam(DATABRICKS_ACTIVITY_METRICS_FETCHING_SERVICE_SCOPE_TIMEOUT_SECONDS, 120),
                    TimeUnit.SECONDS
            );
            logger.debugV("Retrieved metrics from %d databricks endpoints in %d milliseconds", endpoints.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        } catch (InterruptedException ie) {
            logger.errorV(ie, "Collection of metrics of endpoints of a Databricks scope was interrupted");
            throw ie;
        } finally {
            // Runs on success and on interruption; the pool accepts no new tasks and its threads
            // end once the work is done.
            es.shutdown();
        }
        // Futures come back in task order, and a failing or cancelled endpoint loses only its own
        // entry; e.g. three endpoints, one with an empty response and one past the timeout, give a
        // map with one entry.
        for (Future<TimeAndMetricsForEndpoint> future : futures) {
            try {
                // get throws if callable failed.
                TimeAndMetricsForEndpoint res = future.get();
                // null when the endpoint returned no metrics
                if (res != null) {
                    // Keyed by endpointId, which GetEndpointMonitoringMetrics sets to the endpoint
                    // name.
                    timeAndMetricsByEndpoint.put(res.endpointId, res);
                }
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                logger.warn("At least one future did not complete while retrieving metrics of databricks endpoints", e);
            }
        }
        return timeAndMetricsByEndpoint;
    }

    /**
     * Setting key for the pool size.
     */
    public static final String DATABRICKS_ACTIVITY_METRICS_FETCHING_SERVICE_THREAD_COUNT = "dku.databricksActivityMetricsFetchingService.threadCount";
    /**
     * Setting key for the overall time limit of one scope fetch, in seconds.
     */
    public static final String DATABRICKS_ACTIVITY_METRICS_FETCHING_SERVICE_SCOPE_TIMEOUT_SECONDS = "dku.databricksActivityMetricsFetchingService.scopeTimeoutSeconds";

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.databricksActivityMetricsFetchingService");
}
