/*
 * Reads the jobs database and turns its rows into job summaries, scenario runs, trigger fires,
 * step runs, build records, metric and check data points, and data-quality status points. SQL is
 * built from dialect-quoted identifiers in one of three ways: by hand, from ${...} templates, or
 * with the select builders. Values are either bound to ? markers or inlined through quoteString.
 * The metric and check readers take a consumer that supplies the WHERE clause, binds its markers
 * in the same order, and can end the scan by returning false. A missing object id is matched as
 * "__null__" and unpartitioned data as "NP". The only mutable state is a lazily built FROM clause
 * and a synchronized trigger-state cache.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.ObjectArrays;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import com.daltetra.dip.activity.JobsReportBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.util.AnyLoc;
import java.util.Set;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunKey;
import com.google.common.collect.Maps;
import java.util.Comparator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import java.util.stream.Collectors;
import com.daltetra.dip.dataquality.DataQualityOutcome;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.scheduler.scenarios.ProjectRunsSummary;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.function.Predicate;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams.RetrievalScope;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import java.util.stream.Stream;
import com.daltetra.dip.dataquality.UIRuleHistory;
import java.util.Collection;
import org.apache.commons.text.StringSubstitutor;
import com.daltetra.dip.sql.queries.QueryAst;
import com.google.gson.reflect.TypeToken;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.QueryAst.OrderType;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.annotations.VisibleForTesting;
import java.sql.ResultSetMetaData;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;

/**
 * Internal DB for computed metrics and check results. This class focuses on read operations.
 *
 * Read-only queries over the metrics and checks tables: history joined with sessions on
 * SESSION_INDEX, and the "last" tables. Each call acquires its own connection and closes it before
 * returning.
 */
