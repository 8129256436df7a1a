package com.daltetra.dip.server.services;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraCostMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraDerivedMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraOperationalMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraUsageMetricsQueryService;
import com.daltetra.dip.mira.storage.MiraLightLogsStorageReader;
import com.daltetra.dip.mira.storage.MiraPortfolioCostStorageReader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the agent overview, performance, cost and portfolio cost responses. Each overview section
 * fails on its own and reports through its own error field.
 */
@Service
public class MiraAgentPerformanceService {
	private static final String MAX_BUSINESS_KPI_RESPONSE_TREND_POINTS_DIP_PROPERTY =
			"dku.mira.maxBusinessKPIResponseTrendPoints";
	private static final int DEFAULT_MAX_BUSINESS_KPI_RESPONSE_TREND_POINTS = 50_000;
	private static final String MAX_ACCUMULATED_BUSINESS_KPI_TREND_BUCKETS_PER_DATASET_PROPERTY =
			"dku.mira.businessKPI.maxAccumulatedTrendBucketsPerDataset";
	private static final int DEFAULT_MAX_ACCUMULATED_BUSINESS_KPI_TREND_BUCKETS_PER_DATASET = 1_000_000;
	private static final int OPERATIONAL_CHART_DAY_COUNT = 30;
	private static final int HOME_DASHBOARD_OPERATIONAL_DAY_COUNT = 30;
	private static final int HOME_DASHBOARD_TOP_AGENTS_DAY_COUNT = 30;
	private static final int HOME_DASHBOARD_TOP_AGENTS_LIMIT = 5;
	private static final int HOURLY_HISTORY_DAY_COUNT = 30;
	private static final int USAGE_HISTORY_MONTH_COUNT = 6;
	private static final int BUSINESS_KPI_HISTORY_MONTH_COUNT = 6;
	private static final int BUSINESS_KPI_HOURLY_HISTORY_DAY_COUNT = 7;
	private static final int COST_HISTORY_MONTH_COUNT = 6;
	private static final int MAX_COST_HISTORY_BUCKET_COUNT = 750;
	@Autowired private MiraOperationalMetricsQueryService miraOperationalMetricsQueryService;
	@Autowired private MiraCostMetricsQueryService miraCostMetricsQueryService;
	@Autowired private MiraDerivedMetricsQueryService miraDerivedMetricsQueryService;
	@Autowired private MiraUsageMetricsQueryService miraUsageMetricsQueryService;
	@Autowired private MiraLightLogsStorageReader miraLightLogsStorageReader;
	@Autowired private MiraSettingsService miraSettingsService;
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private TransactionService transactionService;
	@Autowired private MiraUptimeService miraUptimeService;
	private static final DKULogger logger = DKULogger.getLogger("dku.mira.performance");

