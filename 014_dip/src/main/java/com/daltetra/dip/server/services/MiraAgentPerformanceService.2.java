package com.daltetra.dip.server.services;
import com.daltetra.dip.mira.MiraInfraType;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.alerting.MiraAlertOccurrencesService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraCostMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraDerivedMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel;
import com.daltetra.dip.mira.storage.MiraLightLogsStorageReader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentPerformanceService {
    @Autowired
    private MiraCostMetricsQueryService miraCostMetricsQueryService;
    @Autowired
    private MiraDerivedMetricsQueryService miraDerivedMetricsQueryService;
    @Autowired
    private MiraLightLogsStorageReader miraLightLogsStorageReader;
    @Autowired
    private MiraUptimeService miraUptimeService;

    /**
     * Accumulates per-bucket monitoring results: metric values and observations by id, plus load
     * failures and the sources that failed. Insertion order is kept.
     */
    private static class MonitoringInputs {
        private final boolean includeCurrentBucket;
        private final Map<String, Double> values = new LinkedHashMap<>();
        private final Map<String, MonitoringObservation> observations = new LinkedHashMap<>();
        private final List<Exception> failures = new ArrayList<>();
        private final Set<AlertMetricCatalog.Source> failedSections = new LinkedHashSet<>();

        /**
         * Defaults to leaving out the current, still-open bucket.
         */
        private MonitoringInputs() {
            this(false);
        }

        private MonitoringInputs(boolean includeCurrentBucket) {
            this.includeCurrentBucket = includeCurrentBucket;
        }

        /**
         * On key clashes, values and observations from other replace existing ones. Failures and
         * failed sections accumulate.
         */
        private void addAll(MonitoringInputs other) {
            values.putAll(other.values);
            observations.putAll(other.observations);
            failures.addAll(other.failures);
            failedSections.addAll(other.failedSections);
        }
    }

    @UIModel
    public static class OperationalRow {
        /**
         * Start of the window the row covers; bucketEndExclusive is its exclusive end.
         */
        private ParsedInstant timestamp;
        private ParsedInstant bucketEndExclusive;
        private Long interactionQueriesCount;
        private Long interactionErrorsCount;
        private Long platformQueriesCount;
        private Long platformErrorsCount;
        private Double interactionAvgLatencyMs;
        private Double interactionP95LatencyMs;
        private Double platformAvgLatencyMs;
        private Double platformP95LatencyMs;
        private Long inputTokens;
        private Long outputTokens;
        private Long totalTokens;
    }

    @UIModel
    public static class OperationalMetricsRefreshResponse {
        public OperationalMetricsSection operationalMetrics = new OperationalMetricsSection();
    }

    @UIModel
    public static class UsageStatsRefreshResponse {
        @UINullable public UsageStatsSection usageStats;
    }

    @UIModel
    public static class BusinessKPIsRefreshResponse {
        public List<BusinessKPICard> businessKPIs = new ArrayList<>();
    }

    public static class CostHistoryPoint {
        public String bucketStart;
        @UINullable
        public Double estimatedCost;
        public long totalInteractions;
        public String pricingSource;
        @UINullable
        public Long inputTokens;
        @UINullable
        public Long outputTokens;
        @UINullable
        public Long cacheReadInputTokens;
        @UINullable
        public Long cacheEligibleInputTokens;
        @UINullable
        public Long cacheWriteInputTokens;
        public List<ModelCostPoint> models = new ArrayList<>();
        public List<PlatformCostPoint> platformUsages = new ArrayList<>();
    }

    public static class PlatformCostPoint {
        public String usageType;
        public String unit;
        public double quantity;
        public double estimatedCost;
        public long interactions;
    }

    public static class ModelCostPoint {
        public String providerId;
        @UINullable
        public String modelId;
        @UINullable
        public String resolvedModelId;
        @UINullable
        public Long inputTokens;
        @UINullable
        public Long outputTokens;
        @UINullable
        public Long cacheReadInputTokens;
        @UINullable
        public Long cacheEligibleInputTokens;
        @UINullable
        public Long cacheWriteInputTokens;
        @UINullable
        public Double estimatedCost;
        public long interactions;
        public boolean hasUnpricedUsage;
        public String pricingSource;
    }

    public static class PortfolioCostHistoryPoint {
        public String bucketStart;
        @UINullable
        public Double estimatedCost;
    }

    public static class PortfolioPlatformCost {
        public MiraInfraType infraType;
        public int agentCount;
        @UINullable
        public Double estimatedCost;
        @UINullable
        public Double previousEstimatedCost;
    }

    public static class PortfolioAgentCost {
        public String infrastructureName;
        public String agentId;
        public String agentName;
        public MiraInfraType infraType;
        public long interactions;
        @UINullable
        public Long inputTokens;
        @UINullable
        public Long outputTokens;
        @UINullable
        public Long cacheReadInputTokens;
        @UINullable
        public Long cacheWriteInputTokens;
        @UINullable
        public Long totalTokens;
        @UINullable
        public Double estimatedCost;
        @UINullable
        public Double previousEstimatedCost;
    }

    public static class PortfolioModelCost {
        public String providerId;
        @UINullable
        public String modelId;
        @UINullable
        public String resolvedModelId;
        public long interactions;
        @UINullable
        public Long inputTokens;
        @UINullable
        public Long outputTokens;
        @UINullable
        public Long cacheReadInputTokens;
        @UINullable
        public Long cacheWriteInputTokens;
        @UINullable
        public Long totalTokens;
        @UINullable
        public Double estimatedCost;
        public boolean hasUnpricedUsage;
    }

    public static class BusinessKPITrendPoint {
        public String date;
        public double value;
        @UINullable
        public Long sampleCount;

        /**
         * Marked transient, so serializers that honour the modifier leave it out of the payload.
         */
        private transient Instant latestSourceTimestamp;
    }

    /**
     * Builds exactly two rows, keyed "previous" and "current", for the adjacent windows
     * [previousStart, start) and [start, end). Only the interaction counts are filled here; all
     * other fields stay null. Malformed instants throw from Instant.parse.
     */
    public Map<String, OperationalRow> loadMonitoringOperationalSummaries(
            KnownAgent agent, ZoneId timezone,
            String previousStartInclusive, String startInclusive, String endExclusive) throws Exception {
        var previousStart = java.time.Instant.parse(previousStartInclusive);
        var start = java.time.Instant.parse(startInclusive);
        var end = java.time.Instant.parse(endExclusive);
        // Both windows are checked separately, so each may span up to six months.
        validateMonitoringSummaryRange(previousStart, start, timezone);
        validateMonitoringSummaryRange(start, end, timezone);
        var summaries = new LinkedHashMap<String, OperationalRow>();
        var windows = List.of(
                new MiraLightLogsStorageReader.OperationalMetricWindowRequest(
                        "previous", DKUDateUtils.isoFormatUTC(previousStart.toEpochMilli()), DKUDateUtils.isoFormatUTC(start.toEpochMilli())),
                new MiraLightLogsStorageReader.OperationalMetricWindowRequest(
                        "current", DKUDateUtils.isoFormatUTC(start.toEpochMilli()), DKUDateUtils.isoFormatUTC(end.toEpochMilli())));
        // Rows are created before counts are read, so a window with no counts still appears with
        // null counts.
        for (var window : windows) {
            var row = new OperationalRow();
            row.timestamp = parseTimestamp(window.windowStartInclusive());
            row.bucketEndExclusive = parseTimestamp(window.windowEndExclusive());
            summaries.put(window.bucketStart(), row);
        }
        for (var counts : miraLightLogsStorageReader.listInteractionOperationalCounts(
                agent.infrastructureName, agent.id, windows)) {
            var row = summaries.get(counts.bucketStart());
            row.interactionQueriesCount = counts.queriesCount();
            row.interactionErrorsCount = counts.errorsCount();
        }
        return summaries;
    }

    /**
     * Rejects an empty or reversed range, and any range longer than six calendar months counted
     * back from end in the given timezone. Comparing local date-times means month lengths and
     * offset changes follow the viewer's calendar. A range of exactly six months passes; one
     * second more throws.
     */
    static void validateMonitoringSummaryRange(java.time.Instant start, java.time.Instant end, ZoneId timezone) {
        if (!start.isBefore(end) || start.atZone(timezone).toLocalDateTime()
                .isBefore(end.atZone(timezone).minusMonths(6).toLocalDateTime())) {
            throw new IllegalArgumentException("MIRA monitoring summary range must be positive and cannot exceed six months");
        }
    }

    public OperationalMetricsRefreshResponse getOperationalMetricsRefresh(
            KnownAgent agent,
            MiraSettings settings,
            @NonNull ZoneId viewTimezone) {
        var response = new OperationalMetricsRefreshResponse();
        response.operationalMetrics = loadOperationalMetrics(agent, settings, viewTimezone);
        return response;
    }

    public UsageStatsRefreshResponse getUsageStatsRefresh(
            AbstractMiraInfra infra,
            KnownAgent agent,
            MiraSettings settings,
            @NonNull ZoneId viewTimezone) {
        // Taken once so the whole usage computation shares one reference time.
        var responseNow = Instant.now();
        var response = new UsageStatsRefreshResponse();
        response.usageStats = getUsageStats(infra, agent, settings, viewTimezone, responseNow);
        return response;
    }

    private static PortfolioCostHistoryPoint toPortfolioCostHistory(
            MiraCostMetricsQueryService.PortfolioCostHistoryRow source) {
        var point = new PortfolioCostHistoryPoint();
        point.bucketStart = source.bucketStart();
        point.estimatedCost = source.estimatedCost();
        return point;
    }

    /**
     * Null when the total is unknown or there are no agents, which also avoids dividing by zero. A
     * total of 12.0 over 3 agents gives 4.0.
     */
    private static @Nullable Double averageCost(@Nullable Double totalCost, int agentCount) {
        return totalCost == null || agentCount == 0 ? null : totalCost / agentCount;
    }

    private static PortfolioPlatformCost toPortfolioPlatformCost(
            MiraCostMetricsQueryService.PortfolioPlatformCostRow source) {
        var row = new PortfolioPlatformCost();
        // Enum valueOf throws IllegalArgumentException when the stored name matches no
        // MiraInfraType constant.
        row.infraType = MiraInfraType.valueOf(source.infraType());
        row.agentCount = source.agentCount();
        row.estimatedCost = source.estimatedCost();
        row.previousEstimatedCost = source.previousEstimatedCost();
        return row;
    }

    private static PortfolioAgentCost toPortfolioAgentCost(
            MiraCostMetricsQueryService.PortfolioAgentCostRow source) {
        var row = new PortfolioAgentCost();
        row.infrastructureName = source.infraName();
        row.agentId = source.agentId();
        row.agentName = source.agentName();
        row.infraType = MiraInfraType.valueOf(source.infraType());
        row.interactions = source.interactions();
        row.inputTokens = source.inputTokens();
        row.outputTokens = source.outputTokens();
        row.cacheReadInputTokens = source.cacheReadInputTokens();
        row.cacheWriteInputTokens = source.cacheWriteInputTokens();
        row.totalTokens = source.totalTokens();
        row.estimatedCost = source.estimatedCost();
        row.previousEstimatedCost = source.previousEstimatedCost();
        return row;
    }

    private static PortfolioModelCost toPortfolioModelCost(
            MiraCostMetricsQueryService.PortfolioModelCostRow source) {
        var row = new PortfolioModelCost();
        row.providerId = source.providerId();
        row.modelId = source.modelId();
        row.resolvedModelId = source.resolvedModelId();
        row.interactions = source.interactions();
        row.inputTokens = source.inputTokens();
        row.outputTokens = source.outputTokens();
        row.cacheReadInputTokens = source.cacheReadInputTokens();
        row.cacheWriteInputTokens = source.cacheWriteInputTokens();
        row.totalTokens = source.totalTokens();
        row.estimatedCost = source.estimatedCost();
        row.hasUnpricedUsage = source.hasUnpricedUsage();
        return row;
    }

    /**
     * Turns any parse failure into an IllegalArgumentException that names the parameter and value.
     */
    private static Instant parseCostMetricsInstant(String value, String parameterName) {
        try {
            return Instant.parse(value);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(
                    "Invalid MIRA cost metric " + parameterName + ": " + value, e);
        }
    }

    /**
     * Allows two days of slack beyond six calendar months, then caps the bucket count. Each
     * estimate adds 2 for the partial buckets at either end. With HOUR, 31 days gives 744 + 2 =
     * 746 and passes; 32 days gives 768 + 2 = 770 and is rejected.
     */
    private static void validateCostMetricsRange(Instant startInclusive, Instant endExclusive,
            ZoneId viewTimezone, TimeBucket timeBucket) {
        if (!startInclusive.isBefore(endExclusive)) {
            throw new IllegalArgumentException("MIRA cost metric startInclusive must be before endExclusive");
        }
        Instant earliestSupportedStart = endExclusive.atZone(viewTimezone).minusMonths(6).toInstant();
        if (startInclusive.isBefore(earliestSupportedStart.minus(2, java.time.temporal.ChronoUnit.DAYS))) {
            throw new IllegalArgumentException("MIRA cost metric range cannot exceed 6 months");
        }
        long approximateBucketCount = switch (timeBucket) {
            case HOUR -> java.time.temporal.ChronoUnit.HOURS.between(startInclusive, endExclusive) + 2;
            case DAY -> java.time.temporal.ChronoUnit.DAYS.between(startInclusive, endExclusive) + 2;
            // Integer division: 13 days gives 1 + 2 = 3 buckets.
            case WEEK -> java.time.temporal.ChronoUnit.DAYS.between(startInclusive, endExclusive) / 7 + 2;
            // Months are counted in the view timezone, so a month boundary lands where the viewer
            // sees it.
            case MONTH -> java.time.temporal.ChronoUnit.MONTHS.between(
                    startInclusive.atZone(viewTimezone), endExclusive.atZone(viewTimezone)) + 2;
        };
        if (approximateBucketCount > 750) {
            throw new IllegalArgumentException("MIRA cost metric range contains too many buckets");
        }
    }

    private static CostHistoryPoint toCostHistoryPoint(
            MiraCostMetricsQueryService.CostMetricRow metricRow) {
        var point = new CostHistoryPoint();
        point.bucketStart = metricRow.bucketStart();
        point.estimatedCost = metricRow.estimatedCost();
        point.totalInteractions = metricRow.totalInteractions();
        point.pricingSource = metricRow.pricingSource();
        point.inputTokens = metricRow.inputTokens();
        point.outputTokens = metricRow.outputTokens();
        point.cacheReadInputTokens = metricRow.cacheReadInputTokens();
        point.cacheEligibleInputTokens = metricRow.cacheEligibleInputTokens();
        point.cacheWriteInputTokens = metricRow.cacheWriteInputTokens();
        // Stream.toList returns unmodifiable lists, so callers cannot append to models or
        // platformUsages on a converted point.
        point.models = metricRow.models().stream()
                .map(MiraAgentPerformanceService::toModelCostPoint)
                .toList();
        point.platformUsages = metricRow.platformUsages().stream()
                .map(MiraAgentPerformanceService::toPlatformCostPoint)
                .toList();
        return point;
    }

    private static PlatformCostPoint toPlatformCostPoint(
            MiraCostMetricsQueryService.PlatformCostRow platformRow) {
        var point = new PlatformCostPoint();
        point.usageType = platformRow.usageType();
        point.unit = platformRow.unit();
        point.quantity = platformRow.quantity();
        point.estimatedCost = platformRow.estimatedCost();
        point.interactions = platformRow.interactions();
        return point;
    }

    private static ModelCostPoint toModelCostPoint(
            MiraCostMetricsQueryService.ModelCostRow modelRow) {
        var point = new ModelCostPoint();
        point.providerId = modelRow.providerId();
        point.modelId = modelRow.modelId();
        point.resolvedModelId = modelRow.resolvedModelId();
        point.inputTokens = modelRow.inputTokens();
        point.outputTokens = modelRow.outputTokens();
        point.cacheReadInputTokens = modelRow.cacheReadInputTokens();
        point.cacheEligibleInputTokens = modelRow.cacheEligibleInputTokens();
        point.cacheWriteInputTokens = modelRow.cacheWriteInputTokens();
        point.estimatedCost = modelRow.estimatedCost();
        point.interactions = modelRow.interactions();
        point.hasUnpricedUsage = modelRow.hasUnpricedUsage();
        point.pricingSource = modelRow.pricingSource();
        return point;
    }

    public BusinessKPIsRefreshResponse getBusinessKPIsRefresh(
            AuthCtx authCtx,
            KnownAgent agent,
            MiraSettings settings,
            @NonNull ZoneId viewTimezone) throws Exception {
        // Taken once so every KPI card is judged against the same instant.
        var responseNow = Instant.now();
        var response = new BusinessKPIsRefreshResponse();
        response.businessKPIs = loadBusinessKPIs(authCtx, agent, settings, viewTimezone, responseNow);
        return response;
    }

    /**
     * Duplicate ids are collapsed, and results keep the request order. Each metric is fetched page
     * by page until a page reports no nextStart.
     */
    public Map<String, MiraAlertOccurrencesService.MetricHistory> getMonitoringMetricHistories(
            AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent, MiraSettings settings,
            List<String> metricIds, TimeBucket timeBucket, ZoneId timezone, Instant start, Instant end) throws Exception {
        var histories = new LinkedHashMap<String, MiraAlertOccurrencesService.MetricHistory>();
        for (var id : metricIds.stream().distinct().toList()) {
            var history = new MiraAlertOccurrencesService.MetricHistory();
            // Platform-side metrics are bucketed in the settings timezone instead of the requested
            // one.
            var metricTimezone = id.contains(".platform_side.")
                    ? java.time.ZoneId.of(settings.timezone) : timezone;
            // Aligning to a bucket boundary makes page boundaries match what getAlertMetricHistory
            // enumerates.
            Instant pageStart = timeBucket.truncateToBucketStart(start, metricTimezone, settings.metricsWeekStartDay);
            do {
                var page = getAlertMetricHistory(authCtx, infra, agent, settings, id,
                        timeBucket, metricTimezone, pageStart, end);
                history.points.addAll(page.points);
                // One unavailable page marks the whole history unavailable.
                history.sourceUnavailable |= page.sourceUnavailable;
                pageStart = page.nextStart == null ? end : Instant.ofEpochMilli(page.nextStart);
            } while (pageStart.isBefore(end));
            histories.put(id, history);
        }
        return histories;
    }

    /**
     * Returns one page of at most 90 buckets starting at start. Points always follow bucketStarts
     * in order; a bucket with no matching row gets a null value. Every source is queried over
     * [start, pageEnd), never the full [start, end). If start is not before end, the page is empty
     * and nextStart is null.
     */
    public MiraAlertOccurrencesService.MetricHistory getAlertMetricHistory(
            AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent, MiraSettings settings,
            String metricId, TimeBucket timeBucket, ZoneId timezone, Instant start, Instant end) throws Exception {
        List<Instant> bucketStarts = new ArrayList<>();
        // A page holds at most 90 buckets; pageEnd is where the next page starts
        Instant pageEnd = start;
        while (pageEnd.isBefore(end) && bucketStarts.size() < 90) {
            bucketStarts.add(pageEnd);
            pageEnd = timeBucket.getBucketEndExclusive(pageEnd, timezone);
        }
        // Captured once so every point's partial flag is judged against the same instant.
        Instant now = Instant.now();
        Map<Long, Double> values = new LinkedHashMap<>();
        List<Exception> failures = new ArrayList<>();
        // Values are keyed by bucket-start epoch millis. They line up with bucketStarts only when
        // each source reports buckets on the same boundaries.
        if (AlertMetricCatalog.isUptimeMetric(metricId)) {
            var uptime = miraUptimeService.getUptimeMetrics(agent.infrastructureName, agent.id,
                    timeBucket, start.toString(), pageEnd.toString(), timezone.getId(), settings.metricsWeekStartDay);
            for (MiraUptimeService.UptimeMetricPoint point : uptime.metrics) {
                values.put(Instant.parse(point.bucketStart).toEpochMilli(), uptimeMetricValue(metricId, point));
            }
        } else if (AlertMetricCatalog.metricSource(metricId) == AlertMetricCatalog.Source.OPERATIONAL) {
            for (var row : loadOperationalMonitoringRows(agent, timeBucket, start, pageEnd, settings, timezone, failures)) {
                // A fresh MonitoringInputs per row keeps each bucket's value from leaking into
                // another bucket's lookup.
                var inputs = new MonitoringInputs();
                addOperationalMonitoringValues(inputs, List.of(row), timeBucket, pageEnd, timezone, now);
                values.put(row.windowStartInclusive().toEpochMilli(), inputs.values.get(metricId));
            }
        } else if (metricId.equals("activity.distinct_users_count") || metricId.equals("activity.conversations")) {
            var capabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
            for (var row : readUsageMetricRows(agent, timeBucket, start, pageEnd, capabilities, timezone, settings.metricsWeekStartDay)) {
                var value = metricId.equals("activity.distinct_users_count") ? row.activeUsersCount() : row.conversationsCount();
                values.put(Instant.parse(row.bucketStart()).toEpochMilli(), value == null ? null : value.doubleValue());
            }
        } else if (AlertMetricCatalog.metricSource(metricId) == AlertMetricCatalog.Source.DERIVED) {
            for (MiraMetricsDatamodel.MiraMetricBucket row : miraDerivedMetricsQueryService.listRows(infra, agent, settings, Set.of(metricId), timeBucket, timezone, start, pageEnd).get(metricId)) {
                values.put(row.window().startInclusive().toEpochMilli(), row.result() == null ? null : row.result().value());
            }
        } else if (AlertMetricCatalog.metricSource(metricId) == AlertMetricCatalog.Source.COST) {
            for (var row : miraCostMetricsQueryService.listAgentRows(infra, agent.id, timeBucket, timezone,
                    settings.metricsWeekStartDay, settings.modelPricingModels, start, pageEnd)) {
                values.put(Instant.parse(row.bucketStart()).toEpochMilli(), row.estimatedCost());
            }
        } else if (AlertMetricCatalog.metricSource(metricId) == AlertMetricCatalog.Source.BUSINESS) {
            // The 90 here matches the page's bucket cap.
            var cards = loadBusinessKPIs(authCtx, agent, settings, timezone, Map.of(timeBucket, start), pageEnd, 90, Set.of(metricId), failures);
            for (var card : cards) {
                for (var point : card.trend(timeBucket)) {
                    values.put(Instant.parse(point.date).toEpochMilli(), point.value);
                }
            }
        }
        var response = new MiraAlertOccurrencesService.MetricHistory();
        // Only the operational and business loaders add to failures, so other sources never set
        // this flag.
        response.sourceUnavailable = !failures.isEmpty();
        // Null once the page reaches end; that ends the caller's paging loop.
        response.nextStart = pageEnd.isBefore(end) ? pageEnd.toEpochMilli() : null;
        for (Instant bucketStart : bucketStarts) {
            var point = new MiraAlertOccurrencesService.MetricPoint();
            point.timestamp = bucketStart.toEpochMilli();
            point.value = values.get(point.timestamp);
            // A bucket still open at now is flagged partial, because its value may still change.
            point.partial = timeBucket.getBucketEndExclusive(bucketStart, timezone).isAfter(now);
            response.points.add(point);
        }
        return response;
    }
}
