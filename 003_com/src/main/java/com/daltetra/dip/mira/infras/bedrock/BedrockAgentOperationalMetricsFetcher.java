/*
 * Reads Bedrock agent invocation metrics from CloudWatch for one configured agent alias and writes
 * them as one row per time bucket. fetchAndWrite drops fetch windows that have no stable completed
 * bucket, opens a single CloudWatch client and runs fetchAndWriteBucket for each remaining window.
 * Each window gathers four Metrics Insights counts, an average TotalTime and a per-series p95
 * TotalTime. These are merged by bucket start into MetricsBucket objects, and only buckets with a
 * positive query count become rows. Every datapoint is truncated to its bucket start and kept only
 * inside the window's half-open range [queryStartInclusive, stableQueryEndExclusive).
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.externalinfras.sagemaker.CloudWatchUtils;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsRow;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.DimensionFilter;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.ListMetricsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.ListMetricsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.Metric;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricDataQuery;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricDataResult;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricStat;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.ScanBy;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Fetches operational metrics only for {@code AWS/Bedrock/Agents} and writes
 * them as platform operational metric rows.
 */
public class BedrockAgentOperationalMetricsFetcher extends AbstractBedrockOperationalMetricsFetcher {

    /**
     * Namespace used both in the Metrics Insights SCHEMA clause and in the ListMetrics and
     * MetricStat calls, so all queries read the same metric family.
     */
    private static final String NAMESPACE = "AWS/Bedrock/Agents";
    /**
     * Only datapoints whose Operation dimension equals this value are read, both in the SQL WHERE
     * clause and in the ListMetrics dimension filters.
     */
    private static final String INVOKE_AGENT_OPERATION = "InvokeAgent";
    private static final String TOTAL_TIME_METRIC = "TotalTime";
    /**
     * GetMetricData accepts at most 500 metric data queries per request, so the p95 fetch splits
     * its per-series queries into batches of this size.
     */
    private static final int MAX_METRIC_DATA_QUERIES_PER_REQUEST = 500;
    /**
     * Tolerance for floating-point noise when a SUM that should be a whole count comes back as a
     * double, for example 4.0000000001.
     */
    private static final double COUNT_INTEGER_EPSILON = 1.0e-6;

    public BedrockAgentOperationalMetricsFetcher(
            AuthCtx authCtx,
            BedrockMiraInfra infra,
            BedrockKnownAgent agent
    ) {
        super(authCtx, infra, agent);
    }

    @Override
    public DamOperationalMetricsFetchResult fetchAndWrite() throws Exception {
        // One prerequisites entry per time bucket granularity to fetch; each one carries its own
        // fetch context and connection.
        List<FetchPrerequisites> prerequisitesByBucket = loadFetchPrerequisites();

        List<FetchPrerequisites> stablePrerequisites = new ArrayList<>();
        DamOperationalMetricsFetchResult fetchResult = new DamOperationalMetricsFetchResult();
        // Starts at zero so that adding each window's count below never adds to a null.
        fetchResult.metricsRowsWrittenCount = 0L;

        for (FetchPrerequisites prerequisites : prerequisitesByBucket) {
            // A window without a stable completed bucket is skipped and only logged, so it adds
            // nothing to the written count and never opens a client.
            if (prerequisites.fetchContext().lacksStableCompletedBucket()) {
                logger.debugV(
                        "Skipping Bedrock AGENT operational metrics fetch for agent %s because there is no stable completed %s bucket after %s",
                        agent.id,
                        prerequisites.fetchContext().timeBucket().getDatasetValue(),
                        prerequisites.fetchContext().queryStartInclusive()
                );
                continue;
            }

            stablePrerequisites.add(prerequisites);
        }

        // Returning here avoids building a CloudWatch client when every window was skipped; the
        // result then reports 0 rows.
        if (stablePrerequisites.isEmpty()) {
            return fetchResult;
        }

        // One client, built from the first stable window's connection, serves every window;
        // try-with-resources closes it even if a window's fetch throws, and rows written by
        // earlier windows are not undone.
        try (CloudWatchClient cloudWatchClient = buildCloudWatchClient(stablePrerequisites.get(0).connection())) {
            for (FetchPrerequisites prerequisites : stablePrerequisites) {
                DamOperationalMetricsFetchResult result = fetchAndWriteBucket(cloudWatchClient, prerequisites);
                // The total is the sum over windows; for example, windows that write 12 and 7 rows
                // give 19.
                fetchResult.metricsRowsWrittenCount += result.metricsRowsWrittenCount;
            }
        }

        return fetchResult;
    }