	public OverviewResponse getOverview(AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent,
			MiraSettings settings, ZoneId viewTimezone,
			String timeRange, String endExclusiveValue) throws Exception {
		// Only these three range values are accepted. Any other value throws before any query
		// runs.
		int days = switch (timeRange) {
			case "24HOURS" -> 1;
			case "7DAYS" -> 7;
			case "30DAYS" -> 30;
			default -> throw new IllegalArgumentException("Unsupported overview time range: " + timeRange);
		};
		Instant end = parseCostMetricsInstant(endExclusiveValue, "endExclusive");
		// Instant.minus with ChronoUnit.DAYS always subtracts exact 24-hour blocks, so a DST
		// change in the view timezone does not shift start or previousStart. With "7DAYS", start
		// is end minus 168 hours and previousStart is end minus 336 hours.
		Instant start = end.minus(days, java.time.temporal.ChronoUnit.DAYS);
		Instant previousStart = start.minus(days, java.time.temporal.ChronoUnit.DAYS);
		// A 30-day overview charts daily buckets, while 1-day and 7-day overviews chart hourly
		// buckets. Cost uses the opposite split below: hourly only for one day, daily otherwise.
		TimeBucket operationalBucket = days == 30 ? TimeBucket.DAY : TimeBucket.HOUR;
		TimeBucket costBucket = days == 1 ? TimeBucket.HOUR : TimeBucket.DAY;
		OverviewResponse response = new OverviewResponse();
		response.performance.timezone = settings.timezone;
		response.performance.viewTimezone = viewTimezone.getId();
		response.performance.metricsWeekStartDay = settings.metricsWeekStartDay;
		response.performance.usageStats = null;
		try {
			OperationalMetricsSection section = response.performance.operationalMetrics;
			section.platformMetricsTimezone = settings.timezone;
			section.viewTimezone = viewTimezone.getId();
			section.metricsWeekStartDay = settings.metricsWeekStartDay;
			// Operational rows are loaded from the start of the previous period, not the current
			// one. This lets one history cover both halves of the comparison window.
			Instant firstBucket = operationalBucket.truncateToBucketStart(
					previousStart, viewTimezone, settings.metricsWeekStartDay);
			// Row loaders record failures here instead of throwing. Rows that did load are still
			// shown, but the section is flagged with operationalError.
			List<Exception> failures = new ArrayList<>();
			List<OperationalRow> rows = new ArrayList<>();
			for (MiraOperationalMetricsQueryService.OperationalMetricRow row : loadOperationalMetricRows(
					agent, operationalBucket, firstBucket, end, settings, viewTimezone, failures)) {
				OperationalRow converted = toOperationalRow(row);
				// Rows whose conversion returns null are dropped and never reach the history.
				if (converted != null) {
					rows.add(converted);
				}
			}
			// Sorted ascending by bucket start, so the stored history is in time order whatever
			// order the loader returned.
			rows.sort(Comparator.comparing(row -> row.timestamp.instant));
			if (operationalBucket == TimeBucket.HOUR) {
				section.hourlyHistory = rows;
			} else {
				section.dailyHistory = rows;
			}
			// Unlike the bucketing above, this step is given the platform timezone from settings
			// rather than the view timezone.
			section.dataThroughAt = readOperationalMetricsDataThroughAt(
					agent, section, firstBucket, end, ZoneId.of(settings.timezone));
			applyOverviewOperationalSummaries(section, end);
			// The latest-value step runs only when at least one row survived conversion.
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
			// Extends the business window to the end of the bucket holding the last instant before
			// end, so a partial final bucket is included whole. For hourly buckets, an end of
			// 10:30 gives 11:00. An end of exactly 11:00 also gives 11:00, because minusNanos(1)
			// keeps it in the 10:00 bucket.
			Instant businessEnd = operationalBucket.getBucketEndExclusive(operationalBucket.truncateToBucketStart(
					end.minusNanos(1), viewTimezone, settings.metricsWeekStartDay), viewTimezone);
			response.performance.businessKPIs = loadBusinessKPIs(authCtx, agent, settings, viewTimezone,
					Map.of(operationalBucket, firstBucket), businessEnd, Integer.MAX_VALUE, null, null);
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
			// A second, wider query runs only for cards whose trend has no point in
			// [currentFirstBucket, end). Those cards are either non-empty or empty only for lack
			// of valid data.
			if (!missingValueIds.isEmpty()) {
				List<BusinessKPICard> fallbackCards = loadBusinessKPIs(authCtx, agent, settings, viewTimezone,
						getBusinessKPIHistoryStarts(settings, viewTimezone, end),
						end.atZone(viewTimezone).toLocalDate().plusDays(1).atStartOfDay(viewTimezone).toInstant(),
						0, missingValueIds, null);
				// If the fallback returns the same card id twice, the later card wins.
				Map<String, BusinessKPICard> fallbacksById = fallbackCards.stream().collect(
						java.util.stream.Collectors.toMap(card -> card.id, java.util.function.Function.identity(),
								(first, second) -> second));
				for (BusinessKPICard card : response.performance.businessKPIs) {
					BusinessKPICard fallback = fallbacksById.get(card.id);
					// A fallback card with no currentValue leaves the original card untouched.
					// When it does have one, all five summary fields are copied together so they
					// stay consistent.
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
			// Rethrown so the generic catch below does not swallow a thread interruption.
			throw e;
		} catch (Exception e) {
			logger.warnV(e, "Failed to load MIRA overview business metrics for %s/%s",
					agent.infrastructureName, agent.id);
			response.businessError = "Business metrics could not be loaded.";
		}
		// Cost is requested only from infrastructures that report support for this agent.
		// Otherwise both cost fields stay null and costError is not set.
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
				// The previous cost period is [previousStart, start), so it meets the current
				// period with no gap or overlap.
				response.previousCostMetrics = loadCostMetrics(infra, agent, settings, viewTimezone,
						costBucket.getDatasetValue(), previousStart.toString(), start.toString());
			} catch (Exception e) {
				// A failed previous-period load is only logged. previousCostMetrics stays null and
				// costError is left as the current-period load set it.
				logger.warnV(e, "Failed to load MIRA overview previous cost metrics for %s/%s",
						agent.infrastructureName, agent.id);
			}
		}
		return response;
	}

