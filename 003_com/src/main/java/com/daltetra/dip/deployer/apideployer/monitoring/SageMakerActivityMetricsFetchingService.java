/*
 * Collects per-minute SageMaker endpoint activity from CloudWatch and turns it into activity
 * metrics, either for the deployments on one SageMaker infrastructure or for the endpoints listed
 * in an external monitoring scope. Both public entry points follow the same path: log in to
 * CloudWatch, take a query range, and run one Metrics Insights query per entry of
 * metricsAndAggregationsAndTypes. They then build batched per-variant p95 latency queries and
 * merge every returned series into nested maps keyed by timestamp and metric type. Gaps are filled
 * over the step-aligned range, and the result goes through mapAverageToTotal. Both must run
 * without an attached transaction.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import static com.daltetra.dip.externalinfras.sagemaker.CloudWatchUtils.CloudWatchEndpointMetrics.INVOCATIONS;
import static com.daltetra.dip.externalinfras.sagemaker.CloudWatchUtils.CloudWatchEndpointMetrics.INVOCATION_MODEL_ERRORS;
import static com.daltetra.dip.externalinfras.sagemaker.CloudWatchUtils.CloudWatchEndpointMetrics.MODEL_LATENCY;
import static com.daltetra.dip.externalinfras.sagemaker.CloudWatchUtils.CloudWatchEndpointMetrics.OVERHEAD_LATENCY;

import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.sagemaker.CloudWatchUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Tuple3;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.Metric;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricDataQuery;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricDataResult;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricStat;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; it keeps no per-call state, and each call builds its own CloudWatch client and
 * result maps.
 */
@Service
public class SageMakerActivityMetricsFetchingService extends ActivityMetricsFetchingService {

    /**
     * Passed to the inherited getMetricsRequestRange as its minutes argument when both entry
     * points compute the query window.
     */
    private static final int CLOUDWATCH_DELAY_MINUTES = 3;
    /**
     * Every query asks for one datapoint per 60-second bucket. The per-second conversion in
     * fillTimeAndMetrics and the bucket alignment in getStepAlignedMetricsRange both depend on
     * this value.
     */
    private static final int QUERY_PERIOD_SECONDS = 60;

    /**
     * Upper bound on how many MetricDataQuery entries buildLatencyMetricRequests packs into one
     * GetMetricDataRequest before it starts another request.
     */
    private static final int MAX_METRIC_DATA_QUERIES_PER_REQUEST = 500;
    /**
     * An endpoint is skipped for p95 latency when its metric count divided by two is above this
     * value. The division by two is there because each variant carries both ModelLatency and
     * OverheadLatency.
     */
    private static final int MAX_ENDPOINT_VARIANTS = 100;

    /**
     * Hands all three dependencies to the base class; this class adds no fields of its own.
     */
    @Autowired
    public SageMakerActivityMetricsFetchingService(
            TransactionService transactionService,
            UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO,
            APIServiceDeploymentsService apiServiceDeploymentsService) {
        super(transactionService, unifiedMonitoringSettingsDAO,apiServiceDeploymentsService);
    }

    /**
     * Each entry is a CloudWatch metric, the Metrics Insights aggregation applied to it, and the
     * activity type it feeds. Both latency metrics map to the same AVG type, so fillTimeAndMetrics
     * adds them into one processing-time value per minute.
     */
    private static final List<Tuple3<
        CloudWatchUtils.CloudWatchEndpointMetrics, String, Type>> metricsAndAggregationsAndTypes = List.of(
                new Tuple3<>(INVOCATIONS, "SUM", Type.ALL_REQUESTS_IN_COUNT_PER_S),
                new Tuple3<>(INVOCATION_MODEL_ERRORS, "SUM", Type.ERROR_REQUESTS_IN_COUNT_PER_S),
                new Tuple3<>(MODEL_LATENCY, "AVG", Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST),
                new Tuple3<>(OVERHEAD_LATENCY, "AVG", Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST)
            );

