package com.daltetra.dip.server.services;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.mira.MiraInfraType;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentPerformanceService {

    /**
     * Accumulates one business KPI's values per time bucket, in one of two modes. By default it
     * keeps the latest value seen in each bucket. In conversation mode it counts non-zero values
     * against all values per bucket and turns them into percentages later.
     */
    private static class BusinessKPIValues {

        /**
         * Holds one inner map per key of historyStarts, created in the constructor, so lookups for
         * any other TimeBucket return null.
         */
        private final Map<TimeBucket, Map<Instant, TimedValue>> latestValuesByBucket = new LinkedHashMap<>();
        private final Map<TimeBucket, Instant> historyStarts;
        private final ZoneId viewTimezone;
        private final DayOfWeek weekStartDay;
        /**
         * In conversation mode these stay null until prepareConversationValues runs, so isEmpty
         * reports true before that.
         */
        private TimedValue latest;
        private TimedValue previous;
        private final boolean conversation;
        /**
         * Each array is {non-zero values, all values} for one bucket start. It is only used in
         * conversation mode.
         */
        private final Map<TimeBucket, Map<Instant, long[]>> conversationCounts = new LinkedHashMap<>();

        /**
         * The maps are filled in historyStarts iteration order, which later decides which bucket
         * granularity supplies latest and previous in conversation mode.
         */
        private BusinessKPIValues(Map<TimeBucket, Instant> historyStarts, ZoneId viewTimezone, DayOfWeek weekStartDay,
                boolean conversation) {
            this.conversation = conversation;
            this.historyStarts = historyStarts;
            this.viewTimezone = viewTimezone;
            this.weekStartDay = weekStartDay;
            for (TimeBucket timeBucket : historyStarts.keySet()) {
                latestValuesByBucket.put(timeBucket, new LinkedHashMap<>());
                conversationCounts.put(timeBucket, new LinkedHashMap<>());
            }
        }

        private boolean isEmpty() {
            return latest == null;
        }

        /**
         * Returns the remaining trend-bucket budget. The budget is shared across every
         * granularity: each new bucket start created in any of them spends one unit. Once it
         * reaches zero, existing buckets still take values but no new bucket is opened. The caller
         * must thread the returned value into the next call.
         */
        private int add(TimedValue value, int remainingTrendBuckets) {
            if (conversation) {
                for (Map.Entry<TimeBucket, Instant> history : historyStarts.entrySet()) {
                    // Values older than a granularity's history start are ignored for that
                    // granularity only; they may still count for others.
                    if (value.timestamp.instant.isBefore(history.getValue())) {
                        continue;
                    }
                    Instant bucketStart = history.getKey().truncateToBucketStart(value.timestamp.instant, viewTimezone, weekStartDay);
                    Map<Instant, long[]> buckets = conversationCounts.get(history.getKey());
                    long[] counts = buckets.get(bucketStart);
                    if (counts == null) {
                        // A bucket that does not exist yet is skipped when the budget is spent, so
                        // its values are dropped rather than partly counted.
                        if (remainingTrendBuckets <= 0) {
                            continue;
                        }
                        counts = new long[2];
                        buckets.put(bucketStart, counts);
                        remainingTrendBuckets--;
                    }
                    // counts[1] is incremented right after the array is created, so it is at least
                    // 1 and the later division by it never divides by zero.
                    counts[1]++;
                    if (value.value != 0) {
                        counts[0]++;
                    }
                }
                return remainingTrendBuckets;
            }
            // A value must be strictly later to replace latest. A value with the same timestamp as
            // latest falls through and can become previous.
            if (latest == null || value.timestamp.instant.isAfter(latest.timestamp.instant)) {
                previous = latest;
                latest = value;
            } else if (previous == null || value.timestamp.instant.isAfter(previous.timestamp.instant)) {
                previous = value;
            }
            for (Map.Entry<TimeBucket, Instant> history : historyStarts.entrySet()) {
                if (value.timestamp.instant.isBefore(history.getValue())) {
                    continue;
                }
                Instant bucketStart = history.getKey().truncateToBucketStart(value.timestamp.instant, viewTimezone, weekStartDay);
                Map<Instant, TimedValue> buckets = latestValuesByBucket.get(history.getKey());
                TimedValue current = buckets.get(bucketStart);
                // The first value in a bucket costs one budget unit. Later values only replace it
                // when strictly newer, so on equal timestamps the first one seen is kept.
                if (current == null) {
                    if (remainingTrendBuckets > 0) {
                        buckets.put(bucketStart, value);
                        remainingTrendBuckets--;
                    }
                } else if (value.timestamp.instant.isAfter(current.timestamp.instant)) {
                    buckets.put(bucketStart, value);
                }
            }
            return remainingTrendBuckets;
        }

        /**
         * Converts conversation counts into percentage values and derives latest and previous from
         * them. Example: 3 non-zero values out of 4 give 100.0 * 3 / 4 = 75.0. This must run
         * before aggregateTrend in conversation mode. It returns early once latest is set, so a
         * second call adds nothing. If no bucket was ever filled it runs again but still produces
         * nothing.
         */
        private void prepareConversationValues() {
            if (!conversation || latest != null) {
                return;
            }
            for (Map.Entry<TimeBucket, Map<Instant, long[]>> history : conversationCounts.entrySet()) {
                Map<Instant, TimedValue> values = latestValuesByBucket.get(history.getKey());
                // The timestamp of each produced value is the bucket start, not the time of any
                // source value, so latestSourceTimestamp later reports bucket starts too.
                history.getValue().forEach((bucketStart, counts) -> values.put(bucketStart, new TimedValue(
                        new ParsedInstant(bucketStart, bucketStart.toString()), 100.0 * counts[0] / counts[1])));
                // Only the first granularity that has any bucket sets latest and previous. Later
                // granularities just get their values filled in.
                if (latest == null) {
                    for (TimedValue value : values.values()) {
                        if (latest == null || value.timestamp.instant.isAfter(latest.timestamp.instant)) {
                            previous = latest;
                            latest = value;
                        } else if (previous == null || value.timestamp.instant.isAfter(previous.timestamp.instant)) {
                            previous = value;
                        }
                    }
                }
            }
        }

        /**
         * timeBucket must be one of the keys passed in historyStarts; any other key makes the map
         * lookup return null.
         */
        private List<BusinessKPITrendPoint> aggregateTrend(TimeBucket timeBucket, int remainingTrendPoints) {
            List<BusinessKPITrendPoint> trend = new ArrayList<>();
            for (Map.Entry<Instant, TimedValue> entry : latestValuesByBucket.get(timeBucket).entrySet()) {
                BusinessKPITrendPoint point = new BusinessKPITrendPoint();
                point.date = entry.getKey().toString();
                point.value = entry.getValue().value;
                point.latestSourceTimestamp = entry.getValue().timestamp.instant;
                if (conversation) {
                    // In conversation mode every key of latestValuesByBucket came from
                    // conversationCounts, so this lookup finds an array. Index 1 is the total
                    // number of values in the bucket.
                    point.sampleCount = conversationCounts.get(timeBucket).get(entry.getKey())[1];
                }
                trend.add(point);
            }
            // Sorts on the text of Instant.toString, so chronological order depends on bucket
            // starts having the same ISO-8601 shape.
            trend.sort(Comparator.comparing(trendPoint -> trendPoint.date));
            return capTrendPoints(trend, remainingTrendPoints);
        }

        /**
         * Keeps only the most recent points, since the trend is sorted oldest first. Example: 10
         * points with a limit of 3 keep the last 3. A negative limit is treated as 0 and yields an
         * empty list. Within the limit the same list is returned; otherwise a new list is
         * returned.
         */
        private List<BusinessKPITrendPoint> capTrendPoints(List<BusinessKPITrendPoint> trend, int remainingTrendPoints) {
            int effectiveLimit = Math.max(0, remainingTrendPoints);
            if (trend.size() <= effectiveLimit) {
                return trend;
            }
            return new ArrayList<>(trend.subList(trend.size() - effectiveLimit, trend.size()));
        }
    }

    /**
     * Outcome of loading a KPI dataset. A result counts as valid only when a dataset is set;
     * emptyReason and failure explain the other cases.
     */
    private static class BusinessKPIDatasetLoadResult {
        private Dataset dataset;
        private String emptyReason;
        private Exception failure;

        private boolean isValid() {
            return dataset != null;
        }
    }

    private record ParsedInstant(Instant instant, String rawValue) {}

    public record BusinessKPITimeSeriesRow(@NonNull Instant timestamp, double value) {}

    private record TimedValue(ParsedInstant timestamp, double value) {}

    private record MonitoringMetricValue(@Nullable Double value, @Nullable MonitoringObservation observation) {
        /**
         * Shared value for a metric with neither a number nor an observation.
         */
        private static final MonitoringMetricValue EMPTY = new MonitoringMetricValue(null, null);
    }

    private interface OperationalRowLongGetter {
        Long get(OperationalRow row);
    }

    private interface OperationalRowDoubleGetter {
        Double get(OperationalRow row);
    }

    private interface OperationalMonitoringRowLongGetter {
        @Nullable
        Long get(OperationalMonitoringRow row);
    }

    private interface OperationalMonitoringRowInstantGetter {
        @Nullable
        Instant get(OperationalMonitoringRow row);
    }

    /**
     * Each row covers the window from windowStartInclusive up to, but not including,
     * windowEndExclusive. Every metric may be null, and each sample count sits beside the value it
     * qualifies.
     */
    private record OperationalMonitoringRow(@NonNull Instant windowStartInclusive,
                                            @NonNull Instant windowEndExclusive,
                                            @Nullable Instant platformComputedAt,
                                            @Nullable Long interactionQueriesCount,
                                            @Nullable Long interactionErrorsCount,
                                            @Nullable Long platformQueriesCount,
                                            @Nullable Long platformErrorsCount,
                                            @Nullable Long throttlesCount,
                                            @Nullable Double interactionAvgLatencyMs,
                                            @Nullable Double interactionP95LatencyMs,
                                            @Nullable Double platformAvgLatencyMs,
                                            @Nullable Double platformP95LatencyMs,
                                            @Nullable Long inputTokens,
                                            @Nullable Long outputTokens,
                                            @Nullable Long totalTokens,
                                            @Nullable Long interactionLatencySampleCount,
                                            @Nullable Long inputTokensSampleCount,
                                            @Nullable Long outputTokensSampleCount,
                                            @Nullable Long totalTokensSampleCount,
                                            @Nullable Long platformLatencySampleCount) {}

    @UIModel
    public static class OperationalRow {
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
    public static class OperationalMetricsSummary {
        public String startInclusive;
        public String endExclusive;
        public Double avgLatencyMs;
        public Long inputTokens;
        public Long outputTokens;
        public Long totalTokens;
        public Long interactionQueriesCount;
        @UINullable
        public Double errorRatePct;
    }

    @UIModel
    public static class AgentPerformanceResponse {
        public String timezone;
        public String viewTimezone;
        public DayOfWeek metricsWeekStartDay;
        public List<BusinessKPICard> businessKPIs = new ArrayList<>();
        @UINullable
        public UsageStatsSection usageStats = new UsageStatsSection();
        public OperationalMetricsSection operationalMetrics = new OperationalMetricsSection();
    }

    @UIModel
    public static class OverviewResponse {
        public AgentPerformanceResponse performance = new AgentPerformanceResponse();
        @UINullable
        public CostMetricsSection costMetrics;
        @UINullable
        public CostMetricsSection previousCostMetrics;
        /**
         * Each section of the overview reports its own error, so one failing section can leave the
         * others filled.
         */
        @UINullable
        public String operationalError;
        @UINullable
        public String businessError;
        @UINullable
        public String costError;
    }

    @UIModel
    public static class OperationalMetricsRefreshResponse {
        public OperationalMetricsSection operationalMetrics = new OperationalMetricsSection();
    }

    @UIModel
    public static class UsageStatsRefreshResponse {
        @UINullable
        public UsageStatsSection usageStats;
    }

    @UIModel
    public static class BusinessKPIsRefreshResponse {
        public List<BusinessKPICard> businessKPIs = new ArrayList<>();
    }

    @UIModel
    public static class CostMetricsSection {
        public String currency;
        public String viewTimezone;
        public DayOfWeek metricsWeekStartDay;
        public String historyStartInclusive;
        public String historyEndExclusive;
        public String timeBucket;
        @UINullable
        public String emptyReason;
        public List<CostHistoryPoint> history = new ArrayList<>();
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

    @UIModel
    public static class PortfolioCostResponse {
        public String range;
        public String timeBucket;
        public String timezone;
        public String viewTimezone;
        public DayOfWeek metricsWeekStartDay;
        public String currentPeriodStartInclusive;
        public String currentPeriodEndExclusive;
        public String previousPeriodStartInclusive;
        public String previousPeriodEndExclusive;
        public String currency;
        @UINullable
        public Double estimatedCost;
        @UINullable
        public Double previousEstimatedCost;
        public int activeAgentCount;
        public int catalogAgentCount;
        public int previousActiveAgentCount;
        @UINullable
        public Double averageEstimatedCostPerAgent;
        @UINullable
        public Double previousAverageEstimatedCostPerAgent;
        public boolean hasUnpricedModels;
        @UINullable
        public String emptyReason;
        public List<PortfolioCostHistoryPoint> history = new ArrayList<>();
        public List<PortfolioPlatformCost> platforms = new ArrayList<>();
    }

    @UIModel
    public static class PortfolioAgentCostPageResponse {
        public int page;
        public int pageSize;
        public int totalCount;
        public List<PortfolioAgentCost> rows = new ArrayList<>();
    }

    @UIModel
    public static class PortfolioModelCostPageResponse {
        public int page;
        public int pageSize;
        public int totalCount;
        public List<PortfolioModelCost> rows = new ArrayList<>();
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

    public static class BusinessKPICard {
        public String id;
        public String label;
        public String description;
        public BusinessKPI.ValueType type;
        public boolean higherIsBetter;
        public Double currentValue;
        public Double previousValue;
        public Double deltaValue;
        public String latestTimestamp;
        public String emptyReason;
        public List<BusinessKPITrendPoint> dailyTrend = new ArrayList<>();
        public List<BusinessKPITrendPoint> hourlyTrend = new ArrayList<>();
        public List<BusinessKPITrendPoint> weeklyTrend = new ArrayList<>();
        public List<BusinessKPITrendPoint> monthlyTrend = new ArrayList<>();

        /**
         * The switch has no default, so it must list every TimeBucket constant; a new constant
         * makes this stop compiling until a case is added.
         */
        public List<BusinessKPITrendPoint> trend(TimeBucket timeBucket) {
            return switch (timeBucket) {
                case HOUR -> hourlyTrend;
                case DAY -> dailyTrend;
                case WEEK -> weeklyTrend;
                case MONTH -> monthlyTrend;
            };
        }
    }

    public static class BusinessKPITrendPoint {
        public String date;
        public double value;
        @UINullable
        public Long sampleCount;
        /**
         * Marked transient so Java serialization leaves it out. It holds the timestamp of the
         * value behind the point, which is the bucket start in conversation mode.
         */
        private transient Instant latestSourceTimestamp;
    }

    public static class UsageStatsSection {
        public String computedAt;
        public String viewTimezone;
        public DayOfWeek metricsWeekStartDay;
        public Long hourlyActiveUsers;
        public Long hourlyConversations;
        public Long dailyActiveUsers;
        public Long dailyConversations;
        public Long weeklyActiveUsers;
        public Long weeklyConversations;
        public Long hourlyActiveUsersDelta;
        public Long hourlyConversationsDelta;
        public Long dailyActiveUsersDelta;
        public Long dailyConversationsDelta;
        public Long weeklyActiveUsersDelta;
        public Long weeklyConversationsDelta;
        public String emptyReason;
        public String dataThroughAt;
        public String stableUsageDate;
        public String historyStartInclusive;
        public String historyEndExclusive;
        public List<UsageHistoryPoint> hourlyUsageHistory = new ArrayList<>();
        public List<UsageHistoryPoint> dailyUsageHistory = new ArrayList<>();
        public List<UsageHistoryPoint> weeklyUsageHistory = new ArrayList<>();
        public List<UsageHistoryPoint> monthlyUsageHistory = new ArrayList<>();
    }

    public static class UsageHistoryPoint {
        public String bucketStart;
        public String bucketEndExclusive;
        public Long activeUsers;
        public Long conversations;
    }

    @UIModel
    public static class OperationalQueryCountsResponse {
        public String emptyReason;
        public List<OperationalQueryCountPoint> queryCounts = new ArrayList<>();
    }

    @UIModel
    public static class OperationalQueryTotalsResponse {
        public Map<String, Long> totalQueryCountByKey = new LinkedHashMap<>();
    }

    public static class OperationalQueryCountPoint {
        public String date;
        public Long interactionQueriesCount;
        public Long interactionErrorsCount;
        public Long platformQueriesCount;
        public Long platformErrorsCount;
        public Long inputTokens;
        public Long outputTokens;
        public Long totalTokens;
    }

    @UIModel
    public static class OperationalMetricsSection {
        public String viewTimezone;
        public String platformMetricsTimezone;
        public DayOfWeek metricsWeekStartDay;
        public String latestTimestamp;
        public Double latestInteractionAvgLatencyMs;
        public Double latestInteractionP95LatencyMs;
        public Double latestPlatformAvgLatencyMs;
        public Double latestPlatformP95LatencyMs;
        public Long latestInteractionQueriesCount;
        public Long latestInteractionErrorsCount;
        public Long latestPlatformQueriesCount;
        public Long latestPlatformErrorsCount;
        public Double latestInteractionErrorRatePct;
        public Double latestPlatformErrorRatePct;
        public Long inputTokens;
        public Long outputTokens;
        public Long totalTokens;
        public String emptyReason;
        public String dataThroughAt;
        public OperationalMetricsSummary overviewTwentyFourHoursSummary = new OperationalMetricsSummary();
        public OperationalMetricsSummary overviewPreviousTwentyFourHoursSummary = new OperationalMetricsSummary();
        public OperationalMetricsSummary overviewSevenDaysSummary = new OperationalMetricsSummary();
        public OperationalMetricsSummary overviewPreviousSevenDaysSummary = new OperationalMetricsSummary();
        public OperationalMetricsSummary overviewThirtyDaysSummary = new OperationalMetricsSummary();
        public OperationalMetricsSummary overviewPreviousThirtyDaysSummary = new OperationalMetricsSummary();
        public List<OperationalRow> hourlyHistory = new ArrayList<>();
        public List<OperationalRow> dailyHistory = new ArrayList<>();
        public List<OperationalRow> weeklyHistory = new ArrayList<>();
        public List<OperationalRow> monthlyHistory = new ArrayList<>();
    }

    public record HomeDashboardAgent(String infrastructureName, String id, String displayName, MiraInfraType type) {
    }

    @UIModel
    public static class HomeDashboardResponse {
        public String lastCompleteDay;
        public String timezone;
        public String currentPeriodStartInclusive;
        public String currentPeriodEndExclusive;
        public String previousPeriodStartInclusive;
        public String previousPeriodEndExclusive;
        public Long totalCalls;
        public Long lastCompleteDayCalls;
        public Long totalTokens;
        public Long lastCompleteDayTokens;
        @UINullable
        public Long previousTotalCalls;
        @UINullable
        public Long previousTotalTokens;
        public List<HomeDashboardDailyPoint> dailyMetrics = new ArrayList<>();
        public List<HomeDashboardTopAgentRow> topAgentsByCalls = new ArrayList<>();
        public List<HomeDashboardTopAgentRow> topAgentsByTokens = new ArrayList<>();
    }

    public static class HomeDashboardDailyPoint {
        public String date;
        public Long calls;
        public Long tokens;
    }

    public static class HomeDashboardTopAgentRow {
        public String infrastructureName;
        public String agentId;
        public String agentName;
        public MiraInfraType infraType;
        public Long value;
        @UINullable
        public Long previousValue;
    }
}
