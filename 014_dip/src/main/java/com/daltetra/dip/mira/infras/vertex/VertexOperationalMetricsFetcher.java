/*
 * Pulls request-count and latency metrics for one Vertex AI reasoning engine from Google Cloud
 * Monitoring and writes them as operational metric rows, one row per time bucket. fetchAndWrite
 * checks the configuration, reads the connection inside a read transaction, keeps only the fetch
 * contexts that have a stable completed bucket, and opens one MetricServiceClient that serves
 * every one of those contexts. For each context, four list-time-series queries run: total
 * requests, 4xx/5xx requests, per-series latency distributions and 95th-percentile latency. Their
 * results merge into a map keyed by bucket start, and only buckets with a positive request count
 * become rows. The nested ReasoningEngineResource splits the agent's googleId into the project,
 * region and engine id that every monitoring filter is built from.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsRow;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibgcp.com.google.api.Distribution;
import com.daltetra.dss.shadelibgcp.com.google.cloud.monitoring.v3.MetricServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.monitoring.v3.MetricServiceClient.ListTimeSeriesPage;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.Aggregation;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.Aggregation.Aligner;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.Aggregation.Reducer;
import com.daltetra.dss.shadelibgcp.com.google.monitoring.v3.ListTimeSeriesRequest;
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

/**
 * Created per infra/agent pair with plain constructor arguments; the DAO and transaction service
 * are injected afterwards by the autowire call at the end of the constructor.
 */
public class VertexOperationalMetricsFetcher extends ScheduleBaseOperationalMetricsFetcher {
    /**
     * Matched against resource.type in every filter, so only reasoning engine resources are
     * queried.
     */
    private static final String REASONING_ENGINE_RESOURCE_TYPE = "aiplatform.googleapis.com/ReasoningEngine";
    /**
     * Queried twice per bucket context: once summed across all series for the total, once grouped
     * by response_code_class to pick out errors.
     */
    private static final String REQUEST_COUNT_METRIC = "aiplatform.googleapis.com/reasoning_engine/request_count";
    /**
     * A distribution metric, read once with no cross-series reduction to build a weighted mean,
     * and once with a 95th-percentile reducer.
     */
    private static final String REQUEST_LATENCIES_METRIC = "aiplatform.googleapis.com/reasoning_engine/request_latencies";

    private final @NonNull AuthCtx authCtx;
    private final @NonNull VertexMiraInfra infra;
    private final @NonNull VertexKnownAgent agent;

