/*
 * Turns a metrics request into streams of tabular chunks for each readable agent, for two
 * endpoints: raw time-series points and values aggregated into calendar buckets. Both stream
 * methods first call prepare, which checks the time range, metric identifiers and bucket, sorts
 * the metrics into uptime, operational, usage and business-KPI groups, reads the settings and
 * resolves the agents the caller may read. Each returned Flux then loops over those agents and
 * metric groups, querying the matching service. ChunkEmitter groups the resulting rows into
 * MetricSeriesChunk messages of bounded size. Validation errors are thrown before any stream
 * exists, while query errors reach subscribers through the sink.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.UptimeMetricsTimeBucket;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraOperationalMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraUsageMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraUsageMetricsRow;
import com.daltetra.dip.mira.metrics.OperationalMetricsTimeBucket;
import com.daltetra.dip.mira.metrics.UsageMetricsBucket;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.MiraAgentPerformanceService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.daltetra.dss.shadelib.reactor.core.publisher.FluxSink;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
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

/**
 * Flux.create runs its lambda once per subscription, so each subscriber re-runs every query for
 * the prepared agents, while the validation and agent selection in prepare ran only once, when the
 * stream method was called.
 */
@Service
public class PublicMiraMetricsService {

    /**
     * Limit on agents returned by the filter, checked before permission filtering, so a filter
     * matching 1001 agents fails even if fewer are readable.
     */
    private static final int MAX_AGENTS = 1000;
    /**
     * Limit on distinct metric identifiers, counted after blanks are dropped and duplicates
     * removed.
     */
    private static final int MAX_METRICS = 100;
    /**
     * Row count at which ChunkEmitter sends a chunk and starts a new one.
     */
    private static final int MAX_ROWS_PER_CHUNK = 10_000;
    /**
     * Upper bound on the to-minus-from span, compared as an exact Duration of 366 times 24 hours.
     */
    private static final Duration MAX_TIME_RANGE = Duration.ofDays(366);
    /**
     * Metrics starting with this prefix name a business KPI whose id is the rest of the string.
     */
    private static final String BUSINESS_KPI_PREFIX = "business-kpi.";
    /**
     * Only these uptime metrics are served by the time-series endpoint, and the buckets endpoint
     * rejects them.
     */
    private static final List<String> UPTIME_TIME_SERIES_METRICS = List.of("uptime.status", "uptime.responseTimeMs");
    /**
     * Bucket-only uptime metrics; streamTimeSeries rejects them and streamBuckets reads them from
     * uptime metric points.
     */
    private static final List<String> UPTIME_BUCKET_METRICS = List.of("uptime.okCount", "uptime.totalCount", "uptime.uptime");
    /**
     * Bucket-only metrics, each matched to one accessor of an operational metric row in
     * streamBuckets.
     */
    private static final List<String> OPERATIONAL_METRICS = List.of(
            "operational.interactionQueriesCount", "operational.interactionErrorsCount", "operational.platformQueriesCount",
            "operational.platformErrorsCount", "operational.throttlesCount", "operational.inputTokens", "operational.outputTokens",
            "operational.totalTokens", "operational.interactionAvgLatencyMs", "operational.interactionP95LatencyMs",
            "operational.platformAvgLatencyMs", "operational.platformP95LatencyMs");
    /**
     * Bucket-only usage metrics; HOUR buckets are rejected for them.
     */
    private static final List<String> USAGE_METRICS = List.of("usage.activeUsers", "usage.conversations");

    @PartOfPublicAPI
    public static class MetricRequest {
        /**
         * A JSON null here replaces this default, so prepare substitutes a fresh filter when the
         * field is null.
         */
        public PublicMiraAgentSearchService.AgentFilter agentFilter = new PublicMiraAgentSearchService.AgentFilter();
        /**
         * Epoch milliseconds; required unless latestOnly is set, and strictly earlier than
         * toTimestamp.
         */
        public Long fromTimestamp;
        /**
         * Epoch milliseconds; when omitted with fromTimestamp present, prepare uses the current
         * time.
         */
        public Long toTimestamp;
        /**
         * Metric identifiers; entries are trimmed, blank ones ignored and duplicates dropped while
         * keeping first-seen order.
         */
        public List<String> metrics = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class MetricTimeSeriesRequest extends MetricRequest {
        /**
         * Requests only the most recent point per agent and metric; fromTimestamp and toTimestamp
         * must then both be absent.
         */
        public boolean latestOnly;
    }

