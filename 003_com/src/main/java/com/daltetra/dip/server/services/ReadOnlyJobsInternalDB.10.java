package com.daltetra.dip.server.services;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dataquality.DataQualityOutcome;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.dataquality.UIRuleHistory;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.text.StringSubstitutor;
import org.jspecify.annotations.Nullable;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {
    static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * Status of one partition of an object, carrying the same time and outcome fields as the
     * project-level point.
     */
    public static class DataQualityPartitionPoint extends DataQualityProjectPoint {
        public final String objectId;
        public final String partitionId;

        public DataQualityPartitionPoint(String projectKey, String objectId, String partitionId,
                                         long timestamp, long lastRunRuleComputeTime, DataQualityOutcome lastOutcome, DataQualityOutcome worstOutcome) {
            super(projectKey, timestamp, lastRunRuleComputeTime, lastOutcome, worstOutcome);
            this.objectId = objectId;
            this.partitionId = partitionId;
        }
    }

    public static class DataQualityLastObjectPoint extends DataQualityObjectPoint {
        public final String displayName;
        /**
         * Null when the WORST_MONITORED_OUTCOME column is empty.
         */
        public final AbstractCheckContext.@Nullable CheckOutcome worstMonitoredOutcome;

        public DataQualityLastObjectPoint(String projectKey, String objectId, long timestamp, long lastRunRuleComputeTime,
                                          DataQualityOutcome lastOutcome, DataQualityOutcome worstOutcome, String displayName,
                                          AbstractCheckContext.CheckOutcome worstMonitoredOutcome, boolean deleted){
            super(projectKey, objectId, timestamp, lastRunRuleComputeTime, lastOutcome, worstOutcome, deleted);
            this.displayName = displayName;
            this.worstMonitoredOutcome = worstMonitoredOutcome;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");


    /**
     * Lists check results for one object, newest first, narrowed by the page filters and
     * optionally paged.
     */
    public List<UIRuleHistory.RuleHistoryPoint> getChecksWithFilter(String projectKey, String objectId, UIRuleHistory.PageFilters filters) throws Exception {
        List<UIRuleHistory.RuleHistoryPoint> result = new ArrayList<>();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getChecksWithFilter");
             DSSDBConnection ac = acquireConnection()) {
            String checkQuery = "SELECT s."+quote("TIME_COMPUTE")+", s."+quote("PARTITION")+", " +
                "h."+quote("NAME")+", h."+quote("CHECK_JSON")+", h."+quote("OUTCOME")+", h."+quote("MESSAGE")+", " +
                "s."+quote("RUN_ORIGIN")+" " +
                "FROM "+ getQuotedFullResolvedTableName("CHECKS_HISTORY") + " h " +
                "INNER JOIN "+ getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " s " +
                "ON s."+quote("SESSION_INDEX")+" = h."+quote("SESSION_INDEX")+" " +
                "WHERE  s."+quote("PROJECT_KEY")+" = "+quoteString(projectKey)+" " +
                "AND  s."+quote("OBJECT_ID")+" = "+quoteString(objectId);

            if (!filters.rules.isEmpty()) {
                String rules = filters.rules.stream().map(this::quoteString).collect(Collectors.joining(","));
                checkQuery += " AND  h."+quote("NAME")+" IN ("+rules+")";
            }
            if (!filters.outcomes.isEmpty()) {
                // Outcomes are matched by enum name, the same form that CheckOutcome.valueOf reads
                // back below.
                String outcomes = filters.outcomes.stream().map(Enum::name).map(this::quoteString).collect(Collectors.joining(","));
                checkQuery += " AND  h."+quote("OUTCOME")+" IN ("+outcomes+")";
            }
            if (!filters.partitions.isEmpty()) {
                String partitions = filters.partitions.stream().map(this::quoteString).collect(Collectors.joining(","));
                checkQuery += " AND  s."+quote("PARTITION")+" IN ("+partitions+")";
            }
            // -1 means the bound is unset, and both bounds are inclusive.
            if (filters.startTime != -1) {
                checkQuery += " AND  s."+quote("TIME_COMPUTE")+" >= "+filters.startTime;
            }
            if (filters.endTime != -1) {
                checkQuery += " AND  s."+quote("TIME_COMPUTE")+" <= "+filters.endTime;
            }

            // TIME_COMPUTE alone can tie for all checks of one session, so NAME is the tie-breaker
            // that keeps row order stable from one page request to the next.
            checkQuery += " ORDER BY s."+quote("TIME_COMPUTE")+" DESC, h."+quote("NAME");

            // OFFSET is page * pageSize with a zero-based page, so page 2 with pageSize 50 skips
            // 100 rows and LIMIT then returns rows 101 to 150. With pageSize <= 0 no LIMIT is
            // emitted and every row after the offset is returned.
            if (filters.page > 0){
                checkQuery += " OFFSET " + (filters.page*filters.pageSize);
            }
            if (filters.pageSize > 0) {
                checkQuery += " LIMIT " + filters.pageSize;
            }

            try (PreparedStatement select = ac.prepareNonPersistedStatement(checkQuery)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    UIRuleHistory.RuleHistoryPoint point = new UIRuleHistory.RuleHistoryPoint();
                    // Indexes follow the SELECT list: 1 TIME_COMPUTE, 2 PARTITION, 3 NAME, 4
                    // CHECK_JSON, 5 OUTCOME, 6 MESSAGE, 7 RUN_ORIGIN.
                    String checkData = rs.getString(4);
                    point.displayName = getCheckDisplayName(checkData);
                    point.id = rs.getString(3);
                    point.computationTime = rs.getLong(1);
                    point.message = rs.getString(6);
                    // Enum.valueOf throws on a null or unknown OUTCOME string, and this aborts the
                    // whole listing.
                    point.outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(5));
                    point.runOrigin = DataQualityRunOrigin.parse(parseNullableString(rs.getString(7)));
                    point.partition = rs.getString(2);
                    result.add(point);
                }
            }
        }

        return result;
    }

    /**
     * The WHERE clauses must stay identical to getChecksWithFilter so this total matches the rows
     * that paging walks through. ORDER BY, OFFSET and LIMIT are left out because they do not
     * change a count.
     */
    public long countCheckWithFilter(String projectKey, String objectId, UIRuleHistory.PageFilters filters) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.countCheckWithFilter");
             DSSDBConnection ac = acquireConnection()) {
            String checkQuery = "SELECT COUNT(*) FROM "+ getQuotedFullResolvedTableName("CHECKS_HISTORY") + " h " +
                    "INNER JOIN "+ getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " s " +
                    "ON s."+quote("SESSION_INDEX")+" = h."+quote("SESSION_INDEX")+" " +
                    "WHERE  s."+quote("PROJECT_KEY")+" = "+quoteString(projectKey)+" " +
                    "AND  s."+quote("OBJECT_ID")+" = "+quoteString(objectId);

            if (!filters.rules.isEmpty()) {
                String rules = filters.rules.stream().map(this::quoteString).collect(Collectors.joining(","));
                checkQuery += " AND  h."+quote("NAME")+" IN ("+rules+")";
            }
            if (!filters.outcomes.isEmpty()) {
                String outcomes = filters.outcomes.stream().map(Enum::name).map(this::quoteString).collect(Collectors.joining(","));
                checkQuery += " AND  h."+quote("OUTCOME")+" IN ("+outcomes+")";
            }
            if (!filters.partitions.isEmpty()) {
                String partitions = filters.partitions.stream().map(this::quoteString).collect(Collectors.joining(","));
                checkQuery += " AND  s."+quote("PARTITION")+" IN ("+partitions+")";
            }
            if (filters.startTime != -1) {
                checkQuery += " AND  s."+quote("TIME_COMPUTE")+" >= "+filters.startTime;
            }
            if (filters.endTime != -1) {
                checkQuery += " AND  s."+quote("TIME_COMPUTE")+" <= "+filters.endTime;
            }

            try (PreparedStatement select = ac.prepareNonPersistedStatement(checkQuery)) {
                return returnFirstResultAsLong(select);
            }
        }
    }

    public boolean hasDataInChecksHistory(String projectKey, String objectId, @Nullable List<String> partitionList) throws Exception {
        // Here an empty list means "no partition can match" and returns false without touching the
        // database, while null means "any partition". The filters in getChecksWithFilter use the
        // opposite rule: an empty list there adds no clause at all.
        if (partitionList != null && partitionList.isEmpty()) {
            return false;
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.hasDataInChecksHistory");
             DSSDBConnection ac = acquireConnection()) {
            String query = "SELECT 1 "+
                "FROM " +  getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " "+
                "WHERE "+quote("PROJECT_KEY")+" = "+quoteString(projectKey) + " "+
                "AND "+quote("OBJECT_ID")+" = "+quoteString(objectId);
            if (partitionList != null) {
                String partitions = partitionList.stream().map(this::quoteString).collect(Collectors.joining(","));
                query += " AND "+quote("PARTITION")+" IN ("+partitions+")";
            }

            // Only existence matters, so a single row is enough.
            query += " LIMIT 1";

            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                ResultSet rs = select.executeQuery();
                return rs.next();
            }
        }
    }

    public @Nullable DataQualityLastObjectPoint getLastDataQualityObjectStatus(String projectKey, String objectId) throws SQLException {
        AnyLoc loc = new AnyLoc(projectKey, objectId);
        // Returns null when the object has no row in DATA_QUALITY_OBJECT_LAST.
        return getLastDataQualityObjectStatusesForList(Collections.singletonList(loc)).getOrDefault(loc, null);
    }

    public Map<AnyLoc, DataQualityLastObjectPoint> getLastDataQualityObjectStatusesForList(Collection<AnyLoc> objects) throws SQLException {
        logger.debug("Getting DQ object statuses for " + objects.size() + " objects");
        Map<AnyLoc, DataQualityLastObjectPoint> res = new HashMap<>();

        // Returns before acquiring a connection when there is nothing to look up.
        if (objects.isEmpty()) {
            return res;
        }

        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_OBJECT_LAST"), "object_last");
        Stream.of(
                "UPDATE_TIME",
                "ERROR_COUNT",
                "WARNING_COUNT",
                "OK_COUNT",
                "EMPTY_COUNT",
                "WORST_ERROR_COUNT",
                "WORST_WARNING_COUNT",
                "WORST_OK_COUNT",
                "WORST_EMPTY_COUNT",
                "DATASET_DISPLAY_NAME",
                "WORST_MONITORED_OUTCOME",
                "DELETED",
                "LAST_RULE_COMPUTE_TIME"
        ).forEach(builder::select);
        // Both placeholders are bound per object inside the loop, so the statement is prepared
        // once and run once per entry in objects. Objects with no row are simply absent from the
        // returned map.
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(EBF.expr("?")))
                .where(EBF.col("OBJECT_ID").nullUnsafeEq(EBF.expr("?")));

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityObjectStatusesForList");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            for (AnyLoc obj : objects) {
                select.setString(1, obj.getProjectKey());
                select.setString(2, obj.getId());
                ResultSet rs = select.executeQuery();

                if (rs.next()){
                    // getLastDataQualityObjectStatus looks up the result with its own AnyLoc built
                    // from the same project key and id, so the key stored here must be equal to
                    // that one for the lookup to find it.
                    res.put(new AnyLoc(obj.getProjectKey(), obj.getId()),
                            new DataQualityLastObjectPoint(
                                    obj.getProjectKey(),
                                    obj.getId(),
                                    rs.getLong(1),
                                    rs.getLong(13),
                                    readDataQualityOutcome(rs,  2),
                                    readDataQualityOutcome(rs,  6),
                                    rs.getString(10),
                                    parseNullableCheckOutcome(rs.getString(11)),
                                    rs.getBoolean(12)));
                }
            }
        }

        return res;
    }

    public Map<String, DataQualityLastObjectPoint> getLastDataQualityObjectStatusesForProject(String projectKey) throws SQLException {
        logger.debug("Getting DQ object statuses for project " + projectKey);

        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_OBJECT_LAST"), "object_last");
        // OBJECT_ID is selected first here, so every index below is one higher than in
        // getLastDataQualityObjectStatusesForList: 2 is UPDATE_TIME, 3 starts the current counts,
        // 7 starts the worst counts, and 14 is LAST_RULE_COMPUTE_TIME.
        Stream.of(
                "OBJECT_ID",
                "UPDATE_TIME",
                "ERROR_COUNT",
                "WARNING_COUNT",
                "OK_COUNT",
                "EMPTY_COUNT",
                "WORST_ERROR_COUNT",
                "WORST_WARNING_COUNT",
                "WORST_OK_COUNT",
                "WORST_EMPTY_COUNT",
                "DATASET_DISPLAY_NAME",
                "WORST_MONITORED_OUTCOME",
                "DELETED",
                "LAST_RULE_COMPUTE_TIME"
        ).forEach(builder::select);
        // The project key is compared as a literal in the SQL, so one query returns every object
        // of the project, keyed by OBJECT_ID.
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey));

        Map<String, DataQualityLastObjectPoint> res = new HashMap<>();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityObjectStatusesForProject");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                String objectId = rs.getString(1);
                res.put(objectId, new DataQualityLastObjectPoint(
                        projectKey,
                        objectId,
                        rs.getLong(2),
                        rs.getLong(14),
                        readDataQualityOutcome(rs, 3),
                        readDataQualityOutcome(rs, 7),
                        rs.getString(11),
                        parseNullableCheckOutcome(rs.getString(12)),
                        rs.getBoolean(13)));
            }
        }

        return res;
    }

    public @Nullable DataQualityPartitionPoint getLastDataQualityPartitionStatus(String projectKey, String objectId, String partitionId) throws SQLException {
        // Returns null when the partition has no row in DATA_QUALITY_PARTITION_LAST.
        return getLastDataQualityPartitionStatusesForList(projectKey, objectId, Collections.singletonList(partitionId)).getOrDefault(partitionId, null);
    }

    public Map<String, DataQualityPartitionPoint> getLastDataQualityPartitionStatusesForList(String projectKey, String objectId, Collection<String> partitionIds) throws SQLException {
        logger.debug("Getting DQ partition statuses for " + String.join("/", projectKey, objectId) + " over " + partitionIds.size() + " partition(s)");
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PARTITION_LAST"), "partition_last");
        Stream.of(
                "UPDATE_TIME",
                "ERROR_COUNT",
                "WARNING_COUNT",
                "OK_COUNT",
                "EMPTY_COUNT",
                "WORST_ERROR_COUNT",
                "WORST_WARNING_COUNT",
                "WORST_OK_COUNT",
                "WORST_EMPTY_COUNT",
                "LAST_RULE_COMPUTE_TIME"
        ).forEach(builder::select);
        // Project and object are fixed in the SQL, and only the partition is a placeholder, so
        // parameter 1 is always the partition. Duplicate partition ids collapse into one map
        // entry, and partitions with no row are left out.
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
                .where(EBF.col("OBJECT_ID").nullUnsafeEq(objectId))
                .where(EBF.col("PARTITION").nullUnsafeEq(EBF.expr("?")));

        Map<String, DataQualityPartitionPoint> results = new HashMap<>();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityPartitionStatusesForList");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            for (String partitionId : partitionIds) {
                select.setString(1, partitionId);
                ResultSet rs = select.executeQuery();
                if (rs.next()) {
                    results.put(partitionId,
                            new DataQualityPartitionPoint(
                                    projectKey,
                                    objectId,
                                    partitionId,
                                    rs.getLong(1),
                                    rs.getLong(10),
                                    readDataQualityOutcome(rs, 2),
                                    readDataQualityOutcome(rs, 6)
                            ));
                }
            }
        }
        return results;
    }

    public List<DataQualityPartitionPoint> getDataQualityPartitionTimeline(String projectKey, String objectId, String partitionId, long startComputeTime, long endComputeTime) throws SQLException {
        logger.debug("Getting DQ partition status timeline for " + String.join("/", projectKey, objectId, partitionId) + " between " + startComputeTime + " and " + endComputeTime);
        List<DataQualityPartitionPoint> points = new ArrayList<>();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getDataQualityPartitionTimeline");
             DSSDBConnection ac = acquireConnection()) {
            // BETWEEN includes both ends, so a row whose DAY equals startComputeTime or
            // endComputeTime is returned. There is no ORDER BY, so the points come back in
            // whatever order the database yields.
            String query = "SELECT\n" +
                    "   ${DAY_COLUMN},\n" +
                    "   ${ERROR_COUNT_COLUMN},\n" +
                    "   ${WARNING_COUNT_COLUMN},\n" +
                    "   ${OK_COUNT_COLUMN},\n" +
                    "   ${EMPTY_COUNT_COLUMN},\n" +
                    "   ${WORST_ERROR_COUNT_COLUMN},\n" +
                    "   ${WORST_WARNING_COUNT_COLUMN},\n" +
                    "   ${WORST_OK_COUNT_COLUMN},\n" +
                    "   ${WORST_EMPTY_COUNT_COLUMN},\n" +
                    "   ${LAST_RULE_COMPUTE_TIME_COLUMN}\n" +
                    "FROM ${RULESET_TABLE}\n" +
                    "WHERE ${PROJECT_KEY_COLUMN} = ${PROJECT_KEY} AND\n" +
                    "      ${OBJECT_ID_COLUMN} = ${OBJECT_ID} AND\n" +
                    "      ${PARTITION_COLUMN} = ${PARTITION_ID} AND\n" +
                    "      ${DAY_COLUMN} BETWEEN ${START_COMPUTE_TIME} AND ${END_COMPUTE_TIME}";
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("DAY_COLUMN", quote("DAY"));
            placeholders.put("ERROR_COUNT_COLUMN", quote("ERROR_COUNT"));
            placeholders.put("WARNING_COUNT_COLUMN", quote("WARNING_COUNT"));
            placeholders.put("OK_COUNT_COLUMN", quote("OK_COUNT"));
            placeholders.put("EMPTY_COUNT_COLUMN", quote("EMPTY_COUNT"));
            placeholders.put("WORST_ERROR_COUNT_COLUMN", quote("WORST_ERROR_COUNT"));
            placeholders.put("WORST_WARNING_COUNT_COLUMN", quote("WORST_WARNING_COUNT"));
            placeholders.put("WORST_OK_COUNT_COLUMN", quote("WORST_OK_COUNT"));
            placeholders.put("WORST_EMPTY_COUNT_COLUMN", quote("WORST_EMPTY_COUNT"));
            placeholders.put("LAST_RULE_COMPUTE_TIME_COLUMN", quote("LAST_RULE_COMPUTE_TIME"));
            placeholders.put("RULESET_TABLE", getQuotedFullResolvedTableName("DATA_QUALITY_PARTITION_HISTORY"));
            placeholders.put("PROJECT_KEY_COLUMN", quote("PROJECT_KEY"));
            placeholders.put("PROJECT_KEY", quoteString(projectKey));
            placeholders.put("OBJECT_ID_COLUMN", quote("OBJECT_ID"));
            placeholders.put("OBJECT_ID", quoteString(objectId));
            placeholders.put("PARTITION_COLUMN", quote("PARTITION"));
            placeholders.put("PARTITION_ID", quoteString(partitionId));
            placeholders.put("START_COMPUTE_TIME", String.valueOf(startComputeTime));
            placeholders.put("END_COMPUTE_TIME", String.valueOf(endComputeTime));
            // Every placeholder is already a quoted identifier or a quoted literal, so the text
            // sent to the database is complete SQL and nothing is bound afterwards. All names used
            // in the query must have an entry in this map.
            StringSubstitutor substitutor = new StringSubstitutor(placeholders, "${", "}");
            query = substitutor.replace(query);
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    // Indexes follow the SELECT: 1 DAY, 2 to 5 the current counts, 6 to 9 the
                    // WORST_ counts, 10 LAST_RULE_COMPUTE_TIME.
                    long computeDay = rs.getLong(1);
                    long lastRunRuleComputeTime = rs.getLong(10);
                    DataQualityOutcome outcome = readDataQualityOutcome(rs, 2);
                    DataQualityOutcome worstDayDQOutcome = readDataQualityOutcome(rs, 6);
                    points.add(new DataQualityPartitionPoint(projectKey, objectId, partitionId, computeDay, lastRunRuleComputeTime, outcome, worstDayDQOutcome));
                }
            }
        }
        return points;
    }

}
