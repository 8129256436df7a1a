/*
 * Fetches invocation metrics for one Bedrock agent alias from CloudWatch, groups them into time
 * buckets and writes one row for each bucket that has invocations. fetchAndWrite drops fetch
 * prerequisites that have no stable completed bucket. It opens one CloudWatch client for the rest
 * and calls fetchAndWriteBucket for each, adding up the rows written. For each set of
 * prerequisites, counts and average latency come from Metrics Insights SQL queries, and p95 comes
 * from per-series stat queries over listed metric series. All values are keyed by truncated bucket
 * start and merged into a shared map of MetricsBucket before rows are built.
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Relies on the parent class for loadFetchPrerequisites, client building, the bucket map, row
 * building and writing, and the logger, agent and infra fields used throughout.
 */
public class BedrockAgentOperationalMetricsFetcher extends AbstractBedrockOperationalMetricsFetcher {
    private static final String NAMESPACE = "AWS/Bedrock/Agents";
    private static final String INVOKE_AGENT_OPERATION = "InvokeAgent";
    private static final String TOTAL_TIME_METRIC = "TotalTime";
    /**
     * Batch size for the p95 stat queries; for example, 1200 listed series are sent as three
     * requests of 500, 500 and 200 queries.
     */
    private static final int MAX_METRIC_DATA_QUERIES_PER_REQUEST = 500;
    /**
     * Tolerance for count values that should be whole numbers; 3.0000004 is kept as 3, while 3.2
     * is dropped.
     */
    private static final double COUNT_INTEGER_EPSILON = 1e-6;

    public BedrockAgentOperationalMetricsFetcher(AuthCtx authCtx, BedrockMiraInfra infra, BedrockKnownAgent agent) {
        super(authCtx, infra, agent);
    }

    @Override
    public DamOperationalMetricsFetchResult fetchAndWrite() throws Exception {
        // Each entry carries a fetch context with its own time bucket and query window, and each
        // is handled independently below.
        List<FetchPrerequisites> prerequisitesByBucket = loadFetchPrerequisites();
        List<FetchPrerequisites> stablePrerequisites = new ArrayList<>();
        DamOperationalMetricsFetchResult fetchResult = new DamOperationalMetricsFetchResult();
        // Starts at zero so the per-bucket counts can be added, and so the result is valid when it
        // is returned early with nothing fetched.
        fetchResult.metricsRowsWrittenCount = 0L;

        for (FetchPrerequisites prerequisites : prerequisitesByBucket) {
            // An entry without a stable completed bucket is only logged and is never queried or
            // written.
            if (prerequisites.fetchContext().lacksStableCompletedBucket()) {
                this.logger.debugV("Skipping Bedrock Agents Classic operational metrics fetch for agent %s because there is no stable completed %s bucket after %s",
                        this.agent.id,
                        prerequisites.fetchContext().timeBucket().getDatasetValue(),
                        prerequisites.fetchContext().queryStartInclusive());
                continue;
            }
            stablePrerequisites.add(prerequisites);
        }

        // Returns before a CloudWatch client is built when no entry is left to query.
        if (stablePrerequisites.isEmpty()) {
            return fetchResult;
        }

        // The client is built from the first stable entry and reused for all of them;
        // try-with-resources closes it after the last bucket or on the first exception.
        try (CloudWatchClient cloudWatchClient = buildCloudWatchClient(stablePrerequisites.get(0))) {
            for (FetchPrerequisites prerequisites : stablePrerequisites) {
                // Only the rows-written count is taken from each per-bucket result.
                fetchResult.metricsRowsWrittenCount += fetchAndWriteBucket(cloudWatchClient, prerequisites).metricsRowsWrittenCount;
            }
        }

        return fetchResult;
    }