    @PartOfPublicAPI
    public static class MetricBucketsRequest extends MetricRequest {
        /**
         * Compared case-insensitively after trimming; must end up as HOUR, DAY, WEEK or MONTH.
         */
        public String bucket;
    }

    @PartOfPublicAPI
    public static class MetricSeriesChunk {
        /**
         * Filled from AgentContext.infraName, which holds the infraId of the selected agent.
         */
        public String infrastructureName;
        public String agentId;
        /**
         * First one or two entries are timestamp, or start and end, followed by the metric
         * identifiers in request order.
         */
        public List<String> columns = new ArrayList<>();
        /**
         * Each row holds values in the same order as columns, with times as epoch milliseconds.
         */
        public List<List<Object>> rows = new ArrayList<>();
    }

    @Autowired private PublicMiraAgentSearchService agentSearchService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraSettingsService settingsService;
    @Autowired private TransactionService transactionService;
    @Autowired private MiraUptimeService uptimeService;
    @Autowired private MiraOperationalMetricsQueryService operationalMetricsQueryService;
    @Autowired private MiraUsageMetricsQueryService usageMetricsQueryService;
    @Autowired private MiraAgentPerformanceService performanceService;

    /**
     * Serves uptime.status, uptime.responseTimeMs and business KPIs as raw points, emitting, per
     * agent, one column set for all uptime metrics plus one per business KPI.
     */
    public Flux<MetricSeriesChunk> streamTimeSeries(AuthCtx authCtx, MetricTimeSeriesRequest request) throws Exception {
        // No bucket is passed, so prepare skips the bucket compatibility checks and leaves
        // timezone null; a null request still fails inside prepare.
        PreparedRequest prepared = prepare(authCtx, request, null, request != null && request.latestOnly);
        // Every identifier that prepare accepted but that exists only in aggregated form is
        // collected, so the error names them all at once.
        List<String> unavailableMetrics = prepared.metrics.stream()
                .filter(m -> OPERATIONAL_METRICS.contains(m) || USAGE_METRICS.contains(m) || UPTIME_BUCKET_METRICS.contains(m))
                .toList();
        if (!unavailableMetrics.isEmpty()) {
            throw new IllegalArgumentException("DAM metrics are not available as non-aggregated time-series values: "
                    + String.join(", ", unavailableMetrics));
        }
        return Flux.create(sink -> {
            try {
                // Filled only in latestOnly mode with uptime metrics; otherwise it stays an empty
                // map and per-agent lookups are skipped.
                Map<String, Map<String, MiraUptimeService.LatestUptimeTest>> latestUptimeByInfraAndAgent = Map.of();
                if (prepared.latestOnly && !prepared.uptimeMetrics.isEmpty()) {
                    // Agent ids are grouped by infra so the latest uptime tests for all agents
                    // come from one service call instead of one per agent.
                    Map<String, List<String>> agentIdsByInfra = new LinkedHashMap<>();
                    for (AgentContext context : prepared.agents) {
                        agentIdsByInfra.computeIfAbsent(context.infraName, ignored -> new ArrayList<>()).add(context.agentId);
                    }
                    latestUptimeByInfraAndAgent = uptimeService.getLatestUptimeTestsByAgent(agentIdsByInfra);
                }
                for (AgentContext context : prepared.agents) {
                    // Cancellation is checked between agents; inside an agent, ChunkEmitter throws
                    // CancellationException, which the catch below absorbs.
                    if (sink.isCancelled()) return;
                    if (!prepared.uptimeMetrics.isEmpty()) {
                        ChunkEmitter chunks = new ChunkEmitter(sink, context, "timestamp", null, prepared.uptimeMetrics);
                        if (prepared.latestOnly) {
                            Map<String, MiraUptimeService.LatestUptimeTest> latestUptimeByAgent =
                                    latestUptimeByInfraAndAgent.get(context.infraName);
                            // An infra or agent with no latest test leaves test null, which makes
                            // timestamp null and skips the row.
                            MiraUptimeService.LatestUptimeTest test = latestUptimeByAgent == null ? null : latestUptimeByAgent.get(context.agentId);
                            // A timestamp that parses to null drops the test, as in the full-range
                            // branch.
                            Instant timestamp = test == null ? null : DKUDateUtils.parseIsoDateTimeToInstantOrNull(test.timestamp, ZoneOffset.UTC);
                            if (timestamp != null) {
                                List<Object> row = new ArrayList<>();
                                row.add(timestamp.toEpochMilli());
                                for (String metric : prepared.uptimeMetrics) {
                                    // Any uptime metric other than uptime.status gets the response
                                    // time; only the two raw uptime metrics can reach this point.
                                    row.add("uptime.status".equals(metric) ? test.responseStatus : test.responseTimeMs);
                                }
                                chunks.add(row);
                            }
                        } else {
                            // Rows are handed over one at a time through the callback, so at most
                            // one chunk of rows is held in memory per emitter.
                            uptimeService.forEachUptimeTest(context.infraName, context.agentId, prepared.from, prepared.to, uptimeTest -> {
                                Instant timestamp = DKUDateUtils.parseIsoDateTimeToInstantOrNull(uptimeTest.timestamp, ZoneOffset.UTC);
                                if (timestamp == null) return;
                                List<Object> row = new ArrayList<>();
                                row.add(timestamp.toEpochMilli());
                                for (String metric : prepared.uptimeMetrics) {
                                    row.add("uptime.status".equals(metric) ? uptimeTest.responseStatus : uptimeTest.responseTimeMs);
                                }
                                chunks.add(row);
                            });
                        }
                        // Emits the last partial chunk, or an empty chunk with just the columns
                        // when the agent had no tests.
                        chunks.finish();
                    }
                    for (BusinessMetric metric : prepared.businessMetrics) {
                        // A separate emitter per KPI gives each KPI its own two-column chunk, with
                        // the full business-kpi identifier as column name.
                        ChunkEmitter chunks = new ChunkEmitter(sink, context, "timestamp", null, List.of(metric.name));
                        if (prepared.latestOnly) {
                            // In latestOnly mode prepared.from and prepared.to are both null here.
                            MiraAgentPerformanceService.BusinessKPITimeSeriesRow row = performanceService.getLatestBusinessKPIValue(
                                    authCtx, context.agent, metric.id, prepared.from, prepared.to);
                            // A null row means no value, leaving the emitter empty so finish sends
                            // a header-only chunk.
                            if (row != null) chunks.add(List.of(row.timestamp().toEpochMilli(), row.value()));
                        } else {
                            performanceService.forEachBusinessKPIValue(
                                    authCtx, context.agent, metric.id, prepared.from, prepared.to,
                                    row -> chunks.add(List.of(row.timestamp().toEpochMilli(), row.value())));
                        }
                        chunks.finish();
                    }
                }
                // Reached only after every agent and group has finished; an early return on
                // cancellation skips it.
                sink.complete();
            } catch (CancellationException ignored) {
                // The subscriber cancelled the stream: stop silently.
            } catch (Exception e) {
                // Any query failure ends the stream with that error instead of propagating to the
                // caller.
                sink.error(e);
            }
        });
    }