	public AgentPerformanceResponse getPerformance(AuthCtx authCtx,
			AbstractMiraInfra infra,
			KnownAgent agent,
			@NonNull MiraSettings settings,
			@NonNull ZoneId viewTimezone) throws Exception {
		// Captured once so business, usage and operational sections all measure against the same
		// instant.
		Instant responseNow = Instant.now();
		AgentPerformanceResponse response = new AgentPerformanceResponse();
		response.timezone = settings.timezone;
		response.metricsWeekStartDay = settings.metricsWeekStartDay;
		response.viewTimezone = viewTimezone.getId();
		response.businessKPIs = loadBusinessKPIs(authCtx, agent, settings, viewTimezone, responseNow);
		response.usageStats = this.getUsageStats(infra, agent, settings, viewTimezone, responseNow);
		response.operationalMetrics = loadOperationalMetrics(agent, settings, viewTimezone, responseNow);
		return response;
	}

	public CostMetricsSection loadCostMetrics(AbstractMiraInfra infra,
			KnownAgent agent,
			@NonNull MiraSettings settings,
			@NonNull ZoneId viewTimezone,
			@NonNull String timeBucketValue,
			@NonNull String startInclusive,
			@NonNull String endExclusive) throws Exception {
		TimeBucket timeBucket = TimeBucket.fromDatasetValue(timeBucketValue);
		// An unrecognised bucket value is rejected here rather than passed on to the query
		// service.
		if (timeBucket == null) {
			throw new IllegalArgumentException("Unsupported MIRA cost metric bucket: " + timeBucketValue);
		}
		Instant historyStartInclusive = parseCostMetricsInstant(startInclusive, "startInclusive");
		Instant historyEndExclusive = parseCostMetricsInstant(endExclusive, "endExclusive");
		validateCostMetricsRange(historyStartInclusive, historyEndExclusive, viewTimezone, timeBucket);

		CostMetricsSection section = new CostMetricsSection();
		section.currency = settings.modelCostCurrency;
		section.viewTimezone = viewTimezone.getId();
		section.metricsWeekStartDay = settings.metricsWeekStartDay;
		section.historyStartInclusive = historyStartInclusive.toString();
		section.historyEndExclusive = historyEndExclusive.toString();
		section.timeBucket = timeBucket.getDatasetValue();
		section.history =
				miraCostMetricsQueryService.listAgentRows(infra, agent.id, timeBucket, viewTimezone,
								settings.metricsWeekStartDay, settings.modelPricingModels,
								historyStartInclusive, historyEndExclusive)
						.stream()
						.map(MiraAgentPerformanceService::toCostHistoryPoint)
						.toList();
		// Also true for an empty history. A history whose points all have zero interactions is
		// reported as empty too.
		if (section.history.stream().noneMatch(point ->
				point.totalInteractions > 0)) {
			section.emptyReason = "No execution cost data is available for this agent.";
		}
		return section;
	}

	public List<String> loadUnpricedCostModelIds(
			AbstractMiraInfra infra,
			KnownAgent agent,
			@NonNull MiraSettings settings,
			@NonNull ZoneId viewTimezone,
			@NonNull String startInclusive,
			@NonNull String endExclusive) throws Exception {
		Instant rangeStartInclusive = parseCostMetricsInstant(startInclusive, "startInclusive");
		Instant rangeEndExclusive = parseCostMetricsInstant(endExclusive, "endExclusive");
		// The range check always uses daily bucketing here, whatever bucket the cost chart uses.
		validateCostMetricsRange(rangeStartInclusive, rangeEndExclusive, viewTimezone, TimeBucket.DAY);
		return miraCostMetricsQueryService.listUnpricedModelIds(
				infra, agent.id, settings.modelPricingModels, rangeStartInclusive, rangeEndExclusive);
	}

