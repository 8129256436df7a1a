package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraUsageMetricsRow;
import com.daltetra.dip.mira.metrics.MiraUsageMetricsQueryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the usage and operational metrics sections for an agent's performance view, plus the
 * helpers that stream business KPI values from datasets.
 */
@Service
public class MiraAgentPerformanceService {
	@Autowired private MiraUsageMetricsQueryService miraUsageMetricsQueryService;
	@Autowired private DatasetsDAO datasetsDAO;

	@Autowired private TransactionService transactionService;

	private static final DKULogger logger = DKULogger.getLogger("dku.mira.performance");

	/**
	 * Groups every KPI context that reads the same dataset, so the dataset is streamed once for
	 * all of them.
	 */
	private static class BusinessKPIDatasetGroup {
		private final BusinessKPIDatasetLoadResult datasetResult;
		private final List<BusinessKPIContext> contexts = new ArrayList<>();
		private final Map<String, List<BusinessKPIContext>> contextsByNormalizedKPIId = new LinkedHashMap<>();
		private boolean multipleConfiguredKPIIds;

		private BusinessKPIDatasetGroup(BusinessKPIDatasetLoadResult datasetResult) {
			this.datasetResult = datasetResult;
		}

		private void addContext(BusinessKPIContext context) {
			contexts.add(context);
			contextsByNormalizedKPIId.computeIfAbsent(context.normalizedKpiId, ignored -> new ArrayList<>()).add(context);
			// Recomputed on every add, so the flag is true as soon as two distinct normalized KPI
			// ids share this dataset.
			multipleConfiguredKPIIds = contextsByNormalizedKPIId.size() > 1;
		}
	}

	private record BusinessKPIContext(BusinessKPICard card, String normalizedKpiId, boolean conversation, BusinessKPIValues values) {
	}

	/**
	 * A null dataset means invalid. emptyReason then holds the message for the user, and failure
	 * is set only when reading the dataset threw.
	 */
	private static class BusinessKPIDatasetLoadResult {
		private Dataset dataset;
		private String emptyReason;
		private Exception failure;

		private boolean isValid() {
			return dataset != null;
		}
	}


	public static class UsageHistoryPoint {
		public String bucketStart;
		public String bucketEndExclusive;
		public Long activeUsers;
		public Long conversations;
	}


	private String getBusinessKPIDatasetId(KnownAgent agent, BusinessKPI configuredKPI, BusinessKPI definition) {
		// Conversation KPIs prefer the agent's conversation traits dataset and fall back to the
		// configured dataset when that id is blank.
		return definition.type == BusinessKPI.Type.CONVERSATION
				? StringUtils.defaultIfBlank(agent.conversationTraitsDatasetId, configuredKPI.datasetId)
				: configuredKPI.datasetId;
	}

