/*
 * Fetches per-minute request-rate and latency metrics for Azure ML online endpoints from Azure
 * Monitor, either for the endpoints tracked on a deployment infrastructure or for every endpoint
 * of a workspace in an external monitoring scope. Both public entry points resolve the Azure ML
 * connection, credentials and proxy, list the workspace's online endpoints grouped by Azure
 * location, then open one AzureMonitorHttpClient and run three queries per location (requests,
 * average latency, p95 latency) over one shared time window. Each response is merged into
 * per-endpoint maps keyed by epoch second. Gaps are then filled over the minute-aligned range, and
 * the result is passed through mapAverageToTotal. Failures are logged and turned into a None
 * result.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AzureMLConnection;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.AzureMLDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsByEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsForDeployment;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsForEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMonitor;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service specialising ActivityMetricsFetchingService for Azure ML; it keeps no mutable
 * state of its own, so calls for different infrastructures or scopes do not share data.
 */
@Service
public class AzureMLActivityMetricsFetchingService extends ActivityMetricsFetchingService {
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.azureMLActivityMetricsFetchingService");

    /**
     * Passed to the inherited getMetricsRequestRange in both fetch paths to build the window
     * queried from Azure Monitor.
     */
    private static final int AZUREMONITOR_DELAY_MINUTES = 3;
    /**
     * ISO-8601 duration of one minute, sent as the Azure Monitor time grain and parsed to 60
     * seconds in getMetricsRangeAlignedToQueryInterval, so both uses stay consistent if it
     * changes.
     */
    private static final String QUERY_INTERVAL = "PT1M";
    /**
     * The three metric names are both sent to Azure Monitor and matched again in
     * fillTimeAndMetrics against the name returned with each metric; any returned name not equal
     * to one of them throws IllegalArgumentException there.
     */
    private static final String REQUESTS_METRIC_NAME = "RequestsPerMinute";
    private static final String AVG_LATENCY_METRIC_NAME = "RequestLatency";
    private static final String P95_LATENCY_METRIC_NAME = "RequestLatency_P95";

    /**
     * Spring injects the three services, which are only forwarded to the superclass.
     */
    @Autowired
    public AzureMLActivityMetricsFetchingService(TransactionService transactionService,
                                                 UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO,
                                                 APIServiceDeploymentsService apiServiceDeploymentsService ) {
        super(transactionService, unifiedMonitoringSettingsDAO, apiServiceDeploymentsService);
    }

