/*
 * Pulls Vertex AI online-prediction traffic and latency from Google Cloud Monitoring and turns it
 * into per-minute activity metrics per endpoint. There are two entry points. One covers the
 * endpoints of a deployment infrastructure, keyed by deployment and endpoint. The other covers the
 * external endpoints of a monitoring scope, keyed by endpoint name. Each builds a
 * MetricServiceClient from a connection's Google credentials and proxy, then runs three queries
 * over one shared time range (response-count rate, mean latency, p95 latency), matches each
 * returned series to an endpoint by its endpoint_id label and adds its points into a map keyed by
 * point start second. Last, the range is aligned to the 60-second period and handed to the
 * superclass fill step; the caught failures give a "None" result instead of an exception.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetrics;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsByEndpoint;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsForDeployment;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsForEndpoint;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.Type;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.api.gax.core.CredentialsProvider;
import com.daltetra.dss.shadelib.com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.daltetra.dss.shadelib.com.google.cloud.monitoring.v3.MetricServiceClient;
import com.daltetra.dss.shadelib.com.google.cloud.monitoring.v3.MetricServiceSettings;
import com.daltetra.dss.shadelib.com.google.cloud.resourcemanager.v3.ProjectsSettings;
import com.daltetra.dss.shadelib.com.google.monitoring.v3.Aggregation;
import com.daltetra.dss.shadelib.com.google.monitoring.v3.ListTimeSeriesRequest;
import com.daltetra.dss.shadelib.com.google.monitoring.v3.ListTimeSeriesResponse;
import com.daltetra.dss.shadelib.com.google.monitoring.v3.Point;
import com.daltetra.dss.shadelib.com.google.monitoring.v3.ProjectName;
import com.daltetra.dss.shadelib.com.google.monitoring.v3.TimeInterval;
import com.daltetra.dss.shadelib.com.google.monitoring.v3.TimeSeries;
import com.daltetra.dss.shadelib.com.google.protobuf.Duration;
import com.daltetra.dss.shadelib.com.google.protobuf.util.Timestamps;
import com.daltetra.dss.shadelib.com.google.rpc.Status;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed singleton; it holds no mutable state of its own, so each call builds and closes
 * its own monitoring client.
 */
@Service
public class VertexAIActivityMetricsFetchingService extends ActivityMetricsFetchingService {

    // Delay before Cloud Monitoring data is expected to be available.
    private static final int CLOUDMONITORING_DELAY_MINUTES = 3;
    /**
     * Restricts every query to Vertex AI endpoint resources; the request builders append a
     * metric-type clause after a space, which the Monitoring filter language reads as AND.
     */
    private static final String ALL_ENDPOINTS_FILTER = "resource.type=\"aiplatform.googleapis.com/Endpoint\"";
    /**
     * Each returned point covers one 60-second bucket and is stored under its start second, so
     * consecutive map keys in a filled result are 60 apart.
     */
    private static final int ALIGNMENT_PERIOD_SECONDS = 60; // Should be a divider of 24*3600, the number of seconds in a day

    /**
     * Dependencies are only forwarded to the superclass, which owns the deployment listing and
     * settings lookups used by the inherited helpers.
     */
    @Autowired
    public VertexAIActivityMetricsFetchingService(
            TransactionService transactionService,
            UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO,
            APIServiceDeploymentsService apiServiceDeploymentsService
    ) {
        super(transactionService, unifiedMonitoringSettingsDAO, apiServiceDeploymentsService);
    }

