/*
 * Pulls per-minute request-rate and latency series for Azure ML online endpoints from Azure
 * Monitor and reshapes them into activity-metric maps keyed by epoch-second timestamps. Both
 * public entry points follow one path: resolve the connection, credentials and proxy, list the
 * workspace's online endpoints and group them by Azure location, then query three metrics per
 * location through a single AzureMonitorHttpClient, merging each result into one accumulating map.
 * The infrastructure path keeps only endpoints matching known deployments, nested by deployment
 * and endpoint id; the scope path keys every listed endpoint by its Azure name. On a caught
 * failure, each returns a None result.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deploymentinfo.AzureMLDeploymentInfo;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.connections.AzureMLConnection;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMonitor.Metric;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMonitor.MetricValue;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMonitor.TimeSeriesElement;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.externalinfras.azureml.http.AzureMonitorHttpClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AzureMLActivityMetricsFetchingService extends ActivityMetricsFetchingService {

    // delay gives a better chance that stats from Azure Monitor are up-to-date
    private static final int AZUREMONITOR_DELAY_MINUTES = 3;

    /**
     * ISO-8601 duration of one minute; sent to Azure Monitor as the bucket size and parsed with
     * Duration to align the time range, so both uses must stay in step.
     */
    private static final String QUERY_INTERVAL = "PT1M";

    /**
     * The three metric names are sent to Azure Monitor and matched again in fillTimeAndMetrics,
     * which rejects any name outside this set.
     */
    private static final String REQUESTS_METRIC_NAME = "RequestsPerMinute";
    private static final String AVG_LATENCY_METRIC_NAME = "RequestLatency";
    private static final String P95_LATENCY_METRIC_NAME = "RequestLatency_P95";

    @Autowired
    public AzureMLActivityMetricsFetchingService(
            TransactionService transactionService,
            UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO,
            APIServiceDeploymentsService apiServiceDeploymentsService) {
        super(transactionService, unifiedMonitoringSettingsDAO, apiServiceDeploymentsService);
    }

    /**
     * Must be called without an attached transaction. The override connection, when non-null,
     * replaces both the infra's auth connection and its displayed name. Returns a None result if a
     * security, IO, authentication or URI error is caught.
     */
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getInfraActivityMetrics_NT(
            AuthCtx authCtx,
            AzureMLAPIDeploymentInfra infra,
            int connectTimeout,
            int socketTimeout,
            String overridingConnectionName) {
        TransactionContext.assertNoAttachedTransaction();
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        String displayedUsedConnection = overridingConnectionName != null ? overridingConnectionName : infra.getDisplayedConnectionName();

        logger.infoV("Getting activity metrics from Azure Monitor for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
        try {
            // Deployments are read first; only those whose Azure endpoint name also appears in the
            // workspace listing survive the grouping below.
            List<DeploymentAndEndpoint<AzureMLDeploymentInfo>> deployments = getDeploymentAndEndpoints(infra.id, authCtx);
            logger.infoV("Will fetch activity metrics from Azure Monitor for %d dss endpoints for infrastructure %s using connection %s", deployments.size(), infra.id, displayedUsedConnection);

            AzureMLConnection azureMLConnection = (AzureMLConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, usedConnection);
            TokenCredential credentials = AzureMLUtils.getAzureMLCredentials_NT(authCtx, azureMLConnection);
            ProxySettings proxySettings = ExternalInfrasUtils.getProxy(azureMLConnection);

            // Needs the same connection as the credentials above, since the endpoint listing and
            // the metric queries must see the same workspace.
            Map<String, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>>> deploymentAndEndpoints = getDeploymentAndEndpointsByLocation(authCtx, usedConnection, deployments, infra, connectTimeout, socketTimeout); //group by Az location
            // The monitor client is closed by try-with-resources whether the queries return or
            // throw.
            try (AzureMonitorHttpClient azureMonitoringClient = new AzureMonitorHttpClient(proxySettings, credentials, connectTimeout, socketTimeout)) {
                return getDssActivityMetricsFromAzureMonitor(azureMonitoringClient, deploymentAndEndpoints, infra);
            }
        } catch (DKUSecurityException | IOException | AzureMLUtils.AzureAuthenticationException | URISyntaxException e) {
            logger.errorV(e, "Failed to fetch activity metrics from Azure Monitor for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
        }

        // Reached only when an exception was caught above, because every normal path returns
        // inside the try.
        return new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint.None();
    }


    /**
     * Same pipeline as the infrastructure variant, but driven by the scope's own connection,
     * subscription, resource group and workspace. It catches every Exception, so any runtime
     * failure also ends in a None result rather than propagating.
     */
    public ActivityMetric.TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(
            AuthCtx authCtx,
            UnifiedMonitoringExternalEndpointsScope.AzureML externalEndpointsScope,
            int connectTimeout,
            int socketTimeout) {
        TransactionContext.assertNoAttachedTransaction();
        logger.infoV(
                "Getting activity metrics from Azure Monitor for scope %s using connection %s",
                externalEndpointsScope.name,
                externalEndpointsScope.connectionName);
        try {
            AzureMLConnection azureMLConnection = (AzureMLConnection) ExternalInfrasUtils.getAndCheckConnection(
                    authCtx,
                    externalEndpointsScope.connectionName);
            TokenCredential credentials = AzureMLUtils.getAzureMLCredentials_NT(authCtx, azureMLConnection);
            ProxySettings proxySettings = ExternalInfrasUtils.getProxy(azureMLConnection);

            Map<String, List<String>> endpointsByLocation = getAzEndpointNamesByLocation(authCtx, externalEndpointsScope, connectTimeout, socketTimeout);
            // Counts endpoint names across all locations; the log says "at least" because this is
            // the listed set, not the set Azure Monitor will return data for.
            int numEndpoints = endpointsByLocation.values().stream().mapToInt(List::size).sum();
            logger.infoV(
                    "Will fetch activity metrics from Azure Monitor for at least %d external endpoints for scope %s using connection %s",
                    numEndpoints,
                    externalEndpointsScope.name,
                    externalEndpointsScope.connectionName);

            try (AzureMonitorHttpClient azureMonitoringClient = new AzureMonitorHttpClient(proxySettings, credentials, connectTimeout, socketTimeout)) {
                return getExternalActivityMetricsFromAzureMonitor(azureMonitoringClient, endpointsByLocation, externalEndpointsScope);
            }
        } catch (Exception e) {
            logger.errorV(
                    e,
                    "Failed to fetch activity metrics from Azure Monitor for scope %s using connection %s",
                    externalEndpointsScope.name,
                    externalEndpointsScope.connectionName);
        }

        return new ActivityMetric.TimeAndMetricsByEndpoint.None();
    }


    //Get deployed endpoints grouped by Location
    private Map<String, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>>> getDeploymentAndEndpointsByLocation(
            AuthCtx authCtx,
            String authConnection,
            List<DeploymentAndEndpoint<AzureMLDeploymentInfo>> deploymentAndEndpoints,
            AzureMLAPIDeploymentInfra infra,
            int connectTimeout,
            int socketTimeout) throws IOException, AzureMLUtils.AzureAuthenticationException, DKUSecurityException {
        // Indexes deployments by Azure endpoint name; Collectors.toMap throws
        // IllegalStateException if two deployments share a name, and that exception is outside the
        // caller's catch list.
        Map<String, DeploymentAndEndpoint<AzureMLDeploymentInfo>> deploymentAndEndpointsByAzEndpointName = deploymentAndEndpoints
                .stream().collect(Collectors.toMap(de -> de.deploymentInfo.azOnlineEndpointName, de -> de));

        Map<String, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>>> deploymentAndEndpointsByLocation = new HashMap<>();

        // Lists the infra's workspace endpoints with a short-lived client closed before returning.
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, authConnection, connectTimeout, socketTimeout)) {
            List<AzureMLOnlineEndpoint> azEndpoints = azureMLClient.listOnlineEndpoints_NT(infra.azWorkspace, infra.azResourceGroup, infra.azSubscription);

            for (AzureMLOnlineEndpoint azEndpoint : azEndpoints) {
                // Azure endpoints with no matching deployment yield null and are dropped;
                // deployments whose endpoint is absent from the listing never enter the result.
                DeploymentAndEndpoint<AzureMLDeploymentInfo> deploymentAndEndpoint = deploymentAndEndpointsByAzEndpointName.getOrDefault(azEndpoint.name, null);
                if (deploymentAndEndpoint != null) {
                    // Groups by the location Azure reports, because metric queries below are
                    // issued once per location.
                    deploymentAndEndpointsByLocation.computeIfAbsent(azEndpoint.location, l -> new ArrayList<>()).add(deploymentAndEndpoint);
                }
            }
        }

        return deploymentAndEndpointsByLocation;
    }

    private Map<String, List<String>> getAzEndpointNamesByLocation(
            AuthCtx authCtx,
            UnifiedMonitoringExternalEndpointsScope.AzureML externalEndpointsScope,
            int connectTimeout,
            int socketTimeout) throws IOException, AzureMLUtils.AzureAuthenticationException, DKUSecurityException {
        String subscription = externalEndpointsScope.azSubscription;
        String resourceGroup = externalEndpointsScope.azResourceGroup;
        String workspace = externalEndpointsScope.azWorkspace;
        Map<String, List<String>> endpointsByLocation = new HashMap<>();

        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(
                authCtx,
                externalEndpointsScope.connectionName,
                connectTimeout,
                socketTimeout)) {
            List<AzureMLOnlineEndpoint> azEndpoints = azureMLClient.listOnlineEndpoints_NT(workspace, resourceGroup, subscription);

            for (AzureMLOnlineEndpoint azEndpoint : azEndpoints) {
                // Every listed endpoint is kept, so an endpoint name can appear only under its
                // reported location.
                endpointsByLocation.computeIfAbsent(azEndpoint.location, l -> new ArrayList<>()).add(azEndpoint.name);
            }
        }

        return endpointsByLocation;
    }

    /**
     * Issues three Azure Monitor queries per location, each filtered to that location's
     * deployments, merging them all into one result object. Request and latency types land under
     * separate metric types, so the order of the three queries does not change the output.
     */
    private ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getDssActivityMetricsFromAzureMonitor(
            AzureMonitorHttpClient azureClient,
            Map<String, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>>> deploymentAndEndpointsByLocation,
            AzureMLAPIDeploymentInfra infra
    ) throws IOException, URISyntaxException {
        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint = new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint();

        // Computed once so every location and metric shares the same window, and so the aligned
        // range passed to the sparse fill matches what was queried.
        Pair<Date, Date> queryRange = getMetricsRequestDateRange(AZUREMONITOR_DELAY_MINUTES);
        for (Map.Entry<String, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>>> entry : deploymentAndEndpointsByLocation.entrySet()) {
            List<DeploymentAndEndpoint<AzureMLDeploymentInfo>> deploymentAndEndpoints = entry.getValue();
            String location = entry.getKey();
            // Builds the full Azure resource id for each endpoint from the infra's subscription,
            // resource group and workspace; the metric query takes these ids rather than bare
            // names.
            List<String> endpointResourceIds = deploymentAndEndpoints.stream().map(
                    de -> String.format(
                            "/subscriptions/%s/resourceGroups/%s/providers/Microsoft.MachineLearningServices/workspaces/%s/onlineEndpoints/%s",
                            infra.azSubscription,
                            infra.azResourceGroup,
                            infra.azWorkspace,
                            de.deploymentInfo.azOnlineEndpointName)
            ).collect(Collectors.toList());

            Map<String, Metric> requests = getRequests(azureClient, location, infra.azSubscription, endpointResourceIds, queryRange);
            fillTimeAndMetricsByDeploymentAndEndpoints(timeAndMetricsByDeploymentAndEndpoint, requests, deploymentAndEndpoints);

            Map<String, Metric> avgLatencies = getLatencies(azureClient, location, infra.azSubscription, endpointResourceIds, AVG_LATENCY_METRIC_NAME, queryRange);
            fillTimeAndMetricsByDeploymentAndEndpoints(timeAndMetricsByDeploymentAndEndpoint, avgLatencies, deploymentAndEndpoints);

            Map<String, Metric> p95Latencies = getLatencies(azureClient, location, infra.azSubscription, endpointResourceIds, P95_LATENCY_METRIC_NAME, queryRange);
            fillTimeAndMetricsByDeploymentAndEndpoints(timeAndMetricsByDeploymentAndEndpoint, p95Latencies, deploymentAndEndpoints);
        }

        // Turns the query window into minute-aligned epoch seconds; see
        // getMetricsRangeAlignedToQueryInterval for a worked example.
        Pair<Long, Long> metricsDateRange = getMetricsRangeAlignedToQueryInterval(queryRange.first, queryRange.second);
        // Flattens the per-location lists back into one list, so fillSparseActivityMetrics sees
        // every grouped deployment.
        List<DeploymentAndEndpoint<AzureMLDeploymentInfo>> deploymentAndEndpoints = deploymentAndEndpointsByLocation.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        fillSparseActivityMetrics(timeAndMetricsByDeploymentAndEndpoint, deploymentAndEndpoints, metricsDateRange.first, metricsDateRange.second);

        return timeAndMetricsByDeploymentAndEndpoint;
    }


    /**
     * Mirrors the DSS variant, but results are keyed directly by Azure endpoint name, with no
     * deployment lookup.
     */
    private ActivityMetric.TimeAndMetricsByEndpoint getExternalActivityMetricsFromAzureMonitor(
            AzureMonitorHttpClient azureClient,
            Map<String, List<String>> endpointsByLocation,
            UnifiedMonitoringExternalEndpointsScope.AzureML externalEndpointsScope
    ) throws IOException, URISyntaxException {
        ActivityMetric.TimeAndMetricsByEndpoint timeAndMetricsByEndpoint = new ActivityMetric.TimeAndMetricsByEndpoint();

        Pair<Date, Date> queryRange = getMetricsRequestDateRange(AZUREMONITOR_DELAY_MINUTES);
        for (Map.Entry<String, List<String>> entry : endpointsByLocation.entrySet()) {
            List<String> endpoints = entry.getValue();
            String location = entry.getKey();
            List<String> endpointResourceIds = endpoints.stream().map(
                    e -> String.format(
                            "/subscriptions/%s/resourceGroups/%s/providers/Microsoft.MachineLearningServices/workspaces/%s/onlineEndpoints/%s",
                            externalEndpointsScope.azSubscription,
                            externalEndpointsScope.azResourceGroup,
                            externalEndpointsScope.azWorkspace,
                            e)
            ).collect(Collectors.toList());

            Map<String, Metric> requests = getRequests(
                    azureClient,
                    location,
                    externalEndpointsScope.azSubscription,
                    endpointResourceIds,
                    queryRange);
            fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, requests);

            Map<String, Metric> avgLatencies = getLatencies(
                    azureClient,
                    location,
                    externalEndpointsScope.azSubscription,
                    endpointResourceIds,
                    AVG_LATENCY_METRIC_NAME,
                    queryRange);
            fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, avgLatencies);

            Map<String, Metric> p95Latencies = getLatencies(
                    azureClient,
                    location,
                    externalEndpointsScope.azSubscription,
                    endpointResourceIds,
                    P95_LATENCY_METRIC_NAME,
                    queryRange);
            fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, p95Latencies);
        }

        Pair<Long, Long> metricsDateRange = getMetricsRangeAlignedToQueryInterval(queryRange.first, queryRange.second);
        List<String> endpointNames = endpointsByLocation.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        fillSparseActivityMetrics(timeAndMetricsByEndpoint, endpointNames, metricsDateRange.first, metricsDateRange.second);

        return timeAndMetricsByEndpoint;
    }

    private static Map<String, Metric> getRequests(
            AzureMonitorHttpClient azureClient,
            String location,
            String subscription,
            List<String> endpointResourceIds,
            Pair<Date, Date> queryRange) throws IOException, URISyntaxException {
        // The wildcard on statusCodeClass makes Azure Monitor split the series by status code
        // class, so each time series carries a statuscodeclass metadata value read in
        // fillTimeAndMetrics.
        String filter = "statusCodeClass eq '*'";

        logger.info("Querying Azure Monitor for requests activity metrics");
        // Asks for the per-minute average of RequestsPerMinute over the shared window, at
        // one-minute granularity.
        return azureClient.getEndpointMetrics_NT(location, subscription, endpointResourceIds, queryRange.first.toInstant(),
                queryRange.second.toInstant(), QUERY_INTERVAL, REQUESTS_METRIC_NAME, "average", filter);
    }

    private static Map<String, Metric> getLatencies(
            AzureMonitorHttpClient azureClient,
            String location,
            String subscription,
            List<String> endpointResourceIds,
            String metricName,
            Pair<Date, Date> queryRange) throws IOException, URISyntaxException {
        // Latencies are queried unsplit, so each endpoint yields series without status-class
        // metadata.
        String filter = "";

        logger.infoV("Querying Azure Monitor for %s activity metrics.", metricName);
        return azureClient.getEndpointMetrics_NT(location, subscription, endpointResourceIds, queryRange.first.toInstant(),
                queryRange.second.toInstant(), QUERY_INTERVAL, metricName, "average", filter);
    }

    /**
     * Keys of the metric map are compared with each deployment's Azure endpoint name, so a key is
     * treated as an endpoint name. Each key is found by a linear scan of the location's list, and
     * only the first matching deployment is filled; unmatched keys are skipped and not counted.
     */
    private static void fillTimeAndMetricsByDeploymentAndEndpoints(
            ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint,
            Map<String, Metric> metricByEndpoint,
            List<DeploymentAndEndpoint<AzureMLDeploymentInfo>> deploymentAndEndpoints
    ) throws IOException {
        int countDssEndpoints = 0;
        for (Map.Entry<String, Metric> entry : metricByEndpoint.entrySet()) {
            String endpointName = entry.getKey();
            Metric metric = entry.getValue();
            DeploymentAndEndpoint<AzureMLDeploymentInfo> deploymentAndEndpoint = deploymentAndEndpoints.stream()
                    .filter(de -> de.deploymentInfo.azOnlineEndpointName.equals(endpointName)).findFirst().orElse(null);
            if (deploymentAndEndpoint != null) {
                countDssEndpoints++;
                // Creates the per-deployment and per-endpoint containers on first sight, so later
                // metrics for the same endpoint add to the same time map.
                ActivityMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment = timeAndMetricsByDeploymentAndEndpoint.computeIfAbsent(
                        deploymentAndEndpoint.deploymentId,
                        ActivityMetric.TimeAndMetricsForDeployment::new);
                ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsForDeployment.timeAndMetricsForEndpoint.computeIfAbsent(
                        deploymentAndEndpoint.endpointId,
                        ActivityMetric.TimeAndMetricsForEndpoint::new);
                Map<Long, ActivityMetric.TimeAndMetrics> timeAndMetricsOrderedByTime = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime;
                fillTimeAndMetrics(timeAndMetricsOrderedByTime, metric);
                logger.debugV(
                        "Pulled activity metric '%s' from Azure Monitor for endpoint %s on deployment %s",
                        metric.name.value,
                        deploymentAndEndpoint.endpointId,
                        deploymentAndEndpoint.deploymentId);
            }
        }
        logger.infoV(
                "Pulled activity metric from Azure Monitor for %d dss endpoints",
                countDssEndpoints);
    }

    /**
     * Every entry is accepted and counted, since external scopes have no deployment to match
     * against.
     */
    private static void fillTimeAndMetricsByEndpoint(
            ActivityMetric.TimeAndMetricsByEndpoint timeAndMetricsByEndpoint,
            Map<String, Metric> metricByEndpoint
    ) throws IOException {
        int countExternalEndpoints = 0;
        for (Map.Entry<String, Metric> entry : metricByEndpoint.entrySet()) {
            String endpointName = entry.getKey();
            Metric metric = entry.getValue();

            countExternalEndpoints++;
            ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsByEndpoint.computeIfAbsent(
                    endpointName,
                    ActivityMetric.TimeAndMetricsForEndpoint::new);
            Map<Long, ActivityMetric.TimeAndMetrics> timeAndMetricsOrderedByTime = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime;
            fillTimeAndMetrics(timeAndMetricsOrderedByTime, metric);
            logger.debugV(
                    "Pulled activity metric '%s' from Azure Monitor for endpoint %s",
                    metric.name.value,
                    endpointName);
        }
        logger.infoV(
                "Pulled activity metric from Azure Monitor for %s external endpoints",
                countExternalEndpoints);
    }

    /**
     * Maps each returned time series to one or more activity types, then adds each point's average
     * into the bucket for its timestamp. Throws IOException when a request series lacks
     * status-class metadata, and IllegalArgumentException for a metric name outside the three
     * constants.
     */
    private static void fillTimeAndMetrics(
            Map<Long, ActivityMetric.TimeAndMetrics> timeAndMetricsOrderedByTime,
            Metric metric) throws IllegalArgumentException, IOException {
        for (TimeSeriesElement timeSerie : metric.timeseries) {
            List<ActivityMetric.Type> metricTypesToAddTo;
            switch (metric.name.value) {
                case REQUESTS_METRIC_NAME:
                    // Request series must carry a statuscodeclass metadata entry, which the
                    // wildcard filter in getRequests produces.
                    String statusCodeClass = timeSerie.metadatavalues.stream()
                            .filter(m -> "statuscodeclass".equals(m.name.value)).findFirst()
                            .orElseThrow(() -> new IOException("Error while querying Azure Monitor, no 2xx metric found")).value;
                    // A 2xx series counts only toward all requests, while any other class counts
                    // toward both all and error requests. For example, 120 for 2xx and 30 for 5xx
                    // in one minute give all = 2 + 0.5 = 2.5 per second and error = 0.5.
                    metricTypesToAddTo = statusCodeClass.equals("2xx") ?
                            Collections.singletonList(ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S) :
                            Arrays.asList(ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S, ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S);
                    break;
                case P95_LATENCY_METRIC_NAME:
                    metricTypesToAddTo = Collections.singletonList(ActivityMetric.Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);
                    break;
                case AVG_LATENCY_METRIC_NAME:
                    metricTypesToAddTo = Collections.singletonList(ActivityMetric.Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST);

                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unknown metric name: %s", metric.name.value));
            }
            for (MetricValue data : timeSerie.data) {
                // Instant.parse needs an ISO-8601 instant; the epoch seconds become the bucket
                // key, so series for different metrics with the same timestamp share one
                // TimeAndMetrics entry.
                long timestampSeconds = Instant.parse(data.timeStamp).getEpochSecond();
                double value = data.average;
                // The bucket is created even when every value below is skipped, so a timestamp can
                // exist with no metrics under it.
                ActivityMetric.TimeAndMetrics metrics = timeAndMetricsOrderedByTime.computeIfAbsent(timestampSeconds, ActivityMetric.TimeAndMetrics::new);
                for (ActivityMetric.Type metricType : metricTypesToAddTo) {
                    double metricValue = value;
                    if (metricType == ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S
                            || metricType == ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S) {
                        // we report all and error requests grouped by minutes, so we have to divide by 60 ...
                        metricValue = value / 60;
                    }
                    // A zero latency is not recorded, so the type stays absent for that timestamp
                    // instead of being added as 0.
                    if (metricValue == 0 && ImmutableList.of(ActivityMetric.Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST,
                        ActivityMetric.Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST).contains(metricType)) {
                        continue;
                    }
                    // ... and then sum them all together
                    // sum is necessary to make valid output when both success and error requests are present
                    ActivityMetric activityMetric = metrics.activityMetricsByType.computeIfAbsent(metricType, t -> new ActivityMetric(t, 0));
                    // Adds to any value already present; for requests this sums the
                    // per-status-class series into one total.
                    activityMetric.value += metricValue;
                }
            }
        }
    }

    /**
     * Floors the start to a query-interval boundary, and floors the end then steps back one
     * interval, giving the start of the last full bucket before the end. With a 60 second
     * interval, start 10:00:35 becomes 10:00:00 and end 10:15:20 becomes 10:15:00 minus 60, that
     * is 10:14:00, both returned as epoch seconds.
     */
    protected Pair<Long, Long> getMetricsRangeAlignedToQueryInterval(Date start, Date end) {
        long queryInterval = Duration.parse(QUERY_INTERVAL).getSeconds();
        // Millisecond dates are cut to whole seconds before the modulo, so the result is a
        // multiple of the interval in seconds.
        long firstDataTimestampSeconds = (start.getTime() / 1000) - (start.getTime() / 1000) % queryInterval;
        long lastDataTimestampSeconds = (end.getTime() / 1000) - (end.getTime() / 1000) % queryInterval - queryInterval;
        return new Pair<>(firstDataTimestampSeconds, lastDataTimestampSeconds);
    }

    /**
     * Static logger shared by the instance methods and the static helpers above.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.azureMLActivityMetricsFetchingService");
}
