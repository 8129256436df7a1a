/*
 * Reads Bedrock AgentCore runtime metrics from CloudWatch, one time bucket at a time, and writes
 * them as platform operational metric rows. fetchAndWrite loads and validates the prerequisites,
 * keeps only buckets that have a stable completed window, and opens a single CloudWatch client for
 * all of them. For each bucket, fetchAndWriteBucket runs one GetMetricData query per metric and
 * statistic and merges every series into a map keyed by bucket start. It then keeps only buckets
 * with a positive invocation count and hands those rows to the base writer. Count series are
 * passed through a whole-number check, and system and user errors are added into a single error
 * count.
 */
package com.daltetra.dip.mira.infras.bedrock;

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
 * Imports Bedrock AgentCore operational metrics from CloudWatch into the DAM.
 *
 * The fetcher resolves the required runtime identifiers from {@link BedrockKnownAgent} configuration
 * and queries the service-specific {@code AWS/Bedrock-AgentCore} metrics for those identifiers.
 */
public class BedrockAgentCoreOperationalMetricsFetcher extends AbstractBedrockOperationalMetricsFetcher {
    /**
     * Every query in this class uses this namespace, together with the three dimensions built in
     * fetchMetricDouble.
     */
    private static final String NAMESPACE = "AWS/Bedrock-AgentCore";
    /**
     * Value of the Operation dimension, so only the runtime invocation series is matched.
     */
    private static final String OPERATION_DIMENSION_VALUE = "InvokeAgentRuntime";
    /**
     * Tolerance used by strictCountValueOrNull: a count within this distance of a whole number is
     * accepted as that number.
     */
    private static final double COUNT_INTEGER_EPSILON = 1e-6;

    /**
     * Only passes its arguments to the base class. The runtime ARN, name and endpoint name on the
     * agent are not checked until loadFetchPrerequisites runs.
     */
    public BedrockAgentCoreOperationalMetricsFetcher(AuthCtx authCtx,
                                                     BedrockMiraInfra infra,
                                                     BedrockKnownAgent agent) {
        super(authCtx, infra, agent);
    }

    /**
     * Fetches Bedrock AgentCore operational metrics for all buckets with a stable completed window and writes them to the DAM.
     */
    @Override
    public DamOperationalMetricsFetchResult fetchAndWrite() throws Exception {
        // The overridden loader throws IllegalArgumentException before any CloudWatch call if a
        // required runtime identifier is blank.
        List<FetchPrerequisites> prerequisitesByBucket = loadFetchPrerequisites();

        List<FetchPrerequisites> stablePrerequisites = new ArrayList<>();
        DamOperationalMetricsFetchResult fetchResult = new DamOperationalMetricsFetchResult();
        // Starts at zero, so an early return reports no rows written and the per-bucket sum below
        // has a base value.
        fetchResult.metricsRowsWrittenCount = 0L;
        for (FetchPrerequisites prerequisites : prerequisitesByBucket) {
            // A bucket with no stable completed window yet is logged and skipped rather than
            // queried.
            if (prerequisites.fetchContext().lacksStableCompletedBucket()) {
                logger.debugV(
                        "Skipping Bedrock AgentCore operational metrics fetch for agent %s because there is no stable completed %s bucket after %s",
                        agent.id,
                        prerequisites.fetchContext().timeBucket().getDatasetValue(),
                        prerequisites.fetchContext().queryStartInclusive()
                );
                continue;
            }
            stablePrerequisites.add(prerequisites);
        }
        // Returns before building a client when there is nothing to fetch.
        if (stablePrerequisites.isEmpty()) {
            return fetchResult;
        }

        // One client serves every bucket and is built from the first stable prerequisite's
        // settings. Try-with-resources closes it even if a bucket throws, but rows already written
        // for earlier buckets stay written and the exception propagates.
        try (CloudWatchClient cloudWatchClient = buildCloudWatchClient(stablePrerequisites.get(0))) {
            for (FetchPrerequisites prerequisites : stablePrerequisites) {
                // Totals the rows written across buckets.
                fetchResult.metricsRowsWrittenCount += fetchAndWriteBucket(cloudWatchClient, prerequisites).metricsRowsWrittenCount;
            }
        }
        return fetchResult;
    }