    /**
     * The _NT suffix pairs with the assertion below: this must run with no transaction attached,
     * since it makes several remote calls; failures are logged and turned into an empty None
     * result rather than thrown.
     */
    public TimeAndMetricsByDeploymentAndEndpoint getInfraActivityMetrics_NT(AuthCtx authCtx, VertexAIAPIDeploymentInfra infra, String overridingConnectionName) {
        TransactionContext.assertNoAttachedTransaction();

        // When checking if we can fetch activity metrics for this infra, we first look for an overriding activity metrics connection.
        // If there is no overriding connection, we use the model deployment connection.
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        // The display name is resolved separately from usedConnection so logs show the infra's
        // displayed name, while the raw authConnection is what gets looked up for credentials.
        String displayedUsedConnection = overridingConnectionName != null ? overridingConnectionName : infra.getDisplayedConnectionName();

        logger.infoV("Getting activity metrics from Google Cloud Monitoring for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
        try {
            // The listing is taken before the client is opened; it is the only set of endpoints
            // that series can be matched to, so anything else in the project counts as external.
            List<DeploymentAndEndpoint<VertexAIDeploymentInfo>> deployments = getDeploymentAndEndpoints(infra.id, authCtx);
            logger.infoV("Will fetch activity metrics from Google Cloud Monitoring for at least %d dss endpoints for infrastructure %s using connection %s", deployments.size(), infra.id, displayedUsedConnection);
            // try-with-resources closes the client even when a query throws; the client is created
            // per call and never shared.
            try (MetricServiceClient monitoringClient = getCloudMonitoringClient(authCtx, usedConnection)) {
                return getDssEndpointsActivityMetricsFromCloudMonitoring(infra.gcpProjectId, monitoringClient, deployments);
            }
        } catch (DKUSecurityException | IOException | URISyntaxException e) {
            logger.errorV(e, "Failed to fetch activity metrics from Google Cloud Monitoring for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
            // Covers security, I/O (including wrapped Cloud Monitoring errors from queryWithCheck)
            // and URI errors; other runtime exceptions still propagate.
            return new TimeAndMetricsByDeploymentAndEndpoint.None();
        }
    }

    /**
     * Same flow as the infra variant, but the endpoints come from the scope's own listing and its
     * connection and GCP project are always used; CodedRuntimeException, which the listing or
     * connection lookup may raise, is also turned into None.
     */
    public TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(AuthCtx authCtx, UnifiedMonitoringExternalEndpointsScope.VertexAI externalEndpointsScope) {
        TransactionContext.assertNoAttachedTransaction();

        logger.infoV("Getting activity metrics from Google Cloud Monitoring for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);
        try {
            // Only endpointName of each listed endpoint is used later, compared against the
            // series' endpoint_id label.
            List<MonitoredExternalApiEndpoint> endpoints = externalEndpointsScope.listEndpoints(authCtx);
            logger.infoV("Will fetch activity metrics for at least %d external endpoints for scope %s using connection %s", endpoints.size(), externalEndpointsScope.name, externalEndpointsScope.connectionName);
            try (MetricServiceClient monitoringClient = getCloudMonitoringClient(authCtx, externalEndpointsScope.connectionName)) {
                return getExternalEndpointsActivityMetricsFromCloudMonitoring(monitoringClient, externalEndpointsScope.gcpProjectId, endpoints);
            }
        } catch (DKUSecurityException | IOException | URISyntaxException | CodedRuntimeException e) {
            logger.errorV(e, "Failed to fetch activity metrics from Google Cloud Monitoring for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);
            // An empty None result lets callers tell "could not fetch" apart from "fetched, no
            // traffic".
            return new TimeAndMetricsByEndpoint.None();
        }
    }

    /**
     * Fills one result object in three passes over the same query range; each pass adds to the
     * entries created by earlier passes, so a minute can end up with rate, average and p95 values
     * side by side. Series whose endpoint_id matches no listed deployment are counted as external
     * and skipped.
     */
    private TimeAndMetricsByDeploymentAndEndpoint getDssEndpointsActivityMetricsFromCloudMonitoring(String gcpProjectId, MetricServiceClient monitoringClient, List<DeploymentAndEndpoint<VertexAIDeploymentInfo>> deploymentAndEndpoints) throws IOException {
        // Rates activity metrics
        TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint = new TimeAndMetricsByDeploymentAndEndpoint();
        // A single range is computed once and reused by all three requests and by the final
        // alignment, so all passes share the same bucket boundaries.
        Pair<Date, Date> queryRange = getMetricsRequestDateRange(CLOUDMONITORING_DELAY_MINUTES);

        ListTimeSeriesRequest rateRequest = getRateRequest(gcpProjectId, queryRange.first, queryRange.second);

        logger.infoV("Querying Google Cloud Monitoring for the requests activity metrics of dss endpoints in project %s", gcpProjectId);

        int countDssEndpoints = 0;
        int countExternalEndpoints = 0;
        // Each series here is one (response_code, endpoint_id) group, so one endpoint may yield
        // several series whose points are summed into the same minutes.
        for (TimeSeries series: queryWithCheck(monitoringClient, rateRequest)) {
            try {
                List<Type> metricTypesToFill = getRateSeriesMetricTypes(series);
                fillTimeAndMetricsByDeploymentAndEndpoint(timeAndMetricsByDeploymentAndEndpoint, series, deploymentAndEndpoints, metricTypesToFill);
                countDssEndpoints++;
            } catch (EndpointNotFoundException e) {
                // Unmatched rate series are expected (other endpoints in the project) and logged
                // only at debug level; the latency passes below log them as warnings.
                logger.debugV(e.getMessage());
                countExternalEndpoints++;
            }
        }

        logger.infoV("Pulled rate activity metrics from Google Cloud Monitoring for %d dss endpoints. %d external endpoints were detected and skipped.", countDssEndpoints, countExternalEndpoints);

        // Average latency activity metrics
        logger.infoV("Querying Google Cloud Monitoring for the average latency activity metrics of dss endpoints in project %s", gcpProjectId);
        // One series per endpoint_id comes back, already reduced to its mean latency per minute.
        ListTimeSeriesRequest avgLatencyRequest = getLatencyRequest(gcpProjectId, Aggregation.Reducer.REDUCE_MEAN, queryRange.first, queryRange.second);
        countDssEndpoints = 0;
        countExternalEndpoints = 0;
        // Latency series carry no response code, so each pass fills exactly one metric type.
        List<Type> metricTypesToFill = Collections.singletonList(Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST);
        for (TimeSeries series: queryWithCheck(monitoringClient, avgLatencyRequest)) {
            try {
                fillTimeAndMetricsByDeploymentAndEndpoint(timeAndMetricsByDeploymentAndEndpoint, series, deploymentAndEndpoints, metricTypesToFill);
                countDssEndpoints++;
            } catch (EndpointNotFoundException e) {
                logger.warnV(e.getMessage());
                countExternalEndpoints++;
            }
        }

        logger.infoV("Pulled average latency activity metrics from Google Cloud Monitoring for %d dss endpoints. %d external endpoints were detected and skipped.", countDssEndpoints, countExternalEndpoints);

        // p95 latency activity metrics
        logger.infoV("Querying Google Cloud Monitoring for the p95 latency activity metrics of dss endpoints in project %s", gcpProjectId);
        // Same request shape as the average pass; only the cross-series reducer changes to the
        // 95th percentile.
        ListTimeSeriesRequest p95LatencyRequest = getLatencyRequest(gcpProjectId, Aggregation.Reducer.REDUCE_PERCENTILE_95, queryRange.first, queryRange.second);
        countDssEndpoints = 0;
        countExternalEndpoints = 0;
        metricTypesToFill = Collections.singletonList(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);
        for (TimeSeries series: queryWithCheck(monitoringClient, p95LatencyRequest)) {
            try {
                fillTimeAndMetricsByDeploymentAndEndpoint(timeAndMetricsByDeploymentAndEndpoint, series, deploymentAndEndpoints, metricTypesToFill);
                countDssEndpoints++;
            } catch (EndpointNotFoundException e) {
                logger.warnV(e.getMessage());
                countExternalEndpoints++;
            }
        }

        logger.infoV("Pulled p95 latency activity metrics from Google Cloud Monitoring for %d dss endpoints. %d external endpoints were detected and skipped.", countDssEndpoints, countExternalEndpoints);

        // Fill the rectangle
        // For the rectangle to be filled, we need the date range of the points that fall in the queried range.
        // This range needs to be aligned to ALIGNMENT_PERIOD_SECONDS intervals.
        Pair<Long, Long> metricsDateRange = getMetricsRangeAlignedtoAlignmentPeriod(queryRange.first, queryRange.second);

        // Given every listed deployment and endpoint, not only those that produced series, along
        // with the aligned second bounds of the queried range.
        fillSparseActivityMetrics(
                timeAndMetricsByDeploymentAndEndpoint,
                deploymentAndEndpoints,
                metricsDateRange.first,
                metricsDateRange.second
        );

        return timeAndMetricsByDeploymentAndEndpoint;
    }

    /**
     * External counterpart of the dss variant: the result is keyed only by the Vertex endpoint id,
     * and a series is kept only when that id is in the scope's endpoint names. Every other
     * endpoint in the project, including dss ones, is thrown out of the fill step and skipped.
     */
    private TimeAndMetricsByEndpoint getExternalEndpointsActivityMetricsFromCloudMonitoring(MetricServiceClient monitoringClient, String gcpProjectId, List<MonitoredExternalApiEndpoint> endpoints) throws IOException {
        // Rates activity metrics
        TimeAndMetricsByEndpoint timeAndMetricsByEndpoint = new TimeAndMetricsByEndpoint();
        Pair<Date, Date> queryRange = getMetricsRequestDateRange(CLOUDMONITORING_DELAY_MINUTES);

        ListTimeSeriesRequest rateRequest = getRateRequest(gcpProjectId, queryRange.first, queryRange.second);

        // A set gives a constant-time membership test per series; duplicate names in the listing
        // collapse into one key.
        Set<String> endpointNames = endpoints.stream().map(em -> em.endpointName).collect(Collectors.toSet());

        logger.infoV("Querying Google Cloud Monitoring for the rate activity metrics of external endpoints in project %s", gcpProjectId);

        // We are querying over all Vertex AI endpoints in the project, we need to filter out the dss predicting endpoints
        int countExternalEndpoints = 0;
        // Counts only matched series, so one endpoint with several response codes adds more than
        // one to the count.
        for (TimeSeries series: queryWithCheck(monitoringClient, rateRequest)) {
            try {
                List<Type> metricTypesToFill = getRateSeriesMetricTypes(series);
                fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, endpointNames, series, metricTypesToFill);
                countExternalEndpoints++;
            } catch (EndpointNotFoundException e) {
                // Skipped series are logged at error level here, while the dss variant logs its
                // rate mismatches at debug.
                logger.errorV(e.getMessage());
                // We ignore DSS endpoints
            }
        }

        logger.infoV("Pulled rate activity metrics from Google Cloud Monitoring for %d external endpoints.", countExternalEndpoints);

        // Average latency activity metrics
        logger.infoV("Querying Google Cloud Monitoring for the average latency activity metrics of external endpoints in project %s", gcpProjectId);
        ListTimeSeriesRequest avgLatencyRequest = getLatencyRequest(gcpProjectId, Aggregation.Reducer.REDUCE_MEAN, queryRange.first, queryRange.second);
        countExternalEndpoints = 0;
        for (TimeSeries series: queryWithCheck(monitoringClient, avgLatencyRequest)) {
            try {
                // Built per series here, unlike the dss variant which builds the list once; the
                // content is the same.
                List<Type> metricTypesToFill = Collections.singletonList(Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST);
                fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, endpointNames, series, metricTypesToFill);
                countExternalEndpoints++;
            } catch (EndpointNotFoundException e) {
                logger.errorV(e.getMessage());
                // We ignore DSS endpoints
            }
        }

        logger.infoV("Pulled average latency activity metrics from Google Cloud Monitoring for %d external endpoints.", countExternalEndpoints);

        // p95 latency activity metrics
        ListTimeSeriesRequest p95LatencyRequest = getLatencyRequest(gcpProjectId, Aggregation.Reducer.REDUCE_PERCENTILE_95, queryRange.first, queryRange.second);
        // The p95 request is built before this log line; order has no effect since nothing is sent
        // until queryWithCheck.
        logger.infoV("Querying Google Cloud Monitoring for the p95 latency activity metrics of external endpoints in project %s", gcpProjectId);
        countExternalEndpoints = 0;
        for (TimeSeries series: queryWithCheck(monitoringClient, p95LatencyRequest)) {
            try {
                List<Type> metricTypesToFill = Collections.singletonList(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);
                fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, endpointNames, series, metricTypesToFill);
                countExternalEndpoints++;
            } catch (EndpointNotFoundException e) {
                logger.errorV(e.getMessage());
                // We ignore DSS endpoints
            }
        }

        logger.infoV("Pulled p95 latency activity metrics from Google Cloud Monitoring for %d external endpoints.", countExternalEndpoints);

        // Fill the rectangle
        // For the rectangle to be filled, we need the date range of the points that fall in the queried range.
        // This range needs to be aligned to ALIGNMENT_PERIOD_SECONDS intervals.
        Pair<Long, Long> metricsDateRange = getMetricsRangeAlignedtoAlignmentPeriod(queryRange.first, queryRange.second);

        // The set of names is passed as the full key set, so endpoints with no returned series
        // still get handled by the fill step.
        fillSparseActivityMetrics(
                timeAndMetricsByEndpoint,
                endpointNames,
                metricsDateRange.first,
                metricsDateRange.second
        );

        return timeAndMetricsByEndpoint;
    }

    /**
     * Picks which metrics a rate series contributes to. A success series (response code exactly
     * "200") feeds only the total. Any other code, including a missing label read as "", feeds
     * both total and errors. Example: at one minute a "200" series at 5/s and a "500" series at
     * 1/s give a total of 6/s and errors of 1/s, because the fill step adds values.
     */
    private List<Type> getRateSeriesMetricTypes(TimeSeries series) {
        // The label is present because the rate request groups by metric.response_code.
        String responseCode = series.getMetric().getLabelsOrDefault("response_code", "");
        if (responseCode.equals("200")) {
            return Collections.singletonList(Type.ALL_REQUESTS_IN_COUNT_PER_S);
        } else { // error code, all requests are the sum of errors and success
            return Arrays.asList(ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S, ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S);
        }
    }

    /**
     * Locates the listed deployment whose Vertex endpoint id equals the series' endpoint_id label
     * and adds the series' points under deploymentId, then endpointId. Both levels are created on
     * first use, so later passes for the same endpoint merge into the same maps.
     */
    private void fillTimeAndMetricsByDeploymentAndEndpoint(
            TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint,
            TimeSeries timeSeries,
            List<DeploymentAndEndpoint<VertexAIDeploymentInfo>> deploymentAndEndpoints,
            List<Type> activityMetricTypes
    ) throws ActivityMetricsFetchingService.EndpointNotFoundException {
        // A series without the label yields "", which matches no listed deployment unless one has
        // an empty endpoint id.
        String vertexEndpointId = timeSeries.getResource().getLabelsOrDefault("endpoint_id", "");

        // Find the corresponding endpoint
        DeploymentAndEndpoint<VertexAIDeploymentInfo> deploymentAndEndpoint = deploymentAndEndpoints
                .stream()
                .filter(de -> vertexEndpointId.equals(de.deploymentInfo.vertexAIEndpointId))
                .findFirst()
                .orElseThrow(() -> new EndpointNotFoundException(String.format("Could not find endpoint '%s' in the dss endpoint listing", vertexEndpointId)));

        // If two listed deployments share one Vertex endpoint id, findFirst above means only the
        // first in list order receives the data.
        TimeAndMetricsForDeployment timeAndMetricsForDeployment = timeAndMetricsByDeploymentAndEndpoint.computeIfAbsent(
                deploymentAndEndpoint.deploymentId,
                TimeAndMetricsForDeployment::new
        );

        // Keyed by the dss endpoint id rather than the Vertex one, so results line up with the
        // deployment listing.
        TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsForDeployment.timeAndMetricsForEndpoint.computeIfAbsent(
                deploymentAndEndpoint.endpointId,
                TimeAndMetricsForEndpoint::new
        );

        Map<Long, TimeAndMetrics> timeAndMetricsOrderedByTime = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime;
        // The description string is used only in log messages.
        fillTimeAndMetricsOrderedByTime(
                timeAndMetricsOrderedByTime,
                timeSeries,
                activityMetricTypes,
                String.format("dss endpoint '%s' on deployment '%s'", deploymentAndEndpoint.endpointId, deploymentAndEndpoint.deploymentId)
        );
    }

    /**
     * Keeps a series only when its endpoint_id is among the scope's endpoint names, then adds its
     * points under that id. Throwing EndpointNotFoundException is how callers tell a skipped
     * series apart from a filled one.
     */
    private void fillTimeAndMetricsByEndpoint(
            TimeAndMetricsByEndpoint timeAndMetricsByEndpoint,
            Set<String> endpointNames,
            TimeSeries timeSeries,
            List<Type> activityMetricTypes
    ) throws ActivityMetricsFetchingService.EndpointNotFoundException {
        // A missing label becomes "", which is kept only if the scope lists an endpoint with an
        // empty name.
        String vertexEndpointId = timeSeries.getResource().getLabelsOrDefault("endpoint_id", "");

        // Find the corresponding external endpoint
        if (!endpointNames.contains(vertexEndpointId)) throw new EndpointNotFoundException(String.format("Could not find endpoint '%s' in the external endpoint listing", vertexEndpointId));

        // Created on first match; later passes for the same id reuse the entry.
        TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsByEndpoint.computeIfAbsent(
                vertexEndpointId,
                TimeAndMetricsForEndpoint::new
        );

        Map<Long, TimeAndMetrics> timeAndMetricsOrderedByTime = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime;
        fillTimeAndMetricsOrderedByTime(
                timeAndMetricsOrderedByTime,
                timeSeries,
                activityMetricTypes,
                String.format("external endpoint '%s'", vertexEndpointId)
        );
    }

    /**
     * Sends the request and turns partial-execution errors reported in the response page, as well
     * as any exception from the call, into an IOException. The outer catch also rewraps the
     * IOException thrown for execution errors, so callers always see the same message prefix.
     */
    private static Iterable<TimeSeries> queryWithCheck(final MetricServiceClient monitoringClient, final ListTimeSeriesRequest request) throws IOException {
        try {
            // The call fetches the first page; the returned paged response can fetch more as it is
            // iterated.
            MetricServiceClient.ListTimeSeriesPagedResponse response = monitoringClient.listTimeSeries(request);

            // Only the first reported execution error's message is carried into the exception.
            if (!response.getPage().getResponse().getExecutionErrorsList().isEmpty()) {
                throw new IOException(response.getPage().getResponse().getExecutionErrorsList().get(0).getMessage());
            }

            // iterateAll is lazy: later pages are requested while the caller loops, after this
            // method has returned.
            return response.iterateAll();
        } catch (Exception e) {
            throw new IOException("Error while querying Google Cloud Monitoring: ", e);
        }
    }

    /**
     * Builds a monitoring client authenticated with the named connection's Google credentials and
     * routed through that connection's proxy settings. The caller owns the returned client and
     * must close it, as both public methods do with try-with-resources.
     */
    private MetricServiceClient getCloudMonitoringClient(AuthCtx authCtx, String connectionName) throws IOException, DKUSecurityException, URISyntaxException {
        // The lookup also checks the caller's rights on the connection; the cast assumes a Vertex
        // AI model-deployment connection.
        VertexAIModelDeploymentConnection connection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, connectionName);
        // Credentials are fetched once and wrapped in a fixed provider, so the client keeps using
        // them for its lifetime.
        CredentialsProvider credentials = VertexAIUtils.createFixedCredentialsProvider(VertexAIUtils.getGoogleCredentials_NT(authCtx, connection));
        InstantiatingGrpcChannelProvider.Builder channelProviderBuilder = ProjectsSettings.defaultGrpcTransportProviderBuilder();
        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
        // The proxy has to be applied to the channel builder before build() below, since the built
        // channel provider is what the settings carry.
        ProxyUtils.applyProxySettings(proxySettings, channelProviderBuilder);
        MetricServiceSettings settings = MetricServiceSettings
                .newBuilder()
                .setCredentialsProvider(credentials)
                .setTransportChannelProvider(channelProviderBuilder.build())
                .build();
        return MetricServiceClient.create(settings);
    }