    private DamOperationalMetricsFetchResult fetchAndWriteBucket(
            CloudWatchClient cloudWatchClient,
            FetchPrerequisites prerequisites
    ) throws Exception {
        logger.infoV(
                "Fetching Bedrock AGENT operational metrics for agent %s (%s) from %s to %s grouped by %s",
                agent.id,
                agent.bedrockAgentAliasArn,
                prerequisites.fetchContext().queryStartInclusive(),
                prerequisites.fetchContext().stableQueryEndExclusive(),
                prerequisites.fetchContext().timeBucket().getDatasetValue()
        );

        // Bucket starts are the keys; each MetricsBucket is filled field by field by the merge
        // calls that follow.
        Map<OffsetDateTime, MetricsBucket> buckets = newBucketMap();

        // CLIENT_ERRORS and SERVER_ERRORS both add into the same error count, while QUERIES and
        // THROTTLES overwrite theirs, so the order of these calls only matters for fields that
        // share a target.
        mergeCounts(buckets, queryMetricInsightsLong(cloudWatchClient, "SUM", "InvocationCount", prerequisites), MetricField.QUERIES);
        mergeCounts(buckets, queryMetricInsightsLong(cloudWatchClient, "SUM", "InvocationClientErrors", prerequisites), MetricField.CLIENT_ERRORS);
        mergeCounts(buckets, queryMetricInsightsLong(cloudWatchClient, "SUM", "InvocationServerErrors", prerequisites), MetricField.SERVER_ERRORS);
        mergeCounts(buckets, queryMetricInsightsLong(cloudWatchClient, "SUM", "InvocationThrottles", prerequisites), MetricField.THROTTLES);
        mergeLatencies(buckets, queryMetricInsightsDouble(cloudWatchClient, "AVG", TOTAL_TIME_METRIC, prerequisites), MetricField.AVG_LATENCY);
        // p95 cannot come from a Metrics Insights aggregate, so it is fetched per metric series
        // instead.
        mergeLatencies(buckets, fetchTotalTimeP95(cloudWatchClient, prerequisites), MetricField.P95_LATENCY);

        List<MiraPlatformOperationalMetricsRow> metricRows = new ArrayList<>();
        for (Map.Entry<OffsetDateTime, MetricsBucket> entry : buckets.entrySet()) {
            MetricsBucket bucket = entry.getValue();
            // A bucket with only errors, throttles or latency but no positive query count is left
            // out, which also hides buckets whose InvocationCount was dropped as non-integer.
            if (bucket.queriesCount == null || bucket.queriesCount <= 0) {
                continue;
            }

            metricRows.add(buildPlatformOperationalMetricRow(
                    infra,
                    agent,
                    prerequisites.fetchContext(),
                    entry.getKey(),
                    bucket.queriesCount,
                    defaultLong(bucket.errorsCount),
                    defaultLong(bucket.throttlesCount),
                    bucket.avgLatencyMs,
                    bucket.p95LatencyMs
            ));
        }

        // An empty list is still passed to the writer below; this branch only adds a debug log.
        if (metricRows.isEmpty()) {
            logger.debugV(
                    "No Bedrock AGENT operational metrics datapoints found for agent %s (%s) in window [%s, %s)",
                    agent.id,
                    agent.bedrockAgentAliasArn,
                    prerequisites.fetchContext().queryStartInclusive(),
                    prerequisites.fetchContext().stableQueryEndExclusive()
            );
        }

        return writePlatformOperationalMetricRows(metricRows);
    }

