package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.MiraInfraType;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraOperationalMetricsQueryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentPerformanceService {
    @Autowired private MiraOperationalMetricsQueryService miraOperationalMetricsQueryService;

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.performance");

    /**
     * A null total means no data was found, as opposed to a total of 0.
     */
    private record HomeDashboardMetricTotals(
            @Nullable Long calls,
            @Nullable Long tokens
    ) {
    }

    /**
     * Collects monitoring values, observations and failures. Insertion order is kept.
     */
    private static class MonitoringInputs {
        private final boolean includeCurrentBucket;
        private final Map<String, Double> values = new LinkedHashMap<>();
        private final Map<String, MonitoringObservation> observations = new LinkedHashMap<>();
        private final List<Exception> failures = new ArrayList<>();
        private final Set<AlertMetricCatalog.Source> failedSections = new LinkedHashSet<>();

        private MonitoringInputs() {
            this(false);
        }

        private MonitoringInputs(boolean includeCurrentBucket) {
            this.includeCurrentBucket = includeCurrentBucket;
        }

        /**
         * Entries from other replace entries with the same metric id. Failures and failed sections
         * are appended, and a duplicate section is kept only once.
         */
        private void addAll(MonitoringInputs other) {
            values.putAll(other.values);
            observations.putAll(other.observations);
            failures.addAll(other.failures);
            failedSections.addAll(other.failedSections);
        }

    }

    private record ParsedInstant(Instant instant, String rawValue) {
    }

    private record MonitoringMetricValue(
            @Nullable Double value,
            @Nullable MonitoringObservation observation
    ) {
        /**
         * Shared instance meaning neither a value nor an observation is present.
         */
        private static final MonitoringMetricValue EMPTY = new MonitoringMetricValue(null, null);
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
     * Each row covers the window from start (inclusive) to end (exclusive). Every metric and
     * sample count may be null when it was not computed.
     */
    private record OperationalMonitoringRow(
            @NonNull Instant windowStartInclusive,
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
            @Nullable Long platformLatencySampleCount
    ) {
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

    public record HomeDashboardAgent(
            String infrastructureName,
            String id,
            String displayName,
            MiraInfraType type
    ) {
    }

    @UIModel
    public static class HomeDashboardResponse {
        public String lastCompleteDay;
        public String timezone;
        /**
         * Period bounds are ISO-8601 instants. The previous period ends at the instant the current
         * one starts.
         */
        public String currentPeriodStartInclusive;
        public String currentPeriodEndExclusive;
        public String previousPeriodStartInclusive;
        public String previousPeriodEndExclusive;
        public Long totalCalls;
        public Long lastCompleteDayCalls;
        public Long totalTokens;
        public Long lastCompleteDayTokens;
        /**
         * Null when no day in the previous period had data.
         */
        public @UINullable Long previousTotalCalls;
        public @UINullable Long previousTotalTokens;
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
        public @UINullable Long previousValue;
    }

    private MonitoringMetricValue getLatestOperationalMetricValue(
            String metricId,
            List<OperationalMonitoringRow> rows,
            TimeBucket granularity,
            Instant windowEndExclusive,
            ZoneId monitoringTimezone,
            Function<OperationalMonitoringRow, Number> getValue,
            OperationalMonitoringRowInstantGetter getComputedAt,
            @Nullable OperationalMonitoringRowLongGetter getSampleCount
    ) {
        // Stays EMPTY when no row has a value inside the requested window.
        MonitoringMetricValue latest = MonitoringMetricValue.EMPTY;
        Instant latestStart = null;
        for (OperationalMonitoringRow row : rows) {
            // A row whose window ends after windowEndExclusive counts as having no value, so a
            // bucket that is still open is never picked as the latest.
            Number value = row.windowEndExclusive().isAfter(windowEndExclusive) ? null : getValue.apply(row);
            // Keeps the row with the latest window start among rows that have a value. The check
            // is strictly after, so when two rows start at the same instant the first one in the
            // list is kept.
            if (value != null && (latestStart == null || row.windowStartInclusive().isAfter(latestStart))) {
                latest = monitoringValue(
                        metricId,
                        granularity,
                        value.doubleValue(),
                        getComputedAt.get(row),
                        null,
                        row.windowStartInclusive(),
                        row.windowEndExclusive(),
                        monitoringTimezone,
                        getSampleCount == null ? null : getSampleCount.get(row)
                );
                latestStart = row.windowStartInclusive();
            }
        }
        return latest;
    }

    private void addUsageMonitoringValue(
            MonitoringInputs inputs,
            String metricId,
            TimeBucket granularity,
            @Nullable Long value,
            Instant windowStartInclusive,
            Instant windowEndExclusive,
            ZoneId monitoringTimezone,
            Instant computedAt
    ) {
        // A null value is still passed on, as EMPTY, instead of being skipped.
        MonitoringMetricValue observation = value == null
                ? MonitoringMetricValue.EMPTY
                : monitoringValue(metricId, granularity, value.doubleValue(), computedAt, null, windowStartInclusive, windowEndExclusive, monitoringTimezone, null);
        addMonitoringValue(inputs, metricId, observation);
    }


    /**
     * Uses the current time. The private overload takes the clock value as a parameter.
     */
    public @Nullable UsageStatsSection getUsageStats(AbstractMiraInfra infra, KnownAgent agent, @NonNull MiraSettings settings, @NonNull ZoneId viewTimezone) {
        return getUsageStats(infra, agent, settings, viewTimezone, Instant.now());
    }

    private @Nullable UsageStatsSection getUsageStats(AbstractMiraInfra infra, KnownAgent agent, @NonNull MiraSettings settings, @NonNull ZoneId viewTimezone, Instant now) {
        AbstractMiraInfra.UsageMetricCapabilities usageMetricCapabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
        // Returns null, without loading anything, when the infrastructure supports none of the
        // usage metrics for this agent.
        return usageMetricCapabilities.anySupported() ? loadUsageStats(agent, usageMetricCapabilities, settings, viewTimezone, now) : null;
    }

    public Map<String, OperationalQueryCountsResponse> getOperationalCharts(
            List<KnownAgent> agents,
            @NonNull MiraSettings settings
    ) {
        Map<String, OperationalQueryCountsResponse> responsesByAgentKey = new LinkedHashMap<>();
        // A null list is treated as empty.
        for (KnownAgent agent : agents == null ? List.<KnownAgent>of() : agents) {
            String agentKey = normalizeIdentifier(agent.infrastructureName) + "::" + normalizeIdentifier(agent.id);
            // The first agent with a given normalized key wins. Later duplicates are not loaded
            // again.
            if (responsesByAgentKey.containsKey(agentKey)) {
                continue;
            }
            responsesByAgentKey.put(agentKey, loadOperationalChart(agent, settings));
        }
        return responsesByAgentKey;
    }

    public OperationalQueryTotalsResponse getOperationalQueryTotals(
            List<KnownAgent> agents,
            @NonNull MiraSettings settings
    ) throws Exception {
        OperationalQueryTotalsResponse response = new OperationalQueryTotalsResponse();
        // Returns an empty map without querying when no agents are given.
        if (agents == null || agents.isEmpty()) {
            return response;
        }
        ZoneId platformMetricsZone = ZoneId.of(settings.timezone);
        // Covers 30 days that include today's partial day. If today is day D, the window runs from
        // the start of D-29 to the start of D+1 in the settings timezone.
        LocalDate endDate = LocalDate.now(platformMetricsZone);
        LocalDate startDate = endDate.minusDays(29);
        response.totalQueryCountByKey.putAll(
                miraOperationalMetricsQueryService.getOperationalQueryTotals(
                        agents.stream()
                                .filter(Objects::nonNull)
                                .map(agent -> new MiraOperationalMetricsQueryService.OperationalQueryTotalAgentRef(agent.infrastructureName, agent.id))
                                .toList(),
                        startDate.atStartOfDay().atZone(platformMetricsZone).toInstant(),
                        endDate.plusDays(1).atStartOfDay().atZone(platformMetricsZone).toInstant(),
                        settings.timezone,
                        settings.metricsWeekStartDay
                )
        );
        return response;
    }

    public HomeDashboardResponse getHomeDashboard(List<HomeDashboardAgent> readableAgents, @NonNull MiraSettings settings) {
        return getHomeDashboard(readableAgents, settings, false);
    }

    public HomeDashboardResponse getHomeDashboard(
            List<HomeDashboardAgent> readableAgents,
            @NonNull MiraSettings settings,
            boolean includeCurrentDay
    ) {
        HomeDashboardResponse response = new HomeDashboardResponse();
        Map<String, HomeDashboardAgent> agentsByKey = new LinkedHashMap<>();
        for (HomeDashboardAgent agent : readableAgents) {
            // Agents with a blank infrastructure name or id are dropped, so they appear in neither
            // the daily sums nor the top-agent lists.
            if (agent == null || StringUtils.isBlank(agent.infrastructureName) || StringUtils.isBlank(agent.id)) {
                continue;
            }
            // If two agents normalize to the same key, the later one replaces the earlier one.
            agentsByKey.put(getAgentKey(agent.infrastructureName, agent.id), agent);
        }

        // The current period is the 30 days ending with the last complete day; the previous period is the 30 days before it.
        ZoneId platformMetricsZone = ZoneId.of(settings.timezone);
        // "Today" is taken in the settings timezone, not the viewer's. If today is day D, the
        // current period is D-30 through D-1, and the previous period is D-60 through D-31.
        LocalDate lastCompleteDay = LocalDate.now(platformMetricsZone).minusDays(1);
        LocalDate dashboardStartDay = lastCompleteDay.minusDays(29);
        Instant dashboardRowsStartInclusive = dashboardStartDay.atStartOfDay().atZone(platformMetricsZone).toInstant();
        Instant dashboardRowsEndExclusive = lastCompleteDay.plusDays(1).atStartOfDay().atZone(platformMetricsZone).toInstant();
        // With includeCurrentDay the daily rows run one more day, up to the start of the day after
        // today, so today's partial data shows up. The totals and the top agents do not get that
        // extra day.
        Instant dailyHistoryEndExclusive = includeCurrentDay
                ? lastCompleteDay.plusDays(2).atStartOfDay().atZone(platformMetricsZone).toInstant()
                : dashboardRowsEndExclusive;
        Instant previousDashboardRowsStartInclusive = dashboardStartDay.minusDays(30).atStartOfDay().atZone(platformMetricsZone).toInstant();
        LocalDate topAgentsStartDay = lastCompleteDay.minusDays(29);
        Instant topAgentsStartInclusive = topAgentsStartDay.atStartOfDay().atZone(platformMetricsZone).toInstant();
        Instant previousTopAgentsStartInclusive = topAgentsStartDay.minusDays(30).atStartOfDay().atZone(platformMetricsZone).toInstant();
        // Each previous window ends exactly where the matching current window starts, so the two
        // periods touch without overlapping. The top-agent windows use the same start as the daily
        // rows and always end at the last complete day, even when includeCurrentDay extends the
        // daily history.
        MiraOperationalMetricsQueryService.HomeDashboardOperationalMetricRows metricRows = loadHomeDashboardMetricRows(
                agentsByKey.values(),
                dashboardRowsStartInclusive,
                dailyHistoryEndExclusive,
                previousDashboardRowsStartInclusive,
                dashboardRowsStartInclusive,
                topAgentsStartInclusive,
                dashboardRowsEndExclusive,
                previousTopAgentsStartInclusive,
                topAgentsStartInclusive,
                settings
        );

        response.lastCompleteDay = lastCompleteDay.toString();
        response.timezone = platformMetricsZone.getId();
        response.currentPeriodStartInclusive = dashboardRowsStartInclusive.toString();
        response.currentPeriodEndExclusive = dashboardRowsEndExclusive.toString();
        response.previousPeriodStartInclusive = previousDashboardRowsStartInclusive.toString();
        response.previousPeriodEndExclusive = dashboardRowsStartInclusive.toString();
        fillHomeDashboardDailyMetrics(response, metricRows.dailyRows(), lastCompleteDay, platformMetricsZone, includeCurrentDay);
        // The end date is inclusive: it is the day before the current period starts.
        HomeDashboardMetricTotals previousTotals = getHomeDashboardMetricTotals(
                metricRows.previousDailyRows(),
                previousDashboardRowsStartInclusive.atZone(platformMetricsZone).toLocalDate(),
                dashboardRowsStartInclusive.atZone(platformMetricsZone).toLocalDate().minusDays(1),
                platformMetricsZone
        );
        // Null means no day in the previous period had a value, which is different from a total of
        // 0.
        response.previousTotalCalls = previousTotals.calls();
        response.previousTotalTokens = previousTotals.tokens();

        response.topAgentsByCalls = buildHomeDashboardTopAgents(agentsByKey, metricRows.topAgentsByCalls());
        response.topAgentsByTokens = buildHomeDashboardTopAgents(agentsByKey, metricRows.topAgentsByTokens());
        return response;
    }

    private MiraOperationalMetricsQueryService.HomeDashboardOperationalMetricRows loadHomeDashboardMetricRows(
            Collection<HomeDashboardAgent> agents,
            Instant currentDailyStartInclusive,
            Instant currentDailyEndExclusive,
            Instant previousDailyStartInclusive,
            Instant previousDailyEndExclusive,
            Instant currentTopStartInclusive,
            Instant currentTopEndExclusive,
            Instant previousTopStartInclusive,
            Instant previousTopEndExclusive,
            @NonNull MiraSettings settings
    ) {
        // With no agents the query is skipped and every row list is empty.
        if (agents.isEmpty()) {
            return new MiraOperationalMetricsQueryService.HomeDashboardOperationalMetricRows(
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of()
            );
        }
        // Any query failure is logged and turned into empty rows. The dashboard then shows empty
        // days, null totals and empty top lists instead of failing.
        try {
            // The final argument caps each top-agent list at 5 entries. Entries are filtered
            // afterwards, so fewer than 5 can be shown.
            return miraOperationalMetricsQueryService.getHomeDashboardRows(
                    agents.stream()
                            .map(agent -> new MiraOperationalMetricsQueryService.HomeDashboardAgentRef(
                                    agent.infrastructureName,
                                    agent.id,
                                    StringUtils.defaultIfBlank(agent.displayName, agent.id)
                            ))
                            .toList(),
                    currentDailyStartInclusive,
                    currentDailyEndExclusive,
                    previousDailyStartInclusive,
                    previousDailyEndExclusive,
                    currentTopStartInclusive,
                    currentTopEndExclusive,
                    previousTopStartInclusive,
                    previousTopEndExclusive,
                    settings.timezone,
                    settings.metricsWeekStartDay,
                    5
            );
        } catch (Exception e) {
            logger.warn("Failed to load MIRA dashboard operational data", e);
            return new MiraOperationalMetricsQueryService.HomeDashboardOperationalMetricRows(
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of()
            );
        }
    }

    private void fillHomeDashboardDailyMetrics(
            HomeDashboardResponse response,
            List<MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> dailyRows,
            LocalDate lastCompleteDay,
            ZoneId platformMetricsZone,
            boolean includeCurrentDay
    ) {
        LocalDate startDate = lastCompleteDay.minusDays(29);
        // There are 30 points, or 31 when the current day is included. The first point is always
        // lastCompleteDay minus 29 days.
        LocalDate lastDisplayedDay = includeCurrentDay ? lastCompleteDay.plusDays(1) : lastCompleteDay;
        Map<LocalDate, MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> metricsByDate = getHomeDashboardMetricsByDate(dailyRows, platformMetricsZone);
        for (LocalDate currentDate = startDate; !currentDate.isAfter(lastDisplayedDay); currentDate = currentDate.plusDays(1)) {
            MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow metrics = metricsByDate.get(currentDate);
            HomeDashboardDailyPoint point = new HomeDashboardDailyPoint();
            point.date = currentDate.toString();
            // A day with no row, or with a null count, keeps null calls or tokens rather than 0.
            if (metrics != null && metrics.calls() != null) {
                point.calls = metrics.calls();
            }
            if (metrics != null && metrics.tokens() != null) {
                point.tokens = metrics.tokens();
            }
            response.dailyMetrics.add(point);
        }

        MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow lastCompleteDayMetrics = metricsByDate.get(lastCompleteDay);
        // Totals stop at lastCompleteDay, so the partial current day never adds to them.
        HomeDashboardMetricTotals totals = getHomeDashboardMetricTotals(metricsByDate, startDate, lastCompleteDay);
        response.totalCalls = totals.calls();
        // Unlike the totals, which are null when no day had data, the last-day figures fall back
        // to 0.
        response.lastCompleteDayCalls = lastCompleteDayMetrics != null && lastCompleteDayMetrics.calls() != null
                ? lastCompleteDayMetrics.calls()
                : 0L;
        response.totalTokens = totals.tokens();
        response.lastCompleteDayTokens = lastCompleteDayMetrics != null && lastCompleteDayMetrics.tokens() != null
                ? lastCompleteDayMetrics.tokens()
                : 0L;
    }

    private HomeDashboardMetricTotals getHomeDashboardMetricTotals(
            List<MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> dailyRows,
            LocalDate startDate,
            LocalDate endDate,
            ZoneId platformMetricsZone
    ) {
        return getHomeDashboardMetricTotals(getHomeDashboardMetricsByDate(dailyRows, platformMetricsZone), startDate, endDate);
    }

    private HomeDashboardMetricTotals getHomeDashboardMetricTotals(
            Map<LocalDate, MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> metricsByDate,
            LocalDate startDate,
            LocalDate endDate
    ) {
        long totalCalls = 0L;
        long totalTokens = 0L;
        boolean hasCalls = false;
        boolean hasTokens = false;
        for (LocalDate date = startDate; !date.isAfter(endDate); date = date.plusDays(1)) {
            MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow metrics = metricsByDate.get(date);
            if (metrics != null && metrics.calls() != null) {
                totalCalls += metrics.calls();
                hasCalls = true;
            }
            if (metrics != null && metrics.tokens() != null) {
                totalTokens += metrics.tokens();
                hasTokens = true;
            }
        }
        // A total is null only when no day in the inclusive range contributed a value. A day that
        // reports 0 still makes the total 0.
        return new HomeDashboardMetricTotals(hasCalls ? totalCalls : null, hasTokens ? totalTokens : null);
    }

    private Map<LocalDate, MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> getHomeDashboardMetricsByDate(
            List<MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> dailyRows,
            ZoneId platformMetricsZone
    ) {
        Map<LocalDate, MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> metricsByDate = new LinkedHashMap<>();
        for (MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow row : dailyRows) {
            // Rows whose bucketStart cannot be parsed are dropped. If two rows fall on the same
            // local date in the zone, the later one wins.
            LocalDate date = getMetricRowDate(row.bucketStart(), platformMetricsZone);
            if (date != null) {
                metricsByDate.put(date, row);
            }
        }
        return metricsByDate;
    }

    private List<HomeDashboardTopAgentRow> buildHomeDashboardTopAgents(
            Map<String, HomeDashboardAgent> agentsByKey,
            List<MiraOperationalMetricsQueryService.HomeDashboardTopAgentMetricRow> metricRows
    ) {
        List<HomeDashboardTopAgentRow> rows = new ArrayList<>();
        for (MiraOperationalMetricsQueryService.HomeDashboardTopAgentMetricRow metricRow : metricRows) {
            // Metric rows for agents outside the readable set are dropped, so only agents the
            // caller passed in are returned.
            HomeDashboardAgent agent = agentsByKey.get(getAgentKey(metricRow.infraName(), metricRow.agentId()));
            if (agent == null) {
                continue;
            }
            HomeDashboardTopAgentRow row = new HomeDashboardTopAgentRow();
            row.infrastructureName = agent.infrastructureName;
            row.agentId = agent.id;
            row.agentName = StringUtils.defaultIfBlank(agent.displayName, agent.id);
            row.infraType = agent.type;
            row.value = metricRow.value();
            row.previousValue = metricRow.previousValue();
            rows.add(row);
        }
        return rows;
    }

    private LocalDate getMetricRowDate(String bucketStart, ZoneId platformMetricsZone) {
        ParsedInstant timestamp = parseTimestamp(bucketStart);
        return timestamp == null ? null : timestamp.instant.atZone(platformMetricsZone).toLocalDate();
    }

    private String getAgentKey(String infraName, String agentId) {
        // Uses the same normalized "infra::agent" form as the keys in getOperationalCharts.
        // Lookups depend on both sides being normalized the same way.
        return normalizeIdentifier(infraName) + "::" + normalizeIdentifier(agentId);
    }

    public List<BusinessKPICard> loadBusinessKPIs(
            AuthCtx authCtx,
            KnownAgent agent,
            @NonNull MiraSettings settings,
            @NonNull ZoneId viewTimezone
    ) throws Exception {
        return loadBusinessKPIs(authCtx, agent, settings, viewTimezone, Instant.now());
    }

    private List<BusinessKPICard> loadBusinessKPIs(
            AuthCtx authCtx,
            KnownAgent agent,
            MiraSettings settings,
            ZoneId viewTimezone,
            Instant now
    ) throws Exception {
        LocalDate today = now.atZone(viewTimezone).toLocalDate();
        // The end is the start of tomorrow in the view timezone, so today's partial data is
        // included.
        Instant endExclusive = today.plusDays(1).atStartOfDay(viewTimezone).toInstant();
        Map<TimeBucket, Instant> historyStarts = getBusinessKPIHistoryStarts(settings, viewTimezone, now);
        // Defaults to 50,000 and is never below 1, even if the property is set to zero or a
        // negative number.
        int maxTrendPoints = Math.max(1, DKUApp.getProperty("dku.mira.maxBusinessKPIResponseTrendPoints", 50_000));
        return loadBusinessKPIs(authCtx, agent, settings, viewTimezone, historyStarts, endExclusive, maxTrendPoints, null, null);
    }

    private Map<TimeBucket, Instant> getBusinessKPIHistoryStarts(MiraSettings settings, ZoneId viewTimezone, Instant now) {
        LocalDate today = now.atZone(viewTimezone).toLocalDate();
        // Every bucket except HOUR looks back six calendar months in the view timezone.
        Instant startInclusive = today.minusMonths(6).atStartOfDay(viewTimezone).toInstant();
        // Hourly history is exactly seven days back from now and is not aligned to midnight.
        Instant hourlyStartInclusive = now.minus(7L, ChronoUnit.DAYS);
        Map<TimeBucket, Instant> historyStarts = new LinkedHashMap<>();
        for (TimeBucket timeBucket : TimeBucket.ALL) {
            Instant cutoff = timeBucket == TimeBucket.HOUR ? hourlyStartInclusive : startInclusive;
            // Each start is moved back to the start of its bucket, so the first bucket is whole.
            // Week buckets depend on metricsWeekStartDay.
            historyStarts.put(timeBucket, timeBucket.truncateToBucketStart(cutoff, viewTimezone, settings.metricsWeekStartDay));
        }
        return historyStarts;
    }

}