    /**
     * Adds every point of the series into the time-keyed map once per requested metric type.
     * Entries are created at 0 on first use and then summed into, which is how several
     * response-code series merge into one per-minute total. Example: types [ALL, ERROR] and points
     * at t=60 (1.0) and t=120 (2.0) give ALL 1.0 and ERROR 1.0 at 60, ALL 2.0 and ERROR 2.0 at
     * 120.
     */
    private static void fillTimeAndMetricsOrderedByTime(Map<Long, TimeAndMetrics> timeAndMetricsOrderedByTime, TimeSeries timeSeries, List<Type> activityMetricTypes, String endpointDesc) {
        List<Point> values = timeSeries.getPointsList();
        if (values == null) {
            logger.debugV("The Cloud Monitoring time series for %s is empty", endpointDesc);
            return;
        }

        for (ActivityMetric.Type metricType: activityMetricTypes) {
            for (Point point: values) {
                // The key is the point's interval start in epoch seconds; the nanosecond part is
                // dropped, which is harmless since alignment puts starts on whole seconds.
                TimeAndMetrics timeAndMetrics = timeAndMetricsOrderedByTime.computeIfAbsent(
                        point.getInterval().getStartTime().getSeconds(),
                        TimeAndMetrics::new
                );

                ActivityMetric metric = timeAndMetrics.activityMetricsByType.computeIfAbsent(
                        metricType,
                        t -> new ActivityMetric(t, 0D)
                );

                // Values are read as doubles, which matches the ALIGN_RATE and ALIGN_SUM results
                // these requests ask for.
                metric.value += point.getValue().getDoubleValue();
            }

            logger.debugV("Pulled activity metric '%s' from Google Cloud Monitoring for %s", metricType, endpointDesc);
        }
    }

