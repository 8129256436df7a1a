/*
 * Builds the data behind an agent's monitoring views: business KPI cards streamed from configured
 * datasets, usage stats, operational metrics with rolling summaries, cost and portfolio cost, a
 * home dashboard, per-bucket monitoring snapshots and paged alert metric histories. Public entry
 * points work out time windows from the settings timezone, the configured week start day and a
 * view timezone, call the injected query services and storage readers, and convert their rows into
 * UI model objects. Most section loaders catch their own errors and set an emptyReason or error
 * field, so one failing source leaves the rest of a response intact, while interruption is
 * rethrown. Business KPIs are grouped by dataset so each dataset is read once and its rows fan out
 * to every KPI sharing it. Monitoring snapshots load each requested metric source into fresh
 * per-bucket inputs and merge them only when that source's loader completes.
 */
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
import com.daltetra.dip.mira.MiraInfraType;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.alerting.MiraAlertOccurrencesService;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel;
import com.daltetra.dip.utils.DKUDateUtils;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import org.jspecify.annotations.Nullable;
import com.daltetra.dip.mira.MiraAgentMonitoringSnapshot;
import com.daltetra.dip.security.DSSAuthCtx;
import java.util.function.Function;
import java.util.stream.Collectors;
import com.daltetra.dip.DKUApp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Objects;
import org.apache.commons.lang.StringUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.utils.ExceptionUtils;
import java.util.DoubleSummaryStatistics;
import java.util.function.Consumer;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraUsageMetricsRow;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import java.time.ZoneOffset;

/**
 * Builds the agent overview, performance, cost and portfolio cost responses. Each overview section
 * fails on its own and reports through its own error field.
 *
 * Builds the usage and operational metrics sections for an agent's performance view, plus the
 * helpers that stream business KPI values from datasets.
 */
@Service
public class MiraAgentPerformanceService {
	/**
	 * Configuration key and default for the total number of trend points one business KPI response
	 * may carry across all its cards; loadBusinessKPIs reads the same key with the same default
	 * and raises any lower value to 1.
	 */
	private static final String MAX_BUSINESS_KPI_RESPONSE_TREND_POINTS_DIP_PROPERTY =
			"dku.mira.maxBusinessKPIResponseTrendPoints";
	private static final int DEFAULT_MAX_BUSINESS_KPI_RESPONSE_TREND_POINTS = 50_000;
	/**
	 * Key and default for how many distinct trend buckets one dataset stream may create across all
	 * the KPI contexts it feeds; streamBusinessKPIValues reads this key with the same default and
	 * treats a negative value as no limit.
	 */
	private static final String MAX_ACCUMULATED_BUSINESS_KPI_TREND_BUCKETS_PER_DATASET_PROPERTY =
			"dku.mira.businessKPI.maxAccumulatedTrendBucketsPerDataset";
	private static final int DEFAULT_MAX_ACCUMULATED_BUSINESS_KPI_TREND_BUCKETS_PER_DATASET = 1_000_000;
	/**
	 * Window lengths and limits used by the loaders below; the day counts, month counts, the
	 * top-agent limit of 5 and the cap of 750 cost buckets have the same values as the literals
	 * written at their use sites.
	 */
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

    /**
     * Callback that fills one metric source's fresh per-bucket inputs. It may record soft failures
     * in the list, which still lets its values be merged, or throw, which discards them;
     * loadMonitoringSection decides how each outcome reaches the shared inputs.
     */
    @FunctionalInterface
    private interface MonitoringSectionLoader {
        void load(Map<Instant, MonitoringInputs> inputsByBucket, List<Exception> failures) throws Exception;
    }
	@Autowired private MiraDerivedMetricsQueryService miraDerivedMetricsQueryService;
	@Autowired private MiraUsageMetricsQueryService miraUsageMetricsQueryService;
	@Autowired private MiraLightLogsStorageReader miraLightLogsStorageReader;
	@Autowired private MiraSettingsService miraSettingsService;

    /**
     * All KPI contexts that read the same dataset id, so the dataset is loaded and streamed once
     * and each row is routed to the contexts whose normalized KPI id it names.
     */
    private static class BusinessKPIDatasetGroup {
        private final BusinessKPIDatasetLoadResult datasetResult;
        /**
         * Contexts in configuration order; the stream output hands this whole list to rows that
         * cannot be routed by id.
         */
        private final List<BusinessKPIContext> contexts = new ArrayList<>();
        /**
         * Index from trimmed KPI id to its contexts; two cards configured with the same id share
         * one list and both receive every matching row.
         */
        private final Map<String, List<BusinessKPIContext>> contextsByNormalizedKPIId = new LinkedHashMap<>();
        /**
         * True once two or more distinct normalized KPI ids share the dataset, meaning rows need a
         * kpi_id to be attributed; loadBusinessKPIs overwrites it from all configured ids when it
         * evaluates only a subset of KPIs.
         */
        private boolean multipleConfiguredKPIIds;

        private BusinessKPIDatasetGroup(BusinessKPIDatasetLoadResult datasetResult) {
            this.datasetResult = datasetResult;
        }

        /**
         * Recomputes the flag from the number of distinct keys after each add, so adding a second
         * context with an existing id leaves it unchanged.
         */
        private void addContext(BusinessKPIContext context) {
            contexts.add(context);
            contextsByNormalizedKPIId.computeIfAbsent(context.normalizedKpiId, ignored -> new ArrayList<>()).add(context);
            multipleConfiguredKPIIds = contextsByNormalizedKPIId.size() > 1;
        }
    }

    /**
     * Result of routing one row: the contexts it feeds, plus flags, meaningful only for schemaless
     * datasets, saying whether the row named a KPI id or was a relevant row without one;
     * applySchemalessKPIIdMatch folds these into the stream output.
     */
    private record BusinessKPIContextMatch(
        List<BusinessKPIContext> contexts,
        boolean hasSchemalessRowWithKPIId,
        boolean hasSchemalessRelevantRowWithoutKPIId
    ) {}

    /**
     * Pairs the card being filled with the accumulator for its values; normalizedKpiId is the
     * trimmed effective id used for routing, and conversation selects boolean trait handling.
     */
    private record BusinessKPIContext(BusinessKPICard card, String normalizedKpiId, boolean conversation,
                                      BusinessKPIValues values) {
    }

    /**
     * Outcome of loading a KPI dataset: the dataset when it could be read, otherwise a user-facing
     * emptyReason and, only for read errors, the exception that caused it.
     */
    private static class BusinessKPIDatasetLoadResult {
        private Dataset dataset;
        private String emptyReason;
        private Exception failure;

        /**
         * Validity depends only on the dataset being set; a blank or malformed id leaves failure
         * null, which callers use to tell configuration problems from read errors.
         */
        private boolean isValid() {
            return dataset != null;
        }
    }


	/**
	 * One usage bucket as sent to the UI; the counts are copied from the query row and stay null
	 * when it had none.
	 */
	public static class UsageHistoryPoint {
		public String bucketStart;
		public String bucketEndExclusive;
		public Long activeUsers;
		public Long conversations;
	}


	/**
	 * Conversation KPIs read the agent's conversation traits dataset when one is set and fall back
	 * to the KPI's own dataset; every other type uses the KPI's dataset, which may be blank and is
	 * rejected later by loadBusinessKPIDataset.
	 */
	private String getBusinessKPIDatasetId(KnownAgent agent, BusinessKPI configuredKPI, BusinessKPI definition) {
		return definition.type == BusinessKPI.Type.CONVERSATION
				? StringUtils.defaultIfBlank(agent.conversationTraitsDatasetId, configuredKPI.datasetId)
				: configuredKPI.datasetId;
	}