    /**
     * Null until SpringUtils autowires this instance in the constructor; used only inside
     * fetchAndWrite.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionService;

    public VertexOperationalMetricsFetcher(
            @NonNull AuthCtx authCtx,
            @NonNull VertexMiraInfra infra,
            @NonNull VertexKnownAgent agent) {
        // The three constructor arguments are kept as-is and read by every fetch, validation and
        // log call.
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Must stay last, so injection runs on a fully assigned instance before any fetch method
        // can use the autowired fields.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public int getQueryStabilizationGracePeriodMinutes() {
        // Delegates to the infra setting, so each agent fetched under the same infra shares one
        // grace period.
        return infra.getQueryStabilizationGracePeriodMinutes();
    }

    @Override
    public DamOperationalMetricsFetchResult fetchAndWrite() throws Exception {
        // Fails fast with IllegalArgumentException before any database or network access when
        // connectionName, googleId or id is blank.
        validateConfiguration();

        VertexAIModelDeploymentConnection connection;
        // The read transaction closes as soon as the connection is loaded, so none is held open
        // during the Cloud Monitoring calls below.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, VertexAIModelDeploymentConnection.class);
        }

        List<OperationalMetricsFetchContext> fetchContexts = prepareOperationalMetricsFetchContexts(infra, agent);
        List<OperationalMetricsFetchContext> stableFetchContexts = new ArrayList<>();
        DamOperationalMetricsFetchResult fetchResult = new DamOperationalMetricsFetchResult();
        // Starts at zero so the early return below reports zero rows written; each processed
        // bucket context adds to it.
        fetchResult.metricsRowsWrittenCount = 0L;

        for (OperationalMetricsFetchContext fetchContext : fetchContexts) {
            // A context with no stable completed bucket is skipped without any query; the others
            // are kept in their original order.
            if (fetchContext.lacksStableCompletedBucket()) {
                logger.debugV("Skipping Gemini operational metrics fetch for agent %s because there is no stable completed %s bucket after %s",
                        agent.id, fetchContext.timeBucket().getDatasetValue(), fetchContext.queryStartInclusive());
                continue;
            }
            stableFetchContexts.add(fetchContext);
        }

        // Returning here means googleId parsing and client creation happen only when there is
        // work, so a malformed googleId goes unreported while nothing is stable.
        if (stableFetchContexts.isEmpty()) {
            return fetchResult;
        }

        // Throws IllegalArgumentException if googleId is not of the form
        // projects/P/locations/L/reasoningEngines/R, or if the agent's reasoningEngineId or infra
        // region disagree with it.
        ReasoningEngineResource resource = ReasoningEngineResource.fromAgent(agent, infra);
        // One client is shared by all stable contexts and closed once at the end; an exception
        // from any context ends the loop, and the contexts before it have already made their write
        // call.
        try (MetricServiceClient monitoringClient = VertexAIUtils.createMetricServiceClient_NT(authCtx, connection)) {
            for (OperationalMetricsFetchContext fetchContext : stableFetchContexts) {
                // Each call writes its own rows; only the written count is kept and added to the
                // total.
                fetchResult.metricsRowsWrittenCount += fetchAndWriteBucket(monitoringClient, resource, fetchContext).metricsRowsWrittenCount;
            }
        }
        return fetchResult;
    }

    private DamOperationalMetricsFetchResult fetchAndWriteBucket(
            @NonNull MetricServiceClient monitoringClient,
            @NonNull ReasoningEngineResource resource,
            @NonNull OperationalMetricsFetchContext fetchContext) throws Exception {
        // Runs once per stable context, over the half-open window [queryStartInclusive,
        // stableQueryEndExclusive).
        logger.infoV("Fetching Gemini operational metrics for agent %s (%s) from %s to %s grouped by %s (grace period: %d minutes)",
                agent.id, resource.describe(), fetchContext.queryStartInclusive(), fetchContext.stableQueryEndExclusive(),
                fetchContext.timeBucket().getDatasetValue(), fetchContext.queryStabilizationGracePeriodMinutes());

        List<OperationalMetricsBucket> rows = fetchOperationalMetrics(
                monitoringClient,
                resource,
                fetchContext.queryStartInclusive(),
                fetchContext.stableQueryEndExclusive(),
                fetchContext);

        // Gathers one row per kept bucket; the list is in ascending timestamp order because the
        // buckets come from a sorted map.
        List<MiraPlatformOperationalMetricsRow> metricRows = new ArrayList<>();
        for (OperationalMetricsBucket bucketMetrics : rows) {
            // A bucket created only by latency data has no queriesCount and is dropped here, as is
            // one whose request total is zero or negative, so its errors and latencies are never
            // written.
            if (bucketMetrics.timestamp == null || bucketMetrics.queriesCount == null || bucketMetrics.queriesCount.longValue() <= 0) {
                continue;
            }
            // A missing error count is written as 0, the argument after it is always null here,
            // and latency fields may stay null when no latency point fell in the bucket.
            metricRows.add(buildPlatformOperationalMetricRow(
                    infra,
                    agent,
                    fetchContext,
                    bucketMetrics.timestamp,
                    bucketMetrics.queriesCount.longValue(),
                    defaultLong(bucketMetrics.errorsCount),
                    null,
                    bucketMetrics.avgLatencyMs,
                    bucketMetrics.p95LatencyMs,
                    bucketMetrics.latencySampleCount));
        }

        if (metricRows.isEmpty()) {
            logger.debugV("No Gemini operational metrics datapoints found for agent %s (%s) in window [%s, %s)",
                    agent.id, resource.describe(), fetchContext.queryStartInclusive(), fetchContext.stableQueryEndExclusive());
        }

        // Called even when metricRows is empty, after the debug log above; this method's returned
        // count is what fetchAndWrite adds up.
        return writePlatformOperationalMetricRows(infra, agent, fetchContext, metricRows);
    }

    private @NonNull List<OperationalMetricsBucket> fetchOperationalMetrics(
            @NonNull MetricServiceClient monitoringClient,
            @NonNull ReasoningEngineResource resource,
            @NonNull OffsetDateTime startInclusive,
            @NonNull OffsetDateTime endExclusive,
            @NonNull OperationalMetricsFetchContext fetchContext) throws IOException {

        // Keyed by bucket start timestamp; the TreeMap keeps buckets in ascending time order for
        // the returned list.
        Map<OffsetDateTime, OperationalMetricsBucket> buckets = new TreeMap<>();

        // Query order only matters for which step first creates a bucket; each step sets only its
        // own field on the shared bucket objects.
        mergeCountMetrics(
                buckets,
                fetchQueriesCount(monitoringClient, resource, startInclusive, endExclusive, fetchContext),
                OperationalMetricField.QUERIES_COUNT);
        mergeCountMetrics(
                buckets,
                fetchErrorsCount(monitoringClient, resource, startInclusive, endExclusive, fetchContext),
                OperationalMetricField.ERRORS_COUNT);

        // Updates the map in place instead of returning values, because it folds several
        // distributions into a running weighted mean per bucket.
        loadAverageLatencies(monitoringClient, resource, startInclusive, endExclusive, fetchContext, buckets);

        mergeLatencyMetrics(
                buckets,
                fetchP95LatencyByBucketMs(
                        monitoringClient,
                        resource,
                        startInclusive,
                        endExclusive,
                        fetchContext),
                OperationalMetricField.P95_LATENCY_MS);

        // Has to run after both count merges; a bucket with requests but no 4xx/5xx series then
        // records 0 errors instead of null.
        fillMissingErrorsCount(buckets);

        return new ArrayList<>(buckets.values());
    }

    /**
     * Sums requests over all response classes and labels, because the count aggregation has no
     * group-by and reduces every series into one.
     */
    private @NonNull Map<OffsetDateTime, Long> fetchQueriesCount(
            @NonNull MetricServiceClient monitoringClient,
            @NonNull ReasoningEngineResource resource,
            @NonNull OffsetDateTime startInclusive,
            @NonNull OffsetDateTime endExclusive,
            @NonNull OperationalMetricsFetchContext fetchContext) throws IOException {
        ListTimeSeriesRequest request = buildListTimeSeriesRequest(
                resource.projectId,
                REQUEST_COUNT_METRIC,
                resource.monitoringResourceFilter(),
                buildCountAggregation(fetchContext, false),
                startInclusive,
                endExclusive);

        Map<OffsetDateTime, Long> values = new TreeMap<>();
        // Walks every result page; each page is checked for execution errors first, so a partial
        // response throws instead of producing short totals.
        for (ListTimeSeriesPage page : monitoringClient.listTimeSeries(request).iteratePages()) {
            for (TimeSeries series : getTimeSeriesWithCheck(page)) {
                for (Point point : series.getPointsList()) {
                    OffsetDateTime timestamp = getBucketStartTimestamp(point, fetchContext);
                    Long value = getLongValue(point);
                    // Points with no usable interval, a bucket start outside the window or a
                    // non-numeric value are skipped; points that land on the same bucket are
                    // added, so if two series both map to 10:00 with 4 and 6, the bucket gets 10.
                    if (isBucketStartInRange(timestamp, startInclusive, endExclusive) && value != null) {
                        values.merge(timestamp, value, Long::sum);
                    }
                }
            }
        }
        return values;
    }

