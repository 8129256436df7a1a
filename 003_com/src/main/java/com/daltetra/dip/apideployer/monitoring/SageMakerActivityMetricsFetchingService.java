/*
 * Fetches per-minute SageMaker endpoint activity metrics from CloudWatch and turns them into
 * per-endpoint time series. It serves two sets of endpoints: those tied to deployments on an
 * infrastructure, and those listed by an external scope. Each public entry point logs in to
 * CloudWatch and takes a date range from the parent class. It then runs one Metrics Insights query
 * per entry of metricsAndAggregationsAndTypes, followed by separately batched p95 latency queries
 * built from listed metric definitions. Results are matched back to endpoints through each
 * result's label and added into nested maps keyed by epoch seconds, and minute-aligned bounds are
 * then handed to fillSparseActivityMetrics.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetrics;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsByEndpoint;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsForDeployment;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsForEndpoint;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.Type;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.sagemaker.CloudWatchUtils;
import com.daltetra.dip.externalinfras.sagemaker.CloudWatchUtils.CloudWatchEndpointMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope.Sagemaker;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Tuple3;
import com.daltetra.dss.shadelib.com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.daltetra.dss.shadelib.com.amazonaws.services.cloudwatch.model.GetMetricDataRequest;
import com.daltetra.dss.shadelib.com.amazonaws.services.cloudwatch.model.Metric;
import com.daltetra.dss.shadelib.com.amazonaws.services.cloudwatch.model.MetricDataQuery;
import com.daltetra.dss.shadelib.com.amazonaws.services.cloudwatch.model.MetricDataResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.cloudwatch.model.MetricStat;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose CloudWatch work runs outside transactions, and whose two public methods
 * build their results independently without shared mutable state.
 */
@Service
public class SageMakerActivityMetricsFetchingService extends ActivityMetricsFetchingService {

    // Due to the CloudWatch delay we should not query for data that is too recent
    private static final int CLOUDWATCH_DELAY_MINUTES = 3;
    /**
     * Period in seconds of every requested data point; fillTimeAndMetrics divides summed request
     * counts by 60, which matches this value only as long as it stays 60.
     */
    private static final int QUERY_PERIOD_SECONDS = 60;
    /**
     * Upper bound on MetricDataQuery entries that buildLatencyMetricRequests packs into a single
     * GetMetricDataRequest.
     */
    private static final int MAX_METRIC_DATA_QUERIES_PER_REQUEST = 500;
    /**
     * Compared against half the number of latency metric definitions of an endpoint, since two
     * metric names are listed per endpoint.
     */
    private static final int MAX_ENDPOINT_VARIANTS = 100;

    /**
     * All dependencies go straight to the parent service, which owns and uses them.
     */
    @Autowired
    public SageMakerActivityMetricsFetchingService(TransactionService transactionService,
                                                   UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO,
                                                   APIServiceDeploymentsService apiServiceDeploymentsService) {
        super(transactionService, unifiedMonitoringSettingsDAO, apiServiceDeploymentsService);
    }

    /**
     * Each entry gives the CloudWatch metric, the Insights aggregation function and the activity
     * type its values feed. MODEL_LATENCY and OVERHEAD_LATENCY map to the same type, so
     * fillTimeAndMetrics adds their averages into one value per timestamp. The p95 type is absent
     * here because it needs per-definition queries.
     */
    private static final List<Tuple3<CloudWatchEndpointMetrics, String, Type>> metricsAndAggregationsAndTypes = List.of(
            new Tuple3<>(CloudWatchEndpointMetrics.INVOCATIONS, "SUM", Type.ALL_REQUESTS_IN_COUNT_PER_S),
            new Tuple3<>(CloudWatchEndpointMetrics.INVOCATION_MODEL_ERRORS, "SUM", Type.ERROR_REQUESTS_IN_COUNT_PER_S),
            new Tuple3<>(CloudWatchEndpointMetrics.MODEL_LATENCY, "AVG", Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST),
            new Tuple3<>(CloudWatchEndpointMetrics.OVERHEAD_LATENCY, "AVG", Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST)
    );