    private DamOperationalMetricsFetchResult fetchAndWriteBucket(CloudWatchClient cloudWatchClient,
                                                                 FetchPrerequisites prerequisites) throws Exception {
        this.logger.infoV("Fetching Bedrock Agents Classic operational metrics for agent %s (%s) from %s to %s grouped by %s",
                this.agent.id,
                this.agent.bedrockAgentAliasArn,
                prerequisites.fetchContext().queryStartInclusive(),
                prerequisites.fetchContext().stableQueryEndExclusive(),
                prerequisites.fetchContext().timeBucket().getDatasetValue());

        Map<OffsetDateTime, MetricsBucket> buckets = newBucketMap();

        // Each merge fills its own MetricsBucket field for every bucket start returned, so the
        // merges can run in any order; only the two error counts share a field.
        mergeCounts(
                buckets,
                queryMetricInsightsLong(cloudWatchClient, "SUM", "InvocationCount", prerequisites),
                MetricField.QUERIES);
        // Client and server errors are summed into errorsCount; 2 client errors and 1 server error
        // in a bucket give 3.
        mergeCounts(
                buckets,
                queryMetricInsightsLong(cloudWatchClient, "SUM", "InvocationClientErrors", prerequisites),
                MetricField.CLIENT_ERRORS);
        mergeCounts(
                buckets,
                queryMetricInsightsLong(cloudWatchClient, "SUM", "InvocationServerErrors", prerequisites),
                MetricField.SERVER_ERRORS);
        mergeCounts(
                buckets,
                queryMetricInsightsLong(cloudWatchClient, "SUM", "InvocationThrottles", prerequisites),
                MetricField.THROTTLES);
        // The average stays a double and goes through mergeLatencies, so it skips the whole-number
        // check that counts get.
        mergeLatencies(
                buckets,
                queryMetricInsightsDouble(cloudWatchClient, "AVG", TOTAL_TIME_METRIC, prerequisites),
                MetricField.AVG_LATENCY);
        // p95 is not queried through SQL here; it comes from per-series stat queries, and buckets
        // covered by several series get no value.
        mergeLatencies(
                buckets,
                fetchTotalTimeP95(cloudWatchClient, prerequisites),
                MetricField.P95_LATENCY);
        // COUNT of TotalTime gives the latency sample count for the bucket, so it is checked as a
        // whole number like the other counts.
        mergeCounts(
                buckets,
                queryMetricInsightsLong(cloudWatchClient, "COUNT", TOTAL_TIME_METRIC, prerequisites),
                MetricField.LATENCY_SAMPLE_COUNT);

        List<MiraPlatformOperationalMetricsRow> metricRows = new ArrayList<>();
        for (Entry<OffsetDateTime, MetricsBucket> entry : buckets.entrySet()) {
            MetricsBucket bucket = entry.getValue();
            // A bucket with no invocation count, or a count of zero, yields no row even if errors,
            // throttles or latencies were found for it.
            if (bucket.queriesCount == null || bucket.queriesCount <= 0L) {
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
                    bucket.p95LatencyMs,
                    bucket.latencySampleCount));
        }

        // The empty list is still handed to the writer below; this branch only logs.
        if (metricRows.isEmpty()) {
            this.logger.debugV("No Bedrock Agents Classic operational metrics datapoints found for agent %s (%s) in window [%s, %s)",
                    this.agent.id,
                    this.agent.bedrockAgentAliasArn,
                    prerequisites.fetchContext().queryStartInclusive(),
                    prerequisites.fetchContext().stableQueryEndExclusive());
        }