    /**
     * Counts only 4xx and 5xx requests, using a query grouped by response_code_class so each
     * returned series carries that label.
     */
    private @NonNull Map<OffsetDateTime, Long> fetchErrorsCount(
            @NonNull MetricServiceClient monitoringClient,
            @NonNull ReasoningEngineResource resource,
            @NonNull OffsetDateTime startInclusive,
            @NonNull OffsetDateTime endExclusive,
            @NonNull OperationalMetricsFetchContext fetchContext) throws IOException {
        ListTimeSeriesRequest request = buildListTimeSeriesRequest(
                resource.projectId,
                REQUEST_COUNT_METRIC,
                resource.monitoringResourceFilter(),
                buildCountAggregation(fetchContext, true),
                startInclusive,
                endExclusive);

        Map<OffsetDateTime, Long> values = new TreeMap<>();
        Set<String> unknownResponseClasses = new HashSet<>();
        for (ListTimeSeriesPage page : monitoringClient.listTimeSeries(request).iteratePages()) {
            for (TimeSeries series : getTimeSeriesWithCheck(page)) {
                // A series without the label gets an empty string, which counts as known but not
                // as an error, so its points are ignored.
                String responseCodeClass = series.getMetric().getLabelsOrDefault("response_code_class", "");
                // Non-blank classes starting with anything other than 1 to 5 are collected, so one
                // warning is logged per fetch rather than one per series.
                if (StringUtils.isNotBlank(responseCodeClass) && !isKnownResponseClass(responseCodeClass)) {
                    unknownResponseClasses.add(responseCodeClass);
                }
                if (!isErrorResponseClass(responseCodeClass)) {
                    continue;
                }
                for (Point point : series.getPointsList()) {
                    OffsetDateTime timestamp = getBucketStartTimestamp(point, fetchContext);
                    Long value = getLongValue(point);
                    // With series "4xx" giving 3 and "5xx" giving 2 for the same bucket start, the
                    // merge stores 5 for that bucket.
                    if (isBucketStartInRange(timestamp, startInclusive, endExclusive) && value != null) {
                        values.merge(timestamp, value, Long::sum);
                    }
                }
            }
        }
        if (!unknownResponseClasses.isEmpty()) {
            logger.warnV("Ignoring unknown Gemini response_code_class values for agent %s: %s",
                    agent.id, unknownResponseClasses);
        }
        return values;
    }

