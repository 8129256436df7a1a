package com.daltetra.dip.server.services;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.dataquality.DataQualityOutcome;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.QueryAst.OrderType;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.gson.reflect.TypeToken;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.apache.commons.text.StringSubstitutor;
import org.jspecify.annotations.Nullable;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {
    final static ExpressionBuilderFactory EBF = new ExpressionBuilderFactory();

    /**
     * Latest data quality status of a project: when it was computed, the last rule compute time,
     * and both the current and the worst outcome.
     */
    public static class DataQualityProjectPoint {
        public final String projectKey;
        /** Compute time for the point */
        public final long timestamp;
        public final long lastRunRuleComputeTime;
        /** Status for the point */
        public final DataQualityOutcome last;
        /** Worst status */
        public final DataQualityOutcome worst;

        public DataQualityProjectPoint(String projectKey, long timestamp, long lastRunRuleComputeTime, DataQualityOutcome last,
                                       DataQualityOutcome worst) {
            this.projectKey = projectKey;
            this.timestamp = timestamp;
            this.lastRunRuleComputeTime = lastRunRuleComputeTime;
            this.last = last;
            this.worst = worst;
        }
    }

    /**
     * The same status for one object and partition. The non-partitioned queries here always set
     * partitionId to "NP".
     */
    public static class DataQualityPartitionPoint extends DataQualityProjectPoint {
        public final String objectId;
        public final String partitionId;

        public DataQualityPartitionPoint(String projectKey, String objectId, String partition, long timestamp,
                                         long lastRunRuleComputeTime, DataQualityOutcome last, DataQualityOutcome worst) {
            super(projectKey, timestamp, lastRunRuleComputeTime, last, worst);
            this.objectId = objectId;
            this.partitionId = partition;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");


    /** Get the worst outcome of each check of a partition over the UTC day of the compute time */
    public Map<String, CheckOutcome> getExactDayDataQualityRuleWorstOutcomeForPartition(
            String projectKey, String objectId, String partitionId,
            long computeTime) throws SQLException {
        logger.debug("Getting checks worst outcome for " + String.join("/", projectKey, objectId, partitionId) + " on the day of " + computeTime);
        // Start of the UTC day containing computeTime, whatever the JVM's default zone is. For
        // example, 1970-01-02T05:00Z (computeTime 104400000) gives 86400000.
        long computeDay = new DateTime(computeTime).withZone(DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();

        Map<String, CheckOutcome> computed = new HashMap<>();
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getExactDayDataQualityRuleWorstOutcomeForPartition");
                DSSDBConnection ac = acquireConnection()) {
            // Each check is ranked from worst to best: ERROR=0, WARNING=1, OK=2, EMPTY=3. MIN
            // keeps the worst rank per check name, and the outer CASE maps it back to the outcome
            // name. A check with only other outcomes gets a null rank and a null worst_outcome.
            String query = "SELECT\n" +
                    "   ${NAME_COLUMN},\n" +
                    "   CASE WHEN worst_outcome_rank = 0 THEN ${ERROR_OUTCOME}\n" +
                    "        WHEN worst_outcome_rank = 1 THEN ${WARNING_OUTCOME}\n" +
                    "        WHEN worst_outcome_rank = 2 THEN ${OK_OUTCOME}\n" +
                    "        WHEN worst_outcome_rank = 3 THEN ${EMPTY_OUTCOME}\n" +
                    "   END AS worst_outcome\n" +
                    "FROM (\n" +
                    "   SELECT\n" +
                    "      ${NAME_COLUMN},\n" +
                    "      MIN(CASE WHEN ${OUTCOME_COLUMN} = ${ERROR_OUTCOME} THEN 0\n" +
                    "               WHEN ${OUTCOME_COLUMN} = ${WARNING_OUTCOME} THEN 1\n" +
                    "               WHEN ${OUTCOME_COLUMN} = ${OK_OUTCOME} THEN 2\n" +
                    "               WHEN ${OUTCOME_COLUMN} = ${EMPTY_OUTCOME} THEN 3\n" +
                    "      END) AS worst_outcome_rank\n" +
                    "   FROM ${CHECKS_HISTORY_TABLE} AS h\n" +
                    "   INNER JOIN (\n" +
                    "      SELECT *\n" +
                    "      FROM ${CHECKS_SESSIONS_TABLE} s\n" +
                    "      WHERE ${PROJECT_KEY_COLUMN} = ${PROJECT_KEY} AND\n" +
                    "            ${OBJECT_ID_COLUMN} = ${OBJECT_ID} AND\n" +
                    "            ${PARTITION_COLUMN} = ${PARTITION_ID} AND\n" +
                    "            ${TIME_COMPUTE_COLUMN} >= ${START_TIME} AND\n" +
                    "            ${TIME_COMPUTE_COLUMN} < ${END_TIME}\n" +
                    "   ) AS s\n" +
                    "   ON h.${SESSION_INDEX_COLUMN} = s.${SESSION_INDEX_COLUMN}\n" +
                    "   GROUP BY ${NAME_COLUMN}\n" +
                    ") AS inner_query";
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("NAME_COLUMN", quote("NAME"));
            placeholders.put("OUTCOME_COLUMN", quote("OUTCOME"));
            placeholders.put("ERROR_OUTCOME", quoteString(CheckOutcome.ERROR.name()));
            placeholders.put("WARNING_OUTCOME", quoteString(CheckOutcome.WARNING.name()));
            placeholders.put("EMPTY_OUTCOME", quoteString(CheckOutcome.EMPTY.name()));
            placeholders.put("OK_OUTCOME", quoteString(CheckOutcome.OK.name()));
            placeholders.put("CHECKS_HISTORY_TABLE", getQuotedFullResolvedTableName("CHECKS_HISTORY"));
            placeholders.put("CHECKS_SESSIONS_TABLE", getQuotedFullResolvedTableName("CHECKS_SESSIONS"));
            placeholders.put("PROJECT_KEY_COLUMN", quote("PROJECT_KEY"));
            placeholders.put("PROJECT_KEY", quoteString(projectKey));
            placeholders.put("OBJECT_ID_COLUMN", quote("OBJECT_ID"));
            placeholders.put("OBJECT_ID", quoteString(objectId));
            placeholders.put("PARTITION_COLUMN", quote("PARTITION"));
            placeholders.put("PARTITION_ID", quoteString(partitionId));
            placeholders.put("TIME_COMPUTE_COLUMN", quote("TIME_COMPUTE"));
            placeholders.put("START_TIME", String.valueOf(computeDay));
            // The window is half-open, [start, start + 86400000). The product is computed as an
            // int (86,400,000 fits) and widened to long when added to computeDay.
            placeholders.put("END_TIME", String.valueOf(computeDay + 1000 * 60 * 60 * 24));
            placeholders.put("SESSION_INDEX_COLUMN", quote("SESSION_INDEX"));

            // The values are inlined into the SQL text as quoted literals instead of bound
            // parameters, so each call prepares a different statement text.
            StringSubstitutor substitutor = new StringSubstitutor(placeholders, "${", "}");
            query = substitutor.replace(query);

            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    String name = parseNullableString(rs.getString(1));
                    String worstOutcome = rs.getString(2);
                    // A null worst outcome is stored as a null map value, not skipped. valueOf
                    // only ever sees the four names produced by the CASE.
                    computed.put(name, worstOutcome != null ? CheckOutcome.valueOf(worstOutcome) : null);
                }
            }
        }
        return computed;
    }

    public Map<String, DataQualityPartitionPoint> getLastDataQualityPartitionStatusesForObject(String projectKey, String objectId) throws SQLException {
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PARTITION_LAST"), "partition_last");

        // The reads below depend on this order. Columns are 1=UPDATE_TIME, 2=PARTITION, 3-6 the
        // last counts, 7-10 the worst counts, and 11=LAST_RULE_COMPUTE_TIME. Reordering this list
        // means changing every index read from rs.
        Stream.of("UPDATE_TIME", "PARTITION", "ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT", "WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT", "LAST_RULE_COMPUTE_TIME")
                .forEach(builder::select);

        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
                .where(EBF.col("OBJECT_ID").nullUnsafeEq(objectId));

        Map<String, DataQualityPartitionPoint> points = new HashMap<>();

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityPartitionStatusesForObject");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                long computeTime = rs.getLong(1);
                long lastRunRuleComputeTime = rs.getLong(11);
                String partitionId = rs.getString(2);
                // The map is keyed by partition id, so if two rows share a partition the later row
                // overwrites the earlier.
                points.put(partitionId, new DataQualityPartitionPoint(projectKey, objectId, partitionId, computeTime, lastRunRuleComputeTime, readDataQualityOutcome(rs, 3), readDataQualityOutcome(rs, 7)));
            }
        }
        return points;
    }

    public List<String> getAllPartitionsWithChecksForObjectIncludingLegacy(String projectKey, String objectId) throws SQLException {
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("CHECKS_SESSIONS"), "sessions");
        // Each distinct partition value appears once. There is no ORDER BY, so the list order is
        // whatever the database returns.
        builder.select(EBF.col("PARTITION").distinct());
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
                .where(EBF.col("OBJECT_ID").nullUnsafeEq(objectId));

        List<String> points = new ArrayList<>();

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getAllPartitionsWithChecksForObjectIncludingLegacy");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                points.add(rs.getString(1));
            }
        }
        return points;
    }


    public Map<AnyLoc, DataQualityPartitionPoint> getLastDataQualityPartitionStatusesForNPObjectList(List<AnyLoc> objectLocs) throws SQLException {
        logger.debug("Getting DQ object statuses for " + objectLocs.size() + " non-partitioned objects");

        Map<AnyLoc, DataQualityPartitionPoint> points = new HashMap<>();
        // An empty list returns an empty map without acquiring a connection.
        if (objectLocs.isEmpty()) {
            return points;
        }
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PARTITION_LAST"), "partition_last");

        // This order differs from the per-object query: LAST_RULE_COMPUTE_TIME is column 2 and the
        // counts start at 3 and 7.
        Stream.of("UPDATE_TIME", "LAST_RULE_COMPUTE_TIME", "ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT", "WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT")
                .forEach(builder::select);

        // The statement is prepared once with two placeholders and re-executed for each object,
        // binding project key then object id.
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(EBF.expr("?")))
                .where(EBF.col("OBJECT_ID").nullUnsafeEq(EBF.expr("?")))
                .where(EBF.col("PARTITION").nullUnsafeEq(EBF.cst("NP")));

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityPartitionStatusesForNPObjectList");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            // Objects with no matching row are absent from the result. With several rows, the last
            // one wins.
            for (AnyLoc objectLoc: objectLocs) {
                select.setString(1, objectLoc.getProjectKey());
                select.setString(2, objectLoc.getId());
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    long timestamp = rs.getLong(1);
                    long lastRunRuleComputeTime = rs.getLong(2);
                    points.put(objectLoc, new DataQualityPartitionPoint(objectLoc.getProjectKey(), objectLoc.getId(), "NP", timestamp, lastRunRuleComputeTime, readDataQualityOutcome(rs, 3), readDataQualityOutcome(rs, 7)));
                }
            }
        }
        return points;
    }

    public Map<String, DataQualityPartitionPoint> getLastDataQualityPartitionStatusesForNPProject(String projectKey) throws SQLException {
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PARTITION_LAST"), "partition_last");

        // OBJECT_ID comes first here, which shifts the timestamps to columns 2-3 and the outcome
        // counts to columns 4 and 8.
        Stream.of("OBJECT_ID", "UPDATE_TIME", "LAST_RULE_COMPUTE_TIME", "ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT", "WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT")
                .forEach(builder::select);

        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
                .where(EBF.col("PARTITION").nullUnsafeEq(EBF.cst("NP")));

        Map<String, DataQualityPartitionPoint> points = new HashMap<>();

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityPartitionStatusesForNPProject");
                DSSDBConnection ac = acquireConnection();
                PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                String objectId = rs.getString(1);
                long timestamp = rs.getLong(2);
                long lastRunRuleComputeTime = rs.getLong(3);
                // Keyed by object id only, which is enough because the query is limited to one
                // project and the "NP" partition.
                points.put(objectId, new DataQualityPartitionPoint(projectKey, objectId, "NP", timestamp, lastRunRuleComputeTime, readDataQualityOutcome(rs, 4), readDataQualityOutcome(rs, 8)));
            }
        }
        return points;
    }

    private List<ComputedRule> internalGetDataQualityComputedRules(String projectKey, String objectId, String partitionId, ExpressionBuilder timeCondition) throws SQLException {
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PARTITION_HISTORY"), "partition_history");
        // The index is taken from the builder so the read below stays correct if more columns are
        // selected.
        int computedRulesIdx = builder.select("COMPUTED_RULES").getIndex();
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
                .where(EBF.col("OBJECT_ID").nullUnsafeEq(objectId))
                .where(EBF.col("PARTITION").nullUnsafeEq(EBF.cst(partitionId, Type.STRING)))
                .where(timeCondition)
                .order("DAY", OrderType.DESC)
                .limit(1L);
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.internalGetDataQualityComputedRules");
                DSSDBConnection ac = acquireConnection();
                PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            ResultSet rs = select.executeQuery();
            if (rs.next()) {
                String computedRules = rs.getString(computedRulesIdx);
                // A missing row and a null COMPUTED_RULES value both yield an empty list.
                if (computedRules != null) {
                    return JSON.parse(computedRules, new TypeToken<List<ComputedRule>>() {});
                }
            }
        }
        return Collections.emptyList();
    }

    public List<ComputedRule> getMostRecentDataQualityComputedRules(String projectKey, String objectId, String partitionId, long computeTime) throws SQLException {
        logger.debug("Getting most recent DQ computed rules for " + String.join("/", projectKey, objectId, partitionId) + " before " + computeTime);
        // Uses the latest stored day at or before computeTime, so a gap in history falls back to
        // an older day.
        return internalGetDataQualityComputedRules(projectKey, objectId, partitionId, EBF.col("DAY").lte(computeTime));
    }

    public List<ComputedRule> getExactDayDataQualityComputedRules(String projectKey, String objectId, String partitionId, long computeDay) throws SQLException {
        logger.debug("Getting DQ computed rules for " + String.join("/", projectKey, objectId, partitionId) + " on " + computeDay);
        // Only a row whose DAY equals computeDay exactly matches. Passing a timestamp that is not
        // the stored day value finds nothing.
        return internalGetDataQualityComputedRules(projectKey, objectId, partitionId, EBF.col("DAY").eq(computeDay));
    }

    public @Nullable DataQualityProjectPoint getLastDataQualityProjectStatus(String projectKey) throws SQLException {
        // Returns null when the project has no row.
        return getLastDataQualityProjectStatusesForList(Collections.singletonList(projectKey)).get(projectKey);
    }

    public Map<String, DataQualityProjectPoint> getLastDataQualityProjectStatusesForList(List<String> projectKeys) throws SQLException {
        logger.debug("Getting last projects data quality statuses for " + String.join(", ", projectKeys));
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PROJECT_LAST"), "project_last");

        int updateTimeIdx = builder.select("UPDATE_TIME").getIndex();
        int lastRunRuleComputeTimeIdx = builder.select("LAST_RULE_COMPUTE_TIME").getIndex();
        // These helpers add the outcome columns and return where they start, so the reads use
        // builder indexes rather than fixed positions.
        int lastIdx = selectDataQualityOutcome(builder);
        int worstIdx = selectDataQualityWorstOutcome(builder);
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(EBF.expr("?")));

        Map<String, DataQualityProjectPoint> res = new HashMap<>();
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityProjectStatusesForList");
                DSSDBConnection ac = acquireConnection();
                PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            // One query runs per key on the same prepared statement. Keys with no row are left out
            // of the map, and a duplicate key just repeats the same query.
            for (String projectKey: projectKeys) {
                select.setString(1, projectKey);
                ResultSet rs = select.executeQuery();
                // Only the first row is read for each key.
                if (rs.next()) {
                    res.put(projectKey, new DataQualityProjectPoint(projectKey, rs.getLong(updateTimeIdx), rs.getLong(lastRunRuleComputeTimeIdx), readDataQualityOutcome(rs, lastIdx), readDataQualityOutcome(rs, worstIdx)));
                }
            }
        }
        return res;
    }


    /**
     * Callbacks that receive raw rows one at a time. Any exception they throw propagates to the
     * caller.
     */
    public static interface RawStepRunConsumer {
        void handle(String candidateSortKey, String projectKey, String recipeType, String recipeId, String scenarioStepId) throws Exception;
    }

    public static interface FlowObjectActionConsumer {
        void handle(String objectKey, String objectClass, String tenantId, String projectKey, long time, String action) throws Exception;
    }

    public static interface RawScenarioRunConsumer {
        void handle(String projectKey, String scenarioId, String status, String enhancedStatus) throws Exception;
    }

    public static interface RawJobDatabaseObjectProducer {
        boolean handle(PreparedStatement select) throws Exception;
    }

    /**
     * Pairs an object id with a compute day value.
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
     * Parsed from the COMPUTED_RULES JSON column through a TypeToken, so the field names are the
     * JSON keys that get read. Renaming a field changes what is parsed.
     */
    public static class ComputedRule {
        public String id;
        public int sessionIndex;
        public CheckOutcome worstDailyOutcome;
        public CheckOutcome worstDailyOutcomeWhileEnabled;
        public boolean deleted;
        public boolean enabled;

        public ComputedRule(String id, int sessionIndex, CheckOutcome worstDailyOutcome, CheckOutcome worstDailyOutcomeWhileEnabled, boolean deleted, boolean enabled) {
            this.id = id;
            this.sessionIndex = sessionIndex;
            this.worstDailyOutcome = worstDailyOutcome;
            this.worstDailyOutcomeWhileEnabled = worstDailyOutcomeWhileEnabled;
            this.deleted = deleted;
            this.enabled = enabled;
        }
    }
}