    /**
     * Serves aggregated values; each metric group per agent is queried separately and its rows
     * start with start and end columns in epoch milliseconds, end exclusive.
     */
    public Flux<MetricSeriesChunk> streamBuckets(AuthCtx authCtx, MetricBucketsRequest request) throws Exception {
        // A null request skips this check and fails in prepare with its own message.
        if (request != null && request.bucket == null) {
            throw new IllegalArgumentException("A DAM metrics bucket is required");
        }
        // latestOnly is always false here, so fromTimestamp is required.
        PreparedRequest prepared = prepare(authCtx, request, request == null ? null : request.bucket, false);
        // Taken from settings.metricsComputationTimezone; it is never null when a bucket is given.
        ZoneId timezone = prepared.timezone;
        return Flux.create(sink -> {
            try {
                for (AgentContext context : prepared.agents) {
                    if (sink.isCancelled()) return;
                    if (!prepared.uptimeMetrics.isEmpty()) {
                        ChunkEmitter chunks = new ChunkEmitter(sink, context, "start", "end", prepared.uptimeMetrics);
                        // prepare rejects MONTH for uptime, so only HOUR, DAY or WEEK is passed to
                        // valueOf here.
                        UptimeMetricsTimeBucket bucket = UptimeMetricsTimeBucket.valueOf(prepared.bucket);
                        for (MiraUptimeService.UptimeMetricPoint row : uptimeService
                                .getUptimeMetrics(context.infraName, context.agentId, bucket,
                                        prepared.from.toString(), prepared.to.toString(), timezone.getId()).metrics) {
                            Long start = timestampMillis(row.bucketStart);
                            Long end = timestampMillis(row.bucketEndExclusive);
                            // Buckets whose bounds do not parse are dropped rather than failing
                            // the stream.
                            if (start == null || end == null) continue;
                            List<Object> values = new ArrayList<>();
                            values.add(start); values.add(end);
                            for (String metric : prepared.uptimeMetrics) {
                                values.add(switch (metric) {
                                    case "uptime.okCount" -> row.okCount;
                                    case "uptime.totalCount" -> row.totalCount;
                                    // The default case serves uptime.uptime, the only remaining
                                    // bucket uptime metric after prepare's checks.
                                    default -> row.uptime;
                                });
                            }
                            chunks.add(values);
                        }
                        chunks.finish();
                    }
                    if (!prepared.operationalMetrics.isEmpty()) {
                        ChunkEmitter chunks = new ChunkEmitter(sink, context, "start", "end", prepared.operationalMetrics);
                        // The bucket string was validated in prepare, so the default case can only
                        // be MONTH.
                        OperationalMetricsTimeBucket operationalBucket = switch (prepared.bucket) {
                            case "HOUR" -> OperationalMetricsTimeBucket.ONE_HOUR;
                            case "DAY" -> OperationalMetricsTimeBucket.ONE_DAY;
                            case "WEEK" -> OperationalMetricsTimeBucket.ONE_WEEK;
                            default -> OperationalMetricsTimeBucket.ONE_MONTH;
                        };
                        // Both timezone arguments come from settings.metricsComputationTimezone,
                        // one through the ZoneId built in prepare and one as the raw setting.
                        List<MiraOperationalMetricsQueryService.OperationalMetricRow> rows = operationalMetricsQueryService.listAgentRows(
                                context.infraName, context.agentId, operationalBucket, timezone.getId(),
                                prepared.settings.metricsComputationTimezone, prepared.settings.metricsWeekStartDay,
                                prepared.from, prepared.to);
                        for (MiraOperationalMetricsQueryService.OperationalMetricRow row : rows) {
                            Long start = timestampMillis(row.bucketStart());
                            Long end = timestampMillis(row.bucketEndExclusive());
                            if (start == null || end == null) continue;
                            List<Object> values = new ArrayList<>();
                            values.add(start); values.add(end);
                            for (String metric : prepared.operationalMetrics) {
                                values.add(switch (metric) {
                                    case "operational.interactionQueriesCount" -> row.interactionQueriesCount();
                                    case "operational.interactionErrorsCount" -> row.interactionErrorsCount();
                                    case "operational.platformQueriesCount" -> row.platformQueriesCount();
                                    case "operational.platformErrorsCount" -> row.platformErrorsCount();
                                    case "operational.throttlesCount" -> row.throttlesCount();
                                    case "operational.inputTokens" -> row.inputTokens();
                                    case "operational.outputTokens" -> row.outputTokens();
                                    case "operational.totalTokens" -> row.totalTokens();
                                    case "operational.interactionAvgLatencyMs" -> row.interactionAvgLatencyMs();
                                    case "operational.interactionP95LatencyMs" -> row.interactionP95LatencyMs();
                                    case "operational.platformAvgLatencyMs" -> row.platformAvgLatencyMs();
                                    // The default serves operational.platformP95LatencyMs, the
                                    // only identifier in the list without its own case.
                                    default -> row.platformP95LatencyMs();
                                });
                            }
                            chunks.add(values);
                        }
                        chunks.finish();
                    }
                    if (!prepared.usageMetrics.isEmpty()) {
                        ChunkEmitter chunks = new ChunkEmitter(sink, context, "start", "end", prepared.usageMetrics);
                        // HOUR is rejected for usage metrics in prepare, so valueOf sees DAY, WEEK
                        // or MONTH; the switch below has no default, so these are the only
                        // constants.
                        UsageMetricsBucket usageBucket = UsageMetricsBucket.valueOf(prepared.bucket);
                        List<MiraUsageMetricsRow> rows = usageMetricsQueryService.listAgentRows(
                                context.infraName, context.agentId, usageBucket, prepared.from, prepared.to,
                                context.usageCapabilities, timezone);
                        for (MiraUsageMetricsRow row : rows) {
                            // The row's bucketStart is read as the last day of a trailing window,
                            // and start and end are rebuilt from it in the metrics timezone.
                            Long displayDayStart = timestampMillis(row.bucketStart());
                            if (displayDayStart == null) continue;
                            LocalDate displayDay = Instant.ofEpochMilli(displayDayStart).atZone(timezone).toLocalDate();
                            // Window lengths are 1, 7 and 30 days: for WEEK with display day D,
                            // start is midnight of D minus 6 and end is midnight of D plus 1.
                            long offsetDays = switch (usageBucket) {
                                case DAY -> 0L;
                                case WEEK -> 6L;
                                case MONTH -> 29L;
                            };
                            // atStartOfDay with the zone gives the first instant of the local day,
                            // so windows spanning a clock change still begin and end at local
                            // midnight.
                            long start = displayDay.minusDays(offsetDays).atStartOfDay(timezone).toInstant().toEpochMilli();
                            long end = displayDay.plusDays(1).atStartOfDay(timezone).toInstant().toEpochMilli();
                            List<Object> values = new ArrayList<>();
                            values.add(start); values.add(end);
                            for (String metric : prepared.usageMetrics) {
                                values.add("usage.activeUsers".equals(metric) ? row.activeUsersCount() : row.conversationsCount());
                            }
                            chunks.add(values);
                        }
                        chunks.finish();
                    }
                    if (!prepared.businessMetrics.isEmpty()) {
                        // The KPI pruning below changes the JSON.deepCopy result rather than
                        // context.agent.
                        KnownAgent businessAgent = JSON.deepCopy(context.agent);
                        Set<String> selectedKPIIds = new LinkedHashSet<>();
                        // A set makes the membership test in removeIf cheap; duplicates were
                        // already removed in prepare.
                        for (BusinessMetric metric : prepared.businessMetrics) selectedKPIIds.add(metric.id);
                        if (businessAgent.businessKPIs == null) {
                            businessAgent.businessKPIs = new ArrayList<>();
                        } else {
                            // Keep only the requested KPIs so that the others are not computed.
                            businessAgent.businessKPIs.removeIf(kpi -> kpi == null || !selectedKPIIds.contains(kpi.id));
                        }
                        // An hourly start bound is passed only for HOUR; for DAY it is null and
                        // only the daily trend is read below.
                        List<MiraAgentPerformanceService.BusinessKPICard> cards = performanceService.loadBusinessKPIs(
                                authCtx, businessAgent, prepared.settings, timezone, prepared.from, prepared.to,
                                "HOUR".equals(prepared.bucket) ? prepared.from : null, Integer.MAX_VALUE);
                        for (BusinessMetric metric : prepared.businessMetrics) {
                            ChunkEmitter chunks = new ChunkEmitter(sink, context, "start", "end", List.of(metric.name));
                            // A KPI id missing from the cards yields an empty point list, and
                            // finish still emits a header-only chunk for it.
                            MiraAgentPerformanceService.BusinessKPICard card = cards.stream()
                                    .filter(c -> StringUtils.equals(c.id, metric.id)).findFirst().orElse(null);
                            List<MiraAgentPerformanceService.BusinessKPITrendPoint> points =
                                    card == null ? List.of() : ("HOUR".equals(prepared.bucket) ? card.hourlyTrend : card.dailyTrend);
                            for (MiraAgentPerformanceService.BusinessKPITrendPoint point : points) {
                                Long start = timestampMillis(point.date);
                                if (start == null) continue;
                                Instant startInstant = Instant.ofEpochMilli(start);
                                // HOUR ends one hour later in zone time; DAY ends at the next
                                // local midnight, so a clock-change day spans 23 or 25 hours.
                                long end = "HOUR".equals(prepared.bucket)
                                        ? startInstant.atZone(timezone).plusHours(1).toInstant().toEpochMilli()
                                        : startInstant.atZone(timezone).toLocalDate().plusDays(1).atStartOfDay(timezone).toInstant().toEpochMilli();
                                chunks.add(List.of(start, end, point.value));
                            }
                            chunks.finish();
                        }
                    }
                }
                // Completes only after all agents and groups are done; cancellation returns before
                // this call.
                sink.complete();
            } catch (CancellationException ignored) {
                // The subscriber cancelled the stream: stop silently.
            } catch (Exception e) {
                sink.error(e);
            }
        });
    }