    /**
     * Fetches metrics for every DSS deployment on the given SageMaker infrastructure, keyed by
     * deployment and then endpoint. On a DKUSecurityException or IOException it logs and returns
     * the None marker; any other exception propagates to the caller.
     */
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getInfraActivityMetrics_NT(
        AuthCtx authCtx,
        SageMakerAPIDeploymentInfra infra,
        int connectTimeout,
        int socketTimeout,
        String overridingConnectionName) {
        // The _NT suffix is enforced here: calling this while a transaction is attached fails
        // before any network work starts.
        TransactionContext.assertNoAttachedTransaction();

        // A non-null overriding connection replaces the infrastructure's auth connection for both
        // login and logging. A null one falls back to the infrastructure's own values.
        String usedConnection = overridingConnectionName != null ? overridingConnectionName : infra.authConnection;
        String displayedUsedConnection = overridingConnectionName != null ? overridingConnectionName : infra.getDisplayedConnectionName();

        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint;
        logger.infoV("Getting activity metrics from CloudWatch for infrastructure %s using connection %s", infra.id, displayedUsedConnection);
        try {
            // Lists the deployment/endpoint pairs first, because every CloudWatch series is later
            // matched against their SageMaker endpoint names.
            List<DeploymentAndEndpoint<SageMakerDeploymentInfo>> deploymentAndEndpoints = getDeploymentAndEndpoints(infra.id, authCtx);
            CloudWatchClient cloudWatchClient = CloudWatchUtils.loginCloudWatch(
                    authCtx,
                    usedConnection,
                    infra.awsRegion,
                    connectTimeout,
                    socketTimeout
            );

            logger.infoV("Will fetch activity metrics from CloudWatch for at least %d dss endpoints for infrastructure %s using connection %s",
                    deploymentAndEndpoints.size(),
                    infra.id,
                    displayedUsedConnection);
            // The same range is used by every query below, so all metric types land on the same
            // minute buckets.
            Pair<Instant, Instant> queryRange = getMetricsRequestRange(CLOUDWATCH_DELAY_MINUTES);

            timeAndMetricsByDeploymentAndEndpoint = new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint();

            // One Insights request per tuple, four in all. Each request covers all endpoints in
            // the region, and results are merged into the same map.
            for (Tuple3<CloudWatchUtils.CloudWatchEndpointMetrics, String, Type> metric : metricsAndAggregationsAndTypes) {
                String metricName = metric._1.getMetricName();
                String aggregation = metric._2;
                Type type = metric._3;
                List<MetricDataResult> invocationsMetricData = fetchMetricData(metricName, aggregation, cloudWatchClient, queryRange.first,
                        queryRange.second);
                fillDssEndpointTimeAndMetrics(timeAndMetricsByDeploymentAndEndpoint, deploymentAndEndpoints, metricName, invocationsMetricData, type);
            }

            // Used only as the name shown in log lines for the p95 data.
            String p95LatencyMetric = "Latency";
            // Endpoint names are taken from the deployment info, so only DSS-deployed endpoints
            // get p95 latency definitions fetched.
            List<String> endpointNames = deploymentAndEndpoints.stream()
                    .map(de -> ((SageMakerDeploymentInfo) de.deploymentInfo).sageMakerEndpointName)
                    .collect(Collectors.toList());
            List<MetricDataResult> p95LatencyData = fetchP95LatencyMetricData(cloudWatchClient, endpointNames, queryRange.first, queryRange.second);
            fillDssEndpointTimeAndMetrics(timeAndMetricsByDeploymentAndEndpoint, deploymentAndEndpoints, p95LatencyMetric, p95LatencyData, Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);

            // The aligned bounds are whole-minute epoch seconds, which are the same keys
            // fillTimeAndMetrics uses. This lets the sparse filling line up with the fetched
            // buckets.
            Pair<Long, Long> stepAlignedMetricsRange = getStepAlignedMetricsRange(queryRange.first, queryRange.second);
            fillSparseActivityMetrics(timeAndMetricsByDeploymentAndEndpoint, deploymentAndEndpoints, stepAlignedMetricsRange.first, stepAlignedMetricsRange.second);

            ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint withTotalMetrics = ApiEndpointActivityMonitoringService.mapAverageToTotal(timeAndMetricsByDeploymentAndEndpoint);
            return withTotalMetrics;
        } catch (DKUSecurityException | IOException e) {
            logger.errorV(e,
                    "Failed to fetch activity metrics from CloudWatch for infrastructure %s using connection %s",
                    infra.id,
                    displayedUsedConnection
            );
            return new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint.None();
        }

    }