    private Map<OffsetDateTime, Long> queryMetricInsightsLong(
            CloudWatchClient cloudWatchClient,
            String aggregation,
            String metricName,
            FetchPrerequisites prerequisites
    ) throws IOException {
        // TreeMap keeps bucket starts in time order, matching the map returned by
        // queryMetricInsights.
        Map<OffsetDateTime, Long> values = new TreeMap<>();
        Map<OffsetDateTime, Double> rawValues = queryMetricInsights(cloudWatchClient, aggregation, metricName, prerequisites);
        for (Map.Entry<OffsetDateTime, Double> entry : rawValues.entrySet()) {
            // Values that are not close to a whole number are dropped for that bucket only; the
            // other buckets keep their counts.
            Long countValue = strictCountValueOrNull(entry.getValue(), metricName, entry.getKey());
            if (countValue != null) {
                values.put(entry.getKey(), countValue);
            }
        }
        return values;
    }

    private Map<OffsetDateTime, Double> queryMetricInsightsDouble(
            CloudWatchClient cloudWatchClient,
            String aggregation,
            String metricName,
            FetchPrerequisites prerequisites
    ) throws IOException {
        // Latencies need no integer check, so the raw doubles are returned unchanged.
        return queryMetricInsights(cloudWatchClient, aggregation, metricName, prerequisites);
    }

    private Map<OffsetDateTime, Double> queryMetricInsights(
            CloudWatchClient cloudWatchClient,
            String aggregation,
            String metricName,
            FetchPrerequisites prerequisites
    ) throws IOException {
        // Checked before the query is built because the ARN is put into the SQL text and is also
        // parsed for the account id.
        if (StringUtils.isBlank(agent.bedrockAgentAliasArn)) {
            throw new IllegalArgumentException("Missing bedrockAgentAliasArn on Bedrock agent configuration (" + describeAgentContext() + ")");
        }

        // With no GROUP BY, the query folds every series that matches the schema and filter, one
        // per ModelId for example, into a single result. Single quotes in the ARN are doubled by
        // escapeSql so the string literal stays closed.
        String query = String.format(
                "SELECT %s(%s) FROM SCHEMA(\"%s\", Operation, AgentAliasArn, ModelId) WHERE Operation = '%s' AND AgentAliasArn = '%s'",
                aggregation,
                metricName,
                NAMESPACE,
                INVOKE_AGENT_OPERATION,
                escapeSql(agent.bedrockAgentAliasArn)
        );

        // Query ids may hold only letters, digits and underscores, so other characters are
        // replaced; for example SUM and InvocationCount give dku_sum_invocationcount.
        MetricDataQuery metricQuery = MetricDataQuery.builder()
                .id(("dku_" + aggregation + "_" + metricName).replaceAll("[^a-zA-Z0-9_]", "_").toLowerCase())
                .expression(query)
                .accountId(BedrockArnUtils.extractAccountIdFromArn(agent.bedrockAgentAliasArn))
                .returnData(true)
                .period(getPeriodSeconds(prerequisites))
                .build();

        GetMetricDataRequest request = GetMetricDataRequest.builder()
                .metricDataQueries(metricQuery)
                .startTime(prerequisites.fetchContext().queryStartInclusive().toInstant())
                .endTime(prerequisites.fetchContext().stableQueryEndExclusive().toInstant())
                .scanBy(ScanBy.TIMESTAMP_ASCENDING)
                .build();

        List<MetricDataResult> results = CloudWatchUtils.fetchMetricDataResults(request, cloudWatchClient);

        Map<OffsetDateTime, Double> values = new TreeMap<>();
        for (MetricDataResult result : results) {
            List<Instant> timestamps = result.timestamps();
            List<Double> dataValues = result.values();
            // Iterating to the shorter list keeps timestamps and values paired even if their
            // lengths differ.
            for (int i = 0; i < Math.min(timestamps.size(), dataValues.size()); i++) {
                OffsetDateTime bucketStart = prerequisites.fetchContext().truncateToBucketStart(timestamps.get(i));
                // Datapoints whose bucket start falls before the window or at or after its stable
                // end are dropped, so partial or not-yet-stable buckets never reach a row.
                if (bucketStart.isBefore(prerequisites.fetchContext().queryStartInclusive()) || !bucketStart.isBefore(prerequisites.fetchContext().stableQueryEndExclusive())) {
                    continue;
                }

                // When two datapoints map to the same bucket start, the later one wins; the
                // earlier value is only logged.
                Double previousValue = values.put(bucketStart, dataValues.get(i));
                if (previousValue != null) {
                    logger.debugV(
                            "Received duplicate CloudWatch datapoint for bucketStart=%s, metric=%s (%s). Previous=%s, new=%s",
                            bucketStart,
                            metricName,
                            describeAgentContext(),
                            previousValue,
                            dataValues.get(i)
                    );
                }
            }
        }

        return values;
    }

