package com.daltetra.dip.server.services;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dataquality.DataQualityOutcome;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {
	static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

	private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");

	/**
	 * One daily aggregate for a project. timestamp holds the DAY column value, and last and worst
	 * are built from the current and worst count columns.
	 */
	public static class DataQualityProjectPoint {
		public final String projectKey;
		public final long timestamp;
		public final long lastRunRuleComputeTime;
		public final DataQualityOutcome last;
		public final DataQualityOutcome worst;

		public DataQualityProjectPoint(String projectKey, long timestamp, long lastRunRuleComputeTime, DataQualityOutcome last, DataQualityOutcome worst) {
			this.projectKey = projectKey;
			this.timestamp = timestamp;
			this.lastRunRuleComputeTime = lastRunRuleComputeTime;
			this.last = last;
			this.worst = worst;
		}

	}
	public static class DataQualityPartitionPoint extends DataQualityProjectPoint {

		public final String objectId;
		public final String partitionId;

		public DataQualityPartitionPoint(String projectKey, String objectId, String partitionId, long timestamp, long lastRunRuleComputeTime, DataQualityOutcome last, DataQualityOutcome worst) {
			super(projectKey, timestamp, lastRunRuleComputeTime, last, worst);
			this.objectId = objectId;
			this.partitionId = partitionId;
		}
	}

	/**
	 * A per-object daily aggregate that also records whether the object was monitored that day.
	 */
	public static class DataQualityHistoryObjectPoint extends DataQualityObjectPoint {
		public final boolean monitored;

		public DataQualityHistoryObjectPoint(String projectKey, String objectId, long computeDay, long lastRunRuleComputeTime, DataQualityOutcome last, DataQualityOutcome worst, boolean isMonitored, boolean isDeleted) {
			super(projectKey, objectId, computeDay, lastRunRuleComputeTime, last, worst, isDeleted);
			monitored = isMonitored;
		}
	}

	public DataQualityPartitionPoint getMostRecentDataQualityPartitionStatus(String projectKey, String objectId, String partitionId, long computeTime) throws SQLException {
		logger.debug("Getting DQ partition most recent daily status for " + String.join("/", projectKey, objectId, partitionId) + " before " + computeTime);
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_PARTITION_HISTORY"), "partition_history");
		Stream.of("DAY", "ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT", "WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT", "LAST_RULE_COMPUTE_TIME").forEach(builder::select);
		// DAY must be strictly before computeTime, so a row for that exact day is excluded. The
		// project-level lookup includes it.
		builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
				.where(EBF.col("OBJECT_ID").nullUnsafeEq(objectId))
				.where(EBF.col("PARTITION").nullUnsafeEq(EBF.cst(partitionId, Type.STRING)))
				.where(EBF.col("DAY").lt(computeTime));

		builder.order("DAY", QueryAst.OrderType.DESC).limit(1L);

		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMostRecentDataQualityPartitionStatus"); DSSDBConnection ac = acquireConnection();
			 PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
			ResultSet rs = select.executeQuery();
			if (rs.next()) {
				// Indexes follow the select list above. DAY is 1, the four current counts start at
				// 2, the four worst counts start at 6, and LAST_RULE_COMPUTE_TIME is 10. Adding or
				// reordering columns means updating these numbers.
				long computeDay = rs.getLong(1);
				long lastRunRuleComputeTime = rs.getLong(10);
				DataQualityOutcome outcome = readDataQualityOutcome(rs, 2);
				DataQualityOutcome worstDayDQOutcome = readDataQualityOutcome(rs, 6);
				return new DataQualityPartitionPoint(projectKey, objectId, partitionId, computeDay, lastRunRuleComputeTime, outcome, worstDayDQOutcome);
			}
			// No history before computeTime gives null, not an empty point.
			return null;
		}
	}


	public List<DataQualityHistoryObjectPoint> getDataQualityProjectHistoryTimeline(String projectKey, long startDay, long endDay) throws Exception {
		logger.debug("Getting object statuses for " + projectKey + " between " + startDay + " and " + endDay);
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_OBJECT_HISTORY"), "object_history");
		Stream.of("ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT",
				"WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT",
				"MONITORED", "DELETED", "LAST_RULE_COMPUTE_TIME", "DAY", "OBJECT_ID").forEach(builder::select);
		// Both DAY bounds are inclusive. No order is requested, so rows come back in whatever
		// order the database returns.
		builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
				.where(EBF.col("DAY").gte(startDay))
				.where(EBF.col("DAY").lte(endDay));

		List<DataQualityHistoryObjectPoint> points = new ArrayList<>();
		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getDataQualityProjectHistoryTimeline");
			 DSSDBConnection ac = acquireConnection();
			 PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
			ResultSet rs = select.executeQuery();
			while (rs.next()) {
				// Indexes follow the select list. The counts are 1-4, worst counts 5-8, MONITORED
				// 9, DELETED 10, LAST_RULE_COMPUTE_TIME 11, DAY 12 and OBJECT_ID 13.
				long computeDay = rs.getLong(12);
				long lastRunRuleComputeTime = rs.getLong(11);
				DataQualityOutcome last = readDataQualityOutcome(rs, 1);
				DataQualityOutcome worst = readDataQualityOutcome(rs, 5);
				boolean monitored = rs.getBoolean(9);
				boolean deleted = rs.getBoolean(10);
				String objectId = rs.getString(13);
				points.add(new DataQualityHistoryObjectPoint(projectKey, objectId, computeDay, lastRunRuleComputeTime, last, worst, monitored, deleted));
			}
		}
		return points;
	}

	public List<DataQualityProjectPoint> getDataQualityProjectTimeline(String projectKey, long startComputeTime, long endComputeTime) throws SQLException {
		logger.debug("Getting DQ ruleset status timeline for " + projectKey + " between " + startComputeTime + " and " + endComputeTime);
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_PROJECT_HISTORY"), "project_history");
		Stream.of("DAY", "ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT", "WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT", "LAST_RULE_COMPUTE_TIME").forEach(builder::select);
		// Both bounds are inclusive and compared against DAY. Results are unordered.
		builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
				.where(EBF.col("DAY").gte(startComputeTime))
				.where(EBF.col("DAY").lte(endComputeTime));

		List<DataQualityProjectPoint> points = new ArrayList<>();
		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getDataQualityProjectTimeline");
			 DSSDBConnection ac = acquireConnection();
			 PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
			ResultSet rs = select.executeQuery();
			while (rs.next()) {
				long computeDay = rs.getLong(1);
				long lastRunRuleComputeTime = rs.getLong(10);
				DataQualityOutcome last = readDataQualityOutcome(rs, 2);
				DataQualityOutcome worst = readDataQualityOutcome(rs, 6);
				points.add(new DataQualityProjectPoint(projectKey, computeDay, lastRunRuleComputeTime, last, worst));
			}
		}
		return points;
	}

	public DataQualityProjectPoint getMostRecentDataQualityProjectStatus(String projectKey, long computeTime) throws SQLException {
		logger.debug("Getting DQ ruleset most recent daily status for " + projectKey + " before " + computeTime);
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_PROJECT_HISTORY"), "project_history");
		// Indexes are taken from the builder as columns are added, so this select list can be
		// reordered without touching the reads below.
		int computeDayIdx = builder.select("DAY").getIndex();
		int lastRunRuleComputeTimeIdx = builder.select("LAST_RULE_COMPUTE_TIME").getIndex();
		int lastIdx = selectDataQualityOutcome(builder);
		int worstIdx = selectDataQualityWorstOutcome(builder);
		// DAY may equal computeTime here, and the latest such day wins. Returns null when the
		// project has no row up to that day.
		builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
				.where(EBF.col("DAY").lte(computeTime));
		builder.order("DAY", QueryAst.OrderType.DESC).limit(1L);

		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMostRecentDataQualityProjectStatus");
			 DSSDBConnection ac = acquireConnection();
			 PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
			ResultSet rs = select.executeQuery();
			if (rs.next()) {
				return new DataQualityProjectPoint(projectKey, rs.getLong(computeDayIdx), rs.getLong(lastRunRuleComputeTimeIdx),
						readDataQualityOutcome(rs, lastIdx), readDataQualityOutcome(rs, worstIdx));
			}
			return null;
		}
	}

	/**
	 * Element type of the OBJECT_HISTORY_REFS JSON column. It points to the object-history row for
	 * an object on a given day.
	 */
	public static class ObjectHistoryRef {
		public final String objectId;
		public final long computeDay;

		public ObjectHistoryRef(String objectId, long computeDay) {
			this.objectId = objectId;
			this.computeDay = computeDay;
		}
	}

	/**
	 * Returns the refs stored on the latest project-history row that matches timeCondition. A
	 * missing row, a null column or unparsable JSON all give an empty list, never null. A parse
	 * failure is only logged.
	 */
	private List<ObjectHistoryRef> internalGetDataQualityObjectHistoryRefs(String projectKey, ExpressionBuilder timeCondition) throws SQLException {
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_PROJECT_HISTORY"), "project_history");
		int objectHistoryRefsIdx = builder.select("OBJECT_HISTORY_REFS").getIndex();
		builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
				.where(timeCondition);

		// Descending DAY with a limit of 1 keeps only the most recent matching day. With an
		// exact-day condition it picks one row if the day appears more than once.
		builder.order("DAY", QueryAst.OrderType.DESC).limit(1L);
		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.internalGetDataQualityObjectHistoryRefs");
			 DSSDBConnection ac = acquireConnection();
			 PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
			ResultSet rs = select.executeQuery();
			if (rs.next()) {
				String objectHistoryRefs = rs.getString(objectHistoryRefsIdx);
				if (objectHistoryRefs == null) return new ArrayList<>();
				try {
					return JSON.parse(objectHistoryRefs, new TypeToken<List<ObjectHistoryRef>>() {});
				} catch (Exception e) {
					logger.info("Failed to fetch computed datasets for project " + projectKey, e);
				}
			}
			return new ArrayList<>();
		}
	}

	public List<ObjectHistoryRef> getExactDayDataQualityObjectHistoryRefs(String projectKey, long computeDay) throws SQLException {
		logger.debug("Read project DQ objects for " + projectKey + " on " + computeDay);
		return internalGetDataQualityObjectHistoryRefs(projectKey, EBF.col("DAY").nullUnsafeEq(computeDay));
	}

	public List<ObjectHistoryRef> getMostRecentDataQualityObjectHistoryRefs(String projectKey, long computeTime) throws SQLException {
		logger.debug("Getting most recent project DQ objects for " + projectKey + " before " + computeTime);
		return internalGetDataQualityObjectHistoryRefs(projectKey, EBF.col("DAY").lte(computeTime));
	}


	/**
	 * Fields are mutable. Instances serve as identity map keys in getHistoryChecks, so changing a
	 * field does not affect lookup.
	 */
	public static class ComputedRule {
		public String id;
		public int sessionIndex;
		public AbstractCheckContext.CheckOutcome worstDailyOutcome;
		public AbstractCheckContext.CheckOutcome worstDailyOutcomeWhileEnabled;
		public boolean deleted;
		public boolean enabled;

		public ComputedRule(String id, int sessionIndex, AbstractCheckContext.CheckOutcome worstDailyOutcome, AbstractCheckContext.CheckOutcome worstDailyOutcomeWhileEnabled, boolean deleted, boolean enabled) {
			this.id = id;
			this.sessionIndex = sessionIndex;
			this.worstDailyOutcome = worstDailyOutcome;
			this.worstDailyOutcomeWhileEnabled = worstDailyOutcomeWhileEnabled;
			this.deleted = deleted;
			this.enabled = enabled;
		}
	}

	/**
	 * One stored rule result, joined with its session to get compute time and run origin.
	 */
	public static class CheckDataPoint {
		public final String projectKey;
		public final String objectId;
		public final DataQualityRule check;
		public final long time;
		public final AbstractCheckContext.CheckOutcome outcome;
		public final String name;
		public final String message;
		public final String partition;
		public final int sessionIndex;
		public final DataQualityRunOrigin runOrigin;

		public CheckDataPoint(DataQualityRule check, String projectKey, String objectId, long time, String name, AbstractCheckContext.CheckOutcome outcome, String message, String partition, int sessionIndex, DataQualityRunOrigin runOrigin) {
			this.projectKey = projectKey;
			this.objectId = objectId;
			this.check = check;
			this.time = time;
			this.name = name;
			this.outcome = outcome;
			this.message = message;
			this.partition = partition;
			this.sessionIndex = sessionIndex;
			this.runOrigin = runOrigin;
		}
	}

	/**
	 * Rules with no matching history row are left out of the returned map, so callers must expect
	 * fewer entries than rules. ComputedRule does not override equals or hashCode, so keys match
	 * only the same instances the caller passed in.
	 */
	public Map<ComputedRule, CheckDataPoint> getHistoryChecks(String projectKey, String objectId, String partitionId, List<ComputedRule> computedRules) throws SQLException {
		logger.debug("Getting " + computedRules.size() + " history checks for " + String.join("/", projectKey, objectId, partitionId));
		Map<ComputedRule, CheckDataPoint> computed = new HashMap<>();
		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getHistoryChecks"); DSSDBConnection ac = acquireConnection()) {
			// Project key, object id and partition are inlined as quoted literals through the
			// placeholders below. Only session index and rule name are bound, as parameters 1 and
			// 2 in that order, so the statement can be prepared once and rerun for each rule.
			String query = "SELECT\n" +
					"   h.${CHECK_JSON_COLUMN},\n" +
					"   h.${OUTCOME_COLUMN},\n" +
					"   h.${MESSAGE_COLUMN},\n" +
					"   s.${TIME_COMPUTE_COLUMN},\n" +
					"   s.${RUN_ORIGIN_COLUMN}\n" +
					"FROM (\n" +
					"   SELECT *\n" +
					"   FROM ${CHECKS_HISTORY_TABLE}\n" +
					"   WHERE ${SESSION_INDEX_COLUMN} = ? AND\n" +
					"         ${NAME_COLUMN} = ?\n" +
					") AS h\n" +
					"INNER JOIN (\n" +
					"   SELECT *\n" +
					"   FROM ${CHECKS_SESSIONS_TABLE}\n" +
					"   WHERE ${PROJECT_KEY_COLUMN} = ${PROJECT_KEY} AND\n" +
					"         ${OBJECT_ID_COLUMN} = ${OBJECT_ID} AND\n" +
					"         ${PARTITION_COLUMN} = ${PARTITION_ID}\n" +
					") AS s\n" +
					"ON h.${SESSION_INDEX_COLUMN} = s.${SESSION_INDEX_COLUMN}";

			Map<String, String> placeholders = new HashMap<>();
			placeholders.put("CHECK_JSON_COLUMN", quote("CHECK_JSON"));
			placeholders.put("OUTCOME_COLUMN", quote("OUTCOME"));
			placeholders.put("MESSAGE_COLUMN", quote("MESSAGE"));
			placeholders.put("TIME_COMPUTE_COLUMN", quote("TIME_COMPUTE"));
			placeholders.put("RUN_ORIGIN_COLUMN", quote("RUN_ORIGIN"));
			placeholders.put("CHECKS_HISTORY_TABLE", getQuotedFullResolvedTableName("CHECKS_HISTORY"));
			placeholders.put("CHECKS_SESSIONS_TABLE", getQuotedFullResolvedTableName("CHECKS_SESSIONS"));
			placeholders.put("PROJECT_KEY_COLUMN", quote("PROJECT_KEY"));
			placeholders.put("PROJECT_KEY", quoteString(projectKey));
			placeholders.put("OBJECT_ID_COLUMN", quote("OBJECT_ID"));
			placeholders.put("OBJECT_ID", quoteString(objectId));
			placeholders.put("PARTITION_COLUMN", quote("PARTITION"));
			placeholders.put("PARTITION_ID", quoteString(partitionId));
			placeholders.put("SESSION_INDEX_COLUMN", quote("SESSION_INDEX"));
			placeholders.put("NAME_COLUMN", quote("NAME"));

			// Placeholders are resolved once before preparing the statement. The "?" markers are
			// left untouched for binding.
			StringSubstitutor substitutor = new StringSubstitutor(placeholders, "${", "}");
			query = substitutor.replace(query);

			// One statement is reused for every rule, and each pass rebinds both parameters before
			// executing. If several rows match, only the first is read, and the query sets no
			// order.
			try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
				for (ComputedRule rule : computedRules) {
					select.setInt(1, rule.sessionIndex);
					select.setString(2, rule.id);

					ResultSet rs = select.executeQuery();
					if (rs.next()) {
						String checkData = rs.getString(1);
						// An unknown or null OUTCOME value throws here and aborts the whole batch
						// instead of skipping the rule.
						AbstractCheckContext.CheckOutcome outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(2));
						String message = rs.getString(3);
						long time = rs.getLong(4);
						DataQualityRunOrigin runOrigin = DataQualityRunOrigin.parse(parseNullableString(rs.getString(5)));
						// A blank CHECK_JSON produces a point with a null check rather than a
						// parse failure.
						DataQualityRule check = StringUtils.isBlank(checkData) ? null : JSON.parse(checkData, DataQualityRule.class);
						CheckDataPoint point = new CheckDataPoint(check, projectKey, objectId, time, rule.id, outcome, message, partitionId, rule.sessionIndex, runOrigin);
						computed.put(rule, point);
					}
				}
			}

		}
		return computed;
	}

	public Map<String, DataQualityHistoryObjectPoint> getExactDataQualityObjectStatusesForHistoryRefList(String projectKey, Collection<ObjectHistoryRef> historyRefs) throws SQLException {
		logger.debug("Getting object statuses for " + projectKey + " over " + historyRefs.size() + " objects");
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_OBJECT_HISTORY"), "object_history");
		Stream.of("ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT",
				"WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT",
				"MONITORED", "DELETED", "LAST_RULE_COMPUTE_TIME").forEach(builder::select);
		// The two "?" markers are bound by position, object id first and day second. Reordering
		// these conditions would swap the bindings.
		builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
				.where(EBF.col("OBJECT_ID").nullUnsafeEq(EBF.expr("?")))
				.where(EBF.col("DAY").nullUnsafeEq(EBF.expr("?")));
		Map<String, DataQualityHistoryObjectPoint> computed = new HashMap<>();
		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getExactDataQualityObjectStatusesForHistoryRefList");
			 DSSDBConnection ac = acquireConnection();
			 PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
			for (ObjectHistoryRef ref : historyRefs) {
				// A compute day of -1 marks a ref with no history row, so no query is run for it.
				if (ref.computeDay == -1) continue; // Skip refs without a compute day
				select.setString(1, ref.objectId);
				select.setLong(2, ref.computeDay);
				ResultSet rs = select.executeQuery();
				if (rs.next()) {
					// Results are keyed by object id, so a later ref for the same object
					// overwrites an earlier one. Refs with no matching row are absent. Indexes
					// follow the select list: counts from 1, worst counts from 5, MONITORED 9,
					// DELETED 10, LAST_RULE_COMPUTE_TIME 11.
					computed.put(ref.objectId, new DataQualityHistoryObjectPoint(projectKey, ref.objectId, ref.computeDay,
							rs.getLong(11), readDataQualityOutcome(rs, 1), readDataQualityOutcome(rs, 5), rs.getBoolean(9), rs.getBoolean(10)));
				}

			}
		}
		return computed;
	}
}