    /**
     * Same pipeline as the infrastructure variant, but it is keyed only by endpoint name and
     * driven by the endpoints a monitoring scope lists. Any exception during the fetch yields the
     * None marker instead of propagating.
     */
    public ActivityMetric.TimeAndMetricsByEndpoint getScopeActivityMetrics_NT(
        AuthCtx authCtx,
        UnifiedMonitoringExternalEndpointsScope.Sagemaker externalEndpointsScope,
        int connectTimeout,
        int socketTimeout
    ) {
        // Like the infrastructure variant, this requires that no transaction is attached to the
        // calling thread.
        TransactionContext.assertNoAttachedTransaction();
        ActivityMetric.TimeAndMetricsByEndpoint result;

        logger.infoV("Getting activity metrics from CloudWatch for scope %s using connection %s",
                externalEndpointsScope.name,
                externalEndpointsScope.connectionName);

        try {
            CloudWatchClient cloudWatchClient = CloudWatchUtils.loginCloudWatch(
                authCtx, externalEndpointsScope.connectionName, externalEndpointsScope.region, connectTimeout, socketTimeout);

            // The scope's listing defines which endpoints are kept. Insights results for other
            // endpoints in the region are dropped in fillExternalEndpointTimeAndMetrics.
            List<String> endpointNames = externalEndpointsScope.listEndpoints(authCtx).stream()
                .map(monitoring -> monitoring.endpointName)
                .collect(Collectors.toList());

            logger.infoV("Will fetch activity metrics from CloudWatch for at least %d external endpoints for scope %s using connection %s",
                    endpointNames.size(),
                    externalEndpointsScope.name,
                    externalEndpointsScope.connectionName);

            Pair<Instant, Instant> queryRange = getMetricsRequestRange(CLOUDWATCH_DELAY_MINUTES);

            result = new ActivityMetric.TimeAndMetricsByEndpoint();

            for (Tuple3<CloudWatchUtils.CloudWatchEndpointMetrics, String, Type> metric : metricsAndAggregationsAndTypes) {
                String metricName = metric._1.getMetricName();
                String aggregation = metric._2;
                Type type = metric._3;
                List<MetricDataResult> invocationsMetricData = fetchMetricData(metricName, aggregation, cloudWatchClient, queryRange.first,
                        queryRange.second);
                fillExternalEndpointTimeAndMetrics(result, endpointNames, metricName, invocationsMetricData, type);
            }

            String p95LatencyMetric = "Latency";
            List<MetricDataResult> latencyData = fetchP95LatencyMetricData(cloudWatchClient, endpointNames, queryRange.first, queryRange.second);
            fillExternalEndpointTimeAndMetrics(result, endpointNames, p95LatencyMetric, latencyData, Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);

            Pair<Long, Long> stepAlignedMetricsRange = getStepAlignedMetricsRange(queryRange.first, queryRange.second);
            // Runs only when every fetch above succeeded; the catch block below skips gap filling
            // and total mapping entirely.
            fillSparseActivityMetrics(result, endpointNames, stepAlignedMetricsRange.first, stepAlignedMetricsRange.second);

            ActivityMetric.TimeAndMetricsByEndpoint withTotalMetrics = ApiEndpointActivityMonitoringService.mapAverageToTotal(result);
            return withTotalMetrics;
        } catch (Exception e) {
            logger.errorV(e, "Failed to get activity metrics from CloudWatch for scope %s using connection %s",
                externalEndpointsScope.name,
                externalEndpointsScope.connectionName);
            // Assigned rather than returned so both paths exit through the single return below.
            result = new ActivityMetric.TimeAndMetricsByEndpoint.None();
        }

        return result;
    }
    /**
     * Routes each CloudWatch series to its DSS deployment and endpoint by comparing the series
     * label with each deployment's SageMaker endpoint name. The first matching pair wins. Series
     * with no match are counted as external and ignored.
     */
    private static void fillDssEndpointTimeAndMetrics(ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint,
                                       List<DeploymentAndEndpoint<SageMakerDeploymentInfo>> deploymentAndEndpoints,
                                       String metricName,
                                       List<MetricDataResult> metricResults,
                                       ActivityMetric.Type metricType) {
        int countDssEndpoints = 0;
        int countExternalEndpoints = 0;
        for (MetricDataResult resultData : metricResults) {
            logger.infoV(String.format("Processing fetched '%s' activity metric data", metricName));

            String remoteSageMakerEndpointName = resultData.label();
            // Linear search per series, so the cost grows with series times deployments. An
            // endpoint name shared by two deployments only ever feeds the first one listed.
            DeploymentAndEndpoint<SageMakerDeploymentInfo> deploymentAndEndpoint = deploymentAndEndpoints.stream()
                    .filter(de -> ((SageMakerDeploymentInfo) de.deploymentInfo).sageMakerEndpointName.equals(remoteSageMakerEndpointName))
                    .findFirst()
                    .orElse(null);

            if (deploymentAndEndpoint != null) {
                countDssEndpoints++;
                // Creates the deployment entry and the endpoint entry on first sight, so
                // deployments with no CloudWatch data never appear in the map.
                ActivityMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment = timeAndMetricsByDeploymentAndEndpoint.computeIfAbsent(deploymentAndEndpoint.deploymentId, ActivityMetric.TimeAndMetricsForDeployment::new);
                ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsForDeployment.timeAndMetricsForEndpoint.computeIfAbsent(deploymentAndEndpoint.endpointId, ActivityMetric.TimeAndMetricsForEndpoint::new);
                fillTimeAndMetrics(resultData, timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime, metricType);
                logger.debugV("Processed fetched '%s' activity metric data for endpoint %s on deployment %s", metricName, deploymentAndEndpoint.endpointId, deploymentAndEndpoint.deploymentId);
            } else {
                countExternalEndpoints++;
            }
        }
        logger.infoV("Processed fetched '%s' activity metric for %d DSS endpoints. %d external endpoints were detected and skipped.", metricName, countDssEndpoints, countExternalEndpoints);
    }