    /**
     * Validates the request in a fixed order (range, metrics, bucket, grouping, bucket support)
     * and throws IllegalArgumentException at the first problem, before settings or agents are
     * loaded.
     */
    private PreparedRequest prepare(AuthCtx authCtx, MetricRequest request, String requestedBucket, boolean latestOnly) throws Exception {
        if (request == null) throw new IllegalArgumentException("A DAM metrics request is required");
        // In latestOnly mode both bounds must be absent, so from and to stay null and the range
        // checks are skipped.
        if (latestOnly && (request.fromTimestamp != null || request.toTimestamp != null)) {
            throw new IllegalArgumentException("fromTimestamp and toTimestamp must be omitted when latestOnly is true");
        }
        if (!latestOnly && request.fromTimestamp == null) throw new IllegalArgumentException("fromTimestamp is required");
        Instant from = request.fromTimestamp == null ? null : Instant.ofEpochMilli(request.fromTimestamp);
        // to defaults to now only when from is set; in latestOnly mode both stay null.
        Instant to = request.toTimestamp == null
                ? (from == null ? null : Instant.now()) : Instant.ofEpochMilli(request.toTimestamp);
        if (from != null) {
            // Equal bounds are rejected, so every accepted range is at least one millisecond long.
            if (!from.isBefore(to)) throw new IllegalArgumentException("fromTimestamp must be earlier than toTimestamp");
            if (Duration.between(from, to).compareTo(MAX_TIME_RANGE) > 0) {
                throw new IllegalArgumentException("The DAM metrics time range cannot exceed 366 days");
            }
        }
        List<String> metrics = new ArrayList<>();
        // A null metrics list acts as empty and fails the at-least-one check below.
        for (String metric : request.metrics == null ? List.<String>of() : request.metrics) {
            if (StringUtils.isNotBlank(metric)) metrics.add(metric.trim());
        }
        // Duplicates are removed after trimming, so [a, space-a, b] becomes [a, b] with first-seen
        // order kept.
        metrics = new ArrayList<>(new LinkedHashSet<>(metrics));
        if (metrics.isEmpty()) throw new IllegalArgumentException("At least one DAM metric identifier is required");
        if (metrics.size() > MAX_METRICS) throw new IllegalArgumentException("At most " + MAX_METRICS + " DAM metrics can be requested");
        // Locale.ROOT keeps the upper-casing independent of the server locale; the error message
        // shows the raw input.
        String bucket = requestedBucket == null ? null : requestedBucket.trim().toUpperCase(Locale.ROOT);
        if (bucket != null && !List.of("HOUR", "DAY", "WEEK", "MONTH").contains(bucket)) {
            throw new IllegalArgumentException("Unknown DAM metrics bucket: " + requestedBucket);
        }
        List<String> uptimeMetrics = new ArrayList<>();
        List<String> operationalMetrics = new ArrayList<>();
        List<String> usageMetrics = new ArrayList<>();
        List<BusinessMetric> businessMetrics = new ArrayList<>();
        // Each metric lands in exactly one group; anything else, including the bare prefix with no
        // KPI id, is rejected.
        for (String metric : metrics) {
            if (UPTIME_TIME_SERIES_METRICS.contains(metric) || UPTIME_BUCKET_METRICS.contains(metric)) {
                uptimeMetrics.add(metric);
            } else if (OPERATIONAL_METRICS.contains(metric)) {
                operationalMetrics.add(metric);
            } else if (USAGE_METRICS.contains(metric)) {
                usageMetrics.add(metric);
            } else if (metric.startsWith(BUSINESS_KPI_PREFIX) && metric.length() > BUSINESS_KPI_PREFIX.length()) {
                // For business-kpi.revenue the name stays the full string, used as column name,
                // and the id becomes revenue.
                businessMetrics.add(new BusinessMetric(metric, metric.substring(BUSINESS_KPI_PREFIX.length())));
            } else {
                throw new IllegalArgumentException("Unknown DAM metric identifier: " + metric);
            }
        }
        // Supported buckets: uptime HOUR, DAY or WEEK; operational all four; usage DAY, WEEK or
        // MONTH; business HOUR or DAY; one unsupported group fails the whole request.
        if (bucket != null) {
            if (uptimeMetrics.stream().anyMatch(UPTIME_TIME_SERIES_METRICS::contains)) {
                throw new IllegalArgumentException("Raw uptime metric identifiers cannot be requested from the buckets endpoint");
            }
            if (("MONTH".equals(bucket) && !uptimeMetrics.isEmpty())
                    || ("HOUR".equals(bucket) && !usageMetrics.isEmpty())
                    || (("WEEK".equals(bucket) || "MONTH".equals(bucket)) && !businessMetrics.isEmpty())) {
                throw new IllegalArgumentException("Bucket " + bucket + " is not supported by all requested DAM metrics");
            }
        }

        final MiraSettings settings;
        // Settings are read inside a read transaction and kept in PreparedRequest, which the
        // stream uses later outside any transaction.
        try (Transaction ignored = transactionService.beginRead()) {
            settings = JSON.deepCopy(settingsService.getAgentPageSettings());
        }
        // Only bucket requests need a zone; for time series it stays null.
        ZoneId timezone = bucket == null ? null : ZoneId.of(settings.metricsComputationTimezone);
        PublicMiraAgentSearchService.AgentFilter filter =
                request.agentFilter == null ? new PublicMiraAgentSearchService.AgentFilter() : request.agentFilter;
        List<MiraAgentsService.AgentStatus> selectedAgents = agentSearchService.select(authCtx, filter);
        // The cap is checked before existence and permission filtering, on the raw selection size.
        if (selectedAgents.size() > MAX_AGENTS) throw new IllegalArgumentException("At most " + MAX_AGENTS + " DAM agents can be selected");
        List<AgentContext> agents = new ArrayList<>();
        for (MiraAgentsService.AgentStatus selected : selectedAgents) {
            // A separate read transaction per agent covers the infra lookup, agent lookup,
            // permission check and capability lookup.
            try (Transaction ignored = transactionService.beginRead()) {
                AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(selected.infraId);
                KnownAgent agent = agentsDAO.getOrNullUnsafe(selected.infraId, selected.id);
                // Agents whose infra or record can no longer be found are skipped without error.
                if (infra == null || agent == null) continue;
                KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
                // Agents the caller cannot read are dropped silently, so the result can cover
                // fewer agents than the filter matched.
                if (permissions.read) {
                    agents.add(new AgentContext(selected.infraId, selected.id, JSON.deepCopy(agent),
                            infra.getUsageMetricCapabilitiesForAgent(agent)));
                }
            }
        }
        return new PreparedRequest(from, to, bucket, timezone, latestOnly, metrics, uptimeMetrics, operationalMetrics,
                usageMetrics, businessMetrics, agents, settings);
    }

