/*
 * Fetches request-rate, error-rate, average-latency and p95-latency activity for Vertex AI
 * endpoints from Google Cloud Monitoring and reshapes it into time buckets keyed by bucket start
 * second. The two public entry points serve either the deployments on one infrastructure or an
 * external-endpoints scope. Each builds a MetricServiceClient from a connection and runs three
 * time-series queries over one shared range, merging every returned point into a single result
 * map. It then zero-fills gaps over a range aligned to the 60-second period and passes the map
 * through mapAverageToTotal. Query and connection failures are logged and turned into an empty
 * None result, and callers must hold no attached transaction.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelibgcp.com.google.cloud.monitoring.v3.MetricServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.monitoring.v3.MetricServiceClient.ListTimeSeriesPagedResponse;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.Aggregation;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.Aggregation.Reducer;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.ListTimeSeriesRequest;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.ListTimeSeriesResponse;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.Point;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.ProjectName;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.TimeInterval;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.TimeSeries;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.Duration;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.util.Timestamps;
import com.daltetra.dss.shadelibgcp.com.google.rpc.Status;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed subclass of ActivityMetricsFetchingService; getMetricsRequestRange and both
 * fillSparseActivityMetrics overloads come from that base class.
 */
@Service
public class VertexAIActivityMetricsFetchingService extends ActivityMetricsFetchingService {

    /**
     * Passed to the base class getMetricsRequestRange to compute the query window; both fetch
     * paths use the same value.
     */
    private static final int CLOUDMONITORING_DELAY_MINUTES = 3;
    /**
     * Restricts every query to Vertex AI Endpoint resources; each request appends a metric.type
     * clause after a space, which Cloud Monitoring filter syntax treats as AND.
     */
    private static final String ALL_ENDPOINTS_FILTER = "resource.type=\"aiplatform.googleapis.com/Endpoint\"";
    // One bucket every ALIGNMENT_PERIOD_SECONDS
    private static final int ALIGNMENT_PERIOD_SECONDS = 60;

    /**
     * Hands all three collaborators to the base class; this subclass keeps no state of its own
     * beyond static constants.
     */
    @Autowired
    public VertexAIActivityMetricsFetchingService(TransactionService transactionService,
                                           UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO,
                                           APIServiceDeploymentsService apiServiceDeploymentsService) {
        super(transactionService, unifiedMonitoringSettingsDAO, apiServiceDeploymentsService);
    }