    /**
     * Must run outside any transaction, as the assert enforces. Lists the infra's tracked
     * deployment/endpoint pairs, maps them to Azure endpoints by location, then queries Azure
     * Monitor. Only the four checked exception types are caught and turned into an empty None
     * result; unchecked exceptions, such as the IllegalArgumentException thrown by
     * fillTimeAndMetrics, reach the caller.
     */
    public TimeAndMetricsByDeploymentAndEndpoint getInfraActivityMetrics_NT(AuthCtx authCtx, AzureMLAPIDeploymentInfra infra, int connectTimeout, int socketTimeout, String overridingConnectionName) {
        TransactionContext.assertNoAttachedTransaction();
        // A non-null override replaces both the connection used for authentication and the name
        // shown in logs; otherwise the infra's authConnection is used and its display name is
        // logged.
        String usedConnection = (overridingConnectionName != null) ? overridingConnectionName : infra.authConnection;
        String displayedUsedConnection = (overridingConnectionName != null) ? overridingConnectionName : infra.getDisplayedConnectionName();
        logger.infoV("Getting activity metrics from Azure Monitor for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
        try {
            // Pairs come from the inherited getDeploymentAndEndpoints for this infra id; the count
            // logged next is the number tracked, not the number later found in Azure.
            List<DeploymentAndEndpoint<AzureMLDeploymentInfo>> deployments = getDeploymentAndEndpoints(infra.id, authCtx);
            logger.infoV("Will fetch activity metrics from Azure Monitor for %d dss endpoints for infrastructure %s using connection %s", deployments.size(), infra.id, displayedUsedConnection);

            // The cast requires the named connection to be an Azure ML connection; the same
            // connection supplies the credentials and the proxy used by the monitor client.
            AzureMLConnection azureMLConnection = (AzureMLConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, usedConnection);
            TokenCredential credentials = AzureMLUtils.getAzureMLCredentials_NT(authCtx, azureMLConnection);
            ProxySettings proxySettings = ExternalInfrasUtils.getProxy(azureMLConnection);

            // Metrics are queried per Azure location
            Map<String, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>>> deploymentAndEndpointsByLocation = getDeploymentAndEndpointsByLocation(authCtx, usedConnection, deployments, infra, connectTimeout, socketTimeout);
            // Try-with-resources closes the monitor client once every location has been queried,
            // including when a query throws.
            try (AzureMonitorHttpClient azureMonitoringClient = new AzureMonitorHttpClient(proxySettings, credentials, connectTimeout, socketTimeout)) {
                return getDssActivityMetricsFromAzureMonitor(azureMonitoringClient, deploymentAndEndpointsByLocation, infra);
            }
        } catch (DKUSecurityException | IOException | AzureMLUtils.AzureAuthenticationException | URISyntaxException e) {
            logger.errorV(e, "Failed to fetch activity metrics from Azure Monitor for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
            // The caught failure is logged with its cause, and the caller gets None rather than
            // partial metrics.
            return new TimeAndMetricsByDeploymentAndEndpoint.None();
        }
    }

    /**
     * Scope counterpart of getInfraActivityMetrics_NT: it uses the scope's own connection and
     * workspace coordinates, and catches every Exception, returning None, so no failure reaches
     * the caller.
     */
    public TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(AuthCtx authCtx, UnifiedMonitoringExternalEndpointsScope.AzureML externalEndpointsScope, int connectTimeout, int socketTimeout) {
        TransactionContext.assertNoAttachedTransaction();
        logger.infoV("Getting activity metrics from Azure Monitor for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);
        try {
            AzureMLConnection azureMLConnection = (AzureMLConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, externalEndpointsScope.connectionName);
            TokenCredential credentials = AzureMLUtils.getAzureMLCredentials_NT(authCtx, azureMLConnection);
            ProxySettings proxySettings = ExternalInfrasUtils.getProxy(azureMLConnection);

            // Metrics are queried per Azure location
            Map<String, List<String>> endpointsByLocation = getAzEndpointNamesByLocation(authCtx, externalEndpointsScope, connectTimeout, socketTimeout);
            // Sums the list sizes across locations; the total is used only in the log line below.
            int numEndpoints = endpointsByLocation.values().stream().mapToInt(List::size).sum();

            logger.infoV("Will fetch activity metrics from Azure Monitor for at least %d external endpoints for scope %s using connection %s", numEndpoints, externalEndpointsScope.name, externalEndpointsScope.connectionName);

            try (AzureMonitorHttpClient azureMonitoringClient = new AzureMonitorHttpClient(proxySettings, credentials, connectTimeout, socketTimeout)) {
                return getExternalActivityMetricsFromAzureMonitor(azureMonitoringClient, endpointsByLocation, externalEndpointsScope);
            }
        } catch (Exception e) {
            logger.errorV(e, "Failed to fetch activity metrics from Azure Monitor for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);
            return new TimeAndMetricsByEndpoint.None();
        }
    }

    /**
     * Keys the tracked pairs by Azure online endpoint name, lists the infra workspace's endpoints,
     * and keeps only those with a matching name, grouped by the location Azure reports.
     * Collectors.toMap throws IllegalStateException if two pairs share an azOnlineEndpointName.
     * Example: tracked a and b, Azure lists a in eastus and c in westeurope; the result is
     * {eastus: [pair for a]}, so b gets no metrics query and c is ignored.
     */
    private Map<String, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>>> getDeploymentAndEndpointsByLocation(AuthCtx authCtx, String authConnection, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>> deploymentAndEndpoints, AzureMLAPIDeploymentInfra infra, int connectTimeout, int socketTimeout) throws IOException, AzureMLUtils.AzureAuthenticationException, DKUSecurityException {
        Map<String, DeploymentAndEndpoint<AzureMLDeploymentInfo>> deploymentAndEndpointsByAzEndpointName = deploymentAndEndpoints.stream().collect(Collectors.toMap(de -> de.deploymentInfo.azOnlineEndpointName, de -> de));
        Map<String, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>>> deploymentAndEndpointsByLocation = new HashMap<>();
        // The Azure ML client is closed by try-with-resources before the map is returned.
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, authConnection, connectTimeout, socketTimeout)) {
            List<AzureMLOnlineEndpoint> azEndpoints = azureMLClient.listOnlineEndpoints_NT(infra.azWorkspace, infra.azResourceGroup, infra.azSubscription);
            for (AzureMLOnlineEndpoint azEndpoint : azEndpoints) {
                DeploymentAndEndpoint<AzureMLDeploymentInfo> deploymentAndEndpoint = deploymentAndEndpointsByAzEndpointName.getOrDefault(azEndpoint.name, null);
                // computeIfAbsent creates the list the first time a location is seen, so every key
                // in the result has at least one pair.
                if (deploymentAndEndpoint != null) deploymentAndEndpointsByLocation.computeIfAbsent(azEndpoint.location, l -> new ArrayList<>()).add(deploymentAndEndpoint);
            }
        }
        return deploymentAndEndpointsByLocation;
    }

    /**
     * Unlike getDeploymentAndEndpointsByLocation, no filtering is applied: every online endpoint
     * listed in the scope's workspace is kept, by name, under its reported location.
     */
    private Map<String, List<String> > getAzEndpointNamesByLocation(AuthCtx authCtx, UnifiedMonitoringExternalEndpointsScope.AzureML externalEndpointsScope, int connectTimeout, int socketTimeout) throws IOException, AzureMLUtils.AzureAuthenticationException, DKUSecurityException {
        String subscription = externalEndpointsScope.azSubscription;
        String resourceGroup = externalEndpointsScope.azResourceGroup;
        String workspace = externalEndpointsScope.azWorkspace;

        Map<String, List<String> > endpointsByLocation = new HashMap<>();
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, externalEndpointsScope.connectionName, connectTimeout, socketTimeout)) {
            List<AzureMLOnlineEndpoint> azEndpoints = azureMLClient.listOnlineEndpoints_NT(workspace, resourceGroup, subscription);
            for (AzureMLOnlineEndpoint azEndpoint : azEndpoints) {
                endpointsByLocation.computeIfAbsent(azEndpoint.location, l -> new ArrayList<>()).add(azEndpoint.name);
            }
        }
        return endpointsByLocation;
    }