    /**
     * Parses an ISO date-time with UTC passed as the zone to DKUDateUtils and returns epoch
     * milliseconds, or null when the parse gives null.
     */
    private Long timestampMillis(String value) {
        Instant timestamp = DKUDateUtils.parseIsoDateTimeToInstantOrNull(value, ZoneOffset.UTC);
        return timestamp == null ? null : timestamp.toEpochMilli();
    }

    /**
     * Buffers rows for one agent and column set and sends them as chunks of at most 10,000 rows:
     * 25,000 rows give 10,000, 10,000 and 5,000, while 20,000 give exactly two chunks.
     */
    private static class ChunkEmitter {
        private final FluxSink<MetricSeriesChunk> sink;
        private final AgentContext context;
        private final List<String> columns;
        private List<List<Object>> rows = new ArrayList<>(MAX_ROWS_PER_CHUNK);
        /**
         * Whether any chunk was sent, letting finish send a header-only chunk when no row ever
         * arrived.
         */
        private boolean emitted;

        private ChunkEmitter(FluxSink<MetricSeriesChunk> sink, AgentContext context, String firstColumn, String secondColumn, List<String> metrics) {
            this.sink = sink;
            this.context = context;
            List<String> chunkColumns = new ArrayList<>();
            chunkColumns.add(firstColumn);
            if (secondColumn != null) chunkColumns.add(secondColumn);
            chunkColumns.addAll(metrics);
            // The unmodifiable column list is shared by every chunk this emitter sends.
            this.columns = List.copyOf(chunkColumns);
        }

