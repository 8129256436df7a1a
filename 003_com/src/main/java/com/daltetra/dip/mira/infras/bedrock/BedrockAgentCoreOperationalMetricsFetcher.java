/*
 * Queries CloudWatch for one AgentCore runtime endpoint and turns the datapoints into platform
 * metrics rows, one row per bucket. The overridden loadFetchPrerequisites first checks that the
 * runtime ARN, runtime name and endpoint name are present. fetchAndWrite then skips contexts with
 * no stable completed bucket, opens one client and calls fetchAndWriteBucket for each remaining
 * context. That method runs six metric queries, merges them by bucket start into MetricsBucket
 * entries, and writes only buckets that recorded at least one invocation. Count series must be
 * whole numbers, while latency values pass through as they are.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.externalinfras.sagemaker.CloudWatchUtils;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsRow;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.Dimension;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.Metric;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricDataQuery;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricDataResult;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricStat;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.ScanBy;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Fetches Bedrock AgentCore operational metrics from CloudWatch and writes them as platform operational metrics rows.
 * Input: configured AgentCore endpoint identity + query scheduling config.
 * Output: returns fetch result stats.
 */
public class BedrockAgentCoreOperationalMetricsFetcher extends AbstractBedrockOperationalMetricsFetcher {

    private static final String NAMESPACE = "AWS/Bedrock-AgentCore";
    private static final String OPERATION_DIMENSION_VALUE = "InvokeAgentRuntime";
    /**
     * Tolerance for treating a count as whole. For example, 3.0000004 is accepted as 3, but 2.5 is
     * rejected.
     */
    private static final double COUNT_INTEGER_EPSILON = 1e-6;

    public BedrockAgentCoreOperationalMetricsFetcher(AuthCtx authCtx, BedrockMiraInfra infra, BedrockKnownAgent agent) {
        super(authCtx, infra, agent);
    }

    @Override
    public DamOperationalMetricsFetchResult fetchAndWrite() throws Exception {
        // The override throws IllegalArgumentException here if any AgentCore identifier is blank,
        // before the connection is read.
        List<FetchPrerequisites> prerequisitesByBucket = loadFetchPrerequisites();
        List<FetchPrerequisites> stablePrerequisites = new ArrayList<>();
        DamOperationalMetricsFetchResult fetchResult = new DamOperationalMetricsFetchResult();
        // Starts at zero so the early return reports no rows and the += below has a starting
        // value.
        fetchResult.metricsRowsWrittenCount = 0L;

        for (FetchPrerequisites prerequisites : prerequisitesByBucket) {
            if (prerequisites.fetchContext().lacksStableCompletedBucket()) {
                logger.debugV("Skipping Bedrock AGENT_CORE operational metrics fetch for agent %s because there is no stable completed %s bucket after %s",
                        agent.id,
                        prerequisites.fetchContext().timeBucket().getDatasetValue(),
                        prerequisites.fetchContext().queryStartInclusive());
            } else {
                stablePrerequisites.add(prerequisites);
            }
        }

        // Returns without building a CloudWatch client when no context has a stable bucket.
        if (stablePrerequisites.isEmpty()) {
            return fetchResult;
        }

        // One client serves every context, because they all share one connection.
        // Try-with-resources closes it after the last bucket, or when a fetch throws.
        try (CloudWatchClient cloudWatchClient = buildCloudWatchClient(stablePrerequisites.get(0).connection())) {
            for (FetchPrerequisites prerequisites : stablePrerequisites) {
                fetchResult.metricsRowsWrittenCount += fetchAndWriteBucket(cloudWatchClient, prerequisites).metricsRowsWrittenCount;
            }
        }
        return fetchResult;
    }