    /**
     * Returns None rather than throwing when a security, I/O or URI error occurs; an overriding
     * connection name, when non-null, replaces both the connection used and the name shown in
     * logs.
     */
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getInfraActivityMetrics_NT(AuthCtx authCtx, VertexAIAPIDeploymentInfra infra, String overridingConnectionName) {
        // The method makes remote Cloud Monitoring calls, so it requires that no transaction be
        // attached to the current thread.
        TransactionContext.assertNoAttachedTransaction();
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        String displayedUsedConnection = overridingConnectionName != null ? overridingConnectionName : infra.getDisplayedConnectionName();
        logger.infoV("Getting activity metrics from Google Cloud Monitoring for infrastructure %s using connection %s", infra.id, displayedUsedConnection);

        try {
            // Deployments are listed before the client is built, so a listing failure never opens
            // a client.
            List<DeploymentAndEndpoint<VertexAIDeploymentInfo>> deployments = getDeploymentAndEndpoints(infra.id, authCtx);
            logger.infoV("Will fetch activity metrics from Google Cloud Monitoring for at least %d dss endpoints for infrastructure %s using connection %s", deployments.size(), infra.id, displayedUsedConnection);

            // Try-with-resources closes the client whether the queries succeed or throw; query
            // failures arrive as IOException and fall into the catch below.
            try (MetricServiceClient monitoringClient = getCloudMonitoringClient(authCtx, usedConnection)) {
                return getDssEndpointsActivityMetricsFromCloudMonitoring(infra.gcpProjectId, monitoringClient, deployments);
            }
        } catch (DKUSecurityException | IOException | URISyntaxException e) {
            logger.errorV(e, "Failed to fetch activity metrics from Google Cloud Monitoring for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
            return new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint.None();
        }
    }

    /**
     * Same flow as the infrastructure variant, but endpoints come from the scope and
     * CodedRuntimeException is also turned into a None result.
     */
    public ActivityMetric.TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(AuthCtx authCtx, UnifiedMonitoringExternalEndpointsScope.VertexAI externalEndpointsScope) {
        TransactionContext.assertNoAttachedTransaction();
        logger.infoV("Getting activity metrics from Google Cloud Monitoring for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);

        try {
            // The scope's own connection and project are used; there is no overriding connection
            // here.
            List<MonitoredExternalApiEndpoint> endpoints = externalEndpointsScope.listEndpoints(authCtx);
            logger.infoV("Will fetch activity metrics for at least %d external endpoints for scope %s using connection %s", endpoints.size(), externalEndpointsScope.name, externalEndpointsScope.connectionName);

            try (MetricServiceClient monitoringClient = getCloudMonitoringClient(authCtx, externalEndpointsScope.connectionName)) {
                return getExternalEndpointsActivityMetricsFromCloudMonitoring(monitoringClient, externalEndpointsScope.gcpProjectId, endpoints);
            }
        } catch (DKUSecurityException | IOException | URISyntaxException | CodedRuntimeException e) {
            logger.errorV(e, "Failed to fetch activity metrics from Google Cloud Monitoring for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);
            return new ActivityMetric.TimeAndMetricsByEndpoint.None();
        }
    }

    /**
     * Treat the sparse metrics returned by Cloud Monitoring to build an ActivityMetric easier to display.
     */
    private ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getDssEndpointsActivityMetricsFromCloudMonitoring(String gcpProjectId, MetricServiceClient monitoringClient,
            List<DeploymentAndEndpoint<VertexAIDeploymentInfo>> deploymentAndEndpoints) throws IOException {

        // Single accumulator shared by all three query loops; each loop adds different metric
        // types into the same endpoint and bucket entries, and only after all three does the gap
        // filling run.
        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint = new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint();

        /*
         * Cloud Monitoring query
         */
        Pair<Instant, Instant> queryRange = getMetricsRequestRange(CLOUDMONITORING_DELAY_MINUTES);

        // Rate metric
        ListTimeSeriesRequest rateRequest = getRateRequest(gcpProjectId, queryRange.first, queryRange.second);
        logger.infoV("Querying Google Cloud Monitoring for the requests activity metrics of dss endpoints in project %s", gcpProjectId);
        // These counters count time series, not distinct endpoints: the rate query groups by
        // response code as well, so one endpoint that returned both 200 and 500 codes adds 2 here.
        int countDssEndpoints = 0;
        int countExternalEndpoints = 0;
        // A series whose endpoint_id matches no DSS deployment throws EndpointNotFoundException,
        // which is counted as external and skipped without aborting the loop.
        for (TimeSeries series : queryWithCheck(monitoringClient, rateRequest)) {
            try {
                // Chosen per series from its response_code label, so the metric types can differ
                // from one series to the next.
                List<Type> metricTypesToFill = getRateSeriesMetricTypes(series);
                fillTimeAndMetricsByDeploymentAndEndpoint(timeAndMetricsByDeploymentAndEndpoint, series, deploymentAndEndpoints, metricTypesToFill);
                countDssEndpoints++;
            } catch (EndpointNotFoundException e) {
                // Unmatched series are logged at debug level in the rate loop but at warn level in
                // the two latency loops below.
                logger.debug(e.getMessage());
                countExternalEndpoints++;
            }
        }
        logger.infoV("Pulled rate activity metrics from Google Cloud Monitoring for %d dss endpoints. %d external endpoints were detected and skipped.",
                countDssEndpoints, countExternalEndpoints);

        // Average latency metric
        logger.infoV("Querying Google Cloud Monitoring for the average latency activity metrics of dss endpoints in project %s", gcpProjectId);
        // Same query range as the rate request, so all three metrics share one set of bucket
        // timestamps.
        ListTimeSeriesRequest avgLatencyRequest = getLatencyRequest(gcpProjectId, Reducer.REDUCE_MEAN, queryRange.first, queryRange.second);
        countDssEndpoints = 0;
        countExternalEndpoints = 0;
        // Fixed for the whole loop, unlike the rate loop where types depend on each series.
        List<Type> metricTypesToFill = Collections.singletonList(Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST);
        for (TimeSeries series : queryWithCheck(monitoringClient, avgLatencyRequest)) {
            try {
                fillTimeAndMetricsByDeploymentAndEndpoint(timeAndMetricsByDeploymentAndEndpoint, series, deploymentAndEndpoints, metricTypesToFill);
                countDssEndpoints++;
            } catch (EndpointNotFoundException e) {
                logger.warn(e.getMessage());
                countExternalEndpoints++;
            }
        }
        logger.infoV("Pulled average latency activity metrics from Google Cloud Monitoring for %d dss endpoints. %d external endpoints were detected and skipped.",
                countDssEndpoints, countExternalEndpoints);

        // P95 latency metric
        logger.infoV("Querying Google Cloud Monitoring for the p95 latency activity metrics of dss endpoints in project %s", gcpProjectId);
        ListTimeSeriesRequest p95LatencyRequest = getLatencyRequest(gcpProjectId, Reducer.REDUCE_PERCENTILE_95, queryRange.first, queryRange.second);
        countDssEndpoints = 0;
        countExternalEndpoints = 0;
        metricTypesToFill = Collections.singletonList(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);
        for (TimeSeries series : queryWithCheck(monitoringClient, p95LatencyRequest)) {
            try {
                fillTimeAndMetricsByDeploymentAndEndpoint(timeAndMetricsByDeploymentAndEndpoint, series, deploymentAndEndpoints, metricTypesToFill);
                countDssEndpoints++;
            } catch (EndpointNotFoundException e) {
                logger.warn(e.getMessage());
                countExternalEndpoints++;
            }
        }
        logger.infoV("Pulled p95 latency activity metrics from Google Cloud Monitoring for %d dss endpoints. %d external endpoints were detected and skipped.",
                countDssEndpoints, countExternalEndpoints);

        // Fill with 0 the time gaps between the first and last data point we have
        Pair<Long, Long> metricsDateRange = getMetricsRangeAlignedtoAlignmentPeriod(queryRange.first, queryRange.second);
        // Zero-fill runs after all three queries so that buckets created by any metric are kept
        // and only missing ones get zeros.
        fillSparseActivityMetrics(timeAndMetricsByDeploymentAndEndpoint, deploymentAndEndpoints, metricsDateRange.first, metricsDateRange.second);
        // The filled map goes through ApiEndpointActivityMonitoringService.mapAverageToTotal, and
        // that returned map, not the accumulator itself, is the method's result.
        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint withTotalMetrics = ApiEndpointActivityMonitoringService.mapAverageToTotal(timeAndMetricsByDeploymentAndEndpoint);
        return withTotalMetrics;
    }

    /**
     * Treat the sparse metrics returned by Cloud Monitoring to build an ActivityMetric easier to display.
     */
    private ActivityMetric.TimeAndMetricsByEndpoint getExternalEndpointsActivityMetricsFromCloudMonitoring(MetricServiceClient monitoringClient,
                                                                                                           String gcpProjectId, List<MonitoredExternalApiEndpoint> endpoints) throws IOException {

        // Keyed directly by Vertex endpoint ID, with no deployment level above it.
        ActivityMetric.TimeAndMetricsByEndpoint timeAndMetricsByEndpoint = new ActivityMetric.TimeAndMetricsByEndpoint();

        /*
         * Cloud Monitoring query
         */
        Pair<Instant, Instant> queryRange = getMetricsRequestRange(CLOUDMONITORING_DELAY_MINUTES);

        // Rate metric
        ListTimeSeriesRequest rateRequest = getRateRequest(gcpProjectId, queryRange.first, queryRange.second);
        // Series are matched by their endpoint_id label against endpointName, so a series is only
        // kept when an endpointName equals its Vertex endpoint ID; duplicate names collapse in the
        // set.
        Set<String> endpointNames = endpoints.stream().map(em -> em.endpointName).collect(Collectors.toSet());
        logger.infoV("Querying Google Cloud Monitoring for the rate activity metrics of external endpoints in project %s", gcpProjectId);
        int countExternalEndpoints = 0;
        // Unlike the DSS path, unmatched series are logged at error level and not counted at all.
        for (TimeSeries series : queryWithCheck(monitoringClient, rateRequest)) {
            try {
                List<Type> metricTypesToFill = getRateSeriesMetricTypes(series);
                fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, endpointNames, series, metricTypesToFill);
                countExternalEndpoints++;
            } catch (EndpointNotFoundException e) {
                // Only the exception message is logged; the loop continues with the next series.
                logger.error(e.getMessage());
            }
        }
        logger.infoV("Pulled rate activity metrics from Google Cloud Monitoring for %d external endpoints.", countExternalEndpoints);

        // Average latency
        logger.infoV("Querying Google Cloud Monitoring for the average latency activity metrics of external endpoints in project %s", gcpProjectId);
        ListTimeSeriesRequest avgLatencyRequest = getLatencyRequest(gcpProjectId, Reducer.REDUCE_MEAN, queryRange.first, queryRange.second);
        countExternalEndpoints = 0;
        for (TimeSeries series : queryWithCheck(monitoringClient, avgLatencyRequest)) {
            try {
                // Rebuilt for each series, with the same single type every time.
                List<Type> metricTypesToFill = Collections.singletonList(Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST);
                fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, endpointNames, series, metricTypesToFill);
                countExternalEndpoints++;
            } catch (EndpointNotFoundException e) {
                logger.error(e.getMessage());
            }
        }
        logger.infoV("Pulled average latency activity metrics from Google Cloud Monitoring for %d external endpoints.", countExternalEndpoints);

        // P95 latency metric
        ListTimeSeriesRequest p95LatencyRequest = getLatencyRequest(gcpProjectId, Reducer.REDUCE_PERCENTILE_95, queryRange.first, queryRange.second);
        logger.infoV("Querying Google Cloud Monitoring for the p95 latency activity metrics of external endpoints in project %s", gcpProjectId);
        countExternalEndpoints = 0;
        // Third pass over the same accumulator; p95 values land in the same endpoint and bucket
        // entries as the rate and average values.
        for (TimeSeries series : queryWithCheck(monitoringClient, p95LatencyRequest)) {
            try {
                List<Type> metricTypesToFill = Collections.singletonList(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);
                fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, endpointNames, series, metricTypesToFill);
                countExternalEndpoints++;
            } catch (EndpointNotFoundException e) {
                logger.error(e.getMessage());
            }
        }
        logger.infoV("Pulled p95 latency activity metrics from Google Cloud Monitoring for %d external endpoints.", countExternalEndpoints);

        // Fill with 0 the time gaps between the first and last data point we have
        Pair<Long, Long> metricsDateRange = getMetricsRangeAlignedtoAlignmentPeriod(queryRange.first, queryRange.second);
        // Gap filling uses the requested endpoint names, so endpoints with no series at all are
        // still filled with zeros over the range.
        fillSparseActivityMetrics(timeAndMetricsByEndpoint, endpointNames, metricsDateRange.first, metricsDateRange.second);
        ActivityMetric.TimeAndMetricsByEndpoint withTotalMetrics = ApiEndpointActivityMonitoringService.mapAverageToTotal(timeAndMetricsByEndpoint);
        return withTotalMetrics;
    }