    private Map<OffsetDateTime, Double> fetchTotalTimeP95(
            CloudWatchClient cloudWatchClient,
            FetchPrerequisites prerequisites
    ) throws IOException {
        // Each listed metric is one TotalTime series for this alias, for example one per ModelId.
        List<Metric> metrics = listTotalTimeMetrics(cloudWatchClient);
        Map<OffsetDateTime, Double> values = new TreeMap<>();
        if (metrics.isEmpty()) {
            logger.debugV("No Bedrock AGENT TotalTime CloudWatch metrics found for p95 fetch (%s)", describeAgentContext());
            return values;
        }

        Map<OffsetDateTime, P95BucketAggregation> p95Buckets = new TreeMap<>();
        // Batches cover [offset, toIndex); for example 1203 series give requests for 0 to 499, 500
        // to 999 and 1000 to 1202.
        for (int offset = 0; offset < metrics.size(); offset += MAX_METRIC_DATA_QUERIES_PER_REQUEST) {
            int toIndex = Math.min(offset + MAX_METRIC_DATA_QUERIES_PER_REQUEST, metrics.size());
            List<MetricDataQuery> queries = new ArrayList<>();
            for (int i = offset; i < toIndex; i++) {
                // The global index i, not the position in the batch, goes into the query id, so
                // ids stay unique and trace back to the metric list.
                queries.add(buildTotalTimeP95Query(metrics.get(i), i, prerequisites));
            }

            GetMetricDataRequest request = GetMetricDataRequest.builder()
                    .metricDataQueries(queries)
                    .startTime(prerequisites.fetchContext().queryStartInclusive().toInstant())
                    .endTime(prerequisites.fetchContext().stableQueryEndExclusive().toInstant())
                    .scanBy(ScanBy.TIMESTAMP_ASCENDING)
                    .build();
            addP95MetricDataResults(p95Buckets, CloudWatchUtils.fetchMetricDataResults(request, cloudWatchClient), prerequisites);
        }

        int skippedAmbiguousBuckets = 0;
        for (Map.Entry<OffsetDateTime, P95BucketAggregation> entry : p95Buckets.entrySet()) {
            P95BucketAggregation aggregation = entry.getValue();
            // Percentiles of different series cannot be combined, so a bucket gets a p95 only when
            // exactly one series had data in it; buckets with two or more series are counted and
            // left without p95.
            if (aggregation.seriesIds.size() == 1) {
                values.put(entry.getKey(), aggregation.value);
            }
            else {
                skippedAmbiguousBuckets++;
            }
        }

        if (skippedAmbiguousBuckets > 0) {
            logger.debugV(
                    "Skipped Bedrock AGENT TotalTime p95 for %d buckets because multiple CloudWatch metric series had data for alias %s (%s)",
                    skippedAmbiguousBuckets,
                    agent.bedrockAgentAliasArn,
                    describeAgentContext()
            );
        }

        return values;
    }