    private DamOperationalMetricsFetchResult fetchAndWriteBucket(CloudWatchClient cloudWatchClient, FetchPrerequisites prerequisites) throws Exception {
        logger.infoV("Fetching Bedrock AGENT_CORE operational metrics for agent %s (%s / %s) from %s to %s grouped by %s",
                agent.id,
                agent.agentRuntimeArn,
                agent.agentRuntimeEndpointName,
                prerequisites.fetchContext().queryStartInclusive(),
                prerequisites.fetchContext().stableQueryEndExclusive(),
                prerequisites.fetchContext().timeBucket().getDatasetValue());

        Map<OffsetDateTime, MetricsBucket> buckets = newBucketMap();
        // Invocations fill the query count. A bucket only becomes a row if this series gives it a
        // positive value.
        mergeLongSeries(buckets, fetchMetricLong(cloudWatchClient, "Invocations", "Sum", prerequisites), MetricField.QUERIES);
        // System errors and user errors both go into errorsCount and are added together. For
        // example, 2 system errors and 3 user errors in a bucket give 5.
        mergeLongSeries(buckets, fetchMetricLong(cloudWatchClient, "System Errors", "Sum", prerequisites), MetricField.SYSTEM_ERRORS);
        mergeLongSeries(buckets, fetchMetricLong(cloudWatchClient, "User Errors", "Sum", prerequisites), MetricField.USER_ERRORS);
        mergeLongSeries(buckets, fetchMetricLong(cloudWatchClient, "Throttles", "Sum", prerequisites), MetricField.THROTTLES);
        mergeDoubleSeries(buckets, fetchMetricDouble(cloudWatchClient, "Latency", "Average", prerequisites), MetricField.AVG_LATENCY);
        // p95 is passed as the stat string just like Average, and both latency series keep their
        // double values unchanged.
        mergeDoubleSeries(buckets, fetchMetricDouble(cloudWatchClient, "Latency", "p95", prerequisites), MetricField.P95_LATENCY);

        List<MiraPlatformOperationalMetricsRow> metricRows = new ArrayList<>();
        for (Map.Entry<OffsetDateTime, MetricsBucket> entry : buckets.entrySet()) {
            MetricsBucket bucket = entry.getValue();
            // Skips a bucket whose invocation count is missing or zero, even if it has errors,
            // throttles or latency values. A null invocation datapoint becomes 0, so that bucket
            // is skipped too.
            if (bucket.queriesCount != null && bucket.queriesCount > 0) {
                // Missing error or throttle counts are written as 0, while missing latency values
                // stay null.
                metricRows.add(buildPlatformOperationalMetricRow(
                        infra,
                        agent,
                        prerequisites.fetchContext(),
                        entry.getKey(),
                        bucket.queriesCount,
                        defaultLong(bucket.errorsCount),
                        defaultLong(bucket.throttlesCount),
                        bucket.avgLatencyMs,
                        bucket.p95LatencyMs));
            }
        }
        // Only logs. The empty list is still handed to writePlatformOperationalMetricRows, whose
        // result is returned.
        if (metricRows.isEmpty()) {
            logger.debugV("No Bedrock AGENT_CORE operational metrics datapoints found for agent %s (%s / %s) in window [%s, %s)",
                    agent.id,
                    agent.agentRuntimeArn,
                    agent.agentRuntimeEndpointName,
                    prerequisites.fetchContext().queryStartInclusive(),
                    prerequisites.fetchContext().stableQueryEndExclusive());
        }
        return writePlatformOperationalMetricRows(metricRows);
    }

    /**
     * Converts each double with strictCountValueOrNull. A null datapoint becomes 0, and a
     * non-integer one is left out, so that bucket simply lacks this metric.
     */
    private Map<OffsetDateTime, Long> fetchMetricLong(CloudWatchClient cloudWatchClient, String metricName, String statistic, FetchPrerequisites prerequisites) throws IOException {
        Map<OffsetDateTime, Long> values = new TreeMap<>();
        for (Map.Entry<OffsetDateTime, Double> entry : fetchMetricDouble(cloudWatchClient, metricName, statistic, prerequisites).entrySet()) {
            Long countValue = strictCountValueOrNull(entry.getValue(), metricName, entry.getKey());
            if (countValue != null) {
                values.put(entry.getKey(), countValue);
            }
        }
        return values;
    }

