package com.daltetra.dip.server.services;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {

    public static class ScenarioLastRun {
        public final long end;
        public final ReportItem.Outcome outcome;

        private ScenarioLastRun(long end, ReportItem.Outcome outcome) {
            this.end = end;
            this.outcome = outcome;
        }
    }

    private Map<String, String> lastTriggerStateCache = new HashMap<>();

    /**
     * These arrays are concatenated by getList into SELECT lists, so their element order sets the
     * column order of the result rows.
     */
    SchemaColumn[] scenarioIdColumns = {
            new SchemaColumn("SCENARIO_PROJECT_KEY", Type.STRING),
            new SchemaColumn("SCENARIO_ID", Type.STRING),
    };

    SchemaColumn[] scenarioRunIdColumns = {
            scenarioIdColumns[0],
            scenarioIdColumns[1],
            new SchemaColumn("SCENARIO_RUN_ID", Type.STRING)
    };

    SchemaColumn[] triggerIdColumns = {
            new SchemaColumn("TRIGGER_ID", Type.STRING),
            new SchemaColumn("TRIGGER_RUN_ID", Type.STRING)
    };

    SchemaColumn[] actionTimeColumns = {
            TIME_START_SCHEMA_COLUMN,
            new SchemaColumn("TIME_END", Type.BIGINT)
    };

    SchemaColumn[] actionOutcomeColumns = {
            outcomeColumns[0],
            outcomeColumns[1],
            new SchemaColumn("RESULT", Type.STRING)
    };

    SchemaColumn[] scenarioBundleAndTestColumns = {
        new SchemaColumn("BUNDLE_ID", Type.STRING),
        new SchemaColumn("MARKED_AS_TEST", Type.BOOLEAN)
    };

    /** A column group which doesn't include Scenario, and not the SCENARIO_PROJECT_KEY, SCENARIO_ID columns */
    SchemaColumn[] scenarioRunInfoWithoutScenarioColumns = {
        new SchemaColumn("VARIABLES", Type.STRING),
        triggerIdColumns[0],
        triggerIdColumns[1],
        scenarioRunUserColumns[0],
        scenarioRunUserColumns[1]
    };

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");

    /**
     * Returns, keyed by scenario id, the end time and outcome of the run with the highest
     * SCENARIO_RUN_ID among the project's runs that have a non-null OUTCOME. Runs still in
     * progress are ignored. A scenario with no such run is absent from the map.
     */
    public Map<String, ScenarioLastRun> getProjectCompletedRuns(String projectKey) throws SQLException {
        logger.trace(() -> "Get latest completed scenario runs for " + projectKey);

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
                // A NULL TIME_END reads as 0. Outcome.valueOf throws if the stored outcome is not
                // an enum constant name.
                latestRuns.put(rs.getString(1), new ScenarioLastRun(rs.getLong(2), ReportItem.Outcome.valueOf(rs.getString(3))));
            }
        }
        return latestRuns;
    }

    /**
     * Cache keys join the three ids with ".". Access is synchronized on the map itself.
     */
    protected void setCachedLastTriggerState(String projectKey, String scenarioId, String triggerId, String state) {
        String fullTriggerId = projectKey + "." + scenarioId + "." + triggerId;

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
     * A blank cached state (null, empty or whitespace) always falls through to the database. When
     * no fire exists, null is cached, so later calls query again.
     */
    public String getLastTriggerFireState(String projectKey, String scenarioId, String triggerId) throws SQLException {
        String state = getCachedLastTriggerState(projectKey, scenarioId, triggerId);
        if (StringUtils.isBlank(state)) {
            TriggerFire triggerFire = getLastTriggerFire(projectKey, scenarioId, triggerId);
            if (triggerFire != null) {
                state = triggerFire.getTriggerState();
            }
            setCachedLastTriggerState(projectKey, scenarioId, triggerId, state);
        }

        return state;
    }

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
     * Exact lookup of one fire. Returns null when no row matches.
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

    public List<ScenarioRun> getLastRuns(Scenario scenario, int count, boolean onlyFinishedRuns, boolean withFullScenario) throws SQLException {
        String projectKey = scenario.getProjectKey();
        String scenarioId = scenario.getId();
        logger.trace(() -> "Get " + count + " last scenario runs for " + projectKey + "." + scenarioId);
        List<ScenarioRun> ret = Lists.newArrayList();
        try (      DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastRuns");
                   DSSDBConnection ac = acquireConnection()
        ) {
            String outcomeFilter = "";
            if (onlyFinishedRuns) {
                // Only SUCCESS and WARNING count as finished here. Other outcomes and runs without
                // an outcome are excluded.
                outcomeFilter = " AND (s." + quote("OUTCOME") + " = 'SUCCESS' OR s." + quote("OUTCOME") + " = 'WARNING')";
            }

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

    public @Nullable ScenarioRun getLatestTestCompletedRun(Scenario scenario, @Nullable String bundleId) throws SQLException {
        String projectKey = scenario.getProjectKey();
        String scenarioId = scenario.getId();
        logger.trace(() -> "Get latest completed test scenario run for " + projectKey + "." + scenarioId);
        try (      DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastRuns");
                   DSSDBConnection ac = acquireConnection()
        ) {
            // MARKED_AS_TEST is compared to the string literal 'true'. The optional BUNDLE_ID
            // placeholder follows the project and scenario placeholders, which makes it parameter
            // 3.
            String outcomeFilter = " AND s." + quote("OUTCOME") + " IS NOT NULL AND s." + quote("MARKED_AS_TEST") + " = 'true'";
            if (bundleId != null) {
                outcomeFilter += " AND s." + quote("BUNDLE_ID") + " = ?";
            }

            final String sql = lastRunsQuery(true, outcomeFilter, 1);
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(sql)) {
                ps.setString(1, projectKey);
                ps.setString(2, scenarioId);
                // Parameter 3 exists in the SQL only when the bundle filter was appended above.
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
     * LIMIT sits inside the subquery, so count limits runs and not joined rows. The LEFT JOIN
     * keeps runs that have no matching trigger fire; their trigger columns come back NULL. The
     * outer ORDER BY restores newest-first order after the join.
     */
    private String lastRunsQuery(boolean withFullScenario, String outcomeFilter, int count) {
        // When the full scenario is not wanted, a NULL is still selected under the same alias.
        // This keeps every later column at the same position.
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

    public List<TriggerFire> getLastFires(Scenario scenario) throws SQLException {

        String projectKey = scenario.getProjectKey();
        String scenarioId = scenario.getId();

        // "manual" and "sub" are queried next to the scenario's own trigger ids. Calling add()
        // needs the collected list to be mutable.
        List<String> triggerIds = scenario.getTriggers().stream().map(t -> t.id).collect(Collectors.toList());
        triggerIds.add("manual");
        triggerIds.add("sub");

        logger.trace(() -> "Get last trigger fires for scenario " + projectKey + "." + scenarioId );

        List<TriggerFire> ret = Lists.newArrayList();
        try (      DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastFires");
                   DSSDBConnection ac = acquireConnection();
        ) {
            // Builds one constant row per trigger id, e.g. SELECT 'a' ... UNION SELECT 'manual'
            // .... The ids are inlined through quoteString, not bound as parameters.
            String sqlTriggerIds = triggerIds.stream()
                    .map(triggerId -> "SELECT " + quoteString(triggerId) + " AS requested_trigger_id")
                    .collect(Collectors.joining(" UNION "));

            // For each requested id, the scalar subquery finds its highest TRIGGER_RUN_ID. An id
            // with no fire gets NULL there. NULL never equals the outer join column, so that id
            // yields no row.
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

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(sqlQuery)) {
                // Parameters 1 and 2 belong to the inner subquery and 3 and 4 to the outer WHERE.
                // Both pairs must stay in this textual order.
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
     * All fields stay 0 when no run overlaps the range.
     */
    public static class ScenarioRunsBoundaries {
        long minStart;
        long maxEnd;
        int notFinished;
    }

    private String generateScenarioFilter(List<Scenario> scenarios) {
        String constantStringTypeCast = "";
        // Outside H2, literals are cast to text so the VALUES columns have a text type for the
        // join comparison.
        if (!StringUtils.equals("H2", getDialect().getId())) {
            constantStringTypeCast = "::text";
        }
        List<String> scenarioSubClauses = Lists.newArrayList();
        for (Scenario scenario : scenarios) {
            scenarioSubClauses.add("( " + quoteString(scenario.getProjectKey()) + constantStringTypeCast + ", " + quoteString(scenario.getId()) + constantStringTypeCast + ")");
        }

        // H2 names VALUES columns C1 and C2, so they are renamed to pkey and scid. Other dialects
        // name them in the alias list. An empty list would produce "VALUES" with no rows, so
        // callers must pass at least one scenario.
        if (StringUtils.equals("H2", getDialect().getId())) {
            // On H2, the VALUES list is wrapped in a subquery that names its columns
            return "JOIN(SELECT C1 as pkey, C2 as scid FROM (VALUES " + Joiner.on(",").join(scenarioSubClauses) + ") ) scenarios";
        }
        return "JOIN ( VALUES " + Joiner.on(",").join(scenarioSubClauses) + " ) scenarios(pkey, scid)";
    }

    public ScenarioRunsBoundaries getScenarioRunsBoundaries(long fromDate, long toDate, List<Scenario> scenarios) throws SQLException {
        // An empty list returns all-zero boundaries without querying.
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
            // The index hint is emitted only for H2.
            if (StringUtils.equals("H2", getDialect().getId())) {
                useIndexClause = " USE INDEX(" + getQuotedIndexName("scenario_runs_prj_id_begin_end_idx") + ") ";
            } else {
                useIndexClause = "";
            }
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
                // The first placeholder is the upper bound and the second is the lower bound.
                ps.setLong(1, toDate);
                ps.setLong(2, fromDate);
                long before = DateTime.now().getMillis();
                ps.execute();
                long after = DateTime.now().getMillis();
                logger.info("Multiple scenarios boundaries computation query executed in " + (after - before) + "ms");
                ResultSet rs = ps.getResultSet();
                if (rs.next() ) {
                    long t1 = rs.getLong(1);
                    // MIN over no rows is NULL, which getLong reads as 0. Both cases mean nothing
                    // overlapped.
                    if (rs.wasNull() || t1 == 0) {
                        return new ScenarioRunsBoundaries();
                    }
                    ScenarioRunsBoundaries ret = new ScenarioRunsBoundaries();
                    ret.minStart = t1;

                    long t2 = rs.getLong(2);
                    // A NULL or 0 upper bound leaves maxEnd at 0.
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

}