    /**
     * Builds a request for the per-second response rate of every Vertex endpoint in the project,
     * in 60-second buckets. Each series is turned into a rate, then series are summed across
     * everything except response code and endpoint id, so one series comes back per (response
     * code, endpoint) pair.
     */
    private ListTimeSeriesRequest getRateRequest(String projectId, Date start, Date end) {
        TimeInterval interval = TimeInterval.newBuilder()
                .setEndTime(Timestamps.fromDate(end))
                .setStartTime(Timestamps.fromDate(start))
                .build();

        // Grouping by response_code is what lets getRateSeriesMetricTypes split success from error
        // traffic.
        Aggregation rateAggregation = Aggregation.newBuilder()
                .setAlignmentPeriod(Duration.newBuilder().setSeconds(ALIGNMENT_PERIOD_SECONDS).build())
                .setPerSeriesAligner(Aggregation.Aligner.ALIGN_RATE)
                .addGroupByFields("metric.response_code")
                .addGroupByFields("resource.endpoint_id")
                .setCrossSeriesReducer(Aggregation.Reducer.REDUCE_SUM)
                .build();

        // Joins the resource filter and metric filter with a space, which the filter language
        // treats as AND.
        String filter = String.format(
                "%s %s",
                ALL_ENDPOINTS_FILTER,
                "metric.type=\"aiplatform.googleapis.com/prediction/online/response_count\""
        );

        // The request name is the projects/<id> form built by ProjectName.
        return ListTimeSeriesRequest.newBuilder()
                .setName(ProjectName.of(projectId).toString())
                .setInterval(interval)
                .setFilter(filter)
                .setAggregation(rateAggregation)
                .build();
    }

