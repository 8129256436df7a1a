/*
 * Serves the public Agent Management metrics API. It lists the metric identifiers that the
 * caller's readable agents support, and it streams metric values into a reactive Flux, either as
 * raw per-event time series or as aggregated time buckets. Both streaming methods first call
 * prepare, which validates the request, sorts each requested identifier into one family (uptime,
 * operational, usage, derived or cost, business KPI), reads the agent page settings and resolves
 * the selected agents the caller may read. The Flux then walks those agents in order, queries each
 * family's backing service and passes rows to a ChunkEmitter, which batches them into
 * MetricSeriesChunk objects for one agent and one column set. Cancellation is checked between
 * agents and on every row, and it stops the stream without calling complete.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraDerivedMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel;
import com.daltetra.dip.mira.metrics.MiraOperationalMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraUsageMetricsQueryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.MiraAgentPerformanceService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.daltetra.dss.shadelib.reactor.core.publisher.FluxSink;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublicMiraMetricsService {

    /**
     * Checked against the agent search result before permission filtering, so a selection of more
     * than 1000 agents is rejected even if the caller can read fewer of them.
     */
    private static final int MAX_AGENTS = 1000;
    /**
     * Counted after blanks are removed and duplicates merged, so 150 entries that reduce to 80
     * distinct identifiers are accepted.
     */
    private static final int MAX_METRICS = 100;
    /**
     * Row count at which ChunkEmitter sends a chunk early; 25,000 rows for one agent and column
     * set arrive as chunks of 10,000, 10,000 and 5,000.
     */
    private static final int MAX_ROWS_PER_CHUNK = 10_000;
    /**
     * Upper bound on toTimestamp minus fromTimestamp; a span of exactly 366 days passes and one
     * millisecond more is rejected.
     */
    private static final Duration MAX_TIME_RANGE = Duration.ofDays(366);
    /**
     * Public prefix for business KPI identifiers; the catalog's "business." ids are renamed to
     * this prefix when listed, and the suffix after it is the KPI id passed to the performance
     * service.
     */
    private static final String BUSINESS_KPI_PREFIX = "business-kpi.";

    /**
     * Raw uptime identifiers, one value per uptime test; they are only served by streamTimeSeries,
     * and prepare rejects them whenever a bucket is given.
     */
    private static final List<String> UPTIME_TIME_SERIES_METRICS = List.of(
        "reliability.uptime_test_status",
        "performance.uptime_test_response_time_ms"
    );
    /**
     * Aggregated uptime identifiers, computed per bucket from the ok and total test counts;
     * streamTimeSeries rejects them.
     */
    private static final List<String> UPTIME_BUCKET_METRICS = List.of(
        "reliability.uptime_successful_tests_count",
        "reliability.uptime_tests_count",
        "reliability.uptime_failed_tests_count",
        "reliability.uptime_pct"
    );
    /**
     * Identifiers read from operational metric rows; every entry needs a matching case in the
     * streamBuckets switch, or it falls into the branch that throws "Unknown metric".
     */
    private static final List<String> OPERATIONAL_METRICS = List.of(
        "activity.interactions",
        "reliability.interaction_errors",
        "activity.platform_side.interactions",
        "reliability.platform_side.interaction_errors",
        "reliability.platform_side.throttles",
        "consumption.tokens.input",
        "consumption.tokens.output",
        "consumption.tokens.total",
        "performance.interaction_latency_ms.avg",
        "performance.interaction_latency_ms.percentile.95",
        "performance.platform_side.interaction_latency_ms_avg",
        "performance.platform_side.interaction_latency_ms_p95",
        "reliability.interaction_error_rate_pct",
        "reliability.platform_side.interaction_error_rate_pct"
    );
    /**
     * Identifiers read from usage metric rows; streamBuckets maps the distinct-users id to active
     * users and every other id to conversations.
     */
    private static final List<String> USAGE_METRICS = List.of(
        "activity.distinct_users_count",
        "activity.conversations"
    );
    /**
     * Built at class load from the alert catalog: every built-in metric whose source is DERIVED or
     * COST. These are answered by the derived metrics query service, and only in buckets.
     */
    private static final List<String> ADDITIONAL_METRICS = AlertMetricCatalog.listBuiltInMetricMetadata().stream()
        .map(AlertMetricCatalog.MetricMetadata::id)
        .filter(id ->
            AlertMetricCatalog.metricSource(id) == AlertMetricCatalog.Source.DERIVED
                || AlertMetricCatalog.metricSource(id) == AlertMetricCatalog.Source.COST
        )
        .toList();

    /**
     * Collaborators injected by Spring; the DAOs and settings service are called inside read
     * transactions opened through transactionService.
     */
    @Autowired
    private PublicMiraAgentSearchService agentSearchService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService permissionsService;
    @Autowired
    private MiraSettingsService settingsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MiraUptimeService uptimeService;
    @Autowired
    private MiraOperationalMetricsQueryService operationalMetricsQueryService;
    @Autowired
    private MiraUsageMetricsQueryService usageMetricsQueryService;
    @Autowired
    private MiraAgentPerformanceService performanceService;
    @Autowired
    private MiraDerivedMetricsQueryService derivedMetricsQueryService;

    /**
     * Returns the id of every built-in metric in the alert catalog, in catalog order, without any
     * scope or permission filtering.
     */
    public static List<String> bucketMetricIdentifiers() {
        return AlertMetricCatalog.listBuiltInMetricMetadata().stream()
            .map(AlertMetricCatalog.MetricMetadata::id)
            .toList();
    }

    /**
     * Builds the metric catalog for the agents matched by the filter (an empty filter if null).
     * Agents the caller cannot read, or whose infrastructure or agent record is missing,
     * contribute nothing. Identifiers are merged by id in a LinkedHashMap, so an id seen on
     * several agents appears once and the last put wins. The result is sorted by id.
     */
    public List<AvailableMetricId> getAvailableMetricIds(
        AuthCtx authCtx,
        PublicMiraAgentSearchService.AgentFilter filter
    ) throws Exception {
        MiraSettings settings;
        // Settings are read in their own short read transaction; the per-agent lookups below open
        // separate ones.
        try (Transaction ignored = transactionService.beginRead()) {
            settings = settingsService.getAgentPageSettings_AutoTXN();
        }
        Map<String, AvailableMetricId> metrics = new LinkedHashMap<>();
        var selected = agentSearchService.select(authCtx, filter == null ? new PublicMiraAgentSearchService.AgentFilter() : filter);
        for (AgentContext context : readableAgentContexts(authCtx, selected)) {
            for (var metadata : AlertMetricCatalog.listMetricsForScope(settings, context.infra, context.agent)) {
                String id = metadata.id();
                // Scope metrics default to buckets only; business KPIs also support time series.
                // For example, "business.revenue" is listed as "business-kpi.revenue" with both
                // flags true.
                boolean business = id.startsWith("business.");
                if (business) {
                    id = BUSINESS_KPI_PREFIX + id.substring("business.".length());
                }
                metrics.put(id, new AvailableMetricId(id, true, business));
            }
            // Raw uptime ids are added only when at least one readable agent's infrastructure
            // supports canary queries for that agent, and they are marked as time series only.
            if (context.infra.supportsCanaryQueriesForAgent(context.agent)) {
                for (String id : UPTIME_TIME_SERIES_METRICS) {
                    metrics.put(id, new AvailableMetricId(id, false, true));
                }
            }
        }
        return metrics.values().stream().sorted(Comparator.comparing(AvailableMetricId::id)).toList();
    }

    /**
     * Streams raw values for the raw uptime ids and business KPI ids. prepare runs before the Flux
     * is built, so validation errors are thrown by this call itself and do not arrive as Flux
     * errors. A null request reaches prepare with latestOnly false and is rejected there.
     */
    public Flux<MetricSeriesChunk> streamTimeSeries(AuthCtx authCtx, MetricTimeSeriesRequest request) throws Exception {
        PreparedRequest prepared = prepare(authCtx, request, null /* no bucket for time series */, request != null && request.latestOnly);
        // prepare accepts every known family when no bucket is given, so the identifiers that
        // exist only as aggregates are rejected here and all of them are named in one message.
        List<String> unavailableMetrics = prepared.metrics.stream()
            .filter(
                metric ->
                    OPERATIONAL_METRICS.contains(metric)
                        || USAGE_METRICS.contains(metric)
                        || UPTIME_BUCKET_METRICS.contains(metric)
                        || ADDITIONAL_METRICS.contains(metric)
            )
            .toList();
        if (!unavailableMetrics.isEmpty()) {
            throw new IllegalArgumentException(
                "Agent Management metrics are not available as non-aggregated time-series values: "
                    + String.join(", ", unavailableMetrics)
            );
        }
        // The body runs when the Flux is subscribed, walking prepared.agents in selection order
        // and emitting chunks for each agent before moving to the next.
        return Flux.<MetricSeriesChunk>create(
                sink -> {
                    try {
                        Map<String, Map<String, MiraUptimeService.LatestUptimeTest>> latestUptimeByInfraAndAgent = Map.of();
                        // In latest-only mode the newest uptime test of every agent is fetched in
                        // one batched call. Agent ids are grouped by the context's infraName,
                        // which holds the infra id from the agent status.
                        if (prepared.latestOnly && !prepared.uptimeMetrics.isEmpty()) {
                            Map<String, List<String>> agentIdsByInfra = new LinkedHashMap<>();
                            for (AgentContext context : prepared.agents) {
                                agentIdsByInfra
                                    .computeIfAbsent(context.infraName, ignored -> new ArrayList<>())
                                    .add(context.agentId);
                            }
                            latestUptimeByInfraAndAgent = uptimeService.getLatestUptimeTestsByAgent(agentIdsByInfra);
                        }
                        for (AgentContext context : prepared.agents) {
                            // Checked once per agent; returning here ends the body without
                            // complete or error.
                            if (sink.isCancelled()) {
                                return;
                            }
                            if (!prepared.uptimeMetrics.isEmpty()) {
                                // All requested uptime ids share one chunk with a leading
                                // "timestamp" column in epoch milliseconds, followed by one column
                                // per id in request order.
                                ChunkEmitter chunks = new ChunkEmitter(sink, context, "timestamp", null, prepared.uptimeMetrics);
                                if (prepared.latestOnly) {
                                    Map<String, MiraUptimeService.LatestUptimeTest> latestUptimeByAgent =
                                        latestUptimeByInfraAndAgent.get(context.infraName);
                                    MiraUptimeService.LatestUptimeTest test = latestUptimeByAgent == null
                                        ? null
                                        : latestUptimeByAgent.get(context.agentId);
                                    // An agent with no recorded test, or with an unparseable
                                    // timestamp, produces no row, but finish still sends an empty
                                    // chunk for it.
                                    Instant timestamp = test == null ? null : DKUDateUtils.parseIsoDateTimeToInstantOrNull(test.timestamp, ZoneOffset.UTC);
                                    if (timestamp != null) {
                                        List<Object> row = new ArrayList<>();
                                        row.add(timestamp.toEpochMilli());
                                        for (String metric : prepared.uptimeMetrics) {
                                            // Only the two raw ids can reach this point, so any id
                                            // other than the status id is the response time id.
                                            row.add("reliability.uptime_test_status".equals(metric)
                                                ? test.responseStatus
                                                : test.responseTimeMs);
                                        }
                                        chunks.add(row);
                                    }
                                } else {
                                    // Here prepared.from is set and prepared.to is either the
                                    // request value or the time prepare ran. Each test passed to
                                    // the callback becomes one row, and tests with unparseable
                                    // timestamps are skipped.
                                    uptimeService.forEachUptimeTest(
                                        context.infraName,
                                        context.agentId,
                                        prepared.from,
                                        prepared.to,
                                        (MiraUptimeService.UptimeTest uptimeTest) -> {
                                            Instant timestamp = DKUDateUtils.parseIsoDateTimeToInstantOrNull(uptimeTest.timestamp, ZoneOffset.UTC);
                                            if (timestamp == null) {
                                                return;
                                            }
                                            List<Object> row = new ArrayList<>();
                                            row.add(timestamp.toEpochMilli());
                                            for (String metric : prepared.uptimeMetrics) {
                                                row.add("reliability.uptime_test_status".equals(metric)
                                                    ? uptimeTest.responseStatus
                                                    : uptimeTest.responseTimeMs);
                                            }
                                            chunks.add(row);
                                        }
                                    );
                                }
                                // Sends the remaining rows, or one empty chunk if nothing was
                                // added, so the client always receives the columns for this agent.
                                chunks.finish();
                            }
                            // Each business KPI gets its own chunk. The column is the requested
                            // "business-kpi." identifier, and metric.id (the suffix) is what the
                            // performance service receives.
                            for (BusinessMetric metric : prepared.businessMetrics) {
                                ChunkEmitter chunks = new ChunkEmitter(sink, context, "timestamp", null, List.of(metric.name));
                                if (prepared.latestOnly) {
                                    // In latest-only mode prepare leaves from and to null, so both
                                    // are passed as null here.
                                    var row = performanceService.getLatestBusinessKPIValue(
                                        authCtx,
                                        context.agent,
                                        metric.id,
                                        prepared.from,
                                        prepared.to
                                    );
                                    if (row != null) {
                                        chunks.add(List.of(row.timestamp().toEpochMilli(), row.value()));
                                    }
                                } else {
                                    performanceService.forEachBusinessKPIValue(
                                        authCtx, context.agent, metric.id,
                                        prepared.from, prepared.to,
                                        kpiRow -> chunks.add(List.of(kpiRow.timestamp().toEpochMilli(), kpiRow.value()))
                                    );
                                }
                                chunks.finish();
                            }
                        }
                        sink.complete();
                    } catch (CancellationException ignored) {
                    } catch (Exception e) {
                        sink.error(e);
                    }
                }
            );
    }

    /**
     * Streams aggregated values per time bucket. A request that is present but has no bucket is
     * rejected here, and a null request is rejected by prepare. Every chunk starts with "start"
     * and "end" columns holding the bucket bounds in epoch milliseconds, the end being exclusive.
     */
    public Flux<MetricSeriesChunk> streamBuckets(AuthCtx authCtx, MetricBucketsRequest request) throws Exception {
        if (request != null && request.bucket == null) {
            throw new IllegalArgumentException("An Agent Management metrics bucket is required");
        }
        PreparedRequest prepared = prepare(authCtx, request, request == null ? null : request.bucket, false);
        // Not null here, because prepare always resolves the settings time zone when a bucket is
        // given.
        ZoneId timezone = prepared.timezone;
        return Flux.<MetricSeriesChunk>create(
                sink -> {
                    try {
                        for (AgentContext context : prepared.agents) {
                            if (sink.isCancelled()) {
                                return;
                            }
                            if (!prepared.uptimeMetrics.isEmpty()) {
                                // All requested uptime bucket ids share one chunk per agent.
                                // prepare has already rejected raw uptime ids, so only the four
                                // aggregate ids can appear.
                                ChunkEmitter chunks = new ChunkEmitter(sink, context, "start", "end", prepared.uptimeMetrics);
                                // prepared.bucket is already trimmed, upper-cased and limited to
                                // HOUR, DAY, WEEK or MONTH by prepare, so valueOf cannot fail on
                                // it.
                                TimeBucket bucket = TimeBucket.valueOf(prepared.bucket);
                                // The uptime service takes the bounds as ISO strings from
                                // Instant.toString, the zone as its id, and the configured first
                                // day of the week for WEEK buckets.
                                for (MiraUptimeService.UptimeMetricPoint row : uptimeService.getUptimeMetrics(
                                    context.infraName,
                                    context.agentId,
                                    bucket,
                                    prepared.from.toString(),
                                    prepared.to.toString(),
                                    timezone.getId(),
                                    prepared.settings.metricsWeekStartDay
                                ).metrics) {
                                    Long start = timestampMillis(row.bucketStart);
                                    Long end = timestampMillis(row.bucketEndExclusive);
                                    // Buckets whose start or end cannot be parsed are dropped
                                    // rather than sent with a null bound.
                                    if (start != null && end != null) {
                                        List<Object> values = new ArrayList<>();
                                        values.add(start);
                                        values.add(end);
                                        for (String metric : prepared.uptimeMetrics) {
                                            Number number;
                                            switch (metric) {
                                                case "reliability.uptime_successful_tests_count":
                                                    number = row.okCount;
                                                    break;
                                                case "reliability.uptime_tests_count":
                                                    number = row.totalCount;
                                                    break;
                                                case "reliability.uptime_failed_tests_count":
                                                    // Derived from the two counts; a bucket with 20
                                                    // tests of which 18 passed reports 2 failed tests.
                                                    number = row.totalCount - row.okCount;
                                                    break;
                                                default:
                                                    // Only the percentage id reaches the default branch.
                                                    // The uptime fraction is scaled to percent, so 0.975
                                                    // becomes 97.5, and a bucket with no tests reports
                                                    // null instead of a rate.
                                                    number = row.totalCount == 0 ? null : 100.0 * row.uptime;
                                            }
                                            values.add(number);
                                        }
                                        chunks.add(values);
                                    }
                                }
                                chunks.finish();
                            }
                            if (!prepared.operationalMetrics.isEmpty()) {
                                ChunkEmitter chunks = new ChunkEmitter(sink, context, "start", "end", prepared.operationalMetrics);
                                TimeBucket bucket = TimeBucket.valueOf(prepared.bucket);
                                // The query gets both the resolved zone id and the raw timezone
                                // string from settings, plus the configured week start day.
                                List<MiraOperationalMetricsQueryService.OperationalMetricRow> rows =
                                    operationalMetricsQueryService.listAgentRows(
                                        context.infraName,
                                        context.agentId,
                                        bucket,
                                        timezone.getId(),
                                        prepared.settings.timezone,
                                        prepared.settings.metricsWeekStartDay,
                                        prepared.from,
                                        prepared.to
                                    );
                                for (MiraOperationalMetricsQueryService.OperationalMetricRow row : rows) {
                                    Long start = timestampMillis(row.bucketStart());
                                    Long end = timestampMillis(row.bucketEndExclusive());
                                    if (start == null || end == null) {
                                        continue;
                                    }
                                    List<Object> values = new ArrayList<>();
                                    values.add(start);
                                    values.add(end);
                                    for (String metric : prepared.operationalMetrics) {
                                        Number number;
                                        switch (metric) {
                                            case "activity.interactions":
                                                number = row.interactionQueriesCount();
                                                break;
                                            case "reliability.interaction_errors":
                                                number = row.interactionErrorsCount();
                                                break;
                                            case "activity.platform_side.interactions":
                                                number = row.platformQueriesCount();
                                                break;
                                            case "reliability.platform_side.interaction_errors":
                                                number = row.platformErrorsCount();
                                                break;
                                            case "reliability.platform_side.throttles":
                                                number = row.throttlesCount();
                                                break;
                                            case "consumption.tokens.input":
                                                number = row.inputTokens();
                                                break;
                                            case "consumption.tokens.output":
                                                number = row.outputTokens();
                                                break;
                                            case "consumption.tokens.total":
                                                number = row.totalTokens();
                                                break;
                                            case "performance.interaction_latency_ms.avg":
                                                number = row.interactionAvgLatencyMs();
                                                break;
                                            case "performance.interaction_latency_ms.percentile.95":
                                                number = row.interactionP95LatencyMs();
                                                break;
                                            case "performance.platform_side.interaction_latency_ms_avg":
                                                number = row.platformAvgLatencyMs();
                                                break;
                                            case "performance.platform_side.interaction_latency_ms_p95":
                                                number = row.platformP95LatencyMs();
                                                break;
                                            case "reliability.interaction_error_rate_pct":
                                                // Error rates are computed here from the bucket's
                                                // counts instead of read from the row; see errorRate
                                                // for the null and zero cases.
                                                number = errorRate(row.interactionQueriesCount(), row.interactionErrorsCount());
                                                break;
                                            case "reliability.platform_side.interaction_error_rate_pct":
                                                number = errorRate(row.platformQueriesCount(), row.platformErrorsCount());
                                                break;
                                            default:
                                                // Reached only if an id is in OPERATIONAL_METRICS
                                                // without a case above; the exception is caught
                                                // below and sent as a stream error.
                                                throw new IllegalArgumentException("Unknown metric: " + metric);
                                        }
                                        values.add(number);
                                    }
                                    chunks.add(values);
                                }
                                chunks.finish();
                            }
                            if (!prepared.usageMetrics.isEmpty()) {
                                ChunkEmitter chunks = new ChunkEmitter(sink, context, "start", "end", prepared.usageMetrics);
                                TimeBucket bucket = TimeBucket.valueOf(prepared.bucket);
                                // The agent's usage capabilities, read from its infrastructure
                                // during prepare, are passed so the query can match what that
                                // infrastructure reports.
                                List<MiraMetricsDatamodel.MiraUsageMetricsRow> rows =
                                    usageMetricsQueryService.listAgentRows(
                                        context.infraName,
                                        context.agentId,
                                        bucket,
                                        prepared.from,
                                        prepared.to,
                                        context.usageCapabilities,
                                        timezone,
                                        prepared.settings.metricsWeekStartDay
                                    );
                                for (MiraMetricsDatamodel.MiraUsageMetricsRow row : rows) {
                                    Long start = timestampMillis(row.bucketStart());
                                    Long end = timestampMillis(row.bucketEndExclusive());
                                    if (start == null || end == null) {
                                        continue;
                                    }
                                    List<Object> values = new ArrayList<>();
                                    values.add(start);
                                    values.add(end);
                                    for (String metric : prepared.usageMetrics) {
                                        // Only the two usage ids exist, so any id other than
                                        // distinct users is conversations.
                                        values.add("activity.distinct_users_count".equals(metric)
                                            ? row.activeUsersCount()
                                            : row.conversationsCount());
                                    }
                                    chunks.add(values);
                                }
                                chunks.finish();
                            }
                            if (!prepared.additionalMetrics.isEmpty()) {
                                // One query serves every requested derived or cost id for this
                                // agent, and the result is split by id below.
                                Map<String, List<MiraMetricsDatamodel.MiraMetricBucket>> series =
                                    derivedMetricsQueryService.listRows(
                                        context.infra,
                                        context.agent,
                                        prepared.settings,
                                        prepared.additionalMetrics,
                                        TimeBucket.valueOf(prepared.bucket),
                                        timezone,
                                        prepared.from,
                                        prepared.to
                                    );
                                // Each derived or cost id gets its own chunk. Bucket bounds come
                                // straight from each bucket's window, and a bucket without a
                                // result is sent with a null value.
                                for (String metric : prepared.additionalMetrics) {
                                    ChunkEmitter chunks = new ChunkEmitter(sink, context, "start", "end", List.of(metric));
                                    for (MiraMetricsDatamodel.MiraMetricBucket row : series.get(metric)) {
                                        List<Object> values = new ArrayList<>();
                                        values.add(row.window().startInclusive().toEpochMilli());
                                        values.add(row.window().endExclusive().toEpochMilli());
                                        values.add(row.result() == null ? null : row.result().value());
                                        chunks.add(values);
                                    }
                                    chunks.finish();
                                }
                            }
                            if (!prepared.businessMetrics.isEmpty()) {
                                TimeBucket bucket = TimeBucket.valueOf(prepared.bucket);
                                // The suffixes are converted to the catalog's business KPI metric
                                // ids, so a single load returns cards for all requested KPIs.
                                Set<String> selectedMetricIds = new LinkedHashSet<>();
                                for (BusinessMetric metric : prepared.businessMetrics) {
                                    selectedMetricIds.add(AlertMetricCatalog.businessKPIMetricId(metric.id));
                                }
                                var cards = performanceService.loadBusinessKPIBuckets(
                                    authCtx,
                                    context.agent,
                                    prepared.settings,
                                    timezone,
                                    bucket,
                                    prepared.from,
                                    prepared.to,
                                    selectedMetricIds
                                );
                                for (BusinessMetric metric : prepared.businessMetrics) {
                                    ChunkEmitter chunks = new ChunkEmitter(sink, context, "start", "end", List.of(metric.name));
                                    // Cards are matched on the suffix id. A KPI with no card
                                    // yields no points, and finish then sends one empty chunk for
                                    // it.
                                    var card = cards.stream()
                                        .filter(candidate -> StringUtils.equals(candidate.id, metric.id))
                                        .findFirst()
                                        .orElse(null);
                                    List<MiraAgentPerformanceService.BusinessKPITrendPoint> points = card == null
                                        ? List.of()
                                        : card.trend(bucket);
                                    for (MiraAgentPerformanceService.BusinessKPITrendPoint point : points) {
                                        Long start = timestampMillis(point.date);
                                        if (start == null) {
                                            continue;
                                        }
                                        // Trend points carry only a start date, so the exclusive
                                        // end is computed from the bucket size in the settings
                                        // time zone. For a DAY bucket starting at local midnight,
                                        // the end is the next local midnight.
                                        Instant startInstant = Instant.ofEpochMilli(start);
                                        long end = bucket.getBucketEndExclusive(startInstant, timezone).toEpochMilli();
                                        chunks.add(List.of(start, end, point.value));
                                    }
                                    chunks.finish();
                                }
                            }
                        }
                        sink.complete();
                    } catch (CancellationException ignored) {
                    } catch (Exception e) {
                        sink.error(e);
                    }
                }
            );
    }

    /**
     * Validates and normalises a request for either endpoint. requestedBucket is null for time
     * series, and latestOnly is true only for a latest-only time series request. Metric
     * identifiers are checked before agents are searched, so a bad identifier fails without any
     * agent lookup.
     */
    private PreparedRequest prepare(
        AuthCtx authCtx,
        MetricRequest request,
        String requestedBucket,
        boolean latestOnly
    ) throws Exception {
        if (request == null) {
            throw new IllegalArgumentException("An Agent Management metrics request is required");
        }
        // Latest-only requests must leave both bounds unset; otherwise fromTimestamp is mandatory
        // and toTimestamp is optional.
        if (latestOnly && (request.fromTimestamp != null || request.toTimestamp != null)) {
            throw new IllegalArgumentException("fromTimestamp and toTimestamp must be omitted when latestOnly is true");
        }
        if (!latestOnly && request.fromTimestamp == null) {
            throw new IllegalArgumentException("fromTimestamp is required");
        }
        Instant from = request.fromTimestamp == null ? null : Instant.ofEpochMilli(request.fromTimestamp);
        // A missing toTimestamp defaults to the current time when a start is known. In latest-only
        // mode both bounds stay null, and the range checks below are skipped.
        Instant to = request.toTimestamp == null
            ? (from == null ? null : Instant.now())
            : Instant.ofEpochMilli(request.toTimestamp);
        if (from != null) {
            // Equal bounds are rejected, so a range must cover at least one millisecond.
            if (!from.isBefore(to)) {
                throw new IllegalArgumentException("fromTimestamp must be earlier than toTimestamp");
            }
            if (Duration.between(from, to).compareTo(MAX_TIME_RANGE) > 0) {
                throw new IllegalArgumentException("The Agent Management metrics time range cannot exceed 366 days");
            }
        }

        List<String> metrics = new ArrayList<>();
        // Blank entries are dropped and the rest trimmed; a null list counts as empty.
        for (String metric : request.metrics == null ? List.<String>of() : request.metrics) {
            if (StringUtils.isNotBlank(metric)) {
                metrics.add(metric.trim());
            }
        }
        // Removes duplicates and keeps first-seen order, so [" a", "a", "", "b"] becomes ["a",
        // "b"] and chunk columns follow that order.
        metrics = new ArrayList<>(new LinkedHashSet<>(metrics));
        if (metrics.isEmpty()) {
            throw new IllegalArgumentException("At least one Agent Management metric identifier is required");
        }
        if (metrics.size() > MAX_METRICS) {
            throw new IllegalArgumentException("At most " + MAX_METRICS + " Agent Management metrics can be requested");
        }

        // The bucket name is case-insensitive and trimmed, so " week " is accepted as WEEK. The
        // error message quotes the value as sent.
        String bucket = requestedBucket == null ? null : requestedBucket.trim().toUpperCase(Locale.ROOT);
        if (bucket != null && !List.of("HOUR", "DAY", "WEEK", "MONTH").contains(bucket)) {
            throw new IllegalArgumentException("Unknown Agent Management metrics bucket: " + requestedBucket);
        }

        List<String> uptimeMetrics = new ArrayList<>();
        List<String> operationalMetrics = new ArrayList<>();
        List<String> usageMetrics = new ArrayList<>();
        List<String> additionalMetrics = new ArrayList<>();
        List<BusinessMetric> businessMetrics = new ArrayList<>();
        // Families are tested in a fixed order, and each identifier lands in exactly one list. A
        // business KPI id needs a non-empty suffix, so "business-kpi." alone is unknown.
        for (String metric : metrics) {
            if (UPTIME_TIME_SERIES_METRICS.contains(metric) || UPTIME_BUCKET_METRICS.contains(metric)) {
                uptimeMetrics.add(metric);
            } else if (OPERATIONAL_METRICS.contains(metric)) {
                operationalMetrics.add(metric);
            } else if (USAGE_METRICS.contains(metric)) {
                usageMetrics.add(metric);
            } else if (ADDITIONAL_METRICS.contains(metric)) {
                additionalMetrics.add(metric);
            } else if (metric.startsWith(BUSINESS_KPI_PREFIX) && metric.length() > BUSINESS_KPI_PREFIX.length()) {
                businessMetrics.add(new BusinessMetric(metric, metric.substring(BUSINESS_KPI_PREFIX.length())));
            } else {
                throw new IllegalArgumentException("Unknown Agent Management metric identifier: " + metric);
            }
        }
        // Raw uptime ids are valid identifiers but have no bucketed form, so they are refused as
        // soon as a bucket is present.
        if (bucket != null && uptimeMetrics.stream().anyMatch(UPTIME_TIME_SERIES_METRICS::contains)) {
            throw new IllegalArgumentException("Raw uptime metric identifiers cannot be requested from the buckets endpoint");
        }

        MiraSettings settings;
        try (Transaction ignored = transactionService.beginRead()) {
            settings = settingsService.getAgentPageSettings_AutoTXN();
        }
        // Only bucketed requests need a zone; time series requests carry null here.
        ZoneId timezone = bucket == null ? null : ZoneId.of(settings.timezone);

        // A null agentFilter on the request means the default, empty filter.
        PublicMiraAgentSearchService.AgentFilter filter = request.agentFilter == null
            ? new PublicMiraAgentSearchService.AgentFilter()
            : request.agentFilter;
        List<MiraAgentsService.AgentStatus> selectedAgents = agentSearchService.select(authCtx, filter);
        if (selectedAgents.size() > MAX_AGENTS) {
            throw new IllegalArgumentException("At most " + MAX_AGENTS + " Agent Management agents can be selected");
        }
        // The size limit above applies to the raw selection; this step may then drop agents that
        // are missing or unreadable.
        List<AgentContext> agents = readableAgentContexts(authCtx, selectedAgents);
        return new PreparedRequest(
            from,
            to,
            bucket,
            timezone,
            latestOnly,
            metrics,
            uptimeMetrics,
            operationalMetrics,
            usageMetrics,
            additionalMetrics,
            businessMetrics,
            agents,
            settings
        );
    }

    /**
     * Turns agent search results into contexts the caller may read, keeping search order. Each
     * agent is loaded in its own read transaction. Agents whose infrastructure or agent record no
     * longer exists are skipped, as are agents without read permission; none of these raise an
     * error.
     */
    private List<AgentContext> readableAgentContexts(
        AuthCtx authCtx,
        List<MiraAgentsService.AgentStatus> selectedAgents
    ) throws Exception {
        List<AgentContext> agents = new ArrayList<>();
        for (MiraAgentsService.AgentStatus selected : selectedAgents) {
            try (Transaction ignored = transactionService.beginRead()) {
                AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(selected.infraId);
                KnownAgent agent = agentsDAO.getOrNullUnsafe(selected.infraId, selected.id);
                if (infra == null || agent == null) {
                    continue;
                }
                KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
                if (permissions.read) {
                    agents.add(
                        new AgentContext(
                            selected.infraId,
                            selected.id,
                            agent,
                            infra,
                            infra.getUsageMetricCapabilitiesForAgent(agent)
                        )
                    );
                }
            }
        }
        return agents;
    }

    /**
     * Parses an ISO date-time, reading it as UTC if it has no offset, into epoch milliseconds.
     * Returns null when the value cannot be parsed, and callers drop those rows.
     */
    private Long timestampMillis(String value) {
        Instant timestamp = DKUDateUtils.parseIsoDateTimeToInstantOrNull(value, ZoneOffset.UTC);
        return timestamp == null ? null : timestamp.toEpochMilli();
    }

    /**
     * Percentage of interactions that were errors: 200 interactions with 5 errors gives 2.5. Zero
     * or missing interactions give null instead of dividing by zero, and missing errors count as
     * 0.
     */
    private static Double errorRate(Long interactions, Long errors) {
        return interactions == null || interactions == 0
            ? null
            : 100.0 * (errors == null ? 0 : errors) / interactions;
    }

    @PartOfPublicAPI
    public static class MetricTimeSeriesRequest extends MetricRequest {
        public boolean latestOnly;
    }

    @PartOfPublicAPI
    public static class MetricBucketsRequest extends MetricRequest {
        public String bucket;
    }

    @PartOfPublicAPI
    public static class MetricRequest {
        public PublicMiraAgentSearchService.AgentFilter agentFilter = new PublicMiraAgentSearchService.AgentFilter();
        public Long fromTimestamp;
        public Long toTimestamp;
        public List<String> metrics = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class MetricSeriesChunk {
        public String infrastructureName;
        public String agentId;
        public List<String> columns = new ArrayList<>();
        public List<List<Object>> rows = new ArrayList<>();
    }

    @PartOfPublicAPI
    public record AvailableMetricId(String id, boolean supportsBuckets, boolean supportsTimeSeries) {
    }

    /**
     * Buffers rows for one agent and column set and sends them in chunks of at most
     * MAX_ROWS_PER_CHUNK. It is not shared between agents or families, and callers must call
     * finish once after the last add.
     */
    private static class ChunkEmitter {
        private final FluxSink<MetricSeriesChunk> sink;
        private final AgentContext context;
        private final List<String> columns;
        private List<List<Object>> rows = new ArrayList<>(MAX_ROWS_PER_CHUNK);
        /**
         * Records whether any chunk was sent, so finish only sends an empty chunk when no rows
         * were sent at all.
         */
        private boolean emitted;

        private ChunkEmitter(
            FluxSink<MetricSeriesChunk> sink,
            AgentContext context,
            String firstColumn,
            String secondColumn,
            List<String> metrics
        ) {
            this.sink = sink;
            this.context = context;
            // The first column is "timestamp" for time series, or "start" followed by "end" for
            // buckets, then one column per metric.
            List<String> chunkColumns = new ArrayList<>();
            chunkColumns.add(firstColumn);
            if (secondColumn != null) {
                chunkColumns.add(secondColumn);
            }
            chunkColumns.addAll(metrics);
            this.columns = List.copyOf(chunkColumns);
        }

        /**
         * Adding a row after the subscriber cancelled throws CancellationException, which unwinds
         * the loops and the service callbacks up to the handler in the stream body.
         */
        private void add(List<Object> row) {
            if (sink.isCancelled()) {
                throw new CancellationException();
            }
            rows.add(row);
            // Equality is enough because the buffer is replaced after every emit, so it never
            // grows past the limit.
            if (rows.size() == MAX_ROWS_PER_CHUNK) {
                emit();
            }
        }

        /**
         * With 0 rows one empty chunk is sent; with exactly 20,000 rows the two full chunks
         * already went out and nothing more is sent.
         */
        private void finish() {
            if (!emitted || !rows.isEmpty()) {
                emit();
            }
        }

        private void emit() {
            if (sink.isCancelled()) {
                throw new CancellationException();
            }
            MetricSeriesChunk chunk = new MetricSeriesChunk();
            chunk.infrastructureName = context.infraName;
            chunk.agentId = context.agentId;
            chunk.columns = columns;
            // The buffer itself is handed to the chunk and then replaced below, so later adds
            // never change a chunk already sent.
            chunk.rows = rows;
            sink.next(chunk);
            rows = new ArrayList<>(MAX_ROWS_PER_CHUNK);
            emitted = true;
        }
    }

    /**
     * name is the full requested identifier, used as the chunk column; id is the part after
     * "business-kpi.", used for KPI lookups.
     */
    private record BusinessMetric(String name, String id) {
    }

    /**
     * Per-agent data resolved once in prepare. infraName holds the infra id from the agent status
     * and is copied into every chunk as infrastructureName.
     */
    private record AgentContext(
        String infraName,
        String agentId,
        KnownAgent agent,
        AbstractMiraInfra infra,
        AbstractMiraInfra.UsageMetricCapabilities usageCapabilities
    ) {
    }

    /**
     * Validated request state shared by the stream bodies. from and to are null in latest-only
     * mode, bucket is null for time series, timezone is set only when bucket is, and the five
     * family lists split metrics without overlap.
     */
    private record PreparedRequest(
        Instant from,
        Instant to,
        String bucket,
        ZoneId timezone,
        boolean latestOnly,
        List<String> metrics,
        List<String> uptimeMetrics,
        List<String> operationalMetrics,
        List<String> usageMetrics,
        List<String> additionalMetrics,
        List<BusinessMetric> businessMetrics,
        List<AgentContext> agents,
        MiraSettings settings
    ) {
    }}
