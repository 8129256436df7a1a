package com.daltetra.dip.server.services;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataquality.DataQualityOutcome;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.scheduler.scenarios.ProjectRunsSummary;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {

    /**
     * Columns left out of run queries when only the short version is requested.
     */
    private final List<String> scenarioRunShortVersionIgnoredColumns = Arrays.asList("SCENARIO", "RESULT", "VARIABLES");

    SchemaColumn[] scenarioIdColumns = new SchemaColumn[] { new SchemaColumn("SCENARIO_PROJECT_KEY", Type.STRING),
            new SchemaColumn("SCENARIO_ID", Type.STRING) };
    /**
     * The first two entries are the same SchemaColumn instances as scenarioIdColumns, so run ids
     * start with the scenario id columns.
     */
    SchemaColumn[] scenarioRunIdColumns = new SchemaColumn[] { scenarioIdColumns[0], scenarioIdColumns[1],
            new SchemaColumn("SCENARIO_RUN_ID", Type.STRING) };

    SchemaColumn[] triggerIdColumns = new SchemaColumn[] { new SchemaColumn("TRIGGER_ID", Type.STRING),
            new SchemaColumn("TRIGGER_RUN_ID", Type.STRING) };

    SchemaColumn[] actionTimeColumns = new SchemaColumn[] { TIME_START_SCHEMA_COLUMN,
            new SchemaColumn("TIME_END", Type.BIGINT) };
    SchemaColumn[] actionOutcomeColumns = new SchemaColumn[] { outcomeColumns[0], outcomeColumns[1],
            new SchemaColumn("RESULT", Type.STRING) };

    SchemaColumn[] scenarioRunInfoColumns = new SchemaColumn[] { SCENARIO_SCHEMA_COLUMN,
            new SchemaColumn("VARIABLES", Type.STRING),
            triggerIdColumns[0], triggerIdColumns[1], scenarioRunUserColumns[0], scenarioRunUserColumns[1]
    };

    /**
     * Time range covered by a set of scenario runs. All-zero values mean no matching run was
     * found.
     */
    public static class ScenarioRunsBoundaries {
        /** Timestamp in milliseconds (epoch) */
        long minStart;
        /** Timestamp in milliseconds (epoch) */
        long maxEnd;
        /**
         * Number of matching runs that have no TIME_END.
         */
        int notFinished;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");

    public ScenarioRunsBoundaries getScenarioRunsBoundaries(long fromDate, long toDate, String... projectKeys) throws SQLException {
        logger.info("List scenario run boundaries: " + Joiner.on(", ").join(projectKeys));
        // Rejected before a connection is taken, so an empty key list never reaches the IN clause.
        if (projectKeys.length == 0) {
            throw ErrorContext.iae("Missing mandatory project keys");
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getScenarioRunsBoundaries");
             DSSDBConnection ac = acquireConnection()) {
            String useIndexClause;
            // Only the H2 dialect gets an explicit index hint. Every other dialect gets an empty
            // clause and picks its own plan.
            if (StringUtils.equals("H2", getDialect().getId())) {
                useIndexClause = " USE INDEX(" + this.getQuotedIndexName("scenario_runs_prj_id_begin_end_idx") + ") ";
            } else {
                useIndexClause = "";
            }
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
                // The first placeholder bounds TIME_START by toDate and the second bounds TIME_END
                // by fromDate. Together they keep every run that overlaps [fromDate, toDate],
                // including runs with no end yet. Swapping the two calls would silently keep the
                // wrong runs.
                ps.setLong(1, toDate);
                ps.setLong(2, fromDate);
                long before = DateTime.now().getMillis();
                ps.execute();
                long after = DateTime.now().getMillis();
                // Only the execute call is timed, not statement preparation or reading results.
                logger.trace(() -> "Multiple projects scenario boundaries computation query executed in " + (after - before) + "ms");

                ResultSet rs = ps.getResultSet();
                if (rs.next()) {
                    long t1 = rs.getLong(1);
                    // MIN over zero matching rows gives SQL NULL, which getLong reads as 0, so
                    // wasNull is checked. A stored start of 0 is also treated as having no runs,
                    // and both cases return all-zero boundaries.
                    if (rs.wasNull() || t1 == 0) {
                        return new ScenarioRunsBoundaries();
                    } else {
                        ScenarioRunsBoundaries ret = new ScenarioRunsBoundaries();
                        ret.minStart = t1;
                        long t2 = rs.getLong(2);
                        // A null or zero second column is stored as 0, so callers cannot tell a
                        // missing end from an epoch end.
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
     * Unlike the ranged overload, this one has no time window and covers the whole recorded
     * history of one scenario.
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

    public Map<String, Integer> getRunCounts(Map<String, Set<String>> checkIds) throws SQLException {
        String whereClause = "";
        for (Map.Entry<String, Set<String>> e : checkIds.entrySet()) {
            for (String s : e.getValue()) {
                // Keys and ids are written into the SQL as quoted literals rather than bound
                // parameters, so the statement text changes with the input.
                whereClause += "(" + quote("SCENARIO_PROJECT_KEY") + "=" + quoteString(e.getKey()) + " and " + quote("SCENARIO_ID")
                        + " = " + quoteString(s) + ") OR ";
            }
        }
        // The loop leaves a trailing " OR " of 4 characters, which is cut here. With an empty map
        // or empty sets there is no WHERE at all, so every scenario in the table is counted.
        if (!StringUtils.isBlank(whereClause)) {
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
                // Result keys have the form "projectKey.scenarioId". Scenarios with no rows are
                // absent from the map rather than mapped to 0.
                counts.put(rs.getString(1) + "." + rs.getString(2), rs.getInt(3));
            }
            return counts;
        }
    }

    /** from and to are timestamps in milliseconds (epoch). */
    public List<ScenarioRun> getRuns(long from, long to, boolean shortVersion, String... projectKeys) throws SQLException {
        logger.info("Get scenario runs for projects {" + Joiner.on(", ").join(projectKeys) + "} in range [" + from + " -> " + to + "]");

        List<String> ignoredColumns = new ArrayList<String>();
        // The short version drops the SCENARIO, RESULT and VARIABLES columns from both the run and
        // trigger column lists. buildScenarioRunWithTrigger gets the same flag so it does not read
        // them.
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
            // The order matches the WHERE clause: "to" bounds TIME_START and "from" bounds
            // TIME_END, as in the boundaries query.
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
            // Placeholders 3 and 4 follow the two id placeholders, in the same to-then-from order
            // as the other overlap queries.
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



    public ProjectRunsSummary getRunsSummary(String projectKey, long from, long to) throws SQLException {
        logger.info("Get scenario runs summary for " + projectKey + " in range [" + from + " -> " + to + "]");

        String truncatedToDayTimeStart;
        // TIME_START is in epoch milliseconds, so it is divided by 1000 before being turned into a
        // date and cut to the day. For example, 86400000 ms gives 1970-01-02. H2 adds the seconds
        // to the epoch date, and other dialects use to_timestamp and date_trunc.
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
            // SimpleDateFormat uses the JVM default time zone to render the day key. It is created
            // per call because instances are not thread-safe.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            while (rs.next()) {
                long count = rs.getLong("c");
                String outcome = rs.getString("OUTCOME");
                String scenarioId = rs.getString("SCENARIO_ID");
                Timestamp dayAsTS = rs.getTimestamp("ts");
                String dayAsString = fmt.format(dayAsTS);

                // getOrDefault returns a fresh summary without storing it, so the putIfAbsent
                // calls below are what attach it once it is filled.
                ProjectRunsSummary.ScenarioRunsSummary scenarioRunsSummary =
                        ret.countsByScenario.getOrDefault(scenarioId, new ProjectRunsSummary.ScenarioRunsSummary());
                ProjectRunsSummary.ScenarioRunDaySummary scenarioRunSummaryForDay =
                        scenarioRunsSummary.countsByDay.getOrDefault(dayAsString, new ProjectRunsSummary.ScenarioRunDaySummary());
                // The GROUP BY makes each (outcome, scenario, day) combination appear once, so
                // this put never overwrites an earlier count.
                scenarioRunSummaryForDay.countByOutcome.put(outcome, count);
                scenarioRunsSummary.countsByDay.putIfAbsent(dayAsString, scenarioRunSummaryForDay);
                ret.countsByScenario.putIfAbsent(scenarioId, scenarioRunsSummary);
            }
        }

        // compute runs only after every row has been merged into the per-scenario, per-day maps.
        ret.compute();
        return ret;
    }

    /*
     * ############################################
     *
     * Metrics
     *
     * ############################################
     */

    public static class MetricDataPoint {
        /**
         * Unlike the other fields, metric is not final and can be replaced after construction.
         */
        public Metric metric;
        public final String projectKey, objectId;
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

    public static abstract class DataQualityObjectPoint extends DataQualityProjectPoint{
        public final String objectId;
        public final boolean deleted;

        protected DataQualityObjectPoint(String projectKey, String objectId, long timestamp, long lastRunRuleComputeTime, DataQualityOutcome last, DataQualityOutcome worst, boolean deleted) {
            super(projectKey, timestamp, lastRunRuleComputeTime, last, worst);
            this.objectId = objectId;
            this.deleted = deleted;
        }
    }

    public static class DataQualityLastObjectPoint extends DataQualityObjectPoint {
        public final String displayName;
        /**
         * Can be null, unlike the other outcome fields.
         */
        public final AbstractCheckContext.@Nullable CheckOutcome worstMonitoredOutcome;

        public DataQualityLastObjectPoint(String projectKey, String objectId, long timestamp, long lastRunRuleComputeTime, DataQualityOutcome last,
                                          DataQualityOutcome worst, String displayName, AbstractCheckContext.CheckOutcome worstMonitoredOutcome, boolean deleted) {
            super(projectKey, objectId, timestamp, lastRunRuleComputeTime, last, worst, deleted);
            this.displayName = displayName;
            this.worstMonitoredOutcome = worstMonitoredOutcome;
        }
    }

    public static class DataQualityHistoryObjectPoint extends DataQualityObjectPoint {
        public final boolean monitored;

        /**
         * computeDay is stored in the inherited timestamp field.
         */
        public DataQualityHistoryObjectPoint(String projectKey, String objectId, long computeDay, long lastRunRuleComputeTime, DataQualityOutcome last, DataQualityOutcome worst, boolean monitored, boolean deleted) {
            super(projectKey, objectId, computeDay, lastRunRuleComputeTime, last, worst, deleted);
            this.monitored = monitored;
        }
    }

    public static class DataQualityPartitionPoint extends DataQualityProjectPoint {
        public final String objectId, partitionId;

        public DataQualityPartitionPoint(String projectKey, String objectId,
                                         String partitionId, long timestamp, long lastRunRuleComputeTime, DataQualityOutcome last, DataQualityOutcome worst) {
            super(projectKey, timestamp, lastRunRuleComputeTime, last, worst);
            this.objectId = objectId;
            this.partitionId = partitionId;
        }
    }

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
}
