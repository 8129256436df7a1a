package com.daltetra.dip.server.services;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunKey;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.jspecify.annotations.Nullable;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {
    /**
     * Holds the FROM clause joining scenario runs to trigger fires. getFromScenarioWithTriggerFire
     * builds it on first use and reuses it afterwards.
     */
    private String fromScenarioWithTriggerFire = "";


    static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    SchemaColumn[] scenarioIdColumns = new SchemaColumn[]{
            new SchemaColumn("SCENARIO_PROJECT_KEY", Type.STRING),
            new SchemaColumn("SCENARIO_ID", Type.STRING)
    };

    /**
     * Starts with the same column objects as scenarioIdColumns, so the "s." and "t." lists name
     * the same key columns.
     */
    SchemaColumn[] scenarioRunIdColumns = new SchemaColumn[]{
            scenarioIdColumns[0],
            scenarioIdColumns[1],
            new SchemaColumn("SCENARIO_RUN_ID", Type.STRING)
    };

    SchemaColumn[] stepIdColumns = new SchemaColumn[]{
            new SchemaColumn("STEP_ID", Type.STRING),
            new SchemaColumn("STEP_RUN_ID", Type.STRING)
    };

    SchemaColumn[] triggerIdColumns = new SchemaColumn[]{
            new SchemaColumn("TRIGGER_ID", Type.STRING),
            new SchemaColumn("TRIGGER_RUN_ID", Type.STRING)
    };

    SchemaColumn[] actionTimeColumns = new SchemaColumn[]{
            TIME_START_SCHEMA_COLUMN,
            new SchemaColumn("TIME_END", Type.BIGINT)
    };

    SchemaColumn[] actionOutcomeColumns = new SchemaColumn[]{
            outcomeColumns[0],
            outcomeColumns[1],
            new SchemaColumn("RESULT", Type.STRING)
    };

    SchemaColumn[] scenarioRunInfoColumns = new SchemaColumn[]{
            SCENARIO_SCHEMA_COLUMN,
            new SchemaColumn("VARIABLES", Type.STRING),
            triggerIdColumns[0],
            triggerIdColumns[1],
            scenarioRunUserColumns[0],
            scenarioRunUserColumns[1],
    };

    SchemaColumn[] stepInfoColumns = new SchemaColumn[]{
            new SchemaColumn("STEP", Type.STRING),
    };

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");

    /*
     * Get the scenario run object
     */
    public ScenarioRun getScenarioRun(String projectKey, String scenarioId, String scenarioRunId) throws SQLException {
        logger.debug("Get scenario run for " + projectKey + "." + scenarioId + "#" + scenarioRunId);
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
            // Only the first matching row is used. Null means no run matched.
            if (rs.next()) {
                return buildScenarioRunWithTrigger(rs, false);
            } else {
                return null;
            }
        }
    }



    /**
     * Reads SCENARIO_RUNS only, with no trigger-fire join. The result is built without trigger
     * information.
     */
    public ScenarioRun getSimpleScenarioRun(String projectKey, String scenarioId, String scenarioRunId) throws SQLException {
        logger.debug("Get simple scenario run for " + projectKey + "." + scenarioId + "#" + scenarioRunId);
        // Uses the same timer name as getScenarioRun, so both calls are counted together.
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
        // Looks the run up by the trigger fire that started it. If several rows match, only the
        // first is returned.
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
     * A caller that already holds the scenario run can pass it to skip the extra lookup. Pass null
     * to have it loaded here.
     */
    List<StepRun> getStepRuns(String projectKey, String scenarioId, String scenarioRunId, @Nullable ScenarioRun scenarioRun) throws SQLException {
        logger.debug("Get step runs for " + projectKey + "." + scenarioId + "#" + scenarioRunId);
        List<StepRun> ret = Lists.newArrayList();

        if (scenarioRun == null) {
            scenarioRun = getScenarioRun(projectKey, scenarioId, scenarioRunId);
            // Returns an empty list when the scenario run does not exist.
            if (scenarioRun == null) {
                return ret;
            }
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getStepRuns.inner"); DSSDBConnection ac = acquireConnection()) {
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
                while (rs.next()) {
                    ret.add(buildStepRun(rs, scenarioRun));
                }
            }

            // Keyed by step run id alone because every row here belongs to one scenario run.
            Map<String, StepRun> stepRunsByIndex = Maps.newHashMap();
            StepRun prevStepRun = null;
            for (StepRun stepRun : ret) {
                if (prevStepRun != null){
                    // Relies on STEP_RUN_ID being sorted ascending: retries of a step follow each other
                    if (prevStepRun.getStep().getId().equals(stepRun.getStep().getId())) {
                        // A step's first run keeps the retry index set when it was built. Each
                        // directly following run of the same step gets one more. For example,
                        // three consecutive runs of step X end with base, base+1 and base+2.
                        stepRun.withRetryIndex(prevStepRun.getRetryIndex() + 1);
                    }
                }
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
                    stepRunsByIndex.get(stepRunId).getAdditionalReportItems().add(result);
                }
            }
            return ret;
        }
    }

    Map<ScenarioRunKey, List<StepRun>> getStepRunsBulk(List<ScenarioRun> scenarioRuns) throws SQLException {
        logger.info("Get step runs in bulk for " + scenarioRuns.size() + " scenarioRuns");

        // Groups runs by "projectKey.scenarioId" so each scenario needs one pair of range queries
        // instead of one per run.
        Map<String, List<ScenarioRun>> scenarios = Maps.newHashMap();
        for (ScenarioRun scenarioRun  : scenarioRuns) {
            String fullName = scenarioRun.getScenario().getProjectKey() + "." + scenarioRun.getScenario().getId();
            if (!scenarios.containsKey(fullName)) {
                scenarios.put(fullName, new ArrayList<ScenarioRun>());
            }
            scenarios.get(fullName).add(scenarioRun);
        }
        Map<ScenarioRunKey, List<StepRun>> ret = Maps.newHashMap();

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getStepRunsBulk"); DSSDBConnection ac = acquireConnection()) {
            for (List<ScenarioRun> runs : scenarios.values()) {
                // Never empty, because a list is created only when a run is added to it.
                ScenarioRun firstRun = runs.get(0);

                String minScenarioRunId = firstRun.getRunId();
                String maxScenarioRunId = firstRun.getRunId();

                Map<String, ScenarioRun> runById = Maps.newHashMap();
                for (ScenarioRun scenarioRun : runs) {
                    String scenarioRunId = scenarioRun.getRunId();
                    runById.put(scenarioRunId, scenarioRun);

                    // Run ids are compared as strings, so the range is lexicographic. For example,
                    // ids "9" and "10" give min "10" and max "9". The range query then relies on
                    // the database ordering these strings the same way.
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
                        // The id range can match runs that were not requested. With requested runs
                        // "a" and "c", a stored run "b" is also returned and is dropped here.
                        if (runById.containsKey(scenarioRunId)) {
                            ScenarioRun scenarioRun = runById.get(scenarioRunId);
                            StepRun stepRun = buildStepRun(rs, scenarioRun);
                            if (!ret.containsKey(scenarioRun)) {
                                ret.put(scenarioRun, new ArrayList<StepRun>());
                            }
                            ret.get(scenarioRun).add(stepRun);
                            // The key joins the scenario run id and the step run id because this
                            // map spans several scenario runs of the same scenario. Step run ids
                            // alone could collide across runs.
                            stepRunsByIndex.put(scenarioRunId + "." + stepRun.getRunId(), stepRun);
                        }
                    }
                }

                // Sort step runs by run id so that retries of a same step follow each other
                for (List<StepRun> stepRuns : ret.values()) {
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
                        // Result rows for step runs not loaded above, including those of runs
                        // outside the requested set, are ignored.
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
     * Appends to the step run's existing item list. Calling this twice adds the items twice.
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
     * Returns the non-null RESULT entries of one step run, parsed as report items. The list is
     * empty when none match.
     */
    List<ReportItem> getStepRunMessages(String projectKey, String scenarioId, String scenarioRunId, String stepId, String stepRunId) throws SQLException {
        logger.info( "Get messages for " + projectKey + "." + scenarioId + "#" + scenarioRunId + "/" + stepId + "#" + stepRunId);
        List<ReportItem> ret = Lists.newArrayList();

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getStepRunMessages"); DSSDBConnection ac = acquireConnection()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("FLOW_OBJECT_ACTION_HISTORY"), "FLOW_OBJECT_ACTION_HISTORY");
            sqb.select("RESULT");
            // The placeholders are bound in this order at lines 380-384. Keep the order of the
            // and() chain and the setString indexes in step.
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
        return getLastRunId(scenario.getProjectKey(), scenario.getId());
    }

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
}