    /**
     * Keeps only series whose label is one of the scope's endpoint names and merges them by that
     * name. No deployment level exists in this result shape.
     */
    private void fillExternalEndpointTimeAndMetrics(ActivityMetric.TimeAndMetricsByEndpoint timeAndMetricsByEndpoint,
                                                    List<String> endpointNames,
                                                    String metricName,
                                                    List<MetricDataResult> metricResults,
                                                    ActivityMetric.Type metricType) {
        int countExternalEndpoints = 0;
        for (MetricDataResult resultData : metricResults) {
            logger.infoV(String.format("Processing fetched '%s' activity metric data", metricName));

            String remoteSageMakerEndpointName = resultData.label();
            // List.contains makes this a linear scan per series. Unknown endpoints are logged at
            // debug level only, not counted.
            if (!endpointNames.contains(remoteSageMakerEndpointName)) {
                logger.debugV("Could not find endpoint '%s' in the endpoint listing", remoteSageMakerEndpointName);
                continue;
            }
            countExternalEndpoints++;
            ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsByEndpoint.computeIfAbsent(remoteSageMakerEndpointName, ActivityMetric.TimeAndMetricsForEndpoint::new);
            fillTimeAndMetrics(resultData, timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime, metricType);
        }
        logger.infoV("Processed fetched '%s' activity metric data for %d external endpoints.", metricName, countExternalEndpoints);
    }


