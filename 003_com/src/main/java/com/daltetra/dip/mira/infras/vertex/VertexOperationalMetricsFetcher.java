/*
 * Collects operational metrics for one Vertex AI reasoning engine agent from Google Cloud
 * Monitoring and writes them as platform metric rows, one row per time bucket. fetchAndWrite
 * checks the configuration, loads the connection, keeps only the fetch contexts that have a stable
 * completed bucket, and opens a single MetricServiceClient that all of them share. For each
 * context, four queries (request count, error count, mean latency and 95th percentile latency) are
 * aligned to the bucket duration and merged into buckets keyed by bucket start. Buckets without a
 * positive request count are dropped before writing, and the written row counts are summed into
 * one result.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsRow;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibgcp.com.google.cloud.monitoring.v3.MetricServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.Aggregation;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.ListTimeSeriesRequest;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.ListTimeSeriesResponse;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.Point;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.ProjectName;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.TimeInterval;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.TimeSeries;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.TypedValue;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.Duration;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.Timestamp;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.util.Timestamps;
import com.daltetra.dss.shadelibgcp.com.google.rpc.Status;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public class VertexOperationalMetricsFetcher extends ScheduleBaseOperationalMetricsFetcher {

    /**
     * Monitoring resource type and the two metric types queried. Both count queries read
     * REQUEST_COUNT_METRIC, and both latency queries read REQUEST_LATENCIES_METRIC with a
     * different cross-series reducer.
     */
    private static final String REASONING_ENGINE_RESOURCE_TYPE = "aiplatform.googleapis.com/ReasoningEngine";
    private static final String REQUEST_COUNT_METRIC = "aiplatform.googleapis.com/reasoning_engine/request_count";
    private static final String REQUEST_LATENCIES_METRIC = "aiplatform.googleapis.com/reasoning_engine/request_latencies";

    /**
     * The agent and infra given at construction fix the target of every query. Each instance
     * serves exactly one agent.
     */
    private final @NonNull AuthCtx authCtx;
    private final @NonNull VertexMiraInfra infra;
    private final @NonNull VertexKnownAgent agent;

    /**
     * Injected by the autowire call in the constructor, not by the container creating the object.
     * Both are null until that call has run.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionService;

    public VertexOperationalMetricsFetcher(@NonNull AuthCtx authCtx, @NonNull VertexMiraInfra infra, @NonNull VertexKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Runs last, after the final fields are set, because the instance is built with new.
        // fetchAndWrite relies on connectionsDAO and transactionService being filled in here.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public int getQueryStabilizationGracePeriodMinutes() {
        return infra.getQueryStabilizationGracePeriodMinutes();
    }

    @Override
    public DamOperationalMetricsFetchResult fetchAndWrite() throws Exception {
        // Validation runs first, so a blank connectionName, googleId or agent id fails before any
        // transaction or network call.
        validateConfiguration();

        final VertexAIModelDeploymentConnection connection;
        // The read transaction covers only the connection lookup and is closed before any
        // Monitoring query runs. getMandatoryConnectionAs is called with authCtx, so the lookup is
        // made for that caller.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, VertexAIModelDeploymentConnection.class);
        }

        final List<OperationalMetricsFetchContext> fetchContexts = prepareOperationalMetricsFetchContexts(infra, agent);
        final List<OperationalMetricsFetchContext> stableFetchContexts = new ArrayList<>();
        final DamOperationalMetricsFetchResult fetchResult = new DamOperationalMetricsFetchResult();
        // Starts at zero so that the early return below reports 0 rows and not a null count.
        fetchResult.metricsRowsWrittenCount = 0L;

        for (OperationalMetricsFetchContext fetchContext : fetchContexts) {
            // A context is fetched only when it has a completed bucket past its grace period. The
            // rest are logged and skipped, which avoids writing partial buckets that could still
            // change.
            if (fetchContext.lacksStableCompletedBucket()) {
                logger.debugV("Skipping Vertex operational metrics fetch for agent %s because there is no stable completed %s bucket after %s",
                        agent.id,
                        fetchContext.timeBucket().getDatasetValue(),
                        fetchContext.queryStartInclusive());
                continue;
            }
            stableFetchContexts.add(fetchContext);
        }

        // Returns before googleId is parsed or a client is opened, so if no context is ready, no
        // Monitoring connection is made.
        if (stableFetchContexts.isEmpty()) {
            return fetchResult;
        }

        // Parsed once per call and reused for every bucket. This throws if googleId is malformed
        // or disagrees with the configured reasoningEngineId or region.
        final ReasoningEngineResource resource = ReasoningEngineResource.fromAgent(agent, infra);
        // One client is shared by all stable contexts and closed by try-with-resources. An
        // exception in any context stops the loop, so later contexts are not fetched.
        try (MetricServiceClient monitoringClient = VertexAIUtils.createMetricServiceClient_NT(authCtx, connection)) {
            for (OperationalMetricsFetchContext fetchContext : stableFetchContexts) {
                // Each context writes its own rows. Only their counts are added up here; for
                // example, contexts writing 3 and 5 rows give 8.
                fetchResult.metricsRowsWrittenCount += fetchAndWriteBucket(monitoringClient, resource, fetchContext).metricsRowsWrittenCount;
            }
        }

        return fetchResult;
    }

    private DamOperationalMetricsFetchResult fetchAndWriteBucket(@NonNull MetricServiceClient monitoringClient,
                                                                 @NonNull ReasoningEngineResource resource,
                                                                 @NonNull OperationalMetricsFetchContext fetchContext) throws Exception {
        logger.infoV("Fetching Vertex operational metrics for agent %s (%s) from %s to %s grouped by %s (grace period: %d minutes)",
                agent.id,
                resource.describe(),
                fetchContext.queryStartInclusive(),
                fetchContext.stableQueryEndExclusive(),
                fetchContext.timeBucket().getDatasetValue(),
                fetchContext.queryStabilizationGracePeriodMinutes());

        // The query window is [queryStartInclusive, stableQueryEndExclusive), so buckets still
        // inside the grace period are never requested.
        final List<OperationalMetricsBucket> rows = fetchOperationalMetrics(monitoringClient,
                resource,
                fetchContext.queryStartInclusive(),
                fetchContext.stableQueryEndExclusive(),
                fetchContext);

        final List<MiraPlatformOperationalMetricsRow> metricRows = new ArrayList<>();
        for (OperationalMetricsBucket bucketMetrics : rows) {
            // Guards against a bucket without a start time, which could not be placed in a row.
            if (bucketMetrics.timestamp == null) {
                continue;
            }
            // Skips buckets with no positive request count. A bucket holding only latency values,
            // or only error counts, is therefore never written.
            if (bucketMetrics.queriesCount == null || bucketMetrics.queriesCount <= 0L) {
                continue;
            }

            // A bucket with requests but no error series already has errorsCount set to 0 by
            // fillMissingErrorsCount. defaultLong covers the null case for the row anyway.
            metricRows.add(buildPlatformOperationalMetricRow(infra,
                    agent,
                    fetchContext,
                    bucketMetrics.timestamp,
                    bucketMetrics.queriesCount,
                    defaultLong(bucketMetrics.errorsCount),
                    null,
                    bucketMetrics.avgLatencyMs,
                    bucketMetrics.p95LatencyMs));
        }

        // Even when nothing matched, the empty list is still passed to
        // writePlatformOperationalMetricRows, and its result is returned.
        if (metricRows.isEmpty()) {
            logger.debugV("No Vertex operational metrics datapoints found for agent %s (%s) in window [%s, %s)",
                    agent.id,
                    resource.describe(),
                    fetchContext.queryStartInclusive(),
                    fetchContext.stableQueryEndExclusive());
        }

        return writePlatformOperationalMetricRows(metricRows);
    }

    private @NonNull List<OperationalMetricsBucket> fetchOperationalMetrics(@NonNull MetricServiceClient monitoringClient,
                                                                            @NonNull ReasoningEngineResource resource,
                                                                            @NonNull OffsetDateTime startInclusive,
                                                                            @NonNull OffsetDateTime endExclusive,
                                                                            @NonNull OperationalMetricsFetchContext fetchContext) throws IOException {
        // A TreeMap keyed by bucket start, so the returned list is in ascending time order. Each
        // of the four merges adds to the same bucket object for a given start.
        final Map<OffsetDateTime, OperationalMetricsBucket> buckets = new TreeMap<>();

        mergeCountMetrics(buckets,
                fetchQueriesCount(monitoringClient, resource, startInclusive, endExclusive, fetchContext),
                OperationalMetricField.QUERIES_COUNT);
        mergeCountMetrics(buckets,
                fetchErrorsCount(monitoringClient, resource, startInclusive, endExclusive, fetchContext),
                OperationalMetricField.ERRORS_COUNT);
        mergeLatencyMetrics(buckets,
                fetchAverageLatencyByBucketMs(monitoringClient, resource, startInclusive, endExclusive, fetchContext),
                OperationalMetricField.AVG_LATENCY_MS);
        mergeLatencyMetrics(buckets,
                fetchP95LatencyByBucketMs(monitoringClient, resource, startInclusive, endExclusive, fetchContext),
                OperationalMetricField.P95_LATENCY_MS);
        // Must run after all merges. A bucket that has requests but received no 4xx/5xx series
        // then reports 0 errors instead of null.
        fillMissingErrorsCount(buckets);

        return new ArrayList<>(buckets.values());
    }

    private @NonNull Map<OffsetDateTime, Long> fetchQueriesCount(@NonNull MetricServiceClient monitoringClient,
                                                                 @NonNull ReasoningEngineResource resource,
                                                                 @NonNull OffsetDateTime startInclusive,
                                                                 @NonNull OffsetDateTime endExclusive,
                                                                 @NonNull OperationalMetricsFetchContext fetchContext) throws IOException {
        // No group-by is set, so REDUCE_SUM folds every series of the engine into one total per
        // aligned bucket.
        final ListTimeSeriesRequest request = buildListTimeSeriesRequest(
                resource.projectId,
                REQUEST_COUNT_METRIC,
                resource.monitoringResourceFilter(),
                buildCountAggregation(fetchContext, false),
                startInclusive,
                endExclusive);

        final Map<OffsetDateTime, Long> values = new TreeMap<>();
        for (TimeSeries series : queryWithCheck(monitoringClient, request)) {
            for (Point point : series.getPointsList()) {
                OffsetDateTime timestamp = getBucketStartTimestamp(point, fetchContext);
                Long value = getLongValue(point);
                if (isBucketStartInRange(timestamp, startInclusive, endExclusive) && value != null) {
                    // Summing lets several series or points that map to the same bucket start add
                    // together. For example, 4 and 6 at 10:00 give 10.
                    values.merge(timestamp, value, Long::sum);
                }
            }
        }
        return values;
    }

    private @NonNull Map<OffsetDateTime, Long> fetchErrorsCount(@NonNull MetricServiceClient monitoringClient,
                                                                @NonNull ReasoningEngineResource resource,
                                                                @NonNull OffsetDateTime startInclusive,
                                                                @NonNull OffsetDateTime endExclusive,
                                                                @NonNull OperationalMetricsFetchContext fetchContext) throws IOException {
        // Same metric as the request count, but grouped by response_code_class. This yields one
        // series per class, so error classes can be picked out.
        final ListTimeSeriesRequest request = buildListTimeSeriesRequest(
                resource.projectId,
                REQUEST_COUNT_METRIC,
                resource.monitoringResourceFilter(),
                buildCountAggregation(fetchContext, true),
                startInclusive,
                endExclusive);

        final Map<OffsetDateTime, Long> values = new TreeMap<>();
        final Set<String> unknownResponseClasses = new HashSet<>();
        for (TimeSeries series : queryWithCheck(monitoringClient, request)) {
            // A series without the label gets "", which counts as known (and so is not logged) but
            // is never treated as an error.
            String responseCodeClass = series.getMetric().getLabelsOrDefault("response_code_class", "");
            // Classes that do not start with a digit from 1 to 5 are collected and logged once
            // after the loop, not once per series. Their points are not counted as errors.
            if (StringUtils.isNotBlank(responseCodeClass) && !isKnownResponseClass(responseCodeClass)) {
                unknownResponseClasses.add(responseCodeClass);
            }
            // Only classes starting with 4 or 5 add to the error count. For example, "4xx" and
            // "5xx" count, while "2xx" is skipped.
            if (!isErrorResponseClass(responseCodeClass)) {
                continue;
            }

            for (Point point : series.getPointsList()) {
                OffsetDateTime timestamp = getBucketStartTimestamp(point, fetchContext);
                Long value = getLongValue(point);
                if (isBucketStartInRange(timestamp, startInclusive, endExclusive) && value != null) {
                    values.merge(timestamp, value, Long::sum);
                }
            }
        }

        // A single warning per call lists every distinct unknown class seen across all series.
        if (!unknownResponseClasses.isEmpty()) {
            logger.warnV("Ignoring unknown Vertex response_code_class values for agent %s: %s",
                    agent.id,
                    unknownResponseClasses);
        }

        return values;
    }

    private @NonNull Map<OffsetDateTime, Double> fetchAverageLatencyByBucketMs(@NonNull MetricServiceClient monitoringClient,
                                                                               @NonNull ReasoningEngineResource resource,
                                                                               @NonNull OffsetDateTime startInclusive,
                                                                               @NonNull OffsetDateTime endExclusive,
                                                                               @NonNull OperationalMetricsFetchContext fetchContext) throws IOException {
        // Mean latency per bucket, using REDUCE_MEAN as the cross-series reducer.
        return fetchLatencyMetricByBucketMs(monitoringClient,
                resource,
                startInclusive,
                endExclusive,
                fetchContext,
                Aggregation.Reducer.REDUCE_MEAN);
    }

    private @NonNull Map<OffsetDateTime, Double> fetchP95LatencyByBucketMs(@NonNull MetricServiceClient monitoringClient,
                                                                           @NonNull ReasoningEngineResource resource,
                                                                           @NonNull OffsetDateTime startInclusive,
                                                                           @NonNull OffsetDateTime endExclusive,
                                                                           @NonNull OperationalMetricsFetchContext fetchContext) throws IOException {
        // 95th percentile latency per bucket, using REDUCE_PERCENTILE_95 as the cross-series
        // reducer.
        return fetchLatencyMetricByBucketMs(monitoringClient,
                resource,
                startInclusive,
                endExclusive,
                fetchContext,
                Aggregation.Reducer.REDUCE_PERCENTILE_95);
    }

    private @NonNull Map<OffsetDateTime, Double> fetchLatencyMetricByBucketMs(@NonNull MetricServiceClient monitoringClient,
                                                                              @NonNull ReasoningEngineResource resource,
                                                                              @NonNull OffsetDateTime startInclusive,
                                                                              @NonNull OffsetDateTime endExclusive,
                                                                              @NonNull OperationalMetricsFetchContext fetchContext,
                                                                              Aggregation.@NonNull Reducer reducer) throws IOException {
        // Both latency queries differ only in the reducer, so they share this body and the request
        // latencies metric.
        final ListTimeSeriesRequest request = buildListTimeSeriesRequest(
                resource.projectId,
                REQUEST_LATENCIES_METRIC,
                resource.monitoringResourceFilter(),
                buildLatencyAggregation(fetchContext, reducer),
                startInclusive,
                endExclusive);

        final Map<OffsetDateTime, Double> latencyMsByBucketStart = new TreeMap<>();
        for (TimeSeries series : queryWithCheck(monitoringClient, request)) {
            for (Point point : series.getPointsList()) {
                OffsetDateTime timestamp = getBucketStartTimestamp(point, fetchContext);
                // NaN and infinite values become null here and are dropped by the check on the
                // next line.
                Double value = sanitizeDouble(getDoubleValue(point));
                if (isBucketStartInRange(timestamp, startInclusive, endExclusive) && value != null) {
                    // Means and percentiles cannot be added up, so the first value seen for a
                    // bucket is kept and any later one is only logged. For example, 120.0 then
                    // 130.0 at the same start keeps 120.0.
                    Double previousValue = latencyMsByBucketStart.putIfAbsent(timestamp, value);
                    if (previousValue != null) {
                        logger.debugV("Ignoring duplicate Vertex latency metric point for agent %s (timestamp=%s, reducer=%s, previous=%s, duplicate=%s)",
                                agent.id,
                                timestamp,
                                reducer,
                                previousValue,
                                value);
                    }
                }
            }
        }
        return latencyMsByBucketStart;
    }

    private ListTimeSeriesRequest buildListTimeSeriesRequest(String projectId,
                                                             String metricType,
                                                             String resourceFilter,
                                                             Aggregation aggregation,
                                                             OffsetDateTime startInclusive,
                                                             OffsetDateTime endExclusive) {
        // Both bounds are converted through epoch milliseconds, so any sub-millisecond part of the
        // window is dropped.
        TimeInterval interval = TimeInterval.newBuilder()
                .setStartTime(Timestamps.fromMillis(startInclusive.toInstant().toEpochMilli()))
                .setEndTime(Timestamps.fromMillis(endExclusive.toInstant().toEpochMilli()))
                .build();

        // The metric type is quoted and escaped, then joined with AND to the resource filter built
        // from the parsed googleId.
        String filter = "metric.type=" + quoteMonitoringFilterValue(metricType) + " AND " + resourceFilter;

        return ListTimeSeriesRequest.newBuilder()
                .setName(ProjectName.of(projectId).toString())
                .setInterval(interval)
                .setFilter(filter)
                .setAggregation(aggregation)
                .setView(ListTimeSeriesRequest.TimeSeriesView.FULL)
                .build();
    }

    private Aggregation buildCountAggregation(OperationalMetricsFetchContext fetchContext, boolean groupByResponseCodeClass) {
        // The alignment period equals the bucket duration, so each aligned point covers one
        // bucket. For example, 3600 seconds gives one point per hour.
        Aggregation.Builder builder = Aggregation.newBuilder()
                .setAlignmentPeriod(Duration.newBuilder()
                        .setSeconds(fetchContext.bucketDurationSeconds())
                        .build())
                .setPerSeriesAligner(Aggregation.Aligner.ALIGN_SUM)
                .setCrossSeriesReducer(Aggregation.Reducer.REDUCE_SUM);

        // Only the error query sets this, so its results stay split per response class instead of
        // being summed into one series.
        if (groupByResponseCodeClass) {
            builder.addGroupByFields("metric.response_code_class");
        }

        return builder.build();
    }

    /**
     * The per-series aligner is the same as for counts. Only the cross-series reducer passed in
     * differs between the mean and the p95 query.
     */
    private Aggregation buildLatencyAggregation(OperationalMetricsFetchContext fetchContext, Aggregation.Reducer reducer) {
        return Aggregation.newBuilder()
                .setAlignmentPeriod(Duration.newBuilder()
                        .setSeconds(fetchContext.bucketDurationSeconds())
                        .build())
                .setPerSeriesAligner(Aggregation.Aligner.ALIGN_SUM)
                .setCrossSeriesReducer(reducer)
                .build();
    }

    private Iterable<TimeSeries> queryWithCheck(MetricServiceClient monitoringClient, ListTimeSeriesRequest request) throws IOException {
        try {
            MetricServiceClient.ListTimeSeriesPagedResponse response = monitoringClient.listTimeSeries(request);
            // Execution errors reported in the response of the page returned by getPage are turned
            // into an IOException, so the caller does not treat partial data as complete.
            if (!response.getPage().getResponse().getExecutionErrorsList().isEmpty()) {
                List<String> executionErrors = response.getPage().getResponse().getExecutionErrorsList().stream()
                        .map(Status::getMessage)
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toList());

                // Blank status messages are filtered out. If none are left, a fixed text is used
                // instead of an empty joined string.
                String errorMessage = executionErrors.isEmpty()
                        ? "Google Cloud Monitoring returned execution errors without a message"
                        : "Google Cloud Monitoring execution errors: " + String.join(" | ", executionErrors);

                throw new IOException(errorMessage);
            }
            return response.iterateAll();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure from the client is wrapped as an IOException. That matches the
            // checked exception every fetch method declares.
            throw new IOException("Error while querying Google Cloud Monitoring", e);
        }
    }

    private void mergeCountMetrics(Map<OffsetDateTime, OperationalMetricsBucket> buckets,
                                   Map<OffsetDateTime, Long> values,
                                   OperationalMetricField metricField) {
        for (Map.Entry<OffsetDateTime, Long> entry : values.entrySet()) {
            // Creates the bucket on first sight of a start time. Because of this, a start time
            // that appears in any one query gets a bucket.
            OperationalMetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), OperationalMetricsBucket::new);
            switch (metricField) {
                case QUERIES_COUNT:
                    bucket.queriesCount = entry.getValue();
                    break;
                case ERRORS_COUNT:
                    bucket.errorsCount = entry.getValue();
                    break;
                default:
                    // Only the two count fields are valid here. Passing a latency field fails
                    // immediately instead of writing nothing.
                    throw new IllegalArgumentException("Unsupported count metric field: " + metricField);
            }
        }
    }

    private void mergeLatencyMetrics(Map<OffsetDateTime, OperationalMetricsBucket> buckets,
                                     Map<OffsetDateTime, Double> values,
                                     OperationalMetricField metricField) {
        for (Map.Entry<OffsetDateTime, Double> entry : values.entrySet()) {
            // Works like mergeCountMetrics, but for the Double latency maps.
            OperationalMetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), OperationalMetricsBucket::new);
            switch (metricField) {
                case AVG_LATENCY_MS:
                    bucket.avgLatencyMs = entry.getValue();
                    break;
                case P95_LATENCY_MS:
                    bucket.p95LatencyMs = entry.getValue();
                    break;
                default:
                    // Only the two latency fields are valid here, which mirrors the guard in
                    // mergeCountMetrics.
                    throw new IllegalArgumentException("Unsupported latency metric field: " + metricField);
            }
        }
    }

    private void fillMissingErrorsCount(Map<OffsetDateTime, OperationalMetricsBucket> buckets) {
        for (OperationalMetricsBucket bucket : buckets.values()) {
            if (bucket.queriesCount != null && bucket.errorsCount == null) {
                bucket.errorsCount = 0L;
            }
        }
    }

    private OffsetDateTime getBucketStartTimestamp(Point point, OperationalMetricsFetchContext fetchContext) {
        // Returns null when a point has no interval. isBucketStartInRange then rejects the null,
        // so the point is skipped.
        if (point == null || !point.hasInterval()) {
            return null;
        }

        if (point.getInterval().hasEndTime()) {
            // The end time is exclusive: step back by one nanosecond so it falls inside the bucket it closes
            Timestamp timestamp = point.getInterval().getEndTime();
            // For example, an aligned point ending at 10:00:00 becomes 09:59:59.999999999, which
            // is then passed to truncateToBucketStart.
            OffsetDateTime rawTimestamp = OffsetDateTime.ofInstant(Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos()).minusNanos(1), ZoneOffset.UTC);
            return fetchContext.truncateToBucketStart(rawTimestamp.toInstant());
        }

        // Used only when no end time is present. A start time is already inside its own bucket, so
        // no adjustment is needed.
        if (point.getInterval().hasStartTime()) {
            Timestamp timestamp = point.getInterval().getStartTime();
            OffsetDateTime rawTimestamp = OffsetDateTime.ofInstant(Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos()), ZoneOffset.UTC);
            return fetchContext.truncateToBucketStart(rawTimestamp.toInstant());
        }

        return null;
    }

    private boolean isBucketStartInRange(OffsetDateTime timestamp, OffsetDateTime startInclusive, OffsetDateTime endExclusive) {
        // The window is half-open. For a window [09:00, 12:00), a bucket starting at 09:00 is kept
        // and one starting at 12:00 is dropped.
        return timestamp != null && !timestamp.isBefore(startInclusive) && timestamp.isBefore(endExclusive);
    }

    private Long getLongValue(Point point) {
        if (point == null || !point.hasValue()) {
            return null;
        }

        TypedValue value = point.getValue();
        // Value types other than int64 and double yield null, and the callers skip those points.
        switch (value.getValueCase()) {
            case INT64_VALUE:
                return value.getInt64Value();
            case DOUBLE_VALUE:
                Double doubleValue = sanitizeDouble(value.getDoubleValue());
                // Doubles are rounded to the nearest long after NaN and infinity are removed. For
                // example, 2.5 gives 3 and 2.4 gives 2.
                return doubleValue == null ? null : Math.round(doubleValue);
            default:
                return null;
        }
    }

    private Double getDoubleValue(Point point) {
        if (point == null || !point.hasValue()) {
            return null;
        }

        TypedValue value = point.getValue();
        switch (value.getValueCase()) {
            case INT64_VALUE:
                // Int64 values are widened to double, so latency points typed either way are
                // accepted. Other value types give null.
                return (double) value.getInt64Value();
            case DOUBLE_VALUE:
                return value.getDoubleValue();
            default:
                return null;
        }
    }

    private Double sanitizeDouble(Double value) {
        // NaN and infinity are mapped to null so that they can never reach a bucket or a written
        // row.
        if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
            return null;
        }
        return value;
    }

    private boolean isErrorResponseClass(String value) {
        String normalized = normalizeResponseClass(value);
        // The value is trimmed and lower-cased first, so " 5xx" counts as an error and null counts
        // as not an error.
        return normalized.startsWith("4") || normalized.startsWith("5");
    }

    private boolean isKnownResponseClass(String value) {
        String normalized = normalizeResponseClass(value);
        // Empty values are accepted here so that a missing label is not reported as unknown by
        // fetchErrorsCount.
        return normalized.isEmpty()
                || normalized.startsWith("1")
                || normalized.startsWith("2")
                || normalized.startsWith("3")
                || normalized.startsWith("4")
                || normalized.startsWith("5");
    }

    private String normalizeResponseClass(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase();
    }

    private long defaultLong(Long value) {
        // Maps a missing count to zero, for example when writing the error count of a bucket.
        return value == null ? 0L : value;
    }

    /**
     * The checks run in a fixed order, so only the first missing field is reported. Region and
     * reasoningEngineId are not required here.
     */
    private void validateConfiguration() {
        if (StringUtils.isBlank(infra.connectionName)) {
            throw new IllegalArgumentException("Missing connectionName on Vertex infra configuration (" + describeAgentContext() + ")");
        }
        if (StringUtils.isBlank(agent.googleId)) {
            throw new IllegalArgumentException("Missing googleId on Vertex agent configuration (" + describeAgentContext() + ")");
        }
        if (StringUtils.isBlank(agent.id)) {
            throw new IllegalArgumentException("Missing id on Vertex agent configuration (" + describeAgentContext() + ")");
        }
    }

    /**
     * Adds the identifying fields to error messages. A missing field shows up as "null" in the
     * text.
     */
    private String describeAgentContext() {
        return "infra=" + infra.name
                + ", agentId=" + agent.id
                + ", googleId=" + agent.googleId
                + ", reasoningEngineId=" + agent.reasoningEngineId
                + ", region=" + infra.region;
    }

    private static String quoteMonitoringFilterValue(String value) {
        String safeValue = value == null ? "" : value;
        // Backslashes are escaped before quotes. Otherwise the backslash added for a quote would
        // be doubled. For example, a"b\c becomes "a\"b\\c".
        return "\"" + safeValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static final DKULogger logger = DKULogger.getLogger(VertexOperationalMetricsFetcher.class);

    /**
     * Chooses which bucket field a merge writes. Each merge method accepts only its two matching
     * members.
     */
    private enum OperationalMetricField {
        QUERIES_COUNT,
        ERRORS_COUNT,
        AVG_LATENCY_MS,
        P95_LATENCY_MS
    }

    /**
     * Identifies the reasoning engine by project, region and engine id, all taken from the agent's
     * googleId. These parts feed the request name and the resource filter.
     */
    private static final class ReasoningEngineResource {
        private final String googleId;
        private final String projectId;
        private final String region;
        private final String reasoningEngineId;

        private ReasoningEngineResource(String googleId, String projectId, String region, String reasoningEngineId) {
            this.googleId = googleId;
            this.projectId = projectId;
            this.region = region;
            this.reasoningEngineId = reasoningEngineId;
        }

        /**
         * The configured reasoningEngineId and region are optional. They are checked only when not
         * blank, and a non-blank value must exactly equal the matching part of googleId.
         */
        private static ReasoningEngineResource fromAgent(VertexKnownAgent agent, VertexMiraInfra infra) {
            ReasoningEngineResource resource = parse(agent.googleId);
            if (StringUtils.isNotBlank(agent.reasoningEngineId) && !agent.reasoningEngineId.equals(resource.reasoningEngineId)) {
                throw new IllegalArgumentException("Vertex agent reasoningEngineId does not match googleId (agentId=" + agent.id
                        + ", reasoningEngineId=" + agent.reasoningEngineId
                        + ", googleId=" + agent.googleId + ")");
            }
            if (StringUtils.isNotBlank(infra.region) && !infra.region.equals(resource.region)) {
                throw new IllegalArgumentException("Vertex infra region does not match agent googleId (infra=" + infra.name
                        + ", infraRegion=" + infra.region
                        + ", googleId=" + agent.googleId + ")");
            }
            return resource;
        }

        private static ReasoningEngineResource parse(String googleId) {
            if (StringUtils.isBlank(googleId)) {
                throw new IllegalArgumentException("Missing Vertex googleId");
            }

            // For example, "projects/p1/locations/r1/reasoningEngines/e1" splits into 6 parts.
            // String.split drops trailing empty strings, so a trailing slash still passes, while a
            // leading slash makes part 0 empty and fails.
            String[] parts = googleId.split("/");
            if (parts.length != 6
                    || !"projects".equals(parts[0])
                    || StringUtils.isBlank(parts[1])
                    || !"locations".equals(parts[2])
                    || StringUtils.isBlank(parts[3])
                    || !"reasoningEngines".equals(parts[4])
                    || StringUtils.isBlank(parts[5])) {
                throw new IllegalArgumentException("Invalid Vertex reasoning engine googleId: " + googleId);
            }

            // Stores parts 1, 3 and 5 as project, region and engine id, and keeps the full
            // googleId for describe.
            return new ReasoningEngineResource(googleId, parts[1], parts[3], parts[5]);
        }

        private String monitoringResourceFilter() {
            // Matches on resource type, engine id and location together, so the queries stay
            // limited to this one engine in its region.
            return "resource.type=" + quoteMonitoringFilterValue(REASONING_ENGINE_RESOURCE_TYPE)
                    + " AND resource.labels.reasoning_engine_id=" + quoteMonitoringFilterValue(reasoningEngineId)
                    + " AND resource.labels.location=" + quoteMonitoringFilterValue(region);
        }

        private String describe() {
            return "googleId=" + googleId
                    + ", projectId=" + projectId
                    + ", region=" + region
                    + ", reasoningEngineId=" + reasoningEngineId;
        }
    }

    /**
     * Holds the merged values for one bucket start. A null field means that query returned no
     * usable point for that bucket.
     */
    private static final class OperationalMetricsBucket {
        private final OffsetDateTime timestamp;
        private Long queriesCount;
        private Long errorsCount;
        private Double avgLatencyMs;
        private Double p95LatencyMs;

        private OperationalMetricsBucket(OffsetDateTime timestamp) {
            this.timestamp = timestamp;
        }
    }

}