    /**
     * Builds a request-weighted average latency per bucket from the per-series distributions,
     * since REDUCE_NONE leaves one distribution per series rather than merging them.
     */
    private void loadAverageLatencies(
            @NonNull MetricServiceClient monitoringClient,
            @NonNull ReasoningEngineResource resource,
            @NonNull OffsetDateTime startInclusive,
            @NonNull OffsetDateTime endExclusive,
            @NonNull OperationalMetricsFetchContext fetchContext,
            Map<OffsetDateTime, OperationalMetricsBucket> buckets) throws IOException {
        ListTimeSeriesRequest request = buildListTimeSeriesRequest(
                resource.projectId,
                REQUEST_LATENCIES_METRIC,
                resource.monitoringResourceFilter(),
                buildLatencyAggregation(fetchContext, Reducer.REDUCE_NONE),
                startInclusive,
                endExclusive);

        for (ListTimeSeriesPage page : monitoringClient.listTimeSeries(request).iteratePages()) {
            for (TimeSeries series : getTimeSeriesWithCheck(page)) {
                for (Point point : series.getPointsList()) {
                    OffsetDateTime timestamp = getBucketStartTimestamp(point, fetchContext);
                    // Only points with a distribution value are used; a series returning scalar
                    // values adds nothing to the average.
                    if (!isBucketStartInRange(timestamp, startInclusive, endExclusive) || !point.getValue().hasDistributionValue()) {
                        continue;
                    }
                    Distribution distribution = point.getValue().getDistributionValue();
                    long count = distribution.getCount();
                    double mean = distribution.getMean();
                    // Empty distributions and NaN or infinite means are skipped so they cannot
                    // pull the weighted average off.
                    if (count <= 0 || !Double.isFinite(mean)) {
                        continue;
                    }
                    // May create a bucket that has latency but no request count; such buckets are
                    // dropped later when rows are built.
                    OperationalMetricsBucket bucket = buckets.computeIfAbsent(timestamp, OperationalMetricsBucket::new);
                    long previousCount = defaultLong(bucket.latencySampleCount);
                    // Math.addExact throws ArithmeticException on long overflow instead of letting
                    // the sample count wrap around.
                    long totalCount = Math.addExact(previousCount, count);
                    // The previous mean and the new mean are weighted by their sample counts: an
                    // average of 100 over 4 samples plus a mean of 200 over 1 sample gives 100*0.8
                    // + 200*0.2 = 120 over 5.
                    bucket.avgLatencyMs = bucket.avgLatencyMs == null
                            ? mean
                            : bucket.avgLatencyMs.doubleValue() * ((double) previousCount / totalCount)
                            + mean * ((double) count / totalCount);
                    // The updated sample count becomes the weight of the existing average for the
                    // next series that hits this bucket.
                    bucket.latencySampleCount = totalCount;
                }
            }
        }
    }

    /**
     * Thin wrapper that fixes the reducer to the 95th percentile, so the server computes the
     * percentile across all series.
     */
    private @NonNull Map<OffsetDateTime, Double> fetchP95LatencyByBucketMs(
            @NonNull MetricServiceClient monitoringClient,
            @NonNull ReasoningEngineResource resource,
            @NonNull OffsetDateTime startInclusive,
            @NonNull OffsetDateTime endExclusive,
            @NonNull OperationalMetricsFetchContext fetchContext) throws IOException {
        return fetchLatencyMetricByBucketMs(
                monitoringClient,
                resource,
                startInclusive,
                endExclusive,
                fetchContext,
                Reducer.REDUCE_PERCENTILE_95);
    }