    /**
     * Builds and sends a single Insights request for one metric and aggregation. The request
     * covers every SageMaker endpoint in the client's region.
     */
    private List<MetricDataResult> fetchMetricData(String metricName, String aggregation, CloudWatchClient cloudWatchClient, Instant start, Instant end) throws IOException {
        GetMetricDataRequest dataRequest = buildMetricInsightsDataRequest(metricName, aggregation, start, end);
        logger.infoV("Querying CloudWatch Metric Insights for activity metric '%s'.", metricName);
        return CloudWatchUtils.fetchMetricDataResults(dataRequest, cloudWatchClient);
    }

    /**
     * Builds the p95 requests, possibly several when the query limit is reached, sends them one
     * after another, and concatenates their results. An IOException from any batch aborts the
     * whole fetch.
     */
    private List<MetricDataResult> fetchP95LatencyMetricData(CloudWatchClient cloudWatchClient, List<String> endpointNames, Instant start, Instant end) throws IOException {
        List<GetMetricDataRequest> latencyDataRequests = buildLatencyMetricRequests(cloudWatchClient, endpointNames, "p95", start, end);

        logger.infoV("Querying CloudWatch for activity metrics '%s' and '%s'.", CloudWatchUtils.CloudWatchEndpointMetrics.MODEL_LATENCY.getMetricName(), CloudWatchUtils.CloudWatchEndpointMetrics.OVERHEAD_LATENCY.getMetricName());

        List<MetricDataResult> results = new ArrayList<>();
        for (GetMetricDataRequest latencyRequestBatch : latencyDataRequests) {
            results.addAll(CloudWatchUtils.fetchMetricDataResults(latencyRequestBatch, cloudWatchClient));
        }

        return results;
    }

    /**
     * Pairs values and timestamps by index and adds each value into the metric of the given type
     * at that epoch-second key. Existing values at the same key are accumulated, not overwritten.
     */
    private static void fillTimeAndMetrics(MetricDataResult data, Map<Long, ActivityMetric.TimeAndMetrics> timeAndMetricsOrderedByTime, Type metricType) {
        List<Double> values = data.values();
        List<Instant> timestamps = data.timestamps();
        // Iterates over timestamps and reads values at the same index, so both lists must have
        // equal length.
        for (int i = 0; i <  timestamps.size(); i++) {
            ActivityMetric.TimeAndMetrics metrics = timeAndMetricsOrderedByTime.computeIfAbsent(
                timestamps.get(i).getEpochSecond(), ActivityMetric.TimeAndMetrics::new);
            // A fresh metric starts at 0, so the first series simply sets the value and later
            // series for the same type and minute add onto it.
            ActivityMetric metric = metrics.activityMetricsByType.computeIfAbsent(metricType, t -> new ActivityMetric(t, 0d));

            double value = values.get(i);
            // Request counts are scaled by 1/60, so 120 invocations in a one-minute bucket become
            // 2.0 per second. Both latency types are scaled by 1/1000 instead.
            if (metricType != Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST && metricType != Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST)
                value /= 60d; //Fix that the CloudWatch returns the SUM for a period of 1m instead of a value per second
            else
                value /= 1000d; //Convert ms to s
            // Worked case: ModelLatency 40000 and OverheadLatency 10000 in the same minute, both
            // of the AVG type, give 40 + 10 = 50 stored for that bucket.
            metric.setValue(value + metric.getValue());
        }
    }