    private MetricDataQuery buildTotalTimeP95Query(Metric metric, int index, FetchPrerequisites prerequisites) {
        // The series' own dimensions are copied so the p95 statistic is computed for that one
        // series only.
        MetricStat metricStat = MetricStat.builder()
                .metric(Metric.builder()
                        .namespace(NAMESPACE)
                        .metricName(TOTAL_TIME_METRIC)
                        .dimensions(metric.dimensions())
                        .build())
                .period(getPeriodSeconds(prerequisites))
                .stat("p95")
                .build();

        return MetricDataQuery.builder()
                .id("dku_total_time_p95_" + index)
                .metricStat(metricStat)
                .accountId(BedrockArnUtils.extractAccountIdFromArn(agent.bedrockAgentAliasArn))
                .returnData(true)
                .build();
    }

    private List<Metric> listTotalTimeMetrics(CloudWatchClient cloudWatchClient) throws IOException {
        List<Metric> results = new ArrayList<>();
        ListMetricsRequest.Builder requestBuilder = ListMetricsRequest.builder()
                .namespace(NAMESPACE)
                .metricName(TOTAL_TIME_METRIC)
                .dimensions(
                        DimensionFilter.builder().name("Operation").value(INVOKE_AGENT_OPERATION).build(),
                        DimensionFilter.builder().name("AgentAliasArn").value(agent.bedrockAgentAliasArn).build()
                );

        // The same builder is reused for each page; the loop stops once a response comes back
        // without a next token.
        do {
            ListMetricsResponse response = cloudWatchClient.listMetrics(requestBuilder.build());
            int statusCode = response.sdkHttpResponse().statusCode();
            // Any non-200 status aborts the whole listing with an IOException instead of returning
            // a partial list.
            if (statusCode != 200) {
                throw new IOException(String.format("Listing Bedrock AGENT TotalTime CloudWatch metrics failed with code %d (%s)", statusCode, describeAgentContext()));
            }

            for (Metric metric : response.metrics()) {
                // Returned metrics are checked again on the client side, so only series with
                // exactly this metric name, operation and alias are kept.
                if (isExpectedTotalTimeMetric(metric)) {
                    results.add(metric);
                }
            }

            requestBuilder.nextToken(response.nextToken());
        } while (requestBuilder.build().nextToken() != null);

        return results;
    }

    private boolean isExpectedTotalTimeMetric(Metric metric) {
        // The alias ARN must match exactly; a metric missing either dimension fails the check
        // because the Optional is empty.
        return StringUtils.equals(TOTAL_TIME_METRIC, metric.metricName())
                && CloudWatchUtils.getMetricDimensionValue(metric, "Operation")
                .filter(dimensionValue -> INVOKE_AGENT_OPERATION.equals(dimensionValue))
                .isPresent()
                && CloudWatchUtils.getMetricDimensionValue(metric, "AgentAliasArn")
                .filter(agent.bedrockAgentAliasArn::equals)
                .isPresent();
    }

    private void addP95MetricDataResults(
            Map<OffsetDateTime, P95BucketAggregation> values,
            List<MetricDataResult> results,
            FetchPrerequisites prerequisites
    ) {
        for (MetricDataResult result : results) {
            // Collecting one series' datapoints per bucket first means a series is added to a
            // bucket's seriesIds once, even if it returned several datapoints for that bucket; the
            // later datapoint wins.
            Map<OffsetDateTime, Double> resultBuckets = new TreeMap<>();
            List<Instant> timestamps = result.timestamps();
            List<Double> dataValues = result.values();
            for (int i = 0; i < Math.min(timestamps.size(), dataValues.size()); i++) {
                OffsetDateTime bucketStart = prerequisites.fetchContext().truncateToBucketStart(timestamps.get(i));
                // Uses the same half-open window as queryMetricInsights, written as a keep
                // condition instead of a skip.
                if (!bucketStart.isBefore(prerequisites.fetchContext().queryStartInclusive())
                        && bucketStart.isBefore(prerequisites.fetchContext().stableQueryEndExclusive())) {
                    resultBuckets.put(bucketStart, dataValues.get(i));
                }
            }

            for (Map.Entry<OffsetDateTime, Double> entry : resultBuckets.entrySet()) {
                // Value is overwritten by each series with data, but fetchTotalTimeP95 uses it
                // only when a single series set it, so the overwrite order does not matter.
                P95BucketAggregation aggregation = values.computeIfAbsent(entry.getKey(), ignored -> new P95BucketAggregation());
                aggregation.seriesIds.add(result.id());
                aggregation.value = entry.getValue();
            }
        }
    }