	public PortfolioCostResponse getPortfolioCost(
			List<MiraCostMetricsQueryService.PortfolioCostAgentRef> agentRefs,
			@NonNull MiraSettings settings,
			@NonNull String rangeValue,
			@NonNull ZoneId viewTimezone,
			@NonNull String timeBucketValue,
			@NonNull String endExclusive) throws Exception {
		PortfolioCostWindow window = buildPortfolioCostWindow(rangeValue, viewTimezone, endExclusive);
		TimeBucket timeBucket = TimeBucket.fromDatasetValue(timeBucketValue);
		if (timeBucket == null) {
			throw new IllegalArgumentException("Unsupported MIRA portfolio cost bucket: " + timeBucketValue);
		}
		validateCostMetricsRange(window.currentStartInclusive(), window.currentEndExclusive(),
				viewTimezone, timeBucket);
		PortfolioCostResponse response = new PortfolioCostResponse();
		response.range = window.range().value;
		response.timeBucket = timeBucket.getDatasetValue();
		response.timezone = settings.timezone;
		response.viewTimezone = viewTimezone.getId();
		response.metricsWeekStartDay = settings.metricsWeekStartDay;
		response.currentPeriodStartInclusive = window.currentStartInclusive().toString();
		response.currentPeriodEndExclusive = window.currentEndExclusive().toString();
		response.previousPeriodStartInclusive = window.previousStartInclusive().toString();
		// The previous period ends where the current one starts, so the two windows are
		// contiguous.
		response.previousPeriodEndExclusive = window.currentStartInclusive().toString();
		response.currency = settings.modelCostCurrency;
		response.catalogAgentCount = agentRefs.size();
		// With no agents, the window fields are filled in but no cost query runs. Cost fields stay
		// null and counts stay 0.
		if (agentRefs.isEmpty()) {
			response.emptyReason = "No accessible agent is available in this agent estate.";
			return response;
		}
		// Current and previous periods are fetched in one call. The previous period's end is
		// passed as currentStartInclusive.
		MiraCostMetricsQueryService.PortfolioCostRows rows = miraCostMetricsQueryService.getPortfolioRows(
				agentRefs, window.currentStartInclusive(), window.currentEndExclusive(),
				window.previousStartInclusive(), window.currentStartInclusive(), timeBucket, viewTimezone,
				settings.metricsWeekStartDay, settings.modelPricingModels);
		response.estimatedCost = rows.estimatedCost();
		response.previousEstimatedCost = rows.previousEstimatedCost();
		response.activeAgentCount = rows.activeAgentCount();
		response.previousActiveAgentCount = rows.previousActiveAgentCount();
		response.averageEstimatedCostPerAgent = averageCost(
				rows.estimatedCost(), rows.activeAgentCount());
		response.previousAverageEstimatedCostPerAgent = averageCost(
				rows.previousEstimatedCost(), rows.previousActiveAgentCount());
		response.hasUnpricedModels = rows.hasUnpricedModels();
		response.history = rows.history().stream()
				.map(MiraAgentPerformanceService::toPortfolioCostHistory)
				.toList();
		response.platforms = rows.platforms().stream()
				.map(MiraAgentPerformanceService::toPortfolioPlatformCost)
				.toList();
		// Overrides the empty state when no agent had cost in the current period, even if the
		// previous period had some.
		if (rows.activeAgentCount() == 0) response.emptyReason = "No model cost data is available for the selected period.";
		return response;
	}

	public PortfolioAgentCostPageResponse getPortfolioAgentCostPage(
			List<MiraCostMetricsQueryService.PortfolioCostAgentRef> agentRefs,
			@NonNull MiraSettings settings,
			@NonNull String rangeValue,
			@NonNull ZoneId viewTimezone,
			@NonNull String endExclusive,
			int page,
			int pageSize,
			MiraPortfolioCostStorageReader.@NonNull PortfolioAgentSort sort,
			boolean descending) throws Exception {
		PortfolioCostWindow window = buildPortfolioCostWindow(rangeValue, viewTimezone, endExclusive);
		// Unlike getPortfolioCost, this page query does not run validateCostMetricsRange on the
		// window.
		MiraCostMetricsQueryService.PortfolioAgentPage result = miraCostMetricsQueryService.getPortfolioAgentPage(
				agentRefs, window.currentStartInclusive(), window.currentEndExclusive(),
				window.previousStartInclusive(), window.currentStartInclusive(), settings.modelPricingModels,
				page, pageSize, sort, descending);
		PortfolioAgentCostPageResponse response = new PortfolioAgentCostPageResponse();
		// page and pageSize are echoed back exactly as requested, not as the query service may
		// have applied them.
		response.page = page;
		response.pageSize = pageSize;
		response.totalCount = result.totalCount();
		response.rows = result.rows().stream().map(MiraAgentPerformanceService::toPortfolioAgentCost).toList();
		return response;
	}