    private Map<OffsetDateTime, Double> fetchMetricDouble(CloudWatchClient cloudWatchClient, String metricName, String statistic, FetchPrerequisites prerequisites) throws IOException {
        // Selects the series by three dimensions: the runtime ARN, the fixed operation, and a Name
        // made as runtime name plus "::" plus endpoint name. For example, runtime "rt" and
        // endpoint "prod" give "rt::prod".
        List<Dimension> dimensions = List.of(
                Dimension.builder().name("Resource").value(agent.agentRuntimeArn).build(),
                Dimension.builder().name("Operation").value(OPERATION_DIMENSION_VALUE).build(),
                Dimension.builder().name("Name").value(agent.agentRuntimeName + "::" + agent.agentRuntimeEndpointName).build());

        // The CloudWatch period equals the bucket duration, so each datapoint covers one bucket.
        // toIntExact throws ArithmeticException if the duration does not fit in an int.
        int periodSeconds = Math.toIntExact(prerequisites.fetchContext().bucketDurationSeconds());
        Metric metric = Metric.builder()
                .namespace(NAMESPACE)
                .metricName(metricName)
                .dimensions(dimensions)
                .build();
        MetricStat metricStat = MetricStat.builder()
                .metric(metric)
                .period(periodSeconds)
                .stat(statistic)
                .build();
        MetricDataQuery metricQuery = MetricDataQuery.builder()
                .id(("dku_" + metricName + "_" + statistic).replaceAll("[^a-zA-Z0-9_]", "_").toLowerCase())
                .metricStat(metricStat)
                .accountId(BedrockArnUtils.extractAccountIdFromArn(agent.agentRuntimeArn))
                .returnData(true)
                .build();
        // The requested window runs from queryStartInclusive to stableQueryEndExclusive, with
        // datapoints ordered by ascending timestamp.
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
            // Timestamps and values are paired by index, stopping at the shorter list so a length
            // mismatch cannot go out of range.
            for (int i = 0; i < Math.min(timestamps.size(), dataValues.size()); i++) {
                OffsetDateTime bucketStart = prerequisites.fetchContext().truncateToBucketStart(timestamps.get(i));
                // Keeps a bucket only if it lies inside the half-open window. With hourly buckets
                // and the window [10:00, 12:00), a datapoint truncated to 12:00 is dropped.
                if (!bucketStart.isBefore(prerequisites.fetchContext().queryStartInclusive())
                        && bucketStart.isBefore(prerequisites.fetchContext().stableQueryEndExclusive())) {
                    // When two datapoints fall in the same bucket, the later one replaces the
                    // earlier one, and the replacement is logged.
                    Double previousValue = values.put(bucketStart, dataValues.get(i));
                    if (previousValue != null) {
                        logger.debugV("Received duplicate CloudWatch datapoint for bucketStart=%s, metric=%s (%s). Previous=%s, new=%s",
                                bucketStart, metricName, describeAgentContext(), previousValue, dataValues.get(i));
                    }
                }
            }
        }
        return values;
    }

    @Override
    protected String describeAgentContext() {
        // Adds the runtime ARN and endpoint name to the base identity text for log and error
        // messages.
        return super.describeAgentContext()
                + ", runtimeArn=" + agent.agentRuntimeArn
                + ", endpointName=" + agent.agentRuntimeEndpointName;
    }

    /**
     * Creates a bucket the first time a timestamp is seen. Queries and throttles are overwritten,
     * but error values accumulate so both error series add up. The default branch rejects latency
     * fields passed here by mistake.
     */
    private void mergeLongSeries(Map<OffsetDateTime, MetricsBucket> buckets, Map<OffsetDateTime, Long> values, MetricField field) {
        for (Map.Entry<OffsetDateTime, Long> entry : values.entrySet()) {
            MetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), ignored -> new MetricsBucket());
            switch (field) {
                case QUERIES -> bucket.queriesCount = entry.getValue();
                case SYSTEM_ERRORS, USER_ERRORS -> bucket.errorsCount = defaultLong(bucket.errorsCount) + entry.getValue();
                case THROTTLES -> bucket.throttlesCount = entry.getValue();
                default -> throw new IllegalArgumentException("Unsupported long field " + field);
            }
        }
    }

    /**
     * Stores average or p95 latency into the bucket for each timestamp, creating the bucket if
     * needed. Count fields passed here hit the default branch and throw.
     */
    private void mergeDoubleSeries(Map<OffsetDateTime, MetricsBucket> buckets, Map<OffsetDateTime, Double> values, MetricField field) {
        for (Map.Entry<OffsetDateTime, Double> entry : values.entrySet()) {
            MetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), ignored -> new MetricsBucket());
            switch (field) {
                case AVG_LATENCY -> bucket.avgLatencyMs = entry.getValue();
                case P95_LATENCY -> bucket.p95LatencyMs = entry.getValue();
                default -> throw new IllegalArgumentException("Unsupported double field " + field);
            }
        }
    }

    private long defaultLong(Long value) {
        return value == null ? 0L : value;
    }

    @Override
    protected List<FetchPrerequisites> loadFetchPrerequisites() throws Exception {
        // StringUtils.isBlank treats null, empty and whitespace-only values alike, so any of these
        // stops the fetch before the connection is read.
        if (StringUtils.isBlank(agent.agentRuntimeArn) || StringUtils.isBlank(agent.agentRuntimeName) || StringUtils.isBlank(agent.agentRuntimeEndpointName)) {
            throw new IllegalArgumentException("Missing AgentCore observability identifiers on Bedrock agent configuration (" + describeAgentContext() + ")");
        }
        return super.loadFetchPrerequisites();
    }

    /**
     * Returns 0 for a null value and null for a non-integer value. The null tells fetchMetricLong
     * to leave that datapoint out.
     */
    private Long strictCountValueOrNull(Double value, String metricName, OffsetDateTime bucketStart) {
        if (value == null) {
            return 0L;
        }
        // Math.round takes the nearest whole number, and the epsilon check below rejects anything
        // that was not already integral.
        long asLong = Math.round(value);
        // For example, 4.0000001 rounds to 4 and differs by less than the tolerance, so it is
        // kept. 4.3 also rounds to 4, but it differs by 0.3, so it is dropped.
        if (Math.abs(value - asLong) > COUNT_INTEGER_EPSILON) {
            logger.debugV("Dropping non-integer CloudWatch count value for metric=%s, value=%s, bucketStart=%s (%s)",
                    metricName, value, bucketStart, describeAgentContext());
            return null;
        }
        return asLong;
    }

    /**
     * Selects which MetricsBucket field a series fills. SYSTEM_ERRORS and USER_ERRORS both go into
     * errorsCount.
     */
    private enum MetricField {
        QUERIES,
        SYSTEM_ERRORS,
        USER_ERRORS,
        THROTTLES,
        AVG_LATENCY,
        P95_LATENCY
    }
}