    /**
     * Builds a request for total prediction latency per endpoint, in 60-second buckets. Each
     * series is summed per bucket, then all series of one endpoint are combined with the given
     * reducer, so the same builder serves both the mean and the p95 pass.
     */
    private ListTimeSeriesRequest getLatencyRequest(String projectId, Aggregation.Reducer aggregationReducer, Date start, Date end) {
        TimeInterval interval = TimeInterval.newBuilder()
                .setEndTime(Timestamps.fromDate(end))
                .setStartTime(Timestamps.fromDate(start))
                .build();

        // Grouping only by endpoint id gives one series per endpoint, so each latency series maps
        // to one endpoint and fills a single metric type.
        Aggregation latencyAggregation = Aggregation.newBuilder()
                .setAlignmentPeriod(Duration.newBuilder().setSeconds(ALIGNMENT_PERIOD_SECONDS).build())
                .setPerSeriesAligner(Aggregation.Aligner.ALIGN_SUM)
                .addGroupByFields("resource.endpoint_id")
                .setCrossSeriesReducer(aggregationReducer)
                .build();

        // Three clauses joined by spaces are all ANDed by Cloud Monitoring.
        String filter = String.format(
                "%s %s %s",
                ALL_ENDPOINTS_FILTER,
                "metric.type=\"aiplatform.googleapis.com/prediction/online/prediction_latencies\"",
                // Label 'latency_type' gives a different latency between 'overhead', 'queue' and 'total'.
                // We are only interested in total latency.
                "metric.label.\"latency_type\"=\"total\""
        );

        // Same name and interval as the rate request, so latency points fall on the same bucket
        // starts as the rate points.
        return ListTimeSeriesRequest.newBuilder()
                .setName(ProjectName.of(projectId).toString())
                .setInterval(interval)
                .setFilter(filter)
                .setAggregation(latencyAggregation)
                .build();
    }