	/**
	 * Returns a result object instead of throwing so each card can show why it is empty; only
	 * interruption escapes, as InterruptedException.
	 */
	private BusinessKPIDatasetLoadResult loadBusinessKPIDataset(String datasetId) throws InterruptedException {
		BusinessKPIDatasetLoadResult result = new BusinessKPIDatasetLoadResult();
		if (StringUtils.isBlank(datasetId)) {
			// A blank id is a configuration gap, not a failure, so no exception is stored and no
			// evaluation failure will be reported for it.
			result.emptyReason = "Select a dataset for this KPI.";
			return result;
		}

		final AnyLoc datasetLoc;
		try {
			// An IllegalArgumentException while resolving is reported as a naming problem and
			// returns before any transaction is opened; failure stays null, so callers do not
			// treat it as a read error.
			datasetLoc = AnyLoc.resolveSmart(null, datasetId);
		} catch (IllegalArgumentException e) {
			result.emptyReason = "The dataset must use a full dataset name.";
			return result;
		}
		// The dataset definition is read inside a read transaction that is reused or begun and
		// then closed by try-with-resources.
		try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
			SerializedDataset serializedDataset = datasetsDAO.getMandatoryUnsafe(datasetLoc);
			result.dataset = Dataset.fromSerialized(serializedDataset);
		} catch (Exception e) {
			// An exception thrown because the thread was interrupted must not be reported as a
			// missing dataset, so the interrupt status is checked first and turned into
			// InterruptedException.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			logger.warnV(e, "Failed to load business KPI dataset %s", datasetId);
			result.dataset = null;
			result.failure = e;
			// The stored failure lets loadBusinessKPIs add a soft evaluation failure and lets
			// forEachBusinessKPIValue rethrow it.
			result.emptyReason = "The KPI dataset could not be found or read.";
		}
		return result;
	}

	/**
	 * Only a declared schema can be missing columns: a dataset with no schema columns passes, and
	 * its rows are checked while streaming instead. Example: declared columns timestamp and kpi_id
	 * lack value, so this returns true.
	 */
	private boolean isMissingRequiredBusinessKPIColumns(Dataset dataset) {
		return hasDeclaredBusinessKPIColumns(dataset)
				&& (!hasDeclaredColumn(dataset, "timestamp") || !hasDeclaredColumn(dataset, "value"));
	}

	/**
	 * True only when a schema exists and declares at least one column; this is what the code
	 * treats as a dataset with an authoritative schema.
	 */
	private boolean hasDeclaredBusinessKPIColumns(Dataset dataset) {
		Schema schema = dataset.getSchema();
		return schema != null && schema.hasColumns();
	}

	private boolean hasDeclaredColumn(Dataset dataset, String columnName) {
		Schema schema = dataset.getSchema();
		return schema != null && schema.hasColumn(columnName);
	}

	/**
	 * True when the column is declared, or when no column is declared at all, since rows of a
	 * schemaless dataset may still carry it.
	 */
	private boolean mayHaveBusinessKPIColumn(Dataset dataset, String columnName) {
		return !hasDeclaredBusinessKPIColumns(dataset) || hasDeclaredColumn(dataset, columnName);
	}

	/**
	 * Streams one dataset once for every context in the group. Conditions that can be expressed on
	 * declared columns are pushed down as a GREL filter so fewer rows are read, and
	 * BusinessKPIStreamOutput repeats the same checks per row because pushdown depends on the
	 * schema.
	 */
	private void streamBusinessKPIValues(AuthCtx authCtx, Dataset dataset, KnownAgent agent,
			BusinessKPIDatasetGroup group, @Nullable Instant startInclusive, @Nullable Instant endExclusive) throws Exception {
		Schema schema = dataset.getSchema();
		// Without a schema the column factory starts empty and columns are looked up by name as
		// rows arrive.
		StreamColumnFactory columnFactory = schema == null ? new StreamColumnFactory() : new StreamColumnFactory(schema);
		StreamRowFactory rowFactory = new StreamRowFactory();
		// The budget counts new trend buckets created across all contexts fed by this dataset, not
		// rows read; a negative setting removes the limit.
		int maxAccumulatedTrendBucketsPerDataset = DKUApp.getParams().getIntParam("dku.mira.businessKPI.maxAccumulatedTrendBucketsPerDataset", 1_000_000);
		int remainingTrendBuckets = maxAccumulatedTrendBucketsPerDataset < 0 ? Integer.MAX_VALUE : maxAccumulatedTrendBucketsPerDataset;

		StreamableDatasetSelection selection = StreamableDatasetSelection.full();
		List<String> filterExpressions = new ArrayList<>();
		// A conversation context anywhere in the group disables the infra, agent and timestamp
		// pushdown for the whole group; its rows are then matched on kpi_id and
		// conversation_start_time.
		boolean conversationKPI = group.contexts.stream().anyMatch(BusinessKPIContext::conversation);
		String infraName = normalizeIdentifier(agent.infrastructureName);
		// The infra filter is added only for a declared column and a non-blank trimmed infra name,
		// so an undeclared column never produces a filter that could reject every row.
		if (!conversationKPI && hasDeclaredColumn(dataset, "infra_name") && StringUtils.isNotBlank(infraName)) {
			filterExpressions.add(getTrimmedStringEqualityExpression("infra_name", infraName));
		}
		String agentId = normalizeIdentifier(agent.id);
		if (!conversationKPI && hasDeclaredColumn(dataset, "agent_id") && StringUtils.isNotBlank(agentId)) {
			filterExpressions.add(getTrimmedStringEqualityExpression("agent_id", agentId));
		}
		String kpiIdColumnName = "kpi_id";
		// KPI ids are pushed down as an OR of trimmed equalities, but if any context id is blank
		// the set is cleared and no kpi_id filter is added, so rows for that context are not
		// excluded at the source.
		if (hasDeclaredColumn(dataset, kpiIdColumnName)) {
			Set<String> kpiIds = new LinkedHashSet<>();
			for (BusinessKPIContext context : group.contexts) {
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
				// Example: ids a and b give one parenthesised term "(<a test> || <b test>)", while
				// a single id adds its test without parentheses.
				filterExpressions.add(kpiFilters.size() == 1 ? kpiFilters.get(0) : "(" + String.join(" || ", kpiFilters) + ")");
			}
		}
		// Conversation KPIs use conversation_start_time, so the timestamp column filter does not
		// apply to them.
		if (!conversationKPI) {
			addBusinessKPITimestampFilters(filterExpressions, dataset, startInclusive, endExclusive);
		}
		// All pushed-down conditions are joined with &&; with none, the full dataset is read and
		// every row reaches the output.
		if (!filterExpressions.isEmpty()) {
			selection.filter = FilterDesc.grelFilter(String.join(" && ", filterExpressions));
		}

		BusinessKPIStreamOutput output = new BusinessKPIStreamOutput(columnFactory, dataset, agent, group,
				conversationKPI, startInclusive, endExclusive, remainingTrendBuckets);
		// push calls emitRow once per row on this thread; the schemaless check can only run after
		// it returns, because it needs flags gathered over the whole stream.
		UniversalSingleThreadPusher.push(authCtx, dataset, selection, output, columnFactory, rowFactory);
		output.applySchemalessValidationResult();
	}

	/**
	 * Only a declared column named timestamp whose type is a timestamp is filtered at the source;
	 * string timestamps are left to per-row parsing in the output, where several formats are
	 * accepted.
	 */
	private void addBusinessKPITimestampFilters(List<String> filterExpressions, Dataset dataset,
			@Nullable Instant startInclusive, @Nullable Instant endExclusive) {
		Schema schema = dataset.getSchema();
		SchemaColumn timestampColumn = schema == null ? null : schema.getColumn("timestamp");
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

	/**
	 * Expresses the bound as a signed difference in seconds between the row timestamp and the
	 * boundary parsed from its ISO text, e.g. a start bound becomes diff(val('timestamp'),
	 * asDate("<ISO instant>"), 'seconds') >= 0 and an end bound uses < 0, giving a half-open
	 * range.
	 */
	private String getBusinessKPITimestampComparisonExpression(Instant boundary, String operator) {
		String boundaryExpression = "asDate(" + FilterDescUtils.getGrelQuotedString(boundary.toString()) + ")";
		return "diff(val('timestamp'), " + boundaryExpression + ", 'seconds') " + operator + " 0";
	}

	/**
	 * Compares the stripped cell text with the value quoted for GREL, matching
	 * normalizeIdentifier's trimming on the Java side; the isNotNull test keeps null cells out.
	 */
	private String getTrimmedStringEqualityExpression(String columnName, String expectedValue) {
		String valueExpression = "strval('" + columnName + "')";
		return "isNotNull(" + valueExpression + ") && strip(" + valueExpression + ") == "
				+ FilterDescUtils.getGrelQuotedString(expectedValue);
	}

	/**
	 * Locally defined KPIs are their own definition. GLOBAL ones are looked up by their referenced
	 * global id among the settings KPIs and give null when the reference or the target is missing,
	 * which makes loadBusinessKPIs skip the KPI without a card.
	 */
	private BusinessKPI resolveBusinessKPIDefinition(BusinessKPI configuredKPI, Map<String, BusinessKPI> referencedKPIs) {
		if (configuredKPI.origin != BusinessKPI.Origin.GLOBAL) {
			return configuredKPI;
		}
		return configuredKPI.referenceParams == null ? null : referencedKPIs.get(configuredKPI.referenceParams.globalKPIId);
	}

	/**
	 * Reads hourly usage rows for the last 30 days and daily, weekly and monthly rows from the
	 * first day of the month six months back, then sets headline values from the last completed
	 * hour, day and week. Any exception leaves the partly filled section with an emptyReason
	 * instead of failing the response.
	 */
	private UsageStatsSection loadUsageStats(KnownAgent agent, AbstractMiraInfra.UsageMetricCapabilities capabilities,
			@NonNull MiraSettings settings, @NonNull ZoneId viewTimezone, Instant now) {
		UsageStatsSection section = new UsageStatsSection();
		section.computedAt = now.toString();
		section.viewTimezone = viewTimezone.getId();
		section.metricsWeekStartDay = settings.metricsWeekStartDay;
		try {
			// Example: now falls on day D in the view timezone, so endExclusive is midnight
			// starting D+1 and history starts on the first day of the month six months before D,
			// both at midnight in that zone.
			LocalDate endDateInclusive = now.atZone(viewTimezone).toLocalDate();
			Instant endExclusive = endDateInclusive.plusDays(1).atStartOfDay(viewTimezone).toInstant();
			Instant latestMetricsStartInclusive = endDateInclusive.minusMonths(6).withDayOfMonth(1)
					.atStartOfDay(viewTimezone).toInstant();
			section.historyStartInclusive = latestMetricsStartInclusive.toString();
			section.historyEndExclusive = endExclusive.toString();
			// The stable date is the day before today in the view timezone, the latest day that is
			// already complete.
			LocalDate stableUsageDate = endDateInclusive.minusDays(1);
			section.stableUsageDate = stableUsageDate.toString();
			// Freshness comes from the newest light-log begin time in the history window; a
			// failure here is caught by the section's handler like any other.
			section.dataThroughAt = formatDataThroughAt(readLatestLightLogBeginTime(agent, latestMetricsStartInclusive, endExclusive));
			// Hourly history is truncated to an hour boundary so its first row is a whole bucket.
			Instant hourlyStart = TimeBucket.HOUR.truncateToBucketStart(now.minus(30, ChronoUnit.DAYS), viewTimezone,
					settings.metricsWeekStartDay);
			// Every read ends at now, so each list may include the current, still-filling bucket;
			// applyStableUsageMetrics skips that bucket.
			List<MiraUsageMetricsRow> hourlyRows = readUsageMetricRows(agent, TimeBucket.HOUR, hourlyStart, now,
					capabilities, viewTimezone, settings.metricsWeekStartDay);
			List<MiraUsageMetricsRow> dailyRows = readUsageMetricRows(agent, TimeBucket.DAY, latestMetricsStartInclusive, now,
					capabilities, viewTimezone, settings.metricsWeekStartDay);
			// Weekly history starts at the beginning of the week containing the month start, per
			// the configured week start day, so the first week is whole.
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
			// Only hour, day and week rows set headline values; monthly rows feed the history
			// only, because the switch below ignores MONTH.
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

	/**
	 * Converts rows one for one, keeping query order and null counts.
	 */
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

	/**
	 * The completed bucket is found by truncating one millisecond before the current bucket start,
	 * and the previous one the same way. Example for DAY at 10:00 on day D: current starts at D
	 * 00:00, completed is D-1 and previous is D-2. Headline fields stay null when the completed
	 * bucket has no row, and deltas stay null when the previous one has none.
	 */
	private void applyStableUsageMetrics(UsageStatsSection section, List<MiraUsageMetricsRow> metricRows,
			TimeBucket timeBucket, Instant now, ZoneId viewTimezone, DayOfWeek weekStartDay) {
		Instant currentBucketStart = timeBucket.truncateToBucketStart(now, viewTimezone, weekStartDay);
		Instant completedBucketStart = timeBucket.truncateToBucketStart(currentBucketStart.minusMillis(1), viewTimezone,
				weekStartDay);
		MiraUsageMetricsRow stableRow = getUsageMetricRow(metricRows, completedBucketStart);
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

	/**
	 * Matches by Instant rather than by text, so bucket strings written with different precision
	 * still compare equal; Instant.parse throws on a bucketStart it cannot read, and
	 * loadUsageStats turns that into an emptyReason.
	 */
	private @Nullable MiraUsageMetricsRow getUsageMetricRow(List<MiraUsageMetricsRow> metricRows, Instant bucketStart) {
		for (MiraUsageMetricsRow metricRow : metricRows) {
			if (bucketStart.equals(Instant.parse(metricRow.bucketStart()))) {
				return metricRow;
			}
		}
		return null;
	}

	/**
	 * Null when either side is null, so a missing count is never treated as zero; e.g. 12 and 9
	 * give 3, and 9 and 12 give -3.
	 */
	private @Nullable Long computeUsageDelta(Long latest, Long previous) {
		return latest == null || previous == null ? null : latest - previous;
	}

	/**
	 * Entry point that stamps the load with the current instant.
	 */
	public OperationalMetricsSection loadOperationalMetrics(KnownAgent agent, @NonNull MiraSettings settings, @NonNull ZoneId viewTimezone) {
		return loadOperationalMetrics(agent, settings, viewTimezone, Instant.now());
	}

	/**
	 * Loads four granularities in the view timezone, then derives data freshness, rolling
	 * summaries and latest values. Summaries are applied before the empty check, so even an empty
	 * section carries their window bounds.
	 */
	private OperationalMetricsSection loadOperationalMetrics(KnownAgent agent, @NonNull MiraSettings settings, @NonNull ZoneId viewTimezone, Instant now) {
		OperationalMetricsSection section = new OperationalMetricsSection();
		String platformMetricsTimezone = settings.timezone;
		DayOfWeek platformMetricsWeekStartDay = settings.metricsWeekStartDay;
		ZoneId platformMetricsZone = ZoneId.of(platformMetricsTimezone);
		LocalDate today = now.atZone(viewTimezone).toLocalDate();
		// Example: today on the 15th in the view timezone gives daily and weekly history from the
		// 15th six months earlier, while monthly history starts on the 1st of that month, so the
		// first month is whole.
		Instant dailyHistoryStartInclusive = today.minusMonths(6).atStartOfDay().atZone(viewTimezone).toInstant();
		Instant longHistoryStartInclusive = today.minusMonths(6).withDayOfMonth(1).atStartOfDay()
				.atZone(viewTimezone).toInstant();
		section.viewTimezone = viewTimezone.getId();
		section.platformMetricsTimezone = platformMetricsTimezone;
		section.metricsWeekStartDay = platformMetricsWeekStartDay;
		// Hourly history covers 30 days back from now, truncated to an hour boundary, and ends at
		// now.
		section.hourlyHistory = loadOperationalRows(agent, TimeBucket.HOUR,
				TimeBucket.HOUR.truncateToBucketStart(now.minus(30, ChronoUnit.DAYS), viewTimezone,
						platformMetricsWeekStartDay),
				now, settings, viewTimezone);
		section.dailyHistory = loadOperationalRows(agent, TimeBucket.DAY, dailyHistoryStartInclusive, now, settings, viewTimezone);
		section.weeklyHistory = loadOperationalRows(agent, TimeBucket.WEEK, dailyHistoryStartInclusive, now, settings, viewTimezone);
		section.monthlyHistory = loadOperationalRows(agent, TimeBucket.MONTH, longHistoryStartInclusive, now, settings, viewTimezone);
		// Bucket ends for platform freshness are computed in the platform metrics timezone, since
		// platform rows are bucketed there.
		section.dataThroughAt = readOperationalMetricsDataThroughAt(agent, section, longHistoryStartInclusive, now, platformMetricsZone);
		applyOverviewOperationalSummaries(section, now);
		// loadOperationalRows swallows query errors and returns empty lists, so an unreachable
		// store and an agent with no data both end up with this emptyReason.
		if (section.hourlyHistory.isEmpty()
				&& section.dailyHistory.isEmpty()
				&& section.weeklyHistory.isEmpty()
				&& section.monthlyHistory.isEmpty()) {
			section.emptyReason = "No operational metrics data is available for this agent.";
			return section;
		}
		// Latest values are only looked for when some history exists.
		applyLatestOperationalMetrics(section);
		return section;
	}

	/**
	 * Maps an uptime metric id to its value for one bucket: counts become doubles, failed tests
	 * are total minus ok, and uptime_pct is the uptime field times 100, null when no test ran so
	 * the bucket is skipped rather than reported as 0 %. Example: 20 tests, 19 ok and uptime 0.95
	 * give 20, 19, 1 and 95.0. Any other id throws.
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
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private TransactionService transactionService;
	@Autowired private MiraUptimeService miraUptimeService;

    /**
     * Per-bucket accumulator behind one monitoring snapshot: raw values by metric id, observations
     * eligible for alerting, soft failures, and the sources that failed. includeCurrentBucket lets
     * observations of a bucket that had not closed at evaluation through.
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
         * Values and observations with the same metric id are replaced by the other's, and
         * failures and failed sources are appended; each section merges into otherwise separate
         * ids.
         */
        private void addAll(MonitoringInputs other) {
            values.putAll(other.values);
            observations.putAll(other.observations);
            failures.addAll(other.failures);
            failedSections.addAll(other.failedSections);
        }
    }

    /**
     * Row sink for one dataset group: it rechecks per row the filters that may not have been
     * pushed down, routes the row to matching contexts and adds its value, spending the shared
     * trend-bucket budget. Column flags say whether a column may exist; for schemaless datasets
     * that must be judged row by row.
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
        private final boolean conversationKPI;
        private final KnownAgent agent;
        private final BusinessKPIDatasetGroup group;
        private final Instant startInclusive;
        private final Instant endExclusive;
        /**
         * Remaining budget of new trend buckets, carried from row to row and from context to
         * context.
         */
        private int remainingTrendBuckets;
        /**
         * Set when a schemaless row that passed all checks named a KPI id; it suppresses the
         * multi-KPI warning.
         */
        private boolean hasSchemalessRowWithKPIId;
        private boolean hasSchemalessRelevantRowWithoutKPIId;

        private BusinessKPIStreamOutput(
            StreamColumnFactory columnFactory,
            Dataset dataset,
            KnownAgent agent,
            BusinessKPIDatasetGroup group,
            boolean conversationKPI,
            @Nullable Instant startInclusive,
            @Nullable Instant endExclusive,
            int remainingTrendBuckets
        ) {
            // Conversation KPIs take their time from conversation_start_time and every other KPI
            // from timestamp.
            timestampColumn = columnFactory.column(conversationKPI
                ? "conversation_start_time"
                : "timestamp");
            valueColumn = columnFactory.column("value");
            kpiIdColumn = columnFactory.column("kpi_id");
            infraNameColumn = columnFactory.column("infra_name");
            agentIdColumn = columnFactory.column("agent_id");
            // Conversation KPIs are always routed by kpi_id; loadBusinessKPIs only streams them
            // once their dataset declares that column.
            hasKpiIdColumn = conversationKPI || mayHaveBusinessKPIColumn(dataset, "kpi_id");
            hasInfraNameColumn = mayHaveBusinessKPIColumn(dataset, "infra_name");
            hasAgentIdColumn = mayHaveBusinessKPIColumn(dataset, "agent_id");
            // True means the schema is authoritative, so a blank cell counts as a real value to
            // compare rather than as a missing column.
            hasDeclaredColumns = conversationKPI || hasDeclaredBusinessKPIColumns(dataset);
            this.conversationKPI = conversationKPI;
            this.agent = agent;
            this.group = group;
            this.startInclusive = startInclusive;
            this.endExclusive = endExclusive;
            this.remainingTrendBuckets = remainingTrendBuckets;
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // Checking the interrupt flag per row lets a cancelled evaluation stop in the middle
            // of a long dataset.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            if (row == null || row.isDeleted()) {
                return;
            }
            // Infra and agent are checked again per row because the pushed-down filter only covers
            // declared columns and is never built for conversation KPIs.
            if (mismatchesOptionalFilterValue(row.get(infraNameColumn), agent.infrastructureName, hasInfraNameColumn)
                || mismatchesOptionalFilterValue(row.get(agentIdColumn), agent.id, hasAgentIdColumn)) {
                return;
            }
            // Routing comes before timestamp parsing, so rows for other KPIs are dropped without
            // parsing.
            BusinessKPIContextMatch contextMatch = getMatchingBusinessKPIContexts(row);
            if (contextMatch.contexts.isEmpty()) {
                return;
            }
            // Rows whose time cannot be parsed or falls outside [start, end) are dropped even
            // after a source filter, because that filter only covers typed timestamp columns.
            ParsedInstant timestamp = parseTimestamp(row.get(timestampColumn));
            if (timestamp == null || !isInRange(timestamp.instant, startInclusive, endExclusive)) {
                return;
            }
            // Schemaless flags are recorded only once the row passed the context and time checks.
            applySchemalessKPIIdMatch(contextMatch);
            if (conversationKPI) {
                String value = row.get(valueColumn);
                if (StringUtils.isBlank(value)) {
                    return;
                }
                // Boolean.parseBoolean is true only for the text true in any case, so values such
                // as 1 or yes count as 0.0; BusinessKPIValues then counts true against total per
                // bucket.
                double normalizedValue = Boolean.parseBoolean(value) ? 100.0d : 0.0d;
                for (BusinessKPIContext context : contextMatch.contexts) {
                    // The budget is threaded through every context, so a dataset feeding two KPIs
                    // spends buckets for both.
                    remainingTrendBuckets = context.values.add(new TimedValue(timestamp, normalizedValue), remainingTrendBuckets);
                }
                return;
            }
            // Non-numeric or blank values are skipped without error.
            Double value = parseDouble(row.get(valueColumn));
            if (value == null) {
                return;
            }
            // One record instance is shared by every matching context; records are immutable, so
            // sharing it is harmless.
            TimedValue timedValue = new TimedValue(timestamp, value);
            for (BusinessKPIContext context : contextMatch.contexts) {
                remainingTrendBuckets = context.values.add(timedValue, remainingTrendBuckets);
            }
        }

        /**
         * Cases: when no kpi_id column can exist, every context; a schemaless row with a blank id
         * goes to every context if the group has one KPI id, otherwise to none with the without-id
         * flag set; any other row goes to the contexts for its trimmed id, with the with-id flag
         * set for schemaless datasets. Example: a schemaless group with ids a and b and a blank
         * kpi_id cell gives no contexts.
         */
        private BusinessKPIContextMatch getMatchingBusinessKPIContexts(Row row) {
            if (!hasKpiIdColumn) {
                return new BusinessKPIContextMatch(group.contexts, false, false);
            }
            String rawKpiId = row.get(kpiIdColumn);
            boolean schemalessRow = !hasDeclaredColumns && StringUtils.isBlank(rawKpiId);
            if (schemalessRow && !group.multipleConfiguredKPIIds) {
                return new BusinessKPIContextMatch(group.contexts, false, false);
            }
            if (schemalessRow) {
                return new BusinessKPIContextMatch(List.of(), false, true);
            }
            List<BusinessKPIContext> contexts = group.contextsByNormalizedKPIId.get(normalizeIdentifier(rawKpiId));
            return new BusinessKPIContextMatch(contexts == null ? List.of() : contexts, !hasDeclaredColumns, false);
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
         * A column that cannot exist never rejects a row; in a schemaless dataset a blank cell
         * counts as absent; otherwise the trimmed values must be equal, so a blank cell in a
         * declared column rejects the row. Example: cell " agent-1 " matches id "agent-1".
         */
        private boolean mismatchesOptionalFilterValue(String rawValue, String expectedValue, boolean columnMayExist) {
            if (!columnMayExist) {
                return false;
            }
            if (!hasDeclaredColumns && StringUtils.isBlank(rawValue)) {
                return false;
            }
            return !StringUtils.equals(normalizeIdentifier(rawValue), normalizeIdentifier(expectedValue));
        }

        /**
         * Acts only for a schemaless dataset shared by several KPI ids when no row carried an id
         * and a relevant row lacked one; cards still without values and without a reason then get
         * one saying rows could not be attributed.
         */
        private void applySchemalessValidationResult() {
            if (hasDeclaredColumns || !group.multipleConfiguredKPIIds || hasSchemalessRowWithKPIId || !hasSchemalessRelevantRowWithoutKPIId) {
                return;
            }
            for (BusinessKPIContext context : group.contexts) {
                if (context.values.isEmpty() && StringUtils.isBlank(context.card.emptyReason)) {
                    context.card.emptyReason = "The KPI dataset must include a kpi_id column when used by multiple KPIs.";
                }
            }
        }

        /**
         * Nothing needs flushing at the end of the stream: values are applied as rows arrive, and
         * cancel and memory hints need no action here.
         */
        @Override
        public void lastRowEmitted() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public void setMaxMemoryUsed(long maxMemoryUsedMB) {
        }
    }

    /**
     * Keeps the raw text next to the instant so cards can show the latest timestamp as it appeared
     * in the data.
     */
    private record ParsedInstant(Instant instant, String rawValue) {
    }

    /**
     * Getter shapes over OperationalRow used by the summary sums and weighted averages.
     */
    private interface OperationalRowLongGetter {
        Long get(OperationalRow row);
    }

    private interface OperationalRowDoubleGetter {
        Double get(OperationalRow row);
    }

    /**
     * Value handed to consumers of forEachBusinessKPIValue: a parsed instant and the numeric
     * value, 100 or 0 for conversation traits.
     */
    public record BusinessKPITimeSeriesRow(@NonNull Instant timestamp, double value) {
    }

    /**
     * A parsed value with its timestamp; its raw text becomes a card's latestTimestamp.
     */
    private record TimedValue(ParsedInstant timestamp, double value) {
    }

    /**
     * Maps requested metric ids to the sources that must be loaded, keeping first-seen order.
     */
    private Set<AlertMetricCatalog.Source> monitoringSections(Set<String> metricIds) {
        Set<AlertMetricCatalog.Source> sections = new LinkedHashSet<>();
        for (String metricId : metricIds) {
            sections.add(AlertMetricCatalog.metricSource(metricId));
        }
        return sections;
    }

    /**
     * Single-bucket form: loads snapshots for every bucket from windowStartInclusive to
     * windowEndExclusive, keeping observations only for buckets closed at evaluation, and returns
     * the one starting at windowStartInclusive, or null when the window holds no bucket.
     */
    public MiraAgentMonitoringSnapshot loadMonitoringSnapshot(
            AbstractMiraInfra infra,
            KnownAgent agent,
            MiraSettings settings,
            Set<String> metricIdsToLoad,
            Instant evaluatedAt,
            TimeBucket timeBucket,
            Instant windowStartInclusive,
            Instant windowEndExclusive) throws Exception {
        return loadMonitoringSnapshots(
                infra,
                agent,
                settings,
                metricIdsToLoad,
                evaluatedAt,
                timeBucket,
                windowStartInclusive,
                windowEndExclusive,
                false).get(windowStartInclusive);
    }

    /**
     * Bucket starts are enumerated from windowStartInclusive by stepping to each bucket's end in
     * the settings timezone, so the first key is exactly the given instant. Each requested source
     * is then loaded in a fixed order, operational, usage, cost, derived and business, into fresh
     * inputs, and each bucket becomes one snapshot that also lists the requested metrics whose
     * source failed.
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
        ZoneId monitoringTimezone = ZoneId.of(settings.timezone);
        Set<AlertMetricCatalog.Source> sectionsToLoad = monitoringSections(metricIdsToLoad);
        Map<Instant, MonitoringInputs> inputsByBucket = new LinkedHashMap<>();
        // Example: HOUR from 10:00 to 13:00 gives keys 10:00, 11:00 and 12:00; rows whose bucket
        // start is not one of these keys are ignored below.
        for (Instant start = windowStartInclusive; start.isBefore(windowEndExclusive);
                start = timeBucket.getBucketEndExclusive(start, monitoringTimezone)) {
            inputsByBucket.put(start, new MonitoringInputs(includeCurrentBucket));
        }
        // An empty window returns before any query is run.
        if (inputsByBucket.isEmpty()) {
            return Map.of();
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.OPERATIONAL)) {
            loadMonitoringSection(AlertMetricCatalog.Source.OPERATIONAL, inputsByBucket, agent, (sectionInputs, failures) -> {
                // Uptime metrics belong to the operational source, so an uptime read error marks
                // every operational metric as failed too; they are loaded only when one is
                // requested.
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
                // Operational rows are read only when a non-uptime operational metric is
                // requested, so uptime-only requests skip that query.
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
                    for (OperationalMonitoringRow row : rows) {
                        // Rows are matched by exact window start; rows from buckets not in the
                        // window are ignored.
                        MonitoringInputs bucketInputs = sectionInputs.get(row.windowStartInclusive());
                        if (bucketInputs != null) {
                            // Each row is passed alone with its own end as the cutoff, so the
                            // latest-row selection in getLatestOperationalMetricValue reduces to
                            // that row.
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
                // Infrastructures without any usage support contribute nothing and are not marked
                // failed.
                var capabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
                if (!capabilities.anySupported()) return;
                List<MiraMetricsDatamodel.MiraUsageMetricsRow> usageRows = readUsageMetricRows(agent, timeBucket,
                        windowStartInclusive, windowEndExclusive, capabilities, monitoringTimezone,
                        settings.metricsWeekStartDay);
                for (MiraMetricsDatamodel.MiraUsageMetricsRow usageRow : usageRows) {
                    Instant bucketStart = Instant.parse(usageRow.bucketStart());
                    var bucketInputs = sectionInputs.get(bucketStart);
                    if (bucketInputs == null) continue;
                    Instant bucketEnd = Instant.parse(usageRow.bucketEndExclusive());
                    // Both usage ids are recorded for each matched row; a null count is stored as
                    // a null value with no observation.
                    addUsageMonitoringValue(bucketInputs, "activity.distinct_users_count", timeBucket,
                            usageRow.activeUsersCount(), bucketStart, bucketEnd, monitoringTimezone, evaluatedAt);
                    addUsageMonitoringValue(bucketInputs, "activity.conversations", timeBucket,
                            usageRow.conversationsCount(), bucketStart, bucketEnd, monitoringTimezone, evaluatedAt);
                }
            });
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.COST)) {
            loadMonitoringSection(AlertMetricCatalog.Source.COST, inputsByBucket, agent, (sectionInputs, failures) -> {
                // Unsupported cost metrics add nothing and are not marked failed.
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
                    // Buckets without a cost estimate add nothing, so the metric id is absent from
                    // their values rather than null.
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
                // Only derived ids are sent to the derived metrics service, which returns a series
                // per metric id.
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
                        // Buckets with a null result are skipped; the result's sample count and
                        // newest source timestamp carry into the observation.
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
                // Business KPIs are read with an internal admin auth context. Map.of limits trends
                // to the monitored granularity, Integer.MAX_VALUE removes the response trend cap,
                // metricIdsToLoad restricts evaluation to requested KPIs, and failures collects
                // dataset errors as soft failures for this source.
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
                    for (var point : card.trend(timeBucket)) {
                        // A trend point's date is its bucket start in ISO form, so it lines up
                        // with the bucket keys built above.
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
        // For each bucket, the requested metrics whose source failed are listed; observations and
        // failures are passed on as gathered.
        Map<Instant, MiraAgentMonitoringSnapshot> snapshots = new LinkedHashMap<>();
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

    /**
     * Runs one source loader against fresh per-bucket inputs. If it throws, nothing it gathered is
     * kept and every bucket is marked failed for this source with its soft failures plus a wrapped
     * exception. If it returns, the gathered values are merged and any soft failures are still
     * added to every bucket, which is then marked failed for this source. Interruption, thrown or
     * only flagged, propagates.
     */
    private void loadMonitoringSection(
            AlertMetricCatalog.Source section,
            Map<Instant, MonitoringInputs> inputsByBucket,
            KnownAgent agent,
            MonitoringSectionLoader loader) throws Exception {
        Map<Instant, MonitoringInputs> sectionInputs = new LinkedHashMap<>();
        // Fresh inputs keep a failing loader from leaving partial values in the shared buckets.
        inputsByBucket.forEach((start, inputs) -> sectionInputs.put(start, new MonitoringInputs(inputs.includeCurrentBucket)));
        List<Exception> failures = new ArrayList<>();
        try {
            loader.load(sectionInputs, failures);
            // A loader that swallowed an interrupt leaves only the thread flag set, as
            // loadOperationalMetricRows does; raising it here keeps partial data from being
            // merged.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            logger.warnV(e, "Failed to read Agent Management %s monitoring observations for %s/%s",
                    section, agent.infrastructureName, agent.id);
            failures.add(new Exception("Failed to load " + section + " monitoring observations", e));
            for (MonitoringInputs inputs : inputsByBucket.values()) {
                inputs.failures.addAll(failures);
                inputs.failedSections.add(section);
            }
            return;
        }
        inputsByBucket.forEach((start, inputs) -> {
            inputs.addAll(sectionInputs.get(start));
            inputs.failures.addAll(failures);
            if (!failures.isEmpty()) {
                inputs.failedSections.add(section);
            }
        });
    }

    /**
     * A raw metric value and, when one could be built, its observation; EMPTY stands for no value
     * at all.
     */
    private record MonitoringMetricValue(@Nullable Double value, @Nullable MonitoringObservation observation) {
        private static final MonitoringMetricValue EMPTY = new MonitoringMetricValue(null, null);
    }

    /**
     * Always returns the value; an observation is attached only for a finite value with both
     * computedAt and the window end known, so NaN or infinite values and buckets without a
     * computation time are recorded without one.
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
        MonitoringMetricValue metricValue = new MonitoringMetricValue(value, null);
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
        // The stored value is read back from the observation so value and observation agree.
        return new MonitoringMetricValue(observation.value(), observation);
    }

    /**
     * Stores the raw value under id, null included. The observation is kept only when its
     * computation time is not before the window end, i.e. the bucket had closed, or when current
     * buckets are allowed. Example: an hourly bucket ending 11:00 evaluated at 10:30 records its
     * value but no observation unless includeCurrentBucket is set.
     */
    private void addMonitoringValue(MonitoringInputs inputs, String id, MonitoringMetricValue value) {
        var observation = value.observation;
        Double metricValue = value.value;
        if (observation != null) {
            metricValue = observation.value();
        }
        inputs.values.put(id, metricValue);
        if (observation != null && (inputs.includeCurrentBucket
                || !observation.computedAt().isBefore(observation.windowEndExclusive()))) {
            inputs.observations.put(observation.metricId(), observation);
        }
    }

    /**
     * Interaction metrics and token counts use the evaluation time as computedAt, while
     * platform-side metrics use the platform computation time stored on the row, which may be null
     * and then yields no observation. Error rates carry the query count as sample count, latencies
     * their latency sample count, and throttles and plain counts none.
     */
    private void addOperationalMonitoringValues(
            MonitoringInputs inputs,
            List<OperationalMonitoringRow> rows,
            TimeBucket granularity,
            Instant windowEndExclusive,
            ZoneId monitoringTimezone,
            Instant computedAt) {
        OperationalMonitoringRowInstantGetter refreshComputedAt = row -> computedAt;
        OperationalMonitoringRowInstantGetter storedPlatformComputedAt = OperationalMonitoringRow::platformComputedAt;
        addOperationalMonitoringValue(inputs, "activity.interactions", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::interactionQueriesCount, refreshComputedAt);
        addOperationalMonitoringValue(inputs, "reliability.interaction_errors", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::interactionErrorsCount, refreshComputedAt);
        // Error rate example: 200 queries and 5 errors give 2.5; with zero or null queries the
        // value is null and nothing is observed.
        addOperationalMonitoringValue(inputs, "reliability.interaction_error_rate_pct", rows, granularity, windowEndExclusive, monitoringTimezone,
                row -> computeErrorRatePct(row.interactionQueriesCount(), row.interactionErrorsCount()), refreshComputedAt,
                OperationalMonitoringRow::interactionQueriesCount);
        addOperationalMonitoringValue(inputs, "performance.interaction_latency_ms.avg", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::interactionAvgLatencyMs, refreshComputedAt, OperationalMonitoringRow::interactionLatencySampleCount);
        addOperationalMonitoringValue(inputs, "performance.interaction_latency_ms.percentile.95", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::interactionP95LatencyMs, refreshComputedAt, OperationalMonitoringRow::interactionLatencySampleCount);
        addOperationalMonitoringValue(inputs, "activity.platform_side.interactions", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::platformQueriesCount, storedPlatformComputedAt);
        addOperationalMonitoringValue(inputs, "reliability.platform_side.throttles", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::throttlesCount, storedPlatformComputedAt);
        addOperationalMonitoringValue(inputs, "reliability.platform_side.interaction_errors", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::platformErrorsCount, storedPlatformComputedAt);
        addOperationalMonitoringValue(inputs, "reliability.platform_side.interaction_error_rate_pct", rows, granularity, windowEndExclusive, monitoringTimezone,
                row -> computeErrorRatePct(row.platformQueriesCount(), row.platformErrorsCount()), storedPlatformComputedAt,
                OperationalMonitoringRow::platformQueriesCount);
        addOperationalMonitoringValue(inputs, "performance.platform_side.interaction_latency_ms_avg", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::platformAvgLatencyMs, storedPlatformComputedAt, OperationalMonitoringRow::platformLatencySampleCount);
        addOperationalMonitoringValue(inputs, "performance.platform_side.interaction_latency_ms_p95", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::platformP95LatencyMs, storedPlatformComputedAt, OperationalMonitoringRow::platformLatencySampleCount);
        addOperationalMonitoringValue(inputs, "consumption.tokens.input", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::inputTokens, refreshComputedAt, OperationalMonitoringRow::inputTokensSampleCount);
        addOperationalMonitoringValue(inputs, "consumption.tokens.output", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::outputTokens, refreshComputedAt, OperationalMonitoringRow::outputTokensSampleCount);
        addOperationalMonitoringValue(inputs, "consumption.tokens.total", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::totalTokens, refreshComputedAt, OperationalMonitoringRow::totalTokensSampleCount);
    }

    /**
     * Overload for metrics that carry no sample count.
     */
    private void addOperationalMonitoringValue(
            MonitoringInputs inputs,
            String metricId,
            List<OperationalMonitoringRow> rows,
            TimeBucket granularity,
            Instant windowEndExclusive,
            ZoneId monitoringTimezone,
            Function<OperationalMonitoringRow, Number> getValue,
            OperationalMonitoringRowInstantGetter getComputedAt) {
        addOperationalMonitoringValue(inputs, metricId, rows, granularity, windowEndExclusive, monitoringTimezone, getValue, getComputedAt, null);
    }

    /**
     * Picks the newest qualifying row for this metric and records its value and possible
     * observation.
     */
    private void addOperationalMonitoringValue(
            MonitoringInputs inputs,
            String metricId,
            List<OperationalMonitoringRow> rows,
            TimeBucket granularity,
            Instant windowEndExclusive,
            ZoneId monitoringTimezone,
            Function<OperationalMonitoringRow, Number> getValue,
            OperationalMonitoringRowInstantGetter getComputedAt,
            @Nullable OperationalMonitoringRowLongGetter getSampleCount) {
        var value = getLatestOperationalMetricValue(metricId, rows, granularity, windowEndExclusive, monitoringTimezone,
                getValue, getComputedAt, getSampleCount);
        addMonitoringValue(inputs, metricId, value);
    }

    /**
     * Computation-time getter; a null result suppresses the observation.
     */
    private interface OperationalMonitoringRowInstantGetter {
        @Nullable Instant get(OperationalMonitoringRow row);
    }

    /**
     * Sample-count getter; a null count is passed on as unknown.
     */
    private interface OperationalMonitoringRowLongGetter {
        @Nullable Long get(OperationalMonitoringRow row);
    }

    /**
     * Typed view of one operational bucket for monitoring; the window bounds are never null
     * because toOperationalMonitoringRow drops rows it cannot parse.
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
            @Nullable Long platformLatencySampleCount) {
    }

    /**
     * Daily operational counts for one agent's 30-day chart; emptyReason is set when there are no
     * usable rows or the read failed.
     */
    @UIModel
    public static class OperationalQueryCountsResponse {
        public String emptyReason;
        public List<OperationalQueryCountPoint> queryCounts = new ArrayList<>();
    }

    public static class OperationalQueryCountPoint {
        /**
         * Local date of the bucket start in the platform metrics timezone.
         */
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
     * Operational metrics for one agent. The latest fields come from the newest row with
     * interaction data and the newest row with platform data, searched from hourly to monthly
     * history; the overview summaries cover trailing 24-hour, 7-day and 30-day windows and the
     * equally long windows just before them.
     */
    @UIModel
    public static class OperationalMetricsSection {
        public String viewTimezone;
        public String platformMetricsTimezone;
        public DayOfWeek metricsWeekStartDay;
        /**
         * Raw bucket-start text of whichever of the two latest rows started later.
         */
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
        /**
         * Set only when every history list is empty.
         */
        public String emptyReason;
        /**
         * ISO UTC text of the later of light-log and platform freshness, or null when neither is
         * known.
         */
        public String dataThroughAt;
        /**
         * Summaries start as empty objects, so a section that never reaches
         * applyOverviewOperationalSummaries still has non-null summaries.
         */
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

    /**
     * Reads uptime points for the whole window and spreads them onto buckets whose start matches
     * exactly. Each bucket yields up to four metrics with the total test count as sample count,
     * and uptime_pct is skipped for buckets with no tests. A read error is logged and added to the
     * soft failures, marking the operational source failed; interruption propagates.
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
                // Points whose start cannot be parsed or is not a bucket key are skipped.
                final MonitoringInputs inputs = timestamp == null ? null : inputsByBucket.get(timestamp.instant);
                if (inputs == null) {
                    continue;
                }
                final ParsedInstant bucketEndExclusive = parseTimestamp(metric.bucketEndExclusive);
                final ParsedInstant computedAt = parseTimestamp(metric.computedAt);
                // The four ids are evaluated in this order for every matched point;
                // uptimeMetricValue knows no other id.
                for (final String metricId : List.of(
                    "reliability.uptime_pct",
                    "reliability.uptime_tests_count",
                    "reliability.uptime_successful_tests_count",
                    "reliability.uptime_failed_tests_count")
                ) {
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
     * The 24-hour and 7-day windows are summed from hourly rows and the 30-day windows from daily
     * rows, each paired with the equally long window just before it and all ending at
     * endExclusive. Example: the 7-day pair is [end-7d, end) and [end-14d, end-7d).
     */
    private void applyOverviewOperationalSummaries(
        OperationalMetricsSection section,
        Instant endExclusive
    ) {
        Instant twentyFourHoursStart = endExclusive.minus(1, ChronoUnit.DAYS);
        Instant previousTwentyFourHoursStart = twentyFourHoursStart.minus(1, ChronoUnit.DAYS);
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

        Instant sevenDaysStart = endExclusive.minus(7, ChronoUnit.DAYS);
        Instant previousSevenDaysStart = sevenDaysStart.minus(7, ChronoUnit.DAYS);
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

        Instant thirtyDaysStart = endExclusive.minus(30, ChronoUnit.DAYS);
        Instant previousThirtyDaysStart = thirtyDaysStart.minus(30, ChronoUnit.DAYS);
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
     * Keeps rows whose bucket start lies in [start, end), so a bucket counts wholly in the window
     * where it starts. Token and query totals are null when no kept row has a value, not zero.
     */
    private OperationalMetricsSummary buildOperationalMetricsSummary(
        List<OperationalRow> rows,
        Instant startInclusive,
        Instant endExclusive
    ) {
        OperationalMetricsSummary summary = new OperationalMetricsSummary();
        summary.startInclusive = startInclusive.toString();
        summary.endExclusive = endExclusive.toString();

        // Rows without a parsed timestamp cannot be placed in a window and are left out.
        List<OperationalRow> periodRows = new ArrayList<>();
        for (OperationalRow row : rows) {
            if (row.timestamp == null || row.timestamp.instant == null) {
                continue;
            }
            if (row.timestamp.instant.isBefore(startInclusive) || !row.timestamp.instant.isBefore(endExclusive)) {
                continue;
            }
            periodRows.add(row);
        }

        // Interaction metrics take precedence; platform metrics are used as a fallback.
        summary.avgLatencyMs = getOperationalRowsAvgLatencyMs(periodRows);
        summary.inputTokens = sumOperationalRows(periodRows, row -> row.inputTokens);
        summary.outputTokens = sumOperationalRows(periodRows, row -> row.outputTokens);
        summary.totalTokens = sumOperationalRows(periodRows, row -> row.totalTokens);
        summary.interactionQueriesCount = sumOperationalRows(periodRows, row -> row.interactionQueriesCount);
        // The error rate uses interaction counts when any row had an interaction query count, and
        // platform counts otherwise. Example: 400 interaction queries and 8 errors give 2.0; null
        // errors count as 0.
        summary.errorRatePct = summary.interactionQueriesCount != null
            ? computeErrorRatePct(
                summary.interactionQueriesCount,
                sumOperationalRows(periodRows, row -> row.interactionErrorsCount)
            )
            : computeErrorRatePct(
                sumOperationalRows(periodRows, row -> row.platformQueriesCount),
                sumOperationalRows(periodRows, row -> row.platformErrorsCount)
            );
        return summary;
    }

    /**
     * Returns the interaction latency weighted by interaction query counts, and only when that has
     * no weight falls back to platform latency weighted by platform query counts.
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
     * Rows missing a value, with a NaN value, or without a positive weight are skipped; the result
     * is null when no weight remains. Example: 100 ms over 10 queries and 200 ms over 30 give
     * (1000 + 6000) / 40 = 175 ms.
     */
    private Double getOperationalRowsWeightedAverage(
        List<OperationalRow> rows,
        OperationalRowDoubleGetter getValue,
        OperationalRowLongGetter getWeight
    ) {
        double weightedSum = 0d;
        long totalWeight = 0L;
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
     * Null when every row lacks the value, otherwise the sum of those present; e.g. null, 3 and 4
     * give 7.
     */
    private Long sumOperationalRows(List<OperationalRow> rows, OperationalRowLongGetter getValue) {
        boolean hasValue = false;
        long total = 0L;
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
     * Rows with an unparseable start or end are dropped and the rest sorted ascending by start,
     * which applyLatestOperationalMetrics relies on when scanning from the end. A null failure
     * list means read errors only give an empty list.
     */
    private List<OperationalRow> loadOperationalRows(
        KnownAgent agent,
        TimeBucket timeBucket,
        Instant bucketStartInclusive,
        Instant bucketEndExclusive,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) {
        List<OperationalRow> rows = new ArrayList<>();
        for (MiraOperationalMetricsQueryService.OperationalMetricRow metricRow : loadOperationalMetricRows(
            agent,
            timeBucket,
            bucketStartInclusive,
            bucketEndExclusive,
            settings,
            viewTimezone,
            null
        )) {
            OperationalRow row = toOperationalRow(metricRow);
            if (row != null) {
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing(row -> row.timestamp.instant));
        return rows;
    }

    /**
     * Monitoring rows are left unsorted; getLatestOperationalMetricValue compares window starts
     * itself.
     */
    private List<OperationalMonitoringRow> loadOperationalMonitoringRows(
        KnownAgent agent,
        TimeBucket timeBucket,
        Instant bucketStartInclusive,
        Instant bucketEndExclusive,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        List<Exception> failures
    ) {
        List<OperationalMonitoringRow> rows = new ArrayList<>();
        for (MiraOperationalMetricsQueryService.OperationalMetricRow metricRow : loadOperationalMetricRows(
            agent,
            timeBucket,
            bucketStartInclusive,
            bucketEndExclusive,
            settings,
            viewTimezone,
            failures
        )) {
            OperationalMonitoringRow row = toOperationalMonitoringRow(metricRow);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Never throws: an interrupt is re-flagged on the thread and an empty list returned, so
     * callers that must stop check the flag themselves, as loadMonitoringSection does; other
     * errors are logged and, when a list is given, recorded as soft failures.
     */
    private List<MiraOperationalMetricsQueryService.OperationalMetricRow> loadOperationalMetricRows(
        KnownAgent agent,
        TimeBucket timeBucket,
        Instant bucketStartInclusive,
        Instant bucketEndExclusive,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        @Nullable List<Exception> failures
    ) {
        try {
            return miraOperationalMetricsQueryService.listAgentRows(
                agent.infrastructureName,
                agent.id,
                timeBucket,
                viewTimezone.getId(),
                settings.timezone,
                settings.metricsWeekStartDay,
                bucketStartInclusive,
                bucketEndExclusive
            );
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        } catch (Exception e) {
            logger.warnV(e, "Failed to load MIRA operational metrics for %s/%s", agent.infrastructureName, agent.id);
            if (failures != null) {
                failures.add(new Exception("Failed to load operational metrics", e));
            }
            return List.of();
        }
    }

    /**
     * Freshness is the later of the newest light-log begin time and the newest platform bucket
     * end, either of which may be missing; a failing light-log read leaves platform data alone to
     * decide. The result is ISO UTC text or null.
     */
    private @Nullable String readOperationalMetricsDataThroughAt(
        KnownAgent agent,
        OperationalMetricsSection section,
        Instant startInclusive,
        Instant endExclusive,
        ZoneId metricsTimezone
    ) {
        Instant latestDataThroughAt = null;
        try {
            latestDataThroughAt = readLatestLightLogBeginTime(agent, startInclusive, endExclusive);
        } catch (Exception e) {
            logger.warnV(e, "Failed to load MIRA operational metrics interaction source freshness for %s/%s", agent.infrastructureName, agent.id);
        }

        Instant latestPlatformDataThroughAt = getLatestPlatformDataThroughAt(section, endExclusive, metricsTimezone);
        if (latestDataThroughAt == null || latestPlatformDataThroughAt != null && latestPlatformDataThroughAt.isAfter(latestDataThroughAt)) {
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
     * Every granularity is scanned, since platform metrics may appear only in some of them.
     */
    private @Nullable Instant getLatestPlatformDataThroughAt(
        OperationalMetricsSection section,
        Instant endExclusive,
        ZoneId metricsTimezone
    ) {
        Instant latestDataThroughAt = accumulateLatestPlatformDataThroughAt(
            null,
            section.hourlyHistory,
            TimeBucket.HOUR,
            endExclusive,
            metricsTimezone
        );
        latestDataThroughAt = accumulateLatestPlatformDataThroughAt(
            latestDataThroughAt,
            section.dailyHistory,
            TimeBucket.DAY,
            endExclusive,
            metricsTimezone
        );
        latestDataThroughAt = accumulateLatestPlatformDataThroughAt(
            latestDataThroughAt,
            section.weeklyHistory,
            TimeBucket.WEEK,
            endExclusive,
            metricsTimezone
        );
        return accumulateLatestPlatformDataThroughAt(
            latestDataThroughAt,
            section.monthlyHistory,
            TimeBucket.MONTH,
            endExclusive,
            metricsTimezone
        );
    }

    /**
     * Platform data counts as available through its bucket end, capped at endExclusive so an open
     * bucket does not claim future data. Example: a daily bucket ending at the next midnight,
     * evaluated at 15:00, reports 15:00.
     */
    private @Nullable Instant accumulateLatestPlatformDataThroughAt(
        @Nullable Instant currentLatestDataThroughAt,
        List<OperationalRow> rows,
        TimeBucket timeBucket,
        Instant endExclusive,
        ZoneId metricsTimezone
    ) {
        for (OperationalRow row : rows) {
            if (!hasPlatformMetric(row)) {
                continue;
            }
            Instant bucketEndExclusive = timeBucket.getBucketEndExclusive(row.timestamp.instant, metricsTimezone);
            Instant bucketDataThroughAt = bucketEndExclusive.isAfter(endExclusive) ? endExclusive : bucketEndExclusive;
            if (currentLatestDataThroughAt == null || bucketDataThroughAt.isAfter(currentLatestDataThroughAt)) {
                currentLatestDataThroughAt = bucketDataThroughAt;
            }
        }
        return currentLatestDataThroughAt;
    }

    /**
     * A row counts as having platform data when any platform count or latency is present.
     */
    private boolean hasPlatformMetric(OperationalRow row) {
        return row.platformQueriesCount != null
            || row.platformErrorsCount != null
            || row.platformAvgLatencyMs != null
            || row.platformP95LatencyMs != null;
    }

    /**
     * Null stays null; otherwise formats the epoch milliseconds as ISO text in UTC.
     */
    private @Nullable String formatDataThroughAt(@Nullable Instant timestamp) {
        return timestamp == null ? null : DKUDateUtils.isoFormatUTC(timestamp.toEpochMilli());
    }

    /**
     * Covers the 30 calendar days ending today in the platform timezone, today included, as daily
     * rows bucketed in that zone. Any error, or rows that all fail to parse, gives a response with
     * only an emptyReason.
     */
    private OperationalQueryCountsResponse loadOperationalChart(
        KnownAgent agent,
        @NonNull MiraSettings settings
    ) {
        OperationalQueryCountsResponse response = new OperationalQueryCountsResponse();
        try {
            String platformMetricsTimezone = settings.timezone;
            DayOfWeek platformMetricsWeekStartDay = settings.metricsWeekStartDay;
            ZoneId platformMetricsZone = ZoneId.of(platformMetricsTimezone);
            LocalDate endDate = LocalDate.now(platformMetricsZone);
            // Starting 29 days back and ending at the start of tomorrow spans 30 days including
            // today.
            LocalDate startDate = endDate.minusDays(29);
            List<MiraOperationalMetricsQueryService.OperationalMetricRow> rows = miraOperationalMetricsQueryService.listAgentRows(
                agent.infrastructureName,
                agent.id,
                TimeBucket.DAY,
                platformMetricsTimezone,
                platformMetricsTimezone,
                platformMetricsWeekStartDay,
                startDate.atStartOfDay().atZone(platformMetricsZone).toInstant(),
                endDate.plusDays(1).atStartOfDay().atZone(platformMetricsZone).toInstant()
            );
            if (rows.isEmpty()) {
                response.emptyReason = "No operational metrics data is available for this agent.";
                return response;
            }
            for (MiraOperationalMetricsQueryService.OperationalMetricRow row : rows) {
                ParsedInstant timestamp = parseTimestamp(row.bucketStart());
                if (timestamp == null) {
                    // Rows with an unparseable bucket start are skipped; if none remain, the empty
                    // check below applies.
                    continue;
                }
                OperationalQueryCountPoint point = new OperationalQueryCountPoint();
                point.date = timestamp.instant.atZone(platformMetricsZone).toLocalDate().toString();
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
            logger.warnV(e, "Failed to load MIRA operational chart data for %s/%s", agent.infrastructureName, agent.id);
            response.emptyReason = "No operational metrics data is available for this agent.";
            return response;
        }
    }

    /**
     * Returns null when the bucket start or end cannot be parsed, so callers drop the row.
     */
    private OperationalRow toOperationalRow(MiraOperationalMetricsQueryService.OperationalMetricRow metricRow) {
        ParsedInstant timestamp = parseTimestamp(metricRow.bucketStart());
        ParsedInstant bucketEndExclusive = parseTimestamp(metricRow.bucketEndExclusive());
        if (timestamp == null || bucketEndExclusive == null) {
            return null;
        }

        OperationalRow row = new OperationalRow();
        row.timestamp = timestamp;
        row.bucketEndExclusive = bucketEndExclusive;
        row.interactionQueriesCount = metricRow.interactionQueriesCount();
        row.interactionErrorsCount = metricRow.interactionErrorsCount();
        row.platformQueriesCount = metricRow.platformQueriesCount();
        row.platformErrorsCount = metricRow.platformErrorsCount();
        row.interactionAvgLatencyMs = metricRow.interactionAvgLatencyMs();
        row.interactionP95LatencyMs = metricRow.interactionP95LatencyMs();
        row.platformAvgLatencyMs = metricRow.platformAvgLatencyMs();
        row.platformP95LatencyMs = metricRow.platformP95LatencyMs();
        row.inputTokens = metricRow.inputTokens();
        row.outputTokens = metricRow.outputTokens();
        row.totalTokens = metricRow.totalTokens();
        return row;
    }

    /**
     * Totals from the query service, keyed as that service chooses.
     */
    @UIModel
    public static class OperationalQueryTotalsResponse {
        public Map<String, Long> totalQueryCountByKey = new LinkedHashMap<>();
    }

    /**
     * An agent the caller may read, with the name to show and its infrastructure type.
     */
    public record HomeDashboardAgent(
            String infrastructureName,
            String id,
            String displayName,
            MiraInfraType type
    ) {
    }

    /**
     * Home dashboard totals and series in the platform timezone. Totals are null when no day in
     * the period had a value, while the last-day values default to 0.
     */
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
        public @UINullable Long previousTotalCalls;
        public @UINullable Long previousTotalTokens;
        public List<HomeDashboardDailyPoint> dailyMetrics = new ArrayList<>();
        public List<HomeDashboardTopAgentRow> topAgentsByCalls = new ArrayList<>();
        public List<HomeDashboardTopAgentRow> topAgentsByTokens = new ArrayList<>();
    }

    /**
     * One dashboard day; calls and tokens stay null on days without a value.
     */
    public static class HomeDashboardDailyPoint {
        public String date;
        public Long calls;
        public Long tokens;
    }

    /**
     * One top-agent entry; previousValue comes from the period before and may be null.
     */
    public static class HomeDashboardTopAgentRow {
        public String infrastructureName;
        public String agentId;
        public String agentName;
        public MiraInfraType infraType;
        public Long value;
        public @UINullable Long previousValue;
    }

    /**
     * Among rows ending no later than windowEndExclusive with a non-null value for this metric,
     * takes the one with the latest start, so each metric may come from a different row. Returns
     * EMPTY when none qualifies; rows with equal starts keep the first one seen.
     */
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
        MonitoringMetricValue latest = MonitoringMetricValue.EMPTY;
        Instant latestStart = null;
        for (OperationalMonitoringRow row : rows) {
            Number value = row.windowEndExclusive().isAfter(windowEndExclusive) ? null : getValue.apply(row);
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

    /**
     * A null count records the id with a null value and no observation; otherwise the count
     * becomes a value computed at the evaluation time.
     */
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
        MonitoringMetricValue observation = value == null
                ? MonitoringMetricValue.EMPTY
                : monitoringValue(metricId, granularity, value.doubleValue(), computedAt, null, windowStartInclusive, windowEndExclusive, monitoringTimezone, null);
        addMonitoringValue(inputs, metricId, observation);
    }


    /**
     * Returns null, not an empty section, when the infrastructure supports no usage metric for
     * this agent.
     */
    public @Nullable UsageStatsSection getUsageStats(AbstractMiraInfra infra, KnownAgent agent, @NonNull MiraSettings settings, @NonNull ZoneId viewTimezone) {
        return getUsageStats(infra, agent, settings, viewTimezone, Instant.now());
    }

    private @Nullable UsageStatsSection getUsageStats(AbstractMiraInfra infra, KnownAgent agent, @NonNull MiraSettings settings, @NonNull ZoneId viewTimezone, Instant now) {
        AbstractMiraInfra.UsageMetricCapabilities usageMetricCapabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
        return usageMetricCapabilities.anySupported() ? loadUsageStats(agent, usageMetricCapabilities, settings, viewTimezone, now) : null;
    }

    /**
     * One chart per distinct trimmed infra and agent pair, keyed "infra::agent"; later duplicates
     * are skipped without a second query, and a null list gives an empty map.
     */
    public Map<String, OperationalQueryCountsResponse> getOperationalCharts(
            List<KnownAgent> agents,
            @NonNull MiraSettings settings
    ) {
        Map<String, OperationalQueryCountsResponse> responsesByAgentKey = new LinkedHashMap<>();
        for (KnownAgent agent : agents == null ? List.<KnownAgent>of() : agents) {
            String agentKey = normalizeIdentifier(agent.infrastructureName) + "::" + normalizeIdentifier(agent.id);
            if (responsesByAgentKey.containsKey(agentKey)) {
                continue;
            }
            responsesByAgentKey.put(agentKey, loadOperationalChart(agent, settings));
        }
        return responsesByAgentKey;
    }

    /**
     * Uses the same 30-day window as the chart in the platform timezone; null agents are dropped
     * and query errors reach the caller.
     */
    public OperationalQueryTotalsResponse getOperationalQueryTotals(
            List<KnownAgent> agents,
            @NonNull MiraSettings settings
    ) throws Exception {
        OperationalQueryTotalsResponse response = new OperationalQueryTotalsResponse();
        if (agents == null || agents.isEmpty()) {
            return response;
        }
        ZoneId platformMetricsZone = ZoneId.of(settings.timezone);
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

    /**
     * Default form without the still-running current day.
     */
    public HomeDashboardResponse getHomeDashboard(List<HomeDashboardAgent> readableAgents, @NonNull MiraSettings settings) {
        return getHomeDashboard(readableAgents, settings, false);
    }

    /**
     * Agents with a blank infra name or id are skipped, and agents with the same trimmed key
     * collapse, the last one kept. Daily metrics span the 30 days ending yesterday in the platform
     * timezone, plus today when includeCurrentDay is set; totals and top agents use complete days
     * only and are compared with the 30 days before.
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
        // Example: today is D, so the last complete day is D-1, the current period is D-30 to D-1,
        // the previous period is D-60 to D-31, and with includeCurrentDay the daily query runs to
        // the start of D+1.
        LocalDate lastCompleteDay = LocalDate.now(platformMetricsZone).minusDays(1);
        LocalDate dashboardStartDay = lastCompleteDay.minusDays(29);
        Instant dashboardRowsStartInclusive = dashboardStartDay.atStartOfDay().atZone(platformMetricsZone).toInstant();
        Instant dashboardRowsEndExclusive = lastCompleteDay.plusDays(1).atStartOfDay().atZone(platformMetricsZone).toInstant();
        Instant dailyHistoryEndExclusive = includeCurrentDay
                ? lastCompleteDay.plusDays(2).atStartOfDay().atZone(platformMetricsZone).toInstant()
                : dashboardRowsEndExclusive;
        Instant previousDashboardRowsStartInclusive = dashboardStartDay.minusDays(30).atStartOfDay().atZone(platformMetricsZone).toInstant();
        // The top-agent window is computed separately but covers the same days as the current
        // period.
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
        response.timezone = platformMetricsZone.getId();
        response.currentPeriodStartInclusive = dashboardRowsStartInclusive.toString();
        response.currentPeriodEndExclusive = dashboardRowsEndExclusive.toString();
        response.previousPeriodStartInclusive = previousDashboardRowsStartInclusive.toString();
        response.previousPeriodEndExclusive = dashboardRowsStartInclusive.toString();
        // Fills one point per day and the current totals from the current daily rows.
        fillHomeDashboardDailyMetrics(response, metricRows.dailyRows(), lastCompleteDay, platformMetricsZone, includeCurrentDay);
        // Previous totals span from the previous period's first day to the day before the current
        // period starts.
        HomeDashboardMetricTotals previousTotals = getHomeDashboardMetricTotals(
                metricRows.previousDailyRows(),
                previousDashboardRowsStartInclusive.atZone(platformMetricsZone).toLocalDate(),
                dashboardRowsStartInclusive.atZone(platformMetricsZone).toLocalDate().minusDays(1),
                platformMetricsZone
        );
        response.previousTotalCalls = previousTotals.calls();
        response.previousTotalTokens = previousTotals.tokens();

        // Top agents are matched back to readable agents to get display names and types.
        response.topAgentsByCalls = buildHomeDashboardTopAgents(agentsByKey, metricRows.topAgentsByCalls());
        response.topAgentsByTokens = buildHomeDashboardTopAgents(agentsByKey, metricRows.topAgentsByTokens());
        return response;
    }

    /**
     * Without agents no query runs; any error is logged and gives empty rows, so the dashboard
     * shows empty series and top lists instead of failing. Names fall back to the agent id, and
     * the final 5 is the number of top agents asked for.
     */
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

    /**
     * Adds one point per day even without data, so the series has no gaps. Totals use only start
     * to lastCompleteDay, so a point for today is shown but not counted.
     */
    private void fillHomeDashboardDailyMetrics(
            HomeDashboardResponse response,
            List<MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> dailyRows,
            LocalDate lastCompleteDay,
            ZoneId platformMetricsZone,
            boolean includeCurrentDay
    ) {
        LocalDate startDate = lastCompleteDay.minusDays(29);
        LocalDate lastDisplayedDay = includeCurrentDay ? lastCompleteDay.plusDays(1) : lastCompleteDay;
        Map<LocalDate, MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> metricsByDate = getHomeDashboardMetricsByDate(dailyRows, platformMetricsZone);
        for (LocalDate currentDate = startDate; !currentDate.isAfter(lastDisplayedDay); currentDate = currentDate.plusDays(1)) {
            MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow metrics = metricsByDate.get(currentDate);
            HomeDashboardDailyPoint point = new HomeDashboardDailyPoint();
            point.date = currentDate.toString();
            if (metrics != null && metrics.calls() != null) {
                point.calls = metrics.calls();
            }
            if (metrics != null && metrics.tokens() != null) {
                point.tokens = metrics.tokens();
            }
            response.dailyMetrics.add(point);
        }

        MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow lastCompleteDayMetrics = metricsByDate.get(lastCompleteDay);
        HomeDashboardMetricTotals totals = getHomeDashboardMetricTotals(metricsByDate, startDate, lastCompleteDay);
        response.totalCalls = totals.calls();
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

    /**
     * Totals are null rather than 0 when no day had a value, keeping no data apart from zero; e.g.
     * daily calls of 3, null and 4 give 7.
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
        return new HomeDashboardMetricTotals(hasCalls ? totalCalls : null, hasTokens ? totalTokens : null);
    }

    /**
     * Keys rows by the bucket start's local date in the platform timezone; a later row for the
     * same date replaces an earlier one, and unparseable starts are dropped.
     */
    private Map<LocalDate, MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> getHomeDashboardMetricsByDate(
            List<MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> dailyRows,
            ZoneId platformMetricsZone
    ) {
        Map<LocalDate, MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow> metricsByDate = new LinkedHashMap<>();
        for (MiraOperationalMetricsQueryService.HomeDashboardDailyMetricRow row : dailyRows) {
            LocalDate date = getMetricRowDate(row.bucketStart(), platformMetricsZone);
            if (date != null) {
                metricsByDate.put(date, row);
            }
        }
        return metricsByDate;
    }

    /**
     * Rows for agents outside the readable set are dropped, so the list can be shorter than the
     * query limit; names fall back to the agent id.
     */
    private List<HomeDashboardTopAgentRow> buildHomeDashboardTopAgents(
            Map<String, HomeDashboardAgent> agentsByKey,
            List<MiraOperationalMetricsQueryService.HomeDashboardTopAgentMetricRow> metricRows
    ) {
        List<HomeDashboardTopAgentRow> rows = new ArrayList<>();
        for (MiraOperationalMetricsQueryService.HomeDashboardTopAgentMetricRow metricRow : metricRows) {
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

    /**
     * Same trimmed "infra::agent" key as getOperationalCharts; e.g. " prod " and "a1" give
     * "prod::a1".
     */
    private String getAgentKey(String infraName, String agentId) {
        return normalizeIdentifier(infraName) + "::" + normalizeIdentifier(agentId);
    }

    /**
     * Entry point that stamps the load with the current instant.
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
     * Loads the full card set for the performance view: a trend per granularity, six months long
     * except seven days for hours, up to the start of tomorrow in the view timezone, with the
     * total trend points capped by configuration at no less than 1.
     */
    private List<BusinessKPICard> loadBusinessKPIs(
            AuthCtx authCtx,
            KnownAgent agent,
            MiraSettings settings,
            ZoneId viewTimezone,
            Instant now
    ) throws Exception {
        LocalDate today = now.atZone(viewTimezone).toLocalDate();
        Instant endExclusive = today.plusDays(1).atStartOfDay(viewTimezone).toInstant();
        Map<TimeBucket, Instant> historyStarts = getBusinessKPIHistoryStarts(settings, viewTimezone, now);
        int maxTrendPoints = Math.max(1, DKUApp.getProperty("dku.mira.maxBusinessKPIResponseTrendPoints", 50_000));
        return loadBusinessKPIs(authCtx, agent, settings, viewTimezone, historyStarts, endExclusive, maxTrendPoints, null, null);
    }

    /**
     * Each granularity starts at the bucket containing its cutoff: seven days before now for
     * hours, midnight six months before today in the view timezone for the others, with weeks
     * aligned to the configured start day.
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
	private static final DKULogger logger = DKULogger.getLogger("dku.mira.performance");

    /**
     * Null fields mean no day in the range had a value.
     */
    private record HomeDashboardMetricTotals(
            @Nullable Long calls,
            @Nullable Long tokens
    ) {
    }

	/**
	 * Builds the overview for a trailing window of 1, 7 or 30 days ending at endExclusiveValue,
	 * plus the equally long window before it. Operational rows use hours for 1 and 7 days and days
	 * for 30; cost uses hours only for 1 day. Usage stats are left out, and operational, business
	 * and cost parts each set their own error field.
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
		// Example: 7DAYS ending at E gives a current window [E-7d, E) and a previous window
		// [E-14d, E-7d).
		Instant start = end.minus(days, java.time.temporal.ChronoUnit.DAYS);
		Instant previousStart = start.minus(days, java.time.temporal.ChronoUnit.DAYS);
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
			// Operational rows cover both windows, from the bucket containing previousStart up to
			// end.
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
					agent, section, firstBucket, end, ZoneId.of(settings.timezone));
			// All three summary pairs are computed from whichever history was loaded, so only
			// pairs that the selected range covers are complete.
			applyOverviewOperationalSummaries(section, end);
			if (!rows.isEmpty()) {
				applyLatestOperationalMetrics(section);
			}
			// Soft read failures mark the section as failed even though it keeps whatever was
			// loaded.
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
			// Business trends run to the end of the bucket containing the last instant before end,
			// so a partly elapsed last bucket is included whole. Example: hourly buckets with end
			// at 10:20 run to 11:00.
			Instant businessEnd = operationalBucket.getBucketEndExclusive(operationalBucket.truncateToBucketStart(
					end.minusNanos(1), viewTimezone, settings.metricsWeekStartDay), viewTimezone);
			// No trend cap and no metric filter: every configured KPI is returned with all its
			// points in range.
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
			// The fallback passes a trend cap of 0, so it returns headline values without trends,
			// and it evaluates only the missing KPI ids over six months ending at the start of the
			// day after end.
			if (!missingValueIds.isEmpty()) {
				List<BusinessKPICard> fallbackCards = loadBusinessKPIs(authCtx, agent, settings, viewTimezone,
						getBusinessKPIHistoryStarts(settings, viewTimezone, end),
						end.atZone(viewTimezone).toLocalDate().plusDays(1).atStartOfDay(viewTimezone).toInstant(),
						0, missingValueIds, null);
				// If two cards share an id, the later one wins.
				Map<String, BusinessKPICard> fallbacksById = fallbackCards.stream().collect(
						java.util.stream.Collectors.toMap(card -> card.id, java.util.function.Function.identity(),
								(first, second) -> second));
				for (BusinessKPICard card : response.performance.businessKPIs) {
					BusinessKPICard fallback = fallbacksById.get(card.id);
					// A fallback replaces headline values only when it found a value, and its
					// emptyReason is copied along with them.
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
		// Cost is loaded only for agents whose infrastructure supports it; a failure on the
		// previous window is only logged, leaving previousCostMetrics null with no error field.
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
	 * All three sections share one instant so their windows line up; exceptions from the business
	 * KPI load reach the caller, while usage and operational loads handle their own.
	 */
	public AgentPerformanceResponse getPerformance(AuthCtx authCtx,
			AbstractMiraInfra infra,
			KnownAgent agent,
			@NonNull MiraSettings settings,
			@NonNull ZoneId viewTimezone) throws Exception {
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

	/**
	 * Validates the bucket name and the ISO range (positive, about six months at most, no more
	 * than 750 buckets) before querying, throwing IllegalArgumentException otherwise. emptyReason
	 * is set when no bucket had any interaction, even though rows are returned.
	 */
	public CostMetricsSection loadCostMetrics(AbstractMiraInfra infra,
			KnownAgent agent,
			@NonNull MiraSettings settings,
			@NonNull ZoneId viewTimezone,
			@NonNull String timeBucketValue,
			@NonNull String startInclusive,
			@NonNull String endExclusive) throws Exception {
		TimeBucket timeBucket = TimeBucket.fromDatasetValue(timeBucketValue);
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
		if (section.history.stream().noneMatch(point ->
				point.totalInteractions > 0)) {
			section.emptyReason = "No execution cost data is available for this agent.";
		}
		return section;
	}

	/**
	 * The range is validated as if daily, before asking for models without pricing.
	 */
	public List<String> loadUnpricedCostModelIds(
			AbstractMiraInfra infra,
			KnownAgent agent,
			@NonNull MiraSettings settings,
			@NonNull ZoneId viewTimezone,
			@NonNull String startInclusive,
			@NonNull String endExclusive) throws Exception {
		Instant rangeStartInclusive = parseCostMetricsInstant(startInclusive, "startInclusive");
		Instant rangeEndExclusive = parseCostMetricsInstant(endExclusive, "endExclusive");
		validateCostMetricsRange(rangeStartInclusive, rangeEndExclusive, viewTimezone, TimeBucket.DAY);
		return miraCostMetricsQueryService.listUnpricedModelIds(
				infra, agent.id, settings.modelPricingModels, rangeStartInclusive, rangeEndExclusive);
	}

	/**
	 * The current window ends at endExclusive and the previous one is equally long just before it.
	 * An empty agent list returns the window and counts with an emptyReason and no query; an
	 * unknown range or bucket throws.
	 */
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
		response.previousPeriodEndExclusive = window.currentStartInclusive().toString();
		response.currency = settings.modelCostCurrency;
		// The catalog count is every agent passed in, active or not.
		response.catalogAgentCount = agentRefs.size();
		if (agentRefs.isEmpty()) {
			response.emptyReason = "No accessible agent is available in this agent estate.";
			return response;
		}
		MiraCostMetricsQueryService.PortfolioCostRows rows = miraCostMetricsQueryService.getPortfolioRows(
				agentRefs, window.currentStartInclusive(), window.currentEndExclusive(),
				window.previousStartInclusive(), window.currentStartInclusive(), timeBucket, viewTimezone,
				settings.metricsWeekStartDay, settings.modelPricingModels);
		response.estimatedCost = rows.estimatedCost();
		response.previousEstimatedCost = rows.previousEstimatedCost();
		response.activeAgentCount = rows.activeAgentCount();
		response.previousActiveAgentCount = rows.previousActiveAgentCount();
		// Averages are null when no agent was active.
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
		// The emptyReason depends only on the active agent count; history and platforms are still
		// filled.
		if (rows.activeAgentCount() == 0) response.emptyReason = "No model cost data is available for the selected period.";
		return response;
	}

	/**
	 * page and pageSize go to the query unchanged and are echoed in the response.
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
			boolean descending) throws Exception {
		PortfolioCostWindow window = buildPortfolioCostWindow(rangeValue, viewTimezone, endExclusive);
		MiraCostMetricsQueryService.PortfolioAgentPage result = miraCostMetricsQueryService.getPortfolioAgentPage(
				agentRefs, window.currentStartInclusive(), window.currentEndExclusive(),
				window.previousStartInclusive(), window.currentStartInclusive(), settings.modelPricingModels,
				page, pageSize, sort, descending);
		PortfolioAgentCostPageResponse response = new PortfolioAgentCostPageResponse();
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
		// The model page covers only the current window; no previous-period values are requested.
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

	/**
	 * Example: 30DAYS ending at E gives [E-30d, E) and a previous start of E-60d; 6MONTHS
	 * subtracts calendar months in the view timezone instead of a fixed duration.
	 */
	private static PortfolioCostWindow buildPortfolioCostWindow(
			String rangeValue,
			ZoneId viewTimezone,
			String endExclusive) {
		PortfolioCostRange range = PortfolioCostRange.fromValue(rangeValue);
		Instant currentEndExclusive = parseCostMetricsInstant(endExclusive, "endExclusive");
		Instant currentStartInclusive = range.subtractFrom(currentEndExclusive, viewTimezone);
		return new PortfolioCostWindow(range, currentStartInclusive, currentEndExclusive,
				range.subtractFrom(currentStartInclusive, viewTimezone));
	}

	private record PortfolioCostWindow(PortfolioCostRange range, Instant currentStartInclusive,
			Instant currentEndExclusive, Instant previousStartInclusive) {}

	/**
	 * The error fields are null when their part loaded, and cost fields stay null when the
	 * infrastructure does not support cost.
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
	 * Cost series for one agent and range; emptyReason is set when no bucket had interactions.
	 */
	@UIModel
	public static class CostMetricsSection {
		public String currency;
		public String viewTimezone;
		public DayOfWeek metricsWeekStartDay;
		public String historyStartInclusive;
		public String historyEndExclusive;
		public String timeBucket;
		@UINullable public String emptyReason;
		public List<CostHistoryPoint> history = new ArrayList<>();
	}

	/**
	 * Portfolio cost totals with the previous period for comparison; averages and costs may be
	 * null.
	 */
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

	/**
	 * Performance view payload; getOverview reuses it for its operational and business parts.
	 */
	@UIModel
	public static class AgentPerformanceResponse {
		public String timezone;
		public String viewTimezone;
		public DayOfWeek metricsWeekStartDay;
		public List<BusinessKPICard> businessKPIs = new ArrayList<>();
		/**
		 * Starts as an empty section; getPerformance replaces it with the loaded section or null,
		 * and getOverview sets it to null.
		 */
		@UINullable public UsageStatsSection usageStats = new UsageStatsSection();
		public OperationalMetricsSection operationalMetrics = new OperationalMetricsSection();
	}

	/**
	 * One operational bucket; fields are private and read directly inside this class.
	 */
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

    private OperationalMonitoringRow toOperationalMonitoringRow(MiraOperationalMetricsQueryService.OperationalMetricRow metricRow) {
        ParsedInstant windowStartInclusive = parseTimestamp(metricRow.bucketStart());
        ParsedInstant windowEndExclusive = parseTimestamp(metricRow.bucketEndExclusive());
        // Rows without a parseable bucket window are dropped
        if (windowStartInclusive == null || windowEndExclusive == null) {
            return null;
        }
        // An unparseable platform computation time becomes null, which later leaves platform-side
        // metrics of this row without an observation.
        ParsedInstant platformComputedAt = parseTimestamp(metricRow.platformComputedAt());
        return new OperationalMonitoringRow(
            windowStartInclusive.instant,
            windowEndExclusive.instant,
            platformComputedAt == null ? null : platformComputedAt.instant,
            metricRow.interactionQueriesCount(),
            metricRow.interactionErrorsCount(),
            metricRow.platformQueriesCount(),
            metricRow.platformErrorsCount(),
            metricRow.throttlesCount(),
            metricRow.interactionAvgLatencyMs(),
            metricRow.interactionP95LatencyMs(),
            metricRow.platformAvgLatencyMs(),
            metricRow.platformP95LatencyMs(),
            metricRow.inputTokens(),
            metricRow.outputTokens(),
            metricRow.totalTokens(),
            metricRow.interactionLatencySampleCount(),
            metricRow.inputTokensSampleCount(),
            metricRow.outputTokensSampleCount(),
            metricRow.totalTokensSampleCount(),
            metricRow.platformLatencySampleCount()
        );
    }

    /**
     * Searches hourly, then daily, weekly and monthly history, each from its last row, for the
     * newest row with interaction data and separately the newest with platform data; a finer
     * granularity wins even when a coarser list has a later start. Each list must be sorted
     * ascending by start.
     */
    private void applyLatestOperationalMetrics(OperationalMetricsSection section) {
        OperationalRow latestInteractionRow = null;
        OperationalRow latestPlatformRow = null;
        for (List<OperationalRow> rows : List.of(section.hourlyHistory, section.dailyHistory, section.weeklyHistory, section.monthlyHistory)) {
            if (latestInteractionRow == null) {
                for (int index = rows.size() - 1; index >= 0; index--) {
                    OperationalRow row = rows.get(index);
                    if (row.interactionQueriesCount != null || row.interactionErrorsCount != null
                        || row.interactionAvgLatencyMs != null || row.interactionP95LatencyMs != null
                        || row.inputTokens != null || row.outputTokens != null || row.totalTokens != null) {
                        latestInteractionRow = row;
                        break;
                    }
                }
            }
            if (latestPlatformRow == null) {
                for (int index = rows.size() - 1; index >= 0; index--) {
                    OperationalRow row = rows.get(index);
                    if (hasPlatformMetric(row)) {
                        latestPlatformRow = row;
                        break;
                    }
                }
            }
        }

        OperationalRow latestRow = latestInteractionRow;
        // latestTimestamp comes from whichever of the two rows started later, with ties going to
        // the interaction row.
        if (latestRow == null || (latestPlatformRow != null && latestPlatformRow.timestamp.instant.isAfter(latestRow.timestamp.instant))) {
            latestRow = latestPlatformRow;
        }
        if (latestRow != null) {
            section.latestTimestamp = latestRow.timestamp.rawValue;
        }

        if (latestInteractionRow != null) {
            section.latestInteractionAvgLatencyMs = latestInteractionRow.interactionAvgLatencyMs;
            section.latestInteractionP95LatencyMs = latestInteractionRow.interactionP95LatencyMs;
            section.latestInteractionQueriesCount = latestInteractionRow.interactionQueriesCount;
            section.latestInteractionErrorsCount = latestInteractionRow.interactionErrorsCount;
            // The rate is taken from the same row's counts, so it matches the counts shown beside
            // it.
            section.latestInteractionErrorRatePct = computeErrorRatePct(latestInteractionRow.interactionQueriesCount, latestInteractionRow.interactionErrorsCount);
            section.inputTokens = latestInteractionRow.inputTokens;
            section.outputTokens = latestInteractionRow.outputTokens;
            section.totalTokens = latestInteractionRow.totalTokens;
        }
        if (latestPlatformRow != null) {
            section.latestPlatformAvgLatencyMs = latestPlatformRow.platformAvgLatencyMs;
            section.latestPlatformP95LatencyMs = latestPlatformRow.platformP95LatencyMs;
            section.latestPlatformQueriesCount = latestPlatformRow.platformQueriesCount;
            section.latestPlatformErrorsCount = latestPlatformRow.platformErrorsCount;
            section.latestPlatformErrorRatePct = computeErrorRatePct(latestPlatformRow.platformQueriesCount, latestPlatformRow.platformErrorsCount);
        }
    }

    /**
     * Null unless there were requests; null errors count as zero. Example: 50 requests and null
     * errors give 0.0, and 0 requests give null.
     */
    private Double computeErrorRatePct(Long requestsCount, Long errorsCount) {
        if (requestsCount == null || requestsCount <= 0L) {
            return null;
        }
        long safeErrorsCount = errorsCount == null ? 0L : errorsCount;
        return 100.0 * safeErrorsCount / requestsCount;
    }

    /**
     * Trims surrounding whitespace and keeps null; every id comparison in this class goes through
     * it.
     */
    private static String normalizeIdentifier(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Accepts, in this order, whole numbers as epoch time, ISO date-times, SQL date-times, and
     * dates written year-month-day with dashes or slashes; the text parsers get UTC as their zone
     * and a date alone maps to UTC midnight. Anything else gives null, so callers skip the value.
     */
    private ParsedInstant parseTimestamp(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        String rawTimestamp = rawValue.trim();
        try {
            long numericTimestamp = Long.parseLong(rawTimestamp);
            // Short numeric values are epoch seconds, longer ones epoch milliseconds
            if (rawTimestamp.length() <= 10) {
                // Example: a 10-digit value is taken as seconds and multiplied by 1000, while a
                // 13-digit value is used as milliseconds; a minus sign counts toward the length.
                numericTimestamp *= 1000L;
            }
            return new ParsedInstant(Instant.ofEpochMilli(numericTimestamp), rawTimestamp);
        } catch (NumberFormatException ignored) {
            // SQL-style date-times are tried only after ISO parsing fails.
            Instant parsedInstant = DKUDateUtils.parseIsoDateTimeToInstantOrNull(rawTimestamp, ZoneOffset.UTC);
            if (parsedInstant == null) {
                parsedInstant = DKUDateUtils.parseSqlDateTimeToInstantOrNull(rawTimestamp, ZoneOffset.UTC);
            }
            if (parsedInstant != null) {
                return new ParsedInstant(parsedInstant, rawTimestamp);
            }
            try {
                DateTime parsedDate = DKUDateUtils.ymdDashOrSlash().parseLocalDate(rawTimestamp).toDateTimeAtStartOfDay(DateTimeZone.UTC);
                return new ParsedInstant(Instant.ofEpochMilli(parsedDate.getMillis()), rawTimestamp);
            } catch (IllegalArgumentException ignoredAsWell) {
                return null;
            }
        }
    }

    /**
     * Trims before parsing; blank or non-numeric text gives null.
     */
    private Double parseDouble(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        try {
            return Double.parseDouble(rawValue.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Skips NaN and infinite values, counts the rest, and tracks the newest timestamp through a
     * one-element array that the calling lambda can update.
     */
    private static void accumulateBusinessKPIAverage(
        DoubleSummaryStatistics average,
        Instant[] latestSourceTimestamp,
        BusinessKPITimeSeriesRow row
    ) throws Exception {
        if (!Double.isFinite(row.value())) {
            return;
        }
        average.accept(row.value());
        if (latestSourceTimestamp[0] == null || row.timestamp().isAfter(latestSourceTimestamp[0])) {
            latestSourceTimestamp[0] = row.timestamp();
        }
    }

    /**
     * Ranges accepted from requests. Hours and days subtract fixed durations, while months
     * subtract calendar months in the view timezone, so 6MONTHS is not a fixed number of hours.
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

        private Instant subtractFrom(Instant instant, ZoneId timezone) {
            if (unit == ChronoUnit.MONTHS) {
                return instant.atZone(timezone).minusMonths(amount).toInstant();
            }
            return instant.minus(amount, unit);
        }

        /**
         * An unknown value throws IllegalArgumentException.
         */
        private static PortfolioCostRange fromValue(String value) {
            for (PortfolioCostRange range : values()) {
                if (range.value.equals(value)) {
                    return range;
                }
            }
            throw new IllegalArgumentException("Unsupported MIRA portfolio cost range: " + value);
        }
    }

    /**
     * One rolling window; totals are null when no row in the window had the value.
     */
    @UIModel
    public static class OperationalMetricsSummary {
        public String startInclusive;
        public String endExclusive;
        public Double avgLatencyMs;
        public Long inputTokens;
        public Long outputTokens;
        public Long totalTokens;
        public Long interactionQueriesCount;
        public @UINullable Double errorRatePct;
    }

    /**
     * Refresh payloads wrap a single section so it can be reloaded without the rest of the view.
     */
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

    /**
     * Cost for one bucket as copied from the cost query, with per-model and per-platform detail.
     */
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

    /**
     * One KPI as shown to the UI. currentValue and previousValue are the two newest values, or
     * bucket rates for conversation KPIs, deltaValue is their difference, trends hold one list per
     * granularity, and emptyReason explains a missing value.
     */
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
         * Returns the live list so callers can append to it; the switch covers every TimeBucket
         * value.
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

    /**
     * date is the bucket start in ISO form, sampleCount is set only for conversation KPIs, and
     * latestSourceTimestamp is the newest contributing value's time, used for monitoring and kept
     * out of serialization by transient.
     */
    public static class BusinessKPITrendPoint {
        public String date;
        public double value;
        @UINullable
        public Long sampleCount;

        private transient Instant latestSourceTimestamp;
    }

    /**
     * Usage stats for one agent; headline values and deltas stay null when their buckets have no
     * rows.
     */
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

    /**
     * Aligns the range to whole buckets: the first bucket starting at or after start, up to the
     * end of the bucket containing the last instant before end. Example: hourly from 10:20 to
     * 13:20 covers buckets 11:00 to 14:00.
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
     * Three passes: build a card per configured KPI, grouping usable ones by dataset so each
     * dataset is loaded once; stream each group's dataset into its contexts; then fill card values
     * and trends, spending the trend-point cap in configuration order. Cards keep configuration
     * order, including those left with an emptyReason, while a KPI whose definition does not
     * resolve gets no card.
     */
    List<BusinessKPICard> loadBusinessKPIs(AuthCtx authCtx,
                                           KnownAgent agent,
                                           MiraSettings settings,
                                           ZoneId viewTimezone,
                                           Map<TimeBucket, Instant> historyStarts,
                                           Instant endExclusive,
                                           int maxTrendPoints,
                                           @Nullable Set<String> metricIdsToEvaluate,
                                           @Nullable List<Exception> evaluationFailures) throws Exception {
        // The earliest history start bounds the stream; an empty map makes orElseThrow throw.
        Instant startInclusive = historyStarts.values().stream().min(Comparator.naturalOrder()).orElseThrow();
        Map<String, BusinessKPI> referencedKPIs = new LinkedHashMap<>();
        // Settings KPIs are indexed by effective id, a later duplicate replacing an earlier one.
        for (BusinessKPI kpi : settings.businessKPIs) {
            if (kpi != null && StringUtils.isNotBlank(kpi.getEffectiveId())) {
                referencedKPIs.put(kpi.getEffectiveId(), kpi);
            }
        }
        List<BusinessKPICard> cards = new ArrayList<>();
        List<BusinessKPIContext> contexts = new ArrayList<>();
        Map<String, BusinessKPIDatasetGroup> datasetGroups = new LinkedHashMap<>();
        Map<String, Set<String>> configuredKPIIdsByDatasetId = new LinkedHashMap<>();
        for (BusinessKPI configuredKPI : agent.businessKPIs == null ? List.<BusinessKPI>of() : agent.businessKPIs) {
            if (configuredKPI == null || StringUtils.isBlank(configuredKPI.getEffectiveId())) {
                continue;
            }
            BusinessKPI resolved = resolveBusinessKPIDefinition(configuredKPI, referencedKPIs);
            if (resolved == null) {
                continue;
            }
            String datasetId = getBusinessKPIDatasetId(agent, configuredKPI, resolved);
            // When only some ids are evaluated, every configured id is still counted for its
            // dataset before filtering, so a dataset shared with KPIs not requested is still
            // treated as multi-KPI.
            if (metricIdsToEvaluate != null) {
                configuredKPIIdsByDatasetId.computeIfAbsent(datasetId, ignored -> new LinkedHashSet<>())
                        .add(normalizeIdentifier(configuredKPI.getEffectiveId()));
                if (!metricIdsToEvaluate.contains(AlertMetricCatalog.businessKPIMetricId(configuredKPI.getEffectiveId()))) {
                    continue;
                }
            }
            BusinessKPICard card = new BusinessKPICard();
            card.id = configuredKPI.getEffectiveId();
            card.label = StringUtils.defaultIfBlank(resolved.label, configuredKPI.getEffectiveId());
            card.description = resolved.description;
            // A missing value type is shown as an amount.
            card.type = resolved.valueType == null ? BusinessKPI.ValueType.AMOUNT : resolved.valueType;
            card.higherIsBetter = resolved.higherIsBetter;
            BusinessKPIDatasetGroup datasetGroup = datasetGroups.get(datasetId);
            if (datasetGroup == null) {
                datasetGroup = new BusinessKPIDatasetGroup(loadBusinessKPIDataset(datasetId));
                datasetGroups.put(datasetId, datasetGroup);
            }
            // Cards on an unusable dataset take its reason; a soft failure is recorded only for
            // read errors, and only for ids being evaluated.
            if (!datasetGroup.datasetResult.isValid()) {
                card.emptyReason = datasetGroup.datasetResult.emptyReason;
                if (evaluationFailures != null
                        && datasetGroup.datasetResult.failure != null
                        && (metricIdsToEvaluate == null
                        || metricIdsToEvaluate.contains(AlertMetricCatalog.businessKPIMetricId(card.id)))) {
                    evaluationFailures.add(new Exception("Failed to load dataset " + datasetId
                            + " for business KPI " + card.id, datasetGroup.datasetResult.failure));
                }
                cards.add(card);
                continue;
            }
            boolean conversation = resolved.type == BusinessKPI.Type.CONVERSATION;
            // Conversation datasets must declare conversation_start_time, kpi_id and value; other
            // datasets are checked only if they declare a schema.
            boolean missingRequiredColumns = conversation
                    ? !hasDeclaredColumn(datasetGroup.datasetResult.dataset, "conversation_start_time")
                    || !hasDeclaredColumn(datasetGroup.datasetResult.dataset, "kpi_id")
                    || !hasDeclaredColumn(datasetGroup.datasetResult.dataset, "value")
                    : isMissingRequiredBusinessKPIColumns(datasetGroup.datasetResult.dataset);
            if (missingRequiredColumns) {
                // Example: a declared schema without value gives "The KPI dataset is missing
                // required columns: value."
                List<String> missingColumns = new ArrayList<>();
                for (String columnName : conversation
                        ? List.of("conversation_start_time", "kpi_id", "value")
                        : List.of("timestamp", "value")) {
                    if (!hasDeclaredColumn(datasetGroup.datasetResult.dataset, columnName)) {
                        missingColumns.add(columnName);
                    }
                }
                card.emptyReason = "The KPI dataset is missing required columns: "
                        + String.join(", ", missingColumns) + ".";
                cards.add(card);
                continue;
            }
            BusinessKPIContext context = new BusinessKPIContext(card,
                    normalizeIdentifier(configuredKPI.getEffectiveId()), conversation,
                    new BusinessKPIValues(historyStarts, viewTimezone, settings.metricsWeekStartDay, conversation));
            contexts.add(context);
            datasetGroup.addContext(context);
            cards.add(card);
        }
        for (Map.Entry<String, BusinessKPIDatasetGroup> datasetGroupEntry : datasetGroups.entrySet()) {
            BusinessKPIDatasetGroup datasetGroup = datasetGroupEntry.getValue();
            // Replaces the flag computed from evaluated contexts with one computed from all
            // configured ids of this dataset.
            if (metricIdsToEvaluate != null) {
                datasetGroup.multipleConfiguredKPIIds = configuredKPIIdsByDatasetId
                        .get(datasetGroupEntry.getKey()).size() > 1;
            }
            // May clear the group's contexts, which skips its stream below.
            applyBusinessKPIDatasetGroupValidation(datasetGroup);
            if (!datasetGroup.datasetResult.isValid() || datasetGroup.contexts.isEmpty()) {
                continue;
            }
            // A read error marks every card in the group and removes its contexts from the value
            // pass, so they keep that reason; interruption propagates.
            try {
                streamBusinessKPIValues(authCtx, datasetGroup.datasetResult.dataset, agent, datasetGroup,
                        startInclusive, endExclusive);
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                logger.warnV(e, "Failed to read business KPI dataset %s for %s/%s", datasetGroupEntry.getKey(),
                        agent.infrastructureName, agent.id);
                if (evaluationFailures != null) {
                    evaluationFailures.add(new Exception("Failed to read business KPI dataset "
                            + datasetGroupEntry.getKey(), e));
                }
                for (BusinessKPIContext context : datasetGroup.contexts) {
                    context.card.emptyReason = "The KPI dataset could not be read.";
                }
                contexts.removeAll(datasetGroup.contexts);
            }
        }
        // The cap is spent in configuration order and, within a card, newest points first per
        // granularity. Example: cap 100 and a first card using 80 leaves at most 20 points for the
        // rest.
        int remainingTrendPointsToView = maxTrendPoints;
        for (BusinessKPIContext context : contexts) {
            remainingTrendPointsToView -= applyBusinessKPIValues(context, remainingTrendPointsToView);
        }
        return cards;
    }

    /**
     * Mean of finite values in [start, end) for one KPI with their count and newest source time;
     * null when no value was counted. The interrupt flag is rechecked after streaming so a stream
     * cut short does not return a partial average.
     */
    public MiraMetricsDatamodel.@Nullable MiraMetricAggregationResult computeBusinessKPIAverage(AuthCtx authCtx,
                                                                                                  KnownAgent agent,
                                                                                                  MiraSettings settings,
                                                                                                  String kpiId,
                                                                                                  Instant startInclusive,
                                                                                                  Instant endExclusive) throws Exception {
        DoubleSummaryStatistics average = new DoubleSummaryStatistics();
        Instant[] latestSourceTimestamp = new Instant[1];
        forEachBusinessKPIValue(authCtx, agent, settings, kpiId, startInclusive, endExclusive,
                row -> accumulateBusinessKPIAverage(average, latestSourceTimestamp, row));
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        return average.getCount() == 0 ? null
                : new MiraMetricsDatamodel.MiraMetricAggregationResult(average.getAverage(), average.getCount(),
                latestSourceTimestamp[0]);
    }

    /**
     * Loads the current settings through miraSettingsService and delegates.
     */
    public void forEachBusinessKPIValue(AuthCtx authCtx,
                                        KnownAgent agent,
                                        String kpiId,
                                        @Nullable Instant startInclusive,
                                        @Nullable Instant endExclusive,
                                        Consumer<BusinessKPITimeSeriesRow> consumer) throws Exception {
        forEachBusinessKPIValue(authCtx, agent, miraSettingsService.getSettingsUnsafe_AutoTXN(), kpiId,
                startInclusive, endExclusive, consumer::accept);
    }

    /**
     * Streams one KPI's values to the consumer without aggregating. Returns silently when the KPI,
     * its definition, its dataset or required columns are missing, but rethrows a dataset read
     * error. The KPI is found by exact, untrimmed effective id, first match winning.
     */
    public void forEachBusinessKPIValue(AuthCtx authCtx,
                                        KnownAgent agent,
                                        MiraSettings settings,
                                        String kpiId,
                                        @Nullable Instant startInclusive,
                                        @Nullable Instant endExclusive,
                                        ExceptionUtils.ThrowingConsumer<BusinessKPITimeSeriesRow, Exception> consumer) throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        BusinessKPI configuredKPI = (agent.businessKPIs == null ? List.<BusinessKPI>of() : agent.businessKPIs)
                .stream()
                .filter(kpi -> kpi != null
                        && StringUtils.equals(kpi.getEffectiveId(), kpiId))
                .findFirst()
                .orElse(null);
        if (configuredKPI == null) {
            return;
        }
        BusinessKPI businessKPI = configuredKPI.origin == BusinessKPI.Origin.GLOBAL
                ? configuredKPI.resolveDefinition(settings.businessKPIs)
                : configuredKPI;
        if (businessKPI == null) {
            return;
        }
        BusinessKPIDatasetLoadResult datasetResult = loadBusinessKPIDataset(
                getBusinessKPIDatasetId(agent, configuredKPI, businessKPI));
        if (datasetResult.failure != null) {
            throw datasetResult.failure;
        }
        boolean conversation = businessKPI.type == BusinessKPI.Type.CONVERSATION;
        if (!datasetResult.isValid() || (conversation
                ? !hasDeclaredColumn(datasetResult.dataset, "conversation_start_time")
                || !hasDeclaredColumn(datasetResult.dataset, "kpi_id")
                || !hasDeclaredColumn(datasetResult.dataset, "value")
                : isMissingRequiredBusinessKPIColumns(datasetResult.dataset))) {
            return;
        }
        if (conversation) {
            Dataset dataset = datasetResult.dataset;
            // Conversation traits are read in full without pushdown and filtered per row on start
            // time, kpi_id and a non-blank value.
            StreamColumnFactory traitColumnFactory = new StreamColumnFactory(dataset.getSchema());
            Column traitTimestampColumn = traitColumnFactory.column("conversation_start_time");
            Column traitKpiIdColumn = traitColumnFactory.column("kpi_id");
            Column traitValueColumn = traitColumnFactory.column("value");
            UniversalSingleThreadPusher.push(authCtx, dataset, StreamableDatasetSelection.full(), new ProcessorOutput() {
                @Override
                public void emitRow(Row row) throws Exception {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    ParsedInstant conversationStart = parseTimestamp(row.get(traitTimestampColumn));
                    String conversationValue = row.get(traitValueColumn);
                    if (conversationStart == null
                            || !isInRange(conversationStart.instant, startInclusive, endExclusive)
                            || !StringUtils.equals(normalizeIdentifier(row.get(traitKpiIdColumn)),
                            normalizeIdentifier(kpiId))
                            || StringUtils.isBlank(conversationValue)) {
                        return;
                    }
                    // Conversation traits are booleans, reported as 100 (true) or 0 (false)
                    consumer.accept(new BusinessKPITimeSeriesRow(conversationStart.instant,
                            Boolean.parseBoolean(conversationValue) ? 100.0 : 0.0));
                }

                @Override
                public void lastRowEmitted() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public void setMaxMemoryUsed(long maxMemoryUsedB) {
                }
            }, traitColumnFactory, new StreamRowFactory());
            return;
        }
        Dataset dataset = datasetResult.dataset;
        // True when another configured KPI with a different trimmed id uses the same configured
        // dataset id; rows must then carry a matching kpi_id.
        boolean requiresKpiIdentifier = (agent.businessKPIs == null ? List.<BusinessKPI>of()
                : agent.businessKPIs)
                .stream()
                .filter(kpi -> kpi != null
                        && StringUtils.equals(kpi.datasetId, configuredKPI.datasetId)
                        && StringUtils.isNotBlank(kpi.getEffectiveId()))
                .map(kpi -> normalizeIdentifier(kpi.getEffectiveId()))
                .distinct()
                .count() > 1;
        // A declared schema without kpi_id cannot tell the KPIs apart, so nothing is streamed.
        if (requiresKpiIdentifier && hasDeclaredBusinessKPIColumns(dataset) && !hasDeclaredColumn(dataset, "kpi_id")) {
            return;
        }
        Schema datasetSchema = dataset.getSchema();
        StreamColumnFactory columnFactory = datasetSchema == null
                ? new StreamColumnFactory() : new StreamColumnFactory(datasetSchema);
        StreamableDatasetSelection selection = StreamableDatasetSelection.full();
        List<String> filterExpressions = new ArrayList<>();
        // Pushdown filters are added for each declared id column and a typed timestamp column, all
        // joined with &&.
        if (hasDeclaredColumn(dataset, "infra_name")) {
            filterExpressions.add(getTrimmedStringEqualityExpression("infra_name",
                    normalizeIdentifier(agent.infrastructureName)));
        }
        if (hasDeclaredColumn(dataset, "agent_id")) {
            filterExpressions.add(getTrimmedStringEqualityExpression("agent_id", normalizeIdentifier(agent.id)));
        }
        if (hasDeclaredColumn(dataset, "kpi_id")) {
            filterExpressions.add(getTrimmedStringEqualityExpression("kpi_id", normalizeIdentifier(kpiId)));
        }
        addBusinessKPITimestampFilters(filterExpressions, dataset, startInclusive, endExclusive);
        if (!filterExpressions.isEmpty()) {
            selection.filter = FilterDesc.grelFilter(String.join(" && ", filterExpressions));
        }
        Column timestampColumn = columnFactory.column("timestamp");
        Column valueColumn = columnFactory.column("value");
        Column rowKpiIdColumn = columnFactory.column("kpi_id");
        Column rowInfraNameColumn = columnFactory.column("infra_name");
        Column rowAgentIdColumn = columnFactory.column("agent_id");
        boolean declaredColumns = hasDeclaredBusinessKPIColumns(dataset);
        boolean mayContainKpiId = mayHaveBusinessKPIColumn(dataset, "kpi_id");
        boolean mayContainInfraName = mayHaveBusinessKPIColumn(dataset, "infra_name");
        boolean mayContainAgentId = mayHaveBusinessKPIColumn(dataset, "agent_id");
        UniversalSingleThreadPusher.push(authCtx, dataset, selection, new ProcessorOutput() {
            @Override
            public void emitRow(Row row) throws Exception {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                if (row == null || row.isDeleted()) {
                    return;
                }
                String infraName = row.get(rowInfraNameColumn);
                String rowAgentId = row.get(rowAgentIdColumn);
                // A row passes each of the infra and agent checks when the column cannot exist,
                // when a schemaless row leaves it blank, or when the trimmed values match.
                if ((!mayContainInfraName || !(declaredColumns || StringUtils.isNotBlank(infraName))
                        || StringUtils.equals(normalizeIdentifier(infraName), normalizeIdentifier(agent.infrastructureName)))
                        && (!mayContainAgentId || !(declaredColumns || StringUtils.isNotBlank(rowAgentId))
                        || StringUtils.equals(normalizeIdentifier(rowAgentId), normalizeIdentifier(agent.id)))) {
                    String rowKpiId = mayContainKpiId ? row.get(rowKpiIdColumn) : null;
                    // A blank kpi_id is rejected only when the dataset is shared by several KPIs;
                    // a non-blank one must match this KPI.
                    if (StringUtils.isBlank(rowKpiId) && requiresKpiIdentifier
                            || StringUtils.isNotBlank(rowKpiId)
                            && !StringUtils.equals(normalizeIdentifier(rowKpiId), normalizeIdentifier(kpiId))) {
                        return;
                    }
                    ParsedInstant timestamp = parseTimestamp(row.get(timestampColumn));
                    Double value = parseDouble(row.get(valueColumn));
                    if (timestamp == null || value == null || !isInRange(timestamp.instant, startInclusive, endExclusive)) {
                        return;
                    }
                    consumer.accept(new BusinessKPITimeSeriesRow(timestamp.instant, value));
                }
            }

            @Override
            public void lastRowEmitted() {
            }

            @Override
            public void cancel() {
            }

            @Override
            public void setMaxMemoryUsed(long maxMemoryUsedB) {
            }
        }, columnFactory, new StreamRowFactory());
    }

    /**
     * Keeps the value with the latest timestamp; equal timestamps keep the first seen, and null is
     * returned when nothing streamed.
     */
    public @Nullable BusinessKPITimeSeriesRow getLatestBusinessKPIValue(AuthCtx authCtx,
                                                                         KnownAgent agent,
                                                                         String kpiId,
                                                                         @Nullable Instant startInclusive,
                                                                         @Nullable Instant endExclusive) throws Exception {
        BusinessKPITimeSeriesRow[] latest = new BusinessKPITimeSeriesRow[1];
        forEachBusinessKPIValue(authCtx, agent, kpiId, startInclusive, endExclusive, value -> {
            if (latest[0] == null || value.timestamp().isAfter(latest[0].timestamp())) {
                latest[0] = value;
            }
        });
        return latest[0];
    }

    /**
     * For a non-conversation group shared by several ids whose declared schema lacks kpi_id, every
     * card gets a reason and the group's contexts are cleared, which skips streaming. Those
     * contexts stay in the overall list, but their values are empty, so they keep this reason.
     */
    private void applyBusinessKPIDatasetGroupValidation(BusinessKPIDatasetGroup datasetGroup) {
        if (!datasetGroup.datasetResult.isValid()
                || !datasetGroup.multipleConfiguredKPIIds
                || datasetGroup.contexts.stream().anyMatch(BusinessKPIContext::conversation)) {
            return;
        }
        if (!hasDeclaredBusinessKPIColumns(datasetGroup.datasetResult.dataset)
                || hasDeclaredColumn(datasetGroup.datasetResult.dataset, "kpi_id")) {
            return;
        }
        for (BusinessKPIContext context : datasetGroup.contexts) {
            context.card.emptyReason =
                    "The KPI dataset must include a kpi_id column when used by multiple KPIs.";
        }
        datasetGroup.contexts.clear();
        datasetGroup.contextsByNormalizedKPIId.clear();
    }

    /**
     * Returns how many trend points were used. When empty, sets a no-data reason unless a reason
     * exists. Example: a latest value of 12 after a previous 10 gives current 12, previous 10 and
     * delta 2.
     */
    private int applyBusinessKPIValues(BusinessKPIContext context, int remainingTrendPointsToView) {
        BusinessKPICard card = context.card;
        BusinessKPIValues values = context.values;
        values.prepareConversationValues();
        if (values.isEmpty()) {
            if (StringUtils.isBlank(card.emptyReason)) {
                card.emptyReason = "No valid KPI data is available for this agent.";
            }
            return 0;
        }
        TimedValue latest = values.latest;
        TimedValue previous = values.previous;
        card.currentValue = latest.value;
        card.latestTimestamp = latest.timestamp.rawValue;
        if (previous != null) {
            card.previousValue = previous.value;
            card.deltaValue = latest.value - previous.value;
        }
        int returnedPoints = 0;
        // Each granularity gets what is left of the cap after the earlier granularities of this
        // card.
        for (TimeBucket timeBucket : values.historyStarts.keySet()) {
            List<BusinessKPITrendPoint> trend =
                    values.aggregateTrend(timeBucket, remainingTrendPointsToView - returnedPoints);
            card.trend(timeBucket).addAll(trend);
            returnedPoints += trend.size();
        }
        return returnedPoints;
    }

    /**
     * Half-open range; a null bound leaves that side open.
     */
    private boolean isInRange(Instant instant, @Nullable Instant startInclusive, @Nullable Instant endExclusive) {
        return (startInclusive == null || !instant.isBefore(startInclusive))
                && (endExclusive == null || instant.isBefore(endExclusive));
    }

    /**
     * Interaction query and error counts for two adjacent windows keyed "previous" and "current";
     * each window must be positive and at most six months. Both rows exist even when the reader
     * returns no counts, leaving their counts null.
     */
    public Map<String, OperationalRow> loadMonitoringOperationalSummaries(
            KnownAgent agent, ZoneId timezone,
            String previousStartInclusive, String startInclusive, String endExclusive) throws Exception {
        var previousStart = java.time.Instant.parse(previousStartInclusive);
        var start = java.time.Instant.parse(startInclusive);
        var end = java.time.Instant.parse(endExclusive);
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
     * Compares local date-times in the zone, so six months means calendar months there; a start
     * exactly six months before end passes, and one a minute earlier throws.
     */
    static void validateMonitoringSummaryRange(java.time.Instant start, java.time.Instant end, ZoneId timezone) {
        if (!start.isBefore(end) || start.atZone(timezone).toLocalDateTime()
                .isBefore(end.atZone(timezone).minusMonths(6).toLocalDateTime())) {
            throw new IllegalArgumentException("MIRA monitoring summary range must be positive and cannot exceed six months");
        }
    }

    /**
     * Reloads only the operational section at the current instant.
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
     * Reloads only the usage section at the current instant; the section is null when usage is
     * unsupported.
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

    private static PortfolioCostHistoryPoint toPortfolioCostHistory(
            MiraCostMetricsQueryService.PortfolioCostHistoryRow source) {
        var point = new PortfolioCostHistoryPoint();
        point.bucketStart = source.bucketStart();
        point.estimatedCost = source.estimatedCost();
        return point;
    }

    /**
     * E.g. 90.0 over 3 agents gives 30.0; a null total or zero agents gives null.
     */
    private static @Nullable Double averageCost(@Nullable Double totalCost, int agentCount) {
        return totalCost == null || agentCount == 0 ? null : totalCost / agentCount;
    }

    private static PortfolioPlatformCost toPortfolioPlatformCost(
            MiraCostMetricsQueryService.PortfolioPlatformCostRow source) {
        var row = new PortfolioPlatformCost();
        // Enum.valueOf throws IllegalArgumentException for a name not in MiraInfraType, failing
        // the whole response.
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
     * Any parse error, including a null value, becomes an IllegalArgumentException naming the
     * parameter.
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
     * Accepts ranges up to six calendar months in the view timezone plus two days of slack, and
     * estimates the bucket count with two added for partial buckets at the edges. Example: DAY
     * over 30 days gives 32; HOUR over 31 days gives 746 and passes, over 32 days 770 and is
     * rejected.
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
            case WEEK -> java.time.temporal.ChronoUnit.DAYS.between(startInclusive, endExclusive) / 7 + 2;
            case MONTH -> java.time.temporal.ChronoUnit.MONTHS.between(
                    startInclusive.atZone(viewTimezone), endExclusive.atZone(viewTimezone)) + 2;
        };
        if (approximateBucketCount > 750) {
            throw new IllegalArgumentException("MIRA cost metric range contains too many buckets");
        }
    }

    /**
     * Copies the row field by field and converts its model and platform lists.
     */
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

    /**
     * Reloads only the business KPI cards at the current instant.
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
     * For each distinct metric id, pages through getAlertMetricHistory until the page's nextStart
     * reaches end, concatenating points and OR-ing source unavailability. Platform-side metrics
     * use the settings timezone and others the requested one; the first page starts at the bucket
     * containing start.
     */
    public Map<String, MiraAlertOccurrencesService.MetricHistory> getMonitoringMetricHistories(
            AuthCtx authCtx, AbstractMiraInfra infra, KnownAgent agent, MiraSettings settings,
            List<String> metricIds, TimeBucket timeBucket, ZoneId timezone, Instant start, Instant end) throws Exception {
        var histories = new LinkedHashMap<String, MiraAlertOccurrencesService.MetricHistory>();
        for (var id : metricIds.stream().distinct().toList()) {
            var history = new MiraAlertOccurrencesService.MetricHistory();
            var metricTimezone = id.contains(".platform_side.")
                    ? java.time.ZoneId.of(settings.timezone) : timezone;
            Instant pageStart = timeBucket.truncateToBucketStart(start, metricTimezone, settings.metricsWeekStartDay);
            do {
                var page = getAlertMetricHistory(authCtx, infra, agent, settings, id,
                        timeBucket, metricTimezone, pageStart, end);
                history.points.addAll(page.points);
                history.sourceUnavailable |= page.sourceUnavailable;
                // A null nextStart ends the loop by jumping to end.
                pageStart = page.nextStart == null ? end : Instant.ofEpochMilli(page.nextStart);
            } while (pageStart.isBefore(end));
            histories.put(id, history);
        }
        return histories;
    }

    /**
     * Returns one page of buckets from start, each point's value looked up by its bucket start in
     * epoch milliseconds; buckets without a value get null. Only operational and business reads
     * add soft failures here; other sources' errors reach the caller.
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
        // One clock reading serves both the computation time and the partial flag.
        Instant now = Instant.now();
        Map<Long, Double> values = new LinkedHashMap<>();
        List<Exception> failures = new ArrayList<>();
        if (AlertMetricCatalog.isUptimeMetric(metricId)) {
            var uptime = miraUptimeService.getUptimeMetrics(agent.infrastructureName, agent.id,
                    timeBucket, start.toString(), pageEnd.toString(), timezone.getId(), settings.metricsWeekStartDay);
            for (MiraUptimeService.UptimeMetricPoint point : uptime.metrics) {
                values.put(Instant.parse(point.bucketStart).toEpochMilli(), uptimeMetricValue(metricId, point));
            }
        } else if (AlertMetricCatalog.metricSource(metricId) == AlertMetricCatalog.Source.OPERATIONAL) {
            // Each row is evaluated alone and the metric read back from its inputs; platform rows
            // without a computation time still give a value.
            for (var row : loadOperationalMonitoringRows(agent, timeBucket, start, pageEnd, settings, timezone, failures)) {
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
            // The trend cap of 90 is the same as the page's bucket limit.
            var cards = loadBusinessKPIs(authCtx, agent, settings, timezone, Map.of(timeBucket, start), pageEnd, 90, Set.of(metricId), failures);
            for (var card : cards) {
                for (var point : card.trend(timeBucket)) {
                    values.put(Instant.parse(point.date).toEpochMilli(), point.value);
                }
            }
        }
        var response = new MiraAlertOccurrencesService.MetricHistory();
        response.sourceUnavailable = !failures.isEmpty();
        // nextStart is null once the page reaches end, which tells callers no page follows.
        response.nextStart = pageEnd.isBefore(end) ? pageEnd.toEpochMilli() : null;
        for (Instant bucketStart : bucketStarts) {
            var point = new MiraAlertOccurrencesService.MetricPoint();
            point.timestamp = bucketStart.toEpochMilli();
            point.value = values.get(point.timestamp);
            // A bucket ending after now is still filling and is marked partial.
            point.partial = timeBucket.getBucketEndExclusive(bucketStart, timezone).isAfter(now);
            response.points.add(point);
        }
        return response;
    }

    /**
     * Accumulates one KPI's values: for numeric KPIs, the two newest values overall and the newest
     * value per bucket per granularity; for conversation KPIs, true and total counts per bucket,
     * turned into percentages by prepareConversationValues. Creating a bucket spends the shared
     * budget, while updating an existing one does not.
     */
    private static class BusinessKPIValues {

        private final Map<TimeBucket, Map<Instant, TimedValue>> latestValuesByBucket = new LinkedHashMap<>();
        private final Map<TimeBucket, Instant> historyStarts;
        private final ZoneId viewTimezone;
        private final DayOfWeek weekStartDay;
        private TimedValue latest;
        private TimedValue previous;
        private final boolean conversation;
        /**
         * Per granularity and bucket start, index 0 counts true values and index 1 all values.
         */
        private final Map<TimeBucket, Map<Instant, long[]>> conversationCounts = new LinkedHashMap<>();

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
         * Returns the budget left after this value; callers pass it on to the next context and
         * row.
         */
        private int add(TimedValue value, int remainingTrendBuckets) {
            if (conversation) {
                for (Map.Entry<TimeBucket, Instant> history : historyStarts.entrySet()) {
                    if (value.timestamp.instant.isBefore(history.getValue())) {
                        continue;
                    }
                    Instant bucketStart = history.getKey().truncateToBucketStart(value.timestamp.instant, viewTimezone, weekStartDay);
                    Map<Instant, long[]> buckets = conversationCounts.get(history.getKey());
                    long[] counts = buckets.get(bucketStart);
                    if (counts == null) {
                        // Out of budget, new buckets are dropped, while existing buckets keep
                        // counting.
                        if (remainingTrendBuckets <= 0) {
                            continue;
                        }
                        counts = new long[2];
                        buckets.put(bucketStart, counts);
                        remainingTrendBuckets--;
                    }
                    counts[1]++;
                    if (value.value != 0) {
                        counts[0]++;
                    }
                }
                return remainingTrendBuckets;
            }
            // Example: values at t1, t3 and t2, in that order, end with latest t3 and previous t2;
            // equal timestamps keep the first value.
            if (latest == null || value.timestamp.instant.isAfter(latest.timestamp.instant)) {
                previous = latest;
                latest = value;
            } else if (previous == null || value.timestamp.instant.isAfter(previous.timestamp.instant)) {
                previous = value;
            }
            for (Map.Entry<TimeBucket, Instant> history : historyStarts.entrySet()) {
                // Values before a granularity's start are left out of that trend but have already
                // updated latest and previous.
                if (value.timestamp.instant.isBefore(history.getValue())) {
                    continue;
                }
                Instant bucketStart = history.getKey().truncateToBucketStart(value.timestamp.instant, viewTimezone, weekStartDay);
                Map<Instant, TimedValue> buckets = latestValuesByBucket.get(history.getKey());
                TimedValue current = buckets.get(bucketStart);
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
         * Turns counts into rates, e.g. 3 true out of 4 gives 75.0 at the bucket start, then takes
         * latest and previous from the first granularity, in historyStarts order, that has any
         * bucket. Headline values are therefore bucket rates, not single conversations; a second
         * call returns at once.
         */
        private void prepareConversationValues() {
            if (!conversation || latest != null) {
                return;
            }
            for (Map.Entry<TimeBucket, Map<Instant, long[]>> history : conversationCounts.entrySet()) {
                Map<Instant, TimedValue> values = latestValuesByBucket.get(history.getKey());
                history.getValue().forEach((bucketStart, counts) -> values.put(bucketStart, new TimedValue(
                        new ParsedInstant(bucketStart, bucketStart.toString()), 100.0 * counts[0] / counts[1])));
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
         * Builds one point per kept bucket, adding the bucket's conversation total as sample
         * count, sorts by the date text and keeps the newest points within the remaining cap.
         */
        private List<BusinessKPITrendPoint> aggregateTrend(TimeBucket timeBucket, int remainingTrendPoints) {
            List<BusinessKPITrendPoint> trend = new ArrayList<>();
            for (Map.Entry<Instant, TimedValue> entry : latestValuesByBucket.get(timeBucket).entrySet()) {
                BusinessKPITrendPoint point = new BusinessKPITrendPoint();
                point.date = entry.getKey().toString();
                point.value = entry.getValue().value;
                point.latestSourceTimestamp = entry.getValue().timestamp.instant;
                if (conversation) {
                    point.sampleCount = conversationCounts.get(timeBucket).get(entry.getKey())[1];
                }
                trend.add(point);
            }
            trend.sort(Comparator.comparing(trendPoint -> trendPoint.date));
            return capTrendPoints(trend, remainingTrendPoints);
        }

        /**
         * Keeps the last entries of the sorted list; e.g. 10 points with 4 remaining keep the last
         * 4, and a negative remainder counts as 0.
         */
        private List<BusinessKPITrendPoint> capTrendPoints(List<BusinessKPITrendPoint> trend, int remainingTrendPoints) {
            int effectiveLimit = Math.max(0, remainingTrendPoints);
            if (trend.size() <= effectiveLimit) {
                return trend;
            }
            return new ArrayList<>(trend.subList(trend.size() - effectiveLimit, trend.size()));
        }
    }

}