    /**
     * A response_code of exactly "200" feeds only the all-requests rate; any other code, including
     * a missing label that defaults to "", feeds both all-requests and error rates. Example: in
     * one bucket a 200 series at 2.0/s and a 500 series at 0.5/s give all-requests 2.5 and errors
     * 0.5 after the summing in fillTimeAndMetricsOrderedByTime.
     */
    private List<Type> getRateSeriesMetricTypes(TimeSeries series) {
        String responseCode = series.getMetric().getLabelsOrDefault("response_code", "");
        if (responseCode.equals("200")) {
            return Collections.singletonList(Type.ALL_REQUESTS_IN_COUNT_PER_S);
        }
        return Arrays.asList(Type.ALL_REQUESTS_IN_COUNT_PER_S, Type.ERROR_REQUESTS_IN_COUNT_PER_S);
    }

    /**
     * Resolves the series to the first deployment whose vertexAIEndpointId equals the series
     * endpoint_id label, then creates the deployment and endpoint entries on demand before adding
     * the points.
     */
    private void fillTimeAndMetricsByDeploymentAndEndpoint(ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint,
                                                           TimeSeries timeSeries,
                                                           List<DeploymentAndEndpoint<VertexAIDeploymentInfo>> deploymentAndEndpoints,
                                                           List<Type> activityMetricTypes) throws EndpointNotFoundException {
        // A series without an endpoint_id label yields "", which then only matches a deployment
        // whose vertexAIEndpointId equals "".
        String vertexEndpointId = timeSeries.getResource().getLabelsOrDefault("endpoint_id", "");
        DeploymentAndEndpoint<VertexAIDeploymentInfo> deploymentAndEndpoint = deploymentAndEndpoints.stream()
                .filter(de -> vertexEndpointId.equals(de.deploymentInfo.vertexAIEndpointId))
                .findFirst()
                .orElseThrow(() -> new EndpointNotFoundException(String.format("Could not find endpoint '%s' in the dss endpoint listing", vertexEndpointId)));

        // computeIfAbsent keeps entries created by an earlier query pass, so later passes add
        // metric types to the same deployment and endpoint objects.
        ActivityMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment = timeAndMetricsByDeploymentAndEndpoint.computeIfAbsent(deploymentAndEndpoint.deploymentId,
                ActivityMetric.TimeAndMetricsForDeployment::new);
        ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsForDeployment.timeAndMetricsForEndpoint.computeIfAbsent(deploymentAndEndpoint.endpointId,
                ActivityMetric.TimeAndMetricsForEndpoint::new);

        Map<Long, ActivityMetric.TimeAndMetrics> timeAndMetricsOrderedByTime = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime;
        fillTimeAndMetricsOrderedByTime(timeAndMetricsOrderedByTime, timeSeries, activityMetricTypes, String.format("dss endpoint '%s' on deployment '%s'",
                deploymentAndEndpoint.endpointId, deploymentAndEndpoint.deploymentId));
    }