    /**
     * Returns one latency value per bucket start for the given cross-series reducer, with points
     * outside the window or with non-finite values left out.
     */
    private @NonNull Map<OffsetDateTime, Double> fetchLatencyMetricByBucketMs(
            @NonNull MetricServiceClient monitoringClient,
            @NonNull ReasoningEngineResource resource,
            @NonNull OffsetDateTime startInclusive,
            @NonNull OffsetDateTime endExclusive,
            @NonNull OperationalMetricsFetchContext fetchContext,
            @NonNull Reducer reducer) throws IOException {
        ListTimeSeriesRequest request = buildListTimeSeriesRequest(
                resource.projectId,
                REQUEST_LATENCIES_METRIC,
                resource.monitoringResourceFilter(),
                buildLatencyAggregation(fetchContext, reducer),
                startInclusive,
                endExclusive);

        Map<OffsetDateTime, Double> latencyMsByBucketStart = new TreeMap<>();
        for (ListTimeSeriesPage page : monitoringClient.listTimeSeries(request).iteratePages()) {
            for (TimeSeries series : getTimeSeriesWithCheck(page)) {
                for (Point point : series.getPointsList()) {
                    OffsetDateTime timestamp = getBucketStartTimestamp(point, fetchContext);
                    // Integer values are widened to double and NaN or infinite values become null,
                    // so the check below drops them.
                    Double value = sanitizeDouble(getDoubleValue(point));
                    if (isBucketStartInRange(timestamp, startInclusive, endExclusive) && value != null) {
                        // The first value seen for a bucket is kept; any later point that maps to
                        // the same bucket start is only logged, never averaged in or overwritten.
                        Double previousValue = latencyMsByBucketStart.putIfAbsent(timestamp, value);
                        if (previousValue != null) {
                            logger.debugV("Ignoring duplicate Gemini latency metric point for agent %s (timestamp=%s, reducer=%s, previous=%s, duplicate=%s)",
                                    agent.id, timestamp, reducer, previousValue, value);
                        }
                    }
                }
            }
        }
        return latencyMsByBucketStart;
    }

    private ListTimeSeriesRequest buildListTimeSeriesRequest(
            String projectId,
            String metricType,
            String resourceFilter,
            Aggregation aggregation,
            OffsetDateTime startInclusive,
            OffsetDateTime endExclusive) {
        // Both bounds are converted at millisecond precision, so any sub-millisecond part of the
        // window edges is dropped.
        TimeInterval interval = TimeInterval.newBuilder()
                .setStartTime(Timestamps.fromMillis(startInclusive.toInstant().toEpochMilli()))
                .setEndTime(Timestamps.fromMillis(endExclusive.toInstant().toEpochMilli()))
                .build();
        // The metric type is quoted and escaped, then joined with AND to the resource filter,
        // whose values are quoted the same way.
        String filter = "metric.type=" + quoteMonitoringFilterValue(metricType) + " AND " + resourceFilter;

        // The FULL view is what makes the response carry the data points read by the callers, not
        // just series descriptors.
        return ListTimeSeriesRequest.newBuilder()
                .setName(ProjectName.of(projectId).toString())
                .setInterval(interval)
                .setFilter(filter)
                .setAggregation(aggregation)
                .setView(ListTimeSeriesRequest.TimeSeriesView.FULL)
                .build();
    }

    /**
     * Each series is summed over an alignment period equal to the bucket duration, then series are
     * summed together; the optional group-by keeps one summed series per response_code_class.
     */
    private Aggregation buildCountAggregation(OperationalMetricsFetchContext fetchContext, boolean groupByResponseCodeClass) {
        Aggregation.Builder builder = Aggregation.newBuilder()
                .setAlignmentPeriod(Duration.newBuilder().setSeconds(fetchContext.bucketDurationSeconds()).build())
                .setPerSeriesAligner(Aligner.ALIGN_SUM)
                .setCrossSeriesReducer(Reducer.REDUCE_SUM);
        if (groupByResponseCodeClass) {
            // Needed by the error query; without it the class label is not kept on the reduced
            // series and every series would read as blank, so no errors would be counted.
            builder.addGroupByFields("metric.response_code_class");
        }
        return builder.build();
    }