	private BusinessKPIDatasetLoadResult loadBusinessKPIDataset(String datasetId) throws InterruptedException {
		BusinessKPIDatasetLoadResult result = new BusinessKPIDatasetLoadResult();
		if (StringUtils.isBlank(datasetId)) {
			result.emptyReason = "Select a dataset for this KPI.";
			return result;
		}

		final AnyLoc datasetLoc;
		try {
			// With no default project, only a full dataset name resolves, and anything else throws
			// IllegalArgumentException.
			datasetLoc = AnyLoc.resolveSmart(null, datasetId);
		} catch (IllegalArgumentException e) {
			result.emptyReason = "The dataset must use a full dataset name.";
			return result;
		}
		// Reuses the current read transaction or opens one for this lookup.
		try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
			SerializedDataset serializedDataset = datasetsDAO.getMandatoryUnsafe(datasetLoc);
			result.dataset = Dataset.fromSerialized(serializedDataset);
		} catch (Exception e) {
			// A failure caused by interruption is rethrown rather than reported as an unreadable
			// dataset. isInterrupted does not clear the flag, so it stays set.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			logger.warnV(e, "Failed to load business KPI dataset %s", datasetId);
			result.dataset = null;
			result.failure = e;
			result.emptyReason = "The KPI dataset could not be found or read.";
		}
		return result;
	}

	/**
	 * A dataset with no declared columns is never reported as missing columns; it is checked while
	 * streaming instead.
	 */
	private boolean isMissingRequiredBusinessKPIColumns(Dataset dataset) {
		return hasDeclaredBusinessKPIColumns(dataset)
				&& (!hasDeclaredColumn(dataset, "timestamp") || !hasDeclaredColumn(dataset, "value"));
	}

	private boolean hasDeclaredBusinessKPIColumns(Dataset dataset) {
		Schema schema = dataset.getSchema();
		return schema != null && schema.hasColumns();
	}

	private boolean hasDeclaredColumn(Dataset dataset, String columnName) {
		Schema schema = dataset.getSchema();
		return schema != null && schema.hasColumn(columnName);
	}

	/**
	 * True for any column when no columns are declared, because nothing can be ruled out before
	 * reading rows.
	 */
	private boolean mayHaveBusinessKPIColumn(Dataset dataset, String columnName) {
		return !hasDeclaredBusinessKPIColumns(dataset) || hasDeclaredColumn(dataset, columnName);
	}

	private void streamBusinessKPIValues(AuthCtx authCtx, Dataset dataset, KnownAgent agent,
			BusinessKPIDatasetGroup group, @Nullable Instant startInclusive, @Nullable Instant endExclusive) throws Exception {
		Schema schema = dataset.getSchema();
		StreamColumnFactory columnFactory = schema == null ? new StreamColumnFactory() : new StreamColumnFactory(schema);
		StreamRowFactory rowFactory = new StreamRowFactory();
		// Defaults to 1,000,000 buckets; a negative setting means no limit.
		int maxAccumulatedTrendBucketsPerDataset = DKUApp.getParams().getIntParam("dku.mira.businessKPI.maxAccumulatedTrendBucketsPerDataset", 1_000_000);
		int remainingTrendBuckets = maxAccumulatedTrendBucketsPerDataset < 0 ? Integer.MAX_VALUE : maxAccumulatedTrendBucketsPerDataset;

		StreamableDatasetSelection selection = StreamableDatasetSelection.full();
		List<String> filterExpressions = new ArrayList<>();
		// One conversation context makes the whole group conversation-based, which drops the
		// infra, agent and timestamp filters for every context in it.
		boolean conversationKPI = group.contexts.stream().anyMatch(BusinessKPIContext::conversation);
		String infraName = normalizeIdentifier(agent.infrastructureName);
		if (!conversationKPI && hasDeclaredColumn(dataset, "infra_name") && StringUtils.isNotBlank(infraName)) {
			filterExpressions.add(getTrimmedStringEqualityExpression("infra_name", infraName));
		}
		String agentId = normalizeIdentifier(agent.id);
		if (!conversationKPI && hasDeclaredColumn(dataset, "agent_id") && StringUtils.isNotBlank(agentId)) {
			filterExpressions.add(getTrimmedStringEqualityExpression("agent_id", agentId));
		}
		String kpiIdColumnName = "kpi_id";
		if (hasDeclaredColumn(dataset, kpiIdColumnName)) {
			Set<String> kpiIds = new LinkedHashSet<>();
			for (BusinessKPIContext context : group.contexts) {
				// A single blank KPI id clears the set, so no kpi_id filter is applied and every
				// context sees all rows.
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
					kpiFilters.add(getTrimmedStringEqualityExpression(kpiIdColumnName, kpiId));
				}
				// Several ids are wrapped in parentheses so the OR stays one term when all filters
				// are joined with &&.
				filterExpressions.add(kpiFilters.size() == 1 ? kpiFilters.get(0) : "(" + String.join(" || ", kpiFilters) + ")");
			}
		}
		if (!conversationKPI) {
			addBusinessKPITimestampFilters(filterExpressions, dataset, startInclusive, endExclusive);
		}
		if (!filterExpressions.isEmpty()) {
			selection.filter = FilterDesc.grelFilter(String.join(" && ", filterExpressions));
		}

		BusinessKPIStreamOutput output = new BusinessKPIStreamOutput(columnFactory, dataset, agent, group,
				conversationKPI, startInclusive, endExclusive, remainingTrendBuckets);
		UniversalSingleThreadPusher.push(authCtx, dataset, selection, output, columnFactory, rowFactory);
		output.applySchemalessValidationResult();
	}

	private void addBusinessKPITimestampFilters(List<String> filterExpressions, Dataset dataset,
			@Nullable Instant startInclusive, @Nullable Instant endExclusive) {
		Schema schema = dataset.getSchema();
		SchemaColumn timestampColumn = schema == null ? null : schema.getColumn("timestamp");
		// Time bounds are pushed into the filter only when a declared timestamp column has a
		// timestamp type; otherwise rows are read without time bounds.
		if (timestampColumn == null || !timestampColumn.getType().isTimestamp()) {
			return;
		}
		if (startInclusive != null) {
			filterExpressions.add(getBusinessKPITimestampComparisonExpression(startInclusive, ">="));
		}
		if (endExclusive != null) {
			filterExpressions.add(getBusinessKPITimestampComparisonExpression(endExclusive, "<"));
		}
	}

	private String getBusinessKPITimestampComparisonExpression(Instant boundary, String operator) {
		String boundaryExpression = "asDate(" + FilterDescUtils.getGrelQuotedString(boundary.toString()) + ")";
		// Instant.toString gives ISO-8601 UTC text. For example, diff >= 0 keeps rows at or after
		// startInclusive, and diff < 0 keeps rows strictly before endExclusive.
		return "diff(val('timestamp'), " + boundaryExpression + ", 'seconds') " + operator + " 0";
	}

	private String getTrimmedStringEqualityExpression(String columnName, String expectedValue) {
		String valueExpression = "strval('" + columnName + "')";
		// Null cells never match. Only the cell is stripped, so the expected value must already be
		// trimmed, which normalizeIdentifier is relied on to do.
		return "isNotNull(" + valueExpression + ") && strip(" + valueExpression + ") == "
				+ FilterDescUtils.getGrelQuotedString(expectedValue);
	}

	private BusinessKPI resolveBusinessKPIDefinition(BusinessKPI configuredKPI, Map<String, BusinessKPI> referencedKPIs) {
		if (configuredKPI.origin != BusinessKPI.Origin.GLOBAL) {
			return configuredKPI;
		}
		// Returns null when a global KPI has no reference params or its global id is not among the
		// referenced KPIs.
		return configuredKPI.referenceParams == null ? null : referencedKPIs.get(configuredKPI.referenceParams.globalKPIId);
	}

	private UsageStatsSection loadUsageStats(KnownAgent agent, AbstractMiraInfra.UsageMetricCapabilities capabilities,
			@NonNull MiraSettings settings, @NonNull ZoneId viewTimezone, Instant now) {
		UsageStatsSection section = new UsageStatsSection();
		section.computedAt = now.toString();
		section.viewTimezone = viewTimezone.getId();
		section.metricsWeekStartDay = settings.metricsWeekStartDay;
		try {
			LocalDate endDateInclusive = now.atZone(viewTimezone).toLocalDate();
			// Example: if today in the view zone is the 17th, endExclusive is the midnight that
			// starts the 18th, and history starts at midnight on the 1st of the month six months
			// earlier.
			Instant endExclusive = endDateInclusive.plusDays(1).atStartOfDay(viewTimezone).toInstant();
			Instant latestMetricsStartInclusive = endDateInclusive.minusMonths(6).withDayOfMonth(1)
					.atStartOfDay(viewTimezone).toInstant();
			section.historyStartInclusive = latestMetricsStartInclusive.toString();
			section.historyEndExclusive = endExclusive.toString();
			// Yesterday is the latest complete day, because today is still filling in.
			LocalDate stableUsageDate = endDateInclusive.minusDays(1);
			section.stableUsageDate = stableUsageDate.toString();
			section.dataThroughAt = formatDataThroughAt(readLatestLightLogBeginTime(agent, latestMetricsStartInclusive, endExclusive));
			Instant hourlyStart = TimeBucket.HOUR.truncateToBucketStart(now.minus(30, ChronoUnit.DAYS), viewTimezone,
					settings.metricsWeekStartDay);
			List<MiraUsageMetricsRow> hourlyRows = readUsageMetricRows(agent, TimeBucket.HOUR, hourlyStart, now,
					capabilities, viewTimezone, settings.metricsWeekStartDay);
			// Bucket queries end at now rather than at endExclusive, so the current bucket is
			// partial.
			List<MiraUsageMetricsRow> dailyRows = readUsageMetricRows(agent, TimeBucket.DAY, latestMetricsStartInclusive, now,
					capabilities, viewTimezone, settings.metricsWeekStartDay);
			// Truncated to the week start so the first weekly bucket is whole; it may begin before
			// the first of the month.
			Instant weeklyStart = TimeBucket.WEEK.truncateToBucketStart(latestMetricsStartInclusive, viewTimezone,
					settings.metricsWeekStartDay);
			List<MiraUsageMetricsRow> weeklyRows = readUsageMetricRows(agent, TimeBucket.WEEK, weeklyStart, now,
					capabilities, viewTimezone, settings.metricsWeekStartDay);
			List<MiraUsageMetricsRow> monthlyRows = readUsageMetricRows(agent, TimeBucket.MONTH, latestMetricsStartInclusive, now,
					capabilities, viewTimezone, settings.metricsWeekStartDay);
			section.hourlyUsageHistory = toUsageHistory(hourlyRows);
			section.dailyUsageHistory = toUsageHistory(dailyRows);
			section.weeklyUsageHistory = toUsageHistory(weeklyRows);
			section.monthlyUsageHistory = toUsageHistory(monthlyRows);
			applyStableUsageMetrics(section, hourlyRows, TimeBucket.HOUR, now, viewTimezone, settings.metricsWeekStartDay);
			applyStableUsageMetrics(section, dailyRows, TimeBucket.DAY, now, viewTimezone, settings.metricsWeekStartDay);
			applyStableUsageMetrics(section, weeklyRows, TimeBucket.WEEK, now, viewTimezone, settings.metricsWeekStartDay);
			return section;
		} catch (Exception e) {
			logger.warnV(e, "Failed to load MIRA usage metrics for %s/%s", agent.infrastructureName, agent.id);
			section.emptyReason = "No usage stats data is available for this agent.";
			return section;
		}
	}

	private List<MiraUsageMetricsRow> readUsageMetricRows(KnownAgent agent, @NonNull TimeBucket timeBucket,
			Instant startInclusive, Instant endExclusive, AbstractMiraInfra.UsageMetricCapabilities capabilities, @NonNull ZoneId viewTimezone, @NonNull DayOfWeek weekStartDay) throws Exception {
		return miraUsageMetricsQueryService.listAgentRows(agent.infrastructureName, agent.id, timeBucket, startInclusive,
				endExclusive, capabilities, viewTimezone, weekStartDay);
	}

	private List<UsageHistoryPoint> toUsageHistory(List<MiraUsageMetricsRow> metricRows) {
		List<UsageHistoryPoint> history = new ArrayList<>();
		for (MiraUsageMetricsRow metricRow : metricRows) {
			UsageHistoryPoint point = new UsageHistoryPoint();
			point.bucketStart = metricRow.bucketStart();
			point.bucketEndExclusive = metricRow.bucketEndExclusive();
			point.activeUsers = metricRow.activeUsersCount();
			point.conversations = metricRow.conversationsCount();
			history.add(point);
		}
		return history;
	}

	private void applyStableUsageMetrics(UsageStatsSection section, List<MiraUsageMetricsRow> metricRows,
			TimeBucket timeBucket, Instant now, ZoneId viewTimezone, DayOfWeek weekStartDay) {
		// Example for HOUR: at 14:25 the current bucket starts at 14:00, the completed one at
		// 13:00 and the previous one at 12:00. Stepping back 1 ms lands inside the earlier bucket
		// for any bucket length.
		Instant currentBucketStart = timeBucket.truncateToBucketStart(now, viewTimezone, weekStartDay);
		Instant completedBucketStart = timeBucket.truncateToBucketStart(currentBucketStart.minusMillis(1), viewTimezone,
				weekStartDay);
		MiraUsageMetricsRow stableRow = getUsageMetricRow(metricRows, completedBucketStart);
		// With no completed-bucket row, neither the values nor the deltas are set for this bucket
		// size.
		if (stableRow == null) {
			return;
		}
		Instant previousBucketStart = timeBucket.truncateToBucketStart(completedBucketStart.minusMillis(1), viewTimezone,
				weekStartDay);
		MiraUsageMetricsRow previousRow = getUsageMetricRow(metricRows, previousBucketStart);
		switch (timeBucket) {
			case HOUR:
				section.hourlyActiveUsers = stableRow.activeUsersCount();
				section.hourlyConversations = stableRow.conversationsCount();
				if (previousRow != null) {
					section.hourlyActiveUsersDelta = computeUsageDelta(stableRow.activeUsersCount(),
							previousRow.activeUsersCount());
					section.hourlyConversationsDelta = computeUsageDelta(stableRow.conversationsCount(),
							previousRow.conversationsCount());
				}
				break;
			case DAY:
				section.dailyActiveUsers = stableRow.activeUsersCount();
				section.dailyConversations = stableRow.conversationsCount();
				if (previousRow != null) {
					section.dailyActiveUsersDelta = computeUsageDelta(stableRow.activeUsersCount(),
							previousRow.activeUsersCount());
					section.dailyConversationsDelta = computeUsageDelta(stableRow.conversationsCount(),
							previousRow.conversationsCount());
				}
				break;
			case WEEK:
				section.weeklyActiveUsers = stableRow.activeUsersCount();
				section.weeklyConversations = stableRow.conversationsCount();
				if (previousRow != null) {
					section.weeklyActiveUsersDelta = computeUsageDelta(stableRow.activeUsersCount(),
							previousRow.activeUsersCount());
					section.weeklyConversationsDelta = computeUsageDelta(stableRow.conversationsCount(),
							previousRow.conversationsCount());
				}
				break;
			default:
				break;
		}
	}

	private @Nullable MiraUsageMetricsRow getUsageMetricRow(List<MiraUsageMetricsRow> metricRows, Instant bucketStart) {
		for (MiraUsageMetricsRow metricRow : metricRows) {
			// Matches on exact instants. Instant.parse throws on text that is not ISO-8601.
			if (bucketStart.equals(Instant.parse(metricRow.bucketStart()))) {
				return metricRow;
			}
		}
		return null;
	}

	private @Nullable Long computeUsageDelta(Long latest, Long previous) {
		// May be negative; null when either count is missing.
		return latest == null || previous == null ? null : latest - previous;
	}

	public OperationalMetricsSection loadOperationalMetrics(KnownAgent agent, @NonNull MiraSettings settings, @NonNull ZoneId viewTimezone) {
		// Takes one clock reading so all windows below share the same instant.
		return loadOperationalMetrics(agent, settings, viewTimezone, Instant.now());
	}

	private OperationalMetricsSection loadOperationalMetrics(KnownAgent agent, @NonNull MiraSettings settings, @NonNull ZoneId viewTimezone, Instant now) {
		OperationalMetricsSection section = new OperationalMetricsSection();
		String platformMetricsTimezone = settings.timezone;
		DayOfWeek platformMetricsWeekStartDay = settings.metricsWeekStartDay;
		// Throws when the configured timezone is not a valid zone id.
		ZoneId platformMetricsZone = ZoneId.of(platformMetricsTimezone);
		LocalDate today = now.atZone(viewTimezone).toLocalDate();
		// Daily and weekly history start on the same day of the month six months back, while
		// monthly history starts on the 1st of that month.
		Instant dailyHistoryStartInclusive = today.minusMonths(6).atStartOfDay().atZone(viewTimezone).toInstant();
		Instant longHistoryStartInclusive = today.minusMonths(6).withDayOfMonth(1).atStartOfDay()
				.atZone(viewTimezone).toInstant();
		section.viewTimezone = viewTimezone.getId();
		section.platformMetricsTimezone = platformMetricsTimezone;
		section.metricsWeekStartDay = platformMetricsWeekStartDay;
		// The week start day does not affect hour truncation.
		section.hourlyHistory = loadOperationalRows(agent, TimeBucket.HOUR,
				TimeBucket.HOUR.truncateToBucketStart(now.minus(30, ChronoUnit.DAYS), viewTimezone,
						platformMetricsWeekStartDay),
				now, settings, viewTimezone);
		section.dailyHistory = loadOperationalRows(agent, TimeBucket.DAY, dailyHistoryStartInclusive, now, settings, viewTimezone);
		section.weeklyHistory = loadOperationalRows(agent, TimeBucket.WEEK, dailyHistoryStartInclusive, now, settings, viewTimezone);
		section.monthlyHistory = loadOperationalRows(agent, TimeBucket.MONTH, longHistoryStartInclusive, now, settings, viewTimezone);
		section.dataThroughAt = readOperationalMetricsDataThroughAt(agent, section, longHistoryStartInclusive, now, platformMetricsZone);
		// Summaries and dataThroughAt are computed even when all histories turn out empty.
		applyOverviewOperationalSummaries(section, now);
		if (section.hourlyHistory.isEmpty()
				&& section.dailyHistory.isEmpty()
				&& section.weeklyHistory.isEmpty()
				&& section.monthlyHistory.isEmpty()) {
			section.emptyReason = "No operational metrics data is available for this agent.";
			return section;
		}
		// Reached only when at least one history has rows.
		applyLatestOperationalMetrics(section);
		return section;
	}

	private static Double uptimeMetricValue(String metricId, MiraUptimeService.UptimeMetricPoint point) {
		return switch (metricId) {
			case "reliability.uptime_tests_count" -> (double) point.totalCount;
			case "reliability.uptime_successful_tests_count" -> (double) point.okCount;
			case "reliability.uptime_failed_tests_count" -> (double) (point.totalCount - point.okCount);
			// Null when no tests ran, so zero tests never reads as 0% uptime. uptime is a
			// fraction, so 0.95 becomes 95.0.
			case "reliability.uptime_pct" -> point.totalCount == 0 ? null : (100.0 * point.uptime);
			// Only the four uptime metric ids above are accepted.
			default -> throw new IllegalArgumentException("Unknown uptime metric: " + metricId);
		};
	}

}