    /**
     * Queries each location separately and merges all three metrics into one shared accumulator,
     * so values from different queries for the same endpoint and minute end up in the same
     * TimeAndMetrics entry. Afterwards sparse minutes are filled for every pair across all
     * locations, and the output of mapAverageToTotal is returned.
     */
    private TimeAndMetricsByDeploymentAndEndpoint getDssActivityMetricsFromAzureMonitor(AzureMonitorHttpClient azureClient, Map<String, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>>> deploymentAndEndpointsByLocation, AzureMLAPIDeploymentInfra infra) throws IOException, URISyntaxException {
        TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint = new TimeAndMetricsByDeploymentAndEndpoint();

        // Computed once before the loop so all locations and all three metrics cover exactly the
        // same window, which the alignment below also relies on.
        Pair<Instant, Instant> queryRange = getMetricsRequestRange(AZUREMONITOR_DELAY_MINUTES);

        for (Entry<String, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>>> entry : deploymentAndEndpointsByLocation.entrySet()) {
            final List<DeploymentAndEndpoint<AzureMLDeploymentInfo>> deploymentAndEndpoints = entry.getValue();
            final String location = entry.getKey();
            // Builds full resource ids from the infra coordinates; for subscription s, resource
            // group r, workspace w and endpoint e this gives
            // "/subscriptions/s/resourceGroups/r/providers/Microsoft.MachineLearningServices/workspaces/w/onlineEndpoints/e".
            List<String> endpointResourceIds = deploymentAndEndpoints.stream()
                    .map(de -> String.format(
                        "/subscriptions/%s/resourceGroups/%s/providers/Microsoft.MachineLearningServices/workspaces/%s/onlineEndpoints/%s",
                        infra.azSubscription,
                        infra.azResourceGroup,
                        infra.azWorkspace,
                        de.deploymentInfo.azOnlineEndpointName))
                    .collect(Collectors.toList());

            Map<String, AzureMonitor.Metric> requests = getRequests(azureClient, location, infra.azSubscription, endpointResourceIds, queryRange);
            fillTimeAndMetricsByDeploymentAndEndpoints(timeAndMetricsByDeploymentAndEndpoint, requests, deploymentAndEndpoints);

            Map<String, AzureMonitor.Metric> avgLatencies = getLatencies(azureClient, location, infra.azSubscription, endpointResourceIds, AVG_LATENCY_METRIC_NAME, queryRange);
            fillTimeAndMetricsByDeploymentAndEndpoints(timeAndMetricsByDeploymentAndEndpoint, avgLatencies, deploymentAndEndpoints);

            Map<String, AzureMonitor.Metric> p95Latencies = getLatencies(azureClient, location, infra.azSubscription, endpointResourceIds, P95_LATENCY_METRIC_NAME, queryRange);
            fillTimeAndMetricsByDeploymentAndEndpoints(timeAndMetricsByDeploymentAndEndpoint, p95Latencies, deploymentAndEndpoints);
        }
        // Aligns the query window to whole minutes; the aligned bounds, not the raw instants,
        // limit the sparse filling.
        Pair<Long, Long> metricsDateRange = getMetricsRangeAlignedToQueryInterval(queryRange.first, queryRange.second);
        // Flattens the pairs of all locations so that sparse filling covers every matched
        // endpoint, including those for which Azure returned no series.
        List<DeploymentAndEndpoint<AzureMLDeploymentInfo>> deploymentAndEndpoints = deploymentAndEndpointsByLocation.values().stream().flatMap(List::stream).collect(Collectors.toList());
        fillSparseActivityMetrics(timeAndMetricsByDeploymentAndEndpoint, deploymentAndEndpoints, metricsDateRange.first, metricsDateRange.second);
        TimeAndMetricsByDeploymentAndEndpoint withTotalMetrics = ApiEndpointActivityMonitoringService.mapAverageToTotal(timeAndMetricsByDeploymentAndEndpoint);
        return withTotalMetrics;
    }