    /**
     * ALIGN_SUM on a distribution metric merges each series' distributions over the bucket period;
     * the given reducer then either keeps series apart or combines them, as REDUCE_PERCENTILE_95
     * does.
     */
    private Aggregation buildLatencyAggregation(OperationalMetricsFetchContext fetchContext, Reducer reducer) {
        return Aggregation.newBuilder()
                .setAlignmentPeriod(Duration.newBuilder().setSeconds(fetchContext.bucketDurationSeconds()).build())
                .setPerSeriesAligner(Aligner.ALIGN_SUM)
                .setCrossSeriesReducer(reducer)
                .build();
    }

    private Iterable<TimeSeries> getTimeSeriesWithCheck(ListTimeSeriesPage page) throws IOException {
        // Any execution error on a page fails the whole query with IOException, which ends
        // fetchAndWrite for the current and all later contexts.
        if (!page.getResponse().getExecutionErrorsList().isEmpty()) {
            List<String> executionErrors = page.getResponse().getExecutionErrorsList().stream()
                    .map(Status::getMessage)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            // Blank messages are dropped; if none remain a generic message is used, otherwise the
            // messages are joined with " | ".
            String errorMessage = executionErrors.isEmpty()
                    ? "Google Cloud Monitoring returned execution errors without a message"
                    : "Google Cloud Monitoring execution errors: " + String.join(" | ", executionErrors);
            throw new IOException(errorMessage);
        }
        return page.getValues();
    }