        private void add(List<Object> row) {
            // Throwing instead of returning also unwinds callback loops such as forEachUptimeTest,
            // which the stream lambdas catch and end quietly.
            if (sink.isCancelled()) throw new CancellationException();
            rows.add(row);
            // Emits exactly at the limit, so a buffer never grows past MAX_ROWS_PER_CHUNK.
            if (rows.size() == MAX_ROWS_PER_CHUNK) emit();
        }

        private void finish() {
            // After full chunks ending exactly on the limit, rows is empty and emitted is true, so
            // no extra empty chunk is sent.
            if (!emitted || !rows.isEmpty()) emit();
        }

        private void emit() {
            if (sink.isCancelled()) throw new CancellationException();
            MetricSeriesChunk chunk = new MetricSeriesChunk();
            chunk.infrastructureName = context.infraName;
            chunk.agentId = context.agentId;
            chunk.columns = columns;
            // The buffer itself goes into the chunk, and is then replaced so later rows never
            // change a sent chunk.
            chunk.rows = rows;
            sink.next(chunk);
            rows = new ArrayList<>(MAX_ROWS_PER_CHUNK);
            emitted = true;
        }
    }

    /**
     * Per-agent data resolved in prepare; infraName holds the selected infraId, and agent is the
     * JSON.deepCopy result.
     */
    private record AgentContext(
            String infraName,
            String agentId,
            KnownAgent agent,
            AbstractMiraInfra.UsageMetricCapabilities usageCapabilities) {
    }

    /**
     * name is the full business-kpi identifier used as column, id the suffix passed to the
     * performance service.
     */
    private record BusinessMetric(String name, String id) {
    }

    /**
     * Output of prepare: from and to are null only in latestOnly mode, and bucket and timezone are
     * null only for time series.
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
            List<BusinessMetric> businessMetrics,
            List<AgentContext> agents,
            MiraSettings settings) {
    }
}