        return writePlatformOperationalMetricRows(infra, agent, prerequisites.fetchContext(), metricRows);
    }

    /**
     * Turns the raw doubles into longs through strictCountValueOrNull: a null datapoint becomes 0,
     * and a non-integer one is left out of the map.
     */
    private Map<OffsetDateTime, Long> queryMetricInsightsLong(CloudWatchClient cloudWatchClient,
                                                              String aggregation,
                                                              String metricName,
                                                              FetchPrerequisites prerequisites) throws IOException {
        // TreeMap keeps bucket starts in time order.
        Map<OffsetDateTime, Long> values = new TreeMap<>();
        for (Entry<OffsetDateTime, Double> entry : queryMetricInsights(cloudWatchClient, aggregation, metricName, prerequisites).entrySet()) {
            Long countValue = strictCountValueOrNull(entry.getValue(), metricName, entry.getKey());
            if (countValue != null) {
                values.put(entry.getKey(), countValue);
            }
        }
        return values;
    }

    private Map<OffsetDateTime, Double> queryMetricInsightsDouble(CloudWatchClient cloudWatchClient,
                                                                  String aggregation,
                                                                  String metricName,
                                                                  FetchPrerequisites prerequisites) throws IOException {
        return queryMetricInsights(cloudWatchClient, aggregation, metricName, prerequisites);
    }

    private Map<OffsetDateTime, Double> queryMetricInsights(CloudWatchClient cloudWatchClient,
                                                            String aggregation,
                                                            String metricName,
                                                            FetchPrerequisites prerequisites) throws IOException {
        // The alias ARN feeds the query filter, the account id and the dimension filters, so a
        // blank one stops the fetch with an exception.
        if (StringUtils.isBlank(agent.bedrockAgentAliasArn)) {
            throw new IllegalArgumentException("Missing bedrockAgentAliasArn on Bedrock Agents Classic agent configuration (" + describeAgentContext() + ")");
        }

        // The query has no GROUP BY, so Metrics Insights returns one series that aggregates all
        // ModelId values for the alias; for example, SELECT SUM(InvocationCount) FROM
        // SCHEMA("AWS/Bedrock/Agents", Operation, AgentAliasArn, ModelId) WHERE ...
        String query = String.format(
                "SELECT %s(%s) FROM SCHEMA(\"%s\", Operation, AgentAliasArn, ModelId) WHERE Operation = '%s' AND AgentAliasArn = '%s'",
                aggregation,
                metricName,
                NAMESPACE,
                INVOKE_AGENT_OPERATION,
                escapeSql(agent.bedrockAgentAliasArn));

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

        List<MetricDataResult> results = fetchMetricDataResults(request, cloudWatchClient);

        Map<OffsetDateTime, Double> values = new TreeMap<>();
        for (MetricDataResult result : results) {
            List<Instant> timestamps = result.timestamps();
            List<Double> dataValues = result.values();
            // Timestamps and values are paired by index, stopping at the shorter list.
            for (int i = 0; i < Math.min(timestamps.size(), dataValues.size()); i++) {
                OffsetDateTime bucketStart = prerequisites.fetchContext().truncateToBucketStart(timestamps.get(i));
                // Only buckets inside [queryStartInclusive, stableQueryEndExclusive) are kept,
                // which drops any datapoint that falls into an unfinished bucket.
                if (!bucketStart.isBefore(prerequisites.fetchContext().queryStartInclusive())
                        && bucketStart.isBefore(prerequisites.fetchContext().stableQueryEndExclusive())) {
                    // A later datapoint for the same bucket replaces the earlier one; the
                    // replacement is only logged.
                    Double previousValue = values.put(bucketStart, dataValues.get(i));
                    if (previousValue != null) {
                        this.logger.debugV("Received duplicate CloudWatch datapoint for bucketStart=%s, metric=%s (%s). Previous=%s, new=%s",
                                bucketStart, metricName, describeAgentContext(), previousValue, dataValues.get(i));
                    }
                }
            }
        }
        return values;
    }

    private Map<OffsetDateTime, Double> fetchTotalTimeP95(CloudWatchClient cloudWatchClient,
                                                          FetchPrerequisites prerequisites) throws IOException {
        // Each listed series differs in its dimensions, for example its ModelId, and each gets its
        // own p95 query.
        List<Metric> metrics = listTotalTimeMetrics(cloudWatchClient);
        Map<OffsetDateTime, Double> values = new TreeMap<>();
        if (metrics.isEmpty()) {
            this.logger.debugV("No Bedrock Agents Classic TotalTime CloudWatch metrics found for p95 fetch (%s)",
                    describeAgentContext());
            return values;
        }

        Map<OffsetDateTime, P95BucketAggregation> p95Buckets = new TreeMap<>();
        for (int offset = 0; offset < metrics.size(); offset += MAX_METRIC_DATA_QUERIES_PER_REQUEST) {
            int toIndex = Math.min(offset + MAX_METRIC_DATA_QUERIES_PER_REQUEST, metrics.size());
            List<MetricDataQuery> queries = new ArrayList<>();
            for (int i = offset; i < toIndex; i++) {
                // The global index i, not the position in the batch, is used for the id, so series
                // in different batches never share an id; this matters because
                // addP95MetricDataResults counts distinct ids per bucket across all batches.
                queries.add(buildTotalTimeP95Query(metrics.get(i), i, prerequisites));
            }
            GetMetricDataRequest request = GetMetricDataRequest.builder()
                    .metricDataQueries(queries)
                    .startTime(prerequisites.fetchContext().queryStartInclusive().toInstant())
                    .endTime(prerequisites.fetchContext().stableQueryEndExclusive().toInstant())
                    .scanBy(ScanBy.TIMESTAMP_ASCENDING)
                    .build();
            addP95MetricDataResults(p95Buckets, fetchMetricDataResults(request, cloudWatchClient), prerequisites);
        }

        // Percentiles of distinct series cannot be combined, so only buckets fed by a single series are kept
        int skippedAmbiguousBuckets = 0;
        for (Entry<OffsetDateTime, P95BucketAggregation> entry : p95Buckets.entrySet()) {
            P95BucketAggregation aggregation = entry.getValue();
            // Exactly one series had data for this bucket; its value is used.
            if (aggregation.seriesIds.size() == 1) {
                values.put(entry.getKey(), aggregation.value);
            } else {
                skippedAmbiguousBuckets++;
            }
        }

        if (skippedAmbiguousBuckets > 0) {
            this.logger.debugV("Skipped Bedrock Agents Classic TotalTime p95 for %d buckets because multiple CloudWatch metric series had data for alias %s (%s)",
                    skippedAmbiguousBuckets, agent.bedrockAgentAliasArn, describeAgentContext());
        }

        return values;
    }

    /**
     * Builds a p95 stat query for one listed series, reusing its exact dimensions and the bucket
     * period.
     */
    private MetricDataQuery buildTotalTimeP95Query(Metric metric, int index, FetchPrerequisites prerequisites) {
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

    /**
     * Collects every TotalTime series for the alias, following pagination tokens.
     */
    private List<Metric> listTotalTimeMetrics(CloudWatchClient cloudWatchClient) throws IOException {
        List<Metric> results = new ArrayList<>();
        ListMetricsRequest.Builder requestBuilder = ListMetricsRequest.builder()
                .namespace(NAMESPACE)
                .metricName(TOTAL_TIME_METRIC)
                .dimensions(
                        DimensionFilter.builder()
                                .name("Operation")
                                .value(INVOKE_AGENT_OPERATION)
                                .build(),
                        DimensionFilter.builder()
                                .name("AgentAliasArn")
                                .value(agent.bedrockAgentAliasArn)
                                .build());

        do {
            ListMetricsResponse response = cloudWatchClient.listMetrics(requestBuilder.build());
            // A non-200 response aborts the whole fetch with an IOException.
            int statusCode = response.sdkHttpResponse().statusCode();
            if (statusCode != 200) {
                throw new IOException(String.format("Listing Bedrock Agents Classic TotalTime CloudWatch metrics failed with code %d (%s)",
                        statusCode, describeAgentContext()));
            }
            for (Metric metric : response.metrics()) {
                // The name and dimension values are checked again on the client side, so only
                // exact matches are kept.
                if (isExpectedTotalTimeMetric(metric)) {
                    results.add(metric);
                }
            }
            // Copies the response token into the builder; the loop ends when the rebuilt request
            // carries no token, which means the last page was read.
            requestBuilder.nextToken(response.nextToken());
        } while (requestBuilder.build().nextToken() != null);

        return results;
    }

    /**
     * A series is kept only when its metric name, Operation value and AgentAliasArn value all
     * match exactly.
     */
    private boolean isExpectedTotalTimeMetric(Metric metric) {
        return StringUtils.equals(TOTAL_TIME_METRIC, metric.metricName())
                && CloudWatchUtils.getMetricDimensionValue(metric, "Operation")
                        .filter(INVOKE_AGENT_OPERATION::equals)
                        .isPresent()
                && CloudWatchUtils.getMetricDimensionValue(metric, "AgentAliasArn")
                        .filter(agent.bedrockAgentAliasArn::equals)
                        .isPresent();
    }

    /**
     * Folds each series' datapoints into per-bucket aggregations that record which query ids had
     * data for that bucket.
     */
    private void addP95MetricDataResults(Map<OffsetDateTime, P95BucketAggregation> values,
                                         List<MetricDataResult> results,
                                         FetchPrerequisites prerequisites) {
        for (MetricDataResult result : results) {
            // A per-result map makes each series count once per bucket; its last datapoint for
            // that bucket wins.
            Map<OffsetDateTime, Double> resultBuckets = new TreeMap<>();
            List<Instant> timestamps = result.timestamps();
            List<Double> dataValues = result.values();
            for (int i = 0; i < Math.min(timestamps.size(), dataValues.size()); i++) {
                OffsetDateTime bucketStart = prerequisites.fetchContext().truncateToBucketStart(timestamps.get(i));
                if (!bucketStart.isBefore(prerequisites.fetchContext().queryStartInclusive())
                        && bucketStart.isBefore(prerequisites.fetchContext().stableQueryEndExclusive())) {
                    resultBuckets.put(bucketStart, dataValues.get(i));
                }
            }

            for (Entry<OffsetDateTime, Double> entry : resultBuckets.entrySet()) {
                P95BucketAggregation aggregation = values.computeIfAbsent(entry.getKey(), ignored -> new P95BucketAggregation());
                // The set collects the ids of the series seen for the bucket, and its size decides
                // later whether the bucket is kept.
                aggregation.seriesIds.add(result.id());
                // Each series overwrites the value, so the value only stands for the bucket when
                // the set holds a single id.
                aggregation.value = entry.getValue();
            }
        }
    }

    /**
     * Per-bucket record of the series ids seen and the last p95 value written.
     */
    private static class P95BucketAggregation {
        private Set<String> seriesIds = new HashSet<>();
        private Double value;
    }

    private int getPeriodSeconds(FetchPrerequisites prerequisites) {
        // toIntExact throws ArithmeticException if the bucket duration does not fit in an int.
        return Math.toIntExact(prerequisites.fetchContext().bucketDurationSeconds());
    }

    private void mergeCounts(Map<OffsetDateTime, MetricsBucket> buckets,
                             Map<OffsetDateTime, Long> values,
                             MetricField field) {
        for (Entry<OffsetDateTime, Long> entry : values.entrySet()) {
            // Creates the bucket on first sight, so a bucket can exist with only some of its
            // fields set.
            MetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), ignored -> new MetricsBucket());
            switch (field) {
                case QUERIES:
                    bucket.queriesCount = entry.getValue();
                    break;
                case CLIENT_ERRORS:
                case SERVER_ERRORS:
                    bucket.errorsCount = defaultLong(bucket.errorsCount) + entry.getValue();
                    break;
                case THROTTLES:
                    bucket.throttlesCount = entry.getValue();
                    break;
                case LATENCY_SAMPLE_COUNT:
                    bucket.latencySampleCount = entry.getValue();
                    break;
                // Reached only for the latency fields, which must go through mergeLatencies.
                default:
                    throw new IllegalArgumentException("Unsupported count field " + field);
            }
        }
    }

    private void mergeLatencies(Map<OffsetDateTime, MetricsBucket> buckets,
                                Map<OffsetDateTime, Double> values,
                                MetricField field) {
        for (Entry<OffsetDateTime, Double> entry : values.entrySet()) {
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

    /**
     * Treats a missing count as zero, for errors and throttles.
     */
    private long defaultLong(Long value) {
        return value == null ? 0L : value;
    }

    private String escapeSql(String value) {
        // Doubles each single quote so the ARN stays inside the quoted SQL literal; for example,
        // a'b becomes a''b.
        return value.replace("'", "''");
    }

    /**
     * A null datapoint returns 0 and is kept, while a non-integer value returns null and is
     * dropped by the caller.
     */
    private Long strictCountValueOrNull(Double value, String metricName, OffsetDateTime bucketStart) {
        if (value == null) {
            return 0L;
        }

        // Math.round takes the nearest whole number, so a value just below one, e.g. 4.9999999,
        // becomes 5 and is within the tolerance.
        long asLong = Math.round(value);
        if (Math.abs(value - asLong) > COUNT_INTEGER_EPSILON) {
            this.logger.debugV("Dropping non-integer CloudWatch count value for metric=%s, value=%s, bucketStart=%s (%s)",
                    metricName, value, bucketStart, describeAgentContext());
            return null;
        }
        return asLong;
    }

    /**
     * Selects which MetricsBucket field a merge writes; the count fields go through mergeCounts
     * and the latency fields through mergeLatencies.
     */
    private enum MetricField {
        QUERIES,
        CLIENT_ERRORS,
        SERVER_ERRORS,
        THROTTLES,
        LATENCY_SAMPLE_COUNT,
        AVG_LATENCY,
        P95_LATENCY
    }
}