public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {
    /**
     * Both constructors use this to resolve the database file and pass it again as the two name
     * arguments of the base service.
     */
    public static final String DB_NAME = "jobs";
    /**
     * Handed to the base service as the expected schema version. initDB here creates and migrates
     * nothing, so the tables must already exist at this version.
     */
    private static final int SCHEMA_VERSION = 17;
    /**
     * The same literal is bound by setNotNullStringParameter callers for a blank project key or
     * object id. parseNullableString turns it back into an empty string when rows are read.
     */
    public static final String NULL_AS_STRING = "__null__";

    /**
     * End time and outcome of a scenario's newest completed run. Only getProjectCompletedRuns
     * builds one, through the private constructor.
     */
    public static class ScenarioLastRun {
        public final long end;
        public final ReportItem.Outcome outcome;

        private ScenarioLastRun(long end, ReportItem.Outcome outcome) {
            this.end = end;
            this.outcome = outcome;
        }
    }

    /**
     * Empty until getFromScenarioWithTriggerFire first builds the scenario-runs/trigger-fires join
     * and stores it here; later calls reuse the stored text. The write is not synchronized, but
     * every caller computes the same string from the same table names.
     */
    private String fromScenarioWithTriggerFire = "";

    /**
     * Shared factory for the column, constant and operator expressions passed to the select
     * builders throughout the class.
     */
    static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");


    /** Get the worst outcome of each check of a partition over the UTC day of the compute time */
    public Map<String, CheckOutcome> getExactDayDataQualityRuleWorstOutcomeForPartition(
            String projectKey, String objectId, String partitionId,
            long computeTime) throws SQLException {
        logger.debug("Getting checks worst outcome for " + String.join("/", projectKey, objectId, partitionId) + " on the day of " + computeTime);
        // Truncates computeTime to midnight UTC of its day. Example: 1,700,000,000,000 ms is
        // 19,675 whole days plus 80,000,000 ms, so computeDay becomes 19,675 × 86,400,000 =
        // 1,699,920,000,000.
        long computeDay = new DateTime(computeTime).withZone(DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();

        // Keyed by check name. The inner query groups by name, so each check appears once.
        Map<String, CheckOutcome> computed = new HashMap<>();
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getExactDayDataQualityRuleWorstOutcomeForPartition");
                DSSDBConnection ac = acquireConnection()) {
            // Ranks ERROR as 0, WARNING as 1, OK as 2 and EMPTY as 3, keeps the lowest rank per
            // check across the day's sessions, then maps the rank back to its name. Example: a
            // check that was OK in one session and WARNING in another gets MIN(2, 1) = 1, which is
            // WARNING. An outcome outside the four gets a NULL rank. MIN ignores NULLs, so a check
            // whose rows are all like that ends with a NULL worst outcome.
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
            // Every value, including project key, object id and partition, is inlined as a quoted
            // literal through quoteString. The finished statement has no ? markers to bind.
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
            // The upper bound is exclusive and one day after the start: 1000 × 60 × 60 × 24 =
            // 86,400,000 ms, so the window is [computeDay, computeDay + 86,400,000).
            placeholders.put("END_TIME", String.valueOf(computeDay + 1000 * 60 * 60 * 24));
            placeholders.put("SESSION_INDEX_COLUMN", quote("SESSION_INDEX"));

            // Replaces each ${KEY} in the template with its mapped value. A key missing from the
            // map would stay in the SQL as literal text, so every placeholder used in the template
            // needs an entry above.
            StringSubstitutor substitutor = new StringSubstitutor(placeholders, "${", "}");
            query = substitutor.replace(query);

            // Executed once. The statement and connection close when their try blocks end, which
            // also closes the result set.
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    // A stored name of "__null__" comes back as an empty string.
                    String name = parseNullableString(rs.getString(1));
                    String worstOutcome = rs.getString(2);
                    // A NULL worst outcome is kept as a null map value instead of being dropped.
                    // Any other value is one of the four enum names the CASE produces, so valueOf
                    // succeeds.
                    computed.put(name, worstOutcome != null ? CheckOutcome.valueOf(worstOutcome) : null);
                }
            }
        }
        return computed;
    }

    /**
     * Latest data-quality status of every partition of one object, read from the partition "last"
     * table and keyed by partition id. Partitions without a row are simply absent from the map.
     */
    public Map<String, DataQualityPartitionPoint> getLastDataQualityPartitionStatusesForObject(String projectKey, String objectId) throws SQLException {
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PARTITION_LAST"), "partition_last");

        // The selection order fixes the result positions: 1 UPDATE_TIME, 2 PARTITION, 3–6 the last
        // counts, 7–10 the worst counts, 11 LAST_RULE_COMPUTE_TIME. Reordering this list means
        // changing the getLong and readDataQualityOutcome indices below.
        Stream.of("UPDATE_TIME", "PARTITION", "ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT", "WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT", "LAST_RULE_COMPUTE_TIME")
                .forEach(builder::select);

        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
                .where(EBF.col("OBJECT_ID").nullUnsafeEq(objectId));

        Map<String, DataQualityPartitionPoint> points = new HashMap<>();

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityPartitionStatusesForObject");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            // Single execution. Each row describes one partition; if a partition id appeared
            // twice, the later row would overwrite the earlier entry.
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                long computeTime = rs.getLong(1);
                // LAST_RULE_COMPUTE_TIME is the eleventh selected column; a NULL value comes back
                // as 0 from getLong.
                long lastRunRuleComputeTime = rs.getLong(11);
                String partitionId = rs.getString(2);
                // readDataQualityOutcome reads four consecutive columns. Position 3 covers
                // ERROR_COUNT through EMPTY_COUNT, and position 7 covers their WORST_
                // counterparts.
                points.put(partitionId, new DataQualityPartitionPoint(projectKey, objectId, partitionId, computeTime, lastRunRuleComputeTime, readDataQualityOutcome(rs, 3), readDataQualityOutcome(rs, 7)));
            }
        }
        return points;
    }

    /**
     * Lists distinct partition ids from CHECKS_SESSIONS rather than from the data-quality summary
     * tables. Any partition with a recorded check session appears, whether or not it has a
     * data-quality row.
     */
    public List<String> getAllPartitionsWithChecksForObjectIncludingLegacy(String projectKey, String objectId) throws SQLException {
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("CHECKS_SESSIONS"), "sessions");
        builder.select(EBF.col("PARTITION").distinct());
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
                .where(EBF.col("OBJECT_ID").nullUnsafeEq(objectId));

        List<String> points = new ArrayList<>();

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getAllPartitionsWithChecksForObjectIncludingLegacy");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                // Partition ids are returned as stored, with no sentinel mapping.
                points.add(rs.getString(1));
            }
        }
        return points;
    }


    /**
     * Looks up the "NP" row of each non-partitioned object. One statement is prepared and
     * re-executed per location with its two markers rebound. Objects without a row are left out of
     * the map.
     */
    public Map<AnyLoc, DataQualityPartitionPoint> getLastDataQualityPartitionStatusesForNPObjectList(List<AnyLoc> objectLocs) throws SQLException {
        logger.debug("Getting DQ object statuses for " + objectLocs.size() + " non-partitioned objects");

        Map<AnyLoc, DataQualityPartitionPoint> points = new HashMap<>();
        // Returns before acquiring a connection when there is nothing to look up.
        if (objectLocs.isEmpty()) {
            return points;
        }
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PARTITION_LAST"), "partition_last");

        // Here LAST_RULE_COMPUTE_TIME is second, so the last counts start at position 3 and the
        // worst counts at 7. The per-object query above uses a different order.
        Stream.of("UPDATE_TIME", "LAST_RULE_COMPUTE_TIME", "ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT", "WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT")
                .forEach(builder::select);

        // The first two markers are bound per location in the loop below. PARTITION is fixed to
        // the "NP" constant in the SQL.
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(EBF.expr("?")))
                .where(EBF.col("OBJECT_ID").nullUnsafeEq(EBF.expr("?")))
                .where(EBF.col("PARTITION").nullUnsafeEq(EBF.cst("NP")));

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityPartitionStatusesForNPObjectList");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            for (AnyLoc objectLoc: objectLocs) {
                select.setString(1, objectLoc.getProjectKey());
                select.setString(2, objectLoc.getId());
                // Each execution gives a fresh result set for the current bindings, so the map
                // receives at most one entry per location that has data.
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    long timestamp = rs.getLong(1);
                    long lastRunRuleComputeTime = rs.getLong(2);
                    // The point's partition id is the literal "NP", matching the filter.
                    points.put(objectLoc, new DataQualityPartitionPoint(objectLoc.getProjectKey(), objectLoc.getId(), "NP", timestamp, lastRunRuleComputeTime, readDataQualityOutcome(rs, 3), readDataQualityOutcome(rs, 7)));
                }
            }
        }
        return points;
    }

    /**
     * All non-partitioned objects of a project, keyed by object id, taken from the "NP" rows of
     * the partition "last" table.
     */
    public Map<String, DataQualityPartitionPoint> getLastDataQualityPartitionStatusesForNPProject(String projectKey) throws SQLException {
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PARTITION_LAST"), "partition_last");

        // OBJECT_ID comes first, shifting every later position by one: UPDATE_TIME at 2,
        // LAST_RULE_COMPUTE_TIME at 3, last counts at 4–7, worst counts at 8–11.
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
                points.put(objectId, new DataQualityPartitionPoint(projectKey, objectId, "NP", timestamp, lastRunRuleComputeTime, readDataQualityOutcome(rs, 4), readDataQualityOutcome(rs, 8)));
            }
        }
        return points;
    }

    /**
     * Reads the COMPUTED_RULES JSON of the newest daily history row whose DAY satisfies
     * timeCondition (ordered by DAY descending, limited to one row) and returns the parsed list.
     * No row, or a NULL column, yields an empty immutable list.
     */
    private List<ComputedRule> internalGetDataQualityComputedRules(String projectKey, String objectId, String partitionId, ExpressionBuilder timeCondition) throws SQLException {
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PARTITION_HISTORY"), "partition_history");
        // getIndex gives the column's result-set position, so the read below does not depend on a
        // hard-coded number.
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
            // Only the first row is read; the DAY ordering plus LIMIT 1 makes it the newest
            // matching day.
            if (rs.next()) {
                String computedRules = rs.getString(computedRulesIdx);
                if (computedRules != null) {
                    // The anonymous TypeToken subclass carries the List<ComputedRule> element type
                    // to the JSON parser.
                    return JSON.parse(computedRules, new TypeToken<List<ComputedRule>>() {});
                }
            }
        }
        return Collections.emptyList();
    }

    public List<ComputedRule> getMostRecentDataQualityComputedRules(String projectKey, String objectId, String partitionId, long computeTime) throws SQLException {
        logger.debug("Getting most recent DQ computed rules for " + String.join("/", projectKey, objectId, partitionId) + " before " + computeTime);
        // DAY <= computeTime picks the latest stored day at or before the given time, which may be
        // several days earlier.
        return internalGetDataQualityComputedRules(projectKey, objectId, partitionId, EBF.col("DAY").lte(computeTime));
    }

    public List<ComputedRule> getExactDayDataQualityComputedRules(String projectKey, String objectId, String partitionId, long computeDay) throws SQLException {
        logger.debug("Getting DQ computed rules for " + String.join("/", projectKey, objectId, partitionId) + " on " + computeDay);
        // Equality on DAY, so computeDay must be the exact stored day value, not an arbitrary time
        // within that day.
        return internalGetDataQualityComputedRules(projectKey, objectId, partitionId, EBF.col("DAY").eq(computeDay));
    }

    public @Nullable DataQualityProjectPoint getLastDataQualityProjectStatus(String projectKey) throws SQLException {
        // Delegates with a one-element list and returns null when the project has no row.
        return getLastDataQualityProjectStatusesForList(Collections.singletonList(projectKey)).get(projectKey);
    }

    /**
     * Prepares one statement and runs it once per project key. Keys without a row are absent; a
     * key given twice simply overwrites its own entry.
     */
    public Map<String, DataQualityProjectPoint> getLastDataQualityProjectStatusesForList(List<String> projectKeys) throws SQLException {
        logger.debug("Getting last projects data quality statuses for " + String.join(", ", projectKeys));
        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_PROJECT_LAST"), "project_last");

        int updateTimeIdx = builder.select("UPDATE_TIME").getIndex();
        int lastRunRuleComputeTimeIdx = builder.select("LAST_RULE_COMPUTE_TIME").getIndex();
        // Each select helper adds four columns and returns the first one's position, which
        // readDataQualityOutcome then reads as a block.
        int lastIdx = selectDataQualityOutcome(builder);
        int worstIdx = selectDataQualityWorstOutcome(builder);
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(EBF.expr("?")));

        Map<String, DataQualityProjectPoint> res = new HashMap<>();
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityProjectStatusesForList");
                DSSDBConnection ac = acquireConnection();
                PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            for (String projectKey: projectKeys) {
                select.setString(1, projectKey);
                ResultSet rs = select.executeQuery();
                // Only the first row per project key is read.
                if (rs.next()) {
                    res.put(projectKey, new DataQualityProjectPoint(projectKey, rs.getLong(updateTimeIdx), rs.getLong(lastRunRuleComputeTimeIdx), readDataQualityOutcome(rs, lastIdx), readDataQualityOutcome(rs, worstIdx)));
                }
            }
        }
        return res;
    }


    /**
     * Positional callback. readAllStepRunsRaw passes, in order, the SCENARIO_PROJECT_KEY,
     * SCENARIO_ID, SCENARIO_RUN_ID, STEP_RUN_ID and STEP columns of each row. An exception thrown
     * here ends the scan and propagates out of the reader.
     */
    public static interface RawStepRunConsumer {
        void handle(String candidateSortKey, String projectKey, String recipeType, String recipeId, String scenarioStepId) throws Exception;
    }

    /**
     * Positional callback. Both flow-action readers pass, in order: PROJECT_KEY, OBJECT_ID (with
     * "__null__" turned into ""), PARTITION, TYPE, TIME_START as a long, and RESULT.
     */
    public static interface FlowObjectActionConsumer {
        void handle(String objectKey, String objectClass, String tenantId, String projectKey, long time, String action) throws Exception;
    }

    /**
     * Builds one output row for the scenario-runs view. SCENARIO_NAME, SCENARIO_RUN_AS_USER and
     * TRIGGER_NAME come from the SCENARIO and TRIGGER JSON columns. The time columns are
     * reformatted, and every other view column is copied from the result set through the dialect.
     */
    @VisibleForTesting
    Row pushOneScenarioRun(final ColumnFactory cf, final RowFactory rf,
            ResultSet rs, ResultSetMetaData rsmd, Map<String, Integer> columnIndices) throws SQLException {
        Row row = rf.row();
        // Both JSON columns are selected by pushScenarioRuns. A blank value leaves the scenario or
        // trigger null, and the derived columns then stay unset in the row.
        String scenarioData = rs.getString("SCENARIO");
        Scenario scenario = StringUtils.isNotBlank(scenarioData) ? JSON.parse(scenarioData, Scenario.class) : null;
        String triggerData = rs.getString("TRIGGER");
        Trigger trigger = StringUtils.isNotBlank(triggerData) ? JSON.parse(triggerData, Trigger.class) : null;
        // Iterates the view's columns, not the result set. Output columns follow the view order,
        // and result columns that are not in the view, such as the raw JSON, are not emitted.
        for (SchemaColumn schemaColumn : getScenarioRunsViewColumnsForInternalStatsDataset()) {
            String columnName = schemaColumn.getName();
            if (columnName.equalsIgnoreCase("SCENARIO_NAME")) {
                if (scenario != null) {
                    row.put(cf.column(columnName), scenario.getName());
                }
            } else if (columnName.equalsIgnoreCase("SCENARIO_RUN_AS_USER")) {
                if (scenario != null) {
                    row.put(cf.column(columnName), scenario.getRunAsUser());
                }
            } else if (columnName.equalsIgnoreCase("TRIGGER_NAME")) {
                if (trigger != null) {
                    // If a trigger exists, let's at least assign a trigger id to it.
                    row.put(cf.column(columnName), StringUtils.defaultIfBlank(trigger.getName(), trigger.getId()));
                }
            } else if (columnName.equalsIgnoreCase("TIME_START") || columnName.equalsIgnoreCase("TIME_END")) {
                // columnIndices is keyed by lower-cased result column names (see
                // buildColumnIndices), so columnName must be lower-case here. A name with no entry
                // gives null, and unboxing it throws.
                int i = columnIndices.get(columnName);
                // Read as BIGINT whatever the view type, giving epoch milliseconds as text such as
                // "86400000". That text is parsed back to a long before
                // isoFormatReadableByDateFormat formats it.
                String valueAsDSSString = getDialect().getValueAsDSSString(
                        rs, rsmd.getColumnType(i), i, new SchemaColumn(columnName, Type.BIGINT), true, true,
                        DateTimeZone.getDefault());
                // A NULL time, such as the end of a run still in progress, gives a blank string
                // and leaves the column unset.
                if (StringUtils.isNotBlank(valueAsDSSString)) {
                    row.put(cf.column(columnName), DKUtils.isoFormatReadableByDateFormat(Long.parseLong(valueAsDSSString)));
                }
            } else {
                int i = columnIndices.get(columnName);
                String valueAsDSSString = getDialect().getValueAsDSSString(
                        rs, rsmd.getColumnType(i), i, schemaColumn, true, true,
                        DateTimeZone.getDefault());
                row.put(cf.column(columnName), valueAsDSSString);
            }
        }
        return row;
    }

    /**
     * Builds one output row for the flow-actions view. TIME_START and TIME_END are reformatted as
     * dates, OBJECT_ID has its "__null__" marker replaced, and every other column is copied
     * through the dialect. That includes the is_last flag computed by pushFlowActions.
     */
    @VisibleForTesting
    Row pushOneFlowAction(final ColumnFactory cf, final RowFactory rf,
            ResultSet rs, ResultSetMetaData rsmd, Map<String, Integer> columnIndices) throws SQLException {
        Row row = rf.row();
        for (SchemaColumn schemaColumn : getFlowActionsViewColumnsForInternalStatsDataset()) {
            String columnName = schemaColumn.getName();
            if (columnName.equalsIgnoreCase("TIME_START") || columnName.equalsIgnoreCase("TIME_END")) {
                int i = columnIndices.get(columnName);
                String valueAsDSSString = getDialect().getValueAsDSSString(
                        rs, rsmd.getColumnType(i), i, new SchemaColumn(columnName, Type.BIGINT), true, true,
                        DateTimeZone.getDefault());
                if (StringUtils.isNotBlank(valueAsDSSString)) {
                    row.put(cf.column(columnName), DKUtils.isoFormatReadableByDateFormat(Long.parseLong(valueAsDSSString)));
                }
            } else {
                int i = columnIndices.get(columnName);
                String valueAsDSSString = getDialect().getValueAsDSSString(
                        rs, rsmd.getColumnType(i), i, schemaColumn, true, true,
                        DateTimeZone.getDefault());
                // Only OBJECT_ID gets the sentinel mapping; other string columns are emitted
                // exactly as stored.
                row.put(cf.column(columnName), "OBJECT_ID".equalsIgnoreCase(columnName)
                        ? parseNullableString(valueAsDSSString)
                        : valueAsDSSString);
            }
        }
        return row;
    }

    /**
     * Streams rows of the JOB table through pushOneJob into the processor output, newest start
     * time first and optionally limited to one project. It reports progress as it goes and stops
     * early when an extraction limit is reached.
     */
    public long pushJobs(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf,
                         final @Nullable ExtractionLimit limit, final InputSplitProgressListener listener, String projectKey) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.pushJobs");
             DSSDBConnection ac = acquireConnection()) {
            String query = "SELECT * FROM " + getQuotedFullResolvedTableName("JOB");
            // The WHERE clause and the binding below are gated on the same isNotBlank test, so the
            // number of ? markers always matches what gets bound.
            if (StringUtils.isNotBlank(projectKey)) {
                query += " WHERE " + quote("JOB_PROJECT_KEY") + " = ?";
            }
            // Newest jobs first, so a record limit keeps the most recent ones.
            query += " ORDER BY " + quote("TIME_START") + " DESC";
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                if (StringUtils.isNotBlank(projectKey)) {
                    select.setString(1, projectKey);
                }
                ResultSet rs = select.executeQuery();
                ResultSetMetaData rsmd = rs.getMetaData();
                // Column positions are computed once from the result metadata and shared by every
                // row of this query.
                Map<String, Integer> columnIndices = buildColumnIndices(rs, rsmd);
                long count = 0;
                while (rs.next()) {
                    Row row = pushOneJob(cf, rf, rs, rsmd, columnIndices);
                    out.emitRow(row);
                    count++;
                    // Reports progress every 1000 rows (at 1000, 2000 and so on); a null listener
                    // is allowed.
                    if (listener != null && count % 1000 == 0) {
                        listener.setData(0, 0, count);
                    }
                    // Checked after emitting. With maxRecords 5, rows 1–5 are emitted and the loop
                    // stops when count reaches 5. A negative maxRecords, or no limit, reads to the
                    // end.
                    if (limit != null && limit.maxRecords >= 0 && count >= limit.maxRecords) {
                        break;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Builds "prefix + quoted column AS column" for each name; for example, prefix "s." and
     * TIME_START give s.<quoted TIME_START> AS TIME_START. The alias is not quoted, and
     * buildColumnIndices lower-cases whatever name the driver reports for it.
     */
    private List<String> buildClauses(String prefix, String ...columns) {
        List<String> result = new ArrayList<>();
        for (String column : columns) {
            result.add(prefix + quote(column) + " AS " + column);
        }
        return result;
    }

    /**
     * Streams scenario runs joined with their trigger fires through pushOneScenarioRun, newest
     * first and optionally for one project. The selection covers the stored view columns plus the
     * SCENARIO and TRIGGER JSON used to derive names.
     */
    public long pushScenarioRuns(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf,
                         final @Nullable ExtractionLimit limit, final InputSplitProgressListener listener, String projectKey) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.pushScenarioRuns");
             DSSDBConnection ac = acquireConnection()) {
            List<String> selectClauses = Lists.newArrayList();
            selectClauses.addAll(buildClauses("s.", "SCENARIO_PROJECT_KEY", "SCENARIO_ID", "SCENARIO_RUN_ID", "TIME_START",
                                              "TIME_END", "OUTCOME", "WARNINGS_COUNT", "SCENARIO",
                                              "RUN_AS_USER_IDENTIFIER", "RUN_AS_USER_VIA"));
            // TRIGGER comes from the trigger-fires side of the join and is NULL when no fire row
            // matches the run.
            selectClauses.addAll(buildClauses("t.", "TRIGGER"));
            // The selected columns use the s and t aliases that getFromScenarioWithTriggerFire
            // defines.
            String query = "SELECT " + Joiner.on(", ").join(selectClauses) + " " + getFromScenarioWithTriggerFire();
            if (StringUtils.isNotBlank(projectKey)) {
                // The filter uses the s. alias because both joined tables have a
                // SCENARIO_PROJECT_KEY column.
                query += " WHERE s." + quote("SCENARIO_PROJECT_KEY") + " = ?";
            }
            query += " ORDER BY s." + quote("TIME_START") + " DESC";
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                if (StringUtils.isNotBlank(projectKey)) {
                    select.setString(1, projectKey);
                }
                ResultSet rs = select.executeQuery();
                ResultSetMetaData rsmd = rs.getMetaData();
                Map<String, Integer> columnIndices = buildColumnIndices(rs, rsmd);
                long count = 0;
                while (rs.next()) {
                    Row row = pushOneScenarioRun(cf, rf, rs, rsmd, columnIndices);
                    out.emitRow(row);
                    count++;
                    if (listener != null && count % 1000 == 0) {
                        listener.setData(0, 0, count);
                    }
                    if (limit != null && limit.maxRecords >= 0 && count >= limit.maxRecords) {
                        break;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Streams flow-object action history rows, left-joined to the current action table on object,
     * project, partition and type, through pushOneFlowAction. The project filter and the date
     * ordering are both optional.
     */
    public long pushFlowActions(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf,
                                final @Nullable ExtractionLimit limit, final InputSplitProgressListener listener, String projectKey, boolean orderByDate) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.pushFlowActions");
             DSSDBConnection ac = acquireConnection()) {
            // is_last is true when the history row has the same TIME_START as the current row for
            // that object, partition and type. When no current row matches the left join, the
            // comparison is NULL.
            String query = "SELECT " + getList("h.", objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns,
                   stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns)
                    + ", (l." + quote("TIME_START") + " = h." + quote("TIME_START") + ") as is_last"
                    + " FROM " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION_HISTORY") + " h";
            query += " LEFT OUTER JOIN " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION")
                  + " l ON h." + quote("OBJECT_ID") + " = l." + quote("OBJECT_ID")
                  + " AND h." + quote("PROJECT_KEY") + " = l." + quote("PROJECT_KEY")
                  + " AND h." + quote("PARTITION") + " = l." + quote("PARTITION")
                  + " AND h." + quote("TYPE") + " = l." + quote("TYPE");
            if (StringUtils.isNotBlank(projectKey)) {
                query += " WHERE h." + quote("PROJECT_KEY") + " = ?";
            }
            // Ordering is optional; without it rows arrive in whatever order the database returns
            // them.
            if (orderByDate) {
                query += " ORDER BY h." + quote("TIME_START") + " DESC";
            }
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                if (StringUtils.isNotBlank(projectKey)) {
                    select.setString(1, projectKey);
                }
                ResultSet rs = select.executeQuery();
                ResultSetMetaData rsmd = rs.getMetaData();
                Map<String, Integer> columnIndices = buildColumnIndices(rs, rsmd);
                long count = 0;
                while (rs.next()) {
                    Row row = pushOneFlowAction(cf, rf, rs, rsmd, columnIndices);
                    out.emitRow(row);
                    count++;
                    if (listener != null && count % 1000 == 0) {
                        listener.setData(0, 0, count);
                    }
                    if (limit != null && limit.maxRecords >= 0 && count >= limit.maxRecords) {
                        break;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Maps each lower-cased result column name to its 1-based JDBC position. If two columns share
     * a name, the later position wins.
     */
    private Map<String, Integer> buildColumnIndices(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
        Map<String, Integer> columnIndices = Maps.newHashMap();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            columnIndices.put(rsmd.getColumnName(i).toLowerCase(), i);
        }
        return columnIndices;
    }

    /**
     * Reads every scenario run with no filter or ordering and hands four raw columns to the
     * consumer. A consumer exception ends the scan and propagates.
     */
    void readAllScenarioRunsRaw(RawScenarioRunConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readAllScenarioRunsRaw"); DSSDBConnection ac = acquireConnection(); Statement stmt = ac.createStatement()) {
            ResultSet rs = stmt.executeQuery("select " +
                    quote("SCENARIO_PROJECT_KEY") + ", " +
                    quote("SCENARIO_ID") + ", " +
                    quote("SCENARIO_RUN_ID") + ", " +
                    quote("SCENARIO") + " from " + getQuotedFullResolvedTableName("SCENARIO_RUNS"));

            while (rs.next()) {
                // Values are passed exactly as stored, with no sentinel mapping.
                consumer.handle(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
            }

        }
    }

    /**
     * Reads every step run with no filter or ordering and passes five raw columns per row to the
     * consumer.
     */
    void readAllStepRunsRaw(RawStepRunConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readAllStepRunsRaw"); DSSDBConnection ac = acquireConnection(); Statement stmt = ac.createStatement()) {
            ResultSet rs = stmt.executeQuery("select " +
                    quote("SCENARIO_PROJECT_KEY") + ", " +
                    quote("SCENARIO_ID") + ", " +
                    quote("SCENARIO_RUN_ID") + ", " +
                    quote("STEP_RUN_ID") + ", " +
                    quote("STEP") + " from " + getQuotedFullResolvedTableName("STEP_RUNS"));

            while (rs.next()) {
                consumer.handle(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
            }

        }
    }

    /**
     * Reads the current flow-object actions of one TYPE. The builder's parameterized condition
     * emits a single ? marker, which is bound to type below.
     */
    void readObjectActionsForType(String type, FlowObjectActionConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readObjectActionsForType");
             DSSDBConnection ac = acquireConnection()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("FLOW_OBJECT_ACTION"), "FLOW_OBJECT_ACTION");
            sqb.select("PROJECT_KEY");
            sqb.select("OBJECT_ID");
            sqb.select("PARTITION");
            sqb.select("TYPE");
            sqb.select("TIME_START");
            sqb.select("RESULT");
            sqb.where(EBF.parameterizedColumnOperation("TYPE", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            try (PreparedStatement stmt = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                // The only marker: the TYPE value to match.
                stmt.setString(1, type);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    // Column 5, TIME_START, is read as a long, so a NULL start arrives as 0.
                    consumer.handle(rs.getString(1), parseNullableString(rs.getString(2)), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getString(6));
                }
            }
        }
    }

    /**
     * Same read as readObjectActionsForType but over the history table, so one object can yield
     * many rows of the same type.
     */
    void readObjectActionHistoryForType(String type, FlowObjectActionConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readObjectActionHistoryForType");
             DSSDBConnection ac = acquireConnection()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("FLOW_OBJECT_ACTION_HISTORY"), "FLOW_OBJECT_ACTION_HISTORY");
            sqb.select("PROJECT_KEY");
            sqb.select("OBJECT_ID");
            sqb.select("PARTITION");
            sqb.select("TYPE");
            sqb.select("TIME_START");
            sqb.select("RESULT");
            sqb.where(EBF.parameterizedColumnOperation("TYPE", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            try (PreparedStatement stmt = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                stmt.setString(1, type);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    consumer.handle(rs.getString(1), parseNullableString(rs.getString(2)), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getString(6));
                }
            }
        }
    }

    /**
     * Runs the given SQL once per row the producer supplies. For each row the producer binds the
     * statement's parameters and returns true, or returns false to stop. Rows are sent in batches
     * and committed once at the end.
     */
    void updateJobsDatabaseObjectsRaw(String query, RawJobDatabaseObjectProducer producer) throws Exception {
        int total = 0;
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.updateJobsDatabaseObjectsRaw"); DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement stmt = ac.prepareNonPersistedStatement(query);) {
                int rowsInBatch = 0;
                while (producer.handle(stmt)) {
                    stmt.addBatch();
                    rowsInBatch++;
                    total++;
                    // A batch is sent once it exceeds 100 rows, that is, at 101. Example with 250
                    // rows: batches go out at rows 101 and 202, the remaining 48 are sent after
                    // the loop, and progress is logged at rows 100 and 200.
                    if (rowsInBatch > 100) {
                        stmt.executeBatch();
                        stmt.clearBatch();
                        rowsInBatch = 0;
                    }
                    // Progress logging follows the running total, independent of when batches are
                    // flushed.
                    if (total % 100 == 0) {
                        logger.infoV("Migrated %d items", total);
                    }
                }
                // Sends the partial last batch; without this the final rows would never reach the
                // database.
                if (rowsInBatch > 0) {
                    stmt.executeBatch();
                }
            }
            // A single commit after all batches. If the producer or a batch throws first, this
            // call commits nothing.
            ac.commit();
        }
    }

    public static SchemaColumn[] getJobsViewColumnsForInternalStatsDataset() {
        // pushOneJob's "job_def_" prefix test and the columnIndices lookups only match when these
        // names are lower-case.
        return toLowerCase(jobsViewColumns);
    }

    public static SchemaColumn[] getScenarioRunsViewColumnsForInternalStatsDataset() {
        // pushOneScenarioRun looks each of these names up in columnIndices, whose keys are
        // lower-case.
        return toLowerCase(scenarioRunsViewColumns);
    }

    public static SchemaColumn[] getFlowActionsViewColumnsForInternalStatsDataset() {
        return toLowerCase(flowActionsViewColumns);
    }

    private int selectDataQualityOutcome(SelectQueryBuilder builder) {
        // Adds the ERROR, WARNING, OK and EMPTY counts in that order and returns the first
        // position, matching the block readDataQualityOutcome reads.
        int res = builder.select("ERROR_COUNT").getIndex();
        builder.select("WARNING_COUNT");
        builder.select("OK_COUNT");
        builder.select("EMPTY_COUNT");
        return res;
    }

    private int selectDataQualityWorstOutcome(SelectQueryBuilder builder) {
        int res = builder.select("WORST_ERROR_COUNT").getIndex();
        builder.select("WORST_WARNING_COUNT");
        builder.select("WORST_OK_COUNT");
        builder.select("WORST_EMPTY_COUNT");
        return res;
    }

    /**
     * Reads four consecutive integer columns starting at startingFrom, in error, warning, ok,
     * empty order. NULL counts come back as 0.
     */
    private DataQualityOutcome readDataQualityOutcome(ResultSet rs, int startingFrom) throws SQLException {
        return new DataQualityOutcome(
                rs.getInt(startingFrom),
                rs.getInt(startingFrom + 1),
                rs.getInt(startingFrom + 2),
                rs.getInt(startingFrom + 3));
    }

    private AbstractCheckContext.CheckOutcome parseNullableCheckOutcome(@Nullable String value) {
        // Null stays null. Any other value must be an exact CheckOutcome name, or valueOf throws.
        return value == null ? null : AbstractCheckContext.CheckOutcome.valueOf(value);
    }

    /**
     * Positional callback. readAllScenarioRunsRaw passes, in order, SCENARIO_PROJECT_KEY,
     * SCENARIO_ID, SCENARIO_RUN_ID and the SCENARIO JSON.
     */
    public static interface RawScenarioRunConsumer {
        void handle(String projectKey, String scenarioId, String status, String enhancedStatus) throws Exception;
    }

    /**
     * Each call should bind every parameter of the statement for one row and return true.
     * Returning false ends the batch loop in updateJobsDatabaseObjectsRaw.
     */
    public static interface RawJobDatabaseObjectProducer {
        boolean handle(PreparedStatement select) throws Exception;
    }


    /**
     * Returns one page of check results for an object, newest computation first, then by rule
     * name. Filters are appended as inline literals. An empty filter list means no restriction,
     * and -1 on startTime or endTime means that bound is open.
     */
    public List<UIRuleHistory.RuleHistoryPoint> getChecksWithFilter(String projectKey, String objectId, UIRuleHistory.PageFilters filters) throws Exception {
        List<UIRuleHistory.RuleHistoryPoint> result = new ArrayList<>();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getChecksWithFilter");
             DSSDBConnection ac = acquireConnection()) {
            // Joins each check history row to its session to get compute time, partition and run
            // origin. Project key and object id are inlined as quoted literals.
            String checkQuery = "SELECT s."+quote("TIME_COMPUTE")+", s."+quote("PARTITION")+", " +
                "h."+quote("NAME")+", h."+quote("CHECK_JSON")+", h."+quote("OUTCOME")+", h."+quote("MESSAGE")+", " +
                "s."+quote("RUN_ORIGIN")+" " +
                "FROM "+ getQuotedFullResolvedTableName("CHECKS_HISTORY") + " h " +
                "INNER JOIN "+ getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " s " +
                "ON s."+quote("SESSION_INDEX")+" = h."+quote("SESSION_INDEX")+" " +
                "WHERE  s."+quote("PROJECT_KEY")+" = "+quoteString(projectKey)+" " +
                "AND  s."+quote("OBJECT_ID")+" = "+quoteString(objectId);

            // Each non-empty filter list becomes an IN list of quoteString literals. Empty lists
            // are skipped, which also avoids writing an empty IN ().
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
            // Both time bounds are inclusive and compare against the session's TIME_COMPUTE in
            // epoch milliseconds.
            if (filters.startTime != -1) {
                checkQuery += " AND  s."+quote("TIME_COMPUTE")+" >= "+filters.startTime;
            }
            if (filters.endTime != -1) {
                checkQuery += " AND  s."+quote("TIME_COMPUTE")+" <= "+filters.endTime;
            }

            // Ordering comes before paging, so pages are consecutive slices of one newest-first
            // list, with ties broken by rule name.
            checkQuery += " ORDER BY s."+quote("TIME_COMPUTE")+" DESC, h."+quote("NAME");

            // Pages are zero-based: page 2 with pageSize 50 gives OFFSET 100 and LIMIT 50. Page 0
            // adds no OFFSET, and a pageSize of 0 or less adds no LIMIT.
            if (filters.page > 0){
                checkQuery += " OFFSET " + (filters.page*filters.pageSize);
            }
            if (filters.pageSize > 0) {
                checkQuery += " LIMIT " + filters.pageSize;
            }

            // No markers to bind: every filter is already written into the text.
            try (PreparedStatement select = ac.prepareNonPersistedStatement(checkQuery)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    UIRuleHistory.RuleHistoryPoint point = new UIRuleHistory.RuleHistoryPoint();
                    String checkData = rs.getString(4);
                    // The display name is derived from CHECK_JSON, while id is the stored NAME
                    // column.
                    point.displayName = getCheckDisplayName(checkData);
                    point.id = rs.getString(3);
                    point.computationTime = rs.getLong(1);
                    point.message = rs.getString(6);
                    // Outcomes are stored as CheckOutcome names; any other text makes valueOf
                    // throw and aborts the whole call.
                    point.outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(5));
                    // RUN_ORIGIN may hold "__null__", which is mapped to an empty string before
                    // parsing.
                    point.runOrigin = DataQualityRunOrigin.parse(parseNullableString(rs.getString(7)));
                    point.partition = rs.getString(2);
                    result.add(point);
                }
            }
        }

        return result;
    }

    /**
     * Counts the rows getChecksWithFilter would return across all pages. Its filter clauses,
     * without ordering or paging, must stay identical to that method's for the page count to be
     * right.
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
                // A COUNT query always returns one row, so its value is returned.
                return returnFirstResultAsLong(select);
            }
        }
    }

    /**
     * True when the object has at least one check session, optionally restricted to the given
     * partitions; a null list means any partition.
     */
    public boolean hasDataInChecksHistory(String projectKey, String objectId, @Nullable List<String> partitionList) throws Exception {
        // An empty partition list cannot match anything, so the answer is false without opening a
        // connection.
        if (partitionList != null && partitionList.isEmpty()) {
            return false;
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.hasDataInChecksHistory");
             DSSDBConnection ac = acquireConnection()) {
            // Existence probe on the sessions table alone; no join with check history is needed.
            String query = "SELECT 1 "+
                "FROM " +  getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " "+
                "WHERE "+quote("PROJECT_KEY")+" = "+quoteString(projectKey) + " "+
                "AND "+quote("OBJECT_ID")+" = "+quoteString(objectId);
            // Each partition id is inlined as a quoted literal.
            if (partitionList != null) {
                String partitions = partitionList.stream().map(this::quoteString).collect(Collectors.joining(","));
                query += " AND "+quote("PARTITION")+" IN ("+partitions+")";
            }

            // Only existence matters, so one row is enough.
            query += " LIMIT 1";

            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                ResultSet rs = select.executeQuery();
                return rs.next();
            }
        }
    }

    public @Nullable DataQualityLastObjectPoint getLastDataQualityObjectStatus(String projectKey, String objectId) throws SQLException {
        AnyLoc loc = new AnyLoc(projectKey, objectId);
        // The method builds its AnyLoc from the same two values and looks it up in the map keyed
        // by a new AnyLoc. The lookup therefore succeeds only if AnyLoc equality goes by project
        // key and id.
        return getLastDataQualityObjectStatusesForList(Collections.singletonList(loc)).getOrDefault(loc, null);
    }

    /**
     * Latest object status for each location, running one shared prepared statement once per
     * location. Locations without a row are absent; an empty input returns without a connection.
     */
    public Map<AnyLoc, DataQualityLastObjectPoint> getLastDataQualityObjectStatusesForList(Collection<AnyLoc> objects) throws SQLException {
        logger.debug("Getting DQ object statuses for " + objects.size() + " objects");
        Map<AnyLoc, DataQualityLastObjectPoint> res = new HashMap<>();

        // Returns before acquiring a connection.
        if (objects.isEmpty()) {
            return res;
        }

        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_OBJECT_LAST"), "object_last");
        // Positions: 1 UPDATE_TIME, 2–5 last counts, 6–9 worst counts, 10 DATASET_DISPLAY_NAME, 11
        // WORST_MONITORED_OUTCOME, 12 DELETED, 13 LAST_RULE_COMPUTE_TIME.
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
        // Both markers are rebound for each location in the loop.
        builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(EBF.expr("?")))
                .where(EBF.col("OBJECT_ID").nullUnsafeEq(EBF.expr("?")));

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastDataQualityObjectStatusesForList");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
            // Only the first row per location is read.
            for (AnyLoc obj : objects) {
                select.setString(1, obj.getProjectKey());
                select.setString(2, obj.getId());
                ResultSet rs = select.executeQuery();

                if (rs.next()){
                    // The key is a fresh AnyLoc from the input's project key and id. A NULL worst
                    // monitored outcome stays null, and a NULL DELETED reads as false.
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

    /**
     * Latest status of every object of a project from the object "last" table, keyed by object id.
     */
    public Map<String, DataQualityLastObjectPoint> getLastDataQualityObjectStatusesForProject(String projectKey) throws SQLException {
        logger.debug("Getting DQ object statuses for project " + projectKey);

        SelectQueryBuilder builder = new SelectQueryBuilder();
        builder.from(resolveTable("DATA_QUALITY_OBJECT_LAST"), "object_last");
        // Same columns as the list variant with OBJECT_ID prepended, so each index read below is
        // one higher.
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
        // Project key is the only condition, so every object of the project comes back.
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
        // Single-partition convenience wrapper; returns null when the partition has no row.
        return getLastDataQualityPartitionStatusesForList(projectKey, objectId, Collections.singletonList(partitionId)).getOrDefault(partitionId, null);
    }

    /**
     * Latest status of each listed partition of one object. The statement is prepared once and
     * PARTITION is rebound per id; ids without a row are absent.
     */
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
        // Project and object are fixed for the whole statement; only PARTITION is a marker.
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

    /**
     * Daily partition status points with DAY between the two times; BETWEEN includes both ends.
     * All values are inlined through the placeholder map, and rows come back in database order,
     * not sorted by day.
     */
    public List<DataQualityPartitionPoint> getDataQualityPartitionTimeline(String projectKey, String objectId, String partitionId, long startComputeTime, long endComputeTime) throws SQLException {
        logger.debug("Getting DQ partition status timeline for " + String.join("/", projectKey, objectId, partitionId) + " between " + startComputeTime + " and " + endComputeTime);
        List<DataQualityPartitionPoint> points = new ArrayList<>();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getDataQualityPartitionTimeline");
             DSSDBConnection ac = acquireConnection()) {
            // The RULESET_TABLE placeholder resolves to the partition history table, and the
            // column order here sets the indices read below.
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
            // Numeric bounds go into the SQL as plain unquoted text.
            placeholders.put("START_COMPUTE_TIME", String.valueOf(startComputeTime));
            placeholders.put("END_COMPUTE_TIME", String.valueOf(endComputeTime));
            StringSubstitutor substitutor = new StringSubstitutor(placeholders, "${", "}");
            query = substitutor.replace(query);
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    // The first column is DAY, which becomes the point's timestamp.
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

    /**
     * Full history of one metric for one partition, oldest first. The consumer's filter clause and
     * setParameters must agree on the four ? positions.
     */
    public List<MetricDataPoint> getMetrics(final AnyLoc loc, final String partitionId, String metricId) throws Exception {
        logger.debug("Getting data of metric " + metricId + " for " + loc.getFullName());

        List<MetricDataPoint> data = Lists.newArrayList();

        // Collects every point and never stops the scan early.
        MetricDataPointConsumer consumer = new MetricDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                // A blank object id is bound as "__null__" and a blank partition as "NP", the
                // stored forms for project-level and unpartitioned data.
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
                select.setString(4, metricId);
            }

            @Override
            public boolean handle(MetricDataPoint point) {
                data.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                // The last condition drops rows whose METRIC_ID is the "__null__" marker.
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND s." + quote("PARTITION") + " = ? AND h." + quote("METRIC_ID") + " = ? " +
                        "AND h." + quote("METRIC_ID") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }
        };
        // Runs the history join using this consumer's clause, ordering and bindings.
        readMetrics(consumer);

        return data;
    }

    /**
     * Walks one metric's history for a partition, newest first, passing each point to handleMethod
     * until it returns false.
     */
    public void browseRecentMetricData(final AnyLoc loc, final String partitionId, String metricId, Predicate<MetricDataPoint> handleMethod) throws Exception {

        logger.debug("Getting recent data for metric " + metricId + " for " + loc.getFullName() + " (" + partitionId + ")");


        MetricDataPointConsumer consumer = new MetricDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
                select.setString(4, metricId);
            }

            @Override
            public boolean handle(MetricDataPoint point) {
                // The predicate's result decides whether readMetrics continues to the next row.
                return handleMethod.test(point);
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND s." + quote("PARTITION") + " = ? AND h." + quote("METRIC_ID") + " = ? " +
                        "AND h." + quote("METRIC_ID") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }

            @Override
            public boolean orderDesc() {
                // Makes readMetrics append DESC, so the newest point comes first and the predicate
                // can stop early.
                return true;
            }
        };
        readMetrics(consumer);
    }

    /**
     * History of one metric across every partition of the object, oldest first. It has only three
     * markers because there is no PARTITION condition.
     */
    public List<MetricDataPoint> getMetrics(final AnyLoc loc, String metricId) throws Exception {
        logger.debug("Getting data of metric " + metricId + " for " + loc.getFullName() + " (any partition)");

        List<MetricDataPoint> data = Lists.newArrayList();

        MetricDataPointConsumer consumer = new MetricDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                select.setString(3, metricId);
            }

            @Override
            public boolean handle(MetricDataPoint point) {
                data.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND h." + quote("METRIC_ID") + " = ? " +
                        "AND h." + quote("METRIC_ID") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }
        };
        readMetrics(consumer);

        return data;
    }

    public String getColumn(boolean last, String columnName) {
        // Chooses alias s for the "last" table and the sessions side of joins, or alias h for the
        // history table.
        return (last ? "s." : "h.") + quote(columnName);
    }

    /**
     * Drives readMetrics and readLastMetrics. The reader asks for the WHERE clause (true for the
     * "last" table, false for the history join) and whether and in which direction to order by
     * TIME_COMPUTE. It then calls setParameters to bind the clause's markers, and calls handle per
     * point until handle returns false.
     */
    public interface MetricDataPointConsumer {

        public boolean caresAboutOrder();

        public default boolean orderDesc() {
            return false;
        }

        public String getFilterClause(boolean last);
        public void setParameters(PreparedStatement select) throws SQLException;
        public boolean handle(MetricDataPoint point) throws Exception;
    }

    /**
     * Appends the WHERE clause for a retrieval scope and binds it. The incoming SQL must not
     * already contain a WHERE, and the caller closes the returned statement.
     */
    private PreparedStatement prepareStatementForRetrievalScope(DSSDBConnection conn, String sql, RetrievalScope scope, AnyLoc loc) throws SQLException {
        switch (scope) {
            case SINGLE_OBJECT:
                // SINGLE_OBJECT filters on project and object; a blank object id is bound as
                // "__null__".
                PreparedStatement ps = conn.prepareNonPersistedStatement(sql + " where " + quote("PROJECT_KEY") + " = ? and " + quote("OBJECT_ID") + " = ?");
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getId(), "__null__");
                return ps;
            case PROJECT:
                // PROJECT matches only rows whose OBJECT_ID is the literal "__null__", i.e. rows
                // recorded against the project itself, so only one marker is bound.
                ps = conn.prepareNonPersistedStatement(sql + " where " + quote("PROJECT_KEY") + " = ? and " + quote("OBJECT_ID") + " = " + quoteString("__null__"));
                ps.setString(1, loc.getProjectKey());
                return ps;
            case PROJECT_WHOLE:
                // PROJECT_WHOLE covers every row of the project, object-level or not.
                ps = conn.prepareNonPersistedStatement(sql + " where " + quote("PROJECT_KEY") + " = ?");
                ps.setString(1, loc.getProjectKey());
                return ps;
            case INSTANCE:
                // INSTANCE adds no condition and never reads loc, so loc may be null only here.
                return conn.prepareNonPersistedStatement(sql);
            default:
                // Reached only if a RetrievalScope value exists with no case above.
                throw new Error("unreachable");
        }
    }

    /**
     * Returns column 1 of the first row, or 0 when there is no row. COUNT queries always produce
     * one row.
     */
    private long returnFirstResultAsLong(PreparedStatement ps) throws SQLException {
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs.getLong(1);
        } else {
            return 0;
        }
    }

    /**
     * Counts metric history rows joined to their sessions, filtered by
     * prepareStatementForRetrievalScope. loc may be null only for INSTANCE, since the other scopes
     * read its project key.
     */
    public long getMetricHistoryCount(RetrievalScope scope, AnyLoc loc) throws SQLException {
        logger.debugV("Counting computed metrics for scope=%s loc=%s", scope, loc == null ? null : loc.getFullName());

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMetricHistoryCount");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = prepareStatementForRetrievalScope(ac,
                     "SELECT COUNT(1) FROM " + getQuotedFullResolvedTableName("METRICS_HISTORY") + " h INNER JOIN " + getQuotedFullResolvedTableName("METRICS_SESSIONS") + " s ON s."
                             + quote("SESSION_INDEX") + " = h." + quote("SESSION_INDEX"), scope, loc)) {

            return returnFirstResultAsLong(select);
        }
    }

    /**
     * True when the object has at least one last metric matching the probe filter. Each included
     * type adds METRIC_ID like ?, each excluded one adds not like ?, and all are ANDed. Example:
     * included ["x"] and excluded ["y"] bind marker 3 to "x:%" and marker 4 to "y:%".
     */
    public boolean hasMetricHistory(@NonNull final AnyLoc loc, @NonNull final ProbeTypeFilter probeTypeFilter) throws SQLException {
        logger.debugV("Checking presence of metrics history for loc=%s ", loc.getFullName());

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMetricSizeHistoryCount");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement("SELECT 1 FROM " + getQuotedFullResolvedTableName("METRICS_LAST") +
                     "WHERE " + quote("PROJECT_KEY") + " = ? and " + quote("OBJECT_ID") + " = ?"
                     + probeTypeFilter
                     .includedProbeTypes
                     .stream()
                     .map(probeType -> " AND " + quote("METRIC_ID") + " like ?")
                     .collect(Collectors.joining(""))
                     + probeTypeFilter
                     .excludedProbeTypes
                     .stream()
                     .map(probeType -> " AND " + quote("METRIC_ID") + " not like ?")
                     .collect(Collectors.joining("")))) {

            select.setString(1, loc.getProjectKey());
            setNotNullStringParameter(select, 2, loc.getId(), "__null__");
            // This concatenation order must match the order in which the like clauses were
            // appended above: included first, then excluded.
            List<String> probeTypeList = Stream.concat(probeTypeFilter.includedProbeTypes.stream(), probeTypeFilter.excludedProbeTypes.stream()).collect(Collectors.toList());
            for (int i = 0; i < probeTypeList.size(); i++) {
                String probeType = probeTypeList.get(i);
                // Markers start at 3, after project key and object id.
                select.setString((3 + i), probeType + ":%");
            }

            // True as soon as any row exists.
            return select.executeQuery().next();
        }
    }

    /**
     * Probe types to require or reject as METRIC_ID prefixes in hasMetricHistory. Both lists start
     * empty; each setter stores the given list itself and returns this for chaining.
     */
    public static class ProbeTypeFilter {

        List<String> includedProbeTypes = new ArrayList<>();
        List<String> excludedProbeTypes = new ArrayList<>();

        public ProbeTypeFilter withIncludedProbeTypes(List<String> includedProbeTypes) {
            this.includedProbeTypes = includedProbeTypes;
            return this;
        }

        public ProbeTypeFilter withExcludedProbeTypes(List<String> excludedProbeTypes) {
            this.excludedProbeTypes = excludedProbeTypes;
            return this;
        }
    }

    /**
     * Counts rows of the metrics "last" table for the scope; loc may be null only for INSTANCE.
     */
    public long getMetricLastCount(RetrievalScope scope, AnyLoc loc) throws SQLException {
        logger.debug("Counting computed metrics for " + (loc == null ? null : loc.getFullName()));

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMetricLastCount");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = prepareStatementForRetrievalScope(ac,
                     "SELECT COUNT(1) FROM " + getQuotedFullResolvedTableName("METRICS_LAST"), scope, loc)) {

            return returnFirstResultAsLong(select);
        }
    }

    // ========================================= CHECK DATA STUFF =============================================================

    public long getCheckHistoryCount(RetrievalScope scope, AnyLoc loc) throws SQLException {
        // Counts check history rows joined to their sessions for the scope, the same way
        // getMetricHistoryCount does for metrics.
        logger.debug("Counting computed checks for " + (loc == null ? null : loc.getFullName()));

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getCheckHistoryCount");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = prepareStatementForRetrievalScope(ac,
                     "SELECT COUNT(1) FROM " + getQuotedFullResolvedTableName("CHECKS_HISTORY") + " h INNER JOIN " + getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " s ON s."
                             + quote("SESSION_INDEX") + " = h." + quote("SESSION_INDEX"), scope, loc)) {

            return returnFirstResultAsLong(select);
        }
    }


    /**
     * Counts rows of the checks "last" table for the scope.
     */
    public long getCheckLastCount(RetrievalScope scope, AnyLoc loc) throws SQLException {
        logger.debug("Counting computed checks for " + (loc == null ? null : loc.getFullName()));

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getCheckLastCount");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = prepareStatementForRetrievalScope(ac,
                     "SELECT COUNT(1) FROM " + getQuotedFullResolvedTableName("CHECKS_LAST"), scope, loc)) {

            return returnFirstResultAsLong(select);
        }
    }

    /**
     * Calls the consumer for every MetricDataPoint matched
     * @param consumer
     * @throws Exception
     */
    public void readMetrics(MetricDataPointConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readMetrics");
                DSSDBConnection ac = acquireConnection()) {
            // Positions read below: 1 TIME_COMPUTE, 2 PARTITION, 3 METRIC_ID, 4 VALUE_TYPE, 5
            // VALUE, 6 HASH, 7 PROJECT_KEY, 8 OBJECT_ID. Session columns come from s and metric
            // columns from h.
            String query = "SELECT s." + quote("TIME_COMPUTE") + ", s." +
                    quote("PARTITION") + ", h." + quote("METRIC_ID") + ", h." + quote("VALUE_TYPE") + ", h."
                    + quote("VALUE") + ", s." + quote("HASH") + ", s." + quote("PROJECT_KEY") + ", s." + quote("OBJECT_ID") + " ";

            query += "FROM " + getQuotedFullResolvedTableName("METRICS_HISTORY") + " h INNER JOIN "
                    + getQuotedFullResolvedTableName("METRICS_SESSIONS") + " s ON s." + quote("SESSION_INDEX") + " = h."
                    + quote("SESSION_INDEX");

            // Passes false, telling the consumer that both the h and s aliases are in scope.
            String clause = consumer.getFilterClause(false);
            // A blank clause adds no WHERE at all.
            query += StringUtils.isBlank(clause) ? "" : (" WHERE " + clause);
            if (consumer.caresAboutOrder()) {
                query += " ORDER BY s." + quote("TIME_COMPUTE");
                if (consumer.orderDesc()) {
                    query += " DESC";
                }
            }
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                // The consumer binds its markers here, after the final SQL has been prepared.
                consumer.setParameters(select);
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    long time = rs.getLong(1);
                    String partition = rs.getString(2);
                    String metricId = parseNullableString(rs.getString(3));
                    // VALUE_TYPE must be a Type name, or valueOf throws and ends the scan.
                    Type valueType = Type.valueOf(rs.getString(4));
                    String value = rs.getString(5);
                    String hash = rs.getString(6);

                    // Rows whose metric id is NULL, empty, or the "__null__" marker (already
                    // mapped to "") are skipped before deserialization.
                    if (StringUtils.isBlank(metricId)) {
                        continue;
                    }

                    // The metric definition is rebuilt from its id, then given that id back along
                    // with the stored value type.
                    Metric metric = Metric.deserializeMetric(metricId);
                    // handle returning false breaks out of the loop; the remaining rows are not
                    // read.
                    if (!consumer.handle(new MetricDataPoint(metric.withId(metricId).withDataType(valueType),
                            rs.getString(7), parseNullableString(rs.getString(8)), time, value, valueType, partition, hash))) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same mapping as readMetrics, but over the metrics "last" table, which has only the s alias.
     * The consumer receives true so its clause can use s. columns alone.
     */
    public void readLastMetrics(MetricDataPointConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readLastMetrics");
                DSSDBConnection ac = acquireConnection()) {
            // Same positions as in readMetrics, all taken from the single table s.
            String query = "SELECT s." + quote("TIME_COMPUTE") + ", s." +
                    quote("PARTITION") + ", s." + quote("METRIC_ID") + ", s." + quote("VALUE_TYPE") + ", s."
                    + quote("VALUE") + ", s." + quote("HASH") + ", s." + quote("PROJECT_KEY") + ", s." + quote("OBJECT_ID") + " ";
            String clause = consumer.getFilterClause(true);
            query += "FROM " + getQuotedFullResolvedTableName("METRICS_LAST") + " s " +
                    (StringUtils.isBlank(clause) ? "" : (" WHERE " + clause));
            if (consumer.caresAboutOrder()) {
                query += " ORDER BY s." + quote("TIME_COMPUTE");
                if (consumer.orderDesc()) {
                    query += " DESC";
                }
            }

            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                consumer.setParameters(select);
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    long time = rs.getLong(1);
                    String partition = rs.getString(2);
                    String metricId = parseNullableString(rs.getString(3));
                    Type valueType = Type.valueOf(rs.getString(4));
                    String value = rs.getString(5);
                    String hash = rs.getString(6);

                    if (StringUtils.isBlank(metricId)) {
                        continue;
                    }

                    Metric metric = Metric.deserializeMetric(metricId);
                    if (!consumer.handle(new MetricDataPoint(metric.withId(metricId).withDataType(valueType),
                            rs.getString(7), parseNullableString(rs.getString(8)), time, value, valueType, partition, hash))) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Convenience wrapper that splits the location into project key and id.
     */
    public List<String> getMetricIdsList(AnyLoc loc) throws SQLException {
        return getMetricIdsList(loc.getProjectKey(), loc.getId());
    }

    /**
     * Distinct metric ids among an object's last metrics. GROUP BY gives one row per id, and the
     * count is never read.
     */
    public List<String> getMetricIdsList(String projectKey, String objectId) throws SQLException {
        logger.debug("Getting known metrics ids for " + projectKey + "." + objectId);

        List<String> computed = Lists.newArrayList();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMetricIdsList");
                DSSDBConnection ac = acquireConnection();
                PreparedStatement select = ac.prepareNonPersistedStatement("select " + quote("METRIC_ID") + ", count(*) from " + getQuotedFullResolvedTableName("METRICS_LAST") +
                        " where " + quote("PROJECT_KEY") + " = ? and " + quote("OBJECT_ID") + " = ?"
                        + " group by " + quote("METRIC_ID"))) {
            select.setString(1, projectKey);
            setNotNullStringParameter(select, 2, objectId, "__null__");
            ResultSet rs = select.executeQuery();

            while (rs.next()) {
                // A "__null__" id comes back as "".
                String metricId = parseNullableString(rs.getString(1));
                computed.add(metricId);
            }
        }

        return computed;
    }

    public Map<String, String> getCheckIdsAndDisplayNames(AnyLoc loc) throws SQLException {
        return getCheckIdsAndDisplayNames(loc.getProjectKey(), loc.getId());
    }

    /**
     * Maps the check names of an object's last checks to display names. MIN(CHECK_JSON) picks one
     * stored JSON per name, so each name yields exactly one row.
     */
    public Map<String, String> getCheckIdsAndDisplayNames(String projectKey, String objectId) throws SQLException {
        logger.debug("Getting known check ids/display names for " + projectKey + "." + objectId);
        Map<String, String> computed = Maps.newHashMap();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getCheckIdsList");
                DSSDBConnection ac = acquireConnection();
                PreparedStatement select = ac.prepareNonPersistedStatement("select " + quote("NAME") + ", MIN(" + quote("CHECK_JSON") + ") from " + getQuotedFullResolvedTableName("CHECKS_LAST") +
                    " where " + quote("PROJECT_KEY") + " = ? and " + quote("OBJECT_ID") + " = ?" +
                    " group by " + quote("NAME"))) {
            select.setString(1, projectKey);
            setNotNullStringParameter(select, 2, objectId, "__null__");
            ResultSet rs = select.executeQuery();

            while (rs.next()) {
                String name = parseNullableString(rs.getString(1));
                String checkData = rs.getString(2);
                // A NULL or blank JSON gives an empty display name.
                computed.put(name, getCheckDisplayName(checkData));
            }
        }

        return computed;
    }

    /**
     * Partitions of an object in the checks "last" table that have at least one of the given check
     * names. All values are inlined as quoted literals.
     */
    public Set<String> getDistinctPartitionWhereChecksComputed(String projectKey, String objectId, Set<String> checkIds)
            throws SQLException {
        // An empty id set cannot match and would produce an empty IN (), so an empty set is
        // returned at once.
        if (checkIds.isEmpty()) {
            return Collections.emptySet();
        }
        // Each id is quoted and the results are joined with commas; for example, two ids give two
        // comma-separated quoted literals.
        String checkIdListString = checkIds.stream()
                .map(this::quoteString)
                .collect(Collectors.joining(","));

        logger.debug(
                "Getting distinct partitions for " + projectKey + "." + objectId + " where the following rules have already been computed :" + checkIdListString);
        Set<String> partitions = new HashSet<String>();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getDistinctPartitionWhereChecksComputed");
                DSSDBConnection ac = acquireConnection()) {
            String query = "select distinct " + quote("PARTITION")
                    + " from " + getQuotedFullResolvedTableName("CHECKS_LAST")
                    + " where " + quote("PROJECT_KEY") + " = " + quoteString(projectKey)
                    + " and " + quote("OBJECT_ID") + " = " + quoteString(objectId)
                    + " and " + quote("NAME") + " in (" + checkIdListString + ")";
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    String partition = rs.getString(1);
                    partitions.add(partition);
                }
            }

        }

        return partitions;
    }

    /**
     * Last check results of one partition, keyed by the id inside each parsed check, optionally
     * narrowed to a single rule name. That rule name becomes the fourth marker.
     */
    public Map<String, CheckDataPoint> getLastChecksResultForPartition(final String projectKey, final String objectId, final String partition, @Nullable final String ruleId) throws Exception {
        logger.debug("Getting last checks results for project " + projectKey + "  on dataset " + objectId + " for partition " + partition);

        final Map<String, CheckDataPoint> computed = new HashMap<>();

        readLastChecks(new CheckDataPointConsumer() {
            @Override
            public boolean caresAboutOrder() {
                return false;
            }

            @Override
            public String getFilterClause(boolean last) {
                String filterClause = "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND s." + quote("PARTITION") + " = ?";
                // The clause and setParameters both test ruleId, keeping the marker count in step.
                if (ruleId != null) {
                    filterClause += " AND s." + quote("NAME") + " = ?";
                }
                return filterClause;
            }

            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, projectKey);
                setNotNullStringParameter(select, 2, objectId, "__null__");
                setNotNullStringParameter(select, 3, partition, "NP");
                if (ruleId != null) {
                    select.setString(4, ruleId);
                }
            }

            @Override
            public boolean handle(CheckDataPoint point) throws Exception {
                // Keyed by the id inside the parsed CHECK_JSON, not by the stored NAME column.
                computed.put(point.check.getId(), point);
                return true;
            }
        });

        return computed;
    }

    /**
     * Last value of every metric of one partition, unordered, skipping the "__null__" metric id.
     */
    public List<MetricDataPoint> getLastMetrics(final AnyLoc loc, final String partitionId) throws Exception {
        logger.debug("Getting last computed metrics for " + loc.getFullName() + " (" + partitionId + ")");
        List<MetricDataPoint> computed = Lists.newArrayList();
        readLastMetrics(new MetricDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
            }

            @Override
            public boolean handle(MetricDataPoint point) throws Exception {
                computed.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND s." + quote("PARTITION") + " = ? " +
                        "AND s." + quote("METRIC_ID") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });

        return computed;
    }

    /**
     * Last value of every metric of the object across all partitions, unordered.
     */
    public List<MetricDataPoint> getLastMetrics(final AnyLoc loc) throws Exception {
        logger.debug("Getting last computed metrics for " + loc.getFullName());
        List<MetricDataPoint> computed = Lists.newArrayList();
        readLastMetrics(new MetricDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
            }

            @Override
            public boolean handle(MetricDataPoint point) throws Exception {
                computed.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND s." + quote("METRIC_ID") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });

        return computed;
    }

    /**
     * Time span of the given projects' scenario runs that overlap [fromDate, toDate]. It returns
     * the earliest start, the greater of max start and max end, and the number of runs with no
     * end. A run overlaps when it starts at or before toDate and either ends at or after fromDate
     * or has not ended. Example with from 100 and to 200: runs 150–250 and 180–(none) count, while
     * 50–90 does not.
     */
    public ScenarioRunsBoundaries getScenarioRunsBoundaries(long fromDate, long toDate, String... projectKeys) throws SQLException {
        logger.info("List scenario run boundaries: " + Joiner.on(", ").join(projectKeys));
        // At least one project key is required, otherwise the IN list would be empty.
        if (projectKeys.length == 0) {
            throw ErrorContext.iae("Missing mandatory project keys");
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getScenarioRunsBoundaries");
             DSSDBConnection ac = acquireConnection()) {
            String useIndexClause;
            // The index hint clause is added only for the H2 dialect; other dialects get none.
            if (StringUtils.equals("H2", getDialect().getId())) {
                useIndexClause = " USE INDEX(" + this.getQuotedIndexName("scenario_runs_prj_id_begin_end_idx") + ") ";
            } else {
                useIndexClause = "";
            }
            // COUNT(*) minus COUNT(TIME_END) counts the rows whose TIME_END is NULL, i.e. runs not
            // finished.
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    "SELECT MIN(S." + quote("TIME_START") + "),\n" +
                            "   GREATEST(MAX(S." + quote("TIME_START") + "), MAX(S." + quote("TIME_END") + ")),\n" +
                            "   (COUNT(*) - COUNT(S." + quote("TIME_END") + "))\nFROM (\n" +
                            "SELECT s." + quote("SCENARIO_PROJECT_KEY") + ", s." + quote("SCENARIO_ID") + ", s."
                            + quote("TIME_START") + ", s." + quote("TIME_END") +
                            " FROM " + getQuotedFullResolvedTableName("SCENARIO_RUNS") + " s " + useIndexClause +
                            "\nWHERE " + com.daltetra.dip.pivot.backend.sql.utils.QueryUtils.inValues(getDialect(), "s." + quote("SCENARIO_PROJECT_KEY"), Arrays.asList(projectKeys), null, Type.STRING)
                            + " AND s." + quote("TIME_START") + " <= ? AND ( s." + quote("TIME_END") + " >= ? OR s." + quote("TIME_END") + " IS NULL)\n) S")
            ) {
                // The markers appear as TIME_START <= ? then TIME_END >= ?, so toDate binds first
                // and fromDate second.
                ps.setLong(1, toDate);
                ps.setLong(2, fromDate);
                // Wall-clock time around execute, logged only at trace level.
                long before = DateTime.now().getMillis();
                ps.execute();
                long after = DateTime.now().getMillis();
                logger.trace(() -> "Multiple projects scenario boundaries computation query executed in " + (after - before) + "ms");

                // execute was used, so the result set is fetched from the statement.
                ResultSet rs = ps.getResultSet();
                if (rs.next()) {
                    long t1 = rs.getLong(1);
                    // MIN over no rows is NULL. That case, or a start of 0, returns boundaries
                    // with every field 0.
                    if (rs.wasNull() || t1 == 0) {
                        return new ScenarioRunsBoundaries();
                    } else {
                        ScenarioRunsBoundaries ret = new ScenarioRunsBoundaries();
                        ret.minStart = t1;
                        long t2 = rs.getLong(2);
                        // A NULL or 0 maximum leaves maxEnd at 0.
                        ret.maxEnd = rs.wasNull() || t2 == 0 ? 0 : t2;
                        ret.notFinished = rs.getInt(3);
                        return ret;
                    }
                } else {
                    return new ScenarioRunsBoundaries();
                }
            }
        }
    }

    /**
     * Same boundaries for one scenario over all of its runs, with no time window.
     */
    public ScenarioRunsBoundaries getScenarioRunsBoundaries(String projectKey, String scenarioId) throws SQLException {
        logger.info("List scenario run boundaries: " + projectKey + "." + scenarioId);
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getScenarioRunsBoundaries");
             DSSDBConnection ac = acquireConnection()) {
            String useIndexClause;
            if (StringUtils.equals("H2", getDialect().getId())) {
                useIndexClause = " USE INDEX(" + this.getQuotedIndexName("scenario_runs_prj_id_begin_end_idx") + ") ";
            } else {
                useIndexClause = "";
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    "SELECT MIN(S." + quote("TIME_START") + "),\n" +
                            "       GREATEST(MAX(S." + quote("TIME_START") + "), MAX(S." + quote("TIME_END") + ")),\n"
                            +
                            "       (COUNT(*) - COUNT(S." + quote("TIME_END") + "))\n" +
                            "FROM (SELECT s." + quote("SCENARIO_PROJECT_KEY") + ", s." + quote("TIME_START") +
                            ", s." + quote("TIME_END") + " FROM " + getQuotedFullResolvedTableName("SCENARIO_RUNS") + " s " + useIndexClause + " WHERE s."
                            + quote("SCENARIO_PROJECT_KEY") + " = ?" + " AND s." + quote("SCENARIO_ID") + " = ? ) S")) {
                // The two markers are the project key and the scenario id.
                ps.setString(1, projectKey);
                ps.setString(2, scenarioId);
                long before = DateTime.now().getMillis();
                ps.execute();
                long after = DateTime.now().getMillis();
                logger.trace(() -> "Single scenario boundaries computation query executed in " + (after - before) + "ms");

                ResultSet rs = ps.getResultSet();
                if (rs.next()) {
                    long t1 = rs.getLong(1);
                    if (rs.wasNull() || t1 == 0) {
                        return new ScenarioRunsBoundaries();
                    } else {
                        ScenarioRunsBoundaries ret = new ScenarioRunsBoundaries();
                        ret.minStart = t1;
                        long t2 = rs.getLong(2);
                        ret.maxEnd = rs.wasNull() || t2 == 0 ? 0 : t2;
                        ret.notFinished = rs.getInt(3);
                        return ret;
                    }
                } else {
                    return new ScenarioRunsBoundaries();
                }
            }
        }
    }

    /**
     * Run count per scenario, keyed "projectKey.scenarioId". Each requested pair becomes a
     * parenthesised condition, joined with OR; an empty map adds no WHERE and counts every
     * scenario.
     */
    public Map<String, Integer> getRunCounts(Map<String, Set<String>> checkIds) throws SQLException {
        String whereClause = "";
        for (Map.Entry<String, Set<String>> e : checkIds.entrySet()) {
            for (String s : e.getValue()) {
                // Project key and scenario id are inlined as quoted literals.
                whereClause += "(" + quote("SCENARIO_PROJECT_KEY") + "=" + quoteString(e.getKey()) + " and " + quote("SCENARIO_ID")
                        + " = " + quoteString(s) + ") OR ";
            }
        }
        if (!StringUtils.isBlank(whereClause)) {
            // Strips the trailing " OR " (4 characters): two pairs give "(a) OR (b) OR ", which
            // becomes "(a) OR (b)".
            whereClause = " WHERE " + whereClause.substring(0, whereClause.length() - 4);
        }
        logger.info("Get scenario runs counts");
        Map<String, Integer> counts = Maps.newHashMap();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getRunCounts");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement ps = ac
                .prepareNonPersistedStatement("SELECT " + quote("SCENARIO_PROJECT_KEY") + ", " + quote("SCENARIO_ID") + ", COUNT(*) FROM "
                        + getQuotedFullResolvedTableName("SCENARIO_RUNS") + whereClause + " GROUP BY " + quote("SCENARIO_PROJECT_KEY") + ", "
                        + quote("SCENARIO_ID"))) {
            ps.execute();
            ResultSet rs = ps.getResultSet();
            while (rs.next()) {
                // The key joins the two grouped columns with a dot.
                counts.put(rs.getString(1) + "." + rs.getString(2), rs.getInt(3));
            }
            return counts;
        }
    }

    /** from and to are timestamps in milliseconds (epoch). */
    public List<ScenarioRun> getRuns(long from, long to, boolean shortVersion, String... projectKeys) throws SQLException {
        logger.info("Get scenario runs for projects {" + Joiner.on(", ").join(projectKeys) + "} in range [" + from + " -> " + to + "]");

        // In short mode SCENARIO, RESULT and VARIABLES are left out of both select lists.
        // buildScenarioRunWithTrigger then neither reads them nor builds the trigger.
        List<String> ignoredColumns = new ArrayList<String>();
        if (shortVersion) {
            ignoredColumns.addAll(scenarioRunShortVersionIgnoredColumns);
        }

        List<ScenarioRun> ret = Lists.newArrayList();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getRuns");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement ps = ac
                .prepareNonPersistedStatement("SELECT " + getList("s.", ignoredColumns, scenarioRunIdColumns, scenarioRunInfoColumns, actionTimeColumns, actionOutcomeColumns)
                        + ", " +  getList("t.", ignoredColumns, scenarioIdColumns, triggerIdColumns, triggerInfoColumns) + " " + getFromScenarioWithTriggerFire()
                        + " WHERE " + com.daltetra.dip.pivot.backend.sql.utils.QueryUtils.inValues(getDialect(), "s." + quote("SCENARIO_PROJECT_KEY"), Arrays.asList(projectKeys), null, Type.STRING)
                        + " AND s." + quote("TIME_START") + " <= ? AND (s." + quote("TIME_END") + " >= ? OR s." + quote("TIME_END") + " IS NULL)")) {
            // to binds the TIME_START <= ? marker and from binds TIME_END >= ?, as in the boundary
            // queries.
            ps.setLong(1, to);
            ps.setLong(2, from);
            ps.execute();

            ResultSet rs = ps.getResultSet();
            while (rs.next()) {
                ret.add(buildScenarioRunWithTrigger(rs, shortVersion));
            }
            return ret;
        }
    }


    /**
     * Runs of one scenario overlapping [from, to], including unfinished ones. Markers are bound as
     * project, scenario, to, from.
     */
    public List<ScenarioRun> getRuns(String projectKey, String scenarioId, long from, long to, boolean shortVersion) throws SQLException {
        logger.info("Get scenario runs for " + projectKey + "." + scenarioId + " in range [" + from + " -> " + to + "]");

        List<String> ignoredColumns = new ArrayList<String>();
        if (shortVersion) {
            ignoredColumns.addAll(scenarioRunShortVersionIgnoredColumns);
        }

        List<ScenarioRun> ret = Lists.newArrayList();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getRuns");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT " + getList("s.", ignoredColumns, scenarioRunIdColumns, scenarioRunInfoColumns, actionTimeColumns,
                    actionOutcomeColumns) + ", " + getList("t.", ignoredColumns, scenarioIdColumns, triggerIdColumns, triggerInfoColumns) + " "
                    + getFromScenarioWithTriggerFire() + " WHERE s." + quote("SCENARIO_PROJECT_KEY") + "=? AND s." + quote("SCENARIO_ID")
                    + "=? AND s." + quote("TIME_START") + " <= ? AND (s." + quote("TIME_END") + " >= ? OR s."
                    + quote("TIME_END") + " IS NULL)")) {

            ps.setString(1, projectKey);
            ps.setString(2, scenarioId);
            ps.setLong(3, to);
            ps.setLong(4, from);

            ps.execute();
            ResultSet rs = ps.getResultSet();
            while (rs.next()) {
                ret.add(buildScenarioRunWithTrigger(rs, shortVersion));
            }
            return ret;
        }
    }



    /**
     * Counts a project's runs per scenario, per day of TIME_START and per outcome, over runs
     * overlapping [from, to].
     */
    public ProjectRunsSummary getRunsSummary(String projectKey, long from, long to) throws SQLException {
        logger.info("Get scenario runs summary for " + projectKey + " in range [" + from + " -> " + to + "]");

        String truncatedToDayTimeStart;
        // H2 adds the seconds (TIME_START/1000) to the 1970-01-01 date and truncates. Other
        // dialects convert the seconds with to_timestamp and truncate to the day with date_trunc.
        if (StringUtils.equals("H2", getDialect().getId())) {
            truncatedToDayTimeStart = "TRUNCATE(DATEADD('SECOND', s." + quote("TIME_START") + "/1000, DATE '1970-01-01'))";
        } else {
            truncatedToDayTimeStart = "date_trunc('day',(to_timestamp(s." + quote("TIME_START") + "/1000)))";
        }

        ProjectRunsSummary ret = new ProjectRunsSummary();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getRunsSummary");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT count(*) c, s." + quote("OUTCOME") + ", s." + quote("SCENARIO_ID") + ", "
                                                                            + truncatedToDayTimeStart + " ts\n"
                                                                            + "FROM " + getQuotedFullResolvedTableName("SCENARIO_RUNS") + " s\n"
                                                                            + "WHERE s." + quote("SCENARIO_PROJECT_KEY") + "=? AND s." + quote("TIME_START")
                                                                            + " <= ? AND (s." + quote("TIME_END") + " >= ? OR s."
                                                                            + quote("TIME_END") + " IS NULL)\n" + "GROUP BY s." + quote("OUTCOME")
                                                                            + ", s." + quote("SCENARIO_ID") + ", ts")) {

            ps.setString(1, projectKey);
            ps.setLong(2, to);
            ps.setLong(3, from);
            ps.execute();

            ResultSet rs = ps.getResultSet();
            // Days are formatted as yyyy-MM-dd in the JVM's default time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            while (rs.next()) {
                long count = rs.getLong("c");
                String outcome = rs.getString("OUTCOME");
                String scenarioId = rs.getString("SCENARIO_ID");
                Timestamp dayAsTS = rs.getTimestamp("ts");
                String dayAsString = fmt.format(dayAsTS);

                // getOrDefault returns a fresh summary without storing it; the putIfAbsent calls
                // below store it, so later rows for the same scenario and day reuse it. Example:
                // SUCCESS and FAILED rows for one scenario on one day both end up in that day's
                // countByOutcome.
                ProjectRunsSummary.ScenarioRunsSummary scenarioRunsSummary =
                        ret.countsByScenario.getOrDefault(scenarioId, new ProjectRunsSummary.ScenarioRunsSummary());
                ProjectRunsSummary.ScenarioRunDaySummary scenarioRunSummaryForDay =
                        scenarioRunsSummary.countsByDay.getOrDefault(dayAsString, new ProjectRunsSummary.ScenarioRunDaySummary());
                // GROUP BY makes each scenario, day and outcome appear once, so put never replaces
                // an earlier count.
                scenarioRunSummaryForDay.countByOutcome.put(outcome, count);
                scenarioRunsSummary.countsByDay.putIfAbsent(dayAsString, scenarioRunSummaryForDay);
                ret.countsByScenario.putIfAbsent(scenarioId, scenarioRunsSummary);
            }
        }

        // Totals are derived only after every row has been merged.
        ret.compute();
        return ret;
    }

    /**
     * Newest completed run per scenario of a project. The subquery takes MAX(SCENARIO_RUN_ID) over
     * runs that have an outcome, and the join fetches that run's end time and outcome.
     */
    public Map<String, ScenarioLastRun> getProjectCompletedRuns(String projectKey) throws SQLException {
        logger.trace(() -> "Get latest completed scenario runs for " + projectKey);

        // Alias of the MAX column in the subquery, quoted the same way where the join reads it
        // back.
        final String latestRunIdAlias = "LATEST_RUN_ID";
        final String scenarioRunsTable = getQuotedFullResolvedTableName("SCENARIO_RUNS");
        // Find the last run_id for each scenario
        final String sql = "SELECT "
            + "runs." + quote("SCENARIO_ID")
            + ", runs." + quote("TIME_END")
            + ", runs." + quote("OUTCOME")
            + " FROM " + scenarioRunsTable + " runs "
            + "INNER JOIN ("
            + "SELECT " + quote("SCENARIO_PROJECT_KEY") + ", " + quote("SCENARIO_ID") + ", MAX(" + quote("SCENARIO_RUN_ID") + ") AS " + quote(latestRunIdAlias)
            + " FROM " + scenarioRunsTable
            + " WHERE " + quote("SCENARIO_PROJECT_KEY") + "=? AND " + quote("OUTCOME") + " IS NOT NULL GROUP BY " + quote("SCENARIO_PROJECT_KEY") + ", " + quote("SCENARIO_ID")
            + ") latest "
            + "ON runs." + quote("SCENARIO_PROJECT_KEY") + "=latest." + quote("SCENARIO_PROJECT_KEY")
            + " AND runs." + quote("SCENARIO_ID") + "=latest." + quote("SCENARIO_ID")
            + " AND runs." + quote("SCENARIO_RUN_ID") + "=latest." + quote(latestRunIdAlias);

        Map<String,  ScenarioLastRun> latestRuns = Maps.newHashMap();
        try (      DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLatestCompletedScenarioRuns");
                   DSSDBConnection ac = acquireConnection(true);
                   PreparedStatement ps = ac.prepareNonPersistedStatement(sql);
        ) {
            ps.setString(1, projectKey);
            ps.execute();
            ResultSet rs = ps.getResultSet();
            while(rs.next()) {
                // The outcome cannot be NULL because the subquery kept only runs with an outcome;
                // an unknown name makes valueOf throw.
                latestRuns.put(rs.getString(1), new ScenarioLastRun(rs.getLong(2), ReportItem.Outcome.valueOf(rs.getString(3))));
            }
        }
        return latestRuns;
    }

    protected void setCachedLastTriggerState(String projectKey, String scenarioId, String triggerId, String state) {
        // The cache key is "projectKey.scenarioId.triggerId".
        String fullTriggerId = projectKey + "." + scenarioId + "." + triggerId;

        // Every access to the plain HashMap goes through a block synchronized on the map itself.
        synchronized (lastTriggerStateCache) {
            lastTriggerStateCache.put(fullTriggerId, state);
        }
    }

    protected String getCachedLastTriggerState(String projectKey, String scenarioId, String triggerId) {
        String fullTriggerId = projectKey + "." + scenarioId + "." + triggerId;
        String s;

        synchronized (lastTriggerStateCache) {
            s = lastTriggerStateCache.get(fullTriggerId);
        }
        return s;
    }

    /**
     * Returns the cached trigger state, or loads it from the newest trigger fire. A null or blank
     * state is also written to the cache, but isBlank treats it as a miss, so such triggers are
     * looked up again on every call.
     */
    public String getLastTriggerFireState(String projectKey, String scenarioId, String triggerId) throws SQLException {
        String state = getCachedLastTriggerState(projectKey, scenarioId, triggerId);
        if (StringUtils.isBlank(state)) {
            TriggerFire triggerFire = getLastTriggerFire(projectKey, scenarioId, triggerId);
            // A trigger with no fire yet leaves state null.
            if (triggerFire != null) {
                state = triggerFire.getTriggerState();
            }
            setCachedLastTriggerState(projectKey, scenarioId, triggerId, state);
        }

        return state;
    }

    /**
     * Newest fire of one trigger, or null. The ORDER BY leads with columns the WHERE fixes, so in
     * effect it sorts by TRIGGER_RUN_ID descending.
     */
    public TriggerFire getLastTriggerFire(String projectKey, String scenarioId, String triggerId) throws SQLException {
        logger.trace(() -> "Get last trigger fire for " + projectKey + "." + scenarioId + "." + triggerId);
        try (      DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastTriggerFire");
                   DSSDBConnection ac = acquireConnection();
                   PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT "
                           + getList(scenarioIdColumns, triggerIdColumns, triggerInfoColumns)
                           + " FROM " + getQuotedFullResolvedTableName("TRIGGER_FIRES")
                           + " WHERE " + quote("SCENARIO_PROJECT_KEY") + "=? AND " + quote("SCENARIO_ID") + "=? AND " + quote("TRIGGER_ID") + "=?"
                           + " ORDER BY " + quote("SCENARIO_PROJECT_KEY") + ", " + quote("SCENARIO_ID") + ", " + quote("TRIGGER_ID") + ", " + quote("TRIGGER_RUN_ID")
                           + " DESC LIMIT 1")
        ) {
            ps.setString(1, projectKey);
            ps.setString(2, scenarioId);
            ps.setString(3, triggerId);
            ps.execute();
            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                return buildTriggerFire(rs);
            } else {
                return null;
            }
        }
    }

    /**
     * The fire of one specific trigger run, or null.
     */
    public TriggerFire getTriggerFire(String projectKey, String scenarioId, String triggerId, String runId) throws SQLException {
        logger.trace(() -> "Get last trigger fire for " + projectKey + "." + scenarioId + "." + triggerId);
        try (      DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getTriggerFire");
                   DSSDBConnection ac = acquireConnection();
                   PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT "
                           + getList(scenarioIdColumns, triggerIdColumns, triggerInfoColumns)
                           + " FROM " + getQuotedFullResolvedTableName("TRIGGER_FIRES")
                           + " WHERE " + quote("SCENARIO_PROJECT_KEY") + "=? AND " + quote("SCENARIO_ID") + "=? AND "
                           + quote("TRIGGER_ID") + "=? AND "
                           + quote("TRIGGER_RUN_ID") + "=?")) {
            ps.setString(1, projectKey);
            ps.setString(2, scenarioId);
            ps.setString(3, triggerId);
            ps.setString(4, runId);
            ps.execute();
            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                return buildTriggerFire(rs);
            } else {
                return null;
            }
        }
    }

    /**
     * Up to count newest runs of a scenario, newest first, each with its trigger fire.
     * onlyFinishedRuns keeps only SUCCESS and WARNING outcomes; withFullScenario decides whether
     * the stored SCENARIO JSON is selected.
     */
    public List<ScenarioRun> getLastRuns(Scenario scenario, int count, boolean onlyFinishedRuns, boolean withFullScenario) throws SQLException {
        String projectKey = scenario.getProjectKey();
        String scenarioId = scenario.getId();
        logger.trace(() -> "Get " + count + " last scenario runs for " + projectKey + "." + scenarioId);
        List<ScenarioRun> ret = Lists.newArrayList();
        try (      DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastRuns");
                   DSSDBConnection ac = acquireConnection()
        ) {
            String outcomeFilter = "";
            // Outcome names are inlined as string literals.
            if (onlyFinishedRuns) {
                outcomeFilter = " AND (s." + quote("OUTCOME") + " = 'SUCCESS' OR s." + quote("OUTCOME") + " = 'WARNING')";
            }

            // count is inlined as the LIMIT; the two markers are project key and scenario id.
            final String sql = lastRunsQuery(withFullScenario, outcomeFilter, count);
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(sql)) {
                ps.setString(1, projectKey);
                ps.setString(2, scenarioId);
                ps.execute();
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    ret.add(buildScenarioRunWithTrigger(rs, false));
                }
            }
            return ret;
        }
    }

    /**
     * Newest completed run of a scenario flagged as a test, optionally for one bundle, or null
     * when none matches. The bundle id becomes the third marker and is bound only when it was
     * added to the filter.
     */
    public @Nullable ScenarioRun getLatestTestCompletedRun(Scenario scenario, @Nullable String bundleId) throws SQLException {
        String projectKey = scenario.getProjectKey();
        String scenarioId = scenario.getId();
        logger.trace(() -> "Get latest completed test scenario run for " + projectKey + "." + scenarioId);
        try (      DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastRuns");
                   DSSDBConnection ac = acquireConnection()
        ) {
            // MARKED_AS_TEST is compared with the string 'true'.
            String outcomeFilter = " AND s." + quote("OUTCOME") + " IS NOT NULL AND s." + quote("MARKED_AS_TEST") + " = 'true'";
            if (bundleId != null) {
                outcomeFilter += " AND s." + quote("BUNDLE_ID") + " = ?";
            }

            final String sql = lastRunsQuery(true, outcomeFilter, 1);
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(sql)) {
                ps.setString(1, projectKey);
                ps.setString(2, scenarioId);
                if (bundleId != null) {
                    ps.setString(3, bundleId);
                }
                ps.execute();
                ResultSet rs = ps.getResultSet();
                if (rs.next()) {
                    return buildScenarioRunWithTest(rs);
                } else return null;
            }
        }
    }

    /**
     * Filters and limits SCENARIO_RUNS in a subquery before the LEFT JOIN to TRIGGER_FIRES, so the
     * LIMIT counts runs and runs without a fire keep NULL trigger columns. Markers are project key
     * and scenario id, then any in outcomeFilter. With withFullScenario false, SCENARIO is
     * selected as NULL and buildScenarioRun falls back to a scenario built from key and id.
     */
    private String lastRunsQuery(boolean withFullScenario, String outcomeFilter, int count) {
        final String fullScenarioSelect = (withFullScenario ? "s." + quote("SCENARIO") : "NULL") + " AS " + quote("SCENARIO");
        return String.join("\n", "",
                "    SELECT",
                "        " + fullScenarioSelect + ", " + getList("s.", scenarioRunIdColumns, scenarioRunInfoWithoutScenarioColumns, actionTimeColumns, actionOutcomeColumns, scenarioBundleAndTestColumns) + ", ",
                "        " + getList("t.", scenarioIdColumns, triggerIdColumns, triggerInfoColumns),
                "    FROM (",
                "        SELECT * FROM " + getQuotedFullResolvedTableName("SCENARIO_RUNS") + " s",
                "        WHERE s." + quote("SCENARIO_PROJECT_KEY") + " = ?",
                "        AND s." + quote("SCENARIO_ID") + " = ?" + outcomeFilter,
                "        ORDER BY                 s." + quote("SCENARIO_PROJECT_KEY") + ", ",
                "                s." + quote("SCENARIO_ID") + ", ",
                "                s." + quote("SCENARIO_RUN_ID") + " DESC",
                "            LIMIT " + count,
                "    ) s",

                "    LEFT JOIN " + getQuotedFullResolvedTableName("TRIGGER_FIRES") + " t",
                "        ON t." + quote("SCENARIO_PROJECT_KEY") + " = s." + quote("SCENARIO_PROJECT_KEY"),
                "        AND t." + quote("SCENARIO_ID") + " = s." + quote("SCENARIO_ID"),
                "        AND t." + quote("TRIGGER_ID") + " = s." + quote("TRIGGER_ID"),
                "        AND t." + quote("TRIGGER_RUN_ID") + " = s." + quote("TRIGGER_RUN_ID"),
                "    ORDER BY s." + quote("SCENARIO_RUN_ID") + " DESC");

    }

    /**
     * Newest fire of each of the scenario's triggers, plus the "manual" and "sub" ids. Each id
     * becomes a one-row SELECT unioned into a derived table, a correlated subquery finds its
     * newest TRIGGER_RUN_ID, and the outer match on id and run id fetches that fire. Ids never
     * fired get a NULL run id and produce no row.
     */
    public List<TriggerFire> getLastFires(Scenario scenario) throws SQLException {

        String projectKey = scenario.getProjectKey();
        String scenarioId = scenario.getId();

        List<String> triggerIds = scenario.getTriggers().stream().map(t -> t.id).collect(Collectors.toList());
        // These two ids are always checked in addition to the scenario's own triggers.
        triggerIds.add("manual");
        triggerIds.add("sub");

        logger.trace(() -> "Get last trigger fires for scenario " + projectKey + "." + scenarioId );

        List<TriggerFire> ret = Lists.newArrayList();
        try (      DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastFires");
                   DSSDBConnection ac = acquireConnection();
        ) {
            // For ids t1 and manual this gives SELECT 't1' AS requested_trigger_id UNION SELECT
            // 'manual' AS requested_trigger_id, with the dialect's quoting.
            String sqlTriggerIds = triggerIds.stream()
                    .map(triggerId -> "SELECT " + quoteString(triggerId) + " AS requested_trigger_id")
                    .collect(Collectors.joining(" UNION "));

            String sqlQuery = String.join("\n",
                        "    SELECT " + getList("fires.", scenarioIdColumns, triggerIdColumns, triggerInfoColumns),
                        "    FROM " + getQuotedFullResolvedTableName("TRIGGER_FIRES") + " fires,",
                        "    (",
                        "         SELECT (",
                        "             SELECT i." + quote("TRIGGER_RUN_ID"),
                        "             FROM " + getQuotedFullResolvedTableName("TRIGGER_FIRES") + " i",
                        "             WHERE i." + quote("SCENARIO_PROJECT_KEY") + " = ?",
                        "             AND i." + quote("SCENARIO_ID") + " = ?",
                        "             AND i." + quote("TRIGGER_ID") + " = requested_trigger_ids.requested_trigger_id",
                        "             ORDER BY ",
                        "                 i." + quote("SCENARIO_PROJECT_KEY") + ",",
                        "                 i." + quote("SCENARIO_ID") + ", ",
                        "                 i." + quote("TRIGGER_ID") + ", ",
                        "                 i." + quote("TRIGGER_RUN_ID") + " DESC",
                        "             LIMIT 1",
                        "         ) as trigger_run_id,",
                        "         requested_trigger_ids.requested_trigger_id as trigger_id",
                        "         FROM (" + sqlTriggerIds + ") requested_trigger_ids",
                        "      ) last_fires",
                        "      WHERE fires." + quote("TRIGGER_ID") + " = last_fires.trigger_id",
                        "        AND fires." + quote("TRIGGER_RUN_ID") + " = last_fires.trigger_run_id",
                        "        AND fires." + quote("SCENARIO_PROJECT_KEY") + " = ?",
                        "        AND fires." + quote("SCENARIO_ID") + " = ? ");

            // Markers 1–2 belong to the correlated subquery and 3–4 to the outer filter; both
            // pairs are project key then scenario id.
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(sqlQuery)) {
                ps.setString(1, projectKey);
                ps.setString(2, scenarioId);
                ps.setString(3, projectKey);
                ps.setString(4, scenarioId);
                ps.execute();
                ResultSet rs = ps.getResultSet();
                while(rs.next()) {
                    ret.add(buildTriggerFire(rs));
                }
            }
            return ret;
        }
    }

    /**
     * Zero in every field means no run matched; otherwise maxEnd may still be 0 when no maximum
     * was available.
     */
    public static class ScenarioRunsBoundaries {
        long minStart;
        long maxEnd;
        int notFinished;
    }

    /**
     * Builds a JOIN onto an inline VALUES table of (project key, scenario id) pairs. For one
     * scenario on non-H2 dialects the result is JOIN ( VALUES ('P'::text, 'S'::text) )
     * scenarios(pkey, scid), where the casts type the literals as text.
     */
    private String generateScenarioFilter(List<Scenario> scenarios) {
        String constantStringTypeCast = "";
        if (!StringUtils.equals("H2", getDialect().getId())) {
            constantStringTypeCast = "::text";
        }
        List<String> scenarioSubClauses = Lists.newArrayList();
        for (Scenario scenario : scenarios) {
            // One pair per scenario; each literal is quoted, and cast on non-H2 dialects.
            scenarioSubClauses.add("( " + quoteString(scenario.getProjectKey()) + constantStringTypeCast + ", " + quoteString(scenario.getId()) + constantStringTypeCast + ")");
        }

        if (StringUtils.equals("H2", getDialect().getId())) {
            // On H2, the VALUES list is wrapped in a subquery that names its columns
            return "JOIN(SELECT C1 as pkey, C2 as scid FROM (VALUES " + Joiner.on(",").join(scenarioSubClauses) + ") ) scenarios";
        }
        return "JOIN ( VALUES " + Joiner.on(",").join(scenarioSubClauses) + " ) scenarios(pkey, scid)";
    }

    /**
     * Boundaries of the given scenarios' runs that overlap [fromDate, toDate]; an empty list
     * returns all zeros without querying. generateScenarioFilter joins the scenario pairs inline,
     * and the time window sits in the join condition.
     */
    public ScenarioRunsBoundaries getScenarioRunsBoundaries(long fromDate, long toDate, List<Scenario> scenarios) throws SQLException {
        if (scenarios.isEmpty()) {
            return new ScenarioRunsBoundaries();
        }

        List<String> fullIds = Lists.newArrayList();
        for (Scenario scenario : scenarios) {
            fullIds.add(scenario.getFullId());
        }
        logger.info("List scenario run boundaries for scenarios : " + Joiner.on(", ").join(fullIds));

        if (scenarios.isEmpty()) {
            throw ErrorContext.iae("Missing mandatory scenarios");
        }

        try (      DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getScenarioRunsBoundaries");
                   DSSDBConnection ac = acquireConnection()) {

            // On H2, hint the index on project, scenario id, start and end times
            final String useIndexClause;
            if (StringUtils.equals("H2", getDialect().getId())) {
                useIndexClause = " USE INDEX(" + getQuotedIndexName("scenario_runs_prj_id_begin_end_idx") + ") ";
            } else {
                useIndexClause = "";
            }
            // The pairs are inlined, so only the two time markers remain to bind.
            String scenarioFilter = generateScenarioFilter(scenarios);

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                "SELECT MIN(S." + quote("TIME_START") + "),\n" +
                "       GREATEST(MAX(S." + quote("TIME_START") + "), MAX(S." + quote("TIME_END") + ")),\n" +
                "       (COUNT(*) - COUNT(S." + quote("TIME_END") + "))\n" +
                "FROM " + getQuotedFullResolvedTableName("SCENARIO_RUNS") + " S " + useIndexClause + "\n" +
                scenarioFilter + "\n" +
                "ON scenarios.scid = S." + quote("SCENARIO_ID") + "\n" +
                "AND scenarios.pkey = S." + quote("SCENARIO_PROJECT_KEY") + "\n" +
                "AND S." + quote("TIME_START") + " <= ? " +
                "AND ( S." + quote("TIME_END") + " >= ? OR S." + quote("TIME_END") + " IS NULL )"
            )) {
                ps.setLong(1, toDate);
                ps.setLong(2, fromDate);
                long before = DateTime.now().getMillis();
                ps.execute();
                long after = DateTime.now().getMillis();
                logger.info("Multiple scenarios boundaries computation query executed in " + (after - before) + "ms");
                ResultSet rs = ps.getResultSet();
                if (rs.next() ) {
                    long t1 = rs.getLong(1);
                    if (rs.wasNull() || t1 == 0) {
                        return new ScenarioRunsBoundaries();
                    }
                    ScenarioRunsBoundaries ret = new ScenarioRunsBoundaries();
                    ret.minStart = t1;

                    long t2 = rs.getLong(2);
                    // A NULL or 0 maximum leaves maxEnd at its default of 0.
                    if (!rs.wasNull() && t2 != 0) {
                        ret.maxEnd = t2;
                    }

                    ret.notFinished = rs.getInt(3);
                    return ret;
                } else {
                    return new ScenarioRunsBoundaries();
                }
            }
        }
    }

    /*
     * Get the scenario run object
     */
    public ScenarioRun getScenarioRun(String projectKey, String scenarioId, String scenarioRunId) throws SQLException {
        logger.debug("Get scenario run for " + projectKey + "." + scenarioId + "#" + scenarioRunId);
        // Returns null when no row matches; otherwise the run is built together with its trigger
        // fire.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getScenarioRun"); DSSDBConnection ac = acquireConnection();
             PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT "
                     + getList("s.", scenarioRunIdColumns, scenarioRunInfoColumns, actionTimeColumns, actionOutcomeColumns) + ", "
                     + getList("t.", scenarioIdColumns, triggerIdColumns, triggerInfoColumns) + " "
                     + getFromScenarioWithTriggerFire() +
                     " WHERE s." + quote("SCENARIO_PROJECT_KEY") + "=? AND s." + quote("SCENARIO_ID") + "=? AND s."
                     + quote("SCENARIO_RUN_ID") + "=?")) {

            ps.setString(1, projectKey);
            ps.setString(2, scenarioId);
            ps.setString(3, scenarioRunId);
            ps.execute();

            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                return buildScenarioRunWithTrigger(rs, false);
            } else {
                return null;
            }
        }
    }



    /**
     * Like getScenarioRun but reads SCENARIO_RUNS alone, so the returned run has no trigger fire
     * attached.
     */
    public ScenarioRun getSimpleScenarioRun(String projectKey, String scenarioId, String scenarioRunId) throws SQLException {
        logger.debug("Get simple scenario run for " + projectKey + "." + scenarioId + "#" + scenarioRunId);
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getScenarioRun"); DSSDBConnection ac = acquireConnection();
             PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT "
                     + getList("s.", scenarioRunIdColumns, scenarioRunInfoColumns, actionTimeColumns, actionOutcomeColumns)
                     + " FROM " + getQuotedFullResolvedTableName("SCENARIO_RUNS") + " s " +
                     " WHERE s." + quote("SCENARIO_PROJECT_KEY") + "=? AND s." + quote("SCENARIO_ID") + "=? AND s."
                     + quote("SCENARIO_RUN_ID") + "=?")) {

            ps.setString(1, projectKey);
            ps.setString(2, scenarioId);
            ps.setString(3, scenarioRunId);
            ps.execute();

            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                return buildScenarioRun(rs, false);
            } else {
                return null;
            }
        }
    }

    /*
     * Get the scenario run object for a run fired by a trigger
     */
    public ScenarioRun getScenarioRunOfTriggerFire(String projectKey, String scenarioId, String triggerId, String triggerRunId) throws SQLException {
        // The run started by a given trigger run, found through the TRIGGER_ID and TRIGGER_RUN_ID
        // stored on the run; null when there is none.
        logger.debug( "Get scenario run for " + projectKey + "." + scenarioId + " fired by " + triggerId + "#" + triggerRunId);
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getScenarioRunOfTriggerFire"); DSSDBConnection ac = acquireConnection();
             PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT "
                     + getList("s.", scenarioRunIdColumns, scenarioRunInfoColumns, actionTimeColumns, actionOutcomeColumns) + ", "
                     + getList("t.", scenarioIdColumns, triggerIdColumns, triggerInfoColumns) + " "
                     + getFromScenarioWithTriggerFire() +
                     " WHERE s." + quote("SCENARIO_PROJECT_KEY") + "=? AND s." + quote("SCENARIO_ID") + "=? AND s."
                     + quote("TRIGGER_ID") + "=? AND s." + quote("TRIGGER_RUN_ID") + "=?")) {
            ps.setString(1, projectKey);
            ps.setString(2, scenarioId);
            ps.setString(3, triggerId);
            ps.setString(4, triggerRunId);
            ps.execute();

            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                return buildScenarioRunWithTrigger(rs, false);
            } else {
                return null;
            }
        }
    }

    /**
     * Step runs of one scenario run, ordered by STEP_RUN_ID, with retry indices and extra report
     * items from flow-object action history. The scenario run is loaded when not supplied; if it
     * does not exist, an empty list is returned before any step query.
     */
    List<StepRun> getStepRuns(String projectKey, String scenarioId, String scenarioRunId, @Nullable ScenarioRun scenarioRun) throws SQLException {
        logger.debug("Get step runs for " + projectKey + "." + scenarioId + "#" + scenarioRunId);
        List<StepRun> ret = Lists.newArrayList();

        if (scenarioRun == null) {
            scenarioRun = getScenarioRun(projectKey, scenarioId, scenarioRunId);
            if (scenarioRun == null) {
                return ret;
            }
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getStepRuns.inner"); DSSDBConnection ac = acquireConnection()) {
            // buildNullableWhere turns a null value into IS NULL instead of an equality that could
            // never match.
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    SimpleSelectQueryBuilder.select()
                            .columns(scenarioRunIdColumns, stepIdColumns, stepInfoColumns,
                                    actionTimeColumns, actionOutcomeColumns)
                            .from(resolveTable("STEP_RUNS"), "STEP_RUNS")
                            .where(buildNullableWhere("SCENARIO_PROJECT_KEY", projectKey))
                            .where(buildNullableWhere("SCENARIO_ID", scenarioId))
                            .where(buildNullableWhere("SCENARIO_RUN_ID", scenarioRunId))
                            .orderedBy("STEP_RUN_ID").ascending()
                            .toSQL(getDialect())
            )) {

                ps.execute();
                ResultSet rs = ps.getResultSet();
                // buildStepRun links each step run to the given scenario run.
                while (rs.next()) {
                    ret.add(buildStepRun(rs, scenarioRun));
                }
            }

            Map<String, StepRun> stepRunsByIndex = Maps.newHashMap();
            StepRun prevStepRun = null;
            for (StepRun stepRun : ret) {
                // Consecutive runs of the same step id are retries, and each gets the previous
                // run's retry index plus one. Example: steps A, A, B give the second A the first
                // A's index + 1 and leave B unchanged.
                if (prevStepRun != null){
                    // Relies on STEP_RUN_ID being sorted ascending: retries of a step follow each other
                    if (prevStepRun.getStep().getId().equals(stepRun.getStep().getId())) {
                        stepRun.withRetryIndex(prevStepRun.getRetryIndex() + 1);
                    }
                }
                // Step run ids are unique within one scenario run, so they key the lookup used for
                // report items.
                stepRunsByIndex.put(stepRun.getRunId(), stepRun);
                prevStepRun = stepRun;
            }

            // Fetch additional report items
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    SimpleSelectQueryBuilder.select()
                            .columns(stepIdColumns)
                            .column("RESULT")
                            .from(resolveTable("FLOW_OBJECT_ACTION_HISTORY"), "FLOW_OBJECT_ACTION_HISTORY")
                            .where(buildNullableWhere("SCENARIO_PROJECT_KEY", projectKey))
                            .where(buildNullableWhere("SCENARIO_ID", scenarioId))
                            .where(buildNullableWhere("SCENARIO_RUN_ID", scenarioRunId))
                            .where(EBF.col("RESULT").isnotnull())
                            .toSQL(getDialect())
            )) {

                ps.execute();
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    String stepRunId = rs.getString("STEP_RUN_ID");
                    ReportItem result = JSON.parse(rs.getString("RESULT"), ReportItem.class);
                    // Each report item is attached to the step run whose STEP_RUN_ID its action
                    // row carries.
                    stepRunsByIndex.get(stepRunId).getAdditionalReportItems().add(result);
                }
            }
            return ret;
        }
    }

    /**
     * Step runs for many scenario runs, keyed by run. Runs are grouped by scenario. For each
     * scenario, one query fetches step runs whose SCENARIO_RUN_ID lies between the smallest and
     * largest requested id; rows of runs inside that range that were not requested are dropped.
     */
    Map<ScenarioRunKey, List<StepRun>> getStepRunsBulk(List<ScenarioRun> scenarioRuns) throws SQLException {
        logger.info("Get step runs in bulk for " + scenarioRuns.size() + " scenarioRuns");

        Map<String, List<ScenarioRun>> scenarios = Maps.newHashMap();
        for (ScenarioRun scenarioRun  : scenarioRuns) {
            // Grouping key is "projectKey.scenarioId".
            String fullName = scenarioRun.getScenario().getProjectKey() + "." + scenarioRun.getScenario().getId();
            if (!scenarios.containsKey(fullName)) {
                scenarios.put(fullName, new ArrayList<ScenarioRun>());
            }
            scenarios.get(fullName).add(scenarioRun);
        }
        Map<ScenarioRunKey, List<StepRun>> ret = Maps.newHashMap();

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getStepRunsBulk"); DSSDBConnection ac = acquireConnection()) {
            for (List<ScenarioRun> runs : scenarios.values()) {
                // All runs of a group share project and scenario, so the first one supplies both
                // for the queries.
                ScenarioRun firstRun = runs.get(0);

                String minScenarioRunId = firstRun.getRunId();
                String maxScenarioRunId = firstRun.getRunId();

                Map<String, ScenarioRun> runById = Maps.newHashMap();
                for (ScenarioRun scenarioRun : runs) {
                    String scenarioRunId = scenarioRun.getRunId();
                    runById.put(scenarioRunId, scenarioRun);

                    // Java string comparison: for ids "r3" and "r7" the range is r3..r7, so an
                    // unrequested "r5" is fetched and then discarded by the runById check.
                    if (minScenarioRunId.compareTo(scenarioRunId) > 0) {
                        minScenarioRunId = scenarioRunId;
                    }
                    if (maxScenarioRunId.compareTo(scenarioRunId) < 0) {
                        maxScenarioRunId = scenarioRunId;
                    }
                }

                Map<String, StepRun> stepRunsByIndex = Maps.newHashMap();
                try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                        SimpleSelectQueryBuilder.select()
                                .columns(scenarioRunIdColumns, stepIdColumns, stepInfoColumns, actionTimeColumns, actionOutcomeColumns)
                                .from(resolveTable("STEP_RUNS"), "STEP_RUNS")
                                .where(buildNullableWhere("SCENARIO_PROJECT_KEY", firstRun.getScenario().getProjectKey()))
                                .where(buildNullableWhere("SCENARIO_ID", firstRun.getScenario().getId()))
                                .where(EBF.col("SCENARIO_RUN_ID").gte(minScenarioRunId))
                                .where(EBF.col("SCENARIO_RUN_ID").lte(maxScenarioRunId))
                                .toSQL(getDialect())
                )) {

                    ps.execute();
                    ResultSet rs = ps.getResultSet();
                    while (rs.next()) {
                        String scenarioRunId = rs.getString("SCENARIO_RUN_ID");
                        if (runById.containsKey(scenarioRunId)) {
                            ScenarioRun scenarioRun = runById.get(scenarioRunId);
                            StepRun stepRun = buildStepRun(rs, scenarioRun);
                            // The ScenarioRun itself is the map key, so lookups rely on its
                            // equality.
                            if (!ret.containsKey(scenarioRun)) {
                                ret.put(scenarioRun, new ArrayList<StepRun>());
                            }
                            ret.get(scenarioRun).add(stepRun);
                            // Keyed "scenarioRunId.stepRunId" because step run ids repeat across
                            // runs of the same scenario.
                            stepRunsByIndex.put(scenarioRunId + "." + stepRun.getRunId(), stepRun);
                        }
                    }
                }

                // Sort step runs by run id so that retries of a same step follow each other
                for (List<StepRun> stepRuns : ret.values()) {
                    // Runs over every list collected so far, including lists from earlier scenario
                    // groups. Re-sorting them and recomputing from their first element yields the
                    // same retry indices again.
                    Collections.sort(stepRuns, Comparator.comparing(StepRun::getRunId));
                    StepRun prevStepRun = null;
                    for (StepRun stepRun : stepRuns) {
                        if (prevStepRun != null) {
                            if (prevStepRun.getStep().getId().equals(stepRun.getStep().getId())) {
                                stepRun.withRetryIndex(prevStepRun.getRetryIndex() + 1);
                            }
                        }
                        prevStepRun = stepRun;
                    }
                }

                // Fetch additional report items
                try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                        SimpleSelectQueryBuilder.select()
                                .columns(scenarioRunIdColumns, stepIdColumns)
                                .column("RESULT")
                                .from(resolveTable("FLOW_OBJECT_ACTION_HISTORY"), "FLOW_OBJECT_ACTION_HISTORY")
                                .where(buildNullableWhere("SCENARIO_PROJECT_KEY", firstRun.getScenario().getProjectKey()))
                                .where(buildNullableWhere("SCENARIO_ID", firstRun.getScenario().getId()))
                                .where(EBF.col("SCENARIO_RUN_ID").gte(minScenarioRunId))
                                .where(EBF.col("SCENARIO_RUN_ID").lte(maxScenarioRunId))
                                .where(EBF.col("RESULT").isnotnull())
                                .toSQL(getDialect())
                )) {
                    ps.execute();
                    ResultSet rs = ps.getResultSet();
                    while (rs.next()) {
                        String scenarioRunId = rs.getString("SCENARIO_RUN_ID");
                        String stepRunId = rs.getString("STEP_RUN_ID");

                        ReportItem result = JSON.parse(rs.getString("RESULT"), ReportItem.class);
                        String fullId = scenarioRunId + "." + stepRunId;
                        // Items whose step run was not loaded are ignored.
                        if (stepRunsByIndex.containsKey(fullId)) {
                            stepRunsByIndex.get(fullId).getAdditionalReportItems().add(result);
                        }
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Appends the step run's extra report items from flow-object action history. Items already in
     * the list are kept, so a second call adds them again.
     */
    public void fetchStepRunAdditionalReportItems(StepRun stepRun) throws SQLException {
        logger.info( "Get additional report items for stepRun" + stepRun.getRunId());
        ScenarioRun scenarioRun = stepRun.getScenarioRun();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.fetchStepRunAdditionalReportItems"); DSSDBConnection ac = acquireConnection();
        PreparedStatement ps = ac.prepareNonPersistedStatement(SimpleSelectQueryBuilder.select()
                .columns(stepIdColumns)
                .column("RESULT")
                .from(resolveTable("FLOW_OBJECT_ACTION_HISTORY"), "FLOW_OBJECT_ACTION_HISTORY")
                .where(buildNullableWhere("SCENARIO_PROJECT_KEY", scenarioRun.getScenario().getProjectKey()))
                .where(buildNullableWhere("SCENARIO_ID", scenarioRun.getScenario().getId()))
                .where(buildNullableWhere("SCENARIO_RUN_ID", scenarioRun.getRunId()))
                .where(buildNullableWhere("STEP_RUN_ID", stepRun.getRunId()))
                .where(EBF.col("RESULT").isnotnull())
                .toSQL(getDialect()))) {

            ps.execute();
            ResultSet rs = ps.getResultSet();
            while (rs.next()) {
                ReportItem result = JSON.parse(rs.getString("RESULT"), ReportItem.class);
                stepRun.getAdditionalReportItems().add(result);
            }
        }
    }

    /**
     * Report items of one step run from flow-object action history. All five identifiers are ?
     * markers, bound in the order the conditions were built.
     */
    List<ReportItem> getStepRunMessages(String projectKey, String scenarioId, String scenarioRunId, String stepId, String stepRunId) throws SQLException {
        logger.info( "Get messages for " + projectKey + "." + scenarioId + "#" + scenarioRunId + "/" + stepId + "#" + stepRunId);
        List<ReportItem> ret = Lists.newArrayList();

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getStepRunMessages"); DSSDBConnection ac = acquireConnection()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("FLOW_OBJECT_ACTION_HISTORY"), "FLOW_OBJECT_ACTION_HISTORY");
            sqb.select("RESULT");
            sqb.where(
                    EBF.parameterizedColumnOperation("SCENARIO_PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ)
                    .and(EBF.parameterizedColumnOperation("SCENARIO_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                    .and(EBF.parameterizedColumnOperation("SCENARIO_RUN_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                    .and(EBF.parameterizedColumnOperation("STEP_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                    .and(EBF.parameterizedColumnOperation("STEP_RUN_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                    .and(EBF.col("RESULT").isnotnull())
            );
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, scenarioId);
                ps.setString(3, scenarioRunId);
                ps.setString(4, stepId);
                ps.setString(5, stepRunId);
                ps.execute();

                ResultSet rs = ps.getResultSet();

                while (rs.next()) {
                    ReportItem result = JSON.parse(rs.getString("RESULT"), ReportItem.class);
                    ret.add(result);
                }
            }
            return ret;
        }
    }

    /*
     * Helper methods
     */

    public String getLastRunId(Scenario scenario) throws SQLException {
        // Delegates using the scenario's project key and id.
        return getLastRunId(scenario.getProjectKey(), scenario.getId());
    }

    /**
     * Builds the FROM clause joining scenario runs (alias s) to trigger fires (alias t) on
     * project, scenario, trigger id and trigger run id. The LEFT OUTER JOIN keeps runs with no
     * fire row, leaving their t columns NULL.
     */
    private String getFromScenarioWithTriggerFire() {
        if(fromScenarioWithTriggerFire.isEmpty()) {
            fromScenarioWithTriggerFire =
                    "FROM " + getQuotedFullResolvedTableName("SCENARIO_RUNS") + " s LEFT OUTER JOIN " + getQuotedFullResolvedTableName("TRIGGER_FIRES") + " t ON " +
                            "t." + quote("SCENARIO_PROJECT_KEY") + " = s." + quote("SCENARIO_PROJECT_KEY") + " AND " +
                            "t." + quote("SCENARIO_ID") + " = s." + quote("SCENARIO_ID") + " AND " +
                            "t." + quote("TRIGGER_ID") + " = s." + quote("TRIGGER_ID") + " AND " +
                            "t." + quote("TRIGGER_RUN_ID") + " = s." + quote("TRIGGER_RUN_ID");
        }
        return fromScenarioWithTriggerFire;
    }


    /**
     * Greatest SCENARIO_RUN_ID for the scenario. MAX over no rows still returns one row holding
     * NULL, so the result is null when the scenario has never run.
     */
    public String getLastRunId(String projectKey, String scenarioId) throws SQLException {
        logger.trace(() ->  "Get last scenario run id for " + projectKey + "." + scenarioId);

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastRunId"); DSSDBConnection ac = acquireConnection();
             PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT MAX(" + quote("SCENARIO_RUN_ID") + ") "+
                     " FROM " + getQuotedFullResolvedTableName("SCENARIO_RUNS") +
                     " WHERE " + quote("SCENARIO_PROJECT_KEY") + "=? AND " + quote("SCENARIO_ID") + "=?");
        ) {

            ps.setString(1, projectKey);
            ps.setString(2, scenarioId);
            ps.execute();

            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        }
    }

    /**
     * Newest BUILT_DATASET action of a dataset, whatever its outcome, or null.
     */
    public DatasetBuild getLatestBuildForDataset(String projectKey, String dataset) throws SQLException {
        logger.trace(() -> "Get last build for "+projectKey+"."+dataset);

        // getDatasetBuild reads the selected columns by name, so their order here does not matter.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLatestBuildForDataset");
            DSSDBConnection ac = acquireConnection();
            PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT "+getList(objectPartitionIdColumns, jobIdColumns, actionTimeColumns, outcomeColumns)+" FROM "
                    +getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION")
                    +" WHERE "+quote("PROJECT_KEY")+"=? AND "+quote("OBJECT_ID")+"=? AND "+quote("TYPE")+" = 'BUILT_DATASET'"+" ORDER BY "+quote("TIME_START")+" DESC LIMIT 1")) {
            ps.setString(1, projectKey);
            ps.setString(2, dataset);

            ps.execute();
            ResultSet rs = ps.getResultSet();

            if (rs.next()) {
                return getDatasetBuild(rs);
            } else {
                return null;
            }
        }
    }

    /**
     * Start time of the newest successful action of the given type for each location, keyed by
     * full name; SUCCESS and WARNING count as success. A location with no such action is left out:
     * MAX then returns NULL, and wasNull skips it.
     */
    private Map<String, Long> getLatestBuildTimeForObjects(Set<AnyLoc> locs, String action) throws SQLException {
        // Action type and outcomes are inlined; project and object are markers rebound per
        // location.
        String query =
            "SELECT MAX(" + quote("TIME_START") + ") FROM " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION") + " WHERE " +
                quote("PROJECT_KEY") + "=? AND " + quote("OBJECT_ID") + "=? AND " +
                quote("OUTCOME") + " IN (" + quoteString(ReportItem.Outcome.SUCCESS.toString()) + ", " + quoteString(ReportItem.Outcome.WARNING.toString()) + ") AND " +
                quote("TYPE") + " = " + quoteString(action);

        Map<String, Long> resultAsMap = new HashMap<>(locs.size());

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLatestBuildTimeForObjectsCollection");
            DSSDBConnection ac = acquireConnection();

            PreparedStatement ps = ac.prepareNonPersistedStatement(query)) {

            for (AnyLoc loc : locs) {
                ps.setString(1, loc.getProjectKey());
                ps.setString(2, loc.getId());

                ps.execute();
                ResultSet rs = ps.getResultSet();
                if (rs.next()) {
                    long timestamp = rs.getLong(1);
                    if (!rs.wasNull()) {
                        resultAsMap.put(loc.getFullName(), timestamp);
                    }
                }
            }
            return resultAsMap;
        }
    }

    /**
     * @param datasetLocs: set of locations for which the user wishes to get the last build time.
     * @return a map, keyed by full name, for each dataset location which has a successful build, of the last build
     *         start time in millis.
     */
    public Map<String, Long> getLatestBuildTimeForDatasets(Set<AnyLoc> datasetLocs) throws SQLException {
        logger.trace(() -> "Get last build for " + datasetLocs.size() + " datasets");
        // BUILT_DATASET is the TYPE value matched for datasets.
        return getLatestBuildTimeForObjects(datasetLocs, "BUILT_DATASET");
    }

    /**
     * @param modelsLoc: set of locations for which the user wishes to get the last build time.
     * @return a map, keyed by full name, for each model location which has a successful build, of the last build
     *         start time in millis.
     */
    public Map<String, Long> getLatestBuildTimeForSavedModels(Set<AnyLoc> modelsLoc) throws SQLException {
        logger.trace(() -> "Get last build for " + modelsLoc.size() + " saved models");
        // BUILT_MODEL is the TYPE value matched for saved models.
        return getLatestBuildTimeForObjects(modelsLoc, "BUILT_MODEL");
    }

    /**
     * @param knowledgeBankLocs: set of locations for which the user wishes to get the last build time.
     * @return a map, keyed by full name, for each KB location which has a successful build, of the last build
     *         start time in millis.
     */
    public Map<String, Long> getLatestBuildTimeForKnowledgeBanks(Set<AnyLoc> knowledgeBankLocs) throws SQLException {
        logger.trace(() -> "Get last build for " + knowledgeBankLocs.size() + " knowledge banks");
        // BUILT_RETRIEVABLE_KNOWLEDGE is the TYPE value matched here.
        return getLatestBuildTimeForObjects(knowledgeBankLocs, "BUILT_RETRIEVABLE_KNOWLEDGE");
    }

    /**
     * Reads all last values of metrics and returns them as map with the object location as key.
     * An object might have more than one metric value.
     */
    public Map<AnyLoc, List<MetricDataPoint>> readAllLastProjectMetrics(List<String> metrics, List<AnyLoc> objects) throws SQLException {
        // Every requested object gets an entry, possibly an empty list, and one statement is
        // re-executed per object. An empty metric list returns an empty map without a connection.
        logger.debug("Getting known last metrics "+metrics.toString()+" for "+objects.size()+"objects");

        Map<AnyLoc, List<MetricDataPoint>> resultAsMap = new HashMap<>();

        if (metrics.isEmpty()) {
            return resultAsMap;
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readAllLastProjectMetrics");
            DSSDBConnection ac = acquireConnection()) {

            // The builder writes the metric ids into an IN list; only project key and object id
            // are markers.
            SimpleSelectQueryBuilder sqb = SimpleSelectQueryBuilder.select()
                    .columns(metricsColumns, metricsSessionColumns)
                    .from(resolveTable("METRICS_LAST"),"METRICS_LAST")
                    .where(EBF.parameterizedColumnOperation("PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                    .where(EBF.parameterizedColumnOperation("OBJECT_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                    .where(EBF.col("METRIC_ID").inList(metrics));

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                // mapMetricToObjectIds drains each object's result set completely.
                for (AnyLoc object : objects) {
                    // it is not allowed to use null for any parameter marker
                    setNotNullStringParameter(ps, 1, object.getProjectKey(), "__null__");
                    setNotNullStringParameter(ps, 2, object.getId(), "__null__");

                    ps.execute();
                    ResultSet rs = ps.getResultSet();

                    resultAsMap.put(object, mapMetricToObjectIds(rs));
                }
            }
        }
        return resultAsMap;
    }

    /**
     * Builds one point per row, reading columns by name. PROJECT_KEY, OBJECT_ID and METRIC_ID have
     * the "__null__" marker turned into "".
     */
    private static List<MetricDataPoint> mapMetricToObjectIds(ResultSet rs) throws SQLException {
        List<MetricDataPoint> res = new ArrayList<>();
        while (rs.next()) {
            String metricId = parseNullableString(rs.getString("METRIC_ID"));
            res.add(new MetricDataPoint(
                    Metric.deserializeMetric(metricId).withId(metricId),
                    parseNullableString(rs.getString("PROJECT_KEY")),
                    parseNullableString(rs.getString("OBJECT_ID")),
                    rs.getLong("TIME_COMPUTE"),
                    rs.getString("VALUE"),
                    Type.valueOf(rs.getString("VALUE_TYPE")),
                    rs.getString("PARTITION"),
                    rs.getString("HASH")
                )
            );
        }

        return res;
    }

    /**
     * Newest action of any of the six build types for the object, whatever its outcome, or null.
     */
    public ObjectBuild getLatestBuildForObject(TaggableObjectsService.TaggableObjectRef objectId) throws SQLException {
        logger.trace(() -> "Get last build for "+objectId);

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLatestBuildForObject");
            DSSDBConnection ac = acquireConnection();
            PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT "+getList(objectPartitionIdColumns, jobIdColumns, actionTimeColumns, outcomeColumns)+" FROM "
                    +getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION")
                    +" WHERE "+quote("PROJECT_KEY")+"=? AND "+quote("OBJECT_ID")+"=? AND "+quote("TYPE")+
                        " in ('BUILT_DATASET', 'BUILT_MODEL', 'BUILT_FOLDER', 'BUILT_STREAMING_ENDPOINT', "
                        + "'BUILT_EVALUATION_STORE', 'BUILT_RETRIEVABLE_KNOWLEDGE') ORDER BY "+quote("TIME_START")+" DESC LIMIT 1")) {

            ps.setString(1, objectId.projectKey);
            ps.setString(2, objectId.id);

            ps.execute();
            ResultSet rs = ps.getResultSet();

            if (rs.next()) {
                return getObjectBuild(rs);
            } else {
                return null;
            }
        }
    }

    /**
     * Newest SUCCESS or WARNING action of any build type in the given table. The outcome names are
     * inlined from the enum, and the two markers are project key and object id. The caller owns
     * and closes the statement.
     */
    private PreparedStatement latestSuccessfulBuildQuery(DSSDBConnection ac, String table) throws CodedSQLException {
        return ac.prepareNonPersistedStatement("SELECT "+getList(objectPartitionIdColumns, jobIdColumns, actionTimeColumns, outcomeColumns)+" FROM "
                +getQuotedFullResolvedTableName(table)
                +" WHERE "+quote("PROJECT_KEY")+"=? AND "+quote("OBJECT_ID")+"=? AND "+ quote("OUTCOME") + " IN ('"
                + ReportItem.Outcome.SUCCESS + "', '" + ReportItem.Outcome.WARNING +"') AND "
                + quote("TYPE")+
                    " IN ('BUILT_DATASET', 'BUILT_MODEL', 'BUILT_FOLDER', 'BUILT_STREAMING_ENDPOINT', "
                    + "'BUILT_EVALUATION_STORE', 'BUILT_RETRIEVABLE_KNOWLEDGE') ORDER BY "+quote("TIME_START")+" DESC LIMIT 1");
    }

    // Looks in the current actions table first, then falls back to the history table
    public ObjectBuild getLatestSuccessfulBuildForObject(String projectKey, String id) throws SQLException {
        // The history table is queried only when the current action table has no successful build.
        logger.trace(() -> "Get last successful build for {projectKey:" + projectKey + ", type: unspecified, id:"+ id + "}");

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLatestSuccessfulBuildForObject");
             DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = latestSuccessfulBuildQuery(ac, "FLOW_OBJECT_ACTION")) {
                ps.setString(1, projectKey);
                ps.setString(2, id);
    
                ps.execute();
                ResultSet rs = ps.getResultSet();
    
                if (rs.next()) {
                    return getObjectBuild(rs);
                }
            }
            
            // History fallback; the result is null when neither table has a successful build.
            try (PreparedStatement ps = latestSuccessfulBuildQuery(ac, "FLOW_OBJECT_ACTION_HISTORY")) {
                ps.setString(1, projectKey);
                ps.setString(2, id);
            
                ps.execute();
                ResultSet rs = ps.getResultSet();
            
                if (rs.next()) {
                    return getObjectBuild(rs);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Summary of one job, or null when the project has no job with that id.
     */
    public FlowExecutionService2.JobSummary getJobSummary(String projectKey, String jobId) throws SQLException {
        try (
                DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getJobSummary");
                DSSDBConnection ac = acquireConnection()
        ) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("JOB"), "JOB");
            sqb.select("*");

            // The two markers are bound as project key then job id.
            sqb.where(EBF.parameterizedColumnOperation("JOB_PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ)
                    .and(EBF.parameterizedColumnOperation("JOB_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ)));

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, jobId);

                ps.execute();
                ResultSet rs = ps.getResultSet();

                if (rs.next()) {
                    return getJS(rs);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Maps a trigger-fire row, or returns null when TRIGGER_ID is NULL. In the joined run queries,
     * both s and t supply TRIGGER_ID and TRIGGER_RUN_ID, and a lookup by label takes the first
     * matching column, the s one. A fire is therefore built whenever the run itself records a
     * trigger id.
     */
    private TriggerFire buildTriggerFire(ResultSet rs) throws SQLException {
        String triggerId = rs.getString("TRIGGER_ID");
        if (triggerId == null) {
            return null;
        }
        TriggerFire ret = new TriggerFire();

        ret = ret.withProjectKey(rs.getString("SCENARIO_PROJECT_KEY"));
        ret = ret.withScenarioId(rs.getString("SCENARIO_ID"));
        ret = ret.withRunId(rs.getString("TRIGGER_RUN_ID"));

        String triggerJson = rs.getString("TRIGGER");
        if (triggerJson != null) {
            ret = ret.withTrigger(JSON.parse(triggerJson, Trigger.class));
        } else {
            // Without stored JSON, the trigger is rebuilt from its id alone.
            ret = ret.withTrigger(new Trigger().withId(triggerId));
        }

        long timestamp = rs.getLong("TIME_TRIGGER");
        // A NULL or 0 trigger time leaves the timestamp unset.
        if (!rs.wasNull() && timestamp != 0) {
            ret = ret.withTimestamp(timestamp);
        }
        ret = ret.withTriggerState(rs.getString("TRIGGER_STATE"));

        String paramsJson = rs.getString("TRIGGER_PARAMS");
        if (paramsJson != null) {
            ret = ret.withParams(JSON.parse(paramsJson, JsonObject.class));
        }
        // A NULL CANCELLED reads as false.
        ret = ret.withCancelled(rs.getBoolean("CANCELLED"));
        return ret;
    }

    /**
     * Maps a run row. In short mode SCENARIO, RESULT and VARIABLES are not read, because those
     * queries do not select them.
     */
    private ScenarioRun buildScenarioRun(ResultSet rs, boolean shortVersion) throws SQLException {
        ScenarioRun ret = new ScenarioRun();

        ret = (ScenarioRun) ret.withRunId(rs.getString("SCENARIO_RUN_ID"));

        String scenarioJson = shortVersion ? null : rs.getString("SCENARIO");
        if (scenarioJson != null) {
            ret = (ScenarioRun) ret.withScenario(JSON.parse(scenarioJson, Scenario.class));
        } else {
            // With no SCENARIO JSON, the scenario is built from just the key and id columns.
            ret = (ScenarioRun) ret.withScenario(buildBestEffortScenarioFromResultSet(rs));
        }

        long start = rs.getLong("TIME_START");
        // wasNull refers to the TIME_START read just above; NULL or 0 leaves the start unset, and
        // the end is handled the same way.
        if (!rs.wasNull() && start != 0) {
            ret = ret.withStart(start);
        }
        long end = rs.getLong("TIME_END");
        if (!rs.wasNull() && end != 0) {
            ret = ret.withEnd(end);
        }

        String resultJson = shortVersion ? null : rs.getString("RESULT");
        if (resultJson != null) {
            ret = ret.withResult(JSON.parse(resultJson, ReportItem.class));
        } else {
            // Fall back to a result rebuilt from the stored outcome
            String outcomeStr = rs.getString("OUTCOME");
            // A run with no stored outcome, such as one still running, gets no result at all.
            if (StringUtils.isNotBlank(outcomeStr)) {
                ReportItem.Outcome outcome = ReportItem.Outcome.valueOf(outcomeStr);
                ret = ret.withResult(new ReportItem.ScenarioDone(new ReportTargetItem.ScenarioItem(rs.getString("SCENARIO_PROJECT_KEY"), rs.getString("SCENARIO_ID"))).withOutcome(outcome));
            }
        }

        String variablesJson = shortVersion ? null : rs.getString("VARIABLES");
        if (variablesJson != null) {
            ret = ret.withVariables(JSON.parse(variablesJson, JsonObject.class));
        }

        return ret;
    }

    /**
     * Builds a scenario carrying only project key and id, taken from SCENARIO_PROJECT_KEY and
     * SCENARIO_ID.
     */
    private Scenario buildBestEffortScenarioFromResultSet(ResultSet rs) throws SQLException {
        return new Scenario().withProjectKey(rs.getString("SCENARIO_PROJECT_KEY")).withId(rs.getString("SCENARIO_ID"));
    }

    private ScenarioRun buildScenarioRunWithTrigger(ResultSet rs, boolean shortVersion) throws SQLException {
        ScenarioRun ret = buildScenarioRun(rs, shortVersion);

        // The trigger fire is attached only in full mode.
        if (!shortVersion) {
            ret = ret.withTrigger(buildTriggerFire(rs));
        }

        return ret;
    }

    /**
     * Adds bundle id and the MARKED_AS_TEST flag; only lastRunsQuery selects these columns.
     */
    private ScenarioRun buildScenarioRunWithTest(ResultSet rs) throws SQLException {
        ScenarioRun ret = buildScenarioRunWithTrigger(rs, false);

        String bundleId = rs.getString("BUNDLE_ID");

        ret = ret.withBundleId(bundleId)
                .withMarkedAsTest(rs.getBoolean("MARKED_AS_TEST"));

        return ret;
    }

    /**
     * Maps a step-run row. When no scenario run is given, one is built from the row's scenario
     * key, id and SCENARIO_RUN_ID. A missing STEP JSON falls back to a step holding just STEP_ID.
     */
    private StepRun buildStepRun(ResultSet rs, ScenarioRun scenarioRun) throws SQLException {
        StepRun ret = new StepRun();

        if (scenarioRun == null) {
            scenarioRun = new ScenarioRun();
            scenarioRun = (ScenarioRun) scenarioRun.withScenario(buildBestEffortScenarioFromResultSet(rs)).withRunId(rs.getString("SCENARIO_RUN_ID"));
        }
        ret = ret.withScenarioRun(scenarioRun);
        ret = ret.withRunId(rs.getString("STEP_RUN_ID"));

        String stepJson = rs.getString("STEP");
        if (stepJson != null) {
            ret = ret.withStep(JSON.parse(stepJson, Step.class));
        } else {
            ret = ret.withStep(new Step().withId(rs.getString("STEP_ID")));
        }

        long start = rs.getLong("TIME_START");
        if (!rs.wasNull() && start != 0) {
            ret = ret.withStart(start);
        }
        long end = rs.getLong("TIME_END");
        if (!rs.wasNull() && end != 0) {
            ret = ret.withEnd(end);
        }

        // The result is optional and stays unset when RESULT is NULL.
        String resultJson = rs.getString("RESULT");
        if (resultJson != null) {
            ret = ret.withResult(JSON.parse(resultJson, ReportItem.class));
        }

        return ret;
    }

    /**
     * Fills the project jobs report from rows newer than since, using four queries on one
     * connection: (1) job counts, durations and duration buckets; (2) step runs per step type and
     * outcome; (3) the number of scenario runs; (4) flow-object actions per type and outcome.
     */
    public void fillProjectReport(String projectKey, JobsReportBuilder.ProjectJobsReport report, long since) throws SQLException{
        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.fillProjectReport");
            DSSDBConnection ac = acquireConnection()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("JOB"), "JOB");
            sqb.select(EBF.count("*"), "nb_jobs");
            // Counting is done by summing a CASE that yields 1 for rows with a SCENARIO_ID and 0
            // otherwise.
            sqb.select(EBF.caseWhen(EBF.col("SCENARIO_ID").isnotnull(), 1, 0).sum(),
                    "nb_jobs_from_scenarios");
            sqb.select(EBF.col("WARNINGS_COUNT").sum(), "nb_warnings");
            // One such sum for each terminal job state name.
            sqb.select(EBF.caseWhen(EBF.col("STATE").eq(JobState.DONE.name()), 1, 0).sum(), "jobs_done");
            sqb.select(EBF.caseWhen(EBF.col("STATE").eq(JobState.FAILED.name()), 1, 0).sum(), "jobs_failed");
            sqb.select(EBF.caseWhen(EBF.col("STATE").eq(JobState.ABORTED.name()), 1, 0).sum(), "jobs_aborted");
            // Duration is TIME_END minus TIME_START in milliseconds; the WHERE below keeps only
            // jobs with both times set and end after start.
            sqb.select(EBF.col("TIME_END").minus(EBF.col("TIME_START")).sum(), "total_duration");
            sqb.select(EBF.caseWhen(EBF.col("SCENARIO_ID").isnotnull(),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START"), 0)).sum(),
                    "total_duration_from_scenarios");

            // Default jobs stats
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(0).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(30000)),
                    1, 0).sum(), "nb_jobs_0_30");
            // Bucket thresholds are in milliseconds: 30000 is 30 s, 60000 one minute, 180000 three
            // minutes, 900000 fifteen minutes and 3600000 one hour, matching the seconds in the
            // aliases.
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(30000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(60000)),
                    1, 0).sum(), "nb_jobs_30_60");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(60000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(180000)),
                    1, 0).sum(), "nb_jobs_60_180");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(180000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(900000)),
                    1, 0).sum(), "nb_jobs_180_900");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(900000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(3600000)),
                    1, 0).sum(), "nb_jobs_900_3600");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(3600000),
                    1, 0).sum(), "nb_jobs_3600_above");

            // Default duration by jobs stats
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(0).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(30000)),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(), "total_duration_0_30");
            // Same buckets as above, but summing each job's duration instead of counting jobs.
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(30000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(60000)),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(), "total_duration_30_60");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(60000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(180000)),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(), "total_duration_60_180");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(180000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(900000)),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(), "total_duration_180_900");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(900000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(3600000)),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(), "total_duration_900_3600");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(3600000),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(), "total_duration_3600_above");

            // Scenario stats
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(0).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(30000))
                    .and(EBF.col("SCENARIO_ID").isnotnull()),
                    1, 0).sum(), "nb_jobs_0_30_from_scenarios");
            // Same count buckets restricted to rows with a SCENARIO_ID.
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(30000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(60000))
                    .and(EBF.col("SCENARIO_ID").isnotnull()),
                    1, 0).sum(), "nb_jobs_30_60_from_scenarios");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(60000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(180000))
                    .and(EBF.col("SCENARIO_ID").isnotnull()),
                    1, 0).sum(), "nb_jobs_60_180_from_scenarios");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(180000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(900000))
                    .and(EBF.col("SCENARIO_ID").isnotnull()),
                    1, 0).sum(), "nb_jobs_180_900_from_scenarios");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(900000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(3600000))
                    .and(EBF.col("SCENARIO_ID").isnotnull()),
                    1, 0).sum(), "nb_jobs_900_3600_from_scenarios");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(3600000)
                    .and(EBF.col("SCENARIO_ID").isnotnull()), 1, 0).sum(),
                    "nb_jobs_3600_above_from_scenarios");

            // Duration by scenario stats
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(0).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(30000))
                    .and(EBF.col("SCENARIO_ID").isnotnull()),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(),
                    "total_duration_0_30_from_scenarios");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(30000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(60000))
                    .and(EBF.col("SCENARIO_ID").isnotnull()),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(),
                    "total_duration_30_60_from_scenarios");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(60000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(180000))
                    .and(EBF.col("SCENARIO_ID").isnotnull()),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(),
                    "total_duration_60_180_from_scenarios");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(180000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(900000))
                    .and(EBF.col("SCENARIO_ID").isnotnull()),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(),
                    "total_duration_180_900_from_scenarios");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(900000).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(3600000))
                    .and(EBF.col("SCENARIO_ID").isnotnull()),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(),
                    "total_duration_900_3600_from_scenarios");
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(3600000)
                            .and(EBF.col("SCENARIO_ID").isnotnull()),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(),
                    "total_duration_3600_above_from_scenarios");
            // Markers are the project key, then since for TIME_START > ?. Rows also need both
            // times set, end after start, and a positive start.
            sqb.where(EBF.parameterizedColumnOperation("JOB_PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ).
                    and(EBF.parameterizedColumnOperation("TIME_START", QueryUtils.OperatorType.GT)).
                    and(EBF.col("TIME_END").isnotnull()).
                    and(EBF.col("TIME_START").isnotnull()).
                    and(EBF.col("TIME_END").gt(EBF.col("TIME_START"))).
                    and(EBF.col("TIME_START").gt(0))
            );
            try(PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setLong(2, since);
                ps.execute();
                ResultSet rs = ps.getResultSet();
                boolean hasNext = rs.next();
                // An aggregate query without GROUP BY returns exactly one row; the assert only
                // runs with assertions enabled.
                assert hasNext;
                report.nbJobs = rs.getInt("nb_jobs");
                report.nbJobsFromScenarios = rs.getInt("nb_jobs_from_scenarios");

                report.nbJobs_0_30 = rs.getInt("nb_jobs_0_30");
                report.nbJobs_30_60 = rs.getInt("nb_jobs_30_60");
                report.nbJobs_60_180 =  rs.getInt("nb_jobs_60_180");
                report.nbJobs_180_900 = rs.getInt("nb_jobs_180_900");
                report.nbJobs_900_3600 = rs.getInt("nb_jobs_900_3600");
                report.nbJobs_3600_and_above = rs.getInt("nb_jobs_3600_above");

                report.nbJobsFromScenarios_0_30 = rs.getInt("nb_jobs_0_30_from_scenarios");
                report.nbJobsFromScenarios_30_60 = rs.getInt("nb_jobs_30_60_from_scenarios");
                report.nbJobsFromScenarios_60_180 =  rs.getInt("nb_jobs_60_180_from_scenarios");
                report.nbJobsFromScenarios_180_900 = rs.getInt("nb_jobs_180_900_from_scenarios");
                report.nbJobsFromScenarios_900_3600 = rs.getInt("nb_jobs_900_3600_from_scenarios");
                report.nbJobsFromScenarios_3600_and_above = rs.getInt("nb_jobs_3600_above_from_scenarios");

                report.totalWarnings = rs.getInt("nb_warnings");
                report.totalDuration = rs.getLong("total_duration");
                report.totalDurationFromScenarios = rs.getLong("total_duration_from_scenarios");
                report.totalDuration_0_30 = rs.getInt("total_duration_0_30");
                report.totalDuration_30_60 = rs.getInt("total_duration_30_60");
                report.totalDuration_60_180 = rs.getInt("total_duration_60_180");
                report.totalDuration_180_900 = rs.getInt("total_duration_180_900");
                report.totalDuration_900_3600 = rs.getInt("total_duration_900_3600");
                report.totalDuration_3600_and_above = rs.getInt("total_duration_3600_above");

                report.totalDurationFromScenarios_0_30 = rs.getInt("total_duration_0_30_from_scenarios");
                report.totalDurationFromScenarios_30_60 = rs.getInt("total_duration_30_60_from_scenarios");
                report.totalDurationFromScenarios_60_180 = rs.getInt("total_duration_60_180_from_scenarios");
                report.totalDurationFromScenarios_180_900 = rs.getInt("total_duration_180_900_from_scenarios");
                report.totalDurationFromScenarios_900_3600 = rs.getInt("total_duration_900_3600_from_scenarios");
                report.totalDurationFromScenarios_3600_and_above = rs.getInt("total_duration_3600_above_from_scenarios");

                report.jobsDone = rs.getInt("jobs_done");
                report.jobsFailed = rs.getInt("jobs_failed");
                report.jobsAborted = rs.getInt("jobs_aborted");
            }

            // The same builder variable is reused for each follow-up query.
            sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("STEP_RUNS"), "STEP_RUNS");
            sqb.select("STEP");
            sqb.select("OUTCOME");
            sqb.select(EBF.count("*"), "nb");
            sqb.where(EBF.parameterizedColumnOperation("SCENARIO_PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ).
                    and(EBF.parameterizedColumnOperation("TIME_START", QueryUtils.OperatorType.GT))
            );
            // Groups by the raw STEP JSON, so steps of the same type can produce several rows;
            // they are summed below.
            sqb.group("STEP").group("OUTCOME");
            try(PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setLong(2, since);
                ps.execute();
                ResultSet rs = ps.getResultSet();
                while(rs.next()) {
                    try {
                        String step = rs.getString("STEP");
                        JsonObject obj = JSON.parse(step, JsonObject.class);
                        // The key is the JSON "type" field, a dash, and the outcome. Example: two
                        // step definitions of type x with SUCCESS counts 3 and 2 give x-SUCCESS =
                        // 5.
                        String x = obj.get("type").getAsString() + "-" + rs.getString("OUTCOME");
                        if(!report.stepRuns.containsKey(x)) {
                            report.stepRuns.put(x, 0);
                        }
                        report.stepRuns.put(x, report.stepRuns.get(x) + rs.getInt("nb"));
                    }catch(Exception e) {
                        logger.warn("invalid ", e);
                    }
                }
            }

            sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("SCENARIO_RUNS"), "SCENARIO_RUNS");
            sqb.select(EBF.count("*"), "count");
            sqb.where(EBF.parameterizedColumnOperation("SCENARIO_PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ).
                    and(EBF.parameterizedColumnOperation("TIME_START", QueryUtils.OperatorType.GT))
            );
            try(PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setLong(2, since);
                ps.execute();
                // Reads the count from the result set the execute call just produced.
                report.scenarioRuns = getSingleIntResult(ps, "count");
            }

            sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("FLOW_OBJECT_ACTION"), "FLOW_OBJECT_ACTION");
            sqb.select("TYPE");
            sqb.select("OUTCOME");
            sqb.select(EBF.count("*"), "nb");
            // Actions are filtered on JOB_PROJECT_KEY, the project that owns the job, not on the
            // object's PROJECT_KEY.
            sqb.where(EBF.parameterizedColumnOperation("JOB_PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ).
                    and(EBF.parameterizedColumnOperation("TIME_START", QueryUtils.OperatorType.GT))
            );
            sqb.group("TYPE").group("OUTCOME");
            try(PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setLong(2, since);
                ps.execute();
                ResultSet rs = ps.getResultSet();
                while(rs.next()) {
                    String x = rs.getString("TYPE") + "-" + rs.getString("OUTCOME");
                    // TYPE and OUTCOME are grouped, so each key appears once and put never
                    // overwrites.
                    report.reportItems.put(x, rs.getInt("nb"));
                }
            }
        }
    }

    /**
     * Jobs of one project, or of all projects when projectKey is null, whose STATE is NULL or
     * differs from every state that JobState reports as finished.
     */
    List<FlowExecutionService2.JobSummary> getRunningJobs(String projectKey) throws SQLException {
        List<FlowExecutionService2.JobSummary> ret = new ArrayList<>();
        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getRunningJobs"); DSSDBConnection ac = acquireConnection()) {
            StringBuilder sql = new StringBuilder("SELECT * FROM " + getQuotedFullResolvedTableName("JOB") + " WHERE ");
            // A null key adds neither a project condition nor a marker.
            if(projectKey != null) {
                sql.append(quote("JOB_PROJECT_KEY")).append("=? AND ");
            }
            sql.append("(").append(quote("STATE")).append(" IS NULL OR (");
            boolean first = true;
            for(JobState state : JobState.values()) {
                if(state.isFinished()) {
                    // Writes one STATE != 'name' condition per finished state, joined by AND
                    // inside the parentheses.
                    sql.append(first ? "" : "AND ").append(quote("STATE")).append(" != '").append(state.name()).append("' ");
                    first = false;
                }
            }
            sql.append("))");
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(sql.toString())) {
                if(projectKey != null) {
                    ps.setString(1, projectKey);
                }
                ps.execute();
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    ret.add(getJS(rs));
                }
            }
            return ret;
        }
    }

    // general
    static final String NOT_PARTITIONED = "NP";
    /**
     * Partition column name; unpartitioned rows store "NP" in it.
     */
    public static final String PARTITION_COLUMN = "PARTITION";

    public static final String PROJECT_KEY_COLUMN = "PROJECT_KEY";
    public static final String OBJECT_ID_COLUMN = "OBJECT_ID";
    public static final String TIME_COMPUTE_COLUMN = "TIME_COMPUTE";

    // jobs
    public static final String JOB_TABLE = "JOB";
    public static final String JOB_PROJECT_KEY_COLUMN = "JOB_PROJECT_KEY";
    /**
     * Shared by jobIdColumns, so job-id selects use this same column definition.
     */
    private static final SchemaColumn JOB_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(JOB_PROJECT_KEY_COLUMN, Type.STRING);
    static final String STATE_COLUMN = "STATE";
    private static final SchemaColumn STATE_SCHEMA_COLUMN = new SchemaColumn(STATE_COLUMN, Type.STRING);

    // scenario runs
    public static final String SCENARIO_RUNS_TABLE = "SCENARIO_RUNS";
    public static final String TRIGGER_FIRES_TABLE = "TRIGGER_FIRES";
    public static final String STEP_RUNS_TABLE = "STEP_RUNS";

    // flow obj met/checks sessions
    public static final String FLOW_OBJECT_ACTION_TABLE = "FLOW_OBJECT_ACTION";
    public static final String FLOW_OBJECT_ACTION_HISTORY_TABLE = "FLOW_OBJECT_ACTION_HISTORY";

    public static final String METRICS_SESSIONS_TABLE = "METRICS_SESSIONS";
    public static final String METRICS_HISTORY_TABLE = "METRICS_HISTORY";
    public static final String METRICS_LAST_TABLE = "METRICS_LAST";
    public static final String SESSION_INDEX_COLUMN = "SESSION_INDEX";
    public static final String METRIC_ID_COLUMN = "METRIC_ID";

    public static final String CHECKS_SESSIONS_TABLE = "CHECKS_SESSIONS";
    public static final String CHECKS_HISTORY_TABLE = "CHECKS_HISTORY";
    public static final String CHECKS_LAST_TABLE = "CHECKS_LAST";

    public static final String NAME_COLUMN = "NAME";

    // null handling in 'lasts' tables
    static final String FLOW_OBJECT_ACTION_NULLS_TABLE = "FLOW_OBJECT_ACTION_NULLS";
    /**
     * Table-name constants; these tables are not part of the TABLES list below.
     */
    static final String METRICS_LAST_NULLS_TABLE = "METRICS_LAST_NULLS";
    static final String CHECKS_LAST_NULLS_TABLE = "CHECKS_LAST_NULLS";


    // shared columns
    private static final String DELETED_COLUMN = "DELETED";
    static final String STABLE_STATE_COLUMN = "STABLE_STATE";
    static final String RESULT_COLUMN = "RESULT";

    static final SchemaColumn DELETED_SCHEMA_COLUMN = new SchemaColumn(DELETED_COLUMN, Type.BOOLEAN);

    private static final String VALUE_TYPE_COLUMN = "VALUE_TYPE";
    private static final String VALUE_COLUMN = "VALUE";
    private static final String HASH_COLUMN = "HASH";

    // Job details
    static final String JOB_ID_COLUMN = "JOB_ID";
    static final String TIME_START_COLUMN = "TIME_START";
    static final SchemaColumn TIME_START_SCHEMA_COLUMN = new SchemaColumn(TIME_START_COLUMN, Type.BIGINT);
    public static final String TIME_END_COLUMN = "TIME_END";
    static final String OUTCOME_COLUMN = "OUTCOME";
    static final String WARNINGS_COUNT_COLUMN = "WARNINGS_COUNT";
    static final String TYPE_COLUMN = "TYPE";
    private static final String CHECK_JSON_COLUMN = "CHECK_JSON";
    private static final String MESSAGE_COLUMN = "MESSAGE";
    protected static final String RUN_ORIGIN_COLUMN = "RUN_ORIGIN";
    private static final String JOB_DEF_COLUMN = "JOB_DEF";

    static final String ACTIVITY_ID_COLUMN = "ACTIVITY_ID";
    public static final String SCENARIO_PROJECT_KEY_COLUMN = "SCENARIO_PROJECT_KEY";
    static final String SCENARIO_ID_COLUMN = "SCENARIO_ID";
    static final String SCENARIO_RUN_ID_COLUMN = "SCENARIO_RUN_ID";
    static final String STEP_RUN_ID_COLUMN = "STEP_RUN_ID";
    public static final String STEP_ID_COLUMN = "STEP_ID";
    public static final String TRIGGER_ID_COLUMN = "TRIGGER_ID";
    public static final String TRIGGER_RUN_ID_COLUMN = "TRIGGER_RUN_ID";

    // Identifier of the user that triggered the scenario run
    private static final String RUN_AS_USER_IDENTIFIER_COLUMN = "RUN_AS_USER_IDENTIFIER";
    // Additional info about who triggered the scenario run and how
    private static final String RUN_AS_USER_VIA_COLUMN = "RUN_AS_USER_VIA";

    static final String SCENARIO_COLUMN = "SCENARIO";
    static final SchemaColumn SCENARIO_SCHEMA_COLUMN = new SchemaColumn(SCENARIO_COLUMN, Type.STRING);
    static final String VARIABLES_COLUMN = "VARIABLES";
    public static final String TIME_TRIGGER_COLUMN = "TIME_TRIGGER";
    private static final String TRIGGER_STATE_COLUMN = "TRIGGER_STATE";
    private static final String CANCELLED_COLUMN = "CANCELLED";
    private static final String TRIGGER_PARAMS_COLUMN = "TRIGGER_PARAMS";
    private static final String TRIGGER_COLUMN = "TRIGGER";
    static final String STEP_COLUMN = "STEP";

    static final String BUNDLE_ID = "BUNDLE_ID";
    static final String MARKED_AS_TEST = "MARKED_AS_TEST";

    public static final String SCENARIO_RUNS_PRJ_ID_BEGIN_END_IDX = "scenario_runs_prj_id_begin_end_idx";

    // Columns left out of the short version of a scenario run
    private final List<String> scenarioRunShortVersionIgnoredColumns = Arrays.asList(SCENARIO_COLUMN, RESULT_COLUMN, VARIABLES_COLUMN);


    // Data Quality
    public static final String DATA_QUALITY_PARTITION_HISTORY_TABLE       = "DATA_QUALITY_PARTITION_HISTORY";
    public static final String DATA_QUALITY_PARTITION_LAST_TABLE          = "DATA_QUALITY_PARTITION_LAST";
    public static final String DATA_QUALITY_OBJECT_HISTORY_TABLE          = "DATA_QUALITY_OBJECT_HISTORY";
    public static final String DATA_QUALITY_OBJECT_LAST_TABLE             = "DATA_QUALITY_OBJECT_LAST";
    public static final String DATA_QUALITY_PROJECT_HISTORY_TABLE         = "DATA_QUALITY_PROJECT_HISTORY";
    public static final String DATA_QUALITY_PROJECT_LAST_TABLE            = "DATA_QUALITY_PROJECT_LAST";

    static final String ERROR_COUNT_COLUMN                                = "ERROR_COUNT";
    static final String WARNING_COUNT_COLUMN                              = "WARNING_COUNT";
    static final String OK_COUNT_COLUMN                                   = "OK_COUNT";
    static final String EMPTY_COUNT_COLUMN                                = "EMPTY_COUNT";
    static final String WORST_ERROR_COUNT_COLUMN                          = "WORST_ERROR_COUNT";
    static final String WORST_WARNING_COUNT_COLUMN                        = "WORST_WARNING_COUNT";
    static final String WORST_OK_COUNT_COLUMN                             = "WORST_OK_COUNT";
    static final String WORST_EMPTY_COUNT_COLUMN                          = "WORST_EMPTY_COUNT";
    static final String COMPUTED_RULES_COLUMN                             = "COMPUTED_RULES";
    static final String OBJECT_HISTORY_REFS_COLUMN                        = "OBJECT_HISTORY_REFS";
    static final String DISPLAY_NAME_COLUMN                               = "DATASET_DISPLAY_NAME";
    static final String WORST_MONITORED_OUTCOME_COLUMN                    = "WORST_MONITORED_OUTCOME";
    static final String MONITORED_COLUMN                                  = "MONITORED";
    static final String DAY_COLUMN                                        = "DAY";
    static final String UPDATE_TIME_COLUMN                                = "UPDATE_TIME";
    public static final String LAST_RULE_COMPUTE_TIME_COLUMN              = "LAST_RULE_COMPUTE_TIME";

    /**
     * Row key of partition history: project, object, partition, and DAY as epoch milliseconds.
     */
    static final SchemaColumn[] DATA_QUALITY_PARTITION_HISTORY_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
            new SchemaColumn(PARTITION_COLUMN, Type.STRING),
            new SchemaColumn(DAY_COLUMN, Type.BIGINT),
    };

    /**
     * Eight counts, the COMPUTED_RULES JSON read by internalGetDataQualityComputedRules, and the
     * last rule compute time.
     */
    static final SchemaColumn[] DATA_QUALITY_PARTITION_HISTORY_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(COMPUTED_RULES_COLUMN, Type.STRING),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };

    static final SchemaColumn[] DATA_QUALITY_PARTITION_LAST_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
            new SchemaColumn(PARTITION_COLUMN, Type.STRING),
    };

    /**
     * "Last" tables carry UPDATE_TIME as their first data column, while history tables put DAY in
     * the key instead.
     */
    static final SchemaColumn[] DATA_QUALITY_PARTITION_LAST_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(UPDATE_TIME_COLUMN, Type.BIGINT),
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };

    /* OBJECT */

    static final SchemaColumn[] DATA_QUALITY_OBJECT_HISTORY_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
            new SchemaColumn(DAY_COLUMN, Type.BIGINT),
    };

    static final SchemaColumn[] DATA_QUALITY_OBJECT_HISTORY_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(MONITORED_COLUMN, Type.BOOLEAN),
            new SchemaColumn(DELETED_COLUMN, Type.BOOLEAN),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };

    static final SchemaColumn[] DATA_QUALITY_OBJECT_LAST_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
    };

    /**
     * Object "last" row layout; the read order in the object status methods comes from their own
     * select lists, not from this array.
     */
    static final SchemaColumn[] DATA_QUALITY_OBJECT_LAST_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(UPDATE_TIME_COLUMN, Type.BIGINT),
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_MONITORED_OUTCOME_COLUMN, Type.STRING),
            new SchemaColumn(DISPLAY_NAME_COLUMN, Type.STRING),
            new SchemaColumn(DELETED_COLUMN, Type.BOOLEAN),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };

    /* PROJECT */
    static final SchemaColumn[] DATA_QUALITY_PROJECT_HISTORY_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(DAY_COLUMN, Type.BIGINT),
    };

    /**
     * OBJECT_HISTORY_REFS holds the JSON list of ObjectHistoryRef read by
     * internalGetDataQualityObjectHistoryRefs.
     */
    static final SchemaColumn[] DATA_QUALITY_PROJECT_HISTORY_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OBJECT_HISTORY_REFS_COLUMN, Type.STRING),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };

    static final SchemaColumn[] DATA_QUALITY_PROJECT_LAST_KEY_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
    };

    static final SchemaColumn[] DATA_QUALITY_PROJECT_LAST_DATA_COLUMNS = new SchemaColumn[]{
            new SchemaColumn(UPDATE_TIME_COLUMN, Type.BIGINT),
            new SchemaColumn(ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_ERROR_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_WARNING_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_OK_COUNT_COLUMN, Type.INT),
            new SchemaColumn(WORST_EMPTY_COUNT_COLUMN, Type.INT),
            new SchemaColumn(LAST_RULE_COMPUTE_TIME_COLUMN, Type.BIGINT),
    };


    /**
     * Filled by getDatasetBuild; buildSuccess is true for SUCCESS or WARNING outcomes.
     */
    public static class DatasetBuild {
        /** Key of the project in which the dataset is computed */
        public String datasetProjectKey;
        /** Project-relative name of the dataset */
        public String datasetName;
        /** Project-relative partition spec of the data */
        public String partition;

        /** Id of an activity that built or cleared the dataset */
        public String jobId;

        /** Key of the project owning the job */
        public String jobProjectKey;

        /** End time of the job */
        public long buildEndTime;

        /** true for successful build or clear, false for failed */
        public boolean buildSuccess;
    }

    /**
     * Filled by getObjectBuild from a flow-object action row.
     */
    public static class ObjectBuild {
        /** Key of the project in which the object is computed */
        public String projectKey;
        /** Id of the object */
        public String id;

        /** Id of an activity that built or cleared the dataset */
        public String jobId;

        /** Key of the project owning the job */
        public String jobProjectKey;

        /** Start time of the job */
        public long buildStartTime;

        /** End time of the job */
        public long buildEndTime;

        /** true for successful build or clear, false for failed */
        public boolean buildSuccess;
    }

    /**
     * Columns of a metrics session row; readAllLastProjectMetrics selects them together with
     * metricsColumns.
     */
    SchemaColumn[] metricsSessionColumns = new SchemaColumn[] {
            new SchemaColumn("SESSION_INDEX", Type.INT),
            new SchemaColumn("PROJECT_KEY", Type.STRING),
            new SchemaColumn("OBJECT_ID", Type.STRING),
            new SchemaColumn("PARTITION", Type.STRING),
            new SchemaColumn("TIME_COMPUTE", Type.BIGINT),
            new SchemaColumn("HASH", Type.STRING)
    };

    SchemaColumn[] metricsDataColumns = new SchemaColumn[] {
            new SchemaColumn("METRIC_ID", Type.STRING),
            new SchemaColumn("VALUE_TYPE", Type.STRING),
            new SchemaColumn("VALUE", Type.STRING)
    };

    /**
     * History row layout: the session index that links to the session, plus the three data
     * columns, reusing the same SchemaColumn objects.
     */
    SchemaColumn[] metricsColumns = new SchemaColumn[] {
            new SchemaColumn("SESSION_INDEX", Type.INT),
            metricsDataColumns[0],
            metricsDataColumns[1],
            metricsDataColumns[2],
    };

    /**
     * One metric value at a compute time. The value is kept as its stored text, together with its
     * Type.
     */
    public static class MetricDataPoint {
        public Metric metric;
        public final String projectKey;
        public final String objectId;
        public final long time;
        public final String value;
        public final Type type;
        public final String partition;
        public final String hash;

        public MetricDataPoint(Metric metric, String projectKey, String objectId, long time, String value, Type type, String partition, String hash) {
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.metric = metric;
            this.time = time;
            this.value = value;
            this.type = type;
            this.partition = partition;
            this.hash = hash;
        }
    }

    /**
     * Status holding last and worst outcome counts. timestamp holds UPDATE_TIME for "last" rows
     * and DAY for history rows.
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

    /**
     * Adds the object id and deleted flag that both object status kinds share.
     */
    public static abstract class DataQualityObjectPoint extends DataQualityProjectPoint{
        public final String objectId;
        public final boolean deleted;

        protected DataQualityObjectPoint(String projectKey, String objectId, long timestamp, long lastRunRuleComputeTime, DataQualityOutcome last, DataQualityOutcome worst, boolean deleted) {
            super(projectKey, timestamp, lastRunRuleComputeTime, last, worst);
            this.objectId = objectId;
            this.deleted = deleted;
        }
    }

    /**
     * Object "last" status; worstMonitoredOutcome is null when the stored value is NULL.
     */
    public static class DataQualityLastObjectPoint extends DataQualityObjectPoint {
        public final String displayName;
        public final AbstractCheckContext.@Nullable CheckOutcome worstMonitoredOutcome;

        public DataQualityLastObjectPoint(String projectKey, String objectId, long timestamp, long lastRunRuleComputeTime, DataQualityOutcome last,
                                          DataQualityOutcome worst, String displayName, AbstractCheckContext.CheckOutcome worstMonitoredOutcome, boolean deleted) {
            super(projectKey, objectId, timestamp, lastRunRuleComputeTime, last, worst, deleted);
            this.displayName = displayName;
            this.worstMonitoredOutcome = worstMonitoredOutcome;
        }
    }

    /**
     * Object status for one day; timestamp holds that day.
     */
    public static class DataQualityHistoryObjectPoint extends DataQualityObjectPoint {
        public final boolean monitored;

        public DataQualityHistoryObjectPoint(String projectKey, String objectId, long computeDay, long lastRunRuleComputeTime, DataQualityOutcome last, DataQualityOutcome worst, boolean monitored, boolean deleted) {
            super(projectKey, objectId, computeDay, lastRunRuleComputeTime, last, worst, deleted);
            this.monitored = monitored;
        }
    }

	/**
	 * Newest daily status of a partition strictly before computeTime (DAY < computeTime), so a row
	 * whose DAY equals computeTime is not returned. Returns null when there is none.
	 */
	public DataQualityPartitionPoint getMostRecentDataQualityPartitionStatus(String projectKey, String objectId, String partitionId, long computeTime) throws SQLException {
		logger.debug("Getting DQ partition most recent daily status for " + String.join("/", projectKey, objectId, partitionId) + " before " + computeTime);
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_PARTITION_HISTORY"), "partition_history");
		Stream.of("DAY", "ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT", "WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT", "LAST_RULE_COMPUTE_TIME").forEach(builder::select);
		builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
				.where(EBF.col("OBJECT_ID").nullUnsafeEq(objectId))
				.where(EBF.col("PARTITION").nullUnsafeEq(EBF.cst(partitionId, Type.STRING)))
				.where(EBF.col("DAY").lt(computeTime));

		builder.order("DAY", QueryAst.OrderType.DESC).limit(1L);

		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMostRecentDataQualityPartitionStatus"); DSSDBConnection ac = acquireConnection();
			 PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
			ResultSet rs = select.executeQuery();
			if (rs.next()) {
				long computeDay = rs.getLong(1);
				long lastRunRuleComputeTime = rs.getLong(10);
				DataQualityOutcome outcome = readDataQualityOutcome(rs, 2);
				DataQualityOutcome worstDayDQOutcome = readDataQualityOutcome(rs, 6);
				return new DataQualityPartitionPoint(projectKey, objectId, partitionId, computeDay, lastRunRuleComputeTime, outcome, worstDayDQOutcome);
			}
			return null;
		}
	}


	/**
	 * Every object's daily status for a project with DAY in [startDay, endDay], both inclusive, in
	 * database order.
	 */
	public List<DataQualityHistoryObjectPoint> getDataQualityProjectHistoryTimeline(String projectKey, long startDay, long endDay) throws Exception {
		logger.debug("Getting object statuses for " + projectKey + " between " + startDay + " and " + endDay);
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_OBJECT_HISTORY"), "object_history");
		// Positions: 1–4 last counts, 5–8 worst counts, 9 MONITORED, 10 DELETED, 11
		// LAST_RULE_COMPUTE_TIME, 12 DAY, 13 OBJECT_ID.
		Stream.of("ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT",
				"WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT",
				"MONITORED", "DELETED", "LAST_RULE_COMPUTE_TIME", "DAY", "OBJECT_ID").forEach(builder::select);
		builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
				.where(EBF.col("DAY").gte(startDay))
				.where(EBF.col("DAY").lte(endDay));

		List<DataQualityHistoryObjectPoint> points = new ArrayList<>();
		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getDataQualityProjectHistoryTimeline");
			 DSSDBConnection ac = acquireConnection();
			 PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
			ResultSet rs = select.executeQuery();
			while (rs.next()) {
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

	/**
	 * Project daily statuses with DAY in [startComputeTime, endComputeTime], both inclusive.
	 */
	public List<DataQualityProjectPoint> getDataQualityProjectTimeline(String projectKey, long startComputeTime, long endComputeTime) throws SQLException {
		logger.debug("Getting DQ ruleset status timeline for " + projectKey + " between " + startComputeTime + " and " + endComputeTime);
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_PROJECT_HISTORY"), "project_history");
		Stream.of("DAY", "ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT", "WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT", "LAST_RULE_COMPUTE_TIME").forEach(builder::select);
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

	/**
	 * Newest project daily status at or before computeTime (DAY <= computeTime), or null.
	 */
	public DataQualityProjectPoint getMostRecentDataQualityProjectStatus(String projectKey, long computeTime) throws SQLException {
		logger.debug("Getting DQ ruleset most recent daily status for " + projectKey + " before " + computeTime);
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_PROJECT_HISTORY"), "project_history");
		int computeDayIdx = builder.select("DAY").getIndex();
		int lastRunRuleComputeTimeIdx = builder.select("LAST_RULE_COMPUTE_TIME").getIndex();
		int lastIdx = selectDataQualityOutcome(builder);
		int worstIdx = selectDataQualityWorstOutcome(builder);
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
	 * Points from a project's daily row to one object's daily row. Parsed from JSON; a computeDay
	 * of -1 is skipped by getExactDataQualityObjectStatusesForHistoryRefList.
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
	 * OBJECT_HISTORY_REFS of the newest project history row whose DAY satisfies timeCondition. No
	 * row, a NULL column or unparseable JSON all give an empty list; the last case is logged.
	 */
	private List<ObjectHistoryRef> internalGetDataQualityObjectHistoryRefs(String projectKey, ExpressionBuilder timeCondition) throws SQLException {
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_PROJECT_HISTORY"), "project_history");
		int objectHistoryRefsIdx = builder.select("OBJECT_HISTORY_REFS").getIndex();
		builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
				.where(timeCondition);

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
	 * One entry of the COMPUTED_RULES JSON; getHistoryChecks uses id and sessionIndex to find the
	 * rule's check history row.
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
     * Partition status; timestamp is UPDATE_TIME for "last" rows and DAY for history rows.
     */
    public static class DataQualityPartitionPoint extends DataQualityProjectPoint {
        public final String objectId, partitionId;

        public DataQualityPartitionPoint(String projectKey, String objectId,
                                         String partitionId, long timestamp, long lastRunRuleComputeTime, DataQualityOutcome last, DataQualityOutcome worst) {
            super(projectKey, timestamp, lastRunRuleComputeTime, last, worst);
            this.objectId = objectId;
            this.partitionId = partitionId;
        }
    }

    /**
     * One check result with its session index, run origin and parsed rule; the rule is null when
     * the stored JSON is blank.
     */
    public static class CheckDataPoint {
        public final String projectKey, objectId;
        public final DataQualityRule check;
        public final long time;
        public final AbstractCheckContext.CheckOutcome outcome;
        public final String name;
        public final String message;
        public final String partition;
        public final int sessionIndex;
        public final DataQualityRunOrigin runOrigin;

        public CheckDataPoint(DataQualityRule check, String projectKey, String objectId, long time, String name, AbstractCheckContext.CheckOutcome outcome,
                              String message, String partition, int sessionIndex, DataQualityRunOrigin runOrigin) {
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
	 * History row of each computed rule for a partition, found by session index and rule name.
	 * Project, object and partition are inlined as placeholders, and the two markers are rebound
	 * per rule. Rules without a row are absent; the map uses ComputedRule identity, since that
	 * class defines no equals.
	 */
	public Map<ComputedRule, CheckDataPoint> getHistoryChecks(String projectKey, String objectId, String partitionId, List<ComputedRule> computedRules) throws SQLException {
		logger.debug("Getting " + computedRules.size() + " history checks for " + String.join("/", projectKey, objectId, partitionId));
		Map<ComputedRule, CheckDataPoint> computed = new HashMap<>();
		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getHistoryChecks"); DSSDBConnection ac = acquireConnection()) {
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

			StringSubstitutor substitutor = new StringSubstitutor(placeholders, "${", "}");
			query = substitutor.replace(query);

			try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
				for (ComputedRule rule : computedRules) {
					select.setInt(1, rule.sessionIndex);
					select.setString(2, rule.id);

					ResultSet rs = select.executeQuery();
					if (rs.next()) {
						String checkData = rs.getString(1);
						// The outcome must be a CheckOutcome name, or valueOf throws.
						AbstractCheckContext.CheckOutcome outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(2));
						String message = rs.getString(3);
						long time = rs.getLong(4);
						DataQualityRunOrigin runOrigin = DataQualityRunOrigin.parse(parseNullableString(rs.getString(5)));
						DataQualityRule check = StringUtils.isBlank(checkData) ? null : JSON.parse(checkData, DataQualityRule.class);
						CheckDataPoint point = new CheckDataPoint(check, projectKey, objectId, time, rule.id, outcome, message, partitionId, rule.sessionIndex, runOrigin);
						computed.put(rule, point);
					}
				}
			}

		}
		return computed;
	}

	/**
	 * Object daily statuses named by history refs, keyed by object id. Refs with no row are
	 * absent, and a later ref for the same object overwrites an earlier one.
	 */
	public Map<String, DataQualityHistoryObjectPoint> getExactDataQualityObjectStatusesForHistoryRefList(String projectKey, Collection<ObjectHistoryRef> historyRefs) throws SQLException {
		logger.debug("Getting object statuses for " + projectKey + " over " + historyRefs.size() + " objects");
		SelectQueryBuilder builder = new SelectQueryBuilder();
		builder.from(resolveTable("DATA_QUALITY_OBJECT_HISTORY"), "object_history");
		Stream.of("ERROR_COUNT", "WARNING_COUNT", "OK_COUNT", "EMPTY_COUNT",
				"WORST_ERROR_COUNT", "WORST_WARNING_COUNT", "WORST_OK_COUNT", "WORST_EMPTY_COUNT",
				"MONITORED", "DELETED", "LAST_RULE_COMPUTE_TIME").forEach(builder::select);
		builder.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
				.where(EBF.col("OBJECT_ID").nullUnsafeEq(EBF.expr("?")))
				.where(EBF.col("DAY").nullUnsafeEq(EBF.expr("?")));
		Map<String, DataQualityHistoryObjectPoint> computed = new HashMap<>();
		try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getExactDataQualityObjectStatusesForHistoryRefList");
			 DSSDBConnection ac = acquireConnection();
			 PreparedStatement select = ac.prepareNonPersistedStatement(builder.toSQL(getDialect()))) {
			for (ObjectHistoryRef ref : historyRefs) {
				if (ref.computeDay == -1) continue; // Skip refs without a compute day
				select.setString(1, ref.objectId);
				select.setLong(2, ref.computeDay);
				ResultSet rs = select.executeQuery();
				if (rs.next()) {
					computed.put(ref.objectId, new DataQualityHistoryObjectPoint(projectKey, ref.objectId, ref.computeDay,
							rs.getLong(11), readDataQualityOutcome(rs, 1), readDataQualityOutcome(rs, 5), rs.getBoolean(9), rs.getBoolean(10)));
				}

			}
		}
		return computed;
	}

    /**
     * Last values of one metric across partitions; unlike getLastMetrics, no "__null__" metric id
     * exclusion is added.
     */
    public List<MetricDataPoint> getLastMetricValues(final AnyLoc loc, final String metricId) throws Exception {
        logger.trace(() -> "Getting last computed values of " + metricId + " for " + loc.getFullName());
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastMetricValues.metricId")) {

            List<MetricDataPoint> computed = Lists.newArrayList();

            readLastMetrics(new MetricDataPointConsumer() {

                @Override
                public void setParameters(PreparedStatement select) throws SQLException {
                    select.setString(1, loc.getProjectKey());
                    setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                    select.setString(3, metricId);
                }

                @Override
                public String getFilterClause(boolean last) {
                    return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("METRIC_ID") + " = ?";
                }

                @Override
                public boolean handle(MetricDataPoint point) throws Exception {
                    computed.add(point);
                    return true;
                }

                @Override
                public boolean caresAboutOrder() {
                    return false;
                }
            });

            return computed;
        }
    }

    /**
     * Last values of selected metrics for one partition. An empty id list returns at once, since
     * inValues would have nothing to list.
     */
    public List<MetricDataPoint> getLastMetricValues(final AnyLoc loc, final String partitionId, final List<String> metricIds) throws Exception {
        logger.trace(() -> "Getting last computed values of " + metricIds.size() + " metrics for " + loc.getFullName());
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastMetricValues.metricIds")) {

            List<MetricDataPoint> computed = Lists.newArrayList();
            if (metricIds.isEmpty()) {
                logger.traceV("No metrics selected for %s. You need to select columns.", loc.getFullName());
                return computed;
            }

            readLastMetrics(new MetricDataPointConsumer() {

                @Override
                public void setParameters(PreparedStatement select) throws SQLException {
                    select.setString(1, loc.getProjectKey());
                    setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                    setNotNullStringParameter(select, 3, partitionId, "NP");
                }

                @Override
                public String getFilterClause(boolean last) {
                    // inValues writes the metric ids into the SQL, so only three markers are
                    // bound.
                    return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("PARTITION") + " = ? AND " + com.daltetra.dip.pivot.backend.sql.utils.QueryUtils.inValues(getDialect(), "s." + quote("METRIC_ID"), metricIds, null, Type.STRING);
                }

                @Override
                public boolean handle(MetricDataPoint point) throws Exception {
                    computed.add(point);
                    return true;
                }

                @Override
                public boolean caresAboutOrder() {
                    return false;
                }
            });

            return computed;
        }
    }

    /**
     * Drives readLastChecks and readChecks the same way MetricDataPointConsumer drives the metric
     * readers; reverseOrder adds DESC when ordering is on.
     */
    public interface CheckDataPointConsumer {

        public boolean caresAboutOrder();
        public default boolean reverseOrder() {
            return false;
        }
        public String getFilterClause(boolean last);
        public void setParameters(PreparedStatement select) throws SQLException;
        public boolean handle(CheckDataPoint point) throws Exception;
    }

    /**
     * Last result of every rule of a partition, keyed by the stored NAME; a repeated name keeps
     * the last row read.
     */
    public Map<String, CheckDataPoint> getLastDatasetRulesStatus(final String projectKey, final String objectId, final String partitionId) throws Exception {
        logger.debug("Getting last computed rules for " + projectKey + "." + objectId + " (" + partitionId + ")");
        final Map<String, CheckDataPoint> computed = new HashMap<>();

        readLastChecks(new CheckDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, projectKey);
                setNotNullStringParameter(select, 2, objectId, "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
            }

            @Override
            public boolean handle(CheckDataPoint point) {
                computed.put(point.name, point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("PARTITION") + " = ?";
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });
        return computed;
    }

    /**
     * Partitions covered by the newest run of the object's checks, read newest first. The first
     * point's partition is always added; if that point's run origin is not multi-partition
     * capable, the scan stops there. Otherwise each later point whose origin sameRunAs the first
     * adds its partition too.
     */
    public Set<String> getLastRunPartitions(String projectKey, String objectId) throws Exception {
        logger.debug("Getting last computed partitions for " + projectKey + "." + objectId);
        final Set<String> computed = new HashSet<>();

        readLastChecks(new CheckDataPointConsumer() {
            // Holds the first point's run origin. It stays null until then, and is set only when
            // that origin can span partitions.
            DataQualityRunOrigin origin;

            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, projectKey);
                setNotNullStringParameter(select, 2, objectId, "__null__");
            }

            @Override
            public boolean handle(CheckDataPoint point) {
                if (origin == null) {
                    computed.add(point.partition);
                    if (!point.runOrigin.isMultiPartitionCapable()) {
                        return false;
                    }
                    origin = point.runOrigin;
                } else if (origin.sameRunAs(point.runOrigin)) {
                    computed.add(point.partition);
                }
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ?";
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }

            @Override
            public boolean reverseOrder() {
                return true;
            }
        });
        return computed;
    }

    /**
     * Last checks of an object across partitions, excluding rows whose name is the "__null__"
     * marker.
     */
    public List<CheckDataPoint> getLastChecks(final AnyLoc loc) throws Exception {
        logger.debug("Getting last computed checks for " + loc.getFullName());
        final List<CheckDataPoint> computed = Lists.newArrayList();
        readLastChecks(new CheckDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
            }

            @Override
            public boolean handle(CheckDataPoint point) throws Exception {
                computed.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("NAME") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });
        return computed;
    }

    /**
     * Last checks of one partition, excluding "__null__" names.
     */
    public List<CheckDataPoint> getLastChecks(final AnyLoc loc, final String partitionId) throws Exception {
        logger.debug("Getting last computed checks for " + loc.getFullName() + " (" + partitionId + ")");
        final List<CheckDataPoint> computed = Lists.newArrayList();

        readLastChecks(new CheckDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
            }

            @Override
            public boolean handle(CheckDataPoint point) throws Exception {
                computed.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("PARTITION") + " = ? AND s." + quote("NAME") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });
        return computed;
    }

    /**
     * Like the partition variant, but without excluding "__null__" names.
     */
    public List<CheckDataPoint> getLastChecks(String projectKey, String objectId, String partitionId) throws Exception {
        logger.debug("Getting last computed checks (including deleted)  for " + projectKey + "." + objectId + " (" + partitionId + ")");
        final List<CheckDataPoint> computed = Lists.newArrayList();
        readLastChecks(new CheckDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, projectKey);
                setNotNullStringParameter(select, 2, objectId, "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
            }

            @Override
            public boolean handle(CheckDataPoint point) {
                computed.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("PARTITION") + " = ?";
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });
        return computed;
    }

    /**
     * Reads the last computed checks
     *
     * Visits all checks until told to stop by the consumer
     */
    public void readLastChecks(CheckDataPointConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readLastChecks");
             DSSDBConnection ac = acquireConnection()) {
            // Positions: 1 TIME_COMPUTE, 2 PARTITION, 3 NAME, 4 CHECK_JSON, 5 OUTCOME, 6 MESSAGE,
            // 7 PROJECT_KEY, 8 OBJECT_ID, 9 SESSION_INDEX, 10 RUN_ORIGIN, all from the "last"
            // table aliased s.
            String query = "SELECT s." + quote("TIME_COMPUTE") + ", s." + quote("PARTITION") + ", s." + quote("NAME")+ ", s." + quote("CHECK_JSON")
            + ", s." + quote("OUTCOME") + ", s." + quote("MESSAGE") + ", s." + quote("PROJECT_KEY") + ", s." + quote("OBJECT_ID")
            + ", s." + quote("SESSION_INDEX") + ", s." + quote("RUN_ORIGIN") + " ";
            query += "FROM " + getQuotedFullResolvedTableName("CHECKS_LAST") + " s";
            String clause = consumer.getFilterClause(true);
            query += StringUtils.isBlank(clause) ? "" : " WHERE " + clause;
            // Ordering is applied only when the consumer asks for it; DESC is added only when
            // reverseOrder is also true.
            if (consumer.caresAboutOrder())
                query += " ORDER BY s." + quote("TIME_COMPUTE") + (consumer.reverseOrder() ? " DESC" : "");
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)){
                consumer.setParameters(select);
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    long time = rs.getLong(1);
                    String partition = rs.getString(2);
                    String name = parseNullableString(rs.getString(3));
                    String cjson = rs.getString(4);
                    AbstractCheckContext.CheckOutcome outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(5));
                    String message = rs.getString(6);
                    String projectKey = rs.getString(7);
                    String objectId = parseNullableString(rs.getString(8));
                    int sessionIndex = rs.getInt(9);
                    DataQualityRunOrigin runOrigin = DataQualityRunOrigin.parse(parseNullableString(rs.getString(10)));
                    DataQualityRule check = StringUtils.isBlank(cjson) ? null : JSON.parse(cjson, DataQualityRule.class);
                    // A consumer returning false ends the scan; the remaining rows are not read.
                    if (!consumer.handle(new CheckDataPoint(check, projectKey, objectId, time, name, outcome, message, partition, sessionIndex, runOrigin)))
                        break;
                }
            }
         }
    }

    /**
     * Formats "projectKey.scenarioId".
     */
    protected String identifierFor(Scenario scenario) {
        return scenario.getProjectKey()  + "." + scenario.getId();
    }

    protected String identifierFor(ScenarioRun scenarioRun) {
        // Formats "projectKey.scenarioId#runId".
        return identifierFor(scenarioRun.getScenario()) + "#" + scenarioRun.getRunId();
    }

    protected String identifierFor(TriggerFire triggerFire) {
        // Formats "projectKey.scenarioId.triggerId", the same shape as the trigger-state cache
        // key.
        return triggerFire.getProjectKey() + "." + triggerFire.getScenarioId() + "." + triggerFire.getTrigger().getId();
    }

    protected String identifierFor(StepRun stepRun) {
        ScenarioRun scenarioRun = stepRun.getScenarioRun();
        // Formats "projectKey.scenarioId#runId/stepId#stepRunId".
        return identifierFor(scenarioRun) + "/" + stepRun.getStep().getId() + "#" + stepRun.getRunId();
    }

    /* ********************************************************** */
    /*                           FLOWS                            */
    /* ********************************************************** */
    private static final SchemaColumn[] jobsViewColumns = new SchemaColumn[] {
            new SchemaColumn("JOB_PROJECT_KEY", Type.STRING),
            new SchemaColumn("JOB_ID", Type.STRING),
            new SchemaColumn("TIME_START", Type.DATE),
            new SchemaColumn("TIME_END", Type.DATE),
            new SchemaColumn("STABLE_STATE", Type.BOOLEAN),
            new SchemaColumn("STATE", Type.STRING),
            new SchemaColumn("WARNINGS_COUNT", Type.BIGINT),
            new SchemaColumn("SCENARIO_PROJECT_KEY", Type.STRING),
            new SchemaColumn("SCENARIO_ID", Type.STRING),
            new SchemaColumn("SCENARIO_RUN_ID", Type.STRING),
            new SchemaColumn("STEP_ID", Type.STRING),
            new SchemaColumn("STEP_RUN_ID", Type.STRING),
            new SchemaColumn("JOB_DEF_TYPE", Type.STRING),
            new SchemaColumn("JOB_DEF_TRIGGER_TYPE", Type.STRING),
            new SchemaColumn("JOB_DEF_INITIATOR", Type.STRING),
            new SchemaColumn("JOB_DEF_INITIATED", Type.DATE),
            new SchemaColumn("JOB_DEF_REFRESH_METASTORE", Type.BOOLEAN),
            new SchemaColumn("JOB_DEF_OUTPUTS", Type.STRING)};

    /* ********************************************************** */
    /*                        SCENARIO RUNS                       */
    /* ********************************************************** */

    private static final String SCENARIO_NAME_COLUMN = "SCENARIO_NAME";
    /**
     * SCENARIO_NAME, TRIGGER_NAME and SCENARIO_RUN_AS_USER are not table columns;
     * pushOneScenarioRun derives them from the JSON.
     */
    private static final String TRIGGER_NAME_COLUMN = "TRIGGER_NAME";
    private static final String SCENARIO_RUN_AS_USER_COLUMN = "SCENARIO_RUN_AS_USER";
    /**
     * Output columns of the scenario-runs view. Apart from the three derived ones, each name must
     * be selected by pushScenarioRuns, or the columnIndices lookup fails.
     */
    private static final SchemaColumn[] scenarioRunsViewColumns = new SchemaColumn[] {
            new SchemaColumn("SCENARIO_PROJECT_KEY", Type.STRING),
            new SchemaColumn("SCENARIO_ID", Type.STRING),
            new SchemaColumn("SCENARIO_RUN_ID", Type.STRING),
            new SchemaColumn("TIME_START", Type.DATE),
            new SchemaColumn("TIME_END", Type.DATE),
            new SchemaColumn("OUTCOME", Type.STRING),
            new SchemaColumn("WARNINGS_COUNT", Type.BIGINT),
            new SchemaColumn(SCENARIO_NAME_COLUMN, Type.STRING),
            new SchemaColumn(TRIGGER_NAME_COLUMN, Type.STRING),
            new SchemaColumn(SCENARIO_RUN_AS_USER_COLUMN, Type.STRING),
            new SchemaColumn("RUN_AS_USER_IDENTIFIER", Type.STRING),
            new SchemaColumn("RUN_AS_USER_VIA", Type.STRING)
    };

    /* ********************************************************** */
    /*                        FLOW ACTIONS                        */
    /* ********************************************************** */

    private static final SchemaColumn[] flowActionsViewColumns = new SchemaColumn[] {
            new SchemaColumn("PROJECT_KEY", Type.STRING),
            new SchemaColumn("OBJECT_ID", Type.STRING),
            new SchemaColumn("PARTITION", Type.STRING),
            new SchemaColumn("JOB_PROJECT_KEY", Type.STRING),
            new SchemaColumn("JOB_ID", Type.STRING),
            new SchemaColumn("ACTIVITY_ID", Type.STRING),
            new SchemaColumn("SCENARIO_PROJECT_KEY", Type.STRING),
            new SchemaColumn("SCENARIO_ID", Type.STRING),
            new SchemaColumn("SCENARIO_RUN_ID", Type.STRING),
            new SchemaColumn("STEP_ID", Type.STRING),
            new SchemaColumn("STEP_RUN_ID", Type.STRING),
            new SchemaColumn("TIME_START", Type.DATE),
            new SchemaColumn("TIME_END", Type.DATE),
            new SchemaColumn("OUTCOME", Type.STRING),
            new SchemaColumn("RESULT", Type.STRING),
            new SchemaColumn("WARNINGS_COUNT", Type.BIGINT),
            new SchemaColumn("TYPE", Type.STRING),
            new SchemaColumn("IS_LAST", Type.BOOLEAN)
    };

    /**
     * Builds one output row for the jobs view. job_def_ columns come from the parsed JOB_DEF JSON
     * and stay unset when it is blank. Time columns are reformatted as dates, and the rest are
     * copied from the result set.
     */
    @VisibleForTesting
    Row pushOneJob(final ColumnFactory cf, final RowFactory rf, ResultSet rs, ResultSetMetaData rsmd, Map<String, Integer> columnIndices) throws SQLException {
        Row row = rf.row();

        String jobDefData = rs.getString("JOB_DEF");
        JobDef jobDef = StringUtils.isNotBlank(jobDefData) ? JSON.parse(jobDefData, JobDef.class) : null;

        for (SchemaColumn schemaColumn : ReadOnlyJobsInternalDB.getJobsViewColumnsForInternalStatsDataset()) {
            String columnName = schemaColumn.getName();

            String jobDefPrefix = "job_def_";
            if (columnName.startsWith(jobDefPrefix)) {
                if (jobDef != null) {
                    // The part after "job_def_" selects the JobDef field; for example,
                    // job_def_trigger_type gives "trigger_type", which is read from triggeredFrom.
                    String fieldName = columnName.substring(jobDefPrefix.length());
                    if ("type".equals(fieldName)) {
                        if (jobDef.type != null) {
                            row.put(cf.column(columnName), jobDef.type.toString());
                        }
                    } else if ("trigger_type".equals(fieldName)) {
                        if (jobDef.triggeredFrom != null) {
                            row.put(cf.column(columnName), jobDef.triggeredFrom.toString());
                        }
                    } else if ("initiator".equals(fieldName)) {
                        row.put(cf.column(columnName), jobDef.initiator);
                    } else if ("initiated".equals(fieldName)) {
                        row.put(cf.column(columnName), DKUtils.isoFormatReadableByDateFormat(jobDef.initiationTimestamp));
                    } else if ("refresh_metastore".equals(fieldName)) {
                        row.put(cf.column(columnName), jobDef.refreshHiveMetastore);
                    } else if ("outputs".equals(fieldName)) {
                        if (jobDef.outputs != null) {
                            // Outputs are written as JSON text.
                            row.put(cf.column(columnName), JSON.json(jobDef.outputs));
                        }
                    }
                }
            } else if (columnName.equalsIgnoreCase("TIME_START") || columnName.equalsIgnoreCase("TIME_END")) {
                // ISO formatting
                int i = columnIndices.get(columnName);
                String valueAsDSSString = getDialect().getValueAsDSSString(rs, rsmd.getColumnType(i), i, new SchemaColumn(columnName, Type.BIGINT), true, true, DateTimeZone.getDefault());
                if (StringUtils.isNotBlank(valueAsDSSString)) {
                    row.put(cf.column(columnName), DKUtils.isoFormatReadableByDateFormat(Long.parseLong(valueAsDSSString)));
                }
            } else {
                int i = columnIndices.get(columnName);
                row.put(cf.column(columnName), getDialect().getValueAsDSSString(rs, rsmd.getColumnType(i), i, schemaColumn, true, true, DateTimeZone.getDefault()));
            }
        }
        return row;
    }

    /**
     * Delegates with the location's project key and id.
     */
    public List<CheckDataPoint> getChecks(final AnyLoc loc, final String partitionId, final String checkName) throws Exception {
        return getChecks(loc.getProjectKey(), loc.getId(), partitionId, checkName);
    }

    /**
     * History of one check name for a partition, oldest first. The filter mixes s. session columns
     * and h. history columns, both of which readChecks' join provides.
     */
    public List<CheckDataPoint> getChecks(String projectKey, String objectId, final String partitionId, final String name) throws Exception {
        logger.debug("Getting data of check " + name + " for " + objectId + "on project" + projectKey);

        final List<CheckDataPoint> data = Lists.newArrayList();

        CheckDataPointConsumer consumer = new CheckDataPointConsumer() {

            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, projectKey);
                setNotNullStringParameter(select, 2, objectId, "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
                select.setString(4, name);
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("PARTITION") + " = ? AND h." + quote("NAME") + " = ? AND h." + quote("NAME") + " != " + quoteString("__null__");
            }

            @Override
            public boolean handle(CheckDataPoint point) {
                data.add(point);
                return true;
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }
        };

        readChecks(consumer);

        return data;
    }

    /**
     * History of one check name over every partition of the object, oldest first; only three
     * markers.
     */
    public List<CheckDataPoint> getChecks(final AnyLoc loc, final String checkName) throws Exception {
        logger.debug("Getting data of check " + checkName + " for " + loc.getFullName() + " (any partition)");

        final List<CheckDataPoint> data = Lists.newArrayList();

        CheckDataPointConsumer consumer = new CheckDataPointConsumer() {

            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                select.setString(3, checkName);
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND h." + quote("NAME") + " = ? AND h." + quote("NAME") + " != " + quoteString("__null__");
            }

            @Override
            public boolean handle(CheckDataPoint point) {
                data.add(point);
                return true;
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }
        };

        readChecks(consumer);

        return data;
    }


    /**
     * Same mapping as readLastChecks, but over check history joined with sessions on
     * SESSION_INDEX. The consumer receives false so its clause can use both h. and s. columns.
     */
    public void readChecks(CheckDataPointConsumer consumer) throws Exception {
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readChecks"); DSSDBConnection ac = acquireConnection()) {
            String query = "SELECT s." + quote("TIME_COMPUTE") + ", s." + quote("PARTITION") + ", h." + quote("NAME") + ", h." + quote("CHECK_JSON")
                    + ", h." + quote("OUTCOME") + ", h." + quote("MESSAGE") + ", s." + quote("PROJECT_KEY") + ", s." + quote("OBJECT_ID")
                    + ", s." + quote("SESSION_INDEX") + ", s." + quote("RUN_ORIGIN") + " ";

            query += "FROM " + getQuotedFullResolvedTableName("CHECKS_HISTORY") + " h INNER JOIN " + getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " s ON s." + quote("SESSION_INDEX") + " = h." + quote("SESSION_INDEX");

            String clause = consumer.getFilterClause(false);
            query += StringUtils.isBlank(clause) ? "" : (" WHERE " + clause);

            if (consumer.caresAboutOrder()) {
                query += " ORDER BY s." + quote("TIME_COMPUTE");
                if (consumer.reverseOrder()) {
                    query += " DESC";
                }
            }

            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                consumer.setParameters(select);

                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    long time = rs.getLong(1);
                    String partition = rs.getString(2);
                    String name = parseNullableString(rs.getString(3));
                    String checkData = rs.getString(4);
                    CheckOutcome outcome = CheckOutcome.valueOf(rs.getString(5));
                    String message = rs.getString(6);
                    String projectKey = rs.getString(7);
                    String objectId = parseNullableString(rs.getString(8));
                    int sessionIndex = rs.getInt(9);
                    DataQualityRunOrigin runOrigin = DataQualityRunOrigin.parse(parseNullableString(rs.getString(10)));

                    DataQualityRule check = StringUtils.isBlank(checkData) ? null : (DataQualityRule) JSON.parse(checkData, DataQualityRule.class);

                    if (!consumer.handle(new CheckDataPoint(check, projectKey, objectId, time, name, outcome, message, partition, sessionIndex, runOrigin)))
                        break;
                }
            }
        }
    }

    /**
     * Parses the rule JSON and recomputes its display name; blank input gives "".
     */
    private String getCheckDisplayName(String checkData) {
        if (StringUtils.isBlank(checkData)) return "";
        DataQualityRule check = (DataQualityRule) JSON.parse(checkData, DataQualityRule.class);
        check.updateDisplayName();
        return check.displayName;
    }

    /**
     * Every rule name ever recorded in check history for a dataset, optionally for one partition,
     * mapped to a display name. The display name comes from one of the rule's stored JSON values,
     * picked per name by MIN. All values are inlined as quoted literals.
     */
    public Map<String, String> getAllRulesThatEverExisted(String projectKey, String datasetName, @Nullable String partition) throws Exception {
        Map<String, String> result = new HashMap<>();
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getAllRulesThatEverExisted"); DSSDBConnection ac = acquireConnection()) {
            String query = "SELECT h." + quote("NAME") + ", MIN(" +  quote("CHECK_JSON") +  ") FROM " + getQuotedFullResolvedTableName("CHECKS_HISTORY") + " h INNER JOIN " + getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " s ON s."
                + quote("SESSION_INDEX") + " = h." + quote("SESSION_INDEX") + " WHERE  s." + quote("PROJECT_KEY") + " = " + quoteString(projectKey) + " AND  s." + quote("OBJECT_ID") + " = " + quoteString(datasetName) + (partition != null ? (" AND s." + quote("PARTITION") + " = " + quoteString(partition)) : "") + " GROUP BY h." + quote("NAME");

            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    String checkData = rs.getString(2);
                    result.put(rs.getString(1), getCheckDisplayName(checkData));
                }
            }
        }
        return result;
    }

    /**
     * Session columns as they were before RUN_ORIGIN existed; checksSessionColumns appends that
     * column.
     */
    protected SchemaColumn[] checksSessionColumnsLegacyBeforeV15 = new SchemaColumn[] {
            new SchemaColumn("SESSION_INDEX", Type.INT),
            new SchemaColumn("PROJECT_KEY", Type.STRING),
            new SchemaColumn("OBJECT_ID", Type.STRING),
            new SchemaColumn("PARTITION", Type.STRING),
            new SchemaColumn("TIME_COMPUTE", Type.BIGINT)
    };

    SchemaColumn runOriginColumn = new SchemaColumn("RUN_ORIGIN", Type.STRING);

    SchemaColumn[] checksSessionColumns = ObjectArrays.concat(checksSessionColumnsLegacyBeforeV15, runOriginColumn);

    SchemaColumn[] checksDataColumns = new SchemaColumn[] {
            new SchemaColumn("NAME", Type.STRING),
            new SchemaColumn("CHECK_JSON", Type.STRING),
            new SchemaColumn("OUTCOME", Type.STRING),
            new SchemaColumn("MESSAGE", Type.STRING)
    };

    /**
     * Check history row layout: the session index plus the four data columns.
     */
    SchemaColumn[] checksColumns = new SchemaColumn[] {
            new SchemaColumn("SESSION_INDEX", Type.INT),
            checksDataColumns[0],
            checksDataColumns[1],
            checksDataColumns[2],
            checksDataColumns[3]
    };

    /**
     * The 18 tables of the jobs database; the _NULLS tables are not listed.
     */
    public static final List<String> TABLES = ImmutableList.of("JOB",
            "SCENARIO_RUNS", "TRIGGER_FIRES", "STEP_RUNS",
            "FLOW_OBJECT_ACTION", "FLOW_OBJECT_ACTION_HISTORY",
            "METRICS_SESSIONS", "METRICS_HISTORY", "METRICS_LAST",
            "CHECKS_SESSIONS", "CHECKS_HISTORY", "CHECKS_LAST",
            "DATA_QUALITY_PARTITION_LAST", "DATA_QUALITY_PARTITION_HISTORY",
            "DATA_QUALITY_OBJECT_LAST", "DATA_QUALITY_OBJECT_HISTORY",
            "DATA_QUALITY_PROJECT_HISTORY", "DATA_QUALITY_PROJECT_LAST");

    protected String getList(SchemaColumn[]... columns) {
        // Column list with no prefix, for single-table queries.
        return getList("", columns);
    }

    protected String getList(String prefix, SchemaColumn[]... columns) {
        return getList(prefix, Collections.emptyList(), columns);
    }

    /**
     * Joins the quoted names with ", " plus the prefix, skipping names in ignoredColumns. Example:
     * prefix "s." and columns A, B give s.<quoted A>, s.<quoted B>. If every column is skipped,
     * the result is just the prefix.
     */
    protected String getList(String prefix, List<String> ignoredColumns, SchemaColumn[]... columns) {
        List<String> columns_ = Lists.newArrayList();
        for (SchemaColumn[] columnGroup : columns) {
            for (SchemaColumn column : columnGroup) {
                String columnName = column.getName();
                if (!ignoredColumns.contains(columnName)) {
                    columns_.add(quote(columnName));
                }
            }
        }
        return prefix + Joiner.on(", " + prefix).join(columns_);
    }

    /**
     * Binds valueForNull instead of SQL NULL when the value is null, empty or blank; for example,
     * "" is bound as "__null__" or "NP".
     */
    public static void setNotNullStringParameter(PreparedStatement preparedStatement, int parameterIndex, @Nullable String parameterValue, @NonNull String valueForNull) throws SQLException {
        preparedStatement.setString(parameterIndex, getNotNullStringParameterOrDefault(parameterValue, valueForNull));
    }

    static String getNotNullStringParameterOrDefault(@Nullable String potentialNullParameterValue, String defaultValue) {
        return StringUtils.defaultIfBlank(potentialNullParameterValue, defaultValue);
    }

    private static String parseNullableString(@Nullable String nullableString) {
        // Reverses the null marker on read: "__null__" becomes "", and any other value, including
        // null, is returned unchanged.
        return "__null__".equals(nullableString) ? "" : nullableString;
    }

    static ExpressionBuilder buildNullableWhere(String column, @Nullable Object potentialNullObject) {
        ExpressionBuilder col = EBF.col(column);
        // Null gives IS NULL, because an equality with NULL never matches; any other value gives a
        // plain equality.
        return potentialNullObject == null ? col.isnull() : col.eq(potentialNullObject);
    }

    /**
     * Comma-separated "NAME sqltype" definitions, with each type taken from the dialect.
     */
    String getDefinition(SchemaColumn[]... columns) {
        List<String> strColumns = Lists.newArrayList();
        for (SchemaColumn[] columnGroup : columns) {
            for (SchemaColumn column : columnGroup) {
                strColumns.add(getDefinition(column));
            }
        }
        return Joiner.on(", ").join(strColumns);
    }

    String getDefinition(SchemaColumn column) {
        return column.getName() + " " + getDialect().getSQLType(column, null).sqlDecl;
    }

    /**
     * Maps a JOB row. STATE is parsed only when the state is stable. TIME_START and TIME_END
     * become -1 when NULL. Step and run ids are read only when SCENARIO_ID is non-empty.
     */
    private FlowExecutionService2.JobSummary getJS(ResultSet rs) throws SQLException {
        FlowExecutionService2.JobSummary js = new FlowExecutionService2.JobSummary();
        String def = rs.getString("JOB_DEF");
        if (def != null) {
            js.def = JSON.parse(def, JobDef.class);
        }
        js.stableState = rs.getBoolean("STABLE_STATE");
        if (js.stableState) {
            js.state = JobState.valueOf(rs.getString("STATE"));
        }
        js.warningsCount = rs.getInt("WARNINGS_COUNT");
        long st = rs.getLong("TIME_START");
        // getLong returns 0 for NULL, so wasNull together with 0 marks a missing value.
        if (rs.wasNull() && st == 0) {
            js.startTime = -1;
        } else {
            js.startTime = st;
        }
        long et = rs.getLong("TIME_END");
        if (rs.wasNull() && et == 0) {
            js.endTime = -1;
        } else {
            js.endTime = et;
        }

        js.scenarioId = rs.getString("SCENARIO_ID");
        js.scenarioProjectKey = rs.getString("SCENARIO_PROJECT_KEY");
        if (js.scenarioId != null && js.scenarioId.length() > 0) {
            js.stepId = rs.getString("STEP_ID");
            js.scenarioRunId = rs.getString("SCENARIO_RUN_ID");
            js.stepRunId = rs.getString("STEP_RUN_ID");
        }

        return js;
    }

    private DatasetBuild getDatasetBuild(ResultSet rs) throws SQLException {
        DatasetBuild db = new DatasetBuild();
        db.datasetProjectKey = rs.getString("PROJECT_KEY");
        db.datasetName = parseNullableString(rs.getString("OBJECT_ID"));
        db.jobProjectKey = rs.getString("JOB_PROJECT_KEY");
        db.jobId = rs.getString("JOB_ID");
        ReportItem.Outcome o = ReportItem.Outcome.valueOf(rs.getString("OUTCOME"));
        // WARNING counts as a successful build, as does SUCCESS.
        db.buildSuccess = o == ReportItem.Outcome.SUCCESS || o == ReportItem.Outcome.WARNING;
        db.partition = rs.getString("PARTITION");
        db.buildEndTime = rs.getLong("TIME_END");
        return db;
    }

    private ObjectBuild getObjectBuild(ResultSet rs) throws SQLException {
        ObjectBuild db = new ObjectBuild();
        db.projectKey = rs.getString("PROJECT_KEY");
        db.id = parseNullableString(rs.getString("OBJECT_ID"));
        db.jobProjectKey = rs.getString("JOB_PROJECT_KEY");
        db.jobId = rs.getString("JOB_ID");
        ReportItem.Outcome o = ReportItem.Outcome.valueOf(rs.getString("OUTCOME"));
        db.buildSuccess = o == ReportItem.Outcome.SUCCESS || o == ReportItem.Outcome.WARNING;
        db.buildStartTime = rs.getLong("TIME_START");
        db.buildEndTime = rs.getLong("TIME_END");
        return db;
    }

    /**
     * Newest jobs of a project, up to maxNb, ordered by TIME_START descending; the limit is bound
     * as a parameter.
     */
    public List<FlowExecutionService2.JobSummary> getLastJobs_NT(String projectKey, int maxNb) throws SQLException {
        List<FlowExecutionService2.JobSummary> ret = new ArrayList<>();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastJobs");
             DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = ac.prepareNonPersistedStatement("SELECT * FROM "
                    + getQuotedFullResolvedTableName("JOB") + " WHERE " + quote("JOB_PROJECT_KEY") + "=? ORDER BY " + quote("TIME_START")
                    + " DESC LIMIT ?")) {
                ps.setString(1, projectKey);
                ps.setInt(2, maxNb);
                ps.execute();
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    ret.add(getJS(rs));
                }
            }
            return ret;
        }
    }

    /**
     * Reads a named int from the statement's current result set, so the caller must execute the
     * statement first; the asserts only run with assertions enabled.
     */
    private int getSingleIntResult(Statement st, String colName) throws SQLException {
        ResultSet rs = st.getResultSet();
        assert (rs != null);
        boolean hasNext = rs.next();
        assert (hasNext);
        return rs.getInt(colName);
    }


    /**
     * Trigger states keyed "project.scenario.trigger". Entries are never removed, and every access
     * is synchronized on the map.
     */
    private Map<String, String> lastTriggerStateCache;

    public ReadOnlyJobsInternalDB(boolean autoserver) {
        // Database file, names and schema version come from the static constants; autoserver is
        // passed through unchanged.
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, DB_NAME, SCHEMA_VERSION, autoserver);
        lastTriggerStateCache = new HashMap<>();
    }

    public ReadOnlyJobsInternalDB() {
        // Same as the other constructor, with autoserver set to true.
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, DB_NAME, SCHEMA_VERSION, true);
        lastTriggerStateCache = new HashMap<>();
    }

    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws CodedSQLException {
        // Not expected to run: with assertions enabled it fails, otherwise it returns without
        // doing anything.
        assert false;
    }

    /**
     * Column groups reused in SELECT lists through getList and SimpleSelectQueryBuilder; array
     * order is select order.
     */
    SchemaColumn[] jobIdColumns = new SchemaColumn[]{
            JOB_PROJECT_KEY_SCHEMA_COLUMN,
            new SchemaColumn(JOB_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] activityIdColumns = new SchemaColumn[]{
            jobIdColumns[0],
            jobIdColumns[1],
            new SchemaColumn(ACTIVITY_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] jobInfoColumns = new SchemaColumn[]{
            new SchemaColumn(STABLE_STATE_COLUMN, Type.BOOLEAN),
            STATE_SCHEMA_COLUMN,
            new SchemaColumn(WARNINGS_COUNT_COLUMN, Type.INT),
            new SchemaColumn(JOB_DEF_COLUMN, Type.STRING),
    };
    SchemaColumn[] scenarioIdColumns = new SchemaColumn[]{
            new SchemaColumn(SCENARIO_PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(SCENARIO_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] scenarioRunIdColumns = new SchemaColumn[]{
            scenarioIdColumns[0],
            scenarioIdColumns[1],
            new SchemaColumn(SCENARIO_RUN_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] stepIdColumns = new SchemaColumn[]{
            new SchemaColumn(STEP_ID_COLUMN, Type.STRING),
            new SchemaColumn(STEP_RUN_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] triggerIdColumns = new SchemaColumn[]{
            new SchemaColumn(TRIGGER_ID_COLUMN, Type.STRING),
            new SchemaColumn(TRIGGER_RUN_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] actionTimeColumns = new SchemaColumn[]{
            TIME_START_SCHEMA_COLUMN,
            new SchemaColumn(TIME_END_COLUMN, Type.BIGINT),
    };
    private SchemaColumn[] outcomeColumns = new SchemaColumn[]{
            new SchemaColumn(OUTCOME_COLUMN, Type.STRING),
            new SchemaColumn(WARNINGS_COUNT_COLUMN, Type.INT),
    };
    SchemaColumn[] actionOutcomeColumns = new SchemaColumn[]{
            outcomeColumns[0],
            outcomeColumns[1],
            new SchemaColumn(RESULT_COLUMN, Type.STRING),
    };
    SchemaColumn[] scenarioRunUserColumns = new SchemaColumn[]{
            new SchemaColumn(RUN_AS_USER_IDENTIFIER_COLUMN, Type.STRING),
            new SchemaColumn(RUN_AS_USER_VIA_COLUMN, Type.STRING),
    };
    SchemaColumn[] scenarioBundleAndTestColumns = new SchemaColumn[]{
            new SchemaColumn(BUNDLE_ID, Type.STRING),
            new SchemaColumn(MARKED_AS_TEST, Type.BOOLEAN),
    };
    /**
     * Includes the trigger id columns, so run queries also read TRIGGER_ID from the run side.
     */
    SchemaColumn[] scenarioRunInfoColumns = new SchemaColumn[]{
            SCENARIO_SCHEMA_COLUMN,
            new SchemaColumn(VARIABLES_COLUMN, Type.STRING),
            triggerIdColumns[0],
            triggerIdColumns[1],
            scenarioRunUserColumns[0],
            scenarioRunUserColumns[1],
    };
    /**
     * Used by lastRunsQuery, which selects SCENARIO separately, either as the column or as NULL.
     */
    SchemaColumn[] scenarioRunInfoWithoutScenarioColumns = new SchemaColumn[]{
            new SchemaColumn(VARIABLES_COLUMN, Type.STRING),
            triggerIdColumns[0],
            triggerIdColumns[1],
            scenarioRunUserColumns[0],
            scenarioRunUserColumns[1],
    };
    /**
     * buildTriggerFire reads these by name.
     */
    SchemaColumn[] triggerInfoColumns = new SchemaColumn[]{
            new SchemaColumn(TIME_TRIGGER_COLUMN, Type.BIGINT),
            new SchemaColumn(TRIGGER_STATE_COLUMN, Type.STRING),
            new SchemaColumn(TRIGGER_PARAMS_COLUMN, Type.STRING),
            new SchemaColumn(CANCELLED_COLUMN, Type.BOOLEAN),
            new SchemaColumn(TRIGGER_COLUMN, Type.STRING),
    };
    SchemaColumn[] stepInfoColumns = new SchemaColumn[]{
            new SchemaColumn(STEP_COLUMN, Type.STRING),
    };
    SchemaColumn[] objectIdColumns = new SchemaColumn[]{
            new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING),
            new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING),
    };
    SchemaColumn[] objectPartitionIdColumns = new SchemaColumn[]{
            objectIdColumns[0],
            objectIdColumns[1],
            new SchemaColumn(PARTITION_COLUMN, Type.STRING),
    };
    /**
     * TYPE is the last group in the flow-action list selected by pushFlowActions.
     */
    SchemaColumn[] objectDenormalizedColumns = new SchemaColumn[]{
            new SchemaColumn(TYPE_COLUMN, Type.STRING),
    };
}
