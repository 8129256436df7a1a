/*
 * Assembles agent monitoring pages and alert inputs: operational, usage, business-KPI and cost
 * sections for one agent, portfolio cost totals and pages, the home dashboard, and per-bucket
 * monitoring snapshots and metric histories. Public methods derive time windows from the view
 * timezone or the settings timezone, query the injected metric services, and copy the returned
 * rows into the nested response classes. Business KPIs are read by streaming each configured
 * dataset once and routing its rows to per-KPI accumulators, under shared point budgets.
 * Monitoring methods gather values per section, merge only the sections that loaded, evaluate
 * them, then copy the statuses back onto the sections already built.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.mira.AgentMonitoringStatus;
import com.daltetra.dip.mira.MiraAgentMonitoringEvaluationContext;
import com.daltetra.dip.mira.MiraAgentMonitoringSnapshot;
import com.daltetra.dip.mira.MiraAgentMonitoringStatusService;
import com.daltetra.dip.mira.MiraAgentSummary;
import com.daltetra.dip.mira.MiraInfraType;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.TimeBucketGranularity;
import com.daltetra.dip.mira.TimeBucketedMonitoringObservation;
import com.daltetra.dip.mira.UptimeMetricsTimeBucket;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraCostMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraOperationalMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraUsageMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraUsageMetricsRow;
import com.daltetra.dip.mira.metrics.OperationalMetricsTimeBucket;
import com.daltetra.dip.mira.metrics.UsageMetricsBucket;
import com.daltetra.dip.mira.storage.MiraLightLogsStorageReader;
import com.daltetra.dip.mira.storage.MiraPortfolioCostStorageReader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.j2ts.annotations.UIIgnore;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.metrics.MiraDerivedMetricsQueryService;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.alerting.MiraAlertOccurrencesService;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel;
import com.daltetra.dip.security.DSSAuthCtx;
import java.util.stream.Collectors;
import java.util.DoubleSummaryStatistics;

@Service
public class MiraAgentPerformanceService {
    /**
     * Section keys used by the snapshot evaluation. evaluateMonitoring tests membership with these
     * exact lowercase strings, so a new section needs both an entry here and a matching branch
     * there.
     */
    private static final Set<String> ALL_MONITORING_SECTIONS = Set.of("operational", "usage", "business");
    /**
     * Property read through DKUApp.getProperty when business KPIs are loaded. Whatever it returns
     * is raised to at least 1 by Math.max, so zero or a negative setting still leaves room for one
     * trend point.
     */
    private static final String MAX_BUSINESS_KPI_RESPONSE_TREND_POINTS_DIP_PROPERTY =
        "dku.mira.maxBusinessKPIResponseTrendPoints";
    /**
     * Default total of daily plus hourly trend points across all KPI cards of one response. The
     * budget is shared in card order, so early cards can use it all and later cards get empty
     * trends.
     */
    private static final int DEFAULT_MAX_BUSINESS_KPI_RESPONSE_TREND_POINTS = 50_000;
    /**
     * Read with getIntParam in streamBusinessKPIValues. A negative value turns the per-dataset
     * bucket cap into Integer.MAX_VALUE, which in effect removes it.
     */
    private static final String MAX_ACCUMULATED_BUSINESS_KPI_TREND_BUCKETS_PER_DATASET_PROPERTY =
        "dku.mira.businessKPI.maxAccumulatedTrendBucketsPerDataset";
    /**
     * Default cap on the distinct day and hour buckets kept while one KPI dataset is streamed. The
     * counter is shared by every KPI that reads the same dataset.
     */
    private static final int DEFAULT_MAX_ACCUMULATED_BUSINESS_KPI_TREND_BUCKETS_PER_DATASET = 1_000_000;
    /**
     * The per-agent chart and the query totals cover today plus the 29 days before it, in the
     * metrics timezone; the start is computed as today minus (30 - 1) days.
     */
    private static final int OPERATIONAL_CHART_DAY_COUNT = 30;
    /**
     * The home dashboard's current period is 30 complete days ending yesterday, and its previous
     * period is the 30 days just before that.
     */
    private static final int HOME_DASHBOARD_OPERATIONAL_DAY_COUNT = 30;
    private static final int HOME_DASHBOARD_TOP_AGENTS_DAY_COUNT = 30;
    /**
     * Passed to the home dashboard query as the row limit for each top-agent list, one by calls
     * and one by tokens.
     */
    private static final int HOME_DASHBOARD_TOP_AGENTS_LIMIT = 5;
    /**
     * The hourly operational history reaches back 30 days from now, truncated to the start of an
     * hour bucket.
     */
    private static final int OPERATIONAL_HOURLY_HISTORY_DAY_COUNT = 30;
    /**
     * Also sets the start of the daily, weekly and monthly operational histories in
     * loadOperationalMetrics, not only the usage histories.
     */
    private static final int USAGE_HISTORY_MONTH_COUNT = 6;
    private static final int BUSINESS_KPI_DAILY_HISTORY_MONTH_COUNT = 6;
    private static final int BUSINESS_KPI_HOURLY_HISTORY_DAY_COUNT = 7;
    /**
     * validateCostMetricsRange rejects cost ranges that begin more than this many months (plus two
     * days of slack) before their end, counted in the view timezone.
     */
    private static final int COST_HISTORY_MONTH_COUNT = 6;
    /**
     * Upper bound on the estimated bucket count of a cost request. Hourly example: 31 days gives
     * 744 + 2 = 746 and passes; 32 days gives 768 + 2 = 770 and is rejected.
     */
    private static final int MAX_COST_HISTORY_BUCKET_COUNT = 750;

    /**
     * One logger for every section. Load failures are logged as warnings here and then turned into
     * empty reasons or error strings instead of being rethrown.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.performance");

    /**
     * Injected query and storage services. The service keeps no other mutable state, so each call
     * works only on locals and on the response objects it builds.
     */
    @Autowired private MiraOperationalMetricsQueryService miraOperationalMetricsQueryService;
    @Autowired private MiraCostMetricsQueryService miraCostMetricsQueryService;
    @Autowired private MiraUsageMetricsQueryService miraUsageMetricsQueryService;
    @Autowired private MiraLightLogsStorageReader miraLightLogsStorageReader;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private MiraAgentMonitoringStatusService miraAgentMonitoringStatusService;
    @Autowired private MiraUptimeService miraUptimeService;

    /**
     * Payload of the full agent page. getPerformance fills each section first and then overwrites
     * the monitoring statuses. usageStats stays null when the infrastructure supports no usage
     * metric for the agent.
     */
    @UIModel
    public static class AgentPerformanceResponse {
        public String metricsComputationTimezone;
        public String viewTimezone;
        public DayOfWeek metricsWeekStartDay;
        public List<BusinessKPICard> businessKPIs = new ArrayList<>();
        public @UINullable UsageStatsSection usageStats = new UsageStatsSection();
        public OperationalMetricsSection operationalMetrics = new OperationalMetricsSection();
        public MiraAgentMonitoringStatusService.MonitoringStatuses monitoringStatuses =
            new MiraAgentMonitoringStatusService.MonitoringStatuses();
    }

    /**
     * Operational section plus statuses, returned by the operational refresh. The monitoring
     * variant fills the statuses; the plain refresh leaves them at their default.
     */
    @UIModel
    public static class OperationalMetricsRefreshResponse {
        public OperationalMetricsSection operationalMetrics = new OperationalMetricsSection();
        public MiraAgentMonitoringStatusService.MonitoringStatuses monitoringStatuses =
            new MiraAgentMonitoringStatusService.MonitoringStatuses();
    }

    /**
     * Usage refresh payload. usageStats is null when the agent has no supported usage metric, and
     * then no status is copied into it.
     */
    @UIModel
    public static class UsageStatsRefreshResponse {
        public @UINullable UsageStatsSection usageStats;
        public MiraAgentMonitoringStatusService.MonitoringStatuses monitoringStatuses =
            new MiraAgentMonitoringStatusService.MonitoringStatuses();
    }

    /**
     * Business KPI refresh payload. In the monitoring variant each card's status is replaced by
     * its evaluated monitoring status.
     */
    @UIModel
    public static class BusinessKPIsRefreshResponse {
        public List<BusinessKPICard> businessKPIs = new ArrayList<>();
        public MiraAgentMonitoringStatusService.MonitoringStatuses monitoringStatuses =
            new MiraAgentMonitoringStatusService.MonitoringStatuses();
    }

    /**
     * Cost history for one agent over a validated range. emptyReason is set when no bucket reports
     * a positive interaction count, and also when the history list is empty.
     */
    @UIModel
    public static class CostMetricsSection {
        public String currency;
        public String viewTimezone;
        public DayOfWeek metricsWeekStartDay;
        public String historyStartInclusive;
        public String historyEndExclusive;
        public String timeBucket;
        public @UINullable String emptyReason;
        public List<CostHistoryPoint> history = new ArrayList<>();
    }

    /**
     * Copied field by field from a cost metric row by toCostHistoryPoint. Nullable token counts
     * keep "not reported" apart from zero.
     */
    public static class CostHistoryPoint {
        public String bucketStart;
        public @UINullable Double estimatedCost;
        public long totalInteractions;
        public String pricingSource;
        public @UINullable Long inputTokens;
        public @UINullable Long outputTokens;
        public @UINullable Long cacheReadInputTokens;
        public @UINullable Long cacheEligibleInputTokens;
        public @UINullable Long cacheWriteInputTokens;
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
        public @UINullable String modelId;
        public @UINullable String resolvedModelId;
        public @UINullable Long inputTokens;
        public @UINullable Long outputTokens;
        public @UINullable Long cacheReadInputTokens;
        public @UINullable Long cacheEligibleInputTokens;
        public @UINullable Long cacheWriteInputTokens;
        public @UINullable Double estimatedCost;
        public long interactions;
        public boolean hasUnpricedUsage;
        public String pricingSource;
    }

    /**
     * Portfolio cost summary. The period bounds are ISO instant strings, and the previous period
     * always ends exactly where the current one starts.
     */
    @UIModel
    public static class PortfolioCostResponse {
        public String range;
        public String timeBucket;
        public String metricsComputationTimezone;
        public String viewTimezone;
        public DayOfWeek metricsWeekStartDay;
        public String currentPeriodStartInclusive;
        public String currentPeriodEndExclusive;
        public String previousPeriodStartInclusive;
        public String previousPeriodEndExclusive;
        public String currency;
        public @UINullable Double estimatedCost;
        public @UINullable Double previousEstimatedCost;
        public int activeAgentCount;
        public int catalogAgentCount;
        public int previousActiveAgentCount;
        public @UINullable Double averageEstimatedCostPerAgent;
        public @UINullable Double previousAverageEstimatedCostPerAgent;
        public boolean hasUnpricedModels;
        public @UINullable String emptyReason;
        public List<PortfolioCostHistoryPoint> history = new ArrayList<>();
        public List<PortfolioPlatformCost> platforms = new ArrayList<>();
    }

    /**
     * Page envelope that echoes the requested page and pageSize. totalCount comes from the query
     * service, not from the size of rows.
     */
    @UIModel
    public static class PortfolioAgentCostPageResponse {
        public int page;
        public int pageSize;
        public int totalCount;
        public List<PortfolioAgentCost> rows = new ArrayList<>();
    }

    /**
     * Page envelope for per-model cost rows, filled the same way as the agent page.
     */
    @UIModel
    public static class PortfolioModelCostPageResponse {
        public int page;
        public int pageSize;
        public int totalCount;
        public List<PortfolioModelCost> rows = new ArrayList<>();
    }

    public static class PortfolioCostHistoryPoint {
        public String bucketStart;
        public @UINullable Double estimatedCost;
    }

    public static class PortfolioPlatformCost {
        public MiraInfraType infraType;
        public int agentCount;
        public @UINullable Double estimatedCost;
        public @UINullable Double previousEstimatedCost;
    }

    public static class PortfolioAgentCost {
        public String infrastructureName;
        public String agentId;
        public String agentName;
        public MiraInfraType infraType;
        public long interactions;
        public @UINullable Long inputTokens;
        public @UINullable Long outputTokens;
        public @UINullable Long cacheReadInputTokens;
        public @UINullable Long cacheWriteInputTokens;
        public @UINullable Long totalTokens;
        public @UINullable Double estimatedCost;
        public @UINullable Double previousEstimatedCost;
    }

    public static class PortfolioModelCost {
        public String providerId;
        public @UINullable String modelId;
        public @UINullable String resolvedModelId;
        public long interactions;
        public @UINullable Long inputTokens;
        public @UINullable Long outputTokens;
        public @UINullable Long cacheReadInputTokens;
        public @UINullable Long cacheWriteInputTokens;
        public @UINullable Long totalTokens;
        public @UINullable Double estimatedCost;
        public boolean hasUnpricedUsage;
    }

    /**
     * One KPI card. The latestCompletedDay fields are left out of the UI model and exist only for
     * monitoring: getBusinessKPIMonitoringValue reads them to build the daily observation.
     */
    public static class BusinessKPICard {
        public String id;
        public String label;
        public String description;
        public BusinessKPI.Type type;
        public boolean higherIsBetter;
        public @UINullable Double warningThreshold;
        public @UINullable Double criticalThreshold;
        public Double currentValue;
        @UIIgnore public Double latestCompletedDayValue;
        @UIIgnore public String latestCompletedDayBucketDate;
        /**
         * Set by applyBusinessKPIValues to the timestamp of the latest value before the current
         * day, and passed on as the latest contributing source timestamp of the monitoring
         * observation.
         */
        private transient Instant latestCompletedDaySourceTimestamp;
        public Double previousValue;
        public Double deltaValue;
        public String latestTimestamp;
        /**
         * First holds the threshold result from computeBusinessKPIStatus; the monitoring paths
         * replace it with the name of the evaluated monitoring status.
         */
        public String status;
        public MiraAgentMonitoringStatusService.MetricStatus monitoringStatus;
        public String emptyReason;
        public List<BusinessKPITrendPoint> dailyTrend = new ArrayList<>();
        public List<BusinessKPITrendPoint> hourlyTrend = new ArrayList<>();
    }

    public static class BusinessKPITrendPoint {
        public String date;
        public double value;
    }

    /**
     * Usage figures for one agent. The headline values and deltas come from the bucket that
     * contains stableUsageDate (yesterday in the view timezone), not from today's partial bucket.
     */
    public static class UsageStatsSection {
        public AgentMonitoringStatus monitoringStatus = AgentMonitoringStatus.NO_STATUS;
        public String viewTimezone;
        public DayOfWeek metricsWeekStartDay;
        public Long dailyActiveUsers;
        public Long dailyConversations;
        public Long weeklyActiveUsers;
        public Long weeklyConversations;
        public Long monthlyActiveUsers;
        public Long monthlyConversations;
        public Long dailyActiveUsersDelta;
        public Long dailyConversationsDelta;
        public Long weeklyActiveUsersDelta;
        public Long weeklyConversationsDelta;
        public Long monthlyActiveUsersDelta;
        public Long monthlyConversationsDelta;
        public String emptyReason;
        public String dataThroughAt;
        public String stableUsageDate;
        public String historyStartInclusive;
        public String historyEndExclusive;
        public List<UsageHistoryPoint> dailyUsageHistory = new ArrayList<>();
        public List<UsageHistoryPoint> weeklyUsageHistory = new ArrayList<>();
        public List<UsageHistoryPoint> monthlyUsageHistory = new ArrayList<>();
    }

    public static class UsageHistoryPoint {
        public String bucketStart;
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

    /**
     * Operational metrics for one agent. The histories are sorted by bucket start, and the latest*
     * fields come from the newest row that carries interaction data and the newest that carries
     * platform data.
     */
    @UIModel
    public static class OperationalMetricsSection {
        public AgentMonitoringStatus monitoringStatus = AgentMonitoringStatus.NO_STATUS;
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
        /**
         * Filled by applyOverviewOperationalSummaries: the 24-hour and 7-day windows are built
         * from hourly history, the 30-day windows from daily history.
         */
        public OperationalMetricsSummary overviewTwentyFourHoursSummary = new OperationalMetricsSummary();
        public OperationalMetricsSummary overviewPreviousTwentyFourHoursSummary =
            new OperationalMetricsSummary();
        public OperationalMetricsSummary overviewSevenDaysSummary = new OperationalMetricsSummary();
        public OperationalMetricsSummary overviewPreviousSevenDaysSummary = new OperationalMetricsSummary();
        public OperationalMetricsSummary overviewThirtyDaysSummary = new OperationalMetricsSummary();
        public OperationalMetricsSummary overviewPreviousThirtyDaysSummary = new OperationalMetricsSummary();
        public List<OperationalRow> hourlyHistory = new ArrayList<>();
        public List<OperationalRow> dailyHistory = new ArrayList<>();
        public List<OperationalRow> weeklyHistory = new ArrayList<>();
        public List<OperationalRow> monthlyHistory = new ArrayList<>();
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
    }

    /**
     * Home dashboard payload. Totals are null when no day in the period had a value, while the
     * last-complete-day figures default to 0.
     */
    @UIModel
    public static class HomeDashboardResponse {
        public List<MiraAgentSummary> agents = new ArrayList<>();
        public String lastCompleteDay;
        public String metricsComputationTimezone;
        public String currentPeriodStartInclusive;
        public String currentPeriodEndExclusive;
        public String previousPeriodStartInclusive;
        public String previousPeriodEndExclusive;
        public Long totalCalls;
        public Long lastCompleteDayCalls;
        public Long totalTokens;
        public Long lastCompleteDayTokens;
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

    /**
     * Per-metric inputs keyed by metric id and filled by addMonitoringValue. Each section fills
     * its own instance, which is merged into the shared one only if the section loaded without
     * error.
     */
    private static class MonitoringInputs {
        private final Map<String, Double> values = new LinkedHashMap<>();
        private final Map<String, String> bucketDates = new LinkedHashMap<>();
        private final Map<String, String> metricSections = new LinkedHashMap<>();
        private final Map<String, TimeBucketedMonitoringObservation> timeBucketedObservations =
            new LinkedHashMap<>();

        /**
         * putAll lets a later section overwrite an earlier entry under the same metric id. The
         * sections use distinct id prefixes, so in practice they do not collide.
         */
        private void addAll(MonitoringInputs other) {
            values.putAll(other.values);
            bucketDates.putAll(other.bucketDates);
            metricSections.putAll(other.metricSections);
            timeBucketedObservations.putAll(other.timeBucketedObservations);
        }
    }

    /**
     * Section body run by loadMonitoringSection. It may throw any exception; whether that aborts
     * the whole evaluation depends on the tolerateFailures flag.
     */
    @FunctionalInterface
    private interface MonitoringSectionLoader {
        void load(MonitoringInputs inputs) throws Exception;
    }

    /**
     * Builds the whole agent page from one shared instant, so every section and the monitoring
     * evaluation agree on what "today" and "the latest completed day" mean. The loaded KPI cards
     * are handed on so evaluation can skip re-reading datasets.
     */
    public AgentPerformanceResponse getPerformance(
        AuthCtx authCtx,
        AbstractMiraInfra infra,
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) throws Exception {
        // One clock read for the whole response. Separate reads around midnight could place
        // sections and statuses on different days.
        Instant responseNow = Instant.now();
        AgentPerformanceResponse response = new AgentPerformanceResponse();
        response.metricsComputationTimezone = settings.metricsComputationTimezone;
        response.metricsWeekStartDay = settings.metricsWeekStartDay;
        response.viewTimezone = viewTimezone.getId();
        response.businessKPIs = loadBusinessKPIs(authCtx, agent, settings, viewTimezone, responseNow);
        response.usageStats = getUsageStats(infra, agent, settings, viewTimezone, responseNow);
        response.operationalMetrics = loadOperationalMetrics(agent, settings, viewTimezone, responseNow);
        // Same three keys as ALL_MONITORING_SECTIONS: the full page evaluates every section.
        var sectionsToEvaluate = Set.of("operational", "usage", "business");
        // This overload does not tolerate section failures, so an exception while loading
        // monitoring data fails the whole page request after the sections have been built.
        var monitoringStatuses =
            evaluateMonitoringStatuses(
                authCtx,
                infra,
                agent,
                settings,
                sectionsToEvaluate,
                responseNow,
                new LoadedBusinessKPIs(viewTimezone, response.businessKPIs)
            );
        // Must run after evaluation because it writes statuses onto the section objects already
        // stored in the response.
        applyMonitoringStatuses(response, monitoringStatuses);
        return response;
    }

    /**
     * Returns the cost history of one agent over a caller-chosen range. The bucket name is
     * validated, both bounds are parsed as ISO instants and the range is checked before the cost
     * service is queried.
     */
    public CostMetricsSection loadCostMetrics(
        AbstractMiraInfra infra,
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        @NonNull String timeBucketValue,
        @NonNull String startInclusive,
        @NonNull String endExclusive
    ) throws Exception {
        // fromDatasetValue returns null for an unknown bucket name, and that case becomes an
        // IllegalArgumentException naming the value.
        var timeBucket = OperationalMetricsTimeBucket.fromDatasetValue(timeBucketValue);
        if (timeBucket == null) {
            throw new IllegalArgumentException("Unsupported MIRA cost metric bucket: " + timeBucketValue);
        }
        var historyStartInclusive = parseCostMetricsInstant(startInclusive, "startInclusive");
        var historyEndExclusive = parseCostMetricsInstant(endExclusive, "endExclusive");
        // Throws when start is not before end, when the range begins more than six months plus two
        // days before its end, or when the estimated bucket count exceeds 750.
        validateCostMetricsRange(historyStartInclusive, historyEndExclusive, viewTimezone, timeBucket);
        var section = new CostMetricsSection();
        section.currency = settings.modelCostCurrency;
        section.viewTimezone = viewTimezone.getId();
        section.metricsWeekStartDay = settings.metricsWeekStartDay;
        section.historyStartInclusive = historyStartInclusive.toString();
        section.historyEndExclusive = historyEndExclusive.toString();
        section.timeBucket = timeBucket.getDatasetValue();
        section.history = miraCostMetricsQueryService
            .listAgentRows(
                infra,
                agent.id,
                timeBucket,
                viewTimezone,
                settings.metricsWeekStartDay,
                settings.modelPricingModels,
                historyStartInclusive,
                historyEndExclusive
            )
            .stream()
            .map(MiraAgentPerformanceService::toCostHistoryPoint)
            .toList();
        // noneMatch is true for an empty list, so a range with no buckets at all also gets the
        // empty reason, as does one whose buckets all report zero interactions.
        if (section.history.stream().noneMatch(point -> point.totalInteractions > 0)) {
            section.emptyReason = "No execution cost data is available for this agent.";
        }
        return section;
    }

    /**
     * Lists ids of models in the range that have usage without a price. The range is checked as if
     * daily buckets were used, so with the six-month rule it allows about 184 days and never
     * approaches the 750-bucket cap.
     */
    public List<String> loadUnpricedCostModelIds(
        AbstractMiraInfra infra,
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        @NonNull String startInclusive,
        @NonNull String endExclusive
    ) throws Exception {
        var rangeStartInclusive = parseCostMetricsInstant(startInclusive, "startInclusive");
        var rangeEndExclusive = parseCostMetricsInstant(endExclusive, "endExclusive");
        validateCostMetricsRange(
            rangeStartInclusive,
            rangeEndExclusive,
            viewTimezone,
            OperationalMetricsTimeBucket.ONE_DAY
        );
        return miraCostMetricsQueryService.listUnpricedModelIds(
            infra,
            agent.id,
            settings.modelPricingModels,
            rangeStartInclusive,
            rangeEndExclusive
        );
    }

    /**
     * Portfolio cost totals for the current and the previous window of equal length. An empty
     * agent list returns headers and an empty reason without querying.
     */
    public PortfolioCostResponse getPortfolioCost(
        List<MiraCostMetricsQueryService.PortfolioCostAgentRef> agentRefs,
        @NonNull MiraSettings settings,
        @NonNull String rangeValue,
        @NonNull ZoneId viewTimezone,
        @NonNull String timeBucketValue,
        @NonNull String endExclusive
    ) throws Exception {
        // Parses the range name and end instant first; an unknown range or a malformed instant
        // throws IllegalArgumentException before any query.
        var window = buildPortfolioCostWindow(rangeValue, viewTimezone, endExclusive);
        var timeBucket = OperationalMetricsTimeBucket.fromDatasetValue(timeBucketValue);
        if (timeBucket == null) {
            throw new IllegalArgumentException("Unsupported MIRA portfolio cost bucket: " + timeBucketValue);
        }
        // Only the current window is validated. The previous window has the same length and is not
        // checked separately.
        validateCostMetricsRange(
            window.currentStartInclusive(),
            window.currentEndExclusive(),
            viewTimezone,
            timeBucket
        );

        var response = new PortfolioCostResponse();
        response.range = window.range().value;
        response.timeBucket = timeBucket.getDatasetValue();
        response.metricsComputationTimezone = settings.metricsComputationTimezone;
        response.viewTimezone = viewTimezone.getId();
        response.metricsWeekStartDay = settings.metricsWeekStartDay;
        response.currentPeriodStartInclusive = window.currentStartInclusive().toString();
        response.currentPeriodEndExclusive = window.currentEndExclusive().toString();
        response.previousPeriodStartInclusive = window.previousStartInclusive().toString();
        // Previous period end equals the current period start, so the two windows neither overlap
        // nor leave a gap.
        response.previousPeriodEndExclusive = window.currentStartInclusive().toString();
        response.currency = settings.modelCostCurrency;
        // Set before the empty check so the response reports zero catalog agents even when it
        // returns early.
        response.catalogAgentCount = agentRefs.size();
        if (agentRefs.isEmpty()) {
            response.emptyReason = "No accessible agent is available in this agent estate.";
            return response;
        }
        var rows = miraCostMetricsQueryService.getPortfolioRows(
            agentRefs,
            window.currentStartInclusive(),
            window.currentEndExclusive(),
            window.previousStartInclusive(),
            window.currentStartInclusive(),
            timeBucket,
            viewTimezone,
            settings.metricsWeekStartDay,
            settings.modelPricingModels
        );
        response.estimatedCost = rows.estimatedCost();
        response.previousEstimatedCost = rows.previousEstimatedCost();
        response.activeAgentCount = rows.activeAgentCount();
        response.previousActiveAgentCount = rows.previousActiveAgentCount();
        // Average per active agent. It stays null when the total is null or no agent was active,
        // instead of dividing by zero.
        response.averageEstimatedCostPerAgent = averageCost(rows.estimatedCost(), rows.activeAgentCount());
        response.previousAverageEstimatedCostPerAgent = averageCost(
            rows.previousEstimatedCost(),
            rows.previousActiveAgentCount()
        );
        response.hasUnpricedModels = rows.hasUnpricedModels();
        response.history = rows
            .history()
            .stream()
            .map(MiraAgentPerformanceService::toPortfolioCostHistory)
            .toList();
        response.platforms = rows
            .platforms()
            .stream()
            .map(MiraAgentPerformanceService::toPortfolioPlatformCost)
            .toList();
        // Totals and history are still filled; the reason only signals that no agent had cost data
        // in the current window.
        if (rows.activeAgentCount() == 0) {
            response.emptyReason = "No model cost data is available for the selected period.";
        }
        return response;
    }

    /**
     * One page of per-agent cost rows. The previous window is passed too, so each row can carry
     * previousEstimatedCost; sorting and paging happen in the query service.
     */
    public PortfolioAgentCostPageResponse getPortfolioAgentCostPage(
        List<MiraCostMetricsQueryService.PortfolioCostAgentRef> agentRefs,
        @NonNull MiraSettings settings,
        @NonNull String rangeValue,
        @NonNull ZoneId viewTimezone,
        @NonNull String endExclusive,
        int page,
        int pageSize,
        MiraPortfolioCostStorageReader.@NonNull PortfolioAgentSort sort,
        boolean descending
    ) throws Exception {
        var window = buildPortfolioCostWindow(rangeValue, viewTimezone, endExclusive);
        var result = miraCostMetricsQueryService.getPortfolioAgentPage(
            agentRefs,
            window.currentStartInclusive(),
            window.currentEndExclusive(),
            window.previousStartInclusive(),
            window.currentStartInclusive(),
            settings.modelPricingModels,
            page,
            pageSize,
            sort,
            descending
        );
        var response = new PortfolioAgentCostPageResponse();
        response.page = page;
        response.pageSize = pageSize;
        response.totalCount = result.totalCount();
        response.rows = result.rows().stream().map(MiraAgentPerformanceService::toPortfolioAgentCost).toList();
        return response;
    }

    /**
     * One page of per-model cost rows. Only the current window is passed, so these rows carry no
     * previous-period figures.
     */
    public PortfolioModelCostPageResponse getPortfolioModelCostPage(
        List<MiraCostMetricsQueryService.PortfolioCostAgentRef> agentRefs,
        @NonNull MiraSettings settings,
        @NonNull String rangeValue,
        @NonNull ZoneId viewTimezone,
        @NonNull String endExclusive,
        int page,
        int pageSize,
        MiraPortfolioCostStorageReader.@NonNull PortfolioModelSort sort,
        boolean descending
    ) throws Exception {
        var window = buildPortfolioCostWindow(rangeValue, viewTimezone, endExclusive);
        var result = miraCostMetricsQueryService.getPortfolioModelPage(
            agentRefs,
            window.currentStartInclusive(),
            window.currentEndExclusive(),
            settings.modelPricingModels,
            page,
            pageSize,
            sort,
            descending
        );
        var response = new PortfolioModelCostPageResponse();
        response.page = page;
        response.pageSize = pageSize;
        response.totalCount = result.totalCount();
        response.rows = result.rows().stream().map(MiraAgentPerformanceService::toPortfolioModelCost).toList();
        return response;
    }

    /**
     * Derives both windows from one end instant. Example with 7DAYS and end E: current start is E
     * minus 7 days and previous start is E minus 14 days; the previous window ends at the current
     * start.
     */
    private static PortfolioCostWindow buildPortfolioCostWindow(
        String rangeValue,
        ZoneId viewTimezone,
        String endExclusive
    ) {
        var range = PortfolioCostRange.fromValue(rangeValue);
        var currentEndExclusive = parseCostMetricsInstant(endExclusive, "endExclusive");
        var currentStartInclusive = range.subtractFrom(currentEndExclusive, viewTimezone);
        return new PortfolioCostWindow(
            range,
            currentStartInclusive,
            currentEndExclusive,
            range.subtractFrom(currentStartInclusive, viewTimezone)
        );
    }

    /**
     * Reloads the operational section and evaluates only the operational status, both from one
     * instant; failures while evaluating are not tolerated.
     */
    public OperationalMetricsRefreshResponse getOperationalMetricsWithMonitoring(
        AbstractMiraInfra infra,
        KnownAgent agent,
        MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) throws Exception {
        var responseNow = Instant.now();
        var response = new OperationalMetricsRefreshResponse();
        response.operationalMetrics = loadOperationalMetrics(agent, settings, viewTimezone, responseNow);
        response.monitoringStatuses =
            evaluateMonitoringStatuses(infra, agent, settings, Set.of("operational"), responseNow);
        // Only the operational status is copied into the section; the other statuses in the
        // returned object stay as evaluateSections produced them.
        response.operationalMetrics.monitoringStatus = response.monitoringStatuses.operationalStatus;
        return response;
    }

    /**
     * Reloads usage and evaluates only the usage status. If the agent has no supported usage
     * metric, usageStats is null and the status is kept only in monitoringStatuses.
     */
    public UsageStatsRefreshResponse getUsageStatsWithMonitoring(
        AbstractMiraInfra infra,
        KnownAgent agent,
        MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) throws Exception {
        var responseNow = Instant.now();
        var response = new UsageStatsRefreshResponse();
        response.usageStats = getUsageStats(infra, agent, settings, viewTimezone, responseNow);
        response.monitoringStatuses =
            evaluateMonitoringStatuses(infra, agent, settings, Set.of("usage"), responseNow);
        if (response.usageStats != null) {
            response.usageStats.monitoringStatus = response.monitoringStatuses.usageStatus;
        }
        return response;
    }

    private static PortfolioCostHistoryPoint toPortfolioCostHistory(
        MiraCostMetricsQueryService.PortfolioCostHistoryRow source
    ) {
        var point = new PortfolioCostHistoryPoint();
        point.bucketStart = source.bucketStart();
        point.estimatedCost = source.estimatedCost();
        return point;
    }

    /**
     * Example: total 120.0 across 4 active agents gives 30.0; a null total or zero agents gives
     * null.
     */
    private static @Nullable Double averageCost(@Nullable Double totalCost, int agentCount) {
        return totalCost != null && agentCount != 0 ? totalCost / agentCount : null;
    }

    private static PortfolioPlatformCost toPortfolioPlatformCost(
        MiraCostMetricsQueryService.PortfolioPlatformCostRow source
    ) {
        var row = new PortfolioPlatformCost();
        // MiraInfraType.valueOf throws IllegalArgumentException when the stored infra type string
        // is not an exact enum constant name.
        row.infraType = MiraInfraType.valueOf(source.infraType());
        row.agentCount = source.agentCount();
        row.estimatedCost = source.estimatedCost();
        row.previousEstimatedCost = source.previousEstimatedCost();
        return row;
    }

    private static PortfolioAgentCost toPortfolioAgentCost(
        MiraCostMetricsQueryService.PortfolioAgentCostRow source
    ) {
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
        MiraCostMetricsQueryService.PortfolioModelCostRow source
    ) {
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
     * Lookback ranges for portfolio cost. Each constant pairs the string the request sends with a
     * length and a unit.
     */
    private enum PortfolioCostRange {
        LAST_24_HOURS("24HOURS", 24, ChronoUnit.HOURS),
        LAST_7_DAYS("7DAYS", 7, ChronoUnit.DAYS),
        LAST_30_DAYS("30DAYS", 30, ChronoUnit.DAYS),
        LAST_6_MONTHS("6MONTHS", 6, ChronoUnit.MONTHS);

        private final String value;
        private final int amount;
        private final ChronoUnit unit;

        PortfolioCostRange(String value, int amount, ChronoUnit unit) {
            this.value = value;
            this.amount = amount;
            this.unit = unit;
        }

        /**
         * Instant.minus does not support MONTHS, so month ranges are subtracted on the zoned
         * date-time, which keeps calendar months in the view timezone. Hours and days are
         * subtracted as fixed durations, so a 7-day window across a daylight-saving change still
         * spans exactly 168 hours.
         */
        private Instant subtractFrom(Instant instant, ZoneId timezone) {
            return unit == ChronoUnit.MONTHS
                ? instant.atZone(timezone).minusMonths(amount).toInstant()
                : instant.minus(amount, unit);
        }

        /**
         * Case-sensitive linear match on the request string; anything else, including null, throws
         * IllegalArgumentException.
         */
        private static PortfolioCostRange fromValue(String value) {
            for (var range : values()) {
                if (range.value.equals(value)) {
                    return range;
                }
            }
            throw new IllegalArgumentException("Unsupported MIRA portfolio cost range: " + value);
        }
    }

    /**
     * Holds only the previous start; callers use currentStartInclusive as the previous end.
     */
    private record PortfolioCostWindow(
        PortfolioCostRange range,
        Instant currentStartInclusive,
        Instant currentEndExclusive,
        Instant previousStartInclusive
    ) {}

    /**
     * Instant.parse needs a full ISO-8601 instant. Any parse failure is rethrown as
     * IllegalArgumentException naming the parameter, so callers see one exception type for bad
     * input.
     */
    private static Instant parseCostMetricsInstant(String value, String parameterName) {
        try {
            return Instant.parse(value);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid MIRA cost metric " + parameterName + ": " + value, e);
        }
    }

    /**
     * Guards cost queries against empty, overly long or overly fine ranges. All three checks throw
     * IllegalArgumentException.
     */
    private static void validateCostMetricsRange(
        Instant startInclusive,
        Instant endExclusive,
        ZoneId viewTimezone,
        OperationalMetricsTimeBucket timeBucket
    ) {
        // Equal bounds are rejected as well as reversed ones, so every accepted range has a
        // positive length.
        if (!startInclusive.isBefore(endExclusive)) {
            throw new IllegalArgumentException("MIRA cost metric startInclusive must be before endExclusive");
        }
        // Six calendar months back from the end, in the view timezone.
        var earliestSupportedStart = endExclusive
            .atZone(viewTimezone)
            .minusMonths(COST_HISTORY_MONTH_COUNT)
            .toInstant();
        // Two days of slack on top of six months. Example: with end E, a start at E minus 6 months
        // minus 1 day passes, while one at E minus 6 months minus 3 days is rejected.
        if (startInclusive.isBefore(earliestSupportedStart.minus(2, ChronoUnit.DAYS))) {
            throw new IllegalArgumentException("MIRA cost metric range cannot exceed 6 months");
        }
        // Counts full units between the bounds and adds 2 for partial buckets at both edges.
        // Example: 180 days with weekly buckets gives 180 / 7 = 25, plus 2 = 27; with hourly
        // buckets it gives 4320 + 2 and fails.
        long approximateBucketCount = switch (timeBucket) {
            case ONE_HOUR -> ChronoUnit.HOURS.between(startInclusive, endExclusive) + 2;
            case ONE_DAY -> ChronoUnit.DAYS.between(startInclusive, endExclusive) + 2;
            case ONE_WEEK -> ChronoUnit.DAYS.between(startInclusive, endExclusive) / 7 + 2;
            case ONE_MONTH -> ChronoUnit.MONTHS.between(
                startInclusive.atZone(viewTimezone),
                endExclusive.atZone(viewTimezone)
            ) + 2;
        };
        if (approximateBucketCount > MAX_COST_HISTORY_BUCKET_COUNT) {
            throw new IllegalArgumentException("MIRA cost metric range contains too many buckets");
        }
    }

    /**
     * Copies one cost row into the UI point, converting its nested model and platform rows with
     * the helpers below.
     */
    private static CostHistoryPoint toCostHistoryPoint(MiraCostMetricsQueryService.CostMetricRow metricRow) {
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
        point.models = metricRow
            .models()
            .stream()
            .map(MiraAgentPerformanceService::toModelCostPoint)
            .toList();
        point.platformUsages = metricRow
            .platformUsages()
            .stream()
            .map(MiraAgentPerformanceService::toPlatformCostPoint)
            .toList();
        return point;
    }

    private static PlatformCostPoint toPlatformCostPoint(MiraCostMetricsQueryService.PlatformCostRow platformRow) {
        var point = new PlatformCostPoint();
        point.usageType = platformRow.usageType();
        point.unit = platformRow.unit();
        point.quantity = platformRow.quantity();
        point.estimatedCost = platformRow.estimatedCost();
        point.interactions = platformRow.interactions();
        return point;
    }

    private static ModelCostPoint toModelCostPoint(MiraCostMetricsQueryService.ModelCostRow modelRow) {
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

    /**
     * Reloads KPI cards and evaluates only the business status. The cards are passed to evaluation
     * so datasets are not read a second time when the timezones match.
     */
    public BusinessKPIsRefreshResponse getBusinessKPIsWithMonitoring(
        AuthCtx authCtx,
        AbstractMiraInfra infra,
        KnownAgent agent,
        MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) throws Exception {
        var responseNow = Instant.now();
        var response = new BusinessKPIsRefreshResponse();
        response.businessKPIs = loadBusinessKPIs(authCtx, agent, settings, viewTimezone, responseNow);
        response.monitoringStatuses =
            evaluateMonitoringStatuses(
                authCtx,
                infra,
                agent,
                settings,
                Set.of("business"),
                responseNow,
                new LoadedBusinessKPIs(viewTimezone, response.businessKPIs)
            );
        // Replaces each card's threshold status with its monitoring status; the cards are already
        // in the response list, so the change is visible to the caller.
        applyBusinessMonitoringStatuses(response.businessKPIs, response.monitoringStatuses);
        return response;
    }

    /**
     * Evaluates all sections for the current day from the clock instant given. Section failures
     * are logged and leave that section's metrics out instead of failing the snapshot.
     */
    public MiraAgentMonitoringSnapshot evaluateMonitoringSnapshot(
        @Nullable AuthCtx authCtx,
        MiraAgentMonitoringEvaluationContext context,
        Instant evaluationStartedAt
    ) throws Exception {
        return evaluateMonitoring(
            authCtx,
            context.infrastructure(),
            context.agent(),
            context.settings(),
            ALL_MONITORING_SECTIONS,
            evaluationStartedAt,
            null,
            true,
            null,
            null
        );
    }

    /**
     * Evaluates only the given metric ids as of the end of completedDay. The sections come from
     * the id prefixes, and failing sections are tolerated.
     */
    public MiraAgentMonitoringSnapshot evaluateMonitoringSnapshot(
        @Nullable AuthCtx authCtx,
        AbstractMiraInfra infra,
        KnownAgent agent,
        MiraSettings settings,
        Set<String> metricIdsToEvaluate,
        Instant evaluationStartedAt,
        LocalDate completedDay
    ) throws Exception {
        return evaluateMonitoring(
            authCtx,
            infra,
            agent,
            settings,
            monitoringSections(metricIdsToEvaluate),
            evaluationStartedAt,
            null,
            true,
            completedDay,
            metricIdsToEvaluate
        );
    }

    /**
     * Maps metric ids to sections by prefix, keeping first-seen order. Example:
     * {"operational.uptime_pct", "business.nps"} gives {"operational", "business"}; an id with no
     * known prefix adds nothing.
     */
    private Set<String> monitoringSections(Set<String> metricIds) {
        var sections = new LinkedHashSet<String>();
        for (var metricId : metricIds) {
            if (metricId.startsWith("operational.")) {
                sections.add("operational");
            } else if (metricId.startsWith("usage.")) {
                sections.add("usage");
            } else if (metricId.startsWith("business.")) {
                sections.add("business");
            }
        }
        return sections;
    }

    /**
     * Overload without auth and without preloaded KPI cards; failures propagate, and only the
     * statuses are returned.
     */
    private MiraAgentMonitoringStatusService.MonitoringStatuses evaluateMonitoringStatuses(
        AbstractMiraInfra infra,
        KnownAgent agent,
        MiraSettings settings,
        Set<String> sectionsToEvaluate,
        Instant now
    ) throws Exception {
        return evaluateMonitoring(
                null,
                infra,
                agent,
                settings,
                sectionsToEvaluate,
                now,
                null,
                false,
                null,
                null
            )
            .statuses();
    }

    /**
     * Overload for page requests: failures propagate and no completed day is forced, so the
     * current day comes from now.
     */
    private MiraAgentMonitoringStatusService.MonitoringStatuses evaluateMonitoringStatuses(
        @Nullable AuthCtx authCtx,
        AbstractMiraInfra infra,
        KnownAgent agent,
        MiraSettings settings,
        Set<String> sectionsToEvaluate,
        Instant now,
        @Nullable LoadedBusinessKPIs loadedBusinessKPIs
    ) throws Exception {
        return evaluateMonitoring(
                authCtx,
                infra,
                agent,
                settings,
                sectionsToEvaluate,
                now,
                loadedBusinessKPIs,
                false,
                null,
                null
            )
            .statuses();
    }

    /**
     * Loads each requested section into its own MonitoringInputs, merges the ones that succeed,
     * and evaluates all collected values together. A non-null completedDay pins the evaluation to
     * that single day; a non-null metricIdsToEvaluate limits which metrics are read.
     */
    private MiraAgentMonitoringSnapshot evaluateMonitoring(
        @Nullable AuthCtx authCtx,
        AbstractMiraInfra infra,
        KnownAgent agent,
        MiraSettings settings,
        Set<String> sectionsToEvaluate,
        Instant now,
        @Nullable LoadedBusinessKPIs loadedBusinessKPIs,
        boolean tolerateSectionFailures,
        @Nullable LocalDate completedDay,
        @Nullable Set<String> metricIdsToEvaluate
    ) throws Exception {
        // ZoneId.of throws if the configured timezone id is invalid, before any section loads.
        var monitoringTimezone = ZoneId.of(settings.metricsComputationTimezone);
        // With a completed day D the current day becomes D + 1, so the "latest completed day"
        // logic below selects D. Without one, today in the monitoring timezone is used.
        var currentDay =
            completedDay == null
                ? now.atZone(monitoringTimezone).toLocalDate()
                : completedDay.plusDays(1);
        // Every section reads data only up to the start of the current day, so values from a
        // partial day never reach monitoring.
        var currentDayStart = currentDay.atStartOfDay(monitoringTimezone).toInstant();
        var inputs = new MonitoringInputs();
        if (sectionsToEvaluate.contains("operational")) {
            loadMonitoringSection("operational", tolerateSectionFailures, inputs, agent, sectionInputs -> {
                // In completed-day mode only day D is read, from its start to currentDayStart;
                // otherwise the operational read reaches six months back.
                Instant historyStart =
                    completedDay == null
                        ? getOperationalDailyHistoryStart(currentDay, monitoringTimezone)
                        : completedDay.atStartOfDay(monitoringTimezone).toInstant();
                if (
                    metricIdsToEvaluate == null ||
                    metricIdsToEvaluate.contains("operational.uptime_pct")
                ) {
                    // In the live case uptime also reaches six months back (the business KPI
                    // history start), so an agent whose last uptime day is old still gets a value.
                    Instant uptimeHistoryStart =
                        completedDay == null
                            ? getBusinessKPIHistoryStart(currentDay, monitoringTimezone)
                            : historyStart;
                    addMonitoringValue(
                        sectionInputs,
                        "operational.uptime_pct",
                        loadLatestCompletedDayUptimePct(
                            agent,
                            uptimeHistoryStart,
                            currentDayStart,
                            monitoringTimezone
                        ),
                        "operational"
                    );
                }
                // Operational rows are skipped when the only requested operational metric is
                // uptime, which avoids a second query.
                boolean operationalRowsNeeded =
                    metricIdsToEvaluate == null ||
                    metricIdsToEvaluate
                        .stream()
                        .anyMatch(
                            metricId ->
                                metricId.startsWith("operational.") &&
                                !metricId.equals("operational.uptime_pct")
                        );
                if (operationalRowsNeeded) {
                    var rows = loadOperationalMonitoringRows(
                        agent,
                        historyStart,
                        currentDayStart,
                        settings,
                        monitoringTimezone
                    );
                    addOperationalMonitoringValues(
                        sectionInputs,
                        rows,
                        currentDay,
                        monitoringTimezone,
                        now
                    );
                }
            });
        }
        if (sectionsToEvaluate.contains("usage")) {
            loadMonitoringSection("usage", tolerateSectionFailures, inputs, agent, sectionInputs -> {
                // Agents with no supported usage metric produce no usage values at all, so their
                // usage metrics are absent from the evaluated maps.
                var capabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
                if (!capabilities.anySupported()) {
                    return;
                }
                var usage = new UsageStatsSection();
                // Completed-day mode reads only that day; live mode reads six months of buckets.
                Instant historyStart =
                    completedDay == null
                        ? getUsageHistoryStart(currentDay, monitoringTimezone)
                        : completedDay.atStartOfDay(monitoringTimezone).toInstant();
                usage.dailyUsageHistory = toUsageHistory(
                    readUsageMetricRows(
                        agent,
                        UsageMetricsBucket.DAY,
                        historyStart,
                        currentDayStart,
                        capabilities,
                        monitoringTimezone
                    )
                );
                // Weekly and monthly buckets are read only in live mode; completed-day evaluation
                // reports daily usage metrics only.
                if (completedDay == null) {
                    usage.weeklyUsageHistory = toUsageHistory(
                        readUsageMetricRows(
                            agent,
                            UsageMetricsBucket.WEEK,
                            historyStart,
                            currentDayStart,
                            capabilities,
                            monitoringTimezone
                        )
                    );
                    usage.monthlyUsageHistory = toUsageHistory(
                        readUsageMetricRows(
                            agent,
                            UsageMetricsBucket.MONTH,
                            historyStart,
                            currentDayStart,
                            capabilities,
                            monitoringTimezone
                        )
                    );
                    addUsageMonitoringValues(
                        sectionInputs,
                        usage,
                        currentDay,
                        monitoringTimezone,
                        now
                    );
                } else {
                    addDailyUsageMonitoringValues(sectionInputs, usage, currentDay, monitoringTimezone, now);
                }
            });
        }
        if (sectionsToEvaluate.contains("business")) {
            loadMonitoringSection("business", tolerateSectionFailures, inputs, agent, sectionInputs -> {
                List<BusinessKPICard> businessKPIs;
                // Preloaded cards are reused only when they were computed in the monitoring
                // timezone, because each card's completed day and bucket date depend on the zone
                // it was built in.
                if (
                    loadedBusinessKPIs != null && monitoringTimezone.equals(loadedBusinessKPIs.timezone())
                ) {
                    businessKPIs = loadedBusinessKPIs.cards();
                } else {
                    Instant historyStart =
                        completedDay == null
                            ? getBusinessKPIHistoryStart(currentDay, monitoringTimezone)
                            : completedDay.atStartOfDay(monitoringTimezone).toInstant();
                    // Cards loaded here get no hourly start (null), so every value in the range
                    // feeds the hourly map as well; only the latest completed day is used below.
                    businessKPIs = loadBusinessKPIs(
                        authCtx,
                        agent,
                        settings,
                        monitoringTimezone,
                        historyStart,
                        currentDayStart,
                        null,
                        currentDay,
                        metricIdsToEvaluate
                    );
                }
                for (BusinessKPICard card : businessKPIs) {
                    String metricId = "business." + card.id;
                    // In completed-day mode, cards whose metric id was not requested are skipped.
                    if (metricIdsToEvaluate != null && !metricIdsToEvaluate.contains(metricId)) {
                        continue;
                    }
                    var value = getBusinessKPIMonitoringValue(metricId, card, monitoringTimezone, now);
                    addMonitoringValue(sectionInputs, metricId, value, "business");
                }
            });
        }
        // Evaluation gets only the value, bucket date and section maps; the per-bucket
        // observations go to the snapshot for the caller.
        var statuses = miraAgentMonitoringStatusService.evaluateSections(
            settings,
            infra,
            agent,
            inputs.values,
            inputs.bucketDates,
            inputs.metricSections
        );
        return new MiraAgentMonitoringSnapshot(statuses, inputs.timeBucketedObservations);
    }

    /**
     * Runs one section loader. Interrupts always propagate, even when failures are tolerated, and
     * partial values from a failed section are discarded.
     */
    private void loadMonitoringSection(
        String section,
        boolean tolerateFailures,
        MonitoringInputs inputs,
        KnownAgent agent,
        MonitoringSectionLoader loader
    ) throws Exception {
        MonitoringInputs sectionInputs = new MonitoringInputs();
        try {
            loader.load(sectionInputs);
            // Catches an interrupt flag set by code that swallowed the InterruptedException
            // itself, such as loadOperationalMetricRows. The exception thrown here goes to the
            // first catch and is rethrown, so it is never treated as a tolerated failure.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // Non-tolerant callers get the original exception; tolerant callers get a warning and
            // the section contributes nothing.
            if (!tolerateFailures) {
                throw e;
            }
            logger.warnV(
                e,
                "Failed to evaluate DAM %s monitoring status for %s/%s",
                section,
                agent.infrastructureName,
                agent.id
            );
            return;
        }
        // Merge happens only after the loader finished, so the shared inputs never hold half of a
        // section.
        inputs.addAll(sectionInputs);
    }

    /**
     * Copies the evaluated statuses into every section of the full response; usage gets its status
     * only when the section exists.
     */
    private void applyMonitoringStatuses(
        AgentPerformanceResponse response,
        MiraAgentMonitoringStatusService.MonitoringStatuses monitoringStatuses
    ) {
        response.monitoringStatuses = monitoringStatuses;
        response.operationalMetrics.monitoringStatus = response.monitoringStatuses.operationalStatus;
        if (response.usageStats != null) {
            response.usageStats.monitoringStatus = response.monitoringStatuses.usageStatus;
        }
        applyBusinessMonitoringStatuses(response.businessKPIs, response.monitoringStatuses);
    }

    /**
     * Looks each card up as "business." + id and needs an entry for every card, because the status
     * name is read from the result with no null check.
     */
    private void applyBusinessMonitoringStatuses(
        List<BusinessKPICard> businessKPIs,
        MiraAgentMonitoringStatusService.MonitoringStatuses monitoringStatuses
    ) {
        for (BusinessKPICard card : businessKPIs) {
            card.monitoringStatus = monitoringStatuses.metrics.get("business." + card.id);
            card.status = card.monitoringStatus.status.name();
        }
    }

    /**
     * Wraps one daily value. It attaches a time-bucketed observation only when the window is
     * exactly one calendar day in the monitoring timezone and was computed at or after the day
     * ended; otherwise the value carries only its bucket date.
     */
    private MonitoringMetricValue dailyMonitoringValue(
        String metricId,
        double value,
        @Nullable Instant computedAt,
        @Nullable Instant latestContributingSourceTimestamp,
        Instant windowStartInclusive,
        @Nullable Instant windowEndExclusive,
        ZoneId monitoringTimezone,
        @Nullable Long sampleCount
    ) {
        // The bucket date is the local day in which the window starts, as yyyy-MM-dd.
        var windowDay = windowStartInclusive.atZone(monitoringTimezone).toLocalDate().toString();
        var statusValue = new MonitoringMetricValue(value, windowDay, null);
        // NaN or infinite values, or a missing compute time or window end, give a plain value
        // without an observation.
        if (!Double.isFinite(value) || computedAt == null || windowEndExclusive == null) {
            return statusValue;
        }
        // Example: a window from the start of day D to the start of D + 1, computed at or after
        // the start of D + 1, is complete. The same window computed earlier, or one starting
        // mid-day, is not.
        boolean isCompletedDay =
            windowStartInclusive.equals(
                LocalDate.parse(windowDay).atStartOfDay(monitoringTimezone).toInstant()
            ) &&
            windowEndExclusive.equals(
                LocalDate.parse(windowDay).plusDays(1).atStartOfDay(monitoringTimezone).toInstant()
            ) &&
            !computedAt.isBefore(windowEndExclusive);
        if (!isCompletedDay) {
            return statusValue;
        }
        var observation = new TimeBucketedMonitoringObservation(
            metricId,
            TimeBucketGranularity.DAY,
            value,
            computedAt,
            latestContributingSourceTimestamp,
            windowStartInclusive,
            windowEndExclusive,
            monitoringTimezone,
            sampleCount
        );
        return new MonitoringMetricValue(observation.value(), windowDay, observation);
    }

    /**
     * Builds the business monitoring value from the card's latest completed day. It passes the
     * whole local day as the window and uses the evaluation time as the compute time.
     */
    private MonitoringMetricValue getBusinessKPIMonitoringValue(
        String metricId,
        BusinessKPICard card,
        ZoneId monitoringTimezone,
        Instant computedAt
    ) {
        var statusValue =
            new MonitoringMetricValue(
                card.latestCompletedDayValue,
                card.latestCompletedDayBucketDate,
                null
            );
        // A card with no value before the current day gives a value with nulls, so the metric is
        // present but has no status input.
        if (card.latestCompletedDayValue == null || card.latestCompletedDayBucketDate == null) {
            return statusValue;
        }
        var bucketDate = LocalDate.parse(card.latestCompletedDayBucketDate);
        var windowStartInclusive = bucketDate.atStartOfDay(monitoringTimezone).toInstant();
        var windowEndExclusive = bucketDate.plusDays(1).atStartOfDay(monitoringTimezone).toInstant();
        return dailyMonitoringValue(
            metricId,
            card.latestCompletedDayValue,
            computedAt,
            card.latestCompletedDaySourceTimestamp,
            windowStartInclusive,
            windowEndExclusive,
            monitoringTimezone,
            null
        );
    }

    /**
     * Stores one metric's value, bucket date and section. When an observation exists, its value
     * and window-start date take precedence over the plain fields.
     */
    private void addMonitoringValue(
        MonitoringInputs inputs,
        String id,
        MonitoringMetricValue value,
        String section
    ) {
        var observation = value.timeBucketedObservation;
        Double statusValue = value.value;
        String bucketDate = value.bucketDate;
        if (observation != null) {
            statusValue = observation.value();
            bucketDate = observation
                .windowStartInclusive()
                .atZone(observation.monitoringTimezone())
                .toLocalDate()
                .toString();
        }
        inputs.values.put(id, statusValue);
        inputs.bucketDates.put(id, bucketDate);
        inputs.metricSections.put(id, section);
        if (observation != null) {
            // Observations are keyed by the observation's own metric id, which matches id for
            // every caller in this class.
            inputs.timeBucketedObservations.put(observation.metricId(), observation);
        }
    }

    /**
     * Adds the thirteen operational metrics from daily rows. Interaction and token metrics use the
     * refresh time as compute time; platform metrics use the stored platformComputedAt, so a
     * platform day computed before the day ended yields no observation.
     */
    private void addOperationalMonitoringValues(
        MonitoringInputs inputs,
        List<OperationalMonitoringRow> rows,
        LocalDate currentDay,
        ZoneId monitoringTimezone,
        Instant computedAt
    ) {
        // The evaluation time stands in for the compute time of metrics that are recomputed on
        // read.
        OperationalMonitoringRowInstantGetter refreshComputedAt = ignored -> computedAt;
        OperationalMonitoringRowInstantGetter storedPlatformComputedAt = row ->
            row.platformComputedAt();
        addOperationalMonitoringValue(
            inputs,
            "operational.interaction.queries",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::interactionQueriesCount,
            refreshComputedAt
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.interaction.errors",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::interactionErrorsCount,
            refreshComputedAt
        );
        // Error-rate metrics pass the query count as sample count, so the observation records how
        // many queries the percentage is based on.
        addOperationalMonitoringValue(
            inputs,
            "operational.interaction.error_rate_pct",
            rows,
            currentDay,
            monitoringTimezone,
            row -> computeErrorRatePct(row.interactionQueriesCount(), row.interactionErrorsCount()),
            refreshComputedAt,
            OperationalMonitoringRow::interactionQueriesCount
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.interaction.avg_latency_ms",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::interactionAvgLatencyMs,
            refreshComputedAt
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.interaction.p95_latency_ms",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::interactionP95LatencyMs,
            refreshComputedAt
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.platform.queries",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::platformQueriesCount,
            storedPlatformComputedAt
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.platform.errors",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::platformErrorsCount,
            storedPlatformComputedAt
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.platform.error_rate_pct",
            rows,
            currentDay,
            monitoringTimezone,
            row -> computeErrorRatePct(row.platformQueriesCount(), row.platformErrorsCount()),
            storedPlatformComputedAt,
            OperationalMonitoringRow::platformQueriesCount
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.platform.avg_latency_ms",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::platformAvgLatencyMs,
            storedPlatformComputedAt
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.platform.p95_latency_ms",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::platformP95LatencyMs,
            storedPlatformComputedAt
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.input_tokens",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::inputTokens,
            refreshComputedAt
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.output_tokens",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::outputTokens,
            refreshComputedAt
        );
        addOperationalMonitoringValue(
            inputs,
            "operational.total_tokens",
            rows,
            currentDay,
            monitoringTimezone,
            OperationalMonitoringRow::totalTokens,
            refreshComputedAt
        );
    }

    /**
     * Overload without a sample count; the observation then records null samples.
     */
    private void addOperationalMonitoringValue(
        MonitoringInputs inputs,
        String metricId,
        List<OperationalMonitoringRow> rows,
        LocalDate currentDay,
        ZoneId monitoringTimezone,
        Function<OperationalMonitoringRow, Number> getValue,
        OperationalMonitoringRowInstantGetter getComputedAt
    ) {
        addOperationalMonitoringValue(
            inputs,
            metricId,
            rows,
            currentDay,
            monitoringTimezone,
            getValue,
            getComputedAt,
            null
        );
    }

    private void addOperationalMonitoringValue(
        MonitoringInputs inputs,
        String metricId,
        List<OperationalMonitoringRow> rows,
        LocalDate currentDay,
        ZoneId monitoringTimezone,
        Function<OperationalMonitoringRow, Number> getValue,
        OperationalMonitoringRowInstantGetter getComputedAt,
        @Nullable OperationalMonitoringRowLongGetter getSampleCount
    ) {
        // Picks the newest completed-day value for the metric and stores it under the operational
        // section.
        var value = getLatestCompletedOperationalMetricValue(
            metricId,
            rows,
            currentDay,
            monitoringTimezone,
            getValue,
            getComputedAt,
            getSampleCount
        );
        addMonitoringValue(inputs, metricId, value, "operational");
    }

    /**
     * Scans all rows, needing no order, and keeps the row with the latest local day before
     * currentDay whose value is non-null. Example: rows for D-2 = 5, D-1 = null and D = 7, with
     * current day D, give D-2's value 5.
     */
    private MonitoringMetricValue getLatestCompletedOperationalMetricValue(
        String metricId,
        List<OperationalMonitoringRow> rows,
        LocalDate currentDay,
        ZoneId monitoringTimezone,
        Function<OperationalMonitoringRow, Number> getValue,
        OperationalMonitoringRowInstantGetter getComputedAt,
        @Nullable OperationalMonitoringRowLongGetter getSampleCount
    ) {
        var latest = MonitoringMetricValue.EMPTY;
        LocalDate latestDay = null;
        for (var row : rows) {
            var day = row.windowStartInclusive().atZone(monitoringTimezone).toLocalDate();
            // Rows from the current day or later are ignored, as are rows whose metric is null.
            var value = day.isBefore(currentDay) ? getValue.apply(row) : null;
            if (value != null && (latestDay == null || day.isAfter(latestDay))) {
                latest = dailyMonitoringValue(
                    metricId,
                    value.doubleValue(),
                    getComputedAt.get(row),
                    null,
                    row.windowStartInclusive(),
                    row.windowEndExclusive(),
                    monitoringTimezone,
                    getSampleCount == null ? null : getSampleCount.get(row)
                );
                latestDay = day;
            }
        }
        return latest;
    }

    /**
     * Live-mode usage values: daily metrics plus weekly and monthly active users and
     * conversations.
     */
    private void addUsageMonitoringValues(
        MonitoringInputs inputs,
        UsageStatsSection usage,
        LocalDate currentDay,
        ZoneId monitoringTimezone,
        Instant computedAt
    ) {
        addDailyUsageMonitoringValues(inputs, usage, currentDay, monitoringTimezone, computedAt);
        addUsageMonitoringValue(
            inputs,
            "usage.weekly.active_users",
            UsageMetricsBucket.WEEK,
            usage.weeklyUsageHistory,
            currentDay,
            monitoringTimezone,
            computedAt,
            point -> point.activeUsers
        );
        addUsageMonitoringValue(
            inputs,
            "usage.weekly.conversations",
            UsageMetricsBucket.WEEK,
            usage.weeklyUsageHistory,
            currentDay,
            monitoringTimezone,
            computedAt,
            point -> point.conversations
        );
        addUsageMonitoringValue(
            inputs,
            "usage.monthly.active_users",
            UsageMetricsBucket.MONTH,
            usage.monthlyUsageHistory,
            currentDay,
            monitoringTimezone,
            computedAt,
            point -> point.activeUsers
        );
        addUsageMonitoringValue(
            inputs,
            "usage.monthly.conversations",
            UsageMetricsBucket.MONTH,
            usage.monthlyUsageHistory,
            currentDay,
            monitoringTimezone,
            computedAt,
            point -> point.conversations
        );
    }

    /**
     * Daily active users and daily conversations only; this is all that completed-day evaluation
     * adds.
     */
    private void addDailyUsageMonitoringValues(
        MonitoringInputs inputs,
        UsageStatsSection usage,
        LocalDate currentDay,
        ZoneId monitoringTimezone,
        Instant computedAt
    ) {
        addUsageMonitoringValue(
            inputs,
            "usage.daily.active_users",
            UsageMetricsBucket.DAY,
            usage.dailyUsageHistory,
            currentDay,
            monitoringTimezone,
            computedAt,
            point -> point.activeUsers
        );
        addUsageMonitoringValue(
            inputs,
            "usage.daily.conversations",
            UsageMetricsBucket.DAY,
            usage.dailyUsageHistory,
            currentDay,
            monitoringTimezone,
            computedAt,
            point -> point.conversations
        );
    }

    /**
     * Picks the newest bucket whose start falls on a day before currentDay and whose value is
     * non-null. Only DAY buckets can produce an observation; week and month buckets get a plain
     * value dated by their start, even if that bucket has not yet ended.
     */
    private void addUsageMonitoringValue(
        MonitoringInputs inputs,
        String metricId,
        UsageMetricsBucket bucket,
        List<UsageHistoryPoint> points,
        LocalDate currentDay,
        ZoneId monitoringTimezone,
        Instant computedAt,
        Function<UsageHistoryPoint, Number> getValue
    ) {
        MonitoringMetricValue value = MonitoringMetricValue.EMPTY;
        Instant latestTimestamp = null;
        // A null history counts as empty, which still stores the metric with an empty value.
        for (var point : points == null ? List.<UsageHistoryPoint>of() : points) {
            // Bucket starts that cannot be parsed are skipped.
            var timestamp = parseTimestamp(point.bucketStart);
            var pointValue =
                timestamp != null &&
                timestamp.instant().atZone(monitoringTimezone).toLocalDate().isBefore(currentDay)
                    ? getValue.apply(point)
                    : null;
            if (
                pointValue != null &&
                (latestTimestamp == null || timestamp.instant().isAfter(latestTimestamp))
            ) {
                latestTimestamp = timestamp.instant();
                var bucketDate = timestamp.instant().atZone(monitoringTimezone).toLocalDate();
                value =
                    bucket == UsageMetricsBucket.DAY
                        ? dailyMonitoringValue(
                              metricId,
                              pointValue.doubleValue(),
                              computedAt,
                              null,
                              timestamp.instant(),
                              bucketDate.plusDays(1).atStartOfDay(monitoringTimezone).toInstant(),
                              monitoringTimezone,
                              null
                          )
                        : new MonitoringMetricValue(
                              pointValue.doubleValue(),
                              bucketDate.toString(),
                              null
                          );
            }
        }
        addMonitoringValue(inputs, metricId, value, "usage");
    }

    /**
     * Returns the usage section, or null when the infrastructure supports no usage metric for this
     * agent.
     */
    public @Nullable UsageStatsSection getUsageStats(
        AbstractMiraInfra infra,
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) {
        return getUsageStats(infra, agent, settings, viewTimezone, Instant.now());
    }

    private @Nullable UsageStatsSection getUsageStats(
        AbstractMiraInfra infra,
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        Instant now
    ) {
        var usageMetricCapabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
        return usageMetricCapabilities.anySupported()
            ? loadUsageStats(agent, usageMetricCapabilities, settings, viewTimezone, now)
            : null;
    }

    /**
     * Builds one 30-day chart per agent, keyed "infra::agent" with trimmed parts. Repeated agents
     * are loaded once and the first wins; a null list gives an empty map.
     */
    public Map<String, OperationalQueryCountsResponse> getOperationalCharts(
        List<KnownAgent> agents,
        @NonNull MiraSettings settings
    ) {
        Map<String, OperationalQueryCountsResponse> responsesByAgentKey = new LinkedHashMap<>();
        for (var agent : agents == null ? List.<KnownAgent>of() : agents) {
            var agentKey = normalizeIdentifier(agent.infrastructureName) + "::" + normalizeIdentifier(agent.id);
            if (responsesByAgentKey.containsKey(agentKey)) {
                continue;
            }
            responsesByAgentKey.put(agentKey, loadOperationalChart(agent, settings));
        }
        return responsesByAgentKey;
    }

    /**
     * Sums query counts per agent over today and the 29 days before it in the metrics timezone.
     * Null agents are dropped, and an empty or null list returns an empty response without a
     * query.
     */
    public OperationalQueryTotalsResponse getOperationalQueryTotals(
        List<KnownAgent> agents,
        @NonNull MiraSettings settings
    ) throws Exception {
        var response = new OperationalQueryTotalsResponse();
        if (agents == null || agents.isEmpty()) {
            return response;
        }
        var platformMetricsZone = ZoneId.of(settings.metricsComputationTimezone);
        var endDate = LocalDate.now(platformMetricsZone);
        // Example: if today is day T, the window runs from the start of T-29 to the start of T+1,
        // so today's partial data is included.
        var startDate = endDate.minusDays(OPERATIONAL_CHART_DAY_COUNT - 1L);
        response.totalQueryCountByKey.putAll(
            miraOperationalMetricsQueryService.getOperationalQueryTotals(
                agents
                    .stream()
                    .filter(agent -> agent != null)
                    .map(agent ->
                        new MiraOperationalMetricsQueryService.OperationalQueryTotalAgentRef(
                            agent.infrastructureName,
                            agent.id
                        )
                    )
                    .toList(),
                startDate.atStartOfDay().atZone(platformMetricsZone).toInstant(),
                endDate.plusDays(1).atStartOfDay().atZone(platformMetricsZone).toInstant(),
                settings.metricsComputationTimezone,
                settings.metricsWeekStartDay
            )
        );
        return response;
    }

    /**
     * Builds the dashboard for the given readable agents. Example: with today T, the current
     * period is T-30 through T-1, the previous period is T-60 through T-31, and the top-agent
     * lists use the same current window.
     */
    public HomeDashboardResponse getHomeDashboard(
        List<MiraAgentSummary> readableAgents,
        @NonNull MiraSettings settings
    ) {
        var response = new HomeDashboardResponse();
        // A copy, so later changes to the caller's list do not alter the response.
        response.agents = new ArrayList<>(readableAgents);
        // Agents with a blank infrastructure or id are left out of the metrics query but stay in
        // response.agents. A repeated key keeps the last agent.
        Map<String, MiraAgentSummary> agentsByKey = new LinkedHashMap<>();
        for (var agent : response.agents) {
            if (
                agent != null &&
                !StringUtils.isBlank(agent.infrastructureName) &&
                !StringUtils.isBlank(agent.id)
            ) {
                agentsByKey.put(getAgentKey(agent.infrastructureName, agent.id), agent);
            }
        }
        var platformMetricsZone = ZoneId.of(settings.metricsComputationTimezone);
        var lastCompleteDay = LocalDate.now(platformMetricsZone).minusDays(1);
        // Minus (30 - 1) days, so the window holds 30 calendar days counting the last complete
        // day.
        var dashboardStartDay = lastCompleteDay.minusDays(HOME_DASHBOARD_OPERATIONAL_DAY_COUNT - 1L);
        var dashboardRowsStartInclusive = dashboardStartDay
            .atStartOfDay()
            .atZone(platformMetricsZone)
            .toInstant();
        var dashboardRowsEndExclusive = lastCompleteDay
            .plusDays(1)
            .atStartOfDay()
            .atZone(platformMetricsZone)
            .toInstant();
        var previousDashboardRowsStartInclusive = dashboardStartDay
            .minusDays(HOME_DASHBOARD_OPERATIONAL_DAY_COUNT)
            .atStartOfDay()
            .atZone(platformMetricsZone)
            .toInstant();
        var topAgentsStartDay = lastCompleteDay.minusDays(HOME_DASHBOARD_TOP_AGENTS_DAY_COUNT - 1L);
        var topAgentsStartInclusive = topAgentsStartDay
            .atStartOfDay()
            .atZone(platformMetricsZone)
            .toInstant();
        var previousTopAgentsStartInclusive = topAgentsStartDay
            .minusDays(HOME_DASHBOARD_TOP_AGENTS_DAY_COUNT)
            .atStartOfDay()
            .atZone(platformMetricsZone)
            .toInstant();
        // Daily and top-agent windows are passed separately, although both span the same days
        // here.
        var metricRows = loadHomeDashboardMetricRows(
            agentsByKey.values(),
            dashboardRowsStartInclusive,
            dashboardRowsEndExclusive,
            previousDashboardRowsStartInclusive,
            dashboardRowsStartInclusive,
            topAgentsStartInclusive,
            dashboardRowsEndExclusive,
            previousTopAgentsStartInclusive,
            topAgentsStartInclusive,
            settings
        );
        response.lastCompleteDay = lastCompleteDay.toString();
        response.metricsComputationTimezone = platformMetricsZone.getId();
        response.currentPeriodStartInclusive = dashboardRowsStartInclusive.toString();
        response.currentPeriodEndExclusive = dashboardRowsEndExclusive.toString();
        response.previousPeriodStartInclusive = previousDashboardRowsStartInclusive.toString();
        response.previousPeriodEndExclusive = dashboardRowsStartInclusive.toString();
        fillHomeDashboardDailyMetrics(response, metricRows.dailyRows(), lastCompleteDay, platformMetricsZone);
        // Previous totals cover the 30 days ending the day before the current period starts,
        // converted back to local dates.
        var previousTotals = getHomeDashboardMetricTotals(
            metricRows.previousDailyRows(),
            previousDashboardRowsStartInclusive.atZone(platformMetricsZone).toLocalDate(),
            dashboardRowsStartInclusive.atZone(platformMetricsZone).toLocalDate().minusDays(1),
            platformMetricsZone
        );
        response.previousTotalCalls = previousTotals.calls();
        response.previousTotalTokens = previousTotals.tokens();
        response.topAgentsByCalls = buildHomeDashboardTopAgents(agentsByKey, metricRows.topAgentsByCalls());
        response.topAgentsByTokens = buildHomeDashboardTopAgents(agentsByKey, metricRows.topAgentsByTokens());
        return response;
    }

    /**
     * Fetches daily and top-agent rows. An empty agent set skips the query, and any query failure
     * is logged and replaced by empty lists, so the dashboard renders with null totals instead of
     * failing.
     */
    private MiraOperationalMetricsQueryService.HomeDashboardOperationalMetricRows loadHomeDashboardMetricRows(
        Collection<MiraAgentSummary> agents,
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
        if (agents.isEmpty()) {
            return new MiraOperationalMetricsQueryService.HomeDashboardOperationalMetricRows(
                List.of(),
                List.of(),
                List.of(),
                List.of()
            );
        }
        try {
            return miraOperationalMetricsQueryService.getHomeDashboardRows(
                agents
                    .stream()
                    .map(agent ->
                        new MiraOperationalMetricsQueryService.HomeDashboardAgentRef(
                            agent.infrastructureName,
                            agent.id,
                            StringUtils.defaultIfBlank(agent.displayName, agent.id)
                        )
                    )
                    .toList(),
                currentDailyStartInclusive,
                currentDailyEndExclusive,
                previousDailyStartInclusive,
                previousDailyEndExclusive,
                currentTopStartInclusive,
                currentTopEndExclusive,
                previousTopStartInclusive,
                previousTopEndExclusive,
                settings.metricsComputationTimezone,
                settings.metricsWeekStartDay,
                HOME_DASHBOARD_TOP_AGENTS_LIMIT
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

    /**
     * Emits one point for every day of the 30-day window, leaving calls and tokens null on days
     * without a row, then fills the totals and the last-complete-day figures.
     */
    private void fillHomeDashboardDailyMetrics(
        HomeDashboardResponse response,
        List<MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> dailyRows,
        LocalDate lastCompleteDay,
        ZoneId platformMetricsZone
    ) {
        var startDate = lastCompleteDay.minusDays(HOME_DASHBOARD_OPERATIONAL_DAY_COUNT - 1L);
        var metricsByDate = getHomeDashboardMetricsByDate(dailyRows, platformMetricsZone);
        for (
            var currentDate = startDate;
            !currentDate.isAfter(lastCompleteDay);
            currentDate = currentDate.plusDays(1)
        ) {
            var metrics = metricsByDate.get(currentDate);
            var point = new HomeDashboardDailyPoint();
            point.date = currentDate.toString();
            if (metrics != null && metrics.calls() != null) {
                point.calls = metrics.calls();
            }
            if (metrics != null && metrics.tokens() != null) {
                point.tokens = metrics.tokens();
            }
            response.dailyMetrics.add(point);
        }
        var lastCompleteDayMetrics = metricsByDate.get(lastCompleteDay);
        var totals = getHomeDashboardMetricTotals(metricsByDate, startDate, lastCompleteDay);
        response.totalCalls = totals.calls();
        // Unlike the totals, the last-day figures default to 0 when that day has no row.
        response.lastCompleteDayCalls =
            lastCompleteDayMetrics == null || lastCompleteDayMetrics.calls() == null
                ? 0L
                : lastCompleteDayMetrics.calls();
        response.totalTokens = totals.tokens();
        response.lastCompleteDayTokens =
            lastCompleteDayMetrics == null || lastCompleteDayMetrics.tokens() == null
                ? 0L
                : lastCompleteDayMetrics.tokens();
    }

    /**
     * Same as the four-argument form, plus one point for the current day when requested. That
     * point's calls and tokens may stay null.
     */
    private void fillHomeDashboardDailyMetrics(
        HomeDashboardResponse response,
        List<MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> dailyRows,
        LocalDate lastCompleteDay,
        ZoneId platformMetricsZone,
        boolean includeCurrentDay
    ) {
        fillHomeDashboardDailyMetrics(response, dailyRows, lastCompleteDay, platformMetricsZone);
        if (includeCurrentDay) {
            var currentDay = lastCompleteDay.plusDays(1);
            var metrics = getHomeDashboardMetricsByDate(dailyRows, platformMetricsZone).get(currentDay);
            var point = new HomeDashboardDailyPoint();
            point.date = currentDay.toString();
            if (metrics != null) {
                point.calls = metrics.calls();
                point.tokens = metrics.tokens();
            }
            response.dailyMetrics.add(point);
        }
    }

    private record HomeDashboardMetricTotals(@Nullable Long calls, @Nullable Long tokens) {}

    private HomeDashboardMetricTotals getHomeDashboardMetricTotals(
        List<MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> dailyRows,
        LocalDate startDate,
        LocalDate endDate,
        ZoneId platformMetricsZone
    ) {
        return getHomeDashboardMetricTotals(
            getHomeDashboardMetricsByDate(dailyRows, platformMetricsZone),
            startDate,
            endDate
        );
    }

    /**
     * Sums calls and tokens over the inclusive date range. Example: calls 3, null and 4 give 7; if
     * every day is null the total is null rather than 0.
     */
    private HomeDashboardMetricTotals getHomeDashboardMetricTotals(
        Map<LocalDate, MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> metricsByDate,
        LocalDate startDate,
        LocalDate endDate
    ) {
        long totalCalls = 0L;
        long totalTokens = 0L;
        boolean hasCalls = false;
        boolean hasTokens = false;
        for (var date = startDate; !date.isAfter(endDate); date = date.plusDays(1)) {
            var metrics = metricsByDate.get(date);
            if (metrics != null && metrics.calls() != null) {
                totalCalls += metrics.calls();
                hasCalls = true;
            }
            if (metrics != null && metrics.tokens() != null) {
                totalTokens += metrics.tokens();
                hasTokens = true;
            }
        }
        return new HomeDashboardMetricTotals(hasCalls ? totalCalls : null, hasTokens ? totalTokens : null);
    }

    /**
     * Indexes rows by local date in the metrics timezone. Rows with an unparsable bucket start are
     * dropped, and a later row for the same date replaces an earlier one.
     */
    private Map<LocalDate, MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow>
    getHomeDashboardMetricsByDate(
        List<MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> dailyRows,
        ZoneId platformMetricsZone
    ) {
        Map<LocalDate, MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> metricsByDate =
            new LinkedHashMap<>();
        for (var row : dailyRows) {
            var date = getMetricRowDate(row.bucketStart(), platformMetricsZone);
            if (date != null) {
                metricsByDate.put(date, row);
            }
        }
        return metricsByDate;
    }

    /**
     * Turns ranked metric rows into dashboard rows in query order, dropping rows whose agent is
     * not among the readable agents. Display names fall back to the agent id.
     */
    private List<HomeDashboardTopAgentRow> buildHomeDashboardTopAgents(
        Map<String, MiraAgentSummary> agentsByKey,
        List<MiraOperationalMetricsQueryService.HomeDashboardTopAgentMetricRow> metricRows
    ) {
        var rows = new ArrayList<HomeDashboardTopAgentRow>();
        for (var metricRow : metricRows) {
            var agent = agentsByKey.get(getAgentKey(metricRow.infraName(), metricRow.agentId()));
            if (agent == null) {
                continue;
            }
            var row = new HomeDashboardTopAgentRow();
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

    /**
     * Returns null when the bucket start cannot be parsed; otherwise the local date in the given
     * zone.
     */
    private LocalDate getMetricRowDate(String bucketStart, ZoneId platformMetricsZone) {
        var timestamp = parseTimestamp(bucketStart);
        return timestamp == null
            ? null
            : timestamp.instant().atZone(platformMetricsZone).toLocalDate();
    }

    /**
     * Key like "infra::agent" with both parts trimmed and case kept; used both to index agents and
     * to match metric rows.
     */
    private String getAgentKey(String infraName, String agentId) {
        return normalizeIdentifier(infraName) + "::" + normalizeIdentifier(agentId);
    }

    /**
     * Loads KPI cards for the page using the current clock.
     */
    public List<BusinessKPICard> loadBusinessKPIs(
        AuthCtx authCtx,
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) throws Exception {
        return loadBusinessKPIs(authCtx, agent, settings, viewTimezone, Instant.now());
    }

    /**
     * Daily values reach six months back from today's start to the end of today in the view
     * timezone. Hourly values cover the last 7 × 24 hours before now.
     */
    private List<BusinessKPICard> loadBusinessKPIs(
        AuthCtx authCtx,
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        Instant now
    ) throws Exception {
        var today = now.atZone(viewTimezone).toLocalDate();
        var endExclusive = today.plusDays(1).atStartOfDay(viewTimezone).toInstant();
        var startInclusive =
            today.minusMonths(BUSINESS_KPI_DAILY_HISTORY_MONTH_COUNT).atStartOfDay().atZone(viewTimezone).toInstant();
        var hourlyStartInclusive = now.minus(BUSINESS_KPI_HOURLY_HISTORY_DAY_COUNT, ChronoUnit.DAYS);
        var maxTrendPoints = Math.max(
            1,
            DKUApp.getProperty(
                MAX_BUSINESS_KPI_RESPONSE_TREND_POINTS_DIP_PROPERTY,
                DEFAULT_MAX_BUSINESS_KPI_RESPONSE_TREND_POINTS
            )
        );
        return loadBusinessKPIs(
            authCtx,
            agent,
            settings,
            viewTimezone,
            startInclusive,
            endExclusive,
            hourlyStartInclusive,
            today,
            maxTrendPoints,
            null
        );
    }

    /**
     * Public overload with caller-chosen bounds; the current day, which decides what counts as
     * completed, still comes from the clock in the view timezone.
     */
    public List<BusinessKPICard> loadBusinessKPIs(
        AuthCtx authCtx,
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        @Nullable Instant startInclusive,
        @Nullable Instant endExclusive,
        @Nullable Instant hourlyStartInclusive,
        int maxTrendPoints
    ) throws Exception {
        var currentDay = Instant.now().atZone(viewTimezone).toLocalDate();
        return loadBusinessKPIs(
            authCtx,
            agent,
            settings,
            viewTimezone,
            startInclusive,
            endExclusive,
            hourlyStartInclusive,
            currentDay,
            maxTrendPoints,
            null
        );
    }

    /**
     * Six months of daily operational rows for live monitoring, counted back from the start of the
     * current day.
     */
    private Instant getOperationalDailyHistoryStart(LocalDate currentDay, ZoneId timezone) {
        return currentDay.minusMonths(6).atStartOfDay(timezone).toInstant();
    }

    private Instant getUsageHistoryStart(LocalDate currentDay, ZoneId timezone) {
        return currentDay.minusMonths(USAGE_HISTORY_MONTH_COUNT).atStartOfDay(timezone).toInstant();
    }

    private Instant getBusinessKPIHistoryStart(LocalDate currentDay, ZoneId timezone) {
        return currentDay
            .minusMonths(BUSINESS_KPI_DAILY_HISTORY_MONTH_COUNT)
            .atStartOfDay(timezone)
            .toInstant();
    }

    /**
     * Overload that reads the response trend-point budget from the property, raised to at least 1.
     */
    private List<BusinessKPICard> loadBusinessKPIs(
        AuthCtx authCtx,
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        @Nullable Instant startInclusive,
        @Nullable Instant endExclusive,
        @Nullable Instant hourlyStartInclusive,
        LocalDate currentDay,
        @Nullable Set<String> metricIdsToEvaluate
    ) throws Exception {
        var maxTrendPoints = Math.max(
            1,
            DKUApp.getProperty(
                MAX_BUSINESS_KPI_RESPONSE_TREND_POINTS_DIP_PROPERTY,
                DEFAULT_MAX_BUSINESS_KPI_RESPONSE_TREND_POINTS
            )
        );
        return loadBusinessKPIs(
            authCtx,
            agent,
            settings,
            viewTimezone,
            startInclusive,
            endExclusive,
            hourlyStartInclusive,
            currentDay,
            maxTrendPoints,
            metricIdsToEvaluate
        );
    }

    /**
     * Builds a card for each configured KPI with a non-blank id and a definition. Each distinct
     * dataset is loaded, validated and streamed once for all its KPIs, then values and trends are
     * applied card by card from one shared trend-point budget.
     */
    private List<BusinessKPICard> loadBusinessKPIs(
        AuthCtx authCtx,
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        @Nullable Instant startInclusive,
        @Nullable Instant endExclusive,
        @Nullable Instant hourlyStartInclusive,
        LocalDate currentDay,
        int maxTrendPoints,
        @Nullable Set<String> metricIdsToEvaluate
    ) throws Exception {
        // Global definitions by id; a repeated id keeps the last definition, and null or blank
        // entries are ignored.
        Map<String, BusinessKPI> referencedKPIs = new LinkedHashMap<>();
        var globalKPIs = settings.businessKPIs;
        for (var kpi : globalKPIs) {
            if (kpi != null && StringUtils.isNotBlank(kpi.id)) {
                referencedKPIs.put(kpi.id, kpi);
            }
        }
        var cards = new ArrayList<BusinessKPICard>();
        var contexts = new ArrayList<BusinessKPIContext>();
        Map<String, BusinessKPIDatasetGroup> groupsByDatasetId = new LinkedHashMap<>();
        var configuredKPIs = agent.businessKPIs == null ? List.<KnownAgent.AgentBusinessKPI>of() : agent.businessKPIs;
        for (var configuredKPI : configuredKPIs) {
            // Blank ids and missing definitions produce no card at all, unlike dataset problems,
            // which give a card with an empty reason.
            if (configuredKPI == null || StringUtils.isBlank(configuredKPI.id)) {
                continue;
            }
            var definition = resolveBusinessKPIDefinition(configuredKPI, referencedKPIs);
            if (definition == null) {
                continue;
            }
            var card = new BusinessKPICard();
            card.id = configuredKPI.id;
            card.label = StringUtils.defaultIfBlank(definition.label, configuredKPI.id);
            card.description = definition.description;
            // A definition without a type is shown as AMOUNT.
            card.type = definition.type == null ? BusinessKPI.Type.AMOUNT : definition.type;
            card.higherIsBetter = definition.higherIsBetter;
            card.warningThreshold = definition.warningThreshold;
            card.criticalThreshold = definition.criticalThreshold;
            // Datasets are cached by the datasetId string, so KPIs naming the same id share one
            // load, one stream and one bucket counter.
            var datasetGroup = groupsByDatasetId.get(configuredKPI.datasetId);
            if (datasetGroup == null) {
                datasetGroup = new BusinessKPIDatasetGroup(loadBusinessKPIDataset(configuredKPI.datasetId));
                groupsByDatasetId.put(configuredKPI.datasetId, datasetGroup);
            }
            // An unusable dataset still yields a card, carrying the load error as its reason, so
            // the user sees why it is empty.
            if (!datasetGroup.datasetResult.isValid()) {
                card.emptyReason = datasetGroup.datasetResult.emptyReason;
                cards.add(card);
                continue;
            }
            // Only datasets with a declared schema can fail here; schemaless datasets pass and are
            // checked row by row while streaming.
            if (!hasRequiredBusinessKPIColumns(datasetGroup.datasetResult.dataset)) {
                var missingColumns = new ArrayList<String>();
                if (!hasDeclaredColumn(datasetGroup.datasetResult.dataset, "timestamp")) {
                    missingColumns.add("timestamp");
                }
                if (!hasDeclaredColumn(datasetGroup.datasetResult.dataset, "value")) {
                    missingColumns.add("value");
                }
                card.emptyReason =
                    "The KPI dataset is missing required columns: " + String.join(", ", missingColumns) + ".";
                cards.add(card);
                continue;
            }
            var context = new BusinessKPIContext(
                card,
                configuredKPI.id,
                hourlyStartInclusive,
                viewTimezone,
                currentDay
            );
            contexts.add(context);
            datasetGroup.addContext(context);
            cards.add(card);
        }
        for (var datasetEntry : groupsByDatasetId.entrySet()) {
            var group = datasetEntry.getValue();
            // Runs after all contexts are added, because deciding whether several KPIs share the
            // dataset needs the complete group.
            applyBusinessKPIDatasetGroupValidation(group);
            // Drops unrequested KPIs before streaming so their rows are not accumulated.
            if (metricIdsToEvaluate != null) {
                group.retainMetrics(metricIdsToEvaluate);
            }
            if (!group.datasetResult.isValid() || group.contexts.isEmpty()) {
                continue;
            }
            // Interrupts propagate. Any other read failure marks every card of the group and
            // removes its contexts, so those cards keep this message and get no values.
            try {
                streamBusinessKPIValues(authCtx, group.datasetResult.dataset, agent, group, startInclusive, endExclusive);
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                logger.warnV(
                    e,
                    "Failed to read business KPI dataset %s for %s/%s",
                    datasetEntry.getKey(),
                    agent.infrastructureName,
                    agent.id
                );
                for (var context : group.contexts) {
                    context.card.emptyReason = "The KPI dataset could not be read.";
                }
                contexts.removeAll(group.contexts);
            }
        }
        // In metric-filtered mode, cards that were not requested are dropped from the result,
        // including those with only an empty reason.
        if (metricIdsToEvaluate != null) {
            cards.removeIf(card -> !metricIdsToEvaluate.contains("business." + card.id));
            contexts.removeIf(context -> !metricIdsToEvaluate.contains("business." + context.card.id));
        }
        // Example with a budget of 100: if card A has 60 daily and 70 hourly points, it keeps 60
        // daily and the newest 40 hourly; card B then gets empty trends but still gets its current
        // value.
        var remainingTrendPoints = maxTrendPoints;
        for (var context : contexts) {
            remainingTrendPoints -= applyBusinessKPIValues(context, remainingTrendPoints);
        }
        return cards;
    }

    /**
     * Streams one KPI's rows to the consumer as timestamp and value pairs. It silently does
     * nothing when the KPI, its dataset or the required columns are missing, or when a shared
     * dataset cannot tell KPIs apart.
     */
    public void forEachBusinessKPIValue(
        AuthCtx authCtx,
        KnownAgent agent,
        String kpiId,
        @Nullable Instant startInclusive,
        @Nullable Instant endExclusive,
        Consumer<BusinessKPITimeSeriesRow> consumer
    ) throws Exception {
        // Takes the first configured KPI with this exact id and a non-blank dataset; a later
        // duplicate is ignored.
        var configuredKPI = (agent.businessKPIs == null ? List.<KnownAgent.AgentBusinessKPI>of() : agent.businessKPIs)
            .stream()
            .filter(
                kpi ->
                    kpi != null && StringUtils.equals(kpi.id, kpiId) && StringUtils.isNotBlank(kpi.datasetId)
            )
            .findFirst()
            .orElse(null);
        if (configuredKPI == null) {
            return;
        }
        var datasetResult = loadBusinessKPIDataset(configuredKPI.datasetId);
        if (!datasetResult.isValid() || !hasRequiredBusinessKPIColumns(datasetResult.dataset)) {
            return;
        }
        var dataset = datasetResult.dataset;
        // True when more than one distinct trimmed KPI id of this agent reads the same dataset.
        // Rows must then name their KPI to be attributed.
        boolean multipleKPIsUseDataset =
            (agent.businessKPIs == null ? List.<KnownAgent.AgentBusinessKPI>of() : agent.businessKPIs)
                .stream()
                .filter(
                    kpi ->
                        kpi != null &&
                        StringUtils.equals(kpi.datasetId, configuredKPI.datasetId) &&
                        StringUtils.isNotBlank(kpi.id)
                )
                .map(kpi -> normalizeIdentifier(kpi.id))
                .distinct()
                .count() > 1;
        // A declared schema without a kpi_id column cannot separate shared rows, so nothing is
        // emitted.
        if (
            multipleKPIsUseDataset &&
            hasDeclaredBusinessKPIColumns(dataset) &&
            !hasDeclaredColumn(dataset, "kpi_id")
        ) {
            return;
        }
        var schema = dataset.getSchema();
        var columnFactory =
            schema == null ? new StreamColumnFactory() : new StreamColumnFactory(schema);
        var selection = StreamableDatasetSelection.full();
        var filterExpressions = new ArrayList<String>();
        // Equality filters are pushed down only for declared columns; for schemaless datasets the
        // same checks happen per row in emitRow.
        if (hasDeclaredColumn(dataset, "infra_name")) {
            filterExpressions.add(
                getTrimmedStringEqualityExpression(
                    "infra_name",
                    normalizeIdentifier(agent.infrastructureName)
                )
            );
        }
        if (hasDeclaredColumn(dataset, "agent_id")) {
            filterExpressions.add(
                getTrimmedStringEqualityExpression("agent_id", normalizeIdentifier(agent.id))
            );
        }
        if (hasDeclaredColumn(dataset, "kpi_id")) {
            filterExpressions.add(
                getTrimmedStringEqualityExpression("kpi_id", normalizeIdentifier(kpiId))
            );
        }
        if (!filterExpressions.isEmpty()) {
            // All pushed conditions are joined with &&, so a row must match every declared
            // identifier column.
            selection.filter = FilterDesc.grelFilter(String.join(" && ", filterExpressions));
        }
        var timestampColumn = columnFactory.column("timestamp");
        var valueColumn = columnFactory.column("value");
        var kpiIdColumn = columnFactory.column("kpi_id");
        var infraNameColumn = columnFactory.column("infra_name");
        var agentIdColumn = columnFactory.column("agent_id");
        boolean hasDeclaredColumns = hasDeclaredBusinessKPIColumns(dataset);
        boolean mayHaveKpiIdColumn = mayHaveBusinessKPIColumn(dataset, "kpi_id");
        boolean mayHaveInfraNameColumn = mayHaveBusinessKPIColumn(dataset, "infra_name");
        boolean mayHaveAgentIdColumn = mayHaveBusinessKPIColumn(dataset, "agent_id");
        UniversalSingleThreadPusher.push(
            authCtx,
            dataset,
            selection,
            new ProcessorOutput() {
                @Override
                public void emitRow(Row row) {
                    if (row == null || row.isDeleted()) {
                        return;
                    }
                    var rowInfraName = row.get(infraNameColumn);
                    var rowAgentId = row.get(agentIdColumn);
                    // With a declared schema a blank identifier counts as a mismatch; without one
                    // a blank value is accepted, since the column may simply be absent from that
                    // row.
                    if (
                        (mayHaveInfraNameColumn &&
                            (hasDeclaredColumns || StringUtils.isNotBlank(rowInfraName)) &&
                            !StringUtils.equals(
                                normalizeIdentifier(rowInfraName),
                                normalizeIdentifier(agent.infrastructureName)
                            )) ||
                        (mayHaveAgentIdColumn &&
                            (hasDeclaredColumns || StringUtils.isNotBlank(rowAgentId)) &&
                            !StringUtils.equals(
                                normalizeIdentifier(rowAgentId),
                                normalizeIdentifier(agent.id)
                            ))
                    ) {
                        return;
                    }
                    var rowKpiId = mayHaveKpiIdColumn ? row.get(kpiIdColumn) : null;
                    // A blank KPI id is accepted only when the dataset is not shared; a non-blank
                    // id must equal the requested one after trimming.
                    if (
                        (StringUtils.isBlank(rowKpiId) && multipleKPIsUseDataset) ||
                        (StringUtils.isNotBlank(rowKpiId) &&
                            !StringUtils.equals(normalizeIdentifier(rowKpiId), normalizeIdentifier(kpiId)))
                    ) {
                        return;
                    }
                    var timestamp = parseTimestamp(row.get(timestampColumn));
                    var value = parseDouble(row.get(valueColumn));
                    // Rows with an unparsable timestamp or value, or outside the range, are
                    // dropped.
                    if (
                        timestamp != null &&
                        value != null &&
                        isInRange(timestamp.instant(), startInclusive, endExclusive)
                    ) {
                        consumer.accept(new BusinessKPITimeSeriesRow(timestamp.instant(), value));
                    }
                }

                @Override
                public void lastRowEmitted() {
                    // Nothing to do.
                }

                @Override
                public void cancel() {
                    // Nothing to do.
                }

                @Override
                public void setMaxMemoryUsed(long size) {
                    // Nothing to do.
                }
            },
            columnFactory,
            new StreamRowFactory()
        );
    }

    /**
     * Keeps the row with the greatest timestamp; ties keep the first seen. The one-element array
     * lets the lambda replace the result. Returns null when no row qualifies.
     */
    public @Nullable BusinessKPITimeSeriesRow getLatestBusinessKPIValue(
        AuthCtx authCtx,
        KnownAgent agent,
        String kpiId,
        @Nullable Instant startInclusive,
        @Nullable Instant endExclusive
    ) throws Exception {
        var latest = new BusinessKPITimeSeriesRow[1];
        forEachBusinessKPIValue(authCtx, agent, kpiId, startInclusive, endExclusive, row -> {
            if (latest[0] == null || row.timestamp().isAfter(latest[0].timestamp())) {
                latest[0] = row;
            }
        });
        return latest[0];
    }

    /**
     * A shared dataset whose declared schema lacks kpi_id cannot be split by KPI. Every card of
     * the group gets the message, and the group's contexts are cleared so it is not streamed.
     */
    private void applyBusinessKPIDatasetGroupValidation(BusinessKPIDatasetGroup group) {
        if (!group.datasetResult.isValid() || !group.hasMultipleConfiguredKPIIds()) {
            return;
        }
        var dataset = group.datasetResult.dataset;
        if (hasDeclaredBusinessKPIColumns(dataset) && !hasDeclaredColumn(dataset, "kpi_id")) {
            for (var context : group.contexts) {
                context.card.emptyReason =
                    "The KPI dataset must include a kpi_id column when used by multiple KPIs.";
            }
            // The cleared contexts stay in the caller's contexts list; they are applied later with
            // no values, and their message is kept because it is not blank.
            group.contexts.clear();
            group.contextsByNormalizedKPIId.clear();
        }
    }

    /**
     * Copies accumulated values onto the card and returns how many trend points it used. Example:
     * latest 12.5 and previous 10.0 give a delta of 2.5; the daily trend takes budget first and
     * the hourly trend gets the rest.
     */
    private int applyBusinessKPIValues(BusinessKPIContext context, int remainingTrendPoints) {
        var card = context.card;
        var values = context.values;
        if (values.isEmpty()) {
            // A specific reason set earlier, for example by schemaless validation, is not
            // overwritten by the generic one.
            if (StringUtils.isBlank(card.emptyReason)) {
                card.emptyReason = "No valid KPI data is available for this agent.";
            }
            return 0;
        }
        var latest = values.latest;
        var previous = values.previous;
        card.currentValue = latest.value;
        // The raw timestamp text is kept for display instead of a reformatted instant.
        card.latestTimestamp = latest.timestamp.rawValue();
        var latestCompletedDay = values.getLatestCompletedDayValue();
        card.latestCompletedDayValue = latestCompletedDay == null ? null : latestCompletedDay.value;
        card.latestCompletedDayBucketDate =
            latestCompletedDay == null
                ? null
                : latestCompletedDay.timestamp.instant().atZone(values.viewTimezone).toLocalDate().toString();
        card.latestCompletedDaySourceTimestamp =
            latestCompletedDay == null ? null : latestCompletedDay.timestamp.instant();
        if (previous != null) {
            card.previousValue = previous.value;
            card.deltaValue = latest.value - previous.value;
        }
        card.status = computeBusinessKPIStatus(
            card.currentValue,
            card.higherIsBetter,
            card.warningThreshold,
            card.criticalThreshold
        );
        card.dailyTrend = values.aggregateDailyTrend(remainingTrendPoints);
        remainingTrendPoints -= card.dailyTrend.size();
        card.hourlyTrend = values.aggregateHourlyTrend(remainingTrendPoints);
        return card.dailyTrend.size() + card.hourlyTrend.size();
    }

    /**
     * Null bounds are open: null start accepts everything earlier, null end everything later. The
     * start is inclusive and the end exclusive.
     */
    private boolean isInRange(
        Instant timestamp,
        @Nullable Instant startInclusive,
        @Nullable Instant endExclusive
    ) {
        return (
            (startInclusive == null || !timestamp.isBefore(startInclusive)) &&
            (endExclusive == null || timestamp.isBefore(endExclusive))
        );
    }

    /**
     * Resolves and loads the dataset inside a read transaction. Each failure becomes a user-facing
     * reason on the result instead of an exception; only interrupts escape.
     */
    private BusinessKPIDatasetLoadResult loadBusinessKPIDataset(String datasetId)
        throws InterruptedException {
        var result = new BusinessKPIDatasetLoadResult();
        if (StringUtils.isBlank(datasetId)) {
            result.emptyReason = "Select a dataset for this KPI.";
            return result;
        }
        AnyLoc datasetLoc;
        try {
            // Resolved with no current project, so an id without a project part is rejected with
            // the "full dataset name" message.
            datasetLoc = AnyLoc.resolveSmart(null, datasetId);
        } catch (IllegalArgumentException e) {
            result.emptyReason = "The dataset must use a full dataset name.";
            return result;
        }
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            var serializedDataset = datasetsDAO.getMandatory(datasetLoc);
            result.dataset = Dataset.fromSerialized(serializedDataset);
        } catch (Exception e) {
            // The interrupt flag is checked after any failure so that cancellation during the load
            // is not hidden as "could not be found".
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            logger.warnV(e, "Failed to load business KPI dataset %s", datasetId);
            result.dataset = null;
            result.emptyReason = "The KPI dataset could not be found or read.";
        }
        return result;
    }

    /**
     * A dataset with no declared columns passes, since its columns are only known per row; a
     * declared schema must include both timestamp and value.
     */
    private boolean hasRequiredBusinessKPIColumns(Dataset dataset) {
        return (
            !hasDeclaredBusinessKPIColumns(dataset) ||
            (hasDeclaredColumn(dataset, "timestamp") && hasDeclaredColumn(dataset, "value"))
        );
    }

    /**
     * True only when a schema exists and declares at least one column.
     */
    private boolean hasDeclaredBusinessKPIColumns(Dataset dataset) {
        var schema = dataset.getSchema();
        return schema != null && schema.hasColumns();
    }

    private boolean hasDeclaredColumn(Dataset dataset, String columnName) {
        var schema = dataset.getSchema();
        return schema != null && schema.hasColumn(columnName);
    }

    /**
     * True when the schema is unknown or declares the column; used to decide whether per-row
     * identifier checks apply.
     */
    private boolean mayHaveBusinessKPIColumn(Dataset dataset, String columnName) {
        return !hasDeclaredBusinessKPIColumns(dataset) || hasDeclaredColumn(dataset, columnName);
    }

    /**
     * Streams the dataset once for all KPIs of the group. Pushed-down filters narrow the read, the
     * stream output repeats the checks per row, and schemaless validation runs after the last row.
     */
    private void streamBusinessKPIValues(
        AuthCtx authCtx,
        Dataset dataset,
        KnownAgent agent,
        BusinessKPIDatasetGroup group,
        @Nullable Instant startInclusive,
        @Nullable Instant endExclusive
    ) throws Exception {
        var schema = dataset.getSchema();
        var columnFactory =
            schema == null ? new StreamColumnFactory() : new StreamColumnFactory(schema);
        var rowFactory = new StreamRowFactory();
        int maxAccumulatedTrendBucketsPerDataset = DKUApp.getParams().getIntParam(
            MAX_ACCUMULATED_BUSINESS_KPI_TREND_BUCKETS_PER_DATASET_PROPERTY,
            DEFAULT_MAX_ACCUMULATED_BUSINESS_KPI_TREND_BUCKETS_PER_DATASET
        );
        // A negative setting means no bucket limit; zero stops all new day and hour buckets, while
        // latest and previous values are still tracked.
        int remainingTrendBuckets =
            maxAccumulatedTrendBucketsPerDataset < 0
                ? Integer.MAX_VALUE
                : maxAccumulatedTrendBucketsPerDataset;
        var selection = StreamableDatasetSelection.full();
        var filterExpressions = new ArrayList<String>();
        // A blank agent identifier pushes no filter, so the row-level check decides.
        String infraName = normalizeIdentifier(agent.infrastructureName);
        if (hasDeclaredColumn(dataset, "infra_name") && StringUtils.isNotBlank(infraName)) {
            filterExpressions.add(getTrimmedStringEqualityExpression("infra_name", infraName));
        }
        String agentId = normalizeIdentifier(agent.id);
        if (hasDeclaredColumn(dataset, "agent_id") && StringUtils.isNotBlank(agentId)) {
            filterExpressions.add(getTrimmedStringEqualityExpression("agent_id", agentId));
        }
        // One OR clause over all KPI ids of the group, for example "(A || B)" for two ids. If any
        // id is blank, no KPI filter is pushed and every row is routed per row.
        if (hasDeclaredColumn(dataset, "kpi_id")) {
            var kpiIds = new LinkedHashSet<String>();
            for (var context : group.contexts) {
                String kpiId = normalizeIdentifier(context.normalizedKpiId);
                if (StringUtils.isBlank(kpiId)) {
                    kpiIds.clear();
                    break;
                }
                kpiIds.add(kpiId);
            }
            if (!kpiIds.isEmpty()) {
                List<String> kpiFilters = new ArrayList<>();
                for (String kpiId : kpiIds) {
                    kpiFilters.add(getTrimmedStringEqualityExpression("kpi_id", kpiId));
                }
                filterExpressions.add(
                    kpiFilters.size() == 1
                        ? kpiFilters.get(0)
                        : "(" + String.join(" || ", kpiFilters) + ")"
                );
            }
        }
        // Appended after the identifier filters; emitRow checks the range again, so datasets whose
        // timestamp column is not timestamp-typed are still bounded.
        addBusinessKPITimestampFilters(
            filterExpressions,
            dataset,
            startInclusive,
            endExclusive
        );
        if (!filterExpressions.isEmpty()) {
            selection.filter = FilterDesc.grelFilter(String.join(" && ", filterExpressions));
        }
        var output = new BusinessKPIStreamOutput(
            columnFactory,
            dataset,
            agent,
            group,
            startInclusive,
            endExclusive,
            remainingTrendBuckets
        );
        UniversalSingleThreadPusher.push(authCtx, dataset, selection, output, columnFactory, rowFactory);
        // Must run after push returns, because it depends on flags gathered over all rows.
        output.applySchemalessValidationResult();
    }

    /**
     * Adds range conditions on the timestamp column; a null bound adds no condition.
     */
    private void addBusinessKPITimestampFilters(
        List<String> filterExpressions,
        Dataset dataset,
        @Nullable Instant startInclusive,
        @Nullable Instant endExclusive
    ) {
        var schema = dataset.getSchema();
        var timestampColumn = schema == null ? null : schema.getColumn("timestamp");
        if (timestampColumn == null || !timestampColumn.getType().isTimestamp()) {
            // Range filters are only pushed down for timestamp-typed columns.
            return;
        }
        if (startInclusive != null) {
            filterExpressions.add(getBusinessKPITimestampComparisonExpression(startInclusive, ">="));
        }
        if (endExclusive != null) {
            filterExpressions.add(getBusinessKPITimestampComparisonExpression(endExclusive, "<"));
        }
    }

    /**
     * Builds "diff(val('timestamp'), asDate(<quoted boundary>), 'seconds') <op> 0"; ">=" keeps
     * rows at or after the boundary, "<" keeps rows before it.
     */
    private String getBusinessKPITimestampComparisonExpression(Instant boundary, String operator) {
        String boundaryExpression =
            "asDate(" + FilterDescUtils.getGrelQuotedString(boundary.toString()) + ")";
        return "diff(val('timestamp'), " + boundaryExpression + ", 'seconds') " + operator + " 0";
    }

    /**
     * Builds isNotNull(strval(col)) && strip(strval(col)) == <quoted value>, so surrounding
     * whitespace in the column is ignored just as normalizeIdentifier trims the expected value.
     */
    private String getTrimmedStringEqualityExpression(String columnName, String expectedValue) {
        String valueExpression = "strval('" + columnName + "')";
        return (
            "isNotNull(" +
            valueExpression +
            ") && strip(" +
            valueExpression +
            ") == " +
            FilterDescUtils.getGrelQuotedString(expectedValue)
        );
    }

    /**
     * An inline KPI carries its own definition; any other mode looks up the global definition by
     * the configured id and returns null when none exists.
     */
    private BusinessKPI resolveBusinessKPIDefinition(
        KnownAgent.AgentBusinessKPI configuredKPI,
        Map<String, BusinessKPI> referencedKPIs
    ) {
        if (configuredKPI.mode == KnownAgent.AgentBusinessKPI.Mode.INLINE) {
            return configuredKPI.inlineKPI;
        }
        return referencedKPIs.get(configuredKPI.id);
    }

    /**
     * Receives every row of one KPI dataset. It checks agent identifiers, routes the row to the
     * contexts whose KPI id matches, feeds them the value, and records whether schemaless rows
     * carried a KPI id.
     */
    private class BusinessKPIStreamOutput implements ProcessorOutput {
        private final Column timestampColumn;
        private final Column valueColumn;
        private final Column kpiIdColumn;
        private final Column infraNameColumn;
        private final Column agentIdColumn;
        private final boolean hasKpiIdColumn;
        private final boolean hasInfraNameColumn;
        private final boolean hasAgentIdColumn;
        private final boolean hasDeclaredColumns;
        private final KnownAgent agent;
        private final BusinessKPIDatasetGroup group;
        private final Instant startInclusive;
        private final Instant endExclusive;
        /**
         * Bucket budget shared by all contexts of this dataset; each add returns the updated
         * count.
         */
        private int remainingTrendBuckets;
        /**
         * Set when a schemaless row in range had a KPI id, which shows the dataset does carry
         * kpi_id values.
         */
        private boolean hasSchemalessRowWithKPIId;
        /**
         * Set when a schemaless row in range lacked a KPI id while several KPIs share the dataset.
         */
        private boolean hasSchemalessRelevantRowWithoutKPIId;

        private BusinessKPIStreamOutput(
            StreamColumnFactory columnFactory,
            Dataset dataset,
            KnownAgent agent,
            BusinessKPIDatasetGroup group,
            @Nullable Instant startInclusive,
            @Nullable Instant endExclusive,
            int remainingTrendBuckets
        ) {
            this.timestampColumn = columnFactory.column("timestamp");
            this.valueColumn = columnFactory.column("value");
            this.kpiIdColumn = columnFactory.column("kpi_id");
            this.infraNameColumn = columnFactory.column("infra_name");
            this.agentIdColumn = columnFactory.column("agent_id");
            this.hasKpiIdColumn = mayHaveBusinessKPIColumn(dataset, "kpi_id");
            this.hasInfraNameColumn = mayHaveBusinessKPIColumn(dataset, "infra_name");
            this.hasAgentIdColumn = mayHaveBusinessKPIColumn(dataset, "agent_id");
            this.hasDeclaredColumns = hasDeclaredBusinessKPIColumns(dataset);
            this.agent = agent;
            this.group = group;
            this.startInclusive = startInclusive;
            this.endExclusive = endExclusive;
            this.remainingTrendBuckets = remainingTrendBuckets;
        }

        @Override
        public void emitRow(Row row) {
            if (row == null || row.isDeleted()) {
                return;
            }
            // Rows for another infrastructure or agent are dropped before KPI routing.
            if (
                mismatchesOptionalFilterValue(row.get(infraNameColumn), agent.infrastructureName, hasInfraNameColumn) ||
                mismatchesOptionalFilterValue(row.get(agentIdColumn), agent.id, hasAgentIdColumn)
            ) {
                return;
            }
            var contextMatch = getMatchingBusinessKPIContexts(row);
            if (contextMatch.contexts.isEmpty()) {
                return;
            }
            var parsedTimestamp = parseTimestamp(row.get(timestampColumn));
            var value = parseDouble(row.get(valueColumn));
            if (
                parsedTimestamp != null &&
                value != null &&
                isInRange(parsedTimestamp.instant(), startInclusive, endExclusive)
            ) {
                // Flags are recorded only for rows that also pass the timestamp, value and range
                // checks.
                applySchemalessKPIIdMatch(contextMatch);
                var timedValue = new TimedValue(parsedTimestamp, value);
                for (var context : contextMatch.contexts) {
                    // The same value object goes to every matching context, and the budget is
                    // threaded through each add.
                    remainingTrendBuckets = context.values.add(timedValue, remainingTrendBuckets);
                }
            }
        }

        /**
         * Chooses the contexts a row belongs to. Without a kpi_id column every row goes to all
         * contexts; a schemaless row without an id goes to all contexts only when the group has a
         * single KPI id.
         */
        private BusinessKPIContextMatch getMatchingBusinessKPIContexts(Row row) {
            if (!hasKpiIdColumn) {
                return new BusinessKPIContextMatch(group.contexts, false, false);
            }
            var rowKpiId = row.get(kpiIdColumn);
            if (!hasDeclaredColumns && StringUtils.isBlank(rowKpiId)) {
                if (!group.hasMultipleConfiguredKPIIds()) {
                    return new BusinessKPIContextMatch(group.contexts, false, false);
                }
                return new BusinessKPIContextMatch(List.of(), false, true);
            }
            // Configured ids are never blank, so with a declared schema a row with a blank kpi_id
            // matches no context.
            var matchingContexts = group.contextsByNormalizedKPIId.get(normalizeIdentifier(rowKpiId));
            return new BusinessKPIContextMatch(
                matchingContexts == null ? List.of() : matchingContexts,
                !hasDeclaredColumns,
                false
            );
        }

        private void applySchemalessKPIIdMatch(BusinessKPIContextMatch contextMatch) {
            if (contextMatch.hasSchemalessRowWithKPIId) {
                hasSchemalessRowWithKPIId = true;
            }
            if (contextMatch.hasSchemalessRelevantRowWithoutKPIId) {
                hasSchemalessRelevantRowWithoutKPIId = true;
            }
        }

        /**
         * Returns true only when the column may exist, the value is not a blank schemaless cell,
         * and the trimmed value differs from the expected one.
         */
        private boolean mismatchesOptionalFilterValue(
            String value,
            String expectedValue,
            boolean columnMayExist
        ) {
            if (!columnMayExist) {
                return false;
            }
            if (!hasDeclaredColumns && StringUtils.isBlank(value)) {
                return false;
            }
            return !StringUtils.equals(
                normalizeIdentifier(value),
                normalizeIdentifier(expectedValue)
            );
        }

        /**
         * Sets the "must include kpi_id" message only for a schemaless shared dataset where no
         * in-range row had a KPI id but some relevant row lacked one, and only on cards left empty
         * without a reason.
         */
        private void applySchemalessValidationResult() {
            if (
                hasDeclaredColumns ||
                !group.hasMultipleConfiguredKPIIds() ||
                hasSchemalessRowWithKPIId ||
                !hasSchemalessRelevantRowWithoutKPIId
            ) {
                return;
            }
            for (var context : group.contexts) {
                if (context.values.isEmpty() && StringUtils.isBlank(context.card.emptyReason)) {
                    context.card.emptyReason =
                        "The KPI dataset must include a kpi_id column when used by multiple KPIs.";
                }
            }
        }

        @Override
        public void lastRowEmitted() {
            // Nothing to do.
        }

        @Override
        public void cancel() {
            // Nothing to do.
        }

        @Override
        public void setMaxMemoryUsed(long size) {
            // Nothing to do.
        }
    }

    private record BusinessKPIContextMatch(
        List<BusinessKPIContext> contexts,
        boolean hasSchemalessRowWithKPIId,
        boolean hasSchemalessRelevantRowWithoutKPIId
    ) {}

    /**
     * All KPI contexts reading one dataset, indexed by trimmed KPI id so each row is routed with
     * one lookup.
     */
    private static class BusinessKPIDatasetGroup {
        private final BusinessKPIDatasetLoadResult datasetResult;
        private final List<BusinessKPIContext> contexts = new ArrayList<>();
        private final Map<String, List<BusinessKPIContext>> contextsByNormalizedKPIId =
            new LinkedHashMap<>();
        private boolean multipleConfiguredKPIIds;

        private BusinessKPIDatasetGroup(BusinessKPIDatasetLoadResult datasetResult) {
            this.datasetResult = datasetResult;
        }

        private void addContext(BusinessKPIContext context) {
            contexts.add(context);
            contextsByNormalizedKPIId
                .computeIfAbsent(context.normalizedKpiId, ignored -> new ArrayList<>())
                .add(context);
            // Recomputed on each add; retainMetrics does not update it, so it keeps reflecting
            // every configured id of the dataset.
            multipleConfiguredKPIIds = contextsByNormalizedKPIId.size() > 1;
        }

        /**
         * Removes unrequested contexts and rebuilds the id index from those that remain.
         */
        private void retainMetrics(Set<String> metricIds) {
            contexts.removeIf(context -> !metricIds.contains("business." + context.card.id));
            contextsByNormalizedKPIId.clear();
            for (var context : contexts) {
                contextsByNormalizedKPIId
                    .computeIfAbsent(context.normalizedKpiId, ignored -> new ArrayList<>())
                    .add(context);
            }
        }

        private boolean hasMultipleConfiguredKPIIds() {
            return multipleConfiguredKPIIds;
        }
    }

    /**
     * One card with its accumulator; the helper constructor trims the KPI id once so lookups match
     * trimmed row values.
     */
    private record BusinessKPIContext(
        BusinessKPICard card,
        String normalizedKpiId,
        BusinessKPIValues values
    ) {
        private BusinessKPIContext(
            BusinessKPICard card,
            String normalizedKpiId,
            @Nullable Instant hourlyStartInclusive,
            ZoneId viewTimezone,
            LocalDate currentDay
        ) {
            this(
                card,
                normalizeIdentifier(normalizedKpiId),
                new BusinessKPIValues(hourlyStartInclusive, viewTimezone, currentDay)
            );
        }
    }

    /**
     * Accumulates one KPI's values: latest, second latest, latest before the current day, and the
     * latest value per day and per hour in the view timezone.
     */
    private static class BusinessKPIValues {
        private final Map<Instant, TimedValue> latestValueByHour = new LinkedHashMap<>();
        private final Map<LocalDate, TimedValue> latestValueByDay = new LinkedHashMap<>();
        private final Instant hourlyStartInclusive;
        private final LocalDate currentDay;
        private final ZoneId viewTimezone;
        private TimedValue latest;
        private TimedValue previous;
        private TimedValue latestCompletedDayValue;

        private BusinessKPIValues(
            @Nullable Instant hourlyStartInclusive,
            ZoneId viewTimezone,
            LocalDate currentDay
        ) {
            this.hourlyStartInclusive = hourlyStartInclusive;
            this.viewTimezone = viewTimezone;
            this.currentDay = currentDay;
        }

        private boolean isEmpty() {
            return latest == null;
        }

        /**
         * Example: values at times t2 then t1 with t1 < t2 leave latest = t2 and previous = t1. A
         * value equal in time to latest can still become previous if it is later than the current
         * previous.
         */
        private int add(TimedValue value, int remainingTrendBuckets) {
            if (latest == null || value.timestamp.instant().isAfter(latest.timestamp.instant())) {
                previous = latest;
                latest = value;
            } else if (previous == null || value.timestamp.instant().isAfter(previous.timestamp.instant())) {
                previous = value;
            }
            // A value counts as completed when its local day in the view timezone is before
            // currentDay.
            var day = value.timestamp.instant().atZone(viewTimezone).toLocalDate();
            if (
                day.isBefore(currentDay) &&
                (latestCompletedDayValue == null ||
                    value.timestamp.instant().isAfter(latestCompletedDayValue.timestamp.instant()))
            ) {
                latestCompletedDayValue = value;
            }
            // A new day consumes one bucket; once the budget is gone new days are ignored, while
            // existing days still take newer values for free.
            var current = latestValueByDay.get(day);
            if (current == null && remainingTrendBuckets > 0) {
                latestValueByDay.put(day, value);
                remainingTrendBuckets--;
            } else if (current != null && value.timestamp.instant().isAfter(current.timestamp.instant())) {
                latestValueByDay.put(day, value);
            }
            // Hour buckets start at hourlyStartInclusive, or take every value when it is null, and
            // share the same bucket budget as days.
            if (
                hourlyStartInclusive == null ||
                !value.timestamp.instant().isBefore(hourlyStartInclusive)
            ) {
                var hour = value.timestamp
                    .instant()
                    .atZone(viewTimezone)
                    .truncatedTo(ChronoUnit.HOURS)
                    .toInstant();
                var currentHour = latestValueByHour.get(hour);
                if (currentHour == null && remainingTrendBuckets > 0) {
                    latestValueByHour.put(hour, value);
                    remainingTrendBuckets--;
                } else if (
                    currentHour != null && value.timestamp.instant().isAfter(currentHour.timestamp.instant())
                ) {
                    latestValueByHour.put(hour, value);
                }
            }
            return remainingTrendBuckets;
        }

        /**
         * Hour keys are whole-hour instants, so their ISO strings share one format and sort
         * chronologically; the newest points are kept when capped.
         */
        private List<BusinessKPITrendPoint> aggregateHourlyTrend(int remainingTrendPoints) {
            var trend = new ArrayList<BusinessKPITrendPoint>();
            for (var entry : latestValueByHour.entrySet()) {
                var point = new BusinessKPITrendPoint();
                point.date = entry.getKey().toString();
                point.value = entry.getValue().value;
                trend.add(point);
            }
            trend.sort(Comparator.comparing(point -> point.date));
            return capTrendPoints(trend, remainingTrendPoints);
        }

        /**
         * Each day becomes the instant of its local midnight as an ISO string, so a non-UTC view
         * timezone gives non-midnight UTC times.
         */
        private List<BusinessKPITrendPoint> aggregateDailyTrend(int remainingTrendPoints) {
            var trend = new ArrayList<BusinessKPITrendPoint>();
            for (var entry : latestValueByDay.entrySet()) {
                var point = new BusinessKPITrendPoint();
                point.date = entry.getKey().atStartOfDay(viewTimezone).toInstant().toString();
                point.value = entry.getValue().value;
                trend.add(point);
            }
            trend.sort(Comparator.comparing(point -> point.date));
            return capTrendPoints(trend, remainingTrendPoints);
        }

        private @Nullable TimedValue getLatestCompletedDayValue() {
            return latestCompletedDayValue;
        }

        /**
         * Keeps the newest points. Example: 10 points with a limit of 3 keep the last three; a
         * negative limit is treated as 0 and returns an empty list.
         */
        private List<BusinessKPITrendPoint> capTrendPoints(
            List<BusinessKPITrendPoint> trend,
            int remainingTrendPoints
        ) {
            int effectiveLimit = Math.max(0, remainingTrendPoints);
            if (trend.size() <= effectiveLimit) {
                return trend;
            }
            return new ArrayList<>(trend.subList(trend.size() - effectiveLimit, trend.size()));
        }
    }

    /**
     * Either a dataset or a reason why it cannot be used; isValid tests only the dataset.
     */
    private static class BusinessKPIDatasetLoadResult {
        private Dataset dataset;
        private String emptyReason;

        private boolean isValid() {
            return dataset != null;
        }
    }

    /**
     * Keeps the trimmed source text beside the instant so displays can show the timestamp as
     * written in the data.
     */
    private record ParsedInstant(Instant instant, String rawValue) {}

    public record BusinessKPITimeSeriesRow(@NonNull Instant timestamp, double value) {}

    private record TimedValue(ParsedInstant timestamp, double value) {}

    /**
     * Value sent to status evaluation, plus an optional observation when the bucket is a finished
     * window.
     */
    private record MonitoringMetricValue(
        @Nullable Double value,
        @Nullable String bucketDate,
        @Nullable TimeBucketedMonitoringObservation timeBucketedObservation
    ) {
        private static final MonitoringMetricValue EMPTY = new MonitoringMetricValue(null, null, null);
    }

    /**
     * Cards already computed in a given timezone, offered to monitoring for reuse.
     */
    private record LoadedBusinessKPIs(ZoneId timezone, List<BusinessKPICard> cards) {}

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
     * Daily operational row for monitoring; window bounds are required, and each metric may be
     * null when not reported.
     */
    private record OperationalMonitoringRow(
        @NonNull Instant windowStartInclusive,
        @NonNull Instant windowEndExclusive,
        @Nullable Instant platformComputedAt,
        @Nullable Long interactionQueriesCount,
        @Nullable Long interactionErrorsCount,
        @Nullable Long platformQueriesCount,
        @Nullable Long platformErrorsCount,
        @Nullable Double interactionAvgLatencyMs,
        @Nullable Double interactionP95LatencyMs,
        @Nullable Double platformAvgLatencyMs,
        @Nullable Double platformP95LatencyMs,
        @Nullable Long inputTokens,
        @Nullable Long outputTokens,
        @Nullable Long totalTokens
    ) {}

    /**
     * Parses numbers as epoch time: up to 10 characters means seconds, longer means milliseconds.
     * It then tries ISO and SQL date-times, treating zone-less text as UTC, then plain dates at
     * UTC midnight. Blank or unparsable text gives null.
     */
    private ParsedInstant parseTimestamp(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        String trimmed = rawValue.trim();
        try {
            long epoch = Long.parseLong(trimmed);
            // The decision uses string length; for example, 13 digits are read as milliseconds and
            // 10 digits as seconds multiplied by 1000.
            long millis = trimmed.length() <= 10 ? epoch * 1000L : epoch;
            return new ParsedInstant(Instant.ofEpochMilli(millis), trimmed);
        } catch (NumberFormatException e) {
            var parsedInstant = DKUDateUtils.parseIsoDateTimeToInstantOrNull(trimmed, ZoneOffset.UTC);
            if (parsedInstant == null) {
                parsedInstant = DKUDateUtils.parseSqlDateTimeToInstantOrNull(trimmed, ZoneOffset.UTC);
            }
            if (parsedInstant != null) {
                return new ParsedInstant(parsedInstant, trimmed);
            }
            try {
                var parsed = DKUDateUtils.ymdDashOrSlash().parseLocalDate(trimmed);
                return new ParsedInstant(
                    Instant.ofEpochMilli(parsed.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis()),
                    trimmed
                );
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /**
     * Trims and parses the text; blank or non-numeric text gives null. Double.parseDouble also
     * accepts "NaN" and "Infinity", which then count as values.
     */
    private Double parseDouble(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        try {
            return Double.parseDouble(rawValue.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Example with higherIsBetter, warning 80 and critical 50: 45 is CRITICAL, 80 is WARNING
     * because the bounds are inclusive, and 90 is GOOD. With both thresholds null the result is
     * UNKNOWN.
     */
    private String computeBusinessKPIStatus(
        Double value,
        boolean higherIsBetter,
        @Nullable Double warningThreshold,
        @Nullable Double criticalThreshold
    ) {
        if (value == null || (warningThreshold == null && criticalThreshold == null)) {
            return "UNKNOWN";
        }
        if (higherIsBetter) {
            if (criticalThreshold != null && value <= criticalThreshold) {
                return "CRITICAL";
            }
            if (warningThreshold != null && value <= warningThreshold) {
                return "WARNING";
            }
            return "GOOD";
        }
        if (criticalThreshold != null && value >= criticalThreshold) {
            return "CRITICAL";
        }
        if (warningThreshold != null && value >= warningThreshold) {
            return "WARNING";
        }
        return "GOOD";
    }

    /**
     * Builds the usage section for six months up to the end of today in the view timezone. Any
     * exception is logged and replaced by an empty reason, and fields filled before the failure
     * stay set.
     */
    private UsageStatsSection loadUsageStats(
        KnownAgent agent,
        AbstractMiraInfra.UsageMetricCapabilities capabilities,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        Instant now
    ) {
        var section = new UsageStatsSection();
        section.viewTimezone = viewTimezone.getId();
        section.metricsWeekStartDay = settings.metricsWeekStartDay;
        try {
            var endDateInclusive = now.atZone(viewTimezone).toLocalDate();
            var endExclusive = endDateInclusive.plusDays(1).atStartOfDay(viewTimezone).toInstant();
            var latestMetricsStartInclusive =
                endDateInclusive.minusMonths(USAGE_HISTORY_MONTH_COUNT).atStartOfDay(viewTimezone).toInstant();
            section.historyStartInclusive = latestMetricsStartInclusive.toString();
            section.historyEndExclusive = endExclusive.toString();
            // Headline figures use yesterday because today's bucket is still filling.
            var stableUsageDate = endDateInclusive.minusDays(1);
            section.stableUsageDate = stableUsageDate.toString();
            section.dataThroughAt = formatDataThroughAt(
                readLatestLightLogBeginTime(agent, latestMetricsStartInclusive, endExclusive)
            );
            List<MiraUsageMetricsRow> dailyRows = readUsageMetricRows(
                agent,
                UsageMetricsBucket.DAY,
                latestMetricsStartInclusive,
                endExclusive,
                capabilities,
                viewTimezone
            );
            List<MiraUsageMetricsRow> weeklyRows = readUsageMetricRows(
                agent,
                UsageMetricsBucket.WEEK,
                latestMetricsStartInclusive,
                endExclusive,
                capabilities,
                viewTimezone
            );
            List<MiraUsageMetricsRow> monthlyRows = readUsageMetricRows(
                agent,
                UsageMetricsBucket.MONTH,
                latestMetricsStartInclusive,
                endExclusive,
                capabilities,
                viewTimezone
            );
            // Histories are copied in service order, without sorting.
            section.dailyUsageHistory = toUsageHistory(dailyRows);
            section.weeklyUsageHistory = toUsageHistory(weeklyRows);
            section.monthlyUsageHistory = toUsageHistory(monthlyRows);
            applyStableUsageMetrics(section, dailyRows, UsageMetricsBucket.DAY, stableUsageDate, viewTimezone);
            applyStableUsageMetrics(section, weeklyRows, UsageMetricsBucket.WEEK, stableUsageDate, viewTimezone);
            applyStableUsageMetrics(
                section,
                monthlyRows,
                UsageMetricsBucket.MONTH,
                stableUsageDate,
                viewTimezone
            );
            return section;
        } catch (Exception e) {
            logger.warnV(
                e,
                "Failed to load MIRA usage metrics for %s/%s",
                agent.infrastructureName,
                agent.id
            );
            section.emptyReason = "No usage stats data is available for this agent.";
            return section;
        }
    }

    private List<MiraUsageMetricsRow> readUsageMetricRows(
        KnownAgent agent,
        UsageMetricsBucket bucket,
        Instant startInclusive,
        Instant endExclusive,
        AbstractMiraInfra.UsageMetricCapabilities capabilities,
        @NonNull ZoneId viewTimezone
    ) throws Exception {
        return miraUsageMetricsQueryService.listAgentRows(
            agent.infrastructureName,
            agent.id,
            bucket,
            startInclusive,
            endExclusive,
            capabilities,
            viewTimezone
        );
    }

    private List<UsageHistoryPoint> toUsageHistory(List<MiraUsageMetricsRow> metricRows) {
        List<UsageHistoryPoint> history = new ArrayList<>();
        for (MiraUsageMetricsRow metricRow : metricRows) {
            var point = new UsageHistoryPoint();
            point.bucketStart = metricRow.bucketStart();
            point.activeUsers = metricRow.activeUsersCount();
            point.conversations = metricRow.conversationsCount();
            history.add(point);
        }
        return history;
    }

    private void applyStableUsageMetrics(
        UsageStatsSection section,
        List<MiraUsageMetricsRow> metricRows,
        UsageMetricsBucket bucket,
        LocalDate stableUsageDate,
        @NonNull ZoneId viewTimezone
    ) {
        // For every bucket size, the headline row is the bucket containing stableUsageDate, and
        // its delta uses the bucket immediately before that one.
        MiraUsageMetricsRow stableRow = getUsageMetricRowContaining(metricRows, stableUsageDate, bucket, viewTimezone);
        if (stableRow == null) {
            return;
        }
        // The previous bucket is found through the day before the stable bucket's start date, so
        // weekly and monthly deltas compare whole buckets, not day offsets.
        MiraUsageMetricsRow previousRow = getUsageMetricRowContaining(
            metricRows,
            parseUsageMetricDate(stableRow, viewTimezone).minusDays(1),
            bucket,
            viewTimezone
        );
        switch (bucket) {
            case DAY -> {
                section.dailyActiveUsers = stableRow.activeUsersCount();
                section.dailyConversations = stableRow.conversationsCount();
                if (previousRow != null) {
                    section.dailyActiveUsersDelta = computeUsageDelta(
                        stableRow.activeUsersCount(),
                        previousRow.activeUsersCount()
                    );
                    section.dailyConversationsDelta = computeUsageDelta(
                        stableRow.conversationsCount(),
                        previousRow.conversationsCount()
                    );
                }
            }
            case WEEK -> {
                section.weeklyActiveUsers = stableRow.activeUsersCount();
                section.weeklyConversations = stableRow.conversationsCount();
                if (previousRow != null) {
                    section.weeklyActiveUsersDelta = computeUsageDelta(
                        stableRow.activeUsersCount(),
                        previousRow.activeUsersCount()
                    );
                    section.weeklyConversationsDelta = computeUsageDelta(
                        stableRow.conversationsCount(),
                        previousRow.conversationsCount()
                    );
                }
            }
            case MONTH -> {
                section.monthlyActiveUsers = stableRow.activeUsersCount();
                section.monthlyConversations = stableRow.conversationsCount();
                if (previousRow != null) {
                    section.monthlyActiveUsersDelta = computeUsageDelta(
                        stableRow.activeUsersCount(),
                        previousRow.activeUsersCount()
                    );
                    section.monthlyConversationsDelta = computeUsageDelta(
                        stableRow.conversationsCount(),
                        previousRow.conversationsCount()
                    );
                }
            }
        }
    }

    /**
     * Returns the first row whose bucket start falls on the given local date, or null.
     */
    private @Nullable MiraUsageMetricsRow getUsageMetricRow(
        List<MiraUsageMetricsRow> metricRows,
        LocalDate date,
        @NonNull ZoneId viewTimezone
    ) {
        for (MiraUsageMetricsRow metricRow : metricRows) {
            if (date.equals(parseUsageMetricDate(metricRow, viewTimezone))) {
                return metricRow;
            }
        }
        return null;
    }

    /**
     * Returns the first row whose bucket, from its start date to the next start, contains the
     * date. Example: a week starting on day W matches any date from W through W + 6. Rows with
     * unparsable starts are skipped.
     */
    private @Nullable MiraUsageMetricsRow getUsageMetricRowContaining(
        List<MiraUsageMetricsRow> metricRows,
        LocalDate date,
        UsageMetricsBucket bucket,
        @NonNull ZoneId viewTimezone
    ) {
        for (MiraUsageMetricsRow metricRow : metricRows) {
            LocalDate bucketStart = parseUsageMetricDate(metricRow, viewTimezone);
            if (bucketStart == null || bucketStart.isAfter(date)) {
                continue;
            }
            LocalDate nextBucketStart = switch (bucket) {
                case WEEK -> bucketStart.plusWeeks(1);
                case MONTH -> bucketStart.plusMonths(1);
                default -> bucketStart.plusDays(1);
            };
            if (date.isBefore(nextBucketStart)) {
                return metricRow;
            }
        }
        return null;
    }

    private LocalDate parseUsageMetricDate(MiraUsageMetricsRow metricRow, @NonNull ZoneId viewTimezone) {
        ParsedInstant timestamp = parseTimestamp(metricRow.bucketStart());
        if (timestamp == null) {
            return null;
        }
        return timestamp.instant().atZone(viewTimezone).toLocalDate();
    }

    /**
     * Example: latest 40 and previous 35 give 5; if either is null the delta is null.
     */
    private @Nullable Long computeUsageDelta(Long latest, Long previous) {
        return latest == null || previous == null ? null : latest - previous;
    }

    /**
     * Loads the operational section using the current clock.
     */
    public OperationalMetricsSection loadOperationalMetrics(
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) {
        return loadOperationalMetrics(agent, settings, viewTimezone, Instant.now());
    }

    /**
     * Reads hourly, daily, weekly and monthly rows, computes freshness and overview summaries,
     * then picks the latest values. Each read that fails only yields an empty list.
     */
    private OperationalMetricsSection loadOperationalMetrics(
        KnownAgent agent,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        Instant now
    ) {
        OperationalMetricsSection section = new OperationalMetricsSection();
        String platformMetricsTimezone = settings.metricsComputationTimezone;
        DayOfWeek platformMetricsWeekStartDay = settings.metricsWeekStartDay;
        ZoneId platformMetricsZone = ZoneId.of(platformMetricsTimezone);
        LocalDate today = now.atZone(viewTimezone).toLocalDate();
        // Example: if today is the 17th of month M, daily and weekly history starts on the 17th of
        // month M-6, and monthly history on the 1st of M-6 so the first month is whole.
        Instant dailyHistoryStartInclusive =
            today.minusMonths(USAGE_HISTORY_MONTH_COUNT).atStartOfDay().atZone(viewTimezone).toInstant();
        Instant longHistoryStartInclusive =
            today.minusMonths(USAGE_HISTORY_MONTH_COUNT).withDayOfMonth(1)
                .atStartOfDay().atZone(viewTimezone).toInstant();
        section.viewTimezone = viewTimezone.getId();
        section.platformMetricsTimezone = platformMetricsTimezone;
        section.metricsWeekStartDay = platformMetricsWeekStartDay;
        section.hourlyHistory = loadOperationalRows(
            agent,
            OperationalMetricsTimeBucket.ONE_HOUR,
            OperationalMetricsTimeBucket.ONE_HOUR.truncateToBucketStart(
                now.minus(OPERATIONAL_HOURLY_HISTORY_DAY_COUNT, ChronoUnit.DAYS),
                viewTimezone,
                platformMetricsWeekStartDay
            ),
            now,
            settings,
            viewTimezone
        );
        section.dailyHistory = loadOperationalRows(
            agent,
            OperationalMetricsTimeBucket.ONE_DAY,
            dailyHistoryStartInclusive,
            now,
            settings,
            viewTimezone
        );
        section.weeklyHistory = loadOperationalRows(
            agent,
            OperationalMetricsTimeBucket.ONE_WEEK,
            dailyHistoryStartInclusive,
            now,
            settings,
            viewTimezone
        );
        section.monthlyHistory = loadOperationalRows(
            agent,
            OperationalMetricsTimeBucket.ONE_MONTH,
            longHistoryStartInclusive,
            now,
            settings,
            viewTimezone
        );
        // Freshness is computed before the empty check, so it is set even when there are no rows.
        section.dataThroughAt = readOperationalMetricsDataThroughAt(
            agent,
            section,
            longHistoryStartInclusive,
            now,
            platformMetricsZone,
            platformMetricsWeekStartDay
        );
        // Summaries are filled even when every history is empty; their figures are then null.
        applyOverviewOperationalSummaries(section, now);
        if (
            section.hourlyHistory.isEmpty() &&
            section.dailyHistory.isEmpty() &&
            section.weeklyHistory.isEmpty() &&
            section.monthlyHistory.isEmpty()
        ) {
            section.emptyReason = "No operational metrics data is available for this agent.";
            return section;
        }
        applyLatestOperationalMetrics(section);
        return section;
    }

    /**
     * Returns the uptime of the latest day before currentDayStart as a percentage. Example: an
     * uptime fraction of 0.985 becomes 98.5. Any error other than an interrupt gives EMPTY.
     */
    private @NonNull MonitoringMetricValue loadLatestCompletedDayUptimePct(
        KnownAgent agent,
        Instant historyStart,
        Instant currentDayStart,
        ZoneId monitoringTimezone
    ) throws InterruptedException {
        try {
            var response = miraUptimeService.getUptimeMetrics(
                agent.infrastructureName,
                agent.id,
                UptimeMetricsTimeBucket.DAY,
                historyStart.toString(),
                currentDayStart.toString(),
                monitoringTimezone.getId()
            );
            MiraUptimeService.UptimeMetricPoint latest = null;
            Instant latestTimestamp = null;
            // Rows are not assumed sorted; the latest start before the current day is kept.
            for (var metric : response.metrics) {
                var timestamp = parseTimestamp(metric.bucketStart);
                if (
                    timestamp != null &&
                    timestamp.instant().isBefore(currentDayStart) &&
                    (latestTimestamp == null || timestamp.instant().isAfter(latestTimestamp))
                ) {
                    latest = metric;
                    latestTimestamp = timestamp.instant();
                }
            }
            if (latest == null) {
                return MonitoringMetricValue.EMPTY;
            }
            var bucketEndExclusive = parseTimestamp(latest.bucketEndExclusive);
            var computedAt = parseTimestamp(latest.computedAt);
            return dailyMonitoringValue(
                "operational.uptime_pct",
                100D * latest.uptime,
                computedAt == null ? null : computedAt.instant(),
                null,
                latestTimestamp,
                bucketEndExclusive == null ? null : bucketEndExclusive.instant(),
                monitoringTimezone,
                latest.totalCount
            );
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            logger.warnV(
                e,
                "Failed to load completed DAM uptime day for %s/%s",
                agent.infrastructureName,
                agent.id
            );
            return MonitoringMetricValue.EMPTY;
        }
    }

    /**
     * 24-hour and 7-day windows, current and previous, come from hourly history, which reaches
     * back 30 days and so covers the previous 7 days. The 30-day windows use daily history.
     */
    private void applyOverviewOperationalSummaries(OperationalMetricsSection section, Instant endExclusive) {
        var twentyFourHoursStart = endExclusive.minus(1, ChronoUnit.DAYS);
        var previousTwentyFourHoursStart = twentyFourHoursStart.minus(1, ChronoUnit.DAYS);
        section.overviewTwentyFourHoursSummary = buildOperationalMetricsSummary(
            section.hourlyHistory,
            twentyFourHoursStart,
            endExclusive
        );
        section.overviewPreviousTwentyFourHoursSummary = buildOperationalMetricsSummary(
            section.hourlyHistory,
            previousTwentyFourHoursStart,
            twentyFourHoursStart
        );

        var sevenDaysStart = endExclusive.minus(7, ChronoUnit.DAYS);
        var previousSevenDaysStart = sevenDaysStart.minus(7, ChronoUnit.DAYS);
        section.overviewSevenDaysSummary = buildOperationalMetricsSummary(
            section.hourlyHistory,
            sevenDaysStart,
            endExclusive
        );
        section.overviewPreviousSevenDaysSummary = buildOperationalMetricsSummary(
            section.hourlyHistory,
            previousSevenDaysStart,
            sevenDaysStart
        );

        var thirtyDaysStart = endExclusive.minus(30, ChronoUnit.DAYS);
        var previousThirtyDaysStart = thirtyDaysStart.minus(30, ChronoUnit.DAYS);
        section.overviewThirtyDaysSummary = buildOperationalMetricsSummary(
            section.dailyHistory,
            thirtyDaysStart,
            endExclusive
        );
        section.overviewPreviousThirtyDaysSummary = buildOperationalMetricsSummary(
            section.dailyHistory,
            previousThirtyDaysStart,
            thirtyDaysStart
        );
    }

    /**
     * Keeps rows whose bucket start lies in [start, end) and summarises them. Token and query
     * totals are null when no row reports them.
     */
    private OperationalMetricsSummary buildOperationalMetricsSummary(
        List<OperationalRow> rows,
        Instant startInclusive,
        Instant endExclusive
    ) {
        OperationalMetricsSummary summary = new OperationalMetricsSummary();
        summary.startInclusive = startInclusive.toString();
        summary.endExclusive = endExclusive.toString();
        List<OperationalRow> periodRows = new ArrayList<>();
        for (OperationalRow row : rows) {
            if (
                row.timestamp == null ||
                row.timestamp.instant() == null ||
                row.timestamp.instant().isBefore(startInclusive) ||
                !row.timestamp.instant().isBefore(endExclusive)
            ) {
                continue;
            }
            periodRows.add(row);
        }
        summary.avgLatencyMs = getOperationalRowsAvgLatencyMs(periodRows);
        summary.inputTokens = sumOperationalRows(periodRows, row -> row.inputTokens);
        summary.outputTokens = sumOperationalRows(periodRows, row -> row.outputTokens);
        summary.totalTokens = sumOperationalRows(periodRows, row -> row.totalTokens);
        summary.interactionQueriesCount = sumOperationalRows(
            periodRows,
            row -> row.interactionQueriesCount
        );
        return summary;
    }

    /**
     * Uses interaction latency weighted by interaction queries; falls back to platform latency
     * weighted by platform queries only when no interaction weight exists.
     */
    private Double getOperationalRowsAvgLatencyMs(List<OperationalRow> rows) {
        Double interactionWeightedLatency = getOperationalRowsWeightedAverage(
            rows,
            row -> row.interactionAvgLatencyMs,
            row -> row.interactionQueriesCount
        );
        if (interactionWeightedLatency != null) {
            return interactionWeightedLatency;
        }
        return getOperationalRowsWeightedAverage(
            rows,
            row -> row.platformAvgLatencyMs,
            row -> row.platformQueriesCount
        );
    }

    /**
     * Example: rows at 100 ms over 10 queries and 200 ms over 30 give (1000 + 6000) / 40 = 175.
     * Rows with a null or NaN value, or a null or non-positive weight, are skipped.
     */
    private Double getOperationalRowsWeightedAverage(
        List<OperationalRow> rows,
        OperationalRowDoubleGetter getValue,
        OperationalRowLongGetter getWeight
    ) {
        double weightedSum = 0;
        long totalWeight = 0;
        for (OperationalRow row : rows) {
            Double value = getValue.get(row);
            Long weight = getWeight.get(row);
            if (value == null || Double.isNaN(value) || weight == null || weight <= 0) {
                continue;
            }
            weightedSum += value * weight;
            totalWeight += weight;
        }
        return totalWeight > 0 ? weightedSum / totalWeight : null;
    }

    /**
     * Null when no row has a value, so "not reported" differs from a real total of 0.
     */
    private Long sumOperationalRows(
        List<OperationalRow> rows,
        OperationalRowLongGetter getValue
    ) {
        boolean hasValue = false;
        long total = 0;
        for (OperationalRow row : rows) {
            Long value = getValue.get(row);
            if (value == null) {
                continue;
            }
            hasValue = true;
            total += value;
        }
        return hasValue ? total : null;
    }

    /**
     * Converts rows, drops those with unparsable bounds, and sorts by bucket start, since
     * applyLatestOperationalMetrics reads from the end.
     */
    private List<OperationalRow> loadOperationalRows(
        KnownAgent agent,
        OperationalMetricsTimeBucket timeBucket,
        Instant bucketStartInclusive,
        Instant bucketEndExclusive,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) {
        List<OperationalRow> rows = new ArrayList<>();
        for (
            MiraOperationalMetricsQueryService.OperationalMetricRow metricRow : loadOperationalMetricRows(
                agent,
                timeBucket,
                bucketStartInclusive,
                bucketEndExclusive,
                settings,
                viewTimezone
            )
        ) {
            OperationalRow row = toOperationalRow(metricRow);
            if (row != null) {
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing(row -> row.timestamp.instant()));
        return rows;
    }

    /**
     * Daily buckets only and unsorted; getLatestCompletedOperationalMetricValue picks by day and
     * needs no order.
     */
    private List<OperationalMonitoringRow> loadOperationalMonitoringRows(
        KnownAgent agent,
        Instant bucketStartInclusive,
        Instant bucketEndExclusive,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) {
        List<OperationalMonitoringRow> rows = new ArrayList<>();
        for (
            MiraOperationalMetricsQueryService.OperationalMetricRow metricRow : loadOperationalMetricRows(
                agent,
                OperationalMetricsTimeBucket.ONE_DAY,
                bucketStartInclusive,
                bucketEndExclusive,
                settings,
                viewTimezone
            )
        ) {
            var row = toOperationalMonitoringRow(metricRow);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Failures become an empty list. An interrupt restores the thread's flag so that callers
     * checking it, such as loadMonitoringSection, can still stop.
     */
    private List<MiraOperationalMetricsQueryService.OperationalMetricRow> loadOperationalMetricRows(
        KnownAgent agent,
        OperationalMetricsTimeBucket timeBucket,
        Instant bucketStartInclusive,
        Instant bucketEndExclusive,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) {
        try {
            return miraOperationalMetricsQueryService.listAgentRows(
                agent.infrastructureName,
                agent.id,
                timeBucket,
                viewTimezone.getId(),
                settings.metricsComputationTimezone,
                settings.metricsWeekStartDay,
                bucketStartInclusive,
                bucketEndExclusive
            );
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        } catch (Exception e) {
            logger.warnV(
                e,
                "Failed to load MIRA operational metrics for %s/%s",
                agent.infrastructureName,
                agent.id
            );
            return List.of();
        }
    }

    /**
     * Freshness is the later of the latest light-log begin time and the latest platform bucket
     * end. A failed light-log read is logged and only the platform side is used.
     */
    private @Nullable String readOperationalMetricsDataThroughAt(
        KnownAgent agent,
        OperationalMetricsSection section,
        Instant startInclusive,
        Instant endExclusive,
        ZoneId metricsTimezone,
        DayOfWeek metricsWeekStartDay
    ) {
        Instant latestDataThroughAt = null;
        try {
            latestDataThroughAt = readLatestLightLogBeginTime(agent, startInclusive, endExclusive);
        } catch (Exception e) {
            logger.warnV(
                e,
                "Failed to load MIRA operational metrics interaction source freshness for %s/%s",
                agent.infrastructureName,
                agent.id
            );
        }
        Instant latestPlatformDataThroughAt = getLatestPlatformDataThroughAt(
            section,
            endExclusive,
            metricsTimezone,
            metricsWeekStartDay
        );
        if (
            latestDataThroughAt != null &&
            latestPlatformDataThroughAt != null &&
            latestPlatformDataThroughAt.isAfter(latestDataThroughAt)
        ) {
            latestDataThroughAt = latestPlatformDataThroughAt;
        } else if (latestDataThroughAt == null) {
            latestDataThroughAt = latestPlatformDataThroughAt;
        }
        return formatDataThroughAt(latestDataThroughAt);
    }

    private @Nullable Instant readLatestLightLogBeginTime(
        KnownAgent agent,
        Instant startInclusive,
        Instant endExclusive
    ) throws Exception {
        return miraLightLogsStorageReader.getLatestBeginTime(
            agent.infrastructureName,
            agent.id,
            startInclusive,
            endExclusive
        );
    }

    /**
     * Folds all four histories into the single latest platform data-through instant.
     */
    private @Nullable Instant getLatestPlatformDataThroughAt(
        OperationalMetricsSection section,
        Instant endExclusive,
        ZoneId metricsTimezone,
        DayOfWeek metricsWeekStartDay
    ) {
        Instant latestDataThroughAt = null;
        latestDataThroughAt = accumulateLatestPlatformDataThroughAt(
            latestDataThroughAt,
            section.hourlyHistory,
            OperationalMetricsTimeBucket.ONE_HOUR,
            endExclusive,
            metricsTimezone,
            metricsWeekStartDay
        );
        latestDataThroughAt = accumulateLatestPlatformDataThroughAt(
            latestDataThroughAt,
            section.dailyHistory,
            OperationalMetricsTimeBucket.ONE_DAY,
            endExclusive,
            metricsTimezone,
            metricsWeekStartDay
        );
        latestDataThroughAt = accumulateLatestPlatformDataThroughAt(
            latestDataThroughAt,
            section.weeklyHistory,
            OperationalMetricsTimeBucket.ONE_WEEK,
            endExclusive,
            metricsTimezone,
            metricsWeekStartDay
        );
        latestDataThroughAt = accumulateLatestPlatformDataThroughAt(
            latestDataThroughAt,
            section.monthlyHistory,
            OperationalMetricsTimeBucket.ONE_MONTH,
            endExclusive,
            metricsTimezone,
            metricsWeekStartDay
        );
        return latestDataThroughAt;
    }

    /**
     * Each row with platform data contributes its bucket end, clipped to endExclusive. Example: an
     * hourly bucket starting at 10:00 with now at 10:20 contributes 10:20, not 11:00.
     */
    private @Nullable Instant accumulateLatestPlatformDataThroughAt(
        @Nullable Instant currentLatestDataThroughAt,
        List<OperationalRow> rows,
        OperationalMetricsTimeBucket timeBucket,
        Instant endExclusive,
        ZoneId metricsTimezone,
        DayOfWeek metricsWeekStartDay
    ) {
        for (OperationalRow row : rows) {
            if (!hasPlatformMetric(row)) {
                continue;
            }
            Instant bucketEndExclusive = timeBucket.getBucketEndExclusive(
                row.timestamp.instant(),
                metricsTimezone,
                metricsWeekStartDay
            );
            Instant bucketDataThroughAt =
                bucketEndExclusive.isAfter(endExclusive) ? endExclusive : bucketEndExclusive;
            if (currentLatestDataThroughAt == null || bucketDataThroughAt.isAfter(currentLatestDataThroughAt)) {
                currentLatestDataThroughAt = bucketDataThroughAt;
            }
        }
        return currentLatestDataThroughAt;
    }

    /**
     * True when any platform field is reported; token and interaction fields are not considered.
     */
    private boolean hasPlatformMetric(OperationalRow row) {
        return (
            row.platformQueriesCount != null ||
            row.platformErrorsCount != null ||
            row.platformAvgLatencyMs != null ||
            row.platformP95LatencyMs != null
        );
    }

    /**
     * Formats in UTC ISO form; null stays null.
     */
    private @Nullable String formatDataThroughAt(@Nullable Instant timestamp) {
        return timestamp == null ? null : DKUDateUtils.isoFormatUTC(timestamp.toEpochMilli());
    }

    /**
     * Reads daily rows for today and the 29 days before it, using the metrics timezone both to
     * compute and to display. Any failure gives the empty reason instead of an exception.
     */
    private OperationalQueryCountsResponse loadOperationalChart(
        KnownAgent agent,
        @NonNull MiraSettings settings
    ) {
        OperationalQueryCountsResponse response = new OperationalQueryCountsResponse();
        try {
            String platformMetricsTimezone = settings.metricsComputationTimezone;
            DayOfWeek platformMetricsWeekStartDay = settings.metricsWeekStartDay;
            ZoneId platformMetricsZone = ZoneId.of(platformMetricsTimezone);
            LocalDate endDate = LocalDate.now(platformMetricsZone);
            LocalDate startDate = endDate.minusDays(OPERATIONAL_CHART_DAY_COUNT - 1L);
            List<MiraOperationalMetricsQueryService.OperationalMetricRow> rows =
                miraOperationalMetricsQueryService.listAgentRows(
                    agent.infrastructureName,
                    agent.id,
                    OperationalMetricsTimeBucket.ONE_DAY,
                    platformMetricsTimezone,
                    platformMetricsTimezone,
                    platformMetricsWeekStartDay,
                    startDate.atStartOfDay().atZone(platformMetricsZone).toInstant(),
                    endDate.plusDays(1).atStartOfDay().atZone(platformMetricsZone).toInstant()
                );
            // No rows gives the empty reason; rows whose dates all fail to parse get the same
            // reason below.
            if (rows.isEmpty()) {
                response.emptyReason = "No operational metrics data is available for this agent.";
                return response;
            }
            for (MiraOperationalMetricsQueryService.OperationalMetricRow row : rows) {
                ParsedInstant timestamp = parseTimestamp(row.bucketStart());
                if (timestamp == null) {
                    continue;
                }
                OperationalQueryCountPoint point = new OperationalQueryCountPoint();
                point.date = timestamp.instant().atZone(platformMetricsZone).toLocalDate().toString();
                point.interactionQueriesCount = row.interactionQueriesCount();
                point.interactionErrorsCount = row.interactionErrorsCount();
                point.platformQueriesCount = row.platformQueriesCount();
                point.platformErrorsCount = row.platformErrorsCount();
                point.inputTokens = row.inputTokens();
                point.outputTokens = row.outputTokens();
                point.totalTokens = row.totalTokens();
                response.queryCounts.add(point);
            }
            if (response.queryCounts.isEmpty()) {
                response.emptyReason = "No operational metrics data is available for this agent.";
            }
            return response;
        } catch (Exception e) {
            logger.warnV(
                e,
                "Failed to load MIRA operational chart data for %s/%s",
                agent.infrastructureName,
                agent.id
            );
            response.emptyReason = "No operational metrics data is available for this agent.";
            return response;
        }
    }

    /**
     * Returns null when either bucket bound cannot be parsed, which drops the row from every
     * history.
     */
    private OperationalRow toOperationalRow(MiraOperationalMetricsQueryService.OperationalMetricRow metricRow) {
        ParsedInstant timestamp = parseTimestamp(metricRow.bucketStart());
        ParsedInstant bucketEndExclusive = parseTimestamp(metricRow.bucketEndExclusive());
        if (timestamp == null || bucketEndExclusive == null) {
            return null;
        }
        OperationalRow operationalRow = new OperationalRow();
        operationalRow.timestamp = timestamp;
        operationalRow.bucketEndExclusive = bucketEndExclusive;
        operationalRow.interactionQueriesCount = metricRow.interactionQueriesCount();
        operationalRow.interactionErrorsCount = metricRow.interactionErrorsCount();
        operationalRow.platformQueriesCount = metricRow.platformQueriesCount();
        operationalRow.platformErrorsCount = metricRow.platformErrorsCount();
        operationalRow.interactionAvgLatencyMs = metricRow.interactionAvgLatencyMs();
        operationalRow.interactionP95LatencyMs = metricRow.interactionP95LatencyMs();
        operationalRow.platformAvgLatencyMs = metricRow.platformAvgLatencyMs();
        operationalRow.platformP95LatencyMs = metricRow.platformP95LatencyMs();
        operationalRow.inputTokens = metricRow.inputTokens();
        operationalRow.outputTokens = metricRow.outputTokens();
        operationalRow.totalTokens = metricRow.totalTokens();
        return operationalRow;
    }

    private OperationalMonitoringRow toOperationalMonitoringRow(
        MiraOperationalMetricsQueryService.OperationalMetricRow metricRow
    ) {
        var windowStartInclusive = parseTimestamp(metricRow.bucketStart());
        var windowEndExclusive = parseTimestamp(metricRow.bucketEndExclusive());
        if (windowStartInclusive == null || windowEndExclusive == null) {
            return null;
        }
        var platformComputedAt = parseTimestamp(metricRow.platformComputedAt());
        return new OperationalMonitoringRow(
            windowStartInclusive.instant(),
            windowEndExclusive.instant(),
            platformComputedAt == null ? null : platformComputedAt.instant(),
            metricRow.interactionQueriesCount(),
            metricRow.interactionErrorsCount(),
            metricRow.platformQueriesCount(),
            metricRow.platformErrorsCount(),
            metricRow.interactionAvgLatencyMs(),
            metricRow.interactionP95LatencyMs(),
            metricRow.platformAvgLatencyMs(),
            metricRow.platformP95LatencyMs(),
            metricRow.inputTokens(),
            metricRow.outputTokens(),
            metricRow.totalTokens()
        );
    }

    /**
     * Scans the histories in order hourly, daily, weekly, monthly, each from its newest row, and
     * keeps the first row with interaction data and the first with platform data. latestTimestamp
     * is the later of the two rows.
     */
    private void applyLatestOperationalMetrics(OperationalMetricsSection section) {
        OperationalRow latestInteraction = null;
        OperationalRow latestPlatform = null;
        for (List<OperationalRow> rows : List.of(
            section.hourlyHistory,
            section.dailyHistory,
            section.weeklyHistory,
            section.monthlyHistory
        )) {
            if (latestInteraction == null) {
                for (int i = rows.size() - 1; i >= 0; i -= 1) {
                    OperationalRow row = rows.get(i);
                    if (
                        row.interactionQueriesCount != null ||
                        row.interactionErrorsCount != null ||
                        row.interactionAvgLatencyMs != null ||
                        row.interactionP95LatencyMs != null ||
                        row.inputTokens != null ||
                        row.outputTokens != null ||
                        row.totalTokens != null
                    ) {
                        latestInteraction = row;
                        break;
                    }
                }
            }
            if (latestPlatform == null) {
                for (int i = rows.size() - 1; i >= 0; i -= 1) {
                    OperationalRow row = rows.get(i);
                    if (hasPlatformMetric(row)) {
                        latestPlatform = row;
                        break;
                    }
                }
            }
        }
        OperationalRow latest = latestInteraction;
        if (
            latest == null ||
            (latestPlatform != null && latestPlatform.timestamp.instant().isAfter(latest.timestamp.instant()))
        ) {
            latest = latestPlatform;
        }
        if (latest != null) {
            section.latestTimestamp = latest.timestamp.rawValue();
        }
        if (latestInteraction != null) {
            section.latestInteractionAvgLatencyMs = latestInteraction.interactionAvgLatencyMs;
            section.latestInteractionP95LatencyMs = latestInteraction.interactionP95LatencyMs;
            section.latestInteractionQueriesCount = latestInteraction.interactionQueriesCount;
            section.latestInteractionErrorsCount = latestInteraction.interactionErrorsCount;
            section.latestInteractionErrorRatePct = computeErrorRatePct(
                latestInteraction.interactionQueriesCount,
                latestInteraction.interactionErrorsCount
            );
            section.inputTokens = latestInteraction.inputTokens;
            section.outputTokens = latestInteraction.outputTokens;
            section.totalTokens = latestInteraction.totalTokens;
        }
        if (latestPlatform != null) {
            section.latestPlatformAvgLatencyMs = latestPlatform.platformAvgLatencyMs;
            section.latestPlatformP95LatencyMs = latestPlatform.platformP95LatencyMs;
            section.latestPlatformQueriesCount = latestPlatform.platformQueriesCount;
            section.latestPlatformErrorsCount = latestPlatform.platformErrorsCount;
            section.latestPlatformErrorRatePct = computeErrorRatePct(
                latestPlatform.platformQueriesCount,
                latestPlatform.platformErrorsCount
            );
        }
    }

    /**
     * Example: 3 errors out of 120 queries give 2.5. Null errors count as 0, and a null or
     * non-positive query count gives null.
     */
    private Double computeErrorRatePct(Long queriesCount, Long errorsCount) {
        if (queriesCount == null || queriesCount <= 0) {
            return null;
        }
        return 100.0 * (errorsCount == null ? 0 : errorsCount) / queriesCount;
    }

    /**
     * Trims only; case is kept and null stays null.
     */
    private static String normalizeIdentifier(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Builds one snapshot per bucket start in the window. Each requested metric source fills the
     * inputs of the buckets whose start matches a returned row, and a bucket's snapshot lists the
     * metric ids whose source failed.
     */
    public Map<Instant, MiraAgentMonitoringSnapshot> loadMonitoringSnapshots(
            AbstractMiraInfra infra,
            KnownAgent agent,
            MiraSettings settings,
            Set<String> metricIdsToLoad,
            Instant evaluatedAt,
            TimeBucket timeBucket,
            Instant windowStartInclusive,
            Instant windowEndExclusive,
            boolean includeCurrentBucket) throws Exception {
        // Uses the settings timezone for bucket boundaries in every source read here.
        ZoneId monitoringTimezone = ZoneId.of(settings.timezone);
        Set<AlertMetricCatalog.Source> sectionsToLoad =
                metricIdsToLoad.stream().map(AlertMetricCatalog::metricSource).collect(Collectors.toSet());
        Map<Instant, MonitoringInputs> inputsByBucket = new LinkedHashMap<>();
        // The first bucket starts exactly at windowStartInclusive, and each next start is the
        // previous bucket's end. A start at or after the end gives no buckets.
        for (Instant start = windowStartInclusive; start.isBefore(windowEndExclusive);
                start = timeBucket.getBucketEndExclusive(start, monitoringTimezone)) {
            inputsByBucket.put(start, new MonitoringInputs(includeCurrentBucket));
        }
        // An empty window returns an empty map without querying any source.
        if (inputsByBucket.isEmpty()) {
            return Map.of();
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.OPERATIONAL)) {
            loadMonitoringSection(AlertMetricCatalog.Source.OPERATIONAL, inputsByBucket, agent, (sectionInputs, failures) -> {
                // Uptime metrics are read only when at least one is requested.
                if (metricIdsToLoad.stream().anyMatch(AlertMetricCatalog::isUptimeMetric)) {
                    loadUptimeMonitoringValues(
                            sectionInputs,
                            agent,
                            windowStartInclusive,
                            windowEndExclusive,
                            timeBucket,
                            monitoringTimezone,
                            settings.metricsWeekStartDay,
                            failures);
                }
                // Operational rows are read only for operational ids other than uptime, which have
                // their own source.
                boolean operationalRowsNeeded = metricIdsToLoad.stream()
                        .anyMatch(metricId -> AlertMetricCatalog.metricSource(metricId) == AlertMetricCatalog.Source.OPERATIONAL
                                && !AlertMetricCatalog.isUptimeMetric(metricId));
                if (operationalRowsNeeded) {
                    List<OperationalMonitoringRow> rows = loadOperationalMonitoringRows(
                            agent,
                            timeBucket,
                            windowStartInclusive,
                            windowEndExclusive,
                            settings,
                            monitoringTimezone,
                            failures);
                    // Rows are matched to buckets by exact start instant; rows with no prepared
                    // bucket are ignored.
                    for (OperationalMonitoringRow row : rows) {
                        MonitoringInputs bucketInputs = sectionInputs.get(row.windowStartInclusive());
                        if (bucketInputs != null) {
                            addOperationalMonitoringValues(
                                    bucketInputs,
                                    List.of(row),
                                    timeBucket,
                                    row.windowEndExclusive(),
                                    monitoringTimezone,
                                    evaluatedAt);
                        }
                    }
                }
            });
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.USAGE)) {
            loadMonitoringSection(AlertMetricCatalog.Source.USAGE, inputsByBucket, agent, (sectionInputs, failures) -> {
                var capabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
                // An agent with no usage capability adds nothing, without counting as a failure.
                if (!capabilities.anySupported()) return;
                List<MiraMetricsDatamodel.MiraUsageMetricsRow> usageRows = readUsageMetricRows(agent, timeBucket,
                        windowStartInclusive, windowEndExclusive, capabilities, monitoringTimezone,
                        settings.metricsWeekStartDay);
                for (MiraMetricsDatamodel.MiraUsageMetricsRow usageRow : usageRows) {
                    // Instant.parse needs a strict ISO instant here; a malformed bucket start
                    // throws inside the section loader.
                    Instant bucketStart = Instant.parse(usageRow.bucketStart());
                    var bucketInputs = sectionInputs.get(bucketStart);
                    if (bucketInputs == null) continue;
                    Instant bucketEnd = Instant.parse(usageRow.bucketEndExclusive());
                    // Active users and conversations are stored under the activity metric ids, one
                    // value each per bucket.
                    addUsageMonitoringValue(bucketInputs, "activity.distinct_users_count", timeBucket,
                            usageRow.activeUsersCount(), bucketStart, bucketEnd, monitoringTimezone, evaluatedAt);
                    addUsageMonitoringValue(bucketInputs, "activity.conversations", timeBucket,
                            usageRow.conversationsCount(), bucketStart, bucketEnd, monitoringTimezone, evaluatedAt);
                }
            });
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.COST)) {
            loadMonitoringSection(AlertMetricCatalog.Source.COST, inputsByBucket, agent, (sectionInputs, failures) -> {
                // Agents whose infrastructure does not support cost add nothing.
                if (!infra.supportsCostMetricsForAgent(agent)) {
                    return;
                }
                var rows = miraCostMetricsQueryService.listAgentRows(
                        infra,
                        agent.id,
                        timeBucket,
                        monitoringTimezone,
                        settings.metricsWeekStartDay,
                        settings.modelPricingModels,
                        windowStartInclusive,
                        windowEndExclusive);
                for (var row : rows) {
                    Instant bucketStart = Instant.parse(row.bucketStart());
                    var bucketInputs = sectionInputs.get(bucketStart);
                    // Buckets without an estimated cost add no value.
                    if (bucketInputs != null && row.estimatedCost() != null) {
                        addMonitoringValue(
                                bucketInputs,
                                "consumption.cost.total",
                                monitoringValue(
                                        "consumption.cost.total",
                                        timeBucket,
                                        row.estimatedCost(),
                                        evaluatedAt,
                                        null,
                                        bucketStart,
                                        timeBucket.getBucketEndExclusive(bucketStart, monitoringTimezone),
                                        monitoringTimezone,
                                        null));
                    }
                }
            });
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.DERIVED)) {
            loadMonitoringSection(AlertMetricCatalog.Source.DERIVED, inputsByBucket, agent, (sectionInputs, failures) -> {
                // Only derived ids are requested from the derived service, which returns one
                // series per id.
                Set<String> derivedIds = metricIdsToLoad.stream()
                        .filter(id -> AlertMetricCatalog.metricSource(id) == AlertMetricCatalog.Source.DERIVED)
                        .collect(Collectors.toSet());
                Map<String, List<MiraMetricsDatamodel.MiraMetricBucket>> series = miraDerivedMetricsQueryService.listRows(
                        infra,
                        agent,
                        settings,
                        derivedIds,
                        timeBucket,
                        monitoringTimezone,
                        windowStartInclusive,
                        windowEndExclusive);
                for (var metric : series.entrySet()) {
                    for (MiraMetricsDatamodel.MiraMetricBucket row : metric.getValue()) {
                        var inputs = sectionInputs.get(row.window().startInclusive());
                        // Buckets with no result are skipped; sample count and latest source
                        // timestamp come from the result.
                        if (inputs != null && row.result() != null) {
                            addMonitoringValue(
                                    inputs,
                                    metric.getKey(),
                                    monitoringValue(
                                            metric.getKey(),
                                            timeBucket,
                                            row.result().value(),
                                            evaluatedAt,
                                            row.result().latestSourceTimestamp(),
                                            row.window().startInclusive(),
                                            row.window().endExclusive(),
                                            monitoringTimezone,
                                            row.result().sampleCount()));
                        }
                    }
                }
            });
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.BUSINESS)) {
            loadMonitoringSection(AlertMetricCatalog.Source.BUSINESS, inputsByBucket, agent, (sectionInputs, failures) -> {
                // Reads KPI datasets with the auth context from
                // DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey, since no caller auth reaches
                // this method, and with no trend budget limit.
                List<BusinessKPICard> businessKPIs = loadBusinessKPIs(
                        DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey(),
                        agent,
                        settings,
                        monitoringTimezone,
                        Map.of(timeBucket, windowStartInclusive),
                        windowEndExclusive,
                        Integer.MAX_VALUE,
                        metricIdsToLoad,
                        failures);
                for (BusinessKPICard card : businessKPIs) {
                    String metricId = AlertMetricCatalog.businessKPIMetricId(card.id);
                    // Each trend point's date is parsed as its bucket start and matched to a
                    // prepared bucket.
                    for (var point : card.trend(timeBucket)) {
                        Instant bucketStart = Instant.parse(point.date);
                        var bucketInputs = sectionInputs.get(bucketStart);
                        if (bucketInputs == null) {
                            continue;
                        }
                        addMonitoringValue(bucketInputs, metricId, monitoringValue(
                                metricId,
                                timeBucket,
                                point.value,
                                evaluatedAt,
                                point.latestSourceTimestamp,
                                bucketStart,
                                timeBucket.getBucketEndExclusive(bucketStart, monitoringTimezone),
                                monitoringTimezone,
                                null));
                    }
                }
            });
        }
        Map<Instant, MiraAgentMonitoringSnapshot> snapshots = new LinkedHashMap<>();
        // For each bucket, any requested metric whose source section failed there is reported as
        // failed.
        inputsByBucket.forEach((start, inputs) -> {
            Set<String> failedMetricIds = new LinkedHashSet<>();
            for (String metricId : metricIdsToLoad) {
                if (inputs.failedSections.contains(AlertMetricCatalog.metricSource(metricId))) {
                    failedMetricIds.add(metricId);
                }
            }
            snapshots.put(start, new MiraAgentMonitoringSnapshot(inputs.observations, inputs.failures, failedMetricIds));
        });
        return snapshots;
    }

    public record HomeDashboardAgent(
            String infrastructureName,
            String id,
            String displayName,
            MiraInfraType type
    ) {
    }

    /**
     * Variant that takes plain agent records and can add today's partial day. The windows use
     * literal 29 and 30 days in place of the constants.
     */
    public HomeDashboardResponse getHomeDashboard(
            List<HomeDashboardAgent> readableAgents,
            @NonNull MiraSettings settings,
            boolean includeCurrentDay
    ) {
        HomeDashboardResponse response = new HomeDashboardResponse();
        Map<String, HomeDashboardAgent> agentsByKey = new LinkedHashMap<>();
        for (HomeDashboardAgent agent : readableAgents) {
            if (agent == null || StringUtils.isBlank(agent.infrastructureName) || StringUtils.isBlank(agent.id)) {
                continue;
            }
            agentsByKey.put(getAgentKey(agent.infrastructureName, agent.id), agent);
        }

        // The current period is the 30 days ending with the last complete day; the previous period is the 30 days before it.
        ZoneId platformMetricsZone = ZoneId.of(settings.timezone);
        LocalDate lastCompleteDay = LocalDate.now(platformMetricsZone).minusDays(1);
        LocalDate dashboardStartDay = lastCompleteDay.minusDays(29);
        Instant dashboardRowsStartInclusive = dashboardStartDay.atStartOfDay().atZone(platformMetricsZone).toInstant();
        Instant dashboardRowsEndExclusive = lastCompleteDay.plusDays(1).atStartOfDay().atZone(platformMetricsZone).toInstant();
        // With includeCurrentDay, daily rows reach one day further (the start of the day after
        // today); totals and top agents still stop at the last complete day.
        Instant dailyHistoryEndExclusive = includeCurrentDay
                ? lastCompleteDay.plusDays(2).atStartOfDay().atZone(platformMetricsZone).toInstant()
                : dashboardRowsEndExclusive;
        Instant previousDashboardRowsStartInclusive = dashboardStartDay.minusDays(30).atStartOfDay().atZone(platformMetricsZone).toInstant();
        LocalDate topAgentsStartDay = lastCompleteDay.minusDays(29);
        Instant topAgentsStartInclusive = topAgentsStartDay.atStartOfDay().atZone(platformMetricsZone).toInstant();
        Instant previousTopAgentsStartInclusive = topAgentsStartDay.minusDays(30).atStartOfDay().atZone(platformMetricsZone).toInstant();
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
        response.metricsComputationTimezone = platformMetricsZone.getId();
        response.currentPeriodStartInclusive = dashboardRowsStartInclusive.toString();
        response.currentPeriodEndExclusive = dashboardRowsEndExclusive.toString();
        response.previousPeriodStartInclusive = previousDashboardRowsStartInclusive.toString();
        response.previousPeriodEndExclusive = dashboardRowsStartInclusive.toString();
        fillHomeDashboardDailyMetrics(response, metricRows.dailyRows(), lastCompleteDay, platformMetricsZone, includeCurrentDay);
        HomeDashboardMetricTotals previousTotals = getHomeDashboardMetricTotals(
                metricRows.previousDailyRows(),
                previousDashboardRowsStartInclusive.atZone(platformMetricsZone).toLocalDate(),
                dashboardRowsStartInclusive.atZone(platformMetricsZone).toLocalDate().minusDays(1),
                platformMetricsZone
        );
        response.previousTotalCalls = previousTotals.calls();
        response.previousTotalTokens = previousTotals.tokens();

        response.topAgentsByCalls = buildHomeDashboardTopAgents(agentsByKey, metricRows.topAgentsByCalls());
        response.topAgentsByTokens = buildHomeDashboardTopAgents(agentsByKey, metricRows.topAgentsByTokens());
        return response;
    }

    /**
     * Builds the overview for 24 hours, 7 days or 30 days ending at endExclusive. The operational,
     * business and cost parts each catch their own failures and set an error string, so one
     * failing part does not hide the others.
     */
    public OverviewResponse getOverview(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent,
            MiraSettings settings, ZoneId viewTimezone,
            String timeRange, String endExclusiveValue) throws Exception {
        int days = switch (timeRange) {
            case "24HOURS" -> 1;
            case "7DAYS" -> 7;
            case "30DAYS" -> 30;
            default -> throw new IllegalArgumentException("Unsupported overview time range: " + timeRange);
        };
        Instant end = parseCostMetricsInstant(endExclusiveValue, "endExclusive");
        Instant start = end.minus(days, java.time.temporal.ChronoUnit.DAYS);
        Instant previousStart = start.minus(days, java.time.temporal.ChronoUnit.DAYS);
        // 30-day views use daily operational buckets and shorter ones hourly; cost uses hourly
        // buckets only for 24 hours.
        TimeBucket operationalBucket = days == 30 ? TimeBucket.DAY : TimeBucket.HOUR;
        TimeBucket costBucket = days == 1 ? TimeBucket.HOUR : TimeBucket.DAY;
        OverviewResponse response = new OverviewResponse();
        response.performance.metricsComputationTimezone = settings.timezone;
        response.performance.viewTimezone = viewTimezone.getId();
        response.performance.metricsWeekStartDay = settings.metricsWeekStartDay;
        response.performance.usageStats = null;
        try {
            OperationalMetricsSection section = response.performance.operationalMetrics;
            section.platformMetricsTimezone = settings.timezone;
            section.viewTimezone = viewTimezone.getId();
            section.metricsWeekStartDay = settings.metricsWeekStartDay;
            // Rows start at the previous window, so the previous-period summaries have data.
            Instant firstBucket = operationalBucket.truncateToBucketStart(
                    previousStart, viewTimezone, settings.metricsWeekStartDay);
            List<Exception> failures = new ArrayList<>();
            List<OperationalRow> rows = new ArrayList<>();
            for (MiraOperationalMetricsQueryService.OperationalMetricRow row : loadOperationalMetricRows(
                    agent, operationalBucket, firstBucket, end, settings, viewTimezone, failures)) {
                OperationalRow converted = toOperationalRow(row);
                if (converted != null) {
                    rows.add(converted);
                }
            }
            rows.sort(Comparator.comparing(row -> row.timestamp.instant));
            if (operationalBucket == TimeBucket.HOUR) {
                section.hourlyHistory = rows;
            } else {
                section.dailyHistory = rows;
            }
            section.dataThroughAt = readOperationalMetricsDataThroughAt(
                    agent, section, firstBucket, end, ZoneId.of(settings.timezone), settings.metricsWeekStartDay);
            applyOverviewOperationalSummaries(section, end);
            // Latest values are derived only when rows exist; otherwise they stay null.
            if (!rows.isEmpty()) {
                applyLatestOperationalMetrics(section);
            }
            if (!failures.isEmpty()) {
                response.operationalError = "Operational metrics could not be loaded.";
            }
        } catch (Exception e) {
            logger.warnV(e, "Failed to load MIRA overview operational metrics for %s/%s",
                    agent.infrastructureName, agent.id);
            response.operationalError = "Operational metrics could not be loaded.";
        }
        try {
            Instant firstBucket = operationalBucket.truncateToBucketStart(
                    previousStart, viewTimezone, settings.metricsWeekStartDay);
            // Extends to the end of the bucket containing the last instant before end. Example
            // with hourly buckets and end at 10:20: the bucket starting at 10:00 ends at 11:00, so
            // the partial hour is included.
            Instant businessEnd = operationalBucket.getBucketEndExclusive(operationalBucket.truncateToBucketStart(
                    end.minusNanos(1), viewTimezone, settings.metricsWeekStartDay), viewTimezone);
            response.performance.businessKPIs = loadBusinessKPIs(authCtx, agent, settings, viewTimezone,
                    Map.of(operationalBucket, firstBucket), businessEnd, Integer.MAX_VALUE, null, null);
            // Start of the current period aligned to a bucket, used to decide which cards have a
            // trend point inside the current window.
            Instant currentFirstBucket = operationalBucket.truncateToBucketStart(
                    start, viewTimezone, settings.metricsWeekStartDay);
            // Cards with no trend point in the current period get their values from a wider history
            Set<String> missingValueIds = response.performance.businessKPIs.stream()
                    .filter(card -> card.emptyReason == null
                            || "No valid KPI data is available for this agent.".equals(card.emptyReason))
                    .filter(card -> card.trend(operationalBucket).stream()
                            .noneMatch(point -> !Instant.parse(point.date).isBefore(currentFirstBucket)
                                    && Instant.parse(point.date).isBefore(end)))
                    .map(card -> AlertMetricCatalog.businessKPIMetricId(card.id))
                    .collect(java.util.stream.Collectors.toSet());
            // The fallback read uses a trend budget of 0, so it yields only current, previous and
            // delta values, and it is limited to the missing ids.
            if (!missingValueIds.isEmpty()) {
                List<BusinessKPICard> fallbackCards = loadBusinessKPIs(authCtx, agent, settings, viewTimezone,
                        getBusinessKPIHistoryStarts(settings, viewTimezone, end),
                        end.atZone(viewTimezone).toLocalDate().plusDays(1).atStartOfDay(viewTimezone).toInstant(),
                        0, missingValueIds, null);
                Map<String, BusinessKPICard> fallbacksById = fallbackCards.stream().collect(
                        java.util.stream.Collectors.toMap(card -> card.id, java.util.function.Function.identity(),
                                (first, second) -> second));
                // Values are copied only when the fallback has a current value; the empty reason
                // is replaced with the fallback's as well.
                for (BusinessKPICard card : response.performance.businessKPIs) {
                    BusinessKPICard fallback = fallbacksById.get(card.id);
                    if (fallback != null && fallback.currentValue != null) {
                        card.currentValue = fallback.currentValue;
                        card.previousValue = fallback.previousValue;
                        card.deltaValue = fallback.deltaValue;
                        card.latestTimestamp = fallback.latestTimestamp;
                        card.emptyReason = fallback.emptyReason;
                    }
                }
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            logger.warnV(e, "Failed to load MIRA overview business metrics for %s/%s",
                    agent.infrastructureName, agent.id);
            response.businessError = "Business metrics could not be loaded.";
        }
        // A failure of the previous-period cost is only logged; costError reflects the current
        // period only.
        if (infra.supportsCostMetricsForAgent(agent)) {
            try {
                response.costMetrics = loadCostMetrics(infra, agent, settings, viewTimezone,
                        costBucket.getDatasetValue(), start.toString(), end.toString());
            } catch (Exception e) {
                logger.warnV(e, "Failed to load MIRA overview cost metrics for %s/%s",
                        agent.infrastructureName, agent.id);
                response.costError = "Cost data could not be loaded.";
            }
            try {
                response.previousCostMetrics = loadCostMetrics(infra, agent, settings, viewTimezone,
                        costBucket.getDatasetValue(), previousStart.toString(), start.toString());
            } catch (Exception e) {
                logger.warnV(e, "Failed to load MIRA overview previous cost metrics for %s/%s",
                        agent.infrastructureName, agent.id);
            }
        }
        return response;
    }

    /**
     * Loads KPI cards whose trends cover whole buckets. Truncating the instant just before
     * endExclusive keeps an end exactly on a boundary B from adding an empty bucket: the last
     * bucket then ends at B.
     */
    public List<BusinessKPICard> loadBusinessKPIBuckets(AuthCtx authCtx,
                                                        KnownAgent agent,
                                                        MiraSettings settings,
                                                        ZoneId viewTimezone,
                                                        TimeBucket timeBucket,
                                                        Instant startInclusive,
                                                        Instant endExclusive,
                                                        Set<String> metricIds) throws Exception {
        Instant firstBucketStart = timeBucket.firstBucketStartOnOrAfter(startInclusive, viewTimezone,
                settings.metricsWeekStartDay);
        Instant lastBucketStart = timeBucket.truncateToBucketStart(endExclusive.minusNanos(1), viewTimezone,
                settings.metricsWeekStartDay);
        Instant lastBucketEnd = timeBucket.getBucketEndExclusive(lastBucketStart, viewTimezone);
        return loadBusinessKPIs(authCtx, agent, settings, viewTimezone,
                Map.of(timeBucket, firstBucketStart), lastBucketEnd, Integer.MAX_VALUE, metricIds, null);
    }

    /**
     * Averages the finite values of one KPI in the range and returns the latest contributing
     * timestamp; it returns null when no finite value exists.
     */
    public MiraMetricsDatamodel.@Nullable MiraMetricAggregationResult computeBusinessKPIAverage(AuthCtx authCtx,
                                                                                                  KnownAgent agent,
                                                                                                  MiraSettings settings,
                                                                                                  String kpiId,
                                                                                                  Instant startInclusive,
                                                                                                  Instant endExclusive) throws Exception {
        DoubleSummaryStatistics average = new DoubleSummaryStatistics();
        Instant[] latestSourceTimestamp = new Instant[1];
        forEachBusinessKPIValue(authCtx, agent, kpiId, startInclusive, endExclusive, row -> {
            // NaN and infinite values are skipped, so they neither skew the average nor advance
            // the latest timestamp.
            if (!Double.isFinite(row.value())) {
                return;
            }
            average.accept(row.value());
            if (latestSourceTimestamp[0] == null || row.timestamp().isAfter(latestSourceTimestamp[0])) {
                latestSourceTimestamp[0] = row.timestamp();
            }
        });
        // A set interrupt flag becomes an InterruptedException here instead of being returned as
        // an average.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // Example: values 2, 4 and 9 give 5.0 with a count of 3.
        return average.getCount() == 0 ? null
                : new MiraMetricsDatamodel.MiraMetricAggregationResult(average.getAverage(), average.getCount(),
                latestSourceTimestamp[0]);
    }

    /**
     * Returns interaction query and error counts for two adjacent windows, keyed "previous" and
     * "current". Both windows are validated first, and only interaction counts are filled in the
     * rows.
     */
    public Map<String, OperationalRow> loadMonitoringOperationalSummaries(
            KnownAgent agent, ZoneId timezone,
            String previousStartInclusive, String startInclusive, String endExclusive) throws Exception {
        var previousStart = java.time.Instant.parse(previousStartInclusive);
        var start = java.time.Instant.parse(startInclusive);
        var end = java.time.Instant.parse(endExclusive);
        // Each window must be positive and no longer than six months; validating both keeps the
        // pair within one year.
        validateMonitoringSummaryRange(previousStart, start, timezone);
        validateMonitoringSummaryRange(start, end, timezone);
        var summaries = new LinkedHashMap<String, OperationalRow>();
        var windows = List.of(
                new MiraLightLogsStorageReader.OperationalMetricWindowRequest(
                        "previous", DKUDateUtils.isoFormatUTC(previousStart.toEpochMilli()), DKUDateUtils.isoFormatUTC(start.toEpochMilli())),
                new MiraLightLogsStorageReader.OperationalMetricWindowRequest(
                        "current", DKUDateUtils.isoFormatUTC(start.toEpochMilli()), DKUDateUtils.isoFormatUTC(end.toEpochMilli())));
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
     * Reloads the operational section without evaluating monitoring; the statuses keep their
     * defaults.
     */
    public OperationalMetricsRefreshResponse getOperationalMetricsRefresh(
            KnownAgent agent,
            MiraSettings settings,
            @NonNull ZoneId viewTimezone) {
        var response = new OperationalMetricsRefreshResponse();
        response.operationalMetrics = loadOperationalMetrics(agent, settings, viewTimezone);
        return response;
    }

    /**
     * Reloads usage without monitoring; usageStats is null when the agent has no usage capability.
     */
    public UsageStatsRefreshResponse getUsageStatsRefresh(
            AbstractMiraInfra infra,
            KnownAgent agent,
            MiraSettings settings,
            @NonNull ZoneId viewTimezone) {
        var responseNow = Instant.now();
        var response = new UsageStatsRefreshResponse();
        response.usageStats = getUsageStats(infra, agent, settings, viewTimezone, responseNow);
        return response;
    }

    /**
     * Reloads KPI cards without monitoring; each status stays as computed from the card's
     * thresholds.
     */
    public BusinessKPIsRefreshResponse getBusinessKPIsRefresh(
            AuthCtx authCtx,
            KnownAgent agent,
            MiraSettings settings,
            @NonNull ZoneId viewTimezone) throws Exception {
        var responseNow = Instant.now();
        var response = new BusinessKPIsRefreshResponse();
        response.businessKPIs = loadBusinessKPIs(authCtx, agent, settings, viewTimezone, responseNow);
        return response;
    }

    /**
     * Collects each distinct metric's history by fetching pages of up to 90 buckets until the end.
     * Ids containing ".platform_side." use the settings timezone; all others use the requested
     * one.
     */
    public Map<String, MiraAlertOccurrencesService.MetricHistory> getMonitoringMetricHistories(
            AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent, MiraSettings settings,
            List<String> metricIds, TimeBucket timeBucket, ZoneId timezone, Instant start, Instant end) throws Exception {
        var histories = new LinkedHashMap<String, MiraAlertOccurrencesService.MetricHistory>();
        for (var id : metricIds.stream().distinct().toList()) {
            var history = new MiraAlertOccurrencesService.MetricHistory();
            var metricTimezone = id.contains(".platform_side.")
                    ? java.time.ZoneId.of(settings.timezone) : timezone;
            // The first page starts at the bucket containing start, so the first point may begin
            // before start.
            Instant pageStart = timeBucket.truncateToBucketStart(start, metricTimezone, settings.metricsWeekStartDay);
            do {
                var page = getAlertMetricHistory(authCtx, infra, agent, settings, id,
                        timeBucket, metricTimezone, pageStart, end);
                history.points.addAll(page.points);
                history.sourceUnavailable |= page.sourceUnavailable;
                // A null nextStart ends paging by jumping to end.
                pageStart = page.nextStart == null ? end : Instant.ofEpochMilli(page.nextStart);
            } while (pageStart.isBefore(end));
            histories.put(id, history);
        }
        return histories;
    }

    /**
     * Fetches one page of bucket values for a single metric from its source. Every bucket start in
     * the page gets a point, null when the source had no value, and points whose bucket ends after
     * now are marked partial.
     */
    public MiraAlertOccurrencesService.MetricHistory getAlertMetricHistory(
            AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent, MiraSettings settings,
            String metricId, TimeBucket timeBucket, ZoneId timezone, Instant start, Instant end) throws Exception {
        List<Instant> bucketStarts = new ArrayList<>();
        // A page holds at most 90 buckets; pageEnd is where the next page starts
        Instant pageEnd = start;
        // Example: 200 hourly buckets give a first page of 90; pageEnd is then start plus 90 hours
        // and is returned as nextStart.
        while (pageEnd.isBefore(end) && bucketStarts.size() < 90) {
            bucketStarts.add(pageEnd);
            pageEnd = timeBucket.getBucketEndExclusive(pageEnd, timezone);
        }
        Instant now = Instant.now();
        Map<Long, Double> values = new LinkedHashMap<>();
        List<Exception> failures = new ArrayList<>();
        // Checked before the operational branch because uptime ids belong to the operational
        // source but are served by the uptime service.
        if (AlertMetricCatalog.isUptimeMetric(metricId)) {
            var uptime = miraUptimeService.getUptimeMetrics(agent.infrastructureName, agent.id,
                    timeBucket, start.toString(), pageEnd.toString(), timezone.getId(), settings.metricsWeekStartDay);
            for (MiraUptimeService.UptimeMetricPoint point : uptime.metrics) {
                values.put(Instant.parse(point.bucketStart).toEpochMilli(), uptimeMetricValue(metricId, point));
            }
        } else if (AlertMetricCatalog.metricSource(metricId) == AlertMetricCatalog.Source.OPERATIONAL) {
            for (var row : loadOperationalMonitoringRows(agent, timeBucket, start, pageEnd, settings, timezone, failures)) {
                var inputs = new MonitoringInputs();
                addOperationalMonitoringValues(inputs, List.of(row), timeBucket, pageEnd, timezone, now);
                // Reuses the monitoring helpers to compute the metric for this row, then reads
                // back only the requested id.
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
            // A trend budget of 90 matches the page size.
            var cards = loadBusinessKPIs(authCtx, agent, settings, timezone, Map.of(timeBucket, start), pageEnd, 90, Set.of(metricId), failures);
            for (var card : cards) {
                for (var point : card.trend(timeBucket)) {
                    values.put(Instant.parse(point.date).toEpochMilli(), point.value);
                }
            }
        }
        var response = new MiraAlertOccurrencesService.MetricHistory();
        // Only the operational and business branches record failures, so other sources never
        // report as unavailable.
        response.sourceUnavailable = !failures.isEmpty();
        response.nextStart = pageEnd.isBefore(end) ? pageEnd.toEpochMilli() : null;
        for (Instant bucketStart : bucketStarts) {
            var point = new MiraAlertOccurrencesService.MetricPoint();
            point.timestamp = bucketStart.toEpochMilli();
            point.value = values.get(point.timestamp);
            point.partial = timeBucket.getBucketEndExclusive(bucketStart, timezone).isAfter(now);
            response.points.add(point);
        }
        return response;
    }
    @Autowired private MiraDerivedMetricsQueryService miraDerivedMetricsQueryService;

    /**
     * Generic-granularity counterpart of dailyMonitoringValue without the complete-day check.
     * Non-finite values or a missing compute time or window end give a value without an
     * observation.
     */
    private MonitoringMetricValue monitoringValue(
            String metricId,
            TimeBucket granularity,
            double value,
            @Nullable Instant computedAt,
            @Nullable Instant latestContributingSourceTimestamp,
            Instant windowStartInclusive,
            @Nullable Instant windowEndExclusive,
            ZoneId monitoringTimezone,
            @Nullable Long sampleCount) {
        MonitoringMetricValue metricValue = new MonitoringMetricValue(value, null, null);
        if (!Double.isFinite(value) || computedAt == null || windowEndExclusive == null) {
            return metricValue;
        }
        var observation = new MonitoringObservation(
                metricId,
                granularity,
                value,
                computedAt,
                latestContributingSourceTimestamp,
                windowStartInclusive,
                windowEndExclusive,
                monitoringTimezone,
                sampleCount);
        return new MonitoringMetricValue(observation.value(), observation);
    }

    /**
     * Reads uptime buckets for the window and adds four reliability metrics to each matching
     * bucket. A failure is logged and recorded in failures instead of being thrown; interrupts
     * propagate.
     */
    private void loadUptimeMonitoringValues(
        Map<Instant, MonitoringInputs> inputsByBucket,
        KnownAgent agent,
        Instant historyStart,
        Instant windowEndExclusive,
        TimeBucket granularity,
        ZoneId monitoringTimezone,
        DayOfWeek weekStartDay,
        List<Exception> failures
    ) throws InterruptedException {
        try {
            MiraUptimeService.UptimeMetricsResponse response = miraUptimeService.getUptimeMetrics(
                agent.infrastructureName,
                agent.id,
                granularity,
                historyStart.toString(),
                windowEndExclusive.toString(),
                monitoringTimezone.getId(),
                weekStartDay
            );
            for (final var metric : response.metrics) {
                final ParsedInstant timestamp = parseTimestamp(metric.bucketStart);
                final MonitoringInputs inputs = timestamp == null ? null : inputsByBucket.get(timestamp.instant);
                if (inputs == null) {
                    continue;
                }
                final ParsedInstant bucketEndExclusive = parseTimestamp(metric.bucketEndExclusive);
                final ParsedInstant computedAt = parseTimestamp(metric.computedAt);
                for (final String metricId : List.of(
                    "reliability.uptime_pct",
                    "reliability.uptime_tests_count",
                    "reliability.uptime_successful_tests_count",
                    "reliability.uptime_failed_tests_count")
                ) {
                    // Uptime percentage is null for buckets with no tests; such metrics are
                    // skipped and not stored.
                    final Double value = uptimeMetricValue(metricId, metric);
                    if (value == null) {
                        continue;
                    }
                    addMonitoringValue(inputs, metricId, monitoringValue(
                        metricId,
                        granularity,
                        value,
                        computedAt == null ? null : computedAt.instant,
                        null,
                        timestamp.instant,
                        bucketEndExclusive == null ? null : bucketEndExclusive.instant,
                        monitoringTimezone,
                        metric.totalCount
                    ));
                }
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            logger.warnV(e, "Failed to load Agent Management uptime bucket for %s/%s", agent.infrastructureName, agent.id);
            failures.add(new Exception("Failed to load uptime bucket", e));
        }
    }

    /**
     * History start for each bucket size: hourly buckets reach back 7 × 24 hours, all others six
     * months; each start is truncated to its bucket.
     */
    private Map<TimeBucket, Instant> getBusinessKPIHistoryStarts(MiraSettings settings, ZoneId viewTimezone, Instant now) {
        LocalDate today = now.atZone(viewTimezone).toLocalDate();
        Instant startInclusive = today.minusMonths(6).atStartOfDay(viewTimezone).toInstant();
        Instant hourlyStartInclusive = now.minus(7L, ChronoUnit.DAYS);
        Map<TimeBucket, Instant> historyStarts = new LinkedHashMap<>();
        for (TimeBucket timeBucket : TimeBucket.ALL) {
            Instant cutoff = timeBucket == TimeBucket.HOUR ? hourlyStartInclusive : startInclusive;
            historyStarts.put(timeBucket, timeBucket.truncateToBucketStart(cutoff, viewTimezone, settings.metricsWeekStartDay));
        }
        return historyStarts;
    }

    /**
     * Overview payload: the performance section plus current and previous cost; the error fields
     * mark the parts that failed to load.
     */
    @UIModel
    public static class OverviewResponse {
        public AgentPerformanceResponse performance = new AgentPerformanceResponse();
        @UINullable public CostMetricsSection costMetrics;
        @UINullable public CostMetricsSection previousCostMetrics;
        @UINullable public String operationalError;
        @UINullable public String businessError;
        @UINullable public String costError;
    }

    /**
     * Compares local date-times in the given zone. A start exactly six months before the end
     * passes; one a minute earlier, or any start not before the end, throws.
     */
    static void validateMonitoringSummaryRange(java.time.Instant start, java.time.Instant end, ZoneId timezone) {
        if (!start.isBefore(end) || start.atZone(timezone).toLocalDateTime()
                .isBefore(end.atZone(timezone).minusMonths(6).toLocalDateTime())) {
            throw new IllegalArgumentException("MIRA monitoring summary range must be positive and cannot exceed six months");
        }
    }

    /**
     * Maps a point to one uptime metric. Example: 48 tests with 46 successes give 2 failed tests;
     * the percentage is 100 × uptime, or null with no tests. An unknown id throws
     * IllegalArgumentException.
     */
    private static Double uptimeMetricValue(String metricId, MiraUptimeService.UptimeMetricPoint point) {
        return switch (metricId) {
            case "reliability.uptime_tests_count" -> (double) point.totalCount;
            case "reliability.uptime_successful_tests_count" -> (double) point.okCount;
            case "reliability.uptime_failed_tests_count" -> (double) (point.totalCount - point.okCount);
            case "reliability.uptime_pct" -> point.totalCount == 0 ? null : (100.0 * point.uptime);
            default -> throw new IllegalArgumentException("Unknown uptime metric: " + metricId);
        };
    }
}
