/*
 * Creates, migrates and writes the internal jobs database. It records jobs, scenario runs, step
 * runs, trigger fires, flow object events, metrics, checks and data-quality rollups, and it
 * deletes or time-shifts those records. The write methods open their own connection, run their
 * statements in order and commit once at the end. Most data sits in pairs of tables: an
 * append-only history or sessions table, and a merged "last" table upserted on a natural key so
 * the newest value per key can be read directly. Null object ids and partitions are stored as
 * "__null__" and "NP", and the migrations rewrite old null or empty values to match.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.kernel.master.postactions.PostJobActionsHandler;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.queries.AbstractQueryBuilderWithWheres;
import com.daltetra.dip.sql.queries.AddColumnQueryBuilder;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.sql.queries.CreateTableQueryBuilder;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.UpdateQueryBuilder;
import com.daltetra.dip.sql.queries.UpsertQueryBuilder;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Read-write layer on top of ReadOnlyJobsInternalDB, which supplies table resolution, quoting, the
 * dialect, the column arrays and connections. This class adds schema creation, migrations and
 * every insert, upsert, update and delete. As a Spring service, init runs once after injection.
 */
@Service
public class ReadWriteJobsInternalDB extends ReadOnlyJobsInternalDB {

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb");

    /**
     * Supplies the current step run, if any, which registerNewJob copies into the scenario and
     * step columns of a new job row.
     */
    @Autowired
    private ScenarioRunContext scenarioRunContext;

    /**
     * Highest METRICS_SESSIONS index handed out so far. init seeds it from the table's
     * MAX(SESSION_INDEX), and saveMetrics advances it with incrementAndGet, so concurrent saves in
     * this process get distinct indexes. It is not re-read from the database after startup, so
     * only this instance's saves move it forward.
     */
    private AtomicInteger lastMetricsSession = new AtomicInteger();
    /**
     * Same scheme for CHECKS_SESSIONS; saveChecks advances it independently of the metrics
     * counter.
     */
    private AtomicInteger lastChecksSession = new AtomicInteger();

    public ReadWriteJobsInternalDB() {
    }

    /**
     * Passes the autoserver flag straight to the superclass; nothing else differs from the
     * no-argument constructor.
     */
    public ReadWriteJobsInternalDB(boolean autoserver) {
        super(autoserver);
    }

    /**
     * Startup runs in a fixed order. First create() prepares the database. Next, jobs and scenario
     * runs left unfinished are closed. Last, the two session counters are seeded, which needs the
     * sessions tables to exist already. Any failure is logged and rethrown as a CodedSQLException,
     * with non-coded exceptions wrapped under ERR_MISC_EIDB, so bean creation fails instead of
     * leaving a half-initialised service.
     */
    @PostConstruct
    public void init() throws CodedSQLException {
        try {
            logger.debug("Init Jobs DB service");
            create();

            // cleanups
            try(DSSDBConnection ac = acquireConnection()) {
                // The cleanup gets its own connection and is committed as one unit. On any failure
                // it is rolled back and the exception rethrown, which aborts init before the
                // counters are seeded.
                try {
                    cleanupDanglingJobsAndScenarios(ac);
                    ac.commit();
                } catch (Exception e) {
                    logger.error("Failed to cleanup jobs database", e);
                    ac.rollback();
                    throw e;
                }
            }

            // fetch the last session indexes of metrics and checks
            try(DSSDBConnection ac = acquireConnection()) {
                // Shared by both session queries: MAX over SESSION_INDEX wrapped in COALESCE with
                // 0. An empty table therefore yields 0 instead of NULL, and the first session
                // saved afterwards gets index 1.
                ExpressionBuilder lastSessionIndex = EBF.col("SESSION_INDEX").max().coalesce(0);
                {
                    SelectQueryBuilder metricsSessionQueryBuilder = new SelectQueryBuilder();
                    metricsSessionQueryBuilder.from(resolveTable("METRICS_SESSIONS"), "METRICS_SESSIONS");
                    metricsSessionQueryBuilder.select(lastSessionIndex);
                    // An aggregate with no WHERE returns exactly one row. For example, if the
                    // largest stored index is 41, the counter becomes 41 and the next saveMetrics
                    // call writes session 42.
                    try (PreparedStatement ps = ac.prepareNonPersistedStatement(metricsSessionQueryBuilder.toSQL(getDialect()))) {
                    ps.execute();
                        ResultSet rs = ps.getResultSet();
                        // The fallback of 1 is used only when the result set has no row at all.
                        this.lastMetricsSession.set(rs.next() ? rs.getInt(1) : 1);
                    }
                }
                {
                    SelectQueryBuilder checksSessionQueryBuilder = new SelectQueryBuilder();
                    checksSessionQueryBuilder.from(resolveTable("CHECKS_SESSIONS"), "METRICS_SESSIONS");
                    checksSessionQueryBuilder.select(lastSessionIndex);
                    try (PreparedStatement ps = ac.prepareNonPersistedStatement(checksSessionQueryBuilder.toSQL(getDialect()))) {
                        ps.execute();
                        ResultSet rs = ps.getResultSet();
                        // Same seeding for the checks counter, read from CHECKS_SESSIONS.
                        this.lastChecksSession.set(rs.next() ? rs.getInt(1) : 1);
                    }
                }
            }
            logger.debug("Done init Jobs DB service");

        } catch (CodedSQLException e) {
            logger.errorV(e, "Failed to initialize internal database: %s", ref.name);
            throw e;
        } catch (Exception e) {
            logger.errorV(e, "Failed to initialize internal database: %s", ref.name);
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to initialize internal database", e);
        }
    }