    /**
     * Fetches every series for one bucket's window, merges them by bucket start, builds rows and
     * writes them.
     */
    private DamOperationalMetricsFetchResult fetchAndWriteBucket(CloudWatchClient cloudWatchClient,
                                                                 FetchPrerequisites prerequisites) throws Exception {
        logger.infoV(
                "Fetching Bedrock AgentCore operational metrics for agent %s (%s / %s) from %s to %s grouped by %s",
                agent.id,
                agent.agentRuntimeArn,
                agent.agentRuntimeEndpointName,
                prerequisites.fetchContext().queryStartInclusive(),
                prerequisites.fetchContext().stableQueryEndExclusive(),
                prerequisites.fetchContext().timeBucket().getDatasetValue()
        );

        Map<OffsetDateTime, MetricsBucket> buckets = newBucketMap();
        // The Invocations sum becomes the query count, which later decides whether a bucket
        // produces a row.
        mergeLongSeries(buckets, fetchMetricLong(cloudWatchClient, "Invocations", "Sum", prerequisites), MetricField.QUERIES);
        // System and user errors both add into errorsCount. For example, 2 system errors and 3
        // user errors in the same bucket give 5.
        mergeLongSeries(buckets, fetchMetricLong(cloudWatchClient, "System Errors", "Sum", prerequisites), MetricField.SYSTEM_ERRORS);
        mergeLongSeries(buckets, fetchMetricLong(cloudWatchClient, "User Errors", "Sum", prerequisites), MetricField.USER_ERRORS);
        mergeLongSeries(buckets, fetchMetricLong(cloudWatchClient, "Throttles", "Sum", prerequisites), MetricField.THROTTLES);
        // Average and p95 latency stay as doubles and skip the whole-number check that applies to
        // count series.
        mergeDoubleSeries(buckets, fetchMetricDouble(cloudWatchClient, "Latency", "Average", prerequisites), MetricField.AVG_LATENCY);
        mergeDoubleSeries(buckets, fetchMetricDouble(cloudWatchClient, "Latency", "p95", prerequisites), MetricField.P95_LATENCY);
        // The latency SampleCount is a count, so it goes through strictCountValueOrNull like the
        // Sum series.
        mergeLongSeries(buckets, fetchMetricLong(cloudWatchClient, "Latency", "SampleCount", prerequisites), MetricField.LATENCY_SAMPLE_COUNT);

        List<MiraPlatformOperationalMetricsRow> metricRows = new ArrayList<>();
        for (Map.Entry<OffsetDateTime, MetricsBucket> entry : buckets.entrySet()) {
            MetricsBucket bucket = entry.getValue();
            // A bucket with no invocation series, or with zero invocations, gives no row even if
            // it has errors or latency data. A null datapoint was already turned into 0 by
            // strictCountValueOrNull, so it is dropped here too.
            if (bucket.queriesCount != null && bucket.queriesCount > 0) {
                // Errors and throttles default to zero when their series had no datapoint for this
                // bucket. The latency fields are passed as they are and may be null.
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
                        bucket.latencySampleCount
                ));
            }
        }
        // Only logs. The write call below still runs, with an empty list.
        if (metricRows.isEmpty()) {
            logger.debugV(
                    "No Bedrock AgentCore operational metrics datapoints found for agent %s (%s / %s) in window [%s, %s)",
                    agent.id,
                    agent.agentRuntimeArn,
                    agent.agentRuntimeEndpointName,
                    prerequisites.fetchContext().queryStartInclusive(),
                    prerequisites.fetchContext().stableQueryEndExclusive()
            );
        }
        return writePlatformOperationalMetricRows(infra, agent, prerequisites.fetchContext(), metricRows);
    }

    /** Fetches a CloudWatch metric series expected to represent integral counts. */
    private Map<OffsetDateTime, Long> fetchMetricLong(CloudWatchClient cloudWatchClient,
                                                      String metricName,
                                                      String statistic,
                                                      FetchPrerequisites prerequisites) throws IOException {
        // TreeMap keeps the bucket starts in ascending order.
        Map<OffsetDateTime, Long> values = new TreeMap<>();
        for (Map.Entry<OffsetDateTime, Double> entry : fetchMetricDouble(cloudWatchClient, metricName, statistic, prerequisites).entrySet()) {
            // A null datapoint is stored as 0. A non-whole value comes back as null, so that
            // bucket is left out of this series.
            Long countValue = strictCountValueOrNull(entry.getValue(), metricName, entry.getKey());
            if (countValue != null) {
                values.put(entry.getKey(), countValue);
            }
        }
        return values;
    }

    /** Fetches one CloudWatch metric series keyed by aligned bucket start for the current prerequisite window. */
    private Map<OffsetDateTime, Double> fetchMetricDouble(CloudWatchClient cloudWatchClient,
                                                          String metricName,
                                                          String statistic,
                                                          FetchPrerequisites prerequisites) throws IOException {
        // All three dimensions must match the published series. Name joins runtime name and
        // endpoint name with "::": runtime "r1" and endpoint "DEFAULT" give "r1::DEFAULT".
        List<Dimension> dimensions = List.of(
                Dimension.builder().name("Resource").value(agent.agentRuntimeArn).build(),
                Dimension.builder().name("Operation").value(OPERATION_DIMENSION_VALUE).build(),
                Dimension.builder().name("Name").value(agent.agentRuntimeName + "::" + agent.agentRuntimeEndpointName).build()
        );
        // The period equals the bucket duration, so each datapoint covers one bucket.
        // Math.toIntExact throws ArithmeticException if the duration does not fit in an int.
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
        // The id is made from the metric and statistic: every character other than a letter, digit
        // or underscore becomes an underscore, then the whole id is lowercased. "System Errors"
        // with "Sum" gives "dku_system_errors_sum". The account id is taken from the runtime ARN.
        MetricDataQuery metricQuery = MetricDataQuery.builder()
                .id((("dku_" + metricName + "_" + statistic).replaceAll("[^a-zA-Z0-9_]", "_")).toLowerCase())
                .metricStat(metricStat)
                .accountId(BedrockArnUtils.extractAccountIdFromArn(agent.agentRuntimeArn))
                .returnData(true)
                .build();
        // Asks for the half-open window [queryStartInclusive, stableQueryEndExclusive) with
        // timestamps in ascending order.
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
            // Timestamps and values are paired by index, only up to the length of the shorter
            // list.
            for (int i = 0; i < Math.min(timestamps.size(), dataValues.size()); i++) {
                // Each timestamp is mapped to its bucket start. Starts before the window, or at or
                // after its exclusive end, are skipped.
                OffsetDateTime bucketStart = prerequisites.fetchContext().truncateToBucketStart(timestamps.get(i));
                if (bucketStart.isBefore(prerequisites.fetchContext().queryStartInclusive())
                        || !bucketStart.isBefore(prerequisites.fetchContext().stableQueryEndExclusive())) {
                    continue;
                }
                // When two datapoints fall in the same bucket, the later one replaces the earlier,
                // and the replaced value is logged.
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

    @Override
    protected String describeAgentContext() {
        // Adds the runtime ARN and endpoint name to the base description used in log and error
        // messages.
        return super.describeAgentContext()
                + ", runtimeArn=" + agent.agentRuntimeArn
                + ", endpointName=" + agent.agentRuntimeEndpointName;
    }

    /**
     * Writes one long series into its bucket field and creates a bucket for any new start. Buckets
     * created only by error, throttle or sample-count series are later dropped by the invocation
     * filter.
     */
    private void mergeLongSeries(Map<OffsetDateTime, MetricsBucket> buckets,
                                 Map<OffsetDateTime, Long> values,
                                 MetricField field) {
        for (Map.Entry<OffsetDateTime, Long> entry : values.entrySet()) {
            MetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), ignored -> new MetricsBucket());
            switch (field) {
                case LATENCY_SAMPLE_COUNT -> bucket.latencySampleCount = entry.getValue();
                case QUERIES -> bucket.queriesCount = entry.getValue();
                // Adds rather than assigns, so the second error series adds onto the first.
                case SYSTEM_ERRORS, USER_ERRORS -> bucket.errorsCount = defaultLong(bucket.errorsCount) + entry.getValue();
                case THROTTLES -> bucket.throttlesCount = entry.getValue();
                // Reached only if a double-only field is passed here.
                default -> throw new IllegalArgumentException("Unsupported long field " + field);
            }
        }
    }

    /**
     * Same as mergeLongSeries for the two latency fields; any other field throws.
     */
    private void mergeDoubleSeries(Map<OffsetDateTime, MetricsBucket> buckets,
                                   Map<OffsetDateTime, Double> values,
                                   MetricField field) {
        for (Map.Entry<OffsetDateTime, Double> entry : values.entrySet()) {
            MetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), ignored -> new MetricsBucket());
            switch (field) {
                case AVG_LATENCY -> bucket.avgLatencyMs = entry.getValue();
                case P95_LATENCY -> bucket.p95LatencyMs = entry.getValue();
                default -> throw new IllegalArgumentException("Unsupported double field " + field);
            }
        }
    }

    /**
     * Treats a missing value as zero.
     */
    private long defaultLong(Long value) {
        return value == null ? 0L : value;
    }

    /**
     * Validates the AgentCore observability identifiers required to query CloudWatch, then loads the fetch prerequisites.
     */
    @Override
    protected List<FetchPrerequisites> loadFetchPrerequisites() throws Exception {
        // All three identifiers are needed to build the query dimensions. StringUtils.isBlank also
        // rejects null and whitespace-only values.
        if (StringUtils.isBlank(agent.agentRuntimeArn)
                || StringUtils.isBlank(agent.agentRuntimeName)
                || StringUtils.isBlank(agent.agentRuntimeEndpointName)) {
            throw new IllegalArgumentException(
                    "Missing AgentCore observability identifiers on Bedrock AgentCore agent configuration ("
                            + describeAgentContext() + ")"
            );
        }
        return super.loadFetchPrerequisites();
    }

    /**
     * Returns 0 for a null value, null for a value that is not within COUNT_INTEGER_EPSILON of a
     * whole number, and otherwise the rounded long.
     */
    private Long strictCountValueOrNull(Double value, String metricName, OffsetDateTime bucketStart) {
        if (value == null) {
            return 0L;
        }
        long asLong = Math.round(value);
        // Count statistics should be whole numbers, so a value is kept only if it lies within
        // COUNT_INTEGER_EPSILON of its nearest whole number. For example, 3.0000004 becomes 3,
        // while 2.5 is logged and dropped for that bucket.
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
     * Selects which MetricsBucket field a merged series fills. The long merge accepts the first
     * five constants and the double merge accepts the last two.
     */
    private enum MetricField {
        QUERIES,
        SYSTEM_ERRORS,
        USER_ERRORS,
        THROTTLES,
        LATENCY_SAMPLE_COUNT,
        AVG_LATENCY,
        P95_LATENCY
    }
}