    /**
     * Per-bucket state of the p95 fetch: the ids of the queries that returned data for the bucket,
     * and the last value seen.
     */
    private static class P95BucketAggregation {
        Set<String> seriesIds = new HashSet<>();
        Double value;
    }

    private int getPeriodSeconds(FetchPrerequisites prerequisites) {
        // Math.toIntExact throws ArithmeticException if the bucket duration does not fit in an
        // int, instead of sending a wrapped period.
        return Math.toIntExact(prerequisites.fetchContext().bucketDurationSeconds());
    }

    private void mergeCounts(Map<OffsetDateTime, MetricsBucket> buckets, Map<OffsetDateTime, Long> values, MetricField field) {
        for (Map.Entry<OffsetDateTime, Long> entry : values.entrySet()) {
            MetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), ignored -> new MetricsBucket());
            switch (field) {
                case QUERIES:
                    bucket.queriesCount = entry.getValue();
                    break;
                case CLIENT_ERRORS:
                case SERVER_ERRORS:
                    // Errors accumulate, so client errors 2 and server errors 1 in one bucket give
                    // errorsCount 3; a bucket with only one of them keeps that value.
                    bucket.errorsCount = defaultLong(bucket.errorsCount) + entry.getValue();
                    break;
                case THROTTLES:
                    // Each call overwrites one field, so calling mergeCounts twice with the same
                    // field keeps only the second map's values.
                    bucket.throttlesCount = entry.getValue();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported count field " + field);
            }
        }
    }

    private void mergeLatencies(Map<OffsetDateTime, MetricsBucket> buckets, Map<OffsetDateTime, Double> values, MetricField field) {
        for (Map.Entry<OffsetDateTime, Double> entry : values.entrySet()) {
            // Buckets created here hold only latencies unless a count also arrives for them;
            // fetchAndWriteBucket drops them when queriesCount stays null.
            MetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), ignored -> new MetricsBucket());
            switch (field) {
                case AVG_LATENCY:
                    bucket.avgLatencyMs = entry.getValue();
                    break;
                case P95_LATENCY:
                    bucket.p95LatencyMs = entry.getValue();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported latency field " + field);
            }
        }
    }

    private long defaultLong(Long value) {
        return value == null ? 0L : value;
    }

    private String escapeSql(String value) {
        // Doubling single quotes is the escaping that the query's quoted string literals expect;
        // the value must be non-null.
        return value.replace("'", "''");
    }

    /**
     * A null value counts as 0 rather than being dropped. A value further than
     * COUNT_INTEGER_EPSILON from its nearest whole number returns null, which leaves that metric out of
     * that bucket. For example, 3.0000004 becomes 3 and 2.5 is dropped.
     */
    private Long strictCountValueOrNull(Double value, String metricName, OffsetDateTime bucketStart) {
        if (value == null) {
            return 0L;
        }

        // Math.round rounds half up, so 2.5 becomes 3, but the difference of 0.5 is above the
        // tolerance and the value is still rejected below.
        long asLong = Math.round(value);
        if (Math.abs(value - asLong) > COUNT_INTEGER_EPSILON) {
            logger.debugV(
                    "Dropping non-integer CloudWatch count value for metric=%s, value=%s, bucketStart=%s (%s)",
                    metricName,
                    value,
                    bucketStart,
                    describeAgentContext()
            );
            return null;
        }

        return asLong;
    }

    /**
     * QUERIES, CLIENT_ERRORS, SERVER_ERRORS and THROTTLES go through mergeCounts, and AVG_LATENCY
     * and P95_LATENCY through mergeLatencies; passing a field to the other method throws
     * IllegalArgumentException.
     */
    private enum MetricField {
        QUERIES,
        CLIENT_ERRORS,
        SERVER_ERRORS,
        THROTTLES,
        AVG_LATENCY,
        P95_LATENCY
    }
}