	public PortfolioModelCostPageResponse getPortfolioModelCostPage(
			List<MiraCostMetricsQueryService.PortfolioCostAgentRef> agentRefs,
			@NonNull MiraSettings settings,
			@NonNull String rangeValue,
			@NonNull ZoneId viewTimezone,
			@NonNull String endExclusive,
			int page,
			int pageSize,
			MiraPortfolioCostStorageReader.@NonNull PortfolioModelSort sort,
			boolean descending) throws Exception {
		PortfolioCostWindow window = buildPortfolioCostWindow(rangeValue, viewTimezone, endExclusive);
		// Model pages cover only the current period. The previous window is built but not passed
		// on.
		MiraCostMetricsQueryService.PortfolioModelPage result = miraCostMetricsQueryService.getPortfolioModelPage(
				agentRefs, window.currentStartInclusive(), window.currentEndExclusive(),
				settings.modelPricingModels, page, pageSize, sort, descending);
		PortfolioModelCostPageResponse response = new PortfolioModelCostPageResponse();
		response.page = page;
		response.pageSize = pageSize;
		response.totalCount = result.totalCount();
		response.rows = result.rows().stream().map(MiraAgentPerformanceService::toPortfolioModelCost).toList();
		return response;
	}

	private static PortfolioCostWindow buildPortfolioCostWindow(
			String rangeValue,
			ZoneId viewTimezone,
			String endExclusive) {
		// Shared by the summary and both paging endpoints, so all three compute the same periods
		// for the same inputs.
		PortfolioCostRange range = PortfolioCostRange.fromValue(rangeValue);
		Instant currentEndExclusive = parseCostMetricsInstant(endExclusive, "endExclusive");
		// Both the current and previous starts subtract the range in the view timezone. The
		// previous window is therefore one range length before the current start.
		Instant currentStartInclusive = range.subtractFrom(currentEndExclusive, viewTimezone);
		return new PortfolioCostWindow(range, currentStartInclusive, currentEndExclusive,
				range.subtractFrom(currentStartInclusive, viewTimezone));
	}

	/**
	 * previousEndExclusive is not stored, because it is always currentStartInclusive.
	 */
	private record PortfolioCostWindow(PortfolioCostRange range, Instant currentStartInclusive,
			Instant currentEndExclusive, Instant previousStartInclusive) {}

	@UIModel
	public static class OverviewResponse {
		public AgentPerformanceResponse performance = new AgentPerformanceResponse();
		@UINullable public CostMetricsSection costMetrics;
		/**
		 * Stays null when the previous-period load fails or cost is unsupported.
		 */
		@UINullable public CostMetricsSection previousCostMetrics;
		@UINullable public String operationalError;
		@UINullable public String businessError;
		@UINullable public String costError;
	}

	@UIModel
	public static class CostMetricsSection {
		public String currency;
		public String viewTimezone;
		public DayOfWeek metricsWeekStartDay;
		/**
		 * Both bounds are ISO-8601 instant strings from Instant.toString.
		 */
		public String historyStartInclusive;
		public String historyEndExclusive;
		public String timeBucket;
		@UINullable public String emptyReason;
		public List<CostHistoryPoint> history = new ArrayList<>();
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
		@UINullable public Double estimatedCost;
		@UINullable public Double previousEstimatedCost;
		public int activeAgentCount;
		public int catalogAgentCount;
		public int previousActiveAgentCount;
		@UINullable public Double averageEstimatedCostPerAgent;
		@UINullable public Double previousAverageEstimatedCostPerAgent;
		public boolean hasUnpricedModels;
		@UINullable public String emptyReason;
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

	@UIModel
	public static class AgentPerformanceResponse {
		public String timezone;
		public String viewTimezone;
		public DayOfWeek metricsWeekStartDay;
		public List<BusinessKPICard> businessKPIs = new ArrayList<>();
		/**
		 * The overview sets this to null; the performance endpoint fills it in.
		 */
		@UINullable public UsageStatsSection usageStats = new UsageStatsSection();
		public OperationalMetricsSection operationalMetrics = new OperationalMetricsSection();
	}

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

}
