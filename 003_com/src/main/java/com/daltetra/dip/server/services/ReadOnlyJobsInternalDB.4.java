package com.daltetra.dip.server.services;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.SimpleSelectQueryBuilder;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {

    /**
     * A single factory is shared by every query built in this service.
     */
    static final ExpressionBuilder.ExpressionBuilderFactory EBF = (new ExpressionBuilder.ExpressionBuilderFactory());

    public static class DatasetBuild {
        public String datasetProjectKey;
        public String datasetName;
        public String partition;
        public String jobId;
        public String jobProjectKey;
        public long buildEndTime;
        public boolean buildSuccess;
    }
    
    public static class ObjectBuild {
        public String projectKey;
        public String id;
        public String jobId;
        public String jobProjectKey;
        public long buildStartTime;
        public long buildEndTime;
        public boolean buildSuccess;
    }

    SchemaColumn[] jobIdColumns = new SchemaColumn[] {JOB_PROJECT_KEY_SCHEMA_COLUMN, new SchemaColumn("JOB_ID", Type.STRING)};
    SchemaColumn[] actionTimeColumns = new SchemaColumn[] {TIME_START_SCHEMA_COLUMN, new SchemaColumn("TIME_END", Type.BIGINT)};
    private SchemaColumn[] outcomeColumns = new SchemaColumn[] {new SchemaColumn("OUTCOME", Type.STRING), new SchemaColumn("WARNINGS_COUNT", Type.INT)};
    /**
     * The column lists here fix the select order read back by getDatasetBuild and getObjectBuild,
     * so queries feeding those readers must use them unchanged.
     */
    SchemaColumn[] objectPartitionIdColumns = new SchemaColumn[] {objectIdColumns[0], objectIdColumns[1], new SchemaColumn("PARTITION", Type.STRING)};
    SchemaColumn[] metricsColumns = new SchemaColumn[] {new SchemaColumn("SESSION_INDEX", Type.INT), metricsDataColumns[0], metricsDataColumns[1], metricsDataColumns[2]};

    public static class MetricDataPoint {
        /**
         * Unlike the other fields, metric is not final and can be replaced after construction.
         */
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

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");

    public DatasetBuild getLatestBuildForDataset(String projectKey, String dataset) throws SQLException {
        logger.trace(() -> "Get last build for "+projectKey+"."+dataset);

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

    private Map<String, Long> getLatestBuildTimeForObjects(Set<AnyLoc> locs, String action) throws SQLException {
        String query =
            "SELECT MAX(" + quote("TIME_START") + ") FROM " + getQuotedFullResolvedTableName("FLOW_OBJECT_ACTION") + " WHERE " +
                quote("PROJECT_KEY") + "=? AND " + quote("OBJECT_ID") + "=? AND " +
                quote("OUTCOME") + " IN (" + quoteString(ReportItem.Outcome.SUCCESS.toString()) + ", " + quoteString(ReportItem.Outcome.WARNING.toString()) + ") AND " +
                quote("TYPE") + " = " + quoteString(action);

        // Keyed by full name, so two locations sharing a full name keep only the last one queried.
        Map<String, Long> resultAsMap = new HashMap<>(locs.size());

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLatestBuildTimeForObjectsCollection");
            DSSDBConnection ac = acquireConnection();

            PreparedStatement ps = ac.prepareNonPersistedStatement(query)) {

            // One query per location, run one after another on the same statement with its two
            // parameters rebound each time.
            for (AnyLoc loc : locs) {
                ps.setString(1, loc.getProjectKey());
                ps.setString(2, loc.getId());

                ps.execute();
                ResultSet rs = ps.getResultSet();
                if (rs.next()) {
                    long timestamp = rs.getLong(1);
                    // MAX over zero matching rows still returns one row holding NULL. That case is
                    // skipped, so objects with no SUCCESS or WARNING build are absent from the map
                    // rather than mapped to 0.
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
        return getLatestBuildTimeForObjects(datasetLocs, "BUILT_DATASET");
    }

    /**
     * @param modelsLoc: set of locations for which the user wishes to get the last build time.
     * @return a map, keyed by full name, for each model location which has a successful build, of the last build
     *         start time in millis.
     */
    public Map<String, Long> getLatestBuildTimeForSavedModels(Set<AnyLoc> modelsLoc) throws SQLException {
        logger.trace(() -> "Get last build for " + modelsLoc.size() + " saved models");
        return getLatestBuildTimeForObjects(modelsLoc, "BUILT_MODEL");
    }

    /**
     * @param knowledgeBankLocs: set of locations for which the user wishes to get the last build time.
     * @return a map, keyed by full name, for each KB location which has a successful build, of the last build
     *         start time in millis.
     */
    public Map<String, Long> getLatestBuildTimeForKnowledgeBanks(Set<AnyLoc> knowledgeBankLocs) throws SQLException {
        logger.trace(() -> "Get last build for " + knowledgeBankLocs.size() + " knowledge banks");
        return getLatestBuildTimeForObjects(knowledgeBankLocs, "BUILT_RETRIEVABLE_KNOWLEDGE");
    }

    /**
     * Reads all last values of metrics and returns them as map with the object location as key.
     * An object might have more than one metric value.
     */
    public Map<AnyLoc, List<MetricDataPoint>> readAllLastProjectMetrics(List<String> metrics, List<AnyLoc> objects) throws SQLException {
        logger.debug("Getting known last metrics "+metrics.toString()+" for "+objects.size()+"objects");

        Map<AnyLoc, List<MetricDataPoint>> resultAsMap = new HashMap<>();

        // With no metric ids, nothing is queried and no object gets an entry, even when objects is
        // non-empty.
        if (metrics.isEmpty()) {
            return resultAsMap;
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readAllLastProjectMetrics");
            DSSDBConnection ac = acquireConnection()) {

            SimpleSelectQueryBuilder sqb = SimpleSelectQueryBuilder.select()
                    .columns(metricsColumns, metricsSessionColumns)
                    .from(resolveTable("METRICS_LAST"),"METRICS_LAST")
                    .where(EBF.parameterizedColumnOperation("PROJECT_KEY", QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                    .where(EBF.parameterizedColumnOperation("OBJECT_ID", QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                    .where(EBF.col("METRIC_ID").inList(metrics));

            try (PreparedStatement ps = ac.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                for (AnyLoc object : objects) {
                    // it is not allowed to use null for any parameter marker
                    setNotNullStringParameter(ps, 1, object.getProjectKey(), "__null__");
                    setNotNullStringParameter(ps, 2, object.getId(), "__null__");

                    ps.execute();
                    ResultSet rs = ps.getResultSet();

                    // Every requested object gets an entry, an empty list when it has no metric
                    // rows. This differs from the build-time maps, which omit such objects.
                    resultAsMap.put(object, mapMetricToObjectIds(rs));
                }
            }
        }
        return resultAsMap;
    }

    private static List<MetricDataPoint> mapMetricToObjectIds(ResultSet rs) throws SQLException {
        List<MetricDataPoint> res = new ArrayList<>();
        while (rs.next()) {
            // The raw id is reattached after deserializing so the metric carries exactly the
            // stored id.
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

    private PreparedStatement latestSuccessfulBuildQuery(DSSDBConnection ac, String table) throws CodedSQLException {
        // Both WARNING and SUCCESS outcomes count as successful. The table name is a parameter so
        // the same query serves both the current and the history table.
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
        logger.trace(() -> "Get last successful build for {projectKey:" + projectKey + ", type: unspecified, id:"+ id + "}");

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLatestSuccessfulBuildForObject");
             DSSDBConnection ac = acquireConnection()) {
            // The history table is read only when the current table has no successful row. A match
            // here wins even if history holds a later start time.
            try (PreparedStatement ps = latestSuccessfulBuildQuery(ac, "FLOW_OBJECT_ACTION")) {
                ps.setString(1, projectKey);
                ps.setString(2, id);
    
                ps.execute();
                ResultSet rs = ps.getResultSet();
    
                if (rs.next()) {
                    return getObjectBuild(rs);
                }
            }
            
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

    public FlowExecutionService2.JobSummary getJobSummary(String projectKey, String jobId) throws SQLException {
        try (
                DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getJobSummary");
                DSSDBConnection ac = acquireConnection()
        ) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(resolveTable("JOB"), "JOB");
            sqb.select("*");

            // Both keys must match. Null parameters are bound as-is, and with a null-unsafe
            // equality they match no row, giving a null summary.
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
     * Returns null when the row has no trigger id, meaning the run was not started by a trigger.
     * Without stored trigger JSON, a Trigger holding only the id is built.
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
            ret = ret.withTrigger(new Trigger().withId(triggerId));
        }

        long timestamp = rs.getLong("TIME_TRIGGER");
        // The wasNull check has to come right after getLong, before the next column read. A stored
        // 0 is treated like NULL, so the fire keeps no timestamp rather than 0.
        if (!rs.wasNull() && timestamp != 0) {
            ret = ret.withTimestamp(timestamp);
        }
        ret = ret.withTriggerState(rs.getString("TRIGGER_STATE"));

        String paramsJson = rs.getString("TRIGGER_PARAMS");
        if (paramsJson != null) {
            ret = ret.withParams(JSON.parse(paramsJson, JsonObject.class));
        }
        ret = ret.withCancelled(rs.getBoolean("CANCELLED"));
        return ret;
    }

    /**
     * shortVersion skips reading the SCENARIO, RESULT and VARIABLES columns. The scenario is
     * rebuilt from its keys, and the result from OUTCOME when present.
     */
    private ScenarioRun buildScenarioRun(ResultSet rs, boolean shortVersion) throws SQLException {
        ScenarioRun ret = new ScenarioRun();

        // The with-methods used here return a supertype, hence the casts back to ScenarioRun.
        ret = (ScenarioRun) ret.withRunId(rs.getString("SCENARIO_RUN_ID"));

        String scenarioJson = shortVersion ? null : rs.getString("SCENARIO");
        if (scenarioJson != null) {
            ret = (ScenarioRun) ret.withScenario(JSON.parse(scenarioJson, Scenario.class));
        } else {
            ret = (ScenarioRun) ret.withScenario(buildBestEffortScenarioFromResultSet(rs));
        }

        long start = rs.getLong("TIME_START");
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
            if (StringUtils.isNotBlank(outcomeStr)) {
                // valueOf throws for an outcome string that is not an enum constant. A blank or
                // null outcome leaves the result unset.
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

    private Scenario buildBestEffortScenarioFromResultSet(ResultSet rs) throws SQLException {
        return new Scenario().withProjectKey(rs.getString("SCENARIO_PROJECT_KEY")).withId(rs.getString("SCENARIO_ID"));
    }

    private ScenarioRun buildScenarioRunWithTrigger(ResultSet rs, boolean shortVersion) throws SQLException {
        ScenarioRun ret = buildScenarioRun(rs, shortVersion);

        // The trigger is read only for the full version, so short runs always have no trigger fire
        // attached.
        if (!shortVersion) {
            ret = ret.withTrigger(buildTriggerFire(rs));
        }

        return ret;
    }

    /**
     * Always the full version. The row must also carry BUNDLE_ID and MARKED_AS_TEST next to the
     * scenario and trigger columns.
     */
    private ScenarioRun buildScenarioRunWithTest(ResultSet rs) throws SQLException {
        ScenarioRun ret = buildScenarioRunWithTrigger(rs, false);

        String bundleId = rs.getString("BUNDLE_ID");

        ret = ret.withBundleId(bundleId)
                .withMarkedAsTest(rs.getBoolean("MARKED_AS_TEST"));

        return ret;
    }

    private StepRun buildStepRun(ResultSet rs, ScenarioRun scenarioRun) throws SQLException {
        StepRun ret = new StepRun();

        // Without a parent run, a stub is built from the same row. That needs
        // SCENARIO_PROJECT_KEY, SCENARIO_ID and SCENARIO_RUN_ID in the result set.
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
            // Without stored step JSON, the step keeps only its id.
            ret = ret.withStep(new Step().withId(rs.getString("STEP_ID")));
        }

        long start = rs.getLong("TIME_START");
        // As with scenario runs, a NULL or 0 start or end leaves the field unset.
        if (!rs.wasNull() && start != 0) {
            ret = ret.withStart(start);
        }
        long end = rs.getLong("TIME_END");
        if (!rs.wasNull() && end != 0) {
            ret = ret.withEnd(end);
        }

        String resultJson = rs.getString("RESULT");
        if (resultJson != null) {
            ret = ret.withResult(JSON.parse(resultJson, ReportItem.class));
        }

        return ret;
    }
}