    /**
     * Same flow as getDssActivityMetricsFromAzureMonitor, but the results are keyed only by Azure
     * endpoint name, built from the scope's subscription, resource group and workspace.
     */
    private TimeAndMetricsByEndpoint getExternalActivityMetricsFromAzureMonitor(AzureMonitorHttpClient azureClient, Map<String, List<String>> endpointsByLocation, UnifiedMonitoringExternalEndpointsScope.AzureML externalEndpointsScope) throws IOException, URISyntaxException {
        TimeAndMetricsByEndpoint timeAndMetricsByEndpoint = new TimeAndMetricsByEndpoint();
        Pair<Instant, Instant> queryRange = getMetricsRequestRange(AZUREMONITOR_DELAY_MINUTES);

        for (Entry<String, List<String>> entry : endpointsByLocation.entrySet()) {
            final List<String> endpoints = entry.getValue();
            final String location = entry.getKey();
            List<String> endpointResourceIds = endpoints.stream()
                    .map(e -> String.format(
                        "/subscriptions/%s/resourceGroups/%s/providers/Microsoft.MachineLearningServices/workspaces/%s/onlineEndpoints/%s",
                        externalEndpointsScope.azSubscription,
                        externalEndpointsScope.azResourceGroup,
                        externalEndpointsScope.azWorkspace,
                        e))
                    .collect(Collectors.toList());
            // Each fill merges into the same timeAndMetricsByEndpoint, so the request, average and
            // p95 values for one minute share a single TimeAndMetrics entry.
            Map<String, AzureMonitor.Metric> requests = getRequests(azureClient, location, externalEndpointsScope.azSubscription, endpointResourceIds, queryRange);
            fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, requests);

            Map<String, AzureMonitor.Metric> avgLatencies = getLatencies(azureClient, location, externalEndpointsScope.azSubscription, endpointResourceIds, AVG_LATENCY_METRIC_NAME, queryRange);
            fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, avgLatencies);

