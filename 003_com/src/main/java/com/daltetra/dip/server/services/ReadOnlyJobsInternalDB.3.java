package com.daltetra.dip.server.services;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.activity.JobsReportBuilder;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {
    static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");

    /**
     * Fills report with job, step-run, scenario-run and flow-action statistics for projectKey,
     * limited to rows whose TIME_START is after since. All four queries share one connection, and
     * the timer covers all of them.
     */
    public void fillProjectReport(String projectKey, JobsReportBuilder.ProjectJobsReport report, long since) throws SQLException{
        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.fillProjectReport");
            DSSDBConnection ac = acquireConnection()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("JOB"), "JOB");
            sqb.select(EBF.count("*"), "nb_jobs");
            // Jobs with a SCENARIO_ID count as coming from scenarios; jobs without one only add to
            // nb_jobs.
            sqb.select(EBF.caseWhen(EBF.col("SCENARIO_ID").isnotnull(), 1, 0).sum(),
                    "nb_jobs_from_scenarios");
            // This is a sum of per-job WARNINGS_COUNT values, not a count of jobs with warnings.
            sqb.select(EBF.col("WARNINGS_COUNT").sum(), "nb_warnings");
            // The state columns are compared with the enum constant names, so STATE is expected to
            // hold exactly those names.
            sqb.select(EBF.caseWhen(EBF.col("STATE").eq(JobState.DONE.name()), 1, 0).sum(), "jobs_done");
            sqb.select(EBF.caseWhen(EBF.col("STATE").eq(JobState.FAILED.name()), 1, 0).sum(), "jobs_failed");
            sqb.select(EBF.caseWhen(EBF.col("STATE").eq(JobState.ABORTED.name()), 1, 0).sum(), "jobs_aborted");
            sqb.select(EBF.col("TIME_END").minus(EBF.col("TIME_START")).sum(), "total_duration");
            sqb.select(EBF.caseWhen(EBF.col("SCENARIO_ID").isnotnull(),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START"), 0)).sum(),
                    "total_duration_from_scenarios");

            // Default jobs stats
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(0).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(30000)),
                    1, 0).sum(), "nb_jobs_0_30");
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
            // The top bucket has no upper bound, so it takes every job lasting 3600000 ms or more.
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(3600000),
                    1, 0).sum(), "nb_jobs_3600_above");

            // Default duration by jobs stats
            sqb.select(EBF.caseWhen(EBF.col("TIME_END").minus(EBF.col("TIME_START")).gte(0).
                            and(EBF.col("TIME_END").minus(EBF.col("TIME_START")).lte(30000)),
                    EBF.col("TIME_END").minus(EBF.col("TIME_START")), 0).sum(), "total_duration_0_30");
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
            // Only finished, well-formed jobs are counted: both times must be set, TIME_START must
            // be positive and TIME_END must be after it. Every duration summed above is therefore
            // strictly positive. TIME_START must also be strictly after since, so a job starting
            // exactly at since is left out.
            sqb.where(EBF.parameterizedColumnOperation("JOB_PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ).
                    and(EBF.parameterizedColumnOperation("TIME_START", QueryUtils.OperatorType.GT)).
                    and(EBF.col("TIME_END").isnotnull()).
                    and(EBF.col("TIME_START").isnotnull()).
                    and(EBF.col("TIME_END").gt(EBF.col("TIME_START"))).
                    and(EBF.col("TIME_START").gt(0))
            );
            // Parameter indexes follow the order of the parameterized operations in the WHERE
            // clause: 1 is the project key, 2 is since.
            try(PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setLong(2, since);
                ps.execute();
                ResultSet rs = ps.getResultSet();
                // An aggregate query with no GROUP BY always returns exactly one row, even when no
                // job matches. In that case COUNT gives 0 and the SUMs are SQL NULL, which JDBC
                // getInt and getLong read as 0.
                boolean hasNext = rs.next();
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

            // A fresh builder is needed for each query, since the previous one still carries its
            // own columns and WHERE clause.
            sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("STEP_RUNS"), "STEP_RUNS");
            sqb.select("STEP");
            sqb.select("OUTCOME");
            sqb.select(EBF.count("*"), "nb");
            // Step runs and scenario runs are filtered by SCENARIO_PROJECT_KEY, whereas jobs and
            // flow actions use JOB_PROJECT_KEY.
            sqb.where(EBF.parameterizedColumnOperation("SCENARIO_PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ).
                    and(EBF.parameterizedColumnOperation("TIME_START", QueryUtils.OperatorType.GT))
            );
            // STEP holds JSON text, so two groups whose JSON differs but whose type and OUTCOME
            // match become separate rows here. Their counts are merged below.
            sqb.group("STEP").group("OUTCOME");
            try(PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setLong(2, since);
                ps.execute();
                ResultSet rs = ps.getResultSet();
                while(rs.next()) {
                    // A row whose STEP does not parse, or has no "type" member, is logged and
                    // skipped. The remaining rows are still counted.
                    try {
                        String step = rs.getString("STEP");
                        JsonObject obj = JSON.parse(step, JsonObject.class);
                        // The key is the step type and the outcome joined by "-". Counts for the
                        // same key add onto whatever report.stepRuns already holds.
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
            // This counts scenario runs started after since, with no condition on their end time,
            // unlike the job query.
            sqb.select(EBF.count("*"), "count");
            sqb.where(EBF.parameterizedColumnOperation("SCENARIO_PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ).
                    and(EBF.parameterizedColumnOperation("TIME_START", QueryUtils.OperatorType.GT))
            );
            try(PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setLong(2, since);
                ps.execute();
                report.scenarioRuns = getSingleIntResult(ps, "count");
            }

            sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("FLOW_OBJECT_ACTION"), "FLOW_OBJECT_ACTION");
            sqb.select("TYPE");
            sqb.select("OUTCOME");
            sqb.select(EBF.count("*"), "nb");
            sqb.where(EBF.parameterizedColumnOperation("JOB_PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ).
                    and(EBF.parameterizedColumnOperation("TIME_START", QueryUtils.OperatorType.GT))
            );
            // GROUP BY gives one row per TYPE/OUTCOME pair, so each key is put directly. This
            // replaces any earlier value in report.reportItems instead of adding to it.
            sqb.group("TYPE").group("OUTCOME");
            try(PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, projectKey);
                ps.setLong(2, since);
                ps.execute();
                ResultSet rs = ps.getResultSet();
                while(rs.next()) {
                    String x = rs.getString("TYPE") + "-" + rs.getString("OUTCOME");
                    report.reportItems.put(x, rs.getInt("nb"));
                }
            }
        }
    }

    /**
     * Running means STATE is NULL or is none of the JobState values whose isFinished() is true. A
     * null projectKey returns running jobs of all projects.
     */
    List<FlowExecutionService2.JobSummary> getRunningJobs(String projectKey) throws SQLException {
        List<FlowExecutionService2.JobSummary> ret = new ArrayList<>();
        // The timer and the connection are closed when the method returns, after the list has been
        // filled.
        try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getRunningJobs"); DSSDBConnection ac = acquireConnection()) {
            StringBuilder sql = new StringBuilder("SELECT * FROM " + getQuotedFullResolvedTableName("JOB") + " WHERE ");
            // The "?" is only added for a non-null projectKey, which is why parameter 1 is bound
            // under the same condition below.
            if(projectKey != null) {
                sql.append(quote("JOB_PROJECT_KEY")).append("=? AND ");
            }
            // This relies on at least one JobState being finished; otherwise the inner parentheses
            // would be left empty. The built clause has the form ("STATE" IS NULL OR ("STATE" !=
            // 'A' AND "STATE" != 'B' )).
            sql.append("(").append(quote("STATE")).append(" IS NULL OR (");
            boolean first = true;
            for(JobState state : JobState.values()) {
                if(state.isFinished()) {
                    // The state names come from the JobState enum constants, not from the caller,
                    // and are written into the SQL as literals.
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
}