    /**
     * Copies one count per bucket start into the matching bucket's field, creating the bucket if
     * needed; a second merge for the same field overwrites earlier values.
     */
    private void mergeCountMetrics(
            Map<OffsetDateTime, OperationalMetricsBucket> buckets,
            Map<OffsetDateTime, Long> values,
            OperationalMetricField metricField) {
        for (Map.Entry<OffsetDateTime, Long> entry : values.entrySet()) {
            OperationalMetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), OperationalMetricsBucket::new);
            // Only the two count fields are accepted; passing a latency field here throws
            // IllegalArgumentException.
            switch (metricField) {
                case QUERIES_COUNT:
                    bucket.queriesCount = entry.getValue();
                    break;
                case ERRORS_COUNT:
                    bucket.errorsCount = entry.getValue();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported count metric field: " + metricField);
            }
        }
    }

    /**
     * Same merge pattern as for counts, but only P95_LATENCY_MS is accepted; any other field
     * throws IllegalArgumentException.
     */
    private void mergeLatencyMetrics(
            Map<OffsetDateTime, OperationalMetricsBucket> buckets,
            Map<OffsetDateTime, Double> values,
            OperationalMetricField metricField) {
        for (Map.Entry<OffsetDateTime, Double> entry : values.entrySet()) {
            OperationalMetricsBucket bucket = buckets.computeIfAbsent(entry.getKey(), OperationalMetricsBucket::new);
            switch (metricField) {
                case P95_LATENCY_MS:
                    bucket.p95LatencyMs = entry.getValue();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported latency metric field: " + metricField);
            }
        }
    }

    /**
     * Leaves errorsCount null where queriesCount is also null; such buckets are dropped before
     * rows are written anyway.
     */
    private void fillMissingErrorsCount(Map<OffsetDateTime, OperationalMetricsBucket> buckets) {
        for (OperationalMetricsBucket bucket : buckets.values()) {
            if (bucket.queriesCount != null && bucket.errorsCount == null) {
                bucket.errorsCount = 0L;
            }
        }
    }

    /**
     * Maps a point to the start of the bucket it belongs to, preferring the interval end time,
     * falling back to the start time, and returning null when neither exists.
     */
    private OffsetDateTime getBucketStartTimestamp(Point point, OperationalMetricsFetchContext fetchContext) {
        if (point == null || !point.hasInterval()) {
            return null;
        }
        if (point.getInterval().hasEndTime()) {
            Timestamp timestamp = point.getInterval().getEndTime();
            // The end time is exclusive: step back one nanosecond so it falls inside the bucket it closes
            OffsetDateTime rawTimestamp = OffsetDateTime.ofInstant(
                    Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos()).minusNanos(1L),
                    ZoneOffset.UTC);
            // With hour buckets an end time of 10:00 becomes 09:59:59.999999999, which lies in the
            // bucket that starts at 09:00 rather than in the one starting at 10:00.
            return fetchContext.truncateToBucketStart(rawTimestamp.toInstant());
        }
        if (point.getInterval().hasStartTime()) {
            Timestamp timestamp = point.getInterval().getStartTime();
            OffsetDateTime rawTimestamp = OffsetDateTime.ofInstant(
                    Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos()),
                    ZoneOffset.UTC);
            // A start time already lies inside its own bucket, so it is truncated without any
            // adjustment.
            return fetchContext.truncateToBucketStart(rawTimestamp.toInstant());
        }
        return null;
    }

    private boolean isBucketStartInRange(OffsetDateTime timestamp, OffsetDateTime startInclusive, OffsetDateTime endExclusive) {
        // Half-open check: a null timestamp is always out, the start is included and the end is
        // excluded.
        return timestamp != null
                && !timestamp.isBefore(startInclusive)
                && timestamp.isBefore(endExclusive);
    }

    /**
     * Reads a count as a long; distribution, boolean, string and other value kinds give null,
     * which makes callers skip the point.
     */
    private Long getLongValue(Point point) {
        if (point == null || !point.hasValue()) {
            return null;
        }
        TypedValue value = point.getValue();
        switch (value.getValueCase()) {
            case INT64_VALUE:
                return value.getInt64Value();
            case DOUBLE_VALUE:
                Double doubleValue = sanitizeDouble(value.getDoubleValue());
                // Doubles are rounded with Math.round, so 2.5 becomes 3 and 2.4 becomes 2; NaN or
                // infinite values give null.
                return doubleValue == null ? null : Long.valueOf(Math.round(doubleValue.doubleValue()));
            default:
                return null;
        }
    }

    /**
     * Reads a latency as a double; int64 values are widened and other value kinds give null.
     */
    private Double getDoubleValue(Point point) {
        if (point == null || !point.hasValue()) {
            return null;
        }
        TypedValue value = point.getValue();
        switch (value.getValueCase()) {
            case INT64_VALUE:
                return Double.valueOf(value.getInt64Value());
            case DOUBLE_VALUE:
                return value.getDoubleValue();
            default:
                return null;
        }
    }

    /**
     * Turns NaN and infinities into null so callers can use a single null check for any unusable
     * number.
     */
    private Double sanitizeDouble(Double value) {
        if (value == null || value.isNaN() || value.isInfinite()) {
            return null;
        }
        return value;
    }

    /**
     * After trimming and lower-casing, a class counts as an error only if it starts with 4 or 5,
     * as in "4xx" or "5xx".
     */
    private boolean isErrorResponseClass(String value) {
        String normalized = normalizeResponseClass(value);
        return normalized.startsWith("4") || normalized.startsWith("5");
    }

    /**
     * An empty class and anything starting with 1 to 5 count as known; only other non-blank values
     * end up in the warning log.
     */
    private boolean isKnownResponseClass(String value) {
        String normalized = normalizeResponseClass(value);
        return normalized.isEmpty()
                || normalized.startsWith("1")
                || normalized.startsWith("2")
                || normalized.startsWith("3")
                || normalized.startsWith("4")
                || normalized.startsWith("5");
    }

    /**
     * A null class becomes an empty string, so the prefix checks never see null.
     */
    private String normalizeResponseClass(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Treats a missing count as zero; used for error counts and for the running latency sample
     * count.
     */
    private long defaultLong(Long value) {
        return value == null ? 0L : value.longValue();
    }

    /**
     * Checks run in a fixed order and only the first missing value is reported; the googleId
     * format itself is checked later, when the resource is parsed.
     */
    private void validateConfiguration() {
        if (StringUtils.isBlank(infra.connectionName)) {
            throw new IllegalArgumentException("Missing connectionName on Gemini Agent Platform infrastructure configuration (" + describeAgentContext() + ")");
        }
        if (StringUtils.isBlank(agent.googleId)) {
            throw new IllegalArgumentException("Missing googleId on Gemini Agent configuration (" + describeAgentContext() + ")");
        }
        if (StringUtils.isBlank(agent.id)) {
            throw new IllegalArgumentException("Missing id on Gemini Agent configuration (" + describeAgentContext() + ")");
        }
    }

    /**
     * Built only for error messages; values that are null or blank are printed as they are.
     */
    private String describeAgentContext() {
        return "infra=" + infra.name + ", agent=" + KnownAgent.describeAgent(agent)
                + ", googleId=" + agent.googleId + ", reasoningEngineId=" + agent.reasoningEngineId
                + ", region=" + infra.region;
    }

    /**
     * Backslashes are escaped before quotes; doing it the other way round would double the
     * backslashes added for quotes. A null value becomes an empty quoted string.
     */
    private static String quoteMonitoringFilterValue(String value) {
        String safeValue = value == null ? "" : value;
        return "\"" + safeValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Holds the parts of the agent's googleId that every monitoring request needs: the project for
     * the request name, and the engine id and region for the resource filter.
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
         * The agent's reasoningEngineId and the infra region are optional; when set, each must
         * equal the matching part of googleId exactly, otherwise IllegalArgumentException is
         * thrown.
         */
        private static ReasoningEngineResource fromAgent(VertexKnownAgent agent, VertexMiraInfra infra) {
            ReasoningEngineResource resource = parse(agent.googleId);
            if (StringUtils.isNotBlank(agent.reasoningEngineId) && !agent.reasoningEngineId.equals(resource.reasoningEngineId)) {
                throw new IllegalArgumentException("Gemini Agent reasoningEngineId does not match googleId (agent="
                        + KnownAgent.describeAgent(agent) + ", reasoningEngineId=" + agent.reasoningEngineId
                        + ", googleId=" + agent.googleId + ")");
            }
            if (StringUtils.isNotBlank(infra.region) && !infra.region.equals(resource.region)) {
                throw new IllegalArgumentException("Gemini Agent Platform infrastructure region does not match agent googleId (infra="
                        + infra.name + ", agent=" + KnownAgent.describeAgent(agent)
                        + ", infraRegion=" + infra.region + ", googleId=" + agent.googleId + ")");
            }
            return resource;
        }

        private static ReasoningEngineResource parse(String googleId) {
            if (StringUtils.isBlank(googleId)) {
                throw new IllegalArgumentException("Missing Gemini Agent googleId");
            }
            // String.split drops trailing empty strings, so a googleId ending in a slash still
            // yields six parts, while a leading slash makes the first part empty and the match
            // fails.
            String[] parts = googleId.split("/");
            if (parts.length == 6
                    && "projects".equals(parts[0])
                    && !StringUtils.isBlank(parts[1])
                    && "locations".equals(parts[2])
                    && !StringUtils.isBlank(parts[3])
                    && "reasoningEngines".equals(parts[4])
                    && !StringUtils.isBlank(parts[5])) {
                // Parts 1, 3 and 5 are the project, region and engine id; the full googleId is
                // kept only for log text.
                return new ReasoningEngineResource(googleId, parts[1], parts[3], parts[5]);
            }
            throw new IllegalArgumentException("Invalid Gemini Agent googleId: " + googleId);
        }

        /**
         * The region is matched against the location label, so metrics from a same-named engine in
         * another region are excluded.
         */
        private String monitoringResourceFilter() {
            return "resource.type=" + quoteMonitoringFilterValue(REASONING_ENGINE_RESOURCE_TYPE)
                    + " AND resource.labels.reasoning_engine_id=" + quoteMonitoringFilterValue(reasoningEngineId)
                    + " AND resource.labels.location=" + quoteMonitoringFilterValue(region);
        }

        private String describe() {
            return "googleId=" + googleId + ", projectId=" + projectId + ", region=" + region
                    + ", reasoningEngineId=" + reasoningEngineId;
        }
    }

    /**
     * Mutable holder for one bucket; each field stays null until a query fills it, and timestamp
     * is the bucket start used as the map key.
     */
    private static final class OperationalMetricsBucket {
        private final OffsetDateTime timestamp;
        private Long queriesCount;
        private Long errorsCount;
        private Double avgLatencyMs;
        /**
         * Weight of avgLatencyMs: the total number of samples behind the running mean, also passed
         * on to the written row.
         */
        private Long latencySampleCount;
        private Double p95LatencyMs;

        private OperationalMetricsBucket(OffsetDateTime timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Picks which bucket field a merge call sets; the count merge accepts only the first two
     * values and the latency merge only the last.
     */
    private enum OperationalMetricField {
        QUERIES_COUNT,
        ERRORS_COUNT,
        P95_LATENCY_MS
    }

    /**
     * A single logger shared by all instances; debug logs cover skipped buckets and duplicate
     * points, warnings cover unknown response classes.
     */
    private static final DKULogger logger = DKULogger.getLogger(VertexOperationalMetricsFetcher.class);
}