    /**
     * The query has no WHERE clause and groups by EndpointName, so it returns one series per
     * endpoint. The fill methods then filter those series by label.
     */
    private GetMetricDataRequest buildMetricInsightsDataRequest(String metricName, String aggregation, Instant start, Instant end) {
        String query = "SELECT " + aggregation + "(" + metricName + ")\n" +
            "FROM SCHEMA(\"AWS/SageMaker\", EndpointName,VariantName) \n" +
            "GROUP BY EndpointName";

        MetricDataQuery dataQuery = MetricDataQuery.builder()
            .id("dku_" + metricName)
            .returnData(true)
            .period(QUERY_PERIOD_SECONDS)
            .expression(query)
            .build();

        return GetMetricDataRequest.builder()
            .metricDataQueries(dataQuery)
            .startTime(start)
            .endTime(end)
            .build();
    }

    /**
     * Turns the per-endpoint latency metric definitions into GetMetricData requests, each holding
     * at most MAX_METRIC_DATA_QUERIES_PER_REQUEST queries. An endpoint's queries and its
     * expression always go into the same request, because its expression refers to them by id.
     */
    private List<GetMetricDataRequest> buildLatencyMetricRequests(
            CloudWatchClient cloudWatchClient,
            List<String> endpointNames,
            String aggregation,
            Instant start,
            Instant end) throws IOException {

        Map<String, Set<Metric>> endpointMetricDefinitions = fetchLatencyMetricDefinitions(cloudWatchClient, endpointNames);
        List<GetMetricDataRequest> requests = new ArrayList<>();
        List<MetricDataQuery> metricDataQueries = new ArrayList<>();

        for (Map.Entry<String, Set<Metric>> entry : endpointMetricDefinitions.entrySet()) {
            String endpointName = entry.getKey();
            Set<Metric> endpointVariantMetrics = entry.getValue();
            try {
                // Integer division: 201 definitions count as 100 variants and are kept, while 202
                // count as 101 and the endpoint is skipped.
                if (endpointVariantMetrics.size() / 2 > MAX_ENDPOINT_VARIANTS) {
                    logger.warnV(String.format("Due to CloudWatch limitations, we cannot compute activity metrics for endpoints with more than %d variants", MAX_ENDPOINT_VARIANTS));
                    continue;
                }

                // The +1 reserves room for the endpoint's combining expression. Example: 480
                // pending plus 20 metrics plus 1 gives 501, so the 480 are flushed first and this
                // endpoint starts the next request.
                if ((metricDataQueries.size() + endpointVariantMetrics.size() + 1) > MAX_METRIC_DATA_QUERIES_PER_REQUEST) {
                    requests.add(GetMetricDataRequest.builder()
                            .metricDataQueries(metricDataQueries)
                            .startTime(start)
                            .endTime(end)
                            .build());
                    // After the flush the pending size is 0, so the next endpoint's ids restart at
                    // i0. Ids therefore stay unique only within each request.
                    metricDataQueries.clear();
                }

                // The pending size is passed as the id counter, so ids keep increasing within the
                // current batch without repeating.
                List<MetricDataQuery> endpointDataQueries = buildEndpointMetricDataQueries(
                        endpointName,
                        endpointVariantMetrics,
                        aggregation,
                        metricDataQueries.size()
                );

                metricDataQueries.addAll(endpointDataQueries);
            } catch (Exception e) {
                logger.warnV(e, "Failed to build latency metric data query for endpoint %s", endpointName);
            }
        }

        // Sends the last partial batch. With no endpoint definitions at all, the list stays empty
        // and no request is made.
        if (!metricDataQueries.isEmpty()) {
            requests.add(GetMetricDataRequest.builder()
                    .metricDataQueries(metricDataQueries)
                    .startTime(start)
                    .endTime(end)
                    .build());
        }

        return requests;
    }