    /**
     * Resolves by set membership only and uses the endpoint ID itself as the result key.
     */
    private void fillTimeAndMetricsByEndpoint(ActivityMetric.TimeAndMetricsByEndpoint timeAndMetricsByEndpoint,
                                              Set<String> endpointNames, TimeSeries timeSeries,
                                              List<Type> activityMetricTypes) throws EndpointNotFoundException {
        String vertexEndpointId = timeSeries.getResource().getLabelsOrDefault("endpoint_id", "");

        // Rejecting unknown IDs keeps endpoints outside the scope out of the result even though
        // the query covers every endpoint in the project.
        if (!endpointNames.contains(vertexEndpointId)) {
            throw new EndpointNotFoundException(String.format("Could not find endpoint '%s' in the external endpoint listing", vertexEndpointId));
        }

        ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsByEndpoint.computeIfAbsent(vertexEndpointId,
                ActivityMetric.TimeAndMetricsForEndpoint::new);
        Map<Long, ActivityMetric.TimeAndMetrics> timeAndMetricsOrderedByTime = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime;

        fillTimeAndMetricsOrderedByTime(timeAndMetricsOrderedByTime, timeSeries, activityMetricTypes, String.format("external endpoint '%s'", vertexEndpointId));
    }

    /**
     * Lists matching time series and returns all pages as one iterable; any failure is rethrown as
     * IOException so callers need only that one checked type.
     */
    private static Iterable<TimeSeries> queryWithCheck(MetricServiceClient monitoringClient, ListTimeSeriesRequest request) throws IOException {

        try {
            ListTimeSeriesPagedResponse response = monitoringClient.listTimeSeries(request);
            // Only the first page's response is checked, and only the first execution error's
            // message is kept.
            if (!response.getPage().getResponse().getExecutionErrorsList().isEmpty()) {
                // Thrown inside the try, so the catch below wraps it again and it becomes the
                // cause of the outer IOException.
                throw new IOException(response.getPage().getResponse().getExecutionErrorsList().get(0).getMessage());
            }
            return response.iterateAll();
        } catch (Exception e) {
            throw new IOException("Error while querying Google Cloud Monitoring: ", e);
        }
    }