    /**
     * When overridingConnectionName is non-null it replaces both the connection used and the name
     * logged. Results for SageMaker endpoints outside the infrastructure's deployments are counted
     * and dropped. Only DKUSecurityException and IOException become a None result; any other
     * exception reaches the caller.
     */
    public TimeAndMetricsByDeploymentAndEndpoint getInfraActivityMetrics_NT(AuthCtx authCtx, SageMakerAPIDeploymentInfra infra, int connectTimeout, int socketTimeout, String overridingConnectionName) {
        // Network calls follow, so the caller must not hold an attached transaction.
        TransactionContext.assertNoAttachedTransaction();
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        String displayedUsedConnection = overridingConnectionName != null ? overridingConnectionName : infra.getDisplayedConnectionName();

        logger.infoV("Getting activity metrics from CloudWatch for infrastructure %s using connection %s", infra.id, displayedUsedConnection);

        try {
            // Deployments are resolved before login; their SageMaker endpoint names drive both
            // result matching and the p95 definition listing.
            List<DeploymentAndEndpoint<SageMakerDeploymentInfo>> deploymentAndEndpoints = getDeploymentAndEndpoints(infra.id, authCtx);
            AmazonCloudWatch cloudWatchClient = CloudWatchUtils.loginCloudWatch(authCtx, usedConnection, infra.awsRegion, connectTimeout, socketTimeout);

            logger.infoV("Will fetch activity metrics from CloudWatch for at least %d dss endpoints for infrastructure %s using connection %s",
                    deploymentAndEndpoints.size(), infra.id, displayedUsedConnection);

            Pair<Date, Date> queryRange = getMetricsRequestDateRange(CLOUDWATCH_DELAY_MINUTES);
            TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint = new TimeAndMetricsByDeploymentAndEndpoint();

            // All four entries write into the same result map, so the two average latencies
            // accumulate under one type.
            for (Tuple3<CloudWatchEndpointMetrics, String, Type> metric: metricsAndAggregationsAndTypes) {
                String metricName = metric._1.getMetricName();
                String aggregation = metric._2;
                Type type = metric._3;
                List<MetricDataResult> invocationsMetricData = fetchMetricData(metricName, aggregation, cloudWatchClient, queryRange.first, queryRange.second);
                fillDssEndpointTimeAndMetrics(timeAndMetricsByDeploymentAndEndpoint, deploymentAndEndpoints, metricName, invocationsMetricData, type);
            }

            // Used only as the metric name in the log lines of the fill step.
            String p95LatencyMetric = "Latency";
            // Unlike the Insights queries, which cover every endpoint in the region, p95 queries
            // are built only for the endpoint names of known deployments.
            List<String> endpointNames = deploymentAndEndpoints.stream().map(de -> (de.deploymentInfo).sageMakerEndpointName).collect(Collectors.toList());
            List<MetricDataResult> p95LatencyData = fetchP95LatencyMetricData(cloudWatchClient, endpointNames, queryRange.first, queryRange.second);
            fillDssEndpointTimeAndMetrics(timeAndMetricsByDeploymentAndEndpoint, deploymentAndEndpoints, p95LatencyMetric, p95LatencyData, Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);

            // Minute-floored bounds in seconds, the same unit as the time keys written by
            // fillTimeAndMetrics.
            Pair<Long, Long> stepAlignedMetricsRange = getStepAlignedMetricsRange(queryRange.first, queryRange.second);
            fillSparseActivityMetrics(timeAndMetricsByDeploymentAndEndpoint, deploymentAndEndpoints, stepAlignedMetricsRange.first, stepAlignedMetricsRange.second);

            return timeAndMetricsByDeploymentAndEndpoint;
        } catch (DKUSecurityException | IOException e) {
            logger.errorV(e, "Failed to fetch activity metrics from CloudWatch for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
            return new TimeAndMetricsByDeploymentAndEndpoint.None();
        }
    }

    /**
     * Same pipeline as the infrastructure variant, but the result is keyed by endpoint name. Every
     * exception is caught, including failures of the endpoint listing, and turned into a None
     * result.
     */
    public TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(AuthCtx authCtx, Sagemaker externalEndpointsScope, int connectTimeout, int socketTimeout) {
        TransactionContext.assertNoAttachedTransaction();

        logger.infoV("Getting activity metrics from CloudWatch for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);

        try {
            AmazonCloudWatch cloudWatchClient = CloudWatchUtils.loginCloudWatch(authCtx, externalEndpointsScope.connectionName, externalEndpointsScope.region,
                    connectTimeout, socketTimeout);

            // The listed names both filter the Insights results and select which endpoints get p95
            // queries.
            List<String> endpointNames = externalEndpointsScope.listEndpoints(authCtx).stream()
                    .map(monitoring -> monitoring.endpointName)
                    .collect(Collectors.toList());

            logger.infoV("Will fetch activity metrics from CloudWatch for at least %d external endpoints for scope %s using connection %s",
                    endpointNames.size(), externalEndpointsScope.name, externalEndpointsScope.connectionName);

            Pair<Date, Date> queryRange = getMetricsRequestDateRange(CLOUDWATCH_DELAY_MINUTES);
            TimeAndMetricsByEndpoint timeAndMetricsByEndpoint = new TimeAndMetricsByEndpoint();

            for (Tuple3<CloudWatchEndpointMetrics, String, Type> metric: metricsAndAggregationsAndTypes) {
                String metricName = metric._1.getMetricName();
                String aggregation = metric._2;
                Type type = metric._3;
                List<MetricDataResult> invocationsMetricData = fetchMetricData(metricName, aggregation, cloudWatchClient, queryRange.first, queryRange.second);
                fillExternalEndpointTimeAndMetrics(timeAndMetricsByEndpoint, endpointNames, metricName, invocationsMetricData, type);
            }

            String p95LatencyMetric = "Latency";
            List<MetricDataResult> latencyData = fetchP95LatencyMetricData(cloudWatchClient, endpointNames, queryRange.first, queryRange.second);
            fillExternalEndpointTimeAndMetrics(timeAndMetricsByEndpoint, endpointNames, p95LatencyMetric, latencyData, Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);

            Pair<Long, Long> stepAlignedMetricsRange = getStepAlignedMetricsRange(queryRange.first, queryRange.second);
            fillSparseActivityMetrics(timeAndMetricsByEndpoint, endpointNames, stepAlignedMetricsRange.first, stepAlignedMetricsRange.second);

            return timeAndMetricsByEndpoint;

        } catch (Exception e) {
            logger.errorV(e, "Failed to get activity metrics from CloudWatch for scope %s using connection %s", externalEndpointsScope.name, externalEndpointsScope.connectionName);
            return new TimeAndMetricsByEndpoint.None();
        }
    }

    /**
     * A result is matched to a deployment endpoint when its label equals sageMakerEndpointName; if
     * several deployments share a name, the first in the list wins. Deployment and endpoint
     * entries are created on demand, so deployments with no returned data get no entry here.
     * Unmatched results are only counted as external.
     */
    private static void fillDssEndpointTimeAndMetrics(TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint, List<DeploymentAndEndpoint<SageMakerDeploymentInfo>> deploymentAndEndpoints,
                                                      String metricName, List<MetricDataResult> metricResults, Type metricType) {
        int countDssEndpoints = 0;
        int countExternalEndpoints = 0;
        for (MetricDataResult resultData: metricResults) {
            // Logged once per result, not once per metric.
            logger.infoV(String.format("Processing fetched '%s' activity metric data", metricName));

            String remoteSageMakerEndpointName = resultData.getLabel();
            DeploymentAndEndpoint<SageMakerDeploymentInfo> deploymentAndEndpoint = deploymentAndEndpoints.stream()
                    .filter(de -> de.deploymentInfo.sageMakerEndpointName.equals(remoteSageMakerEndpointName))
                    .findFirst().orElse(null);

            if (deploymentAndEndpoint != null) {
                countDssEndpoints += 1;
                // computeIfAbsent keeps the entries built by earlier metrics, so each metric adds
                // its own type into the same time maps.
                TimeAndMetricsForDeployment timeAndMetricsForDeployment = timeAndMetricsByDeploymentAndEndpoint.computeIfAbsent(deploymentAndEndpoint.deploymentId,
                        TimeAndMetricsForDeployment::new);
                TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsForDeployment.timeAndMetricsForEndpoint.computeIfAbsent(deploymentAndEndpoint.endpointId,
                        TimeAndMetricsForEndpoint::new);
                fillTimeAndMetrics(resultData, timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime, metricType);

                logger.debugV("Processed fetched '%s' activity metric data for endpoint %s on deployment %s",
                        metricName, deploymentAndEndpoint.endpointId, deploymentAndEndpoint.deploymentId);

            } else {
                countExternalEndpoints += 1;
            }
        }
        logger.infoV("Processed fetched '%s' activity metric for %d DSS endpoints. %d external endpoints were detected and skipped.",
                metricName, countDssEndpoints, countExternalEndpoints);
    }

    /**
     * Keeps only results whose label is one of the listed endpoint names; List.contains is linear,
     * so cost grows with results times endpoints.
     */
    private void fillExternalEndpointTimeAndMetrics(TimeAndMetricsByEndpoint timeAndMetricsByEndpoint, List<String> endpointNames,
                                                    String metricName, List<MetricDataResult> metricResults, Type metricType) {
        int countExternalEndpoints = 0;
        for (MetricDataResult resultData: metricResults) {
            logger.infoV(String.format("Processing fetched '%s' activity metric data", metricName));

            String remoteSageMakerEndpointName = resultData.getLabel();

            if (!endpointNames.contains(remoteSageMakerEndpointName)) {
                logger.debugV("Could not find endpoint '%s' in the endpoint listing", remoteSageMakerEndpointName);
                continue;
            }

            countExternalEndpoints += 1;
            TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsByEndpoint.computeIfAbsent(
                    remoteSageMakerEndpointName, TimeAndMetricsForEndpoint::new);
            fillTimeAndMetrics(resultData, timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime, metricType);
        }

        logger.infoV("Processed fetched '%s' activity metric data for %d external endpoints.", metricName, countExternalEndpoints);
    }

    /**
     * A single Insights request covers all SageMaker endpoints in the client's region, with one
     * result per endpoint.
     */
    private List<MetricDataResult> fetchMetricData(String metricName, String aggregation, AmazonCloudWatch cloudWatchClient,
                                                   Date start, Date end) throws IOException {
        GetMetricDataRequest dataRequest = buildMetricInsightsDataRequest(metricName, aggregation, start, end);
        logger.infoV("Querying CloudWatch Metric Insights for activity metric '%s'.", metricName);
        return CloudWatchUtils.fetchMetricDataResults(dataRequest, cloudWatchClient);
    }

    /**
     * Concatenates results from every batch in request order; an endpoint without latency
     * definitions simply yields no result.
     */
    private List<MetricDataResult> fetchP95LatencyMetricData(AmazonCloudWatch cloudWatchClient, List<String> endpointNames,
                                                             Date start, Date end) throws IOException {
        List<GetMetricDataRequest> latencyDataRequests = buildLatencyMetricRequests(cloudWatchClient, endpointNames, "p95", start, end);
        logger.infoV("Querying CloudWatch for activity metrics '%s' and '%s'.",
                CloudWatchEndpointMetrics.MODEL_LATENCY.getMetricName(), CloudWatchEndpointMetrics.OVERHEAD_LATENCY.getMetricName());

        List<MetricDataResult> results = new ArrayList<>();
        for (GetMetricDataRequest latencyRequestBatch: latencyDataRequests) {
            results.addAll(CloudWatchUtils.fetchMetricDataResults(latencyRequestBatch, cloudWatchClient));
        }
        return results;
    }

    /**
     * Timestamps become epoch-second keys, and each scaled value is added to any existing value of
     * the same type. For example, an INVOCATIONS sum of 120 for one minute gives 2.0 requests per
     * second. A model latency average of 4000 plus an overhead average of 500 gives 4.0 + 0.5 =
     * 4.5. Values and timestamps are paired by index, so both lists must have the same length.
     */
    private static void fillTimeAndMetrics(MetricDataResult data, Map<Long, TimeAndMetrics> timeAndMetricsOrderedByTime, Type metricType) {
        List<Double> values = data.getValues();
        List<Date> timestamps = data.getTimestamps();
        for (int i = 0; i < timestamps.size(); i++) {
            TimeAndMetrics metrics = timeAndMetricsOrderedByTime.computeIfAbsent(timestamps.get(i).getTime() / 1000, TimeAndMetrics::new);
            ActivityMetric metric = metrics.activityMetricsByType.computeIfAbsent(metricType, t -> new ActivityMetric(t, 0));
            double value = values.get(i);
            if (metricType != Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST && metricType != Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST) {
                value = value / 60D; // request counts are summed over 60s periods
            } else {
                value = value / 1000D; // latency is in microseconds
            }
            metric.value = metric.value + value;
        }
    }

    /**
     * The Insights query groups by EndpointName only, so the aggregation combines all variants of
     * an endpoint into one series. metricName and aggregation are pasted into the query text
     * unchanged; for a metric M with SUM, the query selects SUM(M).
     */
    private GetMetricDataRequest buildMetricInsightsDataRequest(String metricName, String aggregation, Date start, Date end) {
        String query = "SELECT " + aggregation + "(" + metricName + ")\n" +
                "FROM SCHEMA(\"AWS/SageMaker\", EndpointName,VariantName) \n" +
                "GROUP BY EndpointName"; // If we group by EndpointName, we get "FOO" (without quotation marks) as the Label of the resultData

        // There is one query per request, so an id built from the metric name only has to be
        // unique within that request.
        MetricDataQuery dataQuery = new MetricDataQuery()
                .withId("dku_" + metricName)
                .withReturnData(true)
                .withPeriod(QUERY_PERIOD_SECONDS)
                .withExpression(query);

        return new GetMetricDataRequest()
                .withMetricDataQueries(dataQuery)
                .withStartTime(start)
                .withEndTime(end);
    }

    /**
     * Packs per-endpoint query groups into requests of at most MAX_METRIC_DATA_QUERIES_PER_REQUEST
     * entries. An endpoint's group is never split, because its expression refers to its stat
     * queries by id. An endpoint whose group fails to build is logged and skipped while the rest
     * continue.
     */
    private List<GetMetricDataRequest> buildLatencyMetricRequests(AmazonCloudWatch cloudWatchClient, List<String> endpointNames,
                                                                  String aggregation, Date start, Date end) throws IOException {

        Map<String, Set<Metric>> endpointMetricDefinitions = fetchLatencyMetricDefinitions(cloudWatchClient, endpointNames);

        List<GetMetricDataRequest> requests = new ArrayList<>();
        List<MetricDataQuery> metricDataQueries = new ArrayList<>();

        for (Map.Entry<String, Set<Metric>> entry: endpointMetricDefinitions.entrySet()) {
            String endpointName = entry.getKey();
            Set<Metric> endpointVariantMetrics = entry.getValue();
            try {
                // Integer division applies: 201 definitions give 100 and are kept, while 202 give
                // 101 and are skipped.
                if (endpointVariantMetrics.size() / 2 > MAX_ENDPOINT_VARIANTS) {
                    logger.warnV("Due to CloudWatch limitations, we cannot compute activity metrics for endpoints with more than %d variants", MAX_ENDPOINT_VARIANTS);
                    continue;
                }

                // The +1 counts the expression query added per endpoint. With 480 queries queued
                // and an endpoint bringing 20 definitions, 480 + 20 + 1 = 501 > 500, so the 480
                // are flushed and this endpoint starts a new request.
                if (metricDataQueries.size() + endpointVariantMetrics.size() + 1 > MAX_METRIC_DATA_QUERIES_PER_REQUEST) {
                    requests.add(new GetMetricDataRequest()
                            .withMetricDataQueries(metricDataQueries)
                            .withStartTime(start)
                            .withEndTime(end));
                    metricDataQueries.clear();
                }

                // The current list size seeds the id counter, so ids restart at i0 after each
                // flush; they stay unique within a request but repeat across requests.
                List<MetricDataQuery> endpointDataQueries = buildEndpointMetricDataQueries(endpointName, endpointVariantMetrics,
                        aggregation, metricDataQueries.size());

                metricDataQueries.addAll(endpointDataQueries);

            } catch (Exception e) {
                logger.warnV(e, "Failed to build latency metric data query for endpoint %s", endpointName);
            }
        }

        // Flushes the last partial batch; with no endpoints left this returns an empty list and
        // nothing is fetched.
        if (!metricDataQueries.isEmpty()) {
            requests.add(new GetMetricDataRequest()
                    .withMetricDataQueries(metricDataQueries)
                    .withStartTime(start)
                    .withEndTime(end));
        }

        return requests;
    }

    /**
     * Adds one hidden stat query per metric definition, with ids i<n> counted up from
     * startingCounter. It then adds one returned expression query over all of them: the sum of the
     * listed series divided by their datapoint count, times 2. That query is labelled with the
     * endpoint name so the fill methods can match it.
     */
    private List<MetricDataQuery> buildEndpointMetricDataQueries(String endpointName, Collection<Metric> endpointVariantMetrics,
                                                                 String aggregation, int startingCounter) {

        // The guard rejects "Average"; the only caller passes "p95".
        Preconditions.checkArgument(!aggregation.equals("Average"), "buildEndpointMetricDataQueries() should not be " +
                "used with Average aggregation, use buildMetricInsightsGetMetricDataRequest() instead");

        List<MetricDataQuery> metricDataQueries = new ArrayList<>();
        for (Metric metric: endpointVariantMetrics) {
            MetricStat metricStat = new MetricStat()
                    .withStat(aggregation)
                    .withPeriod(QUERY_PERIOD_SECONDS)
                    .withMetric(metric);

            metricDataQueries.add(new MetricDataQuery()
                    .withId(String.format("i%d", startingCounter++))
                    .withMetricStat(metricStat)
                    .withReturnData(false));
        }

        if (!metricDataQueries.isEmpty()) {
            List<String> queryIds = metricDataQueries.stream().map(MetricDataQuery::getId).collect(Collectors.toList());
            String listExpression = String.format("[%s]", String.join(",", queryIds));

            // Hyphens become underscores because CloudWatch query ids accept only letters, digits
            // and underscores.
            metricDataQueries.add(new MetricDataQuery()
                    .withId(String.format("e_%s__latency__%s", endpointName.replace("-", "_"), aggregation))
                    .withExpression(String.format("SUM(%s) / DATAPOINT_COUNT(%s) * 2", listExpression, listExpression))
                    .withReturnData(true)
                    // The label have to be the endpoint name
                    .withLabel(endpointName));
        }

        return metricDataQueries;
    }

    /**
     * Lists model and overhead latency definitions per endpoint name. Endpoints with no
     * definitions are removed from the map, so they get no p95 query. Definitions that carry an
     * EndpointConfigName dimension are then dropped from each set.
     */
    private static Map<String, Set<Metric>> fetchLatencyMetricDefinitions(AmazonCloudWatch cloudWatchClient,
                                                                          List<String> endpointNames) throws IOException {

        Map<String, Set<Metric>> endpointToMetricDefinitions = CloudWatchUtils.fetchMetricDefinitions(cloudWatchClient,
                endpointNames,
                Arrays.asList(
                        CloudWatchEndpointMetrics.MODEL_LATENCY.getMetricName(),
                        CloudWatchEndpointMetrics.OVERHEAD_LATENCY.getMetricName()
                ),
                true);

        // Removing through the values view deletes the matching map entries.
        endpointToMetricDefinitions.values().removeIf(Collection::isEmpty);

        for (Set<Metric> definitions: endpointToMetricDefinitions.values()) {
            // Filters the sets in place, which requires the sets returned by CloudWatchUtils to be
            // modifiable.
            definitions.removeIf(def -> CloudWatchUtils.getDimensionNames(def).contains("EndpointConfigName"));
        }

        return endpointToMetricDefinitions;
    }

    protected Pair<Long, Long> getStepAlignedMetricsRange(Date start, Date end) {
        // Both bounds are floored to the minute; the last bound steps back one more minute
        long firstDataTimestampSeconds = (start.getTime() / 1000) - (start.getTime() / 1000) % 60L;
        // For example, start 125 s and end 1925 s give 120 and 1920 - 60 = 1860.
        long lastDataTimestampSeconds = (end.getTime() / 1000) - (end.getTime() / 1000) % 60L - 60L;
        return new Pair<>(firstDataTimestampSeconds, lastDataTimestampSeconds);
    }

    /**
     * Static logger shared by both the static and instance fill methods; it is declared last but
     * is only read at runtime.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.sageMakerActivityMetricsFetchingService");
}