    /**
     * Creates one hidden query per variant metric, with ids i<n> counting up from startingCounter.
     * It then adds one returned expression labelled with the endpoint name, so the fill methods
     * can match the result by label.
     */
    private List<MetricDataQuery> buildEndpointMetricDataQueries(
            String endpointName,
            Collection<Metric> endpointVariantMetrics,
            String aggregation,
            int startingCounter
    ) {
        // The only caller in this class passes "p95", so this check passes for every p95 request
        // built here.
        Preconditions.checkArgument(!aggregation.equals("Average"), "buildEndpointMetricDataQueries() should not be used with Average aggregation, use buildMetricInsightsGetMetricDataRequest() instead");

        List<MetricDataQuery> metricDataQueries = new ArrayList<>();
        for (Metric metric : endpointVariantMetrics) {
            MetricStat metricStat = MetricStat.builder()
                    .stat(aggregation)
                    .period(QUERY_PERIOD_SECONDS)
                    .metric(metric)
                    .build();
            metricDataQueries.add(MetricDataQuery.builder()
                    .id(String.format("i%d", startingCounter++))
                    .metricStat(metricStat)
                    .returnData(false)
                    .build());
        }
        // An endpoint with no remaining definitions produces no queries, not even the expression.
        if (!metricDataQueries.isEmpty()) {
            List<String> queryIds = metricDataQueries.stream().map(MetricDataQuery::id).collect(Collectors.toList());
            String listExpression = String.format("[%s]", String.join(",", queryIds));
            // The id replaces hyphens in the endpoint name with underscores and appends the
            // aggregation. The expression divides the sum over all variant series by their
            // datapoint count and multiplies by 2, where 2 matches the two latency metrics each
            // variant has.
            metricDataQueries.add(MetricDataQuery.builder()
                    .id(String.format("e_%s__latency__%s", endpointName.replace("-", "_"), aggregation))
                    .expression(String.format("SUM(%s) / DATAPOINT_COUNT(%s) * 2", listExpression, listExpression))
                    .returnData(true)
                    .label(endpointName)
                    .build());
        }
        return metricDataQueries;
    }

    /**
     * Asks CloudWatchUtils for the ModelLatency and OverheadLatency definitions of each named
     * endpoint. It then drops endpoints with no definitions and filters out definitions whose
     * dimensions include EndpointConfigName. Callers receive only usable per-variant definitions.
     */
    private static Map<String, Set<Metric>> fetchLatencyMetricDefinitions(CloudWatchClient cloudWatchClient, List<String> endpointNames) throws IOException {

        Map<String, Set<Metric>> endpointToMetricDefinitions = CloudWatchUtils.fetchMetricDefinitions(cloudWatchClient, endpointNames, Arrays.asList(
                CloudWatchUtils.CloudWatchEndpointMetrics.MODEL_LATENCY.getMetricName(),
                CloudWatchUtils.CloudWatchEndpointMetrics.OVERHEAD_LATENCY.getMetricName()
        ), true);

        // Case when an existing endpoint has no definition.
        // We can't know if this is because of an internal or external endpoint.
        endpointToMetricDefinitions.values().removeIf(Collection::isEmpty);

        // The sets are changed in place, so the filtering relies on the returned map and sets
        // being mutable.
        for (Set<Metric> definitions : endpointToMetricDefinitions.values()) {
            // Some pre-created variants have a ProductionVariant dimension with an EndpointConfigName value.
            // The latency metrics we want have a ProductionVariant dimension with a VariantName value.
            definitions.removeIf(def -> CloudWatchUtils.getDimensionNames(def).contains("EndpointConfigName"));
        }
        return endpointToMetricDefinitions;
    }

    /**
     * Floors start to its minute bucket and floors end to its bucket minus one full period.
     * Example: start 1000 gives 960, and end 4630 gives 4620 - 60 = 4560.
     */
    protected Pair<Long, Long> getStepAlignedMetricsRange(Instant start, Instant end) {
        long firstDataTimestampSeconds = start.getEpochSecond() - start.getEpochSecond() % QUERY_PERIOD_SECONDS;
        long lastDataTimestampSeconds = end.getEpochSecond() - end.getEpochSecond() % QUERY_PERIOD_SECONDS - QUERY_PERIOD_SECONDS;
        return new Pair<>(firstDataTimestampSeconds, lastDataTimestampSeconds);
    }

    /**
     * Static so that the static fill and fetch helpers can log as well. The name is a fixed logger
     * category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.sageMakerActivityMetricsFetchingService");

}