    /**
     * Looks up and checks the named connection for this user, then builds a client from it; the
     * caller owns the client and must close it.
     */
    private MetricServiceClient getCloudMonitoringClient(AuthCtx authCtx, String connectionName) throws IOException, DKUSecurityException, URISyntaxException {
        VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, connectionName);
        return VertexAIUtils.createMetricServiceClient_NT(authCtx, connection);
    }

    /**
     * For each requested metric type, adds every point's double value into the bucket keyed by the
     * point's interval start second, creating the bucket and a 0.0 metric when absent.
     */
    private static void fillTimeAndMetricsOrderedByTime(Map<Long, ActivityMetric.TimeAndMetrics> timeAndMetricsOrderedByTime,
                                                        TimeSeries timeSeries,
                                                        List<Type> activityMetricTypes, String endpointDesc) {

        List<Point> values = timeSeries.getPointsList();
        if (values == null) {
            logger.debugV("The Cloud Monitoring time series for %s is empty", endpointDesc);
            return;
        }

        // Types form the outer loop, so a two-type list adds the same point value twice, once
        // under each type.
        for (Type metricType : activityMetricTypes) {
            for (Point point : values) {
                // Bucket key is the start of the point's aligned interval in epoch seconds, which
                // is what lets points from different queries line up in the same bucket.
                TimeAndMetrics timeAndMetrics = timeAndMetricsOrderedByTime.computeIfAbsent(point.getInterval().getStartTime().getSeconds(), ActivityMetric.TimeAndMetrics::new);
                ActivityMetric metric = timeAndMetrics.activityMetricsByType.computeIfAbsent(metricType, (t) -> new ActivityMetric(t, 0.0));
                // Values are added, not replaced: several series hitting the same endpoint, bucket
                // and type, such as different response codes, sum together.
                metric.setValue(metric.getValue() + point.getValue().getDoubleValue());
            }
            logger.debugV("Pulled activity metric '%s' from Google Cloud Monitoring for %s", metricType, endpointDesc);
        }
    }

    /**
     * Builds a request over [start, end] that turns each response-count series into a per-second
     * rate over 60-second buckets, then sums across series sharing the same response code and
     * endpoint ID.
     */
    private ListTimeSeriesRequest getRateRequest(String projectId, Instant start, Instant end) {
        // Time interval: the time over which to get the time series
        TimeInterval interval = TimeInterval.newBuilder()
                .setEndTime(Timestamps.fromMillis(end.toEpochMilli()))
                .setStartTime(Timestamps.fromMillis(start.toEpochMilli()))
                .build();

        // Aggregates the response count per second by endpoint and response code
        Aggregation rateAggregation =
                Aggregation.newBuilder()
                        .setAlignmentPeriod(Duration.newBuilder().setSeconds(ALIGNMENT_PERIOD_SECONDS).build())
                        .setPerSeriesAligner(Aggregation.Aligner.ALIGN_RATE)
                        .addGroupByFields("metric.response_code")
                        .addGroupByFields("resource.endpoint_id")
                        .setCrossSeriesReducer(Reducer.REDUCE_SUM)
                        .build();

        // Filters for Endpoint monitoring data and the response count metric
        String filter = ALL_ENDPOINTS_FILTER + " "
                + "metric.type=\"aiplatform.googleapis.com/prediction/online/response_count\"";

        // Requests are scoped to the whole project, which is why the fill methods must filter
        // series by endpoint afterwards.
        ListTimeSeriesRequest request =
                ListTimeSeriesRequest.newBuilder()
                        .setName(ProjectName.of(projectId).toString())
                        .setInterval(interval)
                        .setFilter(filter)
                        .setAggregation(rateAggregation)
                        .build();
        return request;
    }

    /**
     * Builds a request over [start, end] for total prediction latencies, summed per 60-second
     * bucket for each series and then combined per endpoint ID with the caller's reducer, mean or
     * 95th percentile.
     */
    private ListTimeSeriesRequest getLatencyRequest(String projectId, Reducer reducer, Instant start, Instant end) {
        // Time interval: the time over which to get the time series
        TimeInterval interval = TimeInterval.newBuilder()
                .setEndTime(Timestamps.fromMillis(end.toEpochMilli()))
                .setStartTime(Timestamps.fromMillis(start.toEpochMilli()))
                .build();

        // Grouping only by endpoint ID yields one latency series per endpoint, so each series
        // feeds exactly one metric type in the callers.
        Aggregation latencyAggregation =
                Aggregation.newBuilder()
                        .setAlignmentPeriod(Duration.newBuilder().setSeconds(ALIGNMENT_PERIOD_SECONDS).build())
                        .setPerSeriesAligner(Aggregation.Aligner.ALIGN_SUM)
                        .addGroupByFields("resource.endpoint_id")
                        .setCrossSeriesReducer(reducer)
                        .build();

        // Filters for Endpoint monitoring data and taking the total request latencies
        String filter = ALL_ENDPOINTS_FILTER + " "
                + "metric.type=\"aiplatform.googleapis.com/prediction/online/prediction_latencies\" "
                + "metric.label.\"latency_type\"=\"total\"";

        ListTimeSeriesRequest request =
                ListTimeSeriesRequest.newBuilder()
                        .setName(ProjectName.of(projectId).toString())
                        .setInterval(interval)
                        .setFilter(filter)
                        .setAggregation(latencyAggregation)
                        .build();
        return request;
    }

    /**
     * Moves the start forward by the remainder so the span from first to last is a whole number of
     * alignment periods ending at the query end. Example: start 1000 s, end 1130 s gives 130 % 60
     * = 10, first = 1010, and 1130 - 1010 = 120 = two periods; sub-second parts are dropped by
     * getEpochSecond.
     */
    protected Pair<Long, Long> getMetricsRangeAlignedtoAlignmentPeriod(Instant start, Instant end) {
        long lastDataTimestampSeconds = end.getEpochSecond();
        long startIncluded = start.getEpochSecond();
        long firstDataTimestampSeconds = startIncluded + (lastDataTimestampSeconds - startIncluded) % ALIGNMENT_PERIOD_SECONDS;
        return new Pair<>(firstDataTimestampSeconds, lastDataTimestampSeconds);
    }

    /**
     * Static so the static fill and query helpers can log; static field initialization runs before
     * any instance method uses it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.vertexAIActivityMetricsFetchingService");
}