            Map<String, AzureMonitor.Metric> p95Latencies = getLatencies(azureClient, location, externalEndpointsScope.azSubscription, endpointResourceIds, P95_LATENCY_METRIC_NAME, queryRange);
            fillTimeAndMetricsByEndpoint(timeAndMetricsByEndpoint, p95Latencies);
        }
        Pair<Long, Long> metricsDateRange = getMetricsRangeAlignedToQueryInterval(queryRange.first, queryRange.second);
        // Every listed endpoint name, across all locations, gets sparse filling, even if Azure
        // Monitor returned no data for it.
        List<String> endpointNames = endpointsByLocation.values().stream().flatMap(List::stream).collect(Collectors.toList());
        fillSparseActivityMetrics(timeAndMetricsByEndpoint, endpointNames, metricsDateRange.first, metricsDateRange.second);

        TimeAndMetricsByEndpoint withTotalMetrics = ApiEndpointActivityMonitoringService.mapAverageToTotal(timeAndMetricsByEndpoint);
        return withTotalMetrics;
    }

    /**
     * The statusCodeClass eq '*' filter asks Azure Monitor for one series per status code class;
     * fillTimeAndMetrics depends on this split, reading the statuscodeclass metadata of each
     * series to decide whether it also counts as errors.
     */
    private static Map<String, AzureMonitor.Metric> getRequests(AzureMonitorHttpClient azureClient, String location, String subscription, List<String> endpointResourceIds, Pair<Instant, Instant> queryRange) throws IOException, URISyntaxException {
        final String filter = "statusCodeClass eq '*'";
        logger.info("Querying Azure Monitor for requests activity metrics");
        return azureClient.getEndpointMetrics_NT(location,
            subscription,
            endpointResourceIds,
            queryRange.first,
            queryRange.second,
            QUERY_INTERVAL,
            REQUESTS_METRIC_NAME,
            "average",
            filter);
    }

    /**
     * Used for both latency metrics, with metricName set to AVG_LATENCY_METRIC_NAME or
     * P95_LATENCY_METRIC_NAME; the empty filter requests no dimension split, so each endpoint gets
     * unsplit series with the "average" aggregation.
     */
    private static Map<String, AzureMonitor.Metric> getLatencies(AzureMonitorHttpClient azureClient, String location, String subscription, List<String> endpointResourceIds, String metricName, Pair<Instant, Instant> queryRange) throws IOException, URISyntaxException {
        logger.infoV("Querying Azure Monitor for %s activity metrics.", metricName);
        return azureClient.getEndpointMetrics_NT(location,
            subscription,
            endpointResourceIds,
            queryRange.first,
            queryRange.second,
            QUERY_INTERVAL,
            metricName,
            "average",
            "");
    }

    /**
     * Matches each returned endpoint name to a tracked pair by linear scan on
     * azOnlineEndpointName; names with no pair are skipped. Deployment and endpoint entries are
     * created lazily, so a pair with no returned data gets no entry here. The counter only feeds
     * the log line.
     */
    private static void fillTimeAndMetricsByDeploymentAndEndpoints(TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint, Map<String, AzureMonitor.Metric> metricByEndpoint, List<DeploymentAndEndpoint<AzureMLDeploymentInfo>> deploymentAndEndpoints) throws IOException {
        int countDssEndpoints = 0;
        for (Entry<String, AzureMonitor.Metric> entry : metricByEndpoint.entrySet()) {
            String endpointName = entry.getKey();
            AzureMonitor.Metric metric = entry.getValue();
            DeploymentAndEndpoint<AzureMLDeploymentInfo> deploymentAndEndpoint = deploymentAndEndpoints.stream().filter(de -> de.deploymentInfo.azOnlineEndpointName.equals(endpointName)).findFirst().orElse(null);
            if (deploymentAndEndpoint != null) {
                countDssEndpoints += 1;
                TimeAndMetricsForDeployment timeAndMetricsForDeployment = timeAndMetricsByDeploymentAndEndpoint.computeIfAbsent(deploymentAndEndpoint.deploymentId, TimeAndMetricsForDeployment::new);
                TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsForDeployment.timeAndMetricsForEndpoint.computeIfAbsent(deploymentAndEndpoint.endpointId, TimeAndMetricsForEndpoint::new);

                Map<Long, TimeAndMetrics> timeAndMetricsOrderedByTime = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime;
                fillTimeAndMetrics(timeAndMetricsOrderedByTime, metric);
                logger.debugV("Pulled activity metric '%s' from Azure Monitor for endpoint %s on deployment %s", metric.name.value, deploymentAndEndpoint.endpointId, deploymentAndEndpoint.deploymentId);
            }
        }
        logger.infoV("Pulled activity metric from Azure Monitor for %d dss endpoints", countDssEndpoints);
    }

    /**
     * Every returned endpoint name is counted and stored, with no matching against a known list;
     * entries are created on first use.
     */
    private static void fillTimeAndMetricsByEndpoint(TimeAndMetricsByEndpoint timeAndMetricsByEndpoint, Map<String, AzureMonitor.Metric> metricByEndpoint) throws IOException {
        int countExternalEndpoints = 0;
        for (Entry<String, AzureMonitor.Metric> entry : metricByEndpoint.entrySet()) {
            String endpointName = entry.getKey();
            AzureMonitor.Metric metric = entry.getValue();
            countExternalEndpoints += 1;
            TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsByEndpoint.computeIfAbsent(endpointName, TimeAndMetricsForEndpoint::new);
            Map<Long, TimeAndMetrics> timeAndMetricsOrderedByTime = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime;
            fillTimeAndMetrics(timeAndMetricsOrderedByTime, metric);
            logger.debugV("Pulled activity metric '%s' from Azure Monitor for endpoint %s", metric.name.value, endpointName);
        }
        logger.infoV("Pulled activity metric from Azure Monitor for %s external endpoints", countExternalEndpoints);
    }

    /**
     * For each time series, picks the target metric types from the metric name, then adds each
     * data point into the map entry for its timestamp. Values are added rather than overwritten,
     * which is what lets several status-class series for one minute be summed.
     */
    private static void fillTimeAndMetrics(Map<Long, TimeAndMetrics> timeAndMetricsOrderedByTime, AzureMonitor.Metric metric) throws IllegalArgumentException, IOException {
        for (AzureMonitor.TimeSeriesElement timeSerie : metric.timeseries) {
            List<Type> metricTypesToAddTo;  // Non-2xx request series count towards both all requests and error requests.
            switch (metric.name.value) {
                case REQUESTS_METRIC_NAME:
                    // A requests series without statuscodeclass metadata raises IOException, which
                    // aborts the whole fetch.
                    String statusCodeClass = timeSerie.metadatavalues.stream().filter(m -> "statuscodeclass".equals(m.name.value)).findFirst()
                            .orElseThrow(() -> new IOException("Error while querying Azure Monitor, no 2xx metric found")).value;
                    // Only the exact class "2xx" counts as success; any other class, such as "4xx"
                    // or "5xx", goes to both totals.
                    metricTypesToAddTo = statusCodeClass.equals("2xx")
                            ? singletonList(Type.ALL_REQUESTS_IN_COUNT_PER_S)
                            : asList(Type.ALL_REQUESTS_IN_COUNT_PER_S, Type.ERROR_REQUESTS_IN_COUNT_PER_S);
                    break;
                case P95_LATENCY_METRIC_NAME:
                    metricTypesToAddTo = singletonList(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);
                    break;
                case AVG_LATENCY_METRIC_NAME:
                    metricTypesToAddTo = singletonList(Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST);
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unknown metric name: %s", metric.name.value));
            }
            for (AzureMonitor.MetricValue data : timeSerie.data) {
                // Parses the ISO-8601 timestamp and keys entries by whole epoch seconds, the same
                // unit as the aligned range from getMetricsRangeAlignedToQueryInterval.
                long timestampSeconds = Instant.parse(data.timeStamp).getEpochSecond();
                double value = data.average;

                // we may have duplicates, in which case we use the same timeStamp object
                TimeAndMetrics metrics = timeAndMetricsOrderedByTime.computeIfAbsent(timestampSeconds, TimeAndMetrics::new);
                // Worked example at one minute: a 2xx series averaging 60 and a 5xx series
                // averaging 30 give ALL = 60/60 + 30/60 = 1.5 per second and ERROR = 0.5.
                for (Type metricType : metricTypesToAddTo) {
                    double typeValue = value;
                    if (metricType == Type.ALL_REQUESTS_IN_COUNT_PER_S || metricType == Type.ERROR_REQUESTS_IN_COUNT_PER_S) {
                        // Request metrics from Azure Monitor have a time grain of one minute but we're actually interested in a number of requests per second
                        typeValue = value / 60d;
                    }
                    // Skipping leaves no ActivityMetric for that latency type at that minute, so
                    // downstream sees it as absent rather than zero; zero request rates are still
                    // stored.
                    if (typeValue == 0d && ImmutableList.of(Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST, Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST).contains(metricType)) {
                        // Zero latency values are not reported
                        continue;
                    }
                    // Starts at 0.0 on first use for this type and timestamp, then accumulates, so
                    // repeated timestamps sum instead of replacing.
                    ActivityMetric activityMetric = metrics.activityMetricsByType.computeIfAbsent(metricType, t -> new ActivityMetric(t, 0.0));
                    activityMetric.setValue(activityMetric.getValue() + typeValue);
                }
            }
        }
    }

    /**
     * Floors both bounds to the 60-second grain and moves the end back one more interval, so the
     * last bucket is the one before the minute containing end. Example: start 125 and end 400 give
     * first 120 and last 400 - 40 - 60 = 300.
     */
    protected Pair<Long, Long> getMetricsRangeAlignedToQueryInterval(Instant start,  Instant end) {
        long queryInterval = Duration.parse(QUERY_INTERVAL).getSeconds();
        long firstDataTimestampSeconds = start.getEpochSecond() - (start.getEpochSecond() % queryInterval);
        long lastDataTimestampSeconds = end.getEpochSecond() - (end.getEpochSecond() % queryInterval) - queryInterval;
        return new Pair<>(firstDataTimestampSeconds, lastDataTimestampSeconds);
    }

}