    /**
     *  Returns the range of metrics bounded by the query's start and end dates, aligned to {@link #ALIGNMENT_PERIOD_SECONDS}
     *  Precondition: {@link #ALIGNMENT_PERIOD_SECONDS} must be a divisor of the number of seconds in a day.
     */
    protected Pair<Long, Long> getMetricsRangeAlignedtoAlignmentPeriod(Date start, Date end) {
        // Get the last timestamp in seconds. The last timestamp will be the last start time of a rate point retrieved.
        // It's included in the interval if endTime=lastTimestamp+1
        long lastDataTimestampSeconds = end.getTime() / 1000;

        // Since alignment period must be a divider of the number of seconds in a day (the most important period as we want daily values), all aligned times will also align with midnight.
        // Thus, getting the first multiple of alignmentPeriodSeconds after start (including start), consists in getting the start date, and computing the next multiple of alignmentPeriodSeconds.
        long startIncluded = start.getTime() / 1000;
        // Takes the first second at or after start whose distance to the end is a whole number of
        // periods. Example: start 1000 s, end 1130 s: (1130 - 1000) % 60 = 10, so the first second
        // is 1010 and 1130 - 1010 = 120 is two full periods. A start equal to end gives 0 and an
        // empty-width range.
        long remaining = (lastDataTimestampSeconds - startIncluded) % ALIGNMENT_PERIOD_SECONDS;
        // The shift is less than one period, so the result never passes the end as long as start
        // is not after end.
        long firstDataTimestampSeconds = startIncluded + remaining;

        // Both bounds are epoch seconds, matching the keys used in the time-ordered maps.
        return new Pair<>(firstDataTimestampSeconds, lastDataTimestampSeconds);
    }

    /**
     * Static so the static helpers (queryWithCheck, fillTimeAndMetricsOrderedByTime) can log as
     * well; the trailing position has no effect on initialisation order for its uses here.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.vertexAIActivityMetricsFetchingService");

}