    /**
     * Brings the schema from schemaVersion up to the current one. Version 0 builds every table
     * from scratch, and versions 1 to 9 each have an exact-match branch with the steps that
     * version still lacks. The threshold blocks after the chain are cumulative: version 12 skips
     * the chain and runs only the v13, v14, v15, v16 and v17 blocks, while version 0 creates the
     * base tables and then runs all six threshold blocks. Every SQLException is wrapped with
     * ERR_MISC_EIDB.
     */
    @Override
    protected void initDB(int schemaVersion, DSSDBConnection conn) throws CodedSQLException {
        try {
            // A fresh database gets the metrics and checks tables with the pre-v15 checks columns.
            // The v15 block below then adds the run-origin column, so fresh and migrated databases
            // end with the same columns.
            if (schemaVersion == 0) {
                logger.info("Creating Jobs DB");
                try (Statement st = conn.createStatement()) {
                    createOrUpdateJobTables(st, false);
                    createScenarioTables(st);
                    createOrUpdateHistorizedStuffTables(st, false);
                    createMetricsTables(st);
                    logger.info("Created jobs DB");
                }
            } else if (schemaVersion == 1) {
                logger.info("Migrating Jobs DB from v1");
                try (Statement st = conn.createStatement()) {
                    /* Add built_dataset_partitions index, missing in v1 */
                    st.execute("CREATE INDEX ON built_dataset_partitions (project_key, dataset_name)");
                    createScenarioTables(st);
                    switchAllTimestampColumns(st);
                    createOrUpdateJobTables(st, true);
                    createOrUpdateHistorizedStuffTables(st, true);
                    createMetricsTables(st);
                    // Must follow createMetricsTables, because it updates METRICS_SESSIONS,
                    // METRICS_LAST, CHECKS_SESSIONS and CHECKS_LAST.
                    fillNullPartitionFieldOnFolderMetrics(st);
                    logger.info("Updated jobs DB");
                }
            } else if (schemaVersion == 2) {
                logger.info("Migrating Jobs DB from v2");
                try (Statement st = conn.createStatement()) {
                    createScenarioTables(st);
                    switchAllTimestampColumns(st);
                    createOrUpdateJobTables(st, true);
                    createOrUpdateHistorizedStuffTables(st, true);
                    createMetricsTables(st);
                    fillNullPartitionFieldOnFolderMetrics(st);
                    logger.info("Updated jobs DB");
                }
            } else if (schemaVersion == 3) {
                logger.info("Migrating Jobs DB from v3");
                try (Statement st = conn.createStatement()) {
                    createMetricsTables(st);
                    switchAllTimestampColumns(st);
                    st.execute("CREATE INDEX ON job (job_project_key, state)");
                    // The merge-key cleanup leaves null or empty partitions in METRICS_LAST and
                    // CHECKS_LAST as ''. fillNullPartitionFieldOnFolderMetrics, run later in this
                    // branch, then turns those '' values into 'NP'.
                    cleanupNullValuesInMergeKeys(st);
                    updateScenarioRunsTable(st);
                    fillNullPartitionFieldOnFolderMetrics(st);
                    logger.info("Updated jobs DB");
                }
            } else if (schemaVersion == 4) {
                logger.info("Migrating Jobs DB from v4");
                try (Statement st = conn.createStatement()) {
                    st.execute("CREATE INDEX ON job (job_project_key, state)");
                    switchAllTimestampColumns(st);
                    cleanupNullValuesInMergeKeys(st);
                    updateScenarioRunsTable(st);
                    fillNullPartitionFieldOnFolderMetrics(st);
                    logger.info("Updated jobs DB");
                }
            } else if (schemaVersion == 5) {
                logger.info("Migrating Jobs DB from v5");
                try (Statement st = conn.createStatement()) {
                    switchAllTimestampColumns(st);
                    cleanupNullValuesInMergeKeys(st);
                    updateScenarioRunsTable(st);
                    fillNullPartitionFieldOnFolderMetrics(st);
                    logger.info("Updated jobs DB");
                }
            } else if (schemaVersion == 6) {
                logger.info("Migrating Jobs DB from v6");
                try (Statement st = conn.createStatement()) {
                    switchAllTimestampColumns(st);
                    updateScenarioRunsTable(st);
                    fillNullPartitionFieldOnFolderMetrics(st);
                    logger.info("Updated jobs DB");
                }
            } else if (schemaVersion == 7) {
                logger.info("Migrating Jobs DB from v7");
                try (Statement st = conn.createStatement()) {
                    switchAllTimestampColumns(st);
                    fillNullPartitionFieldOnFolderMetrics(st);
                    logger.info("Updated jobs DB");
                }
            } else if (schemaVersion == 8) {
                logger.info("Migrating Jobs DB from v8");
                try (Statement st = conn.createStatement()) {
                    fillNullPartitionFieldOnFolderMetrics(st);
                    logger.info("Updated jobs DB");
                }
            } else if (schemaVersion == 9) {
                logger.info("Migration Jobs DB from v9");
                try (Statement st = conn.createStatement()) {
                     fillNullPartitionFieldOnFolderMetrics(st);
                    // Version 9 rows may hold null or '' in other key columns. Each call below
                    // rewrites both to the given value in every listed table. For example, a
                    // METRICS_LAST row with OBJECT_ID '' becomes '__null__', the same key a
                    // saveMetrics call with a null object id now upserts on.
                    fillNullOrEmptyInTables(st,
                             ImmutableList.of("FLOW_OBJECT_ACTION", "METRICS_LAST", "CHECKS_LAST", "FLOW_OBJECT_ACTION_HISTORY", "METRICS_SESSIONS", "CHECKS_SESSIONS"),
                             "OBJECT_ID",
                             "__null__");
                    fillNullOrEmptyInTables(st,
                             ImmutableList.of("FLOW_OBJECT_ACTION", "FLOW_OBJECT_ACTION_HISTORY"),
                             "TYPE",
                             "BUILT_DATASET");
                    fillNullOrEmptyInTables(st,
                             ImmutableList.of("METRICS_LAST", "METRICS_HISTORY"),
                             "METRIC_ID",
                             "__null__");
                    fillNullOrEmptyInTables(st,
                             ImmutableList.of("CHECKS_LAST", "CHECKS_HISTORY"),
                             "NAME",
                             "__null__");
                    logger.info("Updated jobs DB");
                }
            }
            // From here on the blocks are "older than" thresholds rather than exact-version
            // branches. Every database below the threshold gets the step, including a brand new
            // one at version 0.
            if (schemaVersion < 11) {
                logger.info("Migration Jobs DB to v11");
                try (Statement st = conn.createStatement()) {
                    st.execute("CREATE INDEX ON " + getQuotedFullResolvedTableName("TRIGGER_FIRES") + " (" + 
                            quote("SCENARIO_PROJECT_KEY") + ", " + quote("SCENARIO_ID") + ", " + quote("TRIGGER_ID") + 
                            ", " + quote("TRIGGER_RUN_ID") + " DESC)");
                    st.execute("CREATE INDEX ON " + getQuotedFullResolvedTableName("SCENARIO_RUNS") + " (" + 
                            quote("SCENARIO_PROJECT_KEY") + ", " + quote("SCENARIO_ID") + ", " + quote("SCENARIO_RUN_ID") + " DESC)");
                }
                logger.info("Migrated Jobs DB to v11");
            }
            if (schemaVersion < 13) {
                logger.info("Migration Jobs DB to v13");
                try (Statement st = conn.createStatement()) {
                    // Unlike the neighbouring anonymous indexes, this one gets an explicit name
                    // through getQuotedIndexName.
                    st.execute("CREATE INDEX " + getQuotedIndexName("scenario_runs_prj_id_begin_end_idx") + " ON " + 
                            getQuotedFullResolvedTableName("SCENARIO_RUNS") + " (" + 
                            quote("SCENARIO_PROJECT_KEY") + ", " + quote("SCENARIO_ID") + ", " + quote("TIME_START") + ", " + quote("TIME_END") + ")");
                }
            }
            if (schemaVersion < 14) {
                logger.info("Migration Jobs DB to v14");
                try (Statement st = conn.createStatement()) {
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("JOB")).addColumns("JOB_PROJECT_KEY", "JOB_ID").execute(st, getDialect());
                }
            }
            if (schemaVersion < 15) {
                logger.info("Migration Jobs DB to v15");
                try (Statement st = conn.createStatement()) {
                    // v15 creates the six data-quality tables and adds the run-origin column to
                    // CHECKS_LAST and CHECKS_SESSIONS. saveChecks binds the run origin JSON as the
                    // sixth session value in both tables.
                    createDataQualityTables(st);
                    addRunTypeColumns(st);
                }
            }
            if (schemaVersion < 16) {
                logger.info("Migration Jobs DB to v16");
                try (Statement st = conn.createStatement()) {
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("FLOW_OBJECT_ACTION")).addColumns("JOB_PROJECT_KEY", "TIME_START").execute(st, getDialect());
                }
            }
            if (schemaVersion < 17) {
                logger.info("Migration Jobs DB to v17");
                try (Statement st = conn.createStatement()) {
                    // Adds the bundle id and test flag columns that registerScenarioRun binds at
                    // positions 11 and 12.
                    updateScenarioRunsTableWithTestColumns(st);
                }
            }
            
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to access internal database", e);
        }
    }

    /**
     * Best-effort wrapper around updateJob. An SQLException is only logged, so the job row can
     * keep STABLE_STATE false until the next startup cleanup marks it ABORTED. Exceptions other
     * than SQLException still propagate.
     */
    public void tryUpdateJob(String jobProjectKey, String jobId,
            long timeEnd, JobState finalState, int warningsCount) {
        try {
            updateJob(jobProjectKey, jobId, timeEnd, finalState, warningsCount);
        } catch (SQLException e) {
            logger.error("Failed to update job status", e);
        }
    }
    /**
     * Closes a job by setting STABLE_STATE to true together with the final state, end time and
     * warnings count, matched on JOB_PROJECT_KEY and JOB_ID. Rows still unstable are what
     * cleanupDanglingJobsAndScenarios treats as unfinished at startup. If no row matches, nothing
     * is updated and no error is raised.
     */
    public void updateJob(String jobProjectKey, String jobId,
            long timeEnd, JobState finalState, int warningsCount) throws SQLException {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.updateJob");
        		DSSDBConnection ac = acquireConnection();
            PreparedStatement update = ac.prepareNonPersistedStatement("UPDATE " + getQuotedFullResolvedTableName("JOB") + " SET " + quote("STABLE_STATE") + "=true, " + quote("STATE") + "=?, " + quote("TIME_END") + "=?, " + quote("WARNINGS_COUNT") + "=? WHERE " + quote("JOB_PROJECT_KEY") + "=? AND " + quote("JOB_ID") + "=?")) {
            // The state is stored as its toString(); the startup cleanup writes the literal
            // 'ABORTED' into the same column.
            update.setString(1, finalState.toString());
            update.setLong(2, timeEnd);
            update.setInt(3, warningsCount);
            update.setString(4, jobProjectKey);
            update.setString(5, jobId);

            update.execute();

            ac.commit();
        }
    }

    /**
     * Inserts the row for a job that is starting. Parameter positions follow the order of the
     * column arrays given to addColumns: 1 and 2 identify the job, 3 to 7 hold initial values, 8
     * the job definition as JSON, and 9 to 13 the scenario and step identifiers.
     */
    public void registerNewJob(String jobProjectKey, String jobId, JobDef def, long timeStart) throws SQLException {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.registerNewJob");
        		DSSDBConnection ac = acquireConnection();
             PreparedStatement insert = ac.prepareNonPersistedStatement(InsertQueryBuilder.insertInto(resolveTable("JOB"))
            		 .addColumns(jobIdColumns, actionTimeColumns, jobInfoColumns, scenarioRunIdColumns, stepIdColumns)
                     .toSQL(getDialect()))) {
            insert.setString(1, jobProjectKey);
            insert.setString(2, jobId);

            // The step run's scenario run is detached while def is serialised, so the stored JSON
            // holds the step run without its scenario run. It is reattached right after
            // serialisation.
            ScenarioRun stepRunScenarioRun = null;
            if (def.stepRun != null && def.stepRun.scenarioRun != null) {
                stepRunScenarioRun = def.stepRun.scenarioRun;
                def.stepRun.scenarioRun = null;
            }

            insert.setString(8, JSON.json(def));

            if (stepRunScenarioRun != null) {
                def.stepRun.scenarioRun = stepRunScenarioRun;
            }

            // Positions 3 to 7 receive the start time, 0, false, NULL and 0. updateJob later
            // overwrites STABLE_STATE, STATE, TIME_END and WARNINGS_COUNT of this same row.
            insert.setLong(3, timeStart);
            insert.setLong(4, 0);
            insert.setBoolean(5, false);
            insert.setNull(6, Types.VARCHAR);
            insert.setInt(7, 0);

            // The scenario and step ids come from the injected ScenarioRunContext, not from
            // def.stepRun. When there is no current step run, all five columns are NULL.
            StepRun stepRun = scenarioRunContext.getStepRun();
            if (stepRun != null) {
                insert.setString(9, stepRun.getScenarioRun().getScenario().getProjectKey());
                insert.setString(10, stepRun.getScenarioRun().getScenario().getId());
                insert.setString(11, stepRun.getScenarioRun().getRunId());
                insert.setString(12, stepRun.getStep().getId());
                insert.setString(13, stepRun.getRunId());
            } else {
                insert.setNull(9, Types.VARCHAR);
                insert.setNull(10, Types.VARCHAR);
                insert.setNull(11, Types.BIGINT);
                insert.setNull(12, Types.VARCHAR);
                insert.setNull(13, Types.BIGINT);
            }


            insert.execute();

            ac.commit();
        }
    }

    /**
     * Builds job, scenario and step identifiers from whichever of the three contexts is non-null
     * and records the event through registerFlowObjectEvent. Any Throwable is only logged as a
     * warning, including one thrown by the getters used to read the contexts, so callers never see
     * an exception from here.
     */
    public void tryRegisterFlowObjectEvent(AnyLoc loc, String partition, JobContext jobContext, ScenarioRun scenarioRun, StepRun stepRun, ReportItem reportItem) {
        try {
            String jobProjectKey = jobContext == null ? null : jobContext.projectKey;
            String jobId = jobContext == null ? null : jobContext.jobId;
            String activityId = jobContext == null ? null : jobContext.activity;
            String scenarioProjectKey = scenarioRun == null ? null : scenarioRun.getScenario().getProjectKey();
            String scenarioId = scenarioRun == null ? null : scenarioRun.getScenario().getId();
            String scenarioRunIndex = scenarioRun == null ? null : scenarioRun.getRunId();
            String stepId = stepRun == null ? null : stepRun.getStep().getId();
            String stepRunIndex = stepRun == null ? null : stepRun.getRunId();
            registerFlowObjectEvent(loc, partition,
                    jobProjectKey, jobId, activityId,
                    scenarioProjectKey, scenarioId, scenarioRunIndex,
                    stepId, stepRunIndex,
                    reportItem);
        }catch(Throwable t) {
            logger.warn("Failed to register flow object event", t);
        }

    }

    /**
     * Same null-tolerant extraction as tryRegisterFlowObjectEvent. Instead of inserting, it
     * rewrites the result columns of rows already registered with exactly these identifiers.
     * Failures are only logged.
     */
    public void tryUpdateFlowObjectEvent(AnyLoc loc, String partition, JobContext jobContext, ScenarioRun scenarioRun, StepRun stepRun, ReportItem reportItem) {
        try {
            String jobProjectKey = jobContext != null ? jobContext.projectKey : null;
            String jobId = jobContext != null ? jobContext.jobId : null;
            String activityId = jobContext != null ? jobContext.activity : null;
            String scenarioProjectKey = scenarioRun != null ? scenarioRun.getScenario().getProjectKey() : null;
            String scenarioId = scenarioRun != null ? scenarioRun.getScenario().getId() : null;
            String scenarioRunIndex = scenarioRun != null ? scenarioRun.getRunId() : null;
            String stepId = stepRun != null ? stepRun.getStep().getId() : null;
            String stepRunIndex = stepRun != null ? stepRun.getRunId() : null;
            updateFlowObjectEvent(loc, partition,
                    jobProjectKey, jobId, activityId,
                    scenarioProjectKey, scenarioId, scenarioRunIndex,
                    stepId, stepRunIndex,
                    reportItem);
        }catch(Throwable t) {
            logger.warn("Failed to update flow object event", t);
        }

    }

    /**
     * Forgets a whole dataset. It deletes the dataset's merged FLOW_OBJECT_ACTION rows, appends a
     * history row with only the project key, object id and DELETED true, and deletes its
     * METRICS_LAST and CHECKS_LAST rows. Metrics and checks sessions and history rows are kept. A
     * null name is matched and recorded as '__null__'. All four statements share one connection
     * and one commit.
     */
    public void clearForDataset(DatasetLocUtils.DatasetLoc loc) throws SQLException {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.clearForDataset");
        		DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("FLOW_OBJECT_ACTION")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID").toSql(getDialect()))) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getName(), "__null__");
                ps.execute();
            }
            // The deletion marker is appended after the merged rows are gone, in the same
            // transaction. History columns other than the two key values and DELETED are not given
            // values.
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable("FLOW_OBJECT_ACTION_HISTORY")).addColumns(
                            objectIdColumns).addColumns(DELETED_SCHEMA_COLUMN)
                            .toSQL(getDialect()))) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getName(), "__null__");
                ps.setBoolean(3, true);
                ps.execute();
            }
            // The last tables are filtered directly on PROJECT_KEY and OBJECT_ID, across all
            // partitions.
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("METRICS_LAST")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID").toSql(getDialect()))) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getName(), "__null__");
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_LAST")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID").toSql(getDialect()))) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getName(), "__null__");
                ps.execute();
            }

            ac.commit();
        }
    }

    /**
     * Partition-scoped version of clearForDataset: every statement also filters on or records
     * PARTITION. For example, clearing with partitionId null deletes the rows whose PARTITION is
     * 'NP', the value the writers store for a null partition.
     */
    public void clearForDataset(DatasetLocUtils.DatasetLoc loc, String partitionId) throws SQLException {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.clearForDataset");
        		DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("FLOW_OBJECT_ACTION")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID", "PARTITION").toSql(getDialect()))) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getName(), "__null__");
                setNotNullStringParameter(ps, 3, partitionId, "NP");
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable("FLOW_OBJECT_ACTION_HISTORY")).addColumns(
                            objectPartitionIdColumns).addColumns(DELETED_SCHEMA_COLUMN)
                            .toSQL(getDialect()))) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getName(), "__null__");
                setNotNullStringParameter(ps, 3, partitionId, "NP");
                ps.setBoolean(4, true);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("METRICS_LAST")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID", "PARTITION").toSql(getDialect()))) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getName(), "__null__");
                setNotNullStringParameter(ps, 3, partitionId, "NP");
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_LAST")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID", "PARTITION").toSql(getDialect()))) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getName(), "__null__");
                setNotNullStringParameter(ps, 3, partitionId, "NP");
                ps.execute();
            }

            ac.commit();
        }
    }

    /**
     * Removes every metric of a data store. METRICS_LAST and METRICS_HISTORY rows are found
     * through their SESSION_INDEX in METRICS_SESSIONS, so the sessions rows must be deleted last.
     * Deleting them first would leave the two subqueries empty and strand the other rows. A null
     * id is matched as '__null__'. Checks are not touched.
     */
    public void clearMetricsForDataStore(AnyLoc loc) throws SQLException {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.clearMetricsForDataStore");
        		DSSDBConnection ac = acquireConnection()) {

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    "DELETE FROM " + getQuotedFullResolvedTableName("METRICS_LAST") + " WHERE " + quote("SESSION_INDEX") + " IN (SELECT " + quote("SESSION_INDEX") + " FROM " + getQuotedFullResolvedTableName("METRICS_SESSIONS") + " WHERE " + quote("PROJECT_KEY") + "=? AND " + quote("OBJECT_ID") + "=?)")) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getId(), "__null__");
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    "DELETE FROM " + getQuotedFullResolvedTableName("METRICS_HISTORY") + " WHERE " + quote("SESSION_INDEX") + " IN (SELECT " + quote("SESSION_INDEX") + " FROM " + getQuotedFullResolvedTableName("METRICS_SESSIONS") + " WHERE " + quote("PROJECT_KEY") + "=? AND " + quote("OBJECT_ID") + "=?)")) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getId(), "__null__");
                ps.execute();
            }

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    "DELETE FROM " + getQuotedFullResolvedTableName("METRICS_SESSIONS") + " WHERE " + quote("PROJECT_KEY") + "=? AND " + quote("OBJECT_ID") + "=?")) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getId(), "__null__");
                ps.execute();
            }
            ac.commit();
        }
    }
    
    /**
     * Same three deletes restricted to one partition, with a null partitionId matched as 'NP'. The
     * sessions again go last because the other two deletes select through them.
     */
    public void clearMetricsForDataStore(AnyLoc loc, @Nullable String partitionId) throws SQLException {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.clearMetricsForDataStore");
                DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    "DELETE FROM " + getQuotedFullResolvedTableName("METRICS_LAST") + " WHERE " + quote("SESSION_INDEX") + " IN " 
                            + "(SELECT " + quote("SESSION_INDEX") + " FROM " + getQuotedFullResolvedTableName("METRICS_SESSIONS")
                            + " WHERE " + quote("PROJECT_KEY") + "=? AND " + quote("OBJECT_ID") + "=? AND " + quote("PARTITION") + " = ?)")) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getId(), "__null__");
                setNotNullStringParameter(ps, 3, partitionId, "NP");
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    "DELETE FROM " + getQuotedFullResolvedTableName("METRICS_HISTORY") + " WHERE " + quote("SESSION_INDEX") + " IN " 
                            + "(SELECT " + quote("SESSION_INDEX") + " FROM " + getQuotedFullResolvedTableName("METRICS_SESSIONS")
                            + " WHERE " + quote("PROJECT_KEY") + "=? AND " + quote("OBJECT_ID") + "=? AND " + quote("PARTITION") + " = ?)")) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getId(), "__null__");
                setNotNullStringParameter(ps, 3, partitionId, "NP");
                ps.execute();
            }

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    "DELETE FROM " + getQuotedFullResolvedTableName("METRICS_SESSIONS") + " WHERE " + quote("PROJECT_KEY") + "=? AND " + quote("OBJECT_ID") + "=? AND " + quote("PARTITION") + " = ?")) {
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getId(), "__null__");
                setNotNullStringParameter(ps, 3, partitionId, "NP");
                ps.execute();
            }
            ac.commit();
        }
    }

    /**
     * Deletes the partition rollups and the checks of one dataset partition. Unlike
     * clearForDataset, the key values are bound as given, without the '__null__' or 'NP'
     * substitutions. CHECKS_HISTORY is filtered through the SESSION_INDEX of matching
     * CHECKS_SESSIONS rows, so those sessions are deleted only after it.
     */
    public void clearDataQualityForPartition(String projectKey, String datasetName, String partitionId) throws SQLException {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.clearDataQualityForPartition");
                DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("DATA_QUALITY_PARTITION_LAST")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID", "PARTITION").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, datasetName);
                ps.setString(3, partitionId);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("DATA_QUALITY_PARTITION_HISTORY")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID", "PARTITION").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, datasetName);
                ps.setString(3, partitionId);
                ps.execute();
            }
            
            // Checks
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_LAST")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID", "PARTITION").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, datasetName);
                ps.setString(3, partitionId);
                ps.execute();
            }
            // Subquery returning the SESSION_INDEX of this project, object and partition's check
            // sessions. Its three ? placeholders become parameters 1 to 3 of the DELETE, because
            // the rendered SQL is embedded in the DELETE's WHERE.
            SelectQueryBuilder nestedSelectQueryBuilder = new SelectQueryBuilder();
            nestedSelectQueryBuilder.from(resolveTable("CHECKS_SESSIONS"), "sessions");
            nestedSelectQueryBuilder.select("SESSION_INDEX");
            nestedSelectQueryBuilder.where(EBF.parameterizedColumnOperation("PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ),
                    EBF.parameterizedColumnOperation("OBJECT_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ),
                    EBF.parameterizedColumnOperation("PARTITION", QueryUtils.OperatorType.NULL_UNSAFE_EQ)
            );
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_HISTORY"))
                    .where(EBF.col("SESSION_INDEX").in(EBF.expr(nestedSelectQueryBuilder.toSQL(getDialect()))))
                    .toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, datasetName);
                ps.setString(3, partitionId);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_SESSIONS")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID", "PARTITION").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, datasetName);
                ps.setString(3, partitionId);
                ps.execute();
            }
            ac.commit();
        }
    }
    
    /**
     * Dataset-wide variant of clearDataQualityForPartition: same tables and same order, with every
     * PARTITION filter dropped, so all partitions of the dataset are cleared.
     */
    public void clearDataQualityForDataset(String projectKey, String datasetName) throws SQLException {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.clearDataQualityForDataset");
                DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("DATA_QUALITY_PARTITION_LAST")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, datasetName);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("DATA_QUALITY_PARTITION_HISTORY")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, datasetName);
                ps.execute();
            }
            
            // Checks
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_LAST")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, datasetName);
                ps.execute();
            }
            SelectQueryBuilder nestedSelectQueryBuilder = new SelectQueryBuilder();
            nestedSelectQueryBuilder.from(resolveTable("CHECKS_SESSIONS"), "sessions");
            nestedSelectQueryBuilder.select("SESSION_INDEX");
            nestedSelectQueryBuilder.where(EBF.parameterizedColumnOperation("PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ),
                    EBF.parameterizedColumnOperation("OBJECT_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ)
            );
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_HISTORY"))
                    .where(EBF.col("SESSION_INDEX").in(EBF.expr(nestedSelectQueryBuilder.toSQL(getDialect()))))
                    .toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, datasetName);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_SESSIONS")).withParameterizedEqualWheres("PROJECT_KEY", "OBJECT_ID").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setString(2, datasetName);
                ps.execute();
            }
            ac.commit();
        }
    }

    /**
     * Clears everything data-quality related for a project. This covers the project, object and
     * partition rollups, both last and history, then the checks. CHECKS_HISTORY is again reached
     * through CHECKS_SESSIONS before those sessions are deleted. Metrics are not touched.
     */
    public void clearDataQualityForProject(String projectKey) throws SQLException {
        logger.debug("Clearing Data Quality DB for project " + projectKey);
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.clearDataQualityForProject");
                DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("DATA_QUALITY_PROJECT_LAST")).withParameterizedEqualWheres("PROJECT_KEY").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("DATA_QUALITY_PROJECT_HISTORY")).withParameterizedEqualWheres("PROJECT_KEY").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("DATA_QUALITY_OBJECT_LAST")).withParameterizedEqualWheres("PROJECT_KEY").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("DATA_QUALITY_OBJECT_HISTORY")).withParameterizedEqualWheres("PROJECT_KEY").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("DATA_QUALITY_PARTITION_LAST")).withParameterizedEqualWheres("PROJECT_KEY").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("DATA_QUALITY_PARTITION_HISTORY")).withParameterizedEqualWheres("PROJECT_KEY").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.execute();
            }
            
            // Checks
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_LAST")).withParameterizedEqualWheres("PROJECT_KEY").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.execute();
            }
            SelectQueryBuilder nestedSelectQueryBuilder = new SelectQueryBuilder();
            nestedSelectQueryBuilder.from(resolveTable("CHECKS_SESSIONS"), "sessions");
            nestedSelectQueryBuilder.select("SESSION_INDEX");
            nestedSelectQueryBuilder.where(EBF.parameterizedColumnOperation("PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ));
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_HISTORY"))
                    .where(EBF.col("SESSION_INDEX").in(EBF.expr(nestedSelectQueryBuilder.toSQL(getDialect()))))
                    .toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.execute();
            }
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    DeleteQueryBuilder.deleteFrom(resolveTable("CHECKS_SESSIONS")).withParameterizedEqualWheres("PROJECT_KEY").toSql(getDialect()))) {
                ps.setString(1, projectKey);
                ps.execute();
            }
            
            ac.commit();
        }
    }

    // =========================== Scenarios ===========================

    void registerScenarioRun(ScenarioRun scenarioRun) throws SQLException {
        // Inserts the SCENARIO_RUNS row for a run that is starting. The run id is a fresh
        // timestamp string from makeRunIdFromTimestamp, applied through withRunId before the
        // insert. updateScenarioRun later finds the row through SCENARIO_RUN_ID. TIME_END starts
        // as NULL, which the startup cleanup treats as unfinished.
        logger.info("Insert a new scenario run for " + identifierFor(scenarioRun.getScenario()));

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.registerScenarioRun");
                DSSDBConnection ac = acquireConnection()) {
            String runId = makeRunIdFromTimestamp();
            // The cast narrows withRunId's return value back to ScenarioRun. From here on the
            // local variable refers to the returned object, which carries the new id.
            scenarioRun = (ScenarioRun) scenarioRun.withRunId(runId);

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable("SCENARIO_RUNS"))
                           .addColumns(scenarioRunIdColumns)
                           .addColumns(SCENARIO_SCHEMA_COLUMN)
                           .addColumns(actionTimeColumns, triggerIdColumns, scenarioRunUserColumns)
                           .addColumns(scenarioBundleAndTestColumns)
                           .toSQL(getDialect()))) {
                // Positions follow the addColumns order: 1 to 3 are the scenario project key, id
                // and run id; 4 the scenario as JSON; 5 the start; 6 the end (NULL); 7 and 8 the
                // trigger; 9 and 10 the run-as user; 11 the bundle id; 12 the test flag.
                ps.setString(1, scenarioRun.getScenario().getProjectKey());
                ps.setString(2, scenarioRun.getScenario().getId());
                ps.setString(3, scenarioRun.getRunId());
                ps.setString(4, JSON.json(scenarioRun.getScenario()));
                ps.setLong(5, scenarioRun.getStart());
                ps.setNull(6, Types.BIGINT);

                // A run without a trigger, or without a run-as user, stores NULL in both columns
                // of that pair.
                if (scenarioRun.getTrigger() != null) {
                    ps.setString(7, scenarioRun.getTrigger().getTrigger().getId());
                    ps.setString(8, scenarioRun.getTrigger().getRunId());
                } else {
                    ps.setNull(7, Types.VARCHAR);
                    ps.setNull(8, Types.VARCHAR);
                }

                if (scenarioRun.getRunAsUser() != null) {
                    ps.setString(9, scenarioRun.getRunAsUser().getIdentifier());
                    ps.setString(10, JSON.json(scenarioRun.getRunAsUser().getVia()));
                } else {
                    ps.setNull(9, Types.VARCHAR);
                    ps.setNull(10, Types.VARCHAR);
                }
                
                if (scenarioRun.bundleId != null) {
                    ps.setString(11, scenarioRun.bundleId);
                } else {
                    ps.setNull(11, Types.VARCHAR);
                }
                ps.setBoolean(12, scenarioRun.markedAsTest);

                ps.execute();
            }

            ac.commit();

        }
    }

    /**
     * Inserts the STEP_RUNS row for a step that is starting. The parent scenario run is read from
     * stepRun before withRunId, and its project key, id and run id fill positions 1 to 3. The step
     * gets its own timestamp run id. Position 7 is the start time, appended as
     * TIME_START_SCHEMA_COLUMN after the step info columns.
     */
    void registerStepRun(StepRun stepRun) throws SQLException {
        ScenarioRun scenarioRun = stepRun.getScenarioRun();
        logger.info("Insert a new step run for " + stepRun.getStep().getId() + " in scenario run " + identifierFor(scenarioRun));

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.registerStepRun");
                DSSDBConnection ac = acquireConnection()) {
            String runId = makeRunIdFromTimestamp();
            stepRun = stepRun.withRunId(runId);

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable("STEP_RUNS"))
                           .addColumns(scenarioRunIdColumns, stepIdColumns, stepInfoColumns)
                           .addColumns(TIME_START_SCHEMA_COLUMN)
                           .toSQL(getDialect()))) {
                ps.setString(1, scenarioRun.getScenario().getProjectKey());
                ps.setString(2, scenarioRun.getScenario().getId());
                ps.setString(3, scenarioRun.getRunId());

                ps.setString(4, stepRun.getStep().getId());
                ps.setString(5, stepRun.getRunId());
                ps.setString(6, JSON.json(stepRun.getStep()));
                ps.setLong(7, stepRun.getStart());

                ps.execute();
            }

            ac.commit();
        }
    }

    /**
     * Appends one TRIGGER_FIRES row with a fresh timestamp run id, then refreshes the cached last
     * trigger state for that scenario trigger. The cache is updated only after the commit returns;
     * if the insert throws, the cached state keeps its previous value. A null trigger state is
     * stored as NULL, and the params and the trigger itself are stored as JSON.
     */
    public void saveTriggerFire(TriggerFire triggerFire) throws SQLException {
        logger.info("Insert a new trigger fire for " + identifierFor(triggerFire));

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.saveTriggerFire");
        		DSSDBConnection ac = acquireConnection()) {
            String runId = makeRunIdFromTimestamp();
            triggerFire = triggerFire.withRunId(runId);

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable("TRIGGER_FIRES"))
                           .addColumns(scenarioIdColumns, triggerIdColumns, triggerInfoColumns)
                           .toSQL(getDialect()))) {
                ps.setString(1, triggerFire.getProjectKey());
                ps.setString(2, triggerFire.getScenarioId());

                ps.setString(3, triggerFire.getTrigger().getId());
                ps.setString(4, triggerFire.getRunId());
                ps.setLong(5, triggerFire.getTimestamp());
                if (triggerFire.getTriggerState() != null) {
                    ps.setString(6, triggerFire.getTriggerState());
                } else {
                    ps.setNull(6, Types.VARCHAR);
                }
                ps.setString(7, JSON.json(triggerFire.getParams()));
                ps.setBoolean(8, triggerFire.isCancelled());
                ps.setString(9, JSON.json(triggerFire.getTrigger()));
                ps.execute();
            }

            ac.commit();
        }

        /* Regenerate cache */
        setCachedLastTriggerState(triggerFire.getProjectKey(), triggerFire.getScenarioId(),
                triggerFire.getTrigger().getId(), triggerFire.getTriggerState());
    }

    /**
     * Writes the current state of a scenario run, matched on scenario project key, id and run id.
     * An end time of 0 or less is written as NULL, which keeps the run matching TIME_END IS NULL
     * for the startup cleanup. Outcome and warnings are NULL whenever the result, or that part of
     * it, is null. If no row matches, 0 rows are logged and no error is raised.
     */
    void updateScenarioRun(ScenarioRun scenarioRun) throws SQLException {
        logger.info("Update scenario run " + identifierFor(scenarioRun));
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.updateScenarioRun");
        		DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    "UPDATE " + getQuotedFullResolvedTableName("SCENARIO_RUNS") + " SET " 
                            + quote("TIME_END") + " = ?, " 
                            + quote("RESULT") + " = ?, " 
                            + quote("VARIABLES") + " = ?, " 
                            + quote("OUTCOME") + " = ?, " 
                            + quote("WARNINGS_COUNT") + " = ? " 
                            + "WHERE " 
                            + quote("SCENARIO_PROJECT_KEY") + " = ? AND " 
                            + quote("SCENARIO_ID") + " = ? AND "
                            + quote("SCENARIO_RUN_ID") + " = ?" 
                            )) {
                ps.setString(6, scenarioRun.getScenario().getProjectKey());
                ps.setString(7, scenarioRun.getScenario().getId());
                ps.setString(8, scenarioRun.getRunId());

                if (scenarioRun.getEnd() > 0) {
                    ps.setLong(1, scenarioRun.getEnd());
                } else {
                    ps.setNull(1, Types.BIGINT);
                }
                if (scenarioRun.getResult() != null) {
                    ps.setString(2, JSON.json(scenarioRun.getResult()));
                } else {
                    ps.setNull(2, Types.VARCHAR);
                }
				ps.setString(3, JSON.json(scenarioRun.getVariables()));

                if (scenarioRun.getResult() != null && scenarioRun.getResult().getOutcome() != null) {
                    ps.setString(4, scenarioRun.getResult().getOutcome().toString());
                } else {
                    ps.setNull(4, Types.VARCHAR);
                }
                if (scenarioRun.getResult() != null && scenarioRun.getResult().getWarnings() != null) {
                    ps.setInt(5, scenarioRun.getResult().getWarnings().totalCount);
                } else {
                    ps.setNull(5, Types.INTEGER);
                }

                ps.execute();

                logger.info("Updated " + ps.getUpdateCount() + " rows");
            }
            ac.commit();
        }
    }
	    
    /**
     * Step-level counterpart of updateScenarioRun, with the same NULL rules for end time, result,
     * outcome and warnings. Rows are matched on the parent scenario's three keys plus STEP_RUN_ID.
     * No variables column is written for steps.
     */
    void updateStepRun(StepRun stepRun) throws SQLException {
        ScenarioRun scenarioRun = stepRun.getScenarioRun();
        logger.info("Update step run " + identifierFor(stepRun));
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.updateStepRun");
        		DSSDBConnection ac = acquireConnection()) {
            try (PreparedStatement ps = ac.prepareNonPersistedStatement(
                    "UPDATE " + getQuotedFullResolvedTableName("STEP_RUNS") + " SET " + quote("TIME_END") + " = ?, " + quote("RESULT") + " = ?, " + quote("OUTCOME") + " = ?, " + quote("WARNINGS_COUNT") + " = ? WHERE " + quote("SCENARIO_PROJECT_KEY") + " = ? AND " + quote("SCENARIO_ID") + " = ? AND "
                            + quote("SCENARIO_RUN_ID") + " = ? AND " + quote("STEP_RUN_ID") + " = ?")) {
                ps.setString(5, scenarioRun.getScenario().getProjectKey());
                ps.setString(6, scenarioRun.getScenario().getId());
                ps.setString(7, scenarioRun.getRunId());
                ps.setString(8, stepRun.getRunId());

                if (stepRun.getEnd() > 0) {
                    ps.setLong(1, stepRun.getEnd());
                } else {
                    ps.setNull(1, Types.BIGINT);
                }
                if (stepRun.getResult() != null) {
                    ps.setString(2, JSON.json(stepRun.getResult()));
                } else {
                    ps.setNull(2, Types.VARCHAR);
                }

                if (stepRun.getResult() != null && stepRun.getResult().getOutcome() != null) {
                    ps.setString(3, stepRun.getResult().getOutcome().toString());
                } else {
                    ps.setNull(3, Types.VARCHAR);
                }
                if (stepRun.getResult() != null && stepRun.getResult().getWarnings() != null) {
                    ps.setInt(4, stepRun.getResult().getWarnings().totalCount);
                } else {
                    ps.setNull(4, Types.INTEGER);
                }

                ps.execute();

                logger.info("Updated " + ps.getUpdateCount() + " rows");
            }
            ac.commit();
        }
    }

    
    /**
     * Saves one computation of metrics as a new session. It writes a METRICS_SESSIONS row, one
     * METRICS_HISTORY row per metric under the same index, and an upsert into METRICS_LAST keyed
     * on project, object, partition and metric id, so METRICS_LAST keeps only the newest value per
     * metric. All three writes commit together. An empty map still creates a session row, with
     * empty batches.
     */
    public void saveMetrics(AnyLoc loc, String partitionId, long timeCompute, String hash, TreeMap<Metric, String> metricValues) throws SQLException {
        logger.debug("Saving metrics for " + loc.getFullName());
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.saveMetrics");
        		DSSDBConnection ac = acquireConnection()){
            /* Get a new session index */
            int runIndex = this.lastMetricsSession.incrementAndGet();

            /* Create a new session */
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable("METRICS_SESSIONS"))
                            .addColumns(metricsSessionColumns)
                            .toSQL(getDialect()))) {
                // runIndex comes from the counter before any insert runs. A save that fails
                // afterwards leaves a gap in the session numbers instead of reusing the index.
                insert.setInt(1, runIndex);
                insert.setString(2, loc.getProjectKey());
                setNotNullStringParameter(insert, 3, loc.getId(), "__null__");
                setNotNullStringParameter(insert, 4, partitionId, "NP");
                insert.setLong(5, timeCompute);
                insert.setString(6, hash);
                insert.execute();
            }

            /* Write history */
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable("METRICS_HISTORY")).addColumns(metricsColumns)
                            .toSQL(getDialect()))) {
                // TreeMap iteration follows the Metric ordering, so batch rows come in a stable
                // order.
                for (Map.Entry<Metric, String> metricValue : metricValues.entrySet()) {
                    Metric metric = metricValue.getKey();
                    String value = metricValue.getValue();
    
                    insert.setInt(1, runIndex);
                    String metricId = metric.getId();
                    Type metricDataType = metric.getDataType();
                    setNotNullStringParameter(insert, 2, metricId, "__null__");
                    Type saveDataType = metricDataType  == null ? Type.STRING : metricDataType;
                    insert.setString(3, saveDataType.name());
                    insert.setString(4, value);
    
                    insert.addBatch();
                }
                // All history rows are sent in one batch.
                insert.executeBatch();
            }

            /* Write lastly computed */
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    UpsertQueryBuilder.into(resolveTable("METRICS_LAST"))
                            .addColumns(metricsSessionColumns, metricsDataColumns)
                            .addKeyColumns("PROJECT_KEY", "OBJECT_ID", "PARTITION", "METRIC_ID")
                            .toSQL(getDialect()))) {
                // Positions 1 to 6 repeat the session values and 7 to 9 hold the metric id, data
                // type name and value, in the order of metricsSessionColumns then
                // metricsDataColumns. Upserting a key that already exists replaces that metric's
                // previous row.
                for (Map.Entry<Metric, String> metricValue : metricValues.entrySet()) {
                    Metric metric = metricValue.getKey();
                    String value = metricValue.getValue();
    
                    insert.setInt(1, runIndex);
                    insert.setString(2, loc.getProjectKey());
                    setNotNullStringParameter(insert, 3, loc.getId(), "__null__");
                    setNotNullStringParameter(insert, 4, partitionId, "NP");
                    insert.setLong(5, timeCompute);
                    insert.setString(6, hash);
                    String metricId = metric.getId();
                    Type metricDataType = metric.getDataType();
                    setNotNullStringParameter(insert, 7, metricId, "__null__");
                    Type saveDataType = metric.getDataType()  == null ? Type.STRING : metricDataType;
                    insert.setString(8, saveDataType.name());
                    insert.setString(9, value);
    
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            ac.commit();
        }
    }

    /**
     * Check results saved like saveMetrics. It writes a CHECKS_SESSIONS row with the run origin as
     * JSON and one CHECKS_HISTORY row per rule holding the rule JSON, outcome name and optional
     * message. It then upserts into CHECKS_LAST keyed on project, object, partition and NAME. Each
     * result needs a non-null outcome, because its name() is stored.
     */
    public void saveChecks(String projectKey, String objectId, String partitionId, long timeCompute, Map<? extends DataQualityRule, AbstractCheckContext.CheckResult> checkValues, DataQualityRunOrigin runOrigin)
            throws SQLException {
        logger.debug("Saving checks for " + projectKey + "." + objectId);
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.saveChecks");
                DSSDBConnection ac = acquireConnection()) {
            /* Get a new session index */
            int runIndex = this.lastChecksSession.incrementAndGet();

            /* Create a new session */
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable("CHECKS_SESSIONS"))
                            .addColumns(checksSessionColumns)
                            .toSQL(getDialect()))) {
                // The session index comes from lastChecksSession, which is independent of the
                // metrics counter, so a metrics session and a checks session can carry the same
                // number.
                insert.setInt(1, runIndex);
                insert.setString(2, projectKey);
                setNotNullStringParameter(insert, 3, objectId, "__null__");
                setNotNullStringParameter(insert, 4, partitionId, "NP");
                insert.setLong(5, timeCompute);
                insert.setString(6, JSON.json(runOrigin));
                insert.execute();
            }

            /* Write history */
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable("CHECKS_HISTORY")).addColumns(checksColumns)
                            .toSQL(getDialect()))) {
                // One history row per rule: 1 is the session index, 2 the rule id ('__null__' if
                // null), 3 the rule JSON, 4 the outcome and 5 the message or NULL.
                for (Map.Entry<? extends DataQualityRule, AbstractCheckContext.CheckResult> checkValue : checkValues.entrySet()) {
                    DataQualityRule check = checkValue.getKey();
                    AbstractCheckContext.CheckResult value = checkValue.getValue();
    
                    insert.setInt(1, runIndex);
                    setNotNullStringParameter(insert, 2, check.getId(), "__null__");
                    insert.setString(3, JSON.json(check));
                    insert.setString(4, value.outcome.name());
                    if (value.message == null) {
                        insert.setNull(5, Types.VARCHAR);
                    } else {
                        insert.setString(5, value.message);
                    }
    
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            /* Write lastly computed */
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    UpsertQueryBuilder.into(resolveTable("CHECKS_LAST"))
                            .addColumns(checksSessionColumns, checksDataColumns)
                            .addKeyColumns("PROJECT_KEY", "OBJECT_ID", "PARTITION", "NAME")
                            .toSQL(getDialect()))) {
                for (Map.Entry<? extends DataQualityRule, AbstractCheckContext.CheckResult> checkValue : checkValues.entrySet()) {
                    DataQualityRule check = checkValue.getKey();
                    AbstractCheckContext.CheckResult value = checkValue.getValue();
    
                    // Positions 1 to 6 are the session values, with the run origin at 6. Positions
                    // 7 to 10 are the rule id, rule JSON, outcome and message.
                    insert.setInt(1, runIndex);
                    insert.setString(2, projectKey);
                    setNotNullStringParameter(insert, 3, objectId, "__null__");
                    setNotNullStringParameter(insert, 4, partitionId, "NP");
                    insert.setLong(5, timeCompute);
                    insert.setString(6, JSON.json(runOrigin));
                    setNotNullStringParameter(insert, 7, check.getId(), "__null__");
                    insert.setString(8, JSON.json(check));
                    insert.setString(9, value.outcome.name());
                    if (value.message == null) {
                        insert.setNull(10, Types.VARCHAR);
                    } else {
                        insert.setString(10, value.message);
                    }
    
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            ac.commit();
        }
    }
    

    /**
     * Upserts the rollup of one partition twice. The first write goes into
     * DATA_QUALITY_PARTITION_LAST, whose key values are the project, object and partition at
     * positions 1 to 3. The second goes into DATA_QUALITY_PARTITION_HISTORY, whose key also
     * includes the UTC day at position 4. Both rows carry the last and worst error, warning, ok
     * and empty counts; only the history row stores the computed rules as JSON.
     */
    public void updateDataQualityPartitionStatus(DataQualityPartitionPoint pt, List<ComputedRule> computedRules) throws Exception {
        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.updateDataQualityPartitionStatus");
                DSSDBConnection ac = acquireConnection()) {
            
            // last
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    UpsertQueryBuilder.into(resolveTable("DATA_QUALITY_PARTITION_LAST"))
                            .addColumns(DATA_QUALITY_PARTITION_LAST_KEY_COLUMNS, DATA_QUALITY_PARTITION_LAST_DATA_COLUMNS)
                            .addKeyColumns(DATA_QUALITY_PARTITION_LAST_KEY_COLUMNS)
                            .toSQL(getDialect()))) {

                // Layout: 1 to 3 key, 4 update time, 5 to 8 last counts, 9 to 12 worst counts, 13
                // the last rule compute time.
                insert.setString( 1, pt.projectKey);
                insert.setString( 2, pt.objectId);
                insert.setString( 3, pt.partitionId);

                insert.setLong( 4, pt.timestamp);

                insert.setInt( 5, pt.last.errorCount);
                insert.setInt( 6, pt.last.warningCount);
                insert.setInt( 7, pt.last.okCount);
                insert.setInt( 8, pt.last.emptyCount);
                
                insert.setInt( 9, pt.worst.errorCount);
                insert.setInt(10, pt.worst.warningCount);
                insert.setInt(11, pt.worst.okCount);
                insert.setInt(12, pt.worst.emptyCount);
                
                insert.setLong(13, pt.lastRunRuleComputeTime);

                insert.execute();
            }

            // history
            long computeDay = new DateTime(pt.timestamp).withZone(DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();

            // computeDay truncates pt.timestamp to midnight UTC. For example, 1700000000000 ms
            // becomes 1699920000000 ms, dropping the 80000000 ms into the day. Every update on the
            // same UTC day therefore upserts the same history row, which ends up holding that
            // day's latest values.
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    UpsertQueryBuilder.into(resolveTable("DATA_QUALITY_PARTITION_HISTORY"))
                            .addColumns(DATA_QUALITY_PARTITION_HISTORY_KEY_COLUMNS, DATA_QUALITY_PARTITION_HISTORY_DATA_COLUMNS)
                            .addKeyColumns(DATA_QUALITY_PARTITION_HISTORY_KEY_COLUMNS)
                            .toSQL(getDialect()))) {
                
                // Same layout as the last row, except that position 4 is the day and the computed
                // rules JSON sits at 13, before the rule compute time at 14.
                insert.setString( 1, pt.projectKey);
                insert.setString( 2, pt.objectId);
                insert.setString( 3, pt.partitionId);
                insert.setLong( 4, computeDay);

                insert.setInt( 5, pt.last.errorCount);
                insert.setInt( 6, pt.last.warningCount);
                insert.setInt( 7, pt.last.okCount);
                insert.setInt( 8, pt.last.emptyCount);
                
                insert.setInt( 9, pt.worst.errorCount);
                insert.setInt(10, pt.worst.warningCount);
                insert.setInt(11, pt.worst.okCount);
                insert.setInt(12, pt.worst.emptyCount);
                
                insert.setString(13, JSON.json(computedRules));
                insert.setLong(14, pt.lastRunRuleComputeTime);

                insert.execute();
            }
            
            ac.commit();
        }
    }
    
    /**
     * Object-level counterpart of the partition update. The last row also stores the worst
     * monitored outcome (NULL when absent), the display name and the deleted flag. The history row
     * takes the monitored flag instead of the outcome and display name. Both rows are upserted,
     * with the history keyed by UTC day.
     */
    public void updateDataQualityObjectStatus(DataQualityLastObjectPoint pt, boolean monitored) throws SQLException {

        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.updateDataQualityObjectStatus");
                DSSDBConnection ac = acquireConnection()) {

            // last
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    UpsertQueryBuilder.into(resolveTable("DATA_QUALITY_OBJECT_LAST"))
                            .addColumns(DATA_QUALITY_OBJECT_LAST_KEY_COLUMNS, DATA_QUALITY_OBJECT_LAST_DATA_COLUMNS)
                            .addKeyColumns(DATA_QUALITY_OBJECT_LAST_KEY_COLUMNS)
                            .toSQL(getDialect()))) {
                
                insert.setString( 1, pt.projectKey);
                insert.setString( 2, pt.objectId);

                insert.setLong( 3, pt.timestamp);

                insert.setInt(  4, pt.last.errorCount);
                insert.setInt(  5, pt.last.warningCount);
                insert.setInt(  6, pt.last.okCount);
                insert.setInt(  7, pt.last.emptyCount);
                
                insert.setInt(  8, pt.worst.errorCount);
                insert.setInt(  9, pt.worst.warningCount);
                insert.setInt( 10, pt.worst.okCount);
                insert.setInt( 11, pt.worst.emptyCount);
                
                insert.setString(12, pt.worstMonitoredOutcome == null ? null : pt.worstMonitoredOutcome.name());
                
                insert.setString( 13, pt.displayName);
                insert.setBoolean(14, pt.deleted);

                insert.setLong( 15, pt.lastRunRuleComputeTime);

                insert.execute();
            }

            // history
            long computeDay = new DateTime(pt.timestamp).withZone(DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();

            // Same UTC-day truncation as for partitions, so each object keeps one history row per
            // day.
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    UpsertQueryBuilder.into(resolveTable("DATA_QUALITY_OBJECT_HISTORY"))
                            .addColumns(DATA_QUALITY_OBJECT_HISTORY_KEY_COLUMNS, DATA_QUALITY_OBJECT_HISTORY_DATA_COLUMNS)
                            .addKeyColumns(DATA_QUALITY_OBJECT_HISTORY_KEY_COLUMNS)
                            .toSQL(getDialect()))) {

                insert.setString( 1, pt.projectKey);
                insert.setString( 2, pt.objectId);
                insert.setLong( 3, computeDay);

                insert.setInt(  4, pt.last.errorCount);
                insert.setInt(  5, pt.last.warningCount);
                insert.setInt(  6, pt.last.okCount);
                insert.setInt(  7, pt.last.emptyCount);
                
                insert.setInt(  8, pt.worst.errorCount);
                insert.setInt(  9, pt.worst.warningCount);
                insert.setInt( 10, pt.worst.okCount);
                insert.setInt( 11, pt.worst.emptyCount);
                
                insert.setBoolean(12, monitored);
                
                insert.setBoolean(13, pt.deleted);

                insert.setLong( 14, pt.lastRunRuleComputeTime);

                insert.execute();
            }
            
            ac.commit();
        }
    }
    
    /**
     * Project-level counterpart, keyed on the project alone plus the day for history. The history
     * row also stores objectHistoryRefs as JSON, and shiftAllDQTimestamps later rewrites the
     * computeDay inside those refs.
     */
    public void updateDataQualityProjectStatus(DataQualityProjectPoint pt, List<ObjectHistoryRef> objectHistoryRefs) throws SQLException {

        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.updateDataQualityProjectStatus");
                DSSDBConnection ac = acquireConnection()) {

            // last
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    UpsertQueryBuilder.into(resolveTable("DATA_QUALITY_PROJECT_LAST"))
                            .addColumns(DATA_QUALITY_PROJECT_LAST_KEY_COLUMNS, DATA_QUALITY_PROJECT_LAST_DATA_COLUMNS)
                            .addKeyColumns(DATA_QUALITY_PROJECT_LAST_KEY_COLUMNS)
                            .toSQL(getDialect()))) {
                
                insert.setString(1, pt.projectKey);

                insert.setLong(2, pt.timestamp);

                insert.setInt( 3, pt.last.errorCount);
                insert.setInt( 4, pt.last.warningCount);
                insert.setInt( 5, pt.last.okCount);
                insert.setInt( 6, pt.last.emptyCount);
                
                insert.setInt( 7, pt.worst.errorCount);
                insert.setInt( 8, pt.worst.warningCount);
                insert.setInt( 9, pt.worst.okCount);
                insert.setInt(10, pt.worst.emptyCount);
                
                insert.setLong(11, pt.lastRunRuleComputeTime);

                insert.execute();
            }

            // history
            long computeDay = new DateTime(pt.timestamp).withZone(DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();

            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    UpsertQueryBuilder.into(resolveTable("DATA_QUALITY_PROJECT_HISTORY"))
                            .addColumns(DATA_QUALITY_PROJECT_HISTORY_KEY_COLUMNS, DATA_QUALITY_PROJECT_HISTORY_DATA_COLUMNS)
                            .addKeyColumns(DATA_QUALITY_PROJECT_HISTORY_KEY_COLUMNS)
                            .toSQL(getDialect()))) {
                
                insert.setString(1, pt.projectKey);
                insert.setLong(2, computeDay);

                insert.setInt( 3, pt.last.errorCount);
                insert.setInt( 4, pt.last.warningCount);
                insert.setInt( 5, pt.last.okCount);
                insert.setInt( 6, pt.last.emptyCount);
                
                insert.setInt( 7, pt.worst.errorCount);
                insert.setInt( 8, pt.worst.warningCount);
                insert.setInt( 9, pt.worst.okCount);
                insert.setInt(10, pt.worst.emptyCount);
                
                insert.setString(11, JSON.json(objectHistoryRefs));
                insert.setLong(12, pt.lastRunRuleComputeTime);

                insert.execute();
            }
            
            ac.commit();
        }
    }
    
    /**
     * Renders two UPDATE statements joined by '; ' that subtract by from each listed column in one
     * project's rows, optionally one object's. Values are inlined as quoted literals through
     * quoteString and filled into ${...} placeholders by StringSubstitutor. At least one column is
     * needed. Example: by 1000 on TIME_COMPUTE subtracts 1, then 999, so 5000 ends at 4000, while
     * 0 becomes -1 and then stays -1.
     */
    private String buildTimeShiftQuery(String tableName, String projectKey, @Nullable String objectId, long by, String... toUpdateColumns) {

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("TABLE", getQuotedFullResolvedTableName(tableName));
        placeholders.put("PROJECT_KEY_COLUMN", quote("PROJECT_KEY"));
        placeholders.put("PROJECT_KEY", quoteString(projectKey));

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ${TABLE} SET ");
        int i = 0;
        for (String toUpdateColumn : toUpdateColumns) {
            String colId = "COL" + (i++);
            /* values equal to -1 are left unchanged */
            sb.append("${" + colId + "} = CASE ${" + colId + "} WHEN -1 THEN -1 ELSE ${" + colId + "} - ${BY} END,");
            placeholders.put(colId, quote(toUpdateColumn));
        }
        // Removes the comma after the last SET item; with no columns it would cut into "SET "
        // instead.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" WHERE ${PROJECT_KEY_COLUMN} = ${PROJECT_KEY}");
        // A null objectId adds no object filter, so every row of the project is shifted.
        if (objectId != null) {
            sb.append(" AND ${OBJECT_ID_COLUMN} = ${OBJECT_ID}");
            placeholders.put("OBJECT_ID_COLUMN", quote("OBJECT_ID"));
            placeholders.put("OBJECT_ID", quoteString(objectId));
        }
        // the shift is split in two statements: first by 1, then by the remainder
        placeholders.put("BY", Long.toString(1));
        String q1 = new StringSubstitutor(placeholders, "${", "}").replace(sb.toString());

        placeholders.put("BY", Long.toString(by-1));
        String q2 = new StringSubstitutor(placeholders, "${", "}").replace(sb.toString());
        return q1 + "; " + q2;
    }
    
    /**
     * Moves a project's data-quality timestamps back by "by" ms. For objectId this covers check
     * compute times and the day keys, update times and rule compute times of partition and object
     * rollups. The project rollups are shifted for the whole project regardless of objectId. The
     * object refs inside each project history row get the same shift, and everything commits
     * together.
     */
    public void shiftAllDQTimestamps(String projectKey, String objectId, long by) throws SQLException {
        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.shiftAllDQTimestamps");
                DSSDBConnection ac = acquireConnection()) {
            List<String> queries = Lists.newArrayList(
                    buildTimeShiftQuery("CHECKS_LAST", projectKey, objectId, by, "TIME_COMPUTE"),
                    buildTimeShiftQuery("CHECKS_SESSIONS", projectKey, objectId, by, "TIME_COMPUTE"),
                    buildTimeShiftQuery("DATA_QUALITY_PARTITION_HISTORY", projectKey, objectId, by, "DAY", "LAST_RULE_COMPUTE_TIME"),
                    buildTimeShiftQuery("DATA_QUALITY_PARTITION_LAST", projectKey, objectId, by, "UPDATE_TIME", "LAST_RULE_COMPUTE_TIME"),
                    buildTimeShiftQuery("DATA_QUALITY_OBJECT_HISTORY", projectKey, objectId, by, "DAY", "LAST_RULE_COMPUTE_TIME"),
                    buildTimeShiftQuery("DATA_QUALITY_OBJECT_LAST", projectKey, objectId, by, "UPDATE_TIME", "LAST_RULE_COMPUTE_TIME"),
                    buildTimeShiftQuery("DATA_QUALITY_PROJECT_HISTORY", projectKey, null, by, "DAY", "LAST_RULE_COMPUTE_TIME"),
                    buildTimeShiftQuery("DATA_QUALITY_PROJECT_LAST", projectKey, null, by, "UPDATE_TIME", "LAST_RULE_COMPUTE_TIME"));

            // Each element holds both statements from buildTimeShiftQuery and runs through a
            // single prepared statement.
            for (String query: queries) {
                try (PreparedStatement update = ac.prepareNonPersistedStatement(query)) {
                    update.execute();
                }
            }

            // Adjust objects refs in projects history
            SelectQueryBuilder getLine = new SelectQueryBuilder();
            // Runs after the DAY columns were shifted above, so the DAY read here is already the
            // new value and the update below finds the same row with it.
            getLine.from(resolveTable("DATA_QUALITY_PROJECT_HISTORY"), "history");
            getLine.select("DAY");
            getLine.select("OBJECT_HISTORY_REFS");
            getLine.where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey));

            String updateQuery = UpdateQueryBuilder.update(resolveTable("DATA_QUALITY_PROJECT_HISTORY"))
                    .columns("OBJECT_HISTORY_REFS")
                    .where(EBF.col("PROJECT_KEY").nullUnsafeEq(projectKey))
                    .where(EBF.col("DAY").nullUnsafeEq(EBF.expr("?")))
                    .toSql(getDialect());
            // Both statements stay open for the loop; the update is re-executed once per history
            // row with that row's new JSON and DAY.
            try (PreparedStatement select = ac.prepareNonPersistedStatement(getLine.toSQL(getDialect()));
                    PreparedStatement update = ac.prepareNonPersistedStatement(updateQuery)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    long day = rs.getLong(1);
                    // Each ref's computeDay drops by "by" but never below -1. For example,
                    // computeDay 86400000 with by 172800000 gives -86400000, which is stored as
                    // -1. Every ref in the row is shifted, whatever objectId was passed.
                    List<ObjectHistoryRef> refs = JSON.parse(rs.getString(2), new TypeToken<List<ObjectHistoryRef>>() {});
                    List<ObjectHistoryRef> updatedRefs = refs.stream()
                            .map((r) -> new ObjectHistoryRef(r.objectId, Math.max(r.computeDay - by, -1)))
                            .collect(Collectors.toList());
                    update.setString(1, JSON.json(updatedRefs));
                    update.setLong(2, day);
                    update.execute();
                }
            }

            ac.commit();
        }
    }
    
    /**
     * Metrics counterpart of shiftAllDQTimestamps. Only TIME_COMPUTE of METRICS_LAST and
     * METRICS_SESSIONS is shifted, values of -1 are kept, and METRICS_HISTORY is not updated. A
     * null objectId shifts the whole project, and both updates commit together.
     */
    public void shiftAllMetricsTimestamps(String projectKey, @Nullable String objectId, long by) throws SQLException {
        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.shiftAllMetricsTimestamps");
                DSSDBConnection ac = acquireConnection()) {
                
                // Metrics
                String updateLast = buildTimeShiftQuery("METRICS_LAST", projectKey, objectId, by, "TIME_COMPUTE");
                try (PreparedStatement update = ac.prepareNonPersistedStatement(updateLast)) {
                    update.execute();
                }

                String updateSessions = buildTimeShiftQuery("METRICS_SESSIONS", projectKey, objectId, by, "TIME_COMPUTE");
                try (PreparedStatement update = ac.prepareNonPersistedStatement(updateSessions)) {
                    update.execute();
               
                }
                
                ac.commit();
        }
    }
    
    /**
     * Lists the columns handed to the inherited switchTimestampsToLong, keyed by lower-case table
     * name. Only the migrations from versions 1 to 7 call it.
     */
    private void switchAllTimestampColumns(Statement st) throws SQLException {
        Map<String, List<String>> columnsToSwitch = Maps.newHashMap();
        columnsToSwitch.put("metrics_sessions", Lists.newArrayList("time_compute"));
        columnsToSwitch.put("checks_sessions", Lists.newArrayList("time_compute"));
        columnsToSwitch.put("metrics_last", Lists.newArrayList("time_compute"));
        columnsToSwitch.put("checks_last", Lists.newArrayList("time_compute"));
        columnsToSwitch.put("trigger_fires", Lists.newArrayList("time_trigger"));
        columnsToSwitch.put("step_runs", Lists.newArrayList("time_start", "time_end"));
        columnsToSwitch.put("scenario_runs", Lists.newArrayList("time_start", "time_end"));
        columnsToSwitch.put("job", Lists.newArrayList("time_start", "time_end"));
        columnsToSwitch.put("flow_object_action", Lists.newArrayList("time_start", "time_end"));
        columnsToSwitch.put("flow_object_action_history", Lists.newArrayList("time_start", "time_end"));
        columnsToSwitch.put("built_dataset_partitions", Lists.newArrayList("time_start", "time_end"));
        switchTimestampsToLong(st, columnsToSwitch);
    }

    /**
     * Closes work still open when the service starts, inside init's transaction and without
     * committing itself. It collects jobs whose STABLE_STATE is false and calls
     * PostJobActionsHandler.onEndOfJob for each. It then marks those rows ABORTED and stable, and
     * closes every scenario run with TIME_END NULL as ABORTED at the current time. Each SQL
     * failure rolls the connection back before rethrowing.
     */
    private void cleanupDanglingJobsAndScenarios(DSSDBConnection conn) throws SQLException {
        List<Pair<String, String>> jobsToCleanup = new ArrayList<Pair<String, String>>();

        try(Statement st = conn.createStatement()) {
        	// Only the ids are read here; the handler calls below need them before the rows are
        	// rewritten.
        	ResultSet rs = st.executeQuery(
        			"SELECT " + quote("JOB_PROJECT_KEY") + "," + quote("JOB_ID") + " FROM " + getQuotedFullResolvedTableName("JOB") + " where " + quote("STABLE_STATE") + " = false");
            while(rs.next()) {
                jobsToCleanup.add(new Pair<String, String>(rs.getString(1), rs.getString(2)));
            }
            logger.info("Collected " + jobsToCleanup.size() + " jobs to cleanup");
        } catch (SQLException e) {
            logger.error("Failed to initialize database state", e);
            conn.rollback();
            throw e;
        }

        // The handler is fetched from the Spring context. Its calls happen before the job rows are
        // updated, one per collected job.
        PostJobActionsHandler handler = SpringUtils.getBean(PostJobActionsHandler.class);
        for (Pair<String, String> p: jobsToCleanup) {
            // Abort all disappeared jobs
            handler.onEndOfJob(p.first, p.second);
        }

        try (Statement st = conn.createStatement()) {
            // Set all unstable jobs to 'ABORTED'
            st.execute("UPDATE " + getQuotedFullResolvedTableName("JOB") + " SET " + quote("STATE") + " = 'ABORTED', " + quote("STABLE_STATE") + " = true where " + quote("STABLE_STATE") + " = false");
            logger.info("Marked " + st.getUpdateCount() + " jobs as aborted");
        } catch (SQLException e) {
            logger.error("Failed to initialize database state", e);
            conn.rollback();
            throw e;
        }

        try {
            try (PreparedStatement st = conn.prepareNonPersistedStatement(
                    "UPDATE " + getQuotedFullResolvedTableName("SCENARIO_RUNS") + " SET " + quote("TIME_END") + " = ?, " + quote("RESULT") + " = ?, " + quote("OUTCOME") + " = ? WHERE " + quote("TIME_END") + " IS NULL")) {
                // A synthetic ScenarioDone report with an ABORTED outcome and an exception
                // explaining the abort. Its JSON goes into RESULT and its outcome name into
                // OUTCOME for every open run. Step runs are not closed here.
                ReportItem result = new ReportItem.ScenarioDone(new ReportTargetItem.ScenarioItem(null, null))
                        .withOutcome(ReportItem.Outcome.ABORTED).withThrown(new Exception("Unterminated run, aborted when starting DSS"));
                st.setLong(1, DateTime.now().getMillis());
                st.setString(2, JSON.json(result));
                st.setString(3, result.getOutcome().name());
                st.execute();
                logger.info("Marked " + st.getUpdateCount() + " scenarios as done");
            }
        } catch (SQLException e) {
            logger.error("Failed to initialize database state", e);
            conn.rollback();
            throw e;
        }
    }

    /*
     * Moves the rows having null or empty merge keys out of the merged tables, normalizes
     * those keys, and re-inserts only the latest row for each key.
     */
    private void cleanupNullValuesInMergeKeys(Statement st) throws SQLException {
        // Dropping any existing work tables with these names first keeps the CREATE TABLE calls
        // below from failing.
        st.execute("DROP TABLE IF EXISTS " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION_NULLS"));
        st.execute("DROP TABLE IF EXISTS " + getQuotedFullResolvedTableName("METRICS_LAST_NULLS"));
        st.execute("DROP TABLE IF EXISTS " + getQuotedFullResolvedTableName("CHECKS_LAST_NULLS"));

        // CHECKS_LAST_NULLS uses the pre-v15 checks columns. This step runs only in the migrations
        // from v3 to v5, before the v15 block adds the run-origin column.
        CreateTableQueryBuilder.createTable(resolveTable("FLOW_OBJECT_ACTION_NULLS")).addColumns(objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns)
        .execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("METRICS_LAST_NULLS")).addColumns(metricsSessionColumns, metricsDataColumns)
        .execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("CHECKS_LAST_NULLS")).addColumns(checksSessionColumnsLegacyBeforeV15, checksDataColumns)
        .execute(st, getDialect());

        // Copies out every row whose partition is null or '', and for checks also those whose name
        // is null or '', before the same rows are deleted from the source tables below.
        st.execute(
                "INSERT INTO " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION_NULLS") + " (" + getList(objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns) + ")" +
                " SELECT " + getList(objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns) +
                " FROM " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION") +
                " WHERE partition IS NULL OR partition = ''"
        );
        st.execute(
                "INSERT INTO " + getQuotedFullResolvedTableName("METRICS_LAST_NULLS") + " (" + getList(metricsSessionColumns, metricsDataColumns) + ")" +
                " SELECT " + getList(metricsSessionColumns, metricsDataColumns) +
                " FROM " + getQuotedFullResolvedTableName("METRICS_LAST") +
                " WHERE partition IS NULL OR partition = ''"
        );
        st.execute(
                "INSERT INTO " + getQuotedFullResolvedTableName("CHECKS_LAST_NULLS") + " (" + getList(checksSessionColumnsLegacyBeforeV15, checksDataColumns) + ")" +
                " SELECT " + getList(checksSessionColumnsLegacyBeforeV15, checksDataColumns) +
                " FROM " + getQuotedFullResolvedTableName("CHECKS_LAST") +
                " WHERE partition IS NULL OR partition = '' OR name IS NULL OR name = ''"
        );

        // Null and '' must collapse to one value so the GROUP BY and equality joins below treat
        // them as the same key. NULL never compares equal in a join, so rows left NULL would not
        // be reinserted.
        st.execute("UPDATE " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION_NULLS") + " SET partition = '' WHERE partition IS NULL");
        st.execute("UPDATE " + getQuotedFullResolvedTableName("METRICS_LAST_NULLS") + " SET partition = '' WHERE partition IS NULL");
        st.execute("UPDATE " + getQuotedFullResolvedTableName("CHECKS_LAST_NULLS") + " SET partition = '' WHERE partition IS NULL");
        st.execute("UPDATE " + getQuotedFullResolvedTableName("CHECKS_LAST_NULLS") + " SET name = '' WHERE name IS NULL");

        // Deletes exactly the rows copied above, so the keys reinserted next have no remaining
        // duplicates in the source tables.
        st.execute("DELETE FROM " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION") + " WHERE partition IS NULL OR partition = ''");
        st.execute("DELETE FROM " + getQuotedFullResolvedTableName("METRICS_LAST") + " WHERE partition IS NULL OR partition = ''");
        st.execute("DELETE FROM " + getQuotedFullResolvedTableName("CHECKS_LAST") + " WHERE partition IS NULL OR partition = '' OR name IS NULL OR name = ''");
        // Reinserts only the row whose time_end equals the maximum for its key. For example, two
        // rows for one object, partition and type ending at 100 and 200 leave only the one ending
        // at 200. The metrics and checks inserts below do the same with the latest time_compute
        // per metric_id or name.
        st.execute(
                "INSERT INTO " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION") + " (" + getList(objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns) + ")" +
                " SELECT " + getList("x.", objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns) +
                " FROM " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION_NULLS") + " x" +
                " INNER JOIN (SELECT project_key, object_id, partition, type, MAX(time_end) as time_end FROM " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION_NULLS") +
                " GROUP BY project_key, object_id, partition, type) l" +
                " ON l.project_key = x.project_key AND l.object_id = x.object_id AND l.partition = x.partition AND l.type = x.type AND l.time_end = x.time_end"
        );
        st.execute(
                "INSERT INTO " + getQuotedFullResolvedTableName("METRICS_LAST") + " (" + getList(metricsSessionColumns, metricsDataColumns) + ")" +
                " SELECT " + getList("x.", metricsSessionColumns, metricsDataColumns) +
                " FROM " + getQuotedFullResolvedTableName("METRICS_LAST_NULLS") + " x" +
                " INNER JOIN (SELECT project_key, object_id, partition, metric_id, MAX(time_compute) as time_compute FROM " + getQuotedFullResolvedTableName("METRICS_LAST_NULLS") +
                " GROUP BY project_key, object_id, partition, metric_id) l" +
                " ON l.project_key = x.project_key AND l.object_id = x.object_id AND l.partition = x.partition AND l.metric_id = x.metric_id AND l.time_compute = x.time_compute"
        );
        st.execute(
                "INSERT INTO " + getQuotedFullResolvedTableName("CHECKS_LAST") + " (" + getList(checksSessionColumnsLegacyBeforeV15, checksDataColumns) + ")" +
                " SELECT " + getList("x.", checksSessionColumnsLegacyBeforeV15, checksDataColumns) +
                " FROM CHECKS_LAST_NULLS x" +
                " INNER JOIN (SELECT project_key, object_id, partition, name, MAX(time_compute) as time_compute FROM " + getQuotedFullResolvedTableName("CHECKS_LAST_NULLS") + " " +
                " GROUP BY project_key, object_id, partition, name) l" +
                " ON l.project_key = x.project_key AND l.object_id = x.object_id AND l.partition = x.partition AND l.name = x.name AND l.time_compute = x.time_compute"
        );

        st.execute("DROP TABLE " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION_NULLS"));
        st.execute("DROP TABLE " + getQuotedFullResolvedTableName("METRICS_LAST_NULLS"));
        st.execute("DROP TABLE " + getQuotedFullResolvedTableName("CHECKS_LAST_NULLS"));
    }
    /**
     * Rewrites null or empty PARTITION values to 'NP' in the four metrics and checks tables, the
     * same value the writers bind for a null partition. Old non-partitioned rows and new ones then
     * share one key.
     */
    private void fillNullPartitionFieldOnFolderMetrics(Statement st) throws SQLException {
        fillNullOrEmptyInTables(st,
                ImmutableList.of("METRICS_SESSIONS", "METRICS_LAST", "CHECKS_SESSIONS", "CHECKS_LAST"),
                "PARTITION",
                "NP");
    }

    private void fillNullOrEmptyInTables(Statement st, List<String> tables, String columnToFill, String valueForNull) throws SQLException {
        for (String tableName : tables) {
            st.execute(buildNullOrEmptyUpdateQuery(tableName, columnToFill, valueForNull));
        }
    }

    /**
     * Produces UPDATE table SET column = value WHERE column IS NULL OR column = ''. For example,
     * with METRICS_LAST, PARTITION and 'NP', every null or empty partition becomes 'NP'.
     */
    private String buildNullOrEmptyUpdateQuery(String tableName, String columnToUpdate, String valueForNull) {
        return UpdateQueryBuilder.update(resolveTable(tableName))
                .column(columnToUpdate, valueForNull)
                .where(EBF.col(columnToUpdate).isnull().or(EBF.col(columnToUpdate).eq("")))
                .toSql(getDialect());
    }


    /**
     * With updateOldJobTable the existing JOB table only gains the scenario-run and step columns;
     * otherwise the table is created whole. Both paths then create the (JOB_PROJECT_KEY, STATE)
     * index and an index on the scenario-run and step columns.
     */
    private void createOrUpdateJobTables(Statement st, boolean updateOldJobTable) throws SQLException {
        if (updateOldJobTable) {
            st.execute("ALTER TABLE " + getQuotedFullResolvedTableName("JOB") + " ADD COLUMN (" + getDefinition(scenarioRunIdColumns, stepIdColumns) + ")");
        } else {
        	CreateTableQueryBuilder.createTable(resolveTable("JOB")).addColumns(jobIdColumns, actionTimeColumns, jobInfoColumns, scenarioRunIdColumns, stepIdColumns)
        	.execute(st, getDialect());
        }
        CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("JOB")).addColumns("JOB_PROJECT_KEY", "STATE").execute(st, getDialect());
        CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("JOB")).addColumns(scenarioRunIdColumns, stepIdColumns).execute(st, getDialect());
    }

    /**
     * ifNotExists lets this run on a database that already has some of the six tables. Each
     * table's key is its KEY_COLUMNS array, the same array the matching data-quality upsert passes
     * to addKeyColumns.
     */
    private void createDataQualityTables(Statement st) throws SQLException {
        logger.info("Creating data quality tables");
        CreateTableQueryBuilder.createTable(resolveTable("DATA_QUALITY_PARTITION_HISTORY"))
                .ifNotExists()
                .addColumns(DATA_QUALITY_PARTITION_HISTORY_KEY_COLUMNS, DATA_QUALITY_PARTITION_HISTORY_DATA_COLUMNS)
                .addKeyColumns(DATA_QUALITY_PARTITION_HISTORY_KEY_COLUMNS)
                .execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("DATA_QUALITY_PARTITION_LAST"))
                .ifNotExists()
                .addColumns(DATA_QUALITY_PARTITION_LAST_KEY_COLUMNS, DATA_QUALITY_PARTITION_LAST_DATA_COLUMNS)
                .addKeyColumns(DATA_QUALITY_PARTITION_LAST_KEY_COLUMNS)
                .execute(st, getDialect());
        

        CreateTableQueryBuilder.createTable(resolveTable("DATA_QUALITY_OBJECT_HISTORY"))
                .ifNotExists()
                .addColumns(DATA_QUALITY_OBJECT_HISTORY_KEY_COLUMNS, DATA_QUALITY_OBJECT_HISTORY_DATA_COLUMNS)
                .addKeyColumns(DATA_QUALITY_OBJECT_HISTORY_KEY_COLUMNS)
                .execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("DATA_QUALITY_OBJECT_LAST"))
                .ifNotExists()
                .addColumns(DATA_QUALITY_OBJECT_LAST_KEY_COLUMNS, DATA_QUALITY_OBJECT_LAST_DATA_COLUMNS)
                .addKeyColumns(DATA_QUALITY_OBJECT_LAST_KEY_COLUMNS)
                .execute(st, getDialect());
        
        CreateTableQueryBuilder.createTable(resolveTable("DATA_QUALITY_PROJECT_HISTORY"))
                .ifNotExists()
                .addColumns(DATA_QUALITY_PROJECT_HISTORY_KEY_COLUMNS, DATA_QUALITY_PROJECT_HISTORY_DATA_COLUMNS)
                .addKeyColumns(DATA_QUALITY_PROJECT_HISTORY_KEY_COLUMNS)
                .execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("DATA_QUALITY_PROJECT_LAST"))
                .ifNotExists()
                .addColumns(DATA_QUALITY_PROJECT_LAST_KEY_COLUMNS, DATA_QUALITY_PROJECT_LAST_DATA_COLUMNS)
                .addKeyColumns(DATA_QUALITY_PROJECT_LAST_KEY_COLUMNS)
                .execute(st, getDialect());
    }
    
    /**
     * Adds runOriginColumn to CHECKS_LAST and CHECKS_SESSIONS, where saveChecks writes the run
     * origin JSON.
     */
    private void addRunTypeColumns(Statement st) throws SQLException {
        logger.info("Adding RUN_ORIGIN column to Checks tables");
        
        AddColumnQueryBuilder.addColumnTo(resolveTable("CHECKS_LAST")).addColumns(runOriginColumn).execute(st, getDialect());
        AddColumnQueryBuilder.addColumnTo(resolveTable("CHECKS_SESSIONS")).addColumns(runOriginColumn).execute(st, getDialect());
    }


    /**
     * Creates SCENARIO_RUNS, TRIGGER_FIRES and STEP_RUNS, each with an index on its identifier
     * columns. Only STEP_RUNS gets a key, on the scenario-run plus step columns. Used for a fresh
     * database and for the migrations from v1 and v2.
     */
    private void createScenarioTables(Statement st) throws SQLException {
        logger.info("Creating scenario tables");
        CreateTableQueryBuilder.createTable(resolveTable("SCENARIO_RUNS"))
                .addColumns(scenarioRunIdColumns, actionTimeColumns, actionOutcomeColumns, scenarioRunInfoColumns)
                .execute(st, getDialect());
        CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("SCENARIO_RUNS")).addColumns(scenarioRunIdColumns).execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("TRIGGER_FIRES"))
                .addColumns(scenarioIdColumns, triggerIdColumns, triggerInfoColumns)
                .execute(st, getDialect());
        CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("TRIGGER_FIRES")).addColumns(scenarioIdColumns, triggerIdColumns).execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("STEP_RUNS"))
                .addColumns(scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns, stepInfoColumns)
                .addKeyColumns(scenarioRunIdColumns, stepIdColumns)
                .execute(st, getDialect());
        CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("STEP_RUNS")).addColumns(scenarioRunIdColumns, stepIdColumns).execute(st, getDialect());
    }

    /**
     * Creates the merged FLOW_OBJECT_ACTION table keyed on PROJECT_KEY, OBJECT_ID, PARTITION and
     * TYPE, the key registerFlowObjectEvent upserts on. A fresh database also gets a new
     * FLOW_OBJECT_ACTION_HISTORY table. An old one has built_dataset_partitions converted into
     * that table, and the merged table is seeded from it.
     */
    private void createOrUpdateHistorizedStuffTables(Statement st, boolean updateOldBuiltPartitionsTable) throws SQLException {
        CreateTableQueryBuilder.createTable(resolveTable("FLOW_OBJECT_ACTION"))
                .addColumns(objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns)
                .addKeyColumns("PROJECT_KEY", "OBJECT_ID", "PARTITION", "TYPE")
                .execute(st, getDialect());

        if (updateOldBuiltPartitionsTable) {
            logger.info("Updating historized actions table");
            // Legacy conversion, in order: rename the table and its dataset_name column, add the
            // newer columns plus deleted, derive the outcome from success, drop success, then
            // index and seed. The outcome must be filled before success is dropped, because it is
            // computed from that column.
            st.execute("ALTER TABLE built_dataset_partitions RENAME TO flow_object_action_history");
            st.execute("ALTER TABLE flow_object_action_history ALTER COLUMN dataset_name RENAME TO object_id");
            st.execute("ALTER TABLE flow_object_action_history ADD COLUMN (" + getDefinition(scenarioRunIdColumns, stepIdColumns, actionOutcomeColumns, objectDenormalizedColumns) + ", deleted boolean)");
            st.execute("UPDATE flow_object_action_history SET outcome = CASE WHEN success THEN '" + ReportItem.Outcome.SUCCESS + "' ELSE '" + ReportItem.Outcome.FAILED + "' END");
            st.execute("ALTER TABLE flow_object_action_history DROP COLUMN success");
            // Finds the latest time_start per project, object and partition and joins back to the
            // full history row. For example, starts at 100 and 300 for one partition seed the
            // merged table with the row that started at 300.
            String lastOfEach = "SELECT " + getList(objectPartitionIdColumns) + ",MAX(time_start) AS time_start FROM flow_object_action_history GROUP BY " + getList(objectPartitionIdColumns);
            SchemaColumn[][] cols = {
                    objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns
            };
            st.execute("CREATE INDEX ON flow_object_action_history (" + getList(objectIdColumns) + ", time_start)");
            st.execute("INSERT INTO flow_object_action (" + getList(cols) + ") (SELECT " + getList("h.", cols) +
                    " FROM flow_object_action_history h" +
                    " INNER JOIN (" + lastOfEach + ") l" +
                    " ON h.project_key = l.project_key AND h.object_id = l.object_id AND h.partition = l.partition AND h.time_start = l.time_start" +
                    ")");
        } else{
            logger.info("Creating historized actions table");
            CreateTableQueryBuilder.createTable(resolveTable("FLOW_OBJECT_ACTION_HISTORY"))
                    .addColumns(objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns)
                    .addColumns(DELETED_SCHEMA_COLUMN)
                    .execute(st, getDialect());
            CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("FLOW_OBJECT_ACTION_HISTORY")).addColumns(objectPartitionIdColumns).execute(st, getDialect());
        }
        // Runs on both paths, so fresh and converted history tables both get the scenario-run
        // index.
        CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("FLOW_OBJECT_ACTION_HISTORY")).addColumns(scenarioRunIdColumns).execute(st, getDialect());
    }

    /**
     * Creates the metrics and checks session, history and last tables. Sessions are indexed on
     * project, object, partition and compute time, and history on session index plus metric id or
     * check name. The last tables are keyed exactly like the upserts in saveMetrics and
     * saveChecks.
     */
    private void createMetricsTables(Statement st) throws SQLException {
        CreateTableQueryBuilder.createTable(resolveTable("METRICS_SESSIONS"))
                .addColumns(metricsSessionColumns)
                .execute(st, getDialect());
        CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("METRICS_SESSIONS"))
                .addColumns("PROJECT_KEY", "OBJECT_ID", "PARTITION", "TIME_COMPUTE")
                .execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("METRICS_HISTORY"))
                .addColumns(metricsColumns)
                .execute(st, getDialect());
        CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("METRICS_HISTORY"))
                .addColumns("SESSION_INDEX", "METRIC_ID")
                .execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("METRICS_LAST"))
                .addKeyColumns("PROJECT_KEY", "OBJECT_ID", "PARTITION", "METRIC_ID")
                .addColumns(metricsSessionColumns, metricsDataColumns)
                .execute(st, getDialect());

        CreateTableQueryBuilder.createTable(resolveTable("CHECKS_SESSIONS"))
                .addColumns(checksSessionColumnsLegacyBeforeV15) // V15 added an additionnal column
                .execute(st, getDialect());
        CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("CHECKS_SESSIONS"))
                .addColumns("PROJECT_KEY", "OBJECT_ID", "PARTITION", "TIME_COMPUTE")
                .execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("CHECKS_HISTORY"))
                .addColumns(checksColumns)
                .execute(st, getDialect());
        CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("CHECKS_HISTORY"))
                .addColumns("SESSION_INDEX", "NAME")
                .execute(st, getDialect());
        CreateTableQueryBuilder.createTable(resolveTable("CHECKS_LAST"))
                .addKeyColumns("PROJECT_KEY", "OBJECT_ID", "PARTITION", "NAME")
                .addColumns(checksSessionColumnsLegacyBeforeV15, checksDataColumns) // V15 added an additionnal column
                .execute(st, getDialect());
    }

    /**
     * Adds the run-as user columns that registerScenarioRun binds at positions 9 and 10. Only the
     * migrations from v3 to v6 call it.
     */
    private void updateScenarioRunsTable(Statement st) throws SQLException {
        st.execute("ALTER TABLE scenario_runs ADD COLUMN (" + getDefinition(scenarioRunUserColumns) + ")");
    }
    
    /**
     * Two separate ALTERs, one for each of the first two elements of scenarioBundleAndTestColumns.
     */
    private void updateScenarioRunsTableWithTestColumns(Statement st) throws SQLException {
        logger.info("Adding BUNDLE_ID and MARKED_AS_TEST columns to scenario_runs table");
        AddColumnQueryBuilder.addColumnTo(resolveTable("SCENARIO_RUNS")).addColumns(scenarioBundleAndTestColumns[0]).execute(st, getDialect());
        AddColumnQueryBuilder.addColumnTo(resolveTable("SCENARIO_RUNS")).addColumns(scenarioBundleAndTestColumns[1]).execute(st, getDialect());
    }

    /**
     * The SET columns are listed in the order fillPreparedStatementForObjectResult binds them from
     * offset 1: start, end, outcome, warnings count, report JSON and type. The WHERE values are
     * inlined by fillQueryBuilderWheres, so these six are the statement's only parameters.
     */
    private AbstractQueryBuilderWithWheres buildUpdateQueryBuilderForFlow(String tableToUpdate, AnyLoc loc, String partition, String jobProjectKey, String jobId, String activityId, String scenarioProjectKey, String scenarioId, String scenarioRunId, String stepId, String stepRunId) {
        AbstractQueryBuilderWithWheres updateQueryBuilder = UpdateQueryBuilder.update(resolveTable(tableToUpdate)).columns(
                "TIME_START",
                "TIME_END",
                "OUTCOME",
                "WARNINGS_COUNT",
                "RESULT",
                "TYPE"
        );
        fillQueryBuilderWheres(loc, partition, jobProjectKey, jobId, activityId, scenarioProjectKey, scenarioId, scenarioRunId, stepId, stepRunId, updateQueryBuilder);
        return updateQueryBuilder;
    }

    /**
     * Rewrites the result of a flow object event in both tables, history first and then merged, in
     * one transaction.
     */
    private void updateFlowObjectEvent(AnyLoc loc, String partition, String jobProjectKey, String jobId, String activityId, String scenarioProjectKey, String scenarioId, String scenarioRunId, String stepId, String stepRunId, ReportItem reportItem) throws SQLException {
        logger.debug("Update flow object event ");
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.updateFlowObjectEvent");
                DSSDBConnection ac = acquireConnection()) {
            updateFlowObjectEvent(true, loc, partition, jobProjectKey, jobId, activityId, scenarioProjectKey, scenarioId, scenarioRunId, stepId, stepRunId, reportItem, ac);
            updateFlowObjectEvent(false, loc, partition, jobProjectKey, jobId, activityId, scenarioProjectKey, scenarioId, scenarioRunId, stepId, stepRunId, reportItem, ac);
            ac.commit();
        }
    }

    /**
     * Updates every row of the chosen table that matches the full set of identifiers. A count of 0
     * is only logged, not raised.
     */
    private void updateFlowObjectEvent(boolean historyTable, AnyLoc loc, String partition, String jobProjectKey, String jobId, String activityId, String scenarioProjectKey, String scenarioId, String scenarioRunId, String stepId, String stepRunId, ReportItem reportItem, DSSDBConnection ac) throws SQLException {
        String updateQuery = buildUpdateQueryBuilderForFlow(historyTable ? "FLOW_OBJECT_ACTION_HISTORY" : "FLOW_OBJECT_ACTION", loc, partition, jobProjectKey, jobId, activityId, scenarioProjectKey, scenarioId, scenarioRunId, stepId, stepRunId).toSql(getDialect());

        try (PreparedStatement update = ac.prepareNonPersistedStatement(updateQuery)) {
            fillPreparedStatementForObjectResult(reportItem, update, 1);
            int modified = update.executeUpdate();
            logger.infoV("Updated %ss %srows", modified, historyTable ? "history " : "");
        }
    }

    /**
     * Matches the project key, the object id ('__null__' when null) and the partition ('NP' when
     * null). Each job, scenario and step field then goes through buildNullableWhere.
     */
    private void fillQueryBuilderWheres(AnyLoc loc, String partition, String jobProjectKey, String jobId, String activityId, String scenarioProjectKey, String scenarioId, String scenarioRunId, String stepId, String stepRunId, AbstractQueryBuilderWithWheres queryBuilder) {
        queryBuilder
                .where(EBF.col("PROJECT_KEY").eq(loc.getProjectKey()))
                .where(EBF.col("OBJECT_ID").eq(getNotNullStringParameterOrDefault(loc.getId(), "__null__")))
                .where(EBF.col("PARTITION").eq(getNotNullStringParameterOrDefault(partition, "NP")))
                .where(buildNullableWhere("JOB_PROJECT_KEY", jobProjectKey))
                .where(buildNullableWhere("JOB_ID", jobId))
                .where(buildNullableWhere("ACTIVITY_ID", activityId))
                .where(buildNullableWhere("SCENARIO_PROJECT_KEY", scenarioProjectKey))
                .where(buildNullableWhere("SCENARIO_ID", scenarioId))
                .where(buildNullableWhere("SCENARIO_RUN_ID", scenarioRunId))
                .where(buildNullableWhere("STEP_ID", stepId))
                .where(buildNullableWhere("STEP_RUN_ID", stepRunId))
                ;

    }

    /**
     * Records a flow object event twice. It appends a history row with DELETED false, then upserts
     * the merged row keyed on project, object, partition and type, so FLOW_OBJECT_ACTION keeps the
     * latest event of each type per object partition. Both statements bind the same 11 key values,
     * plus 6 result values from position 12, and commit once.
     */
    private void registerFlowObjectEvent(AnyLoc loc, String partition, String jobProjectKey, String jobId,
                                                     String activityId, String scenarioProjectKey, String scenarioId,
                                                     String scenarioRunId, String stepId, String stepRunId, ReportItem reportItem) throws SQLException {
        logger.debug("Register flow object event");
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.write.registerFlowObjectEvent");
                DSSDBConnection ac = acquireConnection()) {

            // historical row
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    InsertQueryBuilder.insertInto(resolveTable("FLOW_OBJECT_ACTION_HISTORY")).addColumns(
                            objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns
                        ).addColumns(DELETED_SCHEMA_COLUMN)
                        .toSQL(getDialect()))) {
                fillPreparedStatementForObjectKey(loc, partition, jobProjectKey, jobId, activityId, scenarioProjectKey, scenarioId, scenarioRunId, stepId, stepRunId, insert);
                fillPreparedStatementForObjectResult(reportItem, insert, 12);
                // Position 18 follows the 11 key values and the 6 result values.
                insert.setBoolean(18, false);

                insert.execute();
            }

            // merged row
            try (PreparedStatement insert = ac.prepareNonPersistedStatement(
                    UpsertQueryBuilder.into(resolveTable("FLOW_OBJECT_ACTION"))
                            .addColumns(objectPartitionIdColumns, activityIdColumns, scenarioRunIdColumns, stepIdColumns, actionTimeColumns, actionOutcomeColumns, objectDenormalizedColumns)
                            .addKeyColumns("PROJECT_KEY", "OBJECT_ID", "PARTITION", "TYPE")
                            .toSQL(getDialect()))) {
                fillPreparedStatementForObjectKey(loc, partition, jobProjectKey, jobId, activityId, scenarioProjectKey, scenarioId, scenarioRunId, stepId, stepRunId, insert);
                fillPreparedStatementForObjectResult(reportItem, insert, 12);
                insert.execute();
            }

            ac.commit();
        }
    }

    /**
     * Binds positions 1 to 11: project key, object id ('__null__' if null), partition ('NP' if
     * null), then the job project key, job id, activity, scenario project key, scenario id,
     * scenario run id, step id and step run id. A blank job project key nulls all three job
     * columns. A blank scenario project key nulls the three scenario columns and both step
     * columns, whatever the other values are.
     */
    private void fillPreparedStatementForObjectKey(AnyLoc loc, String partition, String jobProjectKey, String jobId, String activityId, String scenarioProjectKey, String scenarioId, String scenarioRunId, String stepId, String stepRunId, PreparedStatement insert) throws SQLException {
        insert.setString(1, loc.getProjectKey());
        setNotNullStringParameter(insert, 2, loc.getId(), "__null__");
        setNotNullStringParameter(insert, 3, partition, "NP");
        if (StringUtils.isBlank(jobProjectKey)) {
            insert.setNull(4, Types.VARCHAR);
            insert.setNull(5, Types.VARCHAR);
            insert.setNull(6, Types.VARCHAR);
        } else {
            insert.setString(4, jobProjectKey);
            insert.setString(5, jobId);
            if (StringUtils.isBlank(activityId)) {
                insert.setNull(6, Types.VARCHAR);
            } else {
                insert.setString(6, activityId);
            }
        }
        if (StringUtils.isBlank(scenarioProjectKey)) {
            insert.setNull(7, Types.VARCHAR);
            insert.setNull(8, Types.VARCHAR);
            insert.setNull(9, Types.VARCHAR);
        } else {
            insert.setString(7, scenarioProjectKey);
            insert.setString(8, scenarioId);
            insert.setString(9, scenarioRunId);
        }
        if (StringUtils.isBlank(scenarioProjectKey)) {
            insert.setNull(10, Types.VARCHAR);
            insert.setNull(11, Types.VARCHAR);
        } else {
            insert.setString(10, stepId);
            insert.setString(11, stepRunId);
        }
    }

    /**
     * Binds six consecutive values from offset: start, end, outcome text or NULL, total warnings
     * or NULL, the whole report as JSON, and the type name. With offset 12 they fill positions 12
     * to 17; the flow update query uses offset 1. The report's type must be non-null.
     */
    private void fillPreparedStatementForObjectResult(ReportItem reportItem, PreparedStatement insert, int offset) throws SQLException {
        insert.setLong(offset, reportItem.getStart());
        insert.setLong(offset + 1, reportItem.getEnd());
        if (reportItem.getOutcome() == null) {
            insert.setNull(offset + 2, Types.VARCHAR);
        } else {
            insert.setString(offset + 2, reportItem.getOutcome().toString());
        }
        if (reportItem.getWarnings() == null) {
            insert.setNull(offset + 3, Types.INTEGER);
        } else {
            insert.setInt(offset + 3, reportItem.getWarnings().totalCount);
        }
        insert.setString(offset + 4, JSON.json(reportItem));
        insert.setString(offset + 5, reportItem.getType().name());
    }

    /* Waits one millisecond before taking the timestamp, so consecutive ids differ */
    private String makeRunIdFromTimestamp() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        	// Restores the interrupt flag so the caller can still see it. The id is produced
        	// anyway, possibly without the one-millisecond wait.
        	Thread.currentThread().interrupt();
        }
        return DKUDateUtils.isoFormatFileFriendlyLocalNow();
    }
}
